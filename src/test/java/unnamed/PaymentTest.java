/*
 * Checks that choosing the challenge mode from the main menu, with PayPlatform.launchPay answering
 * false, pauses the app and then leaves the challenges locked with phase still 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Choosing the challenge mode runs the payment, which the stand-in leaves unpaid. */
public class PaymentTest {

    @Test
    public void unpaidChallengeModeStaysLockedAndTheGamePausesUntilAKey() {
        Game game = Game.atMainMenu(null);
        game.choose(10);
        // In scene 28, FIRE on the first entry leads to scene 64 (as StoryTest shows), so DOWN
        // moves the selection first.
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.frames(10);
        assertEquals("paused by the payment", 2, ((Integer) game.get("appState")).intValue());
        // Any key ends the pause, which puts appState back to 1 and leaves the game in scene 28.
        game.press(Game.LEFT_SOFT);
        assertEquals(1, ((Integer) game.get("appState")).intValue());
        assertEquals("challenges stay locked", 28, game.scene());
        assertEquals(0, ((Number) game.get("phase")).intValue());
    }
}
