/*
 * User profile built only through decode from a login JSON object. decode returns null for a null
 * or empty object or a missing UserID. Otherwise it copies each field with a default and derives
 * the guest flag from the Status bits. The password is kept encrypted and decrypted on each
 * getPassword call.
 */
package cn.talritec.platform;

import android.text.TextUtils;

import cn.talritec.platform.util.EvpUtil;

import org.json.JSONObject;

/**
 * 用户自己的属性
 * 
 */
public class SelfData {

	/**
	 * Bit in the Status field that marks a guest account.
	 */
	private static final int ACCOUNT_STATUS_DEVICE_NATIVE = 1;

	private int userId;

	private String userIdString;

	private String userName;

	private String nickName;

	private String avatar;

	private boolean isBindMobile;

	private String bindPhoneNumber;

	private JSONObject extData;

	private int appID;

	private int serverID;

	private String lastLoginServer;

	private boolean isGuestAccount;

	String encryptPassword;
 
	String channel;

	private SelfData(String stringUserID) {
		userIdString = stringUserID;
		// parseInt throws NumberFormatException for a non-numeric UserID, and the exception passes
		// out of decode.
		userId = Integer.parseInt(stringUserID);
	}

	static SelfData decode(JSONObject object) {
		if (object == null || object.length() == 0) {
			return null;
		}

		// The null default makes a missing key fail the emptiness check below.
		String userID = object.optString("UserID", null);
		if (TextUtils.isEmpty(userID)) {
			return null;
		}

		SelfData self = new SelfData(userID);
		self.userName = object.optString("UserName", null);
		self.nickName = object.optString("NickName", null);
		self.avatar = object.optString("Avatar", null);
		self.isBindMobile = object.optBoolean("IsBindMobile", false);
		self.bindPhoneNumber = object.optString("Tel", null);
		self.extData = object.optJSONObject("ext");
		self.appID = object.optInt("AppID", 0);
		self.serverID = object.optInt("ServerID", 0);
		self.lastLoginServer = object.optString("LastLoginServer", null);
		self.encryptPassword = object.optString("Password", null);

		int status = object.optInt("Status", 0);
		// Status 3 gives 3&1=1, so the account is a guest; status 2 gives 0, so it is not.
		self.isGuestAccount = isStatus(status, ACCOUNT_STATUS_DEVICE_NATIVE);
		self.channel = object.optString("Channel", null);

		return self;
	}


	public int getUserID() {
		return userId;
	}

	public String getStringUserID() {
		return userIdString;
	}

	public String getUserName() {
		return userName;
	}
 
	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public boolean isBindMobile() {
		return isBindMobile;
	}

	public String getBindPhoneNumber() {
		return bindPhoneNumber;
	}
	
	public boolean isGuestAccount(){
		return isGuestAccount;
	}
	
	public String getLastLoginServer(){
		return lastLoginServer;
	}
	
	public JSONObject getExtData(){
		return extData;
	}

	public int getAppID() {
		return appID;
	}

	public int getServerID() {
		return serverID;
	}
	
	public String getPassword(){
		String password = null;
		if(encryptPassword != null){
			// Returns null when no password was sent; otherwise it decrypts with DES-CBC each
			// time.
			password = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, encryptPassword);
		}
		return password;
	}
	
	private static final boolean isStatus(int status, int flag){
		// True only when every bit of flag is set in status.
		return (status & flag) == flag;
	}

}
