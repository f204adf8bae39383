package cn.talritec.platform.listener;

/**
 * 功能描述：登录的进度显示
 *
 */

public interface ListenerOfLoginProcess {
    /**
     * @param resultCode 登录的结果：1成功，其他为失败
     * @param type 登录方式：1平台账号，2第三方
     * @param message 失败时的提示
     */
    public void onLoginCallBack(int resultCode,int type,String message);
}
