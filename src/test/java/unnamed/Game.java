package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's headless mode runs it: its own startApp, canvas and data
 * files. The test paints the frames that a screen would ask for and presses the keys.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final MIDlet midlet;
    final DisplayAccess display;
    final Image screen;
    private final Graphics graphics;

    private Game(String jad) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(jad == null ? new String[] {"--device", "org/microemu/device/large/device.xml", "unnamed.AppTHQLoot"}
                : new String[] {"--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad, "unnamed.AppTHQLoot"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Game atMainMenu(String jad) {
        Game game = new Game(jad);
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

    void frame() {
        display.paint(graphics);
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Paints frames until the scene is shown (or, for -1, until Start is offered). */
    void until(int scene, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
            if (scene == -1 ? (Boolean) call("checkCondition", 9) : scene() == scene) {
                frames(2);
                return;
            }
            frame();
        }
        throw new AssertionError("scene " + scene() + " instead of " + scene);
    }

    void press(int key) {
        display.keyPressed(key);
        frame();
        display.keyReleased(key);
        frames(3);
    }

    int scene() {
        return ((Integer) get("screenId")).intValue();
    }

    Object get(String field) {
        try {
            Field f = midlet.getClass().getDeclaredField(field);
            f.setAccessible(true);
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
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(m.getModifiers() % 16 >= 8 ? null : midlet, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** Moves the list cursor to the option and selects it. */
    void choose(int option) {
        for (int i = 0; i < 16 && !option(option); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private boolean option(int option) {
        return ((Integer) call("getMappedValue", ((int[]) get("actionCodes"))[scene()])).intValue() == option;
    }
}
