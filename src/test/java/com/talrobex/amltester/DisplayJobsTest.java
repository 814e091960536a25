/*
 * Robolectric tests for the display settings screen against sysfs and system files on the
 * simulated Device. They cover the HDMI info dialog and its mailed report, and the brightness and
 * contrast dialog. They also cover mode changes that revert unless confirmed, switches that write
 * kernel parameters, the build.prop edit, the CEC alarm chain and EDID parsing. display builds the
 * settings activity and opens the home display screen, and the helpers open a preference's dialog,
 * flip a switch or send the HDMI plug broadcast, each followed by idling.
 */
package com.talrobex.amltester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrobex.amltester.service.PlatformAlarmService;
import com.talrobex.common.AppPreferences;
import com.talrobex.common.HdmiInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    /**
     * TX is the HDMI transmitter's attribute folder, and MODE is the file that holds the current
     * output mode.
     */
    static final String TX = "/sys/class/amhdmitx/amhdmitx0/", MODE = "/sys/class/display/mode";
    ActivityController<MainPreferencesActivity> ctl;
    MainPreferencesActivity act;
    PreferenceFragment f;

    @Before
    public void setUp() {
        Device.reset();
        ReflectionHelpers.setStaticField(Build.class, "TIME", 1546300800000L);
    }

    void display() {
        ctl = Robolectric.buildActivity(MainPreferencesActivity.class).setup();
        act = ctl.get();
        // f holds the display screen that sw, set and open act on.
        f = tap(shown(act), "pref_home_display");
    }

    AlertDialog open(String key) {
        tap(f, key);
        return dialog();
    }

    static String read(String p) {
        // Trims the trailing newline that the device files hold.
        return Device.read(p).trim();
    }

    SwitchPreference sw(String key) {
        return (SwitchPreference) f.findPreference(key);
    }

    void set(String key, boolean on) {
        sw(key).setChecked(on);
        idle();
    }

    void plug(boolean on) {
        // The plug broadcast carries a boolean "state" extra; idling delivers it.
        act.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", on));
        idle();
    }

    @Test
    public void hdmiInfoShowsPlugStateAndEdidAndMailsReport() {
        display();
        plug(true);
        mailApp(act);
        open("pref_hdmi");
        String text = message();
        // Each string has to appear in the dialog text, and the failure message names the one that
        // does not.
        for (String s : new String[]{"intent test: plugged", "direct test: plugged", "brand: SAM\n", "name: SAMSUNG\n",
                "year: 2018\n", "week: 12\n", "3D: Yes", "  AC-3, 6 ch", "spaces: rgb,8bit, rgb,10bit, 444,8bit", "  1080p60hz*"})
            assertTrue(s, text.contains(s));
        press(AlertDialog.BUTTON_NEUTRAL);
        // The report goes through a chooser, so the mail intent is the EXTRA_INTENT of the started
        // activity.
        Intent mailIntent = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mailIntent.getStringExtra(Intent.EXTRA_TEXT).endsWith(HdmiInfo.getDebugDump()));
        assertTrue(HdmiInfo.getDebugDump().contains("rawedid:\n00ffffffffffff004c2d"));
        plug(false);
        // Both sources have to read unplugged: the broadcast and the switch state file.
        Device.write("/sys/class/switch/hdmi/state", "0\n");
        open("pref_hdmi");
        assertTrue(message().contains("intent test: unplugged\n - direct test: unplugged"));
    }

    @Test
    public void brightnessDialogShowsMovesAndStoresChangedValues() {
        Device.write("/sys/class/video/vpp_brightness", "20\n");
        Device.write("/sys/class/video/vpp_contrast", "40\n");
        display();
        AlertDialog d = open("pref_display");
        SeekBar b = d.findViewById(R.id.sbBrigthness);
        TextView label = d.findViewById(R.id.tvBrigthness);
        assertEquals(20, b.getProgress());
        assertEquals(40, ((SeekBar) d.findViewById(R.id.sbContrast)).getProgress());
        b.setProgress(30);
        // The label follows the seek bar while it moves.
        assertEquals("Brightness: 30", label.getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("30", read("/sys/class/video/vpp_brightness"));
        assertEquals(30, AppPreferences.getInstance(act).getBrightnessValue());
        // Only the changed value is stored; the unchanged contrast reads -1.
        assertEquals(-1, AppPreferences.getInstance(act).getContrastValue());
        new java.io.File("/sys/class/video/vpp_contrast").delete();
        display();
        d = open("pref_display");
        assertTrue(d.findViewById(R.id.sbBrigthness).isEnabled());
        // Without a contrast file, only the contrast bar is disabled.
        assertFalse(d.findViewById(R.id.sbContrast).isEnabled());
    }

    /**
     * Opens the resolution list, clicks the item at that position, confirms, and returns the
     * confirmation dialog that follows.
     */
    AlertDialog pickMode(int item) {
        open("pref_resolution");
        shadowOf(list()).performItemClick(item);
        press(AlertDialog.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void resolutionIsAppliedKeptOnOkAndRevertedOnCancelOrTimeout() {
        display();
        pickMode(3);
        press(AlertDialog.BUTTON_POSITIVE);
        idle(10);
        // Worked positions: item 3 is 720p50hz, 7 is 2160p30hz and 1 is 480p60hz; confirming keeps
        // 720p50hz and stores it.
        assertEquals("720p50hz", read(MODE));
        assertEquals("720p50hz", AppPreferences.getInstance(act).getPreferences().getString("pref_resolution", null));
        pickMode(7);
        assertEquals("2160p30hz", read(MODE));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel puts back the previous mode at once.
        assertEquals("720p50hz", read(MODE));
        AlertDialog d = pickMode(1);
        assertEquals("480p60hz", read(MODE));
        idle(10);
        // Left unanswered, the confirmation reverts to 720p50hz and closes after ten idle steps.
        assertEquals("720p50hz", read(MODE));
        assertFalse(d.isShowing());
    }

    @Test
    public void displaySwitchesWriteTheDeviceAndShowItsState() {
        Device.write("/sys/class/tv/policy_fr_auto", "2\n");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_initd_support", true).putBoolean("pref_autostart", true).commit();
        display();
        // A policy_fr_auto value of 2 shows the auto frame rate switch as checked.
        assertTrue(sw("pref_auto_frame_rate").isChecked());
        set("pref_frate", false);
        // After pref_frate is turned off, the mode file's permissions start with 664.
        assertTrue(Device.sh("stat -c %a " + MODE).startsWith("664"));
        set("pref_auto_frame_rate", false);
        set("pref_noise_reduction", false);
        set("pref_deinterlace", false);
        set("pref_error_recovery", true);
        // Expected values after the switches above: policy_fr_auto 0, nr2_en 0, bypass_all 1 and
        // error_recovery_mode 1.
        assertEquals("0 0 1 1", read("/sys/class/tv/policy_fr_auto") + " " + read("/sys/module/di/parameters/nr2_en") + " "
                + read("/sys/module/di/parameters/bypass_all") + " " + read("/sys/module/amvdec_h264/parameters/error_recovery_mode"));
        Device.write(MODE, "720p60hz\n");
        ((android.preference.ListPreference) f.findPreference("pref_colorspace")).setValue("2");
        // Colorspace "2" writes rgb,10bit to attr and keeps the current mode 720p60hz.
        assertEquals("rgb,10bit 720p60hz", read(TX + "attr") + " " + read(MODE));
        set("pref_auto_frame_rate_s905x2", true);
        assertEquals("1", read("/sys/class/tv/policy_fr_auto"));
        // Turning on the s905x2 switch writes 1 and creates an init.d script; turning it off
        // deletes the script.
        assertTrue(Device.read("/system/etc/init.d/myscript_afr.sh").contains("policy_fr_auto"));
        set("pref_auto_frame_rate_s905x2", false);
        assertFalse(new java.io.File("/system/etc/init.d/myscript_afr.sh").exists());
        set("pref_rgb", true);
        AlertDialog d = dialog();
        // The RGB switch writes 1 at once and opens a countdown dialog.
        assertEquals("1", read(TX + "rgb_mode"));
        idle(1);
        // After one idle step the Cancel label reads 8; eight more steps revert rgb_mode to 0,
        // close the dialog and uncheck the switch.
        assertEquals("Cancel (8)", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        idle(8);
        assertEquals("0", read(TX + "rgb_mode"));
        assertFalse(d.isShowing() || sw("pref_rgb").isChecked());
        set("pref_rgb", true);
        // Confirming keeps rgb_mode at 1 and the switch on after the countdown time has passed.
        press(AlertDialog.BUTTON_POSITIVE);
        idle(10);
        assertFalse(dialog().isShowing());
        assertTrue("1".equals(read(TX + "rgb_mode")) && sw("pref_rgb").isChecked());
        Device.write("/sys/module/di/parameters/nr2_en", "1\n");
        Device.write("/sys/class/tv/policy_fr_auto", "2\n");
        Device.sh("mount -o remount,rw /system; echo x > /system/etc/init.d/myscript_afr.sh");
        // The device files change behind the screen, and pause plus resume makes the switches
        // reread them; any script at the init.d path counts as on.
        ctl.pause().resume();
        assertTrue(sw("pref_noise_reduction").isChecked() && sw("pref_auto_frame_rate").isChecked());
        assertTrue(sw("pref_auto_frame_rate_s905x2").isChecked());
    }

    @Test
    public void bootVideoEditsBuildPropAndKeepsTheFirstBackup() {
        display();
        String orig = Device.read("/system/build.prop");
        Device.sh("umask 077; : > " + act.getFilesDir() + "/build.prop.temp"); // app files are private on the device
        // Changing pref_brightness in the preferences is what triggers the build.prop edit here.
        AppPreferences.getInstance(act).getPreferences().edit().putBoolean("pref_brightness", true).commit();
        assertTrue(Device.read("/system/build.prop").contains("ro.product.model=TV box\nro.board.platform=gxl\nservice.bootvideo=1\n"));
        // The property is added after the existing lines, and the file ends with mode 644.
        assertEquals("644\n", Device.sh("stat -c %a /system/build.prop"));
        AppPreferences.getInstance(act).getPreferences().edit().putBoolean("pref_brightness", false).commit();
        assertTrue(Device.read("/system/build.prop").contains("service.bootvideo=0\n"));
        // The backup still holds the build.prop from before the first edit, not the one from
        // before the second.
        assertEquals(orig, Device.read(act.getFilesDir() + "/build.prop"));
    }

    @Test
    public void cecSwitchRunsTheAlarmChainAndTheCommand() {
        // With auto scheduling on, alarms fire as the looper idles.
        ShadowAlarmManager.setAutoSchedule(true);
        display();
        set("pref_cec", true);
        idle(2);
        Intent started = shadowOf(act.getApplication()).getNextStartedService();
        assertEquals(PlatformAlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PlatformAlarmService.class, started).create().startCommand(0, 1);
        // Running the service writes the CEC command to the cmd file.
        assertEquals("40 8e 00", read("/sys/class/cec/cmd"));
        idle(2);
        // A further start after two idle steps shows that the chain goes on.
        assertNotNull(shadowOf(act.getApplication()).getNextStartedService());
    }

    @Test
    public void alarmServiceReschedulesOnlyBelowAMinute() {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Worked example: a delay of 60 000 ms schedules no alarm, while 59 999 ms schedules one
        // exactly 59 999 ms after elapsedRealtime.
        for (long delay : new long[]{60_000, 59_999}) {
            assertNull(shadowOf(am).peekNextScheduledAlarm());
            Robolectric.buildService(PlatformAlarmService.class,
                    PlatformAlarmService.createIntent(RuntimeEnvironment.getApplication(), 2).putExtra("ejd", delay)).create().startCommand(0, 1);
        }
        assertEquals(59_999, shadowOf(am).getNextScheduledAlarm().triggerAtTime - android.os.SystemClock.elapsedRealtime());
        // Neither run wrote a CEC command.
        assertEquals("", read("/sys/class/cec/cmd"));
    }

    @Test
    public void hdmiReadersParseEdidAndModes() {
        // Builds a 128-byte EDID as hex: 17 + 1 + 36 + 5 bytes, then 13 bytes of "LG TV" padded
        // with a newline and spaces, then 56 zero bytes.
        StringBuilder edid = new StringBuilder("00ffffffffffff001e6d00000000000005" + "1e" + "00".repeat(36) + "000000fc00");
        for (char c : "LG TV\n       ".toCharArray())
            edid.append(String.format("%02x", (int) c));
        Device.write(TX + "rawedid", edid + "00".repeat(56));
        assertEquals("GSM LG TV 2020 5", HdmiInfo.getBrandName() + " " + HdmiInfo.getProductName() + " "
                + HdmiInfo.getManufactureYear() + " " + HdmiInfo.getManufactureWeek());
        Device.write(TX + "rawedid", "00ffffff");
        // A too-short EDID gives an empty brand and name and 0 for year and week.
        assertEquals(" 0 0", HdmiInfo.getBrandName() + HdmiInfo.getProductName() + " " + HdmiInfo.getManufactureYear() + " " + HdmiInfo.getManufactureWeek());
        // With no disp_cap written, the readers give 1080p60hz as native and 480p60hz as
        // non-native.
        assertEquals("1080p60hz 480p60hz", HdmiInfo.getNativeMode() + " " + HdmiInfo.getNonNativeMode());
        Device.write(TX + "disp_cap", "480p60hz\n720p60hz\n");
        Device.write(MODE, "480p60hz\n");
        // With disp_cap listing 480p60hz and 720p60hz and the mode at 480p60hz, native is empty
        // and non-native is 720p60hz.
        assertEquals(" 720p60hz", HdmiInfo.getNativeMode() + " " + HdmiInfo.getNonNativeMode());
    }
}
