/*
 * Shared helpers for services: one notification channel, one notification, and two static posts to
 * the management server through OkHttpHelper. initDownVoice fetches the voice list for a business
 * id. When the list is not empty, it shows a dialog that the user cannot dismiss while
 * DownVoiceListTask downloads the items, and closes the dialog through a Handler once the reported
 * progress equals the list size. refreshRoomPeopleNumber posts a room's people count and ignores
 * the reply; failures in both calls are only logged or dropped.
 */
package com.caldalor.zbj.service;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.R;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.ZbScriptDetailListResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BaseService {

    public void createNotificationChannel(Context pContext,String pChannelId) {
        // Channels exist only from API 26; on older versions nothing is created and the builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Permission Request";
            String description = "Permission request notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(pChannelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void sendNotification(Context pContext,String pChannelId, String pTitle, String pMessage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(pContext, pChannelId)
                .setSmallIcon(R.mipmap.default_pic)
                .setContentTitle(pTitle)
                .setContentText(pMessage)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(pContext);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(1, builder.build());
    }

    public static void initDownVoice(String businessId, Context context) {
        // A blank id sends no request and shows no dialog.
        if(StringUtils.isBlank(businessId))return;
        OkHttpHelper okHttpHelper = OkHttpHelper.getInstance(context);
        // new Handler() binds to the calling thread's Looper and throws if there is none, so
        // initDownVoice must be called from a Looper thread; the dismiss later runs on that
        // thread.
        Handler handler = new Handler();
        String url = HttpPath.mcPath() + "/mc/zb/detail/list";
        HashMap<String, String> params = new HashMap<>();
        params.put("businessId", businessId);
        params.put("dataTypes", "0,1,2,6");
        okHttpHelper.post(url, params, new FBSimpleCallBack<ZbScriptDetailListResult>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
            }

            @Override
            public void onSuccess(final Response response, ZbScriptDetailListResult zbScriptDetailListResult) {
                // Only a SUCCESS result code, in any letter case, goes on; any other code ends
                // quietly.
                if (zbScriptDetailListResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    final ArrayList list = new ArrayList<>();
                    list.addAll(zbScriptDetailListResult.getResultData().getList());
                    Log.i("语音列表", JSON.toJSONString(list));
                    // Returning before the dialog is built keeps an empty list from leaving a
                    // dialog open.
                    if (list.size() == 0) return;
                    final AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setMessage("正在同步语音文件，请稍等！")
                            .setCancelable(false).create();
                    alertDialog.show();
                    new DownVoiceListTask(list,new OnDownloadFinishedListener() {
                        @Override
                        public void onDownFinished(final Integer progress) {
                            Log.i("onDownFinished",progress+"=="+list.size());
                            // For three items the dialog closes when the listener reports 3; the
                            // Integer is unboxed for the comparison.
                            if(progress==list.size()){
                            // Posting through handler runs the dismiss on the thread that created
                            // the handler, whatever thread reports the progress.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog.dismiss();
                                }
                            });}
                        }
                    }).execute();
                }
            }

            @Override
            public void onError(Response response, int errorCode, String pEx, Exception e) {
                Log.i("Ex", pEx+","+(e == null ? errorCode : e.getMessage()));
            }
        });
    }


    public static void refreshRoomPeopleNumber(ZbjInfoBean room, Context context) {
        // A null room sends nothing.
        if(room==null)return;
        OkHttpHelper mHttpHelper = OkHttpHelper.getInstance(context);
        String url = HttpPath.mcPath() + "/mc/zb/zbj/update";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", room.getBusinessId());
        // The id and count become strings by concatenation, so a count of 25 is sent as "25".
        params.put("id", room.getId()+"");
        params.put("roomPeopleNumber", room.getRoomPeopleNumber()+"");
        // The reply body is never examined; only onError leaves a trace in the log.
        mHttpHelper.post(url, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }
            @Override
            public void onFail(Request request, IOException e) {
            }
            @Override
            public void onSuccess(final Response response, JSONObject jsonObject) {

            }
            @Override
            public void onError(Response response, int errorCode, String pEx, Exception e) {
                Log.i("Ex", pEx+","+(e == null ? errorCode : e.getMessage()));
            }
        });
    }
}
