/*
 * Mirrors the device screen into an H.264 encoder and sends the encoded output as RTP packets over
 * UDP to one host and port. A caller passes the screen-capture permission result to
 * initProjection, sets the host and port, then calls startStreaming, which picks a size from the
 * current orientation and the full-HD flag, opens the socket and starts a background thread. That
 * thread configures a surface-input encoder, points a mirroring virtual display at the encoder's
 * surface and drains encoded buffers into handleOutputBuffer, which sends parameter sets before
 * key frames and hands each NAL unit to sendRtpPacket. stopStreaming ends the loop through the
 * shared stopped flag, joins the thread and releases the display, encoder, surface, projection and
 * socket, so initProjection must run again before the next start.
 */
package com.example.eshowmedia.device;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.example.eshowmedia.MainApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * A single shared instance whose fields hold both the session setup (host, port, size, projection)
 * and the per-session state the stream thread writes (encoder output, SPS/PPS, sequence number).
 */
public class ScreenStreamer {

    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 30; // 30 fps
    private static final int I_FRAME_INTERVAL = 2; // 2 seconds between I-frames
    /**
     * Timeout for each dequeueOutputBuffer poll: 10000 µs is 10 ms.
     */
    private static final int DEQUEUE_TIMEOUT_US = 10000;

    /**
     * Decides between sending a NAL unit whole and splitting it into FU-A fragments; it bounds the
     * whole datagram, 12 header bytes included.
     */
    private static final int MAX_RTP_PACKET_SIZE = 1448; // Max size of one RTP packet (header + payload)
    /**
     * Passed as KEY_REPEAT_PREVIOUS_FRAME_AFTER, so on a static screen the encoder repeats the
     * last frame after one second without new input.
     */
    private static final int REPEAT_FRAME_INTERVAL_US = 1000000; // in microseconds
    private static final String TAG = ScreenStreamer.class.getSimpleName();

    /**
     * Read and written only by the calling thread, to make start and stop idempotent; the stream
     * thread reads stopped instead.
     */
    private boolean streaming;
    /**
     * Volatile because stopStreaming sets it on the caller's thread while the stream thread's loop
     * polls it; setup failures also set it, which ends or skips the loop.
     */
    private volatile boolean stopped = false;
    /**
     * Initial values only; getWidth, getHeight and startStreaming overwrite both from the
     * orientation.
     */
    private int width = 1920;
    private int height = 1080;
    private int bitrate;
    private int densityDpi;

    private String hostIp;
    private int port;
    private InetAddress hostAddress;
    private DatagramSocket socket;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MediaCodec encoder;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    private Thread streamThread;
    /**
     * Holds one encoded buffer before packetizing; startStreaming sizes it to width*height*3/2,
     * e.g. 1280*720*3/2 = 1,382,400 bytes.
     */
    byte[] frameBuffer;
    /**
     * Reused for every datagram; 2048 bytes covers the largest packet built here, 1448 bytes, in
     * both the single and FU-A paths.
     */
    private byte[] packetBuffer;

    /**
     * configBuffer comes from a codec-config output buffer, spsBuffer and ppsBuffer from csd-0 and
     * csd-1 of the output format; stopStreaming clears all three.
     */
    byte[] configBuffer = null;
    byte[] spsBuffer = null;
    byte[] ppsBuffer = null;

    /**
     * Kept so reinitProjection can build the projection again without a new permission result.
     */
    private Intent projectionIntent;
    private int resultCode;
    private boolean fullHd;

    private static ScreenStreamer instance = null;

