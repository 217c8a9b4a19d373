/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * setARGBColor sets the colour on the wrapped MIDP Graphics. MIDP Graphics cannot
 * draw with alpha, so the alpha byte is dropped and the colour is drawn opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xffffff);
    }
}
