/*
 * Builds and sends the platform's HTTP calls: server time, server list, message, config and
 * version syncs; account login, registration, password and binding actions; activation codes; and
 * two payment calls. Each method resolves a URL from a WebConsts index through EvpUtil, except the
 * payment calls, which use fixed addresses. It then creates a DataHandler keyed by the caller's
 * request id, sets a request type and form fields, and passes both with the caller's DataListener
 * to the WebInterface singleton, where any result is delivered. Identity fields come from the
 * GameCache singleton, mostly through formatClientParam. Account and activation methods also give
 * DataHandler the appKey, and the sync and payment ones do not.
 */
package cn.talritec.platform;

import android.text.TextUtils;

import cn.talritec.platform.util.DeviceUtil;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.webrequest.DataHandler;
import cn.talritec.platform.webrequest.DataListener;
import cn.talritec.platform.webrequest.WebInterface;

import java.util.HashMap;

import org.json.JSONObject;

public final class VavleOfWebRquest {
	/**
	 * No instances; every request method is static.
	 */
	private VavleOfWebRquest() { }

	/**
	 * Adds the app, server and device identity fields taken from GameCache. A timestamp "ts" is
	 * added only when aRequestTime is true.
	 */
	private static void formatClientParam(
			final DataHandler aHandler,
			final boolean aRequestTime) {
		// Each field is read from GameCache at call time, so a value not yet set there is passed
		// on as it stands.
		final GameCache instance = GameCache.getInstance();

		aHandler.setRequestParam("appid", instance.appId);
		aHandler.setRequestParam("serverid", instance.serverId);
		aHandler.setRequestParam("uuid", instance.uuid);
		aHandler.setRequestParam("ver", instance.version);
		aHandler.setRequestParam("source", instance.source);
		aHandler.setRequestParam("os", DeviceUtil.getOS());
		aHandler.setRequestParam("model", instance.model);
		aHandler.setRequestParam("mac", instance.getMacAddress());
		aHandler.setRequestParam("imei", instance.imei);
		// Sync requests pass false and every account or activation request that calls this passes
		// true, so only the latter carry ts.
		if ( aRequestTime ) {
			aHandler.setRequestParam("ts",
					Long.toString(instance.getRequestTime()));
		}
	}

	/**
	 * 获取定义的URL
	 */
	static String getDefineUrl(final int aUrlIndex) {
		// Single place where a WebConsts index becomes the endpoint URL for the request methods
		// below.
		return EvpUtil.getHttpUrl(aUrlIndex);
	}

	static void requestSyncServerTime(
			final int aRequestId,
			final DataListener aListener) {
		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_TIME);
		// Uses the one-argument DataHandler: no method, request type or fields are set here, so
		// all of them are left to DataHandler's defaults.
		final DataHandler handler = new DataHandler(aRequestId);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	/**
	 * The sync calls from here through requestSyncAppResVersion share one shape: POST,
	 * REQUEST_DATA, no appKey, and client fields without ts.
	 */
	static void requestSyncServerList(
			final boolean aSandbox,
			final int aRequestId,
			final DataListener aListener) {
		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_SERVERLIST);
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		// The boolean is sent as the string "1" or "0".
		handler.setRequestParam("sandbox", aSandbox ? "1" : "0");

		// false: sync calls carry the identity fields without a timestamp.
		formatClientParam(handler, false);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestSyncMessage(
			final String aMsgType,
			final int aRequestId,
			final DataListener aListener) {
		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_MESSAGE);
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		handler.setRequestParam("msgtype", aMsgType);

