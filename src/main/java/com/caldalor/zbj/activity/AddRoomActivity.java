/*
 * A platform row either hands off to AddDYRoomActivity for the two Douyin types, or reveals one
 * shared form and remembers the type in zbjType. When ok is tapped, roomAdd checks the form, adds
 * the stored businessId and posts all four values to the server. The FBSimpleCallBack reports the
 * outcome with toasts; only a "SUCCESS" result code sets RESULT_OK and closes the screen.
 */
package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.ZbjRoomResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增直播间：先选平台。抖音("0")、抖音电商("1")转到AddDYRoomActivity；
 * 快手("2")、美团("3")、视频号("4")在这里填直播间id（快手填直播间地址）和名称后提交，
 * 成功后关闭，返回的直播间列表在onStart里重新加载。
 */
public class AddRoomActivity extends BaseActivity {
    /**
     * The zbjType sent by roomAdd; chooseType is its only writer, so it stays null until a
     * Kuaishou, Meituan or WeChat Channels row is tapped.
     */
    private String zbjType;
    /**
     * The id-and-name form, hidden until chooseType shows it.
     */
    private View zbj_lay;
    private TextView shuoming_txt;
    private EditText text_zbj_id;
    private EditText text_zbj_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_room);
        initView();
    }

    private void initView() {
        zbj_lay = findViewById(R.id.zbj_lay);
        shuoming_txt = (TextView) findViewById(R.id.shuoming_txt);
        text_zbj_id = (EditText) findViewById(R.id.text_zbj_id);
        text_zbj_name = (EditText) findViewById(R.id.text_zbj_name);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //抖音
        findViewById(R.id.ll1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDYRoom("0");
            }
        });
        //抖音电商
        findViewById(R.id.ll2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDYRoom("1");
            }
        });
        //快手
        findViewById(R.id.ll3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType("2", "快手直播间", "请输入快手直播间地址");
            }
        });
        //美团
        findViewById(R.id.ll4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType("3", "美团直播间", "请输入美团直播间ID");
            }
        });
        //视频号
        findViewById(R.id.ll5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType("4", "视频号直播间", "请输入视频号直播间ID");
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomAdd();
            }
        });
    }

    /**
     * Finishing right after the start means back from AddDYRoomActivity skips this picker; the
     * type travels in the "ZBJ_TYPE" extra.
     */
    private void addDYRoom(String type) {
        Intent intent = new Intent(this, AddDYRoomActivity.class);
        intent.putExtra("ZBJ_TYPE", type);
        startActivity(intent);
        finish();
    }

    /**
     * One form serves all three platforms: only the label, the id hint and the stored type change,
     * so text already typed is kept when the user switches rows.
     */
    private void chooseType(String type, String typeName, String idHint) {
        zbjType = type;
        shuoming_txt.setText(typeName);
        text_zbj_id.setHint(idHint);
        zbj_lay.setVisibility(View.VISIBLE);
    }

    private void roomAdd() {
        // Both fields are trimmed before the blank check, so input made only of spaces is rejected
        // like empty input.
        String zbjId = text_zbj_id.getText().toString().trim();
        String zbjName = text_zbj_name.getText().toString().trim();
        if (StringUtils.isBlank(zbjId) || StringUtils.isBlank(zbjName)) {
            Toast.makeText(this, "直播间信息不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        //添加直播间
        String url = HttpPath.mcPath() + "/mc/zb/zbj/add";
        Map<String, String> params = new HashMap<String, String>();
        // Read from SharedPreferences through CacheInstance; if the key was never stored the
        // server gets "" rather than null.
        params.put("businessId", CacheInstance.getInstance().getStoredData(this, "businessId"));
        params.put("zbjId", zbjId);
        params.put("zbjName", zbjName);
        params.put("zbjType", zbjType);
        OkHttpHelper.getInstance(this).post(url, params, new FBSimpleCallBack<ZbjRoomResult>(this) {
            @Override
            public void onRequestBefore(Request request) {
            }

            @Override
            public void onFail(Request request, IOException e) {
                Toast.makeText(AddRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                Toast.makeText(AddRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Response response, ZbjRoomResult result) {
                // The result code is compared case-insensitively, so "success" also counts. Any
                // other code shows the same failure toast as a network or HTTP error and leaves
                // the screen open for another try.
                if ("SUCCESS".equalsIgnoreCase(result.getResultCode())) {
                    Toast.makeText(AddRoomActivity.this, "添加直播间成功", Toast.LENGTH_SHORT).show();
                    // The result is set before finish so that it reaches an activity that started
                    // this one for a result.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(AddRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
