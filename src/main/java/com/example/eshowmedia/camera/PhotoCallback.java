/*
 * Callback pair: one receives a taken bitmap, the other its saved path with the bitmap.
 */
package com.example.eshowmedia.camera;

import android.graphics.Bitmap;

public interface PhotoCallback {
	public void onPictureTaken(Bitmap bitmap);
	public void onPictureSaved(String path,Bitmap bitmap);
}
