/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and axis settings it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) { this.position = position; }
}
