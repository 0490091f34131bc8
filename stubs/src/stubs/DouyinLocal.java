/*
 * Stands in for Douyin local services' merchant console on eos.douyin.com as the app's
 * DouyinGoodsService uses it (the cookie from the WebView sign-in). State (Platform): shops with
 * their goods (the anchor's shelf), live room and the goods card of that live (bound goods).
 *   GET  /aweme/v2/namek/merchant/backstage/live_room/info/?room_id   {room_info: {room_id, anchor_id}}
 *   GET  /data/life/live/agg/card/detail/?room_id&anchor_id   the live's card: {agg_card_id, card_list}
 *   GET  /data/life/live/shelves/anchor/?room_id&anchor_id    the whole shelf, same shape
 *   POST /data/life/live/agg/card/save/   JSON {room_id, agg_card_id, card_data: "[{card_id, ..}]"}
 *   POST /data/life/live/card/switch/     form card_id, room_id, operation, source: the good on screen
 * A request without a sign-in gets 401, one about another room or good 400.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.util.ArrayList;
import java.util.List;

final class DouyinLocal extends Platform {

    /** The source (auth type) and card type every good of this stand-in has. */
    private static final int SOURCE = 1, LIVE_CARD_TYPE = 1;

    DouyinLocal() {
        super("eos", "eos.douyin.com");
    }

    @Override
    void routes(Router router) {
        route(router, "/aweme/v2/namek/merchant/backstage/live_room/info/", req -> withRoom(req, shop ->
                Reply.json(Reply.map("status_code", 0, "room_info", Reply.map("room_id", shop.live, "anchor_id", shop.id)))));
        route(router, "/data/life/live/agg/card/detail/", req -> withRoom(req, shop -> cards(shop, true)));
        route(router, "/data/life/live/shelves/anchor/", req -> withRoom(req, shop -> cards(shop, false)));
        route(router, "/data/life/live/agg/card/save/", this::save);
        route(router, "/data/life/live/card/switch/", req -> withRoom(req, shop -> {
            Good good = shop.good(String.valueOf(req.param("card_id")));
            if (good == null || !"3".equals(req.param("operation")) || !String.valueOf(SOURCE).equals(req.param("source"))) {
                return Reply.json(400, Reply.map("status_code", 4, "status_msg", "商品不存在"));
            }
            shop.onScreen = good.id;
            return Reply.json(Reply.map("status_code", 0));
        }));
    }

    interface ShopAnswer {
        Reply answer(Shop shop);
    }

    /** The signed-in shop, if room_id (query, form or JSON) is its live room. */
    private Reply withRoom(Req req, ShopAnswer answer) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return Reply.json(401, Reply.map("status_code", 8, "status_msg", "未登录"));
        }
        String room = req.param("room_id");
        if (room == null && req.body.length > 0 && req.body[0] == '{') {
            room = text(req.json(), "room_id");
        }
        if (shop.live == null || !shop.live.equals(room)) {
            return Reply.json(400, Reply.map("status_code", 5, "status_msg", "直播间不存在"));
        }
        return answer.answer(shop);
    }

    private static String aggCardId(Shop shop) {
        return shop.id + "01";
    }

    /** The live's card (bound goods) or the whole shelf. */
    private Reply cards(Shop shop, boolean boundOnly) {
        List<Object> list = new ArrayList<>();
        for (Good g : shop.goods) {
            if (boundOnly && !shop.bound.contains(g.id)) {
                continue;
            }
            list.add(Reply.map("card_id", g.id, "component_id", "c" + g.id, "live_card_type", LIVE_CARD_TYPE,
                    "source", SOURCE, "card_data", Reply.map("source", g.title, "origin_amount", yuan(g.marketPrice),
                            "actual_amount", yuan(g.price), "discount", g.marketPrice == 0 ? "" : String.format("%.1f", g.price * 10.0 / g.marketPrice),
                            "image_info", List.of(Reply.map("web_url", g.picture)))));
        }
        return Reply.json(Reply.map("status_code", 0, "agg_card_id", aggCardId(shop), "card_list", list));
    }

    /** The goods of card_data (a JSON text) become the live's card. */
    private Reply save(Req req) {
        return withRoom(req, shop -> {
            JsonObject body = req.json();
            JsonElement data = body.get("card_data");
            if (!aggCardId(shop).equals(text(body, "agg_card_id")) || data == null || !data.isJsonPrimitive()) {
                return Reply.json(400, Reply.map("status_code", 4, "status_msg", "参数错误"));
            }
            shop.bound.clear();
            for (JsonElement card : JsonParser.parseString(data.getAsString()).getAsJsonArray()) {
                String id = card.getAsJsonObject().get("card_id").getAsString();
                if (shop.good(id) != null) {
                    shop.bound.add(id);
                }
            }
            return Reply.json(Reply.map("status_code", 0));
        });
    }
}
