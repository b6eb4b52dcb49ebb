/*
 * Formats a duration and a byte count as short texts. Locale.US keeps the digits and the decimal
 * point the same on every device.
 */
package com.example.eshowmedia.media;

import java.util.Locale;

/**
 * Texts the media library shows for a video's duration and size.
 */
public class FormatUtils {

	/**
	 * Milliseconds as "M:SS", or "H:MM:SS" from one hour on.
	 */
	public static String formatDuration(long millis) {
		// Cut down to whole seconds, e.g. 61999 ms gives 61 s, which prints "1:01".
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			// Example: 3725000 ms gives 3725 s, which prints "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Bytes as B, KB, MB or GB, with one decimal above bytes.
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = {"KB", "MB", "GB"};
		// Example: 1536 bytes gives 1.5 and prints "1.5 KB"; 5242880 bytes is divided twice and
		// prints "5.0 MB".
		double size = bytes / 1024.0;
		int unit = 0;
		// Stops at GB, so larger sizes stay in GB, e.g. 2 TiB prints "2048.0 GB".
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, units[unit]);
	}
}
