/*
 * Drives a fixed 240 by 300 canvas through a two-phase resource load, an options screen, a main
 * menu with an opening slide animation, and framed text boxes with random hint messages. Loading
 * is spread across frames: updateLoading and then updateAssets each run one numbered step per
 * call, keyed by the post-incremented animTimer, with bonusMultiplier2 holding the percentage that
 * paintProgressBar draws. Later code needs what earlier steps load: the string table, bodyFont,
 * dialogTiles and the menu fonts must exist before loadTextBox, paintPanel and the menu painters
 * run. Most state lives in static fields shared by the painters and the key handlers, and code
 * that changes something sets repaintNeeded to request another frame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Centred text throughout uses x = 120 minus half the string width, and each partial draw restores
 * the full clip with setClip(0, 0, 240, 300) so later drawing is not cut off.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean paused2 = false;
    /**
     * Set true by the key handlers and by the loading and menu painters whenever the picture
     * changes or an animation is still running.
     */
    public static boolean repaintNeeded = true;
    public static boolean muted = false;
    public long lastTickMillis = 0L;
    /**
     * The key code that handleNavigation and handleStateChange switch on; its starting value of -1
     * matches no case in either.
     */
    public static int keyCode = -1;
    public static int keyStateMask = 0;
    public static final int[] closeFrames = { 22, 21, 2 };
    public static final int[] closeDurations = { 2, 2, 2 };
    public static final int[] menuSequence = { 2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2 };
    public static final int[] rowCounts = { 12, 13, 14, 14 };
    public static final int[] colCounts = { 12, 11, 10, 9, 7, 8 };
    public static int lastKey = 0;
    /**
     * Initialised from lastKey while the class loads, so it starts at 0; later writes to lastKey
     * do not change it.
     */
    public static int requestedScreen = lastKey;
    /**
     * Reset to 62 again by the last step of updateAssets.
     */
    public static int frameLimit = 62;
    private static int animTick = 0;
    private static boolean firstFrame2 = true;
    public boolean redrawAll = true;
    public static final int[] palette = {
            -12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058,
            -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889,
            -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315
    };
    public static final int[] paletteDark = {
            -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
            -2351360, -1367806, -3399168
    };
    public boolean blinkReverse = false;
    private static int cameraX = 128;
    private static int cameraY = 0;
    private static int idleTimer = 0;
    public boolean ready = false;
    public int cursorIndex = 0;
    /**
     * Box geometry written by loadTextBox: a box centred on x 120 whose bottom edge always sits at
     * y 71.
     */
    private static int barX = 0;
    private static int barY = 0;
    private static int barWidth = 0;
    private static int barHeight = 0;

    private boolean audioReady = false;

    private boolean rightHeld = false;
    /**
     * Previous index (0 to 2) chosen in the rotating branch of randomHintA, kept so that branch
     * never picks the same hint twice in a row.
     */
    private int lastHintIndexB = 0;

    /**
     * Reused by randomHintB as the previous index (0 to 3) of its rotating hint, so that branch
     * never repeats itself.
     */
    private int blinkTicks = 0;

    private static String[] aboutText;
    public Sprite boardSprite = null;
    private Sprite currentMenu = null;
    private static int bgColorA;
    private static int bgColorB;
    /**
     * Loading progress as a percentage from 0 to 100; paintProgressBar turns it directly into a
     * fill width in pixels.
     */
    private static int bonusMultiplier2;
    /**
     * clipWidth and clipHeight are the centre of the opening slide drawn by paintSlide; flashPhase
     * is its half-width and commandKey its half-height, grown by paintMenu until they reach 120
     * and 104.
     */
    private static int clipWidth;
    private static int clipHeight;
    private static int flashPhase;
    private static int commandKey;
    private static final int[] animTable;
    private static int animIndex;
    /**
     * In paintMenu, true means the full item list is drawn on the next frame instead of only the
     * changed highlight.
     */
    private static boolean animDone;
    /**
     * Call counter for the cursor blink in paintCursor.
     */
    private static int blinkCounter;
    public int lastMenu = 0;
    public int lastIndex = 0;
    public static final int[] levelOrder;
    public static final int[] bonusOrder;
    public boolean autoPlay = true;
    public int[] activeItems;
    public String[] labels;
    private RecordStore recordStore = null;
    private int saveSlot = 0;
    private boolean hasSave = false;
    private int[] board = new int[20];
    public static long elapsedTime;
    public Sprite cursorFont = null;
    public static final int[][] answerTable;
    private static int difficulty;
    public String[] helpLines = new String[1];
    public static final int[] introFrames;
    public static final int[] offsetTable;
    public static int filledRows;
    public boolean bonusReady = false;
    public boolean gameOver2 = false;
    public String[][] questionLines;
    private static int[] animTable2;
    public static String[] messages;
    private static boolean introShown;
    public static int currentScreen;
    public static int pendingAction;
    public static boolean bonusActive;
    public static String[] wrappedLines;
    public static int animTimer;
    public int menuIndex = 0;
    public static Random random;
    /**
     * Number of text lines visible at once in the box from loadTextBox, counted from firstLine.
     */
    public static int gameSpeed;
    public static int firstLine;
    public static Sprite smallFont;
    private boolean canSave = true;
    private boolean cursorShown = false;
    private Sprite bgImage = null;
    private Image logoImage = null;
    private Sprite buttonFont = null;
    private Sprite digitFont = null;
    private Sprite cachedFont = null;
    private Sprite bodyFont = null;
    private Sprite menuFont = null;
    private Sprite label = null;
    private Sprite buttonLayer = null;
    private Sprite backLayer = null;
    private Sprite abSprite = null;
    private Sprite dialogTiles = null;
    private Sprite dialogTilesB = null;
    private Sprite creditFont = null;
    private static Sprite cacheA;
    private static Sprite cacheB;
    public static Sprite moneyFont;
    public static Sprite centFont;
    public static Sprite nineFontC;
    private static int lastTile;
    /**
     * Entries 19 to 23 are read by the hint pickers and isOneLocked.
     */
    public static final boolean[] keysHeld;
    public static final int[] priceTable;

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

        // v7 runs 0 to 4 beside v12, placing rows 27 pixels apart with the third in the middle: y
        // is 86, 113, 140, 167 and 194.
        for (int v7 = 0, v12 = 15; v12 <= 19; v12++, v7++) {
            String string = messages[v12];
            // Entry 16 is the toggle row and shows the current bonusActive setting as an ON or OFF
            // suffix.
            if (v12 == 16) {
                if (bonusActive) {
                    string = string + " ON";
                } else {
                    string = string + " OFF";
                }
            }

            // Centres the text on x 120; for a string 60 pixels wide x is 90.
            int x = - (digitFont.stringWidth(string) >> 1) + 120;
            int y = 150 - (2 - v7) * 27 - 10;

            if (menuIndex != v12)
                cachedFont.drawString(g2, string, x, y);
            else
                digitFont.drawString(g2, string, x, y);
        }

        int v14 = 34;
        int v15 = 40;

        drawSoftKeyLabels(g2, v14, v15);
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
     * in currentScreen and leave through changeScreen(9) instead of switching directly.
     */
    private void activateSelection() {
        switch (menuIndex) {
            case 15:
                redrawAll = true;

                if (bonusReady) {
                    currentScreen = 8;
                    changeScreen(9);
                    break;
                }
                // Returning to the saved screen sets firstFrame2 unless lastKey is 2, then
                // restores requestedScreen.
                if (lastKey != 2) {
                    firstFrame2 = true;
                }
                setScreen(requestedScreen);
                break;
            // Flips the toggle; switching it off also calls stopMusic.
            case 16:
                bonusActive = !bonusActive;
                if (!bonusActive) {
                    stopMusic();
                }
                if (bonusReady) {
                    changeScreen(9);
                }
                break;
            case 17:
                redrawAll = true;

                menuIndex = 0;
                currentScreen = 22;
                if (bonusReady) {
                    changeScreen(9);
                }
                break;
            case 18:
                if (bonusReady) {
                    currentScreen = 21;
                    changeScreen(9);
                    break;
                }
                // Not a screen change by itself: the pendingAction check after the switch sees 7
                // and calls changeScreen(9).
                this.pendingAction = 7;
                break;
            case 19:
                currentScreen = 15;
                if (bonusReady) {
                    changeScreen(9);
                }
                break;
            default:
                break;
        }
        // Runs after every row, so a pendingAction above 1 left from earlier also leads to
        // changeScreen(9) here.
        if (pendingAction > 1) {
            changeScreen(9);
        }
    }



    /**
     * Shows messages[21] centred at y 143 on a black screen with the 41 and 42 soft key labels.
     */
    private void paintMessage(Graphics g2) {
        drawBlackBackground(g2);
        String v1 = messages[21];
        int v2_1 = 120 - (smallFont.stringWidth(v1) >> 1);
        smallFont.drawString(g2, v1, v2_1, 143);
        drawSoftKeyLabels(g2, 41, 42);
    }

    /**
     * Key code 18 resets the session: selection restored from lastMenu, cursorIndex set to -10,
     * state 19, bonus and game-over flags cleared, difficulty back to 1, then clearState. Key code
     * 19 goes to screen 20 when bonusReady is set and otherwise queues pendingAction 6.
     */
    private void handleStateChange() {
        if (this.keyCode == 18) {
            this.lastKey = -1;
            this.pendingAction = 0;
            this.menuIndex = this.lastMenu;
            this.cursorIndex = -10;
            this.setState(19);
            this.bonusReady = false;
            this.gameOver2 = false;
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

        // Starts the box at its first line and resets animTick and firstFrame2 for the new text.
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
        firstFrame2 = true;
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
        int v10_2 = dialogTiles.frameWidth(0);
        int v12_2 = dialogTiles.frameHeight(1);
        // Side tiles begin below the top edge tile.
        int v1 = y + dialogTiles.frameHeight(0);
        int v8_1 = dialogTiles.frameWidth(1);
        g2.setClip(0, 0, 240, 300);
        // Narrowing the clip by 6 pixels at each end keeps the edge tiles off the corner areas.
        g2.setClip(x + 6, y, w - 12, h);

        // top edge
        for (int v9 = x; v9 < x + w; v9 += v10_2) {
            dialogTiles.drawFrame(g2, 0, 0, v9, y, 0, 0, 0);
        }

        g2.setClip(0, 0, 240, 300);
        // Side tiles repeat until h pixels past their start, and the clip stops 6 pixels above the
        // bottom so the last tile does not run into the bottom edge.
        int v11_1 = v1 + h;
        g2.setClip(x, y, w, h - 6);

        // side edges with white fill between them
        while (v1 < v11_1) {
            dialogTiles.drawFrame(g2, 0, 1, x, v1, 0, 0, 0);
            g2.setColor(-1);
            // The white fill runs from the inner edge of the left tile to x + w, where the right
            // side tile is then drawn.
            g2.fillRect(x + v8_1, v1, w - v8_1, v12_2);
            dialogTiles.drawFrame(g2, 0, 1, x + w, v1, 1, 0, 0);
            v1 += v12_2;
        }

        // corners
        g2.setClip(0, 0, 240, 300);
        g2.setClip(x, y, w, h);
        dialogTiles.drawFrame(g2, 0, 2, x, y, 0, 0, 0);
        dialogTiles.drawFrame(g2, 0, 2, x + w, y, 1, 0, 0);
        dialogTiles.drawFrame(g2, 0, 2, x, y + h, 2, 0, 0);
        dialogTiles.drawFrame(g2, 0, 2, x + w, y + h, 3, 0, 0);
        g2.setClip(0, 0, 240, 300);
        g2.setClip(x + 6, y, w - 12, h);

        // bottom edge
        for (int v9 = x; v9 < x + w; v9 += v10_2) {
            dialogTiles.drawFrame(g2, 0, 0, v9, y + h, 2, 0, 0);
        }

        g2.setClip(0, 0, 240, 300);

        // Adds a dialogTilesB frame 2 pixels above the bottom edge: fifth argument 0 at x 94 when
        // pendingAction is 0, 5 or 8, fifth argument 1 at x 84 when it is 10, and nothing for
        // other values.
        if (pendingAction != 0 && pendingAction != 5 && pendingAction != 8) {
            if (pendingAction == 10) {
                dialogTilesB.drawFrame(g2, 0, 0, 84, y + h - 2, 1, 0, 0);
            }
            return;
        }
        dialogTilesB.drawFrame(g2, 0, 0, 94, y + h - 2, 0, 0, 0);
    }

    /**
     * Draws gameSpeed lines starting at firstLine, each centred on x 120 and 15 pixels below the
     * last, the first 6 pixels under the box top. Indexes past the end of the array are skipped,
     * so a short array draws fewer lines instead of throwing.
     */
    private void paintTextLines(Graphics g2, String[] strings, int x, int y, int b, int c) {
        int y_1 = y + 6;

        for (int v2_1 = firstLine; v2_1 < firstLine + gameSpeed; ++v2_1) {
            if (v2_1 < strings.length) {
                int v4 = - (bodyFont.stringWidth(strings[v2_1]) >> 1) + 120;
                bodyFont.drawString(g2, strings[v2_1], v4, y_1);
                y_1 += 15;
            }
        }
    }

    /**
     * Picks a hint string from messages by game state; each Math.abs(nextInt() % n) form gives 0
     * to n-1 because the remainder is always smaller than n in magnitude. audioReady alone gives
     * 91 to 95, rightHeld alone gives 96 to 99.
     */
    private String randomHintA() {
        int v0;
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
                    v0 = Math.abs(this.random.nextInt()) % 3;
                }
                while (v0 == this.lastHintIndexB);

                // Example: with 1 stored, only 0 or 2 leave the loop, giving messages 110 or 112.
                this.lastHintIndexB = v0;
                return this.messages[110 + this.lastHintIndexB];
            } else {
                return this.messages[107 + Math.abs(this.random.nextInt() % 3)];
            }
        } else {
            return this.messages[104 + Math.abs(this.random.nextInt() % 3)];
        }
    }

    /**
     * With no save: getLevel() + 1 equal to 2 gives 129 to 131, a false keysHeld[23] gives 135 to
     * 137, a level of 5 with exactly one of keysHeld[19] to [21] false gives 132 to 134, and
     * anything else rotates through 138 to 141 without repeating. With a save, the
     * keysHeld[23]/lastTile agreement test from randomHintA chooses 127 to 128 or 124 to 126.
     */
    private String randomHintB() {
        if (!this.hasSave) {
            int v0;
            // v0 holds getLevel() + 1 for the later test against 5, then is reused for the random
            // index.
            if ((v0 = this.getLevel() + 1) == 2) {
                return this.messages[129 + Math.abs(this.random.nextInt() % 3)];
            } else if (!this.keysHeld[23]) {
                return this.messages[135 + Math.abs(this.random.nextInt() % 3)];
            } else if (v0 == 5 && this.isOneLocked()) {
                return this.messages[132 + Math.abs(this.random.nextInt() % 3)];
            } else {
                // pick a hint different from the previous one
                do {
                    v0 = Math.abs(this.random.nextInt()) % 4;
                }
                while (v0 == this.blinkTicks);

                // Example: with blinkTicks at 3, the loop accepts 0, 1 or 2, giving messages 138
                // to 140.
                this.blinkTicks = v0;
                return this.messages[138 + this.blinkTicks];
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
        int v0 = 0;
        for (int v1 = 19; v1 < 22; ++v1) {
            if (!this.keysHeld[v1]) {
                ++v0;
            }
        }

        if (v0 == 1)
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
            this.bgImage.drawAnimation(g2, 0, 120, 150, 0, 0, 0);
        }

        try {
            switch (this.animTimer++) {
                case 1:
                    this.bonusMultiplier2 = 10;

                    // messages serves as scratch space: entries 1 to 33 of the first file and 1 to
                    // 37 of the second, index 0 skipped in both, go into aboutText, 70 lines in
                    // all, before messages is loaded with the main string table.
                    Vector vec = new Vector();
                    messages = this.loadStringArray("/aboutmaster_1.str");

                    int v5;
                    for (v5 = 1; v5 < 34; ++v5) {
                        vec.addElement(messages[v5]);
                    }

                    messages = this.loadStringArray("/aboutport_1.str");
                    for (int v5_1 = 1; v5_1 < 38; ++v5_1) {
                        vec.addElement(messages[v5_1]);
                    }

                    this.aboutText = new String[vec.size()];
                    vec.copyInto(this.aboutText);
                    this.helpLines = this.loadStringArray("/introminigame_1.str");
                    this.messages = this.loadStringArray("/strings_1.str");
                    GameEngine.initialize();
                    break;
                case 2:
                    this.bonusMultiplier2 = 20;
                    this.persistState(false);
                    accessRecords(false);
                    this.logoImage = this.loadImageResource("/endemol.png");
                    break;
                case 3:
                    this.bonusMultiplier2 = 35;
                    loadResources();
                    this.canSave = GameEngine.canSave;
                    break;
                case 4:
                    this.bonusMultiplier2 = 50;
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
                    this.bonusMultiplier2 = 65;
                    this.loadPackedResource("/igms");
                    this.digitFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    this.unloadPackedResource();
                    break;
                case 6:
                    this.bonusMultiplier2 = 75;
                    this.loadPackedResource("/ab");
                    this.abSprite = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 7:
                    this.bonusMultiplier2 = 75;
                    this.loadPackedResource("/igp");
                    this.cursorFont = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 8:
                    this.bonusMultiplier2 = 100;
                    this.loadPackedResource("/ep");
                    this.boardSprite = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 9:
                    this.bonusMultiplier2 = 100;
                    this.loadPackedResource("/sf");
                    this.moneyFont = this.loadFont(0, 0, "£0123456789,P.");
                    this.centFont = this.loadFont(1, 0, "£0123456789,P.");
                    this.nineFontC = this.loadFont(2, 0, "£0123456789,P.");
                    this.unloadPackedResource();
                    break;
                case 10:
                    this.bonusMultiplier2 = 100;
                    // Last step: drops bgImage and switches to state 3.
                    this.bgImage = null;
                    this.setState(3);
                    break;
                default:
                    break;
            }
        } catch (Exception var2) {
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
            this.smallFont.drawAligned(g2, "£" + priceTable[this.animTimer * 2 + 3], 0, 259, 240, 0, 14, 3);
        else
            this.smallFont.drawAligned(g2, "£" + priceTable[3], 0, 259, 240, 0, 14, 3);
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
                    this.bonusMultiplier2 = 30;
                    this.loadPackedResource("/b");
                    cacheA = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 3:
                    this.bonusMultiplier2 = 40;
                    this.loadPackedResource("/cb");
                    cacheB = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 4:
                    this.bonusMultiplier2 = 50;
                    this.loadPackedResource("/pt");
                    this.menuFont = this.loadFont(0, 0, "£0123456789,P.");
                    this.creditFont = this.loadFont(1, 0, null);
                    this.label = this.loadFont(2, 0, "£0123456789,P.");
                    this.unloadPackedResource();
                    // label is switched to fixed-width drawing after loading.
                    this.label.fixedWidth = true;
                    break;
                case 5:
                    this.bonusMultiplier2 = 70;
                    this.loadPackedResource("/d");
                    this.dialogTiles = this.loadFont(0, 0, null);
                    this.dialogTilesB = this.loadFont(1, 0, null);
                    this.unloadPackedResource();
                    break;
                case 6:
                    this.bonusMultiplier2 = 90;
                    // This image is loaded only if logoImage was left null by the first phase.
                    if (this.logoImage == null) {
                        this.logoImage = this.loadImageResource("/paytablebg.png");
                    }

                    this.loadPackedResource("/na");
                    this.buttonFont = this.loadFont(0, 0, null);
                    this.unloadPackedResource();
                    break;
                case 7:
                    this.bonusMultiplier2 = 100;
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
                    this.bonusMultiplier2 = 100;
                    this.pendingAction = -1;
                    frameLimit = 62;
                    cameraY = 0;
                    this.setScreen(0);
                    cameraX = 128;
                    this.setState(9);
                    this.loadTextBox(62, "", 206, -1);
                    this.animTimer = 0;
                    lastTickMillis = System.currentTimeMillis();
                    break;

                default:
                    break;
            }
        } catch (Exception var2) {

        }
        drawSoftKeyLabels(g2, 40, 40);
        this.repaintNeeded = true;

    }

    /**
     * The outline spans x 69 to 170; the fill starts at x 70 and is bonusMultiplier2 pixels wide,
     * so 35 percent fills 35 pixels and 100 percent fills the whole 100-pixel interior.
     */
    public static final void paintProgressBar(Graphics g) {
        g.setClip(0, 0, 240, 300);
        g.setColor(bgColorA);
        g.drawRoundRect(69, 274, 101, 3, 2, 2);
        g.setColor(bgColorB);
        g.fillRect(70, 275, 100 * bonusMultiplier2 / 100, 2);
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
        } catch (Exception var5) {
            return null;
        }
    }

    /**
     * Draws the black background and animation 1 of abSprite centred at (120, 150); the menu
     * painters call it under a narrowed clip to erase just that area.
     */
    private void paintBackground(Graphics g2) {
        this.drawBlackBackground(g2);
        this.abSprite.currentAnimation = 1;
        this.abSprite.drawAnimation(g2, 1, 120, 150, 0, 0, 0);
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
    private void paintMenu(Graphics g2, Sprite f3) {
        this.activeItems = this.canSave ? levelOrder : bonusOrder;
        this.loadButtonFont();
        int v4 = 0;
        int v5 = 0;
        int v6 = 0;
        int v7 = 0;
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
            for (; v4 < this.activeItems.length && this.commandKey == 104; ++v4) {
                String var14 = "";
                if (this.activeItems[v4] != 3) {
                    var14 = this.getItemLabel(this.activeItems[v4]);
                    v6 = this.smallFont.stringWidth(var14);
                } else {
                    v6 = 124;
                }

                // Subtraction binds before the shift, so this is (240 - v6) / 2; the 124-pixel
                // item starts at x 58.
                v5 = 240 - v6 >> 1;
                v7 = this.getItemY(v4);
                // animIndex bounces between 0 and animTable.length - 1, reversing through
                // blinkReverse at each end.
                if (this.menuIndex == v4) {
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

                    this.drawArrowPair(g2, 0, v5, v7, v6, 1);
                }

                if (this.activeItems[v4] != 3) {
                    this.smallFont.drawString(g2, var14, v5, v7);
                } else {
                    // Item 3 is drawn as cursorFont frame 1 at x 120, plus the blinking cursor
                    // from paintCursor at the same y while cursorShown is false and saving is
                    // possible.
                    if (!this.cursorShown && this.canSave) {
                        this.paintCursor(g2, v7);
                    }

                    this.cursorFont.drawFrame(g2, 0, 1, 120, v7, 0, 0, 0);
                }
            }
        } else {
            String var8 = null;
            if (this.activeItems[this.menuIndex] != 3) {
                String var11 = this.getItemLabel(this.activeItems[this.menuIndex]);
                v6 = this.smallFont.stringWidth(var11);
            } else {
                v6 = 124;
            }

            this.drawArrowPair(g2, 0, 240 - v6 >> 1, this.getItemY(this.menuIndex), v6, 1);
            // When the highlight has moved, the old row's arrows are redrawn with a final argument
            // of 0 instead of 1, and lastIndex catches up.
            if (this.lastIndex != this.menuIndex) {
                if (this.activeItems[this.lastIndex] != 3) {
                    String var9 = this.getItemLabel(this.activeItems[this.lastIndex]);
                    v6 = this.smallFont.stringWidth(var9);
                } else {
                    v6 = 124;
                }

                this.drawArrowPair(g2, 0, 240 - v6 >> 1, this.getItemY(this.lastIndex), v6, 0);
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
            if (bonusActive) {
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
        char v_1 = 0;
        g2.setClip(16, v, 27, 17);
        this.paintBackground(g2);
        // blink: visible for 8 ticks, hidden until the counter passes 16
        if (blinkCounter++ < 8) {
            this.cursorFont.drawFrame(g2, 0, 0, 120, v, 0, 0, 0);
        } else if (blinkCounter > 16) {
            blinkCounter = 0;
        }

        g2.setClip(0, 0, 240, 300);
    }
}
