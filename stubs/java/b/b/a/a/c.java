// Stand-in for the root shell library's command result: stdout, success and exit code.
package b.b.a.a;

public class c {
    private final String out;
    private final int code;

    public c(String out, int code) {
        this.out = out;
        this.code = code;
    }

    public String a() {
        return out;
    }

    public boolean b() {
        return code == 0;
    }

    public int c() {
        return code;
    }
}
