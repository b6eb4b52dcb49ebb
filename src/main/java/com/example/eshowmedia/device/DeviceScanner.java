/*
 * Finds devices on the local network in two ways and reports each one through EventBus as a
 * HostEvent carrying a DeviceItem. startSearch starts a one-shot probe of the Wi-Fi gateway on
 * DEFAULT_PORT, which announces the gateway as a device named after the SSID. It also starts a
 * search thread that creates a JmDNS instance under a multicast lock and listens for the _eshow
 * service type. Resolved services first clear the gateway entry and then post ACTION_HOST_SCANNED,
 * while removed ones post ACTION_HOST_REMOVED. stopSearch tears the JmDNS instance down on a
 * separate thread, and the fields searchThread, stopThread, jmDns and searching tell both methods
 * which phase a scan is in.
 */
package com.example.eshowmedia.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.example.eshowmedia.MainApplication;
import com.example.eshowmedia.media.ProtocolConstants;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class DeviceScanner {
    private static final String LOG_TAG = "DevicesScan";
    /**
     * The mDNS type is passed to both addServiceListener and removeServiceListener, so the two
     * calls always name the same string.
     */
    private static String serviceType = "_eshow._tcp.local.";
    /**
     * searchThread stays set after a successful start until the stop thread clears it. stopThread
     * clears itself at the end of its run, and startSearch refuses a new scan while either field
     * is set.
     */
    private Thread searchThread = null;
    private Thread stopThread = null;
    /**
     * jmDns is null until JmDNS.create succeeds and again after teardown. stopSearch uses null to
     * tell a search that is still retrying from one that is already listening.
     */
    private JmDNS jmDns = null;
    private ServiceListener serviceListener = null;
    private String lastHost;
    private String hostAddress;
    /**
     * The search thread acquires this lock, and whichever path tears the scan down releases it:
     * the search thread's own cleanup or the stop thread.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Holds the argument of stopSearch for the stop thread to read once its teardown has finished.
     */
    private boolean reportStop;
    /**
     * Set true just before the search thread starts. The retry loop checks it on each round, and
     * stopSearch clears it to end the loop.
     */
    private boolean searching;

    private static DeviceScanner instance;
    private DeviceScanner() {
    }
    public static DeviceScanner getInstance() {
        if (instance == null) {
            instance = new DeviceScanner();
        }
        return instance;
    }

    /**
     * Returns 1 when a new search thread is started. When a scan or a teardown already exists, it
     * returns -1 if a stop thread is already running or the scan was stopped without one, and -2
     * if stopSearch(false) started a stop thread. It also returns -2 if starting the thread
     * throws. The gateway probe thread runs on every call, whatever the result.
     */
    public int startSearch()
    {
        int ret = -2;
        new Thread(new Runnable() {
            public void run() {
                // hostAddress is written here and later read by checkApMode through
                // isHostReachable, so the gateway is worked out before it is probed.
                hostAddress = getGatewayAddress();
                checkApMode();
            }
        }).start();

        // A new scan needs all three fields clear; an existing JmDNS instance, search thread or
        // stop thread sends the call to the else branch.
        if (jmDns == null && searchThread == null && stopThread == null){
            try {
                if (searchThread == null) {
                    searchThread = new Thread(new Runnable() {
                        public void run() {
                            int i = 0;
                            boolean runAgain = true;
                            WifiManager wm = (WifiManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            InetAddress ipaddr = MediaTcpClient.getLocalAddress();
                            Log.v("TAG", "host address .........." + ipaddr);
                            // Without a local address or the Wi-Fi service, the thread clears
                            // searchThread and leaves before any lock is acquired, so there is
                            // nothing to release.
                            if (ipaddr == null || wm == null) {
                                searchThread = null;
                                return;
                            }
                            multicastLock = wm.createMulticastLock(MainApplication.getAppContext().getPackageName());
                            // With reference counting, each acquire needs exactly one release;
                            // both teardown paths release once and then null the field.
                            multicastLock.setReferenceCounted(true);
                            multicastLock.acquire();                     //acquire for discovering mDNS

                            // At most three attempts are made. A failure whose text contains
                            // SocketException is retried after a 3200 ms wait, and any other
                            // failure or a success ends the loop. Example: two SocketExceptions
                            // followed by a success use all three rounds, while three
                            // SocketExceptions leave jmDns null.
                            while (i < 3 && runAgain && searching) {
                                runAgain = false;
                                try {
                                    jmDns = JmDNS.create(ipaddr);

                                    jmDns.addServiceListener(serviceType, serviceListener = new ServiceListener() {
                                        @Override
                                        public void serviceRemoved(ServiceEvent ev) {      //removed
                                            // A removed service's info carries no address, so the
                                            // device list matches it on the name alone.
                                            Log.v("IPTAG", "jmdns removed name...." + ev.getInfo().getName());
                                            String ipAddress = null;
                                            String serviceName = ev.getInfo().getName();

                                            if  (serviceName != null)
                                                serviceName = serviceName.trim();
                                            if  (ev.getInfo().getInet4Addresses() != null && ev.getInfo().getInet4Addresses().length > 0)
                                                ipAddress = ev.getInfo().getInet4Addresses()[0].getHostAddress();
                                            if (serviceName != null) {
                                                DeviceItem device = new DeviceItem(serviceName, ipAddress);
                                                HostEvent event = new HostEvent(ProtocolConstants.ACTION_HOST_REMOVED, device);
                                                org.greenrobot.eventbus.EventBus.getDefault().post(event);
                                            }
                                        }

                                        @Override
                                        public void serviceAdded(ServiceEvent ev) {           //added
                                            Log.v("IPTAG", "jmdns isAdded ........" + ev.getName());
                                            // The 1 ms timeout returns almost at once; the
                                            // resolved details arrive later through
                                            // serviceResolved on this same listener.
                                            jmDns.requestServiceInfo(ev.getType(), ev.getName(), 1L);
                                        }

                                        @Override
                                        public void serviceResolved(ServiceEvent ev) {           //resolved
                                            // Any resolved mDNS service first withdraws the
                                            // gateway entry that checkApMode posted, before its
                                            // own name and address are checked.
                                            clearApHost();
                                            Log.v("IPTAG", "jmdns resolved name......" + ev.getInfo().getName() + "...address ....." + Arrays.toString(ev.getInfo().getInet4Addresses()));
                                            String ipAddress = null;
                                            String serviceName = ev.getInfo().getName();

                                            if  (serviceName != null)
                                                serviceName = serviceName.trim();
                                            // Only the first IPv4 address is used, and a service
                                            // with no IPv4 address is not reported.
                                            if  (ev.getInfo().getInet4Addresses() != null && ev.getInfo().getInet4Addresses().length > 0)
                                                ipAddress = ev.getInfo().getInet4Addresses()[0].getHostAddress();
                                            if (ipAddress != null && serviceName != null) {
                                                DeviceItem device = new DeviceItem(serviceName, ipAddress);

                                                HostEvent event = new HostEvent(ProtocolConstants.ACTION_HOST_SCANNED, device);
                                                org.greenrobot.eventbus.EventBus.getDefault().post(event);
                                            }
                                        }
                                    });

                                    runAgain = false;
                                } catch (Exception e) {
                                    // The exception is classified by its toString text, which
                                    // includes the class name, so only failures naming
                                    // SocketException are retried.
                                    String exception = e.toString();
                                    try {
                                        // A partly created instance is closed and the field is
                                        // nulled, so both the next round and stopSearch see a
                                        // failed attempt.
                                        if (jmDns != null)
                                            jmDns.close();
                                    }catch(Exception ex) {ex.printStackTrace();}
                                    jmDns = null;

                                    if (exception.contains("SocketException")) {
                                       runAgain = true;
                                    } else {
                                        runAgain = false;
                                    }
                                }
                                i++;
                                if (runAgain)
                                {
                                    try {
                                        // The wait is on the scanner object, so the notifyAll in
                                        // stopSearch can cut the 3200 ms pause short.
                                        synchronized(DeviceScanner.this) {
                                            DeviceScanner.this.wait(3200);
                                        }
                                    }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                }
                            }
                            // A listening instance is left running while searching is still true.
                            // Otherwise the thread undoes everything itself, because stopSearch
                            // starts a stop thread only when jmDns is set.
                            if (jmDns == null || !searching) {
                                try {
                                    if (jmDns != null)
                                        jmDns.close();
                                }catch(Exception ex) {ex.printStackTrace();}
                                jmDns = null;
                                if (multicastLock != null)
                                    multicastLock.release();
                                multicastLock = null;

                                searchThread = null;
                                searching = false;
                            }
                        }
                    });
                    // searching is set before the thread starts, so the loop condition is true on
                    // the thread's first check.
                    searching = true;
                    searchThread.start();
                    ret = 1;
                }else
                    ret = 0;
            }catch(Exception ex) { ex.printStackTrace();  jmDns = null; }
        }else {
            ret = -1;
            if (stopThread == null){
                stopSearch(false);
                if (stopThread != null)
                    ret = -2;
            }
        }
        return ret;
    }

    /**
     * Passing report=false makes the stop thread post MSG_SEARCH_DEVICE to VideoRecorder once teardown
     * is done; true posts nothing.
     */
    public void stopSearch(boolean report) {
        Log.e(LOG_TAG, "stop search .......");
        // Only one teardown runs at a time. A call made while no search thread exists does nothing
        // and leaves reportStop unchanged.
        if (stopThread != null)
            return;

        if (searchThread == null) {
            return;
        }
        reportStop = report;
        // A search thread with a null jmDns is still creating or retrying. Ending it means
        // clearing searching and waking its wait, not closing anything.
        if (searchThread != null && jmDns == null) {
            searching = false;
            synchronized (this) {
                DeviceScanner.this.notifyAll();
            }

            try {
                // The 10 ms join only gives a thread that is about to finish a moment to exit;
                // this call does not wait for the thread's cleanup.
                searchThread.join(10);
            }catch(Exception ex) {ex.printStackTrace();}
            // A thread still creating its instance keeps the field, and its own cleanup clears it.
            Thread thread = searchThread;
            if (thread == null || !thread.isAlive())
                searchThread = null;
        }
        else {
            SystemClock.elapsedRealtime();
            // The teardown runs on its own thread because it must join the search thread before it
            // can remove the listener and close the instance.
            stopThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Joining first guarantees that the search thread has finished writing
                        // jmDns and serviceListener before they are read here.
                        if (searchThread != null)
                            searchThread.join();
                    }catch(Exception ex) {ex.printStackTrace();}
                    searchThread = null;

                    if (jmDns != null && serviceListener != null){
                        jmDns.removeServiceListener(serviceType, serviceListener);
                        serviceListener = null;
                    }
                    serviceListener = null;

                    try {
                        if (jmDns != null)
                            jmDns.close();
                    }catch(Exception ex) {ex.printStackTrace();}

                    if (multicastLock != null)
                        multicastLock.release();
                    multicastLock = null;

                    jmDns = null;

                    // stopThread is cleared before the message is posted, so a startSearch made
                    // afterwards finds all three scan fields clear.
                    stopThread = null;
                    if(!reportStop)
                        VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_SEARCH_DEVICE, null);
                }
            });
            // searching is cleared before the stop thread starts, so a search loop that is still
            // running ends at its next check.
            searching = false;
            stopThread.start();
        }
    }
    private String getGatewayAddress() {
        WifiManager wifiMgr = (WifiManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String hostAddress;
        if (!wifiMgr.isWifiEnabled()) {
            hostAddress = "192.168.118.1";
        }
        else {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            hostAddress = ( (ip & 0xFF)+"."+((ip >> 8 ) & 0xFF)+"."+((ip >> 16 ) & 0xFF)+"."+1);
        }
        return hostAddress;
    }
    /**
     * Reports whether a TCP connection to host:port completes within timeout milliseconds. The
     * socket is closed at once, and any exception, whether a refusal or something else, gives
     * false.
     */
    private boolean canConnect(String host, int port, int timeout){
        boolean connected = false;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.close();
            connected = true;
        }catch (ConnectException ce){
            ce.printStackTrace();
            connected = false;
        }catch (Exception ex){
            ex.printStackTrace();
            connected = false;
        }

        return connected;
    }
    private boolean isHostReachable() {
        getGatewayAddress();
        // Probes the hostAddress field set in startSearch, on DEFAULT_PORT with a 1000 ms connect
        // timeout.
        return canConnect(hostAddress, ProtocolConstants.DEFAULT_PORT, 1000);
    }

    /**
     * Holds the gateway device last announced by checkApMode so that clearApHost can post its
     * removal; it is null when no gateway entry is shown.
     */
    DeviceItem apHost = null;
    private void checkApMode() {
        if (isHostReachable()){
            WifiManager wifiManager = (WifiManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getSSID returns the name wrapped in quotes, and they are removed so the device name
            // is the bare SSID.
            String ssid = wifiInfo.getSSID().replace("\"","");
           ssid = ssid.replace("\"","");
            Log.v("IPTAG", "discoveryApMode ......ssid >>>>" + ssid + "..... mgueaphost >>>>" + hostAddress);
            apHost = new DeviceItem(ssid, hostAddress);
            HostEvent ev = new HostEvent(ProtocolConstants.ACTION_HOST_SCANNED, apHost);
            org.greenrobot.eventbus.EventBus.getDefault().post(ev);
        }
    }

    /**
     * Posts the removal at most once per announcement, because apHost is nulled after posting.
     */
    private void clearApHost(){
        if (apHost != null) {
            HostEvent ev = new HostEvent(ProtocolConstants.ACTION_HOST_REMOVED, apHost);
            org.greenrobot.eventbus.EventBus.getDefault().post(ev);
            apHost = null;
        }
    }
}
