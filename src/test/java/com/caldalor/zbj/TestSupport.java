package com.caldalor.zbj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.ConfigRulesActivity;
import com.caldalor.zbj.activity.DouyinMessageHandleAvtivity;
import com.caldalor.zbj.activity.LoadingActivity;
import com.caldalor.zbj.activity.LoginActivity;
import com.caldalor.zbj.activity.MainActivity;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.tool.ClickIntervalUtils;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.Stubs;

/** What the tests share: the stand-ins, waiting for the app, and the way in behind the licence check. */
public final class TestSupport {
    /** An account of stubs/accounts.json. */
    public static final String ACCOUNT = "13800000001";
    public static final String PASSWORD = "zb123456";
    public static final String BUSINESS_ID = "10001";

    private TestSupport() {
    }

    /** Starts the stand-ins (once) and clears what earlier tests left in them. */
    public static void freshStubs() {
        dropPreviousAnswers();
        Stubs.start();
        stub("POST", "reset", "");
    }

    /**
     * Lets the requests an earlier test left running end, and drops the answers they posted: they
     * belong to that test's screens, which are gone.
     */
    private static void dropPreviousAnswers() {
        try {
            OkHttpHelper helper = OkHttpHelper.getInstance(RuntimeEnvironment.getApplication());
            Field client = OkHttpHelper.class.getDeclaredField("okHttpClient");
            client.setAccessible(true);
            Dispatcher dispatcher = ((OkHttpClient) client.get(helper)).getDispatcher();
            long end = System.currentTimeMillis() + 15000;
            while (dispatcher.getRunningCallCount() + dispatcher.getQueuedCallCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Field handler = OkHttpHelper.class.getDeclaredField("mHandler");
            handler.setAccessible(true);
            ((Handler) handler.get(helper)).removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a stand-in's own entry, /stub/{path}, and returns its answer. */
    public static String stub(String method, String path, String body) {
        return stub(method, path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Calls a stand-in's own entry with a body of bytes (a file for /stub/file), and returns its answer. */
    public static String stub(String method, String path, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/stub/" + path).openConnection();
            c.setRequestMethod(method);
            if (body.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts a form (name, value, ...) for the signed-in merchant (businessId added) to the backend
     * stand-in, /mc/zb/{path} on premc.vendor.example; checks that it succeeded and returns its answer.
     */
    public static String backend(String path, String... form) {
        StringBuilder body = new StringBuilder("businessId=" + BUSINESS_ID);
        for (int i = 0; i < form.length; i += 2) {
            body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://premc.vendor.example/mc/zb/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(answer, "SUCCESS", JSON.parseObject(answer).getString("resultCode"));
                return answer;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a stand-in serves at url by GET, or null when it has nothing there. */
    public static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The goods the backend stand-in holds. */
    public static JSONArray backendGoods() {
        return JSON.parseObject(stub("GET", "state", "")).getJSONObject("backend").getJSONArray("goods");
    }

    /** Runs the main looper while the app's threads and the network work, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A list screen's load sent with no network (HttpPath's debug 2 names hosts this machine does
     * not know): the screen says so and its loading dialog closes.
     */
    public static void listLoadFails(Runnable load) {
        ShadowToast.reset();
        HttpPath.debug = 2;
        try {
            load.run();
        } finally {
            HttpPath.debug = 1;
        }
        waitFor("the failed load", () -> "获取列表信息失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The text of the latest failure dialog (dialog_failure), or null. */
    public static String failureText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView state = dialog == null ? null : dialog.findViewById(R.id.state);
        return state == null ? null : state.getText().toString();
    }

    /**
     * The click interval is kept in a static field that outlives a test, while each test's clock
     * starts again: set it as a new process would find it.
     */
    public static void allowNextClick() {
        try {
            Field last = ClickIntervalUtils.class.getDeclaredField("lastClick");
            last.setAccessible(true);
            last.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a screen's row or button by its text, as a user finds it: the nearest clickable view around that text. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        View v = found.get(0);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Signs in on the login screen as a user does, and waits for the dialog that ends it. */
    public static LoginActivity signIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_account)).setText(account);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.ys)).setChecked(true);
        allowNextClick();
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.login_btn).performClick();
        waitFor("the sign-in's answer", () -> ShadowDialog.getLatestDialog() != before && failureText() != null);
        return login;
    }

    /**
     * Behind the licence check, which always refuses: a real sign-in stores the session, then
     * MainActivity starts with businessId as a passed check would start it.
     */
    public static MainActivity behindLicence() {
        LoginActivity login = signIn(ACCOUNT, PASSWORD);
        Intent intent = new Intent(login, MainActivity.class);
        intent.putExtra("businessId", CacheInstance.getInstance().getStoredData(login, "businessId"));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Adds a room of the merchant through the backend stand-in (form fields as name, value pairs); returns its id. */
    public static String addRoom(String... fields) {
        return JSON.parseObject(backend("zbj/add", fields)).getString("resultData");
    }

    /**
     * Behind the licence check with one room of the merchant stored: the room list's scripts button
     * opens that room's scripts screen (ConfigRulesActivity), which starts loading its list.
     */
    public static ConfigRulesActivity roomScripts(String roomName) {
        addRoom("zbjName", roomName, "zbjType", "0", "zbjId", "7100000001");
        MainActivity main = behindLicence();
        ListView rooms = main.findViewById(R.id.room_content_view);
        waitFor("the room list", () -> rooms.getChildCount() == 1);
        rooms.getChildAt(0).findViewById(R.id.script_txt).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigRulesActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigRulesActivity.class, open).setup().get();
    }

    /** A finger held on the view at (x, y) past the long-press time, then lifted. */
    public static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A platform stand-in's shop by name, as /stub/{platform}/state holds it. */
    public static JSONObject shop(String platform, String name) {
        for (Object shop : JSON.parseObject(stub("GET", platform + "/state", "")).getJSONArray("shops")) {
            if (name.equals(((JSONObject) shop).getString("name"))) {
                return (JSONObject) shop;
            }
        }
        return null;
    }

    /** Opens a room's live screen as the user does: its button in the room list, then the loading screen. */
    public static ActivityController<DouyinMessageHandleAvtivity> openRoom(MainActivity main, String zbjName) {
        ListView rooms = main.findViewById(R.id.room_content_view);
        int[] at = {-1};
        waitFor("the room in the list", () -> {
            for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
                if (zbjName.equals(((ZbjInfoBean) rooms.getAdapter().getItem(i)).getZbjName())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        rooms.getAdapter().getView(at[0], null, rooms).findViewById(R.id.btn_control).performClick();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent[] next = {null};
        waitFor("the loading screen to go on", () -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(DouyinMessageHandleAvtivity.class, next[0]).setup();
    }

    /**
     * Signs in on the live screen's platform page: the page leaves its cookie for the site (the
     * WebView loads nothing here) and has reached pageUrl (or null), then the user confirms.
     */
    public static void webSignIn(DouyinMessageHandleAvtivity live, String site, String cookie, String pageUrl) {
        live.findViewById(R.id.live_auth_check).performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        CookieManager.getInstance().setCookie(site, cookie);
        if (pageUrl != null) {
            ((WebView) page.findViewById(R.id.web_test)).loadUrl(pageUrl);
        }
        page.findViewById(R.id.ok_btn).performClick();
    }

    /** The element of a JSON array whose key holds that value. */
    public static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (value.equals(array.getJSONObject(i).getString(key))) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + key + " " + value + " in " + array);
    }

    /** The row of a goods list on the live screen that shows this good (goods sync in no fixed order). */
    public static View goodsRow(ListView goods, String name) {
        for (int i = 0; i < goods.getAdapter().getCount(); i++) {
            View row = goods.getAdapter().getView(i, null, goods);
            if (name.equals(((TextView) row.findViewById(R.id.goods_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + name);
    }
}
