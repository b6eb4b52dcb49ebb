/*
 * Single no-argument callback a listener implements to hear of readiness.
 */
package com.example.eshowmedia.camera;

public interface OnReadyListener {
	public void onReady();
}
