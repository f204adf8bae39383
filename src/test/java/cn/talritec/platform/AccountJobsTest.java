/*
 * Account tests drive Contact's Unity-facing methods against the server from SdkTestBase and
 * compare the strings that unity(...) returns for a Unity method name. launch starts the SDK
 * again. server.sentMessages exposes the SMS and mail codes the server sent, and server.requestsTo
 * lists the requests made to a path. Contact is a single shared instance, so login state and
 * server choice carry over from one call to the next.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.webrequest.DataHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class AccountJobsTest extends SdkTestBase {
    private final Contact contact = Contact.getInstance();

    /**
     * Appends the last eight digits of nanoTime. For example, nanoTime 123456789012 gives
     * "alice56789012", so reruns against the same server do not collide with accounts made
     * earlier.
     */
    private static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000000L;
    }

    private static String[] loggedIn() {
        return unity("LoginPlatformSuccess").split("@PKPK@");
    }

    /**
     * Takes alternating keys and values. An odd count throws at i + 1, and a repeated key keeps
     * its last value.
     */
    private static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Command 6 asks for an SMS code. The code is then read back from the server and passed to
     * phoneReg, and the new user id is returned.
     */
    private String registerPhone(String phone) {
        contact.submitCommand(6, params("phone", phone));
        assertEquals("手机验证码获取成功，请注意查收短信@PKPK@6", unity("PlatformResultSuccess"));
        contact.phoneReg(phone, server.sentMessages.get(phone), "pw");
        return loggedIn()[0];
    }

    @Test
    public void accountLoginsRegisterLogInAgainAndRefuseAWrongPassword() {
        launch();
        String name = unique("alice");
        contact.ToLoginByAccount(name, "pw1");
        String[] first = loggedIn();
        assertEquals(name, first[1]);
        assertTrue(contact.LoginAccountWithoutRegister(name, "pw1"));
        assertEquals(first[0], loggedIn()[0]);
        contact.LoginAccountWithoutRegister(name, "wrong");
        // Checks that a wrong password is refused with PASSWORD_ERROR.
        assertEquals("wrong password@PKPK@PASSWORD_ERROR", unity("LoginPlatformResultFailure"));
        // After the refused attempt, logging in by id, and by the stored user info, still returns
        // the same account.
        assertTrue(contact.loginWithUserID(Integer.parseInt(first[0]), "pw1"));
        assertEquals(first[0], loggedIn()[0]);
        assertTrue(contact.loginWithUserInfo());
        assertEquals(first[0], loggedIn()[0]);
    }

    @Test
    public void savedAccountsPutTheLatestFirstOncePerUserAtMostFiveEncryptedAndSurviveReinit() {
        launch();
        String[] names = new String[6];
        for (int i = 0; i < names.length; i++) {
            names[i] = unique("user" + i + "x");
            contact.loginWithAccount(names[i], "pw" + i);
            loggedIn();
        }
        contact.LoginAccountWithoutRegister(names[2], "pw2");
        loggedIn();
        // Six logins push names[0] out of the five-slot list. Logging in again with names[2] moves
        // it to the front, so the order runs 2, 5, 4, 3, 1.
        String[] expected = {names[2], names[5], names[4], names[3], names[1]};
        assertEquals(5, contact.getAccountCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], contact.getAccountAt(i).getAccUserName());
        }
        String stored = contact.getAccountAt(0).accPassword;
        // The stored password differs from the plain text, yet decrypt with key 2 gives it back.
        assertNotEquals("pw2", stored);
        assertEquals("pw2", EvpUtil.decrypt(2, stored));

        // After a fresh launch, the same five rows come back in the same order.
        launch();
        assertEquals(5, contact.getAccountCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], contact.getAccountAt(i).getAccUserName());
        }
        // Slot 2 holds names[4], and logging in by id alone uses its stored password.
        assertTrue(contact.loginWithUserID(contact.getAccountAt(2).getAccUserID()));
        assertEquals(names[4], loggedIn()[1]);
    }

    @Test
    public void autoLoginTakesTheLatestSavedAccountElseAGuest() {
        launch();
        assertEquals(0, contact.getAccountCount());
        // With no saved account, autoLogin(true) still succeeds, and it does so as a guest.
        assertTrue(contact.autoLogin(true));
        loggedIn();
        assertTrue(contact.getUserInfo().isGuestAccount());
        String name = unique("bob");
        contact.loginWithAccount(name, "pw");
        String id = loggedIn()[0];
        // Once an account has logged in, autoLogin(false) picks that account.
        assertTrue(contact.autoLogin(false));
        assertEquals(id, loggedIn()[0]);
    }

    @Test
    public void theServerAccountListKeepsOneSavedRowPerUserAndItsPasswordlessEntriesAutoLogInAsAGuest() throws Exception {
        launch();
        contact.ToLoginByGuest();
        String[] guest = loggedIn();
        JSONArray list = new JSONArray().put(new JSONObject().put("UserID", guest[0]).put("UserName", guest[1]));
        // The server list entry has no password, yet autoLogin(true) logs it in.
        contact.setAccountListData(list);
        assertTrue(contact.autoLogin(true));
        assertEquals(guest[0], loggedIn()[0]);
        // Loading the same list a second time and relaunching must still leave exactly one row for
        // that user id.
        contact.setAccountListData(list);
        launch();
        int rows = 0;
        for (int i = 0; i < contact.getAccountCount(); i++) {
            rows += contact.getAccountAt(i).getAccUserID() == Integer.parseInt(guest[0]) ? 1 : 0;
        }
        assertEquals(1, rows);
        assertTrue(contact.autoLogin(false));
        assertEquals(guest[0], loggedIn()[0]);
    }

    @Test
    public void aLoginReplyWhoseUserCannotBeReadReachesUnityAsAFailure() {
        launch();
        // The reply's user object has no UserID, and it is fed straight to CallBackListener. Unity
        // gets an empty failure text, and no user info is kept.
        DataHandler reply = new DataHandler(2);
        byte[] body = "{\"isSuccess\":true,\"data\":{\"sessionID\":\"s1\",\"user\":{\"UserName\":\"x\"}}}".getBytes();
        reply.handlerMessage(body, 0, body.length);
        new CallBackListener(contact).receiveData(reply);
        assertEquals("", unity("LoginPlatformResultFailure"));
        assertNull(contact.getUserInfo());
    }

    @Test
    public void aLoginAskedBeforeTheTimeSyncGoesOutWhenTheTimeArrives() {
        launch();
        String name = unique("carol");
        contact.loginWithAccount(name, "pw");
        String id = loggedIn()[0];
        // With the server time forgotten, the login call returns false. The test still expects the
        // same id to log in, once the time sync has arrived.
        forgetServerTime();
        assertFalse(contact.LoginAccountWithoutRegister(name, "pw"));
        assertEquals(id, loggedIn()[0]);
    }

    @Test
    public void phoneRegistrationNeedsTheSmsCodeItWasSent() {
        launch();
        String phone = unique("139");
        contact.submitCommand(6, params("phone", phone));
        assertEquals("手机验证码获取成功，请注意查收短信@PKPK@6", unity("PlatformResultSuccess"));
        String code = server.sentMessages.get(phone);
        // Chooses a code sure to differ from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        contact.phoneReg(phone, code.equals("000000") ? "111111" : "000000", "pw");
        assertEquals("wrong sms code@PKPK@SMS_CODE_ERROR", unity("LoginPlatformResultFailure"));
        contact.phoneReg(phone, code, "pw");
        assertEquals(phone, loggedIn()[1]);
    }

    @Test
    public void commandsThatNeedALoginSendNothingWhileLoggedOut() {
        launch();
        // Counts the bind-phone requests before the call, so any new request would show up in the
        // comparison.
        int before = server.requestsTo("/account/bindphonesms").size();
        contact.OnBindPhoneStepGiveAuth("13900000000");
        // waitFor polls until the toast appears, since the refusal is shown as a toast and not
        // sent to Unity.
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, server.requestsTo("/account/bindphonesms").size());
    }

    @Test
    public void bindingAPhoneAndChangingThePasswordUpdateTheStoredPassword() {
        launch();
        contact.loginWithAccount(unique("dave"), "pw1");
        String id = loggedIn()[0];
        String phone = unique("137");
        contact.OnBindPhoneStepGiveAuth(phone);
        waitFor(() -> server.sentMessages.containsKey(phone));
        // Command 2 binds the phone using the SMS code and sets pw2, and the waits check that the
        // new password reaches the user info.
        contact.submitCommand(2, params("code", server.sentMessages.get(phone), "password", "pw2"));
        assertEquals("成功绑定手机号!@PKPK@2", unity("PlatformResultSuccess"));
        waitFor(() -> "pw2".equals(contact.getUserInfo().getPassword()));

        // Command 7 changes the password again. Logging in by id after relaunch shows that pw3 was
        // saved.
        contact.submitCommand(7, params("password", "pw3"));
        waitFor(() -> "pw3".equals(contact.getUserInfo().getPassword()));
        launch();
        assertTrue(contact.loginWithUserID(Integer.parseInt(id)));
        assertEquals(id, loggedIn()[0]);
    }

    @Test
    public void findingThePasswordBySmsNeedsTheRightCodeThenTheNewPasswordLogsIn() {
        launch();
        String phone = unique("136");
        String id = registerPhone(phone);
        contact.FindPasswordSmsStepAuth(phone);
        assertEquals("手机验证码获取成功，请注意查收短信@PKPK@3", unity("PlatformResultSuccess"));
        String code = server.sentMessages.get(phone);
        // A wrong code fails under result code 4, the same code the successful reset reports.
        contact.FindPasswordSms(phone, code.equals("000000") ? "111111" : "000000", "new");
        assertEquals("wrong sms code@PKPK@4", unity("PlatformResultFailure"));
        contact.FindPasswordSms(phone, code, "new");
        assertEquals("密码已重置成功，请重新登录@PKPK@4", unity("PlatformResultSuccess"));
        contact.LoginAccountWithoutRegister(phone, "new");
        assertEquals(id, loggedIn()[0]);
    }

    @Test
    public void emailBindingFindingAndResetMailsReachTheBoundAddress() {
        launch();
        String name = unique("erin");
        contact.loginWithAccount(name, "pw");
        loggedIn();
        String email = name + "@example.com";
        contact.OnBindEmail(email);
        assertEquals("邮件发送成功!@PKPK@13", unity("PlatformResultSuccess"));
        // Command 5 makes the server mail a message beginning with "reset" to the bound address.
        contact.submitCommand(5, params("email", email));
        waitFor(() -> server.sentMessages.get(email).startsWith("reset"));
        contact.OnResetPasswordEmail(email);
        assertEquals("修改密码邮件发送成功@PKPK@14", unity("PlatformResultSuccess"));
    }

    @Test
    public void accountCommandsCheckNamesOldPasswordsAndOneTimeCodes() {
        launch();
        String name = unique("frank");
        contact.loginWithAccount(name, "pw");
        loggedIn();
        contact.OnCheckUserName(name);
        // The logged-in name itself counts as taken, while the same name with a suffix is free.
        assertEquals("user name taken@PKPK@10", unity("PlatformResultFailure"));
        contact.OnCheckUserName(name + "y");
        assertEquals("该用户名可用!@PKPK@10", unity("PlatformResultSuccess"));
        contact.OnChangePassward(name, "wrong", "pw2");
        assertEquals("wrong old password@PKPK@12", unity("PlatformResultFailure"));
        contact.OnChangePassward(name, "pw", "pw2");
        assertEquals("密码修改成功!@PKPK@12", unity("PlatformResultSuccess"));
        contact.OnResetAccount(name + "z", "pw3");
        assertEquals("账号修改成功!@PKPK@11", unity("PlatformResultSuccess"));
        String code = unique("code");
        contact.submitCommand(8, params("code", code));
        // The same code is sent twice, and only the second attempt is refused as already used.
        contact.submitCommand(8, params("code", code));
        assertEquals("activation code already used@PKPK@8", unity("PlatformResultFailure"));
    }

    @Test
    public void unityGettersAnswerFromTheLoginAndServerChoice() {
        launch();
        // Before any login, the session id is an empty string and there is no user info.
        assertEquals("", contact.getSessionID());
        assertNull(contact.getUserInfo());
        contact.ToLoginByGuest();
        String[] guest = loggedIn();
        assertEquals(guest[3], contact.getSessionID());
        assertEquals(guest[0], contact.getUserInfo().getStringUserID());
        assertEquals("1.0.0", contact.LoadNativeAppVersion());
        assertEquals(contact.getAppChannel(), contact.LoadNativeAppSource());
        contact.switchServer(7);
        contact.OnCheckUserName(unique("gina"));
        unity("PlatformResultSuccess");
        java.util.List<platformserver.PlatformServer.Request> checks = server.requestsTo("/account/checkusername");
        // The last checkusername request carries serverid 7, taken from switchServer.
        assertEquals("7", checks.get(checks.size() - 1).params.get("serverid"));
        // Switched back to 1, because the server choice stays on the shared Contact.
        contact.switchServer(1);
    }
}
