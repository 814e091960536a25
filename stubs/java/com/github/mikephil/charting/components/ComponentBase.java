// Stand-in for the chart library's component base: enabled flag and text colour.
package b.c.a.a.c;

public abstract class b {
    protected boolean enabled = true;
    protected int textColor = 0xFF000000;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(int color) {
        textColor = color;
    }

    public boolean f() {
        return enabled;
    }

    public int g() {
        return textColor;
    }
}
