/*
 * Holds the CameraState that JCameraView forwards every gesture and surface event to. It starts at
 * a PreviewState and changes only through setState. The idle and record states are separate
 * ReviewState objects that behave alike: they ignore capture, zoom, focus and effect calls, but
 * still pass on the recording surface, stop the preview when the surface goes away, and release
 * the camera on pause. Leaving review is up to the view, whose backToPreview sets the preview
 * state again.
 */
package com.example.eshowmedia.camera;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * 功能：JCameraView的状态机：预览状态，以及拍照后、录像后等待确认的状态
 * */
class PreviewUi {
	private final JCameraView view;
	private final CameraState previewState;
	private final CameraState idleState;
	private final CameraState recordState;
	private CameraState state;

	PreviewUi(JCameraView view) {
		this.view = view;
		// PreviewState gets this controller, so it can move the view to another state.
		previewState = new PreviewState(this);
		idleState = new ReviewState();
		recordState = new ReviewState();
		// Each new view starts in the preview state.
		state = previewState;
	}

	JCameraView getView() {
		return view;
	}

	SurfaceHolder getPreviewHolder() {
		return view.getPreviewHolder();
	}

	CameraState getState() {
		return state;
	}

	void setState(CameraState state) {
		this.state = state;
	}

	CameraState getPreviewState() {
		return previewState;
	}

	/**
	 * After a photo: the picture is shown until it is confirmed or cancelled.
	 */
	CameraState getIdleState() {
		return idleState;
	}

	/**
	 * After a video: its first frame is shown until it is confirmed or cancelled.
	 */
	CameraState getRecordState() {
		return recordState;
	}

	/**
	 * While a result is shown the camera takes no new picture or video; it is still released
	 * with the screen.
	 */
	private static class ReviewState implements CameraState {
		public void onPreviewCreated(SurfaceHolder holder, float ratio) {
		}

		public void setPreviewSurface(Surface surface, float ratio) {
			// Keeps the recording surface current even during review, so a recording started after
			// returning to preview has it.
			CameraHandler.getInstance().setPreviewSurface(surface, ratio, null);
		}

		public void startPreview(SurfaceHolder holder, float ratio) {
		}

		public void onPreviewDestroyed(SurfaceHolder holder, float ratio) {
			// CameraHandler.updatePreview only stops the preview; the camera stays open.
			CameraHandler.getInstance().updatePreview(holder, ratio);
		}

		public void updatePreview(SurfaceHolder holder, float ratio) {
		}

		public void resume() {
		}

		public void release() {
			// Release still happens here, so pausing during review frees the camera.
			CameraHandler.getInstance().release();
		}

		public void takePhoto() {
		}

		public void capturePhoto(boolean recording, long maxLength) {
		}

		public void startVideo() {
		}

		public void setZoom(float zoom, int type) {
		}

		public void setEffect(String effectString) {
		}

		public void focusAt(float x, float y, CameraHandler.FocusCallback callback) {
		}
	}
}
