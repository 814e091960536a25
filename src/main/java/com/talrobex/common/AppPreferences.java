/*
 * Reads and writes app settings through a lazily created singleton that holds only a weak
 * reference to the application context. Most accessors fetch the default SharedPreferences through
 * getPreferences and return a fixed fallback (false, -1, 0 or null) when that context is gone.
 * Writers use apply, so the commit to disk is asynchronous. Keys come either from string resources
 * or from literals such as "lrun", "id" and "fsize". The auto-frame-rate daemon flag is kept in a
 * separate private "ini_options" file, which is reached through BaseApp's context instead.
 */
package com.talrobex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talrobex.amltester.R;

import java.lang.ref.WeakReference;

public class AppPreferences {
    /**
     * One instance shared by every caller of getInstance.
     */
    private static AppPreferences instance;
    private WeakReference<Context> contextRef;

    /**
     * Keeps the application context rather than the one passed in, so an Activity given as ctx is
     * not retained.
     */
    private AppPreferences(Context ctx) {
        this.contextRef = new WeakReference<Context>(ctx.getApplicationContext());
    }

    /**
     * A new instance is built when none exists or when the weak reference has been cleared.
     * Otherwise the ctx argument is ignored.
     */
    public static AppPreferences getInstance(Context ctx) {
        if(instance == null || instance.contextRef.get() == null) {
            instance = new AppPreferences(ctx);
        }
        return instance;
    }

