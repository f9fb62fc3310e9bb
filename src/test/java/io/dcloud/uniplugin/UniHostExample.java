package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selririx.bdm.pad.FileOperation;
import com.selririx.bdm.pad.HbAndInterface;
import com.selririx.bdm.pad.MusicMergePath;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The start: does the uni-app runtime's part and the page's, and prints what comes back.
 * mvn -q test -Dtest=UniHostExample [-Dstems=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    /**
     * Keyed by the plugin name from package.json, which is the name call takes.
     */
    private final Map<String, UniModule> modules = new HashMap<>();

    /** As the runtime: calls a module's @UniJSMethod by name and waits for its callback. */
    private void call(String module, String method, JSONObject options) throws Exception {
        // getMethod finds only public methods taking exactly (JSONObject, UniJSCallback), and
        // throws NoSuchMethodException otherwise; the annotation check turns away public methods
        // the page could not reach.
        Method m = modules.get(module).getClass().getMethod(method, JSONObject.class, UniJSCallback.class);
        if (!m.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalArgumentException(method + " is not a @UniJSMethod");
        }
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Prints null if no answer comes within two seconds.
        m.invoke(modules.get(module), options, (UniJSCallback) answers::add);
        System.out.println(module + "." + method + "(" + options + ") -> " + answers.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        // the runtime: the page stand-in, and the modules that package.json registers
        SDK.webviews.add(new IWebview() {
            public String getOriginalUrl() {
                return "new_music_page.html";
            }

            public void evalJS(String js) {
                System.out.println("page <- " + js);
            }
        });
        // package.json is read relative to the working directory, so the run must start in the
        // project root.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), "UTF-8"));
        for (Object entry : plugin.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            JSONObject module = (JSONObject) entry;
            // Each listed class needs a public no-argument constructor and must extend UniModule,
            // or the cast fails.
            UniModule instance = (UniModule) Class.forName(module.getString("class")).getDeclaredConstructor().newInstance();
            instance.mUniSDKInstance = new UniModule.Instance(RuntimeEnvironment.getApplication());
            modules.put(module.getString("name"), instance);
        }
        AtomicLong pcmBytes = new AtomicLong();
        // Counts the PCM bytes written to any AudioTrack, to show that playback produced sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));

        // the page: pack the stems, unpack them and play them
        String stems = System.getProperty("stems", "src/test/resources/stems");
        File work = Files.createTempDirectory("uni-host").toFile();
        // The merge writes its resource and JSON files into a fresh temporary folder, and the
        // split unpacks them into its "song" subfolder, which is what gets played.
        MusicMergePath merged = FileOperation.FileMerge(stems, work.getPath());
        System.out.println("FileMerge -> " + merged.getResourcePath() + ", " + merged.getJsonTextPath());
        String out = new File(work, "song").getPath();
        System.out.println("FileSplit -> " + FileOperation.FileSplit(merged.getResourcePath(), merged.getJsonTextPath(), out));
        HbAndInterface hb = Robolectric.buildActivity(HbAndInterface.class).setup().get();
        System.out.println("reCoderPlay -> " + hb.reCoderPlay(out, "100", "0", "1", "", "1", "0", "", "0",
                null, null, null, null, null, null, null, hb, null, null, null, null, null, null, null, 0, null, null));
        hb.actionPlay();
        // Three readings 100 ms apart show whether the sample time moves.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            System.out.println("getSampleTimenow -> " + HbAndInterface.getSampleTimenow());
        }
        System.out.println("PCM bytes written to the AudioTrack: " + pcmBytes.get());

        // the LAN room
        call("UDPServer", "startServer", new JSONObject());
        // Status is set before the client loop, since UC005 otherwise answers "-1".
        call("UDPServer", "setStatusData", JSON.parseObject("{\"init\":\"1\"}"));
        for (String acid : new String[] {"UC001", "UC002", "UC003", "UC004", "UC005"}) {
            call("UDPClient", "startClientWithServerIP", JSON.parseObject("{\"acid\":\"" + acid + "\",\"ip\":\"127.0.0.1\"}"));
        }
        call("SysTool", "getIPAddress", new JSONObject());
        // The player is released before the server stops, ending the run with neither left
        // running.
        hb.accRelease();
        call("UDPServer", "stopServer", new JSONObject());
    }
}
