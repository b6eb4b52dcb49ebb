/*
 * Keeps one TCP connection to a media host on a background worker thread and turns its traffic
 * into messages for VideoRecorder. connect records the address and starts the worker. The worker
 * opens a non-blocking channel, sends a handshake packet, then loops sending any queued command
 * and reading replies through a selector. Replies are reassembled in readBuffer and dispatched by
 * command byte in parseReceived. Callers and the worker share pendingCmd, playing, channel and
 * selector, handing commands over through this object's monitor with wait and notify; stop ends
 * the loop and joins the worker.
 */
package com.example.eshowmedia.device;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.example.eshowmedia.media.ProtocolConstants;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;

public class MediaTcpClient {
    private static final String TAG = "IPTAG";
    private long timeoutMillis = 10000;
    private InetSocketAddress address;
    /**
     * One queued command byte for the worker to send; 0 means nothing is queued, so a command of 0
     * cannot be queued.
     */
    private byte pendingCmd = 0;
    /**
     * Last command the worker wrote; parseReceived reads it to decide what a 0x77 reply answers
     * and clears it after every packet.
     */
    private byte lastCmd = 0;

    private Selector selector = null;
    private SocketChannel channel = null;
    private ByteBuffer writeBuffer = ByteBuffer.allocate(256);
    /**
     * Holds received bytes until a whole packet is present; its position is the number of bytes
     * held.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(256);

    private volatile boolean running = false;    // client is working
    /**
     * Set only when a handshake reply arrives and cleared by closeChannel and stop; the worker
     * sends queued commands only while it is true.
     */
    private boolean playing = false;    // client is playing video
    private boolean writeBlocked = false;
    private Thread worker = null;
    private int width;
    private int height;
    private String host;
    private int deviceId = 0;

    public MediaTcpClient() {
        readBuffer.clear();
    }

    /**
     * Starts or redirects the connection and always returns true; the outcome arrives later as
     * VideoRecorder messages. hostId is used as the TCP port.
     */
    public boolean connect(String targetHost, int hostId) {
        if (targetHost.contains("_")) {
            targetHost = targetHost.substring(0, targetHost.indexOf("_"));
        }
        // A running worker aimed elsewhere is stopped and joined before the new address is set.
        // openChannel resets deviceId to 0, so any nonzero hostId takes this branch while a worker
        // exists.
        if (worker != null && (host == null || !targetHost.equalsIgnoreCase(host) || hostId != deviceId)) {
            stop();
            address = new InetSocketAddress(targetHost, hostId);
            host = targetHost;
        } else if (worker == null) {
            address = new InetSocketAddress(targetHost, hostId);
            host = targetHost;
        } else synchronized (MediaTcpClient.this) {
            MediaTcpClient.this.notify();
        }

        // Drops any command queued for the previous connection before the loop resumes.
        pendingCmd = 0;
        running = true;
        startWorker();
        // Wakes a worker sleeping in its 2-second retry wait so it tries to connect at once.
        synchronized (MediaTcpClient.this) {
            MediaTcpClient.this.notify();
        }
        return true;
    }

