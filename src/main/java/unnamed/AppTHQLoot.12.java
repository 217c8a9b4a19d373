package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static boolean[] flags = { true, false, false };
    private static boolean flagS;
    private static boolean flagU;
    private static final int[] stringOffsets = new int[337];
    private static byte[] byteBuffer;
    private static int pendingCount;
    private static int scrollOffset;
    private static long deadline;
    private static int viewX;
    private static int zoom;
    private static int baseX;
    private static int baseY;
    private static int cellRow;
    private static int cursorY;
    private static int comboCount;
    private static int comboTimer;
    private static Thread[] threads;
    private static int lootCount;
    private static int labelIndex;
    private static int lootTotal;
    private static int colCount;
    private static EffectPool activeMenu;
    private static int currentPhase;
    private static int[] actionCodes;
    private static int actionCode;
    private static int blockRows;
    private static int[] blockCounts;
    private static int cameraX2;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int areaX;
    private static int areaY;
    private static int[] tileGrid;
    private static byte[] blockedMask;
    private static int[] blockedTiles;
    private static boolean paused;
    private static byte[] unitTypes;
    private static int[] lastActedTick;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] slotFlags;
    private static int[] unitState;
    private static int[] slotAux1;
    private static int[] slotAux2;
    private static short[] unitSprite;
    private static int battleRound;
    private static int activeSlotCount;
    private static int[] itemCounts2;
    private static int[] aimAngles;
    private static int[] bulletCounts;
    private static int dirtyCount;
    private static boolean dirtyFlag2;
    private static int[] blockedFlags;
    private static byte currentDirection;
    private static byte eventCount;
    private static int defaultBrain;
    private static int bonusLeft;
    private static int activeUnit;
    private static int firstUnit;
    private static Clock clock;
    static int debugLevel;
    private static int cellScale;

    private static void drawCellTile(Graphics g, int cell, int col, int row, int x, int y) {
        // the low two bits select the cell layout; the higher bits pack tile, overlay and item indices
        switch (cell & 3) {
            case 0: {
                int kind = cell >> 2 & 0xf;
                int overlay = cell >> 6 & 0x1f;
                if (kind == 0) {
                    drawColor(g, 0);
                    fillRoundedBox(g, x, y, 32, 32);
                    return;
                }
                switch (kind - 1) {
                    case 0:
                        drawFrame(g, 4, x, y, 0);
                        drawFrame(g, 4, x, y, 1);
                        drawFrame(g, 4, x, y, 2);
                        break;
                    case 1:
                        drawFrame(g, 4, x, y, 3);
                        drawFrame(g, 4, x, y, 4);
                        drawFrame(g, 4, x, y, 5);
                        drawFrame(g, 4, x, y, 6);
                        break;
                    case 2:
                        drawFrame(g, 4, x, y, 12);
                        drawFrame(g, 4, x, y, 14);
                        drawFrame(g, 4, x, y, 16);
                        drawFrame(g, 4, x, y, 19);
                        break;
                    case 3:
                        drawFrame(g, 4, x, y, 3);
                        drawFrame(g, 4, x, y, 5);
                        drawFrame(g, 4, x, y, 8);
                        drawFrame(g, 4, x, y, 10);
                        drawFrame(g, 4, x, y, 11);
                        break;
                    case 4:
                        drawFrame(g, 4, x, y, 4);
                        drawFrame(g, 4, x, y, 6);
                        drawFrame(g, 4, x, y, 7);
                        drawFrame(g, 4, x, y, 9);
                        drawFrame(g, 4, x, y, 11);
                        break;
                    case 5:
                        drawFrame(g, 4, x, y, 13);
                        drawFrame(g, 4, x, y, 15);
                        drawFrame(g, 4, x, y, 17);
                        drawFrame(g, 4, x, y, 18);
                        break;
                    case 6:
                        drawFrame(g, 4, x, y, 12);
                        drawFrame(g, 4, x, y, 14);
                        drawFrame(g, 4, x, y, 16);
                        drawFrame(g, 4, x, y, 1);
                        break;
                    case 7:
                        drawFrame(g, 4, x, y, 3);
                        drawFrame(g, 4, x, y, 4);
                        drawFrame(g, 4, x, y, 5);
                        drawFrame(g, 4, x, y, 6);
                        break;
                    case 8:
                        drawFrame(g, 4, x, y, 13);
                        drawFrame(g, 4, x, y, 15);
                        drawFrame(g, 4, x, y, 17);
                        drawFrame(g, 4, x, y, 0);
                        break;
                    case 9:
                        drawFrame(g, 4, x, y, 12);
                        drawFrame(g, 4, x, y, 13);
                        drawFrame(g, 4, x, y, 14);
                        drawFrame(g, 4, x, y, 15);
                        drawFrame(g, 4, x, y, 16);
                        drawFrame(g, 4, x, y, 17);
                        break;
                    case 10:
                        drawFrame(g, 4, x, y, 12);
                        drawFrame(g, 4, x, y, 13);
                        drawFrame(g, 4, x, y, 14);
                        drawFrame(g, 4, x, y, 15);
                        drawFrame(g, 4, x, y, 16);
                        drawFrame(g, 4, x, y, 17);
                        break;
                    case 11:
                        drawFrame(g, 4, x, y, 7);
                        drawFrame(g, 4, x, y, 8);
                        drawFrame(g, 4, x, y, 9);
                        drawFrame(g, 4, x, y, 10);
                        drawFrame(g, 4, x, y, 11);
                        break;
                    case 12:
                        drawFrame(g, 4, x, y, 22);
                        drawFrame(g, 4, x, y, 24);
                        drawFrame(g, 4, x, y, 26);
                        drawFrame(g, 4, x, y, 3);
                        drawFrame(g, 4, x, y, 5);
                        break;
                    case 13:
                        drawFrame(g, 4, x, y, 21);
                        drawFrame(g, 4, x, y, 23);
                        drawFrame(g, 4, x, y, 25);
                        drawFrame(g, 4, x, y, 4);
                        drawFrame(g, 4, x, y, 6);
                        break;
                    case 14:
                        drawFrame(g, 4, x, y, 18);
                        drawFrame(g, 4, x, y, 19);
                        drawFrame(g, 4, x, y, 20);
                        break;
                    default:
                        break;
                }

                int shadow = cell >> 29 & 7;
                if (shadow != 0) {
                    drawColor(g, 0);
                    switch (shadow) {
                        case 1:
                            fillRoundedBox(g, x, y - 32, 16, 64);
                            break;
                        case 2:
                            fillRoundedBox(g, x + 16, y - 32, 16, 64);
                            break;
                        case 3:
                            fillRoundedBox(g, x, y - 16, 32, 48);
                            break;
                        case 4:
                            fillRoundedBox(g, x, y - 16, 16, 48);
                            break;
                        case 5:
                            fillRoundedBox(g, x + 16, y - 16, 16, 48);
                            break;
                        case 6:
                            fillRoundedBox(g, x, y - 32, 16, 64);
                            fillRoundedBox(g, x, y - 16, 32, 48);
                            break;
                        case 7:
                            fillRoundedBox(g, x + 16, y - 32, 16, 64);
                            fillRoundedBox(g, x, y - 16, 32, 48);
                            break;
                        default:
                            break;
                    }
                }

                if (overlay > 0) {
                    int frame = overlay - 1;
                    if (getCellIndex(cell) > 0) {
                        if (frame == 3) {
                            drawFrame(g, 67 + debugLevel, x, y, 0);
                        } else {
                            drawFrame(g, 59, x, y, frame);
                        }
                    } else {
                        drawFrame(g, 72, x, y, frame);
                    }
                }

                int door = cell >> 11 & 0x1f;
                if (door > 0) {
                    door--;
                    boolean open = testBit(blockedTiles, getCellIndex(cell));
                    switch (door) {
                        case 0:
                            if (open) {
                                drawFrame(g, 9, x, y, 1);
                                drawFrame(g, 9, x, y, 2);
                                return;
                            }
                            drawFrame(g, 8, x, y, 1);
                            drawFrame(g, 8, x, y, 2);
                            return;
                        case 1:
                            if (open) {
                                drawFrame(g, 9, x, y, 5);
                                drawFrame(g, 9, x, y, 6);
                            }
                            break;
                        case 2:
                            if (open) {
                                drawFrame(g, 7, x, y, 1);
                                return;
                            }
                            drawFrame(g, 6, x, y, 1);
                            return;
                        case 3:
                            if (open) {
                                drawFrame(g, 7, x, y, 3);
                                return;
                            }
                            drawFrame(g, 6, x, y, 4);
                            return;
                        default:
                            break;
                    }
                }
                return;
            }
            case 1: {
                int kind = cell >> 2 & 0xf;
                int overlay = cell >> 6 & 0x1f;
                drawGroundTile(g, x, y, kind, col, row);
                if (overlay > 0) {
                    int frame = overlay - 2;
                    if (frame >= 12) {
                        drawFrame(g, 62 + debugLevel, x, y, frame - 12);
                        return;
                    }
                    drawFrame(g, 61, x, y, frame + 1);
                }
                return;
            }
            case 2: {
                int kind = cell >> 2 & 0xf;
                int overlay = cell >> 6 & 0x1f;
                int item = cell >> 11 & 0x1f;
                drawGroundTile(g, x, y, kind, col, row);
                drawFrame(g, 10, x, y, overlay);
                if (item > 0) {
                    if (overlay != 23 && overlay != 26) {
                        int offsetX = 0;
                        int offsetY = 0;
                        switch (getFacing(cell)) {
                            case 1:
                                offsetY = -12;
                                break;
                            case 2:
                                offsetX = -4;
                                break;
                            case 3:
                                offsetX = 5;
                                break;
                            default:
                                break;
                        }
                        drawFrame(g, 60, x + offsetX, y + offsetY, item - 1);
                    }
                    return;
                }
                if (overlay == 24) {
                    int base = getCellIndex(cell);
                    for (int i = 0; i < 4; i++) {
                        if (!isBlocked(base + i)) {
                            drawFrame(g, 11, x, y, i);
                        }
                    }
                    return;
                }
                if (overlay == 25) {
                    int base = getCellIndex(cell);
                    for (int i = 4; i < 8; i++) {
                        if (!isBlocked(base + i - 5)) {
                            drawFrame(g, 11, x, y, i);
                        }
                    }
                }
                return;
            }
            case 3: {
                int kind = cell >> 2 & 0xf;
                int index = getCellIndex(cell);
                boolean open = testBit(blockedTiles, index);
                boolean marked = hasMarker(index);
                switch (kind) {
                    case 0:
                        if (open) {
                            drawFrame(g, 9, x - 32, y + 16, 0);
                            drawFrame(g, 9, x, y, 3);
                            drawFrame(g, 9, x, y, 4);
                            return;
                        }
                        drawFrame(g, 8, x - 32, y + 16, 0);
                        if (marked) {
                            drawFrame(g, 17, x + 16, y, 0);
                            return;
                        }
                        break;
                    case 1:
                        if (open) {
                            drawFrame(g, 9, x - 32, y + 16, 0);
                            return;
                        }
                        drawFrame(g, 8, x - 32, y + 16, 0);
                        drawFrame(g, 8, x, y, 3);
                        drawFrame(g, 8, x, y, 4);
                        if (marked) {
                            drawFrame(g, 17, x + 16, y - 32, 0);
                        }
                        break;
                    case 2:
                        if (open) {
                            drawFrame(g, 6, x, y, 0);
                            drawFrame(g, 7, x, y, 2);
                            return;
                        }
                        drawFrame(g, 6, x, y, 0);
                        drawFrame(g, 6, x, y, 2);
                        if (marked) {
                            drawFrame(g, 17, x + 32, y, 0);
                            return;
                        }
                        break;
                    case 3:
                        if (open) {
                            drawFrame(g, 7, x, y, 0);
                            drawFrame(g, 7, x, y, 4);
                            return;
                        }
                        drawFrame(g, 6, x, y, 0);
                        drawFrame(g, 6, x, y, 3);
                        if (marked) {
                            drawFrame(g, 17, x, y, 0);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static boolean isOutsideView(int col, int row) {
        return row < areaY || col < areaX || row >= areaY + blockRows || col >= areaX + actionCode;
    }

    private static boolean inBounds(int col, int row) {
        return col >= 0 && col < mapWidth && row >= 0 && row < mapHeight;
    }

    private static int toIndex(int col, int row) {
        return row * mapWidth + col;
    }

    private static void resetSlots() {
        for (int slot = 0; slot < 38; slot++) {
            unitTypes[slot] = -1;
        }
        battleRound = 0;
        activeSlotCount = 0;
    }

    private static int addUnit(byte type, int col, int row) {
        int slot;
        if (type == 0) {
            slot = addUnitAt(type, col, row, 0, 0, 0, 0);
            if (isGameOver()) {
                addUnitAt((byte) 8, col + 1, row, 8, 0, 0, 0);
                activeUnit = -1;
            } else {
                activeUnit = addUnitAt((byte) 5, col + 1, row, 0, 0, 0, 0);
            }
        } else {
            slot = addUnitAtTile(type, col, row + 1, 0, 0, 0, 0);
            if (type == 1) {
                if (isGameOver()) {
                    firstUnit = slot;
                }
                int bonus = bonusLeft++;
                unitSprite[slot] = (byte) bonus;
            } else if (type == 2) {
                setSlotType(slot, 4);
            }
        }
        unitState[slot] = 0;
        return slot;
    }

    private static int addUnitAt(byte type, int col, int row, int flags, int state, int aux1, int aux2) {
        // centre of the cell in 16.16 fixed point
        return allocSlot(type, (col << 16) + 32768, (row << 16) + 32768, flags, 0, 0, 0);
    }

    private static int addUnitAtTile(byte type, int col, int row, int flags, int state, int aux1, int aux2) {
        return allocSlot(type, fromBlock(col), fromBlock(row), 0, 0, 0, 0);
    }

    private static int allocSlot(byte type, int x, int y, int flags, int state, int aux1, int aux2) {
        int slot = -1;
        for (int candidate = battleRound; candidate < 38; candidate++) {
            if (unitTypes[candidate] == -1) {
                slot = candidate;
                battleRound = candidate + 1;
                break;
            }
        }
        if (slot == -1) {
            return -1;
        }
        unitTypes[slot] = type;
        unitX[slot] = x;
        unitY[slot] = y;
        slotFlags[slot] = flags;
        unitState[slot] = state;
        slotAux1[slot] = aux1;
        slotAux2[slot] = aux2;
        if (isUnitType(type)) {
            lastActedTick[slot] = slotMaxHealth(slot) == -1 ? -1 : clock.getTime();
        } else {
            lastActedTick[slot] = defaultBrain;
        }
        itemCounts2[activeSlotCount] = slot;
        aimAngles[slot] = activeSlotCount;
        activeSlotCount++;
        sortSlot(slot);
        return slot;
    }

    private static void freeSlot(int slot) {
        if (slot < battleRound) {
            battleRound = slot;
        }
        unitTypes[slot] = -1;
        activeSlotCount--;
        int pos;
        for (pos = aimAngles[slot]; pos < activeSlotCount; pos++) {
            itemCounts2[pos] = itemCounts2[pos + 1];
            aimAngles[itemCounts2[pos]] = pos;
        }
        itemCounts2[pos] = -1;
    }

    private static int slotMaxHealth(int slot) {
        if (isUnitType(unitTypes[slot])) {
            switch (unitTypes[slot]) {
                case 16:
                    return 700;
                case 17:
                    return 400;
                case 18:
                    return 2500;
                default:
                    break;
            }
        }
        return -1;
    }

    private static int slotGroup(int slot) {
        return unitSprite[slot];
    }

    private static boolean isUnitType(int type) {
        return type >= 16;
    }

    // keeps the draw order sorted by y: moves the slot up or down until its neighbours are in order
    private static void sortSlot(int slot) {
        int start = aimAngles[slot];
        int pos = start;
        int y = unitY[itemCounts2[start]];
        int moved = itemCounts2[start];
        for (; pos > 0 && y < unitY[itemCounts2[pos - 1]]; pos--) {
            itemCounts2[pos] = itemCounts2[pos - 1];
            aimAngles[itemCounts2[pos]] = pos;
        }
        if (pos != start) {
            itemCounts2[pos] = moved;
            aimAngles[moved] = pos;
            return;
        }
        for (; pos < activeSlotCount - 1 && y > unitY[itemCounts2[pos + 1]]; pos++) {
            itemCounts2[pos] = itemCounts2[pos + 1];
            aimAngles[itemCounts2[pos]] = pos;
        }
        if (pos != start) {
            itemCounts2[pos] = moved;
            aimAngles[moved] = pos;
        }
    }

    private static int findNearby(int slot, int typeMask) {
        return collectNearby(slot, typeMask, getSlotWidth(unitTypes[slot]), getSlotHeight(unitTypes[slot]), false);
    }

    private static int collectNearby(int slot, int typeMask, int width, int height, boolean nearestOnly) {
        int x = unitX[slot];
        int y = unitY[slot];
        int nearest = 0;
        int count = 0;
        int start = aimAngles[slot];
        int pos = start;
        while (--pos >= 0) {
            int other = itemCounts2[pos];
            if (other == slot || (typeMask & 1 << unitTypes[other]) == 0) {
                continue;
            }
            int dy = y - unitY[other];
            if (dy >= 65536) {
                break;
            }
            int dx = absValue(unitX[other] - x);
            if (dx < 65536) {
                int reachX = width + getSlotWidth(unitTypes[other]);
                int reachY = height + getSlotHeight(unitTypes[other]);
                if (dx < reachX && dy < reachY) {
                    bulletCounts[count++] = other;
                }
            }
        }
        for (pos = start; pos < activeSlotCount; pos++) {
            int other = itemCounts2[pos];
            if (other != slot && (typeMask & 1 << unitTypes[other]) != 0) {
                int dy = unitY[other] - y;
                if (dy >= 65536) {
                    break;
                }
                int dx = absValue(unitX[other] - x);
                if (dx < 65536) {
                    int reachX = width + getSlotWidth(unitTypes[other]);
                    int reachY = height + getSlotHeight(unitTypes[other]);
                    if (dx < reachX && dy < reachY) {
                        bulletCounts[count++] = other;
                    }
                }
            }
        }
        if (nearest != 0 && count > 0) {
            int best = Integer.MAX_VALUE;
            int i = count;
            while (--i >= 0) {
                int other = bulletCounts[i];
                int dx = unitX[slot] - unitX[other];
                int dy = unitY[slot] - unitY[other];
                int distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    bulletCounts[0] = other;
                }
            }
            return 1;
        }
        return count;
    }

    private static void drawPending() {
        Graphics g = screenGraphics;
        saveClip(g);
        int camX = cameraX2;
        int camY = cameraY;
        for (int i = dirtyCount - 1; i >= 0; i--) {
            int index = blockCounts[i];
            int cell = tileGrid[index];
            int col = index % mapWidth;
            int row = index / mapWidth;
            int x = (col << 5) - camX;
            int y = (row << 5) - camY;
            setClipRect(g, x, y - 32, 32, 32);
            drawCellTile(g, cell, col, row, x, y);
        }
        dirtyCount = 0;
        restoreClip(g);
    }

    private static int getSlotWidth(int type) {
        switch (type) {
            case 1:
                return 32768;
            case 2:
                return 16384;
            default:
                return 25942;
        }
    }

    private static int getSlotHeight(int type) {
        switch (type) {
            case 1:
                return 32768;
            case 2:
                return 16384;
            case 4:
                return 8192;
            default:
                return 16384;
        }
    }

    private static int getSlotType(int slot) {
        return slotFlags[slot] & 15;
    }

    private static void setSlotType(int slot, int type) {
        slotFlags[slot] &= ~15;
        slotFlags[slot] |= type;
    }

    private static int getSlotState(int slot) {
        return unitState[slot];
    }

    private static void setSlotState(int slot, int state) {
        unitState[slot] = state;
    }

    private static int getSlotX(int slot) {
        return slotAux1[slot];
    }

    private static void setSlotX(int slot, int value) {
        slotAux1[slot] = value;
    }

    private static int getSlotY(int slot) {
        return slotAux2[slot];
    }

    private static void setSlotY(int slot, int value) {
        slotAux2[slot] = value;
    }

    private static boolean isSlotIdle(int slot) {
        return unitState[slot] == 0;
    }

    private static void appendChars(StringBuffer buffer, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            buffer.append(chars[i]);
        }
    }

    private static void pickRandom(boolean high) {
        int base = 0;
        if (high) {
            base = 3;
        }
        int pick;
        // only events 0 and 3 are accepted
        do {
            pick = base + randomBelow(1);
        } while ((1 << pick & 9) == 0);
        queueEvent(pick + 0, 100);
    }

    private void handleKey() {
        int action = getMappedValue(actionCodes[currentPhase]);
        if (action == 28) {
            dirtyFlag2 = true;
            markDirty(false);
            return;
        }
        if (action == 27) {
            showResult();
            return;
        }
        if (action == 29) {
            dirtyFlag2 = true;
            setGroupEnabled(!flags[0], 0);
            markDirty(false);
        }
    }

    private static void showResult() {
        dirtyFlag2 = true;
        setGroupEnabled(!hasActiveLayer(), 0);
        markDirty(false);
    }
}
