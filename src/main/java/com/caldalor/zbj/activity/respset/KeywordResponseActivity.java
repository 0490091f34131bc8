/*
 * Shows a paged list of keyword reply entries for one script received by intent, lets the user add
 * entries through an editor screen, and deletes an entry after a long press and confirmation.
 * onCreate reads the script and room beans, wires the pull-to-refresh layout and adapter, then
 * loads page 1. Refresh, load-more, a returning editor and a successful delete all reload through
 * getCollectSingleDetailsData. That method reads the shared page and ismore fields to decide
 * whether a response replaces or extends dataList. A hint dialog is raised by each list request
 * and dismissed on every result path and on pause.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.BaseActivity;
import com.caldalor.zbj.adapter.KeywordScriptListAdapter;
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

/**
 *
 * 话术列表 关键词 回复
 *
 */
public class KeywordResponseActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener,View.OnClickListener {

    /**
     * Backing list handed to the adapter by reference; it is cleared and refilled in place, so the
     * adapter shows changes once notifyDataSetChanged is called.
     */
    private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<>();
    private KeywordScriptListAdapter keywordScriptListAdapter;
    private View back;
    private PullToRefreshLayout ptrl;
    private OkHttpHelper mHttpHelper;
    private ListView listView;
    private Context context;


    private TextView isRecode;
    /**
     * Page number sent with each list request; reset to 1 by refresh, deletes and returning
     * editors, and incremented by load-more.
     */
    private int page = 1;
    private int pagesize = 10;
    /**
     * When true, the next successful response is appended to dataList; when false, the list is
     * cleared first.
     */
    private boolean ismore = false;
    /**
     * Its business id, id and script type drive both requests and the choice of editor screen, so
     * it must be set before any click or load.
     */
    private ZbScriptBean zbScriptBean;
    private ZbjInfoBean zbjInfo;
    /**
     * Created lazily by getHintDialog and reused for every list load.
     */
    HintDialog hintDialog = null;

