/*
 * Shows the timed-reply entries of one script as a paged, pull-to-refresh list and lets the user
 * add, edit or delete them. Every load goes through getCollectSingleDetailsData, which reads the
 * shared page and ismore fields to decide whether to replace the list or append to it. Refresh,
 * returning from the editor with a refresh flag, and a successful delete all reset those fields to
 * page 1 before loading. Opening the editor is gated by a two-step permission flow kept in
 * allPermissionsGranted and getPermissionsIndex. Deleting a voice entry also starts a removal task
 * for each of its stored voice paths.
 */
package com.caldalor.zbj.activity.respset;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog.Builder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.AnQuanSetActivity;
import com.caldalor.zbj.activity.BaseActivity;
import com.caldalor.zbj.adapter.TimeScriptListAdapter;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.json.ZbScriptDetailListResult;
import com.caldalor.zbj.myView.HintDialog;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.refresh.PullToRefreshLayout;
import com.caldalor.zbj.service.DeleteOSSVoiceTask;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TimedResponseAvtivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener, View.OnClickListener {

    private PullToRefreshLayout ptrl;
    private ListView listView;
    /**
     * Backs the adapter directly, so every change here must be followed by notifyDataSetChanged on
     * timeScriptListAdapter.
     */
    private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<>();
    private int page = 1;
    private int pagesize = 10;
    /**
     * When false, the next successful load clears dataList before adding rows; when true, the rows
     * are appended to the current list.
     */
    private boolean ismore = false;
    HintDialog hintDialog = null;
    private TimeScriptListAdapter timeScriptListAdapter;
    private ZbScriptBean zbScriptBean;
    private ZbjInfoBean zbjInfo;
    private TextView isRecode;
    /**
     * Only ever assigned 0 in this class, so StartHintDialog shows the dialog on every call and
     * ShutHintDialog skips its timing branch.
     */
    private long sendDelayedBegin = 0;
    private long sendDelayedEnd = 0;
    private long delayedTimes = 0;
    private static Context context;
    private  static OkHttpHelper mHttpHelper;
    private View back;
    /**
     * Creates the dialog on first use, so it never returns null; later calls reuse the same
     * instance.
     */
    public HintDialog getHintDialog() {
        if (hintDialog == null)
            hintDialog = new HintDialog(this);
        return hintDialog;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_time);
        mHttpHelper=com.caldalor.zbj.okhttp.OkHttpHelper.getInstance(this);
        context = this;
        //检查是否已有所需权限
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        Log.i("进入页面检查权限的时候", allPermissionsGranted+"");
        Intent intent = getIntent();
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");

        ptrl = (PullToRefreshLayout) findViewById(R.id.script_time_refresh_view);
        // 刷新监听
        ptrl.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.script_time_content_view);
        // zbScriptBean must have come in the launching intent, because its script type is read
        // here; without it the screen fails to open.
        timeScriptListAdapter = new TimeScriptListAdapter(this, zbjInfo, dataList, zbScriptBean.getScriptType(), listView);
        listView.setAdapter(timeScriptListAdapter);
        isRecode = (TextView) findViewById(R.id.script_time_isRecode);
        back = findViewById(R.id.script_time_back);
        back.setOnClickListener(this);
        findViewById(R.id.script_time_newa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit(null,TimedResponseAvtivity.this);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Builder builder = new Builder(TimedResponseAvtivity.this);
                builder.setTitle("提示！");
                builder.setMessage("确定删除？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is the row index in dataList at long-click time, and the entry
                        // is read only when the user confirms.
                        timeScriptDel(dataList.get(position),TimedResponseAvtivity.this);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
                return true;
            }
        });

        try {
            // Loads page 1, since page starts at 1 and ismore at false.
            getCollectSingleDetailsData();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TimedResponseAvtivity", "TimedResponseAvtivity 异常" + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.script_time_back){
            finish();
        }
    }

    /**
     * The add button passes null for zbScriptBeanDetailBean, and the editor receives it as the
     * detail extra. The first call while permissions are missing asks the system for them. After a
     * denial, getPermissionsIndex is 1, so the next call instead offers to open AnQuanSetActivity.
     * context is cast to this activity, so callers must pass a TimedResponseAvtivity.
     */
    public void edit(ZbScriptDetailBean zbScriptDetailBean, Context context) {
        //没有足够权限
        if (!allPermissionsGranted &&getPermissionsIndex==0){
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            return;
        }else if(!allPermissionsGranted &&getPermissionsIndex==1){
            Builder builder = new Builder(TimedResponseAvtivity.this);
            builder.setTitle("提示！");
            builder.setMessage("获取权限失败，因此该功能无法使用。点击确定重新设置权限！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setClass(TimedResponseAvtivity.this, AnQuanSetActivity.class);
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
            return;
        }
        Intent intent = new Intent(context, TimeAddActivity.class);
        intent.putExtra("zbjInfo", TimedResponseAvtivity.this.zbjInfo);
        intent.putExtra("zbScriptBean", TimedResponseAvtivity.this.zbScriptBean);
        intent.putExtra("zbScriptDetailBean", zbScriptDetailBean);
        ((TimedResponseAvtivity) context).startActivityForResult(intent, 1002);
    }

    private static final int FILE_PICKER_REQUEST_CODE = 123;
    private static final int PERMISSION_REQUEST_CODE = 456;
    private boolean allPermissionsGranted = true;
    /**
     * 0 means permissions have not yet been refused in onRequestPermissionsResult, and 1 means
     * they have. Nothing in this class sets it back to 0.
     */
    private int getPermissionsIndex=0;
    private String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onRequestPermissionsResult(int requestCode , String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查第一个权限是否被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予
                allPermissionsGranted = true;
            } else {
                // 权限被拒绝
                allPermissionsGranted = false;
                getPermissionsIndex=1;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code comes back from AnQuanSetActivity. Only RECORD_AUDIO is rechecked, and
        // the system prompt is shown again if it is still missing.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = true;
            } else {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            }
        }
        // The editor reports through the "ref" extra. A blank value becomes "false", and
        // Boolean.parseBoolean accepts only "true" in any case. For example, "TRUE" reloads page
        // 1, while "yes" or a missing extra changes nothing.
        if (requestCode == 1002 && data != null) {
            try {
                String ref = data.getStringExtra("ref");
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
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        isRecode.setVisibility(View.GONE);
        // Empties the list right away, before the new page arrives, so the screen is blank while
        // the request is in flight.
        dataList.removeAll(dataList);
        timeScriptListAdapter.notifyDataSetChanged();
        ismore = false;
        page = 1;
        getCollectSingleDetailsData();
        // 刷新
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
        // The page number is raised before the request is sent; the success handler then appends
        // because ismore is true.
        page++;
        getCollectSingleDetailsData();
        // 加载更多
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    //获取定时回复列表
    private void getCollectSingleDetailsData() {
        StartHintDialog();
        String path = HttpPath.mcPath() + "/mc/zb/detail/list";
        Map<String, String> params = new HashMap<>();
        params.put("page",page + "");
        params.put("pageSize",pagesize + "");
        params.put("businessId", zbScriptBean.getBusinessId());
        params.put("scriptId",zbScriptBean.getId() + "");
        // The server's data type is chosen from the script type: script type "1" sends "4", and
        // any other value, including null, sends "1".
        params.put("dataType",("1".equals(zbScriptBean.getScriptType()) ? "4" : "1"));
        mHttpHelper.post(path, params, new FBSimpleCallBack<ZbScriptDetailListResult>(this) {

            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                ShutHintDialog();
                Toast.makeText(TimedResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailListResult result) {
                // The dialog closes on every answer; a failure says so.
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    ShutHintDialog();
                    if (!ismore) dataList.removeAll(dataList);
                    ZbScriptDetailListResult.DataBean resultData = result.getResultData();
                    // With ismore false the list was cleared just above, so page 1 replaces the
                    // list; with ismore true, for example page 2, the new rows follow those
                    // already shown.
                    dataList.addAll(resultData.getList());
                    timeScriptListAdapter.notifyDataSetChanged();
                    // Shows the blank-state view only when the combined list is empty after this
                    // page.
                    if (dataList.size() > 0)
                        findViewById(R.id.script_time_ll_blank).setVisibility(View.INVISIBLE);
                    else
                        findViewById(R.id.script_time_ll_blank).setVisibility(View.VISIBLE);
                } else {
                    ShutHintDialog();
                    Toast.makeText(TimedResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Response response, int code, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                ShutHintDialog();
                Toast.makeText(TimedResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void StartHintDialog() {
        if (sendDelayedBegin == 0) {
            getHintDialog().setTitle("正在获取列表信息...").show();
        }
    }

    private void ShutHintDialog() {
        if (sendDelayedBegin != 0) {
            // Keeps the elapsed time in whole seconds by integer division; for example, a begin of
            // 1000 ms and an end of 3500 ms gives 2. Both stamps are then cleared for the next
            // timing.
            sendDelayedEnd = System.currentTimeMillis();
            delayedTimes = (sendDelayedEnd - sendDelayedBegin) / 1000;
            sendDelayedEnd = 0;
            sendDelayedBegin = 0;
        }
        if (getHintDialog() != null)
            getHintDialog().dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the loading dialog when the screen leaves the foreground, so it is not left
        // showing over a paused activity.
        ShutHintDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any voice playback the adapter has started, before the screen goes away.
        timeScriptListAdapter.voicePause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Removes an entry by posting status "0" to the update endpoint, not by calling a separate
     * delete path. On failure or error, the outcome is only logged.
     */
    private void timeScriptDel(ZbScriptDetailBean zbScriptDetailBean,Context context) {
                String path = HttpPath.mcPath() + "/mc/zb/detail/update";
                Map<String, String> params = new HashMap<>();
                params.put("businessId", zbScriptDetailBean.getBusinessId());
                params.put("id",zbScriptDetailBean.getId() + "");
                params.put("status", "0");
               mHttpHelper.post(path, params, new FBSimpleCallBack<BaseResult>(context) {
                    @Override
                    public void onRequestBefore(Request request) {

                    }

                    @Override
                    public void onFail(Request request, IOException e) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onSuccess(Response response, BaseResult result) {
                        if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                            // Reloads from page 1 so the list reflects the server after the
                            // removal.
                            ismore = false;
                            page = 1;
                            getCollectSingleDetailsData();
                            // Voice entries have data type "1" and keep their paths as a JSON
                            // array. For example, a value of ["a.mp3","b.mp3"] starts two
                            // DeleteOSSVoiceTask runs, one per path, while a value not starting
                            // with "[" starts none.
                            if(StringUtils.isNotBlank(zbScriptDetailBean.getDataValue())&&"1".equals(zbScriptDetailBean.getDataType())&&zbScriptDetailBean.getDataValue().startsWith("[")){//语音
                                for (Object voicePath : JSON.parseArray(zbScriptDetailBean.getDataValue())) {
                                    new DeleteOSSVoiceTask(mHttpHelper,context,voicePath.toString()).execute();
                                }
                            }
                            Toast.makeText(context, "已删除", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "删除失败" + result.getResultMsg(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Response response, int code, String msg, Exception e) {
                        Log.i("Ex", msg + "," + e, e);
                    }
                });
    }
   
}
