/*
 * The first test opens options (scene from option 33) at sound level 3 and toggles the sound off
 * with option 27. Right turns it on at a level of 1-4 and left changes it; leaving must pass scene
 * 72 on the way to the menu. The second test sets progress with a cheat code, restarts on the same
 * record stores and checks that phase, cheatUsed and challenge cell (3, 2, 2) were restored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, volume, and what the saves keep across a restart. */
public class OptionsTest {

    @Test
    public void soundTogglesVolumeStepsAndLeavingSavesTheOptions() {
        Game game = Game.atMainMenu(null);
        game.choose(33);
        assertEquals(3, level(game));
        game.choose(27);
        assertFalse(((boolean[]) game.get("layerFlags"))[0]);
        game.press(Game.RIGHT);
        int louder = level(game);
        assertTrue("right turns the sound on at a level 1-4", louder >= 1 && louder <= 4);
        assertTrue(((boolean[]) game.get("layerFlags"))[0]);
        game.press(Game.LEFT);
        assertTrue("left changes the level", level(game) != louder);
        game.press(Game.RIGHT_SOFT);
        game.until(1, 10);
        assertTrue("the options were saved", game.seen.contains(72));
    }

    @Test
    public void progressSavedBeforeARestartIsLoadedAfterIt() {
        Game game = Game.atMainMenu("src/test/resources/cheats.jad");
        game.type("*8624#");
        assertEquals(1, ((Number) game.get("phase")).intValue());
        game.choose(10);
        game.press(Game.FIRE);
        game.choose(47);
        game.until(35, 10);
        // The new MIDlet reuses the old record stores, so only what was saved to them can survive.
        Game again = game.restart("src/test/resources/cheats.jad");
        assertEquals(1, ((Number) again.get("phase")).intValue());
        assertTrue(((Boolean) again.get("cheatUsed")).booleanValue());
        assertTrue("the last challenge is open", ((Boolean) again.call("isCellSet", 3, 2, 2)).booleanValue());
    }

    static int level(Game game) {
        // The sound level is the first entry of layerStates.
        return ((int[]) game.get("layerStates"))[0];
    }
}
