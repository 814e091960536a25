// Stand-in for the chart library's YAxis: keeps the value range the chart scales into.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {LEFT, RIGHT}

    private float maximum = 100.0F;
    private float minimum;

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    public float getAxisMinimum() {
        return minimum;
    }
}
