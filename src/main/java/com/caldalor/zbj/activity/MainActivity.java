/*
 * Home screen with two tabs, a ViewPager and a RadioGroup kept in step, each moving the other. At
 * start it checks three storage and microphone permissions. When all are held it calls
 * BaseService.initDownVoice with the businessId from the launching intent; otherwise it explains
 * and requests them. A refusal leads to a dialog that opens the app's system settings page through
 * startActivityForResult, and onActivityResult checks the permissions again, showing the dialog
 * once more while any is missing.
 */
package com.caldalor.zbj.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.caldalor.zbj.R;
import com.caldalor.zbj.adapter.HomeFragmentPagerAdapter;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.service.BaseService;

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    private RadioGroup rg_tab_bar;
    private RadioButton rb_home;
    private RadioButton rb_setting;
    private ViewPager vpager;
    private HomeFragmentPagerAdapter homeFragmentPagerAdapter;
    private OkHttpHelper mHttpHelper;

    /**
     * Set in onCreate; toPage reads it, so toPage needs a MainActivity to have been created first.
     */
    static MainActivity ins;
    private Context context;

    public static final int PAGE_ONE = 0;//首页
    public static final int PAGE_TWO = 1;//设置


    /**
     * Switches the pager directly; the radio buttons follow through onPageScrollStateChanged when
     * the pager settles.
     */
    public static void toPage(int page) {
        ins.vpager.setCurrentItem(page);
    }

    /**
     * Starts true, is cleared by onCreate when any permission is missing, and is recomputed by
     * both permission callbacks.
     */
    private boolean allPermissionsGranted = true;
    private String[] permissions= new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Set to 1 once a refusal is seen; onCreate shows the request explanation only while this is
     * 0.
     */
    private int getPermissionsIndex = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
//判断是否拒绝权限
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Stops at the first permission not granted: for results [granted, denied, granted]
            // the loop ends at index 1 with allPermissionsGranted false. An empty grantResults
            // counts as a refusal at the first index.
            for (int i = 0; i < permissions.length; i++) {
                // 判断权限集合
                if (grantResults.length > 0
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已被授予
                    allPermissionsGranted = true;
                } else {
                    allPermissionsGranted = false;
                    getPermissionsIndex = 1;
                    break;
                }
            }
        }
        // 判断权限设置完后的请求结果
        if (allPermissionsGranted) {
            //语音播报保险
            BaseService.initDownVoice(businessId,context);

        } else {
            // Any missing permission shows a dialog that cannot be cancelled; its button opens
            // this app's system settings page, and the return from that screen arrives in
            // onActivityResult with the same request code.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限设置失败提示！");
            builder.setMessage("使用该应用前，请先去应用设置中，开启应用读写权限和麦克风权限！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 跳转到应用详情设置页
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The "package" scheme with the package name points the settings action at
                    // this app's own details page.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent,PERMISSION_REQUEST_CODE);
                }
            }).setCancelable(false).create().show();
        }
    }
    /**
     * Shared by requestPermissions and the settings round trip, so both results are recognised by
     * this one value.
     */
    private static final int PERMISSION_REQUEST_CODE = 456;
    private String businessId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHttpHelper = OkHttpHelper.getInstance(this);
        // ins and context are set first so toPage and the voice setup can use them.
        ins = this;
        context = this;
        setContentView(R.layout.activity_main);
        homeFragmentPagerAdapter = new HomeFragmentPagerAdapter(getSupportFragmentManager());
        bindViews();
        // Done after bindViews so the listener is attached; checking the home button moves the
        // pager to PAGE_ONE.
        rb_home.setChecked(true);

        // Read before the permission check because initDownVoice needs it; getStringExtra gives
        // null when the intent lacks this extra.
        businessId = getIntent().getStringExtra("businessId");

        // 检查手机存储卡读写 权限
        for (String permission : permissions) {
            // One missing permission is enough to stop and mark the whole set missing.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        Log.i("登陆之前先检查 读写权限", "" + allPermissionsGranted);

        // The explanation dialog cannot be dismissed; its only button sends the request, whose
        // answer arrives in onRequestPermissionsResult.
        if (!allPermissionsGranted&&getPermissionsIndex ==0) {
            // It's essential Storage Permissions
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String reasonPermission = getString(R.string.read_write_permission);
            builder.setTitle("权限请求说明").setMessage(reasonPermission)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request permission(s)
                            ActivityCompat.requestPermissions(MainActivity.this, permissions, PERMISSION_REQUEST_CODE);
                        }
                    }).setCancelable(false).create().show();
        } else if (allPermissionsGranted) {
            //语音播报保险
            BaseService.initDownVoice(businessId,context);
        }
    }

    private void bindViews() {
        rg_tab_bar = (RadioGroup) findViewById(R.id.rg_tab_bar);
        rb_home = (RadioButton) findViewById(R.id.rb_home);
        rb_setting = (RadioButton) findViewById(R.id.rb_setting);
        rg_tab_bar.setOnCheckedChangeListener(this);

        vpager = (ViewPager) findViewById(R.id.vpager);
        // The adapter must be set before setCurrentItem, since the pager ignores a page change
        // while it has no adapter.
        vpager.setAdapter(homeFragmentPagerAdapter);
        vpager.setCurrentItem(PAGE_ONE);
        vpager.addOnPageChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked radio button to its page index; any other id leaves the pager alone.
        if (checkedId == R.id.rb_home) {
            vpager.setCurrentItem(PAGE_ONE);
        } else if (checkedId == R.id.rb_setting) {
            vpager.setCurrentItem(PAGE_TWO);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Syncs only while the pager is settling; checking a radio button here fires
        // onCheckedChanged, which sets the page the pager is already on.
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            switch (vpager.getCurrentItem()) {
                case PAGE_ONE:
                    rb_home.setChecked(true);
                    break;
                case PAGE_TWO:
                    rb_setting.setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 1000 also starts the voice setup; this is separate from the
        // settings round trip handled below.
        if(requestCode == 1000){
            //语音播报保险
            BaseService.initDownVoice(businessId,context);
        }
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Recomputes the flag from the current grants and stops at the first missing one; the
            // else branch sets it back to true, so a pass with every permission granted clears an
            // earlier refusal.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    getPermissionsIndex = 1;
                    break;
                }else{
                    allPermissionsGranted = true;
                }
            }
            // 判断权限设置完后的请求结果
            if (allPermissionsGranted) {
                //语音播报保险
                BaseService.initDownVoice(businessId,context);
                return;
            } else {
                // Permissions still missing after the return from settings bring the dialog back,
                // which leads to settings again; this repeats until every permission is granted.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("获取权限失败提示！");
                builder.setMessage("使用该应用前，请先去应用设置中，开启应用读写权限和麦克风权限！");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用详情设置页
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent,PERMISSION_REQUEST_CODE);
                    }
                }).setCancelable(false).create().show();
                return;
            }
        }
    }
}
