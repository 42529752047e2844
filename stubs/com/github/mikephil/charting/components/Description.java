/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and axis settings it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
