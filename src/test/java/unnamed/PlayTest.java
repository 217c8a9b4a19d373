/*
 * Takes a new game into the tutorial's play scene 13 and checks what stops play and what resumes
 * it. The right soft key opens the in-game menu, scene 3, which freezes the game clock. Quitting
 * goes through the confirmation scene 15 back to the main menu. pauseGame sets appState 2 until a
 * key is pressed. inTutorial is the shared start, and gameTime reads the clock by calling getTime
 * on the gameClock field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause and the in-game menu over play. */
public class PlayTest {

    static Game inTutorial() {
        Game game = StoryTest.newGame();
        game.press(Game.RIGHT_SOFT);
        game.until(13, 15);
        return game;
    }

    @Test
    public void inGameMenuStopsTheGameClockAndResumeGoesOn() {
        Game game = inTutorial();
        game.press(Game.RIGHT_SOFT);
        assertEquals(3, game.scene());
        // The clock is read before the frames, so equal times after twenty frames show it stood
        // still in scene 3; after option 17 the same twenty frames must advance it.
        int time = gameTime(game);
        game.frames(20);
        assertEquals("the game clock stands in the menu", time, gameTime(game));
        game.choose(17);
        assertEquals(13, game.scene());
        game.frames(20);
        assertTrue(gameTime(game) > time);
    }

    @Test
    public void quitLevelAsksAndReturnsToTheMainMenu() {
        Game game = inTutorial();
        game.press(Game.RIGHT_SOFT);
        game.choose(43);
        assertEquals(15, game.scene());
        game.press(Game.LEFT_SOFT);
        assertEquals(1, game.scene());
    }

    @Test
    public void hidingTheCanvasPausesAndAKeyResumes() {
        Game game = inTutorial();
        game.call("pauseGame");
        assertEquals(2, ((Integer) game.get("appState")).intValue());
        game.press(Game.LEFT_SOFT);
        assertEquals(1, ((Integer) game.get("appState")).intValue());
        assertEquals(13, game.scene());
    }

    static int gameTime(Game game) {
        Object clock = game.get("gameClock");
        return ((Integer) game.callOn(clock, "getTime")).intValue();
    }
}
