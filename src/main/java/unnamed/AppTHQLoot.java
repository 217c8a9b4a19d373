package unnamed;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import uc.payment.PayPlatform;

public class AppTHQLoot extends MIDlet implements Runnable {
    static int frameBudget = 60;
    private static GameCanvas gameCanvas;
    private static Display display;
    static AppTHQLoot instance;
    private static Object lock = new Object();
    private static byte[] romData;
    private static int debugTimer;
    private static Graphics screenGraphics;
    private static int clipWidth;
    private static int clipHeight;
    private static int originX;
    private static int originY;
    // Clip stack, six ints per entry: x, y, offsetX, offsetY, width, height
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    // Packed queue entries: layer (4 bits), arg (6 bits), priority (7 bits), extra (15 bits)
    private static final int[] soundQueue = new int[16];
    private static int soundQueueLength;
    private static int activeCount;
    protected static final Object[] soundData = new Object[34];
    private static Actor[] sounds = new Actor[34];
    private static EntityHandler[] soundPlayers = new EntityHandler[34];
    private static boolean[] layerFlags = {true, false, false};
    private static boolean audioLoaded;
    private static boolean soundsPaused;
    private static int[] layerStates = {3, 0, 0};
    private static int[] pendingStates = {3, 0, 0};
    private static boolean[] layerDirty = new boolean[3];
    private static int[] layerOwners = {-1, -1, -1};
    private static String[] stringTable = new String[337];
    private static final int[] lookupTable = new int[337];
    static String currentText;
    private static int[] sineTable = new int[129];
    private static int loadPhase;
    private static int[] loadCounts;
    private static byte[] resourceData;
    private static DataInputStream dataStream;
    private static byte[] activeBytes;
    private static byte[] byteBuffer;
    private static byte[] tableData;
    private static int loadIndex;
    private static int streamPosition;
    private static int[] measuredWidths;
    private static int pendingStages;
    private static int stageIndex;
    private static boolean isPaused;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean soundsLoaded;
    private static boolean allStagesLoaded;
    private static boolean stagesLoaded;
    private static long loadStartTime;
    private static short[][] frameData;
    private static byte[][] imageInfo;
    private static byte[][] paletteData;
    private static byte[][] actionBits;
    private static Image[] images;
    private static byte[] imagesWanted;
    private static int imageCount;
    private static boolean cameraLocked;
    private static byte[] saveBuffer;
    private static int saveOffset;
    private static int saveLength;
    private static boolean saveDirty;
    private static byte[][] fontInfo;
    private static Font[] fonts;
    private static char[] charBuffer;
    private static String overlayText;
    private static int overlayFont;
    private static int overlayScroll;
    private static int keyCode;
    private static long keysHeld;
    private static long keysPressed;
    private static long keysReleased;
    private static byte[] extKeysHeld;
    private static byte[] extKeysPressed;
    private static byte[] extKeysReleased;
    private static int viewX;
    private static int viewY;
    private static int lootCount;
    private static int timerCount;
    private static byte[][] itemNames;
    private static byte[][] imageBlocks;
    private static short[] entityRecords;
    private static byte[] colorTable;
    private static int[] intData;
    private static int zoom;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final EffectPool[] effectPools;
    private static short[] lineLengths;
    private static char decimalSeparator;
    private static int maxLineWidth;
    private static int challengeIndex;
    private static int houseMap;
    private static int aboutPage;
    private static int helpTopic;
    private static int gameMode;
    private static Thread[] threads;
    private static int loadProgress;
    private static String[] labels;
    private static int splashIndex;
    private static boolean introDone;
    private static int splashStartTime;
    private static int frameCount;
    private static volatile int appState;
    private static boolean repaintPending;
    private static volatile boolean running;
    private static byte[][] effectBlocks;
    private static int[] menuSelection;
    private static final Clock clock;
    private static int screenId;
    private static int nextScreen;
    private static int[] slotOptions;
    private static int[] listOptions;
    private static int listOptionCount;
    private static int sceneStartTime;
    private static int sceneEndTime;
    private static int lastPaintTime;
    private static boolean repaintRequested;
    private static boolean pendingFullRedraw;
    private static boolean fullRedraw;
    private static EffectPool activePool;
    private static int itemCount;
    private static int itemIndex;
    private static boolean startMusicPlayed;
    private static boolean startJinglePlayed;
    private static boolean firstFrameDrawn;
    private static boolean debugVisible;
    private static int windowItem;
    private static int[] menuBackEntries;
    static boolean hasFocus;
    private static int dragOffset;
    private static int maxHp;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int blockColumns;
    private static int blockRows;
    private static int backBufferWidth;
    private static int backBufferHeight;
    private static int animTimer;
    private static boolean[] dirtyBlocks;
    private static int[] blockCounts;
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    private static int panelLeft;
    private static int panelRight;
    private static int boundMinX;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundMaxY;
    private static int randomSeed;
    private static int cameraX;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int areaX;
    private static int areaY;
    private static int[] tileGrid;
    private static byte[] tileFlags;
    private static int[] openDoors;
    private static byte[] exitTargets;
    private static int[] blockedTiles;
    private static boolean suspended;
    private static boolean focusLost;
    private static int blockIndex;
    private static Image backBufferImage;
    private static Graphics backBuffer;
    private static int focusX;
    private static int focusY;
    private static int worldWidth;
    private static int worldHeight;
    private static byte[] unitTypes;
    private static int[] lastActedTick;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] slotFlags;
    private static int[] unitState;
    private static int[] slotAux1;
    private static int[] slotAux2;
    private static short[] guardSlot;
    private static int freeSlotStart;
    private static int activeUnitCount;
    private static int[] drawOrder;
    private static int[] drawOrderIndex;
    private static int[] nearbyUnits;
    private static int animPhase;
    private static int damageTaken;
    private static int dirtyCount;
    private static StringBuffer textBuffer;
    private static boolean textDirty;
    private static int[] itemIndex2;
    private static int[] blockedMask;
    private static int bagCapacity;
    private static int[] bagSlots;
    private static byte phase;
    private static boolean blockedFlags;
    private static int availableMask;
    private static int lastBitValue;
    private static int[] chestIds;
    private static int totalScore;
    private static int shieldStr;
    private static int roundScore;
    private static int bonusPoints;
    private static int rewardType;
    private static int rewardMode;
    private static int targetTime;
    private static int[] levelScores;
    private static int[] levelTimes;
    private static int levelIndex;
    private static int chapter;
    private static int lastCellCost;
    private static int enemyHp;
    private static int[] levelFlags;
    private static int[] levelStars;
    private static boolean bonusActive;
    private static boolean stageEnded;
    private static boolean treasureTaken;
    private static byte playingHouse;
    private static byte playingMap;
    private static int[] magicCooldowns;
    private static int[] statusEffect;
    private static int[] collectedFlags;
    private static int bonusSum;
    private static int fadeTarget;
    private static int[] queueX;
    private static int[] queueY;
    private static int queueSize;
    private static byte[] eventQueueTypes;
    private static int[] eventQueueArgs;
    private static byte eventQueueHead;
    private static byte eventQueueLength;
    private static int pendingDialog;
    private static int[] durations;
    private static int[] messageIds;
    private static int pickupCount;
    private static int stateTicks;
    private static int dragStartY;
    private static int levelTicks;
    private static int levelTime;
    private static int pushFrames;
    private static boolean pushedThisFrame;
    private static int slideLock;
    private static int currentUnit;
    private static int idleSince;
    private static int itemDuration;
    private static int effectDuration;
    private static int replayIndex;
    private static boolean levelOver;
    private static int levelEndFrame;
    private static boolean canCollect;
    private static int moveSpeed;
    private static int[] guardPaths;
    private static int[] pathStepCounts;
    private static int[] pathStepIndex;
    private static int[] alertTimer;
    private static byte[] guardWalking;
    private static int[] pathQueue;
    private static short[] pathCosts;
    private static int pathQueueHead;
    private static int pathQueueSize;
    private static int pathCol;
    private static int pathRow;
    private static int[] lastSighting;
    private static int[] guardHome;
    private static int[] directionBuffer;
    private static int guardCount;
    private static int[] enemyIndices;
    private static int activeUnit;
    private static int animSpeed;
    private static int noticeFrame;
    private static int cursorFacing;
    private static int cursorStopTick;
    private static boolean pathFound;
    private static int nextWave;
    private static int playerUnit;
    private static int currentSpeed;
    private static int turnTimer;
    private static int maze;
    private static int decelSteps;
    private static int playerDirection;
    private static boolean eventPending;
    private static boolean eventDone;
    private static int[] eventIds;
    private static int eventCount;
    private static String messageTitle;
    private static String messageValue;
    private static int messageTimer;
    private static int safeTimer;
    private static byte[] adjacency;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int bonusFactor;
    private static int previousKeys;
    private static int heldDirection;
    private static boolean fadeActive;
    private static int lightX;
    private static int lightY;
    private static int hintId;
    private static int headerId;
    private static int fireTarget;
    private static int tutorialProgress;
    private static int itemTicks;
    private static int tutorialPickups;
    private static boolean hasShield;
    private static boolean canMove;
    private static boolean hasTurbo;
    private static int firstUnit;
    private static boolean guideCaught;
    private static boolean speedBoost;
    private static int objectiveIndex;
    private static int objectiveTarget;
    private static int objectiveProgress;
    private static int wrongPickups;
    private static boolean challengeEnded;
    private static int[] objectiveStart;
    private static int[] objectiveLength;
	private static int[] columnHeight;
    private static int itemType;
    private static int[] glowPattern;
    private static int[] blinkPattern;
    private static int blinkPhase;
    private static boolean cheatsEnabled;
    private static boolean cheatUsed;
    private static boolean godMode;
    private static int clockState;
    private static Clock gameClock;
	private static int cursorDelay;
	private static int enemyHealth;
    private static int nextLevel;
    private static int alarmLevel;
    private static int transitionStep;
    private static int transitionTimer;
    private static int dragStep;
    private static int[] palette;
    private static char[] digitChars;
    private static char[] numberChars;
    private static int drawY;
    private static int inputY;
    private static int touchDuration;
    private static int touchIndex;
    private static int digitSpacing;
    private static int travelDistance;
    private static int scrollHeight;
    private static Clock soundClock;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleTime;
    private static int scrollX;
    private static int scrollY;
    private static boolean scrolling;
    private static boolean backgroundReleased;
    private static int selection;
    private static int hoverIndex;
    private static int pressIndex;
    private static int releaseIndex;
	private static int listTop;
	private static int visibleEntries;
	private static int listHeight;
    private static int touchCount;
    private static int touchX;
    private static int touchY;
    private static boolean touchActive;
    static int houseIndex;
    private static int previousHouse;
    private static int[] seedTable;
    private static Random random;
    private static int viewScrollX;
    private static int viewScrollY;
    private static int quality;
    private static int cellScale;
    private static int callbackId;
    private static int dialogState;
    private static int blinkLimit;
    private static int blinkCount;
	private static int pageOffset;
    private static int cameraTargetX;
    private static int pendingCount;
	private static int titleScrollBase;
    private static int pageSlideStart;
    private static int pageSlideDirection;
    private static int pageSlideBase;
    private static boolean introShown;
    private static Image splashImage;
    private static int splashTicks;
    private static boolean fadeRequested;

    static {
        // Quarter-wave sine table built by rotating a 24-bit fixed-point vector
        long sin = 0L;
        // Quarter-wave sine table in 24-bit fixed point (1.0 = 16777216), stored shifted down by 8
        // so 65536 means 1.0. Entry 0 stays 0 and entries 1..128 cover a quarter turn.
        long cos = 16777216L;
        // The plain rotation update grows the vector by about step squared over 2 per step. This
        // damping term (about 7.5e-5) cancels that growth so the last entry stays near 65536.
        long damping = 1263L;
        // The step is about 0.01227 rad, which is (pi/2)/128, so 128 steps reach a quarter turn.
        // Each step rotates (cos, sin) by this angle.
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            // sin must be advanced from the cos value before this step's update. Without this copy
            // the rotation would be skewed.
            long prevCos = cos;
            cos -= (damping * cos >> 24) + (step * sin >> 24);
            sin += (step * prevCos >> 24) - (damping * sin >> 24);
            sineTable[i + 1] = (int) (sin >> 8);
        }
        loadCounts = new int[2];
        resourceData = new byte[28558];
        fontInfo = new byte[5][];
        fonts = new Font[5];
        overlayFont = -1;
        overlayScroll = 0;
        keyCode = -1;
        extKeysHeld = new byte[64];
        extKeysPressed = new byte[64];
        extKeysReleased = new byte[64];
        char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
        int[] keyValues = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        intData = new int[28558];
        effectPools = new EffectPool[7];
        lineLengths = new short[20];
        threads = new Thread[5];
        labels = new String[17];
        appState = 0;
        effectBlocks = new byte[114][8];
        menuSelection = new int[114];
        clock = new Clock(null);
        screenId = 0;
        nextScreen = -1;
        slotOptions = new int[6];
        listOptions = new int[16];
        // Starts at the largest int so that any real score recorded first compares as lower.
        sceneEndTime = Integer.MAX_VALUE;
        debugVisible = false;
        // Starts the fade level at -128.
        windowItem = -128;
        menuBackEntries = new int[114];
        hasFocus = true;
        tileGrid = new int[1600];
        tileFlags = new byte[1600];
        openDoors = new int[2];
        exitTargets = new byte[64];
        blockedTiles = new int[1600];
        unitTypes = new byte[38];
        lastActedTick = new int[38];
        unitX = new int[38];
        unitY = new int[38];
        slotFlags = new int[38];
        unitState = new int[38];
        slotAux1 = new int[38];
        slotAux2 = new int[38];
        guardSlot = new short[38];
        drawOrder = new int[38];
        drawOrderIndex = new int[38];
        nearbyUnits = new int[38];
        textBuffer = new StringBuffer(1000);
        bagSlots = new int[5];
        levelScores = new int[5];
        levelTimes = new int[5];
        levelFlags = new int[208];
        levelStars = new int[13];
        magicCooldowns = new int[8];
        statusEffect = new int[8];
        collectedFlags = new int[16];
        bonusSum = 0;
        fadeTarget = 0;
        queueX = new int[16];
        queueY = new int[16];
        eventQueueTypes = new byte[4];
        eventQueueArgs = new int[4];
        durations = new int[]{3, 5, 4, 8, 7, 5, 6};
        messageIds = new int[]{325, 326, 327, 328, 329, 333};
        guardPaths = new int[1024];
        pathStepCounts = new int[16];
        pathStepIndex = new int[16];
        alertTimer = new int[16];
        guardWalking = new byte[16];
        pathQueue = new int[128];
        pathCosts = new short[1600];
        lastSighting = new int[16];
        guardHome = new int[16];
        directionBuffer = new int[4];
        enemyIndices = new int[38];
        eventIds = new int[16];
        adjacency = new byte[4];
        objectiveStart = new int[]{202, 197, 195, 205, 183, 186, 193, 199, 200, 181, 189, 207, 201};
        objectiveLength = new int[]{3, 2, 2, 1, 3, 3, 2, 1, 1, 2, 4, 5, 1};
        glowPattern = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, 17, 136, 21, 170, 255, 17};
        blinkPattern = new int[]{17, 85, 17, 170, 255, 170, 255, 17};
        godMode = false;
        gameClock = new Clock(clock);
        palette = new int[]{12896593, 16769673, 16758132, 16737589, 11166152, 8113121, 16553215, 337456};
        digitChars = new char[2];
        numberChars = new char[3];
        inputY = 0;
        int[] fadeSteps = {128, 51, 26, 15, 8, 0};
        touchIndex = -1;
        travelDistance = Screen.width + ScreenLayout.menuDialogImageWidth;
        scrollHeight = Screen.height;
        scrolling = false;
        selection = 0;
        hoverIndex = -1;
        pressIndex = -1;
        releaseIndex = -1;
        seedTable = new int[]{37138, 9794, 12836, 18584, 55707, 28494, 30573, 28123};
        random = new Random();
        quality = 0;
        cellScale = 0;
        callbackId = 0;
        dialogState = -1;
        blinkLimit = 0;
        blinkCount = 0;
        splashTicks = 0;
        fadeRequested = false;
    }

    /**
     * Only the commands "gd" and "gf" are acted on. Any other string is ignored.
     */
    private static void dispatchCommand(String command) {
        if (command.equals("gd")) {
            resetFlags();
            return;
        }
        if (command.equals("gf")) {
            resetAll();
            return;
        }
    }

    private static void initGame() {
        initViewport();
        // Cheats are on only when the application property exists and, after trimming, equals
        // "TRUE" exactly, in upper case. If the property is missing, cheats stay off.
        String enableCheats = ((MIDlet) instance).getAppProperty("Enable-Cheats");
        cheatsEnabled = enableCheats != null && "TRUE".equals(enableCheats.trim());
        itemIndex2 = new int[2];
        blockedMask = new int[2];
        bagCapacity = 1;
        blockedFlags = false;
        chestIds = new int[36];
        resetTimers();
        resetPartial();
        resetSlots();
        // The cell step is taken from font 0's spacing only when that font's mode byte is 1.
        // Otherwise digitSpacing keeps its earlier value.
        if (fontInfo[0][0] == 1) {
            digitSpacing = getFontSpacing(0, 14);
        }

    }

    /**
     * Pushes a clip for a packed rectangle whose x and y are absolute screen coordinates. The
     * current origin is subtracted so the translation is relative to the enclosing clip, then x
     * and y are added as a further shift.
     */
    static final void pushClip(long rect, int x, int y) {
        int height = unpackHeight(rect);
        int width = unpackWidth(rect);
        int offsetY = unpackY(rect) - originY;
        int offsetX = unpackX(rect) - originX;
        pushClip(offsetX + x, offsetY + y, width, height, offsetX, offsetY);
    }

    /**
     * The offset added to the origin equals the translation, so nested coordinates stay absolute.
     */
    private static void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    /**
     * Skips this entry's own width and height, reads its offsets and translation, then takes the
     * parent's width and height from the two ints just below.
     */
    static final void popClip() {
        clipStackTop -= 2;
        int offsetY = clipStack[--clipStackTop];
        int offsetX = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        // Undoes this entry's translate first, so the restored clip below is in the parent's
        // coordinates.
        screenGraphics.translate(-x, -y);
        // setClip, not clipRect: the narrower child clip has to be widened back to the parent's
        // full 0,0,width,height box, which clipRect cannot do.
        setClipRect(screenGraphics, 0, 0, width, height);
        // Origins go back by the same offsets the push added, keeping originX/originY equal to the
        // sum of the open offsets.
        originX -= offsetX;
        originY -= offsetY;
    }

    /**
     * Fills the whole current clip box in local coordinates.
     */
    private static void fillClip(int color) {
        drawColor(screenGraphics, color);
        fillRoundedBox(screenGraphics, 0, 0, clipWidth, clipHeight);
    }

    /**
     * Resolves the anchor against the current clip box before drawing. Bits follow the MIDP
     * Graphics anchors: 8 right, 1 horizontal centre, 32 bottom, 2 vertical centre, 64 baseline.
     * Right wins over centre and bottom over centre over baseline. A null text draws nothing and
     * returns 0.
     */
    private static int drawText(int fontId, String text, int anchor) {
        if (text == null) {
            return 0;
        } else {
            int cx = 0;
            int cy = 0;
            if ((anchor & 8) != 0) {
                cx += clipWidth;
            } else if ((anchor & 1) != 0) {
                cx += clipWidth >> 1;
            }

            if ((anchor & 32) != 0) {
                cy += clipHeight;
            } else if ((anchor & 2) != 0) {
                cy += clipHeight >> 1;
            } else if ((anchor & 64) != 0) {
                // Only font mode 0 uses the platform font's baseline, adjusted by byte 6 of the
                // font info. Other modes treat the baseline as the top.
                byte mode = fontInfo[fontId][0];
                int baseline;
                if (mode == 0) {
                    baseline = fonts[fontId].getBaselinePosition();
                    baseline += fontInfo[fontId][6];
                } else {
                    baseline = 0;
                }

                cy += baseline;
            }

            return drawString(fontId, text, cx, cy, anchor);
        }
    }

    /**
     * Packs four 16-bit fields into a long: x in bits 48-63, y in 32-47, width in 16-31, height in
     * 0-15. For example x=10, y=20, w=100, h=50 gives 0x000A_0014_0064_0032. The unpack methods
     * mask each field to 0..65535.
     */
    private static long packRect(int x, int y, int w, int h) {
        return (long)x << 48 | (long)y << 32 | (long)(w << 16) | (long)h;
    }

    private static int unpackX(long packed) {
        return (int)(packed >> 48) & '\uffff';
    }

    private static int unpackY(long packed) {
        return (int)(packed >> 32) & '\uffff';
    }

    static final int unpackWidth(long packed) {
        return (int)(packed >> 16) & '\uffff';
    }

    static final int unpackHeight(long packed) {
        return (int)packed & '\uffff';
    }

    /**
     * Starts each frame with a fresh clip stack. The bottom holds only two ints, screen width and
     * height, and popClip reads them as the parent size when the outermost pushed clip is popped.
     */
    private static void startFrame(Graphics g) {
        screenGraphics = g;
        clipStackTop = 0;
        originX = 0;
        originY = 0;
        // With 2 base ints and 6 per push, the 72-int stack holds at most 11 nested pushes.
        clipWidth = clipStack[clipStackTop++] = Screen.width;
        clipHeight = clipStack[clipStackTop++] = Screen.height;
        setClipRect(screenGraphics, 0, 0, Screen.width, Screen.height);
    }

    /**
     * For 2500 ms after debugTimer's timestamp, the frame is covered with a white test screen.
     * markDirty keeps repaints coming until that time runs out. After that the timer resets to 0
     * and the overlay stops.
     */
    private static void endFrame() {

        if (debugTimer > 0) {
            if (debugTimer >= clock.getTime() - 2500) {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, Screen.width, Screen.height);
                screenGraphics.setColor(0);
                screenGraphics.drawString("TST " + (romData != null), Screen.width / 2, Screen.height / 2, 17);
                markDirty(true);
            } else {
                debugTimer = 0;
            }
        }

        // Dropping the Graphics reference here means drawing outside startFrame/endFrame has no
        // screen to use.
        screenGraphics = null;
    }

    /**
     * Every push must be matched by popClip, which reads these six values back in reverse order.
     * The translation applies before clipRect, so the clip is intersected in the new local
     * coordinates.
     */
    private static final void pushClip(int x, int y, int width, int height, int offsetX, int offsetY) {
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = offsetX;
        clipStack[clipStackTop++] = offsetY;
        clipStack[clipStackTop++] = width;
        clipWidth = width;
        clipStack[clipStackTop++] = height;
        clipHeight = height;
        screenGraphics.translate(x, y);
        // clipRect intersects with the current clip, so a child can never draw outside its parent.
        clipRect(screenGraphics, 0, 0, width, height);
        originX += offsetX;
        originY += offsetY;
    }

    /**
     * Queues a layer-1 entry with priority 100 only when the sprite in that slot exists and
     * reports state 0. The extra argument is not used.
     */
    private static void queueEvent(int eventId, int extra) {
        if (sounds[eventId] != null && sounds[eventId].getState() == 0) {
            enqueueEntry(1, eventId, 100, 0);
        }
    }

    /**
     * Applies a new state to layer 0. Leaving a nonzero state for 0 disables the layer and takes
     * effect at once. Going from 0 to nonzero only records the state as pending and enables the
     * layer, so layerStates still reads 0 until it is applied. Going between two nonzero states
     * sets it directly and marks the layer dirty. A repeat of the current state does nothing.
     */
    private static void setLayerState(int state) {
        int slot = 0;
        if (layerStates[slot] != state) {
            int previous = layerStates[slot];
            if (state != 0 || previous == 0) {
                if (state == 0 || previous != 0) {
                    layerDirty[slot] = true;
                    layerStates[slot] = state;
                } else {
                    pendingStates[slot] = state;
                    setGroupEnabled(true, slot);
                }
            } else {
                setGroupEnabled(false, slot);
                layerStates[slot] = state;
            }
        }
    }

    private static void setBaseLayerEnabled(boolean enabled) {
        setGroupEnabled(enabled, 0);
    }

    /**
     * True when any of the three layers is enabled.
     */
    private static boolean hasActiveLayer() {
        return layerFlags[1] || layerFlags[2] || layerFlags[0];
    }

    static final boolean isBaseLayerActive() {
        return layerFlags[0];
    }

    /**
     * Queue entries are packed into one int by packEntry. The extra field is always 0 here and
     * blocking is ignored. Once 16 entries are held, further entries are dropped without notice.
     */
    private static final void enqueueEntry(int layer, int arg, int priority, int blocking) {
        int packed = packEntry(layer, arg, priority, 0);

        if (soundQueueLength < 16) {
            soundQueue[soundQueueLength++] = packed;
        }
    }

    /**
     * Fields sit at bits 28-31 layer, 22-27 arg, 15-21 priority, 0-14 extra. For example layer 1,
     * arg 5, priority 100 gives 0x11000000 + 0x01400000 + 0x00320000. Values wider than their
     * field spill into the next one.
     */
    private static final int packEntry(int layer, int arg, int priority, int extra) {
        return layer << 28 | arg << 22 | priority << 15 | extra;
    }

    // Clears the first count entries matching layer and arg; -1 matches any
    private static final void clearEntries(int count, int layer, int arg) {
        // Matching entries are zeroed in place, not removed. soundQueueLength is unchanged and later
        // entries keep their positions.
        for (int i = 0; i < count; ++i) {
            if ((layer == -1 || (soundQueue[i] & 0xf0000000) >> 28 == layer) && (arg == -1 || (soundQueue[i] & 0xfc00000) >> 22 == arg)) {
                soundQueue[i] = 0;
            }
        }

    }

    /**
     * Stops each handler that reports active. activeCount is then reset to 0 whether or not any
     * handler was stopped.
     */
    private static final void stopActiveHandlers() {
        for (int i = 0; i < 34; ++i) {
            if (soundPlayers[i] != null && soundPlayers[i].isActive(true)) {
                soundPlayers[i].stop(0);
            }
        }

        activeCount = 0;
    }

   // Draws one line of text with inline markup: "{...}" tags are skipped, "{t}" moves to the next tab stop
   // and the text from an "r" tag on is drawn again as a continuation line.
   private static final void drawFormattedText(Graphics graphics, int font, String text, int start, int length, int maxLength,
         int x, int y, int anchor, boolean stripSoftBreaks, int width) {
      // The length with trailing blanks, tabs and '|' trimmed, kept apart from length so that
      // centring measures only the visible text even when maxLength overrides the drawn length.
      int trimmed;
      char ch;
      for (trimmed = length; trimmed > 0 && ((ch = text.charAt(start + trimmed - 1)) == ' ' || ch == '\t' || ch == '|'); trimmed--) {
      }

      // A non-negative maxLength replaces the caller's length before the trailing trim; a negative
      // value keeps it.
      if (maxLength >= 0) {
         length = maxLength;
      }

      for (; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
      }

      // Removing soft hyphens and zero-width spaces changes character positions, so the text is
      // rebuilt and start reset to 0 so later indices refer to the new string.
      if (stripSoftBreaks) {
         StringBuffer buffer = new StringBuffer();

         for (int index = 0; index < length; index++) {
            char current;
            if ((current = text.charAt(start + index)) != '\u00ad' && current != '\u200b') {
               buffer.append(current);
            } else if (index == length - 1) {
               // a soft hyphen or zero-width space at the line end becomes visible
               if (current == '\u00ad') {
                  buffer.append('-');
               } else {
                  buffer.append(' ');
               }
            }
         }

         text = buffer.toString();
         start = 0;
         trimmed = length = text.length();
      }

      // An "{r}" tag ends this pass three characters after its start, just past the closing brace;
      // the rest is drawn by the recursive call below.
      int end = start + length;
      int marker;
      if ((marker = findTag(text, 'r', start, end)) >= start) {
         end = marker + 3;
      }

      // The alignment tag found by scanTextMarker overrides the caller's anchor: 'c' forces
      // horizontal centre (bit 1, clearing 4 and 8); 'l' and 'i' force left (bit 4, clearing 1 and
      // 8).
      if (decimalSeparator != '\0') {
         if (decimalSeparator == 'c') {
            anchor = (anchor | 1) & ~0xc;
         } else {
            anchor = (anchor | 4) & ~9;
            if (decimalSeparator == 'i') {
               int tagIndex = text.indexOf("{i}", start);
               // An "{i}" tag counts only when it lies inside this line after its first character
               // and is not directly preceded by another tag; otherwise the line is indented by a
               // tenth of the viewport width.
               boolean tagged = start < tagIndex && tagIndex < start + length && text.charAt(tagIndex - 1) != '}';
               if (!tagged) {
                  x += Screen.width / 10;
               }
            }
         }
      }

      // Centring is done by hand from the trimmed width and the anchor is then switched to left,
      // so each segment drawn below starts at the computed x. With width 200 and text 120 wide, x
      // moves by 40.
      if ((anchor & 1) != 0) {
         x += width - measureText(font, text, start, trimmed) >> 1;
         anchor = (anchor & ~1) | 4;
      } else if ((anchor & 8) != 0) {
         x += width;
      }

      int segment = start;
      // Each pass draws the plain text before a '{' and advances x by the width drawn; an unclosed
      // brace, or one closing past end, stops the loop and treats the rest as consumed.
      for (int brace = text.indexOf('{', segment); brace >= 0 && brace < end; brace = text.indexOf('{', segment)) {
         x += drawText(font, graphics, text, segment, brace - segment, x, y, anchor);
         if ((segment = text.indexOf('}', brace)) < 0 || segment >= end) {
            segment = end;
            break;
         }

         // Only a tag whose last letter is 't' advances x, to the next multiple of a tenth of the
         // viewport width; with width 240 the stop is 24, so x = 50 becomes 72.
         if (text.charAt(segment - 1) == 't') {
            int tabWidth = Screen.width / 10;
            x = (x / tabWidth + 1) * tabWidth;
         }

         segment++;
      }

      drawText(font, graphics, text, segment, end - segment, x, y, anchor);
      // Text after an "{r}" tag is drawn from x = 0 with anchor 24; the alignment tag is cleared
      // for that call and restored afterwards so the caller's state is unchanged.
      if (end < start + length) {
         char saved = decimalSeparator;
         decimalSeparator = '\0';
         drawFormattedText(graphics, font, text, end, length + start - end, -1, 0, y, 24, stripSoftBreaks, width);
         decimalSeparator = saved;
      }
   }

   // Finds the alignment tag ({l}, {c} or {i}) in effect at the given position; '|' resets it.
   private static final void scanTextMarker(String text, int from) {
      // Scans backward from the given index; the nearest '|' or alignment tag wins, and reaching
      // the start of the text with neither clears the alignment.
      for (int index = from; index >= 0; index--) {
         char current;
         if ((current = text.charAt(index)) == '|') {
            decimalSeparator = '\0';
            return;
         }

         char tag;
         // index > 1 keeps charAt(index - 2) inside the string for a three-character tag such as
         // "{c}".
         if (current == '}' && index > 1 && text.charAt(index - 2) == '{'
               && ((tag = text.charAt(index - 1)) == 'l' || tag == 'c' || tag == 'i')) {
            decimalSeparator = tag;
            return;
         }
      }

      decimalSeparator = '\0';
   }

   private static EffectPool newDefaultItem() {
      return new EffectPool(0);
   }

   private static EffectPool newHighlightedItem() {
      EffectPool item;
      (item = new EffectPool(0)).visible = true;
      return item;
   }

   static void buildLabels() {
      setItem(newDefaultItem(), 0, ScreenLayout.menuBodyBounds, 4, 1, 12);
      setItem(newDefaultItem(), 1, ScreenLayout.optionsContentBounds, 4, 1, 12);
      setItem(newHighlightedItem(), 2, ScreenLayout.sceneTextBoxBounds, 4, 1, 12);
      setItem(newHighlightedItem(), 3, ScreenLayout.optionsLowerContentBounds, 4, 1, 12);
      setItem(newHighlightedItem(), 4, ScreenLayout.optionsListBounds, 4, 1, 12);
      setItem(newHighlightedItem(), 5, ScreenLayout.optionsListBounds, 4, 1, 12);
      setItem(newHighlightedItem(), 6, ScreenLayout.optionsLowerContentBounds, 2, 2, 12);
   }

   /**
    * Screens 21, 22, 28, 39, 42 and 101 hold their value in dedicated fields; every other screen
    * id indexes menuSelection, so it must be a valid index there.
    */
   private static int getCurrentValue() {
      switch (screenId) {
         case 21:
            return houseMap;
         case 22:
            return challengeIndex;
         case 28:
            return gameMode;
         case 39:
            return aboutPage;
         case 42:
            return helpTopic;
         case 101:
            return houseMap;
         default:
            return menuSelection[screenId];
      }
   }

   private static void setCurrentValue(int value) {
      int previous = getCurrentValue();
      switch (screenId) {
         case 21:
            houseMap = value;
            break;
         case 22:
            challengeIndex = value;
            break;
         case 28:
            gameMode = value;
            break;
         case 39:
            aboutPage = value;
            break;
         case 42:
            helpTopic = value;
            break;
         case 101:
            houseMap = value;
            break;
         default:
            setSlotValue(value);
            break;
      }

      // The selection is reapplied only when the value actually changes, so setting the same value
      // again has no side effects.
      if (value != previous) {
         applySelection();
      }
   }

   private static int getMaxSlots() {
      switch (screenId) {
         case 21:
            return 3;
         case 22:
            return 3;
         case 28:
            return 2;
         case 39:
            return 1;
         case 42:
            return 6;
         case 101:
            return 3;
         default:
            return listOptionCount;
      }
   }

   private static int getItemInfo(int index) {
      switch (screenId) {
         case 21:
            return unlockState(index);
         case 22:
            if (isCellSet(houseIndex, houseMap, index)) {
               return 2;
            }
            return 1;
         case 28:
            return 2;
         case 101:
            return unlockState(index);
         default:
            if (getMappedValue(index) == 27) {
               // Packs the fixed flag bits with counts[0] in the low bits; this happens only for
               // options whose mapped value is 27.
               return 0x20005000 | layerStates[0];
            }
            return 0;
      }
   }

   private static String getItemText(int index) {
      switch (screenId) {
         case 21:
            return instance.progressLabel(index);
         case 22:
            {
               int offset = cellOffset(houseIndex, houseMap, index);
               return formatQuantity(offset, -1);
            }
         case 28:
            return getString(index + 111);
         case 39:
            return getString(index);
         case 42:
            return getString(index + 116);
         case 101:
            return instance.progressLabel(index);
         default:
            return getLabel(listOptions[index]);
      }
   }

   public final void run() {
      // Every thread started by startThread runs this method; the slot where it was registered
      // selects its job, and an unregistered thread returns at once.
      if (threads == null) {
         return;
      }

      int slot;
      synchronized (threads) {
         Thread current = Thread.currentThread();
         slot = -1;
         for (int index = 0; index < 5; index++) {
            if (threads[index] == current) {
               slot = index;
               break;
            }
         }

         if (slot == -1) {
            return;
         }
      }

      try {
         switch (slot) {
            case 2:
               {
                  try {
                     Thread.sleep(500L);
                  } catch (Exception e) {
                  }

                  // loadProgress tracks loading progress through the steps below and reaches 20 only
                  // after all data are loaded.
                  loadProgress = 1;
                  readResource("/fnt");
                  int offset = 4;
                  // The font resource holds a count byte at offset 4, then per font two skipped
                  // bytes, a short size and size bytes of data.
                  byte fontCount = resourceData[offset++];
                  for (int index = 0; index < fontCount; index++) {
                     offset += 2;
                     short size = readShort(resourceData, offset);
                     offset += 2;
                     fontInfo[index] = new byte[size];
                     System.arraycopy(resourceData, offset, fontInfo[index], 0, size);
                     offset += size;
                  }

                  // Only the first five font records are read here, so the resource must hold at
                  // least five; a record whose first byte is 0 describes a system font built from
                  // its style byte.
                  for (int index = 0; index < 5; index++) {
                     if (fontInfo[index][0] == 0) {
                        byte style = fontInfo[index][1];
                        fonts[index] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                     }
                  }

                  loadProgress = 2;
                  loadOutfits();
                  loadProgress = 3;
                  buildLabels();
                  loadProgress = 4;
                  loadSoundTable();
                  loadProgress = 5;
                  loadStringOffsets();
                  loadProgress = 6;
                  loadProgress = 7;
                  while (!loadNpc(1)) {
                     // Progress runs from 7 up to 19 as loadCounts[1] approaches loadCounts[0];
                     // with 50 of 100 done it is 7 + 6 = 13. loadCounts[0] must be non-zero.
                     loadProgress = 7 + 12 * loadCounts[1] / loadCounts[0];
                     try {
                        Thread.sleep(10L);
                     } catch (Exception e) {
                     }
                  }

                  loadProgress = 20;
                  // running is set before applySelection, and destroyApp only saves state once it
                  // is true.
                  running = true;
                  applySelection();
                  break;
               }
            case 4:
               // frame loop: repaint, then sleep and spin for the rest of the frame budget
               while (!isThreadNotCurrent(4)) {
                  long frameStart = Clock.currentTime();
                  gameCanvas.repaint();
                  long paintEnd;
                  int elapsed = (int) ((paintEnd = Clock.currentTime()) - frameStart);
                  int frameTime;
                  // Half the remaining budget is slept, at least 5 ms, and the rest is filled by
                  // yielding until frameTime has passed since the paint ended; every eighth frame
                  // sleeps at least 10 ms.
                  int sleepTime = (frameTime = max(10, frameBudget - elapsed)) >> 1;
                  if ((++zoom & 7) == 1 && sleepTime < 10) {
                     sleepTime = 10;
                  }

                  if (sleepTime >= 10) {
                     try {
                        Thread.sleep(sleepTime);
                     } catch (Exception e) {
                     }
                  }

                  while (Clock.currentTime() - paintEnd < frameTime) {
                     Thread.yield();
                  }
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      // A thread clears its slot only if it still owns it, so a replacement thread registered in
      // the same slot meanwhile is not removed.
      if (threads == null) {
         return;
      }

      synchronized (threads) {
         if (!isThreadNotCurrent(slot)) {
            clearThread(slot);
         }
      }
   }

   private static boolean isThreadNotCurrent(int slot) {
      if (threads == null) {
         return true;
      }

      boolean notCurrent;
      synchronized (threads) {
         notCurrent = threads[slot] != Thread.currentThread();
      }
      return notCurrent;
   }

   private static void clearThread(int slot) {
      synchronized (threads) {
         threads[slot] = null;
      }
   }

   private static void startThread(int slot) {
      Thread thread;
      (thread = new Thread(instance)).setPriority(1);
      synchronized (threads) {
         threads[slot] = thread;
      }

      thread.start();
   }

   public void destroyApp(boolean unconditional) {
      synchronized (lock) {
         clock.stop();
         clearThread(4);
         // timer and frame thread stop even before loading ends; entry 7 is queued only once
         // loading has finished.
         if (!running) {
            return;
         }

         stopActiveHandlers();
         enqueueEntry(7, 63, 0, 0);
         repaintPending = true;
      }
   }

   public void startApp() {
      synchronized (lock) {
         if (appState == 0) {
            appState = 2;
            instance = this;
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas();
            labels[0] = "暂停";
            labels[1] = "开启声音?";
            labels[2] = "载入中";
            labels[3] = "选择";
            labels[4] = "退出";
            labels[5] = "继续游戏";
            labels[6] = "是";
            labels[7] = "否";
            labels[8] = "更多";
            labels[9] = "返回";
            labels[10] = "接受";
            labels[11] = "开始";
            labels[12] = "The game is not playable in this mode. Please rotate your display.";
            labels[13] = "st";
            labels[14] = "nd";
            labels[15] = "rd";
            labels[16] = "th";
            initFont(2, 27302);
            initFont(3, 16777215);
            readResource("/dbmeta");
            // dbmeta layout from offset 3: loot count byte, timer count byte, then total = their
            // sum entries, then one colour byte per entry.
            int offset = 3;
            lootCount = resourceData[offset++] & 0xff;
            timerCount = resourceData[offset++] & 0xff;
            int total;
            imageBlocks = new byte[total = lootCount + timerCount][];
            entityRecords = new short[total];
            // each entry: length byte, data bytes, then a big-endian short
            for (int entry = 0; entry < total; entry++) {
               int size;
               byte[] bytes = new byte[size = resourceData[offset++] & 0xff];
               for (int index = 0; index < size; index++) {
                  bytes[index] = resourceData[offset++];
               }

               // Entries are stored in file order, so indices below lootCount are loot entries and
               // the rest follow.
               imageBlocks[entry] = bytes;
               entityRecords[entry] = (short) ((resourceData[offset++] & 0xff) << 8 | resourceData[offset++] & 0xff);
            }

            colorTable = new byte[total];
            for (int entry = 0; entry < total; entry++) {
               colorTable[entry] = resourceData[offset++];
            }

            itemNames = new byte[total][];
            loadRecords(null);
            resume(true);
            // The canvas is shown only after the tables above are built, so the first paint finds
            // them ready.
            display.setCurrent(gameCanvas);
            resetMarks();
            // preset bytes of the individual effect blocks
            effectBlocks[1][0] = 64;
            effectBlocks[1][1] = 4;
            effectBlocks[1][4] = -61;
            effectBlocks[1][5] = 16;
            effectBlocks[2][6] = 24;
            effectBlocks[3][0] = 64;
            effectBlocks[3][2] = 6;
            effectBlocks[3][3] = 14;
            effectBlocks[3][4] = 64;
            effectBlocks[3][5] = 8;
            effectBlocks[4][1] = 1;
            effectBlocks[5][1] = 1;
            effectBlocks[6][0] = 24;
            effectBlocks[7][0] = 24;
            effectBlocks[13][0] = 1;
            effectBlocks[13][1] = 32;
            effectBlocks[13][2] = 64;
            effectBlocks[14][0] = 1;
            effectBlocks[15][0] = 24;
            effectBlocks[18][7] = 1;
            effectBlocks[21][0] = 64;
            effectBlocks[21][1] = 1;
            effectBlocks[22][0] = 64;
            effectBlocks[22][1] = 1;
            effectBlocks[23][0] = 1;
            effectBlocks[24][0] = 1;
            effectBlocks[25][0] = 64;
            effectBlocks[25][1] = 1;
            effectBlocks[25][2] = 4;
            effectBlocks[25][3] = 8;
            effectBlocks[25][5] = 4;
            effectBlocks[28][0] = 64;
            effectBlocks[28][1] = 1;
            effectBlocks[29][0] = 1;
            effectBlocks[30][0] = 1;
            effectBlocks[31][0] = -127;
            effectBlocks[32][0] = 1;
            effectBlocks[34][0] = 1;
            effectBlocks[35][0] = 1;
            effectBlocks[35][1] = 8;
            effectBlocks[36][0] = 1;
            effectBlocks[36][1] = 1;
            effectBlocks[37][0] = 1;
            effectBlocks[38][0] = 1;
            effectBlocks[40][1] = 1;
            effectBlocks[41][0] = 24;
            effectBlocks[42][1] = 1;
            effectBlocks[42][2] = 8;
            effectBlocks[44][1] = 1;
            effectBlocks[48][0] = 1;
            effectBlocks[52][0] = 1;
            effectBlocks[54][0] = 1;
            effectBlocks[55][0] = 1;
            effectBlocks[57][0] = 1;
            effectBlocks[59][0] = 24;
            effectBlocks[60][1] = 8;
            effectBlocks[61][0] = 1;
            effectBlocks[63][0] = 1;
            effectBlocks[64][0] = 64;
            effectBlocks[64][1] = 1;
            effectBlocks[64][5] = -64;
            effectBlocks[65][0] = 24;
            effectBlocks[67][0] = 1;
            effectBlocks[69][0] = 1;
            effectBlocks[70][0] = 1;
            effectBlocks[73][0] = 1;
            effectBlocks[75][0] = 1;
            effectBlocks[75][2] = 1;
            effectBlocks[76][0] = 1;
            effectBlocks[77][0] = 1;
            effectBlocks[77][2] = 1;
            effectBlocks[78][2] = 1;
            effectBlocks[99][0] = -128;
            effectBlocks[99][1] = 1;
            effectBlocks[100][0] = 1;
            effectBlocks[100][2] = 1;
            effectBlocks[101][0] = 64;
            effectBlocks[101][1] = 1;
            effectBlocks[102][0] = 1;
            effectBlocks[106][0] = 1;
            effectBlocks[107][0] = 1;
            effectBlocks[110][0] = 1;
            effectBlocks[110][2] = 1;
            effectBlocks[111][0] = -128;
            effectBlocks[111][1] = 1;
            enterScene(20, false);
         }
      }
   }

   private static void startLoader() {
      startThread(2);
   }

   private static void markCoinsTarget() {
      if (running && getElapsedTime() >= 200) {
         nextScreen = 68;
      }
   }

   private static void markOtherTarget() {
      if (loadNpc(2)) {
         nextScreen = 66;
      }
   }

   private static final void clearMenuScreen() {
      if (needsRedraw()) {
         pushClip(ScreenLayout.menuScreenBounds, 0, 0);
         fillClip(16777215);
         popClip();
      }
   }

   private static boolean drawMenuLabels(boolean custom, String first, String second, boolean highlighted, boolean withIcon) {
      String leftText;
      String rightText;
      if (custom) {
         leftText = first;
         rightText = second;
      } else {
         leftText = getFirstLabel();
         rightText = getSecondLabel();
      }

      int minHeight = 0;
      if (withIcon) {
         minHeight = getFontHeight(2) + 10;
      }

      if (ScreenLayout.landscape) {
         if (leftText != null) {
            int width = textWidth(2, leftText) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
            int height = max(minHeight, ScreenLayout.menuSoftKeyTextHeight);
            int shift = min(0, ScreenLayout.menuSoftKeyTextHeight - height);
            drawLabel(highlighted, packRect(ScreenLayout.menuSoftKeyTextX + ScreenLayout.menuSoftKeyTextWidth - width, ScreenLayout.menuSoftKeyTextY + shift, width, height), leftText);
         }

         if (rightText != null) {
            int width = textWidth(2, rightText) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
            int height = max(minHeight, ScreenLayout.menuTitleTextHeight);
            drawLabel(highlighted, packRect(ScreenLayout.menuTitleTextX + ScreenLayout.menuTitleTextWidth - width, ScreenLayout.menuTitleTextY, width, height), rightText);
         }
      } else {
         if (leftText != null) {
            int width = textWidth(2, leftText) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
            int height = max(minHeight, ScreenLayout.menuSoftKeyTextHeight);
            int shift = min(0, ScreenLayout.menuSoftKeyTextHeight - height);
            drawLabel(highlighted, packRect(ScreenLayout.menuSoftKeyTextX, ScreenLayout.menuSoftKeyTextY + shift, width, height), leftText);
         }

         if (rightText != null) {
            int width = textWidth(2, rightText) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
            int height = max(minHeight, ScreenLayout.menuSoftKeyTextHeight);
            int shift = min(0, ScreenLayout.menuSoftKeyTextHeight - height);
            drawLabel(highlighted, packRect(ScreenLayout.menuSoftKeyTextX + ScreenLayout.menuSoftKeyTextWidth - width, ScreenLayout.menuSoftKeyTextY + shift, width, height), rightText);
         }
      }

      return false;
   }

   private static boolean drawLabel(boolean highlighted, long rect, String text) {
      pushClip(rect, 0, 0);
      drawBorder(false, false);
      drawText(2, text, 3);
      popClip();
      return false;
   }

	private static final void drawBorder(boolean highlighted, boolean secondary) {
		Graphics g = screenGraphics;
		drawColor(g, 14279409);
		fillRoundedBox(g, 0, 2, 1, clipHeight - 3);
		fillRoundedBox(g, 1, clipHeight - 2, 1, 2);
		fillRoundedBox(g, 2, clipHeight - 1, clipWidth - 4, 1);
		fillRoundedBox(g, clipWidth - 2, clipHeight - 2, 1, 2);
		fillRoundedBox(g, clipWidth - 1, 2, 1, clipHeight - 3);

		drawColor(g, 11387106);
		fillRoundedBox(g, 2, clipHeight - 2, clipWidth - 4, 1);

		drawColor(g, highlighted ? 6400478 : 11387106);
		fillRoundedBox(g, 1, clipHeight - 3, 1, 1);
		fillRoundedBox(g, clipWidth - 2, clipHeight - 3, 1, 1);
		if (highlighted) {
			drawColor(g, 6405867);
			fillRoundedBox(g, 1, 0, 1, 1);
			fillRoundedBox(g, clipWidth - 2, 0, 1, 1);
		}
		drawColor(g, highlighted ? 29106 : 10479103);
		fillRoundedBox(g, 2, 0, clipWidth - 4, 1);
		fillRoundedBox(g, 1, 1, clipWidth - 2, clipHeight - 4);
		fillRoundedBox(g, 2, clipHeight - 3, clipWidth - 4, 1);

		drawColor(g, highlighted ? 2202329 : 12841215);
		fillRoundedBox(g, 4, 1, clipWidth - 8, 1);
		fillRoundedBox(g, 3, 2, clipWidth - 6, 1);
		fillRoundedBox(g, 4, 3, clipWidth - 8, 1);
		fillRoundedBox(g, 6, 4, clipWidth - 12, 1);
	}

	// Makes an image of the first len bytes that readResource left in resourceData.
	private static Image createImage(int len) {
		try {
			return Image.createImage(resourceData, 0, len);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadSplash() {
		switch (splashIndex) {
		case 0:
			splashImage = createImage(readResource("/splash-thq.png"));
			initParticles();
			break;
		case 1:
			splashImage = createImage(readResource("/splash-uc.png"));
			break;
		case 2:
			splashImage = createImage(readResource("/splash-uni.png"));
			break;
		case 3:
			splashImage = createImage(readResource("/splash-game.png"));
			break;
		default:
			break;
		}
		splashStartTime = clock.getTime();
	}

	private void unloadSplash() {
		switch (splashIndex) {
		case 0:
			splashImage = null;
			return;
		case 1:
			splashImage = null;
			return;
		case 2:
			splashImage = null;
			break;
		default:
			break;
		}
	}

	protected void pauseApp() {
		synchronized (lock) {
			pause();
		}
	}

	// Blocks until a paint in progress has finished.
	static final void waitForPaint() {
		synchronized (lock) {
		}
	}

	static final void pauseGame() {
		synchronized (lock) {
			pause();
		}
	}

	static final void paintFrame(Graphics graphics, int width, int height) {
		synchronized (lock) {
			if (isPaused()) {
				startFrame(graphics);
				drawTitle(graphics);
				endFrame();
			} else {
				if (!isPaused()) {
					synchronized (lock) {
						frameCount++;
						if (soundQueueLength != 0) {
							activeCount = 0;
							for (int i = 0; i < 34; i++) {
								if (soundPlayers[i] != null && soundPlayers[i].isActive(true)) {
									activeCount++;
								}
							}
							// Channels are released newest event first, before any sound starts,
							// so a stop or start in the same frame finds its channel already
							// freed.
							for (int i = soundQueueLength - 1; i >= 0; i--) {
								int channel;
								// Bits 22-27 hold the channel; the value 63 means "no channel" and
								// becomes -1 so clearEntries gets a sentinel rather than a real
								// slot.
								if ((channel = (soundQueue[i] & 0xfc00000) >> 22) == 63) {
									channel = -1;
								}
								// Type 1 starts a sound, type 4 stops one and type 7 stops
								// everything; other types stay queued untouched.
								switch ((soundQueue[i] & 0xf0000000) >> 28) {
								case 1:
									clearEntries(i, 1, channel);
									break;
								case 4:
									clearEntries(i, 1, channel);
									clearEntries(i, 4, channel);
									break;
								case 7:
									clearEntries(i, -1, -1);
									break;
								default:
									break;
								}
							}
							int count = soundQueueLength;
							// Events are dispatched oldest first. Each handled entry is zeroed,
							// and the loop ends at the first zeroed entry, so at most one event is
							// handled per frame and the rest wait for later frames.
							for (int i = 0; i < count; i++) {
								switch ((soundQueue[i] & 0xf0000000) >> 28) {
								case 1:
									playSound(soundQueue[i]);
									soundQueue[i] = 0;
									break;
								case 4:
									stopSounds(soundQueue[i]);
									soundQueue[i] = 0;
									break;
								case 7:
									stopActiveHandlers();
									soundQueue[i] = 0;
									break;
								default:
									break;
								}
								if (soundQueue[i] == 0) {
									break;
								}
							}
							// Compact the queue, dropping handled events
							int remaining = soundQueueLength;
							soundQueueLength = 0;
							for (int i = 0; i < remaining; i++) {
								if (soundQueue[i] == 0) {
									for (int j = i + 1; j < remaining; j++) {
										soundQueue[j - 1] = soundQueue[j];
									}
									soundQueue[remaining - 1] = 0;
									remaining--;
									i--;
								} else {
									soundQueueLength++;
								}
							}
						}
						for (int i = 0; i < 34; i++) {
							EntityHandler handler;
							// A handler whose sound has finished and whose follow-up is ready gets
							// chained: the follow-up's stop event (type + 4) is sent first, then
							// its start (type + 1) on the same channel the handler held.
							if ((handler = soundPlayers[i]) != null && handler.followUp != null && handler.isDone()
									&& handler.followUp.isReady()) {
								int eventType = handler.followUp.getEventType();
								int soundId = handler.followUp.getSoundId();
								int handlerChannel = handler.getChannel();
								stopSounds(packEntry(eventType + 4, soundId, 0, 0));
								playSound(packEntry(eventType + 1, soundId, handlerChannel, 0));
							}
							if (handler != null && handler.isActive(true)) {
								handler.update();
							}
						}
						// Channel claims only last for one frame and are cleared once all queued
						// events and handlers have run.
						for (int i = 0; i < 3; i++) {
							layerDirty[i] = false;
						}
					}
					clock.tick();
					// Once the last paint time reaches sceneEndTime, the game moves to phase 59.
					if (lastPaintTime >= sceneEndTime) {
						setPendingKey(59);
					}
					int phaseInfo;
					// The low byte of phase info 0 selects the music for every frame; the top byte
					// is a one-off start track, played only after the first frame has been drawn.
					runCommand((phaseInfo = decodeValue(0, screenId, 0)) & 0xff);
					if (firstFrameDrawn) {
						if (!startMusicPlayed) {
							startMusicPlayed = true;
							runCommand(phaseInfo >>> 24);
						}
						if (!startJinglePlayed) {
							startJinglePlayed = true;
							int jingle;
							// A jingle value of 255 in phase info 1 (bits 8-15) means the phase
							// has no start jingle.
							if ((jingle = decodeValue(0, screenId, 1) >> 8 & 0xff) != 255) {
								queueEvent(jingle, 0);
							}
						}
					}
					int loadInfo;
					// A low byte of 3 in phase info 2 marks a phase that loads resource data; bits
					// 8-15 give the resource id.
					if (((loadInfo = decodeValue(0, screenId, 2)) & 0xff) == 3) {
						int resourceId = loadInfo >> 8 & 0xff;
						byte[] data = readEntry(resourceId);
						byte[] payload;
						switch (screenId) {
						case 47: {
							// In phase 47 the payload is cut down by skipping a fixed block, then
							// blocks offset by houseIndex, and one more block when an extra block is
							// present, before it is checked and stored.
							byte[] trimmed = orFlags(orFlags(orFlags(data, 6), 29 + houseIndex), 34 + houseIndex);
							if (isTutorial()) {
								trimmed = orFlags(trimmed, 10);
							}
							payload = trimmed;
							break;
						}
						default:
							payload = data;
							break;
						}
						// The collector runs only when the payload checks out and is stored in
						// slot 3.
						if (loadStage(payload, null) && mergeFlags(3, payload)) {
							System.gc();
						}
					}
					if (activePool != null) {
						activePool.advance();
						refreshInput();
					}
					// Clear the per-frame key edges
					keysHeld &= ~keysReleased;
					keysReleased = 0L;
					keysPressed = 0L;
					// Counts down from 63 to 0 through all 64 extended key slots.
					int key = 64;
					while (--key >= 0) {
						extKeysHeld[key] &= ~extKeysReleased[key];
						extKeysReleased[key] = 0;
						extKeysPressed[key] = 0;
					}
				}
				setClipRect(graphics, 0, 0, width, height);
				lastPaintTime = clock.getTime();
				// Redrawing happens when the phase asks for a repaint every frame (nonzero low
				// byte of phase info 1), when one was requested, or while paused; otherwise the
				// previous frame stays on screen.
				boolean redraw = (decodeValue(0, screenId, 1) & 0xff) != 0 || repaintRequested || isPaused();
				if (redraw) {
					repaintRequested = false;
					// pendingFullRedraw is used for this paint only and cleared here, so a request
					// made while drawing applies to the next frame.
					fullRedraw = pendingFullRedraw;
					pendingFullRedraw = false;
					startFrame(graphics);
					switch (screenId) {
					case 1:
						showMainMenu(2);
						break;
					case 2: {
						Graphics g = screenGraphics;
						if (needsRedraw()) {
							pushClip(ScreenLayout.menuScreenBounds, 0, 0);
							fillClip(16777215);
							pushClip(ScreenLayout.menuIconBounds, 0, 0);
							drawFrameAt(g, 78, clipWidth / 2, clipHeight / 2);
							popClip();
							pushClip(ScreenLayout.menuHeadingBounds, 0, 0);
							drawString(2, ".", 2048, 2048, 0);
							drawText(g, 0, 0, clipWidth, clipHeight, labels[1], 2, 2, 17);
							popClip();
							drawMenuLabels(false, null, null, false, false);
							popClip();
						}
						break;
					}
					case 3:
						showSubMenu(getString(137), 3);
						break;
					case 4:
						showMessage(getString(137), 3, false);
						break;
					case 5:
						showMessage(getString(137), 3, false);
						break;
					case 6:
						showMessage(getString(137), 3, true);
						break;
					case 7:
						showMessage(null, 2, true);
						break;
					case 8:
						fillClip(16777215);
						break;
					case 11:
						showMessage(null, getString(138), 0);
						break;
					case 12:
						updateIntroScroll(true, 5);
						break;
					case 13:
						drawScoreboard();
						break;
					case 14:
						drawMenuBackground();
						drawDefaultMenu();
						drawSoftKeyLabels(false);
						break;
					case 15:
						showMessage(getString(135), 3, false);
						break;
					case 16:
						clearMenuScreen();
						break;
					case 17:
						clearMenuScreen();
						break;
					case 18: {
						AppTHQLoot app = instance;
						boolean elapsed = false;
						switch (splashIndex) {
						case 0:
							// Each splash logo stays up for 2000 ms from the moment it was loaded.
							elapsed = showSplash(2000, clock.getTime() - splashStartTime);
							break;
						case 1:
							elapsed = showSplash(2000, clock.getTime() - splashStartTime);
							break;
						case 2:
							elapsed = showSplash(2000, clock.getTime() - splashStartTime);
							break;
						case 3:
							elapsed = showSplash(2000, clock.getTime() - splashStartTime);
							break;
						default:
							break;
						}
						if (elapsed) {
							// Splashes 0 to 3 are shown in turn; after the last one, resources are
							// reloaded only once, guarded by introDone.
							if (splashIndex < 3) {
								app.unloadSplash();
								splashIndex++;
								markDirty(true);
								app.loadSplash();
								break;
							}
							if (!introDone) {
								introDone = true;
								applySelection();
							}
						}
						break;
					}
					case 19:
						resetMenu();
						break;
					case 20:
						clearMenuScreen();
						break;
					case 21:
						showSubMenu(null, 6);
						break;
					case 22: {
						showSubMenu(null, 5);
						pushClip(ScreenLayout.menuDialogTitleBounds, 0, 0);
						drawText(1, getString(255), 6);
						popClip();
						pushClip(ScreenLayout.menuDialogLabelBounds, 0, 0);
						// The record time is scaled by 6 to give hundredths. Example: 1234 becomes
						// 7404, shown as 01:14.04.
						int hundredths = getCellValue(houseIndex, houseMap, challengeIndex) * 60 / 10;
						int seconds = hundredths / 100;
						int minutes = seconds / 60;
						textBuffer.setLength(0);
						// Three minute digits are used from 100 minutes up; below that, two.
						if (minutes >= 100) {
							formatDigits(numberChars, minutes);
							appendChars(textBuffer, numberChars);
						} else {
							formatDigits(digitChars, minutes);
							appendChars(textBuffer, digitChars);
						}
						textBuffer.append(':');
						formatDigits(digitChars, seconds % 60);
						appendChars(textBuffer, digitChars);
						textBuffer.append('.');
						formatDigits(digitChars, hundredths % 100);
						appendChars(textBuffer, digitChars);
						drawText(0, textBuffer.toString(), 6);
						popClip();
						break;
					}
					case 23:
						showMessage(null, 6, false);
						break;
					case 24:
						showMessage(null, 6, false);
						break;
					case 25:
						showSubMenu(getString(35), 2);
						break;
					case 26:
						// The inner clockState checks can only take the else branch, because
						// this block runs only when clockState is 0.
						if (clockState == 0 && needsRedraw()) {
							Graphics g = screenGraphics;
							setClipRect(g, 0, ScreenLayout.optionsSoftKeyBarY, Screen.width, ScreenLayout.optionsSoftKeyBarHeight);
							if (clockState != 0) {
								drawMenuBackground();
							} else {
								drawBackground(2);
							}
							setClipRect(g, 0, 0, Screen.width, Screen.height);
							if (ScreenLayout.landscape) {
								saveClip(g);
								setClipRect(g, 0, 0, Screen.width, ScreenLayout.optionsSoftKeyBarHeight);
								if (clockState != 0) {
									drawMenuBackground();
								} else {
									drawBackground(2);
								}
								setClipRect(g, 0, 0, Screen.width, Screen.height);
							}
						}
						break;
					case 28:
						showMainMenu(2);
						break;
					case 29:
						showMessage(null, 2, false);
						break;
					case 30:
						showOptions(getString(300), 3);
						break;
					case 31: {
						drawGameScreen();
						pushClip(ScreenLayout.infoHeadingX, ScreenLayout.infoHeadingY, ScreenLayout.infoHeadingWidth, ScreenLayout.infoHeadingHeight << 1);
						drawText(1, getString(274), 17);
						popClip();
						if (Screen.width < 220) {
							pushClip(ScreenLayout.infoBottomRowX, ScreenLayout.infoBottomRowY - getFontHeight(0), ScreenLayout.infoBottomRowWidth,
									ScreenLayout.infoBottomRowHeight << 1);
							drawText(4, getText(itemType), 17);
							popClip();
						} else {
							pushClip(ScreenLayout.infoBottomRowX, ScreenLayout.infoBottomRowY, ScreenLayout.infoBottomRowWidth, ScreenLayout.infoBottomRowHeight << 1);
							drawText(4, getText(itemType), 17);
							popClip();
						}
						pushClip(ScreenLayout.infoCaptionX, ScreenLayout.infoCaptionY, ScreenLayout.infoCaptionWidth,
								ScreenLayout.infoCaptionHeight << 1);
						drawText(4, getString(itemType + 283), 17);
						popClip();
						if (countBits(bagCapacity) > 1) {
							pushClip(ScreenLayout.infoLeftArrowBounds, 0, 0);
							drawWipe(8);
							popClip();
							pushClip(ScreenLayout.infoRightArrowBounds, 0, 0);
							drawWipe(2);
							popClip();
						}
						break;
					}
					case 32:
						drawOptionsMenu();
						break;
					case 33:
						resetMenu();
						break;
					case 34:
						resetWith(true);
						break;
					case 35: {
						boolean human = isTutorialInputAllowed(hoverIndex);
						if (human) {
							aimCameraAtTarget();
						} else {
							aimCameraAtAnchor();
						}
						resetWith(human);
						break;
					}
					case 36:
						resetWith(true);
						break;
					case 37:
						drawResultsScreen();
						break;
					case 38: {
						drawBackground(7);
						drawFrame(ScreenLayout.menuDialogHeaderBounds, 0, false, true);
						drawMenuScreen(0L, 0L, 0L, 0, 0, false, false);
						drawSoftKeyLabels(false);
						break;
					}
					case 39: {
						String title = getString(144);
						showPagedText(title, getString(aboutPage), aboutPage, 1, 2);
						break;
					}
					case 40: {
						String title = getString(144);
						showPagedText(title, getString(aboutPage), aboutPage, 1, 2);
						break;
					}
					case 41:
						showMessage(getString(35), 2, true);
						break;
					case 42: {
						int screenType = clockState == 0 ? 2 : 3;
						showSubMenu(getString(40), screenType);
						break;
					}
					case 43: {
						int screenType = clockState == 0 ? 2 : 3;
						showOptions(getString(143), screenType);
						break;
					}
					case 44: {
						int screenType = clockState == 0 ? 2 : 3;
						showOptions(getString(143), screenType);
						break;
					}
					case 45:
						scrollY = scrollX;
						if (frameImage(31, 0) != null) {
							drawBackground(4);
						} else {
							drawBackground(0);
						}
						drawLogoBounce();
						break;
					case 46:
						showMessage(null, getString(138), 2);
						break;
					case 47:
						showMessage(null, getString(138), 4);
						break;
					case 48:
						showMessage(null, 0, false);
						break;
					case 49:
						showMessage(null, getString(138), 4);
						break;
					case 50:
						showMessage(null, getString(138), 2);
						break;
					case 51:
						showMessage(null, getString(138), 4);
						break;
					case 52:
						showMessage(null, 2, false);
						break;
					case 53:
						showMessage(getString(35), getString(139), 4);
						break;
					case 54:
						showMessage(null, 2, false);
						break;
					case 55:
						showMessage(null, 2, false);
						break;
					case 56:
						showMessage(getString(142), getString(140), 4);
						break;
					case 57:
						showMessage(getString(142), 2, false);
						break;
					case 58:
						updateIntroScroll(true, 2);
						break;
					case 59:
						showMessage(getString(135), 3, false);
						break;
					case 60: {
						drawBackground(4);
						int centerX = clipWidth >> 1;
						int textY = (clipHeight >> 1) - 1;
						int score = roundScore;
						int amount = 0;
						int bonus = bonusPoints;
						switch (rewardMode) {
						case 0:
						case 6:
							amount = -1;
							break;
						case 1:
							// Reward mode 1 counts the amount and the bonus up in proportion to
							// stateTicks over the mode's step count. Modes 0 and 6 show no amount
							// (-1).
							amount = statusEffect[rewardType] * stateTicks / getStateDuration(rewardMode);
							bonus = bonusPoints * stateTicks / getStateDuration(rewardMode);
							break;
						case 2:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
							if (rewardType < 8) {
								amount = statusEffect[rewardType];
							}
							break;
						default:
							break;
						}
						int fontHeight = getFontHeight(0);
						if (rewardMode == 3) {
							// Ring of dots growing with the animation step
							Graphics g = screenGraphics;
							// progress is a fixed-point fraction with 1024 as one whole and ten
							// animation steps per full ring. Example: stateTicks 5 gives 512, so the
							// radius is half of two font heights.
							int progress = (stateTicks << 10) / 10;
							int diameter = fontHeight << 1;
							int ringY = textY + (fontHeight >> 1);
							if (progress >= 0 && progress <= 1024) {
								drawColor(g, 16767061);
								for (int dot = 0; dot < 15; dot++) {
									int radius = progress * diameter >> 10;
									// Angles use 512 units per full turn, which spreads the 15
									// dots evenly around the circle.
									int angle = (dot << 9) / 15;
									fillRoundedBox(g, centerX + cos(angle, radius) - 1,
											ringY + (sin(angle, radius) >> 1) - 1, 2, 2);
								}
							}
						}
						if (rewardMode != 6 && callbackId >= 0) {
							drawLabel(screenGraphics, 252, centerX, textY - getFontHeight(1) - getFontHeight(0));
						}
						if (amount != -1 && rewardMode != 6) {
							if (rewardType < 8) {
								textBuffer.setLength(0);
								textBuffer.append(amount);
								textBuffer.append(" ");
								textBuffer.append(getString(173 + rewardType));
								drawString(1, textBuffer.toString(), centerX, textY, 33);
							} else {
								int labelId;
								if (rewardType == 8) {
									labelId = 224;
								} else {
									labelId = 228;
								}
								drawString(1, getString(labelId), centerX, textY, 33);
							}
							textY++;
							drawString(0, Integer.toString(bonus), centerX, textY, 17);
						}
						int digitX = clipWidth - fontHeight;
						int digitY = ScreenLayout.optionsSoftKeyBarY - fontHeight - (fontHeight >> 1);
						drawString(1, getString(251), digitX, digitY, 40);
						saveClip(screenGraphics);
						setClipRect(screenGraphics, 0, digitY, clipWidth, getFontHeight(0));
						if (rewardMode == 7) {
							// In reward mode 7 the bonus is already counted in the displayed
							// score.
							score += bonusPoints;
						}
						int[] digits = digitsOf(score, 10);
						if (rewardMode == 5) {
							// Roll the changed digits over to the new total
							int[] newDigits = digitsOf(score + bonusPoints, 10);
							int highestChanged = 0;
							// Scans from the most significant digit for the highest place where
							// the new total has a larger digit. Digits at or below that place
							// roll; -1 entries are leading blanks.
							for (int n = 9; n >= 0; n--) {
								if (newDigits[n] > digits[n]) {
									highestChanged = n;
									break;
								}
							}
							for (int n = 0; n < 10; n++) {
								if (newDigits[n] != -1) {
									int y = digitY;
									if (n <= highestChanged) {
										// Each rolling digit is delayed by its place, scaled to
										// highestChanged, so lower digits finish first. clamp
										// keeps the offset between 0 and one font height.
										int phase = (stateTicks << 9) / 10;
										if (highestChanged > 0) {
											phase -= (n << 8) / highestChanged;
										}
										y += clamp(phase, 0, 256) * getFontHeight(0) / 256;
									}
									if (digits[n] > -1) {
										drawString(0, Integer.toString(digits[n]), digitX, y, 24);
									}
									// Digits are drawn from right to left, moving digitX left by
									// each glyph's width plus digitSpacing.
									digitX = digitX - drawString(0, Integer.toString(newDigits[n]), digitX,
											y - getFontHeight(0), 24) + digitSpacing;
								}
							}
						} else {
							for (int n = 0; n < 10; n++) {
								if (digits[n] != -1) {
									digitX = digitX - drawString(0, Integer.toString(digits[n]), digitX, digitY, 24)
											+ digitSpacing;
								}
							}
						}
						restoreClip(screenGraphics);
						drawSoftKeyLabels(false);
						break;
					}
					case 61: {
						int time = getElapsedTime();
						// A round with zero score skips the count-up animation; the time is
						// treated as 0.
						if (roundScore == 0) {
							time = 0;
						}
						drawBackground(4);
						int centerX = clipWidth >> 1;
						int centerY = clipHeight >> 1;
						int halfFont = getFontHeight(0) >> 1;
						int oldTotal = totalScore - roundScore;
						int newTotal = totalScore;
						int oldWidth = textWidth(0, new StringBuffer().append("").append(oldTotal).toString());
						int newWidth = textWidth(0, new StringBuffer().append("").append(newTotal).toString());
						int digitX;
						// The total's x position slides from the old width to the new one between
						// 200 and 450 ms, using a quarter-turn sine ease (128 of 512 units).
						if (time < 200) {
							digitX = centerX + (oldWidth >> 1);
						} else if (time > 450) {
							digitX = centerX + (newWidth >> 1);
						} else {
							digitX = centerX + (oldWidth + sin((time - 200 << 7) / 250, newWidth - oldWidth) >> 1);
						}
						int digitY = centerY - (halfFont >> 1) + (halfFont >> 2);
						saveClip(screenGraphics);
						setClipRect(screenGraphics, 0, digitY, clipWidth, getFontHeight(0));
						// After 850 ms the new total is shown as static digits; the roll plays
						// between 400 and 850 ms.
						if (time > 850) {
							oldTotal = newTotal;
						}
						int[] digits = digitsOf(oldTotal, 10);
						if (time > 400 && time < 850) {
							// Roll the changed digits over to the new total
							int[] newDigits = digitsOf(newTotal, 10);
							int highestChanged = 0;
							for (int n = 9; n >= 0; n--) {
								if (newDigits[n] > digits[n]) {
									highestChanged = n;
									break;
								}
							}
							for (int n = 0; n < 10; n++) {
								if (newDigits[n] != -1) {
									int y = digitY;
									if (n <= highestChanged) {
										int phase = (time - 400 << 9) / 450;
										if (highestChanged > 0) {
											phase -= (n << 8) / highestChanged;
										}
										y += clamp(phase, 0, 256) * getFontHeight(0) / 256;
									}
									if (digits[n] > -1) {
										drawString(0, Integer.toString(digits[n]), digitX, y, 24);
									}
									digitX = digitX - drawString(0, Integer.toString(newDigits[n]), digitX,
											y - getFontHeight(0), 24) + digitSpacing;
								}
							}
						} else {
							for (int n = 0; n < 10; n++) {
								if (digits[n] != -1) {
									digitX = digitX - drawString(0, Integer.toString(digits[n]), digitX, digitY, 24)
											+ digitSpacing;
								}
							}
						}
						restoreClip(screenGraphics);
						drawString(1, getString(253), centerX, centerY, 33);
						drawSoftKeyLabels(false);
						break;
					}
					case 62:
						showMessage(null, getString(138), 4);
						break;
					case 63:
						showMessage(null, 2, false);
						break;
					case 64:
						showMainMenu(2);
						break;
					case 65:
						showMessage(getString(49), 2, false);
						break;
					case 66:
						showMessage(null, getString(138), 4);
						break;
					case 67:
						showMessage(null, 2, false);
						break;
					case 68:
						showMessage(null, getString(138), 4);
						break;
					case 69: {
						if (isIntroOver() != introShown) {
							applySelection();
							introShown = !introShown;
							markDirty(true);
						}
						drawSpinnerFrame(false, false, false);
						drawReelGrid(false, false);
						drawHousePanel();
						int time = getElapsedTime() - 800;
						int position;
						int textId;
						// A rank message flashes only while time is left in the mode, the mode is
						// not locked, and the phase is 800 to 4300 ms old. Text 230 means ahead of
						// the target rank, 231 means behind; matching the target shows nothing.
						if (levelTimes[houseIndex] - bonusSum > 0 && !hasPlayerFlag(houseIndex) && time > 0 && time < 3500
								&& (textId = (position = getFlagCost(houseIndex)) < fadeTarget ? 230
										: position == fadeTarget ? -1 : 231) != -1) {
							// Flash length and position are in frames. Example: with a frameBudget
							// of 60, 3500 ms gives 58 frames.
							cellScale = 3500 / frameBudget;
							callbackId = time / frameBudget;
							drawLabel(screenGraphics, textId, clipWidth >> 1,
									(clipHeight >> 1) - (getFontHeight(0) >> 1));
						}
						drawSoftKeyLabels(false);
						break;
					}
					case 70:
						drawOptionsMenu();
						break;
					case 71: {
						// When the previous and current players are the same kind (both human or
						// both not), the versus screen is skipped and phase 66 follows.
						boolean previousHuman = isTutorialInputAllowed(hoverIndex - 1);
						if (previousHuman == isTutorialInputAllowed(hoverIndex)) {
							nextScreen = 66;
							break;
						}
						if (isTutorialInputAllowed(hoverIndex)) {
							aimCameraAtTarget();
						} else {
							aimCameraAtAnchor();
						}
						drawTitleScreen(false);
						if (blinkCount == blinkLimit) {
							nextScreen = 66;
						}
						break;
					}
					case 72:
						showMessage(null, getString(139), 4);
						break;
					case 73:
						showMessage(null, 2, false);
						break;
					case 74:
						drawScoreBoard(false);
						break;
					case 75:
						drawScoreBoard(true);
						drawSoftKeyLabels(false);
						break;
					case 76:
						showOptions(null, 2);
						break;
					case 77:
						drawScoreBoard(true);
						drawSoftKeyLabels(false);
						break;
					case 78: {
						houseIndex = 4;
						previousHouse = 4;
						drawSpinnerFrame(false, false, false);
						drawReelGrid(false, false);
						pushClip(ScreenLayout.menuDialogTitleBounds, 0, 0);
						drawText(1, getString(246 + findSlot(totalScore)), 6);
						popClip();
						pushClip(ScreenLayout.menuDialogLabelBounds, 0, 0);
						drawText(1, getString(108), 6);
						popClip();
						// An 11000 ms cycle: text 109 flashes during 0-3500 ms and text 110 during
						// 5500-9000 ms.
						int time = getElapsedTime() % 11000;
						int fontHeight = getFontHeight(0);
						if (time <= 3500) {
							cellScale = 3500 / frameBudget;
							callbackId = time / frameBudget;
							drawLabel(screenGraphics, 109, clipWidth >> 1, clipHeight * 3 / 4 - (fontHeight >> 1));
						}
						time -= 5500;
						if (time >= 0 && time <= 3500) {
							cellScale = 3500 / frameBudget;
							callbackId = time / frameBudget;
							drawLabel(screenGraphics, 110, clipWidth >> 1, clipHeight * 3 / 4 - (fontHeight >> 1));
						}
						drawSoftKeyLabels(false);
						break;
					}
					case 79:
						finishDrag(true, false);
						break;
					case 80:
						releaseDrag();
						break;
					case 81:
						finishDrag(false, false);
						break;
					case 82:
						aimCameraAtTarget();
						updateIntroScroll(false, 7);
						break;
					case 83:
						aimCameraAtAnchor();
						updateIntroScroll(false, 7);
						break;
					case 84: {
						if (isTutorialInputAllowed(hoverIndex)) {
							aimCameraAtTarget();
						} else {
							aimCameraAtAnchor();
						}
						updateIntroScroll(false, 7);
						break;
					}
					case 85:
						finishDrag(false, false);
						break;
					case 86:
						finishDrag(false, false);
						break;
					case 87:
						updateIntroScroll(true, 7);
						break;
					case 88:
						updateIntroScroll(true, 5);
						applyScroll(0, 8);
						drawReelGrid(false, false);
						applyScroll(0, 0);
						break;
					case 89:
						updateIntroScroll(true, 7);
						break;
					case 90:
						updateIntroScroll(true, 7);
						break;
					case 91:
						updateIntroScroll(true, 7);
						break;
					case 92:
						updateIntroScroll(true, 2);
						break;
					case 93:
						updateIntroScroll(true, 7);
						break;
					case 94:
						// This case deliberately falls through into 113 after resetting the round
						// counter.
						blinkCount = 0;
					case 113:
						updateIntroScroll(false, 5);
						break;
					case 95:
						finishDrag(true, false);
						break;
					case 96:
						finishDrag(true, true);
						break;
					case 97:
						finishDrag(true, false);
						break;
					case 98: {
						int time;
						// After 1000 ms the slide is added to pageSlideBase once and the
						// direction is zeroed, so a repeat paint adds nothing more.
						if ((time = getElapsedTime()) > 1000) {
							nextScreen = 66;
							pageSlideBase += travelDistance * pageSlideDirection;
							pageSlideDirection = 0;
							selection = pageSlideBase;
							drawResultsScreen();
							break;
						}
						selection = pageSlideBase + easeTravel(time) * pageSlideDirection;
						drawTitleScreen(false);
						drawTitlePages(selection - pageSlideBase + travelDistance);
						break;
					}
					case 99:
						updateSpinner();
						break;
					case 100:
						drawSpinnerFrame(false, false, false);
						drawHousePanel();
						drawReelGrid(false, false);
						drawSoftKeyLabels(false);
						break;
					case 101:
						drawBackground(6);
						drawReelGrid(false, false);
						drawList(2, 0);
						drawSoftKeyLabels(false);
						break;
					case 102:
						showMessage(null, 6, false);
						break;
					case 103:
						releaseDrag();
						break;
					case 104:
						updateIntroScroll(false, 2);
						drawLogoBounce();
						break;
					case 105:
						updateIntroScroll(false, 2);
						break;
					case 106: {
						drawBackground(4);
						int finish = levelTime;
						int target;
						if (targetTime > 0) {
							target = targetTime;
						} else {
							target = getCellValue(houseIndex, houseMap, challengeIndex);
						}
						int time = getElapsedTime();
						int centerX = clipWidth >> 1;
						int textY = (clipHeight >> 1) - 1;
						String finishText = formatTime(finish);
						int rank = cellOffset(houseIndex, houseMap, challengeIndex);
						drawString(1, formatQuantity(rank, -1), centerX, textY, 33);
						cellScale = 2500 / frameBudget;
						// The finish time flashes for the first half of the 2500 ms window, then
						// is drawn plainly.
						if ((callbackId = time / frameBudget) < cellScale >> 1) {
							drawText(finishText, centerX, textY, true);
						} else {
							drawString(0, finishText, centerX, textY, 17);
						}
						int fontHeight = getFontHeight(0);
						int rightX = clipWidth - fontHeight;
						int bottomY = ScreenLayout.optionsSoftKeyBarY - fontHeight - (fontHeight >> 1);
						// From 1500 ms on, beating the target (target > finish) shows the
						// new-record line in place of the target time.
						if (time >= 1500 && target > finish) {
							drawString(1, getString(256), rightX, bottomY, 40);
							cellScale = 2500 / frameBudget;
							if ((callbackId = (time - 1500) / frameBudget) < cellScale >> 1) {
								drawText(finishText, rightX, bottomY, false);
							} else {
								drawString(0, finishText, rightX, bottomY, 24);
							}
						} else {
							String targetText = formatTime(target);
							drawString(1, getString(255), rightX, bottomY, 40);
							drawString(0, targetText, rightX, bottomY, 24);
						}
						drawSoftKeyLabels(false);
						break;
					}
					case 107: {
						drawBackground(4);
						Graphics g = screenGraphics;
						String text = getString(115);
						drawWrappedText(screenGraphics, 0, 0, clipWidth, clipHeight, text, 0, 0, 17, true);
						getFontHeight(0);
						drawBackgroundAnim(g);
						drawSoftKeyLabels(false);
						break;
					}
					case 108: {
						clearMenuScreen();
						int progress = loadProgress;
						pushClip(ScreenLayout.menuLabelBounds, 0, 0);
						drawBorder(false, false);
						saveClip(screenGraphics);
						// The clip width grows from 1/8 of the bar at progress 0 to the full bar
						// at progress 20. Example: progress 10 gives 4.5/8 of the width.
						setClipRect(screenGraphics, 0, 0, (ScreenLayout.menuLabelWidth + ScreenLayout.menuLabelWidth * 7 * progress / 20) / 8,
								ScreenLayout.menuLabelHeight);
						drawBorder(true, false);
						restoreClip(screenGraphics);
						popClip();
						break;
					}
					case 109:
						showOptions(null, 2);
						break;
					case 110:
						showMessage(getString(257), 5, false);
						break;
					case 111:
						updateSpinner();
						break;
					case 112:
						showOptions(null, 2);
						break;
					default:
						break;
					}
					endFrame();
					fullRedraw = false;
					firstFrameDrawn = true;
				}
				// The paused screen is drawn over the frame when a pause began while this frame
				// was being painted.
				hasPendingKey();
				if (isPaused()) {
					startFrame(graphics);
					drawTitle(graphics);
					endFrame();
				}
			}
			// The overlay text is drawn on top of whatever the frame painted, scrolled by half a
			// screen height per overlayScroll step.
			if (overlayText != null) {
				drawColor(graphics, 6710886);
				fillRoundedBox(graphics, 0, 0, width, height);
				int boxHeight = getFontHeight(overlayFont) * 20;
				drawText(graphics, 0, -overlayScroll * Screen.height / 2, width, boxHeight, overlayText, overlayFont,
						overlayFont, 6);
			}
			if (currentText != null) {
				if (currentText.length() > 0) {
					// screenGraphics is swapped to the target graphics for the error text and
					// restored afterwards, so the text helpers draw on this surface.
					Graphics saved = screenGraphics;
					screenGraphics = graphics;
					pushClip(ScreenLayout.menuScreenBounds, 0, 0);
					fillClip(16711680);
					drawText(graphics, 0, 0, clipWidth, clipHeight, currentText, 2, 2, 20);
					popClip();
					screenGraphics = saved;
				} else {
					// An empty error message fills the top half of the screen with green instead
					// of showing text.
					drawColor(graphics, 65280);
					fillRoundedBox(graphics, 0, 0, width, height >> 1);
				}
			}
		}
	}

    private static final void drawTitle(Graphics graphics) {
        Graphics previousGraphics = AppTHQLoot.screenGraphics;
        AppTHQLoot.screenGraphics = graphics;
        pushClip(0, 0, Screen.width, Screen.height);
        fillClip(16777215);
        int pad = 2;
        drawText(AppTHQLoot.screenGraphics, 0, 0, clipWidth, clipHeight, labels[0], pad, pad, 3);
        drawMenuLabels(true, labels[5], null, true, true);
        popClip();
        AppTHQLoot.screenGraphics = previousGraphics;
    }

    private static boolean isPaused() {
        if (appState == 2) {
            return true;
        } else {
            return false;
        }
    }

    static void resume(boolean forced) {
        keysHeld = 0L;
        clearKeys();
        // Only the paused state 2 is resumed, and keysHeld and the keys are cleared even when
        // nothing else happens.
        if (appState == 2) {
            appState = 1;
            clock.start();
            startThread(4);
            soundsPaused = false;
            // Every one of the 34 handler slots is checked, and empty ones are skipped.
            for (int index = 0; index < 34; index++) {
                if (soundPlayers[index] != null) {
                    soundPlayers[index].reset();
                }
            }
            markDirty(true);
            gameCanvas.repaint();
        }
    }

    private static void pause() {
        // Pausing is refused while repaintPending is set or when the game is not in the running state 1.
        if (!repaintPending && appState == 1) {
            appState = 2;
            keysHeld = 0L;
            clearKeys();
            soundsPaused = true;
            for (int index = 0; index < 34; index++) {
                if (soundPlayers[index] != null) {
                    soundPlayers[index].setActive(true);
                }
            }
            markDirty(true);
            clock.pause();
            clearThread(4);
            gameCanvas.repaint();
        }
    }

    static final int getTimerValue() {
        return clock.getTime();
    }

    private static int getElapsedTime() {
        // The result is capped at the scene duration, so it stops growing once sceneEndTime is
        // reached.
        return min(clock.getTime() - sceneStartTime, sceneEndTime - sceneStartTime);
    }

    private static String getFirstLabel() {
        int code;
        // -128 marks an empty slot; slot 5 is the fallback when slot 0 is empty, and null is
        // returned only when both are empty.
        if ((code = slotOptions[0]) == -128) {
            code = slotOptions[5];
        }
        if (code == -128) {
            return null;
        }
        return getLabel(code);
    }

    private static String getSecondLabel() {
        int code;
        // Slot 3 is the fallback for slot 1, the same way slot 5 backs up slot 0.
        if ((code = slotOptions[1]) == -128) {
            code = slotOptions[3];
        }
        if (code == -128) {
            return null;
        }
        return getLabel(code);
    }

    private static boolean useSlot(int index) {
        int code;
        if ((code = slotOptions[index]) == -128) {
            return false;
        }
        handleKey(code);
        return true;
    }

    private static void setSlotValue(int value) {
        menuSelection[screenId] = value;
        markDirty(false);
    }

    private static int getMappedValue(int index) {
        // Indexes at or beyond listOptionCount give the empty-slot marker -128 rather than reading past
        // the used part of listOptions.
        if (listOptionCount <= index) {
            return -128;
        }
        return listOptions[index];
    }

    static final void markDirty(boolean force) {
        repaintRequested = true;
        // A forced request stays set until cleared elsewhere; an unforced call never clears it.
        pendingFullRedraw = force || pendingFullRedraw;
    }

    static final boolean needsRedraw() {
        if (!fullRedraw && !isPaused()) {
            return false;
        } else {
            return true;
        }
    }

    private static final void enterScene(int target, boolean restore) {
        int prev = screenId;

        if (!restore) {
            // A nonzero entry means the target is already on the back-chain, so the chain is
            // unwound from the current phase toward it instead of linking a loop.
            if (menuBackEntries[target] != 0) {        // if target already visited
                // Trim stack: clear entries from prev down to target
                int next;
                // Stops at the target or at a zero link, so a broken chain ends the walk instead
                // of looping forever.
                for (int cnt = prev; cnt != target && cnt != 0; cnt = next) {
                    next = menuBackEntries[cnt];
                    menuBackEntries[cnt] = 0;
                }
            } else {
                // A new target records the phase it was entered from, making actions a chain of
                // back-links keyed by phase.
                menuBackEntries[target] = prev;
            }
        } else {
            // Restoring drops the outgoing phase's back-link, so leaving by restore never records
            // a return path.
            menuBackEntries[prev] = 0;
        }

        debugVisible = true;
        int n = decodeValue(0, screenId, 0);
        // The top byte of the outgoing phase's word is pushed only once until startMusicPlayed is cleared
        // below, after which the next exit pushes it again.
        if (!startMusicPlayed) {
            runCommand(n >>> 24);
            startMusicPlayed = true;
        }

        // Bits 8 to 15 of the outgoing phase's word are pushed on every exit, while bits 16 to 23
        // of the incoming phase's word are pushed after the switch.
        runCommand(n >> 8 & 255);
        if (activePool != null) {
            EffectPool.release();
        }
        activePool = null;

        itemCount = 0;
        itemIndex = 0;
        resetMarks();
        viewX = 0;
        viewY = 0;
        // The phase changes only after the outgoing phase's codes are pushed and its overlay
        // released, because decodeValue above reads screenId.
        screenId = target;
        startMusicPlayed = false;
        firstFrameDrawn = false;
        startJinglePlayed = false;
        runCommand(decodeValue(0, screenId, 0) >> 16 & 255);
        int packed;
        if ((packed = decodeValue(0, screenId, 2) & 255) == 1) {
            refreshHeader();
        } else if (packed == 2) {
            itemCount = getMaxSlots();
            // A stored selection past the end is clamped to the last slot; with 3 slots, a stored
            // 5 becomes 2.
            if ((itemIndex = getCurrentValue()) >= itemCount) {
                setCurrentValue(itemIndex = itemCount - 1);
            }
        }

        clearMarks();
        clock.tick();
        // Both sceneStartTime and sceneEndTime come from the clock right after reset, so getElapsedTime
        // counts from scene entry.
        sceneStartTime = clock.getTime();
        if (checkCondition(findCellIndex(59) & 255)) {
            int duration;
            // The upper 16 bits hold the scene's duration in clock units; a zero duration sets
            // sceneEndTime to Integer.MAX_VALUE.
            if ((duration = decodeValue(0, screenId, 1) >>> 16) > 0) {
                sceneEndTime = sceneStartTime + duration;
            } else {
                sceneEndTime = Integer.MAX_VALUE;
            }
        }

        debugVisible = false;
        // A forced redraw is requested only when the phase actually changed.
        markDirty(prev != target);
    }

    private static final boolean tryActivate(int index) {
        if (slotOptions[index] != -128) {
            useSlot(index);
            clearKeys();
            return true;
        }
        return false;
    }

    private static void setPendingKey(int key) {
        nextScreen = key;
    }

    private static boolean hasPendingKey() {
        if (nextScreen != -1) {
            return handleKey(nextScreen);
        }
        return false;
    }

    private static boolean handleKey(int key) {
        // Any pending key is consumed here, so hasPendingKey fires it at most once.
        nextScreen = -1;
        if (itemCount > 0) {
            int previousItemIndex = itemIndex;
            switch (screenId) {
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
        if (activePool != null && activePool.getId() == key) {
            activePool.dismiss();
            refreshInput();
            return true;
        }
        int prevPhase = screenId;
        int packed;
        // The low byte of the state word is a condition; when it fails, nothing is pushed and
        // false is returned.
        if (!checkCondition((packed = findCellIndex(key)) & 255)) {
            return false;
        } else {
            runCommand(packed >> 8 & 255);
            hasFocus = false;
            if (screenId == 99 && houseIndex != 0 && packed >> 16 != 0) {
                new ActionThread().start();
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            if (screenId == 28 && packed >> 16 > 114 && getCurrentValue() == 1) {
                new SelectionThread().start();
            }
            // The action in the top 16 bits runs only if pushing bits 8 to 15 left the phase
            // unchanged.
            if (prevPhase == screenId) {
                return handleMenuAction(packed >> 16);
            }
            return false;
        }
    }

  // Handles a key press: records the key bits, routes the soft keys and collects typed codes.
  static final void processKey(int keyCode) {
    // Shares the lock with releaseKey so a press and a release never update the key bit sets at
    // the same time.
    synchronized (lock) {
    if (keyCode == 0) {
      return;
    }
    viewX = clock.getTime();

    if ((keyCode >= -255) && (keyCode <= 255)) {
      // Codes from -255 to 255 are folded into 64 bytes of bits. Negative codes wrap through the
      // mask, so -6 & 511 = 506 gives byte 63, bit 2. The three key buffers must therefore hold at
      // least 64 bytes.
      final int byteIndex = (keyCode & 511) >> 3;
      final int bitIndex = keyCode & 7;

      // Sets the pressed-since-last-read bit and the held bit, and clears any pending release. A
      // press and release within one frame is still seen as a press.
      extKeysPressed[byteIndex] |= 1 << bitIndex;
      extKeysHeld[byteIndex] |= 1 << bitIndex;
      extKeysReleased[byteIndex] &= ~(1 << bitIndex);
    }

    boolean consumed;

    if (isPaused()) {
      consumed = true;
      if (keyCode == -6) {
        resume(false);
      }
    } else if (keyCode == -6) {
      consumed = useSlot(0) ? true : useSlot(5);
    } else if (keyCode == -7) {
      consumed = useSlot(1) ? true : useSlot(3);
    } else if (keyCode == 0) {
      consumed = useSlot(3);
    } else {
      consumed = false;
    }

    if (consumed) {
      return;
    }

    // A result of 8 from mapKeyToAction only means key code 0, so it is dropped here. Only the
    // fire mask may produce action 8.
    int action = mapKeyToAction(keyCode);
    if (action == 8) {
      action = 0;
    }
    if (getFireMask(1, keyCode) != 0) {
      action = 8;
    }
    if (action != 0) {
      // Actions are bits in a long, so an action must stay below 64. Pressed and held bits are
      // set, and a pending release is cancelled.
      keysPressed |= 1L << action;
      keysHeld |= 1L << action;
      keysReleased &= ~(1L << action);
    }

    // '*' starts a code, digits are collected and '#' applies it
    if (keyCode == 42) {
      AppTHQLoot.keyCode = 0;
    } else if (keyCode == 35) {
      if (AppTHQLoot.keyCode == 0) {
        // A '#' with no '*' before it leaves the code at -1. Digits shifted onto -1 stay negative,
        // so they never match a case, and only codes started with '*' can apply.
        AppTHQLoot.keyCode = -1;
      } else {
        if (cheatsEnabled) {
          boolean cheatActivated = false;
          final int screen = screenId;

          switch (AppTHQLoot.keyCode) {
            default:
              break;

            case 8770:

              if (screen == 22) {

                advanceCell();
                cheatActivated = true;
                updateCellIfBetter(AppTHQLoot.houseIndex, houseMap, challengeIndex, 100);
              }
              break;

            case 9847:
              for (int index = 0; index < 4; ++index) {
                levelTimes[index] = 0;
                setPlayerFlag(index);
              }
              chapter = 3;
              phase = 3;
              cheatActivated = true;

              break;

            case 29555:
              cheatActivated = true;
              levelTime = 2000;
              break;

            case 37750:
              cheatActivated = true;
              levelTime = 0;
              break;

            case 34340:
              if (phase == 0) {
                phase = 1;
              }
              for (int slot = 0; slot < 4; ++slot) {

                for (int row = 0; row < 3; ++row) {

                  for (int col = 0; col < 3; ++col) {
                    setCell(slot, row, col);
                  }
                }
              }

              cheatActivated = true;
              break;

            case 12918:
              if (screen == 13) {
                endStage();
                cheatActivated = true;
              }

              break;

            case 34626:

              for (int index = 8; --index >= 0; cheatActivated = true) {
                setFlag(index);
              }

              break;

            case 34627:
              if (blinkPhase != -1) {
                // ammo cycles through 0..7, and -1 leaves it unchanged.
                blinkPhase = (blinkPhase + 1) % 8;
              }
              cheatActivated = true;

              break;

            case 34633:
              if (blinkPhase != -1) {
                // Java's % keeps the sign, so 0 - 1 gives -1, which is wrapped back to 7 below.
                blinkPhase = (blinkPhase - 1) % 8;
                if (blinkPhase < 0) {
                  blinkPhase = 7;
                }
              }
              cheatActivated = true;
              break;

            case 13923:
              cheatActivated = true;
              levelTimes[AppTHQLoot.houseIndex] = 0;
              setPlayerFlag(AppTHQLoot.houseIndex);
              break;

            case 10099:
              cheatActivated = true;
              if (getFlagCost(AppTHQLoot.houseIndex) > 0) {
                final int levelNumber = AppTHQLoot.houseIndex;
                levelScores[levelNumber] = 3;
              }

              break;

            case 10105:
              cheatActivated = true;
              if (getFlagCost(AppTHQLoot.houseIndex) > 0) {

                final int levelNumber = AppTHQLoot.houseIndex;
                levelScores[levelNumber] = 1;
              }
              break;

            case 17223:
              if ((screen == 13) && isStoryMode()) {
                if (AppTHQLoot.houseIndex == 4) {
                  beginPlay(0);
                  cheatActivated = true;

                } else {
                  awardLoot();
                  setBitSet(511);
                  cheatActivated = true;
                  treasureTaken = true;
                  refreshScreen();
                }
              }

              break;

            case 17528:
              godMode = !godMode;
              cheatActivated = true;
              break;

            case 18056:
              if (screen == 13) {
                if (isStoryMode()) {
                  refreshScreen();
                } else {
                  objectiveProgress = objectiveTarget;
                  refreshScreen();
                }
                cheatActivated = true;
              }
              break;
          }

          // Once any code takes effect this stays true. It is written first in the "gd" record.
          cheatUsed |= cheatActivated;
        }

        if (AppTHQLoot.keyCode == 2168) {

          if (romData == null) {

            romData = new byte[2048];
          } else {
            romData = null;
          }

          debugTimer = clock.getTime();
          markDirty(true);
        } else if ((AppTHQLoot.keyCode == 1927) && "en" != null) {

          buildCheckReport();
        } else if (AppTHQLoot.keyCode == 872) {
          nextStage();
        }

        else if (AppTHQLoot.keyCode == 13954) {

          overlayScroll++;
        } else if (AppTHQLoot.keyCode == 13960) {
          overlayScroll--;
        }

        // Any '#' ends the code, whether or not it matched.
        AppTHQLoot.keyCode = -1;
      }
    } else if ((keyCode >= 48) && (keyCode <= 57)) {

      // The compound shift also stores the shifted value before the digit is ORed in; the final
      // assignment overwrites it.
      AppTHQLoot.keyCode = (AppTHQLoot.keyCode <<= 4) | (keyCode - 48);
    }

    if (hasPendingKey()) {
      return;
    }

    // In phases 1, 3, 25 and 64 a direction key moves the cursor, and a change of value consumes
    // the key.
    if (listOptionCount != 0) {
      final int current = menuSelection[screenId];
      int next = current;

      switch (screenId) {
        case 1:
        case 3:
        case 25:
        case 64:
          next = moveCursor(menuSelection[screenId], listOptionCount, true);
          break;
      }

      if (next != current) {
        setSlotValue(next);
        return;
      }
    }

    // Fire (8) and its negative first try slots 5 and 4. Otherwise handleKey gets the negated
    // action, and 60 is the fallback when nothing handles it.
    if ((action != 0) && (((action == 8) && tryActivate(5))
        || ((action == -8) && tryActivate(4)) || handleKey(-action))) {
      return;
    }
    handleKey(60);
    }
  }

  static final void releaseKey(int keyCode) {
    synchronized (lock) {
    if (keyCode == 0) {
      return;
    }
    viewY = clock.getTime();

    if ((keyCode >= -255) && (keyCode <= 255)) {
      final int byteIndex = (keyCode & 511) >> 3;
      final int bitIndex = keyCode & 7;

      // If the press was recorded but not yet read, the release is only latched, so the press is
      // not lost. Otherwise the held bit is cleared at once.
      if ((extKeysPressed[byteIndex] & (1 << bitIndex)) != 0) {
        extKeysReleased[byteIndex] |= 1 << bitIndex;
      } else {
        extKeysHeld[byteIndex] &= ~(1 << bitIndex);
      }
    }
    int action = mapKeyToAction(keyCode);
    if (action == 8) {
      action = 0;
    }
    if (getFireMask(1, keyCode) != 0) {
      action = 8;
    }
    if (action != 0) {
      // Same latching for action bits: a press not yet consumed marks a deferred release instead
      // of clearing the held bit.
      if ((keysPressed & (1L << action)) != 0L) {
        keysReleased |= 1L << action;
      } else {
        keysHeld &= ~(1L << action);
      }
    }
    }
  }

  /**
   * maxValue is the item count, so the last index is maxValue - 1. For example, with 4 items,
   * index 3 plus 1 wraps to 0 and index 0 minus 1 wraps to 3.
   */
  private static int moveCursor(final int current, int maxValue, final boolean wrap) {
    final int delta = deltaY(getKeyMask(0));
    // the cursor always wraps around
    final boolean wrapAround = true;
    int result = current;
    if (delta != 0) {
      result += delta;
      maxValue--;
      if (result < 0) {
        result = wrapAround ? maxValue : 0;
      }
      if (result > maxValue) {
        result = wrapAround ? 0 : maxValue;
      }
      // Clears all held keys so one press moves the cursor exactly one step.
      keysHeld = 0L;
      clearKeys();
    }
    return result;
  }

  private static int mapKeyToAction(final int keyCode) {
    if (keyCode == 0) {
      return 8;
    }
    if (keyCode == -6) {
      return 0;
    }
    if (keyCode == -7) {
      return 0;
    }
    // getGameAction throws IllegalArgumentException for a code with no game action, which maps to
    // 0 (none).
    try {
      return gameCanvas.getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  /**
   * Reads record 1 of store "loot"+type. A missing store, an empty store or any read error falls
   * back to dispatchCommand(type). The field order must match saveRecord exactly.
   */
  private static void loadRecord(final String type) {
    final String recordName = new StringBuffer().append("loot").append(type).toString();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(recordName, false);
      if (store == null) {
        dispatchCommand(type);
        return;
      }
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        dispatchCommand(type);
        return;
      }
      store.getRecord(1, resourceData, 0);
      final byte[] data = resourceData;
      int pos = 0;
      if (type.equals("gd")) {
        cheatUsed = readBoolean(data, pos++);
        phase = data[pos++];
        final boolean active = hasActiveLayer();
        // The third byte goes to setSlotState; saveRecord always writes 0 there.
        setLayerState(data[pos++]);
        setGroupEnabled(active, 0);
      } else if (type.equals("gf")) {
        for (int index = 0; index < itemIndex2.length; index++) {
          itemIndex2[index] = readInt(data, pos);
          pos += 4;
          blockedMask[index] = readInt(data, pos);
          pos += 4;
        }
        bagCapacity = readInt(data, pos);
        pos += 4;
        enemyHp = readInt(data, pos);
        pos += 4;
        lastCellCost = readInt(data, pos);
        pos += 4;
        for (int index = 0; index < chestIds.length; index++) {
          chestIds[index] = readInt(data, pos);
          pos += 4;
        }
        blockedFlags = readBoolean(data, pos++);
        for (int index = 0; index < bagSlots.length; index++) {
          bagSlots[index] = readInt(data, pos);
          pos += 4;
        }
        for (int index = 0; index < levelFlags.length; index++) {
          levelFlags[index] = readInt(data, pos);
          pos += 4;
        }
        // Runs between levelFlags and the party data, so the index is built from the freshly
        // read chest and cell arrays.
        buildSpriteIndex();
        for (int index = 0; index < 5; index++) {
          levelScores[index] = readInt(data, pos);
          pos += 4;
          levelTimes[index] = readInt(data, pos);
          pos += 4;
        }
        levelIndex = readInt(data, pos);
        pos += 4;
        chapter = readInt(data, pos);
        pos += 4;
        totalScore = readInt(data, pos);
        pos += 4;
        shieldStr = readInt(data, pos);
        pos += 4;
        bonusActive = readBoolean(data, pos++);
        stageEnded = readBoolean(data, pos++);
        treasureTaken = readBoolean(data, pos++);
        playingHouse = data[pos++];
        playingMap = data[pos++];
        for (int slot = 0; slot < 8; slot++) {
          magicCooldowns[slot] = readInt(data, pos);
          pos += 4;
          statusEffect[slot] = readInt(data, pos);
          pos += 4;
        }
      }
      store.closeRecordStore();
      return;
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }
      dispatchCommand(type);
    }
    return;
  }

  /**
   * Writes the same layout loadRecord reads. The first save adds record 1, and later saves
   * overwrite it. Any failure is silently ignored, so a save can be lost without notice.
   */
  private static void saveRecord(final String type) {
    final String recordName = new StringBuffer().append("loot").append(type).toString();
    try {
      int size = 0;
      final byte[] data = resourceData;
      int pos = 0;
      if (type.equals("gd")) {
        pos = writeBoolean(data, pos, cheatUsed);
        pos = writeByte(data, pos, phase);
        pos = writeByte(data, pos, 0);
        // Clearing here marks the "gd" data as written, even though the store write follows below.
        textDirty = false;
        size = pos;
      } else if (type.equals("gf")) {
        for (int index = 0; index < itemIndex2.length; index++) {
          pos = writeInt(data, pos, itemIndex2[index]);
          pos = writeInt(data, pos, blockedMask[index]);
        }
        pos = writeInt(data, pos, bagCapacity);
        pos = writeInt(data, pos, enemyHp);
        pos = writeInt(data, pos, lastCellCost);
        for (int index = 0; index < chestIds.length; index++) {
          pos = writeInt(data, pos, chestIds[index]);
        }
        pos = writeBoolean(data, pos, blockedFlags);
        for (int index = 0; index < bagSlots.length; index++) {
          pos = writeInt(data, pos, bagSlots[index]);
        }
        for (int index = 0; index < levelFlags.length; index++) {
          pos = writeInt(data, pos, levelFlags[index]);
        }
        for (int index = 0; index < 5; index++) {
          pos = writeInt(data, pos, levelScores[index]);
          pos = writeInt(data, pos, levelTimes[index]);
        }
        pos = writeInt(data, pos, levelIndex);
        pos = writeInt(data, pos, chapter);
        pos = writeInt(data, pos, totalScore);
        pos = writeInt(data, pos, shieldStr);
        pos = writeBoolean(data, pos, bonusActive);
        pos = writeBoolean(data, pos, stageEnded);
        pos = writeBoolean(data, pos, treasureTaken);
        pos = writeByte(data, pos, playingHouse);
        pos = writeByte(data, pos, playingMap);
        for (int slot = 0; slot < 8; slot++) {
          pos = writeInt(data, pos, magicCooldowns[slot]);
          pos = writeInt(data, pos, statusEffect[slot]);
        }
        size = pos;
      }
      RecordStore store;
      if ((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
        store.addRecord(resourceData, 0, size);
      } else {
        store.setRecord(1, resourceData, 0, size);
      }
      store.closeRecordStore();
      return;
    } catch (Exception ex) {
    }
  }

  /**
   * Any nonzero byte counts as true.
   */
  private static boolean readBoolean(final byte[] data, final int idx) {
    return data[idx] != 0;
  }

  /**
   * Big-endian. The first byte is left signed so the sign fills the top bits, e.g. FF FF FF FE
   * reads as -2.
   */
  private static int readInt(final byte[] data, final int idx) {
    return (data[idx] << 24) | ((data[idx + 1] & 255) << 16) | ((data[idx + 2] & 255) << 8)
        | (data[idx + 3] & 255);
  }

  /**
   * Signed 16-bit big-endian, e.g. FF 38 gives -200.
   */
  private static short readShort(final byte[] data, final int idx) {
    return (short) ((data[idx] << 8) | (data[idx + 1] & 255));
  }

  /**
   * Unsigned 16-bit big-endian, 0..65535, e.g. FF 38 gives 65336.
   */
  private static int readUnsignedShort(final byte[] data, final int idx) {
    return ((data[idx] & 255) << 8) | (data[idx + 1] & 255);
  }

  private static int writeBoolean(final byte[] data, int pos, final boolean val) {
    data[pos++] = (byte) (val ? 1 : 0);
    return pos;
  }

  private static int writeByte(final byte[] data, int pos, final int val) {
    data[pos++] = (byte) val;
    return pos;
  }

  private static int writeInt(final byte[] data, int pos, final int val) {
    data[pos++] = (byte) (val >> 24);
    data[pos++] = (byte) (val >> 16);
    data[pos++] = (byte) (val >> 8);
    data[pos++] = (byte) val;
    return pos;
  }

  /**
   * Fields are stored column-wise: each field holds stride values of fieldSize bytes. Only the
   * first byte is sign-extended, so 2-byte FF 38 decodes to -200 and 1-byte 80 to -128.
   */
  private static int decodeValue(final int itemIndex, final int frameIndex, final int fieldIndex) {
    final byte[] data = itemNames[itemIndex];
    final int stride = entityRecords[itemIndex] & 65535;
    final byte fieldSize = imageBlocks[itemIndex][fieldIndex];
    int offset = computeOffset(itemIndex, stride, fieldIndex);
    offset += frameIndex * fieldSize;
    int result = 0;
    for (int i = 0; i < fieldSize; i++) {
      result = (result << 8) | ((i > 0) ? (data[offset + i] & 255) : data[offset + i]);
    }
    return result;
  }

  /**
   * Table 8 holds fixed 5-byte entries in its first field, and entry n starts at n * 5.
   */
  private static byte[] readEntry(final int itemIndex) {
    final byte[] data = itemNames[8];
    final int stride = entityRecords[8] & 65535;
    int offset = computeOffset(8, stride, 0);
    offset += itemIndex * 5;
    final byte[] result = new byte[5];
    for (int i = 0; i < 5; i++) {
      result[i] = data[offset + i];
    }
    return result;
  }

  /**
   * The resource is a run of blocks, each a 2-byte unsigned length and then its bytes, starting
   * after a 4-byte header. It is opened only when the first missing, wanted block is found.
   * Skipped blocks are then stepped over once.
   */
  private static void loadRecords(final byte[] itemFlags) {
    final int count;
    final int offset;
    final String baseName;
    if (itemFlags == null) {
      count = AppTHQLoot.lootCount;
      offset = 0;
      baseName = "/db";
    } else {
      count = timerCount;
      offset = AppTHQLoot.lootCount;
      baseName = "/dbgame";
    }
    boolean loaded = false;
    int pos = 4;
    for (int i = 0; i < count; i++) {
      boolean load;
      // Entries whose colorTable tag does not match itemFlags are released; tag 0 always loads.
      if (((colorTable[i] != 0) && !mergeFlags(colorTable[i], itemFlags))) {
        load = false;
      } else {
        load = true;
      }
      if ((itemNames[offset + i] == null) && load) {
        if (!loaded) {
          readResource(resourcePath(baseName));
          loaded = true;
          for (int j = 0; j < i; j++) {
            pos += readUnsignedShort(resourceData, pos) + 2;
          }
        }
        final int itemSize = readUnsignedShort(resourceData, pos);
        final byte[] item = new byte[itemSize];
        System.arraycopy(resourceData, pos + 2, item, 0, itemSize);
        itemNames[offset + i] = item;
      } else if (!load) {
        // Drops data that no longer matches so it is not kept across games.
        itemNames[offset + i] = null;
      }
      if (loaded) {
        pos += readUnsignedShort(resourceData, pos) + 2;
      }
    }
  }

  /**
   * Sums the sizes of the fields before index, each stride entries long. For example, sizes 1 and
   * 2 with stride 10 put field 2 at offset 30.
   */
  private static final int computeOffset(final int slot, final int stride, final int index) {
    int offset = 0;
    for (int i = 0; i < index; i++) {
      offset += stride * imageBlocks[slot][i];
    }
    return offset;
  }

  // 12-bit fixed-point multiply
  private static int mulFixed(final int a, final int b) {
    return (int) ((long) a * (long) b >> 12);
  }

  // 12-bit fixed-point divide
  private static int divFixed(final int a, final int b) {
    return (int) (((long) a << 12) / (long) b);
  }

  // cubic polynomial in 12-bit fixed point
  private static int cosFixed(final int angle) {
    final int cube = angle * (angle * angle >> 12) >> 12;
    return -((65519 * cube >> 12) - (angle * 327664 >> 12)) >> 12;
  }

  private static Image loadImage(final String path) {
    try {
      return Image.createImage(path);
    } catch (Exception ex) {
      return null;
    }
  }

  private static void pushClip(final Graphics g, final Image sprite, final int srcX,
      final int srcY, final int width, final int height, final int scale, final int x, final int y,
      final int anchor) {
    g.drawRegion(sprite, srcX, srcY, width, height, scale, x, y, anchor);
  }

  /**
   * alphaData starts with a big-endian count. Indices below it take their alpha from byte 8 +
   * index, and the rest are opaque. The palette holds 3 RGB bytes per index.
   */
  private static final boolean decodeImagePixels(final int[] output, final byte[] data, final int x,
      final int y, final byte[] palette, final byte[] alphaData, final int flip) {
    int alpha = 0;
    if (alphaData != null) {
      alpha = ((alphaData[0] & 255) << 24) | ((alphaData[1] & 255) << 16) | ((alphaData[2] & 255) << 8)
          | (alphaData[3] & 255);
    }
    // Rotation values 1 and 3 swap width and height. Pixels are still written in source order, and
    // the caller must use the returned flag for the swapped size.
    final boolean transpose = ((flip & 0x3) == 1) || ((flip & 0x3) == 3);
    final int columns = transpose ? y : x;
    final int rows = transpose ? x : y;
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        final int index = (row * columns) + col;
        final int pix = data[index] & 255;
        final int a = pix + 8;
        final int b = pix * 3;
        int val = 0;
        if (pix < alpha) {
          val = (alphaData[a] & 255) << 24;
        } else {
          val = 0xFF000000;
        }
        val |= ((palette[b] & 255) << 16) | ((palette[b + 1] & 255) << 8) | (palette[b + 2] & 255);
        output[index] = val;
      }
    }
    return transpose;
  }

  private static void applyColor(final Graphics g, final int argb) {
    DirectUtils.getDirectGraphics(g).setARGBColor(argb);
  }

  private static boolean isActionActive(final int action) {
    switch (action) {
      case 0:
        return isFlagSet(1) || isKeyHeld(1);
      case 1:
        return isFlagSet(6) || isKeyHeld(6);
      case 2:
        return isFlagSet(2) || isKeyHeld(2);
      case 3:
        return isFlagSet(5) || isKeyHeld(5);
      case 4:
        return isFlagSet(8) || isKeyHeld(8);
      case 5:
        // Actions 5 to 14 are the digit keys '0' to '9' (codes 48 to 57); 15 is '*' and 16 is '#'.
        return isKeyHeld(48);
      case 6:
        return isKeyHeld(49);
      case 7:
        return isKeyHeld(50);
      case 8:
        return isKeyHeld(51);
      case 9:
        return isKeyHeld(52);
      case 10:
        return isKeyHeld(53);
      case 11:
        return isKeyHeld(54);
      case 12:
        return isKeyHeld(55);
      case 13:
        return isKeyHeld(56);
      case 14:
        return isKeyHeld(57);
      case 15:
        return isKeyHeld(42);
      case 16:
        return isKeyHeld(35);
    }
    return false;
  }

	private static Image frameImage(int i1, int i2) {
		int a1 = frameImageIndex(frameData[i1], 0);
		return images[a1];
	}

	private static void loadOutfits() {
		try {
			frameData = new short[79][];
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath("/outfits")));
			stream.skipBytes(3);
			imageCount = stream.readUnsignedShort();
			imageInfo = new byte[imageCount][];
			imagesWanted = new byte[imageCount];
			images = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				byte[] buf = new byte[5];
				// Bytes 0 and 1 are left empty here; they receive the palette index from each
				// outfit header, and bytes 3 and 4 hold the group kind.
				readChunk(stream, buf, 2, 3);
				imageInfo[i] = buf;
			}
			int outfitCount = stream.readUnsignedShort();
			stream.readByte();
			for (int i = 0; i < outfitCount; i++) {
				byte[] buf = new byte[14];
				readChunk(stream, buf, 0, 14);
				int count1 = stream.readUnsignedShort();
				// Each frame contributes 4 shorts of 2 bytes, so count1 frames need count1*8
				// bytes; e.g. 3 frames read 24 bytes.
				byte[] buf1 = new byte[count1 * 4 << 1];
				readChunk(stream, buf1, 0, count1 * 4 << 1);
				int count2;
				byte[] buf2 = new byte[(count2 = stream.readUnsignedShort()) << 1];
				readChunk(stream, buf2, 0, count2 << 1);
				// layout: 7 header values, frame count, 4 values per frame, image count, image indices
				short[] ss = new short[8 + count1 * 4 + 1 + count2];
				frameData[i] = ss;
				for (int k = 0; k < 7; k++) {
					ss[k] = readShort(buf, k << 1);
				}
				ss[7] = (short) count1;
				for (int k = 0; k < count1 * 4; k++) {
					ss[k + 8] = readShort(buf1, k << 1);
				}
				ss[8 + count1 * 4] = (short) count2;
				for (int k = 0; k < count2; k++) {
					ss[8 + count1 * 4 + 1 + k] = readShort(buf2, k << 1);
				}
				// Every image used by this outfit takes the outfit's first two header bytes as its
				// palette index, so a later outfit sharing an image overwrites the earlier value.
				int frameCount = frameCountOf(i);
				for (int k = 0; k < frameCount; k++) {
					int entry = frameImageIndex(ss, k);
					imageInfo[entry][0] = buf[0];
					imageInfo[entry][1] = buf[1];
				}
			}
			int paletteCount;
			paletteData = new byte[paletteCount = stream.readUnsignedShort()][];
			actionBits = new byte[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int size;
				byte[] buf = new byte[size = stream.readUnsignedShort() * 3];
				readChunk(stream, buf, 0, size);
				paletteData[i] = buf;
				int actionSize;
				if ((actionSize = stream.readUnsignedShort()) > 0) {
					byte[] buf1 = new byte[actionSize];
					readChunk(stream, buf1, 0, actionSize);
					actionBits[i] = buf1;
				}
			}
			stream.close();
		} catch (Exception e1) {}
	}

	private static boolean finishLoading() {
		// Decodes until one image is actually created or every entry has been visited.
		for (boolean done = false; loadIndex < imageCount && !done;) {
			done = loadNextImage();
		}
		if (loadIndex == imageCount) {
			try {
				dataStream.close();
			} catch (Exception e1) {}
			dataStream = null;
			return true;
		} else return false;
	}

	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			if (dataStream == null) {
				dataStream = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath("/images")));
				dataStream.skipBytes(5);
			}
			int outfitKind = readOutfitKind(loadIndex);
			// Images of one kind share a single pixel block in the stream; a change of kind means
			// a new block starts.
			if (loadIndex != 0 && outfitKind != readOutfitKind(loadIndex - 1)) {
				saveDirty = false;
				// The previous block was never read into memory, so its header and bytes must be
				// consumed to keep the stream aligned with the next block.
				if (cameraLocked) {
					// skip the pixel data of the previous group that was never decoded
					saveOffset = dataStream.readUnsignedShort();
					saveLength = dataStream.readUnsignedShort();
					int size = saveOffset * saveLength;
					dataStream.skipBytes(size);
				}
				cameraLocked = true;
			}
			// When an earlier image of the same kind was decoded, its pixels are still in
			// saveBuffer and the stream has already moved past them, so no read is needed.
			boolean hasLoadedAbove = hasLoadedAbove(outfitKind, loadIndex);
			if (imagesWanted[loadIndex] == 1 && images[loadIndex] == null) {
				cameraLocked = false;
				Image[] imgs = images;
				int idx = loadIndex;
				boolean z2 = hasLoadedAbove;
				byte[] bs;
				int paletteIndex = ((bs = imageInfo[loadIndex])[0] & 255) << 8 | bs[1] & 255;
				int kind = bs[2] & 255;
				// Only the first decoded image of a group reads the block; cameraLocked is cleared
				// so the skip above does not run for it.
				if (!z2) {
					saveOffset = dataStream.readUnsignedShort();
					saveLength = dataStream.readUnsignedShort();
					saveDirty = true;
					saveBuffer = resourceData;
					readChunk(dataStream, saveBuffer, 0, saveOffset * saveLength);
				}
				byte[] bs1 = paletteData[paletteIndex];
				byte[] bs2 = actionBits[paletteIndex];
				byte[] saveBuf = saveBuffer;
				int cw = saveOffset;
				int ch = saveLength;
				int i3 = kind;
				byte[] bs3 = bs2;
				byte[] bs4 = bs1;
				int i4 = ch;
				int i5 = cw;
				boolean rotated = decodeImagePixels(intData, saveBuf, i5, i4, bs4, bs3, i3);
				// A rotated decode swaps width and height; alpha is requested only when action
				// bits exist for the palette.
				Image image = Image.createRGBImage(intData, rotated ? i4 : i5,
						rotated ? i5 : i4, bs3 != null);
				loadCounts[1]++;
				imgs[idx] = image;
				loaded = true;
			}
		} catch (Exception e1) {}
		// The index advances even when an image is skipped or decoding throws, so loading always
		// progresses and ends at imageCount.
		loadIndex++;
		return loaded;
	}

	private static boolean hasLoadedAbove(int mode, int idx) {
		// Walks back only while the current block's pixels are held and the previous entries share
		// the same kind.
		for (; saveDirty && idx > 0; idx--) {
			if (!(mode == readOutfitKind(idx - 1))) break;
			if (images[idx - 1] != null) return true;
		}
		return false;
	}

	private static int readOutfitKind(int i) {
		byte[] bs;
		return ((bs = imageInfo[i])[3] & 255) << 8 | bs[4] & 255;
	}

	private static int frameCountOf(int i) {
		// This reads the image count that follows the 4-short frame records, not the frame count
		// at slot 7.
		return frameData[i][8 + ((frameData[i][7] & 0xffff) << 2)];
	}

	private static final int frameImageIndex(short[] ss, int index) {
		int i2 = 8 + ((ss[7] & 0xffff) << 2);
		// The index wraps modulo the stored image count, so any non-negative frame number is
		// valid; a count of zero would divide by zero.
		return ss[i2 + 1 + index % ss[i2]];
	}

	private static void drawFrame(Graphics graphics, int frame, int x, int y, int tick) {
		short[] ss = frameData[frame];
		int dx = x + ss[3];
		int dy = y + ss[4];
		int clipW = ss[5] & 0xffff;
		int clipH = ss[6] & 0xffff;
		short flags = ss[1];
		int count = ss[7] & 0xffff;
		short period;
		// bit 0x80 means the frame period is given in tens
		int period2 = ((period = ss[2]) & 128) != 0
				? (period & 127) * 10
				: period & 127;
		int index2 = tick;
		short s2 = 0;
		if (count > 0) {
			// Frame records start at slot 8, 4 shorts each; e.g. tick 25, period 10, 3 frames
			// selects record 2 at slot 16.
			int i12 = 8 + (tick / period2 % count << 2);
			s2 = ss[i12 + 1];
			dx += ss[i12 + 2];
			dy += ss[i12 + 3];
			index2 = ss[i12 + 0] & 0xffff;
		}
		int i12 = 1;
		Image image = null;
		// More than one image listed (length beyond 8+4*count+1+1) means each frame has its own
		// image, so no cell cutting is done.
		if (ss.length > (count << 2) + 10) {
			i12 = 0;
		} else {
			int width = (image = images[frameImageIndex(ss, 0)]).getWidth();
			int height = image.getHeight();
			// A single image no larger than the cell in either orientation, or an unset cell size,
			// is drawn whole.
			if (clipW == 0 || clipH == 0 || width <= clipW && height <= clipH
					|| height <= clipW && width <= clipH) i12 = 0;
		}
		if (i12 != 0) {
			// the image is a sheet of cells; draw the cell for this frame
			if ((flags & 8) > 0) dx -= clipW;
			else if ((flags & 1) > 0) dx -= clipW >> 1;
			if ((flags & 32) > 0) dy -= clipH;
			else if ((flags & 2) > 0) dy -= clipH >> 1;
			short s3 = s2;
			int i13 = index2;
			Image image1 = image;
			int i14 = clipH;
			int i15 = clipW;
			int i16 = dy;
			int i17 = dx;
			Graphics graphics1 = graphics;
			int width = image1.getWidth();
			int i18;
			// Cells per row is the sheet width divided by cell width, at least 1; e.g. width 96
			// and cell 32 gives 3, so cell 4 is at column 1, row 1.
			int i19 = (i18 = i15 > width ? i15 : width) / i15;
			pushClip(graphics1, image1, i13 % i19 * i15,
					i13 / i19 * i14, i15, i14, s3,
					i17, i16, 20);
		} else {
			image = images[frameImageIndex(ss, index2)];
			if (s2 == 0) graphics.drawImage(image, dx, dy, flags);
			else {
				short s3 = s2;
				short s4 = flags;
				int i13 = dy;
				int i14 = dx;
				Image image2 = image;
				pushClip(graphics, image2, 0, 0, image2.getWidth(),
						image2.getHeight(), s3, i14, i13, s4);
			}
		}
	}

	private static void initFont(int index, int color) {
		byte[] bs;
		(bs = new byte[7])[0] = 0;
		bs[1] = 0;
		bs[2] = (byte) (color >> 16);
		bs[3] = (byte) (color >> 8);
		bs[4] = (byte) color;
		bs[5] = 0;
		bs[6] = 0;
		fontInfo[index] = bs;
		fonts[index] = Font.getFont(0, 0, 0);
	}

	private static int getFontSpacing(int i1, int i2) {
		return fontInfo[i1][14];
	}

	private static int drawString(int index, String text, int x, int y, int align) {
		Graphics screen = screenGraphics;
		int i5 = align;
		int i6 = y;
		int i7 = x;
		String s1 = text;
		Graphics graphics = screen;
		return drawText(index, graphics, s1, 0, s1.length(), i7, i6, i5);
	}

	private static int drawText(int index, Graphics graphics, Object o, int offset,
				int count, int x, int y, int flags) {
		if (fontInfo[index][0] == 0) {
			int i7 = flags;
			int i8 = y;
			int i9 = x;
			int i10 = count;
			int i11 = offset;
			Object o1 = o;
			Graphics graphics1 = graphics;
			int i12 = index;
			if (i10 == 0) return 0;
			byte[] bs = fontInfo[i12];
			drawColor(graphics1, (bs[2] & 255) << 16 | (bs[3] & 255) << 8 | bs[4] & 255);
			Font font = fonts[i12];
			graphics1.setFont(font);
			if ((i7 & 2) != 0) {
				// vertical centering: shift up by half the font height and anchor at the top
				i7 = (i7 ^ 2) | 16;
				i8 -= getFontHeight(i12) / 2;
			}
			int i13 = i8 + bs[6];
			boolean z = o1 instanceof String;
			byte b2;
			if ((b2 = bs[5]) != 0) {
				int i14 = i9;
				for (; i10 > 0; i10--) {
					char c1 = z
							? ((String) o1).charAt(i11)
							: ((char[]) o1)[i11];
					graphics1.drawChar(c1, i9, i13, i7);
					i9 += font.charWidth(c1) + b2;
					i11++;
				}
				// The trailing spacing after the last character is not counted in the width.
				return i9 - i14 - b2;
			} else if (z) {
				String s = (String) o1;
				// The buffer only grows and keeps at least 1000 chars, so short strings never
				// cause a reallocation.
				if (charBuffer == null || charBuffer.length < s.length()) charBuffer = new char[max(1000, s.length())];
				s.getChars(0, s.length(), charBuffer, 0);
				graphics1.drawChars(charBuffer, i11, i10, i9, i13, i7);
				return font.substringWidth(s, i11, i10);
			} else {
				char[] cs = (char[]) o1;
				graphics1.drawChars(cs, i11, i10, i9, i13, i7);
				return font.charsWidth(cs, i11, i10);
			}
		} else return 0;
	}

	private static int systemCharWidth(int i1, char c1) {
		if (fontInfo[i1][0] == 0) return fonts[i1].charWidth(c1);
		else return 0;
	}

	private static int textWidth(int i1, Object o) {
		if (o instanceof String) {
			return measureText(i1, o, 0, ((String) o).length());
		} else return measureText(i1, o, 0, ((char[]) o).length);
	}

	private static int measureText(int i1, Object o, int offset, int count) {
		if (fontInfo[i1][0] == 0) {
			if (count == 0) return 0;
			else {
				boolean z = o instanceof String;
				int end = offset + count;
				// skip leading {...} markup groups
				boolean inBrace = (z
						? ((String) o).charAt(offset)
						: ((char[]) o)[offset]) == '{';
				// Each {...} group at the start is skipped; an unclosed brace reads past end and
				// throws when it reaches the array or string length.
				while (offset < end && inBrace) {
					offset++;
					inBrace = (z
							? ((String) o).charAt(offset)
							: ((char[]) o)[offset]) != '}';
					if (!inBrace && ++offset < end) {
						inBrace = (z
								? ((String) o).charAt(offset)
								: ((char[]) o)[offset]) == '{';
					}
				}
				int len = end - offset;
				int substringWidth;
				// One trailing space is left out of the measured width.
				if ((z
						? ((String) o).charAt(offset + len - 1)
						: ((char[]) o)[offset + len - 1]) == 32)
					len--;
				byte b2 = fontInfo[i1][5];
				if (o instanceof String)
					substringWidth = fonts[i1].substringWidth((String) o, offset, len);
				else substringWidth = fonts[i1].charsWidth((char[]) o, offset, len);
				// Extra spacing is added between characters only, len-1 times.
				return substringWidth + b2 * (len - 1);
			}
		} else return 0;
	}

	static final int getFontHeight(int i1) {
		if (fontInfo[i1][0] == 0) {
			Font font = fonts[i1];
			return font.getHeight();
		} else return 0;
	}

	private static void nextStage() {
		byte[] bs; byte[] bs1;
		do {
			overlayFont++;
			overlayScroll = 0;
			if (overlayFont >= 5) {
				overlayFont = -1;
				overlayText = null;
				markDirty(true);
				return;
			}
		} while (fontInfo[overlayFont][0] != 1
				|| frameImage((bs = fontInfo[overlayFont])[7] & 255
						| (bs[8] & 255) << 8, 0) == null
				|| frameImage((bs1 = fontInfo[overlayFont])[10] & 255
						| (bs1[11] & 255) << 8, 0) == null);
		overlayText = (new StringBuffer()).toString();
	}

	private static boolean isKeyHeld(int i1) {
		// Key codes outside -255..255 are never held; masking with 511 maps negative codes to bit
		// positions 256..511 of the 64-byte table.
		if (!(i1 < -255 || i1 > 255))
			if ((extKeysHeld[(i1 & 511) >> 3] & 1 << (i1 & 7)) != 0) return true;
			else return false;
		else return false;
	}

	private static boolean isFlagSet(int i1) {
		// Bits of keysHeld are used as 64 one-bit flags, so i1 must be in 0..63.
		if ((keysHeld & 1L << i1) != 0L) return true;
		else return false;
	}

	private static void clearFlag(int i1) {
		keysHeld &= ~(1L << i1);
	}

	private static void clearKey(int i1) {
		if (!(i1 < -255 || i1 > 255)) extKeysHeld[(i1 & 511) >> 3] &= ~(1 << (i1 & 7));
	}

	private static void clearHeldKeys() {
		keysHeld = 0L;
	}

	private static void clearKeys() {
		int i1 = 64;
		while (--i1 >= 0)
			extKeysHeld[i1] = 0;
	}

	static final int getScrollX() {
		return viewX;
	}

	static final int getSignedScroll(int i1, int i2) {
		int elapsed = clock.getTime();
		int vx = viewX;
		int vy = viewY;
		if (i1 == vx && (vx < vy || elapsed - vx < 800)) return -vx;
		else return vx;
	}
	// Command layout: type in bits 28-31, sound id in bits 22-27, parameter in bits 15-21, value in bits 0-14.
	private static final boolean playSound( final int command )
	{
		// The masked shift keeps the id in 0..63, so it always indexes inside sounds only if
		// sounds holds at least 64 entries; here it has 34, so ids above 33 throw.
		final int soundId = ( command & 0xfc00000 ) >> 22;
		final int param = ( command & 0x3f8000 ) >> 15;
		final int value = command & 0x7fff;
		final int type;
		
		// The type field is shifted arithmetically, so a type of 8 or more comes out negative;
		// channel is type - 1, which makes type 1 use channel 0 and types 2 and 3 use channels 1
		// and 2.
		final int channel = ( type = ( command & 0xf0000000 ) >> 28 ) - 1;
		
		// A sound with no table entry counts as handled, so the caller drops the command instead
		// of retrying it.
		if( sounds[ soundId ] == null )
		{
			return true;
		}
		
		// Type 1 restarts a sound: any instance still playing is stopped first and the active
		// count lowered to match.
		if( type == 1 ) 
		{
			if( soundsPaused )
			{
				return true;
			}
			
			if( soundPlayers[ soundId ] != null && soundPlayers[ soundId ].isActive( true ) )
			{
				soundPlayers[ soundId ].stop( 0 );
				activeCount--;
			}
		}
		else 
		{
			// A sound that already owns channel 1 or 2 is only updated in place; false asks the
			// caller to keep the command when no live handler is found.
			if( soundId == layerOwners[ 1 ] || soundId == layerOwners[ 2 ] )
			{
				if( soundsPaused )
				{
					return false;
				}
				
				final EntityHandler entity;
				
				if( ( entity = findActiveHandler( soundId ) ) != null )
				{
					entity.update( value, param );
					return true;
				}
				
				return false;
			}

			// A sound already playing elsewhere is updated and takes over this channel instead of
			// starting a second instance.
			for( int k = 0; k < 34; k ++ )
			{
				if( soundPlayers[ k ] != null && 
					soundPlayers[ k ].isActive( true ) && 
					soundPlayers[ k ].getSound().getId() == soundId )
				{
					findActiveHandler( soundId ).update( value, param );
					layerOwners[ channel ] = soundId;
					return true;
				}
			}
		}
		
		// Playback is attempted only while the group is enabled and its level is not zero;
		// otherwise the command falls through to the resumable check at the end.
		if( !soundsPaused && ( layerFlags[ channel ]  && layerStates[ channel ] != 0 ) )
		{
			if( channel != 0 && layerOwners[ channel ] != -1 && findActiveHandler( layerOwners[ channel ] ) != null )
			{
				// A higher-priority sound already owning the channel wins, and the new command is
				// dropped.
				if( findActiveHandler( layerOwners[ channel ] ).getPriority() > sounds[ soundId ].getPriority() )
				{
					return true;
				}
			}

			// Only one MIDI sound may play at a time
			if( sounds[ soundId ].getMimeType().equals( "audio/midi" ) )
			{
				int midiCount 		= 0;
				int midiIndex 		= -1;
				int lowestPriority	= 0x7fffffff;

				for( int k = 0; k < 34; k ++ )
				{
					final EntityHandler entity;

					if( ( entity = soundPlayers[ k ] )  != null && 
						entity.isActive( true ) && 
						entity.getSound().getMimeType().equals( "audio/midi" ) )
					{
						// A finishing MIDI handler is always the preferred victim, since its
						// priority is counted as 0.
						if( midiCount == 0 || entity.getSound().getPriority() < lowestPriority || entity.isFinishing() )
						{
							midiIndex 		= k;
							lowestPriority	= entity.isFinishing() ? 0 : entity.getSound().getPriority();
						}
						
						midiCount++;
					}
				}
				
				if( midiCount >= 1 )
				{
					// The new MIDI sound does not outrank the weakest one playing; group 0 sounds
					// are dropped, others report false so they can be retried.
					if( sounds[ soundId ].getPriority() <= lowestPriority )
					{
						if( sounds[ soundId ].getGroup() == 0 )
						{
							return true;
						}
						else 
						{
							return false;
						}
					}
					else
					{
						if( midiIndex >= 0  )
						{
							soundPlayers[ midiIndex ].stop( 0 );
							activeCount--;
						}
					}
				}
			}
			
			// At most two sounds play at once: stop the weakest one to make room
			if( activeCount >= 2 )
			{
				final int priority 	= sounds[ soundId ].getPriority();
				final int group 	= sounds[ soundId ].getGroup();
				
				int 	  victim	    = -1;
				int 	  lowest		= 0x7FFFFFFF;

				for( int idx = 0; idx < 34; idx ++ )
				{
					if( soundPlayers[ idx ] == null || 
						!soundPlayers[ idx ].isActive( true ) )
					{
						continue;
					}
							
					final int handlerPriority = soundPlayers[ idx ].getPriority();
					final int handlerGroup = soundPlayers[ idx ].getSound().getGroup();
							
					if( ( handlerGroup == 0 && handlerPriority <= priority && handlerPriority <= lowest ) || 
						( handlerGroup != 0 && group == 0 && handlerPriority < priority && handlerPriority < lowest ) || 
						( handlerGroup != 0 && group != 0 && handlerPriority <= priority && handlerPriority < lowest ) )
					{
						victim = idx;
						lowest = handlerPriority;
					}
				}

				if( victim != -1 )
				{
					final boolean resumable = soundPlayers[ victim ].getSound().isResumable();
					final int victimId = soundPlayers[ victim ].getSound().getId();
					final int victimGroup = soundPlayers[ victim ].getSound().getGroup();
					final int victimPosition = soundPlayers[ victim ].getPosition();
								
					stopSounds( packEntry( 4 + victimGroup, victimId, 0, 0  ) );

					// A resumable victim from another group is put back in the queue at its
					// current position, unless a pending stop-all (type 7), a stop of this sound
					// or its group, or a replay of it is already queued.
					if( resumable && victimGroup != group )
					{
						boolean requeue = true;
									
						for( int idx = 0; idx < soundQueueLength; idx++ )
						{
							final int entryType = ( soundQueue[ idx ] & 0xf0000000 ) >> 28;
							final int entryId = ( soundQueue[ idx ] & 0xfc00000 ) >> 22;
										
							if( entryType == 7 || 
								( entryType == 4 + victimGroup && ( entryId == 63 || entryId == victimId ) ) || 
								( entryType == 1 + victimGroup && entryId == victimId ) )
							{
								requeue = false;
								break;
							}
						}
						
						if( requeue )
						{
							enqueueEntry( 1 + victimGroup, victimId, victimPosition, 0 );
						}
					}
					
				}
			}
								
			// Stays at 2 when no victim qualified; the command is then treated as handled and
			// dropped.
			if( activeCount < 2 )
			{
				if( soundPlayers[ soundId ].start( value, param ) )
				{
					activeCount++;
								
					if( channel != 0 )
					{
						layerOwners[ channel ] = soundId;
					}
								
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}
						
		// Reached when playback is disabled or muted: resumable sounds return false so they stay
		// pending, others are dropped.
		if( !sounds[ soundId ].isResumable() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static final void stopSounds( final int command )
	{
		final int soundId = ( command & 0xfc00000 ) >> 22;
		final int value = command & 0x7fff;
		
		final int type;
		// Stop commands use types 4 to 6, so group is 0 to 2.
		final int group = ( type = ( command & 0xf0000000 ) >> 28 ) - 4;

		// Sound id 63 stops every sound of the group
		for( int idx = 0; idx < 34; idx ++ )
		{
			if( soundPlayers[ idx ] != null && 
				soundPlayers[ idx ].isActive( true ) && 
				soundPlayers[ idx ].getSound().getGroup() == group && 
				( soundId == 63 || soundPlayers[ idx ].getSound().getId() == soundId ) )
			{
				soundPlayers[ idx ].stop( value );
				activeCount--;
			}
		}

		// Group 0 has no channel owner to clear.
		if( group != 0 )
		{
			layerOwners[ group ] = -1;
		}
	}

	static boolean isGroupPlaying( final int group )
	{
		return layerDirty[ group ];
	}

	private static void loadSoundTable(  )
	{
		if( !audioLoaded )
		{
			try
			{
				final InputStream in = instance.getClass(  ).getResourceAsStream( resourcePath( "/audio" ) );
				final DataInputStream stream;
				( stream = new DataInputStream( in ) ).skipBytes( 3 );
				final int count = stream.readUnsignedByte(  );
				int offset = 4;

				for( int idx = 0; idx < count; idx++ )
				{
					offset++;

					if( stream.readBoolean(  ) )
					{
						final boolean firstFlag = stream.readBoolean(  );
						final int firstByte = stream.readUnsignedByte(  );
						final int secondByte = stream.readUnsignedByte(  );
						final int thirdByte = stream.readUnsignedByte(  );
						final boolean secondFlag = stream.readBoolean(  );
						final byte shared = stream.readByte(  );
						offset += 6;

						// -1 means the sound has its own data; otherwise it reuses the data of the given sound
						int source = shared;
						if( shared == -1 )
						{
							source = idx;
						}

						int dataOffset = offset;
						if( source != idx )
						{
							// The source sound must appear earlier in the table, or its entry is
							// still null here.
							dataOffset = sounds[ source ].getDataOffset(  );
						}

						sounds[ idx ] = new Actor( idx, firstByte, secondByte, thirdByte, firstFlag, secondFlag, source, dataOffset );

						if( shared == -1 )
						{
							final int size = stream.readInt(  );
							stream.skipBytes( size );
							offset += size + 4;
						}
					}
				}

				stream.close(  );
			}
			catch( Exception ex )
			{
			}

			audioLoaded = true;
		}
	}

	private static final byte[] readSoundData( final Actor sound )
	{
		try
		{
			// The stream only moves forward: pendingCount is the position already consumed, so
			// sounds must be read in rising offset order.
			dataStream.skipBytes( sound.getDataOffset(  ) - streamPosition );
			final int size;
			final byte[] data = new byte[ size = dataStream.readInt(  ) ];
			readChunk( dataStream, data, 0, size );
			// Records the position just past the 4-byte size and the data, e.g. offset 100 with
			// size 20 leaves pendingCount at 124.
			streamPosition = sound.getDataOffset(  ) + 4 + size;
			return data;
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	private static final boolean sharesSource( final int source, final int index )
	{
		if( soundData[ index ] == null && sounds[ index ] != null && isSoundNeeded( index ) && sounds[ index ].getSourceIndex(  ) == source )
		{
			return true;
		}

		return false;
	}

	private static void assignSound( final int index, final Object data )
	{
		soundData[ index ] = data;

		if( soundPlayers[ index ] != null )
		{
			soundPlayers[ index ].release(  );
		}

		soundPlayers[ index ] = new DefaultEntityHandler(  );
		soundPlayers[ index ].load( sounds[ index ] );
	}

	private static boolean loadNextSound(  )
	{
		if( loadIndex < 34 )
		{
			final boolean needed = isSoundNeeded( loadIndex );
			final boolean loadOwn = soundData[ loadIndex ] == null && needed;
			final int current = loadIndex;
			boolean shared = false;

			for( int idx = current + 1; idx < 34; idx++ )
			{
				if( sharesSource( current, idx ) )
				{
					shared = true;
					break;
				}
			}

			if( loadOwn || shared )
			{
				Object data;

				// Loads from the stream only when this sound needs its own data or a later sound
				// shares it and nothing is cached yet.
				if( !loadOwn && ( !shared || soundData[ loadIndex ] != null ) )
				{
					data = soundData[ loadIndex ];
				}
				else
				{
					data = readSoundData( sounds[ loadIndex ] );
				}

				if( loadOwn )
				{
					assignSound( loadIndex, data );
				}

				if( shared )
				{
					for( int idx = loadIndex + 1; idx < 34; idx++ )
					{
						if( sharesSource( loadIndex, idx ) )
						{
							assignSound( idx, data );
						}
					}
				}
			}

			if( needed )
			{
				loadCounts[ 1 ]++;
			}

			loadIndex++;
		}

		// The stream is closed once all 34 entries are visited; true tells the caller loading is
		// complete.
		if( loadIndex == 34 )
		{
			if( dataStream != null )
			{
				try
				{
					dataStream.close(  );
				}
				catch( Exception ex ){}

				dataStream = null;
			}

			return true;
		}

		return false;
	}

	static final void restartChannel( final int channel )
	{
		if( channel != 1 && channel != 2 )
		{
			return;
		}

		final int soundId;
		if( ( soundId = layerOwners[ channel ] ) == -1 )
		{
			return;
		}

		final Actor sound;
		if( ( sound = sounds[ soundId ] ) == null )
		{
			return;
		}

		final EntityHandler entity;
		if( ( entity = findActiveHandler( soundId ) ) == null )
		{
			return;
		}

		final int position = entity.getPosition(  );
		// Queues a stop of the whole channel group, then a replay from the saved position so the
		// sound resumes where it was.
		enqueueEntry( channel + 4, 63, 0, 0 );

		if( sound.isResumable(  ) )
		{
			enqueueEntry( channel + 1, soundId, position, 0 );
		}
	}

	private static boolean isSoundNeeded( final int index )
	{
		if( sounds[ index ] != null && mergeFlags( decodeValue( 7, index, 0 ), activeBytes ) )
		{
			return true;
		}

		return false;
	}

	private static final void setGroupEnabled( final boolean enabled, int flagIndex )
	{
		if( enabled != layerFlags[ flagIndex ] )
		{
			layerFlags[ flagIndex ] = enabled;

			if( enabled )
			{
				if( pendingStates[ flagIndex ] != 0 )
				{
					layerStates[ flagIndex ] = pendingStates[ flagIndex ];
				}
				else
				{
					// A group re-enabled with no saved level starts at level 3.
					layerStates[ flagIndex ] = 3;
				}
				
				if( flagIndex != 0 )
				{
					for( int idx = 0; idx < 34; idx ++ )
					{
						if( soundPlayers[ idx ] != null && soundPlayers[ idx ].getSound() != null && soundPlayers[ idx ].getSound().getGroup() == flagIndex )
						{
							soundPlayers[ idx ].resume();
							layerDirty[ flagIndex ] = true;
						}
					}
				}
			}
			else
			{
				// The level is saved so re-enabling restores it.
				pendingStates[ flagIndex ] = layerStates[ flagIndex ];
				layerStates[ flagIndex ] = 0;
				
				if( flagIndex == 0 )
				{
					enqueueEntry( 4, 63, 0, 0 );
				}
				else
				{
					for( int idx = 0; idx < 34; idx ++ )
					{
						if( soundPlayers[ idx ] != null && soundPlayers[ idx ].getSound() != null && soundPlayers[ idx ].getSound().getGroup() == flagIndex )
						{
							soundPlayers[ idx ].setPlaying( false );
							layerDirty[ flagIndex ] = false;
						}
					}
				}
			}
		}
	}

	static final int getGroupLevel( final int group )
	{
		return layerStates[ group ];
	}

	private static String getString( final int index )
	{
		if( index < 0 )
		{
			return null;
		}

		return stringTable[ index ];
	}

	private static String getLabel( final int index )
	{
		if( index >= 48 )
		{
			// Indices of 48 and above map into labels starting at index 3, e.g. 48 reads
			// labels[3].
			return labels[ index + 3 - 48 ];
		}

		return stringTable[ index + 2 ];
	}

	private static void loadStringOffsets(  )
	{
		try
		{
			final DataInputStream stream;
			( stream = new DataInputStream( instance.getClass(  ).getResourceAsStream( "/loot" + "en" ) ) ).readUnsignedByte(  );
			stream.readUnsignedByte(  );
			stream.readUnsignedByte(  );
			final int count = stream.readUnsignedShort(  );
			int offset = 5;

			for( int idx = 0; idx < count; idx++ )
			{
				final int stringId = stream.readUnsignedShort(  );
				offset += 2;
				// Each offset points at the length field of a string, just after its 2-byte id.
				lookupTable[ stringId ] = offset;
				final int length = stream.readUnsignedShort(  );
				stream.skipBytes( length );
				offset += length + 2;
			}

			stream.close(  );
			return;
		}
		catch( Exception ex )
		{
			return;
		}
	}

	private static int cos( int angle, int scale )
	{
		return sin( angle + 128, scale );
	}

	// Angle in 512 steps per turn; the table holds a quarter wave in 16.16 fixed point
	private static int sin( int angle, int scale )
	{
		int index = angle & 0x1ff;
		long value = 0L;

		// Each of the four quadrants spans 128 steps; the table holds 129 entries so index 128 (a
		// quarter turn) is in range.
		switch ( index >> 7 )
		{
			case 0 :
				value = sineTable[ index ];
				break;

			case 1 :
				value = sineTable[ 256 - index ];
				break;

			case 2 :
				value = -sineTable[ index - 256 ];
				break;

			case 3 :
				value = -sineTable[ 512 - index ];
				break;
		}

		// For example angle 128 with scale 100 gives the table peak, 65536, times 100, shifted
		// down by 16: 100.
		return (int)(value * scale >> 16);
	}

	private static int randomInt( final int range )
	{
		// random.nextInt() returning Integer.MIN_VALUE stays negative after absValue, which gives a
		// negative result.
		return absValue( random.nextInt() ) % range;
	}

	private static final EntityHandler findActiveHandler( final int soundId )
	{
		for( int idx = 0; idx < 34; idx ++ )
		{
			final EntityHandler entity;
			if( ( entity = soundPlayers[ idx ] ) != null && 
				entity.getSound() != null && 
				entity.getSound().getId() == soundId && 
				entity.isActive( true ) )
			{
				return entity;
			}
		}
		
		return null;
	}

	private static int countStrings(  )
	{
		int count = 0;

		for( int idx = 0; idx < 337; idx++ )
		{
			int addr;
			if( mergeFlags( addr = decodeValue( 5, idx, 0 ), activeBytes ) )
			{
				if( stringTable[ idx ] == null && lookupTable[ idx ] != 0 )
				{
					count++;
				}
			}
			else
			{
				stringTable[ idx ] = null;
			}
		}
		
		return count;
	}

	private static void openStringStream(  )
	{
		if( dataStream == null )
		{
			dataStream = new DataInputStream( instance.getClass(  ).getResourceAsStream( "/" + "loot" + "en" ) );
			streamPosition = 0;
			loadIndex = -1;
			advanceIndex(  );
		}
	}

	private static boolean readNextString(  )
	{
		boolean done = false;
		
		while( loadIndex < 337 && !done )
		{
			try
			{
				// Same forward-only seek as readSoundData; strings must be visited in rising
				// offset order.
				dataStream.skipBytes( lookupTable[ loadIndex ] - streamPosition );
				final int length = dataStream.readUnsignedShort(  );

				if( stringTable[ loadIndex ] == null )
				{
					stringTable[ loadIndex ] = dataStream.readUTF(  );
					// One string is read per call, which spreads loading across frames.
					loadCounts[ 1 ]++;
					done = true;
				}
				else 
				{
					dataStream.skipBytes( length );
				}

				streamPosition = lookupTable[ loadIndex ] + 2 + length;
				advanceIndex(  );
			}
			catch( Exception ex )
			{
			}
		}
		
		if( loadIndex == 337 )
		{
			try 
			{
				dataStream.close(  );
			}
			catch( Exception ex ){}

			dataStream = null;
			return true;
		}
		
		return false;
	}

	// Loads the strings of entry 39, checks each text against its layout box and builds a report of the texts that do not fit
	static final void buildCheckReport()
	{
		// A second call while a report is shown just clears it and redraws.
		if(currentText!=null) {
			currentText = null;
			markDirty(true);
			return;
		}
		// The active record is swapped for entry 39 and restored after the check, reloading
		// strings each time.
		byteBuffer = activeBytes;
		activeBytes = readEntry(39);
		countStrings();
		openStringStream();
		while(!readNextString());
		StringBuffer reportBuf = new StringBuffer();
		StringBuffer lineBuf = new StringBuffer();
		try
		{
			DataInputStream in = new DataInputStream(AppTHQLoot.instance.getClass().getResourceAsStream(AppTHQLoot.resourcePath("/" + "$" + "check")));
			// The check data is a list of groups ended by id -1, each with a count of entries.
			for (short groupId = in.readShort(); groupId != -1; groupId = in.readShort())
			{
				lineBuf.setLength(0);
				for (int groupCount = in.readByte(), groupIdx = 0; groupIdx < groupCount; groupIdx++)
				{
					int type = in.readByte(); 
					int rowType = in.readUnsignedByte();
					int y1 = in.readByte(); 
					int y2 = y1;
					if (type != 0) y2 = in.readByte(); 
					String text = AppTHQLoot.getString(groupId);
					if(text!=null) {
						boolean flag2 = type==2;
						boolean flag1 = type!=0;
						int status = 0;
						long p2 = -1L;
						switch(rowType) {
							case 5: p2 = ScreenLayout.menuRightSoftKeyBounds; break;
							case 41: p2 = ScreenLayout.menuDialogTextBounds; break;
							case 42: p2 = ScreenLayout.optionsScreenBounds; break;
							case 44: p2 = ScreenLayout.optionsHeaderInnerBounds; break;
							case 64: p2 = ScreenLayout.optionsTallRowLabelBounds; break;
							case 74: p2 = ScreenLayout.optionsLowerRowBounds; break;
							case 75: p2 = ScreenLayout.optionsLowerRowLabelBounds; break;
							case 76: p2 = ScreenLayout.optionsLowerTallRowBounds; break;
							case 82: p2 = ScreenLayout.optionsSummaryTextBounds; break;
							case 87: p2 = ScreenLayout.optionsDetailTextBounds; break;
							case 89: p2 = ScreenLayout.optionsLowerTextBounds; break;
							case 90: p2 = ScreenLayout.optionsCaptionBounds; break;
							case 91: p2 = ScreenLayout.optionsDescriptionBounds; break;
							case 98: p2 = ScreenLayout.optionsMessageBounds; break;
							case 100: p2 = ScreenLayout.optionsFooterRowBounds; break;
							case 152: p2 = ScreenLayout.infoBottomRowBounds; break;
							case 153: p2 = ScreenLayout.infoHeadingBounds; break;
							case 156: p2 = ScreenLayout.infoCaptionBounds; break;
							case 157: p2 = ScreenLayout.infoHeadingBarBounds; break;
							case 162: p2 = ScreenLayout.infoMessageTextBounds; break;
						}
						// Height limit in the low 16 bits, width limit in the next 16 bits
						int rh = (int)p2&0xFFFF; int rw = (int)(p2>>16)&0xFFFF; 
						int c;
						if(flag1) {
							if( !flag2 ) {
								// Status 5 means the text is too tall, 4 too wide; the codes from
								// checkTextFit are 3 and 6.
								if((c=AppTHQLoot.layoutLines(rw, rh, text, y2, y1))>rh) status = 0x5;
							}
							else {
								if((c=AppTHQLoot.getFontHeight(text.indexOf("{h}")>=0?y2:y1))>rh&&rh>0) status = 0x5;
							}
							if(status == 0) {
								if((c=AppTHQLoot.checkTextFit(text, rw, y2, y1, flag2)) != 0) {
									status = c;
								}
							}
						}
						else {
							if((c=AppTHQLoot.textWidth(y1, text))>rw&&rw>0) status = 0x4;
							else if((c=AppTHQLoot.getFontHeight(y1))>rh&&rh>0) status = 0x5;
						}
						if(status!=0) {
							if( lineBuf.length() != 0 )
							{
								lineBuf.append( "," );
							}
							lineBuf.append(groupIdx).append(":");
							lineBuf.append(status);
						}
					}
				}
				if( lineBuf.length() != 0 )
				{
					if( reportBuf.length() != 0 )
					{
						reportBuf.append("; ");
					}
					reportBuf.append(groupId).append("=").append(lineBuf);
				}
			}
			in.close();
			System.gc();
			try
			{
				Thread.sleep( 50 );
			}
			catch( Exception ex )
			{
			}
		}
		catch( Exception ex )
		{
		}
		activeBytes = byteBuffer;
		countStrings();
		openStringStream();
		while(!readNextString());
		currentText = reportBuf.toString();
	}

	private static void advanceIndex(  )
	{
		for( loadIndex++; loadIndex < 337; loadIndex++ )
		{
			int addr;
			if( mergeFlags( addr = decodeValue( 5, loadIndex, 0 ), activeBytes ) && 
				lookupTable[ loadIndex ] != 0 )
			{
				break;
			}
		}
	}

	private static final int checkTextFit( String s, int width, int font2, int font1, boolean f ) {
		int pos = 0, prev = -1, len = s.length(), lines = 0;
		int step;
		while(pos<len&&(step=findBreakIndex(prev=getBreakType(prev,s,pos,font2,font1),width,s,pos))!=0) {
			lines++;
			if((pos+=step)>=len) {
				break;
			}
			char c = s.charAt(pos-1);
			// A line that does not end on a space, hyphen, soft hyphen, zero-width space or '|'
			// was split inside a word.
			if( c != ' ' && c != '-' && c != 0xAD && c != '\u200B' &&
				    c != '|' ) {
				// line broken inside a word
				return 3;
			}
		}
		// Limits are 128 lines when f is set, 20 otherwise.
		if(f?(lines>128):(lines>20)) return 6;
		return 0;
	}

	private static int absValue(final int v)
	{
		if(v<0) return -v;
		return v;
	}

	static final int max(final int v, final int m)
	{
		if(v>m) return v;
		return m;
	}

	static final int min( final int v, final int m )
	{
		if(v<m) return v;
		return m;
	}

	static final int clamp( final int v, final int l, final int h )
	{
		if(v<l) return l;
		if(v>h) return h;
		return v;
	}

	private static int isqrt( int v )
	{
		int out = 0;

		// Bitwise integer square root; it starts at bit 28, so it handles values up to the
		// positive int range, e.g. 10 gives 3.
		for (int i = 0x10000000; i != 0; i >>= 2)
		{
			final int n = out + i;
			out >>= 1;
			if (n <= v)
			{
				v -= n;
				out += i;
			}
		}

		return out;
	}

	// Writes the value as zero-padded decimal digits and returns the number of significant digits (at least 1)
	private static int formatDigits( char[] digits, int value )
	{
		int count = 0;

		for( int idx = digits.length - 1; idx >= 0; idx-- )
		{
			if( value > 0 )
			{
				count++;
			}

			// Negative values are written as wrong characters, since the remainder is negative.
			digits[ idx ] = (char)( 48 + value % 10 );
			value /= 10;
		}

		return max( 1, count );
	}

	// Replaces every "{n}" placeholder whose number equals the given index
	private static void replaceParameter( StringBuffer buffer, int index, String value )
	{
		for( int pos = 0; pos < buffer.length(); pos++ )
		{
			if( buffer.charAt( pos ) == '{' )
			{
				int number = 0;
				int end = pos + 1;

				// At most three digits are read after '{'.
				while( end < pos + 4 && end < buffer.length() )
				{
					int digit;
					if( ( digit = buffer.charAt( end ) - 48 ) >= 0 && digit < 10 )
					{
						number = number * 10 + digit;
						end++;
						continue;
					}

					// 77 is '}' - '0'
					if( digit == 77 && number == index )
					{
						end++;
						buffer.delete( pos, end );
						buffer.insert( pos, value );
						// Skips past the inserted text so a value that itself contains "{n}" is
						// not replaced again.
						pos += value.length() - 1;
					}

					break;
				}
			}
		}
	}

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
        // loadPhase is the load phase: 1 sets up stages, 2 picks the images and slots to load, 3
        // loads within a time budget, and 0 means idle. Calling with loadPhase 0 starts a new load.
        if (loadPhase == 0) {
            loadCounts[0] = 1;
            loadCounts[1] = 0;
            loadPhase = 1;
        }
        tableData = new byte[labels.length];
        for (int i2 = 0; i2 < labels.length; ++i2) {
            tableData[i2] = labels[i2];
        }
        mergeFlags(3, labels);
        allLabelsReady = false;
        // If any handler already reports itself ready, the whole staged load is skipped for this
        // call.
        for (int i = 0; !allLabelsReady && i < 34; ++i) {
            if (soundPlayers[i] == null || !soundPlayers[i].isActive(true)) continue;
            allLabelsReady = true;
        }
        readyForRuntime = false;
        if (!allLabelsReady) {
            int i3;
            long now = Clock.currentTime();
            if (loadPhase == 1) {
                loadStartTime = now;
                loadRecords(labels);
                int n = 0;
                while (n < 8) {
                    if (mergeFlags(decodeValue(9, n, 0), tableData)) {
                        ++pendingStages;
                    }
                    ++n;
                }
                // When no stage applies, both the step flag and the muted flag start as true, so
                // the phase 3 loop does not run any stage work.
                stagesLoaded = allStagesLoaded = pendingStages == 0;
                if (!allStagesLoaded) {
                    loadCounts[0] = pendingStages;
                }
                loadPhase = 2;
            } else if (loadPhase == 2) {
                activeBytes = labels;
                if (names != null) {
                    if (measuredWidths == null || measuredWidths.length != names.length) {
                        measuredWidths = new int[names.length];
                    }
                    System.arraycopy(names, 0, measuredWidths, 0, names.length);
                } else {
                    measuredWidths = null;
                }
                if (allStagesLoaded) {
                    loadCounts[0] = 0;
                }
                int i5 = 0;
                for (i3 = 0; i3 < imageCount; ++i3) {
                    imagesWanted[i3] = 0;
                }
                for (i3 = 0; i3 < 79; ++i3) {
                    if (frameData[i3] != null) {
                        int key = i3;
                        boolean shouldLoad = mergeFlags(decodeValue(6, key, 0), labels);
                        if (!shouldLoad && measuredWidths != null) {
                            for (int m = measuredWidths.length - 1; m >= 0; --m) {
                                if (measuredWidths[m] == key) {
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
                                imagesWanted[imageIndex] = 1;
                                ++frameIndex;
                            }
                        }
                    }
                }
                // Images not marked for this scene are dropped. i5 counts the marked images that
                // still need loading.
                for (i3 = 0; i3 < imageCount; ++i3) {
                    if (imagesWanted[i3] == 0) {
                        images[i3] = null;
                        continue;
                    }
                    if (images[i3] != null) continue;
                    ++i5;
                }
                loadIndex = 0;
                cameraLocked = true;
                imagesLoaded = i5 == 0;
                int active = 0;
                for (i3 = 0; i3 < 34; ++i3) {
                    boolean has = isSoundNeeded(i3);
                    if (has) {
                        ++active;
                    }
                    if (has) continue;
                    soundData[i3] = null;
                    if (soundPlayers[i3] == null) continue;
                    soundPlayers[i3].release();
                    soundPlayers[i3] = null;
                }
                soundsLoaded = active == 0;
                int remaining = countStrings();
                stringsLoaded = remaining == 0;
                int n = i5 + active + remaining;
                loadCounts[0] += n;
                // Use 100 as the progress total when nothing needs loading, so the progress ratio
                // never divides by zero.
                if (loadCounts[0] == 0) {
                    loadCounts[0] = 100;
                }
                loadPhase = 3;
            } else if (!stringsLoaded || !imagesLoaded || !soundsLoaded || !allStagesLoaded) {
                int budget = frameBudget;
                boolean progressed = false;
                // Each sub-task is done in turn in one call, and the loop repeats until every task
                // reports done or frameBudget milliseconds have passed since now.
                do {
                    if (!stagesLoaded) {
                        stagesLoaded = loadStep(true);
                        if (pendingStages == 0) {
                            allStagesLoaded = true;
                        }
                        progressed = true;
                        continue;
                    }
                    if (!imagesLoaded) {
                        imagesLoaded = finishLoading();
                        progressed = true;
                        continue;
                    }
                    if (!soundsLoaded) {
                        if (dataStream == null) {
                            dataStream = new DataInputStream(instance.getClass().getResourceAsStream(AppTHQLoot.resourcePath("/audio")));
                            streamPosition = 0;
                            loadIndex = 0;
                        }
                        soundsLoaded = AppTHQLoot.loadNextSound();
                        progressed = true;
                        continue;
                    }
                    if (!stringsLoaded) {
                        AppTHQLoot.openStringStream();
                        stringsLoaded = readNextString();
                        progressed = true;
                        continue;
                    }
                    if (allStagesLoaded) {
                        progressed = false;
                        continue;
                    }
                    allStagesLoaded = loadStep(false);
                    progressed = true;
                } while (progressed && Clock.currentTime() - now < (long)budget);
            } else if (loadCounts[1] < loadCounts[0]) {
                // Once loading is complete, the progress counter catches up based on elapsed time.
                // When it reaches the total, the next branch waits until a full second has passed
                // since the load began.
                loadCounts[1] = (int)((long)loadCounts[1] + (now - loadStartTime) / 10L);
            } else {
                readyForRuntime = now - loadStartTime >= 1000L;
            }
        }
        if (readyForRuntime) {
            loadPhase = 0;
            isPaused = false;
            nextScreen = 66;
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
            n = size = in.read(resourceData);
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
                    in.readFully(resourceData, 0, size);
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
        for (int i = stageIndex; i < 8; ++i) {
            stageIndex = i;
            // Stages whose flag entry shares no bit with tableData are skipped.
            if (!mergeFlags(decodeValue(9, i, 0), tableData)) continue;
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
                        int levelSeed = houseIndex * 3 + houseMap;
                        if (AppTHQLoot.isTutorial()) {
                            levelSeed = 12;
                        }
                        lastLevel = levelSeed / 3;
                        AppTHQLoot.readResourceEntry(AppTHQLoot.resourcePath("/levels" + lastLevel), levelSeed - lastLevel * 3, false);
                        int pointer = 0;
                        AppTHQLoot.mapWidth = AppTHQLoot.resourceData[pointer++] & 0xFF;
                        AppTHQLoot.mapHeight = AppTHQLoot.resourceData[pointer++] & 0xFF;
                        // Map size is in tiles. Shifting by 5 and then 11 turns it into 32-pixel
                        // tiles in fixed point with 11 fraction bits.
                        worldWidth = AppTHQLoot.mapWidth << 5 << 11;
                        worldHeight = AppTHQLoot.mapHeight << 5 << 11;
                        resetSlots();
                        int mapTiles = AppTHQLoot.mapWidth * AppTHQLoot.mapHeight;
                        int wallLayer = 0;
                        while (wallLayer < 2) {
                            openDoors[wallLayer] = 0;
                            ++wallLayer;
                        }
                        wallLayer = 0;
                        while (wallLayer < blockedTiles.length) {
                            blockedTiles[wallLayer] = 0;
                            ++wallLayer;
                        }
                        guardCount = 0;
                        int mapY = 0;
                        int mapX = 0;
                        int tileIndex = 0;
                        int cellSeq = 1;
                        int posSeq = 0;
                        int rng = getNextCost();
                        queueSize = 0;
                        while (tileIndex < mapTiles) {
                            int wallTile = AppTHQLoot.resourceData[pointer++] & 0xFF;
                            int floorTile = AppTHQLoot.resourceData[pointer++] & 0xFF;
                            int floorInfo = AppTHQLoot.resourceData[pointer++] & 0xFF;
                            byte effectTile = AppTHQLoot.resourceData[pointer++];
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
                                                --lightY;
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
                                                    blockedTiles[tileOffset + xx] += strength * 3;
                                                    blockedTiles[tileOffset + xx] = AppTHQLoot.min(255, blockedTiles[tileOffset + xx]);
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
                                        if (AppTHQLoot.isStoryMode()) {
                                            visited = AppTHQLoot.isCellVisited(houseIndex, houseMap, cellSeq);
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
                                    if (AppTHQLoot.isStoryMode()) {
                                        itemType = addUnitAt((byte)4, mapX, mapY, 0, 0, 0, 0);
                                        canCollect = !AppTHQLoot.isCellVisited(houseIndex, houseMap, 0x1FF);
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
                                        if (AppTHQLoot.isStoryMode()) {
                                            visited = AppTHQLoot.isCellVisited(houseIndex, houseMap, cellSeq);
                                        }
                                        if (visited) {
                                            npcSeq = AppTHQLoot.keyToDirection(floorInfo) + 1;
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
                                    if (AppTHQLoot.isStoryMode()) {
                                        tileLayer = 2;
                                        levels = 4;
                                        p = 1;
                                        boolean visited = false;
                                        if (AppTHQLoot.isStoryMode()) {
                                            visited = AppTHQLoot.isCellVisited(houseIndex, houseMap, cellSeq);
                                        }
                                        if (visited) {
                                            tileState = 26;
                                        } else {
                                            tileState = floorTile - 36;
                                            tileDir = cellSeq;
                                        }
                                        // Floor 59 uses two cell sequence numbers, but only on a
                                        // story run. Otherwise cellSeq is not advanced for it.
                                        cellSeq += 2;
                                    }
                                } else {
                                    if (floorTile >= 73) {
                                        boolean visited = false;
                                        if (AppTHQLoot.isStoryMode()) {
                                            visited = AppTHQLoot.isCellVisited(houseIndex, houseMap, cellSeq);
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
                                    exitTargets[tileDir] = (byte)(floorTile - 115 + 1);
                                } else {
                                    exitTargets[tileDir] = 0;
                                }
                            }
                            if (isActionKey(wallTile) || isActionKey(floorTile)) {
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
                            tileFlags[tileIndex] = 0;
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
                                        AppTHQLoot.setFacing(unit, 2);
                                        playerUnit = unit;
                                        break;
                                    }
                                    case 119: {
                                        queueY[queueSize++] = tileIndex;
                                        break;
                                    }
                                    case 120: 
                                    case 121: 
                                    case 122: 
                                    case 123: {
                                        if (AppTHQLoot.isStoryMode()) {
                                            // A spawn point with index k (0-3) only produces a
                                            // unit when rng is at least k, so a higher rng fills
                                            // more spawn points. Outside story mode, only
                                            // points 0 and 1 spawn, and only while guardCount is
                                            // below 16.
                                            if (rng >= eventId - 120) {
                                                addUnit((byte)1, mapX, mapY);
                                            }
                                            break;
                                        }
                                        if (1 >= eventId - 120 && guardCount < 16) {
                                            addUnit((byte)1, mapX, mapY);
                                        }
                                        break;
                                    }
                                }
                                if (eventId >= 124) {
                                    tileFlags[tileIndex] = effectTile;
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
                        suspended = true;
                        drawColor(backBuffer, 0);
                        fillRoundedBox(backBuffer, 0, 0, backBufferWidth, backBufferHeight);
                        paintDirtyBlocks(cameraX, cameraY);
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
                        splashImage = loadImage(AppTHQLoot.resourcePath("/splash-thq-outro.png"));
                        break;
                    }
                    case 7: {
                        resetSession();
                    }
                }
            } else {
                locked = false;
            }
            // A locked stage counts toward progress, moves past this stage and returns, so each
            // call does at most one expensive stage.
            if (locked) {
                int[] nArray = loadCounts;
                nArray[1] = nArray[1] + 1;
                ++stageIndex;
                --pendingStages;
                break;
            }
        }
        // In limited mode, reaching stage 7 ends the pass even while steps remain, because limited
        // passes never lock a step. Otherwise the pass is done only when no pending step remains.
        // stageIndex is reset so the next call starts again from stage 0.
        boolean done = limited && stageIndex == 7 ? true : pendingStages == 0;
        if (done) {
            stageIndex = 0;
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

    private static boolean matchKeyAction(int action, int key) {
        switch (action) {
            case 0:
                // A raw key code is matched either through its mapped game action or directly
                // against the action number. Actions 5 to 16 match only the digit, '*' and '#' key
                // codes.
                return 1 == mapKeyToAction(key) || 1 == key;
            case 1:
                return 6 == mapKeyToAction(key) || 6 == key;
            case 2:
                return 2 == mapKeyToAction(key) || 2 == key;
            case 3:
                return 5 == mapKeyToAction(key) || 5 == key;
            case 4:
                return 8 == mapKeyToAction(key) || 8 == key;
            case 5:
                return 48 == key;
            case 6:
                return 49 == key;
            case 7:
                return 50 == key;
            case 8:
                return 51 == key;
            case 9:
                return 52 == key;
            case 10:
                return 53 == key;
            case 11:
                return 54 == key;
            case 12:
                return 55 == key;
            case 13:
                return 56 == key;
            case 14:
                return 57 == key;
            case 15:
                return 42 == key;
            case 16:
                return 35 == key;
            default:
                return false;
        }
    }

    private static boolean setKeyPressed(int action) {
        switch (action) {
            case 0: clearFlag(1);
                    clearKey(1);
                    break;
            case 1: clearFlag(6);
                    clearKey(6);
                    break;
            case 2: clearFlag(2);
                    clearKey(2);
                    break;
            case 3: clearFlag(5);
                    clearKey(5);
                    break;
            case 4: clearFlag(8);
                    clearKey(8);
                    break;
            case 5: clearKey(48);
                    break;
            case 6: clearKey(49);
                    break;
            case 7: clearKey(50);
                    break;
            case 8: clearKey(51);
                    break;
            case 9: clearKey(52);
                    break;
            case 10: clearKey(53);
                    break;
            case 11: clearKey(54);
                    break;
            case 12: clearKey(55);
                    break;
            case 13: clearKey(56);
                    break;
            case 14: clearKey(57);
                    break;
            case 15: clearKey(42);
                    break;
            case 16: clearKey(35);
                    break;
        }
        // This always returns false, whichever key was cleared.
        return false;
    }

    static int getKeyMask(int keyMask) {
        switch (keyMask) {
            // Each direction can be set by an arrow action or by its digit key. Up uses actions
            // 0/7 (bit 1), left 3/11 (bit 2), right 1/13 (bit 4) and down 2/9 (bit 8). Case 2
            // builds the same mask in a different order.
            case 0: return (isActionActive(0) ? 1 : 0) | (isActionActive(7) ? 1 : 0) | (isActionActive(1) ? 4 : 0) | (isActionActive(13) ? 4 : 0) | (isActionActive(2) ? 8 : 0) | (isActionActive(9) ? 8 : 0) | (isActionActive(3) ? 2 : 0) | (isActionActive(11) ? 2 : 0);
            case 1:
            case 3:
            case 4: return (isActionActive(4) ? 1 : 0) | (isActionActive(10) ? 1 : 0);
            case 2: return (isActionActive(0) ? 1 : 0) | (isActionActive(3) ? 2 : 0) | (isActionActive(1) ? 4 : 0) | (isActionActive(2) ? 8 : 0) | (isActionActive(7) ? 1 : 0) | (isActionActive(11) ? 2 : 0) | (isActionActive(13) ? 4 : 0) | (isActionActive(9) ? 8 : 0);
        }
        return 0;
    }

    private static int getFireMask(int keyMask, int key1) {
            // The keyMask argument is ignored, and only the fire action or the 5 key counts.
            return (matchKeyAction(4, key1) ? 1 : 0) | (matchKeyAction(10, key1) ? 1 : 0);
     }

     private static void applyKeyMask(int keyMask) {
        switch (keyMask) {
            case 0: setKeyPressed(0);
                    setKeyPressed(7);
                    setKeyPressed(1);
                    setKeyPressed(13);
                    setKeyPressed(2);
                    setKeyPressed(9);
                    setKeyPressed(3);
                    setKeyPressed(11);
                    return;
            case 1:
            case 3:
            case 4: setKeyPressed(4);
                    setKeyPressed(10);
                    return;
            case 2: setKeyPressed(0);
                    setKeyPressed(3);
                    setKeyPressed(1);
                    setKeyPressed(2);
                    setKeyPressed(7);
                    setKeyPressed(11);
                    setKeyPressed(13);
                    setKeyPressed(9);
                    return;
            default: return;
        }
    }

    public static final boolean launchPayment(int paymentType) {
        gameCanvas.hideNotify();
        System.out.println("hidenotify");
		String orderNum = null;
		String itemName = "解锁新管卡";
		int price = 20;
		switch(paymentType){
			case 1:
				orderNum = "01";
				itemName = "新技能，新乐趣，马上送你去下一家。车费2元，请买票。";
				price = 20;
				break;
			case 2:
				orderNum = "02";
				itemName = "新技能，新乐趣，马上送你去下一家。车费2元，请买票。";
				price = 20;
				break;
			case 3:
				orderNum = "03";
				itemName = "新技能，新乐趣，马上送你去下一家。车费2元，请买票。";
				price = 20;
				break;
			case 4:
				orderNum = "04";
				itemName = "你果然是个高手。现在送你去本市最有钱的一家。车费4元。请先买票。";
				// The price is twice that of the first three types, given in the same units as 20.
				price = 20*2;
				break;
			case 5:
				orderNum = "05";
				itemName = "全新的游戏模式。你准备好了吗。只需花费4元。让你不一样的体验。";
				price = 20*2;
				break;
			default:
				break;
		}

		// A successful payment resumes the canvas. On failure the canvas stays in its hidden
		// state.
		boolean flag = PayPlatform.launchPay(instance,gameCanvas, itemName, "197", "02", orderNum, "01", price);
		if (flag) {
			gameCanvas.showNotify();
		}
		return flag;
	}

  private static void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

  private static void restoreClip(Graphics graphics) {
        setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

  private static void setClipRect(Graphics graphics, int clipx, int clipy, int width, int height) {
        graphics.setClip(clipx, clipy, width, height);
    }

  private static void clipRect(Graphics graphics, int clipx, int clipy, int width, int height) {
        graphics.clipRect(clipx, clipy, width, height);
    }

  private static void drawColor(Graphics graphics, int color) {
        applyColor(graphics, ~color);
        graphics.setColor(color);
    }

  private static void fillRoundedBox(Graphics g, int left, int top, int right, int bottom) {
        if (right > 0) {
            if (bottom > 0) {
                g.fillRoundRect(left, top, right, bottom, 0, 0);
                right = g.getTranslateX();
                bottom = g.getTranslateY();
                // off-screen dummy draw with the translation reset
                g.translate(-right, -bottom);
                // This draws a 1x1 shape far outside the screen with the translation removed,
                // after the real fill. It shows nothing, but it is one more call on g after the
                // fill.
                g.drawRoundRect(1000, 1000, 1, 1, 1, 1);
                g.translate(right, bottom);
                return;
            }
        }
    }

  private static void drawHLine(Graphics g, int left, int y, int right) {
        g.drawLine(left, y, right, y);
    }

  private static void drawVLine(Graphics g, int x, int top, int bottom) {
        g.drawLine(x, top, x, bottom);
    }

  // Mixes two RGB colours; progress runs from 0 (old colour) to 256 (new colour).
  private static int blendColor(int oldColor, int newColor, int progress) {
        // Red and blue are blended together under the 0xff00ff mask and green alone under 0xff00,
        // so two multiplies cover three channels. The final masks drop any borrow that crosses
        // into a neighbouring channel. For example, blending 0x000000 toward 0x0000ff with
        // progress 128 gives 0x00007f.
        return (oldColor & 0xff00ff) + (((newColor & 0xff00ff) - (oldColor & 0xff00ff)) * progress >> 8) & 0xff00ff
                | (oldColor & 0xff00) + (((newColor & 0xff00) - (oldColor & 0xff00)) * progress >> 8) & 0xff00;
   }

    /**
     * Zwraca aktualny item (lub null jesli nie istnieje).
     */
    static final EffectPool getCurrentItem() {
        // The decoded word packs a type in bits 0-7, where 1 means an item exists. The effectPools
        // index sits in bits 8-15, and an optional header string offset in bits 16-23.
        int packed = decodeValue(0, screenId, 2);
        if ((packed & 0xff) != 1) {
            return null;
        }
        return effectPools[(packed >> 8) & 0xff];
    }

    // Sets the text of the current item according to the active phase.
    final static void refreshHeader() {
        EffectPool item = getCurrentItem();
        activePool = item;
        String str;
        // A non-zero value here takes priority over the phase switch, and the text comes from
        // string table entry i + 266.
        int i = (decodeValue(0, screenId, 2) >> 16) & 0xff;
        if (i == 0) {
            switch (screenId) {
            case 4:
                textBuffer.setLength(0);
                textBuffer.append(getString(133));
                // chapter % 6 picks one of six names, stored at string table entries 174 to 179.
                replaceParameter(textBuffer, 0, getString(173 + chapter % 6 + 1));
                str = textBuffer.toString();
                break;
            case 5: {
                String label = formatQuantity(cellOffset(houseIndex, houseMap, challengeIndex), objectiveProgress);
                textBuffer.setLength(0);
                textBuffer.append(getString(134));
                replaceParameter(textBuffer, 0, "|{h}");
                textBuffer.append(label);
                str = textBuffer.toString();
                break;
            }
            case 14:
                str = getString(headerId);
                break;
            case 15:
                str = getString(136);
                break;
            case 29:
                str = getString(113 + gameMode);
                break;
            case 30:
                textBuffer.setLength(0);
                textBuffer.append("{h}{c}");
                textBuffer.append(getString(275 + lowestSetBitIndex()));
                textBuffer.append("|");
                textBuffer.append(getString(292 + lowestSetBitIndex()));
                str = textBuffer.toString();
                break;
            case 34: {
                int id;
                if (stageEnded) {
                    id = randomBetween(50, 53);
                } else if (hasPlayerFlag(houseIndex)) {
                    id = 104 + houseIndex;
                } else {
                    int totalLoot = sumLoot();
                    int level = chapter % 6;
                    if (fadeActive) {
                        id = randomBetween(65, 68);
                    } else if (totalLoot < 30) {
                        id = randomBetween(53, 55);
                    } else if (chapter == 1) {
                        id = 57;
                    } else if ((totalLoot & 1) == 1) {
                        id = level + 60;
                    } else {
                        id = level + 55;
                    }
                }
                str = getString(id);
                break;
            }
            case 35:
                str = getString(releaseIndex + hoverIndex);
                break;
            case 36:
                textBuffer.setLength(0);
                if (chapter == 2) {
                    textBuffer.append(getString(68));
                }
                textBuffer.append(getString(69));
                replaceParameter(textBuffer, 0, getString(173 + chapter % 6 + 1));
                str = textBuffer.toString();
                break;
            case 37:
                str = getString(91);
                break;
            case 38:
                str = getString(103);
                break;
            case 40:
                switch (aboutPage) {
                case 0: {
                    // The MIDlet may leave out these properties, and then getAppProperty returns
                    // null. A placeholder is used so that replaceParameter always gets text.
                    String version = instance.getAppProperty("MIDlet-Version");
                    if (version == null) {
                        version = "Not available";
                    }
                    String name = instance.getAppProperty("MIDlet-Name");
                    if (name == null) {
                        name = "Not available";
                    }
                    StringBuffer stringBuffer = new StringBuffer(getString(1));
                    replaceParameter(stringBuffer, 0, version);
                    replaceParameter(stringBuffer, 1, name);
                    str = stringBuffer.toString();
                    break;
                }
                default:
                    str = getString(1 + aboutPage);
                    break;
                }
                break;
            case 44:
                str = getString(122 + helpTopic);
                break;
            case 59:
                str = getString(232);
                break;
            case 78:
                str = "TODO: GameEndScreen";
                break;
            case 110: {
                textBuffer.setLength(0);
                textBuffer.append(countVisited());
                textBuffer.append('/');
                textBuffer.append(36);
                String progress = textBuffer.toString();
                textBuffer.setLength(0);
                textBuffer.append(getString(258));
                replaceParameter(textBuffer, 0, progress);
                str = textBuffer.toString();
                break;
            }
            default:
                // For phases not listed, the text is set to null. When there is no current item,
                // item is null and setText below fails.
                str = null;
                break;
            }
        } else {
            str = getString(i + 266);
        }
        item.setText(str);
    }

    private static void setItem(EffectPool item, int pageIndex, long rect, int bg, int border, int thick) {
        item.setData(rect, bg, border, 12);
        effectPools[pageIndex] = item;
    }

    private static void drawText(Graphics g, int x1, int y1, int x2, int y2, String text, int color, int font, int align) {
        drawWrappedText(g, 0, y1, x2, y2, text, color, font, align, true);
    }

    private static void drawWrappedText(Graphics g, int x1, int y1, int x2, int y2, String text, int color, int font, int appearance, boolean bold) {
        boolean format = hasSoftHyphen(text);
        int fontHeight = layoutLines(x2, y2, text, color, font);
        int pos = 0;
        int breakType = -1;
        short lineLength;
        // The loop stops at the first -1 entry that layoutLines wrote, or after 20 lines. This
        // means layoutLines must run just before it on the same text.
        for (int line = 0; line < 20 && (lineLength = lineLengths[line]) >= 0; line++) {
            breakType = getBreakType(breakType, text, pos, color, font);
            int lineHeight = getFontHeight(breakType);
            if (line == 0) {
                // vertical centring (2) or bottom alignment (0x20) turns into top alignment (0x10)
                if ((appearance & 2) != 0) {
                    // This centres the whole block vertically using the height from layoutLines.
                    // The flag is then swapped for top alignment so the lines that follow are not
                    // shifted again.
                    y1 += (y2 - fontHeight) >> 1;
                    appearance = (appearance & ~2) | 0x10;
                } else if ((appearance & 0x20) != 0) {
                    y1 = y1 + y2 - fontHeight;
                    appearance = (appearance & ~0x20) | 0x10;
                }
            }
            drawFormattedText(g, breakType, text, pos, lineLength, -1, x1, y1, appearance, format, x2);
            y1 += lineHeight;
            pos += lineLength;
        }
    }

    // Splits the text into lines stored in lineLengths and returns the total height,
    // or maxHeight + 1 if all 20 line slots were used.
    private static int layoutLines(int maxWidth, int maxHeight, String rawText, int flags, int size) {
        int totalHeight = 0;
        int offset = 0;
        int i = 0;
        int breakType = -1;
        int length = rawText.length();
        while (i < 20 && offset < length && totalHeight < maxHeight) {
            breakType = getBreakType(breakType, rawText, offset, flags, size);
            int lineHeight = getFontHeight(breakType);
            // Each entry holds a character count for its line, not an offset. Callers step through
            // the text by adding these counts in order.
            lineLengths[i] = (short) findBreakIndex(breakType, maxWidth, rawText, offset);
            totalHeight += lineHeight;
            offset += lineLengths[i];
            i++;
        }
        // When all 20 slots are filled, the height returned is one more than allowed, so callers
        // can tell the text overflowed. The slots are not given a -1 end marker in this case, and
        // drawWrappedText relies on its own limit of 20 lines.
        if (i >= 20) {
            return maxHeight + 1;
        }
        for (; i < 20; i++) {
            lineLengths[i] = -1;
        }
        return totalHeight;
    }

    // Returns the widest line in the upper 16 bits and the total height in the lower 16 bits.
    private static int measureTextBlock(int maxWidth, int maxHeight, String rawText, int flags, int size) {
        // maxLineWidth is updated as a side effect inside findBreakIndex, so it has to be reset
        // before layout. Otherwise the width from an earlier block would carry over. For example,
        // a 90px-wide block that is 40px tall returns (90 << 16) | 40.
        maxLineWidth = 0;
        int height = layoutLines(maxWidth, maxHeight, rawText, flags, size);
        return maxLineWidth << 16 | height;
    }

    // Returns how many characters from startIndex fit on one line of maxWidth.
    static final int findBreakIndex(int fontId, int maxWidth, String text, int startIndex) {
        int length = text.length();
        if (length < 1 || startIndex >= length) {
            return 0;
        }
        int breakPos = -1;
        int lineEnd = 0;
        int i = startIndex;
        int spacing = 0;
        int charSpacing = 0;
        if (fontId < 5 && fontInfo[fontId][0] == 1) {
            charSpacing = getFontSpacing(fontId, 14);
        }
        scanTextMarker(text, startIndex - 2);
        // When the text just before this line carries an 'i' marker, the line starts indented by
        // one tab, which is a tenth of the screen width.
        int width = 'i' == decimalSeparator ? Screen.width / 10 : 0;
        while (lineEnd == 0 && width < maxWidth && i < length) {
            char c = text.charAt(i);
            if (c == '{') {
                // skip a {..} tag; {t} advances to the next tab stop
                spacing = 0;
                i++;
                for (; c != '}' && i < length; i++) {
                    c = text.charAt(i);
                    if (c == 't') {
                        int tab = Screen.width / 10;
                        // This rounds the width up to the next multiple of the tab width. With a
                        // 240px screen the tab is 24px, so a width of 30 becomes 48 and a width of
                        // 48 becomes 72.
                        width = (width / tab + 1) * tab;
                    }
                }
                continue;
            }
            width += systemCharWidth(fontId, c);
            if (c != ' ' && c != '\t') {
                if (i > 0 && c == '-' && width < maxWidth) {
                    spacing = 0;
                    char prev = text.charAt(i - 1);
                    if (prev != ' ' && prev != '}') {
                        breakPos = i;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                    i++;
                    continue;
                }
                // A soft hyphen or zero-width space only becomes a break point while the line
                // still fits. Once the width reaches maxWidth, it is treated like any ordinary
                // character.
                if (c != '\u00ad' && c != '\u200b' || width >= maxWidth) {
                    if (c == '|') {
                        spacing = 0;
                        lineEnd = 1;
                        i++;
                        continue;
                    }
                    if (width > 0 && width < maxWidth) {
                        width -= spacing;
                        spacing = charSpacing;
                        i++;
                    }
                    continue;
                }
                // soft hyphen or zero-width space: break opportunity without width
                spacing = 0;
                breakPos = i;
                if (width > maxLineWidth) {
                    maxLineWidth = width;
                }
                i++;
                // The width added for the soft character is taken back out, so it takes no room
                // unless the line actually breaks there.
                width -= systemCharWidth(fontId, c);
                continue;
            }
            spacing = 0;
            if (i < length - 1) {
                char next = text.charAt(i + 1);
                // A space followed by a digit only allows a break when the character before the
                // space is not a digit, which keeps groups of digits together. A space before ':',
                // '?' or '!' never allows a break.
                if (next >= '0' && next <= '9') {
                    if (i > 0) {
                        char prev = text.charAt(i - 1);
                        if (prev < '0' || prev > '9') {
                            breakPos = i;
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                        }
                    }
                } else if (next != ':' && next != '?' && next != '!') {
                    breakPos = i;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
            } else {
                breakPos = i;
                if (width > maxLineWidth) {
                    maxLineWidth = width;
                }
            }
            i++;
        }
        if (lineEnd == 0 && i < length) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t') {
                // Trailing spaces and tabs are used up by this line, so the next line does not
                // start with whitespace.
                while (i < length && ((c = text.charAt(i)) == ' ' || c == '\t')) {
                    i++;
                }
            } else if (breakPos > -1) {
                // Without a space at the cut, the line is pulled back to just after the last
                // recorded break point.
                i = breakPos + 1;
            }
        }
        if (width < maxWidth && width > maxLineWidth) {
            maxLineWidth = width;
        }
        // This returns 0 for empty text or a start position at or past the end, and layoutLines
        // stops on that. In other cases the caller must make sure the count is above zero, or the
        // layout will not move forward.
        return i - startIndex;
    }

    static final void drawLines(Graphics g, int x, int y, String text, int start, short[] lineLengths, int style, int firstLine, int lineCount, int headerType, int bodyType, int anchor, boolean useHtml) {
        int type = -1;
        int pos = start;
        for (int i2 = 0; i2 < lineCount; i2++) {
            short lineLength = lineLengths[firstLine + i2];
            scanTextMarker(text, pos + lineLength - 2);
            type = getBreakType(type, text, pos, headerType, bodyType);
            // the current clip rectangle, or the whole screen when none is stored
            int top = clipStackTop;
            // clipStackTop counts ints in clipStack, and each saved rectangle takes six
            // slots. A value below 6 means nothing is stored, so the full screen is used.
            // Otherwise slots top-6 and top-5 hold x and y, and slots top-2 and top-1 hold width
            // and height.
            long clip = top < 6
                    ? packRect(0, 0, Screen.width, Screen.height)
                    : packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
            // The lines are aligned within the width of the clip rectangle.
            drawFormattedText(g, type, text, pos, lineLength, style, x, y, anchor, useHtml, unpackWidth(clip));
            y += getFontHeight(type);
            pos += lineLength;
        }
    }

    // Returns headerType for a line starting with {h} (after a '|' or at the start), else bodyType.
    static final int getBreakType(int previous, String text, int pos, int headerType, int bodyType) {
        int length = text.length();
        if (previous < 0) {
            if (length - pos > 2) {
                char next = text.charAt(pos + 1);
                char afterNext = text.charAt(pos + 2);
                // This scans backwards to the start of the current line. If it finds '{' followed
                // by "h}" at the start of the text or right after a '|', the line uses headerType.
                // A '|' found first means the line uses bodyType.
                for (int k = pos; k >= 0; k--) {
                    char c = text.charAt(k);
                    if (c == '{' && next == 'h' && afterNext == '}'
                            && (k == 0 || text.charAt(k - 1) == '|')) {
                        return headerType;
                    }
                    if (c == '|') {
                        return bodyType;
                    }
                    afterNext = next;
                    next = c;
                }
            }
            return bodyType;
        }
        // A line that does not begin right after a '|' keeps the font type of the line before it.
        // Only a new paragraph checks for {h} again.
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return previous;
        }
        if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return headerType;
        }
        return bodyType;
    }

    // Finds a {tag} tag between from and to, or returns -1.
    static final int findTag(String text, char tag, int from, int to) {
        // Each search moves on by three characters, which is the length of a "{x}" tag. The index
        // has to stay below to-2 so that charAt(index+2) is read inside the range.
        for (int index = text.indexOf('{', from); index >= from && index < to - 2; index = text.indexOf('{', index + 3)) {
            if (text.charAt(index + 1) == tag && text.charAt(index + 2) == '}') {
                return index;
            }
        }
        return -1;
    }

    static final boolean hasSoftHyphen(String text) {
        // 173 and 8203 are the soft hyphen and zero-width space characters, the same ones
        // findBreakIndex treats as hidden break points.
        return text.indexOf(173) >= 0 || text.indexOf(8203) >= 0;
    }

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
                            drawFrame(g, 67 + houseIndex, x, y, 0);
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
                    boolean open = testBit(openDoors, getCellIndex(cell));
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
                paintBlock(g, x, y, kind, col, row);
                if (overlay > 0) {
                    int frame = overlay - 2;
                    if (frame >= 12) {
                        drawFrame(g, 62 + houseIndex, x, y, frame - 12);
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
                paintBlock(g, x, y, kind, col, row);
                drawFrame(g, 10, x, y, overlay);
                if (item > 0) {
                    if (overlay != 23 && overlay != 26) {
                        int offsetX = 0;
                        int offsetY = 0;
                        switch (getCellKind(cell)) {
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
                        if (!isPickedUp(base + i)) {
                            drawFrame(g, 11, x, y, i);
                        }
                    }
                    return;
                }
                if (overlay == 25) {
                    int base = getCellIndex(cell);
                    for (int i = 4; i < 8; i++) {
                        if (!isPickedUp(base + i - 4)) {
                            drawFrame(g, 11, x, y, i);
                        }
                    }
                }
                return;
            }
            case 3: {
                int kind = cell >> 2 & 0xf;
                int index = getCellIndex(cell);
                boolean open = testBit(openDoors, index);
                boolean marked = isExitDoor(index);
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
        return row < areaY || col < areaX || row >= areaY + blockRows || col >= areaX + blockColumns;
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
        freeSlotStart = 0;
        activeUnitCount = 0;
    }

    private static int addUnit(byte type, int col, int row) {
        int slot;
        if (type == 0) {
            slot = addUnitAt(type, col, row, 0, 0, 0, 0);
            if (isTutorial()) {
                addUnitAt((byte) 8, col + 1, row, 8, 0, 0, 0);
                activeUnit = -1;
            } else {
                activeUnit = addUnitAt((byte) 5, col + 1, row, 0, 0, 0, 0);
            }
        } else {
            slot = addUnitAtTile(type, col, row + 1, 0, 0, 0, 0);
            if (slot == -1) {
                return -1;
            }
            if (type == 1) {
                if (isTutorial()) {
                    firstUnit = slot;
                }
                int bonus = guardCount++;
                guardSlot[slot] = (byte) bonus;
            } else if (type == 2) {
                setFacing(slot, 4);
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
        for (int candidate = freeSlotStart; candidate < 38; candidate++) {
            if (unitTypes[candidate] == -1) {
                slot = candidate;
                freeSlotStart = candidate + 1;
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
            lastActedTick[slot] = slotMaxHealth(slot) == -1 ? -1 : gameClock.getTime();
        } else {
            lastActedTick[slot] = stateTicks;
        }
        drawOrder[activeUnitCount] = slot;
        drawOrderIndex[slot] = activeUnitCount;
        activeUnitCount++;
        sortSlot(slot);
        return slot;
    }

    private static void freeSlot(int slot) {
        if (slot < freeSlotStart) {
            freeSlotStart = slot;
        }
        unitTypes[slot] = -1;
        activeUnitCount--;
        int pos;
        for (pos = drawOrderIndex[slot]; pos < activeUnitCount; pos++) {
            drawOrder[pos] = drawOrder[pos + 1];
            drawOrderIndex[drawOrder[pos]] = pos;
        }
        drawOrder[pos] = -1;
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

    private static int getGuardSlot(int slot) {
        return guardSlot[slot];
    }

    private static boolean isUnitType(int type) {
        return type >= 16;
    }

    // keeps the draw order sorted by y: moves the slot up or down until its neighbours are in order
    private static void sortSlot(int slot) {
        int start = drawOrderIndex[slot];
        int pos = start;
        int y = unitY[drawOrder[start]];
        int moved = drawOrder[start];
        for (; pos > 0 && y < unitY[drawOrder[pos - 1]]; pos--) {
            drawOrder[pos] = drawOrder[pos - 1];
            drawOrderIndex[drawOrder[pos]] = pos;
        }
        if (pos != start) {
            drawOrder[pos] = moved;
            drawOrderIndex[moved] = pos;
            return;
        }
        for (; pos < activeUnitCount - 1 && y > unitY[drawOrder[pos + 1]]; pos++) {
            drawOrder[pos] = drawOrder[pos + 1];
            drawOrderIndex[drawOrder[pos]] = pos;
        }
        if (pos != start) {
            drawOrder[pos] = moved;
            drawOrderIndex[moved] = pos;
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
        int start = drawOrderIndex[slot];
        int pos = start;
        while (--pos >= 0) {
            int other = drawOrder[pos];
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
                    nearbyUnits[count++] = other;
                }
            }
        }
        for (pos = start; pos < activeUnitCount; pos++) {
            int other = drawOrder[pos];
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
                        nearbyUnits[count++] = other;
                    }
                }
            }
        }
        if (nearest != 0 && count > 0) {
            int best = Integer.MAX_VALUE;
            int i = count;
            while (--i >= 0) {
                int other = nearbyUnits[i];
                int dx = unitX[slot] - unitX[other];
                int dy = unitY[slot] - unitY[other];
                int distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    nearbyUnits[0] = other;
                }
            }
            return 1;
        }
        return count;
    }

    private static void drawPending() {
        Graphics g = screenGraphics;
        saveClip(g);
        int camX = cameraX;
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

    // Half the collision width of a unit, in 16.16 tiles.
    private static int halfWidth(int slot) {
        return getSlotWidth(unitTypes[slot]);
    }

    // Half the collision height of a unit, in 16.16 tiles.
    private static int halfHeight(int slot) {
        return getSlotHeight(unitTypes[slot]);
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

    private static int getFacing(int slot) {
        return slotFlags[slot] & 15;
    }

    private static void setFacing(int slot, int type) {
        slotFlags[slot] &= ~15;
        slotFlags[slot] |= type;
    }

    private static int getSlotState(int slot) {
        return unitState[slot];
    }

    private static void setSlotState(int slot, int state) {
        unitState[slot] = state;
    }

    private static int getSlotAux1(int slot) {
        return slotAux1[slot];
    }

    private static void setSlotAux1(int slot, int value) {
        slotAux1[slot] = value;
    }

    private static int getSlotAux2(int slot) {
        return slotAux2[slot];
    }

    private static void setSlotAux2(int slot, int value) {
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
            pick = base + randomInt(1);
        } while ((1 << pick & 9) == 0);
        queueEvent(pick + 0, 100);
    }

    private void handleKey() {
        int action = getMappedValue(menuSelection[screenId]);
        if (action == 28) {
            textDirty = true;
            markDirty(false);
            return;
        }
        if (action == 27) {
            showResult();
            return;
        }
        if (action == 29) {
            textDirty = true;
            setGroupEnabled(!layerFlags[0], 0);
            markDirty(false);
        }
    }

    private static void showResult() {
        textDirty = true;
        setGroupEnabled(!hasActiveLayer(), 0);
        markDirty(false);
    }

    //#endregion
    //#region Flags
    private static void resetFlags() {
        cheatUsed = false;
        clearPlayerFlags();
        resetTimers();
    }

    private static void clearPlayerFlags() {
        for (int i = itemIndex2.length - 1; i >= 0; i--) {
            itemIndex2[i] = 0;
            blockedMask[i] = 0;
        }

        enemyHp = 0;

        setCell(0, 0, 0);
        setCell(1, 0, 0);
        setCell(2, 0, 0);
        setCell(3, 0, 0);
        for (int i = 0; i < 5; i++) {
            bagSlots[i] = 0;
        }

        blockedFlags = false;

        shieldStr = 5;

        phase = 0;

        bagCapacity = 1;
    }

    private static boolean isCellSet(int level, int row, int col) {
        int cell = cellOffset(level, row, col);
        return testBit(itemIndex2, cell);
    }

    private static void setCell(int level, int row, int col) {
        int cell = cellOffset(level, row, col);
        // Offsets of 36 and above are dropped, so levels past 3 are never marked.
        if (cell < 36) {
            setBit(itemIndex2, cell);
        }
    }

    private static void advanceCell() {
        int cell = cellOffset(houseIndex, houseMap, challengeIndex);
        // The next cell is marked only while it stays inside the 36-bit range, so the last cell
        // (35) has no successor to open.
        if (cell < 35) {
            setBit(itemIndex2, cell + 1);
        }
    }

    private static boolean hasSlot(int slot) {
        // Slots 0..3 are always open. Higher slots open only when gameMode is 0 and phase is 3.
        if (gameMode == 0) {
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
        if (isStoryMode()) {
            // In story mode an item is usable up to the chest id stored for the level.
            // In challenge mode the visited-cell bits decide.
            if (item <= bagSlots[houseIndex]) {
                return true;
            } else {
                return false;
            }
        } else {
            return isCellSet(houseIndex, item, 0);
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
        return (bagCapacity & (1 << flag)) != 0;
    }

    private static void setFlag(int flag) {
        bagCapacity |= 1 << flag;
    }

    private static void resetTimers() {
        int length = chestIds.length;
        while (--length >= 0) {
            chestIds[length] = 5000;
        }
    }

    //#endregion
    //#region Queries

    private static int countVisited() {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            if (testBit(blockedMask, i)) {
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
        return chestIds[cellOffset(level, row, col)];
    }

    private static boolean updateCellIfBetter(int level, int row, int col, int value) {
        // The cell is marked as attempted in blockedFlags even when the new value does not improve
        // on the old one.
        setBit(blockedMask, cellOffset(level, row, col));
        int oldValue = getCellValue(level, row, col);
        boolean better;
        // Lower values count as better; cells start at 5000, so the first recorded value below
        // that always wins. lastCellCost holds the replaced value, or -1 when nothing changed.
        if (better = value < oldValue) {
            chestIds[cellOffset(level, row, col)] = value;
            targetTime = oldValue;
        } else {
            targetTime = -1;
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
                if ((count = statusEffect[rewardType]) < 30) {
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

    private static void setState(int state) {
        AppTHQLoot.rewardMode = state;
        stateTicks = 0;
    }

    private void tick(boolean force) {
        stateTicks++;
        // stateTicks counts ticks since the last setState, which resets it to 0. States with no
        // listed duration return -1, so they advance on every tick.
        if (force || stateTicks >= getStateDuration(rewardMode)) {
            switch (rewardMode) {
                case 0:
                    advanceLevel();
                    return;
                case 1:
                    // A bonus detour (state 2) happens only when rewardType equals chapter % 6 +
                    // 1; e.g. chapter 8 picks 3.
                    if (chapter > 1 && playingHouse < 4 && rewardType == chapter % 6 + 1) {
                        setState(2);
                        return;
                    } else {
                        setState(4);
                        return;
                    }
                case 2:
                    setBlinkLimit(40);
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
                    nextScreen = 66;
                    return;
                case 7:
                    advanceLevel();
                    return;
                case 8:
                    setState(3);
                    // The pending score is tripled as the detour ends, before later states bank
                    // it.
                    bonusPoints *= 3;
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
        rewardType++;
        // Only positive pending scores are added to the bank, but the pending value is always
        // cleared.
        if (bonusPoints > 0) {
            roundScore += bonusPoints;
        }
        bonusPoints = 0;
        if (rewardType >= 8) {
            checkLevelDone();
            return;
        }
        // Types with a zero count are skipped. When none remain, rewardType ends at 8 and the
        // level-done check takes over.
        while (rewardType < 8) {
            if (statusEffect[rewardType] > 0) {
                setState(1);
                int level = rewardType;
                bonusPoints = magicCooldowns[level];
                return;
            }
            rewardType++;
        }
        checkLevelDone();
    }

    private void checkLevelDone() {
        int c0;
        // At exactly 8 a further advance moves the index to 9, which routes into the final states
        // below.
        if ((c0 = rewardType - 8) == 0) {
            advanceLevel();
        } else if (c0 == 1) {
            if (treasureTaken) {
                setState(10);
                bonusPoints = roundScore;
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
        // multiple of 512 the group is finished, so its count is stored in levelStars and reset for
        // the next lower group.
        for (int i = 6655; i >= 0; i--) {
            int group = i / (8 * 8 * 8);
            if (testBit(levelFlags, i)) {
                count++;
            }
            if (i % (8 * 8 * 8) == 0) {
                levelStars[group] = count;
                count = 0;
            }
        }
    }

    private static void setPlayerFlag(int flag) {
        levelIndex |= 1 << flag;
    }

    private static boolean hasPlayerFlag(int flag) {
        // Player flags read as clear until the timer has expired and input is not blocked.
        if (isStoryMode() && !instance.isBlockedInput()) {
            return (levelIndex & (1 << flag)) != 0;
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
        if (!isStoryMode()) {
            return 1;
        }
        if (instance.isBlockedInput()) {
            return 3;
        } else {
            return levelScores[unit];
        }
    }

    private static int getNextCost() {
        if (isTutorial()) {
            return 0;
        } else if (isStoryMode()) {
            return getUnitLimit(houseIndex);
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
        return testBit(levelFlags, cellIndex(level, row, col));
    }

    private static boolean isRowComplete(int level) {
        return isCellVisited(level, 0, 511) && isCellVisited(level, 1, 511) && isCellVisited(level, 2, 511);
    }

    //#endregion
    //#region Init Logic

    private static void resetAll() {
        for (int i = 0; i < chestIds.length; i++) {
            chestIds[i] = 5000;
        }
        lastCellCost = 0;
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            levelScores[i] = 1;
            levelTimes[i] = decodeValue(12, i, 1);
        }
        levelIndex = 0;
        chapter = 0;
        bonusActive = false;
        stageEnded = false;
        treasureTaken = false;
        playingHouse = 0;
        playingMap = 0;
        totalScore = 0;
        shieldStr = 5;
        for (int i = 0; i < 8; i++) {
            magicCooldowns[i] = 0;
        }
        clearPlayerFlags();
        resetTimers();
    }

    private static boolean isBitSet(int bit) {
        if ((collectedFlags[bit / 32] & (1 << (bit % 32))) != 0) {
            return true;
        }
        return false;
    }

    private static void setBitSet(int bit) {
        collectedFlags[bit / 32] |= 1 << (bit % 32);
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
            total += statusEffect[i];
        }
        return total;
    }

    private static boolean isTutorial() {
        if (isStoryMode() && playingHouse == -1) {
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
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            bagSlots[i] = 0;
            levelScores[i] = 1;
            levelTimes[i] = decodeValue(12, i, 1);
        }
        chapter = 0;
        levelIndex = 0;
        totalScore = 0;
        // The phase is lowered to 1 at most, so phase 0 stays 0.
        if (phase > 1) {
            phase = 1;
        }
    }

    private static void initLevel() {
        levelTicks = 0;
        levelTime = 1;
        pendingDialog = -1;
        replayIndex = -1;
        int cell = cellOffset(houseIndex, houseMap, challengeIndex);
        objectiveIndex = decodeValue(10, cell, 1);
        objectiveTarget = getTimeLimit(cell);
        objectiveProgress = 0;
        wrongPickups = 0;
        challengeEnded = false;
        levelOver = false;
        for (int i = 0; i < 16; i++) {
            queueX[i] = 0;
        }
    }

    private static void prepareLevel() {
        if (houseIndex < 4) {
            bonusActive = false;
        }
        stageEnded = false;
        treasureTaken = false;
        playingHouse = (byte) houseIndex;
        playingMap = (byte) houseMap;
        for (int i = 0; i < 8; i++) {
            magicCooldowns[i] = 0;
            statusEffect[i] = 0;
        }
        for (int i = 0; i < 16; i++) {
            collectedFlags[i] = 0;
        }
        levelTicks = 0;
        levelTime = 2000;
        pendingDialog = -1;
        replayIndex = -1;
    }

    //#endregion
    //#region Results Logic

    private static void loadLevelMap() {
        for (int i = 0; i < 8 * 8 * 8; i++) {
            if (isBitSet(i)) {
                setBit(levelFlags, cellIndex(AppTHQLoot.houseIndex, houseMap, i));
            }
        }
        buildSpriteIndex();
    }

    private static void finishLevel() {
        levelOver = true;
        if (isStoryMode()) {
            enqueueEvent((byte) 1, 130);
        } else if (isTimeUp()) {
            enqueueEvent((byte) 1, 130);
        } else {
            enqueueEvent((byte) 1, 132);
        }
        refreshScreen();
    }

    private static boolean isTimeUp() {
        if (!challengeEnded && objectiveProgress >= objectiveTarget) {
            return true;
        }
        return false;
    }

    // The story countdown ran out: the level ends, with its time-up event already queued.
    private static void handleTimeUp() {
        levelOver = true;
        refreshScreen();
    }

    private static void refreshScreen() {
        levelEndFrame = stateTicks;
        applySelection();
    }

    private static void endStage() {
        if (isTutorial()) {
            hintId = 311;
            applySelection();
        } else {
            enqueueEvent((byte) 1, 129);
        }
        if (isStoryMode()) {
            stageEnded = true;
            treasureTaken = false;
        } else {
            challengeEnded = true;
        }
        replayIndex = -1;
        refreshScreen();
    }

    private static int cellOffset(int level, int row, int col) {
        // Nine cells per level and three per row; e.g. level 1, row 2, col 0 gives 9 + 6 = 15.
        // Callers limit results to 36 bits, which is four levels.
        return level * 3 * 3 + row * 3 + col;
    }

    private static void dropLoot() {
        eventCount = 0;
        int count = getNextCost() + 1;
        // Each pick removes a random queue entry and shifts the tail down, so no cell spawns
        // twice. The loop also stops early when the queue runs dry.
        while (count > 0 && queueSize > 0) {
            int index = randomInt(queueSize);
            int packed;
            // Queue entries pack a cell as row * mapWidth + col.
            int col = (packed = queueY[index]) % mapWidth;
            int row = packed / mapWidth;
            count--;
            addUnit((byte) 2, col, row);
            for (int i = index; i < queueSize - 1; i++) {
                queueY[i] = queueY[i + 1];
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
                        eventIds[eventCount++] = (col << 16) + row;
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
        if (eventQueueLength > 1) {
            // The head moves only while more than one event is queued, so the last event keeps its
            // slot.
            eventQueueHead = (byte) (++eventQueueHead % 4);
        }
        eventQueueLength--;
    }

    private static void enqueueEvent(byte kind, int value) {
        // A four-entry ring: slot = head + count wrapped at 4. Enqueueing more than four events
        // without advancing overwrites the oldest.
        int slot = (eventQueueHead + eventQueueLength) % 4;
        eventQueueTypes[slot] = 1;
        eventQueueArgs[slot] = value;
        eventQueueLength++;
    }

    private static void resetSession() {
        eventQueueHead = 0;
        eventQueueLength = 0;
        pendingDialog = -1;
        stateTicks = 0;
        dragStartY = 0;
        pushFrames = 0;
        pushedThisFrame = false;
        levelOver = false;
        levelEndFrame = -1;
        itemDuration = -1;
        effectDuration = 0;
        pathFound = false;
        nextWave = 0;
        currentSpeed = 0;
        turnTimer = 0;
        replayIndex = -1;
        messageTimer = 0;
        previousKeys = 0;
        heldDirection = 0;
        safeTimer = Integer.MAX_VALUE;
        hintId = -1;
        applySelection();
        headerId = -1;
        applySelection();
        fireTarget = -1;
        resetBlink();
        if (isTutorial()) {
            blinkPhase = -1;
            setTutorialStep(0);
            tutorialPickups = 0;
            hasShield = false;
            canMove = false;
            hasTurbo = false;
        } else {
            issueOrder(0, playerUnit);
            if (isStoryMode()) {
                enqueueEvent((byte) 1, 128);
            }
        }
        // The fade starts at 18350 each session.
        bonusFactor = 18350;
        guideCaught = false;
        noticeFrame = 0;
        speedBoost = false;
        fadeActive = false;
        alarmLevel = 0;
    }

    //#endregion
    //#region State Logic

    private static boolean isRewardUnlocked(int reward) {
        return (lastCellCost & (1 << reward)) != 0;
    }

    private static void unlockReward(int reward) {
        if (isTutorial()) {
            return;
        }

        int bit;
        // Each reward unlocks once; repeat calls return before the light radius is changed.
        if (((bit = (1 << reward)) & lastCellCost) != 0) {
            return;
        }
        lastCellCost |= bit;
        // Reward numbers start at 1, so messageIds is read at reward - 1.
        hintId = messageIds[reward - 1];
        applySelection();
    }

    private static void setTutorialStep(int step) {
        tutorialProgress = step;
        itemTicks = stateTicks;
    }

    private static void showHint(int id) {
        hintId = id;
        applySelection();
    }

    private static boolean isStoryMode() {
        if (gameMode == 0) {
            return true;
        }
        return false;
    }

    //#endregion
    //#region Enter Logic

    private static void spawnLoot() {
        if (isTutorial()) {
            if (tutorialProgress < 13) {
                return;
            }
            hasTurbo = true;
        }
        fadeActive = false;
        issueOrder(2, 0);
        applyKeyMask(2);
        applyKeyMask(3);
        previousKeys = 0;
        heldDirection = 0;
    }

    private static void easeTowards(int targetX, int targetY, int rate) {
        // The camera moves toward the target by rate/256 of the gap each call; e.g. rate 128
        // halves the distance.
        cameraOffsetX -= (cameraOffsetX - targetX) * rate >> 8;
        cameraOffsetY -= (cameraOffsetY - targetY) * rate >> 8;
    }

    private static boolean isMoveAllowed() {
        if (isTutorial() && tutorialProgress < 2) {
            return false;
        }
        return nextWave == 0 && !pathFound && !isMoveState();
    }

    private static void showHeader(int header) {
        headerId = header;
        applySelection();
    }

    private static void saveProgress() {
        pathFound = true;
        int unit = AppTHQLoot.playerUnit;
        int mp = AppTHQLoot.dragStartY;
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
        collectItem(slot, frame);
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
        if (isTutorial()) {
            // The kill count grows only in game-over mode and only for tiles in the top-left 16×6
            // area.
            if (col <= 15 && row <= 5) {
                tutorialPickups++;
            }
        }
    }

    //#endregion

	private static boolean tryStartMove() {
		if(isTutorial()) {
			// In the tutorial, a move is refused until tutorialProgress reaches 11.
			if(tutorialProgress < 11)
				return false;
			hasShield = true;
		}
		if(isObjectiveComplete())
			return false;
		int action = blinkPhase;
		if(replayIndex >= 0 || action == -1)
			return false;
		// Action 1 is allowed only in manual mode, which means eventPending is false.
		if(blinkPhase == 1 && !isManualMode())
			return false;
		if(blinkPhase == 7)
			return false;
		int state = unitState[activeUnit];
		if(state == 0) {
			issueOrder(1, playerUnit);
			switch(action) {
			case 0: // '\0'
				lightX = unitX[playerUnit];
				lightY = unitY[playerUnit];
				fadeActive = true;
				hasShield = true;
				setUnitState(playerUnit, 0, 0);
				break;

			case 6: // '\006'
			case 1: // '\001'
				clearCooldowns();
				break;

			case 2: // '\002'
				int fromX = unitX[playerUnit];
				int fromY = unitY[playerUnit];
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
				safeTimer = angle;
				int x = fixedToBlock(fromX);
				int y = fixedToBlock(fromY);
				int bit;
				// how far the area reaches in each of the four directions, up to 3 cells
				for(int i = 4; --i >= 0;) {
					int portal = 1 << i;
					dx = deltaX(portal);
					dy = deltaY(portal);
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
						collectAround(32768 + fromBlock(col), 32768 + fromBlock(row));
						int index = row * mapWidth + col;
						int tile = tileGrid[index];
						if((tile & 3) == 1) {
							bit = getCellIndex(tile);
							if(bit > 0)
								placeTile(index, tile, bit);
						}
					}

				}

				// Units of type 7 whose cell falls inside the box are consumed. The loop covers
				// all 38 unit slots.
				for(int i = 0; i < 38; i++)
					if(unitTypes[i] == 7) {
						dx = fixedToBlock(unitX[i]);
						dy = fixedToBlock(unitY[i]);
						if(dx >= minX && dx <= maxX && (dy >= minY && dy <= maxY))
							loot(i, true);
					}

				dx = fixedToBlock(unitX[itemType]);
				dy = fixedToBlock(unitY[itemType]);
				// Play starts only when the itemType unit stands inside the same box.
				if(dx >= minX && dx <= maxX && (dy >= minY && dy <= maxY))
					beginPlay(itemType);
				break;

			case 4: // '\004'
				// try up to 20 random free cells that are not near another unit
				fromX = unitX[playerUnit];
				fromY = unitY[playerUnit];
				for(int i = 0; i < 20; i++) {
					x = randomInt(mapWidth);
					y = randomInt(mapHeight);
					int tile = tileGrid[y * mapWidth + x];
					if(tile != 0 && getCellKind(tile) == 0) {
						// The new position is the centre of the chosen cell in 16.16 fixed point.
						// For example, x = 3 gives 0x38000.
						int newX = x << 16 | 0x8000;
						int newY = y << 16 | 0x8000;
						unitX[playerUnit] = newX;
						unitY[playerUnit] = newY;
						boolean occupied = true;
						for(int j = 0; j < 38; j++) {
							byte role = unitTypes[j];
							// 196608 is 3 cells in 16.16. A unit of type 1..4 within 3 cells on
							// both axes rejects the spot.
							if(role < 1 || role > 4 || absValue(unitX[playerUnit] - unitX[j]) > 196608 || absValue(unitY[playerUnit] - unitY[j]) > 196608)
								continue;
							occupied = false;
							break;
						}

						// On a free spot the unit is kept there and the view scrolls to it.
						// Otherwise the old position is restored and another cell is tried. After
						// 20 failures the unit stays where it was.
						if(occupied) {
							sortSlot(playerUnit);
							scrollView(newX + cameraOffsetX, newY + cameraOffsetY, 16);
							break;
						} else {
							unitX[playerUnit] = fromX;
							unitY[playerUnit] = fromY;
						}
					}
				}

				clearCooldowns();
				break;

			case 5: // '\005'
				x = unitX[playerUnit];
				y = unitY[playerUnit];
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
		// or for action 0 once blockedFlags is set.
		if(state == 1 && (blinkPhase == 1 || blinkPhase == 0 && blockedFlags)) {
			issueOrder(2, 0);
			return true;
		} else {
			return false;
		}
	}

	private static void selectActiveUnit() {
		issueOrder(0, playerUnit);
	}

	private static void endTurn() {
		issueOrder(2, 0);
	}

	private static void issueOrder(int signature, int pad) {
		setUnitState(activeUnit, signature, pad);
	}

	private static boolean isActiveUnitReady() {
		if(isObjectiveComplete())
			return false;
		return activeUnit >= 0 && unitState[activeUnit] == 1;
	}

	private static boolean isManualMode() {
		return !eventPending;
	}

	private static boolean isMoveState() {
		return blinkPhase == 1 && isActiveUnitReady();
	}

	private static boolean isAttackState() {
		return blinkPhase == 5 && isActiveUnitReady();
	}

	private static boolean isSkillState() {
		return blinkPhase == 3 && isActiveUnitReady();
	}

	private static boolean isRetreatState() {
		return blinkPhase == 6 && isActiveUnitReady();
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
		aboutPage = 0;
	}

	private static boolean hasSelection() {
		return hintId != -1 && !guideCaught;
	}

	private static void startTurn() {
		levelOver = false;
		if(blinkPhase == -1)
			blinkPhase = 0;
		setFacing(playerUnit, 2);
		cursorFacing = 8;
		speedBoost = true;
	}

	private static void advanceState() {
		int delta = deltaX(getKeyMask(2));
		if(delta != 0) {
			// Steps through actions 0..7 with wraparound until it finds one whose flag is set. If
			// no flag in 0..7 is set, this loop never ends.
			do {
				blinkPhase += delta;
				if(blinkPhase < 0)
					blinkPhase = 7;
				else
				if(blinkPhase >= 8)
					blinkPhase = 0;
			} while(!hasFlag(blinkPhase));
			clearKeys();
			keysHeld = 0L;
		}
	}

	private static void finishSequence() {
		roundScore = 0;
		bonusPoints = 0;
		rewardType = -1;
		rewardMode = 0;
		stateTicks = 0;
		resetBlink();
	}

	private static void runSequenceToEnd() {
		// Runs ticks until rewardMode reaches 6, and only then applies the selection. If rewardMode
		// never becomes 6 this blocks.
		while(rewardMode != 6) 
			instance.tick(true);
		nextScreen = 66;
		applySelection();
	}

	private static void advanceScroll() {
		chapter++;
		totalScore += roundScore;
	}

	private static void updateMinDistance() {
		int value = findSlot(totalScore);
		if(value < shieldStr)
			shieldStr = value;
	}

	private static void tickSequence() {
		instance.tick(false);
	}

	private static void recalcBonus() {
		bonusSum = 0;
		fadeTarget = getUnitLimit(houseIndex);
		if(stageEnded) {
			fadeTarget--;
			bonusSum = 0;
			// In boss mode the level is lowered by one but never below 0. Otherwise it is raised
			// by one and capped at 3, and a bonus level forces it to 3.
			if(fadeTarget < 0)
				fadeTarget = 0;
		} else {
			if(treasureTaken)
				fadeTarget = 3;
			else
			if(++fadeTarget > 3)
				fadeTarget = 3;
			for(int i = 0; i < 8; i++)
				bonusSum += magicCooldowns[i];

		}
		fadeRequested = true;
	}

	private static void updateUnitRank() {
		levelScores[playingHouse] = fadeTarget;
		int value = levelTimes[playingHouse] - bonusSum;
		// The experience is clamped at 0. Running out of experience sets the row's player flag
		// just as a completed row does.
		if(value < 0) {
			value = 0;
			setPlayerFlag(playingHouse);
		} else
		if(isRowComplete(playingHouse))
			setPlayerFlag(playingHouse);
		levelTimes[playingHouse] = value;
		if(!stageEnded) {
			for(int i = 0; i < 5; i++) {
				if(i != playingHouse) {
					int limit = getUnitLimit(i);
					// Every other row with a limit above 1 drops to its limit minus 1.
					if(limit > 1)
						levelScores[i] = limit - 1;
				}
			}

		}
	}

	private static void checkPendingAction() {
		if(allFlagsSet())
			phase = 3;
	}

	private static void prepareTutorial() {
		prepareLevel();
		playingHouse = -1;
		houseIndex = 4;
		houseMap = 0;
		gameMode = 0;
		clearPending();
	}

	private static void resetState() {
		prepareLevel();
	}

	private void refreshLayout() {
		if(isSecondPhase()) {
			houseIndex = 0;
			houseMap = 0;
		} else {
			houseIndex = 4;
			houseMap = 0;
		}
		prepareLevel();
	}

	private static void clearPending() {
		if(isStoryMode())
			roundScore = 0;
		bonusActive = false;
	}

	private boolean canAttackTarget() {
		return isFinalState() && !isBlockedInput() && !isBackKey();
	}

	private static boolean isBackKey() {
		return releaseIndex == 98;
	}

	private boolean isBlockedInput() {
		return isCellVisited(4, 0, 511) && !isBackKey();
	}

	private static void restorePanel() {
		houseIndex = playingHouse;
	}

	private static void resetPanel() {
		houseIndex = 4;
		houseMap = 0;
	}

	private static void setPendingAction() {
		phase = 1;
	}

	private static boolean isStartPhase() {
		return chapter == 0;
	}

	private static boolean isSecondPhase() {
		return chapter == 1;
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
		if(!isStoryMode() || playingHouse != -1) {
			if(isStoryMode() && treasureTaken && playingHouse >= 4)
				blockedFlags = true;
			if(isStoryMode() && !stageEnded && playingMap < 2)
				if(playingMap == bagSlots[playingHouse])
					bagSlots[playingHouse]++;
			lastBitValue = 0;
			// Goes from 7 down to 0. Flag 0 has no case, so it is never met here.
			for(int i = 8; --i >= 0;)
				if(!hasFlag(i)) {
					boolean met = false;
					switch(i) {
					case 1: // '\001'
						met = totalScore >= 100000;
						break;

					case 2: // '\002'
						met = totalScore >= 10000;
						break;

					case 3: // '\003'
						met = totalScore >= 400000;
						break;

					case 4: // '\004'
						met = countVisited() >= 36;
						break;

					case 5: // '\005'
						met = totalScore >= 700000;
						break;

					case 6: // '\006'
						int count = 0;
						for(int j = 0; j < 5; j++)
							if(hasPlayerFlag(j))
								count++;

						met = count >= 4;
						break;

					case 7: // '\007'
						met = blockedFlags;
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
		setBit(itemIndex2, 37);
	}

	private static final void initSeed() {
		randomSeed = clock.getTime() + 10796598;
		// enemyHealth falls in 2..5 if nextRandom is non-negative, and cursorDelay is then -8..-20.
		enemyHealth = nextRandom() % 4 + 2;
		cursorDelay = -4 * enemyHealth;
	}

	private static void drawHint(int px, int py, int type, int dir) {
		int dx = px - cameraX;
		int dy = (py - cameraY) - 32;
		// A hint is drawn only for points off screen. The 32 pixel vertical offset is applied
		// before the test.
		if(dx < 0 || dx > clipWidth || dy < 0 || dy > clipHeight) {
			int horiz = dx >= 0 ? dx <= clipWidth ? 0 : dx - clipWidth : -dx;
			int vert = dy >= 0 ? dy <= clipHeight ? 0 : dy - clipHeight : -dy;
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
				if(dy < boundMinX) {
					y = boundMinX;
					index = 0;
				} else {
					y = boundMaxX;
					index = 2;
				}
			} else
			if(dy >= boundMinX && dy <= boundMaxX) {
				y = dy;
				if(dx < boundMinY) {
					x = boundMinY;
					index = 1;
				} else {
					x = boundMaxY;
					index = 3;
				}
			} else {
				if(dy < boundMinX) {
					y = boundMinX;
					index = 4;
				} else {
					y = boundMaxX;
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

  // Keeps the first newly pressed direction while it stays held; returns 0 when no direction is held
  private static int resolveDirection(int keys) {
    // Runs at most twice when keys is non-zero: the second pass always finds a pressed bit because
    // keyCode was just cleared.
    do {
      int pressed = keys & ~previousKeys;
      previousKeys = keys;
      if (pressed != 0) {
        if ((pressed & 1) != 0) {
          heldDirection = 1;
        } else if ((pressed & 4) != 0) {
          heldDirection = 4;
        } else if ((pressed & 2) != 0) {
          heldDirection = 2;
        } else if ((pressed & 8) != 0) {
          heldDirection = 8;
        }
      }
      if ((keys & heldDirection) != 0) {
        return heldDirection;
      }
      // Reached only when the held keys no longer include the remembered direction; clearing
      // keyCode makes every still-held key count as newly pressed on the next pass, so the loop
      // picks a replacement among them in the order 1, 4, 2, 8 and returns 0 only once no key is
      // held.
      heldDirection = 0;
      previousKeys = 0;
    } while (keys != 0);
    return 0;
  }

  private static void loot(int unit, boolean dropAll) {
    int remaining = slotAux1[unit];
    if (dropAll) {
      // Counts down through zero inclusive, so dropAll spawns slotAux1[unit] + 1 loot items, e.g.
      // 3 remaining gives 4 drops, before the slot is released.
      while (remaining >= 0) {
        addLoot(-1, 206, 173, 100);
        remaining--;
      }
      freeSlot(unit);
      return;
    }
    addLoot(-1, 206, 173, 100);
    // Without dropAll one item drops per call; the slot is released on the call that finds the
    // counter already at zero.
    if (remaining == 0) {
      freeSlot(unit);
    } else {
      slotAux1[unit] = remaining - 1;
    }
  }

  private static int phaseValue() {
    return (houseIndex * 3) + houseMap;
  }

  private static void beginPlay(int unused) {
    if (canCollect) {
      treasureTaken = true;
      canCollect = false;
      setBitSet(511);
      awardLoot();
      queueEvent(2, 100);
      if (isStoryMode() && houseIndex == 4) {
        bonusActive = true;
        loadLevelMap();
        levelEndFrame = stateTicks;
        setUnitState(playerUnit, 0, 0);
        applySelection();
      }
    }
  }

  private static void awardLoot() {
    int bonus = decodeValue(11, phaseValue(), 1);
    magicCooldowns[7] = (magicCooldowns[7] + bonus);
    statusEffect[7] = (statusEffect[7] + 1);
    showPickupMessage(212 + phaseValue(), bonus);
  }

  // Checks whether the unit can see the player, looking along its facing direction
  private static boolean canMoveUnit(int unit) {
    if (godMode) {
      return false;
    }
    boolean suppressed = isStoryMode() ? stageEnded : challengeEnded;
    if (levelOver || suppressed) {
      return false;
    }
    if (isActiveUnitReady()) {
      switch (blinkPhase) {
      case 1:
      case 6:
        return false;
      default:
      }
    }
    int x = unitX[unit];
    int y = unitY[unit];
    int state = unitState[unit];
    int facing = getFacing(unit);
    short slot = guardSlot[unit];
    // Vision reaches 14 tiles once the unit is chasing (9), searching (10) or in state 6, or after
    // completion; otherwise 6 tiles.
    int range = !isObjectiveComplete() && state != 9 && state != 10 && state != 6 ? 6 : 14;
    boolean chasing = state == 9;
    int rangeFixed = fromBlock(range);
    int playerX = unitX[playerUnit];
    int playerY = unitY[playerUnit];
    int dx = x - playerX;
    int dy = y - playerY;
    if (noticeFrame > stateTicks) {
      int nearRange = fromBlock(12);
      if (absValue(dx) < nearRange && absValue(dy) < nearRange) {
        alertTimer[slot] = 16;
        if (fadeActive) {
          spawnLoot();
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
    int distance = (dx * fixedToBlock(dx)) + (dy * fixedToBlock(dy));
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
      int column = fixedToBlock(sampleX);
      int cell = (fixedToBlock(sampleY) * mapWidth) + column;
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
            blocksView = !testBit(openDoors, getCellIndex(tile));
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
    alertTimer[slot] = 16;
    eventDone = true;
    if (fadeActive) {
      spawnLoot();
    }
    return true;
  }

  private static void setUnitState(int unit, int state, int param) {
    unitState[unit] = state;
    slotAux1[unit] = stateTicks;
    slotAux2[unit] = param;
  }

  private static boolean canReach(int fromX, int fromY, int toX, int toY, int steps) {
    int col = fixedToBlock(fromX);
    int row = fixedToBlock(fromY);
    int targetCol = fixedToBlock(toX);
    int targetRow = fixedToBlock(toY);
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
        if (!testBit(openDoors, getCellIndex(tile))) {
          return false;
        }
        break;
      }
      steps--;
    }
    return false;
  }

  private static int randomize(int direction) {
    switch (randomInt(4)) {
    case 0:
      // With randomInt(4), a quarter of calls rotate one way, a quarter the other, and half keep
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
      alertTimer[i] = 0;
    }
  }

  private static void moveUnit(int unit, int speed) {
    int x = unitX[unit];
    int y = unitY[unit];
    short slot = guardSlot[unit];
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
            guardWalking[slot] = 0;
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
      if (state == 9 && (target = lastSighting[slot] & 0xFFFF) != guardPaths[pathBase]) {
        pathCheckUnit(unit, target >> 8, target & 255);
      }
      int index = pathStepIndex[slot];
      // An exhausted path ends state 11 by firing the trigger under the unit, and ends any other
      // state by switching to 10.
      if (index == -1) {
        if (state == 11) {
          setUnitState(unit, 0, 0);

          int col = fixedToBlock(x);
          int row = fixedToBlock(y);
          byte trigger = tileFlags[(row * mapWidth) + col];
          if (trigger > 0) {
            chooseDirection(unit, trigger);
            guardHome[slot] = col << 16 | row;
          }
        } else {
          setUnitState(unit, 10, 0);
        }
        return;
      }
      int waypoint = guardPaths[pathBase + index];
      int waypointCol = waypoint >> 8;
      int waypointRow = waypoint & 255;
      int col = fixedToBlock(x);
      int row = fixedToBlock(y);
      // Advances to the next waypoint once within one cell on both axes, before choosing the
      // direction.
      if (absValue(col - waypointCol) <= 1 && absValue(row - waypointRow) <= 1) {
        pathStepIndex[slot] = index - 1;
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
      if (isStoryMode() && isTutorial() && direction == 2) {
        direction = 1;
      }
      setFacing(unit, direction);
      int stepX = deltaX(direction) * speed;
      int stepY = deltaY(direction) * speed;
      int newX = stepX + x;
      int newY = stepY + y;
      unitX[unit] = newX;
      unitY[unit] = newY;
    } else {
      int direction = getFacing(unit);
      int stepX = deltaX(direction) * speed;
      int stepY = deltaY(direction) * speed;
      // Looks three steps ahead so a door is handled before the unit's centre reaches it.
      int aheadCol = fixedToBlock(x + stepX * 3);
      int aheadTile = tileGrid[(fixedToBlock(y + stepY * 3) * mapWidth) + aheadCol];
      if ((aheadTile & 3) == 3) {
        int door = getCellIndex(aheadTile);
        if (!testBit(openDoors, door)) {
          if (state == 11) {
            setUnitState(unit, 16, door);
            return;
          }
          setCellFlag(door);
        }
      }
      if (state == 11) {
        int behindCol = fixedToBlock(x - stepX * 3);
        int behindTile = tileGrid[(fixedToBlock(y - stepY * 3) * mapWidth) + behindCol];
        if ((behindTile & 3) == 3) {
          int door = getCellIndex(behindTile);
          int farCol = fixedToBlock(x - (stepX << 1));
          int farTile = tileGrid[(fixedToBlock(y - (stepY << 1)) * mapWidth) + farCol];
          if ((farTile & 3) != 3 && testBit(openDoors, door)) {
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
    short slot = guardSlot[unit];
    int playerX = unitX[playerUnit];
    int playerY = unitY[playerUnit];
    // Adding half a tile rounds the player's position to the nearest cell.
    int col = fixedToBlock(playerX + 32768);
    int row = fixedToBlock(playerY + 32768);
    setUnitState(unit, 9, 0);
    pathCheckUnit(unit, col, row);
    // No path found: fall back to state 10.
    if (pathStepIndex[slot] == -1) {
      setUnitState(unit, 10, 0);
    }
  }

  private static boolean canStep(int col, int row, int direction, int cost) {
    int nextCol = col + deltaX(direction);
    int nextRow = row + deltaY(direction);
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
    if (pathCosts[cell] <= cost) {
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

  // Searches a path from the unit to the target cell and stores it in pathQueue
  private static void pathCheckUnit(int unit, int targetCol, int targetRow) {
    short slot = guardSlot[unit];
    int goalCol = clamp(targetCol, 0, mapWidth - 1);
    int goalRow = clamp(targetRow, 0, mapHeight - 1);
    pathCol = goalCol;
    pathRow = goalRow;

    pathQueueHead = 0;
    pathQueueSize = 0;
    int nearCol = -1;
    int nearRow = -1;
    int col = fixedToBlock(unitX[unit]);
    int row = fixedToBlock(unitY[unit]);
    short cost = 0;
    // Resets 1600 cells, so the map is assumed to fit within 1600 cells.
    for (int cell = 1599; cell >= 0; cell--) {
      pathCosts[cell] = 32767;
    }
    pathCosts[row * mapWidth + col] = 0;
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
      // adjacent to it, or fails with pathStepIndex -1 if there was none.
      if (pathQueueSize == 0) {
        if (nearRow < 0) {
          pathStepCounts[slot] = 0;
          pathStepIndex[slot] = -1;
          return;
        }
        pathCol = nearCol;
        pathRow = nearRow;
        int flags = lastSighting[slot] >> 16;
        lastSighting[slot] = flags << 16 | nearCol << 8 | nearRow;
        break;
      }

      // Pops the lowest-priority entry from the head of the ring buffer.
      int head = pathQueueHead;
      int entry = pathQueue[head];
      pathQueueHead = (head + 1) % 128;
      pathQueueSize--;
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
        cost = pathCosts[row * mapWidth + col];
        continue;
      }
      pathCol = col;
      pathRow = row;
      int flags = lastSighting[slot] >> 16;
      lastSighting[slot] = flags << 16 | col << 8 | row;
      break;
    }

    // Walk back from the target along falling costs
    short pathSlot = guardSlot[unit];
    int startCol = fixedToBlock(unitX[unit]);
    int startRow = fixedToBlock(unitY[unit]);
    int stepCol = pathCol;
    int stepRow = pathRow;
    int writeIndex = pathSlot << 6;
    int length = 0;

    while (true) {
      // Paths are capped at 64 steps, matching the 64-entry block per slot addressed by slot << 6.
      if (length == 64) {
        pathStepCounts[pathSlot] = length;
        break;
      }
      // Steps are stored from the target backwards, so pathStepIndex starts at the last entry and
      // counts down toward the target.
      guardPaths[writeIndex++] = stepCol << 8 | stepRow;
      length++;
      int here = pathRow * mapWidth + pathCol;
      short best = pathCosts[here];

      short leftCost;
      if (pathCol > 0 && (leftCost = pathCosts[here - 1]) < best && isClearPath(pathCol, pathRow, pathCol - 1, pathRow)) {
        stepCol = pathCol - 1;
        stepRow = pathRow;
        best = leftCost;
      }

      short upCost;
      if (pathRow > 0 && (upCost = pathCosts[here - mapWidth]) < best && isClearPath(pathCol, pathRow, pathCol, pathRow - 1)) {
        stepCol = pathCol;
        stepRow = pathRow - 1;
        best = upCost;
      }

      short rightCost;
      if (pathCol < mapWidth - 1 && (rightCost = pathCosts[here + 1]) < best && isClearPath(pathCol, pathRow, pathCol + 1, pathRow)) {
        stepCol = pathCol + 1;
        stepRow = pathRow;
        best = rightCost;
      }

      if (pathRow < mapHeight - 1 && pathCosts[here + mapWidth] < best && isClearPath(pathCol, pathRow, pathCol, pathRow + 1)) {
        stepCol = pathCol;
        stepRow = pathRow + 1;
      }

      // Stops at the start cell, or when no neighbour has a lower cost.
      if (stepCol == startCol && stepRow == startRow || stepCol == pathCol && stepRow == pathRow) {
        pathStepCounts[pathSlot] = length;
        break;
      }

      pathCol = stepCol;
      pathRow = stepRow;
    }

    pathStepIndex[slot] = pathStepCounts[slot] - 1;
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
    pathCosts[cell] = (short) cost;

    // Priority adds twice the Manhattan distance to the goal; e.g. cost 5 at 3 columns and 1 row
    // away gives 5 + 8 = 13.
    int priority = cost + (absValue(pathRow - row) + absValue(pathCol - col) << 1);
    int head = pathQueueHead;
    int tail = (pathQueueHead + pathQueueSize) % 128;
    int index = head;
    int node = col << 24 | row << 16 | priority & 0xFFFF;
    if (pathQueueSize == 0) {
      pathQueueSize++;
      pathQueue[tail] = node;
      return;
    }
    do {
      int existing;
      // Inserts before the first entry with a higher priority, shifting the rest one place toward
      // the tail.
      if (priority < ((existing = pathQueue[index]) & 0xFFFF)) {
        int carried = node;
        int shift = index;
        while (true) {
          pathQueue[shift] = carried;
          if (shift == tail) {
            break;
          }
          carried = existing;
          shift = (shift + 1) % 128;
          existing = pathQueue[shift];
        }
        pathQueueSize++;
        return;
      }
    } while ((index = (index + 1) % 128) != tail);

    // A full queue drops a node that would go last.
    if (pathQueueSize == 128) {
      return;
    }
    pathQueue[tail] = node;
    pathQueueSize++;
  }

  private static String getText(int id) {
    return getString(id + 275);
  }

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
        if (isStoryMode()) {
            if (!isCellVisited(houseIndex, houseMap, item) && !isBitSet(item)) {
                return false;
            }
            return true;
        }
        return testBit(collectedFlags, item);
    }

    /**
     * Free mode ends when its time has run out; objective mode ends when progress reaches the target
     * exactly, which addLoot keeps from overshooting.
     */
    private static boolean isObjectiveComplete() {
        if (isStoryMode()) {
            if (levelTime == 0) {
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
        if (isStoryMode()) {
            // The value comes from row textId - 181 of table 14, so textId must be at least 181
            // here; 206 is read before being remapped to 173 for the message.
            int value = decodeValue(14, textId - 181, 0);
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
            magicCooldowns[category] += value;
            statusEffect[category] += amount;
            // bonusFactor drops linearly from 18350 at no pickups to 13107 at 200 (18350 -
            // 200*5243/200), and is pinned at 13107 after that.
            if (++pickupCount > 200) {
                bonusFactor = 13107;
            } else {
                bonusFactor = 18350 - pickupCount * 5243 / 200;
            }
            maze = 1;
            if (item >= 0) {
                setBitSet(item);
            }
        } else {
            maze = 1;
            int start = objectiveStart[objectiveIndex];
            int length = objectiveLength[objectiveIndex];
            if (textId >= start && textId < start + length) {
                // Progress is capped at the target, so an amount of 3 cannot push it past the
                // target and the equality test below still fires once.
                objectiveProgress = min(objectiveProgress + amount, objectiveTarget);
                messageTitle = getString(160 + objectiveIndex);
                messageTimer = 15;
                textBuffer.setLength(0);
                textBuffer.append(objectiveProgress);
                textBuffer.append('/');
                textBuffer.append(objectiveTarget);
                messageValue = textBuffer.toString();
                if (objectiveProgress == objectiveTarget) {
                    enqueueEvent((byte) 1, 131);
                    finishLevel();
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
        if (blinkPhase == 6 && isActiveUnitReady()) {
            issueOrder(2, 0);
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
        messageTitle = getString(textId);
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
            int tileX = fixedToBlock(x);
            int tileY = fixedToBlock(y);
            if (tileX < mapWidth && tileY < mapHeight) {
                int cell = tileY * mapWidth + tileX;
                int tile = tileGrid[cell];
                int shape = getCellKind(tile);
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
                if ((objectId = getCellIndex(tile)) > 0) {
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
                                        int newTile = setCellSubtype(setCellIndex(tile, 0), itemType);
                                        tileGrid[cell] = newTile;
                                        floodFillCells(tileX, tileY, true, true);
                                        collectItem(objectId, itemType - 1 + 110);
                                        pickRandom(false);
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
                                        int cleared = setCellIndex(tile, 0);
                                        int itemType = (cleared >> 11 & 0x1f) - 1 + 94;
                                        collectItem(objectId, itemType);
                                        pickRandom(false);
                                        // The frame is advanced past the item's size so the tile
                                        // shows as emptied.
                                        int newTile = setCellGroup(cleared, keyToDirection(itemType) + 1);
                                        tileGrid[cell] = newTile;
                                        floodFillCells(tileX, tileY, true, true);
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
                                    // durations 0..3, the other kind 3 slots using durations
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
                                                addLoot(item, 207 + houseIndex, 178, durations[valueIndex]);
                                            }
                                        }
                                        // Neighbouring tiles are redrawn too, as the container
                                        // spans more than one tile.
                                        floodFillCells(tileX, tileY, true, true);
                                        floodFillCells(tileX - 1, tileY, true, true);
                                        floodFillCells(tileX + 1, tileY, true, true);
                                    }
                                    // The slot is picked from where the probe sits along the tile:
                                    // hash in 0..31 is shifted by 4 either way and scaled to a
                                    // slot, e.g. hash 20 with 4 slots gives offsets 16 and 24, so
                                    // slots 2 and 3.
                                    int hash = fixedToPixel(x) % 32;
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
                                            addLoot(item, 207 + houseIndex, 178, durations[valueIndex]);
                                            floodFillCells(tileX, tileY, true, true);
                                            if (slots == 4) {
                                                floodFillCells(tileX + 1, tileY, true, true);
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
        int startX = fixedToBlock(unitX[entity]);
        int startY = fixedToBlock(unitY[entity]);
        int index = 0;
        while (index < count) {
            int direction = directionBuffer[index];
            int cellX = startX;
            int cellY = startY;
            int dx = deltaX(direction);
            int dy = deltaY(direction);
            boolean open = true;
            for (int steps = 5; open && steps > 0; steps--) {
                cellX += dx;
                cellY += dy;
                if (!inBounds(cellX, cellY)) {
                    break;
                }
                int cell = cellY * mapWidth + cellX;
                if (tileFlags[cell] != 0) {
                    break;
                }
                int tile = tileGrid[cell];
                if ((tile & 3) == 3) {
                    int doorId = getCellIndex(tile);
                    if (!testBit(openDoors, doorId)) {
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
        int oldX = unitX[entity];
        int oldY = unitY[entity];
        int newX = oldX + dx;
        int newY = oldY + dy;
        // 16384 is a quarter tile, giving a box half a tile on each side.
        int left = newX - 16384;
        int top = newY - 16384;
        int right = newX + 16384;
        int bottom = newY + 16384;
        int rightTile = fixedToBlock(right);
        int bottomTile = fixedToBlock(bottom);
        byte kind = unitTypes[entity];
        if (left >= 0 && top >= 0 && rightTile < mapWidth && bottomTile < mapHeight) {
            boolean hit = false;
            int topTile = fixedToBlock(top);
            int leftTile = fixedToBlock(left);
            for (int row = topTile; row <= bottomTile; row++) {
                int cell = row * mapWidth + leftTile;
                int column = leftTile;
                while (column <= rightTile) {
                    int tile = tileGrid[cell];
                    int shape;
                    if (kind == 2) {
                        int rawShape;
                        // Kind 2 treats raw shape 5 as a full block, while other kinds use
                        // getCellKind.
                        shape = (rawShape = tile >> 16 & 7) == 5 ? 4 : rawShape;
                    } else {
                        shape = getCellKind(tile);
                    }
                    int minX = 0;
                    int minY = 0;
                    int maxX = 0;
                    int maxY = 0;
                    switch (shape) {
                        case 1:
                            minX = fromBlock(column);
                            minY = fromBlock(row);
                            maxX = fromBlock(column + 1);
                            // 21845 is one third of a tile, so shape 1 is the top third, shape 2
                            // the left two thirds and shape 3 the right two thirds.
                            maxY = fromBlock(row) + 21845;
                            break;
                        case 2:
                            minX = fromBlock(column);
                            minY = fromBlock(row);
                            maxX = fromBlock(column) + 43690;
                            maxY = fromBlock(row + 1);
                            break;
                        case 3:
                            minX = fromBlock(column) + 21845;
                            minY = fromBlock(row);
                            maxX = fromBlock(column + 1);
                            maxY = fromBlock(row + 1);
                            break;
                        case 4:
                            minX = fromBlock(column);
                            minY = fromBlock(row);
                            maxX = fromBlock(column + 1);
                            maxY = fromBlock(row + 1);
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
                                                    if ((objectId = getCellIndex(tile)) > 0 && !pathFound && !isMoveState()) {
                                                        int required = 0;
                                                        int itemType;
                                                        // Item types 73..84 need three touches on the same
                                                        // cell before pickup; touching a new cell restarts
                                                        // the count and blocks.
                                                        if ((itemType = (tile >> 6 & 0x1f) + 73 - 1) >= 73 && itemType <= 84) {
                                                            required = 3;
                                                        }
                                                        if (itemDuration != cell && required > 0) {
                                                            itemDuration = cell;
                                                            effectDuration = 0;
                                                            blocking = true;
                                                            break;
                                                        }
                                                        if (++effectDuration >= required && isMoveAllowed()) {
                                                            placeTile(cell, tile, objectId);
                                                            itemDuration = -1;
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
                                                    if (isMoveAllowed() && (tile >> 6 & 0x1f) + 36 == 59) {
                                                        int cellX = cell % mapWidth;
                                                        int cellY = cell / mapWidth;
                                                        int objectId = getCellIndex(tile);
                                                        int newTile = setCellSubtype(tile, 26);
                                                        tileGrid[cell] = newTile;
                                                        addLoot(objectId, 206, 173, 2000);
                                                        floodFillCells(cellX, cellY, true, true);
                                                    }
                                                    blocking = true;
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    int objectId;
                                                    boolean exitDoor = isExitDoor(objectId = getCellIndex(tile));
                                                    // Doors other than exit doors open on the third tick
                                                    // of pushing; until then the player stops and
                                                    // blocking is set.
                                                    if (pushFrames != 3 && !exitDoor) {
                                                        pushedThisFrame = true;
                                                        unitState[entity] = 0;
                                                        blocking = true;
                                                        break;
                                                    }
                                                    if (exitDoor) {
                                                        if (blinkPhase == 7) {
                                                            endTurn();
                                                            setCellFlag(objectId);
                                                            blocking = false;
                                                            break;
                                                        }
                                                        // In the tutorial the exit stays shut until progress
                                                        // 5, and in mission 1 it is blocked once the stage
                                                        // is complete.
                                                        if (isTutorial() && tutorialProgress < 5 || blinkPhase == 1 && isActiveUnitReady()) {
                                                            blocking = true;
                                                            break;
                                                        }
                                                        replayIndex = objectId;
                                                        endTurn();
                                                        keysPressed = 0L;
                                                        // exitTargets holds 0-based targets, so the next
                                                        // level is one higher.
                                                        nextLevel = exitTargets[replayIndex] + 1;
                                                        transitionStep = 0;
                                                        transitionTimer = 0;
                                                        clearKeys();
                                                        keysPressed = 0L;
                                                        finishLevel();
                                                        blocking = true;
                                                        break;
                                                    }
                                                    // Inner doors in the tutorial stay closed until
                                                    // progress 16.
                                                    if (isTutorial() && tutorialProgress < 16) {
                                                        blocking = true;
                                                        break;
                                                    }
                                                    setCellFlag(objectId);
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
                                    unitState[entity] = 0;
                                    decelSteps = 0;
                                    break;
                                case 1:
                                    if (!hit) {
                                        if ((tile & 3) == 3) {
                                            // Non-player kind 1 reacts to any door tile it touches
                                            // by entering state 3 with the door's id.
                                            setUnitState(entity, 3, getCellIndex(tile));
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
            unitX[entity] = newX;
            unitY[entity] = newY;
            return hit;
        }
        // Off-map moves are applied only for the player; other kinds stay put but still report a
        // hit.
        if (kind == 0) {
            unitX[entity] = newX;
            unitY[entity] = newY;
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
        int current = getFacing(entity);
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
            setFacing(entity, oppositeDir(current));
            return;
        }
        int pick = randomInt(count);
        switch (mode + 139 - 1) {
            case 139:
                setUnitState(entity, 6, directionBuffer[pick]);
                return;
            case 140:
                // Mode 140 only starts state 5 while time remains; afterwards it just turns.
                if (levelTime > 0) {
                    setUnitState(entity, 5, directionBuffer[pick]);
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
            setFacing(entity, oppositeDir(current));
            return;
        }
        // pick was chosen before the second filter, so it indexes the buffer as it now stands.
        setFacing(entity, directionBuffer[pick]);
    }

    private static void showMessage(String s, String ex, int frame) {
        drawBackground(frame);
        if (s != null) {
            drawHint(s);
        }
        int m = loadCounts[1];

        int max;
        // With no total known both counts become 1, a full bar and no division by zero. A pending
        // fade forces 0 of 8 instead.
        if ((max = loadCounts[0]) == 0)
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
            pushClip(ScreenLayout.optionsHeaderInnerX, ScreenLayout.menuHeadingY - ScreenLayout.menuHeadingHeight, ScreenLayout.optionsHeaderInnerWidth, ScreenLayout.menuHeadingHeight << 1);
            drawText(1, ex, 3);
            popClip();
        }
        // The bar grows over time from one eighth of the width to full over 1000 ms, but is capped
        // by the real load fraction, so it never runs ahead of the loading.
        int x = (clipWidth >> 3) + ((clipWidth - (clipWidth >> 3)) * getElapsedTime()) / 1000;
        long startOffset;
        pushClip(startOffset = ScreenLayout.menuLabelBounds, 0, 0);
        x = min(x, (clipWidth >> 3) + ((clipWidth - (clipWidth >> 3)) * m) / max);
        drawBar(3);
        pushClip(0, 0, x, clipHeight);
        drawBar(2);
        popClip();
        popClip();

    }

    private static void beginDragLeft() {
        pageSlideDirection = -1;
        pageSlideStart = clock.getTime();

        // Leaves houseIndex alone unless it is 4 while level 4 is not available, in which case it
        // falls back to 0.
        if ((isStoryMode() && hasSlot(4)) || houseIndex != 4)
        {
            return;
        }
        houseIndex = 0;
    }

    private static void beginDragRight() {
        pageSlideDirection = 1;
        pageSlideStart = clock.getTime();
        previousHouse = houseIndex;
    }

    private static void markDragPositive() {
        pageSlideDirection = 1;
    }

    private static void markDragNegative() {
        pageSlideDirection = -1;
    }

    private static void releaseDrag() {
        boolean flag = false;
        blinkCount = 0;
        int ms = 0;
        // A drag longer than 1000 ms counts as finished: the position advances by one full step
        // and the target settles on it. Otherwise the target is interpolated by easeTravel.
        if ((ms = clock.getTime() - pageSlideStart) > 1000)
        {
            nextScreen = 66;
            if (pageSlideDirection == 1)
            {
                flag = true;
            }
            pageSlideBase += travelDistance * pageSlideDirection;
            pageSlideDirection = 0;
            selection = pageSlideBase;
            if (!flag)
            {
                drawSpinnerFrame(false, false, false);
                drawReelGrid(false, false);
                return;
            } else
            {
                drawMenuBackground();
                return;
            }
        } else
        {
            selection = pageSlideBase + easeTravel(ms) * pageSlideDirection;
            drawSpinnerFrame(true, false, false);
            if (pageSlideDirection == -1)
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
        if (stopOnEdge > 1000)
        {
            nextScreen = 66;
            pageSlideBase += travelDistance * pageSlideDirection;
            pageSlideDirection = 0;
            selection = pageSlideBase;
            if (flag)
            {
                drawSpinnerFrame(false, false, false);
                drawReelGrid(false, false);
                return;
            }
            if (flag1)
            {
                drawMenuBackground();
                drawLogo(0);
            }
            drawTitleScreen(false);
            return;
        }
        selection = pageSlideBase + easeTravel(stopOnEdge) * pageSlideDirection;
        if (flag1)
        {
            drawSpinnerFrame(false, false, flag);
            drawReelGrid(!flag, true);
            drawLogo(selection - pageSlideBase);
        } else
        {
            drawSpinnerFrame(false, true, flag);
            drawReelGrid(!flag, true);
        }
    }

    private static void resetMenu() {
        drawMenuBackground();
        drawLogo(0);
        drawDialogFrame(false);
        drawMenuScreen(0L, 0L, 0L, 0, 0, false, false);
        drawSoftKeyLabels(false);
    }

    private static void resetWith(boolean flag) {
        drawTitleScreen(false);
        drawDialogFrame(flag);
        drawMenuScreen(0L, 0L, 0L, 0, 0, false, false);
        drawSoftKeyLabels(false);
    }

    private static void drawOptionsMenu() {
        drawTitleScreen(false);
        if ((availableMask & 1) != 0)
        {
            // x & -x isolates the lowest set bit; the index of (bit - 1) is that bit's position
            // and picks the matching label strings.
            int lowBitFinder = lastBitValue & -lastBitValue;
            int verticalAlign = 0;
            if (lowBitFinder != 0)
            {
                verticalAlign = countBits(lowBitFinder - 1);
            }
            int middleCenterPointX = clipWidth >> 1;
            int middleCenterPointY = clipHeight >> 1;
            drawMessage(getString(291), 1, 3);
            drawHero(-1, clipWidth >> 1, (clipHeight >> 1) + 16, verticalAlign);
            drawString(0, getString(verticalAlign + 275), middleCenterPointX, middleCenterPointY - 21, 33);
            drawString(1, getString(verticalAlign + 283), middleCenterPointX, middleCenterPointY + 21, 17);
        }

        drawSoftKeyLabels(false);
    }

    private static void drawResultsScreen() {
        int frameHeight = getFontHeight(0);
        drawBackground(4);
        int a = getElapsedTime();
        Graphics g = screenGraphics;
        if (a <= 2500)
        {
            if (introShown)
            {
                introShown = false;
                applySelection();
            }
            // cellScale and callbackId hold the total and current tick counts of the 2500 ms
            // intro, for the sprite drawn next.
            cellScale = 2500 / frameBudget;
            callbackId = a / frameBudget;
            drawLabel(g, 229, clipWidth >> 1, (clipHeight >> 1) - (frameHeight >> 1));
        } else
        {
            int rating = findSlot(totalScore);
            int cursorY = clipHeight >> 1;
            int cursorX = clipWidth >> 1;
            int ratingTemp = rating;
            int unlockedTemp = shieldStr;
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
            for (int currentLine = 0; currentLine < 5; currentLine++)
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
                flag1 = (a < 1000 | currentLine != ratingTemp);
                textBuffer.setLength(0);
                textBuffer.append(getString(246 + currentLine));
                // Ranks below the unlocked count that are not yet passed are masked with '?' but
                // keep their spaces, so the line keeps its shape.
                if (currentLine < unlockedTemp && (currentLine < ratingTemp || a < 1000))
                {
                    for (int l1 = 0; l1 < textBuffer.length(); l1++)
                    {
                        if (textBuffer.charAt(l1) != ' ')
                        {
                            textBuffer.setCharAt(l1, '?');
                        }
                    }
                }
                drawString(flag1 ? 1 : 0, textBuffer.toString(), cursorX, currentY, 3);
                currentY += frameHeight;
            }

            // introShown ensures applySelection runs once when the other ranks vanish and once
            // more on the next intro pass.
            if (a > animtime + 200 + 1000 + 2000 && !introShown)
            {
                introShown = true;
                applySelection();
            }
        }

        drawSoftKeyLabels(false);
    }

    private static void drawScoreBoard(boolean flag) {
        int currentFrameHeight = (clipHeight >> 1) - getFontHeight(0);
        int elapsedTime;
        if ((elapsedTime = getElapsedTime()) > 1200 && !flag)
        {
            nextScreen = 66;
        }

        drawBackground(4);
        int difference;
        // The plain, unanimated label is used when the level is 1 (there is no previous value to
        // roll from), when flag forces it, or once the 1200 ms animation is over.
        if ((difference = chapter) == 1 || flag || elapsedTime > 1200)
        {
            drawString(0, getString(254) + " " + difference, clipWidth >> 1, currentFrameHeight, 17);
            return;
        }
        int scoreBeforeUpdate = difference - 1;
        String animatedString = getString(254) + " ";
        int scoreBeforeUpdateWidth = textWidth(0, animatedString + scoreBeforeUpdate);
        int animateFrameWidth = textWidth(0, animatedString + difference);
        int frameWidth;
        if (elapsedTime < 0)
        {
            frameWidth = scoreBeforeUpdateWidth;
        } else if (elapsedTime > 250)
        {
            frameWidth = animateFrameWidth;
        } else
        {
            // Eases the width from the old label to the new over the first 250 ms: (elapsedTime <<
            // 7) / 250 maps 0..250 ms onto 0..128, the quarter-wave range of sin, so e.g. at
            // 125 ms the angle is 64.
            frameWidth = scoreBeforeUpdateWidth + sin((elapsedTime << 7) / 250, animateFrameWidth - scoreBeforeUpdateWidth);
        }
        int scoreBeforeUpdateWidthHalf = frameWidth >> 1;
        int right = (clipWidth >> 1) + (frameWidth - scoreBeforeUpdateWidthHalf);
        saveClip(screenGraphics);
        setClipRect(screenGraphics, 0, currentFrameHeight, clipWidth, getFontHeight(0));
        // The shown value only changes after 650 ms, when every rolling digit has finished moving.
        int shownScore = scoreBeforeUpdate;
        if (elapsedTime > 650)
        {
            shownScore = difference;
        }
        int newDigits[] = digitsOf(shownScore, 10);

        if (elapsedTime > 200 && elapsedTime < 650)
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
                    int partLimit = 450;
                    int partOfPart = part << 9;
                    int ratio = partOfPart / partLimit;
                    if (l1 > 0)
                    {
                        // Staggers the digits: each higher position starts later by 256 / l1, so
                        // the lowest digit leads and the topmost starts last.
                        ratio -= (k4 << 8) / l1;
                    }
                    ratio = clamp(ratio, 0, 256);
                    textOffsetY = currentFrameHeight + ((ratio * getFontHeight(0)) / 256);
                }
                if (newDigits[k4] > -1)
                {
                    drawString(0, Integer.toString(newDigits[k4]), right, textOffsetY, 24);

                }
                // Text is drawn right-aligned, so the returned width is subtracted to step left to
                // the next more significant digit; digitSpacing then adjusts the spacing.
                right -= drawString(0, Integer.toString(currentDigits[k4]), right, textOffsetY - getFontHeight(0), 24);
                right += digitSpacing;
            }

        } else
        {
            for (int scorePrintableWidth = 0; scorePrintableWidth < 10; scorePrintableWidth++)
            {
                if (newDigits[scorePrintableWidth] == -1)
                {
                    continue;
                }
                right -= drawString(0, Integer.toString(newDigits[scorePrintableWidth]), right, currentFrameHeight, 24);
                right += digitSpacing;
            }

        }
        restoreClip(screenGraphics);
        scoreBeforeUpdateWidthHalf = (clipWidth >> 1) - scoreBeforeUpdateWidthHalf;
        drawString(0, getString(254), scoreBeforeUpdateWidthHalf, currentFrameHeight, 20);

    }

    private static void updateSpinner() {
        int p;
        int elapsedTime;
        if (pageSlideDirection == 0)
        {
            selection = pageSlideBase;
            drawSpinnerFrame(false, false, false);
            drawHousePanel();
        } else
        {
            if ((elapsedTime = clock.getTime() - pageSlideStart) > 1000)
            {
                pageSlideBase += travelDistance * pageSlideDirection;
                pageSlideDirection = 0;
                selection = pageSlideBase;
                applySelection();

            } else
            {
                selection = pageSlideBase + easeTravel(elapsedTime) * pageSlideDirection;
            }
            drawSpinnerFrame(false, false, false);
        }
        drawReelGrid(true, false);
        drawReelGrid(false, false);
        if (pageSlideDirection == 0)
        {
            long leftOffset, rightOffset;
            pushClip(leftOffset = ScreenLayout.menuDialogLeftArrowBounds, 0, 0);
            drawWipe(8);
            popClip();
            pushClip(rightOffset = ScreenLayout.menuDialogRightArrowBounds, 0, 0);
            drawWipe(2);
            popClip();
            if ((p = deltaX(getKeyMask(0))) != 0)
            {
                // Input and drag run in opposite directions, so pressing one way slides the reel
                // the other way. previousHouse keeps the old house for the outgoing reel.
                pageSlideDirection = -p;
                pageSlideStart = clock.getTime();
                previousHouse = houseIndex;
                if (!hasSlot(4))
                {
                    p = -pageSlideDirection;
                    int levelTemp;
                    if (isStoryMode())
                    {
                        levelTemp = houseIndex;
                        // Steps to the next level, wrapping, until hasSlot accepts one. If no
                        // level in 0..4 passes hasSlot this never ends. Adding 5 (or 4) before %
                        // keeps the result non-negative when p is -1.
                        do
                        {
                            levelTemp = (levelTemp + p + 5) % 5;
                        } while (!hasSlot(levelTemp));
                    } else
                    {
                        levelTemp = (houseIndex + p + 4) % 4;
                    }
                    houseIndex = levelTemp;
                }
                clearKeys();
                keysHeld = 0L;
                applySelection();
                applySelection();
                markDirty(true);
            }
        }
        drawSoftKeyLabels(false);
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
        updateCamera();
        fillClip(0x142229);
        applyScroll(0, 8);
        drawBackLayer();
        drawParticles();
        applyScroll(0, 6);
        drawFrameAt(g, 32, 19, (clipHeight - 123));
        if (screenId == 78)
        {
            drawBackgroundAnim(g);
        }
        applyScroll(10, 1);
        drawFrontLayer();
        if (flag1)
        {
            applyScroll(0, 1);
            int k = selection - pageSlideBase;
            if (!flag2)
            {
                k -= pageSlideDirection * travelDistance;
            }
            drawTitlePages(k);
        }
        applyScroll(0, 0);
    }

    private static void drawReelGrid(boolean flag, boolean flag1) {
        Graphics g = screenGraphics;
        // A fixed seed makes every call draw the same pseudo-random layout, so the grid does not
        // flicker between frames.
        random.setSeed(0L);
        int spriteReferenceOffset = 0;
        int currentItem = houseIndex;
        int currentLevelItemCount = getFlagCost(houseIndex);
        if (pageSlideDirection != 0)
        {
            if (flag)
            {
                if (!flag1)
                {
                    currentItem = previousHouse;
                    currentLevelItemCount = getFlagCost(previousHouse);
                }
                spriteReferenceOffset = selection - pageSlideBase;
            } else
            {
                // The panel not being dragged is drawn one full step behind the moving one, so the
                // two slide in together.
                spriteReferenceOffset = selection - pageSlideBase - pageSlideDirection * travelDistance;
            }
        }

        if (screenId == 69 && getElapsedTime() > 1000)
        {
            currentLevelItemCount = fadeTarget;
        }
        int top = touchX << 2;
        pushClip(ScreenLayout.menuDialogImageBounds, spriteReferenceOffset, top);
        int frameHeight = 30;
        int spriteRowOffset = clipWidth - 47;

        for (int currentRow = 0; currentRow < clipHeight; currentRow += 9)
        {
            drawFrame(g, 21, 0, currentRow, 0);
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
                    drawFrame(g, 25, clipWidth >> 1, clipHeight, currentItem);
                } else {
                    int spriteRowMaskNum;
                    int spriteRowMaskSize;
                    int spriteRowMask;
                    spriteRowMask = sparkleTime(spriteOffset++, currentItem, currentLevelItemCount);
                    spriteRowMaskSize = 24;

                    // A value of -1 means an empty cell; it is drawn with frame 0 of sprite 23
                    // instead of sprite 24.
                    if (spriteRowMask == -1)
                    {
                        spriteRowMask = 0;
                        spriteRowMaskSize = 23;
                    }
                    drawFrame(g, spriteRowMaskSize, spriteX + labelPadding, right + 7, spriteRowMask);
                    spriteRowMaskNum = sparkleTime(spriteOffset++, currentItem, currentLevelItemCount);
                    spriteRowMaskSize = 24;
                    if (spriteRowMaskNum == -1)
                    {
                        spriteRowMaskNum = 0;
                        spriteRowMaskSize = 23;
                    }
                    drawFrame(g, spriteRowMaskSize, spriteX + frameHeight - labelPadding - 7, right + 7, spriteRowMaskNum);
                }
                spriteX += frameHeight;
                j++;
            }

            i++;
            right += frameHeight;
        }

        popClip();
        pushClip(ScreenLayout.menuDialogImageBounds, spriteReferenceOffset, top);
        drawFrame(g, 22, clipWidth >> 1, clipHeight, currentItem);
        popClip();
    }

    private static void drawHousePanel() {
        Graphics g = screenGraphics;
        int themeIndex = decodeValue(12, houseIndex, 0);
        String levelLabel = getString(236 + houseIndex);
        long labelOffset, spriteOffset;
        pushClip(labelOffset = ScreenLayout.menuDialogTitleBounds, 0, 0);
        drawText(1, getString(241 + themeIndex), 6);
        popClip();
        pushClip(spriteOffset = ScreenLayout.menuDialogHeaderBounds, 0, 0);
        drawText(1, levelLabel, 6);
        popClip();
        pushClip(spriteOffset = ScreenLayout.menuDialogLabelBounds, 0, 0);
        int lead = hasPlayerFlag(houseIndex) ? 0 : levelTimes[houseIndex];
        int extra = hasPlayerFlag(houseIndex) ? 0 : decodeValue(12, houseIndex, 1) / 18;
        if (screenId == 69)
        {
            // The bar drains by the bonus amount, or by the whole remaining lead when the bonus
            // covers it or the row is complete, linearly over 1500 ms.
            int fillAmount = lead - bonusSum <= 0 || isRowComplete(houseIndex)
                    ? lead + extra
                    : bonusSum;
            int elapsedTime;
            if ((elapsedTime = getElapsedTime()) < 1500)
            {
                lead -= (elapsedTime * fillAmount) / 1500;
            } else
            {
                lead -= fillAmount;
            }
        }
        int width = decodeValue(12, houseIndex, 1) + extra;
        lead += extra;
        if (isStoryMode())
        {
            if (lead < 0)
            {
                lead = 0;
            }
            // Maps lead to a 79-pixel bar. width must be non-zero. Lead 50 of width 100 gives 39
            // pixels.
            int fillWidth = (lead * 79) / width;
            pushClip(0, 0, fillWidth, clipHeight);
            int i1 = 0;
            while (i1 < fillWidth)
            {
                drawFrame(g, 36, i1, 0, 0);
                i1 += 15;
                i1++;
            }
            popClip();
            if (fillWidth < 79)
            {
                // Walks back to the last tile start and offsets by the fill, so the empty tiles
                // continue the same 16-pixel grid as the filled ones.
                i1 -= 15;
                i1--;
                i1 -= fillWidth;
                pushClip(fillWidth, 0, 79 - fillWidth, clipHeight);
                for (; i1 < clipWidth; )
                {
                    drawFrame(g, 36, i1, 0, 1);
                    i1 += 15;
                    i1++;
                }

                popClip();
            }
        }
        popClip();

    }

    /**
     * Gives the index of the lowest bit set in bagCapacity but not yet in enemyHp, or -1 when none
     * is left.
     */
    private static int lowestSetBitIndex()
    {
        int lowF;
        int lowG;
        if ((lowF = bagCapacity & ~enemyHp) != 0
                && (lowG = lowF & -lowF) != 0)
        {
            return countBits(lowG - 1);
        } else
        {
            return -1;
        }
    }

    private static void selectBit ()
    {
        int k1 = lowestSetBitIndex();
        // With no bit left, k1 is -1, and 1 << -1 sets bit 31.
        enemyHp |= 1 << k1;
    }

    private static void enterScreen() {
        touchX = scrollX;
        if (frameImage(31, 0) != null)
        {
            drawBackground(4);
        } else
        {
            drawBackground(0);
        }
        drawLogoBounce();
    }

    private static void drawBackgroundAnim(Graphics g) {
        int i = getElapsedTime() >> 3;
        // reseeding per burst keeps each burst's position stable across frames
        int j = (i >> 8) + 14050;
        randomSeed = j;
        // k is the burst's progress, 0..2040, minus a random delay of up to 1023, so bursts start
        // at staggered times and only draw while progress is 1..1024.
        int k = ((i & 0xff) << 3) - ((nextRandom() >> 3) & 0x3ff);
        int col;
        if ((col = k) > 0 && col <= 1024)
        {
            // Keeps the burst centre at least 32 pixels in from the sides and within the upper
            // half of the screen. This requires a width above 64 and a half-height above 64, or
            // the modulus is zero or negative.
            int i1 = (nextRandom() >> 3) % (clipWidth - 64) + 32;
            int j1 = (nextRandom() >> 3) % ((clipHeight >> 1) - 64) + 32;
            int k1 = (nextRandom() >> 4) & 3;
            if (col < 256)
            {
                drawFade(g, col, palette[k1]);
            }
            drawSparkles(g, i1, j1, 64, k1, col);
        }
        // The second burst stream is shifted by half a burst period and seeded from another base,
        // so it overlaps the first instead of repeating it.
        i += 128;
        j = (i >> 8) + 1159772;
        randomSeed = j;
        k = ((i & 0xff) << 3) - ((nextRandom() >> 3) & 0x3ff);
        if ((col = k) > 0 && col <= 1024)
        {
            int l1 = (nextRandom() >> 3) % (clipWidth - 64) + 32;
            int i2 = (nextRandom() >> 3) % ((clipHeight >> 1) - 64) + 32;
            int j2 = (nextRandom() >> 4) & 3;
            if (col < 256)
            {
                drawFade(g, col, palette[j2]);
            }
            drawSparkles(g, l1, i2, 64, j2, col);
        }
    }

    private static void drawFade(Graphics g, int i, int j) {
        // The alpha rises to 128 and falls back to 0 over col 0..256, e.g. col 200 gives alpha 56,
        // so the flash peaks in mid-fade.
        boolean flag = i > 128;
        int a = i;
        if (flag)
        {
            a = 256 - i;
        }
        applyColor(g, j | a << 24);
        fillRoundedBox(g, 0, 0, clipWidth, clipHeight);
    }

    private static void drawSparkles(Graphics g, int i, int j, int k, int l, int a) {
        if (a < 256)
        {
            // The central glow shrinks as a grows: diameter 1..65 and alpha 119..238. At a = 0 it
            // is 65 pixels across at alpha 238.
            int starSizeMod = 256 - a;
            int aphot = starSizeMod << 6;
            aphot /= 256;
            aphot++;
            int aphotSaeMod = 119;
            aphotSaeMod *= starSizeMod;
            aphotSaeMod /= 256;
            aphotSaeMod += 119;
            applyColor(g, aphotSaeMod << 24 | 0xffffff);
            g.fillArc(i - (aphot >> 1),
                    j - (aphot >> 1),
                    aphot,
                    aphot,
                    0,
                    360);
        }

        for (int star = 7; star >= 0; star--)
        {
            int phase;
            // Each star gets a random phase lead of 0..127; stars outside the 1..767 window skip
            // their angle draw, so the seed is stirred by hand to keep later stars varied.
            if ((phase = a + (nextRandom() & 0x7f)) > 0 && phase < 768)
            {
                int angle = nextRandom() >> 4;
                // Stars fly outward along a sine ease to at most 64 pixels while drifting down by
                // up to 32 pixels as a reaches 768.
                int gamma = sin(min((phase << 7) / 768, 128), 64);
                int k2 = sin(angle, gamma) + i;
                int l2 = cos(angle, gamma) + j + (a << 5) / 768;
                drawFrame(g, 43, k2, l2, l);
            } else
            {
                randomSeed = randomSeed + 138805 ^ 0x36728ae2;
            }
        }
    }

    private static void showIntro() {
        updateIntroScroll(true, 5);
        applyScroll(0, 8);
        drawReelGrid(false, false);
        applyScroll(0, 0);
    }

    private static boolean showSplash(int frameTime, int elapsedTime) {
        long startOffset;
        splashTicks++;
        pushClip(startOffset = ScreenLayout.menuScreenBounds, 0, 0);
        touchX = scrollX;
        updateCamera();
        if (splashTicks > 16 && frameImage(31, 0) != null)
        {
            drawBackground(4);
        } else
        {
            drawBackground(0);
        }
        if (elapsedTime > 300)
        {
            screenGraphics.drawImage(splashImage, clipWidth / 2, clipHeight / 2, 3);
        }
        drawSoftKeyLabels(false);
        popClip();
        // The splash is done after 2000 ms; the logo appears only after 300 ms.
        if (elapsedTime >= 2000)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void drawLogoBounce() {
        // The logo is lifted by how far drawY has moved since the screen was entered.
        int offset = scrollX - touchX;
        screenGraphics.drawImage(splashImage, clipWidth / 2, clipHeight / 2 - offset, 3);
    }

    private static void requestFade() {
        fadeRequested = true;
    }

    static void changeScreen(int screen, boolean flag) {
        enterScene(screen, false);
    }

	// Box of a list entry for the given list style; the low 16 bits of the result hold its height.
	private static long itemLayout(int style, boolean wide) {
		long layout = 0L;
		if (wide) {
			switch (style) {
			case 0:
				layout = ScreenLayout.sceneTextLinesBounds;
				break;
			case 1:
				layout = ScreenLayout.optionsTallRowBounds;
				break;
			case 2:
				layout = ScreenLayout.optionsTallRowBounds;
				break;
			case 3:
				layout = ScreenLayout.optionsLowerTallRowBounds;
				break;
			default:
				break;
			}
		} else {
			switch (style) {
			case 0:
				layout = ScreenLayout.sceneTextLineBounds;
				break;
			case 1:
				layout = ScreenLayout.optionsRowBounds;
				break;
			case 2:
				layout = ScreenLayout.optionsRowBounds;
				break;
			case 3:
				layout = ScreenLayout.optionsLowerRowBounds;
				break;
			default:
				break;
			}
		}
		int x = unpackX(layout);
		int y = unpackY(layout);
		int width = unpackWidth(layout);
		// The stored height is raised to at least one line of the normal font, so an entry is
		// never shorter than its text.
		return packRect(x, y, width, max((int) layout & 0xffff, getFontHeight(fontFor(false))));
	}

	private static long itemTextLayout(int style, boolean wide) {
		long layout = 0L;
		if (wide) {
			switch (style) {
			case 0:
				layout = ScreenLayout.sceneTextLinesBounds;
				break;
			case 1:
				layout = ScreenLayout.optionsTallRowLabelBounds;
				break;
			case 2:
				layout = ScreenLayout.optionsTallRowLabelBounds;
				break;
			case 3:
				layout = ScreenLayout.optionsLowerTallRowLabelBounds;
				break;
			default:
				break;
			}
		} else {
			switch (style) {
			case 0:
				layout = ScreenLayout.sceneTextLineBounds;
				break;
			case 1:
				layout = ScreenLayout.optionsRowLabelBounds;
				break;
			case 2:
				layout = ScreenLayout.optionsRowLabelBounds;
				break;
			case 3:
				layout = ScreenLayout.optionsLowerRowLabelBounds;
				break;
			default:
				break;
			}
		}
		int x = unpackX(layout);
		int y = unpackY(layout);
		int width = unpackWidth(layout);
		return packRect(x, y, width, max((int) layout & 0xffff, getFontHeight(fontFor(false))));
	}

	private static String formatQuantity(int item, int owned) {
		int nameIndex = decodeValue(10, item, 1);
		int quantity = getTimeLimit(item);
		textBuffer.setLength(0);
		if (owned != -1) {
			textBuffer.append(owned);
			textBuffer.append("/");
		}
		textBuffer.append(quantity);
		textBuffer.append(' ');
		textBuffer.append(getString(nameIndex + 160));
		return textBuffer.toString();
	}

	private String progressLabel(int index) {
		String label = getString(index + 145 + AppTHQLoot.houseIndex * 3);
		if (isStoryMode()) {
			textBuffer.setLength(0);
			textBuffer.append(label);
			// This compares two fixed strings, so it is always false and the separator is always
			// ": ".
			if ("fr".equals("en")) {
				textBuffer.append(" : ");
			} else {
				textBuffer.append(": ");
			}
			int total = decodeValue(11, AppTHQLoot.houseIndex * 3 + index, 0);
			int done;
			// Progress at or past the total always prints 100%, so surplus never shows as more
			// than 100.
			if ((done = levelStars[AppTHQLoot.houseIndex * 3 + index]) >= total) {
				textBuffer.append("100%");
			} else {
				// Percent done rounded down: with total 7 and done 3, (7-3)*100/7 = 57 and 100-57
				// = 43. The branch above keeps total positive here, so the division cannot be by
				// zero once done reaches total.
				int percent = 100 - (total - done) * 100 / total;
				textBuffer.append(percent);
				textBuffer.append('%');
			}
			return textBuffer.toString();
		}
		return label;
	}

	private static int unlockState(int index) {
		if (canUseItem(index)) {
			// Returns 3 when the index is unlocked, progress is shown and its flags match mask
			// 511, 2 when it is only unlocked, and 1 otherwise.
			if (isStoryMode() && isCellVisited(houseIndex, index, 511)) {
				return 3;
			}
			return 2;
		}
		return 1;
	}

	private void checkRestart() {
		int event;
		// Any pending event drops the queued steps and timers and switches to screen 65.
		if ((event = deltaX(getKeyMask(0))) != 0) {
			aboutPage = 0;
			resetTimers();
			keysPressed = 0L;
			nextScreen = 65;
		}
	}

	// True when the text wraps past one line in the entry's normal text box.
	private static boolean isWide(int style, String text) {
		long layout = itemTextLayout(style, false);
		int limit = getFontHeight(1);
		int height;
		// Width comes from bits 16..31 of the packed text box. The result is true when the wrapped
		// height is more than one line.
		if ((height = layoutLines((int) (layout >> 16) & 0xffff, Screen.height, text, 1, 1)) > limit) {
			return true;
		}
		return false;
	}

	private static int entryHeight(int style, String text) {
		if (isWide(style, text)) {
			return layoutHeight(style, true);
		}
		return layoutHeight(style, false);
	}

	private static int layoutHeight(int style, boolean wide) {
		// Height sits in the low 16 bits of the packed value.
		return (int) itemLayout(style, wide) & 0xffff;
	}

	private static int fontFor(boolean selected) {
		return selected ? 0 : 1;
	}

	private static void drawList(int style, int unused) {
		updateCamera();
		if (dragStep != screenId) {
			AppTHQLoot.listTop = 0;
			dragStep = screenId;
		}
		int selected;
		if ((selected = getCurrentValue()) != alarmLevel) {
			touchActive = true;
		}
		alarmLevel = selected;
		long area;
		switch (style) {
		case 0:
			area = ScreenLayout.sceneTextAreaBounds;
			break;
		case 1:
			area = ScreenLayout.optionsListBounds;
			break;
		case 2:
			area = ScreenLayout.optionsDetailListBounds;
			break;
		case 3:
			area = ScreenLayout.optionsLowerListBounds;
			break;
		default:
			area = 0L;
			break;
		}
		int areaHeight = (int) area & 0xffff;
		int selectedNow = getCurrentValue();
		int count = getMaxSlots();
		// A list moved up past the first visible entry restarts at the selection, so it stays on
		// screen.
		if (touchActive && AppTHQLoot.listTop > selectedNow) {
			AppTHQLoot.listTop = selectedNow;
		}
		int used = 0;
		visibleEntries = 0;
		for (int entry = AppTHQLoot.listTop; entry < count; entry++) {
			int height = entryHeight(style, getItemName(entry));
			// Entries stop once the area is full. After a selection change, entries up to the
			// selection are still counted even if they overflow; the loop below then trims from
			// the top.
			if (used + height > areaHeight && (!touchActive || entry > selectedNow)) {
				break;
			}
			used += height;
			visibleEntries++;
		}
		// Drops entries from the top until the block fits again, which keeps the selected entry at
		// the bottom.
		while (used > areaHeight) {
			used -= entryHeight(style, getItemName(AppTHQLoot.listTop));
			AppTHQLoot.listTop++;
			visibleEntries--;
		}
		// Fills spare room by adding earlier entries above, then later ones below. The loop ends
		// when neither side fits.
		int grew = 1;
		while (used < areaHeight && grew != 0) {
			grew = 0;
			if (AppTHQLoot.listTop > 0) {
				int height = entryHeight(style, getItemName(AppTHQLoot.listTop - 1));
				if (used + height <= areaHeight) {
					used += height;
					AppTHQLoot.listTop--;
					visibleEntries++;
					grew = 1;
				}
			}
			if (AppTHQLoot.listTop + visibleEntries < count) {
				int height = entryHeight(style, getItemName(AppTHQLoot.listTop + visibleEntries));
				if (used + height <= areaHeight) {
					used += height;
					visibleEntries++;
					grew = 1;
				}
			}
		}
		listHeight = used;
		int spare = areaHeight - used;
		// Any space left over is split evenly, centring the list in its area.
		int top = 0 + spare / 2;
		long position;
		switch (style) {
		case 0:
			position = ScreenLayout.sceneTextAreaBounds;
			break;
		case 1:
			position = ScreenLayout.optionsListBounds;
			break;
		case 2:
			position = ScreenLayout.optionsDetailListBounds;
			break;
		case 3:
			position = ScreenLayout.optionsLowerListBounds;
			break;
		default:
			position = 0L;
			break;
		}
		pushClip(position, 0, top);
		if (style > 1) {
			long header;
			switch (style) {
			case 2:
				header = ScreenLayout.optionsContentBounds;
				break;
			case 3:
				header = ScreenLayout.optionsLowerContentBounds;
				break;
			default:
				header = 0L;
				break;
			}
			pushClip(header, 0, 0);
			pushClip(0, 0, clipWidth, listHeight + (ScreenLayout.optionsLowerContentHeight - ScreenLayout.optionsLowerListHeight));
			fillGradient(8547738, 6442346);
			popClip();
			popClip();
		}
		if (AppTHQLoot.listTop > 0 && !scrolling) {
			long arrow = 0L;
			switch (style) {
			case 0:
			case 1:
			case 2:
			case 3:
				arrow = ScreenLayout.sceneTextUpArrowBounds;
				break;
			default:
				break;
			}
			pushClip(arrow, 0, 0);
			drawWipe(1);
			popClip();
		}
		if (AppTHQLoot.listTop + visibleEntries < getMaxSlots() && !scrolling) {
			long arrow = 0L;
			switch (style) {
			case 0:
			case 1:
			case 2:
			case 3:
				arrow = ScreenLayout.sceneTextDownArrowBounds;
				break;
			default:
				break;
			}
			// The down arrow is moved up by the spare space so it sits under the last entry, not
			// at the bottom of the area.
			pushClip(arrow, 0, -spare);
			drawWipe(4);
			popClip();
		}
		int last = AppTHQLoot.listTop + visibleEntries - 1;
		int y = 0 + listHeight;
		// Entries are drawn bottom up, stepping y back by each entry's height, so y is each
		// entry's top.
		for (int entry = last; entry >= AppTHQLoot.listTop; entry--) {
			y -= entryHeight(style, getItemName(entry));
			if (scrolling) {
				// Entries slide in one after another during the first 700 ms.
				int drawY;
				int time;
				if ((time = getElapsedTime()) < 700) {
					int row = y / ScreenLayout.sceneTextLineHeight;
					// Rows nearer the top get a larger head start of 50 ms per row, capped at 700.
					// With 4 visible rows at 100 ms, row 0 is at 300 and row 3 at 150.
					int progress = min(time + (visibleEntries - row) * 50, 700);
					// The progress is scaled to 0..128 before easing, so the offset goes from the
					// full slide distance down to zero.
					drawY = y + cos((progress << 7) / 700, 3 * ScreenLayout.sceneTextAreaY / 2);
				} else {
					// Sliding turns off only after 750 ms, so for 50 ms entries are drawn in place
					// while the flag is still set.
					if (time > 750) {
						scrolling = false;
					}
					drawY = y;
				}
				drawListItem(style, entry, drawY);
			} else {
				drawListItem(style, entry, y);
			}
			if (entry == alarmLevel) {
				getMappedValue(entry);
				if (getMappedValue(entry) == 27) {
					long marker;
					switch (style) {
					case 2:
						marker = ScreenLayout.optionsRowLeftArrowBounds;
						break;
					case 3:
						marker = ScreenLayout.optionsRowLeftArrowBounds;
						break;
					default:
						marker = 0L;
						break;
					}
					pushClip(marker, 0, y);
					drawWipe(2);
					popClip();
				}
			}
		}
		popClip();
	}

	private static void drawListItem(int style, int index, int y) {
		boolean selected = index == getCurrentValue();
		String text = getItemName(index);
		int marker = getItemInfo(index);
		boolean wide = isWide(style, text);
		pushClip(itemLayout(style, wide), 0, y);
		if (style <= 1) {
			if (!scrolling && selected) {
				int top = ScreenLayout.sceneTextStripY - ScreenLayout.sceneTextLineY;
				pushClip(0, top + max(0, getFontHeight(fontFor(false)) - ScreenLayout.sceneTextLineHeight >> 1), clipWidth, ScreenLayout.sceneTextStripHeight);
				fillClip(6457226);
				popClip();
			}
		} else if (selected) {
			fillClip(6457226);
		}
		pushClip(itemTextLayout(style, wide), 0, 0);
		int font = fontFor(selected);
		int width;
		if (wide) {
			width = measureTextBlock(clipWidth, clipHeight, text, font, font) >> 16;
		} else {
			width = textWidth(font, text);
		}
		drawWrappedText(screenGraphics, 0, 0, clipWidth, clipHeight, text, font, font, 3, true);
		popClip();
		int markerWidth = ScreenLayout.sceneIndicatorWidth;
		if (marker == 1) {
			int left = (clipWidth - width) / 2;
			drawFrame(screenGraphics, 0, left - markerWidth - 5, clipHeight / 2, 0);
			drawFrame(screenGraphics, 0, (clipWidth + width >> 1) + markerWidth + 5, clipHeight / 2, 0);
		} else if (marker == 3) {
			int left = (clipWidth - width) / 2;
			drawFrame(screenGraphics, 35, left - markerWidth - 5, clipHeight / 2, 0);
			drawFrame(screenGraphics, 35, (clipWidth + width >> 1) + markerWidth + 5, clipHeight / 2, 0);
		}
		popClip();
	}

	private static void drawBackground(int kind) {
		switch (kind) {
		case 0:
			fillClip(1319465);
			return;
		case 1:
		case 2:
			drawMenuBackground();
			return;
		case 3:
			drawGameScreen();
			return;
		case 4:
			drawPlainScreen();
			return;
		case 5:
			drawSpinnerFrame(false, false, false);
			drawReelGrid(false, false);
			return;
		case 6:
			drawSpinnerFrame(false, false, false);
			drawReelGrid(false, false);
			drawFadeOverlay();
			return;
		case 7:
			drawTitleScreen(false);
			return;
		case 8:
			drawMenuBackground();
			drawLogo(0);
			break;
		default:
			break;
		}
	}

	// Parallax: replaces the previous scroll translation with the counters divided by the given factors.
	private static void applyScroll(int divisorX, int divisorY) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		// Undoes the last applied offset first, so repeated calls do not add up. Passing 0,0 puts
		// the translation back where it started.
		graphics.translate(-viewScrollX, -viewScrollY);
		int x = 0;
		int y = 0;
		if (divisorX != 0) {
			// The counter is multiplied by 8 before dividing, so divisor 8 moves at the counter's
			// own speed and larger divisors move slower. A divisor of 0 keeps that axis still.
			x = (scrollX << 3) / divisorX;
		}
		if (divisorY != 0) {
			y = (scrollY << 3) / divisorY;
		}
		graphics.translate(x, y);
		viewScrollX = x;
		viewScrollY = y;
	}

	private static void drawPlainScreen() {
		updateCamera();
		fillClip(1319465);
		applyScroll(0, 8);
		drawParticles();
		applyScroll(0, 0);
	}

	private static void drawFrame(long layout, int unused, boolean pointDown, boolean withPointer) {
		int startX = -originX;
		int startY = -originY;
		pushClip(layout, 0, 0);
		drawFrame(screenGraphics, 41, 0, 0, 0);
		drawFrame(screenGraphics, 41, clipWidth - 7, 0, 1);
		drawFrame(screenGraphics, 41, 0, clipHeight - 7, 2);
		drawFrame(screenGraphics, 41, clipWidth - 7, clipHeight - 7, 3);
		// Edge tiles are 7 pixels wide. The loop stops 3 short of the corner, and a last tile is
		// placed flush at width minus 14 to close any gap.
		for (int x = 7; x < clipWidth - 7 - 3; x += 7) {
			drawFrame(screenGraphics, 41, x, 0, 4);
			drawFrame(screenGraphics, 41, x, clipHeight - 7, 7);
		}
		drawFrame(screenGraphics, 41, clipWidth - 14, 0, 4);
		drawFrame(screenGraphics, 41, clipWidth - 14, clipHeight - 7, 7);
		for (int y = 7; y < clipHeight - 7 - 3; y += 7) {
			drawFrame(screenGraphics, 41, 0, y, 6);
			drawFrame(screenGraphics, 41, clipWidth - 7, y, 5);
		}
		drawFrame(screenGraphics, 41, 0, clipHeight - 14, 6);
		drawFrame(screenGraphics, 41, clipWidth - 7, clipHeight - 14, 5);
		drawColor(screenGraphics, 16777215);
		fillRoundedBox(screenGraphics, 7, 7, clipWidth - 14, clipHeight - 14);
		int frameX = startX + originX;
		int frameY = startY + originY;
		int frameWidth = clipWidth;
		int frameHeight = clipHeight;
		popClip();
		// The pointer hangs from the middle of the frame's bottom edge. Frame 8 or 9 is picked by
		// pointDown.
		if (withPointer) {
			int frame = pointDown ? 8 : 9;
			drawFrame(screenGraphics, 41, frameX + (frameWidth >> 1), frameY + frameHeight - 1, frame);
		}
	}

	private static void drawDialogFrame(boolean pointDown) {
		drawFrame(ScreenLayout.menuDialogMessageBounds, 0, pointDown, true);
	}

	private static void drawTitleScreen(boolean unused) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		updateCamera();
		fillClip(1319465);
		applyScroll(0, 8);
		drawBackLayer();
		drawParticles();
		applyScroll(0, 6);
		drawFrameAt(graphics, 32, 19, clipHeight - 123);
		applyScroll(10, 1);
		drawFrontLayer();
		applyScroll(0, 1);
		drawTitlePages(scrollX - titleScrollBase);
		applyScroll(0, 0);
	}

	private static void drawLogo(int offset) {
		int y = clipHeight;
		int shift = offset + ((clipWidth >> 1) - panelLeft >> 2);
		int overflow;
		// On short screens the anchor is pushed down so the logo and bars together get at least
		// 235 pixels.
		if ((overflow = y - ScreenLayout.menuDialogMessageY - ScreenLayout.menuDialogMessageHeight - 235) < 0) {
			y -= overflow;
		}
		drawFrame(screenGraphics, 38, panelLeft + (shift << 1), y, 0);
	}

	private static void drawTitlePages(int offset) {
		int y = clipHeight;
		int shift = offset + pageOffset;
		int overflow;
		if ((overflow = y - ScreenLayout.menuDialogMessageY - ScreenLayout.menuDialogMessageHeight - 235) < 0) {
			y -= overflow;
		}
		int image = getTutorialIcon(hoverIndex);
		int slide = 0;
		int previous;
		// The previous page slides out during the first 700 ms after a page change.
		if (clock.getTime() - pressIndex < 700 && (previous = getTutorialIcon(hoverIndex - 1)) != image) {
			// Page progress is in 1024ths over 700 ms; the old page leaves by that share of the
			// screen width while the new one follows from one width to the right.
			int progress = (clock.getTime() - pressIndex << 10) / 700;
			int moved = progress * clipWidth >> 10;
			if (previous == 42) {
				drawIcon(42, panelLeft + (shift << 1) - moved, y);
			} else if (previous != -1) {
				drawFrame(screenGraphics, previous, panelLeft + (shift << 1) - moved, y, 0);
			}
			slide = -clipWidth + moved;
		}
		if (image == 42) {
			drawIcon(42, panelLeft + (shift << 1) + slide, y);
		} else if (image != -1) {
			drawFrame(screenGraphics, image, panelLeft + (shift << 1) + slide, y, 0);
		}
		if (roundScore != 0 && !instance.canAttackTarget() && releaseIndex != 92) {
			if (!instance.isBlockedInput() && releaseIndex != 98) {
				drawIcon(37, panelRight + (shift << 1), y);
				return;
			}
			drawFrame(screenGraphics, 39, panelRight + (shift << 1), y, 1);
			return;
		}
		drawFrame(screenGraphics, 40, panelRight + (shift << 1), y, 0);
	}

	private static void drawIcon(int sprite, int x, int y) {
		drawFrame(screenGraphics, sprite, x, y, 0);
	}

	private static void drawMenuBackground() {
		Graphics graphics = AppTHQLoot.screenGraphics;
		updateCamera();
		fillClip(1319465);
		applyScroll(0, 8);
		drawBackLayer();
		drawParticles();
		applyScroll(0, 6);
		drawFrameAt(graphics, 32, 19, clipHeight - 123);
		applyScroll(10, 1);
		drawFrontLayer();
		applyScroll(0, 0);
	}

	private static void drawBackLayer() {
		tileRow(34, clipHeight);
	}

	// Repeats the image across the visible width, aligned to the current translation.
	private static void tileRow(int image, int y) {
		Graphics graphics = AppTHQLoot.screenGraphics;
		int left = -graphics.getTranslateX();
		int x = 0;
		if (left != 0) {
			int width = frameValue(image);
			// Finds the first tile edge at or left of the view's left edge. For negative offsets
			// that are not whole tiles, one extra tile is stepped left so no gap shows.
			int tiles = left / width;
			if (left > 0) {
				x = 0 - tiles * width;
			} else {
				x = 0 + tiles * width;
				if (left % width != 0) {
					x -= width;
				}
			}
		}
		int width = frameValue(image);
		// Stops after the tile that covers the right edge of the viewport.
		for (; x < Screen.width + left; x += width) {
			drawFrameAt(graphics, image, x, y);
		}
	}

	private static int sparkleTime(int bit, int column, int level) {
		int mask = 0;
		// Any level above 2, or column 4, lights every bit. Levels 1..2 pick one of four column
		// masks per level, and level 0 lights none.
		if ((level > 2 | column == 4)) {
			mask = 65535;
		} else if (level > 0) {
			mask = seedTable[column + (level - 1 << 2)];
		}
		int time = -1;
		if ((mask & 1 << bit) != 0) {
			// Returns -1 when the bit is off. Otherwise the time is up to 2 s ahead, in steps of
			// 256 ms.
			time = (absValue(random.nextInt()) % 2000 + soundClock.getTime()) >> 8;
		}
		return time;
	}

	private static void drawFrontLayer() {
		tileRow(33, clipHeight);
	}

	private static void drawHint(String hint) {
		if (hint == null) {
			return;
		}
		drawMessage(hint, 1, 3);
	}

	private static void setBlinkLimit(int limit) {
		AppTHQLoot.blinkLimit = limit;
		blinkCount = 0;
	}

	private static void resetBlink() {
		blinkLimit = -1;
		blinkCount = -1;
	}

	private static void drawLabel(Graphics graphics, int textId, int x, int y) {
		String label = getString(textId);
		drawText(label, x, y, true);
	}

	private static void drawText(String s, int x, int y, boolean centered) {
		int anchor;
		if (centered) {
			anchor = 17;
		} else {
			anchor = 24;
		}
		drawString(0, s, x, y, anchor);
		// blinkCount counts strings drawn since setBlinkLimit and falls back to -1 once it reaches
		// the limit.
		if (++blinkCount >= blinkLimit) {
			blinkCount = -1;
		}
	}

	private static void showMainMenu(int unused) {
		drawBackground(2);
		drawList(0, 0);
		// While the entries slide in, the frame is not finished here.
		if (!scrolling) {
			drawSoftKeyLabels(false);
		}
	}

	private static void showSubMenu(String hint, int background) {
		drawBackground(background);
		drawList(2, 0);
		drawHint(hint);
		drawSoftKeyLabels(false);
	}

	private static void showOptions(String hint, int background) {
		drawBackground(background);
		drawDefaultMenu();
		drawHint(hint);
		drawSoftKeyLabels(false);
	}

	private static void showPagedText(String hint, String text, int page, int pages, int unused) {
		drawBackground(2);
		drawMenuScreen(ScreenLayout.optionsScreenBounds, ScreenLayout.optionsPanelBounds, ScreenLayout.optionsPreviewBounds, 0, 0, false, false);
		textBuffer.setLength(0);
		textBuffer.append(getString(234));
		replaceParameter(textBuffer, 0, "" + (page + 1));
		replaceParameter(textBuffer, 1, "" + pages);
		pushClip(ScreenLayout.optionsCaptionBounds, 0, ScreenLayout.optionsCaptionHeight >> 2);
		drawText(4, textBuffer.toString(), 3);
		popClip();
		pushClip(ScreenLayout.optionsDetailTextBounds, 0, 0);
		drawWrappedText(screenGraphics, 0, 0, clipWidth, clipHeight, text, 1, 1, 3, true);
		popClip();
		if (page > 0) {
			pushClip(ScreenLayout.optionsLeftTabBounds, 0, 0);
			drawWipe(8);
			popClip();
		}
		if (page < pages - 1) {
			pushClip(ScreenLayout.optionsRightTabBounds, 0, 0);
			drawWipe(2);
			popClip();
		}
		drawHint(hint);
		drawSoftKeyLabels(false);
	}

	// Fills the current clip box from the top colour to the bottom colour, one line at a time.
	private static void fillGradient(int topColor, int bottomColor) {
		Graphics g = screenGraphics;
		for (int y = 0; y < clipHeight; y++) {
			drawColor(g, blendColor(topColor, bottomColor, (y << 8) / clipHeight));
			g.drawLine(0, y, clipWidth - 1, y);
		}
	}

	private static void showMessage(String hint, int background, boolean pointDown) {
		drawBackground(background);
		drawHint(hint);
		long body = ScreenLayout.infoMessageBounds;
		long border = ScreenLayout.infoMessageTextBounds;
		pushClip(ScreenLayout.infoTitleBarBounds, 0, 0);
		fillGradient(16742806, 11487574);
		popClip();
		drawMenuScreen(0L, body, border, 0, 0, false, true);
		drawSoftKeyLabels(pointDown);
	}

	// Paints the blocks that came into view into the ring buffer, then copies the buffer to the
	// screen in up to four parts, split where it wraps.
	private static void drawLevel() {
		paintDirtyBlocks(cameraX, cameraY);
		Graphics g = screenGraphics;
		int left = wrapIndex(cameraX, backBufferWidth);
		int top = wrapIndex(cameraY, backBufferHeight);
		g.drawRegion(backBufferImage, left, top, backBufferWidth - left, backBufferHeight - top, 0, 0, 0, 20);
		if (left > 0) {
			g.drawRegion(backBufferImage, 0, top, left, backBufferHeight - top, 0, backBufferWidth - left, 0, 20);
		}
		if (top > 0) {
			g.drawRegion(backBufferImage, left, 0, backBufferWidth - left, top, 0, 0, backBufferHeight - top, 20);
			if (left > 0) {
				g.drawRegion(backBufferImage, 0, 0, left, top, 0, backBufferWidth - left, backBufferHeight - top, 20);
			}
		}
		drawPending();
	}

	// Draws the live units in their draw order, lowest on screen last; a unit's type picks its
	// frame of outfit 44. The companion (type 5) is drawHero's, in the form of the current tool.
	private static void drawActors() {
		for (int pos = 0; pos < activeUnitCount; pos++) {
			int slot = drawOrder[pos];
			int x = (unitX[slot] >> 11) - cameraX;
			int y = (unitY[slot] >> 11) - cameraY;
			if (unitTypes[slot] == 5) {
				drawHero(slot, x, y, blinkPhase);
			} else {
				drawFrame(screenGraphics, 44, x, y, unitTypes[slot]);
			}
		}
	}

	private static void drawGameScreen() {
		drawLevel();
		// Actors are hidden while the god-mode cheat is on.
		if (!godMode) {
			drawActors();
		}
		drawSoftKeyLabels(false);
	}

	// The play view of scene 13: the game screen, the time above the soft keys (with the goal's
	// progress above it in a challenge), the pickup message while it lasts and the open hint.
	private static void drawScoreboard() {
		drawGameScreen();
		int centerX = clipWidth >> 1;
		int bottomY = ScreenLayout.optionsSoftKeyBarY;
		drawString(0, formatTime(levelTime), centerX, bottomY, 33);
		if (!isStoryMode()) {
			drawString(0, formatQuantity(cellOffset(houseIndex, houseMap, challengeIndex), objectiveProgress), centerX, bottomY - getFontHeight(0), 33);
		}
		if (messageTimer > 0) {
			int messageY = clipHeight >> 2;
			drawString(1, messageTitle, centerX, messageY, 17);
			if (messageValue != null) {
				drawString(1, messageValue, centerX, messageY + getFontHeight(1), 17);
			}
		}
		if (hintId != -1) {
			drawHint(getString(hintId));
		}
	}

    private static void drawFadeOverlay() {
        int elapsed;
        int alpha;
        if ((elapsed = clock.getTime() - drawY) < 200) {
            alpha = elapsed * 204 / 200;
        } else {
            alpha = 204;
        }
        // The overlay color keeps its fixed RGB and only the top byte changes, so alpha ramps from
        // 0 to 204 over the first 200 time units and then holds; at elapsed 100 alpha is 102.
        int argb = 1654350 + (alpha << 24);
        Graphics g = screenGraphics;
        int width = clipWidth;
        int height = clipHeight;
        int color = g.getColor();
        applyColor(g, argb);
        fillRoundedBox(g, 0, 0, width, height);
        // The previous color is restored so callers drawing after the overlay are not affected by
        // the translucent fill.
        drawColor(g, color);
    }

    // The main clock counted in frames of the given rate per second.
    private static int scaledTime(int rate) {
        return clock.getTime() / 1000 * rate + clock.getTime() % 1000 * rate / 1000;
    }

    private static int getAnimationFrame(boolean alternate, boolean flag, boolean timed) {
        int time;
        if (timed) {
            time = scaledTime(2 * animSpeed);
        } else {
            // Untimed animation advances one frame every two ticks since the active unit's start
            // time.
            time = stateTicks - slotAux1[activeUnit] >> 1;
        }
        if (alternate) {
            if (timed) {
                time = scaledTime(8 * animSpeed);
            } else {
                time = stateTicks - slotAux1[activeUnit] >> 1;
            }
        }
        // Frame count and base offset depend on both flags: alternate+timed uses 8 frames from 8,
        // alternate only 2 from 0, timed only 6 from 40, neither 10 from 0.
        int frameCount = alternate ? timed ? 8 : 2 : timed ? 6 : 10;
        // Each animation group owns a block of frameCount frames, and time wraps inside that
        // block, so the result never leaves it.
        return (alternate ? timed ? 8 : 0 : timed ? 40 : 0) + bitIndex(getFacing(activeUnit)) * frameCount + time % frameCount;
    }

    private static void drawHero(int owner, int x, int y, int frame) {
        if (owner != -1) {
            if (pushedThisFrame) {
                return;
            }
            if (frame == 4) {
                if (unitState[currentUnit] != 0) {
                    return;
                }
            }
        }
        if (unitState[currentUnit] == 2 && blinkPhase == 2) {
            return;
        }
        int now = stateTicks;
        // how far the hero has sunk into the ground; -1 means fully visible
        int sinkLevel = -1;
        int age = now - slotAux1[currentUnit];
        if (screenId != 31 && screenId != 70) {
            if (isActiveUnitReady()) {
                if (blinkPhase == 0) {
                    if (age < 13) {
                        // On terrain type 0 the hero sinks from 0 to 2 over 13 ticks, for example
                        // age 9 gives 2.
                        sinkLevel = age * 3 / 13;
                    }
                } else if (blinkPhase != 3 && blinkPhase != 5 && blinkPhase != 6) {
                    // Terrain type 2 sinks over 17 ticks, others over 13; once past that duration
                    // the hero is not drawn at all.
                    int duration = blinkPhase == 2 ? 17 : 13;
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
            } else if (unitState[currentUnit] == 3) {
                if (age >= 13) {
                    return;
                }
                sinkLevel = (age << 2) / 13;
            } else if (unitState[currentUnit] == 2) {
                if (blinkPhase == 2 || blinkPhase == 1) {
                    return;
                }
                if (age >= 13) {
                    return;
                }
                sinkLevel = (age << 2) / 13;
            } else if (unitState[currentUnit] == 0 && age < 13) {
                // Rising back out: starts at 3 and falls to 0 as age reaches 13.
                sinkLevel = 3 - (age << 2) / 13;
            }
        }
        Graphics g = screenGraphics;
        boolean neverIdle = idleSince == -1;
        int time = gameClock.getTime();
        int bodyFrame = frame;
        // In realtime mode, or with no owner, the bobbing follows the main clock instead of the
        // animation clock.
        if (guideCaught || owner == -1) {
            time = clock.getTime();
        }
        if (owner != -1) {
            drawFrame(g, 56, x, y + 8, frame + 24);
        }
        // The body floats with an 8-pixel wave around 8 pixels above y.
        int bodyY = y + (-8 + sin(time >> 2, 8));
        int dx = deltaX(playerDirection);
        int dy = deltaY(playerDirection);
        if (sinkLevel < 3) {
            drawFrame(g, 56, x, bodyY, frame);
        }
        int bob = sin(time + 200 >> 2, 2);
        if (sinkLevel < 3) {
            drawFrame(g, 56, x - dx, bodyY - dy - bob, frame + 8);
        }
        // The trailing segment is always drawn, even when the body is hidden by sinking, and
        // offset by twice the movement step.
        drawFrame(g, 56, x - (dx << 1), bodyY - (dy << 1) - sin(time + 300 >> 2, 4), frame + 16);
        if (playingHouse == -1 && tutorialProgress == 10) {
            int bubbleY = bodyY + 32;
            int bubbleX = x;
            bubbleY -= 64;
            String s = getString(324);
            int size;
            // measureTextBlock packs width in the high 16 bits and height in the low 16 bits.
            int textWidth = (size = measureTextBlock(ScreenLayout.infoButtonTextWidth, clipHeight, s, 4, 4)) >> 16;
            int textHeight = size & 0xffff;
            int boxWidth = textWidth + ScreenLayout.infoButtonWidth - ScreenLayout.infoButtonTextWidth;
            int boxHeight = textHeight + ScreenLayout.infoButtonHeight - ScreenLayout.infoButtonTextHeight;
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
            drawFrame(rect, 0, false, true);
            originX += shiftX;
            originY += shiftY;
            pushClip(bubbleX - (textWidth >> 1), bubbleY - (boxHeight + textHeight >> 1), textWidth + 1, textHeight + 1);
            drawWrappedText(screenGraphics, 0, 0, clipWidth + 1, clipHeight, s, 4, 4, 3, true);
            popClip();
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
            drawFrame(g, 57, x, bodyY, bodyFrame + ((now >> 6) % 3 << 3));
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
        drawColor(g = screenGraphics, color);
        // Two overlapping fills leave the four corner pixels unpainted, giving rounded corners.
        fillRoundedBox(g, 0, 1, clipWidth, clipHeight - 2);
        fillRoundedBox(g, 1, 0, clipWidth - 2, clipHeight);
    }

    private static void drawMessage(String s, int unusedX, int unusedY) {
        pushClip(ScreenLayout.optionsHeaderInnerX, 0, ScreenLayout.optionsHeaderInnerWidth, ScreenLayout.optionsHeaderInnerHeight + getFontHeight(0) + 1);
        drawWrappedText(screenGraphics, 0, 0, clipWidth, clipHeight, s, 1, 1, 17, true);
        popClip();
    }

    private static void drawWipe(int direction) {
        drawColor(screenGraphics, 39372);
        switch (direction) {
            case 1:
                for (int line = clipHeight - 1; line >= 0; line--) {
                    drawWipeLine(line, false, false);
                }
                return;
            case 2:
                for (int line = clipWidth - 1; line >= 0; line--) {
                    drawWipeLine(line, true, true);
                }
                return;
            case 4:
                for (int line = clipHeight - 1; line >= 0; line--) {
                    drawWipeLine(line, false, true);
                }
                return;
            case 8:
                for (int line = clipWidth - 1; line >= 0; line--) {
                    drawWipeLine(line, true, false);
                }
                break;
            default:
                break;
        }
    }

    private static void drawWipeLine(int line, boolean vertical, boolean reversed) {
        Graphics g = screenGraphics;
        int length = vertical ? clipWidth : clipHeight;
        // With reversed set the line index counts from the far edge, so the same loop wipes the
        // opposite way.
        int pos = reversed ? length - line - 1 : line;
        // The first and last lines use the border color; every other line is drawn in the fill
        // color.
        if (line != 0 && line != length - 1) {
            drawColor(g, 39372);
        } else {
            drawColor(g, 26282);
        }
        if (vertical) {
            int mid;
            // Lines further from the center than half the screen draw nothing.
            if ((mid = clipHeight >> 1) >= line) {
                drawVLine(g, pos, mid - line, mid + line);
                drawColor(g, 26282);
                // The two end pixels of each line get the border color, which outlines the wiped
                // shape.
                drawVLine(g, pos, mid - line, mid - line);
                drawVLine(g, pos, mid + line, mid + line);
            }
            return;
        }
        int mid;
        if ((mid = clipWidth >> 1) >= line) {
            drawHLine(g, mid - line, pos, mid + line);
            drawColor(g, 26282);
            drawHLine(g, mid - line, pos, mid - line);
            drawHLine(g, mid + line, pos, mid + line);
        }
    }

    public static void refreshView() {
        initViewport();
        if (guideCaught) {
            scrollView(unitX[activeUnit], unitY[activeUnit], 256);
        }
    }

    private static void drawFramedScreen(int innerColor, int borderColor) {
        fillRoundedScreen(borderColor);
        pushClip(3, 3, clipWidth - 6, clipHeight - 6);
        fillRoundedScreen(innerColor);
        popClip();
    }

    private static void drawSoftKeyLabels(boolean flag) {
        String left = getFirstLabel();
        String right = getSecondLabel();
        if (ScreenLayout.landscape) {
            if (left != null) {
                int width = textWidth(1, left) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
                drawSoftKey(false, packRect(ScreenLayout.menuSoftKeyTextX + ScreenLayout.menuSoftKeyTextWidth - width, ScreenLayout.menuSoftKeyTextY, width, ScreenLayout.menuSoftKeyTextHeight), left);
            }
            if (right != null) {
                int width = textWidth(1, right) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
                drawSoftKey(false, packRect(ScreenLayout.menuTitleTextX + ScreenLayout.menuTitleTextWidth - width, ScreenLayout.menuTitleTextY, width, ScreenLayout.menuTitleTextHeight), right);
            }
        } else {
            if (left != null) {
                int width = textWidth(1, left) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
                drawSoftKey(false, packRect(ScreenLayout.menuSoftKeyTextX, ScreenLayout.menuSoftKeyTextY, width, ScreenLayout.menuSoftKeyTextHeight), left);
            }
            if (right != null) {
                int width = textWidth(1, right) + (ScreenLayout.menuRightSoftKeyWidth - ScreenLayout.menuFooterWidth);
                drawSoftKey(false, packRect(ScreenLayout.menuSoftKeyTextX + ScreenLayout.menuSoftKeyTextWidth - width, ScreenLayout.menuSoftKeyTextY, width, ScreenLayout.menuSoftKeyTextHeight), right);
            }
        }
    }

    private static void drawBar(int spriteId) {
        Graphics g = screenGraphics;
        int capWidth = frameValue(spriteId);
        // Middle section is the screen width minus both caps; tiles are clipped to it so they
        // never overdraw the caps.
        int middleWidth = clipWidth - (capWidth << 1);
        drawFrame(g, spriteId, 0, 0, 0);
        pushClip(capWidth, 0, middleWidth, clipHeight);
        Graphics tileGraphics = screenGraphics;
        int tileWidth = frameValue(spriteId);
        for (int x = 0; x < clipWidth; x += tileWidth) {
            drawFrame(tileGraphics, spriteId, x, 0, 1);
        }
        popClip();
        drawFrame(g, spriteId, clipWidth - capWidth, 0, 2);
    }

    private static boolean drawSoftKey(boolean highlighted, long rect, String label) {
        int font;
        if (highlighted) {
            font = 2;
        } else {
            font = 4;
        }
        pushClip(rect, 0, 0);
        drawBar(1);
        drawText(font, label, 3);
        popClip();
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
            int halfSpeed = (speed = divFixed(2 << 12, decelStart - accelEnd + 4096)) >> 1;
            if (t < accelEnd) {
                // The acceleration phase is a parabola: with t below accelEnd (819), progress
                // grows with t squared and reaches halfSpeed times accelEnd at the end of the
                // ramp.
                progress = mulFixed(mulFixed(divFixed(halfSpeed, accelEnd), t), t);
            } else if (t > decelStart) {
                int remaining = 4096 - decelStart;
                int linear = divFixed(speed, remaining);
                int decel;
                // The deceleration parabola is built to end exactly at 4096 when t is 4096, so the
                // eased value lands on the full distance.
                progress = mulFixed(mulFixed(decel = divFixed(-halfSpeed, remaining), t), t) + mulFixed(linear, t) + decel + 4096;
            } else {
                // The flat phase is a straight line shifted down by the distance the acceleration
                // ramp "lost" against constant speed, so both phases meet with no jump.
                int offset = mulFixed(accelEnd, halfSpeed);
                progress = mulFixed(speed, t) - offset;
            }
        }
        // Scales the 0..4096 progress to travelDistance; for example progress 2048 with
        // travelDistance 100 gives 50.
        return progress * travelDistance >> 12;
    }

    private static void updateIntroScroll(boolean reverse, int sceneParam) {
        int elapsed;
        if ((elapsed = getElapsedTime()) <= 2000) {
            int range = scrollHeight;
            if (elapsed < 250) {
                scrollX = range;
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
                scrollX = cos((eased << 8) / 1750, range >> 1) + (range >> 1);
            }
            if (reverse) {
                // Reverse mode mirrors the offset so the scroll runs from 0 to the range instead.
                scrollX = range - scrollX;
            }
        } else {
            scrollX = reverse ? scrollHeight : 0;
            if (elapsed > 2300) {
                // The final value is held for 300 ms after the scroll ends before the state
                // changes.
                nextScreen = 66;
            }
        }
        drawBackground(sceneParam);
    }

    private static void releaseBackground() {
        backgroundReleased = true;
        splashImage = null;
    }

    private static void initParticles() {
        // Particles are created once; later calls keep the running clock and positions.
        if (soundClock == null) {
            (soundClock = new Clock(clock)).start();
            particleX = new int[16];
            particleY = new int[16];
            particleTime = new int[16];
            for (int index = 15; index >= 0; index--) {
                resetParticle(index);
            }
        }
    }

    private static void resetParticle(int index) {
        // Each particle restarts after a random delay of up to 3000 ms, so they do not all appear
        // together.
        particleTime[index] = soundClock.getTime() + randomInt(3000);
        particleX[index] = randomInt(Screen.width);
        // Y is stored in scrolled coordinates so particles stay put on screen while scrollX
        // changes.
        particleY[index] = randomInt(Screen.height) - scrollX;
    }

    private static void updateCamera() {
        if (pageOffset != cameraTargetX) {
            int delta;
            if ((delta = cameraTargetX - pageOffset) <= 1 && delta >= -1) {
                if (delta > 3 || delta < -3) {
                    delta >>= 2;
                }
            } else {
                delta >>= 1;
            }
            pageOffset += delta;
        }
        soundClock.tick();
    }

    private static boolean isIntroOver() {
        if (getElapsedTime() > 2000) {
            return true;
        }
        return false;
    }

    private static void aimCameraAtTarget() {
        cameraTargetX = (clipWidth >> 1) - panelLeft >> 2;
    }

    private static void aimCameraAtAnchor() {
        cameraTargetX = -(panelRight - (clipWidth >> 1) - 50);
    }

    private static void drawParticles() {
        int now = soundClock.getTime();
        Graphics g = screenGraphics;
        for (int index = 15; index >= 0; index--) {
            int age = now - particleTime[index];
            int y = particleY[index];
            // A particle is recycled after 1000 ms or once it scrolls off screen; a negative age
            // means it is waiting and is not drawn.
            if (age < 1000 && y >= -scrollX && y <= Screen.height - scrollX) {
                if (age >= 0) {
                    // 13 animation frames spread over the 1000 ms life, for example age 500 shows
                    // frame 6.
                    int frame = age * 13 / 1000;
                    drawFrame(g, 31, particleX[index], y, frame);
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
        EffectPool menu = getCurrentItem();
        // A zero rectangle means no frame is drawn.
        if (frameRect != 0L) {
            pushClip(frameRect, 0, 0);
            drawFramedScreen(9619418, 6457226);
            popClip();
        }
        if (menu == null) {
            return;
        }
        boolean drawItems = true;
        // When every item fits on one page the caption is drawn instead of the items.
        if (showCaption && !EffectPool.hasMoreBelow() && !EffectPool.hasMoreAbove()) {
            pushClip(menu.bounds, 0, 0);
            drawWrappedText(screenGraphics, 0, 0, clipWidth, clipHeight, EffectPool.getCaption(), 1, 4, 3, true);
            popClip();
            drawItems = false;
        }
        if (drawItems) {
            menu.paint(screenGraphics, 0, 0);
        }
        if (EffectPool.hasMoreBelow()) {
            // Without a scroll arrow rectangle, an ellipsis in the bottom right corner marks more
            // content.
            if (downRect == 0L) {
                pushClip(ScreenLayout.optionsContentBounds, 0, 0);
                int half = getFontHeight(4) >> 1;
                drawString(4, "...", clipWidth - half, clipHeight - half, 40);
                popClip();
            } else {
                pushClip(downRect, 0, 0);
                drawWipe(4);
                popClip();
            }
        }
        if (EffectPool.hasMoreAbove()) {
            if (upRect == 0L) {
                pushClip(ScreenLayout.optionsContentBounds, 0, 0);
                int half = getFontHeight(4) >> 1;
                drawString(4, "...", half, half, 20);
                popClip();
                // The up-ellipsis is the last drawing step, so returning here skips only the arrow
                // branch.
                return;
            }
            pushClip(upRect, 0, 0);
            drawWipe(1);
            popClip();
        }
    }

    private static void drawDefaultMenu() {
        drawMenuScreen(ScreenLayout.optionsPanelBounds, ScreenLayout.optionsUpArrowBounds, ScreenLayout.optionsDownArrowBounds, 0, 0, false, false);
    }

    private static void clearTutorial() {
        releaseIndex = -1;
    }

    private static void startTutorial75() {
        hoverIndex = 0;
        releaseIndex = 75;
        touchCount = 7;
    }

    private static void startTutorial70() {
        hoverIndex = 0;
        releaseIndex = 70;
        touchCount = 5;
        houseIndex = 0;
    }

    private static void startTutorial82() {
        hoverIndex = 0;
        releaseIndex = 82;
        touchCount = 3;
    }

    private static void startTutorial85() {
        hoverIndex = 0;
        releaseIndex = 85;
        touchCount = 6;
    }

    private static void startTutorial92() {
        hoverIndex = 0;
        releaseIndex = 92;
        touchCount = 6;
    }

    private static void startTutorial98() {
        hoverIndex = 0;
        releaseIndex = 98;
        touchCount = 5;
    }

    /**
     * Unknown tutorials, including the cleared id -1, never allow input.
     */
    private static boolean isTutorialInputAllowed(int step) {
        if (releaseIndex == 75) {
            switch (step) {
                case 1:
                case 3:
                case 6:
                    return false;
                default:
                    return true;
            }
        }
        if (releaseIndex == 70) {
            switch (step) {
                case 0:
                case 2:
                    return false;
                default:
                    return true;
            }
        }
        if (releaseIndex == 82) {
            switch (step) {
                case 1:
                    return false;
                default:
                    return true;
            }
        }
        if (releaseIndex == 85) {
            switch (step) {
                case 0:
                case 3:
                    return false;
                default:
                    return true;
            }
        }
        if (releaseIndex == 92) {
            switch (step) {
                case 1:
                case 3:
                    return false;
                default:
                    return true;
            }
        }
        if (releaseIndex == 98) {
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
        if (releaseIndex == 75) {
            if (step < 3) {
                return 39;
            }
            return 38;
        }
        if (releaseIndex == 85) {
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
        pressIndex = clock.getTime();
        hoverIndex++;
    }

    private static boolean hasTutorialStep(int step) {
        if (step < touchCount) {
            return true;
        }
        return false;
    }

    private static int randomBetween(int min, int max) {
        // The result lies between min and max - 1 only while randomSeed is not negative; min equal
        // to max divides by zero.
        return min + chapter % (max - min);
    }

    private static String getItemName(int item) {
        if (screenId == 22) {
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
                suffix = getString(262);
            } else {
                // Levels map to text entries at four fifths of the level, for example level 10
                // gives text 271.
                suffix = getString(level * 4 / 5 + 263);
            }
            textBuffer.setLength(0);
            textBuffer.append(getString(260));
            // Template 260 takes the item name in slot 0 and the suffix in slot 1.
            replaceParameter(textBuffer, 0, name);
            replaceParameter(textBuffer, 1, suffix);
            return textBuffer.toString();
        }
        if ((info & 0xf0000000) == 268435456) {
            int flag = info & 1;
            textBuffer.setLength(0);
            textBuffer.append(getString(260));
            String suffix = flag == 0 ? getString(262) : getString(261);
            replaceParameter(textBuffer, 0, name);
            replaceParameter(textBuffer, 1, suffix);
            return textBuffer.toString();
        }
        return name;
    }

    // Remembers the option now under the cursor.
    private static void onSelectionChanged() {
        inputY = getCurrentValue();
    }

    private static void handleMenuSelection() {
        if (screenId == 25 || screenId == 3) {
            if (getCurrentValue() != inputY) {
                onSelectionChanged();
            }
            int move;
            if ((move = deltaX(getKeyMask(0))) != 0) {
                int optionId = menuSelection[screenId];
                if (getMappedValue(optionId) == 27) {
                    int page;
                    if ((page = move + getGroupLevel(0)) >= 5) {
                        // Pages wrap within 0..4.
                        page = 0;
                    }
                    if (page < 0) {
                        page = 4;
                    }
                    setLayerState(page);
                    textDirty = true;
                    nextScreen = 63;
                    // Clearing the dialog rectangle and forcing a state change makes the new page
                    // be laid out again.
                    keysPressed = 0L;
                    markDirty(false);
                }
            }
        }
    }

    // Runs the action of a menu item
    private static final boolean handleMenuAction(int action) {
        if (action == 0) {
            return false;
        }
        if (action == -3) {
            return true;
        }
        if (action == -2) {
            int selection = menuSelection[screenId];
            handleKey(listOptions[selection]);
        } else if (action == -1) {
            screenId = 0;
            resetMarks();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (action == -4) {
            enterScene(menuBackEntries[screenId], true);
        } else {
            // From 114 up, the code picks a start row in table 2. Rows in table 3 are then tried
            // in order until one's condition holds. There is no end check, so table 3 must hold a
            // passing row (for example condition 1, always true) at or after every start row.
            if (action >= 114) {
                // The first entry whose condition holds
                int row = decodeValue(2, action - 114, 0);
                while (true) {
                    int entry;
                    // Each table 3 entry packs three fields. The low byte is the condition code,
                    // bits 8 to 15 are passed to runCommand, and bits 16 and up are the action
                    // that is run next. Example: 0x00720501 is condition 1, prepare 5, then action
                    // 0x72 = 114.
                    if (checkCondition((entry = decodeValue(3, row, 0)) & 0xff)) {
                        runCommand(entry >> 8 & 0xff);
                        // The nested action can itself be 114 or more, so chains recurse. This
                        // branch reports true whatever the nested call returns.
                        handleMenuAction(entry >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            enterScene(action, false);
        }
        return true;
    }

    // The code's top bit inverts the result
    private static final boolean checkCondition(int code) {
        boolean res = true;
        switch (code & 0x7f) {
            case 1:
                res = true;
                break;
            case 2:
                res = isStoryMode() && chapter > 1 && playingHouse != 4;
                break;
            case 3:
                res = !isStoryMode();
                break;
            case 4:
                res = false;
                break;
            case 5:
                res = isTutorial() && pathQueueHead >= 0 && pendingDialog == -1 && !hasSelection();
                break;
            case 6:
                res = (moveSpeed < 0 || pathFound) && pendingDialog == -1;
                break;
            case 7:
                res = hasSelection();
                break;
            case 8:
                res = true;
                break;
            case 9:
                res = running && introDone;
                break;
            case 10:
                res = isCellSet(houseIndex, houseMap, 0);
                break;
            case 11:
                res = isCellSet(houseIndex, houseMap, challengeIndex);
                break;
            case 12:
                {
                    int type;
                    res = (type = getMappedValue(menuSelection[screenId])) == 27 || type == 28 || type == 29;
                    break;
                }
            case 13:
                res = aboutPage != 0;
                break;
            case 14:
                res = false;
                break;
            case 15:
                res = isTutorial();
                break;
            case 16:
                res = isStoryMode();
                break;
            case 17:
                res = countBits(bagCapacity) > 1;
                break;
            case 18:
                res = lowestSetBitIndex() != -1;
                break;
            case 19:
                res = true;
                break;
            case 20:
                res = textDirty;
                break;
            case 21:
                res = true;
                break;
            case 22:
                res = isStoryMode() && chapter > 1;
                break;
            case 23:
                res = isStartPhase() | bonusActive;
                break;
            case 24:
                res = availableMask != 0;
                break;
            case 25:
                res = phase <= 1;
                break;
            case 26:
                res = isMoveAllowed();
                break;
            case 27:
                res = houseIndex == 4;
                break;
            case 28:
                res = canUseItem(houseMap);
                break;
            case 29:
                res = sumLoot() > 0;
                break;
            case 30:
                res = isStartPhase();
                break;
            case 31:
                res = isSecondPhase();
                break;
            case 32:
                res = allFlagsSet() && !isFinalState();
                break;
            case 33:
                res = instance.canAttackTarget();
                break;
            case 34:
                res = instance.isBlockedInput();
                break;
            case 35:
                res = isBackKey();
                break;
            case 36:
                res = houseIndex == 4 && !treasureTaken;
                break;
            case 37:
                res = fadeRequested;
                break;
            case 38:
                res = hasTutorialStep(hoverIndex + 1) | EffectPool.isAnyOpen();
                break;
            case 39:
                res = hasTutorialStep(hoverIndex);
                break;
            case 40:
                res = phase != 0;
                break;
            case 41:
                res = rewardMode == 6;
                break;
            case 42:
                res = isTimeUp();
                break;
            case 43:
                res = countVisited() == 36 && !testBit(itemIndex2, 37);
                break;
            case 44:
                res = isObjectiveComplete() && !hasPlayerFlag(houseIndex);
                break;
            case 45:
                res = isObjectiveComplete();
                break;
            // Unknown codes, including the 0 that findCellIndex returns when an option has no
            // entry, fall through as true. So an option without a condition row is always shown.
            default:
                break;
        }
        if (code > 127) {
            return !res;
        }
        return res;
    }

    /**
     * Follows the active index of the open window. -128 is the "no selection" marker here and in
     * slotOptions.
     */
    private static void refreshInput() {
        // A window is open
        if (activePool != null) {
            int index = activePool.getActiveIndex();

            // Updates the active item
            if (windowItem != index) {
                // Hides the old value
                unmarkCell(slotOptions[0]);
                unmarkCell(slotOptions[5]);

                if (index != -128) {
                    windowItem = index;
                    markCell(index);
                } else {
                    windowItem = -128;
                    applySelection();
                }

                // Redraw
                markDirty(true);
            }
        }
    }

    // Rebuilds the items when the condition of any item has changed
    static final void applySelection() {
        if (debugVisible) {
            return;
        }
        byte[] mask = effectBlocks[screenId];
        boolean changed = false;
        search:
        for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
            byte bits = mask[byteIndex];
            int option = byteIndex << 3;
            for (int bit = 0; bit < 8; bit++) {
                if ((bits & 1 << bit) != 0) {
                    if (checkCondition(findCellIndex(option) & 0xff)) {
                        if (!isCellMarked(option)) {
                            changed = true;
                            break search;
                        }
                    } else if (isCellMarked(option)) {
                        changed = true;
                        break search;
                    }
                }
                option++;
            }
        }
        if (changed) {
            resetMarks();
            clearMarks();
            markDirty(true);
        }
    }

    // The condition code of a menu item, 0 when it has no entry
    private static final int findCellIndex(int option) {
        // The key packs the menu into the low 16 bits and the option above them. Example: menu 3,
        // option 5 gives 0x00050003.
        int key = screenId | option << 16;
        int count = entityRecords[4] & 0xffff;
        int row = -1;
        for (int i = 0; i < count; i++) {
            if (decodeValue(4, i, 0) == key) {
                row = i;
                break;
            }
        }
        if (row == -1) {
            return 0;
        }
        return decodeValue(4, row, 1);
    }

    // The list's items first, then the others
    private static final void clearMarks() {
        boolean listPass = true;
        while (true) {
            byte[] mask = effectBlocks[screenId];
            for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
                byte bits = mask[byteIndex];
                int option = byteIndex << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        boolean isListItem = decodeValue(1, option, 0) == 2;
                        if ((listPass && isListItem || !listPass && !isListItem) && checkCondition(findCellIndex(option) & 0xff)) {
                            markCell(option);
                        }
                    }
                    option++;
                }
            }
            if (!listPass) {
                // Forces refreshInput to treat the current window index as a change, so it gets
                // marked again.
                windowItem = -128;
                refreshInput();
                return;
            }
            int selection;
            // Pulls a stale selection back inside the shorter list. Example: with selection 7 and
            // 4 list items it becomes 3. A selection of 0 is left alone even when the list is
            // empty.
            if ((selection = menuSelection[screenId]) > 0 && selection > listOptionCount - 1) {
                menuSelection[screenId] = listOptionCount - 1;
            }
            listPass = false;
        }
    }

    /**
     * Column 0 of table 1 is the option's slot. Slot 2 means a list item, which is appended in
     * order; any other value is a fixed slot that keeps a single option.
     */
    private static void markCell(int option) {
        int slot;
        if ((slot = decodeValue(1, option, 0)) == 2) {
            listOptions[listOptionCount++] = option;
            return;
        }
        slotOptions[slot] = option;
    }

    private static void unmarkCell(int option) {
        // The -128 marker means the slot is empty, so there is nothing to remove.
        if (option == -128) {
            return;
        }
        int slot;
        if ((slot = decodeValue(1, option, 0)) == 2) {
            for (int i = 0; i < listOptionCount; i++) {
                if (listOptions[i] == option) {
                    // Shifts the following entries left to close the gap. The last array cell
                    // keeps its old value, but only the first listOptionCount entries are read.
                    System.arraycopy(listOptions, i + 1, listOptions, i, listOptions.length - (i + 1));
                    listOptionCount--;
                    return;
                }
            }
            return;
        }
        slotOptions[slot] = -128;
    }

    private static final boolean isCellMarked(int option) {
        int slot;
        if ((slot = decodeValue(1, option, 0)) == 2) {
            for (int i = 0; i < listOptionCount; i++) {
                if (listOptions[i] == option) {
                    return true;
                }
            }
        } else if (slotOptions[slot] == option) {
            return true;
        }
        return false;
    }

    /**
     * Empties the list and sets every fixed slot to the -128 marker.
     */
    private static final void resetMarks() {
        listOptionCount = 0;
        for (int i = 0; i < slotOptions.length; i++) {
            slotOptions[i] = -128;
        }
    }

    private static void initViewport() {
        dragOffset = 0;
        maxHp = 0;
        canvasWidth = Screen.width;
        canvasHeight = Screen.height;
        // The ring buffer spans the screen plus one spare column, or two when the width is not a
        // whole number of 32-pixel blocks, so scrolling never shows an unfilled edge. Example: 240
        // px gives 7 + 2 = 9 columns, which is 288 px.
        blockColumns = canvasWidth / 32 + (canvasWidth % 32 > 0 ? 2 : 1);
        blockRows = canvasHeight / 32 + (canvasHeight % 32 > 0 ? 2 : 1);
        backBufferWidth = blockColumns << 5;
        backBufferHeight = blockRows << 5;
        dirtyBlocks = new boolean[blockColumns * blockRows];
        blockCounts = new int[blockColumns];
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        int mapPixelWidth;
        // The camera uses 11 fractional bits per pixel. The limit is the map's pixel size shifted
        // left by 11, and fixedToPixel undoes that shift.
        worldWidth = (mapPixelWidth = mapWidth << 5) << 11;
        int mapPixelHeight;
        worldHeight = (mapPixelHeight = mapHeight << 5) << 11;
        focusX = clamp(focusX, 0, worldWidth);
        focusY = clamp(focusY, 0, worldHeight);

        // The interface's bounds
        panelLeft = (canvasWidth >> 1) - 74;
        panelRight = (canvasWidth >> 1) + 57;
        boundMinX = ScreenLayout.infoBodyX + 9;
        boundMaxX = ScreenLayout.infoBodyX + ScreenLayout.infoBodyWidth - 9;
        boundMinY = ScreenLayout.infoBodyY + 9;
        boundMaxY = ScreenLayout.infoBodyY + ScreenLayout.infoBodyHeight - 9;
        travelDistance = Screen.width + ScreenLayout.menuDialogImageWidth;
        scrollHeight = Screen.height;
        mergeFlags(7, byteBuffer);

        // The buffer image is square, sized to the larger side, and is recreated only when that
        // size changes.
        int size = max(backBufferWidth, backBufferHeight);
        if (backBufferImage != null && (backBufferImage.getWidth() != size || backBufferImage.getHeight() != size)) {
            backBufferImage = null;
        }
        if (backBufferImage == null) {
            backBuffer = (backBufferImage = Image.createImage(size, size)).getGraphics();
        }
        suspended = true;
    }

    /**
     * For negative pixels the arithmetic shift floors: -1 maps to block -1, not 0. For
     * non-negative values both shifts give the same result.
     */
    private static int toBlock(int pixel) {
        if (pixel < 0) {
            return pixel >> 5;
        }
        return pixel >>> 5;
    }

    /**
     * Drops 16 fractional bits, rounding toward zero on both sides: -0x18000 gives -1, not -2.
     */
    private static int fixedToBlock(int fixed) {
        if (fixed < 0) {
            return -(-fixed >> 16);
        }
        return fixed >> 16;
    }

    private static int fromBlock(int block) {
        if (block < 0) {
            return -(-block << 16);
        }
        return block << 16;
    }

    /**
     * Same as fixedToBlock but with 11 fractional bits, which matches the camera scale.
     */
    private static int fixedToPixel(int fixed) {
        if (fixed < 0) {
            return -(-fixed >> 11);
        }
        return fixed >> 11;
    }

    private static int nextRandom() {
        // The final mask keeps the result non-negative, so callers can use % directly.
        return (randomSeed = randomSeed + 138805 ^ 0x36728ae2) * 612124363 + 11 & 0x7fffffff;
    }

    private static int getCell(int index) {
        return tileGrid[index];
    }

    private static int getCellVariant(int cell) {
        return cell & 3;
    }

    /**
     * Kind is bits 16 to 18. Kind 5 is a switchable cell: it reads as 0 once its state bit
     * (indexed by bits 19 to 27) is set, and as 4 before that.
     */
    private static int getCellKind(int cell) {
        int kind;
        if ((kind = cell >> 16 & 7) == 5) {
            int index = getCellIndex(cell);
            if (testBit(openDoors, index)) {
                return 0;
            }
            return 4;
        }
        return kind;
    }

    private static int getCellGroup(int cell) {
        int kind;
        if ((kind = cell >> 16 & 7) == 5) {
            return 0;
        }
        return kind;
    }

    private static int getCellIndex(int cell) {
        return cell >> 19 & 0x1ff;
    }

    private static boolean hasCellFlag(int cell) {
        if ((cell >> 28 & 1) == 1) {
            return true;
        }
        return false;
    }

    private static int setCellSubtype(int cell, int value) {
        // Subtype occupies bits 6 to 10, with 5 bits, so values wrap modulo 32.
        return (cell & ~0x7c0) | (value & 0x1f) << 6;
    }

    private static int setCellGroup(int cell, int value) {
        // Group occupies bits 11 to 15, also 5 bits.
        return (cell & ~0xf800) | (value & 0x1f) << 11;
    }

    private static int setCellIndex(int cell, int value) {
        // The mask keeps bits 0 to 18 and bits 28 to 31, so the bit 28 flag survives. The index is
        // 9 bits wide (0 to 511).
        return (cell & 0xf007ffff) | (value & 0x1ff) << 19;
    }

    private static boolean isCellSet(int index) {
        return testBit(openDoors, index);
    }

    /**
     * Changing a cell's state can alter how it draws, so the whole buffer is redrawn.
     */
    private static void setCellFlag(int index) {
        setBit(openDoors, index);
        suspended = true;
    }

    private static boolean isExitDoor(int index) {
        if (exitTargets[index] > 0) {
            return true;
        }
        return false;
    }

    // Moves the camera smoothly toward the target, by speed/256 of the distance
    private static void scrollView(int x, int y, int speed) {
        int targetX = clamp(x, 0, worldWidth);
        int targetY = clamp(y, 0, worldHeight);
        focusX -= (focusX - targetX) * speed >> 8;
        focusY -= (focusY - targetY) * speed >> 8;
        cameraX = fixedToPixel(focusX) - (canvasWidth >> 1);
        cameraY = fixedToPixel(focusY) - (canvasHeight >> 1);
    }

    private static void requestRedraw() {
        suspended = true;
    }

    // Marks the block, and the tall tiles joined to it, for redraw
    private static void floodFillCells(int x, int y, boolean up, boolean down) {
        while (true) {
            if (isOutsideView(x, y)) {
                return;
            }
            // Block indices wrap through the ring buffer, the same way paintDirtyBlocks indexes
            // them.
            int block = wrapIndex(y, blockRows) * blockColumns + x % blockColumns;
            if (dirtyBlocks[block]) {
                return;
            }
            dirtyBlocks[block] = true;
            // Rows above the map have no tile to read, so only their block is marked.
            if (y < 0) {
                return;
            }
            int index = y * mapWidth + x;
            int cell = tileGrid[index];
            if (up && hasCellFlag(cell)) {
                floodFillCells(x, y - 1, true, false);
            }
            if (!down || y >= mapHeight - 1) {
                return;
            }
            int below = tileGrid[index + mapWidth];
            if (!hasCellFlag(below)) {
                break;
            }
            down = true;
            up = false;
            y++;
        }
    }

    private static void paintDirtyBlocks(int startX, int startY) {
        int firstCol = toBlock(startX);
        int firstRow = toBlock(startY);
        int lastCol = firstCol + blockColumns - 1;
        int lastRow = firstRow + blockRows - 1;
        Graphics g = backBuffer;
        int py = firstRow << 5;
        for (int row = firstRow; row <= lastRow; row++, py += 32) {
            int bufferY = wrapIndex(py, backBufferHeight);
            int rowBase = wrapIndex(row, blockRows) * blockColumns;
            int px = firstCol << 5;
            for (int col = firstCol; col <= lastCol; col++, px += 32) {
                int bufferX = wrapIndex(px, backBufferWidth);
                blockIndex = rowBase + wrapIndex(col, blockColumns);
                if (suspended || isOutsideView(col, row) || dirtyBlocks[blockIndex]) {
                    focusLost = false;
                    if (!inBounds(col, row)) {
                        // Outside the map: a black block
                        setClipRect(g, bufferX, bufferY, 32, 32);
                        drawColor(g, 0);
                        fillRoundedBox(g, bufferX, bufferY, 32, 32);
                        if (inBounds(col, row + 1)) {
                            int below = (row + 1) * mapWidth + col;
                            drawCellTile(g, tileGrid[below], col, row + 1, bufferX, bufferY + 32);
                        }
                    } else {
                        int clipY;
                        int clipHeight;
                        // Rows after the first are clipped 64 px tall, starting one block up, so a
                        // tile can overdraw into the block above it. The first row has nothing
                        // above it in view.
                        if (row == firstRow) {
                            clipY = bufferY;
                            clipHeight = 32;
                        } else {
                            clipY = bufferY - 32;
                            clipHeight = 64;
                        }
                        setClipRect(g, bufferX, clipY, 32, clipHeight);
                        int index = row * mapWidth + col;
                        drawCellTile(g, tileGrid[index], col, row, bufferX, bufferY);
                        // The tall tile below is redrawn on the first and last rows and on the
                        // buffer's wrap row, where its upper part would otherwise be cut off.
                        if (row < mapHeight - 1 && (row == lastRow || row == firstRow || bufferY == backBufferHeight - 32)) {
                            int belowIndex = (row + 1) * mapWidth + col;
                            int below;
                            if (hasCellFlag(below = tileGrid[belowIndex])) {
                                drawCellTile(g, below, col, row + 1, bufferX, bufferY + 32);
                            }
                        }
                        dirtyBlocks[blockIndex] = false;
                    }
                }
            }
        }
        areaX = firstCol;
        areaY = firstRow;
        // All blocks in view are now painted, so the next call redraws only dirty ones.
        suspended = false;
    }

    /**
     * Correct only for value >= -modulus: -1 with 9 gives 8. A value below -modulus still returns
     * a negative result.
     */
    private static int wrapIndex(int value, int modulus) {
        if (value < 0) {
            return (value + modulus) % modulus;
        }
        return value % modulus;
    }

    private static int shadeColorLight(int type) {
        if (type < 3) {
            return 6309421;
        }
        return 8333341;
    }

    private static int shadeColorMid(int type) {
        if (type < 3) {
            return 1909037;
        }
        return 3741476;
    }

    private static int shadeColorDark(int type) {
        if (type < 3) {
            return 3357008;
        }
        return 6105413;
    }

    // Fills a ground cell, shaded by the light at its corners
    private static void paintBlock(Graphics graphics, int x, int y, int type, int tileX, int tileY) {
        int index = tileY * mapWidth + tileX;
        int light00 = blockedTiles[index];
        int light10 = blockedTiles[index + 1];
        int light01 = blockedTiles[index + mapWidth];
        int light11 = blockedTiles[index + mapWidth + 1];
        if (type == 1) {
            // With no light at any corner, type 1 is drawn as a fixed 16-pixel two-colour checker
            // and other types as one flat fill.
            if (light00 == 0 && light10 == 0 && light01 == 0 && light11 == 0) {
                // A checker pattern
                drawColor(graphics, shadeColorMid(type));
                fillRoundedBox(graphics, x, y, 16, 16);
                fillRoundedBox(graphics, x + 16, y + 16, 16, 16);
                drawColor(graphics, shadeColorDark(type));
                fillRoundedBox(graphics, x, y + 16, 16, 16);
                fillRoundedBox(graphics, x + 16, y, 16, 16);
            } else {
                int mid = shadeColorMid(type);
                int light = shadeColorLight(type);
                int dark = shadeColorDark(type);
                int highlight = type < 3 ? 9330734 : 10633017;
                drawColor(graphics, blendColor(mid, light, light00));
                fillRoundedBox(graphics, x, y, 16, 16);
                drawColor(graphics, blendColor(dark, highlight, light10));
                fillRoundedBox(graphics, x + 16, y, 16, 16);
                drawColor(graphics, blendColor(dark, highlight, light01));
                fillRoundedBox(graphics, x, y + 16, 16, 16);
                drawColor(graphics, blendColor(mid, light, light11));
                fillRoundedBox(graphics, x + 16, y + 16, 16, 16);
            }
        } else if (light00 == 0 && light10 == 0 && light01 == 0 && light11 == 0) {
            drawColor(graphics, shadeColorMid(type));
            fillRoundedBox(graphics, x, y, 32, 32);
        } else {
            // Bilinear interpolation of the light over 8x8 squares
            int left = light00 << 8;
            int leftStep = light01 - light00 << 6;
            int right = light10 << 8;
            int rightStep = light11 - light10 << 6;
            int mid = shadeColorMid(type);
            int light = shadeColorLight(type);
            for (int dy = 0; dy < 32; dy += 8) {
                int value = left;
                // Splits the row span into 4 columns of 8 px. Its shift runs after the
                // subtraction, so the result keeps its sign.
                int step = right - left >> 2;
                for (int dx = 0; dx < 32; dx += 8) {
                    drawColor(graphics, blendColor(mid, light, value >> 8));
                    fillRoundedBox(graphics, x + dx, y + dy, 8, 8);
                    value += step;
                }
                left += leftStep;
                right += rightStep;
            }
        }
        // Types 1 and 15 get no border frame.
        if (type != 1 && type != 15) {
            drawFrame(graphics, 5, x, y, type);
        }
    }

    /**
     * Accepts codes 17 to 31 and 36 to 58, with no gaps. Everything else returns false.
     */
    private static boolean isActionKey(int code) {
        if (code >= 17 && code <= 31) {
            return true;
        }
        if (code >= 36 && code <= 44) {
            return true;
        }
        if (code >= 54 && code <= 57) {
            return true;
        }
        if (code >= 45 && code <= 53) {
            return true;
        }
        if (code == 58) {
            return true;
        }
        return false;
    }

    /**
     * Groups key codes 94 to 109 into direction values 16 to 24. Any other code returns 0.
     */
    private static int keyToDirection(int code) {
        switch (code) {
            case 94:
            case 95:
            case 96:
                return 16;
            case 97:
            case 98:
                return 17;
            case 99:
            case 100:
                return 18;
            case 101:
            case 102:
                return 19;
            case 103:
            case 104:
                return 20;
            case 105:
            case 106:
                return 21;
            case 107:
                return 22;
            case 108:
                return 23;
            case 109:
                return 24;
            default:
                return 0;
        }
    }

    private static final void runCommand(int command) {
        switch (command) {
            case 1:
                setBaseLayerEnabled(true);
                return;
            case 2:
                setBaseLayerEnabled(false);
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
                gameClock.start();
                clockState = 1;
                resetSession();
                touchIndex = 0;
                clearHeldKeys();
                clearKeys();
                return;
            case 7:
                gameClock.pause();
                // The pause moment is stored so that the paused time can be measured on resume.
                // clockState 2 means paused.
                touchDuration = getTimerValue();
                clockState = 2;
                return;
            case 8:
                // Input is cleared before the timer restarts, so keys pressed while paused do not
                // fire on the first tick.
                clearHeldKeys();
                clearKeys();
                gameClock.start();
                clockState = 1;
                return;
            case 9:
                gameClock.stop();
                clockState = 0;
                // Stopping the clock in the tutorial also sets houseIndex back to 0.
                if (isTutorial()) {
                    houseIndex = 0;
                }
                return;
            case 10:
                // The tick runs only while no dialog is open. Once the guide has caught the player
                // it runs even with a dialog open.
                if (hintId == -1 || guideCaught) {
                    gameClock.tick();
                    // The opening hint is shown once, at stateTicks 20. Stage 4 gets hint 6 instead
                    // of hint 1.
                    if (isStoryMode() && !isTutorial() && stateTicks == 20) {
                        if (playingHouse == 4) {
                            unlockReward(6);
                        } else {
                            unlockReward(1);
                        }
                    }
                    eventDone = false;
                    boolean slowMotion = isSkillState();
                    levelTicks++;
                    // In slow motion stateTicks advances only on even ticks, so it runs at half
                    // speed. In normal play it is set straight to levelTicks, so leaving slow
                    // motion makes stateTicks jump forward to catch up.
                    if (slowMotion) {
                        if ((levelTicks & 1) == 0) {
                            stateTicks++;
                        }
                    } else {
                        stateTicks = levelTicks;
                    }
                    // The level end is delayed 64 frames after a win and 90 frames otherwise,
                    // counted in stateTicks, so slow motion stretches the wait. levelEndFrame is
                    // moved to the current frame, so it stays non-negative and the player update
                    // stays disabled while the result is shown.
                    if (levelEndFrame != -1 && stateTicks - levelEndFrame > (levelOver ? 64 : 90)) {
                        levelEndFrame = stateTicks;
                        if (isStoryMode()) {
                            // In timed mode a frozen level also clears the 16 key times and the 8
                            // key states and repeats. This stops held keys from carrying over into
                            // the result screen.
                            if (stageEnded) {
                                for (int i = 0; i < 16; i++) {
                                    collectedFlags[i] = 0;
                                }
                                for (int i = 0; i < 8; i++) {
                                    statusEffect[i] = 0;
                                    magicCooldowns[i] = 0;
                                }
                            }
                            if (playingHouse == -1) {
                                phase = 2;
                                houseMap = 0;
                            } else if (houseIndex != 4 || treasureTaken) {
                                bonusActive = true;
                                finishLevel();
                            }
                        } else if (isTimeUp()) {
                            advanceCell();
                            updateCellIfBetter(houseIndex, houseMap, challengeIndex, levelTime);
                        }
                        setPendingKey(62);
                        break;
                    }
                    boolean frozen = isStoryMode() ? stageEnded : challengeEnded;
                    // No clock runs in ghost mode, after a win, while frozen, or in play state 4.
                    // levelTime must start above 0 for either clock to move, including the
                    // count-up clock.
                    if (!godMode && levelTime > 0 && !levelOver && !frozen && houseIndex != 4) {
                        if (isStoryMode()) {
                            // Countdown and count-up clocks also run at half rate in slow motion:
                            // they step only on odd ticks.
                            if (!slowMotion || (levelTicks & 1) != 0) {
                                levelTime--;
                            }
                            // This block runs only on the tick the countdown reaches exactly 0.
                            // The countdown stops at 0 (levelTime > 0 above), so
                            // time-up fires once.
                            if (levelTime == 0) {
                                enqueueEvent((byte) 1, 131);
                                handleTimeUp();
                                unlockReward(4);
                                if (fadeActive) {
                                    spawnLoot();
                                }
                            }
                        } else if (wrongPickups > 0) {
                            if (!slowMotion || (levelTicks & 1) != 0) {
                                wrongPickups--;
                            }
                        } else if (!slowMotion || (levelTicks & 1) != 0) {
                            levelTime++;
                        }
                    }
                    if (messageTimer >= 0) {
                        messageTimer--;
                    }
                    int processed = 0;
                    // enemyIndices is rebuilt from the start every tick. It has to hold at least
                    // as many entries as there can be enemies among the 38 unit slots.
                    guardCount = 0;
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
                                        if (!levelOver && levelEndFrame < 0 && (!isTutorial() || !guideCaught)) {
                                            if (fadeActive) {
                                                if (getKeyMask(3) == 0) {
                                                    int keys;
                                                    if ((keys = getKeyMask(2)) != 0 && isTutorial()) {
                                                        canMove = true;
                                                    }
                                                    int dx = deltaX(keys);
                                                    int dy = deltaY(keys);
                                                    lightX = clamp(lightX + (dx << 15), 0, worldWidth);
                                                    lightY = clamp(lightY + (dy << 15), 0, worldHeight);
                                                    easeTowards(0, 0, 128);
                                                    scrollView(lightX, lightY, 96);
                                                    // While the map view is open and key 3 is not held,
                                                    // the player's own update stops here. The cursor
                                                    // moves half a tile per tick (1 << 15) and is
                                                    // clamped to the map cursor limits. Pressing key 3
                                                    // falls through, closes the view and masks the key
                                                    // so it does not also act as fire.
                                                    break;
                                                }
                                                spawnLoot();
                                                applyKeyMask(3);
                                            }
                                            boolean frozenNow;
                                            int direction;
                                            if (frozenNow = isStoryMode() ? stageEnded : challengeEnded) {
                                                direction = 0;
                                                currentSpeed = 0;
                                            } else {
                                                direction = resolveDirection(getKeyMask(2));
                                                if (getKeyMask(3) != 0 && tryStartMove()) {
                                                    applyKeyMask(3);
                                                }
                                            }
                                            int followSpeed = 32;
                                            int startX = unitX[player];
                                            int startY = unitY[player];
                                            if (nextWave > 0) {
                                                nextWave--;
                                            }
                                            int speed = 0;
                                            int stepX = deltaX(direction);
                                            int stepY = deltaY(direction);
                                            if (direction != 0) {
                                                idleSince = -1;
                                                // Starting to walk from standing restarts the state
                                                // clock and the walked distance. If the player was
                                                // already moving, only the camera follow speeds up.
                                                if (isSlotIdle(player)) {
                                                    setSlotAux1(player, levelTicks);
                                                    turnTimer = 0;
                                                } else {
                                                    followSpeed = 64;
                                                }
                                                setFacing(player, direction);
                                                setSlotState(player, 1);
                                                if (isAttackState()) {
                                                    collectAround(startX, startY);
                                                }
                                                // The speeds are fractions of a tile per frame:
                                                // 19660 is about 0.3 tile, and 5242, the sneaking
                                                // speed, is about 0.08 tile. Sneaking takes priority
                                                // over the speed boost.
                                                int baseSpeed = pathFound ? 19660 : bonusFactor;
                                                currentSpeed = speed = isMovePhase() ? 5242 : baseSpeed;
                                                playerDirection = direction;
                                                decelSteps = 0;
                                            } else if (currentSpeed == 0) {
                                                if (!isSlotIdle(player)) {
                                                    setSlotAux1(player, levelTicks);
                                                }
                                                setSlotState(player, 0);
                                                easeTowards(0, 0, 48);
                                            } else {
                                                // Key released: glide to a stop
                                                easeTowards(0, 0, 64);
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
                                                    setSlotState(player, 0);
                                                }
                                                speed = currentSpeed;
                                                setFacing(player, playerDirection);
                                                if (isAttackState()) {
                                                    collectAround(startX, startY);
                                                }
                                            }
                                            turnTimer += speed;
                                            int moveX = stepX * speed;
                                            int moveY = stepY * speed;
                                            if (moveEntity(player, moveX, moveY)) {
                                                easeTowards(stepX << 16 << 1, stepY << 16 << 1, 48);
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
                                                    int tileX = fixedToBlock(cornerX);
                                                    int tileY = fixedToBlock(cornerY);
                                                    // A corner outside the map ends the search with no
                                                    // slide, even if a later corner would have been
                                                    // free.
                                                    if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
                                                        slideDirection = 0;
                                                        break;
                                                    }
                                                    int tile;
                                                    int shape = getCellKind(tile = getCell(toIndex(tileX, tileY)));
                                                    int passable = 0;
                                                    // When the player leaves tracks, a full block (shape
                                                    // 4) of kind 1 is skipped. Its box then stays at
                                                    // 0,0,0,0, so the corner almost always tests as
                                                    // free.
                                                    if (isAttackState() && shape == 4 && getCellVariant(tile) == 1) {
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
                                                                left = fromBlock(tileX);
                                                                top = fromBlock(tileY);
                                                                right = fromBlock(tileX + 1);
                                                                bottom = fromBlock(tileY) + 21845;
                                                                break;
                                                            case 2:
                                                                left = fromBlock(tileX);
                                                                top = fromBlock(tileY);
                                                                right = fromBlock(tileX) + 43690;
                                                                bottom = fromBlock(tileY + 1);
                                                                break;
                                                            case 3:
                                                                left = fromBlock(tileX) + 21845;
                                                                top = fromBlock(tileY);
                                                                right = fromBlock(tileX + 1);
                                                                bottom = fromBlock(tileY + 1);
                                                                break;
                                                            case 4:
                                                                left = fromBlock(tileX);
                                                                top = fromBlock(tileY);
                                                                right = fromBlock(tileX + 1);
                                                                bottom = fromBlock(tileY + 1);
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
                                                // unblocked move sets it back to -1, so
                                                // any other value blocks sliding until the player
                                                // makes an unblocked move.
                                                if (slideDirection > 0 && slideLock == -1) {
                                                    setFacing(player, slideDirection);
                                                    setSlotState(player, 1);
                                                    // The slide uses the same speed as the blocked move,
                                                    // so a slide step is never longer than the step that
                                                    // failed.
                                                    moveEntity(player, deltaX(slideDirection) * speed,
                                                            deltaY(slideDirection) * speed);
                                                }
                                            } else {
                                                slideLock = -1;
                                                easeTowards(0, 0, 48);
                                            }
                                            int checkX = unitX[player];
                                            int checkY = unitY[player];
                                            // A position off the map, or on a tile whose value is
                                            // 0, counts as a fall.
                                            if (checkX >= 0 && checkY >= 0 && fixedToBlock(checkX) < mapWidth
                                                    && fixedToBlock(checkY) < mapHeight) {
                                                if (getCell(toIndex(fixedToBlock(checkX), fixedToBlock(checkY))) == 0) {
                                                    refreshScreen();
                                                }
                                            } else {
                                                refreshScreen();
                                            }
                                            if (speed == 0) {
                                                // Standing inside a solid tile: step out to a free neighbour
                                                int posX = unitX[player];
                                                int posY = unitY[player];
                                                // 16384 is a quarter tile, so this is a
                                                // half-tile-wide footprint. The +1 and -1 keep an
                                                // edge that lies exactly on a tile boundary from
                                                // pulling in the next tile.
                                                int minTileX = fixedToBlock(posX - 16384 + 1);
                                                int minTileY = fixedToBlock(posY - 16384 + 1);
                                                int maxTileX = fixedToBlock(posX + 16384 - 1);
                                                int maxTileY = fixedToBlock(posY + 16384 - 1);
                                                int freed;
                                                unstuck: {
                                                    if (minTileX >= 0 && maxTileX < mapWidth && minTileY >= 0 && maxTileY < mapHeight) {
                                                        for (int tx = minTileX; tx <= maxTileX; tx++) {
                                                            for (int ty = minTileY; ty <= maxTileY; ty++) {
                                                                if (getCellKind(getCell(toIndex(tx, ty))) == 4) {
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
                                                                        if (getCellKind(getCell(toIndex(nx, ny))) == 0) {
                                                                            if (nx != tx) {
                                                                                // Only the axis that differs from the solid tile is
                                                                                // moved. The unit is placed half a tile past
                                                                                // fromBlock of the neighbour tile.
                                                                                unitX[player] = fromBlock(nx) + 32768;
                                                                            }
                                                                            if (ny != ty) {
                                                                                unitY[player] = fromBlock(ny) + 32768;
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
                                                boolean invincible = isRetreatState();
                                                boolean sneaking = isMovePhase();
                                                int hits;
                                                // The second argument differs in ghost mode (208
                                                // instead of 478) and controls which units count as
                                                // collisions.
                                                if ((hits = findNearby(player, godMode ? 208 : 478)) > 0) {
                                                    // Hits are handled from last to first. Several hits
                                                    // can each reset or nudge the player in the same
                                                    // tick, and the first entry in nearbyUnits is
                                                    // applied last.
                                                    for (int h = hits - 1; h >= 0; h--) {
                                                        int other = nearbyUnits[h];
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
                                                                        setSlotState(player, 0);
                                                                    }
                                                                    if (!invincible && !sneaking) {
                                                                        endStage();
                                                                        setSlotState(other, 0);
                                                                    } else {
                                                                        if (getSlotState(other) != 1) {
                                                                            break;
                                                                        }
                                                                        int otherFacing = getFacing(other);
                                                                        if (invincible) {
                                                                            setUnitState(other, 14, otherFacing);
                                                                        } else {
                                                                            setUnitState(other, 15, otherFacing);
                                                                        }
                                                                    }
                                                                    int otherX = unitX[other];
                                                                    int otherY = unitY[other];
                                                                    int pushDirection;
                                                                    if (absValue(otherX - startX) - halfWidth(other) - halfWidth(player)
                                                                            > absValue(otherY - startY) - halfHeight(other) - halfHeight(player)) {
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
                                                                        setFacing(player, pushDirection);
                                                                    }
                                                                    int backDirection = oppositeDir(pushDirection);
                                                                    setFacing(other, backDirection);
                                                                    // The nudge is a tenth of a tile per axis: 65536 /
                                                                    // 10 = 6553, or -6553 because integer division
                                                                    // rounds toward zero. The player moves this way away
                                                                    // from the enemy.
                                                                    int pushX = (deltaX(backDirection) << 16) / 10;
                                                                    int pushY = (deltaY(backDirection) << 16) / 10;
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
                                                                if (canCollect && !isMoveState()) {
                                                                    beginPlay(other);
                                                                }
                                                                break;
                                                            case 6:
                                                                break;
                                                            case 7:
                                                                loot(other, false);
                                                                break;
                                                            default:
                                                                unitX[player] = startX;
                                                                unitY[player] = startY;
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                            int facing = getFacing(player);
                                            // The camera aims one tile ahead in the facing
                                            // direction and one tile (65536) above the player,
                                            // plus cameraOffsetX and cameraOffsetY. It follows at
                                            // rate 32 when idle and 64 while walking or gliding.
                                            scrollView(unitX[player] + cameraOffsetX + (deltaX(facing) << 16),
                                                    unitY[player] + cameraOffsetY + (deltaY(facing) << 16) - 65536,
                                                    followSpeed);
                                            if (pathFound && !isSlotIdle(player)) {
                                                allocSlot((byte) 17, unitX[player], unitY[player] - 1,
                                                        getAnimationFrame(false, false, true), 0, 0, 0);
                                            }
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        // This is recorded before the pause check, so paused
                                        // enemies are still listed as enemies.
                                        enemyIndices[guardCount] = unit;
                                        guardCount++;
                                        int enemy = unit;
                                        int slot = getGuardSlot(unit);
                                        if (isAttackState()) {
                                            // While enemies are paused, the state time moves
                                            // forward one frame per tick, so elapsed stays the
                                            // same and timed states resume where they stopped. The
                                            // alert timer still counts down.
                                            setSlotAux1(enemy, getSlotAux1(enemy) + 1);
                                            if (alertTimer[slot] > 0) {
                                                alertTimer[slot]--;
                                            }
                                            break;
                                        }
                                        int state = getSlotState(enemy);
                                        int elapsed = stateTicks - getSlotAux1(enemy);
                                        boolean frozenNow;
                                        // A frozen level forces every enemy back to state 0, and
                                        // case 0 then refuses to start patrolling.
                                        if (frozenNow = isStoryMode() ? stageEnded : challengeEnded) {
                                            state = 0;
                                            setSlotState(enemy, 0);
                                        }
                                        guardWalking[slot] = 1;
                                        switch (state) {
                                            case 0:
                                                if (!frozenNow) {
                                                    setSlotState(enemy, 1);
                                                    setSlotAux1(enemy, stateTicks);
                                                }
                                                break unitSwitch;
                                            // State 13 falls through into the walk code facing up
                                            // (1) at the fixed speed 10485. Tile triggers are
                                            // ignored in this state.
                                            case 13:
                                                setFacing(enemy, 1);
                                            case 1:
                                            case 2:
                                                {
                                                    int posX = unitX[enemy];
                                                    int posY = unitY[enemy];
                                                    int facing = getFacing(enemy);
                                                    int speed = isObjectiveComplete() ? 9175 : scaleByMode(5898);
                                                    if (state == 13) {
                                                        speed = 10485;
                                                    }
                                                    int moveX = deltaX(facing) * speed;
                                                    int moveY = deltaY(facing) * speed;
                                                    int tile;
                                                    // The tiles three steps and two steps behind the new
                                                    // move are checked. State 4 starts only when the
                                                    // first is kind 3 and the second is not, that is on
                                                    // the step where the enemy has just passed the edge
                                                    // of a kind-3 run. The tile's parameter is passed on
                                                    // as the state parameter.
                                                    if (getCellVariant(tile = getCell(toIndex(fixedToBlock(posX - moveX * 3),
                                                            fixedToBlock(posY - moveY * 3)))) == 3) {
                                                        int tileValue = getCellIndex(tile);
                                                        if (getCellVariant(getCell(toIndex(fixedToBlock(posX - (moveX << 1)),
                                                                fixedToBlock(posY - (moveY << 1))))) != 3) {
                                                            setUnitState(enemy, 4, tileValue);
                                                        }
                                                    }
                                                    moveEntity(enemy, moveX, moveY);
                                                    int overlaps;
                                                    // Any overlap undoes the whole move, and the enemy
                                                    // is set to one step behind its old position (posX -
                                                    // moveX).
                                                    if ((overlaps = collectNearby(enemy, 6, 65536, 65536, false)) > 0) {
                                                        unitX[enemy] = posX - moveX;
                                                        unitY[enemy] = posY - moveY;
                                                        int scanning = 1;
                                                        for (int h = overlaps - 1; scanning != 0 && h >= 0; h--) {
                                                            int other = nearbyUnits[h];
                                                            switch (unitTypes[other]) {
                                                                case 1:
                                                                    {
                                                                        int otherState = getSlotState(other);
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
                                                                        if ((otherFacing = getFacing(other)) != towardOther
                                                                                && (otherState == 1 || otherState == 6)) {
                                                                            if (otherState != 5 && otherState != 6) {
                                                                                setUnitState(other, 7, oppositeDir(otherFacing));
                                                                            } else {
                                                                                setUnitState(other, 7, getSlotAux2(other));
                                                                            }
                                                                            setUnitState(enemy, 12, oppositeDir(facing));
                                                                            facing = towardOther;
                                                                            int away = oppositeDir(towardOther);
                                                                            setFacing(enemy, facing);
                                                                            setFacing(other, away);
                                                                            break;
                                                                        }
                                                                        setFacing(enemy, oppositeDir(facing));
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
                                                                        setUnitState(enemy, 15, getFacing(enemy));
                                                                        int curX = unitX[enemy];
                                                                        int curY = unitY[enemy];
                                                                        if (absValue(curX - otherX) - halfWidth(enemy) - halfWidth(other)
                                                                                > absValue(curY - otherY) - halfHeight(enemy) - halfHeight(other)) {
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
                                                                        int back = oppositeDir(facing);
                                                                        setFacing(other, facing);
                                                                        setFacing(enemy, back);
                                                                        int pushX = (deltaX(back) << 16) / 10;
                                                                        int pushY = (deltaY(back) << 16) / 10;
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
                                                    if (absValue(offX) < speed) {
                                                        newX -= offX;
                                                    }
                                                    if (absValue(offY) < speed) {
                                                        newY -= offY;
                                                    }
                                                    // Triggers fire only when both coordinates are
                                                    // exactly on the grid. Snapping makes this happen
                                                    // once per tile crossed, not on every frame.
                                                    if (state != 13 && newX % 65536 == 0 && newY % 65536 == 0) {
                                                        int tileX = fixedToBlock(newX);
                                                        int tileY = fixedToBlock(newY);
                                                        byte trigger;
                                                        if ((trigger = tileFlags[toIndex(tileX, tileY)]) > 0) {
                                                            chooseDirection(enemy, trigger);
                                                            // The trigger tile is packed as tileX << 16 | tileY.
                                                            // The walk home unpacks Y with & 0xff, so only tile rows
                                                            // below 256 come back unchanged.
                                                            guardHome[slot] = tileX << 16 | tileY;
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
                                                        setSlotState(enemy, 11);
                                                    } else {
                                                        setSlotState(enemy, 0);
                                                    }
                                                    setCellFlag(getSlotAux2(enemy));
                                                }
                                                break;
                                            case 4:
                                            case 17:
                                                {
                                                    int facing = getFacing(enemy);
                                                    if (elapsed == 2) {
                                                        setFacing(enemy, oppositeDir(facing));
                                                        break;
                                                    }
                                                    if (elapsed == 6) {
                                                        int flag = getSlotAux2(enemy);
                                                        // This clears one bit of openDoors: word flag >> 5,
                                                        // bit flag & 31. For example, flag 37 clears bit 5
                                                        // of word 1. The step runs at frame 6, between the
                                                        // two turns at frames 2 and 8.
                                                        openDoors[flag >> 5] &= ~(1 << (flag & 0x1f));
                                                        requestRedraw();
                                                        break;
                                                    }
                                                    if (elapsed == 8) {
                                                        setFacing(enemy, oppositeDir(facing));
                                                        if (state == 17) {
                                                            setSlotState(enemy, 11);
                                                            break;
                                                        }
                                                        setUnitState(enemy, 0, 0);
                                                    }
                                                    break;
                                                }
                                            case 5:
                                                if (elapsed >= 75) {
                                                    setFacing(enemy, getSlotAux2(enemy));
                                                    setUnitState(enemy, 0, 0);
                                                }
                                                break unitSwitch;
                                            case 6:
                                                {
                                                    int facing = getFacing(enemy);
                                                    // Looking around: the enemy rotates every 20 frames,
                                                    // at frames 0, 20, 40, 60 and 80. At frame 80 the
                                                    // stored direction is restored and patrol resumes.
                                                    if (elapsed % 20 == 0) {
                                                        setFacing(enemy, rotateBitsRight(facing));
                                                    }
                                                    if (elapsed == 80) {
                                                        setFacing(enemy, getSlotAux2(enemy));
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
                                                    setFacing(enemy, getSlotAux2(enemy) & 0xffff);
                                                    setUnitState(enemy, 0, 0);
                                                }
                                                break;
                                            case 8:
                                                {
                                                    unlockReward(3);
                                                    int posX = unitX[enemy];
                                                    int posY = unitY[enemy];
                                                    // In state 8 the enemy first walks onto the grid.
                                                    // The chase starts only after it stands exactly on a
                                                    // tile and at least 10 frames have passed.
                                                    if (posX % 65536 == 0 && posY % 65536 == 0) {
                                                        if (elapsed >= 10) {
                                                            targetPlayer(enemy);
                                                        }
                                                        break;
                                                    }
                                                    int facing = getFacing(enemy);
                                                    int speed = scaleByMode(5898);
                                                    int moveX = deltaX(facing) * speed;
                                                    int moveY = deltaY(facing) * speed;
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
                                                    if (absValue(offX) < speed) {
                                                        newX -= offX;
                                                    }
                                                    if (absValue(offY) < speed) {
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
                                                    if (canMoveUnit(enemy) || alertTimer[slot] > 0) {
                                                        alertTimer[slot]--;
                                                        int playerX = unitX[playerUnit];
                                                        int playerY = unitY[playerUnit];
                                                        // A sighting is packed as facing << 16 | tileX << 8
                                                        // | tileY. Tile X and Y get 8 bits each. Adding
                                                        // 32768 rounds the position to the nearest tile.
                                                        int sighting = getFacing(playerUnit) << 16
                                                                | fixedToBlock(playerX + 32768) << 8
                                                                | fixedToBlock(playerY + 32768);
                                                        lastSighting[slot] = sighting;
                                                    }
                                                    moveUnit(enemy, scaleByMode(10485));
                                                    break unitSwitch;
                                                }
                                            case 10:
                                                if (elapsed < 9) {
                                                    // For the first 9 frames of the search state the
                                                    // enemy faces the direction the player was last seen
                                                    // facing. After that it turns every 10 frames, and
                                                    // after 50 frames it walks back to its trigger tile.
                                                    setFacing(enemy, lastSighting[slot] >> 16);
                                                } else if (elapsed % 10 == 9 && !levelOver) {
                                                    setFacing(enemy, rotateBitsRight(getFacing(enemy)));
                                                }
                                                if (elapsed >= 50) {
                                                    setUnitState(enemy, 11, 0);
                                                    int home;
                                                    pathCheckUnit(enemy, (home = guardHome[slot]) >> 16, home & 0xff);
                                                    break unitSwitch;
                                                }
                                                break;
                                            case 11:
                                                moveUnit(enemy, scaleByMode(5898));
                                                break;
                                            case 14:
                                            case 15:
                                                // After 50 frames the enemy walks on, facing away
                                                // from the direction stored when the state began.
                                                if (elapsed > 50) {
                                                    int previous = getSlotAux2(enemy);
                                                    setUnitState(enemy, 1, 0);
                                                    setFacing(enemy, oppositeDir(previous));
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Seeing the player updates the sighting every tick. In
                                        // the search state the chase starts again at once. In any
                                        // other state except 8 and 9, the enemy becomes alerted.
                                        if (canMoveUnit(enemy)) {
                                            int playerX = unitX[playerUnit];
                                            int playerY = unitY[playerUnit];
                                            int playerFacing = getFacing(playerUnit);
                                            int tileX = fixedToBlock(playerX + 32768);
                                            int tileY = fixedToBlock(playerY + 32768);
                                            lastSighting[slot] = playerFacing << 16 | tileX << 8 | tileY;
                                            if (state == 10) {
                                                targetPlayer(enemy);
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
                                        int npcState = getSlotState(unit);
                                        int posX = unitX[npc];
                                        int posY = unitY[npc];
                                        int playerX = unitX[playerUnit];
                                        int playerY = unitY[playerUnit];
                                        int distX = absValue(posX - playerX);
                                        int distY = absValue(posY - playerY);
                                        if (!isRewardUnlocked(5) && canReach(posX, posY, playerX, playerY, 4)) {
                                            unlockReward(5);
                                        }
                                        int powered = !isRetreatState() && !isMovePhase() ? 0 : 1;
                                        // An NPC notices a player who is neither invincible nor
                                        // sneaking, closer than two tiles (131072) on both axes
                                        // and in line of sight. noticeFrame is set 10 frames
                                        // ahead.
                                        if (powered == 0 && distX < 131072 && distY < 131072
                                                && canReach(posX, posY, playerX, playerY, 4)) {
                                            setUnitState(npc, 18, 0);
                                            noticeFrame = stateTicks + 10;
                                        }
                                        int elapsed = stateTicks - getSlotAux1(npc);
                                        switch (npcState) {
                                            case 0:
                                                // After standing for more than 80 frames, the NPC
                                                // turns to the reverse of a random turn and walks
                                                // again. The current frame is kept as the time of
                                                // its last turn.
                                                if (elapsed > 80) {
                                                    setFacing(npc, oppositeDir(randomize(getFacing(npc))));
                                                    setUnitState(npc, 1, stateTicks);
                                                }
                                                break;
                                            case 1:
                                                {
                                                    int facing = getFacing(npc);
                                                    // The parameter holds the frame of the last random
                                                    // turn. A new turn needs at least 30 frames since
                                                    // then and a 1-in-32 roll.
                                                    if (getSlotAux2(npc) < stateTicks - 30 && randomInt(32) == 0) {
                                                        facing = randomize(facing);
                                                        setFacing(npc, facing);
                                                        setSlotAux2(npc, stateTicks);
                                                    }
                                                    if (moveEntity(npc, deltaX(facing) * 5242, deltaY(facing) * 5242)) {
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
                                                    setFacing(npc, facing);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 4:
                                    if (!isRewardUnlocked(2)) {
                                        int loot = unit;
                                        // The loot hint is shown once, when the player comes
                                        // within 10 tiles of loot on both axes.
                                        int tileDistX = fixedToBlock(absValue(unitX[loot] - unitX[playerUnit]));
                                        int tileDistY = fixedToBlock(absValue(unitY[loot] - unitY[playerUnit]));
                                        if (tileDistX < 10 && tileDistY < 10) {
                                            unlockReward(2);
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
                                        int elapsed = (now = levelTicks) - getSlotAux1(cursor);
                                        int cursorState = getSlotState(cursor);
                                        int playerX = unitX[playerUnit];
                                        int playerY = unitY[playerUnit];
                                        int behind = oppositeDir(getFacing(playerUnit));
                                        int targetX = playerX + (deltaX(behind) << 16);
                                        int targetY = playerY + (deltaY(behind) << 16);
                                        if (cursorState == 0) {
                                            if (blinkPhase == 1 && !isManualMode()) {
                                                issueOrder(3, 0);
                                            }
                                        } else if (cursorState == 1) {
                                            if (blinkPhase == 2) {
                                                // Circle around the highlighted area
                                                followRate = 128;
                                                int baseX = targetX - (deltaX(behind) << 16);
                                                int baseY = targetY - (deltaY(behind) << 16);
                                                // The orbit centre is moved by half the difference
                                                // of opposite insets (1 against 3 in X, 2 against 0
                                                // in Y). The orbit's diameters are the sums of those
                                                // insets, in tiles.
                                                int centerX = baseX + (adjacency[1] - adjacency[3] << 16 >> 1);
                                                int centerY = baseY + (adjacency[2] - adjacency[0] << 16 >> 1);
                                                int spanX = adjacency[1] + adjacency[3] << 16;
                                                int spanY = adjacency[2] + adjacency[0] << 16;
                                                int angle;
                                                // The angle wraps at 512 per turn and advances
                                                // 640/17 per tick. Over the 17 ticks of this phase
                                                // it sweeps 640, which is one and a quarter turns.
                                                int offsetX = cos(angle = safeTimer + elapsed * 640 / 17 & 0x1ff, spanX >> 1);
                                                int offsetY = sin(angle, spanY >> 1);
                                                targetX = centerX + offsetX;
                                                targetY = centerY + offsetY;
                                                if (elapsed >= 17) {
                                                    safeTimer = Integer.MAX_VALUE;
                                                    endTurn();
                                                }
                                            } else if (blinkPhase == 0) {
                                                targetX = focusX;
                                                targetY = focusY;
                                            } else if (elapsed >= glowPattern[blinkPhase]) {
                                                endTurn();
                                            }
                                        }
                                        if (cursorState == 3) {
                                            unitX[cursor] = targetX;
                                            unitY[cursor] = targetY;
                                            if (blinkPhase == 1 && !isManualMode()) {
                                                break;
                                            }
                                            selectActiveUnit();
                                            break;
                                        }
                                        if (cursorState == 2) {
                                            // In phase 0 a held cursor jumps to its target only
                                            // after 13 ticks. Phase 1 cannot finish until
                                            // isManualMode().
                                            if (blinkPhase != 0 || elapsed > 13) {
                                                unitX[cursor] = targetX;
                                                unitY[cursor] = targetY;
                                            }
                                            if (elapsed >= blinkPattern[blinkPhase] && (blinkPhase != 1 || isManualMode())) {
                                                selectActiveUnit();
                                            }
                                            break;
                                        }
                                        if (targetX == posX && targetY == posY) {
                                            // The arrival tick is recorded once per stop. Any
                                            // further movement sets it back to -1.
                                            if (cursorStopTick == -1) {
                                                cursorStopTick = now;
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
                                        cursorFacing = absValue(stepX) >= absValue(stepY) ? heading & 0xa : heading & 5;
                                        cursorStopTick = -1;
                                        break;
                                    }
                                case 8:
                                    {
                                        int guide = unit;
                                        if (guideCaught) {
                                            setSlotState(guide, 0);
                                            scrollView(unitX[guide], unitY[guide], 96);
                                            break;
                                        }
                                        int hits;
                                        if ((hits = findNearby(guide, 3)) > 0) {
                                            for (int h = hits - 1; h >= 0; h--) {
                                                int other = nearbyUnits[h];
                                                switch (unitTypes[other]) {
                                                    case 0:
                                                        // A player touching the guide is moved below it,
                                                        // with an extra 8192 (an eighth of a tile) of gap,
                                                        // and then re-sorted for drawing.
                                                        unitY[other] = unitY[guide] + halfHeight(guide) + halfHeight(other) + 8192;
                                                        sortSlot(other);
                                                        break;
                                                    case 1:
                                                        // Touching an enemy ends the guide's run.
                                                        // guideCaught also keeps the tick running while
                                                        // dialogs are open.
                                                        guideCaught = true;
                                                        if (fadeActive) {
                                                            spawnLoot();
                                                        }
                                                        endStage();
                                                        setSlotState(guide, 0);
                                                        setSlotState(other, 0);
                                                        setUnitState(playerUnit, 0, 0);
                                                        break unitSwitch;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        int stepTime = stateTicks - itemTicks;
                                        switch (tutorialProgress) {
                                            case 4:
                                                if (stepTime == 5) {
                                                    setFacing(guide, 2);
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
                                                    setCellFlag(0);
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
                                                if (stepTime > 5 && hintId == -1) {
                                                    activeUnit = allocSlot((byte) 5, unitX[guide] + 65536, unitY[guide], 0, 0, 0, 0);
                                                    blinkPhase = 0;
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
                                                    setCellFlag(2);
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
                                sortSlot(unit);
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
                    if (eventQueueLength != 0) {
                        byte event = eventQueueHead;
                        switch (eventQueueTypes[event]) {
                            case 0:
                                setPendingKey(eventQueueArgs[event]);
                                advanceQueue();
                                break;
                            case 1:
                                if (pendingDialog == -1) {
                                    handleKey(33);
                                    pendingDialog = eventQueueArgs[event];
                                    break;
                                }
                                if (dialogState == -1) {
                                    pendingDialog = -1;
                                    advanceQueue();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    eventPending = eventDone;
                    // Tutorial steps advance only when their frame count matches exactly or a
                    // dialog has closed. Steps 6, 9 and 10 move the tutorial on without passing
                    // through every number.
                    if (isTutorial()) {
                        int stepTime = stateTicks - itemTicks;
                        switch (tutorialProgress) {
                            case 0:
                                if (stepTime == 15) {
                                    showHint(301);
                                    headerId = 317;
                                    break;
                                }
                                if (stepTime > 15 && hintId == -1) {
                                    showHint(302);
                                    setTutorialStep(1);
                                    break;
                                }
                                return;
                            case 1:
                                if (hintId == -1) {
                                    headerId = -1;
                                    showHeader(312);
                                    setTutorialStep(2);
                                    break;
                                }
                                return;
                            case 2:
                                if (stepTime == 5) {
                                    headerId = 318;
                                }
                                // Step 2 waits until tutorialPickups is exactly 20.
                                if (tutorialPickups == 20) {
                                    showHeader(-1);
                                    headerId = -1;
                                    setTutorialStep(3);
                                    break;
                                }
                                return;
                            case 3:
                                if (stepTime == 5) {
                                    showHint(303);
                                    break;
                                }
                                if (stepTime > 5 && hintId == -1) {
                                    setTutorialStep(4);
                                    break;
                                }
                                return;
                            case 5:
                                if (stepTime == 5) {
                                    showHint(304);
                                } else if (stepTime > 5 && hintId == -1) {
                                    showHeader(313);
                                    if (idleSince == -1) {
                                        headerId = 319;
                                    } else {
                                        headerId = 320;
                                    }
                                }
                                if (isCellSet(1)) {
                                    showHeader(-1);
                                    headerId = -1;
                                    setTutorialStep(7);
                                    break;
                                }
                                return;
                            case 6:
                                // Step 6 goes back to step 5 once no dialog is open, or as soon as
                                // idleSince has been set.
                                if (hintId != -1 && idleSince == -1) {
                                    return;
                                }
                                setTutorialStep(5);
                                break;
                            case 7:
                                if (stepTime == 5) {
                                    showHint(306);
                                    break;
                                }
                                if (stepTime > 5 && hintId == -1) {
                                    setTutorialStep(8);
                                    break;
                                }
                                return;
                            case 9:
                                if (stepTime == 5) {
                                    showHint(307);
                                    break;
                                }
                                if (stepTime > 5 && hintId == -1) {
                                    showHint(-1);
                                    setTutorialStep(10);
                                    break;
                                }
                                return;
                            case 10:
                                if (stepTime == 25) {
                                    showHint(308);
                                    break;
                                }
                                if (stepTime > 25 && hintId == -1) {
                                    setTutorialStep(11);
                                    break;
                                }
                                return;
                            case 11:
                                if (stepTime == 5) {
                                    showHeader(314);
                                    headerId = 321;
                                    break;
                                }
                                if (stepTime > 5 && hasShield) {
                                    setTutorialStep(12);
                                    showHeader(315);
                                    headerId = 322;
                                    break;
                                }
                                return;
                            case 12:
                                if (stepTime > 10 && canMove) {
                                    setTutorialStep(13);
                                    headerId = 323;
                                    break;
                                }
                                return;
                            case 13:
                                if (stepTime > 10 && hasTurbo) {
                                    setTutorialStep(14);
                                    headerId = -1;
                                    showHeader(-1);
                                    break;
                                }
                                return;
                            case 14:
                                if (stepTime == 35) {
                                    showHint(309);
                                    break;
                                }
                                if (stepTime > 35 && hintId == -1) {
                                    setTutorialStep(15);
                                    break;
                                }
                                return;
                            case 16:
                                if (stepTime == 5) {
                                    showHint(310);
                                }
                                if (isCellSet(3)) {
                                    setTutorialStep(18);
                                    setSlotState(firstUnit, 13);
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
                showHint(-1);
                applyKeyMask(3);
                applyKeyMask(4);
                return;
            case 12:
                instance.loadSplash();
                return;
            case 13:
                instance.unloadSplash();
                return;
            case 14:
                resetPauseTimer();
                return;
            case 15:
                startTurn();
                return;
            case 16:
                instance.handleKey();
                return;
            case 17:
                advanceState();
                return;
            case 18:
                finishSequence();
                return;
            case 19:
                resetSession();
                return;
            case 20:
                runSequenceToEnd();
                return;
            case 21:
                advanceScroll();
                return;
            case 22:
                updateMinDistance();
                return;
            case 23:
                instance.checkRestart();
                return;
            case 24:
                tickSequence();
                return;
            case 25:
                recalcBonus();
                return;
            case 26:
                return;
            case 27:
                updateUnitRank();
                return;
            case 28:
                return;
            case 29:
                checkPendingAction();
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
                prepareTutorial();
                return;
            case 35:
                resetState();
                return;
            case 36:
                instance.refreshLayout();
                return;
            case 37:
                restorePanel();
                return;
            case 38:
                return;
            case 39:
                resetPanel();
                return;
            case 40:
                setPendingAction();
                return;
            case 41:
                resetPartial();
                return;
            case 42:
                initLevel();
                return;
            case 43:
                saveProgress();
                return;
            case 44:
                releaseBackground();
                return;
            case 45:
                clearTutorial();
                return;
            case 46:
                startTutorial75();
                return;
            case 47:
                startTutorial70();
                return;
            case 48:
                startTutorial82();
                return;
            case 49:
                startTutorial85();
                return;
            case 50:
                startTutorial92();
                return;
            case 51:
                startTutorial98();
                return;
            case 52:
                nextTutorialStep();
                return;
            case 53:
                handleMenuSelection();
                return;
            case 54:
                beginDragLeft();
                return;
            case 55:
                beginDragRight();
                return;
            case 56:
                markDragPositive();
                return;
            case 57:
                markDragNegative();
                return;
            case 58:
                clearLowestPending();
                return;
            case 59:
                return;
            case 60:
                return;
            case 61:
                checkAchievements();
                return;
            case 62:
                resetLabels();
                return;
            case 63:
                selectBit();
                return;
            case 64:
                requestFade();
                return;
            case 65:
                return;
            case 66:
                initGame();
                return;
            case 67:
                startLoader();
                return;
            case 68:
                markCoinsTarget();
                return;
            case 69:
                markOtherTarget();
                break;
            default:
                break;
        }
    }
}
