// Stand-in for the root shell library's shell: runs a command with "sh -c" (prefix from system property stubs.shell) and reports what it did.
package b.b.a;

import b.b.a.a.c;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class d {
    private static final d INSTANCE = new d();

    public static d a() {
        return INSTANCE;
    }

    public c a(String cmd) {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("stubs.shell", "sh -c").trim().split("\\s+")));
        args.add(cmd);
        try {
            Process p = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            return new c(out.toString(), p.waitFor());
        } catch (Exception e) {
            return new c("", -1);
        }
    }
}
