/*
 * Dialog button listener that opens the Play Store listing for the com.talrobex.amltester package,
 * using the main activity to start it.
 */
package app.ui;

import android.content.DialogInterface;

import app.rater.PlayStoreLauncher;

class StoreLinkListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;

    StoreLinkListener(MainActivity ma) {
        mainActivity = ma;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PlayStoreLauncher.openPlayStore(mainActivity, "com.talrobex.amltester");
    }
}
