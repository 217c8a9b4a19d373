/*
 * Plays the story from start to end through the Game driver. newGame goes from the main menu
 * through scenes 28 and 64 to the intro pages in scene 35, and the tests carry on from there into
 * the tutorial, a full heist and the Palace ending. The ending test starts from a JAD file and
 * typed keys. The long tests step frame by frame under a 60-second wall-clock limit, pressing the
 * left soft key on set scenes until the target scene appears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, mode select, the tutorial and a story heist from load to results. */
public class StoryTest {

    /** From the main menu to the story pages of a new game. */
    static Game newGame() {
        Game game = Game.atMainMenu(null);
        game.choose(10);
        assertEquals(28, game.scene());
        game.press(Game.FIRE);
        assertEquals(64, game.scene());
        // Option 46 is checked to be absent because no story exists yet; 47 starts a new one.
        assertFalse("no story to continue yet", game.listOptions().contains(46));
        game.choose(47);
        game.until(35, 10);
        return game;
    }

    @Test
    public void newGameSavesThenTellsTheIntroPageByPage() {
        Game game = newGame();
        assertTrue(game.seen.contains(56));
        assertEquals(game.string(70), game.caption());
        // left starts at the 240-pixel width and takes the smallest column holding the text colour
        // FFE080 across the first 320 rows, reading the column as i % 240.
        int left = 240;
        int[] pixels = game.rows(0, 320);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0xFFE080) {
                left = Math.min(left, i % 240);
            }
        }
        assertTrue("the text keeps half the inset (12) from the window's left edge (22): " + left, left >= 28);
        game.press(Game.LEFT_SOFT);
        assertEquals(35, game.scene());
        assertEquals(game.string(71), game.caption());
    }

    @Test
    public void tutorialGivesItsHintsAndEndsTheFirstDay() {
        Game game = newGame();
        game.press(Game.RIGHT_SOFT);
        game.until(13, 15);
        assertEquals("the tutorial is house 4", 4, ((Integer) game.get("houseIndex")).intValue());
        game.frames(40);
        // The current hint's text is compared with string 301, so any hint id carrying that text
        // passes.
        assertEquals(game.string(301), game.string(((Integer) game.get("hintId")).intValue()));
        // The top 60 rows are captured before hintId changes, so the comparison after one frame
        // shows the new hint's text being drawn.
        int[] hint = game.rows(0, 60);
        game.set("hintId", Integer.valueOf(302));
        game.frame();
        assertFalse("the open hint's text is painted over play", java.util.Arrays.equals(hint, game.rows(0, 60)));
        game.followTutorial();
        assertTrue("the script's hints", game.hints.containsAll(java.util.Arrays.asList(302, 303, 306, 307, 308, 309, 310)));
        // Scene 56 then scene 47 follow the tutorial, and day 1 sets houseIndex to 0.
        game.until(56, 10);
        game.until(47, 10);
        assertEquals("day 1 starts the first heist", 0, ((Integer) game.get("houseIndex")).intValue());
    }

    @Test
    public void heistRunsFromLoadThroughTheResultsToHouseSelect() {
        Game game = newGame();
        game.press(Game.RIGHT_SOFT);
        game.until(13, 15);
        game.followTutorial();
        game.until(13, 20);
        game.walkOut(Game.DOWN, 20);
        int money = 0;
        // The loop ends at scene 99 or after 60 seconds. money is read on each frame spent in
        // scene 61, so it keeps the last total shown there.
        for (long end = System.currentTimeMillis() + 60000; game.scene() != 99 && System.currentTimeMillis() < end;) {
            int scene = game.scene();
            if (scene == 61) {
                money = ((Integer) game.get("totalScore")).intValue();
            }
            // These scenes are answered with LEFT_SOFT so that the loop can move on to the next
            // one.
            if (scene == 61 || scene == 69 || scene == 37 || scene == 30) {
                game.press(Game.LEFT_SOFT);
            }
            game.frame();
        }
        assertEquals(99, game.scene());
        // lastIndexOf finds the latest visit to scene 60, and every scene after it must include
        // 61, 69, 37 and 56, in any order.
        int results = game.seen.lastIndexOf(60);
        assertTrue(results > 0 && game.seen.subList(results, game.seen.size()).containsAll(java.util.Arrays.asList(61, 69, 37, 56)));
        assertTrue("the loot taken on the way down to the exit is paid: " + money, money > 0);
        assertEquals("day 2 after the heist", 2, ((Integer) game.get("chapter")).intValue());
    }

    @Test
    public void palaceTreasureEndsTheStory() {
        Game game = Game.atMainMenu("src/test/resources/cheats.jad");
        // The typed keys come before the main menu choice, and option 46, absent in a fresh
        // newGame, is then offered and chosen.
        game.type("*2677#");
        game.choose(10);
        game.press(Game.FIRE);
        game.choose(46);
        game.until(13, 15);
        assertEquals("the Palace", 4, ((Integer) game.get("houseIndex")).intValue());
        game.walkOut(Game.DOWN, 3);
        game.walkOut(Game.RIGHT, 3);
        game.walkOut(Game.UP, 10);
        String ending = null;
        for (long end = System.currentTimeMillis() + 60000; game.scene() != 78 && System.currentTimeMillis() < end;) {
            // Scene 35 is pressed through too, so only the caption of its first page is kept,
            // while ending is still null.
            if (game.scene() == 35 && ending == null) {
                ending = game.caption();
            }
            if (game.scene() == 61 || game.scene() == 69 || game.scene() == 37 || game.scene() == 30 || game.scene() == 35) {
                game.press(Game.LEFT_SOFT);
            }
            game.frame();
        }
        assertEquals("the ending's first page", game.string(98), ending);
        assertEquals("game complete", 78, game.scene());
    }
}
