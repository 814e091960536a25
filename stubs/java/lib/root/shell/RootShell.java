// Stand-in for the root shell library's entry point: hands on to b.b.a.d; root means uid 0.
package lib.root.shell;

import b.b.a.a.c;
import b.b.a.d;

public class RootShell {
    private static final RootShell INSTANCE = new RootShell();

    public static RootShell getInstance() {
        return INSTANCE;
    }

    public boolean isRootAvailable() {
        return "0".equals(d.a().a("id -u").a().trim());
    }

    public boolean requestRoot() {
        return isRootAvailable();
    }

    public c runCommand(String cmd) {
        return d.a().a(cmd);
    }
}
