/*
 * Calls OkHttpHelper against a stubbed HTML page and checks which callback of an FBSimpleCallBack
 * subclass runs. The subclass records each callback's name in a list shared by the test. A reply
 * that cannot be parsed as JSON, and a download into a folder that does not exist, must both end
 * in onError with the HTTP status 200.
 */
package com.caldalor.zbj.okhttp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.TestSupport;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The network helper's failures reach the caller's onError: a reply that is not JSON, a download it cannot write. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpHelperTest {
    private static final String PAGE = "https://preapp.vendor.example/live-assistant/page.html";

    /**
     * Heard is an inner class, so every instance adds to this one list, which the test then waits
     * on.
     */
    private final List<String> heard = new ArrayList<>();
    private OkHttpHelper helper;

    @Before
    public void setUp() {
        TestSupport.freshStubs();
        // The page is served as text/html, so a JSON parse of its body fails.
        TestSupport.stub("PUT", "file?type=text/html&url=" + PAGE, "<html>请先登录</html>");
        helper = OkHttpHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aReplyThatIsNotJsonReachesOnError() {
        // The empty braces make an anonymous subclass, whose generic superclass keeps JSONObject
        // as T at run time, so the helper tries to parse the HTML as a JSON object.
        helper.getWithHeaders(PAGE, new HashMap<>(), new HashMap<>(), new Heard<JSONObject>() { });
        // Callbacks arrive off the test thread, so the test waits until the first one is noted.
        TestSupport.waitFor("the answer", () -> !heard.isEmpty());
        // The request succeeded at the HTTP level, so it is onError with code 200 and not onFail.
        assertEquals("onError 200", heard.get(0));
    }

    @Test
    public void aDownloadIntoAMissingFolderReachesOnError() {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "no-such-folder");
        // The fetch itself succeeds, so only writing page.html into the missing folder can fail,
        // and that failure must still reach onError with 200.
        helper.down(PAGE, "page.html", missing.getPath(), RuntimeEnvironment.getApplication(), new Heard<Object>());
        TestSupport.waitFor("the answer", () -> !heard.isEmpty());
        assertEquals("onError 200", heard.get(0));
    }

    /** Notes which of its callbacks ran; a subclass naming T has its reply parsed as T. */
    private class Heard<T> extends FBSimpleCallBack<T> {
        Heard() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onRequestBefore(Request request) {
        }

        @Override
        public void onFail(Request request, IOException e) {
            heard.add("onFail");
        }

        @Override
        public void onSuccess(Response response, T result) {
            heard.add("onSuccess");
        }

        @Override
        public void onError(Response response, int errorCode, String msg, Exception e) {
            heard.add("onError " + errorCode);
        }
    }
}
