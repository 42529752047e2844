/*
 * Runs the home screen inside the main activity under Robolectric, on a faked Wi-Fi network and a
 * bound ServiceReader, after one history entry has been added. Setup waits until SBApplication
 * holds a threat list, and the scan tests set that list to null first so that their own waits only
 * pass on a fresh result. The detail screens are opened on the child fragment manager of the
 * fragment in the container, and each one is closed again through its back button, so one test can
 * visit them one after another.
 */
package com.zennorex.smartblocker.features.home;

import static com.zennorex.smartblocker.features.ScreensTestSupport.addHistory;
import static com.zennorex.smartblocker.features.ScreensTestSupport.openMain;
import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.service.ServiceReader;
import com.zennorex.smartblocker.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts from the state that openHome builds: home open, one history entry, and a threat
 * list present.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The main activity opened in setup, which every view lookup in the helpers goes through.
     */
    private MainActivity activity;
    /**
     * The value addHistory returns, which the tests expect both in the blocked label and as the
     * row count of the blocked list.
     */
    private long blocked;

    @Before
    public void openHome() throws Exception {
        // the Wi-Fi the device is on, and the service the system screen binds
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101a8c0; // 192.168.1.1, low byte first
        // Read low byte first like the gateway, the bytes are ff ff ff 00, which is 255.255.255.0.
        dhcp.netmask = 0x00ffffff;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // A bindService call for ServiceReader then connects to the binder of a service that
        // Robolectric created and set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceReader.class),
                Robolectric.setupService(ServiceReader.class).onBind(null));
        // The entry is added before the main screen opens, so the home screen's first load already
        // counts it.
        blocked = addHistory("http://ads.banner.example/", "198.51.100.23");
        activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // the threats the engine holds are shown first
        waitUntil(() -> SBApplication.sharedApplication.getThreatsDetected() != null);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the current layout.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void cpuUsageTakesWholeNumbersFromTop() {
        // Groups 1 to 3 are the user, nice and sys figures, so this sample line of top output
        // yields 12, 15 and 10 without their percent signs.
        Matcher top = DeviceUtils.topPattern.matcher("800%cpu  12%user  15%nice  10%sys 763%idle   0%iow   0%irq   0%sirq   0%host");
        assertTrue(top.find());
        assertEquals("12 15 10", top.group(1) + " " + top.group(2) + " " + top.group(3));
    }

    @Test
    public void showsTheBlockedCountFromTheHistory() throws Exception {
        // The count loads asynchronously, so the label is polled until it reads, for example, "1
        // blocked" for a count of 1.
        waitUntil(() -> text(R.id.txt_blocked).equals(blocked + " blocked"));
    }

    @Test
    public void scanRunsTheEngineAndShowsTheShieldState() throws Exception {
        // Clearing the list means the wait below only passes once this scan stores its own result,
        // and not the list that setup waited for.
        SBApplication.sharedApplication.setThreatsDetected(null);
        activity.findViewById(R.id.btn_scan).performClick();
        // Checked straight after the click, before the looper runs, so the scanning view is shown
        // synchronously.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_scanning).getVisibility());
        waitUntil(() -> SBApplication.sharedApplication.getThreatsDetected() != null);
        waitUntil(() -> activity.findViewById(R.id.view_scanning).getVisibility() == View.INVISIBLE);

        List<Threat> threats = SBApplication.sharedApplication.getThreatsDetected();
        // The expected status is "secure" for no threats and "not secure" otherwise, unless any
        // threat is HIGH; for example, two threats with one of them HIGH give "at risk".
        int expected = threats.isEmpty() ? R.string.your_device_is_secure : R.string.your_device_is_not_secure;
        for (Threat threat : threats) {
            if (threat.getSeverity() == ThreatSeverity.HIGH) expected = R.string.your_device_is_at_risk;
        }
        assertEquals(activity.getString(expected), text(R.id.txt_status));
    }

    @Test
    public void stopEndsTheScan() throws Exception {
        // With the list cleared, the final assertNull can only pass if the stopped scan stored
        // nothing.
        SBApplication.sharedApplication.setThreatsDetected(null);
        activity.findViewById(R.id.btn_scan).performClick();
        // stop before the looper runs, so the scan can't have handed its result on yet; the click
        // guard would let the next click through only once the looper ran
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // setBoolean with a null target works only on a static field, so this reopens the guard
        // for every DebouncingOnClickListener at once.
        enabled.setBoolean(null, true);
        activity.findViewById(R.id.btn_stop_scan).performClick();
        waitUntil(() -> activity.findViewById(R.id.view_scanning).getVisibility() == View.INVISIBLE);
        // the cancelled scan hands no threats on
        waitUntil(() -> true);
        assertNull(SBApplication.sharedApplication.getThreatsDetected());
    }

    /** Opens a screen over home, checks it, and goes back to home. */
    private void openAndGoBack(int button, Consumer<View> check) throws InterruptedException {
        // Taken before the click; the detail screens sit on this manager's back stack, where a
        // count of 1 means one screen is open and 0 means home is showing again.
        FragmentManager screens = activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager();
        click(button);
        waitUntil(() -> screens.getBackStackEntryCount() == 1);
        // The last fragment in the list is taken to be the screen that was just opened.
        View screen = screens.getFragments().get(screens.getFragments().size() - 1).getView();
        check.accept(screen);
        screen.findViewById(R.id.btn_back).performClick();
        waitUntil(() -> screens.getBackStackEntryCount() == 0);
    }

    private static int rows(View screen) {
        ListView list = screen.findViewById(R.id.listview);
        return list.getCount();
    }

    @Test
    public void detailScreensAndListsOpenAndGoBack() throws Exception {
        openAndGoBack(R.id.btn_network_status, screen ->
                assertEquals("192.168.1.1", ((TextView) screen.findViewById(R.id.txt_gateway)).getText().toString()));
        openAndGoBack(R.id.btn_system_status, screen ->
                assertEquals(Build.VERSION.RELEASE, ((TextView) screen.findViewById(R.id.txt_os)).getText().toString()));
        // The blocked list fills asynchronously, so its rows are polled; the InterruptedException
        // is wrapped because Consumer cannot throw checked exceptions.
        openAndGoBack(R.id.row_blocked, screen -> {
            try {
                waitUntil(() -> rows(screen) == blocked);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // nothing is listed as allowed
        openAndGoBack(R.id.row_allowed, screen -> assertEquals(0, rows(screen)));
    }
}