    /**
     * Creates the worker only if none exists. The thread loops while running is true, which is why
     * connect sets running first; with running false the new thread returns at once.
     */
    public void startWorker(){
        if (worker == null) {
            worker = new Thread(new Runnable() {
                public void run() {
                    // Time of the last readable event, refreshed on every read.
                    long lastMediaReposeTimeMs = SystemClock.elapsedRealtime();
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                    while (running) {
                        // openChannel blocks this thread for up to 300 selects of 40 ms, about 12
                        // seconds, while the connect is in progress.
                        if (channel == null) {
                            openChannel();
                        }
                        if (!running) break;
                        if (channel == null) {
                            try {
                                synchronized (MediaTcpClient.this) {
                                    // No connection: retry after 2 seconds, or sooner when
                                    // connect, stop or sendCommand calls notify.
                                    MediaTcpClient.this.wait(2000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // send command if necessary
                        if( (pendingCmd != 0) && playing) {
                            // Commands go out only after a handshake reply has set playing, and
                            // until then pendingCmd stays set. Clearing it right after the packet
                            // is filled is what sendCommand's wait loop watches for.
                            fillPacket(writeBuffer, pendingCmd);
                            lastCmd = pendingCmd;
                            pendingCmd = 0;

                            long timeDiff = SystemClock.elapsedRealtime() - lastMediaReposeTimeMs;

                            try {
                                int size = channel.write(writeBuffer);
                                if (size < 0) closeChannel();
                                else if((lastCmd == ProtocolConstants.CMD_SHARE_REQUEST) && deviceId > 0){
                                    VideoRecorder.getInstance().postMessageWithArg(ProtocolConstants.MSG_VIDEO_PORT, deviceId, null);
                                    //发送播放命令
                                    VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_START_PLAYER, null);
                                }
                            } catch (Exception e) {
                                // closeChannel nulls channel and selector, so the next pass
                                // reopens from scratch.
                                closeChannel();
                            }
                        }

                        // A failed write has just closed everything, so go back to the top and
                        // reconnect rather than select on a closed selector.
                        if (channel == null) continue;
                        try {
                            // The 20 ms bound keeps a queued command from waiting long behind an
                            // idle connection.
                            int n = selector.select(20);
                            if (n > 0) {
                                Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                                while (iterator.hasNext()) {
                                    SelectionKey sk = iterator.next();
                                    // A handled key leaves the selected set, so the next select
                                    // counts its readiness again.
                                    iterator.remove();
                                    // Check what event is available and deal with it
                                    if (!sk.isValid()) continue;
                                    if (sk.isReadable()) {
                                        try {
                                            lastMediaReposeTimeMs = SystemClock.elapsedRealtime();
                                            // writeBuffer doubles as the receive buffer; the next
                                            // command refills it from scratch because fillPacket
                                            // clears it.
                                            writeBuffer.clear();
                                            int size = channel.read(writeBuffer);
                                            // read returns -1 when the host closes its side; a
                                            // read of 0 bytes is treated the same way here.
                                            if (size < 1) closeChannel();
                                            else {
                                                writeBuffer.flip();
                                                // An exception from parsing lands in the catch below
                                                // and closes the connection. One example is a
                                                // BufferOverflowException, raised when the bytes
                                                // read plus those already held in readBuffer exceed
                                                // 256.
                                                parseReceived(writeBuffer);
                                            }
                                        } catch (Exception e) {
                                            closeChannel();
                                        }
                                    } else if (sk.isWritable()) {
                                        if (!writeBlocked) {
                                            try {
                                                int size = channel.write(writeBuffer);
                                                if (size < 0) closeChannel();
                                            } catch (Exception e) {
                                                closeChannel();
                                            }
                                        }
                                    }
                                    else if (sk.isValid()) {
                                    }
                                    // closeChannel also closed the selector, so its remaining keys
                                    // are left alone.
                                    if (channel == null) break;
                                }
                            }else {
                                try {
                                    synchronized (MediaTcpClient.this) {
                                        // Idle pause; sendCommand and stop notify this monitor to
                                        // end it early.
                                        MediaTcpClient.this.wait(40);
                                    }
                                } catch (InterruptedException e) {
                                    Log.v(TAG, "Interrupted exception ..." + e.getMessage());
                                }
                            }
                        } catch (IOException e) {
                            Log.v(TAG, "IOException ..." + e.getMessage());
                        }

                    }
                }
            });
            worker.start();
        }
    }
    /**
     * Does nothing unless running. The flags are cleared first so every loop sees running false.
     * notify and wakeup then release the worker from wait or select, and closing the channel makes
     * a blocked operation return. Only then is the worker joined, and the selector is closed after
     * the worker can no longer use it.
     */
    public void stop() {
        Log.v(TAG,"tcp is stop ......"+running);
        if (running) {
            pendingCmd = 0;
            running = false;
            playing = false;
            writeBlocked = false;
            synchronized (MediaTcpClient.this) {
                MediaTcpClient.this.notify();
            }

            try {
                if(selector!=null)selector.wakeup();
                if(channel!=null)channel.close();
            } catch (Exception e) {}
            channel = null;

            try {
                if (worker != null) {
                    // Blocks the caller until the worker loop exits; every wait and select in that
                    // loop has a timeout and is also woken above.
                    worker.join();
                }
                worker = null;
            } catch (InterruptedException e) {
            }

            worker = null;
            channel = null;

            if(selector != null){
                try {
                    // selectNow processes the key cancelled by closing the channel before the
                    // selector itself is closed and nulled.
                    selector.selectNow();
                    selector.close();
                }catch (IOException e){
                }
                selector = null;
            }
        }
    }

    /**
     * Queues one command byte for the worker, which sends it once playing is true.
     */
    public void sendCommand(int cmd) {

        synchronized (MediaTcpClient.this) {
            int timeout = 8;
            if (channel != null) {
                // While connected and an earlier command is still queued, waits up to 8 rounds of
                // 20 ms, 160 ms in all, waking the worker each round; wait releases the monitor
                // meanwhile. A command still queued after that is overwritten below.
                while ((pendingCmd != 0) && ((timeout--) > 0)) {
                    MediaTcpClient.this.notify();
                    if(selector != null) selector.wakeup();
                    try {MediaTcpClient.this.wait(20);} catch (Exception e) {} // wait for command send done;
                }
            }
            // Only the low byte is kept, so 0x114 becomes 0x14.
            pendingCmd = (byte) (cmd & 0x00ff);
            MediaTcpClient.this.notify();
            if(selector != null)selector.wakeup();
        }
    }

    /**
     * Only while running. Without a channel it just wakes the selector and sends nothing. A
     * pending command gets 60 ms to go out before it is dropped. Then CMD_STOP_SHARE (0x14) is
     * queued, so a following 0x77 reply is forwarded as MSG_STOP_ANSWERED.
     */
    public void cancelCommand(){
        if(running){
            if(channel == null){
                try{
                    if(selector != null)selector.wakeup();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }

            if (pendingCmd != 0) {
                try{
                    if(selector != null)selector.wakeup();
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {Thread.sleep(60);} catch (Exception e) {}
                // Dropping the pending command here also spares sendCommand below its 160 ms wait.
                pendingCmd = 0;
            }
            Log.v(TAG,"execute cancel cmd ........");
            sendCommand(ProtocolConstants.CMD_STOP_SHARE);
        }
    }

    /**
     * Appends newly read bytes to readBuffer, then handles every complete packet in it. A packet
     * is a 4-byte big-endian length k followed by k bytes whose first byte is the command, and
     * each recognised command is forwarded to VideoRecorder. An incomplete tail stays for the next
     * read.
     */
    private void parseReceived(ByteBuffer buf) {
        while (buf.hasRemaining()) {
            readBuffer.put(buf.get());
        }
        // More than 4 bytes are required, so a bare prefix announcing length 0 waits for further
        // data.
        while (readBuffer.position() > 4) {
            int n = readBuffer.position();

            // 4-byte big-endian packet length
            int k = (readBuffer.get(0)&0xff) << 24;
            k |= (readBuffer.get(1)&0xff) << 16;
            k |= (readBuffer.get(2)&0xff) << 8;
            k |= (readBuffer.get(3)&0xff) << 0;

            // A length above 252 could never fit in the 256-byte buffer together with its prefix,
            // so the connection is dropped instead of waiting forever.
            if (k < 0 || k > readBuffer.capacity() - 4) {
                Log.v(TAG, "invalid packet length " + k);
                closeChannel();
                return;
            }
            // Example: a 21-byte packet (k = 17) with only 15 bytes held returns here and resumes
            // after the next read.
            if (k + 4 > n) return; // no enough data received now;
            int cmd = readBuffer.get(4)&0xff;
            if(cmd==ProtocolConstants.CMD_SHARE_CANCEL){
                Log.v(TAG,"send media cmd bj01 share cancel ....25");
                VideoRecorder.getInstance().postDelayedMessage(ProtocolConstants.CMD_SHARE_CANCEL,ProtocolConstants.CMD_SHARE_CANCEL,100);
            }else if(cmd ==ProtocolConstants.CMD_HANDSHAKE){
                Log.v(TAG,"receive connection send media task play ....");
                playing = true;
                VideoRecorder.getInstance().postDelayed(ProtocolConstants.CMD_HEARTBEAT,20);
                // The handshake reply carries a port as a big-endian int in buffer bytes 8 to 11.
                int port = (readBuffer.get(11)&0xff)|(readBuffer.get(10)&0xff)<<8|(readBuffer.get(9)&0xff)<<16|(readBuffer.get(8)&0xff)<<24;
                VideoRecorder.getInstance().postMessageWithArg(ProtocolConstants.MSG_VIDEO_PORT,port,null);
                //发送播放命令
                VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_START_PLAYER, null);
            }else if(cmd ==ProtocolConstants.CMD_STOP_SHARE || cmd==ProtocolConstants.CMD_SHARE_ENDED){
                Log.v(TAG,"send share cancel cmd 0x........"+Integer.toHexString(cmd));
                VideoRecorder.getInstance().postDelayed(ProtocolConstants.CMD_SHARE_CANCEL,0);
            }else if (cmd == 0x77) {
                Log.v(TAG,"................stop video");
                // lastCmd is reset after each packet, so only the first terminate after a command is forwarded
                if(lastCmd==ProtocolConstants.CMD_KEY_FRAME){
                    VideoRecorder.getInstance().postMessage(ProtocolConstants.CMD_KEY_FRAME, null);
                }else if(lastCmd == ProtocolConstants.CMD_STOP_SHARE){
                    VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_STOP_ANSWERED, null);
                }
            }else if (cmd == ProtocolConstants.CMD_HEARTBEAT){
                VideoRecorder.getInstance().postDelayed(ProtocolConstants.CMD_HEARTBEAT,20);
            }else if(cmd==0x31){
                Log.v(TAG,"handleCmd method cmd 0x31");
                VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_HOST_DISCONNECTED, null);
            }else if (cmd == ProtocolConstants.CMD_START_AUDIO) {
                VideoRecorder.getInstance().postMessage(ProtocolConstants.CMD_START_AUDIO, null);
            }else if (cmd == ProtocolConstants.CMD_STOP_AUDIO) {
                VideoRecorder.getInstance().postMessage(ProtocolConstants.CMD_STOP_AUDIO, null);
            }else if(cmd==ProtocolConstants.CMD_NEED_CODE){
                Log.v(TAG,"handlecmd input code...... 0x"+Integer.toHexString(cmd));
                VideoRecorder.getInstance().postMessage(ProtocolConstants.CMD_NEED_CODE, null);
            }else if(cmd == ProtocolConstants.CMD_ENCODER_RESET){
                Log.v(TAG, "handlecmd msg encoderreset...... 0x"+Integer.toHexString(cmd));
                // Byte 5 is a resolution code. Codes 5, 6 and 7 get names for the log and any
                // other value logs as unkown_ plus the code; the raw code is forwarded either way.
                int resolutionCode = readBuffer.get(5)&0x00ff;

                String resolutionName = "unkown_" + resolutionCode;
                if(resolutionCode == 5) resolutionName = "1080p";
                else if(resolutionCode == 6) resolutionName="720P";
                else if(resolutionCode == 7) resolutionName="480P";

                // Group of picture size is byte 13 and frame rate is byte 9, both read by absolute
                // index.
                int groupOfPicture = readBuffer.get(13)&0x00ff;
                Log.v(TAG, "frame_rate="+(readBuffer.get(9)&0x00ff) + " group of picture="+groupOfPicture + " resolution="+resolutionName);
                VideoRecorder.getInstance().postDelayedMessage(ProtocolConstants.CMD_ENCODER_RESET, resolutionCode, 0);
            }

            lastCmd = 0;

            // k becomes the offset just past this packet, and the bytes after it move to the
            // front. Example: 30 bytes held and k = 17 give an end of 21, so 9 bytes move to
            // offsets 0 to 8.
            ++k; k += 3; // remove this packet;
            int i = 0;
            while ( k + i < n) {
                readBuffer.put(i, readBuffer.get(k + i));
                ++i;
            }
            // The position again counts the bytes held, 9 in the example, and the loop tries the
            // next packet.
            readBuffer.position(i);
        }
    }

    /**
     * Tears down the connection and resets the per-connection state, and the worker reopens on its
     * next pass. Always returns true.
     */
    private boolean closeChannel() {
        if (channel != null) {
            Log.v(TAG,"closeSocketChannel method.......");
            // Posted only when a channel was actually open, so repeated calls report one
            // disconnect.
            VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_HOST_DISCONNECTED, null);
            try {
                if (channel != null) {
                    Socket socket = channel.socket();

                    socket.shutdownInput();
                    channel.close();
                }
            } catch (Exception e) {
            }
            channel = null;

            try {
                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
            } catch (Exception e) {
                Log.v(TAG, "closeSocketChannel "+ e.getMessage());
            }
            // A null selector makes openChannel create a fresh one.
            selector = null;
        }
        // These resets run even without a channel, since queued commands, partial packets and the
        // playing flag all belong to the old connection. playing stays false until a new handshake
        // reply.
        pendingCmd = 0;
        lastCmd = 0;
        writeBlocked = false;
        playing = false;
        writeBuffer.clear();
        readBuffer.clear();
        return true;
    }

    /**
     * Opens a non-blocking connection to address and sends the handshake packet as soon as it
     * connects. It returns true and publishes the channel only on success; on failure or timeout
     * it closes the attempt and the selector. It is called only from the worker loop.
     */
    private boolean openChannel() {
        SocketChannel sChannel = null;
        this.deviceId = 0;

        try {
            if (selector == null) {
                selector = Selector.open();
            }
        } catch (IOException e) {
            Log.v(TAG, "Open to selector failed: IOException");
            return false;
        }

        boolean connected = false;
        try {
            sChannel = SocketChannel.open();

            // Non-blocking mode makes connect return at once, and completion shows up as
            // OP_CONNECT readiness in the loop below.
            sChannel.configureBlocking(false);
            sChannel.socket().setReuseAddress(true);
            sChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
            sChannel.connect(address);

            int timeout = 0;
            // Up to 300 passes, and a pass with no ready key still counts, so an attempt where
            // nothing happens gives up after roughly 300 × 40 ms = 12 s. The loop also ends when
            // stop clears running or the channel is closed.
            while (running && (!connected) && sChannel.isOpen() && ((timeout++) < 300) ) {
                int n = selector.select(40);
                if (n <= 0) continue;
                Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();

                while (iterator.hasNext()) {
                    SelectionKey sk = iterator.next();
                    // Check what event is available and deal with it
                    if (!sk.isValid() || (!sk.isConnectable())) continue;
                    SocketChannel channel = (SocketChannel)sk.channel();
                    if (channel.isConnectionPending()) {
                        // false means the connect is still in progress, so the outer loop selects
                        // again.
                        if (!channel.finishConnect()) {
                            Log.w(TAG, "not finishConnect");
                            break;
                        }
                    }
                    // The first packet on a new connection is the 21-byte handshake packet; the
                    // host's handshake reply later sets playing.
                    fillDefaultPacket(writeBuffer);

                    try {
                        channel.write(writeBuffer);
                    } catch (Exception e) {
                        Log.e(TAG, host + " " + deviceId + " " + e.getMessage());
                        // This local shadows the field. Closing it closes sChannel, so the outer
                        // loop ends on isOpen and the attempt counts as failed.
                        channel.close();
                        channel = null;
                    }
                    if (channel != null) {
                        channel.configureBlocking(false);
                        writeBlocked = true;
                        connected = true;
                        break;
                    }
                }
                if (connected) break;
            }
        } catch (Exception e) {
            Log.v(TAG, "start: "+e.getMessage());
        }
        // Cleanup after failure or timeout; nulling the selector makes the next attempt start with
        // a new one.
        if (!connected) {
            try {
                if (sChannel != null && sChannel.isOpen()) {
                    sChannel.close();
                }
                selector.selectNow();
                selector.close();
                selector = null;
            } catch (Exception e) {
            }
            // No disconnect message is posted when the attempt failed because stop cleared
            // running.
            if(running){
                Log.v(TAG,"openSocketChannel method.......");
                VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_HOST_DISCONNECTED, null);
            }
        }
        // The field is assigned only on success, so the worker sees null until the handshake
        // packet has been written.
        if (connected) {
            this.channel = sChannel;
        }
        return connected;
    }

