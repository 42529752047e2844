/*
 * Opens the main screen on its history tab and checks that the list shows every history row. It
 * also checks that the first row's target and its "ago" date match what the row's view shows, and
 * that the back button is hidden.
 */
package com.zennorex.smartblocker.features.history;

import static com.zennorex.smartblocker.features.ScreensTestSupport.addHistory;
import static com.zennorex.smartblocker.features.ScreensTestSupport.openMain;
import static com.zennorex.smartblocker.features.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.main.MainActivity;
import com.zennorex.smartblocker.model.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Test
    public void listsAllTheHistory() throws Exception {
        // The count covers every row in the database, including any that earlier tests left there.
        long all = addHistory("https://login-bank.phish.example/");
        MainActivity activity = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((TabLayout) activity.findViewById(R.id.tab_nav)).getTabAt(MainActivity.TAB_HISTORY).select();
        waitUntil(() -> activity.findViewById(R.id.listview) != null);
        ListView list = activity.findViewById(R.id.listview);
        // The list has no header row, so its size must equal the row count.
        waitUntil(() -> list.getCount() == all);

        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        History first = (History) list.getAdapter().getItem(0);
        // Builds the row's view straight from the adapter, so its text is checked as the adapter
        // makes it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.getTarget(), ((TextView) row.findViewById(R.id.txt_target)).getText().toString());
        assertEquals(first.getDateAgo(), ((TextView) row.findViewById(R.id.txt_date)).getText().toString());
    }
}