    private ScreenStreamer() {

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static ScreenStreamer getInstance() {
        if (instance == null)
            instance = new ScreenStreamer();

        return instance;
    }

    /**
     * Stores and echoes back the destination port; it must be set before startStreaming, since
     * every packet is addressed to it.
     */
    public int setPort(int port) {
        this.port = port;
        return this.port;
    }


    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    /**
     * Reuses the result code and intent saved by the last initProjection call; before any such
     * call they are 0 and null.
     */
    public boolean reinitProjection(int fullHd){

        return initProjection(resultCode,projectionIntent,fullHd);
    }

    public boolean initProjection(int resultCode,Intent projectionIntent,int fullHd){

        this.resultCode = resultCode;
        this.projectionIntent = projectionIntent;
        //create projection manager
        projectionManager = (MediaProjectionManager) MainApplication.getAppContext().
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // By this point the result code and intent are already saved.
        if (projectionManager == null)
            return false;

        // An existing projection is kept, so a repeated call only updates the size flag;
        // stopStreaming sets it to null, which makes the next call create a new one.
        if(mediaProjection==null){
            // create mediaProjection
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
        }

        // Any value other than 1 selects the smaller sizes: 1280 or 406 wide, 720 high.
        if(fullHd==1){
            this.fullHd=true;
        }else {
            this.fullHd=false;
        }

        return true;
    }

    /**
     * Does nothing unless a session is running.
     */
    public void stopStreaming() {
        if (streaming) {
            Log.v("TAG","stopRecordVideo......");
            streaming = false;
            // Setting stopped ends the loop within about one poll (10 ms dequeue plus a possible
            // 10 ms sleep); join then waits, so the encoder is no longer in use when it is stopped
            // below.
            stopped = true;
            if (streamThread != null) {
                try {
                    streamThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                streamThread = null;
            }

                // Released before the encoder so the display stops drawing into the surface the
                // encoder owns.
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }

                if (encoder != null) {
                    // Any IllegalStateException from stop is only logged, so release below still
                    // runs.
                    try {
                        encoder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    encoder.release();
                    encoder = null;
                }
                if (inputSurface != null) {
                    inputSurface.release();
                    inputSurface = null;
                }

                // Once this is null, initProjection creates a fresh projection on its next call.
                if (mediaProjection != null) {
                    mediaProjection.stop();

                    mediaProjection = null;
                }
                if (projectionManager != null) {
                    projectionManager = null;
                }


                // Closed only after the thread that sends on it has exited.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

            // Dropped so the next session reallocates buffers for its own size and takes fresh
            // SPS/PPS from its own encoder.
            packetBuffer = null;
            frameBuffer = null;

            configBuffer = null;
            spsBuffer = null;
            ppsBuffer = null;
        }
    }


    /**
     * Recomputes width from the current orientation and stores it in the shared field: landscape
     * gives 1920 or 1280, portrait 608 or 406, and any other orientation keeps the last width.
     */
    public int getWidth() {

        int nowLandOrientation = MainApplication.getAppContext().getResources().getConfiguration().orientation;

        if (nowLandOrientation == Configuration.ORIENTATION_LANDSCAPE) {

            width = fullHd ? 1920 : 1280;

        }else if(nowLandOrientation ==Configuration.ORIENTATION_PORTRAIT){
            width = fullHd ? 608 : 406;

        }
        return width;
    }

    /**
     * Height does not depend on orientation, 1080 in full HD and 720 otherwise; any other
     * orientation keeps the last value.
     */
    public int getHeight() {

        int nowLandOrientation = MainApplication.getAppContext().getResources().getConfiguration().orientation;

        if (nowLandOrientation == Configuration.ORIENTATION_LANDSCAPE) {

            height = fullHd ? 1080 : 720;

        }else if(nowLandOrientation ==Configuration.ORIENTATION_PORTRAIT){

            height = fullHd ? 1080 : 720;
        }
        return height;
    }

    public void startStreaming() {

        // A second call while streaming is ignored.
        if (!streaming) {
            Log.v("TAG","startStreaming  port ........"+port);
            streaming = true;
            stopped = false;


            // Creates a throwaway encoder only to log its supported size ranges and alignment;
            // nothing here affects the chosen size, and failures are only logged.
            try {
                MediaCodec mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);

                MediaCodecInfo.VideoCapabilities capabilities = mediaCodec

                        .getCodecInfo()

                        .getCapabilitiesForType(MIME_TYPE)

                        .getVideoCapabilities();



                Range<Integer> widthRange = capabilities.getSupportedWidths();

                Range<Integer> heightRange = capabilities.getSupportedHeights();



                Log.v("TAG", "VideoCapabilities min:" + widthRange.getLower() + "x" + heightRange.getLower()

                        + " max:" + widthRange.getUpper() + "x" + heightRange.getUpper()

                        + " alignment:" + capabilities.getWidthAlignment()

                        + "x" + capabilities.getHeightAlignment());



                mediaCodec.release();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // Same rules as getWidth and getHeight; e.g. portrait without full HD gives 406x720.
            int nowLandOrientation = MainApplication.getAppContext().getResources().getConfiguration().orientation;

            if (nowLandOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = fullHd ? 1920 : 1280;
                height = fullHd ? 1080 : 720;
            }else if(nowLandOrientation ==Configuration.ORIENTATION_PORTRAIT){
                width = fullHd ? 608 : 406;
                height = fullHd ? 1080 : 720;
            }

            Log.v("TAG","mIsFullHD "+ fullHd+">>>>>>> current landscape ......."+nowLandOrientation+">>>>>> width ......"+width+">>>>>>>height......"+height);

            // 8 Mbit/s for full HD, 4 Mbit/s otherwise.
            bitrate = fullHd ? 8000000 : 4000000;
            // The virtual display is created at this density.
            densityDpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
            // Each session starts RTP sequence numbers at zero.
            sequenceNumber = 0;
            try {
                // On a socket or lookup failure stopped is set, so the thread still builds the
                // encoder and display but skips its loop; streaming stays true, so stopStreaming
                // is still needed to release them.
                socket = new DatagramSocket();
                socket.setReuseAddress(true);
                socket.setSendBufferSize(64 * 1024);
                Log.v("TAG","current mHostIp ....."+hostIp);
                // For a host name rather than a literal address, this resolves it on the calling
                // thread.
                hostAddress = InetAddress.getByName(hostIp);
            } catch (SocketException e) {
                e.printStackTrace();
                stopped = true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                stopped = true;
            }

            // Must hold the largest encoded buffer handleOutputBuffer copies; for full HD
            // landscape that is 1920*1080*3/2 = 3,110,400 bytes.
            frameBuffer = new byte[width * height *3/2];
            packetBuffer = new byte[2048];

            streamThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The encoder gets the same width and height as the virtual display below,
                        // and takes its input from a surface rather than from byte buffers.
                        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,

                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_FRAME_INTERVAL_US); // μs



                        Log.v("TAG","created video format: " + format);

                        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
                        // Configure as an encoder fed from an input surface

                        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        // createInputSurface is called after configure and before start, the order
                        // MediaCodec requires.
                        inputSurface = encoder.createInputSurface();

                        Log.v("TAG","created input surface: " + inputSurface);
                        encoder.start();
                    } catch (IOException e) {
                        // Marks the session as failed; the rethrown RuntimeException then ends
                        // this thread.
                        stopped = true;
                        throw new RuntimeException(e);
                    }

                    // Needs mediaProjection from initProjection; AUTO_MIRROR shows the default
                    // display's content, which is rendered straight into the encoder's input
                    // surface.
                    virtualDisplay = mediaProjection.createVirtualDisplay(

                            TAG + "-display",

                            width,

                            height,

                            densityDpi,

                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,

                            inputSurface,

                            null,

                            null);

                    Log.v("TAG","created virtual display: " + virtualDisplay);

                    // Without a display no frames arrive, so the loop is skipped.
                    if (virtualDisplay == null)
                        stopped = true;
                    while (!stopped) {
                        int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                        // Arrives before the first encoded data; csd-0 and csd-1 hold the SPS and
                        // PPS kept for sending ahead of each key frame.
                        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {// -2

                            MediaFormat newFormat = encoder.getOutputFormat();
                            Log.v("TAG","output format changed. new format:" + newFormat.toString());
                            ByteBuffer spsBb = newFormat.getByteBuffer("csd-0");//配置sps/pps数据
                            ByteBuffer ppsBb = newFormat.getByteBuffer("csd-1");

                            // Copies each buffer's whole capacity, starting at position 0.
                            spsBuffer = new byte[spsBb.capacity()];
                            spsBb.position(0);
                            spsBb.get(spsBuffer, 0, spsBuffer.length);
                            ppsBuffer = new byte[ppsBb.capacity()];
                            ppsBb.position(0);

                            ppsBb.get(ppsBuffer, 0, ppsBuffer.length);

                            Log.v("TAG","output format changed. sps_array.length:" + spsBuffer.length

                                    + " pps_array.length:" + ppsBuffer.length);

                        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {// -1
                            try {
                                // The dequeue already waited up to 10 ms; this adds another 10 ms
                                // before the next poll.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // nothing to do
                            }

                        } else if (encoderStatus >= 0) {
                            // handleOutputBuffer reads the bufferInfo filled by this dequeue, so
                            // it must run before the buffer goes back to the encoder.
                            handleOutputBuffer(encoderStatus);// packetize and send over UDP
                            encoder.releaseOutputBuffer(encoderStatus, false);
                        }
                    }
                }
            });


