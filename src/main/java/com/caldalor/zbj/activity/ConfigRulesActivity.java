/*
 * Shows a paged list of ZbScriptBean entries for the ZbjInfoBean passed in the intent, and lets
 * the user add or delete them through POST requests. getCollectSingleDetailsData loads one page
 * into dataList, the list the adapter was built on. Pull-to-refresh resets to page 1 and replaces
 * the list, while load-more moves to the next page and appends. scriptAdd (from the save button of
 * a reusable dialog) and scriptDel (public, reachable through the static configRulesActivity
 * reference) reload page 1 when the server answers "SUCCESS". The hint dialog is shown before each
 * fetch and closed on every fetch outcome and in onPause.
 */
package com.caldalor.zbj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.adapter.ZbScriptListAdapter;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.json.ZbScriptListResult;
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigRulesActivity extends Activity implements PullToRefreshLayout.OnRefreshListener {

	private PullToRefreshLayout ptrl;

	private ListView listView;
	private TextView isRecode;
	private ZbScriptListAdapter zbScriptListAdapter;

	/**
	 * Adapter and fetches share this one list; it is only cleared or appended in place and then
	 * notified, so the adapter never has to be rebuilt.
	 */
	private ArrayList<ZbScriptBean> dataList = new ArrayList<ZbScriptBean>();
	private OkHttpHelper mHttpHelper;


	private String businessId = "";

	/**
	 * One-based page number sent as "page"; refresh, a successful add and a successful delete set
	 * it back to 1, and load-more increments it.
	 */
	private int page = 1;
	private int pagesize = 10;
	/**
	 * When true the next fetch result is appended to dataList; when false it replaces the current
	 * contents.
	 */
	private boolean ismore = false;

	HintDialog hintDialog=null;
	/**
	 * StartHintDialog shows the dialog only while this is 0; ShutHintDialog turns a nonzero value
	 * into whole seconds in delayedTimes and zeroes it again.
	 */
	private long sendDelayedBegin = 0;
	private long sendDelayedEnd = 0;
	private long delayedTimes = 0;
	private ZbjInfoBean zbjInfo;
	private View view_custom;
	private AlertDialog zbscript_add_view_alert = null;
	/**
	 * Set in onCreate, so it refers to the most recently created instance of this activity.
	 */
	public static ConfigRulesActivity configRulesActivity;
	private AlertDialog.Builder builder = null;

	private View back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_rules);
		mHttpHelper = OkHttpHelper.getInstance(this);
		configRulesActivity = this;

		 // zbjInfo must be present: the fetch and scriptAdd both call zbjInfo.getId() and would
		 // throw a NullPointerException without it.
		 zbjInfo = (ZbjInfoBean) this.getIntent().getSerializableExtra("zbjInfo");

		ptrl = ((PullToRefreshLayout) findViewById(R.id.script_refresh_view));
		ptrl.setOnRefreshListener(this);
		listView = ((ListView) findViewById(R.id.script_content_view));
		zbScriptListAdapter = new ZbScriptListAdapter(this,dataList,zbjInfo);
		listView.setAdapter(zbScriptListAdapter);

		isRecode = ((TextView) findViewById(R.id.script_isRecode));


		this.builder = new AlertDialog.Builder(this);

		// The add-dialog view is inflated once and reused, so text typed into it stays there
		// between openings of the dialog.
		view_custom = this.getLayoutInflater().inflate(R.layout.zb_script_add, null, false);
		builder.setView(view_custom);
		// Not cancelable, so the dialog closes only through the close or cancel buttons or after a
		// successful save.
		builder.setCancelable(false);
		zbscript_add_view_alert = builder.create();

		view_custom.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zbscript_add_view_alert.dismiss();
			}
		});
		// Saving does not close the dialog itself; scriptAdd dismisses it only when the server
		// reports success.
		view_custom.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scriptAdd();
			}
		});
		view_custom.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zbscript_add_view_alert.dismiss();
			}
		});


		findViewById(R.id.script_newa).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zbscript_add_view_alert.show();
			}
		});



		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigRulesActivity.this.finish();
			}
		});

		
		// The first load is wrapped so that an exception thrown while building the request, such
		// as a missing zbjInfo, is logged instead of ending onCreate.
		try{
			getCollectSingleDetailsData();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ConfigRulesActivity","ConfigRulesActivity 异常"+e.getMessage());
		}

	}


//	获取最新数据
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// Clearing the list right away removes stale rows before the new page arrives; the spinner
		// is closed after a fixed 500 ms whether or not the response has come back.
		isRecode.setVisibility(View.GONE);
		dataList.removeAll(dataList);
		zbScriptListAdapter.notifyDataSetChanged();
		ismore = false;
		page = 1;
		getCollectSingleDetailsData();

		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pullToRefreshLayout.refreshFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 500);
	}

