/*
 * Drives the VPN switch on the settings tab from end to end under Robolectric. Block rules are
 * stored in the database and the user consents to the VPN. The service is then created and started
 * by hand from the intents the app sent, as the system would. The test reads the running service's
 * policy through reflection and checks the blocked names and the sorted address file. It then
 * turns ad blocking off to see the policy rebuilt, and finally switches the VPN off. Main-looper
 * work is awaited by polling with waitFor, and deliverStartedServices fills the vpn field on its
 * first delivery.
 */
package com.belbefen.poseidon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belbefen.poseidon.traffic.endpoint.policy.VPNPolicy;
import com.belbefen.poseidon.utils.ForegroundUtils;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.model.Policy;
import com.zennorex.smartblocker.model.PolicyAction;
import com.zennorex.smartblocker.model.PolicyAddressType;
import com.zennorex.smartblocker.model.PolicySource;
import com.zennorex.smartblocker.model.PolicyType;
import com.zennorex.smartblocker.service.Database;
import com.zennorex.smartblocker.service.Preferences;
import com.zennorex.smartblocker.utils.VPNUtils;

import io.realm.RealmModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The VPN switch of the settings screen, with the service as the system runs it. */
@RunWith(RobolectricTestRunner.class)
public class DMVPNServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first intent for the service is delivered; from then on this one controller,
     * and so one service instance, receives every later start.
     */
    private ServiceController<DMVPNService> vpn;

    @Test
    public void settingsSwitchRunsTheVpnWithTheRulesPolicyAndStopsIt() throws Exception {
        // Two domain rules and two address rules, one of them an ad rule and three phishing rules,
        // so turning ads off later has one rule to drop and others that must stay.
        ArrayList<RealmModel> rules = new ArrayList<>();
        rules.add(rule("banner.ads.example", PolicyType.Ad, PolicyAddressType.DOMAIN));
        rules.add(rule("bank.phish.example", PolicyType.Phishing, PolicyAddressType.DOMAIN));
        rules.add(rule("203.0.113.7", PolicyType.Phishing, PolicyAddressType.IP));
        rules.add(rule("10.1.2.3", PolicyType.Phishing, PolicyAddressType.IP));
        Database.getInstance().putObjects(rules, false);
        // The preference starts off, so the asserts below that it is on and then off each show a
        // change.
        Preferences.setVPNEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(com.zennorex.smartblocker.R.id.tab_nav)).getTabAt(MainActivity.TAB_SETTINGS).select();
        // The settings view may not be in the tree right after the tab is selected, so its switch
        // is polled for until findViewById returns it.
        Switch vpnSwitch = waitFor(() -> main.findViewById(com.zennorex.smartblocker.R.id.sw_vpn));
        TextView status = main.findViewById(com.zennorex.smartblocker.R.id.txt_vpn_status);

        vpnSwitch.setChecked(true);
        // the system asks the user, who consents
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returning RESULT_OK for the consent intent is what lets the app go on and send its start
        // intent to the service.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // Robolectric only records started services, so nothing runs the start intent until it is
        // delivered here.
        VPNPolicy policy = deliverStartedServices();
        assertTrue(Setting.getInstance(app).isEnabled());
        assertTrue(Preferences.isVPNEnabled());
        // The service must have gone to the foreground with the default title and the shield icon.
        Notification notification = shadowOf(vpn.get()).getLastForegroundNotification();
        assertEquals(ForegroundUtils.DEFAULT_TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_shield, notification.getSmallIcon().getResId());
        // The status text changes through main-looper work, so it is polled until it reads as on.
        waitFor(() -> status.getText().toString().equals(main.getString(com.zennorex.smartblocker.R.string.vpn_status_on)) ? status : null);

        // Names in the policy end with a dot, the fully qualified form of the stored targets.
        assertTrue(blocked(policy).containsAll(Arrays.asList("banner.ads.example.", "bank.phish.example.")));
        // 4 little-endian bytes an address, in unsigned order
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(ReflectionHelpers.<String>getField(policy, "blockedIpsFile"))))
                .order(ByteOrder.LITTLE_ENDIAN);
        List<Long> ips = new ArrayList<>();
        while (file.hasRemaining()) ips.add(file.getInt() & 0xffffffffL);
        List<Long> sorted = new ArrayList<>(ips);
        Collections.sort(sorted);
        // A sorted copy that equals the list as read proves the file is written in ascending
        // unsigned order.
        assertEquals(sorted, ips);
        assertTrue(ips.containsAll(Arrays.asList(VPNUtils.ipToLong("10.1.2.3"), VPNUtils.ipToLong("203.0.113.7"))));

        // the ads switch goes off: the ad domain leaves the running policy
        ((Switch) main.findViewById(com.zennorex.smartblocker.R.id.sw_ads)).setChecked(false);
        // Changing a rule set while running sends a fresh start intent; the helper waits until the
        // service holds a new policy object.
        policy = deliverStartedServices();
        assertFalse(blocked(policy).contains("banner.ads.example."));
        assertTrue(blocked(policy).contains("bank.phish.example."));

        vpnSwitch.setChecked(false);
        // Robolectric only records the stop; the recorded intent must name this service.
        assertEquals(DMVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Preferences.isVPNEnabled());
        // The service is torn down by hand, as the system would do it, and only after that is the
        // setting expected to be off.
        vpn.destroy();
        assertFalse(Setting.getInstance(app).isEnabled());
        waitFor(() -> status.getText().toString().equals(main.getString(com.zennorex.smartblocker.R.string.vpn_status_off)) ? status : null);
    }

    /** Hands the intents the app sent to the service, as the system does; gives the policy it holds then. */
    private VPNPolicy deliverStartedServices() {
        // The policy held before delivery; the wait ends only once the service holds a different
        // object, so an unchanged policy runs into the timeout.
        VPNPolicy before = vpn == null ? null : vpn.get().policy;
        waitFor(() -> vpn != null && vpn.get().policy != before ? vpn : null, () -> {
            Intent sent = shadowOf(app).getNextStartedService();
            // Each round takes at most one started intent; one for another component is consumed
            // and skipped.
            if (sent == null || !sent.getComponent().getClassName().equals(DMVPNService.class.getName())) return;
            if (vpn == null) {
                // The first intent both creates the service and becomes its intent; later
                // deliveries reuse this controller.
                vpn = Robolectric.buildService(DMVPNService.class, sent).create();
            }
            // Every delivery uses flags 0 and start id 1.
            vpn.withIntent(sent).startCommand(0, 1);
        });
        return vpn.get().policy;
    }

    private static List<String> blocked(VPNPolicy policy) {
        // Reads the private blockedURLS array of the policy through reflection.
        return Arrays.asList(ReflectionHelpers.<String[]>getField(policy, "blockedURLS"));
    }

    private static <T> T waitFor(Supplier<T> found) {
        return waitFor(found, () -> { });
    }

    /**
     * Runs up to 500 rounds; each moves the main looper's clock 100 ms ahead, runs the step, then
     * checks, and sleeps 20 ms of real time, about 10 s in all before it fails with timed out.
     */
    private static <T> T waitFor(Supplier<T> found, Runnable step) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            step.run();
            T result = found.get();
            if (result != null) return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * A blocking rule; the rules in this test all share one source and vary only in target, type
     * and address kind, the kind stored as its int form.
     */
    private static Policy rule(String target, PolicyType type, PolicyAddressType addressType) {
        Policy policy = new Policy();
        policy.setTarget(target);
        policy.setAction(PolicyAction.Block);
        policy.setType(type);
        policy.setSource(PolicySource.Phishings);
        policy.setAddressType(addressType.toInt());
        return policy;
    }
}
