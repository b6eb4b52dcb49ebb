package com.example.eshowmedia.media;

/**
 * Broadcast action names and numeric codes shared by the media and connection parts of the app.
 */
public class ProtocolConstants {

	/**
	 * Receivers match the string values, not the constant names. Some values differ from their
	 * names, such as STOPED and SCANED, and some use a different prefix.
	 */
	public static final String ACTION_HOST_CONNECTED = "com.example.eshowpro.ACTION_HOST_CONNECTED";//remote session created
	public static final String ACTION_HOST_DISCONNECTED = "com.example.eshowpro.ACTION_HOST_DISCONNECTED";

	public static final String ACTION_MEDIA_STOP = "com.example.eshowpro.ACTION_MEDIA_STOP";// set host audio stop
	public static final String ACTION_MEDIA_STOPPED = "com.example.eshowpro.ACTION_MEDIA_STOPED";

	public static final String ACTION_MEDIA_SETRATE = "com.example.eshowpro.ACTION_MEDIA_SETRATE";

	public static final String ACTION_MEDIA_FULLVIEW = "com.example.eshowpro.ACTION_MEDIA_FULLVIEW";// fullscreen media view

	public static final String ACTION_MEDIA_STARTED = "com.example.eshowpro.ACTION_MEDIA_STARTED";//get ready resp from host

	public static final String ACTION_MEDIA_READY = "com.example.eshowpro.ACTION_MEDIA_READY";

	public static final String ACTION_MEDIA_ROTATION = "com.example.eshowpro.ACTION_MEDIA_ROTATION";// rotate media view

	public static final String ACTION_HOST_SCANNED = "com.example.eshowpro.ACTION_HOST_SCANED";

	public static final String ACTION_HOST_FAIL = "com.example.eshowpro.ACTION_HOST_FAIL";

	public static final String ACTION_CONNECT_FAIL = "com.example.eshowpro.ACTION_CONNECT_FAIL";

	public static final String ACTION_HOST_REMOVED = "com.example.eshowpro.ACTION_HOST_REMOVED";

	public static final String ACTION_NEED_CODE = "com.example.eshow.ACTION_NEED_CODE";

	public static final String ACTION_SEARCH_DEVICE = "com.example.eshow.ACTION_SEARCH_DEVICE";

	/**
	 * static final primitives and strings are inlined where they are used, so changing one means
	 * recompiling every user.
	 */
	public final static int PACKET_MAGIC = 236074071;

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

	public static final int KEY_CODE_0 = 0;
	public static final int KEY_CODE_153 = 153;
	/**
	 * These named values equal the Android KeyEvent codes for the D-pad and volume keys.
	 */
	public static final int KEY_DPAD_UP = 19;
	public static final int KEY_DPAD_DOWN = 20;
	public static final int KEY_DPAD_LEFT = 21;
	public static final int KEY_DPAD_RIGHT = 22;
	public static final int KEY_DPAD_CENTER = 23;
	public static final int KEY_VOLUME_UP = 24;
	public static final int KEY_VOLUME_DOWN = 25;
	public static final int KEY_CODE_48 = 48;
	public static final int KEY_CODE_102 = 102;
	public static final int KEY_CODE_85 = 85;
	public static final int KEY_CODE_32 = 32;

	public static final int MSG_CODE_4097 = 4097;
	//通信信息
	public static final int MSG_CODE_8193 = 8193;
	public static final int MSG_CODE_8194 = 8194;
	public static final int MSG_CODE_8195 = 8195;
	public static final int MSG_CODE_8196 = 8196;
	public static final int MSG_CODE_8197 = 8197;
	public static final int MSG_CODE_8198 = 8198;
	public static final int MSG_CODE_8199 = 8199;
	public static final int MSG_CODE_8200 = 8200;

	/**
	 * Not final, so these are not inlined and can be reassigned at runtime by any class.
	 */
	public static int REQUEST_SCREEN_CAPTURE = 12289;
	public static int VIEW_DEVICES = 1879048193;
	public static int VIEW_SHOW = 1879048194;

	/**
	 * Shared mutable state that stays null until something assigns it.
	 */
	public static String pendingHostName = null;


}
