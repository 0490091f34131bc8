/*
 * Passes the content type and length through from the wrapped body, and writes the body through a
 * counting sink that calls the listener after each chunk, on the thread writing the request.
 */
package com.caldalor.zbj.okhttp;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** Wraps a request body and reports to its listener how much of it has been written. */
class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private final ProgressListener listener;

    ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // written is cumulative: a 3000-byte body written as 2048 and then 952 bytes
                // reports (2048, 3000, false) and then (3000, 3000, true). An unknown length of -1
                // never sets done.
                written += byteCount;
                listener.onProgress(written, total, written == total);
            }
        });
        requestBody.writeTo(counting);
        // flush pushes the bytes still held in the Okio buffer through the counting sink; without
        // it the last chunk would be neither counted nor sent.
        counting.flush();
    }
}