		formatClientParam(handler, false);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestSyncOnlineConfig(
			final int aRequestId,
			final DataListener aListener) {
		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_ONLINECONFIG);
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		formatClientParam(handler, false);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestSyncAppRecommend(
			final int aRequestId,
			final DataListener aListener) {
		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_APPRECOMMEND);
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		formatClientParam(handler, false);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestSyncAppVersion(
			final int aRequestId,
			final DataListener aListener) {
		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_APPVERSION);
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		formatClientParam(handler, false);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestSyncAppResVersion(
			final HashMap<String, String> aRes,
			final int aRequestId,
			final DataListener aListener) {
		// The whole map is serialised as one JSON object and sent as the single data field; for
		// the map res=3 the field is {"res":"3"}.
		final String params = (new JSONObject(aRes)).toString();
		// A null string ends the call: no request is sent and aListener is never called.
		if (params == null) return;

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_SYNC_APPRESVERSION);
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		handler.setRequestParam("data", params);

		formatClientParam(handler, false);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestAccountList(
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_LIST);
		// From here on, requests pass GameCache's appKey as a third DataHandler argument, which
		// the sync requests above do not.
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		// REQUEST_DATA here, while the login-style calls below use REQUEST_LOGIN and the other
		// account actions use REQUEST_CMD.
		handler.setRequestType(Consts.REQUEST_DATA);

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestLogin(
			final String aUserName,
			final String aPwd,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_LOGIN);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		// REQUEST_LOGIN is shared by login, guest login, login merge and phone registration.
		handler.setRequestType(Consts.REQUEST_LOGIN);

		handler.setRequestParam("username", aUserName);
		handler.setRequestParam("password", aPwd);

