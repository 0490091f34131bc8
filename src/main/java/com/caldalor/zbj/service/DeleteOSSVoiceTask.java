/*
 * Runs a single object-delete request as an AsyncTask. The bucket is fixed and the object name
 * comes from the constructor, so any arguments passed to execute are ignored. doInBackground
 * returns null whatever the reply is, and the outcome shows only in the log through the callback.
 */
package com.caldalor.zbj.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Deletes one voice file from the upload server. Each task keeps its own path.
 */
public class DeleteOSSVoiceTask extends AsyncTask<String, Void, Integer> {
    private OkHttpHelper mHttpHelper;
    private Context context;
    private String ossPath;

    public DeleteOSSVoiceTask(OkHttpHelper mHttpHelper, Context context, String ossPath) {
        this.mHttpHelper = mHttpHelper;
        this.context = context;
        this.ossPath = ossPath;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        // The request body names the bucket and the object path given at construction.
        String url = HttpPath.uploadPath() + "/checkstand/v3/ossdeleteObject";
        Map<String, String> params = new HashMap<>();
        params.put("bucket", "live-assistant");
        params.put("objectName", ossPath);
        mHttpHelper.post(url, params, new FBSimpleCallBack<BaseResult>(context) {
            @Override
            public void onSuccess(Response response, BaseResult baseResult) {
                // Codes other than SUCCESS are not logged.
                if (baseResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    Log.i("OSSDEL", "oss删除成功！");
                }
            }

            @Override
            public void onError(Response response, int errorCode, String pEx, Exception e) {
                // e may be null here; string concatenation then prints "null" and does not throw.
                Log.i("Ex", pEx + "," + e);
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
        // The result is always null, so onPostExecute always receives null.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

    }
}
