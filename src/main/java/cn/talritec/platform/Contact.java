/*
 * A single shared instance that Unity scripts and native code call to drive account login, payment
 * web pages, avatar images, voice chat and store purchases. Initialization loads cached accounts
 * through AccountBusiness when external storage is mounted, restores the online configuration from
 * a private file, and asks CallBackListener for the server time. Outgoing requests are handed to
 * CallBackListener, and the package-private handlers such as setLoginUserInfoData,
 * setAccountListData and updateOnlineConfig write the replies back into the session ID, user,
 * account list and configuration. The logedin flag gates the session ID, the user, the web pages
 * and the avatar upload, so initContact must run before any login, and a login reply must arrive
 * before any call that needs a session.
 */
package cn.talritec.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.talritec.platform.database.AccountBusiness;
import cn.talritec.platform.listener.ListenerOfCommand;
import cn.talritec.platform.listener.ListenerOfCustomAvatar;
import cn.talritec.platform.listener.ListenerOfDataConfigure;
import cn.talritec.platform.listener.ListenerOfLoginProcess;
import cn.talritec.platform.listener.ListenerOfPayProcess;
import cn.talritec.platform.pay.GooglePucharseVersion3;
import cn.talritec.platform.speak.ControllerOfChatSpeak;
import cn.talritec.platform.tool.ToolOfCustomAvatar;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.webrequest.DataHandler;

import com.paigow.macau.tpjnew.R;
import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与sdk通信的核心枢纽
 */
public class Contact {
    public static final String CY_PLATFORM_VERSION = "2.0.0";

    static {
        // Runs once, when the class is first initialized and before getInstance can return; if the
        // native library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("talritec");
    }

    /**
     * Placed between the fields of messages sent to Unity, so the message text must not contain it
     * inside a field value.
     */
    public static final String UnitySplitTag = "@PKPK@";

    private static Contact instance;

    private Contact() {

    }


    /**
     * Creates the instance on the first call and returns that same object afterwards; the field
     * initializers below then build the helpers, passing this instance to the avatar and callback
     * helpers.
     */
    public static Contact getInstance() {
        if (instance == null) {
            instance = new Contact();
        }
        return instance;
    }

    /**
     * Only the no-argument initContact assigns this, from Unity's current activity; the
     * four-argument form leaves it unchanged.
     */
    public Activity mainActivity;

    public ValveOfAvatar GetAcatarAgent() {
        return valveOfAvatar;
    }

    private ValveOfAvatar valveOfAvatar = new ValveOfAvatar(this);
    /**
     * Every network request in this class is routed through this helper, which is given this
     * instance.
     */
    private CallBackListener callBackListener = new CallBackListener(this);
    private VavleOfPicExcute imagePickerCtl = new VavleOfPicExcute();

    public String getAppID() {
        return GameCache.getInstance().appId;
    }

    public String getAppVersion() {
        return GameCache.getInstance().version;
    }

    public int getAppVersionCode() {
        return GameCache.getInstance().versionCode;
    }

    public String getAppChannel() {
        return GameCache.getInstance().source;
    }

    public long getRequestTime() {
        return GameCache.getInstance().getRequestTime();
    }

    /**
     * Stays empty until setLoginUserInfoData applies a login reply; the web page URLs and the
     * avatar upload header read the raw field, not getSessionID.
     */
    String sessionId = "";

    public String getSessionID() {
        // Returns empty while logged out, even if an earlier session ID is still held.
        return logedin ? sessionId : "";
    }

    SelfData userInfo;

    public SelfData getUserInfo() {
        return logedin ? userInfo : null;
    }

    /**
     * A negative or out-of-range index gives null instead of throwing; with three accounts, index
     * 3 returns null. Call only after initContact, because the list is null until then.
     */
    public AccCache getAccountAt(int index) {
        if (index > -1 && index < accountList.size()) {
            return accountList.get(index);
        }
        return null;
    }

    /**
     * Ordered with the most recent login first. It is null before initContact and non-null after
     * it.
     */
    private List<AccCache> accountList;

    public int getAccountCount() {
        if (accountList == null) {
            return 0;
        }
        return accountList.size();
    }

