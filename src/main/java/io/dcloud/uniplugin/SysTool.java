/*
 * Gives a uni-app page two helpers: the current time in milliseconds, and the device's first
 * non-loopback IPv4 address, which getIPAddress both returns and passes to the page callback.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// SysTool模块类：时间戳与本机IP
public class SysTool extends UniModule {

    // 当前时间戳（毫秒）
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    // 本机在局域网中的IPv4地址（第一个非回环地址），没有时为 null
    @UniJSMethod(uiThread = true)
    public String getIPAddress(JSONObject options, UniJSCallback callback) {
        String ip = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The ip == null test keeps the first match; later addresses are still walked
                    // but change nothing.
                    if (ip == null && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        ip = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // When the interfaces cannot be listed, ip stays null and the callback still runs.
            e.printStackTrace();
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            // CODE is "0" even when no address was found; in that case IP is null.
            result.put("CODE", "0");
            result.put("IP", ip);
            callback.invoke(result);
        }
        return ip;
    }
}
