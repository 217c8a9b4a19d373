/*
 * Tests the helpers under the game's jobs by reflective calls on a single Game left at the main
 * menu: the table cell lookup, condition codes, resource and label loaders, unit slots, record
 * stores and text layout. The one game is built once in mainMenu and shared, so the tests that
 * change screenId, chapter or unitTypes set them back or reset the slots before they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The table reader, conditions, loaders, saves and text layout that the jobs rest on. */
public class RulesTest {
    private static Game game;

    @BeforeClass
    public static void mainMenu() {
        game = Game.atMainMenu(null);
    }

    @Test
    public void tableCellsAreSignExtendedFromTheirFirstByteAndKeysFindTheirRow() {
        // Scene 7's "No" row holds action -4 in the word's top bits.
        game.set("screenId", Integer.valueOf(7));
        int word = ((Integer) game.call("findCellIndex", 4)).intValue();
        game.set("screenId", Integer.valueOf(1));
        // The row's signed action sits in the upper 16 bits, and the arithmetic shift keeps its
        // sign, so -4 comes back as -4; the low byte holds 1.
        assertEquals(-4, word >> 16);
        assertEquals(1, word & 255);
        assertEquals("an option without a row gives 0", 0, ((Integer) game.call("findCellIndex", 63)).intValue());
        assertEquals(400000, ((Integer) game.call("decodeValue", 13, 0, 0)).intValue());
    }

    @Test
    public void conditionsTestTheirFieldAndBit7Negates() {
        assertTrue((Boolean) game.call("checkCondition", 1));
        assertFalse((Boolean) game.call("checkCondition", 4));
        // Adding 128 sets bit 7, which turns code 4's false into true.
        assertTrue((Boolean) game.call("checkCondition", 4 + 128));
        assertTrue("unknown codes pass", (Boolean) game.call("checkCondition", 99));
        // Code 30 holds while chapter is 0 and fails once chapter is 1, where code 31 holds
        // instead.
        assertTrue("day 0", (Boolean) game.call("checkCondition", 30));
        game.set("chapter", Integer.valueOf(1));
        assertFalse((Boolean) game.call("checkCondition", 30));
        assertTrue((Boolean) game.call("checkCondition", 31));
        game.set("chapter", Integer.valueOf(0));
    }

    @Test
    public void loadersReadTheirEntriesAndTexts() {
        // Map B of /levels0 is 16 x 11 tiles of 4 bytes after its width and height.
        assertEquals(2 + 16 * 11 * 4, ((Integer) game.call("readResourceEntry", "/levels0", 1, Boolean.FALSE)).intValue());
        assertEquals("past the last entry", 0, ((Integer) game.call("readResourceEntry", "/levels0", 3, Boolean.FALSE)).intValue());
        assertEquals("Select", game.call("getLabel", 6));
        assertEquals("built-in label", "开始", game.call("getLabel", 56));
        assertEquals("Paused", game.string(137));
        // With every unitTypes entry set to 2, addUnit answers -1; resetSlots follows so the
        // shared game gets its slots back.
        java.util.Arrays.fill((byte[]) game.get("unitTypes"), (byte) 2);
        assertEquals("a map's unit past the 38 slots is left out", -1, ((Integer) game.call("addUnit", Byte.valueOf((byte) 1), 2, 2)).intValue());
        game.call("resetSlots");
    }

    @Test
    public void savedOptionsComeBackAndAMissingStoreResetsTheStory() {
        game.set("phase", Byte.valueOf((byte) 2));
        // phase is saved as 2 and cleared to 0 before loading, so reading 2 back shows the value
        // came from the gd store.
        game.call("saveRecord", "gd");
        game.set("phase", Byte.valueOf((byte) 0));
        game.call("loadRecord", "gd");
        assertEquals(2, ((Number) game.get("phase")).intValue());
        game.set("chapter", Integer.valueOf(5));
        // chapter is set to 5 first, so reading 0 after the load shows the missing gf store reset
        // it.
        game.call("loadRecord", "gf");
        assertEquals("no gf store: a fresh story", 0, ((Integer) game.get("chapter")).intValue());
    }

    @Test
    public void textBreaksAtSpacesFillsParametersAndReportsOverflow() {
        String text = "aaaa bbbb cccc dddd eeee ffff";
        int width = ((Integer) game.call("textWidth", 1, "aaaa bbbb ")).intValue();
        // The room is the width of "aaaa bbbb " plus 2, and the break lands at index 10, just
        // after the second space, so cccc is not split.
        assertEquals("the line ends after a space", 10, ((Integer) game.call("findBreakIndex", 1, width + 2, text, 0)).intValue());
        int word = ((Integer) game.call("textWidth", 1, "aaaa ")).intValue();
        // With room for "aaaa " plus 1, the break is 6, after both spaces, so the second space
        // closes the line rather than the b.
        assertEquals("two spaces end the line, not the next word's letter", 6, ((Integer) game.call("findBreakIndex", 1, word + 1, "aaaa  bbbb", 0)).intValue());
        StringBuffer buffer = new StringBuffer("Day {0} of {1}");
        // Index 1 is filled before index 0, so each placeholder has to be found by its own number
        // rather than by order.
        game.call("replaceParameter", buffer, 1, "9");
        game.call("replaceParameter", buffer, 0, "3");
        assertEquals("Day 3 of 9", buffer.toString());
        StringBuffer many = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            many.append("x|");
        }
        // Thirty "x|" pieces make more than the 20 lines the message names, and layoutLines
        // answers 1001 for that overflow.
        assertEquals("more than 20 lines overflow", 1001, ((Integer) game.call("layoutLines", 200, 1000, many.toString(), 1, 1)).intValue());
    }
}
