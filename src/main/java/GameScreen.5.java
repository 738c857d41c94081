/*
 * Runs a game canvas's timed sprite animations and its end-of-round result screen. drawPhase reads
 * the fadeLevel bit mask and, for each set bit, draws one clipped sprite sequence and steps it
 * through a paired frame and duration table; when a sequence ends, its advance method rewrites
 * fadeLevel to hand off to the next. All sequences share the static counters cursorPos,
 * blinkCounter, countdown2, flashCounter and animTimer. renderFrame builds a 240x304 off-screen
 * image in stages keyed by idleTicks, sets bidAccepted by comparing bonusTimer with a payouts
 * entry, and overlays confetti, blinking prompts and a wrapped message panel. drawResultPanel
 * raises pendingEvents on each call, and checkSkip reads it to leave for the menu through
 * returnToMenu2 and clearResources.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    public static boolean paused = false;
    public static String eventLog = ":";
    public static boolean needsRedraw = true;
    public static boolean paused2 = false;
    public long startTime = 0L;
    public static int sessionTimer = -1;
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
     * Indexed by countdown2; index 3 is reached only when advanceSpinner pins it after the last
     * cycle.
     */
    public static final int[] spinnerFrames = {12, 13, 14, 14};
    public static final int[] finaleFrames = {12, 11, 10, 9, 7, 8};
    public static final int[] finaleDurations = {5, 3, 2, 3, 2, 2};
    public static int animTick2 = 0;
    /**
     * advanceSpinner compares this with 63 to decide whether the intro phase follows the spinner.
     */
    public static int stage = 62;
    /**
     * Counts completed three-frame spinner cycles; advanceSpinner stops advancing once it reaches
     * difficulty.
     */
    private static int animTimer = 0;
    private static boolean firstDraw = true;
    public static final String[] playerNames = {"PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID",
            "PHILIPPE", "PASCAL", "JEROME", "FLORENCE", "ALEXANDRA", "AMADOU", "CHRISTOPHE", "FRED"};
    public boolean drawBackground = true;
    private static final int[] progressSteps = {10, 20, 30, 40, 50, 60, 70, 90};
    public static final int[] gradientColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
            -2351360, -1367806, -3399168};
    // Bit set of the animation phases drawn by drawPhase.
    private static int fadeLevel = 128;
    /**
     * Shared index into the current phase's frame and duration tables, so any table-driven phases
     * active together step the same index.
     */
    private static int cursorPos = 0;
    /**
     * Spinner frame index from 0 to 3; it also selects the sub-frame passed to drawSubFrame.
     */
    private static int countdown2 = 0;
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
     * 1 of cachedFontC.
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
    public Image backgroundImage = null;
    public Graphics backGraphics = null;
    public boolean assetsDirty = false;
    public static int spriteOffset = 0;
    public static int bufferSize = 4;
    private static int extraCounter = 0;
    private boolean lowTrackPlayed = false;
    private boolean exitPending = false;
    private TextRenderer fontLarge = null;
    public static final int[] sequenceTable;
    private static final int[] lookupTable;
    public int savedItem = 0;
    public int storedValue = 0;
    public int extraValue = 0;
    public static String playerName;
    public static final char[][] asciiTable;
    private boolean gameStarted = false;
    private boolean spareFlag = false;
    private int[] gridCells = new int[20];
    private int stepCounter = 0;
    public static int buyCount;
    public static final int[] priceTable;
    public String[] textBuffer = new String[1];
    public static final int[] costTable;
    public int lastSplitCount = 0;
    public int streakMultiplier = 0;
    public int baseBet = 1;
    public int multiplier = 1;
    public int maxConcurrent = 152;
    public int poolSize = 0;
    public int poolBonus = 0;
    private static int[] flashColors;
    public static int lastValue;
    public static String[] messages;
    public int currentAnimation = -1;
    public static int prevScreen;
    public static boolean audioEnabled;
    public static String[] wrappedLines;
    public static int flashCounter;
    public int selectedItem = 0;
    public static Random gen;
    /**
     * Reused two ways: as the spinner cycle target in advanceSpinner and as the wrapped line count
     * that sizes the message panel.
     */
    public static int difficulty;
    public static int bonusCount;
    public static TextRenderer font;
    private Image backgroundImage3 = null;
    private TextRenderer selectedFont = null;
    private TextRenderer menuFont = null;
    private TextRenderer wrapFont = null;
    private TextRenderer amountFont = null;
    private TextRenderer borderCorner = null;
    private TextRenderer bodyFont = null;
    private TextRenderer dialogFont = null;
    private TextRenderer backgroundSprite = null;
    private TextRenderer chipSprite = null;
    private TextRenderer helpBackground = null;
    private TextRenderer iconSprite = null;
    private TextRenderer panelSprite = null;
    private TextRenderer titleSprite = null;
    private TextRenderer extraSprite = null;
    private static TextRenderer bSprite;
    private static TextRenderer cachedFontB;
    private static TextRenderer cachedFontC;
    private int comboStep = 1;
    private static boolean autoFire;
    private static boolean secondPhase;
    /**
     * Its sign picks the unit: above 0 compares and prints in pounds, otherwise in pence; Math.abs
     * of it indexes payouts.
     */
    private static int bidSlot;
    private static int lastDirY;
    public static final int[] cellIds;
    /**
     * Holds 1-based ids, so each read subtracts 1 before indexing cellIds.
     */
    public static final int[][] cellMap;
    public static final int[] payouts;
    private static int currentRow;
    private static int currentCol;
    private static int lastRow;
    private static int lastCol;
    private static int chosenIndex;
    private static byte roundPhase;
    /**
     * Amount in pence: values below 100 print with a P suffix, the rest as pounds after dividing
     * by 100.
     */
    public static int bonusTimer;
    public static int bestWinnings;
    public static boolean firstGame;
    public int charIndex = 0;
    /**
     * Step counter of the result panel animation; it is the cachedFontB frame index, 10 triggers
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
            this.drawStageBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, introFrames[cursorPos], 120, 150, 0, 0, 0);
            this.advanceIntro();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 4) != 0) {
            graphics.setClip(50, 124, 150, 130);
            this.drawStageBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, countdownFrames[cursorPos], 120, 150, 0, 0, 0);
            this.advanceCountdown();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 0x20) != 0) {
            // The bonus scene is repainted only on the first call of each frame, but advanceBonus
            // still runs on every call so the timing keeps going.
            if (blinkCounter == 0) {
                graphics.setClip(56, 130, 180, 130);
                this.drawStageBackground(graphics);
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
            this.backgroundSprite.drawSubFrame(graphics, 19, countdown2, 120, 150, 0, 0, 0);
            this.advanceSpinner();
            graphics.setClip(0, 0, 240, 304);
        }
        // Once advanceSpinner pins countdown2 at 3, this keeps drawing frame 14 without changing.
        if ((fadeLevel & 0x40) != 0) {
            graphics.setClip(106, 109, 42, 43);
            this.backgroundSprite.drawFrame(graphics, spinnerFrames[countdown2], 120, 150, 0, 0, 0);
            this.advanceSpinner();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 8) != 0) {
            graphics.setClip(0, 96, 124, 188);
            this.drawStageBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, slideFrames[cursorPos], 120, 150, 0, 0, 0);
            // When the slide ends, advanceSlide sets fadeLevel to 64, so the 0x10 test below is
            // false and the 0x40 spinner draws from the next call.
            this.advanceSlide();
            graphics.setClip(0, 0, 240, 304);
        }
        if ((fadeLevel & 0x10) != 0) {
            graphics.setClip(0, 96, 124, 188);
            this.drawStageBackground(graphics);
            this.backgroundSprite.drawFrame(graphics, finaleFrames[cursorPos], 120, 150, 0, 0, 0);
            this.advanceFinale();
            graphics.setClip(0, 0, 240, 304);
        }
    }

    private void advanceSpinner() {
        // flashCounter advances countdown2 when its old value passes 5, so each frame lasts 7
        // calls and one three-frame cycle takes 21. With difficulty 2, the spinner stops after 2
        // cycles, about 42 calls.
        if (animTimer < difficulty) {
            if (flashCounter++ > 5) {
                ++countdown2;
                flashCounter = 0;
            }
            if (countdown2 > 2) {
                ++animTimer;
                countdown2 = 0;
                // Only in stage 63 does the end of the spinner switch on the intro phase;
                // fadeLevel is ORed, so bit 1 stays set as well.
                if (stage == 63 && animTimer >= difficulty) {
                    fadeLevel |= 2;
                }
                // Pins the spinner on index 3 so spinnerFrames shows its final frame from then on.
                if (animTimer >= difficulty) {
                    countdown2 = 3;
                }
            }
        }
        needsRedraw = true;
    }

    private void advanceIntro() {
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
                countdown2 = 0;
                flashCounter = 0;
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
                countdown2 = 0;
                flashCounter = 0;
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
            this.helpBackground.drawFrame(graphics, 0, 120, 152, 0, 0, 0);
            this.backgroundSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
            this.backgroundSprite.drawFrame(graphics, 20, 120, 150, 0, 0, 0);
            bSprite.drawFrame(graphics, 26 + (lastDirY - 1), 182, 236, 0, 0, 0);
            GameScreen.drawFrameBorder(graphics, 38, 37);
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
        if (!this.fontLarge.active && flashCounter++ > 10) {
            this.resetGame();
            animTimer = 0;
            this.fontLarge.active = false;
        }
    }

    private void handleStateTimeout() {
        // sessionTimer code 18 starts play, while codes 19, 6 and 17 reset the game.
        if (sessionTimer == 18) {
            this.beginPlay();
        } else if (sessionTimer == 19 || sessionTimer == 6 || sessionTimer == 17) {
            this.resetGame();
            this.fontLarge.active = false;
        }
    }

    private void resetGame() {
        // In the first phase the round just resets to screen 2. In the second phase bonusTimer is
        // recomputed after resetRound, and difficulty 2 with animTimer 0 sets the spinner up for
        // two cycles.
        if (!secondPhase) {
            this.setScreen2(2);
            this.resetRound();
            this.comboStep = 1;
        } else {
            this.showRemaining();
            flashCounter = 0;
            chosenIndex = -1;
            this.setScreen2(4);
            this.resetRound();
            bonusTimer = this.computePayout();
            roundPhase = 2;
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
        if (flashCounter++ > 20 && this.idleTicks < 3) {
            flashCounter = 0;
            ++this.idleTicks;
        }
        // cachedFontC being null marks the first frame: the off-screen buffer and fonts are built
        // here. clearResources nulls it, so they are rebuilt after a return to the menu. Each font
        // is built between loadResourceFile and flushRecords.
        if (cachedFontC == null) {
            this.backgroundImage = Image.createImage(240, 304);
            this.backGraphics = this.backgroundImage.getGraphics();
            loadResourceFile("/c");
            cachedFontC = this.loadFont(0, 0, null);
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
            // gameStarted reverses the test: after the game has started, n must reach the payout;
            // before that, the payout must reach n. A rejection clears drawBackground, which skips
            // the slide-in of the exit sequence.
            if (this.gameStarted) {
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
                this.drawBackdrop(this.backGraphics);
                String string = messages[this.gameStarted ? 147 : 144];
                // Minus binds tighter than the shift, so x = (240 - width) / 2; a 100-pixel string
                // starts at 70.
                font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 6);
                String string2 = messages[this.gameStarted ? 148 : 145];
                font.drawString(this.backGraphics, string2, 240 - font.stringWidth(string2) >> 1, 23);
                // For example, bonusTimer 150000 gives "£1500", which formatMoney turns into "£1
                // 500".
                String string3 = this.formatMoney(bonusTimer < 100 ? bonusTimer + "P" : "\u00a3" + bonusTimer / 100);
                this.dialogFont.drawString(this.backGraphics, string3, 240 - this.dialogFont.stringWidth(string3) >> 1, 40);
            } else if (this.idleTicks == 1) {
                String string = messages[150];
                font.drawString(this.backGraphics, string, 240 - font.stringWidth(string) >> 1, 152);
                String string4 = messages[151];
                font.drawString(this.backGraphics, string4, 240 - font.stringWidth(string4) >> 1, 169);
                if (this.assetsDirty) {
                    this.assetsDirty = false;
                    this.submitScore();
                    this.finishSubmit();
                }
            } else if (this.idleTicks == 2) {
                // Stage 2 repaints only the middle band, y 77 to 227, so the title lines drawn in
                // stage 0 remain.
                this.backGraphics.setClip(0, 77, 240, 150);
                this.clearScreen(this.backGraphics);
                this.drawBackdrop(this.backGraphics);
                this.backGraphics.setClip(0, 0, 240, 304);
                if (this.gameStarted) {
                    String string = bestWinnings < 100 ? bestWinnings + "P" : "\u00a3" + bestWinnings / 100;
                    font.drawString(this.backGraphics, this.formatMoney(string), 240 - font.stringWidth(string) >> 1, 271);
                    String string5 = messages[152];
                    font.drawString(this.backGraphics, string5, 240 - font.stringWidth(string5) >> 1, 255);
                }
                this.drawResultPanel(this.backGraphics);
                flashCounter = 21;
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
                            this.backGraphics.fillArc(Math.abs(gen.nextInt()) % 240 - 3, Math.abs(gen.nextInt()) % 304 - 3, 3, 3, 0, 360);
                        }
                    }
                    this.drawResultPanel(this.backGraphics);
                }
                if (!autoFire) {
                    if (this.bidAccepted) {
                        // Alternates cachedFontC frames 0 and 1 in step with the bufferPos prompt
                        // blink; a rejected bid shows frame 2 and starts track 11 once.
                        if (bufferPos < 5) {
                            cachedFontC.drawFrame(this.backGraphics, 0, 120, 231, 0, 0, 0);
                        } else {
                            cachedFontC.drawFrame(this.backGraphics, 1, 120, 231, 0, 0, 0);
                        }
                    } else {
                        if (this.currentAnimation != 11) {
                            this.playTrack(11);
                        }
                        cachedFontC.drawFrame(this.backGraphics, 2, 120, 232, 0, 0, 0);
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
                        if (flashCounter++ > 1) {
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
                            this.backgroundSprite.drawSubFrame(this.backGraphics, 28, countdown2, 0, 136, 0, 0, 0);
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
                            if (!this.gameStarted) {
                                wrappedLines = this.wrapFont.wrapText(messages[187], 204);
                            } else {
                                String string6 = bonusTimer < 100 ? this.formatMoney("" + bonusTimer) + "P" : this.formatMoney("" + bonusTimer / 100) + "\u00a3";
                                wrappedLines = this.wrapFont.wrapText(messages[188] + " " + string6, 204);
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
            this.prepareExit();
            this.returnToMenu2();
        }
    }

    private void returnToMenu2() {
        animTick2 = -1;
        // Restores the menu selection saved before the game, then frees resources and requests a
        // garbage collection before loading the menu fonts again.
        this.selectedItem = this.savedItem;
        this.clearResources();
        System.gc();
        this.loadFonts();
        this.setScreen(11);
        sessionTimer = -1;
        needsRedraw = true;
    }

    private void clearResources() {
        this.menuFont = null;
        this.backgroundImage3 = null;
        this.chipSprite = null;
        this.backgroundImage = null;
        this.titleSprite = null;
        this.fontLarge = null;
        this.idleTicks = 0;
        this.exitRequested = false;
        this.baselineOffset = -65;
        flashCounter = 0;
        secondPhase = false;
        spriteOffset = 0;
        this.charIndex = 0;
        firstGame = false;
        autoFire = false;
        this.chipSprite = null;
        bSprite = null;
        // Nulling cachedFontC makes the next renderFrame rebuild the buffer and fonts;
        // baselineOffset and lineSpacing go back to their starting values.
        cachedFontC = null;
        cachedFontB = null;
        this.amountFont = null;
        this.titleSprite = null;
        this.dialogFont = null;
        this.panelSprite = null;
        this.borderCorner = null;
        this.iconSprite = null;
        this.extraSprite = null;
        this.bodyFont = null;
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
        cachedFontB.drawFrame(graphics, this.pendingEvents, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        if (prevScreen == 9) {
            // The frame is 16 + spriteOffset + id - 1; spriteOffset 24 with lastDirY 2 gives frame
            // 41.
            cachedFontB.drawFrame(graphics, spriteOffset + 16 + lastDirY - 1, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        } else {
            cachedFontB.drawFrame(graphics, spriteOffset + 16 + cellMap[currentRow][currentCol] - 1, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        }
        if (this.pendingEvents == 10) {
            String string = this.currentBidText();
            int n = 121 - (this.bodyFont.stringWidth(string) >> 1) - 6;
            int n2 = 119 + this.lineSpacing;
            if (prevScreen != 9) {
                this.drawPlayerIcon(graphics, cellIds[cellMap[currentRow][currentCol] - 1], 0);
            } else {
                this.drawPlayerIcon(graphics, bidSlot, 0);
            }
            this.bodyFont.drawString(graphics, string, 0 + n + 1, -8 + n2);
            // The amount is drawn once shifted one pixel right, then again at its normal position
            // limited to a 5-pixel band.
            graphics.setClip(0, -8 + n2, 240, 5);
            this.bodyFont.drawString(graphics, string, 0 + n, -8 + n2);
            graphics.setClip(0, 0, 240, 304);
        } else if (this.pendingEvents > 10) {
            String string = this.currentBidText();
            if (prevScreen != 9) {
                this.drawPlayerIcon(graphics, cellIds[cellMap[currentRow][currentCol] - 1], 1);
            } else {
                this.drawPlayerIcon(graphics, bidSlot, 1);
            }
            int n = 121 - (this.bodyFont.stringWidth(string) >> 1) + bufferSize;
            int n3 = 113 + this.lineSpacing;
            this.bodyFont.drawString(graphics, string, 0 + n, -8 + n3 - 3 + 1);
        }
        if (this.pendingEvents < 11) {
            // The test is true whenever flashCounter is not negative, so pendingEvents rises on
            // each call up to 11 and spriteOffset stops at 72 after three steps.
            if (flashCounter++ >= 0) {
                flashCounter = 0;
                ++this.pendingEvents;
                if (spriteOffset < 72) {
                    spriteOffset += 24;
                }
            }
        } else if (prevScreen == 9) {
            if (flashCounter++ > 1) {
                autoFire = false;
            }
        } else if (flashCounter++ > 14) {
            if (prevScreen == 2) {
                this.pendingEvents = 0;
                spriteOffset = 0;
                autoFire = false;
                this.startRound();
            }
        } else if (flashCounter++ > 1 && prevScreen != 9) {
            if (cellIds[cellMap[lastRow][lastCol] - 1] < 12) {
                if (this.currentAnimation != 4) {
                    this.playTrack(4);
                    this.lowTrackPlayed = true;
                }
            } else if (this.currentAnimation != 5) {
                this.playTrack(5);
                this.exitPending = true;
            }
        }
    }

    private String formatBid(int n, int n2) {
        String string = "" + payouts[cellIds[cellMap[n][n2] - 1]];
        // An id below 1 prints in pence with a P suffix; otherwise the payout prints in pounds
        // with a £ prefix.
        string = cellIds[cellMap[n][n2] - 1] < 1 ? string + "P" : "\u00a3" + string;
        return this.formatMoney(string);
    }

    private String currentBidText() {
        String text;
        if (prevScreen != 9) {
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

    private void drawPlayerIcon(Graphics graphics, int n, int n2) {
        // Ids below 12 use frame pair 14/15 and the rest use 12/13; n2 of 0 or 1 picks the frame
        // within the pair.
        if (n < 12) {
            cachedFontB.drawFrame(graphics, 14 + n2, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
        } else {
            cachedFontB.drawFrame(graphics, 12 + n2, 101 + bufferSize, 137 + this.lineSpacing, 0, 0, 0);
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
        this.drawBackdrop(graphics);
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
            int n2 = 120 - (this.selectedFont.stringWidth(string) >> 1);
            // Rows sit 27 pixels apart around the middle item: row 0 at y 88, row 2 at 142 and row
            // 4 at 196.
            int n3 = 152 - (2 - n) * 27 - 10;
            if (this.selectedItem != i) {
                this.menuFont.drawString(graphics, string, n2, n3);
            } else {
                this.selectedFont.drawString(graphics, string, n2, n3);
            }
            ++n;
        }
        GameScreen.drawFrameBorder(graphics, 34, 40);
    }
}
