/*
 * Holds the string, number and mutable static values that the app's components share: broadcast
 * action names, the default port, mode numbers, command bytes of the TCP channel, handler message
 * codes, request and view codes, and a pending host name.
 */
package com.example.eshowmedia.media;

public class ProtocolConstants {

	/**
	 * Receivers match the action string, not the constant name, so intent filters must use these
	 * exact values.
	 */
	public static final String ACTION_HOST_CONNECTED = "com.example.eshowpro.ACTION_HOST_CONNECTED";//remote session created
	public static final String ACTION_HOST_DISCONNECTED = "com.example.eshowpro.ACTION_HOST_DISCONNECTED";

	public static final String ACTION_MEDIA_STOP = "com.example.eshowpro.ACTION_MEDIA_STOP";// set host audio stop
	/**
	 * The value is spelled STOPED, unlike the constant's name; code matching the raw string must
	 * use this spelling.
	 */
	public static final String ACTION_MEDIA_STOPPED = "com.example.eshowpro.ACTION_MEDIA_STOPED";

	public static final String ACTION_MEDIA_SETRATE = "com.example.eshowpro.ACTION_MEDIA_SETRATE";

	public static final String ACTION_MEDIA_FULLVIEW = "com.example.eshowpro.ACTION_MEDIA_FULLVIEW";// fullscreen media view

	public static final String ACTION_MEDIA_STARTED = "com.example.eshowpro.ACTION_MEDIA_STARTED";//get ready resp from host

	public static final String ACTION_MEDIA_READY = "com.example.eshowpro.ACTION_MEDIA_READY";

	public static final String ACTION_MEDIA_ROTATION = "com.example.eshowpro.ACTION_MEDIA_ROTATION";// rotate media view

	/**
	 * The value reads SCANED; refer to the constant rather than retyping the string.
	 */
	public static final String ACTION_HOST_SCANNED = "com.example.eshowpro.ACTION_HOST_SCANED";

	public static final String ACTION_HOST_FAIL = "com.example.eshowpro.ACTION_HOST_FAIL";

	public static final String ACTION_CONNECT_FAIL = "com.example.eshowpro.ACTION_CONNECT_FAIL";

	public static final String ACTION_HOST_REMOVED = "com.example.eshowpro.ACTION_HOST_REMOVED";

	/**
	 * This action and ACTION_SEARCH_DEVICE use the com.example.eshow prefix instead of
	 * com.example.eshowpro, so filters written for the other prefix miss them.
	 */
	public static final String ACTION_NEED_CODE = "com.example.eshow.ACTION_NEED_CODE";

	public static final String ACTION_SEARCH_DEVICE = "com.example.eshow.ACTION_SEARCH_DEVICE";

	public final static int NOTIFICATION_ID = 236074071;

	public static final int DEFAULT_PORT = 10000;

	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	public static final String ACTION_HOST2CLI_START_AUDIO = "com.example.eshowpro.ACTION_HOST2CLI_STARTAUDIO";
	public static final String ACTION_HOST2CLI_STOP_AUDIO = "com.example.eshowpro.ACTION_HOST2CLI_STOPAUDIO";
	public static final String ACTION_CLI2HOST_START_AUDIO = "com.example.eshowpro.ACTION_CLI2HOST_STARTAUDIO";
	public static final String ACTION_CLI2HOST_STOP_AUDIO = "com.example.eshowpro.ACTION_CLI2HOST_STOPAUDIO";
	public static final String ACTION_CLI2HOST_STOP_CAMERA = "com.example.eshowpro.ACTION_CLI2HOST_STOPCAMERA";

	public static final String ACTION_CLOSE_SCREEN = "com.example.eshowpro.ACTION_CLOSE_SCREEN";
	public static final String ACTION_NET_CHANGE = "com.example.eshowpro.ACTION_NET_CHANGE";

	public static final int MSG_HOST_DISCONNECTED = 0;
	/**
	 * 153 exceeds Java's signed byte range, so if it travels as a byte, a value read back matches
	 * only after masking with 0xFF.
	 */
	public static final int CMD_HANDSHAKE = 153;
	/**
	 * Command bytes of the TCP channel. A command from the host is handed on to MediaHandler as the
	 * message of the same number.
	 */
	public static final int CMD_SHARE_REQUEST = 19;
	public static final int CMD_STOP_SHARE = 20;
	public static final int CMD_START_AUDIO = 21;
	public static final int CMD_STOP_AUDIO = 22;
	public static final int CMD_SHARE_ENDED = 23;
	public static final int CMD_KEY_FRAME = 24;
	public static final int CMD_SHARE_CANCEL = 25;
	/**
	 * DEVICE_ID sits among the command values; no two command numbers here are equal, and a new
	 * one must also differ so a received byte maps to one meaning.
	 */
	public static final int DEVICE_ID = 48;
	public static final int CMD_HEARTBEAT = 102;
	public static final int CMD_NEED_CODE = 85;
	public static final int CMD_ENCODER_RESET = 32;

	public static final int MSG_VIDEO_PORT = 4097;
	//通信信息
	public static final int MSG_ROTATION = 8193;
	public static final int MSG_START_PLAYER = 8194;
	public static final int MSG_SCREEN_OFF = 8195;
	public static final int MSG_SCREEN_ON = 8196;
	public static final int MSG_MEDIA_STOP = 8197;
	public static final int MSG_STOP_ANSWERED = 8198;
	public static final int MSG_CODE_8199 = 8199;
	public static final int MSG_SEARCH_DEVICE = 8200;

	/**
	 * These three are not final, so any class can reassign them at runtime.
	 */
	public static int REQUEST_SCREEN_CAPTURE = 12289;
	public static int VIEW_DEVICES = 1879048193;
	public static int VIEW_SHOW = 1879048194;

	/**
	 * Shared mutable static that starts as null; any class can read or overwrite it.
	 */
	public static String pendingHostName = null;


}
