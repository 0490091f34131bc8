package com.caldalor.zbj.okhttp;

/** Bytes written so far of a request body. */
interface ProgressListener {
    void onProgress(long dataSize, long totalSize, boolean done);
}
