/*
 * Static wrapper over one private SharedPreferences file. init must run before any get or put,
 * because both fields stay null until then. Writes use apply and are saved in the background. A
 * missing string reads as empty, and a missing int reads as 0 or as the given default.
 */
package com.velvefen.customer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	public static void init(Context cx) {
		prefs = cx.getSharedPreferences("velvefen_customer", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public static void putString(String key, String value) {
		editor.putString(key, value).apply();
	}

	public static String getString(String key) {
		return prefs.getString(key, "");
	}

	public static void putInt(String key, int value) {
		editor.putInt(key, value).apply();
	}

	public static int getInt(String key) {
		return getIntWithDefault(key, 0);
	}
	public static int getIntWithDefault(String key, int def) {
		return prefs.getInt(key, def);
	}
}
