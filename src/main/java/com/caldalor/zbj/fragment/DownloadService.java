/*
 * Downloads one URL, given as the "url" extra of the start intent, to a fixed file in the external
 * storage download folder on a background thread. onStartCommand sets up the notification channel
 * and starts the thread. downloadFile streams the response body in 1 KB chunks and keeps a
 * foreground notification, built by createNotification, updated with percent progress, then
 * removes the notification once the stream ends.
 */
package com.caldalor.zbj.fragment;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.caldalor.zbj.R;
import com.caldalor.zbj.activity.MainActivity;
import com.caldalor.zbj.service.BaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    private static final int NOTIFICATION_ID = 1;
    private static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a plain Binder with no methods, so a bound client gets no API through it.
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        // The channel is created with TAG, the same id createNotification passes to the builder,
        // so it exists before the first notification is posted.
        new BaseService().createNotificationChannel(this, TAG);
        // The download runs on its own thread because Android forbids network I/O on the main
        // thread.
        new Thread(() -> downloadFile(url)).start();
        // START_NOT_STICKY means the system does not restart the service if the process is killed
        // mid-download.
        return START_NOT_STICKY;
    }

    private void downloadFile(String url) {
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // Any status other than 200 skips the whole block, so nothing is written and no
            // notification is shown.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File downloadDir = new File(DOWNLOAD_PATH);
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }

                // The name is fixed, so each download overwrites the same file.
                File downloadFile = new File(downloadDir, "downloaded_file");
                // This is -1 when the server sends no length; progress then stays at 0.
                long totalBytes = connection.getContentLengthLong();
                long downloadedBytes = 0;

                InputStream inputStream = connection.getInputStream();
                OutputStream outputStream = new FileOutputStream(downloadFile);
                byte[] buffer = new byte[1024];
                int bytesRead;

                // 启动通知
                startForeground(NOTIFICATION_ID, createNotification("downloaded_file", 0));

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;

                    // 更新进度
                    int progress = totalBytes > 0 ? (int) ((downloadedBytes * 100) / totalBytes) : 0;
                    // Each chunk re-posts the foreground notification; for 512 of 2048 bytes the
                    // long product 51200 divided by 2048 gives 25.
                    startForeground(NOTIFICATION_ID, createNotification("downloaded_file", progress));

                }

                outputStream.close();
                inputStream.close();

                // 取消通知
                stopForeground(true);

            }
        } catch (IOException e) {
            // Any I/O failure ends the download with only a printed stack trace.
            e.printStackTrace();
        }
    }

    /**
     * Builds a determinate progress notification out of 100 whose tap opens MainActivity through
     * an immutable PendingIntent.
     */
    private Notification createNotification(String fileName, int progress) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, TAG)
                .setSmallIcon(R.mipmap.default_pic)
                .setContentTitle("下载中")
                .setContentText("正在下载 " + fileName)
                .setProgress(100, progress, false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
