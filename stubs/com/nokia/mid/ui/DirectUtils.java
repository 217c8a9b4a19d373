/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Only getDirectGraphics is here, the one member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
