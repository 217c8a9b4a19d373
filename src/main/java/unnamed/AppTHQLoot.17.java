package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static GameCanvas canvas;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int originX;
    private static int originY;
    private static int loadProgress;
    protected static final Object[] resources = new Object[34];
    private static final int[] lookupTable = new int[337];
    private static int[] intBuffer;
    private static byte[] fileData;
    private static DataInputStream dataStream;
    private static byte[][] dataBlocks;
    private static byte[] readBuffer;
    private static int readPosition;
    private static int readLength;
    private static byte[][] levelData;
    private static int levelIndex;
    private static long dialogRect;
    private static byte[][] imageData;
    private static short[] shortTable;
    private static int tickCount;
    private static int viewMode;
    private static char separator;
    private static Thread[] threads;
    private static int keyFlags;
    private static String[] strings;
    private static int[] stateScreenIds;
    private static final GameTimer clock;
    private static int gameState;
    private static int nextState;
    private static int stateParam;
    private static int stateTimer;
    private static int targetScreenX;
    private static int anchorScreenX;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitStates;
    private static int[] unitStartTimes;
    private static short[] textIndex;
    private static int textCount;
    private static StringBuffer textBuffer;
    private static boolean selectionChanged;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int[] slotValues;
    private static int counterValue;
    private static int limitValue;
    private static int totalValue;
    private static int bonusValue;
    private static int rangeMin;
    private static int rangeMax;
    private static int stepValue;
    private static int[] listValues;
    private static int[] listFlags;
    private static int listIndex;
    private static int randomSeed;
    private static int listTop;
    private static int listSize;
    private static int[] slotFlags;
    private static byte dialogChoice;
    private static int messageTimer;
    private static int messageIndex;
    private static int frameTime;
    private static boolean heroHidden;
    private static int currentUnit;
    private static int moveDirection;
    private static int idleSince;
    private static boolean introSkipped;
    private static int activeUnit;
    private static int animSpeed;
    private static boolean inputLocked;
    private static int eventType;
    private static boolean realtimeMode;
    private static int[] eventValues;
    private static int terrainType;
    private static GameTimer animClock;
    private static int[] eventTimes;
    private static char[] digitChars;
    private static int fadeStart;
    private static int lastSelection;
    private static int travelDistance;
    private static int scrollRange;
    private static GameTimer particleClock;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleStart;
    private static int scrollOffset;
    private static boolean backgroundReleased;
    private static int tutorialStep;
    private static int tutorialStepTime;
    private static int tutorialId;
    private static int tutorialStepCount;
    static int tutorialProgress;
    private static int cameraX;
    private static int cameraTargetX;
    private static int pendingCount;
    private static Image backgroundImage;

    private static void drawFadeOverlay() {
        int elapsed;
        int alpha;
        if ((elapsed = clock.getTime() - fadeStart) < 200) {
            alpha = elapsed * 204 / 200;
        } else {
            alpha = 204;
        }
        // The overlay color keeps its fixed RGB and only the top byte changes, so alpha ramps from
        // 0 to 204 over the first 200 time units and then holds; at elapsed 100 alpha is 102.
        int argb = 1654350 + (alpha << 24);
        Graphics g = graphics;
        int width = screenWidth;
        int height = screenHeight;
        int color = g.getColor();
        setArgbColor(g, argb);
        fillRect(g, 0, 0, width, height);
        // The previous color is restored so callers drawing after the overlay are not affected by
        // the translucent fill.
        setColor(g, color);
    }

    private static int getAnimationFrame(boolean alternate, boolean flag, boolean timed) {
        int time;
        if (timed) {
            time = scaledTime(2 * animSpeed);
        } else {
            // Untimed animation advances one frame every two ticks since the active unit's start
            // time.
            time = frameTime - unitStartTimes[activeUnit] >> 1;
        }
        if (alternate) {
            if (timed) {
                time = scaledTime(8 * animSpeed);
            } else {
                time = frameTime - unitStartTimes[activeUnit] >> 1;
            }
        }
        // Frame count and base offset depend on both flags: alternate+timed uses 8 frames from 8,
        // alternate only 2 from 0, timed only 6 from 40, neither 10 from 0.
        int frameCount = alternate ? timed ? 8 : 2 : timed ? 6 : 10;
        // Each animation group owns a block of frameCount frames, and time wraps inside that
        // block, so the result never leaves it.
        return (alternate ? timed ? 8 : 0 : timed ? 40 : 0) + getAnimationGroup(getUnitKind(activeUnit)) * frameCount + time % frameCount;
    }

    private static void drawHero(int owner, int x, int y, int frame) {
        if (owner != -1) {
            if (heroHidden) {
                return;
            }
            if (frame == 4) {
                if (unitStates[currentUnit] != 0) {
                    return;
                }
            }
        }
        if (unitStates[currentUnit] == 2 && terrainType == 2) {
            return;
        }
        int now = frameTime;
        // how far the hero has sunk into the ground; -1 means fully visible
        int sinkLevel = -1;
        int age = now - unitStartTimes[currentUnit];
        if (gameState != 31 && gameState != 70) {
            if (isOnTerrain()) {
                if (terrainType == 0) {
                    if (age < 13) {
                        // On terrain type 0 the hero sinks from 0 to 2 over 13 ticks, for example
                        // age 9 gives 2.
                        sinkLevel = age * 3 / 13;
                    }
                } else if (terrainType != 3 && terrainType != 5 && terrainType != 6) {
                    // Terrain type 2 sinks over 17 ticks, others over 13; once past that duration
                    // the hero is not drawn at all.
                    int duration = terrainType == 2 ? 17 : 13;
                    if (age >= duration) {
                        return;
                    }
                    // Sinks from 0 to 3 over the duration, for example age 10 of 13 gives 3, which
                    // already hides the body.
                    sinkLevel = (age << 2) / duration;
                } else if (age < 6) {
                    sinkLevel = (age << 1) / 6;
                } else {
                    sinkLevel = 1;
                }
            } else if (unitStates[currentUnit] == 3) {
                if (age >= 13) {
                    return;
                }
                sinkLevel = (age << 2) / 13;
            } else if (unitStates[currentUnit] == 2) {
                if (terrainType == 2 || terrainType == 1) {
                    return;
                }
                if (age >= 13) {
                    return;
                }
                sinkLevel = (age << 2) / 13;
            } else if (unitStates[currentUnit] == 0 && age < 13) {
                // Rising back out: starts at 3 and falls to 0 as age reaches 13.
                sinkLevel = 3 - (age << 2) / 13;
            }
        }
        Graphics g = graphics;
        boolean neverIdle = idleSince == -1;
        int time = animClock.getTime();
        int bodyFrame = frame;
        // In realtime mode, or with no owner, the bobbing follows the main clock instead of the
        // animation clock.
        if (realtimeMode || owner == -1) {
            time = clock.getTime();
        }
        if (owner != -1) {
            drawSprite(g, 56, x, y + 8, frame + 24);
        }
        // The body floats with an 8-pixel wave around 8 pixels above y.
        int bodyY = y + (-8 + wave(time >> 2, 8));
        int dx = horizontalStep(moveDirection);
        int dy = verticalStep(moveDirection);
        if (sinkLevel < 3) {
            drawSprite(g, 56, x, bodyY, frame);
        }
        int bob = wave(time + 200 >> 2, 2);
        if (sinkLevel < 3) {
            drawSprite(g, 56, x - dx, bodyY - dy - bob, frame + 8);
        }
        // The trailing segment is always drawn, even when the body is hidden by sinking, and
        // offset by twice the movement step.
        drawSprite(g, 56, x - (dx << 1), bodyY - (dy << 1) - wave(time + 300 >> 2, 4), frame + 16);
        if (dialogChoice == -1 && eventType == 10) {
            int bubbleY = bodyY + 32;
            int bubbleX = x;
            bubbleY -= 64;
            String s = getText(324);
            int size;
            // measureTextBox packs width in the high 16 bits and height in the low 16 bits.
            int textWidth = (size = measureTextBox(Layout.bubbleTextWidth, screenHeight, s, 4, 4)) >> 16;
            int textHeight = size & 0xffff;
            int boxWidth = textWidth + Layout.bubbleWidth - Layout.bubbleTextWidth;
            int boxHeight = textHeight + Layout.bubbleHeight - Layout.bubbleTextHeight;
            int left = bubbleX - (boxWidth >> 1);
            int top = bubbleY - boxHeight;
            int shiftX = 0;
            int shiftY = 0;
            if (left < 0) {
                shiftX = left;
                left = 0;
            }
            if (top < 0) {
                shiftY = top;
                top = 0;
            }
            long rect = packRect(left, top, boxWidth, boxHeight);
            // The origin is shifted by the clamped amount while the panel is drawn and restored
            // right after, so the clamp does not leak into later drawing.
            originX -= shiftX;
            originY -= shiftY;
            drawPanel(rect, 0, false, true);
            originX += shiftX;
            originY += shiftY;
            clipRect(bubbleX - (textWidth >> 1), bubbleY - (boxHeight + textHeight >> 1), textWidth + 1, textHeight + 1);
            drawTextBox(graphics, 0, 0, screenWidth + 1, screenHeight, s, 4, 4, 3, true);
            restoreClip();
        }
        if ((dy >= 0 || owner == -1) && sinkLevel <= 0) {
            if (!neverIdle && now - idleSince > 48) {
                // After 48 ticks idle the face cycles through three poses every 64 ticks instead
                // of looking in the move direction.
                bodyFrame = frame + (now >> 6) % 3 * 24;
            } else if (dx > 0) {
                bodyFrame += 24;
            } else if (dx < 0) {
                bodyFrame += 48;
            }
            drawSprite(g, 57, x, bodyY, bodyFrame + ((now >> 6) % 3 << 3));
        }
    }

    private static String formatTime(int ticks) {
        // 5000 is the value shown as an empty time.
        if (ticks == 5000) {
            return "--:--.--";
        }
        int hundredths;
        int seconds;
        // Ticks are converted to hundredths at 6 hundredths per tick; for example 1000 ticks give
        // 6000 hundredths, 60 seconds, shown as 01:00.00.
        int minutes = (seconds = (hundredths = ticks * 60 / 10) / 100) / 60;
        textBuffer.setLength(0);
        formatDigits(digitChars, minutes);
        appendChars(textBuffer, digitChars);
        textBuffer.append(':');
        formatDigits(digitChars, seconds % 60);
        appendChars(textBuffer, digitChars);
        textBuffer.append('.');
        formatDigits(digitChars, hundredths % 100);
        appendChars(textBuffer, digitChars);
        return textBuffer.toString();
    }

    private static void fillRoundedScreen(int color) {
        Graphics g;
        setColor(g = graphics, color);
        // Two overlapping fills leave the four corner pixels unpainted, giving rounded corners.
        fillRect(g, 0, 1, screenWidth, screenHeight - 2);
        fillRect(g, 1, 0, screenWidth - 2, screenHeight);
    }

    private static void drawMessage(String s, int unusedX, int unusedY) {
        clipRect(Layout.messageX, 0, Layout.messageWidth, Layout.messageHeight + fontHeight(0) + 1);
        drawTextBox(graphics, 0, 0, screenWidth, screenHeight, s, 1, 1, 17, true);
        restoreClip();
    }

    private static void drawWipe(int direction) {
        setColor(graphics, 39372);
        switch (direction) {
            case 1:
                for (int line = screenHeight - 1; line >= 0; line--) {
                    drawWipeLine(line, false, false);
                }
                return;
            case 2:
                for (int line = screenWidth - 1; line >= 0; line--) {
                    drawWipeLine(line, true, true);
                }
                return;
            case 4:
                for (int line = screenHeight - 1; line >= 0; line--) {
                    drawWipeLine(line, false, true);
                }
                return;
            case 8:
                for (int line = screenWidth - 1; line >= 0; line--) {
                    drawWipeLine(line, true, false);
                }
                break;
            default:
                break;
        }
    }

    private static void drawWipeLine(int line, boolean vertical, boolean reversed) {
        Graphics g = graphics;
        int length = vertical ? screenWidth : screenHeight;
        // With reversed set the line index counts from the far edge, so the same loop wipes the
        // opposite way.
        int pos = reversed ? length - line - 1 : line;
        // The first and last lines use the border color; every other line is drawn in the fill
        // color.
        if (line != 0 && line != length - 1) {
            setColor(g, 39372);
        } else {
            setColor(g, 26282);
        }
        if (vertical) {
            int mid;
            // Lines further from the center than half the screen draw nothing.
            if ((mid = screenHeight >> 1) >= line) {
                drawVerticalLine(g, pos, mid - line, mid + line);
                setColor(g, 26282);
                // The two end pixels of each line get the border color, which outlines the wiped
                // shape.
                drawVerticalLine(g, pos, mid - line, mid - line);
                drawVerticalLine(g, pos, mid + line, mid + line);
            }
            return;
        }
        int mid;
        if ((mid = screenWidth >> 1) >= line) {
            drawHorizontalLine(g, mid - line, pos, mid + line);
            setColor(g, 26282);
            drawHorizontalLine(g, mid - line, pos, mid - line);
            drawHorizontalLine(g, mid + line, pos, mid + line);
        }
    }

    public static void refreshView() {
        updateWorld();
        if (realtimeMode) {
            scrollTo(unitX[activeUnit], unitY[activeUnit], 256);
        }
    }

    private static void drawFramedScreen(int innerColor, int borderColor) {
        fillRoundedScreen(borderColor);
        clipRect(3, 3, screenWidth - 6, screenHeight - 6);
        fillRoundedScreen(innerColor);
        restoreClip();
    }

    private static void drawSoftKeyLabels(boolean flag) {
        String left = getLeftLabel();
        String right = getRightLabel();
        if (Layout.softKeysSwapped) {
            if (left != null) {
                int width = stringWidth(1, left) + (Layout.labelBoxWidth - Layout.labelTextWidth);
                drawSoftKey(false, packRect(Layout.softKeyX + Layout.softKeyWidth - width, Layout.softKeyY, width, Layout.softKeyHeight), left);
            }
            if (right != null) {
                int width = stringWidth(1, right) + (Layout.labelBoxWidth - Layout.labelTextWidth);
                drawSoftKey(false, packRect(Layout.altSoftKeyX + Layout.altSoftKeyWidth - width, Layout.altSoftKeyY, width, Layout.altSoftKeyHeight), right);
            }
        } else {
            if (left != null) {
                int width = stringWidth(1, left) + (Layout.labelBoxWidth - Layout.labelTextWidth);
                drawSoftKey(false, packRect(Layout.softKeyX, Layout.softKeyY, width, Layout.softKeyHeight), left);
            }
            if (right != null) {
                int width = stringWidth(1, right) + (Layout.labelBoxWidth - Layout.labelTextWidth);
                drawSoftKey(false, packRect(Layout.softKeyX + Layout.softKeyWidth - width, Layout.softKeyY, width, Layout.softKeyHeight), right);
            }
        }
    }

    private static void drawBar(int spriteId) {
        Graphics g = graphics;
        int capWidth = spriteWidth(spriteId);
        // Middle section is the screen width minus both caps; tiles are clipped to it so they
        // never overdraw the caps.
        int middleWidth = screenWidth - (capWidth << 1);
        drawSprite(g, spriteId, 0, 0, 0);
        clipRect(capWidth, 0, middleWidth, screenHeight);
        Graphics tileGraphics = graphics;
        int tileWidth = spriteWidth(spriteId);
        for (int x = 0; x < screenWidth; x += tileWidth) {
            drawSprite(tileGraphics, spriteId, x, 0, 1);
        }
        restoreClip();
        drawSprite(g, spriteId, screenWidth - capWidth, 0, 2);
    }

    private static boolean drawSoftKey(boolean highlighted, long rect, String label) {
        int font;
        if (highlighted) {
            font = 2;
        } else {
            font = 4;
        }
        clipToRect(rect, 0, 0);
        drawBar(1);
        drawAlignedText(font, label, 3);
        restoreClip();
        return false;
    }

    // eased 0..1 (fixed point 4096) travel over 1000 ms: accelerate until 200, decelerate after 500
    private static int easeTravel(int time) {
        int progress;
        if (time > 1000) {
            progress = 4096;
        } else {
            int t = (time << 12) / 1000;
            int accelEnd = (200 << 12) / 1000;
            int decelStart = (500 << 12) / 1000;
            int speed;
            // Peak speed is chosen so the area under the speed curve (ramp up, flat middle, ramp
            // down) equals 1.0; halfSpeed is the average speed over each ramp.
            int halfSpeed = (speed = fixedDiv(2 << 12, decelStart - accelEnd + 4096)) >> 1;
            if (t < accelEnd) {
                // The acceleration phase is a parabola: with t below accelEnd (819), progress
                // grows with t squared and reaches halfSpeed times accelEnd at the end of the
                // ramp.
                progress = fixedMul(fixedMul(fixedDiv(halfSpeed, accelEnd), t), t);
            } else if (t > decelStart) {
                int remaining = 4096 - decelStart;
                int linear = fixedDiv(speed, remaining);
                int decel;
                // The deceleration parabola is built to end exactly at 4096 when t is 4096, so the
                // eased value lands on the full distance.
                progress = fixedMul(fixedMul(decel = fixedDiv(-halfSpeed, remaining), t), t) + fixedMul(linear, t) + decel + 4096;
            } else {
                // The flat phase is a straight line shifted down by the distance the acceleration
                // ramp "lost" against constant speed, so both phases meet with no jump.
                int offset = fixedMul(accelEnd, halfSpeed);
                progress = fixedMul(speed, t) - offset;
            }
        }
        // Scales the 0..4096 progress to travelDistance; for example progress 2048 with
        // travelDistance 100 gives 50.
        return progress * travelDistance >> 12;
    }

    private static void updateIntroScroll(boolean reverse, int sceneParam) {
        int elapsed;
        if ((elapsed = getIntroTime()) <= 2000) {
            int range = scrollRange;
            if (elapsed < 250) {
                scrollOffset = range;
            } else {
                int t;
                int eased;
                if ((t = elapsed - 250) < 875) {
                    eased = t * 3 / 2;
                } else {
                    eased = t / 2 + 875;
                }
                // Scroll eases along a cosine from the full range toward 0; the elapsed time is
                // remapped so the first 875 ms move faster (1.5x) and the rest slower (0.5x),
                // totalling 1750.
                scrollOffset = cosine((eased << 8) / 1750, range >> 1) + (range >> 1);
            }
            if (reverse) {
                // Reverse mode mirrors the offset so the scroll runs from 0 to the range instead.
                scrollOffset = range - scrollOffset;
            }
        } else {
            scrollOffset = reverse ? scrollRange : 0;
            if (elapsed > 2300) {
                // The final value is held for 300 ms after the scroll ends before the state
                // changes.
                nextState = 66;
            }
        }
        drawIntroScene(sceneParam);
    }

    private static void releaseBackground() {
        backgroundReleased = true;
        backgroundImage = null;
    }

    private static void initParticles() {
        // Particles are created once; later calls keep the running clock and positions.
        if (particleClock == null) {
            (particleClock = new GameTimer(clock)).start();
            particleX = new int[16];
            particleY = new int[16];
            particleStart = new int[16];
            for (int index = 15; index >= 0; index--) {
                resetParticle(index);
            }
        }
    }

    private static void resetParticle(int index) {
        // Each particle restarts after a random delay of up to 3000 ms, so they do not all appear
        // together.
        particleStart[index] = particleClock.getTime() + random(3000);
        particleX[index] = random(ScreenSize.width);
        // Y is stored in scrolled coordinates so particles stay put on screen while scrollOffset
        // changes.
        particleY[index] = random(ScreenSize.height) - scrollOffset;
    }

    private static void updateCamera() {
        if (cameraX != cameraTargetX) {
            int delta;
            if ((delta = cameraTargetX - cameraX) <= 1 && delta >= -1) {
                if (delta > 3 || delta < -3) {
                    delta >>= 2;
                }
            } else {
                delta >>= 1;
            }
            cameraX += delta;
        }
        particleClock.update();
    }

    private static boolean isIntroOver() {
        if (getIntroTime() > 2000) {
            return true;
        }
        return false;
    }

    private static void aimCameraAtTarget() {
        cameraTargetX = (screenWidth >> 1) - targetScreenX >> 2;
    }

    private static void aimCameraAtAnchor() {
        cameraTargetX = -(anchorScreenX - (screenWidth >> 1) - 50);
    }

    private static void drawParticles() {
        int now = particleClock.getTime();
        Graphics g = graphics;
        for (int index = 15; index >= 0; index--) {
            int age = now - particleStart[index];
            int y = particleY[index];
            // A particle is recycled after 1000 ms or once it scrolls off screen; a negative age
            // means it is waiting and is not drawn.
            if (age < 1000 && y >= -scrollOffset && y <= ScreenSize.height - scrollOffset) {
                if (age >= 0) {
                    // 13 animation frames spread over the 1000 ms life, for example age 500 shows
                    // frame 6.
                    int frame = age * 13 / 1000;
                    drawSprite(g, 31, particleX[index], y, frame);
                }
            } else {
                resetParticle(index);
            }
        }
    }

    private static boolean isQueueEmpty() {
        if (pendingCount == 0) {
            return true;
        }
        return false;
    }

    private static void drawMenuScreen(long frameRect, long upRect, long downRect, int unusedX, int unusedY, boolean flag, boolean showCaption) {
        MenuView menu = getCurrentMenu();
        // A zero rectangle means no frame is drawn.
        if (frameRect != 0L) {
            clipToRect(frameRect, 0, 0);
            drawFramedScreen(9619418, 6457226);
            restoreClip();
        }
        if (menu == null) {
            return;
        }
        boolean drawItems = true;
        // When every item fits on one page the caption is drawn instead of the items.
        if (showCaption && !MenuView.hasMoreBelow() && !MenuView.hasMoreAbove()) {
            clipToRect(menu.bounds, 0, 0);
            drawTextBox(graphics, 0, 0, screenWidth, screenHeight, MenuView.getCaption(), 1, 4, 3, true);
            restoreClip();
            drawItems = false;
        }
        if (drawItems) {
            menu.paint(graphics, 0, 0);
        }
        if (MenuView.hasMoreBelow()) {
            // Without a scroll arrow rectangle, an ellipsis in the bottom right corner marks more
            // content.
            if (downRect == 0L) {
                clipToRect(Layout.ellipsisRect, 0, 0);
                int half = fontHeight(4) >> 1;
                drawText(4, "...", screenWidth - half, screenHeight - half, 40);
                restoreClip();
            } else {
                clipToRect(downRect, 0, 0);
                drawWipe(4);
                restoreClip();
            }
        }
        if (MenuView.hasMoreAbove()) {
            if (upRect == 0L) {
                clipToRect(Layout.ellipsisRect, 0, 0);
                int half = fontHeight(4) >> 1;
                drawText(4, "...", half, half, 20);
                restoreClip();
                // The up-ellipsis is the last drawing step, so returning here skips only the arrow
                // branch.
                return;
            }
            clipToRect(upRect, 0, 0);
            drawWipe(1);
            restoreClip();
        }
    }

    private static void drawDefaultMenu() {
        drawMenuScreen(Layout.menuFrameRect, Layout.scrollUpRect, Layout.scrollDownRect, 0, 0, false, false);
    }

    private static void clearTutorial() {
        tutorialId = -1;
    }

    private static void startTutorial75() {
        tutorialStep = 0;
        tutorialId = 75;
        tutorialStepCount = 7;
    }

    private static void startTutorial70() {
        tutorialStep = 0;
        tutorialId = 70;
        tutorialStepCount = 5;
        tutorialProgress = 0;
    }

    private static void startTutorial82() {
        tutorialStep = 0;
        tutorialId = 82;
        tutorialStepCount = 3;
    }

    private static void startTutorial85() {
        tutorialStep = 0;
        tutorialId = 85;
        tutorialStepCount = 6;
    }

    private static void startTutorial92() {
        tutorialStep = 0;
        tutorialId = 92;
        tutorialStepCount = 6;
    }

    private static void startTutorial98() {
        tutorialStep = 0;
        tutorialId = 98;
        tutorialStepCount = 5;
    }

    /**
     * Unknown tutorials, including the cleared id -1, never allow input.
     */
    private static boolean isTutorialInputAllowed(int step) {
        if (tutorialId == 75) {
            switch (step) {
                case 1:
                case 3:
                case 6:
                    return false;
                default:
                    return true;
            }
        }
        if (tutorialId == 70) {
            switch (step) {
                case 0:
                case 2:
                    return false;
                default:
                    return true;
            }
        }
        if (tutorialId == 82) {
            switch (step) {
                case 1:
                    return false;
                default:
                    return true;
            }
        }
        if (tutorialId == 85) {
            switch (step) {
                case 0:
                case 3:
                    return false;
                default:
                    return true;
            }
        }
        if (tutorialId == 92) {
            switch (step) {
                case 1:
                case 3:
                    return false;
                default:
                    return true;
            }
        }
        if (tutorialId == 98) {
            switch (step) {
                case 1:
                case 3:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    private static int getTutorialIcon(int step) {
        if (tutorialId == 75) {
            if (step < 3) {
                return 39;
            }
            return 38;
        }
        if (tutorialId == 85) {
            if (step < 2) {
                return 42;
            }
            if (step > 2 && step < 5) {
                return 39;
            }
            // Tutorial 85 shows no icon at step 2 and from step 5 on.
            return -1;
        }
        return 38;
    }

    private static void nextTutorialStep() {
        tutorialStepTime = clock.getTime();
        tutorialStep++;
    }

    private static boolean hasTutorialStep(int step) {
        if (step < tutorialStepCount) {
            return true;
        }
        return false;
    }

    private static int randomBetween(int min, int max) {
        // The result lies between min and max - 1 only while randomSeed is not negative; min equal
        // to max divides by zero.
        return min + randomSeed % (max - min);
    }

    private static String getItemName(int item) {
        if (gameState == 22) {
            return getItemText(item);
        }
        int info = getItemInfo(item);
        String name = getItemText(item);
        // The top four bits of the item info select the naming form; the low 12 bits carry a
        // level, and level 0 uses a separate text.
        if ((info & 0xf0000000) == 536870912) {
            int level;
            String suffix;
            if ((level = info & 0xfff) == 0) {
                suffix = getText(262);
            } else {
                // Levels map to text entries at four fifths of the level, for example level 10
                // gives text 271.
                suffix = getText(level * 4 / 5 + 263);
            }
            textBuffer.setLength(0);
            textBuffer.append(getText(260));
            // Template 260 takes the item name in slot 0 and the suffix in slot 1.
            fillPlaceholder(textBuffer, 0, name);
            fillPlaceholder(textBuffer, 1, suffix);
            return textBuffer.toString();
        }
        if ((info & 0xf0000000) == 268435456) {
            int flag = info & 1;
            textBuffer.setLength(0);
            textBuffer.append(getText(260));
            String suffix = flag == 0 ? getText(262) : getText(261);
            fillPlaceholder(textBuffer, 0, name);
            fillPlaceholder(textBuffer, 1, suffix);
            return textBuffer.toString();
        }
        return name;
    }

    private static void handleMenuSelection() {
        if (gameState == 25 || gameState == 3) {
            if (getSelectedIndex() != lastSelection) {
                onSelectionChanged();
            }
            int move;
            if ((move = horizontalStep(getKeys(0))) != 0) {
                int screenId = stateScreenIds[gameState];
                if (getScreenKind(screenId) == 27) {
                    int page;
                    if ((page = move + 0) >= 5) {
                        // Pages wrap within 0..4.
                        page = 0;
                    }
                    if (page < 0) {
                        page = 4;
                    }
                    selectPage(page);
                    selectionChanged = true;
                    nextState = 63;
                    // Clearing the dialog rectangle and forcing a state change makes the new page
                    // be laid out again.
                    dialogRect = 0L;
                    refreshMenu(false);
                }
            }
        }
    }
}
