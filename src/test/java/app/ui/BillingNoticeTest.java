/*
 * Robolectric tests for how the settings and updater screens react to billing availability, a
 * "pro" purchase and the one-time notice dialog. setUp resets the simulated device, writes the
 * store app file and clears the AppPreferences singleton so that the notice state does not carry
 * over between tests. billing() registers a service that answers the billing bind action; without
 * it, billing is unavailable. start drives an activity through its lifecycle and can mark "pro" as
 * purchased in between.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import app.ads.AdUtils;
import app.rater.PlayStoreLauncher;
import com.talrobex.amltester.MainPreferencesActivity;
import com.talrobex.amltester.R;
import com.talrobex.common.ApkDownloadTask;
import com.talrobex.common.AppPreferences;
import com.talrobex.common.BillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class BillingNoticeTest {
    private static final String ID = "com.talrobex.amltester";

    @Before
    public void setUp() {
        Device.reset();
        Device.write("/system/priv-app/Phonesky/Phonesky.apk", "apk");
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    private static void billing() {
        ComponentName c = new ComponentName("com.android.vending", "Billing");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(c, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    private static <T extends BillingActivity> T start(Class<T> cls, boolean pro) {
        ActivityController<T> c = Robolectric.buildActivity(cls).create();
        if (pro)
            c.get().billingProcessor.setPurchasedForTest("pro");
        c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static boolean ad(Activity a) {
        // The ad counts as shown only when its view is VISIBLE; INVISIBLE and GONE both count as
        // hidden.
        return a.findViewById(R.id.ad_view).getVisibility() == View.VISIBLE;
    }

    // no billing service -> play_needed toast (settings), updater's doit disabled, ads shown
    @Test
    public void billingUnavailable() {
        assertTrue(ad(start(MainPreferencesActivity.class, false)));
        assertEquals("Google Play billing is not available", ShadowToast.getTextOfLatestToast());
        MainActivity m = start(MainActivity.class, false);
        assertFalse(m.doitButton.isEnabled());
        assertTrue(ad(m));
        // newAdRequestBuilder has to return a new builder on each call.
        assertNotSame(AdUtils.newAdRequestBuilder(), AdUtils.newAdRequestBuilder());
    }

    // billing ready -> doit follows rootOk, ads hidden only with "pro", doit left alone while a download runs
    @Test
    public void billingReady() {
        billing();
        assertFalse(ad(start(MainPreferencesActivity.class, true)));
        assertNull(ShadowToast.getTextOfLatestToast());
        MainActivity m = start(MainActivity.class, false);
        // With billing ready and a rooted device, doit is enabled; ads stay visible without "pro".
        assertTrue(m.doitButton.isEnabled());
        assertTrue(ad(m));
        assertFalse(ad(start(MainActivity.class, true)));
        // The updater started a service carrying its Messenger under "ikey"; what code 6 with a
        // task is the message MyJobService sends when a job starts.
        Messenger messenger = shadowOf(m.getApplication()).getNextStartedService().getParcelableExtra("ikey");
        send(messenger, 6, new ApkDownloadTask(m));
        m.onBillingError(3, null);
        // While a download task is reported, a billing error leaves doit enabled; after what code
        // 3, the same error disables it.
        assertTrue(m.doitButton.isEnabled());
        send(messenger, 3, null);
        m.onBillingError(3, null);
        assertFalse(m.doitButton.isEnabled());
        Device.noRoot();
        // With no root, a new updater screen disables doit even though billing is ready.
        assertFalse(start(MainActivity.class, false).doitButton.isEnabled());
    }

    private static void send(Messenger messenger, int what, Object obj) {
        try {
            messenger.send(Message.obtain(null, what, obj));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    // The notice is shown once; Play opens market://, https:// when the market start throws; ".debug" stripped
    @Test
    public void noticeOnce() {
        MainActivity m = start(MainActivity.class, false);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The shown flag is saved when the notice appears, which is why the second start below
        // shows no new dialog.
        assertTrue(AppPreferences.getInstance(m).isAmlNotificationShown());
        play(d);
        assertEquals("market://details?id=" + ID, shadowOf(m).getNextStartedActivity().getDataString());
        int shown = ShadowDialog.getShownDialogs().size();
        start(MainActivity.class, false);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new android.content.pm.ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        String https = "https://play.google.com/store/apps/details?id=" + ID;
        shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(https)), web);
        play(d);
        assertEquals(https, shadowOf(m).getNextStartedActivity().getDataString());
        // Debug reports ID plus ".debug", yet the expected link has the plain ID, so the launcher
        // strips that suffix before building it.
        PlayStoreLauncher.rateCurrentApp(Robolectric.buildActivity(Debug.class).setup().get());
        assertEquals(https, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    private static void play(Dialog d) {
        ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Activity whose package name ends in ".debug".
     */
    public static class Debug extends Activity {
        @Override
        public String getPackageName() {
            return ID + ".debug";
        }
    }
}
