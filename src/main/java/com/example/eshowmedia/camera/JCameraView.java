/*
 * Builds the capture screen in code: a SurfaceView preview, an ImageView for the result, a capture
 * button, and a cancel and confirm pair, layered in a FrameLayout. Every gesture and surface event
 * is forwarded to whichever CameraState PreviewUi holds, so the same touches do nothing while a
 * result is being reviewed. A tap takes a photo, a long press starts recording, and lifting the
 * finger ends it. showPicture, showSavedPicture and showStatus switch to the result view, and
 * confirm or cancel returns to the preview state. The setting setters pass straight to the
 * CameraHandler singleton, and onResume and onPause should follow the host activity.
 */
package com.example.eshowmedia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.USHOW.R;

/**
 * 功能：相机预览控件。点击拍照，长按录像，松开结束录像；结果显示后确认或取消。
 * */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {
	/** setFeatures flags: 0x1 photo, 0x2 video. */
	public static final int FEATURE_PHOTO = 0x1;
	public static final int FEATURE_VIDEO = 0x2;
	/** showStatus: the recording was too short to keep. */
	public static final int STATUS_TOO_SHORT = 3;
	/**
	 * Recordings shorter than this pass true as the first argument of capturePhoto. For example, a
	 * press held 900 ms gives true and one held 2000 ms gives false.
	 */
	private static final long MIN_RECORD_MILLIS = 1500;

	private final SurfaceView surfaceView;
	private final ImageView resultView;
	private final Button captureButton;
	private final LinearLayout resultButtons;
	private final PreviewUi controller;
	private final ScaleGestureDetector scaleDetector;

	/**
	 * Both bits are set by default, 0x3. Each listener checks the bits when the gesture happens.
	 */
	private int features = FEATURE_PHOTO | FEATURE_VIDEO;
	private PhotoCallback photoCallback;
	/**
	 * Set only by the long press, so the ACTION_UP of a plain tap does not end a recording.
	 */
	private boolean recording;
	private long recordStart;
	private Bitmap resultBitmap;
	/**
	 * A null path marks a photo, which exists only as a bitmap. Otherwise it is the recorded video
	 * file.
	 */
	private String resultPath;

	public JCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		resultView = new ImageView(context);
		resultView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		resultView.setVisibility(GONE);
		// Added after the SurfaceView, so the result draws on top of the preview.
		addView(resultView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		captureButton = new Button(context);
		captureButton.setText(R.string.capture);
		addView(captureButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		resultButtons = new LinearLayout(context);
		resultButtons.setVisibility(GONE);
		Button cancelButton = new Button(context);
		cancelButton.setText(R.string.cancel);
		resultButtons.addView(cancelButton);
		Button confirmButton = new Button(context);
		confirmButton.setText(R.string.ensure);
		resultButtons.addView(confirmButton);
		addView(resultButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		// Created before the listeners below, which reach it through state().
		controller = new PreviewUi(this);
		surfaceView.getHolder().addCallback(this);

		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((features & FEATURE_PHOTO) != 0) {
					state().takePhoto();
				}
			}
		});
		captureButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if ((features & FEATURE_VIDEO) != 0) {
					recording = true;
					recordStart = SystemClock.elapsedRealtime();
					state().startVideo();
				}
				// Returns true even when video is off. This consumes the long press, so the same
				// press does not also fire onClick and take a photo.
				return true;
			}
		});
		captureButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				// ACTION_CANCEL counts too, so a gesture taken away from the button still ends the
				// recording.
				if (recording && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
					recording = false;
					long length = SystemClock.elapsedRealtime() - recordStart;
					state().capturePhoto(length < MIN_RECORD_MILLIS, length);
				}
				// Returns false so the button still receives the events it needs to detect clicks
				// and long clicks.
				return false;
			}
		});
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoCallback != null) {
					// A null path means a photo, so only the bitmap is delivered. A video gets its
					// file path and first frame.
					if (resultPath == null) {
						photoCallback.onPictureTaken(resultBitmap);
					} else {
						photoCallback.onPictureSaved(resultPath, resultBitmap);
					}
				}
				backToPreview();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel deletes a video file. A photo has no file to remove.
				if (resultPath != null) {
					PhotoStorage.deleteFile(resultPath);
				}
				backToPreview();
			}
		});

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				state().setZoom(detector.getScaleFactor(), 0);
				return true;
			}
		});
		surfaceView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the scale detector. ACTION_DOWN also asks for focus at that
				// point, so the first finger of a pinch focuses too.
				scaleDetector.onTouchEvent(event);
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					state().focusAt(event.getX(), event.getY(), null);
				}
				// Returning true keeps the rest of the gesture coming to this listener.
				return true;
			}
		});
	}

	private CameraState state() {
		return controller.getState();
	}

	private float ratio() {
		// Height over width, or 0 before layout. For example, 1080 wide and 1920 high gives about
		// 1.78.
		return surfaceView.getWidth() == 0 ? 0 : (float) surfaceView.getHeight() / surfaceView.getWidth();
	}

	SurfaceHolder getPreviewHolder() {
		return surfaceView.getHolder();
	}

	public void setSaveVideoPath(String path) {
		CameraHandler.getInstance().setSaveVideoPath(path);
	}

	public void setFeatures(int features) {
		this.features = features;
	}

	public void setMediaQuality(int bitRate) {
		CameraHandler.getInstance().setMediaQuality(bitRate);
	}

	public void setErrorLisenter(RecorderListener listener) {
		CameraHandler.getInstance().setErrorListener(listener);
	}

	public void setJCameraLisenter(PhotoCallback callback) {
		photoCallback = callback;
	}

	public void setEffect(String effect) {
		state().setEffect(effect);
	}

	/*
	 * 打开摄像头并预览
	 * */
	public void onResume() {
		state().resume();
		// Runs after resume so the current state can start the preview on the existing holder.
		state().updatePreview(getPreviewHolder(), ratio());
	}

	/*
	 * 释放摄像头
	 * */
	public void onPause() {
		state().release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Both are sent to the current state in this order; a ReviewState ignores both.
		state().onPreviewCreated(holder, ratio());
		state().startPreview(holder, ratio());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The surface is stored for recording before the preview is updated.
		state().setPreviewSurface(holder.getSurface(), ratio());
		state().updatePreview(holder, ratio());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		state().onPreviewDestroyed(holder, ratio());
	}

	/*
	 * 显示拍到的照片，等待确认或取消
	 * */
	void showPicture(Bitmap bitmap, boolean front) {
		// A front picture is mirrored with scale −1; showSavedPicture resets the scale to 1.
		resultView.setScaleX(front ? -1 : 1);
		showResult(bitmap, null);
	}

	/*
	 * 显示录像的第一帧，等待确认或取消
	 * */
	void showSavedPicture(Bitmap frame, String path) {
		resultView.setScaleX(1);
		showResult(frame, path);
	}

	void showStatus(int status) {
		if (status == STATUS_TOO_SHORT) {
			Toast.makeText(getContext(), R.string.record_too_short, Toast.LENGTH_SHORT).show();
			// After the toast the view returns to the preview state, as cancel would.
			backToPreview();
		}
	}

	/*
	 * 只在预览中、预览区域之内才对焦
	 * */
	boolean isFocusValid(float x, float y) {
		// Focus is allowed only while no result is shown and the point lies inside the preview.
		// The right and bottom edges count as outside.
		return resultView.getVisibility() != VISIBLE && x >= 0 && y >= 0
				&& x < surfaceView.getWidth() && y < surfaceView.getHeight();
	}

	private void showResult(Bitmap bitmap, String path) {
		// Kept so confirm and cancel know what to deliver or delete.
		resultBitmap = bitmap;
		resultPath = path;
		resultView.setImageBitmap(bitmap);
		resultView.setVisibility(VISIBLE);
		captureButton.setVisibility(GONE);
		resultButtons.setVisibility(VISIBLE);
	}

	private void backToPreview() {
		resultBitmap = null;
		resultPath = null;
		resultView.setVisibility(GONE);
		resultButtons.setVisibility(GONE);
		captureButton.setVisibility(VISIBLE);
		// The state is switched back first, so updatePreview is handled by the preview state and
		// not by a ReviewState.
		controller.setState(controller.getPreviewState());
		state().updatePreview(getPreviewHolder(), ratio());
	}
}
