/*
 * Exercises the SDK's paying and promotion flows through a GameHarness. Each test builds one with
 * optional settings, registers and logs buyers in, and calls pay, activityPay or a role submit on
 * the game activity. It then checks the dialogs shown, the listener calls in game.calls, the local
 * order_table, and the accounts and orders read by reflection from game.server. The Google Play
 * tests bind a PlayStoreStandIn and give the game a fresh RSA public key. They complete purchases
 * signed with either the matching private key or a foreign one.
 */
package com.zenvevia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.mivonor.common.HttpRequestHelper;
import com.mivonor.common.RequestParams;
import com.mivonor.dialog.ActivityDialog;
import com.mivonor.dialog.LoginDialog;
import com.mivonor.dialog.WebDialog;
import com.mivonor.utils.database.DatabaseHelper;
import com.mivonor.utils.web.BridgeWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private GameHarness game;

    @After
    public void close() {
        // A test that throws before creating its harness leaves the field null; the guard keeps
        // the hook from hiding that failure behind a NullPointerException.
        if (game != null) {
            game.close();
        }
    }

    /**
     * Makes a fresh 1024-bit key pair on each call. completePurchase signs with the private half,
     * so a purchase matches the key given to the game only when both halves come from the same
     * call.
     */
    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** Starts the game with the app's Google Play key, binds the store stand-in and logs a buyer in. */
    private PlayStoreStandIn loggedInBuyer(KeyPair appKey, String account, String password) throws Exception {
        // The setting carries the Base64 of the public key's X.509 encoding, which is the form
        // getEncoded returns for RSA keys.
        game = new GameHarness("google.play_key=" + Base64.getEncoder().encodeToString(appKey.getPublic().getEncoded()));
        PlayStoreStandIn store = game.bindPlayStore();
        game.register(account, password);
        game.login(account, password);
        return store;
    }

    private void pay(String productId) {
        // The order arguments are fixed: product name Gems, 199, price string 1.99, role r1 Knight
        // at level 10, and server s1. Only the product id varies between tests.
        game.activity.pay(productId, "Gems", 199, "1.99", "r1", "Knight", "10", "0", "1", "", "s1", "S1", "ext", "");
    }

    private void activityPay() {
        // Same shape as pay, but goes through activityPay with promo_pack at 4.99. The promotion's
        // pay button later sends exactly this product and price to the server.
        game.activity.activityPay("promo_pack", "Pack", 499, "4.99", "r1", "Knight", "10", "0", "2", "", "s1", "S1", "e", "");
    }

    private long activityDialogs() {
        // Counts every ActivityDialog shown since the test began, open or dismissed, so repeated
        // checks measure how often the promotion has appeared.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ActivityDialog).count();
    }

    /** The role r1 the server keeps for the user with that uid. */
    private Map<?, ?> serverRole(String uid) {
        // Scans the server's accounts by reflection and matches on the stored uid, because the
        // test only knows the uid kept in the game's prefs.
        for (Object account : ((Map<?, ?>) GameHarness.field(game.server, "accounts")).values()) {
            if (uid.equals(GameHarness.field(account, "uid"))) {
                Object role = ((Map<?, ?>) GameHarness.field(account, "roles")).get("r1");
                // An account without role r1 yields an empty map. Callers polling
                // get("role_level") then see null instead of failing while the upload is still in
                // flight.
                return role == null ? Map.of() : (Map<?, ?>) role;
            }
        }
        // An unknown uid also gives an empty map; this includes the empty string that upload reads
        // from prefs when nobody is logged in.
        return Map.of();
    }

    /** Uploads role r1 at that level and waits for the server to keep it, and a little beyond. */
    private void upload(String level) throws InterruptedException {
        // The argument order matches the later checks: the level lands in the server role's
        // role_level, and the "2" lands in its vip_level.
        game.activity.submit("r1", "Knight", level, "s1", "S1", "0", "", "2", "0", "0", 1);
        String uid = game.prefs().getString("uid", "");
        // Polls until the server's r1 carries exactly this level, so a level 2 upload is not
        // mistaken for the earlier level 1.
        game.await(() -> level.equals(serverRole(uid).get("role_level")));
        // The sleep and the second await, whose condition is already true, give the game time and
        // another pass after the role is kept. This lets a promotion triggered by this upload
        // appear before the caller counts dialogs.
        Thread.sleep(300);
        game.await(() -> true);
    }

    private Map<String, Map<String, String>> serverOrders() {
        // Each value is one order's string fields, as the tests read product_id, money and paid
        // from it.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> orders = (Map<String, Map<String, String>>) GameHarness.field(game.server, "orders");
        return orders;
    }

    @Test
    public void roleUploadKeepsTheRoleAndShowsThePromotionWhosePayButtonPaysTheGameOrder() throws Exception {
        game = new GameHarness();
        game.register("buyer01", "secret01");
        game.login("buyer01", "secret01");
        activityPay();
        upload("10");

        ActivityDialog promotion = game.awaitDialog(ActivityDialog.class);
        Map<?, ?> role = serverRole(game.prefs().getString("uid", ""));
        assertEquals("Knight", role.get("role_name"));
        assertEquals("2", role.get("vip_level"));
        GridView goods = promotion.findViewById(R.id.goods_gv);
        assertEquals(2, goods.getAdapter().getCount());
        // The activity-time label must read month/day~month/day, with any digits.
        assertTrue(((TextView) promotion.findViewById(R.id.tv_activity_act_time)).getText().toString().matches("活動時間：\\d+月\\d+日~\\d+月\\d+日"));
        // Awaited rather than read once: a label starting 47:59: shows the countdown is running
        // and is within its first minute below 48 hours.
        game.await(() -> ((TextView) promotion.findViewById(R.id.tv_activity_rem_time)).getText().toString().startsWith("剩餘時間：47:59:"));

        game.click(promotion, R.id.btn_activity_pay);
        // Paying is asynchronous. This test places no other order, so the first order on the
        // server is the one the button sent.
        game.await(() -> !serverOrders().isEmpty());
        Map<String, String> order = serverOrders().values().iterator().next();
        assertEquals("promo_pack", order.get("product_id"));
        assertEquals("4.99", order.get("money"));
        assertFalse(promotion.isShowing());
        assertFalse(ShadowToast.showedToast("hahha"));
    }

    @Test
    public void thePromotionIsAskedForOnTheFirstUploadOfEachNewUserAndItsCountdownEndsIt() throws Exception {
        // promotion.seconds=2 shortens the promotion so that its countdown closes the dialog
        // within the test.
        game = new GameHarness("promotion.seconds=2");
        game.register("buyer02", "secret02");
        game.register("buyer03", "secret03");
        activityPay();
        game.login("buyer02", "secret02");
        upload("1");
        ActivityDialog promotion = game.awaitDialog(ActivityDialog.class);
        // The dialog closing by itself is the countdown ending it.
        game.await(() -> !promotion.isShowing());
        // A second upload by the same user must not ask for the promotion again, so the count
        // stays at 1.
        upload("2");
        assertEquals(1, activityDialogs());

        // After logout, buyer03 is a new user here, so that user's first upload shows the
        // promotion a second time.
        game.activity.logout();
        game.login("buyer03", "secret03");
        upload("1");
        game.await(() -> activityDialogs() == 2);
        upload("2");
        assertEquals(2, activityDialogs());
    }

    @Test
    public void theRemindToggleKeepsThePromotionHiddenForTheDay() throws Exception {
        game = new GameHarness();
        game.register("buyer04", "secret04");
        game.register("buyer05", "secret05");
        activityPay();
        game.login("buyer04", "secret04");
        upload("1");
        ActivityDialog promotion = game.awaitDialog(ActivityDialog.class);
        // Each click flips open_activity between "0" and "1". Three clicks leave it at "0", and
        // buyer05's first upload honours that by showing nothing.
        game.click(promotion, R.id.iv_activity_remind);
        assertEquals("0", game.prefs().getString("open_activity", ""));
        game.click(promotion, R.id.iv_activity_remind);
        assertEquals("1", game.prefs().getString("open_activity", ""));
        game.click(promotion, R.id.iv_activity_remind);
        game.click(promotion, R.id.btn_activity_close);

        game.login("buyer05", "secret05");
        upload("1");
        // Still 1: the saved toggle suppressed the promotion for the second user's first upload.
        assertEquals(1, activityDialogs());
    }

    @Test
    public void payWithDefaultOneOpensTheSignedWebPayPage() throws Exception {
        // With payment.default=1, pay opens the web payment page in a WebDialog instead of the
        // Google Play path.
        game = new GameHarness("payment.default=1");
        game.register("buyer06", "secret06");
        game.login("buyer06", "secret06");
        pay("gem100");
        WebDialog page = game.awaitDialog(WebDialog.class);
        String url = shadowOf((BridgeWebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/api/showWeb?"));
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("gem100") && html.contains("J51"));
        }
    }

    @Test
    public void googlePlayPurchaseIsCheckedByTheServerAndReportedPaid() throws Exception {
        // This key pair both signs the purchase and, through loggedInBuyer, is the key the game
        // was given, so the purchase's signature matches.
        KeyPair appKey = rsa();
        PlayStoreStandIn store = loggedInBuyer(appKey, "buyer07", "secret07");
        pay("gem100");

        // Waits for the SDK to start the buy screen from the PendingIntent for a result.
        game.await(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult buy = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(PlayStoreStandIn.ACTION_BUY, buy.intent.getAction());
        assertEquals("gem100", buy.intent.getStringExtra("sku"));
        // Before the store answers, checkout is logged under AppEvents with price 1.99, and the
        // listener has heard no onPay.
        assertTrue(ShadowLog.getLogsForTag("AppEvents").stream().anyMatch(l -> l.msg.startsWith("fb_mobile_initiated_checkout 1.99")));
        assertFalse(game.calls.toString().contains("onPay"));

        // 1001 is the request code the result is delivered under. completePurchase records the
        // purchase as owned and returns the signed data the buy screen gives back.
        shadowOf(game.activity).callOnActivityResult(1001, Activity.RESULT_OK, store.completePurchase(appKey.getPrivate()));
        game.await(() -> game.calls.contains("onPay 0"));
        assertTrue(game.unityMessages().contains("MySDK OnPay "));
        // Once the server confirms, the local order row is gone, the server marks the order paid,
        // and the purchase is consumed, so the store owns nothing.
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.database, "order_table"));
        assertEquals("1", serverOrders().values().iterator().next().get("paid"));
        assertEquals(0, owned(store));
    }

    private int owned(PlayStoreStandIn store) {
        // Counts the purchases the store still holds. consumePurchase removes them, so 0 means the
        // game consumed each one.
        return store.getPurchases(3, "com.zenvevia.ad", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void anUnconsumedPurchaseIsConsumedBeforeAnotherIsBought() throws Exception {
        KeyPair appKey = rsa();
        PlayStoreStandIn store = loggedInBuyer(appKey, "buyer09", "secret09");
        // A purchase completed straight on the store, with no game order behind it, leaves one
        // owned gem100 before pay is called.
        store.getBuyIntent(3, "com.zenvevia.ad", "gem100", "inapp", "earlier");
        store.completePurchase(appKey.getPrivate());
        pay("gem100");
        // pay must consume that leftover first; at the moment it is gone, no buy screen has been
        // started.
        game.await(() -> owned(store) == 0);
        assertTrue(shadowOf(game.activity).peekNextStartedActivityForResult() == null);
    }

    @Test
    public void aPurchaseTheServerRejectsIsReportedFailedAndResentEachMinute() throws Exception {
        // The game's key comes from one rsa() call and the purchase below is signed by another, so
        // its signature does not match.
        PlayStoreStandIn store = loggedInBuyer(rsa(), "buyer08", "secret08");
        pay("gem100");
        game.await(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);

        Intent forged = store.completePurchase(rsa().getPrivate());
        shadowOf(game.activity).callOnActivityResult(1001, Activity.RESULT_OK, forged);
        game.await(() -> game.calls.contains("onPay 1"));
        assertTrue(game.unityMessages().contains("MySDK OnPay failed"));
        // The failed order stays in order_table and the purchase stays unconsumed, which keeps it
        // available to resend.
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.database, "order_table"));
        assertEquals(1, owned(store));
        // a failure reply that reads "success" (the unknown path echoed) keeps the order
        List<String> answer = new ArrayList<>();
        HttpRequestHelper.sendRequest("api/pay/success", false, new RequestParams(), game.answerInto(answer));
        game.await(() -> !answer.isEmpty());
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.database, "order_table"));

        // Advancing the main looper's clock by 61 seconds lets the once-a-minute resend fire. A
        // second "onPay 1" makes lastIndexOf exceed indexOf, for example 7 against 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        game.await(() -> game.calls.lastIndexOf("onPay 1") > game.calls.indexOf("onPay 1"));
        // After the resend, the server still holds the order as unpaid.
        assertEquals("0", serverOrders().values().iterator().next().get("paid"));
    }

    @Test
    public void aPurchaseScreenClosedWithoutAnswerSendsNoOrder() throws Exception {
        loggedInBuyer(rsa(), "buyer10", "secret10");
        pay("gem100");
        game.await(() -> shadowOf(game.activity).peekNextStartedActivityForResult() != null);
        // A cancelled result with no data must not leave an order in the table.
        shadowOf(game.activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        // Gives the result's handling a pass before the rows are counted.
        game.await(() -> true);
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.database, "order_table"));
    }

    @Test
    public void payOrRoleUploadWithoutLoginLogsOutToTheLoginUi() throws Exception {
        game = new GameHarness();
        // This harness has no login, so paying makes the SDK report onLogout 0 and show the login
        // dialog.
        pay("gem100");
        game.await(() -> game.calls.contains("onLogout 0"));
        LoginDialog login = game.awaitDialog(LoginDialog.class);
        login.dismiss();

        // Cleared so that the next onLogout 0 can only come from the role submit, not from the
        // earlier pay.
        game.calls.clear();
        game.activity.submit("r1", "Knight", "1", "s1", "S1", "0", "", "0", "0", "0", 1);
        game.await(() -> game.calls.contains("onLogout 0"));
        game.awaitDialog(LoginDialog.class);
    }
}
