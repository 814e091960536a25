/*
 * Dialog button listener that calls startLoad on the activity, which fetches the feed again and
 * reopens the item chooser when the fetch ends.
 */
package app.ui;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {

    final MainActivity.IncomingHandler handler;
    final MainActivity activity;

    ReloadClickListener(MainActivity.IncomingHandler handler, MainActivity ma) {
        this.handler = handler;
        activity = ma;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.startLoad();
    }
}
