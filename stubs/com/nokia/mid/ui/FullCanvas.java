/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a plain MIDP Canvas switched to full-screen mode; the game only casts its
 * canvas to it and calls getGameAction, which Canvas already has.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
