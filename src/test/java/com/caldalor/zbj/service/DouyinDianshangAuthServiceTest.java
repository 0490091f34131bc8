/*
 * Runs a Douyin e-commerce room, type "1", against stubbed shops: sign in by QR scan, sync the
 * shop's goods to the backend, send a reply, and put a good on screen. scanAndConfirm plays the
 * phone's scan and the redirect page that the WebView would load, saving the page's cookie into
 * CookieManager before confirming. The second test starts from a stored cookie that no longer
 * works, then signs in as a different shop, and expects the sign-in to be refused with nothing
 * stored or synced.
 */
package com.caldalor.zbj.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.DouyinMessageHandleAvtivity;
import com.caldalor.zbj.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** A Douyin e-commerce room ("1"): QR sign-in, the shop's goods synced, a reply, a good put on screen. */
@RunWith(RobolectricTestRunner.class)
public class DouyinDianshangAuthServiceTest {

    /**
     * The room's zbjUsername is set to this name, and the sign-in is accepted only when the
     * scanned shop matches it.
     */
    private static final String SHOP = "晨光生鲜直播";

    @Before
    public void setUp() {
        TestSupport.freshStubs();
        // Prices are in cents, for example 1990 shown as 19.90. The second shop, with no goods and
        // another live id, serves only as the wrong account.
        TestSupport.stub("POST", "douyin/shop", "{\"name\":\"" + SHOP + "\",\"live\":\"7301\",\"goods\":["
                + "{\"title\":\"草莓 500g\",\"price\":1990,\"marketPrice\":2990},{\"title\":\"蓝莓 125g\",\"price\":990,\"marketPrice\":1290}]}");
        TestSupport.stub("POST", "douyin/shop", "{\"name\":\"别家小店\",\"live\":\"7399\",\"goods\":[]}");
    }

