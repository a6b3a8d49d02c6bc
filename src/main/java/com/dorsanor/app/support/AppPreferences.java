/*
 * Single shared wrapper over one private SharedPreferences file. getInstance hands out the cached
 * object and replaces it only when a different application context is passed. Writes go through
 * apply, so they are queued to disk and not waited for. The version is stored as the versionName
 * string and read back as a float.
 */
package com.dorsanor.app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * App-wide settings kept in the shared preferences file "app_preferences", so they survive
 * restarts: the values callers store by key (the theme) and the app version seen last.
 */
public class AppPreferences {

	private static final String PREFS_NAME = "app_preferences";
	private static final String KEY_APP_VERSION = "app_version";

	private static AppPreferences instance = null;

	private SharedPreferences prefs = null;
	private Context context = null;

	private AppPreferences(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Holds the application context, so any context may be passed. A new application (a test
	 * run's, for one) gets a new instance rather than the last one's preferences.
	 */
	public static synchronized AppPreferences getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new AppPreferences(appContext);
		}
		return instance;
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	/**
	 * The version stored last by storeCurrentVersion; 0 before any is stored.
	 */
	public float getAppVersion() {
		try {
			// A versionName such as "1.2" parses to 1.2. One that is not a plain number, such as
			// "1.2.3", throws and is returned as 0.
			return Float.parseFloat(prefs.getString(KEY_APP_VERSION, "0"));
		}
		catch (NumberFormatException ex) {
			return 0F;
		}
	}

	/**
	 * Stores the manifest's versionName; nothing is stored when the package cannot be read.
	 */
	public void storeCurrentVersion() {
		String version = versionName(context);
		if (version != null) {
			prefs.edit().putString(KEY_APP_VERSION, version).apply();
		}
	}

	/**
	 * The manifest's versionName, or null when the package cannot be read.
	 */
	static String versionName(Context context) {
		try {
			// Flag 0 asks for no extra package details; only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}
}
