/*
 * Robolectric tests that run UDPServer and UDPClient against each other over loopback, plus one
 * test that talks to the server from a raw socket on port 12345. setUp gives both modules a
 * runtime instance on the application context and writes the shared preferences the server reports
 * as room data. It then starts the server, which tearDown stops again so the next setUp can start
 * it afresh. Every module call goes through call, which turns the callback into a queue and waits
 * up to five seconds for the first answer. Requests are selected by an "acid" code sent to
 * 127.0.0.1.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.selririx.bdm.pad.HbAndInterface;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UdpRoomTest {

    private final UDPServer server = new UDPServer();
    private final UDPClient client = new UDPClient();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.mUniSDKInstance = new UniModule.Instance(context);
        client.mUniSDKInstance = new UniModule.Instance(context);
        // These values come back in the UC004 answer checked below; commit writes them before the
        // server starts.
        context.getSharedPreferences("com.selririx.bandmapp", Context.MODE_PRIVATE).edit()
                .putInt("tcpport", 9000).putString("niname", "Room").putString("headimg", "head.png")
                .putString("bandid", "band1").putString("sysos", "android").commit();
        assertEquals("0", call(server::startServer, null).getString("CODE"));
    }

    @After
    public void tearDown() {
        server.stopServer(null, null);
    }

    /**
     * A missing answer makes poll return null after five seconds, so the caller's getString then
     * fails with a NullPointerException instead of hanging.
     */
    private static JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, JSONObject options) throws InterruptedException {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        method.accept(options, answers::add);
        return (JSONObject) answers.poll(5, TimeUnit.SECONDS);
    }

    private JSONObject ask(String acid) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("acid", acid);
        options.put("ip", "127.0.0.1");
        return call(client::startClientWithServerIP, options);
    }

    private static JSONObject options(String key, Object value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    @Test
    public void answersPingClockAndRoom() throws Exception {
        assertEquals("0", ask("UC001").getString("CODE"));

        JSONObject clock = ask("UC003");
        assertEquals("0", clock.getString("CODE"));
        // Server and client share the machine's clock, so the reported difference only has to stay
        // small.
        assertTrue(Math.abs(clock.getDoubleValue("SCTDIF")) < 120);

        JSONObject room = ask("UC004");
        assertEquals("Room", room.getString("ROOMNAME"));
        assertEquals("head.png", room.getString("ROOMHEAD"));
        assertEquals(9000, room.getIntValue("ROOMPORT"));
        assertEquals("band1", room.getString("BANDID"));
        assertEquals(new SysTool().getIPAddress(null, null), room.getString("ROOMIP"));
    }

    @Test
    public void answersTheStatusOnceItIsSet() throws Exception {
        // UC005 answers "-1" until setStatusData has been called.
        assertEquals("-1", ask("UC005").getString("CODE"));

        // "init" alone yields the defaults checked next: 0, 0, "100" and 0.0.
        server.setStatusData(options("init", "1"), null);
        JSONObject status = ask("UC005");
        assertEquals("0", status.getString("CODE"));
        assertEquals("0", status.getString("INOUT_SCODE"));
        assertEquals("0", status.getString("PLAY_SCODE"));
        assertEquals("100", status.getString("SPEED_SCODE"));
        assertEquals(0.0, status.getDoubleValue("PITCH_SCODE"), 0);

        // Only play and pitch are sent, and SPEED_SCODE keeps its "100", so a partial update
        // leaves the other fields as they were; the integer 2 reads back as 2.0.
        JSONObject update = options("play_scode", "1");
        update.put("pitch_scode", 2);
        server.setStatusData(update, null);
        status = ask("UC005");
        assertEquals("1", status.getString("PLAY_SCODE"));
        assertEquals("100", status.getString("SPEED_SCODE"));
        assertEquals(2.0, status.getDoubleValue("PITCH_SCODE"), 0);
    }

    @Test
    public void answersThePlaybackTimeLessTheDelay() throws Exception {
        // Registers a page whose URL is new_music_page.html; scripts sent to it are dropped.
        SDK.webviews.add(new IWebview() {
            public String getOriginalUrl() {
                return "new_music_page.html";
            }

            public void evalJS(String js) {
            }
        });
        // Clears any decoder left by an earlier test, so UC002 is asked while nothing is playing
        // and still answers "0".
        ReflectionHelpers.setStaticField(HbAndInterface.class, "mAudioDecoder", null); // nothing played yet
        assertEquals("0", ask("UC002").getString("CODE"));
        HbAndInterface hb = Robolectric.buildActivity(HbAndInterface.class).setup().get();
        assertTrue(hb.reCoderPlay("src/test/resources/stems", "100", "0", "1", "", "1", "0", "1|1|1", "0",
                null, null, null, null, null, null, null, hb, null, null, null, null, null, null, null, 0, null, null));
        hb.actionPlay();
        String now; // Robolectric's AudioTrack takes the whole song at once
        // Stops once the time is nonzero and no longer changes across a 200 ms sleep.
        do {
            now = HbAndInterface.getSampleTimenow();
            Thread.sleep(200);
        } while (now.equals("0") || !now.equals(HbAndInterface.getSampleTimenow()));
        double played = Double.parseDouble(now);
        try {
            assertEquals("200", call(server::setShowdddelay, options("showdelay", "200")).getString("VALUE"));
            JSONObject time = ask("UC002");
            assertEquals("0", time.getString("CODE"));
            // With played at 5000, CTIME must be (5000 - 200) / 1000 = 4.8, within 0.05.
            assertEquals((played - 200) / 1000, time.getDoubleValue("CTIME"), 0.05);

            // A difference of 1000 adds one to CTIME, so 4.8 becomes 5.8.
            call(client::setSystimediffer, options("systimediffer", 1000));
            assertEquals((played - 200) / 1000 + 1, ask("UC002").getDoubleValue("CTIME"), 0.05);
        } finally {
            // Releases the player and empties the static page list, so neither carries over into
            // other tests.
            hb.accRelease();
            SDK.webviews.clear();
        }
    }

    @Test
    public void startsOnceAndStopsOnce() throws Exception {
        assertEquals("0", ask("UC001").getString("CODE"));
        // While running, a second start answers "-3"; after a stop, a second stop answers a
        // different message and the client's ping answers "-3".
        assertEquals("-3", call(server::startServer, null).getString("CODE"));
        assertEquals("成功", call(server::stopServer, null).getString("MSG"));
        assertEquals("没有可用的服务器", call(server::stopServer, null).getString("MSG"));
        assertEquals("-3", ask("UC001").getString("CODE"));
    }

    @Test
    public void sendsToEachClientThatMessagedTheServerOnce() throws Exception {
        // One socket is one client address; it pings twice and reads both replies, so the server
        // has heard from the same sender twice.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            byte[] ping = "{\"acid\":\"UC001\"}".getBytes(StandardCharsets.UTF_8);
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            for (int i = 0; i < 2; i++) {
                socket.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), 12345));
                socket.receive(answer);
            }

            // The one datagram the socket gets holds a fixed prefix and the ping text, not the
            // empty object that was sent.
            server.sendDataToAllClients(new JSONObject());

            socket.receive(answer);
            assertEquals("来自广播消息=={\"acid\":\"UC001\"}", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
            // A second datagram arriving within 300 ms would mean the sender was stored twice.
            socket.setSoTimeout(300);
            try {
                socket.receive(answer);
                throw new AssertionError("a client was recorded twice");
            } catch (SocketTimeoutException expected) {
                // recorded once
            }
        }
    }
}
