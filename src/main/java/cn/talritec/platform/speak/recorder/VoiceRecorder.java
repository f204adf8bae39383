package cn.talritec.platform.speak.recorder;
// TEMP placeholder
public class VoiceRecorder implements Runnable {
    public VoiceRecorder(String p) {}
    public void run() {}
    public void setRecording(boolean r) {}
}
