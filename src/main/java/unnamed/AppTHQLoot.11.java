package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static Display display;
    static AppTHQLoot instance;
    private static int appState;
    private static int frameCounter;
    private static EntityHandler[] handlers = new EntityHandler[34];
    private static int keyCode;
    private static byte[] panelData;
    private static int loadStep;
    private static int menuPage;
    private static byte[] saveData;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static long lastFrameTime;
    private static byte[] stringData;
    private static int pressedKey;
    private static int releasedKey;
    private static int keyRepeat;
    private static int keyTimer;
    private static short[] tableSizes;
    private static int[] scriptData;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int scrollOffset;
    private static int scrollMax;
    private static int textLineCount;
    private static int textLine;
    private static int itemSlot;
    private static int currentItem;
    private static int pendingEvent;
    private static Thread[] threads;
    private static boolean savedGameExists;
    private static volatile boolean resourcesReady;
    private static byte[][] menuOptionMasks;
    private static int[] menuSelection;
    private static final GameData gameData;
    private static int currentMenu;
    private static int[] slotOptions;
    private static int[] listOptions;
    private static int listOptionCount;
    private static boolean menuVisible;
    private static boolean menuChanged;
    private static boolean inputLocked;
    private static Menu activeMenu;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean firstLaunch;
    private static boolean menuFrozen;
    private static int lastActiveIndex;
    private static int[] menuBackEntries;
    private static int viewShiftX;
    private static int viewShiftY;
    private static int screenWidth;
    private static int screenHeight;
    private static int bufferCols;
    private static int bufferRows;
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean[] dirtyBlocks;
    private static int[] columnStates;
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    private static int panelLeft;
    private static int panelRight;
    private static int boundMinX;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundMaxY;
    private static int randomSeed;
    private static int viewX;
    private static int viewY;
    private static int mapWidth;
    private static int mapHeight;
    private static int paintedBlockX;
    private static int paintedBlockY;
    private static int[] tiles;
    private static byte[] tileFlags;
    private static int[] tileStateBits;
    private static byte[] itemCounts;
    private static int[] lightMap;
    private static boolean fullRedraw;
    private static boolean redrawPending;
    private static int currentBlock;
    private static Image mapBuffer;
    private static Graphics mapGraphics;
    private static int cameraX;
    private static int cameraY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static byte[] questStates;
    private static int[] enemyData;
    private static int[] chestData;
    private static boolean bonusUnlocked;
    private static int[] achievementBits;
    private static int partyMask;
    private static byte difficulty;
    private static int tutorialStep;
    private static int chapter;
    private static int levelNumber;
    private static boolean storyMode;
    private static boolean bossDefeated;
    private static byte gameMode;
    private static byte lastGameMode;
    private static byte nextGameMode;
    private static int pendingAction;
    private static boolean hintShown;
    private static boolean fogEnabled;
    private static int stepCount;
    private static boolean endingSeen;
    private static int targetIndex;
    private static int selectedIndex;
    private static boolean targetLocked;
    private static int hudWidth;
    private static int hudHeight;
    private static int currentLevel;
    static int currentArea;
    private static boolean shopOpen;

    // выполнить действие пункта меню
    private static final boolean handleMenuAction(int action) {
        if (action == 0) {
            return false;
        }
        if (action == -3) {
            return true;
        }
        if (action == -2) {
            int selection = menuSelection[currentMenu];
            selectListOption(listOptions[selection]);
        } else if (action == -1) {
            currentMenu = 0;
            resetMarks();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (action == -4) {
            openMenu(menuBackEntries[currentMenu], true);
        } else {
            // From 114 up, the code picks a start row in table 2. Rows in table 3 are then tried
            // in order until one's condition holds. There is no end check, so table 3 must hold a
            // passing row (for example condition 1, always true) at or after every start row.
            if (action >= 114) {
                // первая запись с выполненным условием
                int row = readTable(2, action - 114, 0);
                while (true) {
                    int entry;
                    // Each table 3 entry packs three fields. The low byte is the condition code,
                    // bits 8 to 15 are passed to prepareAction, and bits 16 and up are the action
                    // that is run next. Example: 0x00720501 is condition 1, prepare 5, then action
                    // 0x72 = 114.
                    if (checkCondition((entry = readTable(3, row, 0)) & 0xff)) {
                        prepareAction(entry >> 8 & 0xff);
                        // The nested action can itself be 114 or more, so chains recurse. This
                        // branch reports true whatever the nested call returns.
                        handleMenuAction(entry >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            openMenu(action, false);
        }
        return true;
    }

    // старший бит кода инвертирует результат
    private static final boolean checkCondition(int code) {
        boolean res = true;
        switch (code & 0x7f) {
            case 1:
                res = true;
                break;
            case 2:
                res = isFirstRun() && levelNumber > 1 && gameMode != 4;
                break;
            case 3:
                res = !isFirstRun();
                break;
            case 4:
                res = false;
                break;
            case 5:
                res = isGameOver() && selectedIndex >= 0 && pendingAction == -1 && !isSelectingMeds();
                break;
            case 6:
                res = (targetIndex < 0 || targetLocked) && pendingAction == -1;
                break;
            case 7:
                res = isSelectingMeds();
                break;
            case 8:
                res = true;
                break;
            case 9:
                res = resourcesReady && savedGameExists;
                break;
            case 10:
                res = hasItemAt(currentArea, currentItem, 0);
                break;
            case 11:
                res = hasItemAt(currentArea, currentItem, itemSlot);
                break;
            case 12:
                {
                    int type;
                    res = (type = getOptionType(menuSelection[currentMenu])) == 27 || type == 28 || type == 29;
                    break;
                }
            case 13:
                res = pendingEvent != 0;
                break;
            case 14:
                res = false;
                break;
            case 15:
                res = isGameOver();
                break;
            case 16:
                res = isTimerExpired();
                break;
            case 17:
                res = countBits(partyMask) > 1;
                break;
            case 18:
                res = lowestSetBitIndex() != -1;
                break;
            case 19:
                res = true;
                break;
            case 20:
                res = bonusUnlocked;
                break;
            case 21:
                res = true;
                break;
            case 22:
                res = isFirstRun() && levelNumber > 1;
                break;
            case 23:
                res = isStartPhase() | storyMode;
                break;
            case 24:
                res = tutorialStep != 0;
                break;
            case 25:
                res = difficulty <= 1;
                break;
            case 26:
                res = isFogActive();
                break;
            case 27:
                res = currentArea == 4;
                break;
            case 28:
                res = canUseItem(currentItem);
                break;
            case 29:
                res = sumLoot() > 0;
                break;
            case 30:
                res = isStartPhase();
                break;
            case 31:
                res = isSecondPhase();
                break;
            case 32:
                res = allFlagsSet() && !isFinalState();
                break;
            case 33:
                res = instance.canAttackTarget();
                break;
            case 34:
                res = instance.isBlockedInput();
                break;
            case 35:
                res = isBackKey();
                break;
            case 36:
                res = currentArea == 4 && !bossDefeated;
                break;
            case 37:
                res = shopOpen;
                break;
            case 38:
                res = isGoalReached(currentLevel + 1) | Menu.isAnyOpen();
                break;
            case 39:
                res = isGoalReached(currentLevel);
                break;
            case 40:
                res = difficulty != 0;
                break;
            case 41:
                res = chapter == 6;
                break;
            case 42:
                res = isTimeUp();
                break;
            case 43:
                res = countVisited() == 36 && !testBit(achievementBits, 37);
                break;
            case 44:
                res = isFinished() && !hasPlayerFlag(currentArea);
                break;
            case 45:
                res = isFinished();
                break;
            // Unknown codes, including the 0 that findCellIndex returns when an option has no
            // entry, fall through as true. So an option without a condition row is always shown.
            default:
                break;
        }
        if (code > 127) {
            return !res;
        }
        return res;
    }

    /**
     * Follows the active index of the open window. -128 is the "no selection" marker here and in
     * slotOptions.
     */
    private static void refreshInput() {
        // есть окно
        if (activeMenu != null) {
            int index = activeMenu.getActiveIndex();

            // обновить активный элемент
            if (lastActiveIndex != index) {
                // скрыть старое значение
                unmarkCell(slotOptions[0]);
                unmarkCell(slotOptions[5]);

                if (index != -128) {
                    lastActiveIndex = index;
                    markCell(index);
                } else {
                    lastActiveIndex = -128;
                    applySelection();
                }

                // перерисовка
                markDirty(true);
            }
        }
    }

    // пересобрать пункты, если условие какого-либо пункта изменилось
    static final void applySelection() {
        if (menuFrozen) {
            return;
        }
        byte[] mask = menuOptionMasks[currentMenu];
        boolean changed = false;
        search:
        for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
            byte bits = mask[byteIndex];
            int option = byteIndex << 3;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0) {
                    if (checkCondition(findCellIndex(option) & 0xff)) {
                        if (!isCellMarked(option)) {
                            changed = true;
                            break search;
                        }
                    } else if (isCellMarked(option)) {
                        changed = true;
                        break search;
                    }
                }
                option++;
            }
        }
        if (changed) {
            resetMarks();
            clearMarks();
            markDirty(true);
        }
    }

    // код условия пункта меню, 0 если записи нет
    private static final int findCellIndex(int option) {
        // The key packs the menu into the low 16 bits and the option above them. Example: menu 3,
        // option 5 gives 0x00050003.
        int key = currentMenu | option << 16;
        int count = tableSizes[4] & 0xffff;
        int row = -1;
        for (int i = 0; i < count; i++) {
            if (readTable(4, i, 0) == key) {
                row = i;
                break;
            }
        }
        if (row == -1) {
            return 0;
        }
        return readTable(4, row, 1);
    }

    // сначала пункты списка, затем остальные
    private static final void clearMarks() {
        boolean listPass = true;
        while (true) {
            byte[] mask = menuOptionMasks[currentMenu];
            for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
                byte bits = mask[byteIndex];
                int option = byteIndex << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        boolean isListItem = readTable(1, option, 0) == 2;
                        if ((listPass && isListItem || !listPass && !isListItem) && checkCondition(findCellIndex(option) & 0xff)) {
                            markCell(option);
                        }
                    }
                    option++;
                }
            }
            if (!listPass) {
                // Forces refreshInput to treat the current window index as a change, so it gets
                // marked again.
                lastActiveIndex = -128;
                refreshInput();
                return;
            }
            int selection;
            // Pulls a stale selection back inside the shorter list. Example: with selection 7 and
            // 4 list items it becomes 3. A selection of 0 is left alone even when the list is
            // empty.
            if ((selection = menuSelection[currentMenu]) > 0 && selection > listOptionCount - 1) {
                menuSelection[currentMenu] = listOptionCount - 1;
            }
            listPass = false;
        }
    }

    /**
     * Column 0 of table 1 is the option's slot. Slot 2 means a list item, which is appended in
     * order; any other value is a fixed slot that keeps a single option.
     */
    private static void markCell(int option) {
        int slot;
        if ((slot = readTable(1, option, 0)) == 2) {
            listOptions[listOptionCount++] = option;
            return;
        }
        slotOptions[slot] = option;
    }

    private static void unmarkCell(int option) {
        // The -128 marker means the slot is empty, so there is nothing to remove.
        if (option == -128) {
            return;
        }
        int slot;
        if ((slot = readTable(1, option, 0)) == 2) {
            for (int i = 0; i < listOptionCount; i++) {
                if (listOptions[i] == option) {
                    // Shifts the following entries left to close the gap. The last array cell
                    // keeps its old value, but only the first listOptionCount entries are read.
                    System.arraycopy(listOptions, i + 1, listOptions, i, listOptions.length - (i + 1));
                    listOptionCount--;
                    return;
                }
            }
            return;
        }
        slotOptions[slot] = -128;
    }

    private static final boolean isCellMarked(int option) {
        int slot;
        if ((slot = readTable(1, option, 0)) == 2) {
            for (int i = 0; i < listOptionCount; i++) {
                if (listOptions[i] == option) {
                    return true;
                }
            }
        } else if (slotOptions[slot] == option) {
            return true;
        }
        return false;
    }

    /**
     * Empties the list and sets every fixed slot to the -128 marker.
     */
    private static final void resetMarks() {
        listOptionCount = 0;
        for (int i = 0; i < slotOptions.length; i++) {
            slotOptions[i] = -128;
        }
    }

    private static void initViewport() {
        viewShiftX = 0;
        viewShiftY = 0;
        screenWidth = ScreenSize.width;
        screenHeight = ScreenSize.height;
        // The ring buffer spans the screen plus one spare column, or two when the width is not a
        // whole number of 32-pixel blocks, so scrolling never shows an unfilled edge. Example: 240
        // px gives 7 + 2 = 9 columns, which is 288 px.
        bufferCols = screenWidth / 32 + (screenWidth % 32 > 0 ? 2 : 1);
        bufferRows = screenHeight / 32 + (screenHeight % 32 > 0 ? 2 : 1);
        bufferWidth = bufferCols << 5;
        bufferHeight = bufferRows << 5;
        dirtyBlocks = new boolean[bufferCols * bufferRows];
        columnStates = new int[bufferCols];
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        int mapPixelWidth;
        // The camera uses 11 fractional bits per pixel. The limit is the map's pixel size shifted
        // left by 11, and toPixelY undoes that shift.
        cameraMaxX = (mapPixelWidth = mapWidth << 5) << 11;
        int mapPixelHeight;
        cameraMaxY = (mapPixelHeight = mapHeight << 5) << 11;
        cameraX = clamp(cameraX, 0, cameraMaxX);
        cameraY = clamp(cameraY, 0, cameraMaxY);

        // границы интерфейса
        panelLeft = (screenWidth >> 1) - 74;
        panelRight = (screenWidth >> 1) + 57;
        boundMinX = PlayArea.left + 9;
        boundMaxX = PlayArea.left + PlayArea.width - 9;
        boundMinY = PlayArea.top + 9;
        boundMaxY = PlayArea.top + PlayArea.height - 9;
        hudWidth = ScreenSize.width + PlayArea.margin;
        hudHeight = ScreenSize.height;
        loadData(7, panelData);

        // The buffer image is square, sized to the larger side, and is recreated only when that
        // size changes.
        int size = max(bufferWidth, bufferHeight);
        if (mapBuffer != null && (mapBuffer.getWidth() != size || mapBuffer.getHeight() != size)) {
            mapBuffer = null;
        }
        if (mapBuffer == null) {
            mapGraphics = (mapBuffer = Image.createImage(size, size)).getGraphics();
        }
        fullRedraw = true;
    }

    /**
     * For negative pixels the arithmetic shift floors: -1 maps to block -1, not 0. For
     * non-negative values both shifts give the same result.
     */
    private static int toBlock(int pixel) {
        if (pixel < 0) {
            return pixel >> 5;
        }
        return pixel >>> 5;
    }

    /**
     * Drops 16 fractional bits, rounding toward zero on both sides: -0x18000 gives -1, not -2.
     */
    private static int toPixelX(int fixed) {
        if (fixed < 0) {
            return -(-fixed >> 16);
        }
        return fixed >> 16;
    }

    private static int fromBlock(int block) {
        if (block < 0) {
            return -(-block << 16);
        }
        return block << 16;
    }

    /**
     * Same as toPixelX but with 11 fractional bits, which matches the camera scale.
     */
    private static int toPixelY(int fixed) {
        if (fixed < 0) {
            return -(-fixed >> 11);
        }
        return fixed >> 11;
    }

    private static int nextRandom() {
        // The final mask keeps the result non-negative, so callers can use % directly.
        return (randomSeed = randomSeed + 138805 ^ 0x36728ae2) * 612124363 + 11 & 0x7fffffff;
    }

    private static int getCell(int index) {
        return tiles[index];
    }

    private static int getCellVariant(int cell) {
        return cell & 3;
    }

    /**
     * Kind is bits 16 to 18. Kind 5 is a switchable cell: it reads as 0 once its state bit
     * (indexed by bits 19 to 27) is set, and as 4 before that.
     */
    private static int getCellKind(int cell) {
        int kind;
        if ((kind = cell >> 16 & 7) == 5) {
            int index = getCellIndex(cell);
            if (testBit(tileStateBits, index)) {
                return 0;
            }
            return 4;
        }
        return kind;
    }

    private static int getCellGroup(int cell) {
        int kind;
        if ((kind = cell >> 16 & 7) == 5) {
            return 0;
        }
        return kind;
    }

    private static int getCellIndex(int cell) {
        return cell >> 19 & 0x1ff;
    }

    private static boolean hasCellFlag(int cell) {
        if ((cell >> 28 & 1) == 1) {
            return true;
        }
        return false;
    }

    private static int setCellSubtype(int cell, int value) {
        // Subtype occupies bits 6 to 10, with 5 bits, so values wrap modulo 32.
        return (cell & ~0x7c0) | (value & 0x1f) << 6;
    }

    private static int setCellGroup(int cell, int value) {
        // Group occupies bits 11 to 15, also 5 bits.
        return (cell & ~0xf800) | (value & 0x1f) << 11;
    }

    private static int setCellIndex(int cell, int value) {
        // The mask keeps bits 0 to 18 and bits 28 to 31, so the bit 28 flag survives. The index is
        // 9 bits wide (0 to 511).
        return (cell & 0xf007ffff) | (value & 0x1ff) << 19;
    }

    private static boolean isCellSet(int index) {
        return testBit(tileStateBits, index);
    }

    /**
     * Changing a cell's state can alter how it draws, so the whole buffer is redrawn.
     */
    private static void setCellFlag(int index) {
        setBit(tileStateBits, index);
        fullRedraw = true;
    }

    private static boolean isLevelPositive(int index) {
        if (itemCounts[index] > 0) {
            return true;
        }
        return false;
    }

    // плавно сдвинуть камеру к цели, speed из 256
    private static void scrollView(int x, int y, int speed) {
        int targetX = clamp(x, 0, cameraMaxX);
        int targetY = clamp(y, 0, cameraMaxY);
        cameraX -= (cameraX - targetX) * speed >> 8;
        cameraY -= (cameraY - targetY) * speed >> 8;
        viewX = toPixelY(cameraX) - (screenWidth >> 1);
        viewY = toPixelY(cameraY) - (screenHeight >> 1);
    }

    private static void requestRedraw() {
        fullRedraw = true;
    }

    // пометить блок и связанные с ним высокие тайлы на перерисовку
    private static void floodFillCells(int x, int y, boolean up, boolean down) {
        while (true) {
            if (isOutsideView(x, y)) {
                return;
            }
            // Block indices wrap through the ring buffer, the same way paintDirtyBlocks indexes
            // them.
            int block = wrapIndex(y, bufferRows) * bufferCols + x % bufferCols;
            if (dirtyBlocks[block]) {
                return;
            }
            dirtyBlocks[block] = true;
            // Rows above the map have no tile to read, so only their block is marked.
            if (y < 0) {
                return;
            }
            int index = y * mapWidth + x;
            int cell = tiles[index];
            if (up && hasCellFlag(cell)) {
                floodFillCells(x, y - 1, true, false);
            }
            if (!down || y >= mapHeight - 1) {
                return;
            }
            int below = tiles[index + mapWidth];
            if (!hasCellFlag(below)) {
                break;
            }
            down = true;
            up = false;
            y++;
        }
    }

    private static void paintDirtyBlocks(int startX, int startY) {
        int firstCol = toBlock(startX);
        int firstRow = toBlock(startY);
        int lastCol = firstCol + bufferCols - 1;
        int lastRow = firstRow + bufferRows - 1;
        Graphics g = mapGraphics;
        int py = firstRow << 5;
        for (int row = firstRow; row <= lastRow; row++, py += 32) {
            int bufferY = wrapIndex(py, bufferHeight);
            int rowBase = wrapIndex(row, bufferRows) * bufferCols;
            int px = firstCol << 5;
            for (int col = firstCol; col <= lastCol; col++, px += 32) {
                int bufferX = wrapIndex(px, bufferWidth);
                currentBlock = rowBase + wrapIndex(col, bufferCols);
                if (fullRedraw || isOutsideView(col, row) || dirtyBlocks[currentBlock]) {
                    redrawPending = false;
                    if (!inBounds(col, row)) {
                        // за пределами карты - чёрный блок
                        setClipRect(g, bufferX, bufferY, 32, 32);
                        drawColor(g, 0);
                        fillBox(g, bufferX, bufferY, 32, 32);
                        if (inBounds(col, row + 1)) {
                            int below = (row + 1) * mapWidth + col;
                            drawTile(g, tiles[below], col, row + 1, bufferX, bufferY + 32);
                        }
                    } else {
                        int clipY;
                        int clipHeight;
                        // Rows after the first are clipped 64 px tall, starting one block up, so a
                        // tile can overdraw into the block above it. The first row has nothing
                        // above it in view.
                        if (row == firstRow) {
                            clipY = bufferY;
                            clipHeight = 32;
                        } else {
                            clipY = bufferY - 32;
                            clipHeight = 64;
                        }
                        setClipRect(g, bufferX, clipY, 32, clipHeight);
                        int index = row * mapWidth + col;
                        drawTile(g, tiles[index], col, row, bufferX, bufferY);
                        // The tall tile below is redrawn on the first and last rows and on the
                        // buffer's wrap row, where its upper part would otherwise be cut off.
                        if (row < mapHeight - 1 && (row == lastRow || row == firstRow || bufferY == bufferHeight - 32)) {
                            int belowIndex = (row + 1) * mapWidth + col;
                            int below;
                            if (hasCellFlag(below = tiles[belowIndex])) {
                                drawTile(g, below, col, row + 1, bufferX, bufferY + 32);
                            }
                        }
                        dirtyBlocks[currentBlock] = false;
                    }
                }
            }
        }
        paintedBlockX = firstCol;
        paintedBlockY = firstRow;
        // All blocks in view are now painted, so the next call redraws only dirty ones.
        fullRedraw = false;
    }

    /**
     * Correct only for value >= -modulus: -1 with 9 gives 8. A value below -modulus still returns
     * a negative result.
     */
    private static int wrapIndex(int value, int modulus) {
        if (value < 0) {
            return (value + modulus) % modulus;
        }
        return value % modulus;
    }

    private static int shadeColorLight(int type) {
        if (type < 3) {
            return 6309421;
        }
        return 8333341;
    }

    private static int shadeColorMid(int type) {
        if (type < 3) {
            return 1909037;
        }
        return 3741476;
    }

    private static int shadeColorDark(int type) {
        if (type < 3) {
            return 3357008;
        }
        return 6105413;
    }

    // залить клетку земли с учётом освещённости углов
    private static void paintBlock(Graphics graphics, int x, int y, int type, int tileX, int tileY) {
        int index = tileY * mapWidth + tileX;
        int light00 = lightMap[index];
        int light10 = lightMap[index + 1];
        int light01 = lightMap[index + mapWidth];
        int light11 = lightMap[index + mapWidth + 1];
        if (type == 1) {
            // With no light at any corner, type 1 is drawn as a fixed 16-pixel two-colour checker
            // and other types as one flat fill.
            if (light00 == 0 && light10 == 0 && light01 == 0 && light11 == 0) {
                // шахматный узор
                drawColor(graphics, shadeColorMid(type));
                fillBox(graphics, x, y, 16, 16);
                fillBox(graphics, x + 16, y + 16, 16, 16);
                drawColor(graphics, shadeColorDark(type));
                fillBox(graphics, x, y + 16, 16, 16);
                fillBox(graphics, x + 16, y, 16, 16);
            } else {
                int mid = shadeColorMid(type);
                int light = shadeColorLight(type);
                int dark = shadeColorDark(type);
                int highlight = type < 3 ? 9330734 : 10633017;
                drawColor(graphics, blendColor(mid, light, light00));
                fillBox(graphics, x, y, 16, 16);
                drawColor(graphics, blendColor(dark, highlight, light10));
                fillBox(graphics, x + 16, y, 16, 16);
                drawColor(graphics, blendColor(dark, highlight, light01));
                fillBox(graphics, x, y + 16, 16, 16);
                drawColor(graphics, blendColor(mid, light, light11));
                fillBox(graphics, x + 16, y + 16, 16, 16);
            }
        } else if (light00 == 0 && light10 == 0 && light01 == 0 && light11 == 0) {
            drawColor(graphics, shadeColorMid(type));
            fillBox(graphics, x, y, 32, 32);
        } else {
            // билинейная интерполяция освещения по квадратам 8x8
            int left = light00 << 8;
            int leftStep = light01 - light00 << 6;
            int right = light10 << 8;
            int rightStep = light11 - light10 << 6;
            int mid = shadeColorMid(type);
            int light = shadeColorLight(type);
            for (int dy = 0; dy < 32; dy += 8) {
                int value = left;
                // Splits the row span into 4 columns of 8 px. Its shift runs after the
                // subtraction, so the result keeps its sign.
                int step = right - left >> 2;
                for (int dx = 0; dx < 32; dx += 8) {
                    drawColor(graphics, blendColor(mid, light, value >> 8));
                    fillBox(graphics, x + dx, y + dy, 8, 8);
                    value += step;
                }
                left += leftStep;
                right += rightStep;
            }
        }
        // Types 1 and 15 get no border frame.
        if (type != 1 && type != 15) {
            drawFrame(graphics, 5, x, y, type);
        }
    }

    /**
     * Accepts codes 17 to 31 and 36 to 58, with no gaps. Everything else returns false.
     */
    private static boolean isActionKey(int code) {
        if (code >= 17 && code <= 31) {
            return true;
        }
        if (code >= 36 && code <= 44) {
            return true;
        }
        if (code >= 54 && code <= 57) {
            return true;
        }
        if (code >= 45 && code <= 53) {
            return true;
        }
        if (code == 58) {
            return true;
        }
        return false;
    }

    /**
     * Groups key codes 94 to 109 into direction values 16 to 24. Any other code returns 0.
     */
    private static int keyToDirection(int code) {
        switch (code) {
            case 94:
            case 95:
            case 96:
                return 16;
            case 97:
            case 98:
                return 17;
            case 99:
            case 100:
                return 18;
            case 101:
            case 102:
                return 19;
            case 103:
            case 104:
                return 20;
            case 105:
            case 106:
                return 21;
            case 107:
                return 22;
            case 108:
                return 23;
            case 109:
                return 24;
            default:
                return 0;
        }
    }
}
