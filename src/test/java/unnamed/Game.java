package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's headless mode runs it: its own startApp, canvas and data
 * files. The test paints the frames that a screen would ask for and presses the keys.
 */
final class Game {
    /**
     * Negative codes stand for the soft keys and arrows. Digits, '*' and '#' are pressed by their
     * character codes, as type does.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;
    final DisplayAccess display;
    final Image screen;
    private final Graphics graphics;

    private Game(String jad) {
        this(jad, null);
    }

    private Game(String jad, RecordStoreManager stores) {
        // Runs the MIDlet on the large device profile. With a jad, its properties are passed as
        // well.
        Headless.main(jad == null ? new String[] {"--device", "org/microemu/device/large/device.xml", "unnamed.AppTHQLoot"}
                : new String[] {"--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad, "unnamed.AppTHQLoot"});
        if (stores != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // The first scene is recorded before any frame is painted.
        seen.add((Integer) get("screenId"));
        try {
            // The canvas is shown now; its first paint comes a moment later, as on a device.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Frames are painted into a 240 x 320 image. rows relies on this width.
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Game atMainMenu(String jad) {
        Game game = new Game(jad);
        return game.toMainMenu();
    }

    private Game toMainMenu() {
        Game game = this;
        // Waits for scene 18, then for Start to be offered, then presses OK past scene 2 to the
        // main menu, scene 1.
        game.until(18, 10);
        game.until(-1, 20);
        game.press(LEFT_SOFT);
        game.until(2, 5);
        game.press(LEFT_SOFT);
        game.until(1, 20);
        return game;
    }

    static Game started() {
        return new Game(null);
    }

    /** Starts the MIDlet again on the record stores that this one wrote, as after a restart. */
    Game restart(String jad) {
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        // destroyApp is called with true, the unconditional flag.
        call("destroyApp", Boolean.TRUE);
        return new Game(jad, stores).toMainMenu();
    }