    /**
     * Null until either the local file or a server reply decodes successfully, so getOnlineConfig
     * can return null.
     */
    private ConfOfOnline confOfOnline;

    /**
     * Only setLoginUserInfoData sets this to true, and either initContact resets it to false.
     */
    boolean logedin;
    /**
     * Must be true for guestLogin() to send any request.
     */
    boolean guestLogin;

    ListenerOfLoginProcess listenerOfLoginProcess;
    ListenerOfDataConfigure listenerOfDataConfigure;
    ListenerOfCommand listenerOfCommand;
    ListenerOfPayProcess listenerOfPayProcess;

    /**
     * Takes its context from Unity's current activity and does not call initAppInfo, so the app
     * ID, version and channel are whatever GameCache already holds.
     */
    public void initContact() {
        mainActivity = UnityPlayer.currentActivity;
        logedin = false;
        GameCache cache = GameCache.getInstance();
        cache.setContext(mainActivity);

        // The account database is read only when external storage is mounted; any failure is
        // logged, and the next step falls back to an empty list.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                AccountBusiness bss = new AccountBusiness();
                accountList = bss.queryAll();
            } catch (Exception ex) {
                LogUtil.log(ex);
            }
        }

        // Guarantees a non-null list, so later methods can iterate and clear it without checking.
        if (accountList == null) {
            accountList = new ArrayList<AccCache>(AccountBusiness.ACCOUNT_LIMIT);
        }

        // Restores the last configuration the server sent, so it is available before any network
        // reply arrives.
        loadLocalOnlineConfig(mainActivity);

        callBackListener.requestServerTime();
    }


    /**
     * Stores the application context rather than the activity, and records the app ID, version and
     * channel in GameCache before the account and configuration loading that follows.
     */
    public void initContact(Activity mainActivity, String appID, String Version, String channelID) {
        logedin = false;

        GameCache cache = GameCache.getInstance();
        cache.setContext(mainActivity.getApplicationContext());
        cache.initAppInfo(appID, Version, channelID);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                AccountBusiness bss = new AccountBusiness();
                accountList = bss.queryAll();
            } catch (Exception ex) {
                LogUtil.log(ex);
            }
        }

        if (accountList == null) {
            accountList = new ArrayList<AccCache>(AccountBusiness.ACCOUNT_LIMIT);
        }

        loadLocalOnlineConfig(mainActivity);

        callBackListener.requestServerTime();
    }

    public void setGuestLogin(boolean value) {
        guestLogin = value;
    }

    public void registerLoginProcessListener(ListenerOfLoginProcess listener) {
        listenerOfLoginProcess = listener;
    }

    public void removeLoginProcessListener() {
        listenerOfLoginProcess = null;
    }

    public void registerDataConfigureListener(ListenerOfDataConfigure listener) {
        listenerOfDataConfigure = listener;
    }

    public void removeDataConfigureListener() {
        listenerOfDataConfigure = null;
    }

    public void registerCommandListener(ListenerOfCommand listener) {
        listenerOfCommand = listener;
    }

    /**
     * The argument is ignored; whatever listener is currently registered is cleared.
     */
    public void removeCommandListener(ListenerOfCommand command) {
        listenerOfCommand = null;
    }

    public ConfOfOnline getOnlineConfig() {
        return confOfOnline;
    }

    public void switchServer(int serverID) {
        // Stored as a decimal string, for example 12 becomes "12".
        GameCache.getInstance().serverId = String.format("%d", serverID);
    }

    public void webMobilePay(Context context, ListenerOfPayProcess listener) {
        // The listener is kept until webviewPayFinish reports once and clears it; a second pay
        // call before that replaces the first listener.
        listenerOfPayProcess = listener;
        // The URL is built even when logged out, but enterWebview opens it only while logged in.
        String url = String.format("%s?sessionid=%s", VavleOfWebRquest.getDefineUrl(WebConsts.HTTP_MOBILEPAY_PAY_INDEX), sessionId);
        enterWebview(context, url);
    }

    public void webMobilePayWithPackageID(String packageID, Context context, ListenerOfPayProcess listener) {
        // An empty package ID returns before any listener is replaced.
        if (TextUtils.isEmpty(packageID)) {
            return;
        }
        listenerOfPayProcess = listener;
        String url = String.format("%s?sessionid=%s&packageid=%s", VavleOfWebRquest.getDefineUrl(WebConsts.HTTP_MOBILEPAY_PAY_PACKAGE), sessionId, packageID);
        enterWebview(context, url);
    }

    public void webMobilePayBank(Context context, String amount, ListenerOfPayProcess listener) {
        listenerOfPayProcess = listener;
        // The amount goes into the rdoAmount query parameter unchanged.
        String url = String.format("%s?sessionid=%s&rdoAmount=%s", VavleOfWebRquest.getDefineUrl(WebConsts.HTTP_MOBILEPAY_PAY_BANK), sessionId, amount);
        enterWebview(context, url);
    }

    /**
     * Does not register a pay listener.
     */
    public void webMobilePayHistory(Context context) {
        String url = String.format("%s?sessionid=%s", VavleOfWebRquest.getDefineUrl(WebConsts.HTTP_MOBILEPAY_PAY_HISTORY), sessionId);
        enterWebview(context, url);
    }

    public void feedback(Context context) {
        String url = String.format("%s?sessionid=%s", VavleOfWebRquest.getDefineUrl(WebConsts.HTTP_SERVICE_FEEDBACK), sessionId);
        enterWebview(context, url);
    }

    public void syncServerList(boolean refresh) {
        callBackListener.requestServerList(refresh);
    }

    public void syncDataConfig(int type) {
        callBackListener.requestSyncDataConfig(type, null);
    }

    public void syncDataConfig(int type, HashMap<String, String> paramMap) {
        callBackListener.requestSyncDataConfig(type, paramMap);
    }

    /**
     * A version check is simply a data configuration sync of type DATA_VERSION_UPDATE with no
     * parameters.
     */
    public void checkVersionUpdate() {
        callBackListener.requestSyncDataConfig(Consts.DATA_VERSION_UPDATE, null);
    }

    /**
     * Logs in again with the current user's name and getPassword value; checkLoginStatus shows a
     * toast and yields false when logged out. True means the request was issued, not that the
     * login succeeded.
     */
    public boolean loginWithUserInfo() {
        if (checkLoginStatus()) {
            String name = userInfo.getUserName();
            String pwd = userInfo.getPassword();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
                callBackListener.requestAccountLogin(name, pwd);

                return true;
            }
        }

        return false;
    }

    public boolean loginWithAccount(String userName, String password) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            // Goes through requestAccountMerge, not requestAccountLogin, and returns whatever that
            // call returns.
            return callBackListener.requestAccountMerge(userName, password);
        }

        return false;
    }

    public boolean LoginAccountWithoutRegister(String userName, String password) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            return callBackListener.requestAccountLogin(userName, password);
        }

        return false;
    }


    /**
     * Returns false when the ID is not cached or the entry has no name or password. Entries filled
     * in by setAccountListData store a null password, so they always return false here.
     */
    public boolean loginWithUserID(int userID) {
        AccCache acc = findAccountByUserID(userID);
        if (acc == null)
            return false;

        String userName = acc.accUserName;
        String password = acc.accPassword;

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            // Stored passwords are kept encrypted and are decrypted with the same type used when
            // saving.
            password = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, password);
            return callBackListener.requestAccountLogin(userName, password);
        }

        return false;
    }

    public boolean loginWithUserID(int userID, String password) {
        if (TextUtils.isEmpty(password))
            return false;

        AccCache acc = findAccountByUserID(userID);
        if (acc == null)
            return false;

        String userName = acc.accUserName;

        if (!TextUtils.isEmpty(userName)) {
            // The caller's password is sent as given, with no decryption.
            return callBackListener.requestAccountLogin(userName, password);
        }

        return false;
    }

    public boolean guestLogin() {
        // Returns false without a request unless setGuestLogin(true) or autoLogin enabled it.
        return guestLogin ? callBackListener.requestGuestLogin() : false;
    }

    /**
     * Entry 0 is the most recent login, because updateAccountList puts the current account first.
     * An empty list, or an entry 0 with no stored password (as the server's account list gives),
     * falls back to guest login, which only proceeds because the flag was just set from the
     * argument.
     */
    public boolean autoLogin(boolean guestLogin) {
        this.guestLogin = guestLogin;

        if (accountList.isEmpty())
            return guestLogin();

        AccCache acc = accountList.get(0);

        String password = acc.accPassword;
        if (TextUtils.isEmpty(password))
            return guestLogin();

        //decode password
        password = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, password);
        return callBackListener.requestAccountLogin(acc.accUserName, password);
    }

    public void phoneReg(String phone, String validCode, String password) {
        callBackListener.requestPhoneReg(phone, validCode, password);
    }

    public void submitCommand(int cmdType, HashMap<String, String> dataMap) {
        // A null or empty map is dropped silently, which is why each Unity helper below puts at
        // least one key in its map.
        if (dataMap == null || dataMap.isEmpty())
            return;

        callBackListener.requestSubmitCommand(cmdType, dataMap);
    }

    //avatar
    public void uploadAvatarImage(String path, ListenerOfCustomAvatar listener) {
        // When logged out, nothing is uploaded beyond the login toast. The session ID travels in a
        // header named "sessionid", and the file under the name "avatarpic".
        if (checkLoginStatus()) {
            HashMap<String, String> headParams = new HashMap<String, String>();
            headParams.put("sessionid", sessionId);
            valveOfAvatar.upAvatar(path,
                    "avatarpic", headParams, listener);
        }
    }

    public String getAvatarImagePathWithName(String url) {
        return valveOfAvatar.GetAvatarPathByFName(url);
    }

    public void dowloadAvatarImageWithUserID(int userID, String filename, ListenerOfCustomAvatar listener) {
        valveOfAvatar.downAvatarByID(String.valueOf(userID), filename, listener);
    }

    public void getPayOrderIdV3(int productID) {
        // The product ID is sent as its decimal string, for example 7 becomes "7".
        callBackListener.requestGetPayOrderIdV3(Integer.toString(productID));
    }

    public void verifyPayOrderNotifyV3(HashMap<String, String> dataMap) {
        // Unlike submitCommand, an empty or null map throws instead of returning.
        if (dataMap == null || dataMap.isEmpty()) {
            throw new RuntimeException("params is null");
        }

        callBackListener.requestVerifyPayOrderNotifyV3(dataMap);
    }

    /**
     * Reads the whole private file, sized by available(), and decodes it with the default charset,
     * the same one updateOnlineConfig uses to write it. A missing file or bad JSON is logged, and
     * the current configuration stays unchanged.
     */
    private void loadLocalOnlineConfig(Context context) {
        try {
            FileInputStream inputStream = context.openFileInput(ConfOfOnline.FILE);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();

            String s = new String(bytes);
            JSONObject obj = new JSONObject(s);

            confOfOnline = ConfOfOnline.decode(obj);
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    private void enterWebview(Context context, String url) {
        // A null context throws before the login check. When logged out, only the toast is shown
        // and no activity starts.
        if (context == null) {
            throw new RuntimeException("context is null");
        }

        if (checkLoginStatus()) {
            Intent intent = new Intent(context, OpenPageActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Besides returning false, it shows the "login first" toast, so every caller that gates on it
     * also notifies the user.
     */
    public boolean checkLoginStatus() {
        if (logedin) {
            return true;
        }

        callBackListener.toast(R.string._98_toast_login_first);
        return false;
    }

    /**
     * Moves the logged-in account to the front. With a list A,B,C and current user B, B is removed
     * and the new list is B,A,C. If the list was already at the limit and the current user is new,
     * the list holds one too many, so the last entry is dropped. One removal is enough, because at
     * most one entry was added.
     */
    private void updateAccountList() {
        String password = userInfo.encryptPassword;

        AccCache current = new AccCache(userInfo.getUserID(),
                userInfo.getUserName(), userInfo.getNickName(), password, userInfo.getAvatar());

        // current account goes first, at most 5 kept
        ArrayList<AccCache> newList = new ArrayList<AccCache>(AccountBusiness.ACCOUNT_LIMIT);
        newList.add(current);

        AccCache other = findAccountByUserID(current.accUserID);
        if (other != null) {
            // This removes from the old list before it is copied, so the current user never
            // appears twice.
            accountList.remove(other);
        }

        newList.addAll(accountList);

        if (newList.size() > AccountBusiness.ACCOUNT_LIMIT) {
            newList.remove(newList.size() - 1);
        }

        accountList = newList;

        // The in-memory list is updated either way; only saving to the database depends on the
        // storage state.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        try {
            AccountBusiness bss = new AccountBusiness();
            bss.mergeAccount(current, password);
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    /**
     * Linear scan that returns the first matching user ID, or null if none matches.
     */
    private AccCache findAccountByUserID(int userID) {
        for (AccCache tmp : accountList) {
            if (tmp.accUserID == userID) {
                return tmp;
            }
        }

        return null;
    }

    private void saveGuestPassword() {
        // Only a guest account that has an encrypted password is saved. The encrypted form is
        // written as is, overwriting the file, and getSavedGuestPassword decrypts it again.
        if (!userInfo.isGuestAccount() || TextUtils.isEmpty(userInfo.encryptPassword))
            return;

        //sdcard
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        Context context = GameCache.getInstance().context;
        // The context is null until initContact has stored one.
        if (context == null)
            return;

        String password = userInfo.encryptPassword;

        //save to file
        try {
            FileOutputStream outputStream = context.openFileOutput(Consts.GUEST_DATA_FILE,
                    Context.MODE_PRIVATE);
            outputStream.write(password.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            LogUtil.log(e);
        }
    }

    void loginWebview(ListenerOfLoginProcess listener) {
        callBackListener.requestLoginWebview(listener);
    }

    void webviewPayFinish(String status, String result) {
        // Without a registered pay listener, the result is discarded.
        if (listenerOfPayProcess == null)
            return;

        int res = Consts.ERROR;

        // Any status that is neither WEB_SUCCESS nor WEB_FAILURE, including null, is reported as
        // ERROR.
        if (Consts.WEB_SUCCESS.equals(status)) {
            res = Consts.SUCCESS;
        } else if (Consts.WEB_FAILURE.equals(status)) {
            res = Consts.FAILURE;
        }

        listenerOfPayProcess.onPayCallBack(res, result);
        // Cleared after one report, so each pay page notifies its listener at most once.
        listenerOfPayProcess = null;
    }

    /**
     * A missing session ID or an empty user object leaves the previous session and user untouched.
     * Otherwise the login flag follows whether SelfData.decode returned a user, and without one
     * nothing is saved.
     */
    void setLoginUserInfoData(DataHandler handler, boolean checkBindPhone) {
        String sessionID = handler.getString("sessionID");
        JSONObject obj = handler.getObject("user");

        if (TextUtils.isEmpty(sessionID) || obj == null || obj.length() == 0) {
            return;
        }

        sessionId = sessionID;

        userInfo = SelfData.decode(obj);
        logedin = (userInfo != null);
        if (!logedin)
            return;

        saveGuestPassword();

        if (!checkBindPhone)
            return;

        // If the server sent no stored password, the plain password from the request is encrypted
        // as stored ones are. This must happen before updateAccountList, which reads encryptPassword.
        String password = handler.getRequestParam("password");
        if (TextUtils.isEmpty(userInfo.encryptPassword) && password != null) {
            userInfo.encryptPassword = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_DES_CBC, password);
        }

        updateAccountList();
    }

    void setAccountListData(JSONArray nameList) {
        // A null or empty array leaves the cached list untouched.
        if (nameList == null || nameList.length() == 0)
            return;

        // The list is cleared before the entries are checked, so an array whose entries are all
        // invalid leaves an empty list.
        accountList.clear();

        int size = nameList.length();
        for (int i = 0; i < size; i++) {
            JSONObject obj = nameList.optJSONObject(i);
            if (obj == null || obj.length() == 0)
                continue;

            // optInt gives 0 when UserID is missing, so such entries fail the check below along
            // with any ID below 1.
            int userId = obj.optInt("UserID");
            String accName = obj.optString("UserName");
            if (userId < 1 || TextUtils.isEmpty(accName))
                continue;

            String nickName = obj.optString("NickName");
            String avatar = obj.optString("Avatar");

            // The server list carries no password, so each entry is stored with a null one.
            AccCache acc = new AccCache(userId, accName, nickName, null, avatar);
            accountList.add(acc);
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        try {
            AccountBusiness bss = new AccountBusiness();
            bss.syncAccountList(accountList);
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    /**
     * Needs a user already set by setLoginUserInfoData. The password is encrypted once, and that
     * same value goes into memory, into the guest file when the user is a guest, and into the
     * database row keyed by user name.
     */
    void updateLoginedUserPassword(String inPassword) {
        if (TextUtils.isEmpty(inPassword))
            return;

        String password = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_DES_CBC, inPassword);
        userInfo.encryptPassword = password;

        saveGuestPassword();

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        try {
            AccountBusiness bss = new AccountBusiness();
            bss.updatePassword(password, userInfo.getUserName());
        } catch (Exception ex) {
            LogUtil.log(ex);
        }
    }

    /**
     * The raw JSON is saved so that loadLocalOnlineConfig can restore it on the next start. An
     * empty object is ignored, and the in-memory configuration is replaced even if the file write
     * failed.
     */
    void updateOnlineConfig(DataHandler handler) {
        JSONObject obj = handler.getDataObject();
        if (obj != null && obj.length() != 0) {
            //save to local file
            String str = obj.toString();

            Context context = GameCache.getInstance().context;
            if (context != null && !TextUtils.isEmpty(str)) {
                try {
                    FileOutputStream outputStream = context.openFileOutput(ConfOfOnline.FILE,
                            Context.MODE_PRIVATE);
                    outputStream.write((str).getBytes());
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.log(e);
                }
            }

            confOfOnline = ConfOfOnline.decode(obj);
        }
    }

    /**
     * Returns null when storage is not mounted, when there is no context, or when reading or
     * decrypting the file throws.
     */
    String getSavedGuestPassword() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;

        Context context = GameCache.getInstance().context;
        if (context == null)
            return null;

        String password = null;

        try {
            FileInputStream inputStream = context.openFileInput(Consts.GUEST_DATA_FILE);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();

            String str = new String(bytes);

            password = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, str);
        } catch (Exception ex) {
            LogUtil.log(ex);
            return null;
        }

        return password;
    }

    // ---------------------------Unity Callback -----------------------------------------------------------------------------------
    public void NotiveLoginSuccess() {
        SelfData userInfo = Contact.getInstance().getUserInfo();
        String ResultMsg = "" + userInfo.getUserID() + UnitySplitTag + userInfo.getUserName() + UnitySplitTag + Build.MODEL + UnitySplitTag + sessionId + UnitySplitTag + "1";
        UnityPlayer.UnitySendMessage("NativePlatformMessageManager", "LoginPlatformSuccess", ResultMsg);
    }

    public void OpenUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is required because GameCache may hold the application context set by the
        // four-argument initContact, and a non-activity context cannot start an activity without
        // it.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GameCache.getInstance().context.startActivity(it);
    }

    public String LoadNativeAppSource() {
        return GameCache.getInstance().source;
    }

    public void ToLoginByGuest() {
        // Calls requestGuestLogin directly, without the guestLogin flag that guestLogin() checks.
        callBackListener.requestGuestLogin();
    }

    public String LoadNativeAppUDID() {
        return GameCache.getInstance().uuid;
    }

    public void ToPurchase(int Index, int purchaseType, String purchaseInfo) {
        Log.d("===ToPurchase:", Index + " " + purchaseType + " " + purchaseInfo);
        // Only type 0 starts a purchase; any other type is just logged.
        if (purchaseType == 0) //google
        {
            GooglePucharseVersion3.getInstance().purchaseItem(Index, purchaseInfo);
        }
    }

    public String ToGetAvatar(int userID, String userQualifyStr) {
        // Returns whatever downAvatarByID returns, with a new ToolOfCustomAvatar as the listener
        // for each call.
        return valveOfAvatar.downAvatarByID(userID + "", userQualifyStr,
                new ToolOfCustomAvatar());
    }

    public void ToEditAvatarByAlbum() {
        imagePickerCtl.SelectAvatarFromAlbum();
    }

    public void ToEditAvatarByShoot() {
        imagePickerCtl.takePhoto();
    }

    /**
     * These On* methods forward activity results to the image picker, which owns the album, camera
     * and crop steps.
     */
    public void OnPhotoAlbumReturn(Intent data) {
        imagePickerCtl.openAlbumCallBack(data);
    }

    public void OnPhotoComplete(Intent data) {
        imagePickerCtl.excutePhotoCB(data);
    }

    public void OnTakePhotoReturn(Intent data) {
        imagePickerCtl.excuteTakePhotoCB(data);
    }

    public void OnCropPhote(Intent data) {
        imagePickerCtl.excutePhotoCrop(data);
    }

    /**
     * First step of phone binding, which requests an SMS for the number; OnBindPhone then submits
     * the received code.
     */
    public void OnBindPhoneStepGiveAuth(String phoneNum) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("phone", phoneNum);
        submitCommand(Consts.CMD_BIND_PHONE_SMS, hashMap);
    }

    public void OnBindPhone(String smsCode) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("code", smsCode);
        submitCommand(Consts.CMD_BIND_PHONE, hashMap);
    }

    public void OnBindEmail(String smsCode) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("code", smsCode);
        submitCommand(Consts.CMD_BIND_EMAIL, hashMap);
    }

    public void OnResetPasswordEmail(String code) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("code", code);
        submitCommand(Consts.CMD_RESET_PWD_EMAIL, hashMap);
    }

    public void FindPasswordSmsStepAuth(String phone) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("phone", phone);
        submitCommand(Consts.CMD_FIND_PWD_SMS, hashMap);
    }

    public void FindPasswordSms(String phone, String smsCode, String newPassword) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("phone", phone);
        hashMap.put("code", smsCode);
        hashMap.put("password", newPassword);
        submitCommand(Consts.CMD_FIND_PWD, hashMap);
    }

    public void ToLoginByAccount(String userName, String password) {
        // Both calls only issue requests, and the boolean result of the login is dropped.
        syncDataConfig(Consts.DATA_ONLINE_CONFIG);
        loginWithAccount(userName, password);
    }

    public void OnCheckUserName(String userName) {

        // An empty name is ignored without a request; the two methods below likewise drop the call
        // if any argument is empty.
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        callBackListener.requestCheckWithUserName(userName);
    }

    public void OnResetAccount(String userName, String email) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        if (TextUtils.isEmpty(email)) {
            return;
        }

        callBackListener.requestResetWithUserName(userName, email);
    }

    public void OnChangePassward(String userName, String oldPassward, String newPassward) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        if (TextUtils.isEmpty(oldPassward)) {
            return;
        }

        if (TextUtils.isEmpty(newPassward)) {
            return;
        }

        callBackListener.requestResetWithPassword(userName, oldPassward, newPassward);
    }

    public void ToShowUrl(String url) {
        OpenUrl(url);
    }

    public boolean ToVoiceStart() {
        return ControllerOfChatSpeak.getInstance().startSpeak();
    }

    public void ToVoiceStop() {
        ControllerOfChatSpeak.getInstance().stopSpeak();
    }

    public void ToPlayVoice(String path) {
        ControllerOfChatSpeak.getInstance().playSpeak(path);
    }

    public void ToSetVolume(float fValue) {
        ControllerOfChatSpeak.getInstance().SetPlaySpeakVolume(fValue);
    }

    /**
     * Reads versionName from the package manager of Unity's current activity rather than from
     * GameCache, and returns an empty string if the lookup fails.
     */
    public String LoadNativeAppVersion() {
        PackageInfo info = null;
        try {
            info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
                    UnityPlayer.currentActivity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The index is ignored; this does the same as ToPurchaseAfresh.
     */
    public void ToPurchaseAfreshByIndex(int inIndex) {
        GooglePucharseVersion3.getInstance().afreshLastOrders();
    }

    public void ToPurchaseAfresh() {
        GooglePucharseVersion3.getInstance().afreshLastOrders();
    }

    public boolean CheckNetConnect() {
        return true;
    }

    public String OnAchivePurchaseMakesUpList() {
        return "1";
    }

}
