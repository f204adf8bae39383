/*
 * Sends the platform's account, data and payment requests and turns each reply into a callback on
 * the main thread. Request methods pass a context id and this object to VavleOfWebRquest. Later,
 * receiveData, timeoutNotify or errorNotify get the DataHandler back, switch on its context id,
 * update Contact where needed and post a Message to a main-looper Handler. handleMessage then
 * calls the login, command or data-configure listener held by Contact, or the one-shot webview
 * listener. Login and SMS or email requests that need server time first store a single pending
 * action and start a time sync; requestResumeAction replays that action when the sync reply
 * arrives.
 */
package cn.talritec.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.talritec.platform.listener.ListenerOfLoginProcess;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.LogUtil;
import cn.talritec.platform.webrequest.DataHandler;
import cn.talritec.platform.webrequest.DataListener;

import com.paigow.macau.tpjnew.R;

import java.util.HashMap;

/**
 * Acts both as the network reply listener, on whatever thread delivers replies, and as the Handler
 * callback that runs on the main thread; the two sides meet only through Messages and the shared
 * fields below.
 */
public class CallBackListener implements DataListener, Handler.Callback {
    private static final String TAG = "BackgroundTask";
    /**
     * Bound to the main looper in the constructor, so every message obtained from it is handled by
     * handleMessage on the main thread.
     */
    private Handler handler;
    private Contact contact;
    /**
     * Passed to setLoginUserInfoData for ordinary logins; it is set true in the constructor and
     * not changed in this class, while the webview login passes false instead.
     */
    private boolean saveLogindAccount;
    /**
     * The single deferred action and its arguments, set by doInitSVTime and read then cleared by
     * requestResumeAction; a new deferral overwrites both.
     */
    private HashMap<String, Object> actionParam;
    private int actionId;
    /**
     * Listener for one webview login, set by requestLoginWebview and cleared once a
     * HANDLERID_LOGIN_WEBVIEW message reaches it.
     */
    private ListenerOfLoginProcess loginTempListener;

    /**
     * Kinds of action that can wait for the time sync; ACTIONID_NULL means nothing is pending and
     * matches no case in requestResumeAction.
     */
    private static final int ACTIONID_NULL = 0x00000000;
    private static final int ACTIONID_LOGIN = 0x00000001;
    private static final int ACTIONID_GUEST_LOGIN = 0x00000002;
    private static final int ACTIONID_3SDK_LOGIN = 0x00000003;
    private static final int ACTIONID_LOGIN_MERGER = 0x00000004;
    private static final int ACTIONID_PHONE_REG_SMS = 0x00000005;
    private static final int ACTIONID_FIND_PWD_SMS = 0x00000006;
    private static final int ACTIONID_FIND_PWD_EMAIL = 0x00000007;

    /**
     * Tags sent with each request and returned by DataHandler.getContextId, which receiveData
     * switches on. Values must stay distinct, since two equal case labels would not compile; their
     * order in the list does not matter, as 0x17 and 0x18 show.
     */
    private static final int CONTEXTID_SYNCTIME = 0x00000001;
    private static final int CONTEXTID_LOGIN = 0x00000002;
    private static final int CONTEXTID_LOGIN_GUEST = 0x00000003;
    private static final int CONTEXTID_LOGIN_3SDK = 0x00000004;
    private static final int CONTEXTID_LOGIN_WEBVIEW = 0x00000005;
    private static final int CONTEXTID_LOGIN_MERGER = 0x00000006;
    private static final int CONTEXTID_PHONE_REG_SMS = 0x00000007;
    private static final int CONTEXTID_PHONE_REG = 0x00000008;
    private static final int CONTEXTID_CHANGE_PWD = 0x00000009;
    private static final int CONTEXTID_BIND_PHONE_SMS = 0x0000000A;
    private static final int CONTEXTID_BIND_PHONE = 0x0000000B;
    private static final int CONTEXTID_FIND_PWD_SMS = 0x0000000C;
    private static final int CONTEXTID_FIND_PWD = 0x0000000D;
    private static final int CONTEXTID_FIND_PWD_EMAIL = 0x0000000E;

