/*
 * Holds one HTTP request's parameters and, once the call returns, its parsed JSON reply. Callers
 * add parameters with setRequestParam; the transport reads getMethod and getPostParamType, then
 * pulls either getQueryString, which is signed when signKey is set, or getQueryList.
 * handlerMessage fills responseString, success and either the data object or array or the error
 * fields, and the typed getters read those.
 */
package cn.talritec.platform.webrequest;

import android.text.TextUtils;

import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataHandler {
	protected static final int POST_PARAM_STRING = 1;//POST的请求参数是字符串格式的
	protected static final int POST_PARAM_LIST = 2;//POST的请求参数按字段列表发送
	private int contextId;//客户端标识
	private String method = HttpPost.METHOD_NAME;//默认使用POST方式
	private String signKey;//签名密钥，null表示不需要签名
	private int postParamType = POST_PARAM_STRING;
	private int requestType;//请求类型
	private HashMap<String, String> paramMap;//请求参数
	private String responseString;//请求返回原始的字符串
	private JSONObject dataObject;
	private JSONArray dataArray;
	private boolean success;
	private String errorMsg;
	/**
	 * 请求失败时服务器返回的sign
	 */
	private String errorSign;
	
	public DataHandler(int contextId) {
		this(contextId, HttpPost.METHOD_NAME);
	}
	
	public DataHandler(int contextId, String method) {
		this(contextId, method, null);
	}

	/**
	 * A POST without a signKey is sent as a form field list; a signed POST or any GET is sent as
	 * one query string, e.g. new DataHandler(1, "POST", "k") uses a string body.
	 */
	public DataHandler(int contextId, String method, String signKey) {
		this.contextId = contextId;
		this.signKey = signKey;
		this.method = method;
		// 不需要签名的POST请求按字段列表发送，其余按query字符串发送
		postParamType = POST_PARAM_STRING;
		if (signKey == null && HttpPost.METHOD_NAME.equals(method))
			postParamType = POST_PARAM_LIST;
	}

	public String getRequestParam(String key) {
		if (paramMap != null && paramMap.containsKey(key))
			return paramMap.get(key);
		return null;
	}

	public void setRequestParam(String key, String value) {
		// 把新增参数加到已有参数上
		if (paramMap == null)
			paramMap = new HashMap<String, String>();
		paramMap.put(key, value);
	}

	/**
	 * 获取请求的字符串，GET请求的query部分和POST请求放在HttpEntity中的字符串内容是一样的
	 */
	public String getQueryString() {
		String result = "";
		if (paramMap != null && !paramMap.isEmpty()) {
			if (signKey != null) {
				// 按参数名排序后计算签名
				Set<String> set = paramMap.keySet();
				// Keys are sorted so the signature covers a fixed order; an empty key leaves its
				// slot null in both arrays.
				String[] keys = set.toArray(new String[0]);
				Arrays.sort(keys);
				String[] srcValues = new String[keys.length];
				String[] encodeValues = new String[keys.length];
				for (int i = 0; i < keys.length; i++) {
					if (TextUtils.isEmpty(keys[i]))
						continue;
					String value = paramMap.get(keys[i]);
					// srcValues keeps the raw text for signing while encodeValues holds the UTF-8
					// URL-encoded form for the query; a null value becomes "" in both.
					srcValues[i] = value;
					if (value == null) {
						srcValues[i] = "";
						encodeValues[i] = "";
						continue;
					}
					try {
						encodeValues[i] = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						LogUtil.log(e);
					}
				}
				// The sign comes from the sorted keys, raw values and signKey, while the query
				// built next carries the same keys with encoded values plus that sign.
				String sign = EvpUtil.getSign(keys, srcValues, signKey);
				result = EvpUtil.httpSignedQuery(keys, encodeValues, sign);
			} else {
				// 没有签名，直接拼接query字符串
				result = EvpUtil.httpGetQuery(paramMap);
			}
		}

		return result;
	}

	// 获取POST请求的参数列表
	public List<NameValuePair> getQueryList() {
		List<NameValuePair> params = null;
		// Returns null rather than an empty list when there are no parameters; entries with an
		// empty key or value are dropped and each value is URL-encoded before wrapping.
		if (paramMap != null && !paramMap.isEmpty()) {
			params = new ArrayList<NameValuePair>();
			Iterator<Map.Entry<String, String>> iter = paramMap.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
					continue;
				}

				try {
					value = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					continue;
				}
				params.add(new BasicNameValuePair(key, value));
			}
		}
		return params;
	}
	
	public int getContextId() {
		return contextId;
	}
	
	public String getMethod() {
		return method;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public int getPostParamType() {
		return postParamType;
	}

	public String getResponseString() {
		return responseString;
	}
	
	public JSONObject getResponseData() {
		// Parses responseString afresh on every call; a parse failure is logged and null is
		// returned.
		if (TextUtils.isEmpty(responseString))
			return null;
		
		JSONObject result = null;
		try {
			result = new JSONObject(responseString);
		} catch (Exception e) {
			LogUtil.log(e);
		}
		
		return result;
	}

	public JSONObject getDataObject() {
		return dataObject;
	}
	
	public int getDataLength() {
		// The object's key count takes precedence over the array length; 0 when neither was set.
		JSONObject object = dataObject;
		if (object != null)
			return object.length();
		
		JSONArray array = dataArray;
		return array == null ? 0 : array.length();
	}
	
	public JSONArray getDataArray() {
		return dataArray;
	}
	
	public String getDataString() {
		JSONObject object = dataObject;
		if (object != null)
			return object.toString();
		
		JSONArray array = dataArray;
		return array == null ? null : array.toString();
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMsg(String defaultString) {
		// A null or empty message falls back to the caller's default.
		return TextUtils.isEmpty(errorMsg) ? defaultString : errorMsg;
	}

	public String getErrorSign() {
		return errorSign;
	}
	
	public String getString(String name) {
		return dataObject == null ? null : dataObject.optString(name);
	}
	
	public boolean getBoolean(String name) {
		return dataObject == null ? false : dataObject.optBoolean(name);
	}
	
	public int getInt(String name) {
		// -1 only signals that no data object exists; a missing key in present data gives optInt's
		// 0.
		return dataObject == null ? -1 : dataObject.optInt(name);
	}
	
	public long getLong(String name) {
		return dataObject == null ? -1 : dataObject.optLong(name);
	}
	
	public JSONObject getObject(String name) {
		return dataObject == null ? null : dataObject.optJSONObject(name);
	}
	
	public JSONArray getArray(String name) {
		return dataObject == null ? null : dataObject.optJSONArray(name);
	}

	/**
	 * 处理接收到的数据
	 */
	public void handlerMessage(byte[] bytes, int off, int len) {
		if (bytes == null)
			return;

		try {
			// responseString is stored before parsing, so getResponseString still returns a body
			// that is not JSON and makes the JSONObject constructor throw.
			responseString = new String(bytes, off, len, "UTF-8");
			LogUtil.log(responseString);
			JSONObject object = new JSONObject(responseString);
			int length = object.length();
			// An empty object returns before success is set, so it keeps its earlier value, false
			// for a new instance.
			if (length == 0)
				return;

			boolean success = object.optBoolean("isSuccess", false);
			this.success = success;
			if (success) {
				// Only a "data" value that is an object or array is kept; anything else leaves
				// both fields unset and getDataLength at 0.
				Object dataObject = object.opt("data");
				if (dataObject instanceof JSONObject)
					this.dataObject = (JSONObject) dataObject;
				else if (dataObject instanceof JSONArray)
					this.dataArray = (JSONArray) dataObject;
			} else {
				// 失败，读取服务器返回的错误签名和提示
				object = object.optJSONObject("error");
				// optString gives "" for a missing "sign" or "message", and getErrorMsg then falls
				// back to its default.
				if (object != null && (length = object.length()) > 0) {
					errorSign = object.optString("sign");
					errorMsg = object.optString("message");
				}
			}
		} catch (Exception e) {
			// 服务器返回的有可能不是JSON格式
			LogUtil.log(e);
		}
	}
}
