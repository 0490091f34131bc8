/*
 * Shows the reply settings of one script as four fixed rows, one per live-room event label
 * (entering the room, sending a gift, liking, following), loaded from a paged list request.
 * getCollectSingleDetailsData is the single loader. onCreate, pull-to-refresh, load-more,
 * returning activities, a successful add and a successful delete each set or advance page and
 * ismore and then call it. It shows the hint dialog, posts the query, rebuilds the four rows from
 * the answer and notifies the adapter, which shares dataList. Long-pressing a row asks for
 * confirmation, then deletes that entry on the server and reloads page 1.
 */
package com.caldalor.zbj.activity.respset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.BaseActivity;
import com.caldalor.zbj.adapter.SceneScriptListAdapter;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.json.ZbScriptDetailListResult;
import com.caldalor.zbj.json.ZbScriptResult;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own pull-to-refresh and click listener; page, pagesize and ismore are the paging
 * state that every call to the loader reads.
 */
public class SceneResponseAvtivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener, View.OnClickListener {

    private Context context;
    private OkHttpHelper mHttpHelper;
    private ListView listView;
    private PullToRefreshLayout ptrl;
    /**
     * Handed to the adapter by reference, so it is changed in place and never reassigned; each
     * change is followed by notifyDataSetChanged so the list shows it.
     */
    private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<>();
    private View back;
    private SceneScriptListAdapter sceneScriptListAdapter;
    private ZbScriptBean zbScriptBean;
    private ZbjInfoBean zbjInfo;

    /**
     * page starts at 1 and is set back to 1 before every full reload.
     */
    private int page = 1;
    private int pagesize = 10;
    /**
     * Tells the success handler whether to keep the earlier rows (true after load-more) or to
     * clear them first.
     */
    private boolean ismore = false;
    private TextView isRecode;

    HintDialog hintDialog = null;
    /**
     * Starts at 0 and ShutHintDialog sets it back to 0; StartHintDialog shows the dialog only
     * while it is 0.
     */
    private long sendDelayedBegin = 0L;
    private long sendDelayedEnd = 0L;
    private long delayedTimes = 0L;

