/*
 * Plays a voice message given its URL. The file name after the last slash is looked up in the
 * speech directory; if the file is there it is played, and if not only a download is started.
 * Before playback, any current playback is stopped, the current music level is saved in the
 * "setting" preferences, and the stream is faded to the configured ratio.
 */
package cn.talritec.platform.speak;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import cn.talritec.platform.Contact;
import cn.talritec.platform.VavleOfSpeek;
import cn.talritec.platform.speak.recorder.VoicePlayer;
import cn.talritec.platform.util.LogUtil;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ControllerOfPlay {

    private static ControllerOfPlay instance = null;

    public static ControllerOfPlay GetInstance() {
        if (instance == null)
            instance = new ControllerOfPlay();
        return instance;
    }

    VoicePlayer splayer = null;
    private String curPlayFileName = null;

    public void playSpeak(String url) {
        // For "a/b/123.spx" this yields "123.spx"; a URL with no slash is used whole, because
        // lastIndexOf returns -1.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File soundFile = new File(ControllerOfChatSpeak.getSpeakPath(), fileName);
        LogUtil.log("play speak:"+ soundFile);
        if (soundFile.exists()) {
            LogUtil.log("exits");
            playSpeakWithFile(soundFile);
        } else {
            LogUtil.log("download");
            new VavleOfSpeek(Contact.getInstance()).loadVoiceByUrl(url, null);
        }
    }

    private void playSpeakWithFile(File soundFile) {
        if (splayer != null && splayer.IsPlaying()) {
            splayer.stopPlay();
        }

        // 获取媒体声音的最大值
        AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 按设置的比例计算播放音量
        int v = (int) (streamMaxVolume * ControllerOfChatSpeak.getInstance().getSettingVolume());

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        SharedPreferences sp =  UnityPlayer.currentActivity.getSharedPreferences("setting",Context.MODE_PRIVATE);
        int def = sp.getInt("volume",-1);

        // Saves the level from before the fade, for example 5 when the target is 9, whenever
        // nothing is stored yet or the current level differs from the target.
        if (def == -1 || volume != v) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("volume", volume);
            ed.commit();
        }

        // The fade runs asynchronously on the main thread while playback starts below.
        ControllerOfChatSpeak.getInstance().SetSystemVolume(v, true);

        splayer = new VoicePlayer(soundFile.getAbsolutePath());
        splayer.startPlay();
    }
}