    public void fillDefaultPacket(ByteBuffer buf) {
        fillPacket(buf, (byte) ProtocolConstants.CMD_HANDSHAKE);
    }

    /**
     * Fills buf and flips it for writing. Every command ends in a 21-byte packet: length 0x11
     * (17), the command byte, then 16 zeros. For 0x13 a 77-byte block comes first: length 0x49
     * (73), tag 0x30, width, height, 7, "android", 23 zeros, then the host name zero-padded to 77.
     * The fixed part is 47 bytes, so a name is cut to the 30 bytes of the padding.
     */
    public void fillPacket(ByteBuffer buf, byte cmdId) {
        final int payloadSize = 16;
        buf.clear();
        if(cmdId == ProtocolConstants.CMD_SHARE_REQUEST){
            buf.put((byte)0x00);// data length, big-endian
            buf.put((byte)0x00);
            buf.put((byte)0x00);
            buf.put((byte)0x49);
            buf.put((byte)0x30);

            // Width and height are written little-endian, unlike the big-endian length prefix:
            // width 1920 (0x780) becomes 80 07 00 00.
            buf.put((byte)(width&0xff));
            buf.put((byte)(width>>>8&0xff));
            buf.put((byte)(width>>>16&0xff));
            buf.put((byte)(width>>>24&0xff));

            buf.put((byte)(height&0xff));
            buf.put((byte)(height>>>8&0xff));
            buf.put((byte)(height>>>16&0xff));
            buf.put((byte)(height>>>24&0xff));

            buf.put((byte)0x07);
            buf.put((byte)0x00);
            buf.put((byte)0x00);
            buf.put((byte)0x00);

            buf.put("android".getBytes());

            for (int i = 0; i < 23; i++){
                buf.put((byte)0x00);
            }

            if (!TextUtils.isEmpty(ProtocolConstants.pendingHostName)) {
                byte[] name = ProtocolConstants.pendingHostName.getBytes();
                // The cut counts encoded bytes, not characters.
                buf.put(name, 0, Math.min(name.length, 77 - buf.position()));
            }
            int n = buf.position();
            while (n < 77) {
                buf.put((byte) 0x00);
                n++;
            }
        }

        buf.put((byte)0x00);
        buf.put((byte)0x00);
        buf.put((byte)0x00);
        buf.put((byte)0x11); //data lenth
        buf.put(cmdId);

        for (int i = 0; i < payloadSize; i++) {
            buf.put((byte)0x00);
        }

        // flip sets the limit to the bytes written, so a channel write sends exactly 21 bytes, or
        // 98 for a share request.
        buf.flip();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    /**
     * Returns, as text, the first IPv4 address that is neither loopback nor link-local, in the
     * order the platform lists interfaces and addresses. Returns "" if there is none or the lookup
     * throws.
     */
    public static String getLocalIp() {
        try{
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){
                for (Enumeration<InetAddress> inetAddresses = en.nextElement().getInetAddresses();inetAddresses.hasMoreElements();){
                    InetAddress inetAddress = inetAddresses.nextElement();

                    if(!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()){
                        String hostAddress = inetAddress.getHostAddress();
                        // IPv6 addresses are passed over, and the search continues with the next
                        // address.
                        if (inetAddress instanceof Inet6Address) {

                        }else {
                            hostAddress.equalsIgnoreCase("192.168.0.1");
                            return hostAddress;
                        }
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return "";
    }

    /**
     * Same search as getLocalIp, but returns the InetAddress itself, or null when none is found or
     * the lookup throws.
     */
    public static InetAddress getLocalAddress() {
        try{
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){
                for (Enumeration<InetAddress> inetAddresses = en.nextElement().getInetAddresses();inetAddresses.hasMoreElements();){
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet6Address || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {

                    }else {
                        return inetAddress;
                    }
                }
            }
        }catch (Exception ex){
            Log.e(TAG,ex.toString());
        }

        return null;
    }

    /**
     * Stores the size written into later share-request packets. Like sendCommand, it first gives a
     * queued command up to 160 ms to go out, so a packet already waiting is normally built before
     * the size changes.
     */
    public void setResolution(int deviceID, int w, int h) {
        synchronized (MediaTcpClient.this) {
            int timeout = 8;
            if (channel != null) {
                while ((pendingCmd != 0) && ((timeout--) > 0)) {
                    MediaTcpClient.this.notify();
                    if(selector != null) selector.wakeup();
                    try {MediaTcpClient.this.wait(20);} catch (Exception e) {} // wait for command send done;
                }
            }
            this.width = w;
            this.height = h;
        }
        Log.v(TAG,"send host info width ....."+w+">>>>>>>height ......"+h);
    }
}
