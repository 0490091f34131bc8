/*
 * Runs SplashActivity and LoginActivity without the stubs. The splash waits on a Timer thread
 * before starting LoginActivity, and leaving it before the delay starts nothing. LoginActivity's
 * first open shows the agreement dialog. Its local checks refuse a click in this order: the
 * agreement box unchecked, then an empty account, then an empty password, each with its own toast.
 * Clicks are rate-limited, so the test resets or advances the click clock between taps.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The start: the splash screen opens the login screen after its delay; the login screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLoginAfterItsDelay() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing has started right after setup; the delay has not passed.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        Thread.sleep(1500); // the splash screen's Timer runs on its own thread
        // Idling the paused main looper runs anything the Timer thread posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting login.
        assertTrue(splash.get().isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.text_account));
        assertNotNull(login.findViewById(R.id.text_password));
        assertNotNull(login.findViewById(R.id.remember_passwords));
        assertTrue(((TextView) login.findViewById(R.id.ver)).getText().toString().contains("1.1.1.075"));
        // first open: the agreement dialog, with its page
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.webview_html));
    }

    @Test
    public void splashLeftBeforeItsDelayOpensNothing() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy(); // Back within the first second
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroyed before the delay, the splash starts nothing even after 1.5 s.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void loginChecksStopBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Refusing the agreement closes its dialog, and the box stays unchecked, so the first
        // click is refused for the agreement.
        ShadowDialog.getLatestDialog().findViewById(R.id.i_refuse).performClick();
        Button loginBtn = login.findViewById(R.id.login_btn);
        EditText account = login.findViewById(R.id.text_account);
        EditText password = login.findViewById(R.id.text_password);

        account.setText("merchant");
        password.setText("secret");
        loginBtn.performClick();
        assertEquals("请先同意用户协议和隐私协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.ys)).setChecked(true);
        TestSupport.allowNextClick(); // earlier tests of the run may have clicked later on their clocks
        account.setText("");
        TestSupport.allowNextClick(); // an earlier test class's sign-in may have clicked last
        loginBtn.performClick();
        assertEquals("用户账号不能为空!", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the click interval
        account.setText("merchant");
        password.setText("");
        loginBtn.performClick();
        // Only the password is empty now, so this toast must be the password's.
        assertEquals("用户密码不能为空!", ShadowToast.getTextOfLatestToast());
    }
}
