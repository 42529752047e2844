package com.zennorex.workspace.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The package-restarted broadcast reaches the receiver declared in the manifest, which logs it. */
@RunWith(RobolectricTestRunner.class)
public class PackageRestartedReceiverTest {

    @Test
    public void packageRestartIsLogged() {
        Context context = RuntimeEnvironment.getApplication();
        Intent restarted = new Intent(Intent.ACTION_PACKAGE_RESTARTED, Uri.parse("package:com.example.notes"));
        assertEquals(PackageRestartedReceiver.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(restarted, 0).get(0).activityInfo.name);
        // Robolectric registers manifest receivers by their actions alone, so it is sent without the package data
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_RESTARTED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PackageRestartedReceiver")) {
            logged |= item.msg.contains("package restarted");
        }
        assertTrue(logged);
    }
}
