package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for LibVLC's MediaPlayer. It really plays a 16-bit PCM WAV file given as a file://
 * URI: the length comes from the header, the time advances in real time while playing, and the
 * PCM goes in order to the audio-frame listener, at the volume set (100 leaves it as it is).
 * TimeChanged events carry the time in arg1 and arrive on the main thread; play after the end
 * starts again from the beginning. Other media play nothing.
 */
public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int TimeChanged = 0x10b;

        Event(int type, long arg1) {
            super(type, arg1);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public interface OnAudioFrameAvailableListener {
        void onAudioFrameAvailable(byte[] data, int size);
    }

    private static final int FRAME_MILLIS = 20;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every method is empty, so no video is ever drawn, unlike LibVLC, which renders into the
     * views attached here.
     */
    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        public void addCallback(Callback callback) {
        }

        public void attachViews() {
        }

        public void detachViews() {
        }

        public void setWindowSize(int width, int height) {
        }
    };

    private Media media;
    private RandomAccessFile wav;
    private long dataOffset;
    private long dataLength;
    private int byteRate;
    private int blockAlign;
    private long position;
    private int volume = 100;
    private volatile boolean playing;
    private Thread playThread;
    private EventListener eventListener;
    private volatile OnAudioFrameAvailableListener audioListener;

    /**
     * The LibVLC argument is ignored and no native player is made, unlike LibVLC.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setAudioFrameAvailableListener(OnAudioFrameAvailableListener listener) {
        audioListener = listener;
    }

    public synchronized void play() {
        // When the media cannot be opened, play just returns and posts no event, where LibVLC
        // reports an EncounteredError event.
        if (playing || !open()) {
            return;
        }
        if (position >= dataLength) {
            // As LibVLC does, play after the media ended plays it again from the start.
            position = 0;
        }
        playing = true;
        playThread = new Thread(new Runnable() {
            public void run() {
                playLoop();
            }
        }, "MediaPlayer");
        playThread.start();
    }

    /**
     * Blocks until the play thread has finished its current frame and exited, where LibVLC's pause
     * returns at once.
     */
    public void pause() {
        playing = false;
        joinPlayThread();
    }

    public void stop() {
        pause();
        synchronized (this) {
            position = 0;
            if (wav != null) {
                try {
                    wav.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                wav = null;
            }
        }
    }

    public void release() {
        stop();
        eventListener = null;
        audioListener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        return wav != null;
    }

    public long getLength() {
        return byteRate == 0 ? 0 : dataLength * 1000 / byteRate;
    }

    public synchronized long getTime() {
        return byteRate == 0 ? 0 : position * 1000 / byteRate;
    }

    public synchronized void setTime(long time) {
        if (wav == null) {
            return;
        }
        long target = Math.max(0, Math.min(time * byteRate / 1000, dataLength));
        position = target - target % blockAlign;
    }

    /**
     * Returns nothing, where LibVLC's setVolume returns an int status.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    private void joinPlayThread() {
        Thread thread = playThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        playThread = null;
    }

    /**
     * Reads the WAV header once per media: the "fmt " chunk must say PCM, 16 bits.
     */
    private boolean open() {
        if (wav != null) {
            return true;
        }
        if (media == null || !"file".equals(media.uri.getScheme())) {
            return false;
        }
        try {
            RandomAccessFile file = new RandomAccessFile(media.uri.getPath(), "r");
            byte[] header = new byte[12];
            file.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
                file.close();
                return false;
            }
            boolean pcm16 = false;
            while (file.getFilePointer() + 8 <= file.length()) {
                byte[] chunk = new byte[8];
                file.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] format = new byte[(int) size];
                    file.readFully(format);
                    ByteBuffer fmt = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN);
                    pcm16 = fmt.getShort(0) == 1 && fmt.getShort(14) == 16;
                    byteRate = fmt.getInt(8);
                    blockAlign = fmt.getShort(12);
                } else if (id.equals("data")) {
                    dataOffset = file.getFilePointer();
                    dataLength = Math.min(size, file.length() - dataOffset);
                    break;
                } else {
                    file.seek(file.getFilePointer() + size + (size & 1));
                }
            }
            if (!pcm16 || dataOffset == 0 || byteRate <= 0) {
                file.close();
                byteRate = 0;
                return false;
            }
            wav = file;
            position = 0;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void playLoop() {
        int frameBytes = Math.max(blockAlign, byteRate * FRAME_MILLIS / 1000 / blockAlign * blockAlign);
        byte[] frame = new byte[frameBytes];
        long next = System.nanoTime();
        while (playing) {
            int size;
            long time;
            synchronized (this) {
                size = (int) Math.min(frameBytes, dataLength - position);
                // At the end playback only stops: no EndReached or Stopped event is posted, unlike
                // LibVLC.
                if (size <= 0) {
                    playing = false;
                    break;
                }
                try {
                    wav.seek(dataOffset + position);
                    wav.readFully(frame, 0, size);
                } catch (IOException e) {
                    e.printStackTrace();
                    playing = false;
                    break;
                }
                position += size;
                time = position * 1000 / byteRate;
            }
            applyVolume(frame, size);
            OnAudioFrameAvailableListener listener = audioListener;
            if (listener != null) {
                listener.onAudioFrameAvailable(frame, size);
            }
            postEvent(Event.TimeChanged, time);
            next += FRAME_MILLIS * 1000000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    playing = false;
                }
            }
        }
    }

    private void applyVolume(byte[] pcm, int size) {
        if (volume == 100) {
            return;
        }
        ByteBuffer samples = ByteBuffer.wrap(pcm, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 1 < size; i += 2) {
            int scaled = samples.getShort(i) * volume / 100;
            samples.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled)));
        }
    }

    private void postEvent(final int type, final long arg1) {
        mainHandler.post(new Runnable() {
            public void run() {
                EventListener listener = eventListener;
                if (listener != null) {
                    listener.onEvent(new Event(type, arg1));
                }
            }
        });
    }
}
