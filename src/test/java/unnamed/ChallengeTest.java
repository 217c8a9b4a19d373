/*
 * Enables cheats through a property file, types a keypad code at the main menu and navigates to
 * challenge scene 22, where the first chestIds entry still holds 5000. It then starts the
 * challenge, waits for play (scene 13), types a second code and plays out. Finally it clicks
 * through scenes 106 and 30 back to 22 and expects a record between 0 and 5000.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A challenge played to its goal sets the record of its cell. */
public class ChallengeTest {

    @Test
    public void challengeReachedSetsItsRecordAndReturnsToTheChallenges() {
        Game game = Game.atMainMenu("src/test/resources/cheats.jad");
        game.type("*8624#");
        game.choose(10);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        assertEquals(111, game.scene());
        game.press(Game.LEFT_SOFT);
        game.press(Game.FIRE);
        assertEquals(22, game.scene());
        // 5000 marks an empty record; a finished challenge must leave a smaller value there.
        assertEquals("no record yet", 5000, ((int[]) game.get("chestIds"))[0]);
        game.press(Game.FIRE);
        game.until(13, 15);
        game.frames(20);
        game.type("*4688#");
        game.playOut(30);
        // The loop is bounded by 30 seconds of wall time, so a stuck flow fails at the assertion
        // below instead of hanging.
        for (long end = System.currentTimeMillis() + 30000; game.scene() != 22 && System.currentTimeMillis() < end;) {
            if (game.scene() == 106 || game.scene() == 30) {
                game.press(Game.LEFT_SOFT);
            }
            game.frame();
        }
        assertEquals(22, game.scene());
        assertTrue(game.seen.containsAll(Arrays.asList(47, 13, 106, 56)));
        int record = ((int[]) game.get("chestIds"))[0];
        assertTrue("record " + record, record > 0 && record < 5000);
    }
}
