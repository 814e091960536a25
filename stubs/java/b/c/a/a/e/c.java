// Stand-in for the chart library's Highlight: the selected point.
package b.c.a.a.e;

public class c {
    private final float x;
    private final float y;

    public c(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
