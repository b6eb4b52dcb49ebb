/*
 * Drives a screen-sharing session with a host. startRecording, run on the executor, points
 * ScreenStreamer at the host and sets up projection. It then connects the TCP client on
 * DEFAULT_PORT, sends the capture size and a share request, and holds a dim-screen wake lock. The
 * restart methods stop streaming, rebuild the projection and resend the size and request, while
 * stopRecording and shutdown end the session. The post methods feed the MediaHandler queue so that
 * only the newest pending message of each what value remains.
 */
package com.example.eshowmedia.device;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.example.eshowmedia.MainApplication;
import com.example.eshowmedia.MediaHandler;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.media.ProtocolConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that owns the recording state, the MediaTcpClient, a screen wake lock and a
 * MediaHandler message queue. createTcpClient must be called before any method that uses tcpClient.
 */
public class VideoRecorder {

    String tag = VideoRecorder.class.getSimpleName();
    private static VideoRecorder instance;
    public MediaTcpClient tcpClient;
    private PowerManager.WakeLock wakeLock;
    /**
     * Every queue operation is done under this object's lock, so one caller's remove and send
     * never interleave with another caller's.
     */
    private MediaHandler handler = new MediaHandler();
    public boolean screenOpen;
    public String hostAddress;
    public int resolution;
    public boolean recording;
    /**
     * Cleared by startRecording, startRecordingWithSavedResolution and stopRecording.
     */
    public boolean pending;
    /**
     * A cached pool, so startRecording returns at once and its setup runs on a pool thread.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    private VideoRecorder() {
    }

    public void createTcpClient() {
        if (tcpClient == null)
            tcpClient = new MediaTcpClient();
    }

    public static VideoRecorder getInstance() {
        if (instance == null) {
            instance = new VideoRecorder();
        }
        return instance;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The recording check runs on the pool thread, so the second of two quick calls returns early
     * only if the first has already set recording. If initProjection fails, hostAddress and
     * resolution are updated, but recording stays false and no connection is made.
     */
    public void startRecording(final String hostAddress, final int result, final  Intent data, final int resolution) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (recording)
                    return;

                VideoRecorder.this.hostAddress = hostAddress;
                pending = false;
                VideoRecorder.this.resolution = resolution;
                ScreenStreamer.getInstance().setHostIp(hostAddress);
                if (ScreenStreamer.getInstance().initProjection(result, data, resolution) == false) {
                    return;
                }
                recording = true;

                tcpClient.connect(hostAddress, ProtocolConstants.DEFAULT_PORT);

                tcpClient.setResolution(ProtocolConstants.DEVICE_ID, ScreenStreamer.getInstance().getWidth(), ScreenStreamer.getInstance().getHeight());
                tcpClient.sendCommand(ProtocolConstants.CMD_SHARE_REQUEST);

