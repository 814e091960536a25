/*
 * Counts down on a dialog button, adding the seconds left to its label on each tick. When time
 * runs out it closes the given resource and then dismisses the dialog.
 */
package com.talrobex.amltester;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import com.talrobex.common.AppLog;

class CloseCountdownTimer extends CountDownTimer {

    final Button button;
    final CharSequence text;
    final AutoCloseable closeable;
    final DialogInterface dialog;

    CloseCountdownTimer(long millisInFuture, long interval, Button button, CharSequence text, AutoCloseable closeable, DialogInterface dialog) {
        super(millisInFuture, interval);
        this.button = button;
        this.text = text;
        this.closeable = closeable;
        this.dialog = dialog;
    }

    /**
     * With 4500 ms left, (4500 + 999) / 1000 gives 5, so the button reads the text followed by
     * (5).
     */
    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds left, rounded up, so the count runs 9 .. 1.
        button.setText(text + " (" + (millisUntilFinished + 999) / 1000 + ")");
    }

    @Override
    public void onFinish() {
        try {
            // A failing close is only logged, so the dialog is still dismissed afterwards.
            closeable.close();
        } catch (Exception ex) {
            AppLog.logErrorWithCause(MainPreferencesActivity.TAG, "onFinish", ex);
        }
        dialog.dismiss();
    }
}
