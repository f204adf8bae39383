package cn.talritec.platform.listener;

import java.util.Map;

/**
 * 功能描述：云端上传，下载
 *
 */

public interface ListenerOfCustomAvatar {
    /**
     *
     * @param status 1-上传成功， 其他-上传失败
     * @param info 上传成功后，服务器返回的信息
     */
    public void onUploadCallBack(int status, Map<String, String> info);

    /**
     *
     * @param status 1-下载成功， 其他-下载失败
     * @param userID 头像所属用户的ID
     * @param info 下载成功后，服务器返回的信息
     */
    public void onDownloadCallBack(int status, int userID, Map<String, String> info);
}
