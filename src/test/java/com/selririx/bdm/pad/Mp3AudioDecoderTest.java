/*
 * Robolectric tests for Mp3AudioDecoder: setUp puts eight copies of one MP3 in the
 * external-storage "mp3" folder and records every PCM chunk written to any AudioTrack. Three tests
 * start playback with all eight stems. They then wait on, or check, the decoder's private track
 * for the released state. A fourth test checks mixRawAudioBytes directly on little-endian 16-bit
 * buffers.
 */
package com.selririx.bdm.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.AudioTrack;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Mp3AudioDecoderTest {

    private static final String[] STEMS = {"VOCMA", "OTHER", "DRUMS", "STRINGS", "AcGuitar", "CELLO", "PIANO", "BASS"};

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "mp3");
        folder.mkdirs();
        for (String stem : STEMS) {
            // Every stem gets the same drums file, so the expected mix is one stem summed eight
            // times; REPLACE_EXISTING restores OTHER.mp3 after the test that truncates it.
            Files.copy(new File(HbAndInterfaceTest.STEMS, "song_DRUMS.mp3").toPath(), new File(folder, stem + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Appends each chunk written to any AudioTrack in arrival order, so a test can compare the
        // whole output as one byte array.
        ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
            }
        });
    }

    /**
     * Read by reflection because the decoder does not expose its track; tests use its state to see
     * whether it was released.
     */
    private static AudioTrack track(Mp3AudioDecoder decoder) {
        return ReflectionHelpers.getField(decoder, "mAudioTrack");
    }

    @Test
    public void playsTheEightStemsMixedAndReleasesTheTrackAtTheEnd() throws Exception {
        Mp3AudioDecoder decoder = new Mp3AudioDecoder();
        decoder.startPlay("", "100", "0", "1", "", "1", "0", "1|1|1|1|1|1|1|1", "0");

        // AudioTrack reports STATE_UNINITIALIZED once released, so this waits until the decoder
        // has finished and let go of the track.
        HbAndInterfaceTest.waitFor(() -> track(decoder).getState() == AudioTrack.STATE_UNINITIALIZED);
        // eight equal stems: eight times each sample, clipped at the 16-bit limits
        assertArrayEquals(HbAndInterfaceTest.mix(0, 0, 8, 0), written.toByteArray());
    }

    @Test
    public void aStemThatEndsFirstStopsPlaybackAndReleasesTheTrack() throws Exception {
        byte[] drums = Files.readAllBytes(new File(HbAndInterfaceTest.STEMS, "song_DRUMS.mp3").toPath());
        // Only the first half of the MP3 bytes is kept, so OTHER runs out before the other seven
        // stems.
        Files.write(new File(Environment.getExternalStorageDirectory(), "mp3/OTHER.mp3").toPath(), Arrays.copyOf(drums, drums.length / 2));
        Mp3AudioDecoder decoder = new Mp3AudioDecoder();
        decoder.startPlay("", "100", "0", "1", "", "1", "0", "1|1|1|1|1|1|1|1", "0");

        HbAndInterfaceTest.waitFor(() -> track(decoder).getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void releaseSourceEndsDecodingAndReleasesTheTrack() throws Exception {
        Mp3AudioDecoder decoder = new Mp3AudioDecoder();
        decoder.startPlay("", "100", "0", "1", "", "1", "0", "1|1|1|1|1|1|1|1", "0");
        // The track is paused before releaseSource, and its release is expected to have happened
        // by the time that call returns, with no waiting.
        decoder.pausePlay();

        decoder.releaseSource();

        assertEquals(AudioTrack.STATE_UNINITIALIZED, track(decoder).getState());
    }

    /**
     * Packs each sample low byte first: 300 (0x012C) becomes 0x2C, 0x01.
     */
    private static byte[] pcm(int... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    @Test
    public void mixRawAudioBytesSumsEqualRowsAndClips() {
        Mp3AudioDecoder decoder = new Mp3AudioDecoder();
        // Row sums 40000, -40000 and 300 clip to 32767 and -32768, and 300 passes unchanged; one
        // row comes back as the same array, and rows of unequal length or no rows give null.
        assertArrayEquals(pcm(32767, -32768, 300), decoder.mixRawAudioBytes(new byte[][] {pcm(20000, -20000, 100), pcm(20000, -20000, 200)}));
        byte[] single = pcm(5, 6);
        assertSame(single, decoder.mixRawAudioBytes(new byte[][] {single}));
        assertNull(decoder.mixRawAudioBytes(new byte[][] {pcm(1, 2), pcm(1)}));
        assertNull(decoder.mixRawAudioBytes(new byte[0][]));
    }
}
