/*
 * Robolectric tests for AppRater, which shows at most one rate prompt per checkAndShow call, for
 * apps registered with addApp. setUp clears the static instance so that each test gets a new
 * rater, and opens the "myapps" preferences, where prompt times are stored under each package
 * name. The helpers make a package's store intent resolvable, call checkAndShow while checking
 * that exactly one dialog or none appeared, and click a dialog button before draining the main
 * looper.
 */
package app.rater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private Activity activity;
    private AppRater rater;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Without this reset, apps added in an earlier test would stay registered on the shared
        // rater.
        ReflectionHelpers.setStaticField(AppRater.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        rater = AppRater.getInstance(activity);
        prefs = activity.getSharedPreferences("myapps", 0);
    }

    private Intent store(String pkg) {
        // Has to match the intent the rater resolves, because the shadow package manager returns
        // resolve info only for the intent it was given.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
    }

    private void resolvable(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.vending";
        ri.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store(pkg), ri);
    }

    private AlertDialog show(boolean expected) {
        int before = ShadowDialog.getShownDialogs().size();
        assertEquals(expected, rater.checkAndShow(activity));
        // Counting shown dialogs before and after the call proves that this call showed the
        // dialog, not an earlier one.
        assertEquals(expected ? before + 1 : before, ShadowDialog.getShownDialogs().size());
        return expected ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the work the click handler posted before the test checks preferences or started
        // activities.
        ShadowLooper.idleMainLooper();
    }

    // one prompt, for the first due app not installed whose store resolves; Rate and Never record
    @Test
    public void promptsFirstDueApp() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "p.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        resolvable("p.installed");
        resolvable("p.c");
        resolvable("p.d");
        // p.installed is skipped because it is installed and p.nostore because no store resolves,
        // so the first "p.c" entry is shown; its duplicate "second" never is.
        rater.addApp(new AppInfo("p.installed", "inst")).addApp(new AppInfo("p.nostore", "none"))
                .addApp(new AppInfo("p.c", "first")).addApp(new AppInfo("p.c", "second")).addApp(new AppInfo("p.d", "d"));
        long t = System.currentTimeMillis();
        AlertDialog d = show(true);
        assertEquals("first", shadowOf(d).getMessage().toString());
        // Showing the prompt stores the current time under the package name.
        assertTrue(prefs.getLong("p.c", 0) >= t);
        assertFalse(prefs.contains("p.nostore"));
        click(d, Dialog.BUTTON_POSITIVE);
        // Rate stores Long.MAX_VALUE and opens the store page; Never, the neutral button, stores
        // Long.MIN_VALUE for p.d below.
        assertEquals(Long.MAX_VALUE, prefs.getLong("p.c", 0));
        assertEquals("market://details?id=p.c", shadowOf(activity).getNextStartedActivity().getDataString());
        click(show(true), Dialog.BUTTON_NEUTRAL);
        assertEquals(Long.MIN_VALUE, prefs.getLong("p.d", 0));
        // With p.c rated and p.d declined, no app is due and no dialog appears.
        show(false);
    }

    // Rate without a store screen keeps the prompt time; a cancelled prompt stays not due
    @Test
    public void rateWithoutStore() {
        resolvable("p.c");
        rater.addApp(new AppInfo("p.c", "m"));
        AlertDialog d = show(true);
        long shown = prefs.getLong("p.c", 0);
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(store("p.c"), "com.android.vending");
        // With the store entry removed and activity checks on, the store launch fails, so the
        // prompt time stays unchanged and no activity starts.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(d, Dialog.BUTTON_POSITIVE);
        assertEquals(shown, prefs.getLong("p.c", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        resolvable("p.c");
        // The prompt time just stored keeps the app not due even after the store resolves again.
        show(false);
    }

    // due rules: rated, declined and within the interval are skipped; past the interval is due
    @Test
    public void dueRules() {
        resolvable("p.c");
        AppInfo info = new AppInfo("p.c", "m");
        rater.addApps(java.util.Arrays.asList(info));
        long now = System.currentTimeMillis();
        // Worked example: MAX_VALUE (rated), MIN_VALUE (declined) and a prompt 13 days ago give no
        // dialog, while 15 days ago gives one, so the interval lies between 13 and 15 days.
        for (long led : new long[] {Long.MAX_VALUE, Long.MIN_VALUE, now - 13 * DAY}) {
            rater.recordPrompt(info, led);
            show(false);
        }
        rater.recordPrompt(info, now - 15 * DAY);
        show(true);
    }

    // With the Play check on, the check runs first; it stores what the page listed (nothing here,
    // the page can't be had) and then offers only listed apps
    @Test
    public void playCheckRunsAndOffersOnlyListedApps() throws Exception {
        ReflectionHelpers.setField(rater, "playCheckEnabled", true);
        resolvable("p.c");
        rater.addApp(new AppInfo("p.c", "m"));
        // While the Play check runs, checkAndShow returns null rather than true or false.
        assertNull(rater.checkAndShow(activity));
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper each time, until "lec" is
        // stored.
        for (int i = 0; i < 100 && !prefs.contains("lec"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // "pep" is stored as an empty set, so no app is listed and no dialog is shown.
        assertTrue(prefs.getStringSet("pep", null).isEmpty());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
