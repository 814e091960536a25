// Stand-in for the chart library's ColorTemplate.
package b.c.a.a.k;

import android.graphics.Color;

public class a_2 {
    public static int a() {
        return Color.rgb(51, 181, 229);
    }
}
