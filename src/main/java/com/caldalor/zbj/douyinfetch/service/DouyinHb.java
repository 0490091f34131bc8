/*
 * Runs a background loop that sends a heartbeat frame over a websocket every ten seconds until
 * stopped. init must be called before start, because run uses the client without a null check. dis
 * clears the volatile flag, and the loop exits at its next check after the current sleep.
 */
package com.caldalor.zbj.douyinfetch.service;

import android.util.Log;

import com.caldalor.zbj.douyinfetch.proto.entity.protobuf.DouYinHeader;

import org.java_websocket.client.WebSocketClient;

/**
 * 定时向抖音 websocket 发送心跳帧
 */
public class DouyinHb extends Thread implements Runnable {
    private WebSocketClient webSocketClient;
    private volatile boolean runable = true;
    public void init(WebSocketClient webSocketClient){
        this.webSocketClient = webSocketClient;
    }
    public void dis(){
        this.runable = false;
    }
    @Override
    public void run() {
        while (runable){
            DouYinHeader.PushFrame heartbeatFrame = DouYinHeader.PushFrame.newBuilder().setPayloadType("hb").build();
            webSocketClient.send(heartbeatFrame.toByteArray());

            Log.i("DouyinHb HB", "send HB");

            try {
                // An interrupt only cuts this sleep short; the loop keeps running while the flag
                // stays true.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
