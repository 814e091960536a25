// Stand-in for the chart library's ChartData: a list of data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class ChartData<T extends IDataSet> {
    private final List<T> sets = new ArrayList<>();
    private int valueTextColor;
    private float xMin;
    private float xMax;

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < sets.size() ? sets.get(index) : null;
    }

    public void addDataSet(T set) {
        sets.add(set);
        notifyDataChanged();
    }

    public void addEntry(Entry entry, int index) {
        // An index outside the list throws here, whereas the library logs an error and adds
        // nothing.
        sets.get(index).addEntry(entry);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        boolean first = true;
        for (T set : sets) {
            for (int n = 0; n < set.getEntryCount(); n++) {
                float x = set.getEntryForIndex(n).getX();
                xMin = first ? x : Math.min(xMin, x);
                xMax = first ? x : Math.max(xMax, x);
                first = false;
            }
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : sets)
            count += set.getEntryCount();
        return count;
    }

    public void setValueTextColor(int color) {
        // Only stored here; the library passes the colour on to every data set.
        valueTextColor = color;
    }

    public int getDataSetCount() {
        return sets.size();
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }
}
