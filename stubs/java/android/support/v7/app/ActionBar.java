// Stand-in for the support library's action bar wrapper: hands on to the activity's android.app.ActionBar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {
    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setSubtitle(CharSequence subtitle) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setSubtitle(subtitle);
    }
}
