/*
 * Shows a list of history entries beneath a header that holds BLOCKED and ALLOWED tabs, a period
 * picker and a line chart counting blocked entries per hour of today or per day of this week or
 * this month. onCreateView inflates the header and looks up its views. onViewCreated wires up the
 * tabs, the picker buttons and the chart axes. onResume reloads history from Database, refreshes
 * the list and starts a DrawChartTask. The task counts entries off the UI thread in
 * doInBackground, and onPostExecute applies the axis range, the labels and the points to the
 * chart.
 */
package com.zennorex.smartblocker.features.blocker;

import android.animation.Animator;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.zennorex.smartblocker.R;
import com.zennorex.smartblocker.features.global.BaseFragment;
import com.zennorex.smartblocker.features.history.HistoryAdapter;
import com.zennorex.smartblocker.model.History;
import com.zennorex.smartblocker.service.Database;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class BlockerFragment extends BaseFragment {
    private final static String TAG = "BlockerFragment";

    /**
     * Picks the slot size and count for the chart: TODAY uses 24 hourly slots from midnight, WEEK
     * uses 7 daily slots from the locale's first day of the week, and MONTH uses one daily slot
     * per day of the current month.
     */
    public enum ChartMode {
        TODAY,
        WEEK,
        MONTH
    }

    @BindView(R.id.listview) ListView listView;

    ViewGroup headerView;
    TabLayout tabLayout;
    ViewGroup periodPickerView;
    TextView txtPeriodSelector;
    View btnPeriodSelector;
    Button btnPeriodToday;
    Button btnPeriodWeek;
    Button btnPeriodMonth;
    LineChart chartView;

    private ArrayList<History> blockedHistory;
    private ArrayList<History> allowedHistory;
    private HistoryAdapter historyAdapter;
    /**
     * The period currently drawn; picker buttons start a redraw only when it changes, and onResume
     * redraws with whatever value it holds.
     */
    private ChartMode chartMode = ChartMode.TODAY;

    public BlockerFragment() {
    }

    public static BlockerFragment newInstance() {
        return new BlockerFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // The header is inflated without a parent because it is attached to the list later through
        // addHeaderView in onViewCreated.
        headerView = (ViewGroup) inflater.inflate(R.layout.header_blocker, null);
        tabLayout = headerView.findViewById(R.id.tab_layout);
        periodPickerView = headerView.findViewById(R.id.vg_period_picker);
        txtPeriodSelector = headerView.findViewById(R.id.txt_period_selector);
        btnPeriodSelector = headerView.findViewById(R.id.btn_period_selector);
        btnPeriodToday = headerView.findViewById(R.id.btn_period_today);
        btnPeriodWeek = headerView.findViewById(R.id.btn_period_week);
        btnPeriodMonth = headerView.findViewById(R.id.btn_period_month);
        chartView = headerView.findViewById(R.id.chart);
        // Hides the chart's description label.
        chartView.getDescription().setEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These list instances are shared with the adapter, and each DrawChartTask counts a copy.
        // Later refreshes change their contents in place and never replace them.
        blockedHistory = new ArrayList<History>();
        allowedHistory = new ArrayList<History>();
        tabLayout.addTab(tabLayout.newTab().setText("BLOCKED"));
        tabLayout.addTab(tabLayout.newTab().setText("ALLOWED"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is BLOCKED because that tab is added first.
                int position = tabLayout.getSelectedTabPosition();
                if (position == 0) {
                    historyAdapter.replaceData(blockedHistory);
                } else {
                    historyAdapter.replaceData(allowedHistory);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        historyAdapter = new HistoryAdapter(blockedHistory);
        listView.setAdapter(historyAdapter);
        // The header becomes list position 0, so the tabs, picker and chart scroll together with
        // the history rows.
        listView.addHeaderView(headerView);
        btnPeriodSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button toggles the picker, using its visibility as the current state.
                if (periodPickerView.getVisibility() == View.VISIBLE) {
                    hidePeriodPicker();
                } else {
                    showPeriodPicker();
                }
            }
        });
        btnPeriodToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePeriodPicker();
                txtPeriodSelector.setText("TODAY");
                // Choosing the mode already shown only closes the picker, without starting another
                // count.
                if (chartMode != ChartMode.TODAY) {
                    chartMode = ChartMode.TODAY;
                    // The chart is always drawn from blocked history, whichever tab is selected.
                    new DrawChartTask(blockedHistory, chartMode).execute();
                }
            }
        });
        btnPeriodWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePeriodPicker();
                txtPeriodSelector.setText("WEEK");
                if (chartMode != ChartMode.WEEK) {
                    chartMode = ChartMode.WEEK;
                    new DrawChartTask(blockedHistory, chartMode).execute();
                }
            }
        });
        btnPeriodMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePeriodPicker();
                txtPeriodSelector.setText("MONTH");
                if (chartMode != ChartMode.MONTH) {
                    chartMode = ChartMode.MONTH;
                    new DrawChartTask(blockedHistory, chartMode).execute();
                }
            }
        });

        // Slot i covers x from i to i+1, and its point sits at i+0.5 (see doInBackground), so a
        // granularity of 1 puts one label at the start of each slot.
        XAxis xAxis = chartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0f); // start at zero
        xAxis.setGranularity(1f); // one slot
        xAxis.setDrawGridLines(false);
        YAxis rightAxis = chartView.getAxisRight();
        rightAxis.setAxisMinimum(0f); // start at zero
        rightAxis.setGranularity(1f); // interval 1
        rightAxis.setDrawGridLines(false);
        // Counts are whole numbers, so both y axes show labels without decimals.
        rightAxis.setValueFormatter(new DefaultAxisValueFormatter(0));
        YAxis leftAxis = chartView.getAxisLeft();
        leftAxis.setAxisMinimum(0f); // start at zero
        leftAxis.setGranularity(1f); // interval 1
        leftAxis.setDrawGridLines(false);
        leftAxis.setValueFormatter(new DefaultAxisValueFormatter(0));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback refills the shared list and redraws the chart whenever the fragment
        // resumes.
        Database.getInstance().getHistory(new Database.DBListener() {
            @Override
            public void onCompleted(boolean success, Object result) {
                if (success) {
                    // Removing the list from itself empties it in place, like clear, and keeps the
                    // same instance that the adapter and the tab listener hold.
                    blockedHistory.removeAll(blockedHistory);
                    blockedHistory.addAll((ArrayList<History>) result);
                    // The visible list is replaced only while BLOCKED is selected; the ALLOWED
                    // list is not touched here.
                    int position = tabLayout.getSelectedTabPosition();
                    if (position == 0) {
                        historyAdapter.replaceData(blockedHistory);
                    }
                    // The chart redraws with the current mode, so a period chosen earlier survives
                    // a resume.
                    new DrawChartTask(blockedHistory, chartMode).execute();
                }
            }

            @Override
            public void onLoadRules(String[] ips, String[] domains) {

            }
        });
    }

    /**
     * setListener(null) removes the listener left by hidePeriodPicker on this view's shared
     * animator; otherwise its onAnimationEnd would hide the picker again after this fade-in.
     */
    protected void showPeriodPicker() {
        periodPickerView.setVisibility(View.VISIBLE);
        periodPickerView.setAlpha(0.0f);
        periodPickerView.animate().alpha(1.0f).setListener(null);
    }

    /**
     * The fade-out ends by setting INVISIBLE rather than GONE, so the picker keeps its space in
     * the header while it is hidden.
     */
    protected void hidePeriodPicker() {
        periodPickerView.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                periodPickerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_blocker;
    }

    @Override
    public void initializeViews() {

    }

    /**
     * Counts run in doInBackground, and onPostExecute then updates the chart on the UI thread;
     * each task gets the mode in force when it was started.
     */
    private class DrawChartTask extends AsyncTask<Object, Object, ArrayList<Entry>> {
        List<History> histories;
        ChartMode chartMode;

        /**
         * Indexed from Calendar.SUNDAY; axis position i names the day i days after the locale's
         * first day of the week, so position 7 names that first day again.
         */
        private List<String> weekdays = Arrays.asList("SUN","MON","TUE","WED","THU","FRI","SAT");

        public DrawChartTask(List<History> data, ChartMode mode) {
            // Copied on the UI thread, where onResume refills the list while this task counts.
            histories = new ArrayList<>(data);
            chartMode = mode;
        }

        @Override
        protected ArrayList<Entry> doInBackground(Object[] objects) {
            Calendar calendar = Calendar.getInstance();
            // Truncates the calendar to local midnight today, which is the start of the TODAY
            // period and the base for the other two.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            // greg serves only to get the month length, for example 30 for April or 29 for
            // February in a leap year.
            GregorianCalendar greg = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            int maxDaysInMonth = greg.getActualMaximum(Calendar.DAY_OF_MONTH);
            long startTimestamp = 0;
            long period = 0;
            int maxIndex = 0;
            switch (chartMode) {
                case TODAY:
                    period = DateUtils.HOUR_IN_MILLIS;
                    maxIndex = 23;
                    startTimestamp = calendar.getTimeInMillis();
                    break;
                case WEEK:
                    period = DateUtils.DAY_IN_MILLIS;
                    maxIndex = 6;
                    // Moves back to the locale's first day of the current week; for example, a
                    // Wednesday in a Monday-first locale gives that Monday at midnight.
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    startTimestamp = calendar.getTimeInMillis();
                    break;
                case MONTH:
                    period = DateUtils.DAY_IN_MILLIS;
                    maxIndex = maxDaysInMonth - 1;
                    // Clears the day of week so that the day of month alone fixes the date, which
                    // is midnight on the 1st.
                    calendar.clear(Calendar.DAY_OF_WEEK);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startTimestamp = calendar.getTimeInMillis();
                    break;
            }
            // Count entries per slot (hour or day) since the start of the period
            SparseArray<Entry> countMap = new SparseArray<>();
            for (History history : histories) {
                if (history.getTimestamp() >= startTimestamp) {
                    // The timestamp's distance from the start, divided by the slot length, gives
                    // the slot. For example, in TODAY an entry at 14:30 is 14.5 hours after
                    // midnight and falls in slot 14. Daily slots use a fixed 24-hour length.
                    int index = (int) Math.floor((history.getTimestamp() - startTimestamp) / period);
                    // Timestamps past the end of the period fall into the last slot instead of
                    // running beyond the axis.
                    index = Math.min(index, maxIndex);
                    Entry existingEntry = countMap.get(index);
                    if (existingEntry != null) {
                        existingEntry.setY(existingEntry.getY() + 1.0f);
                    } else {
                        // The point sits at index+0.5 so it is centred in its slot, between the
                        // axis positions index and index+1.
                        Entry entry = new Entry(index + 0.5f, 1.0f);
                        countMap.put(index, entry);
                    }
                }
            }
            ArrayList<Entry> values = new ArrayList<>();
            if (countMap.size() > 0) {
                // SparseArray keys stay sorted, so keyAt(size-1) is the highest slot used. Gaps up
                // to that slot are filled with zero points. For example, counts in slots 2 and 5
                // give six points from x=0.5 to 5.5, with zeros at slots 0, 1, 3 and 4. Slots
                // after the last one with a count get no points, and an empty count map gives an
                // empty list.
                for (int i = 0; i <= countMap.keyAt(countMap.size() - 1); i++) {
                    Entry entry = countMap.get(i);
                    if (entry != null) {
                        values.add(entry);
                    } else {
                        values.add(new Entry(i + 0.5f, 0.0f));
                    }
                }
            }
            return values;
        }

        @Override
        protected void onPostExecute(ArrayList<Entry> values) {
            super.onPostExecute(values);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            GregorianCalendar greg = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // Recomputes the current month's length on the UI thread to set the MONTH axis
            // maximum.
            int maxDaysInMonth = greg.getActualMaximum(Calendar.DAY_OF_MONTH);
            XAxis xAxis = chartView.getXAxis();
            switch (chartMode) {
                case TODAY:
                    // The axis runs from 0 to 24, one unit per hourly slot.
                    xAxis.setAxisMaximum(24); // max value
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // The integer position is shown as the label, so the slot that starts
                            // at 14 is labelled 14.
                            return "" + (int) value;
                        }
                    });
                    break;
                case WEEK:
                    xAxis.setAxisMaximum(7); // max value
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Shifts the position by the locale's first day. For example, in a
                            // Monday-first locale (MONDAY is 2), position 0 gives (0+2-1)%7=1,
                            // which is MON, and position 6 gives 7%7=0, which is SUN.
                            return weekdays.get(((int) value + calendar.getFirstDayOfWeek() - Calendar.SUNDAY) % 7);
                        }
                    });
                    break;
                case MONTH:
                    // The axis ends at the month's length, for example 31, one unit per day.
                    xAxis.setAxisMaximum(maxDaysInMonth); // max value
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // The label is the integer position, and position n is where the slot
                            // for day n+1 begins.
                            return "" + (int) value;
                        }
                    });
                    break;
            }
            // Once a data set exists, it is reused so its styling is kept, and only its values are
            // replaced or cleared.
            if (chartView.getData() != null &&
                    chartView.getData().getDataSetCount() > 0) {
                LineDataSet set1 = (LineDataSet) chartView.getData().getDataSetByIndex(0);
                if (values.size() > 0) {
                    set1.setValues(values);
                } else {
                    set1.clear();
                }
                // The data recomputes its bounds first, then the chart recomputes its axes from
                // them, and invalidate redraws the view.
                chartView.getData().notifyDataChanged();
                chartView.notifyDataSetChanged();
                chartView.invalidate();
            } else {
                // The first draw creates and styles the data set: a blue line with hollow circles
                // and whole-number value labels.
                LineDataSet set1 = new LineDataSet(values, "");
                set1.setDrawIcons(false);
                set1.setDrawValues(true);
                set1.setColor(Color.parseColor("#259fdb"));
                set1.setCircleColor(Color.parseColor("#259fdb"));
                set1.setCircleRadius(5f);
                set1.setCircleHoleRadius(3f);
                set1.setDrawCircleHole(true);
                set1.setLineWidth(2f);
                set1.setValueTextSize(10f);
                set1.setValueTextColor(Color.parseColor("#259fdb"));
                set1.setValueFormatter(new DefaultValueFormatter(0));
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                // With no values, LineData gets no data set, so a later call takes this branch
                // again and creates the set once there are counts.
                if (values.size() > 0) {
                    dataSets.add(set1);
                } else {
                    dataSets.clear();
                }
                LineData data = new LineData(dataSets);
                chartView.setData(data);
            }
        }
    }


}