            // NORM_PRIORITY + 2, which is 7.
            streamThread.setPriority(Thread.NORM_PRIORITY + 2);

            streamThread.start();
        }
    }



    /**
     * Codec-config buffers are stored, not sent. Key frames are preceded by SPS and PPS from the
     * output format when both exist, otherwise by the stored codec-config buffer. Every non-empty
     * buffer, key frame or not, is then copied into frameBuffer and sent.
     */
    private void handleOutputBuffer(int encoderStatus) {
        //get outputBuffer
        ByteBuffer outputBuffer = encoder.getOutputBuffer(encoderStatus);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {// 2 sps pps
            configBuffer = new byte[bufferInfo.size];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(configBuffer, 0, bufferInfo.size);
            Log.v("TAG","got BUFFER_FLAG_CODEC_CONFIG, size:" + configBuffer.length);
            return;
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) { // 1 key frame
            Log.v("TAG","got BUFFER_FLAG_KEY_FRAME. size:" + bufferInfo.size);
            if (spsBuffer != null && ppsBuffer != null) {
                sendRtpPacket(spsBuffer, 0, spsBuffer.length);// send SPS before the key frame
                sendRtpPacket(ppsBuffer, 0, ppsBuffer.length);// send PPS before the key frame
            } else {
                sendRtpPacket(configBuffer, 0, configBuffer.length);// codec config holds SPS/PPS
            }
        }

        // Only logged; the buffer is still sent below if it has data.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {// 4
            Log.v("TAG","got BUFFER_FLAG_END_OF_STREAM");
        }

        // An empty buffer has nothing to send.
        if (bufferInfo.size == 0) {
            Log.v("TAG","info.size == 0, drop it.");
            outputBuffer = null;
        }
        if (outputBuffer != null) {
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.get(frameBuffer, 0, bufferInfo.size);// copy encoded data into frameBuffer
            sendRtpPacket(frameBuffer, 0, bufferInfo.size);
        }

    }

    /**
     * Shared by all packets of a session; only its low 16 bits go on the wire, so there it wraps
     * from 65535 to 0.
     */
    private int sequenceNumber = 0;

    // RFC 6184
    private void sendRtpPacket(byte[] frame, int offset, int length) {

        if((frame[4] & 0x1f)==5){
        }

        // Only one leading start code is stripped; a buffer that starts with neither 00 00 01 nor
        // 00 00 00 01 is logged and dropped.
        int prefixLength = 0;// start code length
        if (frame[offset] == 0 && frame[offset + 1] == 0 && frame[offset + 2] == 0 && frame[offset + 3] == 1) {// 00 00 00 01.
            prefixLength = 4;
        }
        else if (frame[offset] == 0 && frame[offset + 1] == 0 && frame[offset + 2] == 1) {// 00 00 01.
            prefixLength = 3;
        }
        else {
            Log.v("TAG", "unkonw Frame, size=" + length);
            return;
        }

        try {
            // length still includes the start code, so this check is slightly stricter than the
            // packet size; e.g. a 500-byte buffer with a 4-byte start code becomes 12 + 496 = 508
            // bytes.
            if (length + 12 <= MAX_RTP_PACKET_SIZE) {
                // Single NALU

                packetBuffer[0] = (byte)0x80; // RTP version 2
                packetBuffer[1] = (byte)0x60; // 1 bit (mark_bit) + 7 bit (payload_type)
                packetBuffer[2] = (byte)((sequenceNumber & 0xFF00) >> 8); // 16 bit: sequence_number
                packetBuffer[3] = (byte)(sequenceNumber & 0xFF);
                packetBuffer[4] = 0; // 32-bit : timestamp. not used here
                packetBuffer[5] = 0;
                packetBuffer[6] = 0;
                packetBuffer[7] = 0;
                packetBuffer[8] = 0; // 32 bit:SSRC.  not used here
                packetBuffer[9] = 0;
                packetBuffer[10] = 0;
                packetBuffer[11] = 0;
                // Incremented once per datagram, here and for each fragment below.
                sequenceNumber++;

                System.arraycopy(frame, offset + prefixLength, packetBuffer, 12, length - prefixLength);
                // the NAL unit without start code follows the 12-byte header

                DatagramPacket packet = new DatagramPacket(packetBuffer, 12 + length - prefixLength, hostAddress, port);
                // A send failure is caught by the outer handler and drops just this NAL unit.
                socket.send(packet);

            } else {
                // FU-A

                int frameRemaining = length - prefixLength;

                // address indexes frame directly, so it starts past offset and the start code.
                int address = offset + prefixLength;
                byte header = frame[address];
                // The NAL header travels in the FU indicator and FU header (RFC 6184), so the
                // fragments carry only the bytes after it.
                address++;
                frameRemaining--;

                // Only the S bit should be set. The other 2 bits should be cleared.

                packetBuffer[0] = (byte)0x80; // RTP version 2
                // Reset here because the last fragment of the previous NAL unit left the marker
                // bit set in this byte.
                packetBuffer[1] = (byte)0x60; // 1 bit (mark_bit) + 7 bit (payload_type)
                packetBuffer[2] = 0; // 16 bit: sequence_number, set per fragment
                packetBuffer[3] = 0;
                packetBuffer[4] = 0; // 32-bit : timestamp. not used here
                packetBuffer[5] = 0;
                packetBuffer[6] = 0;
                packetBuffer[7] = 0;
                packetBuffer[8] = 0; // 32 bit:SSRC.  not used here
                packetBuffer[9] = 0;
                packetBuffer[10] = 0;
                packetBuffer[11] = 0;


                // FU indicator: F and NRI bits of the NAL header
                packetBuffer[12] = (byte)(header & 0xE0);
                // type 28 (FU-A)
                packetBuffer[12] |= 0x1C;
                // FU header: NAL unit type
                packetBuffer[13] = (byte)(header & 0x1F);
                packetBuffer[13] |= 0x80;
                // S bit marks the start of a fragmented NAL unit

                while (frameRemaining > 0) {
                    // Each fragment carries at most 1448 - 12 - 2 = 1434 bytes, leaving room for
                    // the RTP header and the two FU bytes. A 3000-byte NAL unit goes out as 1434,
                    // 1434 and 131 bytes in three packets, after its header.
                    int nextPayloadSize = Math.min(frameRemaining, MAX_RTP_PACKET_SIZE - 12 - 2);
                    // offset + length is the end of the buffer, so this holds only for the
                    // fragment that finishes the NAL unit; the marker and E bits then stay set
                    // until the next call rewrites bytes 1 and 13.
                    if (address + nextPayloadSize >= offset + length) {
                        packetBuffer[1] |= 0x80;// RTP marker bit on the last fragment
                        packetBuffer[13] |= 0x40;// E bit

                    }
                    System.arraycopy(frame, address, packetBuffer, 14, nextPayloadSize);

                    packetBuffer[2] = (byte)((sequenceNumber & 0xFF00) >> 8);
                    packetBuffer[3] = (byte)(sequenceNumber & 0xFF);
                    sequenceNumber++;

                    // Errors are caught per fragment, so the remaining fragments are still sent
                    // after a failed one.
                    try {

                        DatagramPacket packet = new DatagramPacket(packetBuffer, nextPayloadSize + 14, hostAddress, port);
                        socket.send(packet);

                    }catch (IOException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    frameRemaining -= nextPayloadSize;
                    address += nextPayloadSize;

                    packetBuffer[13] &= ~0x80;// clear S bit for the following fragments
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
