/*
 * Checks start-up from launch to the main menu: the scenes passed through in order, the sound flag
 * that the answer at the sound prompt sets, and the options the main menu lists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Start-up, the sound prompt and the main menu. */
public class StartUpTest {

    @Test
    public void startUpShowsSplashesSoundPromptLoadingBarThenTheMainMenu() {
        Game game = Game.atMainMenu(null);
        // seen records each scene entered, so this list fixes the whole start-up order ending at
        // the main menu, scene 1.
        assertEquals(Arrays.asList(20, 18, 2, 108, 16, 1), game.seen);
        assertTrue("Yes turns the sound on", ((boolean[]) game.get("layerFlags"))[0]);
        assertEquals(Arrays.asList(10, 32, 33, 38, 39, 44), game.listOptions());
    }

    @Test
    public void noAtTheSoundPromptLeavesTheSoundOff() {
        // started stops before the main menu, so each step is driven by hand here, with the right
        // soft key as the last answer before scene 1.
        Game game = Game.started();
        game.until(-1, 20);
        game.press(Game.LEFT_SOFT);
        game.until(2, 5);
        game.press(Game.RIGHT_SOFT);
        game.until(1, 20);
        // layerFlags[0] is the sound flag: it is true after the path atMainMenu takes and false
        // after this one.
        assertFalse(((boolean[]) game.get("layerFlags"))[0]);
    }
}
