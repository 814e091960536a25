// Stand-in for the chart library's Highlight: the type of the selected point the value listener receives.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
