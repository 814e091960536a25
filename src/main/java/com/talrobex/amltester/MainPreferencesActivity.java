/*
 * Hosts a stack of preference screens in the R.id.main container, starting from HomeFragment, and
 * lets switchFragment push the GP, Display, Hardware and AFR-daemon screens on top of it. On
 * create the activity checks root, then uses IniConfig to install an ini file and a daemon when
 * either is missing or its recorded version string differs. It then mirrors the "ini_options"
 * preferences into that ini file. The nested fragments mostly act on the device through sysfs
 * files, SystemUtils helpers and root shell commands. They enable entries by root availability in
 * onStart, resync switches from device files in onResume, and listen for preference changes only
 * while resumed. The activity forwards network callbacks only to a shown GpFragment, and its HDMI
 * receiver is registered only between onResume and onPause.
 */
package com.talrobex.amltester;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.design.widget.Snackbar;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdView;
import app.ads.AdUtils;
import app.ui.CancellableProgressDialog;
import com.talrobex.amltester.service.TemperatureService;
import com.talrobex.common.ApkDownloadTask;
import com.talrobex.common.AppLog;
import com.talrobex.common.AppPreferences;
import com.talrobex.common.BaseApp;
import com.talrobex.common.BillingActivity;
import com.talrobex.common.HdmiInfo;
import com.talrobex.common.MyJobService;
import com.talrobex.common.SystemRemount;
import com.talrobex.common.SystemUtils;
import com.talrobex.common.UpdateCheckJob;
import com.talrobex.common.network.NetworkStateReceiver;

import lib.root.shell.RootShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Extends BillingActivity, whose billingProcessor decides in updateTitle whether the ad banner
 * shows. The static nested fragments reach this instance by casting getActivity().
 */
public class MainPreferencesActivity extends BillingActivity {

    /**
     * Shared log tag; the static nested fragments also log under it.
     */
    static final String TAG = "MainPreferencesActivity";

    /**
     * Holds only the HomeFragment committed in onCreate; later screens are swapped through
     * switchFragment and never stored here.
     */
    private Fragment currentFragment;
    /**
     * The "ini_options" preferences, assigned in onCreate before prepareConfig, which reads them
     * through prepareIniOptions.
     */
    private SharedPreferences prefs;
    /**
     * Supplies the ini and daemon file paths and their install and start methods. It must exist
     * before prepareConfig and prepareDaemon run, and AfrdFragment reaches it through its activity
     * field.
     */
    private IniConfig iniConfig;

    /**
     * Asks RootShell whether root is already granted, and only if not calls requestRoot, returning
     * that result. Because each fragment calls this in onStart, a device without root can see a
     * new root request every time a screen starts.
     */
    private static boolean isRootAvailable() {
        boolean root = RootShell.getInstance().isRootAvailable();
        if (root) {
            AppLog.logDebug(TAG, "onCreate: root ok");
        } else {
            root = RootShell.getInstance().requestRoot();
            AppLog.logDebug(TAG, "onCreate: root=" + root);
        }

        return root;
    }


    /**
     * Returns the fragment now occupying R.id.main, which after switchFragment is the top of the
     * back stack, or null when nothing is attached there yet.
     */
    private static Fragment findMainFragment(Activity activity) {

        return activity.getFragmentManager().findFragmentById(R.id.main);

    }


    /**
     * Keeps only the script's file name and places it in the external storage root, so the editor
     * works on a copy such as <external>/myscript.sh. HomeFragment's request 3 later moves that
     * copy back over the system script.
     */
    private static File getEditableScriptFile() {
        File script = new File("/system/etc/init.d/myscript.sh");

        return new File(Environment.getExternalStorageDirectory(), script.getName());
    }

    /**
     * Cancel runs closeable.close(), and OK cancels the countdown and closes the dialog. A 9000 ms
     * CloseCountdownTimer with 1000 ms ticks starts each time the dialog is shown. It receives the
     * cancel button, that button's original text, the closeable and the dialog.
     */
    private static void confirmThenClose(final Activity activity, final AutoCloseable closeable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_confirm);
        builder.setMessage(R.string.msg_confirm);
        // Cancel runs the supplied close action, for example unchecking the RGB switch in
        // DisplayFragment.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        });
        // The null listener is replaced in the show listener below, so OK can stop the countdown
        // before it dismisses.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alertDialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the timer and the OK click
        // handler are wired here and not on the builder.
        alertDialog.setOnShowListener(dialog -> {
            Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            final Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            // The label is read before the timer starts, so the timer receives the text as first
            // shown.
            final CharSequence negativeButtonText = negativeButton.getText();
            final CountDownTimer timer = new CloseCountdownTimer(9000L, 1000L, negativeButton, negativeButtonText, closeable, dialog).start();
            positiveButton.setOnClickListener(v -> {
                timer.cancel();
                dialog.dismiss();
            });
        });

