/*
 * Implements the game's full-screen canvas and its frame loop. The constructor starts a thread on
 * run(). Each run() ticks the input lock, sleeps briefly, requests a repaint and queues itself
 * again with Display.callSerially, so it keeps repeating. paint() advances input and timers, then
 * drawCurrentScreen dispatches on currentScreen to the painter for that screen. changeScreen moves
 * between screens and resets per-screen state, and showNotify and hideNotify pause and resume
 * around visibility changes. Most state sits in static fields that the loop thread and the display
 * callbacks read and write without locking.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The same object is the drawing surface, the Runnable that drives the loop, and the media
 * listener for the music Player.
 */
public final class GameCanvas extends Canvas implements Runnable,
		PlayerListener {
	/**
	 * paused starts true so the first showNotify can resume; showNotify acts only while paused is
	 * set, and hideNotify suspends only while paused2 is set.
	 */
	public boolean paused = true;
	public boolean paused2 = false;
	/**
	 * paint redraws only when this is set, or on screen 13, and clears it before drawing, so a
	 * change made during a draw needs a new request.
	 */
	public static boolean repaintNeeded = true;
	public static boolean muted = false;
	/**
	 * Starting at 0 makes the first run() see a gap over 4000 ms. It then calls hideNotify, which
	 * finds paused2 false and only requests a redraw, and then showNotify, which resumes because
	 * paused is true.
	 */
	public long lastTickMillis = 0L;
	/**
	 * -1 means no key is pending; paint calls tickPhase only for a real code and resets it to -1
	 * after every frame, so each key is acted on in one frame.
	 */
	public static int keyCode = -1;
	public static int menuIndex2 = 0;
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
	private int idleTicks2 = 0;
	private static boolean firstFrame2 = true;
	public static final String[] playerNames = { "ROBERT", "LOUIS", "CLAIRE",
			"MAXENCE", "KARIM", "BERNADETTE", "HENRI", "GREGOIRE", "MARCEL",
			"GILLES", "VALENTIN", "GUILLAUME", "MOUSSA", "MAXIMILIEN", "PAUL" };
	public boolean pickNewName = true;
	public int cursorX2 = 0;
	public int cursorY2 = 0;
	public int cursorLimit = 0;
	public boolean redrawAll = true;
	public boolean firstFrame3 = true;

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
	public boolean busy2 = false;
	public boolean ready = false;
	public static int cardX2 = 0;
	public static int cardOffsetX = 4;
	public int cursorIndex = 0;
	private static int barX = 0;
	private static int barY = 0;
	private static int barWidth = 0;
	private static int barHeight = 0;
	private boolean audioReady = false;
	private boolean rightHeld = false;
	private int blinkTicks = 0;
	private int lastHintIndexB = 0;
	private static String[] aboutText;

	public Sprite boardSprite = null;

	private Sprite currentMenu = null;

	private static int bgColorA = -1;
	private static int bgColorB = -30929;
	private static int bonusMultiplier = 0;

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
	public static int score = 0;
	public boolean canScrollUp = false;
	public boolean canContinue = true;
	public String labels[];
	public int cursorX3 = 0;
	public int creditCount = 0;
	public static int barHistory[] = new int[20];
	public int itemHeight = 0;
	public boolean hasSave2 = false;
	public boolean gameOver = false;
	public char currentChar = ' ';
	public static String lastMessage = "";
	/**
	 * Rows follow a phone keypad: row 0 is a space, row 1 an underscore, and rows 2 to 9 hold the
	 * letters printed on keys 2 to 9, with 7 and 9 having four letters each.
	 */
	public static final char menuContent[][] = { { ' ' }, { '_' },
			{ 'A', 'B', 'C', }, { 'D', 'E', 'F', }, { 'G', 'H', 'I', },
			{ 'J', 'K', 'L', }, { 'M', 'N', 'O', },
			{ 'P', 'Q', 'R', 'S', }, { 'T', 'U', 'V', },
			{ 'W', 'X', 'Y', 'Z', } };
	public int letterCount = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	public int lastDigit = -1;

	private RecordStore recordStore = null;
	private int saveSlot = 0;
	private boolean hasSave = false;
	private boolean hasSavedName = false;
	private int[] board = new int[20];

	private int bonusA = 0;
	private int bonusB = 0;
	private int bonusC = 0;
	private int bonusD = 0;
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
	public boolean gameOver2 = false;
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
	public String[][][] helpLines;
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

	private static int animTable2[] = new int[2];
	private static int stageCounter = 0;
	public String hintText = null;
	public String goalText = null;
	public static int rankingPoints;
	public static int[] scoreTable;

	public static byte resourceBytes[][];
	public static InputStream resourceStream;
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
	public static boolean bonusActive = false;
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
	public static final String midletVersion = ((MIDlet) GloftAPOAL.instance)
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
	private Sprite digitFont2 = null;
	private Sprite label = null;
	private Sprite captionFont = null;
	private Sprite buttonLayer = null;
	private Sprite backLayer = null;
	private Sprite abSprite = null;
	private Sprite dialogTiles = null;
	private Sprite dialogTilesB = null;
	private Sprite bigFont = null;
	private Sprite creditFont = null;
	private static Sprite spriteSlotA = null;
	private static Sprite spriteSlotB = null;
	private static Sprite spriteSlotC = null;

	public static Sprite moneyFont = null;
	public static Sprite centFont = null;
	public static Sprite nineFontC = null;
	private int difficulty2 = 1;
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
	 * These 24-slot arrays match the 24 cells numbered in board2 and the 24 entries of priceTable.
	 */
	public static final boolean keysDown[] = new boolean[24];
	public static final boolean keysHeld[] = new boolean[24];
	public static final int cellKinds2[] = new int[24];
	public static final int cellOrders[] = new int[24];
	public static final int keyCount[] = new int[24];

	public static final int animOrder[] = { 1, 0, 0, 0, 0, };
	/**
	 * Five rows, the first of four cells and the rest of five, numbering cells from 24 down to 1.
	 */
	public static final int board2[][] = new int[][] { { 24, 23, 22, 21 },
			{ 20, 19, 18, 17, 16 }, { 15, 14, 13, 12, 11 },
			{ 10, 9, 8, 7, 6 }, { 5, 4, 3, 2, 1 }, };
	public static final int priceTable[] = new int[] { 1, 1, 5, 10, 15, 20,
			50, 100, 250, 500, 5000, 10000, 15000, 20000, 25000, 30000, 50000,
			75000, 100000, 150000, 200000, 300000, 500000, 1000000, };
	/**
	 * Counts rows, not cells, so it is 5.
	 */
	public static final int boardCount = board2.length;
	public static int bonusScore = 0;
	private static int bestDist = 0;
	private static int curRow = 0;
	private static int curCol2 = 0;
	/**
	 * Copies curRow and curCol2 as they are at class load, both 0.
	 */
	private static int animRow = curRow;
	private static int animCol = curCol2;
	private static int emptyIndex = -1;
	public static int fallSpeed = 0;
	private static int fallDelay = 0;
	private static int landedCount = 0;
	private static int hintX = 0;
	private static int hintY = 0;
	private static int hintTimer = 0;
	private static byte pendingAction2 = 1;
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
	 * Draws messages[i1] at x 2 and right-aligns messages[i2] 2 pixels from the 240-wide edge,
	 * both on y 284; each index must be within messages.
	 */
	public static final void drawSoftKeyLabels(Graphics graphics, int i1, int i2) {
		int pad1 = 0;
		int pad2 = 0;
		smallFont.drawString(graphics, messages[i1], 2, 284);
		int rightX = 240 - smallFont.stringWidth(messages[i2]) - 2;
		smallFont.drawString(graphics, messages[i2], rightX, 284);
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
	 * paused2 so hideNotify can suspend again, and locks input for six loop ticks.
	 */
	public final void showNotify() {
		if (!paused) {
			return;
		}
		itemHeight = 0;
		redrawAll = true;
		paused = false;
		paused2 = true;
		redrawAll = true;
		repaintNeeded = true;
		keyCode = -1;
		setTimeoutTicks(6);
	}

	/**
	 * Always sets ready, but suspends only when paused2 is set and pendingAction is neither 6 nor
	 * 7; otherwise it only asks for a redraw.
	 */
	public final void hideNotify() {
		ready = true;
		if (paused2 && pendingAction != 6 && pendingAction != 7) {
			paused = true;
			paused2 = false;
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
			drawScreen2(graphics);
			break;
		case 11:
			// A nonzero creditCount selects the alternate results painter.
			if (creditCount == 0) {
				drawResults(graphics);
			} else {
				drawResultsAlt(graphics);
			}
			break;
		case 13:
			try {
				// The menu command is passed once and then reset to 0 below; a true result means
				// the engine screen has finished.
				boolean result = GameEngine.update(menuIndex2);
				// Command 5 with a pending URL hands the URL to the platform, and any failure
				// there is ignored.
				if (menuIndex2 == 5) {
					if (GameEngine.pendingUrl != null) {
						try {
							((MIDlet) GloftAPOAL.instance)
									.platformRequest(GameEngine.pendingUrl);
						} catch (Exception exc) {
						}
					}
				}
				GameEngine.paint(graphics);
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
				menuIndex2 = 0;
				// With exitOnRequest set, the app exits on the next loop tick.
				if (GameEngine.pendingUrl != null)
					if (GameEngine.exitOnRequest) {
						muted = true;
					}
			} catch (Exception ex) {
			}

			break;
		case 14:
			drawHighScores(graphics);
			break;
		case 15:
			drawHeader(graphics);
			break;
		case 16:
			updateAssets(graphics);
			break;
		case 17:
			drawNameEntry(graphics);
			break;
		case 19:
			drawIntro2(graphics);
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
			bonusMultiplier = 0;
			gameOver2 = false;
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
		boardLayer.paintFrame(graphics, 0, 120, 150, 0, 0, 0);
	}

	/**
	 * Replaces any remaining lock rather than adding to it; run() counts it down once per tick.
	 */
	public static final void setTimeoutTicks(int ticks) {
		inputLock = ticks;
	}

}
