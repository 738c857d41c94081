/*
 * Draws a MIDP game screen in three parts: a character animation, a result screen that reveals a
 * prize card frame by frame, and a dialog box that slides in afterwards. The character animation
 * is driven by the static bitmask cameraX. Each set bit runs one phase, which draws a frame from
 * its table indexed by cameraY and then calls an advance method. That method steps cameraY using
 * idleTimer and may switch cameraX to the next phase. renderScreen moves through display stages
 * with frameTimer. While busy is false it draws the score card through drawScoreCard, which
 * advances bonusIndex until the reveal ends. clearState drops the cached sprites, so the next
 * renderScreen call loads cacheC and captionFont again.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public boolean paused2 = false;

    /**
     * Every advance step and draw routine here sets this to true, so another frame is requested
     * after each one.
     */
    public static boolean repaintNeeded = true;

    public static boolean muted = false;

    public long lastTickMillis = 0L;

    public static int keyCode = -1;

    /**
     * Frames for the cameraX bit-2 phase, indexed by cameraY. blinkDurations holds each frame's
     * hold value. A step moves on only when idleTimer++ exceeds it, so a value d lasts d + 2 calls
     * (1 gives 3 calls, 10 gives 12).
     */
    public static final int[] bonusIds = new int[] {
        2, 21, 22
    };

    public static final int[] blinkDurations = new int[] {
        1, 1, 10
    };

    /**
     * Frames for the bit-4 phase, indexed by cameraY. advanceLoop bounds cameraY by
     * closeDurations.length, so both arrays must keep the same length.
     */
    public static final int[] closeFrames = new int[] { 22, 21, 2 };

    public static final int[] closeDurations = {
        2, 2, 2
    };

    /**
     * Frames for the bit-32 phase. advanceIntro bounds cameraY by durationTable.length, so this
     * array must have at least that many entries (both have 14).
     */
    public static final int[] menuSequence = {
        2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2
    };

    public static final int[] durationTable = new int[] {
        8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20
    };

    /**
     * Frames for the bit-8 phase. advanceDigits bounds cameraY by digitWidths.length (11), which
     * holds the per-step durations.
     */
    public static final int[] nodFrames = {
        6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12
    };

    public static final int[] digitWidths = new int[] {
        4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2
    };

    /**
     * Indexed by roundTimer in the bit-64 phase. advanceBlink leaves roundTimer in 0..3, so
     * exactly four entries are read.
     */
    public static final int[] rowCounts = new int[] { 12, 13, 14, 14 };

    /**
     * Frames for the bit-16 phase. Their hold values come from finishDurations, which has the same
     * length of 6.
     */
    public static final int[] colCounts = new int[] { 12, 11, 10, 9, 7, 8 };

    public static final int[] finishDurations = new int[] {
        5, 3, 2, 3, 2, 2
    };

    public static int lastKey = 0;

    /**
     * advanceBlink compares this with 63 only. When they are equal, finishing the blink cycles
     * also sets cameraX bit 2, which chains into the bonusIds phase.
     */
    public static int frameLimit = 62;

    /**
     * Counts completed three-frame blink cycles. advanceBlink stops when this reaches gameSpeed.
     */
    private static int animTick = 0;

    private static boolean firstFrame2 = true;

    public static final String[] playerNames = {
        "ALICE", "BASILE", "CLARA", "DORIAN", "ELOISE", "FABIEN", "GAELLE", "HUGO", "INES",
        "JULIEN", "KEVIN", "LAURA", "MAXIME", "NOEMIE", "OCEANE"
    };

    public boolean redrawAll = true;

    private static final int[] levelThresholds = {
        10, 20, 30, 40, 50, 60, 70, 90
    };

    public static final int[] paletteDark = new int[] {
        -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168
    };

    /**
     * Bitmask of active animation phases. Bit 1 is the blink, 2 is bonusIds, 4 is the looping
     * close frames, 8 is nodFrames, 16 is colCounts, 32 is menuSequence and 64 is rowCounts. Bit
     * 128 collapses to 1 on the next drawPhase. Phases that run at once share cameraY and
     * idleTimer.
     */
    private static int cameraX = 128;

    /**
     * Step index into the table of whichever step phase is active. Each advance method resets it,
     * or pins it at the last step, when its table runs out.
     */
    private static int cameraY = 0;

    /**
     * Sub-frame of the blink, kept in 0..3. It is 3 only after the last cycle has ended.
     */
    private static int roundTimer = 0;

    /**
     * Calls spent on the current step. It is 0 only on the first call of a step, which the bit-32
     * phase uses to draw once per step.
     */
    private static int idleTimer = 0;

    /**
     * Counts drawIntro frames that show the menu while track 12 is not current. Track 12 is
     * requested on the sixth such frame.
     */
    private int hitCount = 0;

    public boolean showTutorial = false;

    public static int animTick2 = 0;

    /**
     * Vertical offset added to every sprite and text position on the score card. clearState
     * restores it to 12.
     */
    public int cardYOffset = 12;

    public static final int[] colorPalette = {
        -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331, -12051547, -658439,
        -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514, -3543932
    };

    /**
     * X position of the sliding sprite in the dialog stage. It rises from -65 by 10 per frame and
     * is clamped at 0: after seven steps it would be 5, so it becomes 0.
     */
    public int baseline = -65;

    public boolean isDirty = false;

    /**
     * Result-screen stage from 0 to 3. renderScreen raises it once animTimer++ exceeds 20, that is
     * every 22 calls, and it never goes past 3.
     */
    private int frameTimer = 0;

    /**
     * renderScreen draws through this field rather than its own parameter. The field is refreshed
     * from that parameter only when ready is set or when the caption sprites are being loaded.
     */
    public Graphics graphics = null;

    public boolean busy2 = false;

    public boolean ready = false;

    public static int cardX2 = 0;

    public static int cardOffsetX = 4;

    public int cursorIndex = 0;

    private static int barX = 0;

    private boolean audioReady = false;

    private boolean rightHeld = false;

    /**
     * While visible, drawIntro draws this sprite instead of the animation phases, and checkTimeout
     * stays idle.
     */
    private Sprite currentMenu = null;

    private static final int[] animTable;

    public int lastMenu = 0;

    public static int score;

    private RecordStore recordStore = null;

    private int saveSlot = 0;

    /**
     * Selects the message pair used on the result screen and flips the comparison that decides
     * showTutorial. It also enables the maxPayout lines from stage 2 on.
     */
    private boolean hasSave = false;

    private boolean hasSavedName = false;

    private int[] board = new int[20];

    public static long elapsedTime;

    public static int cents;

    public String[] helpLines = new String[1];

    public static final int[] colorTable;

    public int gridX = 0;

    public int gridY = 0;

    public int correctCount = 0;

    public int speedLevel = 1;

    public int bgStep = 1;

    public int centerY = 150;

    public int idleTicks = 0;

    public int dialogIndex = 0;

    private static int[] animTable2;

    public static String[] messages;

    /**
     * Id of the last track requested. Each playMusic call here is guarded by comparing against
     * this id, so the call is skipped while that id is already set.
     */
    public int currentPose = -1;

    /**
     * A value of 10 makes the score card use lastTile and lastRow instead of the board2 cell at
     * curRow/curCol2. A value of 2 makes the finished card start a new round.
     */
    public static int pendingAction;

    /**
     * Cached wrapped dialog text. Setting it to null, as updateProgress does, forces renderScreen
     * to wrap the text again and reset gameSpeed to the line count.
     */
    public static String[] wrappedLines;

    public static int animTimer;

    public int menuIndex = 0;

    public static Random random;

    /**
     * Has two uses: it is the number of blink cycles advanceBlink runs, and in the dialog stage it
     * is the number of wrapped lines that sizes the box.
     */
    public static int gameSpeed;

    public static int firstLine;

    public static Sprite smallFont;

    private Image logoImage = null;

    private Sprite upperFont = null;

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

    private static Sprite cacheA;

    private static Sprite cacheB;

    private static Sprite cacheC;

    private int difficulty2 = 1;

    private static boolean busy;

    private static boolean hasAnimation;

    private static int lastTile;

    private static int lastRow;

    public static final int[] cellKinds2;

    /**
     * Holds 1-based indices into cellKinds2, so every lookup subtracts 1 before indexing.
     */
    public static final int[][] board2;

    /**
     * Indexed by a cell kind or by |lastTile|. formatPrize shows kind 0 in pence ("P") and every
     * higher kind in pounds ("£").
     */
    public static final int[] priceTable;

    private static int curRow;

    private static int curCol2;

    private static int animRow;

    private static int animCol;

    private static int landedCount;

    private static byte gameMode;

    public static int bestBet;

    public static int maxPayout;

    public static boolean hasSaveGame;

    public int bonusCount = 0;

    /**
     * Reveal frame of the score card. It counts up to 11, and frame 10 adds the prize text.
     * updateProgress treats 11 or more as the end of the reveal.
     */
    private int bonusIndex = 0;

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

        if (!currentMenu.visible)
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
        if (!currentMenu.visible)
        {
            if (animTimer++ > 20)
            {
                resetState();
                animTick = 0;
                currentMenu.visible = false;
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
            currentMenu.visible = false;
        }
    }

    private void resetState()
    {
        // Without an animation pending, this returns to screen 2. Otherwise it shows the result,
        // computes bestBet and primes the counters for screen 5.
        if (!hasAnimation)
        {
            setScreen(2);
            prepareScreen();
            difficulty2 = 1;
        }
        else
        {
            showResult();
            animTimer = 0;
            landedCount = -1;
            setScreen(5);
            prepareScreen();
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
        firstFrame2 = false;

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
            int chipsWon = 0;
            int counter1 = 0;
            int baseX = 0;
            int baseY = 0;

            // Puts chipsWon and counter1 in the same unit. With lastTile > 0, a price of 5 becomes
            // 500 pence, and a bestBet of 1250 gives a counter1 of 12 pounds. Otherwise both stay
            // as raw values.
            if (lastTile > 0)
            {
                chipsWon = priceTable[Math.abs(lastTile)] * 100;
                counter1 = bestBet / 100;
            }
            else
            {
                chipsWon = priceTable[Math.abs(lastTile)];
                counter1 = bestBet;
            }

            int[] betOptions = new int[] {
                chipsWon, bestBet
            };

            int bonusCardY = 10;

            String loseLabel = null;
            String recaveLine = null;

            // Decides between the winning display (showTutorial) and the losing one. Losing also
            // clears redrawAll, which skips the slide-in.
            if (hasSave)
            {
                if (counter1 >= priceTable[Math.abs(lastTile)])
                {
                    showTutorial = true;
                }
                else
                {
                    showTutorial = false;
                    redrawAll = false;
                }
            }
            else if (priceTable[Math.abs(lastTile)] >= counter1)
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
            String title = messages[(hasSave ? 147 : 144)];
            smallFont.drawString(graphics, title, (240 - smallFont.stringWidth(title)) >> 1, 6);
            String maxBetText = messages[(hasSave ? 148 : 145)];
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

            // Stage 1 shows the two messages. busy2 makes recordScore and shiftHistory run once
            // only.
            if (frameTimer == 1)
            {
                loseLabel = messages[150];
                smallFont.drawString(graphics, loseLabel, (240 - smallFont.stringWidth(loseLabel)) >> 1, bonusCardY + 140);
                recaveLine = messages[151];
                smallFont.drawString(graphics, recaveLine, (240 - smallFont.stringWidth(recaveLine)) >> 1, bonusCardY + 157);

                if (busy2)
                {
                    busy2 = false;
                    recordScore();
                    shiftHistory();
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

                if (hasSave)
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

                    // Centré sur la largeur du texte non groupé
                    smallFont.drawString(graphics, formatGroupedNumber(counterStr), (240 - smallFont.stringWidth(counterStr)) >> 1, bonusCardY + 257);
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
            if ((frameTimer >= 2) && (hasSave))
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

                smallFont.drawString(graphics, formatGroupedNumber(counterStr), (240 - smallFont.stringWidth(counterStr)) >> 1, bonusCardY + 257);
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
                        // animTick2 alternates between frame 0 and frame 1 of cacheC. It is
                        // advanced by the prompt blocks below.
                        if (animTick2 < 5)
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
                    if (animTick2++ < 5)
                    {
                        String pressEnter = messages[48];
                        smallFont.drawString(graphics, pressEnter, (240 - smallFont.stringWidth(pressEnter)) >> 1, bonusCardY + 273);
                    }
                    else if (animTick2 > 10)
                    {
                        animTick2 = 0;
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
                            if (!hasSave)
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

                        if (animTick2++ < 5)
                        {
                            String pressEnter = messages[48];
                            smallFont.drawString(graphics, pressEnter, (240 - smallFont.stringWidth(pressEnter)) >> 1, bonusCardY + 273);
                        }
                        else if (animTick2 > 10)
                        {
                            animTick2 = 0;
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
        cardX2 = 0;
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
        dialogTilesB = null;
        digitFont2 = null;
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
        // overlay moves through frame groups 24 apart as cardX2 grows.
        g.setColor(-1188417);
        g.drawRect(38, 73, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 74, 161, 151);
        g.setColor(0);
        g.fillRect(40, 75, 160, 150);
        cacheB.drawFrame(g, bonusIndex, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);

        if (pendingAction == 10)
        {
            cacheB.drawFrame(g, cardX2 + 16 + lastRow - 1, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);
        }
        else
        {
            cacheB.drawFrame(g, cardX2 + 16 + board2[curRow][curCol2] - 1, 101 + cardOffsetX, 135 + cardYOffset, 0, 0, 0);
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
                drawMedal(g, cellKinds2[board2[curRow][curCol2] - 1], 0);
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
                drawMedal(g, cellKinds2[board2[curRow][curCol2] - 1], 1);
            }
            else
            {
                drawMedal(g, lastTile, 1);
            }

            posCarY = 121 - (label.stringWidth(loserBet) >> 1) + cardOffsetX;
            cardYTranslated = 113 + cardYOffset;
            label.drawString(g, loserBet, posCarY + 0, cardYTranslated - 3 + 1 - 10);
        }

        // bonusIndex advances every 3 calls, so reaching 11 takes 33 calls. cardX2 stops at 72
        // after three advances.
        if (bonusIndex < 11)
        {
            if (animTimer++ >= 2)
            {
                animTimer = 0;
                bonusIndex++;

                if (cardX2 < 72)
                {
                    cardX2 += 24;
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
                cardX2 = 0;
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
                if (cellKinds2[board2[animRow][animCol] - 1] < 12)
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
        prize += priceTable[cellKinds2[board2[row][col] - 1]];

        if (cellKinds2[board2[row][col] - 1] < 1)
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
            s = formatPrize(curRow, curCol2);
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
        upperFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        unloadPackedResource();
        lastTickMillis = System.currentTimeMillis();
    }

}
