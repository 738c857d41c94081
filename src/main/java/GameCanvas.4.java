/*
 * Drives a canvas screen flow as a state machine keyed on the byte gameMode. paintScreen draws the
 * current mode, updateTimers advances its per-tick counters, and handleKey routes the stored
 * keyCode; each of the three can switch gameMode to move the flow on. Nearly all state is static
 * and shared across modes, so counters such as animTimer, animTick, cameraX, cameraY, firstLine
 * and gameSpeed carry a different meaning per mode and are reset on each transition. Text advances
 * through wrappedLines gameSpeed lines at a time, mode 7 reveals the amount in bestBet character
 * by character, and modes 8 and 10 offer a blinking two-box choice selected by musicOn. Sprites
 * for later screens are loaded lazily between loadPackedResource and unloadPackedResource and
 * dropped by nulling their fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean paused2 = false;
    /**
     * Raised by every step that changes the picture; no method shown here lowers it.
     */
    public static boolean repaintNeeded = true;
    public static boolean muted = false;
    public long lastTickMillis = 0L;
    /**
     * The code that handleKey and the two menu handlers dispatch on; -1 matches none of the codes
     * they test (5, 6, 7 and 15 to 19).
     */
    public static int keyCode = -1;
    public static int menuIndex2 = 0;
    public static final int[] blinkDurations = {1, 1, 10};
    public static final int[] closeFrames = {22, 21, 2};
    public static final int[] menuSequence = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    /**
     * Only the last entry, 12, is drawn here: mode 5 paints it and records nodFrames.length - 1
     * (10) in cameraY as its done marker.
     */
    public static final int[] nodFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] rowCounts = {12, 13, 14, 14};
    public static final int[] colCounts = {12, 11, 10, 9, 7, 8};
    private static int animTick = 0;
    private static boolean firstFrame2 = true;
    public static final String[] playerNames = {"PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID", "PHILIPPE", "PASCAL", "JEROME", "FLORENCE", "ALEXANDRA", "AMADOU", "CHRISTOPHE", "FRED"};
    public boolean needsRedraw = true;
    /**
     * Only entries 12 and 23 are read here, alternating as the flash colours of the right-hand box
     * while an answer is pending in mode 8.
     */
    public static final int[] palette = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058,
            -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889,
            -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
    /**
     * Indices 0 to 4 and 5 to 9 are picked by bannerIndex - 1 and bannerIndex + 4, so with
     * bannerIndex held in 1..5 by cycleBlink both stay in range; 1 and 7 fill the unselected box
     * and 10 the mode-8 panel.
     */
    public static final int[] paletteDark = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
            -2351360, -1367806, -3399168};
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
    public static boolean musicOn = true;
    /**
     * Either 0 or 1; added to frame numbers so the highlighted box alternates between two images,
     * toggled by blinkCursor or blinkSelector.
     */
    public static int cursorFrame = 0;
    /**
     * Used as a step marker, not a position, in the code shown: transitions store 1, 8, 16 or 64,
     * mode 3 reacts to 64 and mode 4 to 1.
     */
    private static int cameraX = 128;
    /**
     * Zero means the partial redraw of the current mode is still due; mode 5 stores 10 once it has
     * drawn its final frame.
     */
    private static int cameraY = 0;
    private static int stepCounter = 0;
    private static int idleTimer = 0;
    private int hitCount = 0;
    public boolean busy2 = false;
    public boolean ready = false;
    private static int barX = 0;
    private static int barY = 0;
    private static int barWidth = 0;
    private static int barHeight = 0;
    private boolean audioReady = false;
    private boolean rightHeld = false;
    private Sprite currentMenu = null;
    private static boolean animDone;
    public int creditCount = 0;
    public int itemHeight = 0;
    public int letterCount = 0;
    public int cursorIndex = 0;
    public int cursorX = 0;
    public int lastDigit = -1;
    private RecordStore recordStore = null;
    private int saveSlot = 0;
    private boolean hasSave = false;
    public static int cents;
    public static final int[] colorTable;
    public static final int[] introFrames;
    public static final int[] offsetTable;
    public static int filledRows;
    public static String[] messages;
    public int currentPose = -1;
    /**
     * Lines of the current text, paged by firstLine and gameSpeed; modes 1, 2, 5 and 8 read its
     * length without a null check, so it must be filled whenever they run.
     */
    public static String[] wrappedLines;
    /**
     * Tick counter shared by every mode; transitions zero it, and setting it to 21 makes the next
     * animTimer++ > 20 test pass at once.
     */
    public static int animTimer;
    public static Random random;
    /**
     * How many wrapped lines one page shows; mode 9 also waits for animTick to reach it before
     * timing out.
     */
    public static int gameSpeed;
    /**
     * Index of the first wrapped line on the current page.
     */
    public static int firstLine;
    public static Sprite smallFont;
    private Sprite bodyFont = null;
    private Sprite menuFont = null;
    private Sprite digitFont2 = null;
    private Sprite buttonLayer = null;
    private Sprite abSprite = null;
    private Sprite bigFont = null;
    private static Sprite cacheA;
    private int difficulty2 = 1;
    private static boolean hasRecords;
    private static boolean busy;
    private static boolean hasAnimation;
    private static int clearCount;
    private static int lastTile;
    private static int lastRow;
    private static int levelNumber;
    private static int currentStageTime;
    private static String prefsName;
    private static String prefsKey;
    private int comboTimer = 0;
    private int comboLevel = 0;
    private int multiplierLevel = 0;
    private int multiplierTimer = 0;
    public static final int[] cellKinds2;
    public static final int[] priceTable;
    private static int emptyIndex;
    /**
     * Flash step of the pending answer in mode 8: steps 0 to 5 flash, step 6 moves to mode 9;
     * checkMenuChoice resets it.
     */
    private static int fallSpeed;
    /**
     * Phase of mode 7: 0 waits, 1 shows the first character, 2 reveals one more roughly every 30
     * ticks, 3 waits once more and then opens mode 8.
     */
    private static int hintX;
    /**
     * Index of the last character of the mode-7 amount, written by the paint and read by the
     * reveal timer.
     */
    private static int hintY;
    private static byte pendingAction2;
    /**
     * Current screen: 1 and 2 page text, 3 leads through showBonus to 5, 5 counts down to 4, 4
     * goes to 7 or 10, 7 reveals the amount and opens 8, 8 and 10 are two-box choices, and 9 times
     * out into restartOrExit.
     */
    private static byte gameMode;
    /**
     * Amount in pence: below 100 it is shown as pence, otherwise as whole pounds from bestBet /
     * 100.
     */
    public static int bestBet;
    public static boolean hasSaveGame;
    /**
     * Index of the last revealed character of the mode-7 amount; kept no larger than hintY so the
     * paint loop's charAt stays inside the string.
     */
    public int bonusCount = 0;
    private int bonusIndex = 0;

    /**
     * Paints one frame: lazily loads the backdrop sprite, repaints the full backdrop when
     * needsRedraw is set, draws the layer for the current mode, and finishes with drawBlink on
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

        if (this.needsRedraw) {
            this.drawBackdrop(graphics);
            cacheA.drawFrame(graphics, 26 + (lastRow - 1), 182, 234, 0, 0, 0);
            // Mode 8 leaves needsRedraw set because its own branch below tests the flag to draw
            // its panel and clears it there.
            if (gameMode != 8) {
                this.needsRedraw = false;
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
                firstFrame2 = false;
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
                    firstFrame2 = true;
                }

                drawPhase(graphics);
            } else if (gameMode == 4) {
                firstFrame2 = false;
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
                    this.needsRedraw = true;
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
                    if (hintY == 0 || firstFrame2) {
                        firstFrame2 = false;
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
                if (this.needsRedraw) {
                    GameCanvas.setTimeoutTicks(3);
                    int colorIndex = 0;
                    graphics.setColor(paletteDark[10]);
                    graphics.fillRect(7, 15, 209, 52);
                    this.bigFont.drawFrame(graphics, 0, 7, 15, 0, 0, 0);
                    // Pence below 100 show as, for example, "50P"; larger amounts show as pounds,
                    // so 2500 becomes "£25" before grouping; the text is right-aligned to x 215.
                    String amountText = formatGroupedNumber(bestBet < 100 ? bestBet + "P" : "£" + bestBet / 100);
                    this.digitFont2.drawString(graphics, amountText, 215 - this.digitFont2.stringWidth(amountText), 34);
                    this.bigFont.drawFrame(graphics, 7, 93, 178, 0, 0, 0);
                    this.bigFont.drawFrame(graphics, 14, 105, 150, 0, 0, 0);
                    drawSoftKeyLabels(graphics, 38, 39);
                    firstFrame2 = false;
                    this.needsRedraw = false;
                }

                drawSoftKeys(graphics);
                bannerIndex = cycleBlink(bannerIndex);
                if (musicOn) {
                    graphics.setColor(paletteDark[1]);
                    graphics.fillRect(6, 146, 88, 25);
                    // The highlighted box uses paletteDark[bannerIndex + 4], so it pulses through
                    // entries 5 to 9 as cycleBlink moves bannerIndex.
                    graphics.setColor(paletteDark[bannerIndex + 5 - 1]);
                    graphics.fillRect(144, 146, 88, 25);
                    if (answerPending) {
                        // The flash alternates entry 12 on even steps and 23 on odd steps; on the
                        // step after 5 the screen switches to mode 9 with a random hint text.
                        if (fallSpeed <= 5) {
                            int colorIndex = 23;
                            if (fallSpeed % 2 == 0) {
                                colorIndex = 12;
                            }

                            graphics.setColor(palette[colorIndex]);
                            graphics.fillRect(144, 146, 88, 25);
                        } else {
                            gameMode = 9;
                            animTimer = 0;
                            this.needsRedraw = true;
                            loadTextBox(-1, this.randomHintB(), 204, -1);
                        }

                        // fallSpeed advances every seventh frame: animTimer counts 0 to 6, and the
                        // test passes when it was 6.
                        if (animTimer++ > 5) {
                            fallSpeed++;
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
                if (musicOn) {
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
        int unusedIndex = 0;
        drawBlackBackground(graphics);
        // Backdrop variant 1 is used for modes 3 and above except 9; modes 1, 2 and 9 use variant
        // 0.
        if (gameMode >= 3 && gameMode != 9) {
            this.abSprite.variant = 1;
        } else {
            this.abSprite.variant = 0;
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
        fallSpeed = 0;
        this.answerPending = false;

        int remaining;
        // When countUnsolved returns exactly 1 (remaining 2), the flow goes back to the intro with
        // a fresh redraw; any other count starts the next level.
        if ((remaining = this.countUnsolved() + 1) == 2) {
            this.currentMenu = null;
            this.needsRedraw = true;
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
        stepCounter = 0;
        animTick = 0;
        idleTimer = 0;
        gameMode = 10;
        this.needsRedraw = true;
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
            firstFrame2 = true;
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

            firstFrame2 = true;
        } else {
            this.needsRedraw = true;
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
        this.difficulty2 = 1;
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
        musicOn = true;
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
        stepCounter = 0;
        animTick = 0;
        animTimer = 0;
        setScreen(10);
        this.busy2 = true;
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
                this.needsRedraw = true;
                // Opens mode 8: its sprites are loaded from "/bo" only now, and the reveal
                // counters are cleared for the next visit.
                loadPackedResource("/bo");
                this.bigFont = this.loadFont(0, 0, null);
                this.digitFont2 = this.loadFont(1, 0, "£0123456789,P.");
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
                this.needsRedraw = true;
                this.enterIntro();
                cameraX = 8;
                repaintNeeded = true;
            }
        } else if (gameMode == 3) {
            if (keyCode == 6) {
                this.showBonus();
                cameraX = 64;
                this.needsRedraw = true;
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
                this.needsRedraw = true;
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
        // With a stored save the screen is switched through setScreen(10); otherwise
        // checkMenuChoice decides between the intro and the next level.
        if (this.hasSave) {
            this.currentMenu = null;
            animTimer = 0;
            animTick = 0;
            stepCounter = 0;
            setScreen(10);
            this.busy2 = true;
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
                firstFrame2 = true;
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
            musicOn = !musicOn;
        } else if (keyCode == 19) {
            animTimer = 0;
            setScreen(4);
            this.difficulty2 = 2;
            pendingAction2 = 1;
        } else if (keyCode == 18) {
            this.enterResult();
        } else if (keyCode == 17 || keyCode == 6) {
            // With the right box selected the answer flash starts and animTick is set to twice the
            // line count; with the left one, bestBet is kept in saveSlot and the mode-9 hint is
            // shown.
            if (musicOn) {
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
                this.hasSave = true;
                this.bonusIndex = 0;
                animTimer = 0;
                gameMode = 1;
                this.bigFont = null;
                busy = true;
                gameMode = 9;
                animTimer = 0;
                this.needsRedraw = true;
                loadTextBox(-1, this.randomHintB(), 204, -1);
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
            musicOn = !musicOn;
        } else if (keyCode == 19) {
            animTimer = 0;
            this.difficulty2 = 2;
            setScreen(4);
            pendingAction2 = 1;
            this.needsRedraw = true;
            firstFrame2 = true;
        } else if (keyCode == 18) {
            this.enterResult();
        } else if (keyCode == 17 || keyCode == 6) {
            // The left box first records cellKinds2[emptyIndex] as lastTile and emptyIndex + 1 as
            // lastRow, which selects backdrop frame 26 + lastRow - 1; the right box keeps the
            // previous values, and resetGame then reads lastTile to fill saveSlot.
            if (!musicOn) {
                lastTile = cellKinds2[emptyIndex];
                lastRow = emptyIndex + 1;
                this.resetGame();
            } else {
                this.resetGame();
            }
        }

    }
}
