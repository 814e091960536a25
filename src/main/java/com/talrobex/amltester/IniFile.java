/*
 * Loads a text file into two views: the raw lines and an insertion-ordered key-to-value map.
 * Callers read and change values through the map, and save writes the lines back with only changed
 * values rewritten. A dirty flag tracks edits made through value(key, v) until the next load or a
 * successful save. readPrefs and writePrefs copy every entry between the map and
 * SharedPreferences.
 */
package com.talrobex.amltester;

import android.content.SharedPreferences;

import com.talrobex.common.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A "key=value" ini file. Comments ('#', ';'), section lines and key order are kept on save; keys
 * that were not in the file are appended.
 */
public class IniFile {

    private static final String TAG = IniFile.class.getSimpleName();

    /**
     * Every line read, comments included. save walks these lines to keep the file's layout.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Keys are kept in first-seen order, and save appends new keys in this order after the
     * existing lines.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private boolean changed;

    /**
     * Returns null for blank, comment and section lines, and for lines that have no '=' or start
     * with it. Otherwise it returns the trimmed text before the first '=', e.g. "  mode = auto"
     * gives "mode".
     */
    private static String keyOf(String line) {
        String s = line.trim();
        int eq = s.indexOf('=');
        if (s.isEmpty() || s.charAt(0) == '#' || s.charAt(0) == ';' || s.charAt(0) == '[' || eq <= 0)
            return null;
        return s.substring(0, eq).trim();
    }

    /**
     * Takes everything after the first '=' and trims it, so "a = b=c" gives "b=c".
     */
    private static String valueOf(String line) {
        return line.substring(line.indexOf('=') + 1).trim();
    }

    /**
     * State is cleared first, so a failed read leaves only the lines read before the error. A
     * repeated key keeps its first position in the map but takes the last value.
     */
    public boolean load(File file) {
        lines.clear();
        values.clear();
        changed = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                String key = keyOf(line);
                if (key != null)
                    values.put(key, valueOf(line));
            }
            return true;
        } catch (IOException e) {
            AppLog.logErrorWithCause(TAG, "load: " + file, e);
            return false;
        }
    }

    public boolean save(File file) {
        StringBuilder sb = new StringBuilder();
        Set<String> written = new HashSet<>();
        for (String line : lines) {
            String key = keyOf(line);
            // Lines whose value is unchanged are written back as they were.
            if (key != null && !values.get(key).equals(valueOf(line)))
                line = key + "=" + values.get(key);
            // A rewritten line loses its original spacing, e.g. "mode = auto" changed to manual
            // becomes "mode=manual". values.get is never null here, because load put every key it
            // found in lines into the map.
            if (key != null)
                written.add(key);
            sb.append(line).append('\n');
        }
        // Keys added since load, such as ones copied in by readPrefs, go after all the original
        // lines.
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!written.contains(e.getKey()))
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        // The whole text is built first and written in one go, and every line ends with '\n'.
        try (Writer writer = new FileWriter(file)) {
            writer.write(sb.toString());
        } catch (IOException e) {
            AppLog.logErrorWithCause(TAG, "save: " + file, e);
            return false;
        }
        // changed is reset only after the write succeeds.
        changed = false;
        return true;
    }

    public String value(String key, String def) {
        String v = values.get(key);
        return v != null ? v : def;
    }

    /**
     * Stores String.valueOf(v), so null becomes "null" and 5 becomes "5". Setting the same text
     * again leaves changed as it was.
     */
    public void value(String key, Object v) {
        String s = String.valueOf(v);
        if (!s.equals(values.get(key))) {
            values.put(key, s);
            changed = true;
        }
    }

    /**
     * An absent key gives def. Any present value other than "true", in any letter case, reads as
     * false; for example "1" is false.
     */
    public boolean getBoolean(String key, boolean def) {
        String v = values.get(key);
        return v != null ? Boolean.parseBoolean(v) : def;
    }

    /** Copies every preference into the ini; booleans become "true" or "false". */
    public void readPrefs(SharedPreferences prefs) {
        // A preference whose text already matches the stored value leaves changed unset.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            value(e.getKey(), (Object) e.getValue());
        }
    }

    /** Copies the ini values into the preferences; "true" and "false" are stored as booleans. */
    public void writePrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String v = e.getValue();
            // Only the exact lowercase "true" and "false" become booleans, so "True" or a number
            // stays a string.
            if ("true".equals(v) || "false".equals(v))
                editor.putBoolean(e.getKey(), Boolean.parseBoolean(v));
            else
                editor.putString(e.getKey(), v);
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public boolean isChanged() {
        return changed;
    }
}
