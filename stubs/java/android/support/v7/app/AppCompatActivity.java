// Stand-in for the support library's AppCompatActivity: a plain android.app.Activity with the action bar wrapper getSupportActionBar().
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return new ActionBar(this);
    }
}
