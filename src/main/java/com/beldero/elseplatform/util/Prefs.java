/*
 * Gives typed save and read helpers for app settings stored under the key constants declared here.
 * These include flags for whether tips or swipe hints were shown and the chosen map type. Each
 * save opens the file, puts one key and commits it synchronously before returning. Each read gives
 * back a fixed or caller-chosen default when the key is absent.
 */
package com.beldero.elseplatform.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;

/**
 * Every value lives in one SharedPreferences file named PREFS_NAME, opened with MODE_PRIVATE.
 */
public class Prefs {

	public static final String PREFS_NAME = "ElsePrefsFile";
    public static final String ELSE_TELL_FRIENDS_SHOWED = "ELSE_TELL_FRIENDS_SHOWED";
    public static final String ELSE_MAP_TYPE = "ELSE_MAP_TYPE";
    public static final String ELSE_SEARCH_SWIPE_SHOWED = "ELSE_SEARCH_SWIPE_SHOWED";
    public static final String ELSE_INVITE_SWIPE_SHOWED = "ELSE_INVITE_SWIPE_SHOWED";
    public static final String ELSE_MAP_TIP_PROFILE_SHOWED = "ELSE_MAP_TIP_PROFILE_SHOWED";

	public static void saveStringValue(Context context, String value, String key) {
		SharedPreferences sharedPrefs = Prefs.getSharedPrefs(context);

		SharedPreferences.Editor ed = sharedPrefs.edit();
		// commit() writes on the calling thread and returns a success flag, which is ignored here.
		ed.putString(key, value).commit();
	}

	public static String getStringValue(Context context, String key) {
		// A missing key reads as null.
		return Prefs.getSharedPrefs(context).getString(key, null);
	}

	public static void saveBooleanValue(Context context, Boolean value, String key) {
		SharedPreferences sharedPrefs = Prefs.getSharedPrefs(context);

		SharedPreferences.Editor ed = sharedPrefs.edit();
		// The Boolean is unboxed for putBoolean, so a null value throws NullPointerException.
		ed.putBoolean(key, value).commit();
	}

	public static SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static Boolean getBooleanValue(Context context, String key) {
		// An unset flag reads as false.
		return getSharedPrefs(context).getBoolean(key, false);
	}

	/**
	 * The caller picks the value returned when the key has never been saved.
	 */
	public static Boolean getBooleanValue(Context context, String key, boolean defaultVal) {
		return getSharedPrefs(context).getBoolean(key, defaultVal);
	}

	public static void saveIntValue(Context context, int value, String key) {
		SharedPreferences sharedPrefs = Prefs.getSharedPrefs(context);

		SharedPreferences.Editor ed = sharedPrefs.edit();
		ed.putInt(key, value).commit();
	}

	public static int getIntvalue(Context context, String key) {
		// A missing key reads as 0.
		return Prefs.getSharedPrefs(context).getInt(key, 0);
	}

    /**
     * Unlike getIntvalue, an unsaved map type falls back to the hybrid map, not 0.
     */
    public static int getMapType(Context context) {
        return Prefs.getSharedPrefs(context).getInt(Prefs.ELSE_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID);
    }
}
