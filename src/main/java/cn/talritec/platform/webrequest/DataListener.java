package cn.talritec.platform.webrequest;

/**
 * HTTP网络数据通讯的监听器
 *         
 */
public interface DataListener {
	
	/**
	 * 接收数据回调
	 * 
	 * @param dataHandler 这个请求的上下文，返回的数据都在这个类里
	 */
	void receiveData(DataHandler dataHandler);
	
	/**
	 * 通知接收数据超时，回调此方法
	 * 
	 * @param dataHandler 这个请求的上下文
	 */
	void timeoutNotify(DataHandler dataHandler);
	
	/**
	 * 通知在执行请求时出现的异常，回调此方法
	 * 
	 * @param dataHandler 这个请求的上下文
	 */
	void errorNotify(DataHandler dataHandler);
	
}
