/*
 * Three tests type keypad codes at the main menu. Without the property file, a code leaves phase
 * at 0 and cheatUsed false; with it, phase becomes 1 and cheatUsed true. Two other codes paint a
 * white test screen, read at pixel (5, 5), and then a report that must leave currentText empty and
 * paint green at (120, 40).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheats behind Enable-Cheats, the debug codes and the text-fit report. */
public class CheatsTest {

    @Test
    public void cheatsDoNothingWithoutTheProperty() {
        Game game = Game.atMainMenu(null);
        game.type("*8624#");
        assertEquals(0, ((Number) game.get("phase")).intValue());
        assertFalse(((Boolean) game.get("cheatUsed")).booleanValue());
    }

    @Test
    public void cheatsWorkWithThePropertyAndOpenTheChallenges() {
        Game game = Game.atMainMenu("src/test/resources/cheats.jad");
        game.type("*8624#");
        assertEquals(1, ((Number) game.get("phase")).intValue());
        assertTrue(((Boolean) game.get("cheatUsed")).booleanValue());
    }

    @Test
    public void debugCodesShowTheTestScreenAndTheTextFitReport() {
        Game game = Game.atMainMenu(null);
        game.type("*878#");
        int[] pixel = new int[1];
        game.screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // getRGB returns ARGB; the mask compares only the colour.
        assertEquals("the test screen is white", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        game.frames(120);
        game.type("*787#");
        game.frames(3);
        assertEquals("every checked text fits", "", game.get("currentText"));
        game.screen.getRGB(pixel, 0, 1, 120, 40, 1, 1);
        assertEquals("an empty report paints green", 0x00FF00, pixel[0] & 0xFFFFFF);
    }
}
