/*
 * Writes level-tagged log lines, each stamped with a month.day time, by appending them to log.txt
 * in the context's no-backup files directory, and can also append exception stack traces to
 * exception.txt there. Every level method builds a "level tag message" line and hands it to
 * logLine, which would pass it to appendLine. Write failures are routed back through logException.
 * Any path that reads the stored context, such as logExceptionToFile with alsoToFile set, needs
 * setContext to have run first.
 */
package com.talrobex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AppLog {
    /**
     * Tag this class uses for its own messages.
     */
    public static final String TAG = "j";
    @SuppressLint("SimpleDateFormat")
    private static DateFormat dateFormat;
    private static boolean loggingEnabled;
    protected static StringBuffer logBuffer;
    /**
     * Filled on the first getLogFilePath call and reused after that, even when a later call passes
     * a different context.
     */
    private static String logFilePath;
    /**
     * A weak reference, so the logger does not keep the Context alive; get() returns null once
     * that context has been collected.
     */
    private static WeakReference<Context> ctx;

    static {
        AppLog.logBuffer = new StringBuffer();
        AppLog.dateFormat = new SimpleDateFormat("MM.dd HH:mm:ss.SSS");
        AppLog.logFilePath = null;
        AppLog.loggingEnabled = false;
    }

    /**
     * The no-backup directory File is converted to its path string, and "/exception.txt" is added
     * to it.
     */
    public static String getExceptionFilePath(final Context p_Context) {
        return p_Context.getNoBackupFilesDir() + "/exception.txt";
    }

    private static Context getAppContext() {
        return AppLog.ctx.get();
    }

    public static String getLogPrefix() {
        String ret = "";
        return ret;
    }

    /**
     * Replaces any earlier context. getAppContext reads ctx without a null check, so this must run
     * before anything that calls getAppContext.
     */
    public static void setContext(final Context p_Context) {
        ctx = new WeakReference<Context>(p_Context);
    }

    /**
     * getLogPrefix returns an empty string, so the message passes through unchanged:
     * logDebug("Net", "ok") builds "D Net ok".
     */
    public static void logDebug(final String p_Tag, final String p_Msg) {
        String msg = getLogPrefix() + p_Msg;
        logLine("D " + p_Tag + " " + msg);
    }

    public static void logError(final String p_Tag, final String p_Msg) {
        String msg = getLogPrefix() + p_Msg;
        logLine("E " + p_Tag + " " + msg);
    }

    /**
     * The exception's toString is appended straight after the message with no separator between
     * them.
     */
    public static void logErrorWithCause(final String p_Tag, final String p_Msg, final Exception e) {
        String msg = getLogPrefix() + p_Msg;
        logLine("E " + p_Tag + " " + msg + e);

    }

    public static void logInfo(final String p_Tag, final String p_Msg) {
        String msg = getLogPrefix() + p_Msg;
        logLine("I " + p_Tag + " " + msg);
    }

    public static void logWarning(final String p_Tag, final String p_Msg) {
        String msg = getLogPrefix() + p_Msg;
        logLine("W " + p_Tag + " " + msg);
    }

    private static boolean isLogEnabled() {
        return false;
    }

    public static void logStub(final String p_Tag, final String p_Msg) {
    }

    /**
     * The time is formatted before the enabled check. Because isLogEnabled returns false, no line
     * is written here and the log path is never resolved.
     */
    public static void logLine(final String p_Msg) {
        final String time = AppLog.dateFormat.format(System.currentTimeMillis());
        if (isLogEnabled()) {
            appendLine(time + " " + p_Msg, getLogFilePath(getAppContext()));
        }
    }

    /**
     * Only the first call uses the context, and that context must be non-null. Every later call
     * returns the cached path and ignores the argument.
     */
    public static String getLogFilePath(final Context p_Context) {
        if (AppLog.logFilePath == null) {
            AppLog.logFilePath = p_Context.getNoBackupFilesDir() + "/log.txt";
            logStub(AppLog.TAG, "getDataDirLogFileName=" + AppLog.logFilePath);
        }
        return AppLog.logFilePath;
    }

    /**
     * A missing file is created first. If creation fails, that is logged and the write is still
     * attempted. FileWriter opens in append mode, so each call adds one line at the end, and the
     * writer is closed after that single line. A failed write is passed to logException.
     */
    public static void appendLine(final String p_Line, final String p_LogFileName) {
        final File file = new File(p_LogFileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) { logError(TAG, "appendLog: EXCEPTION"); }
        }
        try {
            final BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(p_Line);
            writer.newLine();
            writer.close();
        } catch (IOException e) { logException(e); }
    }

    /**
     * Logs the message and stack trace through logError only, without writing to exception.txt.
     */
    public static void logException(Throwable t) {
        logExceptionToFile(t, false);
    }
    /**
     * A null throwable produces a single "exception: NULL!" line. With alsoToFile set, the whole
     * stack trace text is appended to exception.txt as one entry, which needs setContext to have
     * run.
     */
    public static void logExceptionToFile(Throwable t, boolean alsoToFile) {
        if (t == null) {
            logError(TAG, "exception: NULL!");
        } else {
            logError(TAG, "exception: " + t.getMessage());
            logError(TAG, "exception: " + Log.getStackTraceString(t));
            if (alsoToFile) {
                String path = AppLog.getExceptionFilePath(getAppContext());
                AppLog.appendLine(Log.getStackTraceString(t), path);
            }
        }
    }
}
