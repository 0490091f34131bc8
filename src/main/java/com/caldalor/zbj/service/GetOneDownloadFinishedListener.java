/*
 * Callback that receives the local file path from DownVoiceTask's single download.
 */
package com.caldalor.zbj.service;

public interface GetOneDownloadFinishedListener {
    void onDownFinished(String filePath);
}
