/*
 * Shows one script's reply entries in a paged pull-to-refresh list, lets the user pick a reply
 * order rule with two radio buttons, and, under the second rule, reorder rows by long-press drag.
 * Every change is posted to the server: rule switches go to sortUpdate, and each row's new
 * position after a drop goes to detail/update. getCollectSingleDetailsData fills dataList from the
 * page and ismore fields and syncs the radios to the server's rule. Adding or editing an entry
 * opens SortAddActivity, and only after the recording and storage permissions pass a two-stage
 * request flow; its result can trigger a reload from page 1. scriptDel marks an entry deleted and
 * removes its voice files.
 */
package com.caldalor.zbj.activity.respset;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.AnQuanSetActivity;
import com.caldalor.zbj.activity.BaseActivity;
import com.caldalor.zbj.adapter.SortScriptListAdapter;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SortResponseAvtivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

    /**
     * Holds the most recently created instance; onCreate overwrites it each time.
     */
    public static SortResponseAvtivity sortResponseAvtivity;
    private SortScriptListAdapter sortScriptListAdapter;

    private List<ZbScriptDetailBean> dataList = new ArrayList<>();
    private static Context context;
    private PullToRefreshLayout ptrl;
    private ListView listView;
    private static final int FILE_PICKER_REQUEST_CODE = 123;
    private ZbjInfoBean zbjInfo;
    /**
     * Written by the long-click handler and read by the drop handler, because the drag carries an
     * empty clip and the drop has no other way to know which row started.
     */
    private int dragIndex = 0;
    /**
     * One-based page requested next; onLoadMore increments it, while refresh, deletion and a
     * refreshing edit result reset it to 1.
     */
    private int page = 1;
    private int pagesize = 10;
    /**
     * False makes a successful response replace dataList; true appends the page to it.
     */
    private boolean ismore = false;
    /**
     * Created lazily by getHintDialog and reused for every wait.
     */
    HintDialog hintDialog = null;
    /**
     * A nonzero value marks a timed wait; ShutHintDialog turns it into whole elapsed seconds in
     * delayedTimes and zeroes both markers.
     */
    private long sendDelayedBegin = 0;
    private long sendDelayedEnd = 0;
    private long delayedTimes = 0;
    private TextView isRecode;
    private static OkHttpHelper mHttpHelper;
    private RadioButton sortRadio1;
    private RadioButton sortRadio2;
    private ZbScriptBean zbScriptBean;

    // 权限请求状态
    private boolean allPermissionsGranted = true;
    /**
     * Stays 0 until a permission request comes back denied, then 1, which switches edit from
     * asking again to offering the settings screen.
     */
    private int getPermissionsIndex = 0;
    // 权限请求的权限列表和请求码
    private static final int PERMISSION_REQUEST_CODE = 456;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_sort);
        mHttpHelper = OkHttpHelper.getInstance(this);
        context = this;
        sortResponseAvtivity = this;
        Intent intent = getIntent();
        // The launching intent must carry "zbScriptBean"; without it getScriptType throws when the
        // adapter is built below, and the radio handlers and requests would fail too.
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");

        // Stops at the first permission that is missing, so one missing permission is enough to
        // make edit start the request flow.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
        Log.i("进入页面检查权限的时候",allPermissionsGranted+"");

        sortRadio1 = (RadioButton) this.findViewById(R.id.sort_radio1);
        sortRadio2 = (RadioButton) this.findViewById(R.id.sort_radio2);

        sortRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking the other button by hand keeps only one rule shown; the request below
                // is sent on every click, even when this button was already checked.
                if(sortRadio2.isChecked()){
                    sortRadio2.setChecked(false);
                    sortRadio1.setChecked(true);
                }
                replyOrderRuleUpdate(zbScriptBean, "0");
            }
        });

        sortRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortRadio1.isChecked()){
                    sortRadio1.setChecked(false);
                    sortRadio2.setChecked(true);
                }
                replyOrderRuleUpdate(zbScriptBean, "1");
            }
        });

        // Pulling down calls onRefresh and pulling up calls onLoadMore on this activity.
        ptrl = (PullToRefreshLayout) findViewById(R.id.script_time_refresh_view);
        ptrl.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.script_time_content_view);
        // The adapter receives dataList, so the fetch callback fills this list and then calls
        // notifyDataSetChanged on the adapter.
        sortScriptListAdapter = new SortScriptListAdapter(this, zbjInfo, dataList, zbScriptBean.getScriptType(), listView);
        listView.setAdapter(sortScriptListAdapter);

        isRecode = (TextView) this.findViewById(R.id.script_time_isRecode);

        //返回按钮
        findViewById(R.id.script_time_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SortResponseAvtivity.this.finish();
            }
        });

        //添加按钮
        findViewById(R.id.script_time_newa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null as the entry starts SortAddActivity without an existing entry to
                // edit.
                edit(null, SortResponseAvtivity.this);
            }
        });

        //长按排序，仅在选中自定义排序时可拖动
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Under the first rule the long press is still consumed (returns true), so no drag
                // starts and no normal click follows.
                if (sortRadio2.isChecked()){
                    dragIndex = position;//记录拖动的索引
                    // The view itself is passed as local state, but the drop handler relies on
                    // dragIndex instead.
                    view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
                }
                return true;
            }
        });

        //拖动排序
        listView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                // Only the final drop is handled; start, location and end events are accepted with
                // true so the drop still arrives.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    if(sortRadio2.isChecked()) {
                        //拖动的索引
                        System.out.println("拖动元素：dragIndex===" + dragIndex);
                        System.out.println(event.getX());
                        System.out.println(event.getY());
                        //要交换的索引
                        int dropIndex = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        System.out.println("交换元素：dropIndex===" + dropIndex);
                        // pointToPosition gives INVALID_POSITION when the point is between rows,
                        // so the gap lookup tries to pick the row above instead.
                        if (dropIndex == AdapterView.INVALID_POSITION) {

                            // 使用自定义方法手动计算要交换的位置
                            dropIndex = calculateDropIndex(listView, (int) event.getX(), (int) event.getY());
                            System.out.println("重新结算后的交换位置：dropIndex===" + dropIndex);
                        }

                        //如果不相等，进行元素交换并刷新列表
                        if (dropIndex != dragIndex && dropIndex != AdapterView.INVALID_POSITION) {
                            //获取拖动的对象
                            ZbScriptDetailBean script = sortScriptListAdapter.getItem(dragIndex);
                            //删除拖动的对象
                            sortScriptListAdapter.remove(script);
                            //将拖动的对象添加到拖动后的位置
                            sortScriptListAdapter.add(dropIndex, script);

                            //遍历所有元素，重新排序
                            for (int i = 0; i < sortScriptListAdapter.getCount(); i++) {
                                ZbScriptDetailBean scriptDetailBean = sortScriptListAdapter.getItem(i);
                                scriptDropUpdate(scriptDetailBean,i);
                            }

                        }
                    }
                }
                return true;
            }
        });

        try {
            getCollectSingleDetailsData();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SortResponseAvtivity","SortResponseAvtivity 异常"+e.getMessage());
        }
    }

    /**
     * 不精准的方法，当触摸位置落在两个item之间的空隙时，返回上方item的索引值
     * @param listView
     * @param x  距离左边的位置
     * @param y
     * @return
     */
    private int calculateDropIndex(ListView listView, int x, int y) {
        // Returned as is when the point lies above the first visible row, below the last one, or
        // inside a row, and also when fewer than two rows are visible.
        int dropIndex = AdapterView.INVALID_POSITION;
        int firstVisiblePosition = listView.getFirstVisiblePosition();

        // Walks adjacent pairs of visible children; child indexes count from the first visible
        // row, not from the adapter's start.
        for (int i = 0; i < listView.getChildCount() - 1; i++) {
            View firstChild = listView.getChildAt(i);
            View secondChild = listView.getChildAt(i + 1);

            if (firstChild != null && secondChild != null) {
                int firstTop = firstChild.getTop();
                int firstBottom = firstChild.getBottom();
                int secondTop = secondChild.getTop();
                int secondBottom = secondChild.getBottom();

                // The gap is strict on both sides, so a y equal to a row's edge does not match.
                if (y > firstBottom && y < secondTop) {
                    // 计算出手动计算的要交换的位置
                    dropIndex = firstVisiblePosition + i ;
                    break;
                }
            }
        }

        return dropIndex;
    }


    public void edit(ZbScriptDetailBean zbScriptDetailBean,Context context) {

        // The first denial path: ask the system for both permissions and wait for
        // onRequestPermissionsResult; the edit the user tapped is not resumed afterwards.
        if (!allPermissionsGranted && getPermissionsIndex == 0){
            ActivityCompat.requestPermissions(SortResponseAvtivity.this, permissions, PERMISSION_REQUEST_CODE);
            return;
        }else if(!allPermissionsGranted && getPermissionsIndex == 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(SortResponseAvtivity.this);
            builder.setTitle("提示！");
            builder.setMessage("获取权限失败，因此该功能无法使用。点击确定重新设置权限！");
            // 设置按钮点击事件
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setClass(SortResponseAvtivity.this, AnQuanSetActivity.class);
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                }
            });

            builder.setNegativeButton("取消", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        // Reached only when permissions count as granted; a null zbScriptDetailBean puts a null
        // extra.
        Intent intent = new Intent(context, SortAddActivity.class);
        intent.putExtra("zbjInfo", zbjInfo);
        intent.putExtra("zbScriptBean", zbScriptBean);
        intent.putExtra("zbScriptDetailBean", zbScriptDetailBean);
        ((SortResponseAvtivity) context).startActivityForResult(intent, 1002);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denial sets getPermissionsIndex to 1, and nothing in this class sets it back to 0.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查权限请求的结果: every permission asked for must be granted
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // 所有权限已经被授予
                allPermissionsGranted = true;
            } else {
                // 权限请求被拒绝
                allPermissionsGranted = false;
                //用户拒绝授权，再次校验时尝试主动让用户开启功能
                getPermissionsIndex = 1;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only RECORD_AUDIO is checked when coming back from the settings screen; if it is
            // still missing, the system request is made again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = true;
            } else {
                ActivityCompat.requestPermissions(SortResponseAvtivity.this, permissions, PERMISSION_REQUEST_CODE);
            }
        }
        // SortAddActivity reports through a string extra "ref". A missing or blank value counts as
        // "false", and parseBoolean ignores case, so only "true" in any case reloads page 1.
        if (requestCode == 1002) {
            if (data != null) {
                try {
                    String ref = data.getStringExtra("ref");
                    if (StringUtils.isBlank(ref)) {
                        ref = "false";
                    }
                    boolean refresh = Boolean.parseBoolean(ref);
                    if (refresh) {
                        this.ismore = false;
                        this.page = 1;
                        getCollectSingleDetailsData();
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // The blank placeholder view is not touched here; the fetch result decides whether it
        // shows.
        isRecode.setVisibility(View.GONE);
        // Emptying the list and notifying before the request clears the old rows at once instead
        // of after the response.
        dataList.removeAll(dataList);
        sortScriptListAdapter.notifyDataSetChanged();
        this.ismore = false;
        this.page = 1;
        getCollectSingleDetailsData();
        // 下拉刷新操作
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
        this.ismore = true;
        // Example: after two load-mores from a fresh list, page is 3 and the request asks for rows
        // 21 to 30 at pageSize 10.
        this.page++;
        getCollectSingleDetailsData();
        // 加载操作
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 千万别忘了告诉控件加载完毕了哦！
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }


    /*===DATA===*/

    private void getCollectSingleDetailsData() {
        // The wait dialog is shown before posting; each callback path below dismisses it.
        StartHintDialog();
        String path = HttpPath.mcPath() + "/mc/zb/detail/list";
        // 请求参数
        Map<String, String> param = new HashMap<String, String>();
        param.put("page", "" + page);
        param.put("pageSize", "" + pagesize);
        param.put("businessId", zbScriptBean.getBusinessId());
        param.put("scriptId", "" + zbScriptBean.getId());
        // Script type "1" sends dataType "7" and any other type, null included, sends "6";
        // replyOrderRuleUpdate uses the same mapping so both address the same entries.
        param.put("dataType", "1".equals(zbScriptBean.getScriptType()) ? "7" : "6");

        mHttpHelper.post(path, param, new FBSimpleCallBack<ZbScriptDetailListResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                ShutHintDialog();
                Toast.makeText(SortResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(com.squareup.okhttp.Response response, ZbScriptDetailListResult zbScriptDetailListResult) {
                if (zbScriptDetailListResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    // The wait dialog is closed on every answer; onPause also closes it.
                    ShutHintDialog();
                    if (!ismore) {
                        // Clearing happens only for a first-page load, so load-more appends while
                        // refresh and reloads replace.
                        dataList.removeAll(dataList);
                    }

                    ZbScriptDetailListResult.DataBean zbScriptDetailBeanDataBean = zbScriptDetailListResult.getResultData();
                    if (zbScriptDetailBeanDataBean.getList() != null) {
                        dataList.addAll(zbScriptDetailBeanDataBean.getList());
                    }
                    if (zbScriptDetailBeanDataBean.getList() != null && zbScriptDetailBeanDataBean.getList().size() > 0) {
                        // The rule is read from the first row of this response, even on a
                        // load-more page. setChecked does not fire the click listeners, so this
                        // sync posts no sortUpdate.
                        if ("0".equals(zbScriptDetailBeanDataBean.getList().get(0).getDataSort())) {
                            sortRadio1.setChecked(true);
                            sortRadio2.setChecked(false);
                        } else {
                            sortRadio1.setChecked(false);
                            sortRadio2.setChecked(true);
                        }
                    } else {
                        // With no rows in the response the first rule is shown as the default.
                        sortRadio1.setChecked(true);
                        sortRadio2.setChecked(false);
                    }
                    sortScriptListAdapter.notifyDataSetChanged();
                    // The placeholder depends on the whole accumulated list, so an empty later
                    // page keeps it hidden.
                    if (dataList.size() > 0) {
                        findViewById(R.id.script_time_ll_blank).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.script_time_ll_blank).setVisibility(View.VISIBLE);
                    }
                } else {
                    ShutHintDialog();
                    Toast.makeText(SortResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(com.squareup.okhttp.Response response, int code, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                ShutHintDialog();
                Toast.makeText(SortResponseAvtivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*===控制等待框===*/

    /**
     * 首先通过get来创建一个HintDialog对象
     */
    public HintDialog getHintDialog() {
        if (hintDialog == null) {
            hintDialog = new HintDialog(this);
        }
        return hintDialog;
    }

    private void StartHintDialog() {
        // The dialog is shown only while no timed wait is marked.
        if (sendDelayedBegin == 0) {
            getHintDialog().setTitle("正在获取列表信息...").show();
        }
    }

    private void ShutHintDialog() {
        if (sendDelayedBegin != 0) {
            sendDelayedEnd = System.currentTimeMillis();
            // Integer division drops the fraction: 3500 ms elapsed gives 3.
            delayedTimes = (sendDelayedEnd - sendDelayedBegin) / 1000;
            sendDelayedEnd = 0;
            sendDelayedBegin = 0;
        }
        // getHintDialog creates the dialog if it was never shown, so this dismiss always has an
        // object to call.
        if (getHintDialog() != null) {
            getHintDialog().dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the dialog on pause keeps it from staying up while another screen, such as
        // SortAddActivity, is in front.
        ShutHintDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops voice playback started through the adapter before the activity goes away.
        sortScriptListAdapter.voicePause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 删除脚本
     */
    public void scriptDel(ZbScriptDetailBean zbScriptDetailBean, Context context) {
        String path = HttpPath.mcPath() + "/mc/zb/detail/update";
        // 请求参数
        Map<String, String> param = new HashMap<String, String>();
        param.put("businessId", zbScriptDetailBean.getBusinessId());
        param.put("id", "" + zbScriptDetailBean.getId());
        param.put("status", "0");
        mHttpHelper.post(path, param, new FBSimpleCallBack<BaseResult>(context) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(com.squareup.okhttp.Response response, BaseResult baseResult) {
                if (baseResult.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    //更新列表信息
                    ismore = false;
                    page = 1;
                    getCollectSingleDetailsData();

                    // 如果是删除语音回复，保证语音真正被删除
                    if (StringUtils.isNotBlank(zbScriptDetailBean.getDataValue()) && "6".equals(zbScriptDetailBean.getDataType())
                            && zbScriptDetailBean.getDataValue().startsWith("[") ){
                        for (Object voicePath : JSON.parseArray(zbScriptDetailBean.getDataValue())) {
                            DeleteOSSVoiceTask deleteVoiceTask = new DeleteOSSVoiceTask(mHttpHelper, context, voicePath.toString());
                            deleteVoiceTask.execute();
                        }
                    }
                    // The toast appears as soon as the tasks are started, without waiting for
                    // them.
                    Toast.makeText(context, "已删除", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, "删除失败" + baseResult.getResultMsg(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(com.squareup.okhttp.Response response, int code, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
            }

        });
    }


    /**
     * 更新排序
     */
    private void scriptDropUpdate(ZbScriptDetailBean zbScriptDetailBean, int index) {
        String path = HttpPath.mcPath() + "/mc/zb/detail/update";
        // 请求参数
        Map<String, String> param = new HashMap<String, String>();
        param.put("businessId", zbScriptDetailBean.getBusinessId());
        param.put("id", "" + zbScriptDetailBean.getId());
        // dataKey carries the zero-based position computed in the drop handler.
        param.put("dataKey", "" + index);
        mHttpHelper.post(path, param, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            // The response is ignored, so a failed position update leaves the server order
            // different from the screen until the next fetch.
            @Override
            public void onSuccess(com.squareup.okhttp.Response response, BaseResult baseResult) {

            }

            @Override
            public void onError(com.squareup.okhttp.Response response, int code, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
            }

        });
    }


    /**
     * 回复顺序规则修改
     */
    private void replyOrderRuleUpdate(ZbScriptBean zbScriptBean, String sortRule) {
        // Rule "0" comes from the first radio and "1" from the second; the fetch reads the same
        // value back from each row's dataSort.
        String path = HttpPath.mcPath() + "/mc/zb/detail/sortUpdate";
        // 请求参数
        Map<String, String> param = new HashMap<String, String>();
        param.put("businessId", zbScriptBean.getBusinessId());
        param.put("scriptId", "" + zbScriptBean.getId());
        param.put("dataType", "1".equals(zbScriptBean.getScriptType()) ? "7" : "6");
        param.put("dataSort", sortRule);
        mHttpHelper.post(path, param, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onFail(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(com.squareup.okhttp.Response response, BaseResult baseResult) {

            }

            @Override
            public void onError(com.squareup.okhttp.Response response, int code, String msg, Exception e) {
                Log.i("Ex", msg + "," + e, e);
            }

        });
    }

}
