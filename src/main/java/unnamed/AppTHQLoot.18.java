package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
	static AppTHQLoot instance;
	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int originX;
	private static int originY;
	private static int viewLevel;
	protected static final Object[] labelTable = new Object[34];
	private static Sprite[] sprites = new Sprite[34];
	private static byte[] resourceData;
	private static DataInputStream dataStream;
	private static byte[] packData;
	private static int loadedCount;
	private static byte[][] chunkTable;
	private static int resultCode;
	private static byte[][] imageBlocks;
	private static int soundId;
	private static long stateTime;
	private static int tickCount;
	private static byte[][] fontInfo;
	private static int zoneIndex;
	private static int pendingSteps;
	private static volatile int frameCounter;
	private static final Clock mainClock;
	private static int currentScreen;
	private static int nextScreen;
	private static int screenTimer;
	private static int menuCursor;
	private static int menuOffset;
	private static int selectedSlot;
	private static int activeCount;
	private static int leftX;
	private static int rightX;
	private static int lastKey;
	private static int repeatKey;
	private static boolean soundEnabled;
	private static byte[] unitTypes;
	private static int[] unlockFlags;
	private static int[] pathY;
	private static int[] pathX;
	private static int levelWidth;
	private static int levelHeight;
	private static StringBuffer textBuffer;
	private static int[] tileWidths;
	private static byte phase;
	private static int translationDepth;
	private static int[] bonusValues;
	private static int backdropFrame;
	private static int optionsCursor;
	private static int commandCount;
	private static int[] chapterTotals;
	private static int[] chapterProgress;
	private static int[] chestIds;
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] bitFlags;
	private static int tmpCount;
	private static int bonusX;
	private static int bonusY;
	private static int gameRound;
	private static int gameAttempts;
	private static int bankedScore;
	private static int bestDistance;
	private static int hitStreak;
	private static boolean isPaused;
	private static int gameMode;
	private static Clock clock;
	private static int selectedEntry;
	private static int listScreen;
	private static Clock effectClock;
	private static int scrollCounterX;
	private static int scrollCounterY;
	private static boolean listSliding;
	private static int titlePage;
	private static int pageChangeTime;
	private static int activeCommand;
	private static int listTop;
	private static int visibleEntries;
	private static int listHeight;
	private static boolean selectionChanged;
	static int chapter;
	private static int[] revealMasks;
	private static Random random;
	private static int scrollX;
	private static int scrollY;
	private static int blinkLimit;
	private static int blinkCount;
	private static int pageOffset;
	private static int titleScrollBase;

	// Box of a list entry for the given list style; the low 16 bits of the result hold its height.
	private static long itemLayout(int style, boolean wide) {
		long layout = 0L;
		if (wide) {
			switch (style) {
			case 0:
				layout = Layout.MENU_ITEM_WIDE;
				break;
			case 1:
				layout = Layout.OPTIONS_ITEM_WIDE;
				break;
			case 2:
				layout = Layout.BOX_ITEM_WIDE;
				break;
			case 3:
				layout = Layout.PANEL_ITEM_WIDE;
				break;
			default:
				break;
			}
		} else {
			switch (style) {
			case 0:
				layout = Layout.MENU_ITEM;
				break;
			case 1:
				layout = Layout.OPTIONS_ITEM;
				break;
			case 2:
				layout = Layout.BOX_ITEM;
				break;
			case 3:
				layout = Layout.PANEL_ITEM;
				break;
			default:
				break;
			}
		}
		int x = layoutX(layout);
		int y = layoutY(layout);
		int width = layoutWidth(layout);
		// The stored height is raised to at least one line of the normal font, so an entry is
		// never shorter than its text.
		return packLayout(x, y, width, maxOf((int) layout & 0xffff, lineHeight(fontFor(false))));
	}

	private static long itemTextLayout(int style, boolean wide) {
		long layout = 0L;
		if (wide) {
			switch (style) {
			case 0:
				layout = Layout.MENU_ITEM_WIDE;
				break;
			case 1:
				layout = Layout.OPTIONS_TEXT_WIDE;
				break;
			case 2:
				layout = Layout.BOX_TEXT_WIDE;
				break;
			case 3:
				layout = Layout.PANEL_TEXT_WIDE;
				break;
			default:
				break;
			}
		} else {
			switch (style) {
			case 0:
				layout = Layout.MENU_ITEM;
				break;
			case 1:
				layout = Layout.OPTIONS_TEXT;
				break;
			case 2:
				layout = Layout.BOX_TEXT;
				break;
			case 3:
				layout = Layout.PANEL_TEXT;
				break;
			default:
				break;
			}
		}
		int x = layoutX(layout);
		int y = layoutY(layout);
		int width = layoutWidth(layout);
		return packLayout(x, y, width, maxOf((int) layout & 0xffff, lineHeight(fontFor(false))));
	}

	private static String formatQuantity(int item, int owned) {
		int nameIndex = lookupValue(10, item, 1);
		int quantity = quantityOf(item);
		textBuffer.setLength(0);
		if (owned != -1) {
			textBuffer.append(owned);
			textBuffer.append("/");
		}
		textBuffer.append(quantity);
		textBuffer.append(' ');
		textBuffer.append(text(nameIndex + 160));
		return textBuffer.toString();
	}

	private String progressLabel(int index) {
		String label = text(index + 145 + AppTHQLoot.chapter * 3);
		if (isProgressShown()) {
			textBuffer.setLength(0);
			textBuffer.append(label);
			// This compares two fixed strings, so it is always false and the separator is always
			// ": ".
			if ("fr".equals("en")) {
				textBuffer.append(" : ");
			} else {
				textBuffer.append(": ");
			}
			int total = lookupValue(11, AppTHQLoot.chapter * 3 + index, 0);
			int done;
			// Progress at or past the total always prints 100%, so surplus never shows as more
			// than 100.
			if ((done = chapterProgress[AppTHQLoot.chapter * 3 + index]) >= total) {
				textBuffer.append("100%");
			} else {
				// Percent done rounded down: with total 7 and done 3, (7-3)*100/7 = 57 and 100-57
				// = 43. The branch above keeps total positive here, so the division cannot be by
				// zero once done reaches total.
				int percent = 100 - (total - done) * 100 / total;
				textBuffer.append(percent);
				textBuffer.append('%');
			}
			return textBuffer.toString();
		}
		return label;
	}

	private static int unlockState(int index) {
		if (isUnlocked(index)) {
			// Returns 3 when the index is unlocked, progress is shown and its flags match mask
			// 511, 2 when it is only unlocked, and 1 otherwise.
			if (isProgressShown() && hasFlags(chapter, index, 511)) {
				return 3;
			}
			return 2;
		}
		return 1;
	}

	private void checkRestart() {
		int event;
		// Any pending event drops the queued steps and timers and switches to screen 65.
		if ((event = consumeEvent(pendingEvent(0))) != 0) {
			pendingSteps = 0;
			resetTimers();
			stateTime = 0L;
			nextScreen = 65;
		}
	}

	// True when the text wraps past one line in the entry's normal text box.
	private static boolean isWide(int style, String text) {
		long layout = itemTextLayout(style, false);
		int limit = lineHeight(1);
		int height;
		// Width comes from bits 16..31 of the packed text box. The result is true when the wrapped
		// height is more than one line.
		if ((height = wrappedHeight((int) (layout >> 16) & 0xffff, Viewport.font, text, 1, 1)) > limit) {
			return true;
		}
		return false;
	}

	private static int entryHeight(int style, String text) {
		if (isWide(style, text)) {
			return layoutHeight(style, true);
		}
		return layoutHeight(style, false);
	}

	private static int layoutHeight(int style, boolean wide) {
		// Height sits in the low 16 bits of the packed value.
		return (int) itemLayout(style, wide) & 0xffff;
	}

	private static int fontFor(boolean selected) {
		return selected ? 0 : 1;
	}

	private static void drawList(int style, int unused) {
		resetTranslation();
		if (listScreen != currentScreen) {
			AppTHQLoot.listTop = 0;
			listScreen = currentScreen;
		}
		int selected;
		if ((selected = selectedIndex()) != selectedEntry) {
			selectionChanged = true;
		}
		selectedEntry = selected;
		long area;
		switch (style) {
		case 0:
			area = Layout.MENU_LIST;
			break;
		case 1:
			area = Layout.OPTIONS_LIST;
			break;
		case 2:
			area = Layout.BOX_LIST;
			break;
		case 3:
			area = Layout.PANEL_LIST;
			break;
		default:
			area = 0L;
			break;
		}
		int areaHeight = (int) area & 0xffff;
		int selectedNow = selectedIndex();
		int count = entryCount();
		// A list moved up past the first visible entry restarts at the selection, so it stays on
		// screen.
		if (selectionChanged && AppTHQLoot.listTop > selectedNow) {
			AppTHQLoot.listTop = selectedNow;
		}
		int used = 0;
		visibleEntries = 0;
		for (int entry = AppTHQLoot.listTop; entry < count; entry++) {
			int height = entryHeight(style, entryText(entry));
			// Entries stop once the area is full. After a selection change, entries up to the
			// selection are still counted even if they overflow; the loop below then trims from
			// the top.
			if (used + height > areaHeight && (!selectionChanged || entry > selectedNow)) {
				break;
			}
			used += height;
			visibleEntries++;
		}
		// Drops entries from the top until the block fits again, which keeps the selected entry at
		// the bottom.
		while (used > areaHeight) {
			used -= entryHeight(style, entryText(AppTHQLoot.listTop));
			AppTHQLoot.listTop++;
			visibleEntries--;
		}
		// Fills spare room by adding earlier entries above, then later ones below. The loop ends
		// when neither side fits.
		int grew = 1;
		while (used < areaHeight && grew != 0) {
			grew = 0;
			if (AppTHQLoot.listTop > 0) {
				int height = entryHeight(style, entryText(AppTHQLoot.listTop - 1));
				if (used + height <= areaHeight) {
					used += height;
					AppTHQLoot.listTop--;
					visibleEntries++;
					grew = 1;
				}
			}
			if (AppTHQLoot.listTop + visibleEntries < count) {
				int height = entryHeight(style, entryText(AppTHQLoot.listTop + visibleEntries));
				if (used + height <= areaHeight) {
					used += height;
					visibleEntries++;
					grew = 1;
				}
			}
		}
		listHeight = used;
		int spare = areaHeight - used;
		// Any space left over is split evenly, centring the list in its area.
		int top = 0 + spare / 2;
		long position;
		switch (style) {
		case 0:
			position = Layout.MENU_LIST_POSITION;
			break;
		case 1:
			position = Layout.OPTIONS_LIST_POSITION;
			break;
		case 2:
			position = Layout.BOX_LIST_POSITION;
			break;
		case 3:
			position = Layout.PANEL_LIST_POSITION;
			break;
		default:
			position = 0L;
			break;
		}
		pushLayout(position, 0, top);
		if (style > 1) {
			long header;
			switch (style) {
			case 2:
				header = Layout.BOX_HEADER;
				break;
			case 3:
				header = Layout.PANEL_HEADER;
				break;
			default:
				header = 0L;
				break;
			}
			pushLayout(header, 0, 0);
			pushRect(0, 0, screenWidth, listHeight + (Layout.HEADER_HEIGHT - Layout.HEADER_OVERLAP));
			fillGradient(8547738, 6442346);
			popLayout();
			popLayout();
		}
		if (AppTHQLoot.listTop > 0 && !listSliding) {
			long arrow = 0L;
			switch (style) {
			case 0:
			case 1:
			case 2:
			case 3:
				arrow = Layout.ARROW_UP;
				break;
			default:
				break;
			}
			pushLayout(arrow, 0, 0);
			drawArrow(1);
			popLayout();
		}
		if (AppTHQLoot.listTop + visibleEntries < entryCount() && !listSliding) {
			long arrow = 0L;
			switch (style) {
			case 0:
			case 1:
			case 2:
			case 3:
				arrow = Layout.ARROW_DOWN;
				break;
			default:
				break;
			}
			// The down arrow is moved up by the spare space so it sits under the last entry, not
			// at the bottom of the area.
			pushLayout(arrow, 0, -spare);
			drawArrow(4);
			popLayout();
		}
		int last = AppTHQLoot.listTop + visibleEntries - 1;
		int y = 0 + listHeight;
		// Entries are drawn bottom up, stepping y back by each entry's height, so y is each
		// entry's top.
		for (int entry = last; entry >= AppTHQLoot.listTop; entry--) {
			y -= entryHeight(style, entryText(entry));
			if (listSliding) {
				// Entries slide in one after another during the first 700 ms.
				int drawY;
				int time;
				if ((time = slideTime()) < 700) {
					int row = y / Layout.ROW_HEIGHT;
					// Rows nearer the top get a larger head start of 50 ms per row, capped at 700.
					// With 4 visible rows at 100 ms, row 0 is at 300 and row 3 at 150.
					int progress = minOf(time + (visibleEntries - row) * 50, 700);
					// The progress is scaled to 0..128 before easing, so the offset goes from the
					// full slide distance down to zero.
					drawY = y + easeOffset((progress << 7) / 700, 3 * Layout.SLIDE_DISTANCE / 2);
				} else {
					// Sliding turns off only after 750 ms, so for 50 ms entries are drawn in place
					// while the flag is still set.
					if (time > 750) {
						listSliding = false;
					}
					drawY = y;
				}
				drawListItem(style, entry, drawY);
			} else {
				drawListItem(style, entry, y);
			}
			if (entry == selectedEntry) {
				entryType(entry);
				if (entryType(entry) == 27) {
					long marker;
					switch (style) {
					case 2:
						marker = Layout.SELECTION_MARKER;
						break;
					case 3:
						marker = Layout.SELECTION_MARKER;
						break;
					default:
						marker = 0L;
						break;
					}
					pushLayout(marker, 0, y);
					drawArrow(2);
					popLayout();
				}
			}
		}
		popLayout();
	}

	private static void drawListItem(int style, int index, int y) {
		boolean selected = index == selectedIndex();
		String text = entryText(index);
		int marker = entryMarker(index);
		boolean wide = isWide(style, text);
		pushLayout(itemLayout(style, wide), 0, y);
		if (style <= 1) {
			if (!listSliding && selected) {
				int top = Layout.HIGHLIGHT_TOP - Layout.HIGHLIGHT_INSET;
				pushRect(0, top + maxOf(0, lineHeight(fontFor(false)) - Layout.ROW_HEIGHT >> 1), screenWidth, Layout.HIGHLIGHT_HEIGHT);
				fillScreen(6457226);
				popLayout();
			}
		} else if (selected) {
			fillScreen(6457226);
		}
		pushLayout(itemTextLayout(style, wide), 0, 0);
		int font = fontFor(selected);
		int width;
		if (wide) {
			width = measureTextBlock(screenWidth, screenHeight, text, font, font) >> 16;
		} else {
			width = textWidth(font, text);
		}
		drawTextBlock(screenGraphics, 0, 0, screenWidth, screenHeight, text, font, font, 3, true);
		popLayout();
		int markerWidth = Layout.MARKER_WIDTH;
		if (marker == 1) {
			int left = (screenWidth - width) / 2;
			drawSprite(screenGraphics, 0, left - markerWidth - 5, screenHeight / 2, 0);
			drawSprite(screenGraphics, 0, (screenWidth + width >> 1) + markerWidth + 5, screenHeight / 2, 0);
		} else if (marker == 3) {
			int left = (screenWidth - width) / 2;
			drawSprite(screenGraphics, 35, left - markerWidth - 5, screenHeight / 2, 0);
			drawSprite(screenGraphics, 35, (screenWidth + width >> 1) + markerWidth + 5, screenHeight / 2, 0);
		}
		popLayout();
	}

	private static void drawBackground(int kind) {
		switch (kind) {
		case 0:
			fillScreen(1319465);
			return;
		case 1:
		case 2:
			drawMenuBackground();
			return;
		case 3:
			drawGameScreen();
			return;
		case 4:
			drawPlainScreen();
			return;
		case 5:
			drawWorld(false, false, false);
			drawHud(false, false);
			return;
		case 6:
			drawWorld(false, false, false);
			drawHud(false, false);
			drawOverlay();
			return;
		case 7:
			drawTitleScreen(false);
			return;
		case 8:
			drawMenuBackground();
			drawLogo(0);
			break;
		default:
			break;
		}
	}

	// Parallax: replaces the previous scroll translation with the counters divided by the given factors.
	private static void applyScroll(int divisorX, int divisorY) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		// Undoes the last applied offset first, so repeated calls do not add up. Passing 0,0 puts
		// the translation back where it started.
		graphics.translate(-scrollX, -scrollY);
		int x = 0;
		int y = 0;
		if (divisorX != 0) {
			// The counter is multiplied by 8 before dividing, so divisor 8 moves at the counter's
			// own speed and larger divisors move slower. A divisor of 0 keeps that axis still.
			x = (scrollCounterX << 3) / divisorX;
		}
		if (divisorY != 0) {
			y = (scrollCounterY << 3) / divisorY;
		}
		graphics.translate(x, y);
		scrollX = x;
		scrollY = y;
	}

	private static void drawPlainScreen() {
		resetTranslation();
		fillScreen(1319465);
		applyScroll(0, 8);
		drawBackdrop();
		applyScroll(0, 0);
	}

	private static void drawFrame(long layout, int unused, boolean pointDown, boolean withPointer) {
		int startX = -originX;
		int startY = -originY;
		pushLayout(layout, 0, 0);
		drawSprite(screenGraphics, 41, 0, 0, 0);
		drawSprite(screenGraphics, 41, screenWidth - 7, 0, 1);
		drawSprite(screenGraphics, 41, 0, screenHeight - 7, 2);
		drawSprite(screenGraphics, 41, screenWidth - 7, screenHeight - 7, 3);
		// Edge tiles are 7 pixels wide. The loop stops 3 short of the corner, and a last tile is
		// placed flush at width minus 14 to close any gap.
		for (int x = 7; x < screenWidth - 7 - 3; x += 7) {
			drawSprite(screenGraphics, 41, x, 0, 4);
			drawSprite(screenGraphics, 41, x, screenHeight - 7, 7);
		}
		drawSprite(screenGraphics, 41, screenWidth - 14, 0, 4);
		drawSprite(screenGraphics, 41, screenWidth - 14, screenHeight - 7, 7);
		for (int y = 7; y < screenHeight - 7 - 3; y += 7) {
			drawSprite(screenGraphics, 41, 0, y, 6);
			drawSprite(screenGraphics, 41, screenWidth - 7, y, 5);
		}
		drawSprite(screenGraphics, 41, 0, screenHeight - 14, 6);
		drawSprite(screenGraphics, 41, screenWidth - 7, screenHeight - 14, 5);
		setColor(screenGraphics, 16777215);
		fillRect(screenGraphics, 7, 7, screenWidth - 14, screenHeight - 14);
		int frameX = startX + originX;
		int frameY = startY + originY;
		int frameWidth = screenWidth;
		int frameHeight = screenHeight;
		popLayout();
		// The pointer hangs from the middle of the frame's bottom edge. Frame 8 or 9 is picked by
		// pointDown.
		if (withPointer) {
			int frame = pointDown ? 8 : 9;
			drawSprite(screenGraphics, 41, frameX + (frameWidth >> 1), frameY + frameHeight - 1, frame);
		}
	}

	private static void drawDialogFrame(boolean pointDown) {
		drawFrame(Layout.DIALOG_FRAME, 0, pointDown, true);
	}

	private static void drawTitleScreen(boolean unused) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		resetTranslation();
		fillScreen(1319465);
		applyScroll(0, 8);
		drawBackLayer();
		drawBackdrop();
		applyScroll(0, 6);
		drawImage(graphics, 32, 19, screenHeight - 123);
		applyScroll(10, 1);
		drawFrontLayer();
		applyScroll(0, 1);
		drawTitlePages(scrollCounterX - titleScrollBase);
		applyScroll(0, 0);
	}

	private static void drawLogo(int offset) {
		int y = screenHeight;
		int shift = offset + ((screenWidth >> 1) - leftX >> 2);
		int overflow;
		// On short screens the anchor is pushed down so the logo and bars together get at least
		// 235 pixels.
		if ((overflow = y - Layout.TOP_BAR_HEIGHT - Layout.BOTTOM_BAR_HEIGHT - 235) < 0) {
			y -= overflow;
		}
		drawSprite(screenGraphics, 38, leftX + (shift << 1), y, 0);
	}

	private static void drawTitlePages(int offset) {
		int y = screenHeight;
		int shift = offset + pageOffset;
		int overflow;
		if ((overflow = y - Layout.TOP_BAR_HEIGHT - Layout.BOTTOM_BAR_HEIGHT - 235) < 0) {
			y -= overflow;
		}
		int image = pageImage(titlePage);
		int slide = 0;
		int previous;
		// The previous page slides out during the first 700 ms after a page change.
		if (mainClock.now() - pageChangeTime < 700 && (previous = pageImage(titlePage - 1)) != image) {
			// Page progress is in 1024ths over 700 ms; the old page leaves by that share of the
			// screen width while the new one follows from one width to the right.
			int progress = (mainClock.now() - pageChangeTime << 10) / 700;
			int moved = progress * screenWidth >> 10;
			if (previous == 42) {
				drawIcon(42, leftX + (shift << 1) - moved, y);
			} else if (previous != -1) {
				drawSprite(screenGraphics, previous, leftX + (shift << 1) - moved, y, 0);
			}
			slide = -screenWidth + moved;
		}
		if (image == 42) {
			drawIcon(42, leftX + (shift << 1) + slide, y);
		} else if (image != -1) {
			drawSprite(screenGraphics, image, leftX + (shift << 1) + slide, y, 0);
		}
		if (commandCount != 0 && !instance.isStarting() && activeCommand != 92) {
			if (!instance.isLastPage() && activeCommand != 98) {
				drawIcon(37, rightX + (shift << 1), y);
				return;
			}
			drawSprite(screenGraphics, 39, rightX + (shift << 1), y, 1);
			return;
		}
		drawSprite(screenGraphics, 40, rightX + (shift << 1), y, 0);
	}

	private static void drawIcon(int sprite, int x, int y) {
		drawSprite(screenGraphics, sprite, x, y, 0);
	}

	private static void drawMenuBackground() {
		Graphics graphics = AppTHQLoot.screenGraphics;
		resetTranslation();
		fillScreen(1319465);
		applyScroll(0, 8);
		drawBackLayer();
		drawBackdrop();
		applyScroll(0, 6);
		drawImage(graphics, 32, 19, screenHeight - 123);
		applyScroll(10, 1);
		drawFrontLayer();
		applyScroll(0, 0);
	}

	private static void drawBackLayer() {
		tileRow(34, screenHeight);
	}

	// Repeats the image across the visible width, aligned to the current translation.
	private static void tileRow(int image, int y) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		int left = -graphics.getTranslateX();
		int x = 0;
		if (left != 0) {
			int width = imageWidth(image);
			// Finds the first tile edge at or left of the view's left edge. For negative offsets
			// that are not whole tiles, one extra tile is stepped left so no gap shows.
			int tiles = left / width;
			if (left > 0) {
				x = 0 - tiles * width;
			} else {
				x = 0 + tiles * width;
				if (left % width != 0) {
					x -= width;
				}
			}
		}
		int width = imageWidth(image);
		// Stops after the tile that covers the right edge of the viewport.
		for (; x < Viewport.width + left; x += width) {
			drawImage(graphics, image, x, y);
		}
	}

	private static int sparkleTime(int bit, int column, int level) {
		int mask = 0;
		// Any level above 2, or column 4, lights every bit. Levels 1..2 pick one of four column
		// masks per level, and level 0 lights none.
		if ((level > 2 | column == 4)) {
			mask = 65535;
		} else if (level > 0) {
			mask = revealMasks[column + (level - 1 << 2)];
		}
		int time = -1;
		if ((mask & 1 << bit) != 0) {
			// Returns -1 when the bit is off. Otherwise the time is up to 2 s ahead, in steps of
			// 256 ms.
			time = (abs(random.nextInt()) % 2000 + effectClock.now()) >> 8;
		}
		return time;
	}

	private static void drawFrontLayer() {
		tileRow(33, screenHeight);
	}

	private static void drawHint(String hint) {
		if (hint == null) {
			return;
		}
		drawCaption(hint, 1, 3);
	}

	private static void setBlinkLimit(int limit) {
		AppTHQLoot.blinkLimit = limit;
		blinkCount = 0;
	}

	private static void resetBlink() {
		blinkLimit = -1;
		blinkCount = -1;
	}

	private static void drawLabel(Graphics graphics, int textId, int x, int y) {
		String label = text(textId);
		drawText(label, x, y, true);
	}

	private static void drawText(String s, int x, int y, boolean centered) {
		int anchor;
		if (centered) {
			anchor = 17;
		} else {
			anchor = 24;
		}
		drawString(0, s, x, y, anchor);
		// blinkCount counts strings drawn since setBlinkLimit and falls back to -1 once it reaches
		// the limit.
		if (++blinkCount >= blinkLimit) {
			blinkCount = -1;
		}
	}

	private static void showMainMenu(int unused) {
		drawBackground(2);
		drawList(0, 0);
		// While the entries slide in, the frame is not finished here.
		if (!listSliding) {
			finishFrame(false);
		}
	}

	private static void showSubMenu(String hint, int background) {
		drawBackground(background);
		drawList(2, 0);
		drawHint(hint);
		finishFrame(false);
	}

	private static void showOptions(String hint, int background) {
		drawBackground(background);
		drawOptionsList();
		drawHint(hint);
		finishFrame(false);
	}

	private static void showPagedText(String hint, String text, int page, int pages, int unused) {
		drawBackground(2);
		drawPanel(Layout.PAGE_BACKGROUND, Layout.PAGE_BODY, Layout.PAGE_BORDER, 0, 0, false, false);
		textBuffer.setLength(0);
		textBuffer.append(text(234));
		replaceArg(textBuffer, 0, "" + (page + 1));
		replaceArg(textBuffer, 1, "" + pages);
		pushLayout(Layout.PAGE_TITLE, 0, Layout.PAGE_TITLE_OFFSET >> 2);
		drawHeading(4, textBuffer.toString(), 3);
		popLayout();
		pushLayout(Layout.PAGE_TEXT, 0, 0);
		drawTextBlock(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 3, true);
		popLayout();
		if (page > 0) {
			pushLayout(Layout.PAGE_ARROW_LEFT, 0, 0);
			drawArrow(8);
			popLayout();
		}
		if (page < pages - 1) {
			pushLayout(Layout.PAGE_ARROW_RIGHT, 0, 0);
			drawArrow(2);
			popLayout();
		}
		drawHint(hint);
		finishFrame(false);
	}

	private static void showMessage(String hint, int background, boolean pointDown) {
		drawBackground(background);
		drawHint(hint);
		long body = Layout.MESSAGE_BODY;
		long border = Layout.MESSAGE_BORDER;
		pushLayout(Layout.MESSAGE_HEADER, 0, 0);
		fillGradient(16742806, 11487574);
		popLayout();
		drawPanel(0L, body, border, 0, 0, false, true);
		finishFrame(pointDown);
	}

	private static void drawGameScreen() {
		drawLevel();
		// Actors are hidden in mode 1 and while paused.
		if (gameMode != 1 && !isPaused) {
			drawActors();
		}
		finishFrame(false);
	}
}
