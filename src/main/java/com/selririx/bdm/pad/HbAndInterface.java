/*
 * Drives playback for a web page through one static AudioDecoderThread: reCoderPlay creates and
 * starts the decoder, then launches three threads that call JavaScript on the webview whose
 * original URL is "new_music_page.html". Most instance methods forward a setting or command
 * straight to that decoder. The static flags coordinate the threads: stopAll ends all three loops,
 * and zant_All and recover_All switch the two display loops' script calls off and on.
 */
package com.selririx.bdm.pad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

public class HbAndInterface extends Activity
{
	  /**
	   * This is null until reCoderPlay succeeds, so each delegating method except accRelease and
	   * getSampleTimenow (which gives 0) throws NullPointerException if it is called earlier.
	   */
	  private static AudioDecoderThread mAudioDecoder;
	  static String mmid;
	  /**
	   * Volatile because caller threads write them and the timer threads read them. time13_runflag
	   * keeps the rangbar and update-time loops running, zantifflag gates their evalJS calls and
	   * sleeps, and ValidplayTimer_runflag keeps the report loop running; reCoderPlay resets the
	   * two run flags but not zantifflag.
	   */
	  static volatile boolean time13_runflag=true,zantifflag=true, ValidplayTimer_runflag=true;

	  
	 
	  
	  public void setAudiocompression(String t) 
	  {
	  	 mAudioDecoder.setAudiocompression(t);
	  	
	  	
	  }
	  
	  
	  public void setYbp_onoff(String k) 
	  {
	  	 mAudioDecoder.setYbp_onoff(k);
	  	
	  	
	  }
	  
	  
	  public void setTrackVolume(String a,String b) 
	  {
	  	
	  	 mAudioDecoder.setTrackVolume(a,b);
	  	
	  	
	  }
	  
	  
	  
	  public static String getSampleTimenow()
	  {

		  return  mAudioDecoder == null ? "0" : mAudioDecoder.getSampleTimenow();
			 
	  }
	 

	    public long getLinkedlistsize()
	  {

		  return mAudioDecoder.getLinkedlistsize();
			 
	  }
	  
	   

	    public void setByUser_jpq(boolean b)
	  {

		   mAudioDecoder.setByUser_jpq(b);
			 
	  }

	 

	  public void setTracktone_onff(String b)
	  {

		   mAudioDecoder.setTracktone_onff(b);
			 
	  }
	  
	  
	  
	  public void actionPlay()
	  {

		   mAudioDecoder.actionPlay();
			 
	  }

	  
	  
	  private static String nowtimes;
	  public void accVolumeof( String lastXSample,String m)
	  {
		  // Only the mode "1" applies the volume and any other value is ignored; m must be
		  // non-null because equals is called on it.
		  if(m.equals("1"))
		  mAudioDecoder.setVol(lastXSample);
			 
	  }
	  

	  public void accPause()
	  {
		  mAudioDecoder.pause();
			 
	  }


	   public void accRelease()
	  {
			 
		   // stopAll runs first so the timer loops exit on their next flag check; the field is not
		   // cleared, so later calls still reach the released decoder.
		   if(mAudioDecoder!=null){
		   stopAll();
			nowtimes="0";
			mAudioDecoder.stoprelease();
		
		   }
	  
	  }

	 


	  public void resume()
	  {

		  mAudioDecoder.resume();
			 
	  }

	 
	  public void setPitchSemi(String a)
	  {

		  
		  // Float.parseFloat turns "-2" into -2.0f and throws NumberFormatException for text that
		  // is not a number.
		  mAudioDecoder.setPitchSemi(Float.parseFloat(a));
			 
	  }

	  
	  public void setMixVol(String a)
	  {

		  mAudioDecoder.setMixVol(a);
			 
	  }

	  
	  
	  public void setTempo(String a)
	  {

		 
		  mAudioDecoder.setTempo(a);

			 
	  }

	  public void accReleaseSeekto(String newnowtime,boolean a)
	  {

		mAudioDecoder.seekto_(newnowtime, a);
		  
			 
	  }

	  
	  public void seektoplay()
	  {
		  mAudioDecoder.stoprelease();
		  
		
	  }
	  
	  
	  
	  
	  public void setJPQ_Vol(float a)
	  {
		  mAudioDecoder.setJPQ_Vol(a);
		 	 
	  }

	  
	 
	  
	  public void setMute(boolean b,boolean m)
	  {
		  
		  mAudioDecoder.setMute(b,m);
		
	  }
	  

