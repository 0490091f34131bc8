/*
 * Shows a header for the ZbjGoodsBean passed in the intent and, below it, a list of
 * ZbScriptDetailBean rows. The rows come from a POST to detail/list keyed by the businessId of
 * zbjInfo and the cardId of the goods item. Pull-to-refresh clears the list and fetches again, and
 * load-more fetches again with the current ismore flag. Each fetch shows the shared hint dialog
 * first and closes it on every outcome and in onPause.
 */
package com.caldalor.zbj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.R;
import com.caldalor.zbj.adapter.GoodRelationScriptListAdapter;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.ZbScriptDetailListResult;
import com.caldalor.zbj.myView.HintDialog;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.refresh.PullToRefreshLayout;
import com.caldalor.zbj.utils.ImageLoaderUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoodInfoDetailActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

	/**
	 * Static and bound to the main looper, so every instance shares it, and work posted from
	 * onCreate runs on the UI thread after onCreate returns.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	private PullToRefreshLayout ptrl;
	private ListView listView;
	private TextView isRecode;
	private GoodRelationScriptListAdapter goodRelationScriptListAdapter;

	private ArrayList<ZbScriptDetailBean> dataList = new ArrayList<ZbScriptDetailBean>();
	private OkHttpHelper mHttpHelper;

	private int page = 1;
	private int pagesize = 10;
	private boolean ismore = false;

	HintDialog hintDialog=null;
	private long sendDelayedBegin = 0;
	private long sendDelayedEnd = 0;
	private long delayedTimes = 0;
	private ZbjGoodsBean zbjGood;
	private ZbjInfoBean zbjInfo;
	private String type;

	private View back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_zbjgoods_relation_script);
		mHttpHelper = OkHttpHelper.getInstance(this);

		Intent intent = getIntent();
		// zbjGood and zbjInfo must both be present: the header runnable and the fetch dereference
		// them.
		zbjGood = (ZbjGoodsBean) intent.getSerializableExtra("zbjGood");
		zbjInfo = (ZbjInfoBean) intent.getSerializableExtra("zbjInfo");
		type = intent.getStringExtra("type");


		final ImageView good_img = ((ImageView) findViewById(R.id.good_img));
		final TextView goods_name = ((TextView) findViewById(R.id.goods_name));
		final TextView goods_price = ((TextView) findViewById(R.id.goods_price));

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		// The header is filled in a posted runnable; the price line joins actual amount, original
		// amount and discount with two spaces, so 80, 100 and 8 give "80  100  8".
		handler.post(new Runnable() {
			@Override
			public void run() {
				String imageUrl = zbjGood.getWebUrl();
				goods_name.setText(zbjGood.getSource());
				goods_price.setText(zbjGood.getActualAmount()+"  "+zbjGood.getOriginAmount()+"  "+zbjGood.getDiscount());
				// The URL is trimmed before loading, and a null URL is passed on as null.
				ImageLoaderUtil.loadImageFromUrl(imageUrl == null ? null : imageUrl.trim(),good_img, GoodInfoDetailActivity.this);
			}
		});

		ptrl = ((PullToRefreshLayout) findViewById(R.id.datalist_refresh_view));
		ptrl.setOnRefreshListener(this);
		listView = ((ListView) findViewById(R.id.datalist_content_view));
		// The adapter receives both the shared dataList and the ListView itself.
		goodRelationScriptListAdapter = new GoodRelationScriptListAdapter(this,dataList,zbjInfo,listView);
		listView.setAdapter(goodRelationScriptListAdapter);

		isRecode = ((TextView) findViewById(R.id.datalist_isRecode));

		
		// Catches exceptions thrown while building the first request, such as from a missing goods
		// item or zbjInfo, and logs them instead of letting onCreate fail.
		try{
			getCollectSingleDetailsData();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("GoodInfoDetailActivity","GoodInfoDetailActivity 异常"+e.getMessage());
		}
		
	}


	//	获取最新数据
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// Empties the list at once and resets paging; the spinner closes after a fixed 500 ms,
		// independent of the response.
		isRecode.setVisibility(View.GONE);
		dataList.removeAll(dataList);
		goodRelationScriptListAdapter.notifyDataSetChanged();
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
		// Leaves page and ismore unchanged, and since ismore is never set true in this class the
		// response replaces the list rather than extending it.
		getCollectSingleDetailsData();

		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pullToRefreshLayout.loadmoreFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 1000);
	}

	private void getCollectSingleDetailsData() {


		StartHintDialog();

		// Only businessId and cardId are sent, with no page or size, so each response holds the
		// whole result set returned for that card.
		String _url = HttpPath.mcPath() + "/mc/zb/detail/list";
		Map<String,String> params=new HashMap<>();
		params.put("businessId",zbjInfo.getBusinessId());
		params.put("cardId",""+zbjGood.getCardId());

		mHttpHelper.post(_url, params, new FBSimpleCallBack<ZbScriptDetailListResult>(this) {

			@Override
			public void onSuccess(Response response, ZbScriptDetailListResult result) {
				if (result.getResultCode().equalsIgnoreCase("SUCCESS")) {

					ShutHintDialog();
					// Replaces the list when ismore is false, which holds for every fetch in this
					// class.
					if (!ismore) {
						dataList.removeAll(dataList);
					}
					ZbScriptDetailListResult.DataBean dataBean = result.getResultData();
					dataList.addAll(dataBean.getList());

					goodRelationScriptListAdapter.notifyDataSetChanged();
					listView.invalidateViews();

					// The blank placeholder shows only for an empty result; INVISIBLE keeps its
					// layout space.
					if (dataList.size() > 0) {
						findViewById(R.id.datalist_ll_blank).setVisibility(View.INVISIBLE);
					}else{
						findViewById(R.id.datalist_ll_blank).setVisibility(View.VISIBLE);
					}

				} else {
					ShutHintDialog();
					Toast.makeText(GoodInfoDetailActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(Response response, int code, String msg, Exception e) {
				Log.i("Ex", msg+","+e);
				ShutHintDialog();
				Toast.makeText(GoodInfoDetailActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFail(Request request, IOException e) {
				ShutHintDialog();
				Toast.makeText(GoodInfoDetailActivity.this, "获取列表信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestBefore(Request request) {}

		});


	}

	/**
	 * Creates the dialog lazily and reuses the same instance afterwards.
	 */
	public HintDialog getHintDialog() {
		if (hintDialog == null) {
			hintDialog = new HintDialog(this);
		}
		return hintDialog;
	}
	/**
	 * Shows the loading dialog only while sendDelayedBegin is 0.
	 */
	private void StartHintDialog(){

		if (sendDelayedBegin ==0)
		{
			getHintDialog().setTitle("正在获取列表信息...").show();
		}

	}
	/**
	 * When sendDelayedBegin is nonzero, stores the elapsed whole seconds and zeroes the
	 * timestamps, then always dismisses the dialog.
	 */
	private void ShutHintDialog(){

		if (sendDelayedBegin !=0){
			sendDelayedEnd = System.currentTimeMillis();
			delayedTimes = ((sendDelayedEnd-sendDelayedBegin) / 1000);
			sendDelayedBegin = 0;
			sendDelayedEnd = 0;
		}

		if (getHintDialog()!=null){
			getHintDialog().dismiss();
		}
	}

	/**
	 * Dismisses the dialog when the activity is paused so it does not stay showing behind the next
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ShutHintDialog();
	}



}
