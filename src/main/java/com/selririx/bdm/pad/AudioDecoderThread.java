/*
 * Mixes a folder of MP3 stems into one stream on a producer loop that runs on its own thread.
 * startPlay must run first, because it loads the stems, builds the AudioTrack and starts run, and
 * run fills the queue even before actionPlay lets it write. The queue and the per-stem readers are
 * shared under this object's lock with seekto_, stoprelease and getLinkedlistsize. Each decodePass
 * reads the gains and mute flags afresh, so a change reaches only chunks decoded after it. Tempo
 * and pitch go straight to the AudioTrack's PlaybackParams.
 */
package com.selririx.bdm.pad;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Plays a folder of MP3 stems, track 1, 2, 3 … in name order. A thread of its own decodes one
 * frame of each stem per pass, mixes them with their gains and keeps a few chunks queued ahead;
 * after actionPlay it writes them to one AudioTrack.
 */
public class AudioDecoderThread
{
		/**
		 * While the queue is full the loop only sleeps, so decoding stays a bounded number of
		 * passes ahead of the speaker.
		 */
		private static final int AHEAD = 8; // 预先解码的块数

		private final Mp3AudioDecoder mixer = new Mp3AudioDecoder();
		/**
		 * Mixed PCM chunks, oldest first; every access holds this object's lock.
		 */
		private final LinkedList<byte[]> linkedList = new LinkedList<>();
		private File[] files;
		private Bitstream[] bitstreams;
		private Decoder[] decoders;
		private Header[] headers; // 每个音轨下一帧的帧头，结束时为 null
		private AudioTrack mAudioTrack;

		/**
		 * These are volatile because pause, resume and actionPlay set them from the caller's
		 * thread while run reads them.
		 */
		private volatile boolean startflag, playflag, pauseflag;
		/**
		 * Base of getSampleTimenow, in ms; it changes only on a seek.
		 */
		private long seekMs;
		private float tempo, pitchSemi, mixVol, vol = 1, jpqVol = 1;
		private float[] trackVolume;
		private boolean toneOn, ybpOn, byUserJpq, muteMusic, muteJpq, volOff, compression;

