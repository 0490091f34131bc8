/*
 * Drives a type "2" room screen against TestSupport's HTTP stubs, and routes System.out through a
 * recorder so the test can search what the app prints. setUp creates a stub room and reads its
 * page URL and stream id. Each test adds the room to the list and opens it, then reads listeners
 * and comments back from the stub's state. Because the feed is asynchronous, checks poll with
 * waitFor. The sign-in cookie is cached under a key built from the stream id: one test checks that
 * the sign-in writes it there, and another seeds it before opening the screen.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * A Kuaishou room (type "2") opened from the room list: the page gives the stream id, the WebView
 * sign-in stores the cookie, FetchKs listens to the stand-in's feed and prints its comments, and
 * replies go out with the stored cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class KuaishouRoomTest {

    /**
     * Cookie domain used both to write the sign-in pairs and to read the whole cookie back for
     * comparison with the cache.
     */
    private static final String SITE = "https://live.kuaishou.com";
    /**
     * Every byte written to System.out during a test; guarded by its own monitor because writes
     * and the polling reads in printed() can come from different threads.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;
    /**
     * Both come from the room created in setUp: pageUrl becomes the room's zbjId in the list, and
     * liveStreamId is the suffix of the cached cookie's key.
     */
    private String pageUrl, liveStreamId;
    private DouyinMessageHandleAvtivity screen;
    private TextView auth;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStubs();
        JsonObject room = json(TestSupport.stub("POST", "kuaishou/room", "{\"anchor\":\"chenguang\"}"));
        pageUrl = room.get("url").getAsString();
        liveStreamId = room.get("liveStreamId").getAsString();
        // The real stream is kept so output still reaches the console and tearDown can restore it.
        systemOut = System.out;
        System.setOut(new PrintStream(new OutputStream() { // FetchKs prints what the feed brings
            @Override
            public void write(int b) {
                // Single bytes go through the array overload, so echoing and recording happen in
                // one place.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                systemOut.print(new String(b, off, len, StandardCharsets.UTF_8));
                synchronized (printed) {
                    // Raw bytes are recorded rather than the decoded chunk, so printed() decodes
                    // the whole buffer at once and a multi-byte character split across two writes
                    // still matches.
                    printed.write(b, off, len);
                }
            }
        }, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        // Restored first so later tests print to the real console, not to this recorder.
        System.setOut(systemOut);
        TestSupport.freshStubs(); // closes the feed's sockets, whose clients outlive the test
    }

    @Test
    public void signsInFromTheRoomListAndListens() {
        openFromRoomList();
        // Waits for the unauthorised label, which the screen shows while no cookie is cached for
        // this stream id.
        TestSupport.waitFor("the room page", () -> "未授权，点击授权".equals(auth.getText().toString()));
        auth.performClick();
        // The WebView loads nothing here: the cookie goes in as the site's sign-in page leaves it.
        for (String pair : login("fan1").split("; ")) {
            CookieManager.getInstance().setCookie(SITE, pair);
        }
        // Confirming the dialog makes the screen copy the domain's cookie into the cache under
        // kuaishouLoginCookie_ plus the stream id, as the assertion checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals(CookieManager.getInstance().getCookie(SITE),
                CacheInstance.getInstance().getStoredData(screen, "kuaishouLoginCookie_" + liveStreamId));
        // listeners is the stub room's count of open feed connections; exactly 1 shows a single
        // connection.
        TestSupport.waitFor("the feed's enter-room", () -> listeners() == 1);

        // Posting a comment to the stub pushes it to the connected listener; the wait passes once
        // its text has been printed.
        TestSupport.stub("POST", "kuaishou/comment", "{\"liveStreamId\":\"" + liveStreamId + "\",\"user\":\"fan2\",\"content\":\"几点发货？\"}");
        TestSupport.waitFor("the pushed comment", () -> printed().contains("几点发货？"));
    }

    @Test
    public void replyWithTheStoredCookieReachesTheRoom() {
        // Seeding the cache under the same key the sign-in writes lets the screen start listening
        // without the dialog.
        CacheInstance.getInstance().setStoredData(RuntimeEnvironment.getApplication(), "kuaishouLoginCookie_" + liveStreamId, login("fan1"));
        openFromRoomList();
        TestSupport.waitFor("listening with the stored cookie", () -> listeners() == 1);

        EditText et = screen.findViewById(R.id.et);
        et.setText("下午三点发货");
        screen.findViewById(R.id.send).performClick();
        TestSupport.waitFor("the reply's answer", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", et.getText().toString());
        // The stub room records received comments; the first is this reply, posted as fan1 because
        // the cached cookie came from that login.
        JsonObject comment = room().getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("fan1", comment.get("user").getAsString());
        assertEquals("下午三点发货", comment.get("content").getAsString());
        // The reply also comes back through the feed and is printed like a viewer's comment.
        TestSupport.waitFor("the reply in the feed", () -> printed().contains("下午三点发货"));
    }

    @Test
    public void replyWithoutCookieIsRefused() {
        openFromRoomList();
        TestSupport.waitFor("the room page", () -> "未授权，点击授权".equals(auth.getText().toString()));
        ((EditText) screen.findViewById(R.id.et)).setText("你好");
        screen.findViewById(R.id.send).performClick();
        // Without a cached cookie the send is refused locally, so the stub room records no
        // comment.
        assertEquals("未授权，请先授权", ShadowToast.getTextOfLatestToast());
        assertEquals(0, room().getAsJsonArray("comments").size());
    }

    /** Adds the room to the merchant's list as the add-room screen does, then opens it from the list. */
    private void openFromRoomList() {
        // Type "2" with the page URL as zbjId; the room is then opened by its name from the list
        // behind the licence check.
        TestSupport.addRoom("zbjType", "2", "zbjName", "晨光", "zbjId", pageUrl);
        screen = TestSupport.openRoom(TestSupport.behindLicence(), "晨光").get();
        auth = screen.findViewById(R.id.live_auth_check);
    }

    private static String login(String user) {
        // Each call creates a login at the stub and returns its cookie string.
        return json(TestSupport.stub("POST", "kuaishou/login", "{\"user\":\"" + user + "\"}")).get("cookie").getAsString();
    }

    private static JsonObject room() {
        // Reads the first room in the stub's state, the one created in setUp.
        return json(TestSupport.stub("GET", "kuaishou/state", "")).getAsJsonArray("rooms").get(0).getAsJsonObject();
    }

    private static int listeners() {
        return room().get("listeners").getAsInt();
    }

    private String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
