/*
 * Checks what each of the two activities shows right after it starts on a freshly reset fake
 * device. For the settings activity with root, the tests check the home screen, the version
 * subtitle, the ad view, the absent snackbar and a toast. They also check the written daemon
 * config and that a second start keeps an already installed daemon. Without root a snackbar must
 * appear instead. For the updater activity, the tests check its not-usable notice, the hidden
 * revert button and the opening dialog.
 */
package com.talrobex.amltester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;


import com.talrobex.common.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ui.MainActivity;
import testing.Device;

/** Both programs' starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Device.reset();
    }

    @Test
    public void settingsStartsOnItsHomeScreen() {
        MainPreferencesActivity activity = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();

        PreferenceFragment home = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main);
        assertNotNull(home.findPreference(activity.getString(R.string.key_pref_home_display)));
        assertEquals("1.0.31", activity.getActionBar().getSubtitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        assertNull(activity.findViewById(R.id.snackbar_text));
        // With root and no Play services the start shows the play_needed toast, and frame-rate
        // support is on by default.
        assertEquals(activity.getString(R.string.play_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.getInstance(activity).isFrateEnabled());

        IniConfig config = new IniConfig(activity);
        // The first start writes the ini file with the daemon disabled and its log in the app
        // cache, and makes the daemon file executable.
        assertTrue(Device.read(config.iniFile.getPath()).contains("enable=false"));
        assertTrue(Device.read(config.iniFile.getPath()).contains("log.file=" + new File(activity.getCacheDir(), "afrd.log")));
        assertTrue(config.daemonFile.canExecute());

        // installed once per version: a second start keeps the installed daemon
        Device.write(config.daemonFile.getPath(), "kept");
        Robolectric.buildActivity(MainPreferencesActivity.class).setup();
        assertEquals("kept", Device.read(config.daemonFile.getPath()));
    }

    @Test
    public void settingsWithoutRootShowsTheSnackbar() {
        Device.noRoot();
        MainPreferencesActivity activity = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();

        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.need_root), text.getText().toString());
    }

    @Test
    public void updaterStartsWithItsNotice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The updater starts with the not_usable text, hides its revert button and opens a dialog
        // whose title names the new app in the Play Store.
        assertEquals(activity.getString(R.string.not_usable), ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.revert).getVisibility());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("New app in " + activity.getString(R.string.play), org.robolectric.Shadows.shadowOf(notice).getTitle().toString());
    }
}
