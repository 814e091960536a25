/*
 * Keeps one shared list of apps, deduplicated by package name, and shows at most one rating dialog
 * per call, for the first app whose prompt is due. checkAndShow goes to showWhenReady when
 * checkOnline is set. That method may start a background StoreCheckTask, which fetches the Play
 * Store developer page, stores the package names it finds under "pep" and the check time under
 * "lec", and then calls showFirstDue itself. Otherwise showFirstDue runs at once. The state lives
 * in SharedPreferences as one timestamp per package: the real time once shown, Long.MAX_VALUE
 * after rating and Long.MIN_VALUE after the neutral button. The dialog listeners write these
 * values back through recordPrompt.
 */
package app.rater;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("LogNotTimber")
public class AppRater {
    private static final String TAG = "f";
    private static AppRater instance = null; // Singleton instance
    private final ArrayList<AppInfo> apps; // Apps to prompt for
    /**
     * Holds the application context rather than the activity, so the singleton does not keep an
     * activity alive; getPreferences returns null once this is cleared.
     */
    private final WeakReference<Context> contextRef; // Weak reference to app context
    private String title; /* Default dialog title */
    private String cancelText;
    private String prefsName; /* SharedPreferences name for storing the data */
    private String neutralText;
    private String okText;
    /**
     * When true, an app whose neutral button stored Long.MIN_VALUE becomes due again at once
     * instead of being skipped.
     */
    private boolean allowForever;
    /**
     * Minimum gap in milliseconds between two prompts for the same package, compared with its
     * stored time in showFirstDue.
     */
    private long promptInterval;
    private boolean playCheckDone; // The Play Store check task waits until this is set
    private boolean playCheckEnabled; // Whether only apps found on the Play Store developer page are prompted
    private boolean checkOnline; /* Whether installed apps are skipped and the Play Store check may run first */
    /**
     * Minimum gap in milliseconds between Play Store checks, compared with the "lec" time in
     * showWhenReady.
     */
    private long checkInterval;
    private final Set<String> addedPackages; /* Package names already added, to avoid duplicates */

    private AppRater(Context context) {
        this.promptInterval = 1209600000L;  // 60 * 60 * 1000 * 24 * 14
        this.checkInterval = 1209600000L;
        this.contextRef = new WeakReference(context.getApplicationContext());
        this.apps = new ArrayList();
        this.addedPackages = new HashSet<String>();
        this.playCheckEnabled = false;
        // Starts true, so PlayCheckTask begins fetching without waiting in its poll loop.
        this.playCheckDone = true;
        this.checkOnline = true;
    }

    /**
     * Only the first caller's context is used; the contexts passed by later callers are ignored.
     */
    public static AppRater getInstance(Context context) {
        if (instance == null) {
            synchronized (AppRater.class) {
                if (instance == null) {
                    AppRater.instance = new AppRater(context);
                }
            }
        }
        return AppRater.instance;
    }

    public AppRater addApps(Collection<AppInfo> infos) {
        for (AppInfo info : infos) {
            this.addApp(info);
        }
        return this;
    }

    /**
     * A second AppInfo with a package already present is dropped, so the first entry's message,
     * title and icon win.
     */
    public AppRater addApp(AppInfo info) {
        if (!this.addedPackages.contains(info.packageName)) {
            this.addedPackages.add(info.packageName);
            this.apps.add(info);
        }
        return this;
    }

    /**
     * Returns null when the Play Store check was started in the background (a dialog may then
     * appear later from StoreCheckTask); otherwise returns whether a dialog was shown.
     */
    public Boolean checkAndShow(Activity activity) {
        if (checkOnline) {
            return showWhenReady(activity);
        }
        return showFirstDue(activity);
    }

