/*
 * Reads the full display size in pixels from the window manager's default display.
 */
package com.example.eshowmedia.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
	/**
	 * getRealMetrics needs API 17 and reports the full display, including areas under the system
	 * bars.
	 */
	@TargetApi(17)
	private static Pair<Integer, Integer> readScreenSize(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// The real metrics follow the current rotation, so width and height swap when the device
		// turns.
		display.getRealMetrics(displayMetrics);
		return new Pair<>(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * The pair holds width first, then height, in pixels.
	 */
	public static Pair<Integer, Integer> getScreenSize(Context context) {
		return readScreenSize(context);
	}
}
