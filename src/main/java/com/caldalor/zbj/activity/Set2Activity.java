/*
 * Settings screen: set1 opens the password change screen, and set2 only shows a notice that the
 * account cannot be cancelled for now. zxreq posts the cached jwtToken with status "0" to the
 * loginOut path and reports progress in the views held by mView. It hides the b1 and ex views
 * while waiting, and on success shows ex with a success text.
 */
package com.caldalor.zbj.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.PasResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Set2Activity extends BaseActivity {

    LinearLayout mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_set2);
    }


    /**
     * back, set1 and set2 are public and take one View, the shape a layout onClick attribute
     * calls.
     */
    public void back(View v) {
        Set2Activity.this.finish();
    }

    public void set1(View v) {
        Intent intent = new Intent();
        intent.setClass(this, PasActivity.class);
        startActivity(intent);
    }

    public void set2(View v) {
        // Informational only: its button just dismisses the dialog and no request is made.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示！");
        builder.setMessage("暂时不可注销账号，请联系账号管理员！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void zxreq() {
        ((TextView) mView.findViewById(R.id.t2)).setText("账号注销中，请稍后");
        // Hidden before the request is sent; when the answer is not a success they stay hidden and
        // only a toast reports it.
        mView.findViewById(R.id.b1).setVisibility(View.GONE);
        mView.findViewById(R.id.ex).setVisibility(View.GONE);
        String url = HttpPath.httpPath() + "/indexapi.php/ApiAgent/login/loginOut?";
        Map<String, String> params = new HashMap<>();
        // The token is read from the CacheInstance singleton at call time.
        params.put("jwtToken", CacheInstance.getInstance().getJwtToken());
        params.put("status", "0");
        OkHttpHelper.getInstance(this).post(url, params,
                new FBSimpleCallBack<PasResult>(this) {
                    @Override
                    public void onSuccess(Response response, PasResult result) {
                        // Only a "SUCCESS" code, matched case-sensitively, updates the text and
                        // brings back ex; b1 stays hidden.
                        if (result != null && "SUCCESS".equals(result.getCode())) {
                            Toast.makeText(Set2Activity.this, "账号注销成功", Toast.LENGTH_LONG).show();
                            ((TextView) mView.findViewById(R.id.t2)).setText("账号注销成功");
                            mView.findViewById(R.id.b1).setVisibility(View.GONE);
                            mView.findViewById(R.id.ex).setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(Set2Activity.this, result == null ? "账号注销失败" : result.message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Response response, int code, String msg, Exception e) {
                        // Both error callbacks show the same network message and leave the views
                        // as they were set before the request.
                        Toast.makeText(Set2Activity.this, "网络错误", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onFail(Request request, IOException e) {
                        Toast.makeText(Set2Activity.this, "网络错误", Toast.LENGTH_LONG).show();
                    }
                });
    }

}
