/*
 * Runs a QR-code login for a shop account and checks the resulting cookie against a room.
 * get_qrcode_token fetches a token and an image URL and sends them to the callback as code 101.
 * CheckQRCodeTask then runs check_qrcode off the main thread, and check_qrcode calls
 * get_redirect_url every 3 seconds for up to 60 seconds. Polling ends when a redirect URL arrives
 * and is sent as code 102, when closeCheckQrcodeEvent is called, or when the token is blank.
 * checkDouyinDianShangCookie validates a cookie string through the same callback. keepPolling is
 * the state that the polling thread shares with other callers.
 */
package com.caldalor.zbj.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.tool.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class DouyinDianshangAuthService {
    static Handler handler = new Handler(Looper.getMainLooper());

    public DouyinDianshangAuthService(ZbjInfoBean room, Context context, OkHttpHelper okHttpHelper) {
        this.room = room;
        this.context = context;
        this.mHttpHelper = okHttpHelper;
    }

    /**
     * The callback is optional; every send checks it for null, so with no callback set, messages
     * are dropped.
     */
    private DouyinDianshangAuthCallback douyinDianshangAuthCallback;

    public void setCallback(DouyinDianshangAuthCallback callback) {
        this.douyinDianshangAuthCallback = callback;
    }

    public ZbjInfoBean room;
    /**
     * volatile makes a write from another thread, such as closeCheckQrcodeEvent or
     * get_redirect_url, visible to the loop on the background thread.
     */
    private volatile boolean keepPolling = true;//停止或继续外循环
    public Context context;
    public OkHttpHelper mHttpHelper;

    //获取二维码编号
    public void get_qrcode_token() {
        // The headers map stays empty, so the request carries no extra headers.
        Map<String, Object> headers = new HashMap<>();
        String url = "https://open.douyin.com/oauth/get_qrcode/?scope=mobile,user_info,video.create,video.data&client_key=YOUR_CLIENT_KEY&next=https:%2F%2Fbuyin.jinritemai.com%2Faccount%2Fpage%2Fservice%2Flogin&state=douyin_sso&jump_type=h5&customize_params=%7B%22comment_id%22:%22%22,%22source%22:%22qr_only%22,%22not_skip_confirm%22:%22true%22,%22open_extra%22:%22%22%7D";
        HashMap<String, String> params = new HashMap<>();
        mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onSuccess(final Response response, JSONObject result) {
                Log.i("抖音电商", "get_qrcode_token==" + JSON.toJSONString(result));
                // Only the message "success" produces code 101; other replies, and failures sent
                // to the empty onFail, produce no message.
                if ("success".equals(result.getString("message"))) {
                    String qrcode_token = result.getJSONObject("data").getString("token");
                    String qrcode_index_url = result.getJSONObject("data").getString("qrcode_index_url");
                    JSONObject msg = new JSONObject();
                    msg.put("code", "101");
                    msg.put("qrcode_token", qrcode_token);
                    msg.put("qrcode_index_url", qrcode_index_url);
                    Log.i("抖音电商", "qrcode_index_url==" + qrcode_index_url);
                    if (douyinDianshangAuthCallback != null) {
                        Log.i("抖音电商", "发送二维码图==");
                        douyinDianshangAuthCallback.douyinDianshangAuthMsg(msg);//发送二维码图
                    }
                }
            }

            @Override
            public void onError(Response response, int errorCode, String pEx, Exception e) {
                Log.i("response.code()", "" + response.code());
            }
        });
    }

    public void closeCheckQrcodeEvent() {
        // The loop sees this after its current sleep and request, so it stops within about one
        // 3-second interval.
        keepPolling = false;
    }

    //多次检查二维码扫码结果，直到扫码通过、被停止或超时
    public String check_qrcode(String qrcode_token) {
        long startTime = System.currentTimeMillis(); // 记录开始时间
        // The first check runs only after a 3-second sleep, and 60000 / 3000 gives at most 20
        // checks; request time lowers that count.
        while (System.currentTimeMillis() - startTime < 60000L && keepPolling) {
            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
                // An interrupt comes out of doInBackground as a RuntimeException instead of
                // returning.
                throw new RuntimeException(e);
            }
            if (keepPolling) {
                Log.i("抖音电商", "循环check,是否扫码,qrcode_token =" + qrcode_token);
                get_redirect_url(qrcode_token);
            } else {
                return "执行结束";
            }
        }
        // Timeout and stop return the same string, so the caller cannot tell them apart.
        return "执行结束";
    }


    public void get_redirect_url(String qrcode_token) {
        if (StringUtils.isNotBlank(qrcode_token)) {
            HashMap param = new HashMap();
            HashMap heard = new HashMap();
            String url = "https://open.douyin.com/oauth/check_qrcode/?client_key=YOUR_CLIENT_KEY&scope=mobile,user_info,video.create,video.data&next=https:%2F%2Fbuyin.jinritemai.com%2Faccount%2Fpage%2Fservice%2Flogin&state=douyin_sso&token=" + qrcode_token + "&jump_type=h5&customize_params=%7B%22comment_id%22:%22%22,%22source%22:%22qr_only%22,%22not_skip_confirm%22:%22true%22,%22open_extra%22:%22%22%7D";
            // doHttpGet returns the body as a string, so the call blocks; this is why polling runs
            // inside CheckQRCodeTask.
            String response = HttpUtils.doHttpGet(url, param);
            Log.i("抖音电商", "扫码结果=" + response);
            // 出错时返回内容里没有 data
            JSONObject result = JSON.parseObject(response);
            // Each lookup is guarded, so an unparsable reply or a reply without data leads to a
            // blank url_str instead of an exception.
            JSONObject data = result == null ? null : result.getJSONObject("data");
            String url_str = data == null ? null : data.getString("redirect_url");
            if (StringUtils.isBlank(url_str)) {
                // With no redirect yet, polling continues unless closeCheckQrcodeEvent stopped it.
                return;
            } else {
                // The flag is cleared before the callback, so the while test fails on return and
                // no further request or sleep follows code 102.
                keepPolling = false;
                JSONObject msg = new JSONObject();
                msg.put("code", "102");
                msg.put("redirect_url", url_str);
                if (douyinDianshangAuthCallback != null) {
                    douyinDianshangAuthCallback.douyinDianshangAuthMsg(msg);
                }
            }
        } else {
            // A blank token stops polling; check_qrcode then exits at its next test.
            keepPolling = false;
        }
    }

    /**
     * Cookies and web storage are cleared for every WebView in the app, not just one page.
     */
    public static void clearCookies(Context context) {
        // Older API levels need CookieSyncManager created before its getInstance is used in the
        // else branch.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true); //允许接受cookie
        cookieManager.removeSessionCookie(); //移除session cookie

        // From API 22, removeAllCookies runs asynchronously with no callback here, and flush
        // writes the change to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            cookieManager.removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync(); //同步
        }

        // 清理localStorage
        WebStorage.getInstance().deleteAllData();
    }

    public void checkDouyinDianShangCookie(String cookieStr) {
        Map<String, Object> headers = new HashMap<>();
        // The cookie string is sent as the Cookie header exactly as given.
        headers.put("Cookie", cookieStr);
        String url = "https://buyin.jinritemai.com/api/anchor/livepc/playinfo";
        HashMap<String, String> params = new HashMap<>();
        mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onSuccess(final Response response, JSONObject result) {
                Log.i("获取cookie", "抖音电商cookie验证结果" + JSON.toJSONString(result));
                JSONObject msgOBJ = new JSONObject();
                // Codes sent: 5 not logged in (or any other reply without data), 4 nickname
                // differs from the room, 2 empty room_id, and 1 then 3 on success.
                if (!"用户未登录".equals(result.getString("msg")) && result.getJSONObject("data") != null) {
                    String room_id = result.getJSONObject("data").getString("room_id");
                    String nick_name = result.getJSONObject("data").getString("nick_name");
                    // The nickname must equal the room's username exactly, including letter case.
                    if (nick_name.equals(room.getZbjUsername())) {//验证直播间正确
                        if (StringUtils.isNotBlank(room_id)) {
                            msgOBJ.put("code", "1");
                            if (douyinDianshangAuthCallback != null) {
                                douyinDianshangAuthCallback.douyinDianshangAuthMsg(msgOBJ);
                            }
                            // The room object is changed in place, so callers holding it see the
                            // new room id.
                            room.setRoomId(room_id);
                            Toast.makeText(context, "授权成功！", Toast.LENGTH_SHORT).show();
                            //保存cookie
                            CacheInstance.getInstance().setStoredData(context, "douyinDianShangLoginCookie_" + room.getId(), cookieStr);
                            //更改授权按钮显示
                            msgOBJ.put("code", "3");
                            msgOBJ.put("cookieStr", cookieStr);
                            if (douyinDianshangAuthCallback != null) {
                                douyinDianshangAuthCallback.douyinDianshangAuthMsg(msgOBJ);
                            }
                            //清空历史商品列表
                            DouyinDianshangGoodsService douyinDianshangGoodsService = new DouyinDianshangGoodsService(context, mHttpHelper);
                            douyinDianshangGoodsService.updateRoomId(room);
                            //重新抓取商品列表
                            douyinDianshangGoodsService.getDydianshangGoods(cookieStr, room);
                        } else {
                            msgOBJ.put("code", "2");
                            if (douyinDianshangAuthCallback != null) {
                                douyinDianshangAuthCallback.douyinDianshangAuthMsg(msgOBJ);
                            }
                        }
                    } else {
                        msgOBJ.put("code", "4");
                        if (douyinDianshangAuthCallback != null) {
                            douyinDianshangAuthCallback.douyinDianshangAuthMsg(msgOBJ);
                        }
                    }
                } else {
                    //没登录，显示授权按钮
                    msgOBJ.put("code", "5");
                    if (douyinDianshangAuthCallback != null) {
                        douyinDianshangAuthCallback.douyinDianshangAuthMsg(msgOBJ);
                    }
                }
            }

            @Override
            public void onError(Response response, int errorCode, String pEx, Exception e) {
                Log.i("response.code()", "" + response.code());
            }
        });
    }

    //------------------抖音电商回复内容-----------------------------
    public void douYinDianshangReplyText(String desc, String reply, String cookie, EditText et) {
        // With desc "Ann" and reply "hi", the text becomes "@Ann hi"; a blank desc leaves the
        // reply unchanged.
        reply = StringUtils.isNotBlank(desc) ? "@" + desc + " " + reply : reply;
        // Uri.encode percent-encodes the text for the query string; the space in "@Ann hi" becomes
        // %20.
        String url = "https://buyin.jinritemai.com/api/anchor/comment/operate?operate_type=2&content=" + Uri.encode(reply);
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        HashMap<String, String> params = new HashMap<>();
        mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onSuccess(final Response response, JSONObject result) {
                // The input box is cleared only on success, so after a failure the typed text
                // stays.
                et.setText("");
            }

            @Override
            public void onError(Response response, int errorCode, String pEx, Exception e) {
                Log.i("response.code()", "" + response.code());
            }
        });
    }

    public interface DouyinDianshangAuthCallback {
        /**
         * The boolean result is ignored by every call in this class.
         */
        boolean douyinDianshangAuthMsg(JSONObject jsonObject);
    }


    //开启异步任务
    public class CheckQRCodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Resetting the flag first lets a task started after an earlier stop or success poll
            // again; params[0] must be the QR token.
            keepPolling = true;
            return check_qrcode(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The returned status string is not used.
            super.onPostExecute(result);
        }
    }

}
