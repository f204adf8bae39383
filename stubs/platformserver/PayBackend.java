/*
 * Stand-in for the pay server's Google Play endpoints (the pay server is not rebuilt here), at the
 * fixed URLs the SDK names. submit issues an order id for a logged-in session and a package id;
 * notify verifies a purchase whose obfuscatedAccountId (the order id the billing flow was given)
 * is an order submit issued, once per order. PlatformServer calls it under its own lock.
 */
package platformserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class PayBackend {
    private final PlatformServer server;
    /** The Google order id of each issued order, null until the order is verified. */
    private final Map<String, String> orders = new HashMap<>();

    PayBackend(PlatformServer server) {
        this.server = server;
    }

    JSONObject route(String path, Map<String, String> p) throws JSONException {
        return path.endsWith("/submit") ? submit(p) : notify(p);
    }

    private JSONObject submit(Map<String, String> p) throws JSONException {
        PlatformServer.User user = server.userOfSession(p.get("sessionid"));
        if (user == null) {
            return PlatformServer.failure("ACCOUNT_SESSION_INVALID", "session invalid");
        }
        String packageId = p.get("packageid");
        if (packageId == null) {
            return PlatformServer.failure("PACKAGE_NOT_FOUND", "no package id");
        }
        String orderId = "GP" + user.id + "P" + packageId + "N" + (orders.size() + 1);
        orders.put(orderId, null);
        JSONObject data = new JSONObject();
        data.put("OrderID", orderId);
        return PlatformServer.success(data);
    }

    private JSONObject notify(Map<String, String> p) throws JSONException {
        JSONObject purchase = new JSONObject(p.getOrDefault("purchasedata", "{}"));
        String orderId = purchase.optString("obfuscatedAccountId");
        if (!orders.containsKey(orderId)) {
            return PlatformServer.failure("GOOGLE_ORDER_NOT_FOUND", "no such order");
        }
        if (orders.get(orderId) != null) {
            return PlatformServer.failure("GOOGLE_NOTIFY_ALREADY_SUCCESS", "order already verified");
        }
        orders.put(orderId, purchase.getString("orderId"));
        JSONObject data = new JSONObject();
        data.put("OrderID", orderId);
        data.put("GoogleOrderID", orders.get(orderId));
        return PlatformServer.success(data);
    }
}
