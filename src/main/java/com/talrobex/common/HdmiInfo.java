/*
 * Reads HDMI capabilities and monitor identity from the sysfs files of the HDMI transmitter
 * directory. These cover the display modes, with the native one marked by '*', the audio and
 * deep-colour caps, 3D support and the raw EDID. The EDID text is parsed from hex into bytes and
 * decoded according to the EDID layout into the manufacturer letters, the monitor name and the
 * manufacture week and year. Each EDID getter reads and parses the file again.
 */
package com.talrobex.common;

import android.text.TextUtils;

import java.util.ArrayList;

public class HdmiInfo {
    private static final String DIR = "/sys/class/amhdmitx/amhdmitx0/";

    public static String getDisplayCaps() {
        return SystemUtils.readFileContent(DIR + "disp_cap");
    }

    public static ArrayList<String> getDisplayModes() {
        ArrayList<String> modes = new ArrayList<>();
        // Each non-blank line, trimmed, is one mode, so an empty file gives an empty list.
        for (String line : getDisplayCaps().split("\n")) {
            if (!line.trim().isEmpty()) {
                modes.add(line.trim());
            }
        }
        return modes;
    }

    /**
     * The first mode ending with '*' is the native one and is returned without the star, e.g.
     * "1080p60hz*" gives "1080p60hz". Returns "" when no mode is marked.
     */
    public static String getNativeMode() {
        for (String mode : getDisplayModes()) {
            if (mode.endsWith("*")) {
                return mode.substring(0, mode.length() - 1);
            }
        }
        return "";
    }

    /**
     * Returns the first listed mode, with the star removed, that differs from the current one.
     * Returns "" when every mode equals the current one.
     */
    public static String getNonNativeMode() {
        String current = SystemUtils.readDisplayMode().trim();
        for (String mode : getDisplayModes()) {
            mode = mode.replace("*", "");
            if (!mode.equals(current)) {
                return mode;
            }
        }
        return "";
    }

    public static String getAudioCaps() {
        return SystemUtils.readFileContent(DIR + "aud_cap").trim();
    }

    public static String getDeepColorCaps() {
        // Caps spread over several lines are joined on one line with ", ".
        return SystemUtils.readFileContent(DIR + "dc_cap").trim().replace("\n", ", ");
    }

    public static boolean supports3d() {
        return SystemUtils.readFile(DIR + "support_3d", 1).startsWith("1");
    }

    private static byte[] readEdid() {
        // Every non-hex character, spaces and newlines included, is dropped, and each pair of
        // digits becomes one byte. For example "00 ff" gives {0x00, (byte) 0xff}, and a trailing
        // odd digit is ignored.
        String hex = SystemUtils.readFileContent(DIR + "rawedid").replaceAll("[^0-9a-fA-F]", "");
        byte[] edid = new byte[hex.length() / 2];
        for (int i = 0; i < edid.length; i++) {
            edid[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return edid;
    }

    public static String getBrandName() {
        byte[] edid = readEdid();
        if (edid.length < 10) {
            return "";
        }
        // Bytes 8 and 9 hold three 5-bit letters, with 1 meaning 'A'. For example 0x0443 splits
        // into 00001 00010 00011, which gives "ABC".
        int id = ((edid[8] & 0xff) << 8) | (edid[9] & 0xff);
        return "" + (char) ('A' - 1 + ((id >> 10) & 0x1f)) + (char) ('A' - 1 + ((id >> 5) & 0x1f))
                + (char) ('A' - 1 + (id & 0x1f));
    }

    public static String getProductName() {
        byte[] edid = readEdid();
        // The four 18-byte descriptors start at 54, 72, 90 and 108, and a short EDID checks only
        // the ones that fit. A descriptor with two leading zero bytes and tag 0xFC holds the
        // monitor name: up to 13 bytes from off+5, cut at the newline that ends a shorter name.
        for (int off = 54; off + 18 <= Math.min(edid.length, 126); off += 18) {
            if (edid[off] == 0 && edid[off + 1] == 0 && (edid[off + 3] & 0xff) == 0xFC) {
                String name = SystemUtils.bytesToCString(edid, off + 5, 13);
                int end = name.indexOf('\n');
                return (end >= 0 ? name.substring(0, end) : name).trim();
            }
        }
        return "";
    }

    public static int getManufactureYear() {
        byte[] edid = readEdid();
        // Byte 17 counts years from 1990. Returns 0 when the EDID is too short.
        return edid.length > 17 ? (edid[17] & 0xff) + 1990 : 0;
    }

    public static int getManufactureWeek() {
        byte[] edid = readEdid();
        // Byte 16 is the week number. Returns 0 when the EDID is too short.
        return edid.length > 16 ? edid[16] & 0xff : 0;
    }

    public static String getDebugDump() {
        StringBuilder sb = new StringBuilder();
        for (String name : new String[]{"disp_cap", "aud_cap", "dc_cap", "support_3d", "rawedid"}) {
            String text = SystemUtils.readFileContent(DIR + name);
            // Empty files are left out. Each entry is the file name, a colon and a newline,
            // followed by the raw text as read.
            if (!TextUtils.isEmpty(text)) {
                sb.append(name).append(":\n").append(text);
            }
        }
        return sb.toString();
    }
}
