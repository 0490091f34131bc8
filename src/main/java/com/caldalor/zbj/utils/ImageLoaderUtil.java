package com.caldalor.zbj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoaderUtil {

    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Downloads the picture at url on a new thread and sets it on imageView on the main thread.
     * A blank url or a failed download leaves the view as it is. The view remembers the last url
     * asked for it, so a recycled list row never gets an older row's picture.
     */
    public static void loadImageFromUrl(final String url, final ImageView imageView, Context context) {
        imageView.setTag(url);
        if (url == null || url.trim().length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.i("ImageLoaderUtil", "图片加载失败" + url + "," + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
