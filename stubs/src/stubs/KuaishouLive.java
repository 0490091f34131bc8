/*
 * Stands in for Kuaishou's live site, live.kuaishou.com, and its comment feed, as the app's FetchKs
 * and KuaiShouHb use them for a Kuaishou room (zbjType "2", whose zbjId is the room page's address):
 *   GET  /u/{anchor}            the room page: for a room it knows, a script holding
 *                               {"pcConfig":…,"liveroom":{"playList":[{"liveStream":{"id":…}}]}} and
 *                               then ";(function(){…"; any other page has no such script (not live)
 *   GET  /live_api/liveroom/websocketinfo?liveStreamId=…   for a signed-in cookie: {result, data:
 *                               {token, websocketUrls: ["wss://" + WS_HOST + "/websocket"]}}
 *   POST /live_api/liveroom/sendComment   form liveStreamId, content, color, signed-in cookie: stores
 *                               the comment and pushes it to the room's listeners
 * and the feed, a websocket server (wss, the stand-ins' certificate) on the address stubs/hosts gives
 * WS_HOST, port 443. Each binary frame is a protobuf SocketMessage {payloadType = 1, payload = 3}.
 * It takes CS_ENTER_ROOM (200, payload {token = 1, liveStreamId = 2, pageId = 7}) only with a token
 * websocketinfo gave for that stream (else it closes the socket) and answers SC_ENTER_ROOM_ACK (300),
 * then SC_FEED_PUSH (310, payload {commentFeeds = 5: {content = 3}}) with the room's comments so far
 * and with each later one; CS_HEARTBEAT (1, payload {clientTimestamp = 2}) gets SC_HEARTBEAT_ACK
 * (101, payload {timestamp = 1, clientTimestamp = 2}). Other frames are ignored.
 * Own entry (JSON or form):
 *   POST /stub/kuaishou/room {anchor}          a live room: {url, liveStreamId}
 *   POST /stub/kuaishou/login {user}           signs a viewer in: {cookie}, the "name=value; …"
 *                                              the site's sign-in page leaves in the browser
 *   POST /stub/kuaishou/comment {liveStreamId, user, content}   a viewer's comment
 *   GET  /stub/kuaishou/state                  rooms, comments, listeners, sessions
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class KuaishouLive {

    static final String HOST = "live.kuaishou.com";
    static final String WS_HOST = "ws.kuaishou.example";
    private static final int CS_HEARTBEAT = 1, SC_HEARTBEAT_ACK = 101, CS_ENTER_ROOM = 200,
            SC_ENTER_ROOM_ACK = 300, SC_FEED_PUSH = 310;

    /** A live room: its page's anchor, its stream id, its comments ({user, content}). */
    private static final class Room {
        final String anchor, liveStreamId;
        final List<Map<String, Object>> comments = new ArrayList<>();

        Room(String anchor, String liveStreamId) {
            this.anchor = anchor;
            this.liveStreamId = liveStreamId;
        }
    }

    /** Rooms by liveStreamId. */
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Session cookie value -> user. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /** Feed token (from websocketinfo) -> liveStreamId. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Sockets that entered a room -> its liveStreamId. */
    private final Map<WebSocket, String> listeners = new LinkedHashMap<>();

    KuaishouLive(Stubs stubs) {
        Router router = stubs.router;
        router.routePrefix(HOST, "/u/", this::roomPage);
        router.route(HOST, "/live_api/liveroom/websocketinfo", this::websocketInfo);
        router.route(HOST, "/live_api/liveroom/sendComment", this::sendComment);
        stubs.ownEntry("kuaishou/room", this::addRoom);
        stubs.ownEntry("kuaishou/login", this::login);
        stubs.ownEntry("kuaishou/comment", req -> {
            Room room = room(arg(req, "liveStreamId"));
            return room == null ? Reply.json(404, Reply.map("message", "没有这个直播间"))
                    : Reply.json(comment(room, arg(req, "user"), arg(req, "content")));
        });
        stubs.ownEntry("kuaishou/state", req -> Reply.json(state()));
        listen();
    }

    synchronized void reset() {
        for (WebSocket socket : new ArrayList<>(listeners.keySet())) {
            socket.close(CloseFrame.GOING_AWAY, "reset");
        }
        rooms.clear();
        sessions.clear();
        tokens.clear();
        listeners.clear();
    }

    synchronized Object state() {
        List<Object> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            list.add(Reply.map("url", url(r), "liveStreamId", r.liveStreamId, "comments", r.comments,
                    "listeners", listeners.values().stream().filter(r.liveStreamId::equals).count()));
        }
        return Reply.map("rooms", list, "sessions", sessions);
    }

    private static String url(Room r) {
        return "https://" + HOST + "/u/" + r.anchor;
    }

    /** A parameter of the query or form, else a field of a JSON body. */
    private static String arg(Req req, String name) {
        if (req.param(name) != null) {
            return req.param(name);
        }
        JsonElement e = req.body.length > 0 && req.body[0] == '{' ? req.json().get(name) : null;
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private synchronized Room room(String liveStreamId) {
        return liveStreamId == null ? null : rooms.get(liveStreamId);
    }

    /** The user of the request's session cookie, or null. */
    private synchronized String user(Req req) {
        String cookie = req.header("Cookie");
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("ks_session") && sessions.containsKey(kv[1])) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private synchronized Reply addRoom(Req req) {
        String anchor = arg(req, "anchor");
        if (anchor == null || !anchor.matches("[A-Za-z0-9_-]+")) {
            return Reply.json(400, Reply.map("message", "anchor: letters, digits, _ or -"));
        }
        rooms.values().removeIf(r -> r.anchor.equals(anchor));
        Room room = new Room(anchor, UUID.randomUUID().toString().replace("-", "").substring(0, 11));
        rooms.put(room.liveStreamId, room);
        return Reply.json(Reply.map("url", url(room), "liveStreamId", room.liveStreamId));
    }

    private synchronized Reply login(Req req) {
        String user = arg(req, "user");
        if (user == null || !user.matches("[A-Za-z0-9_-]+")) {
            return Reply.json(400, Reply.map("message", "user: letters, digits, _ or -"));
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        return Reply.json(Reply.map("cookie", "ks_user=" + user + "; ks_session=" + session));
    }

    private synchronized Reply roomPage(Req req) {
        String anchor = req.path.substring("/u/".length());
        Room room = rooms.values().stream().filter(r -> r.anchor.equals(anchor)).findFirst().orElse(null);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + anchor + " 的直播间</title></head><body>";
        if (room == null) {
            html += "<div>主播未开播</div>";
        } else {
            Map<String, Object> state = Reply.map("pcConfig", Reply.map("page", "liveroom", "anchor", anchor),
                    "liveroom", Reply.map("playList", List.of(Reply.map("liveStream", Reply.map("id", room.liveStreamId)))));
            html += "<div id=\"app\"></div><script>var liveState = " + Router.GSON.toJson(state)
                    + ";(function(){var s=document.scripts;s[s.length-1].remove();}());</script>";
        }
        return new Reply(200, "text/html;charset=UTF-8", (html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Reply websocketInfo(Req req) {
        if (user(req) == null) {
            return Reply.json(Reply.map("result", 2, "error_msg", "请先登录"));
        }
        Room room = room(req.param("liveStreamId"));
        if (room == null) {
            return Reply.json(Reply.map("result", 3, "error_msg", "直播已结束"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, room.liveStreamId);
        return Reply.json(Reply.map("result", 1, "data", Reply.map("token", token,
                "websocketUrls", List.of("wss://" + WS_HOST + "/websocket"))));
    }

    private synchronized Reply sendComment(Req req) {
        String user = user(req);
        if (user == null) {
            return Reply.json(401, Reply.map("result", 2, "error_msg", "请先登录"));
        }
        Room room = room(req.param("liveStreamId"));
        String content = req.param("content");
        if (room == null || content == null || content.isEmpty()) {
            return Reply.json(400, Reply.map("result", 3, "error_msg", room == null ? "直播已结束" : "评论内容为空"));
        }
        return Reply.json(Reply.map("result", 1, "data", comment(room, user, content)));
    }

    /** Stores a comment and pushes it to the room's listeners. */
    private synchronized Map<String, Object> comment(Room room, String user, String content) {
        Map<String, Object> c = Reply.map("user", user, "content", content == null ? "" : content);
        room.comments.add(c);
        byte[] push = feedPush(List.of(c));
        new LinkedHashMap<>(listeners).forEach((socket, id) -> {
            if (id.equals(room.liveStreamId) && socket.isOpen()) {
                socket.send(push);
            }
        });
        return c;
    }

    // ------------------------------ the feed ------------------------------

    private void listen() {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server;
        try {
            server = new WebSocketServer(new InetSocketAddress(InetAddress.getByName(WS_HOST), 443)) {
                @Override
                public void onOpen(WebSocket socket, ClientHandshake handshake) {
                }

                @Override
                public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                    synchronized (KuaishouLive.this) {
                        listeners.remove(socket);
                    }
                }

                @Override
                public void onMessage(WebSocket socket, String message) {
                }

                @Override
                public void onMessage(WebSocket socket, ByteBuffer frame) {
                    try {
                        frame(socket, frame);
                    } catch (IOException e) {
                        socket.close(CloseFrame.REFUSE, "unreadable frame");
                    }
                }

                @Override
                public void onError(WebSocket socket, Exception e) {
                    if (socket == null) { // the server itself, e.g. the address is taken
                        System.err.println("stubs: Kuaishou feed on " + WS_HOST + ":443: " + e);
                        started.countDown();
                    }
                }

                @Override
                public void onStart() {
                    started.countDown();
                }
            };
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Stubs.sslContext()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void frame(WebSocket socket, ByteBuffer frame) throws IOException {
        int type = 0;
        ByteString payload = ByteString.EMPTY;
        CodedInputStream in = CodedInputStream.newInstance(frame);
        for (int tag; (tag = in.readTag()) != 0; ) {
            if (tag == (1 << 3)) {
                type = in.readInt32();
            } else if (tag == (3 << 3 | WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                payload = in.readBytes();
            } else {
                in.skipField(tag);
            }
        }
        if (type == CS_ENTER_ROOM) {
            Map<Integer, Object> enter = fields(payload);
            String stream = String.valueOf(enter.get(2));
            Room room = room(stream);
            if (room == null || !stream.equals(tokens.get(String.valueOf(enter.get(1))))) {
                socket.close(4001, "bad token");
                return;
            }
            listeners.put(socket, stream);
            socket.send(message(SC_ENTER_ROOM_ACK, new byte[0]));
            if (!room.comments.isEmpty()) {
                socket.send(feedPush(room.comments));
            }
        } else if (type == CS_HEARTBEAT && listeners.containsKey(socket)) {
            Object client = fields(payload).get(2);
            ByteArrayOutputStream ack = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(ack);
            out.writeUInt64(1, System.currentTimeMillis());
            out.writeUInt64(2, client instanceof Long ? (Long) client : 0);
            out.flush();
            socket.send(message(SC_HEARTBEAT_ACK, ack.toByteArray()));
        }
    }

    /** A payload's fields by number: varints as Long, length-delimited ones as String. */
    private static Map<Integer, Object> fields(ByteString payload) throws IOException {
        Map<Integer, Object> fields = new LinkedHashMap<>();
        CodedInputStream in = payload.newCodedInput();
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag & 7) {
                case WireFormat.WIRETYPE_VARINT:
                    fields.put(tag >>> 3, in.readUInt64());
                    break;
                case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                    fields.put(tag >>> 3, in.readStringRequireUtf8());
                    break;
                default:
                    in.skipField(tag);
            }
        }
        return fields;
    }

    private static byte[] message(int type, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeEnum(1, type);
        out.writeByteArray(3, payload);
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] feedPush(List<Map<String, Object>> comments) {
        try {
            ByteArrayOutputStream push = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(push);
            for (Map<String, Object> c : comments) {
                ByteArrayOutputStream feed = new ByteArrayOutputStream();
                CodedOutputStream f = CodedOutputStream.newInstance(feed);
                f.writeString(3, (String) c.get("content"));
                f.flush();
                out.writeByteArray(5, feed.toByteArray());
            }
            out.flush();
            return message(SC_FEED_PUSH, push.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
