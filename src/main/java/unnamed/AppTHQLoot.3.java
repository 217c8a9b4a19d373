package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot
extends MIDlet
implements Runnable {
    static int loadBudget = 60;
    private static GameCanvas gameCanvas;
    static AppTHQLoot instance;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameTicks;
    private static int lastInputX;
    private static int frameTick;
    protected static final Object[] slotObjects = new Object[34];
    private static EntityHandler[] entityHandlers = new EntityHandler[34];
    private static boolean[] flags = new boolean[]{true, false, false};
    private static boolean settingsDirty;
    private static int[] settingValues = new int[]{3, 0, 0};
    private static int[] settingIndices = new int[]{-1, -1, -1};
    private static String[] stringTable = new String[337];
    private static int counter;
    private static int[] counters;
    private static byte[] buffer2;
    private static DataInputStream dataStream;
    private static byte[] activeBytes;
    private static byte[] npcData;
    private static int imageIndex;
    private static int mode;
    private static int[] keyMasks;
    private static int pendingCount;
    private static int scrollOffset;
    private static boolean isPaused;
    private static boolean isGameOver;
    private static boolean isLoaded;
    private static boolean finished;
    private static boolean isMuted;
    private static boolean firePressed;
    private static long startTime;
    private static short[][] frameData;
    private static Image[] images;
    private static byte[] animFrames;
    private static int cameraX3;
    private static boolean cameraLocked;
    private static Font[] fonts;
    private static char[] charBuffer;
    private static int baseX;
    private static int baseY;
    private static int cellRow;
    private static int comboTimer;
    private static int dialogTarget;
    private static int sceneIndex;
    private static boolean flagT;
    private static int dragOffset;
    private static int energy;
    private static int gold;
    private static int cameraX2;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileGrid;
    private static byte[] blockedMask;
    private static int[] blockedTiles;
    private static byte[] cellLevels;
    private static int[] itemIndex2;
    private static boolean paused;
    private static Graphics backBuffer;
    private static int lootWidth;
    private static int lootHeight;
    private static byte[] unitTypes;
    private static byte menuKind;
    private static byte animStep;
    private static int[] queueItems;
    private static int queueSize;
    private static byte currentDirection;
    private static boolean flagE;
    private static int bonusLeft;
    private static int activeUnit2;
    private static int bufferSize;
    private static int dialogIndex;
    private static Clock clock;
    static int debugLevel;
    private static Image logoImage;

    private static int countBits(int n) {
        int bits = 0;
        int n2 = n;
        while (n2 != 0) {
            // n & -n isolates the lowest set bit, which is then cleared. The loop runs once per
            // set bit; for example, 11 (1011 in binary) gives 3.
            int lsb = n2 & -n2;
            n2 &= ~lsb;
            bits++;
        }
        return bits;
    }

    /**
     * Only single-bit directions are mapped (1, 2, 4, 8 map to 0-3). Any other value gives -1.
     */
    private static int bitIndex(int n) {
        int idx = -1;
        switch (n) {
            case 1: {
                idx = 0;
                break;
            }
            case 2: {
                idx = 1;
                break;
            }
            case 4: {
                idx = 2;
                break;
            }
            case 8: {
                idx = 3;
            }
        }
        return idx;
    }

    private static int deltaX(int direction) {
        // Direction bits: 2 is +x and 8 is -x. If both are set, they cancel to 0.
        return ((direction & 2) >> 1) - ((direction & 8) >> 3);
    }

    private static int deltaY(int direction) {
        // Direction bits: 4 is +y and 1 is -y. For example, direction 5 gives 0.
        return ((direction & 4) >> 2) - (direction & 1);
    }

    /**
     * Each single-bit direction maps to the bit on the opposite side; any combined or zero
     * direction gives 0.
     */
    private static int oppositeDir(int direction) {
        int opposite = 0;
        switch (direction) {
            case 1: {
                opposite = 4;
                break;
            }
            case 2: {
                opposite = 8;
                break;
            }
            case 4: {
                opposite = 1;
                break;
            }
            case 8: {
                opposite = 2;
            }
        }
        return opposite;
    }

    private static boolean loadNpc(int fileId) {
        return loadStage(readEntry(fileId), null);
    }

    private static boolean loadStage(byte[] labels, int[] names) {
        boolean allLabelsReady;
        boolean readyForRuntime;
        // counter is the load phase: 1 sets up stages, 2 picks the images and slots to load, 3
        // loads within a time budget, and 0 means idle. Calling with counter 0 starts a new load.
        if (counter == 0) {
            counters[0] = 1;
            counters[1] = 0;
            counter = 1;
        }
        npcData = new byte[labels.length];
        for (int i2 = 0; i2 < labels.length; ++i2) {
            npcData[i2] = labels[i2];
        }
        mergeFlags(3, labels);
        allLabelsReady = false;
        // If any handler already reports itself ready, the whole staged load is skipped for this
        // call.
        for (int i = 0; !allLabelsReady && i < 34; ++i) {
            if (entityHandlers[i] == null || !entityHandlers[i].isReady(true)) continue;
            allLabelsReady = true;
        }
        readyForRuntime = false;
        if (!allLabelsReady) {
            int i3;
            long now = Clock.now();
            if (counter == 1) {
                startTime = now;
                loadRecords(labels);
                int n = 0;
                while (n < 8) {
                    if (mergeFlags(decodeValue(9, n, 0), npcData)) {
                        ++pendingCount;
                    }
                    ++n;
                }
                // When no stage applies, both the step flag and the muted flag start as true, so
                // the phase 3 loop does not run any stage work.
                firePressed = isMuted = pendingCount == 0;
                if (!isMuted) {
                    counters[0] = pendingCount;
                }
                counter = 2;
            } else if (counter == 2) {
                activeBytes = labels;
                if (names != null) {
                    if (keyMasks == null || keyMasks.length != names.length) {
                        keyMasks = new int[names.length];
                    }
                    System.arraycopy(names, 0, keyMasks, 0, names.length);
                } else {
                    keyMasks = null;
                }
                if (isMuted) {
                    counters[0] = 0;
                }
                int i5 = 0;
                for (i3 = 0; i3 < cameraX3; ++i3) {
                    animFrames[i3] = 0;
                }
                for (i3 = 0; i3 < 79; ++i3) {
                    if (frameData[i3] != null) {
                        int key = i3;
                        boolean shouldLoad = mergeFlags(decodeValue(6, key, 0), labels);
                        if (!shouldLoad && keyMasks != null) {
                            for (int m = keyMasks.length - 1; m >= 0; --m) {
                                if (keyMasks[m] == key) {
                                    shouldLoad = true;
                                    break;
                                }
                            }
                        }
                        if (shouldLoad) {
                            int frameCount = frameCountOf(i3);
                            short[] frame = frameData[i3];
                            int frameIndex = 0;
                            while (frameIndex < frameCount) {
                                int imageIndex = frameImageIndex(frame, frameIndex);
                                animFrames[imageIndex] = 1;
                                ++frameIndex;
                            }
                        }
                    }
                }
                // Images not marked for this scene are dropped. i5 counts the marked images that
                // still need loading.
                for (i3 = 0; i3 < cameraX3; ++i3) {
                    if (animFrames[i3] == 0) {
                        images[i3] = null;
                        continue;
                    }
                    if (images[i3] != null) continue;
                    ++i5;
                }
                imageIndex = 0;
                cameraLocked = true;
                isLoaded = i5 == 0;
                int active = 0;
                for (i3 = 0; i3 < 34; ++i3) {
                    boolean has = hasData(i3);
                    if (has) {
                        ++active;
                    }
                    if (has) continue;
                    slotObjects[i3] = null;
                    if (entityHandlers[i3] == null) continue;
                    entityHandlers[i3].release();
                    entityHandlers[i3] = null;
                }
                finished = active == 0;
                int remaining = pendingStringCount();
                isGameOver = remaining == 0;
                int n = i5 + active + remaining;
                counters[0] += n;
                // Use 100 as the progress total when nothing needs loading, so the progress ratio
                // never divides by zero.
                if (counters[0] == 0) {
                    counters[0] = 100;
                }
                counter = 3;
            } else if (!isGameOver || !isLoaded || !finished || !isMuted) {
                int budget = loadBudget;
                boolean progressed = false;
                // Each sub-task is done in turn in one call, and the loop repeats until every task
                // reports done or loadBudget milliseconds have passed since now.
                do {
                    if (!firePressed) {
                        firePressed = loadStep(true);
                        if (pendingCount == 0) {
                            isMuted = true;
                        }
                        progressed = true;
                        continue;
                    }
                    if (!isLoaded) {
                        isLoaded = finishLoading();
                        progressed = true;
                        continue;
                    }
                    if (!finished) {
                        if (dataStream == null) {
                            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(AppTHQLoot.resourcePath("/audio")));
                            mode = 0;
                            imageIndex = 0;
                        }
                        finished = AppTHQLoot.advanceLoad();
                        progressed = true;
                        continue;
                    }
                    if (!isGameOver) {
                        AppTHQLoot.openStringStream();
                        isGameOver = loadNextStrings();
                        progressed = true;
                        continue;
                    }
                    if (isMuted) {
                        progressed = false;
                        continue;
                    }
                    isMuted = loadStep(false);
                    progressed = true;
                } while (progressed && Clock.now() - now < (long)budget);
            } else if (counters[1] < counters[0]) {
                // Once loading is complete, the progress counter catches up based on elapsed time.
                // When it reaches the total, the next branch waits until a full second has passed
                // since the load began.
                counters[1] = (int)((long)counters[1] + (now - startTime) / 10L);
            } else {
                readyForRuntime = now - startTime >= 1000L;
            }
        }
        if (readyForRuntime) {
            counter = 0;
            isPaused = false;
            dialogTarget = 66;
            return true;
        }
        return false;
    }

    /**
     * Reads one block into buffer2. The return value is the number of bytes read, which is 0 on
     * any failure and may be -1 at end of stream.
     */
    private static int readResource(String path) {
        int size;
        int n;
        n = 0;
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
            n = size = in.read(buffer2);
            in.close();
        } catch (Exception exception) {
        }
        return n;
    }

    /**
     * The file is a list of entries, each with an unsigned-short length before it, and the list
     * ends at a length of 0. The return value is the length of the requested entry, or 0 if the
     * list ends first or reading fails.
     */
    private static int readResourceEntry(String path, int entry, boolean decode) {
        int n;
        n = 0;
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
            int size = in.readUnsignedShort();
            n = size;
            int i = 0;
            // Stop at the zero-length terminator; the requested entry was not found.
            while (size > 0) {
                if (i == entry) {
                    in.readFully(buffer2, 0, size);
                    break;
                }
                in.skipBytes(size);
                n = size = in.readUnsignedShort();
                ++i;
            }
            in.close();
        } catch (Exception exception) {
        }
        return n;
    }

    private static int readChunk(DataInputStream in, byte[] buf, int len, int maxLength) throws IOException {
        in.readFully(buf, len, maxLength);
        return maxLength;
    }

    /**
     * Every flags array is assumed to have at least 5 bytes. The entry's own bytes are overwritten
     * with the AND result, and the method returns true at the first common bit.
     */
    private static boolean mergeFlags(int bits, byte[] onto) {
        if (onto == null) {
            return false;
        }
        byte[] flags = readEntry(bits);
        int i = 0;
        while (i < 5) {
            if ((flags[i] = (byte)(flags[i] & onto[i])) != 0) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Turns on the flags of entry bits in dst in place and returns the same array.
     */
    private static byte[] orFlags(byte[] dst, int bits) {
        byte[] src = readEntry(bits);
        byte[] out = dst;
        int i = 0;
        while (i < 5) {
            out[i] = (byte)(out[i] | src[i]);
            ++i;
        }
        return out;
    }

    private static boolean loadStep(boolean limited) {
        for (int i = scrollOffset; i < 8; ++i) {
            scrollOffset = i;
            // Stages whose flag entry shares no bit with npcData are skipped.
            if (!mergeFlags(decodeValue(9, i, 0), npcData)) continue;
            boolean locked;
            if (!limited) {
                locked = true;
                switch (i) {
                    case 4: {
                        int lastLevel;
                        // Each level file holds three entries. levelSeed is split into a file
                        // number and an entry within that file; for example, seed 7 reads
                        // /levels2, entry 1. The final level always forces seed 12, which is
                        // /levels4, entry 0.
                        int levelSeed = debugLevel * 3 + cellRow;
                        if (AppTHQLoot.isFinalLevel()) {
                            levelSeed = 12;
                        }
                        lastLevel = levelSeed / 3;
                        AppTHQLoot.readResourceEntry(AppTHQLoot.resourcePath("/levels" + lastLevel), levelSeed - lastLevel * 3, false);
                        int pointer = 0;
                        AppTHQLoot.mapWidth = AppTHQLoot.buffer2[pointer++] & 0xFF;
                        AppTHQLoot.mapHeight = AppTHQLoot.buffer2[pointer++] & 0xFF;
                        // Map size is in tiles. Shifting by 5 and then 11 turns it into 32-pixel
                        // tiles in fixed point with 11 fraction bits.
                        lootWidth = AppTHQLoot.mapWidth << 5 << 11;
                        lootHeight = AppTHQLoot.mapHeight << 5 << 11;
                        resetSlots();
                        int mapTiles = AppTHQLoot.mapWidth * AppTHQLoot.mapHeight;
                        int wallLayer = 0;
                        while (wallLayer < 2) {
                            blockedTiles[wallLayer] = 0;
                            ++wallLayer;
                        }
                        wallLayer = 0;
                        while (wallLayer < itemIndex2.length) {
                            itemIndex2[wallLayer] = 0;
                            ++wallLayer;
                        }
                        bonusLeft = 0;
                        int mapY = 0;
                        int mapX = 0;
                        int tileIndex = 0;
                        int cellSeq = 1;
                        int posSeq = 0;
                        int rng = getNextCost();
                        queueSize = 0;
                        while (tileIndex < mapTiles) {
                            int wallTile = AppTHQLoot.buffer2[pointer++] & 0xFF;
                            int floorTile = AppTHQLoot.buffer2[pointer++] & 0xFF;
                            int floorInfo = AppTHQLoot.buffer2[pointer++] & 0xFF;
                            byte effectTile = AppTHQLoot.buffer2[pointer++];
                            int tileLayer = 0;
                            int tileType = 0;
                            int tileState = 0;
                            int npcSeq = 0;
                            int p = 0;
                            int levels = 0;
                            int tileDir = 0;
                            if (wallTile >= 17 && wallTile <= 31) {
                                tileLayer = 0;
                                tileType = wallTile - 17 + 1;
                                levels = 4;
                                if (floorTile > 0) {
                                    if (floorTile >= 66 && floorTile <= 69) {
                                        int lightY = mapY;
                                        int lightX = mapX;
                                        switch (floorTile) {
                                            case 66: {
                                                ++lightY;
                                                break;
                                            }
                                            case 67: {
                                                ++lightX;
                                                break;
                                            }
                                            case 68: {
                                                --lightX;
                                                break;
                                            }
                                            case 69: {
                                                lightY -= 3;
                                            }
                                        }
                                        // v & (-v >> 31) clamps v to zero from below
                                        int fromX = mapX - 5;
                                        // Clamp the left edge of the light window to column 0: the
                                        // mask is zero when fromX is negative and all ones
                                        // otherwise. For example, mapX 3 gives fromX -2 and startX
                                        // 0, while mapX 8 gives startX 3.
                                        int startX = fromX & -fromX >> 31;
                                        int fromY = mapY - 5;
                                        int startY = fromY & -fromY >> 31;
                                        int endX = min(mapWidth, mapX + 5);
                                        int endY = min(mapHeight, mapY + 5);
                                        int tileOffset = startY * mapWidth;
                                        int max = isqrt(128);
                                        int yy = startY;
                                        while (yy < endY) {
                                            int xx = startX;
                                            while (xx < endX) {
                                                // Squared distances are shifted left by 2 before the
                                                // square root, so d comes out in half-tile units.
                                                // This matches max, which is isqrt(128): a light
                                                // reaches about 5.6 tiles, or 11 half-tiles, about 8
                                                // tiles before the shift.
                                                int d = isqrt((lightY - yy) * (lightY - yy) + (lightX - xx) * (lightX - xx) << 2);
                                                if (d <= max) {
                                                    int c = max - d;
                                                    // The falloff is quadratic in c = max - d and scaled
                                                    // to 0..64. At d = 0 it gives 64, and at d = max it
                                                    // gives 0. Three times this is added per light, and
                                                    // the next line caps the sum at 255, so overlapping
                                                    // lights saturate instead of overflowing.
                                                    int strength = (max - (max - c * c / max) << 6) / max;
                                                    itemIndex2[tileOffset + xx] += strength * 3;
                                                    itemIndex2[tileOffset + xx] = AppTHQLoot.min(255, itemIndex2[tileOffset + xx]);
                                                }
                                                ++xx;
                                            }
                                            tileOffset += mapWidth;
                                            ++yy;
                                        }
                                    } else if (floorTile >= 70 && floorTile <= 72) {
                                        tileState = floorTile - 70 + 5;
                                    } else {
                                        boolean visited = false;
                                        if (AppTHQLoot.isFirstRun()) {
                                            visited = AppTHQLoot.isCellVisited(debugLevel, cellRow, cellSeq);
                                        }
                                        tileState = floorTile - 110 + 1;
                                        if (!visited) {
                                            tileDir = cellSeq;
                                            p = 1;
                                        }
                                        ++cellSeq;
                                    }
                                }
                                if (mapY > 0) {
                                    int above = tileGrid[tileIndex - mapWidth];
                                    // Bits 0-1 equal to 3 mark a layer-3 tile. Bits 2-5 plus 32
                                    // recover its wall id, so 33 means the tile above is the
                                    // second half of a vertical pair. Its cell index is copied so
                                    // both halves share one tileDir.
                                    if ((above & 3) == 3 && (above >> 2 & 0xF) + 32 == 33) {
                                        tileDir = getCellIndex(above);
                                        npcSeq = (above >> 2 & 0xF) + 1;
                                    }
                                }
                                if (mapX > 0) {
                                    int left = tileGrid[tileIndex - 1];
                                    // Same rule for a horizontal pair: wall id 35 to the left
                                    // carries its cell index over to this tile.
                                    if ((left & 3) == 3 && (left >> 2 & 0xF) + 32 == 35) {
                                        tileDir = getCellIndex(left);
                                        npcSeq = (left >> 2 & 0xF) + 1;
                                    }
                                }
                            } else if (wallTile >= 1 && wallTile <= 16) {
                                tileType = wallTile - 1;
                                tileLayer = 1;
                                if (floorInfo == 114) {
                                    if (AppTHQLoot.isFirstRun()) {
                                        dialogIndex = spawnUnit((byte)4, mapX, mapY, 0, 0, 0, 0);
                                        flagE = !AppTHQLoot.isCellVisited(debugLevel, cellRow, 0x1FF);
                                    }
                                } else if (floorTile >= 36 && floorTile <= 58) {
                                    tileLayer = 2;
                                    tileState = floorTile - 36;
                                    if (floorTile >= 45 && floorTile <= 47) {
                                        levels = 1;
                                    } else if (floorTile >= 48 && floorTile <= 50) {
                                        levels = 2;
                                    } else if (floorTile >= 51 && floorTile <= 53) {
                                        levels = 3;
                                    } else {
                                        levels = 4;
                                    }
                                    if (floorInfo > 0) {
                                        boolean visited = false;
                                        if (AppTHQLoot.isFirstRun()) {
                                            visited = AppTHQLoot.isCellVisited(debugLevel, cellRow, cellSeq);
                                        }
                                        if (visited) {
                                            npcSeq = AppTHQLoot.itemStateOf(floorInfo) + 1;
                                        } else {
                                            npcSeq = floorInfo - 94 + 1;
                                            tileDir = cellSeq;
                                        }
                                        ++cellSeq;
                                    }
                                } else if (floorTile >= 60 && floorTile <= 61) {
                                    tileLayer = 2;
                                    tileState = floorTile - 36;
                                    levels = 4;
                                    p = 1;
                                    tileDir = cellSeq;
                                    if (floorTile == 60) {
                                        // These multi-cell pieces use several consecutive cell
                                        // sequence numbers: 4 for floor 60 and 3 for floor 61.
                                        // This keeps the numbering of later cells in step with the
                                        // visited-cell record.
                                        cellSeq += 4;
                                    } else {
                                        cellSeq += 3;
                                    }
                                } else if (floorTile == 59) {
                                    if (AppTHQLoot.isFirstRun()) {
                                        tileLayer = 2;
                                        levels = 4;
                                        p = 1;
                                        boolean visited = false;
                                        if (AppTHQLoot.isFirstRun()) {
                                            visited = AppTHQLoot.isCellVisited(debugLevel, cellRow, cellSeq);
                                        }
                                        if (visited) {
                                            tileState = 26;
                                        } else {
                                            tileState = floorTile - 36;
                                            tileDir = cellSeq;
                                        }
                                        // Floor 59 uses two cell sequence numbers, but only on a
                                        // first run. Otherwise cellSeq is not advanced for it.
                                        cellSeq += 2;
                                    }
                                } else {
                                    if (floorTile >= 73) {
                                        boolean visited = false;
                                        if (AppTHQLoot.isFirstRun()) {
                                            visited = AppTHQLoot.isCellVisited(debugLevel, cellRow, cellSeq);
                                        }
                                        if (visited) {
                                            if (floorTile >= 73 && floorTile <= 84 || floorTile == 85) {
                                                tileState = 1;
                                            }
                                        } else {
                                            tileDir = cellSeq;
                                            levels = 4;
                                            tileState = floorTile - 73 + 2;
                                            p = 1;
                                        }
                                        ++cellSeq;
                                    }
                                    tileLayer = 1;
                                }
                            } else if (wallTile >= 32 && wallTile <= 35) {
                                tileLayer = 3;
                                tileType = wallTile - 32;
                                levels = 5;
                                p = 1;
                                switch (wallTile) {
                                    case 32: {
                                        tileDir = posSeq;
                                        // Wall 32 starts a vertical pair. It stamps a fresh posSeq
                                        // and group 1 into the tile above, which the partner tile
                                        // (33) on the next row later reads back. Row 0 has no tile
                                        // above, so the level data must not place 32 or 33 there.
                                        tileGrid[tileIndex - mapWidth] = AppTHQLoot.setCellGroup(AppTHQLoot.setCellIndex(tileGrid[tileIndex - mapWidth], posSeq), 1);
                                        ++posSeq;
                                        break;
                                    }
                                    case 33: {
                                        tileDir = AppTHQLoot.getCellIndex(tileGrid[tileIndex - mapWidth]);
                                        break;
                                    }
                                    case 34: {
                                        tileDir = posSeq;
                                        // Wall 34 starts a horizontal pair and stamps the tile to
                                        // its left. Wall 35 reads that stamp back, so it must not
                                        // appear in column 0.
                                        tileGrid[tileIndex - 1] = AppTHQLoot.setCellGroup(AppTHQLoot.setCellIndex(tileGrid[tileIndex - 1], posSeq), 3);
                                        ++posSeq;
                                        break;
                                    }
                                    case 35: {
                                        tileDir = AppTHQLoot.getCellIndex(tileGrid[tileIndex - 1]);
                                    }
                                }
                                if (floorTile >= 115 && floorTile <= 117) {
                                    // Only floor values 115-117 give a nonzero level of 1-3. Any
                                    // other value resets the entry for this tileDir to 0.
                                    cellLevels[tileDir] = (byte)(floorTile - 115 + 1);
                                } else {
                                    cellLevels[tileDir] = 0;
                                }
                            } else {
                                String invalidTile = "Invalid tile on Wall/Floor layer:" + wallTile;
                            }
                            if (isBlockingTile(wallTile) || isBlockingTile(floorTile)) {
                                p = 1;
                            }
                            if (wallTile > 0) {
                                // Packed tile word layout: layer in bits 0-1, type in 2-5, state
                                // in 6-10, npcSeq in 11-15, levels in 16-18, tileDir from bit 19,
                                // and the blocking flag p at bit 28. Each field must stay inside
                                // its width, or it spills into the next field.
                                tileGrid[tileIndex] = tileLayer + (tileType << 2) + (tileState << 6) + (npcSeq << 11) + (levels << 16) + (tileDir << 19) + (p << 28);
                            } else {
                                tileGrid[tileIndex] = 0;
                            }
                            blockedMask[tileIndex] = 0;
                            if (effectTile > 0) {
                                // The low 5 bits pick an event id starting at 118. For example,
                                // effectTile 1 gives 118 (place a unit and scroll to it) and
                                // effectTile 2 gives 119 (queue this tile). Ids 124 and above are
                                // kept in blockedMask instead.
                                int eventId = (effectTile & 0x1F) + 118 - 1;
                                switch (eventId) {
                                    case 118: {
                                        int unitX = mapX << 5 << 11;
                                        int unitY = mapY << 5 << 11;
                                        scrollView(unitX, unitY, 256);
                                        int unit = addUnit((byte)0, mapX, mapY);
                                        AppTHQLoot.setSlotType(unit, 2);
                                        activeUnit2 = unit;
                                        break;
                                    }
                                    case 119: {
                                        queueItems[queueSize++] = tileIndex;
                                        break;
                                    }
                                    case 120: 
                                    case 121: 
                                    case 122: 
                                    case 123: {
                                        if (AppTHQLoot.isFirstRun()) {
                                            // A spawn point with index k (0-3) only produces a
                                            // unit when rng is at least k, so a higher rng fills
                                            // more spawn points. Outside the first run, only
                                            // points 0 and 1 spawn, and only while bonusLeft is
                                            // below 16.
                                            if (rng >= eventId - 120) {
                                                addUnit((byte)1, mapX, mapY);
                                            }
                                            break;
                                        }
                                        if (1 >= eventId - 120 && bonusLeft < 16) {
                                            addUnit((byte)1, mapX, mapY);
                                        }
                                        break;
                                    }
                                }
                                if (eventId >= 124) {
                                    blockedMask[tileIndex] = effectTile;
                                }
                            }
                            ++tileIndex;
                            ++mapX;
                            if (mapX == mapWidth) {
                                mapX = 0;
                                ++mapY;
                            }
                        }
                        dropLoot();
                        paused = true;
                        drawColor(backBuffer, 0);
                        fillRoundedBox(backBuffer, 0, 0, energy, gold);
                        paintDirtyBlocks(cameraX2, cameraY);
                        break;
                    }
                    case 1: {
                        loadRecord("gd");
                        break;
                    }
                    case 2: {
                        saveRecord("gf");
                        saveRecord("gd");
                        break;
                    }
                    case 0: {
                        saveRecord("gd");
                        break;
                    }
                    case 3: {
                        loadRecord("gf");
                        break;
                    }
                    case 5: {
                        AppTHQLoot.resetAll();
                        AppTHQLoot.resetFlags();
                        saveRecord("gf");
                        saveRecord("gd");
                        break;
                    }
                    default: {
                        locked = false;
                        break;
                    }
                    case 6: {
                        logoImage = loadImageFromPath(AppTHQLoot.resourcePath("/splash-thq-outro.png"));
                        break;
                    }
                    case 7: {
                        nextScene();
                    }
                }
            } else {
                locked = false;
            }
            // A locked stage counts toward progress, moves past this stage and returns, so each
            // call does at most one expensive stage.
            if (locked) {
                int[] nArray = counters;
                nArray[1] = nArray[1] + 1;
                ++scrollOffset;
                --pendingCount;
                break;
            }
        }
        // In limited mode, reaching stage 7 ends the pass even while steps remain, because limited
        // passes never lock a step. Otherwise the pass is done only when no pending step remains.
        // scrollOffset is reset so the next call starts again from stage 0.
        boolean done = limited && scrollOffset == 7 ? true : pendingCount == 0;
        if (done) {
            scrollOffset = 0;
        }
        return done;
    }

    private static String resourcePath(String fileName) {
        String p = fileName;
        // Any leading slash is removed and then one is added back, so "x" and "/x" both give "/x".
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        return "/" + p;
    }

    private static void drawFrameAt(Graphics g, int frameIndex, int x, int y) {
        AppTHQLoot.drawFrame(g, frameIndex, x, y, 0);
    }

    private static int frameValue(int frameIndex) {
        // The sixth short of a frame is read unsigned, giving 0 to 65535.
        return frameData[frameIndex][5] & 0xFFFF;
    }
}
