package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text window of a scene: the text of the scene's current item, drawn inside its
 * bounds, scrolled a line at a time with up and down when it is taller than the box.
 * The statics act on the window that is open.
 */
final class EffectPool {
    private static EffectPool open;

    private final int id;
    boolean visible;
    long bounds;
    private int headerFont;
    private int bodyFont;
    private int inset;
    private String text;
    private final short[] lineLengths = new short[64];
    private int lineCount;
    private int pageLines;
    private int firstLine;
    private int heldKeys;

    EffectPool(int id) {
        this.id = id;
    }

    void setData(long rect, int headerFont, int bodyFont, int inset) {
        bounds = rect;
        this.headerFont = headerFont;
        this.bodyFont = bodyFont;
        this.inset = inset;
    }

    void setText(String text) {
        this.text = text;
        firstLine = 0;
        pageLines = 0;
        lineCount = 0;
        // Makes this the window the statics act on. Lines are measured again on the next paint.
        open = this;
    }

    // Keys are options 0-63, game actions and events below 128; a window's key lies above them,
    // so no key of a scene closes it by accident.
    int getId() {
        return 256 + id;
    }

    void dismiss() {
        // Clears the shared window only if it is still this one.
        if (open == this) {
            open = null;
        }
    }

    // -128: the window has no selectable entry.
    int getActiveIndex() {
        return -128;
    }

    // Scrolls one line on each press of up or down.
    void advance() {
        int keys = AppTHQLoot.getKeyMask(0);
        // Only keys that were up on the last call count, so holding a key scrolls just once.
        int pressed = keys & ~heldKeys;
        heldKeys = keys;
        int previous = firstLine;
        if ((pressed & 1) != 0 && firstLine > 0) {
            firstLine--;
        } else if ((pressed & 8) != 0 && firstLine + pageLines < lineCount) {
            firstLine++;
        }
        if (firstLine != previous) {
            AppTHQLoot.markDirty(true);
        }
    }

    void paint(Graphics g, int x, int y) {
        if (text == null) {
            return;
        }
        AppTHQLoot.pushClip(bounds, x, y);
        int width = AppTHQLoot.unpackWidth(bounds) - inset;
        int height = AppTHQLoot.unpackHeight(bounds);
        // Break the text into lines and count how many fit in the box.
        lineCount = 0;
        int used = 0;
        pageLines = 0;
        int type = -1;
        // At most 64 lines are measured. Text past them is neither counted nor shown.
        for (int pos = 0; pos < text.length() && lineCount < lineLengths.length; lineCount++) {
            type = AppTHQLoot.getBreakType(type, text, pos, headerFont, bodyFont);
            int length = AppTHQLoot.findBreakIndex(type, width, text, pos);
            // A length of 0 would never move pos forward, so it ends the loop.
            if (length <= 0) {
                break;
            }
            lineLengths[lineCount] = (short) length;
            pos += length;
            // Only lines from firstLine on count. Once their heights pass the box height, used
            // stays over it and pageLines stops growing.
            if (lineCount >= firstLine && (used += AppTHQLoot.getFontHeight(type)) <= height) {
                pageLines++;
            }
        }
        int start = 0;
        // Character offset of the first visible line. For example, line lengths 20 and 18 with
        // firstLine 2 give start 38.
        for (int line = 0; line < firstLine; line++) {
            start += lineLengths[line];
        }
        // Text is width minus inset wide, so half the inset on the left centres it.
        AppTHQLoot.drawLines(g, inset >> 1, 0, text, start, lineLengths, -1, firstLine, pageLines, headerFont, bodyFont, 20,
                AppTHQLoot.hasSoftHyphen(text));
        AppTHQLoot.popClip();
    }

    static void release() {
        open = null;
    }

    static boolean isAnyOpen() {
        return open != null;
    }

    static boolean hasMoreAbove() {
        return open != null && open.firstLine > 0;
    }

    static boolean hasMoreBelow() {
        return open != null && open.firstLine + open.pageLines < open.lineCount;
    }

    static String getCaption() {
        return open == null ? null : open.text;
    }
}
