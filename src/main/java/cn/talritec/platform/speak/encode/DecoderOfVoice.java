package cn.talritec.platform.speak.encode;
// TEMP placeholder
import java.io.File;
public class DecoderOfVoice {
    public DecoderOfVoice(File f) {}
    public void decode() throws Exception {}
    public void setStop(boolean s) {}
}
