/*
 * Opens MainActivity's settings tab and checks the merchant name, version and cache size, then
 * clears the cache and signs out. A real file of 3 MiB is written under the cache folder so the
 * size label has something to measure. Dialog confirmations run their work on the main looper, so
 * each test idles it before asserting. Sign-out is checked both in the app's stored token and in
 * the stub backend's state.
 */
package com.caldalor.zbj.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.caldalor.zbj.App;
import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.LoginActivity;
import com.caldalor.zbj.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The settings tab: merchant, version, the cache's size and clearing it, signing out. */
@RunWith(RobolectricTestRunner.class)
public class SetManageFragment3Test {

    @Test
    public void showsTheCacheSizeAndClearsIt() throws Exception {
        TestSupport.freshStubs();
        File cached = new File(new File(App.getInstance().getCacheDir(), "down"), "voice.amr");
        cached.getParentFile().mkdirs();
        // 3 × 1024 × 1024 zero bytes must read as "3.00MB", which shows the label uses units of
        // 1024 × 1024 with two decimals.
        Files.write(cached.toPath(), new byte[3 * 1024 * 1024]);
        MainActivity main = TestSupport.behindLicence();
        // The labels below belong to the settings tab, which is shown only after this radio button
        // is clicked.
        main.findViewById(R.id.rb_setting).performClick();
        TextView size = main.findViewById(R.id.cache_size);
        assertEquals("3.00MB", size.getText().toString());
        assertEquals("晨光生鲜小店", ((TextView) main.findViewById(R.id.business_name_tv)).getText().toString());
        assertEquals("1.1.1.075", ((TextView) main.findViewById(R.id.version_number)).getText().toString());

        main.findViewById(R.id.lanmu3).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清除缓存吗？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button only posts the clearing, and idling the main looper runs it before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        // With the cache emptied the label shows "0K".
        assertEquals("0K", size.getText().toString());
        assertEquals("缓存已清空!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() {
        TestSupport.freshStubs();
        MainActivity main = TestSupport.behindLicence();
        String token = CacheInstance.getInstance().getStoredData(main, "jwtToken");
        // The stub backend's state, read with GET "state", has to hold the signed-in token before
        // logout for the later check to mean anything.
        assertTrue(TestSupport.stub("GET", "state", "").contains(token));
        main.findViewById(R.id.rb_setting).performClick();
        main.findViewById(R.id.ll_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm posts the sign-out, and idling lets the next activity be started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The token is cleared off the main thread, so the test waits until the stored value is
        // empty.
        TestSupport.waitFor("the sign-out", () -> CacheInstance.getInstance().getStoredData(main, "jwtToken").isEmpty());
        assertFalse(TestSupport.stub("GET", "state", "").contains(token));
    }
}