		public void startPlay(String sourceFilePath, String tempo, String pitchSemi,
				String mix_vol, String recoder_, String tracktone_onnoff, String ybp_onoff,
				String TrackVolume, String audiocompression, String string10, String string11,
				String string12, String string13, String string14, String string15,
				String string16, Activity activity, String max_recorder, String string17,
				String string18, String string19, String string20, String string21,
				String string22, int i, String string23, String string24) throws Exception
		{
			// A null result (a missing path or not a folder) and an empty list both throw before
			// any state is built.
			files = new File(sourceFilePath).listFiles((dir, name) -> name.endsWith(".mp3"));
			if (files == null || files.length == 0) {
				throw new FileNotFoundException("目录中没有 mp3：" + sourceFilePath);
			}
			// Sorting by path fixes the stem order, which also orders the TrackVolume entries and
			// setTrackVolume's numbers.
			Arrays.sort(files);
			bitstreams = new Bitstream[files.length];
			decoders = new Decoder[files.length];
			headers = new Header[files.length];
			trackVolume = new float[files.length];
			Arrays.fill(trackVolume, 1);
			// The gains are |-separated and positional. With three stems, "1|0.5" gives 1, 0.5, 1:
			// empty or missing entries stay 1 and extra entries are ignored.
			String[] volumes = TrackVolume.split("\\|");
			for (int t = 0; t < Math.min(volumes.length, files.length); t++) {
				if (!volumes[t].isEmpty()) trackVolume[t] = Float.parseFloat(volumes[t]);
			}
			this.tempo = Float.parseFloat(tempo);
			this.pitchSemi = Float.parseFloat(pitchSemi);
			setMixVol(mix_vol);
			open(0);
			int bufferSizeInBytes = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes * 4, AudioTrack.MODE_STREAM);
			// This must follow the AudioTrack's creation, since it applies the playback params to
			// that track.
			setTracktone_onff(tracktone_onnoff);
			setYbp_onoff(ybp_onoff);
			setAudiocompression(audiocompression);
			startflag = true;
			// The flag goes up before the thread starts, so the loop does not exit at once.
			new Thread(this::run).start();
		}

		/**
		 * Opens every stem again and goes on from the frame that holds ms.
		 */
		private void open(long ms) throws Exception
		{
			for (int t = 0; t < files.length; t++) {
				if (bitstreams[t] != null) bitstreams[t].close();
				bitstreams[t] = new Bitstream(new FileInputStream(files[t]));
				decoders[t] = new Decoder();
				float left = ms;
				// Skips whole frames while the running total stays at or under ms, and keeps the
				// first frame that reaches past it. With 26.12 ms frames and ms 500, 19 frames are
				// skipped with 3.72 ms left, and the 20th is kept. A stem that ends first gets a
				// null header and stays silent.
				while ((headers[t] = bitstreams[t].readFrame()) != null && (left -= headers[t].ms_per_frame()) >= 0) {
					bitstreams[t].closeFrame();
				}
			}
		}

		private void run()
		{
			try {
				while (startflag) {
					byte[] chunk = null;
					synchronized (this) {
						// Pausing stops both decoding and dequeuing, so the read position holds
						// still.
						if (!pauseflag && linkedList.size() < AHEAD) {
							byte[] pcm = decodePass();
							if (pcm != null) linkedList.add(pcm);
						}
						if (playflag && !pauseflag && !linkedList.isEmpty()) chunk = linkedList.removeFirst();
					}
					// The write runs outside the lock, so seeks and setters are not held up while
					// it blocks on a full track buffer.
					if (chunk != null) {
						mAudioTrack.write(chunk, 0, chunk.length);
					} else {
						// This branch runs when the queue is empty, the player is paused or
						// actionPlay has not run yet; once every stem has ended it runs on each
						// turn of the loop until stoprelease.
						Thread.sleep(10);
					}
				}
				for (Bitstream bitstream : bitstreams) bitstream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Decodes one frame of each stem and mixes them; a stem that has ended is silent. Null
		 * once every stem has ended.
		 */
		private byte[] decodePass() throws Exception
		{
			short[][] pcm = new short[files.length][];
			int len = 0;
			for (int t = 0; t < files.length; t++) {
				if (headers[t] == null) continue;
				SampleBuffer output = (SampleBuffer) decoders[t].decodeFrame(headers[t], bitstreams[t]);
				// Copies out only the getBufferLength valid samples.
				pcm[t] = Arrays.copyOf(output.getBuffer(), output.getBufferLength());
				len = Math.max(len, pcm[t].length);
				bitstreams[t].closeFrame();
				// Reads the next header now, so the next pass knows whether this stem has more
				// frames.
				headers[t] = bitstreams[t].readFrame();
			}
			// Null only when no stem produced samples in this pass.
			if (len == 0) return null;
			byte[][] rows = new byte[files.length][];
			for (int t = 0; t < files.length; t++) {
				// Each row is brought to the longest stem's length and filled with zeros where it
				// is shorter.
				short[] s = pcm[t] == null ? new short[len] : Arrays.copyOf(pcm[t], len);
				// Example: trackVolume 1, mixVol 0.5, vol 0.5, with compression on over three
				// stems, gives 0.5 × 0.5 / 3 ≈ 0.083.
				float gain = muteMusic || volOff ? 0 : trackVolume[t] * mixVol * vol / (compression ? files.length : 1);
				for (int k = 0; k < len; k++) {
					// Each stem is rounded and clipped to 16 bits on its own before the rows go to
					// the mixer.
					s[k] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s[k] * gain)));
				}
				rows[t] = Mp3AudioDecoder.short2byte(s);
			}
			return mixer.mixRawAudioBytes(rows);
		}

		public void actionPlay()
		{
			playflag = true;
			mAudioTrack.play();
		}

		public void pause()
		{
			pauseflag = true;
			mAudioTrack.pause();
		}

		public void resume()
		{
			pauseflag = false;
			// Before actionPlay the track stays stopped and only the flag is lowered.
			if (playflag) mAudioTrack.play();
		}

		/**
		 * Holding the lock keeps run from decoding or dequeuing old positions while the stems are
		 * reopened.
		 */
		public synchronized void seekto_(String ms, boolean play)
		{
			try {
				seekMs = (long) Double.parseDouble(ms);
				open(seekMs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			linkedList.clear();
			mAudioTrack.pause();
			// Pausing and then flushing discards audio already handed to the track, so output
			// restarts at the seek point.
			mAudioTrack.flush();
			// With play false, nothing is decoded or written until resume.
			pauseflag = !play;
			if (play) actionPlay();
		}

		public synchronized void stoprelease()
		{
			startflag = false;
			playflag = false;
			linkedList.clear();
			mAudioTrack.release();
		}

		public String getSampleTimenow()
		{
			// The head position counts sample frames at 44,100 per second, so 88,200 frames after
			// a seek to 500 read as 2500 ms.
			return String.valueOf(seekMs + (long) (mAudioTrack.getPlaybackHeadPosition() / 44.1));
		}

		public synchronized long getLinkedlistsize()
		{
			return linkedList.size();
		}

		private void applyPlaybackParams()
		{
			// The speed is the percentage over 100, so "80" gives 0.8. The pitch is
			// 2^(semitones/12), for example about 1.122 for 2, and 1 while the tone switch is off.
			mAudioTrack.setPlaybackParams(new PlaybackParams().setSpeed(tempo / 100)
					.setPitch(toneOn ? (float) Math.pow(2, pitchSemi / 12) : 1));
		}

		public void setTempo(String t)
		{
			tempo = Float.parseFloat(t);
			applyPlaybackParams();
		}

		public void setPitchSemi(float semi)
		{
			pitchSemi = semi;
			applyPlaybackParams();
		}

		public void setTracktone_onff(String b)
		{
			toneOn = "1".equals(b);
			applyPlaybackParams();
		}

		public void setTrackVolume(String track, String volume)
		{
			// Numbers count from 1 in the sorted stem order, so "2" sets the second stem.
			trackVolume[Integer.parseInt(track) - 1] = Float.parseFloat(volume);
		}

		public void setMixVol(String v)
		{
			mixVol = Float.parseFloat(v);
		}

		public void setVol(String v)
		{
			vol = Float.parseFloat(v);
		}

		public void setMute(boolean music, boolean metronome)
		{
			muteMusic = music;
			muteJpq = metronome;
		}

		public void adudiovolof(boolean off)
		{
			volOff = off;
		}

		public void setAudiocompression(String t)
		{
			compression = "1".equals(t);
		}

		public void setByUser_jpq(boolean b)
		{
			byUserJpq = b;
		}

		public void setJPQ_Vol(float v)
		{
			jpqVol = v;
		}

		public void setYbp_onoff(String k)
		{
			ybpOn = "1".equals(k);
		}

		/**
		 * Plays a metronome sound once: while the user's metronome is on, or before actionPlay
		 * during the count-in.
		 */
		public void playSound(String path)
		{
			// Here && binds before ||. A tick plays when the user's metronome is on, or when the
			// count-in switch is on and actionPlay has not run; a metronome mute or output off
			// stops it either way.
			if (muteJpq || volOff || !(byUserJpq || ybpOn && !playflag)) return;
			try {
				MediaPlayer player = new MediaPlayer();
				player.setDataSource(path);
				player.setVolume(jpqVol, jpqVol);
				// Each tick gets a new player, which releases itself when it completes.
				player.setOnCompletionListener(MediaPlayer::release);
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
}
