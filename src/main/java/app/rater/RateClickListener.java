/*
 * Positive-button handler: opens the app's store page and, only if an activity started, stores
 * Long.MAX_VALUE as its prompt time so that showFirstDue skips it from then on.
 */
package app.rater;

import android.app.Activity;
import android.content.DialogInterface;

class RateClickListener implements DialogInterface.OnClickListener {
    final AppRater appRater;

    final Activity activity;

    final AppInfo info;

    RateClickListener(AppRater appRater, Activity activity, AppInfo info) {
        this.appRater = appRater;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (AppRater.openStore(this.activity, this.info.packageName)) {
            this.appRater.recordPrompt(this.info, Long.MAX_VALUE);
        }
    }
}
