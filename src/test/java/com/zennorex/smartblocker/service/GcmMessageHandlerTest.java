/*
 * Delivers "upload_logs" push messages to SBMessagingService through Robolectric-built service
 * starts. It then checks that the app's log file is copied into a bucket folder under the app's
 * files directory. The server address, user id and device UDID set in Preferences become folders
 * in the upload path, and a push without a bucket must leave no upload at all.
 */
package com.zennorex.smartblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uploadLogsPushUploadsTheLogFilesToTheBucket() throws Exception {
        Preferences.setASServerAddress("https://as.company.example/");
        Preferences.setASUserId("user-1");
        Preferences.setDeviceUDID("device-1");
        // Uploads land under files/s3/<bucket>, so the test reads the result straight from disk.
        File bucket = new File(app.getFilesDir(), "s3/log-bucket");

        push(new Intent().putExtra("event", "upload_logs")); // no bucket: nothing is uploaded
        push(new Intent().putExtra("event", "upload_logs").putExtra("bucket", "log-bucket"));

        // <bucket>/<server host>/<user>/<device>/<time>/<time><file name>
        File folder = new File(bucket, "as.company.example/user-1/device-1");
        List<Path> uploaded = List.of();
        // Polls up to 250 times at 20 ms, about 5 seconds, and only sleeps. The folder may not
        // exist yet, hence the check before walking it.
        for (int i = 0; i < 250 && uploaded.isEmpty(); i++) {
            Thread.sleep(20);
            if (folder.exists()) {
                try (Stream<Path> files = Files.walk(folder.toPath())) {
                    uploaded = files.filter(p -> p.toString().endsWith("main.log")).collect(Collectors.toList());
                }
            }
        }
        assertEquals(1, uploaded.size());
        Path log = uploaded.get(0);
        assertEquals(log.getParent().getFileName() + "main.log", log.getFileName().toString());
        assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("uploading logs"));
        // The first push carried no bucket, and the absence of an s3/null folder shows the missing
        // bucket was not turned into a folder named null.
        assertFalse(new File(app.getFilesDir(), "s3/null").exists());
    }

    /** A push as the messaging service receives it. */
    private void push(Intent message) {
        // The class and the messaging-event action make the intent look like one the messaging
        // service is started with; its extras carry the event and bucket.
        message.setClass(app, SBMessagingService.class).setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        Robolectric.buildService(SBMessagingService.class, message).create().startCommand(0, 1);
    }
}
