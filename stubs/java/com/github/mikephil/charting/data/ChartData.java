// Stand-in for the chart library's ChartData: a list of data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import b.c.a.a.f.b.d;

public class f {
    private final List<d> sets = new ArrayList<>();
    private int valueTextColor;
    private float xMin;
    private float xMax;

    public d a(int index) {
        return index >= 0 && index < sets.size() ? sets.get(index) : null;
    }

    public void a(d set) {
        sets.add(set);
        i();
    }

    public void a(Entry entry, int index) {
        sets.get(index).a(entry);
        i();
    }

    public void i() {
        boolean first = true;
        for (d set : sets) {
            for (int n = 0; n < set.t(); n++) {
                float x = set.e(n).getX();
                xMin = first ? x : Math.min(xMin, x);
                xMax = first ? x : Math.max(xMax, x);
                first = false;
            }
        }
    }

    public int d() {
        int count = 0;
        for (d set : sets)
            count += set.t();
        return count;
    }

    public void b(int color) {
        valueTextColor = color;
    }

    public int c() {
        return sets.size();
    }

    public float e() {
        return xMin;
    }

    public float f() {
        return xMax;
    }
}
