/*
 * Runs a UDP server on port 12345 that answers single JSON requests keyed by an acid code, plus
 * JavaScript-callable setters for the data those answers use. startServer binds the socket on a
 * background thread and then starts a listener thread. The listener loops on receive, records each
 * new sender in clientDataArray, builds a reply for the code and sends it back to the sender's
 * address and port. setStatusData fills statusdataDic for UC005 replies, setShowdddelay sets the
 * offset used by UC002, and UC004 reads stored profile values from SharedPreferences. stopServer
 * interrupts the listener and closes the socket, and the close is what ends the blocking receive.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import com.selririx.bdm.pad.HbAndInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// UDPServer模块类
public class UDPServer extends UniModule {

    /**
     * Must equal serverPort in UDPClient, which sends its requests here.
     */
    private static final int PORT = 12345;
    /**
     * A datagram longer than this is truncated before it is decoded and parsed.
     */
    private static final int BUF_SIZE = 1024;

    /**
     * Read by sendResponseToClient at each send. The listener keeps its own copy from startup.
     * stopServer sets the field to null.
     */
    private DatagramSocket sockfd;
    private Thread listenerThread;
    /**
     * Set on the startup thread only after binding succeeds, and cleared by stopServer. It decides
     * whether startServer and stopServer act at all.
     */
    private boolean isServerRunning = false;
    /**
     * A copy-on-write list lets the listener add clients while sendDataToAllClients iterates,
     * without a ConcurrentModificationException.
     */
    private List<JSONObject> clientDataArray = new CopyOnWriteArrayList<>();
    /**
     * Holds string values under inout_scode, play_scode, speed_scode and pitch_scode, written by
     * setStatusData and read by UC005 replies.
     */
    private JSONObject statusdataDic = new JSONObject();

    /**
     * Subtracted from the sample time in UC002 replies. Zero until setShowdddelay is called.
     */
    private long _dddelay = 0;

    // 启动UDP服务器
    @UniJSMethod(uiThread = true)
    public void startServer(JSONObject options, UniJSCallback callback) {
        if (isServerRunning) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("CODE", "-3");
                result.put("MSG", "UDP服务器已存在");
                callback.invoke(result);
            }
            return;
        }

        // Binding runs off the UI thread, so both callbacks below fire from this background
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Throws SocketException if port 12345 is already bound, which is reported as
                    // CODE -1 with isServerRunning left false.
                    sockfd = new DatagramSocket(PORT);
                    isServerRunning = true;
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("CODE", "0");
                        result.put("MSG", "启动成功");
                        callback.invoke(result);
                    }

                    // 启动消息监听器
                    startMessageListener();

                } catch (SocketException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("CODE", "-1");
                        result.put("MSG","启动失败");
                        callback.invoke(result);
                    }
                }
            }
        }).start();
    }

    // 消息监听器
    private void startMessageListener() {
        // 本监听器只用启动时的 socket，重启后不会关掉新的 socket
        final DatagramSocket socket = sockfd;
        listenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer is reused for every packet. Each packet is decoded into a new String
                // before the next receive overwrites the buffer.
                byte[] buffer = new byte[BUF_SIZE];

                try {
                    // The interrupt flag alone does not wake a blocked receive. The loop ends when
                    // stopServer closes the socket and receive throws.
                    while (!Thread.currentThread().isInterrupted()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);

                        InetAddress address = packet.getAddress();
                        int port = packet.getPort();
                        // 解析JSON数据
                        String jsonString = new String(packet.getData(), 0, packet.getLength());
                        // The sender is recorded before parsing, so senders of malformed data are
                        // still kept for broadcasts.
                        recordClient(address.getHostAddress(), port, jsonString);
                        JSONObject jsonData;
                        // Invalid JSON, a non-object payload and a missing acid are each skipped
                        // silently, with no reply sent.
                        try {
                            jsonData = JSON.parseObject(jsonString);
                        } catch (RuntimeException e) {
                            continue;
                        }
                        if (jsonData == null) {
                            continue;
                        }
                        String acid = jsonData.getString("acid");
                        if (acid == null) {
                            continue;
                        }
                        // An acid that matches no branch still gets a reply: the empty object
                        // "{}".
                        JSONObject responseObject = new JSONObject();

                        if(acid.equals("UC001")){
                            // 赋值
                            responseObject.put("ACID", "UC001");
                            responseObject.put("CODE", "0");
                        }
                        else if(acid.equals("UC003")){
                            // The server clock reading that the client combines with its own send
                            // and receive times to estimate the offset.
                            long sertimstamp = SysTool.getCurrentTimestamp();
                            // 赋值
                            responseObject.put("ACID", "UC003");
                            responseObject.put("CODE", "0");
                            responseObject.put("SERTIMESTAMP", sertimstamp);
                        }
                        else if(acid.equals("UC004")){

                            // Room details come from app preferences. A missing key gives 0 for
                            // the port and an empty string for the others.
                            Context context = mUniSDKInstance.getContext();
                            SharedPreferences pref = context.getSharedPreferences("com.selririx.bandmapp", Context.MODE_PRIVATE);

                            int tcpport = pref.getInt("tcpport",0);
                            String niname = pref.getString("niname", "");
                            String headimg = pref.getString("headimg", "");
                            String bandid = pref.getString("bandid", "");
                            String sysos = pref.getString("sysos", "");

                            // 获取IP
                            String ip = new SysTool().getIPAddress(null,null);
                            // 赋值
                            responseObject.put("ACID", "UC004");
                            responseObject.put("CODE", "0");
                            responseObject.put("ROOMNAME", niname);
                            responseObject.put("ROOMHEAD", headimg);
                            responseObject.put("ROOMIP", ip);
                            responseObject.put("ROOMPORT", tcpport);
                            responseObject.put("BANDID", bandid);
                            responseObject.put("SYSOS", sysos);
                        }
                        else if(acid.equals("UC005")){
                            // An absent key becomes the string "null", so a stored value that is
                            // literally "null" is also treated as unset.
                            String inout_scode = (statusdataDic.get("inout_scode") != null) ? (String) statusdataDic.get("inout_scode") : "null";
                            String play_scode = (statusdataDic.get("play_scode") != null) ? (String)  statusdataDic.get("play_scode") : "null";
                            String speed_scode = (statusdataDic.get("speed_scode") != null) ? (String) statusdataDic.get("speed_scode"): "null";
                            // pitch_scode is read with toString rather than a String cast.
                            String pitch_scode = (statusdataDic.get("pitch_scode") != null) ? statusdataDic.get("pitch_scode").toString() : "null";

                            // If inout_scode is unset, for example before setStatusData has run,
                            // the reply is CODE -1 with no status fields.
                            if(!inout_scode.equals("null")){
                                // 赋值
                                responseObject.put("ACID", "UC005");
                                responseObject.put("CODE", "0");

                                responseObject.put("INOUT_SCODE", inout_scode);
                                responseObject.put("PLAY_SCODE", play_scode);
                                responseObject.put("SPEED_SCODE", speed_scode);
                                responseObject.put("PITCH_SCODE", pitch_scode);
                            }
                            else{
                                // 赋值
                                responseObject.put("ACID", "UC005");
                                responseObject.put("CODE", "-1");
                            }
                        }
                        else if(acid.equals("UC002")){
                            // Worked example: a sample time of "2500" with _dddelay 100 gives
                            // 2400, sent as CTIME 2.4. The sample time must parse as a double, or
                            // the exception ends the loop.
                            double userstamp = Double.parseDouble(HbAndInterface.getSampleTimenow()) - _dddelay;
                            long sertimstamp = SysTool.getCurrentTimestamp();
                            // 赋值
                            responseObject.put("ACID", "UC002");
                            responseObject.put("CTIME", userstamp / 1000.0);
                            responseObject.put("CODE", "0");
                            // The server timestamp at reply time. The client subtracts its own
                            // receive time and _systimediffer from it.
                            responseObject.put("USERSTAMP", sertimstamp);
                        }
                        // 返回数据给客户端
                        sendResponseToClient(responseObject.toString(), address, port);
                    }
                } catch (IOException e) {
                    // After stopServer interrupts and then closes, the resulting exception is
                    // expected and is not printed.
                    if (!Thread.currentThread().isInterrupted()) {
                        e.printStackTrace();
                    }
                } finally {
                    // 在finally块中确保关闭资源
                    if (socket != null && !socket.isClosed()) {
                        // Skipped when stopServer has already closed the socket.
                        socket.close();
                    }
                }
            }
        });
        listenerThread.start();
    }

    // 返回数据给客户端
    private void sendResponseToClient(String response, InetAddress address, int port) {
        try {
            byte[] responseData = response.getBytes();
            DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length, address, port);
            // Replies go out from the bound port 12345 to the requester's address and port, which
            // is where the client is waiting to receive.
            sockfd.send(responsePacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 停止UDP服务器
    @UniJSMethod(uiThread = true)
    public void stopServer(JSONObject options, UniJSCallback callback) {
        // Stopping a server that is not running is reported as CODE 0 with an explanatory message,
        // not as an error.
        if (!isServerRunning) {
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("CODE", "0");
                result.put("MSG", "没有可用的服务器");
                callback.invoke(result);
            }
            return;
        }

        if (listenerThread != null && listenerThread.isAlive()) {
            // Interrupting before the close below means the listener sees the flag when receive
            // throws, and skips the stack trace.
            listenerThread.interrupt();
            listenerThread = null;
        }

        if (sockfd != null && !sockfd.isClosed()) {
            // Closing the socket is what makes the listener's blocked receive throw and exit.
            sockfd.close();
            sockfd = null;
        }

        isServerRunning = false;

        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("CODE", "0");
            result.put("MSG", "成功");
            callback.invoke(result);
        }
    }


    // 记录发来消息的客户端，每个 ip 和端口只记一次
    private void recordClient(String ip, int port, String msg) {
        // A linear scan keeps each ip-and-port pair only once, with the first message that sender
        // sent.
        for (JSONObject clientData : clientDataArray) {
            if (ip.equals(clientData.getString("ip")) && port == clientData.getIntValue("port")) {
                return;
            }
        }
        JSONObject clientData = new JSONObject();
        clientData.put("ip", ip);
        clientData.put("port", port);
        clientData.put("msg", msg);
        clientDataArray.add(clientData);
    }

    // 向所有的客户端发送数据
    public void sendDataToAllClients(JSONObject jsonData) {
        // Each recorded client receives its own first message back with a prefix, sent from a new
        // ephemeral socket. A failure for one client is logged and the loop continues with the
        // rest.
        for (JSONObject clientData : clientDataArray) {
            try {
                String msg ="来自广播消息==" + clientData.getString("msg");
                String clientIP = (String) clientData.get("ip");
                // The Integer cast holds because recordClient stored the port as an int.
                int clientPort = (Integer) clientData.get("port");

                Log.d("UDPServer", "服务端记录的客户端信息 IP: " + clientIP + ", Port: " + clientPort);

                InetAddress address = InetAddress.getByName(clientIP);
                DatagramSocket socket = new DatagramSocket(); // 创建一个新的 DatagramSocket 实例

                byte[] data = msg.getBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length, address, clientPort);

                socket.send(packet);

                Log.d("UDPServer", "Data sent to client. IP: " + clientIP + ", Port: " + clientPort);

                socket.close(); // 关闭 DatagramSocket 连接

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                Log.d("UDPServer", "Failed to send data to the client.");
            }
        }
    }



    /**
     * 设置模块状态数据，便于UDP的数据通讯管理
     * init 为 "1" 时重置为初始值，不传 init 时更新传入的各项
     */
    @UniJSMethod(uiThread = true)
    public void setStatusData(final JSONObject options, final UniJSCallback callback){
        // Every exception is printed and swallowed, and no path invokes the callback.
        try{
            // 不需要初始化，只更新传入的值
            if(options.get("init") == null){
                // Only keys present in options overwrite their entries. All others keep their
                // previous values.
                if(options.get("inout_scode") != null){
                    statusdataDic.put("inout_scode", options.get("inout_scode").toString());
                }
                if(options.get("play_scode") != null){
                    statusdataDic.put("play_scode", options.get("play_scode").toString());
                }
                if(options.get("speed_scode") != null){
                    statusdataDic.put("speed_scode", options.get("speed_scode").toString());
                }
                if(options.get("pitch_scode") != null){
                    statusdataDic.put("pitch_scode", options.get("pitch_scode").toString());
                }
            }
            else if(options.get("init").equals("1")){
                // Reached only when init equals the string "1". Any other init value, including
                // the number 1, changes nothing. Resets to inout 0, play 0, speed 100, pitch 0.
                statusdataDic.put("inout_scode", "0");
                statusdataDic.put("play_scode", "0");
                statusdataDic.put("speed_scode", "100");
                statusdataDic.put("pitch_scode", "0");
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     *用于计算显示的延时
     */
    @UniJSMethod(uiThread = true)
    public void setShowdddelay(final JSONObject options, final UniJSCallback callback){

        // showdelay must parse as a long, and a missing key throws before the callback. The stored
        // value is echoed back as VALUE.
        _dddelay  = Long.parseLong(options.get("showdelay").toString()) ;

        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("CODE", "0");
            result.put("VALUE", _dddelay);
            callback.invoke(result);
        }
    }
}
