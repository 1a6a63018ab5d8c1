/*
 * Thin helpers over Android SharedPreferences that open a named file in private mode on every call
 * and read or write one key. Writers use commit, so each write finishes on disk before returning
 * and blocks the calling thread. The commit result is only logged, never returned. Most accessors
 * are package-private for the settings classes in this package, while the public pair stores the
 * app version string in its own preference file.
 */
package com.sec.android.usb.audio.db.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.android.usb.audio.util.SLog;

public class SharedPreferenceUtil {

    private final static String TAG = "SharedPreferenceUtil";

    /**
     * File and key for the stored app version, kept apart from the feature setting files.
     */
    private static final String PREFERENCE_APPLICATION_VERSION = "preference_application_version";
    private static final String PREFERENCE_APPLICATION = "preference_application";


    static void putLong(Context context, String PREFERENCE_FILE, String key,
                        long value) {
        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCE_FILE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        // Only a failed commit is logged here; a successful write stays silent.
        if (!editor.commit()) {
            SLog.d(TAG, "putBoolean(\t" + key + "\t,\t" + value + " \t)\tFail");
        }
    }

    static void putBoolean(Context context, String PREFERENCE_FILE, String key,
                           boolean value) {
        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCE_FILE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        if (editor.commit()) {
            SLog.d(TAG, "putBoolean(\t" + key + "\t,\t" + value + " \t)\tSucess");
        } else {
            SLog.d(TAG, "putBoolean(\t" + key + "\t,\t" + value + " \t)\tFail");
        }
    }

    static void putString(Context context, String PREFERENCE_FILE, String key,
                          String value) {
        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCE_FILE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        if (editor.commit()) {
            SLog.d(TAG, "putString(\t" + key + "\t,\t" + value + " \t)\tSucess");
        } else {
            SLog.d(TAG, "putString(\t" + key + "\t,\t" + value + " \t)\tFail");
        }
    }

    static void putInt(Context context, String PREFERENCE_FILE, String key,
                       int value) {
        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCE_FILE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        if (editor.commit()) {
            SLog.d(TAG, "putInt(\t" + key + "\t,\t" + value + " \t)\tSucess");
        } else {
            SLog.d(TAG, "putInt(\t" + key + "\t,\t" + value + " \t)\tFail");
        }
    }

    static void removeString(Context context, String PREFERENCE_FILE,
                             String key) {
        SharedPreferences pref = context
                .getSharedPreferences(PREFERENCE_FILE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // remove deletes the key whatever type was stored under it, so this also clears boolean,
        // int and long entries.
        editor.remove(key);
        if (editor.commit()) {
            SLog.d(TAG, "remove(\t" + key + "\t)\tSucess");
        } else {
            SLog.d(TAG, "remove(\t" + key + "\t)\tFail");
        }
    }

    static boolean getBoolean(Context context, String PREFERENCE_FILE, String key) {
        // Shorthand for the four-argument form, with false as the default for a missing key.
        return getBoolean(context, PREFERENCE_FILE, key, false);
    }

    static boolean getBoolean(Context context, String PREFERENCE_FILE,
                              String key, boolean defaultValue) {

        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        // A key stored with another type makes SharedPreferences throw ClassCastException instead
        // of returning the default.
        return settings.getBoolean(key, defaultValue);
    }

    static long getLong(Context context, String PREFERENCE_FILE, String key) {

        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        // A missing key reads as 0, so it cannot be told apart from a stored 0.
        return settings.getLong(key, 0);
    }

    static String getString(Context context, String PREFERENCE_FILE, String key) {

        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        // A missing key reads as an empty string rather than null.
        return settings.getString(key, "");
    }

    static int getInt(Context context, String PREFERENCE_FILE, String key) {
        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        // A missing key reads as -1, so a stored -1 cannot be told apart from no value; the
        // overload below lets the caller choose another default.
        return settings.getInt(key, -1);
    }

    static int getInt(Context context, String PREFERENCE_FILE, String key,
                      int defaultValue) {
        SharedPreferences settings = context
                .getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }


    public static String getSwVersion(Context context) {
        // Returns an empty string until setSwVersion has stored a version.
        return getString(context, PREFERENCE_APPLICATION, PREFERENCE_APPLICATION_VERSION);
    }

    public static void setSwVersion(Context context, String version) {
        // Stores synchronously via putString; a failed commit is only logged.
        putString(context, PREFERENCE_APPLICATION, PREFERENCE_APPLICATION_VERSION, version);
    }


}
