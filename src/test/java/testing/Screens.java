/*
 * Drives MainPreferencesActivity and its dialogs in Robolectric the way a user would. launch
 * starts the activity; shown, pref, click and tap reach the preference fragment placed in
 * R.id.main; dialog, message, list, press and item act on the most recent dialog. Most actions end
 * with idle(), so work posted to the main looper, such as screen changes and task results, has run
 * before the test checks anything.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.preference.*;
import android.widget.ListView;

import com.talrobex.amltester.MainPreferencesActivity;
import com.talrobex.amltester.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

/** Test helper: reaches the screens and dialogs the way a user does. */
public final class Screens {
    public static ActivityController<MainPreferencesActivity> launch() {
        // setup() runs create, start, resume and visible; idle then flushes what those steps
        // posted.
        ActivityController<MainPreferencesActivity> c = Robolectric.buildActivity(MainPreferencesActivity.class).setup();
        idle();
        return c;
    }

    public static PreferenceFragment shown(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.main);
    }

    public static Preference pref(PreferenceFragment f, int key) {
        // The key is a string resource id, resolved to its text here. tap, in contrast, takes the
        // key text itself.
        return f.findPreference(f.getString(key));
    }

    public static void click(PreferenceFragment f, int key) {
        // Runs the preference's own click handling and listeners, as a tap on the screen would.
        pref(f, key).performClick(f.getPreferenceScreen());
        idle();
    }

    /** Clicks as the screen's preference tree does and returns the screen then shown. */
    public static PreferenceFragment tap(PreferenceFragment f, String key) {
        // onPreferenceTreeClick is where the fragment opens nested screens, so the fragment in
        // R.id.main may be a new one afterwards. Callers must continue with the returned fragment.
        f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference(key));
        idle();
        return shown(f.getActivity());
    }

    public static AlertDialog dialog() {
        // The support AlertDialog in use extends android.app.AlertDialog, so its dialogs pass this
        // cast. Any other kind of latest dialog throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    public static ListView list() {
        // Item lists are placed in the dialog as its custom view, which is why getView gives the
        // ListView. A dialog without items has no list there.
        return (ListView) shadowOf(dialog()).getView();
    }

    public static void press(int which) {
        // which is AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. A button that
        // was never set gives null here.
        dialog().getButton(which).performClick();
        idle();
    }

    public static void item(int pos) {
        // Passes pos as the id as well. Unlike press, this does not idle afterwards, so callers
        // idle themselves when needed.
        list().performItemClick(null, pos, pos);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idle(int seconds) {
        // Moves the main looper clock forward and runs delayed posts that fall due. For example, a
        // short Snackbar times out after 1500 ms, so idle(2) removes it, while a long one at 2750
        // ms needs idle(3).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Installs a mail app that takes mailto: sends. */
    public static void mailApp(Context c) {
        // The activity is registered first, and the filter is then attached to it, so an
        // ACTION_SENDTO mailto intent resolves to this activity.
        ComponentName mail = new ComponentName("mail", "mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(c.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(c.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    private Screens() {
    }
}
