/*
 * Connects one room's stored login cookie to the remote live service's chat and relays what
 * happens there to a registered callback as JSON objects with "code" and "msg" fields.
 * meituanStartListening starts a chain of HTTP callbacks. permissoncheck yields a userType,
 * identityanchor yields the account, apppagelives picks a broadcast, and liveinfo yields the
 * chatRoomId, records the details on room and the backend, then opens the socket. Over the socket,
 * messageHandle answers the token push with a room login, starts the static MtWorker once the
 * login is acknowledged, and turns each sync reply into callback messages. checkMeituanAuth runs
 * the same chain but stops before liveinfo.
 */
package com.caldalor.zbj.meituanfetch;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MeiTuanFetchRoomService {

    /**
     * Static, so one sync thread is shared by every instance; messageHandle replaces it on each
     * login acknowledgement, and both close paths stop whichever one is current.
     */
    private static MtWorker worker;
    private WebSocketClient client;
    private static final String TAG = MeiTuanFetchRoomService.class.getSimpleName();
    /**
     * Static token from the latest command-2 push; it is sent with the room login and handed to
     * the worker for every sync request.
     */
    private static String LIVE_TOKEN;
    public Context context;
    /**
     * Per-room record: its id is part of the stored cookie key, and liveinfo writes the broadcast
     * details into it.
     */
    public ZbjInfoBean room;
    public OkHttpHelper mHttpHelper;
    private MeiTuanAuthCallback meiTuanAuthCallback;
    /**
     * While true, apppagelives skips liveinfo, so no socket is opened; checkMeituanAuth sets it
     * and meituanStartListening clears it before starting the chain.
     */
    private boolean ischeckAuth = false;

    public void setCallback(MeiTuanAuthCallback callback) {
        this.meiTuanAuthCallback = callback;
    }


    public MeiTuanFetchRoomService(ZbjInfoBean room, Context context, OkHttpHelper mHttpHelper) {
        this.room = room;
        this.context = context;
        this.mHttpHelper = mHttpHelper;
    }

    public void meituanStartListening() {
        // The cookie is stored per room under a key ending in the room id; replyUserText and
        // checkMeituanAuth read the same key.
        String cookie = CacheInstance.getInstance().getStoredData(context, "meituanLoginCookie_" + room.getId());
        //用户身份查询
        ischeckAuth = false;
        permissoncheck(cookie);
    }

    private void openSocket(final String cookie, final String chatRoomId) throws Exception {
        URI uri = new URI("wss://pikem1.sankuai.com/pike/?bizId=dzu_live_pike&EIO=3&transport=websocket");
        // The connection is made in the background by connect(), so openSocket returns before
        // onOpen runs; all progress after that is driven by these callbacks.
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // Code 999 reaches the callback as soon as the socket opens, before any handshake
                // reply; the server's command-2 reply to the handshake below is what moves
                // messageHandle on.
                if (meiTuanAuthCallback != null) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "999");
                    msg.put("msg", "直播间连接成功");
                    meiTuanAuthCallback.meituanAuthMsg(msg);
                }
                // pike handshake (command 1)
                this.send(packager("{\"command\":1,\"data\":{\"bizId\":\"dzu_live_pike\",\"businessId\":\"dzu_live_pike\",\"random\":1701399853526,\"appName\":\"browser\",\"platform\":3,\"network\":4,\"deviceId\":\"pike-DEVICE_ID_PLACEHOLDER\",\"extra\":{},\"swimlane\":\"\",\"alias\":\"ALIAS_PLACEHOLDER\",\"sessionId\":null,\"signature\":\"SIGNATURE_PLACEHOLDER\",\"rt\":null,\"sdkVersion\":\"2.3.9\"}}"));
            }

            @Override
            public void onMessage(String message) {
                messageHandle(this, message, chatRoomId);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Stopping the worker here keeps it from sending sync requests on a closed socket;
                // code 991 then reports the close code, whether the server closed it, and the
                // reason.
                if (worker != null) {
                    worker.dis();
                }
                Log.i(TAG, "直播间连接断开：" + code + " | " + remote + " | " + reason);
                if (meiTuanAuthCallback != null) {
                    JSONObject msg = new JSONObject();
                    msg.put("code", "991");
                    msg.put("msg", "直播间连接断开：" + code + " | " + remote + " | " + reason);
                    meiTuanAuthCallback.meituanAuthMsg(msg);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Binary frames are only logged; all handling is done on text frames.
                Log.i(TAG, "直播间字节消息：" + bytes);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        };
        // Zero turns off the library's own lost-connection checks, so the socket stays open until
        // the server or closeMeituanWebSocket closes it; the worker's sync requests are the only
        // regular traffic sent.
        client.setConnectionLostTimeout(0);
        client.connect();
    }

    /**
     * Closes the socket only if it is open, and stops the worker either way; onClose also calls
     * dis, which on a second call only clears the same fields again.
     */
    public void closeMeituanWebSocket() {
        if (client != null && client.isOpen()) {
            client.close();
        }
        if (worker != null) {
            worker.dis();
        }
    }

    /**
     * Splits each text frame at its first '[' into a head and a JSON body: "42[\"pike\",{...}]"
     * gives head "42", while "3" has no bracket and gives head "3" with an empty body. Head "3" is
     * a heartbeat reply, "42" an event whose second array element carries the payload under "d",
     * and any other head is only logged.
     */
    private void messageHandle(WebSocketClient client, String message, String chatRoomId) {
        Log.i(TAG, "数据  : " + message);
        String head;
        String body;
        int index = message.indexOf("[");
        if (index != -1) {
            head = message.substring(0, index);
            body = message.substring(index);
        } else {
            head = message;
            body = "";
        }
        if ("3".equals(head)) {
            // 回包 忽略
            Log.i(TAG, "心跳回包");
        } else if ("42".equals(head)) {
            JSONArray msgArry = JSONArray.parseArray(body);
            JSONObject msgObj = msgArry.getJSONObject(1);
            msgObj = msgObj.getJSONObject("d");
            // A socket goes through command 2 (token), then 18 (login accepted), then repeated 16
            // (sync results); case 16 uses the worker created in case 18, so it relies on that
            // order.
            switch (msgObj.getString("command")) {
                case "2":
                    // Kept in the static field because the worker sends the same token with every
                    // sync request.
                    LIVE_TOKEN = msgObj.getJSONObject("data").getString("token");
                    JSONObject loginMessage = new JSONObject();
                    // Login command 17 carries r as the chat room, t as 1, and the token just
                    // received.
                    loginMessage.put("r", chatRoomId);
                    loginMessage.put("t", 1);
                    loginMessage.put("token", LIVE_TOKEN);
                    JSONObject loginCommand = new JSONObject();
                    loginCommand.put("command", 17);
                    loginCommand.put("data", loginMessage);
                    client.send(packager(loginCommand));
                    break;
                case "18":
                    // A fresh worker per acknowledgement starts with timestamp "0", so its first
                    // sync asks from lm -1.
                    worker = new MtWorker();
                    worker.init(client, chatRoomId, LIVE_TOKEN);
                    worker.start();
                    Log.i(TAG, "直播间连接成功");
                    break;
                case "16":
                    // The reply's lm becomes the worker's timestamp, so its next sync request
                    // continues from this point.
                    String lm = msgObj.getJSONObject("data").getString("lm");
                    worker.syncTimeStamp(lm);
                    JSONArray ms = msgObj.getJSONObject("data").getJSONArray("ms");
                    // A missing ms array gives no iterations rather than an error.
                    for (int k = 0; ms != null && k < ms.size(); k++) {
                        // Every entry of "ms" is forwarded.
                        msgObj = ms.getJSONObject(k);
                        msgObj = msgObj.getJSONObject("c");
                        Log.i(TAG, "推送消息：" + msgObj.toString());
                        String msgType = msgObj.getString("msgType");
                        // Only these whole types are read; any other type carries no user.
                        if (Arrays.asList("5,101,17,18,2,10101".split(",")).contains(msgType)) {
                            // Each listed type is read as carrying an imUserDTO with the user name
                            // and an imMsgDTO with the event details.
                            String userName = msgObj.getJSONObject("imUserDTO").getString("userName");
                            JSONObject msgDTo = msgObj.getJSONObject("imMsgDTO");
                            if (meiTuanAuthCallback != null) {
                                JSONObject msg = new JSONObject();
                                // Each case builds one callback object whose code is the msgType
                                // itself, e.g. "2" for a spoken line, with the content as msg and
                                // the sender as userName.
                                switch (msgType) {
                                    case "5"://进入直播间
                                        msg.put("code", msgType);
                                        msg.put("msg", userName + "：进入直播间");
                                        msg.put("userName", userName);
                                        msg.put("chatRoomUserNum", msgDTo.getString("chatRoomUserNum"));
                                        msg.put("fansJoin", msgDTo.getString("fansJoin"));
                                        msg.put("onlineCount", msgDTo.getString("onlineCount"));
                                        msg.put("onlineCountNow", msgDTo.getString("onlineCountNow"));
                                        meiTuanAuthCallback.meituanAuthMsg(msg);
                                        break;
                                    case "2"://发言
                                        msg.put("code", msgType);
                                        msg.put("msg", msgDTo.getString("content"));
                                        msg.put("userName", userName);
                                        meiTuanAuthCallback.meituanAuthMsg(msg);
                                        break;
                                    case "17"://分享
                                        msg.put("code", msgType);
                                        msg.put("msg", userName + "： 主动分享了");
                                        msg.put("userName", userName);
                                        meiTuanAuthCallback.meituanAuthMsg(msg);
                                        break;
                                    case "101"://点赞
                                        // Likes are reported only when the pushed object has a
                                        // non-blank liveId; otherwise the event is dropped.
                                        String liveId = msgObj.getString("liveId");
                                        if (StringUtils.isNotBlank(liveId)) {
                                            msg.put("code", msgType);
                                            msg.put("msg", userName + "： 点赞");
                                            msg.put("userName", userName);
                                            meiTuanAuthCallback.meituanAuthMsg(msg);
                                        }
                                        break;
                                    case "18"://关注
                                        msg.put("code", msgType);
                                        msg.put("msg", userName + "： 关注");
                                        msg.put("userName", userName);
                                        meiTuanAuthCallback.meituanAuthMsg(msg);
                                        break;
                                    // One event can carry several comments. Each is sent with the
                                    // outer userName, in a msg object of its own.
                                    case "10101":
                                        JSONArray batchComments = msgDTo.getJSONArray("batchComments");
                                        for (int i = 0; i < batchComments.size(); i++) {
                                            JSONObject batchC = batchComments.getJSONObject(i);
                                            msg = new JSONObject();
                                            msg.put("code", msgType);
                                            msg.put("msg", batchC.getString("content"));
                                            msg.put("userName", userName);
                                            meiTuanAuthCallback.meituanAuthMsg(msg);
                                        }
                                        break;
                                }

                        }
                    }
                }
                break;
        }
        } else {
            Log.i(TAG, "unknow head error");
        }
    }

    /**
     * Serialises the object and delegates to the string form, so both overloads produce the same
     * frame.
     */
    public static String packager(JSONObject json) {
        return packager(json.toJSONString());
    }

    // wraps the payload as a socket.io "42" event: ["pike", {v, c, d}]
    public static String packager(String json) {
        // Example: packager("{\"command\":15}") yields
        // 42["pike",{"v":1,"c":1,"d":"{\"command\":15}"}] with keys in fastjson's output order; d
        // holds the payload as a string, so its quotes are escaped inside the frame.
        JSONObject pikeObj = new JSONObject();
        pikeObj.put("v", 1);
        pikeObj.put("c", 1);
        pikeObj.put("d", json);

        JSONArray array = new JSONArray();
        array.add("pike");
        array.add(pikeObj);
        StringBuilder builder = new StringBuilder("42");
        builder.append(array.toJSONString());
        return builder.toString();
    }

    /**
     * A response with a data object passes its userType on to identityanchor; a null response or
     * missing data reports check_001 asking for re-authorisation. HTTP errors are only logged and
     * transport failures do nothing, so the callback hears nothing in those cases.
     */
    private void permissoncheck(String cookie) {
        //用户身份查询
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        Map<String, String> params = new HashMap<>();
        mHttpHelper.getWithHeaders("https://mlive.meituan.com/live/centercontrol/login/permissioncheck?liveid=&appid=4&yodaReady=h5&csecplatform=4&csecversion=2.3.1", headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onSuccess(Response response, JSONObject responseresult) {
                JSONObject msg = new JSONObject();
                if (responseresult != null && responseresult.getJSONObject("data") != null) {
                    String userType = responseresult.getJSONObject("data").getString("userType");
                    identityanchor(cookie, userType);
                } else {
                    if (meiTuanAuthCallback != null) {
                        msg.put("code", "check_001");
                        msg.put("msg", "cookie异常，请重新授权");
                        meiTuanAuthCallback.meituanAuthMsg(msg);
                    }
                }

            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("response.code()", response.code() + "");
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }

    /**
     * Posts userType and appid with the cookie. Code "0" reports check_success and passes
     * mainAccount and userId to apppagelives; any other code reports check_001 with the server's
     * own msg text.
     */
    private void identityanchor(String cookie, String userType) {
        //获取anchorId
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        Map<String, String> params = new HashMap<>();
        params.put("userType", userType);
        params.put("appid","4");
        mHttpHelper.postWithHeaders("https://mlive.meituan.com/api/mlive/anchor/identityanchor.bin?appid=4&yodaReady=h5&csecplatform=4&csecversion=2.3.1", headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onSuccess(Response response, JSONObject result) {
                JSONObject msg = new JSONObject();
                if ("0".equals(result.getString("code"))) {
                    if (meiTuanAuthCallback != null) {
                        msg.put("code", "check_success");
                        msg.put("msg", "");
                        meiTuanAuthCallback.meituanAuthMsg(msg);
                    }
                    String userId = result.getJSONObject("data").getString("userId");
                    JSONObject mainAccount = result.getJSONObject("data").getJSONObject("mainAccount");
                    String anchorId = mainAccount.getString("anchorId");
                    String roleId = mainAccount.getString("roleId");
                    String anchorName = mainAccount.getString("anchorName");
                    String anchorPic = mainAccount.getString("anchorPic");

                    apppagelives(cookie, userType,mainAccount,userId);
                } else {
                    if (meiTuanAuthCallback != null) {
                        msg.put("code", "check_001");
                        msg.put("msg", result.getString("msg"));
                        meiTuanAuthCallback.meituanAuthMsg(msg);
                    }
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("response.code()", response.code() + "");
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }
    /**
     * Asks for up to ten broadcasts of the anchor (start 0, limit 10, playstatus 2) and uses only
     * the first entry's liveId and title. A non-zero code or an empty or missing list reports
     * check_003. With ischeckAuth set the chain ends here after a successful lookup, check_success
     * having already been sent by identityanchor.
     */
    private void apppagelives(String cookie, String userType,JSONObject mainAccount,String userId) {
        //查询正在直播的liveId
        String apppagelives = "https://mlive.meituan.com/api/mlive/anchor/apppagelives.bin?playstatus=2&usertype=3&start=0&limit=10&appid=4&anchorid=" + mainAccount.getString("anchorId");
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        Map<String, String> params = new HashMap<>();
        mHttpHelper.getWithHeaders(apppagelives, headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onSuccess(Response response, JSONObject result) {
                if ("0".equals(result.getString("code")) &&
                        result.getJSONArray("data") != null && result.getJSONArray("data").size() > 0) {
                    String liveId = result.getJSONArray("data").getJSONObject(0).getString("liveId");
                    String title = result.getJSONArray("data").getJSONObject(0).getString("title");
                    if (!ischeckAuth)
                        liveinfo(cookie, mainAccount, userId, liveId, title);
                } else {
                    if (meiTuanAuthCallback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("code", "check_003");
                        msg.put("msg", "账号未开播，请先去开播");
                        meiTuanAuthCallback.meituanAuthMsg(msg);
                    }
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("response.code()", response.code() + "");
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }
    /**
     * Last HTTP step. A non-blank chatRoomId copies anchor id, user id, anchor name, picture,
     * title, live id and chat room onto room, sends them to the backend through updateZbjInfo and
     * opens the socket; otherwise check_999 is reported. An exception from building or starting
     * the socket is only printed.
     */
    private void liveinfo(String cookie, JSONObject mainAccount,String userId,String liveId,String title){
        //获取socket连接需要的chatRoomId
        String liveInfoUrl = "https://mlive.meituan.com/live/centercontrol/liveinfo?appid=4&anchorid=" + mainAccount.getString("anchorId") + "&liveid=" + liveId;
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        Map<String, String> params = new HashMap<>();
        mHttpHelper.getWithHeaders(liveInfoUrl, headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onSuccess(Response response, JSONObject result) {
                String code = result.getString("code");
                if (result.getJSONObject("data") != null && StringUtils.isNotBlank(result.getJSONObject("data").getString("chatRoomId"))) {
                    String chatRoomId = result.getJSONObject("data").getString("chatRoomId");
                    // room is filled before the socket opens, so replyUserText can read the live
                    // id from it once this step has run.
                    room.setZbjAnchorId(mainAccount.getString("anchorId"));
                    room.setZbjUserid(userId);
                    room.setZbjUsername(mainAccount.getString("anchorName"));
                    room.setZbjSculpture(mainAccount.getString("anchorPic"));
                    room.setZbjName(title);
                    room.setZbjId(liveId);
                    room.setRoomId(chatRoomId);
                    updateZbjInfo(mainAccount.getString("anchorId"), userId, mainAccount.getString("anchorName"), mainAccount.getString("anchorPic"), title, liveId, chatRoomId);
                    try {
                        openSocket(cookie, chatRoomId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (meiTuanAuthCallback != null) {
                        JSONObject msg = new JSONObject();
                        msg.put("code", "check_999");
                        msg.put("msg", "chatRoomId，解析失败");
                        meiTuanAuthCallback.meituanAuthMsg(msg);
                    }
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("response.code()", response.code() + "");
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }
    /**
     * Sends the room's business id and id plus the fields just learned to the backend under
     * HttpPath.mcPath(); neither branch of the result check does anything, so nothing after this
     * depends on the outcome.
     */
    private void updateZbjInfo(String zbjAnchorId, String zbjUserId, String zbjUsername, String zbjSculpture, String zbjName, String zbjId, String roomId) {
        String url = HttpPath.mcPath() + "/mc/zb/zbj/update";
        Map param = new HashMap<>();
        param.put("businessId", room.getBusinessId());
        param.put("id", room.getId() + "");
        param.put("zbjId", zbjId);
        param.put("roomId", roomId);
        param.put("zbjName", zbjName);
        param.put("zbjAnchorId", zbjAnchorId);
        param.put("zbjUsername", zbjUsername);
        param.put("zbjUserid", zbjUserId);
        param.put("zbjSculpture", zbjSculpture);
        mHttpHelper.post(url, param, new FBSimpleCallBack<BaseResult>(context) {
            @Override
            public void onSuccess(Response response, BaseResult result) {
                if ("SUCCESS".equalsIgnoreCase(result.getResultCode())) {
                } else {

                }
            }

            @Override
            public void onError(Response response, int code, String message, Exception e) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }

    public void replyUserText(String user, String msg, EditText et) {
        String cookie = CacheInstance.getInstance().getStoredData(context, "meituanLoginCookie_" + room.getId());
        if (StringUtils.isNotBlank(user)) {
            msg = "@" + user + " " + msg;
        }
        String commentadd = "https://mlive.meituan.com/live/centercontrol/component/comment/commentadd?appid=4&yodaReady=h5&csecplatform=4&csecversion=2.3.1&liveid=" + room.getZbjId();
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        JSONObject paramJson = new JSONObject();
        paramJson.put("comment", msg);
        paramJson.put("alias", "control-web" + UUID.randomUUID().toString().replace("-", ""));
        paramJson.put("appid", "4");
        mHttpHelper.postJson(commentadd, headers, paramJson, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onSuccess(Response response, JSONObject result) {
                et.setText("");
            }

            @Override
            public void onError(Response response, int errorCode, String message, Exception e) {
                Log.i("response.code()", response.code() + "");
            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onRequestBefore(Request request) {

            }
        });
    }

    /**
     * Runs the chain only as a check, since the flag stops it before liveinfo. Nothing happens
     * when no callback is set, as every result is reported through it; a blank cookie reports
     * check_000 without any request.
     */
    public void checkMeituanAuth() {
        ischeckAuth = true;
        String cookie = CacheInstance.getInstance().getStoredData(context, "meituanLoginCookie_" + room.getId());
        if (meiTuanAuthCallback != null) {
            if (StringUtils.isBlank(cookie)) {
                JSONObject msg = new JSONObject();
                msg.put("code", "check_000");
                msg.put("msg", "授权丢失了，请重新授权");
                meiTuanAuthCallback.meituanAuthMsg(msg);
            } else {
                permissoncheck(cookie);
            }
        }

    }

    /**
     * Receives every status and chat event as a JSONObject with at least code and msg.
     */
    public interface MeiTuanAuthCallback {

        boolean meituanAuthMsg(JSONObject msg);
    }
}