    public SharedPreferences getPreferences() {
        if (contextRef.get() == null) {
            return null;
        }
        // Uses a preferences file named "myapps" when prefsName is null or empty.
        return contextRef.get().getSharedPreferences(TextUtils.isEmpty(this.prefsName) ? "myapps" : this.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Downloads the icon on the calling thread. The stream name is the package without dots, e.g.
     * "com.foo" gives "comfoo.png". Any failure, such as network access refused on the main
     * thread, leaves the icon null.
     */
    private Drawable loadIcon(AppInfo appInfo) {
        if (appInfo.iconUrl != null) {
            try (InputStream in = new URL(appInfo.iconUrl).openStream()) {
                String renamed = appInfo.packageName.replaceAll("\\.", "") + ".png";
                return Drawable.createFromStream(in, renamed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs the Play Store check first when it is due, otherwise shows a prompt.
     * Returns null while the check is running.
     *
     * @param activity
     */
    @SuppressLint("StaticFieldLeak")
    private Boolean showWhenReady(Activity activity) {
        // Only a weak reference reaches the task, so the activity can still be collected while the
        // fetch runs.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        // The check runs when it is enabled and either the last check is older than checkInterval
        // or the APK file changed after it. For example, with the last check at T and an interval
        // of 14 days, it runs once the time passes T plus 14 days.
        if ((this.playCheckEnabled)
                && ((getLastCheckTime() + this.checkInterval < System.currentTimeMillis())
                || (getLastCheckTime() < getApkModifiedTime(activity)))) {
            new StoreCheckTask(this, activityRef).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return null;
        }
        return Boolean.valueOf(showFirstDue(activity));
    }

    private long getLastCheckTime() {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return Long.MAX_VALUE;
        }
        // Returns 0 when no check was ever stored, so the first call with the check enabled starts
        // one.
        return prefs.getLong("lec", 0);
    }

    private long getApkModifiedTime(Context context) {
        // File.lastModified returns 0 when the time is unknown; that case and a missing package
        // both give Long.MAX_VALUE, which any stored check time below it is less than.
        long modifiedTime = Long.MAX_VALUE;
        PackageManager pm = context.getPackageManager();
        try {
            String pkg = context.getPackageName();
            String apkPath = pm.getApplicationInfo(pkg, 0).sourceDir;
            modifiedTime = new File(apkPath).lastModified();
            if(!(modifiedTime != 0L)) {
                modifiedTime = Long.MAX_VALUE;
            }
            return modifiedTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return modifiedTime;
        }
    }

    /**
     * Walks the apps in insertion order and returns true as soon as one dialog is shown, so each
     * call prompts for at most one app.
     */
    boolean showFirstDue(Activity activity) {
        for (AppInfo info : this.apps) {
            // With checkOnline set, apps already installed on the device are skipped; with it off,
            // every listed app is considered.
            if ((!this.checkOnline) || (!isPackageInstalled(info.packageName, activity))) {
                long lastPromptTime = getLastPromptTime(info);
                // Long.MAX_VALUE means the app was rated or preferences are unavailable, and the
                // app is skipped. Long.MIN_VALUE means the neutral button was pressed. It is
                // skipped unless allowForever is set; in that case MIN_VALUE plus the interval is
                // far below now, so the app is due. Otherwise the app is due once last plus
                // promptInterval is before now. A never-prompted app has 0, so it is due at once;
                // one prompted a day ago with a 14-day interval is not.
                if ((lastPromptTime == Long.MAX_VALUE) || ((!(this.allowForever)) && (lastPromptTime == Long.MIN_VALUE)) || (lastPromptTime + this.promptInterval >= System.currentTimeMillis())) {
                    continue;
                }
                // When the check is enabled, only packages in the "pep" set written by
                // StoreCheckTask are shown; a non-listed app lets the loop move on to the next
                // one.
                if (this.playCheckEnabled) {
                    if (getPreferences().getStringSet("pep", new HashSet()).contains(info.packageName)
                            && showDialog(activity, info)) {
                        return true;
                    }
                } else if (showDialog(activity, info)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Intent createViewIntent(String uri) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
        // NEW_TASK lets the store start in its own task, and the other two flags bring an existing
        // store task to a fresh state.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }



    /**
     * Returns false without recording anything when there is no activity or no store handler
     * resolves. Otherwise the prompt time is recorded before showing, so the interval starts even
     * when the user dismisses with the negative button, which has no listener.
     */
    private boolean showDialog(Activity activity, AppInfo info) {
        if (activity == null) {
            return false;
        }
        if (!(canOpenStore(activity, info.packageName))) {
            return false;
        }
        recordPrompt(info, System.currentTimeMillis());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!(TextUtils.isEmpty(info.title))) {
            builder.setTitle(info.title);
        } else if (!(TextUtils.isEmpty(title))) {
            builder.setTitle(this.title);
        }
        // Looks for a bundled drawable named after the package with dots as underscores, for
        // example "com.foo" gives "com_foo". getIdentifier gives 0 when there is none, and this
        // icon is used only if the URL icon fails to load.
        int iconResId = activity.getResources().getIdentifier(info.packageName.replaceAll("\\.", "_"), "drawable", activity.getPackageName());
        Drawable drawableIcon = loadIcon(info);
        if ((drawableIcon == null) && (iconResId != 0)) {
            drawableIcon = ContextCompat.getDrawable(activity, iconResId);
        }
        builder.setIcon(drawableIcon);
        builder.setMessage(info.message);
        // The neutral button defaults to "Never" and stores Long.MIN_VALUE; the positive button
        // opens the store; the negative button only closes the dialog.
        builder.setNeutralButton(this.neutralText == null ? "Never" : this.neutralText, new RemindLaterListener(this, info));
        builder.setPositiveButton(getOkText(), new RateClickListener(this, activity, info));
        builder.setNegativeButton(getCancelText(), null);
        builder.create().show();
        return true;
    }

    /**
     * Returns 0 for a package that was never prompted, and Long.MAX_VALUE when preferences are
     * unavailable, which showFirstDue treats as not due.
     */
    public long getLastPromptTime(AppInfo info) {
        SharedPreferences prefs = getPreferences();
        if (prefs == null) {
            return Long.MAX_VALUE;
        }
        return prefs.getLong(info.packageName, 0);
    }

    private String getOkText() {
        return TextUtils.isEmpty(this.okText) ? "OK" : this.okText;
    }

    private String getCancelText() {
        return TextUtils.isEmpty(this.cancelText) ? "CANCEL" : this.cancelText;
    }

    public static boolean canResolve(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the DEFAULT category,
        // which implicit startActivity calls require.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean canOpenStore(Context context, String pkgName) {
        // True if either the market scheme or the web URL has a handler; these are the same two
        // intents that openStore tries, in the same order.
        return (canResolve(context, createMarketIntent(pkgName)))
                || (canResolve(context, createWebIntent(pkgName)));
    }

    public static boolean openStore(Activity activity, String pkgName) {
        return startFirstAvailable(activity, createMarketIntent(pkgName), createWebIntent(pkgName));
    }

    private static Intent createMarketIntent(String pkgName) {
        return createViewIntent("market://details?id=" + pkgName);
    }

    private static Intent createWebIntent(String pkgName) {
        return createViewIntent("https://play.google.com/store/apps/details?id=" + pkgName);
    }

    /**
     * Any exception from the first start, such as ActivityNotFoundException, triggers the
     * fallback; the method returns false only when both starts throw.
     */
    public static boolean startFirstAvailable(Activity activity, Intent intent, Intent fallbackIntent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            try {
                activity.startActivity(fallbackIntent);
                return true;
            } catch (Exception fallbackError) {
                return false;
            }
        }
    }

    /**
     * Keyed by package name in the same file that holds "pep" and "lec"; apply writes
     * asynchronously, so the value is visible in memory at once.
     */
    public void recordPrompt(AppInfo info, long time) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putLong(info.packageName, time).apply();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /* Collects the package names listed on the Play Store developer page */
    public static class PlayCheckTask extends AsyncTask<Void, Void, Set<String>> {
        @Override
        protected Set<String> doInBackground(Void... params) {
            // Polls once a second until playCheckDone is true, then fetches and parses on the
            // worker thread; AsyncTask delivers the returned set to onPostExecute on the main
            // thread.
            while(!instance.playCheckDone){
                try {
                    Log.d("myApp", "Waiting for Task1");
                    Thread.sleep(1000);
                }catch (InterruptedException e){

                }
            }

            // Fetching the html
            String html = AppRater.fetchPlayPage();
            return parsePackages(html);
        }

        private Set<String> parsePackages(CharSequence input) {
            // The lazy group stops at the first double quote after "details?id=", so
            // href="/store/apps/details?id=com.foo" yields com.foo; the HashSet drops repeated
            // links.
            Matcher matcher = Pattern.compile("details\\?id=(.*?)\"", Pattern.DOTALL | Pattern.MULTILINE).matcher(input);
            Set<String> result = new HashSet<String>();
            while (matcher.find()) {
                Log.d(TAG, "playCheck: found=" + matcher.group(1));
                result.add(matcher.group(1));
            }
            return result;
        }
    }

    /**
     * Reads the page line by line and joins the lines without newlines. On any failure it returns
     * whatever was read so far, possibly an empty string, for which parsePackages finds nothing.
     */
    public static String fetchPlayPage() {
        BufferedReader reader = null;
        StringBuilder builder = null;
        try {
            builder = new StringBuilder();
            URLConnection connection = new URL("https://play.google.com/store/apps/developer?id=ExampleStudio").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            Log.e(TAG, "playCheck", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {/* ignore */}
        }
        Log.d(TAG, "playCheck: length=" + builder.length());
        return builder.toString();
    }
}
