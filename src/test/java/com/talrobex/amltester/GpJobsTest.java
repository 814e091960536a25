/*
 * Drives the Play Store update screen of the settings activity under Robolectric. Each test sets
 * the installed and offered versions with the inherited helpers gp and apk, opens the screen and
 * presses check. It then runs the scheduled job with runJob and idles the main looper before
 * asserting on device files, the shell log, dialog text and preference states. The job reports to
 * the screen through a Messenger, and one test drives that messenger code by code. Other tests
 * cover revert from the backup, the periodical check notification and connectivity broadcasts that
 * enable or disable the check entry.
 */
package com.talrobex.amltester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.View;

import com.talrobex.amltester.MainPreferencesActivity.GpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;

import testing.Device;
import testing.Update;

@RunWith(RobolectricTestRunner.class)
public class GpJobsTest extends Update {
    {
        // Instance initializer runs before each test, so the inherited latest-version value
        // carries this suffix; the periodical check expects it in the notification text, giving
        // "31.0.0 (nodpi)".
        newest += " (nodpi)";
    }

    /**
     * Builds a fresh activity, taps the Play Store entry on its home screen and casts whatever
     * fragment is then shown, so a different screen appearing fails here with a cast error.
     */
    GpFragment open() {
        MainPreferencesActivity a = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        click(shown(a), R.string.key_pref_home_gp);
        return (GpFragment) shown(a);
    }

    /**
     * The installed version must be set before open(), so the screen reads it when the check is
     * pressed and the job is scheduled.
     */
    void check(String version) {
        gp(version);
        click(open(), R.string.key_pref_gp_check);
    }

    @Test
    public void checkReplacesPlayStoreAndOffersReboot() throws Exception {
        // Installed 30.1.1 against a newer offered APK whose body is "NEW", so the job has
        // something to install.
        gp("30.1.1");
        apk("31", "NEW");
        GpFragment f = open();
        assertFalse(pref(f, R.string.key_pref_revert).isEnabled());
        click(f, R.string.key_pref_gp_check);
        // The check entry stays disabled while the job is pending, and the assertions further down
        // expect it enabled again only after the job ends.
        assertFalse(pref(f, R.string.key_pref_gp_check).isEnabled());
        runJob();
        idle();
        assertEquals("NEW", Device.read(APK));
        // The previous APK content "old" must survive as the .bak copy, which revertRestoresBackup
        // later restores.
        assertEquals("old", Device.read(APK + ".bak"));
        assertTrue(Device.log().contains("pm install -r " + APK));
        // After installing, /system must be mounted read-only again.
        assertTrue(Device.sh("grep ' /system ' /proc/mounts").contains(" ro,"));
        assertEquals(app.getString(R.string.reboot_needed), message());
        assertTrue(pref(f, R.string.key_pref_revert).isEnabled());
        assertTrue(pref(f, R.string.key_pref_gp_check).isEnabled());
    }

    @Test
    public void sameVersionOffersChooserWhosePickSchedulesIt() throws Exception {
        // Installed 31.0.0 equals the offered version, so the job ends with a chooser instead of
        // an install, and pickOlder drives the rest.
        check("31.0.0");
        runJob();
        idle();
        pickOlder();
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        // No APK is offered here, so the download fails with a 404 and the installed file must
        // stay "old".
        check("30.1.1");
        runJob();
        idle();
        assertEquals("Error: server returned HTTP 404 Not Found", message());
        assertEquals("old", Device.read(APK));
    }

    @Test
    public void cancellingProgressStopsJob() throws Exception {
        apk("31", "NEW");
        check("30.1.1");
        JobParameters p = runJob();
        // Runs main-looper tasks one at a time, at most 50, until the cancellable progress dialog
        // appears, so the cancel below hits that dialog and not an earlier one.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof app.ui.CancellableProgressDialog); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the dialog must remove job 1 from the scheduler; onStopJob is then called by
        // hand with the parameters runJob returned.
        assertNull(js().getPendingJob(1));
        svc.onStopJob(p);
        idle();
        assertEquals(app.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles after sending so the screen's handler has processed the message before the caller
     * asserts.
     */
    void send(Messenger m, int what, Object obj) throws Exception {
        m.send(Message.obtain(null, what, obj));
        idle();
    }

    @Test
    public void handlerActsPerMessageCode() throws Exception {
        GpFragment f = open();
        click(f, R.string.key_pref_gp_check);
        // The screen passes its Messenger to the started service under the extra "ikey"; sending
        // to it here stands in for the job.
        Messenger m = shadowOf(app).peekNextStartedService().getParcelableExtra("ikey");
        // Code 0 opens an indeterminate progress dialog with max 100.
        send(m, 0, 0);
        ProgressDialog p = f.progressDialog;
        assertTrue(p.isShowing() && p.isIndeterminate());
        assertEquals(100, p.getMax());
        // Code 2 with 40 switches the same dialog to determinate at 40 of 100.
        send(m, 2, 40);
        assertFalse(p.isIndeterminate());
        assertEquals(40, p.getProgress());
        // Code 7 shows a separate waiting dialog.
        send(m, 7, null);
        AlertDialog wait = dialog();
        assertEquals(app.getString(R.string.wait_for_gp), message());
        // Code 4 with the success string closes the waiting dialog and turns the message into the
        // reboot notice.
        send(m, 4, app.getString(R.string.success));
        assertFalse(wait.isShowing());
        assertEquals(app.getString(R.string.reboot_needed), message());
        // Code 4 with any other text shows that text as is, hides the negative button and leaves
        // the check entry disabled.
        send(m, 4, "Error: x");
        assertEquals("Error: x", message());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(pref(f, R.string.key_pref_gp_check).isEnabled());
        // Code 3 shows the cancel toast, closes the progress dialog and re-enables the check
        // entry.
        send(m, 3, 1);
        assertEquals(app.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isShowing());
        assertTrue(pref(f, R.string.key_pref_gp_check).isEnabled());
    }

    @Test
    public void revertRestoresBackup() {
        Device.write(APK + ".bak", "orig");
        GpFragment f = open();
        // Revert copies "orig" from the backup over the APK, deletes the backup, reinstalls with
        // pm and asks for a reboot.
        click(f, R.string.key_pref_revert);
        assertEquals("orig", Device.read(APK));
        assertFalse(new java.io.File(APK + ".bak").exists());
        assertTrue(Device.log().contains("pm install -r " + APK));
        assertEquals(app.getString(R.string.reboot_needed), message());
    }

    @Test
    public void periodicalCheckNotifiesWhenDue() throws Exception {
        gp("30.1.1");
        GpFragment f = open();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        click(f, R.string.key_pref_periodical_gp_check);
        // Advances the main looper by 12 hours so the periodic check comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        // The notification may not be posted by the time the looper returns, so this polls up to
        // 100 times 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && nm.getActiveNotifications().length == 0; i++)
            Thread.sleep(50);
        assertEquals("31.0.0 (nodpi)", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        // The second click turns the periodic check off; after clearing notifications and
        // advancing 24 hours, none may be posted again.
        click(f, R.string.key_pref_periodical_gp_check);
        nm.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        Thread.sleep(500);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void networkChangesToggleCheck() {
        GpFragment f = open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network must disable the check entry, and a connected Ethernet network
        // must enable it again.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(pref(f, R.string.key_pref_gp_check).isEnabled());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(pref(f, R.string.key_pref_gp_check).isEnabled());
    }
}
