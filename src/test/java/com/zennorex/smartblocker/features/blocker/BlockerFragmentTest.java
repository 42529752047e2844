/*
 * Checks the blocker tab of MainActivity: its line chart of blocked addresses per period and its
 * history list. Each test opens the main screen through ScreensTestSupport.openMain. It picks a
 * period by clicking the period buttons and then waits until the chart's x-axis maximum shows the
 * period: 24 for today, 7 for a week, or the number of days in the current month. sum() and max()
 * read the chart's data and its axis so the counts can be compared with the history rows added
 * through addHistory.
 */
package com.zennorex.smartblocker.features.blocker;

import static com.zennorex.smartblocker.features.ScreensTestSupport.addHistory;
import static com.zennorex.smartblocker.features.ScreensTestSupport.openMain;
import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.main.MainActivity;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlockerFragmentTest {

    /**
     * Adds the y values of the first data set, so it equals the number of blocks whenever every
     * block falls in the period shown.
     */
    private static float sum(LineChart chart) {
        ILineDataSet set = chart.getData().getDataSetByIndex(0);
        float sum = 0;
        for (int i = 0; i < set.getEntryCount(); i++) sum += set.getEntryForIndex(i).getY();
        return sum;
    }

    private static float max(LineChart chart) {
        // Reads the axis's private maximum field by reflection; the tests use it to tell which
        // period the chart is showing.
        return ReflectionHelpers.getField(chart.getXAxis(), "maximum");
    }

    /** The week axis's labels at positions 0 to 7. */
    private static String weekLabels(LineChart chart) {
        StringBuilder labels = new StringBuilder();
        // Asks for eight positions, 0 to 7, so the first day of the week appears again at the end.
        for (int i = 0; i <= 7; i++) {
            labels.append(chart.getXAxis().getValueFormatter().getFormattedValue(i, chart.getXAxis())).append(' ');
        }
        return labels.toString().trim();
    }

    @Test
    public void weekLabelsStartOnTheLocalesFirstDay() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            // The UK week starts on Monday; the US week, set further on, starts on Sunday.
            Locale.setDefault(Locale.UK);
            MainActivity activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            ((TabLayout) activity.findViewById(R.id.tab_nav)).getTabAt(MainActivity.TAB_BLOCKER).select();
            waitUntil(() -> activity.findViewById(R.id.chart) != null);
            LineChart chart = activity.findViewById(R.id.chart);
            activity.findViewById(R.id.btn_period_week).performClick();
            waitUntil(() -> max(chart) == 7f);
            assertEquals("MON TUE WED THU FRI SAT SUN MON", weekLabels(chart));

            Locale.setDefault(Locale.US);
            // Switching to today and back rebuilds the week axis, so its labels follow the locale
            // changed just above.
            activity.findViewById(R.id.btn_period_today).performClick();
            waitUntil(() -> max(chart) == 24f);
            activity.findViewById(R.id.btn_period_week).performClick();
            waitUntil(() -> max(chart) == 7f);
            assertEquals("SUN MON TUE WED THU FRI SAT SUN", weekLabels(chart));
        } finally {
            // Restores the default locale even after a failure, so later tests keep the same
            // default.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void listsTheHistoryWithTabsAndCountsItPerPeriod() throws Exception {
        // The returned count is every history row, so it also covers rows left by earlier tests in
        // the same database.
        long blocked = addHistory("login-bank.phish.example", "203.0.113.7", "tracker.blocked.example");
        MainActivity activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_MALICIOUS, "203.0.113.7"));
        ListView list = activity.findViewById(R.id.listview);
        LineChart chart = activity.findViewById(R.id.chart);
        // one row per entry below the header; all of them were added today
        waitUntil(() -> list.getCount() == blocked + 1 && chart.getData() != null);
        // Today's chart ends at 24, and all the blocks fall within it.
        assertEquals(24f, max(chart), 0);
        assertEquals(blocked, sum(chart), 0);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // The second tab lists a single row, and the first tab shows the whole list again.
        assertEquals(1, list.getCount());
        tabs.getTabAt(0).select();
        assertEquals(blocked + 1, list.getCount());

        activity.findViewById(R.id.btn_period_week).performClick();
        waitUntil(() -> max(chart) == 7f);
        assertEquals(blocked, sum(chart), 0);
        activity.findViewById(R.id.btn_period_month).performClick();
        // The month's last day gives the axis maximum; in a 31-day month the wait is for 31.
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        waitUntil(() -> max(chart) == days);
        assertEquals(blocked, sum(chart), 0);
    }
}
