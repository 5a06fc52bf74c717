/*
 * Keeps GUI flags in static fields shared by the whole process and stores the chosen recognition
 * language in a private SharedPreferences file named by the app package plus a fixed suffix.
 * putLanguage and getLanguage build the same file name and key, so each reads what the other
 * wrote.
 */
package ru.yandex.speechkit.gui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ru.yandex.speechkit.gui.ResourceRegistery;

public class ConfigUtil {

    public static boolean isTablet = false;
    public static boolean isDebug = false;
    public static boolean showPartialResults;
    public static boolean showResultsList;

    private static final String SPEECH_KIT_PREFS_SUFFIX = "_ru.yandex.speechkit.preferences";
    private static final String LANGUAGE_PREFS_KEY = "gui_recognition_language";

    public static void setDeviceType(final Context ctx) {
        final ResourceRegistery R = ResourceRegistery.getInstance();
        // isTablet stays false until this is called; the bool resource id is looked up by name
        // through the registry.
        isTablet = ctx.getResources().getBoolean(R.get("bool", "ysk_is_tablet"));
    }

    public static void putLanguage(final Context ctx, final String language) {
        final SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + SPEECH_KIT_PREFS_SUFFIX, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LANGUAGE_PREFS_KEY, language);
        // commit writes synchronously, so a getLanguage right after sees the new value.
        editor.commit();
    }

    public static String getLanguage(final Context ctx) {
        // Null when no language has been stored yet.
        return ctx.getSharedPreferences(ctx.getPackageName() + SPEECH_KIT_PREFS_SUFFIX, Context.MODE_PRIVATE).getString(LANGUAGE_PREFS_KEY, null);
    }

    public static void debugLog(String tag, String message) {
        if (isDebug) {
            Log.d(tag, message);
        }
    }
}
