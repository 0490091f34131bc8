/*
 * Callback that receives DownVoiceListTask's 1-based count of finished items.
 */
package com.caldalor.zbj.service;

// 自定义回调接口
public interface OnDownloadFinishedListener {
    void onDownFinished(Integer progress);
}
