/*
 * Application class that, at process start, stores the application context in a static field and
 * sets StrictMode policies. It forces the resource locale to Chinese when the system language is
 * Chinese and to English otherwise, then starts MediaService. It also keeps a static list of
 * activities so that all instances of a class can be finished together.
 */
package com.example.eshowmedia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.StrictMode;

import com.example.eshowmedia.device.MediaService;

import java.util.ArrayList;
import java.util.Locale;

public class MainApplication extends Application {
	public static Context appContext;

	public static Context getAppContext() {

		return appContext;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		appContext = getApplicationContext();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// penaltyDeath ends the process when a leaked SQLite object is detected.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());

		Resources res = getResources();
		Configuration config = res.getConfiguration();
		String language = Resources.getSystem().getConfiguration().locale
				.getLanguage();
		// Locale.CHINESE and Locale.CHINA share the language "zh". A "zh" system keeps an app
		// config already in zh and switches any other app config to Chinese, while a "fr" system
		// gets English.
		if (language.equalsIgnoreCase(Locale.CHINESE.getLanguage())
				|| language.equalsIgnoreCase(Locale.CHINA.getLanguage())) {

			if (!config.locale.getLanguage().equalsIgnoreCase(
					Locale.CHINESE.getLanguage())) {
				config = new Configuration();
				config.locale = Locale.CHINESE;
				res.updateConfiguration(config, getResources().getDisplayMetrics());
			}
		} else {

			config = new Configuration();
			config.locale = Locale.ENGLISH;
			res.updateConfiguration(config, getResources().getDisplayMetrics());
		}
		startService(new Intent(getApplicationContext(), MediaService.class));
	}

	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes each listed activity whose class is exactly clazz, not a subclass. Entries leave
	 * the list only through removeActivity.
	 */
	public static void finishActivity(Class<?> clazz) {
		for (int i = 0; i < activities.size(); i++) {
			Activity activity = activities.get(i);
			if (activity.getClass().equals(clazz)) {
				activity.finish();
			}
		}

	}

}
