package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQLoot extends MIDlet implements Runnable {

	static int frameBudget = 60;
	private static GameCanvas gameCanvas;
	private static Display display;
	static AppTHQLoot instance;
	private static Object lock = new Object();
	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int viewportX;
	private static int viewportY;
	private static int viewportMode;
	// Sound events: type in bits 28-31, channel in bits 22-27 (63 means none)
	private static final int[] eventQueue = new int[16];
	private static int eventCount;
	private static int activeHandlerCount;
	protected static final Object[] labelTable = new Object[34];
	private static EntityHandler[] entityHandlers = new EntityHandler[34];
	private static boolean soundMuted;
	private static boolean[] channelUsed = new boolean[3];
	private static int[] channelOwners = { -1, -1, -1 };
	private static String[] stringTable = new String[337];
	private static final int[] stringOffsets = new int[337];
	static String errorMessage;
	private static int loadStep;
	private static int[] resourceOffsets;
	private static byte[] resourceData;
	private static DataInputStream resourceStream;
	private static byte[] readBuffer;
	private static boolean resourcesOpen;
	private static byte[] saveData;
	private static Font[] fonts;
	private static char[] charBuffer;
	private static String overlayText;
	private static int overlayFont;
	private static int overlayScroll;
	private static int overlayLineCount;
	private static long keysHeld;
	private static long keysPressed;
	private static long keysReleased;
	private static byte[] extKeysHeld;
	private static byte[] extKeysPressed;
	private static byte[] extKeysReleased;
	private static int listOffset;
	private static int scrollX;
	private static int scrollY;
	private static byte[][] imageData;
	private static byte[][] paletteData;
	private static int tickCount;
	private static int animFrame;
	private static int difficulty;
	private static int levelIndex;
	private static int promptIndex;
	private static Thread[] workerThreads;
	private static int loadProgress;
	private static String[] infoLines;
	private static int splashIndex;
	private static boolean splashDone;
	private static int splashStartTime;
	private static int frameCount;
	private static volatile int requestedState;
	private static volatile boolean running;
	private static final GameClock clock;
	private static int currentPhase;
	private static int nextPhase;
	private static int[] phaseHistory;
	private static int returnPhase;
	private static int timeLimit;
	private static int lastPaintTime;
	private static boolean repaintRequested;
	private static boolean pendingFullRedraw;
	private static boolean fullRedraw;
	private static Transition activeTransition;
	private static boolean startMusicPlayed;
	private static boolean startJinglePlayed;
	private static boolean firstFrameDrawn;
	private static int scoreStep;
	private static int popupX;
	private static int popupY;
	private static byte[] tileData;
	private static Graphics bufferGraphics;
	private static int[] trackRecords;
	private static int cursorIndex;
	private static StringBuffer textBuffer;
	private static int itemCount;
	private static int itemIndex;
	private static int[] itemValues;
	private static int totalScore;
	private static int bonusScore;
	private static int roundScore;
	private static int bonusPoints;
	private static int rewardType;
	private static int rewardMode;
	private static int targetTime;
	private static int[] modeLimits;
	private static int[] modeBests;
	private static int[] modeScores;
	private static int[] rewardAmounts;
	private static int[] menuItems;
	private static int elapsedTime;
	private static int rankTarget;
	private static int animStep;
	private static int finishTime;
	private static int bonusTimer;
	private static int menuOffset;
	private static int[] rowX;
	private static int[] rowWidth;
	private static int[] rowY;
	private static int[] rowHeight;
	private static int highlightIndex;
	private static int selectionIndex;
	private static int scrollIndex;
	private static int pageIndex;
	private static int listCount;
	private static int listStart;
	private static int listEnd;
	private static int listStep;
	private static boolean altControls;
	private static int blinkTimer;
	private static int[] columnX;
	private static String playerName;
	private static int[] columnY;
	private static int[] columnWidth;
	private static int[] columnHeight;
	private static int optionIndex;
	private static int subMenuLevel;
	private static char[] twoDigits;
	private static char[] threeDigits;
	private static int digitSpacing;
	private static int pointsPerStep;
	private static int selectedSlot;
	private static int previousSlot;
	private static int displayedScore;
	private static int currentPlayer;
	static int gameMode;
	private static int lastGameMode;
	private static int flashDuration;
	private static int flashFrame;
	private static int targetRound;
	private static int currentRound;
	private static int scoreMultiplier;
	private static int baseScore;
	private static boolean altControlsActive;
	private static Image logoImage;

	private static final void drawBorder(boolean highlighted, boolean secondary) {
		Graphics g = screenGraphics;
		setColor(g, 14279409);
		fillRect(g, 0, 2, 1, screenHeight - 3);
		fillRect(g, 1, screenHeight - 2, 1, 2);
		fillRect(g, 2, screenHeight - 1, screenWidth - 4, 1);
		fillRect(g, screenWidth - 2, screenHeight - 2, 1, 2);
		fillRect(g, screenWidth - 1, 2, 1, screenHeight - 3);

		setColor(g, 11387106);
		fillRect(g, 2, screenHeight - 2, screenWidth - 4, 1);

		setColor(g, highlighted ? 6400478 : 11387106);
		fillRect(g, 1, screenHeight - 3, 1, 1);
		fillRect(g, screenWidth - 2, screenHeight - 3, 1, 1);
		if (highlighted) {
			setColor(g, 6405867);
			fillRect(g, 1, 0, 1, 1);
			fillRect(g, screenWidth - 2, 0, 1, 1);
		}
		setColor(g, highlighted ? 29106 : 10479103);
		fillRect(g, 2, 0, screenWidth - 4, 1);
		fillRect(g, 1, 1, screenWidth - 2, screenHeight - 4);
		fillRect(g, 2, screenHeight - 3, screenWidth - 4, 1);

		setColor(g, highlighted ? 2202329 : 12841215);
		fillRect(g, 4, 1, screenWidth - 8, 1);
		fillRect(g, 3, 2, screenWidth - 6, 1);
		fillRect(g, 4, 3, screenWidth - 8, 1);
		fillRect(g, 6, 4, screenWidth - 12, 1);
	}

	private void loadSplash() {
		switch (splashIndex) {
		case 0:
			logoImage = createImage(readResource("/splash-thq.png"));
			startIntro();
			break;
		case 1:
			logoImage = createImage(readResource("/splash-uc.png"));
			break;
		case 2:
			logoImage = createImage(readResource("/splash-uni.png"));
			break;
		case 3:
			logoImage = createImage(readResource("/splash-game.png"));
			break;
		default:
			break;
		}
		splashStartTime = clock.now();
	}

	private void unloadSplash() {
		switch (splashIndex) {
		case 0:
			logoImage = null;
			return;
		case 1:
			logoImage = null;
			return;
		case 2:
			logoImage = null;
			break;
		default:
			break;
		}
	}

	protected void pauseApp() {
		synchronized (lock) {
			suspendGame();
		}
	}

	// Blocks until a paint in progress has finished.
	static final void waitForPaint() {
		synchronized (lock) {
		}
	}

	static final void pauseGame() {
		synchronized (lock) {
			suspendGame();
		}
	}

	static final void paintFrame(Graphics graphics, int width, int height) {
		synchronized (lock) {
			if (isPaused()) {
				beginPaint(graphics);
				drawPausedScreen(graphics);
				endPaint();
			} else {
				if (!isPaused()) {
					synchronized (lock) {
						frameCount++;
						if (eventCount != 0) {
							activeHandlerCount = 0;
							for (int i = 0; i < 34; i++) {
								if (entityHandlers[i] != null && entityHandlers[i].isPlaying(true)) {
									activeHandlerCount++;
								}
							}
							// Channels are released newest event first, before any sound starts,
							// so a stop or start in the same frame finds its channel already
							// freed.
							for (int i = eventCount - 1; i >= 0; i--) {
								int channel;
								// Bits 22-27 hold the channel; the value 63 means "no channel" and
								// becomes -1 so releaseChannel gets a sentinel rather than a real
								// slot.
								if ((channel = (eventQueue[i] & 0xfc00000) >> 22) == 63) {
									channel = -1;
								}
								// Type 1 starts a sound, type 4 stops one and type 7 stops
								// everything; other types stay queued untouched.
								switch ((eventQueue[i] & 0xf0000000) >> 28) {
								case 1:
									releaseChannel(i, 1, channel);
									break;
								case 4:
									releaseChannel(i, 1, channel);
									releaseChannel(i, 4, channel);
									break;
								case 7:
									releaseChannel(i, -1, -1);
									break;
								default:
									break;
								}
							}
							int count = eventCount;
							// Events are dispatched oldest first. Each handled entry is zeroed,
							// and the loop ends at the first zeroed entry, so at most one event is
							// handled per frame and the rest wait for later frames.
							for (int i = 0; i < count; i++) {
								switch ((eventQueue[i] & 0xf0000000) >> 28) {
								case 1:
									startSound(eventQueue[i]);
									eventQueue[i] = 0;
									break;
								case 4:
									stopSound(eventQueue[i]);
									eventQueue[i] = 0;
									break;
								case 7:
									stopAllSounds();
									eventQueue[i] = 0;
									break;
								default:
									break;
								}
								if (eventQueue[i] == 0) {
									break;
								}
							}
							// Compact the queue, dropping handled events
							int remaining = eventCount;
							eventCount = 0;
							for (int i = 0; i < remaining; i++) {
								if (eventQueue[i] == 0) {
									for (int j = i + 1; j < remaining; j++) {
										eventQueue[j - 1] = eventQueue[j];
									}
									eventQueue[remaining - 1] = 0;
									remaining--;
									i--;
								} else {
									eventCount++;
								}
							}
						}
						for (int i = 0; i < 34; i++) {
							EntityHandler handler;
							// A handler whose sound has finished and whose follow-up is ready gets
							// chained: the follow-up's stop event (type + 4) is sent first, then
							// its start (type + 1) on the same channel the handler held.
							if ((handler = entityHandlers[i]) != null && handler.followUp != null && handler.isDone()
									&& handler.followUp.isReady()) {
								int eventType = handler.followUp.getEventType();
								int soundId = handler.followUp.getSoundId();
								int handlerChannel = handler.getChannel();
								stopSound(packEvent(eventType + 4, soundId, 0, 0));
								startSound(packEvent(eventType + 1, soundId, handlerChannel, 0));
							}
							if (handler != null && handler.isPlaying(true)) {
								handler.update();
							}
						}
						// Channel claims only last for one frame and are cleared once all queued
						// events and handlers have run.
						for (int i = 0; i < 3; i++) {
							channelUsed[i] = false;
						}
					}
					clock.tick();
					// Once the last paint time reaches timeLimit, the game moves to phase 59.
					if (lastPaintTime >= timeLimit) {
						enterPhase(59);
					}
					int phaseInfo;
					// The low byte of phase info 0 selects the music for every frame; the top byte
					// is a one-off start track, played only after the first frame has been drawn.
					playMusic((phaseInfo = getPhaseInfo(0, currentPhase, 0)) & 0xff);
					if (firstFrameDrawn) {
						if (!startMusicPlayed) {
							startMusicPlayed = true;
							playMusic(phaseInfo >>> 24);
						}
						if (!startJinglePlayed) {
							startJinglePlayed = true;
							int jingle;
							// A jingle value of 255 in phase info 1 (bits 8-15) means the phase
							// has no start jingle.
							if ((jingle = getPhaseInfo(0, currentPhase, 1) >> 8 & 0xff) != 255) {
								playJingle(jingle);
							}
						}
					}
					int loadInfo;
					// A low byte of 3 in phase info 2 marks a phase that loads resource data; bits
					// 8-15 give the resource id.
					if (((loadInfo = getPhaseInfo(0, currentPhase, 2)) & 0xff) == 3) {
						int resourceId = loadInfo >> 8 & 0xff;
						byte[] data = loadResourceData(resourceId);
						byte[] payload;
						switch (currentPhase) {
						case 47: {
							// In phase 47 the payload is cut down by skipping a fixed block, then
							// blocks offset by gameMode, and one more block when an extra block is
							// present, before it is checked and stored.
							byte[] trimmed = skipBlock(skipBlock(skipBlock(data, 6), 29 + gameMode), 34 + gameMode);
							if (hasExtraBlock()) {
								trimmed = skipBlock(trimmed, 10);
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
						if (isValidData(payload, null) && storeData(3, payload)) {
							System.gc();
						}
					}
					if (activeTransition != null) {
						activeTransition.advance();
						updateTransition();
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
				setClip(graphics, 0, 0, width, height);
				lastPaintTime = clock.now();
				// Redrawing happens when the phase asks for a repaint every frame (nonzero low
				// byte of phase info 1), when one was requested, or while paused; otherwise the
				// previous frame stays on screen.
				boolean redraw = (getPhaseInfo(0, currentPhase, 1) & 0xff) != 0 || repaintRequested || isPaused();
				if (redraw) {
					repaintRequested = false;
					// pendingFullRedraw is used for this paint only and cleared here, so a request
					// made while drawing applies to the next frame.
					fullRedraw = pendingFullRedraw;
					pendingFullRedraw = false;
					beginPaint(graphics);
					switch (currentPhase) {
					case 1:
						drawMenu(2);
						break;
					case 2: {
						Graphics g = screenGraphics;
						if (isBufferReady()) {
							beginStyle(Layout.plainText, 0, 0);
							setTextColor(16777215);
							beginStyle(Layout.logoText, 0, 0);
							drawTextId(g, 78, screenWidth / 2, screenHeight / 2);
							endBlock();
							beginStyle(Layout.captionText, 0, 0);
							drawString(2, ".", 2048, 2048, 0);
							drawTextBox(g, 0, 0, screenWidth, screenHeight, infoLines[1], 2, 2, 17);
							endBlock();
							drawSoftKeys(false, null, null, false, false);
							endBlock();
						}
						break;
					}
					case 3:
						drawTitleScreen(getString(137), 3);
						break;
					case 4:
						drawMessageScreen(getString(137), 3, false);
						break;
					case 5:
						drawMessageScreen(getString(137), 3, false);
						break;
					case 6:
						drawMessageScreen(getString(137), 3, true);
						break;
					case 7:
						drawMessageScreen(null, 2, true);
						break;
					case 8:
						setTextColor(16777215);
						break;
					case 11:
						drawDialog(null, getString(138), 0);
						break;
					case 12:
						drawBackground(true, 5);
						break;
					case 13:
						drawScoreboard();
						break;
					case 14:
						drawMenuBackground();
						drawHud();
						drawFooter(false);
						break;
					case 15:
						drawMessageScreen(getString(135), 3, false);
						break;
					case 16:
						drawBackdrop();
						break;
					case 17:
						drawBackdrop();
						break;
					case 18: {
						AppTHQLoot app = instance;
						boolean elapsed = false;
						switch (splashIndex) {
						case 0:
							// Each splash logo stays up for 2000 ms from the moment it was loaded.
							elapsed = hasElapsed(2000, clock.now() - splashStartTime);
							break;
						case 1:
							elapsed = hasElapsed(2000, clock.now() - splashStartTime);
							break;
						case 2:
							elapsed = hasElapsed(2000, clock.now() - splashStartTime);
							break;
						case 3:
							elapsed = hasElapsed(2000, clock.now() - splashStartTime);
							break;
						default:
							break;
						}
						if (elapsed) {
							// Splashes 0 to 3 are shown in turn; after the last one, resources are
							// reloaded only once, guarded by splashDone.
							if (splashIndex < 3) {
								app.unloadSplash();
								splashIndex++;
								repaintNow(true);
								app.loadSplash();
								break;
							}
							if (!splashDone) {
								splashDone = true;
								reloadResources();
							}
						}
						break;
					}
					case 19:
						drawCredits();
						break;
					case 20:
						drawBackdrop();
						break;
					case 21:
						drawTitleScreen((String) null, 6);
						break;
					case 22: {
						drawTitleScreen((String) null, 5);
						beginStyle(Layout.titleText, 0, 0);
						drawLabel(1, getString(255), 6);
						endBlock();
						beginStyle(Layout.valueText, 0, 0);
						// The record time is scaled by 6 to give hundredths. Example: 1234 becomes
						// 7404, shown as 01:14.04.
						int hundredths = getRecordTime(gameMode, levelIndex, difficulty) * 60 / 10;
						int seconds = hundredths / 100;
						int minutes = seconds / 60;
						textBuffer.setLength(0);
						// Three minute digits are used from 100 minutes up; below that, two.
						if (minutes >= 100) {
							formatDigits(threeDigits, minutes);
							appendDigits(textBuffer, threeDigits);
						} else {
							formatDigits(twoDigits, minutes);
							appendDigits(textBuffer, twoDigits);
						}
						textBuffer.append(':');
						formatDigits(twoDigits, seconds % 60);
						appendDigits(textBuffer, twoDigits);
						textBuffer.append('.');
						formatDigits(twoDigits, hundredths % 100);
						appendDigits(textBuffer, twoDigits);
						drawLabel(0, textBuffer.toString(), 6);
						endBlock();
						break;
					}
					case 23:
						drawMessageScreen(null, 6, false);
						break;
					case 24:
						drawMessageScreen(null, 6, false);
						break;
					case 25:
						drawTitleScreen(getString(35), 2);
						break;
					case 26:
						// The inner subMenuLevel checks can only take the else branch, because
						// this block runs only when subMenuLevel is 0.
						if (subMenuLevel == 0 && isBufferReady()) {
							Graphics g = screenGraphics;
							setClip(g, 0, Layout.softKeyTop, Screen.width, Layout.softKeyHeight);
							if (subMenuLevel != 0) {
								drawMenuBackground();
							} else {
								drawScreenBackground(2);
							}
							setClip(g, 0, 0, Screen.width, Screen.height);
							if (Layout.splitView) {
								saveClip(g);
								setClip(g, 0, 0, Screen.width, Layout.softKeyHeight);
								if (subMenuLevel != 0) {
									drawMenuBackground();
								} else {
									drawScreenBackground(2);
								}
								setClip(g, 0, 0, Screen.width, Screen.height);
							}
						}
						break;
					case 28:
						drawMenu(2);
						break;
					case 29:
						drawMessageScreen(null, 2, false);
						break;
					case 30:
						drawInfoScreen(getString(300), 3);
						break;
					case 31: {
						drawScoreboard();
						beginArea(Layout.titleX, Layout.titleY, Layout.titleWidth, Layout.titleHeight << 1);
						drawLabel(1, getString(274), 17);
						endBlock();
						if (Screen.width < 220) {
							beginArea(Layout.nameX, Layout.nameY - getFontHeight(0), Layout.nameWidth,
									Layout.nameHeight << 1);
							drawLabel(4, getOptionName(optionIndex), 17);
							endBlock();
						} else {
							beginArea(Layout.nameX, Layout.nameY, Layout.nameWidth, Layout.nameHeight << 1);
							drawLabel(4, getOptionName(optionIndex), 17);
							endBlock();
						}
						beginArea(Layout.descriptionX, Layout.descriptionY, Layout.descriptionWidth,
								Layout.descriptionHeight << 1);
						drawLabel(4, getString(optionIndex + 283), 17);
						endBlock();
						if (countPages(itemCount) > 1) {
							beginStyle(Layout.rightArrowText, 0, 0);
							drawArrow(8);
							endBlock();
							beginStyle(Layout.leftArrowText, 0, 0);
							drawArrow(2);
							endBlock();
						}
						break;
					}
					case 32:
						drawOptionsScreen();
						break;
					case 33:
						drawCredits();
						break;
					case 34:
						drawPlayerScreen(true);
						break;
					case 35: {
						boolean human = isHumanPlayer(currentPlayer);
						if (human) {
							applyFirstPlayerColors();
						} else {
							applySecondPlayerColors();
						}
						drawPlayerScreen(human);
						break;
					}
					case 36:
						drawPlayerScreen(true);
						break;
					case 37:
						drawResultsScreen();
						break;
					case 38: {
						drawScreenBackground(7);
						drawHeader(Layout.headerText, 0, false, true);
						drawPanel(0L, 0L, 0L, 0, 0, false, false);
						drawFooter(false);
						break;
					}
					case 39: {
						String title = getString(144);
						drawPrompt(title, getString(promptIndex), promptIndex, 1, 2);
						break;
					}
					case 40: {
						String title = getString(144);
						drawPrompt(title, getString(promptIndex), promptIndex, 1, 2);
						break;
					}
					case 41:
						drawMessageScreen(getString(35), 2, true);
						break;
					case 42: {
						int screenType = subMenuLevel == 0 ? 2 : 3;
						drawTitleScreen(getString(40), screenType);
						break;
					}
					case 43: {
						int screenType = subMenuLevel == 0 ? 2 : 3;
						drawInfoScreen(getString(143), screenType);
						break;
					}
					case 44: {
						int screenType = subMenuLevel == 0 ? 2 : 3;
						drawInfoScreen(getString(143), screenType);
						break;
					}
					case 45:
						previousSlot = selectedSlot;
						if (findRecord(31, 0) != null) {
							drawScreenBackground(4);
						} else {
							drawScreenBackground(0);
						}
						drawSlotList();
						break;
					case 46:
						drawDialog(null, getString(138), 2);
						break;
					case 47:
						drawDialog(null, getString(138), 4);
						break;
					case 48:
						drawMessageScreen(null, 0, false);
						break;
					case 49:
						drawDialog(null, getString(138), 4);
						break;
					case 50:
						drawDialog(null, getString(138), 2);
						break;
					case 51:
						drawDialog(null, getString(138), 4);
						break;
					case 52:
						drawMessageScreen(null, 2, false);
						break;
					case 53:
						drawDialog(getString(35), getString(139), 4);
						break;
					case 54:
						drawMessageScreen(null, 2, false);
						break;
					case 55:
						drawMessageScreen(null, 2, false);
						break;
					case 56:
						drawDialog(getString(142), getString(140), 4);
						break;
					case 57:
						drawMessageScreen(getString(142), 2, false);
						break;
					case 58:
						drawBackground(true, 2);
						break;
					case 59:
						drawMessageScreen(getString(135), 3, false);
						break;
					case 60: {
						drawScreenBackground(4);
						int centerX = screenWidth >> 1;
						int textY = (screenHeight >> 1) - 1;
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
							// animStep over the mode's step count. Modes 0 and 6 show no amount
							// (-1).
							amount = rewardAmounts[rewardType] * animStep / getRewardSteps(rewardMode);
							bonus = bonusPoints * animStep / getRewardSteps(rewardMode);
							break;
						case 2:
						case 3:
						case 4:
						case 5:
						case 7:
						case 8:
							if (rewardType < 8) {
								amount = rewardAmounts[rewardType];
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
							// animation steps per full ring. Example: animStep 5 gives 512, so the
							// radius is half of two font heights.
							int progress = (animStep << 10) / 10;
							int diameter = fontHeight << 1;
							int ringY = textY + (fontHeight >> 1);
							if (progress >= 0 && progress <= 1024) {
								setColor(g, 16767061);
								for (int dot = 0; dot < 15; dot++) {
									int radius = progress * diameter >> 10;
									// Angles use 512 units per full turn, which spreads the 15
									// dots evenly around the circle.
									int angle = (dot << 9) / 15;
									fillRect(g, centerX + cosScaled(angle, radius) - 1,
											ringY + (sinScaled(angle, radius) >> 1) - 1, 2, 2);
								}
							}
						}
						if (rewardMode != 6 && flashFrame >= 0) {
							drawFlashingText(screenGraphics, 252, centerX, textY - getFontHeight(1) - getFontHeight(0));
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
						int digitX = screenWidth - fontHeight;
						int digitY = Layout.softKeyTop - fontHeight - (fontHeight >> 1);
						drawString(1, getString(251), digitX, digitY, 40);
						saveClip(screenGraphics);
						setClip(screenGraphics, 0, digitY, screenWidth, getFontHeight(0));
						if (rewardMode == 7) {
							// In reward mode 7 the bonus is already counted in the displayed
							// score.
							score += bonusPoints;
						}
						int[] digits = toDigits(score, 10);
						if (rewardMode == 5) {
							// Roll the changed digits over to the new total
							int[] newDigits = toDigits(score + bonusPoints, 10);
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
										int phase = (animStep << 9) / 10;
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
						drawFooter(false);
						break;
					}
					case 61: {
						int time = getPhaseTime();
						// A round with zero score skips the count-up animation; the time is
						// treated as 0.
						if (roundScore == 0) {
							time = 0;
						}
						drawScreenBackground(4);
						int centerX = screenWidth >> 1;
						int centerY = screenHeight >> 1;
						int halfFont = getFontHeight(0) >> 1;
						int oldTotal = totalScore - roundScore;
						int newTotal = totalScore;
						int oldWidth = getStringWidth(0, new StringBuffer().append("").append(oldTotal).toString());
						int newWidth = getStringWidth(0, new StringBuffer().append("").append(newTotal).toString());
						int digitX;
						// The total's x position slides from the old width to the new one between
						// 200 and 450 ms, using a quarter-turn sine ease (128 of 512 units).
						if (time < 200) {
							digitX = centerX + (oldWidth >> 1);
						} else if (time > 450) {
							digitX = centerX + (newWidth >> 1);
						} else {
							digitX = centerX + (oldWidth + sinScaled((time - 200 << 7) / 250, newWidth - oldWidth) >> 1);
						}
						int digitY = centerY - (halfFont >> 1) + (halfFont >> 2);
						saveClip(screenGraphics);
						setClip(screenGraphics, 0, digitY, screenWidth, getFontHeight(0));
						// After 850 ms the new total is shown as static digits; the roll plays
						// between 400 and 850 ms.
						if (time > 850) {
							oldTotal = newTotal;
						}
						int[] digits = toDigits(oldTotal, 10);
						if (time > 400 && time < 850) {
							// Roll the changed digits over to the new total
							int[] newDigits = toDigits(newTotal, 10);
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
						drawFooter(false);
						break;
					}
					case 62:
						drawDialog(null, getString(138), 4);
						break;
					case 63:
						drawMessageScreen(null, 2, false);
						break;
					case 64:
						drawMenu(2);
						break;
					case 65:
						drawMessageScreen(getString(49), 2, false);
						break;
					case 66:
						drawDialog(null, getString(138), 4);
						break;
					case 67:
						drawMessageScreen(null, 2, false);
						break;
					case 68:
						drawDialog(null, getString(138), 4);
						break;
					case 69: {
						if (isAltControls() != altControlsActive) {
							reloadResources();
							altControlsActive = !altControlsActive;
							repaintNow(true);
						}
						drawTrackView(false, false, false);
						drawRacers(false, false);
						drawLapInfo();
						int time = getPhaseTime() - 800;
						int position;
						int textId;
						// A rank message flashes only while time is left in the mode, the mode is
						// not locked, and the phase is 800 to 4300 ms old. Text 230 means ahead of
						// the target rank, 231 means behind; matching the target shows nothing.
						if (modeLimits[gameMode] - elapsedTime > 0 && !isLocked(gameMode) && time > 0 && time < 3500
								&& (textId = (position = getPosition(gameMode)) < rankTarget ? 230
										: position == rankTarget ? -1 : 231) != -1) {
							// Flash length and position are in frames. Example: with a frameBudget
							// of 60, 3500 ms gives 58 frames.
							flashDuration = 3500 / frameBudget;
							flashFrame = time / frameBudget;
							drawFlashingText(screenGraphics, textId, screenWidth >> 1,
									(screenHeight >> 1) - (getFontHeight(0) >> 1));
						}
						drawFooter(false);
						break;
					}
					case 70:
						drawOptionsScreen();
						break;
					case 71: {
						// When the previous and current players are the same kind (both human or
						// both not), the versus screen is skipped and phase 66 follows.
						boolean previousHuman = isHumanPlayer(currentPlayer - 1);
						if (previousHuman == isHumanPlayer(currentPlayer)) {
							nextPhase = 66;
							break;
						}
						if (isHumanPlayer(currentPlayer)) {
							applyFirstPlayerColors();
						} else {
							applySecondPlayerColors();
						}
						drawVersus(false);
						if (currentRound == targetRound) {
							nextPhase = 66;
						}
						break;
					}
					case 72:
						drawDialog(null, getString(139), 4);
						break;
					case 73:
						drawMessageScreen(null, 2, false);
						break;
					case 74:
						drawMapScreen(false);
						break;
					case 75:
						drawMapScreen(true);
						drawFooter(false);
						break;
					case 76:
						drawHelpScreen();
						break;
					case 77:
						drawMapScreen(true);
						drawFooter(false);
						break;
					case 78: {
						gameMode = 4;
						lastGameMode = 4;
						drawTrackView(false, false, false);
						drawRacers(false, false);
						beginStyle(Layout.titleText, 0, 0);
						drawLabel(1, getString(246 + getGradeIndex(totalScore)), 6);
						endBlock();
						beginStyle(Layout.valueText, 0, 0);
						drawLabel(1, getString(108), 6);
						endBlock();
						// An 11000 ms cycle: text 109 flashes during 0-3500 ms and text 110 during
						// 5500-9000 ms.
						int time = getPhaseTime() % 11000;
						int fontHeight = getFontHeight(0);
						if (time <= 3500) {
							flashDuration = 3500 / frameBudget;
							flashFrame = time / frameBudget;
							drawFlashingText(screenGraphics, 109, screenWidth >> 1, screenHeight * 3 / 4 - (fontHeight >> 1));
						}
						time -= 5500;
						if (time >= 0 && time <= 3500) {
							flashDuration = 3500 / frameBudget;
							flashFrame = time / frameBudget;
							drawFlashingText(screenGraphics, 110, screenWidth >> 1, screenHeight * 3 / 4 - (fontHeight >> 1));
						}
						drawFooter(false);
						break;
					}
					case 79:
						drawSetupScreen(true, false);
						break;
					case 80:
						drawStatsScreen();
						break;
					case 81:
						drawSetupScreen(false, false);
						break;
					case 82:
						applyFirstPlayerColors();
						drawBackground(false, 7);
						break;
					case 83:
						applySecondPlayerColors();
						drawBackground(false, 7);
						break;
					case 84: {
						if (isHumanPlayer(currentPlayer)) {
							applyFirstPlayerColors();
						} else {
							applySecondPlayerColors();
						}
						drawBackground(false, 7);
						break;
					}
					case 85:
						drawSetupScreen(false, false);
						break;
					case 86:
						drawSetupScreen(false, false);
						break;
					case 87:
						drawBackground(true, 7);
						break;
					case 88:
						drawBackground(true, 5);
						setOffset(0, 8);
						drawRacers(false, false);
						setOffset(0, 0);
						break;
					case 89:
						drawBackground(true, 7);
						break;
					case 90:
						drawBackground(true, 7);
						break;
					case 91:
						drawBackground(true, 7);
						break;
					case 92:
						drawBackground(true, 2);
						break;
					case 93:
						drawBackground(true, 7);
						break;
					case 94:
						// This case deliberately falls through into 113 after resetting the round
						// counter.
						currentRound = 0;
					case 113:
						drawBackground(false, 5);
						break;
					case 95:
						drawSetupScreen(true, false);
						break;
					case 96:
						drawSetupScreen(true, true);
						break;
					case 97:
						drawSetupScreen(true, false);
						break;
					case 98: {
						int time;
						// After 1000 ms the pending points are added to baseScore once and the
						// multiplier is zeroed, so a repeat paint adds nothing more.
						if ((time = getPhaseTime()) > 1000) {
							nextPhase = 66;
							baseScore += pointsPerStep * scoreMultiplier;
							scoreMultiplier = 0;
							displayedScore = baseScore;
							drawResultsScreen();
							break;
						}
						displayedScore = baseScore + getScoreProgress(time) * scoreMultiplier;
						drawVersus(false);
						drawScoreValue(displayedScore - baseScore + pointsPerStep);
						break;
					}
					case 99:
						drawPackScreen();
						break;
					case 100:
						drawTrackView(false, false, false);
						drawLapInfo();
						drawRacers(false, false);
						drawFooter(false);
						break;
					case 101:
						drawScreenBackground(6);
						drawRacers(false, false);
						drawOverlay(2, 0);
						drawFooter(false);
						break;
					case 102:
						drawMessageScreen(null, 6, false);
						break;
					case 103:
						drawStatsScreen();
						break;
					case 104:
						drawBackground(false, 2);
						drawSlotList();
						break;
					case 105:
						drawBackground(false, 2);
						break;
					case 106: {
						drawScreenBackground(4);
						int finish = finishTime;
						int target;
						if (targetTime > 0) {
							target = targetTime;
						} else {
							target = getRecordTime(gameMode, levelIndex, difficulty);
						}
						int time = getPhaseTime();
						int centerX = screenWidth >> 1;
						int textY = (screenHeight >> 1) - 1;
						String finishText = formatTime(finish);
						int rank = getRank(gameMode, levelIndex, difficulty);
						drawString(1, getRankLabel(rank, -1), centerX, textY, 33);
						flashDuration = 2500 / frameBudget;
						// The finish time flashes for the first half of the 2500 ms window, then
						// is drawn plainly.
						if ((flashFrame = time / frameBudget) < flashDuration >> 1) {
							drawFlashText(finishText, centerX, textY, true);
						} else {
							drawString(0, finishText, centerX, textY, 17);
						}
						int fontHeight = getFontHeight(0);
						int rightX = screenWidth - fontHeight;
						int bottomY = Layout.softKeyTop - fontHeight - (fontHeight >> 1);
						// From 1500 ms on, beating the target (target > finish) shows the
						// new-record line in place of the target time.
						if (time >= 1500 && target > finish) {
							drawString(1, getString(256), rightX, bottomY, 40);
							flashDuration = 2500 / frameBudget;
							if ((flashFrame = (time - 1500) / frameBudget) < flashDuration >> 1) {
								drawFlashText(finishText, rightX, bottomY, false);
							} else {
								drawString(0, finishText, rightX, bottomY, 24);
							}
						} else {
							String targetText = formatTime(target);
							drawString(1, getString(255), rightX, bottomY, 40);
							drawString(0, targetText, rightX, bottomY, 24);
						}
						drawFooter(false);
						break;
					}
					case 107: {
						drawScreenBackground(4);
						Graphics g = screenGraphics;
						String text = getString(115);
						drawScrollTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 17, true);
						getFontHeight(0);
						drawScrollBar(g);
						drawFooter(false);
						break;
					}
					case 108: {
						drawBackdrop();
						int progress = loadProgress;
						beginStyle(Layout.progressText, 0, 0);
						drawBorder(false, false);
						saveClip(screenGraphics);
						// The clip width grows from 1/8 of the bar at progress 0 to the full bar
						// at progress 20. Example: progress 10 gives 4.5/8 of the width.
						setClip(screenGraphics, 0, 0, (Layout.progressWidth + Layout.progressWidth * 7 * progress / 20) / 8,
								Layout.progressHeight);
						drawBorder(true, false);
						restoreClip(screenGraphics);
						endBlock();
						break;
					}
					case 109:
						drawRecordsScreen();
						break;
					case 110:
						drawMessageScreen(getString(257), 5, false);
						break;
					case 111:
						drawPackScreen();
						break;
					case 112:
						drawRecordsScreen();
						break;
					default:
						break;
					}
					endPaint();
					fullRedraw = false;
					firstFrameDrawn = true;
				}
				// The paused screen is drawn over the frame when a pause began while this frame
				// was being painted.
				finishFrame();
				if (isPaused()) {
					beginPaint(graphics);
					drawPausedScreen(graphics);
					endPaint();
				}
			}
			// The overlay text is drawn on top of whatever the frame painted, scrolled by half a
			// screen height per overlayScroll step.
			if (overlayText != null) {
				setColor(graphics, 6710886);
				fillRect(graphics, 0, 0, width, height);
				int boxHeight = getFontHeight(overlayFont) * 20;
				drawTextBox(graphics, 0, -overlayScroll * Screen.height / 2, width, boxHeight, overlayText, overlayFont,
						overlayFont, 6);
			}
			if (errorMessage != null) {
				if (errorMessage.length() > 0) {
					// screenGraphics is swapped to the target graphics for the error text and
					// restored afterwards, so the text helpers draw on this surface.
					Graphics saved = screenGraphics;
					screenGraphics = graphics;
					beginStyle(Layout.plainText, 0, 0);
					setTextColor(16711680);
					drawTextBox(graphics, 0, 0, screenWidth, screenHeight, errorMessage, 2, 2, 20);
					endBlock();
					screenGraphics = saved;
				} else {
					// An empty error message fills the top half of the screen with green instead
					// of showing text.
					setColor(graphics, 65280);
					fillRect(graphics, 0, 0, width, height >> 1);
				}
			}
		}
	}
}
