/*
 * Keeps a live room's goods in step between the app's backend under HttpPath.mcPath() and the
 * WeChat Channels shop API, using asynchronous OkHttpHelper callbacks. sphGoodsList starts the
 * chain. If the backend holds no goods for the room, it reads the shop shelf through
 * getSPHRoomGoodsCards, which calls clearZbjGoods to delete the room's stored goods and then
 * goodsInsert once per product. Otherwise it pushes the stored card ids back to the shelf with
 * add_product_to_shelf. sphGoodsPopup separately promotes one product using an object id and
 * cookie cached per room. Each step starts only inside the previous request's success callback, so
 * the callbacks enforce the order.
 */
package com.caldalor.zbj.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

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

public class SPHGoodsService {
    /**
     * Both fields are static, so each construction overwrites the context and helper for every
     * instance, and pending callbacks use whichever values were set last.
     */
    private static Context context;
    private static OkHttpHelper mHttpHelper;

    public SPHGoodsService(Context context, OkHttpHelper mHttpHelper) {
        this.context = context;
        this.mHttpHelper = mHttpHelper;
    }

    /**
     * Reads the shop shelf with the given cookie. A non-empty products array leads to
     * clearZbjGoods; a missing or empty item list or products array only shows a one-button alert
     * dialog.
     */
    public void getSPHRoomGoodsCards(String cookie,ZbjInfoBean zbjInfo) {


        Map<String, Object> headerMap = new HashMap<>();
        headerMap.put("Cookie",cookie);
        headerMap.put("Content-Type","application/json");
        headerMap.put("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Safari/537.36");

        // 创建 JSON 对象
        JSONObject jsonObject = new JSONObject();
        // The timestamp is sent as a number here, while add_product_to_shelf sends it as a string.
        jsonObject.put("timestamp", System.currentTimeMillis());
        jsonObject.put("_log_finder_uin", "");
        jsonObject.put("_log_finder_id", zbjInfo.getZbjUserid());
        jsonObject.put("rawKeyBuff", null);
        jsonObject.put("pluginSessionId", null);
        jsonObject.put("scene", 7);
        jsonObject.put("scene", 7);
        if(HttpPath.isDebug) {
            System.out.println("---"+"https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/get_shop_shelf" + jsonObject);
        }
        mHttpHelper.postJson("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/get_shop_shelf", headerMap,jsonObject,
                new FBSimpleCallBack<JSONObject>(context) {
                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onSuccess(Response response, JSONObject result) {
                        // Requires a data object in the response; without one, the chained
                        // getJSONObject call dereferences null.
                        JSONObject itemList = result.getJSONObject("data").getJSONObject("itemList");
                        // The same alert appears on two paths: an absent or empty itemList here,
                        // and a missing or empty products array below. Both end without any
                        // backend change.
                        if(itemList==null || itemList.isEmpty()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("\u672a\u83b7\u53d6\u5230\u5546\u54c1\uff0c\u8bf7\u5148\u6dfb\u52a0\u5546\u54c1\uff01");
                            builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 用户点击了确定按钮
                                    dialog.dismiss(); // 关闭弹窗
                                }
                            });
                            builder.create().show();
                            return;
                        }
                            JSONArray products = itemList.getJSONArray("products");
                            if(products!=null && products.size()>0){
                                // Passes an empty agg_card_id along with the whole products array.
                                clearZbjGoods(zbjInfo,cookie,"",products);
                            }else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("\u672a\u83b7\u53d6\u5230\u5546\u54c1\uff0c\u8bf7\u5148\u6dfb\u52a0\u5546\u54c1\uff01");
                                builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 用户点击了确定按钮
                                        dialog.dismiss(); // 关闭弹窗
                                    }
                                });
                                builder.create().show();
                                return;
                            }

                    }

                    @Override
                    public void onError(Response response, int code, String msg, Exception e) {
                        // Only the HTTP status is logged; msg and e are dropped, and onFail does
                        // nothing, so the caller gets no signal on either path.
                        Log.i("response.code()", response.code()+"");
                    }
                    @Override
                    public void onFail(Request request, IOException e) {

                    }

                });
    }


    /**
     *  zbj商品更新：先删除直播间已有商品，再逐个添加
     *   @param agg_card_id  可为空
     * @param products 商品列表
     */
    public void clearZbjGoods(ZbjInfoBean zbjInfo,String cookie,String agg_card_id,JSONArray products) {
        // The room's stored goods are deleted first, so the inserts that follow replace the
        // backend list rather than add to it.
        String url = HttpPath.mcPath() + "/mc/zb/goods/delGoodsByZbjId";
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("zbjId",zbjInfo.getId()+"");
        if(HttpPath.isDebug) {
            System.out.println("---"+url + paramsMap);
        }
        // 删除上架商品
        mHttpHelper.post(url,paramsMap,
                new FBSimpleCallBack<BaseResult>(context) {

                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onSuccess(Response response, BaseResult result) {
                        // Inserts happen only when the delete reports SUCCESS, compared
                        // case-insensitively; any other result code inserts nothing.
                        if ("SUCCESS".equalsIgnoreCase(result.getResultCode())) {
                            JSONArray cardIdList = new JSONArray();
                            for (int i = 0; i < products.size();i++) {
                                JSONObject object = products.getJSONObject(i);
                                // Issues one backend insert per product, in array order.
                                goodsInsert(zbjInfo,agg_card_id,object);

                                cardIdList.add(object.getString("productId"));
                            }

                        }
                    }

                    @Override
                    public void onError(Response response, int code, String msg,Exception e) {
                        Log.i("response.code()", response.code()+"");
                    }

                    @Override
                    public void onFail(Request request, IOException e) {

                    }

                });

    }

    /**
     * Maps one shop product to backend fields: productId becomes cardId, title becomes source,
     * listId becomes group_order, marketPrice becomes originAmount, sellingPrice becomes
     * actualAmount, and the first image URL becomes webUrl.
     */
    public void goodsInsert(ZbjInfoBean zbjInfo, String agg_card_id, JSONObject object) {
        try {
            String url = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsAdd";
            Map<String,String> paramsMap = new HashMap<>();
            paramsMap.put("businessId",zbjInfo.getBusinessId());
            paramsMap.put("zbjId",zbjInfo.getId()+"");
            paramsMap.put("cardId",object.getString("productId"));
            paramsMap.put("source",object.getString("title"));

            paramsMap.put("group_order",object.getString("listId"));
            paramsMap.put("originAmount",object.getString("marketPrice"));
            paramsMap.put("actualAmount",object.getString("sellingPrice"));
            JSONArray imgUrls = object.getJSONArray("imgUrls");
            if (imgUrls!=null && imgUrls.size()>0) {
                paramsMap.put("webUrl",imgUrls.getString(0));
            }
            // Blank and null values are removed before posting, so a product without a listId or
            // images omits group_order or webUrl instead of sending empty strings. For example, a
            // null title drops the source key, because ObjectUtils.toString turns null into an
            // empty string.
            paramsMap.values().removeIf(value -> StringUtils.isBlank(ObjectUtils.toString(value)));
            if(HttpPath.isDebug) {
                System.out.println("---"+url + paramsMap);
            }
            mHttpHelper.post(url,paramsMap,
                    new FBSimpleCallBack<JSONObject>(context) {
                        @Override
                        public void onRequestBefore(Request request) {
                        }

                        @Override
                        public void onSuccess(Response response, JSONObject result) {
                        }

                        @Override
                        public void onError(Response response, int code, String msg, Exception e) {
                            Log.i("response.code()", response.code()+"");
                        }
                        @Override
                        public void onFail(Request request, IOException e) {

                        }

                    });

        } catch (Exception e) {
            // Any exception while building or sending, for example from a null zbjInfo, is printed
            // and swallowed, so one bad product does not stop the caller's loop.
            e.printStackTrace();
        }
    }


    /**
     * Reads the goods the backend has stored for this room, keyed by businessId and zbjId, and
     * chooses between importing from the shelf and pushing to it.
     */
    public void sphGoodsList(ZbjInfoBean zbjInfo, String cookie) {
        String url = HttpPath.mcPath() + "/mc/zb/goods/zbjGoodsList";
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put("businessId",zbjInfo.getBusinessId());
        paramsMap.put("zbjId",zbjInfo.getId()+"");
        if(HttpPath.isDebug) {
            System.out.println("---"+url + paramsMap);
        }
        mHttpHelper.post(url,paramsMap,
                new FBSimpleCallBack<ZbjGoodsListResult>(context) {
                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onSuccess(Response response, ZbjGoodsListResult result) {

                        ZbjGoodsListResult.ListDataBean resultData = result.getResultData();
                        // A null result data, a null list and a size of 0 are all treated as
                        // nothing stored yet.
                        if (resultData ==null || resultData.getList() == null || resultData.getList().size() ==0 ) {
                            getSPHRoomGoodsCards(cookie,zbjInfo);
                        }else{
                            JSONArray goodsArray = new JSONArray();
                            for (ZbjGoodsBean goods : resultData.getList()) {
                                // Only the card id is carried over; for example, stored goods with
                                // card ids A and B become [A, B] in the shelf request's productId
                                // field.
                                goodsArray.add(goods.getCardId());
                            }
                            add_product_to_shelf(zbjInfo,cookie,goodsArray);
                        }
                    }

                    @Override
                    public void onError(Response response, int code, String msg,Exception e) {
                        Log.i("response.code()", response.code()+"");
                    }
                    @Override
                    public void onFail(Request request, IOException e) {

                    }

                });
    }


    /**
     * 上架商品
     */
    public void add_product_to_shelf(ZbjInfoBean zbjInfo,String cookie,JSONArray productIdArray) {
        // Uses the same cookie, JSON content type and desktop browser User-Agent headers as the
        // other shop calls. Here the caller passes the cookie, whereas sphGoodsPopup reads it from
        // the per-room cache.
        Map<String, Object> headerMap = new HashMap<>();
        headerMap.put("Cookie",cookie);
        headerMap.put("Content-Type","application/json");
        headerMap.put("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Safari/537.36");

        // 创建 JSON 对象
        JSONObject jsonObject = new JSONObject();
        // productId carries the whole array, so one request shelves every id; timestamp, scene and
        // reqScene are sent as strings here.
        jsonObject.put("productId", productIdArray);
        jsonObject.put("sourceType", "1");
        jsonObject.put("timestamp", System.currentTimeMillis()+"");
        jsonObject.put("_log_finder_uin", "");
        jsonObject.put("_log_finder_id", zbjInfo.getZbjUserid());
        jsonObject.put("rawKeyBuff", null);
        jsonObject.put("pluginSessionId", null);
        jsonObject.put("scene", "7");
        jsonObject.put("reqScene", "7");


        mHttpHelper.postJson("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/add_product_to_shelf", headerMap,jsonObject,
                new FBSimpleCallBack<JSONObject>(context) {
                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onSuccess(Response response, JSONObject result) {

                    }

                    @Override
                    public void onError(Response response, int code, String msg,Exception e) {
                        Log.i("response.code()", response.code()+"");
                    }
                    @Override
                    public void onFail(Request request, IOException e) {

                    }

                });
    }



    /**
     * 弹窗商品
     */
    public void sphGoodsPopup(String productId,ZbjInfoBean zbjInfo) {
        // A blank productId returns before any cache read or request.
        if (StringUtils.isBlank(productId)) return;

        // The object id and cookie come from per-room cache keys built as a prefix plus the room
        // id, so room 12 uses oi12 and ck12. Both must have been stored beforehand.
        String storedObjectId = CacheInstance.getInstance().getStoredData(context, "oi" + zbjInfo.getId());
        Log.i("sphObjectId" + zbjInfo.getId(), "" + storedObjectId);


        // Without a stored object id, a short toast is shown and no request is sent. The cookie is
        // not checked and is sent as read.
        if (StringUtils.isBlank(storedObjectId)) {
            Toast.makeText(context, "\u5546\u54c1\u4e0a\u67b6\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        String storedCk = CacheInstance.getInstance().getStoredData(context, "ck" + zbjInfo.getId());

        Map<String, Object> headerMap = new HashMap<>();
        headerMap.put("Cookie",storedCk);
        headerMap.put("Content-Type","application/json");
        headerMap.put("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Safari/537.36");

        // 创建 JSON 对象
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectId", storedObjectId);
        // liveId comes from getZbjId, not from getId, which builds the cache keys.
        jsonObject.put("liveId", zbjInfo.getZbjId());
        jsonObject.put("timestamp", System.currentTimeMillis());
        jsonObject.put("_log_finder_uin", "");
        jsonObject.put("_log_finder_id", zbjInfo.getZbjUserid());
        jsonObject.put("rawKeyBuff", null);
        jsonObject.put("pluginSessionId", null);
        jsonObject.put("scene", "7");
        jsonObject.put("reqScene", "7");
        jsonObject.put("productId", productId);
        jsonObject.put("promoteScene", "1");
        if(HttpPath.isDebug) {
            System.out.println("---"+"https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/promote_product/" + jsonObject);
        }
        mHttpHelper.postJson("https://channels.weixin.qq.com/cgi-bin/mmfinderassistant-bin/shop/promote_product/", headerMap,jsonObject,
                new FBSimpleCallBack<JSONObject>(context) {
                    @Override
                    public void onRequestBefore(Request request) {
                    }

                    @Override
                    public void onSuccess(Response response, JSONObject result) {
                        // Every response that reaches onSuccess shows the toast; the body is not
                        // checked for an error code.
                        Toast.makeText(context, "\u5546\u54c1\u4e0a\u67b6\u6210\u529f\uff01", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onError(Response response, int code, String msg,Exception e) {
                        Log.i("response.code()", response.code()+"");
                    }
                    @Override
                    public void onFail(Request request, IOException e) {

                    }

                });
    }
}
