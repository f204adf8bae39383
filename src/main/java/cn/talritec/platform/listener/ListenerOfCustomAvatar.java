package cn.talritec.platform.listener;

import java.util.Map;

/**
 * 功能描述：云端上传，下载
 *
 */

public interface ListenerOfCustomAvatar {
    /**
     *
     * @param status 0-上传成功， 其他-上传失败
     * @param info 上传成功后，服务器返回的信息
     */
    public void onUploadCallBack(int status, Map<String, String> info);

    /**
     *
     * @param type 0-下载头像， 1-下载语音
     * @param status 0-下载成功， 其他-下载失败
     * @param info 下载成功后，服务器返回的信息
     */
    public void onDownloadCallBack(int type, int status, Map<String, String> info);
}
