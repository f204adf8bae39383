/*
 * Runs the Google Play purchase path of the pay module end to end against the test server and the
 * test BillingClient. payNextPurchase and failNextConsume on that client decide how the next
 * purchase ends. Each test restarts with the module's static instance cleared and logs in as
 * guest, so the first purchase opens a sign-in screen, which signIn answers. Outcomes are read
 * from the data listener's log lines (index 7 for an issued order, 9 for a verified one) and from
 * submit and notify requests recorded by the server.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import cn.talritec.platform.pay.GooglePucharseVersion3;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import platformserver.PlatformServer.Request;

public class GooglePurchaseTest extends SdkTestBase {
    private static final String SUBMIT = "/mobilepay/googlev3/submit";
    private static final String NOTIFY = "/mobilepay/googlev3/notify";
    /**
     * Log items already returned, compared by identity, so two identical lines still count as two
     * separate results.
     */
    private final Set<Object> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Each test starts as a fresh game process: the pay module not initialised, a guest logged in. */
    @Before
    public void startGameAsGuest() throws Exception {
        restartGame();
        Contact.getInstance().ToLoginByGuest();
        unity("LoginPlatformSuccess");
    }

    private void restartGame() throws Exception {
        // Clearing the static instance by reflection leaves the module uninitialised, so the next
        // purchase goes through sign-in again, as in a new process.
        Field instance = GooglePucharseVersion3.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        launch();
    }

    /** Answers the sign-in screen the start activity opened, signed in or not. */
    private void signIn(boolean signedIn) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Checking the request code makes sure the next started activity is the sign-in screen and
        // not some other request.
        assertEquals(9001, request.requestCode);
        Intent result = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, "player@example.com");
        shadowOf(activity).receiveResult(request.intent,
                signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, signedIn ? result : null);
        // Idling the main looper runs the callbacks that the sign-in result posts before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data the data listener got, not yet taken, for a result (1 ok, 2 failed) of an index. */
    private String dataListenerGot(int result, int index) {
        // Log lines read "onDataConfigureResult:", the result, three spaces, the index, three
        // spaces, then the data; only the data part is returned.
        String prefix = "onDataConfigureResult:" + result + "   " + index + "   ";
        String[] data = new String[1];
        waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("=== ToolOfDataConfigure")) {
                // taken.add is false for an item already used, so repeated waits for the same
                // result and index return successive lines.
                if (item.msg.startsWith(prefix) && taken.add(item)) {
                    data[0] = item.msg.substring(prefix.length());
                    return true;
                }
            }
            return false;
        });
        return data[0];
    }

    private String orderId() throws Exception {
        // The index 7 data is a JSON object whose OrderID is the order the server issued for this
        // purchase.
        return new JSONObject(dataListenerGot(1, 7)).getString("OrderID");
    }

    private List<Request> notifiesOf(String order) {
        List<Request> list = server.requestsTo(NOTIFY);
        list.removeIf(r -> !r.params.get("purchasedata").contains("\"" + order + "\""));
        return list;
    }

    /** A paid purchase whose consume failed: the store still owns it and the server was not told. */
    private String leaveAPaidPurchaseOwned() throws Exception {
        // The consume fails, so the purchase stays owned by the store, and the order id is
        // returned for later checks.
        BillingClient.failNextConsume();
        BillingClient.payNextPurchase();
        Contact.getInstance().ToPurchase(2, 0, "gold_10");
        signIn(true);
        return orderId();
    }

    @Test
    public void aPaidPurchaseRunsFromSignInToAVerifiedOrder() throws Exception {
        BillingClient.payNextPurchase();
        Contact.getInstance().ToPurchase(3, 0, "gold_100");
        signIn(true);
        assertEquals("登陸Google Play成功", ShadowToast.getTextOfLatestToast());
        String order = orderId();
        List<Request> submits = server.requestsTo(SUBMIT);
        // The newest submit is the one this purchase sent, carrying the package id and the current
        // session.
        Request submit = submits.get(submits.size() - 1);
        assertEquals("3", submit.params.get("packageid"));
        assertEquals(Contact.getInstance().getSessionID(), submit.params.get("sessionid"));

        JSONObject verified = new JSONObject(dataListenerGot(1, 9));
        assertEquals(order, verified.getString("OrderID"));
        Request notify = notifiesOf(order).get(0);
        JSONObject purchase = new JSONObject(notify.params.get("purchasedata"));
        assertEquals("gold_100", purchase.getString("productId"));
        // The notify's developerPayload is the issued order id. This links the store purchase to
        // the order, and the verified data's GoogleOrderID is the store's own orderId from the
        // purchase data.
        assertEquals(order, notify.params.get("developerPayload"));
        assertEquals(purchase.getString("orderId"), verified.getString("GoogleOrderID"));
    }

    @Test
    public void anUnpaidPurchaseEndsInTheCancelToastAndPaysNothing() throws Exception {
        Contact.getInstance().ToPurchase(3, 0, "gold_100");
        signIn(true);
        orderId();
        // Without payNextPurchase, an order is still issued, but the store purchase ends unpaid: a
        // progress dialog was shown and the cancel toast follows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("用戶取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreVerifiesAPurchaseLeftFromBeforeWithoutANewOrder() throws Exception {
        String order = leaveAPaidPurchaseOwned();
        // After the restart the module is uninitialised again, so restoring by index 0 needs
        // sign-in and then verifies the owned purchase under its first order.
        restartGame();
        int submits = server.requestsTo(SUBMIT).size();
        Contact.getInstance().ToPurchaseAfreshByIndex(0);
        signIn(true);
        assertEquals(order, new JSONObject(dataListenerGot(1, 9)).getString("OrderID"));
        assertEquals(1, notifiesOf(order).size());
        // The submit count is unchanged, so restoring issues no new order.
        assertEquals(submits, server.requestsTo(SUBMIT).size());
    }

    @Test
    public void aFailedSignInSetsUpNoBilling() {
        Contact.getInstance().ToPurchase(3, 0, "gold_100");
        signIn(false);
        // A refused sign-in shows neither a toast nor a progress dialog.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // still not initialised: the next purchase asks for sign-in again
        Contact.getInstance().ToPurchase(3, 0, "gold_100");
        signIn(false);
    }

    @Test
    public void aPurchaseLeftFromBeforeIsVerifiedOnTheNextPurchase() throws Exception {
        String left = leaveAPaidPurchaseOwned();
        // The module is still initialised from the earlier purchase, so there is no sign-in here.
        // The new purchase gets its own order, while the owned one is verified with exactly one
        // notify.
        Contact.getInstance().ToPurchase(5, 0, "gem_5");
        String order = orderId();
        assertFalse(left.equals(order));
        assertEquals(left, new JSONObject(dataListenerGot(1, 9)).getString("OrderID"));
        assertEquals(1, notifiesOf(left).size());
    }

    @Test
    public void theServerVerifiesAnIssuedOrderOnlyOnce() throws Exception {
        BillingClient.payNextPurchase();
        Contact.getInstance().ToPurchase(3, 0, "gold_100");
        signIn(true);
        dataListenerGot(1, 9);
        List<Request> notifies = server.requestsTo(NOTIFY);
        Request first = notifies.get(notifies.size() - 1);
        HashMap<String, String> again = new HashMap<>();
        again.put("purchaseData", first.params.get("purchasedata"));
        again.put("developerPayload", first.params.get("developerPayload"));
        // The map uses the keys purchaseData and developerPayload. Resending the first notify's
        // values makes the server answer with failure result 2 and GOOGLE_NOTIFY_ALREADY_SUCCESS.
        Contact.getInstance().verifyPayOrderNotifyV3(again);
        assertEquals("GOOGLE_NOTIFY_ALREADY_SUCCESS", dataListenerGot(2, 9));
    }
}
