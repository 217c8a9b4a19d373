package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static int gameState;
    protected static final Object[] labelTable = new Object[34];
    private static Actor[] sprites = new Actor[34];
    private static int cameraX;
    private static int cameraY;
    private static int frameCount;
    private static byte[] soundData;
    private static int scoreTotal;
    private static int currentLevel;
    private static long stateStartTime;
    private static int livesLeft;
    private static int timeLeft;
    private static int screenWidth;
    private static int screenHeight;
    private static int bonusScore;
    private static int levelNumber;
    private static int comboCount;
    private static GameFont gameFont;
    private static boolean paused;
    private static int menuIndex;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] tileMap;
    private static byte[] blockedCells;
    private static int[] doorFlags;
    private static byte[] exitTargets;
    private static int[] routeData;
    private static Image backgroundImage;
    private static byte[] entityKind;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entitySpeed;
    private static int[] entityTimers;
    private static int hintIndex;
    private static StringBuffer textBuffer;
    private static boolean soundEnabled;
    private static int[] itemPositions;
    private static int[] lootValue;
    private static int[] lootCount;
    private static int[] collectedFlags;
    private static byte[] entityStates;
    private static byte playerDirection;
    private static byte playerState;
    private static int[] cashValues;
    private static int pickupCount;
    private static int lootRemaining;
    private static int accessLevel;
    private static boolean doorBlocked;
    private static int touchedCell;
    private static int touchCount;
    private static int exitIndex;
    private static byte[] levelData;
    private static int[] directionBuffer;
    private static boolean pickupBlocked;
    private static int hudDirty;
    private static int moveSteps;
    private static String messageTitle;
    private static String messageValue;
    private static int messageTimer;
    private static int safeTimer;
    private static byte[] resourceData;
    private static int bonusFactor;
    private static int tutorialProgress;
    private static int tutorialPickups;
    private static int objectiveIndex;
    private static int objectiveTarget;
    private static int objectiveProgress;
    private static int wrongPickups;
    private static int[] objectiveStart;
    private static int[] objectiveLength;
    private static int missionType;
    private static SoundPlayer soundPlayer;
    private static int nextLevel;
    private static int transitionStep;
    private static int transitionTimer;
    private static char[] charBuffer;
    static int playerCharacter;

    // Positions are fixed point, 65536 units per tile.
    private static void collectAround(int x, int y) {
        collectAt(x, y, true);
        // Side probes sit 32769 units (just over half a tile) left and right of the centre, so
        // each lands in the neighbouring tile column.
        collectAt(x - 32769, y, true);
        collectAt(x + 32769, y, true);
        // Vertical probes reach 49153 units (three quarters of a tile) up and down; only the probe
        // below passes primary = false, so it can collect plain items but not containers or safes.
        collectAt(x, y - 32769 - 16384, true);
        collectAt(x, y + 32769 + 16384, false);
    }

    /**
     * In free mode an item counts as taken if either of the two collection records says so;
     * otherwise only the collectedFlags bit decides.
     */
    private static boolean isPickedUp(int item) {
        if (isFreeMode()) {
            if (!isItemTaken(playerCharacter, levelNumber, item) && !isCollected(item)) {
                return false;
            }
            return true;
        }
        return isBitSet(collectedFlags, item);
    }

    /**
     * Free mode ends when no loot remains; objective mode ends when progress reaches the target
     * exactly, which addLoot keeps from overshooting.
     */
    private static boolean isObjectiveComplete() {
        if (isFreeMode()) {
            if (lootRemaining == 0) {
                return true;
            }
            return false;
        }
        if (objectiveProgress == objectiveTarget) {
            return true;
        }
        return false;
    }

    /**
     * Free mode adds value and count to per-category totals and lowers bonusFactor; objective mode
     * only advances progress when textId falls inside the current objective's text range.
     */
    private static void addLoot(int item, int textId, int category, int amount) {
        if (isFreeMode()) {
            // The value comes from row textId - 181 of table 14, so textId must be at least 181
            // here; 206 is read before being remapped to 173 for the message.
            int value = getTableValue(14, textId - 181, 0);
            if (textId == 206) {
                textId = 173;
            }
            // Categories 173 and 178 carry a per-unit value, so the total scales with amount; e.g.
            // the 2000 passed with textId 206 multiplies the table value by 2000.
            if (category == 178 || category == 173) {
                value *= amount;
            }
            // Categories start at 173, so this turns them into array indexes from 0; a category of
            // -1 from collectItem would give a negative index.
            category -= 173;
            showPickupMessage(textId, value);
            lootValue[category] += value;
            lootCount[category] += amount;
            // bonusFactor drops linearly from 18350 at no pickups to 13107 at 200 (18350 -
            // 200*5243/200), and is pinned at 13107 after that.
            if (++pickupCount > 200) {
                bonusFactor = 13107;
            } else {
                bonusFactor = 18350 - pickupCount * 5243 / 200;
            }
            hudDirty = 1;
            if (item >= 0) {
                markCollected(item);
            }
        } else {
            hudDirty = 1;
            int start = objectiveStart[objectiveIndex];
            int length = objectiveLength[objectiveIndex];
            if (textId >= start && textId < start + length) {
                // Progress is capped at the target, so an amount of 3 cannot push it past the
                // target and the equality test below still fires once.
                objectiveProgress = min(objectiveProgress + amount, objectiveTarget);
                messageTitle = getText(160 + objectiveIndex);
                messageTimer = 15;
                textBuffer.setLength(0);
                textBuffer.append(objectiveProgress);
                textBuffer.append('/');
                textBuffer.append(objectiveTarget);
                messageValue = textBuffer.toString();
                if (objectiveProgress == objectiveTarget) {
                    playSound((byte) 1, 131);
                    completeObjective();
                }
            } else {
                // Pickups outside the current objective's range add 3 to wrongPickups each time.
                wrongPickups += 3;
            }
            if (item >= 0) {
                setBit(collectedFlags, item);
            }
        }
        // Checked after either branch, so in mission 6 the hint appears on the pickup that
        // completes the stage.
        if (missionType == 6 && isStageComplete()) {
            showHint(2, 0);
        }
    }

    /**
     * Maps a tile item type to its message text id and loot category; unknown types give -1 for
     * both.
     */
    private static void collectItem(int item, int itemType) {
        int textId;
        switch (itemType) {
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
                textId = 181;
                break;
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
                textId = 182;
                break;
            case 85:
                textId = 183;
                break;
            case 86:
            case 87:
            case 88:
            case 89:
                textId = 184;
                break;
            case 90:
            case 91:
            case 92:
            case 93:
                textId = 185;
                break;
            case 94:
                textId = 186;
                break;
            case 95:
                textId = 187;
                break;
            case 96:
                textId = 188;
                break;
            case 97:
                textId = 189;
                break;
            case 98:
                textId = 190;
                break;
            case 99:
                textId = 191;
                break;
            case 100:
                textId = 192;
                break;
            case 101:
                textId = 193;
                break;
            case 102:
                textId = 194;
                break;
            case 103:
                textId = 195;
                break;
            case 104:
                textId = 196;
                break;
            case 105:
                textId = 197;
                break;
            case 106:
                textId = 198;
                break;
            case 107:
                textId = 199;
                break;
            case 108:
                textId = 200;
                break;
            case 109:
                textId = 201;
                break;
            case 110:
                textId = 202;
                break;
            case 111:
                textId = 203;
                break;
            case 112:
                textId = 204;
                break;
            case 113:
                textId = 205;
                break;
            default:
                textId = -1;
                break;
        }
        int category;
        switch (itemType) {
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 110:
            case 111:
            case 112:
                category = 175;
                break;
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 113:
                category = 176;
                break;
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
                category = 174;
                break;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
                category = 177;
                break;
            case 107:
            case 108:
            case 109:
                category = 179;
                break;
            default:
                category = -1;
                break;
        }
        int amount = 1;
        // Types 103 and 104 count as three units each.
        if (itemType == 103 || itemType == 104) {
            amount = 3;
        }
        addLoot(item, textId, category, amount);
    }

    private static void showPickupMessage(int textId, int value) {
        messageTitle = getText(textId);
        messageTimer = 15;
        if (value == -1) {
            messageValue = null;
            return;
        }
        messageValue = "" + value;
    }

    /**
     * Collects whatever the tile under (x, y) holds; primary is false only for the probe below the
     * player, which skips type-0 items and the safe slots.
     */
    private static void collectAt(int x, int y, boolean primary) {
        // Negative coordinates are off the map and are ignored before converting to tiles.
        if (x >= 0 && y >= 0) {
            int tileX = toTile(x);
            int tileY = toTile(y);
            if (tileX < mapWidth && tileY < mapHeight) {
                int cell = tileY * mapWidth + tileX;
                int tile = tileMap[cell];
                int shape = tileShape(tile);
                // Partial tiles only count when the point lies on their solid part.
                if (shape == 2) {
                    // 57344 is seven eighths of a tile and 8192 one eighth; 43690 is two thirds of
                    // a tile.
                    if (x % 65536 > 57344) {
                        return;
                    }
                } else if (shape == 3) {
                    if (x % 65536 < 8192) {
                        return;
                    }
                } else if (shape == 1 && y % 65536 > 43690) {
                    return;
                }
                int objectId;
                if ((objectId = tileObjectId(tile)) > 0) {
                    switch (tile & 3) {
                        case 0:
                            if (primary) {
                                // A type-0 tile only yields its item when bits 11..15 are zero;
                                // the item type in bits 6..10 is 1-based, so 1 maps to type 110.
                                if ((tile >> 11 & 0x1f) == 0) {
                                    int itemType;
                                    if ((itemType = tile >> 6 & 0x1f) > 0) {
                                        // The tile is cleared and written back before collecting
                                        // so the same item cannot be picked up twice.
                                        int newTile = withTileType(withTileFlags(tile, 0), itemType);
                                        tileMap[cell] = newTile;
                                        redrawTile(tileX, tileY, true, true);
                                        collectItem(objectId, itemType - 1 + 110);
                                        updateHud(false);
                                    }
                                    return;
                                }
                            }
                            break;
                        case 2:
                            {
                                int kind;
                                // Kinds 60 and 61 are multi-slot containers handled below; 59 and
                                // 62 give nothing here; any other kind yields one item from bits
                                // 11..15 starting at type 94.
                                if ((kind = (tile >> 6 & 0x1f) + 36) != 60 && kind != 61) {
                                    if (kind != 59 && kind != 62) {
                                        int cleared = withTileFlags(tile, 0);
                                        int itemType = (cleared >> 11 & 0x1f) - 1 + 94;
                                        collectItem(objectId, itemType);
                                        updateHud(false);
                                        // The frame is advanced past the item's size so the tile
                                        // shows as emptied.
                                        int newTile = withTileFrame(cleared, getItemSize(itemType) + 1);
                                        tileMap[cell] = newTile;
                                        redrawTile(tileX, tileY, true, true);
                                        // Only pickups inside the top-left 16 by 6 tiles of the
                                        // tutorial count towards tutorialPickups.
                                        if (isTutorial() && tileX <= 15 && tileY <= 5) {
                                            tutorialPickups++;
                                        }
                                        break;
                                    }
                                    return;
                                }
                                if (primary) {
                                    // When safeTimer is not Integer.MAX_VALUE, every still-untaken
                                    // slot is paid out at once: kind 60 has 4 slots using
                                    // cashValues 0..3, the other kind 3 slots using cashValues
                                    // 4..6.
                                    if (safeTimer != Integer.MAX_VALUE) {
                                        int slots;
                                        if (kind == 60) {
                                            slots = 4;
                                        } else {
                                            slots = 3;
                                        }
                                        for (int item = objectId; item < objectId + slots; item++) {
                                            int valueIndex = item - objectId;
                                            if (slots == 3) {
                                                valueIndex += 4;
                                            }
                                            if (!isPickedUp(item)) {
                                                addLoot(item, 207 + playerCharacter, 178, cashValues[valueIndex]);
                                            }
                                        }
                                        // Neighbouring tiles are redrawn too, as the container
                                        // spans more than one tile.
                                        redrawTile(tileX, tileY, true, true);
                                        redrawTile(tileX - 1, tileY, true, true);
                                        redrawTile(tileX + 1, tileY, true, true);
                                    }
                                    // The slot is picked from where the probe sits along the tile:
                                    // hash in 0..31 is shifted by 4 either way and scaled to a
                                    // slot, e.g. hash 20 with 4 slots gives offsets 16 and 24, so
                                    // slots 2 and 3.
                                    int hash = positionHash(x) % 32;
                                    // Three tries, one at hash - 4 and two at hash + 4; the
                                    // isPickedUp check keeps the repeated offset from paying the
                                    // same slot twice.
                                    for (int attempt = 3; attempt > 0; attempt--) {
                                        int offset = 0;
                                        switch (attempt) {
                                            case 1:
                                            case 2:
                                                offset = min(31, hash + 4);
                                                break;
                                            case 3:
                                                offset = max(0, hash - 4);
                                                break;
                                            default:
                                                break;
                                        }
                                        int slots;
                                        if (kind == 60) {
                                            slots = 4;
                                        } else {
                                            slots = 3;
                                        }
                                        int slot = slots * offset / 32;
                                        if (slot >= 0 && slot < slots && !isPickedUp(objectId + slot)) {
                                            int item = objectId + slot;
                                            int valueIndex = slot;
                                            if (slots == 3) {
                                                valueIndex += 4;
                                            }
                                            addLoot(item, 207 + playerCharacter, 178, cashValues[valueIndex]);
                                            redrawTile(tileX, tileY, true, true);
                                            if (slots == 4) {
                                                redrawTile(tileX + 1, tileY, true, true);
                                            }
                                        }
                                    }
                                    return;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
                return;
            }
            return;
        }
    }

    // Drops directions whose path is closed by a locked door; returns the remaining count.
    private static int filterDirections(int count, int entity) {
        int startX = toTile(entityX[entity]);
        int startY = toTile(entityY[entity]);
        int index = 0;
        while (index < count) {
            int direction = directionBuffer[index];
            int cellX = startX;
            int cellY = startY;
            int dx = directionDx(direction);
            int dy = directionDy(direction);
            boolean open = true;
            for (int steps = 5; open && steps > 0; steps--) {
                cellX += dx;
                cellY += dy;
                if (!isInsideMap(cellX, cellY)) {
                    break;
                }
                int cell = cellY * mapWidth + cellX;
                if (blockedCells[cell] != 0) {
                    break;
                }
                int tile = tileMap[cell];
                if ((tile & 3) == 3) {
                    int doorId = tileObjectId(tile);
                    if (!isBitSet(doorFlags, doorId)) {
                        open = false;
                        // A closed direction is removed by moving the last entry into its place;
                        // index is not advanced so the moved entry is tested next.
                        if (index < --count) {
                            directionBuffer[index] = directionBuffer[count];
                        }
                    }
                }
            }
            if (open) {
                index++;
            }
        }
        return count;
    }

    /**
     * Moves the entity by (dx, dy) with a box half a tile wide in each direction; returns true on
     * any collision, and also when the move would leave the map.
     */
    private static boolean moveEntity(int entity, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        int oldX = entityX[entity];
        int oldY = entityY[entity];
        int newX = oldX + dx;
        int newY = oldY + dy;
        // 16384 is a quarter tile, giving a box half a tile on each side.
        int left = newX - 16384;
        int top = newY - 16384;
        int right = newX + 16384;
        int bottom = newY + 16384;
        int rightTile = toTile(right);
        int bottomTile = toTile(bottom);
        byte kind = entityKind[entity];
        if (left >= 0 && top >= 0 && rightTile < mapWidth && bottomTile < mapHeight) {
            boolean hit = false;
            int topTile = toTile(top);
            int leftTile = toTile(left);
            for (int row = topTile; row <= bottomTile; row++) {
                int cell = row * mapWidth + leftTile;
                int column = leftTile;
                while (column <= rightTile) {
                    int tile = tileMap[cell];
                    int shape;
                    if (kind == 2) {
                        int rawShape;
                        // Kind 2 treats raw shape 5 as a full block, while other kinds use
                        // tileShape.
                        shape = (rawShape = tile >> 16 & 7) == 5 ? 4 : rawShape;
                    } else {
                        shape = tileShape(tile);
                    }
                    int minX = 0;
                    int minY = 0;
                    int maxX = 0;
                    int maxY = 0;
                    switch (shape) {
                        case 1:
                            minX = toFixed(column);
                            minY = toFixed(row);
                            maxX = toFixed(column + 1);
                            // 21845 is one third of a tile, so shape 1 is the top third, shape 2
                            // the left two thirds and shape 3 the right two thirds.
                            maxY = toFixed(row) + 21845;
                            break;
                        case 2:
                            minX = toFixed(column);
                            minY = toFixed(row);
                            maxX = toFixed(column) + 43690;
                            maxY = toFixed(row + 1);
                            break;
                        case 3:
                            minX = toFixed(column) + 21845;
                            minY = toFixed(row);
                            maxX = toFixed(column + 1);
                            maxY = toFixed(row + 1);
                            break;
                        case 4:
                            minX = toFixed(column);
                            minY = toFixed(row);
                            maxX = toFixed(column + 1);
                            maxY = toFixed(row + 1);
                            break;
                        default:
                            break;
                    }
                    check: {
                        // Shape 0 leaves an empty box at 0,0 to 0,0, which cannot overlap the
                        // entity box since its left and top are never negative here.
                        if (left < maxX && right > minX && top < maxY && bottom > minY) {
                            switch (kind) {
                                case 0:
                                    // The player only interacts with the first tile it hits in
                                    // this move; later hits just block.
                                    if (!hit) {
                                        boolean blocking;
                                        switch (tile & 3) {
                                            case 1:
                                                {
                                                    int objectId;
                                                    if ((objectId = tileObjectId(tile)) > 0 && !pickupBlocked && !isPlayerBusy()) {
                                                        int required = 0;
                                                        int itemType;
                                                        // Item types 73..84 need three touches on the same
                                                        // cell before pickup; touching a new cell restarts
                                                        // the count and blocks.
                                                        if ((itemType = (tile >> 6 & 0x1f) + 73 - 1) >= 73 && itemType <= 84) {
                                                            required = 3;
                                                        }
                                                        if (touchedCell != cell && required > 0) {
                                                            touchedCell = cell;
                                                            touchCount = 0;
                                                            blocking = true;
                                                            break;
                                                        }
                                                        if (++touchCount >= required && canInteract()) {
                                                            pickUpItem(cell, tile, objectId);
                                                            touchedCell = -1;
                                                            blocking = false;
                                                            break;
                                                        }
                                                    }
                                                    blocking = true;
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    // Kind 59 is turned into tile type 26 and pays 2000
                                                    // units of category 173 through textId 206.
                                                    if (canInteract() && (tile >> 6 & 0x1f) + 36 == 59) {
                                                        int cellX = cell % mapWidth;
                                                        int cellY = cell / mapWidth;
                                                        int objectId = tileObjectId(tile);
                                                        int newTile = withTileType(tile, 26);
                                                        tileMap[cell] = newTile;
                                                        addLoot(objectId, 206, 173, 2000);
                                                        redrawTile(cellX, cellY, true, true);
                                                    }
                                                    blocking = true;
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    int objectId;
                                                    boolean exitDoor = isExitDoor(objectId = tileObjectId(tile));
                                                    // Doors other than exit doors need access level 3;
                                                    // otherwise the player stops and doorBlocked is set.
                                                    if (accessLevel != 3 && !exitDoor) {
                                                        doorBlocked = true;
                                                        entitySpeed[entity] = 0;
                                                        blocking = true;
                                                        break;
                                                    }
                                                    if (exitDoor) {
                                                        if (missionType == 7) {
                                                            stopPlayer();
                                                            openDoor(objectId);
                                                            blocking = false;
                                                            break;
                                                        }
                                                        // In the tutorial the exit stays shut until progress
                                                        // 5, and in mission 1 it is blocked once the stage
                                                        // is complete.
                                                        if (isTutorial() && tutorialProgress < 5 || missionType == 1 && isStageComplete()) {
                                                            blocking = true;
                                                            break;
                                                        }
                                                        exitIndex = objectId;
                                                        prepareExit();
                                                        stateStartTime = 0L;
                                                        // exitTargets holds 0-based targets, so the next
                                                        // level is one higher.
                                                        nextLevel = exitTargets[exitIndex] + 1;
                                                        transitionStep = 0;
                                                        transitionTimer = 0;
                                                        resetTransition();
                                                        stateStartTime = 0L;
                                                        startTransition();
                                                        blocking = true;
                                                        break;
                                                    }
                                                    // Inner doors in the tutorial stay closed until
                                                    // progress 16.
                                                    if (isTutorial() && tutorialProgress < 16) {
                                                        blocking = true;
                                                        break;
                                                    }
                                                    openDoor(objectId);
                                                    blocking = false;
                                                    break;
                                                }
                                            default:
                                                blocking = true;
                                                break;
                                        }
                                        if (!blocking) {
                                            // A door opened or item picked up lets the move
                                            // continue without stopping or pushing back.
                                            break check;
                                        }
                                    }
                                    entitySpeed[entity] = 0;
                                    moveSteps = 0;
                                    break;
                                case 1:
                                    if (!hit) {
                                        if ((tile & 3) == 3) {
                                            // Non-player kind 1 reacts to any door tile it touches
                                            // by entering state 3 with the door's id.
                                            setEntityState(entity, 3, tileObjectId(tile));
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            hit = true;
                            // Push the entity back to the edge of the tile it ran into.
                            if (dx > 0) {
                                newX = minX - 16384;
                            } else if (dx < 0) {
                                newX = maxX + 16384;
                            } else if (dy > 0) {
                                newY = minY - 16384;
                            } else {
                                newY = maxY + 16384;
                            }
                        }
                    }
                    column++;
                    cell++;
                }
            }
            // Positions are written even after a hit, using the pushed-back coordinates.
            entityX[entity] = newX;
            entityY[entity] = newY;
            return hit;
        }
        // Off-map moves are applied only for the player; other kinds stay put but still report a
        // hit.
        if (kind == 0) {
            entityX[entity] = newX;
            entityY[entity] = newY;
            return true;
        }
        return true;
    }

    /**
     * Builds candidate directions from the pattern in the low 5 bits, never offering a direct
     * reversal of the current heading, then acts by the mode in bits 5..7.
     */
    private static void chooseDirection(int entity, int behaviour) {
        if (behaviour == 0) {
            return;
        }
        // Direction values are bit flags 1, 2, 4 and 8; 1 and 4 are treated as opposites, as are 2
        // and 8.
        int mode = behaviour >>> 5 & 7;
        int pattern = (behaviour & 0x1f) + 118 - 1;
        int count = 0;
        int current = getEntityDirection(entity);
        switch (pattern) {
            case 124:
                directionBuffer[count++] = 1;
                break;
            case 125:
                directionBuffer[count++] = 2;
                break;
            case 126:
                directionBuffer[count++] = 4;
                break;
            case 127:
                directionBuffer[count++] = 8;
                break;
            case 128:
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                break;
            case 129:
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                break;
            case 130:
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                break;
            case 131:
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                break;
            case 132:
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                break;
            case 133:
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                break;
            case 134:
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                break;
            case 135:
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                break;
            case 136:
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                break;
            case 137:
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                break;
            case 138:
                if (current != 4) {
                    directionBuffer[count++] = 1;
                }
                if (current != 1) {
                    directionBuffer[count++] = 4;
                }
                if (current != 2) {
                    directionBuffer[count++] = 8;
                }
                if (current != 8) {
                    directionBuffer[count++] = 2;
                }
                break;
            default:
                break;
        }
        switch (mode + 139 - 1) {
            case 141:
                // Mode 141 drops directions closed by locked doors before choosing; it is filtered
                // again below, which removes nothing more.
                count = filterDirections(count, entity);
                break;
            default:
                break;
        }
        // With no candidates the entity turns back the way it came.
        if (count == 0) {
            setEntityDirection(entity, oppositeDirection(current));
            return;
        }
        int pick = randomInt(count);
        switch (mode + 139 - 1) {
            case 139:
                setEntityState(entity, 6, directionBuffer[pick]);
                return;
            case 140:
                // Mode 140 only starts state 5 while loot remains; afterwards it just turns.
                if (lootRemaining > 0) {
                    setEntityState(entity, 5, directionBuffer[pick]);
                    return;
                }
                break;
            case 141:
                count = filterDirections(count, entity);
                break;
            default:
                break;
        }
        if (count == 0) {
            setEntityDirection(entity, oppositeDirection(current));
            return;
        }
        // pick was chosen before the second filter, so it indexes the buffer as it now stands.
        setEntityDirection(entity, directionBuffer[pick]);
    }
}