    private AlertDialog sceneAddDialog = null;
    private AlertDialog.Builder builder = null;   //对话框
    private View view_custom;  //自定义风格


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_scene);

        mHttpHelper = OkHttpHelper.getInstance(this);
        context = this;
        Intent intent = this.getIntent();
        // Both extras are read by key; zbScriptBean supplies businessId, id and scriptType for
        // every request, so the starting intent must carry it.
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");

        ptrl = (PullToRefreshLayout) findViewById(R.id.script_scene_refresh_view);
        ptrl.setOnRefreshListener(this);


        listView = (ListView) findViewById(R.id.script_scene_content_view);
        sceneScriptListAdapter = new SceneScriptListAdapter(this, dataList, this.zbScriptBean, zbjInfo);

        listView.setAdapter(sceneScriptListAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, final int position, long id) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示！");
                builder.setMessage("清空数据内容？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // position is captured at the long press and read again when OK is tapped,
                        // so it indexes dataList as it stands at that moment.
                        scriptDel(dataList.get(position));
                    }
                });

                builder.setNegativeButton("取消", null);
                builder.create().show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        isRecode = (TextView) findViewById(R.id.script_scene_isRecode);

        back = findViewById(R.id.script_scene_back);
        back.setOnClickListener(this);

        builder = new AlertDialog.Builder(this);    //对话框
        view_custom = getLayoutInflater().inflate(R.layout.zb_script_scene_add, null, false);     //自定义风格
        builder.setView(view_custom);
        // Not cancelable, so the back key and outside touches leave it open; only the close and
        // cancel buttons or a successful save dismiss it.
        builder.setCancelable(false);
        sceneAddDialog = builder.create();

        view_custom.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sceneAddDialog.dismiss();
            }
        });

        view_custom.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scriptAdd();
            }
        });

        view_custom.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sceneAddDialog.dismiss();
            }
        });
        // The first load runs inside a try, so a failure while building the request, such as a
        // missing zbScriptBean, is logged instead of ending onCreate.
        try {
            getCollectSingleDetailsData();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SceneResponseAvtivity", "SceneResponseAvtivity 异常" + e.getMessage());
        }

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.script_scene_back:
                this.finish();
                break;
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        isRecode.setVisibility(View.GONE);

        // Empties the rows at once, so the list stays empty while the new page 1 loads.
        this.dataList.removeAll(this.dataList);
        sceneScriptListAdapter.notifyDataSetChanged();
        ismore = false;
        page = 1;
        getCollectSingleDetailsData();

        // The Handler is created on the main thread, so the callback runs there; the refresh
        // indicator stops after 500 ms whether or not the request has answered.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {

        ismore = true;
        // page is advanced before the call because the loader sends its current value; for
        // example, 1 becomes 2 and page 2 is requested.
        page++;
        getCollectSingleDetailsData();

        // Stops the load-more indicator after 1000 ms, independent of the request.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);

    }

    private void getCollectSingleDetailsData() {

        StartHintDialog();

        String url = HttpPath.mcPath() + "/mc/zb/detail/list";

        Map<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("pageSize", pagesize + "");
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId", zbScriptBean.getId() + "");
        // dataType is 2 when the script type is the string 0 and 5 for any other value, null
        // included; the add request uses the same rule.
        params.put("dataType", "0".equals(zbScriptBean.getScriptType()) ? "2" : "5");

        mHttpHelper.post(url, params, new FBSimpleCallBack<ZbScriptDetailListResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                ShutHintDialog();
                Toast.makeText(SceneResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailListResult result) {
                // The loading dialog is dismissed on every answer; a failure says so.
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    ShutHintDialog();
                    // After a load-more the old rows stay and the new slots are appended after
                    // them.
                    if (!ismore) {
                        dataList.removeAll(dataList);
                    }

                    // The slots come out in this fixed order, whatever the order of the returned
                    // list.
                    List<ZbScriptDetailBean> slots = new ArrayList<ZbScriptDetailBean>();

                    try {
                        // One placeholder instance is shared by all four slots until a matching
                        // entry replaces it.
                        ZbScriptDetailBean placeholder = SceneResponseAvtivity.this.createPlaceholderDetail(
                                params.get("businessId"), params.get("scriptId"), params.get("dataType")
                        );

                        ZbScriptDetailBean enterRoomSlot = new ZbScriptDetailBean();
                        enterRoomSlot.setData(placeholder);
                        enterRoomSlot.setDataKey("进入直播间");
                        slots.add(enterRoomSlot);

                        ZbScriptDetailBean giftSlot = new ZbScriptDetailBean();
                        giftSlot.setData(placeholder);
                        giftSlot.setDataKey("送了礼物");
                        slots.add(giftSlot);

                        ZbScriptDetailBean likeSlot = new ZbScriptDetailBean();
                        likeSlot.setData(placeholder);
                        likeSlot.setDataKey("点赞");
                        slots.add(likeSlot);

                        ZbScriptDetailBean followSlot = new ZbScriptDetailBean();
                        followSlot.setData(placeholder);
                        followSlot.setDataKey("关注");
                        slots.add(followSlot);

                        // The slots are in the list before this loop, so an exception
                        // while matching is caught below and the four slots are still appended,
                        // keeping whatever data was matched up to that point.
                        for (ZbScriptDetailBean current : result.getResultData().getList()) {
                            // Returned entries whose key matches no label are dropped, and if two
                            // entries share a label the later one wins; for example, two entries
                            // keyed with the like label leave the like slot holding the second.
                            for (ZbScriptDetailBean slot : slots) {
                                if (current.getDataKey().equals(slot.getDataKey()))
                                    slot.setData(current);
                            }
                        }

                    } catch (Exception e) {
                        Log.i("Exception", "对象转换失败异常");
                    }
                    dataList.addAll(slots);
                    sceneScriptListAdapter.notifyDataSetChanged();

                    // The blank view is shown only when no rows remain after the append.
                    if (dataList.size() > 0) {
                        findViewById(R.id.script_scene_ll_blank).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.script_scene_ll_blank).setVisibility(View.VISIBLE);
                    }

                } else {
                    ShutHintDialog();
                    Toast.makeText(SceneResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                ShutHintDialog();
                Toast.makeText(SceneResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Builds the shared placeholder data for empty slots, with the given scriptId.
     */
    private ZbScriptDetailBean createPlaceholderDetail(String businessId, String scriptId, String dataType) {

        ZbScriptDetailBean zbScriptDetailBean = new ZbScriptDetailBean();
        zbScriptDetailBean.setBusinessId(businessId);
        zbScriptDetailBean.setScriptId(scriptId);
        // Status is fixed at 1 and no id is set here.
        zbScriptDetailBean.setStatus("1");
        zbScriptDetailBean.setDataType(dataType);

        return zbScriptDetailBean;
    }

    /**
     * Created lazily on first use and reused afterwards, so callers never get null.
     */
    public HintDialog getHintDialog() {
        if (hintDialog == null) {
            hintDialog = new HintDialog(this);
        }
        return hintDialog;
    }

    private void StartHintDialog() {
        if (sendDelayedBegin == 0) {
            this.getHintDialog().setTitle("正在获取列表信息...").show();
        }
    }

    private void ShutHintDialog() {
        if (sendDelayedBegin != 0) {
            sendDelayedEnd = System.currentTimeMillis();
            // Elapsed whole seconds by integer division; for example, a begin of 10000 ms and an
            // end of 12500 ms give 2500 / 1000 = 2.
            delayedTimes = (sendDelayedEnd - sendDelayedBegin) / 1000;
            sendDelayedBegin = sendDelayedEnd = 0;
        }
        // getHintDialog creates the dialog when needed, so this check always passes and dismiss
        // runs on every call.
        if (this.getHintDialog() != null) {
            this.getHintDialog().dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the hint dialog whenever the activity leaves the foreground, even while a
        // request is still running.
        ShutHintDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1001 with any result data reloads from page 1, replacing the current rows.
        if ((requestCode == 1001) && (data != null)) {
            ismore = false;
            page = 1;
            getCollectSingleDetailsData();
        } else if ((requestCode == 1002) && (data != null)) {
            try {
                String ref = data.getStringExtra("ref");

                // A missing or blank ref is treated as false. parseBoolean accepts only true in
                // any letter case, so TRUE reloads and yes does not.
                if (!StringUtils.isBlank(ref)) {

                } else {
                    ref = "false";
                }
                boolean refresh = Boolean.parseBoolean(ref);
                if (refresh) {
                    ismore = false;
                    page = 1;
                    getCollectSingleDetailsData();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void scriptAdd() {

        EditText sceneText = (EditText) view_custom.findViewById(R.id.text_scene);


        // Only the trimmed text is checked, so whitespace-only input is rejected with a toast and
        // no request is sent.
        if (StringUtils.isBlank(sceneText.getText().toString().trim()) || StringUtils.isBlank(sceneText.getText().toString().trim())) {
            Toast.makeText(this, "脚本信息不能为空！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            String url = HttpPath.mcPath() + "/mc/zb/detail/add";

            Map<String, String> params = new HashMap<>();
            params.put("businessId", zbScriptBean.getBusinessId());
            params.put("scriptId", zbScriptBean.getId() + "");
            params.put("dataType", "0".equals(zbScriptBean.getScriptType()) ? "2" : "5");
            // The same trimmed text is sent as both dataKey and dataValue.
            params.put("dataKey", sceneText.getText().toString().trim());
            params.put("dataValue", sceneText.getText().toString().trim());


            mHttpHelper.post(url, params, new FBSimpleCallBack<ZbScriptResult>(this) {
                @Override
                public void onRequestBefore(Request request) {

                }

                @Override
                public void onFail(Request request, IOException e) {

                }

                @Override
                public void onSuccess(Response response, ZbScriptResult result) {
                    if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                        // Only a SUCCESS result closes the dialog and reloads page 1; any other
                        // result leaves the dialog open with the text kept.
                        sceneAddDialog.dismiss();
                        ismore = false;
                        page = 1;
                        getCollectSingleDetailsData();
                    }
                }


                @Override
                public void onError(Response response, int errorCode, String msg, Exception e) {
                    // Errors are only logged; the dialog stays open.
                    Log.i("Ex", msg + "," + e);
                }
            });

        }
    }


    private void scriptDel(ZbScriptDetailBean zbScriptDetailBean) {
        // Entries with id 0 get the cleared message at once and no delete request is sent.
        if (zbScriptDetailBean.getId() == 0) {
            Toast.makeText(this, "已清空", Toast.LENGTH_LONG).show();
            return;
        }

        String url = HttpPath.mcPath() + "/mc/zb/detail/del";

        Map<String, String> params = new HashMap<>();
        // businessId and id come from the row itself, not from zbScriptBean.
        params.put("businessId", zbScriptDetailBean.getBusinessId());
        params.put("id", zbScriptDetailBean.getId() + "");

        mHttpHelper.post(url, params, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {

            }

            @Override
            public void onSuccess(Response response, BaseResult result) {
                // On success paging is reset and page 1 is reloaded, so the cleared row goes back
                // to its label.
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    ismore = false;
                    page = 1;
                    getCollectSingleDetailsData();
                    Toast.makeText(SceneResponseAvtivity.this, "已清空", Toast.LENGTH_LONG).show();
                } else {
                    // The server's result message is appended to the failure text so the user sees
                    // the reason.
                    Toast.makeText(SceneResponseAvtivity.this, "清空内容失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }


            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
            }
        });
    }

}
