/*
 * Runs a grid-based box-picking round on a J2ME canvas: the player moves a cursor over a grid of
 * numbered boxes, each hiding one value from a 24-entry pay table. The first box selected becomes
 * the player's own, and each later selection reveals a value. The pay table is then redrawn with
 * that value blinking and sliding off screen. Navigation, opening and drawing share static state:
 * the cursor row and column, per-box claimed flags, per-value revealed flags and the mode in
 * flagByteA. A countdown through dropTable decides when an offer is computed from the average of
 * the values still hidden.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    public static boolean paused = false;
    public static boolean needsRedraw = true;
    public static boolean paused2 = false;
    public static int pendingAction = -1;
    public static final int[] highlightIds = {2, 21, 22};
    public static final int[] dialogLayout = {1, 1, 10};
    public static final int[] animSeqF = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] animSeqG = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] animFrames2 = {12, 13, 14, 14};
    public static final int[] animSeqJ = {12, 11, 10, 9, 7, 8};

    private static int animTimer = 0;
    private static boolean firstRun = true;
    public boolean drawBackground = true;
    /**
     * Percentages applied to the hidden-value average, indexed by currentLevel; each computePayout
     * call moves to the next entry, starting at 20.
     */
    private static final int[] betSteps = {10, 20, 30, 40, 50, 60, 70, 90};
    private int currentLevel = 1;
    private static int fadeLevel = 128;
    public static int panelSlideX = 0;
    private boolean hintShown = false;
    private boolean exitPending = false;
    private Sprite fontLarge = null;
    public static final int[] aboutIndexes;
    public static final int[] boardColumns;
    public static final int[] bgRows;
    public int credits2 = 0;
    public int lastBet = 0;
    public int[] menuItems;
    public String[] helpLines;
    public int lastCommand = 0;
    public int betAmount = 0;
    public int optionIndex = 0;
    public static String playerName;
    public static final char[][] asciiTable;
    public int cursorX = 0;
    private int firstMin = 0;
    public static String[] messages;
    public static String[] wrappedLines;
    public static int frameTimer;
    public static Random random;
    public static int difficulty;
    public static int bonusCount;
    public static Sprite font;

    private Sprite bannerFont = null;
    private Sprite chipSprite = null;
    private int comboStep = 1;

    private static boolean bossDefeated;

    private static boolean resetPending;

    private static boolean autoFire;

    private static boolean offerDue;

    private static int dirX;

    /**
     * Pay-table index of the player's own box; -1 until the first box is selected, which is how
     * startRound and handleKey tell the first pick from later ones.
     */
    private static int bidSlot;

    private static int lastDirY;

    /**
     * Next position to read in dropTable when the countdown runs out.
     */
    private static int dirSign;

    private static final int[] dropTable;

    /**
     * Rounds left before the next offer; startRound decrements it and reloads it from dropTable at
     * zero.
     */
    private static int dropIndex;

    private static String message;

    private int messageWidth = 0;

    private void startRound() {
        frameTimer = 0;
        colorDark = 0;
        // The box number in bidGrid is 1-based, so it is reduced by one to index cellClaimed and
        // cellIds, while cellRevealed is indexed by pay-table value.
        cellClaimed[bidGrid[currentRow][currentCol] - 1] = true;
        cellRevealed[cellIds[bidGrid[currentRow][currentCol] - 1]] = true;
        if (bidSlot == -1) {
            setScreen2(4);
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
            int i2 = 0;
            setScreen2(7);
            if (i == 23) {
                fontLarge.setPosition(0, 120, 236);
            }
            if (i >= 22) {
                // Math.abs of nextInt() % 4 gives 0 to 3, so the message id is 177 to 180; the
                // other two ranges have three ids each.
                i2 = 177 + Math.abs(random.nextInt() % 4);
            } else if (i == 0) {
                i2 = 181 + Math.abs(random.nextInt() % 3);
            } else if (i == 1) {
                i2 = 184 + Math.abs(random.nextInt() % 3);
            }
            setMessage(i2, "", 216, -1);
            return;
        }
        setScreen2(3);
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
    private void handleKey() {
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
                        flagByteA = 1;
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
                    beginPlay();
                    return;
                // This case falls through to default and returns.
                case 19:
                    highlightIndex = -1;
                    frameTimer = 0;
                    setScreen2(3);
                    flagByteA = 1;
                    highlightIndex = -1;
                default:
                    return;
            }
        }
    }

    public static final int[] payouts;
    public static final int gridCount;

    private static int searchRange;

    private static int currentRow;
    private static int currentCol;

    private static int lastRow;
    private static int lastCol;

    private static int lastFreeIndex;

    /**
     * Indexed by box number minus one; set when a box is taken by either the player or an opening.
     */
    public static final boolean[] cellClaimed;
    /**
     * Indexed by pay-table value rather than box, so the pay table can show which values are gone.
     */
    public static final boolean[] cellRevealed;
    /**
     * Horizontal slide offset, in pixels, of the value being opened; drawLabel caps it at 97.
     */
    public static int colorDark;
    /**
     * Counts blink steps from 0; past 5 the blink stops and the slide begins.
     */
    private static int blinkTick;
    /**
     * Row y of the highlighted value, recorded by drawPayTable and used by drawLabel.
     */
    private static int panelY;
    private static int highlightIndex;
    /**
     * Display mode: 1 draws the full pay table, 2 animates only the highlighted value.
     */
    private static byte flagByteA;
    private static byte flagByteB;

    public static int bonusTimer;
    public static int bestWinnings;

    private int pendingEvents = 0;

    /**
     * Mode 1 repaints everything each call. Mode 2 repaints the full table only once and then
     * redraws just the highlighted strip.
     */
    private void drawScreen(Graphics g) {
        if (flagByteA == 1) {
            clearScreen(g);
            drawPayTable(g);
        }

        if (flagByteA == 2) {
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
     * Maps box number minus one to the pay-table index hidden in that box.
     */
    public static final int[] cellIds;
    public static final int[] cellPositions;

    /**
     * Rows of 1-based box numbers; rows may differ in length, and navigation wraps within them.
     */
    public static final int[][] bidGrid;

    /**
     * i picks the half: below 12 uses the left tile, the rest the right. The text is right-aligned
     * so that it ends at x i5.
     */
    private void drawCell(Graphics g, int i, int i2, int i3, int i4, int i5, String str, int i6) {
        if (i < 12) {
            chipSprite.drawTile(g, 0, 0, i3, i4, i6, 0, 0);
        } else {
            chipSprite.drawTile(g, 0, 1, i3, i4, i6, 0, 0);
        }
        String ss = formatMoney(str);
        System.out.println("values is 111111:" + (i4 + 10 - 5));
        bannerFont.drawString(g, ss, i5 - bannerFont.stringWidth(ss), i4 + 10 - 5);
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

        drawBackground2(g);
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
            flagByteA = 2;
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
            drawBackground2(g);
            g.setClip(0, 0, 240, 304);
            drawCell(g, highlightIndex, x2, -x, y2, -x + 105 - 10, values, 0);
            drawHighlight(g, -x, y2);

            return;
        }

        values = "\u00a3" + payouts[highlightIndex];
        g.setClip(128, y2, 112, 23);
        clearScreen(g);
        drawBackground2(g);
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
        if (flagByteA == 2) {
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
                            setScreen2(2);
                            resetRound();
                            comboStep = 1;
                        } else {
                            showRemaining();
                            frameTimer = 0;
                            highlightIndex = -1;
                            setScreen2(4);
                            resetRound();
                            flagByteB = 2;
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
        panelSlideX = 0;
        pickRandomCell();
    }

    private void checkInput() {

        if (flagByteA == 2) {
            // In animation mode a select press sets blinkTick past 5, which skips the rest of the
            // blink and starts the slide at once.
            if (pendingAction == 6 || pendingAction == 17) {
                blinkTick = 6;
                return;
            }
        } else if (flagByteA == 1) {
            if (pendingAction == 19) {
                frameTimer = 0;
                panelY = 0;
                // When flagByteB is 8 or 10, screen 4 is chosen instead of returning to picking.
                if (flagByteB == 8 || flagByteB == 10) {
                    setScreen2(4);
                    return;
                } else if (comboStep == 2 || comboStep == 1) {
                    setScreen2(2);
                    comboStep = 1;
                }
            }
        }
    }
}
