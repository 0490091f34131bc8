/*
 * A WebView that installs its own ZpWebChromeClient when built and forwards the file-chooser
 * callback to it.
 */
package com.caldalor.zbj.zpwebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 自带ZpWebChromeClient的WebView，页面里选择文件时回调给setOpenFileChooserCallBack设置的对象。
 */
public class ZpWebView extends WebView {

    private ZpWebChromeClient webChromeClient;

    public ZpWebView(Context context) {
        super(context);
        init();
    }

    public ZpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors call this, so the client already exists when setOpenFileChooserCallBack is
     * first used.
     */
    private void init() {
        webChromeClient = new ZpWebChromeClient();
        setWebChromeClient(webChromeClient);
    }

    public void setOpenFileChooserCallBack(ZpWebChromeClient.OpenFileChooserCallBack callBack) {
        webChromeClient.setOpenFileChooserCallBack(callBack);
    }
}
