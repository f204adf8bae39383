/*
 * Plays a recorded voice file by decoding it on a background thread, then restores the system
 * volume saved in the "setting" preferences and notifies the speak listener. The constructor opens
 * the decoder once. startPlay launches the decoding, and stopPlay sets the decoder's stop flag.
 * IsPlaying reports a flag that startPlay sets and the worker clears once decode returns.
 */
package cn.talritec.platform.speak.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import cn.talritec.platform.speak.ControllerOfChatSpeak;
import cn.talritec.platform.speak.encode.DecoderOfVoice;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class VoicePlayer {
	
	/**
	 * Stays null if the constructor could not open the file, so each use checks for null first.
	 */
	private DecoderOfVoice  speexdec = null; 
	private Thread playThread = null;
	private boolean isPlaying = false;
	private String fileName ;
	public VoicePlayer( String fileName ){
		this.fileName = fileName ;
		System.out.println(fileName) ;
		try {  
            speexdec = new DecoderOfVoice(new File(fileName));  
        } catch (Exception e) {  
            e.printStackTrace();  
        } 
	}
	public void startPlay(){
		isPlaying = true ;
		RecordPlayThread rpt = new RecordPlayThread();
		playThread = new Thread(rpt);
		playThread.start();
	}
	public void stopPlay(){
		if (speexdec != null) {
			speexdec.setStop(true);
		}
	}
	public boolean IsPlaying(){
		return isPlaying ;
	}
	class RecordPlayThread extends Thread {
		 
		@Override
		public void run() {  
			try   
	        {  
	            if(speexdec != null )  
	            {  
	            	speexdec.decode();  
	            }  
	            isPlaying = false ;
	            // 恢复播放前保存的系统音量
	            SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences("setting", Context.MODE_PRIVATE) ;
	            // Falls back to 0 when no volume was saved earlier.
	            int lastVolume = sp.getInt("volume", 0);
	            ControllerOfChatSpeak.getInstance().SetSystemVolume(lastVolume , false); //设置音量
	            ControllerOfChatSpeak.getInstance().getSpeakListener().onVoicePlayCallBack() ;
	        }
	        catch (Exception e)   
	        {  
	            e.printStackTrace();  
	        }
		}  
	}
}