		// true adds ts alongside the device and app fields.
		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestGuestLogin(
			final String aPwd,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_GUESTLOGIN);
		// No username is sent; apart from the optional password, only the client fields go out.
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_LOGIN);

		// The password field is omitted when aPwd is null or empty.
		if (aPwd != null && !TextUtils.isEmpty(aPwd)) {
			handler.setRequestParam("password", aPwd);
		}

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestLoginMerge(
			final String aMergeUsn,
			final String aMergePwd,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_LOGINMERGE);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_LOGIN);

		// The merge account's credentials go in the same username and password fields as a normal
		// login.
		handler.setRequestParam("username", aMergeUsn);
		handler.setRequestParam("password", aMergePwd);

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestPhoneRegSms(
			final String aPhoneNum,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_PHONEREGSMS);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		// Sending an SMS code, like the other account actions below, uses REQUEST_CMD.
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("phone", aPhoneNum);

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestPhoneReg(
			final String aPhoneNum,
			final String aVerCode,
			final String aPwd,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_PHONEREG);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_LOGIN);

		handler.setRequestParam("code", aVerCode);
		// The phone number doubles as the username.
		handler.setRequestParam("username", aPhoneNum);
		handler.setRequestParam("password", aPwd);

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestFindpwdSms(
			final String aPhoneNum,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_FINDPWDSMS);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("phone", aPhoneNum);
		// This method and the following ones up to requestChangepwd do not call formatClientParam.
		// Only appid and ts are added by hand, so no uuid, device or version fields are sent.
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestFindpwd(
			final String aPhoneNum,
			final String aVerCode,
			final String aPwd,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_FINDPWD);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("phone", aPhoneNum);
		handler.setRequestParam("code", aVerCode);
		handler.setRequestParam("password", aPwd);
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestFindpwdEmail(
			final String aEmail,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_FINDPWDEMAIL);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("email", aEmail);
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

    static void requestBindphoneSms(
            final String aPhoneNum,
            final String aSessionID,
            final int aRequestId,
            final DataListener aListener) {
        final GameCache instance = GameCache.getInstance();

        final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_BINDPHONESMS);
        final DataHandler handler = new DataHandler(aRequestId, "POST",
                instance.appKey);
        handler.setRequestType(Consts.REQUEST_CMD);

        handler.setRequestParam("phone", aPhoneNum);
        handler.setRequestParam("sessionid", aSessionID);
        handler.setRequestParam("appid", instance.appId);
        handler.setRequestParam("ts",
                Long.toString(instance.getRequestTime()));

        WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
    }

	static void requestBindPhone(
			final String aVerCode,
			final String aPwd,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_BINDPHONE);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("code", aVerCode);
		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));
		// Password is added only when non-empty; TextUtils.isEmpty treats null as empty, so a null
		// aPwd is also skipped.
		if (!TextUtils.isEmpty(aPwd)) {
			handler.setRequestParam("password", aPwd);
		}

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestBindEmail(
			final String aEmail,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_BINDEMAIL);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("email", aEmail);
		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

        // Email binding and email reset also send serverid, which the other hand-built requests
        // leave out.
        handler.setRequestParam("serverid", instance.serverId);

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestResetPwdEmail(
			final String aEmail,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_RESSETPASSWORDEMAIL);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("email", aEmail);
		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

        handler.setRequestParam("serverid", instance.serverId);

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestChangepwd(
			final String aOldPwd,
			final String aNewPwd,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_CHANGEPWDE);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("oldpwd", aOldPwd);
		handler.setRequestParam("newpwd", aNewPwd);
		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestCheckUserName(
			final String aUserName,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_CHECKUSERNAME);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		// appid is set here and set again by formatClientParam from the same GameCache field.
		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("username", aUserName);

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestResetUserName(
			final String aUserName,
			final String aPwd,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_RESETACCOUNT);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("username", aUserName);
		handler.setRequestParam("newpwd", aPwd);
		// ts is set here and then set again by formatClientParam from a second getRequestTime
		// call; which value is sent depends on how DataHandler treats a repeated key.
		handler.setRequestParam("ts",
				Long.toString(instance.getRequestTime()));

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestResetPassword(
			final String aUserName,
			final String aOldPwd,
			final String aNewPwd,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACCOUNT_RESSETPASSWORD);
		// Only this request logs its resolved URL.
		LogUtil.log(url);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("appid", instance.appId);
		handler.setRequestParam("username", aUserName);
		handler.setRequestParam("oldpwd", aOldPwd);
		handler.setRequestParam("newpwd", aNewPwd);

		formatClientParam(handler, true);
		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	}

	static void requestSubmitActivationCode(
			final String aCode,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final GameCache instance = GameCache.getInstance();

		final String url = getDefineUrl(WebConsts.HTTP_SERVICE_ACTIVATIONCODE_SUBMIT);
		final DataHandler handler = new DataHandler(aRequestId, "POST",
				instance.appKey);
		handler.setRequestType(Consts.REQUEST_CMD);

		handler.setRequestParam("code", aCode);
        handler.setRequestParam("sessionid", aSessionID);

        // true: activation submits carry the timestamp, as the account calls do.
        formatClientParam(handler, true);

		WebInterface.getInstance().excuteHttpRequest(url, handler, aListener);
	} // of requestSubmitActivationCode


	static void requestGooglePayOrderIdV3(
			final String aPid,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		// Payment calls use no appKey and add no GameCache fields; only the session id and the
		// given fields are sent.
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		handler.setRequestParam("sessionid", aSessionID);
		// packageid is left out when aPid is null or empty.
		if (!TextUtils.isEmpty(aPid)) {
			handler.setRequestParam("packageid", aPid);
		}

		// A fixed address instead of a WebConsts index, so getDefineUrl is bypassed.
		WebInterface.getInstance().excuteHttpRequest("http://service.pay-backend.example/mobilepay/googlev3/submit", handler, aListener);
	}

	static void requestGooglePayNotifyV3(
			final String aData,
			final String aSignData,
			final String aDeveloperPayload,
			final String aSessionID,
			final int aRequestId,
			final DataListener aListener) {
		final DataHandler handler = new DataHandler(aRequestId, "POST");
		handler.setRequestType(Consts.REQUEST_DATA);

		handler.setRequestParam("sessionid", aSessionID);
		handler.setRequestParam("purchasedata", aData);
		handler.setRequestParam("signaturedata", aSignData);
		// All four fields are sent as given, with no null or empty checks.
		handler.setRequestParam("developerPayload", aDeveloperPayload);

		WebInterface.getInstance().excuteHttpRequest("http://service.pay-backend.example/mobilepay/googlev3/notify", handler, aListener);
	}
}
