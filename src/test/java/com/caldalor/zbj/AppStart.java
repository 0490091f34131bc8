package com.caldalor.zbj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.caldalor.zbj.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start on this host (not a test of anything): launches SplashActivity, lets the app go on
 * as Android would, and writes a PNG of each screen it reaches to target/screens/. On the login
 * screen it agrees to the first-open agreement; with -Dtry.account and -Dtry.password it types them in,
 * ticks the agreement box and signs in, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String account = System.getProperty("try.account");
        for (int step = 0; step < 10 && activity != null; step++) {
            settle(1500);
            capture(activity);
            if (activity.getClass().getSimpleName().equals("LoginActivity")) {
                Dialog agreement = ShadowDialog.getLatestDialog();
                if (agreement != null && agreement.isShowing()) {
                    agreement.findViewById(R.id.i_know_btn).performClick(); // the user agrees
                    settle(500);
                    capture(activity);
                }
            }
            if (account != null && activity.getClass().getSimpleName().equals("LoginActivity")) {
                ((EditText) activity.findViewById(R.id.text_account)).setText(account);
                ((EditText) activity.findViewById(R.id.text_password)).setText(System.getProperty("try.password", ""));
                ((CheckBox) activity.findViewById(R.id.ys)).setChecked(true);
                Dialog before = ShadowDialog.getLatestDialog();
                activity.findViewById(R.id.login_btn).performClick();
                account = null;
                for (int wait = 0; wait < 100 && ShadowDialog.getLatestDialog() == before; wait++) {
                    settle(100); // until the sign-in's answer shows
                }
                capture(activity);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Lets the app run for a while: its threads, the network and the main looper. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The activity's window with its showing dialogs drawn on top, centred. */
    private void capture(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                canvas.drawColor(0x66000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        String name = String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
