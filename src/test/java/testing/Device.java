package testing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.FeedServer;

/** Test helper: the device stand-in's fake tree (tests run inside stubs/device/run) and the feed stand-in. */
public final class Device {
    public static final String FEED = "apk/google-inc/google-play-store/variant-{\"dpis_slug\":[\"240\",\"320\",\"480\"]}/feed/index";
    private static final String ROOTLESS = "setpriv --reuid=65534 --regid=65534 --clear-groups sh -c";

    /** Restores /sys/class, /sys/module and /system from the fake tree, clears the log, gives root back and drops the preferences singleton of an earlier test's application. */
    public static void reset() {
        if (System.getenv("DEVICE_LOG") == null)
            throw new AssertionError("run the tests through stubs/device/run");
        System.clearProperty("stubs.shell");
        org.robolectric.util.ReflectionHelpers.setStaticField(com.talrobex.common.AppPreferences.class, "instance", null);
        sh("mount -o remount,rw /system; for d in sys/class sys/module system; do rm -rf /$d/*; cp -a stubs/device/tree/$d/. /$d/; done;"
                + " mkdir -p /system/priv-app/Phonesky; : > $DEVICE_LOG");
    }

    /** Commands from now on run as an unprivileged user, so the code sees no root. */
    public static void noRoot() {
        System.setProperty("stubs.shell", ROOTLESS);
    }

    public static String sh(String cmd) {
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the stand-in reboot and pm were asked. */
    public static String log() {
        return read(System.getenv("DEVICE_LOG"));
    }

    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void write(String path, String text) {
        try {
            File f = new File(path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An RSS feed with the given (title, id) items, newest first. */
    public static String feedXml(String... titleIdPairs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>feed</title>");
        for (int i = 0; i < titleIdPairs.length; i += 2) {
            sb.append("<item><title>").append(titleIdPairs[i]).append("</title><guid>https://www.apkmirror.com/?p=")
                    .append(titleIdPairs[i + 1]).append("</guid></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** Starts the feed stand-in serving a fresh folder; put files in with {@link #serve}. */
    public static FeedServer feed(Path root) {
        try {
            return FeedServer.start(root);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void serve(Path root, String target, byte[] data) {
        try {
            Path p = root.resolve(target);
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private Device() {
    }
}
