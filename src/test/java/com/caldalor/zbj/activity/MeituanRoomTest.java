/*
 * Drives a type "3" room screen against the HTTP stubs. setUp creates an account whose cookie,
 * chat room id and live id let the screen connect. Viewers' messages are posted to the stub before
 * the screen opens. After TestSupport.webSignIn hands over the cookie, the test polls the message
 * list, the status labels and the backend's room record. It then destroys the screen and checks
 * the socket has closed. Without a cookie, or with one the stub does not know, the screen stays
 * unauthorised and opens no socket.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/**
 * A Meituan room (type "3") opened from the room list: the platform's cookie from the sign-in
 * page, the room's messages from the pike socket, a reply through commentadd, the people count to
 * the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MeituanRoomTest {

    /**
     * Domain the sign-in cookie is set on.
     */
    private static final String SITE = "https://mlive.meituan.com";
    private JsonObject account;
    /**
     * Kept as the controller, not the activity, so the first test can pause, stop and destroy the
     * screen.
     */
    private ActivityController<DouyinMessageHandleAvtivity> screen;
    private TextView auth;

    @Before
    public void setUp() {
        TestSupport.freshStubs();
        account = json(TestSupport.stub("POST", "meituan/account", "{\"anchorName\":\"晨光主播\"}"));
    }

    @Test
    public void signedInRoomShowsMessagesRepliesAndCountsPeople() {
        String room = account.get("chatRoomId").getAsString();
        // A comment and an enter message posted before the screen exists; the wait below shows
        // both still reach the list.
        viewer(room, "comment", "小王", "有优惠吗？");
        viewer(room, "enter", "小李", "");
        openFromRoomList();
        TestSupport.webSignIn(screen.get(), SITE, account.get("cookie").getAsString(), null);
        // An enter row has the user as sender and "name：进入直播间" as its text, built from the user
        // name since the message content is empty.
        TestSupport.waitFor("the viewers' messages", () -> rows().contains("小王|有优惠吗？") && rows().contains("小李|小李：进入直播间"));
        assertEquals("已授权", auth.getText().toString());
        assertEquals("直播中", text(R.id.live_status));
        // The same online count is later posted to the backend.
        assertEquals("在线人数：1", text(R.id.onlinepeople_count));

        EditText et = screen.get().findViewById(R.id.et);
        et.setText("今天全场八折");
        screen.get().findViewById(R.id.send).performClick();
        // The reply is listed under the anchor name from the account, not under a viewer's name.
        TestSupport.waitFor("the reply in the room", () -> rows().contains("晨光主播|今天全场八折"));
        assertEquals("", et.getText().toString());

        // The count reaches the backend asynchronously, so the test waits for the field before
        // reading it.
        TestSupport.waitFor("the count at the backend", () -> backendRoom().has("roomPeopleNumber"));
        assertEquals(1, backendRoom().get("roomPeopleNumber").getAsInt());
        // The backend room links the account's live id and chat room id.
        assertEquals(account.get("liveId").getAsString(), backendRoom().get("zbjId").getAsString());
        assertEquals(room, backendRoom().get("roomId").getAsString());
        screen.pause().stop().destroy();
        // Destroying the screen must remove its socket from the stub's list.
        TestSupport.waitFor("the socket closed", () -> meituan().getAsJsonArray("sockets").size() == 0);
    }

    @Test
    public void withoutCookieNotSignedInAndARefusedCookieAsksAgain() {
        openFromRoomList();
        assertEquals("未授权，点击授权", auth.getText().toString());
        assertEquals("未连接", text(R.id.live_status));

        // a reply before sign-in is not posted, and its text stays
        EditText et = screen.get().findViewById(R.id.et);
        et.setText("今天全场八折");
        screen.get().findViewById(R.id.send).performClick();
        assertEquals("未授权，请先授权", ShadowToast.getTextOfLatestToast());
        assertEquals("今天全场八折", et.getText().toString());
        // The stub live's messages stay empty, so nothing was posted.
        assertEquals(0, meituan().getAsJsonArray("lives").get(0).getAsJsonObject().getAsJsonArray("messages").size());

        // The stub does not recognise this cookie: the label asks for authorisation again and no
        // socket stays open.
        TestSupport.webSignIn(screen.get(), SITE, "mlive_token=unknown", null);
        TestSupport.waitFor("the refusal", () -> "cookie异常，请重新授权".equals(auth.getText().toString()));
        assertEquals(0, meituan().getAsJsonArray("sockets").size());
    }

    /** Adds the room to the merchant's list as the add-room screen does, then opens it from the list. */
    private void openFromRoomList() {
        // No zbjId is given for this type; the room is found by its name.
        TestSupport.addRoom("zbjType", "3", "zbjName", "meituan");
        screen = TestSupport.openRoom(TestSupport.behindLicence(), "meituan");
        auth = screen.get().findViewById(R.id.live_auth_check);
    }

    private static void viewer(String room, String type, String user, String content) {
        // Built by concatenation, so user and content must hold no quotes or backslashes.
        TestSupport.stub("POST", "meituan/message", "{\"chatRoomId\":\"" + room + "\",\"type\":\"" + type
                + "\",\"userName\":\"" + user + "\",\"content\":\"" + content + "\"}");
    }

    private String rows() {
        ListAdapter rows = ((ListView) screen.get().findViewById(R.id.douyiMsg)).getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each adapter item is a String[] of sender and text, flattened into "sender|text"
            // lines for contains checks.
            String[] row = (String[]) rows.getItem(i);
            all.append(row[0]).append('|').append(row[1]).append('\n');
        }
        return all.toString();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static JsonObject meituan() {
        return json(TestSupport.stub("GET", "meituan/state", ""));
    }

    private static JsonObject backendRoom() {
        // Index 0 of the backend's room list, the room added in openFromRoomList.
        return json(TestSupport.stub("GET", "state", "")).getAsJsonObject("backend").getAsJsonArray("rooms").get(0).getAsJsonObject();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