    private static final int CONTEXTID_DATA_SERVERLIST = 0x0000000F;
    private static final int CONTEXTID_DATA_ACCOUNTLIST = 0x00000010;
    private static final int CONTEXTID_DATA_GETORDERID = 0x00000011;
    private static final int CONTEXTID_DATA_MESSAGE = 0x00000012;
    private static final int CONTEXTID_DATA_ONLINECONFIG = 0x00000013;
    private static final int CONTEXTID_DATA_APPRECOMMEND = 0x00000014;
    private static final int CONTEXTID_DATA_APPVERSION = 0x00000015;
    private static final int CONTEXTID_DATA_APPRESVERSION = 0x00000016;
    private static final int CONTEXTID_ACTIVATION_SUBMIT = 0x00000018;
    private static final int CONTEXTID_LOGIN_DUOLE = 0x00000017;
    private static final int CONTEXTID_ACTIVATION_GOOGLEPAY_NOTIFY = 0x00000019;
    private static final int CONTEXTID_CHECK_USERNAME = 0x0000001A;
    private static final int CONTEXTID_RESET_ACCOUNT = 0x0000001B;
    private static final int CONTEXTID_RESET_PASSWORD = 0x0000001C;
    private static final int CONTEXTID_BIND_EMAIL = 0x0000001D;
    private static final int CONTEXTID_RESET_PWD_EMAIL = 0x0000001E;

    /**
     * Message.what codes that receiveData and the notify methods post and handleMessage switches
     * on.
     */
    private static final int HANDLERID_TOAST = 0x00000000;
    private static final int HANDLERID_NETERROR = 0x00000001;
    private static final int HANDLERID_LOGIN = 0x00000002;
    private static final int HANDLERID_LOGIN_WEBVIEW = 0x00000003;
    private static final int HANDLERID_COMMAND = 0x00000004;
    private static final int HANDLERID_DATA_CONFIG = 0x00000005;

    /**
     * Keys for actionParam that the request methods write and requestResumeAction reads back; the
     * password, phone and email keys are written as literals at both ends and must match in the
     * same way.
     */
    private static final String HASH_KEY_SDKTYPE = "sdkType";
    private static final String HASH_KEY_PARAMS = "params";
    private static final String HASH_KEY_ACCOUNT = "account";

