/*
 * Drives HbAndInterface as a Robolectric activity on the test stems. It compares the PCM that
 * reaches the shadow AudioTrack with a reference mix built here: each stem is decoded with the
 * same MP3 library, scaled, summed and clipped. setUp registers a fake page webview, which records
 * every evalJS call, and a listener that captures every PCM write and the track that received it.
 * The tests cover gains, mutes, pause, seek, tempo and pitch, the metronome rules, the page timers
 * and pad detection.
 */
package com.selririx.bdm.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioTrack;
import android.media.PlaybackParams;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HbAndInterfaceTest {

    static final File STEMS = new File("src/test/resources/stems");
    /**
     * 1152 samples × 2 channels × 2 bytes = 4,608 bytes per queued chunk for these stems.
     */
    static final int CHUNK = 1152 * 2 * 2; // one stereo frame of 16-bit PCM
    /**
     * The tests wait for exactly this many queued chunks before playing.
     */
    static final int AHEAD = 8;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * A copy-on-write list, because page calls arrive from timer threads while the tests read the
     * list.
     */
    private final List<String> pageCalls = new CopyOnWriteArrayList<>();
    /**
     * The listener sets it on the player's thread and the tests read it.
     */
    private volatile AudioTrack track;
    private HbAndInterface hb;

    @Before
    public void setUp() {
        SDK.webviews.add(new IWebview() {
            public String getOriginalUrl() {
                return "new_music_page.html";
            }

            public void evalJS(String js) {
                pageCalls.add(js);
            }
        });
        // Every write to any AudioTrack lands here, so written holds all the PCM played since the
        // last reset.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            // Every read and reset of written also locks it, because the writes come from the
            // player's thread.
            synchronized (written) {
                track = audioTrack;
                written.write(data, 0, data.length);
            }
        });
        hb = Robolectric.buildActivity(HbAndInterface.class).setup().get();
    }

    @After
    public void tearDown() {
        hb.accRelease();
        SDK.webviews.clear();
    }

    /** Decodes one stem as the player does, from frame skip on. */
    static short[] decode(File file, int skip) throws Exception {
        Bitstream bitstream = new Bitstream(new FileInputStream(file));
        Decoder decoder = new Decoder();
        short[] pcm = new short[0];
        Header header;
        // Frames before skip are read and closed but not decoded, as in the player's seek.
        for (int f = 0; (header = bitstream.readFrame()) != null; f++) {
            if (f >= skip) {
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                int n = pcm.length;
                pcm = Arrays.copyOf(pcm, n + output.getBufferLength());
                System.arraycopy(output.getBuffer(), 0, pcm, n, output.getBufferLength());
            }
            bitstream.closeFrame();
        }
        bitstream.close();
        return pcm;
    }

    /** The stems in name order, from frame skip on, each with its gain, summed and clipped. */
    static byte[] mix(int skip, float... gains) throws Exception {
        File[] files = STEMS.listFiles();
        Arrays.sort(files);
        short[][] stems = new short[files.length][];
        for (int t = 0; t < files.length; t++) {
            stems[t] = decode(files[t], skip);
        }
        // The length follows the first stem, so every stem must decode to at least that many
        // samples.
        byte[] pcm = new byte[stems[0].length * 2];
        for (int i = 0; i < stems[0].length; i++) {
            int sum = 0;
            for (int t = 0; t < files.length; t++) {
                // Each stem is scaled and rounded before the sum, and the sum is clipped once.
                sum += Math.round(stems[t][i] * gains[t]);
            }
            sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            // Little-endian 16-bit: the low byte comes first.
            pcm[2 * i] = (byte) sum;
            pcm[2 * i + 1] = (byte) (sum >> 8);
        }
        return pcm;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to about 10 s, and then asserts, so a timeout fails instead of
        // passing silently.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private byte[] written() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    private boolean reCoderPlay(String folder, String trackVolume, String audiocompression) {
        synchronized (written) {
            written.reset();
        }
        return hb.reCoderPlay(folder, "100", "0", "1", "", "1", "0", trackVolume, audiocompression,
                null, null, null, null, null, null, null, hb, null, null, null, null, null, null, null, 0, null, null);
    }

    /** Plays the test stems through, with the controls changed while the first chunks wait. */
    private byte[] playThrough(String trackVolume, Runnable controls) throws Exception {
        assertTrue(reCoderPlay(STEMS.getPath(), trackVolume, "0"));
        // The queue is full before play, so the first AHEAD chunks carry the gains in force at the
        // start, and the controls change only later chunks.
        waitFor(() -> hb.getLinkedlistsize() == AHEAD);
        assertEquals(0, written().length);
        controls.run();
        hb.actionPlay();
        int length = mix(0, 1, 1, 1).length;
        waitFor(() -> written().length == length);
        return written();
    }

    @Test
    public void playsTheGainWeightedSumOfTheStemsAndTracksTheTime() throws Exception {
        byte[] pcm = playThrough("1|0.5", () -> { });

        // "1|0.5" leaves the third stem at gain 1.
        assertArrayEquals(mix(0, 1, 0.5f, 1), pcm);
        // 4 bytes per stereo frame and 44.1 frames per ms make the time the played length in ms.
        assertEquals(String.valueOf((long) (pcm.length / 4 / 44.1)), HbAndInterface.getSampleTimenow());
        hb.accRelease();
        // After release the track reports STATE_UNINITIALIZED and the queue is empty.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(0, hb.getLinkedlistsize());
    }

    @Test
    public void aFolderWithoutMp3CannotStart() throws Exception {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
        // Neither a folder without mp3s nor a missing path starts playback.
        assertFalse(reCoderPlay(folder.getPath(), "1|1|1", "0"));
        assertFalse(reCoderPlay(new File(folder, "missing").getPath(), "1|1|1", "0"));
    }

    @Test
    public void liveGainsApplyFromTheNextDecodedChunk() throws Exception {
        byte[] pcm = playThrough("1|1|1", () -> {
            hb.setTrackVolume("2", "0");
            hb.setMixVol("0.5");
            hb.accVolumeof("0.5", "1");
            hb.accVolumeof("0.1", "0");
            hb.setAudiocompression("1");
        });

        // Chunks queued before the changes keep unit gains.
        int queued = AHEAD * CHUNK;
        assertArrayEquals(Arrays.copyOf(mix(0, 1, 1, 1), queued), Arrays.copyOf(pcm, queued));
        // Mix volume 0.5 × volume 0.5 / 3 stems under compression, with stem 2 at 0. The later
        // call with "0" as its second argument leaves the music volume at 0.5.
        float gain = 0.5f * 0.5f / 3;
        byte[] expected = mix(0, gain, 0, gain);
        assertArrayEquals(Arrays.copyOfRange(expected, queued, expected.length), Arrays.copyOfRange(pcm, queued, pcm.length));
    }

    @Test
    public void muteAndOutputOffSilenceTheStems() throws Exception {
        for (Runnable silence : new Runnable[] {() -> hb.setMute(true, false), () -> hb.adudiovolof(true)}) {
            byte[] pcm = playThrough("1|1|1", silence);
            hb.accRelease();
            // After the chunks queued before silencing, every byte is zero.
            assertArrayEquals(new byte[pcm.length - AHEAD * CHUNK], Arrays.copyOfRange(pcm, AHEAD * CHUNK, pcm.length));
        }
    }

    @Test
    public void tempoAndPitchSetThePlaybackParams() throws Exception {
        assertTrue(reCoderPlay(STEMS.getPath(), "1|1|1", "0"));
        hb.setTempo("80");
        hb.setPitchSemi("2");
        hb.actionPlay();
        waitFor(() -> track != null);

        PlaybackParams params = track.getPlaybackParams();
        assertEquals(0.8f, params.getSpeed(), 1e-6);
        // 2 semitones: 2^(2/12) ≈ 1.1225.
        assertEquals(Math.pow(2, 2 / 12.0), params.getPitch(), 1e-6);
        hb.setTracktone_onff("0");
        // Turning the tone switch off puts the pitch back to 1 but keeps the speed.
        assertEquals(1f, track.getPlaybackParams().getPitch(), 1e-6);
        assertEquals(0.8f, track.getPlaybackParams().getSpeed(), 1e-6);
        hb.setTracktone_onff("1");
        assertEquals(Math.pow(2, 2 / 12.0), track.getPlaybackParams().getPitch(), 1e-6);
    }

    @Test
    public void pauseHoldsOutputAndResumeGoesOnFromTheSamePlace() throws Exception {
        assertTrue(reCoderPlay(STEMS.getPath(), "1|1|1", "0"));
        // The player is paused before play, so nothing is written even after actionPlay.
        hb.accPause();
        hb.actionPlay();
        Thread.sleep(300);
        assertEquals(0, written().length);

        hb.resume();
        byte[] expected = mix(0, 1, 1, 1);
        waitFor(() -> written().length == expected.length);
        // Resume plays the whole song from its start, with no chunk lost or repeated.
        assertArrayEquals(expected, written());
    }

    @Test
    public void seekGoesOnFromTheFrameThatHoldsTheTime() throws Exception {
        assertTrue(reCoderPlay(STEMS.getPath(), "1|1|1", "0"));
        hb.actionPlay();
        byte[] whole = mix(0, 1, 1, 1);
        waitFor(() -> written().length == whole.length);

        // Seeking without play reports the new time at once and leaves an empty queue with no
        // output.
        hb.accReleaseSeekto("500", false);
        assertEquals("500", HbAndInterface.getSampleTimenow());
        synchronized (written) {
            written.reset();
        }
        Thread.sleep(100);
        assertEquals(0, written().length);
        assertEquals(0, hb.getLinkedlistsize());

        hb.accReleaseSeekto("500", true);
        byte[] expected = mix(19, 1, 1, 1); // 19 frames of 26.12 ms lie before 500 ms
        waitFor(() -> written().length == expected.length);
        assertArrayEquals(expected, written());
        // The time after a seek is 500 plus the ms played since then.
        assertEquals(String.valueOf(500 + (long) (expected.length / 4 / 44.1)), HbAndInterface.getSampleTimenow());
    }

    @Test
    public void theMetronomeSoundsWhenTheUserOrTheCountInAllowsIt() throws Exception {
        String tick = new File(STEMS, "song_DRUMS.mp3").getPath();
        // Registers a 100 ms duration for the tick file with no preparation delay, so prepare
        // succeeds on the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tick), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertTrue(reCoderPlay(STEMS.getPath(), "1|1|1", "0"));
        hb.setJPQ_Vol(0.3f);

        hb.playSound(tick); // neither the user's metronome nor the count-in
        hb.setYbp_onoff("1");
        hb.setMute(false, true);
        hb.playSound(tick); // metronome muted
        hb.setMute(false, false);
        hb.playSound(tick); // count-in before actionPlay
        // Only the count-in tick played: the first had neither switch on and the second was muted.
        assertEquals(1, players.size());
        hb.actionPlay();
        hb.playSound(tick); // the count-in is over
        hb.setByUser_jpq(true);
        hb.playSound(tick);

        // The tick after actionPlay is refused and the one with the user's metronome plays.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(0.3f, player.getLeftVolume(), 1e-6);
        }
    }

    @Test
    public void timersCallThePageWhilePlaying() throws Exception {
        HbAndInterface.stopAll();
        Thread.sleep(1100); // timers of earlier plays see the flags down and end
        assertTrue(reCoderPlay(STEMS.getPath(), "1|1|1", "0"));
        hb.setMmid("m1");
        Thread.sleep(2000);
        // zant_All pauses the timers: after a 100 ms settle, no new page call arrives in 1.1 s.
        HbAndInterface.zant_All();
        Thread.sleep(100);
        int paused = pageCalls.size();
        Thread.sleep(1100);
        assertEquals(paused, pageCalls.size());
        HbAndInterface.recover_All();

        // Waits up to 40 s for the validplayAdd call that carries the id given to setMmid.
        for (int i = 0; i < 400 && !pageCalls.contains("validplayAdd('m1','','')"); i++) {
            Thread.sleep(100);
        }
        HbAndInterface.stopAll();
        Thread.sleep(1100);
        int stopped = pageCalls.size();
        Thread.sleep(300);
        assertEquals(stopped, pageCalls.size());
        assertEquals(1, Collections.frequency(pageCalls, "validplayAdd('m1','','')"));
        int rangbar = Collections.frequency(pageCalls, "rangbar()");
        int update = Collections.frequency(pageCalls, "updateTimeFun()");
        // Wide bounds absorb timer jitter; the bounds for updateTimeFun are 40 to 50 times those
        // for rangbar.
        assertTrue("rangbar " + rangbar, rangbar >= 25 && rangbar <= 40);
        assertTrue("updateTimeFun " + update, update >= 25 * 40 && update <= 40 * 50);
    }

    @Test
    public void tellsAPadFromAPhoneAndTurnsToPortrait() {
        assertFalse(HbAndInterface.isPad(hb));
        // Lowering both dpi values to 60 on the same display makes isPad true.
        shadowOf(hb.getWindowManager().getDefaultDisplay()).setXdpi(60);
        shadowOf(hb.getWindowManager().getDefaultDisplay()).setYdpi(60);
        assertTrue(HbAndInterface.isPad(hb));

        hb.setPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, hb.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenIsAPad() {
        // The large qualifier alone makes isPad true.
        assertTrue(HbAndInterface.isPad(hb));
    }
}
