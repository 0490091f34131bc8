/*
 * Downloads, on an AsyncTask background thread, every file URL held as a JSON array in each bean's
 * data value, then reports per-item progress to an OnDownloadFinishedListener. doInBackground runs
 * downFilesProceed, which walks the list in order and reports once per bean. Beans whose value is
 * blank or does not start with "[" download nothing but still advance the count. The listener is
 * called from the background thread, so it has to switch threads itself before touching views.
 */
package com.caldalor.zbj.service;

import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.utils.FileUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 异步任务
 *
 */
public class DownVoiceListTask extends AsyncTask<String, Void, Integer> {
    private List<ZbScriptDetailBean> voiceList;
    private OnDownloadFinishedListener listener;
    /**
     * Progress is 1-based and sent after an item's files download, so a report of n means n items
     * are done.
     */
    private int completedTasks = 1;
    private int totalTasks;
    public DownVoiceListTask(ArrayList<ZbScriptDetailBean> voiceList, OnDownloadFinishedListener listener) {
        this.voiceList = voiceList;
        this.listener = listener;
    }
    @Override
    protected Integer doInBackground(String... strings) {
        downFilesProceed();
        // Returns null, so onPostExecute always receives null; completion is signalled only
        // through the listener.
        return null;
    }

    private void downFilesProceed() {
        for (ZbScriptDetailBean zsdb : voiceList) {
            //判断是否是json数据
            if(StringUtils.isNotBlank(zsdb.getDataValue()) && zsdb.getDataValue().startsWith("[")){
                JSONArray jsonArray = JSON.parseArray(zsdb.getDataValue());
                for (int i = 0; i < jsonArray.size(); i++) {
                    Log.i("\u5f00\u59cb\u4e0b\u8f7d1\uff1a",URLDecoder.decode(jsonArray.getString(i)));
                    // Each URL is fetched in array order, and the returned local path is not kept
                    // here.
                    FileUtils.getUrlLocalFile(jsonArray.getString(i));
                }
            }
            // Post-increment sends the current count and then advances it, so three beans produce
            // reports 1, 2, 3.
            listener.onDownFinished(completedTasks++);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
    }
}
