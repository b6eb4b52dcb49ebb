/*
 * Paired no-argument callbacks a listener implements for recorder start and stop.
 */
package com.example.eshowmedia.camera;

public interface RecorderListener {
	public void onStart();
	public void onStop();
}
