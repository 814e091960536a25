// Stand-in for the chart library's Highlight: the type of the selected point the value listener receives.
package b.c.a.a.e;

public class c {
}
