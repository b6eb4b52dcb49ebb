/*
 * Answers connectivity questions through one lazily created shared instance: whether a network,
 * Wi-Fi or mobile data is on, which kind of mobile network is active, the operator name, a local
 * IP address and a host's resolved address. Several queries fetch system services from
 * MainApplication.getAppContext(), while getNetworkType, getNetworkTypeName and isNetworkValidated
 * take the caller's context. getNetworkTypeName builds on getNetworkType, and the mobile-data
 * getter and setter reach TelephonyManager methods by reflection.
 */
package com.example.eshowmedia.media;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.example.eshowmedia.MainApplication;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class NetworkUtils {
	/**
	 * Codes returned by getNetworkType; getNetworkTypeName maps each one to a label.
	 */
	public static final int NET_TYPE_UNKNOWN = 0;
	public static final int NET_TYPE_WIFI = 1;
	public static final int NET_TYPE_2G = 2;
	public static final int NET_TYPE_3G = 3;
	public static final int NET_TYPE_4G = 4;

	/**
	 * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
	 * other threads.
	 */
	private static volatile NetworkUtils instance;
	private static final Object LOCK = new Object();

	private NetworkUtils() {
	}

	public static NetworkUtils getInstance() {
		// The unlocked check skips locking once the instance exists; the second check under LOCK
		// stops two racing threads from each creating one.
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new NetworkUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * 是否有网络连接
	 */
	public boolean isNetworkAvailable() {
		Context context = MainApplication.getAppContext();
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// No active network yields a null NetworkInfo, which is reported as false.
		return networkinfo != null && networkinfo.isAvailable();
	}

	/**
	 * 判断wifi是否打开
	 */
	public boolean isWifiEnabled() {
		Context context = MainApplication.getAppContext();
		WifiManager wifimanager = (WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Only the fully enabled state counts; enabling, disabling and unknown states all return
		// false.
		return wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	public int getNetworkType(Context context) {
		int netType = NET_TYPE_UNKNOWN;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Absent or disconnected networks, networks that are neither Wi-Fi nor mobile, and mobile
		// subtypes missing from the switch below all return NET_TYPE_UNKNOWN.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return netType;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			netType = NET_TYPE_WIFI;
			return netType;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			int netWorkType = telephonyManager.getNetworkType();
			switch (netWorkType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:// 1xrtt
			case TelephonyManager.NETWORK_TYPE_CDMA:// cdma
			case TelephonyManager.NETWORK_TYPE_EDGE:// edge
			case TelephonyManager.NETWORK_TYPE_GPRS:// gprs
			case TelephonyManager.NETWORK_TYPE_IDEN:// iden
				netType = NET_TYPE_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:// ehrpd
			case TelephonyManager.NETWORK_TYPE_EVDO_0:// evdo0
			case TelephonyManager.NETWORK_TYPE_EVDO_A:// evdoa
			case TelephonyManager.NETWORK_TYPE_EVDO_B:// evdob
			case TelephonyManager.NETWORK_TYPE_HSDPA:// hsdpa
			case TelephonyManager.NETWORK_TYPE_HSPA:// hspa
			case TelephonyManager.NETWORK_TYPE_HSPAP:// hspap
			case TelephonyManager.NETWORK_TYPE_HSUPA:// hsupa
			case TelephonyManager.NETWORK_TYPE_UMTS:// umts
				netType = NET_TYPE_3G;
				break;
			// LTE is the only subtype mapped to 4G.
			case TelephonyManager.NETWORK_TYPE_LTE:// lte
				netType = NET_TYPE_4G;
			}
			return netType;
		}
		return netType;
	}

	/**
	 * getNetworkType returns only the five NET_TYPE values, so the label is never left empty.
	 */
	public String getNetworkTypeName(Context context) {
		String typeName = "";
		switch (getNetworkType(context)) {
		case NET_TYPE_WIFI:
			typeName = "wifi";
			break;
		case NET_TYPE_2G:
			typeName = "2G";
			break;
		case NET_TYPE_3G:
			typeName = "3G";
			break;
		case NET_TYPE_4G:
			typeName = "4G";
			break;
		// 未知 is the label used when the type is unknown.
		case NET_TYPE_UNKNOWN:
			typeName = "未知";
			break;
		}
		return typeName;
	}

	/*
	 * 设置网络
	 */
	public void openNetworkSettings() {
		// API levels above 10 open the wireless settings screen, older ones the general settings;
		// FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
		// rather than an activity.
		if (Build.VERSION.SDK_INT > 10) {
			MainApplication.getAppContext()
					.startActivity(
							new Intent(Settings.ACTION_WIRELESS_SETTINGS)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			MainApplication.getAppContext().startActivity(
					new Intent(Settings.ACTION_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * 获取移动数据状态
	 */
	public boolean isMobileDataEnabled() {
		boolean isMobileDataEnable = false;
		try {
			TelephonyManager manager = (TelephonyManager) MainApplication.getAppContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			// The method is looked up by name on the runtime class; if it is absent or the call
			// fails, the exception is printed and false is returned.
			Method getMobileDataEnabledMethod = manager.getClass()
					.getDeclaredMethod("getDataEnabled");
			if (null != getMobileDataEnabledMethod) {
				isMobileDataEnable = (boolean) getMobileDataEnabledMethod
						.invoke(manager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isMobileDataEnable;
	}

	/**
	 * 设置移动数据状态
	 * 
	 * @param isMobileDataEnable
	 */
	public void setMobileDataEnabled(boolean isMobileDataEnable) {
		try {
			TelephonyManager manager = (TelephonyManager) MainApplication.getAppContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			Method setDataEnabledMethod = manager.getClass()
					.getDeclaredMethod("setDataEnabled", boolean.class);
			if (null != setDataEnabledMethod) {
				// An exception thrown inside setDataEnabled arrives wrapped in
				// InvocationTargetException and is only printed, so the caller gets no sign of
				// failure.
				setDataEnabledMethod.invoke(manager, isMobileDataEnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isLte() {
		// Checks the subtype of whatever network is active, requiring only that it be available,
		// not connected.
		NetworkInfo netWorkInfo = getActiveNetworkInfo();
		if (null != netWorkInfo && netWorkInfo.isAvailable()
				&& netWorkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
			return true;
		}
		return false;
	}

	private NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) MainApplication.getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * 获得电信运营商
	 * 
	 * @return
	 */
	public String getNetworkOperatorName() {
		String networkOperatorName = null;
		TelephonyManager teManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// Without a telephony service the result stays null.
		if (teManager != null) {
			networkOperatorName = teManager.getNetworkOperatorName();
		}
		return networkOperatorName;
	}

	/**
	 * 获取本机ip地址
	 * 
	 * @return
	 */
	public String getIpAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.isUp()) {
					continue;
				}
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// A colon marks an IPv6 address; IPv4 text never contains one.
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// IPv6 results are upper-cased and lose any scope suffix after
								// '%', so an address ending in %wlan0 comes back without that
								// suffix.
								int delim = sAddr.indexOf('%'); // drop ip6 zone
																// suffix
								return delim < 0 ? sAddr.toUpperCase() : sAddr
										.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// The first non-loopback address of the wanted family on an up interface wins, in
		// enumeration order; null means none was found or enumeration failed.
		return null;
	}

	/**
	 * 解析主机名
	 */
	public String resolveHost(final String host) {
		String ipAddress = null;
		try {
			// The lookup runs on a thread from a new cached pool, keeping the network call off the
			// calling thread, but get() still blocks the caller until it finishes.
			ipAddress = (String) Executors.newCachedThreadPool().submit(new Callable() {
				@Override
				public Object call() throws Exception {
					return resolveHostAddress();
				}

				public String resolveHostAddress() throws Exception {
					String ip = null;
					try {
						// An unknown host returns null rather than throwing.
						ip = InetAddress.getByName(host).getHostAddress();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
					return ip;
				}
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			// Interruption or a failed task is printed and also yields null.
			e.printStackTrace();
		}
		return ipAddress;
	}
	public boolean isNetworkValidated(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetwork and the VALIDATED capability need API 23; earlier releases always
		// report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
			// No active network gives null capabilities, reported as false.
			return networkCapabilities != null
					&& networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		} else {
			return false;
		}
	}
}
