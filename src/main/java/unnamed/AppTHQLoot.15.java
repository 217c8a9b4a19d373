package unnamed;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
  private static int stage;
  protected static final Object[] labelTable = new Object[34];
  private static byte[] saveBuffer;
  private static byte[] byteBuffer;
  private static int energy;
  private static int baseX;
  private static int itemIndex;
  private static int bonusTimer;
  private static int blockRows;
  private static int cellRow;
  private static int viewX;
  private static int cameraX;
  private static EffectPool effectPool;
  private static int comboMax;
  private static int comboTimer;
  private static int bonusRow;
  private static int lootRow;
  private static int bestIndex;
  private static int mapWidth;
  private static int mapHeight;
  private static int[] tileGrid;
  private static byte[] tileTriggers;
  private static int[] blocked2;
  private static int[] chestIds;
  private static byte[] unitTypes;
  private static int[] currentDirection;
  private static int[] unitX;
  private static int[] unitY;
  private static int[] unitState;
  private static int[] slotAux1;
  private static int[] slotAux2;
  private static short[] unitSprite;
  private static boolean dirtyFlag;
  private static int[] lastActedTick;
  private static boolean doorOpen;
  private static boolean bossMode2;
  private static boolean dirtyFlag2;
  private static int[] coinsB;
  private static int[] countByType;
  private static byte phase;
  private static int defaultBrain;
  private static boolean soundPlayer;
  private static boolean bonusFlag;
  private static int editStep;
  private static boolean flagE;
  private static int[] pathSteps;
  private static int[] pathLength;
  private static int[] pathIndex;
  private static int[] itemCount;
  private static byte[] attackRange;
  private static int[] palette;
  private static short[] pathCost;
  private static int bonusRight;
  private static int boostA;
  private static int boostB;
  private static int cellA;
  private static int[] pathTarget;
  private static int[] dialogX;
  private static int cellC;
  private static int activeUnit2;
  private static boolean hitFlag;
  private static String currentText2;
  private static int keyCode;
  private static int lastDirection;
  private static boolean isRunning;
  private static boolean blockInput;
  private static int ammo;
  private static boolean autoPlay;
  private static char[] charsA;
  private static SceneData sceneData;
  static int debugLevel;

  // Keeps the first newly pressed direction while it stays held; returns 0 when no direction is held
  private static int resolveDirection(int keys) {
    // Runs at most twice when keys is non-zero: the second pass always finds a pressed bit because
    // keyCode was just cleared.
    do {
      int pressed = keys & ~keyCode;
      keyCode = keys;
      if (pressed != 0) {
        if ((pressed & 1) != 0) {
          lastDirection = 1;
        } else if ((pressed & 4) != 0) {
          lastDirection = 4;
        } else if ((pressed & 2) != 0) {
          lastDirection = 2;
        } else if ((pressed & 8) != 0) {
          lastDirection = 8;
        }
      }
      if ((keys & lastDirection) != 0) {
        return lastDirection;
      }
      // Reached only when the held keys no longer include the remembered direction; clearing
      // keyCode makes every still-held key count as newly pressed on the next pass, so the loop
      // picks a replacement among them in the order 1, 4, 2, 8 and returns 0 only once no key is
      // held.
      lastDirection = 0;
      keyCode = 0;
    } while (keys != 0);
    return 0;
  }

  private static void loot(int unit, boolean dropAll) {
    int remaining = slotAux1[unit];
    if (dropAll) {
      // Counts down through zero inclusive, so dropAll spawns slotAux1[unit] + 1 loot items, e.g.
      // 3 remaining gives 4 drops, before the slot is released.
      while (remaining >= 0) {
        spawnLoot(-1, 206, 173, 100);
        remaining--;
      }
      releaseSlot(unit);
      return;
    }
    spawnLoot(-1, 206, 173, 100);
    // Without dropAll one item drops per call; the slot is released on the call that finds the
    // counter already at zero.
    if (remaining == 0) {
      releaseSlot(unit);
    } else {
      slotAux1[unit] = remaining - 1;
    }
  }

  private static int phaseValue() {
    return (debugLevel * 3) + cellRow;
  }

  private static void beginPlay(int unused) {
    if (flagE) {
      dirtyFlag2 = true;
      flagE = false;
      setBitSet(511);
      awardLoot();
      queueEvent(2, 100);
      if (isFirstRun() && debugLevel == 4) {
        doorOpen = true;
        loadLevelMap();
        editStep = defaultBrain;
        setUnitState(activeUnit2, 0, 0);
        applySelection();
      }
    }
  }

  private static void awardLoot() {
    int bonus = decodeValue(11, phaseValue(), 1);
    coinsB[7] = (coinsB[7] + bonus);
    countByType[7] = (countByType[7] + 1);
    showValue(212 + phaseValue(), bonus);
  }

  // Checks whether the unit can see the player, looking along its facing direction
  private static boolean canMoveUnit(int unit) {
    if (autoPlay) {
      return false;
    }
    boolean suppressed = isFirstRun() ? bossMode2 : blockInput;
    if (bonusFlag || suppressed) {
      return false;
    }
    if (isActiveUnitReady()) {
      switch (ammo) {
      case 1:
      case 6:
        return false;
      default:
      }
    }
    int x = unitX[unit];
    int y = unitY[unit];
    int state = unitState[unit];
    int facing = getSlotType(unit);
    short slot = unitSprite[unit];
    // Vision reaches 14 tiles once the unit is chasing (9), searching (10) or in state 6, or after
    // completion; otherwise 6 tiles.
    int range = !isComplete() && state != 9 && state != 10 && state != 6 ? 6 : 14;
    boolean chasing = state == 9;
    int rangeFixed = fromBlock(range);
    int playerX = unitX[activeUnit2];
    int playerY = unitY[activeUnit2];
    int dx = x - playerX;
    int dy = y - playerY;
    if (cellC > defaultBrain) {
      int nearRange = fromBlock(12);
      if (dx < nearRange && dy < nearRange) {
        itemCount[slot] = 16;
        if (isRunning) {
          playAlert();
        }
        return true;
      }
    }
    // The unit only sees into the half-plane it faces; unless chasing it also needs the player
    // inside the 90-degree cone, i.e. the offset along the facing axis at least as large as the
    // sideways offset.
    switch (facing) {
    case 1:
      if (dy < 0) {
        return false;
      }
      if (!chasing && absValue(dx) > absValue(dy)) {
        return false;
      }
      break;
    case 2:
      if (dx > 0) {
        return false;
      }
      if (!chasing && absValue(dx) < absValue(dy)) {
        return false;
      }
      break;
    case 4:
      if (dy > 0) {
        return false;
      }
      if (!chasing && absValue(dx) > absValue(dy)) {
        return false;
      }
      break;
    case 8:
      if (dx < 0) {
        return false;
      }
      if (!chasing && absValue(dx) < absValue(dy)) {
        return false;
      }
      break;
    default:
      break;
    }
    // Multiplies each pixel offset by its tile offset, so the squared distance is compared in
    // mixed units against rangeFixed * range, which is scaled the same way.
    int distance = (dx * toPixelX(dx)) + (dy * toPixelX(dy));
    if (distance > rangeFixed * range) {
      return false;
    }
    // Sample 16 points between the unit and the player and stop at any tile that blocks the view
    int lastCell = -1;
    for (int step = 16; step > 0; step--) {
      // Shift by 4 divides by 16, so step 16 samples the player's own position and step 1 a point
      // one sixteenth of the way from the unit.
      int sampleX = x - (step * dx >> 4);
      int sampleY = y - (step * dy >> 4);
      int column = toPixelX(sampleX);
      int cell = (toPixelX(sampleY) * mapWidth) + column;
      // Consecutive samples often land in the same cell; each cell is tested once.
      if (cell != lastCell) {
        lastCell = cell;
        int tile = tileGrid[cell];
        boolean blocksView;
        if (tile == 0) {
          blocksView = true;
        } else {
          switch (tile & 3) {
          case 0:
            blocksView = true;
            break;
          case 2:
            int tileType = ((tile >> 6) & 31) + 36;
            blocksView = tileType >= 60 && tileType <= 61;
            break;
          case 3:
            // Door tiles block the view only while their bit in blocked2 is clear.
            blocksView = !testBit(blocked2, tileDoorId(tile));
            break;
          default:
            blocksView = false;
          }
        }
        if (blocksView) {
          return false;
        }
      }
    }
    itemCount[slot] = 16;
    hitFlag = true;
    if (isRunning) {
      playAlert();
    }
    return true;
  }

  private static void setUnitState(int unit, int state, int param) {
    unitState[unit] = state;
    slotAux1[unit] = defaultBrain;
    slotAux2[unit] = param;
  }

  private static boolean canReach(int fromX, int fromY, int toX, int toY, int steps) {
    int col = toPixelX(fromX);
    int row = toPixelX(fromY);
    int targetCol = toPixelX(toX);
    int targetRow = toPixelX(toY);
    // Moves diagonally toward the target, one cell per step, and succeeds as soon as the target
    // cell is reached, before that cell's tile is checked.
    while (steps > 0) {
      if (col < targetCol) {
        col++;
      } else if (col > targetCol) {
        col--;
      }
      if (row < targetRow) {
        row++;
      } else if (row > targetRow) {
        row--;
      }
      if (col == targetCol && row == targetRow) {
        return true;
      }
      int tile = tileGrid[(row * mapWidth) + col];
      switch (tile & 3) {
      case 0:
        return false;
      case 1:
      case 2:
      default:
        break;
      case 3:
        if (!testBit(blocked2, tileDoorId(tile))) {
          return false;
        }
        break;
      }
      steps--;
    }
    return false;
  }

  private static int randomize(int direction) {
    switch (randomBelow(4)) {
    case 0:
      // With randomBelow(4), a quarter of calls rotate one way, a quarter the other, and half keep
      // the direction.
      return rotateBitsRight(direction);
    case 1:
      switch (direction) {
      case 1:
        return 8;
      case 2:
        return 1;
      case 4:
        return 2;
      default:
        return 4;
      }
    default:
      return direction;
    }
  }

  private static void clearCooldowns() {
    for (int i = 0; i < 16; i++) {
      itemCount[i] = 0;
    }
  }

  private static void moveUnit(int unit, int speed) {
    int x = unitX[unit];
    int y = unitY[unit];
    short slot = unitSprite[unit];
    int state = unitState[unit];
    // Only lower-indexed units are checked, so of two overlapping active units only the higher one
    // stops; 65536 is one tile in fixed point.
    for (int other = unit - 1; other >= 0; other--) {
      if (unitTypes[other] == 1) {
        int otherState = unitState[other];
        if (otherState == 9 || otherState == 10 || otherState == 8 || otherState == 11) {
          int otherX = unitX[other];
          int otherY = unitY[other];
          if (absValue(x - otherX) < 65536 && absValue(y - otherY) < 65536) {
            attackRange[slot] = 0;
            return;
          }
        }
      }
    }
    // New path decisions are made only when the unit sits exactly on a tile; between tiles it
    // keeps its current direction.
    if (x % 65536 == 0 && y % 65536 == 0) {
      int pathBase = slot << 6;
      int target;
      // A chasing unit recomputes its path when the stored target no longer equals the first path
      // entry.
      if (state == 9 && (target = pathTarget[slot] & 0xFFFF) != pathSteps[pathBase]) {
        pathCheckUnit(unit, target >> 8, target & 255);
      }
      int index = pathIndex[slot];
      // An exhausted path ends state 11 by firing the trigger under the unit, and ends any other
      // state by switching to 10.
      if (index == -1) {
        if (state == 11) {
          setUnitState(unit, 0, 0);

          int col = toPixelX(x);
          int row = toPixelX(y);
          byte trigger = tileTriggers[(row * mapWidth) + col];
          if (trigger > 0) {
            applyRules(unit, trigger);
            dialogX[slot] = col << 16 | row;
          }
        } else {
          setUnitState(unit, 10, 0);
        }
        return;
      }
      int waypoint = pathSteps[pathBase + index];
      int waypointCol = waypoint >> 8;
      int waypointRow = waypoint & 255;
      int col = toPixelX(x);
      int row = toPixelX(y);
      // Advances to the next waypoint once within one cell on both axes, before choosing the
      // direction.
      if (absValue(col - waypointCol) <= 1 && absValue(row - waypointRow) <= 1) {
        pathIndex[slot] = index - 1;
      }
      int direction;
      if (waypointCol < col) {
        direction = 8;
      } else if (waypointCol > col) {
        direction = 2;
      } else if (waypointRow > row) {
        direction = 4;
      } else {
        // Already on the waypoint: the unit stays put this tick.
        if (waypointRow >= row) {
          return;
        }
        direction = 1;
      }
      if (isFirstRun() && isGameOver() && direction == 2) {
        direction = 1;
      }
      setSlotType(unit, direction);
      int stepX = dirDx(direction) * speed;
      int stepY = dirDy(direction) * speed;
      int newX = stepX + x;
      int newY = stepY + y;
      unitX[unit] = newX;
      unitY[unit] = newY;
    } else {
      int direction = getSlotType(unit);
      int stepX = dirDx(direction) * speed;
      int stepY = dirDy(direction) * speed;
      // Looks three steps ahead so a door is handled before the unit's centre reaches it.
      int aheadCol = toPixelX(x + stepX * 3);
      int aheadTile = tileGrid[(toPixelX(y + stepY * 3) * mapWidth) + aheadCol];
      if ((aheadTile & 3) == 3) {
        int door = tileDoorId(aheadTile);
        if (!testBit(blocked2, door)) {
          if (state == 11) {
            setUnitState(unit, 16, door);
            return;
          }
          setCellFlag(door);
        }
      }
      if (state == 11) {
        int behindCol = toPixelX(x - stepX * 3);
        int behindTile = tileGrid[(toPixelX(y - stepY * 3) * mapWidth) + behindCol];
        if ((behindTile & 3) == 3) {
          int door = tileDoorId(behindTile);
          int farCol = toPixelX(x - (stepX << 1));
          int farTile = tileGrid[(toPixelX(y - (stepY << 1)) * mapWidth) + farCol];
          if ((farTile & 3) != 3 && testBit(blocked2, door)) {
            setUnitState(unit, 17, door);
            return;
          }
        }
      }
      int newX = stepX + x;
      int newY = stepY + y;
      // Offsets are mapped to the range -32768..32768 so snapping works from either side of a tile
      // boundary.
      int offsetX = newX % 65536;
      int offsetY = newY % 65536;
      if (offsetX > 32768) {
        offsetX -= 65536;
      }
      if (offsetY > 32768) {
        offsetY -= 65536;
      }
      // Snap onto the tile grid when closer than one step
      if (absValue(offsetX) < speed) {
        newX -= offsetX;
      }
      if (absValue(offsetY) < speed) {
        newY -= offsetY;
      }
      unitX[unit] = newX;
      unitY[unit] = newY;
    }
  }

  private static void targetPlayer(int unit) {
    short slot = unitSprite[unit];
    int playerX = unitX[activeUnit2];
    int playerY = unitY[activeUnit2];
    // Adding half a tile rounds the player's position to the nearest cell.
    int col = toPixelX(playerX + 32768);
    int row = toPixelX(playerY + 32768);
    setUnitState(unit, 9, 0);
    pathCheckUnit(unit, col, row);
    // No path found: fall back to state 10.
    if (pathIndex[slot] == -1) {
      setUnitState(unit, 10, 0);
    }
  }

  private static boolean canStep(int col, int row, int direction, int cost) {
    int nextCol = col + dirDx(direction);
    int nextRow = row + dirDy(direction);
    // Border cells are excluded, which also keeps the neighbour lookups below (cell - mapWidth -
    // 1) inside the grid.
    if (nextCol <= 0 || nextCol > mapWidth - 1 || nextRow <= 0 || nextRow > mapHeight - 1) {
      return false;
    }
    int cell = (nextRow * mapWidth) + nextCol;
    // Cells next to an open tile cost more
    if ((tileGrid[cell - mapWidth - 1] & 3) == 0) {
      cost += 10;
    } else if ((tileGrid[cell - mapWidth] & 3) == 0) {
      cost += 10;
    } else if ((tileGrid[cell - 1] & 3) == 0) {
      cost += 10;
    } else if ((tileGrid[cell] & 3) == 0) {
      cost += 10;
    }
    // Rejects a step unless it improves the stored cost, so each cell is re-queued only on a
    // cheaper route.
    if (pathCost[cell] <= cost) {
      return false;
    }
    int here = (row * mapWidth) + col;
    int first = 0;
    int second = 0;
    switch (direction) {
    case 1:
      first = here - mapWidth - 1;
      second = here - mapWidth;
      break;
    case 2:
      first = here;
      second = here - mapWidth;
      break;
    case 4:
      first = here - 1;
      second = here;
      break;
    case 8:
      first = here - 1;
      second = here - mapWidth - 1;
      break;
    default:
      break;
    }
    // The two cells flanking the edge crossed are tested; the step is blocked only when both
    // belong to a group.
    if (getCellGroup(tileGrid[first]) != 0 && getCellGroup(tileGrid[second]) != 0) {
      return false;
    }
    return true;
  }

  // Searches a path from the unit to the target cell and stores it in pathSteps
  private static void pathCheckUnit(int unit, int targetCol, int targetRow) {
    short slot = unitSprite[unit];
    int goalCol = clamp(targetCol, 0, mapWidth - 1);
    int goalRow = clamp(targetRow, 0, mapHeight - 1);
    boostB = goalCol;
    cellA = goalRow;

    bonusRight = 0;
    boostA = 0;
    int nearCol = -1;
    int nearRow = -1;
    int col = toPixelX(unitX[unit]);
    int row = toPixelX(unitY[unit]);
    short cost = 0;
    // Resets 1600 cells, so the map is assumed to fit within 1600 cells.
    for (int cell = 1599; cell >= 0; cell--) {
      pathCost[cell] = 32767;
    }
    pathCost[row * mapWidth + col] = 0;
    while (true) {
      int nextCost = cost + 1;
      if (canStep(col, row, 2, nextCost)) {
        enqueueNode(col + 1, row, nextCost);
      }
      if (canStep(col, row, 8, nextCost)) {
        enqueueNode(col - 1, row, nextCost);
      }
      if (canStep(col, row, 1, nextCost)) {
        enqueueNode(col, row - 1, nextCost);
      }
      if (canStep(col, row, 4, nextCost)) {
        enqueueNode(col, row + 1, nextCost);
      }

      // Queue empty without reaching the goal: the path ends at the last cell seen diagonally
      // adjacent to it, or fails with pathIndex -1 if there was none.
      if (boostA == 0) {
        if (nearRow < 0) {
          pathLength[slot] = 0;
          pathIndex[slot] = -1;
          return;
        }
        boostB = nearCol;
        cellA = nearRow;
        int flags = pathTarget[slot] >> 16;
        pathTarget[slot] = flags << 16 | nearCol << 8 | nearRow;
        break;
      }

      // Pops the lowest-priority entry from the head of the ring buffer.
      int head = bonusRight;
      int entry = palette[head];
      bonusRight = (head + 1) % 128;
      boostA--;
      // Entries pack column in bits 24-31, row in 16-23 and priority in 0-15.
      col = entry >>> 24;
      row = entry >> 16 & 0xFF;

      int dx = absValue(col - goalCol);
      int dy = absValue(row - goalRow);
      if (dx == 1 && dy == 1) {
        nearCol = col;
        nearRow = row;
      }

      if (dx != 0 || dy != 0) {
        cost = pathCost[row * mapWidth + col];
        continue;
      }
      boostB = col;
      cellA = row;
      int flags = pathTarget[slot] >> 16;
      pathTarget[slot] = flags << 16 | col << 8 | row;
      break;
    }

    // Walk back from the target along falling costs
    short pathSlot = unitSprite[unit];
    int startCol = toPixelX(unitX[unit]);
    int startRow = toPixelX(unitY[unit]);
    int stepCol = boostB;
    int stepRow = cellA;
    int writeIndex = pathSlot << 6;
    int length = 0;

    while (true) {
      // Paths are capped at 64 steps, matching the 64-entry block per slot addressed by slot << 6.
      if (length == 64) {
        pathLength[pathSlot] = length;
        break;
      }
      // Steps are stored from the target backwards, so pathIndex starts at the last entry and
      // counts down toward the target.
      pathSteps[writeIndex++] = stepCol << 8 | stepRow;
      length++;
      int here = cellA * mapWidth + boostB;
      short best = pathCost[here];

      short leftCost;
      if (boostB > 0 && (leftCost = pathCost[here - 1]) < best && isClearPath(boostB, cellA, boostB - 1, cellA)) {
        stepCol = boostB - 1;
        stepRow = cellA;
        best = leftCost;
      }

      short upCost;
      if (cellA > 0 && (upCost = pathCost[here - mapWidth]) < best && isClearPath(boostB, cellA, boostB, cellA - 1)) {
        stepCol = boostB;
        stepRow = cellA - 1;
        best = upCost;
      }

      short rightCost;
      if (boostB < mapWidth - 1 && (rightCost = pathCost[here + 1]) < best && isClearPath(boostB, cellA, boostB + 1, cellA)) {
        stepCol = boostB + 1;
        stepRow = cellA;
        best = rightCost;
      }

      if (cellA < mapHeight - 1 && pathCost[here + mapWidth] < best && isClearPath(boostB, cellA, boostB, cellA + 1)) {
        stepCol = boostB;
        stepRow = cellA + 1;
      }

      // Stops at the start cell, or when no neighbour has a lower cost.
      if (stepCol == startCol && stepRow == startRow || stepCol == boostB && stepRow == cellA) {
        pathLength[pathSlot] = length;
        break;
      }

      boostB = stepCol;
      cellA = stepRow;
    }

    pathIndex[slot] = pathLength[slot] - 1;
  }

  private static boolean isClearPath(int oldX, int oldY, int newX, int newY) {
    if (oldX == newX && oldY == newY) {
      return true;
    }

    int mapIndex = oldY * mapWidth + oldX;
    int dx = newX - oldX;
    int dy = newY - oldY;
    int first;
    int second;
    if (dx != 0) {
      if (dx < 0) {
        first = mapIndex - 1;
        second = first - mapWidth;
      } else {
        first = mapIndex;
        second = mapIndex - mapWidth;
      }
    } else if (dy < 0) {
      first = mapIndex - mapWidth;
      second = first - 1;
    } else {
      first = mapIndex;
      second = mapIndex - 1;
    }

    return !(getCellGroup(tileGrid[first]) != 0 && getCellGroup(tileGrid[second]) != 0);
  }

  // Inserts a cell into the 128-entry ring buffer in palette, kept sorted by priority
  private static void enqueueNode(int col, int row, int cost) {
    int cell = row * mapWidth + col;
    if ((tileGrid[cell - mapWidth - 1] & 3) == 0) {
      cost += 10;
    } else if ((tileGrid[cell - mapWidth] & 3) == 0) {
      cost += 10;
    } else if ((tileGrid[cell - 1] & 3) == 0) {
      cost += 10;
    } else if ((tileGrid[cell] & 3) == 0) {
      cost += 10;
    }

    // Caps the cost below 32767, the value that marks an unvisited cell.
    if (cost > 32766) {
      cost = 32766;
    }
    pathCost[cell] = (short) cost;

    // Priority adds twice the Manhattan distance to the goal; e.g. cost 5 at 3 columns and 1 row
    // away gives 5 + 8 = 13.
    int priority = cost + (absValue(cellA - row) + absValue(boostB - col) << 1);
    int head = bonusRight;
    int tail = (bonusRight + boostA) % 128;
    int index = head;
    int node = col << 24 | row << 16 | priority & 0xFFFF;
    if (boostA == 0) {
      boostA++;
      palette[tail] = node;
      return;
    }
    do {
      int existing;
      // Inserts before the first entry with a higher priority, shifting the rest one place toward
      // the tail.
      if (priority < ((existing = palette[index]) & 0xFFFF)) {
        int carried = node;
        int shift = index;
        while (true) {
          palette[shift] = carried;
          if (shift == tail) {
            break;
          }
          carried = existing;
          shift = (shift + 1) % 128;
          existing = palette[shift];
        }
        boostA++;
        return;
      }
    } while ((index = (index + 1) % 128) != tail);

    // A full queue drops a node that would go last.
    if (boostA == 128) {
      return;
    }
    palette[tail] = node;
    boostA++;
  }

  private static String getText(int id) {
    return getString(id + 275);
  }
}
