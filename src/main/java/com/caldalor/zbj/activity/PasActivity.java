/*
 * Change-password screen. determine reads the old password, the new one and its repetition, stops
 * with a toast on the first empty field or on a mismatch, and otherwise sends all three as JSON in
 * a PUT request. A "SUCCESS" code sends the user to LoginActivity and closes this screen; other
 * answers show the server's message or a generic failure.
 */
package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.R;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.PasResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class PasActivity  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_modify_password);
    }

    /**
     * Public with a single View parameter, the shape a layout onClick attribute calls.
     */
    public void back(View v){
        this.finish();
    }

    public void determine(View view) {
        String original_cipher = ((EditText) super.findViewById(R.id.edit_original_cipher)).getText().toString();
        // Checked in screen order, so only the first empty field is reported; an empty old
        // password stops here even when the other two are filled.
        if (original_cipher == null || original_cipher.length() == 0) {
            Toast.makeText(this, "请输入原密码", Toast.LENGTH_LONG).show();
            return;
        }
        String new_password = ((EditText) super.findViewById(R.id.edit_new_password)).getText().toString();
        if (new_password == null || new_password.length() == 0) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
            return;
        }
        String confirm_password = ((EditText) super.findViewById(R.id.edit_confirm_password)).getText().toString();
        if (confirm_password == null || confirm_password.length() == 0) {
            Toast.makeText(this, "请重复输入新密码", Toast.LENGTH_LONG).show();
            return;
        }
        // Compared only after all three fields are non-empty; a mismatch is caught locally and
        // nothing is sent.
        if (!new_password.equals(confirm_password)) {
            Toast.makeText(this, "两次输入密码不一样", Toast.LENGTH_LONG).show();
            return;
        }

        String url = HttpPath.httpPath5() + "/platformapi/business/merchant/reset-password";
        // The repetition is sent too, under newRePwd, alongside oldPwd and newPwd.
        JSONObject json = new JSONObject();
        json.put("oldPwd", original_cipher);
        json.put("newPwd", new_password);
        json.put("newRePwd", confirm_password);
        OkHttpHelper.getInstance(this).put(url, true, json.toString(),this, new FBSimpleCallBack<PasResult>(this) {
             @Override
             public void onSuccess(Response response, PasResult result) {
                 // Matched with case-sensitive equals on getCode, and the null check covers a
                 // missing result.
                 if (result != null && "SUCCESS".equals(result.getCode())) {
                     Toast.makeText(PasActivity.this, "修改密码成功", Toast.LENGTH_LONG).show();
                     // After a change the user is sent to log in again, and this screen is
                     // finished so going back does not return to the form.
                     Intent intent = new Intent();
                     intent.setClass(PasActivity.this, LoginActivity.class);
                     startActivity(intent);
                     PasActivity.this.finish();
                 } else {
                     Toast.makeText(PasActivity.this, result == null ? "修改密码失败" : result.message, Toast.LENGTH_LONG).show();
                 }
             }

             @Override
             public void onError(Response response, int code, String msg, Exception e) {
                 // Both error callbacks show the same generic network message.
                 Toast.makeText(PasActivity.this, "网络错误", Toast.LENGTH_LONG).show();
             }

             @Override
             public void onFail(Request request, IOException e) {
                 Toast.makeText(PasActivity.this, "网络错误", Toast.LENGTH_LONG).show();
             }

             @Override
             public void onRequestBefore(Request request) {
             }
         });
    }
}
