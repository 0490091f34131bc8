/*
 * Checks that DouyinHb, once given a connected websocket client, sends binary push frames whose
 * payload type is "hb" about every ten seconds and that its thread ends after dis(). A local
 * WebSocketServer collects every binary frame it receives in a queue. The test reads the timing
 * from how long each poll of that queue waits.
 */
package com.caldalor.zbj.douyinfetch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.caldalor.zbj.douyinfetch.proto.entity.protobuf.DouYinHeader;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The heartbeat against a websocket server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class DouyinHbTest {

    @Test
    public void sendsHeartbeatsUntilStopped() throws Exception {
        // Written by the server's callback thread and read by the test thread, so it has to be a
        // thread-safe blocking queue.
        BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, so parallel runs do not clash.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { }
            @Override public void onMessage(WebSocket conn, ByteBuffer message) { frames.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { }
        };
        server.start();
        try {
            // start() binds in the background, and getPort() stays 0 until the bind is done, so
            // the client URI cannot be built earlier.
            while (server.getPort() == 0) {
                Thread.sleep(10);
            }
            WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + server.getPort())) {
                @Override public void onOpen(ServerHandshake handshake) { }
                @Override public void onMessage(String message) { }
                @Override public void onClose(int code, String reason, boolean remote) { }
                @Override public void onError(Exception ex) { }
            };
            // The heartbeat needs an open connection, so this waits up to 5 s for the handshake
            // before init.
            client.connectBlocking(5, TimeUnit.SECONDS);

            DouyinHb hb = new DouyinHb();
            hb.init(client);
            hb.start();
            ByteBuffer frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            assertEquals("hb", DouYinHeader.PushFrame.parseFrom(frame).getPayloadType());
            // With the first beat at time t, nothing may arrive in (t, t+8 s] and one must arrive
            // by t+12 s, which puts the interval between 8 and 12 s.
            assertNull("one beat each 10 s", frames.poll(8, TimeUnit.SECONDS));
            assertNotNull(frames.poll(4, TimeUnit.SECONDS));

            hb.dis();
            // The join allows 11 s, a little over one interval, since the thread may be waiting
            // out its current pause when dis() is called.
            hb.join(11000);
            assertFalse(hb.isAlive());
            client.closeBlocking();
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(1000);
        }
    }
}
