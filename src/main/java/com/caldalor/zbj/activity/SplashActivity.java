package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;

import com.caldalor.zbj.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动画面
 */

public class SplashActivity extends BaseActivity {
    //region 控件变量
    private Intent intent = new Intent();
    private final Timer timer = new Timer();
    //endregion

    //region 默认函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initView();
    }
    //endregion

    //region 控件初始化
    private void initView() {
        // Waits 1000 ms, then opens the login screen and finishes so Back does not return here.
        // The task runs on the Timer's own thread, not the main thread; onDestroy ends it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                intent.setClass(SplashActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

            }
        }, 1000);
    }
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
