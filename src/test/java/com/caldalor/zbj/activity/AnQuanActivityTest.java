/*
 * Follows the settings tab to AnQuanActivity, taps the user agreement and checks the
 * QuickLoanActivity it starts. The checks cover its title, which of its two web views is shown,
 * the address loaded and the file-access settings. Finally, back must step through the page view's
 * history instead of closing the screen.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Security and privacy: a policy opens in QuickLoanActivity's page view. */
@RunWith(RobolectricTestRunner.class)
public class AnQuanActivityTest {

    @Test
    public void policyOpensInQuickLoanActivityAndBackGoesBackAPage() {
        TestSupport.freshStubs();
        MainActivity main = TestSupport.behindLicence();
        main.findViewById(R.id.rb_setting).performClick();
        main.findViewById(R.id.lanmu2).performClick();
        AnQuanActivity anQuan = Robolectric.buildActivity(AnQuanActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.tap(anQuan, "用户协议");

        QuickLoanActivity page = Robolectric.buildActivity(QuickLoanActivity.class, shadowOf(anQuan).getNextStartedActivity()).setup().get();
        // The expected address puts the policy's name, unencoded, into a fixed page path.
        String url = "https://www.policies.example/policy/用户协议.html";
        assertEquals("收单宝用户协议", ((TextView) page.findViewById(R.id.title)).getText().toString());
        WebView html = page.findViewById(R.id.webview_html);
        assertEquals(View.VISIBLE, html.getVisibility());
        // Only webview_html shows a policy; the other web view stays gone.
        assertEquals(View.GONE, page.findViewById(R.id.webView).getVisibility());
        assertEquals(url, shadowOf(html).getLastLoadedUrl());
        assertFalse(html.getSettings().getAllowFileAccessFromFileURLs()); // a file: page reads no other file
        assertFalse(html.getSettings().getAllowUniversalAccessFromFileURLs());

        // the page loads, then a link on it: both in the page view's history, as a browser keeps them
        shadowOf(html).pushEntryToHistory(url);
        html.loadUrl("https://www.policies.example/policy/more.html");
        shadowOf(html).pushEntryToHistory("https://www.policies.example/policy/more.html");
        // Returning true means back was consumed: with an earlier page in the history, the screen
        // goes back once instead of finishing.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(html).getGoBackInvocations());
        // After going back, the page view reports the policy address again.
        assertEquals(url, html.getUrl());
    }
}