                // The wake lock is created once per session. stopRecording releases it and nulls
                // the field, so the next start makes a fresh one.
                if (wakeLock == null) {
                    try {
                        PowerManager manager = (PowerManager) MainApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "eshowpro_");
                        wakeLock.acquire();
                    }catch(Exception ex) {ex.printStackTrace();}
                }
            }
        });
    }

    /**
     * Returns false and does nothing when no recording is active. Otherwise it stops streaming,
     * posts close-screen and stop-camera events with empty text, cancels the pending command and
     * releases the wake lock.
     */
    public boolean stopRecording() {
        if (!recording)
            return false;

        Log.v(tag, "stop record video ......");
        recording = false;
        ScreenStreamer.getInstance().stopStreaming();
        org.greenrobot.eventbus.EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_CLOSE_SCREEN, ""));
        org.greenrobot.eventbus.EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_CLI2HOST_STOP_CAMERA, ""));
        tcpClient.cancelCommand();
        screenOpen = false;

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        pending = false;
        return true;
    }

    /**
     * Reuses the hostAddress from the last startRecording and stores the resolution read from
     * AppSettings. Unlike startRecording, it neither connects the TCP client nor checks recording
     * first.
     */
    public boolean startRecordingWithSavedResolution() {
        ScreenStreamer.getInstance().stopStreaming();
        // Drops any queued rotation message before the projection is rebuilt.
        synchronized (handler) {
            handler.removeMessages(ProtocolConstants.MSG_ROTATION);
        }
        ScreenStreamer.getInstance().setHostIp(hostAddress);
        recording = true;
        pending = false;

        resolution = AppSettings.getInstance().getResolution();
        if (ScreenStreamer.getInstance().reinitProjection(resolution) == false)
            return false;

        tcpClient.setResolution(ProtocolConstants.DEVICE_ID, ScreenStreamer.getInstance().getWidth(), ScreenStreamer.getInstance().getHeight());
        tcpClient.sendCommand(ProtocolConstants.CMD_SHARE_REQUEST);

        ScreenStreamer.getInstance().startStreaming();

        if (wakeLock == null) {
            try {
                PowerManager manager = (PowerManager) MainApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "eshowpro_");
                wakeLock.acquire();
            }catch(Exception ex) {ex.printStackTrace();}
        }
        return true;
    }

    /**
     * Keeps the current resolution and leaves recording, pending and the wake lock untouched. With
     * start false, the new size and share request are still sent, but streaming stays stopped.
     */
    public boolean restartRecording(boolean start) {
        Log.w(tag, "restartRecordVideo2 ......");
        synchronized (handler) {
            handler.removeMessages(ProtocolConstants.MSG_ROTATION);
        }
        ScreenStreamer.getInstance().stopStreaming();
        if (ScreenStreamer.getInstance().reinitProjection(resolution) == false)
            return false;

        tcpClient.setResolution(ProtocolConstants.DEVICE_ID, ScreenStreamer.getInstance().getWidth(), ScreenStreamer.getInstance().getHeight());
        tcpClient.sendCommand(ProtocolConstants.CMD_SHARE_REQUEST);
        if (start)
            ScreenStreamer.getInstance().startStreaming();
        return true;
    }

    /**
     * Stops the TCP client first, then ends any active recording.
     */
    public boolean shutdown() {
        if (tcpClient != null)
            tcpClient.stop();
        stopRecording();
        return true;
    }

    /**
     * The new value reaches ScreenStreamer through restartRecording, which starts streaming again
     * at once.
     */
    public void setResolution(int resolution) {
        this.resolution = resolution;
        restartRecording(true);
    }

    /**
     * Sends CMD_KEY_FRAME only when onus is true, a recording is active and the TCP client reports
     * playing.
     */
    public void requestKeyFrame(boolean onus) {
        if (recording && tcpClient.isPlaying() && onus)
            tcpClient.sendCommand(ProtocolConstants.CMD_KEY_FRAME);
    }

    /**
     * At most one message per what value stays queued: the new message is obtained, older ones
     * with the same what are removed, and then it is sent. The new message is not yet queued when
     * removeMessages runs, so it survives. Example: posting what 5 with text "a" and then "b"
     * before the handler runs delivers only "b".
     */
    public void postMessage(int what, String text) {
        if (handler != null) {
            Message message;
            synchronized (handler) {
                message = handler.obtainMessage(what, 0, 0, text);
                handler.removeMessages(what);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Follows the same replacement rule as postMessage and also carries arg1.
     */
    public void postMessageWithArg(int what, int arg1, String text) {
        if (handler != null) {
            Message message;
            synchronized (handler) {
                message = handler.obtainMessage(what, arg1, 0, text);
                handler.removeMessages(what);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Reposting the same what value restarts the wait. Example: a 500 ms post followed 300 ms
     * later by another 500 ms post fires once, about 800 ms after the first post.
     */
    public void postDelayedMessage(int what, int arg1, long timeOut) {
        if (handler != null) {
            Message message;
            synchronized (handler) {
                message = handler.obtainMessage(what, arg1, 0, null);
                handler.removeMessages(what);
                handler.sendMessageDelayed(message, timeOut);
            }
        }
    }

    /**
     * Behaves like postDelayedMessage with arg1 fixed at 0.
     */
    public void postDelayed(int what, long delay) {
        if (handler != null) {
            Message message;
            synchronized (handler) {
                message = handler.obtainMessage(what, 0, 0, null);
                handler.removeMessages(what);
                handler.sendMessageDelayed(message, delay);
            }
        }
    }

    public void stopAll(){
        // Passes true, so stopping the scan posts no MSG_SEARCH_DEVICE back here.
        DeviceScanner.getInstance().stopSearch(true);
        // Unlike shutdown, this leaves recording and the wake lock as they are, and it needs
        // tcpClient to exist already.
        ScreenStreamer.getInstance().stopStreaming();
        tcpClient.stop();
    }
}
