package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import uc.payment.PayPlatform;

public class AppTHQLoot extends MIDlet implements Runnable {
    /** Canvas do gry uzywany przez MIDlet. */
    private static GameCanvas gameCanvas;

    static AppTHQLoot instance;
    private static int screenWidth;
    private static int currentTick;
    private static int frameTicks;
    private static int[] channelVolumes = new int[72];
    private static int clipStackTop;
    protected static final Object[] labelTable = new Object[34];
    private static int[] stateTable;
    private static byte[] resourceBytes;
    private static byte[] saveBytes;
    private static int[] valueTable;
    private static int scrollOffset;
    private static boolean finished;
    private static boolean stateFlag;
    private static boolean updateFlag;
    private static byte[][] imageData;
    private static int cursorX;
    private static byte[][] fontInfo;
    private static String cachedText;
    private static long cacheTime;
    private static byte[] levelBytes;
    private static short[] shortTable;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final EffectPool[] effectPool;
    private static short[] keyCodes;
    private static char textMarker;

    // widest line width recorded while breaking text
    private static int maxLineWidth;

    private static int baseY;
    private static int cellRow;
    private static int cursorY;
    private static int comboCount;
    private static int comboTimer;
    private static int currentPhase;
    private static EffectPool activeMenu;
    private static int[] counters;
    private static StringBuffer textBuffer;
    private static int itemLevel;
    private static boolean bossMode;
    private static boolean dialogOpen;
    private static int headerId;
    private static int currentCount;
    private static int countA;
    private static int countB;
    static int debugLevel;

    private static boolean matchKeyAction(int action, int key) {
        switch (action) {
            case 0:
                // A raw key code is matched either through its mapped game action or directly
                // against the action number. Actions 5 to 16 match only the digit, '*' and '#' key
                // codes.
                return 1 == mapKeyToAction(key) || 1 == key;
            case 1:
                return 6 == mapKeyToAction(key) || 6 == key;
            case 2:
                return 2 == mapKeyToAction(key) || 2 == key;
            case 3:
                return 5 == mapKeyToAction(key) || 5 == key;
            case 4:
                return 8 == mapKeyToAction(key) || 8 == key;
            case 5:
                return 48 == key;
            case 6:
                return 49 == key;
            case 7:
                return 50 == key;
            case 8:
                return 51 == key;
            case 9:
                return 52 == key;
            case 10:
                return 53 == key;
            case 11:
                return 54 == key;
            case 12:
                return 55 == key;
            case 13:
                return 56 == key;
            case 14:
                return 57 == key;
            case 15:
                return 42 == key;
            case 16:
                return 35 == key;
            default:
                return false;
        }
    }

    private static boolean setKeyPressed(int action) {
        switch (action) {
            case 0: clearFlag(1);
                    clearKey(1);
                    break;
            case 1: clearFlag(6);
                    clearKey(6);
                    break;
            case 2: clearFlag(2);
                    clearKey(2);
                    break;
            case 3: clearFlag(5);
                    clearKey(5);
                    break;
            case 4: clearFlag(8);
                    clearKey(8);
                    break;
            case 5: clearKey(48);
                    break;
            case 6: clearKey(49);
                    break;
            case 7: clearKey(50);
                    break;
            case 8: clearKey(51);
                    break;
            case 9: clearKey(52);
                    break;
            case 10: clearKey(53);
                    break;
            case 11: clearKey(54);
                    break;
            case 12: clearKey(55);
                    break;
            case 13: clearKey(56);
                    break;
            case 14: clearKey(57);
                    break;
            case 15: clearKey(42);
                    break;
            case 16: clearKey(35);
                    break;
        }
        // This always returns false, whichever key was cleared.
        return false;
    }

