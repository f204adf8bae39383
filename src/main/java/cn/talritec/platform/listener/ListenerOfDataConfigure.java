package cn.talritec.platform.listener;

/**
 * 功能描述：配置的本地化数据返回回调
 *
 */

public interface ListenerOfDataConfigure {
    /**
     *
     * @param code   配置执行的结果：1成功，其他为失败
     * @param configNo  配置信息的命令号
     * @param data 获取本地数据  String 类型直接返回，key-value类型，封装成json后以String类型返回
     */
    public void onCallBack(int code, int configNo, String data);
}