    /**
     * The key is looked up from resources on each call, then written with apply.
     */
    public void setContrastValue(int value) {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_contrast_value);
            sp.edit().putInt(key, value).apply();
        }
    }

    /**
     * Returns -1 both when no value is stored and when the context is gone.
     */
    public int getContrastValue() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_contrast_value);
            return sp.getInt(key, -1);
        } else {
            return -1;
        }
    }

    /**
     * Package-private counterpart of setFileSize; returns -1 when "fsize" is absent.
     */
    long getFileSize() {
        SharedPreferences sp = getPreferences();
        return sp == null ? -1 : sp.getLong("fsize", -1);
    }

    public String getId() {
        SharedPreferences sp = getPreferences();
        return sp != null ? sp.getString("id", null) : null;
    }

    /**
     * Returns 0 until "lrun" has been written, for example by resetLastRun.
     */
    public int getLastRun() {
        SharedPreferences sp = getPreferences();
        return sp != null ? sp.getInt("lrun", 0) : 0;
    }

    /**
     * Returns null once the weak context is cleared, which is the case every accessor checks
     * before it reads or writes.
     */
    public SharedPreferences getPreferences() {
        return this.contextRef.get() == null? null : PreferenceManager.getDefaultSharedPreferences(this.contextRef.get());
    }

    public boolean isFrateEnabled() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_frate);
            return sp.getBoolean(key, false);
        } else {
            return false;
        }
    }

    /**
     * Reads the "ini_options" file through BaseApp.getContext() rather than through the default
     * preferences or contextRef, so this method has no null fallback.
     */
    public boolean isAutoFrameRateDaemon() {
        SharedPreferences sp = BaseApp.getContext().getSharedPreferences("ini_options", Context.MODE_PRIVATE);
        String key = BaseApp.getContext().getString(R.string.key_pref_auto_frame_rate_daemon);
        return sp.getBoolean(key, false);
    }

    /**
     * The && short-circuits, so contextRef is read for the key only when preferences are
     * available.
     */
    public boolean isAutostart() {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.getBoolean(this.contextRef.get().getString(R.string.key_pref_autostart), false);
    }

    public boolean isCecEnabled() {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.getBoolean(this.contextRef.get().getString(R.string.key_pref_cec), false);
    }

    public boolean isPeriodicalGpCheck() {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.getBoolean(this.contextRef.get().getString(R.string.key_pref_periodical_gp_check), false);
    }

    public boolean isInitdSupport() {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.getBoolean(this.contextRef.get().getString(R.string.key_pref_initd_support), false);
    }

    public boolean isNoiseReduction() {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.getBoolean(this.contextRef.get().getString(R.string.key_pref_noise_reduction), false);
    }

    /**
     * The literal key "amlnotif" is shared with setAmlNotificationShown.
     */
    public boolean isAmlNotificationShown() {
        SharedPreferences sp = getPreferences();
        return sp != null ? sp.getBoolean("amlnotif", false) : false;
    }

    public boolean isRgbEnabled() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_rgb);
            return sp.getBoolean(key, false);
        } else {
            return false;
        }
    }

    public boolean isTempStatusbar() {
        SharedPreferences sp = getPreferences();
        return sp != null && sp.getBoolean(this.contextRef.get().getString(R.string.key_pref_temp_statusbar), false);
    }

    /**
     * Returns false whatever is stored.
     */
    public boolean isLegacyMode() {
        return false;
    }

    /**
     * elapsedRealtime counts from device boot, so the stored "lgpc" value can only be compared
     * with readings taken in the same boot session.
     */
    public void recordGpCheckTime() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            sp.edit().putLong("lgpc", SystemClock.elapsedRealtime()).apply();
        }

    }

    /**
     * After this call getLastRun returns 33 until "lrun" is written again.
     */
    public void resetLastRun() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            sp.edit().putInt("lrun", 33).apply();
        }

    }

    /**
     * A one-way flag: nothing in this class sets "amlnotif" back to false.
     */
    public void setAmlNotificationShown() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            sp.edit().putBoolean("amlnotif", true).apply();
        }

    }

    /**
     * Writes the same "ini_options" file and key that isAutoFrameRateDaemon reads.
     */
    public void setAutoFrameRateDaemon(boolean value) {
        SharedPreferences sp = BaseApp.getContext().getSharedPreferences("ini_options", Context.MODE_PRIVATE);
        String key = BaseApp.getContext().getString(R.string.key_pref_auto_frame_rate_daemon);
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * The boolean is boxed to a non-null Boolean, so putPreferenceByResId always stores it and
     * never removes the key.
     */
    public void setDeinterlace(boolean enabled) {
        putPreferenceByResId(R.string.key_pref_deinterlace, Boolean.valueOf(enabled));
    }

    public void setErrorRecovery(boolean enabled) {
        putPreferenceByResId(R.string.key_pref_error_recovery, Boolean.valueOf(enabled));
    }

    public void setNoiseReductionEnabled(boolean value) {
        putPreferenceByResId(R.string.key_pref_noise_reduction, Boolean.valueOf(value));
    }

    public void setRgbEnabled(boolean enabled) {
        putPreferenceByResId(R.string.key_pref_rgb, Boolean.valueOf(enabled));
    }

    /**
     * Package-private; writes the "id" value that getId returns and that clearCachedValues
     * removes.
     */
    void setId(String id) {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            sp.edit().putString("id", id).apply();
        }

    }

    public int getBrightnessValue() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_brightness_value);
            return sp.getInt(key, -1);
        } else {
            return -1;
        }
    }

    /**
     * Package-private; pairs with getFileSize.
     */
    void setFileSize(long fsize) {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            sp.edit().putLong("fsize", fsize).apply();
        }

    }

    public void setAutoFrameRate(boolean value) {
        putPreferenceByResId(R.string.key_pref_auto_frame_rate, Boolean.valueOf(value));
    }

    public void setResolution(String value) {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_resolution);
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * Removes "fsize", "id" and "last" in a single edit; removing a key that is absent has no
     * effect. "lrun" and the resource-keyed settings are left untouched.
     */
    public void clearCachedValues() {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            sp.edit().remove("fsize").remove("id").remove("last").apply();
        }
    }

    public void setFrate(boolean value) {
        putPreferenceByResId(R.string.key_pref_frate, Boolean.valueOf(value));
    }

    /**
     * Takes a boxed Boolean, so passing null removes the key instead of storing a value.
     */
    public void setBootVideo(Boolean value) {
        putPreferenceByResId(R.string.key_pref_brightness, value);
    }

    public void setBrightnessValue(int value) {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(R.string.key_pref_brightness_value);
            sp.edit().putInt(key, value).apply();
        }
    }

    /**
     * Nothing is written when preferences are unavailable or the resolved key is empty. A null
     * value removes the key, and any other value is stored as a boolean. For example,
     * putPreferenceByResId(R.string.key_pref_rgb, null) deletes the rgb entry.
     */
    private void putPreferenceByResId(int resId, Boolean value) {
        SharedPreferences sp = getPreferences();
        if(sp != null) {
            String key = this.contextRef.get().getString(resId);
            if(TextUtils.isEmpty(key)) {
                return;
            }

            if(value == null) {
                sp.edit().remove(key).apply();
            } else {
                sp.edit().putBoolean(key, value.booleanValue()).apply();
            }
        }

    }
}
