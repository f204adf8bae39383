/*
 * Coordinates voice chat for an Android activity hosted by Unity. It checks the microphone
 * permission before handing recording to ControllerOfRecord, forwards playback URLs to
 * ControllerOfPlay, and supplies the speech directory that both of them use. It also keeps the
 * playback volume ratio that ControllerOfPlay reads back. Volume fades and the permission toast
 * are posted to a Handler on the main looper, so they run on the UI thread whichever thread makes
 * the call. getInstance lazily creates one shared instance, which holds the listener and the
 * ratio.
 */
package cn.talritec.platform.speak;

import android.Manifest;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.talritec.platform.listener.ListenerOfSpeak;
import cn.talritec.platform.util.EvpUtil;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ControllerOfChatSpeak implements Handler.Callback {
    Handler handler;

    private static ControllerOfChatSpeak instance = null;

    /**
     * Fraction of the music stream's maximum volume used for playback; the default of 1 means full
     * volume, and 0.5 with a maximum of 15 gives level 7.
     */
    float mVolume = 1;

    Context context;

    public static ControllerOfChatSpeak getInstance() {
        if (instance == null)
            instance = new ControllerOfChatSpeak();
        return instance;
    }

    public ControllerOfChatSpeak() {
        // Binding to the main looper with this class as the callback means handleMessage always
        // runs on the UI thread, where ValueAnimator and Toast need a looper.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    ListenerOfSpeak mListener;

    public void registerSpeakListener(ListenerOfSpeak listener) {
        mListener = listener;
    }

    public ListenerOfSpeak getSpeakListener() {
        return mListener;
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted and recording has started; otherwise
     * it requests the permission with code 10002 and returns false, so the caller has to start
     * again after the grant.
     */
    public boolean startSpeak() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissions.size() == 0) {
            ControllerOfRecord.GetInstance().startRecord();
            return true;
        } else {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions.toArray(new String[permissions.size()]), 10002);
            return false;
        }
    }

    public void stopSpeak() {
        ControllerOfRecord.GetInstance().stopRecord();
    }

    public void playSpeak(String url) {
        ControllerOfPlay.GetInstance().playSpeak(url);
    }

    /**
     * 获取语音文件的存储目录，不存在时创建
     *
     * @return
     */
    public static File getSpeakPath() {
        // Uses app-private internal storage and creates the subdirectory on demand, so callers can
        // build file paths directly under the returned directory.
        File cacheDir = UnityPlayer.currentActivity.getFilesDir();
        File cachePath = new File(cacheDir, EvpUtil.getDataPath(EvpUtil.PATH_SPEAK));
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        return cachePath;
    }

    public void SetPlaySpeakVolume(float volume) {
        this.mVolume = volume;

    }

    public float getSettingVolume() {
        return mVolume;
    }

    final private static int CHAT_HANDLER_SETVOLUME = 3001;
    final private static int CHAT_HANDLER_TIPPERMISSION = 3002;

    /**
     * With update2Step the new level is faded in on the main thread; without it the level is set
     * at once on the calling thread, and flag 0 shows no system volume UI.
     */
    public void SetSystemVolume(int volume, boolean update2Step) {
        if (update2Step) {
            handler.obtainMessage(CHAT_HANDLER_SETVOLUME, volume).sendToTarget();

        } else {
            AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    public void TipPermission() {
        handler.obtainMessage(CHAT_HANDLER_TIPPERMISSION).sendToTarget();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case CHAT_HANDLER_SETVOLUME: {
                final AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                // Animates from the current music level to the boxed Integer target in msg.obj;
                // for example, going from 3 to 9 over 500 ms steps linearly through 4 to 8.
                ValueAnimator valueAnimator = ValueAnimator.ofObject(new IntEvaluator(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), msg.obj);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    }
                });
                valueAnimator.setInterpolator(new LinearInterpolator());
                valueAnimator.setDuration(500);
                valueAnimator.start();
            }
            break;
            case CHAT_HANDLER_TIPPERMISSION: {
                Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "请检查设置中的录音权限", Toast.LENGTH_LONG).show();
            }
            break;
            default:
                break;
        }
        return false;
    }
}
