/*
 * Shows and maintains the goods list of one live room, the ZbjInfoBean passed as the "zbjInfo"
 * extra. onCreate wires the pull-to-refresh layout and the adapter to the shared dataList, then
 * loads the list once. Pull-down and load-more both send the same POST again, and its success
 * handler refills dataList and tells the adapter. A loading dialog is opened before each list
 * request and closed by every answer path and by onPause. goodsDel posts a delete and, on success,
 * reloads the list.
 */
package com.caldalor.zbj.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.adapter.ZbjGoodsListAdapter;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.json.ZbjGoodsListResult;
import com.caldalor.zbj.myView.HintDialog;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.refresh.PullToRefreshLayout;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsListManageActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {
    private ListView listView;
    /**
     * Holds the most recently created instance so other code can reach it statically; it is set in
     * onCreate and not cleared here.
     */
    public static GoodsListManageActivity goodsListManageActivity;
    private ZbjGoodsListAdapter zbjGoodsListAdapter;
    /**
     * Shared with the adapter by reference, so every change here must be followed by
     * notifyDataSetChanged for the list to redraw.
     */
    private ArrayList<ZbjGoodsBean> dataList = new ArrayList<>();//显示数据集合
    private TextView isRecode;
    private PullToRefreshLayout ptrl;

    HintDialog hintDialog = null;
    /**
     * The dialog is shown only while this is 0, and ShutHintDialog resets it to 0; nothing here
     * sets it to anything else.
     */
    private long sendDelayedBegin = 0;
    private long sendDelayedEnd = 0;
    private long delayedTimes = 0;
    private OkHttpHelper mHttpHelper;

    /**
     * page and pagesize are not sent by the list request, which posts only businessId and zbjId.
     */
    private int page = 1;//取数据页码
    private int pagesize = 10;//取数据页数据量
    /**
     * When false, a successful answer replaces dataList instead of appending to it.
     */
    private boolean ismore = false;//区分刷新与加载更多取数据的操作方式
    private ZbjInfoBean zbjInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_zbjgoods);
        mHttpHelper = OkHttpHelper.getInstance(this);
        goodsListManageActivity = this;

        // Must be read before the adapter and the first request, which both use it; a missing
        // extra leaves it null, and the first request's getBusinessId call then throws into the
        // catch below.
        zbjInfo = (ZbjInfoBean) getIntent().getSerializableExtra("zbjInfo");

        ptrl = ((PullToRefreshLayout) findViewById(R.id.datalist_refresh_view));
        ptrl.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.datalist_content_view);
        zbjGoodsListAdapter = new ZbjGoodsListAdapter(this, dataList, zbjInfo);
        listView.setAdapter(zbjGoodsListAdapter);

        isRecode = (TextView) findViewById(R.id.datalist_isRecode);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Errors thrown while building the first request are logged instead of ending onCreate.
        try {
            getCollectSingleDetailsData();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ConfigRulesActivity", "ConfigRulesActivity 异常" + e.getMessage());
        }

    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        isRecode.setVisibility(View.GONE);
        //下拉刷新操作
        dataList.removeAll(dataList);
        zbjGoodsListAdapter.notifyDataSetChanged();
        ismore = false;
        page = 1;
        getCollectSingleDetailsData();
        // The refresh spinner is closed after a fixed 500 ms, whether or not the request has
        // answered by then.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 千万别忘了告诉控件刷新完毕了哦！
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // Sends the same request as a refresh; ismore is not set to true here, so a successful
        // answer still replaces dataList rather than adding a page.
        getCollectSingleDetailsData();
        // Closed after a fixed 1000 ms, independent of the network answer.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 千万别忘了告诉控件加载完毕了哦！
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Posts businessId and zbjId and shows the loading dialog first. The answer, or a failure,
     * dismisses it.
     */
    private void getCollectSingleDetailsData() {
        // Opened before the post so the dialog covers the whole round trip; each callback below
        // except onRequestBefore closes it.
        StartHintDialog();
        String requestURL = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsList";
        Map<String, String> params = new HashMap<>();
        params.put("businessId", zbjInfo.getBusinessId());
        // Concatenated with an empty string to turn the id into the String the params map needs.
        params.put("zbjId", "" + zbjInfo.getId());
        mHttpHelper.post(requestURL, params,
                new FBSimpleCallBack<ZbjGoodsListResult>(this) {
                    @Override
                    public void onSuccess(Response response, ZbjGoodsListResult result) {
                        // Compared ignoring case, so "success" also counts as a good answer.
                        if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                            ShutHintDialog();
                            if (!ismore) {
                                //手动重置02
                                dataList.removeAll(dataList);
                            }
                            // Appends the returned rows; with ismore false the list was emptied
                            // just above, so the result is exactly the server's list.
                            List<ZbjGoodsBean> list = result.getResultData().getList();
                            dataList.addAll(list);

                            zbjGoodsListAdapter.notifyDataSetChanged();//更新数据
                            listView.invalidateViews();
                            // The blank placeholder shows only when the list ended up empty, for
                            // example when 0 rows come back on a refresh.
                            if (dataList.size() > 0) {
                                findViewById(R.id.datalist_ll_blank).setVisibility(View.INVISIBLE);
                            } else {
                                findViewById(R.id.datalist_ll_blank).setVisibility(View.VISIBLE);
                            }
                        } else {
                            ShutHintDialog();
                            Toast.makeText(GoodsListManageActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Response response, int code, String msg, Exception e) {
                        // Error answers, non-success codes and transport failures all end the same
                        // way: dialog closed and the same failure toast.
                        Log.i("Ex", msg + "," + e);
                        ShutHintDialog();
                        Toast.makeText(GoodsListManageActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onFail(Request request, IOException e) {
                        ShutHintDialog();
                        Toast.makeText(GoodsListManageActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Creates the dialog on first use and reuses that one instance afterwards, so every show and
     * dismiss acts on the same dialog.
     */
    public HintDialog getHintDialog() {
        if (hintDialog == null) {
            hintDialog = new HintDialog(this);
        }
        return hintDialog;
    }

    private void StartHintDialog() {
        if (sendDelayedBegin == 0) {
            getHintDialog().setTitle("正在获取列表信息...").show();
        }
    }

    private void ShutHintDialog() {
        if (sendDelayedBegin != 0) {
            sendDelayedEnd = System.currentTimeMillis();
            // Elapsed time in whole seconds by integer division: a begin of 10000 ms and an end of
            // 13500 ms give 3500 / 1000 = 3.
            delayedTimes = (sendDelayedEnd - sendDelayedBegin) / 1000;

            // Both stamps go back to 0 so the next StartHintDialog shows the dialog again.
            sendDelayedEnd = 0;
            sendDelayedBegin = 0;
        }
        // getHintDialog creates the dialog when needed, so dismiss is reached even when nothing
        // was shown.
        if (getHintDialog() != null)
            getHintDialog().dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the loading dialog when the screen is left before the request has answered.
        ShutHintDialog();
    }

    //删除
    public void goodsDel(final ZbjGoodsBean zbjGoodsBean) {
        // Posts only the goods id; on success the list is reloaded, which opens the loading dialog
        // again, and the toast follows.
        String requestURL = HttpPath.mcPath() + "/mc/zb/goods/delGoods";
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + zbjGoodsBean.getId());
        mHttpHelper.post(requestURL, params,
                new FBSimpleCallBack<BaseResult>(this) {
                    @Override
                    public void onSuccess(Response response, BaseResult result) {
                        if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                            // Reloads from the server instead of removing the row locally, so the
                            // list matches what the server now holds.
                            getCollectSingleDetailsData();
                            Toast.makeText(GoodsListManageActivity.this, "已删除", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(GoodsListManageActivity.this, "删除失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Response response, int code, String msg, Exception e) {
                        // Unlike the list request, failures here only log or do nothing, and the
                        // user sees no message.
                        Log.i("Ex", msg + "," + e);
                    }

                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onFail(Request request, IOException e) {
                    }
                });
    }

}
