/*
 * Shows a pageable list of live rooms for the business id stored in CacheInstance, with
 * pull-to-refresh and load-more. Each fetch posts the page and page size to the room list endpoint
 * through OkHttpHelper. The shared fields page and ismore decide which page is requested and
 * whether the answer replaces or extends dataList, which the adapter displays directly. A loading
 * dialog opens before each fetch and closes on any outcome or on pause. Buttons open
 * AddRoomActivity, and roomAdd posts a new room from a dialog view and then reloads the list.
 */
package com.caldalor.zbj.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.AddRoomActivity;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.adapter.ZbjRoomListAdapter;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.ZbScriptListResult;
import com.caldalor.zbj.json.ZbjRoomListResult;
import com.caldalor.zbj.json.ZbjRoomResult;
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
 * 直播间服务
 */
public class RoomManageFragment1 extends Fragment implements PullToRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView from getActivity; every request, toast and dialog uses it.
     */
    private Context context;
    private OkHttpHelper mHttpHelper;
    private PullToRefreshLayout ptrl;
    private ListView listView;
    private RelativeLayout room_ll_blank;

    //房间信息
    private ArrayList<ZbjInfoBean> dataList = new ArrayList<ZbjInfoBean>();
    //限定account id
    private String businessId = "";
    private TextView businessNameTv;
    /**
     * Page number sent as "page", starting at 1; onStart and onRefresh reset it to 1, and
     * onLoadMore increments it.
     */
    public int page = 1;
    //默认每次刷出的数据为10条，可以自定义
    private int pagesize = 10;
    /**
     * When false, the next successful fetch replaces dataList; when true, it appends. Callers set
     * it before each fetch.
     */
    public boolean ismore = false;
    /**
     * Created lazily by getHintDialog and shared by every fetch.
     */
    HintDialog hintDialog = null;
    /**
     * A value of 0 means no fetch is being timed; StartHintDialog shows the dialog only while it
     * is 0.
     */
    private long sendDelayedBegin = 0;
    private long sendDelayedEnd = 0;
    /**
     * Elapsed whole seconds that ShutHintDialog computes from the two timestamps.
     */
    private long delayedTimes = 0;
    /**
     * Scripts gathered by getZbScriptList.
     */
    private List<ZbScriptBean> huaShuArrayList = new ArrayList<ZbScriptBean>();
    private Button filter;
    /**
     * Dialog content view whose two EditTexts roomAdd reads; it must be set before roomAdd runs.
     */
    private View view_custom;
    /**
     * Dialog that roomAdd dismisses after a successful add.
     */
    private AlertDialog douyin_room_add_view_alert = null;
    private ZbjRoomListAdapter zbjRoomListAdapter;
    private AlertDialog.Builder builder = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Inflating with a null parent means the root's layout params from the XML are not
        // applied.
        View rootView = LayoutInflater.from(context).inflate(R.layout.douyin_room_manage, null);
        super.onActivityCreated(savedInstanceState);
        mHttpHelper = OkHttpHelper.getInstance(context);

        TextView titleLabel = (TextView) rootView.findViewById(R.id.room_list_title_txt);
        // When HttpPath.isDebug is true, the title is prefixed so the test environment is visible
        // on screen.
        if (HttpPath.isDebug) {
            titleLabel.setText("预发-" + titleLabel.getText());
        }

        ptrl = (PullToRefreshLayout) rootView.findViewById(R.id.room_refresh_view);
        //刷新监听
        ptrl.setOnRefreshListener(this);
        listView = (ListView) rootView.findViewById(R.id.room_content_view);
        // The adapter wraps dataList itself, so changes to the list appear only after
        // notifyDataSetChanged.
        zbjRoomListAdapter = new ZbjRoomListAdapter(context, dataList);
        zbjRoomListAdapter.setFragment(this);
        listView.setAdapter(zbjRoomListAdapter);
        room_ll_blank = (RelativeLayout) rootView.findViewById(R.id.room_ll_blank);

        //新增
        rootView.findViewById(R.id.new_add_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AddRoomActivity.class);
                startActivityForResult(intent, 1000);

            }
        });
        //新增
        rootView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AddRoomActivity.class);
                startActivityForResult(intent, 1000);
            }
        });

        return rootView;
    }

    /**
     * Posts the given room's businessId and zbjId and appends the returned scripts to
     * huaShuArrayList without clearing it, so repeated calls accumulate. The toast appears only if
     * the list is still empty after appending, and failures are ignored.
     */
    private void getZbScriptList(ZbjInfoBean zbjInfoBean) {
        String url = HttpPath.mcPath() + "/mc/zb/script/list";
        Map<String, String> params = new HashMap<String, String>();
        params.put("businessId", zbjInfoBean.getBusinessId());
        params.put("zbjId", zbjInfoBean.getId() + "");
        mHttpHelper.post(url, params, new FBSimpleCallBack<ZbScriptListResult>(context) {
            @Override
            public void onRequestBefore(Request request) {
            }

            @Override
            public void onFail(Request request, IOException e) {
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {

            }


            @Override
            public void onSuccess(Response response, ZbScriptListResult result) {
                // Putting the literal first means a null result code compares false instead of
                // throwing.
                if (("SUCCESS").equalsIgnoreCase(result.getResultCode())) {
                    ZbScriptListResult.DataBean resultData = result.getResultData();
                    huaShuArrayList.addAll(resultData.getList());
                    if (huaShuArrayList.size() == 0) {
                        Toast.makeText(context, "你还未配置脚本，请先配置脚本！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            //访问网络获取数据
            ismore = false;
            page = 1;
            getCollectSingleDetailsData();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MyFragment1", "MyFragment1 异常" + e.getMessage());
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // The list is emptied and the adapter notified right away, so old rows vanish before the
        // answer arrives.
        room_ll_blank.setVisibility(View.GONE);
        //下拉刷新操作
        dataList.removeAll(dataList);
        zbjRoomListAdapter.notifyDataSetChanged();
        ismore = false;
        page = 1;
        getCollectSingleDetailsData();
        // The Handler binds to the main thread's Looper, and refreshFinish runs after a fixed 500
        // ms whether or not the fetch has answered.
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
        //加载操作
        ismore = true;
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
     * Fetches one page of rooms. When ismore is false the result replaces dataList, otherwise it
     * is appended. The answer, or a failure, closes the loading dialog.
     */
    public void getCollectSingleDetailsData() {
        StartHintDialog();
        String url = HttpPath.mcPath() + "/mc/zb/zbj/list";
        Map<String, String> params = new HashMap<String, String>();
        // Both values go as strings, for example page "3" and pageSize "10".
        params.put("page", page + "");
        params.put("pageSize", pagesize + "");
        // The business id is read from CacheInstance on each call, not from the businessId field.
        params.put("businessId", CacheInstance.getInstance().getStoredData(context, "businessId"));
        mHttpHelper.post(url, params, new FBSimpleCallBack<ZbjRoomListResult>(context) {
            @Override
            public void onRequestBefore(Request request) {
            }

            @Override
            public void onFail(Request request, IOException e) {
                ShutHintDialog();
                Toast.makeText(context, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
                ShutHintDialog();
                Toast.makeText(context, "获取列表信息失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Response response, ZbjRoomListResult result) {
                // A result code other than SUCCESS in any letter case is handled like a failure,
                // with the same toast.
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    ShutHintDialog();
                    // ismore is read when the answer arrives, not when the request is sent.
                    if (!ismore) {
                        dataList.removeAll(dataList);
                    }
                    ZbjRoomListResult.DataBean resultData = result.getResultData();
                    dataList.addAll(resultData.getList());
                    zbjRoomListAdapter.notifyDataSetChanged();
                    // The blank view becomes INVISIBLE when rows exist, so it keeps its layout
                    // space, and VISIBLE when the list is empty, such as page 1 returning no
                    // rooms.
                    if (dataList.size() > 0) {
                        room_ll_blank.setVisibility(View.INVISIBLE);
                    } else {
                        room_ll_blank.setVisibility(View.VISIBLE);
                    }

                } else {
                    ShutHintDialog();
                    Toast.makeText(context, "获取列表信息失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Creates one HintDialog on first use and reuses it, so this never returns null.
     */
    public HintDialog getHintDialog() {
        if (hintDialog == null) {
            hintDialog = new HintDialog(context);
        }
        return hintDialog;
    }

    /**
     * Shows the loading title only while sendDelayedBegin is 0, which it is at the start and after
     * each ShutHintDialog.
     */
    private void StartHintDialog() {
        if (sendDelayedBegin == 0) {
            getHintDialog().setTitle("正在获取直播间列表信息...").show();
        }
    }

    /**
     * If a fetch was being timed, stores the elapsed seconds by integer division (2500 ms gives 2)
     * and resets both timestamps to 0. It always dismisses the dialog, creating it first if it
     * does not yet exist.
     */
    private void ShutHintDialog() {
        if (sendDelayedBegin != 0) {
            //记录结束时间数值
            sendDelayedEnd = System.currentTimeMillis();
            delayedTimes = (sendDelayedEnd - sendDelayedBegin) / 1000;
            //重置为0
            sendDelayedEnd = 0;
            sendDelayedBegin = 0;
        }
        if (getHintDialog() != null) {
            getHintDialog().dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the loading dialog so it does not stay on screen while the fragment is paused.
        ShutHintDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requires view_custom and douyin_room_add_view_alert to be set. It rejects a blank id or name
     * after trimming, then posts both with zbjType "0". On SUCCESS it closes the dialog and
     * reloads; failures are only logged and the dialog stays open.
     */
    private void roomAdd() {
        EditText editText_zbjId = (EditText) view_custom.findViewById(R.id.text_zbj_id);
        EditText editText_zbjName = (EditText) view_custom.findViewById(R.id.text_zbj_name);
        if (StringUtils.isBlank(editText_zbjId.getText().toString().trim())
                || StringUtils.isBlank(editText_zbjName.getText().toString().trim())) {
            Toast.makeText(context, "直播间信息不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        //添加直播间
        String url = HttpPath.mcPath() + "/mc/zb/zbj/add";
        //创建集合
        Map<String, String> params = new HashMap<String, String>();
        params.put("businessId", CacheInstance.getInstance().getStoredData(context, "businessId"));
        params.put("zbjId", editText_zbjId.getText().toString().trim());
        params.put("zbjName", editText_zbjName.getText().toString().trim());
        params.put("zbjType", "0");
        mHttpHelper.post(url, params, new FBSimpleCallBack<ZbjRoomResult>(context) {
            @Override
            public void onRequestBefore(Request request) {
            }

            @Override
            public void onFail(Request request, IOException e) {
            }

            @Override
            public void onError(Response response, int errorCode, String msg, Exception e) {
                Log.i("Ex", msg + "," + e);
            }

            @Override
            public void onSuccess(Response response, ZbjRoomResult result) {
                if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
                    douyin_room_add_view_alert.dismiss();
                    // The reload uses the current page and ismore values.
                    getCollectSingleDetailsData();
                }
            }
        });
    }

}
