/*
 * Wraps one shared OkHttp client behind a lazily created singleton that builds GET, POST, PUT,
 * DELETE, form, multipart, JSON, download and upload requests, attaches a jwtToken header when a
 * stored token exists, and sends them asynchronously. Public methods build a Request through the
 * private builders and hand it to doRequest, except the download methods, which enqueue their own
 * call. Responses are read on OkHttp's worker thread and delivered as onSuccess or onError through
 * a Handler on the main looper. Results are converted by the callback's mType into the raw string,
 * a fastjson JSONObject or a Gson-mapped object. The client's timeouts and mContext are shared by
 * every caller, so each call's settings stay in effect for later calls that don't set their own.
 */
package com.caldalor.zbj.okhttp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.CacheInstance;
import com.caldalor.zbj.activity.LoginActivity;
import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.tool.SysUtils;
import com.caldalor.zbj.utils.LogUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.lang3.StringUtils;

public class OkHttpHelper {
    /**
     * Single shared instance, created on the first getInstance call and never replaced afterward.
     */
    private static OkHttpHelper mInstance;

    /**
     * One client for all requests, and several methods change its timeouts per call. Those
     * settings carry over to the next call: uploadAudio's 60 seconds stay until get, post, put or
     * down resets them.
     */
    private OkHttpClient okHttpClient;
    private Gson mGson;
    /**
     * Bound to the main looper so onSuccess, onError and progress updates run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Holds the context of the most recent getInstance call or of any method that takes a Context.
     * buildRequestByJson, the context-free post overloads and callbackError's login redirect all
     * read it.
     */
    private Context mContext;

    private static final String TAG = "OkHttpHelper";


