package cn.talritec.platform.listener;

/**
 * 功能描述：登录的进度显示
 *
 */

public interface ListenerOfLoginProcess {
    /**
     * Login progress callback; this interface assigns no fixed meaning to type, code or message.
     */
    public void onLoginCallBack(int type,int code,String message);
}