    /**
     * 请求 耗时
     */
    private long sendDelayedBegin = 0;
    /**
     * 回复延迟时间‘
     */
    private long sendDelayedEnd = 0;
    /**
     * 延迟的秒数
     */
    private long delayedTimes = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_keyword);

        mHttpHelper = OkHttpHelper.getInstance(this);
        context =this;
        Intent intent = getIntent();
        // Both extras are read without checks, so callers must supply them under these keys.
        zbScriptBean = (ZbScriptBean) intent.getSerializableExtra("zbScriptBean");
        zbjInfo =(ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
        ptrl = ((PullToRefreshLayout) findViewById(R.id.script_keyword_refresh_view));
        ptrl.setOnRefreshListener(this);
        listView = (ListView) findViewById(R.id.script_keyword_content_view);
        keywordScriptListAdapter = new KeywordScriptListAdapter(this,dataList,zbScriptBean,zbjInfo);
        listView.setAdapter(keywordScriptListAdapter);

        isRecode = (TextView) findViewById(R.id.script_keyword_isRecode);

        back = findViewById(R.id.script_keyword_back);
        back.setOnClickListener(this);
        // Script type "1" opens the text reply editor and any other type opens the keyword editor;
        // both use request code 1002, so onActivityResult reloads only if the editor returns "ref"
        // as true.
        findViewById(R.id.script_keyword_newa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if("1".equals(zbScriptBean.getScriptType())) {
                    intent =new Intent(context, EditTextReplyActivity.class);
                }else{
                    intent =new Intent(context, KeyWordAddActivity.class);
                }
                intent.putExtra("zbjInfo", zbjInfo);
                intent.putExtra("zbScriptBean", zbScriptBean);
                intent.putExtra("type", "1");
                startActivityForResult(intent, 1002);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(KeywordResponseActivity.this);
                // 设置Title的内容
                builder.setTitle("提示！");
                // 设置Content来显示一个信息
                builder.setMessage("确定删除？");
                // 设置一个PositiveButton
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Status "0" is what scriptUpdate sends for a delete; the position is the
                        // one captured when the row was pressed.
                        scriptUpdate(dataList.get(position),"0");

                    }
                });
                // 设置一个NegativeButton
                builder.setNegativeButton("取消", null);
                // 显示出该对话框
                builder.create().show();
                return true;
            }
        });
        // Initial page 1 load; an exception is only logged, so the screen still opens with an
        // empty list.
        try {
            // 加载列表数据
            getCollectSingleDetailsData();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("KeywordResponseActivity", "KeywordResponseActivity 异常" + e.getMessage());

        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.script_keyword_back){
            finish();
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {


        // Clears the list at once and resets paging, so the response replaces the list rather than
        // appending to it.
        isRecode.setVisibility(View.GONE);
        dataList.removeAll(dataList);
        keywordScriptListAdapter.notifyDataSetChanged();
        ismore =false;
        page =1;
        getCollectSingleDetailsData();
        // The refresh indicator closes after a fixed 500 ms, whether or not the request has
        // finished.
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
        ismore = true;
        // After the first load page is 1, so one pull-up requests page 2 with pageSize 10, and the
        // result is appended; the indicator closes after 1000 ms.
        page++;
        getCollectSingleDetailsData();
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 千万别忘了告诉控件加载完毕了哦！
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }


    /**
     * 分页查询 话术配置列表，返回详细
     */
    private void getCollectSingleDetailsData() {
        StartHintDialog();

        String url = HttpPath.mcPath() + "/mc/zb/detail/list";
        Map map = new HashMap<String, String>();
        map.put("page", page + "");
        map.put("pageSize",pagesize +"");
        map.put("businessId", zbScriptBean.getBusinessId());
        map.put("scriptId", zbScriptBean.getId() + "");
        // dataType is "3" for script type "1" and "0" for any other type, matching the editor
        // choice made by the add button.
        map.put("dataType", "1".equals(zbScriptBean.getScriptType())?"3":"0");
        mHttpHelper.post(url, map, new FBSimpleCallBack<ZbScriptDetailListResult>(this) {
            @Override
            public void onRequestBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, ZbScriptDetailListResult result) {
                // The hint dialog is closed on every answer; a failure says so.
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    ShutHintDialog();

                    // Refresh has already cleared the list, but reloads from onActivityResult and
                    // deletes have not, so they rely on this clear.
                    if (!ismore){
                        dataList.removeAll(dataList);
                    }
                    ZbScriptDetailListResult.DataBean resultData = result.getResultData();
                    dataList.addAll(resultData.getList());

                    keywordScriptListAdapter.notifyDataSetChanged();

                    // The blank placeholder is shown only when the list is still empty after the
                    // new page is merged.
                    if (dataList.size() > 0) {
                        findViewById(R.id.script_keyword_ll_blank).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.script_keyword_ll_blank).setVisibility(View.VISIBLE);
                    }

                } else {
                    ShutHintDialog();
                    Toast.makeText(KeywordResponseActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFail(Request request, IOException e) {
                ShutHintDialog();
                Toast.makeText(KeywordResponseActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                ShutHintDialog();
                Toast.makeText(KeywordResponseActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Never returns null, so the null check in ShutHintDialog always passes and the dialog is
     * always dismissed.
     */
    public  HintDialog getHintDialog() {
        if (hintDialog==null) {
            hintDialog = new HintDialog(this);
        }
        return hintDialog;
    }
    /**
     * Shows the dialog only while sendDelayedBegin holds no start time.
     */
    private void StartHintDialog() {
        if (sendDelayedBegin==0) getHintDialog().
                setTitle("正在获取列表信息...").
                show();
    }
    private void ShutHintDialog(){
        // With a start time recorded, elapsed whole seconds go into delayedTimes and both
        // timestamps are cleared. For example, begin 10000 ms and end 13700 ms give 3, because the
        // division truncates.
        if (sendDelayedBegin==0)
        {}
        else {
            sendDelayedEnd = System.currentTimeMillis();
            delayedTimes = (sendDelayedEnd - sendDelayedBegin)/1000;
            sendDelayedEnd = 0;
            sendDelayedBegin = 0;
        }

        if (getHintDialog()!=null) getHintDialog().dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the dialog when the activity leaves the foreground, so a request still in
        // flight does not leave it showing.
        ShutHintDialog();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1001 reloads for any returned intent, while code 1002 reloads only when "ref"
        // parses as true. A blank or absent extra counts as false, and parseBoolean accepts "true"
        // in any letter case.
        if (requestCode == 1001 && data != null) {
            ismore =false;
            page =1;
            getCollectSingleDetailsData();

        }else if(requestCode == 1002 && data != null) {

            try {
                String  refresh=  data.getStringExtra("ref");
                boolean ref = Boolean.parseBoolean(StringUtils.isBlank(refresh)?"false":refresh);
                if(ref){
                    ismore =false;
                    page =1;
                    getCollectSingleDetailsData();
                }

            }catch (Exception e){

            }

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts the new status for one entry, identified by its id and the script's business id.
     */
    private void scriptUpdate( final ZbScriptDetailBean detail ,String status) {

        String url = HttpPath.mcPath() + "/mc/zb/detail/update";
        Map map = new HashMap<String, String>();
        map.put("businessId", zbScriptBean.getBusinessId());
        map.put("id", detail.getId() + "");
        map.put("status", status);
        mHttpHelper.post(url, map, new FBSimpleCallBack<BaseResult>(this) {
            @Override
            public void onRequestBefore(Request request) {
            }

            @Override
            public void onSuccess(Response response, BaseResult result) {

                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    // A data value starting with "[" is parsed as a JSON array of voice paths, and
                    // one DeleteOSSVoiceTask is started per element; a plain text value skips this
                    // step.
                    if (StringUtils.isNotBlank(detail.getDataValue()) &&detail.getDataValue().startsWith("[")){
                        JSONArray voicePaths =  JSON.parseArray(detail.getDataValue());
                        for(int i=0; i< voicePaths.size(); i++) {

                            new DeleteOSSVoiceTask(mHttpHelper, context, voicePaths.getString(i)).execute();

                        }
                    }

                    // This reloads from page 1, so the list is replaced.
                    ismore = false;
                    page = 1;
                    // The list is reloaded only after the server confirms the change, so a
                    // rejected delete leaves the current rows in place.
                    getCollectSingleDetailsData();
                    Toast.makeText(KeywordResponseActivity.this,"已删除",Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(KeywordResponseActivity.this,"删除失败"+result.getResultMsg(),Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onFail(Request request, IOException e) {
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
            }
        });

    }

}
