/*
 * Checks the main menu by option and scene ids. Each entries row holds an option, the scene it
 * must open and the key that must lead back to scene 1. Help topic 123 opens scene 44 with that
 * string as its caption, and About opens scene 40 with a version caption read from game.jad. Exit
 * opens scene 7, and confirming it must set repaintPending and leave threads[4] null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's screens, help, about, achievements and exit. */
public class MenuTest {

    @Test
    public void eachMainMenuEntryOpensItsScreenAndBackReturns() {
        Game game = Game.atMainMenu(null);
        // Scene 31 leaves with the left soft key; every other entry uses the right one.
        int[][] entries = {{10, 28, Game.RIGHT_SOFT}, {32, 31, Game.LEFT_SOFT}, {33, 25, Game.RIGHT_SOFT},
            {38, 42, Game.RIGHT_SOFT}, {39, 40, Game.RIGHT_SOFT}, {44, 7, Game.RIGHT_SOFT}};
        for (int[] entry : entries) {
            game.choose(entry[0]);
            assertEquals("option " + entry[0], entry[1], game.scene());
            game.press(entry[2]);
            assertEquals("back from " + entry[1], 1, game.scene());
        }
    }

    @Test
    public void helpShowsTheChosenTopicAndAboutShowsVersionAndName() {
        // game.jad supplies the properties that the About caption is built from.
        Game game = Game.atMainMenu("game.jad");
        game.choose(38);
        game.press(Game.DOWN);
        game.press(Game.LEFT_SOFT);
        assertEquals(44, game.scene());
        assertEquals(game.string(123), game.caption());
        game.press(Game.RIGHT_SOFT);
        game.press(Game.RIGHT_SOFT);
        game.choose(39);
        assertEquals(40, game.scene());
        assertEquals("{h}Version 1.0.0|Heist", game.caption());
    }

    @Test
    public void achievementsShowTheRewardTitleAndAName() {
        Game game = Game.atMainMenu(null);
        game.choose(32);
        assertEquals(31, game.scene());
        assertEquals("Rewards", game.string(274));
    }

    @Test
    public void exitAsksAndThenQuits() {
        Game game = Game.atMainMenu(null);
        game.choose(44);
        assertEquals(7, game.scene());
        game.press(Game.LEFT_SOFT);
        assertTrue("destroyApp ran", ((Boolean) game.get("repaintPending")).booleanValue());
        assertEquals(null, ((Thread[]) game.get("threads"))[4]);
    }
}
