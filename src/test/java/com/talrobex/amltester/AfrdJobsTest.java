/*
 * Robolectric tests for the auto frame rate screen, its ini file, the daemon it runs and a failure
 * throttle. setUp resets the simulated device and sets Build.TIME to a fixed value. The screen
 * test enters the enable screen from the home display screen and edits values that must reach the
 * ini file at once. It starts the daemon through the switch and checks that AFRService restarts it
 * after a kill and ends it when the switch is turned off.
 */
package com.talrobex.amltester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.talrobex.amltester.service.AFRService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class AfrdJobsTest {
    MainPreferencesActivity act;
    PreferenceFragment f;

    @Before
    public void setUp() {
        Device.reset();
        ReflectionHelpers.setStaticField(Build.class, "TIME", 1546300800000L);
    }

    void open(String key) {
        // The preference has to be enabled before it is tapped; f then holds the screen it opened.
        assertTrue(f.findPreference(key).isEnabled());
        f = tap(f, key);
    }

    SwitchPreference sw(String key) {
        return (SwitchPreference) f.findPreference(key);
    }

    /** kill returns before the daemon has gone: waits up to 2 s for it to end. */
    static boolean stopped(IniConfig cfg) throws InterruptedException {
        // Polls 20 times 100 ms, which is the 2 s limit.
        for (int i = 0; i < 20 && cfg.isDaemonRunning(); i++)
            Thread.sleep(100);
        return !cfg.isDaemonRunning();
    }

    @Test
    public void afrScreenWritesIniAndRunsWatchedDaemon() throws InterruptedException {
        act = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        Application app = act.getApplication();
        f = shown(act);
        open("pref_home_display");
        open("enable");
        IniConfig cfg = new IniConfig(act);
        ((EditTextPreference) f.findPreference("switch.delay")).setText("2000");
        // Editing the preference rewrites the ini at once, with a comment line above the key.
        assertTrue(Device.read(cfg.iniFile.getPath()).contains("# milliseconds to wait after a video starts before switching\nswitch.delay=2000\n"));
        sw("enable").setChecked(true);
        idle();
        assertTrue(Device.read(cfg.iniFile.getPath()).contains("\nenable=true\n"));
        assertTrue(cfg.isDaemonRunning());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AFRService.class.getName(), started.getComponent().getClassName());
        // The service is started by hand from the captured intent, because Robolectric only
        // records started services.
        ServiceController<AFRService> service = Robolectric.buildService(AFRService.class, started).create().startCommand(0, 1);
        idle();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(act.getString(R.string.afrd_running), ShadowToast.getTextOfLatestToast());
        cfg.stopDaemon();
        assertTrue(stopped(cfg));
        // The service sees the killed daemon, starts it again and shows the restarted toast.
        idle(3);
        assertTrue(cfg.isDaemonRunning());
        assertEquals(act.getString(R.string.afrd_restarted), ShadowToast.getTextOfLatestToast());
        sw("enable").setChecked(false);
        idle();
        // Turning the switch off stops the same service component; destroying that service ends
        // the daemon.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        assertTrue(stopped(cfg));
        assertTrue(Device.read(cfg.iniFile.getPath()).contains("\nenable=false\n"));
    }

    @Test
    public void iniKeepsCommentsAndOrderAndTypesPrefs() throws Exception {
        File file = File.createTempFile("afrd", ".ini");
        // The input has a comment, a section, spaces around "=", a blank line and a ";" comment.
        Device.write(file.getPath(), "# c\n[main]\na = 1\n\n;x=9\nb=true\n");
        IniFile ini = new IniFile();
        assertTrue(ini.load(file));
        assertEquals("1", ini.value("a", null));
        // Lines that start with ";" are comments, so x is not a key.
        assertNull(ini.value("x", null));
        // Setting b to true, the value it already holds, does not count as a change.
        ini.value("b", (Object) true);
        assertFalse(ini.isChanged());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0);
        prefs.edit().putBoolean("b", false).putString("c", "7").commit();
        // Copies b=false and the new key c="7" from the preferences, so the file counts as
        // changed.
        ini.readPrefs(prefs);
        assertTrue(ini.isChanged());
        assertTrue(ini.save(file));
        // Saving keeps the comments, the blank line and the spacing of a, replaces b in place and
        // appends c at the end.
        assertEquals("# c\n[main]\na = 1\n\n;x=9\nb=false\nc=7\n", Device.read(file.getPath()));
        // After the save, b reads false and the changed flag is cleared.
        assertFalse(ini.getBoolean("b", true) || ini.isChanged());
        prefs.edit().clear().commit();
        ini.writePrefs(prefs);
        // writePrefs stores a as a string and b as a boolean.
        assertEquals("1", prefs.getString("a", null));
        assertFalse(prefs.getBoolean("b", true));
        // load returns false for a file that does not exist.
        assertFalse(new IniFile().load(new File(file + ".missing")));
    }

    // The throttle reads the wall clock: moving its last failure time back stands for the gap.
    @Test
    public void failureThrottleCountsOnlySpacedFailures() {
        FailureThrottle t = new FailureThrottle("t");
        t.recordFailure();
        // Worked example: after the first failure come gaps of 500, 2 000, 11 000, 2 000 and 2 000
        // ms; the gave-up flag stays false before each of these and is true only after the last.
        for (long gap : new long[]{500, 2_000, 11_000, 2_000, 2_000}) {
            assertFalse(t.getGaveUp());
            ReflectionHelpers.setField(t, "lastFailureTime", System.currentTimeMillis() - gap);
            t.recordFailure();
        }
        assertTrue(t.getGaveUp());
        // reset clears the gave-up state.
        t.reset();
        assertFalse(t.getGaveUp());
    }
}
