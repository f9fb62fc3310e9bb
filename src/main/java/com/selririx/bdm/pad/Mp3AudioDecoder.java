/*
 * Plays eight MP3 stems from the mp3 folder of external storage together as one stereo stream.
 * startPlay builds a 44.1 kHz 16-bit stereo AudioTrack and eight JLayer decoders, starts the
 * track, and launches a thread that loads each stem fully into memory. Pass by pass, that thread
 * decodes one frame per stem, turns each into little-endian PCM bytes, sums them sample by sample
 * with clipping in mixRawAudioBytes, and writes the mix to the track. Two volatile flags steer
 * that loop from other threads: pausePlay stops decoding without ending the loop, and
 * releaseSource ends it and releases the track.
 */
package com.selririx.bdm.pad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3AudioDecoder
{
		
		/**
		 * One decoder per stem, paired by number with oldFile to oldFile8; startPlay creates all
		 * eight anew on each call.
		 */
		private Decoder mDecoder;
		private Decoder mDecoder2;
		private Decoder mDecoder3;
		private Decoder mDecoder4;
		private Decoder mDecoder5;
		private Decoder mDecoder6;
		private Decoder mDecoder7;
		private Decoder mDecoder8;

		private AudioTrack mAudioTrack;
		private static final String seed = "VoiceEncryptionActivity";
		/**
		 * Paths are fixed at construction from the shared external storage root; the stems must
		 * sit in its mp3 subfolder under the names below.
		 */
		private String rootPath = Environment.getExternalStorageDirectory().getPath();
	    private String playerPath = rootPath+File.separator+"mp3";
        /**
         * The order of these files sets the stem numbers 1 to 8 used throughout the decode loop.
         */
        private File oldFile=new File(playerPath,"VOCMA.mp3");
        private File oldFile2=new File(playerPath,"OTHER.mp3");
        private File oldFile3=new File(playerPath,"DRUMS.mp3");
        private File oldFile4=new File(playerPath,"STRINGS.mp3");
        private File oldFile5=new File(playerPath,"AcGuitar.mp3");
        private File oldFile6=new File(playerPath,"CELLO.mp3");
        private File oldFile7=new File(playerPath,"PIANO.mp3");
        private File oldFile8=new File(playerPath,"BASS.mp3");
		  
		/**
		 * Set by pausePlay and releaseSource on the caller's thread and read by the decode thread,
		 * hence volatile; pauseflag true means passes decode and play.
		 */
		private volatile boolean startflag,pauseflag;
		
		
		
		public void startPlay(String sourceFilePath,
				String tempo, String pitchSemi,
				String mix_vol, String recoder_,
				String tracktone_onnoff, String ybp_onoff,
				String TrackVolume, String audiocompression)
		{
			startflag=true;
			int sampleRateInHz=44100;

			int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;//声道设置
			int audioFormat =  AudioFormat.ENCODING_PCM_16BIT;//量化单位
			// The track buffer is four times the platform minimum for this format; e.g. a minimum
			// of 3528 bytes gives 14112. Decoded samples are written without resampling, whatever
			// each stem's own rate.
			int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			
			// STREAM_MUSIC with MODE_STREAM: audio is pushed in by write calls from the decode
			// thread as it is produced.
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRateInHz,
					channelConfig,
					audioFormat,
					bufferSizeInBytes*4,
					AudioTrack.MODE_STREAM);
			
			
			   
			
			Log.e( "minBufferSize===","" +bufferSizeInBytes);
			
             
			mDecoder = new Decoder();
			mDecoder2 = new Decoder();
			mDecoder3 = new Decoder();
			mDecoder4 = new Decoder();
			mDecoder5 = new Decoder();
			mDecoder6 = new Decoder();
			mDecoder7 = new Decoder();
			mDecoder8 = new Decoder();
			


			// Reading, decoding and writing all run on this thread, so startPlay returns at once.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						
					    // Each stem is loaded whole: the array is sized from File.length(), filled
					    // by one read, and copied in full by copyOfRange into the array that backs
					    // its Bitstream.
					    int b=(int)oldFile.length();//取得文件长度（字节数）
					    byte[] mybytes=new byte[b];//当b比较大时，也就是文件比较大时，最好分段进行
				    	FileInputStream in=new FileInputStream(oldFile);
				    	in.read(mybytes);//读取
				        in.close();
					    
					    
					    
					    byte[] newdata = Arrays.copyOfRange(mybytes, 0, mybytes.length);
						
						 ByteArrayInputStream decoderInputStream = new ByteArrayInputStream(newdata);
					        // Bitstream parses MP3 frames out of the in-memory copy; stems 2 to 8
					        // below follow the same steps.
					        final Bitstream bitstream = new Bitstream(decoderInputStream);
				       
					    int b2=(int)oldFile2.length();//取得文件长度（字节数）
					    byte[] mybytes2=new byte[b2];//当b比较大时，也就是文件比较大时，最好分段进行
				    	FileInputStream in2=new FileInputStream(oldFile2);
				    	in2.read(mybytes2);//读取
				        in2.close();
					    
					    
					    
					    byte[] newdata2 = Arrays.copyOfRange(mybytes2, 0, mybytes2.length);
					    Log.e( "----------------","" +newdata2.length);

						 ByteArrayInputStream decoderInputStream2 = new ByteArrayInputStream(newdata2);
					        final Bitstream bitstream2 = new Bitstream(decoderInputStream2);
						
						
					    int b3=(int)oldFile3.length();//取得文件长度（字节数）
					    byte[] mybytes3=new byte[b3];//当b比较大时，也就是文件比较大时，最好分段进行
				    	FileInputStream in3=new FileInputStream(oldFile3);
				    	in3.read(mybytes3);//读取
				        in3.close();
					    
					    
					    
					    byte[] newdata3 = Arrays.copyOfRange(mybytes3, 0, mybytes3.length);
						
						 
						 ByteArrayInputStream decoderInputStream3 = new ByteArrayInputStream(newdata3);
					        final Bitstream bitstream3 = new Bitstream(decoderInputStream3);
					        
							
						    int b4=(int)oldFile4.length();//取得文件长度（字节数）
						    byte[] mybytes4=new byte[b4];//当b比较大时，也就是文件比较大时，最好分段进行
					    	FileInputStream in4=new FileInputStream(oldFile4);
					    	in4.read(mybytes4);//读取
					        in4.close();
						    
						    
						    
						    byte[] newdata4 = Arrays.copyOfRange(mybytes4, 0, mybytes4.length);
							 
							 ByteArrayInputStream decoderInputStream4 = new ByteArrayInputStream(newdata4);
						        final Bitstream bitstream4 = new Bitstream(decoderInputStream4);
						        
								
							    int b5=(int)oldFile5.length();//取得文件长度（字节数）
							    byte[] mybytes5=new byte[b5];//当b比较大时，也就是文件比较大时，最好分段进行
						    	FileInputStream in5=new FileInputStream(oldFile5);
						    	in5.read(mybytes5);//读取
						        in5.close();
							    
							    
							    
							    byte[] newdata5 = Arrays.copyOfRange(mybytes5, 0, mybytes5.length);
								 
								 ByteArrayInputStream decoderInputStream5 = new ByteArrayInputStream(newdata5);
							        final Bitstream bitstream5 = new Bitstream(decoderInputStream5);
							        
									
								    int b6=(int)oldFile6.length();//取得文件长度（字节数）
								    byte[] mybytes6=new byte[b6];//当b比较大时，也就是文件比较大时，最好分段进行
							    	FileInputStream in6=new FileInputStream(oldFile6);
							    	in6.read(mybytes6);//读取
							        in6.close();
								    
								    
								    
								    byte[] newdata6 = Arrays.copyOfRange(mybytes6, 0, mybytes6.length);
									 
									 ByteArrayInputStream decoderInputStream6 = new ByteArrayInputStream(newdata6);
								        final Bitstream bitstream6 = new Bitstream(decoderInputStream6);
								        
										
									    int b7=(int)oldFile7.length();//取得文件长度（字节数）
									    byte[] mybytes7=new byte[b7];//当b比较大时，也就是文件比较大时，最好分段进行
								    	FileInputStream in7=new FileInputStream(oldFile7);
								    	in7.read(mybytes7);//读取
								        in7.close();
									    
									    
									    
									    byte[] newdata7 = Arrays.copyOfRange(mybytes7, 0, mybytes7.length);
										 
										 ByteArrayInputStream decoderInputStream7 = new ByteArrayInputStream(newdata7);
									        final Bitstream bitstream7 = new Bitstream(decoderInputStream7);
									        
											
										    int b8=(int)oldFile8.length();//取得文件长度（字节数）
										    byte[] mybytes8=new byte[b8];//当b比较大时，也就是文件比较大时，最好分段进行
									    	FileInputStream in8=new FileInputStream(oldFile8);
									    	in8.read(mybytes8);//读取
									        in8.close();
										    
										    
										    
										    byte[] newdata8 = Arrays.copyOfRange(mybytes8, 0, mybytes8.length);
											 
											 ByteArrayInputStream decoderInputStream8 = new ByteArrayInputStream(newdata8);
										        final Bitstream bitstream8 = new Bitstream(decoderInputStream8);
										
							
					 
					     Log.e("总大小==",""+(b+b2+b3+b4+b5+b6+b7+b8) );

						
						 Log.e("framesReaded====", ""+bitstream.readFrame());

					        Log.e("sunbytelenght====", ""+b);
					        
					        Log.e("bitstream.readFrame",""+bitstream.readFrame().framesize);
					        Log.e(" bitrate====", ""+bitstream.readFrame().bitrate());
					        
					        // This holds the time of the first pass and is the base for sinceFirstPass.
					        long indexfirst=0;
					        // pauseflag is set on the decode thread just before the loop, so a
					        // pausePlay made before this line is overwritten and playback starts
					        // anyway.
					        pauseflag=true;
					        Log.e("上上上上上上上上上上上上上上---", ""+pauseflag);
					        // One pass handles one frame per stem; after releaseSource clears
					        // startflag the loop ends once the current pass finishes.
					        while (startflag)
					        {
					        	 long  start1= System.currentTimeMillis();
					        	 
					        	 passCount++;
					        	 
					        	 
					        	 // A paused pass decodes and writes nothing, and the loop goes
					        	 // straight to the next pass without sleeping.
					        	 if(pauseflag){
					            final Header frameHeader = bitstream.readFrame();
					            // Only stem 1's header is tested for end of stream, before it is
					            // decoded, and the other seven are not checked here.
					            if (frameHeader == null)
					            {
					            	mAudioTrack.release();
					            	return;
					            }
					            // The decoder returns its output buffer as an Obuffer, cast here
					            // to SampleBuffer to reach the 16-bit samples.
					            final SampleBuffer output = (SampleBuffer) mDecoder.decodeFrame(frameHeader, bitstream);
					            
					            final Header frameHeader2 = bitstream2.readFrame();
					            final SampleBuffer output2 = (SampleBuffer) mDecoder2.decodeFrame(frameHeader2, bitstream2);
					            
					            final Header frameHeader3 = bitstream3.readFrame();
					            final SampleBuffer output3 = (SampleBuffer) mDecoder3.decodeFrame(frameHeader3, bitstream3);
					            
					            final Header frameHeader4 = bitstream4.readFrame();
					            final SampleBuffer output4 = (SampleBuffer) mDecoder4.decodeFrame(frameHeader4, bitstream4);
					            
					            final Header frameHeader5 = bitstream5.readFrame();
					            final SampleBuffer output5 = (SampleBuffer) mDecoder5.decodeFrame(frameHeader5, bitstream5);
					            
					            final Header frameHeader6 = bitstream6.readFrame();
					            final SampleBuffer output6 = (SampleBuffer) mDecoder6.decodeFrame(frameHeader6, bitstream6);
					            
					            final Header frameHeader7 = bitstream7.readFrame();
					            final SampleBuffer output7 = (SampleBuffer) mDecoder7.decodeFrame(frameHeader7, bitstream7);
					            
					            final Header frameHeader8 = bitstream8.readFrame();
					            final SampleBuffer output8 = (SampleBuffer) mDecoder8.decodeFrame(frameHeader8, bitstream8);
					            
					          
					            // short2byte copies the samples into a new byte array, so each
					            // SampleBuffer can be cleared right after conversion.
					            final byte[] pcmBytes = short2byte(output.getBuffer());
					  		
					            final byte[] pcmBytes2 = short2byte(output2.getBuffer());
					            // free resources
					            output.clear_buffer();
					            output.close();
					            output2.clear_buffer();
					            output2.close();
					            
					            final byte[] pcmBytes3 = short2byte(output3.getBuffer());

					            // free resources
					            output3.clear_buffer();
					            output3.close();
					            
					            final byte[] pcmBytes4 = short2byte(output4.getBuffer());

					            // free resources
					            output4.clear_buffer();
					            output4.close();
					           
					            final byte[] pcmBytes5 = short2byte(output5.getBuffer());
					            // free resources
					            output5.clear_buffer();
					            output5.close();
					           
					            final byte[] pcmBytes6 = short2byte(output6.getBuffer());

					            // free resources
					            output6.clear_buffer();
					            output6.close();
					            
					            final byte[] pcmBytes7 = short2byte(output7.getBuffer());

					            // free resources
					            output7.clear_buffer();
					            output7.close();
									            
									            final byte[] pcmBytes8 = short2byte(output8.getBuffer());
					
									            // free resources
									            output8.clear_buffer();
									            output8.close();
					            
					            // The id string fixes which stems are mixed and in what order:
					            // splitting "1|2|3|4|5|6|7|8" gives eight ids, and each id k puts
					            // stem k's PCM bytes into newtype, so newtype[0] is stem 1 and
					            // newtype[7] is stem 8. An id outside 1 to 8 leaves an empty array
					            // in its slot.
					            String typestr = "1|2|3|4|5|6|7|8";
					            String[] types = typestr.split("\\|");
					            byte[][] newtype=new byte[types.length][];
					            		
					            for(int i=0;i<types.length;i++){
					            	 String m= types[i];
					            	    byte[] mixsource = new byte[0];
					            	    if(m.equals("1")){
					            			mixsource =  pcmBytes;
					            	    }else if(m.equals("2")){
					            			mixsource =  pcmBytes2;
					            	    }else if(m.equals("3")){
					            			mixsource =  pcmBytes3;
					            	    }else if(m.equals("4")){
					            			mixsource =  pcmBytes4;
					            	    }else if(m.equals("5")){
					            			mixsource =  pcmBytes5;
					            	    }
					            	    else if(m.equals("6")){
					            			mixsource =  pcmBytes6;
					            	    }  else if(m.equals("7")){
					            			mixsource =  pcmBytes7;
					            	    }  else if(m.equals("8")){
					            			mixsource =  pcmBytes8;
					            	    }  
					            	    
					            	    
					            	    newtype[i]=mixsource;
					            	    
					            	    
					            	    
					              }
				           
				            // buf2 is stem 1's pcmBytes array overwritten with the mix, or null
				            // when the stems' byte lengths differ, in which case the write line
				            // throws and the catch below ends the thread.
				            byte buf2[] = mixRawAudioBytes(newtype);
				            
				            
				            
				            // Taken on pass 1 only; passCount is a field that is never reset, so a
				            // second startPlay on this object skips this and its indexfirst stays
				            // 0.
				            if(passCount==1){
				            indexfirst=System.currentTimeMillis();
				            }
					           // b_one is stamped just before the write, which in stream mode
					           // blocks until the track takes every byte and so paces the loop to
					           // playback speed.
					           long b_one= System.currentTimeMillis();  
					          
					        	
					        	//开始播放  
			            mAudioTrack.write(buf2, 0, buf2.length);

			            
			            // sinceFirstPass reduces to start1 minus indexfirst, since b_one cancels;
			            // e.g. indexfirst 1000 and start1 1500 give 500 ms. On pass 1 it is
			            // slightly negative, as indexfirst is stamped after start1.
			            long sinceFirstPass=(b_one-indexfirst)-(b_one-start1);
			            
			            Log.e("time333333333c", ""+sinceFirstPass);
			            
				            // 关闭当前帧
				            bitstream.closeFrame();
				            // Closing each stem's frame lets the next readFrame on that Bitstream
				            // move on to the following frame.
				            bitstream3.closeFrame();
					         
				            bitstream2.closeFrame();
				            bitstream4.closeFrame();
				            bitstream5.closeFrame();
				            bitstream6.closeFrame();
				            bitstream7.closeFrame();
				            bitstream8.closeFrame();
				        }
					        }
					        }
					      catch (Exception e)
					    {
					    	// Any exception, such as a missing stem or one that ends before stem
					    	// 1, ends the decode thread after printing and releases the AudioTrack.
					    	e.printStackTrace();
					    	mAudioTrack.release();
					    }
				}
				
			}).start();
			//开始播放  
			mAudioTrack.play();
		}
		
		
		
		  /**
		   * Counts decode passes over the object's lifetime, paused ones included; only the decode
		   * thread reads or writes it.
		   */
		  int passCount=0;
		  
		  
		  /**
		   * Mixes equal-length 16-bit little-endian PCM byte arrays by summing matching samples.
		   * Returns null for a null or empty outer array, a null first row, or any row that is
		   * null or of different length; a single row is returned as is. The mix is written into
		   * the first row's own array, which is also returned, so that input is changed.
		   */
		  public byte[] mixRawAudioBytes(byte[][] bMulRoadAudioes) 
			{

				if (bMulRoadAudioes == null || bMulRoadAudioes.length == 0)
					return null;

				byte[] realMixAudio = bMulRoadAudioes[0];
				if (realMixAudio == null)
					return null;

				if (bMulRoadAudioes.length == 1)
					return realMixAudio;

				for (int rw = 0; rw < bMulRoadAudioes.length; ++rw) {
					if (bMulRoadAudioes[rw] == null || bMulRoadAudioes[rw].length != realMixAudio.length) {
						return null;
					}
				}

				int row = bMulRoadAudioes.length;
				// column is the sample count; with an odd length the last byte belongs to no
				// sample and is left as it was.
				int column = realMixAudio.length / 2;
				short[][] sMulRoadAudioes = new short[row][column];
				for (int r = 0; r < row; ++r) {
					for (int c = 0; c < column; ++c) {
						// Low byte then high byte; e.g. 0x34, 0x12 give 0x1234 = 4660, and 0x00,
						// 0x80 give -32768 after the short cast.
						sMulRoadAudioes[r][c] = (short) ((bMulRoadAudioes[r][c * 2] & 0xff) | (bMulRoadAudioes[r][c * 2 + 1] & 0xff) << 8);
					}
				}

				short[] sMixAudio = new short[column];
				// An int sum cannot overflow here: even eight rows at -32768 total only -262144.
				int mixVal;
				int sr ;
				for (int sc = 0; sc < column; ++sc) {
					mixVal = 0;
					sr = 0;
					for (; sr < row; ++sr) {
						mixVal += sMulRoadAudioes[sr][sc];
					}
					// The plain sum clips at the 16-bit limits, so 20000 plus 20000 gives 32767.
					sMixAudio[sc] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixVal));
				}

				for (int sd = 0; sd < column; ++sd) {
					// Splits each sample back little-endian; for -1 the 0xFF00 mask keeps 0xFF00,
					// so both bytes come out as 0xFF.
					realMixAudio[sd * 2] = (byte) (sMixAudio[sd] & 0x00FF);
					realMixAudio[sd * 2 + 1] = (byte) ((sMixAudio[sd] & 0xFF00) >> 8);
				}

				return realMixAudio;
			}

		
		// 把整个short缓冲区按小端序转成字节
		static byte[] short2byte(short[] sData)
		{
		    // Two bytes per sample; e.g. 4660 (0x1234) becomes 0x34, 0x12, and -2 becomes 0xFE,
		    // 0xFF since the mask strips the sign extension before the shift.
		    byte[] bData = new byte[sData.length * 2];
		    for (int i = 0; i < sData.length; i++)
		    {
		        bData[2 * i] = (byte) (sData[i] & 0x00ff);
		        bData[(2 * i) + 1] = (byte) ((sData[i] & 0xff00) >> 8);
		    }
		    return bData;
		}
		
		public void pausePlay()
		{
			 // Only stops the decode loop from producing data; the AudioTrack is not paused, and
			 // nothing in this class sets the flag back to true except the decode thread's start.
			 pauseflag=false;
			 Log.e("jjkjkjkjkjkjkj",""+ pauseflag);
		}
		
		public void releaseSource()
		{
			// Ends the decoding loop and releases the AudioTrack.
			startflag=false;
			// startflag is cleared first so the loop does not begin another pass; a pass already
			// under way is not waited for.
			mAudioTrack.release();
		}
		
    public static void main(String[] args)
	{
		
	}
	
	}
