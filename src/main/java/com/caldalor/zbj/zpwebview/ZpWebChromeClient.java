/*
 * Passes a page's file-input requests on to the OpenFileChooserCallBack that was set. With no
 * callback set, the request is declined.
 */
package com.caldalor.zbj.zpwebview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把网页里选择文件的请求转给页面所在的Activity处理。
 */
public class ZpWebChromeClient extends WebChromeClient {

    /**
     * Null until setOpenFileChooserCallBack runs; setting it again replaces the previous callback.
     */
    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public void setOpenFileChooserCallBack(OpenFileChooserCallBack callBack) {
        mOpenFileChooserCallBack = callBack;
    }

    /**
     * html input file标签被点击（Android 5.0及以上）。
     * 交给回调后返回true，回调方负责最终调用filePathCallback.onReceiveValue；没有回调时返回false，由WebView自行取消。
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (mOpenFileChooserCallBack == null) {
            return false;
        }
        mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
        return true;
    }

    /**
     * Implemented by whatever handles file picking. showFileChooserCallBack receives the array
     * callback together with the page's chooser parameters.
     */
    public interface OpenFileChooserCallBack {
        /**
         * 选择单个文件上传（旧版WebView的选择文件方式）
         */
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        /**
         * html input file标签的onClick事件
         */
        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams);
    }
}
