/*
 * Probes hardware by actually using it. The microphone check starts a mono 16-bit recording, reads
 * one buffer and returns an int code. The camera check opens the given camera, reads and writes
 * back its parameters, and always releases it.
 */
package com.example.eshowmedia.camera;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 功能：（1）检测是否可以使用摄像头  （2）麦克风检测
 * */
public class DeviceCheck {
	/**
	 * Codes returned by isMicrophoneAvailable: OK when a read returned data, BUSY when recording
	 * never reached the recording state, and EMPTY when the start threw or the read returned
	 * nothing.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_BUSY = -1;
	public static final int RESULT_EMPTY = -2;
	
	/*
	 * 麦克风检测
	 * */
	public static int isMicrophoneAvailable() {
		int SAMPLE_RATE = 44100;
		// 获取最小缓冲区大小
		int mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// The internal buffer is 100 times the minimum size, but only one read of buffer.length
		// shorts is made below.
		AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBufferSize * 100);
		short[] buffer = new short[mBufferSize];
		try {
			// 开始录制
			audioRecorder.startRecording();
		} catch (Exception e) {
			if (audioRecorder != null) {
				audioRecorder.release();
			}
			return RESULT_EMPTY;
		}

		// 根据开始录音判断是否有录音权限
		if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder.release();

				Log.d("CheckAudioPermission", "录音机被占用");
			}
			return RESULT_BUSY;
		} else {
			int r = audioRecorder.read(buffer, 0, buffer.length);
			if (r <= 0) {
				if (audioRecorder != null) {
					audioRecorder.stop();
					audioRecorder.release();
				}
				Log.d("CheckAudioPermission", "录音的结果为空");
				return RESULT_EMPTY;
			}
			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder.release();
			}
			return RESULT_OK;
		}
	}
	/**
	 * 摄像头检测
	 */
	public static synchronized boolean isCameraAvailable(int cameraID) {
		boolean result = true;
		Camera mCamera = null;
		try {
			//打开指定摄像头 0 -后置  1-前置
			mCamera = Camera.open(cameraID);
			// Reading and writing back the parameters calls into the opened camera; any exception
			// sends the method to the catch and a false result.
			Camera.Parameters parameters = mCamera.getParameters();
			mCamera.setParameters(parameters);
			if (mCamera == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (mCamera != null)
				mCamera.release();
		}
		return result;
	}
	
}
