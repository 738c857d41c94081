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
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas of the MIDlet that represents the executing of the game loop, and handles the general application workflow.
 *
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean paused2 = false;
    // Have changes been made to the state that should be shown on the screen?
    public static boolean repaintNeeded = true;
    public static boolean muted = false;
    /**
     * Set to the current time when the board sprites are loaded, when the board is fully redrawn
     * and when board music starts.
     */
    public long lastTickMillis = 0L;
    // Last translated key action, -1 when none
    public static int keyCode = -1;

    /******************************************************************************************
     *                                  MENU ATTRIBUTES
     ******************************************************************************************/

    public static int menuIndex2 = 0;
    public static final int[] bonusIds = {2, 21, 22};
    public static final int[] menuSequence = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] durationTable = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] nodFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] digitWidths = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] rowCounts = {12, 13, 14, 14};
    public static final int[] colCounts = {12, 11, 10, 9, 7, 8};
    public static final int[] finishDurations = {5, 3, 2, 3, 2, 2};

    /**
     * Despite the name, setScreen stores the pendingAction being left here, so it holds the
     * previous game sub-phase rather than a key.
     */
    public static int lastKey = 0;
    /**
     * setScreen records every requested phase here except 6, so it keeps the phase that was active
     * before phase 6 was entered.
     */
    public static int requestedScreen = lastKey;
    /**
     * Intro progress: enterAbout steps it from 62 through 66, one text per step, and 67 marks the
     * intro as finished; drawIdleScreen also checks it to pick the button frame.
     */
    public static int frameLimit = 62;
    private static int animTick = 0;
    private int idleTicks2 = 0;
    /**
     * When set and no full redraw is pending, paintGameScreen draws the message box once and then
     * clears the flag; the board's first frame clears it too.
     */
    private static boolean firstFrame2 = true;
    public static final String[] playerNames = {"ALPHA", "BRAVO", "CHARLIE", "DELTA",
        "ECHO", "FOXTROT", "GOLF", "HOTEL", "INDIA", "JULIETT", "KILO", "LIMA",
        "MIKE", "NOVEMBER", "OSCAR"};
    /**
     * Name-roll state for drawNames: whether a new random index is due, which name is shown, and
     * how many have been rolled so far.
     */
    public boolean pickNewName = true;
    public int nameIndex = 0;
    public int nameRollCount = 0;
    /**
     * Pixel width of playerName in digitFont; at 164 or more, drawNames falls back to smallFont.
     */
    public int nameWidth = 0;
    /**
     * Set by setScreen so the next paint of the new phase draws everything; painters clear it once
     * they have done so.
     */
    public boolean redrawAll = true;
    /**
     * One-shot flag that lets drawGameBoard start the board music; drawTitleSlide sets it again
     * once its slide has finished.
     */
    public boolean firstFrame3 = true;
    private static final int[] levelThresholds = {10, 20, 30, 40, 50, 60, 70, 90};
    private int bonusStep = 1;

    public static final int[] palette = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954, -9597245, -9071164, -9071164
            , -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
    public static final int[] paletteDark = {-16368765,
        -16233562
        , -16099394, -15767585, -16356105, -7269119, -6023424,
        -3924992, -2351360, -1367806, -3399168};

    /**
     * drawIdleScreen counts frames here to start music on its second frame; setScreen(0) and
     * resetGame3 reset it.
     */
    private static int cameraY = 0;
    private static int roundTimer = 0;
    private static int idleTimer = 0;
    private int hitCount = 0;

    /******************************************************************************************
     *                                  ATTRIBUTES
     ******************************************************************************************/

    public static final int[] colorPalette = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
        -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932};
    /**
     * While true, phase 10 of the game screen skips updateProgress.
     */
    public boolean busy2 = false;
    public boolean ready = false;
    public int cursorIndex = 0;

    /**
     * Rectangle of the message box that paintGameScreen overlays once on the first frame of a
     * phase.
     */
    private static int barX = 0, barY = 0, barWidth = 0, barHeight = 0;
    private int lastHintIndexB = 0;
    private static int colorA;
    private static int colorB;
    public static final int[] optionKeys;
    /**
     * drawPaytable reuses this as the y coordinate of the side-column strips it draws.
     */
    public static int maxChars;
    /**
     * Frame-section indices for the paytable side columns; hintIndex walks through them and wraps
     * at the end.
     */
    public static final int[] colStarts;
    public static int hintIndex;
    public static int animOffset;
    public int cursorX3 = 0;
    public int creditCount = 0;
    public static int score;
    public int cursorX = 0;
    public int cursorY = 0;
    public boolean gameOver = false;
    public int storedX = 0;
    public int storedY = 0;
    private RecordStore recordStore = null;
    private int saveSlot = 0;
    private boolean hasSave = false;
    /**
     * Default name shown on the name screen and put into the congratulation text.
     */
    private String playerName = "XXX";
    public static int cents;
    public static final int[] effectFrames;
    public static final int[] effectDelays;
    public static final int[] effectSteps;
    // Draws the value of the current cell in the top left corner
    public boolean showCellValue = false;
    public int centerY = 150;
    public int idleTicks = 0;
    /**
     * Text table read by index; for example, 74 is the board hint and 70 to 73 are congratulation
     * lines that contain "%S".
     */
    public static String[] messages;
    /**
     * Compared with track numbers 1 and 2 before calling playMusic, so a track that is already
     * playing is not started again.
     */
    public int currentTrack = -1;
    /**
     * Timestamp that screens 0, 2 and 4 measure against in tickTimers; screens 2 and 4 reset it
     * when they move on.
     */
    public static long lastKeyTime;
    /**
     * While positive, onKey drops every key.
     */
    private static int inputLock;
    public static int currentScreen;
    public static int pendingAction;
    /**
     * Chosen on screen 5 with action 18 (on) or 19 (off); while it is set, entering game phase 6
     * calls startBonusMode.
     */
    public static boolean bonusActive;
    /**
     * Wrapped lines of the current message; null means no message box is drawn.
     */
    public static String[] wrappedLines;
    /**
     * Frame counter that many phases share; each user resets it to 0 when it starts or finishes
     * its own countdown.
     */
    public static int animTimer;
    public int menuIndex = 0;
    public static Random random;
    public static int gameSpeed;
    public static int firstLine;
    public static SpriteSheet smallFont;

    /**
     * Loaded lazily: drawGameBoard calls loadResources whenever this is null.
     */
    private SpriteSheet boardLayer = null;
    /**
     * Holds the logo and later the paytable background; it is set to null whenever the screen
     * moves on.
     */
    private Image logoImage = null;
    private SpriteSheet buttonFont = null;
    private SpriteSheet digitFont = null;
    private SpriteSheet bodyFont = null;
    private SpriteSheet digitFont2 = null;
    private SpriteSheet buttonLayer = null;
    private SpriteSheet backLayer = null;
    private SpriteSheet bigFont = null;
    /**
     * Cell sprites: frames 2 to 25 are the plain cell faces, 26 to 49 the highlighted faces, and
     * 50 onward the overlay frames that drawWinAnimation steps through.
     */
    private static SpriteSheet cellSprites;

    /**
     * Board sub-state read by drawGameBoard: 1 means the first board frame after resetGame3, which
     * becomes 2 once the soft keys are drawn, and 3 selects drawWinAnimation2.
     */
    private int difficulty2 = 1;

    /**
     * While true, the board paints the sliding status lines through drawTitleSlide; the slide
     * clears it when the lines reach the centre.
     */
    private static boolean hasRecords;
    /**
     * Gates the stepping of the win overlay; drawWinAnimation clears it for a pause at the end of
     * each cycle and sets it again afterwards.
     */
    private static boolean hasOptions;

    /******************************************************************************************
     *                                  APPLET METHODS
     ******************************************************************************************/

    private static boolean busy;
    /**
     * Offset of the win overlay frame from 50, advanced by drawWinAnimation.
     */
    private static int clearCount;
    /**
     * Value -1 makes the status bar show the wrapped hint box instead of the two status lines.
     */
    private static int lastTile;
    private static int lastRow;
    private static int levelNumber;
    private static final int[] stageTimes;
    private static int currentStageTime;
    /**
     * The two status lines drawn at y 246 and 263, either centred or sliding in through line1X and
     * line2X.
     */
    private static String prefsName;
    private static String prefsKey;
    private int line1X = 0;
    private int line1Width = 0;
    private int line2X = 0;
    private int line2Width = 0;

    /**
     * Per-cell flags indexed by cell number minus one, cleared for all 24 cells by shuffleIndexes;
     * a set keysDown entry keeps that cell off the board drawing.
     */
    public static final boolean[] keysDown;
    public static final boolean[] keysHeld;
    /**
     * Random permutation of 0 to 23 that gives each cell slot its kind; the kind indexes
     * priceTable.
     */
    public static final int[] cellKinds2;
    /**
     * Pixel x of each cell, indexed by cell number minus one and filled by layoutSymbols; cellTops
     * holds the matching y.
     */
    public static final int[] cellOrders;
    public static final int[] cellTops;
    /**
     * Per-row offset code that layoutSymbols turns into a horizontal shift.
     */
    public static final int[] animOrder;
    /**
     * Rows of 1-based cell numbers; rows may differ in length, so the code always takes a row's
     * own length.
     */
    public static final int[][] board2;
    public static final int[] priceTable;
    public static final int boardCount;
    public static int bonusScore;
    /**
     * Pixel width of the longest row at 47 pixels per cell; for example, 5 cells give 235.
     */
    private static int bestDist;
    // Current cell
    private static int curRow;
    private static int curCol2;
    /**
     * Cell that drawAnimatedCell repaints inside its clip.
     */
    private static int animRow;
    private static int animCol;
    private static int hintX;
    private static int hintY;
    /**
     * resetGame3 sets it to 1; keyPressed treats mode 7 specially.
     */
    private static byte gameMode;
    public static int bestScore;
    public static int bestBet;
    public static int maxPayout;
    public int bonusCount = 0;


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
            handleNameKey();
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
            toggleCursor();
        } else if (currentScreen == 13) {
            // The selection is computed again on every tick from the current action and is 0 when
            // no relevant key is pending; a digit and a direction action share one option, for
            // example action 3 (key '2') and action 13 both give 1.
            menuIndex2 = 0;
            switch (keyCode) {
                case 3:
                case 13:
                    menuIndex2 = 1;
                    break;
                case 5:
                case 15:
                    menuIndex2 = 3;
                    break;
                case 6:
                case 17:
                case 18:
                    menuIndex2 = 5;
                    break;
                case 7:
                case 16:
                    menuIndex2 = 4;
                    break;
                case 9:
                case 14:
                    menuIndex2 = 2;
                    break;
                case 19:
                    menuIndex2 = 6;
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
                bonusActive = true;
                changeScreen(6);
            } else if (keyCode == 19) {
                bonusActive = false;
                changeScreen(6);
            }
            // These two colours are set on every tick of screen 5, whether or not a key was
            // handled.
            colorA = -65536;
            colorB = -30929;

        } else if (currentScreen == 15) {
            activateSelection();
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
            commitLetter();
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
                drawOfferScreen(graphics);
                break;
            case 4:
                drawChoiceScreen(graphics);
                break;
            case 5:
                drawRevealScreen(graphics);
                break;
            case 6:
                drawInfoScreen(graphics);
                break;
            case 7:
                drawHelpScreen(graphics);
                break;
            case 8:
                drawResultScreen(graphics);
                break;
            case 10:
                drawInputScreen(graphics);
                break;
            default:
                break;
        }
        if (firstFrame2 && !redrawAll) {
            if (wrappedLines != null) {
                drawMessageBox(graphics, barX, barY, barWidth, barHeight);
            }
            firstFrame2 = false;
        }
    }

    /**
     * Switches the game screen to the given phase.
     */
    private void setScreen(int screen) {
        // Besides switching the phase, this resets the timeout and idle timer, forces a full
        // redraw and drops any pending action. pendingAction is copied into lastKey before it is
        // overwritten, and startBonusMode runs only after the new phase is stored.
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
        if (bonusActive && pendingAction == 6) {
            startBonusMode();
        }
        if (pendingAction == 2) {
            bigFont = null;
            digitFont2 = null;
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
            showResult();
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
            if (!busy2) {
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
            drawBackdrop2(graphics);
            if (frameLimit == 63 && animTick >= 2 * gameSpeed || frameLimit > 63 && frameLimit < 67) {
                buttonLayer.drawFrame(graphics, bonusIds[bonusIds.length - 1], 120, 140, 0, 0, 0);
            } else {
                buttonLayer.drawFrame(graphics, 0, 120, 140, 0, 0, 0);
            }
            drawSoftKeyLabels(graphics, 38, 37);
            redrawAll = false;
        }
        drawTickedBlock(graphics);
        drawBlink(graphics);
        if (currentTrack != 1) {
            if (hitCount++ == 1) {
                playMusic(1);
            }
        }
    }

    private void drawPage(Graphics graphics) {
        if (pendingAction == 0) {
            drawBackdrop2(graphics);
        } else {
            drawLoadingScreen(graphics);
        }
    }

    private void drawBackdrop2(Graphics graphics) {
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
        if (idleTicks2++ > 50) {
            idleTicks2 = 0;
            buttonLayer.drawFrameSection(graphics, 15, 1, 120, 140, 0, 0, 0);
        } else if (idleTicks2 >= 50) {
            buttonLayer.drawFrameSection(graphics, 15, 0, 120, 140, 0, 0, 0);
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
            gameOver = false;
            setScreen(1);
            animTimer = 0;
        }
        repaintNeeded = true;
    }

    /**
     * Resets the game state and starts the board phase.
     */
    private void resetGame3() {
        // Starts a new round: it resets the level, stage time, cursor and counters, enters phase 2
        // and picks a random cell. It then sets the hint box from message 74 wrapped to 214 pixels
        // and puts difficulty2 back to 1, so drawGameBoard takes its first-frame path. Music track
        // 2 starts only if the phase is still 2 after those calls.
        hitCount = 0;
        gameMode = 1;
        maxPayout = 0;
        hasSave = false;
        levelNumber = 1;
        currentStageTime = stageTimes[0];
        curRow = 0;
        curCol2 = 0;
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
        difficulty2 = 1;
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
            resetGame3();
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
            resetGame3();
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
                digitFont.drawStringInRect(graphics, playerNames[nameIndex], 0, 0, 240, 300, 14, 3);
                if (animTimer++ > 1) {
                    nameRollCount++;
                    pickNewName = true;
                }
            } else {
                if (nameWidth < 164) {
                    digitFont.drawStringInRect(graphics, playerName, 0, 0, 240, 300, 14, 3);
                } else {
                    smallFont.drawStringInRect(graphics, playerName, 0, 0, 240, 300, 14, 3);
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
                    buttonLayer.loaded = false;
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
            buttonFont.drawFrameSection(graphics, 0, colStarts[hintIndex], 0, maxChars, 0, 0, 0);
            buttonFont.drawFrameSection(graphics, 0, colStarts[hintIndex], 240, maxChars, 1, 0, 0);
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
        final int toBeReplacedLenght = toBeReplaced.length();
        final int toReplaceByLenght = toReplacedBy.length();
        int searchIndex = 0;
        int findIndex = -1;
        String ret = desc;
        while ((findIndex = ret.indexOf(toBeReplaced, searchIndex)) >= 0) {
            ret = ret.substring(0, findIndex) + toReplacedBy + ret.substring(findIndex + toBeReplacedLenght);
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
            if (board2[row].length > maximum) {
                maximum = board2[row].length;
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
        cellKinds2[0] = value;
        keysDown[0] = false;
        keysHeld[0] = false;
        found++;
        boolean done = false;
        while (!done) {
            boolean unique = true;
            value = Math.abs(random.nextInt() % 24);
            for (int index = 0; index < found; index++) {
                if (cellKinds2[index] == value) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                cellKinds2[found] = value;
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
            for (int col = board2[row].length - 1; col >= 0; col--) {
                cellOrders[board2[row][col] - 1] = 6 + lineOffset + col * 47;
                cellTops[board2[row][col] - 1] = 24 + row * 43;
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
     * With difficulty2 at 1 only the whole board is drawn, after which difficulty2 moves to 2 when
     * no status slide is running. Sub-state 3 repaints everything once and then only the second
     * animation. Otherwise the full board is drawn once, then on every frame the animated cell and
     * the win overlay. Music track 2 starts the first time firstFrame3 allows it.
     */
    private void drawGameBoard(Graphics graphics) {
        if (boardLayer == null) {
            loadResources();
            lastTickMillis = System.currentTimeMillis();
        }
        if (difficulty2 == 1) {
            firstFrame2 = false;
            if (!hasRecords) {
                drawSoftKeyLabels(graphics, 38, 39);
                difficulty2 = 2;
            }
            setTimeoutTicks(3);
            drawBoardState(graphics);
            repaintNeeded = true;
            return;
        }
        if (difficulty2 == 3) {
            if (redrawAll) {
                drawBoardState(graphics);
                redrawAll = false;
            } else {
                drawWinAnimation2(graphics);
            }
            repaintNeeded = true;
            return;
        }
        if (redrawAll) {
            drawBoardState(graphics);
            redrawAll = false;
        }
        drawAnimatedCell(graphics);
        if (difficulty2 != 3) {
            drawWinAnimation(graphics);
        } else {
            drawWinAnimation2(graphics);
        }
        if (currentTrack != 2 && firstFrame3) {
            firstFrame3 = false;
            playMusic(2);
            lastTickMillis = System.currentTimeMillis();
        }
        // Shows the price of the current cell's kind in a black box in the top left corner.
        if (showCellValue) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(16777215);
            graphics.drawString("" + priceTable[cellKinds2[board2[curRow][curCol2] - 1]], 0, 0, 0);
        }
        repaintNeeded = true;
    }

    /**
     * The clip is a 50 by 48 box starting 5 pixels left of and 6 above the cell's position, so
     * only that cell's background, logo and face are repainted; the full 240 by 300 clip is
     * restored afterwards.
     */
    private void drawAnimatedCell(Graphics graphics) {
        graphics.setClip(cellOrders[board2[animRow][animCol] - 1] - 2 - 3, cellTops[board2[animRow][animCol] - 1] - 2 - 4, 50, 48);
        drawBlackBackground(graphics);
        drawLogo(graphics);
        if (!busy && !keysDown[board2[animRow][animCol] - 1]) {
            cellSprites.drawFrame(graphics, 2 + board2[animRow][animCol] - 1, cellOrders[board2[animRow][animCol] - 1], cellTops[board2[animRow][animCol] - 1], 0, 0, 0);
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
                if (!keysDown[slot] && slot != board2[curRow][curCol2] - 1) {
                    cellSprites.drawFrame(graphics, 2 + slot, cellOrders[slot], cellTops[slot], 0, 0, 0);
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
                smallFont.drawString(graphics, prefsName, 240 - line1Width >> 1, 246);
                smallFont.drawString(graphics, prefsKey, 240 - line2Width >> 1, 263);
            } else {
                // The box sits at the bottom and grows upward with the line count; for example, 2
                // lines give a height of 39 at y 243.
                paintFramedList(graphics, wrappedLines, 13, 300 - wrappedLines.length * 15 - 9 - 14 - 3 - 1, 214, wrappedLines.length * 15 + 9);
            }
        }
        if (hasRecords) {
            drawTitleSlide(graphics);
            cellSprites.drawFrame(graphics, 2 + (board2[curRow][curCol2] - 1), cellOrders[board2[curRow][curCol2] - 1], cellTops[board2[curRow][curCol2] - 1], 0, 0, 0);
            return;
        }
        if (!busy) {
            drawWinAnimation(graphics);
            return;
        }
        drawWinAnimation2(graphics);
    }

    /**
     * Slides the two status lines in from opposite sides until they are centred.
     */
    private void drawTitleSlide(Graphics graphics) {
        // Line one moves right and line two moves left by 8 pixels per frame. Once line one
        // reaches or passes its centred x, both are snapped to centre, the slide ends and
        // firstFrame3 is set so the board music can start.
        smallFont.drawString(graphics, prefsName, line1X, 246);
        smallFont.drawString(graphics, prefsKey, line2X, 263);
        if (line1X < 240 - line1Width >> 1) {
            line1X += 8;
            line2X -= 8;
        } else {
            hasRecords = false;
            firstFrame3 = true;
        }
        if (line1X > 240 - line1Width >> 1 || !hasRecords) {
            line1X = 240 - line1Width >> 1;
            line2X = 240 - line2Width >> 1;
            hasRecords = false;
            firstFrame3 = true;
        }
    }

    //////////////////////////////////////////////////////////////ANIMATION
    ////////////////////////////////////////////////////////////

    private void drawWinAnimation(Graphics graphics) {
        // The current cell is drawn highlighted with overlay frame 50 + clearCount on top. While
        // hasOptions is set, the overlay advances every second call until frame 56 has been shown.
        // It then rests on frame 50 for about a dozen calls before the cycle restarts. animTimer
        // is the shared counter, so this phase owns it while the animation runs.
        cellSprites.drawFrame(graphics, 26 + (board2[curRow][curCol2] - 1), cellOrders[board2[curRow][curCol2] - 1], cellTops[board2[curRow][curCol2] - 1], 0, 0, 0);
        cellSprites.drawFrame(graphics, 50 + clearCount, cellOrders[board2[curRow][curCol2] - 1], cellTops[board2[curRow][curCol2] - 1], 0, 0, 0);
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

}
