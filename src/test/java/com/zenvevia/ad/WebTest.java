/*
 * Tests the SDK's web pages and their JavaScript bridge inside a GameHarness. It covers the
 * floating logo and its menu, the user-center, customer-service and forgot-password pages, and the
 * handlers a page reaches through BridgeWebView. Page contents are checked by fetching the
 * WebView's last loaded URL with the same extra headers. Bridge traffic is driven by calling the
 * BridgeWebViewClient's URL hooks the way page script would, then reading the javascript: URL the
 * SDK loads back. Messages for J01, J02, J04, J05 and J52 are wrapped by app(). Results are read
 * from dialogs, listener calls, prefs and game.server's orders.
 */
package com.zenvevia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;

import com.mivonor.CZManager;
import com.mivonor.dialog.FloatWindow;
import com.mivonor.dialog.LoginDialog;
import com.mivonor.dialog.MenuPopup;
import com.mivonor.dialog.WebDialog;
import com.mivonor.utils.SdkManager;
import com.mivonor.utils.web.BridgeWebView;
import com.mivonor.utils.web.BridgeWebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private GameHarness game;

    @After
    public void close() {
        if (game != null) {
            game.close();
        }
    }

    private static BridgeWebView web(WebDialog dialog) {
        return dialog.findViewById(R.id.webView);
    }

    private static String loaded(WebDialog dialog) {
        // Robolectric records the URL without loading it, so the tests read here what the SDK
        // asked to load.
        return shadowOf(web(dialog)).getLastLoadedUrl();
    }

    /** Fetches a page the way the dialog's WebView does: its URL and headers. */
    private static String fetch(WebDialog dialog) throws Exception {
        // Spaces are escaped by hand because the loaded URL may contain them and java.net.URL
        // passes the string on as given.
        HttpURLConnection page = (HttpURLConnection) new URL(loaded(dialog).replace(" ", "%20")).openConnection();
        // Copies the headers the SDK passed along with the URL, such as the Bearer token, so the
        // server sees the request the WebView would make.
        for (Map.Entry<String, String> header : shadowOf(web(dialog)).getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = page.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page sends one message through the bridge: it signals, the SDK fetches the queue, the page returns it. */
    private void send(WebDialog dialog, String handlerName, String data, String callbackId) throws Exception {
        BridgeWebView web = web(dialog);
        BridgeWebViewClient client = (BridgeWebViewClient) shadowOf(web).getWebViewClient();
        // Step one of the bridge protocol: the page's signal URL makes the client load a
        // _fetchQueue call, which the next line asserts.
        client.shouldOverrideUrlLoading(web, "yy://__QUEUE_MESSAGE__/");
        assertEquals("javascript:WebViewJavascriptBridge._fetchQueue();", loaded(dialog));
        JSONObject message = new JSONObject().put("data", data).put("callbackId", callbackId);
        // Without a handlerName, the message goes to the bridge's default handler.
        if (handlerName != null) {
            message.put("handlerName", handlerName);
        }
        // Step two: the page's answer is a URL-encoded JSON array holding this one message, handed
        // back through the return URL the client parses.
        String queue = URLEncoder.encode(new JSONArray().put(message).toString(), "UTF-8");
        client.shouldOverrideUrlLoading(web, "yy://return/_fetchQueue/" + queue);
        // Lets work the handler posted to the main looper run before the caller inspects the
        // loaded URL.
        game.await(() -> true);
    }

    private static String app(String handler, String params) {
        // params is spliced in as raw JSON, so callers pass an object literal. handler is quoted
        // without escaping.
        return "{\"handler\":\"" + handler + "\",\"params\":" + params + "}";
    }

    private int payIvReceivers() {
        // Counts receivers for ShowPayIv on the application; closing a page through J01 must
        // remove exactly one.
        return (int) shadowOf(game.activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("ShowPayIv")).count();
    }

    private WebDialog userCenter() throws Exception {
        // Logs in first, because goUserCenter opens no page without a logged-in user.
        game.register("surfer01", "secret01");
        game.login("surfer01", "secret01");
        CZManager.goUserCenter(game.activity);
        return game.awaitDialog(WebDialog.class);
    }

    @Test
    public void floatLogoShowsAtItsPlaceHidesAndOpensTheMenuWhoseEntriesOpenThePages() throws Exception {
        game = new GameHarness();
        game.register("surfer02", "secret02");
        game.login("surfer02", "secret02");
        // Reads SdkManager's static floatWindow by reflection. After login, the logo sits at x
        // 100, y 100.
        FloatWindow window = (FloatWindow) GameHarness.field(SdkManager.class, "floatWindow");
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) window.floatView.getLayoutParams();
        assertEquals(100, place.x);
        assertEquals(100, place.y);
        CZManager.hideFloatView();
        assertEquals(View.GONE, window.floatView.getVisibility());
        CZManager.showFloatView(game.activity, 100, 100);
        assertEquals(View.VISIBLE, window.floatView.getVisibility());

        // A click on the logo opens the menu with layout_menu shown and layout_menu0 hidden; a
        // second click closes it.
        window.floatView.performClick();
        MenuPopup menu = (MenuPopup) GameHarness.field(window, "menuPopup");
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.layout_menu).getVisibility());
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.layout_menu0).getVisibility());
        // Each menu entry opens a WebDialog: the user entry opens the user center, and the service
        // entry opens contact-service in language 2.
        menu.getContentView().findViewById(R.id.iv_user).performClick();
        assertTrue(loaded(game.awaitDialog(WebDialog.class)).contains("/api/home/user-center?"));
        menu.getContentView().findViewById(R.id.iv_service).performClick();
        assertTrue(loaded(game.awaitDialog(WebDialog.class)).contains("/api/home/contact-service?language=2"));
        window.floatView.performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void userCenterLoadsItsSignedPageForTheLoggedInUserOnly() throws Exception {
        game = new GameHarness();
        CZManager.goUserCenter(game.activity);
        // Before login, the page is refused with a toast instead of a dialog.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        WebDialog center = userCenter();
        assertTrue(loaded(center), loaded(center).startsWith("http://127.0.0.1:18080/api/home/user-center?"));
        // The page never allows mixed content, and its request carries the stored access token as
        // a Bearer Authorization header.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(center).getSettings().getMixedContentMode());
        assertEquals("Bearer " + game.prefs().getString("access_token", ""),
                shadowOf(web(center)).getLastAdditionalHttpHeaders().get("Authorization"));
        String page = fetch(center);
        assertTrue(page, page.contains("surfer01") && page.contains("J05"));
    }

    @Test
    public void customerServiceAndForgotPasswordOpenTheirPages() throws Exception {
        game = new GameHarness();
        CZManager.goService(game.activity);
        WebDialog service = game.awaitDialog(WebDialog.class);
        assertTrue(fetch(service).contains("客服邮箱"));
        service.dismiss();

        // The forgot-password link sits on the login dialog. Its URL carries language 2, the
        // package name and version 2.
        game.click(game.openLogin(), R.id.tv_find_password);
        WebDialog forgot = game.awaitDialog(WebDialog.class);
        assertTrue(loaded(forgot), loaded(forgot).contains("/api/home/forgot-password?language=2&packageName=com.zenvevia.ad&version=2"));
        assertTrue(fetch(forgot).contains("找回密码"));
    }

    @Test
    public void aPageDialogClosedWithTheBackKeyCancelsThePagesCall() throws Exception {
        game = new GameHarness();
        CZManager.goService(game.activity);
        WebDialog service = game.awaitDialog(WebDialog.class);
        // JsResult is built directly so the test can see afterwards whether the confirm was
        // cancelled.
        JsResult result = new JsResult(null);
        shadowOf(web(service)).getWebChromeClient().onJsConfirm(web(service), loaded(service), "Leave?", result);
        // Pressing back on the confirm dialog must cancel the page's call rather than confirm it.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        game.await(() -> true);
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void bridgeRequestsAnswerThePageAndRepliesWaitForTheLoadedPage() throws Exception {
        game = new GameHarness();
        WebDialog center = userCenter();
        // J05 asks for api/user/verification. The answer comes before the page has finished
        // loading, so it is held as a startup message instead of being loaded.
        send(center, "JsHandlerApp", app("J05", "{\"action\":\"api/user/verification\"}"), "cb_1");
        game.await(() -> web(center).getStartupMessage().size() == 1);
        assertFalse(loaded(center).contains("cb_1"));

        BridgeWebViewClient client = (BridgeWebViewClient) shadowOf(web(center)).getWebViewClient();
        // Finishing the page flushes the held replies. The list becomes null, and the reply
        // carrying cb_1 and the user's uid is delivered through _handleMessageFromNative.
        client.onPageFinished(web(center), loaded(center));
        assertNull(web(center).getStartupMessage());
        assertTrue(loaded(center), loaded(center).startsWith("javascript:WebViewJavascriptBridge._handleMessageFromNative(")
                && loaded(center).contains("cb_1") && loaded(center).contains(game.prefs().getString("uid", "?")));
        send(center, "JsHandlerApp", app("J05", "{\"action\":\"api/user/unknown\"}"), "cb_2");
        // Once the page is loaded, replies go straight out. An unknown action still answers cb_2,
        // with the 未知接口 text.
        game.await(() -> loaded(center).contains("cb_2"));
        assertTrue(loaded(center).contains("未知接口"));
        // With no handler name, the default handler answers at once with its fixed text.
        send(center, null, "hello", "cb_3");
        assertTrue(loaded(center).contains("cb_3") && loaded(center).contains("DefaultHandler response data"));
        // A handler name that is not registered gets no answer.
        send(center, "NoSuchHandler", "hello", "cb_4");
        assertFalse(loaded(center).contains("cb_4"));
    }

    @Test
    public void bridgeClosesLogsOutAndOpensPages() throws Exception {
        game = new GameHarness();
        WebDialog center = userCenter();
        // J04 opens contact-service in a new page dialog, with its data object turned into the
        // query string.
        send(center, "JsHandlerApp", app("J04", "{\"action\":\"api/home/contact-service\",\"screen\":2,\"data\":{\"language\":\"2\"}}"), "cb_1");
        WebDialog service = game.awaitDialog(WebDialog.class);
        assertTrue(loaded(service).endsWith("/api/home/contact-service?language=2"));

        int receivers = payIvReceivers();
        // J01 closes the dialog and drops its ShowPayIv receiver, but does not log out.
        send(service, "JsHandlerApp", app("J01", "{}"), "cb_2");
        assertFalse(service.isShowing());
        assertEquals(receivers - 1, payIvReceivers());
        assertFalse(game.calls.contains("onLogout 0"));

        CZManager.goUserCenter(game.activity);
        WebDialog again = game.awaitDialog(WebDialog.class);
        // J02 closes the page, reports onLogout 0, clears the access token and shows the login
        // dialog.
        send(again, "JsHandlerApp", app("J02", "{}"), "cb_3");
        assertFalse(again.isShowing());
        assertTrue(game.calls.contains("onLogout 0"));
        assertEquals("", game.prefs().getString("access_token", ""));
        game.awaitDialog(LoginDialog.class);
    }

    @Test
    public void bridgePaymentsStartThePayJobWithThePagesOrder() throws Exception {
        game = new GameHarness();
        WebDialog center = userCenter();
        String order = "{\"money\":\"0.99\",\"product_id\":\"gem10\",\"cporder\":\"c1\",\"server_id\":\"s1\","
                + "\"server_name\":\"S1\",\"role\":\"Knight\",\"role_level\":\"3\",\"fee_type\":\"USD\"}";
        // J52 hands the page's order to the pay job: the server receives it with pay_type 12, and
        // the user center closes.
        send(center, "JsHandlerApp", app("J52", order), "cb_1");
        game.await(() -> !((Map<?, ?>) GameHarness.field(game.server, "orders")).isEmpty());
        Map<?, ?> placed = (Map<?, ?>) ((Map<?, ?>) GameHarness.field(game.server, "orders")).values().iterator().next();
        assertEquals("12", placed.get("pay_type"));
        assertEquals("gem10", placed.get("product_id"));
        assertEquals("0.99", placed.get("money"));
        assertFalse(center.isShowing());
    }
}
