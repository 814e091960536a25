// Stand-in for the chart library's XAxis: its settings are only stored.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private boolean avoidFirstLastClipping;

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }
}