    /** The text of the scene's open window. */
    String caption() {
        try {
            Object window = get("activePool");
            Field text = window.getClass().getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(window);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The options the scene's list offers, in order. */
    java.util.List<Integer> listOptions() {
        java.util.List<Integer> options = new java.util.ArrayList<Integer>();
        for (int i = 0; i < ((Integer) get("listOptionCount")).intValue(); i++) {
            options.add((Integer) call("getMappedValue", Integer.valueOf(i)));
        }
        return options;
    }

    String string(int id) {
        return (String) call("getString", Integer.valueOf(id));
    }

    /** The scenes shown so far, in order. */
    final java.util.List<Integer> seen = new java.util.ArrayList<Integer>();

    void frame() {
        display.paint(graphics);
        // A scene is added only when it differs from the last one, so a scene that stays on is
        // recorded once.
        if (seen.isEmpty() || seen.get(seen.size() - 1).intValue() != scene()) {
            seen.add(Integer.valueOf(scene()));
        }
        try {
            // 25 ms per frame leaves time for the game's own threads to run between paints.
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The pixels of the last frame's rows from y on. */
    int[] rows(int y, int height) {
        int[] rgb = new int[240 * height];
        screen.getRGB(rgb, 0, 240, 0, y, 240, height);
        return rgb;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Paints frames until the scene is shown (or, for -1, until Start is offered). */
    void until(int scene, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
            // Two more frames after a match, so the scene is painted before the caller acts.
            if (scene == -1 ? (Boolean) call("checkCondition", 9) : scene() == scene) {
                frames(2);
                return;
            }
            frame();
        }
        // Fails once the time is up, naming the scene shown instead.
        throw new AssertionError("scene " + scene() + " instead of " + scene);
    }

    /** The hints shown in play so far, by string id. */
    final java.util.List<Integer> hints = new java.util.ArrayList<Integer>();

    /** Plays on, closing each hint with OK, until the scene is no longer play (13). */
    void playOut(int seconds) {
        // A step of MAX_VALUE means only the scene or the time ends the loop.
        playUntil(Integer.MAX_VALUE, seconds);
    }

    /** Plays on, closing each hint with OK, until the tutorial reaches the step. */
    private void playUntil(int step, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; scene() == 13
                && ((Integer) get("tutorialProgress")).intValue() < step && System.currentTimeMillis() < end;) {
            int hint = ((Integer) get("hintId")).intValue();
            // A hintId of -1 means no hint is open.
            if (hint != -1) {
                hints.add(Integer.valueOf(hint));
                press(LEFT_SOFT);
            }
            frame();
        }
    }

    /** Holds the direction key, closing each hint with OK, until the scene is no longer play. */
    void walkOut(int key, int seconds) {
        display.keyPressed(key);
        for (long end = System.currentTimeMillis() + seconds * 1000L; scene() == 13 && System.currentTimeMillis() < end;) {
            if (((Integer) get("hintId")).intValue() != -1) {
                // The direction key is released while OK closes the hint, then held again.
                display.keyReleased(key);
                press(LEFT_SOFT);
                display.keyPressed(key);
            }
            frame();
        }
        display.keyReleased(key);
    }

    /**
     * Follows the tutorial as its hints ask, to its exit: takes the first room's loot, uses the
     * tool to open, move and close the map, then leaves through doors 2 and 3.
     */
    void followTutorial() {
        playUntil(2, 20);
        // Walks left from even columns 2-12 on rows 1, 2, 4 and 5 to sweep the first room.
        for (int row : new int[] {1, 2, 4, 5}) {
            for (int col = 2; col < 13; col += 2) {
                put(player(), col, row);
                hold(LEFT, 8);
            }
        }
        playUntil(11, 60);
        hold(FIRE, 2);
        playUntil(12, 5);
        hold(RIGHT, 6);
        playUntil(13, 5);
        hold(FIRE, 2);
        playUntil(16, 30);
        frames(6);
        playUntil(17, 1);
        put(player(), 22, 5);
        hold(DOWN, 20);
        hold(RIGHT, 45);
        playOut(10);
    }

    int player() {
        return ((Integer) get("playerUnit")).intValue();
    }

    /** Puts the unit on the middle of the tile. */
    void put(int unit, int x, int y) {
        ((int[]) get("unitX"))[unit] = (x << 16) + 32768;
        ((int[]) get("unitY"))[unit] = (y << 16) + 32768;
    }

    void hold(int key, int frames) {
        display.keyPressed(key);
        frames(frames);
        display.keyReleased(key);
        // Three idle frames after the release let the game see the key go up before the next
        // press.
        frames(3);
    }

    /** Types keypad keys: digits, '*' and '#'. */
    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    void press(int key) {
        hold(key, 1);
    }

    int scene() {
        return ((Integer) get("screenId")).intValue();
    }

    Object get(String field) {
        try {
            Field f = midlet.getClass().getDeclaredField(field);
            f.setAccessible(true);
            // Fields are read as statics, so no target is passed.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void set(String field, Object value) {
        try {
            Field f = midlet.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String name, Object... args) {
        try {
            for (Method m : midlet.getClass().getDeclaredMethods()) {
                // Matches by name and argument count only. The first match is invoked.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // modifiers % 16 >= 8 tests the STATIC bit (8), so static methods are invoked
                    // with no target.
                    return m.invoke(m.getModifiers() % 16 >= 8 ? null : midlet, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    Object callOn(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the list cursor to the option and selects it. */
    void choose(int option) {
        // Presses down at most 16 times. If the option is never reached, fire selects whatever is
        // under the cursor.
        for (int i = 0; i < 16 && !option(option); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private boolean option(int option) {
        // menuSelection holds the cursor index for each scene, and getMappedValue turns it into
        // the option value.
        return ((Integer) call("getMappedValue", ((int[]) get("menuSelection"))[scene()])).intValue() == option;
    }
}
