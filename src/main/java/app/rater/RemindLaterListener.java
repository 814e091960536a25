/*
 * Neutral-button handler that stores Long.MIN_VALUE as the app's prompt time; showFirstDue then
 * skips the app unless allowForever is set.
 */
package app.rater;

import android.content.DialogInterface;

class RemindLaterListener implements DialogInterface.OnClickListener {
    final AppRater appRater;

    final AppInfo info;

    RemindLaterListener(AppRater appRater, AppInfo info) {
        this.appRater = appRater;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.appRater.recordPrompt(this.info, Long.MIN_VALUE);
    }
}
