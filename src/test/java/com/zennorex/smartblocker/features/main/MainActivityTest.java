/*
 * Checks that a notification intent carrying a blocked address in EXTRA_MALICIOUS lands on the
 * blocker screen and toasts the address. This is checked both when it starts the main activity
 * fresh and when it is delivered to one that is already showing home.
 */
package com.zennorex.smartblocker.features.main;

import static com.zennorex.smartblocker.features.ScreensTestSupport.openMain;
import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.blocker.BlockerFragment;
import com.zennorex.smartblocker.features.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void blockedAddressNotificationOpensTheBlockedList() throws Exception {
        // SINGLE_TOP makes this the kind of intent that reaches a running activity through
        // onNewIntent instead of creating a new one.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_MALICIOUS, "203.0.113.7").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MainActivity activity = openMain(notification);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BlockerFragment);
        // The toast is "Blocked: " followed by the address from the extra.
        assertEquals("Blocked: 203.0.113.7", ShadowToast.getTextOfLatestToast());

        // the main screen already open on home gets it as a new intent
        MainActivity running = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(running.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // Called directly, as the system would for a single-top intent; the fragment swap is
        // polled for because it may happen after posted work.
        running.onNewIntent(notification);
        waitUntil(() -> running.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BlockerFragment);
    }
}
