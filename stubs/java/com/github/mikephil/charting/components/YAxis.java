// Stand-in for the chart library's YAxis: keeps the value range the chart scales into.
package b.c.a.a.c;

public class j extends a {
    public enum a_2 {LEFT, RIGHT}

    private float maximum = 100.0F;
    private float minimum;

    public void a(float max) {
        maximum = max;
    }

    public void b(float min) {
        minimum = min;
    }

    public float h() {
        return maximum;
    }

    public float i() {
        return minimum;
    }
}
