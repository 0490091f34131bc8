/*
 * Keeps a room's goods on the backend in step with the cards of the platform's live room, and
 * pushes them back as one aggregated card or switches a single card on. goodsList starts the flow.
 * With stored goods, it builds a save body for live_agg_card_save. With none, it calls getLiveInfo
 * for the anchor id, then getRoomGoodsCards for the room's current cards, falling back to
 * getShelvesGoodsCards; the cards go to clearZbjGoods, which wipes the backend list and calls
 * goodsInsert per card. Each step is an asynchronous request started only from the previous
 * onSuccess, and a failure ends the chain with at most a log line.
 */
package com.caldalor.zbj.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.dataentity.ZbjGoodsBean;
import com.caldalor.zbj.dataentity.ZbjInfoBean;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.json.ZbjGoodsListResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DouyinGoodsService {

	/**
	 * Static, so the last constructor call decides the Context and helper for every instance,
	 * including where the dialog and the toast appear.
	 */
	private static Context context;
	private static OkHttpHelper mHttpHelper;

	public DouyinGoodsService(Context context, OkHttpHelper mHttpHelper) {
		DouyinGoodsService.context = context;
		DouyinGoodsService.mHttpHelper = mHttpHelper;
	}


	/**
	 * Sends the room's business id, id and platform room id to the backend update endpoint; the
	 * result is ignored and errors are only logged.
	 */
	public void updateRoomId(ZbjInfoBean zbjInfoBean) {
		String listUrl = HttpPath.mcPath() + "/mc/zb/zbj/update";
		Map<String, String> params = new HashMap<>();
		params.put("businessId", zbjInfoBean.getBusinessId());
		params.put("id", zbjInfoBean.getId() + "");
		params.put("roomId", zbjInfoBean.getRoomId());

		mHttpHelper.post(listUrl, params, new FBSimpleCallBack<BaseResult>(context) {
			@Override
			public void onSuccess(Response response, BaseResult result) {
			}

			@Override
			public void onFail(Request request, IOException error) {
			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {
			}
		});
	}

	/**
	 * Reads the room info for the platform room id; the anchor_id from room_info is needed by both
	 * card queries that follow.
	 */
	public void getLiveInfo(String cookieStr, ZbjInfoBean room) {
		String url = "https://eos.douyin.com/aweme/v2/namek/merchant/backstage/live_room/info/?room_id=" + room.getRoomId();
		Map<String, Object> headers = new HashMap<>();
		headers.put("Cookie", cookieStr);
		HashMap<String, String> params = new HashMap<>();
		mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
				// Without room_info, roomInfo is null and getString throws a NullPointerException,
				// so getRoomGoodsCards is never reached.
				JSONObject roomInfo = result.getJSONObject("room_info");
				String anchor_id = roomInfo.getString("anchor_id");
				getRoomGoodsCards(cookieStr, room, anchor_id);
			}

			@Override
			public void onFail(Request request, IOException error) {

			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {

			}
		});
	}

	/**
	 * Asks for the room's current aggregated card with agg_card_id=0 in the query; the answer's
	 * own agg_card_id and card_list are passed on.
	 */
	public void getRoomGoodsCards(String cookieStr, ZbjInfoBean room, String anchor_id) {
		String url = "https://eos.douyin.com/data/life/live/agg/card/detail/?agg_card_id=0&room_id=" + room.getRoomId() + "&anchor_id=" + anchor_id;
		Map<String, Object> headers = new HashMap<>();
		headers.put("Cookie", cookieStr);
		HashMap<String, String> params = new HashMap<>();
		mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
				// A null or empty response, or a card_list that is missing or empty, falls back to
				// the shelves query; only a non-empty list reaches clearZbjGoods here.
				if (result != null && !result.isEmpty()) {
					String agg_card_id = result.getString("agg_card_id");
					JSONArray cardList = result.getJSONArray("card_list");
					if (cardList == null || cardList.size() == 0) {
						getShelvesGoodsCards(cookieStr, room, anchor_id);
						return;
					}
					clearZbjGoods(room, cookieStr, agg_card_id, cardList);
				} else {
					getShelvesGoodsCards(cookieStr, room, anchor_id);
				}
			}

			@Override
			public void onFail(Request request, IOException error) {
			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {
			}
		});
	}

	/**
	 * Fallback source: the anchor's shelf cards, queried with the same room and anchor ids.
	 */
	public void getShelvesGoodsCards(String cookieStr, ZbjInfoBean room, String anchor_id) {
		String url = "https://eos.douyin.com/data/life/live/shelves/anchor/?agg_card_id=0&room_id=" + room.getRoomId() + "&anchor_id=" + anchor_id;
		Map<String, Object> headers = new HashMap<>();
		headers.put("Cookie", cookieStr);
		HashMap<String, String> params = new HashMap<>();
		mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
				String agg_card_id = result.getString("agg_card_id");

				JSONArray cardList = result.getJSONArray("card_list");
				// When the shelf is empty too, the user is told to add goods first, and the
				// backend list is left as it is.
				if (cardList == null || cardList.size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("未获取到商品，请先添加商品！");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					return;
				}


				clearZbjGoods(room, cookieStr, agg_card_id, cardList);
			}

			@Override
			public void onFail(Request request, IOException error) {
			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {
			}
		});
	}

	/**
	 * Deletes the room's backend goods. Only on a SUCCESS result code (case ignored) does it
	 * insert each card with the shared agg_card_id, one request per card in list order without
	 * waiting between them.
	 */
	public void clearZbjGoods(ZbjInfoBean zbjInfoBean, String cookie, String agg_card_id, JSONArray cardList) {
		String listUrl = HttpPath.mcPath() + "/mc/zb/goods/delGoodsByZbjId";
		Map<String, String> params = new HashMap<>();
		params.put("zbjId", zbjInfoBean.getId() + "");
		mHttpHelper.post(listUrl, params, new FBSimpleCallBack<BaseResult>(context) {
			@Override
			public void onSuccess(Response response, BaseResult result) {
				if (!"SUCCESS".equalsIgnoreCase(result.getResultCode())) {
					return;
				}
				for (int i = 0; i < cardList.size(); i++) {
					JSONObject jsonObject = cardList.getJSONObject(i);
					goodsInsert(zbjInfoBean, agg_card_id, jsonObject);
				}
			}

			@Override
			public void onFail(Request request, IOException error) {
			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {
			}
		});
	}

	/**
	 * Flattens one card into backend fields: the top-level card_id, component_id, live_card_type
	 * and source, then card_data's source, prices and discount, the group_order of card_group_info
	 * entry "1", and the first image's web_url.
	 */
	public void goodsInsert(ZbjInfoBean zbjInfoBean, String agg_card_id, JSONObject jsonObject) {
		try {

			// card_data is required: if it is absent, the getString calls below throw, the catch
			// skips this card, and the other cards still go through clearZbjGoods's loop.
			JSONObject card_data = jsonObject.getJSONObject("card_data");
			JSONObject card_group_info = jsonObject.getJSONObject("card_group_info");

			String listUrl = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsAdd";
			Map<String, String> params = new HashMap<>();
			params.put("businessId", zbjInfoBean.getBusinessId());
			params.put("zbjId", zbjInfoBean.getId() + "");

			params.put("cardId", jsonObject.getString("card_id"));
			params.put("aggCardId", agg_card_id);
			params.put("componentId", jsonObject.getString("component_id"));
			// A card without live_card_type or source stores neither.
			if (jsonObject.getInteger("live_card_type") != null) {
				params.put("liveCardType", jsonObject.getInteger("live_card_type") + "");
			}
			if (jsonObject.getInteger("source") != null) {
				params.put("sources", jsonObject.getInteger("source") + "");
			}

			// Two separate fields: the card's integer source was stored as "sources" above, and
			// card_data's string source is stored as "source".
			params.put("source", card_data.getString("source"));
			params.put("originAmount", card_data.getString("origin_amount"));
			params.put("actualAmount", card_data.getString("actual_amount"));
			params.put("discount", card_data.getString("discount"));

			if (card_group_info != null) {
				// If card_group_info exists but has no "1" entry, getJSONObject("1") returns null
				// and the card is skipped through the catch.
				params.put("groupOrder", card_group_info.getJSONObject("1").getString("group_order"));
			}

			JSONArray imageInfo = card_data.getJSONArray("image_info");
			// Only the first image is kept; with no image_info, webUrl is simply absent.
			if (imageInfo != null && imageInfo.size() > 0) {
				params.put("webUrl", imageInfo.getJSONObject(0).getString("web_url"));
			}

			// Removes null or blank values, so a card with no discount or group order, for
			// example, posts without those keys.
			params.values().removeIf(item -> {
				return StringUtils.isBlank(ObjectUtils.toString(item));
			});

			mHttpHelper.post(listUrl, params, new FBSimpleCallBack<JSONObject>(context) {
				@Override
				public void onSuccess(Response response, JSONObject result) {
				}

				@Override
				public void onFail(Request request, IOException error) {
				}

				@Override
				public void onError(Response response, int code, String message, Exception exception) {
					Log.i("response.code()", response.code() + "");
				}

				@Override
				public void onRequestBefore(Request request) {
				}
			});
		} catch (Exception e) {
			// Any exception while building the fields only prints a stack trace; nothing is posted
			// for this card.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored goods. With none, the platform walk starts at getLiveInfo, and what it
	 * finds is stored but not saved back to the platform in this run.
	 */
	public void goodsList(ZbjInfoBean room, String cookieStr) {
		String listUrl = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsList";
		Map<String, String> params = new HashMap<>();
		params.put("businessId", room.getBusinessId());
		params.put("zbjId", room.getId() + "");
		mHttpHelper.post(listUrl, params, new FBSimpleCallBack<ZbjGoodsListResult>(context) {
			@Override
			public void onSuccess(Response response, ZbjGoodsListResult result) {
				ZbjGoodsListResult.ListDataBean resultData = result.getResultData();
				if (resultData == null || resultData.getList() == null || resultData.getList().size() == 0) {
					getLiveInfo(cookieStr, room);
					return;
				}
				JSONObject resultInfo = new JSONObject();
				// Save body for the aggregated card: fixed agg_card_type and source_type of 1,
				// plus the platform room id.
				resultInfo.put("agg_card_type", 1);
				resultInfo.put("source_type", 1);
				resultInfo.put("room_id", room.getRoomId());
				JSONArray cardData = new JSONArray();
				for (ZbjGoodsBean bean : resultData.getList()) {
					// Set on every pass, so the last stored good's agg card id is the one sent;
					// goods stored by clearZbjGoods all carry the same one.
					resultInfo.put("agg_card_id", bean.getAggCardId());
					JSONObject card = new JSONObject();
					card.put("card_id", bean.getCardId());
					card.put("auth_type", bean.getSources());
					card.put("live_card_type", bean.getLiveCardType());
					card.put("goods_label", 0);
					cardData.add(card);
				}
				// card_data goes as a JSON string nested inside the body, not as an array.
				resultInfo.put("card_data", cardData.toString());

				Log.i("同步商品saveReportData", JSON.toJSONString(resultInfo));
				live_agg_card_save(room, cookieStr, resultInfo);
			}

			@Override
			public void onFail(Request request, IOException error) {

			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {

			}
		});
	}

	// 绑定商品
	public void live_agg_card_save(ZbjInfoBean room, String cookieStr, JSONObject resultInfo) {
		// Posts the save body as JSON with the cookie header; the reply is ignored.
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Cookie", cookieStr);
		String path = "https://eos.douyin.com/data/life/live/agg/card/save/";
		mHttpHelper.postJson(path, headers, resultInfo, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
			}

			@Override
			public void onFail(Request request, IOException error) {
			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				Log.i("response.code()", response.code() + "");
			}

			@Override
			public void onRequestBefore(Request request) {
			}
		});
	}

	// 商品上架
	public void goodsPopup(String cardId, ZbjInfoBean room) {
		// A null or blank cardId sends nothing.
		if (StringUtils.isBlank(cardId)) {
			return;
		}
		// Looks the good up on the backend first, to get its stored sources for the switch
		// request.
		String listUrl = HttpPath.mcPath() + "/mc/zb/goods/getGoodsByCardId";
		Map<String, String> params = new HashMap<>();
		params.put("businessId", room.getBusinessId());
		params.put("zbjId", room.getId() + "");
		params.put("cardId", cardId);

		mHttpHelper.post(listUrl, params, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
				JSONObject resultData = result.getJSONObject("resultData");
				// The cookie comes from cache key "douyinLoginCookie_" plus the room id, e.g.
				// "douyinLoginCookie_42" for room 42, which is a different key from the one
				// DouyinDianshangGoodsService reads.
				String cookieStr = CacheInstance.getInstance().getStoredData(DouyinGoodsService.context, "douyinLoginCookie_" + room.getId());
				Map<String, Object> headers = new HashMap<>();
				headers.put("Cookie", cookieStr);

				Map<String, String> body = new HashMap<>();
				body.put("card_id", cardId);
				body.put("room_id", room.getRoomId());
				body.put("operation", "3");
				// With no stored good (or no stored source) the request goes without it, and the
				// platform answers.
				String sources = resultData == null ? null : resultData.getString("sources");
				if (sources != null) {
					body.put("source", sources);
				}
				// The switch is sent only after the lookup succeeds, so a failed lookup puts
				// nothing up; the toast then shows on any success callback, whatever the body
				// says.
				mHttpHelper.postWithHeaders("https://eos.douyin.com/data/life/live/card/switch/", headers, body,
						new FBSimpleCallBack<JSONObject>(context) {
							@Override
							public void onSuccess(Response response, JSONObject result) {
								Toast.makeText(context, "商品上架成功！", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFail(Request request, IOException error) {
							}

							@Override
							public void onError(Response response, int code, String message, Exception exception) {
								Log.i("response.code()", response.code() + "");
							}

							@Override
							public void onRequestBefore(Request request) {
							}
						});


			}

			@Override
			public void onFail(Request request, IOException error) {
			}

			@Override
			public void onError(Response response, int code, String message, Exception exception) {
				// This callback logs the message and the exception, where the others log the
				// status code.
				Log.i("Ex", message + "," + exception);
			}

			@Override
			public void onRequestBefore(Request request) {
			}
		});
	}
}
