/*
 * Tracks whether a snackbar is on screen. It sets the activity's snackbarVisible flag when the
 * snackbar is shown and clears it on any dismissal, whatever the dismiss event.
 */
package com.talrobex.amltester;

import android.support.design.widget.Snackbar;

class SnackbarCallback extends Snackbar.Callback {

    final MainPreferencesActivity activity;

    SnackbarCallback(MainPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShown(Snackbar snackbar) {
        activity.snackbarVisible = true;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        activity.snackbarVisible = false;
    }
}