    /**
     * Private, so instances come only from getInstance. It sets the initial timeouts to 30 s
     * connect, 10 s read and 30 s write, the same values that get, post, put and down reapply.
     */
    private  OkHttpHelper() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);//写操作超时时间
        // 使用GSON不用手动的去操作很繁琐的json数据了
        mGson = new Gson();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked creation under the class lock means only the first caller constructs the
     * helper. Every call, later ones included, replaces mContext with the given context, so the
     * last caller's context is the one context-free methods use.
     */
    public static OkHttpHelper getInstance(Context context) {
        if (mInstance == null) {
            synchronized (OkHttpHelper.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpHelper();
                }
            }
        }
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * When jwtToken is true, the request goes through buildRequestJsonProtect with the default
     * headers; otherwise it goes through buildRequest. buildRequest also uses
     * getDefaultHeadParams, so both branches carry the stored token when one exists.
     */
    public void get(String url, boolean jwtToken, Context mContext, BaseCallback callback) {
        this.mContext = mContext;
        // Reset here because an earlier call such as uploadAudio may have raised the shared
        // client's timeouts.
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);//写操作超时时间
        Request request = null;
        if (jwtToken) {
            request = buildRequestJsonProtect(url, getDefaultHeadParams(mContext), null, HttpMethodType.GET);
        } else {
            request = buildRequest(url, null, HttpMethodType.GET);
        }
        doRequest(request, callback);
    }

    /**
     * When jwtToken is true, the JSON is sent with the default headers. When false, it goes
     * through buildRequestByJson, which adds only the User-Agen header and no token.
     */
    public void post(String url, boolean jwtToken, String json, Context mContext, BaseCallback callback) {
        this.mContext = mContext;
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);//写操作超时时间
        Request request = null;
        if (jwtToken) {
            request = buildRequestJsonProtect(url, getDefaultHeadParams(mContext), json, HttpMethodType.POST);
        } else {
            request = buildRequestByJson(url, json, HttpMethodType.POST);
        }
        doRequest(request, callback);
    }

    /**
     * The caller supplies every header, and params become a URL-encoded form body. Timeouts are
     * whatever the shared client last had.
     */
    public void postWithHeaders(String url, Map<String, Object> headers, Map<String, String> params, BaseCallback callback) {
        Request request = buildRequestWithHeaderParams(url, headers, params, HttpMethodType.POST);
        doRequest(request, callback);
    }

    /**
     * The JSONObject is serialized with toString and sent as an application/json body.
     */
    public void postJson(String url, Map<String, Object> headers, JSONObject params, BaseCallback callback) {
        Request request = buildRequestJsonParams(url, headers, params, HttpMethodType.POST);
        doRequest(request, callback);
    }

    /**
     * Like postWithHeaders, but values are Objects converted with toString, and null values are
     * sent as empty strings.
     */
    public void postObjectsWithHeaders(String url, Map<String, Object> headers, Map<String, Object> params, BaseCallback callback) {
        Request request = buildRequestWithHeaderObjectParams(url, headers, params, HttpMethodType.POST);
        doRequest(request, callback);
    }

    /**
     * buildRequestWithHeaderParams uses params only for POST, so for this GET the map is added to
     * neither the URL nor a body. Any query must already be part of url.
     */
    public void getWithHeaders(String url, Map<String, Object> headers, Map<String, String> params, BaseCallback callback) {
        Request request = buildRequestWithHeaderParams(url, headers, params, HttpMethodType.GET);
        doRequest(request, callback);
    }

    // ---------

    public void post(String url, Map<String, String> params, BaseCallback callback) {
        // For URLs containing one fixed host string, an appVersion field is written into the
        // caller's own map before encoding, so the caller sees the added entry afterward. For
        // those URLs, params must be non-null and mutable.
        if (url.contains("mc.api-host.example")) {
            params.put("appVersion","20231220");
        }

        Request request = buildRequest(url, params, HttpMethodType.POST);
        doRequest(request, callback);
    }

    /**
     * No Context is passed, so this relies on the mContext field from an earlier call. Because
     * fileKeys is null, the body is a URL-encoded form.
     */
    public void post(String url, Map<String, String> params, String[] paramsKey, String[] paramValues, BaseCallback callback) {
        Request request = buildRequestWithHeaderParams(url, getDefaultHeadParams(mContext), params, paramsKey, paramValues, null, null, HttpMethodType.POST);
        doRequest(request, callback);
    }

    /**
     * Passing fileKeys switches the body to multipart so the files can be attached.
     */
    public void post(String url, Map<String, String> params, String[] paramsKey, String[] paramValues, String[] fileKeys, File[] fileVal, BaseCallback callback) {
        Request request = buildRequestWithHeaderParams(url, getDefaultHeadParams(mContext), params, paramsKey, paramValues, fileKeys, fileVal, HttpMethodType.POST);
        doRequest(request, callback);
    }


    /**
     * Same branching as the JSON post, but with PUT. The protected branch sends {} when json is
     * null.
     */
    public void put(String url, boolean jwtToken, String json, Context mContext, BaseCallback callback) {
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);//写操作超时时间
        this.mContext = mContext;
        Request request = null;
        if (jwtToken) {
            request = buildRequestJsonProtect(url, getDefaultHeadParams(mContext), json, HttpMethodType.PUT);
        } else {
            request = buildRequestByJson(url, json, HttpMethodType.PUT);
        }
        doRequest(request, callback);
    }

    /**
     * Unlike get, post and put, this leaves the shared client's timeouts as they are.
     */
    public void delect(String url, boolean jwtToken, String json, Context mContext, BaseCallback callback) {
        Request request = null;
        this.mContext = mContext;
        if (jwtToken) {
            request = buildRequestJsonProtect(url, getDefaultHeadParams(mContext), json, HttpMethodType.DELETE);
        } else {
            request = buildRequestByJson(url, json, HttpMethodType.DELETE);
        }
        doRequest(request, callback);
    }

    /**
     * Saves the response body to external storage under a name hashed from the URL and reports the
     * absolute path through onSuccess. It enqueues its own call instead of using doRequest, so the
     * body is streamed to disk rather than read into a string.
     */
    public void down(String url, Context mContext, final BaseCallback callback) {
        this.mContext = mContext;
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);//写操作超时时间
        Request request = buildRequest(url, null, HttpMethodType.GET);
        callback.onRequestBefore(request);

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network failures go to callback.onFailure directly on OkHttp's thread, not
                // through mHandler.
                callback.onFailure(request, e);
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // Called on the worker thread for every response, failed ones included, before the
                // body is consumed.
                callback.onResponse(response);
                if (response.isSuccessful()) {
                    try {
                        String urlTemp = url.toLowerCase();
                        InputStream is = response.body().byteStream();
                        String fileName = "";
                        // The extension is chosen by substring: a lowercased URL containing jpg or
                        // jpeg after position 0 gives .jpg, and anything else gives .png. For
                        // example, a path ending in photo.JPEG matches only the second test, since
                        // jpeg does not contain jpg, and is saved as the hash plus .jpg.
                        if (urlTemp.indexOf("jpg") > 0 || urlTemp.indexOf("jpeg") > 0) {
                            fileName = com.caldalor.zbj.tool.SysUtils.MD5(url) + ".jpg";
                        } else {
                            fileName = com.caldalor.zbj.tool.SysUtils.MD5(url) + ".png";
                        }
                        // The same URL always maps to the same name, so downloading it again
                        // overwrites the earlier file.
                        File file = new File(Environment.getExternalStorageDirectory(), fileName);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            byte[] buf = new byte[1000];
                            int ch = 0;
                            // read returns -1 at end of stream, which ends the loop. Each chunk of
                            // up to 1000 bytes is written and flushed as it arrives.
                            while ((ch = is.read(buf)) > 0) {
                                fos.write(buf, 0, ch);
                                fos.flush();
                            }
                        }
                        callbackSuccess(callback, response, file.getAbsolutePath());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackError(callback, response, response.code(), "下载失败", e);
                    }
                } else {
                    callbackError(callback, response, response.code(), "下载失败", null);
                }
            }
        });
    }

    /**
     * Same flow as the other down, except the caller chooses the directory and file name instead
     * of a hashed name.
     */
    public void down(String url, String fileName, String path, Context mContext, final BaseCallback callback) {
        this.mContext = mContext;
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);//写操作超时时间
        Request request = buildRequest(url, null, HttpMethodType.GET);
        callback.onRequestBefore(request);
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onFailure(request, e);
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                callback.onResponse(response);
                if (response.isSuccessful()) {
                    try {
                        String urlTemp = url.toLowerCase();
                        InputStream is = response.body().byteStream();
                        // path must be an existing directory, or FileOutputStream throws and the
                        // catch below reports it. An existing file with this name is overwritten.
                        File file = new File(path, fileName);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            byte[] buf = new byte[1000];
                            int ch = 0;
                            while ((ch = is.read(buf)) > 0) {
                                fos.write(buf, 0, ch);
                                fos.flush();
                            }
                        }
                        callbackSuccess(callback, response, file.getAbsolutePath());
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackError(callback, response, response.code(), "下载失败", e);
                    }
                } else {
                    callbackError(callback, response, response.code(), "下载失败", null);
                }
            }
        });
    }

    public void uploadAudio(String url, Context mContext, File file, String fileKey, Map<String, String> params, OnProgressListener onProgressListener, final BaseCallback callback) {
        this.mContext = mContext;
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        Map<String, Object> headers = getDefaultHeadParams(mContext);
        // getDefaultHeadParams always returns a map, so this loop runs zero times when no token is
        // stored.
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue().toString());
        }
        //创建RequestBody
        MediaType MEDIA_TYPE_AUDIO = MediaType.parse("audio/*");
        // MultipartBuilder可以构建复杂的请求体，与HTML文件上传形式兼容。多块的请求体共同组成请求的请求体
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        //遍历paramsMap中
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // The file part is added after all text fields, so it is the last part of the multipart
        // body.
        RequestBody requestBody = builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MEDIA_TYPE_AUDIO, file)).build();
        //装饰类  监听进度的
        //自定义的ProgressRequestBody
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressListener() {
            @Override
            public void onProgress(long dataSize, long totalSize, boolean done) {
                // Progress is a whole percentage truncated toward zero: 1500 of 4000 bytes gives
                // 0.375 * 100 = 37.5, which is sent as 37.
                int progress = (int) (((float) dataSize / totalSize) * 100);
                // Posted to mHandler so onProgressListener runs on the main thread, whichever
                // thread reports the progress.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressListener.onProgress(progress);
                    }
                });
            }
        });
        //设置进度
        requestBuilder.post(progressRequestBody);
        //得到Request
        Request request = requestBuilder.build();
        // Set on the shared client just before the call is enqueued, so these 60-second values
        // remain for later requests until a method that resets them runs.
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);//连接超时时间
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);//读操作超时时间
        okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);//写操作超时时间
        doRequest(request, callback);
    }


    /**
     * Same as uploadAudio, except the file part is labelled image/png whatever its real type and
     * the client's timeouts are not changed.
     */
    public void upload(String url, Context mContext, File file, String fileKey, Map<String, String> params, OnProgressListener onProgressListener, final BaseCallback callback) {
        this.mContext = mContext;
        final Request.Builder requestBuilder = new Request.Builder().url(url);
        Map<String, Object> headers = getDefaultHeadParams(mContext);
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue().toString());
        }
        //创建RequestBody
        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        // MultipartBuilder可以构建复杂的请求体，与HTML文件上传形式兼容。多块的请求体共同组成请求的请求体
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        //遍历paramsMap中
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        RequestBody requestBody = builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file)).build();
        //装饰类  监听进度的
        //自定义的ProgressRequestBody
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressListener() {
            @Override
            public void onProgress(long dataSize, long totalSize, boolean done) {
                int progress = (int) (((float) dataSize / totalSize) * 100);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressListener.onProgress(progress);
                    }
                });
            }
        });
        //设置进度
        requestBuilder.post(progressRequestBody);
        //得到Request
        Request request = requestBuilder.build();
        doRequest(request, callback);
    }

    /**
     *
     * @Description: 获取请求的参数
     *
     * @param request
     * @return
     *
     */
    private JSONObject getRequestParams(Request request) {
        // Rebuilds a flat key/value view of a request for debug logging. POST bodies are
        // serialized into memory and URL-decoded as a whole: JSON bodies are copied key by key,
        // and anything else is split on & and =. GET takes the part of the URL after ?, and other
        // methods give an empty object.
        JSONObject params = new JSONObject();
        try {
            if (request.method().equalsIgnoreCase("POST")) {
                final RequestBody body = request.body();
                // 获取请求的类型
                MediaType type = body.contentType();
                // 将body直接写到数组数出流中
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                BufferedSink bufferedSink = Okio.buffer(Okio.sink(byteBuffer));
                body.writeTo(bufferedSink);
                // Closing the buffered sink flushes its pending bytes into byteBuffer before
                // toByteArray reads them.
                bufferedSink.close();
                // 计算得到字节数组
                byte[] byteArr = byteBuffer.toByteArray();
                // 通过指定的类型装换成字符串
                String jsonStr = URLDecoder.decode(new String(byteArr), "UTF-8");
                // 检验并转换参数
                if (type != null && type.toString().contains("application/json")) {
                    JSONObject param = JSON.parseObject(jsonStr);
                    for (String key : param.keySet()) {
                        params.put(key, param.get(key));
                    }
                } else {
                    String[] split = jsonStr.split("&");
                    for (String temp : split) {
                        String[] pair = temp.split("=");
                        // Decoding happens before splitting, so an encoded = or & in a value acts
                        // as a separator. For example, b=x%3Dy decodes to b=x=y, which splits into
                        // three pieces and is dropped by this length check.
                        if (pair.length == 2) {
                            params.put(pair[0], pair[1]);
                        }
                    }
                }
            } else if (request.method().equalsIgnoreCase("GET")) {
                String url = request.url().toString();
                int index = url.indexOf('?');
                if (index >= 0) {
                    // GET values stay URL-encoded, unlike POST ones, because this branch never
                    // calls URLDecoder.
                    String[] split = url.substring(index + 1).split("&");
                    for (String temp : split) {
                        String[] pair = temp.split("=");
                        if (pair.length == 2) {
                            params.put(pair[0], pair[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the pairs collected up to that point are still returned.
            Log.e("getRequestParams", e.getMessage(), e);
        }
        return params;
    }

    /**
     *
     * @Description: 基本的网络请求封装
     *
     * @param request
     * @param callback
     *
     */
    public void doRequest(final Request request, final BaseCallback callback) {
        // Central dispatch for most public methods: onRequestBefore runs synchronously on the
        // caller's thread, then the call is enqueued. This try/catch covers only that setup;
        // exceptions thrown later inside the callback methods are not caught here.
        try {
            callback.onRequestBefore(request);
            okHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    callback.onFailure(request, e);
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    callback.onResponse(response);
                    // The body can be read only once, so it is stored here and reused for logging,
                    // parsing and error messages.
                    String resultStr = response.body().string();
                    if (HttpPath.isDebug) {
                        // A random 8-character suffix tags the four log lines of one exchange so
                        // they can be matched when requests interleave.
                        String dt = "_" + UUID.randomUUID().toString().substring(0, 8);
                        LogUtils.log(TAG + dt, "请求地址：" + request.url().toString());
                        // Only the logged copy of the headers has jwtToken removed; the request
                        // itself is unchanged.
                        LogUtils.log(TAG + dt, "请求头部：" + request.headers().newBuilder().removeAll("jwtToken").build().toString());
                        LogUtils.log(TAG + dt, "请求参数：" + getRequestParams(request).toString());
                        LogUtils.log(TAG + dt, "请求结果：" + resultStr);
                    }
                    if (response.isSuccessful()) {
                        // mType is compared by identity with String.class and JSONObject.class,
                        // and any other type is handed to Gson.
                        if (callback.mType == String.class) {
                            callbackSuccess(callback, response, resultStr);
                        } else if (callback.mType == JSONObject.class) {
                            try {
                                // Handles a JSON object that arrived wrapped as a JSON string: the
                                // body starts and ends with a quote and has a backslash after
                                // position 0. All backslashes are dropped and the outer quotes
                                // cut, so a body of "{\"a\":1}" becomes {"a":1}.
                                if (resultStr.length() > 0 && resultStr.charAt(0) == '"' && resultStr.charAt(resultStr.length() - 1) == '"'
                                        && resultStr.indexOf('\\') > 0) {
                                    // 处理服务器返回的数据格式不正确情况
                                    String resultStrTemp = resultStr.replaceAll("\\\\", "");
                                    JSONObject resultObj = JSON.parseObject(resultStrTemp.substring(1, resultStrTemp.length() - 1));
                                    callbackSuccess(callback, response, resultObj);
                                } else {
                                    // 返回正常的json对象
                                    JSONObject resultObj = JSON.parseObject(resultStr);
                                    callbackSuccess(callback, response, resultObj);
                                }
                            } catch (com.alibaba.fastjson.JSONException e) // Json解析的错误
                            {
                                // A malformed body on a 2xx response becomes onError with the
                                // success status code and the raw body as the source of the
                                // message.
                                callbackError(callback, response, response.code(), resultStr, e);
                            }
                        } else {
                            // As in the fastjson branch above, a parse failure becomes onError.
                            try {
                                Object obj = mGson.fromJson(resultStr, callback.mType);
                                callbackSuccess(callback, response, obj);
                            } catch (com.google.gson.JsonParseException e) // Json解析的错误
                            {
                                e.printStackTrace();
                                callbackError(callback, response, response.code(), resultStr, e);
                            }
                        }
                    } else {
                        // Non-2xx responses go to callbackError with the raw body, which is parsed
                        // there for a server message.
                        callbackError(callback, response, response.code(), resultStr, null);
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HTTP_REQUEST", e.getMessage());

        }

    }


    /**
     * Selects how the builders set the method and body. Builders without a PUT or DELETE branch
     * leave OkHttp's default GET.
     */
    enum HttpMethodType {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     *
     * @Description: 组装请求request
     *
     * @param url
     * @param jsonRequest
     * @param methodType
     * @return
     *
     */
    private Request buildRequestByJson(String url, String jsonRequest, HttpMethodType methodType) {
        // Builds a JSON request whose only header is User-Agen. It reads mContext, so a Context
        // must already have been set. POST and PUT send jsonRequest as the body unchanged.
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // The value is the app name and app version joined by a slash, a space, then the product
        // model and model version joined by a slash.
        requestBuilder.addHeader("User-Agen", mContext.getString(R.string.app_name) + "/" + SysUtils.getApplicationVersion(mContext) + " " + SysUtils.getProductModel() + "/"
                + SysUtils.getProductModelVersion());
        if (methodType == HttpMethodType.GET) {
            requestBuilder.get();
        } else if (methodType == HttpMethodType.POST) {
            requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, jsonRequest));
        } else if (methodType == HttpMethodType.PUT) {
            requestBuilder.put(RequestBody.create(MEDIA_TYPE_JSON, jsonRequest));
        } else if (methodType == HttpMethodType.DELETE) {
            // As buildRequestJsonProtect: a DELETE with no JSON is sent without a body.
            if (jsonRequest == null) {
                requestBuilder.delete();
            } else {
                requestBuilder.delete(RequestBody.create(MEDIA_TYPE_JSON, jsonRequest));
            }
        }
        return requestBuilder.build();
    }

    /**
     * Like buildRequestByJson, but the given headers are added first and User-Agen starts with a
     * fixed app label instead of the app_name resource. A PUT with no JSON sends {} so the request
     * still has a body.
     */
    private Request buildRequestJsonProtect(String url, Map<String, Object> headParamsMap, String jsonRequest, HttpMethodType methodType) {
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        if (headParamsMap != null) {
            for (Map.Entry<String, Object> entry : headParamsMap.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue().toString());
                // Logs only the header names, not their values.
                Log.d("TAG", entry.getKey());

            }
        }
        requestBuilder.addHeader("User-Agen", "ShouDanBao/" + SysUtils.getApplicationVersion(mContext) + " " + SysUtils.getProductModel() + "/" + SysUtils.getProductModelVersion());
        if (methodType == HttpMethodType.GET) {
            requestBuilder.get();
        } else if (methodType == HttpMethodType.POST) {
            requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, jsonRequest));
        } else if (methodType == HttpMethodType.PUT) {
            requestBuilder.put(jsonRequest == null ? RequestBody.create(MEDIA_TYPE_JSON, "{}") : RequestBody.create(MEDIA_TYPE_JSON, jsonRequest));
        } else if (methodType == HttpMethodType.DELETE) {
            if (jsonRequest == null) {
                requestBuilder.delete();
            } else {
                requestBuilder.delete(RequestBody.create(MEDIA_TYPE_JSON, jsonRequest));
            }
        }
        return requestBuilder.build();
    }

    /**
     * Form request with the default headers, so it carries the stored jwtToken when one exists.
     */
    private Request buildRequest(String url, Map<String, String> params, HttpMethodType methodType) {
        return buildRequestWithHeaderParams(url, getDefaultHeadParams(mContext), params, methodType);
    }

    /**
     * Only GET and POST set a method. For PUT or DELETE neither branch runs, so the request stays
     * a GET without a body.
     */
    private Request buildRequestWithHeaderParams(String url, Map<String, Object> headParamsMap, Map<String, String> params, HttpMethodType methodType) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headParamsMap != null) {
            for (Map.Entry<String, Object> entry : headParamsMap.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        if (methodType == HttpMethodType.GET) {
            builder.get();
        } else if (methodType == HttpMethodType.POST) {
            builder.post(buildFormData(params));
        }
        return builder.build();
    }

    /**
     * Same as the String-valued builder, except the form values go through
     * buildFormDataFromObjects.
     */
    private Request buildRequestWithHeaderObjectParams(String url, Map<String, Object> headParamsMap, Map<String, Object> params, HttpMethodType methodType) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headParamsMap != null) {
            for (Map.Entry<String, Object> entry : headParamsMap.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        if (methodType == HttpMethodType.GET) {
            builder.get();
        } else if (methodType == HttpMethodType.POST) {
            builder.post(buildFormDataFromObjects(params));
        }
        return builder.build();
    }

    /**
     * params must be non-null for POST, since its toString supplies the JSON body.
     */
    private Request buildRequestJsonParams(String url, Map<String, Object> headParamsMap, JSONObject params, HttpMethodType methodType) {
        Request.Builder builder = new Request.Builder();
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        builder.url(url);
        if (headParamsMap != null) {
            for (Map.Entry<String, Object> entry : headParamsMap.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        if (methodType == HttpMethodType.GET) {
            builder.get();
        } else if (methodType == HttpMethodType.POST) {
            builder.post(RequestBody.create(MEDIA_TYPE_JSON, params.toString()));
        }
        return builder.build();
    }

    /**
     * A null fileKeys selects a URL-encoded form; otherwise the body is multipart so the files can
     * be carried.
     */
    private Request buildRequestWithHeaderParams(String url, Map<String, Object> headParamsMap, Map<String, String> params, String[] paramsKey, String[] paramValues, String[] fileKeys, File[] fileVal,
                                                 HttpMethodType methodType) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (headParamsMap != null) {
            for (Map.Entry<String, Object> entry : headParamsMap.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        if (methodType == HttpMethodType.GET) {
            builder.get();
        } else if (methodType == HttpMethodType.POST) {
            builder.post(fileKeys == null ? buildFormData(params, paramsKey, paramValues) : buildFormData(params, paramsKey, paramValues, fileKeys, fileVal));
        }
        return builder.build();
    }

    private RequestBody buildFormData(Map<String, String> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Null values become empty strings, so every key is still sent; other values use toString.
     */
    private RequestBody buildFormDataFromObjects(Map<String, Object> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
            }
        }
        return builder.build();
    }

    /**
     * Parts are added in a fixed order: map entries, then the paired key/value arrays, then files.
     * paramValues must be at least as long as paramsKey, and fileVal at least as long as fileKeys,
     * or indexing throws. Every file is labelled image/png.
     */
    private RequestBody buildFormData(Map<String, String> params, String[] paramsKey, String[] paramValues, String[] fileKeys, File[] fileVal) {
        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        // MultipartBuilder可以构建复杂的请求体，与HTML文件上传形式兼容。多块的请求体共同组成请求的请求体
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        if (paramsKey != null) {
            for (int i = 0; i < paramsKey.length; i++) {
                builder.addFormDataPart(paramsKey[i], paramValues[i]);
            }
        }
        if (fileKeys != null) {
            for (int i = 0; i < fileKeys.length; i++) {
                builder.addFormDataPart(fileKeys[i], fileVal[i].getName(), RequestBody.create(MEDIA_TYPE_PNG, fileVal[i]));
            }
        }
        return builder.build();
    }

    /**
     * Same pairing rule for paramsKey and paramValues, producing a URL-encoded form with no files.
     */
    private RequestBody buildFormData(Map<String, String> params, String[] paramsKey, String[] paramValues) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        if (paramsKey != null) {
            for (int i = 0; i < paramsKey.length; i++) {
                builder.add(paramsKey[i], paramValues[i]);
            }
        }
        return builder.build();
    }

    /**
     * Success results are delivered on the main thread through mHandler, after the body has been
     * read on the worker thread.
     */
    private void callbackSuccess(final BaseCallback callback, final Response response, final Object obj) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response, obj);
            }
        });
    }

    /**
     * Derives the message passed to onError. For a non-blank body it starts as a fixed busy
     * message, then takes RegErrorMsg's message if Gson maps the body. A fastjson object with msg
     * or message keys then overrides that value, and message wins when both exist. For a blank
     * body the message starts as null.
     */
    private void callbackError(final BaseCallback callback, final Response response, final int errorCode, String resultStr, final Exception e) {
        String resMsg = null;
        if (StringUtils.isNotBlank(resultStr)) {
            resMsg = "服务器忙,请稍后再试";
            try {
                RegErrorMsg error = mGson.fromJson(resultStr, RegErrorMsg.class);
                resMsg = error.getMessage();
            } catch (com.google.gson.JsonParseException eee) // Json解析的错误
            {
            }
        }
        try {
            JSONObject errorJson = JSON.parseObject(resultStr);
            if (errorJson != null) {
                if (errorJson.containsKey("msg")) {
                    resMsg = errorJson.getString("msg");
                }
                if (errorJson.containsKey("message")) {
                    resMsg = errorJson.getString("message");
                }
                // These two message texts open LoginActivity from mContext. This runs on the
                // calling thread, before the error is posted.
                if("需要登录".equals(resMsg) || "用户已登出！".equals(resMsg)){
                    if(mContext!=null){
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(intent);
                    }
                }

            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Copied into a final local so the Runnable can capture it.
        final String finalResMsg = resMsg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // For one specific message text, this only writes a debug log before onError is
                // called.
                if(mContext!=null&&StringUtils.isNotBlank(finalResMsg)&&finalResMsg.equals("未授权")){
                    Activity mActivity = (Activity) mContext;
                    if(mActivity!=null){
                        Log.d("okhttp","=====>未授权");
                    }
                }
                callback.onError(response, errorCode, finalResMsg, e);
            }
        });
    }

    // headers
    private Map<String, Object> getDefaultHeadParams(Context context) {
        long currenttamp = System.currentTimeMillis() / 1000;
        Map<String, Object> map = new HashMap<String, Object>();
        // The token is read from the cache on every call, so a token stored or cleared between
        // calls is picked up by the next request. A blank token is left out, and the map stays
        // empty.
        String jwtToken = CacheInstance.getInstance().getStoredData(context, "jwtToken");
        if (StringUtils.isNotBlank(jwtToken)) {
            map.put("jwtToken", jwtToken);
        }
        // A fresh map is built each time, so callers may add entries without affecting other
        // requests.
        return map;
    }

}
