/*
 * Runs DataHandler requests on a shared fixed thread pool and reports back through DataListener.
 * excuteHttpRequest wraps the URL, handler and listener in a WorkThread and queues it; on a pool
 * thread the task builds a GET or POST from the handler, executes it with its own client, then
 * either fills the handler from the body and calls receiveData or calls timeoutNotify or
 * errorNotify. Callbacks therefore run on a pool thread, not the caller's.
 */
package cn.talritec.platform.webrequest;

import android.text.TextUtils;

import cn.talritec.platform.util.LogUtil;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebInterface {

	private static final String TAG = "WorkThread";
	private static final int TIME_OUT = 30 * 1000;
	/**
	 * Twice the processor count, e.g. 8 threads on a 4-core device.
	 */
	private static final int DEFAULT_WORKTHREAD_COUNT = 2 * Runtime.getRuntime()
			.availableProcessors();
	private static WebInterface instance;
	private ExecutorService workPool;

	private WebInterface() {
		workPool = Executors.newFixedThreadPool(DEFAULT_WORKTHREAD_COUNT);
	}

	/**
	 * Created on the first call; later calls reuse the same instance and pool.
	 */
	public static WebInterface getInstance() {
		if (instance == null) {
			instance = new WebInterface();
		}

		return instance;
	}

	/**
	 * 执行一个http请求
	 * 
	 * @param url
	 * @param dataHandler
	 * @param listener
	 */
	public void excuteHttpRequest(String url, DataHandler dataHandler,
			DataListener listener) {

		// Returns at once; the request runs when a pool thread is free.
		WorkThread thread = new WorkThread(url, dataHandler, listener);
		workPool.execute(thread);
	}

	/**
	 * 
	 * 网络通讯线程，用于处理异步请求的数据
	 * 
	 */
	private class WorkThread implements Runnable {
		private String url;
		private DataHandler dataHandler;
		private DataListener listener;

		public WorkThread(String url, DataHandler dataHandler,
				DataListener listener) {
			this.url = url;
			this.listener = listener;
			this.dataHandler = dataHandler;
		}

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			byte[] bytes = executeHttpMethod();
			
			// A null listener skips parsing entirely, though the request has already been sent.
			if(listener == null){
				//提前结束请求
				release();
				return;
			}
			
			time = System.currentTimeMillis() - time;
			LogUtil.log(TAG, "time = %d", time);

			// Null bytes mean executeHttpMethod already reported a timeout or error, so
			// receiveData is not called; handlerMessage runs first so the listener reads parsed
			// fields.
			if(bytes != null){
				//先填充数据再回调
				dataHandler.handlerMessage(bytes, 0, bytes.length);
				listener.receiveData(dataHandler);
			}
			
			release();
		}
		
		/**
		 * 释放引用，方便线程池的线程完毕后快速回收内存
		 */
		private void release(){
			dataHandler = null;
			listener = null;
		}

		/**
		 * 使用Apache org.apache.http网络连接框架，创建GET或POST类型的请求，并且获取返回的内容，如果失败直接返回null
		 */
		private byte[] executeHttpMethod() {
			// 设置超时参数
			BasicHttpParams params = new BasicHttpParams();
			// 30 seconds both for connecting and for each socket read; expiry lands in the timeout
			// branches below.
			HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
			HttpConnectionParams.setSoTimeout(params, TIME_OUT);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			// Stays null when the handler's method is neither GET nor POST.
			HttpRequestBase httpMethod = null;
			try {
				if (HttpGet.METHOD_NAME.equals(dataHandler.getMethod())) {
					HttpGet getMethod = null;
					String queryString = dataHandler.getQueryString();
					if (!TextUtils.isEmpty(queryString))
						queryString = String.format("%s?%s", url, queryString);
					else // 没有参数时URL后面不带'?'
						queryString = url;
					getMethod = new HttpGet(queryString);
					httpMethod = getMethod;
				} else if (HttpPost.METHOD_NAME
						.equals(dataHandler.getMethod())) {
					HttpPost postMethod = new HttpPost(url);
					httpMethod = postMethod;
					// With no parameters no entity is attached, so the POST goes out with an empty
					// body.
					if (dataHandler.getPostParamType() == DataHandler.POST_PARAM_STRING) {
						String queryString = dataHandler.getQueryString();
						if (!TextUtils.isEmpty(queryString)) {
							StringEntity entity = new StringEntity(queryString,
									"UTF-8");
							postMethod.setEntity(entity);
						}
					} else {
						List<NameValuePair> queryList = dataHandler
								.getQueryList();
						if (queryList != null && !queryList.isEmpty()) {
							UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
									queryList, "UTF-8");
							postMethod.setEntity(entity);
						}
					}
				}

				// 发送请求，并且返回请求内容
				HttpResponse response = httpClient.execute(httpMethod);
				// An error status counts as a failed request, whatever its body says.
				if (response.getStatusLine().getStatusCode() >= 300)
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				// Only statuses below 300 reach here, and the whole body is read into memory.
				HttpEntity entity = response.getEntity();
				return EntityUtils.toByteArray(entity);
			} catch (ConnectTimeoutException e) {
				if (listener != null)
					listener.timeoutNotify(dataHandler);
				LogUtil.log(e);
			} catch (SocketTimeoutException e) {
				if (listener != null)
					listener.timeoutNotify(dataHandler);
				LogUtil.log(e);
			} catch (Exception ex) {
				if (listener != null)
					listener.errorNotify(dataHandler);
				LogUtil.log(ex);
			} finally {
				// Each request owns its client, so its connection manager is shut down on every
				// path; failures during shutdown are ignored.
				try{httpClient.getConnectionManager().shutdown();}catch(Throwable t){}
			}
			return null;
		}
	}
}