        alertDialog.show();
    }

    /**
     * Loads the ini file, copies the current ini_options values into it with readPrefs, and writes
     * it back only when isChanged reports a difference, so an unchanged set of values causes no
     * write. Load and save errors are only logged and the caller gets no result. AfrdFragment
     * calls this after every preference change.
     */
    public void applyPrefs() {
        IniFile file = new IniFile();
        if (!file.load(iniConfig.iniFile)) {
            AppLog.logStub(TAG, "applyPrefs: load error");
            return;
        }

        // Preferences are the source here; values flow from prefs into the file, the reverse of
        // writePrefs in prepareIniOptions.
        file.readPrefs(prefs);
        if (!file.isChanged())
            return;

        if (!file.save(iniConfig.iniFile)) {
            AppLog.logStub(TAG, "applyPrefs: save error");
            return;
        }

        AppLog.logStub(TAG, "applyPrefs. ok");

    }

    /**
     * Two paths lead to the same script. In legacy mode a root copy goes to external storage and
     * an external editor opens it, with the result handled by HomeFragment's request 3. When that
     * launch fails, or outside legacy mode, an inline text dialog edits the script and saves it
     * through the root shell.
     */
    private static void showScriptEditor(final Activity activity) {
        if (AppPreferences.getInstance(activity).isLegacyMode()) {
            File script = new File("/system/etc/init.d/myscript.sh");
            File tmp = getEditableScriptFile();


            // The copy runs through the root shell; the resulting working copy is what the editor
            // changes and what request 3 later moves back.
            RootShell.getInstance().runCommand("cp -rf " + script.getAbsolutePath() + " " + tmp.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_EDIT);


            intent.setDataAndType(Uri.fromFile(tmp), "text/plain");
            try {
                // The shown screen is HomeFragment, so the result reaches its case 3.
                findMainFragment(activity).startActivityForResult(intent, 3);
                return;
            } catch (Exception ex) {
                AppLog.logErrorWithCause(TAG, "editDialog", ex);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final EditText code = new EditText(activity);
        builder.setView(code);
        builder.setTitle("myscript");

        // The dialog starts from the current content of the system script, not from the external
        // working copy.
        code.setText(SystemUtils.readFileContent("/system/etc/init.d/myscript.sh"));
        code.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // setHeight takes pixels, so the editor is 400 px tall whatever the screen density.
        code.setHeight(400);

        // Save builds a single shell line that remounts /system writable, overwrites the script
        // with the edited text and remounts it read-only.
        builder.setPositiveButton(R.string.save, (dialog, id) -> {
            String cmd;

            // single quotes keep the script text literal for the shell
            cmd = "busybox mount -o remount,rw /system ; ";
            // Each ' in the text becomes '\'' which closes the quoted string, adds an escaped
            // quote and reopens it; for example it's is written as 'it'\''s' and the shell
            // restores it's.
            cmd += "echo '" + code.getText().toString().replace("'", "'\\''") + "' > /system/etc/init.d/myscript.sh ; ";
            cmd += "busybox mount -o remount,ro /system ; ";

            RootShell.getInstance().runCommand(cmd);
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        // Back presses and outside taps do not close the dialog; only Save or Cancel do, so edits
        // are not dropped by accident.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Does nothing when the shown fragment has the same class name, so tapping an entry twice
     * never stacks two copies. Otherwise it replaces the container with a fade and pushes the
     * change on the back stack under "stack", so Back returns to the previous screen.
     */
    private static void switchFragment(BillingActivity activity, Fragment fragment) {
        String fragmentId = "stack";

        Fragment f = findMainFragment(activity);
        if (f != null) {
            if (f.getClass().getName().equals(fragment.getClass().getName()))
                return;
        }


        activity.getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.main, fragment).addToBackStack(fragmentId).commit();
    }

    @Override
    public void onNetworkDisconnected() {

        // The notification is forwarded only when the shown fragment is a GpFragment. Any other
        // fragment type gets no network callbacks.
        if (findMainFragment(this) instanceof GpFragment)
            ((GpFragment) findMainFragment(this)).onNetworkDisconnected();
    }

    @Override
    public void onNetworkConnected() {

        // Like the disconnect case, only a shown GpFragment receives the connect notice.
        if (findMainFragment(this) instanceof GpFragment)
            ((GpFragment) findMainFragment(this)).onNetworkConnected();
    }

    /**
     * Read by DisplayFragment.showHdmiInfo for its "intent test" line; false until something sets
     * it.
     */
    boolean hdmiPlugged;
    /**
     * Built in onCreate for hdmiAction. It is registered in onResume and unregistered in onPause,
     * so the receiver listens only while the activity is in the foreground.
     */
    private IntentFilter hdmiFilter;
    /**
     * Created with this activity at construction time, before onCreate runs.
     */
    private BroadcastReceiver hdmiReceiver = new HdmiReceiver(this);
    static String hdmiAction = "android.intent.action.HDMI_PLUGGED";
    /**
     * dispatchTouchEvent dereferences snackbar only when this flag is true, and the snackbar is
     * created only when root is missing, so the flag must stay false while snackbar is null.
     */
    boolean snackbarVisible;
    Snackbar snackbar;
    /**
     * Looked up in onCreate. The lifecycle methods check it for null before pausing, resuming or
     * destroying it.
     */
    AdView adView;

    /**
     * Each touch-down while the snackbar is visible is tested against the snackbar's hit
     * rectangle, and a touch outside it dismisses the snackbar. The event is always passed to
     * super, so the same tap still reaches the view under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && snackbarVisible) {
            Rect outRect = new Rect();
            snackbar.getView().getHitRect(outRect);
            if (!outRect.contains((int) event.getX(), (int) event.getY())) {
                snackbar.dismiss();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Triggers an ini install when the file is missing or the version stored in "requisites"
     * differs. installIni reports errors as a non-empty string, and on error the method returns
     * false without recording the version, so the next launch retries. In every other case it goes
     * on to prepareIniOptions.
     */
    private boolean prepareConfig() {
        SharedPreferences appPrefs = getSharedPreferences("requisites", MODE_PRIVATE);
        boolean needUpgrade;

        needUpgrade = !iniConfig.iniFile.exists();
        if (!needUpgrade) {
            try {
                // A missing key reads as "" and so counts as an upgrade; the same holds for any
                // other stored string.
                needUpgrade = !"0.3.2".equals(appPrefs.getString("afrd_ini_ver", ""));
            } catch (ClassCastException ignored) {
            }
        }

        if (needUpgrade) {
            if (!iniConfig.installIni(this).isEmpty()) {
                AppLog.logStub(TAG, "prepareConfig: critical error");
                return false;
            }

            // The version is recorded only after a successful install.
            appPrefs.edit().putString("afrd_ini_ver", "0.3.2").apply();
        }


        return prepareIniOptions();
    }

    /**
     * Loads the ini file, fills in a default log.file path, then syncs it with the ini_options
     * preferences and saves it. The direction depends on the "enable" key: if prefs already have
     * it, prefs overwrite the file; otherwise this is a first run, and the file's values are
     * copied into prefs. The save result is returned; a failed load returns false without touching
     * prefs.
     */
    private boolean prepareIniOptions() {
        // read what we have
        IniFile file = new IniFile();
        if (!file.load(iniConfig.iniFile)) {
            return false;
        }

        // log.file is set only when absent, so a path already in the file survives; the default is
        // <cacheDir>/afrd.log.
        if (file.value("log.file", null) == null) {
            file.value("log.file", (Object) new File(getCacheDir(), "afrd.log").getPath());
        }

        // read and write from/to prefs storage
        if (prefs.contains("enable")) {
            file.readPrefs(prefs);
        } else {
            // XML defaults for preferences_afrd are written into ini_options first, then
            // writePrefs copies the file's values into the same store.
            PreferenceManager.setDefaultValues(this, "ini_options", MODE_PRIVATE, R.xml.preferences_afrd, true);
            file.writePrefs(prefs);
        }

        return file.save(iniConfig.iniFile);
    }

    /**
     * Uses the same version gate as prepareConfig, with its own "afrd_ver" key, for the daemon
     * file. On an install error it only logs and records no version, so the next launch tries
     * again.
     */
    private void prepareDaemon() {
        SharedPreferences appPrefs = getSharedPreferences("requisites", MODE_PRIVATE);

        boolean needUpgrade;

        needUpgrade = !iniConfig.daemonFile.exists();

        if (!needUpgrade) {
            try {
                needUpgrade = !"0.3.2".equals(appPrefs.getString("afrd_ver", ""));
            } catch (ClassCastException ignored) {
            }
        }

        if (!needUpgrade)
            return;

        if (!iniConfig.installDaemon(this).isEmpty()) {
            AppLog.logStub(TAG, "prepareDaemon: critical error");
            return;
        }

        appPrefs.edit().putString("afrd_ver", "0.3.2").apply();
    }

    /**
     * Order matters here: iniConfig and prefs are assigned before prepareConfig and prepareDaemon,
     * which read both. The HomeFragment commit is scheduled before the root check, which may block
     * on a root request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pref);


        adView = findViewById(R.id.ad_view);

        adView.loadAd(AdUtils.newAdRequestBuilder().build());

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToastResource(R.string.play_needed);
        }

        // The first screen replaces the container without a back-stack entry, so Back on the home
        // screen is left to the activity.
        HomeFragment fragment = new HomeFragment();
        fragment.setRunTag("main");
        currentFragment = fragment;
        getFragmentManager().beginTransaction().replace(R.id.main, currentFragment).commit();

        // Records whether the app may write the display mode file, and only when that file exists;
        // the stored value is left unchanged on other devices.
        File file = new File("/sys/class/display/mode");
        if (file.exists() && file.isFile())
            AppPreferences.getInstance(this).setFrate(file.canWrite());

        getSupportActionBar().setSubtitle("1.0.31");

        hdmiFilter = new IntentFilter(hdmiAction);

        // Without root, a long yellow-text snackbar is shown in R.id.placeSnackBar, and its
        // callback is attached after show.
        if (!isRootAvailable()) {
            snackbar = Snackbar.make(findViewById(R.id.placeSnackBar), getString(R.string.need_root), Snackbar.LENGTH_LONG);
            final TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);

            tv.setTextColor(Color.YELLOW);
            snackbar.show();
            snackbar.addCallback(new SnackbarCallback(this));

        }

        iniConfig = new IniConfig(this);

        // Same store name that AfrdFragment binds its PreferenceManager to, so that screen and
        // applyPrefs work on the same values.
        prefs = getSharedPreferences("ini_options", MODE_PRIVATE);
        prepareConfig();
        prepareDaemon();
    }


    @Override
    public void onDestroy() {
        // The ad view is released before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        // Pairs with the registration in onResume, so each resume and pause cycle registers the
        // receiver exactly once.
        unregisterReceiver(hdmiReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        // Only a value starting with "0" or "1" updates the stored RGB flag; for example "1"
        // stores true and "0" stores false, and any other content leaves it as it was.
        String data = SystemUtils.readFile("/sys/class/amhdmitx/amhdmitx0/rgb_mode", 1);

        if (data.startsWith("0") || data.startsWith("1"))
            AppPreferences.getInstance(this).setRgbEnabled(data.startsWith("1"));

        registerReceiver(hdmiReceiver, hdmiFilter);
    }

    @Override
    protected void onStop() {
        // Stops the service that GpFragment.onStart starts with its Messenger, so the service is
        // stopped whenever the activity leaves view.
        Intent intent = new Intent(this, MyJobService.class);
        stopService(intent);

        super.onStop();
    }

    @Override
    public void updateTitle() {
        super.updateTitle();


        // Ad visibility is recomputed on each title update, so a change in the "pro" check shows
        // up on the next call.
        if (adView != null)
            adView.setVisibility(billingProcessor.e("pro") ? View.GONE : View.VISIBLE);
    }

    /**
     * Settings screen for the frame-rate daemon. Its preferences live in "ini_options", the store
     * applyPrefs copies into the ini file, and it listens for changes only between onResume and
     * onPause.
     */
    public static class AfrdFragment extends RunSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private MainPreferencesActivity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The store name must be set before addPreferencesFromResource so the inflated
            // preferences read and write ini_options instead of the default store.
            getPreferenceManager().setSharedPreferencesName("ini_options");
            addPreferencesFromResource(R.xml.preferences_afrd);

            activity = (MainPreferencesActivity) getActivity();
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The daemon switch first records the enabled state. When on, it starts the service
            // and the daemon; when off, it stops the service through the app instance.
            if (key.equals(getString(R.string.key_pref_auto_frame_rate_daemon))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_auto_frame_rate_daemon), false);

                SystemUtils.setServiceEnabled(enabled);

                if (enabled) {
                    SystemUtils.startAfrService();
                    activity.iniConfig.startDaemon();
                } else {
                    BaseApp.getInstance().stopService(SystemUtils.createAfrServiceIntent());
                }
            }

            // Runs for every key, the daemon switch included, so the ini file follows every change
            // made on this screen.
            activity.applyPrefs();
        }
    }

    /**
     * Hardware information screen. Taps open eMMC, Wi-Fi and temperature views, and the status-bar
     * temperature switch starts or stops TemperatureService. The temperatureUpdater is posted when
     * the fragment resumes, while the paused flag lets code holding this fragment see that it has
     * paused.
     */
    public static class HardwareFragment extends RunSettingsFragment implements OnChartValueSelectedListener, Preference.OnPreferenceChangeListener {
        MainPreferencesActivity activity;
        private Preference mmcPref;
        private Preference wifiPref;
        Preference tempPref;
        /**
         * Built once in onCreate with this fragment, and posted to the ad view's queue on each
         * resume.
         */
        Runnable temperatureUpdater;
        /**
         * Raised in onPause and cleared in onResume just before the updater is posted.
         */
        boolean paused;
        /**
         * Stays null until the first temperature dialog is opened; addEntry drops values until
         * then.
         */
        private LineChart chart;
        private AlertDialog chartDialog;
        SwitchPreference tempStatusbarPref;

        /**
         * An empty eMMC report shows an "error" toast. Otherwise the brick-bug status is appended,
         * and the Report button emails exactly the text shown.
         */
        private void showMmcInfo() {
            String info = SystemUtils.getEmmcInfo();
            if (TextUtils.isEmpty(info)) {
                activity.showToast("error");
                return;
            }

            final String text = info + "\n\nBrickBug check: " + SystemUtils.getBrickBugStatus();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_mmc);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNeutralButton(R.string.report, (dialog, id) -> SystemUtils.sendFeedbackEmail(getActivity(), text));
            builder.setMessage(text);
            builder.create().show();
        }

        /**
         * The chart is shown in a full-screen, title-less dialog with an empty LineData. The first
         * addEntry creates the data set, and the left axis is fixed to 0 to 100 degrees. The chart
         * is kept in a field so later addEntry calls draw into it.
         */
        private void showTemperatureChart() {
            View view = View.inflate(getActivity(), R.layout.temperature, null);

            chart = view.findViewById(R.id.chart);
            chart.setOnChartValueSelectedListener(this);

            Description description = new Description();
            description.setText("Time");
            chart.setDescription(description);
            chart.getDescription().setEnabled(true);

            chart.setTouchEnabled(true);
            chart.setDragEnabled(true);
            chart.setScaleEnabled(true);
            chart.setDrawGridBackground(false);
            chart.setPinchZoom(true);
            chart.setBackgroundColor(Color.WHITE);

            LineData data = new LineData();
            data.setValueTextColor(Color.BLACK);
            chart.setData(data);

            Legend legend = chart.getLegend();
            legend.setForm(Legend.LegendForm.LINE);
            legend.setTextColor(Color.BLACK);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(Color.BLACK);
            xAxis.setDrawGridLines(false);
            xAxis.setAvoidFirstLastClipping(true);
            xAxis.setEnabled(true);

            YAxis axisLeft = chart.getAxisLeft();
            axisLeft.setTextColor(Color.BLACK);
            axisLeft.setAxisMaximum(100.0F);
            axisLeft.setAxisMinimum(0.0F);
            axisLeft.setDrawGridLines(true);

            chart.getAxisRight().setEnabled(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_NoTitleBar);
            builder.setView(view);
            chartDialog = builder.create();
            chartDialog.show();
        }

        private void showWifiInfo() {
            // Without a network connection only a toast is shown and no Wi-Fi data is read.
            if (!SystemUtils.isNetworkConnected(getActivity())) {
                activity.showToastResource(R.string.no_wifi);
                return;
            }

            // The Report button emails this combined Wi-Fi and chip text.
            final String info = SystemUtils.readWifiInfo() + "\n" + SystemUtils.getWifiChipInfo();
            if (TextUtils.isEmpty(info)) {
                activity.showToast("error");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_wifi);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNeutralButton(R.string.report, (dialog, id) -> SystemUtils.sendFeedbackEmail(getActivity(), info));
            builder.setMessage(info);
            builder.create().show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_hw);

            activity = (MainPreferencesActivity) getActivity();

            tempPref = getPreferenceManager().findPreference(getString(R.string.key_pref_temp));
            wifiPref = getPreferenceManager().findPreference(getString(R.string.key_pref_wifi));
            mmcPref = getPreferenceManager().findPreference(getString(R.string.key_pref_mmc));
            // Only this switch gets a change listener, so onPreferenceChange sees no other keys.
            tempStatusbarPref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_temp_statusbar));
            tempStatusbarPref.setOnPreferenceChangeListener(this);

            updateIcon(tempPref, 26);
            updateIcon(tempStatusbarPref, 27);

            temperatureUpdater = new TemperatureUpdater(this);
        }

        @Override
        public void onPause() {
            paused = true;
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the switch store its new value after the service has been
            // started or stopped.
            if (preference.getKey().equals(getString(R.string.key_pref_temp_statusbar))) {
                if ((Boolean) newValue) {
                    getActivity().startService(new Intent(getActivity(), TemperatureService.class));
                } else {
                    getActivity().stopService(new Intent(getActivity(), TemperatureService.class));
                }
                return true;
            }

            // Any other key is refused, which leaves its stored value unchanged.
            return false;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Each known key opens its dialog and consumes the click; other keys return false and
            // fall to default handling.
            if (preference.getKey().equals(getString(R.string.key_pref_mmc))) {
                showMmcInfo();
                return true;
            }

            if (preference.getKey().equals(getString(R.string.key_pref_wifi))) {
                showWifiInfo();
                return true;
            }

            if (preference.getKey().equals(getString(R.string.key_pref_temp))) {
                showTemperatureChart();
                return true;
            }

            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            paused = false;
            // View.post runs the updater on the UI thread's queue, after paused has been cleared
            // above.
            activity.adView.post(temperatureUpdater);
        }

        @Override
        public void onStart() {
            super.onStart();

            // The eMMC and Wi-Fi entries need root; isRootAvailable may ask for it again on every
            // start.
            boolean root = isRootAvailable();

            mmcPref.setEnabled(root);
            wifiPref.setEnabled(root);
        }

        private LineDataSet createDataSet() {
            // Styled for the left axis with values hidden; the label ends with the Celsius degree
            // sign.
            LineDataSet set = new LineDataSet(null, "Temperature (\u2103)");
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setColor(ColorTemplate.getHoloBlue());
            set.setCircleColor(Color.BLUE);
            set.setLineWidth(2.0F);
            set.setCircleRadius(4.0F);
            set.setFillAlpha(65);
            set.setDrawCircleHole(false);
            set.setFillColor(ColorTemplate.getHoloBlue());
            set.setHighLightColor(Color.rgb(244, 117, 117));
            set.setValueTextColor(Color.BLACK);
            set.setValueTextSize(9.0F);
            set.setDrawValues(false);
            return set;
        }

        /**
         * Adds a point whose x is the current entry count, so points land at 0, 1, 2 and so on;
         * the third call adds (2, value). It then refreshes, caps the visible window at 120 x
         * units and scrolls to the newest point. Without an open chart, the value is only logged
         * as an error.
         */
        void addEntry(float value) {
            if (chart == null) {
                AppLog.logError(TAG, "addEntry: no chart");
                return;
            }

            AppLog.logDebug(TAG, "addEntry: " + value);

            LineData data = chart.getData();
            if (data != null) {
                ILineDataSet set = data.getDataSetByIndex(0);
                // The first value after the dialog opens creates the single data set at index 0.
                if (set == null) {
                    set = createDataSet();
                    data.addDataSet(set);
                }

                try {
                    data.addEntry(new Entry(set.getEntryCount(), value), 0);
                    data.notifyDataChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                chart.notifyDataSetChanged();
                chart.setVisibleXRangeMaximum(120.0F);
                chart.moveViewToX(data.getEntryCount());
            }
        }

        @Override
        public void onNothingSelected() {
        }

        @Override
        public void onValueSelected(Entry entry, Highlight highlight) {
        }
    }

    /**
     * Display tweaks screen. Each switch change is applied to the device in
     * onSharedPreferenceChanged. onResume first reads sysfs and build.prop to set the switches,
     * and only then registers the listener, so those setChecked calls are not pushed back to the
     * device as writes.
     */
    public static class DisplayFragment extends RunSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Preference cecPref;
        private Preference hdmiPref;
        private Preference frameRatePref;
        private MainPreferencesActivity activity;
        private File buildPropFile;
        private Preference bootVideoPref;
        private SwitchPreference rgbPref;
        private Preference displayPref;
        /**
         * Null until a read of the brightness file succeeds; a null value disables the slider.
         */
        Integer brightness;
        Integer contrast;
        private SwitchPreference autoFrameRatePref;
        private SwitchPreference noiseReductionPref;
        private Preference resolutionPref;
        private String currentResolution;
        private SwitchPreference deinterlacePref;
        private SwitchPreference errorRecoveryPref;
        private Preference autoFrameRateDaemonPref;
        private SwitchPreference autoFrameRateS905Pref;
        /**
         * Values read when the dialog opened. OK saves a level only when it differs from these.
         */
        public int initialBrightness;
        int initialContrast;
        /**
         * Null until build.prop gives an explicit 0 or 1 for the boot video, which keeps the entry
         * disabled.
         */
        private Boolean bootVideoEnabled = null;

        /**
         * Video brightness and contrast dialog
         */
        @SuppressLint("DefaultLocale")
        private void showDisplayDialog() {
            try {
                Scanner r = new Scanner(new File("/sys/class/video/vpp_brightness"));
                // On a read failure the field keeps whatever an earlier opening left in it; it is
                // null only if no read has ever succeeded.
                initialBrightness = brightness = r.nextInt();
                r.close();
            } catch (Exception ignore) {
                AppLog.logError(TAG, "displaySettings: read brightness error");
            }


            try {
                Scanner r = new Scanner(new File("/sys/class/video/vpp_contrast"));
                initialContrast = contrast = r.nextInt();
                r.close();
            } catch (Exception ignore) {
                AppLog.logError(TAG, "displaySettings: read contrast error");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.summary_display);

            View view = View.inflate(getActivity(), R.layout.dialog_display, null);
            SeekBar sbBrigthness = view.findViewById(R.id.sbBrigthness);
            TextView tvBrigthness = view.findViewById(R.id.tvBrigthness);
            SeekBar sbContrast = view.findViewById(R.id.sbContrast);
            TextView tvContrast = view.findViewById(R.id.tvContrast);
            sbBrigthness.setEnabled(brightness != null);
            sbContrast.setEnabled(contrast != null);
            if (brightness != null) {
                sbBrigthness.setProgress(brightness);
                tvBrigthness.setText(String.format("%s: %d", getString(R.string.brightness), brightness));
            }
            if (contrast != null) {
                sbContrast.setProgress(contrast);
                tvContrast.setText(String.format("%s: %d", getString(R.string.contrast), contrast));
            }
            sbBrigthness.setOnSeekBarChangeListener(new BrightnessChangeListener(this, tvBrigthness));
            sbContrast.setOnSeekBarChangeListener(new ContrastChangeListener(this, tvContrast));
            builder.setView(view);

            // Runs on every close, whether OK, Cancel or Back, and writes the current values to
            // the device; only the OK handler also saves them to AppPreferences.
            builder.setOnDismissListener(dialog -> {
                if (brightness != null)
                    SystemUtils.setVppBrightness(brightness);
                if (contrast != null)
                    SystemUtils.setVppContrast(contrast);
            });
            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                // The Integer is unboxed for the compare, so values are compared; for example an
                // initial 50 and a final 60 saves 60.
                if (brightness != null && brightness != initialBrightness)
                    AppPreferences.getInstance(getActivity()).setBrightnessValue(brightness);
                if (contrast != null && contrast != initialContrast)
                    AppPreferences.getInstance(getActivity()).setContrastValue(contrast);
            });
            // cancel also dismisses, so the dismiss listener above still runs on Cancel.
            builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.cancel());
            builder.create().show();
        }


        /**
         * Resolution viewer/changer
         */
        private void showResolutionDialog() {
            // Lists index 0 as the default entry followed by the panel's modes with the first
            // asterisk removed, and checks the one matching the current mode. OK applies the new
            // mode at once through root and asks for confirmation. Confirming saves it, while
            // Cancel, Back or a 10 second timeout restores the mode read when the dialog opened.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_pref_resolution);

            ArrayList<String> resolutions = HdmiInfo.getDisplayModes();
            String[] modes = new String[resolutions.size() + 1];
            modes[0] = getString(R.string.def);

            String mode = SystemUtils.readDisplayMode().trim();
            // -2 means no match, so stored + 1 is -1 and no item is checked. A match at list
            // position 1 checks item 2.
            int stored = -2;
            for (int i = 0; i < resolutions.size(); i++) {
                // replaceFirst removes only the first asterisk, so "720p60hz*" compares equal to a
                // current mode of "720p60hz".
                modes[i + 1] = resolutions.get(i).replaceFirst("\\*", "");
                if (modes[i + 1].equals(mode))
                    stored = i;
            }

            // selected starts at the pre-checked item, or at 0 when none is, so pressing OK without
            // tapping an item keeps the current mode, or applies HdmiInfo.getNativeMode().
            final int[] selected = new int[]{Math.max(stored + 1, 0)};
            builder.setSingleChoiceItems(modes, stored + 1, (dialog, which) -> selected[0] = which);
            builder.setPositiveButton(android.R.string.ok, (dlg, id) -> {
                final String newMode;
                // Index 0 is not a mode string; it resolves to HdmiInfo.getNativeMode().
                if (selected[0] == 0)
                    newMode = HdmiInfo.getNativeMode();
                else
                    newMode = modes[selected[0]];


                RootShell.getInstance().runCommand(SystemUtils.buildDisplayModeCommand(newMode));
                // The summary shows the new mode at once, before the user confirms it.
                resolutionPref.setSummary(newMode);

                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                confirmBuilder.setMessage(R.string.message_resolution);
                // Created inside a click callback on the UI thread, so the revert below runs on
                // that thread.
                final Handler handler = new Handler();
                confirmBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Removing the pending callback stops the timed revert after a confirm.
                    handler.removeCallbacksAndMessages(null);
                    AppPreferences.getInstance(getActivity()).setResolution(newMode);
                    resolutionPref.setSummary(newMode);
                });
                confirmBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    handler.removeCallbacksAndMessages(null);
                    RootShell.getInstance().runCommand(SystemUtils.buildDisplayModeCommand(mode));
                    resolutionPref.setSummary(mode);
                });
                final AlertDialog alertDialog = confirmBuilder.create();
                // After 10 000 ms the dialog is closed and the old mode restored. Back closes the
                // dialog without removing this callback, so the revert still runs.
                handler.postDelayed(() -> {
                    alertDialog.dismiss();
                    RootShell.getInstance().runCommand(SystemUtils.buildDisplayModeCommand(mode));
                    resolutionPref.setSummary(mode);
                }, 10_000);

                alertDialog.show();
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }

        /**
         * Assembles a text report of both plug tests, the display identity, 3D support, audio,
         * color and resolution capabilities. Sections with empty capability text are left out. The
         * Report button sends the HDMI debug dump rather than this text.
         */
        private void showHdmiInfo() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            StringBuilder b = new StringBuilder();
            b.append("HDMI plugged-in tests:\n");
            b.append(" - intent test: ").append(activity.hdmiPlugged ? "plugged" : "unplugged").append("\n");
            b.append(" - direct test: ").append(readHdmiState()).append("\n");
            b.append("\n");

            b.append("Display brand: ").append(HdmiInfo.getBrandName()).append("\n");
            b.append("Product name: ").append(HdmiInfo.getProductName()).append("\n");
            b.append("Manufacture year: ").append(HdmiInfo.getManufactureYear()).append("\n");
            b.append("Manufacture week: ").append(HdmiInfo.getManufactureWeek()).append("\n");
            b.append("\n");

            b.append("3D: ").append(getString(HdmiInfo.supports3d() ? R.string.yes : R.string.no)).append("\n");

            String caps = HdmiInfo.getAudioCaps();
            if (!TextUtils.isEmpty(caps)) {
                b.append("Audio:\n");
                // Every line after the first is indented by two spaces; for example "a\nb" becomes
                // "a\n  b".
                b.append(caps.replaceAll("\n", "\n  ")).append("\n");
            }
            b.append("\n");

            caps = HdmiInfo.getDeepColorCaps();
            if (!TextUtils.isEmpty(caps)) {
                b.append("Supported color spaces: ").append(caps).append("\n");
            }

            caps = HdmiInfo.getDisplayCaps();
            if (!TextUtils.isEmpty(caps)) {
                b.append("Supported resolutions:\n  ").append(caps.replaceAll("\n", "\n  ")).append("\n");
            }

            builder.setMessage(b.toString());
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNeutralButton(R.string.report, (dialog, id) -> SystemUtils.sendFeedbackEmail(getActivity(), HdmiInfo.getDebugDump()));
            builder.create().show();
        }

        /**
         * Tries the virtual switch path first, then the class path. It answers "unplugged" for 0,
         * "plugged" for any other number, and reports read or parse errors as text.
         */
        private String readHdmiState() {
            File devFile = new File("/sys/devices/virtual/switch/hdmi/state");
            if (!devFile.exists())
                devFile = new File("/sys/class/switch/hdmi/state");
            if (!devFile.exists())
                return "detection not supported";

            try {
                // For example "1\n" is trimmed to "1" and parsed as 1, giving "plugged".
                int state = Integer.valueOf(SystemUtils.readFileRoot(devFile).trim().replaceFirst("\\n", ""));

                return state == 0 ? "unplugged" : "plugged";
            } catch (Exception ex) {
                return "detection error: " + ex.getMessage();
            }
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            AppLog.logDebug(DisplayFragment.class.getSimpleName(), "click2: " + preference.getKey());

            if (getString(R.string.key_pref_hdmi).equals(preference.getKey())) {
                showHdmiInfo();
                return true;
            }

            if (getString(R.string.key_pref_display).equals(preference.getKey())) {
                showDisplayDialog();
                return true;
            }

            if (getString(R.string.key_pref_resolution).equals(preference.getKey())) {
                showResolutionDialog();
                return true;
            }


            // The daemon entry opens AfrdFragment tagged "afrd" through switchFragment; unmatched
            // keys go to the superclass.
            if (autoFrameRateDaemonPref.getKey().equals(preference.getKey())) {
                AfrdFragment fragment = new AfrdFragment();
                fragment.setRunTag("afrd");
                switchFragment(activity, fragment);
                return true;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            AppLog.logDebug(DisplayFragment.class.getSimpleName(), "change: " + key);

            // A chain keyed on the changed key, where each branch reads the new value and applies
            // it through SystemUtils or the root shell; unknown keys are only logged.
            if (key.equals(getString(R.string.key_pref_cec))) {
                if (sharedPreferences.getBoolean(getString(R.string.key_pref_cec), false)) {
                    // Turning the switch on schedules the delayed job; turning it off cancels
                    // alarm job 1.
                    SystemUtils.scheduleDelayedJob(getActivity());
                } else {
                    SystemUtils.cancelAlarmJob(getActivity(), 1);
                }

            } else if (key.equals(getString(R.string.key_pref_frate))) {
                if (sharedPreferences.getBoolean(getString(R.string.key_pref_frate), false)) {
                    SystemUtils.setDisplayModeWorldWritable();
                } else {
                    SystemUtils.setDisplayModeGroupWritable();
                }
            } else if (key.equals(getString(R.string.key_pref_brightness))) {
                // This key drives the boot video. Its fallback is the value read from build.prop
                // in onResume.
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_brightness), bootVideoEnabled);


                SystemUtils.setBootVideo(getActivity(), enabled);
            } else if (key.equals(getString(R.string.key_pref_rgb))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_rgb), false);

                SystemUtils.setHdmiRgbMode(enabled);

                if (enabled) {

                    // After RGB mode is applied, a countdown confirmation follows. Its close
                    // action unchecks the switch, which re-enters this method with false and calls
                    // setHdmiRgbMode(false).
                    confirmThenClose(getActivity(), () -> rgbPref.setChecked(false));
                }
            } else if (key.equals(getString(R.string.key_pref_colorspace))) {
                String colorSpace = sharedPreferences.getString(getString(R.string.key_pref_colorspace), "0");

                // "1" calls setHdmiColorDepth(false) and "2" calls it with true; "0" and any other
                // value make no call.
                switch (colorSpace) {
                    case "1" : {
                        SystemUtils.setHdmiColorDepth(false);
                    } break;
                    case "2" : {
                        SystemUtils.setHdmiColorDepth(true);
                    } break;

                }
            } else if (key.equals(getString(R.string.key_pref_auto_frame_rate))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_auto_frame_rate), false);

                SystemUtils.setTvPolicyFrAuto(enabled);
            } else if (key.equals(getString(R.string.key_pref_noise_reduction))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_noise_reduction), false);
                SystemUtils.setNr2Enabled(enabled);
            } else if (key.equals(getString(R.string.key_pref_deinterlace))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_deinterlace), false);
                SystemUtils.setBypassAll(enabled);
            } else if (key.equals(getString(R.string.key_pref_error_recovery))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_error_recovery), false);
                SystemUtils.setErrorRecoveryMode(enabled);
            } else if (key.equals(getString(R.string.key_pref_auto_frame_rate_s905x2))) {
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_auto_frame_rate_s905x2), false);

                if (enabled) {
                    String createDir;

                    // When init.d exists, createDir stays empty; otherwise the command creates it
                    // with mode 755.
                    if (new File("/system/etc/init.d").exists())
                        createDir = "";
                    else
                        createDir = "mkdir /system/etc/init.d ; chmod 755 /system/etc/init.d ; ";

                    File tmp = new File(getActivity().getCacheDir(), "tmpf");

                    // The raw script is copied to a cache file first, and the root shell copies
                    // that file into init.d. The cache copy is deleted afterwards.
                    if (SystemUtils.copyRawResource(getActivity(), R.raw.afrscript, tmp)) {
                        String com = "mount -o remount,rw /system ; " + createDir + "cp " + tmp.getAbsolutePath() + " /system/etc/init.d/myscript_afr.sh;chmod 755 /system/etc/init.d/myscript_afr.sh ; mount -o remount,ro /system ; ";

                        RootShell.getInstance().runCommand(com);
                        tmp.delete();

                        // The script runs at once only when init.d had to be created in this call.
                        if (!TextUtils.isEmpty(createDir)) {
                            RootShell.getInstance().runCommand("sh /system/etc/init.d/myscript_afr.sh");
                        }
                    } else
                        AppLog.logError(TAG, "err");
                } else {

                    // Turning the switch off removes the installed script inside a read-write
                    // remount of /system.
                    RootShell.getInstance().runCommand("mount -o remount,rw /system ; rm /system/etc/init.d/myscript_afr.sh ; mount -o remount,ro /system ; ");
                }

            } else {
                AppLog.logStub(DisplayFragment.class.getSimpleName(), "unknown change");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_display);

            activity = (MainPreferencesActivity) getActivity();

            cecPref = getPreferenceManager().findPreference(getString(R.string.key_pref_cec));
            hdmiPref = getPreferenceManager().findPreference(getString(R.string.key_pref_hdmi));
            frameRatePref = getPreferenceManager().findPreference(getString(R.string.key_pref_frate));
            bootVideoPref = getPreferenceManager().findPreference(getString(R.string.key_pref_brightness));
            displayPref = getPreferenceManager().findPreference(getString(R.string.key_pref_display));
            rgbPref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_rgb));
            autoFrameRatePref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_auto_frame_rate));
            autoFrameRateDaemonPref = getPreferenceManager().findPreference(getString(R.string.key_pref_auto_frame_rate_daemon));
            autoFrameRateS905Pref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_auto_frame_rate_s905x2));
            noiseReductionPref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_noise_reduction));
            deinterlacePref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_deinterlace));


            resolutionPref = getPreferenceManager().findPreference(getString(R.string.key_pref_resolution));
            errorRecoveryPref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_error_recovery));



            // bootVideoPref is taken off the screen but kept as a field. onResume still sets its
            // default value and enabled state.
            getPreferenceScreen().removePreference(bootVideoPref);


            // The resolution entry stays enabled only if the capability text contains "hz" in any
            // case, as in "1080p60Hz".
            String displayData = HdmiInfo.getDisplayCaps();

            resolutionPref.setEnabled(displayData.toLowerCase(Locale.ROOT).contains("hz"));

            updateIcon(deinterlacePref, 23);
            updateIcon(errorRecoveryPref, 23);

            updateIcon(autoFrameRateDaemonPref, 31);
            updateIcon(autoFrameRateS905Pref, 31);

        }

        @Override
        public void onStart() {
            super.onStart();

            File cec = new File("/sys/class/cec/cmd");
            AppLog.logDebug(TAG, "onCreate: " + cec.getAbsolutePath() + " exist=" + cec.exists());


            boolean root = isRootAvailable();

            // CEC depends only on the command file existing; HDMI info depends on a non-empty
            // debug dump. The entries below mostly need root as well.
            cecPref.setEnabled(cec.exists());
            hdmiPref.setEnabled(!TextUtils.isEmpty(HdmiInfo.getDebugDump()));
            frameRatePref.setEnabled(root && new File("/sys/class/display/mode").exists());
            rgbPref.setEnabled(root && !TextUtils.isEmpty(HdmiInfo.getNonNativeMode()));
            displayPref.setEnabled(root);
            autoFrameRatePref.setEnabled(root);
            noiseReductionPref.setEnabled(root);
            deinterlacePref.setEnabled(root);
            errorRecoveryPref.setEnabled(root);

            // Both AFR entries need root and a build time later than the fixed constant.
            autoFrameRateDaemonPref.setEnabled(root && Build.TIME > 1496114919000L);
            autoFrameRateS905Pref.setEnabled(root && Build.TIME > 1496114919000L);

            // The init.d check runs first. Because the autostart check below runs only while the
            // entry is still enabled, the init.d message wins when both are missing.
            if (autoFrameRateS905Pref.isEnabled() && !AppPreferences.getInstance(getActivity()).isInitdSupport()) {
                autoFrameRateS905Pref.setSummary(R.string.message_initd_support_needed);
                autoFrameRateS905Pref.setEnabled(false);
                autoFrameRateS905Pref.setIcon(R.drawable.ic_warning_red_24dp);
            }

            if (autoFrameRateS905Pref.isEnabled() && !AppPreferences.getInstance(getActivity()).isAutostart()) {
                autoFrameRateS905Pref.setSummary(R.string.message_autostart_needed);
                autoFrameRateS905Pref.setEnabled(false);
                autoFrameRateS905Pref.setIcon(R.drawable.ic_warning_red_24dp);
            }

            // An empty mode disables the entry, overriding the "hz" check in onCreate; otherwise
            // the trimmed mode becomes the summary.
            currentResolution = SystemUtils.readDisplayMode();
            if (TextUtils.isEmpty(currentResolution)) {
                resolutionPref.setEnabled(false);
            } else {
                resolutionPref.setSummary(currentResolution.trim());
            }

            // Assigned here and read in onResume, which the lifecycle always runs after onStart.
            buildPropFile = new File("/system/build.prop");
        }

        @Override
        public void onResume() {
            super.onResume();

            if (buildPropFile.exists()) {
                String content = SystemUtils.readFile(buildPropFile);

                if (content.contains("service.bootvideo")) {
                    // "=1" is tested first, so a file holding both values counts as enabled. A key
                    // with any other value, or no key at all, leaves bootVideoEnabled as it was.
                    if (content.contains("service.bootvideo=1")) {
                        bootVideoEnabled = true;
                        bootVideoPref.setDefaultValue(true);
                    } else if (content.contains("service.bootvideo=0")) {
                        bootVideoEnabled = false;
                        bootVideoPref.setDefaultValue(false);
                    }
                }
            }
            bootVideoPref.setEnabled(bootVideoEnabled != null);

            AppPreferences.getInstance(getActivity()).setBootVideo(bootVideoEnabled);

            String data = SystemUtils.readFile("/sys/class/tv/policy_fr_auto", 1);
            AppLog.logStub(TAG, "onResume: AFR='" + data + "'");
            if (TextUtils.isEmpty(data))
                autoFrameRatePref.setEnabled(false);
            else {
                // Only a value starting with "2" counts as on; for example "1" turns the switch
                // off. Empty data disables the switch instead.
                boolean enabled = data.startsWith("2");

                AppPreferences.getInstance(getActivity()).setAutoFrameRate(enabled);
                autoFrameRatePref.setChecked(enabled);
            }

            data = SystemUtils.readFile("/sys/module/di/parameters/nr2_en", 1);
            if (TextUtils.isEmpty(data))
                noiseReductionPref.setEnabled(false);
            else {
                // A value starting with "1" checks the switch; empty data disables it.
                boolean enabled = data.startsWith("1");


                AppPreferences.getInstance(getActivity()).setNoiseReductionEnabled(enabled);
                noiseReductionPref.setChecked(enabled);
            }

            data = SystemUtils.readFile("/sys/module/di/parameters/bypass_all", 1);
            if (TextUtils.isEmpty(data))
                deinterlacePref.setEnabled(false);
            else {
                // The logic is inverted here: a bypass value starting with "0" checks the
                // deinterlace switch.
                boolean enabled = data.startsWith("0");

                AppPreferences.getInstance(getActivity()).setDeinterlace(enabled);
                deinterlacePref.setChecked(enabled);
            }

            data = SystemUtils.readFile("/sys/module/amvdec_h264/parameters/error_recovery_mode", 1);
            if (TextUtils.isEmpty(data))
                errorRecoveryPref.setEnabled(false);
            else {
                boolean enabled = data.startsWith("1");

                AppPreferences.getInstance(getActivity()).setErrorRecovery(enabled);
                errorRecoveryPref.setChecked(enabled);
            }

            if (autoFrameRateS905Pref.isEnabled()) {
                data = SystemUtils.readFile("/system/etc/init.d/myscript_afr.sh", 1);

                // The switch is checked exactly when the installed AFR script has content.
                autoFrameRateS905Pref.setChecked(!TextUtils.isEmpty(data));
            }

            // Registered last, after all setChecked calls above, so syncing does not trigger
            // device writes.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // The listener is removed before super.onPause, matching its registration after
            // super.onResume.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

    }

    /**
     * Store-update check screen. onStart starts MyJobService with a Messenger wrapping
     * IncomingMessageHandler, and service messages drive its progress, wait and result dialogs.
     * The handler's download task and checkEnabled decide when network changes may toggle the
     * check entry.
     */
    public static class GpFragment extends RunSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
            NetworkStateReceiver.NetworkStateListener {
        Preference checkPref;
        private SwitchPreference periodicalCheckPref;
        private IncomingMessageHandler messageHandler;
        /**
         * Created lazily by the message handler and reused for every message; onDestroy dismisses
         * it if still present.
         */
        ProgressDialog progressDialog;
        /**
         * Whether checking is allowed, as computed in onStart and restored by onNetworkConnected.
         */
        private boolean checkEnabled;
        private Preference revertPref;
        MainPreferencesActivity activity;
        /**
         * Parsed by request 1; each record's selected flag chooses what request 2 extracts.
         */
        List<ImageRecord> imageRecords;
        private Uri imageUri;
        AlertDialog waitDialog = null;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            AppLog.logDebug(TAG, "onActivityResult");
            // Request 2 receives a directory and extracts each selected record into it. Request 1
            // receives the image file, parses its records and offers them for selection. Other
            // codes are ignored.
            switch (requestCode) {

                case 2: {
                    Uri treeUri;
                    if (resultCode == Activity.RESULT_OK) {
                        treeUri = resultData.getData();
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                        getActivity().grantUriPermission(getActivity().getPackageName(), treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The source image is reopened for every record, and each file is created
                        // in the picked directory under the record's name.
                        for (ImageRecord record : imageRecords) {
                            if (!record.selected)
                                continue;

                            DocumentFile file = pickedDir.createFile("application/octet-stream", record.name);
                            FileChannel srce = null;
                            FileChannel dest = null;
                            try {
                                AssetFileDescriptor source = activity.getContentResolver().openAssetFileDescriptor(imageUri, "r");
                                AssetFileDescriptor destination = activity.getContentResolver().openAssetFileDescriptor(file.getUri(), "rw");
                                FileInputStream fis = new FileInputStream(source.getFileDescriptor());
                                srce = fis.getChannel();
                                FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor());
                                dest = fos.getChannel();
                                // transferTo copies size bytes starting at offset; for example
                                // offset 4096 and size 512 copies bytes 4096 to 4607 of the image.
                                srce.transferTo(record.offset, record.size, dest);
                                AppLog.logDebug(TAG, "create: " + record.name + ", " + record.offset + " " + record.size);

                                fis.close();
                                fos.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (srce != null)
                                        srce.close();
                                    if (dest != null)
                                        dest.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    return;
                }

                case 1: {
                    if (resultCode == Activity.RESULT_OK) {
                        if (resultData != null) {
                            imageUri = resultData.getData();
                            getActivity().grantUriPermission(getActivity().getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The persistable grant keeps read access to the image across
                            // restarts.
                            getActivity().getContentResolver().takePersistableUriPermission(
                                    imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            AppLog.logDebug(TAG, "Uri: " + imageUri.toString());

                            try {
                                AssetFileDescriptor source = getActivity().getContentResolver().openAssetFileDescriptor(imageUri, "r");
                                FileInputStream fis = new FileInputStream(source.getFileDescriptor());

                                imageRecords = parseImageRecords(fis);

                                fis.close();

                                CharSequence[] items = new CharSequence[imageRecords.size()];
                                // All flags start false, so no record is pre-checked.
                                boolean[] selected = new boolean[imageRecords.size()];
                                for (int j = 0; j < imageRecords.size(); j++)
                                    items[j] = imageRecords.get(j).name;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMultiChoiceItems(items, selected, new ImageSelectionListener(this));
                                builder.setTitle(R.string.img_files_selection);
                                builder.setPositiveButton(android.R.string.ok, new ImageConfirmListener(this, selected));
                                builder.setNegativeButton(android.R.string.cancel, null);
                                // A parse that yields no records shows the wrong-image toast
                                // instead of the dialog.
                                if (imageRecords.size() > 0)
                                    builder.create().show();
                                else {
                                    activity.showToastResource(R.string.wrong_img);
                                }
                            } catch (IOException ex) {
                                activity.showToast("Error: 2131755068");
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        activity.showToast("Error: 2131755068");
                    }

                    return;
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_gp);

            // Created before onStart, which wraps it in the Messenger passed to the service.
            messageHandler = new IncomingMessageHandler(this);

            checkPref = getPreferenceManager().findPreference(getString(R.string.key_pref_gp_check));
            revertPref = getPreferenceManager().findPreference(getString(R.string.key_pref_revert));
            periodicalCheckPref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.key_pref_periodical_gp_check));

            activity = (MainPreferencesActivity) getActivity();
        }

        @Override
        public void onDestroy() {
            // The job stops when the fragment is destroyed.
            SystemUtils.stopJob(getActivity());
            // A chooser load still running leaves its progress dialog to this.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            AppLog.logDebug(GpFragment.class.getSimpleName(), "click2: " + preference.getKey());

            // The check entry schedules the job, and revert hands off to SystemUtils; both consume
            // the click.
            if (getString(R.string.key_pref_gp_check).equals(preference.getKey())) {
                startCheck();
                return true;
            }

            if (getString(R.string.key_pref_revert).equals(preference.getKey())) {
                SystemUtils.revertPatch(getActivity());
                return true;
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the periodical switch is handled: on schedules UpdateCheckJob and off cancels
            // it.
            if (key.equals(getString(R.string.key_pref_periodical_gp_check))) {
                if (sharedPreferences.getBoolean(getString(R.string.key_pref_periodical_gp_check), false))
                    UpdateCheckJob.schedule();
                else
                    UpdateCheckJob.cancel();
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // Each start sends the service a fresh Messenger under "ikey" so its messages reach
            // this fragment's handler.
            Intent intent = new Intent(getActivity(), MyJobService.class);
            intent.putExtra("ikey", new Messenger(messageHandler));
            getActivity().startService(intent);

            File primary = ApkDownloadTask.getPhoneskyFile();
            AppLog.logDebug(TAG, "onCreate: " + primary.getAbsolutePath() + " exist=" + primary.exists());
            File secondary = ApkDownloadTask.getLowerCaseApkFile();
            AppLog.logDebug(TAG, "onCreate: " + secondary.getAbsolutePath() + " exist=" + secondary.exists());
            AppLog.logDebug(TAG, "onCreate: file='" + new ApkDownloadTask(getActivity()).getApkPath() + "'");
            File cec = new File("/sys/class/cec/cmd");
            AppLog.logDebug(TAG, "onCreate: " + cec.getAbsolutePath() + " exist=" + cec.exists());

            boolean root = isRootAvailable();

            // && binds tighter than ||. Checking is always allowed when neither file exists or
            // isNotTelevision is false; otherwise it needs root.
            if (!primary.exists() && !secondary.exists() || !SystemUtils.isNotTelevision(getActivity())) {
                checkEnabled = true;
            } else {
                checkEnabled = root;

                // both copies present: move one of them aside
                if (primary.exists() && secondary.exists()) {
                    if (SystemRemount.isSuccessful(SystemRemount.remountReadWrite())) {
                        // The file with the later timestamp (primary on a tie) is renamed with a
                        // .old suffix, leaving the older copy in place.
                        if (primary.lastModified() < secondary.lastModified())
                            SystemUtils.runMoveCommand(secondary.getAbsolutePath(), secondary.getAbsolutePath() + ".old");
                        else
                            SystemUtils.runMoveCommand(primary.getAbsolutePath(), primary.getAbsolutePath() + ".old");

                        // The remaining file is set to 0644 before /system goes back to read-only.
                        // remountReadOnly runs only after a successful remountReadWrite.
                        SystemUtils.chmodFile(ApkDownloadTask.getApkFile(), "0644");
                        SystemRemount.remountReadOnly();
                    } else {
                        // A failed read-write remount leaves both files as they are and shows an
                        // error toast.
                        SystemUtils.showToast(getActivity(), "Error");
                    }
                }
            }

            // Revert also needs a backup APK to exist.
            checkPref.setEnabled(checkEnabled);
            revertPref.setEnabled(checkEnabled && ApkDownloadTask.getBackupApkFile().exists());
        }

        private void startChooser() {
            // Called from the handler when the result equals the "same" string.
            new GpChooserTask(this, getActivity()).execute();
        }

        private void startCheck() {
            // Devices where isNotTelevision is false only get a "no support" toast and nothing is
            // scheduled.
            if (!SystemUtils.isNotTelevision(getActivity())) {
                Toast.makeText(getActivity(), "no support", Toast.LENGTH_SHORT).show();
                return;
            }

            SystemUtils.scheduleDefaultJob(getActivity());
            // The entry stays disabled until handler case 1 or 3 re-enables it.
            checkPref.setEnabled(false);
        }

        @Override
        public void onNetworkConnected() {
            // While a download runs, network changes leave the check entry alone.
            if (messageHandler.downloadTask == null)
                checkPref.setEnabled(checkEnabled);
        }

        @Override
        public void onNetworkDisconnected() {
            // Mirrors the connect case: a running download keeps the entry's state.
            if (messageHandler.downloadTask == null)
                checkPref.setEnabled(false);
        }

        /**
         * Reads the record count from the byte at offset 24. It walks that many 576-byte directory
         * entries starting at offset 64 and reads each one's name, data offset and size. A count
         * byte above 127 is negative as a signed byte, so the loop does not run and the list is
         * empty.
         */
        private List<ImageRecord> parseImageRecords(FileInputStream fis) throws IOException {
            List<ImageRecord> result = new ArrayList<>();

            FileChannel srce = fis.getChannel();
            AppLog.logDebug(TAG, "processImg: file length=" + srce.size());

            // A FileInputStream and its channel share one position, so each position() call moves
            // where the next fis.read starts.
            srce.position(24L);
            byte[] buf = new byte[4];
            fis.read(buf, 0, 1);
            byte fileCount = buf[0];
            AppLog.logDebug(TAG, "processImg: records=" + fileCount);

            int totalSize = 0;

            for (int j = 0; j < fileCount; j++) {
                ImageRecord rec = new ImageRecord();

                AppLog.logDebug(TAG, "processImg: record #" + j);

                // directory entries are 576 bytes long and start at offset 64
                int pos = j * 576 + 64;
                srce.position(pos + 288);
                StringBuilder sb = new StringBuilder();
                // The first string ends at its first zero byte; for example "abc\0" at +288 and
                // "xyz\0" at +32 give the name "abc.xyz".
                while (fis.read(buf, 0, 1) != -1 && buf[0] != 0)
                    sb.append((char) buf[0]);
                sb.append(".");
                srce.position(pos + 32);
                while (fis.read(buf, 0, 1) != -1 && buf[0] != 0)
                    sb.append((char) buf[0]);
                AppLog.logDebug(TAG, "processImg: filename=" + sb);
                rec.name = sb.toString();
                srce.position(pos + 16);
                fis.read(buf, 0, 4);
                // The four bytes are little-endian; for example 00 10 00 00 reads as 0x00100000
                // and reverseBytes turns it into 0x1000, which is 4096.
                int filePos = Integer.reverseBytes(ByteBuffer.wrap(buf).getInt());
                AppLog.logDebug(TAG, "processImg: file_loc=0x" + Integer.toHexString(filePos));
                rec.offset = filePos;
                srce.position(pos + 24);
                fis.read(buf, 0, 4);
                int fileSize = Integer.reverseBytes(ByteBuffer.wrap(buf).getInt());
                AppLog.logDebug(TAG, "processImg: file_size=" + fileSize);

                rec.size = fileSize;
                // The total is only logged.
                totalSize += fileSize;

                result.add(rec);
            }

            AppLog.logDebug(TAG, "processImg: files size=" + totalSize);

            return result;
        }

        /**
         * This handler receives service messages by their what code. 0 shows the progress dialog
         * with a maximum, 2 sets progress, 4 reports the result, 5 sets a title, 6 sets the
         * download task and 7 shows a wait dialog. 1 and 3 end the run and fall through to the
         * cleanup at the end.
         */
        static class IncomingMessageHandler extends Handler {
            private String title;
            private ApkDownloadTask downloadTask;
            /**
             * A weak reference, so a Messenger still held by the service does not keep a destroyed
             * fragment alive; messages arriving after that are dropped.
             */
            private WeakReference<GpFragment> fragmentRef;

            IncomingMessageHandler(GpFragment fragment) {
                fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public void handleMessage(Message message) {
                final GpFragment fragment = fragmentRef.get();
                if (fragment == null || !fragment.isAdded())
                    return;

                ProgressDialog dialog;
                // One progress dialog is built on the first message of any kind and stored on the
                // fragment, so later messages and onDestroy see the same instance.
                if (fragment.progressDialog == null) {
                    fragment.progressDialog = new CancellableProgressDialog(this, fragment.getActivity(), fragment.getActivity());
                    dialog = fragment.progressDialog;
                    dialog.setMessage(fragment.getString(R.string.progress));
                    dialog.setIndeterminate(true);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setCancelable(true);
                } else {
                    dialog = fragment.progressDialog;
                }

                // The wait dialog is captured before the switch, and the cleanup at the end
                // dismisses this captured one.
                Dialog wait = fragment.waitDialog;

                switch (message.what) {
                    case 0: {
                        int max = (Integer) message.obj;
                        // A maximum of zero or less falls back to 100; for example 0 gives 100 and
                        // 2048 stays 2048.
                        dialog.setMax(max <= 0 ? 100 : max);
                        dialog.show();
                        return;
                    }

                    case 1:
                        break;

                    case 2:
                        // On the first progress value an indeterminate dialog is hidden, switched
                        // to determinate and shown again; later values only set progress.
                        if (dialog.isIndeterminate()) {
                            dialog.dismiss();
                            dialog.setIndeterminate(false);
                            dialog.show();
                        }
                        dialog.setProgress((Integer) message.obj);
                        if (!dialog.isShowing())
                            dialog.show();
                        return;

                    case 3:
                        SystemUtils.showToast(fragment.getActivity(), R.string.download_cancel);
                        break;

                    case 4: {
                        String result = (String) message.obj;
                        // Success enables revert and periodical checks, closes the wait dialog and
                        // offers a reboot. Every return here skips the cleanup at the end, so the
                        // check entry is not re-enabled.
                        if (fragment.getString(R.string.success).equals(result)) {
                            fragment.revertPref.setEnabled(true);
                            fragment.periodicalCheckPref.setEnabled(true);
                            Dialog shown = fragment.waitDialog;
                            if (shown != null)
                                shown.dismiss();
                            SystemUtils.showRebootDialog(fragment.getActivity());
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setMessage(result);
                        builder.setPositiveButton(android.R.string.ok, null);
                        // When the result equals the "same" string, a second button lets the user
                        // start the chooser task.
                        if (TextUtils.equals(result, fragment.getString(R.string.same)))
                            builder.setNegativeButton(R.string.chooser, (dlg, id) -> fragment.startChooser());
                        builder.create().show();
                        return;
                    }

                    case 5: {
                        title = (String) message.obj;
                        AppLog.logError(TAG, "IncomingMessageHandler title=" + title);
                        title = SystemUtils.stripPlayStorePrefix(title);
                        TextUtils.isEmpty(AppPreferences.getInstance(fragment.getActivity()).getId());
                        return;
                    }

                    case 6:
                        // While this is set, the network callbacks leave the check entry alone;
                        // cases 1 and 3 clear it.
                        downloadTask = (ApkDownloadTask) message.obj;
                        return;

                    case 7: {
                        if (!dialog.isShowing())
                            dialog.show();

                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setMessage(fragment.getString(R.string.wait_for_gp));
                        builder.setCancelable(false);
                        // The wait dialog cannot be cancelled and stays until a success result or
                        // the cleanup below closes it.
                        fragment.waitDialog = builder.create();
                        fragment.waitDialog.show();
                        return;
                    }

                    default:
                        return;
                }

                // This is reached only from cases 1 and 3. Clearing the download task lets network
                // changes drive the check entry again.
                downloadTask = null;
                dialog.dismiss();
                if (wait != null)
                    wait.dismiss();
                fragment.checkPref.setEnabled(true);
            }
        }
    }

    /**
     * Root screen. Its taps open the GP, Display and Hardware screens, show a reboot menu, pick an
     * image file whose records can be extracted, and edit the init.d script. Request 3 finishes
     * the external-editor path started by showScriptEditor, and requests 1 and 2 finish the image
     * extraction.
     */
    public static class HomeFragment extends RunSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Preference rebootPref;
        private MainPreferencesActivity activity;
        /**
         * -1 means nothing chosen yet; reset each time the reboot dialog opens.
         */
        private int rebootChoice;
        private List<ImageRecord> imageRecords;
        private Uri imageUri;
        private Preference initdSupportPref;
        private Preference initdEditPref;
        private Preference autostartPref;
        private Boolean cachedAutostart = null;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            AppLog.logDebug(TAG, "onActivityResult: " + requestCode + " " + resultCode);
            switch (requestCode) {


                case 3: {
                    // On OK, a root command moves the working copy over the system script, sets
                    // mode 755 and remounts /system read-only. mv also removes the copy, and
                    // nothing happens if the copy is gone.
                    if (resultCode == Activity.RESULT_OK) {
                        File workingCopy = getEditableScriptFile();

                        if (workingCopy.exists()) {
                            File script = new File("/system/etc/init.d/myscript.sh");

                            String com = "mount -o remount,rw /system ; ";
                            com += "mv " + workingCopy.getAbsolutePath() + " " + script.getAbsolutePath() + " ; ";
                            com += "chmod 755 /system/etc/init.d/myscript.sh ; ";
                            com += "mount -o remount,ro /system ; ";

                            RootShell.getInstance().runCommand(com);

                        }

                    }
                    return;
                }


                case 2: {
                    // The result data contains a URI for the document or directory that
                    // the user selected.
                    Uri treeUri;
                    if (resultCode == Activity.RESULT_OK) {
                        // Get Uri from Storage Access Framework.
                        treeUri = resultData.getData();
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), treeUri);
                        getActivity().grantUriPermission(getActivity().getPackageName(), treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Only records checked in the request 1 dialog are written, each as its
                        // own new file in the picked directory.
                        for (ImageRecord record : imageRecords) {
                            if (!record.selected)
                                continue;

                            DocumentFile file = pickedDir.createFile("application/octet-stream", record.name);
                            FileChannel srce = null;
                            FileChannel dest = null;
                            try {
                                AssetFileDescriptor source = activity.getContentResolver().openAssetFileDescriptor(imageUri, "r");
                                AssetFileDescriptor destination = activity.getContentResolver().openAssetFileDescriptor(file.getUri(), "rw");
                                FileInputStream fis = new FileInputStream(source.getFileDescriptor());
                                srce = fis.getChannel();
                                FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor());
                                dest = fos.getChannel();
                                // Copies record.size bytes from record.offset in the image; the
                                // source channel's own position is not changed by transferTo.
                                srce.transferTo(record.offset, record.size, dest);
                                AppLog.logDebug(TAG, "onActivityResult: " + record.name + ", " + record.offset + " " + record.size);

                                fis.close();
                                fos.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (srce != null)
                                        srce.close();
                                    if (dest != null)
                                        dest.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                    }


                    return;
                }

                case 1: {
                    if (resultCode == Activity.RESULT_OK) {
                        // The document selected by the user won't be returned in the intent.
                        // Instead, a URI to that document will be contained in the return intent
                        // provided to this method as a parameter.
                        if (resultData != null) {
                            imageUri = resultData.getData();
                            getActivity().grantUriPermission(getActivity().getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().getContentResolver().takePersistableUriPermission(
                                    imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            AppLog.logDebug(TAG, "Uri: " + imageUri.toString());

                            try {
                                AssetFileDescriptor source = getActivity().getContentResolver().openAssetFileDescriptor(imageUri, "r");
                                FileInputStream fis = new FileInputStream(source.getFileDescriptor());

                                imageRecords = parseImageRecords(fis);

                                fis.close();

                                CharSequence[] items = new CharSequence[imageRecords.size()];
                                final boolean[] selected = new boolean[imageRecords.size()];
                                for (int j = 0; j < imageRecords.size(); j++)
                                    items[j] = imageRecords.get(j).name;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The listener marks the record itself, and the dialog also
                                // updates the selected array in place, which the OK handler
                                // counts.
                                builder.setMultiChoiceItems(items, selected, (dialog, which, isChecked) -> imageRecords.get(which).selected = isChecked);
                                builder.setTitle(R.string.img_files_selection);
                                builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                                    int count = 0;
                                    for (int k = 0; k < selected.length; k++) {
                                        if (selected[k])
                                            count++;
                                    }

                                    // The directory picker opens only when at least one record is
                                    // checked; request 2 writes them there.
                                    if (count > 0)
                                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 2);
                                });
                                builder.setNegativeButton(android.R.string.cancel, null);
                                // An image with no parsed records shows the wrong-image toast
                                // instead.
                                if (imageRecords.size() > 0)
                                    builder.create().show();
                                else {
                                    activity.showToastResource(R.string.wrong_img);
                                }
                            } catch (IOException ex) {
                                activity.showToast("Error: 2131755068");
                                ex.printStackTrace();
                            }

                        }
                    } else {
                        activity.showToast("Error: 2131755068");
                    }


                    return;
                }
            }
        }

        /**
         * Same layout as GpFragment's parser: a count byte at offset 24, 576-byte entries from
         * offset 64, a name built from the strings at +288 and +32 joined by a dot, and
         * little-endian offset and size fields at +16 and +24.
         */
        private List<ImageRecord> parseImageRecords(FileInputStream fis) throws IOException {
            List<ImageRecord> result = new ArrayList<>();

            FileChannel srce = fis.getChannel();
            AppLog.logDebug(TAG, "processImg: file length=" + srce.size());

            srce.position(24L);
            byte[] buf = new byte[4];
            fis.read(buf, 0, 1);
            byte fileCount = buf[0];
            AppLog.logDebug(TAG, "processImg: records=" + fileCount);

            int totalSize = 0;

            for (int j = 0; j < fileCount; j++) {
                ImageRecord rec = new ImageRecord();

                AppLog.logDebug(TAG, "processImg: record #" + j);

                // directory entries are 576 bytes long and start at offset 64
                int pos = j * 576 + 64;
                srce.position(pos + 288);
                StringBuilder sb = new StringBuilder();
                while (fis.read(buf, 0, 1) != -1 && buf[0] != 0)
                    sb.append((char) buf[0]);
                sb.append(".");
                srce.position(pos + 32);
                while (fis.read(buf, 0, 1) != -1 && buf[0] != 0)
                    sb.append((char) buf[0]);
                AppLog.logDebug(TAG, "processImg: filename=" + sb);
                rec.name = sb.toString();
                srce.position(pos + 16);
                fis.read(buf, 0, 4);
                int filePos = Integer.reverseBytes(ByteBuffer.wrap(buf).getInt());
                AppLog.logDebug(TAG, "processImg: file_loc=0x" + Integer.toHexString(filePos));
                rec.offset = filePos;
                srce.position(pos + 24);
                fis.read(buf, 0, 4);
                int fileSize = Integer.reverseBytes(ByteBuffer.wrap(buf).getInt());
                AppLog.logDebug(TAG, "processImg: file_size=" + fileSize);

                rec.size = fileSize;
                totalSize += fileSize;

                result.add(rec);
            }

            AppLog.logDebug(TAG, "processImg: files size=" + totalSize);

            return result;
        }

        private void pickImageFile() {
            // Any openable document type can be picked; the result returns as request 1.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType("*/*");

            try {
                startActivityForResult(intent, 1);
            } catch (Exception ex) {
                // A launch failure, such as no document picker, shows the formatted file-open
                // error.
                activity.showToast(String.format(getString(R.string.error_activity), getString(R.string.error_file_open)));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_home);

            Preference hwPref = getPreferenceManager().findPreference(getString(R.string.key_pref_hw));
            updateIcon(hwPref, 26);

            initdSupportPref = getPreferenceManager().findPreference(getString(R.string.key_pref_initd_support));
            initdEditPref = getPreferenceManager().findPreference(getString(R.string.key_pref_initd_edit));
            rebootPref = getPreferenceManager().findPreference(getString(R.string.key_pref_reboot));
            autostartPref = getPreferenceManager().findPreference(getString(R.string.key_pref_autostart));

            activity = (MainPreferencesActivity) getActivity();

            Preference prefApps = getPreferenceManager().findPreference(getString(R.string.key_pref_autostart));
            updateIcon(prefApps, 27);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Each screen entry builds a new fragment with its run tag; switchFragment ignores the
            // tap when that screen is already shown.
            if (preference.getKey().equals(getString(R.string.key_pref_home_gp))) {
                GpFragment fragment = new GpFragment();
                fragment.setRunTag("gp");
                switchFragment(activity, fragment);
                return true;
            }

            if (preference.getKey().equals(getString(R.string.key_pref_home_display))) {
                DisplayFragment fragment = new DisplayFragment();
                fragment.setRunTag("dp");
                switchFragment(activity, fragment);
                return true;
            }

            if (getString(R.string.key_pref_reboot).equals(preference.getKey())) {
                showRebootDialog();
                return true;
            }

            if (getString(R.string.key_pref_img).equals(preference.getKey())) {
                pickImageFile();
                return true;
            }

            if (getString(R.string.key_pref_initd_edit).equals(preference.getKey())) {
                showScriptEditor(getActivity());

                return true;
            }

            if (getString(R.string.key_pref_hw).equals(preference.getKey())) {
                HardwareFragment fragment = new HardwareFragment();
                fragment.setRunTag("hw");
                switchFragment(activity, fragment);
            }

            return false;
        }

        private void showRebootDialog() {
            rebootChoice = -1;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_reboot);

            // No item is pre-checked, so pressing Yes without a choice only shows a toast.
            builder.setSingleChoiceItems(new CharSequence[]{"Normal reboot", "Reboot from sd card (start libreelec, linux, etc)", "Reboot to recovery", "Reboot to bootloader "}, -1, (dialog, which) -> rebootChoice = which);

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(R.string.yes, (dialog, id) -> {
                // Choice 0 reboots normally; 1, 2 and 3 pass "update", "recovery" and "bootloader"
                // to rebootDevice.
                switch (rebootChoice) {
                    case -1: {
                        activity.showToastResource(R.string.choose_reboot);
                    }
                    break;

                    case 0: {
                        SystemUtils.rebootDevice();
                    }
                    break;

                    case 1: {
                        SystemUtils.rebootDevice("update");
                    }
                    break;

                    case 2: {
                        SystemUtils.rebootDevice("recovery");
                    }
                    break;

                    case 3: {
                        SystemUtils.rebootDevice("bootloader");
                    }
                    break;
                }
            });

            builder.create().show();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals(getString(R.string.key_pref_initd_support))) {
                // Only switching init.d support on creates the script; switching it off runs
                // nothing.
                if (sharedPreferences.getBoolean(getString(R.string.key_pref_initd_support), false))
                    SystemUtils.createInitDScript();

            } else if (key.equals(getString(R.string.key_pref_autostart))) {
                // The autostart value defaults to true when absent.
                boolean enabled = sharedPreferences.getBoolean(getString(R.string.key_pref_autostart), true);

                SystemUtils.setAutoStartEnabled(getActivity(), enabled);
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // Reboot and both init.d entries need root, which may be requested again on each
            // start.
            boolean root = isRootAvailable();

            rebootPref.setEnabled(root);
            initdSupportPref.setEnabled(root);
            initdEditPref.setEnabled(root);

        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while resumed, matching the unregistration in onPause.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);

        }
    }
}
