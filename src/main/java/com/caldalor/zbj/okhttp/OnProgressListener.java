package com.caldalor.zbj.okhttp;

/** Upload progress in percent, delivered on the main thread. */
public interface OnProgressListener {
    void onProgress(int progress);
}
