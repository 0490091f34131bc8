/*
 * Changes the password along the settings path (the settings tab, then Set2Activity, then
 * PasActivity). It then signs in with the old and the new password to see which one the backend
 * stub accepts. The second test covers the screen's local checks: an empty new password and a
 * mismatched confirmation each stop with a toast, leave the screen open and start nothing.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing the password from the settings tab, and the password screen's checks. */
@RunWith(RobolectricTestRunner.class)
public class PasActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshStubs();
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() {
        MainActivity main = TestSupport.behindLicence();
        main.findViewById(R.id.rb_setting).performClick();
        main.findViewById(R.id.lanmu1).performClick();
        // Each next screen is built from the intent the previous one started, since Robolectric
        // records starts without running them.
        Set2Activity set2 = Robolectric.buildActivity(Set2Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.tap(set2, "修改密码");
        PasActivity pas = Robolectric.buildActivity(PasActivity.class, shadowOf(set2).getNextStartedActivity()).setup().get();
        fill(pas, TestSupport.PASSWORD, "new-pass1", "new-pass1");
        TestSupport.tap(pas, "确定");

        // The change request is asynchronous; the screen finishes once it succeeds.
        TestSupport.waitFor("the change", pas::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(pas).getNextStartedActivity();
        // After the change the app returns to the login screen.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        TestSupport.signIn(TestSupport.ACCOUNT, TestSupport.PASSWORD);
        // The old password now fails with the wrong-credentials message, while the new one gets as
        // far as the licence step, which fails on its own.
        assertEquals("登录失败！用户名或密码错误", TestSupport.failureText());
        TestSupport.signIn(TestSupport.ACCOUNT, "new-pass1");
        assertEquals("登录失败，无法激活！", TestSupport.failureText());
    }

    @Test
    public void blankFieldOrMismatchStopsBeforeAnyRequest() {
        // Built with no intent extras; the checks under test run before any request.
        PasActivity pas = Robolectric.buildActivity(PasActivity.class).setup().get();
        fill(pas, TestSupport.PASSWORD, "", "new-pass1");
        TestSupport.tap(pas, "确定");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());

        fill(pas, TestSupport.PASSWORD, "new-pass1", "new-pass2");
        TestSupport.tap(pas, "确定");
        assertEquals("两次输入密码不一样", ShadowToast.getTextOfLatestToast());
        assertFalse(pas.isFinishing());
        // Nothing finished and nothing was started.
        assertNull(shadowOf(pas).getNextStartedActivity());
    }

    /**
     * Sets the old, new and confirm fields in one call.
     */
    private static void fill(PasActivity pas, String old, String password, String again) {
        ((EditText) pas.findViewById(R.id.edit_original_cipher)).setText(old);
        ((EditText) pas.findViewById(R.id.edit_new_password)).setText(password);
        ((EditText) pas.findViewById(R.id.edit_confirm_password)).setText(again);
    }
}
