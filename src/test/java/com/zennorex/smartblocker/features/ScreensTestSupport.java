package com.zennorex.smartblocker.features;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import android.content.Intent;

import com.zennorex.active.shield.engine.BetterMTD;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import butterknife.internal.DebouncingOnClickListener;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers of the screens: the local server, and a wait that runs the main looper.
 * Preferences.getServerDomain always gives an https:// address, so the app reaches the local
 * server's HTTPS listener, whose certificate the device trusts.
 */
public final class ScreensTestSupport {

    private static String url;

    /** Points the app at the local server, as enrolment leaves it: "https://127.0.0.1:port". */
    public static void enrol() throws Exception {
        Preferences.setASServerAddress(serverUrl());
    }

    static synchronized String serverUrl() throws Exception {
        if (url != null) return url;
        String secure = LocalServer.start(0).secureUrl();
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalServer.clientTls().getSocketFactory());
        return url = secure.substring(0, secure.length() - 1);
    }

    /** Adds blocked addresses to the history and returns how many rows it holds then. */
    public static long addHistory(String... addresses) throws InterruptedException {
        for (String address : addresses) Database.getInstance().addToHistory(address);
        final AtomicLong count = new AtomicLong(-1);
        Database.getInstance().getHistoryCount(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object result) {
                count.set((Long) result);
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
            }
        });
        waitUntil(() -> count.get() >= 0);
        return count.get();
    }

    /** Opens the main screen as the launcher or a notification does. */
    public static MainActivity openMain(Intent intent) throws Exception {
        // ButterKnife ignores clicks until a posted runnable lets them through again; a test that
        // ended before it ran leaves them ignored in the tests after it
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        // as in a new process, the engine starts afresh: an earlier test's holds that test's context
        BetterMTD.getInstance(RuntimeEnvironment.getApplication()).release();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return activity;
    }

    /** Runs the main looper, its clock going on, until the condition holds, for about 20 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