//	获取更多数据
	@Override
	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
		// Sets ismore before the fetch so the response is appended; for example, after the first
		// load page becomes 2 and the next ten rows are added below.
		ismore = true;
		page++;
		getCollectSingleDetailsData();

		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pullToRefreshLayout.loadmoreFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 1000);
	}

	private void getCollectSingleDetailsData() {


		// The request carries page, pageSize, the businessId from CacheInstance and the zbjInfo
		// id; resultCode is compared case-insensitively with "SUCCESS".
		StartHintDialog();

		String _url = HttpPath.mcPath() + "/mc/zb/script/list";
		Map<String,String> params=new HashMap<>();
		params.put("page", page+"");
		params.put("pageSize", pagesize+"");
		params.put("businessId", CacheInstance.getInstance().getStoredData(this,"businessId"));
		params.put("zbjId",zbjInfo.getId()+"");

		mHttpHelper.post(_url, params, new FBSimpleCallBack<ZbScriptListResult>(this) {

			@Override
			public void onSuccess(Response response, ZbScriptListResult result) {
				if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {

					ShutHintDialog();
					// This clear is what replaces the list after an add or a delete, because those
					// paths reset page and ismore but do not empty dataList themselves.
					if (!ismore) {
						dataList.removeAll(dataList);
					}
					ZbScriptListResult.DataBean dataBean = result.getResultData();
					dataList.addAll(dataBean.getList());

					zbScriptListAdapter.notifyDataSetChanged();
					listView.invalidateViews();

					// The blank placeholder shows only when the list is empty after merging;
					// INVISIBLE keeps its layout space when it is hidden.
					if (dataList.size() > 0) {
						findViewById(R.id.script_ll_blank).setVisibility(View.INVISIBLE);
					}else{
						findViewById(R.id.script_ll_blank).setVisibility(View.VISIBLE);
					}

				} else {
					ShutHintDialog();
					Toast.makeText(ConfigRulesActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(Response response, int code, String msg, Exception e) {
				// Both onError and onFail close the dialog and show the same failure toast;
				// onRequestBefore does nothing.
				Log.i("Ex", msg+","+e);
				ShutHintDialog();
				Toast.makeText(ConfigRulesActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFail(Request request, IOException e) {
				ShutHintDialog();
				Toast.makeText(ConfigRulesActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestBefore(Request request) {}

		});


	}

	/**
	 * Creates the dialog on first use and returns the same instance afterwards, so the null check
	 * in ShutHintDialog always passes.
	 */
	public HintDialog getHintDialog() {
		if (hintDialog == null) {
			hintDialog = new HintDialog(this);
		}
		return hintDialog;
	}
	private void StartHintDialog(){

		if (sendDelayedBegin ==0)
		{
			getHintDialog().setTitle("正在获取列表信息...").show();
		}

	}
	/**
	 * Runs after every fetch outcome and in onPause, so it may be called while the dialog is not
	 * showing.
	 */
	private void ShutHintDialog(){

		if (sendDelayedBegin !=0){
			sendDelayedEnd = System.currentTimeMillis();
			// Integer division truncates: a start of 10000 ms and an end of 12500 ms give 2500 /
			// 1000 = 2 seconds.
			delayedTimes = ((sendDelayedEnd-sendDelayedBegin) / 1000);
			sendDelayedBegin = 0;
			sendDelayedEnd = 0;
		}

		if (getHintDialog()!=null){
			getHintDialog().dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the dialog when the activity leaves the foreground so it is not left showing over
		// a paused screen.
		ShutHintDialog();
	}


//	添加脚本信息
	private void scriptAdd() {

		EditText et = (EditText) view_custom.findViewById(R.id.text_script_name);
		// A blank name after trimming shows a toast and returns without sending anything.
		if (StringUtils.isBlank(et.getText().toString().trim())
				|| StringUtils.isBlank(et.getText().toString().trim())
				) {
			Toast.makeText(ConfigRulesActivity.this, "脚本信息不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}

		String scriptType ;

		// scriptType is "1" when rb2 is checked and "0" otherwise, including when no button is
		// checked.
		if(((RadioButton)view_custom.findViewById(R.id.rb2)).isChecked()){
			scriptType = "1";
		}else{
			scriptType ="0";
		}

		String _url = HttpPath.mcPath() + "/mc/zb/script/add";
		Map<String,String> params=new HashMap<>();
		params.put("businessId", CacheInstance.getInstance().getStoredData(this,"businessId"));
		params.put("scriptName",et.getText().toString().trim());
		params.put("scriptType",scriptType);
		params.put("zbjId",zbjInfo.getId()+"");


		// On "SUCCESS" the dialog closes and page 1 is reloaded; any other result, error or
		// failure leaves the dialog open with no message.
		mHttpHelper.post(_url, params, new FBSimpleCallBack<ZbScriptResult>(this) {

			@Override
			public void onSuccess(Response response, ZbScriptResult result) {
				if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
					zbscript_add_view_alert.dismiss();
					ismore = false;
					page = 1;
					getCollectSingleDetailsData();
				}

			}

			@Override
			public void onError(Response response, int code, String msg, Exception e) {
				Log.i("Ex", msg+","+e);
			}

			@Override
			public void onFail(Request request, IOException e) {}

			@Override
			public void onRequestBefore(Request request) {}

		});
	}

	/**
	 * Removes nothing locally: it posts status "0" for the bean's id, using the bean's own
	 * businessId, then reloads page 1 on success or shows the server message on failure.
	 */
	public void scriptDel(ZbScriptBean zbScriptBean) {

		String _url = HttpPath.mcPath() + "/mc/zb/script/update";
		Map<String,String> params=new HashMap<>();
		params.put("businessId",zbScriptBean.getBusinessId());
		params.put("id",zbScriptBean.getId()+"");
		params.put("status","0");


		mHttpHelper.post(_url, params, new FBSimpleCallBack<BaseResult>(this) {

			@Override
			public void onSuccess(Response response, BaseResult result) {
				if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {
					ismore = false;
					page = 1;
					getCollectSingleDetailsData();
					Toast.makeText(ConfigRulesActivity.this, "已删除", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(ConfigRulesActivity.this, "删除失败"+result.getResultMsg(), Toast.LENGTH_LONG).show();
				}

			}

			@Override
			public void onError(Response response, int code, String msg, Exception e) {
				Log.i("Ex", msg+","+e);
			}

			@Override
			public void onFail(Request request, IOException e) {}

			@Override
			public void onRequestBefore(Request request) {}

		});
	}
}
