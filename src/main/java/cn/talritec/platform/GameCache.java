/*
 * Holds one shared set of app, device and clock data for the platform code. setContext must run
 * first: it fills appId, serverId and appKey from an encoded string resource, then the device id
 * and model, then the package version and channel, and it throws if the resource is missing or
 * malformed. receiveServerTime stores a server timestamp together with the local second it
 * arrived. getRequestTime adds the local seconds elapsed since then, so requests can carry
 * server-relative time.
 */
package cn.talritec.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.talritec.platform.util.DeviceUtil;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.webrequest.DataHandler;

import com.paigow.macau.tpjnew.R;

/**
 * record some data
 * 
 */
public class GameCache {

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static GameCache instance;

	Context context;
	// 1s granularity
	long synchronizedTime;// 1970-Now seconds
	long localMachineTime;// 1970-Now seconds


	String appId;
	String serverId;
	String appKey = "";

	String uuid = "";
	String imei = "";
	String mac;
	String model;

	String source = "y_cyl";
	String version = "";
	int versionCode;

	public static GameCache getInstance() {
		if (instance == null) {
			instance = new GameCache();
		}
		return instance;
	}

	private GameCache() {

	}

	void setContext(Context context) {
		this.context = context;
		loadAppInfo();
		initDeviceInfo();
		readPackageInfo();
	}

	public Context getContext() {
		return context;
	}

	void receiveServerTime(DataHandler dataHandler) {
		if (dataHandler == null || dataHandler.isSuccess() == false) {
			return;
		}

		// Both times are stored together so getRequestTime can move forward from them. For
		// example, ts=1000 received at local 5000 gives 1030 at local 5030.
		long time = dataHandler.getLong("ts");
		// A negative timestamp is ignored, and the previous synchronization is kept.
		if (time < 0) {
			return;
		}

		synchronizedTime = time;
		localMachineTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * get seconds from 1970 to now
	 */
	long getRequestTime() {
		long currentMachineTime = System.currentTimeMillis() / 1000;
		long spaceTime = currentMachineTime - localMachineTime;
		return synchronizedTime + spaceTime;
	}

	boolean isSynchronizedTime() {
		// Zero in either field means no server time has been stored yet.
		if (synchronizedTime == 0 || localMachineTime == 0) {
			return false;
		}
		return true;
	}

	String getMacAddress() {
		// initDeviceInfo sets mac to "", so this normally falls through to DeviceUtil on each
		// call.
		if (TextUtils.isEmpty(mac)) {
			return DeviceUtil.getMacAddress();
		} else {
			return mac;
		}
	}
	
	/**
	 * Reads "appId,serverId,appKey" from the encoded _98_app_info string resource.
	 */
	private void loadAppInfo(){
		String appInfo = context.getString(R.string._98_app_info);
		if(TextUtils.isEmpty(appInfo)){
			throw new RuntimeException("please set _98_app_info in string.xml");
		}
		appInfo = EvpUtil.getAppInfo(appInfo);
		// At least three comma-separated parts are required, and any extra parts are ignored.
		String[] infos = appInfo.split(",");
		if(infos == null || infos.length < 3){
			throw new RuntimeException("_98_app_info is invalid");
		}
		
		if(!TextUtils.isDigitsOnly(infos[0]) || !TextUtils.isDigitsOnly(infos[1]) || TextUtils.isEmpty(infos[2])){
			throw new RuntimeException("_98_app_info format is invalid");
		}
		
		appId = infos[0];
		serverId = infos[1];
		appKey = infos[2];
		LogUtil.log("Log", "appId=%s,serverId=%s", appId,serverId);
		 
	}
	
	/**
	 * Overwrites whatever loadAppInfo read, with no format checks.
	 */
	public void initAppInfo(String appId, String appKey,String serverId) {
		 this.appId = appId;
		 this.appKey = appKey;
		 this.serverId = serverId;
	}


	private void initDeviceInfo() {
		uuid = DeviceUtil.getUUID(context);
		imei = "";
		mac="";
    	model = DeviceUtil.getDeviceType();
	}

	private void readPackageInfo() {
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			versionCode = info.versionCode;

			ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				// The channel meta-data value replaces the default source only when the key is
				// present.
				source = appInfo.metaData.getString("UMENG_CHANNEL", source);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On failure, version stays "", versionCode stays 0 and source keeps its default.
			LogUtil.log(e);
		}
	}
}
