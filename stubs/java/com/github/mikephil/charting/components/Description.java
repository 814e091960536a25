// Stand-in for the chart library's Description: the text drawn in the chart's corner.
package b.c.a.a.c;

public class c extends b {
    private String text = "Description Label";

    public void a(String text) {
        this.text = text;
    }

    public String h() {
        return text;
    }
}
