/*
 * Single no-argument callback a listener implements to receive a timeout.
 */
package com.example.eshowmedia.camera;

public interface OnTimeoutListener {
	public void onTimeout();
}
