/*
 * Stands in for the WeChat Channels assistant on channels.weixin.qq.com as the app's
 * SPHGoodsService uses it (the cookie from the WebView sign-in). State (Platform): shops with
 * their products, live (live: its id, objectId: the live's object id), the live's shelf (bound)
 * and the product being promoted (onScreen). Under /cgi-bin/mmfinderassistant-bin/shop/, JSON in
 * and out, errCode 0 when done:
 *   get_shop_shelf          {data: {itemList: {products: [{productId, title, marketPrice,
 *                           sellingPrice, imgUrls}], totalNum}}}
 *   add_product_to_shelf    {productId: [..]}: the live's shelf
 *   promote_product/        {objectId, liveId, productId}: the product promoted in the live
 * A request without a sign-in gets 401, one about another live or product 400.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.util.ArrayList;
import java.util.List;

final class WeixinChannels extends Platform {

    private static final String PATH = "/cgi-bin/mmfinderassistant-bin/shop/";

    WeixinChannels() {
        super("channels", "channels.weixin.qq.com");
    }

    @Override
    void routes(Router router) {
        route(router, PATH + "get_shop_shelf", this::shelf);
        route(router, PATH + "add_product_to_shelf", this::addToShelf);
        route(router, PATH + "promote_product/", this::promote);
    }

    private static Reply refused(int status, String message) {
        return Reply.json(status, Reply.map("errCode", status == 401 ? 300333 : 300001, "errMsg", message));
    }

    private Reply shelf(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return refused(401, "请先登录视频号助手");
        }
        List<Object> products = new ArrayList<>();
        for (Good g : shop.goods) {
            products.add(Reply.map("productId", g.id, "title", g.title, "marketPrice", yuan(g.marketPrice),
                    "sellingPrice", yuan(g.price), "imgUrls", List.of(g.picture)));
        }
        return Reply.json(Reply.map("errCode", 0, "data", Reply.map("itemList",
                Reply.map("products", products, "totalNum", products.size()))));
    }

    private Reply addToShelf(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return refused(401, "请先登录视频号助手");
        }
        JsonElement ids = req.json().get("productId");
        if (shop.live == null || ids == null || !ids.isJsonArray()) {
            return refused(400, shop.live == null ? "未在直播" : "参数错误");
        }
        for (JsonElement id : (JsonArray) ids) {
            if (shop.good(id.getAsString()) != null && !shop.bound.contains(id.getAsString())) {
                shop.bound.add(id.getAsString());
            }
        }
        return Reply.json(Reply.map("errCode", 0));
    }

    private Reply promote(Req req) {
        Shop shop = signedIn(req);
        if (shop == null) {
            return refused(401, "请先登录视频号助手");
        }
        JsonObject body = req.json();
        if (shop.live == null || !shop.live.equals(text(body, "liveId")) || shop.objectId == null
                || !shop.objectId.equals(text(body, "objectId"))) {
            return refused(400, "直播不存在");
        }
        Good good = shop.good(String.valueOf(text(body, "productId")));
        if (good == null) {
            return refused(400, "商品不存在");
        }
        shop.onScreen = good.id;
        return Reply.json(Reply.map("errCode", 0));
    }
}