    static int getKeyMask(int keyMask) {
        switch (keyMask) {
            // Each direction can be set by an arrow action or by its digit key. Up uses actions
            // 0/7 (bit 1), left 3/11 (bit 2), right 1/13 (bit 4) and down 2/9 (bit 8). Case 2
            // builds the same mask in a different order.
            case 0: return (isActionActive(0) ? 1 : 0) | (isActionActive(7) ? 1 : 0) | (isActionActive(1) ? 4 : 0) | (isActionActive(13) ? 4 : 0) | (isActionActive(2) ? 8 : 0) | (isActionActive(9) ? 8 : 0) | (isActionActive(3) ? 2 : 0) | (isActionActive(11) ? 2 : 0);
            case 1:
            case 3:
            case 4: return (isActionActive(4) ? 1 : 0) | (isActionActive(10) ? 1 : 0);
            case 2: return (isActionActive(0) ? 1 : 0) | (isActionActive(3) ? 2 : 0) | (isActionActive(1) ? 4 : 0) | (isActionActive(2) ? 8 : 0) | (isActionActive(7) ? 1 : 0) | (isActionActive(11) ? 2 : 0) | (isActionActive(13) ? 4 : 0) | (isActionActive(9) ? 8 : 0);
        }
        return 0;
    }

    private static int getFireMask(int keyMask, int key1) {
            // The keyMask argument is ignored, and only the fire action or the 5 key counts.
            return (matchKeyAction(4, key1) ? 1 : 0) | (matchKeyAction(10, key1) ? 1 : 0);
     }

     private static void applyKeyMask(int keyMask) {
        switch (keyMask) {
            case 0: setKeyPressed(0);
                    setKeyPressed(7);
                    setKeyPressed(1);
                    setKeyPressed(13);
                    setKeyPressed(2);
                    setKeyPressed(9);
                    setKeyPressed(3);
                    setKeyPressed(11);
                    return;
            case 1:
            case 3:
            case 4: setKeyPressed(4);
                    setKeyPressed(10);
                    return;
            case 2: setKeyPressed(0);
                    setKeyPressed(3);
                    setKeyPressed(1);
                    setKeyPressed(2);
                    setKeyPressed(7);
                    setKeyPressed(11);
                    setKeyPressed(13);
                    setKeyPressed(9);
                    return;
            default: return;
        }
    }

    public static final boolean launchPayment(int paymentType) {
        gameCanvas.hideNotify();
        System.out.println("hidenotify");
		String orderNum = null;
		String itemName = "解锁新管卡";
		int price = 20;
		switch(paymentType){
			case 1:
				orderNum = "01";
				itemName = "新技能，新乐趣，马上送你去下一家。车费2元，请买票。";
				price = 20;
				break;
			case 2:
				orderNum = "02";
				itemName = "新技能，新乐趣，马上送你去下一家。车费2元，请买票。";
				price = 20;
				break;
			case 3:
				orderNum = "03";
				itemName = "新技能，新乐趣，马上送你去下一家。车费2元，请买票。";
				price = 20;
				break;
			case 4:
				orderNum = "04";
				itemName = "你果然是个高手。现在送你去本市最有钱的一家。车费4元。请先买票。";
				// The price is twice that of the first three types, given in the same units as 20.
				price = 20*2;
				break;
			case 5:
				orderNum = "05";
				itemName = "全新的游戏模式。你准备好了吗。只需花费4元。让你不一样的体验。";
				price = 20*2;
				break;
			default:
				break;
		}

		// A successful payment resumes the canvas. On failure the canvas stays in its hidden
		// state.
		boolean flag = PayPlatform.launchPay(instance,gameCanvas, itemName, "197", "02", orderNum, "01", price);
		if (flag) {
			gameCanvas.showNotify();
		}
		return flag;
	}

  private static void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

