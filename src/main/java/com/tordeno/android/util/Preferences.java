/*
 * Wraps the app's private "settings" SharedPreferences file in static helpers. Every getter opens
 * the file through get. Every setter or delete builds a fresh Editor, applies one change and
 * commits it.
 */
package com.tordeno.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Preferences {
	public static void delete(Context context, String key) {
		Editor editor = getEditor(context);
		editor.remove(key);
		// commit writes to storage before returning on the calling thread, and its boolean result
		// is dropped.
		editor.commit();
	}

	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	public static Editor getEditor(Context context) {
		SharedPreferences prefs = get(context);
		return prefs.edit();
	}
	
	public static int getInt(Context context, String key) {
		SharedPreferences prefs = get(context);
		// A missing key reads as 0, so a stored 0 and an absent key look the same; getLong does
		// likewise and getString gives "".
		return prefs.getInt(key, 0);
	}
	
	public static long getLong(Context context, String key) {
		SharedPreferences prefs = get(context);
		return prefs.getLong(key, 0);
	}
	
	public static String getString(Context context, String key) {
		SharedPreferences prefs = get(context);
		return prefs.getString(key, "");
	}
	
	public static void putInt(Context context, String key, int value) {
		Editor editor = getEditor(context);
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void putLong(Context context, String key, long value) {
		Editor editor = getEditor(context);
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void putString(Context context, String key, String value) {
		Editor editor = getEditor(context);
		editor.putString(key, value);
		editor.commit();
	}
}
