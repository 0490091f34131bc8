/*
 * Fills two spinners on a layout and records what the user picks in each one. The room spinner
 * holds only the live room given to the constructor. The goods spinner is filled from a POST to
 * the goods list endpoint for that room. When the detail bean has a card id, the goods spinner
 * moves to the goods with that id; otherwise a placeholder entry goes first. Choices are stored in
 * fields that the synchronized getters return. bindGoodsChooseView must run before the other two
 * bind methods, because it looks up the spinners they use.
 */
package com.caldalor.zbj.service;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.adapter.MyAdapter;
import com.caldalor.zbj.dataentity.ZbScriptBean;
import com.caldalor.zbj.dataentity.ZbScriptDetailBean;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.ZbjGoodsListResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScriptGoodsChooseService {
	//下拉框控件
	private Spinner roomSpin,goodSpin;

	/**
	 * This instance's own screen, for its requests.
	 */
	private Context context;

	/**
	 * 商品
	 */
	private boolean goodSelected = true;

	private MyAdapter goodsListAdapter;
	private List<ZbjGoodsBean> goodArrayList = new ArrayList<ZbjGoodsBean>();
	/**
	 * 记录选中的商品
	 */

	private ZbjGoodsBean selectGoodIndexBean;

	/**
	 * 取到选中的商品
	 *
	 * @return
	 */
	public synchronized ZbjGoodsBean getSelectGoodIndexBean() {
		return selectGoodIndexBean;
	}

	/**
	 * 直播间
	 */

	private boolean roomSelect = true;

	private MyAdapter roomListAdapter;

	private List<ZbjInfoBean> roomArrayList = new ArrayList<ZbjInfoBean>();
	/**
	 * 记录选中的直播间
	 */

	private ZbjInfoBean selectRoomIndexBean;

	/**
	 * 取到选中的直播间
	 *
	 * @return
	 */
	public synchronized ZbjInfoBean getSelectRoomIndexBean() {
		return selectRoomIndexBean;
	}

	private ZbScriptDetailBean zbScriptDetailBean;

	private OkHttpHelper mHttpHelper;

	private ZbjInfoBean zbjInfo;

	private ZbScriptBean zbScriptBean;

	public ScriptGoodsChooseService(Context context, OkHttpHelper mHttpHelper, ZbjInfoBean zbjInfo,
									ZbScriptBean zbScriptBean, ZbScriptDetailBean zbScriptDetailBean) {
		this.zbjInfo = zbjInfo;
		this.context = context;
		this.mHttpHelper = mHttpHelper;
		this.zbScriptBean = zbScriptBean;
		this.zbScriptDetailBean = zbScriptDetailBean;
	}

	public void bindGoodsChooseView(View view) {
		LinearLayout warnLayout = (LinearLayout) view.findViewById(R.id.warn_text_view);
		LinearLayout roomListView = (LinearLayout) view.findViewById(R.id.roomListView);
		LinearLayout goodsListView = (LinearLayout) view.findViewById(R.id.goodsListView);
		roomSpin = (Spinner) view.findViewById(R.id.spin_room_list);
		goodSpin = (Spinner) view.findViewById(R.id.spin_goods_list);
		// With no detail bean the card id is empty, so the goods spinner gets a leading
		// placeholder instead of jumping to a matching goods.
		String cardId = zbScriptDetailBean == null ? "" : zbScriptDetailBean.getCardId();
		roomListView.setVisibility(View.VISIBLE);
		goodsListView.setVisibility(View.VISIBLE);
		// The int id becomes a string by concatenation, so the room and goods lists are both keyed
		// by the given room's id.
		bindRoomsListView(view, "" + zbjInfo.getId());
		bindGoodsListView(view, "" + zbjInfo.getId(), cardId);
	}

	public void bindRoomsListView(View view, String zbjId) {

		// Passing the list to its own removeAll empties it but keeps the same list object, which
		// the adapter and the selection listener both read.
		roomArrayList.removeAll(roomArrayList);
		// Only the constructor's room is ever listed, so the only index this spinner can report is
		// 0.
		roomArrayList.add(zbjInfo);
		roomListAdapter = new MyAdapter<ZbjInfoBean>(roomArrayList, R.layout.item_list_spin_huashu) {
			@Override
			public void bindView(ViewHolder holder, ZbjInfoBean obj) {
				holder.setText(R.id.txt_name, obj.getZbjName());
			}
		};

		roomSpin.setAdapter(roomListAdapter);

		roomSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes roomArrayList directly, which works because the adapter was
				// built on that same list.
				selectRoomIndexBean = roomArrayList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	public void bindGoodsListView(View view, String zbjId, String cardId) {

		// The adapter wraps goodArrayList itself, so the callback's edits to that list show up
		// once notifyDataSetChanged is called.
		goodsListAdapter = new MyAdapter<ZbjGoodsBean>(goodArrayList, R.layout.item_list_spin_huashu) {
			@Override
			public void bindView(ViewHolder holder, ZbjGoodsBean obj) {
				holder.setText(R.id.txt_name, obj.getSource());
			}
		};

		goodSpin.setAdapter(goodsListAdapter);
		goodSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// If a placeholder sits at index 0, picking it records a bean whose only set field
				// is its source text.
				selectGoodIndexBean = goodArrayList.get(position);
				Log.i("商品，下拉框当前选中内容", JSON.toJSONString(selectGoodIndexBean));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// A blank id skips the request and shows just a placeholder asking for a room.
		if (StringUtils.isBlank(zbjId)) {
			goodArrayList.removeAll(goodArrayList);
			ZbjGoodsBean goods = new ZbjGoodsBean();
			goods.setSource("请先选择直播间");
			goodArrayList.add(0, goods);
			goodsListAdapter.notifyDataSetChanged();
		} else {
			String url = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsList";
			Map<String, String> parmMap = new HashMap<String, String>();
			// The business id is read from the cache stored for this context and sent with the
			// room id.
			parmMap.put("businessId", CacheInstance.getInstance().getStoredData(context, "businessId"));
			parmMap.put("zbjId", zbjId);
			mHttpHelper.post(url, parmMap, new FBSimpleCallBack<ZbjGoodsListResult>(context) {
				@Override
				public void onSuccess(Response response, ZbjGoodsListResult zbjGoodsListResult) {
					// Only a SUCCESS result code, in any letter case, changes the list; other
					// codes and the empty error and failure callbacks leave the spinner as it was.
					if ("SUCCESS".equalsIgnoreCase(zbjGoodsListResult.getResultCode())) {
						goodArrayList.removeAll(goodArrayList);
						goodArrayList.addAll(zbjGoodsListResult.getResultData().getList());
						// An empty result still leaves one entry, a "no goods" placeholder, so the
						// spinner is never blank.
						if (goodArrayList.size() == 0) {
							ZbjGoodsBean goods = new ZbjGoodsBean();
							goods.setSource("暂无商品");
							goodArrayList.add(0, goods);
						} else {
							if (StringUtils.isNotBlank(cardId)) {
								// A card id that matches no goods gives 0, the first goods. For
								// example, a match on the third goods gives 2.
								int position = findPositionByCardId(cardId);
								goodSpin.setSelection(position);
							} else {
								// Inserting at 0 shifts every real goods down by one, so what the
								// user sees first is the prompt and not a goods.
								ZbjGoodsBean goods = new ZbjGoodsBean();
								goods.setSource("请选择~");
								goodArrayList.add(0, goods);
							}
						}
						goodsListAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onError(Response response, int code, String message, Exception e) {

				}

				@Override
				public void onFail(Request request, IOException e) {

				}

				@Override
				public void onRequestBefore(Request request) {

				}
			});
		}
	}

	/**
	 * Linear scan where the first match wins. It returns 0 when nothing matches or the list is
	 * empty. Every listed goods needs a non-null card id, because equals is called on it.
	 */
	private int findPositionByCardId(String cardId) {
		for (int index = 0; index < goodArrayList.size(); index++) {
			final ZbjGoodsBean obj = goodArrayList.get(index);
			if (obj.getCardId().equals(cardId)) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * A blank id, or one matching no room, gives 0. A non-blank id that is not numeric makes
	 * Integer.valueOf throw NumberFormatException, as long as the list has an entry to compare
	 * against.
	 */
	private int findPositionByZbjId(String zbjId) {
		for (int index = 0; index < roomArrayList.size(); index++) {
			final ZbjInfoBean obj = roomArrayList.get(index);
			if (StringUtils.isNotBlank(zbjId) && obj.getId() == Integer.valueOf(zbjId)) {
				return index;
			}
		}
		return 0;
	}
}
