// Stand-in for the chart library's OnChartValueSelectedListener.
package b.c.a.a.h;

import com.github.mikephil.charting.data.Entry;

public interface d {
    void a(Entry entry, b.c.a.a.e.c highlight);

    void a();
}
