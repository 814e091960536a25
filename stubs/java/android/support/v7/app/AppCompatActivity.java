// Stand-in for the support library's AppCompatActivity: a plain android.app.Activity with the action bar wrapper m().
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public a m() {
        return new a(this);
    }
}
