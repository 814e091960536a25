/*
 * Builds a mount command that remounts /system with the ro or rw option and passes it to d.a().a.
 * isSuccessful requires b() to be true and a() to be null or empty.
 */
package com.talrobex.common;

import android.text.TextUtils;

import b.b.a.a.c;
import b.b.a.d;

public class SystemRemount {
	public static c remountReadOnly() {
		return d.a().a(String.format(
				"mount -o remount,r%s /system", "o"));
	}

	public static c remountReadWrite() {
		return d.a().a(String.format(
				"mount -o remount,r%s /system", "w"));
	}

	public static boolean isSuccessful(c cmdres) {
		return cmdres.b() && TextUtils.isEmpty(cmdres.a());
	}
}
