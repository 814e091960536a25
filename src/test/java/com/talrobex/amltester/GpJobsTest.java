package com.talrobex.amltester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.preference.*;
import android.view.View;
import android.widget.ListView;

import com.talrobex.amltester.MainPreferencesActivity.GpFragment;
import com.talrobex.common.MyJobService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.nio.file.Path;
import java.time.Duration;

import stubs.FeedServer;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class GpJobsTest {
    static final String APK = "/system/priv-app/Phonesky/Phonesky.apk";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    Path www;
    FeedServer server;
    MyJobService svc;

    @Before
    public void setUp() {
        Device.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        www = tmp.getRoot().toPath();
        server = Device.feed(www);
        Device.serve(www, Device.FEED, Device.feedXml("Google Play Store 31.0.0 (nodpi)", "31", "Google Play Store 30.1.1", "30").getBytes());
        Device.write(APK, "old");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void gp(String version) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.vending";
        p.versionName = version;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.sourceDir = APK;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    void apk(String id, String data) {
        Device.serve(www, "wp-content/themes/APKMirror/download.php?id=" + id, data.getBytes());
    }

    static Preference pref(PreferenceFragment f, int key) {
        return f.findPreference(f.getString(key));
    }

    static void click(PreferenceFragment f, int key) {
        pref(f, key).performClick(f.getPreferenceScreen());
        idle();
    }

    GpFragment open() {
        MainPreferencesActivity a = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
        click((PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.main), R.string.key_pref_home_gp);
        return (GpFragment) a.getFragmentManager().findFragmentById(R.id.main);
    }

    JobScheduler js() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs pending job 1 as the system would, with the service started by the screen. */
    JobParameters start() throws Exception {
        JobInfo job = js().getPendingJob(1);
        Intent intent = shadowOf(app).peekNextStartedService();
        svc = Robolectric.buildService(MyJobService.class, intent).create().startCommand(0, 1).get();
        JobParameters p = null;
        for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors())
            if (c.getParameterCount() == 13)
                p = (JobParameters) c.newInstance(null, null, 1, job.getExtras(), null, null, 0, false, false, false, null, null, null);
        svc.onStartJob(p);
        return p;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String shown() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void checkReplacesPlayStoreAndOffersReboot() throws Exception {
        gp("30.1.1");
        apk("31", "NEW");
        GpFragment f = open();
        assertFalse(pref(f, R.string.key_pref_revert).isEnabled());
        click(f, R.string.key_pref_gp_check);
        assertFalse(pref(f, R.string.key_pref_gp_check).isEnabled());
        start();
        idle();
        assertEquals("NEW", Device.read(APK));
        assertEquals("old", Device.read(APK + ".bak"));
        assertTrue(Device.log().contains("pm install -r " + APK));
        assertTrue(Device.sh("grep ' /system ' /proc/mounts").contains(" ro,"));
        assertEquals(app.getString(R.string.reboot_needed), shown());
        assertTrue(pref(f, R.string.key_pref_revert).isEnabled());
        assertTrue(pref(f, R.string.key_pref_gp_check).isEnabled());
    }

    @Test
    public void sameVersionOffersChooserWhosePickSchedulesIt() throws Exception {
        gp("31.0.0");
        GpFragment f = open();
        click(f, R.string.key_pref_gp_check);
        start();
        idle();
        assertEquals(app.getString(R.string.same), shown());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ListView list = (ListView) shadowOf(dialog()).getView();
        assertEquals("30.1.1", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 0);
        JobInfo job = js().getPendingJob(1);
        assertEquals("30", job.getExtras().getString("id"));
        assertEquals("Google Play Store 30.1.1", job.getExtras().getString("title"));
    }

    @Test
    public void serverErrorIsShown() throws Exception {
        gp("30.1.1");
        GpFragment f = open();
        click(f, R.string.key_pref_gp_check);
        start();
        idle();
        assertEquals("Error: server returned HTTP 404 Not Found", shown());
        assertEquals("old", Device.read(APK));
    }

    @Test
    public void cancellingProgressStopsJob() throws Exception {
        gp("30.1.1");
        apk("31", "NEW");
        GpFragment f = open();
        click(f, R.string.key_pref_gp_check);
        JobParameters p = start();
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof app.ui.CancellableProgressDialog); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowDialog.getLatestDialog().cancel();
        assertNull(js().getPendingJob(1));
        svc.onStopJob(p);
        idle();
        assertEquals(app.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
    }

    void send(Messenger m, int what, Object obj) throws Exception {
        m.send(Message.obtain(null, what, obj));
        idle();
    }

    @Test
    public void handlerActsPerMessageCode() throws Exception {
        GpFragment f = open();
        click(f, R.string.key_pref_gp_check);
        Messenger m = shadowOf(app).peekNextStartedService().getParcelableExtra("ikey");
        send(m, 0, 0);
        ProgressDialog p = f.progressDialog;
        assertTrue(p.isShowing() && p.isIndeterminate());
        assertEquals(100, p.getMax());
        send(m, 2, 40);
        assertFalse(p.isIndeterminate());
        assertEquals(40, p.getProgress());
        send(m, 7, null);
        AlertDialog wait = dialog();
        assertEquals(app.getString(R.string.wait_for_gp), shown());
        send(m, 4, app.getString(R.string.success));
        assertFalse(wait.isShowing());
        assertEquals(app.getString(R.string.reboot_needed), shown());
        send(m, 4, "Error: x");
        assertEquals("Error: x", shown());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(pref(f, R.string.key_pref_gp_check).isEnabled());
        send(m, 3, 1);
        assertEquals(app.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isShowing());
        assertTrue(pref(f, R.string.key_pref_gp_check).isEnabled());
    }

    @Test
    public void revertRestoresBackup() {
        Device.write(APK + ".bak", "orig");
        GpFragment f = open();
        click(f, R.string.key_pref_revert);
        assertEquals("orig", Device.read(APK));
        assertFalse(new java.io.File(APK + ".bak").exists());
        assertTrue(Device.log().contains("pm install -r " + APK));
        assertEquals(app.getString(R.string.reboot_needed), shown());
    }

    @Test
    public void periodicalCheckNotifiesWhenDue() throws Exception {
        gp("30.1.1");
        GpFragment f = open();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        click(f, R.string.key_pref_periodical_gp_check);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        for (int i = 0; i < 100 && nm.getActiveNotifications().length == 0; i++)
            Thread.sleep(50);
        assertEquals("31.0.0 (nodpi)", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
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
