/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and axis settings it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
}
