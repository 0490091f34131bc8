/*
 * Runs a Douyin group-buying room, type "0": sign in by injecting a cookie into the WebView and
 * sync the anchor's shelf to the backend. Reopening the room binds the stored goods to its live
 * and lists them, and pressing a row's button puts that good on screen. A good deleted from the
 * backend afterwards still sends its request, the platform refuses with 400, and the good on
 * screen and the toast stay unchanged.
 */
package com.caldalor.zbj.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A Douyin room ("0"): WebView sign-in, the anchor's shelf synced, bound to the live, a good put on screen. */
@RunWith(RobolectricTestRunner.class)
public class DouyinGoodsServiceTest {

    private static final String SHOP = "晨光团购";

    @Test
    public void signInSyncsTheShelfThenPutsAGoodOnScreen() {
        TestSupport.freshStubs();
        TestSupport.stub("POST", "eos/shop", "{\"name\":\"" + SHOP + "\",\"live\":\"7302\",\"goods\":["
                + "{\"title\":\"双人套餐\",\"price\":8800,\"marketPrice\":12800},{\"title\":\"咖啡券\",\"price\":1500,\"marketPrice\":3000}]}");
        // roomId 7302 matches the stubbed shop's live, which the binding on reopening relies on.
        String id = TestSupport.addRoom("zbjType", "0", "zbjName", "晨光团购间", "zbjId", "dy002", "roomId", "7302", "zbjUsername", SHOP);
        MainActivity main = TestSupport.behindLicence();
        DouyinMessageHandleAvtivity live = TestSupport.openRoom(main, "晨光团购间").get();
        TextView auth = live.findViewById(R.id.live_auth_check);
        assertEquals("未授权，点击授权", auth.getText().toString());

        // The stub issues the cookie that the platform will accept for this shop, and the WebView
        // sign-in hands it over.
        String cookie = JSON.parseObject(TestSupport.stub("POST", "eos/signin?shop=" + URLEncoder.encode(SHOP, StandardCharsets.UTF_8), "")).getString("cookie");
        TestSupport.webSignIn(live, "https://eos.douyin.com", cookie, null);
        TestSupport.waitFor("the shelf synced", () -> TestSupport.backendGoods().size() == 2);
        JSONObject card = TestSupport.shop("eos", SHOP).getJSONArray("goods").getJSONObject(0);
        JSONObject good = TestSupport.find(TestSupport.backendGoods(), "cardId", card.getString("id")); // synced in no fixed order
        assertEquals(card.getString("id"), good.getString("cardId"));
        assertEquals("双人套餐", good.getString("source"));
        // The price of 8800 cents gives "88.00"; the card's picture becomes webUrl.
        assertEquals("88.00", good.getString("actualAmount"));
        assertEquals(card.getString("picture"), good.getString("webUrl"));
        // The cookie is stored under douyinLoginCookie_ followed by the room's id.
        assertEquals(cookie, CacheInstance.getInstance().getStoredData(live, "douyinLoginCookie_" + id));

        // Opened again: the stored goods are bound to the live and listed; one is put on screen.
        live.findViewById(R.id.back).performClick();
        live = TestSupport.openRoom(main, "晨光团购间").get();
        // Binding happens when the room is opened again, so the test waits until both goods are
        // bound.
        TestSupport.waitFor("the goods bound to the live", () -> TestSupport.shop("eos", SHOP).getJSONArray("bound").size() == 2);
        ListView goods = live.findViewById(R.id.goodsListView);
        TestSupport.waitFor("the goods listed", () -> goods.getAdapter().getCount() == 2);
        View row = TestSupport.goodsRow(goods, "咖啡券");
        row.findViewById(R.id.popupButton1).performClick();
        // The second card on the shelf is 咖啡券, the good whose button was pressed.
        String second = TestSupport.shop("eos", SHOP).getJSONArray("goods").getJSONObject(1).getString("id");
        TestSupport.waitFor("the good on screen", () -> second.equals(TestSupport.shop("eos", SHOP).getString("onScreen")));
        TestSupport.waitFor("the toast", () -> "商品上架成功！".equals(ShadowToast.getTextOfLatestToast()));

        // A good deleted from the room's goods since: its button still asks the platform, which refuses.
        TestSupport.backend("goods/delGoods", "id", good.getString("id"));
        // The toast is reset so that a null later proves this press showed no toast.
        ShadowToast.reset();
        TestSupport.goodsRow(goods, "双人套餐").findViewById(R.id.popupButton1).performClick();
        // The 400 status is noted in the log under the tag "response.code()", which marks that the
        // platform refused the request.
        TestSupport.waitFor("the platform's refusal", () -> ShadowLog.getLogsForTag("response.code()").stream().anyMatch(log -> log.msg.equals("400")));
        // The refusal must leave 咖啡券 on screen.
        assertEquals(second, TestSupport.shop("eos", SHOP).getString("onScreen"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
