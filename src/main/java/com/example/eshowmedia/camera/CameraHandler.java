/*
 * Drives one shared android.hardware.Camera for the preview widget. It opens the camera on the
 * first preview, takes still pictures, and records MP4 video through a MediaRecorder that borrows
 * the unlocked camera. A recording runs from startVideo until capturePhoto, which stops it and
 * either deletes the file or returns its path with the first frame. The save folder, bit rate and
 * listener must be set before startVideo. The camera and recorder fields are the state every call
 * shares. release clears both, so the next startPreview opens the camera again. Failures are
 * logged, not thrown, and RecorderListener hears onStart or onStop.
 */
package com.example.eshowmedia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * 功能：摄像头操作：预览、拍照、录像、对焦、缩放
 * */
public class CameraHandler {
	private static final String TAG = "CameraHandler";
	/**
	 * Created on the first getInstance call. getInstance is synchronized, so two threads cannot
	 * each create one.
	 */
	private static CameraHandler instance;

	interface PictureCallback {
		void onPictureTaken(Bitmap bitmap, boolean front);
	}

	interface SaveCallback {
		void onPictureSaved(String path, Bitmap bitmap);
	}

	public interface FocusCallback {
		void onFocused(boolean success);
	}

	private Camera camera;
	/**
	 * Camera.open uses this id. Nothing here changes it, so the front flag that takePicture
	 * reports follows this value.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Surface previewSurface;
	private MediaRecorder recorder;
	private String saveVideoPath;
	/**
	 * Path of the current or latest recording. capturePhoto returns it or deletes it, and release
	 * deletes it.
	 */
	private String videoPath;
	/**
	 * Handed to setVideoEncodingBitRate, in bits per second.
	 */
	private int mediaQuality;
	private RecorderListener errorListener;

	private CameraHandler() {
	}

	public static synchronized CameraHandler getInstance() {
		if (instance == null) {
			instance = new CameraHandler();
		}
		return instance;
	}

	void setSaveVideoPath(String path) {
		saveVideoPath = path;
	}

	void setMediaQuality(int bitRate) {
		mediaQuality = bitRate;
	}

	void setErrorListener(RecorderListener listener) {
		errorListener = listener;
	}

	/*
	 * 打开摄像头并在holder上预览
	 * */
	void startPreview(SurfaceHolder holder, float ratio) {
		try {
			if (camera == null) {
				// Opened only once. Later calls reuse the open camera and only attach the new
				// holder again.
				camera = Camera.open(cameraId);
			}
			// The display must be set before startPreview so the frames have a target.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// A failure is only logged. If Camera.open itself failed, camera stays null and every
			// other method here returns early.
			Log.e(TAG, "start preview failed: " + e);
		}
	}

	/*
	 * 预览的Surface已经不可用，停止预览
	 * */
	void updatePreview(SurfaceHolder holder, float ratio) {
		if (camera != null) {
			// Only stops the preview and keeps the camera open, so a later startPreview can
			// restart it without reopening.
			camera.stopPreview();
		}
	}

	/*
	 * 录像时预览的Surface
	 * */
	void setPreviewSurface(Surface surface, float ratio, OnReadyListener listener) {
		// Kept for recorder.setPreviewDisplay at the next startVideo. The listener is told at once
		// because nothing else has to be ready.
		previewSurface = surface;
		if (listener != null) {
			listener.onReady();
		}
	}

