/*
 * Runs the Play Store check and, back on the main thread, saves the parsed package set under "pep"
 * and the current time under "lec" in one edit. It then retries showFirstDue with the original
 * activity, but only while that activity still exists and is not finishing. When preferences are
 * unavailable, it stores nothing and shows nothing.
 */
package app.rater;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Set;

class StoreCheckTask extends AppRater.PlayCheckTask {
    final AppRater appRater;
    final WeakReference<Activity> activityRef;

    StoreCheckTask(AppRater appRater, WeakReference<Activity> activityRef) {
        this.appRater = appRater;
        this.activityRef = activityRef;
    }

    @Override
    protected void onPostExecute(Set<String> strings) {
        super.onPostExecute(strings);
        SharedPreferences prefs = appRater.getPreferences();
        if (prefs == null) {
            return;
        }
        prefs.edit().putStringSet("pep", strings).putLong("lec", System.currentTimeMillis()).apply();
        if (activityRef.get() != null && !this.activityRef.get().isFinishing()) {
            this.appRater.showFirstDue(activityRef.get());
        }
    }
}
