/*
 * Exercises the hardware screen of the settings activity under Robolectric on a fake device that
 * Device.reset restores before each test. The tests open the eMMC and Wi-Fi info dialogs, check
 * that those entries are disabled without root, and watch the temperature chart add points only
 * while the activity is resumed. The last test drives the status bar temperature service through
 * its toggle and its refresh. The activity controller is kept in a field so tests can pause and
 * resume the activity after opening the screen.
 */
package com.talrobex.amltester;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.app.*;
import android.content.*;
import android.net.*;
import android.preference.PreferenceFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.talrobex.amltester.service.TemperatureService;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class HardwareJobsTest {
    MainPreferencesActivity a;
    ActivityController<MainPreferencesActivity> ctl;

    @Before
    public void setUp() {
        Device.reset();
    }

    /**
     * Launches the activity, stores both the controller and the activity, taps the hardware entry
     * on the home screen and returns the fragment shown next.
     */
    PreferenceFragment hardware() {
        ctl = launch();
        a = ctl.get();
        click(shown(a), R.string.key_pref_hw);
        return shown(a);
    }

    @Test // eMMC
    public void emmcDialogWithVerdictAndReport() {
        PreferenceFragment hw = hardware();
        // A mail app must be available so the neutral button below has an activity to start.
        mailApp(a);
        click(hw, R.string.key_pref_mmc);
        String text = message();
        assertTrue(text, text.contains("0x000015 -> Samsung\n"));
        // The dialog text must end with the brick bug verdict for the fake Samsung chip.
        assertTrue(text, text.endsWith("BrickBug check: DANGER ! This eMMC chip *PROBABLY* has the brick bug !\n(Known chip with old revision)"));
        press(BUTTON_NEUTRAL);
        // The report intent arrives wrapped in EXTRA_INTENT, as a chooser carries it, and its text
        // must end with the whole dialog message after a newline.
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + text));
    }

    @Test // Wi-Fi
    public void wifiDialogWithChipOrToast() {
        PreferenceFragment hw = hardware();
        click(hw, R.string.key_pref_wifi);
        // With no Wi-Fi network info the entry only shows a toast; once a connected Wi-Fi network
        // is set, it opens a dialog with the interface and chip details.
        assertEquals(a.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        click(hw, R.string.key_pref_wifi);
        assertEquals("Address: 02:1a:11:f0:4c:2b\nState: up\nMTU: 1500\n\nManufacturer: Broadcom\nType: BCM43455-C0 (AP6255) 802.11abgn/ac", message());
    }

    @Test
    public void infoEntriesNeedRoot() {
        Device.noRoot();
        PreferenceFragment hw = hardware();
        assertFalse(pref(hw, R.string.key_pref_mmc).isEnabled());
        assertFalse(pref(hw, R.string.key_pref_wifi).isEnabled());
    }

    @Test
    public void chartPlotsTemperatureWhileResumed() {
        PreferenceFragment hw = hardware();
        click(hw, R.string.key_pref_temp);
        LineData data = ((LineChart) dialog().findViewById(R.id.chart)).getData();
        // Each idle step here yields one chart point, so three steps must give at least two
        // points, and the newest one must read 45.
        idle(3);
        int n = data.getEntryCount();
        assertTrue(n >= 2);
        assertEquals(45f, data.getDataSetByIndex(0).getEntryForIndex(n - 1).getY(), 0);
        // While paused the chart must not grow, even across three steps.
        ctl.pause();
        idle(3);
        assertEquals(n, data.getEntryCount());
        ctl.resume();
        idle(1);
        // Pausing and resuming again within the same second must not start a second timer: two
        // more steps add exactly two points, not four.
        ctl.pause().resume(); // within the second: still one point a second
        idle();
        n = data.getEntryCount();
        idle(2);
        assertEquals(n + 2, data.getEntryCount());
    }

    @Test
    public void statusBarServiceShowsAndRefreshesTemperature() throws Exception {
        PreferenceFragment hw = hardware();
        // The first click starts TemperatureService and the second click stops it.
        click(hw, R.string.key_pref_temp_statusbar);
        assertEquals(TemperatureService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        click(hw, R.string.key_pref_temp_statusbar);
        assertEquals(TemperatureService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The service is created directly so its notifications can be read; it must post a
        // foreground notification showing 45.00 ℃.
        ServiceController<TemperatureService> sc = Robolectric.buildService(TemperatureService.class).create();
        assertEquals("45.00 \u2103", text(shadowOf(sc.get()).getLastForegroundNotification()));
        // An empty temperature file makes the next refresh fail.
        Device.write("/sys/class/thermal/thermal_zone0/temp", "");
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Thread.sleep(7500); // the refresh at 5 s fails and keeps the shown temperature
        assertEquals("45.00 \u2103", text(shadowOf(nm).getNotification(7372)));
        // 52000 in the file must be shown as "52.00 ℃"; the loop polls every 100 ms for up to 8
        // seconds until the refresh picks it up.
        Device.write("/sys/class/thermal/thermal_zone0/temp", "52000\n");
        long end = System.currentTimeMillis() + 8000;
        while (!"52.00 \u2103".equals(text(shadowOf(nm).getNotification(7372))) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals("52.00 \u2103", text(shadowOf(nm).getNotification(7372)));
        sc.destroy();
    }

    /**
     * Returns null for a missing notification so the polling loop above can compare safely; a
     * notification without text gives the string "null".
     */
    static String text(Notification n) {
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
