// Stand-in for the chart library's XAxis: its settings are only stored.
package b.c.a.a.c;

public class i extends a {
    private boolean avoidFirstLastClipping;

    public void c(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }
}
