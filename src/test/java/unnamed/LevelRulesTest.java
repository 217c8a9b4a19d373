/*
 * One game is shared by every test. It is started once through StoryTest and taken past the
 * tutorial into the first heist, and the player unit and a guard of unit type 1 are recorded.
 * Tests place units by writing 16.16 fixed-point coordinates and call game methods by reflection.
 * State persists between tests: the second test frees the guard's slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: walls, guard sight, loot and its value, in the first heist's map. */
public class LevelRulesTest {
    private static Game game;
    private static int player;
    private static int guard;

    @BeforeClass
    public static void firstHeist() {
        game = StoryTest.newGame();
        game.press(Game.RIGHT_SOFT);
        game.until(13, 15);
        game.followTutorial();
        game.until(13, 20);
        player = game.player();
        byte[] types = (byte[]) game.get("unitTypes");
        // With several type-1 units, the last one in the array becomes the guard.
        for (int unit = 0; unit < types.length; unit++) {
            if (types[unit] == 1) {
                guard = unit;
            }
        }
    }

    @Test
    public void aGuardSeesThePlayerAheadButNotBehindHimOrThroughAWall() {
        game.put(player, 1, 1);
        game.put(guard, 4, 1);
        // With the guard three tiles to the player's right, the test expects facing 8 to see the
        // player and facing 2 not to.
        game.call("setFacing", guard, 8);
        assertTrue("facing the player", ((Boolean) game.call("canMoveUnit", guard)).booleanValue());
        game.call("setFacing", guard, 2);
        assertFalse("facing away", ((Boolean) game.call("canMoveUnit", guard)).booleanValue());
        game.put(player, 4, 3);
        game.put(guard, 6, 3);
        game.call("setFacing", guard, 8);
        assertFalse("a wall between", ((Boolean) game.call("canMoveUnit", guard)).booleanValue());
        // After a resident's alarm a guard sees all round, up to 12 tiles on each axis.
        game.set("noticeFrame", Integer.valueOf(((Integer) game.get("stateTicks")).intValue() + 10));
        game.put(player, 14, 1);
        game.put(guard, 1, 1);
        // 14 - 1 = 13 tiles apart, one past the 12-tile reach.
        assertFalse("alarm: 13 tiles behind", ((Boolean) game.call("canMoveUnit", guard)).booleanValue());
        game.put(player, 3, 1);
        assertTrue("alarm: 2 tiles behind", ((Boolean) game.call("canMoveUnit", guard)).booleanValue());
        game.set("noticeFrame", Integer.valueOf(0));
    }

    @Test
    public void wallsStopThePlayerAndLootIsTakenByWalkingIntoIt() {
        // Frees the guard's slot, so it cannot interrupt the walks below.
        game.call("freeSlot", guard);
        closeHints();
        game.put(player, 1, 1);
        walk(Game.LEFT, 20);
        // The x coordinate is 16.16 fixed point; walking left from tile 1 must still leave it in
        // tile 1.
        assertEquals("the wall stops the player", 1, tile(((int[]) game.get("unitX"))[player]));
        // From above, a quarter tile off the middle of the loot at (3, 2), with floor on both sides.
        game.put(player, 3, 1);
        ((int[]) game.get("unitX"))[player] += 16384;
        int before = ((Integer) game.call("sumLoot")).intValue();
        // The sum of magicCooldowns is used as the loot value, compared before and after the walk.
        int value = total((int[]) game.get("magicCooldowns"));
        walk(Game.DOWN, 30);
        assertEquals("one item", 1, ((Integer) game.call("sumLoot")).intValue() - before);
        assertEquals("worth table 14's 100", 100, total((int[]) game.get("magicCooldowns")) - value);
    }

    private static void closeHints() {
        // At most 10 presses, so a hint that never closes cannot hang the test.
        for (int i = 0; i < 10 && ((Integer) game.get("hintId")).intValue() != -1; i++) {
            game.press(Game.LEFT_SOFT);
        }
    }

    private static void walk(int key, int frames) {
        game.hold(key, frames);
        // Two more frames let the move finish before the hints are checked.
        game.frames(2);
        closeHints();
    }

    private static int total(int[] values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum;
    }

    private static int tile(int fixed) {
        // For a centred tile 3, (3 << 16) + 32768 = 229376, and the shift gives 3.
        return fixed >> 16;
    }
}
