package cn.talritec.platform.listener;

/**
 * 功能描述：支付的进度显示
 *
 */

public interface ListenerOfPayProcess {
    /**
     *
     * @param code     1：成功     其他：失败
     * @param orderId  订单数据
     */
    public void onPayCallBack(int code,String orderId);
}
