/*
 * Drives one full-screen canvas for a slot-style game. A thread started by the constructor
 * repaints at most about once every 86 ms. Each paint applies any queued action, advances the
 * logic, then draws the screen that nextState selects. Screen changes go through setScreen, which
 * resets per-screen counters and locks input for a few frames; screen 7 also drops the bonus
 * resources. The visibility callbacks pause the loop, stop sound and may send play to a pause
 * menu. Most state sits in static fields shared with other classes, and the static initializer
 * fills fixed tables for animation, layout, prizes and keypad letters.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Both the canvas and its own render loop: run repaints it, and the PlayerListener interface lets
 * it receive media player events.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    /**
     * When true, run skips painting and sleeping entirely and just loops; hideNotify sets it and
     * showNotify clears it.
     */
    public static boolean paused = false;
    /**
     * Starts as ":" and grows by "S:" on each showNotify and "H:" on each hideNotify, giving a
     * trace of visibility changes.
     */
    public static String eventLog = ":";
    public boolean isHidden = true;
    public boolean isShown = false;
    /**
     * Checked in paint; a screen is drawn only while this is true (or on screen 13), and paint
     * clears it before drawing.
     */
    public static boolean needsRedraw = true;
    /**
     * Ends the run loop, after which the MIDlet is destroyed.
     */
    public static boolean quitRequested = false;
    public long startTime = 0L;
    /**
     * Holds -1 when no action is queued; any other value makes paint call updateLogic first, and
     * paint always resets it to -1 afterwards.
     */
    public static int pendingAction = -1;
    /**
     * Each frames array pairs by index with the delays array of the same prefix and length: open
     * 3, close 3, spin 14, win 11, fall 6.
     */
    public static final int[] openFrames = {2, 21, 22};
    public static final int[] openDelays = {1, 1, 10};
    /**
     * closeFrames is openFrames in reverse order, so closing replays the opening frames backwards
     * at an even 2 ticks each.
     */
    public static final int[] closeFrames = {22, 21, 2};
    public static final int[] closeDelays = {2, 2, 2};
    public static final int[] spinFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] spinDelays = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] winFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] winDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Has no matching delays table, unlike the other frame sequences.
     */
    public static final int[] idleFrames = {12, 13, 14, 14};
    public static final int[] fallFrames = {12, 11, 10, 9, 7, 8};
    public static final int[] fallDelays = {5, 3, 2, 3, 2, 2};
    public static int levelIndex = 0;
    /**
     * Copied from levelIndex when the class initializes, so it starts at 0 and does not follow
     * later changes to levelIndex.
     */
    public static int startLevel = GameScreen.levelIndex;
    public static int barHeight = 62;
    private static int tickCount = 0;
    private int animTick = 0;
    private static boolean firstRun = true;
    /**
     * Fifteen placeholder names, one for each of fifteen slots.
     */
    public static final String[] defaultNames = {"PLAYER01", "PLAYER02", "PLAYER03", "PLAYER04", "PLAYER05",
            "PLAYER06", "PLAYER07", "PLAYER08", "PLAYER09", "PLAYER10", "PLAYER11", "PLAYER12", "PLAYER13",
            "PLAYER14", "PLAYER15"};
    public boolean showHud = true;
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollStep = 0;
    public boolean fullRedraw = true;
    public boolean hudVisible = true;
    /**
     * Eight bet sizes; betLevel starts at 1, which selects 20 if it is used as an index here.
     */
    private static final int[] betSteps = {10, 20, 30, 40, 50, 60, 70, 90};
    private int betLevel = 1;
    /**
     * Twenty-four colour entries, while glowColors has eleven and symbolColors twenty.
     */
    public static final int[] skyColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328,
            -11967058, -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889,
            -4764889, -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
    public static final int[] glowColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119,
            -6023424, -3924992, -2351360, -1367806, -3399168};
    public static int scoreOffset = 0;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean fireHeld = false;
    public static boolean vibrationOn = true;
    public static int menuIndex = 0;
    /**
     * Together with fadeX, fadeY and frameAge, this is static, so it is shared by every instance;
     * setScreen resets frameAge to 0 on each screen change.
     */
    private static int fadeAlpha = 128;
    private static int fadeX = 0;
    private static int fadeY = 0;
    private static int frameAge = 0;
    private int stateTimer = 0;
    public boolean dialogOpen = false;
    public static int highlightRow = 0;
    public int lineHeight = 12;
    public static final int[] symbolColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112,
            -12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919,
            -845764, -845584, -8496514, -3543932};
    public int slideOffset = -65;
    public boolean sliding = false;
    private int slideTimer = 0;
    public Image bufferImage = null;
    public Graphics bufferGraphics = null;
    public boolean bufferReady = false;
    public static int pageIndex = 0;
    public static int pageCount = 4;
    public int pageOffset = 0;
    private static int touchX = 0;
    private static int touchY = 0;
    private static int dragX = 0;
    private static int dragY = 0;
    private boolean dragging = false;
    private boolean tapped = false;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    /**
     * The static fields declared without a value here get their values in the static initializer
     * below.
     */
    private static String[] menuLabels;
    public TextRenderer titleFont = null;
    private TextRenderer smallFont = null;
    private static int selectedLine;
    private static int highlightColor;
    private static int loadProgress;
    public static final int[] leverFrames;
    public static final int[] handleFrames;
    public static final int[] arrowFrames;
    public static int alpha;
    public static final int[] reelOrder;
    public static int reelIndex;
    private static int centerX;
    private static int centerY;
    private static int offsetX;
    private static int offsetY;
    private static final int[] flameColors;
    private static int flameIndex;
    public static int reelSpeed;
    public static boolean menuEntered;
    private static boolean autoSpin;
    private static int autoSpinCount;
    public int mainMenuSelection = 0;
    public int subMenuSelection = 0;
    public static final int[] lineCounts;
    public static final int[] lineChoices;
    public boolean linesEnabled = true;
    public int[] lineWins;
    public static int lineCursor;
    public boolean textDirty = false;
    public boolean textFits = true;
    public String[] textLines;
    public int textScroll = 0;
    public int betAmount = 0;
    public static int[] scratch;
    public int cursorX = 0;
    public boolean nameEntryMode = false;
    public boolean hasMessage = false;
    public char currentChar = ' ';
    public static String playerName;
    public static final char[][] asciiTable;
    public int letterIndex = 0;
    public int keyIndex = 0;
    public int nameLength = 0;
    public int lastKey = -1;
    private RecordStore recordStore = null;
    private int recordId = 0;
    private boolean recordsLoaded = false;
    private boolean recordsDirty = false;
    private int[] gridCells = new int[20];
    private int firstMax = 0;
    private int firstMin = 0;
    private int score3 = 0;
    private int score4 = 0;
    private String defaultName = "XXX";
    private static int scoreRank;
    public static long highScore;
    public static int highScoreIndex;
    public TextRenderer scoreFont = null;
    public static final int[][] payoutPatterns;
    public static final int[] levelThresholds;
    public static final int[] panelColors;
    public static final int[] panelShadeColors;
    public static final int[] buttonX;
    public static final int[] buttonY;
    public static final int[] labelX;
    public static final int[] iconX;
    public static final int[] labelY;
    private static int playPhase;
    public boolean scoresShown = false;
    public String[] messageLines = new String[1];
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] particleSpeed;
    public int particleCount = 0;
    public int particleTimer = 0;
    public int particleSpawn = 0;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int shakePower;
    public TextRenderer bonusFont = null;
    public TextRenderer bonusSprites = null;
    public boolean bonusWon = false;
    public boolean bonusActive = false;
    public boolean bonusOver = false;
    public int bonusScore = 0;
    private int bonusStep = 0;
    private int bonusDelay = 0;
    public boolean boxOpened = false;
    public boolean boxClosed = false;
    public int[] moveFrom = {2, 2, 10, 8, 4, 12};
    public int[] moveTo = {2, 10, 8, 4, 12, 4};
    public int boardX = 0;
    public int boardY = 0;
    public int boardRow = 0;
    public int boardCol = 0;
    public int boardMove = 0;
    public int pageNumber = 1;
    public String[][] helpPages;
    public String[][][] helpTexts;
    public int[] helpLineCounts;
    public int[] helpOffsets;
    public int[] helpHeights;
    public int helpPage = 1;
    public int[] helpWidths;
    public boolean arrowUp = true;
    public boolean arrowDown = false;
    public Image bonusImage = null;
    public boolean bonusImageLoaded = false;
    public int textTop = 152;
    public int textBottom = 0;
    public boolean scrolling = false;
    public int scrollPos = 0;
    public static final int[] frameColors;
    public static final int[] alertColors;
    private static int[] alertTimers;
    private static int alertIndex;
    public String titleText = null;
    public String loseMessage = null;
    public static int textCount;
    public static int[] textOffsets;
    public static byte[][] textData;
    public static InputStream resourceStream;
    public static String[] captions;
    public static String[] bonusTexts;
    public static final int[] screenFlags;
    private Player player = null;
    public int currentTrack = -1;
    public static long lastKeyTime;
    /**
     * Counts down by one in each pass of run while above zero; lockInput sets it from showNotify,
     * hideNotify and setScreen.
     */
    private static int inputLock;
    public static boolean soundMuted;
    private static boolean resumeMusic;
    public static int nextState;
    public static int appState;
    public static boolean gameLoaded;
    public static String[] strings;
    public static String errorText;
    public static int reserveLow;
    public int menuSelection = 0;
    public static Random random;
    public static int volumeLevel;
    public static int difficulty;
    public static TextRenderer font;
    public static final String appVersion;
    private boolean checkFullScores = true;
    private boolean cursorDrawn = false;
    private boolean newBest = false;
    private TextRenderer logoFont = null;
    private TextRenderer boldFont = null;
    private Image backgroundImage = null;
    private TextRenderer hudFont = null;
    private TextRenderer alphabetFont = null;
    private TextRenderer dimFont = null;
    private TextRenderer wrapFont = null;
    private TextRenderer highlightFont = null;
    private TextRenderer bodyFont = null;
    private TextRenderer fontSmall = null;
    private TextRenderer bannerFont = null;
    private TextRenderer dialogFont = null;
    private TextRenderer backgroundSprite = null;
    private TextRenderer iconFont = null;
    private TextRenderer buttonFont = null;
    private TextRenderer amountFont = null;
    private TextRenderer borderCorner = null;
    private TextRenderer buttonSprite = null;
    private static TextRenderer chipSprite;
    private static TextRenderer reelSprite;
    private static TextRenderer symbolSprite;
    public static TextRenderer coinSprite;
    public static TextRenderer fontLarge;
    public static TextRenderer fontHuge;
    private int stepSize = 1;
    private static boolean bonusUnlocked;
    private static boolean resetPending;
    private static boolean autoPlay;
    private static boolean jackpotHit;
    private static int rollCount;
    private static int pickedCell;
    private static int previousCell;
    private static int pickStep;
    private static final int[] dropTable;
    private static int picksLeft;
    private static String prefKey;
    private static String message;
    private int offerAmount = 0;
    private int offerTimer = 0;
    private int offerStep = 0;
    private int offerIndex = 0;
    public static final boolean[] cellClaimed;
    public static final boolean[] cellRevealed;
    public static final int[] cellIds;
    public static final int[] cellPositions;
    public static final int[] cellValues;
    public static final int[] rowFlags;
    public static final int[][] rows;
    public static final int[] cellPrizes;
    public static final int rowCount;
    public static int bonusCount;
    private static int rowCursor;
    private static int currentRow;
    private static int currentCol;
    private static int lastRow;
    private static int lastCol;
    private static int lastFreeIndex;
    public static int openedCount;
    private static int offerCount;
    private static int blinkTick;
    private static int panelOffset;
    private static int highlightIndex;
    private static int messageStep;
    private static byte soundFlag;
    private static byte vibrateFlag;
    public static int bonusTimer;
    public static int bestWinnings;
    public static boolean caseChosen;
    public int acceptTimer = 0;
    private int declineTimer = 0;

    static {
        // width tables, built but never read
        String[] charWidths = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7",
                "6", "6", "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5",
                "6", "6", "7", "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        String[] smallCharWidths = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6",
                "7", "6", "6", "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4",
                "6", "6", "6", "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        // Starts at -1, meaning no line is selected.
        selectedLine = -1;
        highlightColor = -30929;
        loadProgress = 0;
        leverFrames = new int[]{9, 10};
        handleFrames = new int[]{13, 14};
        arrowFrames = new int[]{41, 42};
        alpha = 255;
        // Reel draw order 0 to 3; reelIndex walks it from 0.
        reelOrder = new int[]{0, 1, 2, 3};
        reelIndex = 0;
        // Start-up centre of 240,261; setScreen replaces it with 120,152 on every screen change.
        centerX = 240;
        centerY = 261;
        offsetX = 0;
        offsetY = 0;
        flameColors = new int[]{-4027866, -2515402, -676045};
        flameIndex = 0;
        reelSpeed = 0;
        menuEntered = false;
        autoSpin = false;
        autoSpinCount = 0;
        // lineCounts runs 1 to 8, while lineChoices has seven entries and skips 3.
        lineCounts = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        lineChoices = new int[]{1, 2, 4, 5, 6, 7, 8};
        lineCursor = 0;
        scratch = new int[20];
        playerName = "";
        // Multi-tap table indexed by keypad digit: key 0 gives a space, key 1 an underscore, and
        // keys 2 to 9 the standard letter groups, so pressing 7 four times steps P, Q, R, S.
        asciiTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        scoreRank = 0;
        highScore = 0L;
        highScoreIndex = 0;
        // Twenty patterns paired by index with the twenty ascending levelThresholds, from 10000 up
        // to 400000.
        payoutPatterns = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2},
                {3, 2, 1}, {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 2, 2, 1}, {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        levelThresholds = new int[]{10000, 15000, 20000, 25000, 30000, 40000, 50000, 60000, 70000, 80000, 90000,
                100000, 105000, 110000, 120000, 130000, 140000, 150000, 200000, 400000};
        // Five panel colours paired by index with five shade colours.
        panelColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        panelShadeColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        // Four-entry layout for a 2 by 2 button grid, with columns at x 0 and 129 and rows at y
        // 158 and 224. Labels sit 5 pixels in and 5 down from each button, and icons sit 10 pixels
        // in.
        buttonX = new int[]{0, 129, 0, 129};
        buttonY = new int[]{158, 158, 224, 224};
        labelX = new int[]{5, 129, 5, 129};
        iconX = new int[]{10, 134, 10, 134};
        labelY = new int[]{163, 163, 229, 229};
        playPhase = 2;
        // Three parallel arrays of 40, where one index describes one particle; particleCount says
        // how many are in use.
        particleX = new int[40];
        particleY = new int[40];
        particleSpeed = new int[40];
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shakePower = 0;
        // frameColors and alertColors each have two entries, matching the two slots of
        // alertTimers.
        frameColors = new int[]{-13409237, -12855263};
        alertColors = new int[]{-65536, -6153959};
        alertTimers = new int[2];
        alertIndex = 0;
        // Thirteen flags, with 1 only at indices 10 and 12.
        screenFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
        lastKeyTime = 0L;
        soundMuted = false;
        resumeMusic = true;
        nextState = 0;
        appState = 0;
        gameLoaded = false;
        errorText = null;
        reserveLow = 0;
        random = new Random();
        volumeLevel = 2;
        difficulty = 0;
        font = null;
        // Read from the application descriptor through the running MIDlet; getAppProperty returns
        // null when the key is absent.
        appVersion = ((MIDlet) GloftAPAL.app).getAppProperty("MIDlet-Version");
        chipSprite = null;
        reelSprite = null;
        symbolSprite = null;
        coinSprite = null;
        fontLarge = null;
        fontHuge = null;
        bonusUnlocked = false;
        resetPending = false;
        autoPlay = false;
        jackpotHit = false;
        rollCount = 0;
        pickedCell = -1;
        previousCell = -1;
        pickStep = 1;
        // Entries sum to 6+5+4+3+1+1+1+1+1 = 23, one fewer than the 24 cells; picksLeft starts
        // from the first entry, 6.
        dropTable = new int[]{6, 5, 4, 3, 1, 1, 1, 1, 1};
        picksLeft = dropTable[0];
        prefKey = null;
        message = null;
        // These per-cell arrays all have 24 slots, matching the 24 entries of cellPrizes.
        cellClaimed = new boolean[24];
        cellRevealed = new boolean[24];
        cellIds = new int[24];
        cellPositions = new int[24];
        cellValues = new int[24];
        rowFlags = new int[]{1, 0, 0, 0, 0};
        // Five rows holding cell numbers 24 down to 1; the first row has four cells and the rest
        // have five, so rowCount is 5.
        rows = new int[][]{{24, 23, 22, 21}, {20, 19, 18, 17, 16}, {15, 14, 13, 12, 11}, {10, 9, 8, 7, 6},
                {5, 4, 3, 2, 1}};
        // Ascending prize values, one per cell, from 1 up to 1000000.
        cellPrizes = new int[]{1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 5000, 10000, 15000, 20000, 25000, 30000,
                50000, 75000, 100000, 150000, 200000, 300000, 500000, 1000000};
        rowCount = rows.length;
        bonusCount = 0;
        rowCursor = 0;
        currentRow = 0;
        currentCol = 0;
        lastRow = currentRow;
        lastCol = currentCol;
        lastFreeIndex = -1;
        openedCount = 0;
        offerCount = 0;
        blinkTick = 0;
        panelOffset = 0;
        highlightIndex = 0;
        messageStep = 0;
        soundFlag = 1;
        vibrateFlag = 1;
        bonusTimer = 0;
        bestWinnings = 0;
        caseChosen = false;
    }

    /**
     * Setting nextState to 0 makes the first painted screen drawGlyphScreen. The render thread is
     * started last, after full-screen mode and the key timestamp are set.
     */
    public GameScreen() {
        setFullScreenMode(true);
        nextState = 0;
        lastKeyTime = System.currentTimeMillis();
        (new Thread(this)).start();
    }

    /**
     * Edges count as inside because both comparisons are inclusive. For example, a rectangle at x
     * 0 with width 10 accepts x = 10, so it covers 11 columns.
     */
    public static final boolean pointInRect(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (pointX >= rectX && pointX <= rectX + rectWidth && pointY >= rectY && pointY <= rectY + rectHeight) {
            return true;
        }
        return false;
    }

    /**
     * x2 and y2 act as the width and height of the first rectangle. The result is true only when a
     * corner of either rectangle lies inside the other. Two bars crossing in a plus shape, with no
     * corner inside the other bar, return false.
     */
    public static final boolean quadOverlap(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectWidth, int rectHeight) {
        if (pointInRect(x1, y1, rectX, rectY, rectWidth, rectHeight) || pointInRect(x1 + x2, y1, rectX, rectY, rectWidth, rectHeight) || pointInRect(x1, y1 + y2, rectX, rectY, rectWidth, rectHeight) || pointInRect(x1 + x2, y1 + y2, rectX, rectY, rectWidth, rectHeight) || pointInRect(rectX, rectY, x1, y1, x2, y2) || pointInRect(rectX + rectWidth, rectY, x1, y1, x2, y2) || pointInRect(rectX, rectY + rectHeight, x1, y1, x2, y2) || pointInRect(rectX + rectWidth, rectY + rectHeight, x1, y1, x2, y2)) {
            return true;
        }
        return false;
    }

    public static final void drawFrame(Graphics graphics, int firstIndex, int secondIndex) {
        // Draws two captions on the baseline y = 105+72+111 = 288. The first is left-aligned at x
        // 2, and the second is right-aligned with a 2-pixel margin on the 240-wide screen: a
        // 50-pixel caption starts at 240-50-2 = 188.
        int x = 2;
        int y = 105 + 72 + 111;
        font.drawString(graphics, captions[firstIndex], x, y);
        x = 240 - font.stringWidth(captions[secondIndex]) - 2;
        font.drawString(graphics, captions[secondIndex], x, y);
    }

    public final void drawSlantedFrame(Graphics graphics, int x1, int y1, int x2, int y2, int inset, boolean left, boolean right, int lineCount) {
        // Each step i thickens the line by one pixel, moving the left edge i pixels left while
        // widening it vertically by i at both ends.
        if (left) {
            for (int i = 0; i < lineCount; i++) {
                graphics.drawLine(x1 - i, y1 - i, x2 - i, y2 + i);
            }
        }
        // The right edge starts at x1 - inset and uses that same x for both endpoints, so its
        // lines are vertical and x2 plays no part. Each step moves one pixel right and grows one
        // pixel taller at each end.
        if (right) {
            int offset;
            int target = offset = x1 - inset;
            for (int i = 0; i < lineCount; i++) {
                graphics.drawLine(offset + i, y1 - i, target + i, y2 + i);
            }
        }
    }

    public final void showNotify() {
        // The hideNotify call runs first: if the screen was shown and appState is not 5 or 6, it
        // marks the screen hidden and stops sound. That is what lets the isHidden check below
        // pass.
        hideNotify();
        if (!isHidden) {
            return;
        }
        cursorX = 0;
        fullRedraw = true;
        isHidden = false;
        isShown = true;
        // Un-pausing here restarts painting in run, and pendingAction is cleared so no action
        // queued before the interruption is applied.
        paused = false;
        fullRedraw = true;
        needsRedraw = true;
        pendingAction = -1;
        lockInput(6);
        eventLog = eventLog + "S:";
    }

    public final void hideNotify() {
        // In appState 5 or 6, or when the screen was never shown, no pause happens; only a full
        // redraw is requested.
        if (!isShown || appState == 5 || appState == 6) {
            needsRedraw = true;
            fullRedraw = true;
            return;
        }
        isHidden = true;
        isShown = false;
        // When track 3 is playing, the choice to restart music later follows the mute setting: it
        // is set only if sound is not muted.
        if (currentTrack == 3) {
            if (!soundMuted) {
                resumeMusic = true;
            } else {
                resumeMusic = false;
            }
        }
        stopSound();
        paused = true;
        // A visibility loss during screen 9 opens the pause menu. During screen 8 past playPhase
        // 4, it switches to screen 20 with selection 15 by setting nextState directly, so
        // setScreen's resets of frameAge, reserveLow and input lock do not happen.
        if (nextState == 9) {
            openPauseMenu();
        } else if (nextState == 8 && playPhase > 4) {
            menuSelection = 15;
            nextState = 20;
        }
        needsRedraw = true;
        lockInput(6);
        eventLog = eventLog + "H:";
    }

    public final void run() {
        long l = 0;
        System.out.println("in elseeeeeeeeeeeeeeeeee ");
        while (!quitRequested) {
            Thread.yield();
            l = System.currentTimeMillis();
            // While paused the loop neither repaints nor sleeps; it only yields and checks again.
            if (paused) {
                continue;
            }
            startTime = System.currentTimeMillis();
            try {
                if (inputLock > 0) {
                    inputLock--;
                }
                // serviceRepaints makes paint finish before the frame timer starts counting. The
                // hold below then makes a frame last at least 66 ms, plus the 20 ms sleep.
                repaint();
                serviceRepaints();
                // hold each frame for at least 66 ms
                do {
                    l = System.currentTimeMillis() - startTime;
                    Thread.yield();
                } while (l >= 0L && l < 66L);
                Runtime.getRuntime().freeMemory();
            } catch (Exception ex) {
            }
            try {
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        }
        // Reached only once quitRequested is set, so the MIDlet is destroyed from the render
        // thread.
        GloftAPAL.app.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        // The order matters: the queued action is applied before the regular update, so the update
        // and the drawing already see its effect.
        if (pendingAction != -1) {
            updateLogic();
        }
        if (appState != 5) {
            update();
        }
        // Screen 13 is drawn on every frame whatever needsRedraw says, because it depends on
        // MenuCanvas.update running each time.
        if (needsRedraw || nextState == 13) {
            needsRedraw = false;
            drawCurrentScreen(graphics);
        }
        pendingAction = -1;
    }

    /**
     * Draw based on scene ID.
     */
    public final void drawCurrentScreen(Graphics graphics) {
        // Values 10, 12 and 18 have no screen and draw nothing; updatePause still runs after the
        // switch for every state.
        switch (nextState) {
            case 0:
                drawGlyphScreen(graphics);
                break;
            case 1:
                drawLoadingStep(graphics);
                break;
            case 2:
                drawTextScreenA(graphics);
                break;
            case 3:
                drawBackgroundImage(graphics);
                break;
            case 4:
                drawTextScreenB(graphics);
                break;
            case 5:
                drawTitleScreen(graphics);
                break;
            case 6:
                drawSplashScreen(graphics);
                break;
            case 7:
                drawMenu(graphics, alphabetFont);
                break;
            case 8:
                drawState(graphics);
                break;
            case 9:
                drawNameScreen(graphics);
                break;
            case 11:
                // With betAmount at 0 the stats view is shown, and any other amount shows the
                // chart.
                if (betAmount == 0) {
                    drawStats(graphics);
                    break;
                }
                drawChart(graphics);
                break;
            case 13:
                MenuCanvas.update();
                // When MenuCanvas reaches state 1, this screen hands off to the high scores (14)
                // if a new best was flagged, clearing that flag, and otherwise to screen 7.
                if (MenuCanvas.state == 1) {
                    if (newBest) {
                        setScreen(14);
                        newBest = false;
                    } else {
                        setScreen(7);
                    }
                }
                if (GameLogic.pendingUrl != null) {
                    try {
                        new Thread() {
                            public final void run() {
                                try {
                                    // The URL is cleared before platformRequest, so each pending
                                    // URL is requested once, on its own thread, while paint
                                    // carries on.
                                    String url = GameLogic.pendingUrl;
                                    GameLogic.pendingUrl = null;
                                    ((MIDlet) GloftAPAL.app).platformRequest(url);
                                    return;
                                } catch (Throwable ex) {
                                    return;
                                }
                            }
                        }.start();
                    } catch (Exception exception) {
                    }
                }
                GameLogic.draw(graphics);
                break;
            case 14:
                drawHighScores(graphics);
                break;
            case 15:
                drawTitle(graphics);
                break;
            case 16:
                drawRecords(graphics);
                break;
            case 17:
                drawScoreBoard(graphics);
                break;
            case 19:
                drawLoadingScreen(graphics);
                break;
            case 20:
                drawMenuList(graphics);
                break;
            case 21:
                drawCenteredMessage(graphics);
                break;
            case 22:
                drawMainMenu(graphics);
                break;
            case 23:
                drawHelpPage(graphics);
                break;
            case 24:
                drawCredits2(graphics);
                break;
            case 25:
                drawOptions(graphics);
                break;
            case 26:
                drawCountdown(graphics);
                break;
            case 27:
                drawLevelSelect(graphics);
                break;
            default:
                break;
        }
        updatePause();
    }

    private void setScreen(int screen) {
        // reserveLow is -2 only for screens 16, 19 and 26 and is reset to 0 for every other
        // screen.
        if (screen == 16 || screen == 19 || screen == 26) {
            reserveLow = -2;
        } else {
            reserveLow = 0;
        }
        frameAge = 0;
        nextState = screen;
        needsRedraw = true;
        fullRedraw = true;
        // Entering screen 7 resets the bonus round, restores the saved main-menu selection and
        // sets reelSpeed to 4. If bonusSprites was loaded, it also drops every bonus resource
        // reference.
        if (screen == 7) {
            loadProgress = 0;
            bonusActive = false;
            bonusWon = false;
            playPhase = 1;
            if (bonusSprites != null) {
                bonusImage = null;
                bonusFont = null;
                dimFont = null;
                bonusTexts = null;
                bonusSprites = null;
            }
            menuSelection = mainMenuSelection;
            reelSpeed = 4;
            menuEntered = true;
            centerX = 240;
            centerY = 240 + 24;
        }
        // These lines run for every screen, including 7, so the centre always ends up at 120,152
        // with zero offset.
        centerX = 120;
        centerY = 120 + 32;
        offsetX = 0;
        offsetY = 0;
        // Input is held off for three frames after each screen change; run lowers inputLock by one
        // per frame.
        lockInput(3);
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        // Covers 240 by 240+32+32 = 304 pixels in black.
        graphics.fillRect(0, 0, 240, 240 + 32 + 32);
    }

    private Image loadImage(String name) {
        try {
            // Any failure, such as a missing resource, returns null, so callers must check for
            // null before drawing the result.
            return Image.createImage(name);
        } catch (Exception ex) {
        }
        return null;
    }
}
