/*
 * Drives one full-screen canvas for a slot-style game. A thread started by the constructor
 * repaints at most about once every 86 ms. Each paint applies any queued action, advances the
 * logic, then draws the screen that currentScreen selects. Screen changes go through setScreen, which
 * resets per-screen counters and locks input for a few frames; screen 7 also drops the bonus
 * resources. The visibility callbacks pause the loop, stop sound and may send play to a pause
 * menu. Most state sits in static fields shared with other classes, and the static initializer
 * fills fixed tables for animation, layout, prizes and keypad letters.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Both the canvas and its own render loop: run repaints it, and the PlayerListener interface lets
 * it receive media player events.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    /*
     * Implements a 240x304 game canvas whose key handling, per-tick updates and painting are all
     * routed through two screen numbers. Raw key codes become small action numbers in pendingAction
     * unless inputLock is set. handleInput and update branch on currentScreen, and when currentScreen is 9
     * they hand off to sub-screen handlers chosen by subScreen; drawSubScreen paints by the same
     * value. The intro steps stage from 62 to 67, then a name screen flickers random names before
     * settling on defaultName, and startGame opens a board of 24 shuffled cells positioned from
     * bidGrid. Many static counters such as frameTimer, and flags such as drawBackground, are shared
     * by every screen, so changing sub-screens through enterSubScreen is what resets them.
     *
     * Runs a grid-based box-picking round on a J2ME canvas: the player moves a cursor over a grid of
     * numbered boxes, each hiding one value from a 24-entry pay table. The first box selected becomes
     * the player's own, and each later selection reveals a value. The pay table is then redrawn with
     * that value blinking and sliding off screen. Navigation, opening and drawing share static state:
     * the cursor row and column, per-box claimed flags, per-value revealed flags and the mode in
     * payTableMode. A countdown through dropTable decides when an offer is computed from the average of
     * the values still hidden.
     *
     * Runs a phase-driven screen on a 240x304 canvas. The byte screenPhase selects the phase:
     * updateState advances per-tick counters, handleKeyState acts on the latest pendingAction, and
     * drawPhaseScreen paints whatever the current phase needs. All three share static counters such
     * as frameTimer, animTimer, fadeLevel, cursorPos, bonusCount, difficulty and wrappedLines, so each
     * transition helper resets the counters its next phase relies on before it changes screenPhase.
     * Phases usually run 3→5→4, then either 10 on a first game or 7→8→9; phases 8 and 10 offer a
     * two-way choice that rightChoice toggles. Drawing reads state set by the tick and key handlers
     * and also changes some of it, such as blinkFrame, blinkTick and frameTimer.
     *
     * Runs a game canvas's timed sprite animations and its end-of-round result screen. drawPhase reads
     * the fadeLevel bit mask and, for each set bit, draws one clipped sprite sequence and steps it
     * through a paired frame and duration table; when a sequence ends, its advance method rewrites
     * fadeLevel to hand off to the next. All sequences share the static counters cursorPos,
     * blinkCounter, spinnerFrame, flashCounter and animTimer. renderFrame builds a 240x304 off-screen
     * image in stages keyed by idleTicks, sets bidAccepted by comparing bonusTimer with a payouts
     * entry, and overlays confetti, blinking prompts and a wrapped message panel. drawResultPanel
     * raises pendingEvents on each call, and checkSkip reads it to leave for the menu through
     * returnFromResults and clearResources.
     *
     * A Canvas game screen that draws and steps a level-select board, a loader that runs in stages,
     * and several text screens. Most of its state sits in static fields shared by every method.
     * Painting goes through drawState and keys go through handleStateKey, and both switch on gameState.
     * Handlers change gameState and set needsRedraw so the next paint shows the new screen. Confirming
     * a board cell goes to the level-info state, then the loader, which works across several frames
     * and ends by entering state 5. High scores are saved as 20 longs in one record of a RecordStore.
     */
    /**
     * When true, run skips painting and sleeping entirely and just loops; hideNotify sets it and
     * showNotify clears it.
     * These static flags and pendingAction are shared with code beyond this class; -1 in pendingAction
     * means no key is waiting.
     */
    public static boolean paused = false;
    /**
     * Starts as ":" and grows by "S:" on each showNotify and "H:" on each hideNotify, giving a
     * trace of visibility changes.
     * openGameMenu appends "P:" and "B:" markers to this log each time the menu is entered.
     */
    public static String eventLog = ":";
    public boolean isHidden = true;
    public boolean isShown = false;
    /**
     * Checked in paint; a screen is drawn only while this is true (or on screen 13), and paint
     * clears it before drawing.
     * Set to true by almost every paint and screen change so the next frame is painted again.
     * Checked by the paint loop; screens that animate set it on every paint so frames keep coming.
     * Set to true by every handler and loader step that changes what is shown, so another frame
     * gets painted.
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
     * Action chosen by keyToAction for the current key, with -1 meaning none; enterSubScreen,
     * startGame and screen 6 clear it so a key never carries over into a new screen.
     * Starts at -1, which matches no branch in handleKeyState, so no transition fires until a code
     * is stored.
     * Action code of the key being handled; the handlers compare it with fixed codes, where 1 to
     * 10 are the multi-tap letter keys.
     * Action code read by the key handlers; -1 matches no case in any switch, so nothing happens.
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
    private int animTick = 0;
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
    public boolean hudVisible = true;
    /**
     * Eight bet sizes; betLevel starts at 1, which selects 20 if it is used as an index here.
     * Percentages applied to the hidden-value average, indexed by currentLevel; each computePayout
     * call moves to the next entry, starting at 20.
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
    /**
     * Together with fadeX, fadeY and frameAge, this is static, so it is shared by every instance;
     * setScreen resets frameAge to 0 on each screen change.
     * Draw code ends phase 3 when this equals 64 and phase 4 when it equals 1; transitions store 1,
     * 8, 16 or 64.
     */
    private static int fadeLevel = 128;
    private static int fadeY = 0;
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
    public static int spriteOffset = 0;
    public static int pageCount = 4;
    public int pageOffset = 0;
    private static int messagePanelY = 0;
    private static int messagePanelWidth = 0;
    private static int messagePanelHeight = 0;
    private boolean hintShown = false;
    private boolean tapped = false;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    /**
     * The static fields declared without a value here get their values in the static initializer
     * below.
     */
    private static String[] menuLabels;
    public Sprite titleFont = null;
    private static int progressBorderColor;
    private static int progressFillColor;
    public static final int[] leverFrames;
    public static final int[] handleFrames;
    public static final int[] arrowFrames;
    public static int alpha;
    public static final int[] reelOrder;
    public static int reelIndex;
    private static int centerY;
    private static int halfWidth;
    private static int halfHeight;
    private static final int[] flameColors;
    public static boolean pulseShrinking;
    private static int blinkTimer;
    public int mainMenuSelection = 0;
    public int previousSelection = 0;
    public static final int[] lineCounts;
    public static final int[] lineChoices;
    public boolean blinkOn = true;
    public int[] lineWins;
    public boolean textDirty = false;
    public boolean textFits = true;
    public int textScroll = 0;
    public int betAmount = 0;
    public int choiceIndex = 0;
    public boolean confirmName = false;
    public boolean nameFull = false;
    public char currentChar = ' ';
    public static String playerName;
    public int keyLetterIndex = 0;
    public int enteredChars = 0;
    private RecordStore recordStore = null;
    private int winnings = 0;
    private boolean dealAccepted = false;
    private boolean nameSaved = false;
    private int noDealMin = 0;
    private int dealMax = 0;
    private int dealMin = 0;
    private static int savedNameLength;
    public static int penceTotal;
    public Sprite scoreFont = null;
    public static final int[][] payoutPatterns;
    public static final int[] levelThresholds;
    public static final int[] panelColors;
    public static final int[] panelShadeColors;
    public static final int[] buttonX;
    public static final int[] buttonY;
    public static final int[] labelX;
    public static final int[] iconX;
    public static final int[] labelY;
    public boolean scoresShown = false;
    public String[] messageLines = new String[1];
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] particleSpeed;
    public int particleCount = 0;
    public int particleTimer = 0;
    public int particleSpawn = 0;
    public static int levelCursorRow;
    public static int levelCursorCol;
    public static int levelCell;
    public Sprite cardSprites = null;
    public Sprite fontHud = null;
    public boolean inGame = false;
    public boolean boardMode = false;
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
    public String titleText = null;
    public String loseMessage = null;
    public static int textCount;
    public static int[] textOffsets;
    public static byte[][] textData;
    public static DataInputStream resourceStream;
    public static String[] messages;
    public static String[] cachedLabels;
    public static final int[] screenFlags;
    private Player player = null;
    public int currentAnimation = -1;
    public static long lastKeyTime;
    /**
     * Counts down by one in each pass of run while above zero; setInputLock sets it from showNotify,
     * hideNotify and setScreen.
     * While above zero, handleKey drops every key; enterSubScreen sets it to 3 so a key held across a
     * screen change is not acted on.
     */
    private static int inputLock;
    public static boolean soundMuted;
    private static boolean resumeMusic;
    public static boolean audioEnabled;
    public static String errorText;
    public int menuIndex = 0;
    public static Random random;
    public static int volumeLevel;
    public static Sprite font;
    public static final String appVersion;
    private boolean checkFullScores = true;
    private boolean cursorDrawn = false;
    private boolean newBest = false;
    private Sprite logoFont = null;
    private Sprite boldFont = null;
    private Image backgroundImage = null;
    private Sprite hudFont = null;
    private Sprite alphabetFont = null;
    private Sprite dimFont = null;
    private Sprite wrapFont = null;
    private Sprite highlightFont = null;
    private Sprite bodyFont = null;
    private Sprite fontSmall = null;
    private Sprite oneFont = null;
    private Sprite dialogFont = null;
    private Sprite backgroundSprite = null;
    private Sprite iconFont = null;
    private Sprite buttonFont = null;
    private Sprite amountFont = null;
    private Sprite borderCorner = null;
    private Sprite buttonSprite = null;
    private static Sprite reelSprite;
    private static Sprite symbolSprite;
    public static Sprite fontHuge;
    private int stepSize = 1;
    private static boolean bonusUnlocked;
    private static boolean resetPending;
    private static boolean autoPlay;
    private static boolean offerDue;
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
    public static final int[] cellValues;
    public static final int[] rowFlags;
    public static final int[][] rows;
    public static final int[] cellPrizes;
    public static final int rowCount;
    private static int rowCursor;
    private static int currentRow;
    private static int currentCol;
    private static int lastRow;
    private static int lastCol;
    private static int lastFreeIndex;
    public static int openedCount;
    private static int offerCount;
    private static int panelOffset;
    private static int highlightIndex;
    private static int messageStep;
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
        progressBorderColor = -1;
        progressFillColor = -30929;
        loadProgress = 0;
        leverFrames = new int[]{9, 10};
        handleFrames = new int[]{13, 14};
        arrowFrames = new int[]{41, 42};
        OPTION_LABELS = leverFrames;
        HELP_MENU_LABELS = handleFrames;
        choiceTextIds = arrowFrames;
        alpha = 255;
        // Reel draw order 0 to 3; reelIndex walks it from 0.
        reelOrder = new int[]{0, 1, 2, 3};
        bgRows = reelOrder;
        reelIndex = 0;
        // Start-up centre of 240,261; setScreen replaces it with 120,152 on every screen change.
        centerX = 240;
        centerY = 261;
        halfWidth = 0;
        halfHeight = 0;
        flameColors = new int[]{-4027866, -2515402, -676045};
        pulseColors = flameColors;
        pulseIndex = 0;
        pulseOffset = 0;
        pulseShrinking = false;
        menuItemsDue = false;
        blinkTimer = 0;
        // lineCounts runs 1 to 8, while lineChoices has seven entries and skips 3.
        lineCounts = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        lineChoices = new int[]{1, 2, 4, 5, 6, 7, 8};
        extendedMenuItems = lineCounts;
        basicMenuItems = lineChoices;
        aboutScroll = 0;
        highScores = new int[20];
        playerName = "";
        // Multi-tap table indexed by keypad digit: key 0 gives a space, key 1 an underscore, and
        // keys 2 to 9 the standard letter groups, so pressing 7 four times steps P, Q, R, S.
        asciiTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
                {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        savedNameLength = 0;
        poundsTotal = 0L;
        penceTotal = 0;
        // Twenty patterns paired by index with the twenty ascending levelThresholds, from 10000 up
        // to 400000.
        payoutPatterns = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2},
                {3, 2, 1}, {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 2, 2, 1}, {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        layoutTable = payoutPatterns;
        levelThresholds = new int[]{10000, 15000, 20000, 25000, 30000, 40000, 50000, 60000, 70000, 80000, 90000,
                100000, 105000, 110000, 120000, 130000, 140000, 150000, 200000, 400000};
        rewardTable = levelThresholds;
        tierThresholds = levelThresholds;
        // Five panel colours paired by index with five shade colours.
        panelColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        panelShadeColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        emptyCellGradient = panelColors;
        wonCellGradient = panelShadeColors;
        // Four-entry layout for a 2 by 2 button grid, with columns at x 0 and 129 and rows at y
        // 158 and 224. Labels sit 5 pixels in and 5 down from each button, and icons sit 10 pixels
        // in.
        buttonX = new int[]{0, 129, 0, 129};
        buttonY = new int[]{158, 158, 224, 224};
        labelX = new int[]{5, 129, 5, 129};
        iconX = new int[]{10, 134, 10, 134};
        labelY = new int[]{163, 163, 229, 229};
        cardSideX = buttonX;
        cardY = buttonY;
        cardX = labelX;
        answerTextX = iconX;
        answerTextY = labelY;
        gameState = 2;
        // Three parallel arrays of 40, where one index describes one particle; particleCount says
        // how many are in use.
        particleX = new int[40];
        particleY = new int[40];
        particleSpeed = new int[40];
        poolAHistory = particleX;
        poolBHistory = particleY;
        poolCHistory = particleSpeed;
        slotIds = particleX;
        slotFlags = particleSpeed;
        unlockedRow = 0;
        levelCursorRow = 0;
        levelCursorCol = 0;
        levelCell = 0;
        // frameColors and alertColors each have two entries, matching the two slots of
        // alertTimers.
        frameColors = new int[]{-13409237, -12855263};
        alertColors = new int[]{-65536, -6153959};
        bonusCardIds = frameColors;
        wrongFlashColors = alertColors;
        alertTimers = new int[2];
        pickCount = 0;
        // Thirteen flags, with 1 only at indices 10 and 12.
        screenFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
        audioFormats = screenFlags;
        lastKeyTime = 0L;
        soundMuted = false;
        resumeMusic = true;
        currentScreen = 0;
        subScreen = 0;
        audioEnabled = false;
        errorText = null;
        frameTimer = 0;
        random = new Random();
        volumeLevel = 2;
        difficulty = 2;
        font = null;
        // Read from the application descriptor through the running MIDlet; getAppProperty returns
        // null when the key is absent.
        appVersion = GloftAPAL.app.getAppProperty("MIDlet-Version");
        versionSuffix = appVersion;
        reelSprite = null;
        symbolSprite = null;
        fontHuge = null;
        bonusUnlocked = false;
        resetPending = false;
        autoPlay = false;
        offerDue = false;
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
        slotBonus = cellValues;
        rowFlags = new int[]{1, 0, 0, 0, 0};
        slotMultipliers = rowFlags;
        // Five rows holding cell numbers 24 down to 1; the first row has four cells and the rest
        // have five, so rowCount is 5.
        rows = new int[][]{{24, 23, 22, 21}, {20, 19, 18, 17, 16}, {15, 14, 13, 12, 11}, {10, 9, 8, 7, 6},
                {5, 4, 3, 2, 1}};
        // Ascending prize values, one per cell, from 1 up to 1000000.
        cellPrizes = new int[]{1, 1, 5, 10, 15, 20, 50, 100, 250, 500, 5000, 10000, 15000, 20000, 25000, 30000,
                50000, 75000, 100000, 150000, 200000, 300000, 500000, 1000000};
        payouts = cellPrizes;
        rowCount = rows.length;
        bidGrid = rows;
        cellMap = rows;
        gridCount = rowCount;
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
        payTableMode = 1;
        screenPhase = 1;
        bonusTimer = 0;
        bestWinnings = 0;
        caseChosen = false;
    }

    /**
     * Setting currentScreen to 0 makes the first painted screen drawGlyphScreen. The render thread is
     * started last, after full-screen mode and the key timestamp are set.
     */
    public GameScreen() {
        setFullScreenMode(true);
        currentScreen = 0;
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
        font.drawString(graphics, messages[firstIndex], x, y);
        x = 240 - font.stringWidth(messages[secondIndex]) - 2;
        font.drawString(graphics, messages[secondIndex], x, y);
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
        choiceIndex = 0;
        drawBackground = true;
        isHidden = false;
        isShown = true;
        // Un-pausing here restarts painting in run, and pendingAction is cleared so no action
        // queued before the interruption is applied.
        paused = false;
        drawBackground = true;
        needsRedraw = true;
        pendingAction = -1;
        setInputLock(6);
        eventLog = eventLog + "S:";
    }

    public final void hideNotify() {
        // In appState 5 or 6, or when the screen was never shown, no pause happens; only a full
        // redraw is requested.
        if (!isShown || subScreen == 5 || subScreen == 6) {
            needsRedraw = true;
            drawBackground = true;
            return;
        }
        isHidden = true;
        isShown = false;
        // When track 3 is playing, the choice to restart music later follows the mute setting: it
        // is set only if sound is not muted.
        if (currentAnimation == 3) {
            if (!soundMuted) {
                resumeMusic = true;
            } else {
                resumeMusic = false;
            }
        }
        stopMusic();
        paused = true;
        // A visibility loss during screen 9 opens the pause menu. During screen 8 past playPhase
        // 4, it switches to screen 20 with selection 15 by setting currentScreen directly, so
        // setScreen's resets of frameAge, reserveLow and input lock do not happen.
        if (currentScreen == 9) {
            openGameMenu();
        } else if (currentScreen == 8 && gameState > 4) {
            menuIndex = 15;
            currentScreen = 20;
        }
        needsRedraw = true;
        setInputLock(6);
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
        if (subScreen != 5) {
            update();
        }
        // Screen 13 is drawn on every frame whatever needsRedraw says, because it depends on
        // MenuCanvas.update running each time.
        if (needsRedraw || currentScreen == 13) {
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
        switch (currentScreen) {
            case 0:
                drawGlyphScreen(graphics);
                break;
            case 1:
                drawLoadingStep(graphics);
                break;
            case 2:
                drawCopyrightScreen(graphics);
                break;
            case 3:
                drawBackgroundImage(graphics);
                break;
            case 4:
                drawDisclaimerScreen(graphics);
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
                drawSubScreen(graphics);
                break;
            case 11:
                // With betAmount at 0 the stats view is shown, and any other amount shows the
                // chart.
                if (betAmount == 0) {
                    paintStats(graphics);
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
                                    GloftAPAL.app.platformRequest(url);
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
                paintAbout(graphics);
                break;
            case 15:
                drawTitle(graphics);
                break;
            case 16:
                drawRecords(graphics);
                break;
            case 17:
                drawNameEntry(graphics);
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
                paintHelpMenu(graphics);
                break;
            case 23:
                paintHelpText(graphics);
                break;
            case 24:
                paintControls(graphics);
                break;
            case 25:
                paintOptions(graphics);
                break;
            case 26:
                paintReset(graphics);
                break;
            case 27:
                paintResetConfirm(graphics);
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
            frameTimer = -2;
        } else {
            frameTimer = 0;
        }
        blinkCounter = 0;
        currentScreen = screen;
        needsRedraw = true;
        drawBackground = true;
        // Entering screen 7 resets the bonus round, restores the saved main-menu selection and
        // sets reelSpeed to 4. If bonusSprites was loaded, it also drops every bonus resource
        // reference.
        if (screen == 7) {
            loadProgress = 0;
            boardMode = false;
            inGame = false;
            gameState = 1;
            if (fontHud != null) {
                bonusImage = null;
                cardSprites = null;
                dimFont = null;
                cachedLabels = null;
                fontHud = null;
            }
            menuIndex = mainMenuSelection;
            pulseOffset = 4;
            pulseShrinking = true;
            centerX = 240;
            centerY = 240 + 24;
        }
        // These lines run for every screen, including 7, so the centre always ends up at 120,152
        // with zero offset.
        centerX = 120;
        centerY = 120 + 32;
        halfWidth = 0;
        halfHeight = 0;
        // Input is held off for three frames after each screen change; run lowers inputLock by one
        // per frame.
        setInputLock(3);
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
	public static int lastSubScreen = 0;
	public static int resumeSubScreen = lastSubScreen;
	/**
	 * Intro stage: advanceIntro steps it from 62 up to 66, and 67 marks the intro as finished so
	 * the next trigger starts the game.
	 * advanceSpinner compares this with 63 to decide whether the intro phase follows the spinner.
	 */
	static int stage = 62;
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
	 * then clears it; enterSubScreen raises it again.
	 * When true, drawNameEntry repaints the whole screen including the fixed prompt lines; it is
	 * cleared after one such frame, so later frames repaint only the name row and the bottom row.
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
	private int idleCounter = 0;
	public static final int[] CONFETTI_COLORS = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112,
			-12860700, -278355, -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919,
			-845764, -845584, -8496514, -3543932};
	public boolean assetsDirty = false;
	public static final int[] bgRows;
	public static int comboCount;
	public int frameIndex = 0;
	public int frameDelay = 0;
	public static String statusText;
	public int cursorY = 0;
	private int bonusValue = 0;
	/**
	 * Name shown after the random names, and the text substituted for "%S" in the greeting that
	 * follows.
	 * Holds the name last written to or read from the record store.
	 */
	private String highScoreTable = "XXX";
	public static int credits;
	public boolean codeAEntered = false;
	public int scrollOffset = 0;
	public int scrollLimit = 0;
	/**
	 * Top-level screen number that picks the branch in handleInput and update; 9 hands control to
	 * the sub-screens below.
	 */
	public static int currentScreen;
	/**
	 * Current sub-screen number used by updateSub, updateSubScreen and drawSubScreen; enterSubScreen
	 * moves its old value into lastSubScreen before replacing it.
	 */
	public static int subScreen;
	/**
	 * Shared frame counter reused as a delay by the intro, the name screen, update and
	 * animateSlot, so each of them resets it before starting its own count.
	 * Shared tick counter. A test like frameTimer++ > 10 passes on the 12th call after a reset to
	 * 0.
	 * Shared between tickPulse, paintReset and resetGame, so whichever screen runs last leaves its
	 * value for the next one.
	 * Counts paints; the splash blink and the loader steps both run on it.
	 */
	public static int frameTimer;
	private Sprite background = null;
	private Image backdropImage = null;
	private static Sprite bSprite;
	private int comboStep = 1;
	private static boolean bossDefeated;
	private static boolean autoFire;
	private static int dirX;
	private static int lastDirY;
	private int comboTimer = 0;
	private int hitCount = 0;
	private int barWidth = 0;
	private int messageWidth = 0;
	/**
	 * Shuffled cell ids, indexed by a cell's 1-based id minus one; drawGame looks up payouts
	 * through it.
	 * Maps box number minus one to the pay-table index hidden in that box.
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
	 * Rows of 1-based box numbers; rows may differ in length, and navigation wraps within them.
	 */
	public static final int[][] bidGrid;
	public static final int[] payouts;
	public static final int gridCount;
	public static int colorLight;
	private static int searchRange;
	private static int messageLength;
	public int charIndex = 0;

	private void drawCenteredText(Graphics graphics, String msg, int y) {
		// Centres the text on the 240-pixel width: a 100-pixel string starts at x 70.
		int w = alphabetFont.stringWidth(msg);
		alphabetFont.drawString(graphics, msg, (240 - w) >> 1, y);
	}

	private void drawBackgroundSprite(Graphics gfx) {

		background.drawFrame(gfx, 0, 120, 152, 0, 0, 0);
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
		// While screenPhase is 7 on sub-screen 4 of screen 9, raw codes 3 to 6 are swallowed and
		// only re-arm the input lock instead of becoming actions.
		if (screenPhase == 7 && currentScreen == 9 && subScreen == 4 && (key == 5 || key == 6 || key == 4 || key == 3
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
	 * Consumes pendingAction once per call by handing it to the handler for currentScreen; screen 9
	 * goes on to updateSubScreen, which branches on subScreen.
	 */
	public final void updateLogic() {
		if (currentScreen == 9) {
			updateSubScreen();
			return;
		} else if (currentScreen == 8) {
			handleStateKey();
			return;
		} else if (currentScreen == 20) {
			moveSelection();
			return;
		} else if (currentScreen == 21) {
			beginGame();
			return;
		} else if (currentScreen == 7) {
			handleMainMenuKey();
			return;
		} else if (currentScreen == 17) {
			handleFireKey();
			return;
		} else if (currentScreen == 14) {
			handleAboutKey();
			return;
		} else if (currentScreen == 25) {
			handleOptionsKey();
			return;
		} else if (currentScreen == 27) {
			handleResetConfirmKey();
			return;
		} else if (currentScreen == 22) {
			handleHelpMenuKey();
			return;
		} else if (currentScreen == 23) {
			handleHelpTextKey();
			return;
		} else if (currentScreen == 24) {
			handleControlsKey();
			return;
		} else if (currentScreen == 11) {
			handleBackKey();
			return;
		} else if (currentScreen == 13) {
			return;
		} else if (currentScreen == 6) {
			// Drops the image so it can be reclaimed before moving on to screen 7.
			backdropImage = null;
			setScreen(7);
			menuIndex = 0;
			pendingAction = -1;
			return;
		} else if (currentScreen == 5) {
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
			progressBorderColor = -65536;
			progressFillColor = -30929;
			return;
		} else if (currentScreen == 15) {
			handleExitKey();
		}
	}

	/**
	 * Time-driven transitions: screen 3 moves on after a frame count, screens 4, 2 and 0 after a
	 * wall-clock delay measured from lastKeyTime; screens 9 and 17 get per-tick work instead.
	 */
	public final void update() {
		if (currentScreen == 9) {
			updateSub();
			return;
		} else if (currentScreen == 17) {
			commitPendingChar();
			return;
		}

		else if (currentScreen == 3) {
			// The check uses the value before the increment, so starting from 0 it passes on the
			// 52nd call.
			if (frameTimer++ > 50) {

				backdropImage = loadImage("/logo.png");
				setScreen(2);
				return;
			}
		} else if (currentScreen == 4) {
			if (System.currentTimeMillis() - lastKeyTime > 5 * 1000) {
				wrappedLines = null;
				setScreen(5);
				// Restarting the clock gives screen 5 a fresh 5-second window from now.
				lastKeyTime = System.currentTimeMillis();
				return;
			}
		}

		else if (currentScreen == 2) {
			if (System.currentTimeMillis() - lastKeyTime > 5 * 1000) {
				wrappedLines = null;
				setScreen(4);
				lastKeyTime = System.currentTimeMillis();
				return;
			}
		} else if (currentScreen == 0) {
			if (System.currentTimeMillis() - lastKeyTime > 3 * 1000) {
				setScreen(1);
				return;
			}
		}
	}

	/**
	 * Paints whichever sub-screen subScreen names; numbers without a case paint nothing here.
	 */
	private void drawSubScreen(Graphics g) {
		switch (subScreen) {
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
				drawPhaseScreen(g);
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
				drawPanel(g, messagePanelX, messagePanelY, messagePanelWidth, messagePanelHeight);
			}

			firstRun = false;
		}
	}

	/**
	 * Every sub-screen change goes through here: it records resumeSubScreen (except for menu 5), locks
	 * input for 3, forces a full background repaint and clears the pending action. Music stops
	 * when entering the menu with audio on, and entering the board (2) drops two sprite
	 * references.
	 */
	private void enterSubScreen(int nextSubScreen) {
		if (nextSubScreen != 5) {
			resumeSubScreen = nextSubScreen;
		}

		if (nextSubScreen == 0) {
			idleCounter = 0;
		}

		setInputLock(3);
		blinkCounter = 0;
		drawBackground = true;
		needsRedraw = true;
		pendingAction = -1;
		// Keeps the screen being left.
		lastSubScreen = subScreen;
		subScreen = nextSubScreen;
		if (audioEnabled) {
			if (subScreen == 5) {
				stopMusic();
			}
		}

		if (subScreen == 2) {
			buttonSprite = null;
			bodyFont = null;
		}
	}

	private void openGameMenu() {

		// The countdown and redraw are set before enterSubScreen runs, and enterSubScreen does not reset
		// them, so both reach the menu.
		eventLog = new StringBuffer().append(eventLog).append("P:").toString();
		menuIndex = 15;
		needsRedraw = true;
		eventLog = new StringBuffer().append(eventLog).append("B:").toString();
		enterSubScreen(5);
	}

	/**
	 * Per-tick work for screen 9, chosen by sub-screen; sub-screens 4, 3, 0 and 7 have timed
	 * behaviour here.
	 */
	private void updateSub() {
		if (subScreen == 4) {
			updateState();
			return;
		} else if (subScreen == 3) {
			updateAnimation();
			return;
		}

		else if (subScreen == 0) {
			updateIntro();
			return;
		}

		else if (subScreen == 7) {
			checkIdleTimeout();

		}
	}

	private void updateSubScreen() {
		if (subScreen == 2) {
			handleGameKeys();
			return;
		} else if (subScreen == 4) {
			handleKeyState();
			return;
		} else if (subScreen == 3) {
			checkInput();
			return;
		} else if (subScreen == 5) {
			moveSelection();
			return;
		} else if (subScreen == 6) {
			beginGame();
			return;
		} else if (subScreen == 9) {
			// Input on sub-screen 9 is ignored while assetsDirty is set.
			if (!assetsDirty) {
				checkSkip();
				return;
			}
		} else if (subScreen == 0) {
			handleIntroKeys();
			return;
		} else if (subScreen == 7) {
			handleStateTimeout();

		}
	}

	private void drawIntro(Graphics g) {
		if (drawBackground) {
			drawHeader(g);
			// && binds tighter than ||, so the highlight shows either at stage 63 once animTimer
			// reaches 2*difficulty, or at any stage from 64 to 66.
			if (stage == 63 && animTimer >= 2 * difficulty || (stage > 63 && stage < 67)) {
				backgroundSprite.drawFrame(g, highlightIds[highlightIds.length - 1], 120, 150, 0, 0, 0);
			} else {
				backgroundSprite.drawFrame(g, 0, 120, 150, 0, 0, 0);
			}

			drawFrame(g, 38, 37);
			drawBackground = false;
		}

		drawPhase(g);
		blinkCursor(g);
		if (currentAnimation != 1) {
			// idleCounter is reset to 0 by enterSubScreen(0), so track 1 starts on the second paint
			// after entering the intro, unless animation 1 is already current.
			if (idleCounter++ == 1) {
				playTrack(1);
			}
		}
	}

	private void drawSubScreenBackground(Graphics g) {
		if (subScreen == 0) {
			drawHeader(g);
			return;
		}

		drawMenuBackground(g);
	}

	private void drawHeader(Graphics gfx) {
		clearScreen(gfx);
		iconFont.drawFrame(gfx, 0, 120, 152, 0, 0, 0);
	}

	/**
	 * Over a 52-call cycle, the two calls whose incremented count is 50 or 51 draw frame 0, and
	 * the next call draws frame 1 and restarts the count; every call asks for a redraw.
	 */
	private void blinkCursor(Graphics g) {
		if (animCounter++ > 50) {
			animCounter = 0;
			backgroundSprite.drawAnimFrame(g, 15, 1, 120, 150, 0, 0, 0);
		} else if (animCounter >= 50) {
			backgroundSprite.drawAnimFrame(g, 15, 0, 120, 150, 0, 0, 0);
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
			focusIndex = alphabetFont.stringWidth(highScoreTable);
			stage = 67;
			nameFull = false;
			enterSubScreen(1);
			frameTimer = 0;
		}

		needsRedraw = true;
	}

	/**
	 * Resets the game state and switches to the board sub-screen before choosing a random cell,
	 * then wraps message 74 to 214 pixels for the board panel.
	 */
	private void startBoard() {
		idleCounter = 0;
		screenPhase = 1;
		bestWinnings = 0;
		dealAccepted = false;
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
		enterSubScreen(2);
		pickRandomCell();
		difficulty = 2;
		bonusCount = 0;
		wrappedLines = null;
		wrappedLines = wrapFont.wrapText(messages[74], 214);
		iconFont = null;
		comboStep = 1;
		if (subScreen == 2) {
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
			startBoard();
			return;
		}
	}

	private void handleIntroKeys() {
		// Before the intro ends, action 18 opens the menu, actions 17 and 6 step the intro, and 19
		// skips straight to the name screen; afterwards, 19, 17 and 6 start the game.
		if (stage < 67) {
			if (pendingAction == 18) {
				openGameMenu();
				return;
			} else if (pendingAction == 17 || pendingAction == 6) {
				advanceIntro();
				return;
			} else if (pendingAction == 19) {
				stage = 67;
				focusIndex = alphabetFont.stringWidth(highScoreTable);
				enterSubScreen(1);
				return;
			}
		} else if (pendingAction == 19 || pendingAction == 17 || pendingAction == 6) {
			startBoard();
			return;
		} else if (pendingAction == 18) {
			openGameMenu();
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
				alphabetFont.drawTextBox(g, PLAYER_NAMES[nameIndex], 0, 0, 240, 304, 14, 3);
				if (frameTimer++ > 1) {
					hoverIndex = hoverIndex + 1;
					namePicked = true;
				}
			} else {
				// Names 164 pixels wide or more are drawn in the other font.
				if (focusIndex < 164) {
					alphabetFont.drawTextBox(g, highScoreTable, 0, 0, 240, 304, 14, 3);
				} else {
					font.drawTextBox(g, highScoreTable, 0, 0, 240, 304, 14, 3);

				}

				if (frameTimer++ > 14) {
					hoverIndex = 0;
					namePicked = true;
					String msg;

					setMessage(-1, replaceAll(msg = messages[70 + Math.abs(random.nextInt()) % 4], "%S", highScoreTable),
							206, -1);
					backdropImage = null;
					hudFont = null;
					backgroundSprite.active = false;
					// The backdrop image and strip sprite are released before the collection
					// request, so their memory can be reclaimed on leaving.
					System.gc();
					enterSubScreen(0);
					frameTimer = 0;
				}
			}
		} catch (Exception e) {
			hoverIndex = 0;
			namePicked = true;
			backdropImage = null;
			hudFont = null;
			System.gc();
			enterSubScreen(0);
		}
		
		needsRedraw = true;
	}

	private void drawBackdrop(Graphics gfx) {
		try {
			// The backdrop image is loaded on first use and kept until a later screen sets it to
			// null; a failed load is swallowed and the image is skipped.
			if (backdropImage == null) {
				backdropImage = loadImage("/paytablebg.png");
			}

			if (backdropImage != null) {
				gfx.drawImage(backdropImage, 120, 152, 3);
			}
		} catch (Exception ex) {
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

			hudFont.drawAnimFrame(gfx, 0, bgRows[comboCount], 0, volumeLevel, 0, 0, 0);
			hudFont.drawAnimFrame(gfx, 0, bgRows[comboCount], 240, volumeLevel, 1, 0, 0);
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
			int candidate = Math.abs(random.nextInt() % 24);
			for (int j = 0; j < i; j++) {
				if (cellIds[j] == candidate) {
					isCellID = false;
					break;
				}
			}

			if (isCellID) {
				cellIds[i] = candidate;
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
		drawBackgroundSprite(g);
		if (!autoFire) {
			if (!cellClaimed[bidGrid[lastRow][lastCol] - 1]) {
				bSprite.drawFrame(g, 1 + 1 + bidGrid[lastRow][lastCol] - 1,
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
	private void drawBoard(Graphics gfx) {
		if (drawBackground) {
			clearScreen(gfx);
			drawBackgroundSprite(gfx);
			int i = 0;

			while (i < 24) {
				if (!cellClaimed[i]) {
					if (i != bidGrid[currentRow][currentCol] - 1) {
						bSprite.drawFrame(gfx, 1 + 1 + i, cellPositions[i], slotBonus[i], 0, 0, 0);
					}
				}

				i++;
			}

			if (!bossDefeated) {
				drawFrame(gfx, 38, 39);
			}

			drawBackground = false;
			startTime = System.currentTimeMillis();
		} else {
			gfx.setClip(0, 249, 240, 34);
			clearScreen(gfx);
			drawBackgroundSprite(gfx);
			gfx.setClip(0, 0, 240, 304);
		}

		if (!bossDefeated) {
			if (bidSlot != -1) {
				// Because - binds tighter than >>, this is (240 - hitCount)/2, which centres a
				// line whose width is hitCount.
				font.drawString(gfx, prefKey, 240 - hitCount >> 1, 250);
				font.drawString(gfx, message, 240 - messageWidth >> 1, 267);
			} else {
				// The panel is 15 pixels per line plus 9 and always ends at y 286; two lines give
				// y 247 and height 39.
				drawPanelLines(gfx, wrappedLines, 13, 304 - wrappedLines.length * 15 - 9 - 14 - 3 - 1, 214,
						wrappedLines.length * 15 + 9);
			}
		}

		if (bossDefeated) {
			animateTitle(gfx);
			bSprite.drawFrame(gfx, 1 + 1 + (bidGrid[currentRow][currentCol] - 1),
					cellPositions[bidGrid[currentRow][currentCol] - 1], slotBonus[bidGrid[currentRow][currentCol] - 1],
					0, 0, 0);
			return;
		}

		if (!autoFire) {
			animateSlot(gfx);
			return;
		} else {
			drawResultPanel(gfx);
			return;
		}
	}

	// Slides the two message lines in from opposite sides until they are centred.
	private void animateTitle(Graphics gfx) {
		font.drawString(gfx, prefKey, comboTimer, 250);
		font.drawString(gfx, message, barWidth, 267);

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
	private void animateSlot(Graphics gfx) {
		bSprite.drawFrame(gfx, 26 + (bidGrid[currentRow][currentCol] - 1),
				cellPositions[bidGrid[currentRow][currentCol] - 1], slotBonus[bidGrid[currentRow][currentCol] - 1], 0,
				0, 0);
		bSprite.drawFrame(gfx, 50 + dirX, cellPositions[bidGrid[currentRow][currentCol] - 1],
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

    public static final int[] dialogLayout = {1, 1, 10};
    public static final int[] animSeqF = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] animFrames2 = {12, 13, 14, 14};
    public static final int[] animSeqJ = {12, 11, 10, 9, 7, 8};

    private boolean exitPending = false;
    private Sprite fontLarge = null;
    public int credits2 = 0;
    public String[] helpLines;
    public int optionIndex = 0;

    private Sprite chipSprite = null;






    /**
     * Pay-table index of the player's own box; -1 until the first box is selected, which is how
     * startRound and handleKey tell the first pick from later ones.
     * Its sign picks the unit: above 0 compares and prints in pounds, otherwise in pence; Math.abs
     * of it indexes payouts.
     */
    private static int bidSlot;


    /**
     * Next position to read in dropTable when the countdown runs out.
     */
    private static int dirSign;


    /**
     * Rounds left before the next offer; startRound decrements it and reloads it from dropTable at
     * zero.
     */
    private static int dropIndex;



    private void startRound() {
        frameTimer = 0;
        colorDark = 0;
        // The box number in bidGrid is 1-based, so it is reduced by one to index cellClaimed and
        // cellIds, while cellRevealed is indexed by pay-table value.
        cellClaimed[bidGrid[currentRow][currentCol] - 1] = true;
        cellRevealed[cellIds[bidGrid[currentRow][currentCol] - 1]] = true;
        if (bidSlot == -1) {
            enterSubScreen(4);
            bidSlot = cellIds[bidGrid[currentRow][currentCol] - 1];
            lastDirY = bidGrid[currentRow][currentCol];

            wrappedLines = null;

            int i = Math.abs(random.nextInt() % 6);
            // The %N placeholder is replaced with the selected box number, not its value.
            String ss = replaceAll(new StringBuffer().append(messages[81]).append(" ").append(messages[82]).append("^").append(messages[85]).toString(), "%N",
                    new StringBuffer().append(bidGrid[currentRow][currentCol]).append("").toString());
            setMessage(-1, ss, 204, 2);
            frameTimer = 0;
            resetRound();
            return;
        }
        difficulty = 2;
        animTimer = 0;
        bonusCount = 0;
        // Once every dropTable entry has been used, no screen change follows and the round stays
        // where it is.
        if (dirSign >= dropTable.length) {
            return;
        }
        // Count down the rounds until the next offer
        dropIndex--;
        if (dropIndex < 1) {
            dropIndex = dropTable[dirSign];
            dirSign++;
            offerDue = true;
        } else {
            offerDue = false;
            message = new StringBuffer().append(messages[76]).append(" ").append(dropIndex).append(" ")
                    .append(messages[dropIndex > 1 ? 77 : 78]).toString();
            // Width is cached here so drawing does not have to measure the message each frame.
            messageWidth = font.stringWidth(message);
        }
        int i;
        // The two lowest and two highest pay-table values get their own screen (7) and a randomly
        // chosen message; all other values go to screen 3.
        if ((i = cellIds[bidGrid[currentRow][currentCol] - 1]) == 0 || i == 1 || i == 22 || i == 23) {
            // The large font is loaded from "/s" only the first time it is needed and is reused
            // after that.
            if (fontLarge == null) {
                loadResourceFile("/s");

                fontLarge = loadFont(0, 0, null);
                flushRecords();
            }
            fontLarge.active = false;
            int messageId = 0;
            enterSubScreen(7);
            if (i == 23) {
                fontLarge.setPosition(0, 120, 236);
            }
            if (i >= 22) {
                // Math.abs of nextInt() % 4 gives 0 to 3, so the message id is 177 to 180; the
                // other two ranges have three ids each.
                messageId = 177 + Math.abs(random.nextInt() % 4);
            } else if (i == 0) {
                messageId = 181 + Math.abs(random.nextInt() % 3);
            } else if (i == 1) {
                messageId = 184 + Math.abs(random.nextInt() % 3);
            }
            setMessage(messageId, "", 216, -1);
            return;
        }
        enterSubScreen(3);
    }

    /**
     * Called at the start of every cursor move so that timers and the redraw flag restart from the
     * new cell.
     */
    private void resetState() {
        dirX = 0;
        resetPending = true;
        frameTimer = 0;
        needsRedraw = true;
    }

    /**
     * Steps the cursor i columns with wrap-around, so moving right from the last column lands on
     * column 0. It recurses past claimed boxes, which relies on the row holding at least one
     * unclaimed box.
     */
    private void moveColumn(int i) {
        resetState();
        if (currentCol + i > bidGrid[currentRow].length - 1) {
            currentCol = 0;
        } else if (currentCol + i < 0) {
            currentCol = bidGrid[currentRow].length - 1;
        } else {
            currentCol += i;
        }
        if (cellClaimed[bidGrid[currentRow][currentCol] - 1]) {
            moveColumn(i);
            return;
        }
        // lastRow and lastCol hold the start position, set by handleKey. Coming back to it means
        // the row has no other free box, so the move continues to another row.
        if (lastRow == currentRow && lastCol == currentCol) {
            moveRow(i);
            return;
        }
    }

    /**
     * Moves i rows with wrap-around and chooses a column in the new row. If the old column was the
     * last one, it keeps to the right edge; otherwise it uses the free box whose screen position
     * is nearest.
     */
    private void moveRow(int i) {
        resetState();
        // The old cell's position is saved before the row changes so the nearest-box search can
        // compare against it.
        int i2 = cellPositions[bidGrid[currentRow][currentCol] - 1];
        int i3 = 0;
        int i4 = 1;
        i3 = bidGrid[currentRow].length;
        if (currentRow + i > gridCount - 1) {
            currentRow = 0;
        } else if (currentRow + i < 0) {
            currentRow = gridCount - 1;
        } else {
            currentRow += i;
        }
        // i3 still holds the old row's length here, so this tests whether the cursor was on the
        // last column.
        if (i3 == currentCol + 1) {
            currentCol = bidGrid[currentRow].length - 1;
            if (cellClaimed[bidGrid[currentRow][currentCol] - 1]) {
                currentCol--;
                if (cellClaimed[bidGrid[currentRow][currentCol] - 1]) {
                    i4 = 0;
                }
            }
        } else {
            i4 = 0;
        }
        // A row with every box claimed is skipped by recursing in the same direction.
        if (!hasFreeCell()) {
            currentCol = bidGrid[currentRow].length - 1;
            if (lastCol < currentCol) {
                currentCol = lastCol;
            }
            moveRow(i);
            return;
        }
        if (i4 == 0) {
            // Pick the free cell whose position is nearest to the one we came from
            i4 = searchRange;
            // The scan runs from right to left, and a strict less-than keeps the first match, so
            // ties go to the rightmost box. Example: from position 50 with free boxes at 10, 40
            // and 70, the distances are 40, 10 and 20, and column 40 wins.
            for (int i5 = bidGrid[currentRow].length - 1; i5 >= 0; i5--) {
                if (Math.abs(i2 - cellPositions[bidGrid[currentRow][i5] - 1]) < i4
                        && !cellClaimed[bidGrid[currentRow][i5] - 1]) {
                    i3 = i5;
                    i4 = Math.abs(i2 - cellPositions[bidGrid[currentRow][i5] - 1]);
                    currentCol = i5;
                }
            }
        }
    }

    private boolean hasFreeCell() {
        for (int i = 0; i < bidGrid[currentRow].length; i++) {
            if (!cellClaimed[bidGrid[currentRow][i] - 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a random row and then a random column until an unclaimed box turns up. The loop only
     * ends if at least one box is unclaimed.
     */
    private void pickRandomCell() {
        int i = 0;
        int i2;
        int i3;
        do {
            i2 = 0;
            i = 0;
            i2 = Math.abs(random.nextInt() % bidGrid.length);
            i3 = Math.abs(random.nextInt() % bidGrid[i2].length);
            int i4 = bidGrid[i2][i3];
            int i5 = i2;

            int i6 = i3;
            if (!cellClaimed[bidGrid[i2][i3] - 1]) {
                break;
            }
            i3 = i6;
            i2 = i5;
            i = i4;
        } while (0 == 0);
        currentRow = i2;
        currentCol = i3;
    }

    /**
     * Counts unclaimed boxes over all 24. Because it scans downward, lastFreeIndex ends up as the
     * lowest free index.
     */
    public final int countFreeCells() {
        int free = 0;
        for (int i = 23; i >= 0; i--) {
            if (!cellClaimed[i]) {
                lastFreeIndex = i;
                free++;
            }
        }
        return free;
    }

    /**
     * Averages the player's value and every unrevealed value over the remaining boxes plus the
     * player's. The result is in pence: index 0 is already pence and the others are scaled by 100.
     * The player's value is revealed when it is chosen, so it is counted once, through the
     * starting term.
     */
    public final int computePayout() {
        int i = countFreeCells();
        int i2 = i + 1;
        long payout = bidSlot > 0 ? payouts[Math.abs(bidSlot)] * 100 / i2 : payouts[Math.abs(bidSlot)] / i2;
        int i3 = 23;
        do {
            int i4 = 0;
            if (i3 >= 0) {
                if (i3 < 1) {
                    i4 = payouts[i3];
                } else {
                    i4 = 100 * payouts[i3];
                }
                // Revealed values multiply by 0 and so add nothing to the total.
                payout += i4 * (cellRevealed[i3] ? 0 : 1) / i2;
                i3--;
            } else {
                if (!cellRevealed[23]) {
                    // A share of three tenths of the top value is taken off while the top value is
                    // still in play, including when it is the player's own.
                    payout -= (payouts[23] / 10) * 3 * 100 / i2;
                } else {
                    if (bidSlot == 23) {
                        payout -= (payouts[23] / 10) * 3 * 100 / i2;
                    }
                }
                // Example: a total of 10000 pence with betSteps[1] = 20 gives 2000. That is
                // already a multiple of 100, and any result above 100 is rounded down to one.
                long limit = ((payout * betSteps[currentLevel]) / 100);
                currentLevel++;
                if (limit > 100) {
                    limit -= limit % 100;
                }
                // The offer never falls to zero; a minimum of 1 is used.
                if (limit == 0) {
                    limit = 1;
                }
                if (bestWinnings < limit) {
                    bestWinnings = (int) limit;
                }
                return (int) limit;
            }
        } while (true);
    }

    /**
     * Does nothing while autoFire or bossDefeated is set, or while comboStep is 1 or less. The
     * start cell is recorded before any move so moveColumn can spot a return to it.
     */
    private void handleGameKeys() {
        if (!autoFire && !bossDefeated) {
            if (comboStep <= 1) {
                return;
            }
            lastRow = currentRow;
            lastCol = currentCol;
            switch (pendingAction) {
                case 9:
                case 14:
                    moveRow(1);
                    return;
                case 3:
                case 13:
                    moveRow(-1);
                    return;
                case 7:
                case 16:
                    moveColumn(1);
                    return;
                case 5:
                case 15:
                    moveColumn(-1);
                    return;
                case 6:
                case 17:

                    // Once the player's box is chosen, selecting opens the box under the cursor.
                    // comboStep 3 and mode 1 let drawPayTable pass control to the blink and slide
                    // animation.
                    if (bidSlot != -1) {
                        autoFire = true;
                        pendingEvents = 0;
                        frameTimer = 0;
                        comboStep = 3;
                        payTableMode = 1;
                        highlightIndex = cellIds[bidGrid[currentRow][currentCol] - 1];

                        playTrack(10);
                    } else {
                        // The first selection claims the box as the player's through startRound.
                        startRound();

                        fadeLevel |= 0x20;
                        drawBackground = true;
                        firstRun = true;
                        stopMusic();
                    }
                    lastRow = currentRow;
                    lastCol = currentCol;
                    needsRedraw = true;
                    return;
                case 18:
                    openGameMenu();
                    return;
                // This case falls through to default and returns.
                case 19:
                    highlightIndex = -1;
                    frameTimer = 0;
                    enterSubScreen(3);
                    payTableMode = 1;
                    highlightIndex = -1;
                default:
                    return;
            }
        }
    }






    /**
     * Indexed by box number minus one; set when a box is taken by either the player or an opening.
     */
    public static final boolean[] cellClaimed;
    /**
     * Indexed by pay-table value rather than box, so the pay table can show which values are gone.
     * Only indices 19 to 23 are read here, by the hint selection and exactlyOneLocked.
     */
    public static final boolean[] cellRevealed;
    /**
     * Horizontal slide offset, in pixels, of the value being opened; drawLabel caps it at 97.
     */
    public static int colorDark;
    /**
     * Counts blink steps from 0; past 5 the blink stops and the slide begins.
     * Flash phase of the chosen card, 0..5, advanced once every four paints by flashTick.
     */
    private static int blinkTick;
    /**
     * Row y of the highlighted value, recorded by drawPayTable and used by drawLabel.
     */
    private static int panelY;
    /**
     * Display mode: 1 draws the full pay table, 2 animates only the highlighted value.
     */
    private static byte payTableMode;



    /**
     * Mode 1 repaints everything each call. Mode 2 repaints the full table only once and then
     * redraws just the highlighted strip.
     */
    private void drawScreen(Graphics g) {
        if (payTableMode == 1) {
            clearScreen(g);
            drawPayTable(g);
        }

        if (payTableMode == 2) {
            if (drawBackground) {
                // Redraw the background and both pay-table columns once
                clearScreen(g);
                drawPayTable(g);
                firstRun = false;
                drawBackground = false;
            }

            drawLabel(g);
            needsRedraw = true;
        }
    }



    /**
     * i picks the half: below 12 uses the left tile, the rest the right. The text is right-aligned
     * so that it ends at textRight.
     */
    private void drawCell(Graphics g, int i, int i2, int x, int y, int textRight, String str, int flags) {
        if (i < 12) {
            chipSprite.drawAnimFrame(g, 0, 0, x, y, flags, 0, 0);
        } else {
            chipSprite.drawAnimFrame(g, 0, 1, x, y, flags, 0, 0);
        }
        String ss = formatMoney(str);
        System.out.println("values is 111111:" + (y + 10 - 5));
        oneFont.drawString(g, ss, textRight - oneFont.stringWidth(ss), y + 10 - 5);
    }

    /**
     * Draws 12 rows 23 pixels apart, with values 0 to 11 on the left and 12 to 23 on the right.
     * The highlighted value is skipped and its y kept in panelY, and any failure in a row only
     * skips that row.
     */
    private void drawPayTable(Graphics g) {
        System.out.println("In show pay table screen");
        String values;
        int x3, x4;

        x3 = 0;
        x4 = 0;
        int y1 = 2;

        drawBackgroundSprite(g);
        for (int i = 0; i < 12; i++) {
            try {
                x3 = 0;
                if (i != highlightIndex) {

                    // Values already opened slide out of view to the left
                    if (cellRevealed[i] && i != bidSlot) {
                        // Shifting by 97 pixels moves the cell off screen, leaving the player's
                        // own value in view.
                        x3 = -97;
                    }

                    if (i < 1) {
                        values = "" + payouts[i] + "P";
                    } else {
                        values = "\u00a3" + payouts[i];
                    }
                    System.out.println("values is : " + values);

                    drawCell(g, i, i, x3, y1, x3 + 105 - 10, values, 0);
                } else {
                    panelY = y1;
                }
                x4 = 240;
                if ((i + 12) != highlightIndex) {

                    // Values already opened slide out of view to the right
                    if (cellRevealed[i + 12] && i + 12 != bidSlot) {
                        x4 = 240 + 97;
                    }

                    values = "\u00a3" + payouts[i + 12];

                    drawCell(g, i + 12, i + 12, x4, y1, x4 - 7, values, 1);
                } else {
                    panelY = y1;
                }
                y1 += 23;
            } catch (Exception e) {
            }
        }

        if (comboStep == 2 || comboStep == 1) {
            drawFrame(g, 40, 35);
        }

        // After a full draw with comboStep 3 the mode switches to 2, so later frames animate just
        // the highlighted value.
        if (comboStep == 3) {
            payTableMode = 2;
            needsRedraw = true;
        }
    }

    /**
     * Draws thickness nested rectangles, each one pixel further in and two pixels smaller.
     */
    private void drawBorder(Graphics g, int x, int y, int width, int height, int thickness) {
        g.setColor(0xFFFFFF);
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, width - (2 * i), height - (2 * i));
        }
    }

    private void drawHighlight(Graphics g, int x, int y) {
        // Draws only on blinkTick 0, 2 and 4, so the border flashes three times before the slide.
        if (blinkTick <= 5) {
            if (blinkTick % 2 == 0) {
                System.out.println("x is : " + x);
                if (x > 0) {
                    drawBorder(g, x + 12, y, 100 + 12, 22, 2);
                } else {
                    drawBorder(g, x, y, 100, 22, 2);
                }
            }
        }
    }

    /**
     * Repaints only a 112 by 23 strip at the highlighted row, clipped so the rest of the table
     * stays as drawn. It then restores the full 240 by 304 clip and draws the cell shifted outward
     * by the current slide offset.
     */
    private void drawLabel(Graphics g) {
        System.out.println("In show pay table screen 111111111111111");
        int y2 = panelY;

        String values = "";
        int x2 = highlightIndex;
        int x = colorDark;

        if (x > 97) {
            x = 97;
        }
        if (highlightIndex < 12) {
            if (highlightIndex < 1) {
                values = payouts[highlightIndex] + "P";
            } else {
                values = "\u00a3" + payouts[highlightIndex];
            }
            g.setClip(0, y2, 112, 23);
            clearScreen(g);
            drawBackgroundSprite(g);
            g.setClip(0, 0, 240, 304);
            drawCell(g, highlightIndex, x2, -x, y2, -x + 105 - 10, values, 0);
            drawHighlight(g, -x, y2);

            return;
        }

        values = "\u00a3" + payouts[highlightIndex];
        g.setClip(128, y2, 112, 23);
        clearScreen(g);
        drawBackgroundSprite(g);
        g.setClip(0, 0, 240, 304);
        drawCell(g, highlightIndex, x2, 240 + x, y2, 240 + x - 7, values, 1);
        drawHighlight(g, 128 + x, y2);
    }

    private void showRemaining() {
        // Adding one counts the player's box as well. Example: with 5 free boxes the %N shown is
        // 24 - 6 = 18.
        int free = countFreeCells() + 1;
        String s = replaceAll(new StringBuffer().append(messages[89]).append(messages[90]).append("^").append(randomHint()).toString(), "%N",
                new StringBuffer().append((24 - free)).append("").toString());
        setMessage(-1, s, 204, 2);
        hintShown = false;
        exitPending = false;
    }

    private void updateAnimation() {
        if (payTableMode == 2) {
            // frameTimer++ > 2 fires on every fourth frame, so each blink step takes four frames.
            // Once blinkTick reaches 6, the offset grows 5 pixels per frame until it reaches 100.
            if (blinkTick > 5) {
                if (colorDark < 97) {
                    colorDark += 5;
                    frameTimer = 0;
                } else {
                    // Holds the finished slide for 12 frames before deciding what comes next.
                    if (frameTimer++ > 10) {
                        frameTimer = colorDark = panelY = blinkTick = 0;
                        // Without a due offer, play returns to picking (screen 2). Otherwise the
                        // remaining count is shown and the offer is computed into bonusTimer.
                        if (!offerDue) {
                            enterSubScreen(2);
                            resetRound();
                            comboStep = 1;
                        } else {
                            showRemaining();
                            frameTimer = 0;
                            highlightIndex = -1;
                            enterSubScreen(4);
                            resetRound();
                            screenPhase = 2;
                            bonusTimer = computePayout();
                        }
                    }
                }
            } else {
                if (frameTimer++ > 2) {
                    blinkTick++;
                    frameTimer = 0;
                }
            }
        }
    }

    /**
     * Clears per-round counters and puts the cursor on a random unclaimed box.
     */
    private void resetRound() {
        pendingEvents = 0;
        spriteOffset = 0;
        pickRandomCell();
    }

    private void checkInput() {

        if (payTableMode == 2) {
            // In animation mode a select press sets blinkTick past 5, which skips the rest of the
            // blink and starts the slide at once.
            if (pendingAction == 6 || pendingAction == 17) {
                blinkTick = 6;
                return;
            }
        } else if (payTableMode == 1) {
            if (pendingAction == 19) {
                frameTimer = 0;
                panelY = 0;
                // When screenPhase is 8 or 10, screen 4 is chosen instead of returning to picking.
                if (screenPhase == 8 || screenPhase == 10) {
                    enterSubScreen(4);
                    return;
                } else if (comboStep == 2 || comboStep == 1) {
                    enterSubScreen(2);
                    comboStep = 1;
                }
            }
        }
    }

   public static final int[] menuTargetsC = new int[]{22, 21, 2};
   /**
    * Only the last entry is used here, as the backgroundSprite frame drawn once per round in phase
    * 5; the length minus one (10) is also stored in cursorPos to mark that draw as done.
    */
   public static final int[] animSeqG = new int[]{6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
   /**
    * Phase 8's confirm blink alternates between palette[12] and palette[23], so indices used here
    * must stay below 24.
    */
   public static final int[] palette = new int[]{-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
   /**
    * nextBlinkFrame keeps blinkFrame in 1..5, so altPalette[blinkFrame - 1] spans indices 0..4 and
    * altPalette[blinkFrame + 5 - 1] spans 5..9; indices 1, 7 and 10 are used as fixed colours.
    */
   public static final int[] altPalette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168};
   public static int blinkFrame = 0;
   public boolean reversing = false;
   public boolean awaitingChoice = false;
   public boolean keyFireHeld = false;
   public static boolean rightChoice = true;
   public static int animToggle = 0;
   /**
    * A value of 0 means the one-time partial redraw of phases 4, 5 and 7 is still pending.
    * Shared index into the current phase's frame and duration tables, so any table-driven phases
    * active together step the same index.
    */
   private static int cursorPos = 0;
   public int inputY = 0;
   public int menuY = 0;
   public static int buyCount;
   public static final int[] answerTextY;
   public static final int[] poolAHistory;
   public static final int[] poolBHistory;
   public static final int[] poolCHistory;
   /**
    * Number of wrappedLines entries that each paging step moves forward.
    * Reused two ways: as the spinner cycle target in advanceSpinner and as the wrapped line count
    * that sizes the message panel.
    * Together with firstLine, selects which rows of wrappedLines drawLines shows.
    */
   public static int difficulty;
   /**
    * Line offset into wrappedLines, advanced by difficulty on each page.
    */
   public static int bonusCount;
   private Sprite abRenderer = null;
   /**
    * Current phase number, which every dispatch in this class branches on.
    */
   private static byte screenPhase;
   /**
    * Amount in hundredths; phases 7 and 8 format it for display.
    * Amount in pence: values below 100 print with a P suffix, the rest as pounds after dividing
    * by 100.
    */
   public static int bonusTimer;
   public static boolean firstGame;

   /**
    * On the first call this loads the "/ab" resources: loadResourceFile runs before loadFont and
    * flushRecords runs after, the same order updateState uses for "/bo". When drawBackground is
    * set the background is repainted first, and most phases then clear the flag so later frames
    * repaint only changed regions.
    */
   private void drawPhaseScreen(Graphics graphics) {
      if (this.abRenderer == null) {
         loadResourceFile("/ab");
         this.abRenderer = loadFont(0, 0, null);
         flushRecords();
         this.startTime = System.currentTimeMillis();
      }

      if (this.drawBackground) {
         this.drawMenuBackground(graphics);
         // The frame index is 25 + lastDirY; handleLevelKey can set lastDirY to lastFreeIndex + 1,
         // which gives frame 26 + lastFreeIndex.
         bSprite.drawFrame(graphics, 26 + (lastDirY - 1), 182, 236, 0, 0, 0);
         // Phase 8 keeps drawBackground set because its own branch below paints its background and
         // then clears the flag.
         if (screenPhase != 8) {
            this.drawBackground = false;
         }

         // Resetting cursorPos here re-arms the one-time partial redraws of phases 5 and 7
         // whenever the background is repainted.
         if (screenPhase == 5 || screenPhase == 7) {
            cursorPos = 0;
         }

         if (screenPhase != 5) {
            this.backgroundSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
            this.backgroundSprite.drawFrame(graphics, 20, 120, 150, 0, 0, 0);
         }

         if (screenPhase == 9) {
            drawFrame(graphics, 38, 37);
         }
      }

      if (screenPhase != 1 && screenPhase != 2) {
         if (screenPhase == 3) {
            this.drawPhase(graphics);
            firstRun = false;
            // When fadeLevel reaches 64 during phase 3, the round starts the same way key 6 starts
            // it in handleKeyState.
            if (fadeLevel == 64) {
               this.beginRound();
            }

            needsRedraw = true;
         } else if (screenPhase == 5) {
            this.keyFireHeld = true;
            // This block runs once per round: setting cursorPos to animSeqG.length - 1 blocks it
            // until a background repaint resets cursorPos to 0.
            if (cursorPos != animSeqG.length - 1) {
               this.backgroundSprite.drawFrame(graphics, animSeqG[animSeqG.length - 1], 120, 150, 0, 0, 0);
               cursorPos = animSeqG.length - 1;
               // The clip limits drawSubScreenBackground to the bottom 17-pixel strip; the full 240x304 clip
               // is restored afterwards so later drawing is not cut off.
               graphics.setClip(0, 287, 240, 17);
               this.drawSubScreenBackground(graphics);
               this.backgroundSprite.drawFrame(graphics, animSeqG[animSeqG.length - 1], 120, 150, 0, 0, 0);
               drawFrame(graphics, 38, 37);
               graphics.setClip(0, 0, 240, 304);
               firstRun = true;
            }

            this.drawPhase(graphics);
         } else if (screenPhase == 4) {
            firstRun = false;
            if (cursorPos == 0) {
               graphics.setClip(messagePanelX - 3, 20, messagePanelWidth + 6, 64);
               this.drawSubScreenBackground(graphics);
               this.backgroundSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
               graphics.setClip(0, 0, 240, 304);
               graphics.setClip(0, 287, 240, 17);
               this.drawSubScreenBackground(graphics);
               drawFrame(graphics, 40, 40);
               graphics.setClip(0, 0, 240, 304);
            }

            this.drawPhase(graphics);
            // At fadeLevel 1, phase 4 ends with the same choice handleKeyState makes on key 6:
            // phase 10 through startNewGame for a first game, otherwise message 122 and phase 7.
            if (fadeLevel == 1) {
               this.drawBackground = true;
               if (firstGame) {
                  this.startNewGame();
               } else {
                  setMessage(122, new StringBuffer().append("^").append(messages[123]).toString(), 204, -1);
                  screenPhase = 7;
               }

               cursorPos = 0;
               fadeLevel = 1;
            }

            needsRedraw = true;
         } else if (screenPhase == 7) {
            if (cursorPos == 0) {
               drawFrame(graphics, 38, 40);
            }

            this.drawPhase(graphics);
            if (messageStep >= 1) {
               int x = 0;
               int lastIndex = 0;
               // The box under the amount is repainted only on the first frame after a reset
               // (messageLength 0) or after a page change sets firstRun.
               if (messageLength == 0 || firstRun) {
                  firstRun = false;
                  graphics.setClip(messagePanelX - 3, 8, messagePanelWidth + 6, 64);
                  this.drawSubScreenBackground(graphics);
                  graphics.setClip(0, 0, 240, 304);
                  this.drawBox(graphics, 18, 23, 204, 54);
               }

               String amount;
               // Amounts under 100 are shown as "0," followed by the raw value, so 45 gives
               // "0,45£". Larger values keep only bonusTimer / 100, so 250 passes "2" to
               // formatMoney.
               if (bonusTimer < 100) {
                  amount = new StringBuffer().append("0,").append(bonusTimer).append("£").toString();
               } else {
                  amount = new StringBuffer().append(this.formatMoney(new StringBuffer().append("").append(bonusTimer / 100).toString())).append("£").toString();
               }

               int width = this.highlightFont.stringWidth(amount);
               // messageLength is the last valid index, and updateState uses it to stop charIndex;
               // for "0,45£" it is 4.
               messageLength = lastIndex = amount.length() - 1;
               // Centres the string as (240 - width) >> 1, since subtraction binds tighter than
               // the shift.
               x = 240 - width >> 1;

               // reveal the amount one character at a time, up to charIndex
               for(int i = 0; i <= this.charIndex; ++i) {
                  // Each character is measured on its own so x moves by that character's width.
                  // charIndex never passes messageLength here, because updateState steps it back
                  // once it goes past the end.
                  int charWidth = this.highlightFont.stringWidth(new StringBuffer().append("").append(amount.charAt(i)).toString());
                  this.highlightFont.drawString(graphics, new StringBuffer().append("").append(amount.charAt(i)).toString(), x, 41);
                  x += charWidth;
               }
            }
         } else if (screenPhase == 9) {
            this.drawPhase(graphics);
            // Phase 9 only counts toward leaving once animTimer has reached difficulty; after
            // frameTimer passes 30 it calls returnToMenu.
            if (animTimer >= difficulty) {
               if (frameTimer++ > 30) {
                  this.returnToMenu();
               }
            }

            needsRedraw = true;
         } else if (screenPhase == 8) {
            int color;
            int width;
            int x;
            if (this.drawBackground) {
               this.setInputLock(3);
               color = 0;
               graphics.setColor(altPalette[10]);
               graphics.fillRect(7, 17, 209, 52);
               this.buttonSprite.drawFrame(graphics, 0, 7, 17, 0, 0, 0);
               String amount;
               // Phase 8 shows amounts under 100 with a P suffix and larger ones as whole £ units,
               // so 250 gives "£2"; both forms go through formatMoney.
               if (bonusTimer < 100) {
                  amount = this.formatMoney(new StringBuffer().append(bonusTimer).append("P").toString());
               } else {
                  amount = this.formatMoney(new StringBuffer().append("£").append(bonusTimer / 100).toString());
               }

               width = this.bodyFont.stringWidth(amount);
               // Right-aligns the amount so that it ends at x = 215.
               x = 215 - width;
               this.bodyFont.drawString(graphics, amount, x, 36);
               this.buttonSprite.drawFrame(graphics, 7, 93, 180, 0, 0, 0);
               this.buttonSprite.drawFrame(graphics, 14, 105, 152, 0, 0, 0);
               drawFrame(graphics, 38, 39);
               firstRun = false;
               this.drawBackground = false;
            }

            this.drawButtons(graphics);
            // blinkFrame moves one step on each paint, cycling 1..5..1.
            blinkFrame = this.nextBlinkFrame(blinkFrame);
            // When rightChoice is true the right button (x 144) pulses through altPalette[5..9]
            // and shows the toggling sprite, while the left stays altPalette[1]. When it is false
            // the left button (x 6) pulses through altPalette[0..4] and the right stays
            // altPalette[7].
            if (rightChoice) {
               graphics.setColor(altPalette[1]);
               graphics.fillRect(6, 148, 88, 25);
               graphics.setColor(altPalette[blinkFrame + 5 - 1]);
               graphics.fillRect(144, 148, 88, 25);
               if (!this.awaitingChoice) {
                  graphics.setColor(altPalette[blinkFrame + 5 - 1]);
                  graphics.fillRect(144, 148, 88, 25);
               } else {
                  // After a confirm, blinkTick values 0..5 alternate palette[12] on even ticks and
                  // palette[23] on odd ones; at 6 the phase switches to 9 with the text from
                  // buildMessage.
                  if (blinkTick <= 5) {
                     color = 23;
                     if (blinkTick % 2 == 0) {
                        color = 12;
                     }

                     graphics.setColor(palette[color]);
                     graphics.fillRect(144, 148, 88, 25);
                  } else {
                     screenPhase = 9;
                     frameTimer = 0;
                     this.drawBackground = true;
                     setMessage(-1, this.buildMessage(), 204, -1);
                  }

                  // blinkTick advances on every fourth paint, because frameTimer resets once it
                  // exceeds 2. updateBlink also advances frameTimer in phase 8, so the real pace
                  // depends on both.
                  if (frameTimer++ > 2) {
                     ++blinkTick;
                     frameTimer = 0;
                  }

                  // animToggle is held at 0 so the chosen sprite stops alternating while the blink
                  // runs.
                  animToggle = 0;
                  needsRedraw = true;
               }

               this.buttonSprite.drawFrame(graphics, 3, 0, 147, 0, 0, 0);
               this.buttonSprite.drawFrame(graphics, 5 + animToggle, 142, 147, 0, 0, 0);
            } else {
               graphics.setColor(altPalette[7]);
               graphics.fillRect(144, 148, 88, 25);
               graphics.setColor(altPalette[blinkFrame - 1]);
               graphics.fillRect(6, 148, 88, 25);
               this.buttonSprite.drawFrame(graphics, 1 + animToggle, 0, 147, 0, 0, 0);
               this.buttonSprite.drawFrame(graphics, 4, 142, 147, 0, 0, 0);
            }

            // playTrack(2) is called unless a choice is pending or currentAnimation is already 2
            // or 7; currentAnimation is compared against the same numbers that are passed to
            // playTrack elsewhere.
            if (this.currentAnimation != 2 && !this.awaitingChoice && screenPhase != 10 && this.currentAnimation != 7) {
               playTrack(2);
            }
         } else if (screenPhase == 10) {
            // Phase 10 mirrors phase 8, with narrower 61-pixel buttons at x 6 and x 173 and
            // different sprite frames. It has no one-time background block, so its buttons are
            // painted on every frame.
            blinkFrame = this.nextBlinkFrame(blinkFrame);
            this.drawPhase(graphics);
            this.drawButtons(graphics);
            if (rightChoice) {
               graphics.setColor(altPalette[1]);
               graphics.fillRect(6, 148, 61, 25);
               graphics.setColor(altPalette[blinkFrame + 5 - 1]);
               graphics.fillRect(173, 148, 61, 25);
               this.buttonSprite.drawFrame(graphics, 10, 0, 147, 0, 0, 0);
               this.buttonSprite.drawFrame(graphics, 12 + animToggle, 172, 147, 0, 0, 0);
            } else {
               graphics.setColor(altPalette[7]);
               graphics.fillRect(173, 148, 61, 25);
               graphics.setColor(altPalette[blinkFrame - 1]);
               graphics.fillRect(6, 148, 61, 25);
               this.buttonSprite.drawFrame(graphics, 8 + animToggle, 0, 147, 0, 0, 0);
               this.buttonSprite.drawFrame(graphics, 11, 172, 147, 0, 0, 0);
            }

            this.buttonSprite.drawFrame(graphics, 14, 105, 152, 0, 0, 0);
            drawFrame(graphics, 38, 39);
         }
      } else {
         // Phases 1 and 2 clear keyFireHeld, so phase 5 keys act only after phase 5 has been drawn
         // at least once.
         this.keyFireHeld = false;
         this.drawPhase(graphics);
         drawFrame(graphics, 38, 37);
      }

      this.blinkCursor(graphics);
   }

   /**
    * After clearScreen, chooses abRenderer frame set 1 for phases 3 and above except 9, otherwise
    * set 0, and draws frame 0 at (120, 152).
    */
   private void drawMenuBackground(Graphics graphics) {
      byte variant = 0;
      this.clearScreen(graphics);
      if (screenPhase >= 3 && screenPhase != 9) {
         this.abRenderer.palette = 1;
      } else {
         this.abRenderer.palette = 0;
      }

      this.abRenderer.drawFrame(graphics, 0, 120, 152, 0, 0, 0);
   }

   /**
    * Repaints two 26x26 regions, at (172, 174) and (45, 174), through drawSubScreenBackground, each under its
    * own clip. The full clip is restored between and after them so nothing else is clipped.
    */
   private void drawButtons(Graphics graphics) {
      graphics.setClip(172, 174, 26, 26);
      this.drawSubScreenBackground(graphics);
      graphics.setClip(0, 0, 240, 304);
      graphics.setClip(45, 174, 26, 26);
      this.drawSubScreenBackground(graphics);
      graphics.setClip(0, 0, 240, 304);
   }

   /**
    * Clears the choice state, then calls countFreeCells. When it returns 1 (freeCells 2), the
    * sequence restarts at phase 3 with firstGame set and fadeLevel 8; any other count goes to
    * startGame.
    */
   private void advanceScreen() {
      blinkTick = 0;
      this.awaitingChoice = false;
      int freeCells;
      if ((freeCells = this.countFreeCells() + 1) == 2) {
         this.fontLarge = null;
         this.drawBackground = true;
         firstGame = true;
         this.showStart();
         cursorPos = 0;
         fadeLevel = 8;
         needsRedraw = true;
      } else {
         this.startGame();
      }

   }

   /**
    * Enters phase 3 and calls playTrack(6); callers set fadeLevel and drawBackground themselves.
    */
   private void showStart() {
      screenPhase = 3;
      playTrack(6);
   }

   /**
    * Resets the counters phase 10 uses (blinkCounter drives updateSpinner), then enters that phase
    * with message 142 and empty text.
    */
   private void startNewGame() {
      fadeLevel = 1;
      frameTimer = 0;
      spinnerFrame = 0;
      animTimer = 0;
      blinkCounter = 0;
      screenPhase = 10;
      this.drawBackground = true;
      setMessage(142, "", 204, -1);
   }

   // steps the highlight frame up to 5, then back down to 1
   private int nextBlinkFrame(int frame) {
      if (!this.reversing) {
         if (frame++ > 3) {
            frame = 5;
            this.reversing = true;
         }
      } else if (frame-- < 2) {
         frame = 1;
         this.reversing = false;
      }

      return frame;
   }

   /**
    * Pages through wrappedLines by difficulty lines while a next step fits, then hands over to
    * startGame. With 7 lines and difficulty 3, the offset goes 0→3, then 3+3=6 < 7 gives 6, then
    * 6+3=9 ≥ 7 ends the text.
    */
   private void advanceProgress() {
      frameTimer = 0;
      if (bonusCount + difficulty < wrappedLines.length) {
         bonusCount += difficulty;
         animTimer = 0;
         firstRun = true;
      } else {
         this.idleCounter = 0;
         this.startGame();
      }

      needsRedraw = true;
   }

   /**
    * Pages the same way as advanceProgress, but when the text ends it goes back to phase 3 with
    * fadeLevel 8.
    */
   private void advanceLevel() {
      frameTimer = 0;
      if (bonusCount + difficulty < wrappedLines.length) {
         animTimer = 0;
         bonusCount += difficulty;
         // A 5-line text switches to 3 lines per step: messagePanelHeight = 3*15+9 = 54 and messagePanelY =
         // 77-54-1-3 = 19.
         if (wrappedLines.length == 5) {
            difficulty = 3;
            messagePanelHeight = difficulty * 15 + 9;
            messagePanelY = 77 - messagePanelHeight - 1 - 3;
         }

         firstRun = true;
      } else {
         this.drawBackground = true;
         this.showStart();
         fadeLevel = 8;
      }

      needsRedraw = true;
   }

   /**
    * Enters phase 5 with message index 113 + abs(nextInt) % 9, so 20 % 9 = 2 gives 115. frameTimer
    * starts at 1, so the first page waits one tick less than later ones.
    */
   private void beginRound() {
      frameTimer = 1;
      setMessage(113 + Math.abs(random.nextInt()) % 9, "", 204, 1);
      screenPhase = 5;
      stopMusic();
      cursorPos = 0;
      needsRedraw = true;
   }

   /**
    * Enters phase 2 after enterSubScreen(2) and builds its two texts. message joins messages[76],
    * dropIndex, and messages[77] when dropIndex > 1, else messages[78]. prefKey is messages[75]
    * with %N replaced by dirSign and %S by messages[80] when dirSign > 1, else messages[79].
    */
   private void startGame() {
      this.idleCounter = 0;
      fadeLevel = 1;
      cursorPos = 0;
      blinkCounter = 0;
      bossDefeated = true;
      this.comboStep = 1;
      enterSubScreen(2);
      message = new StringBuffer().append(messages[76]).append(" ").append(dropIndex).append(" ").append(messages[dropIndex > 1 ? 77 : 78]).toString();
      this.messageWidth = font.stringWidth(message);
      this.barWidth = 250;
      prefKey = messages[75];
      prefKey = replaceAll(prefKey, "%N", (new StringBuffer()).append(dirSign).append("").toString());
      prefKey = replaceAll(prefKey, "%S", (new StringBuffer()).append("").append(messages[dirSign > 1 ? 80 : 79]).toString());
      this.hitCount = font.stringWidth(prefKey);
      // Widths of 120 for message and 80 for prefKey give -10 - (120-80) - 80/2 = -90.
      this.comboTimer = -10 - (this.messageWidth - this.hitCount) - this.hitCount / 2;
      wrappedLines = null;
      animToggle = 0;
      dirX = 0;
      rightChoice = true;
      screenPhase = 2;
      this.backgroundSprite.active = false;
      needsRedraw = true;
   }

   /**
    * Sets currentScore from payouts[bidSlot], scaled by 100 for any slot above 0, so slot 2 with
    * payout 5 gives 500; slot 0 is used unscaled. It then clears the round flags and enters phase
    * 1 after enterSubScreen(9). buttonSprite is next assigned when phase 7 finishes.
    */
   private void initLevel() {
      if (bidSlot > 0) {
         this.winnings = payouts[bidSlot] * 100;
      } else {
         this.winnings = payouts[bidSlot];
      }

      firstGame = false;
      offerDue = false;
      this.pendingEvents = 0;
      autoFire = true;
      spinnerFrame = 0;
      animTimer = 0;
      frameTimer = 0;
      enterSubScreen(9);
      this.assetsDirty = true;
      this.buttonSprite = null;
      screenPhase = 1;
      frameTimer = 0;
   }

   /**
    * Per-tick driver: each phase advances its own counters and moves to the next phase once a
    * threshold passes.
    */
   private void updateState() {
      if (screenPhase == 1) {
         if (frameTimer++ > 10) {
            this.advanceProgress();
         }

         // On the first tick idleCounter only increments. From the second tick on, playTrack(0) is
         // called whenever currentAnimation is not 0, and idleCounter is pinned at 2.
         if (this.idleCounter++ >= 1 && this.currentAnimation != 0) {
            playTrack(0);
            this.idleCounter = 2;
         }
      } else if (screenPhase == 2) {
         if (frameTimer++ > 10) {
            this.advanceLevel();
         }
      } else if (screenPhase == 5) {
         this.updateScroll();
      } else if (screenPhase == 7) {
         // Phase 7 runs four sub-steps on messageStep. Step 0 waits until frameTimer passes 20,
         // then wraps messages[124] to 204 pixels and uses its line count as difficulty. Step 1
         // passes straight to 2. Step 2 reveals one character of the amount every 10 ticks. Step 3
         // waits again, then loads the "/bo" sprites and enters phase 8.
         if (messageStep < 1) {
            if (frameTimer++ > 20) {
               frameTimer = 1;
               ++messageStep;
               wrappedLines = null;
               wrappedLines = this.wrapFont.wrapText(messages[123 + messageStep], 204);
               animTimer = 0;
               difficulty = wrappedLines.length;
               needsRedraw = true;
            }
         } else if (messageStep == 1) {
            frameTimer = 1;
            animTimer = 0;
            ++messageStep;
            needsRedraw = true;
         } else if (messageStep == 2) {
            // frameTimer is reset to 1 after each step, so the modulo test next passes on the 10th
            // following tick.
            if (frameTimer++ % 10 == 0) {
               ++this.charIndex;
               frameTimer = 1;
               // Once charIndex passes messageLength it is stepped back to the last index, which
               // keeps drawPhaseScreen's loop inside the string; "0,45£" stops at 4.
               if (this.charIndex > messageLength) {
                  ++messageStep;
                  --this.charIndex;
               }

               needsRedraw = true;
            }
         } else if (frameTimer++ % 10 == 0) {
            this.charIndex = 0;
            messageStep = 0;
            messageLength = 0;
            screenPhase = 8;
            this.drawBackground = true;
            loadResourceFile("/bo");
            this.buttonSprite = loadFont(0, 0, null);
            // bodyFont is given only these glyphs, and it draws only the phase 8 amount.
            this.bodyFont = loadFont(1, 0, "£0123456789,P.");
            flushRecords();
            this.startTime = System.currentTimeMillis();
            needsRedraw = true;
         }
      } else if (screenPhase == 8) {
         this.updateBlink();
      } else if (screenPhase == 10) {
         this.updateSpinner();
      }

   }

   /**
    * Acts on pendingAction according to the phase. In most phases, 17 and 6 advance, 19 skips
    * ahead and 18 calls openGameMenu. Phase 9 sits outside the else-if chain and is tested last.
    */
   private void handleKeyState() {
      if (screenPhase == 1) {
         if (pendingAction == 18) {
            this.openGameMenu();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            this.advanceProgress();
            return;
         }

         if (pendingAction == 19) {
            this.startGame();
            return;
         }
      } else if (screenPhase == 2) {
         if (pendingAction == 18) {
            this.openGameMenu();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            this.advanceLevel();
            return;
         }

         if (pendingAction == 19) {
            this.drawBackground = true;
            this.showStart();
            fadeLevel = 8;
            needsRedraw = true;
            return;
         }
      } else if (screenPhase == 3) {
         if (pendingAction == 6) {
            this.beginRound();
            fadeLevel = 64;
            this.drawBackground = true;
            this.backgroundSprite.active = false;
            return;
         }
      } else if (screenPhase == 4) {
         if (pendingAction == 6) {
            if (firstGame) {
               this.startNewGame();
            } else {
               setMessage(122, new StringBuffer().append("^").append(messages[123]).toString(), 204, -1);
               screenPhase = 7;
            }

            cursorPos = 0;
            fadeLevel = 1;
            this.drawBackground = true;
            return;
         }
      } else if (screenPhase == 5) {
         if (this.keyFireHeld) {
            if (pendingAction == 18) {
               this.openGameMenu();
               return;
            }

            if (pendingAction == 19) {
               // Pushing bonusCount past the line count and setting frameTimer to 21 makes the
               // immediate updateScroll take its final branch, entering phase 4 at once.
               bonusCount = wrappedLines.length + 1;
               frameTimer = 21;
               this.updateScroll();
               return;
            }

            if (pendingAction == 6 || pendingAction == 17) {
               // With frameTimer at 21 the next test, 21 > 20, passes, so the page turns
               // immediately.
               frameTimer = 21;
               this.updateScroll();
               return;
            }
         }
      } else if (screenPhase == 7) {
         if (pendingAction == 18) {
            this.openGameMenu();
            return;
         }
      } else if (screenPhase == 8) {
         // While a confirm blink runs, phase 8 ignores keys.
         if (!this.awaitingChoice) {
            this.handleMenuKey();
            return;
         }
      } else if (screenPhase == 10) {
         this.handleLevelKey();
         return;
      }

      if (screenPhase == 9) {
         if (pendingAction == 18) {
            this.openGameMenu();
            return;
         }

         if (pendingAction == 19 || pendingAction == 6 || pendingAction == 17) {
            this.returnToMenu();
            return;
         }
      }

   }

   /**
    * Once the offer is accepted (dealAccepted is set by handleMenuKey), it goes through
    * enterSubScreen(9) with assetsDirty set; otherwise advanceScreen decides what follows.
    */
   private void returnToMenu() {
      frameTimer = 0;
      if (this.dealAccepted) {
         this.fontLarge = null;
         frameTimer = 0;
         animTimer = 0;
         spinnerFrame = 0;
         enterSubScreen(9);
         this.assetsDirty = true;
      } else {
         this.advanceScreen();
      }

   }

   /**
    * Pages phase 5: every 22 ticks from 0 the offset grows by difficulty, which is then forced to
    * 1, and fadeLevel becomes 64. Once no next step fits, 22 more ticks move to phase 4 with
    * fadeLevel 16.
    */
   private void updateScroll() {
      if (bonusCount + difficulty < wrappedLines.length) {
         if (frameTimer++ > 20) {
            bonusCount += difficulty;
            frameTimer = 0;
            fadeLevel = 64;
            animTimer = 0;
            difficulty = 1;
            needsRedraw = true;
            firstRun = true;
         }
      } else if (frameTimer++ > 20) {
         frameTimer = 0;
         needsRedraw = true;
         screenPhase = 4;
         cursorPos = 0;
         fadeLevel = 16;
      }

   }

   /**
    * Flips animToggle between 0 and 1 every fifth tick, since frameTimer++ > 3 passes when
    * frameTimer is 4, and sets needsRedraw.
    */
   private void updateBlink() {
      if (frameTimer++ > 3) {
         frameTimer = 0;
         if (animToggle == 0) {
            animToggle = 1;
         } else {
            animToggle = 0;
         }

         needsRedraw = true;
      }

   }

   /**
    * Handles phase 8 keys: codes 5, 7, 15 and 16 flip rightChoice, moving the highlight between
    * the two buttons; 19 leaves through enterSubScreen(3) with payTableMode set to 1; 17 or 6 confirms
    * the highlighted side.
    */
   private void handleMenuKey() {
      needsRedraw = true;
      if (pendingAction != 5 && pendingAction != 7 && pendingAction != 15 && pendingAction != 16) {
         if (pendingAction == 19) {
            frameTimer = 0;
            enterSubScreen(3);
            this.comboStep = 2;
            payTableMode = 1;
            return;
         }

         if (pendingAction == 18) {
            this.openGameMenu();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            // When rightChoice is true the right button is highlighted. Confirming it starts the
            // blink handled in drawPhaseScreen and sets animTimer to twice the wrapped line
            // count.
            if (rightChoice) {
               this.awaitingChoice = true;
               needsRedraw = true;
               frameTimer = 0;
               animTimer = 2 * wrappedLines.length;
               if (this.currentAnimation != 7) {
                  playTrack(7);
               }
            } else {
               // Otherwise phase 9 starts at once with bonusTimer as currentScore and dealAccepted
               // set, which later makes returnToMenu take its enterSubScreen(9) path.
               this.fontLarge = null;
               this.winnings = bonusTimer;
               this.dealAccepted = true;
               this.pendingEvents = 0;
               frameTimer = 0;
               screenPhase = 1;
               this.buttonSprite = null;
               autoFire = true;
               screenPhase = 9;
               frameTimer = 0;
               this.drawBackground = true;
               setMessage(-1, this.buildMessage(), 204, -1);
               if (this.currentAnimation != 8) {
                  playTrack(8);
               }
            }

            return;
         }
      } else {
         rightChoice = !rightChoice;
      }

   }

   /**
    * The phase 10 counterpart of updateBlink. It counts on blinkCounter, so frameTimer is left
    * alone.
    */
   private void updateSpinner() {
      if (blinkCounter++ > 3) {
         blinkCounter = 0;
         if (animToggle == 0) {
            animToggle = 1;
         } else {
            animToggle = 0;
         }

         needsRedraw = true;
      }

   }

   /**
    * Handles phase 10 keys: 5, 7, 15 and 16 flip rightChoice; 19 leaves through enterSubScreen(3)
    * and forces a full repaint; 17 or 6 calls initLevel.
    */
   private void handleLevelKey() {
      needsRedraw = true;
      if (pendingAction != 5 && pendingAction != 7 && pendingAction != 15 && pendingAction != 16) {
         if (pendingAction == 19) {
            frameTimer = 0;
            this.comboStep = 2;
            enterSubScreen(3);
            payTableMode = 1;
            this.drawBackground = true;
            firstRun = true;
            return;
         }

         if (pendingAction == 18) {
            this.openGameMenu();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            // With the left side chosen, bidSlot is taken from cellIds[lastFreeIndex] and lastDirY
            // from lastFreeIndex + 1 before initLevel reads bidSlot. With rightChoice true, both
            // keep their earlier values.
            if (!rightChoice) {
               bidSlot = cellIds[lastFreeIndex];
               lastDirY = lastFreeIndex + 1;
               this.initLevel();
            } else {
               this.initLevel();
            }
         }
      } else {
         rightChoice = !rightChoice;
      }

   }

    /**
     * Paired by index with introDurations: cursorPos picks both the frame and its duration. A
     * frame shows for duration+2 calls because the advance method compares blinkCounter before
     * incrementing it, so duration 10 lasts 12 calls.
     */
    public static final int[] introFrames = {2, 21, 22};
    public static final int[] introDurations = {1, 1, 10};
    public static final int[] countdownFrames = {22, 21, 2};
    public static final int[] countdownDurations = {2, 2, 2};
    /**
     * Its 14 entries match the 14 entries of bonusDurations, and both are indexed by cursorPos.
     */
    public static final int[] bonusFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] bonusDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] slideFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] slideDurations = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Indexed by spinnerFrame; index 3 is reached only when advanceSpinner pins it after the last
     * cycle.
     */
    public static final int[] spinnerFrames = {12, 13, 14, 14};
    public static final int[] finaleFrames = {12, 11, 10, 9, 7, 8};
    public static final int[] finaleDurations = {5, 3, 2, 3, 2, 2};
    /**
     * Counts completed three-frame spinner cycles; advanceSpinner stops advancing once it reaches
     * difficulty.
     * Reset to 0 by setMessage whenever a new box of text is laid out.
     */
    private static int animTimer = 0;
    private static boolean firstDraw = true;
    public static final String[] playerNames = {"PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID",
            "PHILIPPE", "PASCAL", "JEROME", "FLORENCE", "ALEXANDRA", "AMADOU", "CHRISTOPHE", "FRED"};
    private static final int[] progressSteps = {10, 20, 30, 40, 50, 60, 70, 90};
    public static final int[] gradientColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
            -2351360, -1367806, -3399168};
    // Bit set of the animation phases drawn by drawPhase.
    /**
     * Spinner frame index from 0 to 3; it also selects the sub-frame passed to drawSubFrame.
     */
    private static int spinnerFrame = 0;
    /**
     * Calls spent on the current frame; the bonus phase draws only when this is 0, so it repaints
     * once per frame change.
     */
    private static int blinkCounter = 0;
    private int animationB = 0;
    public boolean bidAccepted = false;
    /**
     * Blink counter for the messages[48] prompt: old values 0 to 4 show it, 5 to 10 hide it, and
     * reaching 11 wraps to 0, so each 11-call cycle shows 5 and hides 6. It also picks frame 0 or
     * 1 of bannerSprite.
     */
    public static int bufferPos = 0;
    public int lineSpacing = 12;
    /**
     * renderFrame uses only the first 10 of these colours, because its inner loop runs j from 0 to
     * 9.
     */
    public static final int[] confettiColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
            -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
            -8496514, -3543932};
    /**
     * Start x of the sliding sprite in the exit sequence; it climbs by 10 toward 0, and
     * clearResources restores -65.
     */
    public int baselineOffset = -65;
    public boolean exitRequested = false;
    /**
     * Build stage of the result screen, 0 to 3; renderFrame moves up one stage when flashCounter
     * passes 20.
     */
    private int idleTicks = 0;
    public Graphics backGraphics = null;
    public static int bufferSize = 4;
    private static int extraCounter = 0;
    public int storedValue = 0;
    public int extraValue = 0;
    private boolean spareFlag = false;
    public String[] textBuffer = new String[1];
    public int lastSplitCount = 0;
    public int streakMultiplier = 0;
    public int baseBet = 1;
    public int multiplier = 1;
    public int maxConcurrent = 152;
    public int poolSize = 0;
    public int poolBonus = 0;
    public static int lastValue;
    private Sprite selectedFont = null;
    private static Sprite openingSprite;
    private static Sprite bannerSprite;
    /**
     * Holds 1-based ids, so each read subtracts 1 before indexing cellIds.
     */
    public static final int[][] cellMap;
    /**
     * Step counter of the result panel animation; it is the openingSprite frame index, 10 triggers
     * the amount flash and 11 or more marks the panel as done.
     */
    private int pendingEvents = 0;

    // Draws the animation phases selected by the bits of fadeLevel.
    public final void drawPhase(Graphics graphics) {
        // fadeLevel starts at 128, so the first call drops that bit and leaves only bit 1,
        // starting with the sub-frame spinner.
        if ((fadeLevel & 0x80) != 0) {
            fadeLevel = 1;
            needsRedraw = true;
        }
        if ((fadeLevel & 2) != 0) {
            // Clips to the animation box so the drawStageBackground repaint and the sprite touch
            // only that area; the clip goes back to the full 240x304 screen afterwards.
            graphics.setClip(50, 124, 150, 130);
            this.drawSubScreenBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, introFrames[cursorPos], 120, 150, 0, 0, 0);
            this.advanceOpening();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 4) != 0) {
            graphics.setClip(50, 124, 150, 130);
            this.drawSubScreenBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, countdownFrames[cursorPos], 120, 150, 0, 0, 0);
            this.advanceCountdown();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 0x20) != 0) {
            // The bonus scene is repainted only on the first call of each frame, but advanceBonus
            // still runs on every call so the timing keeps going.
            if (blinkCounter == 0) {
                graphics.setClip(56, 130, 180, 130);
                this.drawSubScreenBackground(graphics);
                this.backgroundSprite.drawFrame(graphics, 20, 120, 150, 0, 0, 0);
                // lastDirY is 1-based, so a value of 1 draws frame 26.
                bSprite.drawFrame(graphics, 26 + (lastDirY - 1), 182, 236, 0, 0, 0);
                this.backgroundSprite.drawFrame(graphics, bonusFrames[cursorPos], 120, 150, 0, 0, 0);
                graphics.setClip(0, 0, 240, 304);
            }
            this.advanceBonus();
        }
        // Advance methods may rewrite fadeLevel partway through this method. A bit they set that
        // is tested earlier, such as bit 2 set by advanceSpinner, only takes effect on the next
        // call.
        if ((fadeLevel & 1) != 0) {
            graphics.setClip(106, 109, 42, 43);
            this.backgroundSprite.drawAnimFrame(graphics, 19, spinnerFrame, 120, 150, 0, 0, 0);
            this.advanceSpinner();
            graphics.setClip(0, 0, 240, 304);
        }
        // Once advanceSpinner pins spinnerFrame at 3, this keeps drawing frame 14 without changing.
        if ((fadeLevel & 0x40) != 0) {
            graphics.setClip(106, 109, 42, 43);
            this.backgroundSprite.drawFrame(graphics, spinnerFrames[spinnerFrame], 120, 150, 0, 0, 0);
            this.advanceSpinner();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 8) != 0) {
            graphics.setClip(0, 96, 124, 188);
            this.drawSubScreenBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, slideFrames[cursorPos], 120, 150, 0, 0, 0);
            // When the slide ends, advanceSlide sets fadeLevel to 64, so the 0x10 test below is
            // false and the 0x40 spinner draws from the next call.
            this.advanceSlide();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 0x10) != 0) {
            graphics.setClip(0, 96, 124, 188);
            this.drawSubScreenBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, finaleFrames[cursorPos], 120, 150, 0, 0, 0);
            this.advanceFinale();
            graphics.setClip(0, 0, 240, 304);
        }
    }

    private void advanceSpinner() {
        // flashCounter advances spinnerFrame when its old value passes 5, so each frame lasts 7
        // calls and one three-frame cycle takes 21. With difficulty 2, the spinner stops after 2
        // cycles, about 42 calls.
        if (animTimer < difficulty) {
            if (frameTimer++ > 5) {
                ++spinnerFrame;
                frameTimer = 0;
            }
            if (spinnerFrame > 2) {
                ++animTimer;
                spinnerFrame = 0;
                // Only in stage 63 does the end of the spinner switch on the intro phase;
                // fadeLevel is ORed, so bit 1 stays set as well.
                if (stage == 63 && animTimer >= difficulty) {
                    fadeLevel |= 2;
                }
                // Pins the spinner on index 3 so spinnerFrames shows its final frame from then on.
                if (animTimer >= difficulty) {
                    spinnerFrame = 3;
                }
            }
        }
        needsRedraw = true;
    }

    private void advanceOpening() {
        if (blinkCounter++ > introDurations[cursorPos]) {
            // At the end of the intro, fadeLevel is replaced outright with 1, which clears the
            // intro bit and returns to the sub-frame spinner.
            if (++cursorPos > introFrames.length - 1) {
                fadeLevel = 1;
                cursorPos = 0;
            }
            blinkCounter = 0;
        }
        needsRedraw = true;
    }

    private void advanceCountdown() {
        if (blinkCounter++ > countdownDurations[cursorPos]) {
            // The countdown never clears its own bit; cursorPos just wraps to 0, so it loops until
            // something else changes fadeLevel.
            if (++cursorPos > countdownDurations.length - 1) {
                cursorPos = 0;
            }
            blinkCounter = 0;
        }
        needsRedraw = true;
    }

    private void advanceBonus() {
        if (blinkCounter++ > bonusDurations[cursorPos]) {
            // Like the intro, the bonus phase ends by setting fadeLevel to 1 and rewinding
            // cursorPos.
            if (++cursorPos > bonusDurations.length - 1) {
                fadeLevel = 1;
                cursorPos = 0;
            }
            blinkCounter = 0;
        }
        needsRedraw = true;
    }

    private void advanceSlide() {
        if (blinkCounter++ > slideDurations[cursorPos]) {
            // Steps cursorPos back to the last index (10) instead of rewinding it, and resets the
            // spinner counters so the 0x40 spinner starts fresh.
            if (++cursorPos > slideDurations.length - 1) {
                --cursorPos;
                fadeLevel = 64;
                spinnerFrame = 0;
                frameTimer = 0;
            }
            blinkCounter = 0;
        }
        needsRedraw = true;
    }

    private void advanceFinale() {
        if (blinkCounter++ > finaleDurations[cursorPos]) {
            // Holds the last finale index and hands back to the bit 1 spinner with its counters
            // zeroed.
            if (++cursorPos > finaleDurations.length - 1) {
                --cursorPos;
                fadeLevel = 1;
                spinnerFrame = 0;
                frameTimer = 0;
            }
            blinkCounter = 0;
        }
        needsRedraw = true;
    }

    private void drawHelp(Graphics graphics) {
        // Draws the static help scene once; drawBackground stays false until fontLarge is active
        // again, which forces a full repaint when it finishes.
        if (this.drawBackground) {
            this.clearScreen(graphics);
            this.abRenderer.drawFrame(graphics, 0, 120, 152, 0, 0, 0);
            this.backgroundSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
            this.backgroundSprite.drawFrame(graphics, 20, 120, 150, 0, 0, 0);
            bSprite.drawFrame(graphics, 26 + (lastDirY - 1), 182, 236, 0, 0, 0);
            GameScreen.drawFrame(graphics, 38, 37);
            this.drawBackground = false;
        }
        if (this.fontLarge.active) {
            // Track 12 starts on the sixth call that reaches this check while another track is
            // current; the post-increment makes the comparison true when the old value is 5.
            if (this.currentAnimation != 12 && this.animationB++ == 5) {
                this.playTrack(12);
            }
            this.fontLarge.draw(graphics, 0, 0);
            this.drawBackground = true;
        } else {
            this.drawPhase(graphics);
        }
        needsRedraw = true;
    }

    private void checkIdleTimeout() {
        // Once fontLarge is inactive, flashCounter passes 10 on the 12th call and the round is
        // reset, with the spinner cycle count cleared.
        if (!this.fontLarge.active && frameTimer++ > 10) {
            this.resetOfferState();
            animTimer = 0;
            this.fontLarge.active = false;
        }
    }

    private void handleStateTimeout() {
        // sessionTimer code 18 starts play, while codes 19, 6 and 17 reset the game.
        if (pendingAction == 18) {
            this.openGameMenu();
        } else if (pendingAction == 19 || pendingAction == 6 || pendingAction == 17) {
            this.resetOfferState();
            this.fontLarge.active = false;
        }
    }

    private void resetOfferState() {
        // In the first phase the round just resets to screen 2. In the second phase bonusTimer is
        // recomputed after resetRound, and difficulty 2 with animTimer 0 sets the spinner up for
        // two cycles.
        if (!offerDue) {
            this.enterSubScreen(2);
            this.resetRound();
            this.comboStep = 1;
        } else {
            this.showRemaining();
            frameTimer = 0;
            highlightIndex = -1;
            this.enterSubScreen(4);
            this.resetRound();
            bonusTimer = this.computePayout();
            screenPhase = 2;
            difficulty = 2;
            animTimer = 0;
            bonusCount = 0;
        }
    }

    public final void renderFrame(Graphics graphics) {
        needsRedraw = true;
        firstDraw = false;
        // flashCounter passes 20 on its 22nd increment; stage 2 sets it to 21 so the following
        // frame moves straight to stage 3, and idleTicks never goes above 3.
        if (frameTimer++ > 20 && this.idleTicks < 3) {
            frameTimer = 0;
            ++this.idleTicks;
        }
        // bannerSprite being null marks the first frame: the off-screen buffer and fonts are built
        // here. clearResources nulls it, so they are rebuilt after a return to the menu. Each font
        // is built between loadResourceFile and flushRecords.
        if (bannerSprite == null) {
            this.backgroundImage = Image.createImage(240, 304);
            this.backGraphics = this.backgroundImage.getGraphics();
            loadResourceFile("/c");
            bannerSprite = this.loadFont(0, 0, null);
            flushRecords();
            loadResourceFile("/cf");
            // The character set covers exactly what formatMoney output needs: pound sign, digits,
            // comma, P and period.
            this.dialogFont = this.loadFont(0, 0, "\u00a30123456789,P.");
            flushRecords();
            this.startTime = System.currentTimeMillis();
        }
        try {
            // With bidSlot above 0 the comparison is in pounds: bonusTimer 2500 gives n = 25,
            // which is checked against payouts[bidSlot].
            int n = bidSlot > 0 ? bonusTimer / 100 : bonusTimer;
            // dealAccepted reverses the test: after a deal, n must reach the payout;
            // without one, the payout must reach n. A rejection clears drawBackground, which skips
            // the slide-in of the exit sequence.
            if (this.dealAccepted) {
                if (n >= payouts[Math.abs(bidSlot)]) {
                    this.bidAccepted = true;
                } else {
                    this.bidAccepted = false;
                    this.drawBackground = false;
                }
            } else if (payouts[Math.abs(bidSlot)] >= n) {
                this.bidAccepted = true;
            } else {
                this.bidAccepted = false;
                this.drawBackground = false;
            }
            if (this.idleTicks == 0) {
                this.clearScreen(this.backGraphics);
                this.drawBackgroundSprite(this.backGraphics);
                String string = messages[this.dealAccepted ? 147 : 144];
                // Minus binds tighter than the shift, so x = (240 - width) / 2; a 100-pixel string
                // starts at 70.
                font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 6);
                String offerLabel = messages[this.dealAccepted ? 148 : 145];
                font.drawString(this.backGraphics, offerLabel, 240 - font.stringWidth(offerLabel) >> 1, 23);
                // For example, bonusTimer 150000 gives "£1500", which formatMoney turns into "£1
                // 500".
                String offerText = this.formatMoney(bonusTimer < 100 ? bonusTimer + "P" : "\u00a3" + bonusTimer / 100);
                this.dialogFont.drawString(this.backGraphics, offerText, 240 - this.dialogFont.stringWidth(offerText) >> 1, 40);
            } else if (this.idleTicks == 1) {
                String string = messages[150];
                font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 152);
                String containedLabel = messages[151];
                font.drawString(this.backGraphics, containedLabel, 240 - font.stringWidth(containedLabel) >> 1, 169);
                if (this.assetsDirty) {
                    this.assetsDirty = false;
                    this.submitScore();
                    this.shiftChartHistory();
                }
            } else if (this.idleTicks == 2) {
                // Stage 2 repaints only the middle band, y 77 to 227, so the title lines drawn in
                // stage 0 remain.
                this.backGraphics.setClip(0, 77, 240, 150);
                this.clearScreen(this.backGraphics);
                this.drawBackgroundSprite(this.backGraphics);
                this.backGraphics.setClip(0, 0, 240, 304);
                if (this.dealAccepted) {
                    String string = bestWinnings < 100 ? bestWinnings + "P" : "\u00a3" + bestWinnings / 100;
                    string = this.formatMoney(string);
                    font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 271);
                    String bestOfferLabel = messages[152];
                    font.drawString(this.backGraphics, bestOfferLabel, 240 - font.stringWidth(bestOfferLabel) >> 1, 255);
                }
                this.drawResultPanel(this.backGraphics);
                frameTimer = 21;
            } else if (this.idleTicks == 3 && autoFire) {
                this.drawResultPanel(this.backGraphics);
            }
            // Without autoFire, the buffer is copied to the screen and backGraphics is pointed at
            // the screen's Graphics, so overlays drawn through it land on the screen and not in
            // the buffer; it is restored after the overlays.
            if (!autoFire) {
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                Graphics savedGraphics = this.backGraphics;
                this.backGraphics = graphics;
                if (this.bidAccepted && !autoFire) {
                    // Draws 100 dots per frame, each colour 10 times, at random x from -3 to 236
                    // and y from -3 to 300.
                    for (int i = 0; i < 10; ++i) {
                        for (int j = 0; j < 10; ++j) {
                            this.backGraphics.setColor(confettiColors[j]);
                            this.backGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 304 - 3, 3, 3, 0, 360);
                        }
                    }
                    this.drawResultPanel(this.backGraphics);
                }
                if (!autoFire) {
                    if (this.bidAccepted) {
                        // Alternates bannerSprite frames 0 and 1 in step with the bufferPos prompt
                        // blink; a rejected bid shows frame 2 and starts track 11 once.
                        if (bufferPos < 5) {
                            bannerSprite.drawFrame(this.backGraphics, 0, 120, 231, 0, 0, 0);
                        } else {
                            bannerSprite.drawFrame(this.backGraphics, 1, 120, 231, 0, 0, 0);
                        }
                    } else {
                        if (this.currentAnimation != 11) {
                            this.playTrack(11);
                        }
                        bannerSprite.drawFrame(this.backGraphics, 2, 120, 232, 0, 0, 0);
                    }
                }
                if (!autoFire && !this.exitRequested) {
                    if (bufferPos++ < 5) {
                        String string = messages[48];
                        font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 287);
                    } else if (bufferPos > 10) {
                        bufferPos = 0;
                    }
                }
                if (!autoFire && this.exitRequested) {
                    if (this.bidAccepted && this.drawBackground) {
                        // The sprite moves 10 pixels each time flashCounter passes 1; from -65,
                        // seven steps reach 5, which is clamped to 0 and ends the slide.
                        if (frameTimer++ > 1) {
                            this.baselineOffset += 10;
                        }
                        if (this.baselineOffset >= 0) {
                            this.baselineOffset = 0;
                            this.drawBackground = false;
                        }
                    }
                    if (this.bidAccepted) {
                        this.backgroundSprite.drawFrame(this.backGraphics, 26, this.baselineOffset, 158, 0, 0, 0);
                        if (!this.drawBackground) {
                            this.backGraphics.setClip(47, 155, 42, 43);
                            this.backgroundSprite.drawAnimFrame(this.backGraphics, 28, spinnerFrame, 0, 136, 0, 0, 0);
                            this.advanceSpinner();
                            this.backGraphics.setClip(0, 0, 240, 304);
                        }
                    } else {
                        this.drawBackground = false;
                    }
                    if (!this.drawBackground) {
                        // The wrapped text is cached in a static field; checkSkip nulls it before
                        // each exit so it is rebuilt with the current amount, and its line count
                        // goes into difficulty.
                        if (wrappedLines == null) {
                            if (!this.dealAccepted) {
                                wrappedLines = this.wrapFont.wrapText(messages[187], 204);
                            } else {
                                String soldForText = bonusTimer < 100 ? this.formatMoney("" + bonusTimer) + "P" : this.formatMoney("" + bonusTimer / 100) + "\u00a3";
                                wrappedLines = this.wrapFont.wrapText(messages[188] + " " + soldForText, 204);
                            }
                            bonusCount = 0;
                            difficulty = wrappedLines.length;
                        }
                        // Three lines give panelHeight 51, so the panel is drawn from y = 136 - 51
                        // - 4 = 81 with height 54.
                        int panelHeight = difficulty * 15 + 6;
                        this.drawPanelLines(this.backGraphics, wrappedLines, 18, 136 - panelHeight - 1 - 3, 204, panelHeight + 3);
                        if (bufferPos++ < 5) {
                            String string = messages[48];
                            font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 287);
                        } else if (bufferPos > 10) {
                            bufferPos = 0;
                        }
                    }
                }
                this.backGraphics = savedGraphics;
            } else {
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
            }
        }
        catch (Exception exception) {
        }
        // This music check runs even after a drawing exception, because the catch above discards
        // the exception and lets the frame end.
        if (!autoFire && this.bidAccepted && this.currentAnimation != 1) {
            this.playTrack(1);
        }
    }

    // Inserts a space before each group of three trailing digits.
    public final String formatMoney(String string) {
        StringBuffer stringBuffer = new StringBuffer(string);
        // Both inserts are measured on the original length. The second lands left of the first, so
        // its index stays valid: "£1234567" becomes "£1234 567" and then "£1 234 567".
        if (string.length() >= 4) {
            stringBuffer.insert(string.length() - 3, ' ');
            if (string.length() >= 8) {
                stringBuffer.insert(string.length() - 6, ' ');
            }
        }
        return new String(stringBuffer);
    }

    private void checkSkip() {
        // The first call while the slide-in is still pending starts the exit sequence. A later
        // call, once the panel has run 11 steps and the slide has finished, leaves for the menu.
        if (!autoFire && this.drawBackground && !this.exitRequested && this.bidAccepted) {
            wrappedLines = null;
            difficulty = 2;
            this.exitRequested = true;
        } else if (this.pendingEvents >= 11 && !autoFire && !this.drawBackground) {
            this.stopMusic();
            this.returnFromResults();
        }
    }

    private void returnFromResults() {
        lastSubScreen = -1;
        // Restores the menu selection saved before the game, then frees resources and requests a
        // garbage collection before loading the menu fonts again.
        this.menuIndex = this.mainMenuSelection;
        this.clearResources();
        System.gc();
        this.loadFonts();
        this.setScreen(11);
        pendingAction = -1;
        needsRedraw = true;
    }

    private void clearResources() {
        this.dimFont = null;
        this.backdropImage = null;
        this.iconFont = null;
        this.backgroundImage = null;
        this.buttonSprite = null;
        this.fontLarge = null;
        this.idleTicks = 0;
        this.exitRequested = false;
        this.baselineOffset = -65;
        frameTimer = 0;
        offerDue = false;
        spriteOffset = 0;
        this.charIndex = 0;
        firstGame = false;
        autoFire = false;
        this.iconFont = null;
        bSprite = null;
        // Nulling bannerSprite makes the next renderFrame rebuild the buffer and fonts;
        // baselineOffset and lineSpacing go back to their starting values.
        bannerSprite = null;
        openingSprite = null;
        this.highlightFont = null;
        this.buttonSprite = null;
        this.dialogFont = null;
        this.borderCorner = null;
        this.bodyFont = null;
        this.amountFont = null;
        this.chipSprite = null;
        this.oneFont = null;
        this.backgroundSprite = null;
        this.lineSpacing = 12;
    }

    private void drawResultPanel(Graphics graphics) {
        graphics.setColor(-1188417);
        graphics.drawRect(38, 75, 163, 153);
        graphics.setColor(-7178423);
        graphics.drawRect(39, 76, 161, 151);
        graphics.setColor(0);
        graphics.fillRect(40, 77, 160, 150);
        // pendingEvents is the frame index, so the backdrop frame grows by one on each call until
        // the panel is done.
        openingSprite.drawFrame(graphics, this.pendingEvents, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        if (subScreen == 9) {
            // The frame is 16 + spriteOffset + id - 1; spriteOffset 24 with lastDirY 2 gives frame
            // 41.
            openingSprite.drawFrame(graphics, spriteOffset + 16 + lastDirY - 1, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        } else {
            openingSprite.drawFrame(graphics, spriteOffset + 16 + cellMap[currentRow][currentCol] - 1, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        }
        if (this.pendingEvents == 10) {
            String string = this.currentBidText();
            int n = 121 - (this.oneFont.stringWidth(string) >> 1) - 6;
            int amountY = 119 + this.lineSpacing;
            if (subScreen != 9) {
                this.drawPlayerIcon(graphics, cellIds[cellMap[currentRow][currentCol] - 1], 0);
            } else {
                this.drawPlayerIcon(graphics, bidSlot, 0);
            }
            this.oneFont.drawString(graphics, string, 0 + n + 1, -8 + amountY);
            // The amount is drawn once shifted one pixel right, then again at its normal position
            // limited to a 5-pixel band.
            graphics.setClip(0, -8 + amountY, 240, 5);
            this.oneFont.drawString(graphics, string, 0 + n, -8 + amountY);
            graphics.setClip(0, 0, 240, 304);
        } else if (this.pendingEvents > 10) {
            String string = this.currentBidText();
            if (subScreen != 9) {
                this.drawPlayerIcon(graphics, cellIds[cellMap[currentRow][currentCol] - 1], 1);
            } else {
                this.drawPlayerIcon(graphics, bidSlot, 1);
            }
            int n = 121 - (this.oneFont.stringWidth(string) >> 1) + bufferSize;
            int amountY = 113 + this.lineSpacing;
            this.oneFont.drawString(graphics, string, 0 + n, -8 + amountY - 3 + 1);
        }
        if (this.pendingEvents < 11) {
            // The test is true whenever flashCounter is not negative, so pendingEvents rises on
            // each call up to 11 and spriteOffset stops at 72 after three steps.
            if (frameTimer++ >= 0) {
                frameTimer = 0;
                ++this.pendingEvents;
                if (spriteOffset < 72) {
                    spriteOffset += 24;
                }
            }
        } else if (subScreen == 9) {
            if (frameTimer++ > 1) {
                autoFire = false;
            }
        } else if (frameTimer++ > 14) {
            if (subScreen == 2) {
                this.pendingEvents = 0;
                spriteOffset = 0;
                autoFire = false;
                this.startRound();
            }
        } else if (frameTimer++ > 1 && subScreen != 9) {
            if (cellIds[cellMap[lastRow][lastCol] - 1] < 12) {
                if (this.currentAnimation != 4) {
                    this.playTrack(4);
                    this.hintShown = true;
                }
            } else if (this.currentAnimation != 5) {
                this.playTrack(5);
                this.exitPending = true;
            }
        }
    }

    private String formatBid(int row, int col) {
        String string = "" + payouts[cellIds[cellMap[row][col] - 1]];
        // An id below 1 prints in pence with a P suffix; otherwise the payout prints in pounds
        // with a £ prefix.
        string = cellIds[cellMap[row][col] - 1] < 1 ? string + "P" : "\u00a3" + string;
        return this.formatMoney(string);
    }

    private String currentBidText() {
        String text;
        if (subScreen != 9) {
            text = this.formatBid(currentRow, currentCol);
        } else {
            String amountText;
            // A positive bidSlot scales the payout by 100 and back, so payout 5 becomes 500 and
            // prints "£5"; payout 0 prints "0P".
            if (bidSlot > 0) {
                int n = payouts[Math.abs(bidSlot)] * 100;
                amountText = n < 100 ? n + "P" : "\u00a3" + n / 100;
            } else {
                int n = payouts[Math.abs(bidSlot)];
                amountText = n + "P";
            }
            text = this.formatMoney(amountText);
        }
        return text;
    }

    private void drawPlayerIcon(Graphics graphics, int n, int frameStep) {
        // Ids below 12 use frame pair 14/15 and the rest use 12/13; frameStep of 0 or 1 picks the frame
        // within the pair.
        if (n < 12) {
            openingSprite.drawFrame(graphics, 14 + frameStep, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        } else {
            openingSprite.drawFrame(graphics, 12 + frameStep, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        }
    }

    private void loadAlphabetFont() {
        loadResourceFile("/igms");
        this.selectedFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        flushRecords();
        this.startTime = System.currentTimeMillis();
    }

    private void drawMenuList(Graphics graphics) {
        // Appends a marker to the eventLog trace string each time the menu is drawn.
        eventLog = eventLog + "DI:";
        graphics.setClip(0, 0, 240, 304);
        if (this.selectedFont == null) {
            this.loadAlphabetFont();
        }
        this.clearScreen(graphics);
        this.drawBackgroundSprite(graphics);
        int n = 0;
        // selectedItem is compared with message indices 15 to 19, so it holds a message index, not
        // a row number.
        for (int i = 15; i <= 19; ++i) {
            String string = messages[i];
            if (i == 16) {
                string = audioEnabled ? string + " ON" : string + " OFF";
            }
            // Both fonts are centred using selectedFont's width, so highlighting an item does not
            // move it.
            int itemX = 120 - (this.selectedFont.stringWidth(string) >> 1);
            // Rows sit 27 pixels apart around the middle item: row 0 at y 88, row 2 at 142 and row
            // 4 at 196.
            int itemY = 152 - (2 - n) * 27 - 10;
            if (this.menuIndex != i) {
                this.dimFont.drawString(graphics, string, itemX, itemY);
            } else {
                this.selectedFont.drawString(graphics, string, itemX, itemY);
            }
            ++n;
        }
        GameScreen.drawFrame(graphics, 34, 40);
    }

/*
 * Drives a 240 by 304 canvas: it loads fonts and string tables one chunk per frame while drawing a
 * progress bar, opens an animated menu panel whose selected item is framed by moving brackets,
 * draws bordered boxes of word-wrapped text, and picks randomised hint lines from the board state.
 * Key handlers such as moveSelection and beginGame only change shared static state (selectedIndex,
 * currentScreen, subScreen) and set needsRedraw, so the drawing happens on a later paint. The
 * two loaders advance through stepCounter one case per call. Later steps rely on earlier ones:
 * drawBox needs amountFont and borderCorner from step 5 of drawRecords, and the menu needs font
 * and coinSprite from drawLoadingStep.
 */
	public static boolean running = false;
	/**
	 * Holds the most recent key code, or -1 for none; moveSelection and beginGame switch on it.
	 */
	public static final int[] stepCounts = { 1, 1, 10 };
	public static final int[] backStates = { 22, 21, 2 };
	public static final int[] stateSequence = { 2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21,
			22, 21, 2 };
	public static final int[] ascendingFrames = { 12, 13, 14, 14 };
	public static final int[] descendingFrames = { 12, 11, 10, 9, 7, 8 };
	/**
	 * Static fields initialise in textual order, so this copies lastBet while it is still 0, and
	 * resumeSubScreen starts at 0.
	 */
	public static final int[] backgroundColors = { -12567916, -12764007, -12828519, -12692059,
			-13087328, -13087328, -11967058, -10650954, -10650954, -9597245,
			-9071164, -9071164, -1679839, -2663902, -2467802, -4764889,
			-4764889, -6082782, -5622492, -5557469, -5689566, -6149088,
			-6937315, -6937315 };
	public static final int[] highlightColors = { -16368765, -16233562, -16099394, -15767585,
			-16356105, -7269119, -6023424, -3924992, -2351360, -1367806,
			-3399168 };
	public boolean pulseReversed = false;
	public Image screenImage = null;
	public boolean overlayVisible = false;
	public int introTicks = 0;
	/**
	 * Geometry of the current text box, computed by setMessage from the wrapped line count and
	 * requested width.
	 */
	private static int messagePanelX = 0;
	private int lastHintVariant = 0;
	private int lastMessageVariant = 0;
	private static String[] aboutLines;
	/**
	 * Width in pixels of the progress bar fill, from 0 to 100, drawn by drawCredits.
	 */
	private static int loadProgress;
	/**
	 * Panel geometry used by drawBlink; drawMenu grows halfWidth by 10 per frame up to 120, then
	 * halfHeight by 6 per frame up to 104.
	 */
	private static int centerX;
	private static final int[] pulseColors;
	/**
	 * Moves up and down across pulseColors while a selected menu item is redrawn in full.
	 */
	private static int pulseIndex;
	/**
	 * Bracket spacing that drawBar swings between 0 and 4 in steps of 2, reversing at each end.
	 */
	public static int pulseOffset;
	/**
	 * True when the fully opened menu should redraw every item on the next frame rather than only
	 * the selection.
	 */
	private static boolean menuItemsDue;
	public static final int[] extendedMenuItems;
	public static final int[] basicMenuItems;
	public String[] infoLines;
	private int[] valueBuffer = new int[20];
	private int trackIndex = 0;
	public Sprite coinSprite = null;
	public static final int[][] layoutTable;
	public String[] buttonLabels = new String[1];
	public static int positionCount;
	/**
	 * Shared frame counter: each loader runs the case for its current value and then increments
	 * it, and drawBar also uses it as a frame divider once loading is done.
	 */
	public static Sprite moneyFont;
	public static Sprite moneyFontAlt;
	public static Sprite countFont;

	/**
	 * Up and down keys wrap selectedIndex inside 15..19; for example, going up from 15 gives 14,
	 * which becomes 19. Keys not listed are ignored and do not request a repaint.
	 */
	private void moveSelection() {
		switch (pendingAction) {
		case 3:
		case 13:
			menuIndex--;
			if (menuIndex < 15) {
				menuIndex = 19;
			}
			needsRedraw = true;
			return;
		case 6:
		case 17:
		case 18:
			activateSelection();
			needsRedraw = true;
			break;
		case 9:
		case 14:
			menuIndex++;
			if (menuIndex > 19) {
				menuIndex = 15;
			}
			needsRedraw = true;
			return;
		default:
			break;
		}
	}

	/**
	 * Inside a game most entries only set currentScreen and play track 9, leaving the switch to
	 * the screen logic. The check after the switch runs for every entry, so a subScreen above 1
	 * also plays the track.
	 */
	private void activateSelection() {
		switch (menuIndex) {
		case 15:
			drawBackground = true;
			if (inGame) {
				currentScreen = 8;
				playTrack(9);
				break;
			}
			// messageChanged is set unless lastBet is 2, before resumeSubScreen picks the sub-screen.
			if (lastSubScreen != 2) {
				firstRun = true;
			}
			enterSubScreen(resumeSubScreen);
			break;
		case 16:
			// Turning sound off stops music at once; the label changes through menuItemText for
			// item 9.
			audioEnabled = !audioEnabled;
			if (!audioEnabled)
				stopMusic();
			if (inGame)
				playTrack(9);
			break;
		case 17:
			drawBackground = true;
			menuIndex = 0;
			currentScreen = 22;
			if (inGame)
				playTrack(9);
			break;
		case 18:
			if (inGame) {
				currentScreen = 21;
				playTrack(9);
				break;
			}
			subScreen = 6;
			break;
		case 19:
			currentScreen = 15;
			if (inGame)
				playTrack(9);
			break;
		default:
			break;
		}
		if (subScreen > 1)
			playTrack(9);
	}

	/**
	 * Centring uses 120 minus half the string width; a 100-pixel string starts at x 70.
	 */
	private void drawCenteredMessage(Graphics graphics) {
		clearScreen(graphics);
		String text = messages[21];
		font.drawString(graphics, text, 120 - (font.stringWidth(text) >> 1), 145);
		drawFrame(graphics, 41, 42);
	}

	/**
	 * Key 18 returns to the start state, clears game flags and resources and restores the
	 * remembered menu index; key 19 either queues screen 20 inside a game or sets subScreen to 5.
	 */
	private void beginGame() {
		if (pendingAction == 18) {
			lastSubScreen = -1;
			subScreen = 0;
			menuIndex = mainMenuSelection;
			introTicks = -10;
			setScreen(19);
			inGame = false;
			boardMode = false;
			gameState = 1;
			clearResources();
			needsRedraw = true;
			return;
		}
		if (pendingAction == 19) {
			if (inGame)
				currentScreen = 20;
			else
				subScreen = 5;
			needsRedraw = true;
		}
	}

	/**
	 * A messageIndex of -1 wraps text alone; any other index puts that table entry in front of
	 * text. A lineCount of -1 shows every wrapped line. Example: width 206 giving one line makes
	 * the box 218 wide and 1*15+9 = 24 high, at x = 120-109 = 11 and y = 77-24-4 = 49. The bottom
	 * edge always lands at y 73 whatever the line count.
	 */
	private void setMessage(int messageIndex, String text, int width, int lineCount) {
		wrappedLines = null;
		if (messageIndex != -1)
			wrappedLines = wrapFont.wrapText(new StringBuffer()
					.append(messages[messageIndex]).append(text)
					.toString(), width);
		else
			wrappedLines = wrapFont.wrapText(text, width);
		if (lineCount == -1)
			difficulty = wrappedLines.length;
		else
			difficulty = lineCount;
		bonusCount = 0;
		// The extra 12 pixels give the 6-pixel margin on each side that drawBox leaves out of its
		// edge tiling.
		width += 12;
		int height = difficulty * 15 + 9;
		messagePanelX = (120 - (width >> 1));
		messagePanelY = (77 - height - 1 - 3);
		messagePanelWidth = width;
		messagePanelHeight = height;
		animTimer = 0;
		firstRun = true;
	}

	/**
	 * First repaints, through drawSubScreenBackground, the area behind the box (3 pixels wider on each side,
	 * rows 8 to 71), then draws the box and the current wrappedLines on top.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setClip(x - 3, 8, width + 6, 64);
		drawSubScreenBackground(graphics);
		graphics.setClip(0, 0, 240, 304);
		drawBox(graphics, x, y, width, height);
		drawLines(graphics, wrappedLines, x, y, width, height);
	}

	private void drawPanelLines(Graphics graphics, String[] lines, int x,
			int y, int width, int height) {
		drawBox(graphics, x, y, width, height);
		drawLines(graphics, lines, x, y, width, height);
	}

	/**
	 * Tiles the box frame from amountFont modules: module 0 along the top and bottom, module 1
	 * down both sides, and module 2 at the four corners, where the same argument position takes 0,
	 * 1, 2 and 3. Each part uses its own clip, reset to the full screen in between.
	 */
	private void drawBox(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		amountFont.frameHeight(0);
		int xInc = amountFont.frameWidth(0);
		int yInc = amountFont.frameHeight(1);
		int yOffset = y + amountFont.frameHeight(0);
		int xStart = x;
		int sideWidth = amountFont.frameWidth(1);
		graphics.setClip(0, 0, 240, 304);
		// top edge
		graphics.setClip(x + 6, y, width - 12, height);
		// The loop starts at the box edge, but the clip drops 6 pixels at each end so the edge
		// tiles stop short of the corner modules.
		for (int i = x; i < xStart + width; i += xInc) {
			amountFont.drawAnimFrame(graphics, 0, 0, i, y, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		// side edges and white fill
		graphics.setClip(x, y, width, height - 6);
		for (int i = yOffset; i < yOffset + height; i += yInc) {
			amountFont.drawAnimFrame(graphics, 0, 1, x, i, 0, 0, 0);
			graphics.setColor(16777215);
			graphics.fillRect(x + sideWidth, i, width - sideWidth, yInc);
			amountFont.drawAnimFrame(graphics, 0, 1, x + width, i, 1, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		// corners
		graphics.setClip(x, y, width, height);
		amountFont.drawAnimFrame(graphics, 0, 2, x, y, 0, 0, 0);
		amountFont.drawAnimFrame(graphics, 0, 2, x + width, y, 1, 0, 0);
		amountFont.drawAnimFrame(graphics, 0, 2, x, y + height, 2, 0, 0);
		amountFont.drawAnimFrame(graphics, 0, 2, x + width, y + height, 3, 0, 0);
		graphics.setClip(0, 0, 240, 304);
		// bottom edge
		graphics.setClip(x + 6, y, width - 12, height);
		for (int i = x; i < x + width; i += xInc) {
			amountFont.drawAnimFrame(graphics, 0, 0, i, y + height, 2, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		// The extra corner piece sits at a fixed column (94, or 84 for subScreen 9) rather than
		// relative to x, just under the box's bottom edge.
		if ((subScreen == 0) || (subScreen == 4) || (subScreen == 7))
			borderCorner.drawAnimFrame(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
		else if (subScreen == 9)
			borderCorner.drawAnimFrame(graphics, 0, 0, 84, y + height - 2, 1, 0, 0);
	}

	/**
	 * Rows start 6 pixels below the box top and step 15 pixels, which matches setMessage's height
	 * of 15 per line plus 9. Every row is centred on column 120, whatever x is passed. Rows past
	 * the end of lines are skipped.
	 */
	private void drawLines(Graphics graphics, String[] lines, int x, int y,
			int width, int height) {
		y += 6;
		for (int i = bonusCount; i < bonusCount + difficulty; i++)
			if (i < lines.length) {
				wrapFont.drawString(graphics, lines[i],
						120 - (wrapFont.stringWidth(lines[i]) >> 1), y);
				y += 15;
			}
	}

	/**
	 * Math.abs of nextInt() % n gives 0..n-1, so each branch picks from a fixed block of message
	 * indices. The third condition holds exactly when cellRevealed[23] equals (bidSlot == 23).
	 */
	private String randomHint() {
		String msg = null;
		if ((hintShown) && (!exitPending)) {
			msg = messages[91 + Math.abs(random.nextInt() % 5)];
		} else if ((exitPending) && (!hintShown)) {
			msg = messages[96 + Math.abs(random.nextInt() % 4)];
		} else if ((!cellRevealed[23]) && (bidSlot != 23)
				|| (bidSlot == 23) && (cellRevealed[23])) {
			msg = messages[100 + Math.abs(random.nextInt() % 4)];
		} else if ((cellRevealed[23]) && (bidSlot != 23) || (cellRevealed[22])
				|| (cellRevealed[21]) || (cellRevealed[20])
				|| (cellRevealed[19])) {
			if (((cellRevealed[23]) || (bidSlot == 23)) && (cellRevealed[22])
					&& (cellRevealed[21]) && (cellRevealed[20])
					&& (cellRevealed[19])) {
				msg = messages[107 + Math.abs(random.nextInt() % 3)];
			} else {
				// pick a variant different from the previous one
				int r;
				while ((r = Math.abs(random.nextInt()) % 3) == lastHintVariant);
				lastHintVariant = r;
				msg = messages[110 + lastHintVariant];
			}
		} else {
			msg = messages[104 + Math.abs(random.nextInt() % 3)];
		}
		return msg;
	}

	/**
	 * freeCells is countFreeCells() plus one, so the first branch fires when countFreeCells
	 * returns 1 and the later check for 5 when it returns 4.
	 */
	private String buildMessage() {
		String msg = null;
		if (!dealAccepted) {
			int freeCells = countFreeCells() + 1;
			if (freeCells == 2)
				msg = messages[129 + Math.abs(random.nextInt() % 3)];
			else if (!cellRevealed[23])
				msg = messages[135 + Math.abs(random.nextInt() % 3)];
			else if ((freeCells == 5) && exactlyOneLocked())
				msg = messages[132 + Math.abs(random.nextInt() % 3)];
			else {
				// pick a variant different from the previous one
				int r;
				while ((r = Math.abs(random.nextInt()) % 4) == lastMessageVariant);
				lastMessageVariant = r;
				msg = messages[138 + lastMessageVariant];
			}
		} else {
			if ((!cellRevealed[23]) && (bidSlot != 23)
					|| (bidSlot == 23) && (cellRevealed[23]))
				msg = messages[127 + Math.abs(random.nextInt() % 2)];
			else
				msg = messages[124 + Math.abs(random.nextInt() % 3)];
		}
		return msg;
	}

	/**
	 * Only indices 19, 20 and 21 are checked; for example, revealed states true, false, true give
	 * count 1 and return true.
	 */
	private boolean exactlyOneLocked() {
		int count = 0;
		for (int i = 19; i < 22; i++) {
			if (cellRevealed[i])
				continue;
			count++;
		}
		if (count == 1)
			return true;
		return false;
	}

	/**
	 * Each call runs the case for the current stepCounter and then increments it, so loading is
	 * spread over frames. Any exception is swallowed, so a failing step is skipped and the next
	 * frame moves on. Step 10 drops the splash sprite and switches to screen 3.
	 */
	private void drawLoadingStep(Graphics graphics) {
		if (drawBackground) {
			clearScreen(graphics);
			drawCredits(graphics);
			boldFont.drawFrame(graphics, 0, 120, 152, 0, 0, 0);
		}
		try {
			switch (frameTimer++) {
			case 1:
				loadProgress = 10;
				// Entry 0 of each table is skipped, so aboutLines gets entries 1 to 34 of the
				// first table and 1 to 57 of the second. messages is only a temporary here until
				// it is replaced by the main table below.
				Vector list = new Vector();
				messages = readStringTable("/aboutmaster_1.str");
				for (int i = 1; i < 35; i++) {
					list.addElement(messages[i]);
				}
				messages = readStringTable("/aboutport_1.str");
				for (int i = 1; i < 58; i++) {
					list.addElement(messages[i]);
				}
				aboutLines = new String[list.size()];
				list.copyInto(aboutLines);
				buttonLabels = readStringTable("/introminigame_1.str");
				messages = readStringTable("/strings_1.str");
				GameLogic.init(GloftAPAL.app);
				break;
			case 2:
				loadProgress = 20;
				syncRecordStore(false);
				saveOrLoadScores(false);
				backdropImage = loadImage("/endemol.png");
				break;
			case 3:
				loadProgress = 35;
				loadBoardAssets();
				// Read only after GameLogic.init ran in step 1.
				checkFullScores = GameLogic.fullScoresEnabled;
				break;
			case 4:
				loadProgress = 50;
				// Every loadFont index refers to data from the file loaded just before it, so each
				// loadResourceFile must come before its loadFont calls and flushRecords after
				// them.
				loadResourceFile("/f");
				wrapFont = loadFont(1, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()");
				font = loadFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()");
				flushRecords();
				break;
			case 5:
				loadProgress = 65;
				loadResourceFile("/igms");
				alphabetFont = loadFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
				flushRecords();
				break;
			case 6:
				loadProgress = 75;
				loadResourceFile("/ab");
				abRenderer = loadFont(0, 0, null);
				flushRecords();
				break;
			case 7:
				loadProgress = 75;
				loadResourceFile("/igp");
				coinSprite = loadFont(0, 0, null);
				flushRecords();
				break;
			case 8:
				loadProgress = 100;
				loadResourceFile("/ep");
				fontSmall = loadFont(0, 0, null);
				flushRecords();
				break;
			case 9:
				loadProgress = 100;
				loadResourceFile("/sf");
				moneyFont = loadFont(0, 0, "£0123456789,P.");
				moneyFontAlt = loadFont(1, 0, "£0123456789,P.");
				countFont = loadFont(2, 0, "£0123456789,P.");
				flushRecords();
				break;
			case 10:
				loadProgress = 100;
				boldFont = null;
				setScreen(3);
				break;
			default:
				break;
			}
		} catch (Exception exception) {
		}
		drawCredits(graphics);
		needsRedraw = true;
	}

	/**
	 * Shows a pound amount from payouts[stepCounter*2+3], read before the increment; at
	 * stepCounter 2 that is payouts[7], and a negative counter falls back to payouts[3]. Step 8
	 * resets stepCounter to 0, opens screen 9 and lays out message 62 with wrapFont from the first
	 * loader.
	 */
	private void drawRecords(Graphics graphics) {
		clearScreen(graphics);
		drawCredits(graphics);
		if (frameTimer >= 0)
			font.drawTextBox(graphics,
					new StringBuffer().append("\u00a3")
							.append(payouts[(frameTimer * 2 + 3)]).toString(), 0,
					263, 240, 0, 14, 3);
		else {
			font.drawTextBox(graphics, new StringBuffer().append("\u00a3")
					.append(payouts[3]).toString(), 0, 263, 240, 0, 14, 3);
		}
		drawCredits(graphics);
		try {
			switch (frameTimer++) {
			case 1:
				resumeMusic = true;
				fontSmall = null;
				loadResourceFile("/w");
				backgroundSprite = loadFont(2, 0, null);
				iconFont = loadFont(1, 0, null);
				flushRecords();
				break;
			case 2:
				loadProgress = 30;
				loadResourceFile("/b");
				bSprite = loadFont(0, 0, null);
				flushRecords();
				break;
			case 3:
				loadProgress = 40;
				loadResourceFile("/cb");
				openingSprite = loadFont(0, 0, null);
				flushRecords();
				break;
			case 4:
				loadProgress = 50;
				loadResourceFile("/pt");
				highlightFont = loadFont(0, 0, "£0123456789,P.");
				chipSprite = loadFont(1, 0, null);
				oneFont = loadFont(2, 0, "£0123456789,P.");
				flushRecords();
				// Set after the data is loaded.
				oneFont.fixedWidth = true;
				break;
			case 5:
				loadProgress = 70;
				loadResourceFile("/d");
				amountFont = loadFont(0, 0, null);
				borderCorner = loadFont(1, 0, null);
				flushRecords();
				break;
			case 6:
				loadProgress = 90;
				// The image is loaded only if step 2 of the first loader left it null.
				if (backdropImage == null)
					backdropImage = loadImage("/paytablebg.png");
				loadResourceFile("/na");
				hudFont = loadFont(0, 0, null);
				flushRecords();
				break;
			case 7:
				loadProgress = 100;
				loadResourceFile("/igmus");
				dimFont = loadFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
				flushRecords();
				setupBoard();
				break;
			case 8:
				blinkCounter = 0;
				loadResourceFile("/s");
				fontLarge = loadFont(0, 0, null);
				flushRecords();
				loadProgress = 100;
				subScreen = -1;
				stage = 62;
				cursorPos = 0;
				enterSubScreen(0);
				fadeLevel = 128;
				setScreen(9);
				setMessage(62, "", 206, -1);
				frameTimer = 0;
				startTime = System.currentTimeMillis();
				break;
			default:
				break;
			}
		} catch (Exception exception) {
		}
		drawFrame(graphics, 40, 40);
		needsRedraw = true;
	}

	/**
	 * Resets the clip so the bar draws whatever clip came before. The outline is 101 wide from x
	 * 69, and the fill starts at x 70 with a width equal to loadProgress, so 100 fills the inside.
	 */
	public static final void drawCredits(Graphics g2) {
		g2.setClip(0, 0, 240, 304);
		g2.setColor(progressBorderColor);
		g2.drawRoundRect(69, 278, 101, 3, 2, 2);
		g2.setColor(progressFillColor);
		g2.fillRect(70, 279, (loadProgress * 100 / 100), 2);
	}

	/**
	 * The charset may be null for sprites drawn by module rather than by text. Any failure returns
	 * null instead of throwing.
	 */
	private Sprite loadFont(int index, int mode, String charset) {
		try {
			Sprite sprite = new Sprite(charset);
			sprite.load(getResourceData(index), mode);
			return sprite;
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * Frame 1 is drawn at (120, 152), the centre of the 240 by 304 screen.
	 */
	private void drawBackground(Graphics graphics) {
		clearScreen(graphics);
		abRenderer.palette = 1;
		abRenderer.drawFrame(graphics, 1, 120, 152, 0, 0, 0);
	}

	/**
	 * Repaints the background inside the current panel rectangle, one column wider on each side,
	 * then draws the top and bottom edge lines from the panel's left edge to the right of the
	 * screen.
	 */
	private void drawBlink(Graphics graphics) {
		graphics.setClip(centerX - halfWidth - 1, centerY - halfHeight,
				1 + 2 * halfWidth + 1, 2 * halfHeight + 1);
		drawBackground(graphics);
		graphics.setColor(-11640626);
		graphics.drawLine(centerX - halfWidth - 1, centerY - halfHeight, 240,
				centerY - halfHeight);
		graphics.drawLine(centerX - halfWidth - 1, centerY + halfHeight, 240,
				centerY + halfHeight);
		graphics.setClip(0, 0, 240, 304);
	}

	/**
	 * Runs one frame of the menu. While the panel is opening, only the panel is repainted; the
	 * first frame it is fully open, every item is drawn; after that, only the selected and
	 * previously selected brackets are refreshed. The growth step at the end widens the panel
	 * first, then heightens it, and sets menuItemsDue when height reaches 104.
	 */
	private void drawMenu(Graphics graphics, Sprite menuFont) {
		String temp = null;
		int drawCtrW = 0;
		int startX = 0;
		int drawCtrY = 0;
		if (checkFullScores)
			menuItems = extendedMenuItems;
		else
			menuItems = basicMenuItems;

		loadAboutFont();

		if (drawBackground) {
			drawBackground(graphics);
			menuItemsDue = true;
			drawBackground = false;
			blinkOn = false;
		}

		// the panel first opens out, then the items are drawn in full once
		if (halfHeight != 104) {
			drawBlink(graphics);
		} else if (menuItemsDue) {
			drawBlink(graphics);
			menuItemsDue = false;
			// The halfHeight check always holds inside this branch.
			for (int i = 0; (i < menuItems.length) && (halfHeight == 104); i++) {
				if (menuItems[i] != 3) {
					temp = menuItemText(menuItems[i]);
					drawCtrW = font.stringWidth(temp);
				}
				// item 3 is the coin, drawn with a fixed width
				else {
					drawCtrW = 124;
				}
				// Shift binds looser than minus, so this is (240 - width) >> 1; a width of 100
				// starts at x 70.
				startX = 240 - drawCtrW >> 1;
				drawCtrY = menuItemY(i);

				if (menuIndex == i) {
					// pulseIndex climbs to the last colour, then falls back to 0, and repeats.
					if (!pulseReversed) {
						pulseIndex++;
						if (pulseIndex >= pulseColors.length) {
							pulseIndex = (pulseColors.length - 1);
							pulseReversed = true;
						}
					} else {
						pulseIndex--;
						if (pulseIndex <= 0) {
							pulseIndex = 0;
							pulseReversed = false;
						}
					}
					drawBar(graphics, 0, startX, drawCtrY, drawCtrW, 1);
				}

				if (menuItems[i] != 3) {
					font.drawString(graphics, temp, startX, drawCtrY);
				} else {
					if ((!cursorDrawn) && (checkFullScores))
						drawSelectionBlink(graphics, drawCtrY);
					coinSprite.drawAnimFrame(graphics, 0, 1, 120, drawCtrY, 0, 0, 0);
				}
			}
		} else {
			drawCtrW = 0;
			String itemText = null;
			if (menuItems[menuIndex] != 3) {
				itemText = menuItemText(menuItems[menuIndex]);
				drawCtrW = font.stringWidth(itemText);
			} else {
				drawCtrW = 124;
			}
			drawBar(graphics, 0, 240 - drawCtrW >> 1,
					menuItemY(menuIndex), drawCtrW, 1);

			// Style 0 repaints the old item's bracket areas without drawing brackets, erasing
			// them.
			if (previousSelection != menuIndex) {
				int prevWidth = 0;
				String prevText = null;
				if (menuItems[previousSelection] != 3) {
					prevText = menuItemText(menuItems[previousSelection]);
					prevWidth = font.stringWidth(prevText);
				} else {
					prevWidth = 124;
				}
				drawBar(graphics, 0, 240 - prevWidth >> 1,
						menuItemY(previousSelection), prevWidth, 0);
				previousSelection = menuIndex;
			}
			if ((!cursorDrawn) && (checkFullScores)) {
				drawSelectionBlink(graphics, menuItemY(2));
			}
		}

		graphics.setClip(0, 0, 240, 304);
		if (halfHeight == 104) {
			drawFrame(graphics, 34, 40);
		} else if (halfWidth == 120) {
			halfHeight += 6;
			if (halfHeight >= 104) {
				halfHeight = 104;
				menuItemsDue = true;
			}
		} else {
			drawFrame(graphics, 40, 40);
			halfWidth += 10;
			if (halfWidth >= 120) {
				halfWidth = 120;
			}
		}
		needsRedraw = true;
	}

	/**
	 * Items are spaced 20 pixels around row 152. With 5 items, index 0 is at 152-40-7 = 105 and
	 * index 2 at 145; with 4 items, index 0 is at 152-40+3 = 115 and index 2 at 155.
	 */
	private int menuItemY(int index) {
		if (menuItems.length % 2 == 1)
			return 152 - ((menuItems.length >> 1) - index) * 20 - 7;
		return 152 - ((menuItems.length >> 1) - index) * 20 + 3;
	}

	private String menuItemText(int index) {
		String text = messages[index];
		if (index == 9) {
			if (audioEnabled)
				text = new StringBuffer().append(text).append(" ON").toString();
			else
				text = new StringBuffer().append(text).append(" OFF")
						.toString();
		}
		return text;
	}

	/**
	 * The coin is drawn while the pre-increment timer is 0 to 7 and left out for 8 to 16. When the
	 * timer passes 16 it resets, so one cycle lasts 17 frames.
	 */
	private void drawSelectionBlink(Graphics graphics, int drawOffsetY) {
		int drawOffsetX = 0;
		graphics.setClip(16, drawOffsetY, 27, 17);
		drawBackground(graphics);
		if (blinkTimer++ < 8)
			coinSprite.drawAnimFrame(graphics, 0, 0, 120, drawOffsetY, 0, 0, 0);
		else if (blinkTimer > 16)
			blinkTimer = 0;
		graphics.setClip(0, 0, 240, 304);
	}

	/**
	 * With style 1, the bracket offset moves only when the pre-increment stepCounter exceeds 4,
	 * that is every sixth call. The clip width 10 + 4*offset is 10, 18 or 26. Both bracket areas,
	 * left of x and right of x + lineWidth, are repainted by drawCurrent before the brackets are
	 * drawn; the right one takes 1 in the argument that is 0 for the left one.
	 */
	private void drawBar(Graphics graphics, int frameIndex, int x, int y, int lineWidth,
			int style) {
		lineWidth += 2;

		// the selection brackets move in and out
		if ((style == 1) && (frameTimer++ > 4)) {
			frameTimer = 0;
			if (pulseShrinking) {
				pulseOffset -= 2;
				if (pulseOffset <= 0)
					pulseShrinking = false;
			} else {
				pulseOffset += 2;
				if (pulseOffset >= 4)
					pulseShrinking = true;
			}
		}
		int drawRectWidth = 8 + pulseOffset * 4 + 2;
		graphics.setClip(x - drawRectWidth - 2, y, drawRectWidth, 14);
		paintOutsideGame(graphics);
		if (style == 1) {
			font.drawAnimFrame(graphics, 1, frameIndex, x - 8 - pulseOffset - 2, y, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		graphics.setClip(x + lineWidth, y, drawRectWidth, 14);
		paintOutsideGame(graphics);
		if (style == 1)
			font.drawAnimFrame(graphics, 1, frameIndex, x + lineWidth + 8 + pulseOffset, y, 1,
					0, 0);
		graphics.setClip(0, 0, 240, 304);
	}

/*
 * Draws and drives the menu screens around the game: main menu, about, options, progress reset,
 * help, controls and statistics. Each screen has a paint method that draws onto the given Graphics
 * and a key handler that reads the shared static pendingAction. Handlers move menuIndex, switch
 * screens through setScreen or by assigning screen, and set needsRedraw so the next frame
 * redraws. Animated screens call tickPulse and set needsRedraw themselves, which keeps them
 * redrawing each frame. Play progress lives in gridCells, a 4 by 5 grid indexed as column + row *
 * 5, together with the money totals and the four statistic values.
 */
    public static final int[] SPECIAL_SCREENS = {2, 21, 22};
    public static final int[] ANIM_DELAYS = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] SPRITE_IDS = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] SPRITE_FRAME_COUNTS = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] FONT_LINE_HEIGHTS = {12, 13, 14, 14};
    public static final int[] PRIZE_ORDER = {12, 11, 10, 9, 7, 8};
    /**
     * The value tables above are read elsewhere; none of them is indexed by the methods shown
     * here.
     */
    private static int frameCounter = 0;
    public Graphics offscreenGraphics = null;
    private boolean initialized = false;
    public static final int[] OPTION_LABELS;
    public static final int[] HELP_MENU_LABELS;
    private static boolean soundReady;
    /**
     * Holds item ids rather than positions; selectMainMenuItem switches on menuItems[menuIndex],
     * so the order of entries sets the on-screen order.
     */
    public int[] menuItems;
    /**
     * Index of the first about line on screen; moves in steps of 11, one full page.
     */
    public static int aboutScroll;
    public boolean canScrollUp = false;
    public boolean canScrollDown = true;
    /**
     * Index of the first wrapped help line drawn; drawTextBlock starts from this field whichever
     * array it is given.
     */
    public int helpScroll = 0;
    private boolean confirmed = false;
    /**
     * A nonzero cell counts as filled; paintReset sets all 20 cells back to zero.
     * Best result per board cell, stored as winnings / 100; zero means the cell is still open.
     * One entry per board cell, indexed by cellIndex - 1; a non-zero entry is drawn as an amount
     * after a pound sign.
     */
    private int[] gridCells = new int[20];
    /**
     * These four values are drawn by paintStats and zeroed by paintReset.
     * Range of results without a deal; dealMax and dealMin hold the same for results with a deal.
     */
    private int noDealMax = 0;
    /**
     * Pence are kept apart from pounds; paintStats pads them to two digits.
     * Whole units added by submitScore; penceTotal keeps amounts under 100 until they add up to one
     * more unit.
     */
    public static long poundsTotal;
    public int filledCells = 0;
    public boolean codeBEntered = false;
    public int menuOffset = 0;
    public int menuTarget = 0;
    public static final String versionSuffix;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int centerSoftKey;
    public static int backSoftKey;
    public int selectionTimer = 0;

    public final void paintOutsideGame(Graphics graphics)
    {
        // Screen 13 is the one selectMainMenuItem enters after setting GameController.mode to 2;
        // that screen is not drawn from here.
        if (currentScreen != 13)
        {
            drawBackground(graphics);
        }
    }

    // ── Main menu ─────────────────────────────────────────────────────────────
    private void handleMainMenuKey()
    {
        // Only events of type 104 move or select; all others leave the menu alone.
        if (halfHeight != 104)
        {
            return;
        }
        switch (pendingAction)
        {
            // Up keys move up with wrap-around, e.g. with 8 items index 0 goes to 7.
            case 3:
            case 13:
                // The old index is kept so the painter can tell which row lost the highlight.
                previousSelection = menuIndex;
                menuIndex--;
                if (menuIndex < 0)
                {
                    menuIndex = menuItems.length - 1;
                }
                needsRedraw = true;
                return;
            // Select keys act on the item under menuIndex.
            case 6:
            case 17:
            case 18:
                selectMainMenuItem();
                needsRedraw = true;
                break;
            // Down keys wrap from the last item back to 0.
            case 9:
            case 14:
                previousSelection = menuIndex;
                menuIndex++;
                if (menuIndex > menuItems.length - 1)
                {
                    menuIndex = 0;
                }
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    private void resetGame()
    {
        // The record store is synced before hasProgress is read, so continuing gets the value left
        // after that call.
        syncRecordStore(false);
        confirmName = nameSaved;
        choiceIndex = 0;
        setScreen(17);
        // Starts a countdown of 5, and animTimer goes to -1 so the next increment lands on 0.
        loadProgress = 5;
        frameTimer = -1;
        keyLetterCount = 0;
        keyLetterIndex = 0;
        enteredChars = 0;
        scrollY = 0;
        playerName = "";
        lastKey = -1;
        nameFull = false;
    }

    /**
     * Dispatches on the item id chosen on the main menu; every branch marks the player as in a
     * submenu and out of play.
     */
    private void selectMainMenuItem()
    {
        soundMuted = false;
        resumeMusic = true;
        blinkOn = true;
        mainMenuSelection = menuIndex;
        switch (menuItems[menuIndex])
        {
            case 1:
                // New game: continueMode is cleared after resetGame.
                resetGame();
                boardMode = false;
                playTrack(9);
                return;
            case 2:
                // Continue: continueMode is set before resetGame. The scan then puts the player on
                // the first empty cell, reading rows top down and each row left to right. Example:
                // row 0 full and row 1 empty from column 2 gives currentCell 7, row 1, column 2.
                // If all 20 cells are filled, currentCell, currentRow and currentColumn keep their
                // old values.
                boardMode = true;
                resetGame();
                // Find the first cell of the 4x5 grid that is still empty
                for (int row = 0; row < 4; row++)
                {
                    int searching = 1;
                    int column = 0;
                    while (column < 5)
                    {
                        if (gridCells[column + row * 5] != 0)
                        {
                            column++;
                            continue;
                        }
                        levelCell = column + row * 5;
                        levelCursorRow = row;
                        levelCursorCol = column;
                        searching = 0;
                        break;
                    }
                    if (searching == 0)
                    {
                        break;
                    }
                }
                // With countProgress set, completedCells becomes the number of nonzero cells,
                // whatever their position.
                if (checkFullScores)
                {
                    filledCells = 0;
                    for (int cell = 0; cell < 20; cell++)
                    {
                        if (gridCells[cell] != 0)
                        {
                            filledCells++;
                        }
                    }
                }
                countUnlockedRows();
                playTrack(9);
                return;
            case 3:
                // The record store is synced with true only the first time this item is chosen;
                // cursorDrawn then stays set.
                stopMusic();
                if (!cursorDrawn)
                {
                    cursorDrawn = true;
                    syncRecordStore(true);
                }
                MenuCanvas.state = 2;
                MenuCanvas.pressedKey = 0;
                GameLogic.showLoading(" ", 0);
                setScreen(13);
                return;
            case 4:
                syncRecordStore(false);
                setScreen(11);
                playTrack(9);
                return;
            case 5:
                // Options use item indexes 9 and 10, so menuIndex starts at 9, the sound item.
                setScreen(25);
                menuIndex = 9;
                playTrack(9);
                return;
            case 6:
                // The help menu starts on its first item.
                menuIndex = 0;
                setScreen(22);
                playTrack(9);
                return;
            case 7:
                setScreen(14);
                playTrack(9);
                return;
            case 8:
                setScreen(15);
                playTrack(9);
                break;
            default:
                break;
        }
    }

    // Counts the fully completed rows of the grid, from the top
    private void countUnlockedRows()
    {
        // Only unbroken full rows counted from the top are included. Example: rows 0 and 2 full
        // and row 1 not gives 1, because the loop stops at row 1.
        unlockedRow = 0;
        for (int row = 0; row < 4; row++)
        {
            int complete = 1;
            for (int column = 0; column < 5; column++)
            {
                if (gridCells[column + row * 5] == 0)
                {
                    complete = 0;
                    break;
                }
            }
            if (complete == 0)
            {
                break;
            }
            unlockedRow++;
        }
        // allUnlocked sets the count to 3, overriding the grid scan.
        if (codeBEntered)
        {
            unlockedRow = 3;
        }
    }

    // ── About screen ──────────────────────────────────────────────────────────
    public final void paintAbout(Graphics graphics)
    {
        clearScreen(graphics);
        drawCenteredText(graphics, messages[7], 2);
        // Lines are 17 pixels apart from y = 59, and 11 lines make one page.
        int y = 59;
        for (int line = aboutScroll; line < aboutScroll + 11; line++)
        {
            String text;
            if (line == 1)
            {
                text = aboutLines[line] + versionSuffix;
            }
            else
            {
                text = aboutLines[line];
            }
            // "^" marks an empty line
            if (!text.equals("^"))
            {
                font.drawTextBox(graphics, text, 0, y, 240, 304, 14, 17);
            }
            y += 17;
            // Stops once the last line is drawn, so a short final page never reads past the array.
            if (line + 1 >= aboutLines.length)
            {
                break;
            }
        }
        // Both arrows are enabled first and then switched off at the ends. Example: 25 lines at
        // aboutScroll 22 gives 22 + 11 >= 25, so down is off.
        canScrollUp = true;
        canScrollDown = true;
        if (aboutScroll <= 0)
        {
            canScrollUp = false;
        }
        if (aboutScroll + 11 >= aboutLines.length)
        {
            canScrollDown = false;
        }
        graphics.setColor(-1);
        drawSlantedFrame(graphics, 125, 280, 125, 280, 10, canScrollDown, canScrollUp, 4);
        drawFrame(graphics, 40, 35);
    }

    private void handleAboutKey()
    {
        switch (pendingAction)
        {
            case 5:
            case 15:
                if (canScrollUp)
                {
                    // Pages back by a whole page; canScrollUp is only true while aboutScroll is
                    // above 0.
                    aboutScroll -= 11;
                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown)
                {
                    aboutScroll += 11;
                    needsRedraw = true;
                }
                break;
            case 19:
                aboutScroll = 0;
                // The back key resets the page to the top before leaving for screen 7.
                System.out.println("back to main menuuuuuuuuuuuuuuuuuuuuuuuuuu from aboutttttt ");
                resumeMusic = false;
                setScreen(7);
                break;
            default:
                break;
        }
        // Clears the key so it is not handled a second time on the next pass.
        pendingAction = -1;
    }

    // ── Options screen ────────────────────────────────────────────────────────
    private void paintOptions(Graphics graphics)
    {
        // Title, background and frame are drawn only on the first pass after drawBackground is set.
        // Later frames redraw just the item rows.
        if (drawBackground)
        {
            drawBackground = false;
            clearScreen(graphics);
            drawBackgroundSprite(graphics);
            drawCenteredText(graphics, messages[5], 2);
            drawFrame(graphics, 34, 35);
        }
        int y = rowY(0, 2);
        // Clipping to the item strip lets clear and background repaint only the rows, and the clip
        // is then reset to the full 240 x 304 canvas.
        graphics.setClip(30, y, 180, 40);
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        graphics.setClip(0, 0, 240, 304);
        // Items 9 and 10 map to OPTION_LABELS[0] and [1], so label lookups subtract 9.
        for (int item = 9; item < 11; item++)
        {
            String label;
            int width;
            if (item != 9)
            {
                label = messages[OPTION_LABELS[item - 9]];
                width = font.stringWidth(messages[OPTION_LABELS[item - 9]]);
            }
            else
            {
                // The sound item is measured with "OFF" in both states
                width = font.stringWidth(messages[OPTION_LABELS[item - 9]] + "OFF");
                // The label width comes from the fixed "OFF" form, so the centred text and the
                // arrows keep one position whichever state is shown.
                label = messages[OPTION_LABELS[item - 9]] + (audioEnabled ? " ON" : " OFF");
            }
            font.drawString(graphics, label, 120 - (width >> 1), y);
            if (menuIndex == item)
            {
                drawSelector(graphics, 0, ((240 - width) >> 1) - 16, y, ((240 + width) >> 1) + 16);
            }
            // Moves to the next row of a two-row layout: row 0 at y 135, row 1 at y 155.
            y = rowY(item + 1 - 9, 2);
        }
        tickPulse(5);
        // Requests another frame so the arrow pulse keeps moving.
        needsRedraw = true;
    }

    private void handleOptionsKey()
    {
        if (pendingAction != 6 && pendingAction != 18 && pendingAction != 17)
        {
            if (pendingAction == 19)
            {
                System.out.println("back to main menu from options  ");
                resumeMusic = false;
                setScreen(7);
                menuIndex = mainMenuSelection;
                return;
            }
            // With only two items, any up or down key swaps between 9 and 10.
            if (pendingAction == 3 || pendingAction == 9 || pendingAction == 14 || pendingAction == 13)
            {
                if (menuIndex == 9)
                {
                    menuIndex = 10;
                    return;
                }
                if (menuIndex == 10)
                {
                    menuIndex = 9;
                }
            }
        }
        else
        {
            if (menuIndex == 9)
            {
                // Toggles sound and starts or stops the music to match the new state.
                audioEnabled = !audioEnabled;
                if (audioEnabled)
                {
                    playTrack(9);
                    return;
                }
                stopMusic();
                return;
            }
            if (menuIndex == 10)
            {
                // Item 10 leads to screen 27; the confirm handler below returns to screen 25 with
                // item 10 selected.
                setScreen(27);
                return;
            }
        }
    }

    // ── Progress reset ────────────────────────────────────────────────────────
    private void paintReset(Graphics graphics)
    {
        clearScreen(graphics);
        drawFrame(graphics, 40, 40);
        font.drawTextBox(graphics, messages[49], 0, 263, 240, 0, 14, 3);
        // animTimer counts frames on this screen; the message alone is shown while it is 2 or
        // less.
        frameTimer++;
        if (frameTimer <= 2)
        {
            needsRedraw = true;
            return;
        }
        if (frameTimer > 4)
        {
            // After the frames that wipe the data, control returns to the options screen with item
            // 10 selected.
            setScreen(25);
            menuIndex = 10;
        }
        else if (frameTimer > 2)
        {
            // Runs on every frame where animTimer is 3 or 4. It clears the name, statistics,
            // totals, the 20 high scores and the grid, then writes through syncRecordStore and
            // saveOrLoadScores.
            highScoreTable = "XXX";
            playerName = "";
            nameSaved = false;
            noDealMax = 0;
            noDealMin = 0;
            dealMax = 0;
            dealMin = 0;
            poundsTotal = 0L;
            penceTotal = 0;
            for (int index = 0; index < 20; index++)
            {
                highScores[index] = 0;
            }
            for (int index = 0; index < 20; index++)
            {
                gridCells[index] = 0;
            }
            syncRecordStore(true);
            saveOrLoadScores(true);
        }
        needsRedraw = true;
    }

    private void paintResetConfirm(Graphics graphics)
    {
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        String question = messages[21];
        font.drawString(graphics, question, (240 - font.stringWidth(question)) >> 1, 145);
        drawFrame(graphics, 41, 42);
    }

    private void handleResetConfirmKey()
    {
        // Key 18 confirms and goes to screen 26; key 19 cancels back to the options screen.
        if (pendingAction == 18)
        {
            setScreen(26);
            needsRedraw = true;
            return;
        }
        if (pendingAction == 19)
        {
            setScreen(25);
            menuIndex = 10;
            needsRedraw = true;
        }
    }

    // ── Help menu ─────────────────────────────────────────────────────────────
    private void paintHelpMenu(Graphics graphics)
    {
        // Same pattern as paintOptions: static parts once, then only the two item rows are cleared
        // and redrawn each frame.
        if (drawBackground)
        {
            drawBackground = false;
            clearScreen(graphics);
            drawBackgroundSprite(graphics);
            drawCenteredText(graphics, messages[6], 2);
            drawFrame(graphics, 34, 35);
        }
        int y = rowY(0, 2);
        graphics.setClip(30, y, 180, 40);
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        graphics.setClip(0, 0, 240, 304);
        for (int item = 0; item < 2; item++)
        {
            // Both items are centred on x = 120, and the arrows sit 16 pixels outside the text.
            int width = font.stringWidth(messages[HELP_MENU_LABELS[item]]);
            font.drawString(graphics, messages[HELP_MENU_LABELS[item]], 120 - (width >> 1), y);
            if (menuIndex == item)
            {
                drawSelector(graphics, 0, ((240 - width) >> 1) - 16, y, ((240 + width) >> 1) + 16);
            }
            y = rowY(item + 1, 2);
        }
        tickPulse(5);
        needsRedraw = true;
    }

    // Y position of a menu row, with the rows centred around y = 152
    private int rowY(int index, int count)
    {
        // Rows are 20 pixels apart. Odd counts centre the middle row, e.g. count 3 gives 125, 145,
        // 165. Even counts split around the centre, e.g. count 2 gives 135 and 155.
        if (count % 2 == 1)
        {
            return 152 - ((count >> 1) - index) * 20 - 7;
        }
        return 152 - ((count >> 1) - index) * 20 + 3;
    }

    // Draws the two pulsing arrows on either side of a selected item
    private void drawSelector(Graphics graphics, int kind, int leftX, int y, int rightX)
    {
        // The left arrow moves left and the right arrow moves right by pulseOffset, so the pair
        // widens by up to 4 pixels on each side. Kind 1 swaps the last drawIcon flag between the
        // two sides.
        font.drawAnimFrame(graphics, 1, kind, leftX - pulseOffset, y, kind == 1 ? 1 : 0, 0, 0);
        font.drawAnimFrame(graphics, 1, kind, rightX + pulseOffset, y, kind == 1 ? 0 : 1, 0, 0);
    }

    private void tickPulse(int interval)
    {
        // The post-increment means a step only happens on every (interval + 2)th call. With
        // interval 5, animTimer runs 0 through 6 and resets on the seventh call.
        if (frameTimer++ > interval)
        {
            frameTimer = 0;
            // pulseOffset moves 0, 2, 4, 2, 0 and repeats, turning at 4 and at 0.
            if (pulseShrinking)
            {
                pulseOffset -= 2;
                if (pulseOffset <= 0)
                {
                    pulseShrinking = false;
                    return;
                }
            }
            else
            {
                pulseOffset += 2;
                if (pulseOffset >= 4)
                {
                    pulseShrinking = true;
                }
            }
        }
    }

    private void handleHelpMenuKey()
    {
        if (pendingAction != 3 && pendingAction != 9 && pendingAction != 13 && pendingAction != 14)
        {
            if (pendingAction == 6 || pendingAction == 17 || pendingAction == 18)
            {
                if (menuIndex == 0)
                {
                    // Assigns screen directly rather than through setScreen. helpLines is cleared
                    // so the first help page is wrapped afresh.
                    currentScreen = 23;
                    helpLines = null;
                    return;
                }
                currentScreen = 24;
                return;
            }
            if (pendingAction == 19)
            {
                // Back has three targets: screen 9 when entered with returnScreen 5, the pause
                // screen 20 when opened from pause, or the main menu. returnScreen is set to 5
                // again after setScreen, so it still holds 5 afterwards.
                if (subScreen == 5)
                {
                    setScreen(9);
                    menuIndex = 17;
                    subScreen = 5;
                    return;
                }
                if (inGame)
                {
                    menuIndex = 17;
                    setScreen(20);
                    return;
                }
                System.out.println("back to main menu from help ");
                resumeMusic = false;
                setScreen(7);
                // Restores the main-menu highlight to the item that opened this menu.
                menuIndex = mainMenuSelection;
            }
        }
        else
        {
            if (menuIndex == 0)
            {
                menuIndex = 1;
                return;
            }
            if (menuIndex == 1)
            {
                menuIndex = 0;
                return;
            }
        }
    }

    // ── Help text pages ───────────────────────────────────────────────────────
    private void paintHelpText(Graphics graphics)
    {
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        drawCenteredText(graphics, messages[13], 2);
        // menuIndex is the page number 0 to 4 here, shown one-based, e.g. "[3/5]" for index 2.
        String page = "[" + (menuIndex + 1) + "/" + 5 + "]";
        font.drawString(graphics, page, 120 - (font.stringWidth(page) >> 1), 26);
        drawSelector(graphics, 1, 69, 2, 171);
        tickPulse(5);
        // Page text is wrapped to 240 pixels once and cached in helpLines until a page change or
        // exit sets it back to null.
        if (helpLines == null)
        {
            helpLines = font.wrapText(messages[189 + menuIndex], 240);
        }
        // The text area is {x, y, width, height} = {0, 31, 240, 248}, with 14-pixel lines, a
        // 3-pixel gap and at most 12 lines shown.
        int[] area = {0, 31, 240, 248};
        drawTextBlock(graphics, helpLines, area, 14, 3, 12, font, true);
        drawFrame(graphics, 36, 35);
        needsRedraw = true;
    }

    private void handleHelpTextKey()
    {
        // Keys 18, 7, 16, 17 and 6 go to the next page, 5 and 15 to the previous page, 19 goes
        // back, and 9/14 and 3/13 scroll by one line.
        if (pendingAction != 18 && pendingAction != 7 && pendingAction != 16 && pendingAction != 17 && pendingAction != 6)
        {
            if (pendingAction != 5 && pendingAction != 15)
            {
                if (pendingAction == 19)
                {
                    // Leaves for the help menu with its first item highlighted and the scroll
                    // reset.
                    setScreen(22);
                    helpLines = null;
                    menuIndex = 0;
                    helpScroll = 0;
                    return;
                }
                if (pendingAction != 9 && pendingAction != 14)
                {
                    if ((pendingAction == 3 || pendingAction == 13) && helpScroll > 0)
                    {
                        helpScroll--;
                    }
                }
                else if (helpScroll + 12 < helpLines.length)
                {
                    helpScroll++;
                    return;
                }
                return;
            }
            moveSelection(-1);
            return;
        }
        moveSelection(1);
    }

    // Switches to another of the five help pages
    private void moveSelection(int step)
    {
        // Any page change drops the cached lines and goes back to the top, so the new page is
        // wrapped and shown from its first line.
        helpLines = null;
        menuIndex += step;
        // Pages wrap from 4 to 0 and from 0 to 4.
        if (menuIndex > 4)
        {
            menuIndex = 0;
        }
        else if (menuIndex < 0)
        {
            menuIndex = 4;
        }
        helpScroll = 0;
    }

    // Draws up to maxLines lines from helpScroll, centred vertically in area {x, y, width, height}
    private void drawTextBlock(Graphics graphics, String[] lines, int[] area, int lineHeight, int gap, int maxLines,
            Sprite renderer, boolean centered)
    {
        int x = area[0];
        int top = area[1];
        int length = lines.length;
        // Fewer lines than maxLines are all shown; longer text shows maxLines from helpScroll,
        // which the caller keeps within helpScroll + maxLines <= length.
        int visible = length > maxLines ? maxLines : length;
        int y;
        // The shift binds after the multiplication. Odd example with 3 lines and area {0, 31, 240,
        // 248}: 31 + 124 - (2*17 >> 1) - 7 = 131. Even example with 12 lines: 31 + 124 - (12*17 >>
        // 1) + 1 = 54.
        if (visible % 2 == 1)
        {
            y = top + ((area[3] >> 1) - ((visible - 1) * (lineHeight + gap) >> 1) - (lineHeight >> 1));
        }
        else
        {
            y = top + ((area[3] >> 1) - (visible * (lineHeight + gap) >> 1) + (gap >> 1));
        }
        for (int line = helpScroll; line < helpScroll + visible; line++)
        {
            // The centered flag only chooses which alignment value drawInBox receives; each line
            // is trimmed first.
            if (centered)
            {
                renderer.drawTextBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 17);
            }
            else
            {
                renderer.drawTextBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 20);
            }
            if (line + 1 > lines.length)
            {
                break;
            }
            y += lineHeight + gap;
        }
        // The icon at y 289 shows when more lines lie below, and the one at y 288 when lines are
        // scrolled off above.
        if (helpScroll + maxLines < lines.length)
        {
            font.drawAnimFrame(graphics, 1, 4, 116, 289, 0, 0, 0);
        }
        if (helpScroll > 0)
        {
            font.drawAnimFrame(graphics, 1, 4, 116, 288, 2, 0, 0);
        }
    }

    // ── Controls screen ───────────────────────────────────────────────────────
    public final void paintControls(Graphics graphics)
    {
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        graphics.setColor(204, 204, 204);
        drawCenteredText(graphics, messages[14], 2);
        String moveTitle = messages[58];
        int moveTitleWidth = font.stringWidth(moveTitle);
        int moveTitleX = (240 - moveTitleWidth) >> 1;
        font.drawString(graphics, moveTitle, moveTitleX, 34);
        graphics.drawLine(moveTitleX, 49, moveTitleX + moveTitleWidth, 49);
        // The four direction keys form a cross around x = 120. Each drawKey call returns its
        // caption y, which places the next row: key 2 at y 62 with caption at 87, keys 4 and 6 at
        // 109 with captions at 134, key 8 at 156 with caption at 181.
        int upY = drawKey(graphics, "2", 109, 62, messages[53]);
        upY += 22;
        drawKey(graphics, "4", 65, upY, messages[54]);
        int sideY = drawKey(graphics, "6", 153, upY, messages[55]);
        sideY += 22;
        int y = drawKey(graphics, "8", 109, sideY, messages[56]);
        // Selection section starts at y 217, underlined at 232, with the key row at 248.
        y += 36;
        String selectTitle = messages[59];
        int selectTitleWidth = font.stringWidth(selectTitle);
        int selectTitleX = (240 - selectTitleWidth) >> 1;
        font.drawString(graphics, selectTitle, selectTitleX, y);
        y += 14;
        graphics.drawLine(selectTitleX, y + 1, selectTitleX + selectTitleWidth, y + 1);
        y += 17;
        int firstWidth = font.stringWidth(messages[60]);
        int secondWidth = font.stringWidth(messages[61]);
        // The key and its two text lines are centred as one block on the wider of messages 60 and
        // 61. The text starts 25 pixels right of the key, past its 22-pixel box.
        int x = ((218 - (firstWidth > secondWidth ? firstWidth : secondWidth)) >> 1) - 3;
        drawKey(graphics, "5", x, y, null);
        x += 25;
        // The two text lines straddle the key: the first at y - 4, the second 17 pixels lower.
        int textY = y + 11 - 14 - 1;
        font.drawString(graphics, messages[60], x, textY);
        textY += 17;
        font.drawString(graphics, messages[61], x, textY);
        drawFrame(graphics, 40, 35);
    }

    // Draws a framed key with its label and an optional caption below; returns the caption's y
    private int drawKey(Graphics graphics, String label, int x, int y, String caption)
    {
        // The grey outer box sits one pixel outside the 22 x 22 inner box, and the label is
        // centred on x + 11.
        graphics.setColor(136, 136, 136);
        graphics.drawRect(x - 1, y - 1, 24, 24);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 22, 22);
        font.drawString(graphics, label, x + 11 - (font.stringWidth(label) >> 1), y + 11 - 7);
        if (caption != null)
        {
            // With no caption, the returned y is the key's own top.
            y += 25;
            font.drawString(graphics, caption, x + 11 - (font.stringWidth(caption) >> 1), y);
        }
        return y;
    }

    private void handleControlsKey()
    {
        if (pendingAction == 19)
        {
            // Returns to the help menu with item 1, the one that leads to screen 24, highlighted.
            setScreen(22);
            menuIndex = 1;
        }
    }

    // ── Statistics screen ─────────────────────────────────────────────────────
    private void paintStats(Graphics graphics)
    {
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        String title = messages[4];
        drawSelector(graphics, 1, 64, 2, 176);
        tickPulse(5);
        drawCenteredText(graphics, title, 2);
        String heading = messages[24] + " " + messages[25] + " " + messages[32];
        int headingWidth = font.stringWidth(heading);
        font.drawString(graphics, heading, (240 - headingWidth) >> 1, 35);
        String pounds = formatMoney("\u00a3 " + poundsTotal);
        String total;
        // Pence are padded to two digits after a comma. Example: 5 becomes ",05" and 45 becomes
        // ",45".
        if (penceTotal <= 9)
        {
            total = pounds + ",0" + penceTotal;
        }
        else
        {
            total = pounds + "," + penceTotal;
        }
        int totalWidth = moneyFont.stringWidth(total);
        moneyFont.drawString(graphics, total, (240 - totalWidth) >> 1, 58);

        // The placeholders %S and %N in the label template are filled from messages 24 and 33.
        String maxLabel = replaceAll(replaceAll(messages[26], "%S", messages[24]), "%N", messages[33]);
        int maxLabelWidth = font.stringWidth(maxLabel);
        font.drawString(graphics, maxLabel, (240 - maxLabelWidth) >> 1, 84);
        // Values under 100 are shown as pence with a "P" suffix. Larger values show whole pounds
        // only, so 250 becomes "£ 2".
        String maxValue = noDealMax < 100 ? "" + noDealMax + "P" : "\u00a3 " + noDealMax / 100;
        int maxValueWidth = moneyFontAlt.stringWidth(maxValue);
        moneyFontAlt.drawString(graphics, formatMoney(maxValue), (240 - maxValueWidth) >> 1, 107);

        String minLabel = replaceAll(replaceAll(messages[27], "%S", messages[24]), "%N", messages[33]);
        int minLabelWidth = font.stringWidth(minLabel);
        font.drawString(graphics, minLabel, (240 - minLabelWidth) >> 1, 133);
        String minValue = noDealMin < 100 ? "" + noDealMin + "P" : "\u00a3 " + noDealMin / 100;
        int minValueWidth = moneyFontAlt.stringWidth(minValue);
        moneyFontAlt.drawString(graphics, formatMoney(minValue), (240 - minValueWidth) >> 1, 156);

        String thirdLabel = messages[28] + " : " + messages[31];
        int thirdLabelWidth = font.stringWidth(thirdLabel);
        font.drawString(graphics, thirdLabel, (240 - thirdLabelWidth) >> 1, 182);
        String thirdValue = dealMax < 100 ? "" + dealMax + "P" : "\u00a3 " + dealMax / 100;
        int thirdValueWidth = countFont.stringWidth(thirdValue);
        countFont.drawString(graphics, formatMoney(thirdValue), (240 - thirdValueWidth) >> 1, 205);

        String fourthLabel = messages[28] + " : " + messages[30];
        int fourthLabelWidth = font.stringWidth(fourthLabel);
        font.drawString(graphics, fourthLabel, (240 - fourthLabelWidth) >> 1, 231);
        String fourthValue = dealMin < 100 ? "" + dealMin + "P" : "\u00a3 " + dealMin / 100;
        int fourthValueWidth = countFont.stringWidth(fourthValue);
        countFont.drawString(graphics, formatMoney(fourthValue), (240 - fourthValueWidth) >> 1, 254);

        // returnScreen 0 shows the normal frame; any other value shows a blinking prompt instead.
        if (subScreen == 0)
        {
            drawFrame(graphics, 40, 35);
        }
        else if (animTimer++ < 5)
        {
            // Blinking prompt at the bottom
            String prompt = messages[162];
            font.drawString(graphics, prompt, (240 - font.stringWidth(prompt)) >> 1, 288);
        }
        else if (animTimer > 10)
        {
            animTimer = 0;
        }
        // Always requests another frame so the arrows and the blinking prompt keep moving.
        needsRedraw = true;
    }

/*
 * Drives several screens of a game on a 240 by 304 canvas: a bar chart of the last twenty results,
 * a name entry screen with multi-tap letter input and a keep-or-change prompt, and a loading
 * screen that loads fonts and sprites over successive frames. Key handlers read the shared static
 * pendingAction, change screen through setScreen and set needsRedraw so the next frame repaints.
 * Results go through submitScore, which updates the board cell under the cursor, the coin totals
 * and the min and max statistics, then writes everything to one record through syncRecordStore.
 * Loading has to come first, since drawChart draws with alphabetFont, which loadFonts fills in.
 */
	/**
	 * Screen number passed to setScreen to show the main menu.
	 */
	private static final int MAIN_MENU_SCREEN = 7;

	/**
	 * Cells are indexed as cursorRow * BOARD_ROWS + cursorColumn, so cursorRow runs 0 to 3,
	 * cursorColumn 0 to 4, and cursorCell is that index plus one.
	 */
	private static final int BOARD_CELL_COUNT = 20;
	private static final int BOARD_COLS = 4;
	private static final int BOARD_ROWS = 5;

	/**
	 * Length of highScores as the chart reads it; index 19 holds the newest result, which the
	 * chart draws in red.
	 */
	private static final int SCORE_HISTORY_SIZE = 20;

	private static final String RMS_NAME = "DOND";





	public static final int[] animSequence = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };


	public static final int[] animFrameOrder = { 12, 11, 10, 9, 7, 8 };


	private static int animDelay = 0;
	private int loadStep = 0;
	private int selectionDelay = 0;
	private static int roundCounter = 0;
	private static int boxCounter = 0;
	private static int offerCounter = 0;
	private static int bankerCounter = 0;
	public static final int[] choiceTextIds;
	/**
	 * Twenty past results, oldest first; zero marks an empty slot, and only the unbroken run of
	 * nonzero entries at the end is charted.
	 * 20 values, saved and restored by saveOrLoadScores as 8 bytes each.
	 */
	public static int[] highScores;
	/**
	 * Row action - 1 lists the letters cycled through by repeated presses of letter key action.
	 */
	public static final char[][] asciiTable;
	/**
	 * Number of letters on the key being tapped, zero until its first press after a commit.
	 */
	public int keyLetterCount = 0;
	/**
	 * Action of the key whose letter is shown but not yet committed, or -1 when no letter is
	 * pending.
	 */
	public int lastKey = -1;
	public static final int[] tierThresholds;
	public boolean tablesReset = false;
	public String[] textLines = new String[1];
	public static final int[] slotIds;
	public static final int[] slotFlags;
	public int speedFactor = 1;
	public int levelFactor = 1;
	public int baseOffset = 152;
	/**
	 * Time of the last letter-key press; commitPendingChar commits the pending letter a second
	 * after it, and -1 marks nothing waiting.
	 */
	public static long lastActionTime;

	/**
	 * With subScreen 0, action 19 returns to the main menu; with any other subScreen, action 6
	 * or 17 opens screen 19 and clears subScreen. In both cases actions 5, 15, 7 and 16 flip
	 * menuSelection between two options.
	 */
	private void handleBackKey() {
		if (subScreen == 0) {
			if (pendingAction == 19) {

				System.out.println("back to main menu from scores ");

				resumeMusic = false;
				setScreen(MAIN_MENU_SCREEN);
				betAmount = 0;
			} else if (pendingAction == 5 || pendingAction == 15 || pendingAction == 7 || pendingAction == 16) {
				if (betAmount == 0) {
					betAmount = 1;
				} else {
					betAmount = 0;
				}

				needsRedraw = true;
			}
		} else {
			if (pendingAction == 5 || pendingAction == 15 || pendingAction == 7 || pendingAction == 16) {
				if (betAmount == 0) {
					betAmount = 1;
				} else {
					betAmount = 0;
				}

				needsRedraw = true;
			} else if (pendingAction == 6 || pendingAction == 17) {

				frameTimer = 0;
				subScreen = 0;
				setScreen(19);
				betAmount = 0;

				needsRedraw = true;
			}
		}
	}

	/**
	 * Draws the result history as bars over a framed plot, labels the axis, and keeps needsRedraw
	 * set so the marker and the blinking footer animate every frame.
	 */
	private void drawChart(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 304);

		drawBackgroundSprite(g);

		int k = 0;
		int i = 20;

		int barX = 0;
		g.setColor(0xEDDEBF);
		g.drawRect(58, 71, 169, 186);
		g.setColor(0x8F7749);
		g.drawRect(59, 72, 167, 184);

		// count the filled entries at the end of the history
		for (int j = 19; j >= 0; j--) {
			if (highScores[j] == 0) {
				break;
			}
			i--;
		}

		// Bars start at the left edge from the first charted entry: if entries 15 to 19 are
		// nonzero and 14 is zero, i is 15 and five bars fill slots 0 to 4.
		for (int j = i; j < SCORE_HISTORY_SIZE; j++) {
			if (highScores[j] != 0) {
				// Each bar sits in an 8 pixel slot and is three pixels wide, two darker lines and
				// one lighter line; the newest entry uses red shades.
				g.setColor(j != (SCORE_HISTORY_SIZE - 1) ? 0xCC7A00 : 0xCC1400);
				// Height is the value divided by 5714, so 200000 rises 35 pixels, the same spacing
				// as the axis labels below.
				g.drawLine(65 + (barX * 8 + 1), 255 - highScores[j] / 5714,

				65 + (barX * 8 + 1), 255);
				g.drawLine(65 + (barX * 8 + 2), 255 - highScores[j] / 5714,

				65 + (barX * 8 + 2), 255);

				g.setColor(j != (SCORE_HISTORY_SIZE - 1) ? 0xFFBC57 : 0xFF6757);
				g.drawLine(65 + (barX * 8 + 3), 255 - highScores[j] / 5714,

				65 + (barX * 8 + 3), 255);
			}

			barX++;
		}

		// The marker needs the same start index i to find the slot of the newest bar; blinkOffset
		// / 2 moves it up and down.
		if (highScores[19] != 0) {
			drawChartMarker(g, 255 - highScores[(SCORE_HISTORY_SIZE - 1)] / 5714 + pulseOffset / 2, i);
		}

		// Seven labels every 35 pixels up from the baseline at 255; the top one is the currency
		// sign instead of a number.
		for (int j = 0; j <= 6; j++) {
			if (j == 0) {
				font.drawTextBox(g, (200 * j) + " k", 0, 255 - j * 35 - 7, 60, 0, 14, 17);
			} else if (j != 6) {
				font.drawTextBox(g, (200 * j) + "k", 0, 255 - j * 35 - 7, 60, 0, 14, 17);
			} else {
				font.drawTextBox(g, "\u00a3", 0, 52, 60, 0, 14, 17);
			}
		}

		String title = messages[174];

		int titleWidth = alphabetFont.stringWidth(title);

		drawSelector(g, 1, 15, 2, 225);

		tickPulse(5);

		alphabetFont.drawString(g, title, (240 - titleWidth) >> 1, 2);

		String subtitle = messages[173];

		int subtitleWidth = alphabetFont.stringWidth(subtitle);

		alphabetFont.drawString(g, subtitle, (240 - subtitleWidth) >> 1, 26);

		String footerText = "20 " + messages[175] + " " + messages[176];
		int footerWidth = font.stringWidth(footerText);

		font.drawString(g, footerText, ((165 - footerWidth) >> 1) + 60, 261);

		if (subScreen == 0) {
			drawFrame(g, 40, 35);
		} else {
			// The return hint shows while blinkCounter is 0 to 4 and stays hidden until it passes
			// 10, when the count restarts.
			if (animTimer++ < 5) {
				String returnText = messages[162];

				font.drawString(g, returnText, (240 - font.stringWidth(returnText)) >> 1, 288);
			} else if (animTimer > 10) {
				animTimer = 0;
			}
		}
		needsRedraw = true;
	}

	/**
	 * Draws a small downward triangle of widths 5, 3 and 1 pixels whose tip stops four pixels
	 * above y. The slot is counted back from the newest entry: with start index 15, bar becomes 4,
	 * the slot of entry 19, and the tip lines up with the bar's middle line at offset +2.
	 */
	private void drawChartMarker(Graphics g, int y, int bar) {
		bar = (SCORE_HISTORY_SIZE - 1) - bar;
		y = y - 6;

		g.drawLine(65 + bar * 8, y, 65 + bar * 8 + 4, y);
		g.drawLine(65 + bar * 8 + 1, y + 1, 65 + bar * 8 + 3, y + 1);
		g.drawLine(65 + bar * 8 + 2, y + 2, 65 + bar * 8 + 2, y + 2);
	}

	/**
	 * Drops the oldest result, appends the newest at index 19 and calls saveHistory(true). Results
	 * of 100 or more are stored divided by 100, smaller ones as they are: 25000 becomes 250, but
	 * 50 stays 50.
	 */
	private void shiftChartHistory() {
		int[] buffer = new int[highScores.length];
		System.arraycopy(highScores, 1, buffer, 0, buffer.length - 1);

		if (winnings >= 100) {
			buffer[buffer.length - 1] = (winnings / 100);
		} else {
			buffer[buffer.length - 1] = winnings;
		}

		System.arraycopy(buffer, 0, highScores, 0, highScores.length);

		saveOrLoadScores(true);
	}

	public final void drawTitle(Graphics g) {
		clearScreen(g);

		drawLines(g, font.wrapText(messages[20], 240), 14, 3, font, false);

		drawFrame(g, 40 + 1, 40 + 2);
	}

	/**
	 * Action 18 sets quitRequested. Action 19 goes to screen 20 when returnToGame is set, to screen 9
	 * with subScreen kept at 5 when subScreen is 5, and otherwise to the main menu with
	 * resumeMusic cleared.
	 */
	private void handleExitKey() {
		if (pendingAction == 18) {
			quitRequested = true;
			needsRedraw = true;
		} else if (pendingAction == 19) {
			if (inGame) {
				setScreen(20);

				return;
			} else if (subScreen == 5) {
				setScreen(9);
				subScreen = 5;
				needsRedraw = true;

				return;
			}

			System.out.println("back to main menu from exitttttttttttttttttttt ");

			resumeMusic = false;
			setScreen(MAIN_MENU_SCREEN);
			needsRedraw = true;
		}
	}

	/**
	 * Draws either the name being typed, with the pending letter underlined after it, or the saved
	 * name with two choices under it. A full repaint happens only when redrawNameScreen is set;
	 * other frames repaint just the rows that change.
	 */
	private void drawNameEntry(Graphics g) {
		int k = 0;

		Object unusedRef = null;

		int i = 0;
		if (drawBackground) {
			clearScreen(g);
			drawBackgroundSprite(g);

			String text = messages[(confirmName) ? 46 : 43];

			font.drawString(g, text, 120 - (font.stringWidth(text) >> 1), 121);

			String textBest = messages[(confirmName) ? 47 : 44];

			i = font.stringWidth(textBest);

			font.drawString(g, textBest, 120 - (i >> 1), 142);
		}

		int KEY_STAR = 0;

		if (!confirmName) {
			i = font.stringWidth(playerName);
			int nameX = 120 - (i >> 1);

			// The clips limit clearing to the name row from y 161 and the bottom row from y 287,
			// so the prompt text drawn earlier stays.
			if (!drawBackground) {
				g.setClip(0, 161, 304, 19);
				clearScreen(g);
				drawBackgroundSprite(g);
				g.setClip(0, 0, 240, 304);

				g.setClip(0, 240 + 47, 240, 17);
				clearScreen(g);
				drawBackgroundSprite(g);

				// The frame argument changes once more than two letters are entered, the length
				// that action 18 requires.
				drawFrame(g, enteredChars > 2 ? 34 : 40, 35);

				g.setClip(0, 0, 240, 304);
			}

			g.setColor(0xFF, 0xFF, 0xFF);

			if (playerName.length() > 0) {
				font.drawString(g, playerName, nameX, 161);
			}

			if (!nameFull) {
				// The pending letter is drawn right after the committed name and underlined 16
				// pixels below its top.
				font.drawString(g, new StringBuffer().append("").append(currentChar).toString(), nameX + i, 161);
				g.drawLine(nameX + i, 161 + 16, nameX
						+ i
						+ font.stringWidth(new StringBuffer().append("").append(currentChar).toString()), 161 + 16);
			}
		} else {
			int y = 195;
			int j = 0;
			g.setClip(60, 195, 120, 40);
			clearScreen(g);

			drawBackgroundSprite(g);
			g.setClip(0, 0, 240, 304);

			// Two choices, 20 pixels apart from y 195; the selector brackets the current
			// choiceIndex with 16 pixels to spare on each side.
			for (int l = 0; l < 2; l++) {
				i = font.stringWidth(messages[choiceTextIds[l]]);

				font.drawString(g, messages[choiceTextIds[l]], 120 - (i >> 1), y);

				if (choiceIndex == l) {
					drawSelector(g, 0, ((240 - i) >> 1) - 16, y, ((240 + i) >> 1) + 16);
				}

				y += 20;
			}

			tickPulse(5);
		}

		if (drawBackground) {
			if (!confirmName) {
				String textBest = new StringBuffer().append("3 - 9 ").append(messages[45]).toString();
				i = font.stringWidth(textBest);
				g.drawLine(120 - (i >> 1), 236, 120 + (i >> 1), 236);

				// the hint is split into two lines at its last comma
				int l = textBest.lastIndexOf(',');
				String firstLine = textBest.substring(0, l + 1);

				font.drawString(g, firstLine, 120 - (font.stringWidth(firstLine) >> 1), 239);

				// The second line starts two characters past the comma, skipping the comma and the
				// space after it: "a, b" splits into "a," and "b".
				String secondLine = textBest.substring(l + 2, textBest.length());

				font.drawString(g, secondLine, 120 - (font.stringWidth(secondLine) >> 1), 256);

				drawFrame(g, enteredChars > 2 ? 34 : 40, 35);
			} else {
				// Names shorter than three characters are shown as a fixed three-letter
				// placeholder instead.
				if (highScoreTable.length() < 3) {
					highScoreTable = "XZY";
				}

				font.drawString(g, new StringBuffer().append("''").append(highScoreTable).append("''").toString(), 120 - (font.stringWidth(
						new StringBuffer().append("''").append(highScoreTable).append("''").toString()) >> 1), 161);

				drawFrame(g, 34, 35);
			}

			drawBackground = false;
		}

		needsRedraw = true;
	}

	/**
	 * Adds a letter left pending for more than one second to the name, ending its multi-tap cycle;
	 * the same key then starts again at its first letter. Nothing happens once the name has nine
	 * characters.
	 */
	private void commitPendingChar() {
		if (lastKey > -1 && System.currentTimeMillis() - lastActionTime > 1000L && playerName.length() != 9) {
			keyLetterIndex = 0;
			keyLetterCount = 0;
			playerName = new StringBuffer().append(playerName).append(currentChar).toString();
			currentChar = ' ';
			enteredChars++;
			lastKey = -1;

			// Nine committed letters fill the name and stop further input.
			if (enteredChars > 8) {
				nameFull = true;
			}
			lastActionTime = -1L;

			needsRedraw = true;
		}
	}

	private void handleFireKey() {
		needsRedraw = true;

		if (!confirmName) {
			if (pendingAction == 12) {
				if (playerName.length() > 0) {
					nameFull = false;

					// With a letter pending, delete only discards it; with none pending, the last
					// committed letter is removed.
					if (lastKey == -1) {
						playerName = playerName.substring(0, playerName.length() - 1);
						enteredChars--;
					}

					lastKey = -1;
					currentChar = ' ';
					keyLetterIndex = 0;
					keyLetterCount = 0;
				}
			} else if (pendingAction == 18) {

				// The name needs at least three characters; a pending letter is committed before
				// saving.
				if (playerName.length() > 2) {
					if (lastKey != -1) {
						keyLetterIndex = 0;
						keyLetterCount = 0;
						playerName = new StringBuffer().append(playerName).append(currentChar).toString();
					}

					currentChar = ' ';

					nameSaved = true;

					syncRecordStore(true);

					if (boardMode) {
						initScoreTable();
					} else {
						releaseFonts();
						setScreen(16);
					}
				}
			} else if (pendingAction == 19) {
				// Cancel restores the saved name and clears the typing state; if a name was ever
				// saved the keep-or-change prompt is shown, otherwise the main menu.
				setInputLock(3);
				playerName = highScoreTable;
				keyLetterIndex = 0;
				keyLetterCount = 0;
				currentChar = ' ';
				enteredChars = 0;
				lastKey = -1;
				nameFull = false;

				if (nameSaved) {
					confirmName = true;
					drawBackground = true;
				} else {
					setScreen(MAIN_MENU_SCREEN);
				}

			} else {
				appendKeyLetter(pendingAction);
			}
		} else {
			// Choice 0 keeps the saved name and saves it; choice 1 clears the name and returns to
			// typing.
			if (pendingAction == 18 || pendingAction == 17 || pendingAction == 6) {
				if (choiceIndex == 0) {
					nameSaved = true;

					playerName = highScoreTable;

					syncRecordStore(true);

					if (boardMode) {
						initScoreTable();
					} else {
						releaseFonts();
						setScreen(16);
					}
				} else {
					setInputLock(3);
					playerName = "";
					confirmName = false;
					nameFull = false;
					drawBackground = true;

				}
			} else if (pendingAction == 19) {
				setScreen(MAIN_MENU_SCREEN);
			} else if (pendingAction == 13 || pendingAction == 14 || pendingAction == 3 || pendingAction == 9) {
				if (choiceIndex == 0) {
					choiceIndex = 1;
				} else {
					choiceIndex = 0;
				}
			}
		}
	}

	/**
	 * Repeated presses of one letter key cycle through its letters in asciiTable, and the shown
	 * letter stays pending in currentChar until another key or commitPendingChar adds it. For a
	 * key with letters A, B and C, presses show A, B, C and then A again, since keyLetterIndex
	 * wraps at keyLetterCount.
	 */
	public final void appendKeyLetter(int action) {
		if (nameFull) {
			return;
		}

		// a different key commits the letter of the previous one
		if (lastKey != action && lastKey > -1 && action >= 1 && action <= 10) {
			keyLetterCount = 0;

			playerName = new StringBuffer().append(playerName).append(currentChar).toString();

			enteredChars++;

			keyLetterIndex = 0;

			lastActionTime = -1L;

		}

		// At nine characters the pending letter is dropped and nameFull is set.
		if (playerName.length() >= 9) {
			lastKey = -1;
			nameFull = true;
			return;
		}

		if (action >= 1 && action <= 10) {
			lastKey = action;
			lastActionTime = System.currentTimeMillis();

			if (keyLetterCount == 0) {
				keyLetterCount = asciiTable[action - 1].length;
				frameTimer = 0;
			}

			// An index past the end of this key's row falls back to the key's first letter.
			try {
				currentChar = asciiTable[action - 1][keyLetterIndex];
			} catch (Exception ex) {
				currentChar = asciiTable[action - 1][0];
			}

			keyLetterIndex++;
			if (keyLetterIndex >= keyLetterCount) {
				keyLetterIndex = 0;
			}
		}
	}

	/**
	 * Clears the sprite and number font references; loadFonts checks moneyFont and loads them
	 * again on its next call. alphabetFont and background stay.
	 */
	private void releaseFonts() {

		backdropImage = null;

		coinSprite = null;
		moneyFont = null;
		moneyFontAlt = null;
		countFont = null;

		abRenderer = null;
	}

	/**
	 * On the first call the three slot tables are filled with -1 for 40 entries and resumeMode is
	 * 2; on later calls resumeMode is 1 and the tables are kept.
	 */
	private void initScoreTable() {
		if (tablesReset) {
			gameState = 1;
		} else {
			gameState = 2;

			for (int j = 0; j < 40; j++) {
				slotIds[j] = -1;
				particleY[j] = -1;
				slotFlags[j] = -1;
			}

			tablesReset = true;

			wrappedLines = null;
		}

		setScreen(8);
	}

	/**
	 * Loads resources in stages, one per repaint, each after the loading text is drawn: while
	 * introTicks is negative nothing loads, frame 2 loads the fonts, and frame 4 loads the
	 * remaining sprite and picks the next screen.
	 */
	private void drawLoadingScreen(Graphics g) {
		clearScreen(g);

		font.drawTextBox(g, messages[49], 0, 263, 240, 0, 14, 3);

		drawFrame(g, 40, 40);

		if (introTicks++ < 0) {
			needsRedraw = true;
			return;
		} else {
			frameTimer++;
			if (frameTimer < 2) {
				needsRedraw = true;
				return;
			}

			if (frameTimer == 2) {
				loadFonts();
			} else if (frameTimer == 4) {
				loadResourceFile("/ep");
				fontSmall = loadFont(0, 0, null);
				flushRecords();

				if (boardMode) {
					if (checkFullScores) {
						int k = 0;
						for (int l = 0; l < 20; l++) {
							if (gridCells[l] != 0) {
								k++;
							}
						}

						// All 20 cells filled while filledCells is below 20 means the board was
						// just completed; setting filledCells to 20 lets this branch run only
						// once.
						if (k == 20 && filledCells != 20) {
							filledCells = k;
							lastKeyTime = System.currentTimeMillis();

							gameState = 8;

							newBest = true;
						} else {
							gameState = 1;
						}
					} else {
						gameState = 1;
					}

					setScreen(8);

					countUnlockedRows();
				} else {
					setScreen(MAIN_MENU_SCREEN);
				}
			}

			soundMuted = false;
			resumeMusic = true;
			blinkOn = true;
			needsRedraw = true;
		}
	}

	/**
	 * Loads only while moneyFont is null; each resource file is followed by flushRecords before
	 * the next is opened, and the three number fonts are indices 0, 1 and 2 of one file with the
	 * same glyph string.
	 */
	private void loadFonts() {
		if (moneyFont == null) {
			loadResourceFile("/sf");
			moneyFont = loadFont(0, 0, "\u00a30123456789,P.");
			moneyFontAlt = loadFont(1, 0, "\u00a30123456789,P.");
			countFont = loadFont(2, 0, "\u00a30123456789,P.");
			flushRecords();

			loadResourceFile("/igms");
			alphabetFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
			flushRecords();

			loadResourceFile("/igp");
			coinSprite = loadFont(0, 0, null);
			flushRecords();
		}

		if (background == null) {
			loadBoardAssets();
		}
	}

	private void loadAboutFont() {
		if (abRenderer == null) {
			loadFonts();

			loadResourceFile("/ab");
			abRenderer = loadFont(0, 0, null);
			flushRecords();
		}
	}

	/**
	 * Reads or writes the single record of the store, creating the store if needed; any exception
	 * is swallowed, so fields set before the failing step keep their new values and the rest keep
	 * their old ones.
	 */
	private void syncRecordStore(boolean write) {
		try {
			recordStore = RecordStore.openRecordStore(RMS_NAME, true);

			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

			if (write) {
				// Layout: two flag bytes, 20 cells and four statistics of eight bytes each, penceTotal,
				// the name length and the text length as two bytes each, the name padded to nine
				// bytes, then poundsTotal as decimal text. With poundsTotal at 1234 the record is 213 bytes.
				int len = new StringBuffer().append("").append(poundsTotal).toString().length();

				highScoreTable = playerName;
				savedNameLength = highScoreTable.length();

				// two flags, twenty cells and four stats of eight bytes, three shorts, nine name bytes, the total
				byte[] buffer = new byte[1 + 1 + (8 * 20) + (8 * 4) + 2 + 2 + 2 + 9 + len];

				int pointer = 0;

				buffer[pointer++] = (nameSaved) ? (byte) 1 : (byte) 0;
				buffer[pointer++] = (cursorDrawn) ? (byte) 1 : (byte) 0;
				for (int j = 0; j < BOARD_CELL_COUNT; j++) {
					pointer = writeLong(buffer, pointer, gridCells[j]);
				}

				pointer = writeLong(buffer, pointer, noDealMax);
				pointer = writeLong(buffer, pointer, noDealMin);
				pointer = writeLong(buffer, pointer, dealMax);
				pointer = writeLong(buffer, pointer, dealMin);

				pointer = writeShort(buffer, pointer, penceTotal);

				pointer = writeShort(buffer, pointer, savedNameLength);
				pointer = writeShort(buffer, pointer, len);

				pointer = writeString(buffer, pointer, highScoreTable);

				// Shorter names leave zero bytes up to nine, so the coins text always starts at
				// offset 209.
				if (savedNameLength != 9) {
					pointer += 9 - savedNameLength;
				}

				writeString(buffer, pointer, new StringBuffer().append("").append(poundsTotal).toString());

				// The first record found is overwritten, so the store keeps one record.
				if (recordEnum.hasNextElement()) {
					int recordId = recordEnum.nextRecordId();
					recordStore.setRecord(recordId, buffer, 0, buffer.length);
				} else {
					recordStore.addRecord(buffer, 0, buffer.length);
				}
			} else {
				if (recordEnum.hasNextElement()) {
					int pointer = 0;
					int recordId = recordEnum.nextRecordId();

					byte[] buffer = recordStore.getRecord(recordId);

					nameSaved = (buffer[pointer++] != 0);
					cursorDrawn = buffer[pointer++] != 0;

					for (int j = 0; j < BOARD_CELL_COUNT; j++) {
						gridCells[j] = readLong(buffer, pointer);
						pointer += 8;
					}

					noDealMax = readLong(buffer, pointer);
					pointer += 8;

					noDealMin = readLong(buffer, pointer);
					pointer += 8;

					dealMax = readLong(buffer, pointer);
					pointer += 8;

					dealMin = readLong(buffer, pointer);
					pointer += 8;

					penceTotal = readShort(buffer, pointer);

					pointer += 2;
					savedNameLength = readShort(buffer, pointer);

					pointer += 2;
					int len = readShort(buffer, pointer);

					pointer += 2;
					// Only savedNameLength bytes form the name, but the pointer always moves nine,
					// matching the padding written above.
					highScoreTable = decodeString(buffer, pointer, savedNameLength);
					playerName = highScoreTable;

					pointer += 9;
					poundsTotal = Long.parseLong(decodeString(buffer, pointer, len));
				}
			}

			recordEnum.destroy();
		} catch (Exception ex) {
		}

		// Closing runs in its own block so the store is closed even when reading or writing threw.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Moves the cursor within group i to the next open cell after column j, wrapping from column 4
	 * to 0. If the search comes back to the cursor's own cell, the group is full and the cursor
	 * goes to the first cell of group i + 1, or to cursorCell 20 and column 4 in the last group.
	 * Example: cursorRow 1, cursorColumn 2, cells 8 and 9 filled, cell 5 open: columns 3 and 4 are
	 * tried, the search wraps, and cursorCell becomes 6 with column 0.
	 */
	private void advanceCursor(int i, int j) {
		int k = 0;

		// The test reduces to j + 1 > 4, so only column 4 wraps.
		if (j + (i * BOARD_ROWS + 1) > (i * BOARD_ROWS + (BOARD_ROWS - 1))) {
			k = 0;
		} else {
			k = j + 1;
		}

		if (gridCells[k + i * BOARD_ROWS] == 0) {
			levelCell = i * BOARD_ROWS + k + 1;
			levelCursorCol = k;
			levelCursorRow = i;
		} else {
			if (levelCursorRow == i && levelCursorCol == k) {
				if (i == (BOARD_COLS - 1)) {
					levelCell = BOARD_CELL_COUNT;
					levelCursorCol = BOARD_COLS;
					levelCursorRow = BOARD_COLS - 1;
				} else {
					levelCell = (i + 1) * BOARD_ROWS + 1;
					levelCursorCol = 0;
					levelCursorRow = i + 1;
				}
			} else {
				// submitScore calls this only once the cursor's own cell is filled, so the search
				// either finds an open cell or reaches that cell and stops.
				advanceCursor(i, k);
			}
		}
	}

	/**
	 * In board mode, winnings / 100 replaces the value of the cell under the cursor when it meets
	 * that cell's threshold in tierThresholds and is not below the stored value; a cell holding
	 * 250 is kept if the new result gives 200.
	 */
	public final void submitScore() {
		if (boardMode) {
			if ((winnings / 100) >= tierThresholds[levelCell - 1]) {
				if ((winnings / 100) >= gridCells[levelCell - 1]) {
					gridCells[levelCell - 1] = (winnings / 100);
				}
			}

			if (gridCells[levelCell - 1] != 0) {
				if (filledCells != BOARD_CELL_COUNT) {
					advanceCursor(levelCursorRow, levelCursorCol);
				}
			}
		}

		// Results of 100 or more add winnings / 100 and drop the remainder, so 250 adds 2. Smaller
		// ones add to penceTotal and carry one unit at 100: 80 plus 50 leaves penceTotal at 30 and adds 1 to
		// poundsTotal.
		if (winnings >= 100) {
			poundsTotal += (long) (winnings / 100);
		} else {
			penceTotal += winnings;

			if (penceTotal >= 100) {

				penceTotal -= 100;
				poundsTotal += 1L;
			}
		}

		// A stored zero marks the first result of its kind, which sets both ends of the range;
		// after that a result moves at most one end.
		if (dealAccepted) {
			if (dealMin == 0 && dealMin == 0) {
				dealMax = winnings;
				dealMin = winnings;
			} else if (winnings > dealMax) {
				dealMax = winnings;
			} else if (winnings < dealMin) {
				dealMin = winnings;
			}
		} else if (noDealMax == 0 && noDealMax == 0) {
			noDealMax = winnings;
			noDealMin = winnings;
		} else if (winnings > noDealMax) {
			noDealMax = winnings;
		} else if (winnings < noDealMin) {
			noDealMin = winnings;
		}

		syncRecordStore(true);
	}

	/**
	 * Writes a value into eight bytes of a byte array, low byte first. Shifts of
	 * 32 and more wrap around for an int, so the upper four bytes repeat the
	 * lower four.
	 *
	 * @param buffer
	 *            the byte array to write to.
	 * @param pointer
	 *            the offset in the buffer array to start writing at
	 * @return the offset after the written bytes
	 */
	public static final int writeLong(byte[] buffer, int pointer, int value) {
		buffer[pointer++] = (byte) (value & 255);
		buffer[pointer++] = (byte) (value >>> 8 & 255);
		buffer[pointer++] = (byte) (value >>> 16 & 255);
		buffer[pointer++] = (byte) (value >>> 24 & 255);
		buffer[pointer++] = (byte) (value >>> 32 & 255);
		buffer[pointer++] = (byte) (value >>> 40 & 255);
		buffer[pointer++] = (byte) (value >>> 48 & 255);
		buffer[pointer++] = (byte) (value >>> 56 & 255);

		return pointer;
	}

	/**
	 * Writes the low two bytes of a value into a byte array, low byte first.
	 *
	 * @return the offset after the written bytes
	 */
	public static final int writeShort(byte[] buffer, int pointer, int value) {
		buffer[pointer++] = (byte) (value & 0xFF);
		buffer[pointer++] = (byte) (value >>> 8 & 255);

		return pointer;
	}

	/**
	 * Reads the eight bytes written by writeLong back into an int.
	 *
	 * @param buffer
	 *            the byte array to read from.
	 * @param pointer
	 *            the offset in the buffer array to start reading from
	 */
	public static final int readLong(byte[] buffer, int pointer) {
		// Int shifts of 32 to 56 wrap to 0 to 24, so the upper four bytes are ORed onto the lower
		// four; since writeLong stores the same bytes there, the result is the value held in the
		// first four bytes.
		return buffer[pointer++] & 0xFF |
		(buffer[pointer++] & 0xFF) << 8 |
		(buffer[pointer++] & 0xFF) << 16 |
		(buffer[pointer++] & 0xFF) << 24 |
		(buffer[pointer++] & 0xFF) << 32 |
		(buffer[pointer++] & 0xFF) << 40 |
		(buffer[pointer++] & 0xFF) << 48 |
		(buffer[pointer] & 0xFF) << 56;
	}

	/**
	 * Reads two bytes low byte first, giving 0 to 65535 with no sign; values written above 65535
	 * come back as their low 16 bits.
	 */
	public static final int readShort(byte[] buffer, int pointer) {
		return buffer[pointer++] & 0xFF | (buffer[pointer] & 0xFF) << 8;
	}

	/**
	 * Copies value.length() bytes of the default-encoding bytes and writes no length, so the
	 * caller has to store the length itself, as syncRecordStore does.
	 */
	public static final int writeString(byte[] buffer, int pointer, String value) {
		byte[] temp = value.getBytes();

		for (int j = 0; j < value.length(); j++) {
			buffer[pointer++] = temp[j];
		}

		return pointer;
	}

	/**
	 * The last key command; the update handlers compare it against fixed command numbers.
	 */
	public static int winBlinkTick = 0;
	private static int centerY2;
	private static int bombFrame;
	public static final int[] emptyCellGradient;
	public static final int[] wonCellGradient;
	/**
	 * Picks the screen for drawState and handleStateKey: 1 board, 2 help, 3 level info, 4 loader, 5
	 * round, 6 win, 7 lose, 8 loading screen.
	 */
	private static int gameState;
	public int poolAStored = 0;
	public int poolBStored = 0;
	public int poolCStored = 0;
	/**
	 * unlockedRow is the highest unlocked board row (0..3), levelCursorRow and levelCursorCol are the cursor row and
	 * column, and levelCell is the 1-based cell number of the chosen level.
	 */
	public static int unlockedRow;
	public boolean flashActive = false;
	private int bonusTimerA = 0;
	private int animFrame = 0;
	/**
	 * Key command sequences matched one key at a time by updateBoardInput.
	 */
	public int[] codeA = {2, 2, 10, 8, 4, 12};
	public int[] codeB = {2, 10, 8, 4, 12, 4};
	public int codeAPos = 0;
	public int codeBPos = 0;
	public int entryCount = 0;
	public int bidIndex = 0;
	public int bidStep = 0;
	public String[][][] answerLabels;
	public int[] levelCounts;
	public int[] hintIndex;
	public int[] answers;
	/**
	 * For each question, an encoded index into cachedLabels, built in loader step 4.
	 */
	public int[] cellSizes;
	public boolean cardsVisible = true;
	public boolean finished = false;
	public boolean bgmPlaying = false;
	public int bandHalfHeight = 0;
	public boolean alertShown = false;
	public int animStep = 0;
	public static int lastAmount;
	/**
	 * Cached wrapped text for the current screen; null makes the next paint wrap the text again,
	 * so code that switches screens must clear it.
	 */
	public static String[] wrappedLines;
	public static String pendingUrl;

	/**
	 * Builds the String from the byte range with the platform default charset.
	 */
	public static final String decodeString(final byte[] data, final int start, final int length){
		String result = new String(data, start, length);
		return result;
	}

	/**
	 * Opens the store, creating it if it is absent, then writes when cond is true and reads
	 * otherwise, and always closes it afterwards. If the open fails, recordStore stays null and
	 * the read or write throws inside its own try, so nothing changes.
	 */
	private void saveOrLoadScores(final boolean cond) {
		try {
			this.recordStore = RecordStore.openRecordStore("AMT", true);
		}
		catch (Exception ex) { }
		if (cond) {
			this.writeScores();
		}
		else {
			this.readScores();
		}
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
				this.recordStore = null;
			}
		}
		catch (Exception ex) { }
	}

	// Each of the 20 scores takes 8 bytes of the record.
	private void writeScores() {
		try {
			// 20 scores times 8 bytes gives 160; writeLong returns the next free offset.
			final byte[] data = new byte[160];
			int offset = 0;
			for (int index = 0; index < 20; ++index) {
				offset = writeLong(data, offset, highScores[index]);
			}
			// The first save adds the record, which gets ID 1 in a new store; later saves
			// overwrite record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
				return;
			}
			recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception ex) {}
	}

	private void readScores() {
		try {
			// An empty store leaves highScores as they were.
			if (recordStore.getNumRecords() == 0) {
				return;
			}
			final byte[] data = recordStore.getRecord(1);
			int offset = 0;
			for (int i = 0; i < 20; ++i) {
				// readLong does not advance the offset, so it is stepped by 8 here to match the
				// layout used by writeScores.
				highScores[i] = readLong(data, offset);
				offset += 8;
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Loads the "/gl" sprite set only on the first paint and keeps it in boldFont; resources are
	 * always loaded in the order loadResourceFile, loadFont, flushRecords.
	 */
	private void drawGlyphScreen(final Graphics graphics) {
		clearScreen(graphics);
		if (boldFont == null) {
			loadResourceFile("/gl");
			this.boldFont = this.loadFont(0, 0, null);
			flushRecords();
		}
		this.boldFont.drawFrame(graphics, 0, 120, 152, 0, 0, 0);
	}

	private void drawBackgroundImage(final Graphics graphics) {
		clearScreen(graphics);
		if (backdropImage != null) {
			graphics.drawImage(backdropImage, 120, 152, 3);
		}
	}

	/**
	 * Wraps messages[51] to 240 px once and stamps lastKeyTime at that first paint.
	 */
	private void drawCopyrightScreen(final Graphics graphics) {
		clearScreen(graphics);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(messages[51], 240);
			lastKeyTime = System.currentTimeMillis();
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
	}

	// Draws the lines centred vertically around y = 152.
	private void drawLines(final Graphics graphics, final String[] wrappedLines, final int lineHeight, final int lineGap, final Sprite simpleFont, final boolean leftAligned) {
		int lineY;
		// With 3 lines of height 14 and gap 3, y = 152 - (2*17 >> 1) - 7 = 128; with 2 lines, y =
		// 152 - (2*17 >> 1) = 135.
		if (wrappedLines.length % 2 == 1) {
			lineY = 152 - ((wrappedLines.length - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1);
		}
		else {
			lineY = 152 - (wrappedLines.length * (lineHeight + lineGap) >> 1);
		}
		for (int index = 0; index < wrappedLines.length; ++index) {
			// On screen 13 no text is drawn, but lineY still advances.
			if (currentScreen != 13) {
				// On the win screen with the alert shown, the first line is replaced by sprite
				// frame 0 or 1, chosen by winBlinkTick.
				if (currentScreen == 8 && gameState == 6 && alertShown && index == 0) {
					if (winBlinkTick < 5) {
						bannerSprite.drawFrame(graphics, 0, 120, lineY - 5, 0, 0, 0);
					}
					else {
						bannerSprite.drawFrame(graphics, 1, 120, lineY - 5, 0, 0, 0);
					}
				}
				else {
					simpleFont.drawTextBox(graphics, wrappedLines[index], leftAligned ? 4 : 0, lineY, 240, 304, lineHeight,
						leftAligned ? 20 : 17);
				}
			}
			lineY += 14 + lineGap;
		}
	}

	private void drawDisclaimerScreen(final Graphics graphics) {
		clearScreen(graphics);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(messages[50], 240);
			lastKeyTime = System.currentTimeMillis();
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
	}

	private void drawTitleScreen(final Graphics graphics) {
		clearScreen(graphics);
		font.drawTextBox(graphics, messages[22], 0, 0, 240, 304, 14, 3);
		drawFrame(graphics, 41, 42);
	}

	/**
	 * Anchor 33 is BOTTOM|HCENTER. The text shows while frameTimer is 0..4 before the increment
	 * and is hidden for 5..10; at 10 the counter becomes 11 and is reset, so the cycle is 5 frames
	 * on and 6 off.
	 */
	private void drawSplashScreen(final Graphics g) {
		g.drawImage(backdropImage, 120, 304, 33);
		if (frameTimer++ < 5) {
			if (pendingUrl == null) {
				pendingUrl = messages[48];
			}
			GameScreen.font.drawString(g, pendingUrl, 120 - (GameScreen.font.stringWidth(pendingUrl) >> 1), 234);
		}
		else if (frameTimer > 10) {
			frameTimer = 0;
		}
		drawFrame(g, 40, 40);
		updatePause();
		needsRedraw = true;
	}

	// Starts track 3 on every second call while screen 6 or 7 is shown.
	private void updatePause() {
		// Only runs when resumeMusic is set and currentAnimation is not 3; blinkOn flips on each
		// such call.
		if ((currentScreen == 7 || currentScreen == 6) && this.currentAnimation != 3 && GameScreen.resumeMusic)
		{
			if (blinkOn)
			{
				GameScreen.soundMuted = false;
				blinkOn = false;
				System.out.println("**********************************************");
				playTrack(3);
				return;
			}
			blinkOn = true;
		}
	}

	private void drawState(final Graphics graphics) {
		// Values outside 1..8 draw nothing.
		switch (gameState) {
			case 1: {
				drawBoardScreen(graphics);
				return;
			}
			case 2: {
				drawHelpScreen(graphics);
				return;
			}
			case 3: {
				drawLevelInfo(graphics);
				return;
			}
			case 4: {
				drawLoadingStage(graphics);
				return;
			}
			case 5: {
				paintRound(graphics);
				return;
			}
			case 6: {
				paintWinScreen(graphics);
				return;
			}
			case 7: {
				paintLoseScreen(graphics);
				return;
			}
			case 8: {
				paintLoadingScreen(graphics);
				break;
			}
			default:
				break;
		}
	}

	private void handleStateKey() {
		// States 4 and 8 have no case, so keys are ignored while loading.
		switch (gameState) {
			case 1: {
				updateBoardInput();
				return;
			}
			case 2: {
				updateHelp();
				return;
			}
			case 3: {
				updateLevelInfo();
				return;
			}
			case 5: {
				handleInput();
				return;
			}
			case 6: {
				handleGameOverKey();
				return;
			}
			case 7: {
				handleRestartKey();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Wraps buttonLabels[0] on the first paint after wrappedLines is cleared.
	 */
	private void drawHelpScreen(final Graphics graphics) {
		clearScreen(graphics);
		drawBackgroundSprite(graphics);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(buttonLabels[0], 240);
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
		drawFrame(graphics, 36, 35);
	}

	private void updateHelp() {
		// Commands 18, 17 and 6 return to the board; 19 sets screen 7. Scrolling down stops once
		// 16 lines remain below the offset, so 20 lines allow offsets 0..4.
		if (pendingAction != 18 && pendingAction != 17 && pendingAction != 6) {
			if (pendingAction == 19) {
				setScreen(7);
				needsRedraw = true;
				buttonLabels = null;
				scrollOffset = 0;
				return;
			}
			if (pendingAction == 9 || pendingAction == 14) {
				if (scrollOffset + 16 < wrappedLines.length) {
					++scrollOffset;
				}
				needsRedraw = true;
				return;
			}
			if (pendingAction == 3 || pendingAction == 13) {
				if (scrollOffset > 0) {
					--scrollOffset;
				}
				needsRedraw = true;
			}
			return;
		}
		gameState = 1;
		needsRedraw = true;
		buttonLabels = null;
		scrollOffset = 0;
	}

	private void drawLevelInfo(final Graphics graphics) {
		if (wrappedLines == null) {
			// levelCell is 1-based, so it selects row levelCell - 1 of layoutTable; a row of 5 entries
			// puts 4 and 5 into the text.
			final int length = layoutTable[levelCell - 1].length;
			wrappedLines = font.wrapText(new StringBuffer().append(messages[199])
				.append(" ").append(length - 1).append(" ").append(messages[200]).
				append(" ").append(length).append(" ").append(messages[201]).toString(), 240);
		}
		clearScreen(graphics);
		drawBackgroundSprite(graphics);
		drawLines(graphics, wrappedLines, 14, 3, font, false);
		drawFrame(graphics, 36, 35);
	}

	private void updateLevelInfo() {
		// Confirming clears wrappedLines so the loader starts without stale text; frameTimer was
		// zeroed when the cell was chosen, so loading starts at step 0.
		if (pendingAction != 18 && pendingAction != 17 && pendingAction != 6) {
			if (pendingAction == 19) {
				gameState = 1;
				needsRedraw = true;
			}
			return;
		}
		wrappedLines = null;
		gameState = 4;
		needsRedraw = true;
	}

	// Loads the round step by step, one step per frame.
	private void drawLoadingStage(final Graphics graphics) {
		clearScreen(graphics);
		font.drawTextBox(graphics, "CHARGEMENT...", 0, 263, 240, 0, 14, 3);
		drawCredits(graphics);
		needsRedraw = true;
		// Steps 0 and 1 only draw; steps 2 to 8 each do one piece of work per paint, and step 8
		// hands over to state 5.
		switch (frameTimer++) {
			case 2: {
				wrappedLines = null;
				loadProgress = 40;
				this.releaseFonts();
				cachedLabels = readStringTable(new StringBuffer().append("/minigame_1").append(".str").toString());
				break;
			}
			case 3: {
				loadProgress = 50;
				loadResourceFile("/mf");
				this.fontHud = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/£_*#-\"");
				flushRecords();
				// Entry 1200 holds the title, and each level has its own message from 1201 onward.
				titleText = cachedLabels[1200];
				loseMessage = cachedLabels[1201 + (levelCell - 1)];
				break;
			}
			case 4: {
				loadProgress = 60;
				cardsVisible = true;
				finished = false;
				final int level = levelCell - 1;
				// Each entry of the level's row is 1, 2 or 3 and picks the pool its question comes
				// from.
				final int bidCount = layoutTable[level].length;
				cellSizes = new int[bidCount];
				bidIndex = bidCount;
				entryCount = 0;
				bidStep = 0;
				pickCount = 0;
				selectedAnswer = 1;
				answerTexts = new String[bidIndex][];
				answerLabels = new String[bidIndex][4][];
				// New picks avoid the last 40 of each kind, which are kept in the tables.
				final int[] picksA = pickDistinct(bidCount, 80, poolAHistory, poolAStored);
				final int[] picksB = pickDistinct(bidCount, 64, poolBHistory, poolBStored);
				final int[] picksC = pickDistinct(bidCount, 56, poolCHistory, poolCStored);
				int countA = 0;
				int countB = 0;
				int countC = 0;
				for (int i = 0; i < bidCount; ++i) {
					if (layoutTable[level][i] == 1) {
						// Pool A value v becomes block v/10 and column v%10, at 150 strings per
						// block; for example 37 gives 3*150 + 7 = 457.
						cellSizes[i] = picksA[countA] / 10 * 150 + picksA[countA] % 10;
						// Until 40 picks are stored, the history fills up; after that it shifts
						// left and the newest pick goes in slot 39, so it keeps the last 40. The
						// same pattern follows for pools B and C.
						if (poolAStored < 40) {
							poolAHistory[poolAStored] = picksA[countA];
							++poolAStored;
						}
						else {
							for (int j = 0; j < 39; ++j) {
								poolAHistory[j] = poolAHistory[j + 1];
							}
							poolAHistory[39] = picksA[countA];
						}
						++countA;
					}
					else if (layoutTable[level][i] == 2) {
						// Pool B uses columns 10..17: for example 19 gives 2*150 + 3 + 10 = 313.
						cellSizes[i] = picksB[countB] / 8 * 150 + picksB[countB] % 8 + 10;
						if (poolBStored < 40) {
							poolBHistory[poolBStored] = picksB[countB];
							++poolBStored;
						}
						else {
							for (int k = 0; k < 39; ++k) {
								poolBHistory[k] = poolBHistory[k + 1];
							}
							poolBHistory[39] = picksB[countB];
						}
						++countB;
					}
					else if (layoutTable[level][i] == 3) {
						// Pool C uses columns 18..24: for example 20 gives 2*150 + 6 + 18 = 324.
						cellSizes[i] = picksC[countC] / 7 * 150 + picksC[countC] % 7 + 10 + 8;
						if (poolCStored < 40) {
							poolCHistory[poolCStored] = picksC[countC];
							++poolCStored;
						}
						else {
							for (int l = 0; l < 39; ++l) {
								poolCHistory[l] = poolCHistory[l + 1];
							}
							poolCHistory[39] = picksC[countC];
						}
						++countC;
					}
				}
				levelCounts = new int[bidCount];
				hintIndex = new int[bidCount];
				answers = new int[bidCount];
				for (int i = 0; i < bidCount; ++i) {
					levelCounts[i] = 0 + cellSizes[i];
					final int column = cellSizes[i] % 150;
					// cellSizes - column equals block*150, so each block holds 25 question strings
					// followed by 5 strings per column. For example 457 gives 25 + 450 + 35 = 510:
					// options at 510..513 and the answer number at 514.
					hintIndex[i] = 25 + cellSizes[i] - column + column * 5;
					answers[i] = Integer.parseInt(cachedLabels[hintIndex[i] + 4].trim());
					// Question text is wrapped to 192 px and each of the four options to 100 px.
					answerTexts[i] = fontHud.wrapText(cachedLabels[levelCounts[i]], 192);
					answerLabels[i][0] = fontHud.wrapText(cachedLabels[hintIndex[i]], 100);
					answerLabels[i][1] = fontHud.wrapText(cachedLabels[hintIndex[i] + 1], 100);
					answerLabels[i][2] = fontHud.wrapText(cachedLabels[hintIndex[i] + 2], 100);
					answerLabels[i][3] = fontHud.wrapText(cachedLabels[hintIndex[i] + 3], 100);
				}
				break;
			}
			case 5: {
				loadProgress = 70;
				// The string table is dropped here because step 4 has already copied everything it
				// needs.
				cachedLabels = null;
				loadResourceFile("/qu");
				cardSprites = this.loadFont(0, 0, null);
				flushRecords();
				break;
			}
			case 6: {
				loadProgress = 80;
				loadResourceFile("/igmus");
				dimFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
				flushRecords();
				wrappedLines = null;
				break;
			}
			case 7: {
				loadProgress = 100;
				loadResourceFile("/ab");
				abRenderer = this.loadFont(0, 0, null);
				flushRecords();
				break;
			}
			case 8: {
				loadProgress = 100;
				gameState = 5;
				inGame = true;
				flashActive = true;
				bgmPlaying = true;
				bandHalfHeight = 0;
				// Stamped when the round state begins.
				startTime = System.currentTimeMillis();
				break;
			}
			default:
				break;
		}
		drawFrame(graphics, 40, 40);
	}

	/**
	 * Draws a 4x5 grid with its origin at (41,80) and a pitch of 32 by 38 px. Rows up to unlockedRow
	 * are drawn cell by cell; locked rows are drawn as a single bar with sprite 0.
	 */
	private void drawBoardScreen(final Graphics graphics) {
		if (fontSmall == null) {
			loadResourceFile("/ep");
			fontSmall = loadFont(0, 0, null);
			flushRecords();
		}
		int offsetX = 0;
		int offsetY = 0;
		clearScreen(graphics);
		drawBackgroundSprite(graphics);
		String s = messages[194];
		font.drawString(graphics, s, 120 - (font.stringWidth(s) >> 1), 33);
		if (gridCells[cellIndex(levelCursorRow, levelCursorCol) - 1] != 0) {
			String gainLabel = messages[195];
			font.drawString(graphics, gainLabel, 120 - font.stringWidth(gainLabel), 257);
			String gainText = formatMoney(new StringBuffer().append("£").append(gridCells[cellIndex(levelCursorRow, levelCursorCol) - 1]).toString());
			font.drawString(graphics, gainText, 122, 257);
		}
		drawBackground = false;
		for (int i = 0; i < 4; ++i) {
			if (unlockedRow >= i) {
				for (int j = 0; j < 5; ++j) {
					if (gridCells[j + i * 5] != 0) {
						graphics.setColor(wonCellGradient[0]);
						graphics.fillRect(41 + offsetX + 2, 80 + offsetY + 2, 26, 26);
						fontSmall.drawFrame(graphics, 2, 41 + offsetX, 80 + offsetY, 0, 0, 0);
					}
					else {
						graphics.setColor(-13429941);
						graphics.fillRect(41 + offsetX, 80 + offsetY, 30, 30);
					}
					fontSmall.drawFrame(graphics, 1, 41 + offsetX, 80 + offsetY, 0, 0, 0);
					// The sprite for each cell's number is 10 + cellIndex - 1.
					fontSmall.drawFrame(graphics, 10 + cellIndex(i, j) - 1, 41 + offsetX, 80 + offsetY, 0, 0, 0);
					offsetX += 32;
				}
			}
			else {
				graphics.setColor(-13364404);
				graphics.fillRect(43, 80 + offsetY, 154, 30);
				fontSmall.drawFrame(graphics, 0, 120, 80 + offsetY, 0, 0, 0);
			}
			offsetX = 0;
			offsetY += 38;
		}
		// Soft key frame 34 is used while cellIndex is at most (unlockedRow + 1) * 5; otherwise 40
		// is used.
		if (cellIndex(levelCursorRow, levelCursorCol) <= (unlockedRow + 1) * 5) {
			drawFrame(graphics, 34, 35);
		}
		else {
			drawFrame(graphics, 40, 35);
		}
		int cursorX = levelCursorCol * 32;
		int cursorY = levelCursorRow * 38;
		// With base 6 and limit 9, animFrame runs 0..3, so cursor sprites 6..9 cycle.
		animFrame = cycleStep(6, 9, animFrame);
		blinkFrame = nextBlinkFrame(blinkFrame);
		if (gridCells[cellIndex(levelCursorRow, levelCursorCol) - 1] != 0) {
			// The gradients are indexed with blinkFrame - 1, so nextBlinkFrame must return at
			// least 1.
			graphics.setColor(wonCellGradient[blinkFrame - 1]);
			graphics.fillRect(41 + cursorX + 2, 80 + cursorY + 2, 26, 26);
			fontSmall.drawFrame(graphics, 2, 41 + cursorX, 80 + cursorY, 0, 0, 0);
		}
		else {
			graphics.setColor(emptyCellGradient[blinkFrame - 1]);
			graphics.fillRect(41 + cursorX + 2, 80 + cursorY + 2, 26, 26);
		}
		fontSmall.drawFrame(graphics, 6 + animFrame, 41 + cursorX, 80 + cursorY, 0, 0, 0);
		fontSmall.drawFrame(graphics, 10 + cellIndex(levelCursorRow, levelCursorCol) - 1, 41 + cursorX, 80 + cursorY, 0, 0, 0);
		needsRedraw = true;
	}

	// Advances value every third call and wraps it to 0 once base + value exceeds limit.
	private int cycleStep(final int base, final int limit, final int value) {
		int next;
		// The value moves on only when the old counter is above 1, so once every third call; for
		// example 3 becomes 0 when 6 + 4 > 9.
		if (bonusTimerA++ > 1) {
			bonusTimerA = 0;
			next = value + 1;
			if (base + next > limit) {
				next = 0;
			}
		}
		else {
			next = value;
		}
		return next;
	}

	// 1-based number of the cell at the given row (wrapped to 0..3) and column.
	private int cellIndex(int row, final int column) {
		if (row > 3) {
			row = 0;
		}
		else if (row < 0) {
			row = 3;
		}
		// Row 0, column 0 gives 20 - 20 + 0 + 1 = 1, and row 3, column 4 gives 20. Moving up from
		// row 0 therefore tests row 3.
		return 20 - (4 - row) * 5 + column + 1;
	}

	// Other keys are matched against the key sequences codeA and codeB; codeB unlocks every row.
	private void updateBoardInput() {
		switch (pendingAction) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 10:
			case 11:
			case 12: {
				// A key that does not match resets the position to 0 without testing it against
				// the first element. codeA only sets its flag, while codeB sets unlockedRow to 3 so all
				// four rows open.
				if (!codeAEntered) {
					if (codeA[codeAPos] == pendingAction) {
						++codeAPos;
						if (codeAPos >= codeA.length) {
							codeAEntered = true;
						}
					}
					else {
						codeAPos = 0;
					}
				}
				if (!codeBEntered) {
					if (codeB[codeBPos] == pendingAction) {
						++codeBPos;
						if (codeBPos >= codeB.length) {
							codeBEntered = true;
							unlockedRow = 3;
							return;
						}
						break;
					}
					codeBPos = 0;
				}
				break;
			}
			case 3:
			case 13: {
				// levelCell is used here to test the target cell; a move into a row past the unlocked
				// limit is refused.
				levelCell = cellIndex(levelCursorRow - 1, levelCursorCol);
				if (levelCell > (unlockedRow + 1) * 5) {
					return;
				}
				--levelCursorRow;
				if (levelCursorRow < 0) {
					levelCursorRow = 3;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 5:
			case 15: {
				// Moves sideways wrap between 0 and 4 without a lock check, since the row stays
				// the same.
				--levelCursorCol;
				if (levelCursorCol < 0) {
					levelCursorCol = 4;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 6:
			case 17:
			case 18: {
				levelCell = cellIndex(levelCursorRow, levelCursorCol);
				// Only unlocked cells open; the loader counters are reset before level info (state
				// 3) is shown.
				if (levelCell <= (unlockedRow + 1) * 5) {
					frameTimer = 0;
					loadProgress = 0;
					wrappedLines = null;
					gameState = 3;
					codeAPos = 0;
					codeBPos = 0;
					return;
				}
				break;
			}
			case 7:
			case 16: {
				++levelCursorCol;
				if (levelCursorCol > 4) {
					levelCursorCol = 0;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 9:
			case 14: {
				levelCell = cellIndex(levelCursorRow + 1, levelCursorCol);
				if (levelCell > (unlockedRow + 1) * 5) {
					return;
				}
				++levelCursorRow;
				if (levelCursorRow > 3) {
					levelCursorRow = 0;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 19: {
				levelCursorRow = 0;
				levelCursorCol = 0;
				setScreen(7);
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			default:
				break;
		}
	}

	// Picks totalCount distinct random values below range that are not among the first excludedBSize entries of excludedB.
	private int[] pickDistinct(final int totalCount, final int range, final int[] excludedB, final int excludedBSize) {
		final int[] array = new int[totalCount];
		int index = 0;
		boolean done = false;
		while (!done) {
			boolean unique = true;
			// Values fall in 0..range-1. The loop only ends if at least totalCount values lie
			// outside the excluded entries; for pool C that is 56 - 40 = 16.
			final int absInt = Math.abs(random.nextInt() % range);
			if (index != 0) {
				for (int i = 0; i < index; ++i) {
					if (array[i] == absInt) {
						unique = false;
						break;
					}
					for (int k = 0; k < excludedBSize; ++k) {
						if (excludedB[k] == absInt) {
							unique = false;
							break;
						}
					}
				}
			}
			else {
				for (int j = 0; j < excludedBSize; ++j) {
					if (excludedB[j] == absInt) {
						unique = false;
						break;
					}
				}
			}
			if (unique) {
				array[index] = absInt;
				// done is set once index reaches totalCount.
				if (++index > totalCount - 1) {
					done = true;
				}
			}
		}
		return array;
	}

/*
 * Runs a four-choice quiz round on a 240-pixel-wide MIDP canvas. paintRound draws the question and
 * the answer cards. handleInput moves the cursor with the moveCursor methods and checks the choice
 * against answers[]. paintFlashAndAdvance then flashes the card and either opens a letterbox band
 * for the next question or sets gameState to 6 for the result screens. The result screens wrap
 * their text once into wrappedLines, and their key handlers drop sprites and change gameState or
 * screen. Static helpers read little-endian packed resources and string tables. playTrack,
 * stopMusic and playerUpdate manage a single MMAPI Player.
 */
    public static boolean started = false;
    public static final int[] extraActions = {2, 21, 22};
    public static final int[] menuRows = {12, 13, 14, 14};
    public static final int[] menuSequence = {12, 11, 10, 9, 7, 8};
    public static int tickCounter = 0;
    private static boolean firstFrame = true;
    private static int scrollDelay;
    private static int repeatDelay;
    private static int repeatCount;
    private static boolean loaded;
    public static final int[] rewardTable;
    public static final int[] cardSideX;
    public static final int[] cardY;
    public static final int[] cardX;
    public static final int[] answerTextX;



    public int cursorFrame = 1;
    /**
     * Indexed by entryCount: answerTexts[entry] holds the question lines,
     * answerLabels[entry][slot] the label lines of each of the four cards, and answers[entry] the
     * 1-based slot of the correct card.
     */
    public String[][] answerTexts;

    /**
     * Always 1..4 and used as slot+1 into cardX/cardY. It is reset to 1 after every answer.
     */
    public int selectedAnswer = 1;

    public Image backgroundImage2 = null;



    public static final int[] bonusCardIds;
    public static final int[] wrongFlashColors;
    /**
     * Points at bonusCardIds after a correct answer or wrongFlashColors after a wrong one; only
     * elements 0 and 1 are read, as fill colors.
     */
    private static int[] flashColors;
    /**
     * Counts wrong answers; the second one ends the round in paintFlashAndAdvance.
     */
    private static int pickCount;

    public static int[] resourceOffsets;
    public static byte[][] resourceBlobs;
    public static final int[] audioFormats;

    private Player musicPlayer = null;


    public static int bestEpisode;

    private void paintRound(Graphics graphics) {
        clearScreen(graphics);

        if (backgroundImage2 != null) {
            // Anchor 20 is TOP|LEFT, so the image covers the canvas from its origin.
            graphics.drawImage(backgroundImage2, 0, 0, 20);
        } else {
            drawBackground(graphics);
        }

        if (!flashActive) {
            // Question panel (y=14, h=88)
            graphics.setColor(196, 33, 0);
            graphics.fillRect(15, 14, 209, 88);
            cardSprites.drawFrame(graphics, 0, 15, 14, 0, 0, 0);
            // Question lines go into a 192x76 box at (22,19), which sits inside the 209x88 red
            // panel.
            drawAnswerText(graphics, answerTexts[entryCount], 22, 19);

            // Shows the correct answer index in the top-left corner when enabled
            if (codeAEntered) {
                // Drawn only while codeAEntered is set; it prints the correct slot number, e.g.
                // "3".
                String qNum = answers[entryCount] + "";
                graphics.setColor(-1);
                graphics.drawString(qNum, 1, 1, 20);
            }

            int selected = selectedAnswer;
            int entry = entryCount;

            // Cursor card
            if (cardsVisible) {
                blinkFrame = nextBlinkFrame(blinkFrame);
                // Indexing with blinkFrame-1 requires nextBlinkFrame to return 1..11, the length
                // of altPalette.
                graphics.setColor(altPalette[blinkFrame - 1]);
                graphics.fillRect(cardX[selected - 1], cardY[selected - 1], 106, 46);
            } else {
                graphics.setColor(0, 68, 196);
                graphics.fillRect(cardX[selected - 1], cardY[selected - 1], 106, 46);
                // While cardsVisible is false the selected card is first filled blue, then
                // overdrawn by the flash colors, and the result is decided here.
                paintFlashAndAdvance(graphics);
            }


            // The selected card was already filled above, so only the other three are painted blue
            // here. Even slots take side sprite 2 and odd slots take sprite 1.
            for (int slot = 0; slot < 4; slot++) 
            {
                if (selected - 1 != slot) {
                    graphics.setColor(0, 68, 196);
                    graphics.fillRect(cardX[slot], cardY[slot], 106, 46);
                }
                cardSprites.drawFrame(graphics, slot % 2 == 0 ? 2 : 1, cardSideX[slot], cardY[slot], 0, 0, 0);
                cardSprites.drawFrame(graphics, cursorFrame, cardX[selected - 1], cardY[selected - 1], 0, 0, 0);
                drawCenteredLines(graphics, answerLabels[entry][slot], answerTextX[slot], answerTextY[slot]);
            }

            // Odd slots use frame 4 and even slots frame 6, plus animToggle. For example,
            // selectedAnswer 2 with animToggle 0 draws frame 6.
            cardSprites.drawFrame(graphics, animToggle + (selected % 2 == 1 ? 4 : 6), cardSideX[selected - 1], cardY[selected - 1], 0, 0, 0);
            drawFrame(graphics, 34, 38);

            updateBlink();
        } else {
            // Letterbox band shown between questions
            graphics.setColor(0);
            // The band is centred on centerY (152) and is 2*bandHalfHeight tall, with a border
            // line at each edge.
            graphics.fillRect(0, textTop - bandHalfHeight, 240, bandHalfHeight * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, textTop - bandHalfHeight, 240, textTop - bandHalfHeight);
            graphics.drawLine(0, textTop + bandHalfHeight, 240, textTop + bandHalfHeight);

            if (!bgmPlaying) {
                // Band fully open — draw "QUESTION N+1" centered and reset the cursor frame
                font.drawString(graphics, "QUESTION " + (entryCount + 1),
                        (240 - font.stringWidth("QUESTION " + (entryCount + 1))) >> 1, 145);
                cursorFrame = 1;
                drawFrame(graphics, 36, 38);
            } else {
                // Expand the letterbox one step per frame
                if (bandHalfHeight < 13) {
                    bandHalfHeight += 2;
                } else {
                    bgmPlaying = false;
                }
            }
        }
        // Set on every paint, because the blink, flash and band counters advance only when this
        // method runs again.
        needsRedraw = true;
    }

    /**
     * Centres label lines in a 100-pixel-wide card: each x is boxX+50 minus half the trimmed
     * width. Two lines start at boxY+8 and boxY+20. An empty second line, or any length other than
     * 2, draws only element 0 at boxY+15.
     */
    private void drawCenteredLines(Graphics graphics, String[] textLines, int boxX, int boxY) {
        int totalLines;
        if ((totalLines = textLines.length) == 2) {
            int startY;
            if (textLines[1].length() < 1) {
                totalLines = 1;
                startY = boxY + 15;
            } else {
                startY = boxY + 8;
            }
            for (int i = 0; i < totalLines; i++) {
                fontHud.drawString(graphics, textLines[i].trim(),
                        boxX + ((50 - (fontHud.stringWidth(textLines[i].trim()) >> 1))), startY);
                startY += 12;
            }
        } else {
            fontHud.drawString(graphics, textLines[0].trim(),
                    boxX + ((50 - (fontHud.stringWidth(textLines[0].trim()) >> 1))),
                    boxY + 15);
        }
    }

    private void drawAnswerText(Graphics graphics, String[] lines, int x, int y) {
        drawScrollList(graphics, lines, new int[]{x, y, 192, 76}, 8, 3, fontHud);
    }

    private void handleInput() {
        // Keys are ignored while the answer flash runs and while the band is still expanding.
        if (!cardsVisible || bgmPlaying) {
            return;
        }
        // Between questions: fire dismisses the question banner
        if (flashActive && !bgmPlaying) {
            // With the banner showing, only fire (6, 17, 18) or code 19 act. Fire clears
            // flashActive so the cards return.
            if (pendingAction == 6 || pendingAction == 17 || pendingAction == 18) {
                flashActive = false;
            } else if (pendingAction == 19) {
                menuIndex = 15;
                currentScreen = 20;
            }
            return;
        }
        switch (pendingAction) {
            case 3: case 9: case 13: case 14:
                moveCursorHorizontal();
                break;
            case 4:
                // animStep is the first visible question line. This case and case 10 keep it
                // within 0..length-5, so questions of five lines or fewer never scroll.
                if (animStep > 0) animStep--;
                break;
            case 5: case 7: case 15: case 16:
                moveCursorVertical();
                break;
            case 6: case 17: case 18: {
                // Check the chosen answer
                int correctIndex = answers[entryCount];
                // Hiding the cards sends the next paints into paintFlashAndAdvance. flashTick is
                // reset so the first blink phase lasts a full four paints.
                cardsVisible = false;
                frameTimer = 0;
                if (correctIndex == selectedAnswer) {
                    finished = true;
                    flashColors = bonusCardIds;
                    // cursorFrame selects the cursor sprite: 10 after a correct answer, 8 after a
                    // wrong one, and 1 again once the flash ends.
                    cursorFrame = 10;
                    playTrack(4);   // correct-answer sound
                } else {
                    flashColors = wrongFlashColors;
                    playTrack(5);   // wrong-answer sound
                    cursorFrame = 8;
                    finished = false;
                }

                break;
            }
            case 10:
                if (animStep + 5 < answerTexts[entryCount].length) {
                    animStep++;
                }
                break;
            case 19:
                // Code 19 starts a 15-step countdown with currentScreen 20; this is the same in every
                // handler.
                menuIndex = 15;
                currentScreen = 20;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * The vertical key swaps within the pairs {1,2} and {3,4}. Any other value is left unchanged.
     */
    private void moveCursorVertical() 
    {
        if (selectedAnswer == 1) {
            selectedAnswer = 2;
        } else if (selectedAnswer == 2) {
            selectedAnswer = 1;
        } else if (selectedAnswer == 3) {
            selectedAnswer = 4;
        } 
        else if (selectedAnswer == 4) {
            selectedAnswer = 3;
        }
    }

    /**
     * The horizontal key swaps within the pairs {1,3} and {2,4}, so two presses return to the
     * start.
     */
    private void moveCursorHorizontal() {
        if (selectedAnswer == 1) {
            selectedAnswer = 3;
        } else if (selectedAnswer == 3) {
            selectedAnswer = 1;
        }   else if (selectedAnswer == 2) {
            selectedAnswer = 4;
        }   else if (selectedAnswer == 4) {
            selectedAnswer = 2;
        }
    }

    private void drawScrollList(Graphics graphics, String[] items, int[] box, int lineHeight, int lineSpacing, Sprite renderer) {
        int x = box[0];
        int y = box[1];
        int length;
        // At most five rows show. The first row is placed so the block is vertically centred in
        // box[3]. For the 76-high question box with 8+3 spacing: three rows start at y+38-11-4 =
        // y+23, and four rows at y+38-22+1 = y+17.
        int visible = (length = items.length) > 5 ? 5 : length;
        int rowY;
        if (visible % 2 == 1) {
            rowY = y + ((box[3] >> 1) - ((visible - 1) * (lineHeight + lineSpacing) >> 1) - (lineHeight >> 1));
        } else {
            rowY = y + ((box[3] >> 1) - (visible * (lineHeight + lineSpacing) >> 1) + (lineSpacing >> 1));
        }
        for (int row = animStep; row < animStep + visible; row++) {
            // While currentScreen is 13 the rows keep their spacing but no text is drawn.
            if (currentScreen != 13) {
                renderer.drawTextBox(graphics, items[row], x, rowY, box[2], box[3], lineHeight, 17);
            }

            rowY += lineHeight + lineSpacing;
        }
        // Scroll arrows
        if (animStep + 5 < items.length) {
            fontHud.drawAnimFrame(graphics, 1, 0, 112, 86, 0, 0, 0);
        }
        if (animStep > 0) {
            fontHud.drawAnimFrame(graphics, 1, 1, 112, 17, 0, 0, 0);
        }
    }

    private void paintFlashAndAdvance(Graphics graphics)
    {
        // Phases 0..5 alternate the two flash colors: even phases use flashColors[1] and odd
        // phases flashColors[0]. Phase 6 ends the flash.
        if (blinkTick <= 5) {
            int color = flashColors[0];
            if (blinkTick % 2 == 0) color = flashColors[1];
            graphics.setColor(color);
            graphics.fillRect(cardX[selectedAnswer - 1], cardY[selectedAnswer - 1], 106, 46);
        } else {
            selectedAnswer = 1;
            blinkTick = 0;
            cardsVisible = true;
            cursorFrame = 1;
            animStep = 0;
            if (finished) {
                // bidStep counts correct answers. Reaching bidIndex-1 is a win (alertShown true).
                // Running out of questions first is a loss. For example, with bidIndex 5, four
                // correct answers win.
                bidStep++;
                if (bidStep >= bidIndex - 1) {
                    alertShown = true;
                    gameState = 6;
                } else if (entryCount >= bidIndex - 1) {
                    alertShown = false;
                    gameState = 6;
                } else {
                    entryCount++;
                    // Moves to the next question and restarts the band animation from height 0
                    // through the flashActive branch of paintRound.
                    flashActive = true;
                    bgmPlaying = true;
                    bandHalfHeight = 0;
                }
            } else {
                pickCount++;
                // The round is lost on the last question or on the second wrong answer; otherwise
                // play continues with the next question.
                if (entryCount >= bidIndex - 1 || pickCount >= 2) {
                    alertShown = false;
                    gameState = 6;
                } else {
                    entryCount++;
                    flashActive = true;
                    bgmPlaying = true;
                    bandHalfHeight = 0;
                }
            }
            finished = false;
        }
        // The post-increment makes blinkTick advance on every fourth paint: flashTick goes
        // 0,1,2,3, and the test passes at 3. The whole flash therefore lasts about 24 paints.
        if (frameTimer++ > 2) {
            blinkTick++;
            frameTimer = 0;
        }
        animToggle = 0;
    }

    private void paintWinScreen(Graphics graphics) {
        // A null wrappedLines marks the first paint of this screen. The wrap and, for a win, the
        // load of resource "/c" into bannerSprite run once, and flushRecords then releases the
        // loaded blocks.
        if (wrappedLines == null) {
            String text = null;
            if (alertShown) {
                text = titleText;
                clearSprites();
                loadResourceFile("/c");
                bannerSprite = loadFont(0, 0, null);
                flushRecords();
            } else {
                text = loseMessage;
            }
            wrappedLines = font.wrapText(text, 240);
        }
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        if (alertShown) {
            // Confetti dots at random positions
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    graphics.setColor(confettiColors[j]);
                    graphics.fillArc(
                        Math.abs(random.nextInt()) % 240 - 3,
                        Math.abs(random.nextInt()) % 304 - 3,
                        3, 3, 0, 360
                    );
                }
            }
            if (winBlinkTick++ > 10) {
                winBlinkTick = 0;
            }
        }
        drawLines(graphics, wrappedLines, 14, 3, font, false);
        drawFrame(graphics, 36, 38);

        needsRedraw = true;
    }

    private void handleGameOverKey() {
        switch (pendingAction) {
            case 6: case 17: case 18:
                // Clearing the cache makes the next result screen wrap its own text again.
                wrappedLines = null;
                if (alertShown) {
                    // A win moves to gameState 7. A loss returns to gameState 1 with the
                    // background redrawn and all cached renderers dropped.
                    gameState = 7;
                    bannerSprite = null;
                    clearSprites();
                } else {
                    gameState = 1;
                    drawBackground = true;
                    bannerSprite = null;
                    abRenderer = null;
                    dimFont = null;
                    clearSprites();
                }
                break;
            case 19:
                menuIndex = 15;
                currentScreen = 20;
                break;
        }
        needsRedraw = true;
    }

    private void clearSprites() {
        backgroundImage2 = null;
        cardSprites = null;
        cachedLabels = null;
        fontHud = null;
    }

    private void paintLoseScreen(Graphics graphics)
    {
            if (wrappedLines == null) {
            // levelCell is 1-based into rewardTable, so it must be at least 1. The text is wrapped
            // once and reused until cleared.
            String msg = "GAGNEZ " + formatMoney("" + rewardTable[levelCell - 1])
                + "\u00a3 OU PLUS POUR PASSER CET EPISODE ";
            wrappedLines = font.wrapText(msg, 240);
        }
        clearScreen(graphics);
        drawBackgroundSprite(graphics);
        drawLines(graphics, wrappedLines, 14, 3, font, false);
        drawFrame(graphics, 36, 38);
    }

            private void handleRestartKey() {
        switch (pendingAction) {
            case 6: case 17: case 18:
                // setScreen(16) runs with loadProgress at 0, and the value 10 is left in place
                // afterwards.
                loadProgress = 0;
                backgroundImage2 = null;
                cardSprites = null;
                dimFont = null;
                cachedLabels = null;
                fontHud = null;
                setScreen(16);
                loadProgress = 10;
                inGame = false;
                break;
            case 19:
                menuIndex = 15;
                currentScreen = 20;
                break;
        }
        needsRedraw = true;
    }

    private void paintLoadingScreen(Graphics graphics) {
        clearScreen(graphics);
        String text;
        // messages[196] is split at its last '^' into two centred lines at y 105 and 125, and
        // messages 197 and 198 go below at 145 and 165.
        int separatorIndex = (text = messages[196]).lastIndexOf('^');
        String first = text.substring(0, separatorIndex);
        String second = text.substring(separatorIndex + 1);
        int unusedIndex = 0;
        font.drawString(graphics, first, (240 - font.stringWidth(first)) >> 1, 105);
        font.drawString(graphics, second, (240 - font.stringWidth(second)) >> 1, 125);
        font.drawString(graphics, messages[197], (240 - font.stringWidth(messages[197])) >> 1, 145);
        font.drawString(graphics, messages[198], (240 - font.stringWidth(messages[198])) >> 1, 165);
        // After 5000 ms with no key since lastKeyTime, the record store is synced once
        // (cursorDrawn guards repeats) and screen 13 is set with a status message.
        if (System.currentTimeMillis() - lastKeyTime > 5000L) {
            if (!cursorDrawn) {
                cursorDrawn = true;
                syncRecordStore(true);
            }
            setScreen(13);
            GameLogic.showLoading("CHARGEMENT...", 2);
        }
        needsRedraw = true;
    }

    // Packed file: 16-bit entry count, 32-bit offsets, then the data blocks
    public static final void loadResourceFile(String path) {
        try {
            resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
            lastAmount = resourceStream.read() & 255;
            lastAmount += (resourceStream.read() & 255) << 8;
            resourceOffsets = new int[lastAmount];
            for (int i = 0; i < lastAmount; i++) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }
            resourceBlobs = new byte[lastAmount][];
            for (int i = 0; i < lastAmount - 1; i++) {
                int blockLength;
                if ((blockLength = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                    resourceBlobs[i] = new byte[blockLength];
                    resourceStream.readFully(resourceBlobs[i]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception exception) {
        }
    }

    public static final void flushRecords() {
        // Drops the loaded blocks and offsets so their memory can be reclaimed; getResourceData
        // must not be called until the next load.
        resourceOffsets = null;
        resourceBlobs = (byte[][]) null;
        lastAmount = 0;
    }

    public static final byte[] getResourceData(int index) {
        return resourceBlobs[index];
    }

    /**
     * Layout: a little-endian 16-bit count, then for each string a 16-bit length and that many
     * bytes. Each byte becomes the char 0..255. On an exception the partly filled table, or null,
     * is returned.
     */
    public static final String[] readStringTable(String path) {
        String[] table = null;
        int count = 0;
        int index = 0;
        try {
            DataInputStream resourceAsStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] header = new byte[2];
            resourceAsStream.readFully(header);
            int n;
            table = new String[n = readShortLE(header)];
            for (int i = 0; i < n; i++) {
                byte[] lenBytes = new byte[2];
                resourceAsStream.readFully(lenBytes);
                int len;
                byte[] data = new byte[len = readShortAt(lenBytes, 0)];
                resourceAsStream.readFully(data);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(len);
                for (int j = 0; j < len; j++) {
                    buffer.setCharAt(j, (char)(data[j] & 255));
                }
                table[i] = buffer.toString();
            }
            resourceAsStream.close();
        } catch (Exception exception) {
        }
        return table;
    }

    public static final int readShortLE(byte[] bs) {
        // Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660. Masking with 255 stops sign
        // extension of bytes above 127.
        return bs[0] & 255 | (bs[1] & 255) << 8;
    }

    public static final int readShortAt(byte[] bs, int index) {
        return bs[index] & 255 | (bs[index + 1] & 255) << 8;
    }

    private void playTrack(int track) {
        if (!audioEnabled) {
            return;
        }
        // Only one Player exists at a time, so the previous one is stopped before the new track's
        // stream "/"+track is opened.
        stopMusic();
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(track).toString())) != null) {
                // audioFormats[track] selects the content type: 0 for MIDI and 1 for WAV.
                if (audioFormats[track] == 0) {
                    musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
                }
                if (audioFormats[track] == 1) {
                    musicPlayer = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                }
                musicPlayer.addPlayerListener(this);
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }
            }
            if (musicPlayer != null) {
                musicPlayer.start();
                // Recording the track number lets playerUpdate tell which track ended.
                currentAnimation = track;
            }
        } catch (Exception exception) {
            stopMusic();
        }
    }

    private void stopMusic() {
        // State 0 is Player.CLOSED, so a player that is already closed is not stopped again. The
        // reference is dropped even if stop or close throws.
        if (musicPlayer != null && musicPlayer.getState() != 0) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                currentAnimation = -1;
                musicPlayer = null;
            } catch (Exception exception) {
            }
            musicPlayer = null;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // End of media on track 3 sets gameOver; events from other tracks are ignored.
        if (event == "endOfMedia" && currentAnimation == 3) {
            soundMuted = true;
        }
    }
}