    /** Clicks the sign-in, has the user's phone scan the QR code as that shop, and opens the redirect page. */
    private static void scanAndConfirm(DouyinMessageHandleAvtivity live, String shop) throws IOException {
        live.findViewById(R.id.live_auth_check).performClick();
        // The dialog and its webView appear asynchronously, so all three checks must hold at once
        // before the URL is read.
        TestSupport.waitFor("the QR code", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.webView) != null);
        String qr = shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView)).getLastLoadedUrl();
        // The greedy ".*token=" removes everything through the last "token=", so "…?token=abc"
        // gives "abc". The shop name is URL-encoded because it holds Chinese characters.
        TestSupport.stub("POST", "douyin/scan?token=" + qr.replaceFirst(".*token=", "") + "&shop=" + URLEncoder.encode(shop, "UTF-8"), "");
        TestSupport.waitFor("the sign-in page", () -> ShadowDialog.getLatestDialog().findViewById(R.id.web_test) != null);
        Dialog page = ShadowDialog.getLatestDialog();
        // The redirect page, as the WebView would load it: its sign-in cookie goes into CookieManager.
        String redirect = shadowOf((WebView) page.findViewById(R.id.web_test)).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(redirect).openConnection();
        // Anything other than 200 means the redirect page did not sign in, and its Set-Cookie
        // header would be missing.
        assertEquals(200, c.getResponseCode());
        CookieManager.getInstance().setCookie(redirect, c.getHeaderField("Set-Cookie"));
        // Confirming after the cookie is set lets the activity read the sign-in from
        // CookieManager.
        page.findViewById(R.id.ok_btn).performClick();
    }

    @Test
    public void qrSignInSyncsTheGoodsThenRepliesAndPutsOneOnScreen() throws IOException {
        // The room's id returned here is the suffix of the stored cookie key and the zbjId of each
        // synced good.
        String id = TestSupport.addRoom("zbjType", "1", "zbjName", "晨光电商间", "zbjId", "dy001", "zbjUsername", SHOP);
        MainActivity main = TestSupport.behindLicence();
        DouyinMessageHandleAvtivity live = TestSupport.openRoom(main, "晨光电商间").get();
        TextView auth = live.findViewById(R.id.live_auth_check);
        assertEquals("未授权，点击授权", auth.getText().toString());

        scanAndConfirm(live, SHOP);
        // The label and the sync change at different moments, so both must hold in a single check.
        TestSupport.waitFor("the goods synced", () -> "已授权".equals(auth.getText().toString()) && TestSupport.backendGoods().size() == 2);
        JSONObject good = TestSupport.find(TestSupport.backendGoods(), "source", "草莓 500g"); // synced in no fixed order
        assertEquals("草莓 500g", good.getString("source"));
        // 1990 cents gives "19.90" and 2990 gives "29.90", both with two decimals.
        assertEquals("19.90", good.getString("actualAmount"));
        assertEquals("29.90", good.getString("originAmount"));
        assertEquals(id, good.getString("zbjId"));
        // The shop's live id 7301 must end up as the backend room's roomId.
        assertEquals("7301", JSON.parseObject(TestSupport.stub("GET", "state", "")).getJSONObject("backend")
                .getJSONArray("rooms").getJSONObject(0).getString("roomId"));
        String cookie = CacheInstance.getInstance().getStoredData(live, "douyinDianShangLoginCookie_" + id);
        // The cookie stored for this room is exactly what CookieManager holds for the buyin
        // domain.
        assertEquals(CookieManager.getInstance().getCookie("https://buyin.jinritemai.com"), cookie);

        ((EditText) live.findViewById(R.id.et)).setText("满99减10 & 包邮");
        live.findViewById(R.id.send).performClick();
        TestSupport.waitFor("the reply", () -> TestSupport.shop("douyin", SHOP).getJSONArray("comments").contains("满99减10 & 包邮"));

        // Opened again, the room lists the stored goods; one is put on screen.
        live.findViewById(R.id.back).performClick();
        live = TestSupport.openRoom(main, "晨光电商间").get();
        ListView goods = live.findViewById(R.id.goodsListView);
        TestSupport.waitFor("the goods listed", () -> goods.getAdapter().getCount() == 2);
        // Rows are found by title because the goods come back in no fixed order.
        android.view.View row = TestSupport.goodsRow(goods, "蓝莓 125g");
        // 990 cents is shown as "¥9.90".
        assertEquals("¥9.90", ((TextView) row.findViewById(R.id.goods_price)).getText().toString());
        row.findViewById(R.id.popupButton1).performClick();
        // The second good the shop lists is 蓝莓 125g, the one whose button was pressed.
        String promotion = TestSupport.shop("douyin", SHOP).getJSONArray("goods").getJSONObject(1).getString("id");
        TestSupport.waitFor("the good on screen", () -> promotion.equals(TestSupport.shop("douyin", SHOP).getString("onScreen")));
        TestSupport.waitFor("the toast", () -> "商品上架成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInRefusedWhenSignedOutOrAnotherAccount() throws IOException {
        String id = TestSupport.addRoom("zbjType", "1", "zbjName", "晨光电商间", "zbjId", "dy001", "zbjUsername", SHOP);
        MainActivity main = TestSupport.behindLicence();
        // A sign-in stored earlier that the platform has since ended
        CacheInstance.getInstance().setStoredData(main, "douyinDianShangLoginCookie_" + id, "sessionid=ended");
        DouyinMessageHandleAvtivity live = TestSupport.openRoom(main, "晨光电商间").get();
        TextView auth = live.findViewById(R.id.live_auth_check);
        // A stored cookie that no longer works must show 未登录 rather than 未授权.
        TestSupport.waitFor("not signed in", () -> "未登录，点击授权".equals(auth.getText().toString()));

        scanAndConfirm(live, "别家小店");
        // The scanned shop 别家小店 differs from the room's zbjUsername, so the sign-in is refused.
        TestSupport.waitFor("another account", () -> "授权账号与直播间不一致，请重新授权".equals(auth.getText().toString()));
        // The refused sign-in must leave the earlier stored cookie in place.
        assertEquals("sessionid=ended", CacheInstance.getInstance().getStoredData(live, "douyinDianShangLoginCookie_" + id));
        assertEquals(0, TestSupport.backendGoods().size());
    }
}
