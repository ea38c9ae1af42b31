/*
 * Launches the game through a GameHarness and checks that the SDK's init reported code 0 to the
 * game's listener, closing the harness even if the check fails.
 */
package com.zenvevia.ad;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchedActivityInitialisesTheSdkAgainstTheServer() throws Exception {
        GameHarness game = new GameHarness();
        try {
            assertTrue(game.calls.contains("onInit 0"));
        } finally {
            game.close();
        }
    }
}
