/*
 * Streams audio to one UDP destination as RTP-style packets. Callers set the target, call start,
 * then feed bytes through write, which gathers them in a buffer of ten 1920-byte blocks and, each
 * time it fills, copies all ten onto a queue. A background thread takes blocks off the head of
 * that queue about every 2 ms and sends each as one datagram behind a 12-byte header. Writer and
 * sender share the queue under one lock; stop ends the thread, closes the socket and empties the
 * queue, and start and stop each post an audio event on the default EventBus.
 */
package com.example.eshowmedia;

import android.content.Context;
import android.util.Log;

import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.media.ProtocolConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class AudioStreamer {
	class StreamThread extends Thread {

		@Override
		public void run() {
			// The loop polls: when the queue is empty it only sleeps 2 ms and checks running
			// again.
			while (running) {
				if (frameCount == 0)
					lastTime = System.currentTimeMillis();
				long startTime = System.currentTimeMillis();

				AudioBlock block = null;
				// Only the head removal is done under the lock; the send runs outside it, so write
				// is not held up by network I/O.
				synchronized (lock) {
					if (!blockList.isEmpty()) {
						block = blockList.get(0);
						blockList.remove(0);
					}
				}

				if (block != null) {
					sendPacket(block.data, 0, block.length);
					frameCount++;

					block.data = null;
				}
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	String address;
	int port;
	DatagramSocket socket;
	InetAddress remoteAddress;
    private StreamThread streamThread;
    int sequenceNumber = 0;
	private boolean running = false;
	private byte[] packetBuffer;
	private byte[] audioBuffer;
    private static final String TAG = "AudioStreamer";
	private static final int PACKET_BUFFER_SIZE = 2048;
	private static final int BLOCK_SIZE = 1920;
	/**
	 * BUFFER_SIZE is 1920 × 10 = 19200 bytes, and a full buffer always yields exactly BLOCK_COUNT
	 * queued blocks.
	 */
	private static final int BLOCK_COUNT = 10;
    private static final int BUFFER_SIZE = BLOCK_SIZE*BLOCK_COUNT;
	private int bufferPos;
	private ArrayList<AudioBlock> blockList;
	private boolean hasData;
	private int frameIndex = 0;
	private Context context;
	private long frameCount = 0;
	/**
	 * Monitor shared by write, clear, stop and the send thread for every access to blockList.
	 */
	private byte[] lock = new byte[0];
	private long lastTime = 0;


	public AudioStreamer(Context context) {
		this.context = context;
		packetBuffer = new byte[PACKET_BUFFER_SIZE];
		audioBuffer = new byte[BUFFER_SIZE];
		blockList = new ArrayList<AudioBlock>();
		bufferPos = 0;
		hasData = false;
	}

	public int setPort(int dport) {
		port = dport;
		return 0;
	}
	
	public int setTarget(String ip, int dport) {
		address = ip;
		port = dport;
		return 0;
	}

	public int start() {
		running = true;
		try {
			socket = new DatagramSocket();
			socket.setReuseAddress(true);
			socket.setSendBufferSize(PACKET_BUFFER_SIZE);
            remoteAddress = InetAddress.getByName(address);
		} catch (SocketException e) {
			e.printStackTrace();
			// When socket setup fails, running is back to false, so the thread started below
			// leaves its loop at once.
			running = false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			running = false;
		}

        streamThread = new StreamThread();
        streamThread.setName(TAG);
        streamThread.setPriority(Thread.MAX_PRIORITY - 2);
        streamThread.start();

		EventBus.getDefault().post(new
				HostEvent(ProtocolConstants.ACTION_CLI2HOST_START_AUDIO, 0));

		return 0;
	}

	public int stop() {
		// Clearing running first lets the loop end; interrupt cuts a pending sleep short, and join
		// waits for the thread before the socket is closed under it.
		running = false;
		EventBus.getDefault().post(new
				HostEvent(ProtocolConstants.ACTION_CLI2HOST_STOP_AUDIO, 0));
		streamThread.interrupt();
		try {
			streamThread.join();
		} catch (InterruptedException e) {
		}

		if (socket != null) {
			socket.close();
			socket = null;
		}

		synchronized (lock) {
			clearBlockList(blockList);
		}
		blockList = null;
		return 0;
	}

	public void clear() {
		synchronized (lock) {
			clearBlockList(blockList);
			bufferPos = 0;
		}
	}

	private void sendPacket(byte[] data, int offset, int length) {
		// The payload is capped at BLOCK_SIZE, so header plus payload (1932 bytes) fits in the
		// 2048-byte packet buffer.
		int actualLength = length > BLOCK_SIZE ? BLOCK_SIZE : length;
		// RTP header: 1byte + 1byte + 2bytes + 4bytes + 4bytes
		packetBuffer[0] = (byte)0x80;              //version 2         1 byte
		packetBuffer[1] = (byte)0x61;              //M | PT (97)       1 byte
		// Only the low 16 bits of sequenceNumber go into the header, high byte first; for example
		// 65536 is sent as 0x00 0x00.
		packetBuffer[2] = (byte)((sequenceNumber & 0xff00) >> 8);//seq_num 16bits 
		packetBuffer[3] = (byte)(sequenceNumber & 0xff);	//seq_num 16bits
		packetBuffer[4] = (byte)0x00;//4ByteTimeStamp           1 byte
		packetBuffer[5] = (byte)0x00;//                  	  1 byte
		packetBuffer[6] = (byte)0x00;//                  	  1 byte
		packetBuffer[7] = (byte)0x00;//4ByteTimeStamp 		  1 byte
		packetBuffer[8] = 0x00;		//4byte的SSRC			  1 byte

		packetBuffer[9] = 0x00;		//4byte的SSRC			  1 byte
		packetBuffer[10] = 0x00;	//4byte的SSRC			  1 byte
		packetBuffer[11] = 0x00;	//4byte的SSRC			  1 byte

		sequenceNumber++;
		System.arraycopy(data, offset, packetBuffer, 12, actualLength);
		try {
			DatagramPacket packet = new DatagramPacket(
					packetBuffer, length + 12, remoteAddress,port);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void write(byte[] data, int length) {
		hasData = true;
		synchronized (lock) {

			// Strict less-than, so a write that lands exactly on the buffer end takes the flush
			// path. Example: bufferPos 18000 and length 3840 give firstLen 1200 and secondLen
			// 2640; ten blocks are queued and the buffer restarts holding 2640 bytes.
			if (bufferPos + length < BUFFER_SIZE) {
				System.arraycopy(data, 0, audioBuffer, bufferPos, length);
				bufferPos += length;
			} else {
				int firstLen = 0;
				int secondLen = 0;
				// When one write is larger than the whole buffer, only the bytes that fill the
				// current buffer are kept and the rest of that write is not copied.
				if (length > BUFFER_SIZE) {
					firstLen = BUFFER_SIZE - bufferPos;
					secondLen = 0;
				} else {
					firstLen = BUFFER_SIZE - bufferPos;
					secondLen = length - firstLen;
				}
				System.arraycopy(data, 0, audioBuffer, bufferPos, firstLen);

				synchronized (lock) {
					// Caps the backlog: once more than 255 blocks are waiting, all of them are
					// discarded before the new ten are added.
					if (blockList.size() > 255)
						clearBlockList(blockList);
				
					for (int i = 0; i < BLOCK_COUNT; i++) {
						AudioBlock block = new AudioBlock(audioBuffer, BLOCK_SIZE * i, BLOCK_SIZE);
						blockList.add(block);
					
					}
				}

				System.arraycopy(data, firstLen, audioBuffer, 0, secondLen);
				bufferPos = secondLen;
			}
		}
	}
	
	/**
	 * Callers hold lock around this call.
	 */
	protected void clearBlockList(ArrayList<AudioBlock> blocks) {
		Log.i(TAG, "clearDataBlockList... " );
		int len = blocks.size();
		for (int i = 0; i < len; i++) {
			blocks.get(i).data = null;
		}
		blocks.clear();
	}
	
	protected class AudioBlock {
		public byte[] data;
		public int length;

		public AudioBlock(byte[] buffer, int offset, int len) {
			// Each block copies its slice, so the shared buffer can be overwritten straight after
			// without changing queued audio.
			data = new byte[len];
			if (data != null && buffer != null) {
				System.arraycopy(buffer, offset, data, 0, len);				
			}
			length = len;
		}
	}

}
