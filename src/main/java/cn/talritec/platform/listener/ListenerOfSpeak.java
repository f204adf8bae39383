package cn.talritec.platform.listener;

import java.util.Map;

/**
 * 功能描述：语音回调
 */

public interface ListenerOfSpeak {
    /**
     * 语音上传之后的成功或失败的返回的参数
     * @param code 1：成功  其他：失败
     * @param data  上传返回的数据
     */
    public void onUploadCallBack(int code, Map<String,String> data);

    /**
     * 语音播放完毕后，退出播放界面
     */
    public void onVoicePlayCallBack();

}