  private static void restoreClip(Graphics graphics) {
        setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

  private static void setClipRect(Graphics graphics, int clipx, int clipy, int width, int height) {
        graphics.setClip(clipx, clipy, width, height);
    }

  private static void clipRect(Graphics graphics, int i, int clipHeight, int width, int height) {
        // The x and y passed in are ignored, and the clip is intersected starting from the origin.
        graphics.clipRect(0, 0, width, height);
    }

  private static void drawColor(Graphics graphics, int color) {
        applyColor(graphics, ~color);
        graphics.setColor(color);
    }

  private static void fillRoundedBox(Graphics g, int left, int top, int right, int bottom) {
        if (right > 0) {
            if (bottom > 0) {
                g.fillRoundRect(left, top, right, bottom, 0, 0);
                right = g.getTranslateX();
                bottom = g.getTranslateY();
                // off-screen dummy draw with the translation reset
                g.translate(-right, -bottom);
                // This draws a 1x1 shape far outside the screen with the translation removed,
                // after the real fill. It shows nothing, but it is one more call on g after the
                // fill.
                g.drawRoundRect(1000, 1000, 1, 1, 1, 1);
                g.translate(right, bottom);
                return;
            }
        }
    }

  private static void drawHLine(Graphics g, int left, int y, int right) {
        g.drawLine(left, y, right, y);
    }

  private static void drawVLine(Graphics g, int x, int top, int bottom) {
        g.drawLine(x, top, x, bottom);
    }

  // Mixes two RGB colours; progress runs from 0 (old colour) to 256 (new colour).
  private static int blendColor(int oldColor, int newColor, int progress) {
        // Red and blue are blended together under the 0xff00ff mask and green alone under 0xff00,
        // so two multiplies cover three channels. The final masks drop any borrow that crosses
        // into a neighbouring channel. For example, blending 0x000000 toward 0x0000ff with
        // progress 128 gives 0x00007f.
        return (oldColor & 0xff00ff) + (((newColor & 0xff00ff) - (oldColor & 0xff00ff)) * progress >> 8) & 0xff00ff
                | (oldColor & 0xff00) + (((newColor & 0xff00) - (oldColor & 0xff00)) * progress >> 8) & 0xff00;
   }

    /**
     * Zwraca aktualny item (lub null jesli nie istnieje).
     */
    static final EffectPool getCurrentItem() {
        // The decoded word packs a type in bits 0-7, where 1 means an item exists. The effectPool
        // index sits in bits 8-15, and an optional header string offset in bits 16-23.
        int packed = decodeValue(0, currentPhase, 2);
        if ((packed & 0xff) != 1) {
            return null;
        }
        return effectPool[(packed >> 8) & 0xff];
    }

    // Sets the text of the current item according to the active phase.
    final static void refreshHeader() {
        EffectPool item = getCurrentItem();
        activeMenu = item;
        String str;
        // A non-zero value here takes priority over the phase switch, and the text comes from
        // string table entry i + 266.
        int i = (decodeValue(0, currentPhase, 2) >> 16) & 0xff;
        if (i == 0) {
            switch (currentPhase) {
            case 4:
                textBuffer.setLength(0);
                textBuffer.append(getString(133));
                // itemLevel % 6 picks one of six names, stored at string table entries 174 to 179.
                replaceArg(textBuffer, 0, getString(173 + itemLevel % 6 + 1));
                str = textBuffer.toString();
                break;
            case 5: {
                String label = formatItemLabel(cellOffset(debugLevel, cellRow, baseY), currentCount);
                textBuffer.setLength(0);
                textBuffer.append(getString(134));
                replaceArg(textBuffer, 0, "|{h}");
                textBuffer.append(label);
                str = textBuffer.toString();
                break;
            }
            case 14:
                str = getString(headerId);
                break;
            case 15:
                str = getString(136);
                break;
            case 29:
                str = getString(113 + comboTimer);
                break;
            case 30:
                textBuffer.setLength(0);
                textBuffer.append("{h}{c}");
                textBuffer.append(getString(275 + lowestSetBitIndex()));
                textBuffer.append("|");
                textBuffer.append(getString(292 + lowestSetBitIndex()));
                str = textBuffer.toString();
                break;
            case 34: {
                int id;
                if (bossMode) {
                    id = pickIndex(50, 53);
                } else if (hasPlayerFlag(debugLevel)) {
                    id = 104 + debugLevel;
                } else {
                    int totalLoot = sumLoot();
                    int level = itemLevel % 6;
                    if (dialogOpen) {
                        id = pickIndex(65, 68);
                    } else if (totalLoot < 30) {
                        id = pickIndex(53, 55);
                    } else if (itemLevel == 1) {
                        id = 57;
                    } else if ((totalLoot & 1) == 1) {
                        id = level + 60;
                    } else {
                        id = level + 55;
                    }
                }
                str = getString(id);
                break;
            }
            case 35:
                str = getString(countB + countA);
                break;
            case 36:
                textBuffer.setLength(0);
                if (itemLevel == 2) {
                    textBuffer.append(getString(68));
                }
                textBuffer.append(getString(69));
                replaceArg(textBuffer, 0, getString(173 + itemLevel % 6 + 1));
                str = textBuffer.toString();
                break;
            case 37:
                str = getString(91);
                break;
            case 38:
                str = getString(103);
                break;
            case 40:
                switch (cursorY) {
                case 0: {
                    // The MIDlet may leave out these properties, and then getAppProperty returns
                    // null. A placeholder is used so that replaceArg always gets text.
                    String version = instance.getAppProperty("MIDlet-Version");
                    if (version == null) {
                        version = "Not available";
                    }
                    String name = instance.getAppProperty("MIDlet-Name");
                    if (name == null) {
                        name = "Not available";
                    }
                    StringBuffer stringBuffer = new StringBuffer(getString(1));
                    replaceArg(stringBuffer, 0, version);
                    replaceArg(stringBuffer, 1, name);
                    str = stringBuffer.toString();
                    break;
                }
                default:
                    str = getString(1 + cursorY);
                    break;
                }
                break;
            case 44:
                str = getString(122 + comboCount);
                break;
            case 59:
                str = getString(232);
                break;
            case 78:
                str = "TODO: GameEndScreen";
                break;
            case 110: {
                textBuffer.setLength(0);
                textBuffer.append(countVisited());
                textBuffer.append('/');
                textBuffer.append(36);
                String progress = textBuffer.toString();
                textBuffer.setLength(0);
                textBuffer.append(getString(258));
                replaceArg(textBuffer, 0, progress);
                str = textBuffer.toString();
                break;
            }
            default:
                // For phases not listed, the text is set to null. When there is no current item,
                // item is null and setText below fails.
                str = null;
                break;
            }
        } else {
            str = getString(i + 266);
        }
        item.setText(str);
    }

    private static void setItem(EffectPool item, int pageIndex, long rect, int bg, int border, int thick) {
        item.setData(rect, bg, border, 12);
        effectPool[pageIndex] = item;
    }

    private static void drawText(Graphics g, int x1, int y1, int x2, int y2, String text, int color, int font, int align) {
        drawWrappedText(g, 0, y1, x2, y2, text, color, font, align, true);
    }

    private static void drawWrappedText(Graphics g, int x1, int y1, int x2, int y2, String text, int color, int font, int appearance, boolean bold) {
        boolean format = hasSoftHyphen(text);
        int fontHeight = layoutLines(x2, y2, text, color, font);
        int pos = 0;
        int breakType = -1;
        short lineLength;
        // The loop stops at the first -1 entry that layoutLines wrote, or after 20 lines. This
        // means layoutLines must run just before it on the same text.
        for (int line = 0; line < 20 && (lineLength = keyCodes[line]) >= 0; line++) {
            breakType = getBreakType(breakType, text, pos, color, font);
            int lineHeight = getFontHeight(breakType);
            if (line == 0) {
                // vertical centring (2) or bottom alignment (0x20) turns into top alignment (0x10)
                if ((appearance & 2) != 0) {
                    // This centres the whole block vertically using the height from layoutLines.
                    // The flag is then swapped for top alignment so the lines that follow are not
                    // shifted again.
                    y1 += (y2 - fontHeight) >> 1;
                    appearance = (appearance & ~2) | 0x10;
                } else if ((appearance & 0x20) != 0) {
                    y1 = y1 + y2 - fontHeight;
                    appearance = (appearance & ~0x20) | 0x10;
                }
            }
            drawFormattedText(g, breakType, text, pos, lineLength, -1, x1, y1, appearance, format, x2);
            y1 += lineHeight;
            pos += lineLength;
        }
    }

    // Splits the text into lines stored in keyCodes and returns the total height,
    // or maxHeight + 1 if all 20 line slots were used.
    private static int layoutLines(int maxWidth, int maxHeight, String rawText, int flags, int size) {
        int totalHeight = 0;
        int offset = 0;
        int i = 0;
        int breakType = -1;
        int length = rawText.length();
        while (i < 20 && offset < length && totalHeight < maxHeight) {
            breakType = getBreakType(breakType, rawText, offset, flags, size);
            int lineHeight = getFontHeight(breakType);
            // Each entry holds a character count for its line, not an offset. Callers step through
            // the text by adding these counts in order.
            keyCodes[i] = (short) findBreakIndex(breakType, maxWidth, rawText, offset);
            totalHeight += lineHeight;
            offset += keyCodes[i];
            i++;
        }
        // When all 20 slots are filled, the height returned is one more than allowed, so callers
        // can tell the text overflowed. The slots are not given a -1 end marker in this case, and
        // drawWrappedText relies on its own limit of 20 lines.
        if (i >= 20) {
            return maxHeight + 1;
        }
        for (; i < 20; i++) {
            keyCodes[i] = -1;
        }
        return totalHeight;
    }

    // Returns the widest line in the upper 16 bits and the total height in the lower 16 bits.
    private static int measureTextBlock(int maxWidth, int maxHeight, String rawText, int flags, int size) {
        // maxLineWidth is updated as a side effect inside findBreakIndex, so it has to be reset
        // before layout. Otherwise the width from an earlier block would carry over. For example,
        // a 90px-wide block that is 40px tall returns (90 << 16) | 40.
        maxLineWidth = 0;
        int height = layoutLines(maxWidth, maxHeight, rawText, flags, size);
        return maxLineWidth << 16 | height;
    }

    // Returns how many characters from startIndex fit on one line of maxWidth.
    static final int findBreakIndex(int fontId, int maxWidth, String text, int startIndex) {
        int length = text.length();
        if (length < 1 || startIndex >= length) {
            return 0;
        }
        int breakPos = -1;
        int lineEnd = 0;
        int i = startIndex;
        int spacing = 0;
        int charSpacing = 0;
        if (fontId < 5 && fontInfo[fontId][0] == 1) {
            charSpacing = getFontSpacing(fontId, 14);
        }
        scanTextMarker(text, startIndex - 2);
        // When the text just before this line carries an 'i' marker, the line starts indented by
        // one tab, which is a tenth of the screen width.
        int width = 'i' == textMarker ? ScreenInfo.width / 10 : 0;
        while (lineEnd == 0 && width < maxWidth && i < length) {
            char c = text.charAt(i);
            if (c == '{') {
                // skip a {..} tag; {t} advances to the next tab stop
                spacing = 0;
                i++;
                for (; c != '}' && i < length; i++) {
                    c = text.charAt(i);
                    if (c == 't') {
                        int tab = ScreenInfo.width / 10;
                        // This rounds the width up to the next multiple of the tab width. With a
                        // 240px screen the tab is 24px, so a width of 30 becomes 48 and a width of
                        // 48 becomes 72.
                        width = (width / tab + 1) * tab;
                    }
                }
                continue;
            }
            width += charWidth(fontId, c);
            if (c != ' ' && c != '\t') {
                if (i > 0 && c == '-' && width < maxWidth) {
                    spacing = 0;
                    char prev = text.charAt(i - 1);
                    if (prev != ' ' && prev != '}') {
                        breakPos = i;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                    i++;
                    continue;
                }
                // A soft hyphen or zero-width space only becomes a break point while the line
                // still fits. Once the width reaches maxWidth, it is treated like any ordinary
                // character.
                if (c != '\u00ad' && c != '\u200b' || width >= maxWidth) {
                    if (c == '|') {
                        spacing = 0;
                        lineEnd = 1;
                        i++;
                        continue;
                    }
                    if (width > 0 && width < maxWidth) {
                        width -= spacing;
                        spacing = charSpacing;
                        i++;
                    }
                    continue;
                }
                // soft hyphen or zero-width space: break opportunity without width
                spacing = 0;
                breakPos = i;
                if (width > maxLineWidth) {
                    maxLineWidth = width;
                }
                i++;
                // The width added for the soft character is taken back out, so it takes no room
                // unless the line actually breaks there.
                width -= charWidth(fontId, c);
                continue;
            }
            spacing = 0;
            if (i < length - 1) {
                char next = text.charAt(i + 1);
                // A space followed by a digit only allows a break when the character before the
                // space is not a digit, which keeps groups of digits together. A space before ':',
                // '?' or '!' never allows a break.
                if (next >= '0' && next <= '9') {
                    if (i > 0) {
                        char prev = text.charAt(i - 1);
                        if (prev < '0' || prev > '9') {
                            breakPos = i;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                    }
                } else if (next != ':' && next != '?' && next != '!') {
                    breakPos = i;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
            } else {
                breakPos = i;
                if (width > maxLineWidth) {
                    maxLineWidth = width;
                }
            }
            i++;
        }
        if (lineEnd == 0 && i < length) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t') {
                // Trailing spaces and tabs are used up by this line, so the next line does not
                // start with whitespace.
                while ((c == ' ' || c == '\t') && i < length) {
                    c = text.charAt(i);
                    i++;
                }
            } else if (breakPos > -1) {
                // Without a space at the cut, the line is pulled back to just after the last
                // recorded break point.
                i = breakPos + 1;
            }
        }
        if (width < maxWidth && width > maxLineWidth) {
            maxLineWidth = width;
        }
        // This returns 0 for empty text or a start position at or past the end, and layoutLines
        // stops on that. In other cases the caller must make sure the count is above zero, or the
        // layout will not move forward.
        return i - startIndex;
    }

    static final void drawLines(Graphics g, int x, int y, String text, int start, short[] lineLengths, int style, int firstLine, int lineCount, int headerType, int bodyType, int anchor, boolean useHtml) {
        int type = -1;
        int pos = start;
        for (int i2 = 0; i2 < lineCount; i2++) {
            short lineLength = lineLengths[firstLine + i2];
            scanTextMarker(text, pos + lineLength - 2);
            type = getBreakType(type, text, pos, headerType, bodyType);
            // the current clip rectangle, or the whole screen when none is stored
            int top = clipStackTop;
            // clipStackTop counts ints in channelVolumes, and each saved rectangle takes six
            // slots. A value below 6 means nothing is stored, so the full screen is used.
            // Otherwise slots top-6 and top-5 hold x and y, and slots top-2 and top-1 hold width
            // and height.
            long clip = top < 6
                    ? packRect(0, 0, ScreenInfo.width, ScreenInfo.height)
                    : packRect(channelVolumes[top - 6], channelVolumes[top - 5], channelVolumes[top - 2], channelVolumes[top - 1]);
            // The x origin is always 0 here, whatever x the caller passed. The last argument is
            // the y half of the packed clip rectangle, given where drawWrappedText passes a width.
            drawFormattedText(g, type, text, pos, lineLength, style, 0, y, anchor, useHtml, unpackY(clip));
            y += getFontHeight(type);
            pos += lineLength;
        }
    }

    // Returns headerType for a line starting with {h} (after a '|' or at the start), else bodyType.
    static final int getBreakType(int previous, String text, int pos, int headerType, int bodyType) {
        int length = text.length();
        if (previous < 0) {
            if (length - pos > 2) {
                char next = text.charAt(pos + 1);
                char afterNext = text.charAt(pos + 2);
                // This scans backwards to the start of the current line. If it finds '{' followed
                // by "h}" at the start of the text or right after a '|', the line uses headerType.
                // A '|' found first means the line uses bodyType.
                for (int k = pos; k >= 0; k--) {
                    char c = text.charAt(k);
                    if (c == '{' && next == 'h' && afterNext == '}'
                            && (k == 0 || text.charAt(k - 1) == '|')) {
                        return headerType;
                    }
                    if (c == '|') {
                        return bodyType;
                    }
                    afterNext = next;
                    next = c;
                }
            }
            return bodyType;
        }
        // A line that does not begin right after a '|' keeps the font type of the line before it.
        // Only a new paragraph checks for {h} again.
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return previous;
        }
        if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return headerType;
        }
        return bodyType;
    }

    // Finds a {tag} tag between from and to, or returns -1.
    static final int findTag(String text, char tag, int from, int to) {
        // Each search moves on by three characters, which is the length of a "{x}" tag. The index
        // has to stay below to-2 so that charAt(index+2) is read inside the range.
        for (int index = text.indexOf('{', from); index >= from && index < to - 2; index = text.indexOf('{', index + 3)) {
            if (text.charAt(index + 1) == tag && text.charAt(index + 2) == '}') {
                return index;
            }
        }
        return -1;
    }

    static final boolean hasSoftHyphen(String text) {
        // 173 and 8203 are the soft hyphen and zero-width space characters, the same ones
        // findBreakIndex treats as hidden break points.
        return text.indexOf(173) >= 0 || text.indexOf(8203) >= 0;
    }
}
