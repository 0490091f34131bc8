/*
 * onCreate creates only the platform services that the room's type needs, so each later branch on
 * type uses the service that was built for it. Sign-in runs signIn, then showWebLogin or the type
 * "1" QR flow, then signedIn. signedIn stores the cookie under cookieKey() and starts that
 * platform's work. Services report back through the two callback interfaces, which post to the UI
 * thread before touching views. Messages collect in msgList and goods in goodsList, each with its
 * own adapter.
 */
package com.caldalor.zbj.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.R;
import com.caldalor.zbj.adapter.MyAdapter;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.ZbjGoodsListResult;
import com.caldalor.zbj.kuaishoufetch.service.FetchKs;
import com.caldalor.zbj.meituanfetch.MeiTuanFetchRoomService;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.service.BaseService;
import com.caldalor.zbj.service.DouyinDianshangAuthService;
import com.caldalor.zbj.service.DouyinDianshangGoodsService;
import com.caldalor.zbj.service.DouyinGoodsService;
import com.caldalor.zbj.service.SPHGoodsService;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The live-room screen. Extras: "roomInfo" (ZbjInfoBean) and "type" (zbjType: "0" Douyin, "1"
 * Douyin e-commerce, "2" Kuaishou, "3" Meituan, "4" WeChat Channels). It shows the room, its
 * messages and goods, signs in to the platform and sends replies.
 */
