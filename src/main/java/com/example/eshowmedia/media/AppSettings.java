/*
 * Reads and writes three values in the private SharedPreferences file app_settings, looked up
 * through the application context on every call. Writes use apply, so later reads see them at once
 * while the disk write happens in the background. isMediaScanned combines the two flags into one
 * answer.
 */
package com.example.eshowmedia.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.eshowmedia.MainApplication;

/**
 * The app's settings, kept in SharedPreferences so they outlive a restart.
 */
public class AppSettings {
	private static final String PREFERENCES = "app_settings";
	private static final String KEY_RESOLUTION = "resolution";
	private static final String KEY_STORAGE_GRANTED = "storage_granted";
	private static final String KEY_MEDIA_LIBRARY_MODE = "media_library_mode";

	private static AppSettings instance;

	private AppSettings() {
	}

	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private SharedPreferences preferences() {
		// Not cached; every call fetches the preferences through MainApplication's context.
		return MainApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Index into dimens_video_spinner: 0 is 720P, 1 is 1080P.
	 */
	public int getResolution() {
		// 0 when never set.
		return preferences().getInt(KEY_RESOLUTION, 0);
	}

	public void setResolution(int resolution) {
		preferences().edit().putInt(KEY_RESOLUTION, resolution).apply();
	}

	public void setStorageGranted(boolean granted) {
		preferences().edit().putBoolean(KEY_STORAGE_GRANTED, granted).apply();
	}

	/**
	 * Set as the media library opens with the permissions already held; the library lists the
	 * media store once this or the storage grant is set.
	 */
	public void setMediaLibraryMode(boolean on) {
		preferences().edit().putBoolean(KEY_MEDIA_LIBRARY_MODE, on).apply();
	}

	/**
	 * True if either flag was ever saved as true; both default to false.
	 */
	public boolean isMediaScanned() {
		return preferences().getBoolean(KEY_MEDIA_LIBRARY_MODE, false)
				|| preferences().getBoolean(KEY_STORAGE_GRANTED, false);
	}
}
