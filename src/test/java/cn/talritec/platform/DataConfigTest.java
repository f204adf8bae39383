/*
 * Checks the data-config syncs of Contact, the version check, the saved online config and URL
 * opening. Results come from dataCalls ("index:status") and dataOf (latest data per index), which
 * the base class fills from the data listener, and from Unity messages. Tests that change the
 * server's minimumVersion or onlineConfig restore them in finally, so later tests see the
 * defaults.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

public class DataConfigTest extends SdkTestBase {
    /**
     * Contact is a singleton, so this field is the same object that every launch sets up again.
     */
    private final Contact contact = Contact.getInstance();

    @Test
    public void eachDataConfigAndTheServerListReachTheDataListenerUnderItsIndex() throws Exception {
        launch();
        // Each sync is awaited before the next starts, so each index's status-1 call is seen on
        // its own.
        for (int index : new int[] {2, 4, 5, 6}) {
            contact.syncDataConfig(index);
            waitFor(() -> dataCalls.contains(index + ":1"));
        }
        assertEquals("version 1.0.0 is out", new JSONObject(dataOf.get(2)).getString("comment"));
        assertTrue(dataOf.get(5).contains("\"AppID\":\"1002\""));
        // The data for index 5 lists an app id other than the one this app runs as.
        assertFalse(dataOf.get(5).contains("\"AppID\":\"" + contact.getAppID() + "\""));
        contact.syncServerList(true);
        waitFor(() -> dataCalls.contains("3:1"));
        assertTrue(dataOf.get(3).contains("sandbox"));

        int resRequests = server.requestsTo("/service/appresversion").size();
        // Of the two index 8 calls, only one reaches the server. The data kept for index 8 is the
        // parameter map echoed as JSON.
        contact.syncDataConfig(8);
        HashMap<String, String> res = new HashMap<>();
        res.put("res", "7");
        contact.syncDataConfig(8, res);
        waitFor(() -> dataCalls.contains("8:1"));
        assertEquals("{\"res\":\"7\"}", dataOf.get(8));
        assertEquals(resRequests + 1, server.requestsTo("/service/appresversion").size());
    }

    @Test
    public void onlyAForcedVersionAnswerShowsTheUpdateDialogAndTellsUnity() {
        launch();
        contact.checkVersionUpdate();
        waitFor(() -> dataCalls.contains("2:1"));
        // With the default minimum version, the check ends in a normal index 2 result and shows no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A minimum above the app's version 1.0.0 forces the update path.
        server.minimumVersion = "1.1.0";
        try {
            contact.checkVersionUpdate();
            assertEquals("", unity("PlatformForceUpdate"));
        } finally {
            server.minimumVersion = "1.0.0";
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the comment from the index 2 version data, and its negative button is
        // the exit-game button.
        assertEquals("version 1.0.0 is out", shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void theOnlineConfigIsSavedRestoredAtInitAndCheckOffTellsUnity() {
        launch();
        server.onlineConfig.put("check", "off");
        try {
            contact.syncDataConfig(4);
            assertEquals("", unity("PlatformOnlineConfigCheck"));
        } finally {
            server.onlineConfig.put("check", "on");
        }
        // A second launch restores the saved config, so check is still off. A fresh sync turns it
        // back on, and the on value sends Unity nothing.
        launch();
        assertTrue(contact.getOnlineConfig().isOFF("check"));
        contact.syncDataConfig(4);
        waitFor(() -> dataCalls.contains("4:1"));
        assertTrue(contact.getOnlineConfig().isON("check"));
        assertFalse(UnityPlayer.messages.toString().contains("PlatformOnlineConfigCheck"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        launch();
        contact.ToShowUrl("http://service.pay-backend.example/news");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://service.pay-backend.example/news"), intent.getData());
    }
}
