/*
 * Base class for the update tests. Before each test it restores the device tree, makes AsyncTask
 * work run on the calling thread, starts a feed server over a fresh temporary folder listing
 * 31.0.0 then 30.1.1, and writes "old" at the APK path; after each test it closes the server.
 * Subclasses add download bodies with apk, register a present version with gp, and drive job 1
 * through job, runJob and pickOlder. svc is set only in job, so job must be called before anything
 * reads svc.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.content.pm.*;
import android.os.PersistableBundle;
import android.widget.ListView;

import com.talrobex.amltester.R;
import com.talrobex.common.MyJobService;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Path;

import stubs.FeedServer;

/** Base of the Play Store update tests: the feed stand-in offering 31 and 30, the installed APK and job 1. */
public abstract class Update {
    public static final String APK = "/system/priv-app/Phonesky/Phonesky.apk";
    /**
     * A new folder for every test, so served files never carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app = RuntimeEnvironment.getApplication();
    protected String newest = "Google Play Store 31.0.0";
    protected Path www;
    protected FeedServer server;
    protected MyJobService svc;

    @Before
    public void setUp() {
        Device.reset();
        // The executor runs each task's background work at once on the caller, so only a
        // main-looper idle is left to deliver the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        www = tmp.getRoot().toPath();
        server = Device.feed(www);
        // Newest first: id 31, then id 30. The version text is part of each title.
        Device.serve(www, Device.FEED, Device.feedXml(newest, "31", "Google Play Store 30.1.1", "30").getBytes());
        // This content is what the first install must back up to APK.bak.
        Device.write(APK, "old");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Registers com.android.vending with this versionName and its sourceDir at APK. It does not
     * touch the file, which setUp and downloads provide.
     */
    protected void gp(String version) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.vending";
        p.versionName = version;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.sourceDir = APK;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    protected void apk(String id, String data) {
        // The query text is part of the served file's name, so each id gets its own body under the
        // same script path.
        Device.serve(www, "wp-content/themes/APKMirror/download.php?id=" + id, data.getBytes());
    }

    protected JobScheduler js() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Starts the job service with the intent and returns parameters for job 1 with the extras. */
    protected JobParameters job(Intent intent, PersistableBundle extras) throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1. The built service is kept in svc for
        // the tasks and for runJob.
        svc = Robolectric.buildService(MyJobService.class, intent).create().startCommand(0, 1).get();
        // Only a public constructor taking 13 arguments is used: its third argument is job id 1,
        // its fourth the extras, and the rest are null, 0 or false. Without such a constructor the
        // method returns null.
        for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors())
            if (c.getParameterCount() == 13)
                return (JobParameters) c.newInstance(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);
        return null;
    }

    /** Runs pending job 1 as the system would, with the service the screen started. */
    protected JobParameters runJob() throws Exception {
        // peekNextStartedService reads the last started service intent without removing it.
        // getPendingJob(1) gives null when job 1 was never scheduled, and this line then throws.
        JobParameters p = job(shadowOf(app).peekNextStartedService(), js().getPendingJob(1).getExtras());
        svc.onStartJob(p);
        return p;
    }

    /** On the same-version answer, the chooser's pick of 30.1.1 schedules job 1 with its id and raw title. */
    protected void pickOlder() {
        // Precondition: the current dialog shows the same-version message. Its negative button
        // opens the version chooser list.
        assertEquals(app.getString(R.string.same), message());
        press(AlertDialog.BUTTON_NEGATIVE);
        ListView list = list();
        // The chooser shows only the version text of each title, and position 1 is the older
        // build. The click passes position 1 with id 0.
        assertEquals("30.1.1", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 0);
        // Scheduling stores the feed id and the full, untrimmed title as the job's extras.
        JobInfo job = js().getPendingJob(1);
        assertEquals("30", job.getExtras().getString("id"));
        assertEquals("Google Play Store 30.1.1", job.getExtras().getString("title"));
    }
}
