/*
 * Progress dialog whose cancel also stops the scheduled job for the given activity. MainActivity's
 * IncomingHandler creates it when the first download progress message arrives and stores it in the
 * activity's progressDialog field.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.talrobex.common.AppLog;
import com.talrobex.common.SystemUtils;

public class CancellableProgressDialog extends ProgressDialog {

    final Activity activity;
    final Handler handler;

    public CancellableProgressDialog(Handler handler, Context context, Activity activity) {
        super(context);
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void cancel() {
        AppLog.logInfo(MainActivity.TAG, "cancel");

        // The job is stopped before the dialog's own cancel handling runs.
        SystemUtils.stopJob(activity);
        super.cancel();
    }
}
