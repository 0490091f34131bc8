/*
 * Checks MainActivity once TestSupport.behindLicence has opened it. Swiping the ViewPager moves
 * the checked tab, and tapping a tab moves the pager back. The voice test first passes the
 * permission explanation, the request and the grant. The screen then downloads the stored voice
 * URL into cacheDir/down while a sync dialog shows, and closes the dialog once the file is
 * complete.
 */
package com.caldalor.zbj.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.caldalor.zbj.App;
import com.caldalor.zbj.R;
import com.caldalor.zbj.TestSupport;
import com.caldalor.zbj.tool.SysUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The main screen behind the licence check: its tabs, and the voice sync once permissions are granted. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three permissions the screen requests together; the voice test checks the request has
     * exactly this many.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        TestSupport.freshStubs();
    }

    @Test
    public void tabsAndPagerInStep() {
        // Granted before opening; the voice test opens without them and meets the explanation
        // dialog first.
        shadowOf(App.getInstance()).grantPermissions(PERMISSIONS);
        MainActivity main = TestSupport.behindLicence();
        ViewPager pager = main.findViewById(R.id.vpager);
        RadioButton home = main.findViewById(R.id.rb_home), setting = main.findViewById(R.id.rb_setting);
        assertTrue(home.isChecked());
        assertEquals(0, pager.getCurrentItem());

        // a swipe to the left: the pager settles on the settings page and its tab follows
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 260; x >= 20; x -= 40) {
            // t += 10 advances the event time on each move: seven moves, at x = 260, 220, 180,
            // 140, 100, 60 and 20.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 100, 0));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(setting.isChecked());
        assertFalse(home.isChecked());

        home.performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void voiceSyncDownloadsStoredVoiceIntoTheCache() throws Exception {
        // The body starts with the AMR header and is 3006 characters long, so a partial download
        // would differ from it.
        String voice = "#!AMR\n" + "voice ".repeat(500);
        String url = "https://preapp.vendor.example/live-assistant/10001/hello.amr";
        // Registers the file the stub serves at that URL.
        TestSupport.stub("PUT", "file?url=" + url, voice);
        // The new script's id comes back in resultData and links the detail below, whose dataValue
        // is a JSON array of voice URLs.
        String scriptId = JSON.parseObject(TestSupport.backend("script/add", "zbjId", "1", "scriptName", "s", "scriptType", "0")).getString("resultData");
        TestSupport.backend("detail/add", "scriptId", scriptId, "dataType", "0", "dataKey", "hi", "dataValue", "[\"" + url + "\"]");

        MainActivity main = TestSupport.behindLicence();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("权限请求说明", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is made after the dialog button is tapped and may come later, so the test
        // waits for it.
        TestSupport.waitFor("the request", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(PERMISSIONS.length, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(App.getInstance()).grantPermissions(PERMISSIONS);
        // The result is delivered by hand with request code 456; granting through the shadow alone
        // does not call this method.
        main.onRequestPermissionsResult(456, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The cached name is the URL's MD5 plus .amr, inside cacheDir/down.
        File cached = new File(new File(main.getCacheDir(), "down"), SysUtils.MD5(url) + ".amr");
        // A dialog other than the permission one means the sync has started.
        TestSupport.waitFor("the sync dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在同步语音文件，请稍等！", shadowOf(sync).getMessage().toString());
        TestSupport.waitFor("the download", () -> !sync.isShowing());
        // the dialog closes only once the file is there
        assertTrue(cached.exists());
        // The cached bytes must equal exactly what the stub served.
        assertEquals(voice, new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
    }
}
