/*
 * Draws and drives the menu screens around the game: main menu, about, options, progress reset,
 * help, controls and statistics. Each screen has a paint method that draws onto the given Graphics
 * and a key handler that reads the shared static keyAction. Handlers move menuIndex, switch
 * screens through setScreen or by assigning screen, and set repaintNeeded so the next frame
 * redraws. Animated screens call tickPulse and set repaintNeeded themselves, which keeps them
 * redrawing each frame. Play progress lives in gridCells, a 4 by 5 grid indexed as column + row *
 * 5, together with the money totals and the four statistic values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    /**
     * These static flags and keyAction are shared with code beyond this class; -1 in keyAction
     * means no key is waiting.
     */
    public static boolean paused = false;
    public static boolean repaintNeeded = true;
    public static boolean interrupted = false;
    public static int keyAction = -1;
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
    private int tickCount = 0;
    private static boolean firstRun = true;
    public int stepCounter = 0;
    public boolean fullRedraw = true;
    private int scrollStep = 1;
    private static int volume = 128;
    public static int blinkCounter = 0;
    public Graphics offscreenGraphics = null;
    private boolean initialized = false;
    private static String[] aboutLines;
    private static int startCountdown;
    public static final int[] OPTION_LABELS;
    public static final int[] HELP_MENU_LABELS;
    private static int keyEventType;
    public static int pulseOffset;
    public static boolean pulseShrinking;
    private static boolean soundReady;
    public int mainMenuIndex = 0;
    public int previousMenuIndex = 0;
    public boolean menuChanged = true;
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
    public String[] helpLines;
    /**
     * Index of the first wrapped help line drawn; drawTextBlock starts from this field whichever
     * array it is given.
     */
    public int helpScroll = 0;
    public static int[] highScores;
    public int gameStep = 0;
    public boolean continuing = false;
    public boolean gameOver = false;
    public static String playerName;
    public int roundScore = 0;
    public int roundIndex = 0;
    public int roundBonus = 0;
    public int selectedAnswer = -1;
    private boolean confirmed = false;
    private boolean hasProgress = false;
    /**
     * A nonzero cell counts as filled; paintReset sets all 20 cells back to zero.
     */
    private int[] gridCells = new int[20];
    /**
     * These four values are drawn by paintStats and zeroed by paintReset.
     */
    private int firstMax = 0;
    private int firstMin = 0;
    private int score3 = 0;
    private int score4 = 0;
    private String initials = "XXX";
    /**
     * Pence are kept apart from pounds; paintStats pads them to two digits.
     */
    public static long totalPounds;
    public static int totalPence;
    public static int unlockedRows;
    public static int currentRow;
    public static int currentColumn;
    public static int currentCell;
    public boolean openedFromPause = false;
    public boolean continueMode = false;
    public int completedCells = 0;
    public boolean allUnlocked = false;
    public int menuOffset = 0;
    public int menuTarget = 0;
    public static String[] messages;
    public static boolean inGame;
    private static boolean inSubmenu;
    public static int screen;
    public static int returnScreen;
    public static boolean soundOn;
    /**
     * Shared between tickPulse, paintReset and resetGame, so whichever screen runs last leaves its
     * value for the next one.
     */
    public static int animTimer;
    public int menuIndex = 0;
    public static TextRenderer font;
    public static final String versionSuffix;
    private boolean countProgress = true;
    private boolean gameLoaded = false;
    public static TextRenderer largeFont;
    public static TextRenderer mediumFont;
    public static TextRenderer smallFont;
    public static final int FRAME_DELAY;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int centerSoftKey;
    public static int backSoftKey;
    public int selectionTimer = 0;

    public final void paintOutsideGame(Graphics graphics)
    {
        // Screen 13 is the one selectMainMenuItem enters after setting GameController.mode to 2;
        // that screen is not drawn from here.
        if (screen != 13)
        {
            paintScreen(graphics);
        }
    }

    // ── Main menu ─────────────────────────────────────────────────────────────
    private void handleMainMenuKey()
    {
        // Only events of type 104 move or select; all others leave the menu alone.
        if (keyEventType != 104)
        {
            return;
        }
        switch (keyAction)
        {
            // Up keys move up with wrap-around, e.g. with 8 items index 0 goes to 7.
            case 3:
            case 13:
                // The old index is kept so the painter can tell which row lost the highlight.
                previousMenuIndex = menuIndex;
                menuIndex--;
                if (menuIndex < 0)
                {
                    menuIndex = menuItems.length - 1;
                }
                repaintNeeded = true;
                return;
            // Select keys act on the item under menuIndex.
            case 6:
            case 17:
            case 18:
                selectMainMenuItem();
                repaintNeeded = true;
                break;
            // Down keys wrap from the last item back to 0.
            case 9:
            case 14:
                previousMenuIndex = menuIndex;
                menuIndex++;
                if (menuIndex > menuItems.length - 1)
                {
                    menuIndex = 0;
                }
                repaintNeeded = true;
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
        continuing = hasProgress;
        gameStep = 0;
        setScreen(17);
        // Starts a countdown of 5, and animTimer goes to -1 so the next increment lands on 0.
        startCountdown = 5;
        animTimer = -1;
        roundScore = 0;
        roundIndex = 0;
        roundBonus = 0;
        stepCounter = 0;
        playerName = "";
        selectedAnswer = -1;
        gameOver = false;
    }

    /**
     * Dispatches on the item id chosen on the main menu; every branch marks the player as in a
     * submenu and out of play.
     */
    private void selectMainMenuItem()
    {
        inGame = false;
        inSubmenu = true;
        menuChanged = true;
        mainMenuIndex = menuIndex;
        switch (menuItems[menuIndex])
        {
            case 1:
                // New game: continueMode is cleared after resetGame.
                resetGame();
                continueMode = false;
                playTrack(9);
                return;
            case 2:
                // Continue: continueMode is set before resetGame. The scan then puts the player on
                // the first empty cell, reading rows top down and each row left to right. Example:
                // row 0 full and row 1 empty from column 2 gives currentCell 7, row 1, column 2.
                // If all 20 cells are filled, currentCell, currentRow and currentColumn keep their
                // old values.
                continueMode = true;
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
                        currentCell = column + row * 5;
                        currentRow = row;
                        currentColumn = column;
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
                if (countProgress)
                {
                    completedCells = 0;
                    for (int cell = 0; cell < 20; cell++)
                    {
                        if (gridCells[cell] != 0)
                        {
                            completedCells++;
                        }
                    }
                }
                countUnlockedRows();
                playTrack(9);
                return;
            case 3:
                // The record store is synced with true only the first time this item is chosen;
                // gameLoaded then stays set.
                stopMusic();
                if (!gameLoaded)
                {
                    gameLoaded = true;
                    syncRecordStore(true);
                }
                GameController.mode = 2;
                Hud.showMessage(" ", 0);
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
        unlockedRows = 0;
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
            unlockedRows++;
        }
        // allUnlocked sets the count to 3, overriding the grid scan.
        if (allUnlocked)
        {
            unlockedRows = 3;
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
                font.drawInBox(graphics, text, 0, y, 240, 304, 14, 17);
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
        switch (keyAction)
        {
            case 5:
            case 15:
                if (canScrollUp)
                {
                    // Pages back by a whole page; canScrollUp is only true while aboutScroll is
                    // above 0.
                    aboutScroll -= 11;
                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown)
                {
                    aboutScroll += 11;
                    repaintNeeded = true;
                }
                break;
            case 19:
                aboutScroll = 0;
                // The back key resets the page to the top before leaving for screen 7.
                System.out.println("back to main menuuuuuuuuuuuuuuuuuuuuuuuuuu from aboutttttt ");
                inSubmenu = false;
                setScreen(7);
                break;
            default:
                break;
        }
        // Clears the key so it is not handled a second time on the next pass.
        keyAction = -1;
    }

    // ── Options screen ────────────────────────────────────────────────────────
    private void paintOptions(Graphics graphics)
    {
        // Title, background and frame are drawn only on the first pass after fullRedraw is set.
        // Later frames redraw just the item rows.
        if (fullRedraw)
        {
            fullRedraw = false;
            clearScreen(graphics);
            drawBackground(graphics);
            drawCenteredText(graphics, messages[5], 2);
            drawFrame(graphics, 34, 35);
        }
        int y = rowY(0, 2);
        // Clipping to the item strip lets clear and background repaint only the rows, and the clip
        // is then reset to the full 240 x 304 canvas.
        graphics.setClip(30, y, 180, 40);
        clearScreen(graphics);
        drawBackground(graphics);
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
                label = messages[OPTION_LABELS[item - 9]] + (soundOn ? " ON" : " OFF");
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
        repaintNeeded = true;
    }

    private void handleOptionsKey()
    {
        if (keyAction != 6 && keyAction != 18 && keyAction != 17)
        {
            if (keyAction == 19)
            {
                System.out.println("back to main menu from options  ");
                inSubmenu = false;
                setScreen(7);
                menuIndex = mainMenuIndex;
                return;
            }
            // With only two items, any up or down key swaps between 9 and 10.
            if (keyAction == 3 || keyAction == 9 || keyAction == 14 || keyAction == 13)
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
                soundOn = !soundOn;
                if (soundOn)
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
        font.drawInBox(graphics, messages[49], 0, 263, 240, 0, 14, 3);
        // animTimer counts frames on this screen; the message alone is shown while it is 2 or
        // less.
        animTimer++;
        if (animTimer <= 2)
        {
            repaintNeeded = true;
            return;
        }
        if (animTimer > 4)
        {
            // After the frames that wipe the data, control returns to the options screen with item
            // 10 selected.
            setScreen(25);
            menuIndex = 10;
        }
        else if (animTimer > 2)
        {
            // Runs on every frame where animTimer is 3 or 4. It clears the name, statistics,
            // totals, the 20 high scores and the grid, then writes through syncRecordStore and
            // saveOrLoadScores.
            initials = "XXX";
            playerName = "";
            hasProgress = false;
            firstMax = 0;
            firstMin = 0;
            score3 = 0;
            score4 = 0;
            totalPounds = 0L;
            totalPence = 0;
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
        repaintNeeded = true;
    }

    private void paintResetConfirm(Graphics graphics)
    {
        clearScreen(graphics);
        drawBackground(graphics);
        String question = messages[21];
        font.drawString(graphics, question, (240 - font.stringWidth(question)) >> 1, 145);
        drawFrame(graphics, 41, 42);
    }

    private void handleResetConfirmKey()
    {
        // Key 18 confirms and goes to screen 26; key 19 cancels back to the options screen.
        if (keyAction == 18)
        {
            setScreen(26);
            repaintNeeded = true;
            return;
        }
        if (keyAction == 19)
        {
            setScreen(25);
            menuIndex = 10;
            repaintNeeded = true;
        }
    }

    // ── Help menu ─────────────────────────────────────────────────────────────
    private void paintHelpMenu(Graphics graphics)
    {
        // Same pattern as paintOptions: static parts once, then only the two item rows are cleared
        // and redrawn each frame.
        if (fullRedraw)
        {
            fullRedraw = false;
            clearScreen(graphics);
            drawBackground(graphics);
            drawCenteredText(graphics, messages[6], 2);
            drawFrame(graphics, 34, 35);
        }
        int y = rowY(0, 2);
        graphics.setClip(30, y, 180, 40);
        clearScreen(graphics);
        drawBackground(graphics);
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
        repaintNeeded = true;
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
        font.drawIcon(graphics, 1, kind, leftX - pulseOffset, y, kind == 1 ? 1 : 0, 0, 0);
        font.drawIcon(graphics, 1, kind, rightX + pulseOffset, y, kind == 1 ? 0 : 1, 0, 0);
    }

    private void tickPulse(int interval)
    {
        // The post-increment means a step only happens on every (interval + 2)th call. With
        // interval 5, animTimer runs 0 through 6 and resets on the seventh call.
        if (animTimer++ > interval)
        {
            animTimer = 0;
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
        if (keyAction != 3 && keyAction != 9 && keyAction != 13 && keyAction != 14)
        {
            if (keyAction == 6 || keyAction == 17 || keyAction == 18)
            {
                if (menuIndex == 0)
                {
                    // Assigns screen directly rather than through setScreen. helpLines is cleared
                    // so the first help page is wrapped afresh.
                    screen = 23;
                    helpLines = null;
                    return;
                }
                screen = 24;
                return;
            }
            if (keyAction == 19)
            {
                // Back has three targets: screen 9 when entered with returnScreen 5, the pause
                // screen 20 when opened from pause, or the main menu. returnScreen is set to 5
                // again after setScreen, so it still holds 5 afterwards.
                if (returnScreen == 5)
                {
                    setScreen(9);
                    menuIndex = 17;
                    returnScreen = 5;
                    return;
                }
                if (openedFromPause)
                {
                    menuIndex = 17;
                    setScreen(20);
                    return;
                }
                System.out.println("back to main menu from help ");
                inSubmenu = false;
                setScreen(7);
                // Restores the main-menu highlight to the item that opened this menu.
                menuIndex = mainMenuIndex;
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
        drawBackground(graphics);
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
        repaintNeeded = true;
    }

    private void handleHelpTextKey()
    {
        // Keys 18, 7, 16, 17 and 6 go to the next page, 5 and 15 to the previous page, 19 goes
        // back, and 9/14 and 3/13 scroll by one line.
        if (keyAction != 18 && keyAction != 7 && keyAction != 16 && keyAction != 17 && keyAction != 6)
        {
            if (keyAction != 5 && keyAction != 15)
            {
                if (keyAction == 19)
                {
                    // Leaves for the help menu with its first item highlighted and the scroll
                    // reset.
                    setScreen(22);
                    helpLines = null;
                    menuIndex = 0;
                    helpScroll = 0;
                    return;
                }
                if (keyAction != 9 && keyAction != 14)
                {
                    if ((keyAction == 3 || keyAction == 13) && helpScroll > 0)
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
            TextRenderer renderer, boolean centered)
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
                renderer.drawInBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 17);
            }
            else
            {
                renderer.drawInBox(graphics, lines[line].trim(), x, y, area[2], area[3], lineHeight, 20);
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
            font.drawIcon(graphics, 1, 4, 116, 289, 0, 0, 0);
        }
        if (helpScroll > 0)
        {
            font.drawIcon(graphics, 1, 4, 116, 288, 2, 0, 0);
        }
    }

    // ── Controls screen ───────────────────────────────────────────────────────
    public final void paintControls(Graphics graphics)
    {
        clearScreen(graphics);
        drawBackground(graphics);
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
        if (keyAction == 19)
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
        drawBackground(graphics);
        String title = messages[4];
        drawSelector(graphics, 1, 64, 2, 176);
        tickPulse(5);
        drawCenteredText(graphics, title, 2);
        String heading = messages[24] + " " + messages[25] + " " + messages[32];
        int headingWidth = font.stringWidth(heading);
        font.drawString(graphics, heading, (240 - headingWidth) >> 1, 35);
        String pounds = formatMoney("\u00a3 " + totalPounds);
        String total;
        // Pence are padded to two digits after a comma. Example: 5 becomes ",05" and 45 becomes
        // ",45".
        if (totalPence <= 9)
        {
            total = pounds + ",0" + totalPence;
        }
        else
        {
            total = pounds + "," + totalPence;
        }
        int totalWidth = largeFont.stringWidth(total);
        largeFont.drawString(graphics, total, (240 - totalWidth) >> 1, 58);

        // The placeholders %S and %N in the label template are filled from messages 24 and 33.
        String maxLabel = replaceAll(replaceAll(messages[26], "%S", messages[24]), "%N", messages[33]);
        int maxLabelWidth = font.stringWidth(maxLabel);
        font.drawString(graphics, maxLabel, (240 - maxLabelWidth) >> 1, 84);
        // Values under 100 are shown as pence with a "P" suffix. Larger values show whole pounds
        // only, so 250 becomes "£ 2".
        String maxValue = firstMax < 100 ? "" + firstMax + "P" : "\u00a3 " + firstMax / 100;
        int maxValueWidth = mediumFont.stringWidth(maxValue);
        mediumFont.drawString(graphics, formatMoney(maxValue), (240 - maxValueWidth) >> 1, 107);

        String minLabel = replaceAll(replaceAll(messages[27], "%S", messages[24]), "%N", messages[33]);
        int minLabelWidth = font.stringWidth(minLabel);
        font.drawString(graphics, minLabel, (240 - minLabelWidth) >> 1, 133);
        String minValue = firstMin < 100 ? "" + firstMin + "P" : "\u00a3 " + firstMin / 100;
        int minValueWidth = mediumFont.stringWidth(minValue);
        mediumFont.drawString(graphics, formatMoney(minValue), (240 - minValueWidth) >> 1, 156);

        String thirdLabel = messages[28] + " : " + messages[31];
        int thirdLabelWidth = font.stringWidth(thirdLabel);
        font.drawString(graphics, thirdLabel, (240 - thirdLabelWidth) >> 1, 182);
        String thirdValue = score3 < 100 ? "" + score3 + "P" : "\u00a3 " + score3 / 100;
        int thirdValueWidth = smallFont.stringWidth(thirdValue);
        smallFont.drawString(graphics, formatMoney(thirdValue), (240 - thirdValueWidth) >> 1, 205);

        String fourthLabel = messages[28] + " : " + messages[30];
        int fourthLabelWidth = font.stringWidth(fourthLabel);
        font.drawString(graphics, fourthLabel, (240 - fourthLabelWidth) >> 1, 231);
        String fourthValue = score4 < 100 ? "" + score4 + "P" : "\u00a3 " + score4 / 100;
        int fourthValueWidth = smallFont.stringWidth(fourthValue);
        smallFont.drawString(graphics, formatMoney(fourthValue), (240 - fourthValueWidth) >> 1, 254);

        // returnScreen 0 shows the normal frame; any other value shows a blinking prompt instead.
        if (returnScreen == 0)
        {
            drawFrame(graphics, 40, 35);
        }
        else if (blinkCounter++ < 5)
        {
            // Blinking prompt at the bottom
            String prompt = messages[162];
            font.drawString(graphics, prompt, (240 - font.stringWidth(prompt)) >> 1, 288);
        }
        else if (blinkCounter > 10)
        {
            blinkCounter = 0;
        }
        // Always requests another frame so the arrows and the blinking prompt keep moving.
        repaintNeeded = true;
    }
}
