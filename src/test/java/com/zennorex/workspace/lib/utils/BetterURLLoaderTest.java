package com.zennorex.workspace.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zennorex.workspace.lib.WorkspaceApplication;

import java.io.File;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

/** The library started with a logger; its GET and POST go through the logging interceptor into the log file. */
@RunWith(RobolectricTestRunner.class)
public class BetterURLLoaderTest {

    @Test
    public void requestsAreLoggedToTheLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getFilesDir(), "logs/workspace.log");
        WorkspaceApplication.init(context.getPackageName(), null, null, null, null,
                LoggerFactory.getLogger("workspace"), HttpLoggingInterceptor.Level.BODY, log);
        // the first init of the process wins (the app's own start may have come first): log to this file now
        WorkspaceLogger.ConfigureLogger(log);
        LocalServer server = LocalServer.start(0);
        try {
            BetterURLLoader.BetterURLLoaderResponse get = BetterURLLoader.Load(server.url() + "workspace/malicious_ips.csv", null);
            assertEquals(200, get.responseCode);
            assertTrue(get.response.contains("127.0.0.66"));
            BetterURLLoader.BetterURLLoaderResponse post = BetterURLLoader.PostData(server.url() + "workspace/heartbleed_report",
                    "{\"udid\":\"device-1\",\"hash\":\"ab12\"}", BetterURLLoader.FORM, null);
            assertEquals("{\"status\":\"saved\"}", post.response);
        } finally {
            server.stop();
        }
        String text = FileUtils.readFileToString(log);
        assertTrue(text, text.contains("--> GET " + server.url() + "workspace/malicious_ips.csv"));
        assertTrue(text, text.contains("udid=device-1&hash=ab12"));
        assertTrue(text, text.contains("{\"status\":\"saved\"}"));
    }
}
