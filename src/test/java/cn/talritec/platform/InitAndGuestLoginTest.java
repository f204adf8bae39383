/*
 * Checks what launching sets up in Contact (app info, device id, time sync, account list request)
 * and how guest logins, successful or refused, reach Unity.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import cn.talritec.platform.util.EvpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

public class InitAndGuestLoginTest extends SdkTestBase {

    @Test
    public void initReadsAppInfoKeepsTheDeviceIdSyncsTimeAndAsksForAccounts() {
        // Forgetting the server time makes launch wait for a new sync, so the request time can be
        // checked to within 2 seconds and the account list request awaited.
        forgetServerTime();
        int listRequests = server.requestsTo("/account/list").size();
        launch();
        Contact contact = Contact.getInstance();
        assertEquals("1001", contact.getAppID());
        assertEquals("1.0.0", contact.getAppVersion());
        assertTrue(Math.abs(contact.getRequestTime() - System.currentTimeMillis() / 1000) <= 2);
        waitFor(() -> server.requestsTo("/account/list").size() > listRequests);

        String udid = contact.LoadNativeAppUDID();
        // The device id is 32 uppercase hex digits and stays the same across a relaunch and a
        // re-init with another app id.
        assertTrue(udid.matches("[0-9A-F]{32}"));
        launch();
        assertEquals(udid, contact.LoadNativeAppUDID());
        contact.initContact(activity, "2002", "1.0.0", "3");
        assertEquals("2002", contact.getAppID());
        assertEquals(udid, contact.LoadNativeAppUDID());
    }

    @Test
    public void guestLoginReachesUnityAndTheSavedGuestLogsInAgain() {
        forgetServerTime();
        launch();
        Contact.getInstance().ToLoginByGuest();
        // A successful login message has five fields joined by @PKPK@: field 2 is the device
        // model, field 3 the session id and field 4 is "1".
        String[] first = unity("LoginPlatformSuccess").split("@PKPK@");
        assertEquals(5, first.length);
        assertEquals(Build.MODEL, first[2]);
        assertEquals(Contact.getInstance().getSessionID(), first[3]);
        assertEquals("1", first[4]);

        Contact.getInstance().ToLoginByGuest();
        String[] second = unity("LoginPlatformSuccess").split("@PKPK@");
        // A second login reuses the saved guest, so the first two fields match, but it gets a new
        // session.
        assertEquals(first[0], second[0]);
        assertEquals(first[1], second[1]);
        assertFalse(first[3].equals(second[3]));
    }

    @Test
    public void aGuestLoginTheServerRefusesReachesUnityAsFailure() throws Exception {
        launch();
        // Writing a mode 2 encrypted password the server does not know into gdf.dt makes the next
        // guest login send it. The failure message is the server's text and code joined by @PKPK@.
        try (FileOutputStream out = activity.getApplicationContext().openFileOutput("gdf.dt", 0)) {
            out.write(EvpUtil.encrypt(2, "not-a-guest-password").getBytes());
        }
        Contact.getInstance().ToLoginByGuest();
        assertEquals("no guest with that password@PKPK@GUEST_NOT_FOUND", unity("LoginPlatformResultFailure"));
        // An HTTP 500 gives an empty failure message plus the network error toast.
        server.failure = 500;
        Contact.getInstance().ToLoginByGuest();
        assertEquals("", unity("LoginPlatformResultFailure"));
        assertEquals("网络错误，请检查网络连接", ShadowToast.getTextOfLatestToast());
    }
}
