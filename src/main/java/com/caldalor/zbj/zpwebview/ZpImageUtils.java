/*
 * Shrinks a photo in two stages: it decodes at a power-of-two sample size that keeps both sides at
 * or above the minimums, then lowers the JPEG quality step by step. The bytes are written to a new
 * timestamped file in the cache directory. An undecodable image or a failed write returns the
 * source file.
 */
package com.caldalor.zbj.zpwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前压缩照片。
 */
public class ZpImageUtils {

    /**
     * 按2的幂缩小图片，短边、长边仍不小于minWidth、minHeight；再降低JPEG质量，直到不超过maxSizeKb（KB）
     * 或质量降到10。结果写入应用缓存目录并返回；图片读不出来时返回原文件。
     */
    public static File compressImage(Context context, String path, int minWidth, int minHeight, int maxSizeKb) {
        File source = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return source;
        }
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int minShort = Math.min(minWidth, minHeight);
        int minLong = Math.max(minWidth, minHeight);
        int sampleSize = 1;
        // Compares short side with the shorter minimum and long side with the longer one, so
        // orientation does not matter. A 4000x3000 photo with minimums 800x600 goes to 2, then to
        // 4, and stops because 3000/8 = 375 < 600.
        while (shortSide / (sampleSize * 2) >= minShort && longSide / (sampleSize * 2) >= minLong) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return source;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Starting from 90, quality drops by 10 while the bytes exceed maxSizeKb*1024. After at
        // most eight retries it stops at 10, even if the image is still too large.
        while (baos.size() > maxSizeKb * 1024 && quality > 10) {
            quality -= 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        bitmap.recycle();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, "compress_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            baos.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            return source;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
