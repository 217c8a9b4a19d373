package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Key handling, saving and loading of records, byte readers and writers,
// fixed-point math and image helpers.
public class AppTHQLoot extends MIDlet implements Runnable {

  private static GameCanvas gameCanvas;
  private static Object lock = new Object();
  private static byte[] romData;
  private static int debugTimer;
  private static int screenHeight;
  private static int lastInputX;
  private static int frameTick;
  private static boolean[] flags = {true, false, false};
  private static int[] counts = {3, 0, 0};
  private static String[] stringTable = new String[337];
  private static int[] sineTable = new int[129];
  private static byte[] readBuffer;
  private static int scrollOffset;
  private static boolean isLoaded;
  private static boolean isMuted;
  private static short[][] frameData;
  private static byte[][] byteTables;
  private static byte[][] paletteData;
  private static byte[][] actionBits;
  private static Image[] images;
  private static int cameraX3;
  private static int cursorX;
  private static Font[] fonts;
  private static char[] charBuffer;
  private static int stage;
  private static int menuIndex;
  private static int keyCode;
  private static long lastTickTime;
  private static long cacheTime;
  private static long deadline;
  private static byte[] downBits;
  private static byte[] inputBuffer;
  private static byte[] outputBuffer;
  private static int viewX;
  private static int viewY;
  private static int cursorX2;
  private static int cursorY3;
  private static byte[][] itemNames;
  private static byte[][] imageBlocks;
  private static short[] entityRecords;
  private static byte[] colorTable;
  private static int focusAreaY;
  private static int baseY;
  private static int cellRow;
  private static Thread[] threads;
  private static int labelIndex;
  private static boolean dirty3;
  private static int[] actionCodes;
  private static final Clock timer;
  private static int currentPhase;
  private static int[] itemCounts;
  private static int[] codeTable;
  private static int pendingInput;
  private static int itemIndex;
  private static int focusIndex;
  static boolean hasFocus;
  private static int blockRows;
  private static byte[] unitTypes;
  private static int[] unitY;
  private static int[] unitState;
  private static boolean dirtyFlag2;
  private static int[] cellVisited;
  private static int[] blockedFlags;
  private static int flagMask;
  private static int[] chestIds;
  private static byte phase;
  private static boolean hasBonus;
  private static int[] bonusValues;
  private static int distance;
  private static int manaMax;
  private static int[] partyLevels;
  private static int[] partyExp;
  private static int playerFlags;
  private static int itemLevel;
  private static int goldMult;
  private static int dropChance;
  private static int[] blockedCells;
  private static boolean doorOpen;
  private static boolean bossMode;
  private static boolean bonusLevel;
  private static byte menuKind;
  private static byte animStep;
  private static int[] coinsB;
  private static int[] countByType;
  private static int goldGain;
  private static boolean hitFlag;
  private static int bufferSize;
  private static String statusText;
  private static int goalScore;
  private static int currentCount;
  private static int ammo;
  private static boolean cheatsEnabled;
  private static boolean alarmArmed;
  private static boolean autoPlay;
  static int levelNumber;

