/*
 * Runs a board of 24 numbered cells whose hidden kinds map to prices: the cursor moves over
 * unopened cells, select opens the cell under it, and a price board then animates the matching tag
 * sliding away. The first select only records the player's own cell in lastTile and lastRow. Later
 * selects count down a per-stage quota from stageTimes, and when a quota runs out the slide ends
 * in a result message and an offer from computePayout. Static state links these steps: keysDown
 * marks opened cells, keysHeld marks revealed kinds, and pendingAction2 switches between drawing
 * the price board and animating the slide, which updateSlide advances each tick.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that holds the game state and also acts as the Runnable and PlayerListener for its loop
 * and audio.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean paused2 = false;
    public static boolean repaintNeeded = true;

    public static boolean muted = false;
    public static int keyCode = -1;

    public static int menuIndex2 = 0;
    public static final int[] bonusIds = {
        2, 21, 22
    };
    public static final int[] menuSequence = {
        2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 
        21, 22, 21, 2
    };
    public static final int[] durationTable = {
        8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 
        2, 60, 4, 20
    };
    public static final int[] nodFrames = {
        6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 
        12
    };
    public static final int[] rowCounts = {
        12, 13, 14, 14
    };
    public static final int[] colCounts = {
        12, 11, 10, 9, 7, 8
    };
    private static int animTick = 0;
    private static boolean firstFrame2 = true;
    public static final String[] playerNames = {
        "PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID", "PHILIPPE", "PASCAL", "JEROME",
        "FLORENCE", "ALEXANDRA", "AMADOU", "CHRISTOPHE", "FRED"
    };
    public boolean redrawAll = true;
    private static final int[] levelThresholds = {
        10, 20, 30, 40, 50, 60, 70, 90
    };
    /**
     * Index into levelThresholds for the next offer; it starts at 1, so the first computePayout
     * uses 20 percent and each later call uses the next entry.
     */
    private int bonusStep = 1;
    private static int cameraX = 128;
    public static int cardX2 = 0;
    public int cursorIndex = 0;
    private boolean audioReady = false;
    private boolean rightHeld = false;
    private Sprite currentMenu = null;
    public static final int[] optionKeys;
    public static final int[] colStarts;
    public static int animOffset;
    public int lastMenu = 0;
    public int lastIndex = 0;
    public static int score;
    public String[] labels;
    public int cursorX3 = 0;
    public int creditCount = 0;
    public int itemHeight = 0;
    public int letterCount = 0;
    private RecordStore recordStore = null;
    private int saveSlot = 0;
    public static final int[] colorTable;
    public static String[] messages;
    public int currentPose = -1;
    public static String[] wrappedLines;
    public static int animTimer;
    public static Random random;
    public static int gameSpeed;
    public static int firstLine;
    public static Sprite smallFont;
    private Sprite label = null;
    private Sprite creditFont = null;
    private int difficulty2 = 1;
    private static boolean hasRecords;
    private static boolean hasOptions;
    private static boolean busy;
    private static boolean hasAnimation;
    private static int clearCount;
    /**
     * Kind of the player's own cell, -1 until the first select; while it is -1, select records a
     * pick instead of opening a cell.
     */
    private static int lastTile;
    private static int lastRow;
    private static int levelNumber;
    private static int currentStageTime;
    private static final int[] stageTimes;
    private static String prefsKey;
    private int multiplierTimer = 0;
    /**
     * Indexed by cell number minus one, because board2 holds numbers starting at 1; true once that
     * cell is opened.
     */
    public static final boolean[] keysDown;
    /**
     * Indexed by cell kind; true once that kind's price has been revealed.
     */
    public static final boolean[] keysHeld;
    public static final int[] cellKinds2;
    public static final int[] cellOrders;
    public static final int[][] board2;
    public static final int[] priceTable;
    public static final int boardCount;
    private static int bestDist;
    private static int curRow;
    private static int curCol2;
    private static int animRow;
    private static int animCol;
    private static int emptyIndex;
    /**
     * Horizontal slide offset in pixels for the tag being removed, capped at 97 when drawn.
     */
    public static int bonusPoints;
    /**
     * Blink phase counter: values 0 to 5 drive the flashing border, and anything above 5 means the
     * tag is sliding.
     */
    private static int fallSpeed;
    /**
     * Y of the price-board row that holds the animated tag, captured by drawPrices.
     */
    private static int fallDelay;
    /**
     * Kind whose tag is animating on the price board, or -1 when none; drawPrices leaves this tag
     * out.
     */
    private static int landedCount;
    /**
     * 1 draws the full price board, 2 runs the slide animation.
     */
    private static byte pendingAction2;
    private static byte gameMode;
    public static int bestScore;
    public static int bestBet;
    public static int maxPayout;
    private int bonusIndex = 0;

    private void startRound() {
        animTimer = 0;
        bonusPoints = 0;
        // Opening the cell under the cursor sets both flags, so navigation skips it and
        // computePayout leaves its price out of the loop.
        keysDown[board2[curRow][curCol2] - 1] = true;
        keysHeld[cellKinds2[board2[curRow][curCol2] - 1]] = true;
        // First pick: store it as the own cell, show a text whose last part is one of six messages
        // picked by bestScore (0 to 5) with %N replaced by the cell number, then put the cursor on
        // a random unopened cell.
        if (lastTile == -1) {
            setScreen(5);
            lastTile = cellKinds2[board2[curRow][curCol2] - 1];
            lastRow = board2[curRow][curCol2];
            wrappedLines = null;
            int unusedIndex = 0;
            bestScore = Math.abs(random.nextInt() % 6);
            String text;
            loadTextBox(-1, replaceText(text = new StringBuffer().append(
                messages[81]).append(" ").append(messages[82]).append("^").append(messages[83 + bestScore]).toString(), "%N", new StringBuffer().append(
                    board2[curRow][curCol2]).append("").toString()), 204, 2);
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
            if ((kind = this.cellKinds2[board2[this.curRow][this.curCol2]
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
        if (curCol2 + step > board2[curRow].length - 1) {
            curCol2 = 0;
        } else if (curCol2 + step < 0) {
            curCol2 = board2[curRow].length - 1;
        } else {
            curCol2 += step;
        }
        if (keysDown[board2[curRow][curCol2] - 1]) {
            moveCol(step);
            return;
        }
        if (animRow == curRow && animCol == curCol2) {
            moveRow(step);
        }
    }

    /**
     * Moves step rows, wrapping over boardCount rows whose lengths can differ. oldOrder is read
     * before the row changes, so the scan below can compare positions across rows.
     */
    private void moveRow(int step) {
        resetInput();
        int oldOrder = cellOrders[board2[curRow][curCol2] - 1];
        int length = board2[curRow].length;
        int needScan = 1;
        if (curRow + step > boardCount - 1) {
            curRow = 0;
        } else if (curRow + step < 0) {
            curRow = boardCount - 1;
        } else {
            curRow += step;
        }
        // needScan stays 1 only when the cursor was in the last column and the new row's last or
        // second-to-last column is open; in every other case the nearest-cell scan runs.
        if (length == curCol2 + 1) {
            curCol2 = board2[curRow].length - 1;
            if (keysDown[board2[curRow][curCol2] - 1]) {
                curCol2--;
                if (keysDown[board2[curRow][curCol2] - 1]) {
                    needScan = 0;
                }
            }
        } else {
            needScan = 0;
        }
        // A row with no open cell is skipped by recursing in the same direction. curCol2 is first
        // set to the smaller of the row's last column and the starting column.
        if (!hasOpenCell()) {
            curCol2 = board2[curRow].length - 1;
            if (animCol < curCol2) {
                curCol2 = animCol;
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
            for (int k = board2[curRow].length - 1; k >= 0; k--) {
                if (Math.abs(oldOrder - cellOrders[board2[curRow][k] - 1]) < bestGap && !keysDown[board2[curRow][k] - 1]) {
                    bestGap = Math.abs(oldOrder - cellOrders[board2[curRow][k] - 1]);
                    curCol2 = k;
                }
            }
        }
    }

    private boolean hasOpenCell() {
        for (int i = 0; i < board2[curRow].length; i++) {
            if (!keysDown[board2[curRow][i] - 1]) {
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
            row = Math.abs(random.nextInt() % this.board2.length);
            col = Math.abs(random.nextInt() % this.board2[row].length);
        } while (keysDown[this.board2[row][col] - 1]);
        this.curRow = row;
        this.curCol2 = col;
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
        long payout = lastTile > 0 ? (long) (priceTable[Math.abs(lastTile)] * 100 / cells) : priceTable[Math.abs(lastTile)] / cells;
        for (int index = 23; index >= 0; index--) {
            int zero = 0;
            int value;
            if (index < 1) {
                value = priceTable[index];
            } else {
                value = 100 * priceTable[index];
            }
            // Each kind still unrevealed adds its price divided by cells, so the total is the
            // average value of the unopened cells plus the own pick.
            payout += (long) (value * (keysHeld[index] ? 0 : 1) / cells);
        }
        // While kind 23 still counts toward the average (unrevealed, or it is the own pick), 30
        // percent of its per-cell share is taken off.
        if (!keysHeld[23] || lastTile == 23) {
            payout -= (long) (priceTable[23] / 10 * 3 * 100 / cells);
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
        // Keys count only when no reveal is running, hasRecords is false and difficulty2 is above
        // 1. animRow and animCol keep the cursor's position before the move so moveCol can tell
        // when it has come full circle.
        if (!busy && !hasRecords && difficulty2 > 1) {
            animRow = curRow;
            animCol = curCol2;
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
                    // drawPrices omits that tag and drawSlide animates it, and difficulty2 3 tells
                    // drawPrices to start the slide.
                    if (lastTile != -1) {
                        busy = true;
                        bonusIndex = 0;
                        animTimer = 0;
                        difficulty2 = 3;
                        setScreen(3);
                        pendingAction2 = 1;
                        landedCount = cellKinds2[board2[curRow][curCol2]
                            - 1];
                        playMusic(10);
                    } else {
                        startRound();
                        cameraX |= 32;
                        redrawAll = true;
                        firstFrame2 = true;
                        stopMusic();
                    }
                    animRow = curRow;
                    animCol = curCol2;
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
                    pendingAction2 = 1;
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
                cardX2 = 0;
                busy = false;
                startRound();
            } else if (animTimer++ > 1) {
                if (cellKinds2[board2[animRow][animCol]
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
        if (pendingAction2 == 1) {
            updateAssets(graphics);
            drawPrices(graphics);
        }
        if (pendingAction2 == 2) {
            if (redrawAll) {
                updateAssets(graphics);
                drawPrices(graphics);
                firstFrame2 = false;
                redrawAll = false;
            }
            drawSlide(graphics);
            repaintNeeded = true;
        }
    }

    private void drawPrices(Graphics graphics) {
        int spare = 0;
        int top = 2;
        drawLogo(graphics);
        // Lays out 12 rows 23 pixels apart starting at y 2, with kind i on the left and kind i+12
        // on the right. A revealed kind other than the own pick is drawn 97 pixels out toward its
        // edge, the same distance drawSlide moves a tag.
        for (int index = 0; index < 12; index++) {
            try {
                int shift = 0;
                Object placeholder = null;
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
                    fallDelay = top;
                }
                int rightX = 240;
                if (index + 12 != landedCount) {
                    if (keysHeld[index + 12] && index + 12 != lastTile) {
                        rightX = 337;
                    }
                    drawPriceTag(graphics, index + 12, index + 12, rightX, top, rightX - 7, new StringBuffer().append("\u00a3").append(priceTable[index + 12]).toString(), 1);
                } else {
                    fallDelay = top;
                }
                top += 23;
            } catch (Exception ex) {
            }
        }
        // After drawing, difficulty2 3 hands over to the slide by setting pendingAction2 to 2;
        // modes 1 and 2 draw the soft-key labels instead.
        if (difficulty2 != 2 && difficulty2 != 1) {
            if (difficulty2 == 3) {
                pendingAction2 = 2;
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
        // The border shows only when fallSpeed is 0, 2 or 4, so the tag flashes three times. The
        // 111 by 20 rectangle fills the 112 by 21 strip because drawRect covers w+1 by h+1 pixels.
        if (fallSpeed <= 5 && fallSpeed % 2 == 0) {
            drawFrame(graphics, x, y, 111, 20, 2);
        }
    }

    private void drawSlide(Graphics graphics) {
        int prevLanded = landedCount;
        int offset;
        // Capping at 97 stops the tag where drawPrices places revealed tags. Left-column tags move
        // left and right-column tags move right.
        if ((offset = bonusPoints) > 97) {
            offset = 97;
        }
        Object placeholder = null;
        if (landedCount < 12) {
            String label;
            if (landedCount < 1) {
                label = new StringBuffer().append(priceTable[landedCount]).append("P").toString();
            } else {
                label = new StringBuffer().append("\u00a3").append(priceTable[landedCount]).toString();
            }
            // Narrows the clip to the tag's 112 by 21 strip so updateAssets and drawLogo repaint
            // only the background behind it, then restores the full 240 by 300 area before drawing
            // the tag.
            graphics.setClip(0, fallDelay, 112, 21);
            updateAssets(graphics);
            drawLogo(graphics);
            graphics.setClip(0, 0, 240, 300);
            drawPriceTag(graphics, landedCount, prevLanded, -offset, fallDelay, -offset + 105, label, 0);
            drawBlink(graphics, -offset, fallDelay);
            return;
        }
        String label = new StringBuffer().append("\u00a3").append(priceTable[landedCount]).toString();
        graphics.setClip(128, fallDelay, 112, 21);
        updateAssets(graphics);
        drawLogo(graphics);
        graphics.setClip(0, 0, 240, 300);
        drawPriceTag(graphics, landedCount, prevLanded, 240 + offset, fallDelay, 240 + offset - 7, label, 1);
        drawBlink(graphics, 128 + offset, fallDelay);
    }

    private void drawPriceTag(Graphics graphics, int cell, int prevCell, int x, int y, int textX, String text, int frame) {
        // Kinds below 12 use frame row 0 of creditFont and the others use row 1; the grouped text
        // is right-aligned to end at textX, 5 pixels below y.
        if (cell < 12) {
            creditFont.drawFrame(graphics, 0, 0, x, y, frame, 0, 0);
        } else {
            creditFont.drawFrame(graphics, 0, 1, x, y, frame, 0, 0);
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
        loadTextBox(-1, replaceText(text = new StringBuffer().append(messages[89]).append(messages[90]).append("^").append(randomHintA()).toString(), "%N", new StringBuffer().append(24 - count).append("").toString()), 204, 2);
        audioReady = false;
        rightHeld = false;
    }

    private void updateSlide() {
        if (pendingAction2 == 2) {
            // While fallSpeed is 5 or less, it advances on every fourth tick, as animTimer runs 0
            // to 3. After that, bonusPoints grows 2 pixels per tick and reaches 98 after 49 ticks,
            // then the slide holds for about 12 ticks before its state resets.
            if (fallSpeed > 5) {
                if (bonusPoints < 97) {
                    bonusPoints += 2;
                    animTimer = 0;
                    return;
                }
                if (animTimer++ > 10) {
                    bonusPoints = 0;
                    animTimer = 0;
                    fallDelay = 0;
                    fallSpeed = 0;
                    // Without a quota change, the game returns to cursor mode (screen 2,
                    // difficulty2 1) at a random open cell. Otherwise the result text is shown and
                    // computePayout's next offer is stored in bestBet.
                    if (!hasAnimation) {
                        setScreen(2);
                        resetRound();
                        difficulty2 = 1;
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
                fallSpeed++;
                animTimer = 0;
            }
        }
    }

    private void resetRound() {
        // Puts the cursor on a random unopened cell, with the bonus counters cleared.
        bonusIndex = 0;
        cardX2 = 0;
        pickRandomCell();
    }

    private void checkAction() {
        if (pendingAction2 == 2) {
            // During the slide, select sets fallSpeed to 6, which skips the remaining blinks.
            if (keyCode == 6 || keyCode == 17) {
                fallSpeed = 6;
                return;
            }
        } else if (pendingAction2 == 1 && keyCode == 19) {
            animTimer = 0;
            fallDelay = 0;
            // On the board, key 19 returns to screen 5 when gameMode is 8 or 10; otherwise it
            // returns to the cursor screen, but only when difficulty2 is 1 or 2.
            if (gameMode == 8 || gameMode == 10) {
                setScreen(5);
                return;
            }
            if (difficulty2 == 2 || difficulty2 == 1) {
                setScreen(2);
                difficulty2 = 1;
            }
        }
    }
}
