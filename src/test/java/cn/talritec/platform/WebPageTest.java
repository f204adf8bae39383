package cn.talritec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.talritec.platform.util.EvpUtil;

import com.paigow.macau.tpjnew.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WebPageTest extends SdkTestBase {
    private final Contact contact = Contact.getInstance();
    /**
     * Holds each "code:result" the pay listener receives; the cases remove their entry, so a
     * second delivery would be left over.
     */
    private final List<String> payResults = new ArrayList<>();

    /**
     * Consumes the most recently started intent, or gives null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void loginAsGuest() {
        contact.ToLoginByGuest();
        unity("LoginPlatformSuccess");
    }

    /**
     * Builds the page from the intent that webMobilePay just started, so a logged-in session must
     * already exist.
     */
    private OpenPageActivity openPay() {
        contact.webMobilePay(activity, (code, result) -> payResults.add(code + ":" + result));
        return Robolectric.buildActivity(OpenPageActivity.class, nextStarted()).setup().get();
    }

    /**
     * Calls the client as the WebView would on a link; true means the client handled the link
     * itself instead of loading it.
     */
    private static boolean click(OpenPageActivity page, String url) {
        WebView web = page.findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void eachPageOpensOnItsUrlWithTheSessionOnlyWhenLoggedIn() {
        launch();
        contact.feedback(activity);
        // Before login, feedback only shows this toast, and the next line checks that no page was
        // started.
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());

        loginAsGuest();
        String session = "sessionid=" + contact.getSessionID();
        contact.webMobilePay(activity, null);
        contact.webMobilePayWithPackageID("", activity, null);
        contact.webMobilePayWithPackageID("p9", activity, null);
        contact.webMobilePayBank(activity, "30", null);
        contact.webMobilePayHistory(activity);
        contact.feedback(activity);
        // Six calls give five intents: of the first two calls, only one starts a page, on the
        // plain pay url (expected[0]).
        String[] expected = {
                EvpUtil.getHttpUrl(100) + "?" + session,
                EvpUtil.getHttpUrl(103) + "?" + session + "&packageid=p9",
                EvpUtil.getHttpUrl(102) + "?" + session + "&rdoAmount=30",
                EvpUtil.getHttpUrl(101) + "?" + session,
                EvpUtil.getHttpUrl(18) + "?" + session};
        // Walks back to front because each nextStarted() consumes the newest intent first.
        for (int i = expected.length - 1; i >= 0; i--) {
            String url = expected[i];
            Intent intent = nextStarted();
            assertEquals(OpenPageActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(url, intent.getStringExtra("url"));
        }
        assertNull(nextStarted());

        OpenPageActivity page = Robolectric.buildActivity(OpenPageActivity.class,
                new Intent().putExtra("url", expected[0])).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.web));
        assertEquals(expected[0], web.getLastLoadedUrl());
        page.findViewById(R.id.webview_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
        page.findViewById(R.id.navigation_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePayResultReachesThePayListenerOnceWhenThePageCloses() {
        launch();
        loginAsGuest();
        // Each case pairs the link's type with the code the listener gets, and msg repeats the
        // code; for example, type=failure&msg=m2 must yield "2:m2".
        String[][] cases = {{"success", "1"}, {"failure", "2"}, {"pending", "4"}};
        for (String[] c : cases) {
            OpenPageActivity page = openPay();
            assertTrue(click(page, "sccmd://PAY_RESULT/?type=" + c[0] + "&msg=m" + c[1]));
            // Finishing twice, then finding exactly one entry, shows the result is delivered once,
            // on close, not per finish.
            page.finish();
            page.finish();
            assertEquals(c[1] + ":m" + c[1], payResults.remove(0));
            assertTrue(payResults.isEmpty());
        }
        OpenPageActivity page = openPay();
        // Has no slash before "?" and a raw "%" in msg; the result delivered first is this
        // success, not the later failure, and its "%" arrives unchanged.
        click(page, "sccmd://PAY_RESULT?type=success&msg=paid%");
        click(page, "sccmd://PAY_RESULT/?type=failure&msg=late");
        page.finish();
        assertEquals("1:paid%", payResults.remove(0));
        // Ordinary http links are not intercepted, so the WebView loads them itself.
        assertFalse(click(page, "http://service.pay-backend.example/page"));
    }

    @Test
    public void anInvalidSessionLogsInAgainAndReloadsOnlyPagesOfTheStartHost() throws Exception {
        launch();
        loginAsGuest();
        OpenPageActivity page = openPay();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.web));
        String oldSession = contact.getSessionID();
        String back = "http://service.pay-backend.example/mobilepay/index";
        // The invalid-session link carries the page to return to, URL-encoded, under url.
        click(page, "sccmd://ACCOUNT_SESSION_INVALID/x?url=" + URLEncoder.encode(back, "UTF-8"));
        // The new login runs asynchronously, so the test waits for the session id to change before
        // checking the reload.
        waitFor(() -> !oldSession.equals(contact.getSessionID()));
        // The returned url has no query, so the new session is appended after "?".
        assertEquals(back + "?sessionid=" + contact.getSessionID(), web.getLastLoadedUrl());

        String loaded = web.getLastLoadedUrl();
        String session = contact.getSessionID();
        // On another host, a new login still happens, but the page is not reloaded, so the last
        // loaded url stays the same.
        click(page, "sccmd://ACCOUNT_SESSION_INVALID/x?url=" + URLEncoder.encode("http://elsewhere.example/a", "UTF-8"));
        waitFor(() -> !session.equals(contact.getSessionID()));
        assertEquals(loaded, web.getLastLoadedUrl());

        String again = contact.getSessionID();
        click(page, "sccmd://ACCOUNT_SESSION_INVALID/x?url=" + URLEncoder.encode(back + "?from=pay", "UTF-8"));
        waitFor(() -> !again.equals(contact.getSessionID()));
        // When the url already has a query, the session is appended with "&".
        assertEquals(back + "?from=pay&sessionid=" + contact.getSessionID(), web.getLastLoadedUrl());

        server.failure = -1;
        List<String> failed = new ArrayList<>();
        // Records the failure code and whether the callback ran on the main looper; "4:true"
        // expects code 4 delivered on the main thread.
        contact.loginWebview((code, type, message) -> failed.add(code + ":" + (Looper.myLooper() == Looper.getMainLooper())));
        waitFor(() -> !failed.isEmpty());
        assertEquals("4:true", failed.get(0));
    }
}