		/**
		 * Returns true once the new decoder has started and the three threads are launched, and
		 * false if any Exception is thrown on the way; every argument goes to startPlay unchanged.
		 */
		public boolean reCoderPlay(String sourceFilePath, String tempo,
				String pitchSemi, String mix_vol, String recoder_, String tracktone_onnoff,
				String ybp_onoff, String TrackVolume, String audiocompression, String string10,
				String string11, String string12, String string13,
				String string14, String string15, String string16,
				Activity activity, String max_recorder, String string17,
				String string18, String string19, String string20,
				String string21, String string22, int i, String string23,
				String string24) {
			
			
			
			
			try{
		// The field is assigned only once startPlay has succeeded, so after a failure it still holds
		// the earlier decoder. Only Exception is caught and Errors propagate.
		AudioDecoderThread decoder=new AudioDecoderThread();
		decoder.startPlay(sourceFilePath,tempo,pitchSemi,mix_vol,recoder_,tracktone_onnoff,ybp_onoff,TrackVolume,audiocompression,string10,string11,
				string12,string13,string14,string15,string16,activity,max_recorder,string17,string18,string19,string20,string21,
				string22,i,string23,string24);
		mAudioDecoder=decoder;
		// The run flags are set true before the threads start, so loops stopped by an earlier
		// stopAll can run again; each successful call starts three new threads, alongside any from
		// an earlier call that are still running.
		time13_runflag=true;
		ValidplayTimer_runflag=true;
		new Thread(rangbarTimer).start();
		new Thread(updateTimeTimer).start();
		new Thread(validplayTimerFun).start();
		return true;
			}catch (Exception e) {
			e.printStackTrace();
			return false;
			}
			
			
		}

	  public void setMmid(String a)
	  {
       mmid=a;

		  
	  }
	  


	  
	  
	  
	  /**
	   * 停止当前动画
	   */
	  public static void stopAll()
	  {
		  time13_runflag=false;
		  ValidplayTimer_runflag=false;
	      	  
	  }


	  /**
	   * 暂停当前动画
	   */
	  public static void zant_All()
	  {
		  // While the flag is false the two display loops keep checking their flags with no sleep,
		  // because the sleep sits inside the same if; the report loop keeps counting.
		  zantifflag=false;
	  }

	  public static void recover_All()
	  {
		 zantifflag=true;
	  }
	  
	 
	  

	  
	  public void setPortrait()

	  {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  }
	  
	  
	  
	  
	  
	  
	  public void playSound(String a)

	  {

	  mAudioDecoder.playSound(a);
	
	  
	  }
	  
	  public void adudiovolof(boolean a)

	  {
		  mAudioDecoder.adudiovolof(a);
		
	  }
	  
	  
	  
	  /**
	   * 判断是平板 还是手机
	   */
	  
	  public static  boolean isPad(Activity context) 
	  {
	   // A device counts as a pad if its screen layout size class is large or above, or if its
	   // physical diagonal is at least 7 inches.
	   boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	   Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	   DisplayMetrics metrics = new DisplayMetrics();
	   display.getMetrics(metrics);
	   // Each side in inches is pixels divided by that axis's dpi; e.g. 1200 px at 200 xdpi and
	   // 1920 px at 320 ydpi are both 6 in, giving a diagonal of about 8.49 in.
	   double screenDiagonal = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2.0)+ Math.pow(metrics.heightPixels / metrics.ydpi, 2.0));
	   return (large || screenDiagonal >= 7.0);
	  
	  
	  } 
	  
	  
	  
	  
	  
	  Runnable rangbarTimer=new Runnable() {
		    public void run() {
		    	// The page is looked up once when the thread starts; if no webview has that
		    	// original URL, childWebview stays null and the first evalJS throws
		    	// NullPointerException, which ends the thread.
		    	IWebview childWebview = null;
				for ( IWebview webview : SDK.obtainAllIWebview() ) {
					if ( webview.getOriginalUrl().equals( "new_music_page.html" ) ) {
						childWebview = webview;
						break;
					}
				}
				while(time13_runflag){
					if(zantifflag){
					
				    childWebview.evalJS("rangbar()");
					try {
					Thread.sleep(1000);
					} catch (Exception e) { 
					
					}
					
					}
					
					
					}
		    }//run结束
	  };
	  

	  Runnable updateTimeTimer=new Runnable() {
		    public void run() {
		    	// This uses the same page lookup and has the same requirement as rangbarTimer.
		    	IWebview childWebview = null;
				for ( IWebview webview : SDK.obtainAllIWebview() ) {
					if ( webview.getOriginalUrl().equals( "new_music_page.html" ) ) {
						childWebview = webview;
						break;
					}
				}
				while(time13_runflag){
					if(zantifflag){
					
				    childWebview.evalJS("updateTimeFun()");
					try {
					Thread.sleep(20); 
					} catch (Exception e) { 
						
					
				
					
					}
					
					
					
					}
					
					
					}
		    }//run结束
	  };
	  
	  /**
	   * 满30秒且mmid已设置时，调用页面的validplayAdd提交一次
	   */
	  
	  
	  Runnable validplayTimerFun=new Runnable() {
		    public void run() {
		    	

		    	IWebview childWebview = null;
				for ( IWebview webview : SDK.obtainAllIWebview() ) {
					if ( webview.getOriginalUrl().equals( "new_music_page.html" ) ) {
						childWebview = webview;
						break;
					}
				}
				// seconds counts one-second sleeps from thread start, including time paused by
				// zant_All, since this loop does not read zantifflag.
				int seconds=0;
				while(ValidplayTimer_runflag){
					try {
						Thread.sleep(1000);
					} catch (Exception e) { 
				}
					  seconds++;
					// If mmid is still null at 30 seconds the loop keeps ticking and reports on
					// the first tick after setMmid, or never if stopAll comes first; mmid "42"
					// produces validplayAdd('42','','').
					if(seconds>=30 && mmid!=null){
						childWebview.evalJS("validplayAdd('"+ mmid+"','','')");
						ValidplayTimer_runflag=false;
						
						break;
						
						}
					
					
					
					}
		    }//run结束
	  };
	 
}
