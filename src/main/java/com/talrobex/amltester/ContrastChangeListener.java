/*
 * Keeps a display fragment's contrast in step with a seek bar. Every change, from the user or from
 * code, stores the progress in the fragment's contrast field and rewrites the label.
 */
package com.talrobex.amltester;

import android.annotation.SuppressLint;
import android.widget.SeekBar;
import android.widget.TextView;

class ContrastChangeListener implements SeekBar.OnSeekBarChangeListener {

    final MainPreferencesActivity.DisplayFragment fragment;
    final TextView label;

    ContrastChangeListener(MainPreferencesActivity.DisplayFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        fragment.contrast = progress;
        // Progress 12 shows the contrast string, a colon and 12. The lint suppression covers %d
        // being formatted in the default locale.
        label.setText(String.format("%s: %d", fragment.getString(R.string.contrast), progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
