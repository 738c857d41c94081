/*
 * Implements a 240x304 game canvas whose key handling, per-tick updates and painting are all
 * routed through two screen numbers. Raw key codes become small action numbers in pendingAction
 * unless inputLock is set. handleInput and update branch on nextScreen, and when nextScreen is 9
 * they hand off to sub-screen handlers chosen by prevScreen; drawSubScreen paints by the same
 * value. The intro steps stage from 62 to 67, then a name screen flickers random names before
 * settling on defaultName, and startGame opens a board of 24 shuffled cells positioned from
 * bidGrid. Many static counters such as frameTimer, and flags such as drawBackground, are shared
 * by every screen, so changing sub-screens through setScreen2 is what resets them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {

	public static boolean paused = false;
	/**
	 * enterMenu appends "P:" and "B:" markers to this log each time the menu is entered.
	 */
	public static String eventLog = ":";
	/**
	 * Set to true by almost every paint and screen change so the next frame is painted again.
	 */
	public static boolean needsRedraw = true;
	public static boolean exiting = false;
	public long startTime = 0L;
	/**
	 * Action chosen by keyToAction for the current key, with -1 meaning none; setScreen2,
	 * startGame and screen 6 clear it so a key never carries over into a new screen.
	 */
	public static int pendingAction = -1;
	/**
	 * drawIntro uses only the last entry, as the highlighted intro sprite.
	 */
	public static final int[] highlightIds = {2, 21, 22};
	public static final int[] introDelays = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
	public static final int[] animFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
	public static final int[] animLengths = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
	public static final int[] titleFrames = {12, 13, 14, 14};
	public static final int[] menuFrames = {12, 11, 10, 9, 7, 8};
	public static final int[] menuLengths = {5, 3, 2, 3, 2, 2};
	public static int animTick2 = 0;
	public static int basePoints = animTick2;
	/**
	 * Intro stage: advanceIntro steps it from 62 up to 66, and 67 marks the intro as finished so
	 * the next trigger starts the game.
	 */
	static int stage = 62;
	private static int animTimer = 0;
	private int animCounter = 0;
	/**
	 * Cleared the first time drawSubScreen sees drawBackground already false, so the wrapped-line
	 * panel there is drawn at most once.
	 */
	private static boolean firstRun = true;
	/**
	 * drawNameScreen flashes names picked at random from this list before it shows defaultName.
	 */
	public static final String[] PLAYER_NAMES = {"ZELVIN", "TORMAS", "QUILAN", "BRESSO", "NALORE", "VIRANDE",
			"OSKELT", "PARVINE", "DUMREL", "FENORA", "GALMIER", "XAVORIN", "ILMADE", "CORVELT", "RUSKO"};
	public boolean namePicked = true;
	public int nameIndex = 0;
	public int hoverIndex = 0;
	public int focusIndex = 0;
	/**
	 * First-paint flag: when true, the next paint of a screen redraws its whole background and
	 * then clears it; setScreen2 raises it again.
	 */
	public boolean drawBackground = true;
	public boolean canInput = true;
	private static final int[] BETTING_STEPS = {10, 20, 30, 40, 50, 60, 70, 90};
	private int currentLevel = 1;
	public static final int[] PALETTE_COLORS = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328,
			-11967058, -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889,
			-4764889, -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
	public static final int[] ALTPALETTE_COLORS = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119,
			-6023424, -3924992, -2351360, -1367806, -3399168};
	private static int fadeLevel = 128;
	private static int cursorPos = 0;
	private static int blinkCounter = 0;
	private int idleCounter = 0;
	public static final int[] CONFETTI_COLORS = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112,
			-12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919,
			-845764, -845584, -8496514, -3543932};
	private int idleTicks = 0;
	public boolean assetsDirty = false;
	private static int animTickA = 0;
	private static int animTickB = 0;
	private static int animTickC = 0;
	private static int animTickD = 0;
	private static int animTick;
	private static int fillColor;
	public static final int[] effectFrames;
	public static final int[] effectDelays;
	public static int volumeLevel;
	public static final int[] bgRows;
	public static int comboCount;
	public int offsetX = 0;
	public int offsetY = 0;
	public int[] slotValues;
	public int frameIndex = 0;
	public int frameDelay = 0;
	public boolean hasMessage = false;
	public static String statusText;
	public static final char[][] charTable;
	public int cursorX = 0;
	public int cursorY = 0;
	private boolean gameStarted = false;
	private int bonusValue = 0;
	/**
	 * Name shown after the random names, and the text substituted for "%S" in the greeting that
	 * follows.
	 */
	private String defaultName = "XXX";
	public static int credits;
	public static final int[] prizeValues;
	public static final int[] prizeFrames;
	public static final int[] prizeX;
	public static final int[] prizeY;
	public boolean codeAEntered = false;
	public int scrollOffset = 0;
	public int scrollLimit = 0;
	public static String[] messages;
	public int currentAnimation = -1;
	public static long lastKeyTime;
	/**
	 * While above zero, handleKey drops every key; setScreen2 sets it to 3 so a key held across a
	 * screen change is not acted on.
	 */
	private static int inputLock;
	/**
	 * Top-level screen number that picks the branch in handleInput and update; 9 hands control to
	 * the sub-screens below.
	 */
	public static int nextScreen;
	/**
	 * Current sub-screen number used by updateSub, updateSubScreen and drawSubScreen; setScreen2
	 * moves its old value into animTick2 before replacing it.
	 */
	public static int prevScreen;
	public static boolean audioEnabled;
	public static String[] wrappedLines;
	/**
	 * Shared frame counter reused as a delay by the intro, the name screen, update and
	 * animateSlot, so each of them resets it before starting its own count.
	 */
	public static int frameTimer;
	public int countdown = 0;
	public static Random random;
	public static int difficulty;
	public static int bonusCount;
	public static TextRenderer font;
	private TextRenderer background = null;
	private Image backgroundImage3 = null;
	private TextRenderer hudFont = null;
	private TextRenderer alphabetFont = null;
	private TextRenderer wrapFont = null;
	private TextRenderer bodyFont = null;
	private TextRenderer backgroundSprite = null;
	private TextRenderer iconFont = null;
	private TextRenderer buttonSprite = null;
	private static TextRenderer bSprite;
	private int comboStep = 1;
	private static boolean bossDefeated;
	private static boolean resetPending;
	private static boolean autoFire;
	private static int dirX;
	private static int bidSlot;
	private static int lastDirY;
	private static int dirSign;
	private static final int[] dropTable;
	private static int dropIndex;
	private static String prefKey;
	private static String message;
	private int comboTimer = 0;
	private int hitCount = 0;
	private int barWidth = 0;
	private int messageWidth = 0;
	public static final boolean[] cellClaimed;
	public static final boolean[] cellRevealed;
	/**
	 * Shuffled cell ids, indexed by a cell's 1-based id minus one; drawGame looks up payouts
	 * through it.
	 */
	public static final int[] cellIds;
	/**
	 * Horizontal position of each cell, indexed by cell id minus one and filled by layoutSlots.
	 */
	public static final int[] cellPositions;
	/**
	 * Vertical position of each cell, indexed by cell id minus one and filled by layoutSlots.
	 */
	public static final int[] slotBonus;
	public static final int[] slotMultipliers;
	/**
	 * One row per board line, holding 1-based cell ids; every array lookup subtracts 1 from these
	 * ids.
	 */
	public static final int[][] bidGrid;
	public static final int[] payouts;
	public static final int gridCount;
	public static int colorLight;
	private static int searchRange;
	private static int currentRow;
	private static int currentCol;
	private static int lastRow;
	private static int lastCol;
	private static int messageStep;
	private static int messageLength;
	private static byte flagByteB;
	public static int bestWinnings;
	public int charIndex = 0;

	private void drawCenteredText(Graphics graphics, String msg, int y) {
		// Centres the text on the 240-pixel width: a 100-pixel string starts at x 70.
		int w = alphabetFont.measureWidth(msg);
		alphabetFont.drawString(graphics, msg, (240 - w) >> 1, y);
	}

	private void drawBackground2(Graphics v3) {

		background.drawSprite(v3, 0, 120, 152, 0, 0, 0);
	}

	/**
	 * Any positive value makes handleKey ignore keys.
	 */
	public static final void setInputLock(int delay) {

		inputLock = delay;
	}

	public final void keyPressed(int key) {
		new StringBuffer().append("").append(key).toString();
		// The menu key state is updated before the filter below, so it still sees keys that never
		// reach pendingAction.
		MenuCanvas.pressedKey = MenuCanvas.keyToAction(key);
		// While flagByteB is 7 on sub-screen 4 of screen 9, raw codes 3 to 6 are swallowed and
		// only re-arm the input lock instead of becoming actions.
		if (flagByteB == 7 && nextScreen == 9 && prevScreen == 4 && (key == 5 || key == 6 || key == 4 || key == 3
				|| key == 5)) {
			setInputLock(3);
			return;
		}

		handleKey(key);
	}

	public final void handleKey(int sk) {
		if (inputLock > 0) {
			return;
		}

		pendingAction = keyToAction(sk);
	}

	/**
	 * Works on the absolute value, so a negative key code maps like its positive twin. Codes 1 to
	 * 7 give actions 13 to 19, the MIDP star and pound codes give 11 and 12, and the digit codes
	 * 48 to 57 give 1 to 10; for example 53, the 5 key, gives 6.
	 */
	public final int keyToAction(int sk) {
		switch (Math.abs(sk)) {
			case 1 :
				return 13;
			case 2 :
				return 14;
			case 3 :
				return 15;
			case 4 :
				return 16;
			case 5 :
				return 17;
			case 6 :
				return 18;
			case 7 :
				return 19;
			case 35 :
				return 12;
			case 42 :
				return 11;
			case 48 :
				return 1;
			case 49 :
				return 2;
			case 50 :
				return 3;
			case 51 :
				return 4;
			case 52 :
				return 5;
			case 53 :
				return 6;
			case 54 :
				return 7;
			case 55 :
				return 8;
			case 56 :
				return 9;
			case 57 :
				return 10;
			default :
				return -1;
		}
	}

	/**
	 * Consumes pendingAction once per call by handing it to the handler for nextScreen; screen 9
	 * goes on to updateSubScreen, which branches on prevScreen.
	 */
	public final void handleInput() {
		if (nextScreen == 9) {
			updateSubScreen();
			return;
		} else if (nextScreen == 8) {
			updateState2();
			return;
		} else if (nextScreen == 20) {
			moveSelection();
			return;
		} else if (nextScreen == 21) {
			beginGame();
			return;
		} else if (nextScreen == 7) {
			handleNavigation();
			return;
		} else if (nextScreen == 17) {
			handleFireKey();
			return;
		} else if (nextScreen == 14) {
			handleScrollKeys();
			return;
		} else if (nextScreen == 25) {
			handleOptionsKey();
			return;
		} else if (nextScreen == 27) {
			handleAboutKeys();
			return;
		} else if (nextScreen == 22) {
			handleHelpKeys();
			return;
		} else if (nextScreen == 23) {
			handlePaging();
			return;
		} else if (nextScreen == 24) {
			handleEntryKeys();
			return;
		} else if (nextScreen == 11) {
			handleBackKey();
			return;
		} else if (nextScreen == 13) {
			return;
		} else if (nextScreen == 6) {
			// Drops the image so it can be reclaimed before moving on to screen 7.
			backgroundImage3 = null;
			setScreen(7);
			countdown = 0;
			pendingAction = -1;
			return;
		} else if (nextScreen == 5) {
			// Action 18 turns audio on and action 19 turns it off, and both lead to screen 6; any
			// other action leaves the screen as it is.
			if (pendingAction == 18) {
				audioEnabled = true;
				setScreen(6);
			} else if (pendingAction == 19) {
				audioEnabled = false;
				setScreen(6);
			}

			// These two values are set on every pass through screen 5, whether or not a key was
			// handled.
			animTick = -65536;
			fillColor = -30929;
			return;
		} else if (nextScreen == 15) {
			handleExitKey();
		}
	}

	/**
	 * Time-driven transitions: screen 3 moves on after a frame count, screens 4, 2 and 0 after a
	 * wall-clock delay measured from lastKeyTime; screens 9 and 17 get per-tick work instead.
	 */
	public final void update() {
		if (nextScreen == 9) {
			updateSub();
			return;
		} else if (nextScreen == 17) {
			commitPendingChar();
			return;
		}

		else if (nextScreen == 3) {
			// The check uses the value before the increment, so starting from 0 it passes on the
			// 52nd call.
			if (frameTimer++ > 50) {

				backgroundImage3 = loadImage("/logo.png");
				setScreen(2);
				return;
			}
		} else if (nextScreen == 4) {
			if (System.currentTimeMillis() - lastKeyTime > 5 * 1000) {
				wrappedLines = null;
				setScreen(5);
				// Restarting the clock gives screen 5 a fresh 5-second window from now.
				lastKeyTime = System.currentTimeMillis();
				return;
			}
		}

		else if (nextScreen == 2) {
			if (System.currentTimeMillis() - lastKeyTime > 5 * 1000) {
				wrappedLines = null;
				setScreen(4);
				lastKeyTime = System.currentTimeMillis();
				return;
			}
		} else if (nextScreen == 0) {
			if (System.currentTimeMillis() - lastKeyTime > 3 * 1000) {
				setScreen(1);
				return;
			}
		}
	}

	/**
	 * Paints whichever sub-screen prevScreen names; numbers without a case paint nothing here.
	 */
	private void drawSubScreen(Graphics g) {
		switch (prevScreen) {
			case 0 :
				drawIntro(g);
				break;
			case 1 :
				drawNameScreen(g);
				break;
			case 2 :
				drawGame(g);
				break;
			case 3 :
				drawScreen(g);
				break;
			case 4 :
				drawTitleScreen2(g);
				break;
			case 5 :
				drawMenuList(g);
				break;
			case 6 :
				drawCenteredMessage(g);
				break;
			case 7 :
				drawHelp(g);
				break;
			case 9 :
				renderFrame(g);
				break;
		}

		// Runs once, after the first paint that finds the background already drawn; the panel is
		// drawn only if wrapped text exists at that moment.
		if (firstRun && !drawBackground) {
			if (wrappedLines != null) {
				drawPanel(g, animTickA, animTickB, animTickC, animTickD);
			}

			firstRun = false;
		}
	}

	/**
	 * Every sub-screen change goes through here: it records basePoints (except for menu 5), locks
	 * input for 3, forces a full background repaint and clears the pending action. Music stops
	 * when entering the menu with audio on, and entering the board (2) drops two sprite
	 * references.
	 */
	private void setScreen2(int v1) {
		if (v1 != 5) {
			basePoints = v1;
		}

		if (v1 == 0) {
			idleCounter = 0;
		}

		setInputLock(3);
		blinkCounter = 0;
		drawBackground = true;
		needsRedraw = true;
		pendingAction = -1;
		// Keeps the screen being left.
		animTick2 = prevScreen;
		prevScreen = v1;
		if (audioEnabled) {
			if (prevScreen == 5) {
				stopMusic();
			}
		}

		if (prevScreen == 2) {
			buttonSprite = null;
			bodyFont = null;
		}
	}

	private void enterMenu() {

		// The countdown and redraw are set before setScreen2 runs, and setScreen2 does not reset
		// them, so both reach the menu.
		eventLog = new StringBuffer().append(eventLog).append("P:").toString();
		countdown = 15;
		needsRedraw = true;
		eventLog = new StringBuffer().append(eventLog).append("B:").toString();
		setScreen2(5);
	}

	/**
	 * Per-tick work for screen 9, chosen by sub-screen; sub-screens 4, 3, 0 and 7 have timed
	 * behaviour here.
	 */
	private void updateSub() {
		if (prevScreen == 4) {
			updateState();
			return;
		} else if (prevScreen == 3) {
			updateAnimation();
			return;
		}

		else if (prevScreen == 0) {
			updateIntro();
			return;
		}

		else if (prevScreen == 7) {
			checkIdleTimeout();

		}
	}

	private void updateSubScreen() {
		if (prevScreen == 2) {
			handleGameKeys();
			return;
		} else if (prevScreen == 4) {
			handleKeyState();
			return;
		} else if (prevScreen == 3) {
			checkInput();
			return;
		} else if (prevScreen == 5) {
			moveSelection();
			return;
		} else if (prevScreen == 6) {
			beginGame();
			return;
		} else if (prevScreen == 9) {
			// Input on sub-screen 9 is ignored while assetsDirty is set.
			if (!assetsDirty) {
				checkSkip();
				return;
			}
		} else if (prevScreen == 0) {
			handleIntroKeys();
			return;
		} else if (prevScreen == 7) {
			handleStateTimeout();

		}
	}

	private void drawIntro(Graphics g) {
		if (drawBackground) {
			drawHeader(g);
			// && binds tighter than ||, so the highlight shows either at stage 63 once animTimer
			// reaches 2*difficulty, or at any stage from 64 to 66.
			if (stage == 63 && animTimer >= 2 * difficulty || (stage > 63 && stage < 67)) {
				backgroundSprite.drawSprite(g, highlightIds[highlightIds.length - 1], 120, 150, 0, 0, 0);
			} else {
				backgroundSprite.drawSprite(g, 0, 120, 150, 0, 0, 0);
			}

			drawFrame(g, 38, 37);
			drawBackground = false;
		}

		drawPhase(g);
		blinkCursor(g);
		if (currentAnimation != 1) {
			// idleCounter is reset to 0 by setScreen2(0), so track 1 starts on the second paint
			// after entering the intro, unless animation 1 is already current.
			if (idleCounter++ == 1) {
				playTrack(1);
			}
		}
	}

	private void drawScreenBackground(Graphics g) {
		if (prevScreen == 0) {
			drawHeader(g);
			return;
		}

		drawMenuBackground(g);
	}

	private void drawHeader(Graphics v3) {
		clearScreen(v3);
		iconFont.drawSprite(v3, 0, 120, 152, 0, 0, 0);
	}

	/**
	 * Over a 52-call cycle, the two calls whose incremented count is 50 or 51 draw frame 0, and
	 * the next call draws frame 1 and restarts the count; every call asks for a redraw.
	 */
	private void blinkCursor(Graphics g) {
		if (animCounter++ > 50) {
			animCounter = 0;
			backgroundSprite.drawSpriteFrame(g, 15, 1, 120, 150, 0, 0, 0);
		} else if (animCounter >= 50) {
			backgroundSprite.drawSpriteFrame(g, 15, 0, 120, 150, 0, 0, 0);
		}

		needsRedraw = true;
	}

	/**
	 * Before stage 66, raises the stage and shows its message: stage 65 picks one of messages 66
	 * to 69 at random, stage 66 uses message 65, and other stages use their own number. From 66 it
	 * moves to the name screen with stage 67.
	 */
	private void advanceIntro() {
		frameTimer = 0;
		if (stage < 66) {
			stage = stage + 1;
			wrappedLines = null;
			if (stage == 65) {
				setMessage(66 + Math.abs(random.nextInt()) % 4, "", 206, -1);
			} else if (stage == 66) {
				setMessage(65, "", 206, -1);
			} else {
				setMessage(stage, "", 206, -1);
			}
		} else {
			// focusIndex keeps the default name's pixel width; drawNameScreen uses it to choose
			// between two fonts.
			focusIndex = alphabetFont.measureWidth(defaultName);
			stage = 67;
			hasMessage = false;
			setScreen2(1);
			frameTimer = 0;
		}

		needsRedraw = true;
	}

	/**
	 * Resets the game state and switches to the board sub-screen before choosing a random cell,
	 * then wraps message 74 to 214 pixels for the board panel.
	 */
	private void startGame() {
		idleCounter = 0;
		flagByteB = 1;
		bestWinnings = 0;
		gameStarted = false;
		dirSign = 1;
		dropIndex = dropTable[0];
		currentRow = 0;
		currentCol = 0;
		frameTimer = 0;
		charIndex = 0;
		messageStep = 0;
		messageLength = 0;
		currentLevel = 0;
		bidSlot = -1;
		setScreen2(2);
		pickRandomCell();
		difficulty = 2;
		bonusCount = 0;
		wrappedLines = null;
		wrappedLines = wrapFont.wrapText(messages[74], 214);
		iconFont = null;
		comboStep = 1;
		if (prevScreen == 2) {
			playTrack(2);
		}

		pendingAction = -1;
		needsRedraw = true;
	}

	/**
	 * Each step waits until frameTimer passes 10, about 12 calls; after stage 67 the same delay
	 * starts the game.
	 */
	private void updateIntro() {
		if (stage < 67) {
			if (frameTimer++ > 10) {
				advanceIntro();
				frameTimer = 0;
				return;
			}
		} else if (frameTimer++ > 10) {
			frameTimer = 0;
			startGame();
			return;
		}
	}

	private void handleIntroKeys() {
		// Before the intro ends, action 18 opens the menu, actions 17 and 6 step the intro, and 19
		// skips straight to the name screen; afterwards, 19, 17 and 6 start the game.
		if (stage < 67) {
			if (pendingAction == 18) {
				enterMenu();
				return;
			} else if (pendingAction == 17 || pendingAction == 6) {
				advanceIntro();
				return;
			} else if (pendingAction == 19) {
				stage = 67;
				focusIndex = alphabetFont.measureWidth(defaultName);
				setScreen2(1);
				return;
			}
		} else if (pendingAction == 19 || pendingAction == 17 || pendingAction == 6) {
			startGame();
			return;
		} else if (pendingAction == 18) {
			enterMenu();
			return;
		}
	}

	/**
	 * Shows six random names, each for three paints: a pick resets frameTimer to 0, and hoverIndex
	 * rises once the pre-increment count exceeds 1. Then defaultName stays until frameTimer passes
	 * 14, and a greeting with the name substituted is queued before returning to sub-screen 0.
	 */
	private void drawNameScreen(Graphics g) {
		clearScreen(g);

		try {
			drawBackdrop(g);

			if (namePicked && hoverIndex < 6) {
				nameIndex = Math.abs(random.nextInt() % PLAYER_NAMES.length);
				namePicked = false;
				frameTimer = 0;
			}

			if (hoverIndex < 6) {
				alphabetFont.drawWrapped(g, PLAYER_NAMES[nameIndex], 0, 0, 240, 304, 14, 3);
				if (frameTimer++ > 1) {
					hoverIndex = hoverIndex + 1;
					namePicked = true;
				}
			} else {
				// Names 164 pixels wide or more are drawn in the other font.
				if (focusIndex < 164) {
					alphabetFont.drawWrapped(g, defaultName, 0, 0, 240, 304, 14, 3);
				} else {
					font.drawWrapped(g, defaultName, 0, 0, 240, 304, 14, 3);

				}

				if (frameTimer++ > 14) {
					hoverIndex = 0;
					namePicked = true;
					String msg;

					setMessage(-1, replaceAll(msg = messages[70 + Math.abs(random.nextInt()) % 4], "%S", defaultName),
							206, -1);
					backgroundImage3 = null;
					hudFont = null;
					backgroundSprite.visible = false;
					// The backdrop image and strip sprite are released before the collection
					// request, so their memory can be reclaimed on leaving.
					System.gc();
					setScreen2(0);
					frameTimer = 0;
				}
			}
		} catch (Exception e) {
			hoverIndex = 0;
			namePicked = true;
			backgroundImage3 = null;
			hudFont = null;
			System.gc();
			setScreen2(0);
		}
		
		needsRedraw = true;
	}

	private void drawBackdrop(Graphics v3) {
		try {
			// The backdrop image is loaded on first use and kept until a later screen sets it to
			// null; a failed load is swallowed and the image is skipped.
			if (backgroundImage3 == null) {
				backgroundImage3 = loadImage("/paytablebg.png");
			}

			if (backgroundImage3 != null) {
				v3.drawImage(backgroundImage3, 120, 152, 3);
			}
		} catch (Exception v11) {
			System.gc();
		}

		// Reuses volumeLevel as the strip's y: it runs 255, 206, 157, 108, 59, 10, -39, so seven
		// rows are drawn down both side edges, at x 0 and x 240.
		volumeLevel = 255;

		for (; volumeLevel > -49; volumeLevel = volumeLevel - 49) {
			// comboCount wraps over bgRows and persists between calls, so every paint starts the
			// strips on a different row.
			if (comboCount >= bgRows.length) {
				comboCount = 0;
			}

			hudFont.drawSpriteFrame(v3, 0, bgRows[comboCount], 0, volumeLevel, 0, 0, 0);
			hudFont.drawSpriteFrame(v3, 0, bgRows[comboCount], 240, volumeLevel, 1, 0, 0);
			comboCount = comboCount + 1;
		}
	}

	/**
	 * Replaces every occurrence of t with u. The search resumes after the inserted text, so u may
	 * contain t: replaceAll("%S wins %S", "%S", "AB") finds 0, then 8, and returns "AB wins AB".
	 */
	public final static String replaceAll(String s, String t, String u) {
		final int tlen = t.length();
		final int ulen = u.length();
		int i = 0;
		int j;
		while ((j = s.indexOf(t, i)) >= 0) {
			s = s.substring(0, j) + u + s.substring(j + tlen);
			i = j + ulen;
		}

		return s;

	}

	/**
	 * Shuffling comes before layout, and both rely on gridCount rows of bidGrid.
	 */
	private void setupBoard() {
		colorLight = maxRowLength();
		searchRange = colorLight * 47;
		shuffleCells();
		layoutSlots();
	}

	/**
	 * Longest row of bidGrid, or 0 when gridCount is 0.
	 */
	public static final int maxRowLength() {
		int m = 0;

		for (int i = gridCount - 1; i >= 0; i--) {
			if (bidGrid[i].length > m) {
				m = bidGrid[i].length;
			}
		}

		return m;
	}

	// Fills cellIds with the 24 cell ids in random order.
	private void shuffleCells() {
		// Rejection sampling: each draw in 0 to 23 is kept only if it is not yet in cellIds, so
		// later slots need more draws; the claimed and revealed flags of all 24 slots are cleared
		// as they fill.
		lastDirY = -1;
		int i = 0;
		cellIds[i] = Math.abs(random.nextInt() % 24);
		cellClaimed[i] = false;
		cellRevealed[i] = false;
		i = i + 1;
		boolean goodCell = false;

		while (!goodCell) {
			boolean isCellID = true;
			int v1 = Math.abs(random.nextInt() % 24);
			for (int v2 = 0; v2 < i; v2++) {
				if (cellIds[v2] == v1) {
					isCellID = false;
					break;
				}
			}

			if (isCellID) {
				cellIds[i] = v1;
				cellClaimed[i] = false;
				cellRevealed[i] = false;
				i++;
				if (i > 23) {
					goodCell = true;
					return;
				}
			}
		}
	}

	/**
	 * Each row's start is 6 plus a shift from slotMultipliers: 0 gives 0, an even m gives
	 * (m/2)*47, an odd m gives m*19. Cells are spaced 47 apart, and a row's y is 24 + row*43; for
	 * example row 2 with m 3 puts cells at x 63, 110, ... and y 110.
	 */
	private void layoutSlots() {

		int xOffset = 0;

		for (int row = gridCount - 1; row >= 0; row--) {
			int yOffset = 0;
			if (slotMultipliers[row] == 0) {
				yOffset = 0;
			} else if (slotMultipliers[row] % 2 == 0) {
				yOffset = (slotMultipliers[row] >> 1) * (24 * 2 - 1);
			} else {
				yOffset = ((slotMultipliers[row]) * (24 - 5));
			}

			xOffset = 6 + yOffset;
			for (int i = bidGrid[row].length - 1; i >= 0; i--) {
				cellPositions[bidGrid[row][i] - 1] = xOffset + (i * (24 * 2 - 1));
				slotBonus[bidGrid[row][i] - 1] = 24 + (row * (24 * 2 - 5));

			}
		}
	}

	private void loadBoardAssets() {

		// The resource file is loaded before the font is built from it, and records are flushed
		// afterwards.
		loadResourceFile("/sb");

		background = loadFont(0, 0, null);

		flushRecords();

	}

	/**
	 * comboStep 1 draws the opening frame and moves to 2; step 3 repaints the board once and then
	 * the result panel; other steps redraw only the previous cursor cell and animate the current
	 * one.
	 */
	private void drawGame(Graphics g) {
		if (background == null) {

			loadBoardAssets();
			startTime = System.currentTimeMillis();
		}

		if (comboStep == 1) {
			firstRun = false;
			if (!bossDefeated) {
				drawFrame(g, 38, 39);
				comboStep = 2;
			}

			setInputLock(3);
			drawBoard(g);
			needsRedraw = true;
			return;
		} else if (comboStep == 3) {
			if (drawBackground) {
				drawBoard(g);
				drawBackground = false;
			} else {
				drawResultPanel(g);
			}

			needsRedraw = true;
			return;
		} else {
			if (drawBackground) {
				drawBoard(g);
				drawBackground = false;
			}

			drawCursor(g);
			if (comboStep == 3) {
				drawResultPanel(g);
			} else {
				animateSlot(g);
			}

			if (currentAnimation != 2) {
				// canInput is raised again by animateTitle, so track 2 starts once each time the
				// slide-in finishes, unless animation 2 is already current.
				if (canInput) {
					canInput = false;
					playTrack(2);
					startTime = System.currentTimeMillis();
				}
			}

			if (codeAEntered) {
				// Debug overlay: a 50x10 black box at the top left shows the payout of the cell
				// under the cursor.
				g.setColor(0);
				g.fillRect(0, 0, 50, 10);
				g.setColor(0x00FFFFFF);
				g.drawString(
						new StringBuffer().append("").append(payouts[cellIds[bidGrid[currentRow][currentCol] - 1]])
								.toString(),
						0, 0, 0);
			}

			needsRedraw = true;
			return;
		}
	}

	private void drawCursor(Graphics g) {

		// Clips to a 50x48 box starting 5 pixels left of and 6 above the previous cursor cell, so
		// only that cell is repainted with the background and its normal sprite.
		g.setClip(cellPositions[bidGrid[lastRow][lastCol] - 1] - 2 - 3,
				slotBonus[bidGrid[lastRow][lastCol] - 1] - 2 - 4, 48 + 2, 48);
		clearScreen(g);
		drawBackground2(g);
		if (!autoFire) {
			if (!cellClaimed[bidGrid[lastRow][lastCol] - 1]) {
				bSprite.drawSprite(g, 1 + 1 + bidGrid[lastRow][lastCol] - 1,
						cellPositions[bidGrid[lastRow][lastCol] - 1], slotBonus[bidGrid[lastRow][lastCol] - 1], 0, 0,
						0);
			}
		}

		// Restores the full-screen clip so later drawing is not confined to the cell box.
		g.setClip(0, 0, 240, 304);
	}

	/**
	 * On a full repaint, every unclaimed cell except the cursor cell gets its normal sprite, id+1;
	 * otherwise only the 34-pixel message strip at y 249 is cleared. The cursor cell is then drawn
	 * by animateTitle, animateSlot or the result panel.
	 */
	private void drawBoard(Graphics v3) {
		if (drawBackground) {
			clearScreen(v3);
			drawBackground2(v3);
			int i = 0;

			while (i < 24) {
				if (!cellClaimed[i]) {
					if (i != bidGrid[currentRow][currentCol] - 1) {
						bSprite.drawSprite(v3, 1 + 1 + i, cellPositions[i], slotBonus[i], 0, 0, 0);
					}
				}

				i++;
			}

			if (!bossDefeated) {
				drawFrame(v3, 38, 39);
			}

			drawBackground = false;
			startTime = System.currentTimeMillis();
		} else {
			v3.setClip(0, 249, 240, 34);
			clearScreen(v3);
			drawBackground2(v3);
			v3.setClip(0, 0, 240, 304);
		}

		if (!bossDefeated) {
			if (bidSlot != -1) {
				// Because - binds tighter than >>, this is (240 - hitCount)/2, which centres a
				// line whose width is hitCount.
				font.drawString(v3, prefKey, 240 - hitCount >> 1, 250);
				font.drawString(v3, message, 240 - messageWidth >> 1, 267);
			} else {
				// The panel is 15 pixels per line plus 9 and always ends at y 286; two lines give
				// y 247 and height 39.
				drawPanelLines(v3, wrappedLines, 13, 304 - wrappedLines.length * 15 - 9 - 14 - 3 - 1, 214,
						wrappedLines.length * 15 + 9);
			}
		}

		if (bossDefeated) {
			animateTitle(v3);
			bSprite.drawSprite(v3, 1 + 1 + (bidGrid[currentRow][currentCol] - 1),
					cellPositions[bidGrid[currentRow][currentCol] - 1], slotBonus[bidGrid[currentRow][currentCol] - 1],
					0, 0, 0);
			return;
		}

		if (!autoFire) {
			animateSlot(v3);
			return;
		} else {
			drawResultPanel(v3);
			return;
		}
	}

	// Slides the two message lines in from opposite sides until they are centred.
	private void animateTitle(Graphics v4) {
		font.drawString(v4, prefKey, comboTimer, 250);
		font.drawString(v4, message, barWidth, 267);

		// comboTimer moves 8 pixels right and barWidth 8 pixels left per call; starting from 0
		// with hitCount 80, the first line reaches x 80 after ten calls.
		if (comboTimer < 240 - hitCount >> 1) {
			comboTimer = comboTimer + 8;
			barWidth = barWidth - 8;
		} else {
			bossDefeated = false;
			canInput = true;

		}

		// Once the target is reached or overshot, both lines snap to their centred positions, and
		// the slide ends with input re-enabled.
		if (comboTimer > 240 - hitCount >> 1 || !bossDefeated) {
			comboTimer = 240 - hitCount >> 1;
			barWidth = 240 - messageWidth >> 1;
			bossDefeated = false;
			canInput = true;

		}
	}

	/**
	 * Draws the highlighted cell, sprite 26 plus id minus one, and overlay frame 50+dirX. The
	 * overlay advances one frame every second call up to 56, then holds frame 50 for about 12
	 * calls before sweeping again; frameTimer is shared, so other screens' counts also affect it.
	 */
	private void animateSlot(Graphics v3) {
		bSprite.drawSprite(v3, 26 + (bidGrid[currentRow][currentCol] - 1),
				cellPositions[bidGrid[currentRow][currentCol] - 1], slotBonus[bidGrid[currentRow][currentCol] - 1], 0,
				0, 0);
		bSprite.drawSprite(v3, 50 + dirX, cellPositions[bidGrid[currentRow][currentCol] - 1],
				slotBonus[bidGrid[currentRow][currentCol] - 1], 0, 0, 0);
		if (50 + dirX < 56 && resetPending) {
			if (frameTimer++ >= 1) {
				frameTimer = 0;
				dirX = dirX + 1;
				return;
			}
		} else {
			resetPending = false;
			dirX = 0;
			if (frameTimer++ > 10) {
				frameTimer = 0;
				resetPending = true;
			}
		}
	}

}
