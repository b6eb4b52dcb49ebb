/*
 * Camera state used while a live preview is showing. Each call is forwarded to the CameraHandler
 * singleton. Capture callbacks update the view through the PreviewUi controller and switch it to
 * its idle or record state. Preview-creation, start and resume calls do nothing here, and focus
 * requests are dropped unless the view accepts the tapped point.
 */
package com.example.eshowmedia.camera;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * 功能：摄像头状态
 * */
class PreviewState implements CameraState {
	public static final String TAG = "PreviewState";
	private PreviewUi controller;

	PreviewState(PreviewUi controller) {
		this.controller = controller;
	}

	/*
	 * 释放预览等信息
	 * */
	@Override
	public void release() {
		CameraHandler.getInstance().release();
	}

	/*
	 * 拍照预览
	 * */
	@Override
	public void takePhoto() {
		CameraHandler.getInstance().takePicture(
				new CameraHandler.PictureCallback() {
					@Override
					public void onPictureTaken(final Bitmap bitmap, boolean front) {
						controller.getView().showPicture(bitmap, front);
						// Once the captured bitmap is shown, the controller moves to its idle
						// state, so later calls go to that state.
						controller.setState(controller.getIdleState());
					}
				});
	}

	/*
	 * 捕获照片
	 * */
	@Override
	public void capturePhoto(final boolean recording, long time) {
		CameraHandler.getInstance().capturePhoto(recording,
				new CameraHandler.SaveCallback() {
					@Override
					public void onPictureSaved(String path, Bitmap bitmap) {
						// While recording, only the too-short status is shown and the state is
						// kept. Otherwise the saved picture is shown and the controller moves to
						// the record state.
						if (recording) {
							controller.getView().showStatus(JCameraView.STATUS_TOO_SHORT);
						} else {
							controller.getView().showSavedPicture(bitmap, path);
							controller.setState(controller.getRecordState());
						}
					}
				});
	}

	/*
	 * 恢复
	 * */
	@Override
	public void resume() {

	}

	/*
	 * 开始视频
	 * */
	@Override
	public void startVideo() {
		CameraHandler.getInstance().startVideo(true);
	}

	/*
	 * 获取预览SurfaceHolder
	 * */
	@Override
	public void onPreviewCreated(SurfaceHolder holder, float ratio) {

	}

	/*
	 * 设置预览Surface
	 * */
	@Override
	public void setPreviewSurface(Surface surface, float ratio) {
		CameraHandler.getInstance().setPreviewSurface(surface, ratio, null);
	}

	/*
	 * 开始预览
	 * */
	@Override
	public void startPreview(SurfaceHolder holder, float ratio) {

	}

	/*
	 * 预览销毁
	 * */
	@Override
	public void onPreviewDestroyed(SurfaceHolder holder, float ratio) {
		Log.v("IPTAG", "preview state ......");
		CameraHandler.getInstance().updatePreview(holder, ratio);
	}

	/*
	 * 更新Holder
	 * */
	@Override
	public void updatePreview(SurfaceHolder holder, float ratio) {
		// A holder update restarts the preview on the handler with the new holder and ratio.
		CameraHandler.getInstance().startPreview(holder, ratio);
	}

	/*
	 * 设置zoom
	 * */
	@Override
	public void setZoom(float zoom, int type) {
		CameraHandler.getInstance().setZoom(zoom, type);
	}

	/*
	 * 聚焦区域
	 * */
	@Override
	public void focusAt(float x, float y, CameraHandler.FocusCallback callback) {
		if (controller.getView().isFocusValid(x, y)) {
			CameraHandler.getInstance().focusAt(controller.getPreviewHolder(),
					x, y, callback);
		}
	}

	@Override
	public void setEffect(String effect) {
		CameraHandler.getInstance().setEffect(effect);
	}

}
