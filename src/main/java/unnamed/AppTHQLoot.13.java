package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

    //#region Fields

    static AppTHQLoot instance;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameTicks;
    private static int lastInputX;
    private static final int[] lookupTable = new int[337];
    private static boolean firePressed;
    private static byte[] saveBuffer;
    private static byte[] downBits;
    private static int[] intData;
    private static int baseY;
    private static int cellRow;
    private static int comboTimer;
    private static int lootCount;
    private static int labelIndex;
    private static int lootTotal;
    private static int colCount;
    private static volatile int frameCounter;
    private static int[] actionCodes;
    private static final Clock timer;
    private static int currentPhase;
    private static int dialogTarget;
    private static int unitLimit;
    private static int bagCapacity;
    private static int bestScore;
    private static int bestIndex;
    private static EffectPool activeMenu;
    private static int itemCount;
    private static int itemIndex;
    private static int focusIndex;
    static boolean hasFocus;
    private static int dragOffset;
    private static int maxHp;
    private static int attackTimer;
    private static int bonusTimer;
    private static int actionCode;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileGrid;
    private static byte[] blockedMask;
    private static byte[] cellLevels;
    private static boolean hasFocus2;
    private static byte[] unitTypes;
    private static int[] unitY;
    private static int[] slotFlags;
    private static int[] unitState;
    private static int[] slotAux1;
    private static int[] slotAux2;
    private static int[] itemCounts2;
    private static int[] aimAngles;
    private static int[] bulletCounts;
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
    private static int bankedScore;
    private static int pendingScore;
    private static int levelIndex;
    private static int chapter;
    private static int lastCellCost;
    private static int[] partyLevels;
    private static int[] partyExp;
    private static int playerFlags;
    private static int itemLevel;
    private static int goldMult;
    private static int dropChance;
    private static int[] blockedCells;
    private static int[] coinsA;
    private static boolean doorOpen;
    private static boolean bossMode;
    private static boolean bonusLevel;
    private static byte menuKind;
    private static byte animStep;
    private static int[] coinsB;
    private static int[] countByType;
    private static int[] bitFlags;
    private static int[] flagList;
    private static int[] queueItems;
    private static int queueSize;
    private static byte[] digitBuffer;
    private static int[] digitValues;
    private static byte currentDirection;
    private static byte eventCount;
    private static int scoreBonus;
    private static int[] levelIds;
    private static int defaultBrain;
    private static int mpRegen;
    private static int hitStreak;
    private static int goldGain;
    private static int bonusCount;
    private static boolean hitFlag;
    private static int bestScore2;
    private static int gridY;
    private static int currentUnit;
    private static boolean blockInput;
    private static int editStep;
    private static short[] pathCost;
    private static int cellC;
    private static boolean flagF;
    private static int cellG;
    private static int activeUnit2;
    private static int bufferSize;
    private static int burstTimer;
    private static int[] lootEntries;
    private static int lootSize;
    private static String statusText;
    private static int bubbleX;
    private static int bestDistance2;
    private static int camX;
    private static int camY;
    private static int fadeAlpha;
    private static int comboTimer2;
    private static int comboMax;
    private static boolean isRunning;
    private static int lightRadius;
    private static int headerId;
    private static int fireTarget;
    private static int lightFalloff;
    private static int itemTicks;
    private static int kills;
    private static boolean canMove;
    private static boolean hasShield;
    private static boolean hasTurbo;
    private static boolean ended;
    private static boolean boss;
    private static int goalTime;
    private static int goalScore;
    private static int currentCount;
    private static int idleTicks;
    private static boolean failed;
    private static int ammo;
    private static boolean alarmArmed;
    private static Clock clock;
    private static int alarmLevel;
    static int debugLevel;

    //#endregion
    //#region Flags
    private static void resetFlags() {
        alarmArmed = false;
        clearPlayerFlags();
        resetTimers();
    }

    private static void clearPlayerFlags() {
        for (int i = cellVisited.length - 1; i >= 0; i--) {
            cellVisited[i] = 0;
            blockedFlags[i] = 0;
        }

        dropChance = 0;

        setCell(0, 0, 0);
        setCell(1, 0, 0);
        setCell(2, 0, 0);
        setCell(3, 0, 0);
        for (int i = 0; i < 5; i++) {
            chestIds[i] = 0;
        }

        hasBonus = false;

        manaMax = 5;

        phase = 0;

        flagMask = 1;
    }

    private static boolean isCellSet(int level, int row, int col) {
        int cell = cellOffset(level, row, col);
        return testBit(cellVisited, cell);
    }

    private static void setCell(int level, int row, int col) {
        int cell = cellOffset(level, row, col);
        // Offsets of 36 and above are dropped, so levels past 3 are never marked.
        if (cell < 36) {
            setBit(cellVisited, cell);
        }
    }

    private static void advanceCell() {
        int cell = cellOffset(debugLevel, cellRow, baseY);
        // The next cell is marked only while it stays inside the 36-bit range, so the last cell
        // (35) has no successor to open.
        if (cell < 35) {
            setBit(cellVisited, cell + 1);
        }
    }

    private static boolean hasSlot(int slot) {
        // Slots 0..3 are always open. Higher slots open only when comboTimer is 0 and phase is 3.
        if (comboTimer == 0) {
            if (slot < 4) {
                return true;
            } else {
                return isFinalState();
            }
        } else {
            if (slot < 4) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static boolean canUseItem(int item) {
        if (isFirstRun()) {
            // On the first run an item is usable up to the chest id stored for the level. Later
            // runs go by the visited-cell bits.
            if (item <= chestIds[debugLevel]) {
                return true;
            } else {
                return false;
            }
        } else {
            return isCellSet(debugLevel, item, 0);
        }
    }

    private static void setBit(int[] bits, int bit) {
        // Bit n lives in word n >> 5 at position n & 31; e.g. bit 37 is word 1, bit 5.
        bits[bit >> 5] |= 1 << (bit & 0x1f);
    }

    private static boolean testBit(int[] bits, int bit) {
        return (bits[bit >> 5] & (1 << (bit & 0x1f))) != 0;
    }

    private static boolean hasFlag(int flag) {
        return (flagMask & (1 << flag)) != 0;
    }

    private static void setFlag(int flag) {
        flagMask |= 1 << flag;
    }

    private static void resetTimers() {
        int length = bonusValues.length;
        while (--length >= 0) {
            bonusValues[length] = 5000;
        }
    }

    //#endregion
    //#region Queries

    private static int countVisited() {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            if (testBit(blockedFlags, i)) {
                count++;
            }
        }
        return count;
    }

    private static int findSlot(int level) {
        for (int slot = 0; slot < 4; slot++) {
            int c1;
            // Returns the first of slots 0..3 whose decoded value is below level, or 4 when none
            // is.
            if ((c1 = decodeValue(13, slot + 0, 0)) < level) {
                return slot;
            }
        }
        return 4;
    }

    //#endregion
    //#region Timer/Grid Logic

    private static int getCellValue(int level, int row, int col) {
        return bonusValues[cellOffset(level, row, col)];
    }

    private static boolean updateCellIfBetter(int level, int row, int col, int value) {
        // The cell is marked as attempted in blockedFlags even when the new value does not improve
        // on the old one.
        setBit(blockedFlags, cellOffset(level, row, col));
        int oldValue = getCellValue(level, row, col);
        boolean better;
        // Lower values count as better; cells start at 5000, so the first recorded value below
        // that always wins. lastCellCost holds the replaced value, or -1 when nothing changed.
        if (better = value < oldValue) {
            bonusValues[cellOffset(level, row, col)] = value;
            lastCellCost = oldValue;
        } else {
            lastCellCost = -1;
        }
        return better;
    }

    private static int getStateDuration(int state) {
        switch (state) {
            case 0:
                return 10;
            case 1:
                int count;
                // The duration for state 1 follows the current type's count, capped at 30 ticks.
                if ((count = countByType[levelIndex]) < 30) {
                    return count;
                } else {
                    return 30;
                }
            case 2:
                return 2;
            case 3:
                return 10;
            case 4:
                return 1;
            case 5:
                return 10;
            case 6:
                return 10;
            case 7:
                return 10;
            case 8:
                return 13;
            case 10:
                return 5;
            default:
                return -1;
        }
    }

    private static void setState(int chapter) {
        AppTHQLoot.chapter = chapter;
        defaultBrain = 0;
    }

    private void tick(boolean force) {
        defaultBrain++;
        // defaultBrain counts ticks since the last setState, which resets it to 0. States with no
        // listed duration return -1, so they advance on every tick.
        if (force || defaultBrain >= getStateDuration(chapter)) {
            switch (chapter) {
                case 0:
                    advanceLevel();
                    return;
                case 1:
                    // A bonus detour (state 2) happens only when levelIndex equals itemLevel % 6 +
                    // 1; e.g. itemLevel 8 picks level 3.
                    if (itemLevel > 1 && menuKind < 4 && levelIndex == itemLevel % 6 + 1) {
                        setState(2);
                        return;
                    } else {
                        setState(4);
                        return;
                    }
                case 2:
                    setSelection(40);
                    setState(8);
                    return;
                case 3:
                    setState(4);
                    return;
                case 4:
                    setState(5);
                    return;
                case 5:
                    setState(7);
                    return;
                case 6:
                    int target = 66;
                    dialogTarget = 66;
                    return;
                case 7:
                    advanceLevel();
                    return;
                case 8:
                    setState(3);
                    // The pending score is tripled as the detour ends, before later states bank
                    // it.
                    pendingScore *= 3;
                    return;
                case 9:
                default:
                    return;
                case 10:
                    setState(4);
                    return;
            }
        }
    }

    //#endregion
    //#region Level/Item Progression

    private void advanceLevel() {
        levelIndex++;
        // Only positive pending scores are added to the bank, but the pending value is always
        // cleared.
        if (pendingScore > 0) {
            bankedScore += pendingScore;
        }
        pendingScore = 0;
        if (levelIndex >= 8) {
            checkLevelDone();
            return;
        }
        // Types with a zero count are skipped. When none remain, levelIndex ends at 8 and the
        // level-done check takes over.
        while (levelIndex < 8) {
            if (countByType[levelIndex] > 0) {
                setState(1);
                int level = levelIndex;
                pendingScore = coinsB[level];
                return;
            }
            levelIndex++;
        }
        checkLevelDone();
    }

    private void checkLevelDone() {
        int c0;
        // At exactly 8 a further advance moves the index to 9, which routes into the final states
        // below.
        if ((c0 = levelIndex - 8) == 0) {
            advanceLevel();
        } else if (c0 == 1) {
            if (bonusLevel) {
                setState(10);
                pendingScore = bankedScore;
            } else {
                setState(6);
                applySelection();
            }
        } else {
            setState(6);
            applySelection();
        }
    }

    private static void buildSpriteIndex() {
        int count = 0;
        // The scan runs from bit 6655 down, which is 13 groups of 512 bits. When i reaches a
        // multiple of 512 the group is finished, so its count is stored in coinsA and reset for
        // the next lower group.
        for (int i = 6655; i >= 0; i--) {
            int group = i / (8 * 8 * 8);
            if (testBit(blockedCells, i)) {
                count++;
            }
            if (i % (8 * 8 * 8) == 0) {
                coinsA[group] = count;
                count = 0;
            }
        }
    }

    private static void setPlayerFlag(int flag) {
        playerFlags |= 1 << flag;
    }

    private static boolean hasPlayerFlag(int flag) {
        // Player flags read as clear until the timer has expired and input is not blocked.
        if (isTimerExpired() && !instance.isBlockedInput()) {
            return (playerFlags & (1 << flag)) != 0;
        } else {
            return false;
        }
    }

    private static boolean allFlagsSet() {
        return hasPlayerFlag(0) && hasPlayerFlag(1) && hasPlayerFlag(2) && hasPlayerFlag(3);
    }

    private static int getFlagCost(int flag) {
        return hasPlayerFlag(flag) ? 0 : getUnitLimit(flag);
    }

    private static int getUnitLimit(int unit) {
        // Before expiry every unit's limit is 1; with blocked input it is 3.
        if (!isTimerExpired()) {
            return 1;
        }
        if (instance.isBlockedInput()) {
            return 3;
        } else {
            return partyLevels[unit];
        }
    }

    private static int getNextCost() {
        if (isGameOver()) {
            return 0;
        } else if (isFirstRun()) {
            return getUnitLimit(debugLevel);
        } else {
            return 1;
        }
    }

    //#endregion
    //#region Cell Grid Logic

    // Each (level, row) pair owns a block of 512 bits.
    private static int cellIndex(int level, int row, int col) {
        // Each level holds three rows, so (level, row) picks block level*3+row; e.g. level 2, row
        // 1, col 5 gives (7 << 9) + 5 = 3589. Col must stay below 512 or it spills into the next
        // block.
        return (((level * 3 + row) << 9) + col);
    }

    private static boolean isCellVisited(int level, int row, int col) {
        return testBit(blockedCells, cellIndex(level, row, col));
    }

    private static boolean isRowComplete(int level) {
        return isCellVisited(level, 0, 511) && isCellVisited(level, 1, 511) && isCellVisited(level, 2, 511);
    }

    //#endregion
    //#region Init Logic

    private static void resetAll() {
        for (int i = 0; i < bonusValues.length; i++) {
            bonusValues[i] = 5000;
        }
        goldMult = 0;
        for (int i = 0; i < blockedCells.length; i++) {
            blockedCells[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            partyLevels[i] = 1;
            partyExp[i] = decodeValue(12, i, 1);
        }
        playerFlags = 0;
        itemLevel = 0;
        doorOpen = false;
        bossMode = false;
        bonusLevel = false;
        menuKind = 0;
        animStep = 0;
        distance = 0;
        manaMax = 5;
        for (int i = 0; i < 8; i++) {
            coinsB[i] = 0;
        }
        clearPlayerFlags();
        resetTimers();
    }

    private static boolean isBitSet(int bit) {
        if ((bitFlags[bit / 32] & (1 << (bit % 32))) != 0) {
            return true;
        }
        return false;
    }

    private static void setBitSet(int bit) {
        bitFlags[bit / 32] |= 1 << (bit % 32);
    }

    private static boolean isFinalState() {
        if (phase == 3) {
            return true;
        }
        return false;
    }

    private static int sumLoot() {
        int total = 0;
        for (int i = 0; i < 8; i++) {
            total += countByType[i];
        }
        return total;
    }

    private static boolean isGameOver() {
        if (isFirstRun() && menuKind == -1) {
            return true;
        }
        return false;
    }

    private static int getTimeLimit(int index) {
        int value = decodeValue(10, index, 0);
        int code = decodeValue(10, index, 1);
        // The code is shifted by 160 before the switch; only 162 and 171 scale the value, by 3 and
        // 35.
        code += 160;
        switch (code) {
            case 162:
                value *= 3;
                break;
            case 171:
                value *= 35;
                break;
        }
        return value;
    }

    private static void resetPartial() {
        for (int i = 0; i < blockedCells.length; i++) {
            blockedCells[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            chestIds[i] = 0;
            partyLevels[i] = 1;
            partyExp[i] = decodeValue(12, i, 1);
        }
        itemLevel = 0;
        playerFlags = 0;
        distance = 0;
        // The phase is lowered to 1 at most, so phase 0 stays 0.
        if (phase > 1) {
            phase = 1;
        }
    }

    private static void initLevel() {
        hitStreak = 0;
        goldGain = 1;
        scoreBonus = -1;
        currentUnit = -1;
        int cell = cellOffset(debugLevel, cellRow, baseY);
        goalTime = decodeValue(10, cell, 1);
        goalScore = getTimeLimit(cell);
        currentCount = 0;
        idleTicks = 0;
        failed = false;
        blockInput = false;
        for (int i = 0; i < 16; i++) {
            flagList[i] = 0;
        }
    }

    private static void prepareLevel() {
        if (debugLevel < 4) {
            doorOpen = false;
        }
        bossMode = false;
        bonusLevel = false;
        menuKind = (byte) debugLevel;
        animStep = (byte) cellRow;
        for (int i = 0; i < 8; i++) {
            coinsB[i] = 0;
            countByType[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            bitFlags[i] = 0;
        }
        hitStreak = 0;
        goldGain = 2000;
        scoreBonus = -1;
        currentUnit = -1;
    }

    //#endregion
    //#region Results Logic

    private static void loadLevelMap() {
        for (int i = 0; i < 8 * 8 * 8; i++) {
            if (isBitSet(i)) {
                setBit(blockedCells, cellIndex(AppTHQLoot.debugLevel, cellRow, i));
            }
        }
        buildSpriteIndex();
    }

    private static void finishLevel() {
        blockInput = true;
        if (isFirstRun()) {
            enqueueEvent((byte) 1, 130);
        } else if (isTimeUp()) {
            enqueueEvent((byte) 1, 130);
        } else {
            enqueueEvent((byte) 1, 132);
        }
        refreshScreen();
    }

    private static boolean isTimeUp() {
        if (!failed && currentCount >= goalScore) {
            return true;
        }
        return false;
    }

    private static void refreshScreen() {
        editStep = defaultBrain;
        applySelection();
    }

    private static void endStage() {
        if (isGameOver()) {
            int radius = 311;
            lightRadius = 311;
            applySelection();
        } else {
            enqueueEvent((byte) 1, 129);
        }
        if (isFirstRun()) {
            bossMode = true;
            bonusLevel = false;
        } else {
            failed = true;
        }
        currentUnit = -1;
        refreshScreen();
    }

    private static int cellOffset(int level, int row, int col) {
        // Nine cells per level and three per row; e.g. level 1, row 2, col 0 gives 9 + 6 = 15.
        // Callers limit results to 36 bits, which is four levels.
        return level * 3 * 3 + row * 3 + col;
    }

    private static void dropLoot() {
        lootSize = 0;
        int count = getNextCost() + 1;
        // Each pick removes a random queue entry and shifts the tail down, so no cell spawns
        // twice. The loop also stops early when the queue runs dry.
        while (count > 0 && queueSize > 0) {
            int index = randomBelow(queueSize);
            int packed;
            // Queue entries pack a cell as row * mapWidth + col.
            int col = (packed = queueItems[index]) % mapWidth;
            int row = packed / mapWidth;
            count--;
            addUnit((byte) 2, col, row);
            for (int i = index; i < queueSize - 1; i++) {
                queueItems[i] = queueItems[i + 1];
            }
            queueSize--;
        }

        int cell = 0;
        for (int row = 0; row < mapHeight; row++) {
            int col = 0;
            while (col < mapWidth) {
                int tile;
                // Tiles whose low two bits are both set are openings; bits 2..5 give the kind,
                // offset by 32.
                if (((tile = tileGrid[cell]) & 3) == 3) {
                    int kind = ((tile >> 2) & 15) + 32;
                    int dir = 0;
                    boolean needsSlot = false;
                    if (kind == 34) {
                        // Edge rows always face outward, so they skip the neighbour lookup, which
                        // would index outside the grid.
                        if (row != 0 && row != mapHeight - 1) {
                            int upCell = cell - mapWidth;
                            int upTile;
                            if ((upTile = tileGrid[upCell]) == 0) {
                                needsSlot = true;
                                dir = 1;
                            }
                            int downCell = cell + mapWidth;
                            int downTile;
                            // When both vertical neighbours are empty the downward direction wins,
                            // because it is checked last.
                            if ((downTile = tileGrid[downCell]) == 0) {
                                needsSlot = true;
                                dir = 4;
                            }
                        } else {
                            needsSlot = true;
                            dir = row == 0 ? 1 : 4;
                        }
                    } else if (kind == 32) {
                        if (col != 0 && col != mapWidth - 1) {
                            int leftTile;
                            if ((leftTile = tileGrid[cell - 1]) == 0) {
                                needsSlot = true;
                                dir = 8;
                            }
                            int rightTile;
                            if ((rightTile = tileGrid[cell + 1]) == 0) {
                                needsSlot = true;
                                dir = 2;
                            }
                        } else {
                            needsSlot = true;
                            dir = col == 0 ? 8 : 2;
                        }
                    }

                    if (needsSlot) {
                        // The opening cell is packed with the column in the high 16 bits and the
                        // row in the low 16.
                        lootEntries[lootSize++] = (col << 16) + row;
                        int argA = 0;
                        int argB = 0;
                        // Positions are in 16.16 fixed point.
                        switch (dir) {
                            case 1:
                                argA = ((col + 1) << 16);
                                argB = ((row + 0) << 16) - 1;
                                break;
                            case 2:
                                argA = ((col + 1) << 16) + 32768;
                                argB = ((row + 1) << 16);
                                break;
                            case 4:
                                argA = ((col + 1) << 16);
                                argB = ((row + 2) << 16) + 32768;
                                break;
                            case 8:
                                argA = ((col + 0) << 16) - 32768;
                                argB = ((row + 1) << 16);
                                break;
                        }
                        allocSlot((byte) 9, argA, argB, 0, 0, 0, 0);
                    }
                }
                int classCode = 0;

                // The bottom row, or any tile above an empty cell, counts as a floor edge (class
                // 3). Side ledges are found from the diagonal below.
                if (row == mapHeight - 1) {
                    classCode = 3;
                } else if (row > 0) {
                    int belowCell = cell + mapWidth;
                    int belowTile;
                    if ((belowTile = tileGrid[belowCell]) == 0) {
                        classCode = 3;
                    } else {
                        if (col > 0 && tileGrid[cell - 1] != 0 && tileGrid[cell + mapWidth - 1] == 0) {
                            classCode = 4;
                        } else if (col < mapWidth - 1 && tileGrid[cell + 1] != 0 && tileGrid[cell + mapWidth + 1] == 0) {
                            classCode = 5;
                        }
                    }
                }

                if (col == 0) {
                    // The left edge or an empty left neighbour gives class 1, or 6 when it is also
                    // a floor edge. Right-side classes are applied last and override the left
                    // ones.
                    classCode = classCode == 3 ? 6 : 1;
                } else if (col == mapWidth - 1) {
                    classCode = classCode == 3 ? 7 : 2;
                } else {
                    int leftTile;
                    if ((leftTile = tileGrid[cell - 1]) == 0) {
                        classCode = classCode == 3 ? 6 : 1;
                    }
                    int rightTile;
                    if ((rightTile = tileGrid[cell + 1]) == 0) {
                        classCode = classCode == 3 ? 7 : 2;
                    }
                }

                // Store the neighbour class in the top three bits of non-empty tiles.
                int tileValue;
                // Only tiles with a positive value get the class; zero tiles stay zero, so later
                // neighbour tests that compare with 0 still treat them as empty.
                if ((tileValue = tileGrid[cell]) > 0) {
                    int dirCode = classCode;
                    int tileCopy = tileValue;
                    // The mask 536870911 keeps the low 29 bits, so any earlier class in bits
                    // 29..31 is replaced, not OR-ed in; e.g. class 7 sets the top three bits and
                    // the stored int turns negative.
                    tileGrid[cell] = (tileCopy & 536870911) | ((dirCode & 7) << 29);
                }
                col++;
                cell++;
            }
        }
    }

    //#endregion
    //#region Queue Logic

    private static void advanceQueue() {
        if (eventCount > 1) {
            // The head moves only while more than one event is queued, so the last event keeps its
            // slot.
            currentDirection = (byte) (++currentDirection % 4);
        }
        eventCount--;
    }

    private static void enqueueEvent(byte kind, int value) {
        // A four-entry ring: slot = head + count wrapped at 4. Enqueueing more than four events
        // without advancing overwrites the oldest.
        int slot = (currentDirection + eventCount) % 4;
        digitBuffer[slot] = 1;
        digitValues[slot] = value;
        eventCount++;
    }

    private static void resetSession() {
        currentDirection = 0;
        eventCount = 0;
        scoreBonus = -1;
        defaultBrain = 0;
        mpRegen = 0;
        bonusCount = 0;
        hitFlag = false;
        blockInput = false;
        editStep = -1;
        bestScore2 = -1;
        gridY = 0;
        flagF = false;
        cellG = 0;
        bufferSize = 0;
        burstTimer = 0;
        currentUnit = -1;
        bubbleX = 0;
        comboTimer2 = 0;
        comboMax = 0;
        bestDistance2 = Integer.MAX_VALUE;
        int lightTarget = -1;
        lightRadius = lightTarget;
        applySelection();
        int headerTarget = -1;
        headerId = headerTarget;
        applySelection();
        fireTarget = -1;
        resetSelection();
        if (isGameOver()) {
            ammo = -1;
            setTargetIndex(0);
            kills = 0;
            canMove = false;
            hasShield = false;
            hasTurbo = false;
        } else {
            issueOrder(0, activeUnit2);
            if (isFirstRun()) {
                enqueueEvent((byte) 1, 128);
            }
        }
        // The fade starts at 18350 each session.
        fadeAlpha = 18350;
        ended = false;
        cellC = 0;
        boss = false;
        isRunning = false;
        alarmLevel = 0;
    }

    //#endregion
    //#region State Logic

    private static boolean isRewardUnlocked(int reward) {
        return (goldMult & (1 << reward)) != 0;
    }

    private static void unlockReward(int reward) {
        if (isGameOver()) {
            return;
        }

        int bit;
        // Each reward unlocks once; repeat calls return before the light radius is changed.
        if (((bit = (1 << reward)) & goldMult) != 0) {
            return;
        }
        goldMult |= bit;
        int value;
        // Reward numbers start at 1, so levelIds is read at reward - 1.
        lightRadius = (value = levelIds[reward - 1]);
        applySelection();
    }

    private static void setTargetIndex(int falloff) {
        lightFalloff = falloff;
        itemTicks = defaultBrain;
    }

    private static void setMoveTarget(int radius) {
        lightRadius = radius;
        applySelection();
    }

    private static boolean isFirstRun() {
        if (comboTimer == 0) {
            return true;
        }
        return false;
    }

    //#endregion
    //#region Enter Logic

    private static void spawnLoot() {
        if (isGameOver()) {
            if (lightFalloff < 13) {
                return;
            }
            hasTurbo = true;
        }
        isRunning = false;
        issueOrder(2, 0);
        applyKeyMask(2);
        applyKeyMask(3);
        comboTimer2 = 0;
        comboMax = 0;
    }

    private static void easeTowards(int targetX, int targetY, int rate) {
        // The camera moves toward the target by rate/256 of the gap each call; e.g. rate 128
        // halves the distance.
        camX -= (camX - targetX) * rate >> 8;
        camY -= (camY - targetY) * rate >> 8;
    }

    private static boolean isMoveAllowed() {
        if (isGameOver() && lightFalloff < 2) {
            return false;
        }
        return cellG == 0 && !flagF && !isMoveState();
    }

    private static void setRotateTarget(int header) {
        headerId = header;
        applySelection();
    }

    private static void saveProgress() {
        flagF = true;
        int unit = AppTHQLoot.activeUnit2;
        int mp = AppTHQLoot.mpRegen;
        slotAux1[unit] = mp;
    }

    private static int rotateBitsLeft(int value) {
        // Direction bits rotate 1→4→1 and 2→8; any other value gives 2.
        switch (value) {
            case 1:
                return 4;
            case 2:
                return 8;
            case 4:
                return 1;
            default:
                return 2;
        }
    }

    private static int rotateBitsRight(int value) {
        // Steps one bit around 1→2→4→8→1; any other value gives 1.
        switch (value) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 4:
                return 8;
            default:
                return 1;
        }
    }

    private static void placeTile(int index, int tileId, int slot) {
        int encoded = setCellIndex(tileId, 0);
        int col = index % mapWidth;
        int row = index / mapWidth;
        int frame;
        // Frame is the 5-bit field at bits 6..10 of the encoded cell, shifted so field value 2
        // maps to frame 73; e.g. field 5 gives frame 76.
        frame = ((frame = encoded >> 6 & 31) - 2) + 73;
        mapLootFrame(slot, frame);
        pickRandom(true);
        int subtype;
        if (frame >= 73 && frame <= 84 || frame == 85) {
            subtype = setCellSubtype(encoded, 1);
        } else {
            subtype = setCellSubtype(encoded, 0);
        }
        // The mask -458753 clears bits 16..18 of the subtype value and keeps every other bit.
        tileGrid[index] = (subtype & -458753);
        floodFillCells(col, row, true, true);
        if (isGameOver()) {
            // The kill count grows only in game-over mode and only for tiles in the top-left 16×6
            // area.
            if (col <= 15 && row <= 5) {
                kills++;
            }
        }
    }

    //#endregion
}
