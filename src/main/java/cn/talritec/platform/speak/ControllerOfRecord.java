/*
 * Records speech to a .spx file in the speech directory, using a VoiceRecorder run on its own
 * thread, and later uploads it. startRecord creates a recorder only when none exists, and
 * stopRecord clears the recording flag and drops the recorder, so each start–stop cycle writes a
 * new file. uploadSpeexSoundData measures whole seconds from the start: under 2 reports error "1"
 * and over 30 reports error "2", each time deleting the file, and any other duration is uploaded
 * with the listener held by ControllerOfChatSpeak.
 */
package cn.talritec.platform.speak;

import android.media.AudioRecord;

import cn.talritec.platform.Consts;
import cn.talritec.platform.Contact;
import cn.talritec.platform.VavleOfSpeek;
import cn.talritec.platform.speak.recorder.VoiceRecorder;
import cn.talritec.platform.util.LogUtil;

import java.io.File;
import java.util.HashMap;

public class ControllerOfRecord {
    VoiceRecorder recorderInstance = null;
    private static ControllerOfRecord instance = null;
    private AudioRecord mAudioRecord;
    private short[] mAudioRecordData;
    private boolean isRecording = false;

    public static ControllerOfRecord GetInstance() {
        if (instance == null)
            instance = new ControllerOfRecord();
        return instance;
    }

    private String recordFileName = null;

    public void startRecord() {
        LogUtil.log("Log", "startRecord");

        if (recorderInstance == null) {
            File file = ControllerOfChatSpeak.getSpeakPath();

            // The file is named after the current millisecond count, and the name is kept so the
            // upload can find the same file.
            recordFileName = System.currentTimeMillis() + ".spx";
            file = new File(file, recordFileName);
            recorderInstance = new VoiceRecorder(file.getAbsolutePath());
        }

        // The recorder runs as a Runnable on a new thread; its recording flag is set to true after
        // the thread starts.
        new Thread(recorderInstance).start();

        // Stored in whole seconds, so the duration checks below work at one-second granularity.
        mStartRecordTime = System.currentTimeMillis() / 1000;
        recorderInstance.setRecording(true);
    }

    public void stopRecord() {
        recorderInstance.setRecording(false);
        recorderInstance = null;
    }


    private long mStartRecordTime;


    public void uploadSpeexSoundData() {
        File soundFile = new File(ControllerOfChatSpeak.getSpeakPath(), recordFileName);
        long currentTime = System.currentTimeMillis() / 1000;
        // The duration is measured up to the upload call, not the stop; a start at 100 s and an
        // upload at 101 s gives 1, which reports error "1".
        if (currentTime - mStartRecordTime < 2) {
            HashMap<String, String> param = new HashMap<>();
            param.put("error", "1");
            ControllerOfChatSpeak.getInstance().getSpeakListener().onUploadCallBack(Consts.FAILURE,param);
            soundFile.delete();
            return;
        }
        if (currentTime - mStartRecordTime > 30) {
            HashMap<String, String> param = new HashMap<>();
            param.put("error", "2");
            ControllerOfChatSpeak.getInstance().getSpeakListener().onUploadCallBack(Consts.FAILURE,param);
            soundFile.delete();
            return;
        }
        VavleOfSpeek vavleOfSpeek = new VavleOfSpeek(Contact.getInstance());
        HashMap<String, String> param = new HashMap<>();
        param.put("ufile", recordFileName);
        // Sends the file under form field "ufile", with its name repeated in the parameters, and
        // the upload result goes to the registered speak listener.
        vavleOfSpeek.upVoice(soundFile,"ufile",recordFileName , param, ControllerOfChatSpeak.getInstance().getSpeakListener());

    }
}
