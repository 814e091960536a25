package com.talrobex.amltester;

import android.content.Context;

import com.talrobex.common.AppLog;
import com.talrobex.common.SystemUtils;

import java.io.File;

import lib.root.shell.RootShell;

/**
 * The AFR daemon's files in the app's files directory, their install from the raw resources and
 * the daemon process, which runs as root.
 */
public class IniConfig {

    private static final String TAG = IniConfig.class.getSimpleName();

    public final File iniFile;
    public final File daemonFile;

    public IniConfig(Context context) {
        iniFile = new File(context.getFilesDir(), "afrd.ini");
        daemonFile = new File(context.getFilesDir(), "afrd");
    }

    public String installIni(Context context) {
        if (!SystemUtils.copyRawResource(context, R.raw.afrd_ini, iniFile))
            return "cannot write " + iniFile;
        return "";
    }

    public String installDaemon(Context context) {
        if (!SystemUtils.copyRawResource(context, R.raw.afrd, daemonFile))
            return "cannot write " + daemonFile;
        if (!daemonFile.setExecutable(true, false))
            return "cannot make " + daemonFile + " executable";
        return "";
    }

    // The last character in brackets keeps the pattern from matching the shell running pgrep.
    private String daemonPattern() {
        String path = daemonFile.getAbsolutePath();
        return "'" + path.substring(0, path.length() - 1) + "[" + path.charAt(path.length() - 1) + "]( |$)'";
    }

    public void startDaemon() {
        AppLog.logDebug(TAG, "startDaemon");
        // Detached from the shell's output, so the command returns while the daemon keeps running.
        RootShell.getInstance().runCommand(daemonFile.getAbsolutePath() + " " + iniFile.getAbsolutePath()
                + " </dev/null >/dev/null 2>&1 &");
    }

    public boolean isDaemonRunning() {
        return RootShell.getInstance().runCommand("pgrep -f " + daemonPattern()).b();
    }

    public void stopDaemon() {
        AppLog.logDebug(TAG, "stopDaemon");
        RootShell.getInstance().runCommand("kill $(pgrep -f " + daemonPattern() + ")");
    }
}
