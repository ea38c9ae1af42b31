package com.zenvevia.ad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as README says: the stand-in server, then UnityPlayerActivity under Robolectric,
 * whose main looper runs until the SDK's init has answered; prints what the SDK logged and told the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // This is set before the harness starts, so the SDK's log lines from init reach the
        // console as they are written.
        ShadowLog.stream = System.out;
        GameHarness game = new GameHarness();
        System.out.println("The game's listener heard: " + game.calls + " " + game.data);
        System.out.println("Sent to the game: " + game.unityMessages());
        game.close();
    }
}
