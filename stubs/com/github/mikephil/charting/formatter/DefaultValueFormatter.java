/*
 * Stand-in for MPAndroidChart (a chart renderer): keeps the data and the axis maximum it is given,
 * draws nothing. Only the members the app calls.
 */
package com.github.mikephil.charting.formatter;

/** Value labels with the given number of decimals; this stand-in draws no labels. */
public class DefaultValueFormatter implements IValueFormatter {
    public DefaultValueFormatter(int digits) {
    }
}
