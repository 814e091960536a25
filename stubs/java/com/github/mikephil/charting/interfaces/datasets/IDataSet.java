// Stand-in for the chart library's data set interface.
package b.c.a.a.f.b;

import com.github.mikephil.charting.data.Entry;

public interface d {
    int t();

    Entry e(int index);

    boolean a(Entry entry);

    int p();
}
