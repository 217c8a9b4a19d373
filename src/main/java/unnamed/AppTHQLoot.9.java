package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {
    private static GameCanvas gameCanvas;
    private static Display display;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameTicks;
    private static int frameTick;
    private static EntityHandler[] entityHandlers = new EntityHandler[34];
    private static boolean audioLoaded;
    private static boolean dirty2;
    private static int counter;
    private static boolean isGameOver;
    private static boolean cameraLocked;
    private static int cursorY2;
    private static boolean gameOver;
    private static byte[][] fontInfo;
    private static int stage;
    private static long lastTickTime;
    private static long cacheTime;
    private static byte[] inputBuffer;
    private static int viewX;
    private static int viewY;
    private static byte[][] imageBlocks;
    private static byte[] colorTable;
    private static int zoom;
    private static int cameraX;
    private static int baseX;
    private static int clipWidth;
    private static short[] keyCodes;
    private static char decimalSeparator;
    private static Thread[] threads;
    private static String[] labels;
    private static boolean introDone;
    private static volatile int frameCounter;
    private static boolean dirty3;
    private static volatile boolean running;
    private static int[] actionCodes;
    private static final Clock timer;
    private static int currentPhase;
    private static int dialogTarget;
    private static int[] itemCounts;
    private static int[] codeTable;
    private static int codeCount;
    private static int bagCapacity;
    private static int bestScore;
    private static boolean flagO;
    private static boolean dirtyFlag;
    private static boolean flagQ;
    private static Overlay activeMenu;
    private static int itemCount;
    private static int itemIndex;
    private static boolean flagR;
    private static boolean flagS;
    private static boolean flagT;
    private static boolean flagU;
    private static int[] actions;
    static boolean hasFocus;
    private static int[] blockCounts;
    private static Graphics backBuffer;
    static int debugLevel;

    private static final void drawTitle(Graphics graphics) {
        Graphics previousGraphics = AppTHQLoot.screenGraphics;
        AppTHQLoot.screenGraphics = graphics;
        drawRegion(0, 0, Screen.width, Screen.height);
        drawWithState(16777215);
        int one = 1;
        int two = 1;
        int pad = 2;
        drawText(AppTHQLoot.screenGraphics, 0, 0, screenWidth, screenHeight, labels[0], pad, pad, 3);
        drawMenuLabels(true, labels[5], null, true, true);
        popAndDraw();
        AppTHQLoot.screenGraphics = previousGraphics;
    }

    private static boolean isPaused() {
        if (frameCounter == 2) {
            return true;
        } else {
            return false;
        }
    }

    private static void resume(boolean forced) {
        lastTickTime = 0L;
        clearKeys();
        // Only the paused state 2 is resumed, and lastTickTime and the keys are cleared even when
        // nothing else happens.
        if (frameCounter == 2) {
            frameCounter = 1;
            timer.stop();
            startThread(4);
            dirty2 = false;
            // Every one of the 34 handler slots is checked, and empty ones are skipped.
            for (int index = 0; index < 34; index++) {
                if (entityHandlers[index] != null) {
                    entityHandlers[index].reset();
                }
            }
            markDirty(true);
            GameCanvas canvas;
            ((Canvas) (canvas = AppTHQLoot.gameCanvas)).repaint();
        }
    }

    private static void pause() {
        int one = 1;
        // Pausing is refused while dirty3 is set or when the game is not in the running state 1.
        if (!dirty3 && frameCounter == 1) {
            frameCounter = 2;
            lastTickTime = 0L;
            clearKeys();
            dirty2 = true;
            for (int index = 0; index < 34; index++) {
                if (entityHandlers[index] != null) {
                    entityHandlers[index].setActive(true);
                }
            }
            markDirty(true);
            timer.start();
            clearThread(4);
            GameCanvas canvas;
            ((Canvas) (canvas = AppTHQLoot.gameCanvas)).repaint();
        }
    }

    static final int getTimerValue() {
        return timer.elapsed();
    }

    private static int getElapsedTime() {
        // The result is capped at the scene duration, so it stops growing once bestScore is
        // reached.
        return min(timer.elapsed() - bagCapacity, bestScore - bagCapacity);
    }

    private static String getFirstLabel() {
        int code;
        // -128 marks an empty slot; slot 5 is the fallback when slot 0 is empty, and null is
        // returned only when both are empty.
        if ((code = itemCounts[0]) == -128) {
            code = itemCounts[5];
        }
        if (code == -128) {
            return null;
        }
        return getStringAt(code);
    }

    private static String getSecondLabel() {
        int code;
        // Slot 3 is the fallback for slot 1, the same way slot 5 backs up slot 0.
        if ((code = itemCounts[1]) == -128) {
            code = itemCounts[3];
        }
        if (code == -128) {
            return null;
        }
        return getStringAt(code);
    }

    private static boolean useSlot(int index) {
        int code;
        if ((code = itemCounts[index]) == -128) {
            return false;
        }
        handleKey(code);
        return true;
    }

    private static void setSlotValue(int value) {
        actionCodes[currentPhase] = value;
        markDirty(false);
    }

    private static int getMappedValue(int index) {
        // Indexes at or beyond codeCount give the empty-slot marker -128 rather than reading past
        // the used part of codeTable.
        if (codeCount <= index) {
            return -128;
        }
        return codeTable[index];
    }

    static final void markDirty(boolean force) {
        flagO = true;
        // A forced request stays set until cleared elsewhere; an unforced call never clears it.
        dirtyFlag = force || dirtyFlag;
    }

    static final boolean needsRedraw() {
        if (!flagQ && !isPaused()) {
            return false;
        } else {
            return true;
        }
    }

    private static final void enterScene(int target, boolean restore) {
        int prev = currentPhase;

        if (!restore) {
            // A nonzero entry means the target is already on the back-chain, so the chain is
            // unwound from the current phase toward it instead of linking a loop.
            if (actions[target] != 0) {        // if target already visited
                // Trim stack: clear entries from prev down to target
                int next;
                // Stops at the target or at a zero link, so a broken chain ends the walk instead
                // of looping forever.
                for (int cnt = prev; cnt != target && cnt != 0; cnt = next) {
                    next = actions[cnt];
                    actions[cnt] = 0;
                }
            } else {
                // A new target records the phase it was entered from, making actions a chain of
                // back-links keyed by phase.
                actions[target] = prev;
            }
        } else {
            // Restoring drops the outgoing phase's back-link, so leaving by restore never records
            // a return path.
            actions[prev] = 0;
        }

        flagU = true;
        int n = decodeValue(0, currentPhase, 0);
        // The top byte of the outgoing phase's word is pushed only once until flagR is cleared
        // below, after which the next exit pushes it again.
        if (!flagR) {
            pushCode(n >>> 24);
            flagR = true;
        }

        // Bits 8 to 15 of the outgoing phase's word are pushed on every exit, while bits 16 to 23
        // of the incoming phase's word are pushed after the switch.
        pushCode(n >> 8 & 255);
        if (activeMenu != null) {
            Overlay.release();
        }
        activeMenu = null;

        itemCount = 0;
        itemIndex = 0;
        resetPending();
        viewX = 0;
        viewY = 0;
        // The phase changes only after the outgoing phase's codes are pushed and its overlay
        // released, because decodeValue above reads currentPhase.
        currentPhase = target;
        flagR = false;
        flagT = false;
        flagS = false;
        pushCode(decodeValue(0, currentPhase, 0) >> 16 & 255);
        int packed;
        if ((packed = decodeValue(0, currentPhase, 2) & 255) == 1) {
            refreshHeader();
        } else if (packed == 2) {
            itemCount = getMaxSlots();
            // A stored selection past the end is clamped to the last slot; with 3 slots, a stored
            // 5 becomes 2.
            if ((itemIndex = getCurrentValue()) >= itemCount) {
                setCurrentValue(itemIndex = itemCount - 1);
            }
        }

        updateMarks();
        timer.reset();
        // Both bagCapacity and bestScore come from the clock right after reset, so getElapsedTime
        // counts from scene entry.
        bagCapacity = timer.elapsed();
        if (checkCondition(getState(59) & 255)) {
            int duration;
            // The upper 16 bits hold the scene's duration in clock units; a zero duration sets
            // bestScore to Integer.MAX_VALUE.
            if ((duration = decodeValue(0, currentPhase, 1) >>> 16) > 0) {
                bestScore = bagCapacity + duration;
            } else {
                bestScore = Integer.MAX_VALUE;
            }
        }

        flagU = false;
        // A forced redraw is requested only when the phase actually changed.
        markDirty(prev != target);
    }

    private static final boolean tryActivate(int index) {
        if (itemCounts[index] != -128) {
            useSlot(index);
            clearKeys();
            return true;
        }
        return false;
    }

    private static void setPendingKey(int key) {
        dialogTarget = key;
    }

    private static boolean hasPendingKey() {
        if (dialogTarget != -1) {
            return handleKey(dialogTarget);
        }
        return false;
    }

    private static boolean handleKey(int key) {
        // Any pending key is consumed here, so hasPendingKey fires it at most once.
        dialogTarget = -1;
        if (itemCount > 0) {
            int previousItemIndex = itemIndex;
            switch (currentPhase) {
                case 21:
                case 22:
                case 28:
                case 39:
                case 42:
                case 101:
                    itemIndex = moveCursor(itemIndex, itemCount, true);
                    break;
                default:
                    break;
            }
            if (itemIndex != previousItemIndex) {
                markDirty(false);
                setCurrentValue(itemIndex);
            }
        }
        // A key equal to the open overlay's id closes that overlay and is not passed on as a scene
        // action.
        if (activeMenu != null && activeMenu.getId() == key) {
            activeMenu.dismiss();
            updateSelection();
            return true;
        }
        int prevPhase = currentPhase;
        int packed;
        // The low byte of the state word is a condition; when it fails, nothing is pushed and
        // false is returned.
        if (!checkCondition((packed = getState(key)) & 255)) {
            return false;
        } else {
            pushCode(packed >> 8 & 255);
            hasFocus = false;
            if (currentPhase == 99 && debugLevel != 0 && packed >> 16 != 0) {
                new ActionThread().start();
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            if (currentPhase == 28 && packed >> 16 > 114 && getCurrentValue() == 1) {
                new SelectionThread().start();
            }
            // The action in the top 16 bits runs only if pushing bits 8 to 15 left the phase
            // unchanged.
            if (prevPhase == currentPhase) {
                return runAction(packed >> 16);
            }
            return false;
        }
    }
}
