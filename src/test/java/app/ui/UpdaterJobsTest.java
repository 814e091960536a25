/*
 * Robolectric tests for the updater screen, built on the Update base class and the testing.Screens
 * helpers. gp is extended to also register a billing service, so the doit button can be enabled.
 * The tests cover resolving a second, differently cased copy of the store APK at start, disabling
 * doit while a job runs and reverting from a backup. They also check the pick after a job and that
 * leaving during a feed load closes the progress dialog.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.content.*;
import android.view.View;

import com.talrobex.amltester.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import testing.Device;
import testing.Update;

@RunWith(RobolectricTestRunner.class)
public class UpdaterJobsTest extends Update {
    @Override
    protected void gp(String version) {
        super.gp(version);
        // Billing is added on top of the base setup so that billing is ready when the updater
        // starts.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName billing = new ComponentName("com.android.vending", "Billing");
        pm.addServiceIfNotPresent(billing);
        pm.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    @Test
    public void startRenamesNewerOfTwoCopies() {
        // A second copy whose file name differs only in letter case.
        String lower = APK.replace("Phonesky.apk", "phonesky.apk");
        Device.write(lower, "newer");
        // Moves the original's modification time far back so that the lowercase copy is newer;
        // after start, the original keeps "old" and the newer copy is renamed with ".old".
        new File(APK).setLastModified(1_000_000_000L);
        start();
        assertEquals("old", Device.read(APK));
        assertEquals("newer", Device.read(lower + ".old"));
        assertFalse(new File(lower).exists());
    }

    @Test
    public void doitDisablesButtonUntilJobEnds() throws Exception {
        gp("30.1.1");
        apk("31", "NEW");
        MainActivity a = start();
        assertTrue(a.doitButton.isEnabled());
        a.doitButton.performClick();
        // doit stays disabled from the click until the job has run and its result has been posted.
        assertFalse(a.doitButton.isEnabled());
        runJob();
        // Lets the job's result reach the activity before the button and message are checked.
        idle();
        assertTrue(a.doitButton.isEnabled());
        assertEquals(app.getString(R.string.reboot_needed), message());
    }

    @Test
    public void chooserPickSchedulesJobWithIdAndRawTitle() throws Exception {
        gp("31.0.0");
        MainActivity a = start();
        a.doitButton.performClick();
        runJob();
        idle();
        pickOlder();
    }

    @Test
    public void revertButtonRestoresBackup() {
        Device.write(APK + ".bak", "orig");
        MainActivity a = start();
        View revert = a.findViewById(R.id.revert);
        assertEquals(View.VISIBLE, revert.getVisibility());
        revert.performClick();
        assertEquals("orig", Device.read(APK));
        // The device log shows the restored file reinstalled with pm install -r.
        assertTrue(Device.log().contains("pm install -r " + APK));
        assertEquals(app.getString(R.string.reboot_needed), message());
        // The revert button is hidden once the backup has been used.
        assertEquals(View.GONE, revert.getVisibility());
    }

    @Test
    public void leavingDuringFeedLoadClosesProgress() {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().startLoad();
        // The dialog is kept because the activity is destroyed before the check.
        android.app.ProgressDialog p = c.get().progressDialog;
        c.get().finish();
        c.pause().stop().destroy();
        // Finishing and destroying the screen mid-load must dismiss the progress dialog.
        assertFalse(p.isShowing());
    }
}
