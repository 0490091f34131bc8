/*
 * Adapts BaseCallback for screens. A network failure is reposted to the main thread as onFail, and
 * onResponse does nothing, so the body stays unread for parsing. Subclasses still supply
 * onRequestBefore, onSuccess and onError.
 */
package com.caldalor.zbj.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The callback the screens use: a network failure reaches onFail on the main thread.
 */
public abstract class FBSimpleCallBack<T> extends BaseCallback<T> {
    protected Context mContext;
    /**
     * Bound to the main looper, so the callback can be created on any thread and onFail still runs
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public FBSimpleCallBack(Context context) {
        mContext = context;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onFail(request, e);
            }
        });
    }

    @Override
    public void onResponse(Response response) {
    }

    public abstract void onFail(Request request, IOException e);
}
