/*
 * Callback that receives a list of URL strings once an upload finishes.
 */
package com.caldalor.zbj.service;

import java.util.List;

// 自定义回调接口
public interface OnUploadFinishedListener {
    void onUploadFinished(List<String> urlList);
}