	void takePicture(final PictureCallback callback) {
		if (camera == null) {
			return;
		}
		// The shutter and raw callbacks are null; only the JPEG callback is used.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Decodes the JPEG bytes. The front flag lets the view mirror a picture from the
				// front camera.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				callback.onPictureTaken(bitmap, cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
		});
	}

	/*
	 * 开始录像；麦克风被占用或没有声音时通过RecorderListener.onStop报告
	 * */
	void startVideo(boolean withAudio) {
		// Returns while no camera is open or while a recorder is already running, so a second long
		// press cannot start a second recording.
		if (camera == null || recorder != null) {
			return;
		}
		// With audio requested, an unavailable microphone ends the call before any file or
		// recorder is created, and onStop is reported.
		if (withAudio && DeviceCheck.isMicrophoneAvailable() != DeviceCheck.RESULT_OK) {
			if (errorListener != null) {
				errorListener.onStop();
			}
			return;
		}
		File folder = new File(saveVideoPath);
		folder.mkdirs();
		// The name holds the current time in milliseconds, e.g. video_<millis>.mp4 inside the save
		// folder.
		videoPath = new File(folder, "video_" + System.currentTimeMillis() + ".mp4").getPath();
		try {
			// MediaRecorder.setCamera needs the camera unlocked. releaseRecorder reconnects it
			// afterwards.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			// MediaRecorder wants the sources set before the output format and the encoders after
			// it. That is why the audio source and the audio encoder sit in separate guarded
			// blocks.
			if (withAudio) {
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			if (withAudio) {
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setVideoEncodingBitRate(mediaQuality);
			recorder.setOutputFile(videoPath);
			recorder.setPreviewDisplay(previewSurface);
			// Any step from unlock to start that fails goes to the catch, and no half-built
			// recorder is left behind.
			recorder.prepare();
			recorder.start();
			if (errorListener != null) {
				errorListener.onStart();
			}
		} catch (IOException | RuntimeException e) {
			// releaseRecorder also reconnects the camera, so the preview keeps working after a
			// failed start.
			Log.e(TAG, "start video failed: " + e);
			releaseRecorder();
			if (errorListener != null) {
				errorListener.onStop();
			}
		}
	}

	/*
	 * 停止录像；discard为真时删除文件，否则取视频的第一帧
	 * */
	void capturePhoto(boolean discard, SaveCallback callback) {
		// Without a running recorder nothing happens, and the callback is not called.
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// A recorder stopped before it has written a frame has no file to keep.
			discard = true;
		}
		// The recorder is released before the file is read back, and the camera is taken back for
		// the preview.
		releaseRecorder();
		if (discard) {
			PhotoStorage.deleteFile(videoPath);
			// A null path and a null bitmap tell the caller that nothing was kept.
			callback.onPictureSaved(null, null);
			return;
		}
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// Asks for the frame at time 0. If reading fails, frame stays null, but the path is
			// still reported.
			frame = retriever.getFrameAtTime(0);
		} catch (RuntimeException e) {
			Log.e(TAG, "no first frame: " + e);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.e(TAG, "retriever release: " + e);
			}
		}
		// The path is always given here; the frame may be null.
		callback.onPictureSaved(videoPath, frame);
	}

	/**
	 * Cleanup shared by stop, failure and release. It frees the recorder, then reconnects the
	 * camera to undo the unlock from startVideo.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			try {
				camera.reconnect();
			} catch (IOException e) {
				Log.e(TAG, "camera reconnect: " + e);
			}
		}
	}

	/*
	 * type 0: zoom是相对当前缩放的倍数；其他: zoom是缩放级别
	 * */
	void setZoom(float zoom, int type) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		if (!parameters.isZoomSupported()) {
			return;
		}
		int max = parameters.getMaxZoom();
		// Type 0 example: max 30, current zoom 10, zoom 1.1 gives 10 + round(0.1 × 30) = 13. Other
		// types: zoom 5.4 gives 5. The result is then clamped to 0..max, so a target of 35 becomes
		// 30.
		int target = type == 0 ? parameters.getZoom() + Math.round((zoom - 1) * max) : Math.round(zoom);
		parameters.setZoom(Math.max(0, Math.min(max, target)));
		camera.setParameters(parameters);
	}

	/*
	 * 对焦到预览中的(x, y)
	 * */
	void focusAt(SurfaceHolder holder, float x, float y, final FocusCallback callback) {
		if (camera == null) {
			return;
		}
		Rect frame = holder.getSurfaceFrame();
		Camera.Parameters parameters = camera.getParameters();
		// Focus areas are set only when the camera supports them and the frame has a size, which
		// avoids dividing by zero. Otherwise plain autofocus runs.
		if (parameters.getMaxNumFocusAreas() > 0 && frame != null && frame.width() > 0 && frame.height() > 0) {
			// Camera focus areas run from -1000 to 1000 on both axes.
			int cx = (int) (x / frame.width() * 2000 - 1000);
			int cy = (int) (y / frame.height() * 2000 - 1000);
			Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
					Math.min(1000, cx + 100), Math.min(1000, cy + 100));
			// One area with weight 1000, the largest weight Camera.Area allows.
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			camera.setParameters(parameters);
		}
		// Autofocus runs whether or not an area was set. A null callback is allowed.
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (callback != null) {
					callback.onFocused(success);
				}
			}
		});
	}

	void setEffect(String effect) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		// The effect string is passed through unchanged; setParameters applies it.
		parameters.setColorEffect(effect);
		camera.setParameters(parameters);
	}

	/*
	 * 释放录像和摄像头
	 * */
	void release() {
		// A recording still running at release is stopped and its file deleted, so a half-taken
		// video does not survive a pause.
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "stop on release: " + e);
			}
			releaseRecorder();
			PhotoStorage.deleteFile(videoPath);
		}
		if (camera != null) {
			// After release the camera field is nulled, so the next startPreview opens a fresh
			// camera.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
