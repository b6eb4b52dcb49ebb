/*
 * Plays one video through LibVLC on a SurfaceView and, when a host IP is known, forwards the
 * decoded audio frames to that host through an AudioStreamer. onCreate builds the LibVLC instance,
 * the player and the views. onStart attaches the surface, starts playback, the layout listener and
 * the audio stream, and onStop undoes each of these, so every start is matched by a stop. Video
 * geometry arrives through onNewLayout, and updateVideoLayout turns it into surface and frame
 * sizes. A Handler loop refreshes the seek bar while the controls show, and EventBus host events
 * pause or resume audio forwarding or close the screen.
 */
package com.example.eshowmedia.player;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.AudioStreamer;
import com.example.eshowmedia.MainApplication;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.ScreenStreamer;
import com.example.eshowmedia.media.ProtocolConstants;
import com.example.eshowmedia.medialibrary.MediaLibraryActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Acts as its own listener for the player, the video output, the seek bar, the buttons and the
 * Handler, so every callback reads and writes the same player and size fields.
 */
public class VlcVideoActivity extends PlayerBaseActivity implements Handler.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, IVLCVout.Callback,
        MediaPlayer.EventListener, MediaPlayer.OnAudioFrameAvailableListener {
    /**
     * The cast holds because this object is registered as a listener only through
     * mediaPlayer.setEventListener, which passes player events.
     */
    @Override
    public void onEvent(VLCEvent vlcEvent) {
        handleMediaEvent((MediaPlayer.Event) vlcEvent);
    }

    private static final String TAG = "VlcVideoActivity";
    /**
     * Static, so the path read in onCreate is what each onStart builds its Media from.
     */
    private static String videoPath;
    private Handler mHandler;
    /**
     * Message codes for mHandler, handled in handleMessage.
     */
    private static final int SHOW_PROGRESS = 0;
    private static final int SHOW_INFO = 1;
    private static final int FADE_OUT_INFO = 2;

    private TextView mTitle;
    private TextView mSysTime;
    private TextView mtime;
    private TextView mlength;
    private SeekBar mSeekbar;

    private ImageButton backwardButton;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton sizeButton;

    private static final int SCALE_BEST_FIT = 0;
    private static final int SCALE_FIT_SCREEN = 1;
    private static final int SCALE_FILL = 2;
    private static final int SCALE_16_9 = 3;
    private static final int SCALE_4_3 = 4;
    private static final int SCALE_ORIGINAL = 5;
    /**
     * Static, so the mode is shared by every instance of this screen; updateVideoLayout switches
     * on it.
     */
    private static int scaleMode = SCALE_BEST_FIT;

    private View mOverlayLayout;
    private View mTitleLayout;

    private AudioStreamer audioStreamer;
    private String hostAddress;

    /**
     * Static and set by host events; onStart resets it to false so each visible session begins
     * forwarding audio.
     */
    private static boolean audioStopped = false;
    private boolean audioFrameReceived = false;
    private ImageButton mIbLock;

    private FrameLayout surfaceFrame = null;
    private SurfaceView surfaceView = null;
    /**
     * Runs updateVideoLayout on the main thread after layout passes, apart from the player's
     * Handler messages.
     */
    private final Handler layoutHandler = new Handler();
    private View.OnLayoutChangeListener layoutChangeListener = null;

    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    /**
     * Sizes and sample aspect ratio from the last non-empty onNewLayout; all zero until the first
     * one arrives.
     */
    private int sarDen = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_video);
        videoPath = getIntent().getStringExtra("videoPath");
        String title = getIntent().getStringExtra("videoTitle");
        // The player is built on this LibVLC instance, so onDestroy releases the player first and
        // LibVLC after it.
        libVlc = new LibVLC(this);
        mediaPlayer = new MediaPlayer(libVlc);

        surfaceFrame = (FrameLayout) findViewById(R.id.video_surface_frame);
        surfaceView = (SurfaceView) findViewById(R.id.video_surface);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mtime = (TextView) findViewById(R.id.tv_time);
        mlength = (TextView) findViewById(R.id.tv_length);
        mSeekbar = (SeekBar) findViewById(R.id.sb_video);
        mSeekbar.setOnSeekBarChangeListener(this);
        mIbLock = (ImageButton) findViewById(R.id.ib_lock);
        mIbLock.setOnClickListener(this);
        backwardButton = (ImageButton) findViewById(R.id.ib_backward);
        backwardButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.ib_play);
        playButton.setOnClickListener(this);
        forwardButton = (ImageButton) findViewById(R.id.ib_forward);
        forwardButton.setOnClickListener(this);
        sizeButton = (ImageButton) findViewById(R.id.ib_size);
        sizeButton.setOnClickListener(this);
        mOverlayLayout = findViewById(R.id.ll_overlay);
        mTitleLayout = findViewById(R.id.rl_title);
        mTitle.setText(title);
        mHandler = new Handler(this);
        // Registers the @Subscribe handleMessage(HostEvent); onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mediaPlayer.release();
        libVlc.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        // The surface must be set and attached before play so the video output has a view to draw
        // into.
        vlcVout.setVideoView(surfaceView);
        vlcVout.addCallback(this);
        vlcVout.attachViews();

        final Media m = new Media(libVlc, Uri.parse(videoPath));
        mediaPlayer.setMedia(m);
        // Only the local reference is released here, once the Media has been handed to the player.
        m.release();
        mediaPlayer.play();

        // onStop sets this back to null, so each onStart builds a fresh listener and runnable.
        if (layoutChangeListener == null) {
            layoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoLayout();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a real change of bounds triggers an update; removing the pending
                    // runnable before posting merges several layout changes into one
                    // updateVideoLayout call.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        layoutHandler.removeCallbacks(mRunnable);
                        layoutHandler.post(mRunnable);
                    }
                }
            };
        }
        surfaceFrame.addOnLayoutChangeListener(layoutChangeListener);

        mediaPlayer.setEventListener(this); //set event listener
        showControls();
        // With no host IP no streamer exists, and the null checks in the audio, seek and pause
        // paths skip forwarding.
        hostAddress = ScreenStreamer.getInstance().getHostIp();
        if(hostAddress!= null){
            audioStreamer = new AudioStreamer(this);
            audioStreamer.setTarget(hostAddress,39999);
            audioStreamer.start();
        }
        audioStopped = false;
        // Reattached on every start because onStop clears it; host STOP_AUDIO events can clear it
        // again.
        mediaPlayer.setAudioFrameAvailableListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown mirrors onStart: stop playback, detach the surface, stop audio frames, then
        // stop and drop the streamer.
        mediaPlayer.stop();
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.setAudioFrameAvailableListener(null);
        if (audioStreamer != null) {
            audioStreamer.stop();
            audioStreamer = null;
        }

        // Removing the listener stops layout changes from reaching updateVideoLayout while the
        // views are detached.
        if (layoutChangeListener != null) {
            surfaceFrame.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        hideControls();

    }

    private void setSurfaceSize(int width, int height) {
        switch (scaleMode) {
            case SCALE_ORIGINAL:
                break;
            case SCALE_FIT_SCREEN:
                break;
        }

    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateVideoLayout() {

        // Sizes come from the whole window's decor view, not from the surface frame.
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // A zero width or height, as before the first layout pass, leaves the layout unchanged.
        if (sw * sh == 0) {
            Log.e(TAG, "Invalid surface size");
        } else {
            mediaPlayer.getVLCVout().setWindowSize(sw, sh);

            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            // Before onNewLayout has stored a size, both views simply fill their parent.
            if (videoWidth * videoHeight == 0) {
                lp.width = lp.MATCH_PARENT;
                lp.height = lp.MATCH_PARENT;
                surfaceView.setLayoutParams(lp);
                lp = surfaceFrame.getLayoutParams();
                lp.width  = lp.MATCH_PARENT;
                lp.height = lp.MATCH_PARENT;
                surfaceFrame.setLayoutParams(lp);
                setSurfaceSize(sw, sh);
                return;
            }
            if (lp.width == lp.height && lp.width == lp.MATCH_PARENT) {
            }

            double dw = sw, dh = sh;
            final boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // If the decor dimensions disagree with the reported orientation they are swapped, so
            // dw and dh always follow the orientation.
            if (sw > sh && isPortrait || sw < sh && !isPortrait) {
                dw = sh;
                dh = sw;
            }

            // compute the aspect ratio
            double ar, vw;
            // Equal numerator and denominator, including 0 and 0, mean square pixels; otherwise
            // the visible width is stretched by sarNum/sarDen, e.g. 720 wide with 32:27 gives
            // about 853.
            if (sarDen == sarNum) {
                /* No indication about the density, assuming 1:1 */
                vw = visibleWidth;
                ar = (double) visibleWidth / (double) visibleHeight;
		    } else {
                /* Use the specified aspect ratio */
                vw = visibleWidth * (double) sarNum / sarDen;
                ar = vw / visibleHeight;
		    }

            // compute the display aspect ratio
            double dar = dw / dh;

            // With a 1920x1200 window (dar 1.6) and a 1920x1080 picture (ar about 1.778), best fit
            // makes dh = 1920 / 1.778 = 1080 and keeps dw 1920, so the whole picture fits with
            // bars.
            switch (scaleMode) {
                case SCALE_BEST_FIT:
                    if (dar < ar)
                        dh = dw / ar;
                    else
                        dw = dh * ar;
                    break;
                // Fit screen does the opposite of best fit: for the same numbers dw = 1200 *
                // 1.778, about 2133, so the picture fills the window and the frame crops the
                // sides.
                case SCALE_FIT_SCREEN:
                    if (dar >= ar)
                        dh = dw / ar; /* horizontal */
                    else
                        dw = dh * ar; /* vertical */
                    break;
                case SCALE_16_9:
                    if (dar < (16.0 / 9.0))
                        dh = dw / (16.0 / 9.0);
                    else
                        dw = dh * (16.0 / 9.0);
                    break;
                case SCALE_4_3:
                    if (dar < (4.0 / 3.0))
                        dh = dw / (4.0 / 3.0);
                    else
                        dw = dh * (4.0 / 3.0);
                    break;
                // Original size ignores the window and uses the visible picture size, width
                // corrected by the aspect ratio.
                case SCALE_ORIGINAL:
                    dh = visibleHeight;
                    dw = vw;
                    break;
            }

            // set display size
            lp.width = (int) Math.ceil(dw * videoWidth / visibleWidth);
            // The surface is scaled from the visible area up to the full decoded size: with 1088
            // decoded rows of which 1080 are visible and dh 1080, the height becomes ceil(1080 *
            // 1088 / 1080) = 1088.
            lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
            surfaceView.setLayoutParams(lp);

            // set frame size (crop if necessary)
            lp = surfaceFrame.getLayoutParams();
            // The frame is floored to the visible size, so the extra decoded rows or columns of
            // the larger surface fall outside it and are cropped.
            lp.width = (int) Math.floor(dw);
            lp.height = (int) Math.floor(dh);
            surfaceFrame.setLayoutParams(lp);

            surfaceView.invalidate();
        }
    }

    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero-size layout is ignored, so the stored sizes keep the last valid ones.
        if (width * height == 0)
            return;

        // store video size
        this.videoWidth = width;
        this.videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoLayout();
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        // The activity closes whenever the video surfaces go away.
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mediaPlayer.isSeekable()) {
            long length = mediaPlayer.getLength();
            // Seeks stop 3000 ms short of the end, which stays outside the 2000 ms window in
            // handleMediaEvent, so a seek does not trip the rewind at once. With length 60000 and
            // progress 58000 the seek goes to 57000.
            long seekTo = progress + 3000 >= length ? length - 3000 : progress;

            mediaPlayer.setTime(seekTo);
            if (audioStreamer != null) {
                audioStreamer.clear();
            }
            // Seek bar units are milliseconds, since updateProgress sets its max to the length, so
            // progress goes straight to setTime; the streamer is cleared first so buffered audio
            // from before the seek is dropped.
            updateProgress();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_backward:
                long oldTime = mediaPlayer.getTime();
                // Steps back 10 s, clamped at 0: from 4000 ms it goes to 0.
                long newTime = oldTime - 10000 >= 0 ? oldTime - 10000 : 0;
                mediaPlayer.setTime(newTime);
                break;
            case R.id.ib_play:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setBackgroundResource(R.drawable.ic_play);
                    if (audioStreamer != null) {
                        audioStreamer.clear();
                    }
                } else {
                    mediaPlayer.play();
                    playButton.setBackgroundResource(R.drawable.ic_pause);
                }
                break;
            case R.id.ib_forward:
                oldTime = mediaPlayer.getTime();
                long length = mediaPlayer.getLength();
                // Steps forward 10 s, but near the end jumps to 3000 ms before the end: at 55000
                // of 60000 it goes to 57000, outside the 2000 ms rewind window.
                newTime = oldTime + 10000 >= length ? length - 3000 : oldTime + 10000;
                mediaPlayer.setTime(newTime);
                break;
            default:
                break;
        }
    }

    private void showControls() {
        mTitleLayout.setVisibility(View.VISIBLE);
        mOverlayLayout.setVisibility(View.VISIBLE);
        // Starts the 500 ms progress loop and restarts the 3 s hide timer, so every show resets
        // the countdown.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, 3000);
    }

    private void hideControls() {
        mTitleLayout.setVisibility(View.GONE);
        mOverlayLayout.setVisibility(View.GONE);
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    private int updateProgress() {
        int position = 0;
        if (mediaPlayer != null) {
            position = (int) mediaPlayer.getTime();
            int duration = (int) mediaPlayer.getLength();
            // Skip buttons show only when the media can seek and has a known positive length.
            boolean canSeek = mediaPlayer.isSeekable() && duration > 0;
            forwardButton.setVisibility(canSeek ? View.VISIBLE : View.GONE);
            backwardButton.setVisibility(canSeek ? View.VISIBLE : View.GONE);

            // Length and time are cast from long to int before they are used as seek bar max and
            // progress.
            mSeekbar.setMax(duration);
            mSeekbar.setProgress(position);
            if (position >= 0)
                mtime.setText(formatTime(position, false));
            if (duration >= 0)
                mlength.setText(formatTime(duration, false));
        }
        return position;
    }

    private String formatTime(long miliSeconds, boolean mode) {
        boolean isNegative = miliSeconds < 0;
        miliSeconds = Math.abs(miliSeconds);

        // Splits the time: 3725000 ms gives 3725 s, then seconds 5, minutes 2 and hours 1.
        long duration = miliSeconds / 1000;
        int seconds = (int) (duration % 60);
        duration /= 60;
        int minutes = (int) (duration % 60);
        duration /= 60;
        int hours = (int) duration;

        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        decimalFormat.applyPattern("00");
        DecimalFormat milisecondFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        milisecondFormat.applyPattern("000");

        // After the divisions duration equals hours, so the hour field appears only when it is
        // non-zero: 3725000 gives "1:02:05" and 125000 gives "2:05".
        if (!mode)
            if (duration > 0)
                return (isNegative ? "-" : "") + hours + ":" + decimalFormat.format(minutes) + ":" + decimalFormat.format(seconds);
            else
                return (isNegative ? "-" : "") + minutes + ":" + decimalFormat.format(seconds);
        else {
            // Compact mode shows only the largest unit: "1h02min", "2min" or "5s".
            if (duration > 0)
                return (isNegative ? "-" : "") + hours + "h" + decimalFormat.format(minutes) + "min";
            else if (minutes > 0)
                return (isNegative ? "-" : "") + minutes + "min";
            else
                return (isNegative ? "-" : "") + seconds + "s";
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Each finger lift toggles the title and control overlay.
        if (action == MotionEvent.ACTION_UP) {
            if (mOverlayLayout.getVisibility() != View.VISIBLE) {
                showControls();
            } else {
                hideControls();
            }
        }
        return false;
    }


    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case FADE_OUT_INFO:
                hideControls();
                break;
            case SHOW_INFO:
                showControls();
                break;
            case SHOW_PROGRESS:
                updateProgress();
                // Reschedules itself every 500 ms; only hideControls removes it, which ends the
                // loop.
                mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 500);
                break;
            default:
                break;
        }
        return false;
    }


    public void handleMediaEvent(MediaPlayer.Event mediaEvent) {
        switch (mediaEvent.type) {
            // arg1 is compared with the length as the current time: at length 60000 and time 58500
            // only 1500 ms remain, which is within 2000, so playback jumps to 0 and the video
            // loops.
            case MediaPlayer.Event.TimeChanged:
                // rewind to the start when playback gets close to a known end
                if (mediaPlayer.getLength() > 0 && mediaPlayer.getLength() - mediaEvent.arg1 <= 2000) {
                    mediaPlayer.setTime(0);
                }
                break;

            default:
                break;

        }
    }

    /**
     * Player volume in steps of 10, held between 0 and 150 by onKeyDown.
     */
    int volume = 80;

    @Override
    public void onAudioFrameAvailable(byte[] data, int size) {
        if (!audioFrameReceived) {
            audioFrameReceived = true;
            Log.i(TAG, "onAudioFrameAvailable: first callback, " + size);
        }
        // Frames are forwarded only while no host STOP_AUDIO is in force and a streamer exists.
        if (!audioStopped && audioStreamer != null) {
            audioStreamer.write(data, size);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(HostEvent hostEvent) {
        String action = hostEvent.getAction();
        // Runs on the main thread; START and STOP attach or detach the audio listener along with
        // the flag.
        if (action.equals(ProtocolConstants.ACTION_HOST2CLI_START_AUDIO)) {
            audioStopped = false;
            mediaPlayer.setAudioFrameAvailableListener(this);
        } else if (action.equals(ProtocolConstants.ACTION_HOST2CLI_STOP_AUDIO)) {
            audioStopped = true;
            mediaPlayer.setAudioFrameAvailableListener(null);
        } else if (action.equals(ProtocolConstants.ACTION_HOST_DISCONNECTED)
                || action.equals(ProtocolConstants.ACTION_MEDIA_STOPPED)) {
            // On host disconnect or media stop, both the media library screen and this screen
            // close.
            MainApplication.finishActivity(MediaLibraryActivity.class);
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // From the start value 80 each press adds 10 up to 150; down presses remove 10
                // down to 0.
                if (volume < 150) {
                    volume += 10;
                } else {
                    volume = 150;
                }
                mediaPlayer.setVolume(volume);
                Log.v("TAG", "..............." + volume);
                // Returning true keeps the key from reaching default handling, so the keys change
                // only the player's volume.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volume
                        > 0) {
                    volume -= 10;
                } else {
                    volume = 0;
                }
                mediaPlayer.setVolume(volume);
                Log.v("TAG", "..............." + volume);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }

    }
}
