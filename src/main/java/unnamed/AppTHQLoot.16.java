package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

	static AppTHQLoot instance;
	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int frameTick;
	private static final int[] stringOffsets = new int[337];
	private static byte[] byteBuffer;
	private static int imageIndex;
	private static byte[][] actionBits;
	private static int cameraX3;
	private static byte[] saveBuffer;
	private static int stage;
	private static int keyCode;
	private static long lastTickTime;
	private static byte[] downBits;
	private static int viewX;
	private static int[] intData;
	private static int zoom;
	private static int baseX;
	private static int cellRow;
	private static int cursorY;
	private static int comboTimer;
	private static volatile int frameCounter;
	private static byte[][] effectBlocks;
	private static int[] actionCodes;
	private static final Clock timer;
	private static int dialogTarget;
	private static int pendingRow;
	private static int bestScore;
	private static int focusIndex;
	private static int energy;
	private static int gold;
	private static int animTimer;
	private static int blockY;
	private static int dropChance2;
	private static int bestDistance;
	private static int equipSlot;
	private static int hudBottom;
	private static int boundMinY;
	private static int boundMaxY;
	private static int randomSeed;
	private static int cameraX2;
	private static int cameraY;
	private static int mapWidth;
	private static int mapHeight;
	private static int areaX;
	private static int areaY;
	private static int[] tileGrid;
	private static byte[] blockedMask;
	private static int blockIndex;
	private static int cameraPixelX;
	private static int cameraPixelY;
	private static int lootWidth;
	private static int lootHeight;
	private static byte[] unitTypes;
	private static int[] unitX;
	private static int[] unitY;
	private static int[] unitState;
	private static int[] slotAux2;
	private static int battleRound;
	private static int activeSlotCount;
	private static int[] itemCounts2;
	private static int[] aimAngles;
	private static int animPhase;
	private static int[] cellVisited;
	private static int[] chestIds;
	private static byte phase;
	private static boolean hintShown;
	private static int availableMask;
	private static int lastBitValue;
	private static int distance;
	private static int manaMax;
	private static int bankedScore;
	private static int pendingScore;
	private static int levelIndex;
	private static int chapter;
	private static int[] partyLevels;
	private static int[] partyExp;
	private static int itemLevel;
	private static boolean retreating;
	private static boolean bossMode;
	private static boolean bonusLevel;
	private static byte menuKind;
	private static byte animStep;
	private static int[] coinsB;
	private static int bonusSum;
	private static int fadeTarget;
	private static byte currentDirection;
	private static int defaultBrain;
	private static int goldGain;
	private static boolean hitFlag;
	private static int currentUnit;
	private static boolean blockInput;
	private static boolean flagE;
	private static byte[] attackRange;
	private static int activeUnit;
	private static int cellE;
	private static int activeUnit2;
	private static boolean flagG;
	private static int bestDistance2;
	private static byte[] adjacency;
	private static int camX;
	private static int camY;
	private static boolean isRunning;
	private static int lightX;
	private static int lightY;
	private static int lightRadius;
	private static int lightFalloff;
	private static boolean canMove;
	private static boolean ended;
	private static boolean boss;
	private static int dialogIndex;
	private static int ammo;
	private static Clock clock;
	private static int cursorDelay;
	private static int enemyHp;
	private static int countB;
	static int debugLevel;
	private static boolean flagU3;

	private static boolean tryStartMove() {
		if(isGameOver()) {
			// While the game is over, a move is refused until lightFalloff reaches 11.
			if(lightFalloff < 11)
				return false;
			canMove = true;
		}
		if(isComplete())
			return false;
		int action = ammo;
		if(currentUnit >= 0 || action == -1)
			return false;
		// Action 1 is allowed only in manual mode, which means flagG is false.
		if(ammo == 1 && !isManualMode())
			return false;
		if(ammo == 7)
			return false;
		int state = unitState[activeUnit];
		if(state == 0) {
			issueOrder(1, activeUnit2);
			switch(action) {
			case 0: // '\0'
				lightX = unitX[activeUnit2];
				lightY = unitY[activeUnit2];
				isRunning = true;
				canMove = true;
				setUnitState(activeUnit2, 0, 0);
				break;

			case 6: // '\006'
			case 1: // '\001'
				clearCooldowns();
				break;

			case 2: // '\002'
				int fromX = unitX[activeUnit2];
				int fromY = unitY[activeUnit2];
				int targetX = unitX[activeUnit];
				int targetY = unitY[activeUnit];
				int dx = targetX - fromX;
				int dy = targetY - fromY;
				// direction angle from the source unit to the target, 0..511
				long vector = (long)dx << 32 | (long)dy & 0xffffffffL;
				// Packs dx into the high 32 bits and dy into the low 32 bits, then takes both back
				// out. The result is 0 only when both deltas are 0. A positive dx takes the branch
				// near 64 and a negative dx the branch near 192, so the octant comes from the
				// ratio of the deltas.
				int angle = vector == 0L ? 0 : (int)(vector >> 32) >= 0 ? 64 - cosFixed(divFixed((int)(vector >> 32) - ((int)vector >= 0 ? (int)vector : -(int)vector), (int)(vector >> 32) + ((int)vector >= 0 ? (int)vector : -(int)vector))) : 192 - cosFixed(divFixed((int)(vector >> 32) + ((int)vector >= 0 ? (int)vector : -(int)vector), ((int)vector >= 0 ? (int)vector : -(int)vector) - (int)(vector >> 32)));
				// A negative dy mirrors the angle to 512 minus it, which keeps the whole circle in
				// 0..511. For example, an angle of 64 with a negative dy becomes 448.
				angle = (int)vector >= 0 ? angle : 512 - angle;
				bestDistance2 = angle;
				int x = toPixelX(fromX);
				int y = toPixelX(fromY);
				int bit;
				// how far the area reaches in each of the four directions, up to 3 cells
				for(int i = 4; --i >= 0;) {
					int portal = 1 << i;
					dx = stepX(portal);
					dy = stepY(portal);
					adjacency[i] = 0;
					for(int range = 1; range <= 3; range++) {
						int tile = tileGrid[(y + dy * range) * mapWidth + (x + dx * range)];
						// The reach stops at the first cell whose low two bits are 0 or 3. Only
						// cells with low bits 1 or 2 count toward adjacency.
						if((tile & 3) == 3 || (tile & 3) == 0)
							break;
						adjacency[i]++;
					}

				}

				// Index 3 reaches left, 1 right, 0 up and 2 down. This matches the bit order
				// passed to stepX and stepY. The resulting box spans at most 7 by 7 cells around
				// the source.
				int minX = x - adjacency[3];
				int maxX = x + adjacency[1];
				int minY = y - adjacency[0];
				int maxY = y + adjacency[2];
				for(int row = minY; row <= maxY; row++) {
					for(int col = minX; col <= maxX; col++) {
						// 32768 is half a cell in 16.16 fixed point, so each mark lands on the
						// centre of its cell.
						markAround(32768 + fromBlock(col), 32768 + fromBlock(row));
						int index = row * mapWidth + col;
						int tile = tileGrid[index];
						if((tile & 3) == 1) {
							bit = cellCost(tile);
							if(bit > 0)
								placeTile(index, tile, bit);
						}
					}

				}

				// Units of type 7 whose cell falls inside the box are consumed. The loop covers
				// all 38 unit slots.
				for(int i = 0; i < 38; i++)
					if(unitTypes[i] == 7) {
						dx = toPixelX(unitX[i]);
						dy = toPixelX(unitY[i]);
						if(dx >= minX && dx <= maxX && (dy >= minY && dy <= maxY))
							consumeSlot(i, true);
					}

				dx = toPixelX(unitX[dialogIndex]);
				dy = toPixelX(unitY[dialogIndex]);
				// Play starts only when the dialogIndex unit stands inside the same box.
				if(dx >= minX && dx <= maxX && (dy >= minY && dy <= maxY))
					beginPlay(dialogIndex);
				break;

			case 4: // '\004'
				// try up to 20 random free cells that are not near another unit
				fromX = unitX[activeUnit2];
				fromY = unitY[activeUnit2];
				for(int i = 0; i < 20; i++) {
					x = randomBelow(mapWidth);
					y = randomBelow(mapHeight);
					int tile = tileGrid[y * mapWidth + x];
					if(tile != 0 && getCellKind(tile) == 0) {
						// The new position is the centre of the chosen cell in 16.16 fixed point.
						// For example, x = 3 gives 0x38000.
						int newX = x << 16 | 0x8000;
						int newY = y << 16 | 0x8000;
						unitX[activeUnit2] = newX;
						unitY[activeUnit2] = newY;
						boolean occupied = true;
						for(int j = 0; j < 38; j++) {
							byte role = unitTypes[j];
							// 196608 is 3 cells in 16.16. A unit of type 1..4 within 3 cells on
							// both axes rejects the spot.
							if(role < 1 || role > 4 || absValue(unitX[activeUnit2] - unitX[j]) > 196608 || absValue(unitY[activeUnit2] - unitY[j]) > 196608)
								continue;
							occupied = false;
							break;
						}

						// On a free spot the unit is kept there and the view scrolls to it.
						// Otherwise the old position is restored and another cell is tried. After
						// 20 failures the unit stays where it was.
						if(occupied) {
							sortSlot(activeUnit2);
							scrollView(newX + camX, newY + camY, 16);
							break;
						} else {
							unitX[activeUnit2] = fromX;
							unitY[activeUnit2] = fromY;
						}
					}
				}

				clearCooldowns();
				break;

			case 5: // '\005'
				x = unitX[activeUnit2];
				y = unitY[activeUnit2];
				allocSlot((byte) 18, x, y, 0, 0, 0, 0);
				break;

			case 3: // '\003'
				break;
			}
			// The event id is 283 plus the action, so actions 0..7 map to ids 283..290.
			enqueueEvent((byte) 1, 283 + action);
			return true;
		}
		// Reached only when the active unit is not in state 0. State 1 ends the turn for action 1,
		// or for action 0 once hintShown is set.
		if(state == 1 && (ammo == 1 || ammo == 0 && hintShown)) {
			issueOrder(2, 0);
			return true;
		} else {
			return false;
		}
	}

	private static void selectActiveUnit() {
		issueOrder(0, activeUnit2);
	}

	private static void endTurn() {
		issueOrder(2, 0);
	}

	private static void issueOrder(int signature, int pad) {
		setUnitState(activeUnit, signature, pad);
	}

	private static boolean isActiveUnitReady() {
		if(isComplete())
			return false;
		return activeUnit >= 0 && unitState[activeUnit] == 1;
	}

	private static boolean isManualMode() {
		return !flagG;
	}

	private static boolean isMoveState() {
		return ammo == 1 && isActiveUnitReady();
	}

	private static boolean isAttackState() {
		return ammo == 5 && isActiveUnitReady();
	}

	private static boolean isSkillState() {
		return ammo == 3 && isActiveUnitReady();
	}

	private static boolean isRetreatState() {
		return ammo == 6 && isActiveUnitReady();
	}

	private static boolean isMovePhase() {
		return isMoveState();
	}

	private static int scaleByMode(int value) {
		if(isSkillState())
			value = value * 64 >> 7;
		return value;
	}

	private static void resetPauseTimer() {
		cursorY = 0;
	}

	private static boolean hasSelection() {
		return lightRadius != -1 && !ended;
	}

	private static void startTurn() {
		blockInput = false;
		if(ammo == -1)
			ammo = 0;
		setSlotType(activeUnit2, 2);
		cellE = 8;
		boss = true;
	}

	private static void advanceState() {
		int delta = stepX(readDirectionKeys(2));
		if(delta != 0) {
			// Steps through actions 0..7 with wraparound until it finds one whose flag is set. If
			// no flag in 0..7 is set, this loop never ends.
			do {
				ammo += delta;
				if(ammo < 0)
					ammo = 7;
				else
				if(ammo >= 8)
					ammo = 0;
			} while(!hasFlag(ammo));
			clearKeys();
			lastTickTime = 0L;
		}
	}

	private static boolean isTimerExpired() {
		return comboTimer == 0;
	}

	private static void finishSequence() {
		bankedScore = 0;
		pendingScore = 0;
		levelIndex = -1;
		chapter = 0;
		defaultBrain = 0;
		resetSelection();
	}

	private static void finishSequence2() {
		// Runs ticks until chapter reaches 6, and only then applies the selection. If chapter
		// never becomes 6 this blocks.
		while(chapter != 6) 
			instance.tick(true);
		dialogTarget = 66;
		applySelection();
	}

	private static void advanceScroll() {
		itemLevel++;
		distance += bankedScore;
	}

	private static void updateMinDistance() {
		int value = findSlot(distance);
		if(value < manaMax)
			manaMax = value;
	}

	private static void renderFrame() {
		instance.tick(false);
	}

	private static void recalcBonus() {
		bonusSum = 0;
		fadeTarget = rowLimit(debugLevel);
		if(bossMode) {
			fadeTarget--;
			bonusSum = 0;
			// In boss mode the level is lowered by one but never below 0. Otherwise it is raised
			// by one and capped at 3, and a bonus level forces it to 3.
			if(fadeTarget < 0)
				fadeTarget = 0;
		} else {
			if(bonusLevel)
				fadeTarget = 3;
			else
			if(++fadeTarget > 3)
				fadeTarget = 3;
			for(int i = 0; i < 8; i++)
				bonusSum += coinsB[i];

		}
		flagU3 = true;
	}

	private static void updateUnitRank() {
		partyLevels[menuKind] = fadeTarget;
		int value = partyExp[menuKind] - bonusSum;
		// The experience is clamped at 0. Running out of experience sets the row's player flag
		// just as a completed row does.
		if(value < 0) {
			value = 0;
			setPlayerFlag(menuKind);
		} else
		if(isRowComplete(menuKind))
			setPlayerFlag(menuKind);
		partyExp[menuKind] = value;
		if(!bossMode) {
			for(int i = 0; i < 5; i++) {
				if(i != menuKind) {
					int limit = rowLimit(i);
					// Every other row with a limit above 1 drops to its limit minus 1.
					if(limit > 1)
						partyLevels[i] = limit - 1;
				}
			}

		}
	}

	private static void checkPendingAction() {
		if(allFlagsSet())
			phase = 3;
	}

	private static void resetAll2() {
		prepareLevel();
		menuKind = -1;
		debugLevel = 4;
		cellRow = 0;
		comboTimer = 0;
		resetMode();
	}

	private static void resetState() {
		prepareLevel();
	}

	private void refreshLayout() {
		if(isSecondPhase()) {
			debugLevel = 0;
			cellRow = 0;
		} else {
			debugLevel = 4;
			cellRow = 0;
		}
		prepareLevel();
	}

	private static void clearPending() {
		if(isFirstRun())
			bankedScore = 0;
		retreating = false;
	}

	private boolean canAttackTarget() {
		return isFinalState() && !isBlockedInput() && !isBackKey();
	}

	private static boolean isBackKey() {
		return countB == 98;
	}

	private boolean isBlockedInput() {
		return isCellVisited(4, 0, 511) && !isBackKey();
	}

	private static void restorePanel() {
		debugLevel = menuKind;
	}

	private static void resetPanel() {
		debugLevel = 4;
		cellRow = 0;
	}

	private static void setPendingAction() {
		phase = 1;
	}

	private static boolean isStartPhase() {
		return itemLevel == 0;
	}

	private static boolean isSecondPhase() {
		return itemLevel == 1;
	}

	/**
	 * Clears only the lowest pending source. Bit 0 stays set while any achievement bits remain in
	 * lastBitValue, and it is cleared one achievement at a time, lowest first.
	 */
	private static void clearLowestPending() {
		if((availableMask & 1) != 0) {
			// x & -x isolates the lowest set bit. For example, 0b10100 gives 0b00100.
			int bit = lastBitValue & -lastBitValue;
			lastBitValue &= ~bit;
			if(lastBitValue == 0)
				availableMask &= -2;
		} else
		if((availableMask & 2) != 0)
			availableMask &= -3;
		else
		if((availableMask & 4) != 0)
			availableMask &= -5;
		else
		if((availableMask & 8) != 0)
			availableMask &= -9;
		else
		if((availableMask & 0x10) != 0)
			availableMask &= -17;
	}

	private static void checkAchievements() {
		if(!isFirstRun() || menuKind != -1) {
			if(isFirstRun() && bonusLevel && menuKind >= 4)
				hintShown = true;
			if(isFirstRun() && !bossMode && animStep < 2)
				if(animStep == chestIds[menuKind])
					chestIds[menuKind]++;
			lastBitValue = 0;
			// Goes from 7 down to 0. Flag 0 has no case, so it is never met here.
			for(int i = 8; --i >= 0;)
				if(!hasFlag(i)) {
					boolean met = false;
					switch(i) {
					case 1: // '\001'
						met = distance >= 100000;
						break;

					case 2: // '\002'
						met = distance >= 10000;
						break;

					case 3: // '\003'
						met = distance >= 400000;
						break;

					case 4: // '\004'
						met = countVisited() >= 36;
						break;

					case 5: // '\005'
						met = distance >= 700000;
						break;

					case 6: // '\006'
						int count = 0;
						for(int j = 0; j < 5; j++)
							if(hasPlayerFlag(j))
								count++;

						met = count >= 4;
						break;

					case 7: // '\007'
						met = hintShown;
						break;
					}
					if(met) {
						setFlag(i);
						// Newly met achievements are collected in lastBitValue, and bit 0 of
						// availableMask marks that some are waiting.
						lastBitValue |= 1 << i;
						availableMask |= 1;
					}
				}

		}
	}

	private static void resetLabels() {
		setBit(cellVisited, 37);
	}

	private static final void initSeed() {
		randomSeed = timer.now() + 10796598;
		// enemyHp falls in 2..5 if nextRandom is non-negative, and cursorDelay is then -8..-20.
		enemyHp = nextRandom() % 4 + 2;
		cursorDelay = -4 * enemyHp;
	}

	private static void drawHint(int px, int py, int type, int dir) {
		int dx = px - cameraX2;
		int dy = (py - cameraY) - 32;
		// A hint is drawn only for points off screen. The 32 pixel vertical offset is applied
		// before the test.
		if(dx < 0 || dx > screenWidth || dy < 0 || dy > screenHeight) {
			int horiz = dx >= 0 ? dx <= screenWidth ? 0 : dx - screenWidth : -dx;
			int vert = dy >= 0 ? dy <= screenHeight ? 0 : dy - screenHeight : -dy;
			// The distance outside the screen edges is summed and turned into 32 pixel steps. Type
			// 16 fades over 12 steps. Other types fade over 10 steps and are not drawn at all from
			// 10 steps on.
			horiz = (horiz + vert) / 32;
			int intensity;
			if(type == 16) {
				if(horiz < 3)
					intensity = 4;
				else
				if(horiz < 6)
					intensity = 3;
				else
				if(horiz < 9)
					intensity = 2;
				else
				if(horiz < 12)
					intensity = 1;
				else
					intensity = 0;
			} else
			if(horiz < 2)
				intensity = 4;
			else
			if(horiz < 4)
				intensity = 3;
			else
			if(horiz < 6)
				intensity = 2;
			else
			if(horiz < 8)
				intensity = 1;
			else
			if(horiz < 10)
				intensity = 0;
			else
				return;
			int x;
			int y;
			int index;
			// Frames 0..3 are the edge arrows: top, left, bottom and right. Frames 4..7 are the
			// corners: 4 and 6 are top left and top right, 5 and 7 are bottom left and bottom
			// right.
			if(dx >= boundMinY && dx <= boundMaxY) {
				x = dx;
				if(dy < equipSlot) {
					y = equipSlot;
					index = 0;
				} else {
					y = hudBottom;
					index = 2;
				}
			} else
			if(dy >= equipSlot && dy <= hudBottom) {
				y = dy;
				if(dx < boundMinY) {
					x = boundMinY;
					index = 1;
				} else {
					x = boundMaxY;
					index = 3;
				}
			} else {
				if(dy < equipSlot) {
					y = equipSlot;
					index = 4;
				} else {
					y = hudBottom;
					index = 5;
				}
				if(dx < boundMinY) {
					x = boundMinY;
				} else {
					x = boundMaxY;
					index += 2;
				}
			}
			switch(dir) {
			case 0: // '\0'
				// Each arrow has 5 intensity frames, so the frame is the index times 5 plus the
				// intensity.
				drawFrame(screenGraphics, type, x, y, index * 5 + intensity);
				break;

			case 1: // '\001'
				drawFrame(screenGraphics, 18, x, y + 12, 0);
				break;
			}
		}
	}
}
