package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
   static int frameBudget = 60;
   private static GameCanvas pakLoader;
   private static Display display2;
   static AppTHQLoot instance;
   private static Object lock = new Object();
   private static int screenWidth;
   private static int frameTicks;
   private static int lastInputX;
   protected static final Object[] labelTable = new Object[34];
   private static Actor[] sprites = new Actor[34];
   private static boolean[] flags = {true, false, false};
   private static int[] counts = {3, 0, 0};
   private static boolean[] dirty = new boolean[3];
   private static String[] stringTable = new String[337];
   private static final int[] lookupTable = new int[337];
   private static int mode2;
   private static int[] lineOffsets;
   private static byte[] readBuffer;
   private static DataInputStream input;
   private static byte[] npcData;
   private static int imageIndex;
   private static int mode;
   private static boolean isPaused;
   private static boolean isGameOver;
   private static Image[] images;
   private static int cameraX3;
   private static boolean cameraLocked;
   private static byte[] keyBytes;
   private static int pendingCode;
   private static int lastCode;
   private static boolean gameOver;
   private static byte[][] spriteData;
   private static Font[] fonts;
   private static int frameCount;
   private static int scrollY;
   private static int cursorX;
   private static long resetTime;
   private static byte[] outputBuffer;
   private static int cursorY;
   private static int viewY;
   private static int lootCount;
   private static int timerValue;
   private static byte[][] itemNames;
   private static byte[][] soundData;
   private static short[] entityRecords;
   private static byte[] colorTable;
   private static int lives;
   private static int clipWidth;
   private static char separator;
   private static int fuel;
   private static int gold;
   private static int health;
   private static int itemCount;
   private static int jumpHeight;
   private static Thread[] threads;
   private static int keyState;
   private static String[] labels;
   private static boolean introDone;
   private static volatile int appState;
   private static boolean dirty3;
   private static volatile boolean running;
   private static byte[][] effectBlocks;
   private static int[] levelMap;
   private static final Clock timer;
   private static int screenId;
   private static int nextScreen;
   private static int[] codeTable;
   private static int optionCount;
   private static int spawnDelay;
   private static boolean[] dirtyBlocks;
   private static Graphics backBuffer;
   private static short[] textTable;
   private static StringBuffer textBuffer;
   private static byte fadeLevel;
   private static int chargeAmount;
   static int menuMode;

   // Draws one line of text with inline markup: "{...}" tags are skipped, "{t}" moves to the next tab stop
   // and the text from an "r" tag on is drawn again as a continuation line.
   private static final void drawFormattedText(Graphics graphics, int font, String text, int start, int length, int maxLength,
         int x, int y, int anchor, boolean stripSoftBreaks, int width) {
      // The length with trailing blanks, tabs and '|' trimmed, kept apart from length so that
      // centring measures only the visible text even when maxLength overrides the drawn length.
      int trimmed;
      char ch;
      for (trimmed = length; trimmed > 0 && ((ch = text.charAt(start + trimmed - 1)) == ' ' || ch == '\t' || ch == '|'); trimmed--) {
      }

      // A non-negative maxLength replaces the caller's length before the trailing trim; a negative
      // value keeps it.
      if (maxLength >= 0) {
         length = maxLength;
      }

      for (; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
      }

      // Removing soft hyphens and zero-width spaces changes character positions, so the text is
      // rebuilt and start reset to 0 so later indices refer to the new string.
      if (stripSoftBreaks) {
         StringBuffer buffer = new StringBuffer();

         for (int index = 0; index < length; index++) {
            char current;
            if ((current = text.charAt(start + index)) != '\u00ad' && current != '\u200b') {
               buffer.append(current);
            } else if (index == length - 1) {
               // a soft hyphen or zero-width space at the line end becomes visible
               if (current == '\u00ad') {
                  buffer.append('-');
               } else {
                  buffer.append(' ');
               }
            }
         }

         text = buffer.toString();
         start = 0;
         trimmed = length = text.length();
      }

      // An "{r}" tag ends this pass three characters after its start, just past the closing brace;
      // the rest is drawn by the recursive call below.
      int end = start + length;
      int marker;
      if ((marker = indexOfPlaceholder(text, 'r', start, end)) >= start) {
         end = marker + 3;
      }

      // The alignment tag found by scanTextMarker overrides the caller's anchor: 'c' forces
      // horizontal centre (bit 1, clearing 4 and 8); 'l' and 'i' force left (bit 4, clearing 1 and
      // 8).
      if (separator != '\0') {
         if (separator == 'c') {
            anchor = (anchor | 1) & ~0xc;
         } else {
            anchor = (anchor | 4) & ~9;
            if (separator == 'i') {
               int tagIndex = text.indexOf("{i}", start);
               // An "{i}" tag counts only when it lies inside this line after its first character
               // and is not directly preceded by another tag; otherwise the line is indented by a
               // tenth of the viewport width.
               boolean tagged = start < tagIndex && tagIndex < start + length && text.charAt(tagIndex - 1) != '}';
               if (!tagged) {
                  x += Viewport.width / 10;
               }
            }
         }
      }

      // Centring is done by hand from the trimmed width and the anchor is then switched to left,
      // so each segment drawn below starts at the computed x. With width 200 and text 120 wide, x
      // moves by 40.
      if ((anchor & 1) != 0) {
         x += width - measureText(font, text, start, trimmed) >> 1;
         anchor = (anchor & ~1) | 4;
      } else if ((anchor & 8) != 0) {
         x += width;
      }

      int segment = start;
      // Each pass draws the plain text before a '{' and advances x by the width drawn; an unclosed
      // brace, or one closing past end, stops the loop and treats the rest as consumed.
      for (int brace = text.indexOf('{', segment); brace >= 0 && brace < end; brace = text.indexOf('{', segment)) {
         x += drawText(font, graphics, text, segment, brace - segment, x, y, anchor);
         if ((segment = text.indexOf('}', segment)) < 0 || segment >= end) {
            segment = end;
            break;
         }

         // Only a tag whose last letter is 't' advances x, to the next multiple of a tenth of the
         // viewport width; with width 240 the stop is 24, so x = 50 becomes 72.
         if (text.charAt(segment - 1) == 't') {
            int tabWidth = Viewport.width / 10;
            x = (x / tabWidth + 1) * tabWidth;
         }

         segment++;
      }

      drawText(font, graphics, text, segment, end - segment, x, y, anchor);
      // Text after an "{r}" tag is drawn from x = 0 with anchor 24; the alignment tag is cleared
      // for that call and restored afterwards so the caller's state is unchanged.
      if (end < start + length) {
         char saved = separator;
         separator = '\0';
         drawFormattedText(graphics, font, text, end, length + start - end, maxLength, 0, y, 24, stripSoftBreaks, width);
         separator = saved;
      }
   }

   // Finds the alignment tag ({l}, {c} or {i}) in effect at the given position; '|' resets it.
   private static final void scanTextMarker(String text, int from) {
      // Scans backward from the given index; the nearest '|' or alignment tag wins, and reaching
      // the start of the text with neither clears the alignment.
      for (int index = from; index >= 0; index--) {
         char current;
         if ((current = text.charAt(index)) == '|') {
            separator = '\0';
            return;
         }

         char tag;
         // index > 1 keeps charAt(index - 2) inside the string for a three-character tag such as
         // "{c}".
         if (current == '}' && index > 1 && text.charAt(index - 2) == '{'
               && ((tag = text.charAt(index - 1)) == 'l' || tag == 'c' || tag == 'i')) {
            separator = tag;
            return;
         }
      }

      separator = '\0';
   }

   private static Overlay newDefaultItem() {
      return new Overlay(0);
   }

   private static Overlay newHighlightedItem() {
      Overlay item;
      (item = new Overlay(0)).visible = true;
      return item;
   }

   static void buildLabels() {
      addItem(newDefaultItem(), 0, Layout.menuBox, 4, 1, 12);
      addItem(newDefaultItem(), 1, Layout.titleBox, 4, 1, 12);
      addItem(newHighlightedItem(), 2, Layout.buttonBox, 4, 1, 12);
      addItem(newHighlightedItem(), 3, Layout.panelBox, 4, 1, 12);
      addItem(newHighlightedItem(), 4, Layout.listBox, 4, 1, 12);
      addItem(newHighlightedItem(), 5, Layout.listBox, 4, 1, 12);
      addItem(newHighlightedItem(), 6, Layout.panelBox, 2, 2, 12);
   }

   /**
    * Screens 21, 22, 28, 39, 42 and 101 hold their value in dedicated fields; every other screen
    * id indexes levelMap, so it must be a valid index there.
    */
   private static int getCurrentValue() {
      switch (screenId) {
         case 21:
            return gold;
         case 22:
            return fuel;
         case 28:
            return jumpHeight;
         case 39:
            return health;
         case 42:
            return itemCount;
         case 101:
            return gold;
         default:
            return levelMap[screenId];
      }
   }

   private static void setCurrentValue(int value) {
      int previous = getCurrentValue();
      switch (screenId) {
         case 21:
            gold = value;
            break;
         case 22:
            fuel = value;
            break;
         case 28:
            jumpHeight = value;
            break;
         case 39:
            health = value;
            break;
         case 42:
            itemCount = value;
            break;
         case 101:
            gold = value;
            break;
         default:
            setOptionValue(value);
            break;
      }

      // The selection is reapplied only when the value actually changes, so setting the same value
      // again has no side effects.
      if (value != previous) {
         applySelection();
      }
   }

   private static int getMaxSlots() {
      switch (screenId) {
         case 21:
            return 3;
         case 22:
            return 3;
         case 28:
            return 2;
         case 39:
            return 1;
         case 42:
            return 6;
         case 101:
            return 3;
         default:
            return optionCount;
      }
   }

   private static int getFlagCost(int index) {
      switch (screenId) {
         case 21:
            return getSlotTier(index);
         case 22:
            if (isCellSet(menuMode, gold, index)) {
               return 2;
            }
            return 1;
         case 28:
            return 2;
         case 101:
            return getSlotTier(index);
         default:
            if (getMappedValue(index) == 27) {
               // Packs the fixed flag bits with counts[0] in the low bits; this happens only for
               // options whose mapped value is 27.
               return 0x20005000 | counts[0];
            }
            return 0;
      }
   }

   private static String getItemName(int index) {
      switch (screenId) {
         case 21:
            return instance.describeItem(index);
         case 22:
            {
               int offset = cellOffset(menuMode, gold, index);
               return formatItemLabel(offset, -1);
            }
         case 28:
            return textAt(index + 111);
         case 39:
            return textAt(index);
         case 42:
            return textAt(index + 116);
         case 101:
            return instance.describeItem(index);
         default:
            return getText(codeTable[index]);
      }
   }

   public final void run() {
      // Every thread started by startThread runs this method; the slot where it was registered
      // selects its job, and an unregistered thread returns at once.
      if (threads == null) {
         return;
      }

      int slot;
      synchronized (threads) {
         Thread current = Thread.currentThread();
         slot = -1;
         for (int index = 0; index < 5; index++) {
            if (threads[index] == current) {
               slot = index;
               break;
            }
         }

         if (slot == -1) {
            return;
         }
      }

      try {
         switch (slot) {
            case 2:
               {
                  try {
                     Thread.sleep(500L);
                  } catch (Exception e) {
                  }

                  // keyState tracks loading progress through the steps below and reaches 20 only
                  // after all data are loaded.
                  keyState = 1;
                  loadResource(openResource("/fnt"));
                  int offset = 4;
                  // The font resource holds a count byte at offset 4, then per font two skipped
                  // bytes, a short size and size bytes of data.
                  byte fontCount = readBuffer[offset++];
                  for (int index = 0; index < fontCount; index++) {
                     offset += 2;
                     short size = readShort(readBuffer, offset);
                     offset += 2;
                     spriteData[index] = new byte[size];
                     System.arraycopy(readBuffer, offset, spriteData[index], 0, size);
                     offset += size;
                  }

                  // Only the first five font records are read here, so the resource must hold at
                  // least five; a record whose first byte is 0 describes a system font built from
                  // its style byte.
                  for (int index = 0; index < 5; index++) {
                     if (spriteData[index][0] == 0) {
                        byte style = spriteData[index][1];
                        fonts[index] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                     }
                  }

                  keyState = 2;
                  loadOutfits();
                  keyState = 3;
                  buildLabels();
                  keyState = 4;
                  loadSoundTable();
                  keyState = 5;
                  openLootIndex();
                  keyState = 6;
                  keyState = 7;
                  while (!isLoadDone(1)) {
                     // Progress runs from 7 up to 19 as lineOffsets[1] approaches lineOffsets[0];
                     // with 50 of 100 done it is 7 + 6 = 13. lineOffsets[0] must be non-zero.
                     keyState = 7 + 12 * lineOffsets[1] / lineOffsets[0];
                     try {
                        Thread.sleep(10L);
                     } catch (Exception e) {
                     }
                  }

                  keyState = 20;
                  // running is set before applySelection, and destroyApp only saves state once it
                  // is true.
                  running = true;
                  applySelection();
                  break;
               }
            case 4:
               // frame loop: repaint, then sleep and spin for the rest of the frame budget
               while (!isThreadNotCurrent(4)) {
                  long frameStart = Clock.currentTime();
                  pakLoader.repaint();
                  long paintEnd;
                  int elapsed = (int) ((paintEnd = Clock.currentTime()) - frameStart);
                  int frameTime;
                  // Half the remaining budget is slept, at least 5 ms, and the rest is filled by
                  // yielding until frameTime has passed since the paint ended; every eighth frame
                  // sleeps at least 10 ms.
                  int sleepTime = (frameTime = max(10, frameBudget - elapsed)) >> 1;
                  if ((++lives & 7) == 1 && sleepTime < 10) {
                     sleepTime = 10;
                  }

                  if (sleepTime >= 10) {
                     try {
                        Thread.sleep(sleepTime);
                     } catch (Exception e) {
                     }
                  }

                  while (Clock.currentTime() - paintEnd < frameTime) {
                     Thread.yield();
                  }
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      // A thread clears its slot only if it still owns it, so a replacement thread registered in
      // the same slot meanwhile is not removed.
      if (threads == null) {
         return;
      }

      synchronized (threads) {
         if (!isThreadNotCurrent(slot)) {
            clearThread(slot);
         }
      }
   }

   private static boolean isThreadNotCurrent(int slot) {
      if (threads == null) {
         return true;
      }

      boolean notCurrent;
      synchronized (threads) {
         notCurrent = threads[slot] != Thread.currentThread();
      }
      return notCurrent;
   }

   private static void clearThread(int slot) {
      synchronized (threads) {
         threads[slot] = null;
      }
   }

   private static void startThread(int slot) {
      Thread thread;
      (thread = new Thread(instance)).setPriority(1);
      synchronized (threads) {
         threads[slot] = thread;
      }

      thread.start();
   }

   public void destroyApp(boolean unconditional) {
      synchronized (lock) {
         timer.stop();
         clearThread(4);
         // timer and frame thread stop even before loading ends; entry 7 is queued only once
         // loading has finished.
         if (!running) {
            return;
         }

         resetAnimations();
         enqueueEntry(7, 63, 0, 0);
         dirty3 = true;
      }
   }

   public void startApp() {
      synchronized (lock) {
         if (appState == 0) {
            appState = 2;
            instance = this;
            display2 = Display.getDisplay(this);
            pakLoader = new GameCanvas();
            labels[0] = "暂停";
            labels[1] = "开启声音?";
            labels[2] = "载入中";
            labels[3] = "选择";
            labels[4] = "退出";
            labels[5] = "继续游戏";
            labels[6] = "是";
            labels[7] = "否";
            labels[8] = "更多";
            labels[9] = "返回";
            labels[10] = "接受";
            labels[11] = "开始";
            labels[12] = "The game is not playable in this mode. Please rotate your display.";
            labels[13] = "st";
            labels[14] = "nd";
            labels[15] = "rd";
            labels[16] = "th";
            initFont(2, 27302);
            initFont(3, 16777215);
            loadResource(openResource("/dbmeta"));
            // dbmeta layout from offset 3: loot count byte, timer count byte, then total = their
            // sum entries, then one colour byte per entry.
            int offset = 3;
            lootCount = readBuffer[offset++] & 0xff;
            timerValue = readBuffer[offset++] & 0xff;
            int total;
            soundData = new byte[total = lootCount + timerValue][];
            entityRecords = new short[total];
            // each entry: length byte, data bytes, then a big-endian short
            for (int entry = 0; entry < total; entry++) {
               int size;
               byte[] bytes = new byte[size = readBuffer[offset++] & 0xff];
               for (int index = 0; index < size; index++) {
                  bytes[index] = readBuffer[offset++];
               }

               // Entries are stored in file order, so indices below lootCount are loot entries and
               // the rest follow.
               soundData[entry] = bytes;
               entityRecords[entry] = (short) ((readBuffer[offset++] & 0xff) << 8 | readBuffer[offset++] & 0xff);
            }

            colorTable = new byte[total];
            for (int entry = 0; entry < total; entry++) {
               colorTable[entry] = readBuffer[offset++];
            }

            itemNames = new byte[total][];
            loadRecords((byte[]) null);
            resume(true);
            // The canvas is shown only after the tables above are built, so the first paint finds
            // them ready.
            display2.setCurrent(pakLoader);
            resetMarks();
            // preset bytes of the individual effect blocks
            effectBlocks[1][0] = 64;
            effectBlocks[1][1] = 4;
            effectBlocks[1][4] = -61;
            effectBlocks[1][5] = 16;
            effectBlocks[2][6] = 24;
            effectBlocks[3][0] = 64;
            effectBlocks[3][2] = 6;
            effectBlocks[3][3] = 14;
            effectBlocks[3][4] = 64;
            effectBlocks[3][5] = 8;
            effectBlocks[4][1] = 1;
            effectBlocks[5][1] = 1;
            effectBlocks[6][0] = 24;
            effectBlocks[7][0] = 24;
            effectBlocks[13][0] = 1;
            effectBlocks[13][1] = 32;
            effectBlocks[13][2] = 64;
            effectBlocks[14][0] = 1;
            effectBlocks[15][0] = 24;
            effectBlocks[18][7] = 1;
            effectBlocks[21][0] = 64;
            effectBlocks[21][1] = 1;
            effectBlocks[22][0] = 64;
            effectBlocks[22][1] = 1;
            effectBlocks[23][0] = 1;
            effectBlocks[24][0] = 1;
            effectBlocks[25][0] = 64;
            effectBlocks[25][1] = 1;
            effectBlocks[25][2] = 4;
            effectBlocks[25][3] = 8;
            effectBlocks[25][5] = 4;
            effectBlocks[28][0] = 64;
            effectBlocks[28][1] = 1;
            effectBlocks[29][0] = 1;
            effectBlocks[30][0] = 1;
            effectBlocks[31][0] = -127;
            effectBlocks[32][0] = 1;
            effectBlocks[34][0] = 1;
            effectBlocks[35][0] = 1;
            effectBlocks[35][1] = 8;
            effectBlocks[36][0] = 1;
            effectBlocks[36][1] = 1;
            effectBlocks[37][0] = 1;
            effectBlocks[38][0] = 1;
            effectBlocks[40][1] = 1;
            effectBlocks[41][0] = 24;
            effectBlocks[42][1] = 1;
            effectBlocks[42][2] = 8;
            effectBlocks[44][1] = 1;
            effectBlocks[48][0] = 1;
            effectBlocks[52][0] = 1;
            effectBlocks[54][0] = 1;
            effectBlocks[55][0] = 1;
            effectBlocks[57][0] = 1;
            effectBlocks[59][0] = 24;
            effectBlocks[60][1] = 8;
            effectBlocks[61][0] = 1;
            effectBlocks[63][0] = 1;
            effectBlocks[64][0] = 64;
            effectBlocks[64][1] = 1;
            effectBlocks[64][5] = -64;
            effectBlocks[65][0] = 24;
            effectBlocks[67][0] = 1;
            effectBlocks[69][0] = 1;
            effectBlocks[70][0] = 1;
            effectBlocks[73][0] = 1;
            effectBlocks[75][0] = 1;
            effectBlocks[75][2] = 1;
            effectBlocks[76][0] = 1;
            effectBlocks[77][0] = 1;
            effectBlocks[77][2] = 1;
            effectBlocks[78][2] = 1;
            effectBlocks[99][0] = -128;
            effectBlocks[99][1] = 1;
            effectBlocks[100][0] = 1;
            effectBlocks[100][2] = 1;
            effectBlocks[101][0] = 64;
            effectBlocks[101][1] = 1;
            effectBlocks[102][0] = 1;
            effectBlocks[106][0] = 1;
            effectBlocks[107][0] = 1;
            effectBlocks[110][0] = 1;
            effectBlocks[110][2] = 1;
            effectBlocks[111][0] = -128;
            effectBlocks[111][1] = 1;
            enterScene(20, false);
         }
      }
   }

   private static void startLoader() {
      startThread(2);
   }

   private static void markCoinsTarget() {
      if (running && getElapsedTime() >= 200) {
         nextScreen = 68;
      }
   }

   private static void markOtherTarget() {
      if (isLoadDone(2)) {
         nextScreen = 66;
      }
   }

   private static final void renderFrame2() {
      if (needsRedraw()) {
         drawPacked(Layout.fullScreenRect, 0, 0);
         fillRoundedBox(16777215);
         popAndDraw();
      }
   }

   private static boolean drawMenuLabels(boolean custom, String first, String second, boolean highlighted, boolean withIcon) {
      String leftText;
      String rightText;
      if (custom) {
         leftText = first;
         rightText = second;
      } else {
         leftText = getFirstLabel();
         rightText = getSecondLabel();
      }

      int minHeight = 0;
      if (withIcon) {
         minHeight = getImageHeight(2) + 10;
      }

      if (Layout.softkeysOnSide) {
         if (leftText != null) {
            int width = textWidth(2, leftText) + (Layout.softkeyOuter - Layout.softkeyInner);
            int height = max(minHeight, Layout.softkeyHeight);
            int shift = min(0, Layout.softkeyHeight - height);
            drawLabel(highlighted, packRect(Layout.softkeyX + Layout.softkeyWidth - width, Layout.softkeyY + shift, width, height), leftText);
         }

         if (rightText != null) {
            int width = textWidth(2, rightText) + (Layout.softkeyOuter - Layout.softkeyInner);
            int height = max(minHeight, Layout.altSoftkeyHeight);
            drawLabel(highlighted, packRect(Layout.altSoftkeyX + Layout.altSoftkeyWidth - width, Layout.altSoftkeyY, width, height), rightText);
         }
      } else {
         if (leftText != null) {
            int width = textWidth(2, leftText) + (Layout.softkeyOuter - Layout.softkeyInner);
            int height = max(minHeight, Layout.softkeyHeight);
            int shift = min(0, Layout.softkeyHeight - height);
            drawLabel(highlighted, packRect(Layout.softkeyX, Layout.softkeyY + shift, width, height), leftText);
         }

         if (rightText != null) {
            int width = textWidth(2, rightText) + (Layout.softkeyOuter - Layout.softkeyInner);
            int height = max(minHeight, Layout.softkeyHeight);
            int shift = min(0, Layout.softkeyHeight - height);
            drawLabel(highlighted, packRect(Layout.softkeyX + Layout.softkeyWidth - width, Layout.softkeyY + shift, width, height), rightText);
         }
      }

      return false;
   }

   private static boolean drawLabel(boolean highlighted, long rect, String text) {
      drawPacked(rect, 0, 0);
      drawBorder(false, false);
      drawTextBlock(2, text, 3);
      popAndDraw();
      return false;
   }
}
