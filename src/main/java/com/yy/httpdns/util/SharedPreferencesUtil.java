/*
 * Stores, reads and wipes string values in one private SharedPreferences file named by FILE_NAME,
 * fetching that file from the supplied Context on every call. Writes use commit, so they finish
 * synchronously before the method returns.
 */
package com.yy.httpdns.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * SharedPreferences helper for HTTPDNS cache data
 */
public class SharedPreferencesUtil {
    public static final String TAG = "SharedPreferencesUtil";

    // SharedPreferences file name
    public final static String FILE_NAME = "android-HttpDns";

    public static void put(Context context, String key, String ip) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, ip);
        // commit writes to disk before returning, so a later get on any Context sees the stored
        // value.
        editor.commit();
        Log.i(TAG, "SharedPreferences put key:" + key + " ip:" + ip);
    }

    public static String get(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns null when the key was never stored or has been removed by clear.
        return preferences.getString(key, null);
    }

    public static void clear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this file, not only the ones written through put.
        editor.clear();
        editor.commit();
        Log.i(TAG, "clear SharedPreferences");
    }

}
