/*
 * Reads the track's details from the intent, shows them with album art, and plays the file with a
 * LibVLC MediaPlayer built in onCreate and released in onDestroy. Playback and streaming follow
 * the visible lifetime. onStart sets the media, plays it, and starts an AudioStreamer when
 * ScreenStreamer knows a host IP; onStop stops both. Decoded audio frames arrive in
 * onAudioFrameAvailable and are written to the streamer. Host events from EventBus turn that on or
 * off, or close the player and the media library. A Handler message that schedules itself
 * refreshes the seek bar and time labels every 500 ms.
 */
package com.example.eshowmedia.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.AudioStreamer;
import com.example.eshowmedia.MainApplication;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.ScreenStreamer;
import com.example.eshowmedia.media.AlbumArt;
import com.example.eshowmedia.media.ProtocolConstants;
import com.example.eshowmedia.medialibrary.FragmentAduio;
import com.example.eshowmedia.medialibrary.MediaLibraryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays one track from the music tab through LibVLC and, while a host is known, streams the
 * played audio to it on port 39999, as VlcVideoActivity does.
 */
public class VlcAudioActivity extends PlayerBaseActivity implements Handler.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnAudioFrameAvailableListener {
    /**
     * The only message the handler processes.
     */
    private static final int SHOW_PROGRESS = 0;

    private TextView mtime;
    private TextView mlength;
    private SeekBar mSeekbar;
    private ImageButton playButton;
    private Handler mHandler;

    private String musicPath;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    private AudioStreamer audioStreamer;
    /**
     * Set when the host asks to stop audio. It is checked in onAudioFrameAvailable as well as
     * removing the listener.
     */
    private boolean audioStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_audio);
        musicPath = getIntent().getStringExtra("musicPath");
        // -1 when the extra is missing; both ids go to AlbumArt for the cover.
        long musicId = getIntent().getLongExtra("musicId", -1);
        long albumId = getIntent().getLongExtra("albumId", -1);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("musicTitle"));
        ((TextView) findViewById(R.id.tv_artist)).setText(getIntent().getStringExtra("musicArtist"));
        ((TextView) findViewById(R.id.tv_album)).setText(getIntent().getStringExtra("musicAlbum"));
        ((ImageView) findViewById(R.id.iv_cover)).setImageBitmap(
                AlbumArt.getAlbumArt(this, musicId, albumId, true, false));
        mtime = (TextView) findViewById(R.id.tv_time);
        mlength = (TextView) findViewById(R.id.tv_length);
        mSeekbar = (SeekBar) findViewById(R.id.sb_video);
        mSeekbar.setOnSeekBarChangeListener(this);
        playButton = (ImageButton) findViewById(R.id.ib_play);
        playButton.setOnClickListener(this);
        mHandler = new Handler(this);
        libVlc = new LibVLC(this);
        mediaPlayer = new MediaPlayer(libVlc);
        // Registered for the activity's whole life and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The media is rebuilt on every start, because onStop stopped the player.
        Media media = new Media(libVlc, Uri.parse(musicPath));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
        String hostAddress = ScreenStreamer.getInstance().getHostIp();
        // Without a known host the track only plays locally and no frames are streamed.
        if (hostAddress != null) {
            audioStreamer = new AudioStreamer(this);
            audioStreamer.setTarget(hostAddress, 39999);
            audioStreamer.start();
        }
        // Reset so a stop request from before a restart does not carry over.
        audioStopped = false;
        mediaPlayer.setAudioFrameAvailableListener(this);
        // First progress refresh; handleMessage schedules the next one.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the pending refresh so the labels are not updated after stop.
        mHandler.removeMessages(SHOW_PROGRESS);
        // The listener is removed before the player stops, so no frame reaches the streamer while
        // it is being stopped.
        mediaPlayer.setAudioFrameAvailableListener(null);
        mediaPlayer.stop();
        if (audioStreamer != null) {
            audioStreamer.stop();
            audioStreamer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The player is released before the LibVLC instance it was built from.
        mediaPlayer.release();
        libVlc.release();
    }

    @Override
    public void onClick(View view) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setBackgroundResource(R.drawable.ic_play);
            if (audioStreamer != null) {
                // clear is called on pause and on a user seek, the two points where the sound
                // jumps.
                audioStreamer.clear();
            }
        } else {
            mediaPlayer.play();
            playButton.setBackgroundResource(R.drawable.ic_pause);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user seek. setProgress in handleMessage reports fromUser as
        // false, so the refresh never triggers a seek.
        if (fromUser && mediaPlayer.isSeekable()) {
            // The progress is in milliseconds, because the max is set to the track length in
            // milliseconds.
            mediaPlayer.setTime(progress);
            if (audioStreamer != null) {
                audioStreamer.clear();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == SHOW_PROGRESS) {
            int length = (int) mediaPlayer.getLength();
            int time = (int) mediaPlayer.getTime();
            // Max and progress are set on every tick, so the bar follows a length that becomes
            // known after playback starts.
            mSeekbar.setMax(length);
            mSeekbar.setProgress(time);
            mtime.setText(FragmentAduio.formatDuration(time));
            mlength.setText(FragmentAduio.formatDuration(length));
            // Schedules itself again every 500 ms until onStop removes it.
            mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 500);
        }
        return false;
    }

    @Override
    public void onAudioFrameAvailable(byte[] data, int size) {
        // Frames are written only while a streamer exists and the host has not asked to stop.
        if (!audioStopped && audioStreamer != null) {
            audioStreamer.write(data, size);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(HostEvent hostEvent) {
        String action = hostEvent.getAction();
        if (action.equals(ProtocolConstants.ACTION_HOST2CLI_START_AUDIO)) {
            audioStopped = false;
            mediaPlayer.setAudioFrameAvailableListener(this);
        } else if (action.equals(ProtocolConstants.ACTION_HOST2CLI_STOP_AUDIO)) {
            audioStopped = true;
            mediaPlayer.setAudioFrameAvailableListener(null);
        } else if (action.equals(ProtocolConstants.ACTION_HOST_DISCONNECTED)
                || action.equals(ProtocolConstants.ACTION_MEDIA_STOPPED)) {
            // Disconnect or stop also closes the media library activity, so the user does not
            // return to it.
            MainApplication.finishActivity(MediaLibraryActivity.class);
            finish();
        }
    }
}
