// Stand-in for the chart library's LineDataSet: keeps its entries; style setters only store.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class j implements b.c.a.a.f.b.e {
    private final List<Entry> entries = new ArrayList<>();
    private final String label;
    private b.c.a.a.c.j.a_2 axisDependency = b.c.a.a.c.j.a_2.LEFT;
    private int color = b.c.a.a.k.a_2.a();
    private int circleColor;
    private int fillColor;
    private int fillAlpha;
    private int highlightColor;
    private int valueTextColor;
    private float lineWidth = 1.0F;
    private float circleRadius;
    private float valueTextSize;
    private boolean drawCircleHole;
    private boolean drawValues;

    public j(List<Entry> entries, String label) {
        if (entries != null)
            this.entries.addAll(entries);
        this.label = label;
    }

    @Override
    public int t() {
        return entries.size();
    }

    @Override
    public Entry e(int index) {
        return entries.get(index);
    }

    @Override
    public boolean a(Entry entry) {
        return entries.add(entry);
    }

    @Override
    public int p() {
        return color;
    }

    public void a(b.c.a.a.c.j.a_2 dependency) {
        axisDependency = dependency;
    }

    public void g(int color) {
        this.color = color;
    }

    public void k(int color) {
        circleColor = color;
    }

    public void c(float width) {
        lineWidth = width;
    }

    public void d(float radius) {
        circleRadius = radius;
    }

    public void i(int alpha) {
        fillAlpha = alpha;
    }

    public void b(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void j(int color) {
        fillColor = color;
    }

    public void h(int color) {
        highlightColor = color;
    }

    public void a(int color) {
        valueTextColor = color;
    }

    public void b(float size) {
        valueTextSize = size;
    }

    public void a(boolean enabled) {
        drawValues = enabled;
    }
}
