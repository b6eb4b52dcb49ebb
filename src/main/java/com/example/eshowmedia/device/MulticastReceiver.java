package com.example.eshowmedia.device;

import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MulticastReceiver {

    private final String groupAddress = "224.0.1.2";
    private final int port = 50000;
    private MulticastSocket socket;
    private InetAddress multicastGroup; //组播的地址
    private static MulticastReceiver instance;

    private MulticastReceiver(){
    }

    /**
     * Lazily creates the one shared instance.
     */
    public static MulticastReceiver getInstance(){
        if (instance == null){
            instance = new MulticastReceiver();
        }
        return instance;
    }
    // 加入多播组
    public void joinGroup(){
        try {
            //接收发往多播组地址和端口的UDP数据
            socket = new MulticastSocket(port);

            //通过MulticastSocket加入一个多播组
            multicastGroup = InetAddress.getByName(groupAddress);
            // A failure here is only logged. If socket is still null, receive fails and the error
            // reaches onReceiveError.
            socket.joinGroup(multicastGroup);
        }catch (Exception e){
            Log.e("IPTAG","joinMulticast is fail"+e.getMessage());
            e.printStackTrace();
        }
    }

    // 搜索演示设备
    public void startListening(final SearchListener listener,final Handler handler){
        // Every call starts a new pool thread and binds a new socket to port 50000. The loop ends
        // only through an exception, which is reported through onReceiveError.
        ExecutorService exec = Executors.newCachedThreadPool();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                //开启组播
                joinGroup();

                try {
                    // The buffer is reused for every datagram. A datagram longer than 1024 bytes
                    // is cut to fit, and dp.getLength marks how much of the buffer is valid.
                    byte[] buf = new byte[1024];
                    while (true){
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);//接收
                        socket.receive(dp);
                        String s = new String(dp.getData(), 0, dp.getLength()).trim();
                        Log.v("IPTAG","receiver devices ......"+s);
                        // Text that is not a JSON object throws here, which ends the whole loop
                        // rather than skipping that datagram.
                        JSONObject jo = new JSONObject(s);
                        // optString yields an empty string for a missing key, so an ack without an
                        // address still makes a DeviceItem, with an empty IP.
                        final String messageName = jo.optString("MsgName");
                        final String deviceName = jo.optString("Wifi_SSID");
                        final String ipAddress = jo.optString("Wired_IpAddr");
                        // Any other MsgName, such as the SearchDevice request that DeviceSearcher
                        // builds, is skipped.
                        if (messageName.equals("SearchDeviceAck")){
                            final DeviceItem item = new DeviceItem(deviceName,ipAddress);
                            // Posting makes onDeviceFound run on the handler's thread rather than
                            // this receive thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onDeviceFound(item);
                                }
                            });
                        }
                    }
                }catch (final Exception e){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceiveError(e.getMessage());
                        }
                    });
                }

            }
        });
    }

    public interface SearchListener{
        void onDeviceFound(DeviceItem item);
        void onReceiveError(String e);
    }

}
