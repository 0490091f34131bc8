/*
 * Stands in for no server of its own: what the live platforms' stand-ins (DouyinEcommerce,
 * DouyinLocal, WeixinChannels) share. A platform keeps shops, each with its goods, its live room
 * and what the app did there (goods bound to the live, the good on screen, comments); sign-ins
 * are session cookies keyed to a shop; every good's picture is served by GET at
 * https://{host}/pic/{goodId}.png. Shops and sign-ins come in through the own entry, as the
 * platform's own pages and the user's phone would make them:
 *   POST /stub/{name}/shop    a shop, JSON {name, live, objectId, goods: [{title, price, marketPrice}]}
 *                             (prices in fen; live: the live room's id, absent when not live)
 *   POST /stub/{name}/signin?shop=..    a new sign-in: {cookie: "sessionid=..."}
 *   GET  /stub/{name}/state   the shops and sign-ins
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubs.Router.Reply;
import stubs.Router.Req;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

abstract class Platform {

    static final class Good {
        String id, title, picture;
        long price, marketPrice;
    }

    static final class Shop {
        String name, id, live, objectId;
        final List<Good> goods = new ArrayList<>();
        /** The goods the app bound to the live (ids). */
        final List<String> bound = new ArrayList<>();
        String onScreen;
        final List<String> comments = new ArrayList<>();

        Good good(String id) {
            return goods.stream().filter(g -> g.id.equals(id)).findFirst().orElse(null);
        }
    }

    final String name, host;
    final Map<String, Shop> shops = new LinkedHashMap<>();
    /** Sign-ins: session id to shop. */
    final Map<String, Shop> sessions = new LinkedHashMap<>();
    private final Map<String, byte[]> pictures = new LinkedHashMap<>();
    private long nextId;

    Platform(String name, String host) {
        this.name = name;
        this.host = host;
    }

    /** The platform's own paths. */
    abstract void routes(Router router);

    void join(Stubs stubs) {
        stubs.ownEntry(name + "/shop", req -> locked(() -> putShop(req)));
        stubs.ownEntry(name + "/signin", req -> locked(() -> {
            Shop shop = shops.get(req.param("shop"));
            return shop == null ? Reply.json(404, Reply.map("message", "没有这个店铺")) : Reply.json(Reply.map("cookie", signIn(shop)));
        }));
        stubs.ownEntry(name + "/state", req -> locked(() -> Reply.json(state())));
        stubs.router.routePrefix(host, "/pic/", req -> locked(() -> {
            byte[] png = pictures.get(req.path.substring("/pic/".length()));
            return png == null || !req.method.equals("GET") ? Reply.text(404, "没有这张图片") : new Reply(200, "image/png", png);
        }));
        routes(stubs.router);
    }

    interface Answer {
        Reply get() throws IOException;
    }

    /** Answers under the platform's lock: the app's calls come on several threads. */
    synchronized Reply locked(Answer answer) throws IOException {
        return answer.get();
    }

    /** Routes one path of the platform's host, answered under the lock. */
    void route(Router router, String path, Router.Endpoint endpoint) {
        router.route(host, path, req -> locked(() -> endpoint.answer(req)));
    }

    synchronized void reset() {
        shops.clear();
        sessions.clear();
        pictures.clear();
        nextId = 1;
    }

    synchronized Object state() {
        Map<String, String> signIns = new LinkedHashMap<>();
        sessions.forEach((k, v) -> signIns.put(k, v.name));
        return Reply.map("shops", shops.values(), "sessions", signIns);
    }

    private Reply putShop(Req req) throws IOException {
        Shop shop = Router.GSON.fromJson(new String(req.body, java.nio.charset.StandardCharsets.UTF_8), Shop.class);
        if (shop == null || shop.name == null) {
            return Reply.json(400, Reply.map("message", "name"));
        }
        shop.id = String.valueOf(7000000000L + nextId++);
        for (Good g : shop.goods) {
            g.id = String.valueOf(3500000000L + nextId++);
            g.picture = "https://" + host + "/pic/" + g.id + ".png";
            pictures.put(g.id + ".png", picture(g.title));
        }
        shops.put(shop.name, shop);
        return Reply.json(Reply.map("id", shop.id));
    }

    /** A small picture of one colour, taken from the good's title. */
    private static byte[] picture(String title) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(String.valueOf(title).hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A new sign-in of the shop: the cookie its page would leave. */
    String signIn(Shop shop) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, shop);
        return "sessionid=" + session;
    }

    /** The shop whose sign-in the request's Cookie header carries, or null. */
    Shop signedIn(Req req) {
        String cookie = req.header("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sessionid") && sessions.containsKey(kv[1])) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    /** A JSON member as text, or null. */
    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Fen to yuan, e.g. 1990 to "19.90". */
    static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
