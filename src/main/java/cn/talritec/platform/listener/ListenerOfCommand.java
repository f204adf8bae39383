package cn.talritec.platform.listener;

/**
 * 功能描述： 命令执行结果回调
 *
 */

public interface ListenerOfCommand {
    /**
     * @param code 命令值
     * @param resultCode 结果值  0：成功   -1：失败
     * @param message    执行返回的消息，成功说明什么命令的值是什么，失败则是说明什么命令的错误
     */
    public void onCmd(int code,int resultCode, String message);
}
