/*
 * Single no-argument callback for signalling cancellation to a listener.
 */
package com.example.eshowmedia.camera;

public interface OnCancelListener {
	public void onCancel();
}
