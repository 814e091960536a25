package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.talrobex.common.AppLog;
import com.talrobex.common.SystemUtils;

class CancellableProgressDialog extends ProgressDialog {

    final MainActivity activity;
    final MainActivity.IncomingHandler handler;

    CancellableProgressDialog(MainActivity.IncomingHandler handler, Context context, MainActivity ma) {
        super(context);
        this.handler = handler;
        activity = ma;
    }

    @Override
    public void cancel() {
        AppLog.logInfo(MainActivity.TAG, "cancel");

        SystemUtils.stopJob(activity);
        super.cancel();
    }
}
