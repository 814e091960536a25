package com.talrobex.amltester;

import android.content.DialogInterface;

class ImageSelectionListener implements DialogInterface.OnMultiChoiceClickListener {

    final MainPreferencesActivity.GpFragment fragment;

    ImageSelectionListener(MainPreferencesActivity.GpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // The tick is mirrored into the record, which the copy loop of request code 2 reads.
        fragment.imageRecords.get(which).selected = isChecked;
    }
}
