package app.rater;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Use this class to launch the Google Play Store
 */
public class PlayStoreLauncher {
    /**
     * Open the Google Play Store listing for an app.
     */
    public static void openPlayStore(Activity activity, String pkg) {
        String detailsQuery = buildDetailsQuery(pkg);
        // The market URI is tried first; the https page is opened only when starting the market
        // intent throws.
        openFirstAvailable(
                activity,
                "market://" + detailsQuery,
                "https://play.google.com/store/apps/" + detailsQuery);
    }

    /**
     * Removes one trailing ".debug", e.g. "com.foo.debug" becomes "com.foo"; null and other names
     * pass through unchanged.
     */
    private static String stripDebugSuffix(String pkg) {
        String newValue = pkg;
        if(pkg != null && pkg.endsWith(".debug")) {
            newValue = pkg.substring(0, pkg.length() - ".debug".length());
        }
        return newValue;
    }

    /**
     * Open the Google Play Store listing for the current application.
     */
    public static void rateCurrentApp(Activity activity) {
        String pkg = stripDebugSuffix(activity.getPackageName());
        openPlayStore(activity, pkg);
    }

    private static String buildDetailsQuery(String pkg) {
        return "details?id=" + pkg;
    }

    /** Opens the first URI, or the fallback URI if the first cannot be opened. */
    public static void openFirstAvailable(Activity activity, String uri, String fallbackUri) {
        // Failures of both attempts are swallowed, so the caller gets no signal when neither URI
        // could be opened.
        boolean success = false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            success = true;
        } catch(Exception e) {
            // fall back to the second URI
        }

        if(!success) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            } catch(Exception e) {
                // nothing left to try
            }
        }
    }

}
