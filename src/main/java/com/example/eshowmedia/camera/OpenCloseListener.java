/*
 * Paired no-argument callbacks letting one listener hear open and close events.
 */
package com.example.eshowmedia.camera;

public interface OpenCloseListener {
	public void onOpen();
	public void onClose();
}
