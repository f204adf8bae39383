package cn.talritec.platform.listener;

/**
 * 功能描述： 命令执行结果回调
 *
 */

public interface ListenerOfCommand {
    /**
     * @param resultCode 结果值  1：成功   其他：失败
     * @param code 命令值
     * @param message    执行返回的消息，成功说明什么命令的值是什么，失败则是说明什么命令的错误
     */
    public void onCmd(int resultCode,int code, String message);
}
