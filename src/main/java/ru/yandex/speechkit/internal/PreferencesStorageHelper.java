/*
 * Reads and writes string settings in one private SharedPreferences file. A missing key reads as
 * an empty string, and each write is committed synchronously before setString returns.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesStorageHelper {
	static final String TAG = "SpeechKit";
	static final String PREFERENCES_FILE_NAME = "ru.yandex.speechkit";
	
	public static String getString(Context ctx, String param) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString(param, "");
	}
	
	public static void setString(Context ctx, String param, String val) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putString(param, val); 
		settingsEditor.commit();
	}
}
