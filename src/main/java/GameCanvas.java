/*
 * Implements the game's full-screen canvas and its frame loop. The constructor starts a thread on
 * run(). Each run() ticks the input lock, sleeps briefly, requests a repaint and queues itself
 * again with Display.callSerially, so it keeps repeating. paint() advances input and timers, then
 * drawCurrentScreen dispatches on currentScreen to the painter for that screen. changeScreen moves
 * between screens and resets per-screen state, and showNotify and hideNotify pause and resume
 * around visibility changes. Most state sits in static fields that the loop thread and the display
 * callbacks read and write without locking.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The same object is the drawing surface, the Runnable that drives the loop, and the media
 * listener for the music Player.
 */
public final class GameCanvas extends Canvas implements Runnable,
		PlayerListener {
	/**
	 * paused starts true so the first showNotify can resume; showNotify acts only while paused is
	 * set, and hideNotify suspends only while resumed is set.
	 */
	public boolean paused = true;
	public boolean resumed = false;
	/**
	 * paint redraws only when this is set, or on screen 13, and clears it before drawing, so a
	 * change made during a draw needs a new request.
	 */
	public static boolean repaintNeeded = true;
	public static boolean muted = false;
	/**
	 * Starting at 0 makes the first run() see a gap over 4000 ms. It then calls hideNotify, which
	 * finds resumed false and only requests a redraw, and then showNotify, which resumes because
	 * paused is true.
	 */
	public long lastTickMillis = 0L;
	/**
	 * -1 means no key is pending; paint calls tickPhase only for a real code and resets it to -1
	 * after every frame, so each key is acted on in one frame.
	 */
	public static int keyCode = -1;
	public static int engineCommand = 0;
	public static final int[] bonusIds = { 2, 21, 22 };
	public static final int[] blinkDurations = { 1, 1, 10 };
	/**
	 * Holds the entries of bonusIds in reverse order, and like blinkDurations it has one entry per
	 * id.
	 */
	public static final int[] closeFrames = { 22, 21, 2 };
	public static final int[] closeDurations = { 2, 2, 2 };
	/**
	 * menuSequence and durationTable both hold 14 entries.
	 */
	public static final int[] menuSequence = { 2, 16, 17, 18, 17, 18, 17, 18,
			17, 16, 21, 22, 21, 2 };
	public static final int[] durationTable = { 8, 4, 6, 2, 2, 2, 2, 2, 6, 2,
			2, 60, 4, 20 };
	public static final int[] nodFrames = { 6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12 };
	public static final int[] digitWidths = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };
	public static final int[] rowCounts = { 12, 13, 14, 14 };
	public static final int[] colCounts = { 12, 11, 10, 9, 7, 8 };
	public static final int[] finishDurations = { 5, 3, 2, 3, 2, 2 };
	public static int lastKey = 0;
	/**
	 * Static initializers run in textual order, so this copies lastKey's value at that point, 0;
	 * later changes to lastKey are not followed.
	 */
	public static int previousKey = lastKey;
	public static int frameLimit = 62;
	private static int animTick = 0;
	private int softKeyBlinkTicks = 0;
	private static boolean redrawTextBox = true;
	public static final String[] playerNames = { "ROBERT", "LOUIS", "CLAIRE",
			"MAXENCE", "KARIM", "BERNADETTE", "HENRI", "GREGOIRE", "MARCEL",
			"GILLES", "VALENTIN", "GUILLAUME", "MOUSSA", "MAXIMILIEN", "PAUL" };
	public boolean pickNewName = true;
	public int cursorX2 = 0;
	public int cursorY2 = 0;
	public int cursorLimit = 0;
	public boolean redrawAll = true;
	public boolean boardMusicDue = true;

	private static final int[] levelThresholds = { 10, 20, 30, 40, 50, 60, 70,
			90 };
	private int bonusStep = 1;
	public static final int[] palette = { -12567916, -12764007, -12828519,
			-12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
			-9597245, -9071164, -9071164, -1679839, -2663902, -2467802,
			-4764889, -4764889, -6082782, -5622492, -5557469, -5689566,
			-6149088, -6937315, -6937315 };

	public static final int[] paletteDark = { -16368765, -16233562, -16099394,
			-15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
			-1367806, -3399168 };

	public static int paletteIndex = 0;
	public boolean dataLoaded = false;
	public boolean soundLoaded = false;
	public boolean gameStarted = false;
	public static boolean soundOn = true;
	public static int cursorFrameId = 0;
	private static int cameraCenterX = 128;
	private static int cameraCenterY = 0;
	private static int timer = 0;
	private static int idleTimer = 0;
	private int hitCount = 0;
	public boolean showTutorial = false;
	public static int animationId = 0;
	public int cardYOffset = 12;
	public static final int[] colorTable2 = { -10717571, -2854831, -8031636,
			-14281714, -14143548, -11316112, -12860700, -278355, -10003331,
			-12051547, -658439, -12535944, -3813796, -2408174, -15142007,
			-15141919, -845764, -845584, -8496514, -3543932 };
	public int baseline = -65;
	public boolean isDirty = false;
	private int frameTimer = 0;
	public Graphics graphics = null;
	public boolean scorePending = false;
	public boolean ready = false;
	public static int revealFrameOffset = 0;
	public static int cardOffsetX = 4;
	public int cursorIndex = 0;
	private static int barX = 0;
	private static int barY = 0;
	private static int barWidth = 0;
	private static int barHeight = 0;
	private boolean audioReady = false;
	private boolean rightHeld = false;
	private int lastOfferHint = 0;
	private int lastRoundHint = 0;
	private static String[] aboutText;

	public Sprite boardSprite = null;

	private Sprite currentMenu = null;

	private static int barOutlineColor = -1;
	private static int barFillColor = -30929;
	private static int loadPercent = 0;

	public static final int[] menuRows = { 9, 10 };
	public static final int[] choiceRows = { 13, 14 };
	public static final int[] optionKeys = { 41, 42 };
	public static int footerY = 251;
	public static final int[] colStarts = { 0, 1, 2, 3 };
	public static int hintIndex = 0;
	private static int clipWidth = 240;
	private static int clipHeight = 257;
	private static int flashPhase = 0;
	private static int commandKey = 0;
	private static final int[] animTable = { -4027866, -2515402, -676045 };
	private static int animIndex = 0;
	public static int animOffset = 0;
	public static boolean animUp = false;
	private static boolean animDone = false;
	private static int blinkCounter = 0;

	public int lastMenu = 0;
	public int lastIndex = 0;
	public static final int[] levelOrder = { 1, 2, 3, 4, 5, 6, 7, 8 };
	public static final int[] bonusOrder = { 1, 2, 4, 5, 6, 7, 8 };

	public boolean autoPlay = true;

	public int[] activeItems;
	public static int aboutScroll = 0;
	public boolean canScrollUp = false;
	public boolean canContinue = true;
	public String labels[];
	public int scrollLine = 0;
	public static int barHistory[] = new int[20];
	/**
	 * Rows follow a phone keypad: row 0 is a space, row 1 an underscore, and rows 2 to 9 hold the
	 * letters printed on keys 2 to 9, with 7 and 9 having four letters each.
	 */
	public static final char menuContent[][] = { { ' ' }, { '_' },
			{ 'A', 'B', 'C', }, { 'D', 'E', 'F', }, { 'G', 'H', 'I', },
			{ 'J', 'K', 'L', }, { 'M', 'N', 'O', },
			{ 'P', 'Q', 'R', 'S', }, { 'T', 'U', 'V', },
			{ 'W', 'X', 'Y', 'Z', } };

	private RecordStore recordStore = null;
	private int saveSlot = 0;
	private boolean dealAccepted = false;
	private boolean hasSavedName = false;
	private int[] board = new int[20];

	private int bestNoDeal = 0;
	private int worstNoDeal = 0;
	private int bestWithDeal = 0;
	private int worstWithDeal = 0;
	private String playerName = "XXX";

	private static int tickCount = 0;
	public static long elapsedTime = 0L;
	public static int cents = 0;
	public Sprite cursorFont = null;
	/**
	 * Twenty rows whose lengths grow from two to four entries; the trailing comments number the
	 * rows from 1.
	 */
	public static final int answerTable[][] = { { 1, 1 }, { 2, 1 }, { 2, 1 },
			{ 2, 2 }, { 3, 1 }, { 2, 1, 1 }, { 2, 2, 2 }, { 2, 2, 2, }, // 8
			{ 3, 2, 1 }, // 9
			{ 3, 3, 1 }, // 10
			{ 3, 3, 1 }, // 11
			{ 2, 2, 1, 1 }, // 12
			{ 2, 2, 2, 2 }, // 13
			{ 3, 2, 2, 1 }, // 14
			{ 3, 2, 2, 1 }, // 15
			{ 3, 2, 2, 1 }, // 16
			{ 3, 3, 2, 1 }, // 17
			{ 3, 3, 2, 1 }, // 18
			{ 3, 3, 3, 1 }, // 19
			{ 3, 3, 3, 2 } }; // 20
	public static final int prices[] = new int[] { 10000, 15000, 20000, 25000,
			30000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 105000,
			110000, 120000, 130000, 140000, 150000, 200000, 400000 };

	public static final int[] colorBright = { -14547914, -13433773, -12647833,
			-11795077, -11006837 };

	public static final int[] cellColors = { -15515765, -15184471, -15379523,
			-15180330, -14849812 };

	/**
	 * Four panels laid out two by two: the left column has inner x 5 and the right 129, the top
	 * row y 154 and the bottom 220. Text x is inner x plus 5, and inner y is panel y plus 5.
	 */
	public static final int[] flipStates = { 0, 129, 0, 129 };
	public static final int[] panelY = { 154, 154, 220, 220 };
	public static final int[] panelInnerX = { 5, 129, 5, 129 };
	public static final int[] panelTextX = { 10, 134, 10, 134 };
	public static final int[] panelInnerY = { 159, 159, 225, 225 };

	private static int difficulty = 2;
	public boolean textReady = false;
	public String[] singleLine = new String[1];
	public static final int[] effectX = new int[40];
	public static final int[] effectY = new int[40];
	public static final int[] effectFrame = new int[40];

	public int ballX = 0;
	public int ballY = 0;
	public int ballSpeed = 0;

	public static int filledRows = 0;

	public static int column = 0;
	public static int curCol = 0;
	public static int curLevel = 0;
	public Sprite cardSprite = null;
	public Sprite fontBody = null;
	public boolean bonusReady = false;
	public boolean episodeMode = false;
	public boolean roundOver = false;
	public int roundCount = 0;
	private int roundTimer = 0;
	private int roundStep = 0;
	public boolean offerShown = false;
	public boolean offerAccepted = false;
	/**
	 * Chained pairs: each transitionTo entry equals the next transitionFrom entry, for example 10
	 * ends step 1 and starts step 2.
	 */
	public int[] transitionFrom = { 2, 2, 10, 8, 4, 12 };
	public int[] transitionTo = { 2, 10, 8, 4, 12, 4 };
	public int scrollX = 0;
	public int scrollY = 0;
	public int scrollTarget = 0;
	public int pageIndex = 0;
	public int pageCount = 0;
	public int pageStep = 1;
	public String[][] helpPages;
	public String[] helpLines = new String[1];
	public int[] pageOffsets;
	public int[] pageHeights;
	public int[] pageWidths;
	public int lineSpacing = 1;
	public int[] lineWidths;
	public boolean firstDraw = true;
	public boolean imageLoaded = false;
	public Image background = null;
	public boolean offerPending = false;
	public int offerY = 150;
	public int offerTicks = 0;
	public boolean bankerCalling = false;
	public int bankerTicks = 0;
	public static final int bonusAnswers[] = new int[] { -13409237, -12855263 };

	public static final int colorsB[] = { -65536, -6153959 };

	private static int flashColors[] = new int[2];
	private static int stageCounter = 0;
	public String hintText = null;
	public String goalText = null;
	public static int rankingPoints;
	public static int[] scoreTable;

	public static byte resourceBytes[][];
	public static DataInputStream resourceStream;
	public static String messages[];
	public static String pageStrings[];

	public static final int musicTypes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
			0, 1 };
	private Player musicPlayer = null;

	public int currentPose = -1;
	public static long lastKeyTime = 0L;
	private static int inputLock;
	public static boolean firstFrame = false;
	private static boolean introShown = true;
	public static int currentScreen = 0;
	public static int pendingAction = 0;
	public static boolean soundEnabled = false;
	public static String wrappedLines[] = null;
	public static String blinkText = null;
	public static int animTimer = 0;
	public int menuIndex = 0;
	public static Random random = new Random();
	public static int gameSpeed = 2;
	public static int firstLine = 0;
	public static Sprite smallFont = null;
	/**
	 * Read when the class first loads, through a cast of GloftAPOAL.instance, so that instance
	 * must already be set before GameCanvas is first touched.
	 */
	public static final String midletVersion = GloftAPOAL.instance
			.getAppProperty("MIDlet-Version");

	private boolean soundPending = true;
	private boolean restartPending = false;
	private boolean finished = false;
	private Sprite boardLayer = null;
	private Sprite bgImage = null;
	private Image logoImage = null;
	private Sprite buttonFont = null;
	private Sprite digitFont = null;
	private Sprite cachedFont = null;
	private Sprite bodyFont = null;
	private Sprite menuFont = null;
	private Sprite offerAmountFont = null;
	private Sprite label = null;
	private Sprite captionFont = null;
	private Sprite buttonLayer = null;
	private Sprite backLayer = null;
	private Sprite abSprite = null;
	private Sprite dialogTiles = null;
	private Sprite dialogTail = null;
	private Sprite bigFont = null;
	private Sprite creditFont = null;
	private static Sprite spriteSlotA = null;
	private static Sprite spriteSlotB = null;
	private static Sprite spriteSlotC = null;

	public static Sprite moneyFont = null;
	private int boardPhase = 1;
	private static boolean hasRecords = false;
	private static boolean hasOptions = false;
	private static boolean busy = false;

	private static boolean hasAnimation = false;
	private static int clearCount = 0;
	private static int stageIdx = -1;

	private static int currentStageTime = -1;
	private static int stageStep = 1;
	private static final int[] stageTimes = { 6, 5, 4, 3, 1, 1, 1, 1, 1 };
	/**
	 * Starts at the first stage time, 6.
	 */
	private static int stageTime = stageTimes[0];
	private static String prefsName = null;
	private static String prefsKey = null;
	private int comboTimer = 0;
	private int comboLevel = 0;
	private int multiplierLevel = 0;
	private int multiplierTimer = 0;
	/**
	 * These 24-slot arrays match the 24 cells numbered in boxLayout and the 24 entries of priceTable.
	 */
	public static final boolean keysDown[] = new boolean[24];
	public static final boolean keysHeld[] = new boolean[24];
	public static final int boxKinds[] = new int[24];
	public static final int cellOrders[] = new int[24];
	public static final int keyCount[] = new int[24];

	public static final int animOrder[] = { 1, 0, 0, 0, 0, };
	/**
	 * Five rows, the first of four cells and the rest of five, numbering cells from 24 down to 1.
	 */
	public static final int boxLayout[][] = new int[][] { { 24, 23, 22, 21 },
			{ 20, 19, 18, 17, 16 }, { 15, 14, 13, 12, 11 },
			{ 10, 9, 8, 7, 6 }, { 5, 4, 3, 2, 1 }, };
	public static final int priceTable[] = new int[] { 1, 1, 5, 10, 15, 20,
			50, 100, 250, 500, 5000, 10000, 15000, 20000, 25000, 30000, 50000,
			75000, 100000, 150000, 200000, 300000, 500000, 1000000, };
	/**
	 * Counts rows, not cells, so it is 5.
	 */
	public static final int boardCount = boxLayout.length;
	public static int bonusScore = 0;
	private static int bestDist = 0;
	private static int boxRow = 0;
	private static int boxCol = 0;
	/**
	 * Copies boxRow and boxCol as they are at class load, both 0.
	 */
	private static int animRow = boxRow;
	private static int animCol = boxCol;
	private static int emptyIndex = -1;
	public static int flashStep = 0;
	private static int slideTagY = 0;
	private static int landedCount = 0;
	private static int hintX = 0;
	private static int hintY = 0;
	private static int hintTimer = 0;
	private static byte priceBoardMode = 1;
	private static byte gameMode = 1;
	public static int bestScore = -1;
	public static int bestBet = 0;
	public static int maxPayout = 0;
	public static boolean hasSaveGame = false;

	public int bonusCount = 0;
	private int bonusIndex = 0;

	static {
		// Character width tables built at class load and never read.
		String[] charWidths = { "8", "7", "6", "7", "6", "6", "6", "6", "3",
				"6", "6", "5", "7", "6", "7", "6", "7", "6", "6", "7", "6",
				"7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3",
				"6", "7", "6", "5", "6", "6", "7", "6", "6", "6", "6", "6",
				"9", "8", "5", "7", "7", "5", "4", "4", "4", "4" };
		String[] charWidthsAlt = { "6", "6", "6", "6", "5", "5", "7", "6", "2",
				"5", "5", "5", "8", "6", "6", "6", "7", "6", "6", "6", "6",
				"6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2",
				"7", "6", "4", "6", "6", "6", "6", "6", "6", "6", "6", "4",
				"4", "4", "4", "7", "10", "10" };
	}

	/**
	 * Setting screen 0 and stamping lastKeyTime before the thread starts means the first run() and
	 * paint already see a valid screen and key time.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		currentScreen = 0;
		GameCanvas.lastKeyTime = System.currentTimeMillis();
		// The display exists before the loop thread asks for it, so both threads get the same one.
		Display.getDisplay(GloftAPOAL.instance);
		new Thread(this).start();
	}

	/**
	 * Both edges are inclusive, so with rx 10 and rw 5 the x values 10 through 15 count as inside,
	 * and a rectangle of width 0 still contains its edge.
	 */
	public static final boolean isPointInRect(int px, int py, int rx, int ry,
			int rw, int rh) {
		if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when any of the four corners of either rectangle lies inside the other, using
	 * the inclusive test above, so rectangles that only touch at an edge count as intersecting.
	 */
	public static final boolean rectsIntersect(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		if (!isPointInRect(x1, y1, x2, y2, w2, h2)
				&& !isPointInRect(x1 + w1, y1, x2, y2, w2, h2)
				&& !isPointInRect(x1, y1 + h1, x2, y2, w2, h2)
				&& !isPointInRect(x1 + w1, y1 + h1, x2, y2, w2, h2)
				&& !isPointInRect(x2, y2, x1, y1, w1, h1)
				&& !isPointInRect(x2 + w2, y2, x1, y1, w1, h1)
				&& !isPointInRect(x2, y2 + h2, x1, y1, w1, h1)
				&& !isPointInRect(x2 + w2, y2 + h2, x1, y1, w1, h1)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws messages[leftMessage] at x 2 and right-aligns messages[rightMessage] 2 pixels from the
	 * 240-wide edge, both on y 284; each index must be within messages.
	 */
	public static final void drawSoftKeyLabels(Graphics graphics, int leftMessage, int rightMessage) {
		smallFont.drawString(graphics, messages[leftMessage], 2, 284);
		int rightX = 240 - smallFont.stringWidth(messages[rightMessage]) - 2;
		smallFont.drawString(graphics, messages[rightMessage], rightX, 284);
	}

	/**
	 * Draws depth lines per edge, each one pixel further out. The left edge shifts left by k while
	 * its top rises and its bottom drops by k. The right edge starts at x1 minus dx and shifts
	 * right the same way, so depth 3 gives offsets 0, 1 and 2.
	 */
	public final void drawSlantedEdges(Graphics graphics, int x1, int y1,
			int x2, int y2, int dx, boolean leftEdge, boolean rightEdge,
			int depth) {
		if (leftEdge) {
			for (int k = 0; k < depth; k++) {
				graphics.drawLine(x1 - k, y1 - k, x2 - k, y2 + k);
			}
		}
		if (rightEdge) {
			int k;
			// k and base hold the same value and neither changes in the loop, so both ends of each
			// right-edge line share x equal to x1 - dx + step.
			int base = k = x1 - dx;
			for (int step = 0; step < depth; step++) {
				graphics.drawLine(k + step, y1 - step, base + step, y2 + step);
			}
		}
	}

	/**
	 * Does nothing unless paused. It forces a full redraw, drops any pending key, swaps paused for
	 * resumed so hideNotify can suspend again, and locks input for six loop ticks.
	 */
	public final void showNotify() {
		if (!paused) {
			return;
		}
		choiceIndex = 0;
		redrawAll = true;
		paused = false;
		resumed = true;
		redrawAll = true;
		repaintNeeded = true;
		keyCode = -1;
		setTimeoutTicks(6);
	}

	/**
	 * Always sets ready, but suspends only when resumed is set and pendingAction is neither 6 nor
	 * 7; otherwise it only asks for a redraw.
	 */
	public final void hideNotify() {
		ready = true;
		if (resumed && pendingAction != 6 && pendingAction != 7) {
			paused = true;
			resumed = false;
			// On pose 3, introShown is set to the opposite of firstFrame.
			if (currentPose == 3) {
				if (!firstFrame) {
					introShown = true;
				} else {
					introShown = false;
				}
			}
			stopMusic();
			// Screen 9 is handed to enterResult, and screen 8 above difficulty 4 goes to the
			// options screen 20 with menuIndex 15.
			if (currentScreen == 9) {
				enterResult();
			} else if (currentScreen == 8 && difficulty > 4) {
				menuIndex = 15;
				currentScreen = 20;
			}
			repaintNeeded = true;
			setTimeoutTicks(6);
			return;
		}
		repaintNeeded = true;
		redrawAll = true;
	}

	/**
	 * Once muted is set, for example by the exit request on screen 13, the next tick destroys the
	 * app instead of scheduling another one.
	 */
	public void run() {
		if (muted) {
			GloftAPOAL.instance.destroyApp(true);
		} else {
			// a long gap between ticks means the app was suspended
			if (System.currentTimeMillis() - lastTickMillis > 4000L) {
				hideNotify();
				showNotify();
			}
			lastTickMillis = System.currentTimeMillis();
			// This tick count is what setTimeoutTicks sets, so a lock of 6 lasts six run() calls.
			if (inputLock > 0) {
				inputLock--;
			}
			// repaint only requests a paint; paint runs later on the display thread, and an
			// interrupted sleep is ignored.
			try {
				Thread.sleep(5L);
				repaint();
			} catch (Exception e) {
			}
			// Queues this same run() on the event thread after pending paints, which keeps the
			// loop running without a while loop.
			Display.getDisplay(GloftAPOAL.instance).callSerially(this);
			if (Runtime.getRuntime().freeMemory() < 20480L) {
				return;
			}
		}
	}

	/**
	 * Input and timers advance before drawing, so a frame shows the updated state; timers are held
	 * while pendingAction is 6.
	 */
	public final void paint(Graphics graphics) {
		if (keyCode != -1) {
			tickPhase();
		}
		if (pendingAction != 6) {
			tickTimers();
		}
		// Screen 13 redraws every frame, whatever the flag says.
		if (repaintNeeded || currentScreen == 13) {
			repaintNeeded = false;
			drawCurrentScreen(graphics);
		}
		keyCode = -1;
	}

	/**
	 * Values with no case, such as 10, 12 and 18, draw nothing but still call toggleBlink.
	 */
	public final void drawCurrentScreen(Graphics graphics) {
		switch (currentScreen) {
		case 0:
			paintStageSprite(graphics);
			break;
		case 1:
			updateLoading(graphics);
			break;
		case 2:
			paintIntro(graphics);
			break;
		case 3:
			paintBanner(graphics);
			break;
		case 4:
			paintHelpPage(graphics);
			break;
		case 5:
			paintTitle(graphics);
			break;
		case 6:
			paintPressStart(graphics);
			break;
		case 7:
			paintMenu(graphics, digitFont);
			break;
		case 8:
			paintState(graphics);
			break;
		case 9:
			paintGameScreen(graphics);
			break;
		case 11:
			// A nonzero toggleIndex selects the alternate results painter.
			if (toggleIndex == 0) {
				drawStatsScreen(graphics);
			} else {
				drawOfferGraph(graphics);
			}
			break;
		case 13:
			try {
				// The menu command is passed once and then reset to 0 below; a true result means
				// the engine screen has finished.
				boolean result = GameLogic.handleKey(engineCommand);
				// Command 5 with a pending URL hands the URL to the platform, and any failure
				// there is ignored.
				if (engineCommand == 5) {
					if (GameLogic.pendingUrl != null) {
						try {
							GloftAPOAL.instance
									.platformRequest(GameLogic.pendingUrl);
						} catch (Exception exc) {
						}
					}
				}
				GameLogic.draw(graphics);
				if (result) {
					wrappedLines = null;
					// finished routes the end of the engine screen to the high scores, screen 14,
					// instead of the menu, and is cleared so this happens once.
					if (finished) {
						changeScreen(14);
						finished = false;
					} else {
						changeScreen(7);
					}
				}
				engineCommand = 0;
				// With exitOnRequest set, the app exits on the next loop tick.
				if (GameLogic.pendingUrl != null)
					if (GameLogic.exitRequest != null) {
						muted = true;
					}
			} catch (Exception ex) {
			}

			break;
		case 14:
			drawAbout(graphics);
			break;
		case 15:
			drawInfoScreen(graphics);
			break;
		case 16:
			updateAssets(graphics);
			break;
		case 17:
			drawNameEntry(graphics);
			break;
		case 19:
			drawLoading(graphics);
			break;
		case 20:
			paintOptions(graphics);
			break;
		case 21:
			paintMessage(graphics);
			break;
		case 22:
			drawMainMenu(graphics);
			break;
		case 23:
			drawHelpPage(graphics);
			break;
		case 24:
			drawControls(graphics);
			break;
		case 25:
			drawOptionsMenu(graphics);
			break;
		case 26:
			drawClearing(graphics);
			break;
		case 27:
			drawMessage(graphics);
			break;
		}
		toggleBlink();
	}

	/**
	 * Screens 16, 19 and 26 start animTimer at -2, and every other screen at 0. The idle timer is
	 * reset, and a full redraw is requested for every change.
	 */
	private void changeScreen(int newScreen) {
		int unused = 0;
		if (newScreen == 16 || newScreen == 19 || newScreen == 26) {
			animTimer = -2;
		} else {
			animTimer = 0;
		}
		idleTimer = 0;

		int previousScreen = currentScreen;

		currentScreen = newScreen;
		repaintNeeded = true;
		redrawAll = true;

		// Entering the menu, screen 7, clears the bonus and game-over flags and resets difficulty
		// to 1. It restores the saved menu position and starts the menu slide at offset 4, moving
		// up. Menu music 3 plays unless the previous screen was 6.
		if (newScreen == 7) {
			loadPercent = 0;
			episodeMode = false;
			bonusReady = false;

			difficulty = 1;

			// fontBody being set marks loaded in-game assets; dropping these references lets them
			// be collected while the menu is shown.
			if (null != fontBody) {
				background = null;
				cardSprite = null;
				cachedFont = null;

				pageStrings = null;
				fontBody = null;
			}

			menuIndex = lastMenu;
			animOffset = 4;
			animUp = true;

			clipWidth = 240;
			clipHeight = 260;

			if (previousScreen != 6) {
				playMusic(3);
			}
		}

		// These run for every screen, after the screen 7 branch, so each change ends with a 120 by
		// 150 clip, cleared flash and command state, and input locked for three ticks.
		clipWidth = 120;
		clipHeight = 150;
		flashPhase = 0;
		commandKey = 0;
		setTimeoutTicks(3);
	}

	/**
	 * Covers a fixed 240 by 300 area starting at the origin.
	 */
	private void drawBlackBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 300);
	}

	/**
	 * Any loading failure yields null, so callers must check the result before drawing.
	 */
	private Image loadImageResource(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	private void drawCenteredLabel(Graphics graphics, String text, int baseY) {
		int labelWidth = digitFont.stringWidth(text);
		// Subtraction binds tighter than the shift, so a 100-pixel label is drawn at (240 - 100)
		// >> 1 = 70.
		digitFont.drawString(graphics, text, 240 - labelWidth >> 1, baseY);
	}

	private void drawLogo(Graphics graphics) {
		// Needs boardLayer to be loaded; if it is null, this call throws.
		boardLayer.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
	}

	/**
	 * Replaces any remaining lock rather than adding to it; run() counts it down once per tick.
	 */
	public static final void setTimeoutTicks(int ticks) {
		inputLock = ticks;
	}


	/*
	 * Runs the screens of a MIDP game on one canvas: raw key presses become action numbers in keyCode,
	 * and tickPhase hands that action to the handler chosen by currentScreen while tickTimers drives
	 * the time-based screen changes. On the game screen (currentScreen 9), pendingAction picks a
	 * sub-phase, and the same number selects the input handler in tickGame, the timed step in tickMenu
	 * and the painter in paintGameScreen. setScreen is the single way to change that sub-phase; it
	 * resets the per-phase counters and raises redrawAll and repaintNeeded. Most state is static and
	 * shared between these paths, and animTimer is one counter that every phase reuses and resets for
	 * itself. The board phase shuffles 24 cells, lays out their pixel positions and then redraws only
	 * the parts that change.
	 */
    /**
     * setScreen records every requested phase here except 6, so it keeps the phase that was active
     * before phase 6 was entered.
     */
    public static int requestedScreen = lastKey;
    public int nameIndex = 0;
    public int nameRollCount = 0;
    /**
     * Pixel width of playerName in digitFont; at 164 or more, drawNames falls back to smallFont.
     */
    public int nameWidth = 0;

    /**
     * drawIdleScreen counts frames here to start music on its second frame; setScreen(0) and
     * startBoard reset it.
     */
    private static int cameraY = 0;

    /******************************************************************************************
     *                                  ATTRIBUTES
     ******************************************************************************************/

    public static final int[] colorPalette = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
        -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932};
    /**
     * drawPaytable reuses this as the y coordinate of the side-column strips it draws.
     */
    public static int maxChars;
    public int storedX = 0;
    public int storedY = 0;
    // Draws the value of the current cell in the top left corner
    public boolean showCellValue = false;
    public int centerY = 150;
    public int idleTicks = 0;
    /**
     * Cell sprites: frames 2 to 25 are the plain cell faces, 26 to 49 the highlighted faces, and
     * 50 onward the overlay frames that drawWinAnimation steps through.
     */
    private static Sprite cacheA;
    /**
     * Value -1 makes the status bar show the wrapped hint box instead of the two status lines.
     */
    private static int lastTile;
    private static int lastRow;
    private static int levelNumber;

    /**
     * In game mode 7, during reveal phase 5 of the game screen, raw keys 20, 6, 5 and 3 only
     * restart the timeout and are never stored as an action; every other key goes through onKey.
     */
    public final void keyPressed(int key) {
        if (gameMode == 7 && currentScreen == 9 && pendingAction == 5
                && (key == 20 || key == 6 || key == 5 || key == 3 || key == 5)) {
            setTimeoutTicks(3);
            return;
        }
        onKey(key);
    }

    /**
     * Only one action is held: a new key overwrites any action in keyCode that has not been
     * handled yet.
     */
    public final void onKey(int key) {
        if (inputLock > 0) {
            return;
        }
        keyCode = keyToAction(key);
    }

    /**
     * Translates a raw key code into the game's key action number, or -1.
     */
    public final int keyToAction(int key) {
        // Math.abs folds negative raw codes onto the same cases, so -5 and 5 both give 16; the
        // digit characters '0' to '9' give 1 to 10, '*' gives 11 and '#' gives 12.
        switch (Math.abs(key)) {
            case 1:
                return 13;
            case 2:
                return 15;
            case 5:
                return 16;
            case 6:
                return 14;
            case 20:
                return 17;
            case 21:
                return 18;
            case 22:
                return 19;
            case '#':
                return 12;
            case '*':
                return 11;
            case '0':
                return 1;
            case '1':
                return 2;
            case '2':
                return 3;
            case '3':
                return 4;
            case '4':
                return 5;
            case '5':
                return 6;
            case '6':
                return 7;
            case '7':
                return 8;
            case '8':
                return 9;
            case '9':
                return 10;
            default:
                return -1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Handles the pending key action for the current screen.
     */
    public final void tickPhase() {
        // Exactly one handler runs per call, chosen by currentScreen; a screen that is not listed
        // ignores the pending action.
        if (currentScreen == 9) {
            tickGame();
        } else if (currentScreen == 8) {
            updateState();
        } else if (currentScreen == 20) {
            handleNavigation();
        } else if (currentScreen == 21) {
            handleStateChange();
        } else if (currentScreen == 7) {
            moveCursor();
        } else if (currentScreen == 17) {
            handleNameKeys();
        } else if (currentScreen == 14) {
            handleScroll();
        } else if (currentScreen == 25) {
            handleSoundToggle();
        } else if (currentScreen == 27) {
            handleEndKeys();
        } else if (currentScreen == 22) {
            handleSelectionKeys();
        } else if (currentScreen == 23) {
            handleHelpKeys();
        } else if (currentScreen == 24) {
            handleBackKey();
        } else if (currentScreen == 11) {
            handleStatsKeys();
        } else if (currentScreen == 13) {
            // The selection is computed again on every tick from the current action and is 0 when
            // no relevant key is pending; a digit and a direction action share one option, for
            // example action 3 (key '2') and action 13 both give 1.
            engineCommand = 0;
            switch (keyCode) {
                case 3:
                case 13:
                    engineCommand = 1;
                    break;
                case 5:
                case 15:
                    engineCommand = 3;
                    break;
                case 6:
                case 17:
                case 18:
                    engineCommand = 5;
                    break;
                case 7:
                case 16:
                    engineCommand = 4;
                    break;
                case 9:
                case 14:
                    engineCommand = 2;
                    break;
                case 19:
                    engineCommand = 6;
                    break;
                default:
                    break;
            }
        } else if (currentScreen == 6) {
            // Leaving screen 6 drops the logo image, opens screen 7 with the first entry selected
            // and consumes the key, so the same press is not handled again there.
            logoImage = null;
            changeScreen(7);
            menuIndex = 0;
            keyCode = -1;
        } else if (currentScreen == 5) {
            if (keyCode == 18) {
                soundEnabled = true;
                changeScreen(6);
            } else if (keyCode == 19) {
                soundEnabled = false;
                changeScreen(6);
            }
            // These two colours are set on every tick of screen 5, whether or not a key was
            // handled.
            barOutlineColor = -65536;
            barFillColor = -30929;

        } else if (currentScreen == 15) {
            handleInfoKeys();
        }
    }

    /**
     * Advances the time-driven parts of the current screen.
     */
    public final void tickTimers() {
        // The splash screens form a timed chain: 3 goes to 2 once animTimer passes 75, then 2 goes
        // to 4 and 4 goes to 5 after five seconds each, with the clock restarted at each step;
        // screen 0 goes to 1 after three seconds.
        if (currentScreen == 9) {
            tickMenu();
        } else if (currentScreen == 17) {
            commitPendingChar();
        } else if (currentScreen == 3) {
            if (animTimer++ > 75) {
                logoImage = loadImageResource("/logo.png");
                changeScreen(2);
            }
        } else if (currentScreen == 4) {
            if (System.currentTimeMillis() - lastKeyTime > 5000L) {
                wrappedLines = null;
                changeScreen(5);
                lastKeyTime = System.currentTimeMillis();
            }
        } else if (currentScreen == 2) {
            if (System.currentTimeMillis() - lastKeyTime > 5000L) {
                wrappedLines = null;
                changeScreen(4);
                lastKeyTime = System.currentTimeMillis();
            }
        } else if (currentScreen == 0 && System.currentTimeMillis() - lastKeyTime > 3000L) {
            changeScreen(1);
        }
    }

    /**
     * Paints the current phase of the game screen.
     */
    private void paintGameScreen(Graphics graphics) {
        // Phase 9 and any unlisted phase paint nothing here, although the message box check below
        // still runs.
        switch (pendingAction) {
            case 0:
                drawIdleScreen(graphics);
                break;
            case 1:
                drawNames(graphics);
                break;
            case 2:
                drawGameBoard(graphics);
                break;
            case 3:
                drawBoardScreen(graphics);
                break;
            case 4:
                drawState(graphics);
                break;
            case 5:
                paintScreen(graphics);
                break;
            case 6:
                paintOptions(graphics);
                break;
            case 7:
                paintMessage(graphics);
                break;
            case 8:
                drawIntro(graphics);
                break;
            case 10:
                renderScreen(graphics);
                break;
            default:
                break;
        }
        if (redrawTextBox && !redrawAll) {
            if (wrappedLines != null) {
                paintFrame(graphics, barX, barY, barWidth, barHeight);
            }
            redrawTextBox = false;
        }
    }

    /**
     * Switches the game screen to the given phase.
     */
    private void setScreen(int screen) {
        // Besides switching the phase, this resets the timeout and idle timer, forces a full
        // redraw and drops any pending action. pendingAction is copied into lastKey before it is
        // overwritten, and stopMusic runs only after the new phase is stored.
        if (screen != 6) {
            requestedScreen = screen;
        }
        if (screen == 0) {
            hitCount = 0;
        }
        setTimeoutTicks(3);
        idleTimer = 0;
        redrawAll = true;
        repaintNeeded = true;
        keyCode = -1;
        lastKey = pendingAction;
        pendingAction = screen;
        if (soundEnabled && pendingAction == 6) {
            stopMusic();
        }
        if (pendingAction == 2) {
            bigFont = null;
            offerAmountFont = null;
        }
    }

    /**
     * menuIndex is set before setScreen(6) so the result phase opens on entry 15.
     */
    private void enterResult() {
        menuIndex = 15;
        repaintNeeded = true;
        setScreen(6);
    }

    /**
     * Only phases 5, 4, 0 and 8 have a timed step; other phases advance only on input.
     */
    private void tickMenu() {
        if (pendingAction == 5) {
            updateTimers();
        } else if (pendingAction == 4) {
            updateSlide();
        } else if (pendingAction == 0) {
            tickWait();
        } else if (pendingAction == 8) {
            checkTimeout();
        }
    }

    /**
     * Handles key input for the current phase of the game screen.
     */
    private void tickGame() {
        // Phase 6 and 7 input goes to the same handlers that screens 20 and 21 use in tickPhase.
        if (pendingAction == 2) {
            handleKeys();
        } else if (pendingAction == 5) {
            handleKey();
        } else if (pendingAction == 4) {
            checkAction();
        } else if (pendingAction == 6) {
            handleNavigation();
        } else if (pendingAction == 7) {
            handleStateChange();
        } else if (pendingAction == 10) {
            if (!scorePending) {
                updateProgress();
            }
        } else if (pendingAction == 0) {
            handleInput();
        } else if (pendingAction == 8) {
            handleAction();
        }
    }

    /**
     * This method handles the painting of the next frame to be displayed when not in-game.
     */
    private void drawIdleScreen(Graphics graphics) {
        // The button shows frame 22 (the last of bonusIds) during the late intro steps, from frame
        // 63 once animTick reaches twice gameSpeed and throughout 64 to 66; otherwise it shows
        // frame 0. Because hitCount keeps counting, music track 1 starts only on the second frame
        // after a reset.
        if (redrawAll) {
            drawIntroBackdrop(graphics);
            if (frameLimit == 63 && animTick >= 2 * gameSpeed || frameLimit > 63 && frameLimit < 67) {
                buttonLayer.drawFrame(graphics, bonusIds[bonusIds.length - 1], 120, 140, 0, 0, 0);
            } else {
                buttonLayer.drawFrame(graphics, 0, 120, 140, 0, 0, 0);
            }
            drawSoftKeyLabels(graphics, 38, 37);
            redrawAll = false;
        }
        drawPhase(graphics);
        drawBlink(graphics);
        if (currentPose != 1) {
            if (hitCount++ == 1) {
                playMusic(1);
            }
        }
    }

    private void drawPage(Graphics graphics) {
        if (pendingAction == 0) {
            drawIntroBackdrop(graphics);
        } else {
            drawBackdrop(graphics);
        }
    }

    private void drawIntroBackdrop(Graphics graphics) {
        drawBlackBackground(graphics);
        backLayer.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
    }

    /**
     * Blinks the softkey label.
     */
    private void drawBlink(Graphics graphics) {
        // With the counter starting at 0, section 0 is drawn on the 50th and 51st calls and
        // section 1 on the 52nd, which also resets the counter, so the label blinks on a 52-frame
        // cycle; other frames draw nothing here but still request a repaint.
        if (softKeyBlinkTicks++ > 50) {
            softKeyBlinkTicks = 0;
            buttonLayer.drawAnimFrame(graphics, 15, 1, 120, 140, 0, 0, 0);
        } else if (softKeyBlinkTicks >= 50) {
            buttonLayer.drawAnimFrame(graphics, 15, 0, 120, 140, 0, 0, 0);
        }
        repaintNeeded = true;
    }

    /**
     * Shows the next intro text, or moves on to the name screen after the last one.
     */
    private void enterAbout() {
        // From 62 each call moves to the next intro text: 63 and 64 load texts 63 and 64, 65 loads
        // a random one of 66 to 69, and 66 loads text 65. A call at 66 instead measures the name,
        // marks the intro done with 67 and opens the name phase.
        animTimer = 0;
        if (frameLimit < 66) {
            frameLimit++;
            wrappedLines = null;
            if (frameLimit == 65) {
                loadTextBox(66 + Math.abs(random.nextInt()) % 4, "", 206, -1);
            } else if (frameLimit == 66) {
                loadTextBox(65, "", 206, -1);
            } else {
                loadTextBox(frameLimit, "", 206, -1);
            }
        } else {
            nameWidth = digitFont.stringWidth(playerName);
            frameLimit = 67;
            nameFull = false;
            setScreen(1);
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Resets the game state and starts the board phase.
     */
    private void startBoard() {
        // Starts a new round: it resets the level, stage time, cursor and counters, enters phase 2
        // and picks a random cell. It then sets the hint box from message 74 wrapped to 214 pixels
        // and puts boardPhase back to 1, so drawGameBoard takes its first-frame path. Music track
        // 2 starts only if the phase is still 2 after those calls.
        hitCount = 0;
        gameMode = 1;
        maxPayout = 0;
        dealAccepted = false;
        levelNumber = 1;
        currentStageTime = stageTimes[0];
        boxRow = 0;
        boxCol = 0;
        animTimer = 0;
        bonusCount = 0;
        hintX = 0;
        hintY = 0;
        bonusStep = 0;
        lastTile = -1;
        setScreen(2);
        pickRandomCell();
        gameSpeed = 2;
        firstLine = 0;
        wrappedLines = null;
        wrappedLines = bodyFont.wrapText(messages[74], 214);
        backLayer = null;
        boardPhase = 1;
        if (pendingAction == 2) {
            playMusic(2);
        }
        keyCode = -1;
        repaintNeeded = true;
    }

    /**
     * A step is taken once animTimer passes 20 (about 22 ticks from 0): during the intro it shows
     * the next text, and after the intro it starts a new round.
     */
    private void tickWait() {
        if (frameLimit < 67) {
            if (animTimer++ > 20) {
                enterAbout();
                animTimer = 0;
            }
        } else if (animTimer++ > 20) {
            animTimer = 0;
            startBoard();
        }
    }

    /**
     * Process input on the intro screen.
     */
    private void handleInput() {

        // During the intro, action 18 opens the result phase, 17 or 6 shows the next text and 19
        // skips straight to the name phase. After the intro, 19, 17 or 6 start a round and 18
        // opens the result phase.
        if (frameLimit < 67) {
            if (keyCode == 18) {
                enterResult();
            } else if (keyCode == 17 || keyCode == 6) {
                enterAbout();
            } else if (keyCode == 19) {
                frameLimit = 67;
                nameWidth = digitFont.stringWidth(playerName);
                setScreen(1);
            }
        } else if (keyCode == 19 || keyCode == 17 || keyCode == 6) {
            startBoard();
        } else if (keyCode == 18) {
            enterResult();
        }
    }

    /**
     * Rolls random names before showing the player's name.
     */
    private void drawNames(Graphics graphics) {
        // Six random names are shown first, each for three frames (the counter must pass 1). Then
        // the player's name stays for about 16 frames before a random congratulation, with "%S"
        // replaced by the name, is queued and the screen moves to phase 0. Any exception while
        // drawing skips straight to phase 0 with the roll state reset.
        drawBlackBackground(graphics);
        try {
            drawPaytable(graphics);
            if (pickNewName && nameRollCount < 6) {
                nameIndex = Math.abs(random.nextInt() % playerNames.length);
                pickNewName = false;
                animTimer = 0;
            }
            if (nameRollCount < 6) {
                digitFont.drawTextBox(graphics, playerNames[nameIndex], 0, 0, 240, 300, 14, 3);
                if (animTimer++ > 1) {
                    nameRollCount++;
                    pickNewName = true;
                }
            } else {
                if (nameWidth < 164) {
                    digitFont.drawTextBox(graphics, playerName, 0, 0, 240, 300, 14, 3);
                } else {
                    smallFont.drawTextBox(graphics, playerName, 0, 0, 240, 300, 14, 3);
                }
                if (animTimer++ > 14) {
                    nameRollCount = 0;
                    pickNewName = true;
                    String congratulations;
                    loadTextBox(-1, replaceText(congratulations = messages[70 + Math.abs(random.nextInt()) % 4], "%S", playerName), 206, -1);
                    logoImage = null;
                    buttonFont = null;
                    // The heavy images are dropped and System.gc is requested before entering
                    // phase 0.
                    buttonLayer.active = false;
                    System.gc();
                    setScreen(0);
                    animTimer = 0;
                }
            }
        } catch (Exception ex) {
            nameRollCount = 0;
            pickNewName = true;
            logoImage = null;
            buttonFont = null;
            System.gc();
            setScreen(0);
        }
        repaintNeeded = true;
    }

    /**
     * Draw paytable background.
     */
    private void drawPaytable(Graphics graphics) {
        // The background is loaded only while logoImage is null, and a failed load only requests
        // garbage collection. The side strips are drawn at y 251, 202, 153, 104, 55, 6 and -43, on
        // the left edge and mirrored at x 240. hintIndex is not reset between calls, so each paint
        // starts seven entries further into colStarts, wrapping at its length.
        try {
            if (logoImage == null) {
                logoImage = loadImageResource("/paytablebg.png");
            }
            if (logoImage != null) {
                graphics.drawImage(logoImage, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception ex) {
            System.gc();
        }
        int defaultOffset = 0;
        maxChars = 200 + 51;
        // side columns, drawn bottom up and mirrored on the right edge
        while (maxChars > -49) {
            if (hintIndex >= colStarts.length) {
                hintIndex = 0;
            }
            buttonFont.drawAnimFrame(graphics, 0, colStarts[hintIndex], 0, maxChars, 0, 0, 0);
            buttonFont.drawAnimFrame(graphics, 0, colStarts[hintIndex], 240, maxChars, 1, 0, 0);
            hintIndex++;
            maxChars -= 49;
        }
    }

    /**
     * After each replacement the search resumes after the inserted text, so a replacement that
     * contains the pattern is not scanned again; for example, ("%S won", "%S", "BOB") gives "BOB
     * won".
     */
    public static final String replaceText(final String desc, final String toBeReplaced, final String toReplacedBy) {
        final int toBeReplacedLength = toBeReplaced.length();
        final int toReplaceByLenght = toReplacedBy.length();
        int searchIndex = 0;
        int findIndex = -1;
        String ret = desc;
        while ((findIndex = ret.indexOf(toBeReplaced, searchIndex)) >= 0) {
            ret = ret.substring(0, findIndex) + toReplacedBy + ret.substring(findIndex + toBeReplacedLength);
            searchIndex = findIndex + toReplaceByLenght;
        } // end while
        return ret;
    }

    /**
     * Prepares the arrays used to keep track of the symbols in the game.
     */
    private void initBoard() {
        // The width must be known before layout; the shuffle assigns the cell kinds and then
        // layoutSymbols places the cells.
        bonusScore = computeMaxRowLength();
        bestDist = bonusScore * 47;
        shuffleIndexes();
        layoutSymbols();
    }

    /**
     * Returns 0 when boardCount is 0.
     */
    public static final int computeMaxRowLength() {
        int maximum = 0;
        for (int row = boardCount - 1; row >= 0; row--) {
            if (boxLayout[row].length > maximum) {
                maximum = boxLayout[row].length;
            }
        }
        return maximum;
    }

    /**
     * Fills the cell kinds with a random permutation of 0..23.
     */
    private void shuffleIndexes() {
        // Draws values in 0 to 23 and keeps only those not already taken, until all 24 slots are
        // filled, which gives a permutation. Each slot's two flags are cleared as the slot is
        // filled.
        lastRow = -1;
        int found = 0;
        int value;
        value = Math.abs(random.nextInt() % 24);
        boxKinds[0] = value;
        keysDown[0] = false;
        keysHeld[0] = false;
        found++;
        boolean done = false;
        while (!done) {
            boolean unique = true;
            value = Math.abs(random.nextInt() % 24);
            for (int index = 0; index < found; index++) {
                if (boxKinds[index] == value) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                boxKinds[found] = value;
                keysDown[found] = false;
                keysHeld[found] = false;
                found++;
                if (found > 23) {
                    done = true;
                }
            }
        }
    }

    /**
     * Computes the screen position of every cell of the board.
     */
    private void layoutSymbols() {
        // A row code of 0 gives no shift, an even code k shifts by k/2 whole cells of 47 pixels,
        // and an odd code k shifts by k*19. Each cell is then at x = 6 + shift + col*47 and y = 24
        // + row*43; for example, row 1, column 2 with code 2 lands at (147, 67).
        int lineOffset = 0;
        for (int row = boardCount - 1; row >= 0; row--) {
            if (animOrder[row] == 0) {
                lineOffset = 0;
            } else if (animOrder[row] % 2 == 0) {
                lineOffset = (animOrder[row] >> 1) * 47;
            } else {
                lineOffset = animOrder[row] * 19;
            }
            for (int col = boxLayout[row].length - 1; col >= 0; col--) {
                cellOrders[boxLayout[row][col] - 1] = 6 + lineOffset + col * 47;
                keyCount[boxLayout[row][col] - 1] = 24 + row * 43;
            }
        }
    }

    /**
     * Loads the board sprites from the packed resource.
     */
    private void loadResources() {
        // The board sprite sheet is read while the "/sb" pack is open, and the pack is released
        // right after.
        loadPackedResource("/sb");
        boardLayer = loadFont(0, 0, null);
        unloadPackedResource();
    }

    /**
     * With boardPhase at 1 only the whole board is drawn, after which boardPhase moves to 2 when
     * no status slide is running. Sub-state 3 repaints everything once and then only the second
     * animation. Otherwise the full board is drawn once, then on every frame the animated cell and
     * the win overlay. Music track 2 starts the first time boardMusicDue allows it.
     */
    private void drawGameBoard(Graphics graphics) {
        if (boardLayer == null) {
            loadResources();
            lastTickMillis = System.currentTimeMillis();
        }
        if (boardPhase == 1) {
            redrawTextBox = false;
            if (!hasRecords) {
                drawSoftKeyLabels(graphics, 38, 39);
                boardPhase = 2;
            }
            setTimeoutTicks(3);
            drawBoardState(graphics);
            repaintNeeded = true;
            return;
        }
        if (boardPhase == 3) {
            if (redrawAll) {
                drawBoardState(graphics);
                redrawAll = false;
            } else {
                drawScoreCard(graphics);
            }
            repaintNeeded = true;
            return;
        }
        if (redrawAll) {
            drawBoardState(graphics);
            redrawAll = false;
        }
        drawAnimatedCell(graphics);
        if (boardPhase != 3) {
            drawWinAnimation(graphics);
        } else {
            drawScoreCard(graphics);
        }
        if (currentPose != 2 && boardMusicDue) {
            boardMusicDue = false;
            playMusic(2);
            lastTickMillis = System.currentTimeMillis();
        }
        // Shows the price of the current cell's kind in a black box in the top left corner.
        if (showCellValue) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(16777215);
            graphics.drawString("" + priceTable[boxKinds[boxLayout[boxRow][boxCol] - 1]], 0, 0, 0);
        }
        repaintNeeded = true;
    }

    /**
     * The clip is a 50 by 48 box starting 5 pixels left of and 6 above the cell's position, so
     * only that cell's background, logo and face are repainted; the full 240 by 300 clip is
     * restored afterwards.
     */
    private void drawAnimatedCell(Graphics graphics) {
        graphics.setClip(cellOrders[boxLayout[animRow][animCol] - 1] - 2 - 3, keyCount[boxLayout[animRow][animCol] - 1] - 2 - 4, 50, 48);
        drawBlackBackground(graphics);
        drawLogo(graphics);
        if (!busy && !keysDown[boxLayout[animRow][animCol] - 1]) {
            cacheA.drawFrame(graphics, 2 + boxLayout[animRow][animCol] - 1, cellOrders[boxLayout[animRow][animCol] - 1], keyCount[boxLayout[animRow][animCol] - 1], 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 300);

    }

    /**
     * A full redraw paints every cell whose keysDown flag is clear except the current cell, which
     * the win animation or slide path draws on top. A partial redraw repaints only the status bar
     * band from y 245.
     */
    private void drawBoardState(Graphics graphics) {
        if (redrawAll) {
            drawBlackBackground(graphics);
            drawLogo(graphics);
            // cells whose key flag is off, except the current one
            for (int slot = 0; slot < 24; slot++) {
                if (!keysDown[slot] && slot != boxLayout[boxRow][boxCol] - 1) {
                    cacheA.drawFrame(graphics, 2 + slot, cellOrders[slot], keyCount[slot], 0, 0, 0);
                }
            }
            if (!hasRecords) {
                drawSoftKeyLabels(graphics, 38, 39);
            }
            redrawAll = false;
            lastTickMillis = System.currentTimeMillis();
        } else {
            // only the status bar at the bottom
            graphics.setClip(0, 245, 240, 34);
            drawBlackBackground(graphics);
            drawLogo(graphics);
            graphics.setClip(0, 0, 240, 300);
        }
        if (!hasRecords) {
            if (lastTile != -1) {
                // (240 - width) >> 1 centres the text; for example, a 100-pixel line starts at x
                // 70.
                smallFont.drawString(graphics, prefsName, 240 - comboLevel >> 1, 246);
                smallFont.drawString(graphics, prefsKey, 240 - multiplierTimer >> 1, 263);
            } else {
                // The box sits at the bottom and grows upward with the line count; for example, 2
                // lines give a height of 39 at y 243.
                paintFramedList(graphics, wrappedLines, 13, 300 - wrappedLines.length * 15 - 9 - 14 - 3 - 1, 214, wrappedLines.length * 15 + 9);
            }
        }
        if (hasRecords) {
            drawTitleSlide(graphics);
            cacheA.drawFrame(graphics, 2 + (boxLayout[boxRow][boxCol] - 1), cellOrders[boxLayout[boxRow][boxCol] - 1], keyCount[boxLayout[boxRow][boxCol] - 1], 0, 0, 0);
            return;
        }
        if (!busy) {
            drawWinAnimation(graphics);
            return;
        }
        drawScoreCard(graphics);
    }

    /**
     * Slides the two status lines in from opposite sides until they are centred.
     */
    private void drawTitleSlide(Graphics graphics) {
        // Line one moves right and line two moves left by 8 pixels per frame. Once line one
        // reaches or passes its centred x, both are snapped to centre, the slide ends and
        // boardMusicDue is set so the board music can start.
        smallFont.drawString(graphics, prefsName, comboTimer, 246);
        smallFont.drawString(graphics, prefsKey, multiplierLevel, 263);
        if (comboTimer < 240 - comboLevel >> 1) {
            comboTimer += 8;
            multiplierLevel -= 8;
        } else {
            hasRecords = false;
            boardMusicDue = true;
        }
        if (comboTimer > 240 - comboLevel >> 1 || !hasRecords) {
            comboTimer = 240 - comboLevel >> 1;
            multiplierLevel = 240 - multiplierTimer >> 1;
            hasRecords = false;
            boardMusicDue = true;
        }
    }

    //////////////////////////////////////////////////////////////ANIMATION
    ////////////////////////////////////////////////////////////

    private void drawWinAnimation(Graphics graphics) {
        // The current cell is drawn highlighted with overlay frame 50 + clearCount on top. While
        // hasOptions is set, the overlay advances every second call until frame 56 has been shown.
        // It then rests on frame 50 for about a dozen calls before the cycle restarts. animTimer
        // is the shared counter, so this phase owns it while the animation runs.
        cacheA.drawFrame(graphics, 26 + (boxLayout[boxRow][boxCol] - 1), cellOrders[boxLayout[boxRow][boxCol] - 1], keyCount[boxLayout[boxRow][boxCol] - 1], 0, 0, 0);
        cacheA.drawFrame(graphics, 50 + clearCount, cellOrders[boxLayout[boxRow][boxCol] - 1], keyCount[boxLayout[boxRow][boxCol] - 1], 0, 0, 0);
        if (50 + clearCount < 56 && hasOptions) {
            if (animTimer++ >= 1) {
                animTimer = 0;
                clearCount++;
            }
        } else {
            hasOptions = false;
            clearCount = 0;
            if (animTimer++ > 10) {
                animTimer = 0;
                hasOptions = true;
            }
        }
    }

	/*
	 * Runs a board of 24 numbered cells whose hidden kinds map to prices: the cursor moves over
	 * unopened cells, select opens the cell under it, and a price board then animates the matching tag
	 * sliding away. The first select only records the player's own cell in lastTile and lastRow. Later
	 * selects count down a per-stage quota from stageTimes, and when a quota runs out the slide ends
	 * in a result message and an offer from computePayout. Static state links these steps: keysDown
	 * marks opened cells, keysHeld marks revealed kinds, and priceBoardMode switches between drawing
	 * the price board and animating the slide, which updateSlide advances each tick.
	 */
    private static int cameraX = 128;
    /**
     * Horizontal slide offset in pixels for the tag being removed, capped at 97 when drawn.
     */
    public static int slideTagOffset;

    private void startRound() {
        animTimer = 0;
        slideTagOffset = 0;
        // Opening the cell under the cursor sets both flags, so navigation skips it and
        // computePayout leaves its price out of the loop.
        keysDown[boxLayout[boxRow][boxCol] - 1] = true;
        keysHeld[boxKinds[boxLayout[boxRow][boxCol] - 1]] = true;
        // First pick: store it as the own cell, show a text whose last part is one of six messages
        // picked by bestScore (0 to 5) with %N replaced by the cell number, then put the cursor on
        // a random unopened cell.
        if (lastTile == -1) {
            setScreen(5);
            lastTile = boxKinds[boxLayout[boxRow][boxCol] - 1];
            lastRow = boxLayout[boxRow][boxCol];
            wrappedLines = null;
            bestScore = Math.abs(random.nextInt() % 6);
            String text;
            loadTextBox(-1, replaceText(text = new StringBuffer().append(
                messages[81]).append(" ").append(messages[82]).append("^").append(messages[83 + bestScore]).toString(), "%N", new StringBuffer().append(
                    boxLayout[boxRow][boxCol]).append("").toString()), 204, 2);
            animTimer = 0;
            resetRound();
            return;
        }
        gameSpeed = 2;
        animTick = 0;
        firstLine = 0;
        // Each later pick lowers currentStageTime. Once it drops below 1, the next quota comes
        // from stageTimes and hasAnimation makes updateSlide end with a result and an offer. For
        // example, 3 becomes 2 and the text reads message 76, then 2, then message 77 (78 when
        // exactly one remains).
        if (levelNumber < stageTimes.length) {
            currentStageTime--;
            if (currentStageTime < 1) {
                currentStageTime = stageTimes[levelNumber];
                levelNumber++;
                hasAnimation = true;
            } else {
                hasAnimation = false;
                prefsKey = new StringBuffer().append(messages[76]).append(" ").append(currentStageTime).append(" ").append(messages[currentStageTime > 1 ? 77 : 78]).toString();
                multiplierTimer = smallFont.stringWidth(prefsKey);
            }
            int kind;
            // Kinds 0, 1, 22 and 23 go to screen 8 with a random message index: 177 to 180 for 22
            // and 23, 181 to 183 for 0, and 184 to 186 for 1. The sprite from the packed resource
            // /s is loaded once and kept in currentMenu. Other kinds go to screen 4.
            if ((kind = this.boxKinds[boxLayout[this.boxRow][this.boxCol]
                - 1]) == 0 || kind == 1 || kind == 22 || kind == 23) {
                if (currentMenu == null) {
                    loadPackedResource("/s");
                    currentMenu = loadFont(0, 0, null);
                    unloadPackedResource();
                }
                currentMenu.active = false;
                int delay = 0;
                setScreen(8);
                if (kind == 23) {
                    currentMenu.setPosition(0, 120, 236);
                }
                if (kind >= 22) {
                    delay = 177 + Math.abs(random.nextInt() % 4);
                } else if (kind == 0) {
                    delay = 181 + Math.abs(random.nextInt() % 3);
                } else if (kind == 1) {
                    delay = 184 + Math.abs(random.nextInt() % 3);
                }
                loadTextBox(delay, "", 216, -1);
                return;
            }
            setScreen(4);
        }
    }

    /**
     * Every cursor move passes through here, so the counters tied to the cursor restart at zero
     * and the next frame repaints.
     */
    private void resetInput() {
        clearCount = 0;
        hasOptions = true;
        animTimer = 0;
        repaintNeeded = true;
    }

    /**
     * Moves step columns within the row, wrapping between the last column and 0. Opened cells are
     * skipped by recursing with the same step. If the cursor comes back to where the key press
     * began (animRow, animCol), it has passed every other cell in the row, so it changes row
     * instead.
     */
    private void moveCol(int step) {
        resetInput();
        if (boxCol + step > boxLayout[boxRow].length - 1) {
            boxCol = 0;
        } else if (boxCol + step < 0) {
            boxCol = boxLayout[boxRow].length - 1;
        } else {
            boxCol += step;
        }
        if (keysDown[boxLayout[boxRow][boxCol] - 1]) {
            moveCol(step);
            return;
        }
        if (animRow == boxRow && animCol == boxCol) {
            moveRow(step);
        }
    }

    /**
     * Moves step rows, wrapping over boardCount rows whose lengths can differ. oldOrder is read
     * before the row changes, so the scan below can compare positions across rows.
     */
    private void moveRow(int step) {
        resetInput();
        int oldOrder = cellOrders[boxLayout[boxRow][boxCol] - 1];
        int length = boxLayout[boxRow].length;
        int needScan = 1;
        if (boxRow + step > boardCount - 1) {
            boxRow = 0;
        } else if (boxRow + step < 0) {
            boxRow = boardCount - 1;
        } else {
            boxRow += step;
        }
        // needScan stays 1 only when the cursor was in the last column and the new row's last or
        // second-to-last column is open; in every other case the nearest-cell scan runs.
        if (length == boxCol + 1) {
            boxCol = boxLayout[boxRow].length - 1;
            if (keysDown[boxLayout[boxRow][boxCol] - 1]) {
                boxCol--;
                if (keysDown[boxLayout[boxRow][boxCol] - 1]) {
                    needScan = 0;
                }
            }
        } else {
            needScan = 0;
        }
        // A row with no open cell is skipped by recursing in the same direction. boxCol is first
        // set to the smaller of the row's last column and the starting column.
        if (!hasOpenCell()) {
            boxCol = boxLayout[boxRow].length - 1;
            if (animCol < boxCol) {
                boxCol = animCol;
            }
            moveRow(step);
            return;
        }
        if (needScan == 0) {
            // pick the open cell in the new row closest to the previous position
            int bestGap = bestDist;
            int bestIndex = 0;
            // Picks the open cell whose cellOrders value is nearest oldOrder, considering only
            // gaps under bestDist. The scan runs from the last column down with a strict
            // comparison, so on a tie the higher column wins.
            for (int k = boxLayout[boxRow].length - 1; k >= 0; k--) {
                if (Math.abs(oldOrder - cellOrders[boxLayout[boxRow][k] - 1]) < bestGap && !keysDown[boxLayout[boxRow][k] - 1]) {
                    bestGap = Math.abs(oldOrder - cellOrders[boxLayout[boxRow][k] - 1]);
                    boxCol = k;
                }
            }
        }
    }

    private boolean hasOpenCell() {
        for (int i = 0; i < boxLayout[boxRow].length; i++) {
            if (!keysDown[boxLayout[boxRow][i] - 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a random row and then a random column until the cell is unopened. Math.abs of
     * nextInt() % n keeps each index between 0 and n-1.
     */
    private void pickRandomCell() {
        int spareRow = 0;
        int spareCol = 0;
        int row;
        int col;
        do {
            row = Math.abs(random.nextInt() % this.boxLayout.length);
            col = Math.abs(random.nextInt() % this.boxLayout[row].length);
        } while (keysDown[this.boxLayout[row][col] - 1]);
        this.boxRow = row;
        this.boxCol = col;
    }

    /**
     * Counts unopened cells among all 24. The own pick is marked opened in startRound, so callers
     * add 1 to count it back in. Because the loop runs downward, emptyIndex ends as the lowest
     * unopened index.
     */
    public final int countUnsolved() {
        int count = 0;
        for (int i = 23; i >= 0; i--) {
            if (!keysDown[i]) {
                emptyIndex = i;
                count++;
            }
        }
        return count;
    }

    public final int computePayout() {
        int cells = countUnsolved() + 1;
        // Kind 0 is labelled in pence and the others in pounds, so prices above index 0 are
        // multiplied by 100 to work in pence. The own pick is added here because its kind is
        // already in keysHeld and the loop skips it.
        long payout = lastTile > 0 ? priceTable[Math.abs(lastTile)] * 100 / cells : priceTable[Math.abs(lastTile)] / cells;
        for (int index = 23; index >= 0; index--) {
            int value;
            if (index < 1) {
                value = priceTable[index];
            } else {
                value = 100 * priceTable[index];
            }
            // Each kind still unrevealed adds its price divided by cells, so the total is the
            // average value of the unopened cells plus the own pick.
            payout += value * (keysHeld[index] ? 0 : 1) / cells;
        }
        // While kind 23 still counts toward the average (unrevealed, or it is the own pick), 30
        // percent of its per-cell share is taken off.
        if (!keysHeld[23] || lastTile == 23) {
            payout -= priceTable[23] / 10 * 3 * 100 / cells;
        }
        // Scales by levelThresholds[bonusStep] percent and rounds down to a multiple of 100. For
        // example, a payout of 123456 at 20 percent gives 24691, which becomes 24600. A result of
        // 0 becomes 1.
        long result = payout * levelThresholds[bonusStep] / 100L;
        bonusStep++;
        if (result > 100L) {
            result -= result % 100L;
        }
        if (result == 0L) {
            result = 1L;
        }
        if (maxPayout < result) {
            maxPayout = (int) result;
        }
        return (int) result;
    }

    private void handleKeys() {
        // Keys count only when no reveal is running, hasRecords is false and boardPhase is above
        // 1. animRow and animCol keep the cursor's position before the move so moveCol can tell
        // when it has come full circle.
        if (!busy && !hasRecords && boardPhase > 1) {
            animRow = boxRow;
            animCol = boxCol;
            switch (keyCode) {
                case 3:
                case 13:
                    moveRow(-1);
                    return;
                case 5:
                case 15:
                    moveCol(-1);
                    return;
                case 6:
                case 17:
                    // With the own pick set, select opens the cell. landedCount takes its kind so
                    // drawPrices omits that tag and drawSlide animates it, and boardPhase 3 tells
                    // drawPrices to start the slide.
                    if (lastTile != -1) {
                        busy = true;
                        bonusIndex = 0;
                        animTimer = 0;
                        boardPhase = 3;
                        setScreen(3);
                        priceBoardMode = 1;
                        landedCount = boxKinds[boxLayout[boxRow][boxCol]
                            - 1];
                        playMusic(10);
                    } else {
                        startRound();
                        cameraX |= 32;
                        redrawAll = true;
                        redrawTextBox = true;
                        stopMusic();
                    }
                    animRow = boxRow;
                    animCol = boxCol;
                    repaintNeeded = true;
                    return;
                case 7:
                case 16:
                    moveCol(1);
                    return;
                case 9:
                case 14:
                    moveRow(1);
                    return;
                case 18:
                    enterResult();
                    return;
                case 19:
                    // Shows the price board with no tag animating.
                    landedCount = -1;
                    animTimer = 0;
                    setScreen(4);
                    priceBoardMode = 1;
                    landedCount = -1;
                    break;
            }
        }
    }

    private void drawBoardScreen(Graphics graphics) {
        drawBoardState(graphics);
        drawScoreCard(graphics);
        repaintNeeded = true;
        redrawAll = false;
        // After bonusIndex reaches 8, animTimer rises twice per frame (once in each test) until it
        // passes 14, so startRound runs after about nine frames. Before that, sound 4 (kinds under
        // 12) or 5 (other kinds) starts, and currentPose prevents repeats.
        if (bonusIndex >= 8) {
            if (animTimer++ > 14) {
                bonusIndex = 0;
                revealFrameOffset = 0;
                busy = false;
                startRound();
            } else if (animTimer++ > 1) {
                if (boxKinds[boxLayout[animRow][animCol]
                    - 1] < 12) {
                    if (this.currentPose != 4) {
                        playMusic(4);
                        audioReady = true;
                    }
                } else if (this.currentPose != 5) {
                    playMusic(5);
                    rightHeld = true;
                }
            }
        }
        repaintNeeded = true;
    }

    private void drawState(Graphics graphics) {
        // In mode 1 the whole board is redrawn every frame; in mode 2 it is drawn once (redrawAll)
        // and later frames repaint only the sliding tag.
        if (priceBoardMode == 1) {
            drawBlackBackground(graphics);
            drawPrices(graphics);
        }
        if (priceBoardMode == 2) {
            if (redrawAll) {
                drawBlackBackground(graphics);
                drawPrices(graphics);
                redrawTextBox = false;
                redrawAll = false;
            }
            drawSlide(graphics);
            repaintNeeded = true;
        }
    }

    private void drawPrices(Graphics graphics) {
        int top = 2;
        drawLogo(graphics);
        // Lays out 12 rows 23 pixels apart starting at y 2, with kind i on the left and kind i+12
        // on the right. A revealed kind other than the own pick is drawn 97 pixels out toward its
        // edge, the same distance drawSlide moves a tag.
        for (int index = 0; index < 12; index++) {
            try {
                int shift = 0;
                if (index != landedCount) {
                    if (keysHeld[index] && index != lastTile) {
                        shift = -97;
                    }
                    String label;
                    if (index < 1) {
                        label = new StringBuffer().append(priceTable[index]).append("P").toString();
                    } else {
                        label = new StringBuffer().append("\u00a3").append(priceTable[index]).toString();
                    }
                    drawPriceTag(graphics, index, index, shift, top, shift + 105, label, 0);
                } else {
                    // The animated tag is not drawn here; its row y is saved for drawSlide.
                    slideTagY = top;
                }
                int rightX = 240;
                if (index + 12 != landedCount) {
                    if (keysHeld[index + 12] && index + 12 != lastTile) {
                        rightX = 337;
                    }
                    drawPriceTag(graphics, index + 12, index + 12, rightX, top, rightX - 7, new StringBuffer().append("\u00a3").append(priceTable[index + 12]).toString(), 1);
                } else {
                    slideTagY = top;
                }
                top += 23;
            } catch (Exception ex) {
            }
        }
        // After drawing, boardPhase 3 hands over to the slide by setting priceBoardMode to 2;
        // modes 1 and 2 draw the soft-key labels instead.
        if (boardPhase != 2 && boardPhase != 1) {
            if (boardPhase == 3) {
                priceBoardMode = 2;
                repaintNeeded = true;
            }
            return;
        }
        drawSoftKeyLabels(graphics, 40, 35);
    }

    /**
     * Nests steps white rectangles, each one pixel further in on every side, giving a border steps
     * pixels thick.
     */
    private void drawFrame(Graphics graphics, int x, int y, int w, int h, int steps) {
        graphics.setColor(16777215);
        for (int step = 0; step < steps; step++) {
            graphics.drawRect(x + step, y + step, w - 2 * step, h - 2 * step);
        }
    }

    private void drawBlink(Graphics graphics, int x, int y) {
        // The border shows only when flashStep is 0, 2 or 4, so the tag flashes three times. The
        // 111 by 20 rectangle fills the 112 by 21 strip because drawRect covers w+1 by h+1 pixels.
        if (flashStep <= 5 && flashStep % 2 == 0) {
            drawFrame(graphics, x, y, 111, 20, 2);
        }
    }

    private void drawSlide(Graphics graphics) {
        int prevLanded = landedCount;
        int offset;
        // Capping at 97 stops the tag where drawPrices places revealed tags. Left-column tags move
        // left and right-column tags move right.
        if ((offset = slideTagOffset) > 97) {
            offset = 97;
        }
        if (landedCount < 12) {
            String label;
            if (landedCount < 1) {
                label = new StringBuffer().append(priceTable[landedCount]).append("P").toString();
            } else {
                label = new StringBuffer().append("\u00a3").append(priceTable[landedCount]).toString();
            }
            // Narrows the clip to the tag's 112 by 21 strip so drawBlackBackground and drawLogo repaint
            // only the background behind it, then restores the full 240 by 300 area before drawing
            // the tag.
            graphics.setClip(0, slideTagY, 112, 21);
            drawBlackBackground(graphics);
            drawLogo(graphics);
            graphics.setClip(0, 0, 240, 300);
            drawPriceTag(graphics, landedCount, prevLanded, -offset, slideTagY, -offset + 105, label, 0);
            drawBlink(graphics, -offset, slideTagY);
            return;
        }
        String label = new StringBuffer().append("\u00a3").append(priceTable[landedCount]).toString();
        graphics.setClip(128, slideTagY, 112, 21);
        drawBlackBackground(graphics);
        drawLogo(graphics);
        graphics.setClip(0, 0, 240, 300);
        drawPriceTag(graphics, landedCount, prevLanded, 240 + offset, slideTagY, 240 + offset - 7, label, 1);
        drawBlink(graphics, 128 + offset, slideTagY);
    }

    private void drawPriceTag(Graphics graphics, int cell, int prevCell, int x, int y, int textX, String text, int frame) {
        // Kinds below 12 use frame row 0 of creditFont and the others use row 1; the grouped text
        // is right-aligned to end at textX, 5 pixels below y.
        if (cell < 12) {
            creditFont.drawAnimFrame(graphics, 0, 0, x, y, frame, 0, 0);
        } else {
            creditFont.drawAnimFrame(graphics, 0, 1, x, y, frame, 0, 0);
        }
        String formatted = formatGroupedNumber(text);
        label.drawString(graphics, formatted, textX - label.stringWidth(formatted), y + 10 - 5);
    }

    private void showResult() {
        int count = countUnsolved() + 1;
        String text;
        // count includes the own pick, so 24 - count is the number of cells opened on the board,
        // which replaces %N. With 10 unopened, count is 11 and %N is 13. The two flags set by
        // drawBoardScreen are then cleared.
        loadTextBox(-1, replaceText(text = new StringBuffer().append(messages[89]).append(messages[90]).append("^").append(roundEndHint()).toString(), "%N", new StringBuffer().append(24 - count).append("").toString()), 204, 2);
        audioReady = false;
        rightHeld = false;
    }

    private void updateSlide() {
        if (priceBoardMode == 2) {
            // While flashStep is 5 or less, it advances on every fourth tick, as animTimer runs 0
            // to 3. After that, slideTagOffset grows 2 pixels per tick and reaches 98 after 49 ticks,
            // then the slide holds for about 12 ticks before its state resets.
            if (flashStep > 5) {
                if (slideTagOffset < 97) {
                    slideTagOffset += 2;
                    animTimer = 0;
                    return;
                }
                if (animTimer++ > 10) {
                    slideTagOffset = 0;
                    animTimer = 0;
                    slideTagY = 0;
                    flashStep = 0;
                    // Without a quota change, the game returns to cursor mode (screen 2,
                    // boardPhase 1) at a random open cell. Otherwise the result text is shown and
                    // computePayout's next offer is stored in bestBet.
                    if (!hasAnimation) {
                        setScreen(2);
                        resetRound();
                        boardPhase = 1;
                        return;
                    }
                    showResult();
                    animTimer = 0;
                    landedCount = -1;
                    setScreen(5);
                    resetRound();
                    gameMode = 2;
                    bestBet = computePayout();
                    return;
                }
            } else if (animTimer++ > 2) {
                flashStep++;
                animTimer = 0;
            }
        }
    }

    private void resetRound() {
        // Puts the cursor on a random unopened cell, with the bonus counters cleared.
        bonusIndex = 0;
        revealFrameOffset = 0;
        pickRandomCell();
    }

    private void checkAction() {
        if (priceBoardMode == 2) {
            // During the slide, select sets flashStep to 6, which skips the remaining blinks.
            if (keyCode == 6 || keyCode == 17) {
                flashStep = 6;
                return;
            }
        } else if (priceBoardMode == 1 && keyCode == 19) {
            animTimer = 0;
            slideTagY = 0;
            // On the board, key 19 returns to screen 5 when gameMode is 8 or 10; otherwise it
            // returns to the cursor screen, but only when boardPhase is 1 or 2.
            if (gameMode == 8 || gameMode == 10) {
                setScreen(5);
                return;
            }
            if (boardPhase == 2 || boardPhase == 1) {
                setScreen(2);
                boardPhase = 1;
            }
        }
    }

	/*
	 * Drives a canvas screen flow as a state machine keyed on the byte gameMode. paintScreen draws the
	 * current mode, updateTimers advances its per-tick counters, and handleKey routes the stored
	 * keyCode; each of the three can switch gameMode to move the flow on. Nearly all state is static
	 * and shared across modes, so counters such as animTimer, animTick, cameraX, cameraY, firstLine
	 * and gameSpeed carry a different meaning per mode and are reset on each transition. Text advances
	 * through wrappedLines gameSpeed lines at a time, mode 7 reveals the amount in bestBet character
	 * by character, and modes 8 and 10 offer a blinking two-box choice selected by rightChoice. Sprites
	 * for later screens are loaded lazily between loadPackedResource and unloadPackedResource and
	 * dropped by nulling their fields.
	 */
    /**
     * Starts at 0 but passes through cycleBlink before every use, which lifts it to 1 first; used
     * raw at 0 it would index paletteDark at -1.
     */
    public static int bannerIndex = 0;
    /**
     * Direction flag for cycleBlink: false while counting up, true while counting down.
     */
    public boolean blinkReverse = false;
    /**
     * While true, mode 8 ignores keys and runs the flash sequence that ends in mode 9.
     */
    public boolean answerPending = false;
    public boolean levelCleared = false;
    /**
     * In modes 8 and 10 this flag chooses which of the two boxes is highlighted (true marks the
     * right one) and is flipped by keys 5, 7, 15 and 16; startLevel sets it back to true.
     */
    public static boolean rightChoice = true;
    /**
     * Either 0 or 1; added to frame numbers so the highlighted box alternates between two images,
     * toggled by blinkCursor or blinkSelector.
     */
    public static int cursorFrame = 0;

    /**
     * Paints one frame: lazily loads the backdrop sprite, repaints the full backdrop when
     * redrawAll is set, draws the layer for the current mode, and finishes with drawBlink on
     * top.
     */
    private void paintScreen(Graphics graphics) {
        if (this.abSprite == null) {
            // loadFont is called only while the packed resource is open, so keep the load and
            // unload pair around it.
            loadPackedResource("/ab");
            this.abSprite = this.loadFont(0, 0, null);
            unloadPackedResource();
            this.lastTickMillis = System.currentTimeMillis();
        }

        if (this.redrawAll) {
            this.drawBackdrop(graphics);
            cacheA.drawFrame(graphics, 26 + (lastRow - 1), 182, 234, 0, 0, 0);
            // Mode 8 leaves redrawAll set because its own branch below tests the flag to draw
            // its panel and clears it there.
            if (gameMode != 8) {
                this.redrawAll = false;
            }

            // Resetting cameraY makes modes 5 and 7 redo their partial redraws after any full
            // repaint.
            if (gameMode == 5 || gameMode == 7) {
                cameraY = 0;
            }

            if (gameMode != 5) {
                this.buttonLayer.drawFrame(graphics, 0, 120, 140, 0, 0, 0);
                this.buttonLayer.drawFrame(graphics, 20, 120, 140, 0, 0, 0);
            }

            if (gameMode == 9) {
                drawSoftKeyLabels(graphics, 38, 37);
            }
        }

        // Modes 1 and 2 share the plain text layout in the final else branch.
        if (gameMode != 1 && gameMode != 2) {
            if (gameMode == 3) {
                drawPhase(graphics);
                redrawTextBox = false;
                // cameraX reaching 64 ends the intro and hands over to the bonus text through
                // showBonus.
                if (cameraX == 64) {
                    showBonus();
                }

                repaintNeeded = true;
            } else if (gameMode == 5) {
                // Keys in mode 5 are ignored until this first paint of the mode sets levelCleared.
                levelCleared = true;
                // Runs once per entry: showBonus and the full redraw zero cameraY, and storing 10
                // here stops the repeat until then.
                if (cameraY != nodFrames.length - 1) {
                    this.buttonLayer.drawFrame(graphics, nodFrames[nodFrames.length - 1], 120, 140, 0, 0, 0);
                    cameraY = nodFrames.length - 1;
                    // The clip 0,283,240,17 limits drawing to the bottom 17-pixel strip; the full
                    // 240 by 300 clip is restored afterwards so later drawing is not cut off.
                    graphics.setClip(0, 283, 240, 17);
                    drawPage(graphics);
                    this.buttonLayer.drawFrame(graphics, nodFrames[nodFrames.length - 1], 120, 140, 0, 0, 0);
                    drawSoftKeyLabels(graphics, 38, 37);
                    graphics.setClip(0, 0, 240, 300);
                    redrawTextBox = true;
                }

                drawPhase(graphics);
            } else if (gameMode == 4) {
                redrawTextBox = false;
                if (cameraY == 0) {
                    // While cameraY is 0, the area around the bar (from barX - 3, width barWidth +
                    // 6) and the bottom strip are redrawn before drawPhase.
                    graphics.setClip(barX - 3, 18, barWidth + 6, 64);
                    drawPage(graphics);
                    this.buttonLayer.drawFrame(graphics, 0, 120, 140, 0, 0, 0);
                    graphics.setClip(0, 0, 240, 300);
                    graphics.setClip(0, 283, 240, 17);
                    drawPage(graphics);
                    drawSoftKeyLabels(graphics, 40, 40);
                    graphics.setClip(0, 0, 240, 300);
                }

                drawPhase(graphics);
                // Same exit as key 6 in handleKey for mode 4: with hasSaveGame set, start the
                // options screen; otherwise load text 122 and enter the amount reveal of mode 7.
                if (cameraX == 1) {
                    this.redrawAll = true;
                    if (hasSaveGame) {
                        startNewGame();
                    } else {
                        loadTextBox(122, "^" + messages[123], 204, -1);
                        gameMode = 7;
                    }

                    cameraY = 0;
                    cameraX = 1;
                }

                repaintNeeded = true;
            } else if (gameMode == 7) {
                if (cameraY == 0) {
                    drawSoftKeyLabels(graphics, 38, 40);
                }

                drawPhase(graphics);
                if (hintX >= 1) {
                    int textWidth = 0;
                    int charWidth = 0;
                    if (hintY == 0 || redrawTextBox) {
                        redrawTextBox = false;
                        graphics.setClip(barX - 3, 6, barWidth + 6, 64);
                        drawPage(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        this.paintPanel(graphics, 18, 21, 204, 54);
                    }

                    // For example, bestBet 45 gives "0,45£", and bestBet 2500 gives the grouped
                    // form of "25" followed by £.
                    String priceText = bestBet < 100 ? "0," + bestBet + "£" : formatGroupedNumber("" + (bestBet / 100)) + "£";
                    textWidth = this.menuFont.stringWidth(priceText);
                    // hintY stores the last index so the reveal timer knows when every character
                    // is out; for "0,45£" it is 4.
                    int lastIndex = hintY = priceText.length() - 1;
                    // Centres the whole string on the 240-pixel width even while only part of it
                    // is drawn, so each character appears in its final place.
                    int drawX = (240 - textWidth) >> 1;

                    // Reveal the amount one character at a time
                    for (int index = 0; index <= this.bonusCount; index++) {
                        charWidth = this.menuFont.stringWidth("" + priceText.charAt(index));
                        this.menuFont.drawString(graphics, "" + priceText.charAt(index), drawX, 39);
                        drawX += charWidth;
                    }
                }
            } else if (gameMode == 9) {
                drawPhase(graphics);
                // Once animTick has reached gameSpeed, mode 9 waits more than 60 further frames
                // before calling restartOrExit.
                if (animTick >= gameSpeed && animTimer++ > 60) {
                    restartOrExit();
                }

                repaintNeeded = true;
            } else if (gameMode == 8) {
                if (this.redrawAll) {
                    GameCanvas.setTimeoutTicks(3);
                    int colorIndex = 0;
                    graphics.setColor(paletteDark[10]);
                    graphics.fillRect(7, 15, 209, 52);
                    this.bigFont.drawFrame(graphics, 0, 7, 15, 0, 0, 0);
                    // Pence below 100 show as, for example, "50P"; larger amounts show as pounds,
                    // so 2500 becomes "£25" before grouping; the text is right-aligned to x 215.
                    String amountText = formatGroupedNumber(bestBet < 100 ? bestBet + "P" : "£" + bestBet / 100);
                    this.offerAmountFont.drawString(graphics, amountText, 215 - this.offerAmountFont.stringWidth(amountText), 34);
                    this.bigFont.drawFrame(graphics, 7, 93, 178, 0, 0, 0);
                    this.bigFont.drawFrame(graphics, 14, 105, 150, 0, 0, 0);
                    drawSoftKeyLabels(graphics, 38, 39);
                    redrawTextBox = false;
                    this.redrawAll = false;
                }

                drawSoftKeys(graphics);
                bannerIndex = cycleBlink(bannerIndex);
                if (rightChoice) {
                    graphics.setColor(paletteDark[1]);
                    graphics.fillRect(6, 146, 88, 25);
                    // The highlighted box uses paletteDark[bannerIndex + 4], so it pulses through
                    // entries 5 to 9 as cycleBlink moves bannerIndex.
                    graphics.setColor(paletteDark[bannerIndex + 5 - 1]);
                    graphics.fillRect(144, 146, 88, 25);
                    if (answerPending) {
                        // The flash alternates entry 12 on even steps and 23 on odd steps; on the
                        // step after 5 the screen switches to mode 9 with a random hint text.
                        if (flashStep <= 5) {
                            int colorIndex = 23;
                            if (flashStep % 2 == 0) {
                                colorIndex = 12;
                            }

                            graphics.setColor(palette[colorIndex]);
                            graphics.fillRect(144, 146, 88, 25);
                        } else {
                            gameMode = 9;
                            animTimer = 0;
                            this.redrawAll = true;
                            loadTextBox(-1, this.offerHint(), 204, -1);
                        }

                        // flashStep advances every seventh frame: animTimer counts 0 to 6, and the
                        // test passes when it was 6.
                        if (animTimer++ > 5) {
                            flashStep++;
                            animTimer = 0;
                        }

                        cursorFrame = 0;
                        repaintNeeded = true;
                    } else {
                        graphics.setColor(paletteDark[bannerIndex + 5 - 1]);
                        graphics.fillRect(144, 146, 88, 25);
                    }

                    this.bigFont.drawFrame(graphics, 3, 0, 145, 0, 0, 0);
                    this.bigFont.drawFrame(graphics, 5 + cursorFrame, 144, 145, 0, 0, 0);
                } else {
                    graphics.setColor(paletteDark[7]);
                    graphics.fillRect(144, 146, 88, 25);
                    graphics.setColor(paletteDark[bannerIndex - 1]);
                    graphics.fillRect(6, 146, 88, 25);
                    this.bigFont.drawFrame(graphics, 1 + cursorFrame, 0, 145, 0, 0, 0);
                    this.bigFont.drawFrame(graphics, 4, 144, 145, 0, 0, 0);
                }

                // Starts music 2 unless currentPose is already 2 or 7, or an answer is pending.
                if (this.currentPose != 2 && !answerPending && gameMode != 10 && this.currentPose != 7) {
                    playMusic(2);
                }
            } else if (gameMode == 10) {
                bannerIndex = cycleBlink(bannerIndex);
                drawPhase(graphics);
                drawSoftKeys(graphics);
                // Mode 10 uses narrower 61-pixel boxes at x 6 and 173 but the same colour rule as
                // mode 8.
                if (rightChoice) {
                    graphics.setColor(paletteDark[1]);
                    graphics.fillRect(6, 146, 61, 25);
                    graphics.setColor(paletteDark[bannerIndex + 5 - 1]);
                    graphics.fillRect(173, 146, 61, 25);
                    this.bigFont.drawFrame(graphics, 10, 0, 145, 0, 0, 0);
                    this.bigFont.drawFrame(graphics, 12 + cursorFrame, 172, 145, 0, 0, 0);
                } else {
                    graphics.setColor(paletteDark[7]);
                    graphics.fillRect(173, 146, 61, 25);
                    graphics.setColor(paletteDark[bannerIndex - 1]);
                    graphics.fillRect(6, 146, 61, 25);
                    this.bigFont.drawFrame(graphics, 8 + cursorFrame, 0, 145, 0, 0, 0);
                    this.bigFont.drawFrame(graphics, 11, 172, 145, 0, 0, 0);
                }

                this.bigFont.drawFrame(graphics, 14, 105, 150, 0, 0, 0);
                drawSoftKeyLabels(graphics, 38, 39);
            }
        } else {
            // Clears the flag so a later mode 5 again waits for its first paint before taking
            // keys.
            levelCleared = false;
            drawPhase(graphics);
            drawSoftKeyLabels(graphics, 38, 37);
        }

        drawBlink(graphics);
    }

    private void drawBackdrop(Graphics graphics) {
        drawBlackBackground(graphics);
        // Backdrop variant 1 is used for modes 3 and above except 9; modes 1, 2 and 9 use variant
        // 0.
        if (gameMode >= 3 && gameMode != 9) {
            this.abSprite.palette = 1;
        } else {
            this.abSprite.palette = 0;
        }

        this.abSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
    }

    private void drawSoftKeys(Graphics graphics) {
        // Repaints only two 26-pixel squares at (172,172) and (45,172) through drawPage, restoring
        // the full clip after each so later drawing is not cut off.
        graphics.setClip(172, 172, 26, 26);
        drawPage(graphics);
        graphics.setClip(0, 0, 240, 300);
        graphics.setClip(45, 172, 26, 26);
        drawPage(graphics);
        graphics.setClip(0, 0, 240, 300);
    }

    private void checkMenuChoice() {
        // Clearing the flash step and the pending flag first lets a later mode 8 start its answer
        // sequence from zero.
        flashStep = 0;
        this.answerPending = false;

        int remaining;
        // When countUnsolved returns exactly 1 (remaining 2), the flow goes back to the intro with
        // a fresh redraw; any other count starts the next level.
        if ((remaining = this.countUnsolved() + 1) == 2) {
            this.currentMenu = null;
            this.redrawAll = true;
            hasSaveGame = true;
            this.enterIntro();
            cameraY = 0;
            cameraX = 8;
            repaintNeeded = true;
            return;
        }

        this.startLevel();
    }

    private void enterIntro() {
        gameMode = 3;
        playMusic(6);
    }

    /**
     * Enters mode 10 with the shared counters zeroed; idleTimer matters here because blinkSelector
     * counts on it.
     */
    private void startNewGame() {
        cameraX = 1;
        animTimer = 0;
        roundTimer = 0;
        animTick = 0;
        idleTimer = 0;
        gameMode = 10;
        this.redrawAll = true;
        loadTextBox(142, "", 204, -1);
    }

    // Steps the blink index up to 5, then back down to 1.
    private int cycleBlink(int value) {
        if (!this.blinkReverse) {
            // Trace from 0: 1, 2, 3, 4, 5, 4, 3, 2, 1, 1, 2; the value 1 is returned twice at the
            // turn because the down step clamps before it flips direction.
            if (value++ > 3) {
                value = 5;
                this.blinkReverse = true;
            }
        } else {
            int previous = value;
            value = previous - 1;
            if (previous < 2) {
                value = 1;
                this.blinkReverse = false;
            }
        }

        return value;
    }

    private void nextRound() {
        animTimer = 0;
        // Pages forward by gameSpeed lines while a later page exists; for example, 7 lines at
        // gameSpeed 3 give pages starting at 0, 3 and 6, and the next call starts the level.
        if (firstLine + gameSpeed < wrappedLines.length) {
            firstLine += gameSpeed;
            animTick = 0;
            redrawTextBox = true;
        } else {
            this.hitCount = 0;
            this.startLevel();
        }

        repaintNeeded = true;
    }

    private void nextRoundOrEnd() {
        animTimer = 0;
        if (firstLine + gameSpeed < wrappedLines.length) {
            animTick = 0;
            firstLine += gameSpeed;
            // A five-line text switches to three-line pages: barHeight becomes 3 * 15 + 9 = 54 and
            // barY becomes 75 - 54 - 1 - 3 = 17.
            if (wrappedLines.length == 5) {
                gameSpeed = 3;
                barHeight = gameSpeed * 15 + 9;
                barY = 75 - barHeight - 1 - 3;
            }

            redrawTextBox = true;
        } else {
            this.redrawAll = true;
            this.enterIntro();
            cameraX = 8;
        }

        repaintNeeded = true;
    }

    private void showBonus() {
        animTimer = 1;
        // Picks the text index as 113 plus a random remainder modulo 9, then stops the music while
        // the bonus text is shown.
        loadTextBox(113 + Math.abs(random.nextInt()) % 9, "", 204, 1);
        gameMode = 5;
        this.stopMusic();
        cameraY = 0;
        repaintNeeded = true;
    }

    private void startLevel() {
        this.hitCount = 0;
        cameraX = 1;
        cameraY = 0;
        idleTimer = 0;
        hasRecords = true;
        this.boardPhase = 1;
        setScreen(2);
        // Chooses the wording by count: message 77 when currentStageTime is above 1, otherwise 78;
        // likewise 80 or 79 for levelNumber below.
        prefsKey = messages[76] + " " + currentStageTime + " " + messages[currentStageTime > 1 ? 77 : 78];
        this.multiplierTimer = smallFont.stringWidth(prefsKey);
        this.multiplierLevel = 250;
        prefsName = messages[75];
        prefsName = replaceText(prefsName, "%N", levelNumber + "");
        prefsName = replaceText(prefsName, "%S", "" + messages[levelNumber > 1 ? 80 : 79]);
        this.comboLevel = smallFont.stringWidth(prefsName);
        // With text widths of 100 for prefsKey and 60 for prefsName this gives -10 - 40 - 30 =
        // -80.
        this.comboTimer = -10 - (this.multiplierTimer - this.comboLevel) - this.comboLevel / 2;
        // wrappedLines is emptied here, so it must be filled again before the mode-2 timer calls
        // nextRoundOrEnd, which reads its length.
        wrappedLines = null;
        cursorFrame = 0;
        clearCount = 0;
        rightChoice = true;
        gameMode = 2;
        this.buttonLayer.active = false;
        repaintNeeded = true;
    }

    private void resetGame() {
        // A positive lastTile takes its priceTable entry times 100; tile 0 keeps the raw entry.
        if (lastTile > 0) {
            this.saveSlot = priceTable[lastTile] * 100;
        } else {
            this.saveSlot = priceTable[lastTile];
        }

        hasSaveGame = false;
        hasAnimation = false;
        this.bonusIndex = 0;
        busy = true;
        roundTimer = 0;
        animTick = 0;
        animTimer = 0;
        setScreen(10);
        this.scorePending = true;
        // Dropping bigFont releases the mode-8 sprite; updateTimers loads it again from "/bo" on
        // the next pass through mode 7.
        this.bigFont = null;
        gameMode = 1;
        animTimer = 0;
    }

    private void updateTimers() {
        if (gameMode == 1) {
            if (animTimer++ > 20) {
                this.nextRound();
            }

            // From the second tick on, music 0 starts unless currentPose is already 0, and
            // hitCount is then held at 2.
            if (this.hitCount++ >= 1 && this.currentPose != 0) {
                playMusic(0);
                this.hitCount = 2;
            }
        } else if (gameMode == 2) {
            if (animTimer++ > 20) {
                this.nextRoundOrEnd();
            }
        } else if (gameMode == 5) {
            updateCountdown();
        } else if (gameMode == 7) {
            if (hintX < 1) {
                if (animTimer++ > 20) {
                    // After more than 20 ticks the text messages[124] is wrapped to 204 pixels and
                    // shown whole, since gameSpeed is set to its line count.
                    animTimer = 1;
                    ++hintX;
                    wrappedLines = null;
                    wrappedLines = this.bodyFont.wrapText(messages[123 + hintX], 204);
                    animTick = 0;
                    gameSpeed = wrappedLines.length;
                    repaintNeeded = true;
                }
            } else if (hintX == 1) {
                animTimer = 1;
                animTick = 0;
                ++hintX;
                repaintNeeded = true;
            } else if (hintX == 2) {
                // animTimer restarts at 1, so the modulo test passes once every 30 ticks.
                if (animTimer++ % 30 == 0) {
                    ++this.bonusCount;
                    animTimer = 1;
                    // Past the last character the phase moves on and bonusCount steps back to
                    // hintY, keeping the paint loop's charAt inside the string.
                    if (this.bonusCount > hintY) {
                        ++hintX;
                        --this.bonusCount;
                    }

                    repaintNeeded = true;
                }
            } else if (animTimer++ % 30 == 0) {
                this.bonusCount = 0;
                hintX = 0;
                hintY = 0;
                gameMode = 8;
                this.redrawAll = true;
                // Opens mode 8: its sprites are loaded from "/bo" only now, and the reveal
                // counters are cleared for the next visit.
                loadPackedResource("/bo");
                this.bigFont = this.loadFont(0, 0, null);
                this.offerAmountFont = this.loadFont(1, 0, "£0123456789,P.");
                unloadPackedResource();
                this.lastTickMillis = System.currentTimeMillis();
                repaintNeeded = true;
            }
        } else if (gameMode == 8) {
            this.blinkCursor();
        } else if (gameMode == 10) {
            this.blinkSelector();
        }

    }

    private void handleKey() {
        if (gameMode == 1) {
            // In modes 1 and 2, key 18 calls enterResult, keys 17 and 6 move to the next page, and
            // key 19 leaves the text early.
            if (keyCode == 18) {
                this.enterResult();
            } else if (keyCode == 17 || keyCode == 6) {
                this.nextRound();
            } else if (keyCode == 19) {
                this.startLevel();
            }
        } else if (gameMode == 2) {
            if (keyCode == 18) {
                this.enterResult();
            } else if (keyCode == 17 || keyCode == 6) {
                this.nextRoundOrEnd();
            } else if (keyCode == 19) {
                this.redrawAll = true;
                this.enterIntro();
                cameraX = 8;
                repaintNeeded = true;
            }
        } else if (gameMode == 3) {
            if (keyCode == 6) {
                this.showBonus();
                cameraX = 64;
                this.redrawAll = true;
                this.buttonLayer.active = false;
            }
        } else if (gameMode == 4) {
            if (keyCode == 6) {
                if (hasSaveGame) {
                    this.startNewGame();
                } else {
                    loadTextBox(122, "^" + messages[123], 204, -1);
                    gameMode = 7;
                }

                cameraY = 0;
                cameraX = 1;
                this.redrawAll = true;
            }
        } else if (gameMode == 5) {
            if (this.levelCleared) {
                if (keyCode == 18) {
                    this.enterResult();
                } else if (keyCode == 19) {
                    // Setting firstLine past the end and animTimer to 21 makes updateCountdown
                    // take its final branch at once and move to mode 4.
                    firstLine = wrappedLines.length + 1;
                    animTimer = 21;
                    this.updateCountdown();
                } else if (keyCode == 6 || keyCode == 17) {
                    animTimer = 21;
                    this.updateCountdown();
                }
            }
        } else if (gameMode == 7) {
            if (keyCode == 18) {
                this.enterResult();
            }
        } else if (gameMode == 8) {
            // Keys are ignored while the answer flash runs, so the flash cannot be interrupted.
            if (!this.answerPending) {
                this.handleMenuKey();
            }
        } else if (gameMode == 10) {
            this.handleOptionsKey();
        } else if (gameMode == 9) {
            if (keyCode == 18) {
                this.enterResult();
            } else if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
                this.restartOrExit();
            }
        }

    }

    private void restartOrExit() {
        animTimer = 0;
        // With the offer accepted the screen is switched through setScreen(10); otherwise
        // checkMenuChoice decides between the intro and the next level.
        if (this.dealAccepted) {
            this.currentMenu = null;
            animTimer = 0;
            animTick = 0;
            roundTimer = 0;
            setScreen(10);
            this.scorePending = true;
        } else {
            this.checkMenuChoice();
        }

    }

    private void updateCountdown() {
        // Pages like nextRound but drops gameSpeed to 1 after the first step, so later pages show
        // one line each; the end leads to mode 4 with cameraX 16.
        if (firstLine + gameSpeed < wrappedLines.length) {
            if (animTimer++ > 20) {
                firstLine += gameSpeed;
                animTimer = 0;
                cameraX = 64;
                animTick = 0;
                gameSpeed = 1;
                repaintNeeded = true;
                redrawTextBox = true;
            }
        } else if (animTimer++ > 20) {
            animTimer = 0;
            repaintNeeded = true;
            gameMode = 4;
            cameraY = 0;
            cameraX = 16;
        }

    }

    private void blinkCursor() {
        // Toggles cursorFrame on every eighth call: the counter runs 0 to 7 and resets when it was
        // 7.
        if (animTimer++ > 6) {
            animTimer = 0;
            if (cursorFrame == 0) {
                cursorFrame = 1;
            } else {
                cursorFrame = 0;
            }

            repaintNeeded = true;
        }

    }

    private void handleMenuKey() {
        repaintNeeded = true;
        // Keys 5, 7, 15 and 16 flip the selected box.
        if (keyCode == 5 || keyCode == 7 || keyCode == 15 || keyCode == 16) {
            rightChoice = !rightChoice;
        } else if (keyCode == 19) {
            animTimer = 0;
            setScreen(4);
            this.boardPhase = 2;
            priceBoardMode = 1;
        } else if (keyCode == 18) {
            this.enterResult();
        } else if (keyCode == 17 || keyCode == 6) {
            // With the right box selected the answer flash starts and animTick is set to twice the
            // line count; with the left one, bestBet is kept in saveSlot and the mode-9 hint is
            // shown.
            if (rightChoice) {
                this.answerPending = true;
                repaintNeeded = true;
                animTimer = 0;
                animTick = 2 * wrappedLines.length;
                if (this.currentPose != 7) {
                    playMusic(7);
                }
            } else {
                this.currentMenu = null;
                this.saveSlot = bestBet;
                this.dealAccepted = true;
                this.bonusIndex = 0;
                animTimer = 0;
                gameMode = 1;
                this.bigFont = null;
                busy = true;
                gameMode = 9;
                animTimer = 0;
                this.redrawAll = true;
                loadTextBox(-1, this.offerHint(), 204, -1);
                if (this.currentPose != 8) {
                    playMusic(8);
                }
            }
        }

    }

    private void blinkSelector() {
        // Same timing as blinkCursor but counts on idleTimer, which startNewGame zeroes, so the
        // first toggle comes eight calls after mode 10 starts.
        if (idleTimer++ > 6) {
            idleTimer = 0;
            if (cursorFrame == 0) {
                cursorFrame = 1;
            } else {
                cursorFrame = 0;
            }

            repaintNeeded = true;
        }

    }

    private void handleOptionsKey() {
        repaintNeeded = true;
        if (keyCode == 5 || keyCode == 7 || keyCode == 15 || keyCode == 16) {
            rightChoice = !rightChoice;
        } else if (keyCode == 19) {
            animTimer = 0;
            this.boardPhase = 2;
            setScreen(4);
            priceBoardMode = 1;
            this.redrawAll = true;
            redrawTextBox = true;
        } else if (keyCode == 18) {
            this.enterResult();
        } else if (keyCode == 17 || keyCode == 6) {
            // The left box first records boxKinds[emptyIndex] as lastTile and emptyIndex + 1 as
            // lastRow, which selects backdrop frame 26 + lastRow - 1; the right box keeps the
            // previous values, and resetGame then reads lastTile to fill saveSlot.
            if (!rightChoice) {
                lastTile = boxKinds[emptyIndex];
                lastRow = emptyIndex + 1;
                this.resetGame();
            } else {
                this.resetGame();
            }
        }

    }

	/*
	 * Draws a MIDP game screen in three parts: a character animation, a result screen that reveals a
	 * prize card frame by frame, and a dialog box that slides in afterwards. The character animation
	 * is driven by the static bitmask cameraX. Each set bit runs one phase, which draws a frame from
	 * its table indexed by cameraY and then calls an advance method. That method steps cameraY using
	 * idleTimer and may switch cameraX to the next phase. renderScreen moves through display stages
	 * with frameTimer. While busy is false it draws through drawScoreCard, which
	 * advances bonusIndex until the reveal ends. clearState drops the cached sprites, so the next
	 * renderScreen call loads cacheC and captionFont again.
	 */

    public static int blinkCycle = 0;

    public int gridX = 0;

    public int gridY = 0;

    public int correctCount = 0;

    public int speedLevel = 1;

    public int bgStep = 1;

    public int dialogIndex = 0;

    private static Sprite cacheB;

    private static Sprite cacheC;

    /**
     * Chaque bit de cameraX active une des animations du personnage.
     */
    public final void drawPhase(Graphics g)
    {
        // Handled first, so the blink block below runs in this same call. Every block sets its own
        // clip and restores the full 240x300 area afterwards.
        if ((cameraX & 128) != 0)
        {
            cameraX = 1;
            repaintNeeded = true;
        }

        // Redraws the page under a 150x130 clip and overlays the current bonusIds frame.
        // advanceCountdown hands control back to the blink phase after the last frame.
        if ((cameraX & 2) != 0)
        {
            g.setClip(50, 120, 150, 130);
            drawPage(g);
            buttonLayer.drawFrame(g, bonusIds[cameraY], 120, 140, 0, 0, 0);
            advanceCountdown();
            g.setClip(0, 0, 240, 300);
        }

        // advanceLoop wraps cameraY back to 0 and never clears this bit, so this phase repeats
        // until another step changes cameraX.
        if ((cameraX & 4) != 0)
        {
            g.setClip(50, 120, 150, 130);
            drawPage(g);
            buttonLayer.drawFrame(g, closeFrames[cameraY], 120, 140, 0, 0, 0);
            advanceLoop();
            g.setClip(0, 0, 240, 300);
        }

        if ((cameraX & 32) != 0)
        {
            // Draws only on the first call of each step. The menuSequence frame then stays on
            // screen while idleTimer counts up.
            if (idleTimer == 0)
            {
                g.setClip(56, 126, 180, 130);
                drawPage(g);
                buttonLayer.drawFrame(g, 20, 120, 140, 0, 0, 0);
                // The frame index is offset by lastRow: a lastRow of 1 selects frame 26 and a
                // lastRow of 2 selects frame 27. The same formula is used in drawIntro.
                cacheA.drawFrame(g, 26 + (lastRow - 1), 182, 234, 0, 0, 0);
                buttonLayer.drawFrame(g, menuSequence[cameraY], 120, 140, 0, 0, 0);
                g.setClip(0, 0, 240, 300);
            }

            advanceIntro();
        }

        // Draws blink sub-frame roundTimer of animation 19 inside a 42x43 window.
        if ((cameraX & 1) != 0)
        {
            g.setClip(106, 105, 42, 43);
            buttonLayer.drawAnimFrame(g, 19, roundTimer, 120, 140, 0, 0, 0);
            advanceBlink();
            g.setClip(0, 0, 240, 300);
        }

        // Shares advanceBlink with bit 1, but draws a fixed frame chosen from rowCounts by
        // roundTimer.
        if ((cameraX & 64) != 0)
        {
            g.setClip(106, 105, 42, 43);
            buttonLayer.drawFrame(g, rowCounts[roundTimer], 120, 140, 0, 0, 0);
            advanceBlink();
            g.setClip(0, 0, 240, 300);
        }

        // When its steps run out, advanceDigits replaces the whole mask with bit 64.
        if ((cameraX & 8) != 0)
        {
            g.setClip(0, 92, 124, 188);
            drawPage(g);
            buttonLayer.drawFrame(g, nodFrames[cameraY], 120, 140, 0, 0, 0);
            advanceDigits();
            g.setClip(0, 0, 240, 300);
        }

        // When its steps run out, advanceFinish replaces the whole mask with bit 1.
        if ((cameraX & 16) != 0)
        {
            g.setClip(0, 92, 124, 188);
            drawPage(g);
            buttonLayer.drawFrame(g, colCounts[cameraY], 120, 140, 0, 0, 0);
            advanceFinish();
            g.setClip(0, 0, 240, 300);
        }
    }

    private void advanceBlink()
    {
        // Each sub-frame lasts 17 calls, because animTimer++ must exceed 15. A cycle of three
        // sub-frames therefore takes 51 calls, and with gameSpeed 2 the blink ends after 102
        // calls.
        if (animTick < gameSpeed)
        {
            if (animTimer++ > 15)
            {
                roundTimer++;
                animTimer = 0;
            }

            if (roundTimer > 2)
            {
                animTick++;
                roundTimer = 0;

                // The chain into bit 2 is tested before roundTimer is parked at 3, and bit 1 stays
                // set beside it.
                if (frameLimit == 63)
                {
                    if (animTick >= gameSpeed)
                    {
                        cameraX |= 2;
                    }
                }

                // Parking roundTimer at 3 keeps a valid index into rowCounts, and the outer test
                // then stops any further changes.
                if (animTick >= gameSpeed)
                {
                    roundTimer = 3;
                }
            }
        }

        repaintNeeded = true;
    }

    private void advanceCountdown()
    {
        // Reaching the end replaces cameraX with 1 rather than clearing a single bit, so any other
        // phase running at the same time stops as well.
        if (idleTimer++ > blinkDurations[cameraY])
        {
            cameraY++;

            if (cameraY > bonusIds.length - 1)
            {
                cameraX = 1;
                cameraY = 0;
            }

            idleTimer = 0;
        }

        repaintNeeded = true;
    }

    private void advanceLoop()
    {
        if (idleTimer++ > closeDurations[cameraY])
        {
            cameraY++;

            // Only wraps cameraY and leaves cameraX unchanged, so the close frames repeat.
            if (cameraY > closeDurations.length - 1)
            {
                cameraY = 0;
            }

            idleTimer = 0;
        }

        repaintNeeded = true;
    }

    private void advanceIntro()
    {
        if (idleTimer++ > durationTable[cameraY])
        {
            cameraY++;

            // Like advanceCountdown, it ends by returning to the blink phase alone.
            if (cameraY > durationTable.length - 1)
            {
                cameraX = 1;
                cameraY = 0;
            }

            idleTimer = 0;
        }

        repaintNeeded = true;
    }

    private void advanceDigits()
    {
        if (idleTimer++ > digitWidths[cameraY])
        {
            cameraY++;

            // cameraY is pinned at the last valid index and the blink counters are reset.
            // rowCounts then starts from its first entry, although advanceBlink only moves on if
            // animTick is still below gameSpeed.
            if (cameraY > digitWidths.length - 1)
            {
                cameraY--;
                cameraX = 64;
                roundTimer = 0;
                animTimer = 0;
            }

            idleTimer = 0;
        }

        repaintNeeded = true;
    }

    private void advanceFinish()
    {
        if (idleTimer++ > finishDurations[cameraY])
        {
            cameraY++;

            // Keeps cameraY on the last step and returns to the blink phase with fresh sub-frame
            // counters.
            if (cameraY > finishDurations.length - 1)
            {
                cameraY--;
                cameraX = 1;
                roundTimer = 0;
                animTimer = 0;
            }

            idleTimer = 0;
        }

        repaintNeeded = true;
    }

    private void drawIntro(Graphics g)
    {
        // The static background is drawn once and redrawAll is then cleared. Showing the menu sets
        // it again, so the background is repainted after the menu hides.
        if (redrawAll)
        {
            drawBlackBackground(g);
            abSprite.drawFrame(g, 0, 120, 150, 0, 0, 0);
            buttonLayer.drawFrame(g, 0, 120, 140, 0, 0, 0);
            buttonLayer.drawFrame(g, 20, 120, 140, 0, 0, 0);
            cacheA.drawFrame(g, 26 + (lastRow - 1), 182, 234, 0, 0, 0);
            drawSoftKeyLabels(g, 38, 37);
            redrawAll = false;
        }

        if (!currentMenu.active)
        {
            drawPhase(g);
        }
        else
        {
            // The && short-circuits, so hitCount only counts while track 12 is not current. The
            // track is requested when the counter passes 5.
            if ((currentPose != 12) && (hitCount++ == 5))
            {
                playMusic(12);
            }

            currentMenu.draw(g, 0, 0);
            redrawAll = true;
        }

        repaintNeeded = true;
    }

    private void checkTimeout()
    {
        // While the menu is hidden, resetState runs on the 22nd call.
        if (!currentMenu.active)
        {
            if (animTimer++ > 20)
            {
                resetState();
                animTick = 0;
                currentMenu.active = false;
            }
        }
    }

    private void handleAction()
    {
        // Key code 18 opens the result. Codes 19, 6 and 17 reset the state and hide the menu.
        if (keyCode == 18)
        {
            enterResult();
        }
        else if ((keyCode == 19) || (keyCode == 6) || (keyCode == 17))
        {
            resetState();
            currentMenu.active = false;
        }
    }

    private void resetState()
    {
        // Without an animation pending, this returns to screen 2. Otherwise it shows the result,
        // computes bestBet and primes the counters for screen 5.
        if (!hasAnimation)
        {
            setScreen(2);
            resetRound();
            boardPhase = 1;
        }
        else
        {
            showResult();
            animTimer = 0;
            landedCount = -1;
            setScreen(5);
            resetRound();
            bestBet = computePayout();
            gameMode = 2;
            gameSpeed = 2;
            animTick = 0;
            firstLine = 0;
        }
    }

    public final void renderScreen(Graphics g)
    {
        repaintNeeded = true;
        redrawTextBox = false;

        if (ready)
        {
            graphics = g;
            ready = false;
        }

        // Moves to the next result stage every 22 calls, up to stage 3.
        if ((animTimer++ > 20) && (frameTimer < 3))
        {
            animTimer = 0;
            frameTimer++;
        }

        // Loads lazily on the first call and again after clearState. Each loadFont call is wrapped
        // by a loadPackedResource/unloadPackedResource pair.
        if (cacheC == null)
        {
            graphics = g;
            loadPackedResource("/c");
            cacheC = loadFont(0, 0, null);
            unloadPackedResource();
            loadPackedResource("/cf");
            // Only the characters listed here can be drawn with captionFont.
            captionFont = loadFont(0, 0, "\u00a30123456789,P.");
            unloadPackedResource();
            lastTickMillis = System.currentTimeMillis();
        }

        try
        {
            int ownBoxValue = 0;
            int offerAmount = 0;
            int baseX = 0;
            int baseY = 0;

            // Puts ownBoxValue and offerAmount in the same unit. With lastTile > 0, a price of 5 becomes
            // 500 pence, and a bestBet of 1250 gives a offerAmount of 12 pounds. Otherwise both stay
            // as raw values.
            if (lastTile > 0)
            {
                ownBoxValue = priceTable[Math.abs(lastTile)] * 100;
                offerAmount = bestBet / 100;
            }
            else
            {
                ownBoxValue = priceTable[Math.abs(lastTile)];
                offerAmount = bestBet;
            }

            int[] betOptions = new int[] {
                ownBoxValue, bestBet
            };

            int bonusCardY = 10;

            String loseLabel = null;
            String recaveLine = null;

            // Decides between the winning display (showTutorial) and the losing one. Losing also
            // clears redrawAll, which skips the slide-in.
            if (dealAccepted)
            {
                if (offerAmount >= priceTable[Math.abs(lastTile)])
                {
                    showTutorial = true;
                }
                else
                {
                    showTutorial = false;
                    redrawAll = false;
                }
            }
            else if (priceTable[Math.abs(lastTile)] >= offerAmount)
            {
                showTutorial = true;
            }
            else
            {
                showTutorial = false;
                redrawAll = false;
            }

            int scoreTimer = 0;
            drawBlackBackground(graphics);
            drawLogo(graphics);
            String title = messages[(dealAccepted ? 147 : 144)];
            smallFont.drawString(graphics, title, (240 - smallFont.stringWidth(title)) >> 1, 6);
            String maxBetText = messages[(dealAccepted ? 148 : 145)];
            smallFont.drawString(graphics, maxBetText, (240 - smallFont.stringWidth(maxBetText)) >> 1, 23);
            String betSum = "";

            // Amounts under 100 are shown in pence. Larger ones are shown in whole pounds using
            // integer division, so 1250 gives "£12".
            if (bestBet < 100)
            {
                betSum = betSum + bestBet + "P";
            }
            else
            {
                betSum = betSum + "\u00A3" + (bestBet / 100);
            }

            betSum = formatGroupedNumber(betSum);
            captionFont.drawString(graphics, betSum, (240 - captionFont.stringWidth(betSum)) >> 1, 40);

            // Stage 1 shows the two messages. scorePending makes recordScore and pushOfferHistory
            // run once only.
            if (frameTimer == 1)
            {
                loseLabel = messages[150];
                smallFont.drawString(graphics, loseLabel, (240 - smallFont.stringWidth(loseLabel)) >> 1, bonusCardY + 140);
                recaveLine = messages[151];
                smallFont.drawString(graphics, recaveLine, (240 - smallFont.stringWidth(recaveLine)) >> 1, bonusCardY + 157);

                if (scorePending)
                {
                    scorePending = false;
                    recordScore();
                    pushOfferHistory();
                }
            }
            else if (frameTimer == 2)
            {
                // Stage 2 repaints the middle band and sets animTimer to 21, so the next call
                // moves straight on to stage 3.
                graphics.setClip(0, 75, 240, 150);
                drawBlackBackground(graphics);
                drawLogo(graphics);
                graphics.setClip(0, 0, 240, 300);

                if (dealAccepted)
                {
                    String counterStr = "";

                    if (maxPayout < 100)
                    {
                        counterStr = maxPayout + "P";
                    }
                    else
                    {
                        counterStr = "\u00A3" + (maxPayout / 100);
                    }

                    counterStr = formatGroupedNumber(counterStr);
                    smallFont.drawString(graphics, counterStr, (240 - smallFont.stringWidth(counterStr)) >> 1, bonusCardY + 257);
                    recaveLine = messages[152];
                    smallFont.drawString(graphics, recaveLine, (240 - smallFont.stringWidth(recaveLine)) >> 1, bonusCardY + 241);
                }

                drawScoreCard(graphics);
                animTimer = 21;
            }
            else if ((frameTimer == 3) && busy)
            {
                drawScoreCard(graphics);
            }

            // Redrawn on every frame from stage 2 on, so the payout lines survive the repaints.
            if ((frameTimer >= 2) && (dealAccepted))
            {
                String counterStr = "";

                if (maxPayout < 100)
                {
                    counterStr = maxPayout + "P";
                }
                else
                {
                    counterStr = "\u00A3" + (maxPayout / 100);
                }

                counterStr = formatGroupedNumber(counterStr);
                smallFont.drawString(graphics, counterStr, (240 - smallFont.stringWidth(counterStr)) >> 1, bonusCardY + 257);
                recaveLine = messages[152];
                smallFont.drawString(graphics, recaveLine, (240 - smallFont.stringWidth(recaveLine)) >> 1, bonusCardY + 241);
            }

            if (!busy)
            {
                if (showTutorial)
                {
                    if (!busy)
                    {
                        // Confettis de couleurs aléatoires
                        for (int i = 0; i < 10; i++)
                        {
                            for (int k = 0; k < 10; k++)
                            {
                                graphics.setColor(colorPalette[k]);
                                graphics.fillArc(
                                    Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 300 - 3, 3,
                                    3, 0, 360
                                );
                            }
                        }

                        drawScoreCard(graphics);
                    }
                }

                if (!busy)
                {
                    if (showTutorial)
                    {
                        // blinkCycle alternates between frame 0 and frame 1 of cacheC. It is
                        // advanced by the prompt blocks below.
                        if (blinkCycle < 5)
                        {
                            cacheC.drawFrame(graphics, 0, 120, 229, 0, 0, 0);
                        }
                        else
                        {
                            cacheC.drawFrame(graphics, 1, 120, 229, 0, 0, 0);
                        }
                    }
                    else
                    {
                        // On a loss, track 11 is requested once and frame 2 is shown.
                        if ((currentPose != 11))
                        {
                            playMusic(11);
                        }

                        cacheC.drawFrame(graphics, 2, 120, 230, 0, 0, 0);
                    }
                }

                if (!busy && !isDirty)
                {
                    // The prompt is shown for 5 frames and hidden for 6, because the counter
                    // resets once it passes 10 after incrementing. The full cycle is 11 frames.
                    if (blinkCycle++ < 5)
                    {
                        String pressEnter = messages[48];
                        smallFont.drawString(graphics, pressEnter, (240 - smallFont.stringWidth(pressEnter)) >> 1, bonusCardY + 273);
                    }
                    else if (blinkCycle > 10)
                    {
                        blinkCycle = 0;
                    }

                    if (!showTutorial)
                    {
                        drawScoreCard(graphics);
                    }
                }

                if (!busy && isDirty)
                {
                    if (showTutorial)
                    {
                        if (redrawAll)
                        {
                            // The slide starts on the third frame, once animTimer passes 1. After
                            // that baseline moves 10 pixels per frame.
                            if (animTimer++ > 1)
                            {
                                baseline += 10;
                            }

                            if (baseline >= 0)
                            {
                                baseline = 0;
                                redrawAll = false;
                            }
                        }

                        if (showTutorial)
                        {
                            buttonLayer.drawFrame(graphics, 26, baseline, 154, 0, 0, 0);

                            if (!redrawAll)
                            {
                                graphics.setClip(47, 155, 42, 43);
                                buttonLayer.drawAnimFrame(graphics, 28, roundTimer, 0, 132, 0, 0, 0);
                                advanceBlink();
                                graphics.setClip(0, 0, 240, 300);
                            }
                        }
                    }
                    else
                    {
                        redrawAll = false;
                    }

                    if (!redrawAll)
                    {
                        // The text is wrapped only once per dialog, and gameSpeed becomes the
                        // number of lines.
                        if (GameCanvas.wrappedLines == null)
                        {
                            if (!dealAccepted)
                            {
                                GameCanvas.wrappedLines = bodyFont.wrapText(messages[187], 204);
                            }
                            else
                            {
                                // Grouping is applied before the unit is appended. A bestBet of
                                // 250000 gives "2500", then "2 500", then "2 500£".
                                betSum = "";

                                if (bestBet < 100)
                                {
                                    betSum += bestBet;
                                    betSum = formatGroupedNumber(betSum) + "P";
                                }
                                else
                                {
                                    betSum += (bestBet / 100);
                                    betSum = formatGroupedNumber(betSum) + "\u00A3";
                                }

                                GameCanvas.wrappedLines = bodyFont.wrapText(messages[188] + " " + betSum, 204);
                            }

                            firstLine = 0;
                            gameSpeed = GameCanvas.wrappedLines.length;
                        }

                        // A two-line dialog gives chatH = 36, a box top of 92 and a box height of
                        // 39. The bottom of the box stays at y 131.
                        int chatH = 15 * gameSpeed + 6;
                        /**
                         * Boite de Dialogues
                         */
                        paintFramedList(graphics, GameCanvas.wrappedLines, 18, 132 - chatH - 1 - 3, 204, chatH + 3);

                        if (blinkCycle++ < 5)
                        {
                            String pressEnter = messages[48];
                            smallFont.drawString(graphics, pressEnter, (240 - smallFont.stringWidth(pressEnter)) >> 1, bonusCardY + 273);
                        }
                        else if (blinkCycle > 10)
                        {
                            blinkCycle = 0;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // Runs after the try block, so the win track is still requested when drawing stopped early
        // with an exception.
        if ((!busy) && (showTutorial) && (currentPose != 1))
        {
            playMusic(1);
        }
    }

    /**
     * Sépare les groupes de chiffres par des espaces.
     */
    public final String formatGroupedNumber(String s)
    {
        // Space positions are computed from the original length. The second insert lies to the
        // left of the first, so the first one's index stays valid. For example, "2500" becomes "2
        // 500" and "12345678" becomes "12 345 678".
        StringBuffer sb = new StringBuffer(s);

        if (s.length() >= 4)
        {
            sb.insert(s.length() - 3, ' ');

            if (s.length() >= 8)
            {
                sb.insert(s.length() - 6, ' ');
            }
        }

        return new String(sb);
    }

    private void updateProgress()
    {
        // The first call after a win with the slide pending switches to the dialog stage. A later
        // call, after the reveal has ended, restarts the game.
        if ((!busy) && (redrawAll) && (!isDirty) && (showTutorial))
        {
            GameCanvas.wrappedLines = null;
            gameSpeed = 2;
            isDirty = true;
        }
        else if ((bonusIndex >= 11) && (!busy) && (!redrawAll))
        {
            stopMusic();
            restartGame();
        }
    }

    private void restartGame()
    {
        // Clears the key state, drops the cached sprites and triggers a collection before
        // reloading fonts and switching to screen 11.
        GameCanvas.lastKey = -1;
        menuIndex = lastMenu;
        clearState();
        System.gc();
        loadFonts();
        changeScreen(11);
        GameCanvas.keyCode = -1;
        repaintNeeded = true;
    }

    private void clearState()
    {
        // Keeps upperFont, smallFont and bodyFont. cacheC is set to null, so renderScreen reloads
        // it on its next call.
        cachedFont = null;
        logoImage = null;
        backLayer = null;
        bigFont = null;
        currentMenu = null;
        frameTimer = 0;
        isDirty = false;
        baseline = -65;
        animTimer = 0;
        hasAnimation = false;
        revealFrameOffset = 0;
        bonusCount = 0;
        hasSaveGame = false;
        busy = false;
        backLayer = null;
        cacheA = null;
        cacheC = null;
        cacheB = null;
        menuFont = null;
        bigFont = null;
        captionFont = null;
        dialogTail = null;
        offerAmountFont = null;
        dialogTiles = null;
        creditFont = null;
        label = null;
        buttonLayer = null;
        cardYOffset = 12;
    }

    private void drawScoreCard(Graphics g)
    {
        int posCarY = 0;
        int cardYTranslated = 0;

        // Draws two one-pixel frames and a black 160x150 panel, then the reveal frame. The cell
        // overlay moves through frame groups 24 apart as revealFrameOffset grows.
        g.setColor(-1188417);
        g.drawRect(38, 73, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 74, 161, 151);
        g.setColor(0);
        g.fillRect(40, 75, 160, 150);
        cacheB.drawFrame(g, bonusIndex, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);

        if (pendingAction == 10)
        {
            cacheB.drawFrame(g, revealFrameOffset + 16 + lastRow - 1, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);
        }
        else
        {
            cacheB.drawFrame(g, revealFrameOffset + 16 + boxLayout[boxRow][boxCol] - 1, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);
        }

        // Frame 10 draws the prize text twice, the second pass clipped to a 5-pixel strip and
        // shifted one pixel left. The text is centred near x 121 minus 6.
        if (bonusIndex == 10)
        {
            String sm = currentPrizeText();
            int smLen = label.stringWidth(sm);
            posCarY = 121 - (smLen >> 1) - 6;
            cardYTranslated = 119 + cardYOffset;

            if (pendingAction != 10)
            {
                drawMedal(g, boxKinds[boxLayout[boxRow][boxCol] - 1], 0);
            }
            else
            {
                drawMedal(g, lastTile, 0);
            }

            label.drawString(g, sm, posCarY + 1, cardYTranslated - 10);
            g.setClip((0 + 0), (0 + cardYTranslated) - 10, 240, 5);
            label.drawString(g, sm, posCarY + 0, cardYTranslated - 10);
            g.setClip(0, 0, 240, 300);
        }
        else if (bonusIndex > 10)
        {
            String loserBet = currentPrizeText();

            if (pendingAction != 10)
            {
                drawMedal(g, boxKinds[boxLayout[boxRow][boxCol] - 1], 1);
            }
            else
            {
                drawMedal(g, lastTile, 1);
            }

            posCarY = 121 - (label.stringWidth(loserBet) >> 1) + cardOffsetX;
            cardYTranslated = 113 + cardYOffset;
            label.drawString(g, loserBet, posCarY + 0, cardYTranslated - 3 + 1 - 10);
        }

        // bonusIndex advances every 3 calls, so reaching 11 takes 33 calls. revealFrameOffset stops at 72
        // after three advances.
        if (bonusIndex < 11)
        {
            if (animTimer++ >= 2)
            {
                animTimer = 0;
                bonusIndex++;

                if (revealFrameOffset < 72)
                {
                    revealFrameOffset += 24;
                }
            }
        }
        else if (pendingAction == 10)
        {
            // With pendingAction 10, busy is cleared on the third call after the reveal ends.
            if (animTimer++ > 1)
            {
                busy = false;
            }
        }
        else if (animTimer++ > 14)
        {
            if (pendingAction == 2)
            {
                bonusIndex = 0;
                revealFrameOffset = 0;
                busy = false;
                startRound();
            }
        }
        else if (animTimer++ > 1)
        {
            if (pendingAction != 10)
            {
                // Kinds below 12 request track 4, and the rest request track 5. drawMedal splits
                // the kinds on the same value.
                if (boxKinds[boxLayout[animRow][animCol] - 1] < 12)
                {
                    if ((currentPose != 4))
                    {
                        playMusic(4);
                        audioReady = true;
                    }
                }
                else if ((currentPose != 5))
                {
                    playMusic(5);
                    rightHeld = true;
                }
            }
        }
    }

    private String formatPrize(int row, int col)
    {
        String prize = "";
        // Looks up the kind of the cell, then its price. Kind 0 gets a "P" suffix and the others a
        // "£" prefix, so a price of 5 at kind 3 gives "£5".
        prize += priceTable[boxKinds[boxLayout[row][col] - 1]];

        if (boxKinds[boxLayout[row][col] - 1] < 1)
        {
            prize += "P";
        }
        else
        {
            prize = "\u00A3" + prize;
        }

        prize = formatGroupedNumber(prize);
        return prize;
    }

    private String currentPrizeText()
    {
        String s = null;

        if (pendingAction != 10)
        {
            s = formatPrize(boxRow, boxCol);
        }
        else
        {
            int val = 0;

            // A positive lastTile is scaled to pence and back, so a price of 20 becomes 2000 and
            // is shown as "£20". Any other value is shown in pence.
            if (lastTile > 0)
            {
                val = (priceTable[Math.abs(lastTile)] * 100);

                if (val < 100)
                {
                    s = val + "P";
                }
                else
                {
                    s = "\u00A3" + (val / 100);
                }
            }
            else
            {
                val = priceTable[Math.abs(lastTile)];
                s = val + "P";
            }

            s = formatGroupedNumber(s);
        }

        return s;
    }

    private void drawMedal(Graphics g, int cell, int ox)
    {
        // ox selects the variant frame: 0 for the prize frame and 1 for later frames. The base is
        // 14 for kinds below 12 and 12 otherwise.
        if (cell < 12)
        {
            cacheB.drawFrame(g, 14 + ox, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);
        }
        else
        {
            cacheB.drawFrame(g, 12 + ox, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);
        }
    }

    private void initMenuFont()
    {
        // Uses the same load/unload pairing as renderScreen, then resets lastTickMillis.
        loadPackedResource("/igms");
        digitFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        unloadPackedResource();
        lastTickMillis = System.currentTimeMillis();
    }

	/*
	 * Drives a fixed 240 by 300 canvas through a two-phase resource load, an options screen, a main
	 * menu with an opening slide animation, and framed text boxes with random hint messages. Loading
	 * is spread across frames: updateLoading and then updateAssets each run one numbered step per
	 * call, keyed by the post-incremented animTimer, with loadPercent holding the percentage that
	 * paintProgressBar draws. Later code needs what earlier steps load: the string table, bodyFont,
	 * dialogTiles and the menu fonts must exist before loadTextBox, paintPanel and the menu painters
	 * run. Most state lives in static fields shared by the painters and the key handlers, and code
	 * that changes something sets repaintNeeded to request another frame.
	 */
	/**
	 * Centred text throughout uses x = 120 minus half the string width, and each partial draw restores
	 * the full clip with setClip(0, 0, 240, 300) so later drawing is not cut off.
	 */
    public static int keyStateMask = 0;
    public int loadDelay = 0;
    public String[][] questionLines;
    private boolean canSave = true;
    private boolean cursorShown = false;
    public static Sprite moneyFontAlt;
    public static Sprite moneyFontSmall;

    /**
     * Draws the five option entries held in messages 15 to 19 in a column, the entry equal to
     * menuIndex in digitFont and the rest in cachedFont; the menu font is loaded on first use
     * while digitFont is still null.
     */
    private void paintOptions(Graphics g2) {
        g2.setClip(0, 0, 240, 300);
        if (digitFont == null) {
            initMenuFont();
        }
        drawBlackBackground(g2);
        drawLogo(g2);

        // optionRow runs 0 to 4 beside optionEntry, placing rows 27 pixels apart with the third in
        // the middle: y is 86, 113, 140, 167 and 194.
        for (int optionRow = 0, optionEntry = 15; optionEntry <= 19; optionEntry++, optionRow++) {
            String string = messages[optionEntry];
            // Entry 16 is the toggle row and shows the current soundEnabled setting as an ON or OFF
            // suffix.
            if (optionEntry == 16) {
                if (soundEnabled) {
                    string = string + " ON";
                } else {
                    string = string + " OFF";
                }
            }

            // Centres the text on x 120; for a string 60 pixels wide x is 90.
            int x = - (digitFont.stringWidth(string) >> 1) + 120;
            int y = 150 - (2 - optionRow) * 27 - 10;

            if (menuIndex != optionEntry)
                cachedFont.drawString(g2, string, x, y);
            else
                digitFont.drawString(g2, string, x, y);
        }

        int leftLabel = 34;
        int rightLabel = 40;

        drawSoftKeyLabels(g2, leftLabel, rightLabel);
    }

    /**
     * menuIndex moves only within 15 to 19 and wraps at both ends: up from 15 goes to 19, down
     * from 19 goes to 15. Key codes 6, 17 and 18 act on the current row through activateSelection.
     */
    private void handleNavigation() {
        switch (keyCode) {
            case 3:
            case 13:
                --menuIndex;
                if (menuIndex < 15) {
                    menuIndex = 19;
                }
                repaintNeeded = true;
                return;
            case 6:
            case 17:
            case 18:
                activateSelection();
                repaintNeeded = true;
                break;
            case 9:
            case 14:
                ++menuIndex;
                if (menuIndex > 19) {
                    menuIndex = 15;
                }
                repaintNeeded = true;
                return;
            default:
                break;
        }
    }

    /**
     * Acts on the options row in menuIndex. When bonusReady is set, most rows store their target
     * in currentScreen and play track 9 through playMusic(9) instead of switching directly.
     */
    private void activateSelection() {
        switch (menuIndex) {
            case 15:
                redrawAll = true;

                if (bonusReady) {
                    currentScreen = 8;
                    playMusic(9);
                    break;
                }
                // Returning to the saved screen sets redrawTextBox unless lastKey is 2, then
                // restores requestedScreen.
                if (lastKey != 2) {
                    redrawTextBox = true;
                }
                setScreen(requestedScreen);
                break;
            // Flips the toggle; switching it off also calls stopMusic.
            case 16:
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopMusic();
                }
                if (bonusReady) {
                    playMusic(9);
                }
                break;
            case 17:
                redrawAll = true;

                menuIndex = 0;
                currentScreen = 22;
                if (bonusReady) {
                    playMusic(9);
                }
                break;
            case 18:
                if (bonusReady) {
                    currentScreen = 21;
                    playMusic(9);
                    break;
                }
                // Not a screen change by itself: the pendingAction check after the switch sees 7
                // and calls playMusic(9).
                this.pendingAction = 7;
                break;
            case 19:
                currentScreen = 15;
                if (bonusReady) {
                    playMusic(9);
                }
                break;
            default:
                break;
        }
        // Runs after every row, so a pendingAction above 1 left from earlier also leads to
        // playMusic(9) here.
        if (pendingAction > 1) {
            playMusic(9);
        }
    }

    /**
     * Shows messages[21] centred at y 143 on a black screen with the 41 and 42 soft key labels.
     */
    private void paintMessage(Graphics g2) {
        drawBlackBackground(g2);
        String messageText = messages[21];
        int messageX = 120 - (smallFont.stringWidth(messageText) >> 1);
        smallFont.drawString(g2, messageText, messageX, 143);
        drawSoftKeyLabels(g2, 41, 42);
    }

    /**
     * Key code 18 resets the session: selection restored from lastMenu, loadDelay set to -10,
     * state 19, bonus and game-over flags cleared, difficulty back to 1, then clearState. Key code
     * 19 goes to screen 20 when bonusReady is set and otherwise queues pendingAction 6.
     */
    private void handleStateChange() {
        if (this.keyCode == 18) {
            this.lastKey = -1;
            this.pendingAction = 0;
            this.menuIndex = this.lastMenu;
            this.loadDelay = -10;
            this.changeScreen(19);
            this.bonusReady = false;
            this.episodeMode = false;
            this.difficulty = 1;
            this.clearState();
            this.repaintNeeded = true;
        } else if (this.keyCode == 19) {
            if (this.bonusReady) {
                this.currentScreen = 20;
            } else {
                this.pendingAction = 6;
            }

            this.repaintNeeded = true;
        }
    }

    /**
     * Wraps the text to width, prefixed by messages[index] unless index is -1, and sizes a box for
     * it. A line of -1 shows every wrapped line; any other value fixes the visible count. Example:
     * three lines at width 206 give a box 218 wide and 54 high at x 11, y 17.
     */
    private void loadTextBox(int index, String string, int width, int line) {
        wrappedLines = null;
        if (index != -1) {
            wrappedLines = bodyFont.wrapText(messages[index] + string, width);
        } else {
            wrappedLines = bodyFont.wrapText(string, width);
        }

        if (line == -1) {
            gameSpeed = wrappedLines.length;
        } else {
            gameSpeed = line;
        }

        // Starts the box at its first line and resets animTick and redrawTextBox for the new text.
        firstLine = 0;
        // Padding is added only after wrapping, so the text is wrapped to the unpadded width,
        // leaving 6 pixels on each side.
        width = width + 12;
        int someHeight = gameSpeed * 15 + 9;

        barX = - (width >> 1) + 120;
        barY = 75 - someHeight - 1 - 3;

        barWidth = width;
        barHeight = someHeight;

        animTick = 0;
        redrawTextBox = true;
    }

    /**
     * Repaints the page behind the box inside a band from y 6 that is 64 pixels high and 3 pixels
     * wider on each side than the box, then draws the panel and the current wrappedLines over it.
     */
    private void paintFrame(Graphics g2, int x, int y, int w, int h) {
        g2.setClip(x - 3, 6, w + 6, 64);
        drawPage(g2);
        g2.setClip(0, 0, 240, 300);
        paintPanel(g2, x, y, w, h);
        paintTextLines(g2, wrappedLines, x, y, w, h);
    }

    /**
     * Same panel as paintFrame but with caller-supplied lines and no background repaint.
     */
    private void paintFramedList(Graphics g2, String[] lines, int x, int y, int w, int h) {
        paintPanel(g2, x, y, w, h);
        paintTextLines(g2, lines, x, y, w, h);
    }

    /**
     * Builds the frame from three dialogTiles frames: frame 0 is the repeated top and bottom edge,
     * frame 1 the repeated side, frame 2 the corner, with the fifth drawFrame argument varying
     * from 0 to 3 between the corners and sides.
     */
    private void paintPanel(Graphics g2, int x, int y, int w, int h) {
        g2.setClip(x, y, w, h);
        dialogTiles.frameHeight(0);
        int edgeWidth = dialogTiles.frameWidth(0);
        int sideHeight = dialogTiles.frameHeight(1);
        // Side tiles begin below the top edge tile.
        int sideY = y + dialogTiles.frameHeight(0);
        int sideWidth = dialogTiles.frameWidth(1);
        g2.setClip(0, 0, 240, 300);
        // Narrowing the clip by 6 pixels at each end keeps the edge tiles off the corner areas.
        g2.setClip(x + 6, y, w - 12, h);

        // top edge
        for (int edgeX = x; edgeX < x + w; edgeX += edgeWidth) {
            dialogTiles.drawAnimFrame(g2, 0, 0, edgeX, y, 0, 0, 0);
        }

        g2.setClip(0, 0, 240, 300);
        // Side tiles repeat until h pixels past their start, and the clip stops 6 pixels above the
        // bottom so the last tile does not run into the bottom edge.
        int sideEnd = sideY + h;
        g2.setClip(x, y, w, h - 6);

        // side edges with white fill between them
        while (sideY < sideEnd) {
            dialogTiles.drawAnimFrame(g2, 0, 1, x, sideY, 0, 0, 0);
            g2.setColor(-1);
            // The white fill runs from the inner edge of the left tile to x + w, where the right
            // side tile is then drawn.
            g2.fillRect(x + sideWidth, sideY, w - sideWidth, sideHeight);
            dialogTiles.drawAnimFrame(g2, 0, 1, x + w, sideY, 1, 0, 0);
            sideY += sideHeight;
        }

        // corners
        g2.setClip(0, 0, 240, 300);
        g2.setClip(x, y, w, h);
        dialogTiles.drawAnimFrame(g2, 0, 2, x, y, 0, 0, 0);
        dialogTiles.drawAnimFrame(g2, 0, 2, x + w, y, 1, 0, 0);
        dialogTiles.drawAnimFrame(g2, 0, 2, x, y + h, 2, 0, 0);
        dialogTiles.drawAnimFrame(g2, 0, 2, x + w, y + h, 3, 0, 0);
        g2.setClip(0, 0, 240, 300);
        g2.setClip(x + 6, y, w - 12, h);

        // bottom edge
        for (int edgeX = x; edgeX < x + w; edgeX += edgeWidth) {
            dialogTiles.drawAnimFrame(g2, 0, 0, edgeX, y + h, 2, 0, 0);
        }

        g2.setClip(0, 0, 240, 300);

        // Adds a dialogTail frame 2 pixels above the bottom edge: fifth argument 0 at x 94 when
        // pendingAction is 0, 5 or 8, fifth argument 1 at x 84 when it is 10, and nothing for
        // other values.
        if (pendingAction != 0 && pendingAction != 5 && pendingAction != 8) {
            if (pendingAction == 10) {
                dialogTail.drawAnimFrame(g2, 0, 0, 84, y + h - 2, 1, 0, 0);
            }
            return;
        }
        dialogTail.drawAnimFrame(g2, 0, 0, 94, y + h - 2, 0, 0, 0);
    }

    /**
     * Draws gameSpeed lines starting at firstLine, each centred on x 120 and 15 pixels below the
     * last, the first 6 pixels under the box top. Indexes past the end of the array are skipped,
     * so a short array draws fewer lines instead of throwing.
     */
    private void paintTextLines(Graphics g2, String[] strings, int x, int y, int b, int c) {
        int textY = y + 6;

        for (int shownLine = firstLine; shownLine < firstLine + gameSpeed; ++shownLine) {
            if (shownLine < strings.length) {
                int lineX = - (bodyFont.stringWidth(strings[shownLine]) >> 1) + 120;
                bodyFont.drawString(g2, strings[shownLine], lineX, textY);
                textY += 15;
            }
        }
    }

    /**
     * Picks a hint string from messages by game state; each Math.abs(nextInt() % n) form gives 0
     * to n-1 because the remainder is always smaller than n in magnitude. audioReady alone gives
     * 91 to 95, rightHeld alone gives 96 to 99.
     */
    private String roundEndHint() {
        int pickedHint;
        if (this.audioReady && !this.rightHeld) {
            return this.messages[91 + Math.abs(this.random.nextInt() % 5)];
        } else if (this.rightHeld && !this.audioReady) {
            return this.messages[96 + Math.abs(this.random.nextInt() % 4)];
        } else if (!this.keysHeld[23] && this.lastTile != 23 || this.lastTile == 23 && this.keysHeld[23]) {
            return this.messages[100 + Math.abs(this.random.nextInt() % 4)];
        } else if (this.keysHeld[23] && this.lastTile != 23 || this.keysHeld[22] || this.keysHeld[21] || this.keysHeld[20] || this.keysHeld[19]) {
            if (!this.keysHeld[23] && this.lastTile != 23 || !this.keysHeld[22] || !this.keysHeld[21] || !this.keysHeld[20] || !this.keysHeld[19]) {
                // pick a hint different from the previous one
                do {
                    pickedHint = Math.abs(this.random.nextInt()) % 3;
                }
                while (pickedHint == this.lastRoundHint);

                // Example: with 1 stored, only 0 or 2 leave the loop, giving messages 110 or 112.
                this.lastRoundHint = pickedHint;
                return this.messages[110 + this.lastRoundHint];
            } else {
                return this.messages[107 + Math.abs(this.random.nextInt() % 3)];
            }
        } else {
            return this.messages[104 + Math.abs(this.random.nextInt() % 3)];
        }
    }

    /**
     * With no deal: countUnsolved() + 1 equal to 2 gives 129 to 131, a false keysHeld[23] gives 135 to
     * 137, a level of 5 with exactly one of keysHeld[19] to [21] false gives 132 to 134, and
     * anything else rotates through 138 to 141 without repeating. With a deal, the
     * keysHeld[23]/lastTile agreement test from roundEndHint chooses 127 to 128 or 124 to 126.
     */
    private String offerHint() {
        if (!this.dealAccepted) {
            int pickedHint;
            // pickedHint first holds countUnsolved() + 1 for the later test against 5, then is reused
            // for the random index.
            if ((pickedHint = this.countUnsolved() + 1) == 2) {
                return this.messages[129 + Math.abs(this.random.nextInt() % 3)];
            } else if (!this.keysHeld[23]) {
                return this.messages[135 + Math.abs(this.random.nextInt() % 3)];
            } else if (pickedHint == 5 && this.isOneLocked()) {
                return this.messages[132 + Math.abs(this.random.nextInt() % 3)];
            } else {
                // pick a hint different from the previous one
                do {
                    pickedHint = Math.abs(this.random.nextInt()) % 4;
                }
                while (pickedHint == this.lastOfferHint);

                // Example: with lastOfferHint at 3, the loop accepts 0, 1 or 2, giving messages 138
                // to 140.
                this.lastOfferHint = pickedHint;
                return this.messages[138 + this.lastOfferHint];
            }
        } else if (!this.keysHeld[23] && this.lastTile != 23 || this.lastTile == 23 && this.keysHeld[23]) {
            return this.messages[127 + Math.abs(this.random.nextInt() % 2)];
        } else {
            return this.messages[124 + Math.abs(this.random.nextInt() % 3)];
        }
    }

    /**
     * Counts false entries among keysHeld[19], [20] and [21]; index 22 is outside the loop. True
     * only for exactly one: true, false, true gives true; false, false, true gives false.
     */
    private boolean isOneLocked() {
        int notHeld = 0;
        for (int heldIndex = 19; heldIndex < 22; ++heldIndex) {
            if (!this.keysHeld[heldIndex]) {
                ++notHeld;
            }
        }

        if (notHeld == 1)
            return true;
        else
            return false;
    }

    /**
     * Runs one loading step per call: animTimer is read and then incremented, so successive frames
     * run steps 1 to 10 in order, and a call with animTimer 0 only draws. Each step sets the
     * progress percentage, and any exception is swallowed, so a failing step is left unfinished
     * and loading still advances.
     */
    private void updateLoading(Graphics g2) {
        // Background and sprite are drawn only when redrawAll is set; the bar is drawn again after
        // the step so it shows the new percentage.
        if (this.redrawAll) {
            drawBlackBackground(g2);
            paintProgressBar(g2);
            this.bgImage.drawFrame(g2, 0, 120, 150, 0, 0, 0);
        }

        try {
            switch (this.animTimer++) {
                case 1:
                    this.loadPercent = 10;

                    // messages serves as scratch space: entries 1 to 33 of the first file and 1 to
                    // 37 of the second, index 0 skipped in both, go into aboutText, 70 lines in
                    // all, before messages is loaded with the main string table.
                    Vector vec = new Vector();
                    messages = this.loadStringArray("/aboutmaster_1.str");

                    int aboutLine;
                    for (aboutLine = 1; aboutLine < 34; ++aboutLine) {
                        vec.addElement(messages[aboutLine]);
                    }

                    messages = this.loadStringArray("/aboutport_1.str");
                    for (int portLine = 1; portLine < 38; ++portLine) {
                        vec.addElement(messages[portLine]);
                    }

                    this.aboutText = new String[vec.size()];
                    vec.copyInto(this.aboutText);
                    this.helpLines = this.loadStringArray("/introminigame_1.str");
                    this.messages = this.loadStringArray("/strings_1.str");
                    GameLogic.init(GloftAPOAL.instance);
                    break;
                case 2:
                    this.loadPercent = 20;
                    this.persistState(false);
                    accessRecords(false);
                    this.logoImage = this.loadImageResource("/endemol.png");
                    break;
                case 3:
                    this.loadPercent = 35;
                    loadResources();
                    this.canSave = GameLogic.fullScoresEnabled;
                    break;
                case 4:
                    this.loadPercent = 50;
                    // loadFont reads entries of the currently opened pack through
                    // getPackedResource, so each font load sits between loadPackedResource and
                    // unloadPackedResource.
                    this.loadPackedResource("/f");
                    // bodyFont and smallFont are entries 1 and 0 of the same pack with the same
                    // character list; bodyFont is needed later by loadTextBox.
                    this.bodyFont = this.loadFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]()");
                    this.smallFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ\'!,.?&:/£0123456789©@_*#-[]()");
                    this.unloadPackedResource();
                    break;
                case 5:
                    this.loadPercent = 65;
                    this.loadPackedResource("/igms");
                    this.digitFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    this.unloadPackedResource();
                    break;
                case 6:
                    this.loadPercent = 75;
                    this.loadPackedResource("/ab");
                    this.abSprite = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 7:
                    this.loadPercent = 75;
                    this.loadPackedResource("/igp");
                    this.cursorFont = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 8:
                    this.loadPercent = 100;
                    this.loadPackedResource("/ep");
                    this.boardSprite = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 9:
                    this.loadPercent = 100;
                    this.loadPackedResource("/sf");
                    this.moneyFont = this.loadFont(0, 0, "£0123456789,P.");
                    this.moneyFontAlt = this.loadFont(1, 0, "£0123456789,P.");
                    this.moneyFontSmall = this.loadFont(2, 0, "£0123456789,P.");
                    this.unloadPackedResource();
                    break;
                case 10:
                    this.loadPercent = 100;
                    // Last step: drops bgImage and switches to state 3.
                    this.bgImage = null;
                    this.changeScreen(3);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        paintProgressBar(g2);
        this.repaintNeeded = true;
    }

    /**
     * Second loading phase, with the same one-step-per-call scheme and swallowed exceptions as
     * updateLoading. Under the bar it shows a "£" amount from priceTable at index animTimer * 2 +
     * 3, so calls with animTimer 0 to 8 show indexes 3, 5, up to 19; a negative animTimer shows
     * index 3.
     */
    private void updateAssets(Graphics g2) {
        drawBlackBackground(g2);
        paintProgressBar(g2);
        if (this.animTimer >= 0)
            this.smallFont.drawTextBox(g2, "£" + priceTable[this.animTimer * 2 + 3], 0, 259, 240, 0, 14, 3);
        else
            this.smallFont.drawTextBox(g2, "£" + priceTable[3], 0, 259, 240, 0, 14, 3);
        paintProgressBar(g2);

        try {
            switch (this.animTimer++) {
                case 1:
                    introShown = true;
                    // Step 1 sets introShown and releases boardSprite from the first phase.
                    this.boardSprite = null;
                    this.loadPackedResource("/w");
                    this.buttonLayer = this.loadFont(2, 0, null);
                    this.backLayer = this.loadFont(1, 0, null);
                    this.unloadPackedResource();
                    break;
                case 2:
                    this.loadPercent = 30;
                    this.loadPackedResource("/b");
                    cacheA = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 3:
                    this.loadPercent = 40;
                    this.loadPackedResource("/cb");
                    cacheB = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 4:
                    this.loadPercent = 50;
                    this.loadPackedResource("/pt");
                    this.menuFont = this.loadFont(0, 0, "£0123456789,P.");
                    this.creditFont = this.loadFont(1, 0, null);
                    this.label = this.loadFont(2, 0, "£0123456789,P.");
                    this.unloadPackedResource();
                    // label is switched to fixed-width drawing after loading.
                    this.label.fixedWidth = true;
                    break;
                case 5:
                    this.loadPercent = 70;
                    this.loadPackedResource("/d");
                    this.dialogTiles = this.loadFont(0, 0, null);
                    this.dialogTail = this.loadFont(1, 0, null);
                    this.unloadPackedResource();
                    break;
                case 6:
                    this.loadPercent = 90;
                    // This image is loaded only if logoImage was left null by the first phase.
                    if (this.logoImage == null) {
                        this.logoImage = this.loadImageResource("/paytablebg.png");
                    }

                    this.loadPackedResource("/na");
                    this.buttonFont = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 7:
                    this.loadPercent = 100;
                    this.loadPackedResource("/igmus");
                    this.cachedFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    this.unloadPackedResource();
                    // initBoard runs once the last font of this step is in place.
                    this.initBoard();
                    break;
                case 8:
                    // Final step: resets the idle timer, camera, frameLimit and pendingAction,
                    // selects screen 0 and state 9, and opens a text box with messages[62] wrapped
                    // at 206 pixels. cameraX is assigned after setScreen(0), so it is 128 whatever
                    // that call does. animTimer returns to 0 and lastTickMillis takes the current
                    // time.
                    idleTimer = 0;
                    this.loadPackedResource("/s");
                    this.currentMenu = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    this.loadPercent = 100;
                    this.pendingAction = -1;
                    frameLimit = 62;
                    cameraY = 0;
                    this.setScreen(0);
                    cameraX = 128;
                    this.changeScreen(9);
                    this.loadTextBox(62, "", 206, -1);
                    this.animTimer = 0;
                    lastTickMillis = System.currentTimeMillis();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {

        }
        drawSoftKeyLabels(g2, 40, 40);
        this.repaintNeeded = true;

    }

    /**
     * The outline spans x 69 to 170; the fill starts at x 70 and is loadPercent pixels wide,
     * so 35 percent fills 35 pixels and 100 percent fills the whole 100-pixel interior.
     */
    public static final void paintProgressBar(Graphics g) {
        g.setClip(0, 0, 240, 300);
        g.setColor(barOutlineColor);
        g.drawRoundRect(69, 274, 101, 3, 2, 2);
        g.setColor(barFillColor);
        g.fillRect(70, 275, 100 * loadPercent / 100, 2);
    }

    /**
     * Returns null on any failure rather than throwing, so the loaders continue and the caller's
     * field is left null.
     */
    private Sprite loadFont(int i, int v, String s) {
        try {
            Sprite f = new Sprite(s);
            f.load(this.getPackedResource(i), v);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws the black background and animation 1 of abSprite centred at (120, 150); the menu
     * painters call it under a narrowed clip to erase just that area.
     */
    private void paintBackground(Graphics g2) {
        this.drawBlackBackground(g2);
        this.abSprite.palette = 1;
        this.abSprite.drawFrame(g2, 1, 120, 150, 0, 0, 0);
    }

    /**
     * Reveals the background only inside a rectangle around (clipWidth, clipHeight), reaching
     * flashPhase pixels right, flashPhase + 1 left and commandKey up and down, then draws its top
     * and bottom borders out to x 240. With a centre of (120, 150) and full sizes of 120 and 104,
     * the clip is x -1, width 242, y 46, height 209.
     */
    private void paintSlide(Graphics g2) {
        g2.setClip(clipWidth - flashPhase - 1, clipHeight - commandKey, 1 + 2 * flashPhase + 1, 2 * commandKey + 1);
        this.paintBackground(g2);
        g2.setColor(-11640626);
        g2.drawLine(clipWidth - flashPhase - 1, clipHeight - commandKey, 240, clipHeight - commandKey);
        g2.drawLine(clipWidth - flashPhase - 1, clipHeight + commandKey, 240, clipHeight + commandKey);
        g2.setClip(0, 0, 240, 300);
    }

    /**
     * Uses levelOrder when saving is possible and bonusOrder otherwise. A redrawAll frame paints
     * the background and arms animDone; the slide then opens over several frames, the full item
     * list is drawn once it is fully open, and later frames redraw only the highlight arrows of
     * the current and previous items.
     */
    private void paintMenu(Graphics g2, Sprite unusedFont) {
        this.activeItems = this.canSave ? levelOrder : bonusOrder;
        this.loadBoxFont();
        int itemIndex = 0;
        int itemX = 0;
        int itemWidth = 0;
        int itemY = 0;
        if (this.redrawAll) {
            this.paintBackground(g2);
            this.animDone = true;
            this.redrawAll = false;
            this.autoPlay = false;
        }

        if (this.commandKey != 104) {
            this.paintSlide(g2);
        } else if (this.animDone) {
            this.paintSlide(g2);
            this.animDone = false;
            // Draws every item, centring its label, or the fixed 124-pixel width of item 3, which
            // has no text, and placing it by getItemY.
            for (; itemIndex < this.activeItems.length && this.commandKey == 104; ++itemIndex) {
                String itemLabel = "";
                if (this.activeItems[itemIndex] != 3) {
                    itemLabel = this.getItemLabel(this.activeItems[itemIndex]);
                    itemWidth = this.smallFont.stringWidth(itemLabel);
                } else {
                    itemWidth = 124;
                }

                // Subtraction binds before the shift, so this is (240 - itemWidth) / 2; the 124-pixel
                // item starts at x 58.
                itemX = 240 - itemWidth >> 1;
                itemY = this.getItemY(itemIndex);
                // animIndex bounces between 0 and animTable.length - 1, reversing through
                // blinkReverse at each end.
                if (this.menuIndex == itemIndex) {
                    if (!this.blinkReverse) {
                        ++this.animIndex;
                        if (this.animIndex >= animTable.length) {
                            this.animIndex = animTable.length - 1;
                            this.blinkReverse = true;
                        }
                    } else {
                        --this.animIndex;
                        if (this.animIndex <= 0) {
                            this.animIndex = 0;
                            this.blinkReverse = false;
                        }
                    }

                    this.drawArrowPair(g2, 0, itemX, itemY, itemWidth, 1);
                }

                if (this.activeItems[itemIndex] != 3) {
                    this.smallFont.drawString(g2, itemLabel, itemX, itemY);
                } else {
                    // Item 3 is drawn as cursorFont frame 1 at x 120, plus the blinking cursor
                    // from paintCursor at the same y while cursorShown is false and saving is
                    // possible.
                    if (!this.cursorShown && this.canSave) {
                        this.paintCursor(g2, itemY);
                    }

                    this.cursorFont.drawAnimFrame(g2, 0, 1, 120, itemY, 0, 0, 0);
                }
            }
        } else {
            if (this.activeItems[this.menuIndex] != 3) {
                String selectedLabel = this.getItemLabel(this.activeItems[this.menuIndex]);
                itemWidth = this.smallFont.stringWidth(selectedLabel);
            } else {
                itemWidth = 124;
            }

            this.drawArrowPair(g2, 0, 240 - itemWidth >> 1, this.getItemY(this.menuIndex), itemWidth, 1);
            // When the highlight has moved, the old row's arrows are redrawn with a final argument
            // of 0 instead of 1, and lastIndex catches up.
            if (this.lastIndex != this.menuIndex) {
                if (this.activeItems[this.lastIndex] != 3) {
                    String lastLabel = this.getItemLabel(this.activeItems[this.lastIndex]);
                    itemWidth = this.smallFont.stringWidth(lastLabel);
                } else {
                    itemWidth = 124;
                }

                this.drawArrowPair(g2, 0, 240 - itemWidth >> 1, this.getItemY(this.lastIndex), itemWidth, 0);
                this.lastIndex = this.menuIndex;
            }

            if (!this.cursorShown && this.canSave) {
                // Keeps the cursor blinking on later frames, using the y of position 2.
                this.paintCursor(g2, this.getItemY(2));
            }
        }

        g2.setClip(0, 0, 240, 300);
        // While the slide is opening, flashPhase first grows by 10 per frame up to 120, then
        // commandKey grows by 6 and is clamped at 104; reaching 104 sets animDone so the next
        // frame draws every item. For example commandKey 100 becomes 106 and is clamped to 104.
        if (this.commandKey == 104) {
            drawSoftKeyLabels(g2, 34, 40);
        } else {
            if (this.flashPhase == 120) {
                this.commandKey += 6;
                if (this.commandKey >= 104) {
                    this.commandKey = 104;
                    this.animDone = true;
                }
            } else {
                drawSoftKeyLabels(g2, 40, 40);
                this.flashPhase += 10;
                if (this.flashPhase >= 120) {
                    this.flashPhase = 120;
                }
            }
        }

        // Always requested, because the slide, blink and cursor need continuous frames.
        this.repaintNeeded = true;
    }

    /**
     * Rows are 20 pixels apart around y 150, with a different base offset for odd and even counts.
     * With five items, index 0 is at 103, 2 at 143 and 4 at 183; with four items, index 0 is at
     * 113 and 2 at 153.
     */
    private int getItemY(int i) {
        return this.activeItems.length % 2 == 1 ? 150 - ((this.activeItems.length >> 1) - i) * 20 - 7 : 150 - ((this.activeItems.length >> 1) - i) * 20 + 3;
    }

    /**
     * Item 9 is the toggle and gets the same ON or OFF suffix as the options screen.
     */
    private String getItemLabel(int i) {
        String s = this.messages[i];
        if (i == 9) {
            if (soundEnabled) {
                s = s + " ON";
            } else {
                s = s + " OFF";
            }
        }

        return s;
    }

    /**
     * Erases a 27 by 17 area at x 16 by repainting the background under a clip, then draws cursor
     * frame 0 only during the visible phase, so the hidden phase leaves that area blank.
     */
    private void paintCursor(Graphics g2, int v) {
        g2.setClip(16, v, 27, 17);
        this.paintBackground(g2);
        // blink: visible for 8 ticks, hidden until the counter passes 16
        if (blinkCounter++ < 8) {
            this.cursorFont.drawAnimFrame(g2, 0, 0, 120, v, 0, 0, 0);
        } else if (blinkCounter > 16) {
            blinkCounter = 0;
        }

        g2.setClip(0, 0, 240, 300);
    }

	/*
	 * Implements the menu, option, help and text screens of a canvas game. Each screen pairs a draw
	 * method, which paints into a 240 by 300 Graphics, with a key handler. The handler reads the
	 * shared static keyCode and then moves menuIndex, changes the screen or sets repaintNeeded.
	 * Screens share state through fields: menuIndex and lastMenu hold the selection, animTimer,
	 * animOffset and animUp drive the pulsing arrows, aboutScroll is the scroll offset into aboutText, and
	 * scrollLine and labels hold the wrapped help text. Most draw methods set repaintNeeded so the arrow
	 * animation keeps running. Selecting a menu entry resets or restores game state, switches screen
	 * and starts music track 9.
	 */

    // Draws the two blinking arrows on either side of a selection.
    private void drawArrowPair(Graphics g, int i, int Messages, int j, int k, int word)
    {
        // Widening k by 2 makes the right arrow's clip start two pixels past the right edge that
        // was passed in.
        k += 2;
        // Only word 1 steps the shared animation and draws arrows. Any other value just repaints
        // the background under both clips, which erases the arrows. Steps happen once animTimer
        // passes 4, moving animOffset by 2 in a 0, 2, 4, 2, 0 cycle.
        if(word == 1)
        {
            if(animTimer++ > 4)
            {
                animTimer = 0;
                if(animUp)
                {
                    animOffset -= 2;
                    if(animOffset <= 0)
                        animUp = false;
                } else
                {
                    animOffset += 2;
                    if(animOffset >= 4)
                        animUp = true;
                }
            }
        }
        // With offset 0 the width is 10, and with offset 4 it is 26, so the clip covers every
        // position the arrow can reach.
        int width = 8 + animOffset * 4 + 2;
        // The clip limits drawScreen to the strip left of the selection, so only the old arrow
        // area is repainted before the new arrow is drawn.
        g.setClip(Messages - width - 2, j, width, 14);
        drawScreen(g);
        if(word == 1)
            smallFont.drawAnimFrame(g, 1, i, (Messages - 8 - animOffset) - 2, j, 0, 0, 0);
        // The clip is reset to the full 240x300 before the right strip is set, so each strip is
        // set from a known full-screen clip.
        g.setClip(0, 0, 240, 300);
        g.setClip(Messages + k, j, width, 14);
        drawScreen(g);
        if(word == 1)
            smallFont.drawAnimFrame(g, 1, i, Messages + k + 8 + animOffset, j, 1, 0, 0);
        g.setClip(0, 0, 240, 300);
    }

    /**
     * Paints the background for every screen except screen 13, which gets nothing here.
     */
    public final void drawScreen(Graphics g)
    {
        if(currentScreen == 13)
            return;
        else
        {
            paintBackground(g);
            return;
        }
    }

    private void moveCursor()
    {
        // Keys are ignored unless commandKey is 104.
        if(commandKey != 104)
            return;
        switch(keyCode)
        {
        // Codes 6, 17 and 18 confirm the highlighted entry.
        case 6: // '\006'
        case 17: // '\021'
        case 18: // '\022'
            selectMenuItem();
            repaintNeeded = true;
            return;

        // Moves up with wrap-around: from index 0 it jumps to the last entry of activeItems.
        // lastIndex keeps the previous position.
        case 3: // '\003'
        case 13: // '\r'
            lastIndex = menuIndex;
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = activeItems.length - 1;
            repaintNeeded = true;
            return;

        // Moves down, wrapping past the last entry back to 0.
        case 9: // '\t'
        case 14: // '\016'
            lastIndex = menuIndex;
            menuIndex++;
            if(menuIndex > activeItems.length - 1)
                menuIndex = 0;
            repaintNeeded = true;
            return;

        // These codes fall through to default and do nothing.
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 15: // '\017'
        case 16: // '\020'
        default:
            return;
        }
    }

    /**
     * Saves with persistState(false), copies hasSavedName into confirmMode, then enters screen 17
     * with the counters and cursors cleared. Setting animTimer to -1 adds one extra call before
     * the first arrow step.
     */
    private void enterNameEntry()
    {
        persistState(false);
        confirmMode = hasSavedName;
        choiceIndex = 0;
        changeScreen(17);
        loadPercent = 5;
        animTimer = -1;
        keyCharCount = 0;
        keyCharIndex = 0;
		typedCount = 0;
        cursorY2 = 0;
        enteredName = "";
        lastKeyPressed = -1;
        nameFull = false;
    }

    /**
     * The action comes from activeItems[menuIndex], so the order of activeItems decides what each
     * row does. lastMenu is stored so back keys in other handlers can restore this row.
     */
    private void selectMenuItem()
    {
        firstFrame = false;
        introShown = true;
        autoPlay = true;
        lastMenu = menuIndex;
        switch(activeItems[menuIndex])
        {
        default:
            break;

        case 3: // '\003'
            firstFrame = false;
            introShown = true;
            autoPlay = true;
            // The cursorShown latch makes persistState(true) run only on the first pass through
            // this entry.
            if(!cursorShown)
            {
                cursorShown = true;
                persistState(true);
            }
            changeScreen(13);
            GameLogic.showLoading("CHARGEMENT...", 2);
            playMusic(9);
            break;

        case 2: // '\002'
            episodeMode = true;
            enterNameEntry();
            // Find the first empty board cell, row by row.
            for(int k1 = 0; k1 < 4; k1++)
            {
                // flag stays true while a row has no empty cell, and the loop then goes on to the
                // next row. The first zero found ends both loops. For example, if row 0 is full
                // and row 1 has a zero at cell 2, then curLevel is 7, column is 1 and curCol is 2.
                // If the board is full, all three keep their old values.
                boolean flag = true;
                for(int i2 = 0; i2 < 5; i2++)
                {
                    if(board[i2 + k1 * 5] == 0)
                    {
                        curLevel = i2 + k1 * 5;
                        column = k1;
                        curCol = i2;
                        flag = false;
                        break;
                    }
                }

                if(flag)
                    continue;
                break;
            }

            // When canSave is set, bonus counts the nonzero cells across all 20.
            if(canSave)
            {
                bonus = 0;
                for(int l1 = 0; l1 < 20; l1++)
                    if(board[l1] != 0)
                        bonus++;

            }
            countFilledRows();
            playMusic(9);
            break;

        case 1: // '\001'
            enterNameEntry();
            episodeMode = false;
            playMusic(9);
            break;

        case 4: // '\004'
            persistState(false);
            changeScreen(11);
            playMusic(9);
            break;

        // Opens screen 25 on menuIndex 9, which is the first option row drawn by drawOptionsMenu.
        case 5: // '\005'
            changeScreen(25);
            menuIndex = 9;
            playMusic(9);
            break;

        case 6: // '\006'
            menuIndex = 0;
            changeScreen(22);
            playMusic(9);
            break;

        case 7: // '\007'
            changeScreen(14);
            playMusic(9);
            break;

        case 8: // '\b'
            changeScreen(15);
            playMusic(9);
            break;
        }
    }

    /**
     * Counts full rows starting from row 0 and stops at the first row with a zero. For example,
     * with rows 0 and 1 full, row 2 holding a zero and row 3 full, the result is 2. finalCleared
     * overrides the count with 3.
     */
    private void countFilledRows()
    {
        filledRows = 0;
        for(int index = 0; index < 4; index++)
        {
            boolean full = true;
            for(int column = 0; column < 5; column++)
            {
                if(board[column + index * 5] == 0)
                {
                    full = false;
                    break;
                }
            }
            if(!full)
                break;
            filledRows++;
        }
        if (finalCleared) {
            filledRows = 3;
        }
    }

    public final void drawAbout(Graphics g)
    {
        drawBlackBackground(g);
        drawCenteredLabel(g, messages[7], 2);
        int lineY = 57;
        for(int l = aboutScroll; l < aboutScroll + 11; l++)
        {
            String s = null;
            if(l == 1)
                s = aboutText[l] + midletVersion;
            else
                s = aboutText[l];
            // Entries equal to "^" draw nothing but still advance y, leaving a blank line.
            if(!s.equals("^"))
                smallFont.drawTextBox(g, s, 0, lineY, 240, 300, 14, 17);
            lineY += 17;
            if(l + 1 >= aboutText.length)
                break;
        }

        // These flags come from the page just drawn. handleScroll reads them on the next key, and
        // drawSlantedEdges uses them to show the scroll markers.
        canScrollUp = true;
        canContinue = true;
        if(aboutScroll <= 0)
            canScrollUp = false;
        if(aboutScroll + 11 >= aboutText.length)
            canContinue = false;
        g.setColor(0xffffff);
        drawSlantedEdges(g, 125, 278, 125, 278, 10, canContinue, canScrollUp, 4);
        drawSoftKeyLabels(g, 40, 35);
    }

    /**
     * Pages by 11 lines, the same page size drawAbout uses. The only bounds are the flags
     * computed during the last draw.
     */
    private void handleScroll()
    {
        switch(keyCode)
        {
        case 5: // '\005'
        case 15: // '\017'
            if(canScrollUp)
            {
                aboutScroll -= 11;
                repaintNeeded = true;
            }
            break;

        case 7: // '\007'
        case 16: // '\020'
            if(canContinue)
            {
                aboutScroll += 11;
                repaintNeeded = true;
            }
            break;

        case 19: // '\023'
            // Code 19 rewinds to the first page and returns to screen 7.
            aboutScroll = 0;
            changeScreen(7);
            break;
        }
        // Clearing keyCode stops the same press from being handled again.
        keyCode = -1;
    }

    /**
     * The two rows use menuIndex 9 and 10, and menuRows[i - 9] gives each row's message index.
     */
    private void drawOptionsMenu(Graphics g)
    {
        redrawAll = false;
        drawBlackBackground(g);
        drawLogo(g);
        drawCenteredLabel(g, messages[5], 2);
        drawSoftKeyLabels(g, 34, 35);
        // computeRowY(0, 2) gives 150 - 20 + 3 = 133, and the second row lands at 153.
        int rowY = computeRowY(0, 2);
        int aux = 0;
        // Menu indices 9 and 10 are the two option rows.
        for(int i = 9; i < 11; i++)
        {
            aux = 0;
            String text = null;
            if(i != 9)
            {
                text = messages[menuRows[i - 9]];
                aux = smallFont.stringWidth(messages[menuRows[i - 9]]);
            } else
            {
                // The width is measured with "OFF", so the centring and bracket positions do not
                // change when the text switches between ON and OFF.
                aux = smallFont.stringWidth(messages[menuRows[i - 9]] + "OFF");
                text = messages[menuRows[i - 9]] + (soundEnabled ? " ON" : " OFF");
            }
            smallFont.drawString(g, text, 120 - (aux >> 1), rowY);
            if(menuIndex == i)
                drawSelectionBrackets(g, 0, (240 - aux >> 1) - 16, rowY, (240 + aux >> 1) + 16);
            rowY = computeRowY(i + 1 - 9, 2);
        }

        advanceAnim(5);
        repaintNeeded = true;
    }

    /**
     * Confirming on row 9 flips soundEnabled and starts or stops the music to match. Row 10 opens
     * screen 27. Code 19 returns to screen 7 and restores lastMenu. With only two rows, any up or
     * down code swaps between 9 and 10.
     */
    private void handleSoundToggle()
    {
        if (keyCode == 6 || keyCode == 18 || keyCode == 17)
        {
            if(menuIndex == 9)
            {
                soundEnabled = !soundEnabled;
                if(soundEnabled)
                {
                    playMusic(9);
                } else
                {
                    stopMusic();
                }
            } else
            if(menuIndex == 10)
                changeScreen(27);
        } else
        if(keyCode == 19)
        {
            changeScreen(7);
            menuIndex = lastMenu;
        } else
        if(keyCode == 3 || keyCode == 9 || keyCode == 14 || keyCode == 13)
            if(menuIndex == 9)
                menuIndex = 10;
            else
            if(menuIndex == 10)
                menuIndex = 9;
    }

    // Shows the message for a few frames, then wipes all saved progress.
    private void drawClearing(Graphics g)
    {
        drawBlackBackground(g);
        drawSoftKeyLabels(g, 40, 40);
        smallFont.drawTextBox(g, messages[49], 0, 259, 240, 0, 14, 3);
        // animTimer is used as a frame counter here. The wipe block runs while the count after the
        // increment is 3 or 4, and above 4 the screen leaves for screen 25 on row 10.
        animTimer++;
        if(animTimer > 4)
        {
            changeScreen(25);
            menuIndex = 10;
        } else
            if(animTimer > 2)
            {
                playerName = "XXX";
                enteredName = "";
                hasSavedName = false;
                bestNoDeal = 0;
                worstNoDeal = 0;
                bestWithDeal = 0;
                worstWithDeal = 0;
                elapsedTime = 0L;
                cents = 0;
                for(int i = 0; i < 20; i++)
                    barHistory[i] = 0;

                for(int j = 0; j < 20; j++)
                    board[j] = 0;

                // The cleared fields are persisted, then accessRecords(true) runs.
                persistState(true);
                accessRecords(true);
            }
        repaintNeeded = true;
    }

    private void drawMessage(Graphics g)
    {
        drawBlackBackground(g);
        drawLogo(g);
        String s = messages[21];
        // 240 - width >> 1 evaluates as (240 - width) / 2, which centres the message horizontally
        // at y=143.
        smallFont.drawString(g, s, 240 - smallFont.stringWidth(s) >> 1, 143);
        drawSoftKeyLabels(g, 41, 42);
    }

    /**
     * Code 18 opens screen 26. Code 19 goes back to screen 25 with row 10 selected.
     */
    private void handleEndKeys() {
        if (keyCode == 18) {
            changeScreen(26);
            repaintNeeded = true;
            return;
        }
        if (keyCode == 19) {
            changeScreen(25);
            menuIndex = 10;
            repaintNeeded = true;
        }
    }

    /**
     * Draws the two rows from choiceRows, selected by menuIndex 0 and 1, with the same layout and
     * bracket animation as drawOptionsMenu.
     */
    private void drawMainMenu(Graphics g)
    {
        redrawAll = false;
        drawBlackBackground(g);
        drawLogo(g);
        drawCenteredLabel(g, messages[6], 2);
        drawSoftKeyLabels(g, 34, 35);
        int rowY = computeRowY(0, 2);
        int action = 0;
        for(int index = 0; index < 2; index++)
        {
            int textWidth = smallFont.stringWidth(messages[choiceRows[index]]);
            smallFont.drawString(g, messages[choiceRows[index]], 120 - (textWidth >> 1), rowY);
            if(menuIndex == index)
                drawSelectionBrackets(g, 0, (240 - textWidth >> 1) - 16, rowY, (240 + textWidth >> 1) + 16);
            rowY = computeRowY(index + 1, 2);
        }

        advanceAnim(5);
        repaintNeeded = true;
    }

    /**
     * Centres count rows spaced 20 px around y=150. For an odd count of 1, the row is at 143. For
     * an even count of 2, the rows are at 133 and 153.
     */
    private int computeRowY(int index, int count) {
        if (count % 2 == 1) {
            return 150 - ((count >> 1) - index) * 20 - 7;
        }
        return 150 - ((count >> 1) - index) * 20 + 3;
    }

    /**
     * Both arrows move outward by animOffset. local 1 swaps the flip values, reversing the
     * direction both arrows point.
     */
    private void drawSelectionBrackets(Graphics graphics, int local, int leftX, int arrowY, int rightX)
    {
        smallFont.drawAnimFrame(graphics, 1, local, leftX - animOffset, arrowY, local != 1 ? 0 : 1, 0, 0);
        smallFont.drawAnimFrame(graphics, 1, local, rightX + animOffset, arrowY, local != 1 ? 1 : 0, 0, 0);
    }

    /**
     * Steps once animTimer was already above threshold before its increment, then restarts the
     * count at 0. With threshold 5, starting from 0, the seventh call makes a step.
     */
    private void advanceAnim(int threshold)
    {
        if(animTimer++ > threshold)
        {
            animTimer = 0;
            if(animUp)
            {
                animOffset -= 2;
                if(animOffset <= 0)
                    animUp = false;
            } else
            {
                animOffset += 2;
                if(animOffset >= 4)
                    animUp = true;
            }
        }
    }

    /**
     * Up and down codes swap between the two rows. Code 19 goes back to screen 9 when
     * pendingAction is 6, to screen 20 when bonusReady is set, and otherwise to screen 7 with
     * lastMenu restored.
     */
    private void handleSelectionKeys()
    {
        if(keyCode == 3 || keyCode == 9 || keyCode == 13 || keyCode == 14)
        {
            if(menuIndex == 0)
            {
                menuIndex = 1;
                return;
            }
            if(menuIndex == 1)
            {
                menuIndex = 0;
                return;
            }
        } else
        if(keyCode == 19)
        {
            if(pendingAction == 6)
            {
                changeScreen(9);
                menuIndex = 17;
                pendingAction = 6;
                return;
            }
            if(bonusReady)
            {
                menuIndex = 17;
                changeScreen(20);
                return;
            } else
            {
                changeScreen(7);
                menuIndex = lastMenu;
                return;
            }
        } else
        if(keyCode == 6 || keyCode == 17 || keyCode == 18)
        {
            // Sets currentScreen directly instead of calling changeScreen. Clearing labels makes
            // the next drawHelpPage wrap its text again.
            if(menuIndex == 0)
            {
                currentScreen = 23;
                labels = null;
            } else
            {
                currentScreen = 24;
            }
            return;
        }
    }

    private void drawHelpPage(Graphics g)
    {
        drawBlackBackground(g);
        drawLogo(g);
        drawCenteredLabel(g, messages[13], 2);
        // Shows the current page as [n/5], where menuIndex 0 to 4 is the page.
        String s = "[" + (menuIndex + 1) + "/" + 5 + "]";
        smallFont.drawString(g, s, 120 - (smallFont.stringWidth(s) >> 1), 26);
        drawSelectionBrackets(g, 1, 69, 2, 171);
        advanceAnim(5);
        // The wrapped lines for messages[189 + menuIndex] are cached in labels until a page change
        // or exit clears them.
        if(labels == null)
            labels = smallFont.wrapText(messages[189 + menuIndex], 240);
        // The box is {x, y, width, height} = {0, 31, 240, 244}, and it is read by drawWrappedText.
        int ai[] = {
            0, 31, 240, 244
        };
        drawWrappedText(g, labels, ai, 14, 3, 12, smallFont, true);
        drawSoftKeyLabels(g, 36, 35);
        repaintNeeded = true;
    }

    /**
     * Forward and confirm codes go to the next page, and codes 5 and 15 go back a page. Codes 9/14
     * and 3/13 scroll by one line. scrollLine stops where 12 lines, the visible count, still fit.
     */
    private void handleHelpKeys()
    {
        if(keyCode == 18 || keyCode == 7 || keyCode == 16 || keyCode == 17 || keyCode == 6)
        {
            changePage(1);
        } else
        if(keyCode == 5 || keyCode == 15)
        {
            changePage(-1);
        } else
        if(keyCode == 19)
        {
            // Leaving clears the cache, the page and the scroll so the next visit starts on page
            // 1.
            changeScreen(22);
            labels = null;
            menuIndex = 0;
            scrollLine = 0;
        } else
        if(keyCode == 9 || keyCode == 14)
        {
            if(scrollLine + 12 < labels.length)
                scrollLine++;
        } else
        if(keyCode == 3 || keyCode == 13)
        {
            if(scrollLine > 0)
                scrollLine--;
        }
    }

    /**
     * Page numbers wrap between 0 and 4. The cache and the scroll are reset so the new page is
     * wrapped and shown from its top.
     */
    private void changePage(int increment)
    {
        labels = null;
        menuIndex += increment;
        if(menuIndex > 4)
            menuIndex = 0;
        else
        if(menuIndex < 0)
            menuIndex = 4;
        scrollLine = 0;
    }

    // Draws the visible lines vertically centred in the box {x, y, width, height}, with scroll arrows.
    private void drawWrappedText(Graphics g, String lines[], int offset[], int lineHeight, int margin, int maxVisible, Sprite font, boolean align)
    {
        // offset[0] is the box x and offset[1] is its y.
        int area = offset[0];
        int x = offset[1];
        int y = lines.length;
        int height = 0;
        // height is the number of lines shown, which is the smaller of the line count and
        // maxVisible.
        height = y <= maxVisible ? y : maxVisible;
        y = 0;
        // The visible block is centred vertically in the box. For example, with 12 lines,
        // lineHeight 14, margin 3 and box height 244 (even case): 31 + (122 - 102 + 1) gives y=52.
        if(height % 2 == 1)
            y = x + ((offset[3] >> 1) - ((height - 1) * (lineHeight + margin) >> 1) - (lineHeight >> 1));
        else
            y = x + ((offset[3] >> 1) - (height * (lineHeight + margin) >> 1) + (margin >> 1));
        for(int j = scrollLine; j < scrollLine + height; j++)
        {
            // The anchors 17 and 20 have the values of Graphics HCENTER|TOP and LEFT|TOP.
            if(align)
                font.drawTextBox(g, lines[j].trim(), area, y, offset[2], offset[3], lineHeight, 17);
            else
                font.drawTextBox(g, lines[j].trim(), area, y, offset[2], offset[3], lineHeight, 20);
            if(j + 1 > lines.length)
                break;
            y += lineHeight + margin;
        }

        // The lower arrow appears when lines remain below the window, and the upper arrow when
        // scrollLine has scrolled past the first line.
        if(scrollLine + maxVisible < lines.length)
            smallFont.drawAnimFrame(g, 1, 4, 116, 285, 0, 0, 0);
        if(scrollLine > 0)
            smallFont.drawAnimFrame(g, 1, 4, 116, 284, 2, 0, 0);
    }

    /**
     * Draws a key diagram: key 2 at top centre, keys 4 and 6 below it, key 8 under those, and
     * then, under a second title, key 5 with two lines of text to its right.
     */
    public final void drawControls(Graphics g)
    {
        int i=0, k=0, l=0;
        drawBlackBackground(g);
        drawLogo(g);
        g.setColor(0xcccccc);
        drawCenteredLabel(g, messages[14], 2);
        String sTitle = messages[58];
        int titleWidth = smallFont.stringWidth(sTitle);
        int x = 240 - titleWidth >> 1;
        smallFont.drawString(g, sTitle, x, 34);
        g.drawLine(x, 49, x + titleWidth, 49);
        // drawKeyButton returns the y of its description. Adding 22 places the next row of keys
        // below that text.
        int y0 = drawKeyButton(g, "2", 109, 62, messages[53]);
        y0 += 22;

        drawKeyButton(g, "4", 65, y0, messages[54]);
        int y2 = drawKeyButton(g, "6", 153, y0, messages[55]);
        y2 += 22;
        y2 = drawKeyButton(g, "8", 109, y2, messages[56]);

        y2 += 22 + 14;
        sTitle = messages[59];
        x = 240 - (titleWidth = smallFont.stringWidth(sTitle)) >> 1;
        smallFont.drawString(g, sTitle, x, y2);
        y2 += 14;
        g.drawLine(x, y2 + 1, x + titleWidth, y2 + 1);

        y2 += 17;
        titleWidth = smallFont.stringWidth(messages[60]);
        k = smallFont.stringWidth(messages[61]);
        if(titleWidth > k) {
            k = titleWidth;
        }
        // Centres the 5 key together with the wider of the two text lines within 218 px.
        x = (218 - k >> 1) - 3;
        drawKeyButton(g, "5", x, y2, null);
        x += 25;
        // Net -4 moves the first text line up from the key's top edge.
        y2 += 11 - 14 - 1;
        smallFont.drawString(g, messages[60], x, y2);
        y2 += 17;
        smallFont.drawString(g, messages[61], x, y2);

        drawSoftKeyLabels(g, 40, 35);
    }

    /**
     * Draws a 22 px square with a grey outer ring and centres the label inside it. The -7 is half
     * of the 14 px line height. Returns the y of the description line, or y unchanged when
     * description is null.
     */
    private int drawKeyButton(Graphics g, String label, int x, int y, String description) {
        int keySize = 22;
        g.setColor(0x888888);
        g.drawRect(x - 1, y - 1, keySize + 2, keySize + 2);
        g.setColor(0xcccccc);
        g.drawRect(x, y, keySize, keySize);
        smallFont.drawString(g, label, x + (keySize >> 1) - (smallFont.stringWidth(label) >> 1), y + (keySize >> 1) - 7);
        if (description != null) {
            y += 25;
            smallFont.drawString(g, description, x + (keySize >> 1) - (smallFont.stringWidth(description) >> 1), y);
        }
        return y;
    }

    private void handleBackKey()
    {
        // Code 19 returns to screen 22 with menuIndex 1.
        if(keyCode == 19)
        {
            changeScreen(22);
            menuIndex = 1;
        }
    }
    public static boolean started = false;
    private boolean suspended = false;
    private static boolean loadedOnce;
    public int bonus = 0;
    public boolean finalCleared = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public static int stageScore;
    public static int stageBonus;
    public static int stageMoves;
    public static int stageLevel;
    public int waitTicks = 0;

	/*
	 * Draws several game screens on a Canvas and handles their keys: a money summary, a bar graph of
	 * the last 20 offers, a text info page, multi-tap name entry with a keep-or-change confirmation,
	 * and a loading screen that spreads resource loading over several frames. Each screen pairs a draw
	 * method with a key handler. The handler reads the shared static keyCode and switches screens with
	 * changeScreen. The draw methods set repaintNeeded so that the next frame draws again. Name entry runs
	 * through typeKey, commitPendingChar and handleNameKeys, which then save through persistState and
	 * start play through startGame. persistState keeps one record holding the flags, round values,
	 * amounts, name and total.
	 */
	public static int lastKeyCode = 0;
	public static final String[] DOMS =
	{
		"PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID",
		"PHILIPPE", "PASCAL", "JEROME", "FLORENCE", "ALEXANDRA", "AMADOU",
		"CHRISTOPHE", "FRED"
	};
	private int frameStep = 1;
	private static int alphaLevel = 128;
	private static int offsetStep = 0;
	private int animFrame = 0;
	private int animDelay = 0;
	private static int cursorRow = 0;
	private static int cursorCol = 0;
	public int toggleIndex = 0;
	public int choiceIndex = 0;
	public boolean confirmMode = false;
	public boolean nameFull = false;
	public char pendingChar = ' ';
	/**
	 * Name typed so far, without the character still being cycled; typeKey and commitPendingChar
	 * stop it at 9 characters.
	 */
	public static String enteredName;
	public int keyCharCount = 0;
	public int keyCharIndex = 0;
	public int typedCount = 0;
	/**
	 * Key whose character is still pending, or -1 when nothing is pending; deletion and commit
	 * both test this.
	 */
	public int lastKeyPressed = -1;
	private RecordStore rms = null;
	private static int nameLength;
	public boolean didIStart = false;
	public int timerLimit = 150;
	public static int activeSlot;

	/**
	 * Lays out the summary top to bottom at fixed y positions, each line centred on the 240-pixel
	 * width: a header, the total, then four label and amount pairs from bestNoDeal to worstWithDeal.
	 */
	private void drawStatsScreen(Graphics graphics)
	{
		drawBlackBackground(graphics);
		int column = 0;
		int row = 0;
		int offset = 0;
		int step = 0;
		int count = 0;
		int[] amounts =
		{
			bestNoDeal, worstNoDeal, bestWithDeal, worstWithDeal
		};
		Object item = null;
		drawLogo(graphics);
		String title = messages[4];
		int lineIndex = 0;
		drawSelectionBrackets(graphics, 1, 64, 2, 176);
		advanceAnim(5);
		drawCenteredLabel(graphics, title, 2);
		String header = new StringBuffer().append(messages[24]).append(" ").append(messages[25]).append(" ").append(messages[32])
				.toString();
		int headerWidth = smallFont.stringWidth(header);
		// The shift binds after the subtraction, so x is (240 - width) / 2. For example, a
		// 100-pixel header starts at x 70.
		smallFont.drawString(graphics, header, 240 - headerWidth >> 1, 35);
		String pounds = formatGroupedNumber(new StringBuffer().append("\u00a3 ").append(elapsedTime).toString());
		String totalText;
		// Pads the cents to two digits: cents 5 gives "£ 12,05" and 42 gives "£ 12,42".
		if (cents <= 9)
		{
			totalText = new StringBuffer().append(pounds).append(",0").append(cents).toString();
		}
		else
		{
			totalText = new StringBuffer().append(pounds).append(",").append(cents).toString();
		}
		int totalWidth = moneyFont.stringWidth(totalText);
		moneyFont.drawString(graphics, totalText, 240 - totalWidth >> 1, 58);
		String firstTemplate;
		String firstPartial;
		String firstLabel = replaceText(firstPartial = replaceText(firstTemplate = messages[26], "%S", messages[24]), "%N", messages[33]);
		int firstLabelWidth = smallFont.stringWidth(firstLabel);
		smallFont.drawString(graphics, firstLabel, 240 - firstLabelWidth >> 1, 84);
		// Values under 100 print with a P suffix, e.g. 50 gives "50P". Larger values print in
		// whole pounds, e.g. 2550 gives "£ 25", dropping the remainder.
		String firstAmount = bestNoDeal < 100 ? new StringBuffer().append("").append(bestNoDeal).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(bestNoDeal / 100).toString();
		int firstAmountWidth = moneyFontAlt.stringWidth(firstAmount);
		moneyFontAlt.drawString(graphics, formatGroupedNumber(firstAmount), 240 - firstAmountWidth >> 1, 107);
		String secondTemplate;
		String secondPartial;
		String secondLabel = replaceText(secondPartial = replaceText(secondTemplate = messages[27], "%S", messages[24]), "%N", messages[33]);
		int secondLabelWidth = smallFont.stringWidth(secondLabel);
		smallFont.drawString(graphics, secondLabel, 240 - secondLabelWidth >> 1, 133);
		String secondAmount = worstNoDeal < 100 ? new StringBuffer().append("").append(worstNoDeal).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(worstNoDeal / 100).toString();
		int secondAmountWidth = moneyFontAlt.stringWidth(secondAmount);
		moneyFontAlt.drawString(graphics, formatGroupedNumber(secondAmount), 240 - secondAmountWidth >> 1, 156);
		String thirdLabel = new StringBuffer().append(messages[28]).append(" : ").append(messages[31]).toString();
		int thirdLabelWidth = smallFont.stringWidth(thirdLabel);
		smallFont.drawString(graphics, thirdLabel, 240 - thirdLabelWidth >> 1, 182);
		String thirdAmount = bestWithDeal < 100 ? new StringBuffer().append("").append(bestWithDeal).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(bestWithDeal / 100).toString();
		int thirdAmountWidth = moneyFontSmall.stringWidth(thirdAmount);
		moneyFontSmall.drawString(graphics, formatGroupedNumber(thirdAmount), 240 - thirdAmountWidth >> 1, 205);
		String fourthLabel = new StringBuffer().append(messages[28]).append(" : ").append(messages[30]).toString();
		int fourthLabelWidth = smallFont.stringWidth(fourthLabel);
		smallFont.drawString(graphics, fourthLabel, 240 - fourthLabelWidth >> 1, 231);
		String fourthAmount = worstWithDeal < 100 ? new StringBuffer().append("").append(worstWithDeal).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(worstWithDeal / 100).toString();
		int fourthAmountWidth = moneyFontSmall.stringWidth(fourthAmount);
		moneyFontSmall.drawString(graphics, formatGroupedNumber(fourthAmount), 240 - fourthAmountWidth >> 1, 254);
		// Mode 0 shows soft-key labels. In any other mode the prompt blinks: the post-increment
		// draws it while animTick is 0 to 4, hides it for 5 to 10, and resets at 11, giving 5
		// frames shown and 6 hidden.
		if (pendingAction == 0)
		{
			drawSoftKeyLabels(graphics, 40, 35);
		}
		else if (animTick++ < 5)
		{
			// blinking prompt
			String prompt = messages[162];
			smallFont.drawString(graphics, prompt, 240 - smallFont.stringWidth(prompt) >> 1, 284);
		}
		else if (animTick > 10)
		{
			animTick = 0;
		}
		// Always requested, so the blink keeps advancing without key input.
		repaintNeeded = true;
	}

	/**
	 * In both modes the four navigation codes flip toggleIndex between 0 and 1. Code 19 leaves
	 * only in mode 0. Codes 6 and 17 leave only in other modes, which also reset loadStep and
	 * screenMode before state 19.
	 */
	private void handleStatsKeys()
	{
		if (pendingAction == 0)
		{
			if (keyCode == 19)
			{
				changeScreen(7);
				toggleIndex = 0;
				return;
			}
			if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16)
			{
				if (toggleIndex == 0)
				{
					toggleIndex = 1;
				}
				else
				{
					toggleIndex = 0;
				}
				repaintNeeded = true;
				return;
			}
		}
		else
		{
			if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16)
			{
				if (toggleIndex == 0)
				{
					toggleIndex = 1;
				}
				else
				{
					toggleIndex = 0;
				}
				repaintNeeded = true;
				return;
			}
			if (keyCode == 6 || keyCode == 17)
			{
				animTimer = 0;
				pendingAction = 0;
				changeScreen(19);
				toggleIndex = 0;
				repaintNeeded = true;
			}
		}
	}

	/**
	 * Plots the offer history as bars whose height is the value divided by 5714. Each level step
	 * on the axis is 35 pixels, labelled in 200k steps, so a value of 200000 rises 35 pixels, one
	 * label step.
	 */
	private void drawOfferGraph(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 300);
		drawLogo(graphics);
		graphics.setColor(15589055);
		graphics.drawRect(58, 71, 169, 186);
		graphics.setColor(9402185);
		graphics.drawRect(59, 72, 167, 184);
		int barCount = 0;
		// Counts the trailing non-zero entries down from 20. If only the last three are filled,
		// firstIndex ends at 17 and three bars are drawn.
		int firstIndex = 20;
		// the filled entries sit at the end of the history
		for (int index = 19; index >= 0 && barHistory[index] != 0; index--)
		{
			firstIndex--;
		}
		int column = 0;
		// Bars are packed from column 0 at firstIndex. Each column is 8 pixels wide with three
		// 1-pixel lines at offsets 1 to 3, so the twentieth bar ends at x 220, inside the frame.
		for (int index = firstIndex; index < 20; index++)
		{
			if (barHistory[index] != 0)
			{
				graphics.setColor(index != 19 ? 13400576 : 13374464);
				// The newest entry, index 19, uses a second colour pair so it stands out.
				graphics.drawLine(65 + (column * 8 + 1), 255 - barHistory[index] / 5714, 65 + (column * 8 + 1), 255);
				graphics.drawLine(65 + (column * 8 + 2), 255 - barHistory[index] / 5714, 65 + (column * 8 + 2), 255);
				graphics.setColor(index != 19 ? 16759895 : 16738135);
				graphics.drawLine(65 + (column * 8 + 3), 255 - barHistory[index] / 5714, 65 + (column * 8 + 3), 255);
			}
			column++;
		}
		if (barHistory[19] != 0)
		{
			// The marker sits over the newest bar, and half of bounceOffset moves it up or down.
			drawMarker(graphics, 255 - barHistory[19] / 5714 + animOffset / 2, firstIndex);
		}
		// Levels 0 to 5 are labelled 0 to 1000k, 35 pixels apart from the baseline at 255. Level 6
		// draws only the pound sign at the top.
		for (int level = 0; level <= 6; level++)
		{
			if (level == 0)
			{
				smallFont.drawTextBox(graphics, new StringBuffer().append(200 * level).append(" k").toString(), 0, 255 - level * 35 - 7, 60,
						0, 14, 17);
			}
			else if (level != 6)
			{
				smallFont.drawTextBox(graphics, new StringBuffer().append(200 * level).append("k").toString(), 0, 255 - level * 35 - 7, 60, 0,
						14, 17);
			}
			else
			{
				smallFont.drawTextBox(graphics, "\u00a3", 0, 52, 60, 0, 14, 17);
			}
		}
		String title = messages[174];
		int titleWidth = digitFont.stringWidth(title);
		drawSelectionBrackets(graphics, 1, 15, 2, 225);
		advanceAnim(5);
		digitFont.drawString(graphics, title, 240 - titleWidth >> 1, 2);
		String subtitle = messages[173];
		int subtitleWidth = digitFont.stringWidth(subtitle);
		digitFont.drawString(graphics, subtitle, 240 - subtitleWidth >> 1, 26);
		String caption = new StringBuffer().append("20 ").append(messages[175]).append(" ").append(messages[176]).toString();
		int captionWidth = smallFont.stringWidth(caption);
		// Centred within the 165-pixel graph area that starts at x 60, not across the full screen.
		smallFont.drawString(graphics, caption, (165 - captionWidth >> 1) + 60, 261);
		if (pendingAction == 0)
		{
			drawSoftKeyLabels(graphics, 40, 35);
		}
		else if (animTick++ < 5)
		{
			String prompt = messages[162];
			smallFont.drawString(graphics, prompt, 240 - smallFont.stringWidth(prompt) >> 1, 284);
		}
		else if (animTick > 10)
		{
			animTick = 0;
		}
		repaintNeeded = true;
	}

	// small downward triangle above the latest bar
	private void drawMarker(Graphics graphics, int y, int firstIndex)
	{
		// The column is the last one filled, matching where drawOfferGraph put the newest bar. The
		// three rows (5, 3 and 1 pixels) end 4 pixels above y.
		int column = 19 - firstIndex;
		int top = y - 6;
		graphics.drawLine(65 + column * 8, top, 65 + column * 8 + 4, top);
		graphics.drawLine(65 + column * 8 + 1, top + 1, 65 + column * 8 + 3, top + 1);
		graphics.drawLine(65 + column * 8 + 2, top + 2, 65 + column * 8 + 2, top + 2);
	}

	/**
	 * Drops the oldest entry and appends lastOffer as the newest, then passes the updated history
	 * to accessRecords(true).
	 */
	private void pushOfferHistory()
	{
		int[] shifted = new int[barHistory.length];
		System.arraycopy(barHistory, 1, shifted, 0, shifted.length - 1);
		// Values of 100 or more are stored divided by 100, e.g. 25000 becomes 250; smaller values
		// are kept as they are.
		if (saveSlot >= 100)
		{
			shifted[shifted.length - 1] = saveSlot / 100;
		}
		else
		{
			shifted[shifted.length - 1] = saveSlot;
		}
		// Copies into the existing array rather than replacing it, so every holder of barHistory
		// sees the new values.
		System.arraycopy(shifted, 0, barHistory, 0, barHistory.length);
		accessRecords(true);
	}

	public final void drawInfoScreen(Graphics graphics)
	{
		drawBlackBackground(graphics);
		drawTextLines(graphics, smallFont.wrapText(messages[20], 240), 14, 3, smallFont, false);
		drawSoftKeyLabels(graphics, 41, 42);
	}

	/**
	 * Code 18 only sets muted. Code 19 goes back: to state 20 if returnToGame is set, else to
	 * state 9 from mode 6, else to state 7.
	 */
	private void handleInfoKeys()
	{
		if (keyCode == 18)
		{
			muted = true;
			repaintNeeded = true;
			return;
		}
		if (keyCode == 19)
		{
			if (bonusReady)
			{
				changeScreen(20);
				return;
			}
			// screenMode is assigned again after changeScreen(9) so that it reads 6 on return.
			if (pendingAction == 6)
			{
				changeScreen(9);
				pendingAction = 6;
				repaintNeeded = true;
				return;
			}
			changeScreen(7);
			repaintNeeded = true;
		}
	}

	/**
	 * The first frame after fullRedraw draws everything and clears the flag. Later frames repaint
	 * only the parts that change: the name row and soft-key strip during entry, or the option box
	 * during confirmation.
	 */
	private void drawNameEntry(Graphics graphics)
	{
		int lineWidth = 0;
		Object item = null;
		if (redrawAll)
		{
			drawBlackBackground(graphics);
			drawLogo(graphics);
			String title = messages[confirmMode ? 46 : 43];
			smallFont.drawString(graphics, title, 120 - (smallFont.stringWidth(title) >> 1), 119);
			String subtitle = messages[confirmMode ? 47 : 44];
			int subtitleWidth = smallFont.stringWidth(subtitle);
			smallFont.drawString(graphics, subtitle, 120 - (subtitleWidth >> 1), 140);
		}
		int lineTop = 0;
		if (!confirmMode)
		{
			int nameWidth = smallFont.stringWidth(enteredName);
			int nameX = 120 - (nameWidth >> 1);
			// Each clip limits the background repaint to one strip, first the name row from y 159
			// and then the bottom 17 pixels. The clip is then restored to the full 240 by 300
			// screen.
			if (!redrawAll)
			{
				graphics.setClip(0, 159, 300, 19);
				drawBlackBackground(graphics);
				drawLogo(graphics);
				graphics.setClip(0, 0, 240, 300);
				graphics.setClip(0, 283, 240, 17);
				drawBlackBackground(graphics);
				drawLogo(graphics);
				// The soft-key label changes once more than two characters have been committed,
				// which is also when handleNameKeys accepts the name.
				drawSoftKeyLabels(graphics, typedCount > 2 ? 34 : 40, 35);
				graphics.setClip(0, 0, 240, 300);
			}
			graphics.setColor(255, 255, 255);
			if (enteredName.length() > 0)
			{
				smallFont.drawString(graphics, enteredName, nameX, 159);
			}
			if (!nameFull)
			{
				// character still being cycled, underlined
				smallFont.drawString(graphics, new StringBuffer().append("").append(pendingChar).toString(), nameX + nameWidth, 159);
				graphics.drawLine(nameX + nameWidth, 175, nameX + nameWidth + smallFont.stringWidth(new StringBuffer().append("").append(pendingChar).toString()),
						175);
			}
		}
		else
		{
			// The two confirm options sit 20 pixels apart from y 193 inside the cleared 120 by 40
			// box, and brackets mark the one at choiceIndex.
			int optionY = 193;
			int optionCount = 0;
			graphics.setClip(60, 193, 120, 40);
			drawBlackBackground(graphics);
			drawLogo(graphics);
			graphics.setClip(0, 0, 240, 300);
			for (int option = 0; option < 2; option++)
			{
				int optionWidth = smallFont.stringWidth(messages[optionKeys[option]]);
				smallFont.drawString(graphics, messages[optionKeys[option]], 120 - (optionWidth >> 1), optionY);
				if (choiceIndex == option)
				{
					drawSelectionBrackets(graphics, 0, (240 - optionWidth >> 1) - 16, optionY, (240 + optionWidth >> 1) + 16);
				}
				optionY += 20;
			}
			advanceAnim(5);
		}
		if (redrawAll)
		{
			if (!confirmMode)
			{
				String hint = new StringBuffer().append("3 - 9 ").append(messages[45]).toString();
				int hintWidth = smallFont.stringWidth(hint);
				graphics.drawLine(120 - (hintWidth >> 1), 232, 120 + (hintWidth >> 1), 232);
				// the hint is split in two lines at its last comma
				int commaIndex = hint.lastIndexOf(44);
				String firstLine = hint.substring(0, commaIndex + 1);
				smallFont.drawString(graphics, firstLine, 120 - (smallFont.stringWidth(firstLine) >> 1), 235);
				// commaIndex + 2 skips the comma and the single character after it.
				String secondLine = hint.substring(commaIndex + 2, hint.length());
				smallFont.drawString(graphics, secondLine, 120 - (smallFont.stringWidth(secondLine) >> 1), 252);
				drawSoftKeyLabels(graphics, typedCount > 2 ? 34 : 40, 35);
			}
			else
			{
				// Any saved name shorter than three characters is replaced before it is shown in
				// quotes.
				if (playerName.length() < 3)
				{
					playerName = "XZY";
				}
				smallFont.drawString(graphics, new StringBuffer().append("''").append(playerName).append("''").toString(),
						120 - (smallFont.stringWidth(new StringBuffer().append("''").append(playerName).append("''").toString()) >> 1), 159);
				drawSoftKeyLabels(graphics, 34, 35);
			}
			redrawAll = false;
		}
		repaintNeeded = true;
	}

	// accepts the cycled character once the key has been left alone for a second
	private void commitPendingChar()
	{
		// Runs only while a character is pending, after one second without a press, and while the
		// name is below 9 characters. Once typedCount passes 8 the name is marked full.
		if (lastKeyPressed > -1 && System.currentTimeMillis() - lastKeyTime > 1000L && enteredName.length() != 9)
		{
			keyCharIndex = 0;
			keyCharCount = 0;
			enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
			pendingChar = ' ';
			typedCount++;
			lastKeyPressed = -1;
			if (typedCount > 8)
			{
				nameFull = true;
			}
			lastKeyTime = -1L;
			repaintNeeded = true;
		}
	}

	/**
	 * Without confirmation, code 12 deletes, code 19 abandons, code 18 accepts and other codes
	 * type. In confirmation mode, the select codes choose, code 19 backs out and four codes toggle
	 * the choice.
	 */
	private void handleNameKeys()
	{
		repaintNeeded = true;
		if (!confirmMode)
		{
			if (keyCode == 12)
			{
				if (enteredName.length() > 0)
				{
					nameFull = false;
					// A pending character is discarded first; only when nothing is pending is a
					// committed character removed, so each press removes one.
					if (lastKeyPressed == -1)
					{
						enteredName = enteredName.substring(0, enteredName.length() - 1);
						typedCount--;
					}
					lastKeyPressed = -1;
					pendingChar = ' ';
					keyCharIndex = 0;
					keyCharCount = 0;
					return;
				}
			}
			else
			{
				if (keyCode != 18)
				{
					// Abandoning restores the saved name. If a save exists the keep-or-change
					// choice follows; otherwise it goes to state 7.
					if (keyCode == 19)
					{
						setTimeoutTicks(3);
						enteredName = playerName;
						keyCharIndex = 0;
						keyCharCount = 0;
						pendingChar = ' ';
						typedCount = 0;
						lastKeyPressed = -1;
						nameFull = false;
						if (hasSavedName)
						{
							confirmMode = true;
							redrawAll = true;
							return;
						}
						changeScreen(7);
						return;
					}
					typeKey(keyCode);
					return;
				}
				// The length excludes the pending character, so "AB" with a pending "C" is still
				// refused; with three or more committed, the pending one is added before saving.
				if (enteredName.length() > 2)
				{
					if (lastKeyPressed != -1)
					{
						keyCharIndex = 0;
						keyCharCount = 0;
						enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
					}
					pendingChar = ' ';
					hasSavedName = true;
					persistState(true);
					if (episodeMode)
					{
						startGame();
						return;
					}
					releaseGameResources();
					changeScreen(16);
					return;
				}
			}
		}
		else
		{
			// Option 0 keeps the saved name, saves and continues. Option 1 clears the name and
			// returns to typing with a full redraw.
			if (keyCode == 18 || keyCode == 17 || keyCode == 6)
			{
				if (choiceIndex == 0)
				{
					hasSavedName = true;
					enteredName = playerName;
					persistState(true);
					if (episodeMode)
					{
						startGame();
						return;
					}
					releaseGameResources();
					changeScreen(16);
					return;
				}
				setTimeoutTicks(3);
				enteredName = "";
				confirmMode = false;
				nameFull = false;
				redrawAll = true;
				return;
			}
			if (keyCode == 19)
			{
				changeScreen(7);
				return;
			}
			// With two options, any of these four codes flips the choice.
			if (keyCode == 13 || keyCode == 14 || keyCode == 3 || keyCode == 9)
			{
				if (choiceIndex == 0)
				{
					choiceIndex = 1;
					return;
				}
				choiceIndex = 0;
			}
		}
	}

	// multi-tap text entry: repeated presses of one key cycle through its characters
	public final void typeKey(int key)
	{
		// Once the name holds 9 characters, further presses are ignored until a deletion clears
		// nameFull.
		if (nameFull)
		{
			return;
		}
		// Pressing a different key commits the pending character at once rather than waiting for
		// the one-second timeout.
		if (lastKeyPressed != key && lastKeyPressed > -1 && key >= 1 && key <= 10)
		{
			keyCharCount = 0;
			enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
			typedCount++;
			keyCharIndex = 0;
			lastKeyTime = -1L;
		}
		// Checked after the possible commit above, so the commit that reaches 9 characters also
		// marks the name full.
		if (enteredName.length() >= 9)
		{
			lastKeyPressed = -1;
			nameFull = true;
			return;
		}
		if (key >= 1 && key <= 10)
		{
			lastKeyPressed = key;
			lastKeyTime = System.currentTimeMillis();
			// The count is taken from the key's set when a new cycle starts; a commit or key
			// change resets it to 0.
			if (keyCharCount == 0)
			{
				keyCharCount = menuContent[key - 1].length;
				animTimer = 0;
			}
			// An index past this key's set falls back to its first character.
			try
			{
				pendingChar = menuContent[key - 1][keyCharIndex];
			}
			catch (Exception e)
			{
				pendingChar = menuContent[key - 1][0];
			}
			keyCharIndex++;
			// Wraps the cycle: on a key with three characters, successive presses give characters
			// 0, 1, 2, then 0 again.
			if (keyCharIndex >= keyCharCount)
			{
				keyCharIndex = 0;
			}
		}
	}

	/**
	 * Nulling these makes loadFonts and loadBoxFont reload them on next use, since both test for
	 * null.
	 */
	private void releaseGameResources()
	{
		logoImage = null;
		cursorFont = null;
		moneyFont = null;
		moneyFontAlt = null;
		moneyFontSmall = null;
		abSprite = null;
	}

	/**
	 * Only the first call clears all 40 entries of the three box arrays to -1 and drops
	 * cachedLines; later calls keep them and use mode 1.
	 */
	private void startGame()
	{
		if (didIStart)
		{
			difficulty = 1;
		}
		else
		{
			difficulty = 2;
			for (int index = 0; index < 40; index++)
			{
				effectX[index] = -1;
				effectY[index] = -1;
				effectFrame[index] = -1;
			}
			didIStart = true;
			wrappedLines = null;
		}
		changeScreen(8);
	}

	/**
	 * Runs one step per frame. A negative loadDelay holds for that many frames, step 1 only waits,
	 * step 2 loads the fonts, and step 4 loads the remaining font and picks the next screen.
	 */
	private void drawLoading(Graphics graphics)
	{
		drawBlackBackground(graphics);
		smallFont.drawTextBox(graphics, messages[49], 0, 259, 240, 0, 14, 3);
		drawSoftKeyLabels(graphics, 40, 40);
		// The post-increment counts a negative delay up towards zero, one frame at a time.
		if (loadDelay++ < 0)
		{
			repaintNeeded = true;
			return;
		}
		animTimer++;
		if (animTimer < 2)
		{
			repaintNeeded = true;
			return;
		}
		if (animTimer == 2)
		{
			loadFonts();
		}
		else if (animTimer == 4)
		{
			loadPackedResource("/ep");
			boardSprite = loadFont(0, 0, null);
			unloadPackedResource();
			if (episodeMode)
			{
				if (canSave)
				{
					int playedCount = 0;
					for (int round = 0; round < 20; round++)
					{
						if (board[round] != 0)
						{
							playedCount++;
						}
					}
					// With all 20 rounds played and completion not yet recorded, mode 8 is chosen
					// and the time is stored; otherwise play resumes in mode 1.
					if (playedCount == 20 && bonus != 20)
					{
						bonus = playedCount;
						lastKeyTime = System.currentTimeMillis();
						difficulty = 8;
						finished = true;
					}
					else
					{
						difficulty = 1;
					}
				}
				else
				{
					difficulty = 1;
				}
				changeScreen(8);
				startRound();
			}
			else
			{
				changeScreen(7);
			}
		}
		// Reached on every frame from step 2 onwards, not only on the final step.
		firstFrame = false;
		introShown = true;
		repaintNeeded = true;
	}

	/**
	 * Each font group is loaded between loadPackedResource and unloadPackedResource for its file. moneyFont
	 * guards the whole first group, and the menu font has its own null check.
	 */
	private void loadFonts()
	{
		if (moneyFont == null)
		{
			loadPackedResource("/sf");
			moneyFont = loadFont(0, 0, "\u00a30123456789,P.");
			moneyFontAlt = loadFont(1, 0, "\u00a30123456789,P.");
			moneyFontSmall = loadFont(2, 0, "\u00a30123456789,P.");
			unloadPackedResource();
			loadPackedResource("/igms");
			digitFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
			unloadPackedResource();
			loadPackedResource("/igp");
			cursorFont = loadFont(0, 0, null);
			unloadPackedResource();
		}
		if (boardLayer == null)
		{
			loadResources();
		}
	}

	/**
	 * Loads the base fonts first because the box font is loaded only alongside them.
	 */
	private void loadBoxFont()
	{
		if (abSprite == null)
		{
			loadFonts();
			loadPackedResource("/ab");
			abSprite = loadFont(0, 0, null);
			unloadPackedResource();
		}
	}

	// Record layout: two flags, 20 round values, four amounts, cents, name length,
	// total length, name padded to 9 bytes, total as text.
	private void persistState(boolean save)
	{
		// The store keeps one record: a save overwrites the first record or adds one if none
		// exists. A load reads the first record and leaves the fields unchanged when there is
		// none.
		try
		{
			rms = RecordStore.openRecordStore("DOND", true);
			RecordEnumeration enumeration = rms.enumerateRecords(null, null, false);
			if (save)
			{
				int length = new StringBuffer().append("").append(elapsedTime).toString().length();
				playerName = enteredName;
				nameLength = playerName.length();
				// The reader below advances 8 bytes per int and 2 per short. The fixed part is
				// therefore 2 flags, 24 ints of 8 bytes, 3 shorts and a 9-byte name, which is 209
				// bytes, followed by the total as text.
				byte[] bs = new byte[209 + length];
				int offset = 0;
				offset++;
				bs[0] = hasSavedName ? (byte) 1 : (byte) 0;
				offset++;
				bs[1] = cursorShown ? (byte) 1 : (byte) 0;
				for (int round = 0; round < 20; round++)
				{
					offset = writeInt(bs, offset, board[round]);
				}
				// Each write returns the next offset, so the nesting writes bestNoDeal to worstWithDeal, cents,
				// name length and total length in that order, and then the name.
				int nameEnd = writeString(bs, writeShort(bs, writeShort(bs, writeShort(bs, writeInt(bs, writeInt(bs, writeInt(bs, writeInt(bs, offset, bestNoDeal), worstNoDeal), bestWithDeal), worstWithDeal), cents), nameLength), length), playerName);
				// Pads a shorter name so that the total always starts at byte 209; a 3-character
				// name leaves 6 empty bytes.
				if (nameLength != 9)
				{
					nameEnd += 9 - nameLength;
				}
				writeString(bs, nameEnd, new StringBuffer().append("").append(elapsedTime).toString());
				if (enumeration.hasNextElement())
				{
					int nextRecordId = enumeration.nextRecordId();
					rms.setRecord(nextRecordId, bs, 0, bs.length);
				}
				else
				{
					rms.addRecord(bs, 0, bs.length);
				}
			}
			else if (enumeration.hasNextElement())
			{
				// Reads the fields back in write order with matching offsets. The name length and
				// total length come from the stored shorts.
				int offset = 0;
				int nextRecordId = enumeration.nextRecordId();
				byte[] record = rms.getRecord(nextRecordId);
				offset++;
				hasSavedName = record[0] != 0;
				offset++;
				cursorShown = record[1] != 0;
				for (int round = 0; round < 20; round++)
				{
					board[round] = readInt(record, offset);
					offset += 8;
				}
				bestNoDeal = readInt(record, offset);
				offset += 8;
				worstNoDeal = readInt(record, offset);
				offset += 8;
				bestWithDeal = readInt(record, offset);
				offset += 8;
				worstWithDeal = readInt(record, offset);
				offset += 8;
				cents = readShort(record, offset);
				offset += 2;
				nameLength = readShort(record, offset);
				offset += 2;
				int totalLength = readShort(record, offset);
				offset += 2;
				// The fixed 9-byte skip mirrors the padding on save, whatever the stored name
				// length.
				enteredName = playerName = readString(record, offset, nameLength);
				offset += 9;
				elapsedTime = Long.parseLong(readString(record, offset, totalLength));
			}
			enumeration.destroy();
		}
		catch (Exception e)
		{
		}
		// Runs after both load and save, including after a caught exception, so the store is
		// always closed and rms cleared.
		try
		{
			if (rms != null)
			{
				rms.closeRecordStore();
				rms = null;
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/*
	 * Runs a quiz game on a 4 by 5 prize board. The static `difficulty` value selects the state:
	 * `paintState` draws that state and `updateState` handles the last key in `keyCode`. The loading
	 * state builds the level's questions over several frames. The board cursor lives in the shared
	 * statics `column`, `curCol` and `curLevel`, and `recordScore` files a result into the 20-cell
	 * `board` before moving that cursor on. Score history is saved to a record store as 20
	 * little-endian eight-byte entries, through the byte helpers and `accessRecords`.
	 */
    public boolean isLosing = false;

    private int flipCount = 0;
    public String[][][] answerLines;
    public int[] questionIndexes;
    public int[] answerIndexes;
    public int[] correctAnswers;
    /**
     * One encoded string index per question of the level; see loading step 4.
     */
    public int[] cellKinds;
    public boolean active = true;
    public boolean bonusRound = false;
    public boolean introActive = false;
    public boolean gameWon = false;
    private static int charPos;

    /**
     * Moves the board cursor to the next cell of the row that has no prize yet,
     * or to the first cell of the next row once the whole row is done.
     */
    private void moveCursor(int j, int i) {
		// This test reduces to i == 4, so the search wraps within the row. For example, j = 1, i =
		// 4 gives 10 > 9, so i becomes 0; otherwise i moves to the next cell.
		if ((i + j * 5 + 1) > ((j * 5) + 4))
			i = 0;
		else {
			i = i + 1;
		}

		// An empty cell ends the search. For j = 2, i = 3, `curLevel` becomes 14.
		if (board[i + j * 5] == 0) {
			curLevel = j * 5 + i + 1;
			curCol = i;
			column = j;
			return;
		} else {
			// `column` and `curCol` stay unchanged during the search, so coming back to them means
			// every cell in the row has a prize. The last row pins the cursor on cell 20; any
			// other row sends it to the first cell of the next row, for example j = 1 gives
			// `curLevel` 11.
			if ((column == j) && (curCol == i)) {
				if (j == 3) {
					curLevel = 20;
					curCol = 4;
					column = 3;
					return;

				} else {
					curLevel = (1 + j) * 5 + 1;
					curCol = 0;
					column = j + 1;
					return;
				}

			} else {
				// Each call moves one cell around the row until one of the cases above returns.
				moveCursor(j, i);
			}
		}
	}

    public final void recordScore() {
		if (episodeMode) {
			// Stores the whole-unit part of `saveSlot`, and only if it reaches both the cell's
			// price and any amount already there. For example, `saveSlot` 12345 stores 123 when
			// the price is at most 123.
			if (((saveSlot / 100) >= prices[curLevel - 1] && (saveSlot / 100) >= board[curLevel - 1])) {
				board[curLevel - 1] = saveSlot / 100;
			}

			// The cursor moves only once this cell holds a prize, and not when `bonus` is 20.
			if ((board[curLevel - 1] != 0) && bonus != 20) {
				moveCursor(column, curCol);
			}
		}

		// For example, `saveSlot` 250 adds 2 and the remaining 50 is not counted. `saveSlot` 60
		// with `cents` at 70 gives 130, which carries: `cents` becomes 30 and 1 is added.
		if (saveSlot >= 100) {
			elapsedTime = elapsedTime + saveSlot / 100;
		} else {
			cents = cents + saveSlot;
			if (cents >= 100) {

				cents = cents - 100;

				elapsedTime = elapsedTime + (1L);

			}
		}

		if (dealAccepted) {

			// The first value sets both ends of the pair. Later values raise the high end or,
			// failing that, lower the low end.
			if ((worstWithDeal == 0) && worstWithDeal == 0) {
				bestWithDeal = saveSlot;
				worstWithDeal = saveSlot;

			} else {
				if (saveSlot > bestWithDeal) {
					bestWithDeal = saveSlot;
				} else {
					if (saveSlot < worstWithDeal) {
						worstWithDeal = saveSlot;
					}
				}
			}

		} else {

			if ((bestNoDeal == 0) && bestNoDeal == 0) {
				bestNoDeal = saveSlot;
				worstNoDeal = saveSlot;

			} else {
				if (saveSlot > bestNoDeal) {
					bestNoDeal = saveSlot;
				} else {
					if (saveSlot < worstNoDeal) {
						worstNoDeal = saveSlot;
					}
				}
			}

		}

		// Runs after all totals are updated, so the saved state includes this result.
		persistState(true);
	}

	// Writes the value into eight bytes, low byte first.
	public static final int writeInt(byte bytes[], int pos, int value) {
		bytes[pos++] = (byte) (value & 0xFF);
		bytes[pos++] = (byte) ((value >>> 8) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 16) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 24) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 32) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 40) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 48) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 56) & 0xFF);
		// Returns the position just after the written bytes, so calls can be chained as
		// `saveScores` does.
		return pos;
	}

	/**
	 * Writes the low 16 bits, low byte first, and returns `pos` + 2.
	 */
	public static final int writeShort(byte bytes[], int pos, int value) {
		bytes[pos++] = (byte) (value & 0xFF);
		bytes[pos++] = (byte) ((value >>> 8) & 0xFF);
		return pos;
	}

	/**
	 * Masking each byte with 0xFF stops negative bytes from sign-extending. The caller moves `pos`
	 * itself, eight per entry in `loadScores`.
	 */
	public static final int readInt(byte bytes[], int pos) {
		return (bytes[pos++] & 0xFF) | ((bytes[pos++] & 0xFF) << 8) | ((bytes[pos++] & 0xFF) << 16) |((bytes[pos++] & 0xFF) << 24) | ((bytes[pos++] & 0xFF) << 32) | ((bytes[pos++] & 0xFF) << 40) | ((bytes[pos++] & 0xFF) << 48) | ((bytes[pos] & 0xFF )<< 56);
	}

	public static final int readShort(byte bytes[], int pos) {
		return (bytes[pos++] & 0xFF) | ((bytes[pos] & 0xFF) << 8);
	}

	/**
	 * No length is written, so whoever reads it must pass the length to `readString`. The bytes
	 * come from `getBytes()` in the platform's default encoding.
	 */
	public static final int writeString(byte bytes[], int pos, String value) {
		byte sv[] = value.getBytes();
		for (int j = 0; j < value.length(); j++) {
			bytes[pos++] = sv[j];
		}
		return pos;
	}

	/**
	 * Decodes `len` bytes from `pos` with the default encoding, to match `writeString`.
	 */
	public static final String readString(byte bytes[], int pos, int len) {
		return new String(bytes, pos, len);
	}

    /**
     * Opens the store, creating it if it is absent, runs one save or load, then closes it and
     * clears the field. Exceptions from opening or closing are ignored. If the open fails, the
     * save or load step fails inside its own catch and changes nothing.
     */
    private void accessRecords(boolean save) {

        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception E) {
        }

        if (save) {
            saveScores();
        } else {
            loadScores();
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }  catch (Exception e) {
        }
    }

    private void saveScores() {

        try {
            // 160 bytes hold exactly the 20 eight-byte entries.
            byte data[] = new byte[40 << 2];
            int pos = 0;

            for (int j = 0; j < 20; j++) {
				pos = writeInt(data, pos, barHistory[j]);
			}

            // Record IDs start at 1, so the first save adds record 1 and later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}

        } catch (Exception e) {
        }
    }

    private void loadScores() {
        try {
            // With an empty store, `barHistory` keeps its current values.
            if (recordStore.getNumRecords() == 0) {
				return;
			}
			byte data[] = recordStore.getRecord(1);
			int pos = 0;
			for (int j = 0; j < 20; j++) {
				barHistory[j] = readInt(data, pos);
				pos += 8;
			}
           } catch (Exception E) {
        }
    }

    private void paintStageSprite(Graphics g) {

        drawBlackBackground(g);

        // The sprite is loaded on first use only. Each resource load here is bracketed by
        // `loadPackedResource` and `unloadPackedResource`, in that order.
        if (bgImage == null) {
			loadPackedResource("/gl");
			bgImage = loadFont(0, 0, null);
			unloadPackedResource();
		}

        bgImage.drawFrame(g, 0, 120, 150, 0, 0, 0);
    }

    private void paintBanner(Graphics g) {
        drawBlackBackground(g);

       // Draws nothing but the black background until `logoImage` has been set.
       if (logoImage != null) {
			g.drawImage(logoImage, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
		}
    }

    private void paintIntro(Graphics g) {
        drawBlackBackground(g);

       // Wraps once per visit and records in `lastKeyTime` when the page appeared.
       if (wrappedLines == null) {
			wrappedLines = smallFont.wrapText(messages[51], 240);

			lastKeyTime = System.currentTimeMillis();
		}

        drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    }

    /**
     * Draws the lines vertically centred around y = 150.
     */
    private void drawTextLines(Graphics g, String[] lines,   int textLineHeight,  int lineGap, Sprite font,  boolean alignLeft) {
        // Centres the block on y = 150. For example, 3 lines with spacings 14 and 3 start at 150 -
        // 17 - 7 = 126, and 4 lines start at 150 - 34 = 116.
        int y2 = 0;
    	if (lines.length % 2 == 1) {
			y2 = 150 - (((lines.length - 1) * (textLineHeight + lineGap)) >> 1) - (textLineHeight >> 1);
		} else {
			y2 = 150 - ((lines.length * (textLineHeight + lineGap)) >> 1);
		}

        for (int i = 0; i < lines.length; i++) {

		  // Screen 13 draws no text but still advances `y2`.
		  if (currentScreen != 13) {
				// On the winning end screen the first line is replaced by a two-frame sprite,
				// switched by `blinkCycle`.
				if ((currentScreen == 8) && (difficulty == 6) && gameWon && (i == 0)) {
					if (blinkCycle<5){
						cacheC.drawFrame(g, 0, 120, y2-5, 0, 0, 0);
					} else {
						cacheC.drawFrame(g, 1, 120, y2-5, 0, 0, 0);
					}
				} else {
					font.drawTextBox(g, lines[i], (alignLeft ? 4 : 0), y2, 240, 300, textLineHeight, (alignLeft ? (Graphics.TOP | Graphics.LEFT) : (Graphics.TOP | Graphics.HCENTER)));
				}
			}
			// Each line steps by 14 plus the second spacing; every caller shown passes 3, which
			// gives 17.
			y2 += (14 + lineGap);

		}
    }

    private void paintHelpPage(Graphics g) {

        drawBlackBackground(g);

    // Same caching as the intro page, with a different message.
    if (wrappedLines == null) {
			wrappedLines = smallFont.wrapText(messages[50], 240);
			lastKeyTime = System.currentTimeMillis();
		}

        drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    }

    private void paintTitle(Graphics g) {
        drawBlackBackground(g);

        smallFont.drawTextBox(g, messages[22], 0, 0, 240, 300, 14, 3);
        drawSoftKeyLabels(g, 41, 42);
    }

    private void paintPressStart(Graphics g) {
        // draw logo
    	  g.drawImage(logoImage, 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
        // draw press start text
    	  if (animTimer++ < 5) {

			if (blinkText == null) {
				blinkText = messages[48];
			}

			// Subtracting half the string width centres the text on x = 120.
			smallFont.drawString(g, blinkText, 120 - (smallFont.stringWidth(blinkText) >> 1), 230);

		} else if (animTimer > 10) {
			animTimer = 0;

		}

        drawSoftKeyLabels(g, 40, 40);

        toggleBlink();
        repaintNeeded = true;
    }

	private void toggleBlink() {
		// On screens 6 and 7 this flips `autoPlay` each call. Every switch from true to false also
		// clears `firstFrame` and calls `playMusic(3)`.
		if (((currentScreen == 7) || (currentScreen == 6)) && (currentPose != 3) && introShown) {
			if (autoPlay) {
				firstFrame = false;
				autoPlay = false;
				playMusic(3);
				return;
			} else {
				autoPlay = true;
			}

		}
	}

    /**
     * Paints the state.
	 */
    private void paintState(Graphics g) {

        switch (difficulty) {

        case 1 :
            paintBoard(g);
            break;

	        case 2 :
	            paintNameEntry(g);
	            break;
	        case 3 :
	            paintLevelInfo(g);
	            break;
            case 4 :
                paintLoading(g);
                break;

            case 5 :
                paintQuestion(g);
                break;
        	case 6 :
        		drawEndScreen(g);
        		break;
        	case 7 :
        		drawLoseScreen(g);
        		break;
        	case 8 :
        		drawTitleScreen(g);
        		break;

            default :
                break;
        }
    }

    /**
     * Updates the state.
     */
    private void updateState() {

    	// States 4 and 8 have no update here, because loading moves forward inside `paintLoading`.
    	switch (difficulty) {
        	case 1 :
                moveSelection();
                break;

	        case 2 :
	            updateNameEntry();
	            break;
            case 3 :
                updateLevelInfo();
                break;

	        case 5 :
	            onFirePressed();
	            break;
	        case 6 :
	            resetToMenu();
	            break;
	        case 7 :
	            onBackPressed();
	            break;

            default :
                break;
        }
    }

	private void paintNameEntry(Graphics g) {

		drawBlackBackground(g);
		drawLogo(g);

		// The first help line is wrapped only once; after that the page draws from the cache.
		if (wrappedLines == null) {
			wrappedLines = smallFont.wrapText(helpLines[0], 240);
		}

		drawTextLines(g, wrappedLines, 14, 3, smallFont, false);

		drawSoftKeyLabels(g, 36, 35);
	}

	private void updateNameEntry() {

		// Confirming goes to the board state and clears `helpLines` and the scroll offset.
		if ((keyCode == 18) || (keyCode == 17) || (keyCode == 6)) {
			difficulty = 1;

			repaintNeeded = true;

			helpLines = null;
			scrollLine = 0;
			return;
		} else if (keyCode == 19) {
			changeScreen(7);

			repaintNeeded = true;
			helpLines = null;
			scrollLine = 0;

		} else if ((keyCode == 9) || (keyCode == 14)) { // scroll down
			// Keeps a 16-line window in range. For example, 20 wrapped lines allow `scrollLine` up
			// to 4.
			if ((scrollLine + 16) < wrappedLines.length) {
				scrollLine = scrollLine + 1;
			}

			repaintNeeded = true;
		} else if ((keyCode == 3) || (keyCode == 13)) { // scroll up
			if (scrollLine > 0) {
				scrollLine = scrollLine - 1;
			}

			repaintNeeded = true;

		}

	}

    private void paintLevelInfo(Graphics g) {
		if (wrappedLines == null) {

			// `len` is the number of questions in the level, so for 5 questions the sentence
			// contains 4 and 5.
			final int len = answerTable[curLevel - 1].length;

			 wrappedLines= smallFont.wrapText(messages[199]+" " +(len-1)+" "+messages[200]+" "+len+" "+messages[201], 240);
		}

		drawBlackBackground(g);
		drawLogo(g);

		drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
		drawSoftKeyLabels(g, 36, 35);
	}

    private void updateLevelInfo() {

		if ((keyCode == 18) || (keyCode == 17) || (keyCode == 6)) {

			// Confirming starts loading; going back returns to the board.
			wrappedLines=null;
			difficulty = 4;
			repaintNeeded = true;
			return;
		} else if (keyCode == 19) {
			difficulty = 1;
			repaintNeeded = true;

		}

    }

	/**
	 * Loads the level's questions and resources over several frames,
	 * one step per call, while showing the progress bar.
	 */
	private void paintLoading(Graphics g) {

		drawBlackBackground(g);
		smallFont.drawTextBox(g, "CHARGEMENT...", 0, 259, 240, 0, 14, 3);
		paintProgressBar(g);
		repaintNeeded = true;

		// Each call runs one step and advances the counter, so steps 2 to 8 run once each in
		// order. Steps 0 and 1 and any later values do nothing. `loadPercent` is set to a
		// rising value, from 40 up to 100.
		switch (animTimer++) {
		case 2:

			wrappedLines = null;
			loadPercent = 40;
			releaseGameResources();

			// The string table must be loaded before steps 3 and 4 read it. Step 5 releases it
			// once all of its text has been wrapped.
			pageStrings = loadStringArray("/minigame_1.str");
			break;

		case 3:
			loadPercent = 50;
			loadPackedResource("/mf");
			fontBody = loadFont(0, 0,"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/£_*#-\"");
			unloadPackedResource();
			hintText = pageStrings[1200];
			// The goal text depends on the level, starting at string 1201 for level 1.
			goalText = pageStrings[1201 + (curLevel-1)];

			break;
		case 4:

			loadPercent = 60;
			active = true;
			bonusRound = false;

			int levels = curLevel -1;
			// Each entry in the level's `answerTable` row gives a question type from 1 to 3.
			int price = answerTable[levels].length;

			cellKinds = new int[price];
			gridY = price;
            gridX = 0;
            correctCount = 0;

            charPos = 0;
            bgStep = 1;

			questionLines = new String[gridY][];
			answerLines = new String[gridY][4][];

			// Draws one index per question from pools of 80, 64 and 56 entries. Each call also
			// gets that pool's history array and fill count.
			int[] multipleChoice = pickRandomIndices(price, 80, effectX, ballX);
			int [] trueFalse = pickRandomIndices(price, 64, effectY, ballY);

			int []  ticTacToe = pickRandomIndices(price, 56, effectFrame, ballSpeed);

			 int mndx = 0;
	         int tndx = 0;
	         int rndx = 0;

				// Each picked index is remembered in a 40-entry history; when full, the oldest is dropped.
				for (int k = 0; k < price; k++) {
					if (answerTable[levels][k] == 1) {
						// Each block of 150 strings holds 25 questions: type 1 at offsets 0 to 9,
						// type 2 at 10 to 17 and type 3 at 18 to 24. For example, type-1 index 23
						// gives 2 * 150 + 3 = 303, type-2 index 13 gives 150 + 5 + 10 = 165, and
						// type-3 index 9 gives 150 + 2 + 18 = 170.
						cellKinds[k] = (multipleChoice[mndx] / 10 ) * 150 + (multipleChoice[mndx] % 10);

						if (ballX < 40) {
							effectX[ballX]  = multipleChoice[mndx];
							ballX = ballX + 1;
						} else {
							for (int i = 0; i < 40 - 1; i++) {
								effectX[i] = effectX[i + 1];
							}
							effectX[40 - 1] = multipleChoice[mndx];
						}
						mndx = mndx + 1;


					} else if (answerTable[levels][k] == 2) {
						 cellKinds[k] =(trueFalse[tndx]  / 8 )* 150 + (trueFalse[tndx]  % 8 ) + 10;

						if (ballY < 40) {
							effectY[ballY]  = trueFalse[tndx] ;
							ballY = ballY + 1;
						} else {
							for (int i = 0; i < 40 - 1; i++) {
								effectY[i] = effectY[i + 1];
							}
							effectY[40 - 1] = trueFalse[tndx] ;
						}
						tndx = tndx + 1;


					} else  if (answerTable[levels][k] == 3) {
						cellKinds[k] = (ticTacToe[rndx] / 7) * 150 + (ticTacToe[rndx] % 7)  + 10 + 8;

						if (ballSpeed < 40) {
							effectFrame[ballSpeed] = ticTacToe[rndx] ;
							ballSpeed = ballSpeed + 1;
						} else {
							for (int i = 0; i < 40 - 1; i++) {
								effectFrame[i] = effectFrame[i + 1];
							}
						    effectFrame[40 - 1] = ticTacToe[rndx] ;
						}
						rndx = rndx + 1;
					}
				}

			questionIndexes = new int[price];
			answerIndexes = new int[price];
			correctAnswers = new int[price];

			for (int i = 0; i < price; i++) {
				questionIndexes[i] = 0 + cellKinds[i];
				int m = cellKinds[i] % 150;
				// Five strings per question follow the 25 questions in its block: four answers,
				// then the correct answer number. For 303, m = 3, so the answers are 340 to 343
				// and the number is at 344.
				answerIndexes[i] = 25 + cellKinds[i] - m + (m * 5);
				// The number string is trimmed before parsing. Text that is not a number throws
				// here, because this method has no catch.
				correctAnswers[i] = Integer.parseInt((pageStrings[answerIndexes[i] + 4]).trim());
				// Questions wrap at 192 pixels and each answer at 100.
				questionLines[i] = fontBody.wrapText(pageStrings[questionIndexes[i]], 192);
				answerLines[i][0] = fontBody.wrapText(pageStrings[answerIndexes[i]], 100);
				answerLines[i][1] = fontBody.wrapText(pageStrings[answerIndexes[i] + 1], 100);
				answerLines[i][2] = fontBody.wrapText(pageStrings[answerIndexes[i] + 2], 100);
				answerLines[i][3] = fontBody.wrapText(pageStrings[answerIndexes[i] + 3], 100);

			}

			break;
		case 5:
			loadPercent = 70;
			// The string table can be dropped because every question and answer was already
			// wrapped in step 4.
			pageStrings = null;

			loadPackedResource("/qu");
			cardSprite = loadFont(0, 0, null);
			unloadPackedResource();

			break;

		case 6:
			loadPercent = 80;
			loadPackedResource("/igmus");
			cachedFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
			unloadPackedResource();

			wrappedLines = null;
			break;
		case 7:
			loadPercent = 100;
			loadPackedResource("/ab");
			abSprite = loadFont(0, 0, null);
			unloadPackedResource();
			break;
		case 8:
			loadPercent = 100;
			// Switches to the question state and resets `idleTicks` and `lastTickMillis`, so
			// timing starts from this frame.
			difficulty = 5;
			bonusReady = true;
			isLosing = true;
			introActive = true;
			idleTicks = 0;
			lastTickMillis = System.currentTimeMillis();
			break;
		default:
			break;
		}
		drawSoftKeyLabels(g, 40, 40);

	}

	/**
	 * Paints the 4 x 5 prize board with the blinking cursor on the current cell.
	 */
	private void paintBoard(Graphics g) {

        	if (boardSprite == null) {
    			loadPackedResource("/ep");
    			boardSprite = loadFont(0, 0, null);
    			unloadPackedResource();
    		}

		  int drawX=0;
          int drawY=0;

			drawBlackBackground(g);
			drawLogo(g);

			String gameStatus = messages[194];
			smallFont.drawString(g, gameStatus, 120 - (smallFont.stringWidth(gameStatus) >> 1), 32);

			// When the cursor cell holds a prize, the label ends at x = 120 and the amount starts
			// at 122, so the pair sits on either side of the centre.
			if (board[cellNumber(column, curCol) - 1] != 0) {
				String won = messages[195];
				smallFont.drawString(g, won, 120 - (smallFont.stringWidth(won)), 254);
				String bonusValue = formatGroupedNumber("£"+board[cellNumber(column, curCol) - 1]) ;
				smallFont.drawString(g, bonusValue, 122, 254);
			}

			redrawAll = false;

			// Rows up to `filledRows` are drawn cell by cell, with cells 32 pixels apart across
			// and 38 down from (41, 78). Later rows are drawn as one locked strip.
			for (int i = 0; i < 4; i++) {

				if (filledRows >= i) {
					for (int j = 0; j < 5; j++) {
						if (board[j + i * 5] != 0) {
							// prize already won in this cell
							g.setColor(cellColors[0]);
							g.fillRect(41 + drawX + 2, 78 + drawY + 2, 26, 26);
							boardSprite.drawFrame(g, 2, 41 + drawX, 78 + drawY, 0, 0, 0);
						} else {
							g.setColor(-13429941);
							g.fillRect(41 + drawX, 78 + drawY , 30,30);
						}

						boardSprite.drawFrame(g, 1, 41+ drawX, 78 + drawY, 0, 0, 0);
						// Cell label frames run from 10 to 29, one for each cell number from 1 to
						// 20.
						boardSprite.drawFrame(g, 10 + cellNumber(i, j) - 1, 41+ drawX, 78 + drawY, 0, 0, 0);

						drawX +=32;

					}
				} else {
					// row not reached yet
					g.setColor(-13364404);
					g.fillRect(43, 78 + drawY, 154, 30);
					boardSprite.drawFrame(g, 0, 120, 78 + drawY, 0, 0, 0);
				}
				drawX = 0;
				drawY +=38;
			}

		// The soft-key labels depend on whether the cursor's cell is within the first
		// (`filledRows` + 1) * 5 cells.
		if (cellNumber(column, curCol) <= (filledRows + 1) * 5) {
			drawSoftKeyLabels(g, 34, 35);
			} else {
			drawSoftKeyLabels(g, 40, 35);
		}

			drawX = curCol * 32;
			drawY =  column *38;

		// With low 6 and high 9, `animFrame` runs from 0 to 3, so the cursor frames are 6 to 9.
		animFrame = cycleFrame(6, 9, animFrame);
		bannerIndex = cycleBlink(bannerIndex);

		if (board[cellNumber(column, curCol) - 1] != 0){
			// `bannerIndex` is used as a 1-based index into the colour tables.
			g.setColor(cellColors[bannerIndex - 1]);
			g.fillRect(41 + drawX + 2, 78 + drawY + 2, 26, 26);
			boardSprite.drawFrame(g, 2, 41 + drawX, 78 + drawY, 0, 0, 0);
		} else {
			g.setColor(colorBright[bannerIndex - 1]);
			g.fillRect(41 + drawX + 2, 78 + drawY + 2, 26, 26);
		}

		boardSprite.drawFrame(g,6+animFrame,41 + drawX , 78+drawY,0, 0,0);// cursor
		boardSprite.drawFrame(g, 10 + cellNumber(column, curCol) - 1,41 + drawX , 78+drawY,0, 0,0);

		 repaintNeeded = true;
        }

    // Advances the frame every third call, wrapping back to 0 past the last frame.
    private int cycleFrame(final int low, final int high, int frame) {
        // `flipCount` belongs to the instance, so every caller shares one cadence. The frame runs
        // from 0 to high minus low.
        if (flipCount++ > 1) {
            flipCount = 0;
            frame++;
            if ((low + frame) > high) {
                frame = 0;
            }
        }

        return frame;
    }

    // Returns the 1-based board cell number for a row (wrapped into 0..3) and column.
    private int cellNumber(int round, int col) {
        if (round > 3) {
			round = 0;
		} else if (round < 0) {
			round = 3;
		}

        // Equals round * 5 + col + 1. For example, round 2 and col 3 give 20 - 10 + 4 = 14. A row
        // of 4 becomes 0, and -1 becomes 3.
        return (20 - (4 - round) * 5) + col + 1;
    }

	/*
	 * Runs a four-choice quiz game on one canvas: a level grid, question screens with four answer
	 * cards, win and lose screens, a timed title screen, packed-resource and string-table loading, and
	 * music playback. Key handlers read the shared static keyCode and only change fields such as
	 * bgStep, active, difficulty and currentScreen, and the paint methods draw from those fields on
	 * the next frame. A correct or wrong choice sets active to false, which makes paintQuestion call
	 * animateAnswerFlash every frame until the answer resolves. Text wrapped for the end screens is
	 * cached in wrappedLines until a handler sets it back to null. Packed data must be loaded with
	 * loadPackedResource before getPackedResource is read and then dropped with unloadPackedResource.
	 */
  /**
   * Byte offsets of each packed entry, read little-endian from the pack header.
   */
  public static int[] rankingTable;
  public static int difficultyCopy;

  public boolean cleared = false;
  private static boolean stateFlag;
  private static int savedValue;

  public int[] pathA = { 2, 2, 10, 8, 4, 12 };
  public int[] distanceTable = { 2, 10, 8, 4, 12, 4 };

  /**
   * Progress counters into pathA and distanceTable; any arrow move resets both to 0.
   */
  public int gridCols = 0;
  public int gridRows = 0;
  public static int bonusTimer;

  public int blinkFrame = 1;

  private void moveSelection() {
    // Only the code groups listed below do anything; other key codes fall through to default and
    // change nothing.
    switch (keyCode) {
    case 1:
    case 2:
    case 4:
    case 8:
    case 10:
    case 11:
    case 12:
      // Typing the pathA sequence reveals the answers; the distanceTable sequence raises filledRows.
      if (!cleared) {
        if (pathA[gridCols] == keyCode) {
          gridCols++;
          if (gridCols >= pathA.length)
            cleared = true;
        } else
          gridCols = 0;
      }
      if (!finalCleared) {
        if (distanceTable[gridRows] == keyCode) {
          gridRows++;
          if (gridRows >= distanceTable.length) {
            finalCleared = true;
            // A full distanceTable sequence sets filledRows to 3, which raises the grid limit from
            // (0 + 1) * 5 = 5 to (3 + 1) * 5 = 20.
            filledRows = 3;
            return;
          }
          break;
        }
        gridRows = 0;
      }
      break;

    case 3:
    case 13:
      curLevel = cellNumber(column - 1, curCol);
      // Moves are refused when the target cell lies beyond the unlocked limit; curCol moves below
      // are never limited.
      if (curLevel > (filledRows + 1) * 5)
        return;
      column--;
      if (column < 0)
        column = 3;
      gridCols = 0;
      gridRows = 0;
      return;

    case 5:
    case 15:
      curCol--;
      if (curCol < 0)
        curCol = 4;
      gridCols = 0;
      gridRows = 0;
      return;

    case 6:
    case 17:
    case 18:
      // Picks the cell under the cursor only if it is unlocked, clears the cached end-screen text
      // and moves difficulty to 3.
      curLevel = cellNumber(column, curCol);
      if (curLevel <= (filledRows + 1) * 5) {
        animTimer = 0;
        loadPercent = 0;
        wrappedLines = null;
        difficulty = 3;
        gridCols = 0;
        gridRows = 0;
        return;
      }
      break;

    case 7:
    case 16:
      curCol++;
      if (curCol > 4)
        curCol = 0;
      gridCols = 0;
      gridRows = 0;
      return;

    case 9:
    case 14:
      curLevel = cellNumber(column + 1, curCol);
      if (curLevel > (filledRows + 1) * 5)
        return;
      column++;
      if (column > 3)
        column = 0;
      gridCols = 0;
      gridRows = 0;
      return;

    case 19:
      // Puts the cursor back at the top-left cell before changeScreen(7).
      column = 0;
      curCol = 0;
      changeScreen(7);
      gridCols = 0;
      gridRows = 0;
      return;

    default:
      break;
    }
  }

  /**
   * Draws count distinct values from 0..range-1 that are not among the first excludedCount entries
   * of excluded; count must not exceed the number of allowed values, or the loop can never end.
   */
  private int[] pickRandomIndices(int count, int range, int[] excluded, int excludedCount) {
    int[] result = new int[count];
    int filled = 0;
    boolean complete = false;
    while (!complete) {
      boolean ok = true;
      // The remainder lies strictly between -range and range, so its absolute value is a valid
      // index.
      int idx = Math.abs(random.nextInt() % range);
      if (filled != 0) {
        for (int j = 0; j < filled; j++) {
          if (result[j] == idx) {
            ok = false;
            break;
          }
          // The excluded check runs once for each value already drawn; it only needs one match to
          // reject idx.
          for (int k = 0; k < excludedCount; k++)
            if (excluded[k] == idx) {
              ok = false;
              break;
            }
        }
      } else {
        for (int j = 0; j < excludedCount; j++)
          if (excluded[j] == idx) {
            ok = false;
            break;
          }
      }
      if (ok) {
        result[filled] = idx;
        filled++;
        if (filled > count - 1)
          complete = true;
      }
    }
    return result;
  }

  private void paintQuestion(Graphics g) {
    drawBlackBackground(g);
    if (background != null)
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    else
      paintBackground(g);
    // When isLosing is true the question is hidden and only the opening banner is drawn.
    if (!isLosing) {
      g.setColor(196, 33, 0);
      g.fillRect(15, 14, 209, 88);
      cardSprite.drawFrame(g, 0, 15, 14, 0, 0, 0);
      drawAnswerBox(g, questionLines[gridX], 22, 19);
      if (cleared) {
        g.setColor(0xffffff);
        // Shows the right card number in the top-left corner once the pathA sequence has been
        // typed.
        g.drawString(correctAnswers[gridX] + "", 1, 1, Graphics.TOP | Graphics.LEFT);
      }
      int selected = bgStep;
      int qIdx = gridX;
      if (active) {
        // A waiting question pulses the selected card through paletteDark; while an answer
        // resolves it is drawn blue and animateAnswerFlash paints over it.
        bannerIndex = cycleBlink(bannerIndex);
        g.setColor(paletteDark[bannerIndex - 1]);
        g.fillRect(panelInnerX[selected - 1], panelY[selected - 1], 106, 46);
      } else {
        g.setColor(0, 68, 196);
        g.fillRect(panelInnerX[selected - 1], panelY[selected - 1], 106, 46);
        animateAnswerFlash(g);
      }
      for (int i = 0; i < 4; i++) {
        if (selected - 1 != i) {
          g.setColor(0, 68, 196);
          g.fillRect(panelInnerX[i], panelY[i], 106, 46);
        }
        cardSprite.drawFrame(g, (i % 2 == 0) ? 2 : 1, flipStates[i], panelY[i], 0, 0, 0);
        cardSprite.drawFrame(g, blinkFrame, panelInnerX[selected - 1], panelY[selected - 1], 0, 0, 0);
        drawCenteredLines(g, answerLines[qIdx][i], panelTextX[i], panelInnerY[i]);
      }
      // Odd-numbered cards use cursor frames from 4 and even ones from 6, offset by cursorFrame.
      cardSprite.drawFrame(g, cursorFrame + ((selected % 2 == 1) ? 4 : 6), flipStates[selected - 1],
          panelY[selected - 1], 0, 0, 0);
      drawSoftKeyLabels(g, 34, 38);
      blinkSelector();
    } else {
      g.setColor(0);
      // The bars sit idleTicks pixels above and below centerY, so the band is idleTicks * 2 high.
      g.fillRect(0, centerY - idleTicks, 240, idleTicks * 2);
      g.setColor(0xf2c24c);
      g.drawLine(0, centerY - idleTicks, 240, centerY - idleTicks);
      g.drawLine(0, centerY + idleTicks, 240, centerY + idleTicks);
      if (!introActive) {
        String text = "QUESTION " + (gridX + 1);
        int width = 240 - smallFont.stringWidth(text);
        smallFont.drawString(g, text, width >> 1, 143);
        blinkFrame = 1;
        drawSoftKeyLabels(g, 36, 38);
      } else if (idleTicks < 13) {
        idleTicks += 2;
      } else
        introActive = false;
    }
    repaintNeeded = true;
  }

  private void drawCenteredLines(Graphics g, String[] lines, int x, int y) {
    int count = lines.length;
    int startY;
    // A two-line answer with an empty second line is drawn as one line at y + 15; two lines go at
    // y + 8 and y + 20, and any other count shows only its first line.
    if (count == 2) {
      if (lines[1].length() < 1) {
        count = 1;
        startY = y + 15;
      } else
        startY = y + 8;
      for (int i = 0; i < count; i++) {
        // Centres each line in a slot 100 pixels wide: a 40-pixel line starts at x + 30.
        fontBody.drawString(g, lines[i].trim(), x + (50 - (fontBody.stringWidth(lines[i].trim()) >> 1)), startY);
        startY += 12;
      }
    } else {
      fontBody.drawString(g, lines[0].trim(), x + (50 - (fontBody.stringWidth(lines[0].trim()) >> 1)), y + 15);
    }
  }

  private void drawAnswerBox(Graphics g, String[] entries, int x, int y) {
    // Rows are 8 pixels high with 3-pixel gaps, in a 192 by 76 box.
    drawMenuList(g, entries, new int[] { x, y, 192, 76 }, 8, 3, fontBody);
  }

  private void onFirePressed() {
    // No input is taken while an answer flashes or the banner bars are still opening.
    if (!active || introActive)
      return;
    // On the banner, codes 6, 17 and 18 reveal the question, and code 19 goes to currentScreen 20
    // with menuIndex 15.
    if (isLosing && !introActive) {
      if (keyCode == 6 || keyCode == 17 || keyCode == 18)
        isLosing = false;
      else if (keyCode == 19) {
        menuIndex = 15;
        currentScreen = 20;
      }
      return;
    }
    switch (keyCode) {
    case 3:
    case 9:
    case 13:
    case 14:
      toggleChoiceHorizontal();
      break;

    case 4:
      if (dialogIndex > 0)
        dialogIndex--;
      break;

    case 5:
    case 7:
    case 15:
    case 16:
      toggleChoiceVertical();
      break;

    case 6:
    case 17:
    case 18: {
      // Picks the flash colours and the sound from whether the chosen card matches, then lets
      // animateAnswerFlash decide what follows.
      int correctIdx = correctAnswers[gridX];
      active = false;
      animTimer = 0;
      if (correctIdx == bgStep) {
        bonusRound = true;
        flashColors = bonusAnswers;
        blinkFrame = 10;
        playMusic(4);
      } else {
        flashColors = colorsB;
        playMusic(5);
        blinkFrame = 8;
        bonusRound = false;
      }
      break;
    }

    case 10:
      // Scrolls only while rows remain below the five shown, which keeps drawMenuList inside the
      // array.
      if (dialogIndex + 5 < questionLines[gridX].length)
        dialogIndex++;
      break;

    case 19:
      menuIndex = 15;
      currentScreen = 20;
      break;

    default:
      break;
    }
    repaintNeeded = true;
  }

  /**
   * Swaps card 1 with 2 and 3 with 4; toggleChoiceHorizontal swaps 1 with 3 and 2 with 4.
   */
  private void toggleChoiceVertical() {
    if (bgStep == 1) {
      bgStep = 2;
      return;
    }
    if (bgStep == 2) {
      bgStep = 1;
      return;
    }
    if (bgStep == 3) {
      bgStep = 4;
      return;
    }
    if (bgStep == 4)
      bgStep = 3;
  }

  private void toggleChoiceHorizontal() {
    if (bgStep == 1) {
      bgStep = 3;
      return;
    }
    if (bgStep == 3) {
      bgStep = 1;
      return;
    }
    if (bgStep == 2) {
      bgStep = 4;
      return;
    }
    if (bgStep == 4)
      bgStep = 2;
  }

  // Draws at most five rows starting at dialogIndex, vertically centred in bounds, with scroll arrows.
  private void drawMenuList(Graphics g, String[] items, int[] bounds, int rowHeight, int gap, Sprite sprite) {
    int x = bounds[0];
    int y = bounds[1];
    int count = items.length;
    if (count > 5)
      count = 5;
    // Centres the rows in bounds[3]; with three rows of 8 plus gap 3 in 76 pixels, the first row
    // starts 38 - 11 - 4 = 23 pixels down.
    if (count % 2 == 1)
      y += (bounds[3] >> 1) - ((count - 1) * (rowHeight + gap) >> 1) - (rowHeight >> 1);
    else
      y += (bounds[3] >> 1) - (count * (rowHeight + gap) >> 1) + (gap >> 1);
    // items must hold at least dialogIndex + count entries.
    for (int i = dialogIndex; i < dialogIndex + count; i++) {
      // Rows are only laid out, not drawn, while currentScreen is 13.
      if (GameCanvas.currentScreen != 13)
        sprite.drawTextBox(g, items[i], x, y, bounds[2], bounds[3], rowHeight, Graphics.HCENTER | Graphics.TOP);
      y += rowHeight + gap;
    }
    // Arrow frames appear when rows remain below or above the visible window.
    if (dialogIndex + 5 < items.length)
      fontBody.drawAnimFrame(g, 1, 0, 112, 86, 0, 0, 0);
    if (dialogIndex > 0)
      fontBody.drawAnimFrame(g, 1, 1, 112, 17, 0, 0, 0);
  }

  private void animateAnswerFlash(Graphics g) {
    // animTimer++ > 5 advances flashStep once every seven frames, so steps 0..5 flash for about 42
    // frames, alternating flashColors[1] on even steps and flashColors[0] on odd ones.
    if (flashStep <= 5) {
      int color = flashColors[0];
      if (flashStep % 2 == 0)
        color = flashColors[1];
      g.setColor(color);
      g.fillRect(panelInnerX[bgStep - 1], panelY[bgStep - 1], 106, 46);
    } else {
      bgStep = 1;
      flashStep = 0;
      active = true;
      blinkFrame = 1;
      dialogIndex = 0;
      if (bonusRound) {
        correctCount++;
        if (correctCount >= gridY - 1) {
          gameWon = true;
          difficulty = 6;
        } else if (gridX >= gridY - 1) {
          gameWon = false;
          difficulty = 6;
        } else {
          gridX++;
          isLosing = true;
          introActive = true;
          idleTicks = 0;
        }
      } else {
        charPos++;
        // A wrong answer moves on only if questions remain and it is the first miss; otherwise the
        // game is lost.
        if (gridX < gridY - 1 && charPos < 2) {
          gridX++;
          isLosing = true;
          introActive = true;
          idleTicks = 0;
        } else {
          gameWon = false;
          difficulty = 6;
        }
      }
      bonusRound = false;
    }
    if (animTimer++ > 5) {
      flashStep++;
      animTimer = 0;
    }
    cursorFrame = 0;
  }

  private void drawEndScreen(Graphics g) {
    // The text is built once per visit; a win also swaps out the question images for the "/c" pack
    // and builds cacheC from it.
    if (wrappedLines == null) {
      Object object = null;
      String msg;
      if (gameWon) {
        msg = hintText;
        releaseImages();
        loadPackedResource("/c");
        cacheC = loadFont(0, 0, null);
        unloadPackedResource();
      } else
        msg = goalText;
      wrappedLines = smallFont.wrapText(msg, 240);
    }
    drawBlackBackground(g);
    drawLogo(g);
    if (gameWon) {
      for (int i = 0; i < 10; i++)
        for (int j = 0; j < 10; j++) {
          g.setColor(colorPalette[j]);
          // Draws 100 dots of 3 pixels at random spots from -3 to 236 across and -3 to 296 down,
          // redrawn every frame.
          g.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 300 - 3,
              3, 3, 0, 360);
        }
      if (blinkCycle++ > 10)
        blinkCycle = 0;
    }
    drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    drawSoftKeyLabels(g, 36, 38);
    repaintNeeded = true;
  }

  private void resetToMenu() {
    switch (keyCode) {
    case 6:
    case 17:
    case 18:
      wrappedLines = null;
      // A win moves difficulty to 7; a loss goes back to 1 and also drops the cached sprites so
      // they can be loaded again.
      if (gameWon) {
        difficulty = 7;
        cacheC = null;
        releaseImages();
      } else {
        difficulty = 1;
        redrawAll = true;
        cacheC = null;
        abSprite = null;
        cachedFont = null;
        releaseImages();
      }
      break;
    case 19:
      menuIndex = 15;
      currentScreen = 20;
      break;
    default:
      break;
    }
    repaintNeeded = true;
  }

  /**
   * Drops the question images and strings so their memory can be collected before other resources
   * are loaded.
   */
  private void releaseImages() {
    background = null;
    cardSprite = null;
    pageStrings = null;
    fontBody = null;
  }

  private void drawLoseScreen(Graphics g) {
    if (wrappedLines == null) {
      // rewardTable is read at curLevel - 1, so curLevel must be at least 1.
      String msg = "GAGNEZ " + formatGroupedNumber(prices[curLevel - 1] + "") + "\u00a3 OU PLUS POUR PASSER CET EPISODE ";
      wrappedLines = smallFont.wrapText(msg, 240);
    }
    drawBlackBackground(g);
    drawLogo(g);
    drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    drawSoftKeyLabels(g, 36, 38);
  }

  private void onBackPressed() {
    switch (keyCode) {
    case 6:
    case 17:
    case 18:
      // changeScreen(16) runs with loadPercent at 0 and the question sprites cleared; it is
      // set to 10 only afterwards.
      loadPercent = 0;
      background = null;
      cardSprite = null;
      cachedFont = null;
      pageStrings = null;
      fontBody = null;
      changeScreen(16);
      loadPercent = 10;
      bonusReady = false;
      break;

    case 19:
      menuIndex = 15;
      currentScreen = 20;
      break;

    default:
      break;
    }
    repaintNeeded = true;
  }

  private void drawTitleScreen(Graphics g) {
    drawBlackBackground(g);
    String text = messages[196];
    // messages[196] must contain '^', since a missing one makes lastIndexOf return -1 and
    // substring throw; the text is split into two lines there.
    int index = text.lastIndexOf('^');
    String topLine = text.substring(0, index);
    String bottomLine = text.substring(index + 1);
    int width = 0;
    // Each line is centred across 240 pixels: a 100-pixel string starts at (240 - 100) >> 1 = 70.
    width = 240 - smallFont.stringWidth(topLine);
    smallFont.drawString(g, topLine, width >> 1, 103);

    width = 240 - smallFont.stringWidth(bottomLine);
    smallFont.drawString(g, bottomLine, width >> 1, 123);

    width = 240 - smallFont.stringWidth(messages[197]);
    smallFont.drawString(g, messages[197], width >> 1, 143);

    width = 240 - smallFont.stringWidth(messages[198]);
    smallFont.drawString(g, messages[198], width >> 1, 163);
    // After 5000 ms with no key, state is saved once, guarded by cursorShown, and screen 13 opens
    // with a loading message.
    if (System.currentTimeMillis() - lastKeyTime > 5000L) {
      if (!cursorShown) {
        cursorShown = true;
        persistState(true);
      }
      changeScreen(13);
      GameLogic.showLoading("CHARGEMENT...", 2);
    }
    repaintNeeded = true;
  }

  // Pack layout: 2-byte entry count, 4-byte little-endian offsets, then the entry bytes.
  public static final void loadPackedResource(String resourceName) {
    try {
      // Class.getResourceAsStream on a path starting with '/' reads from the root of the
      // application's resources.
      resourceStream = new DataInputStream("".getClass().getResourceAsStream(resourceName));
      rankingPoints = resourceStream.read() & 0xff;
      rankingPoints += (resourceStream.read() & 0xff) << 8;
      rankingTable = new int[rankingPoints];
      for (int i = 0; i < rankingPoints; i++) {
        rankingTable[i] = resourceStream.read() & 0xff;
        rankingTable[i] += (resourceStream.read() & 0xff) << 8;
        rankingTable[i] += (resourceStream.read() & 0xff) << 16;
        rankingTable[i] += (resourceStream.read() & 0xff) << 24;
      }
      resourceBytes = new byte[rankingPoints][];
      // Entry i spans offsets i to i + 1, so the last offset only bounds the entry before it and
      // the final slot of resourceBytes stays null; entries of size 0 also stay null.
      for (int i = 0; i < rankingPoints - 1; i++) {
        int size = rankingTable[i + 1] - rankingTable[i];
        if (size > 0) {
          resourceBytes[i] = new byte[size];
          resourceStream.readFully(resourceBytes[i]);
        }
      }
      resourceStream.close();
      resourceStream = null;
      return;
    } catch (Exception e) {
      return;
    }
  }

  public static final void unloadPackedResource() {
    rankingTable = null;
    resourceBytes = null;
    rankingPoints = 0;
  }

  /**
   * Valid only between loadPackedResource and unloadPackedResource; the returned entry may be
   * null.
   */
  public static final byte[] getPackedResource(int index) {
    return resourceBytes[index];
  }

  // Reads a 2-byte string count, then each string as a 2-byte length and one byte per character.
  public static final String[] loadStringArray(String resourceName) {
    String[] result = null;
    DataInputStream inputStream = null;
    try {
      inputStream = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
      byte[] data = new byte[2];
      inputStream.readFully(data);
      // On any failure the method returns null or an array whose remaining entries are null.
      result = new String[readUnsignedShort(data)];
      for (int i = 0; i < result.length; i++) {
        byte[] sizeBuffer = new byte[2];
        inputStream.readFully(sizeBuffer);
        int len = readUnsignedShortAt(sizeBuffer, 0);
        byte[] charData = new byte[len];
        inputStream.readFully(charData);
        StringBuffer sb = new StringBuffer();
        sb.setLength(len);
        for (int k = 0; k < len; k++)
          sb.setCharAt(k, (char) (charData[k] & 0xff));
        result[i] = sb.toString();
      }
      inputStream.close();
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Little-endian: bytes {0x34, 0x12} give 0x1234, which is 4660.
   */
  public static final int readUnsignedShort(byte[] buffer) {
    return ((buffer[0] & 0xff)) | ((buffer[1] & 0xff) << 8);
  }

  public static final int readUnsignedShortAt(byte buffer[], int offset) {
    return ((buffer[offset] & 0xff)) | ((buffer[offset + 1] & 0xff) << 8);
  }

  private void playMusic(int track) {
    // stopMusic runs first, so only one player exists at a time.
    if (!soundEnabled)
      return;
    stopMusic();
    try {
      // Track n is read from resource "/n", and musicTypes[n] picks MIDI for 0 or WAV for 1.
      InputStream is = "a".getClass().getResourceAsStream("/" + track);
      if (is != null) {
        if (musicTypes[track] == 0) {
          musicPlayer = Manager.createPlayer(is, "audio/midi");
        }
        if (musicTypes[track] == 1) {
          musicPlayer = Manager.createPlayer(is, "audio/x-wav");
        }
        musicPlayer.addPlayerListener(this);
        if (musicPlayer != null) {
          // Realising and prefetching before start acquires the resources up front, so start has
          // less to do; any exception calls stopMusic to release a partly built player.
          musicPlayer.realize();
          musicPlayer.prefetch();
        }
      }
      if (musicPlayer != null) {
        musicPlayer.start();
        currentPose = track;
      }
      return;
    } catch (Exception e) {
      stopMusic();
      return;
    }
  }

  private void stopMusic() {
    if (musicPlayer != null) {
      try {
        // In MMAPI, stop leaves a player PREFETCHED, so a started player is both stopped and
        // deallocated before close.
        if (Player.STARTED == musicPlayer.getState())
          musicPlayer.stop();
        if (Player.PREFETCHED == musicPlayer.getState())
          musicPlayer.deallocate();
        musicPlayer.close();
        currentPose = -1;
        musicPlayer = null;
        System.gc();
      } catch (Exception e) {
      }
      musicPlayer = null;
    }
  }

  /**
   * END_OF_MEDIA is compared by reference with the listener constant; the flag is only raised for
   * track 3.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (event == PlayerListener.END_OF_MEDIA && currentPose == 3) {
      firstFrame = true;
    }
  }
}
