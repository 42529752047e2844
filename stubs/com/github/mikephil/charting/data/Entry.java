/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and the axis maximum it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private float y;

    public Entry(float x, float y) {
        this.y = y;
    }

    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
}
