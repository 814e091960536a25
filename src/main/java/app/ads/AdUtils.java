/*
 * Builds ad requests for banner loading through newAdRequestBuilder, which returns a fresh builder
 * on each call; the application and activity setup hooks have empty bodies.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.AdRequest;

public class AdUtils {

    public static void initApplication(Application application) {
    }

    public static AdRequest.Builder newAdRequestBuilder() {
        return new AdRequest.Builder();
    }

    public static void initActivity(Activity activity) {
    }
}
