/*
 * Resolves the chat room of the account's current live broadcast from a browser cookie, then joins
 * it over a WebSocket and hands the connection to an MtWorker. startListening splits the cookie
 * into a map, and getMliveInfo chains four HTTP calls (permission check, anchor identity, live
 * list, live info), each using a field from the previous reply. The socket then runs a three-step
 * command exchange: send 1, receive 2 with a token, send 17, receive 18. The token and worker are
 * kept in static fields, so every session in the process shares them.
 */
package com.caldalor.zbj.meituanfetch;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FetchMeiTuan {

    private static final String TAG = "FetchMeiTuan";

    /**
     * Set from the command 2 reply and read when the command 17 join is built and when the worker
     * is created; it is overwritten by each new session.
     */
    private static String LIVE_TOKEN;
    /**
     * Created on command 18 and used for command 16 and on close; it stays null until the room
     * join is confirmed.
     */
    private static MtWorker WORKER;

    public static void startListening(String cookie) {

        Map<String, String> cookieMap = new HashMap<>();
        if (StringUtils.isNotBlank(cookie)) {
            String[] split = cookie.split(";");
            for (String item : split) {
                // The split limit of 2 keeps any '=' inside a value, so "sid=ab=c" maps sid to
                // "ab=c". An entry without '=' maps to an empty string.
                String[] pair = item.split("=", 2);
                cookieMap.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        // 获取接入信息
        JSONObject datas = new JSONObject();
        // datas is an out-parameter: it gets chatRoomId only when the returned error is null.
        String error = getMliveInfo(cookieMap, datas);
        if (StringUtils.isNotBlank(error)) {
            System.out.println(error);
            return;
        }
        String chatRoomId = datas.getString("chatRoomId");
        try {
            openSocket(cookie, chatRoomId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * connect() returns at once, and the callbacks run on the client's own thread, so this method
     * ends before any message arrives.
     */
    private static void openSocket(String cookie, final String chatRoomId) throws Exception {
        URI uri = new URI("wss://pikem1.sankuai.com/pike/?bizId=dzu_live_pike&EIO=3&transport=websocket");

        WebSocketClient webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // The command 1 handshake sent right after opening. The server's command 2 reply
                // carries the token that messageHandle needs.
                this.send(packager("{\"command\":1,\"data\":{\"bizId\":\"dzu_live_pike\",\"businessId\":\"dzu_live_pike\",\"random\":1701399853526,\"appName\":\"browser\",\"platform\":3,\"network\":4,\"deviceId\":\"pike-AB0KQsFiLHxZMvXhG68QDA==\",\"extra\":{},\"swimlane\":\"\",\"alias\":\"18a96ee857cc8-02ed69e707fd8-26031f51-1fa400-18a96ee857cc8\",\"sessionId\":null,\"signature\":\"bU2xFezowZuLRaPhQP3bEg==\",\"rt\":null,\"sdkVersion\":\"2.3.9\"}}"));
            }

            @Override
            public void onMessage(String message) {
                messageHandle(this, message, chatRoomId);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The guard matters because the socket can close before command 18 ever creates a
                // worker.
                if(WORKER != null){WORKER.dis();}
                Log.i(TAG, "直播间连接断开："+ code + " | " + remote + " | " + reason);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                Log.i(TAG, "直播间字节消息：" + bytes);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        };
        webSocketClient.setConnectionLostTimeout(0);  // 关闭断线检测
        webSocketClient.connect();
    }

    /**
     * Frames use the Engine.IO v3 prefix requested in the URI. "42" marks an event whose body is a
     * JSON array, and "3" marks a heartbeat reply with no body.
     */
    private static void messageHandle(WebSocketClient webSocketClient, String message, String chatRoomId) {
        Log.i(TAG, "数据消息  : " + message);
        String head = message;
        String body = "";
        // For 42["pike",{...}], the head is "42" and the body is the bracketed array. A frame such
        // as "3" has no '[', so the whole frame becomes the head and the body stays empty.
        int index = message.indexOf("[");
        if (index != -1) {
            head = message.substring(0, index);
            body = message.substring(index);
        }
        if ("42".equals(head)) {
            // Element 0 is the event name, as in packager, and element 1 is the object whose "d"
            // holds the command.
            JSONObject jsonObject = JSONArray.parseArray(body).getJSONObject(1);
            JSONObject dataJson = jsonObject.getJSONObject("d");
            String command = dataJson.getString("command");
            switch (command){
                // 取得令牌后加入聊天室
                case "2":
                    LIVE_TOKEN = dataJson.getJSONObject("data").getString("token");
                    JSONObject loginMessage = new JSONObject();
                    loginMessage.put("r",chatRoomId);
                    loginMessage.put("t",1);
                    loginMessage.put("token",LIVE_TOKEN);
                    JSONObject loginCommand = new JSONObject();
                    loginCommand.put("command",17);
                    loginCommand.put("data",loginMessage);
                    // Command 17 asks to join room r with the token just received. The server's
                    // command 18 reply confirms the join.
                    webSocketClient.send(packager(loginCommand));
                    break;
                case "18":
                    // The worker is created only after the join is confirmed, and it gets the same
                    // socket, room id and token.
                    WORKER = new MtWorker();
                    WORKER.init(webSocketClient, chatRoomId, LIVE_TOKEN);
                    WORKER.start();
                    Log.i(TAG, "直播间连接成功");
                    break;
                case "16":
                    // 同步时间戳
                    String lmstr = dataJson.getJSONObject("data").getString("lm");
                    WORKER.syncTimeStamp(lmstr);
                    break;
                default: break;
            }
        } else if ("3".equals(head)) {// 心跳回包
            Log.i(TAG, "心跳回包");
        } else {
            // 未知的消息头
            Log.i(TAG, "unknow head error");
        }
    }

    // json类型
    public static String packager(JSONObject message) {
        // The object is serialised first, so "d" is always sent as a JSON string rather than a
        // nested object.
        return packager(message.toJSONString());
    }

    // string类型
    public static String packager(String message) {
        // For example, packager("{\"command\":17}") yields
        // 42["pike",{"v":1,"c":1,"d":"{\"command\":17}"}], with the inner quotes escaped, though
        // key order may differ.
        JSONObject pikeObj = new JSONObject();
        pikeObj.put("v", 1);
        pikeObj.put("c", 1);
        pikeObj.put("d", message);
        JSONArray array = new JSONArray();
        array.add("pike");
        array.add(pikeObj);
        return "42" + array.toJSONString();
    }

    /**
     * Only IOException is caught here. A refused cookie and an empty live list come back as
     * messages; other null bodies and missing fields throw out through startListening.
     */
    private static String getMliveInfo(Map<String, String> cookieMap, JSONObject datas) {

        try{
            JSONObject process = permissoncheck(cookieMap);
            // A null result means the check returned a blank body; no data means the cookie was
            // refused.
            if (process == null || process.isEmpty() || process.getJSONObject("data") == null) {
                return "cookie失效或未登录";
            }

            // userType is sent to both identityanchor and apppagelives, so the permission check
            // must run first.
            String usertype = process.getJSONObject("data").getString("userType");
            // 鉴别用户

            JSONObject identity = identityanchor(cookieMap, usertype);
            // A reply without data still carries a msg, which is passed back to the caller as the
            // error text.
            JSONObject anchorData = identity.getJSONObject("data");
            if (anchorData == null) {
                return identity.getString("msg");
            }
            String anchorid = identity.getJSONObject("data").getString("anchorId");

            // 查询正在直播间
            JSONObject livedatas = apppagelives(cookieMap, usertype, anchorid);
            // Takes the first of up to 10 lives listed with playstatus=2; none means not live.
            JSONArray lives = livedatas.getJSONArray("data");
            if (lives == null || lives.isEmpty()) {
                return "账号未开播，请先去开播";
            }
            // Both liveid and anchorid go to liveinfo, which is the only step that returns the
            // chat room id.
            String liveid = lives.getJSONObject(0).getString("liveId");

            JSONObject livedata = liveinfo(cookieMap, anchorid, liveid);
            String chatRoomId = livedata.getJSONObject("data").getString("chatRoomId");
            // The result goes into datas, while the return value stays null to signal success.
            datas.put("chatRoomId", chatRoomId);
            return null;
        }catch (IOException e){
            e.printStackTrace();
            return "发生了奇怪的异常";
        }
    }

    /**
     * 获取直播间基础信息
     */
    private static JSONObject liveinfo(Map<String, String> cookieMap, String anchorid, String liveid) throws IOException {
        String url = "https://mlive.meituan.com/live/centercontrol/liveinfo?appid=4";
        // On this GET request, Jsoup appends the data pairs to the URL query. ignoreContentType
        // lets a JSON reply through instead of failing as a non-HTML body.
        String body = Jsoup.connect(url).cookies(cookieMap)
                .data("anchorid", anchorid)
                .data("liveid", liveid)
                .ignoreContentType(true).timeout(6000)
                .execute()
                .body();

        JSONObject jsonObject = null;
        if (StringUtils.isNotBlank(body)) {
            jsonObject = JSONObject.parseObject(body);
        }
        return jsonObject;
    }

    private static JSONObject apppagelives(Map<String, String> cookieMap, String usertype, String anchorid) throws IOException {
        String url = "https://mlive.meituan.com/api/mlive/anchor/apppagelives.bin?playstatus=2&start=0&limit=10&appid=4";
        // The same pattern as liveinfo: a 6-second timeout, and a blank body gives null instead of
        // throwing.
        String body = Jsoup.connect(url).cookies(cookieMap)
                .data("anchorid", anchorid)
                .data("usertype", usertype)
                .ignoreContentType(true).timeout(6000)
                .execute()
                .body();

        JSONObject jsonObject = null;
        if (StringUtils.isNotBlank(body)) {
            jsonObject = JSONObject.parseObject(body);
        }
        return jsonObject;
    }

    private static JSONObject identityanchor(Map<String, String> cookieMap, String usertype) throws IOException {
        String url = "https://mlive.meituan.com/api/mlive/anchor/identityanchor.bin?appid=4&yodaReady=h5&csecplatform=4&csecversion=2.3.1";
        JSONObject requestJson = new JSONObject();
        requestJson.put("userType", usertype);
        requestJson.put("appid", 4);
        String datastr = requestJson.toJSONString();

        // This is the only POST in the chain. It sends a JSON body, so the Content-Type is set
        // explicitly instead of using form encoding.
        String body = Jsoup.connect(url)
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Accept", "text/plain, */*; q=0.01")
                .cookies(cookieMap)
                .ignoreContentType(true).method(Connection.Method.POST)
                .requestBody(datastr)
                .timeout(6000)
                .execute()
                .body();

        JSONObject jsonObject = null;
        if (StringUtils.isNotBlank(body)) {
            jsonObject = JSONObject.parseObject(body);
        }
        return jsonObject;
    }


    // 触发web端验证
    private static JSONObject permissoncheck(Map<String, String> cookies) throws IOException {
        // The first call in the chain. Its data.userType drives the two calls after it, and a
        // non-2xx status throws Jsoup's HttpStatusException, an IOException that getMliveInfo
        // catches.
        String url = "https://mlive.meituan.com/live/centercontrol/login/permissioncheck?liveid=&appid=4&yodaReady=h5&csecplatform=4&csecversion=2.3.1";
        String body = Jsoup
                .connect(url).cookies(cookies).ignoreContentType(true).timeout(6000)
                .execute().body();

        JSONObject jsonObject = null;
        if (StringUtils.isNotBlank(body)) {
            jsonObject = JSONObject.parseObject(body);
        }
        return jsonObject;
    }
}
