/*
 * Downloads one URL on an AsyncTask background thread through FileUtils.getUrlLocalFile and hands
 * the resulting local path straight to a GetOneDownloadFinishedListener. The callback runs on the
 * background thread inside doInBackground, before onPostExecute, which receives null.
 */
package com.caldalor.zbj.service;

import android.os.AsyncTask;
import android.util.Log;

import com.caldalor.zbj.utils.FileUtils;

import java.net.URLDecoder;

public class DownVoiceTask extends AsyncTask<String, Void, String> {
    private String voiceUrl;
    private GetOneDownloadFinishedListener listener;
    private int completedTasks = 1;
    private int totalTasks;
    public DownVoiceTask(String voiceUrl, GetOneDownloadFinishedListener listener) {
        this.voiceUrl = voiceUrl;
        this.listener = listener;
    }
    @Override
    protected String doInBackground(String... strings) {
        Log.i("\u5f00\u59cb\u4e0b\u8f7d1\uff1a",URLDecoder.decode(voiceUrl));
        String filePath = FileUtils.getUrlLocalFile(voiceUrl);
        listener.onDownFinished(filePath);

        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
