/*
 * Covers the home screen of the settings activity under Robolectric on a fake device that is reset
 * before each test. The tests cover screen navigation, the reboot menu and extraction of records
 * from a picked image file into a picked folder. They also cover the init.d script editor, the
 * autostart switch with its boot-time restore of settings and services, and the need-root
 * snackbar. Document pickers are answered through answer(), which checks the pending request's
 * action before delivering a result. image() builds the binary image files in a JUnit temporary
 * folder.
 */
package com.talrobex.amltester;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.view.*;
import android.widget.*;
import com.talrobex.amltester.MainPreferencesActivity.*;
import com.talrobex.amltester.Receiver.*;
import com.talrobex.amltester.service.*;
import com.talrobex.common.AppPreferences;
import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Holds the image files and target folders the tests create; JUnit deletes them after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainPreferencesActivity a;

    @Before
    public void setUp() {
        Device.reset();
    }

    PreferenceFragment start() {
        a = launch().get();
        return shown(a);
    }

    /**
     * Takes the next activity started for a result, asserts its action and delivers the given
     * result code, with no data intent when uri is null. It then idles so the activity's result
     * handling finishes before the caller goes on.
     */
    void answer(String action, int code, Uri uri) {
        ShadowActivity s = shadowOf(a);
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        s.receiveResult(r.intent, code, uri == null ? null : new Intent().setData(uri));
        idle();
    }

    /**
     * Builds a little-endian image with a 64-byte header and one 576-byte record per data string,
     * followed by all data bytes. The count goes in header byte 24. Each record holds "p" plus its
     * index at +288, "t" plus its index at +32, and its data offset and length as ints at +16 and
     * +24. With three strings the data starts at 64 + 3·576 = 1792, so "first" lands at 1792, "no"
     * at 1797 and "3rd" at 1799.
     */
    Uri image(int count, String... data) throws Exception {
        // The 100 spare bytes leave room for the data after the records; the test strings are
        // short enough to fit.
        ByteBuffer b = ByteBuffer.allocate(64 + 576 * data.length + 100).order(ByteOrder.LITTLE_ENDIAN);
        b.put(24, (byte) count);
        int off = 64 + 576 * data.length;
        for (int j = 0; j < data.length; j++) {
            int pos = 64 + 576 * j;
            b.put(pos + 288, ("p" + j).getBytes()).put(pos + 32, ("t" + j).getBytes());
            b.putInt(pos + 16, off).putInt(pos + 24, data[j].length()).put(off, data[j].getBytes());
            off += data[j].length();
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return Uri.fromFile(f);
    }

    @Test
    public void navigationStacksScreensOnce() {
        ReflectionHelpers.setStaticField(Build.class, "TIME", 1600000000000L);
        PreferenceFragment home = start();
        click(home, R.string.key_pref_home_display);
        PreferenceFragment display = shown(a);
        assertTrue(display instanceof DisplayFragment);
        // Tapping the display entry again while its screen is shown must not push a second back
        // stack entry.
        tap(home, a.getString(R.string.key_pref_home_display));
        assertEquals(1, a.getFragmentManager().getBackStackEntryCount());
        click(display, R.string.key_pref_auto_frame_rate_daemon);
        assertTrue(shown(a) instanceof AfrdFragment);
        // Popping back must return the same display fragment instance, not a new one.
        assertTrue(a.getFragmentManager().popBackStackImmediate());
        assertSame(display, shown(a));
        a.getFragmentManager().popBackStackImmediate();
        assertSame(home, shown(a));
        click(home, R.string.key_pref_home_gp);
        assertTrue(shown(a) instanceof GpFragment);
        a.getFragmentManager().popBackStackImmediate();
        click(home, R.string.key_pref_hw);
        assertTrue(shown(a) instanceof HardwareFragment);
    }

    @Test
    public void rebootChoicesRunTheirCommand() {
        PreferenceFragment home = start();
        // Picks each of the four reboot choices in turn; the log must list their commands in menu
        // order, the first with an empty argument after "reboot ".
        for (int i = 0; i < 4; i++) {
            click(home, R.string.key_pref_reboot);
            item(i);
            press(BUTTON_POSITIVE);
        }
        assertEquals("reboot \nreboot update\nreboot recovery\nreboot bootloader\n", Device.log());
        // Confirming without a choice must only show the choose_reboot toast and run nothing.
        click(home, R.string.key_pref_reboot);
        press(BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.choose_reboot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickedImageRecordsCopiedToFolder() throws Exception {
        PreferenceFragment home = start();
        File dir = tmp.newFolder();
        click(home, R.string.key_pref_img);
        // Three records are offered and records 0 and 2 are ticked; each ticked record becomes a
        // file named from its two strings, so p0.t0 and p2.t2 appear and p1.t1 does not.
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, image(3, "first", "no", "3rd"));
        item(0);
        item(2);
        press(BUTTON_POSITIVE);
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, Activity.RESULT_OK, Uri.fromFile(dir));
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"p0.t0", "p2.t2"}, names);
        assertEquals("3rd", Device.read(dir + "/p2.t2"));
    }

    @Test // Image file errors; the count byte is signed, so 0x80 gives no records
    public void badImageAndCancelledPickToast() throws Exception {
        PreferenceFragment home = start();
        click(home, R.string.key_pref_img);
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, image(0x80, "x"));
        assertEquals(a.getString(R.string.wrong_img), ShadowToast.getTextOfLatestToast());
        click(home, R.string.key_pref_img);
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        // A cancelled pick must show a toast that starts with "Error".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }

    @Test
    public void initdScriptCreatedAndEdited() {
        PreferenceFragment home = start();
        // Turning on init.d support must create the script file.
        click(home, R.string.key_pref_initd_support);
        String script = "/system/etc/init.d/myscript.sh";
        assertTrue(new File(script).exists());
        click(home, R.string.key_pref_initd_edit);
        EditText code = (EditText) shadowOf(dialog()).getView();
        assertEquals(Device.read(script), code.getText().toString());
        // The saved file must hold the typed text exactly, quote included, with a newline
        // appended.
        code.setText("echo 'it's' > /tmp/x");
        press(BUTTON_POSITIVE);
        assertEquals("echo 'it's' > /tmp/x\n", Device.read(script));
    }

    @Test
    public void autostartSwitchAndBootRestore() {
        PreferenceFragment home = start();
        ComponentName receiver = new ComponentName(a, AutoStart.class);
        // Each click flips the AutoStart receiver between enabled and disabled; the third click
        // leaves it enabled for the boot broadcast below.
        click(home, R.string.key_pref_autostart);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, a.getPackageManager().getComponentEnabledSetting(receiver));
        click(home, R.string.key_pref_autostart);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager().getComponentEnabledSetting(receiver));
        click(home, R.string.key_pref_autostart);
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(app).setBrightnessValue(50);
        AppPreferences.getInstance(app).setAutoFrameRateDaemon(true);
        // Auto frame rate is turned off while the device file reads 2, so the boot restore must
        // write 0 to it.
        AppPreferences.getInstance(app).getPreferences().edit().putBoolean(a.getString(R.string.key_pref_auto_frame_rate), false).commit();
        Device.write("/sys/class/tv/policy_fr_auto", "2\n");
        AppPreferences.getInstance(app).getPreferences().edit().putBoolean(a.getString(R.string.key_pref_temp_statusbar), true).commit();
        // The boot broadcast must restore brightness 50 and the frame-rate policy, then start
        // TemperatureService before AFRService, the order the two assertions read them in.
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("50\n", Device.read("/sys/class/video/vpp_brightness"));
        assertEquals("0\n", Device.read("/sys/class/tv/policy_fr_auto"));
        assertEquals(TemperatureService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(AFRService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm that AutoStart scheduled by handing its saved intent to Alarm, which
        // must post exactly one notification mentioning brightness.
        new Alarm().onReceive(app, shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(a.getString(R.string.notification_brightness)));
    }

    @Test // Need-root snackbar: SnackbarCallback lets a touch outside the bar (on the list) close it
    public void needRootSnackbarClosedByTouchOutside() {
        Device.noRoot();
        start();
        TextView text = a.findViewById(R.id.snackbar_text);
        assertEquals(a.getString(R.string.need_root), text.getText().toString());
        View bar = (View) text.getParent();
        android.graphics.Rect r = new android.graphics.Rect();
        bar.getHitRect(r);
        // A touch on the snackbar itself must leave it attached.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        assertNotNull(bar.getParent());
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 60, 0)); // the first list row
        assertNull(bar.getParent());
    }
}
