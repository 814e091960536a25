package com.talrobex.amltester;

import android.content.res.Resources;

/**
 * Turns a status code, which is a string resource id, into its text.
 */
public class MessageResolver {

    public static String getMessage(Resources res, int code) {
        try {
            return res.getString(code);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
