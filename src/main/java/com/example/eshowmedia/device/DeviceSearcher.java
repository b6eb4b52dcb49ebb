package com.example.eshowmedia.device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DeviceSearcher {

    private final String groupAddress = "224.0.1.2";
    private final int port = 50000;
    private MulticastSocket socket;
    private InetAddress group; //组播的地址
    private static DeviceSearcher instance;
    /**
     * Replaced by each search call and read only when a report is made, so a newer callback
     * receives the report of an earlier send.
     */
    SearchCallback callback;
    private static final int MSG_SEARCH = 1;


    private DeviceSearcher(){
    }

    /**
     * Lazily creates the one shared instance; its construction also builds the handler, which
     * needs a Looper on the calling thread.
     */
    public static DeviceSearcher getInstance(){
        if (instance == null){
            instance = new DeviceSearcher();
        }
        return instance;
    }
    // 创建socket连接
    private void openSocket(){
        // A failure at any step is only logged, and sendSearch then sends with whatever socket and
        // group hold at that point.
        try {
            //发送数据需要发送到多播组地址和端口
            socket = new MulticastSocket(port);
            group = InetAddress.getByName(groupAddress);
            //消息的有效时间
            socket.setTimeToLive(4);
            //通过MulticastSocket加入一个多播组
            socket.joinGroup(group);
        }catch (Exception e){
            Log.v("IPTAG","发送--连接失败"+e.getMessage());
            e.printStackTrace();
        }
    }

    // 发送搜索请求  构造数据
    private String buildSearchMessage() throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("MsgName", "SearchDevice");
        jo.put("Device_Type", "DeviceManagerSoftware");
        jo.put("Odm_Name", "EXAMPLEODM");
        jo.put("Product_Id", "EXAMPLEPID");
        return jo.toString();
    }

    public void search(SearchCallback callback){
        setCallback(callback);
        // A search already waiting to fire is not queued twice; once it has fired, another call
        // schedules a new one.
        if (!handler.hasMessages(MSG_SEARCH)) {
            // The datagram leaves about one second after search, and onSearchDone follows about a
            // second after that.
            handler.sendEmptyMessageDelayed(MSG_SEARCH,1000);
        }
    }
    public void setCallback(SearchCallback callback){
        this.callback = callback;
    }
    public SearchCallback getCallback(){
        return this.callback;
    }

    //发送数据
    private void sendSearch(){
        // Every search opens a new socket on a new pool thread and closes it after sending.
        ExecutorService exec = Executors.newCachedThreadPool();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                //通过Socket向多播组发送消息
                Log.v("IPTAG","2 launcher DeviceSearch.......");
                openSocket();
                try {
                    String message = buildSearchMessage();
                    byte[] buf = message.getBytes();
                    DatagramPacket dp = new DatagramPacket(buf,buf.length);//发送
                    dp.setAddress(group);
                    dp.setPort(port);
                    socket.send(dp);
                    // report completion one second after sending
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clears any search queued by calls made while this one was sending,
                            // so those calls get no send of their own.
                            getCallback().onSearchDone();
                            handler.removeMessages(MSG_SEARCH);
                        }
                    },1000);
                }catch (Exception e){
                    // On failure the queued search is cancelled too, and onError runs right here
                    // on the pool thread.
                    handler.removeMessages(MSG_SEARCH);
                    getCallback().onError(e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (socket != null)
                        socket.close();
                }
            }
        });
    }

    /**
     * Built on the Looper of the thread that creates the instance; each MSG_SEARCH it handles
     * leads to one sendSearch.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendSearch();
        }
    };

    interface SearchCallback{
        void onSearchDone();
        void onError(String e);
    }

}
