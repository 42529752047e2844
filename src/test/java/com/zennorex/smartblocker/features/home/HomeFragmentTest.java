package com.zennorex.smartblocker.features.home;

import static com.zennorex.smartblocker.features.ScreensTestSupport.addHistory;
import static com.zennorex.smartblocker.features.ScreensTestSupport.openMain;
import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorex.active.shield.engine.threat.Threat;
import com.zennorex.active.shield.engine.threat.ThreatSeverity;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.SBApplication;
import com.zennorex.smartblocker.features.main.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity activity;
    private long blocked;

    @Before
    public void openHome() throws Exception {
        blocked = addHistory("http://ads.banner.example/", "198.51.100.23");
        activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void showsTheBlockedCountFromTheHistory() throws Exception {
        waitUntil(() -> text(R.id.txt_blocked).equals(blocked + " blocked"));
    }

    @Test
    public void scanRunsTheEngineAndShowsTheShieldState() throws Exception {
        SBApplication.sharedApplication.setThreatsDetected(null);
        click(R.id.btn_scan);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_scanning).getVisibility());
        waitUntil(() -> SBApplication.sharedApplication.getThreatsDetected() != null);
        waitUntil(() -> activity.findViewById(R.id.view_scanning).getVisibility() == View.INVISIBLE);

        List<Threat> threats = SBApplication.sharedApplication.getThreatsDetected();
        int expected = threats.isEmpty() ? R.string.your_device_is_secure : R.string.your_device_is_not_secure;
        for (Threat threat : threats) {
            if (threat.getSeverity() == ThreatSeverity.HIGH) expected = R.string.your_device_is_at_risk;
        }
        assertEquals(activity.getString(expected), text(R.id.txt_status));
    }

    @Test
    public void stopEndsTheScan() throws Exception {
        SBApplication.sharedApplication.setThreatsDetected(null);
        activity.findViewById(R.id.btn_scan).performClick();
        activity.findViewById(R.id.btn_stop_scan).performClick();
        waitUntil(() -> activity.findViewById(R.id.view_scanning).getVisibility() == View.INVISIBLE);
        // the cancelled scan hands no threats on
        waitUntil(() -> true);
        assertNull(SBApplication.sharedApplication.getThreatsDetected());
    }

    /** Opens a screen from home, checks it, and goes back to home. */
    private void openAndGoBack(int button, int probe, Runnable check) throws InterruptedException {
        click(button);
        waitUntil(() -> activity.findViewById(probe) != null);
        check.run();
        click(R.id.btn_back);
        waitUntil(() -> activity.findViewById(probe) == null);
    }

    @Test
    public void detailScreensAndListsOpenAndGoBack() throws Exception {
        openAndGoBack(R.id.btn_network_status, R.id.txt_netmask, () -> {});
        openAndGoBack(R.id.btn_system_status, R.id.txt_os,
                () -> assertEquals(Build.VERSION.RELEASE, text(R.id.txt_os)));
        openAndGoBack(R.id.row_blocked, R.id.listview,
                () -> assertEquals(blocked, ((ListView) activity.findViewById(R.id.listview)).getCount()));
        // nothing is listed as allowed
        openAndGoBack(R.id.row_allowed, R.id.listview,
                () -> assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getCount()));
    }
}
