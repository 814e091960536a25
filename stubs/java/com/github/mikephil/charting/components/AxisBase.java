// Stand-in for the chart library's axis base.
package b.c.a.a.c;

public abstract class a extends b {
    protected boolean drawGridLines = true;

    public void b(boolean enabled) {
        drawGridLines = enabled;
    }
}
