/*
 * Full-screen Nokia canvas that forwards everything to the game: its size goes to ScreenLayout at
 * construction and on change, and paint, key presses and releases, hiding and showing each go to
 * AppTHQLoot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.FullCanvas;

/**
 * The game's one screen. It hands its size, paints, keys and visibility changes to
 * AppTHQLoot.
 */
final class GameCanvas extends FullCanvas {

    GameCanvas() {
        ScreenLayout.setScreenSize(getWidth(), getHeight());
    }

    protected void sizeChanged(int width, int height) {
        ScreenLayout.setScreenSize(width, height);
    }

    protected void paint(Graphics g) {
        AppTHQLoot.paintFrame(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        AppTHQLoot.processKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        AppTHQLoot.releaseKey(keyCode);
    }

    protected void hideNotify() {
        AppTHQLoot.pauseGame();
    }

    protected void showNotify() {
        AppTHQLoot.resume(true);
    }
}
