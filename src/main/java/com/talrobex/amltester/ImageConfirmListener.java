/*
 * Handles the confirm button of the image list. It counts the ticked entries in the selected array
 * and, if any are ticked, asks the system for a document tree with request code 2.
 */
package com.talrobex.amltester;

import android.content.DialogInterface;
import android.content.Intent;

class ImageConfirmListener implements DialogInterface.OnClickListener {

    final MainPreferencesActivity.GpFragment fragment;
    final boolean[] selected;

    ImageConfirmListener(MainPreferencesActivity.GpFragment fragment, boolean[] selected) {
        this.fragment = fragment;
        this.selected = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        int count = 0;
        for (int k = 0; k < selected.length; k++) {
            if (selected[k])
                count++;
        }

        // The folder picker opens only if at least one entry is ticked.
        if (count > 0)
            fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 2);
    }
}
