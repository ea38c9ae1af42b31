/*
 * Robolectric tests for the SDK's Facebook app events, debug logging of server answers, Facebook
 * share screens and their callbacks, the exit prompt, and what CZManager.destroy() and the
 * activity's own destruction reset. Results are read from the shadow log by tag, from the share
 * intents the activity starts for a result, and from the listener calls the harness records.
 */
package com.zenvevia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mivonor.CZManager;
import com.mivonor.dialog.LoginDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FacebookExitTest {
    private GameHarness game;

    @After
    public void close() {
        // Debug mode is static on CZManager and would otherwise stay on for later tests.
        CZManager.setDebugMode(false);
        if (game != null) {
            game.close();
        }
    }

    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Takes the next screen started for a result, which removes it from the queue, and fails
     * unless it is the Facebook share screen.
     */
    private Intent shareScreen() {
        ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.share.SHARE", started.intent.getAction());
        return started.intent;
    }

    @Test
    public void gameEventsAreLoggedWithTheirParameters() throws Exception {
        game = new GameHarness();
        // Entry 0 is the app activation event logged while the harness starts, so the events below
        // begin at index 1.
        assertEquals("fb_mobile_activate_app 1.0 {}", logs("AppEvents").get(0));
        CZManager.unlockAchievementEvent(game.activity, "7", "30", "dragon slain");
        CZManager.reachLevel(game.activity, "8", "40", "castle");
        CZManager.adClickEvent(game.activity, "banner");
        List<String> events = logs("AppEvents");
        assertEquals("fb_mobile_achievement_unlocked {_valueToSum=30, fb_description=dragon slain, fb_level=7}", events.get(1));
        assertEquals("fb_mobile_level_achieved {_valueToSum=40, fb_description=castle, fb_level=8}", events.get(2));
        assertEquals("AdClick {ad_type=banner}", events.get(3));
    }

    @Test
    public void debugModeLogsEachAnswer() throws Exception {
        game = new GameHarness();
        // Nothing is logged under json until debug mode is on; after that the register answer is
        // logged.
        assertTrue(logs("json").isEmpty());
        CZManager.setDebugMode(true);
        game.register("sharer01", "secret01");
        assertTrue(logs("json").get(0).contains("\"user\":\"sharer01\""));
    }

    @Test
    public void shareMethodsShowTheShareScreenWithTheirContent() throws Exception {
        game = new GameHarness();
        CZManager.shareFBLink(game.activity, "https://zenvevia.invalid/a");
        assertEquals("https://zenvevia.invalid/a", shareScreen().getStringExtra("link"));
        CZManager.shareFBHashtag(game.activity, "https://zenvevia.invalid/b", "#zen");
        Intent hashtag = shareScreen();
        assertEquals("#zen", hashtag.getStringExtra("hashtag"));
        assertEquals("https://zenvevia.invalid/b", hashtag.getStringExtra("link"));
        CZManager.shareFBQuote(game.activity, "https://zenvevia.invalid/c", "well met");
        assertEquals("well met", shareScreen().getStringExtra("quote"));
        Bitmap photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        CZManager.shareFBPhoto(game.activity, photo);
        // The photo is sent as a one-element list of photos.
        assertEquals(1, shareScreen().getParcelableArrayListExtra("photos").size());
        Uri video = Uri.parse("file:///sdcard/clip.mp4");
        CZManager.shareFBlocalVideo(game.activity, video);
        assertEquals(video, shareScreen().getParcelableExtra("video"));
    }

    @Test
    public void shareDialogResultReachesItsCallbackThroughTheActivity() throws Exception {
        game = new GameHarness();
        CZManager.shareFBDialog(game.activity, "https://zenvevia.invalid/d");
        Intent screen = shareScreen();
        assertEquals("https://zenvevia.invalid/d", screen.getStringExtra("link"));
        shadowOf(game.activity).receiveResult(screen, Activity.RESULT_CANCELED, new Intent());
        // A cancelled share reaches the dialog's callback, which logs under the 1111 tag.
        assertEquals("取消来到了这列", logs("1111").get(0));

        CZManager.shareFBDialog(game.activity, "https://zenvevia.invalid/e");
        // A result with an error extra is logged by the callback with the error text.
        shadowOf(game.activity).receiveResult(shareScreen(), Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertTrue(logs("1111").get(1).contains("no network"));
    }

    @Test
    public void exitAsksAndOnlyAConfirmedExitEndsTheGame() throws Exception {
        game = new GameHarness();
        game.activity.exit();
        assertEquals("确定退出游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The negative button closes the prompt without telling the game or killing the process.
        game.clickLatestAlert(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.calls.contains("onExit 0"));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        LoginDialog login = game.openLogin();
        game.activity.exit();
        game.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.calls.contains("onExit 0"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        login.dismiss();
        // After a confirmed exit a new login dialog is made, not the one shown before.
        assertNotSame(login, game.openLogin());
    }

    @Test
    public void destroyResetsTheDialogsAndTheActivitysDestroyReachesThePayHelper() throws Exception {
        game = new GameHarness();
        LoginDialog login = game.openLogin();
        login.dismiss();
        CZManager.destroy();
        // After destroy() a new login dialog is made rather than the dismissed one reused.
        assertNotSame(login, game.openLogin());

        game.register("sharer02", "secret02");
        game.login("sharer02", "secret02");
        game.activity.pay("gem1", "Gem", 99, "0.99", "r1", "K", "1", "0", "0", "", "s1", "S1", "e", "");
        // A purchase starts the Google Play helper; its setup log shows it is ready.
        game.await(() -> logs("GooglePay").contains("Setup finished."));
        // Destroying the activity through its lifecycle must reach the helper, which logs that it
        // is being destroyed.
        game.controller.pause().stop().destroy();
        assertTrue(logs("GooglePay").contains("Destroying helper."));
    }
}
