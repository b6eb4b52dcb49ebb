/*
 * Message handler that turns codes from the streaming layer into VideoRecorder and ScreenStreamer
 * actions and into HostEvent posts on the default EventBus, which MainAppActivity.handleEvent
 * turns into view changes and toasts. Most cases first check that the recorder is still recording,
 * so messages that arrive after sharing stopped are dropped. It also runs a heartbeat loop that
 * reschedules itself through the recorder and shares lastSendTime across ticks.
 */
package com.example.eshowmedia;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.ScreenStreamer;
import com.example.eshowmedia.device.VideoRecorder;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.media.ProtocolConstants;

import org.greenrobot.eventbus.EventBus;

public class MediaHandler extends Handler {
	String tag = MediaHandler.class.getSimpleName();

	/**
	 * Time in ms of the last heartbeat sent; starting at 0 makes the first connected tick send at
	 * once.
	 */
	public long lastSendTime = 0;

	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);
		switch (msg.what) {
		// Starts the stream and announces the host address, which switches the activity to the
		// share view.
		case ProtocolConstants.MSG_START_PLAYER:
			if (VideoRecorder.getInstance().recording) {
				Log.v(tag, "receiver media task player .......");
				ScreenStreamer.getInstance().startStreaming();

				EventBus.getDefault()
						.post(new HostEvent(
								ProtocolConstants.ACTION_MEDIA_STARTED,
								VideoRecorder.getInstance().hostAddress));
			}
			break;
		// The rotation event is posted before the recorder restarts with the saved resolution.
		case ProtocolConstants.MSG_ROTATION:
			Log.v(tag, "receiver media_task_roation .......");
			if (VideoRecorder.getInstance().recording) {
				EventBus.getDefault().post(
						new HostEvent(ProtocolConstants.ACTION_MEDIA_ROTATION,
								""));
				VideoRecorder.getInstance().startRecordingWithSavedResolution();
			}

			break;

		// Restarts recording and asks the host to share again. The screen-off case only stops
		// recording and posts no event, so the view is not switched here.
		case ProtocolConstants.MSG_SCREEN_ON:
			if (VideoRecorder.getInstance().recording) {
				VideoRecorder.getInstance().restartRecording(false);
				VideoRecorder.getInstance().tcpClient.sendCommand(ProtocolConstants.CMD_SHARE_REQUEST);
			}

			break;
		case ProtocolConstants.MSG_SCREEN_OFF:
			if (VideoRecorder.getInstance().recording) {

				VideoRecorder.getInstance().stopRecording();
			}

			break;
		// Posts status 20, so the activity returns to the device list without the overflow toast.
		case ProtocolConstants.MSG_MEDIA_STOP:
			if (VideoRecorder.getInstance().recording) {

				VideoRecorder.getInstance().stopRecording();
				EventBus.getDefault().post(
						new HostEvent(
								ProtocolConstants.ACTION_MEDIA_STOPPED, 20));

			}
			break;
		// Sends the heartbeat at most once per 1000 ms, so about every fifth 200 ms tick. The loop
		// stops rescheduling itself once the channel is no longer connected.
		case ProtocolConstants.CMD_HEARTBEAT: // stream check, repeated every 200 ms while the channel is up
			if (VideoRecorder.getInstance().tcpClient
					.isConnected()) {
				if (System.currentTimeMillis() - lastSendTime >= 1000) {
					lastSendTime = System.currentTimeMillis();
					VideoRecorder
							.getInstance()
							.tcpClient
							.sendCommand(
									ProtocolConstants.CMD_HEARTBEAT);
				}

				VideoRecorder.getInstance().postDelayed(
						ProtocolConstants.CMD_HEARTBEAT, 200);

			}
			break;
		// Shuts the recorder down whether or not it is recording, then the event sends the
		// activity to the device list with a warning.
		case ProtocolConstants.MSG_HOST_DISCONNECTED:
			Log.v(tag, "handleMessage MEDIA_CMD_BJ01_DISCONNECTION .......");
			VideoRecorder.getInstance()
					.shutdown();
			EventBus.getDefault().post(
					new HostEvent(
							ProtocolConstants.ACTION_HOST_DISCONNECTED, 0));
			break;
		case ProtocolConstants.CMD_ENCODER_RESET:
			Log.v(tag, "receiver msg encoder reset ....."
					+ VideoRecorder.getInstance().isRecording());
			if (VideoRecorder.getInstance().isRecording()) {
				// arg1 5 selects resolution 1 and 6 selects 0. Any other value leaves the setting
				// unchanged before the resolution is applied.
				int model = msg.arg1;
				if (model == 5) {
					AppSettings.getInstance().setResolution(1);
				} else if (model == 6) {
					AppSettings.getInstance().setResolution(0);
				}
				if (VideoRecorder.getInstance().isRecording()) {
					VideoRecorder.getInstance().setResolution(
							AppSettings.getInstance().getResolution());
				}
			}
			break;
		case ProtocolConstants.CMD_KEY_FRAME:
			// A host key-frame request restarts recording with true.
			if (VideoRecorder.getInstance().recording) {
				VideoRecorder.getInstance().restartRecording(true);
			}
			break;
		case ProtocolConstants.CMD_SHARE_CANCEL:
			if (VideoRecorder.getInstance().recording) {
				Log.v(tag, "receiver share cancel ......" + msg.arg1);
				// Only arg1 CMD_SHARE_CANCEL is passed on. Any other value is posted as 0, so no
				// overflow toast is shown.
				if (msg.arg1 == ProtocolConstants.CMD_SHARE_CANCEL) {
					EventBus.getDefault().post(
							new HostEvent(
									ProtocolConstants.ACTION_MEDIA_STOPPED,
									msg.arg1));
				} else {
					Log.v(tag, "receiver share cancel about ....." + msg.arg1);
					EventBus.getDefault().post(
							new HostEvent(
									ProtocolConstants.ACTION_MEDIA_STOPPED, 0));
				}
				VideoRecorder.getInstance().stopRecording();
			} else {
				// When not recording, this only logs if screenOpen is set.
				if (VideoRecorder.getInstance().screenOpen) {
					Log.v(tag, "call mVideoRotation");
				}
			}
			break;
		case ProtocolConstants.CMD_STOP_AUDIO:
			Log.v(tag, "recv MEDIA_CMD_BJ01_STOPAUDIO ");
			EventBus.getDefault().post(
					new HostEvent(
							ProtocolConstants.ACTION_HOST2CLI_STOP_AUDIO, ""));
			break;
		// Posts the start event, then sends the same command code back over the TCP channel.
		case ProtocolConstants.CMD_START_AUDIO:
			EventBus.getDefault()
					.post(new HostEvent(
							ProtocolConstants.ACTION_HOST2CLI_START_AUDIO, ""));
			VideoRecorder.getInstance().tcpClient
					.sendCommand(msg.what);
			break;
		case ProtocolConstants.MSG_VIDEO_PORT:
			// Port 0 is ignored, keeping the streamer's previous port.
			Log.v(tag, "get current port ....." + msg.arg1);
			if (msg.arg1 != 0)
				ScreenStreamer.getInstance().setPort(msg.arg1);
			break;
		case ProtocolConstants.CMD_NEED_CODE:
			// The event's second argument is the action string itself.
			EventBus.getDefault().post(
					new HostEvent(
							ProtocolConstants.ACTION_NEED_CODE,
							ProtocolConstants.ACTION_NEED_CODE));

			break;
		// screenOpen is cleared first, so this runs once per open. The rotation event is posted
		// only when restarting with the saved resolution returns true.
		case ProtocolConstants.MSG_STOP_ANSWERED:
			if (VideoRecorder.getInstance().screenOpen) {
				VideoRecorder.getInstance().screenOpen = false;
				if (VideoRecorder.getInstance().startRecordingWithSavedResolution()) {
					EventBus.getDefault().post(
							new HostEvent(ProtocolConstants.ACTION_MEDIA_ROTATION,
									""));
				}
			}
			break;
		case ProtocolConstants.MSG_SEARCH_DEVICE:
			Log.v("IPTAG","mediaHnadler execute scan ........");
			// Broadcast through the application context, so it works without an activity.
			Intent scan = new Intent(ProtocolConstants.ACTION_SEARCH_DEVICE);
			MainApplication.getAppContext().sendBroadcast(scan);
			break;

		default:
			break;
		}
	}
}
