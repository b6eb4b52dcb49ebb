package screencapture;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's H.264 encoder ("video/avc"), a Robolectric shadow applied wherever the
 * app runs under Robolectric (start and tests, through robolectric.properties). Configured with a
 * surface input, it reports an output format whose csd-0 and csd-1 hold an SPS (NAL type 7) and a
 * PPS (type 8), each after a 4-byte start code. While the codec runs and a virtual display shows
 * its input surface, the surface takes one frame each 1/KEY_FRAME_RATE s, and each comes out as an
 * Annex-B access unit (start code, NAL header, payload) of KEY_BIT_RATE / 8 / KEY_FRAME_RATE bytes:
 * the first and one each KEY_I_FRAME_INTERVAL s an IDR (type 5, BUFFER_FLAG_KEY_FRAME), the
 * others type 1. Nothing is rendered: the payload is plain bytes. Other codecs stay Robolectric's.
 */
@Implements(MediaCodec.class)
public class ShadowScreenEncoder extends ShadowMediaCodec {
    private static final String AVC = "video/avc";
    private static final int BUFFER_SIZE = 256 * 1024;
    private static final byte[] START_CODE = {0, 0, 0, 1};
    /** Input surfaces that a virtual display shows. */
    private static final Set<Surface> shown = ConcurrentHashMap.newKeySet();

    @RealObject
    private MediaCodec codec;
    private boolean avc;
    private MediaFormat format;
    private Surface inputSurface;
    private volatile boolean running;
    private Thread feeder;

    static void show(Surface surface) {
        if (surface != null) {
            shown.add(surface);
        }
    }

    static void hide(Surface surface) {
        if (surface != null) {
            shown.remove(surface);
        }
    }

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        avc = encoder && AVC.equals(name);
        if (avc) {
            // Registered for each new codec, so each gets its own configuration.
            addEncoder(AVC, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }

                @Override
                public void onConfigured(MediaFormat outputFormat, Surface surface, MediaCrypto crypto, int flags) {
                    // Android's AVC encoders report csd-0 and csd-1 only once encoding has begun,
                    // in a codec-config output buffer and the changed output format. This stub
                    // writes them into the output format when it is configured.
                    format = outputFormat;
                    int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // Profile 66 (baseline), level 3.1, then the size in 16-pixel macroblocks.
                    outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(unit(0x67,
                            new byte[]{66, (byte) 0xc0, 31, (byte) (width / 16), (byte) (height / 16)})));
                    outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(unit(0x68, new byte[]{(byte) 0xce, 0x3c, (byte) 0x80})));
                }
            }));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = new Surface(new SurfaceTexture(0));
        return inputSurface;
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        if (avc && inputSurface != null && feeder == null) {
            running = true;
            feeder = new Thread(this::feed, "ScreenEncoder");
            feeder.start();
        }
    }

    @Implementation
    protected void native_stop() {
        stopFeeding();
    }

    @Implementation
    protected void native_release() {
        stopFeeding();
    }

    private void stopFeeding() {
        running = false;
        Thread thread = feeder;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        feeder = null;
    }

    private static byte[] unit(int header, byte[] payload) {
        byte[] unit = new byte[START_CODE.length + 1 + payload.length];
        System.arraycopy(START_CODE, 0, unit, 0, START_CODE.length);
        unit[START_CODE.length] = (byte) header;
        System.arraycopy(payload, 0, unit, START_CODE.length + 1, payload.length);
        return unit;
    }

    /** The input surface's frames, one each 1/KEY_FRAME_RATE s while a display shows it. */
    private void feed() {
        int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        int framesPerKey = Math.max(1, frameRate * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        int size = Math.min(BUFFER_SIZE, format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / frameRate);
        long frame = 0;
        long next = System.nanoTime();
        while (running) {
            next += 1000000000L / frameRate;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Frames come on a fixed clock, each of the same size, whether or not anything was
            // drawn. A real surface encoder's output follows the frames rendered to its surface
            // and varies in size.
            if (!shown.contains(inputSurface)) {
                continue;
            }
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                // The encoder's output is not being drained: the frame is dropped.
                continue;
            }
            boolean key = frame % framesPerKey == 0;
            ByteBuffer input = codec.getInputBuffer(index);
            input.put(START_CODE).put((byte) (key ? 0x65 : 0x41));
            for (int i = START_CODE.length + 1; i < size; i++) {
                input.put((byte) (0x80 | (frame + i) & 0x7f));
            }
            codec.queueInputBuffer(index, 0, size, frame * 1000000 / frameRate,
                    key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            frame++;
        }
    }
}
