/*
 * Holds key-value settings taken from a JSON object: decode copies each entry with a non-empty key
 * and a non-empty string value into a map, and the accessors read that map, with isON and isOFF
 * matching "on" and "off" in any letter case.
 */
package cn.talritec.platform;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ConfOfOnline {
	
	final static String FILE = "onlineconfig.dt";
	
	private Map<String, String> map;
	/**
	 * Private, so decode is the only way to get an instance, and its map is then always set and
	 * non-empty.
	 */
	private ConfOfOnline() {	}
	
	static ConfOfOnline decode(JSONObject json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>(json.length());
		Iterator<String> iterator = json.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			String value = json.optString(key);
			// Empty keys or values are dropped, so a JSON object holding only {"a":""} gives an
			// empty map and a null result below.
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				map.put(key, value);
			}
		}
		if (map.isEmpty()) {
			return null;
		}
		ConfOfOnline conf = new ConfOfOnline();
		conf.map = map;
		return conf;
	}
	
	private final static String ON = "on";
	private final static String OFF = "off";
	
	
	/**
	 * 是否有此参数配置
	 * @param key 参数
	 * @return
	 */
	public boolean has(String key) {
		return map.containsKey(key);
	}

	/**
	 * 参数配置on
	 * @param key
	 * @return
	 */
	public boolean isON(String key) {
		if (ON.equalsIgnoreCase(map.get(key))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 参数配置off
	 * @param key
	 * @return
	 */
	public boolean isOFF(String key) {
		if (OFF.equalsIgnoreCase(map.get(key))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取参数配置值
	 * @param key 参数
	 * @return
	 */
	public String get(String key) {
		return map.get(key);
	}
	
	
}
