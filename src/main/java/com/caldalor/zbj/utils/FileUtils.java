/*
 * Turns remote files and picked documents into local files under the app's cache directories. Both
 * URL methods stream through download, which uses one lazily built OkHttp client. getUrlLocalFile
 * names the file by the MD5 of the url and reuses a non-empty copy. getUrlLocalFileWithProgress
 * fetches again every time and reports percent progress. getFileFromContentUri copies a content
 * Uri's stream into the picked directory under the document's display name.
 */
package com.caldalor.zbj.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.caldalor.zbj.App;
import com.caldalor.zbj.tool.SysUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 文件工具：远程文件下载到应用缓存目录，选取的文档复制成本地文件。
 * 下载方法都是阻塞的，只能在工作线程里调用。
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /** 语音等远程文件的缓存目录（应用缓存目录下），清除缓存时一起删掉 */
    private static final String DOWN_DIR = "down";
    /** 选取的文档复制到的目录（应用缓存目录下） */
    private static final String PICK_DIR = "picked";

    /**
     * Built by client() on first use, then shared by every download; it is read only through that
     * method.
     */
    private static OkHttpClient client;

    /**
     * Synchronized so two worker threads that start downloading at the same moment cannot each
     * build a client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
        }
        return client;
    }

    /**
     * 把远程文件下载到应用缓存目录，返回本地路径；同一地址已下载过就直接返回缓存的文件。
     * 文件名取地址的MD5加原扩展名。下载失败返回null。
     */
    public static String getUrlLocalFile(String url) {
        try {
            File dir = new File(App.getInstance().getCacheDir(), DOWN_DIR);
            File file = new File(dir, SysUtils.MD5(url) + extension(url));
            // A zero-length file counts as not cached and is fetched again.
            if (file.exists() && file.length() > 0) {
                return file.getAbsolutePath();
            }
            download(url, file, null);
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Every failure, including a non-2xx status that download turns into an IOException,
            // is logged and becomes null here instead of being thrown.
            Log.i(TAG, "下载失败：" + url, e);
            return null;
        }
    }

    /**
     * 下载安装包等大文件到应用外部缓存目录（没有外部存储时用内部缓存目录），
     * 文件名取地址最后一段；下载进度写到pd上（百分比，最大值为默认的100）。失败时抛出异常。
     */
    public static File getUrlLocalFileWithProgress(String url, ProgressDialog pd) throws IOException {
        Context context = App.getInstance();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        String name = url.substring(url.lastIndexOf("/") + 1);
        if (name.indexOf("?") >= 0) {
            name = name.substring(0, name.indexOf("?"));
        }
        File file = new File(dir, name.length() == 0 ? SysUtils.MD5(url) : name);
        download(url, file, pd);
        return file;
    }

    /**
     * 把选取的文档（content://）复制到应用缓存目录里，返回本地文件路径；file://直接返回其路径。
     * 文件名保持文档原名（上传时用作文件名）。读取失败返回null。
     */
    public static String getFileFromContentUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already names a local path, so nothing is copied.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = null;
        try {
            // A failed query is only logged; the name then falls back to the Uri's last path
            // segment, and after that to the MD5 of the whole Uri.
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.i(TAG, "读取文件名失败：" + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.length() == 0) {
            name = SysUtils.MD5(uri.toString());
        }
        File dir = new File(context.getCacheDir(), PICK_DIR);
        File file = new File(dir, name);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            // The directory is created only after the stream has opened, so a Uri that yields no
            // stream leaves nothing behind.
            dir.mkdirs();
            os = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.i(TAG, "复制文件失败：" + uri, e);
            // Deletes the partial copy so that a failed copy leaves no half-written file with the
            // document's name.
            file.delete();
            return null;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /** 地址最后一段里的扩展名（含点），没有则为空串 */
    private static String extension(String url) {
        String path = url;
        int q = path.indexOf("?");
        if (q >= 0) {
            path = path.substring(0, q);
        }
        String name = path.substring(path.lastIndexOf("/") + 1);
        int dot = name.lastIndexOf(".");
        // A dot more than six characters from the end means no extension. "clip.mp3" gives ".mp3"
        // (8 − 4 = 4), while "a.longext" gives "" (9 − 1 = 8).
        if (dot < 0 || name.length() - dot > 6) {
            return "";
        }
        // Removes every character other than a dot, a letter or a digit, so ".m%4a" becomes
        // ".m4a".
        return name.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
    }

    /** 阻塞下载，失败时删掉写了一半的文件，免得被当成已下载 */
    private static void download(String url, File file, ProgressDialog pd) throws IOException {
        file.getParentFile().mkdirs();
        Request request = new Request.Builder().url(url).get().build();
        Response response = client().newCall(request).execute();
        // A non-2xx reply closes its body to free the connection, then becomes an IOException that
        // carries the status code.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("下载失败，HTTP " + response.code());
        }
        // contentLength is -1 when the server sends no length, and in that case progress is never
        // set.
        long total = response.body().contentLength();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = response.body().byteStream();
            os = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            long done = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                done += len;
                if (pd != null && total > 0) {
                    // Long arithmetic keeps done * 100 from overflowing for large files; 2,500,000
                    // bytes of 10,000,000 sets 25.
                    pd.setProgress((int) (done * 100 / total));
                }
            }
        } catch (IOException e) {
            // Closes the stream before deleting the file, then rethrows, so callers still see the
            // failure.
            closeQuietly(os);
            file.delete();
            throw e;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Accepts null and swallows the IOException from close, so cleanup in finally blocks cannot
     * replace the exception already thrown.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
