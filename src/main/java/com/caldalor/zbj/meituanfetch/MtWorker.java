/*
 * Background thread that pulls chat messages by sending sync command 15 over the socket every two
 * seconds for the room and token given to init. The service's command-16 handler calls
 * syncTimeStamp with each reply's lm, so each request continues from the last one seen; dis ends
 * the loop and clears the state.
 */
package com.caldalor.zbj.meituanfetch;

import com.alibaba.fastjson.JSONObject;

import org.java_websocket.client.WebSocketClient;

public class MtWorker extends Thread implements Runnable {

    private WebSocketClient client;
    private String chatRoomId;
    private static final String TAG = MtWorker.class.getSimpleName();
    private volatile boolean runable = true;
    private String token;
    private volatile String timeStamp = "0";

    public void init(WebSocketClient client, String chatRoomId, String token) {
        this.client = client;
        this.chatRoomId = chatRoomId;
        this.token = token;
        this.timeStamp = "0";
    }

    public void syncTimeStamp(String timeStamp){
        this.timeStamp = timeStamp;
    }

    public void dis() {
        runable = false;
        this.client = null;
        this.chatRoomId = null;
        this.token = null;
        this.timeStamp = "0";
    }

    @Override
    public void run() {
        while (runable) {
            try {
                JSONObject syncMsg = new JSONObject();
                syncMsg.put("r", chatRoomId);
                // Timestamp "0", set by init and dis, means no sync yet and is sent as lm -1.
                if("0".equals(timeStamp)){
                    syncMsg.put("lm", -1);
                    //第一次执行
                }else{
                    syncMsg.put("lm",timeStamp);
                }
                syncMsg.put("lt", -1);
                syncMsg.put("c", 400);
                syncMsg.put("token", token);
                JSONObject syncCommand = new JSONObject();
                syncCommand.put("command", 15);
                syncCommand.put("data", syncMsg);
                client.send(MeiTuanFetchRoomService.packager(syncCommand));
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
