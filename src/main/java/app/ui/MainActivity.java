/*
 * Main screen of the patching tool. At startup it checks for the system Play Store APK files, asks
 * for root, and tidies duplicate APK copies. Each onStart hands the job service a Messenger over
 * IncomingHandler, whose message codes update the shared progressDialog, waitDialog and
 * downloadTask fields. downloadTask and rootOk together decide what the billing callbacks do to
 * the main button. The helper task and listener classes read and write the package-private fields
 * here directly.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ads.AdUtils;

import com.google.android.gms.ads.AdView;
import com.talrobex.amltester.R;
import com.talrobex.common.ApkDownloadTask;
import com.talrobex.common.AppLog;
import com.talrobex.common.AppPreferences;
import com.talrobex.common.BillingActivity;
import com.talrobex.common.MyJobService;
import com.talrobex.common.SystemRemount;
import com.talrobex.common.SystemUtils;

import b.b.a.a.c;
import lib.root.shell.RootShell;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends BillingActivity implements View.OnClickListener {
    static final String TAG = "f";

    private AdView adView;
    private AlertDialog waitDialog;

    /**
     * Package-private so FeedLoadTask and IncomingHandler can re-enable it after a load or
     * download ends.
     */
    Button doitButton;
    /**
     * Shared by FeedLoadTask and IncomingHandler; whoever creates the dialog stores it here, and
     * while it is null the handler builds a new cancellable one.
     */
    ProgressDialog progressDialog;
    private Button revertButton;
    private IncomingHandler incomingHandler;
    /**
     * Non-null from message code 6 until code 1 or 3; while set, enableControls and
     * disableControls leave the button alone.
     */
    private ApkDownloadTask downloadTask;
    /**
     * True when root was obtained, and also when the device is reported unusable, so
     * enableControls then enables the button.
     */
    private boolean rootOk;

    /**
     * Starts a new feed fetch; FeedLoadTask makes its own progress dialog and re-enables
     * doitButton when it finishes.
     */
    final void startLoad() {
        (new FeedLoadTask(this, this)).execute(new Void[0]);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.doit:
                // When isNotTelevision returns false, the tap does nothing and the button stays
                // enabled.
                if (!SystemUtils.isNotTelevision(this)) {
                    break;
                }

                SystemUtils.scheduleDefaultJob(this);
                // Stays disabled until the handler receives code 1 or 3 or a billing callback runs
                // with downloadTask null.
                doitButton.setEnabled(false);
                break;
            case R.id.revert:
                SystemUtils.revertPatch(this);
                // The revert button is hidden right after revertPatch is called.
                revertButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Static with a weak activity reference so queued messages do not hold the activity; messages
     * for a collected or finishing activity are dropped.
     */
    static class IncomingHandler extends Handler {
        private WeakReference<MainActivity> activityRef;
        private String title;

        IncomingHandler(MainActivity ma) {
            activityRef = new WeakReference<>(ma);
        }

        @Override
        public void handleMessage(Message message) {
            final MainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            ProgressDialog progress;
            // The first message after the field is cleared builds a CancellableProgressDialog, so
            // cancelling it also stops the job.
            if (activity.progressDialog == null) {
                progress = new CancellableProgressDialog(this, activity, activity);
                activity.progressDialog = progress;

                progress.setMessage(activity.getString(R.string.progress));
                progress.setIndeterminate(true);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setCancelable(true);
            } else {
                progress = activity.progressDialog;
            }
            AlertDialog waitDlg = activity.waitDialog;

            switch (message.what) {
                // Code 0 starts a download: obj is the maximum as a non-null Integer; zero or a
                // negative value, for example -1, becomes 100.
                case 0: {
                    int max = (Integer) message.obj;
                    if (max <= 0) {
                        max = 100;
                    }
                    progress.setMax(max);
                    progress.show();
                    break;
                }
                case 6:
                    // While downloadTask is non-null, enableControls and disableControls leave the
                    // button alone.
                    activity.downloadTask = (ApkDownloadTask) message.obj;
                    break;
                // Code 2 is a progress update; on the first one the dialog is hidden while the
                // indeterminate flag is cleared, then shown again as a determinate bar.
                case 2:
                    if (progress.isIndeterminate()) {
                        progress.dismiss();
                        progress.setIndeterminate(false);
                        progress.show();
                    }
                    progress.setProgress((Integer) message.obj);
                    if (!progress.isShowing()) {
                        progress.show();
                    }
                    break;
                // Code 1 ends a download normally: the task reference is cleared, the dialog
                // closed and the button re-enabled.
                case 1:
                    // Clearing downloadTask lets billing state control the button again.
                    activity.downloadTask = null;
                    progress.dismiss();

                    activity.doitButton.setEnabled(true);
                    break;
                // Code 3 is a cancelled download: the same cleanup as code 1, preceded by a toast.
                case 3:
                    activity.showToastResource(R.string.download_cancel);
                    activity.downloadTask = null;
                    progress.dismiss();

                    activity.doitButton.setEnabled(true);
                    break;
                // Code 7 shows a non-cancellable wait dialog, kept in waitDialog so a later
                // success result can close it.
                case 7: {
                    if (!progress.isShowing()) {
                        progress.show();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.wait_for_gp));
                    builder.setCancelable(false);
                    waitDlg = builder.create();
                    activity.waitDialog = waitDlg;
                    waitDlg.show();
                    break;
                }
                // Code 4 carries the result text: the success string enables revert, offers a
                // reboot and closes the wait dialog; any other text appears in an OK dialog.
                case 4:
                    String info = (String) message.obj;

                    if (activity.getString(R.string.success).equals(info)) {
                        activity.revertButton.setEnabled(true);
                        SystemUtils.showRebootDialog(activity);
                        if (activity.waitDialog != null) {
                            activity.waitDialog.dismiss();
                        }
                        return;
                    }

                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
                    dlgBuilder.setMessage(info);
                    dlgBuilder.setPositiveButton(android.R.string.ok, null);

                    // When the text equals the 'same' string, a second button reopens the feed
                    // chooser through startLoad.
                    if (TextUtils.equals(info, activity.getString(R.string.same))) {
                        dlgBuilder.setNegativeButton(R.string.chooser, new ReloadClickListener(this, activity));
                    }
                    dlgBuilder.create().show();
                    break;
                // Code 5 stores the job's title, logging it before its Play Store prefix is
                // stripped.
                case 5:
                    title = (String) message.obj;
                    AppLog.logError(TAG, "IncomingMessageHandler title=" + title);
                    title = SystemUtils.stripPlayStorePrefix(title);
                    TextUtils.isEmpty(AppPreferences.getInstance(activity).getId());
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        TextView textView = findViewById(R.id.text);
        doitButton = findViewById(R.id.doit);
        revertButton = findViewById(R.id.revert);

        incomingHandler = new IncomingHandler(this);
        adView = findViewById(R.id.ad_view);

        // Requests the banner ad once the view is found; pause, resume and destroy calls below
        // follow the activity lifecycle.
        adView.loadAd(AdUtils.newAdRequestBuilder().build());

        File phoneskyFile = ApkDownloadTask.getPhoneskyFile();
        AppLog.logDebug(TAG, "onCreate: " + phoneskyFile.getAbsolutePath() + " exist=" + phoneskyFile.exists());

        File lowerCaseApkFile = ApkDownloadTask.getLowerCaseApkFile();
        AppLog.logDebug(TAG, "onCreate: " + lowerCaseApkFile.getAbsolutePath() + " exist=" + lowerCaseApkFile.exists());

        String mainApkFileOther = new ApkDownloadTask(this).getApkPath();
        AppLog.logDebug(TAG, "onCreate: file='" + mainApkFileOther + "'");

        // The existence of this file is only logged; nothing else depends on it.
        File cecFile = new File("/sys/class/cec/cmd");
        AppLog.logDebug(TAG, "onCreate: " + cecFile.getAbsolutePath() + " exist=" + cecFile.exists());

        // Boxed so null can mean root was never asked; only an explicit false shows the need-root
        // snackbar at the end.
        Boolean rootAvailable;

        // Root is requested only when at least one of the two APK paths exists and isNotTelevision
        // returns true.
        if ((phoneskyFile.exists() || lowerCaseApkFile.exists()) && SystemUtils.isNotTelevision(this)) {
            rootAvailable = RootShell.getInstance().isRootAvailable();
            if (rootAvailable) {
                AppLog.logDebug(TAG, "onCreate: root ok");
            } else {
                // A second check runs only when isRootAvailable returned false.
                rootAvailable = RootShell.getInstance().requestRoot();
                AppLog.logDebug(TAG, "onCreate: root=" + rootAvailable);
            }

            rootOk = rootAvailable;
            // Both APK copies present: keep the newer one, rename the older to .old
            if (phoneskyFile.exists() && lowerCaseApkFile.exists()) {
                // The partition is remounted writable for the move and chmod, then back to
                // read-only; if remounting fails nothing is moved and an error toast appears.
                c result = SystemRemount.remountReadWrite();
                if (SystemRemount.isSuccessful(result)) {
                    // Example: phoneskyFile modified at 100 and the lower-case file at 200 renames
                    // the lower-case file to .old; equal times or a later phoneskyFile rename
                    // phoneskyFile instead.
                    if (phoneskyFile.lastModified() < lowerCaseApkFile.lastModified()) {
                        SystemUtils.runMoveCommand(lowerCaseApkFile.getAbsolutePath(), lowerCaseApkFile.getAbsolutePath() + ".old");
                    } else {
                        SystemUtils.runMoveCommand(phoneskyFile.getAbsolutePath(), phoneskyFile.getAbsolutePath() + ".old");
                    }

                    // Mode 0644 gives the owner read and write access and everyone else read
                    // access.
                    SystemUtils.chmodFile(ApkDownloadTask.getApkFile(), "0644");
                    SystemRemount.remountReadOnly();
                } else {
                    showToast("Error");
                }
            } else if (rootAvailable && ApkDownloadTask.getBackupApkFile().exists()) {
                revertButton.setVisibility(View.VISIBLE);
            }
        } else {
            // No APK path found, or isNotTelevision returned false: the text says not usable,
            // rootOk becomes true and no snackbar is shown.
            textView.setText(R.string.not_usable);
            rootAvailable = null;
            rootOk = true;
        }

        getSupportActionBar().setSubtitle("1.0.31");

        {
            // The flag is set before the dialog opens, so it appears on one launch only, however
            // it is closed.
            if (!AppPreferences.getInstance(this).isAmlNotificationShown()) {
                AppPreferences.getInstance(this).setAmlNotificationShown();

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle("New app in " + getString(R.string.play));
                dlgBuilder.setMessage("My new app is released in Google Play for Amlogic SoC, called '" + getString(R.string.app_name_amltester) + "'" +
                        " which has the same functions as this app and has some new ones e.g. auto framerate fix, cec fix, etc.\n" +
                        "Please check it if you interested in.");
                dlgBuilder.setPositiveButton(R.string.later, null);
                dlgBuilder.setNeutralButton(R.string.play, new StoreLinkListener(this));
                dlgBuilder.setCancelable(false);
                dlgBuilder.create().show();
            }
        }

        // Shown only when root was asked for and refused.
        if (rootAvailable != null && !rootAvailable) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.placeSnackBar), getString(R.string.need_root), Snackbar.LENGTH_LONG);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the scheduled job before the ad view and any open progress dialog are torn down.
        SystemUtils.stopJob(this);

        if (adView != null) {
            adView.destroy();
        }
        // A feed load still running when the screen closes leaves its progress dialog to this.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start hands the service a new Messenger wrapping incomingHandler so it can send the
        // message codes handled above; onStop calls stopService again.
        Intent intent = new Intent(this, MyJobService.class);
        Messenger messenger = new Messenger(incomingHandler);
        intent.putExtra("ikey", messenger);
        startService(intent);
    }

    @Override
    protected void onStop() {
        stopService(new Intent(this, MyJobService.class));

        super.onStop();
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        // The banner is hidden when billingProcessor.e("pro") returns true and shown otherwise.
        adView.setVisibility(!billingProcessor.e("pro") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableControls() {
        // During a download the button keeps its current state; otherwise it follows rootOk.
        if (downloadTask == null) {
            doitButton.setEnabled(rootOk);
        }
    }

    @Override
    public void disableControls() {
        // Skipped during a download so a billing update cannot disable the button mid-transfer.
        if (downloadTask == null) {
            doitButton.setEnabled(false);
        }
    }
}