  // Handles a key press: records the key bits, routes the soft keys and collects typed codes.
  static final void processKey(int keyCode) {
    // Shares the lock with releaseKey so a press and a release never update the key bit sets at
    // the same time.
    synchronized (lock) {
    if (keyCode == 0) {
      return;
    }
    viewX = timer.now();

    if ((keyCode >= -255) && (keyCode <= 255)) {
      // Codes from -255 to 255 are folded into 64 bytes of bits. Negative codes wrap through the
      // mask, so -6 & 511 = 506 gives byte 63, bit 2. The three key buffers must therefore hold at
      // least 64 bytes.
      final int byteIndex = (keyCode & 511) >> 3;
      final int bitIndex = keyCode & 7;

      // Sets the pressed-since-last-read bit and the held bit, and clears any pending release. A
      // press and release within one frame is still seen as a press.
      inputBuffer[byteIndex] |= 1 << bitIndex;
      downBits[byteIndex] |= 1 << bitIndex;
      outputBuffer[byteIndex] &= ~(1 << bitIndex);
    }

    boolean consumed;

    if (isPaused()) {
      consumed = true;
      if (keyCode == -6) {
        resume(false);
      }
    } else if (keyCode == -6) {
      consumed = useSlot(0) ? true : useSlot(5);
    } else if (keyCode == -7) {
      consumed = useSlot(1) ? true : useSlot(3);
    } else if (keyCode == 0) {
      consumed = useSlot(3);
    } else {
      consumed = false;
    }

    if (consumed) {
      return;
    }

    // A result of 8 from mapKeyToAction only means key code 0, so it is dropped here. Only the
    // fire mask may produce action 8.
    int action = mapKeyToAction(keyCode);
    if (action == 8) {
      action = 0;
    }
    if (getFireMask(1, keyCode) != 0) {
      action = 8;
    }
    if (action != 0) {
      // Actions are bits in a long, so an action must stay below 64. Pressed and held bits are
      // set, and a pending release is cancelled.
      cacheTime |= 1L << action;
      lastTickTime |= 1L << action;
      deadline &= ~(1L << action);
    }

    // '*' starts a code, digits are collected and '#' applies it
    if (keyCode == 42) {
      AppTHQLoot.keyCode = 0;
    } else if (keyCode == 35) {
      if (AppTHQLoot.keyCode == 0) {
        // A '#' with no '*' before it leaves the code at -1. Digits shifted onto -1 stay negative,
        // so they never match a case, and only codes started with '*' can apply.
        AppTHQLoot.keyCode = -1;
      } else {
        if (cheatsEnabled) {
          boolean cheatActivated = false;
          final int screen = currentPhase;

          switch (AppTHQLoot.keyCode) {
            default:
              break;

            case 8770:

              if (screen == 22) {

                advanceCell();
                cheatActivated = true;
                updateCellIfBetter(AppTHQLoot.levelNumber, cellRow, baseY, 100);
              }
              break;

            case 9847:
              for (int index = 0; index < 4; ++index) {
                partyExp[index] = 0;
                setPlayerFlag(index);
              }
              itemLevel = 3;
              phase = 3;
              cheatActivated = true;

              break;

            case 29555:
              cheatActivated = true;
              goldGain = 2000;
              break;

            case 37750:
              cheatActivated = true;
              goldGain = 0;
              break;

            case 34340:
              if (phase == 0) {
                phase = 1;
              }
              for (int slot = 0; slot < 4; ++slot) {

                for (int row = 0; row < 3; ++row) {

                  for (int col = 0; col < 3; ++col) {
                    setCell(slot, row, col);
                  }
                }
              }

              cheatActivated = true;
              break;

            case 12918:
              if (screen == 13) {
                endStage();
                cheatActivated = true;
              }

              break;

            case 34626:

              for (int index = 8; --index >= 0; cheatActivated = true) {
                setFlag(index);
              }

              break;

            case 34627:
              if (ammo != -1) {
                // ammo cycles through 0..7, and -1 leaves it unchanged.
                ammo = (ammo + 1) % 8;
              }
              cheatActivated = true;

              break;

            case 34633:
              if (ammo != -1) {
                // Java's % keeps the sign, so 0 - 1 gives -1, which is wrapped back to 7 below.
                ammo = (ammo - 1) % 8;
                if (ammo < 0) {
                  ammo = 7;
                }
              }
              cheatActivated = true;
              break;

            case 13923:
              cheatActivated = true;
              partyExp[AppTHQLoot.levelNumber] = 0;
              setPlayerFlag(AppTHQLoot.levelNumber);
              break;

            case 10099:
              cheatActivated = true;
              if (getUnitCount(AppTHQLoot.levelNumber) > 0) {
                final int levelNumber = AppTHQLoot.levelNumber;
                partyLevels[levelNumber] = 3;
              }

              break;

            case 10105:
              cheatActivated = true;
              if (getUnitCount(AppTHQLoot.levelNumber) > 0) {

                final int levelNumber = AppTHQLoot.levelNumber;
                partyLevels[levelNumber] = 1;
              }
              break;

            case 17223:
              if ((screen == 13) && isFirstRun()) {
                if (AppTHQLoot.levelNumber == 4) {
                  beginPlay(0);
                  cheatActivated = true;

                } else {
                  awardLoot();
                  setBitSet(511);
                  cheatActivated = true;
                  bonusLevel = true;
                  refreshScreen();
                }
              }

              break;

            case 17528:
              autoPlay = !autoPlay;
              cheatActivated = true;
              break;

            case 18056:
              if (screen == 13) {
                if (isFirstRun()) {
                  refreshScreen();
                } else {
                  currentCount = goalScore;
                  refreshScreen();
                }
                cheatActivated = true;
              }
              break;
          }

          // Once any code takes effect this stays true. It is written first in the "gd" record.
          alarmArmed |= cheatActivated;
        }

        if (AppTHQLoot.keyCode == 2168) {

          if (romData == null) {

            romData = new byte[2048];
          } else {
            romData = null;
          }

          debugTimer = timer.now();
          markDirty(true);
        } else if ((AppTHQLoot.keyCode == 1927) && "en" != null) {

          buildCheckReport();
        } else if (AppTHQLoot.keyCode == 872) {
          nextStage();
        }

        else if (AppTHQLoot.keyCode == 13954) {

          menuIndex++;
        } else if (AppTHQLoot.keyCode == 13960) {
          menuIndex--;
        }

        // Any '#' ends the code, whether or not it matched.
        AppTHQLoot.keyCode = -1;
      }
    } else if ((keyCode >= 48) && (keyCode <= 57)) {

      // The compound shift also stores the shifted value before the digit is ORed in; the final
      // assignment overwrites it.
      AppTHQLoot.keyCode = (AppTHQLoot.keyCode <<= 4) | (keyCode - 48);
    }

    if (hasPendingKey()) {
      return;
    }

    // In phases 1, 3, 25 and 64 a direction key moves the cursor, and a change of value consumes
    // the key.
    if (pendingInput != 0) {
      final int current = actionCodes[currentPhase];
      int next = current;

      switch (currentPhase) {
        case 1:
        case 3:
        case 25:
        case 64:
          next = moveCursor(actionCodes[currentPhase], pendingInput, true);
          break;
      }

      if (next != current) {
        setSlotValue(next);
        return;
      }
    }

    // Fire (8) and its negative first try slots 5 and 4. Otherwise handleKey gets the negated
    // action, and 60 is the fallback when nothing handles it.
    if ((action != 0) && (((action == 8) && tryActivate(5))
        || ((action == -8) && tryActivate(4)) || handleKey(-action))) {
      return;
    }
    handleKey(60);
    }
  }

