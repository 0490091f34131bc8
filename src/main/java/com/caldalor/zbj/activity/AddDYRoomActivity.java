/*
 * Adds a live room for the current business from a room number or page link the user types. A
 * click starts a background thread that downloads the live page, digs the room id, title, anchor
 * id and nickname out of its embedded script JSON, and passes them to roomAdd. roomAdd posts those
 * values to the server and, on success, reopens MainActivity. The shared handler is the one way
 * the background code shows toasts, and the activity's own launch intent is reused for the next
 * screen.
 */
package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AddDYRoomActivity extends BaseActivity {
    /**
     * Kept from onCreate so that a successful add can retarget this same intent to MainActivity,
     * carrying along whatever extras it arrived with, ZBJ_TYPE included.
     */
    private Intent intent;
    private String zbjType;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * runnables posted from the worker thread show their toasts on that thread.
     */
    Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dy_room);
        intent = getIntent();
        // May be null when the launching screen sets no ZBJ_TYPE; roomAdd then sends "0" as the
        // type.
        zbjType = intent.getStringExtra("ZBJ_TYPE");
        System.out.println("ZBJ_TYPE=" + zbjType);
        initView();
    }

    private void initView() {

        View loginBtn = super.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All network work and parsing happens off this click handler, inside the thread
                // fetchRoomId starts.
                fetchRoomId();
            }
        });
    }

    /**
     * Called from fetchRoomId's worker thread with the values parsed from the page, so it reads
     * the input box again and reports problems through the handler. It builds a form from the
     * stored businessId, the raw input text and these values, then lets the OkHttp helper deliver
     * the result to the callback below.
     */
    private void roomAdd(String zbjName, String zbjAnchorId, String roomId, String zbjUsername) {

        EditText et2 = (EditText) findViewById(R.id.et2);
        // Re-checks the input because it is read again here as zbjId; a blank box stops before any
        // request is sent.
        if (StringUtils.isBlank(et2.getText().toString().trim())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddDYRoomActivity.this, "直播间信息不能为空！", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        String addRoomUrl = HttpPath.mcPath() + "/mc/zb/zbj/add";
        Map params = new HashMap();
        // businessId comes from the app's stored data and may be absent, in which case the blank
        // filter below drops it from the form.
        Object businessId = CacheInstance.getInstance().getStoredData(this, "businessId");
        params.put("businessId", businessId);
        params.put("zbjId", et2.getText().toString().trim());
        params.put("zbjName", zbjName);
        params.put("zbjType", StringUtils.isBlank(zbjType) ? "0" : zbjType);
        params.put("zbjAnchorId", zbjAnchorId);
        params.put("roomId", roomId);
        params.put("zbjUsername", zbjUsername);
        // Drops every blank or null value, so an anchor id left null (no anchor object on the
        // page) is simply not sent. ObjectUtils.toString turns null into "", which
        // StringUtils.isBlank treats as blank.
        params.values().removeIf(v -> StringUtils.isBlank(ObjectUtils.toString(v)));
        OkHttpHelper.getInstance(AddDYRoomActivity.this).post(
                addRoomUrl, params,
                new FBSimpleCallBack<ZbjRoomResult>(AddDYRoomActivity.this) {
                    @Override
                    public void onSuccess(Response response, ZbjRoomResult result) {
                        // The server's result code is compared ignoring case, so "success" also
                        // counts as success.
                        if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                            Toast.makeText(AddDYRoomActivity.this, "添加直播间成功", Toast.LENGTH_SHORT).show();
                            intent.setClass(AddDYRoomActivity.this, MainActivity.class);
                            // Reads businessId back from the filtered map, so the extra is null
                            // when no businessId was stored.
                            intent.putExtra("businessId", (String) params.get("businessId"));
                            startActivity(intent);
                            // Finishing removes this screen from the back stack after the handoff
                            // to MainActivity.
                            finish();
                        } else {
                            Toast.makeText(AddDYRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(Response response, int code, String msg,
                                        Exception e) {
                        // Server-side errors and transport failures (onFail) both end in the same
                        // failure toast; only the logging differs.
                        Log.i("Ex", msg + "," + e);
                        Toast.makeText(AddDYRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onFail(Request request, IOException e) {
                        e.printStackTrace();
                        Toast.makeText(AddDYRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestBefore(Request request) {

                    }
                });
    }

    /**
     * Runs the page fetch on a new thread for each click, because a network call on the UI thread
     * is not allowed. Every exit path either calls roomAdd once or posts a failure toast: blank
     * input, no roomId found, or any exception while fetching or parsing.
     */
    public void fetchRoomId() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EditText et2 = (EditText) findViewById(R.id.et2);
                    if (StringUtils.isBlank(et2.getText().toString().trim())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AddDYRoomActivity.this, "直播间信息不能为空！", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    String url = et2.getText().toString();
                    if (!url.startsWith("http")) {
                        url = "https://live.douyin.com/" + url;
                    }
                    // The 3000 ms timeout makes a slow page throw, and the catch below then shows
                    // the failure toast.
                    Connection.Response resp = Jsoup.connect(url).header("Cookie", " __live_version__=%221.1.1.6573%22; device_web_cpu_core=12; device_web_memory_size=8; live_can_add_dy_2_desktop=%220%22; csrf_session_id=YOUR_CSRF_SESSION_ID; __ac_nonce=YOUR_AC_NONCE; __ac_signature=YOUR_AC_SIGNATURE;")
                            .timeout(3000).execute();
                    Document doc = Jsoup.parse(resp.body());
                    Element body = doc.body();
                    Map<String, String> cookies = new HashMap<String, String>();
                    String ttwid = resp.cookie("ttwid");
                    cookies.put("ttwid", ttwid);
                    Elements scripts = body.getElementsByTag("script");
                    String roomId = null;
                    String bodyStr = body.toString();
                    // Scans body scripts in order and stops after the first one whose text
                    // mentions roomId.
                    for (int i = 0; i < scripts.size(); i++) {
                        Element script = scripts.get(i);
                        if (StringUtils.isNotBlank(script.html()) && script.html().indexOf("roomId") > 0) {
                            String scriptText = StringEscapeUtils.unescapeHtml3(script.html());
                            System.out.println(scriptText);
                            // Keeps what lies between the first "(" and the final character. For
                            // fn([0,"k{\"a\":1}ab"]) this gives [0,"k{\"a\":1}ab"], and element 1
                            // of that array is the string k{"a":1}ab.
                            scriptText = scriptText.substring(scriptText.indexOf("(") + 1, scriptText.length() - 1);
                            System.out.println(scriptText);
                            JSONArray array = JSONArray.parseArray(scriptText);
                            scriptText = (String) array.get(1);
                            // Cuts from the first "{" and drops the last two characters, so
                            // k{"a":1}ab becomes {"a":1}, the JSON object that is parsed next.
                            scriptText = scriptText.substring(scriptText.indexOf("{"), scriptText.length() -2);
                            System.out.println(scriptText);
                            JSONObject rootObject = JSONObject.parseObject(scriptText);
                            // fastjson's getJSONObject returns null for a missing key, so a page
                            // without the state.roomStore.roomInfo path throws
                            // NullPointerException, which the catch below turns into the failure
                            // toast.
                            roomId = rootObject.getJSONObject("state").getJSONObject("roomStore").getJSONObject("roomInfo").getString("roomId");
                            JSONObject odin = rootObject.getJSONObject("state").getJSONObject("userStore").getJSONObject("odin");
                            String userUniqueId = odin == null ? null : odin.getString("user_unique_id");
                            String id_str = null;
                            String title = rootObject.getJSONObject("state").getJSONObject("roomStore").getJSONObject("roomInfo").getJSONObject("room").getString("title");
                            JSONObject owner = rootObject.getJSONObject("state").getJSONObject("roomStore").getJSONObject("roomInfo").getJSONObject("room").getJSONObject("owner");
                            JSONObject anchor = rootObject.getJSONObject("state").getJSONObject("roomStore").getJSONObject("roomInfo").getJSONObject("anchor");
                            String nickname = null;
                            // With an anchor object, the id and nickname come from it. Otherwise
                            // the nickname comes from the room owner and id_str stays null, so
                            // roomAdd sends no zbjAnchorId.
                            if (anchor != null) {
                                id_str = anchor.getString("id_str");
                                nickname = anchor.getString("nickname");
                                String sec_uid = anchor.getString("sec_uid");
                                String url0 = anchor.getJSONObject("avatar_thumb").getJSONArray("url_list").getString(0);
                            }else {
                                nickname = owner.getString("nickname");
                                String sec_uid = owner.getString("sec_uid");
                                String url0 = owner.getJSONObject("avatar_thumb").getJSONArray("url_list").getString(0);
                            }

                            System.out.println(roomId + "," + userUniqueId + "," + id_str);
                            // Only the first matching script adds the room.
                            roomAdd(title, id_str, roomId, nickname);
                            break;
                        }
                    }
                    // Reached when no script matched, or when the matching script had no roomId
                    // value; either way the user sees the failure toast.
                    if (StringUtils.isBlank(roomId)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AddDYRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddDYRoomActivity.this, "添加直播间失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        t.start();
    }


    /**
     * Public with a View parameter, the shape a layout onClick attribute needs.
     */
    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
