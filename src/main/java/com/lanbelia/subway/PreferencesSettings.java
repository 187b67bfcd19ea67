/*
 * Reads and writes the app's values in the default SharedPreferences, with one getter and one
 * setter per key. Each setter uses commit, so the value is written before the setter returns.
 */
package com.lanbelia.subway;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings kept between runs: the version of the downloaded update, the update notice, the
 * downloaded file and the name of the current track.
 */
public class PreferencesSettings {

	private static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getLocalPackageVersionCode(Context context) {
		// Reads 0 until a downloaded package's version code has been stored.
		return getSettings(context).getInt("local_package_version_code", 0);
	}

	public static void setLocalPackageVersionCode(Context context, int versionCode) {
		getSettings(context).edit().putInt("local_package_version_code", versionCode).commit();
	}

	/**
	 * @return 0: no notice, 1: update available, 2: installed version below the supported one
	 */
	public static int isUpdateNotifyEnabled(Context context) {
		// Stored as an int code rather than a boolean, so the setter takes any of the three codes,
		// and the getter answers 0 when none was stored.
		return getSettings(context).getInt("update_notify_type", 0);
	}

	public static void setUpdateNotifyEnabled(Context context, int notifyType) {
		getSettings(context).edit().putInt("update_notify_type", notifyType).commit();
	}

	public static String getUpdateApkPath(Context context) {
		return getSettings(context).getString("update_apk_path", "");
	}

	public static void setUpdateApkPath(Context context, String path) {
		getSettings(context).edit().putString("update_apk_path", path).commit();
	}

	public static String getTrackName(Context context) {
		// MediaPlaybackService uses this value as the title of its playback notification.
		return getSettings(context).getString("track_name", "");
	}

	public static void setTrackName(Context context, String trackName) {
		getSettings(context).edit().putString("track_name", trackName).commit();
	}
}
