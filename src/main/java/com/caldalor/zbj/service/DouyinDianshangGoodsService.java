/*
 * Keeps a room's goods list on the backend in step with the promotions on the platform's seller
 * pages, and binds goods to the live or puts a single one up. goodsList is the entry point. When
 * the backend holds goods for the room, it sends them to the platform through live_bind. When it
 * holds none, it fetches the promotions with getDydianshangGoods, which passes them to
 * clearZbjGoods; that method wipes the backend list and then calls goodsInsert once per promotion.
 * Every request is asynchronous through OkHttpHelper with an FBSimpleCallBack, so each next step
 * runs only from the previous step's onSuccess, and a failed request ends the chain with at most a
 * log line.
 */
package com.caldalor.zbj.service;

import android.content.Context;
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
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DouyinDianshangGoodsService {

	/**
	 * Static and overwritten by every constructor call, so all instances post through the Context
	 * and helper passed most recently; the callbacks and the toast in goodsPopup use this Context.
	 */
	private static Context context;
	private static OkHttpHelper mHttpHelper;

	public DouyinDianshangGoodsService(Context context, OkHttpHelper mHttpHelper) {
		DouyinDianshangGoodsService.context = context;
		DouyinDianshangGoodsService.mHttpHelper = mHttpHelper;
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
	 * Requests the anchor's promotions with the login cookie as the only credential; params stays
	 * empty, so the call carries nothing beyond the fixed URL.
	 */
	public void getDydianshangGoods(String cookieStr, ZbjInfoBean room) {
		Map<String, Object> headers = new HashMap<>();
		headers.put("Cookie", cookieStr);
		HashMap<String, String> params = new HashMap<>();
		String url = "https://buyin.jinritemai.com/api/anchor/livepc/promotions";
		mHttpHelper.getWithHeaders(url, headers, params, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
				if (result == null) {
					return;
				}
				String code = result.getString("code");
				String msg = result.getString("msg");
				// A response is accepted only when code is exactly "0" and msg is null or empty;
				// for example, code "0" with msg "ok" is dropped, just like any other code.
				if (!"0".equals(code) || !StringUtils.isEmpty(msg)) {
					return;
				}
				JSONObject data = result.getJSONObject("data");
				if (data == null) {
					return;
				}
				JSONArray promotions = data.getJSONArray("promotions");
				// A missing promotions array stops here without touching the backend list, while
				// an empty one still clears it and inserts nothing.
				if (promotions != null) {
					clearZbjGoods(room, promotions);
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
	 * Deletes every backend good of the room first, so the inserts that follow replace the list
	 * instead of adding to it; cardList is captured by the callback and read only after the delete
	 * answers.
	 */
	public void clearZbjGoods(ZbjInfoBean zbjInfoBean, JSONArray cardList) {
		String listUrl = HttpPath.mcPath() + "/mc/zb/goods/delGoodsByZbjId";
		Map<String, String> params = new HashMap<>();
		params.put("zbjId", zbjInfoBean.getId() + "");
		mHttpHelper.post(listUrl, params, new FBSimpleCallBack<BaseResult>(context) {
			@Override
			public void onSuccess(Response response, BaseResult result) {
				// Any result code other than SUCCESS (case ignored) skips all inserts.
				if (!"SUCCESS".equalsIgnoreCase(result.getResultCode())) {
					return;
				}
				// One insert request per promotion, issued in array order without waiting for the
				// previous one to finish.
				for (int i = 0; i < cardList.size(); i++) {
					JSONObject jsonObject = cardList.getJSONObject(i);
					goodsInsert(zbjInfoBean, jsonObject);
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
	 * Divides the amount by 100 and rounds half-up to two decimals: "1999" gives "19.99", and
	 * "199.5" gives 1.995 and then "2.00". A null or blank input gives "0". Division by 100 always
	 * ends exactly, so only a non-numeric string throws (NumberFormatException).
	 */
	public static String changeF2Y(String amount) {
		if (StringUtils.isBlank(amount)) {
			return "0";
		}
		return new BigDecimal(amount).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP)
				.toString();
	}

	/**
	 * Maps one promotion to backend fields: promotion_id to cardId, title to source, cover to
	 * webUrl, product_id to componentId, and max_price and min_price to originAmount and
	 * actualAmount after changeF2Y.
	 */
	public void goodsInsert(ZbjInfoBean zbjInfoBean, JSONObject jsonObject) {
		try {
			String listUrl = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsAdd";
			Map<String, String> params = new HashMap<>();
			params.put("businessId", zbjInfoBean.getBusinessId());
			params.put("zbjId", zbjInfoBean.getId() + "");

			params.put("cardId", jsonObject.getString("promotion_id"));
			params.put("source", jsonObject.getString("title"));
			params.put("webUrl", jsonObject.getString("cover"));
			params.put("componentId", jsonObject.getString("product_id"));

			params.put("originAmount", changeF2Y(jsonObject.getString("max_price")));
			params.put("actualAmount", changeF2Y(jsonObject.getString("min_price")));

			// Drops every entry whose value is null or blank, so absent fields are left out of the
			// form rather than sent empty; removing through values() removes the whole key.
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
			// A non-numeric price makes changeF2Y throw before the post; the exception lands here,
			// so only that promotion is skipped and the loop in clearZbjGoods goes on.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the room's stored goods from the backend; cookieStr is only passed on to the platform
	 * calls.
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
				// With no stored goods (null data, null list or size 0), the flow goes to the
				// platform fetch, whose results are stored but not bound in this same run.
				if (resultData == null || resultData.getList() == null || resultData.getList().size() == 0) {
					getDydianshangGoods(cookieStr, room);
					return;
				}
				// Builds the bind body: an empty auction_campaign_id and one entry per stored good
				// with its promotion and product ids plus the fixed bind_source and item_type
				// values.
				JSONObject resultInfo = new JSONObject();
				resultInfo.put("auction_campaign_id", "");
				JSONArray cardData = new JSONArray();
				for (ZbjGoodsBean bean : resultData.getList()) {
					JSONObject card = new JSONObject();
					card.put("promotion_id", bean.getCardId());
					card.put("product_id", bean.getComponentId());
					card.put("bind_source", "20");
					card.put("item_type", 4);
					cardData.add(card);
				}
				resultInfo.put("promotions", cardData);
				Log.i("同步商品saveReportData", JSON.toJSONString(resultInfo));
				live_bind(room, cookieStr, resultInfo);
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
	public void live_bind(ZbjInfoBean room, String cookieStr, JSONObject resultInfo) {
		// Posts the body as JSON with the cookie header; the platform's answer is not inspected.
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("Cookie", cookieStr);
		String path = "https://buyin.jinritemai.com/pc/live/bind";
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
		// The cookie is read from the cache under a key built from the room id; room 42, for
		// example, reads "douyinDianShangLoginCookie_42", so it must have been stored under that
		// key beforehand.
		String cookieStr = CacheInstance.getInstance().getStoredData(DouyinDianshangGoodsService.context,
				"douyinDianShangLoginCookie_" + room.getId());
		Map<String, Object> headers = new HashMap<>();
		headers.put("Cookie", cookieStr);
		String
				listUrl =
				"https://buyin.jinritemai.com/api/anchor/livepc/setcurrent?promotion_id=" + cardId + "&cancel=false";
		HashMap<String, String> params = new HashMap<>();
		mHttpHelper.getWithHeaders(listUrl, headers, params, new FBSimpleCallBack<JSONObject>(context) {
			@Override
			public void onSuccess(Response response, JSONObject result) {
				// The toast shows on any success callback, whatever the body says.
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
}
