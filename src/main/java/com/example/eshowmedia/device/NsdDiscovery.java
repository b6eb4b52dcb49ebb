/*
 * Advertises this app as a DNS-SD service through Android's NsdManager and, once registration
 * succeeds, browses the same service type for other devices. scheduleRegistration queues a delayed
 * message whose handler calls registerService. registerService ends any earlier discovery and
 * registration and registers again, and the registration callback then starts discovery. Each
 * found service other than this app's own is resolved, and each resolved peer is posted on
 * EventBus as an ACTION_HOST_SCANNED HostEvent with its name and host.
 */
package com.example.eshowmedia.device;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.eshowmedia.MainApplication;
import com.example.eshowmedia.media.ProtocolConstants;

import java.io.IOException;
import java.net.ServerSocket;

public class NsdDiscovery {
    /**
     * Both listeners are kept so that the next registerService can stop and unregister the
     * previous round before replacing them.
     */
    NsdManager.DiscoveryListener discoveryListener = null;
    NsdManager.RegistrationListener registrationListener = null;
    NsdManager nsdManager;
    public static final String SERVICE_NAME = "_ehsow";
    public static final String SERVICE_TYPE = "_eshow._tcp.";
    public static final int DISCOVER_MSG = 3;
    /**
     * Port 0 lets the system pick a free port, and the socket stays open so the advertised port
     * remains held. If opening fails, port stays 0.
     */
    ServerSocket serverSocket;
    int port;
    /**
     * Handler() binds to the Looper of the thread that builds the singleton, so registerService
     * runs on that thread. Every message triggers a registration, whatever its what value is.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            registerService();
        }
    };
    private NsdDiscovery()  {
        nsdManager = (NsdManager) MainApplication.getAppContext().getSystemService(Context.NSD_SERVICE);
        try {
            serverSocket = new ServerSocket(0);
             port = serverSocket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static NsdDiscovery instance;
    public static NsdDiscovery getInstance() {
        if (instance == null)
            instance = new NsdDiscovery();
        return instance;
    }

    /**
     * Repeated calls within the 2000 ms delay collapse into one registration, because a
     * DISCOVER_MSG is never queued twice.
     */
    public void scheduleRegistration(){
        if (!handler.hasMessages(DISCOVER_MSG)){
            Log.v("TAG", "discover device .......");
            handler.sendEmptyMessageDelayed(DISCOVER_MSG, 2000);
        }
    }
    private void registerService() {
        try{
            // Any previous discovery and registration are ended before new listeners replace the
            // references to them.
            // A listener whose discovery or registration already ended or failed is no longer
            // known to NsdManager, which then throws; the new registration goes ahead.
            try {
                if (discoveryListener != null)
                    nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException ex) { Log.v("TAG", "discovery already stopped"); }
            try {
                if (registrationListener != null)
                    nsdManager.unregisterService(registrationListener);
            } catch (IllegalArgumentException ex) { Log.v("TAG", "service already unregistered"); }

            registrationListener = new NsdManager.RegistrationListener() {
                @Override
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.d("TAG", "onRegistrationFailed");
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.d("TAG", "onUnregistrationFailed");
                }

                @Override
                public void onServiceRegistered(NsdServiceInfo info) {
                    Log.d("TAG","onServiceRegistered ........." + info.getServiceName());
                    // Discovery starts only after registration succeeds, so a failed registration
                    // leaves no discovery running.
                    startDiscovery();
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                    Log.d("TAG", "onServiceUnregistered");
                }
            };

            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            serviceInfo.setPort(port);
            serviceInfo.setServiceName(SERVICE_NAME);
            serviceInfo.setServiceType(SERVICE_TYPE);
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            // Clears any DISCOVER_MSG queued while this method ran, so the registration just made
            // is not repeated from the queue.
            handler.removeMessages(DISCOVER_MSG);
        }catch(Exception ex) { ex.printStackTrace();}
    }

    public void startDiscovery() {
        try {
            // discoveryListener is replaced on each call, so registerService can stop only the
            // most recent discovery.
            discoveryListener = new NsdManager.DiscoveryListener() {
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    Log.v("TAG",  "onStartDiscoveryFailed servivce type" + serviceType + ".... and errorCode ...." + errorCode);
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    Log.v("TAG",  "onStopDiscoveryFailed");
                }

                @Override
                public void onDiscoveryStarted(String serviceType) {
                    Log.v("TAG",  "onDiscoveryStarted ...... " + serviceType );
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    Log.v("TAG",  "onDiscoveryStopped ");
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    if (service.getServiceType().equals(SERVICE_TYPE)) {
                        // The exact-name check skips resolving this app's own advertisement, and
                        // services of any other type are ignored.
                        if (!service.getServiceName().equals(SERVICE_NAME)) {
                            NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                                @Override
                                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                                }

                                @Override
                                public void onServiceResolved(NsdServiceInfo info) {
                                    // Unlike the equals check in onServiceFound, this contains
                                    // test also drops resolved names that merely include
                                    // SERVICE_NAME.
                                    if (info.getServiceName().contains(SERVICE_NAME)) {
                                        Log.d("TAG","Same IP........");
                                        return;
                                    }
                                    Log.v("TAG", "onServiceResolved >>>>>>>>" + info);
                                    // The peer's host is read from its resolved InetAddress
                                    // through getHostName.
                                    String host = info.getHost().getHostName();
                                    String serviceName = info.getServiceName();
                                    DeviceItem device = new DeviceItem(serviceName, host);
                                    HostEvent event = new HostEvent(ProtocolConstants.ACTION_HOST_SCANNED, device);
                                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                                }
                            };
                            nsdManager.resolveService(service, resolveListener);
                        }
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo service) {
                    // Lost services are only logged, so no ACTION_HOST_REMOVED is posted from
                    // here.
                    Log.d("TAG", "onServiceLost " + service.getServiceName());
                }
            };
            nsdManager.discoverServices(NsdDiscovery.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }catch(Exception ex) {ex.printStackTrace(); }
    }

}
