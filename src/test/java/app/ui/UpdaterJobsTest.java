package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talrobex.amltester.R;
import com.talrobex.common.MyJobService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Path;

import stubs.FeedServer;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class UpdaterJobsTest {
    static final String APK = "/system/priv-app/Phonesky/Phonesky.apk";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    Path www;
    FeedServer server;

    @Before
    public void setUp() {
        Device.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        www = tmp.getRoot().toPath();
        server = Device.feed(www);
        Device.serve(www, Device.FEED, Device.feedXml("Google Play Store 31.0.0", "31", "Google Play Store 30.1.1", "30").getBytes());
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
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(p);
        ComponentName billing = new ComponentName(p.packageName, "Billing");
        pm.addServiceIfNotPresent(billing);
        pm.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    JobScheduler js() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs pending job 1 as the system would, with the service the activity started. */
    void runJob() throws Exception {
        JobInfo job = js().getPendingJob(1);
        MyJobService svc = Robolectric.buildService(MyJobService.class, shadowOf(app).peekNextStartedService())
                .create().startCommand(0, 1).get();
        for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors())
            if (c.getParameterCount() == 13)
                svc.onStartJob((JobParameters) c.newInstance(null, null, 1, job.getExtras(), null, null, 0, false, false, false, null, null, null));
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String shown() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void startRenamesOlderOfTwoCopies() {
        Device.write(APK.replace("Phonesky.apk", "phonesky.apk"), "newer");
        new File(APK).setLastModified(1_000_000_000L);
        start();
        assertEquals("old", Device.read(APK + ".old"));
        assertEquals("newer", Device.read(APK.replace("Phonesky.apk", "phonesky.apk")));
        assertFalse(new File(APK).exists());
    }

    @Test
    public void doitDisablesButtonUntilJobEnds() throws Exception {
        gp("30.1.1");
        Device.serve(www, "wp-content/themes/APKMirror/download.php?id=31", "NEW".getBytes());
        MainActivity a = start();
        assertTrue(a.doitButton.isEnabled());
        a.doitButton.performClick();
        assertFalse(a.doitButton.isEnabled());
        runJob();
        assertTrue(a.doitButton.isEnabled());
        assertEquals(app.getString(R.string.reboot_needed), shown());
    }

    @Test
    public void chooserPickSchedulesJobWithIdAndRawTitle() throws Exception {
        gp("31.0.0");
        MainActivity a = start();
        a.doitButton.performClick();
        runJob();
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
    public void revertButtonRestoresBackup() {
        Device.write(APK + ".bak", "orig");
        MainActivity a = start();
        View revert = a.findViewById(R.id.revert);
        assertEquals(View.VISIBLE, revert.getVisibility());
        revert.performClick();
        assertEquals("orig", Device.read(APK));
        assertTrue(Device.log().contains("pm install -r " + APK));
        assertEquals(app.getString(R.string.reboot_needed), shown());
        assertEquals(View.GONE, revert.getVisibility());
    }
}
