/*
 * Sends one JSON request carrying an acid code to a UDP server on port 12345 and passes the parsed
 * reply back to JavaScript through the callback. startClientWithServerIP does all network work on
 * a new thread. It sends {"acid": ...}, notes the send time, waits up to 1200 ms for a single
 * reply, and turns the reply's ACID field into a result object. setSystimediffer stores an offset
 * in _systimediffer that the UC002 branch subtracts, so it must be called before a UC002 request
 * for that offset to apply. Each request opens and closes its own socket.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class UDPClient extends UniModule {

    private boolean isStarted = false;
    /**
     * Equals the PORT that UDPServer binds, so requests reach that server's listener.
     */
    private int serverPort = 12345;
    private Thread serverThread;

    /**
     * Offset between the server and client clocks. It is written only by setSystimediffer and
     * stays zero until then.
     */
    private long _systimediffer = 0;

    /**
     * 启动客户端
     */
    @UniJSMethod(uiThread = true)
    public synchronized void startClientWithServerIP(final JSONObject options, final UniJSCallback callback) {
        // The blocking socket calls run on a fresh thread because the method is marked to run on
        // the UI thread. Each call overwrites serverThread with the newest thread.
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int udpTimeout = 1200; // UDP接收超时时间(单位:毫秒)

                String acid;
                InetAddress serverAddress;
                DatagramSocket socket = null;

                try {
                    acid = options.getString("acid");
                    serverAddress = InetAddress.getByName(options.getString("ip"));

                    // Binds an ephemeral local port. The server replies to the sender's address
                    // and port, so the reply arrives on this same socket.
                    socket = new DatagramSocket();
                    // Bounds the wait in receive. If nothing arrives within 1200 ms, the
                    // SocketTimeoutException branch reports CODE -3.
                    socket.setSoTimeout(udpTimeout);

                    JSONObject data = new JSONObject();
                    data.put("acid", acid);

                    // 发送数据到服务器
                    byte[] sendData = data.toString().getBytes();
                    // Encodes with the platform default charset. The server decodes with its own
                    // default.
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, serverPort);
                    socket.send(sendPacket);
                    // 获取发送数据的时间
                    long datenow = SysTool.getCurrentTimestamp();

                    // 接收服务器返回的数据
                    byte[] receiveData = new byte[1024];
                    // A reply longer than 1024 bytes is cut to the buffer size. The truncated JSON
                    // then fails to parse and ends in the outer catch as CODE -1.
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        socket.receive(receivePacket);

                        // Decodes only the bytes actually received, using getLength, not the whole
                        // buffer.
                        String serverResponse = new String(receivePacket.getData(), 0, receivePacket.getLength());

                        // 将 JSON 字符串转换为 JSONObject
                        JSONObject returnData = JSONObject.parseObject(serverResponse);

                        // 获取接收数据的时间
                        long datecome = SysTool.getCurrentTimestamp();
                        // A reply without ACID makes toString throw, so the outer catch reports
                        // CODE -1. An ACID that matches none of the branches below invokes no
                        // callback at all.
                        String acidstr = returnData.get("ACID").toString();
                        if(acidstr.equals("UC001")){
                            if (callback != null) {
                                JSONObject result = new JSONObject();
                                result.put("ACID", "UC001");
                                result.put("CODE", "0");
                                callback.invoke(result);
                            }
                        }
                        else if(acidstr.equals("UC002")){
                            // CTIME is multiplied by 1000 here and divided back when the result is
                            // built. This puts the correction below in timestamp units.
                            double timegap = Double.parseDouble(returnData.get("CTIME").toString()) * 1000.0;
                            // 加上误差
                            timegap += Math.abs(Long.parseLong(returnData.get("USERSTAMP").toString()) - datecome - _systimediffer);

                            // Worked example: CTIME 2.5 gives 2500. With USERSTAMP 5000, datecome
                            // 4900 and _systimediffer 50, the correction is |5000-4900-50| = 50.
                            // That makes 2550, reported as CTIME 2.55.
                            if (callback != null) {
                                JSONObject result = new JSONObject();
                                result.put("ACID", "UC002");
                                result.put("CODE", "0");
                                result.put("CTIME", timegap / 1000.0);
                                callback.invoke(result);
                            }
                        }
                        else if(acidstr.equals("UC003")){
                            // Round trip, measured from just after the send to just after the
                            // receive.
                            long gap = datecome - datenow;
                            // A round trip of 120 or more is rejected with CODE -1 and a retry
                            // message, and no offset is computed.
                            if (gap < 120) {
                                long sertimestamp = Long.parseLong(returnData.get("SERTIMESTAMP").toString());
                                // Worked example: datenow 1000, datecome 1080 (gap 80),
                                // SERTIMESTAMP 1100. (100 + 20 - 80) / 2 = 20, the estimated
                                // server-minus-client offset.
                                double sctdif = (sertimestamp - datenow + (sertimestamp - datecome) - gap) / 2.0;

                                if (callback != null) {
                                    JSONObject result = new JSONObject();
                                    result.put("ACID", "UC003");
                                    result.put("CODE", "0");
                                    result.put("MSG", "");
                                    result.put("SCTDIF", sctdif);
                                    callback.invoke(result);
                                }
                            } else {
                                if (callback != null) {
                                    JSONObject result = new JSONObject();
                                    result.put("ACID", "UC003");
                                    result.put("CODE", "-1");
                                    result.put("MSG", "你的网络不稳定，请重试");
                                    callback.invoke(result);
                                }
                            }
                        }
                        else if(acidstr.equals("UC004")){
                            // Each UC004 field is optional, and an absent field stays null in the
                            // result. ROOMPORT must parse as an integer, or the outer catch
                            // reports CODE -1.
                            String roomip =  (returnData.get("ROOMIP") != null) ? (returnData.get("ROOMIP").toString()) : null;
                            Integer roomport =  (returnData.get("ROOMPORT") != null) ? (Integer.parseInt(returnData.get("ROOMPORT").toString())) : null;
                            String roomhead =  (returnData.get("ROOMHEAD") != null) ? (returnData.get("ROOMHEAD").toString()) : null;
                            String roomname =  (returnData.get("ROOMNAME") != null) ? (returnData.get("ROOMNAME").toString()) : null;
                            String bandid =  (returnData.get("BANDID") != null) ? (returnData.get("BANDID").toString()) : null;

                            if (callback != null) {
                                JSONObject result = new JSONObject();
                                result.put("ACID", "UC004");
                                result.put("CODE", "0");
                                result.put("ROOMNAME", roomname);
                                result.put("ROOMHEAD", roomhead);
                                result.put("ROOMIP", roomip);
                                result.put("ROOMPORT", roomport);
                                result.put("BANDID", bandid);
                                callback.invoke(result);
                            }
                        }
                        else if(acidstr.equals("UC005")){
                            String inout_scode =  (returnData.get("INOUT_SCODE") != null) ? (returnData.get("INOUT_SCODE").toString()) : null;
                            String play_scode =  (returnData.get("PLAY_SCODE") != null) ? (returnData.get("PLAY_SCODE").toString()) : null;
                            String speed_scode =  (returnData.get("SPEED_SCODE") != null) ? (returnData.get("SPEED_SCODE").toString()) : null;
                            double pitch_scode =  (returnData.get("PITCH_SCODE") != null) ? (Double.parseDouble(returnData.get("PITCH_SCODE").toString())) : null;

                            // A result is sent only when INOUT_SCODE is present. The server's CODE
                            // -1 reply for unset status carries no INOUT_SCODE, so it produces no
                            // callback here.
                            if (inout_scode != null) {
                                if (callback != null) {
                                    JSONObject result = new JSONObject();
                                    result.put("ACID", "UC005");
                                    result.put("CODE", "0");
                                    result.put("INOUT_SCODE", inout_scode);
                                    result.put("PLAY_SCODE", play_scode);
                                    result.put("SPEED_SCODE", speed_scode);
                                    result.put("PITCH_SCODE", pitch_scode);
                                    callback.invoke(result);
                                }
                            }
                        }

                    } catch (final SocketTimeoutException e) {
                        // A timeout result carries CODE -3 and a message but no ACID.
                        if (callback != null) {
                            JSONObject result = new JSONObject();
                            result.put("CODE", "-3");
                            result.put("MSG", "Timeout waiting for the server response");
                            callback.invoke(result);
                        }
                    }

                    // Closing here and again in finally is harmless, because DatagramSocket.close
                    // has no effect on a socket that is already closed.
                    socket.close();
                    if (serverThread != null && serverThread.isAlive()){
                        serverThread.interrupt();
                    }
                } catch (Exception e) {
                    // Every other failure is reported as a bare CODE -1 with no message. This
                    // covers an unresolvable ip, socket creation, malformed reply JSON and
                    // unparsable numeric fields.
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("CODE", "-1");
                        callback.invoke(result);
                    }
                } finally {
                    // socket is null only when the failure came before the socket was created.
                    if (socket != null) {
                        socket.close();
                    }

                    if (serverThread != null && serverThread.isAlive()) {
                        serverThread.interrupt();
                    }
                }
            }
        });
        serverThread.start();
    }

    /**
     *设置服务器和客户端之前的 差值
     */
    @UniJSMethod(uiThread = true)
    public void setSystimediffer(final JSONObject options, final UniJSCallback callback){
        // The value goes through toString, so a number or a numeric string both work. A missing
        // key throws before the callback is reached. The stored value is echoed back as VALUE.
        _systimediffer = Long.parseLong(options.get("systimediffer").toString());
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("CODE", "0");
            result.put("VALUE", _systimediffer);
            callback.invoke(result);
        }
    }
}
