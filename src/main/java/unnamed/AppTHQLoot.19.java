package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

    static int tickMillis = 60;

    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewOriginX;
    private static int viewOriginY;
    private static int viewFlags;

    protected static final Object[] resources = new Object[34];

    private static CachedResource[] cachedResources = new CachedResource[34];

    static String pendingText;

    private static int[] sineTable = new int[(int) 128 + 1];

    private static int[] lineOffsets;

    private static byte[] resourceBytes;

    private static DataInputStream dataStream;

    private static byte[][] byteTables;

    private static boolean streamOpen;

    private static byte[] scratchBytes;

    private static boolean loadPending;

    private static int loadIndex;

    private static long lastTickTime;

    private static byte[][] imageBlocks;

    private static Thread[] bgThreads;

    private static boolean threadStarted;

    private static volatile int threadState;

    private static boolean paused;

    private static volatile boolean running;

    private static byte[][] effectBlocks;

    private static final Clock clock;

    private static int currentPhase;

    private static int dialogTarget;

    private static boolean menuOpen;

    private static int menuIndex;

    private static int randomSeed;

    private static boolean soundOn;

    private static byte[] saveBuffer;

    private static int[] playerFlags;

    private static int[] rowFlags;

    private static StringBuffer textBuffer;

    private static int flagMask;

    private static int availableMask;

    private static int lastBitValue;

    private static int[] bonusValues;

    private static int distance;

    private static int manaMax;

    private static int footerState;

    private static int[] partyLevels;

    private static int[] partyExp;

    private static int itemLevel;

    private static int dropChance;

    private static int[] screenStates;

    private static int[] cursorOffsets;

    private static int[] cursorPositions;

    private static int bonusSum;

    private static int fadeTarget;

    private static int slotCount;
    private static int slotIndex;
    private static int rowCount;
    private static int rowIndex;

    private static int scoreTotal;
    private static int bestScore;
    private static int lootCount;
    private static int goldCount;
    private static int gemCount;
    private static int turnCount;
    private static int comboCount;
    private static int bonusCount;
    private static int timerStart;
    private static int timerLimit;
    private static int menuCursor;
    private static int menuTop;
    private static int menuSize;
    private static int soundLevel;
    private static int vibrationLevel;

    private static int cellStep;

    private static int dragStep;

    private static int drawY;

    private static int dragTarget;

    private static int fadeOffset;

    static int debugLevel;

    private static int cheatLevel;

    private static Random random;

    private static int cellScale;

    private static int callbackId;

    private static int gameScore;

    private static int dragStartTime;

    private static int dragDirection;

    private static int dragPosition;

    private static boolean rankRevealed;

    private static Image logoImage;

    private static int splashTicks;

    private static boolean fadeRequested;

    private static void showMessage(String s, String ex, int frame) {
        drawScreenByState(frame);
        if (s != null) {
            setMessage(s);
        }
        int m = lineOffsets[1];

        int max;
        // With no total known both counts become 1, a full bar and no division by zero. A pending
        // fade forces 0 of 8 instead.
        if ((max = lineOffsets[0]) == 0)
        {
            m = max = 1;
        }
        if (fadeRequested)
        {
            max = 8;
            m = 0;
            fadeRequested = false;
        }
        if (max < m)
        {
            max = m;
        }
        if (ex != null)
        {
            drawRegion(ScreenLayout.messageX, ScreenLayout.messageCenterY - ScreenLayout.messageHalfHeight, ScreenLayout.messageWidth, ScreenLayout.messageHalfHeight << (int) 1);
            drawText((int) 1, ex, (int) 3);
            popAndDraw();
        }
        // The bar grows over time from one eighth of the width to full over 1000 ms, but is capped
        // by the real load fraction, so it never runs ahead of the loading.
        int x = (screenWidth >> 3) + ((screenWidth - (screenWidth >> 3)) * getElapsedTime()) / 1000;
        long startOffset;
        drawPacked(startOffset = ScreenLayout.progressRect, (int) 0, (int) 0);
        x = min(x, (screenWidth >> 3) + ((screenWidth - (screenWidth >> 3)) * m) / max);
        setPartyMode(3);
        drawRegion((int) 0, (int) 0, x, screenHeight);
        setPartyMode(2);
        popAndDraw();
        popAndDraw();

    }

    private static void beginDragLeft() {
        dragDirection = -1;
        dragStartTime = clock.timeMillis();

        // Leaves debugLevel alone unless it is 4 while level 4 is not available, in which case it
        // falls back to 0.
        if ((loadSettings() && hasSlot((int) 4)) || debugLevel != 4)
        {
            return;
        }
        debugLevel = (int) 0;
    }

    private static void beginDragRight() {
        dragDirection = 1;
        dragStartTime = clock.timeMillis();
        cheatLevel = debugLevel;
    }

    private static void markDragPositive() {
        dragDirection = 1;
    }

    private static void markDragNegative() {
        dragDirection = -1;
    }

    private static void releaseDrag() {
        boolean flag = false;
        gameScore = (int) 0;
        int ms = 0;
        // A drag longer than 1000 ms counts as finished: the position advances by one full step
        // and the target settles on it. Otherwise the target is interpolated by dragScale.
        if ((ms = clock.timeMillis() - dragStartTime) > (int) 1000)
        {
            dialogTarget = 66;
            if (dragDirection == 1)
            {
                flag = true;
            }
            dragPosition += dragStep * dragDirection;
            dragDirection = (int) 0;
            dragTarget = dragPosition;
            if (!flag)
            {
                drawSpinnerFrame(false, false, false);
                drawReelGrid(false, false);
                return;
            } else
            {
                drawMainScreen();
                return;
            }
        } else
        {
            dragTarget = dragPosition + dragScale(ms) * dragDirection;
            drawSpinnerFrame(true, false, false);
            if (dragDirection == -1)
            {
                drawReelGrid(false, false);
            } else
            {
                drawReelGrid(true, false);
            }
            return;
        }
    }

    private static void finishDrag(boolean flag, boolean flag1) {
        int stopOnEdge = getElapsedTime();
        if (stopOnEdge > (int) 1000)
        {
            dialogTarget = 66;
            dragPosition += dragStep * dragDirection;
            dragDirection = (int) 0;
            dragTarget = dragPosition;
            if (flag)
            {
                drawSpinnerFrame(false, false, false);
                drawReelGrid(false, false);
                return;
            }
            if (flag1)
            {
                drawMainScreen();
                updateCursor((int) 0);
            }
            applyLock(false);
            return;
        }
        dragTarget = dragPosition + dragScale(stopOnEdge) * dragDirection;
        if (flag1)
        {
            drawSpinnerFrame(false, false, flag);
            drawReelGrid(!flag, true);
            updateCursor(dragTarget - dragPosition);
        } else
        {
            drawSpinnerFrame(false, true, flag);
            drawReelGrid(!flag, true);
        }
    }

    private static void resetMenu() {
        drawMainScreen();
        updateCursor((int) 0);
        drawHighlight(false);
        setPanelState(0L, 0L, 0L, (int) 0, (int) 0, false, false);
        flushFrame(false);
    }

    private static void resetWith(boolean flag) {
        applyLock(false);
        drawHighlight(flag);
        setPanelState(0L, 0L, 0L, (int) 0, (int) 0, false, false);
        flushFrame(false);
    }

    private static void drawOptionsMenu() {
        drawTitleScreen();
        if ((availableMask & 1) != 0)
        {
            // x & -x isolates the lowest set bit; the index of (bit - 1) is that bit's position
            // and picks the matching label strings.
            int lowBitFinder = lastBitValue & -lastBitValue;
            int verticalAlign = 0;
            if (lowBitFinder != 0)
            {
                verticalAlign = bitIndexOf(lowBitFinder - 1);
            }
            int middleCenterPointX = screenWidth >> 1;
            int middleCenterPointY = screenHeight >> 1;
            showLabel(getString((int) 291), (int) 1, (int) 3);
            drawSelector(-1, screenWidth >> 1, (screenHeight >> 1) + 16, verticalAlign);
            drawString((int) 0, getString(verticalAlign + 275), middleCenterPointX, middleCenterPointY - 21, 33);
            drawString(1, getString(verticalAlign + 283), middleCenterPointX, middleCenterPointY + 21, 17);
        }

        flushFrame(false);
    }

    private static void drawResultsScreen() {
        int frameHeight = getFontHeight((int) 0);
        drawScreenByState(4);
        int a = getElapsedTime();
        Graphics g = screenGraphics;
        if (a <= 2500)
        {
            if (rankRevealed)
            {
                rankRevealed = false;
                applySelection();
            }
            // cellScale and callbackId hold the total and current tick counts of the 2500 ms
            // intro, for the sprite drawn next.
            cellScale = 2500 / tickMillis;
            callbackId = a / tickMillis;
            drawSpriteCentered(g, 229, screenWidth >> 1, (screenHeight >> 1) - (frameHeight >> 1));
        } else
        {
            int rating = stepOf(distance);
            int cursorY = screenHeight >> 1;
            int cursorX = screenWidth >> 1;
            int ratingTemp = rating;
            int unlockedTemp = manaMax;
            a -= 2500;
            int animtime = (4 - rating) * 200;
            // The rank marker climbs from rank 4 down to the reached rank at 200 ms per step,
            // after a 1000 ms pause. With rating 1, animtime is 600, so the climb runs from 1000
            // to 1600 ms.
            if (a < animtime + 1000)
            {
                if (a > 1000)
                {
                    ratingTemp = 4 - (((4 - rating) * (a - 1000)) / (animtime));
                } else
                {
                    ratingTemp = 4;
                }
            }
            int currentY = (cursorY - ratingTemp * frameHeight);
            for (int currentLine = 0; currentLine < (int) 5; currentLine++)
            {
                // the reached rank blinks for a while, then the other ranks disappear
                if (currentLine == ratingTemp && a > animtime + 200 + 1000 && a < animtime + 1000 + 200 + 700)
                {
                    // Six half-periods over 700 ms make the reached rank blink three times.
                    if ((((a - animtime - 1000 - 200) * 6) / 700 & 1) == 1)
                    {
                        currentY += frameHeight;

                        continue;
                    }
                } else if (currentLine != ratingTemp && a > animtime + 200 + 1000 + 2000)
                {
                    currentY += frameHeight;

                    continue;
                }
                boolean flag1;
                flag1 = (a < (int) 1000 | currentLine != ratingTemp);
                textBuffer.setLength((int) 0);
                textBuffer.append(getString(246 + currentLine));
                // Ranks below the unlocked count that are not yet passed are masked with '?' but
                // keep their spaces, so the line keeps its shape.
                if (currentLine < unlockedTemp && (currentLine < ratingTemp || a < (int) 1000))
                {
                    for (int l1 = 0; l1 < textBuffer.length(); l1++)
                    {
                        if (textBuffer.charAt(l1) != ' ')
                        {
                            textBuffer.setCharAt(l1, '?');
                        }
                    }
                }
                drawString(flag1 ? 1 : 0, textBuffer.toString(), cursorX, currentY, (int) 3);
                currentY += frameHeight;
            }

            // rankRevealed ensures applySelection runs once when the other ranks vanish and once
            // more on the next intro pass.
            if (a > animtime + 200 + 1000 + 2000 && !rankRevealed)
            {
                rankRevealed = true;
                applySelection();
            }
        }

        flushFrame(false);
    }

    private static void drawScoreBoard(boolean flag) {
        int currentFrameHeight = (screenHeight >> 1) - getFontHeight((int) 0);
        int elapsedTime;
        if ((elapsedTime = getElapsedTime()) > (int) 1200 && !flag)
        {
            dialogTarget = 66;
        }

        drawScreenByState(4);
        int difference;
        // The plain, unanimated label is used when the level is 1 (there is no previous value to
        // roll from), when flag forces it, or once the 1200 ms animation is over.
        if ((difference = itemLevel) == 1 || flag || elapsedTime > (int) 1200)
        {
            drawString((int) 0, getString((int) 254) + " " + difference, screenWidth >> 1, currentFrameHeight, 17);
            return;
        }
        int scoreBeforeUpdate = difference - 1;
        String animatedString = getString((int) 254) + " ";
        int scoreBeforeUpdateWidth = textWidth((int) 0, animatedString + scoreBeforeUpdate);
        int animateFrameWidth = textWidth((int) 0, animatedString + difference);
        int frameWidth;
        if (elapsedTime < 0)
        {
            frameWidth = scoreBeforeUpdateWidth;
        } else if (elapsedTime > (int) 250)
        {
            frameWidth = animateFrameWidth;
        } else
        {
            // Eases the width from the old label to the new over the first 250 ms: (elapsedTime <<
            // 7) / 250 maps 0..250 ms onto 0..128, the quarter-wave range of sinScaled, so e.g. at
            // 125 ms the angle is 64.
            frameWidth = scoreBeforeUpdateWidth + sinScaled((elapsedTime << 7) / 250, animateFrameWidth - scoreBeforeUpdateWidth);
        }
        int scoreBeforeUpdateWidthHalf = frameWidth >> 1;
        int right = (screenWidth >> 1) + (frameWidth - scoreBeforeUpdateWidthHalf);
        saveClip(screenGraphics);
        setClipRect(screenGraphics, 0, currentFrameHeight, screenWidth, getFontHeight((int) 0));
        // The shown value only changes after 650 ms, when every rolling digit has finished moving.
        int shownScore = scoreBeforeUpdate;
        if (elapsedTime > (int) 650)
        {
            shownScore = difference;
        }
        int newDigits[] = digitsOf(shownScore, 10);

        if (elapsedTime > (int) 200 && elapsedTime < (int) 650)
        {
            int currentDigits[] = digitsOf(difference, 10);
            int l1 = 0;

            // highest digit position that rolls over
            for (int j4 = 9; j4 >= 0; j4--)
            {
                if (currentDigits[j4] <= newDigits[j4])
                {
                    continue;
                }
                l1 = j4;
                break;
            }

            for (int k4 = 0; k4 < 10; k4++)
            {
                if (currentDigits[k4] == -1)
                {
                    continue;
                }
                int textOffsetY = currentFrameHeight;
                if (k4 <= l1)
                {
                    // Roll progress runs from 200 ms to 650 ms; part << 9 / 450 gives 0..512, so
                    // higher positions can be delayed by up to 256 and still finish a full roll.
                    int part = elapsedTime - 200;
                    int partLimit = (int) 450;
                    int partOfPart = part << 9;
                    int ratio = partOfPart / partLimit;
                    if (l1 > 0)
                    {
                        // Staggers the digits: each higher position starts later by 256 / l1, so
                        // the lowest digit leads and the topmost starts last.
                        ratio -= (k4 << 8) / l1;
                    }
                    ratio = clamp(ratio, (int) 0, (int) 256);
                    textOffsetY = currentFrameHeight + ((ratio * getFontHeight((int) 0)) / 256);
                }
                if (newDigits[k4] > -1)
                {
                    drawString((int) 0, Integer.toString(newDigits[k4]), right, textOffsetY, 24);

                }
                // Text is drawn right-aligned, so the returned width is subtracted to step left to
                // the next more significant digit; cellStep then adjusts the spacing.
                right -= drawString((int) 0, Integer.toString(currentDigits[k4]), right, textOffsetY - getFontHeight((int) 0), 24);
                right += cellStep;
            }

        } else
        {
            for (int scorePrintableWidth = 0; scorePrintableWidth < 10; scorePrintableWidth++)
            {
                if (newDigits[scorePrintableWidth] == -1)
                {
                    continue;
                }
                right -= drawString((int) 0, Integer.toString(newDigits[scorePrintableWidth]), right, currentFrameHeight, 24);
                right += cellStep;
            }

        }
        restoreClip(screenGraphics);
        scoreBeforeUpdateWidthHalf = (screenWidth >> 1) - scoreBeforeUpdateWidthHalf;
        drawString((int) 0, getString((int) 254), scoreBeforeUpdateWidthHalf, currentFrameHeight, 20);

    }

    private static void updateSpinner() {
        int p;
        int elapsedTime;
        if (dragDirection == (int) 0)
        {
            dragTarget = dragPosition;
            drawSpinnerFrame(false, false, false);
            drawLeftPanel2();
        } else
        {
            if ((elapsedTime = clock.timeMillis() - dragStartTime) > (int) 1000)
            {
                dragPosition += dragStep * dragDirection;
                dragDirection = (int) 0;
                dragTarget = dragPosition;
                applySelection();

            } else
            {
                dragTarget = dragPosition + dragScale(elapsedTime) * dragDirection;
            }
            drawSpinnerFrame(false, false, false);
        }
        drawReelGrid(true, false);
        drawReelGrid(false, false);
        if (dragDirection == (int) 0)
        {
            long leftOffset, rightOffset;
            drawPacked(leftOffset = ScreenLayout.leftArrowRect, (int) 0, (int) 0);
            setBonusMode((int) 8);
            popAndDraw();
            drawPacked(rightOffset = ScreenLayout.rightArrowRect, (int) 0, (int) 0);
            setBonusMode((int) 2);
            popAndDraw();
            if ((p = getInputDelta(getKeyMask((int) 0))) != (int) 0)
            {
                // Input and drag run in opposite directions, so pressing one way slides the reel
                // the other way. cheatLevel keeps the old level for the outgoing reel.
                dragDirection = -p;
                dragStartTime = clock.timeMillis();
                cheatLevel = debugLevel;
                if (!hasSlot((int) 4))
                {
                    p = -dragDirection;
                    int levelTemp;
                    if (loadSettings())
                    {
                        levelTemp = debugLevel;
                        // Steps to the next level, wrapping, until hasSlot accepts one. If no
                        // level in 0..4 passes hasSlot this never ends. Adding 5 (or 4) before %
                        // keeps the result non-negative when p is -1.
                        do
                        {
                            levelTemp = (levelTemp + p + 5) % (int) 5;
                        } while (!hasSlot(levelTemp));
                    } else
                    {
                        levelTemp = (debugLevel + p + 4) % (int) 4;
                    }
                    debugLevel = levelTemp;
                }
                clearKeys();
                lastTickTime = 0L;
                applySelection();
                applySelection();
                markDirty(true);
            }
        }
        flushFrame(false);
    }

    /**
     * Splits a non-negative number into decimal digits, least significant first, in a 10-slot
     * array where unused slots hold -1. Zero gives {0, -1, ...}; negative numbers give all -1.
     * maxDigits is ignored and the size is always 10.
     */
    private static int[] digitsOf(int number, int maxDigits) {
        int[] digits = new int[10];
        for (int i = 0; i < 10; i++) {
            digits[i] = -1;
        }

        // Extract each digit (least significant first)
        int digitIndex = 0;
        if (number == 0) {
            digits[0] = 0;
        } else {
            while (number > 0 && digitIndex < digits.length) {
                digits[digitIndex] = number % 10;
                number /= 10;
                digitIndex++;
            }
        }
        return digits;
    }

    private static void drawSpinnerFrame(boolean flag, boolean flag1, boolean flag2) {
        Graphics g = screenGraphics;
        drawHeaderBar();
        drawWithState(0x142229);
        setViewOffset((int) 0, (int) 8);
        drawLeftPanel();
        drawFooterBar();
        setViewOffset((int) 0, 6);
        drawIconAt(g, (int) 32, (int) 19, (screenHeight - (int) 123));
        if (currentPhase == 78)
        {
            drawBackgroundAnim(g);
        }
        setViewOffset((int) 10, (int) 1);
        drawRightPanel();
        if (flag1)
        {
            setViewOffset((int) 0, (int) 1);
            int k = dragTarget - dragPosition;
            if (!flag2)
            {
                k -= dragDirection * dragStep;
            }
            drawCursor(k);
        }
        setViewOffset((int) 0, (int) 0);
    }

    private static void drawReelGrid(boolean flag, boolean flag1) {
        Graphics g = screenGraphics;
        // A fixed seed makes every call draw the same pseudo-random layout, so the grid does not
        // flicker between frames.
        random.setSeed(0L);
        int spriteReferenceOffset = 0;
        int currentItem = debugLevel;
        int currentLevelItemCount = getFlagCost(debugLevel);
        if (dragDirection != 0)
        {
            if (flag)
            {
                if (!flag1)
                {
                    currentItem = cheatLevel;
                    currentLevelItemCount = getFlagCost(cheatLevel);
                }
                spriteReferenceOffset = dragTarget - dragPosition;
            } else
            {
                // The panel not being dragged is drawn one full step behind the moving one, so the
                // two slide in together.
                spriteReferenceOffset = dragTarget - dragPosition - dragDirection * dragStep;
            }
        }

        if (currentPhase == (int) 69 && getElapsedTime() > (int) 1000)
        {
            currentLevelItemCount = fadeTarget;
        }
        int top = fadeOffset << (int) 2;
        drawPacked(ScreenLayout.reelBackRect, spriteReferenceOffset, top);
        int frameHeight = 30;
        int spriteRowOffset = screenWidth - 47;

        for (int currentRow = 0; currentRow < screenHeight; currentRow += 9)
        {
            drawFrame(g, 21, 0, currentRow, (int) 0);
            drawFrame(g, 21, spriteRowOffset, currentRow, 1);
        }

        int labelPadding = 5;
        int right = 2;
        int spriteOffset = 0;
        for (int i = 0; i < 3; ) {
            int spriteX = 2;
            for (int j = 0; j < 3; ) {
                // The centre-bottom cell holds the level emblem instead of two item cells.
                if (i == 2 && j == 1) {
                    drawFrame(g, 25, screenWidth >> 1, screenHeight, currentItem);
                } else {
                    int spriteRowMaskNum;
                    int spriteRowMaskSize;
                    int spriteRowMask;
                    spriteRowMask = cellValueAt(spriteOffset++, currentItem, currentLevelItemCount);
                    spriteRowMaskSize = 24;

                    // A value of -1 means an empty cell; it is drawn with frame 0 of sprite 23
                    // instead of sprite 24.
                    if (spriteRowMask == -1)
                    {
                        spriteRowMask = (int) 0;
                        spriteRowMaskSize = (int) 23;
                    }
                    drawFrame(g, spriteRowMaskSize, spriteX + labelPadding, right + (int) 7, spriteRowMask);
                    spriteRowMaskNum = cellValueAt(spriteOffset++, currentItem, currentLevelItemCount);
                    spriteRowMaskSize = (int) 24;
                    if (spriteRowMaskNum == -1)
                    {
                        spriteRowMaskNum = (int) 0;
                        spriteRowMaskSize = (int) 23;
                    }
                    drawFrame(g, spriteRowMaskSize, spriteX + frameHeight - labelPadding - 7, right + (int) 7, spriteRowMaskNum);
                }
                spriteX += frameHeight;
                j++;
            }

            i++;
            right += frameHeight;
        }

        popAndDraw();
        drawPacked(ScreenLayout.reelFrontRect, spriteReferenceOffset, top);
        drawFrame(g, 22, screenWidth >> 1, screenHeight, currentItem);
        popAndDraw();
    }

    private static void drawLeftPanel2() {
        Graphics g = screenGraphics;
        int themeIndex = decodeValue((int) 12, debugLevel, (int) 0);
        String levelLabel = getString((int) 236 + debugLevel);
        long labelOffset, spriteOffset;
        drawPacked(labelOffset = ScreenLayout.themeLabelRect, (int) 0, (int) 0);
        drawText((int) 1, getString((int) 241 + themeIndex), (int) 6);
        popAndDraw();
        drawPacked(spriteOffset = ScreenLayout.levelLabelRect, (int) 0, (int) 0);
        drawText((int) 1, levelLabel, (int) 6);
        popAndDraw();
        drawPacked(spriteOffset = ScreenLayout.levelBarRect, (int) 0, (int) 0);
        int lead = hasPlayerFlag(debugLevel) ? 0 : partyExp[debugLevel];
        int extra = hasPlayerFlag(debugLevel) ? 0 : decodeValue((int) 12, debugLevel, (int) 1) / (int) 18;
        if (currentPhase == 69)
        {
            // The bar drains by the bonus amount, or by the whole remaining lead when the bonus
            // covers it or the row is complete, linearly over 1500 ms.
            int fillAmount = lead - bonusSum <= 0 || isRowComplete(debugLevel)
                    ? lead + extra
                    : bonusSum;
            int elapsedTime;
            if ((elapsedTime = getElapsedTime()) < (int) 1500)
            {
                lead -= (elapsedTime * fillAmount) / (int) 1500;
            } else
            {
                lead -= fillAmount;
            }
        }
        int width = decodeValue((int) 12, debugLevel, (int) 1) + extra;
        lead += extra;
        if (isTimerExpired())
        {
            if (lead < 0)
            {
                lead = 0;
            }
            // Maps lead to a 79-pixel bar. width must be non-zero. Lead 50 of width 100 gives 39
            // pixels.
            int fillWidth = (lead * 79) / width;
            drawRegion((int) 0, (int) 0, fillWidth, screenHeight);
            int i1 = 0;
            while (i1 < fillWidth)
            {
                drawFrame(g, 36, i1, (int) 0, (int) 0);
                i1 += 15;
                i1++;
            }
            popAndDraw();
            if (fillWidth < 79)
            {
                // Walks back to the last tile start and offsets by the fill, so the empty tiles
                // continue the same 16-pixel grid as the filled ones.
                i1 -= 15;
                i1--;
                i1 -= fillWidth;
                drawRegion(fillWidth, (int) 0, 79 - fillWidth, screenHeight);
                for (; i1 < screenWidth; )
                {
                    drawFrame(g, 36, i1, (int) 0, 1);
                    i1 += 15;
                    i1++;
                }

                popAndDraw();
            }
        }
        popAndDraw();

    }

    /**
     * Gives the index of the lowest bit set in flagMask but not yet in dropChance, or -1 when none
     * is left.
     */
    private static int lowestSetBitIndex()
    {
        int lowF;
        int lowG;
        if ((lowF = flagMask & ~dropChance) != 0
                && (lowG = lowF & -lowF) != 0)
        {
            return bitIndexOf(lowG - 1);
        } else
        {
            return -1;
        }
    }

    private static void selectBit ()
    {
        int k1 = lowestSetBitIndex();
        // With no bit left, k1 is -1, and 1 << -1 sets bit 31.
        dropChance |= 1 << k1;
    }

    private static void enterScreen() {
        fadeOffset = drawY;
        if (frameImage((int) 31, (int) 0) != null)
        {
            drawScreenByState(4);
        } else
        {
            drawScreenByState((int) 0);
        }
        drawLogoBounce();
    }

    private static void drawBackgroundAnim(Graphics g) {
        int i = getElapsedTime() >> (int) 3;
        // reseeding per burst keeps each burst's position stable across frames
        int j = (i >> (int) 8) + 14050;
        randomSeed = j;
        // k is the burst's progress, 0..2040, minus a random delay of up to 1023, so bursts start
        // at staggered times and only draw while progress is 1..1024.
        int k = ((i & 0xff) << (int) 3) - ((nextRandom() >> 3) & 0x3ff);
        int col;
        if ((col = k) > (int) 0 && col <= (int) 1024)
        {
            // Keeps the burst centre at least 32 pixels in from the sides and within the upper
            // half of the screen. This requires a width above 64 and a half-height above 64, or
            // the modulus is zero or negative.
            int i1 = (nextRandom() >> 3) % (screenWidth - 64) + 32;
            int j1 = (nextRandom() >> 3) % ((screenHeight >> 1) - 64) + 32;
            int k1 = (nextRandom() >> 4) & 3;
            if (col < (int) 256)
            {
                drawFade(g, col, Palette.colors[k1]);
            }
            drawSparkles(g, i1, j1, (int) 64, k1, col);
        }
        // The second burst stream is shifted by half a burst period and seeded from another base,
        // so it overlaps the first instead of repeating it.
        i += (int) 128;
        j = (i >> (int) 8) + 1159772;
        randomSeed = j;
        k = ((i & 0xff) << (int) 3) - ((nextRandom() >> 3) & 0x3ff);
        if ((col = k) > (int) 0 && col <= (int) 1024)
        {
            int l1 = (nextRandom() >> 3) % (screenWidth - 64) + 32;
            int i2 = (nextRandom() >> 3) % ((screenHeight >> 1) - 64) + 32;
            int j2 = (nextRandom() >> 4) & 3;
            if (col < (int) 256)
            {
                drawFade(g, col, Palette.colors[j2]);
            }
            drawSparkles(g, l1, i2, (int) 64, j2, col);
        }
    }

    private static void drawFade(Graphics g, int i, int j) {
        // The alpha rises to 128 and falls back to 0 over col 0..256, e.g. col 200 gives alpha 56,
        // so the flash peaks in mid-fade.
        boolean flag = i > 128;
        int a = i;
        if (flag)
        {
            a = (int) 256 - i;
        }
        applyColor(g, j | a << 24);
        fillTranslucentRect(g, (int) 0, (int) 0, screenWidth, screenHeight);
    }

    private static void drawSparkles(Graphics g, int i, int j, int k, int l, int a) {
        if (a < (int) 256)
        {
            // The central glow shrinks as a grows: diameter 1..65 and alpha 119..238. At a = 0 it
            // is 65 pixels across at alpha 238.
            int starSizeMod = (int) 256 - a;
            int aphot = starSizeMod << (int) 6;
            aphot /= (int) 256;
            aphot++;
            int aphotSaeMod = 119;
            aphotSaeMod *= starSizeMod;
            aphotSaeMod /= (int) 256;
            aphotSaeMod += 119;
            applyColor(g, aphotSaeMod << (int) 24 | 0xffffff);
            g.fillArc(i - (aphot >> (int) 1),
                    j - (aphot >> (int) 1),
                    aphot,
                    aphot,
                    (int) 0,
                    (int) 360);
        }

        for (int star = 7; star >= (int) 0; star--)
        {
            int phase;
            // Each star gets a random phase lead of 0..127; stars outside the 1..767 window skip
            // their angle draw, so the seed is stirred by hand to keep later stars varied.
            if ((phase = a + (nextRandom() & 0x7f)) > (int) 0 && phase < (int) 768)
            {
                int angle = nextRandom() >> 4;
                // Stars fly outward along a sine ease to at most 64 pixels while drifting down by
                // up to 32 pixels as a reaches 768.
                int gamma = sinScaled(min((phase << (int) 7) / (int) 768, (int) 128), (int) 64);
                int k2 = sinScaled(angle, gamma) + i;
                int l2 = cosScaled(angle, gamma) + j + (a << 5) / (int) 768;
                drawFrame(g, 43, k2, l2, l);
            } else
            {
                randomSeed = randomSeed + 138805 ^ 0x36728ae2;
            }
        }
    }

    private static void showIntro() {
        openMenuAt(true, (int) 5);
        setViewOffset((int) 0, (int) 8);
        drawReelGrid(false, false);
        setViewOffset((int) 0, (int) 0);
    }

    private static boolean showSplash(int frameTime, int elapsedTime) {
        long startOffset;
        splashTicks++;
        drawPacked(startOffset = ScreenLayout.splashRect, (int) 0, (int) 0);
        fadeOffset = drawY;
        drawHeaderBar();
        if (splashTicks > (int) 16 && frameImage((int) 31, (int) 0) != null)
        {
            drawScreenByState(4);
        } else
        {
            drawScreenByState((int) 0);
        }
        if (elapsedTime > (int) 300)
        {
            screenGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
        }
        flushFrame(false);
        popAndDraw();
        // The splash is done after 2000 ms; the logo appears only after 300 ms.
        if (elapsedTime >= (int) 2000)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void drawLogoBounce() {
        // The logo is lifted by how far drawY has moved since the screen was entered.
        int offset = drawY - fadeOffset;
        screenGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2 - offset, 3);
    }

    private static void requestFade() {
        fadeRequested = true;
    }

    static void changeScreen(int screen, boolean flag) {
        switchScreen(screen, false);
    }
}
