/*
 * Splash screen that waits three seconds, then forwards to DouyinMessageHandleAvtivity with the
 * "roomInfo" and "type" extras it was started with, and closes itself.
 */
package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;

import com.caldalor.zbj.R;
import com.caldalor.zbj.dataentity.ZbjInfoBean;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_loading);

        // The incoming intent object is reused as the forward intent, so every extra it carries is
        // passed on, not only the two put back below.
        final Intent intent = this.getIntent();
        final ZbjInfoBean roomInfo = (ZbjInfoBean) intent.getSerializableExtra("roomInfo");
        final String type = intent.getStringExtra("type");

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            // Runs on the Timer's own thread, once, 3000 ms after scheduling.
            @Override
            public void run() {
                intent.putExtra("roomInfo", roomInfo);
                intent.putExtra("type", type);
                intent.setClass(LoadingActivity.this,DouyinMessageHandleAvtivity.class);
                startActivity(intent);
                finish();
            }
        };
        timer.schedule(task,3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
