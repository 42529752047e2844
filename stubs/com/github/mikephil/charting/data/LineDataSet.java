/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and the axis maximum it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** The entries are kept; the drawing styles are taken and not used. */
public class LineDataSet implements ILineDataSet {
    private List<Entry> values;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<Entry>() : values;
    }

    public void setValues(List<Entry> values) { this.values = values; }
    public void clear() { values.clear(); }
    @Override public int getEntryCount() { return values.size(); }
    @Override public Entry getEntryForIndex(int index) { return values.get(index); }

    public void setDrawIcons(boolean enabled) { }
    public void setDrawValues(boolean enabled) { }
    public void setColor(int color) { }
    public void setCircleColor(int color) { }
    public void setCircleRadius(float radius) { }
    public void setCircleHoleRadius(float radius) { }
    public void setDrawCircleHole(boolean enabled) { }
    public void setLineWidth(float width) { }
    public void setValueTextSize(float size) { }
    public void setValueTextColor(int color) { }
    public void setValueFormatter(IValueFormatter formatter) { }
}
