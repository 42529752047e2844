/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data, the axis maximum and the label
 * formatter it is given, draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private float maximum;
    private IAxisValueFormatter formatter;

    public void setAxisMinimum(float min) { }
    public void setAxisMaximum(float max) { maximum = max; }
    public void setGranularity(float granularity) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setValueFormatter(IAxisValueFormatter formatter) { this.formatter = formatter; }
    public IAxisValueFormatter getValueFormatter() { return formatter; }
}