  static final void releaseKey(int keyCode) {
    synchronized (lock) {
    if (keyCode == 0) {
      return;
    }
    viewY = timer.now();

    if ((keyCode >= -255) && (keyCode <= 255)) {
      final int byteIndex = (keyCode & 511) >> 3;
      final int bitIndex = keyCode & 7;

      // If the press was recorded but not yet read, the release is only latched, so the press is
      // not lost. Otherwise the held bit is cleared at once.
      if ((inputBuffer[byteIndex] & (1 << bitIndex)) != 0) {
        outputBuffer[byteIndex] |= 1 << bitIndex;
      } else {
        downBits[byteIndex] &= ~(1 << bitIndex);
      }
    }
    int action = mapKeyToAction(keyCode);
    if (action == 8) {
      action = 0;
    }
    if (getFireMask(1, keyCode) != 0) {
      action = 8;
    }
    if (action != 0) {
      // Same latching for action bits: a press not yet consumed marks a deferred release instead
      // of clearing the held bit.
      if ((cacheTime & (1L << action)) != 0L) {
        deadline |= 1L << action;
      } else {
        lastTickTime &= ~(1L << action);
      }
    }
    }
  }

  /**
   * maxValue is the item count, so the last index is maxValue - 1. For example, with 4 items,
   * index 3 plus 1 wraps to 0 and index 0 minus 1 wraps to 3.
   */
  private static int moveCursor(final int current, int maxValue, final boolean wrap) {
    final int delta = keyDelta(getKeyMask(0));
    // the cursor always wraps around
    final boolean wrapAround = true;
    int result = current;
    if (delta != 0) {
      result += delta;
      maxValue--;
      if (result < 0) {
        result = wrapAround ? maxValue : 0;
      }
      if (result > maxValue) {
        result = wrapAround ? 0 : maxValue;
      }
      // Clears all held keys so one press moves the cursor exactly one step.
      lastTickTime = 0L;
      clearKeys();
    }
    return result;
  }

