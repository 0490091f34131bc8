/*
 * Drives a WeChat Channels room end to end against the stubbed platform: a two-product shop is
 * registered, the room is added and opened, and a WebView sign-in makes the app copy the shop's
 * shelf into the backend. Reopening the room puts the stored goods on the live's shelf and lists
 * them. Promoting a product fails until a later sign-in lands on a page whose address carries
 * objectId; the app caches that id, and the same button then puts the product on screen.
 */
package com.caldalor.zbj.service;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.DouyinMessageHandleAvtivity;
import com.caldalor.zbj.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A WeChat Channels room ("4"): WebView sign-in, the shop's shelf synced, a product promoted in the live. */
@RunWith(RobolectricTestRunner.class)
public class SPHGoodsServiceTest {

    private static final String SHOP = "晨光视频号";

    /** Signs in on the page; pageUrl: the address the page has reached, or null. */
    private static void signIn(DouyinMessageHandleAvtivity live, String pageUrl) {
        // The shop name is URL-encoded because it holds Chinese characters; the stub answers JSON
        // whose cookie field is the sign-in the WebView receives.
        String cookie = JSON.parseObject(TestSupport.stub("POST", "channels/signin?shop=" + URLEncoder.encode(SHOP, StandardCharsets.UTF_8), "")).getString("cookie");
        TestSupport.webSignIn(live, "https://channels.weixin.qq.com", cookie, pageUrl);
    }

    @Test
    public void signInSyncsTheShelfThenPromotesAProduct() {
        TestSupport.freshStubs();
        // Prices are given in hundredths, so 2990 must come back as 29.90.
        TestSupport.stub("POST", "channels/shop", "{\"name\":\"" + SHOP + "\",\"live\":\"sph-live-1\",\"objectId\":\"obj-9001\","
                + "\"goods\":[{\"title\":\"手工水饺\",\"price\":2990,\"marketPrice\":3990},{\"title\":\"酸奶\",\"price\":1200,\"marketPrice\":1500}]}");
        // The returned id is what the cached object id is keyed by.
        String id = TestSupport.addRoom("zbjType", "4", "zbjName", "晨光视频号间", "zbjId", "sph-live-1", "zbjUserid", "finder-1");
        MainActivity main = TestSupport.behindLicence();
        DouyinMessageHandleAvtivity live = TestSupport.openRoom(main, "晨光视频号间").get();
        assertEquals("未授权，点击授权", ((TextView) live.findViewById(R.id.live_auth_check)).getText().toString());

        signIn(live, null); // signed in on a page that shows no live
        TestSupport.waitFor("the shelf synced", () -> TestSupport.backendGoods().size() == 2);
        JSONObject product = TestSupport.shop("channels", SHOP).getJSONArray("goods").getJSONObject(0);
        // The shop's first product is looked up by id, because the backend holds the synced goods
        // in no fixed order.
        JSONObject good = TestSupport.find(TestSupport.backendGoods(), "cardId", product.getString("id")); // synced in no fixed order
        assertEquals(product.getString("id"), good.getString("cardId"));
        assertEquals("手工水饺", good.getString("source"));
        assertEquals("29.90", good.getString("actualAmount"));
        assertEquals(product.getString("picture"), good.getString("webUrl"));

        // Opened again: the stored goods go onto the live's shelf and are listed.
        live.findViewById(R.id.back).performClick();
        live = TestSupport.openRoom(main, "晨光视频号间").get();
        // Both stored goods must be bound to the live before they show in the list.
        TestSupport.waitFor("the goods on the live's shelf", () -> TestSupport.shop("channels", SHOP).getJSONArray("bound").size() == 2);
        ListView goods = live.findViewById(R.id.goodsListView);
        TestSupport.waitFor("the goods listed", () -> goods.getAdapter().getCount() == 2);
        // With no live's object id from the sign-in, nothing is sent
        TestSupport.goodsRow(goods, "酸奶").findViewById(R.id.popupButton1).performClick();
        // No object id has been cached for this room yet, so the promotion is refused.
        assertEquals("商品上架失败！", ShadowToast.getTextOfLatestToast());

        signIn(live, "https://channels.weixin.qq.com/platform/live?objectId=obj-9001");
        // The objectId from the page address is stored under "oi" plus the room id.
        assertEquals("obj-9001", CacheInstance.getInstance().getStoredData(live, "oi" + id));
        TestSupport.goodsRow(goods, "酸奶").findViewById(R.id.popupButton1).performClick();
        // Index 1 is 酸奶, the second product as the shop stub was given it.
        String second = TestSupport.shop("channels", SHOP).getJSONArray("goods").getJSONObject(1).getString("id");
        TestSupport.waitFor("the product promoted", () -> second.equals(TestSupport.shop("channels", SHOP).getString("onScreen")));
        TestSupport.waitFor("the toast", () -> "商品上架成功！".equals(ShadowToast.getTextOfLatestToast()));
    }
}
