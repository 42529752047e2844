/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and the axis maximum it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
