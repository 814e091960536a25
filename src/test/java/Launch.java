/*
 * Robolectric runs that build an activity with native graphics and idle the main looper before
 * reading the screen. show prints the activity title and the action bar subtitle, then the visible
 * texts of the decor view tree. It adds the latest dialog's texts when that dialog is still
 * showing and saves the decor view as a PNG at quality 100.
 */
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/** Start commands: opens a program's start activity, writes target/NAME.png and prints the texts on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void settings() throws Exception {
        show("settings", com.talrobex.amltester.MainPreferencesActivity.class);
    }

    @Test
    public void updater() throws Exception {
        show("updater", app.ui.MainActivity.class);
    }

    private static void show(String name, Class<? extends Activity> start) throws Exception {
        Activity activity = Robolectric.buildActivity(start).setup().get();
        // Lets work posted during setup, such as showing a dialog, run before the screen is read.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + name + ": " + activity.getTitle() + " / " + activity.getActionBar().getSubtitle());
        print(window);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the laid-out size of the activity window, and only that window is
        // drawn, so a showing dialog does not appear in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        new java.io.File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Texts print depth-first in child order, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
