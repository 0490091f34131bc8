/*
 * Starts DownloadService with a "url" extra, served by a stubbed reply, and checks that the whole
 * body lands in download/downloaded_file under external storage. It also checks that the service
 * then leaves the foreground, which ends its progress notification.
 */
package com.caldalor.zbj.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.caldalor.zbj.App;
import com.caldalor.zbj.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** DownloadService saves the file named by its "url" extra in the download folder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void savesTheFileItIsGiven() throws Exception {
        TestSupport.freshStubs();
        String url = "https://downloads.example/files/manual.pdf";
        // Sixteen ASCII characters times 200 gives 3200 characters and also 3200 UTF-8 bytes, so
        // the file length can be compared with body.length().
        String body = "%PDF-1.4 manual ".repeat(200);
        TestSupport.stub("PUT", "file?url=" + url, body);

        Intent intent = new Intent(App.getInstance(), DownloadService.class).putExtra("url", url);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();

        File saved = new File(Environment.getExternalStorageDirectory(), "download/downloaded_file");
        // The file grows while it downloads, so a length equal to the body's marks the end and
        // keeps the byte comparison from reading a partial file.
        TestSupport.waitFor("the download", () -> saved.length() == body.length());
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(saved.toPath()));
        // Leaving the foreground is checked only after the bytes, since it may come later than the
        // write.
        TestSupport.waitFor("the progress notification to end", () -> shadowOf(service).isForegroundStopped());
    }
}
