/*
 * Long-running service that ties network discovery to screen recording. On creation it starts the
 * TCP client, registers one broadcast receiver for screen, network and app actions, starts device
 * discovery while holding a Wi-Fi multicast lock, and launches a companion job service. Discovery
 * results arrive through the searcher callbacks, are posted on EventBus as HostEvent objects, and
 * release the lock. Screen-off and screen-on broadcasts pause and resume a recording through the
 * pending flag on the VideoRecorder singleton. Binding returns a LocalBinder that hands back this
 * instance, and onDestroy undoes the receiver, the lock and the recording.
 */
package com.example.eshowmedia.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.example.USHOW.R;
import com.example.eshowmedia.MainAppActivity;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.media.ProtocolConstants;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能：Service服务
 * */
public class MediaService extends Service implements MulticastReceiver.SearchListener,DeviceSearcher.SearchCallback{
    /**
     * Also serves as the notification channel id in onStartCommand.
     */
    String TAG = MediaService.class.getSimpleName();
    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }
    /**
     * 初始化服务
     */
    private void initService(){
        VideoRecorder.getInstance().createTcpClient();
        registerScreenReceiver();
        startDiscovery();
        startService(new Intent(this, MediaJobService.class));
    }

    /*
     * 开始查找设备
     * */
    public  void startDiscovery() {
        // The lock is taken before the searches start so multicast packets are received. This
        // service is the callback, so results come back to onDeviceFound, onReceiveError and
        // onSearchDone.
        acquireMulticastLock();
        DeviceSearcher.getInstance().search(this);
        DeviceScanner.getInstance().startSearch();
        NsdDiscovery.getInstance().scheduleRegistration();
    }
    /**
     * Last known orientation, refreshed in onStartCommand. onConfigurationChanged compares against
     * it so that a rotation message is posted only on a real change.
     */
    private int orientation =  Configuration.ORIENTATION_UNDEFINED;
    /*
     * 显示前台通知
     * */
    private void showForegroundNotification(){
        Context context = getApplicationContext();
        Intent intent = new Intent(this, MainAppActivity.class);
        PendingIntent pendingIntent =  PendingIntent.getActivity( this, 0, intent, 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),  R.mipmap.ic_logo);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_logo, 0)
                .setLargeIcon(largeIcon)
                .setTicker(context.getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .build();
        startForeground(ProtocolConstants.NOTIFICATION_ID, notification);
    }
    
    private void registerScreenReceiver(){
        // Clears any pending screen-off pause before the receiver can set it again.
        VideoRecorder.getInstance().pending = false;
        // 锁屏
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ProtocolConstants.ACTION_MEDIA_READY);
        filter.addAction(ProtocolConstants.ACTION_MEDIA_SETRATE);
        filter.addAction(ProtocolConstants.ACTION_SEARCH_DEVICE);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From Android 13 on, a runtime-registered receiver must declare whether it is exported;
        // not exported keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Orientation is captured here so the first configuration change has a baseline to compare
        // against.
        orientation = getApplicationContext().getResources().getConfiguration().orientation;
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        // From Android 8 on, a foreground notification needs a channel; on all versions a small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(TAG);
        }
        builder.setSmallIcon(R.mipmap.ic_logo);
        builder.setPriority(Notification.PRIORITY_HIGH) ;
        // Runs in the foreground under id 1 with a high-priority notification; START_STICKY asks
        // the system to recreate the service after it is killed.
        startForeground(1, builder.build());
        return Service.START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Example: going from portrait to landscape posts MSG_ROTATION with no delay, while a
        // config change that keeps the orientation posts nothing.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            VideoRecorder.getInstance().postDelayed(ProtocolConstants.MSG_ROTATION, 0L);
        }
    }
    //socket连接错误
    @Override
    public void onError(String reason) {
        Log.v(TAG, "mulitSocket connected fail....." + reason);
        EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_CONNECT_FAIL, reason));
    }

    @Override
    public void onSearchDone() {
        // When searching is done, the multicast receiver starts listening, with this service as
        // listener and the handler created on the service's thread.
        MulticastReceiver.getInstance().startListening(this, handler);
    }
    //查找设备错误
    @Override
    public void onReceiveError(String reason) {
        // A failed search reports ACTION_HOST_FAIL with an empty reason and drops the multicast
        // lock.
        EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_HOST_FAIL, ""));
        releaseMulticastLock();
    }

    @Override
    public void onDeviceFound(DeviceItem device) {
        // The lock is released on the first found device; later finds still post events but
        // release nothing further.
        EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_HOST_SCANNED, device));
        releaseMulticastLock();
    }
    /**
     * Local binder: clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder{
        public MediaService getService(){
            return MediaService.this;
        }
    }
    IBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown unregisters the receiver registered in onCreate, releases the lock, and stops
        // the recording before ending all recorder work.
        stopForeground(true);
        unregisterReceiver(screenReceiver);
        releaseMulticastLock();
        VideoRecorder.getInstance().stopRecording();
        VideoRecorder.getInstance().stopAll();
    }

    Handler handler = new Handler();
    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;
    /**
     * 处理屏幕开关、网络变化、媒体就绪、分辨率变化和查找设备的广播
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off during recording marks the session pending and posts MSG_SCREEN_OFF.
            // Screen-on posts MSG_SCREEN_ON only when that pending mark is set, and always clears
            // it afterwards.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if(VideoRecorder.getInstance().recording ){
                    VideoRecorder.getInstance().pending = true;
                    VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_SCREEN_OFF, null);
                }
            }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if(VideoRecorder.getInstance().recording && VideoRecorder.getInstance().pending){
                    VideoRecorder.getInstance().postMessage(ProtocolConstants.MSG_SCREEN_ON, null);
                }
                VideoRecorder.getInstance().pending = false;
            }else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_NET_CHANGE, ""));
            }else if(intent.getAction().equals(ProtocolConstants.ACTION_MEDIA_READY)){
                // Recording starts only when the broadcast carries a non-empty ipaddress extra,
                // and it uses the resolution from AppSettings.
                String address = intent.getStringExtra("ipaddress");
                if(!TextUtils.isEmpty(address))
                    VideoRecorder.getInstance().startRecording(address, -1, intent,  AppSettings.getInstance().getResolution());
            }else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(info.getState().equals(NetworkInfo.State.CONNECTED)){
                }
            }else if(intent.getAction().equals(ProtocolConstants.ACTION_MEDIA_SETRATE)){
                Log.v(TAG, "resolution change ......" + VideoRecorder.getInstance().isRecording());
                // A resolution change is applied only to a running recording; otherwise the
                // setting is read at the next startRecording.
                if(VideoRecorder.getInstance().isRecording()){
                    VideoRecorder.getInstance().setResolution(AppSettings.getInstance().getResolution());
                }
            }else if(intent.getAction().equals(ProtocolConstants.ACTION_SEARCH_DEVICE)){
                // A search request re-acquires the multicast lock and restarts every discovery
                // mechanism.
                startDiscovery();
            }
        }
    };
    /**
     * Tracks whether the lock still needs releasing. releaseMulticastLock clears it first, so a
     * second release call does nothing.
     */
    boolean multicastHeld = true;

    public void acquireMulticastLock() {
        // Any earlier lock is released before a new one is created, so repeated discovery holds at
        // most one.
        releaseMulticastLock();
        multicastHeld = true;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("Device");
        multicastLock.acquire();
    }

    public void releaseMulticastLock() {
        // Release errors are caught and printed, so teardown and the search callbacks carry on.
        try{
            if (multicastLock != null && multicastHeld) {
                multicastHeld = false;
                multicastLock.release();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
