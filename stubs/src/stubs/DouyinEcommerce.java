/*
 * Stands in for Douyin e-commerce as the app's DouyinDianshangAuthService and
 * DouyinDianshangGoodsService use it: the QR sign-in on open.douyin.com and the anchor's console
 * on buyin.jinritemai.com. State (Platform): shops with their promotions (goods) and live room,
 * sign-ins by cookie, QR tokens.
 *   open.douyin.com/oauth/get_qrcode/      a new token and the QR page's address
 *   open.douyin.com/oauth/check_qrcode/    ?token: a redirect address (next?code=..) once scanned
 *   /stub/douyin/scan?token=..&shop=..      the user's phone scans the QR as that shop's account
 *   buyin.jinritemai.com/account/page/service/login?code=..   the redirect page: sets the sign-in
 *                                          cookie (a code serves once)
 *   buyin: /api/anchor/livepc/playinfo, /api/anchor/livepc/promotions, /pc/live/bind,
 *          /api/anchor/livepc/setcurrent, /api/anchor/comment/operate (all by Cookie)
 * Replies carry code 0 and an empty msg when done, else a code and msg ("用户未登录" when the
 * cookie is no sign-in).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DouyinEcommerce extends Platform {

    private static final String BUYIN = "buyin.jinritemai.com";

    /** QR tokens: token to the shop that scanned it (null until scanned); codes of the redirect. */
    private final Map<String, Shop> tokens = new LinkedHashMap<>();
    private final Map<String, Shop> codes = new LinkedHashMap<>();

    DouyinEcommerce() {
        super("douyin", BUYIN);
    }

    @Override
    synchronized void reset() {
        super.reset();
        tokens.clear();
        codes.clear();
    }

    @Override
    void join(Stubs stubs) {
        super.join(stubs);
        stubs.ownEntry(name + "/scan", req -> locked(() -> {
            Shop shop = shops.get(req.param("shop"));
            String token = req.param("token");
            if (shop == null || token == null || !tokens.containsKey(token)) {
                return Reply.json(404, Reply.map("message", "没有这个店铺或二维码"));
            }
            tokens.put(token, shop);
            return Reply.json(Reply.map("message", "success"));
        }));
    }

    @Override
    void routes(Router router) {
        router.route("open.douyin.com", "/oauth/get_qrcode/", req -> locked(() -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, null);
            return Reply.json(Reply.map("message", "success", "data", Reply.map("token", token,
                    "qrcode_index_url", "https://open.douyin.com/oauth/qrcode/?token=" + token)));
        }));
        router.route("open.douyin.com", "/oauth/check_qrcode/", req -> locked(() -> checkQrcode(req)));
        route(router, "/account/page/service/login", this::redirectPage);
        route(router, "/api/anchor/livepc/playinfo", this::playinfo);
        route(router, "/api/anchor/livepc/promotions", this::promotions);
        route(router, "/pc/live/bind", this::bind);
        route(router, "/api/anchor/livepc/setcurrent", this::setcurrent);
        route(router, "/api/anchor/comment/operate", this::comment);
    }

    private Reply checkQrcode(Req req) {
        String token = req.param("token");
        if (token == null || !tokens.containsKey(token)) {
            return Reply.json(Reply.map("message", "error", "data", Reply.map("error_code", 2, "description", "二维码已失效")));
        }
        Shop shop = tokens.get(token);
        if (shop == null) {
            return Reply.json(Reply.map("message", "success", "data", Reply.map("status", "new")));
        }
        tokens.remove(token);
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, shop);
        String next = req.param("next") != null ? req.param("next") : "https://" + BUYIN + "/account/page/service/login";
        return Reply.json(Reply.map("message", "success", "data", Reply.map("status", "confirmed",
                "redirect_url", next + "?code=" + code + "&state=" + req.param("state"))));
    }

    private Reply redirectPage(Req req) {
        Shop shop = codes.remove(String.valueOf(req.param("code")));
        if (shop == null) {
            return new Reply(400, "text/html;charset=UTF-8", "<p>登录已失效</p>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        Reply page = new Reply(200, "text/html;charset=UTF-8", "<p>登录成功</p>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        page.headers.put("Set-Cookie", signIn(shop) + "; Path=/; Secure");
        return page;
    }

    private static Reply ok(Object data) {
        return Reply.json(Reply.map("code", 0, "msg", "", "data", data));
    }

    private static Reply fail(int code, String msg) {
        return Reply.json(Reply.map("code", code, "msg", msg));
    }

    private Reply playinfo(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return fail(10008, "用户未登录");
        }
        return ok(Reply.map("room_id", shop.live == null ? "" : shop.live, "nick_name", shop.name));
    }

    private Reply promotions(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return fail(10008, "用户未登录");
        }
        List<Object> list = new ArrayList<>();
        for (Good g : shop.goods) {
            list.add(Reply.map("promotion_id", g.id, "product_id", "p" + g.id, "title", g.title, "cover", g.picture,
                    "min_price", g.price, "max_price", g.marketPrice));
        }
        return ok(Reply.map("promotions", list));
    }

    /** JSON {promotions: [{promotion_id, ..}]}: the goods on the live's list. */
    private Reply bind(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return fail(10008, "用户未登录");
        }
        JsonElement promotions = req.json().get("promotions");
        if (shop.live == null || promotions == null || !promotions.isJsonArray()) {
            return fail(20001, shop.live == null ? "未开播" : "参数错误");
        }
        shop.bound.clear();
        for (JsonElement p : (JsonArray) promotions) {
            String id = p.getAsJsonObject().get("promotion_id").getAsString();
            if (shop.good(id) != null) {
                shop.bound.add(id);
            }
        }
        return ok(null);
    }

    /** promotion_id, cancel: the good on screen in the live. */
    private Reply setcurrent(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return fail(10008, "用户未登录");
        }
        if (shop.live == null) {
            return fail(20001, "未开播");
        }
        if (shop.good(String.valueOf(req.param("promotion_id"))) == null) {
            return fail(20002, "商品不存在");
        }
        shop.onScreen = "true".equals(req.param("cancel")) ? null : req.param("promotion_id");
        return ok(null);
    }

    /** operate_type 2, content: a comment in the live. */
    private Reply comment(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return fail(10008, "用户未登录");
        }
        if (shop.live == null || !"2".equals(req.param("operate_type")) || req.param("content") == null) {
            return fail(20001, shop.live == null ? "未开播" : "参数错误");
        }
        shop.comments.add(req.param("content"));
        return ok(null);
    }
}
