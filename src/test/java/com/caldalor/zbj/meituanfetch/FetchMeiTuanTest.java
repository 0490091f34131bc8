/*
 * Drives FetchMeiTuan.startListening with cookies handed out by the stub backend. With a live
 * account, a comment queued for that account's chat room must show in the FetchMeiTuan log tag.
 * With a refused cookie or an account not live, the reason must be printed to standard output
 * rather than thrown.
 */
package com.caldalor.zbj.meituanfetch;

import static org.junit.Assert.assertTrue;

import com.caldalor.zbj.TestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** FetchMeiTuan.startListening(cookie): the same chain as the room's service, then the pike socket. */
@RunWith(RobolectricTestRunner.class)
public class FetchMeiTuanTest {

    @After
    public void tearDown() {
        TestSupport.freshStubs(); // closes the socket, which stops the polling worker
    }

    @Test
    public void listensToTheRoomOfTheCookiesAccount() {
        TestSupport.freshStubs();
        // The stub's reply is a JSON account that carries the cookie to listen with and the
        // chatRoomId its messages go to.
        JsonObject account = JsonParser.parseString(TestSupport.stub("POST", "meituan/account", "{}")).getAsJsonObject();
        // The comment is tied to that chatRoomId, so it is seen only if the fetch chain reaches
        // the cookie's own room.
        TestSupport.stub("POST", "meituan/message", "{\"chatRoomId\":\"" + account.get("chatRoomId").getAsString()
                + "\",\"type\":\"comment\",\"userName\":\"小王\",\"content\":\"几点开始？\"}");

        FetchMeiTuan.startListening(account.get("cookie").getAsString());
        TestSupport.waitFor("the comment polled", () -> ShadowLog.getLogsForTag("FetchMeiTuan").stream()
                .anyMatch(log -> log.msg.contains("几点开始？")));
    }

    @Test
    public void refusedCookieOrNoLiveIsToldNotThrown() {
        TestSupport.freshStubs();
        JsonObject idle = JsonParser.parseString(TestSupport.stub("POST", "meituan/account", "{\"live\":false}")).getAsJsonObject();
        // Both failures are reported on System.out, so it is swapped for a buffer and put back in
        // finally even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream told = new ByteArrayOutputStream();
        System.setOut(new PrintStream(told, true, StandardCharsets.UTF_8));
        try {
            // An expired cookie must lead to "cookie失效或未登录", and an account with live false must
            // lead to "账号未开播，请先去开播".
            FetchMeiTuan.startListening("dper=expired");
            FetchMeiTuan.startListening(idle.get("cookie").getAsString());
        } finally {
            System.setOut(out);
        }
        String said = told.toString(StandardCharsets.UTF_8);
        // The captured output is passed as the assertion message, so a failure shows what was
        // actually printed.
        assertTrue(said, said.contains("cookie失效或未登录") && said.contains("账号未开播，请先去开播"));
    }
}
