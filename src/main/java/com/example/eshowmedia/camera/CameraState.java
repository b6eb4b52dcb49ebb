/*
 * Defines the operations a camera state object handles: preview surface lifecycle, photo and video
 * capture, zoom, effects and tap-to-focus. A controller can forward each call to whichever state
 * is current.
 */
package com.example.eshowmedia.camera;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface CameraState {
	public void onPreviewCreated(SurfaceHolder holder, float ratio);
	public void setPreviewSurface(Surface surface, float ratio);
	public void startPreview(SurfaceHolder holder, float ratio);
	public void onPreviewDestroyed(SurfaceHolder holder, float ratio);
	public void updatePreview(SurfaceHolder holder, float ratio);
	public void resume();
	public void release();
    public void takePhoto();
    public void capturePhoto(boolean recording, long maxLength);
    public void startVideo();
    public void setZoom(float zoom, int type);
    public void setEffect(String effectString);
    public void focusAt(float x, float y, CameraHandler.FocusCallback callback);
}
