// Stand-in for the chart library's LineData.
package com.github.mikephil.charting.data;

public class i extends f {
}