  private static int mapKeyToAction(final int keyCode) {
    if (keyCode == 0) {
      return 8;
    }
    if (keyCode == -6) {
      return 0;
    }
    if (keyCode == -7) {
      return 0;
    }
    // getGameAction throws IllegalArgumentException for a code with no game action, which maps to
    // 0 (none).
    try {
      return ((FullCanvas) gameCanvas).getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  /**
   * Reads record 1 of store "loot"+type. A missing store, an empty store or any read error falls
   * back to dispatchCommand(type). The field order must match saveRecord exactly.
   */
  private static void loadRecord(final String type) {
    final String recordName = new StringBuffer().append("loot").append(type).toString();
    try {
      RecordStore store = RecordStore.openRecordStore(recordName, false);
      if (store == null) {
        dispatchCommand(type);
        return;
      }
      if (store.getNumRecords() == 0) {
        dispatchCommand(type);
        return;
      }
      store.getRecord(1, readBuffer, 0);
      final byte[] data = readBuffer;
      int pos = 0;
      if (type.equals("gd")) {
        alarmArmed = readBoolean(data, pos++);
        phase = data[pos++];
        final boolean active = hasActiveLayer();
        // The third byte goes to setSlotState; saveRecord always writes 0 there.
        setSlotState(data[pos++]);
        setGroupEnabled(active, 0);
      } else if (type.equals("gf")) {
        for (int index = 0; index < cellVisited.length; index++) {
          cellVisited[index] = readInt(data, pos);
          pos += 4;
          blockedFlags[index] = readInt(data, pos);
          pos += 4;
        }
        flagMask = readInt(data, pos);
        pos += 4;
        dropChance = readInt(data, pos);
        pos += 4;
        goldMult = readInt(data, pos);
        pos += 4;
        for (int index = 0; index < bonusValues.length; index++) {
          bonusValues[index] = readInt(data, pos);
          pos += 4;
        }
        hasBonus = readBoolean(data, pos++);
        for (int index = 0; index < chestIds.length; index++) {
          chestIds[index] = readInt(data, pos);
          pos += 4;
        }
        for (int index = 0; index < blockedCells.length; index++) {
          blockedCells[index] = readInt(data, pos);
          pos += 4;
        }
        // Runs between blockedCells and the party data, so the index is built from the freshly
        // read chest and cell arrays.
        buildSpriteIndex();
        for (int index = 0; index < 5; index++) {
          partyLevels[index] = readInt(data, pos);
          pos += 4;
          partyExp[index] = readInt(data, pos);
          pos += 4;
        }
        playerFlags = readInt(data, pos);
        pos += 4;
        itemLevel = readInt(data, pos);
        pos += 4;
        distance = readInt(data, pos);
        pos += 4;
        manaMax = readInt(data, pos);
        pos += 4;
        doorOpen = readBoolean(data, pos++);
        bossMode = readBoolean(data, pos++);
        bonusLevel = readBoolean(data, pos++);
        menuKind = data[pos++];
        animStep = data[pos++];
        for (int slot = 0; slot < 8; slot++) {
          coinsB[slot] = readInt(data, pos);
          pos += 4;
          countByType[slot] = readInt(data, pos);
          pos += 4;
        }
      }
      store.closeRecordStore();
      return;
    } catch (Exception e) {
      dispatchCommand(type);
    }
    return;
  }

  /**
   * Writes the same layout loadRecord reads. The first save adds record 1, and later saves
   * overwrite it. Any failure is silently ignored, so a save can be lost without notice.
   */
  private static void saveRecord(final String type) {
    final String recordName = new StringBuffer().append("loot").append(type).toString();
    try {
      int size = 0;
      final byte[] data = readBuffer;
      int pos = 0;
      if (type.equals("gd")) {
        pos = writeBoolean(data, pos, alarmArmed);
        pos = writeByte(data, pos, phase);
        pos = writeByte(data, pos, 0);
        // Clearing here marks the "gd" data as written, even though the store write follows below.
        dirtyFlag2 = false;
        size = pos;
      } else if (type.equals("gf")) {
        for (int index = 0; index < cellVisited.length; index++) {
          pos = writeInt(data, pos, cellVisited[index]);
          pos = writeInt(data, pos, blockedFlags[index]);
        }
        pos = writeInt(data, pos, flagMask);
        pos = writeInt(data, pos, dropChance);
        pos = writeInt(data, pos, goldMult);
        for (int index = 0; index < bonusValues.length; index++) {
          pos = writeInt(data, pos, bonusValues[index]);
        }
        pos = writeBoolean(data, pos, hasBonus);
        for (int index = 0; index < chestIds.length; index++) {
          pos = writeInt(data, pos, chestIds[index]);
        }
        for (int index = 0; index < blockedCells.length; index++) {
          pos = writeInt(data, pos, blockedCells[index]);
        }
        for (int index = 0; index < 5; index++) {
          pos = writeInt(data, pos, partyLevels[index]);
          pos = writeInt(data, pos, partyExp[index]);
        }
        pos = writeInt(data, pos, playerFlags);
        pos = writeInt(data, pos, itemLevel);
        pos = writeInt(data, pos, distance);
        pos = writeInt(data, pos, manaMax);
        pos = writeBoolean(data, pos, doorOpen);
        pos = writeBoolean(data, pos, bossMode);
        pos = writeBoolean(data, pos, bonusLevel);
        pos = writeByte(data, pos, menuKind);
        pos = writeByte(data, pos, animStep);
        for (int slot = 0; slot < 8; slot++) {
          pos = writeInt(data, pos, coinsB[slot]);
          pos = writeInt(data, pos, countByType[slot]);
        }
        size = pos;
      }
      RecordStore store;
      if ((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
        store.addRecord(readBuffer, 0, size);
      } else {
        store.setRecord(1, readBuffer, 0, size);
      }
      store.closeRecordStore();
      return;
    } catch (Exception ex) {
    }
  }

  /**
   * Any nonzero byte counts as true.
   */
  private static boolean readBoolean(final byte[] data, final int idx) {
    return data[idx] != 0;
  }

  /**
   * Big-endian. The first byte is left signed so the sign fills the top bits, e.g. FF FF FF FE
   * reads as -2.
   */
  private static int readInt(final byte[] data, final int idx) {
    return (data[idx] << 24) | ((data[idx + 1] & 255) << 16) | ((data[idx + 2] & 255) << 8)
        | (data[idx + 3] & 255);
  }

  /**
   * Signed 16-bit big-endian, e.g. FF 38 gives -200.
   */
  private static short readShort2(final byte[] data, final int idx) {
    return (short) ((data[idx] << 8) | (data[idx + 1] & 255));
  }

  /**
   * Unsigned 16-bit big-endian, 0..65535, e.g. FF 38 gives 65336.
   */
  private static int readUnsignedShort2(final byte[] data, final int idx) {
    return ((data[idx] & 255) << 8) | (data[idx + 1] & 255);
  }

  private static int writeBoolean(final byte[] data, int pos, final boolean val) {
    data[pos++] = (byte) (val ? 1 : 0);
    return pos;
  }

  private static int writeByte(final byte[] data, int pos, final int val) {
    data[pos++] = (byte) val;
    return pos;
  }

  private static int writeInt(final byte[] data, int pos, final int val) {
    data[pos++] = (byte) (val >> 24);
    data[pos++] = (byte) (val >> 16);
    data[pos++] = (byte) (val >> 8);
    data[pos++] = (byte) val;
    return pos;
  }

  /**
   * Fields are stored column-wise: each field holds stride values of fieldSize bytes. Only the
   * first byte is sign-extended, so 2-byte FF 38 decodes to -200 and 1-byte 80 to -128.
   */
  private static int decodeValue(final int itemIndex, final int frameIndex, final int fieldIndex) {
    final byte[] data = itemNames[itemIndex];
    final int stride = entityRecords[itemIndex] & 65535;
    final byte fieldSize = imageBlocks[itemIndex][fieldIndex];
    int offset = computeOffset(itemIndex, stride, fieldIndex);
    offset += frameIndex * fieldSize;
    int result = 0;
    for (int i = 0; i < fieldSize; i++) {
      result = (result << 8) | ((i > 0) ? (data[offset + i] & 255) : data[offset + i]);
    }
    return result;
  }

  /**
   * Table 8 holds fixed 5-byte entries in its first field, and entry n starts at n * 5.
   */
  private static byte[] readEntry(final int itemIndex) {
    final byte[] data = itemNames[8];
    final int stride = entityRecords[8] & 65535;
    int offset = computeOffset(8, stride, 0);
    offset += itemIndex * 5;
    final byte[] result = new byte[5];
    for (int i = 0; i < 5; i++) {
      result[i] = data[offset + i];
    }
    return result;
  }

  /**
   * The resource is a run of blocks, each a 2-byte unsigned length and then its bytes, starting
   * after a 4-byte header. It is opened only when the first missing, wanted block is found.
   * Skipped blocks are then stepped over once.
   */
  private static void loadRecords(final byte[] itemFlags) {
    final int count;
    final int offset;
    final String baseName;
    if (itemFlags == null) {
      count = AppTHQLoot.cursorX2;
      offset = 0;
      baseName = "/db";
    } else {
      count = cursorY3;
      offset = AppTHQLoot.cursorX2;
      baseName = "/dbgame";
    }
    boolean loaded = false;
    int pos = 4;
    for (int i = 0; i < count; i++) {
      boolean load;
      // Entries whose colorTable tag does not match itemFlags are released; tag 0 always loads.
      if (((colorTable[i] != 0) && !slotMatches(colorTable[i], itemFlags))) {
        load = false;
      } else {
        load = true;
      }
      if ((itemNames[offset + i] == null) && load) {
        if (!loaded) {
          openResource(toResourcePath(baseName));
          loaded = true;
          for (int j = 0; j < i; j++) {
            pos += readUnsignedShort2(readBuffer, pos) + 2;
          }
        }
        final int itemSize = readUnsignedShort2(readBuffer, pos);
        final byte[] item = new byte[itemSize];
        System.arraycopy(readBuffer, pos + 2, item, 0, itemSize);
        itemNames[offset + i] = item;
      } else if (!load) {
        // Drops data that no longer matches so it is not kept across games.
        itemNames[offset + i] = null;
      }
      if (loaded) {
        pos += readUnsignedShort2(readBuffer, pos) + 2;
      }
    }
  }

  /**
   * Sums the sizes of the fields before index, each stride entries long. For example, sizes 1 and
   * 2 with stride 10 put field 2 at offset 30.
   */
  private static final int computeOffset(final int slot, final int stride, final int index) {
    int offset = 0;
    for (int i = 0; i < index; i++) {
      offset += stride * imageBlocks[slot][i];
    }
    return offset;
  }

  // 12-bit fixed-point multiply
  private static int mulFixed(final int a, final int b) {
    return (int) ((long) a * (long) b >> 12);
  }

  // 12-bit fixed-point divide
  private static int divFixed(final int a, final int b) {
    return (int) (((long) a << 12) / (long) b);
  }

  // cubic polynomial in 12-bit fixed point
  private static int cosFixed(final int angle) {
    final int cube = angle * (angle * angle >> 12) >> 12;
    return -((65519 * cube >> 12) - (angle * 327664 >> 12)) >> 12;
  }

  private static Image loadImage(final String path) {
    try {
      return Image.createImage(path);
    } catch (Exception ex) {
      return null;
    }
  }

  private static void drawRegion(final Graphics g, final Image sprite, final int srcX,
      final int srcY, final int width, final int height, final int scale, final int x, final int y,
      final int anchor) {
    g.drawRegion(sprite, srcX, srcY, width, height, scale, x, y, anchor);
  }

  /**
   * alphaData starts with a big-endian count. Indices below it take their alpha from byte 8 +
   * index, and the rest are opaque. The palette holds 3 RGB bytes per index.
   */
  private static final boolean decodeImagePixels(final int[] output, final byte[] data, final int x,
      final int y, final byte[] palette, final byte[] alphaData, final int flip) {
    int alpha = 0;
    if (alphaData != null) {
      alpha = ((alphaData[0] & 255) << 24) | ((alphaData[1] & 255) << 16) | ((alphaData[2] & 255) << 8)
          | (alphaData[3] & 255);
    }
    // Rotation values 1 and 3 swap width and height. Pixels are still written in source order, and
    // the caller must use the returned flag for the swapped size.
    final boolean transpose = ((flip & 0x3) == 1) || ((flip & 0x3) == 3);
    final int columns = transpose ? y : x;
    final int rows = transpose ? x : y;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        final int index = (row * columns) + col;
        final int pix = data[index] & 255;
        final int a = pix + 8;
        final int b = pix * 3;
        int val = 0;
        if (pix < alpha) {
          val = (alphaData[a] & 255) << 24;
        } else {
          val = 0xFF000000;
        }
        val |= ((palette[b] & 255) << 16) | ((palette[b + 1] & 255) << 8) | (palette[b + 2] & 255);
        output[index] = val;
      }
    }
    return transpose;
  }

  private static void applyColor(final Graphics g, final int argb) {
    DirectUtils.getDirectGraphics(g).setARGBColor(argb);
  }

  private static boolean isActionActive(final int action) {
    switch (action) {
      case 0:
        return isFlagSet(1) || isKeyHeld(1);
      case 1:
        return isFlagSet(6) || isKeyHeld(6);
      case 2:
        return isFlagSet(2) || isKeyHeld(2);
      case 3:
        return isFlagSet(5) || isKeyHeld(5);
      case 4:
        return isFlagSet(8) || isKeyHeld(8);
      case 5:
        // Actions 5 to 14 are the digit keys '0' to '9' (codes 48 to 57); 15 is '*' and 16 is '#'.
        return isKeyHeld(48);
      case 6:
        return isKeyHeld(49);
      case 7:
        return isKeyHeld(50);
      case 8:
        return isKeyHeld(51);
      case 9:
        return isKeyHeld(52);
      case 10:
        return isKeyHeld(53);
      case 11:
        return isKeyHeld(54);
      case 12:
        return isKeyHeld(55);
      case 13:
        return isKeyHeld(56);
      case 14:
        return isKeyHeld(57);
      case 15:
        return isKeyHeld(42);
      case 16:
        return isKeyHeld(35);
    }
    return false;
  }
}
