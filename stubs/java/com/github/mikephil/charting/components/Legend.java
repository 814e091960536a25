// Stand-in for the chart library's Legend: its settings are only stored.
package b.c.a.a.c;

public class f extends b {
    public enum b_2 {NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE}

    private b_2 form = b_2.SQUARE;

    public void a(b_2 form) {
        this.form = form;
    }
}
