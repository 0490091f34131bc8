/*
 * Each time the screen comes to the front, the stored-permission state is read again and each
 * row's label is set to a green "on" or red "off" text. back and toSetting take a View, the
 * signature android:onClick handlers in a layout need.
 */
package com.caldalor.zbj.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.caldalor.zbj.R;
import com.caldalor.zbj.tool.PermissionTool;

/**
 * 权限设置：列出应用申请的权限（存储、麦克风、相机）各自是否已开启，点任一行打开本应用的系统设置页去修改。
 * 从设置页回来时在onResume里重新读取。
 */
public class AnQuanSetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anquan_set);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The storage row passes the read and write permissions together to one check, so it shows
        // a single state for both.
        showState((TextView) findViewById(R.id.xt1a),
                PermissionTool.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        showState((TextView) findViewById(R.id.xt2a),
                PermissionTool.checkPermission(this, Manifest.permission.RECORD_AUDIO));
        showState((TextView) findViewById(R.id.xt4a),
                PermissionTool.checkPermission(this, Manifest.permission.CAMERA));
    }

    private void showState(TextView state, boolean granted) {
        if (granted) {
            state.setText("已开启");
            // Colours are full ARGB ints; the leading 0xFF alpha makes the text opaque, and
            // without it the label would be invisible.
            state.setTextColor(0xFF4CAF50);
        } else {
            state.setText("未开启");
            state.setTextColor(0xFFE53935);
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * 跳转到应用详情设置页，和MainActivity权限被拒时的做法一样。
     */
    public void toSetting(View view) {
        // The "package" URI built from this app's own package name makes the settings page open on
        // this app rather than on the app list.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
