/*
 * Stands in for Douyin's live-room web pages on live.douyin.com: GET /<room> answers the page that
 * AddDYRoomActivity reads when a Douyin room is added. One script of the page pushes the room state
 * (state.roomStore.roomInfo: roomId, room.title, room.owner and, while the room is live, anchor, each
 * user with id_str, nickname, sec_uid, avatar_thumb.url_list; state.userStore.odin.user_unique_id),
 * built from the rooms held here. A visitor is known by its ttwid cookie: a known one gets odin, a new
 * one a ttwid cookie and no odin. An unknown room's page holds no room state.
 * Own entry: POST /stub/douyin/room (JSON or form: room (the page's number), title, nickname, and
 * optionally roomId, idStr, secUid, avatar, live (default true)) adds or replaces a room.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class DouyinLive {

    /** A room as the own entry gives it. */
    static final class Room {
        String room, roomId, title, idStr, nickname, secUid, avatar;
        Boolean live;
    }

    /** HTML-escaping Gson: the state goes into a script, where "<" and "&" must not appear. */
    private static final Gson SCRIPT_GSON = new Gson();

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** ttwid cookie -> user_unique_id. */
    private final Map<String, String> visitors = new LinkedHashMap<>();
    private long next;

    void join(Stubs stubs) {
        stubs.router.routePrefix("live.douyin.com", "/", this::page);
        stubs.ownEntry("douyin/room", this::putRoom);
    }

    synchronized void reset() {
        rooms.clear();
        visitors.clear();
        next = 1;
    }

    private synchronized Reply putRoom(Req req) {
        Room r = req.body.length > 0 && req.body[0] == '{'
                ? Router.GSON.fromJson(JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)), Room.class)
                : Router.GSON.fromJson(Router.GSON.toJsonTree(req.params), Room.class);
        if (r.room == null || r.title == null || r.nickname == null) {
            return Reply.json(400, Reply.map("code", "FAIL", "message", "room, title, nickname"));
        }
        long n = next++;
        r.roomId = r.roomId != null ? r.roomId : String.valueOf(7300000000000000000L + n);
        r.idStr = r.idStr != null ? r.idStr : String.valueOf(90000000000L + n);
        r.secUid = r.secUid != null ? r.secUid : "sec-" + r.idStr;
        r.avatar = r.avatar != null ? r.avatar : "https://live.douyin.com/avatar/" + r.idStr + ".jpeg";
        rooms.put(r.room, r);
        return Reply.json(Reply.map("code", "SUCCESS", "roomId", r.roomId, "idStr", r.idStr));
    }

    private static Map<String, Object> user(Room r) {
        return Reply.map("id_str", r.idStr, "nickname", r.nickname, "sec_uid", r.secUid,
                "avatar_thumb", Reply.map("url_list", Collections.singletonList(r.avatar)));
    }

    private synchronized Reply page(Req req) {
        Room r = rooms.get(req.path.substring(1));
        String cookie = req.header("Cookie") == null ? "" : req.header("Cookie");
        String ttwid = cookie.matches("(?s).*\\bttwid=([^;\\s]+).*") ? cookie.replaceFirst("(?s).*\\bttwid=([^;\\s]+).*", "$1") : null;
        Map<String, Object> userStore = new LinkedHashMap<>();
        if (ttwid != null && visitors.containsKey(ttwid)) {
            userStore.put("odin", Reply.map("user_unique_id", visitors.get(ttwid)));
        } else {
            ttwid = UUID.randomUUID().toString().replace("-", "");
            visitors.put(ttwid, String.valueOf(7100000000000000000L + visitors.size() + 1));
        }
        Map<String, Object> roomStore = new LinkedHashMap<>();
        if (r != null) {
            Map<String, Object> info = Reply.map("roomId", r.roomId,
                    "room", Reply.map("title", r.title, "owner", user(r)));
            if (r.live == null || r.live) {
                info.put("anchor", user(r));
            }
            roomStore.put("roomInfo", info);
        }
        String state = SCRIPT_GSON.toJson(Reply.map("state", Reply.map("roomStore", roomStore, "userStore", userStore)));
        String chunk = SCRIPT_GSON.toJson("1:[" + state + "]\n");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>抖音直播</title></head>"
                + "<body><div id=\"root\"></div><script>self.chunks=[]</script>"
                + "<script>self.chunks.push([1," + chunk + "])</script></body></html>";
        Reply reply = new Reply(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        reply.headers.put("Set-Cookie", "ttwid=" + ttwid + "; Path=/");
        return reply;
    }
}
