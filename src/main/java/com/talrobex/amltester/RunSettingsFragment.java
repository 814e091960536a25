/*
 * Preference fragment that keeps a per-tag stored value and uses it to mark preferences as new. On
 * view creation it reads the int under "lrun_" plus the tag, keeps it in savedValue and overwrites
 * the stored value with 0x21. updateIcon compares the kept value with a given one. setRunTag must
 * be called before the view is created, because onViewCreated reads the tag from the arguments.
 */
package com.talrobex.amltester;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

public class RunSettingsFragment extends PreferenceFragment {

    private int savedValue;

    public RunSettingsFragment setRunTag(String tag) {
        Bundle args = new Bundle();
        args.putString("lruntag", tag);
        setArguments(args);
        return this;
    }

    public int getSavedValue() {
        return savedValue;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String key = "lrun_" + getArguments().getString("lruntag");
        // Remember the previously stored value once, then store the current one
        if (savedValue == 0) {
            savedValue = sp.getInt(key, 0);
            sp.edit().putInt(key, 0x21).apply();
        }
    }

    // Marks the preference as new when the stored value is below the given one
    void updateIcon(Preference preference, int ver) {
        // For example, a kept value of 0x20 marks a preference passed with ver 0x21 as new, but
        // not one passed with 0x20.
        if (getSavedValue() < ver) {
            applyIcon(preference, R.drawable.ic_fiber_new_green_24dp);
        }
    }

    private static void applyIcon(Preference preference, int resId) {
        preference.setIcon(resId);
    }
}
