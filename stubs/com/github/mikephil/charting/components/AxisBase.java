/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and axis settings it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private float minimum, maximum, granularity = 1f;
    private boolean drawGridLines = true;
    private IAxisValueFormatter valueFormatter;

    public void setAxisMinimum(float min) { minimum = min; }
    public void setAxisMaximum(float max) { maximum = max; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public float getAxisMinimum() { return minimum; }
    public float getAxisMaximum() { return maximum; }
    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }
}
