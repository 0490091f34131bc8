/*
 * Stands in for the Meituan live platform as the app's meituanfetch/ classes (MeiTuanFetchRoomService,
 * FetchMeiTuan, MtWorker) use it, written from those callers:
 * - HTTPS mlive.meituan.com (the shared Router), each call answered for the account whose cookie
 *   (COOKIE=token) comes with it; an unknown cookie is refused ({code 401, msg}, no data):
 *     GET  /live/centercontrol/login/permissioncheck           {data: {userType, userId}}
 *     POST /api/mlive/anchor/identityanchor.bin                {code 0, data: {userId, anchorId, mainAccount}}
 *     GET  /api/mlive/anchor/apppagelives.bin?anchorid&playstatus   {code 0, data: [{liveId, title, ...}]}
 *     GET  /live/centercontrol/liveinfo?anchorid&liveid        {code 0, data: {chatRoomId, ...}}
 *     POST /live/centercontrol/component/comment/commentadd?liveid   JSON {comment}: the anchor's comment
 *   (the .bin ones answer JSON too: the callers parse JSON).
 * - The pike websocket wss://pikem1.sankuai.com/pike/ on that name's own address (stubs/hosts), port
 *   443, frames 42["pike",{"v":1,"c":1,"d":"<command as JSON text>"}] both ways, as
 *   MeiTuanFetchRoomService.packager writes them: command 1 is answered by 2 with a token, 17 (join
 *   chat room r with that token) by 18, each 15 (r, token, lm, c) by 16 with the room's messages
 *   after lm (at most c) and the new lm.
 * State in memory: accounts with their anchor and live; each live's messages: comments posted through
 * commentadd and viewers' messages added through the own entry (the part a viewer's phone plays):
 *   POST /stub/meituan/account  {anchorName, title, live (default true)}
 *                               -> {cookie, anchorId, userId, liveId, chatRoomId}
 *   POST /stub/meituan/message  {chatRoomId, type: comment|enter|like|follow, userName, content}
 *   GET  /stub/meituan/state    accounts, lives with their messages, open sockets
 * A reset forgets all and closes the open sockets.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MeituanLive {

    private static final String HOST = "mlive.meituan.com";
    private static final String PIKE_HOST = "pikem1.sankuai.com";
    /** The cookie's name that carries an account's token. */
    static final String COOKIE = "mlive_token";

    private static final class Account {
        String token, userId, anchorId, anchorName, anchorPic, userType = "3";
        Live live;
    }

    private static final class Live {
        String liveId, title, chatRoomId;
        boolean playing;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Set<String> viewers = new LinkedHashSet<>(), fans = new LinkedHashSet<>();
        int enters;
    }

    /** One socket: its token once command 1 came, its chat room once 17 came. */
    private static final class Pike {
        String token, room;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Live> rooms = new LinkedHashMap<>();
    private int next;
    private long seq;
    private final WebSocketServer pike;

    MeituanLive(Stubs stubs) throws Exception {
        Router router = stubs.router;
        router.route(HOST, "/live/centercontrol/login/permissioncheck", req -> signedIn(req, "GET", this::permissionCheck));
        router.route(HOST, "/api/mlive/anchor/identityanchor.bin", req -> signedIn(req, "POST", this::identityAnchor));
        router.route(HOST, "/api/mlive/anchor/apppagelives.bin", req -> signedIn(req, "GET", this::pageLives));
        router.route(HOST, "/live/centercontrol/liveinfo", req -> signedIn(req, "GET", this::liveInfo));
        router.route(HOST, "/live/centercontrol/component/comment/commentadd", req -> signedIn(req, "POST", this::commentAdd));
        stubs.ownEntry("meituan/account", this::putAccount);
        stubs.ownEntry("meituan/message", this::putMessage);
        stubs.ownEntry("meituan/state", req -> Reply.json(state()));
        pike = listen();
    }

    synchronized void reset() {
        accounts.clear();
        rooms.clear();
        next = 0;
        seq = 0;
        if (pike != null) {
            for (WebSocket socket : pike.getConnections()) {
                socket.close(CloseFrame.GOING_AWAY, "reset");
            }
        }
    }

    synchronized Object state() {
        List<Object> lives = new ArrayList<>();
        for (Live l : rooms.values()) {
            lives.add(Reply.map("liveId", l.liveId, "chatRoomId", l.chatRoomId, "title", l.title, "playing", l.playing,
                    "online", l.viewers.size(), "messages", l.messages));
        }
        List<Object> sockets = new ArrayList<>();
        for (WebSocket s : pike.getConnections()) {
            Pike p = s.getAttachment();
            sockets.add(Reply.map("room", p == null ? null : p.room));
        }
        return Reply.map("accounts", accounts.size(), "lives", lives, "sockets", sockets);
    }

    // ------------------------------ mlive.meituan.com ------------------------------

    private interface Call {
        Reply answer(Req req, Account account);
    }

    /** The account of the request's cookie, or the platform's refusal. */
    private synchronized Reply signedIn(Req req, String method, Call call) {
        if (!req.method.equals(method)) {
            return Reply.json(405, Reply.map("code", 405, "msg", "method not allowed"));
        }
        Account account = null;
        String cookie = req.header("Cookie");
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && accounts.containsKey(kv[1])) {
                account = accounts.get(kv[1]);
            }
        }
        return account == null ? Reply.json(Reply.map("code", 401, "msg", "未登录或登录已失效")) : call.answer(req, account);
    }

    private Reply permissionCheck(Req req, Account a) {
        return Reply.json(Reply.map("code", 0, "data", Reply.map("userType", a.userType, "userId", a.userId)));
    }

    private Reply identityAnchor(Req req, Account a) {
        Map<String, Object> anchor = Reply.map("anchorId", a.anchorId, "roleId", "1", "anchorName", a.anchorName,
                "anchorPic", a.anchorPic);
        return Reply.json(Reply.map("code", 0, "msg", "", "data", Reply.map("userId", a.userId, "anchorId", a.anchorId,
                "mainAccount", anchor)));
    }

    /** The account's lives of that anchor, playing ones (playstatus 2) when asked so. */
    private Reply pageLives(Req req, Account a) {
        List<Object> lives = new ArrayList<>();
        Live l = a.live;
        if (l != null && a.anchorId.equals(req.param("anchorid")) && (!"2".equals(req.param("playstatus")) || l.playing)) {
            lives.add(Reply.map("liveId", l.liveId, "title", l.title, "anchorId", a.anchorId, "playStatus", l.playing ? 2 : 3));
        }
        return Reply.json(Reply.map("code", 0, "data", lives));
    }

    private Reply liveInfo(Req req, Account a) {
        Live l = a.live;
        if (l == null || !a.anchorId.equals(req.param("anchorid")) || !l.liveId.equals(req.param("liveid"))) {
            return Reply.json(Reply.map("code", 404, "msg", "直播不存在"));
        }
        return Reply.json(Reply.map("code", 0, "data", Reply.map("liveId", l.liveId, "anchorId", a.anchorId,
                "title", l.title, "chatRoomId", l.chatRoomId, "playStatus", l.playing ? 2 : 3)));
    }

    /** The anchor's comment in its own playing live: a message of the room like a viewer's. */
    private Reply commentAdd(Req req, Account a) {
        Live l = a.live;
        JsonElement comment = req.json().get("comment");
        if (l == null || !l.playing || !l.liveId.equals(req.param("liveid"))) {
            return Reply.json(Reply.map("code", 404, "msg", "直播不存在或未开播"));
        }
        if (comment == null || comment.getAsString().trim().isEmpty()) {
            return Reply.json(Reply.map("code", 400, "msg", "评论内容不能为空"));
        }
        long id = add(l, "2", a.anchorName, Reply.map("content", comment.getAsString()));
        return Reply.json(Reply.map("code", 0, "msg", "success", "data", Reply.map("commentId", id)));
    }

    // ------------------------------ own entry ------------------------------

    private static String field(Req req, String name) {
        String v = req.param(name);
        if (v == null && req.body.length > 0 && req.body[0] == '{') {
            JsonElement e = req.json().get(name);
            v = e == null || e.isJsonNull() ? null : e.getAsString();
        }
        return v;
    }

    /** A platform account (as its sign-in would make it) and, unless live is false, its playing live. */
    private synchronized Reply putAccount(Req req) {
        Account a = new Account();
        int n = ++next;
        a.token = UUID.randomUUID().toString().replace("-", "");
        a.userId = String.valueOf(50000 + n);
        a.anchorId = String.valueOf(80000 + n);
        a.anchorName = field(req, "anchorName") != null ? field(req, "anchorName") : "主播" + n;
        a.anchorPic = "https://" + HOST + "/pic/" + a.anchorId + ".png";
        accounts.put(a.token, a);
        Map<String, Object> reply = Reply.map("cookie", COOKIE + "=" + a.token, "anchorId", a.anchorId, "userId", a.userId);
        if (!"false".equals(field(req, "live"))) {
            Live l = new Live();
            l.liveId = String.valueOf(7000000 + n);
            l.chatRoomId = "room" + l.liveId;
            l.title = field(req, "title") != null ? field(req, "title") : a.anchorName + "的直播";
            l.playing = true;
            a.live = l;
            rooms.put(l.chatRoomId, l);
            reply.put("liveId", l.liveId);
            reply.put("chatRoomId", l.chatRoomId);
        }
        return Reply.json(reply);
    }

    /** A viewer's message in a live: comment (content), enter (counted online), like or follow. */
    private synchronized Reply putMessage(Req req) {
        Live l = rooms.get(field(req, "chatRoomId"));
        String type = field(req, "type"), user = field(req, "userName"), content = field(req, "content");
        if (l == null || user == null || user.isEmpty()) {
            return Reply.json(400, Reply.map("code", "FAIL", "message", "chatRoomId, userName"));
        }
        Map<String, Object> dto = new LinkedHashMap<>();
        String msgType;
        if ("comment".equals(type) && content != null && !content.isEmpty()) {
            msgType = "2";
            dto.put("content", content);
        } else if ("enter".equals(type)) {
            msgType = "5";
            l.viewers.add(user);
            l.enters++;
            dto.put("chatRoomUserNum", l.enters);
            dto.put("fansJoin", l.fans.contains(user) ? 1 : 0);
            dto.put("onlineCount", l.viewers.size());
            dto.put("onlineCountNow", l.viewers.size());
        } else if ("like".equals(type)) {
            msgType = "101";
        } else if ("follow".equals(type)) {
            msgType = "18";
            l.fans.add(user);
        } else {
            return Reply.json(400, Reply.map("code", "FAIL", "message", "type: comment (with content), enter, like, follow"));
        }
        return Reply.json(Reply.map("code", "SUCCESS", "id", add(l, msgType, user, dto)));
    }

    private long add(Live l, String msgType, String userName, Map<String, Object> dto) {
        Map<String, Object> c = Reply.map("msgType", msgType, "liveId", l.liveId, "imUserDTO", Reply.map("userName", userName),
                "imMsgDTO", dto);
        l.messages.add(Reply.map("id", ++seq, "c", c));
        return seq;
    }

    // ------------------------------ the pike websocket ------------------------------

    private WebSocketServer listen() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(InetAddress.getByName(PIKE_HOST), 443)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                if (!handshake.getResourceDescriptor().startsWith("/pike/")) {
                    socket.close(CloseFrame.POLICY_VALIDATION, "no such path");
                }
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket socket, String message) {
                frame(socket, message);
            }

            @Override
            public void onError(WebSocket socket, Exception e) {
                if (socket == null) { // the server itself: its address is taken
                    failed[0] = e;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Stubs.sslContext()));
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        started.await(10, TimeUnit.SECONDS);
        if (failed[0] != null) {
            throw failed[0] instanceof BindException ? (BindException) failed[0]
                    : new IllegalStateException("stubs: Meituan pike on " + PIKE_HOST + ":443", failed[0]);
        }
        return server;
    }

    /** 42["pike",{"v":1,"c":1,"d":"{...}"}]: the command within, answered in the same wrapping. */
    private synchronized void frame(WebSocket socket, String message) {
        if (!message.startsWith("42[")) {
            return;
        }
        JsonElement d = JsonParser.parseString(message.substring(2)).getAsJsonArray().get(1).getAsJsonObject().get("d");
        JsonObject command = d.isJsonPrimitive() ? JsonParser.parseString(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        JsonObject data = command.has("data") ? command.getAsJsonObject("data") : new JsonObject();
        Pike pike = socket.getAttachment();
        switch (command.get("command").getAsInt()) {
            case 1:
                pike = new Pike();
                pike.token = UUID.randomUUID().toString();
                socket.setAttachment(pike);
                send(socket, 2, Reply.map("token", pike.token));
                break;
            case 17:
                if (pike == null || !pike.token.equals(text(data, "token")) || !rooms.containsKey(text(data, "r"))) {
                    socket.close(CloseFrame.POLICY_VALIDATION, "join refused");
                    return;
                }
                pike.room = text(data, "r");
                send(socket, 18, Reply.map("r", pike.room));
                break;
            case 15:
                if (pike == null || pike.room == null || !pike.token.equals(text(data, "token")) || !pike.room.equals(text(data, "r"))) {
                    socket.close(CloseFrame.POLICY_VALIDATION, "not joined");
                    return;
                }
                long lm = Long.parseLong(text(data, "lm"));
                int max = data.has("c") ? data.get("c").getAsInt() : 100;
                List<Map<String, Object>> ms = new ArrayList<>();
                for (Map<String, Object> m : rooms.get(pike.room).messages) {
                    if ((Long) m.get("id") > lm && ms.size() < max) {
                        ms.add(m);
                        lm = (Long) m.get("id");
                    }
                }
                send(socket, 16, Reply.map("r", pike.room, "lm", lm, "ms", ms));
                break;
            default:
                break;
        }
    }

    private static String text(JsonObject data, String name) {
        JsonElement e = data.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void send(WebSocket socket, int command, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("v", 1);
        envelope.addProperty("c", 1);
        envelope.addProperty("d", Router.GSON.toJson(Reply.map("command", command, "data", data)));
        JsonArray frame = new JsonArray();
        frame.add("pike");
        frame.add(envelope);
        socket.send("42" + Router.GSON.toJson(frame));
    }
}
