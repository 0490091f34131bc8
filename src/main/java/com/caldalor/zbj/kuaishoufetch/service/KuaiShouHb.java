/*
 * Sends a client heartbeat over a WebSocket every 20 seconds on its own thread until dis() is
 * called.
 */
package com.caldalor.zbj.kuaishoufetch.service;

import android.util.Log;

import com.caldalor.zbj.kuaishoufetch.kuaishouPubf.Ks;

import java.util.Date;

import org.java_websocket.client.WebSocketClient;

public class KuaiShouHb extends Thread implements Runnable{
    private WebSocketClient socketClient;
    /**
     * Marked volatile so that a dis() call from the socket's thread is seen by the loop.
     */
    private volatile boolean runable = true;
    public void init(WebSocketClient client){
        this.socketClient = client;
    }
    public void dis(){
        this.runable = false;
    }

    @Override
    public void run() {

        while (runable){
            // Each heartbeat is an SCHeartbeatAck stamped with the client time and wrapped in a
            // SocketMessage of type CS_HEARTBEAT.
            Ks.SCHeartbeatAck heartbeat = Ks.SCHeartbeatAck.newBuilder()
                    .setClientTimestamp(new Date().getTime())
                    .build();
            Ks.SocketMessage heartbeatMessage = Ks.SocketMessage.newBuilder()
                    .setPayloadType(Ks.PayloadType.CS_HEARTBEAT)
                    .setPayload(heartbeat.toByteString())
                    .build();
            socketClient.send(heartbeatMessage.toByteArray());
            Log.i("kuaishou hb","send hb");
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }
}