    /**
     * Starts with no pending action, since actionId defaults to ACTIONID_NULL, and with accounts
     * saved on login.
     */
    CallBackListener(Contact context) {
        contact = context;
        saveLogindAccount = true;
        handler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Runs on the main thread. It returns true for every what, including unknown ones, so the
     * message is treated as handled. Each listener is null-checked, so a message for a listener
     * that was never set is dropped.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLERID_TOAST: {
                // The context is read when the message is handled, not when it was posted; no
                // toast is shown if there is no cached context or the text is null or empty.
                String toast = (String) msg.obj;
                Context currentContext = GameCache.getInstance().context;
                if (currentContext != null && !TextUtils.isEmpty(toast)) {
                    Toast.makeText(currentContext, toast, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case HANDLERID_NETERROR: {
                Context currentContext = GameCache.getInstance().context;
                if (currentContext != null) {
                    // Only the toast text depends on whether arg2 is the timeout code; any other
                    // code shows the generic network error text.
                    Toast.makeText(currentContext, msg.arg2 == Consts.TIMEOUT ? R.string._98_toast_network_timeout : R.string._98_toast_network_error, Toast.LENGTH_SHORT).show();
	            }
                // The listener receives the timeout or error code itself as its result code, with
                // 0 and null in place of type and data. For example, a login request that times
                // out reaches onLoginCallBack(Consts.TIMEOUT, 0, null). Request types other than
                // the three listed get only the toast.
                int errorCode = msg.arg2;
                switch (msg.arg1) {
                    case Consts.REQUEST_LOGIN:
                        if (contact.listenerOfLoginProcess != null) contact.listenerOfLoginProcess.onLoginCallBack(errorCode, 0, null);
                        break;
                    case Consts.REQUEST_DATA:
                        if (contact.listenerOfDataConfigure != null) contact.listenerOfDataConfigure.onCallBack(errorCode, 0, null);
                        break;
                    case Consts.REQUEST_CMD:
                        if (contact.listenerOfCommand != null) contact.listenerOfCommand.onCmd(errorCode, 0, null);
                        break;
                }
            }
            break;
            case HANDLERID_LOGIN: {
                if (contact.listenerOfLoginProcess != null) {
                    // arg1 is the result, arg2 the login kind and obj the error text, which is
                    // null on success.
                    contact.listenerOfLoginProcess.onLoginCallBack(msg.arg1, msg.arg2, (String) msg.obj);
                }
            }
            break;
            case HANDLERID_LOGIN_WEBVIEW: {
                if (loginTempListener != null) {
                    loginTempListener.onLoginCallBack(msg.arg1, msg.arg2, (String) msg.obj);
                    // Cleared after one call, so a later webview reply with no new listener is
                    // dropped.
                    loginTempListener = null;
                }
            }
            break;
            case HANDLERID_COMMAND: {
                if (contact.listenerOfCommand != null) {
                    contact.listenerOfCommand.onCmd(msg.arg1, msg.arg2, (String) msg.obj);
                }
            }
            break;
            case HANDLERID_DATA_CONFIG: {
                if (contact.listenerOfDataConfigure != null) {
                    contact.listenerOfDataConfigure.onCallBack(msg.arg1, msg.arg2, (String) msg.obj);
                }
            }
            break;
        }
        return true;
    }

    @Override
    public void receiveData(DataHandler dataHandler) {

        // A null handler is ignored, so no listener is called for it.
        if (dataHandler == null) return;

        int contextId = dataHandler.getContextId();
        LogUtil.log(TAG, "contextId : " + contextId + "\ndataHandler.getResponseString()" + dataHandler.getResponseString());

        switch (contextId) {
            // Stores the server time first, then asks for the account list, which
            // requestSyncDataConfig skips when accounts are already loaded, then replays whatever
            // request was deferred behind the sync.
            case CONTEXTID_SYNCTIME: {
                GameCache.getInstance().receiveServerTime(dataHandler);
                requestSyncDataConfig(Consts.DATA_ACCOUNT_LIST, null);
                requestResumeAction();
            } break;
            case CONTEXTID_LOGIN_DUOLE:
            case CONTEXTID_LOGIN:
            case CONTEXTID_LOGIN_GUEST:
            case CONTEXTID_LOGIN_3SDK:
            case CONTEXTID_LOGIN_MERGER:
            // Every login-like reply goes to the main login listener. arg2 is LOGIN_THIRD only for
            // CONTEXTID_LOGIN_3SDK; CONTEXTID_LOGIN_DUOLE, merge and phone registration replies
            // report LOGIN_PLATFORM.
            case CONTEXTID_PHONE_REG: {
                Message message = handler.obtainMessage(HANDLERID_LOGIN);
                // setLoginUserInfoData runs before the message is sent, so the listener already
                // sees the stored user when it is called.
                if (dataHandler.isSuccess()) {
                    contact.setLoginUserInfoData(dataHandler, saveLogindAccount);
                    // A reply whose user cannot be read leaves no user, and counts as a failure.
                    message.arg1 = contact.getUserInfo() != null ? Consts.SUCCESS : Consts.FAILURE;
                } else {
                    // obj is an Object, so += concatenates as a String: a message "X" and sign "Y"
                    // give "X@PKPK@Y", which the listener can split on "@PKPK@". getErrorMsg is
                    // given a fixed login-failure text.
                    message.obj = dataHandler.getErrorMsg("登录失败");
                    message.obj += "@PKPK@" + dataHandler.getErrorSign();
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = (contextId == CONTEXTID_LOGIN_3SDK ? Consts.LOGIN_THIRD : Consts.LOGIN_PLATFORM);
                message.sendToTarget();
            } break;
            case CONTEXTID_LOGIN_WEBVIEW: {
                Message message = handler.obtainMessage(HANDLERID_LOGIN_WEBVIEW);
                if (dataHandler.isSuccess()) {
                    // Passes false so this re-login does not save the account, and unlike the
                    // login case above it reports success without checking getUserInfo.
                    contact.setLoginUserInfoData(dataHandler, false);
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("登录失败");
                    message.obj += "@PKPK@" + dataHandler.getErrorSign();
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.LOGIN_PLATFORM;
                message.sendToTarget();
            } break;
            // All command replies share one message shape: arg1 is success or failure, obj is null
            // on success or the error text otherwise, and arg2 is the Consts.CMD_ code mapped from
            // the context id below.
            case CONTEXTID_PHONE_REG_SMS:
            case CONTEXTID_BIND_PHONE_SMS:
            case CONTEXTID_BIND_PHONE:
            case CONTEXTID_FIND_PWD_SMS:
            case CONTEXTID_FIND_PWD:
            case CONTEXTID_FIND_PWD_EMAIL:
            case CONTEXTID_ACTIVATION_SUBMIT:
            case CONTEXTID_CHECK_USERNAME:
            case CONTEXTID_RESET_ACCOUNT:
            case CONTEXTID_RESET_PASSWORD:
            case CONTEXTID_BIND_EMAIL:
            case CONTEXTID_RESET_PWD_EMAIL: {
                Message message = handler.obtainMessage(HANDLERID_COMMAND);
                if (dataHandler.isSuccess()) {
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("请求失败");
                    message.arg1 = Consts.FAILURE;
                }
                switch (contextId) {
                    case CONTEXTID_PHONE_REG_SMS:
                        message.arg2 = Consts.CMD_PHONE_REG_SMS;
                        break;
                    case CONTEXTID_BIND_PHONE_SMS:
                        message.arg2 = Consts.CMD_BIND_PHONE_SMS;
                        break;
                    case CONTEXTID_BIND_PHONE: {
                        message.arg2 = Consts.CMD_BIND_PHONE;
                        // Only on success is the stored password replaced, by the password
                        // parameter sent with the bind request, before the listener is told.
                        if (dataHandler.isSuccess()) {
                            String newPwd = dataHandler.getRequestParam("password");
                            contact.updateLoginedUserPassword(newPwd);
                        }

                    } break;
                    case CONTEXTID_FIND_PWD_SMS:
                        message.arg2 = Consts.CMD_FIND_PWD_SMS;
                        break;
                    case CONTEXTID_FIND_PWD:
                        message.arg2 = Consts.CMD_FIND_PWD;
                        break;
                    case CONTEXTID_FIND_PWD_EMAIL:
                        message.arg2 = Consts.CMD_FIND_PWD_EMAIL;
                        break;
                    case CONTEXTID_ACTIVATION_SUBMIT:
                        message.arg2 = Consts.CMD_ACTIVATION_CODE;
                        break;
                    case CONTEXTID_CHECK_USERNAME:
                        message.arg2 = Consts.CMD_CHECK_USERNAME;
                        break;
                    case CONTEXTID_RESET_ACCOUNT:
                        message.arg2 = Consts.CMD_RESET_ACCOUNT;
                        break;
                    case CONTEXTID_RESET_PASSWORD:
                        message.arg2 = Consts.CMD_RESET_PASSWORD;
                        break;
                    case CONTEXTID_BIND_EMAIL:
                        message.arg2 = Consts.CMD_BIND_EMAIL;
                        break;
                    case CONTEXTID_RESET_PWD_EMAIL:
                        message.arg2 = Consts.CMD_RESET_PWD_EMAIL;
                        break;
                }
                message.sendToTarget();
            } break;
            case CONTEXTID_CHANGE_PWD: {
                Message message = handler.obtainMessage(HANDLERID_COMMAND);
                if (dataHandler.isSuccess()) {
                    // The new password comes from the request's own newpwd parameter, not from the
                    // reply, and is stored before the command listener hears of success.
                    String newPwd = dataHandler.getRequestParam("newpwd");
                    contact.updateLoginedUserPassword(newPwd);
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("密码修改失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.CMD_CHANGE_PWD;
                message.sendToTarget();
            } break;
            case CONTEXTID_DATA_ACCOUNTLIST : {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    contact.setAccountListData(dataHandler.getDataArray());
                    message.arg1 = Consts.SUCCESS;
                } else {
                    // Unlike the other data replies, failure here carries the error sign rather
                    // than the message text.
                    message.obj = dataHandler.getErrorSign();
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_ACCOUNT_LIST;
                message.sendToTarget();
            } break;
            case CONTEXTID_DATA_GETORDERID: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    // On success obj is the raw data string, which the data-configure listener
                    // receives with DATA_PAY_ORDERID.
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("获取订单失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_PAY_ORDERID;
                message.sendToTarget();
            } break;
            case CONTEXTID_DATA_MESSAGE: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("获取公告失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_MESSAGE;
                message.sendToTarget();
            } break;
            case CONTEXTID_DATA_ONLINECONFIG: {
                // Only success posts a message; a failed online-config reply updates nothing and
                // calls no listener.
                if (dataHandler.isSuccess()) {
                    contact.updateOnlineConfig(dataHandler);
                    Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                    message.arg1 = Consts.SUCCESS;
                    message.arg2 = Consts.DATA_ONLINE_CONFIG;
                    message.sendToTarget();
                }
            } break;
            case CONTEXTID_DATA_APPRECOMMEND: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("获取应用列表失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_APP_LIST;
                message.sendToTarget();
            } break;
            case CONTEXTID_DATA_APPVERSION: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("获取升级配置失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_VERSION_UPDATE;
                message.sendToTarget();
            } break;
            case CONTEXTID_DATA_SERVERLIST: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()){
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("获取服务器列表失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_SERVERLIST;
                message.sendToTarget();
            } break;
            // Uses the same failure text as the app-version reply; arg2 tells the two apart.
            case CONTEXTID_DATA_APPRESVERSION: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    message.obj = dataHandler.getErrorMsg("获取升级配置失败");
                    message.arg1 = Consts.FAILURE;
                }
                message.arg2 = Consts.DATA_RES_VERSION;
                message.sendToTarget();
            } break;
            case CONTEXTID_ACTIVATION_GOOGLEPAY_NOTIFY: {
                Message message = handler.obtainMessage(HANDLERID_DATA_CONFIG);
                if (dataHandler.isSuccess()) {
                    message.obj = dataHandler.getDataString();
                    message.arg1 = Consts.SUCCESS;
                } else {
                    // Both failure branches report FAILURE, so the listener can tell an already
                    // verified order from other failures only by comparing obj with that sign.
                    if ("GOOGLE_NOTIFY_ALREADY_SUCCESS".equals(dataHandler.getErrorSign())) {
                        // an already verified order is reported by its error sign
                        message.obj = dataHandler.getErrorSign();
                        message.arg1 = Consts.FAILURE;
                    } else {
                        message.obj = dataHandler.getErrorMsg("订单数据验证失败");
                        message.arg1 = Consts.FAILURE;
                    }
                }
                message.arg2 = Consts.DATA_GOOGLEPAY_NOTIFY;
                message.sendToTarget();
            } break;
        }
    }

    @Override
    public void timeoutNotify(DataHandler dataHandler) {

        if (dataHandler == null) return;

        // Webview login failures go to the one-shot webview listener on the main thread, with code
        // 3 for a timeout. All other requests post HANDLERID_NETERROR, with arg1 the request type
        // and arg2 3 for a timeout.
        if (dataHandler.getContextId() != CONTEXTID_LOGIN_WEBVIEW) {
            Message message = handler.obtainMessage(HANDLERID_NETERROR);
            message.arg1 = dataHandler.getRequestType();
            message.arg2 = Consts.TIMEOUT;
            message.sendToTarget();
        } else {
            handler.obtainMessage(HANDLERID_LOGIN_WEBVIEW, Consts.TIMEOUT, Consts.LOGIN_PLATFORM).sendToTarget();
        }

    }

    @Override
    public void errorNotify(DataHandler dataHandler) {

        if (dataHandler == null) return;

        // Same routing as timeoutNotify, with Consts.ERROR in place of Consts.TIMEOUT; in the
        // webview branch arg1 is ERROR, arg2 is LOGIN_PLATFORM and obj is null.
        if (dataHandler.getContextId() != CONTEXTID_LOGIN_WEBVIEW) {
            Message message = handler.obtainMessage(HANDLERID_NETERROR);
            message.arg1 = dataHandler.getRequestType();
            message.arg2 = Consts.ERROR;
            message.sendToTarget();
        } else {
            handler.obtainMessage(HANDLERID_LOGIN_WEBVIEW, Consts.ERROR, Consts.LOGIN_PLATFORM).sendToTarget();
        }

    }

    /**
     * Posts the text to the main thread, since a Toast must be shown from a looper thread; the
     * context is looked up only when the message is handled.
     */
    void toast(String content) {
        handler.obtainMessage(HANDLERID_TOAST, content).sendToTarget();
    }

    /**
     * Resolves the resource with the currently cached context and returns without a toast when
     * there is none.
     */
    void toast(int resId) {
        Context currentContext = GameCache.getInstance().context;
        if (currentContext == null) return;
        toast(currentContext.getString(resId));
    }

    /**
     * Uses ACTIONID_NULL, so nothing is replayed when the sync reply arrives; if time is already
     * synchronized, no request is sent at all.
     */
    void requestServerTime() {
        doInitSVTime(0, null);
    }

    /**
     * Returns false when server time is already synchronized, so the caller sends its request now.
     * Otherwise it stores the action and its parameters, starts a time sync (context
     * CONTEXTID_SYNCTIME) and returns true. The action is stored first, so that a quick time reply
     * finds it; requestResumeAction replays it once the time reply arrives. Only one action is
     * held, so a second deferred call before that reply replaces the first.
     */
    boolean doInitSVTime(int actionId, HashMap<String, Object> actionParam) {
        if (GameCache.getInstance().isSynchronizedTime()) {
            return false;
        }
        this.actionParam = actionParam;
        this.actionId = actionId;
        VavleOfWebRquest.requestSyncServerTime(CONTEXTID_SYNCTIME, this);
        return true;
    }

    void requestServerList(boolean comp) {
        VavleOfWebRquest.requestSyncServerList(comp, CONTEXTID_DATA_SERVERLIST, this);
	}

    /**
     * Returns false when the login is deferred behind a time sync and true when it is sent now,
     * the reverse of doInitSVTime. The deferred guest login keeps no parameters; the saved guest
     * password is read again when it is replayed.
     */
    boolean requestGuestLogin() {

        if (doInitSVTime(ACTIONID_GUEST_LOGIN, null)) return false;

        VavleOfWebRquest.requestGuestLogin(contact.getSavedGuestPassword(), CONTEXTID_LOGIN_GUEST, this);
        return true;
    }

    boolean requestAccountLogin(String account, String password) {

        // Built before the time check so the deferred action keeps its credentials; the keys must
        // match those read in requestResumeAction.
        HashMap<String, Object> loginActionParam = new HashMap<>(2);
        loginActionParam.put(HASH_KEY_ACCOUNT, account);
        loginActionParam.put("password", password);

        if (doInitSVTime(ACTIONID_LOGIN, loginActionParam)) return false;

        VavleOfWebRquest.requestLogin(account, password, CONTEXTID_LOGIN, this);
        return true;
    }

    /**
     * Same deferral pattern as requestAccountLogin, but the replay is sent as a merge with
     * CONTEXTID_LOGIN_MERGER.
     */
    boolean requestAccountMerge(String account, String password) {

        HashMap<String, Object> loginActionParam = new HashMap<>(2);
        loginActionParam.put(HASH_KEY_ACCOUNT, account);
        loginActionParam.put("password", password);

        if (doInitSVTime(ACTIONID_LOGIN_MERGER, loginActionParam)) return false;

        VavleOfWebRquest.requestLoginMerge(account, password, CONTEXTID_LOGIN_MERGER, this);
        return true;
    }

    /**
     * Sent directly, with no time-sync deferral; its reply goes through the login path with
     * LOGIN_PLATFORM.
     */
    void requestPhoneReg(String phone, String code, String password) {
        VavleOfWebRquest.requestPhoneReg(phone, code, password, CONTEXTID_PHONE_REG, this);
    }

    /**
     * Reads contact.sessionId at the time of the call; the reply arrives as a CMD_CHECK_USERNAME
     * command.
     */
    void requestCheckWithUserName(String username) {
        VavleOfWebRquest.requestCheckUserName(username, contact.sessionId, CONTEXTID_CHECK_USERNAME, this);
    }

    void requestResetWithUserName(String olduser, String newname) {
        VavleOfWebRquest.requestResetUserName(olduser, newname, contact.sessionId, CONTEXTID_RESET_ACCOUNT, this);
    }

    /**
     * Sends no session id; the reply comes back as CMD_RESET_PASSWORD.
     */
    void requestResetWithPassword(String username, String oldPassword, String newPassword) {
        LogUtil.log("resetWithPassword");
        VavleOfWebRquest.requestResetPassword(username, oldPassword, newPassword, CONTEXTID_RESET_PASSWORD, this);
    }

    /**
     * The listener is stored before the request so the reply finds it; a second call before that
     * reply replaces the first listener, which is then never called. It logs in again with the
     * stored name and password of contact.userInfo.
     */
    void requestLoginWebview(ListenerOfLoginProcess listener) {
        this.loginTempListener = listener;
        SelfData userInfo = contact.userInfo;
        VavleOfWebRquest.requestLogin(userInfo.getUserName(), userInfo.getPassword(), CONTEXTID_LOGIN_WEBVIEW, this);
    }

    /**
     * The do-while(false) body runs once, and the return inside it ends the method early. Indexes
     * not listed here, such as the server list or the pay order id, send nothing and have their
     * own request methods.
     */
    void requestSyncDataConfig(int index, HashMap<String, String> params) {

        do {
            switch (index) {
                case Consts.DATA_ACCOUNT_LIST: {
                    // Skipped while any account is loaded, so no data callback arrives in that
                    // case.
                    if (contact.getAccountCount() != 0) return;
                    VavleOfWebRquest.requestAccountList(CONTEXTID_DATA_ACCOUNTLIST, this);
                } break;
                case Consts.DATA_VERSION_UPDATE:
                    VavleOfWebRquest.requestSyncAppVersion(CONTEXTID_DATA_APPVERSION, this);
                    break;
                case Consts.DATA_ONLINE_CONFIG:
                    VavleOfWebRquest.requestSyncOnlineConfig(CONTEXTID_DATA_ONLINECONFIG, this);
                    break;
                case Consts.DATA_APP_LIST:
                    VavleOfWebRquest.requestSyncAppRecommend(CONTEXTID_DATA_APPRECOMMEND, this);
                    break;
                case Consts.DATA_MESSAGE: {
					VavleOfWebRquest.requestSyncMessage("0", CONTEXTID_DATA_MESSAGE, this);
                } break;
                case Consts.DATA_RES_VERSION:
                    // Needs a non-empty params map; otherwise nothing is sent and no callback
                    // follows.
                    if (params == null || params.isEmpty()) break;
                    VavleOfWebRquest.requestSyncAppResVersion(params, CONTEXTID_DATA_APPRESVERSION, this);
                    break;
            }
        } while (false);
    }

    /**
     * params must be non-null for every case, since each case reads it with get. Cases guarded by
     * checkLoginStatus return without calling any listener when the user is not logged in.
     */
    void requestSubmitCommand(int index, HashMap<String, String> params) {

        do {
            switch (index) {

                case Consts.CMD_BIND_PHONE_SMS: {
                    if (!contact.checkLoginStatus()) return;
					VavleOfWebRquest.requestBindphoneSms(params.get("phone"), contact.sessionId, CONTEXTID_BIND_PHONE_SMS, this);
                } break;

                case Consts.CMD_BIND_PHONE: {
                    if (!contact.checkLoginStatus()) return;
					VavleOfWebRquest.requestBindPhone(params.get("code"), params.get("password"), contact.sessionId, CONTEXTID_BIND_PHONE, this);
                } break;

                // The phone number is kept in actionParam so the SMS request can be replayed after
                // the time sync; the email reset and the registration SMS below follow the same
                // pattern.
                case Consts.CMD_FIND_PWD_SMS: {
                    String phone = params.get("phone");
                    HashMap<String, Object> actionParam = new HashMap<>(1);
                    actionParam.put("phone", phone);

                    if (doInitSVTime(ACTIONID_FIND_PWD_SMS, actionParam)) return;
                    VavleOfWebRquest.requestFindpwdSms(phone, CONTEXTID_FIND_PWD_SMS, this);
                } break;

                // Sent directly without a time sync; the reply maps to CMD_FIND_PWD.
                case Consts.CMD_FIND_PWD: {
                    VavleOfWebRquest.requestFindpwd(params.get("phone"), params.get("code"), params.get("password"), CONTEXTID_FIND_PWD, this);
                } break;

                case Consts.CMD_FIND_PWD_EMAIL: {
                    String email = params.get("email");
                    HashMap<String, Object> actionParam = new HashMap<>(1);
                    actionParam.put("email", email);

                    if (doInitSVTime(ACTIONID_FIND_PWD_EMAIL, actionParam)) return;
                    VavleOfWebRquest.requestFindpwdEmail(email, CONTEXTID_FIND_PWD_EMAIL, this);
                } break;

                case Consts.CMD_PHONE_REG_SMS: {
                    String phone = params.get("phone");
                    HashMap<String, Object> actionParam = new HashMap<>(1);
                    actionParam.put("phone", phone);

                    if (doInitSVTime(ACTIONID_PHONE_REG_SMS, actionParam)) return;
                    VavleOfWebRquest.requestPhoneRegSms(phone, CONTEXTID_PHONE_REG_SMS, this);
                } break;

                case Consts.CMD_CHANGE_PWD: {
                    if (!contact.checkLoginStatus()) return;
					// The old password is the stored one hashed with MD5 by EvpUtil; the new one
					// is passed as given, and on success receiveData stores the newpwd request
					// parameter.
					String oldPwd = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, contact.userInfo.getPassword());
                    VavleOfWebRquest.requestChangepwd(oldPwd, params.get("password"), contact.sessionId, CONTEXTID_CHANGE_PWD, this);
                } break;

                case Consts.CMD_ACTIVATION_CODE: {
                    if (!contact.checkLoginStatus()) return;
                    VavleOfWebRquest.requestSubmitActivationCode(params.get("code"), contact.sessionId, CONTEXTID_ACTIVATION_SUBMIT, this);
                } break;

                case Consts.CMD_BIND_EMAIL: {
                    if (!contact.checkLoginStatus()) return;
					VavleOfWebRquest.requestBindEmail(params.get("code"), contact.sessionId, CONTEXTID_BIND_EMAIL, this);
                } break;

                case Consts.CMD_RESET_PWD_EMAIL: {
					VavleOfWebRquest.requestResetPwdEmail(params.get("code"), contact.sessionId, CONTEXTID_RESET_PWD_EMAIL, this);
                } break;


            }
        } while (false);
    }

    /**
     * The reply reaches the data-configure listener with DATA_PAY_ORDERID, and on success the data
     * string is its obj.
     */
    void requestGetPayOrderIdV3(String extension) {
		VavleOfWebRquest.requestGooglePayOrderIdV3(extension, contact.sessionId, CONTEXTID_DATA_GETORDERID, this);
    }

    /**
     * Reads three keys from notifyParam, which must be non-null; a missing key sends null for that
     * value. The reply comes back as DATA_GOOGLEPAY_NOTIFY.
     */
    void requestVerifyPayOrderNotifyV3(HashMap<String, String> notifyParam){
        String sessionId = contact.sessionId;
		VavleOfWebRquest.requestGooglePayNotifyV3(notifyParam.get("purchaseData"), notifyParam.get("signatureData"), notifyParam.get("developerPayload"), sessionId, CONTEXTID_ACTIVATION_GOOGLEPAY_NOTIFY, this);
    }

    /**
     * Called only from the time-sync reply. Each case resends the stored request with its usual
     * context id, so its reply is handled like a direct request. Cases that need arguments send
     * nothing when actionParam is null or empty.
     */
    private void requestResumeAction() {
        switch (actionId) {
            case ACTIONID_LOGIN: {
                if (actionParam != null && !actionParam.isEmpty())
					VavleOfWebRquest.requestLogin((String) actionParam.get(HASH_KEY_ACCOUNT), (String) actionParam.get("password"), CONTEXTID_LOGIN, this);
            } break;

            case ACTIONID_3SDK_LOGIN: {
                if (actionParam != null && !actionParam.isEmpty()) {
                    Integer sdkType = (Integer) actionParam.get(HASH_KEY_SDKTYPE);
                    HashMap<String, String> params = (HashMap<String, String>) actionParam.get(HASH_KEY_PARAMS);

                }
            } break;

            case ACTIONID_GUEST_LOGIN:
				// Reads the saved guest password at replay time, not at the time of the original
				// call.
				VavleOfWebRquest.requestGuestLogin(contact.getSavedGuestPassword(), CONTEXTID_LOGIN_GUEST, this);
                break;

            case ACTIONID_LOGIN_MERGER: {
                if (actionParam != null && !actionParam.isEmpty())
					VavleOfWebRquest.requestLoginMerge((String) actionParam.get(HASH_KEY_ACCOUNT), (String) actionParam.get("password"), CONTEXTID_LOGIN_MERGER, this);
            } break;

            case ACTIONID_PHONE_REG_SMS: {
				if (actionParam != null && !actionParam.isEmpty()) VavleOfWebRquest.requestPhoneRegSms((String) actionParam.get("phone"), CONTEXTID_PHONE_REG_SMS, this);
            } break;

            case ACTIONID_FIND_PWD_SMS: {
				if (actionParam != null && !actionParam.isEmpty()) VavleOfWebRquest.requestFindpwdSms((String) actionParam.get("phone"), CONTEXTID_FIND_PWD_SMS, this);
            } break;

            case ACTIONID_FIND_PWD_EMAIL: {
                if (actionParam != null && !actionParam.isEmpty()) VavleOfWebRquest.requestFindpwdEmail((String) actionParam.get("email"), CONTEXTID_FIND_PWD_EMAIL, this);
            } break;

        }
        // Cleared after every resume, including when nothing was sent, so a later sync reply
        // replays nothing.
        actionParam = null;
        actionId = ACTIONID_NULL;
    }
}