public class DouyinMessageHandleAvtivity extends BaseActivity implements
        MeiTuanFetchRoomService.MeiTuanAuthCallback, DouyinDianshangAuthService.DouyinDianshangAuthCallback {

    /**
     * room.getId() builds the stored-cookie keys and is sent with the goods request; getZbjId() is
     * shown on screen and given to the Kuaishou calls.
     */
    private ZbjInfoBean room;
    /**
     * Compared as "x".equals(type), so a null or unknown type matches none of the platform
     * branches in onCreate and creates no service.
     */
    private String type;
    private OkHttpHelper mHttpHelper;

    private TextView liveStatusTv;
    private TextView peopleTv;
    private TextView authTv;
    private EditText et;
    private ListView msgListView;

    // 消息列表，每行 {用户名, 内容}
    private final List<String[]> msgList = new ArrayList<>();
    private final List<ZbjGoodsBean> goodsList = new ArrayList<>();
    private BaseAdapter msgAdapter;
    private BaseAdapter goodsAdapter;

    /**
     * Each of these is created in onCreate only for its own type; the rest stay null.
     */
    private MeiTuanFetchRoomService meiTuanService;
    private DouyinDianshangAuthService dianshangAuthService;
    private DouyinDianshangGoodsService dianshangGoodsService;
    private DouyinGoodsService douyinGoodsService;
    private SPHGoodsService sphGoodsService;
    // 快手直播流id，取到之前为 null
    private String liveStreamId;

    /**
     * Kept so that opening a dialog again first dismisses the previous one, and so onDestroy can
     * close both.
     */
    private AlertDialog webDialog;
    private AlertDialog qrDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.douyin_message_handle);
        room = (ZbjInfoBean) getIntent().getSerializableExtra("roomInfo");
        type = getIntent().getStringExtra("type");
        mHttpHelper = OkHttpHelper.getInstance(this);
        initView();

        if ("3".equals(type)) {
            meiTuanService = new MeiTuanFetchRoomService(room, this, mHttpHelper);
            meiTuanService.setCallback(this);
            // With a stored cookie, listening starts at once; the sign-in result and room messages
            // then arrive through meituanAuthMsg.
            if (StringUtils.isBlank(storedCookie())) {
                authTv.setText("未授权，点击授权");
            } else {
                authTv.setText("授权检查中...");
                meiTuanService.meituanStartListening();
            }
        } else if ("2".equals(type)) {
            authTv.setText("直播间查询中...");
            // The room lookup runs on its own thread and hands its result back through
            // runOnUiThread. An exception or a missing "roomId" leaves id null, which
            // kuaishouRoomFetched shows as not live.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = null;
                    try {
                        id = FetchKs.kuaishouFetchRoomId(room.getZbjId()).get("roomId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    final String streamId = id;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            kuaishouRoomFetched(streamId);
                        }
                    });
                }
            }).start();
        } else if ("1".equals(type)) {
            dianshangAuthService = new DouyinDianshangAuthService(room, this, mHttpHelper);
            dianshangAuthService.setCallback(this);
            dianshangGoodsService = new DouyinDianshangGoodsService(this, mHttpHelper);
            String cookie = storedCookie();
            if (StringUtils.isBlank(cookie)) {
                authTv.setText("未授权，点击授权");
            } else {
                // The label stays on the checking text until douyinDianshangAuthMsg reports the
                // outcome of the cookie check.
                authTv.setText("授权检查中...");
                dianshangAuthService.checkDouyinDianShangCookie(cookie);
            }
        } else if ("0".equals(type)) {
            douyinGoodsService = new DouyinGoodsService(this, mHttpHelper);
            String cookie = storedCookie();
            if (StringUtils.isBlank(cookie)) {
                authTv.setText("未授权，点击授权");
            } else {
                // Douyin and WeChat Channels treat any stored cookie as signed in without checking
                // it, and fetch goods right away.
                authTv.setText("已授权");
                douyinGoodsService.goodsList(room, cookie);
            }
        } else if ("4".equals(type)) {
            sphGoodsService = new SPHGoodsService(this, mHttpHelper);
            String cookie = storedCookie();
            if (StringUtils.isBlank(cookie)) {
                authTv.setText("未授权，点击授权");
            } else {
                authTv.setText("已授权");
                sphGoodsService.sphGoodsList(room, cookie);
            }
        }
        // Only these three types have a branch in goodsPopup. The goods list loads whether or not
        // a cookie is stored, and Meituan and Kuaishou rooms get no goods list.
        if ("0".equals(type) || "1".equals(type) || "4".equals(type)) {
            loadGoods();
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.zbj_name_tv)).setText(room.getZbjName());
        ((TextView) findViewById(R.id.roomId)).setText("直播间ID：" + room.getZbjId());
        liveStatusTv = (TextView) findViewById(R.id.live_status);
        liveStatusTv.setText("未连接");
        peopleTv = (TextView) findViewById(R.id.onlinepeople_count);
        // A room without a count shows 0.
        setPeopleNumber(room.getRoomPeopleNumber() == null ? 0 : room.getRoomPeopleNumber());
        authTv = (TextView) findViewById(R.id.live_auth_check);
        authTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et = (EditText) findViewById(R.id.et);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        msgListView = (ListView) findViewById(R.id.douyiMsg);
        // Each message row is a two-item array, name then text, as addMsg builds it.
        msgAdapter = new MyAdapter<String[]>(msgList, R.layout.msg_item) {
            @Override
            public void bindView(ViewHolder holder, String[] row) {
                holder.setText(R.id.txt_name, row[0]).setText(R.id.content, row[1]);
            }
        };
        msgListView.setAdapter(msgAdapter);

        ListView goodsListView = (ListView) findViewById(R.id.goodsListView);
        goodsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return goodsList.size();
            }

            @Override
            public Object getItem(int position) {
                return goodsList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only a new one is inflated. The click listener is
                // set again every time, so a recycled row opens the goods item now at its
                // position.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_goods, parent, false);
                }
                final ZbjGoodsBean goods = goodsList.get(position);
                ((TextView) convertView.findViewById(R.id.goods_name)).setText(goods.getSource());
                ((TextView) convertView.findViewById(R.id.goods_price)).setText("¥" + goods.getActualAmount());
                convertView.findViewById(R.id.popupButton1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goodsPopup(goods);
                    }
                });
                return convertView;
            }
        };
        goodsListView.setAdapter(goodsAdapter);
    }

    /** The key each platform's service reads the stored cookie under. */
    private String cookieKey() {
        if ("3".equals(type)) {
            return "meituanLoginCookie_" + room.getId();
        } else if ("2".equals(type)) {
            // This key is built from liveStreamId, not the room id, so a cookie belongs to one
            // live stream, and a new stream id looks up a different key.
            return "kuaishouLoginCookie_" + liveStreamId;
        } else if ("1".equals(type)) {
            return "douyinDianShangLoginCookie_" + room.getId();
        } else if ("4".equals(type)) {
            // The WeChat Channels cookie sits under "ck" plus the room id; signedIn stores the
            // live's objectId under "oi" plus the same id.
            return "ck" + room.getId();
        }
        return "douyinLoginCookie_" + room.getId();
    }

    private String storedCookie() {
        return CacheInstance.getInstance().getStoredData(this, cookieKey());
    }

    private void setPeopleNumber(int number) {
        peopleTv.setText("在线人数：" + number);
    }

    private void addMsg(String name, String text) {
        // Nulls become "", so bindView always gets two strings; setSelection then scrolls to the
        // newest row.
        msgList.add(new String[]{name == null ? "" : name, text == null ? "" : text});
        msgAdapter.notifyDataSetChanged();
        msgListView.setSelection(msgList.size() - 1);
    }

    // ------------------------------ 授权 ------------------------------

    private void signIn() {
        // Douyin e-commerce signs in with a QR code instead of a web page; the reply with code
        // "101" opens the QR dialog.
        if ("1".equals(type)) {
            authTv.setText("获取授权二维码...");
            dianshangAuthService.get_qrcode_token();
        } else if ("3".equals(type)) {
            showWebLogin("https://mlive.meituan.com/", "https://mlive.meituan.com");
        } else if ("2".equals(type)) {
            // Sign-in is refused until the stream id is known, because the Kuaishou cookie key is
            // built from it.
            if (StringUtils.isBlank(liveStreamId)) {
                Toast.makeText(this, "直播间未开播，无法授权", Toast.LENGTH_SHORT).show();
                return;
            }
            showWebLogin("https://live.kuaishou.com/", "https://live.kuaishou.com");
        } else if ("4".equals(type)) {
            showWebLogin("https://channels.weixin.qq.com/", "https://channels.weixin.qq.com");
        } else {
            showWebLogin("https://eos.douyin.com/", "https://eos.douyin.com");
        }
    }

    /**
     * Opens the platform's page in a WebView; on confirm the cookie the page left for cookieUrl is
     * read and handed on.
     */
    private void showWebLogin(String url, final String cookieUrl) {
        // Dismissing first means only one login dialog is ever shown.
        if (webDialog != null) {
            webDialog.dismiss();
        }
        View view = getLayoutInflater().inflate(R.layout.webtest, null);
        final WebView webView = (WebView) view.findViewById(R.id.web_test);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // CookieManager is shared by every WebView in the app, so the cookies that the login page
        // sets can be read back on confirm with getCookie(cookieUrl).
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.loadUrl(url);
        webDialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webDialog.dismiss();
            }
        });
        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCookie returns every cookie for that URL joined into one "name=value;
                // name2=value2" string, or null if there are none.
                String cookie = CookieManager.getInstance().getCookie(cookieUrl);
                if (StringUtils.isBlank(cookie)) {
                    Toast.makeText(DouyinMessageHandleAvtivity.this, "未获取到登录信息，请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                webDialog.dismiss();
                // getUrl gives the page the WebView has reached after any redirects, not the url
                // it was opened with.
                signedIn(cookie, webView.getUrl());
            }
        });
        webDialog.show();
    }

    /** pageUrl: the address the sign-in page has reached (WeChat Channels: its objectId is the live's). */
    private void signedIn(String cookie, String pageUrl) {
        if ("1".equals(type)) {
            // 校验通过后由授权服务保存 cookie
            authTv.setText("授权检查中...");
            dianshangAuthService.checkDouyinDianShangCookie(cookie);
            return;
        }
        CacheInstance cache = CacheInstance.getInstance();
        // The cookie is saved before any platform work starts, so storedCookie() in send and the
        // next onCreate both find it.
        cache.setStoredData(this, cookieKey(), cookie);
        if ("3".equals(type)) {
            authTv.setText("授权检查中...");
            meiTuanService.meituanStartListening();
        } else if ("2".equals(type)) {
            startKuaishou(cookie);
        } else if ("4".equals(type)) {
            // For example, a page ending in "?objectId=123" stores "123". With no such parameter,
            // or no page URL, null is stored, which removes the key.
            cache.setStoredData(this, "oi" + room.getId(), pageUrl == null ? null : Uri.parse(pageUrl).getQueryParameter("objectId"));
            authTv.setText("已授权");
            sphGoodsService.sphGoodsList(room, cookie);
        } else {
            authTv.setText("已授权");
            douyinGoodsService.goodsList(room, cookie);
        }
    }

    // ------------------------------ 快手 ------------------------------

    private void kuaishouRoomFetched(String streamId) {
        // Stored before the blank check, because cookieKey() and send both read it.
        liveStreamId = streamId;
        if (StringUtils.isBlank(streamId)) {
            liveStatusTv.setText("未开播");
            authTv.setText("直播间未开播");
            return;
        }
        liveStatusTv.setText("直播中");
        // This read must come after liveStreamId is set, since the Kuaishou key depends on it.
        String cookie = storedCookie();
        if (StringUtils.isBlank(cookie)) {
            authTv.setText("未授权，点击授权");
        } else {
            startKuaishou(cookie);
        }
    }

    private void startKuaishou(final String cookie) {
        // The label is set before the listener starts; an error inside the thread is only printed.
        authTv.setText("已授权");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FetchKs.kuaishouStartListening(room.getZbjId(), cookie);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // ------------------------------ 发送 ------------------------------

    private void send() {
        String text = et.getText().toString().trim();
        if (StringUtils.isBlank(text)) {
            Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
            return;
        }
        String cookie = storedCookie();
        // Only Douyin e-commerce and Meituan need a stored cookie before sending. Kuaishou learns
        // this from the reply callback, and Douyin and WeChat Channels have no reply path here.
        if (("1".equals(type) || "3".equals(type)) && StringUtils.isBlank(cookie)) {
            Toast.makeText(this, "未授权，请先授权", Toast.LENGTH_SHORT).show();
            return;
        }
        if ("3".equals(type)) {
            meiTuanService.replyUserText("", text, et);
        } else if ("2".equals(type)) {
            if (StringUtils.isBlank(liveStreamId)) {
                Toast.makeText(this, "直播间未开播", Toast.LENGTH_SHORT).show();
                return;
            }
            FetchKs.replyText(this, liveStreamId, "", "", text, new SPHMsgCallback() {
                @Override
                public void onMsg(String[] msg) {
                    // A null reply is shown as not signed in; any other reply clears the input and
                    // reports success.
                    if (msg == null) {
                        Toast.makeText(DouyinMessageHandleAvtivity.this, "未授权，请先授权", Toast.LENGTH_SHORT).show();
                    } else {
                        et.setText("");
                        Toast.makeText(DouyinMessageHandleAvtivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if ("1".equals(type)) {
            dianshangAuthService.douYinDianshangReplyText("", text, cookie, et);
        } else {
            Toast.makeText(this, "该直播间暂不支持发送回复", Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------ 商品 ------------------------------

    private void loadGoods() {
        Map<String, String> params = new HashMap<>();
        // businessId is taken from the room, not from the stored data. zbjId is the room's own id
        // turned into text, for example 42 becomes "42".
        params.put("businessId", room.getBusinessId());
        params.put("zbjId", room.getId() + "");
        mHttpHelper.post(HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsList", params, new FBSimpleCallBack<ZbjGoodsListResult>(this) {
            @Override
            public void onSuccess(Response response, ZbjGoodsListResult result) {
                // Clearing first makes a reload replace the list instead of adding to it; a result
                // with no data leaves the list empty.
                goodsList.clear();
                if (result.getResultData() != null && result.getResultData().getList() != null) {
                    goodsList.addAll(result.getResultData().getList());
                }
                goodsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Response response, int code, String message, Exception e) {
                // Errors are only logged, and the goods list keeps what it had before.
                Log.i("response.code()", response.code() + "");
            }

            @Override
            public void onFail(Request request, IOException e) {
            }

            @Override
            public void onRequestBefore(Request request) {
            }
        });
    }

    private void goodsPopup(ZbjGoodsBean goods) {
        // Each goods service gets the item's card id and the room. The other types have no branch,
        // so a tap does nothing.
        if ("1".equals(type)) {
            dianshangGoodsService.goodsPopup(goods.getCardId(), room);
        } else if ("0".equals(type)) {
            douyinGoodsService.goodsPopup(goods.getCardId(), room);
        } else if ("4".equals(type)) {
            sphGoodsService.sphGoodsPopup(goods.getCardId(), room);
        }
    }

    // ------------------------------ 回调 ------------------------------

    /**
     * Meituan: auth states, connection states and room messages. Called from HTTP callbacks and
     * from the socket's thread.
     */
    @Override
    public boolean meituanAuthMsg(JSONObject msg) {
        // The four fields are read before posting to the UI thread, because this may run on the
        // socket's thread.
        final String code = msg.getString("code");
        final String text = msg.getString("msg");
        final String userName = msg.getString("userName");
        final String onlineCount = msg.getString("onlineCount");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "check_success" marks the account signed in. Other "check_" codes show the
                // message text, and "check_003" also marks the room not live. "999" and "991" only
                // change the live status, and any other code is a room message.
                if ("check_success".equals(code)) {
                    authTv.setText("已授权");
                } else if (code.startsWith("check_")) {
                    authTv.setText(text);
                    if ("check_003".equals(code)) {
                        liveStatusTv.setText("未开播");
                    }
                } else if ("999".equals(code)) {
                    liveStatusTv.setText("直播中");
                } else if ("991".equals(code)) {
                    liveStatusTv.setText("连接断开");
                } else {
                    addMsg(userName, text);
                    // A code "5" message with a numeric onlineCount, for example "128", updates
                    // the room to 128, the label, and through BaseService the stored count. An
                    // empty or non-numeric value is skipped.
                    if ("5".equals(code) && StringUtils.isNumeric(onlineCount)) {
                        room.setRoomPeopleNumber(Integer.valueOf(onlineCount));
                        setPeopleNumber(room.getRoomPeopleNumber());
                        BaseService.refreshRoomPeopleNumber(room, DouyinMessageHandleAvtivity.this);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Douyin e-commerce: QR sign-in (101, 102) and the cookie check (1 to 5). 102 comes from the
     * polling thread.
     */
    @Override
    public boolean douyinDianshangAuthMsg(JSONObject jsonObject) {
        final String code = jsonObject.getString("code");
        final String qrcodeToken = jsonObject.getString("qrcode_token");
        final String qrcodeIndexUrl = jsonObject.getString("qrcode_index_url");
        final String redirectUrl = jsonObject.getString("redirect_url");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case "101":
                        authTv.setText("请扫码授权");
                        showQrDialog(qrcodeIndexUrl);
                        // Polling for the QR scan runs in a CheckQRCodeTask bound to this auth
                        // service, so closeCheckQrcodeEvent on the same service can stop it.
                        dianshangAuthService.new CheckQRCodeTask().execute(qrcodeToken);
                        break;
                    case "102":
                        if (qrDialog != null) {
                            qrDialog.dismiss();
                        }
                        // Closing the QR dialog also stops polling through its dismiss listener.
                        // On confirm, the web login calls signedIn, which sends type "1" back to
                        // checkDouyinDianShangCookie, and the result returns here as codes 1 to 5.
                        // Any code not listed changes nothing.
                        showWebLogin(redirectUrl, "https://buyin.jinritemai.com");
                        break;
                    case "1":
                        authTv.setText("授权成功");
                        liveStatusTv.setText("直播中");
                        break;
                    case "2":
                        authTv.setText("账号未开播，请先去开播");
                        liveStatusTv.setText("未开播");
                        break;
                    case "3":
                        authTv.setText("已授权");
                        break;
                    case "4":
                        authTv.setText("授权账号与直播间不一致，请重新授权");
                        break;
                    case "5":
                        authTv.setText("未登录，点击授权");
                        break;
                }
            }
        });
        return true;
    }

    private void showQrDialog(String qrcodeIndexUrl) {
        if (qrDialog != null) {
            qrDialog.dismiss();
        }
        View view = getLayoutInflater().inflate(R.layout.auth_scan_login, null);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        // A plain WebViewClient keeps the QR page inside the WebView instead of passing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(qrcodeIndexUrl);
        qrDialog = new AlertDialog.Builder(this).setView(view).create();
        // 关闭二维码即停止轮询
        qrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dianshangAuthService.closeCheckQrcodeEvent();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrDialog.dismiss();
            }
        });
        qrDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The Meituan socket is closed here. Dismissing the QR dialog also fires its listener,
        // which stops any QR polling still running.
        if (meiTuanService != null) {
            meiTuanService.closeMeituanWebSocket();
        }
        if (qrDialog != null) {
            qrDialog.dismiss();
        }
        if (webDialog != null) {
            webDialog.dismiss();
        }
        super.onDestroy();
    }
}
