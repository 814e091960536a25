// Stand-in for the chart library's line data set interface.
package b.c.a.a.f.b;

public interface e extends d {
}
