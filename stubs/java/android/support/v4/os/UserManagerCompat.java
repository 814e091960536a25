// Stand-in for the support library's UserManagerCompat: hands on to android.os.UserManager.
package android.support.v4.os;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

public class UserManagerCompat {
    public static boolean isUserUnlocked(Context context) {
        return Build.VERSION.SDK_INT < 24 || context.getSystemService(UserManager.class).isUserUnlocked();
    }
}
