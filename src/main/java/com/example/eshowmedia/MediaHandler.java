package com.example.eshowmedia;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.ScreenStreamer;
import com.example.eshowmedia.device.VideoRecorder;
import com.example.eshowmedia.media.AppSettings;

import org.greenrobot.eventbus.EventBus;

public class MediaHandler extends Handler {
	String tag = MediaHandler.class.getSimpleName();

	public long lastSendTime = 0;

	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);
		switch (msg.what) {
		case 8194: // start player
			if (VideoRecorder.getInstance().recording) {
				Log.v(tag, "receiver media task player .......");
				ScreenStreamer.getInstance().startStreaming();

				// The activity switches to the sharing view on this event and clears the pending
				// host name.
				EventBus.getDefault()
						.post(new HostEvent(
								"com.example.eshowpro.ACTION_MEDIA_STARTED",
								VideoRecorder.getInstance().sessionName));
			}
			break;
		case 8193: // rotation
			Log.v(tag, "receiver media_task_roation .......");
			if (VideoRecorder.getInstance().recording) {
				EventBus.getDefault().post(
						new HostEvent("com.example.eshowpro.ACTION_MEDIA_ROTATION",
								""));
				VideoRecorder.getInstance().startRecordingWithCamera();
			}

			break;

		case 8196:
			if (VideoRecorder.getInstance().recording) {
				VideoRecorder.getInstance().restartRecording(false);
				VideoRecorder.getInstance().streamer.sendCommand(19);
			}

			break;
		case 8195:
			if (VideoRecorder.getInstance().recording) {

				VideoRecorder.getInstance().stopRecording();
			}

			break;
		case 8197:
			if (VideoRecorder.getInstance().recording) {

				VideoRecorder.getInstance().stopRecording();
				EventBus.getDefault().post(
						new HostEvent(
								"com.example.eshowpro.ACTION_MEDIA_STOPED", 20));

			}
			break;
		// Sends 102 at most once per 1000 ms, so about every fifth 200 ms tick. The loop stops
		// rescheduling itself once the channel is no longer connected.
		case 102: // stream check, repeated every 200 ms while the channel is up
			if (VideoRecorder.getInstance().streamer
					.isConnected()) {
				if (System.currentTimeMillis() - lastSendTime >= 1000) {
					lastSendTime = System.currentTimeMillis();
					VideoRecorder
							.getInstance()
							.streamer
							.sendCommand(
									102);
				}

				VideoRecorder.getInstance().postDelayed(
						102, 200);

			}
			break;
		case 0: // MEDIA_CMD_BJ01_DISCONNECTION
			Log.v(tag, "handleMessage MEDIA_CMD_BJ01_DISCONNECTION .......");
			// Shuts the recorder down before telling the activity, which then shows the device
			// list and a warning.
			VideoRecorder.getInstance()
					.shutdown();
			EventBus.getDefault().post(
					new HostEvent(
							"com.example.eshowpro.ACTION_HOST_DISCONNECTED", 0));
			break;
		case 32: // encoder reset
			Log.v(tag, "receiver msg encoder reset ....."
					+ VideoRecorder.getInstance().isRecording());
			if (VideoRecorder.getInstance().isRecording()) {
				// arg1 5 selects resolution 1 and 6 selects 0. Any other value leaves the setting
				// unchanged before the camera id is applied.
				int model = msg.arg1;
				if (model == 5) {
					AppSettings.getInstance().setResolution(1);
				} else if (model == 6) {
					AppSettings.getInstance().setResolution(0);
				}
				if (VideoRecorder.getInstance().isRecording()) {
					VideoRecorder.getInstance().setCameraId(
							AppSettings.getInstance().getResolution());
				}
			}
			break;
		case 24:
			if (VideoRecorder.getInstance().recording) {
				VideoRecorder.getInstance().restartRecording(true);
			}
			break;
		case 25: // share cancelled
			if (VideoRecorder.getInstance().recording) {
				Log.v(tag, "receiver share cancel ......" + msg.arg1);
				// Only arg1 25 is passed on. Any other value is posted as 0, so no overflow toast
				// is shown.
				if (msg.arg1 == 25) {
					EventBus.getDefault().post(
							new HostEvent(
									"com.example.eshowpro.ACTION_MEDIA_STOPED",
									msg.arg1));
				} else {
					Log.v(tag, "receiver share cancel about ....." + msg.arg1);
					EventBus.getDefault().post(
							new HostEvent(
									"com.example.eshowpro.ACTION_MEDIA_STOPED", 0));
				}
				VideoRecorder.getInstance().stopRecording();
			} else {
				if (VideoRecorder.getInstance().screenOpen) {
					Log.v(tag, "call mVideoRotation");
				}
			}
			break;
		case 22: // MEDIA_CMD_BJ01_STOPAUDIO
			Log.v(tag, "recv MEDIA_CMD_BJ01_STOPAUDIO ");
			EventBus.getDefault().post(
					new HostEvent(
							"com.example.eshowpro.ACTION_HOST2CLI_STOPAUDIO", ""));
			break;
		case 21:
			EventBus.getDefault()
					.post(new HostEvent(
							"com.example.eshowpro.ACTION_HOST2CLI_STARTAUDIO", ""));
			// The same code is sent back over the command channel.
			VideoRecorder.getInstance().streamer
					.sendCommand(msg.what);
			break;
		case 4097: // encoder port
			Log.v(tag, "get current port ....." + msg.arg1);
			// A port of 0 is ignored and the previous port is kept.
			if (msg.arg1 != 0)
				ScreenStreamer.getInstance().setPort(msg.arg1);
			break;
		case 85:
			EventBus.getDefault().post(
					new HostEvent(
							"com.example.eshow.ACTION_NEED_CODE",
							"com.example.eshow.ACTION_NEED_CODE"));

			break;
		case 8198:
			// screenOpen is cleared first, so this runs once per opening. The rotation event is
			// posted only when the camera restart reports success.
			if (VideoRecorder.getInstance().screenOpen) {
				VideoRecorder.getInstance().screenOpen = false;
				if (VideoRecorder.getInstance().startRecordingWithCamera()) {
					EventBus.getDefault().post(
							new HostEvent("com.example.eshowpro.ACTION_MEDIA_ROTATION",
									""));
				}
			}
			break;
		case 8200: // device search
			Log.v("IPTAG","mediaHnadler execute scan ........");
			Intent scan = new Intent("com.example.eshow.ACTION_SEARCH_DEVICE");
			MainApplication.getAppContext().sendBroadcast(scan);
			break;

		default:
			break;
		}
	}
}
