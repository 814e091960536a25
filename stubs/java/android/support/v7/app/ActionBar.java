// Stand-in for the support library's action bar wrapper: hands on to the activity's android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class a {
    private final Activity activity;

    a(Activity activity) {
        this.activity = activity;
    }

    public void a(CharSequence subtitle) {
        ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setSubtitle(subtitle);
    }
}
