/*
 * Reads a Kuaishou live room and posts comments to it. kuaishouStartListening drives the read
 * path: it turns a cookie string into a map, scrapes the room page for the live stream id and asks
 * the websocketinfo endpoint for a token and socket address. It then opens a WebSocket whose
 * handlers send an enter-room message, start a KuaiShouHb heartbeat thread and pass each binary
 * frame to kuaishouMessageHandle. replyText is a separate path: it looks up a cookie stored per
 * stream id, posts one comment over HTTP and reports back through an SPHMsgCallback.
 */
package com.caldalor.zbj.kuaishoufetch.service;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.SPHMsgCallback;
import com.caldalor.zbj.kuaishoufetch.kuaishouPubf.Ks;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FetchKs {

    /**
     * 根据快手直播间链接 抓取kuaishou roomid
     */
    public static Map<String, String> kuaishouFetchRoomId(String url) throws Exception {

        // When no matching script is found this returns an empty map, not null, so callers must
        // check the roomId entry for a blank value.
        Map<String, String> data = new HashMap<>();
        // The cookie map is sent empty, so the page is requested without a login.
        Map<String, String> cookies = new HashMap<>();

        Connection connect = Jsoup.connect(url);
        Connection.Response response = connect.cookies(cookies)
                .referrer(url)
                .timeout(6000)
                .execute();
        String bodyStr = response.body();
        Document document = Jsoup.parse(bodyStr);
        Element body = document.body();
        Elements elementsByTag = body.getElementsByTag("script");
        JSONObject jsonObject = null;
        for (int i = 0; i < elementsByTag.size(); i++) {
            Element temp = elementsByTag.get(i);
            // Only scripts whose text has pcConfig at an index above zero are parsed. If several
            // scripts match, each one overwrites jsonObject and the last one wins.
            if (StringUtils.isNotBlank(temp.html()) && temp.html().indexOf("pcConfig") > 0) {
                String unescapeHtml3 = StringEscapeUtils.unescapeHtml3(temp.html());
                // The HTML entities are unescaped first, then the JSON is cut from the first '{'
                // up to the start of ";(function()". If either marker is missing, indexOf gives -1
                // and substring throws.
                int start = unescapeHtml3.indexOf("{");
                int end = unescapeHtml3.indexOf(";(function()");
                String json = unescapeHtml3.substring(start, end);
                System.out.println(json);
                jsonObject = JSONObject.parseObject(json);
            }
        }
        if (jsonObject != null) {
            JSONObject liveroom = jsonObject.getJSONObject("liveroom");
            // Takes the id of the first playList entry's liveStream. If a key is missing,
            // getJSONObject returns null and the next call throws a NullPointerException.
            JSONArray playList = liveroom.getJSONArray("playList");
            JSONObject obj = playList.getJSONObject(0);
            JSONObject liveStream = obj.getJSONObject("liveStream");
            String id = liveStream.getString("id");
            System.out.println("roomId=" + id);
            data.put("roomId", id);
        }
        return data;
    }


    /**
     * 获取快手直播间信息
     */
    public static JSONObject getKuaishouWebSocketInfo(String liveStreamId, String url, Map<String, String> cookies) {
        // ignoreContentType lets Jsoup return this JSON body, which it would otherwise reject
        // because the content type is not HTML.
        Connection connect = Jsoup.connect("https://live.kuaishou.com/live_api/liveroom/websocketinfo?liveStreamId=" + liveStreamId);
        Connection.Response response = null;
        try {
            response = connect.cookies(cookies)
                    .referrer(url)
                    .ignoreContentType(true)
                    .timeout(6000)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed request gives null.
        String bodyStr = response == null ? null : response.body();
        return JSONObject.parseObject(bodyStr);
    }


    /**
     * Builds 16 characters drawn from a 64-character alphabet, then adds "_" and the current epoch
     * milliseconds. nextInt(64) yields 0 to 63, which covers exactly the alphabet's indices.
     */
    public static String getPageId() {
        String pageId = "";
        // A new Random is created for each character.
        for (int i = 0; i < 16; i++) {
            pageId += "-_zyxwvutsrqponmlkjihgfedcba9876543210ZYXWVUTSRQPONMLKJIHGFEDCBA".charAt(new Random().nextInt(64));
        }
        return pageId + "_" + new Date().getTime();
    }

    /**
     * 快手服务器 心跳与应答 发送回复客户端心跳
     */
    public static void kuaishouMessageAck(WebSocketClient client, Ks.SocketMessage msg) {
        // msg is not read. The reply is a bare SCHeartbeatAck carrying the current time, sent
        // without a SocketMessage wrapper, unlike the periodic heartbeat in KuaiShouHb.
        Ks.SCHeartbeatAck ack = Ks.SCHeartbeatAck.newBuilder()
                .setTimestamp(new Date().getTime())
                .build();
        client.send(ack.toByteArray());
    }

    /**
     * 开始监听直播间数据
     *
     * @param kuaishouUrl   直播间链接
     * @param kuaishouLoginCookie 当前用户登陆cookie
     * @throws Exception
     */
    public static void kuaishouStartListening(String kuaishouUrl, String kuaishouLoginCookie) throws Exception {
        // Parses "k1=v1;k2=v2" into a map. Each part is split on "=" and only the first two pieces
        // are kept, so "a=b=c" stores "a" -> "b". A part with no "=" throws
        // ArrayIndexOutOfBoundsException, and a space after ";" stays in the key.
        String[] split = kuaishouLoginCookie.split(";");
        Map<String, String> cookies = new HashMap<>();
        for (String temp : split) {
            String[] tempArr = temp.split("=");
            cookies.put(tempArr[0], tempArr[1]);
        }
        Map<String, String> liveTabMsg = kuaishouFetchRoomId(kuaishouUrl);
        String roomId = liveTabMsg.get("roomId");
        // An empty map from kuaishouFetchRoomId arrives here as a blank id and ends the call.
        if (StringUtils.isBlank(roomId)) {
            System.out.println("直播间未开播");
            return;
        }
        JSONObject webSocketInfo = getKuaishouWebSocketInfo(roomId, kuaishouUrl, cookies);
        if (webSocketInfo == null) {
            System.out.println("获取直播间连接信息失败");
            return;
        }
        // Expects a "data" object holding a token and at least one websocket URL; only the first
        // URL is used.
        String token = webSocketInfo.getJSONObject("data").getString("token");
        JSONArray websocketUrls = webSocketInfo.getJSONObject("data").getJSONArray("websocketUrls");
        URI uri = new URI(websocketUrls.getString(0));
        Map<String, String> socketHeader = new HashMap<>();
        // 快手 websocket 连接 header
        socketHeader.put("Connection", "Upgrade");
        socketHeader.put("Upgrade", "websocket");

        // Each instance of this anonymous client owns one KuaiShouHb. A Thread can be started only
        // once, so that heartbeat thread serves a single open of this client.
        WebSocketClient webSocketClient = new WebSocketClient(uri, socketHeader) {
            KuaiShouHb kuaiShouHb = new KuaiShouHb();
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // The enter-room message is sent first after the handshake. It names the stream
                // and carries the token from websocketinfo and a fresh page id.
                Ks.CSWebEnterRoom.Payload enterPayload = Ks.CSWebEnterRoom.Payload.newBuilder()
                        .setToken(token)
                        .setLiveStreamId(roomId)
                        .setPageId(FetchKs.getPageId())
                        .build();
                Ks.CSWebEnterRoom csWebEnterRoom = Ks.CSWebEnterRoom.newBuilder()
                        .setPayload(enterPayload)
                        .setPayloadType(Ks.PayloadType.CS_ENTER_ROOM.getNumber())
                        .build();
                send(csWebEnterRoom.toByteArray());
                System.out.println("直播间连接成功");
                // init must come before start, because the heartbeat loop sends through the client
                // given here.
                kuaiShouHb.init(this);
                kuaiShouHb.start();
            }

            @Override
            public void onMessage(String message) {
                System.out.println("直播间连接消息："+ message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                System.out.println("直播间连接断开："+ reason);
                // This only flags the heartbeat loop to stop; the loop exits after its current
                // sleep, which can be up to 20 seconds later.
                kuaiShouHb.dis();
            }

            @Override
            public void onMessage(ByteBuffer socketMsg) {
                try {
                    // Decode and handling failures are printed and swallowed here, so one bad
                    // frame does not reach onError.
                    Ks.SocketMessage msg = Ks.SocketMessage.parseFrom(socketMsg);
                    FetchKs.kuaishouMessageHandle(this,msg,socketMsg,roomId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        };
        // connect() returns at once and runs the socket on its own thread, so this method ends
        // before the room is entered.
        webSocketClient.connect();

    }

    /**
     * 快手服务器 任意消息处理
     */
    private static void kuaishouMessageHandle(WebSocketClient client, Ks.SocketMessage msg,ByteBuffer socketMsg,
                                              String roomId) throws Exception {
        // Payload types other than the three listed cases fall through the switch and are ignored.
        switch (msg.getPayloadType()) {
            case SC_ENTER_ROOM_ACK:
                Ks.CSWebEnterRoom scWebEnterRoomAck = Ks.CSWebEnterRoom.parseFrom(socketMsg);
                break;
            case SC_FEED_PUSH:
                // Comment feeds arrive inside the envelope's payload bytes, so the payload is
                // parsed rather than the whole frame, and each comment's content is printed.
                Ks.SCWebFeedPush scWebFeedPush = Ks.SCWebFeedPush.parseFrom(msg.getPayload());
                List<Ks.WebCommentFeed> commentFeedsList = scWebFeedPush.getCommentFeedsList();
                if (commentFeedsList != null && commentFeedsList.size() > 0) {
                    for (Ks.WebCommentFeed temp : commentFeedsList) {
                        System.out.println(temp.getContent());
                    }
                }
                System.out.println(scWebFeedPush.getUnknownFields().toString());
                break;
            case SC_HEARTBEAT_ACK:
                // Each heartbeat ack from the server is answered straight away through
                // kuaishouMessageAck.
                FetchKs.kuaishouMessageAck(client,msg);
                break;
        }
    }

    /***
     * send 快手评论
     */
    public static void replyText(final Context context, final String liveStreamId, String mineLiveStreamId, String name, String content,final SPHMsgCallback callback) {
        // When the target stream equals mineLiveStreamId, this returns without calling the
        // callback.
        if (liveStreamId.equals(mineLiveStreamId)) {
            return;
        }
        // The cookie is stored per stream under "kuaishouLoginCookie_" followed by the stream id.
        // A missing or empty cookie is reported as callback.onMsg(null).
        final String kuaishouLoginCookie = CacheInstance.getInstance().getStoredData(context, "kuaishouLoginCookie_"+liveStreamId);
        if(kuaishouLoginCookie ==null||kuaishouLoginCookie.length()==0){
            if(callback!= null)
                callback.onMsg(null);
        }else {
            Map<String, Object> headers = new HashMap<>();
            headers.put("Cookie",kuaishouLoginCookie);
            Map<String, String> data = new HashMap<>();
            data.put("liveStreamId",liveStreamId);
            // With name "Tom" and content "hi", the sent text is "@Tom hi"; an empty name sends
            // the content alone. name must not be null, because length() is called on it.
            if (name.length() > 0) {
                data.put("content", "@" + name + " " + content);
            }else {
                data.put("content", content);
            }
            data.put("color", "");
            OkHttpHelper.getInstance(context).postWithHeaders("https://live.kuaishou.com/live_api/liveroom/sendComment", headers, data, new FBSimpleCallBack<JSONObject>(context) {
                @Override
                public void onSuccess(Response response, JSONObject result) {

                    // Only a success reaches the callback, which receives {"ok"}. onError and
                    // onFail just show a toast, so a caller waiting on the callback gets nothing
                    // on failure.
                    if(callback!= null)
                        callback.onMsg(new String[]{"ok"});
                }

                @Override
                public void onError(Response response, int code, String msg, Exception e) {
                    Log.i("response.code()",""+response.code());
                    Toast.makeText(context,"发送失败"+msg,Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFail(Request request, IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context,"发送失败",Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestBefore(Request request) {

                }


            });

        }
    }
}
