/*
 * Robolectric tests that drive the game activity's account flows from end to end: password, guest,
 * Facebook and Google login, registration, binding a third-party identity to an account, notices,
 * logout and token expiry. Each test builds a GameHarness, which starts the local server and the
 * activity and records every listener call in calls and data. Screens the SDK starts for a result
 * are answered by hand through answerScreen. CZManager.destroy() sits between steps that must
 * reopen the login flow from scratch. The @After hook closes the harness so no dialog, server or
 * static SDK state reaches the next test.
 */
package com.zenvevia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.mivonor.CZManager;
import com.mivonor.dialog.AccountBindDialog;
import com.mivonor.dialog.FloatWindow;
import com.mivonor.dialog.LoginDialog;
import com.mivonor.dialog.NoticeDialog;
import com.mivonor.dialog.RegisterDialog;
import com.mivonor.dialog.WebDialog;
import com.mivonor.utils.SdkManager;
import com.mivonor.utils.database.AccountDatabase;
import com.mivonor.utils.web.BridgeWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Built per test, not per class, because the server settings differ between tests; null when
     * construction failed, which close() allows for.
     */
    private GameHarness game;

    @After
    public void close() {
        if (game != null) {
            game.close();
        }
    }

    /**
     * Rebuilds the Unity message a successful login sends, from the uid and access_token the SDK
     * stored. The "?" fallbacks cannot match a real message, so an assertion fails when either
     * value was never saved.
     */
    private String loginMessage(String method) {
        return "MySDK " + method + " " + game.prefs().getString("uid", "?") + "|" + game.prefs().getString("access_token", "?");
    }

    private View floatLogo() throws Exception {
        // floatWindow is a static field on SdkManager that is null until the first login has built
        // the logo, hence the null branch.
        FloatWindow window = (FloatWindow) GameHarness.field(SdkManager.class, "floatWindow");
        return window == null ? null : window.floatView;
    }

    @Test
    public void loginDialogLogsInShowsTheLogoAndOffersTheAccountAgain() throws Exception {
        game = new GameHarness();
        game.register("player01", "secret01");
        game.login("player01", "secret01");

        // The last call must be a successful login, not only some earlier one.
        assertEquals("onLogin 0", game.calls.get(game.calls.size() - 1));
        assertTrue(game.unityMessages().contains(loginMessage("OnLogin")));
        assertTrue(floatLogo().isAttachedToWindow());
        assertEquals(View.VISIBLE, floatLogo().getVisibility());

        // Resets the SDK's dialogs so that login() opens a fresh LoginDialog that must offer the
        // saved account again.
        CZManager.destroy();
        game.activity.login();
        LoginDialog dialog = game.awaitDialog(LoginDialog.class);
        // The name field is emptied first, so the values checked below can only have come from
        // picking the saved entry.
        game.type(dialog, R.id.et_user_name, "");
        game.click(dialog, R.id.iv_down);
        ListPopupWindow accounts = (ListPopupWindow) GameHarness.field(dialog, "accountPopup");
        assertTrue(accounts.isShowing());
        accounts.performItemClick(0);
        assertEquals("player01", ((EditText) dialog.findViewById(R.id.et_user_name)).getText().toString());
        assertEquals("secret01", ((EditText) dialog.findViewById(R.id.et_user_password)).getText().toString());
        game.click(dialog, R.id.btn_login);
        // A second "onLogin 0" makes lastIndexOf differ from indexOf; one login alone would leave
        // them equal.
        game.await(() -> game.calls.lastIndexOf("onLogin 0") > game.calls.indexOf("onLogin 0"));
        // Logging in again with the same account must not add a second row for it to the local
        // account table.
        assertEquals(1, DatabaseUtils.queryNumEntries(AccountDatabase.database, "account_table", "account = ?", new String[]{"player01"}));
    }

    @Test
    public void anUnreachableServerIsTriedThreeTimesMoreThenTheLoginFails() throws Exception {
        game = new GameHarness();
        LoginDialog dialog = game.openLogin();
        game.type(dialog, R.id.et_user_name, "player11");
        game.type(dialog, R.id.et_user_password, "secret11");
        game.server.stop();
        game.click(dialog, R.id.btn_login);
        game.await(() -> {
            // Each poll also advances the main looper's clock by three seconds, so delayed retries
            // run without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return game.calls.contains("onLogin 1");
        });
        // Three toasts mean the request was retried three times before the failure reached the
        // listener.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("网络错误，请稍后重试", game.data.get(game.data.size() - 1));
    }

    @Test
    public void loginDialogChecksItsFieldsTogglesThePasswordAndReportsAWrongPassword() throws Exception {
        game = new GameHarness();
        game.register("player02", "secret02");
        game.activity.login();
        LoginDialog dialog = game.awaitDialog(LoginDialog.class);
        EditText password = dialog.findViewById(R.id.et_user_password);

        game.click(dialog, R.id.iv_password_state);
        // Only the password variation bit is checked, since the input type also carries the text
        // class bits.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        game.click(dialog, R.id.iv_password_state);
        // Exact equality proves the second toggle cleared every variation bit, leaving plain
        // visible text.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());

        // With both fields empty, the account check fires first; the password check is reached
        // only once the name is filled in.
        game.click(dialog, R.id.btn_login);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        game.type(dialog, R.id.et_user_name, "player02");
        game.click(dialog, R.id.btn_login);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        game.type(dialog, R.id.et_user_password, "wrong-password");
        game.click(dialog, R.id.btn_login);
        game.await(() -> game.calls.contains("onLogin 1"));
        assertEquals("onLogin 1", game.calls.get(game.calls.size() - 1));
        assertTrue(game.data.get(game.data.size() - 1).toString().contains("账号或密码错误"));
        // A failed login still sends OnLogin to Unity, but with nothing after it where uid and
        // token would be.
        assertEquals("MySDK OnLogin ", game.unityMessages().get(game.unityMessages().size() - 1));
        // The dialog stays open after a wrong password so the user can try again.
        assertTrue(dialog.isShowing());
    }

    /**
     * Starts a harness of its own and reaches the register dialog through the login dialog's link,
     * so callers must not have built one.
     */
    private RegisterDialog openRegister() throws Exception {
        game = new GameHarness();
        game.click(game.openLogin(), R.id.tv_go_register);
        return game.awaitDialog(RegisterDialog.class);
    }

    @Test
    public void registerDialogChecksItsRulesOpensTheAgreementAndGoesBack() throws Exception {
        RegisterDialog register = openRegister();

        // Names shorter than six characters are refused before the password is looked at.
        game.type(register, R.id.et_user_name, "ab");
        game.type(register, R.id.et_user_password, "secret03");
        game.click(register, R.id.btn_submit);
        assertEquals("账号须为6-20位字母、数字、@或.", ShadowToast.getTextOfLatestToast());
        game.type(register, R.id.et_user_name, "player03");
        // A password with a character other than a letter or a digit is refused even at a valid
        // length.
        game.type(register, R.id.et_user_password, "bad!pass");
        game.click(register, R.id.btn_submit);
        assertEquals("密码须为6-20位字母或数字", ShadowToast.getTextOfLatestToast());

        game.click(register, R.id.tv_agreement);
        WebDialog agreement = game.awaitDialog(WebDialog.class);
        String url = shadowOf((BridgeWebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl();
        // The agreement URL points at the local server on port 18080 and carries the app's package
        // name; the url is passed as the failure message.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/api/home/protocol?packageName=com.zenvevia.ad"));
        agreement.dismiss();

        // Going back to login must show the login dialog and close the register dialog.
        game.click(register, R.id.bt_go_login);
        game.awaitDialog(LoginDialog.class);
        assertFalse(register.isShowing());
    }

    @Test
    public void registerDialogRegistersAndLogsIn() throws Exception {
        RegisterDialog register = openRegister();
        // The @ and . in this name are characters the register rules allow.
        game.type(register, R.id.et_user_name, "player04@mail.com");
        game.type(register, R.id.et_user_password, "secret04");
        game.click(register, R.id.btn_submit);

        game.await(() -> game.calls.contains("onLogin 0"));
        assertTrue(game.unityMessages().contains(loginMessage("OnLogin")));
        assertFalse(register.isShowing());
        // The registered name is saved under default_info, a file separate from user_info where
        // prefs() reads uid and token.
        assertEquals("player04@mail.com", game.activity.getSharedPreferences("default_info", 0).getString("username", ""));
        // Registration is also reported as a Facebook app event, which appears in the log under
        // the AppEvents tag.
        assertTrue(ShadowLog.getLogsForTag("AppEvents").stream()
                .anyMatch(l -> l.msg.equals("fb_mobile_complete_registration {fb_registration_method=general}")));
    }

    @Test
    public void guestButtonRegistersAGeneratedAccountAndLogsIn() throws Exception {
        game = new GameHarness();
        game.activity.login();
        LoginDialog dialog = game.awaitDialog(LoginDialog.class);
        game.click(dialog, R.id.btn_anonymity_login);

        game.await(() -> game.calls.contains("onLogin 0"));
        String account = ((EditText) dialog.findViewById(R.id.et_user_name)).getText().toString();
        // The guest button fills the name field with a generated account of exactly eight
        // lowercase letters or digits.
        assertTrue(account, account.matches("[a-z0-9]{8}"));
        assertEquals(account, game.activity.getSharedPreferences("default_info", 0).getString("username", ""));
        assertTrue(game.unityMessages().contains(loginMessage("OnLogin")));
    }

    /** Answers the sign-in screen the SDK started last, as the screen would. */
    private Intent answerScreen(String action, int resultCode, Intent result) {
        // Taking the next started intent removes it from the queue, so each call answers a
        // different screen; the action check fails the test if the SDK opened an unexpected
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // The result is delivered to the activity with the request code of the started intent, as
        // the system would.
        shadowOf(game.activity).receiveResult(started.intent, resultCode, result);
        return started.intent;
    }

    /**
     * Extras shaped like the result of a successful Facebook sign-in, with values derived from the
     * id so different ids stay distinct.
     */
    private static Intent facebookUser(String id) {
        return new Intent().putExtra("user_id", id).putExtra("access_token", "fb-token-" + id).putExtra("name", "FB " + id);
    }

    /**
     * The same for Google, under the extra names a Google sign-in result uses.
     */
    private static Intent googleUser(String id) {
        return new Intent().putExtra("id", id).putExtra("id_token", "gg-token-" + id).putExtra("display_name", "G " + id);
    }

    /**
     * The call count is taken after the click, so the await below waits for the call this sign-in
     * causes and not an earlier one. Returns the uid stored by that login.
     */
    private String thirdPartyLogin(int button, String action, Intent user) throws Exception {
        game.click(game.openLogin(), button);
        int before = game.calls.size();
        answerScreen(action, Activity.RESULT_OK, user);
        game.await(() -> game.calls.size() > before);
        assertEquals("onLogin 0", game.calls.get(game.calls.size() - 1));
        return game.prefs().getString("uid", "");
    }

    @Test
    public void facebookLoginLogsInAndACancelledScreenLogsNobodyIn() throws Exception {
        game = new GameHarness();
        game.activity.login();
        game.click(game.awaitDialog(LoginDialog.class), R.id.btn_fb_login);
        answerScreen("com.facebook.login.LOGIN", Activity.RESULT_CANCELED, new Intent());
        // The real-time sleep gives the SDK's own threads a chance to report anything; the
        // always-true await then only drains the main looper once, so a late onLogin would be
        // caught below.
        Thread.sleep(300);
        game.await(() -> true);
        assertFalse(game.calls.toString().contains("onLogin"));

        String uid = thirdPartyLogin(R.id.btn_fb_login, "com.facebook.login.LOGIN", facebookUser("100"));
        assertTrue(game.unityMessages().contains(loginMessage("OnLogin")));
        CZManager.destroy();
        // Signing in again with the same Facebook id must lead to the same account uid.
        assertEquals(uid, thirdPartyLogin(R.id.btn_fb_login, "com.facebook.login.LOGIN", facebookUser("100")));
    }

    @Test
    public void googleLoginLogsInAndAFailedSignInLogsTheFingerprint() throws Exception {
        game = new GameHarness();
        game.activity.login();
        game.click(game.awaitDialog(LoginDialog.class), R.id.btn_google_login);
        Intent screen = answerScreen("com.google.android.gms.auth.SIGN_IN", Activity.RESULT_CANCELED, new Intent());
        // The sign-in screen carries the web client id the server settings supply.
        assertEquals("stand-in-web-client-id", screen.getStringExtra("server_client_id"));
        // The second line logged under GoogleLogin is the app signing fingerprint printed when the
        // sign-in fails.
        assertTrue(ShadowLog.getLogsForTag("GoogleLogin").get(1).msg.startsWith("SHA1:"));
        assertFalse(game.calls.toString().contains("onLogin"));

        CZManager.destroy();
        thirdPartyLogin(R.id.btn_google_login, "com.google.android.gms.auth.SIGN_IN", googleUser("200"));
        assertTrue(game.unityMessages().contains(loginMessage("OnLogin")));
    }

    @Test
    public void googleLoginWithoutAWebClientIdFromTheServerShowsItsToast() throws Exception {
        // An empty google.web_client_id from the server must stop Google sign-in before any screen
        // is started.
        game = new GameHarness("google.web_client_id=");
        game.activity.login();
        game.click(game.awaitDialog(LoginDialog.class), R.id.btn_google_login);
        assertEquals("后台未配置的GoogleWebClientId", ShadowToast.getTextOfLatestToast());
        // Null here means no screen was started for a result.
        assertTrue(shadowOf(game.activity).peekNextStartedActivityForResult() == null);
    }

    /** Opens the bind dialog from the login dialog and picks an identity on the picked screen. */
    private AccountBindDialog openBind() throws Exception {
        game.activity.login();
        game.click(game.awaitDialog(LoginDialog.class), R.id.btn_login_bind);
        return game.awaitDialog(AccountBindDialog.class);
    }

    /**
     * Choice 0 picks Facebook and 1 picks Google, as the tests use them; the positive button
     * confirms the choice, and the drained looper lets the picked identity reach the dialog.
     */
    private void pick(AccountBindDialog bind, int choice, String action, Intent user) throws Exception {
        game.click(bind, R.id.btn_bind_select);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getListView().performItemClick(null, choice, choice);
        game.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        answerScreen(action, Activity.RESULT_OK, user);
        game.await(() -> true);
    }

    private void submit(AccountBindDialog bind, String account, String password, String expectedToast) throws Exception {
        game.type(bind, R.id.et_user_name, account);
        game.type(bind, R.id.et_user_password, password);
        // Clearing toasts first makes the latest toast null until this submit shows one, so the
        // await cannot match a toast from before.
        ShadowToast.reset();
        game.click(bind, R.id.btn_submit);
        game.await(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bindChecksItsFieldsAndLinksAFreeIdentity() throws Exception {
        game = new GameHarness();
        game.register("player05", "secret05");
        AccountBindDialog bind = openBind();
        // An OK result with no identity extras under request code 1; the later toast asking to
        // pick an account shows it did not count as a choice.
        shadowOf(game.activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        game.click(bind, R.id.btn_submit);
        assertEquals("账号须为6-20位字母、数字、@或.", ShadowToast.getTextOfLatestToast());
        game.type(bind, R.id.et_user_name, "player05");
        game.click(bind, R.id.btn_submit);
        assertEquals("密码须为6-20位字母或数字", ShadowToast.getTextOfLatestToast());
        game.type(bind, R.id.et_user_password, "secret05");
        game.click(bind, R.id.btn_submit);
        assertEquals("请选择要绑定的账号", ShadowToast.getTextOfLatestToast());

        pick(bind, 1, "com.google.android.gms.auth.SIGN_IN", googleUser("300"));
        assertEquals("已选择谷歌账号", ShadowToast.getTextOfLatestToast());
        // Binding the same pair twice is reported as already bound to this account; a wrong
        // password is refused regardless.
        submit(bind, "player05", "secret05", "绑定成功");
        submit(bind, "player05", "secret05", "该第三方账号已绑定此账号");
        submit(bind, "player05", "wrong-password", "账号或密码错误");

        game.login("player05", "secret05");
        String uid = game.prefs().getString("uid", "");
        CZManager.destroy();
        // The bound Google identity now signs in to player05's account, so its uid matches.
        assertEquals(uid, thirdPartyLogin(R.id.btn_google_login, "com.google.android.gms.auth.SIGN_IN", googleUser("300")));
    }

    @Test
    public void bindMovesAnIdentityLinkedToAnotherAccountOnceConfirmed() throws Exception {
        game = new GameHarness();
        // Signing in with the identity first gives it an account of its own, so the later bind
        // must move it.
        String facebookUid = thirdPartyLogin(R.id.btn_fb_login, "com.facebook.login.LOGIN", facebookUser("400"));
        game.register("player06", "secret06");
        CZManager.destroy();
        AccountBindDialog bind = openBind();
        pick(bind, 0, "com.facebook.login.LOGIN", facebookUser("400"));
        game.type(bind, R.id.et_user_name, "player06");
        game.type(bind, R.id.et_user_password, "secret06");
        game.click(bind, R.id.btn_submit);
        game.await(() -> "该第三方账号已绑定其他账号，确定改绑到当前账号吗？".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowToast.reset();
        game.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        game.await(() -> "已绑定到账号 player06".equals(ShadowToast.getTextOfLatestToast()));

        CZManager.destroy();
        String uid = thirdPartyLogin(R.id.btn_fb_login, "com.facebook.login.LOGIN", facebookUser("400"));
        // After the move the identity signs in to player06's account, not the one it made itself.
        assertFalse(uid.equals(facebookUid));
    }

    @Test
    public void bindLetsTheUserKeepTheRolesOfEitherAccount() throws Exception {
        game = new GameHarness();
        String facebookUid = thirdPartyLogin(R.id.btn_fb_login, "com.facebook.login.LOGIN", facebookUser("500"));
        // The Facebook account gets a role, so both accounts have data and the bind asks which
        // roles to keep.
        game.activity.submit("r1", "Knight", "12", "s1", "S1", "0", "", "1", "0", "0", 1);
        game.register("player07", "secret07");
        CZManager.destroy();
        AccountBindDialog bind = openBind();
        pick(bind, 0, "com.facebook.login.LOGIN", facebookUser("500"));
        game.type(bind, R.id.et_user_name, "player07");
        game.type(bind, R.id.et_user_password, "secret07");
        game.click(bind, R.id.btn_submit);
        game.await(() -> "请选择要保留的角色".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the Facebook account's role, shown as the account name, role name and level.
        assertEquals("fb_500 Knight Lv.12", roles.getListView().getAdapter().getItem(1));
        roles.getListView().performItemClick(null, 1, 1);
        ShadowToast.reset();
        game.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        // Keeping that account's roles binds to fb_500, and the later sign-in gives back the
        // original uid.
        game.await(() -> "已绑定到账号 fb_500".equals(ShadowToast.getTextOfLatestToast()));

        CZManager.destroy();
        assertEquals(facebookUid, thirdPartyLogin(R.id.btn_fb_login, "com.facebook.login.LOGIN", facebookUser("500")));
    }

    @Test
    public void noticeBeforeLoginOpensTheLoginDialogWhenClosed() throws Exception {
        // With notice.show=1 the notice comes before the login dialog, and closing it opens that
        // dialog.
        game = new GameHarness("notice.show=1");
        game.activity.login();
        NoticeDialog notice = game.awaitDialog(NoticeDialog.class);
        assertTrue(((android.widget.TextView) notice.findViewById(R.id.tv_notive)).getText().toString().contains("欢迎来到游戏"));
        game.click(notice, R.id.btn_notive_close);
        game.awaitDialog(LoginDialog.class);
    }

    @Test
    public void noticeAfterLoginShowsOnceLoggedIn() throws Exception {
        game = new GameHarness("notice.show=2");
        game.register("player08", "secret08");
        game.login("player08", "secret08");
        // With notice.show=2 the notice is the latest dialog once the login has finished.
        assertTrue(game.dialog() instanceof NoticeDialog && game.dialog().isShowing());
    }

    @Test
    public void logoutClearsTheLoginHidesTheLogoAndTheNextLoginIsASwitch() throws Exception {
        game = new GameHarness();
        game.register("player09", "secret09");
        game.login("player09", "secret09");
        game.activity.logout();
        game.await(() -> game.calls.contains("onLogout 0"));
        // Logout empties the stored access token and hides the floating logo rather than removing
        // it.
        assertEquals("", game.prefs().getString("access_token", ""));
        assertEquals(View.GONE, floatLogo().getVisibility());
        LoginDialog dialog = game.awaitDialog(LoginDialog.class);

        game.type(dialog, R.id.et_user_name, "player09");
        game.type(dialog, R.id.et_user_password, "secret09");
        game.click(dialog, R.id.btn_login);
        // A login after a logout is reported to Unity as OnSwitch, and the logo shows again.
        game.await(() -> game.unityMessages().contains(loginMessage("OnSwitch")));
        assertEquals(View.VISIBLE, floatLogo().getVisibility());
    }

    @Test
    public void anExpiredTokenIsRefreshedOrWithoutARefreshTokenLogsOut() throws Exception {
        // token.ttl=3 makes the server's tokens expire after three seconds, so the real-time
        // sleeps below outlast them.
        game = new GameHarness("token.ttl=3");
        game.register("player10", "secret10");
        game.login("player10", "secret10");
        String token = game.prefs().getString("access_token", "");
        Thread.sleep(3100);
        // A role submit with an expired token makes the SDK refresh it; a new token and a second
        // "onLogin 0" prove it, with no logout.
        game.activity.submit("r1", "Mage", "3", "s1", "S1", "0", "", "0", "0", "0", 1);
        game.await(() -> !token.equals(game.prefs().getString("access_token", "")));
        game.await(() -> game.calls.lastIndexOf("onLogin 0") > game.calls.indexOf("onLogin 0"));
        assertFalse(game.calls.contains("onLogout 0"));

        Thread.sleep(3100);
        // Without a refresh token the expired token can't be renewed, so the next request logs the
        // user out and the login dialog reopens.
        game.prefs().edit().remove("refresh_token").commit();
        game.activity.submit("r1", "Mage", "4", "s1", "S1", "0", "", "0", "0", "0", 1);
        game.await(() -> game.calls.contains("onLogout 0"));
        assertNotNull(game.awaitDialog(LoginDialog.class));
    }
}
