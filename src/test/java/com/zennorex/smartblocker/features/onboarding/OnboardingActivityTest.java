/*
 * Enrols, lets the onboarding activity run until it finishes and starts the main activity, then
 * reads the stored rules back from Database. The IP and domain lists arrive together in
 * onLoadRules and are compared as one set, so neither order nor duplicates matter.
 */
package com.zennorex.smartblocker.features.onboarding;

import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zennorex.smartblocker.features.ScreensTestSupport;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Turns off Robolectric's Conscrypt security provider, so HTTPS in this test goes through the
 * JVM's own providers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnboardingActivityTest {

    @Test
    public void loadsTheRulesFromTheServerAndOpensTheMainScreen() throws Exception {
        ScreensTestSupport.enrol();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();

        // The activity finishes only after its work is done, so isFinishing is polled.
        waitUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.isOnboardingShown());

        // Carries the rules from the callback, which may run on another thread, over to the
        // waiting test thread.
        final AtomicReference<List<String>> rules = new AtomicReference<>();
        Database.getInstance().getAllRules(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object result) {
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {
                // A new ArrayList is needed because Arrays.asList returns a fixed-size list, and
                // addAll on that list would throw.
                List<String> all = new ArrayList<>(Arrays.asList(ips));
                all.addAll(Arrays.asList(domains));
                rules.set(all);
            }
        });
        waitUntil(() -> rules.get() != null);
        // IPs as they are, domains with a trailing dot; the allowed firewall entry blocks nothing
        assertEquals(new HashSet<>(Arrays.asList("203.0.113.7", "198.51.100.23", "tracker.blocked.example.",
                "login-bank.phish.example.", "ads.banner.example.")), new HashSet<>(rules.get()));
    }
}
