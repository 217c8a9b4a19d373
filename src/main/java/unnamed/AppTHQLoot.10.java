package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static Display display;
    static AppTHQLoot instance;
    private static int screenWidth;
    private static int screenHeight;
    private static Actor[] sprites = new Actor[34];
    private static EntityHandler[] entityHandlers = new EntityHandler[34];
    private static boolean audioLoaded;
    private static final int[] dataTable = new int[337];
    private static int menuIndex;
    private static byte[] resourceData;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loadFailed;
    private static byte[][] levelData;
    private static int menuScroll;
    private static int menuCount;
    private static int textScroll;
    private static int textLines;
    private static int fontHeight;
    private static int lineHeight;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int selectedLevel;
    private static short[] textOffsets;
    private static int score;
    private static int resultScore;
    private static int resultCode;
    private static int highScore;
    private static int lootCollected;
    private static int lootTotal;
    private static int levelIndex;
    private static int levelCount;
    private static int unlockedLevels;
    private static int lives;
    private static volatile boolean running;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static boolean paused;
    private static int viewHeight;
    private static int tileSize;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int volume;
    static boolean firstLaunch;
    private static int frameDelay;
    private static int lastFrameTime;
    private static int fps;
    private static int keyCode;
    private static int lastKey;
    private static int keyRepeatDelay;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int scrollSpeed;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int layerCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileCount;
    private static int tilesetIndex;
    private static byte[] tileTriggers;
    private static int[] flagBits;
    private static byte[] tileFlags;
    private static int[] tileAnimations;
    private static boolean mapLoaded;
    private static int spawnX;
    private static int cursorHomeX;
    private static int cursorHomeY;
    private static int mapCursorMaxX;
    private static int mapCursorMaxY;
    private static byte[] unitTypes;
    private static int[] unitX;
    private static int[] unitY;
    private static int unitCapacity;
    private static int activeUnitCount;
    private static int[] collisionList;
    private static int[] unitParams;
    private static int spawnY;
    private static int[] unitTimers;
    private static byte endReason;
    private static boolean hintVisible;
    private static int hintTimer;
    private static int hintIndex;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageTimer;
    private static boolean levelFinished;
    private static boolean timedModeFrozen;
    private static boolean exitReached;
    private static byte currentStage;
    private static int[] keyRepeats;
    private static int[] keyStates;
    private static int[] keyTimes;
    private static int bonusCount;
    private static int bonusTimer;
    private static int bonusValue;
    private static byte[] eventTypes;
    private static int[] eventArgs;
    private static byte currentEvent;
    private static byte eventPending;
    private static int pendingDialog;
    private static int gameFrame;
    private static int tickCount;
    private static int timeCounter;
    private static int pushFrames;
    private static boolean pushedThisFrame;
    private static int slideLock;
    private static int alarmLevel;
    private static int restMarker;
    private static boolean levelWon;
    private static int levelEndFrame;
    private static boolean canCollect;
    private static int[] alertTimers;
    private static byte[] enemyActive;
    private static short[] pathData;
    private static int[] lastSeenPlayer;
    private static int[] enemyTriggerTile;
    private static int enemyCount;
    private static int[] enemyIndices;
    private static int noticeFrame;
    private static int spawnedMarker;
    private static int cursorDirection;
    private static int cursorArrivedTick;
    private static boolean speedBoost;
    private static int moveCooldown;
    private static int playerIndex;
    private static int currentSpeed;
    private static int distanceWalked;
    private static int decelSteps;
    private static int moveDirection;
    private static boolean prevFrameEventFlag;
    private static boolean frameEventFlag;
    private static int flashTimer;
    private static int orbitAngle;
    private static byte[] highlightInsets;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int walkSpeed;
    private static boolean mapViewActive;
    private static int mapCursorX;
    private static int mapCursorY;
    private static int activeDialog;
    private static int tutorialHintText;
    private static int tutorialStep;
    private static int tutorialStepStart;
    private static int tutorialCounter;
    private static boolean tutorialMapOpened;
    private static boolean tutorialMapMoved;
    private static boolean tutorialMapClosed;
    private static int tutorialUnit;
    private static boolean guideCaught;
    private static int bonusTime;
    private static boolean scoreModeFrozen;
    private static int[] phaseEndTimes;
    private static int[] phaseHoldTimes;
    private static int cursorPhase;
    private static boolean ghostMode;
    private static int clockState;
    private static GameTimer gameTimer;
    private static char[] textBuffer;
    private static int pauseStartTime;
    private static int pausedTime;
    static int playState;
    private static int dialogState;

    private static final void runCommand(int command) {
        switch (command) {
            case 1:
                toggleMode(true);
                return;
            case 2:
                toggleMode(false);
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                System.gc();
                return;
            case 6:
                // Starting play resets the playfield and the paused-time total and clears input,
                // so keys held in the menu do not leak into the level. clockState 1 means running.
                gameTimer.start();
                clockState = 1;
                resetPlayfield();
                pausedTime = 0;
                resetInputState();
                resetSoftKeys();
                return;
            case 7:
                gameTimer.pause();
                // The pause moment is stored so that the paused time can be measured on resume.
                // clockState 2 means paused.
                pauseStartTime = currentTime();
                clockState = 2;
                return;
            case 8:
                // Input is cleared before the timer restarts, so keys pressed while paused do not
                // fire on the first tick.
                resetInputState();
                resetSoftKeys();
                gameTimer.start();
                clockState = 1;
                return;
            case 9:
                gameTimer.stop();
                clockState = 0;
                // Stopping the clock in the tutorial also sets playState back to 0.
                if (isTutorial()) {
                    playState = 0;
                }
                return;
            case 10:
                // The tick runs only while no dialog is open. Once the guide has caught the player
                // it runs even with a dialog open.
                if (activeDialog == -1 || guideCaught) {
                    gameTimer.tick();
                    // The opening hint is shown once, at gameFrame 20. Stage 4 gets hint 6 instead
                    // of hint 1.
                    if (isTimedMode() && !isTutorial() && gameFrame == 20) {
                        if (currentStage == 4) {
                            showHint(6);
                        } else {
                            showHint(1);
                        }
                    }
                    frameEventFlag = false;
                    boolean slowMotion = isSlowMotion();
                    tickCount++;
                    // In slow motion gameFrame advances only on even ticks, so it runs at half
                    // speed. In normal play it is set straight to tickCount, so leaving slow
                    // motion makes gameFrame jump forward to catch up.
                    if (slowMotion) {
                        if ((tickCount & 1) == 0) {
                            gameFrame++;
                        }
                    } else {
                        gameFrame = tickCount;
                    }
                    // The level end is delayed 64 frames after a win and 90 frames otherwise,
                    // counted in gameFrame, so slow motion stretches the wait. levelEndFrame is
                    // moved to the current frame, so it stays non-negative and the player update
                    // stays disabled while the result is shown.
                    if (levelEndFrame != -1 && gameFrame - levelEndFrame > (levelWon ? 64 : 90)) {
                        levelEndFrame = gameFrame;
                        if (isTimedMode()) {
                            // In timed mode a frozen level also clears the 16 key times and the 8
                            // key states and repeats. This stops held keys from carrying over into
                            // the result screen.
                            if (timedModeFrozen) {
                                for (int i = 0; i < 16; i++) {
                                    keyTimes[i] = 0;
                                }
                                for (int i = 0; i < 8; i++) {
                                    keyStates[i] = 0;
                                    keyRepeats[i] = 0;
                                }
                            }
                            if (currentStage == -1) {
                                endReason = 2;
                                resultCode = 0;
                            } else if (playState != 4 || exitReached) {
                                levelFinished = true;
                                finishLevel();
                            }
                        } else if (isScoreMode()) {
                            prepareResult();
                            submitResult(playState, resultCode, resultScore, timeCounter);
                        }
                        postCommand(62);
                        break;
                    }
                    boolean frozen = isTimedMode() ? timedModeFrozen : scoreModeFrozen;
                    // No clock runs in ghost mode, after a win, while frozen, or in play state 4.
                    // timeCounter must start above 0 for either clock to move, including the
                    // count-up clock.
                    if (!ghostMode && timeCounter > 0 && !levelWon && !frozen && playState != 4) {
                        if (isTimedMode()) {
                            // Countdown and count-up clocks also run at half rate in slow motion:
                            // they step only on odd ticks.
                            if (!slowMotion || (tickCount & 1) != 0) {
                                timeCounter--;
                            }
                            // This block runs only on the tick the countdown reaches exactly 0.
                            // The guard at line 268 stops timeCounter from going below 0, so
                            // time-up fires once.
                            if (timeCounter == 0) {
                                addUnit((byte) 1, 131);
                                handleTimeUp();
                                showHint(4);
                                if (mapViewActive) {
                                    closeMapView();
                                }
                            }
                        } else if (bonusTime > 0) {
                            if (!slowMotion || (tickCount & 1) != 0) {
                                bonusTime--;
                            }
                        } else if (!slowMotion || (tickCount & 1) != 0) {
                            timeCounter++;
                        }
                    }
                    if (flashTimer >= 0) {
                        flashTimer--;
                    }
                    int processed = 0;
                    // enemyIndices is rebuilt from the start every tick. It has to hold at least
                    // as many entries as there can be enemies among the 38 unit slots.
                    enemyCount = 0;
                    for (int unit = 0; unit < 38; unit++) {
                        byte type;
                        // A slot of -1 is empty. Types for which isUnitType is true are skipped
                        // and are not counted toward processed.
                        if ((type = unitTypes[unit]) != -1 && !isUnitType(type)) {
                            processed++;
                            int oldY = unitY[unit];
                            unitSwitch: switch (type) {
                                case 0:
                                    {
                                        int player = unit;
                                        if (!levelWon && levelEndFrame < 0 && (!isTutorial() || !guideCaught)) {
                                            if (mapViewActive) {
                                                if (getKeyState(3) == 0) {
                                                    int keys;
                                                    if ((keys = getKeyState(2)) != 0 && isTutorial()) {
                                                        tutorialMapMoved = true;
                                                    }
                                                    int dx = directionX(keys);
                                                    int dy = directionY(keys);
                                                    mapCursorX = clamp(mapCursorX + (dx << 15), 0, mapCursorMaxX);
                                                    mapCursorY = clamp(mapCursorY + (dy << 15), 0, mapCursorMaxY);
                                                    setCameraLead(0, 0, 128);
                                                    moveCamera(mapCursorX, mapCursorY, 96);
                                                    // While the map view is open and key 3 is not held,
                                                    // the player's own update stops here. The cursor
                                                    // moves half a tile per tick (1 << 15) and is
                                                    // clamped to the map cursor limits. Pressing key 3
                                                    // falls through, closes the view and masks the key
                                                    // so it does not also act as fire.
                                                    break;
                                                }
                                                closeMapView();
                                                applyKeyMask(3);
                                            }
                                            boolean frozenNow;
                                            int direction;
                                            if (frozenNow = isTimedMode() ? timedModeFrozen : scoreModeFrozen) {
                                                direction = 0;
                                                currentSpeed = 0;
                                            } else {
                                                direction = keyToDirection(getKeyState(2));
                                                if (getKeyState(3) != 0 && isFireLocked()) {
                                                    applyKeyMask(3);
                                                }
                                            }
                                            int followSpeed = 32;
                                            int startX = unitX[player];
                                            int startY = unitY[player];
                                            if (moveCooldown > 0) {
                                                moveCooldown--;
                                            }
                                            int speed = 0;
                                            int stepX = directionX(direction);
                                            int stepY = directionY(direction);
                                            if (direction != 0) {
                                                restMarker = -1;
                                                // Starting to walk from standing restarts the state
                                                // clock and the walked distance. If the player was
                                                // already moving, only the camera follow speeds up.
                                                if (isStanding(player)) {
                                                    setStateTime(player, tickCount);
                                                    distanceWalked = 0;
                                                } else {
                                                    followSpeed = 64;
                                                }
                                                setDirection(player, direction);
                                                changeState(player, 1);
                                                if (leavesTracks()) {
                                                    addTrack(startX, startY);
                                                }
                                                // The speeds are fractions of a tile per frame:
                                                // 19660 is about 0.3 tile, and 5242, the sneaking
                                                // speed, is about 0.08 tile. Sneaking takes priority
                                                // over the speed boost.
                                                int baseSpeed = speedBoost ? 19660 : walkSpeed;
                                                currentSpeed = speed = isSneaking() ? 5242 : baseSpeed;
                                                moveDirection = direction;
                                                decelSteps = 0;
                                            } else if (currentSpeed == 0) {
                                                if (!isStanding(player)) {
                                                    setStateTime(player, tickCount);
                                                }
                                                changeState(player, 0);
                                                setCameraLead(0, 0, 48);
                                            } else {
                                                // Key released: glide to a stop
                                                setCameraLead(0, 0, 64);
                                                followSpeed = 64;
                                                // currentSpeed drops by decelSteps * 2048 each
                                                // frame, and decelSteps rises by one each time, so
                                                // the glide shortens quickly. From the boosted speed
                                                // of 19660 the speeds are 19660, 17612, 13516, 7372
                                                // and then 0, because 7372 - 8192 is below zero and
                                                // is clamped. Any key press sets decelSteps back to
                                                // 0.
                                                if ((currentSpeed -= (decelSteps++ << 16) / 32) < 0) {
                                                    currentSpeed = 0;
                                                }
                                                // Below 1884, which is about 3% of a tile per frame,
                                                // the walk state ends while the unit keeps drifting.
                                                // This keeps the last few tiny glide steps from
                                                // playing the walk animation.
                                                if (currentSpeed < 1884) {
                                                    changeState(player, 0);
                                                }
                                                speed = currentSpeed;
                                                setDirection(player, moveDirection);
                                                if (leavesTracks()) {
                                                    addTrack(startX, startY);
                                                }
                                            }
                                            distanceWalked += speed;
                                            int moveX = stepX * speed;
                                            int moveY = stepY * speed;
                                            if (moveUnit(player, moveX, moveY)) {
                                                setCameraLead(stepX << 16 << 1, stepY << 16 << 1, 48);
                                                // Find a corner that clips a wall and slide sideways around it
                                                int posX = unitX[player];
                                                int posY = unitY[player];
                                                int cornerX = 0;
                                                int cornerY = 0;
                                                int corner = 3;
                                                int slideDirection;
                                                // Corners are tested in the order 3, 2, 1, 0
                                                // (bottom-left, bottom-right, top-right, top-left),
                                                // and the first corner that lies outside its tile's
                                                // solid box decides the slide. When two corners
                                                // qualify, the higher-numbered one wins.
                                                cornerLoop: while (true) {
                                                    if (corner < 0) {
                                                        slideDirection = 0;
                                                        break;
                                                    }
                                                    switch (corner) {
                                                        case 0:
                                                            // The offset 32767 is one unit under half a tile, so
                                                            // a corner probe never reaches exactly onto the next
                                                            // tile boundary. The probes cover a footprint almost
                                                            // one tile wide, centred on the unit.
                                                            cornerX = posX - 32767;
                                                            cornerY = posY - 32767;
                                                            break;
                                                        case 1:
                                                            cornerX = posX + 32767;
                                                            cornerY = posY - 32767;
                                                            break;
                                                        case 2:
                                                            cornerX = posX + 32767;
                                                            cornerY = posY + 32767;
                                                            break;
                                                        case 3:
                                                            cornerX = posX - 32767;
                                                            cornerY = posY + 32767;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    int tileX = fixedToTile(cornerX);
                                                    int tileY = fixedToTile(cornerY);
                                                    // A corner outside the map ends the search with no
                                                    // slide, even if a later corner would have been
                                                    // free.
                                                    if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
                                                        slideDirection = 0;
                                                        break;
                                                    }
                                                    int tile;
                                                    int shape = tileShape(tile = tileAt(tileIndex(tileX, tileY)));
                                                    int passable = 0;
                                                    // When the player leaves tracks, a full block (shape
                                                    // 4) of kind 1 is skipped. Its box then stays at
                                                    // 0,0,0,0, so the corner almost always tests as
                                                    // free.
                                                    if (leavesTracks() && shape == 4 && tileKind(tile) == 1) {
                                                        passable = 1;
                                                    }
                                                    int left = 0;
                                                    int top = 0;
                                                    int right = 0;
                                                    int bottom = 0;
                                                    if (passable == 0) {
                                                        switch (shape) {
                                                            // The solid boxes are: shape 1 is the top third of
                                                            // the tile (21845 is about 65536/3), shape 2 the
                                                            // left two thirds (43690), shape 3 the right two
                                                            // thirds, and shape 4 the whole tile. Any other
                                                            // shape leaves a zero box, which counts as free.
                                                            case 1:
                                                                left = tileToFixed(tileX);
                                                                top = tileToFixed(tileY);
                                                                right = tileToFixed(tileX + 1);
                                                                bottom = tileToFixed(tileY) + 21845;
                                                                break;
                                                            case 2:
                                                                left = tileToFixed(tileX);
                                                                top = tileToFixed(tileY);
                                                                right = tileToFixed(tileX) + 43690;
                                                                bottom = tileToFixed(tileY + 1);
                                                                break;
                                                            case 3:
                                                                left = tileToFixed(tileX) + 21845;
                                                                top = tileToFixed(tileY);
                                                                right = tileToFixed(tileX + 1);
                                                                bottom = tileToFixed(tileY + 1);
                                                                break;
                                                            case 4:
                                                                left = tileToFixed(tileX);
                                                                top = tileToFixed(tileY);
                                                                right = tileToFixed(tileX + 1);
                                                                bottom = tileToFixed(tileY + 1);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // A corner outside the solid box is free, so the
                                                    // unit may slide toward it. The slide goes along the
                                                    // axis the unit was not blocked on. For example,
                                                    // corner 0 (top-left) is free while moving left, so
                                                    // the unit slides up. Direction bits are 1 up, 2
                                                    // right, 4 down and 8 left.
                                                    if (cornerX < left || cornerY < top || cornerX > right || cornerY > bottom) {
                                                        switch (corner) {
                                                            case 0:
                                                                if (moveX < 0) {
                                                                    slideDirection = 1;
                                                                    break cornerLoop;
                                                                }
                                                                if (moveY < 0) {
                                                                    slideDirection = 8;
                                                                    break cornerLoop;
                                                                }
                                                                break;
                                                            case 1:
                                                                if (moveX > 0) {
                                                                    slideDirection = 1;
                                                                    break cornerLoop;
                                                                }
                                                                if (moveY < 0) {
                                                                    slideDirection = 2;
                                                                    break cornerLoop;
                                                                }
                                                                break;
                                                            case 2:
                                                                if (moveX > 0) {
                                                                    slideDirection = 4;
                                                                    break cornerLoop;
                                                                }
                                                                if (moveY > 0) {
                                                                    slideDirection = 2;
                                                                    break cornerLoop;
                                                                }
                                                                break;
                                                            case 3:
                                                                if (moveX < 0) {
                                                                    slideDirection = 4;
                                                                    break cornerLoop;
                                                                }
                                                                if (moveY > 0) {
                                                                    slideDirection = 8;
                                                                    break cornerLoop;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    corner--;
                                                }
                                                // A slide is only taken while slideLock is -1. An
                                                // unblocked move (line 518) sets it back to -1, so
                                                // any other value blocks sliding until the player
                                                // makes an unblocked move.
                                                if (slideDirection > 0 && slideLock == -1) {
                                                    setDirection(player, slideDirection);
                                                    changeState(player, 1);
                                                    // The slide uses the same speed as the blocked move,
                                                    // so a slide step is never longer than the step that
                                                    // failed.
                                                    moveUnit(player, directionX(slideDirection) * speed,
                                                            directionY(slideDirection) * speed);
                                                }
                                            } else {
                                                slideLock = -1;
                                                setCameraLead(0, 0, 48);
                                            }
                                            int checkX = unitX[player];
                                            int checkY = unitY[player];
                                            // A position off the map, or on a tile whose value is
                                            // 0, counts as a fall.
                                            if (checkX >= 0 && checkY >= 0 && fixedToTile(checkX) < mapWidth
                                                    && fixedToTile(checkY) < mapHeight) {
                                                if (tileAt(tileIndex(fixedToTile(checkX), fixedToTile(checkY))) == 0) {
                                                    handleFall();
                                                }
                                            } else {
                                                handleFall();
                                            }
                                            if (speed == 0) {
                                                // Standing inside a solid tile: step out to a free neighbour
                                                int posX = unitX[player];
                                                int posY = unitY[player];
                                                // 16384 is a quarter tile, so this is a
                                                // half-tile-wide footprint. The +1 and -1 keep an
                                                // edge that lies exactly on a tile boundary from
                                                // pulling in the next tile.
                                                int minTileX = fixedToTile(posX - 16384 + 1);
                                                int minTileY = fixedToTile(posY - 16384 + 1);
                                                int maxTileX = fixedToTile(posX + 16384 - 1);
                                                int maxTileY = fixedToTile(posY + 16384 - 1);
                                                int freed;
                                                unstuck: {
                                                    if (minTileX >= 0 && maxTileX < mapWidth && minTileY >= 0 && maxTileY < mapHeight) {
                                                        for (int tx = minTileX; tx <= maxTileX; tx++) {
                                                            for (int ty = minTileY; ty <= maxTileY; ty++) {
                                                                if (tileShape(tileAt(tileIndex(tx, ty))) == 4) {
                                                                    int nx = 0;
                                                                    int ny = 0;
                                                                    // Only the sides above, right and below are tried,
                                                                    // in that order. The first empty neighbour (shape 0)
                                                                    // wins.
                                                                    for (int side = 0; side < 3; side++) {
                                                                        switch (side) {
                                                                            case 0:
                                                                                nx = tx;
                                                                                ny = ty - 1;
                                                                                break;
                                                                            case 1:
                                                                                nx = tx + 1;
                                                                                ny = ty;
                                                                                break;
                                                                            case 2:
                                                                                nx = tx;
                                                                                ny = ty + 1;
                                                                                break;
                                                                            case 3:
                                                                                nx = tx - 1;
                                                                                ny = ty;
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        if (tileShape(tileAt(tileIndex(nx, ny))) == 0) {
                                                                            if (nx != tx) {
                                                                                // Only the axis that differs from the solid tile is
                                                                                // moved. The unit is placed half a tile past
                                                                                // tileToFixed of the neighbour tile.
                                                                                unitX[player] = tileToFixed(nx) + 32768;
                                                                            }
                                                                            if (ny != ty) {
                                                                                unitY[player] = tileToFixed(ny) + 32768;
                                                                            }
                                                                            freed = 1;
                                                                            break unstuck;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        freed = 0;
                                                    } else {
                                                        freed = 0;
                                                    }
                                                }
                                                if (freed != 0) {
                                                    // After the player has been pushed out of a wall,
                                                    // this break leaves the unit switch. Push counting,
                                                    // collisions and the camera follow are skipped for
                                                    // this tick.
                                                    break;
                                                }
                                            }
                                            // pushFrames counts consecutive ticks with
                                            // pushedThisFrame set. A single tick without it resets
                                            // the count to 0.
                                            if (pushedThisFrame) {
                                                pushFrames++;
                                                pushedThisFrame = false;
                                            } else {
                                                pushFrames = 0;
                                            }
                                            if (!frozenNow) {
                                                boolean invincible = isInvincible();
                                                boolean sneaking = isSneaking();
                                                int hits;
                                                // The second argument differs in ghost mode (208
                                                // instead of 478) and controls which units count as
                                                // collisions.
                                                if ((hits = findCollisions(player, ghostMode ? 208 : 478)) > 0) {
                                                    // Hits are handled from last to first. Several hits
                                                    // can each reset or nudge the player in the same
                                                    // tick, and the first entry in collisionList is
                                                    // applied last.
                                                    for (int h = hits - 1; h >= 0; h--) {
                                                        int other = collisionList[h];
                                                        switch (unitTypes[other]) {
                                                            case 1:
                                                                {
                                                                    // An enemy contact undoes this tick's move unless
                                                                    // the player is invincible. A catch needs the player
                                                                    // to be neither invincible nor sneaking. Otherwise
                                                                    // only a walking enemy (state 1) reacts, with state
                                                                    // 14 when the player is invincible and 15 when
                                                                    // sneaking.
                                                                    if (!invincible) {
                                                                        unitX[player] = startX;
                                                                        unitY[player] = startY;
                                                                        changeState(player, 0);
                                                                    }
                                                                    if (!invincible && !sneaking) {
                                                                        playerCaught();
                                                                        changeState(other, 0);
                                                                    } else {
                                                                        if (getState(other) != 1) {
                                                                            break;
                                                                        }
                                                                        int otherFacing = getDirection(other);
                                                                        if (invincible) {
                                                                            setUnitState(other, 14, otherFacing);
                                                                        } else {
                                                                            setUnitState(other, 15, otherFacing);
                                                                        }
                                                                    }
                                                                    int otherX = unitX[other];
                                                                    int otherY = unitY[other];
                                                                    int pushDirection;
                                                                    if (abs(otherX - startX) - halfWidth(other) - halfWidth(player)
                                                                            > abs(otherY - startY) - halfHeight(other) - halfWidth(player)) {
                                                                        if (startX < otherX) {
                                                                            pushDirection = 2;
                                                                        } else {
                                                                            pushDirection = 8;
                                                                        }
                                                                    } else if (startY < otherY) {
                                                                        pushDirection = 4;
                                                                    } else {
                                                                        pushDirection = 1;
                                                                    }
                                                                    if (!sneaking && !invincible) {
                                                                        setDirection(player, pushDirection);
                                                                    }
                                                                    int backDirection = oppositeDirection(pushDirection);
                                                                    setDirection(other, backDirection);
                                                                    // The nudge is a tenth of a tile per axis: 65536 /
                                                                    // 10 = 6553, or -6553 because integer division
                                                                    // rounds toward zero. The player moves this way away
                                                                    // from the enemy.
                                                                    int pushX = (directionX(backDirection) << 16) / 10;
                                                                    int pushY = (directionY(backDirection) << 16) / 10;
                                                                    unitX[player] += pushX;
                                                                    unitY[player] += pushY;
                                                                    break;
                                                                }
                                                            case 2:
                                                                // Bumping an NPC undoes the player's move and resets
                                                                // the NPC to state 0 with parameter 0.
                                                                unitX[player] = startX;
                                                                unitY[player] = startY;
                                                                setUnitState(other, 0, 0);
                                                                break;
                                                            case 4:
                                                                unitX[player] = startX;
                                                                unitY[player] = startY;
                                                                // Loot blocks movement like a wall. It is collected
                                                                // only while canCollect is set and the bag is not
                                                                // full.
                                                                if (canCollect && !isBagFull()) {
                                                                    collectLoot(other);
                                                                }
                                                                break;
                                                            case 6:
                                                                break;
                                                            case 7:
                                                                activateItem(other, false);
                                                                break;
                                                            default:
                                                                unitX[player] = startX;
                                                                unitY[player] = startY;
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                            int facing = getDirection(player);
                                            // The camera aims one tile ahead in the facing
                                            // direction and one tile (65536) above the player,
                                            // plus cameraOffsetX and cameraOffsetY. It follows at
                                            // rate 32 when idle and 64 while walking or gliding.
                                            moveCamera(unitX[player] + cameraOffsetX + (directionX(facing) << 16),
                                                    unitY[player] + cameraOffsetY + (directionY(facing) << 16) - 65536,
                                                    followSpeed);
                                            if (speedBoost && !isStanding(player)) {
                                                spawnUnit((byte) 17, unitX[player], unitY[player] - 1,
                                                        rollVariant(false, false, true), 0, 0, 0);
                                            }
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        // This is recorded before the pause check, so paused
                                        // enemies are still listed as enemies.
                                        enemyIndices[enemyCount] = unit;
                                        enemyCount++;
                                        int enemy = unit;
                                        int slot = enemySlot(unit);
                                        if (areEnemiesPaused()) {
                                            // While enemies are paused, the state time moves
                                            // forward one frame per tick, so elapsed stays the
                                            // same and timed states resume where they stopped. The
                                            // alert timer still counts down.
                                            setStateTime(enemy, getStateTime(enemy) + 1);
                                            if (alertTimers[slot] > 0) {
                                                alertTimers[slot]--;
                                            }
                                            break;
                                        }
                                        int state = getState(enemy);
                                        int elapsed = gameFrame - getStateTime(enemy);
                                        boolean frozenNow;
                                        // A frozen level forces every enemy back to state 0, and
                                        // case 0 then refuses to start patrolling.
                                        if (frozenNow = isTimedMode() ? timedModeFrozen : scoreModeFrozen) {
                                            state = 0;
                                            changeState(enemy, 0);
                                        }
                                        enemyActive[slot] = 1;
                                        switch (state) {
                                            case 0:
                                                if (!frozenNow) {
                                                    changeState(enemy, 1);
                                                    setStateTime(enemy, gameFrame);
                                                }
                                                break unitSwitch;
                                            // State 13 falls through into the walk code facing up
                                            // (1) at the fixed speed 10485. Tile triggers are
                                            // ignored in this state (line 833).
                                            case 13:
                                                setDirection(enemy, 1);
                                            case 1:
                                            case 2:
                                                {
                                                    int posX = unitX[enemy];
                                                    int posY = unitY[enemy];
                                                    int facing = getDirection(enemy);
                                                    int speed = isHardMode() ? 9175 : scaleSpeed(5898);
                                                    if (state == 13) {
                                                        speed = 10485;
                                                    }
                                                    int moveX = directionX(facing) * speed;
                                                    int moveY = directionY(facing) * speed;
                                                    int tile;
                                                    // The tiles three steps and two steps behind the new
                                                    // move are checked. State 4 starts only when the
                                                    // first is kind 3 and the second is not, that is on
                                                    // the step where the enemy has just passed the edge
                                                    // of a kind-3 run. The tile's parameter is passed on
                                                    // as the state parameter.
                                                    if (tileKind(tile = tileAt(tileIndex(fixedToTile(posX - moveX * 3),
                                                            fixedToTile(posY - moveY * 3)))) == 3) {
                                                        int tileValue = tileParam(tile);
                                                        if (tileKind(tileAt(tileIndex(fixedToTile(posX - (moveX << 1)),
                                                                fixedToTile(posY - (moveY << 1))))) != 3) {
                                                            setUnitState(enemy, 4, tileValue);
                                                        }
                                                    }
                                                    moveUnit(enemy, moveX, moveY);
                                                    int overlaps;
                                                    // Any overlap undoes the whole move, and the enemy
                                                    // is set to one step behind its old position (posX -
                                                    // moveX).
                                                    if ((overlaps = findOverlaps(enemy, 6, 65536, 65536, false)) > 0) {
                                                        unitX[enemy] = posX - moveX;
                                                        unitY[enemy] = posY - moveY;
                                                        int scanning = 1;
                                                        for (int h = overlaps - 1; scanning != 0 && h >= 0; h--) {
                                                            int other = collisionList[h];
                                                            switch (unitTypes[other]) {
                                                                case 1:
                                                                    {
                                                                        int otherState = getState(other);
                                                                        int otherX = unitX[other];
                                                                        int otherY;
                                                                        int towardOther;
                                                                        if ((otherY = unitY[other]) < posY) {
                                                                            towardOther = 1;
                                                                        } else if (otherY > posY) {
                                                                            towardOther = 4;
                                                                        } else if (otherX < posX) {
                                                                            towardOther = 8;
                                                                        } else {
                                                                            towardOther = 2;
                                                                        }
                                                                        int otherFacing;
                                                                        // Two enemies meeting turn to face each other and
                                                                        // both enter a pause (states 7 and 12). The
                                                                        // parameter stores the direction to restore. A
                                                                        // head-on meeting, or a meeting with an enemy not
                                                                        // walking, just reverses this enemy and ends the
                                                                        // scan.
                                                                        if ((otherFacing = getDirection(other)) != towardOther
                                                                                && (otherState == 1 || otherState == 6)) {
                                                                            if (otherState != 5 && otherState != 6) {
                                                                                setUnitState(other, 7, reverseOf(otherFacing));
                                                                            } else {
                                                                                setUnitState(other, 7, getParam(other));
                                                                            }
                                                                            setUnitState(enemy, 12, reverseOf(facing));
                                                                            facing = towardOther;
                                                                            int away = reverseOf(towardOther);
                                                                            setDirection(enemy, facing);
                                                                            setDirection(other, away);
                                                                            break;
                                                                        }
                                                                        setDirection(enemy, reverseOf(facing));
                                                                        scanning = 0;
                                                                        break;
                                                                    }
                                                                case 2:
                                                                    // Only a walking enemy (state 1) shoves an NPC: it
                                                                    // moves the NPC a tenth of a tile and resets it. The
                                                                    // enemy enters state 15.
                                                                    if (state == 1) {
                                                                        int otherX = unitX[other];
                                                                        int otherY = unitY[other];
                                                                        setUnitState(enemy, 15, getDirection(enemy));
                                                                        int curX = unitX[enemy];
                                                                        int curY = unitY[enemy];
                                                                        if (abs(curX - otherX) - halfWidth(enemy) - halfWidth(other)
                                                                                > abs(curY - otherY) - halfHeight(enemy) - halfHeight(other)) {
                                                                            if (otherX < curX) {
                                                                                facing = 2;
                                                                            } else {
                                                                                facing = 8;
                                                                            }
                                                                        } else if (otherY < curY) {
                                                                            facing = 4;
                                                                        } else {
                                                                            facing = 1;
                                                                        }
                                                                        int back = oppositeDirection(facing);
                                                                        setDirection(other, facing);
                                                                        setDirection(enemy, back);
                                                                        int pushX = (directionX(back) << 16) / 10;
                                                                        int pushY = (directionY(back) << 16) / 10;
                                                                        unitX[other] += pushX;
                                                                        unitY[other] += pushY;
                                                                        setUnitState(other, 0, 0);
                                                                    }
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    // Snap to the tile grid when close enough
                                                    int newX = unitX[enemy];
                                                    int newY = unitY[enemy];
                                                    // Java's % keeps the sign of the dividend, so offX
                                                    // lies between -65535 and 65535. Folding values
                                                    // above 32768 gives the distance to the nearest grid
                                                    // line. For example, 3*65536 + 62000 gives -3536,
                                                    // and with speed 5898 the enemy snaps up to 4*65536.
                                                    int offX = newX % 65536;
                                                    int offY = newY % 65536;
                                                    if (offX > 32768) {
                                                        offX -= 65536;
                                                    }
                                                    if (offY > 32768) {
                                                        offY -= 65536;
                                                    }
                                                    if (abs(offX) < speed) {
                                                        newX -= offX;
                                                    }
                                                    if (abs(offY) < speed) {
                                                        newY -= offY;
                                                    }
                                                    // Triggers fire only when both coordinates are
                                                    // exactly on the grid. Snapping makes this happen
                                                    // once per tile crossed, not on every frame.
                                                    if (state != 13 && newX % 65536 == 0 && newY % 65536 == 0) {
                                                        int tileX = fixedToTile(newX);
                                                        int tileY = fixedToTile(newY);
                                                        byte trigger;
                                                        if ((trigger = tileTriggers[tileIndex(tileX, tileY)]) > 0) {
                                                            applyTileTrigger(enemy, trigger);
                                                            // The trigger tile is packed as tileX << 16 | tileY.
                                                            // Line 967 unpacks Y with & 0xff, so only tile rows
                                                            // below 256 come back unchanged.
                                                            enemyTriggerTile[slot] = tileX << 16 | tileY;
                                                        }
                                                    }
                                                    unitX[enemy] = newX;
                                                    unitY[enemy] = newY;
                                                    break;
                                                }
                                            case 3:
                                            case 16:
                                                // States 3 and 16 fire their event after 5 frames.
                                                // State 16 then goes on to state 11 and state 3
                                                // returns to state 0.
                                                if (elapsed >= 5) {
                                                    if (state == 16) {
                                                        changeState(enemy, 11);
                                                    } else {
                                                        changeState(enemy, 0);
                                                    }
                                                    triggerEvent(getParam(enemy));
                                                }
                                                break;
                                            case 4:
                                            case 17:
                                                {
                                                    int facing = getDirection(enemy);
                                                    if (elapsed == 2) {
                                                        setDirection(enemy, reverseOf(facing));
                                                        break;
                                                    }
                                                    if (elapsed == 6) {
                                                        int flag = getParam(enemy);
                                                        // This clears one bit of flagBits: word flag >> 5,
                                                        // bit flag & 31. For example, flag 37 clears bit 5
                                                        // of word 1. The step runs at frame 6, between the
                                                        // two turns at frames 2 and 8.
                                                        flagBits[flag >> 5] &= ~(1 << (flag & 0x1f));
                                                        refreshFlags();
                                                        break;
                                                    }
                                                    if (elapsed == 8) {
                                                        setDirection(enemy, reverseOf(facing));
                                                        if (state == 17) {
                                                            changeState(enemy, 11);
                                                            break;
                                                        }
                                                        setUnitState(enemy, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                if (elapsed >= 75) {
                                                    setDirection(enemy, getParam(enemy));
                                                    setUnitState(enemy, 0, 0);
                                                }
                                                break unitSwitch;
                                            case 6:
                                                {
                                                    int facing = getDirection(enemy);
                                                    // Looking around: the enemy rotates every 20 frames,
                                                    // at frames 0, 20, 40, 60 and 80. At frame 80 the
                                                    // stored direction is restored and patrol resumes.
                                                    if (elapsed % 20 == 0) {
                                                        setDirection(enemy, rotateDirection(facing));
                                                    }
                                                    if (elapsed == 80) {
                                                        setDirection(enemy, getParam(enemy));
                                                        setUnitState(enemy, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 7:
                                            case 12:
                                                // Both pauses last exactly 130 frames. Only the low
                                                // 16 bits of the parameter hold the direction to
                                                // restore.
                                                if (elapsed == 130) {
                                                    setDirection(enemy, getParam(enemy) & 0xffff);
                                                    setUnitState(enemy, 0, 0);
                                                }
                                                break;
                                            case 8:
                                                {
                                                    showHint(3);
                                                    int posX = unitX[enemy];
                                                    int posY = unitY[enemy];
                                                    // In state 8 the enemy first walks onto the grid.
                                                    // The chase starts only after it stands exactly on a
                                                    // tile and at least 10 frames have passed.
                                                    if (posX % 65536 == 0 && posY % 65536 == 0) {
                                                        if (elapsed >= 10) {
                                                            startChase(enemy);
                                                        }
                                                        break;
                                                    }
                                                    int facing = getDirection(enemy);
                                                    int speed = scaleSpeed(5898);
                                                    int moveX = directionX(facing) * speed;
                                                    int moveY = directionY(facing) * speed;
                                                    int newX = moveX + posX;
                                                    int newY = moveY + posY;
                                                    int offX = newX % 65536;
                                                    int offY = newY % 65536;
                                                    if (offX > 32768) {
                                                        offX -= 65536;
                                                    }
                                                    if (offY > 32768) {
                                                        offY -= 65536;
                                                    }
                                                    if (abs(offX) < speed) {
                                                        newX -= offX;
                                                    }
                                                    if (abs(offY) < speed) {
                                                        newY -= offY;
                                                    }
                                                    unitX[enemy] = newX;
                                                    unitY[enemy] = newY;
                                                    break;
                                                }
                                            case 9:
                                                {
                                                    if (frozenNow) {
                                                        setUnitState(enemy, 0, 0);
                                                    }
                                                    if (canSeePlayer(enemy) || alertTimers[slot] > 0) {
                                                        alertTimers[slot]--;
                                                        int playerX = unitX[playerIndex];
                                                        int playerY = unitY[playerIndex];
                                                        // A sighting is packed as facing << 16 | tileX << 8
                                                        // | tileY. Tile X and Y get 8 bits each. Adding
                                                        // 32768 rounds the position to the nearest tile.
                                                        int sighting = getDirection(playerIndex) << 16
                                                                | fixedToTile(playerX + 32768) << 8
                                                                | fixedToTile(playerY + 32768);
                                                        lastSeenPlayer[slot] = sighting;
                                                    }
                                                    chasePlayer(enemy, scaleSpeed(10485));
                                                    break unitSwitch;
                                                }
                                            case 10:
                                                if (elapsed < 9) {
                                                    // For the first 9 frames of the search state the
                                                    // enemy faces the direction the player was last seen
                                                    // facing. After that it turns every 10 frames, and
                                                    // after 50 frames it walks back to its trigger tile.
                                                    setDirection(enemy, lastSeenPlayer[slot] >> 16);
                                                } else if (elapsed % 10 == 9 && !levelWon) {
                                                    setDirection(enemy, rotateDirection(getDirection(enemy)));
                                                }
                                                if (elapsed >= 50) {
                                                    setUnitState(enemy, 11, 0);
                                                    int home;
                                                    setHomeTile(enemy, (home = enemyTriggerTile[slot]) >> 16, home & 0xff);
                                                    break unitSwitch;
                                                }
                                                break;
                                            case 11:
                                                chasePlayer(enemy, scaleSpeed(5898));
                                                break;
                                            case 14:
                                            case 15:
                                                // After 50 frames the enemy walks on, facing away
                                                // from the direction stored when the state began.
                                                if (elapsed > 50) {
                                                    int previous = getParam(enemy);
                                                    setUnitState(enemy, 1, 0);
                                                    setDirection(enemy, reverseOf(previous));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Seeing the player updates the sighting every tick. In
                                        // the search state the chase starts again at once. In any
                                        // other state except 8 and 9, the enemy becomes alerted.
                                        if (canSeePlayer(enemy)) {
                                            int playerX = unitX[playerIndex];
                                            int playerY = unitY[playerIndex];
                                            int playerFacing = getDirection(playerIndex);
                                            int tileX = fixedToTile(playerX + 32768);
                                            int tileY = fixedToTile(playerY + 32768);
                                            lastSeenPlayer[slot] = playerFacing << 16 | tileX << 8 | tileY;
                                            if (state == 10) {
                                                startChase(enemy);
                                                break;
                                            }
                                            if (state != 8 && state != 9) {
                                                setUnitState(enemy, 8, 0);
                                            }
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        int npc = unit;
                                        int npcState = getState(unit);
                                        int posX = unitX[npc];
                                        int posY = unitY[npc];
                                        int playerX = unitX[playerIndex];
                                        int playerY = unitY[playerIndex];
                                        int distX = abs(posX - playerX);
                                        int distY = abs(posY - playerY);
                                        if (!isHintShown(5) && hasLineOfSight(posX, posY, playerX, playerY, 4)) {
                                            showHint(5);
                                        }
                                        int powered = !isInvincible() && !isSneaking() ? 0 : 1;
                                        // An NPC notices a player who is neither invincible nor
                                        // sneaking, closer than two tiles (131072) on both axes
                                        // and in line of sight. noticeFrame is set 10 frames
                                        // ahead.
                                        if (powered == 0 && distX < 131072 && distY < 131072
                                                && hasLineOfSight(posX, posY, playerX, playerY, 4)) {
                                            setUnitState(npc, 18, 0);
                                            noticeFrame = gameFrame + 10;
                                        }
                                        int elapsed = gameFrame - getStateTime(npc);
                                        switch (npcState) {
                                            case 0:
                                                // After standing for more than 80 frames, the NPC
                                                // turns to the reverse of a random turn and walks
                                                // again. The current frame is kept as the time of
                                                // its last turn.
                                                if (elapsed > 80) {
                                                    setDirection(npc, reverseOf(randomTurn(getDirection(npc))));
                                                    setUnitState(npc, 1, gameFrame);
                                                }
                                                break;
                                            case 1:
                                                {
                                                    int facing = getDirection(npc);
                                                    // The parameter holds the frame of the last random
                                                    // turn. A new turn needs at least 30 frames since
                                                    // then and a 1-in-32 roll.
                                                    if (getParam(npc) < gameFrame - 30 && random(32) == 0) {
                                                        facing = randomTurn(facing);
                                                        setDirection(npc, facing);
                                                        setParam(npc, gameFrame);
                                                    }
                                                    if (moveUnit(npc, directionX(facing) * 5242, directionY(facing) * 5242)) {
                                                        setUnitState(npc, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 18:
                                                {
                                                    if (elapsed > 30) {
                                                        setUnitState(npc, 0, 0);
                                                    }
                                                    int facing;
                                                    // A noticing NPC turns toward the player. A larger
                                                    // vertical gap makes it face sideways, and otherwise
                                                    // it faces up or down. After 30 frames it goes back
                                                    // to state 0.
                                                    if (distX < distY) {
                                                        if (posX < playerX) {
                                                            facing = 2;
                                                        } else {
                                                            facing = 8;
                                                        }
                                                    } else if (posY < playerY) {
                                                        facing = 4;
                                                    } else {
                                                        facing = 1;
                                                    }
                                                    setDirection(npc, facing);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 4:
                                    if (!isHintShown(2)) {
                                        int loot = unit;
                                        // The loot hint is shown once, when the player comes
                                        // within 10 tiles of loot on both axes.
                                        int tileDistX = fixedToTile(abs(unitX[loot] - unitX[playerIndex]));
                                        int tileDistY = fixedToTile(abs(unitY[loot] - unitY[playerIndex]));
                                        if (tileDistX < 10 && tileDistY < 10) {
                                            showHint(2);
                                        }
                                    }
                                    break;
                                case 5:
                                    {
                                        int cursor = unit;
                                        int posX = unitX[cursor];
                                        int posY = unitY[cursor];
                                        int followRate = 32;
                                        int now;
                                        int elapsed = (now = tickCount) - getStateTime(cursor);
                                        int cursorState = getState(cursor);
                                        int playerX = unitX[playerIndex];
                                        int playerY = unitY[playerIndex];
                                        int behind = oppositeDirection(getDirection(playerIndex));
                                        int targetX = playerX + (directionX(behind) << 16);
                                        int targetY = playerY + (directionY(behind) << 16);
                                        if (cursorState == 0) {
                                            if (cursorPhase == 1 && !isCursorReady()) {
                                                startTransition(3, 0);
                                            }
                                        } else if (cursorState == 1) {
                                            if (cursorPhase == 2) {
                                                // Circle around the highlighted area
                                                followRate = 128;
                                                int baseX = targetX - (directionX(behind) << 16);
                                                int baseY = targetY - (directionY(behind) << 16);
                                                // The orbit centre is moved by half the difference
                                                // of opposite insets (1 against 3 in X, 2 against 0
                                                // in Y). The orbit's diameters are the sums of those
                                                // insets, in tiles.
                                                int centerX = baseX + (highlightInsets[1] - highlightInsets[3] << 16 >> 1);
                                                int centerY = baseY + (highlightInsets[2] - highlightInsets[0] << 16 >> 1);
                                                int spanX = highlightInsets[1] + highlightInsets[3] << 16;
                                                int spanY = highlightInsets[2] + highlightInsets[0] << 16;
                                                int angle;
                                                // The angle wraps at 512 per turn and advances
                                                // 640/17 per tick. Over the 17 ticks of this phase
                                                // it sweeps 640, which is one and a quarter turns.
                                                int offsetX = cosScaled(angle = orbitAngle + elapsed * 640 / 17 & 0x1ff, spanX >> 1);
                                                int offsetY = sinScaled(angle, spanY >> 1);
                                                targetX = centerX + offsetX;
                                                targetY = centerY + offsetY;
                                                if (elapsed >= 17) {
                                                    orbitAngle = Integer.MAX_VALUE;
                                                    advanceCursorPhase();
                                                }
                                            } else if (cursorPhase == 0) {
                                                targetX = cursorHomeX;
                                                targetY = cursorHomeY;
                                            } else if (elapsed >= phaseEndTimes[cursorPhase]) {
                                                advanceCursorPhase();
                                            }
                                        }
                                        if (cursorState == 3) {
                                            unitX[cursor] = targetX;
                                            unitY[cursor] = targetY;
                                            if (cursorPhase == 1 && !isCursorReady()) {
                                                break;
                                            }
                                            finishCursorPhase();
                                            break;
                                        }
                                        if (cursorState == 2) {
                                            // In phase 0 a held cursor jumps to its target only
                                            // after 13 ticks. Phase 1 cannot finish until
                                            // isCursorReady.
                                            if (cursorPhase != 0 || elapsed > 13) {
                                                unitX[cursor] = targetX;
                                                unitY[cursor] = targetY;
                                            }
                                            if (elapsed >= phaseHoldTimes[cursorPhase] && (cursorPhase != 1 || isCursorReady())) {
                                                finishCursorPhase();
                                            }
                                            break;
                                        }
                                        if (targetX == posX && targetY == posY) {
                                            // The arrival tick is recorded once per stop. Any
                                            // further movement sets it back to -1.
                                            if (cursorArrivedTick == -1) {
                                                cursorArrivedTick = now;
                                            }
                                            break;
                                        }
                                        // Each tick the cursor covers followRate/128 of the
                                        // remaining distance: a quarter at 32 and all of it at
                                        // 128. Each step is at least 1 unit, so the cursor always
                                        // reaches the target exactly. For example, a gap of 65536
                                        // at rate 32 gives a step of 16384.
                                        int stepX = (targetX - posX) * followRate >> 7;
                                        int stepY = (targetY - posY) * followRate >> 7;
                                        if (targetX < posX) {
                                            stepX = min(-1, stepX);
                                        } else if (targetX > posX) {
                                            stepX = max(1, stepX);
                                        }
                                        if (targetY < posY) {
                                            stepY = min(-1, stepY);
                                        } else if (targetY > posY) {
                                            stepY = max(1, stepY);
                                        }
                                        unitX[cursor] = posX + stepX;
                                        unitY[cursor] = posY + stepY;
                                        int heading = 0;
                                        if (stepX < 0) {
                                            heading = 8;
                                        } else if (stepX > 0) {
                                            heading = 2;
                                        }
                                        if (stepY < 0) {
                                            heading |= 1;
                                        } else if (stepY > 0) {
                                            heading |= 4;
                                        }
                                        // 0xa keeps only the left and right bits and 5 keeps only
                                        // up and down, so the cursor shows the direction of its
                                        // larger step.
                                        cursorDirection = abs(stepX) >= abs(stepY) ? heading & 0xa : heading & 5;
                                        cursorArrivedTick = -1;
                                        break;
                                    }
                                case 8:
                                    {
                                        int guide = unit;
                                        if (guideCaught) {
                                            changeState(guide, 0);
                                            moveCamera(unitX[guide], unitY[guide], 96);
                                            break;
                                        }
                                        int hits;
                                        if ((hits = findCollisions(guide, 3)) > 0) {
                                            for (int h = hits - 1; h >= 0; h--) {
                                                int other = collisionList[h];
                                                switch (unitTypes[other]) {
                                                    case 0:
                                                        // A player touching the guide is moved below it,
                                                        // with an extra 8192 (an eighth of a tile) of gap,
                                                        // and then re-sorted for drawing.
                                                        unitY[other] = unitY[guide] + halfHeight(guide) + halfHeight(other) + 8192;
                                                        updateDrawOrder(other);
                                                        break;
                                                    case 1:
                                                        // Touching an enemy ends the guide's run.
                                                        // guideCaught also keeps the tick running while
                                                        // dialogs are open (line 222).
                                                        guideCaught = true;
                                                        if (mapViewActive) {
                                                            closeMapView();
                                                        }
                                                        playerCaught();
                                                        changeState(guide, 0);
                                                        changeState(other, 0);
                                                        setUnitState(playerIndex, 0, 0);
                                                        break unitSwitch;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        int stepTime = gameFrame - tutorialStepStart;
                                        switch (tutorialStep) {
                                            case 4:
                                                if (stepTime == 5) {
                                                    setDirection(guide, 2);
                                                    break;
                                                }
                                                if (stepTime == 10) {
                                                    setUnitState(guide, 1, 0);
                                                    break;
                                                }
                                                if (stepTime > 10 && stepTime < 44) {
                                                    // The guide walks 9830 per frame, about 0.15 tile.
                                                    // The 33 frames from 11 to 43 move it about 4.9
                                                    // tiles.
                                                    unitX[guide] += 9830;
                                                    break;
                                                }
                                                if (stepTime == 44) {
                                                    setUnitState(guide, 0, 0);
                                                    break;
                                                }
                                                if (stepTime == 49) {
                                                    triggerEvent(0);
                                                    break;
                                                }
                                                if (stepTime == 54) {
                                                    setUnitState(guide, 1, 0);
                                                    break;
                                                }
                                                if (stepTime > 54 && stepTime < 67) {
                                                    unitX[guide] += 9830;
                                                    break;
                                                }
                                                if (stepTime == 67) {
                                                    setUnitState(guide, 0, 0);
                                                    setTutorialStep(5);
                                                }
                                                break;
                                            case 8:
                                                if (stepTime == 5) {
                                                    setUnitState(guide, 1, 0);
                                                    break;
                                                }
                                                if (stepTime > 5 && stepTime < 45) {
                                                    unitX[guide] += 9830;
                                                    break;
                                                }
                                                if (stepTime == 45) {
                                                    setUnitState(guide, 0, 0);
                                                    setTutorialStep(9);
                                                }
                                                break;
                                            case 9:
                                                // In step 9 a new cursor is spawned, one tile right
                                                // of the guide, on every tick once no dialog is
                                                // open.
                                                if (stepTime > 5 && activeDialog == -1) {
                                                    spawnedMarker = spawnUnit((byte) 5, unitX[guide] + 65536, unitY[guide], 0, 0, 0, 0);
                                                    cursorPhase = 0;
                                                }
                                                break;
                                            case 15:
                                                if (stepTime == 5) {
                                                    setUnitState(guide, 1, 0);
                                                    break;
                                                }
                                                if (stepTime > 5 && stepTime < 24) {
                                                    unitX[guide] += 9830;
                                                    break;
                                                }
                                                if (stepTime == 24) {
                                                    setUnitState(guide, 0, 0);
                                                    break;
                                                }
                                                if (stepTime == 29) {
                                                    triggerEvent(2);
                                                    break;
                                                }
                                                if (stepTime == 34) {
                                                    setTutorialStep(16);
                                                }
                                                break;
                                            case 18:
                                                if (stepTime == 5) {
                                                    setUnitState(guide, 1, 0);
                                                    break;
                                                }
                                                if (stepTime > 5 && stepTime < 18) {
                                                    unitX[guide] += 9830;
                                                    break;
                                                }
                                                if (stepTime == 18) {
                                                    setUnitState(guide, 0, 0);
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
                            // Moving a unit vertically changes its draw order, so it is re-sorted
                            // only when Y changed and the unit still exists.
                            if (unitTypes[unit] != -1 && oldY != unitY[unit]) {
                                updateDrawOrder(unit);
                            }
                            // The scan stops once as many units have been handled as
                            // activeUnitCount. If that count is lower than the real number of live
                            // units, the units in later slots are never updated.
                            if (processed >= activeUnitCount) {
                                break;
                            }
                        }
                    }
                    // Type 0 events post their argument as a command and move on at once. Type 1
                    // events open dialog 33 and keep the dialog id in pendingDialog. They advance
                    // only after dialogState returns to -1.
                    if (eventPending != 0) {
                        byte event = currentEvent;
                        switch (eventTypes[event]) {
                            case 0:
                                postCommand(eventArgs[event]);
                                nextEvent();
                                break;
                            case 1:
                                if (pendingDialog == -1) {
                                    openDialog(33);
                                    pendingDialog = eventArgs[event];
                                    break;
                                }
                                if (dialogState == -1) {
                                    pendingDialog = -1;
                                    nextEvent();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    prevFrameEventFlag = frameEventFlag;
                    // Tutorial steps advance only when their frame count matches exactly or a
                    // dialog has closed. Steps 6, 9 and 10 move the tutorial on without passing
                    // through every number.
                    if (isTutorial()) {
                        int stepTime = gameFrame - tutorialStepStart;
                        switch (tutorialStep) {
                            case 0:
                                if (stepTime == 15) {
                                    setMoveTarget(301);
                                    tutorialHintText = 317;
                                    break;
                                }
                                if (stepTime > 15 && activeDialog == -1) {
                                    setMoveTarget(302);
                                    setTutorialStep(1);
                                    break;
                                }
                                return;
                            case 1:
                                if (activeDialog == -1) {
                                    tutorialHintText = -1;
                                    setTutorialBanner(312);
                                    setTutorialStep(2);
                                    break;
                                }
                                return;
                            case 2:
                                if (stepTime == 5) {
                                    tutorialHintText = 318;
                                }
                                // Step 2 waits until tutorialCounter is exactly 20.
                                if (tutorialCounter == 20) {
                                    setTutorialBanner(-1);
                                    tutorialHintText = -1;
                                    setTutorialStep(3);
                                    break;
                                }
                                return;
                            case 3:
                                if (stepTime == 5) {
                                    setMoveTarget(303);
                                    break;
                                }
                                if (stepTime > 5 && activeDialog == -1) {
                                    setTutorialStep(4);
                                    break;
                                }
                                return;
                            case 5:
                                if (stepTime == 5) {
                                    setMoveTarget(304);
                                } else if (stepTime > 5 && activeDialog == -1) {
                                    setTutorialBanner(313);
                                    if (restMarker == -1) {
                                        tutorialHintText = 319;
                                    } else {
                                        tutorialHintText = 320;
                                    }
                                }
                                if (isTutorialGoalMet(1)) {
                                    setTutorialBanner(-1);
                                    tutorialHintText = -1;
                                    setTutorialStep(7);
                                    break;
                                }
                                return;
                            case 6:
                                // Step 6 goes back to step 5 once no dialog is open, or as soon as
                                // restMarker has been set.
                                if (activeDialog != -1 && restMarker == -1) {
                                    return;
                                }
                                setTutorialStep(5);
                                break;
                            case 7:
                                if (stepTime == 5) {
                                    setMoveTarget(306);
                                    break;
                                }
                                if (stepTime > 5 && activeDialog == -1) {
                                    setTutorialStep(8);
                                    break;
                                }
                                return;
                            case 9:
                                if (stepTime == 5) {
                                    setMoveTarget(307);
                                    break;
                                }
                                if (stepTime > 5 && activeDialog == -1) {
                                    setMoveTarget(-1);
                                    setTutorialStep(10);
                                    break;
                                }
                                return;
                            case 10:
                                if (stepTime == 25) {
                                    setMoveTarget(308);
                                    break;
                                }
                                if (stepTime > 25 && activeDialog == -1) {
                                    setTutorialStep(11);
                                    break;
                                }
                                return;
                            case 11:
                                if (stepTime == 5) {
                                    setTutorialBanner(314);
                                    tutorialHintText = 321;
                                    break;
                                }
                                if (stepTime > 5 && tutorialMapOpened) {
                                    setTutorialStep(12);
                                    setTutorialBanner(315);
                                    tutorialHintText = 322;
                                    break;
                                }
                                return;
                            case 12:
                                if (stepTime > 10 && tutorialMapMoved) {
                                    setTutorialStep(13);
                                    tutorialHintText = 323;
                                    break;
                                }
                                return;
                            case 13:
                                if (stepTime > 10 && tutorialMapClosed) {
                                    setTutorialStep(14);
                                    tutorialHintText = -1;
                                    setTutorialBanner(-1);
                                    break;
                                }
                                return;
                            case 14:
                                if (stepTime == 35) {
                                    setMoveTarget(309);
                                    break;
                                }
                                if (stepTime > 35 && activeDialog == -1) {
                                    setTutorialStep(15);
                                    break;
                                }
                                return;
                            case 16:
                                if (stepTime == 5) {
                                    setMoveTarget(310);
                                }
                                if (isTutorialGoalMet(3)) {
                                    setTutorialStep(18);
                                    changeState(tutorialUnit, 13);
                                }
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    return;
                }
                return;
            case 11:
                // This clears the move target and masks keys 3 and 4, so a press still held does
                // not repeat.
                setMoveTarget(-1);
                applyKeyMask(3);
                applyKeyMask(4);
                return;
            case 12:
                instance.onCommand12();
                return;
            case 13:
                instance.onCommand13();
                return;
            case 14:
                onCommand14();
                return;
            case 15:
                onCommand15();
                return;
            case 16:
                instance.onCommand16();
                return;
            case 17:
                onCommand17();
                return;
            case 18:
                onCommand18();
                return;
            case 19:
                resetPlayfield();
                return;
            case 20:
                onCommand20();
                return;
            case 21:
                onCommand21();
                return;
            case 22:
                onCommand22();
                return;
            case 23:
                instance.onCommand23();
                return;
            case 24:
                onCommand24();
                return;
            case 25:
                onCommand25();
                return;
            case 26:
                return;
            case 27:
                onCommand27();
                return;
            case 28:
                return;
            case 29:
                onCommand29();
                return;
            case 30:
                return;
            case 31:
                return;
            case 32:
                return;
            case 33:
                return;
            case 34:
                onCommand34();
                return;
            case 35:
                onCommand35();
                return;
            case 36:
                instance.onCommand36();
                return;
            case 37:
                onCommand37();
                return;
            case 38:
                return;
            case 39:
                onCommand39();
                return;
            case 40:
                onCommand40();
                return;
            case 41:
                onCommand41();
                return;
            case 42:
                onCommand42();
                return;
            case 43:
                onCommand43();
                return;
            case 44:
                onCommand44();
                return;
            case 45:
                onCommand45();
                return;
            case 46:
                onCommand46();
                return;
            case 47:
                onCommand47();
                return;
            case 48:
                onCommand48();
                return;
            case 49:
                onCommand49();
                return;
            case 50:
                onCommand50();
                return;
            case 51:
                onCommand51();
                return;
            case 52:
                onCommand52();
                return;
            case 53:
                onCommand53();
                return;
            case 54:
                onCommand54();
                return;
            case 55:
                onCommand55();
                return;
            case 56:
                onCommand56();
                return;
            case 57:
                onCommand57();
                return;
            case 58:
                onCommand58();
                return;
            case 59:
                return;
            case 60:
                return;
            case 61:
                onCommand61();
                return;
            case 62:
                onCommand62();
                return;
            case 63:
                onCommand63();
                return;
            case 64:
                onCommand64();
                return;
            case 65:
                return;
            case 66:
                onCommand66();
                return;
            case 67:
                onCommand67();
                return;
            case 68:
                onCommand68();
                return;
            case 69:
                onCommand69();
                break;
            default:
                break;
        }
    }
}
