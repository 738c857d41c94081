/*
 * Implements the menu, option, help and text screens of a canvas game. Each screen pairs a draw
 * method, which paints into a 240 by 300 Graphics, with a key handler. The handler reads the
 * shared static keyCode and then moves menuIndex, changes the screen or sets repaintNeeded.
 * Screens share state through fields: menuIndex and lastMenu hold the selection, animTimer,
 * animOffset and animUp drive the pulsing arrows, score is the scroll offset into aboutText, and
 * cursorX3 and labels hold the wrapped help text. Most draw methods set repaintNeeded so the arrow
 * animation keeps running. Selecting a menu entry resets or restores game state, switches screen
 * and starts music track 9.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {


    // Draws the two blinking arrows on either side of a selection.
    private void drawBlinkPair(Graphics g, int i, int Messages, int j, int k, int word)
    {
        // Widening k by 2 makes the right arrow's clip start two pixels past the right edge that
        // was passed in.
        k += 2;
        // Only word 1 steps the shared animation and draws arrows. Any other value just repaints
        // the background under both clips, which erases the arrows. Steps happen once animTimer
        // passes 4, moving animOffset by 2 in a 0, 2, 4, 2, 0 cycle.
        if(word == 1)
        {
            if(animTimer++ > 4)
            {
                animTimer = 0;
                if(animUp)
                {
                    animOffset -= 2;
                    if(animOffset <= 0)
                        animUp = false;
                } else
                {
                    animOffset += 2;
                    if(animOffset >= 4)
                        animUp = true;
                }
            }
        }
        // With offset 0 the width is 10, and with offset 4 it is 26, so the clip covers every
        // position the arrow can reach.
        int width = 8 + animOffset * 4 + 2;
        // The clip limits drawScreen to the strip left of the selection, so only the old arrow
        // area is repainted before the new arrow is drawn.
        g.setClip(Messages - width - 2, j, width, 14);
        drawScreen(g);
        if(word == 1)
            smallFont.drawSprite(g, 1, i, (Messages - 8 - animOffset) - 2, j, 0, 0, 0);
        // The clip is reset to the full 240x300 before the right strip is set, so each strip is
        // set from a known full-screen clip.
        g.setClip(0, 0, 240, 300);
        g.setClip(Messages + k, j, width, 14);
        drawScreen(g);
        if(word == 1)
            smallFont.drawSprite(g, 1, i, Messages + k + 8 + animOffset, j, 1, 0, 0);
        g.setClip(0, 0, 240, 300);
    }

    /**
     * Paints the background for every screen except screen 13, which gets nothing here.
     */
    public final void drawScreen(Graphics g)
    {
        if(currentScreen == 13)
            return;
        else
        {
            paintBackground(g);
            return;
        }
    }

    private void moveCursor()
    {
        // Keys are ignored unless commandKey is 104.
        if(commandKey != 104)
            return;
        switch(keyCode)
        {
        // Codes 6, 17 and 18 confirm the highlighted entry.
        case 6: // '\006'
        case 17: // '\021'
        case 18: // '\022'
            selectMenuItem();
            repaintNeeded = true;
            return;

        // Moves up with wrap-around: from index 0 it jumps to the last entry of activeItems.
        // lastIndex keeps the previous position.
        case 3: // '\003'
        case 13: // '\r'
            lastIndex = menuIndex;
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = activeItems.length - 1;
            repaintNeeded = true;
            return;

        // Moves down, wrapping past the last entry back to 0.
        case 9: // '\t'
        case 14: // '\016'
            lastIndex = menuIndex;
            menuIndex++;
            if(menuIndex > activeItems.length - 1)
                menuIndex = 0;
            repaintNeeded = true;
            return;

        // These codes fall through to default and do nothing.
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
        case 5: // '\005'
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 15: // '\017'
        case 16: // '\020'
        default:
            return;
        }
    }


    /**
     * Saves with persistState(false), copies hasSavedName into hasSave2, then enters screen 17
     * with the counters and cursors cleared. Setting animTimer to -1 adds one extra call before
     * the first arrow step.
     */
    private void resetGame2()
    {
        persistState(false);
        hasSave2 = hasSavedName;
        itemHeight = 0;
        changeScreen(17);
        bonusMultiplier = 5;
        animTimer = -1;
        letterCount = 0;
        cursorX = 0;
		cursorY = 0;
        cursorY2 = 0;
        lastMessage = "";
        lastDigit = -1;
        gameOver = false;
    }

    /**
     * The action comes from activeItems[menuIndex], so the order of activeItems decides what each
     * row does. lastMenu is stored so back keys in other handlers can restore this row.
     */
    private void selectMenuItem()
    {
        firstFrame = false;
        introShown = true;
        autoPlay = true;
        lastMenu = menuIndex;
        switch(activeItems[menuIndex])
        {
        default:
            break;

        case 3: // '\003'
            firstFrame = false;
            introShown = true;
            autoPlay = true;
            // The cursorShown latch makes persistState(true) run only on the first pass through
            // this entry.
            if(!cursorShown)
            {
                cursorShown = true;
                persistState(true);
            }
            changeScreen(13);
            GameEngine.showStatus("CHARGEMENT...", 2);
            playMusic(9);
            break;

        case 2: // '\002'
            gameOver2 = true;
            resetGame2();
            // Find the first empty board cell, row by row.
            for(int k1 = 0; k1 < 4; k1++)
            {
                // flag stays true while a row has no empty cell, and the loop then goes on to the
                // next row. The first zero found ends both loops. For example, if row 0 is full
                // and row 1 has a zero at cell 2, then curLevel is 7, column is 1 and curCol is 2.
                // If the board is full, all three keep their old values.
                boolean flag = true;
                for(int i2 = 0; i2 < 5; i2++)
                {
                    if(board[i2 + k1 * 5] == 0)
                    {
                        curLevel = i2 + k1 * 5;
                        column = k1;
                        curCol = i2;
                        flag = false;
                        break;
                    }
                }

                if(flag)
                    continue;
                break;
            }

            // When canSave is set, bonus counts the nonzero cells across all 20.
            if(canSave)
            {
                bonus = 0;
                for(int l1 = 0; l1 < 20; l1++)
                    if(board[l1] != 0)
                        bonus++;

            }
            countFilledRows();
            playMusic(9);
            break;

        case 1: // '\001'
            resetGame2();
            gameOver2 = false;
            playMusic(9);
            break;

        case 4: // '\004'
            persistState(false);
            changeScreen(11);
            playMusic(9);
            break;

        // Opens screen 25 on menuIndex 9, which is the first option row drawn by drawOptionsMenu.
        case 5: // '\005'
            changeScreen(25);
            menuIndex = 9;
            playMusic(9);
            break;

        case 6: // '\006'
            menuIndex = 0;
            changeScreen(22);
            playMusic(9);
            break;

        case 7: // '\007'
            changeScreen(14);
            playMusic(9);
            break;

        case 8: // '\b'
            changeScreen(15);
            playMusic(9);
            break;
        }
    }

    /**
     * Counts full rows starting from row 0 and stops at the first row with a zero. For example,
     * with rows 0 and 1 full, row 2 holding a zero and row 3 full, the result is 2. finalCleared
     * overrides the count with 3.
     */
    private void countFilledRows()
    {
        filledRows = 0;
        for(int index = 0; index < 4; index++)
        {
            boolean full = true;
            for(int column = 0; column < 5; column++)
            {
                if(board[column + index * 5] == 0)
                {
                    full = false;
                    break;
                }
            }
            if(!full)
                break;
            filledRows++;
        }
        if (finalCleared) {
            filledRows = 3;
        }
    }

    public final void drawHighScores(Graphics g)
    {
        drawBlackBackground(g);
        int i = 0;
        int j = 0;
        int k = 0;
        drawCenteredLabel(g, messages[7], 2);
        int k1 = 57;
        int l1 = 0;
        for(int l = score; l < score + 11; l++)
        {
            String s = null;
            if(l == 1)
                s = aboutText[l] + midletVersion;
            else
                s = aboutText[l];
            // Entries equal to "^" draw nothing but still advance y, leaving a blank line.
            if(!s.equals("^"))
                smallFont.drawStringInBox(g, s, 0, k1, 240, 300, 14, 17);
            k1 += 17;
            if(l + 1 >= aboutText.length)
                break;
        }

        // These flags come from the page just drawn. handleScroll reads them on the next key, and
        // drawSlantedEdges uses them to show the scroll markers.
        canScrollUp = true;
        canContinue = true;
        if(score <= 0)
            canScrollUp = false;
        if(score + 11 >= aboutText.length)
            canContinue = false;
        g.setColor(0xffffff);
        drawSlantedEdges(g, 125, 278, 125, 278, 10, canContinue, canScrollUp, 4);
        drawSoftKeyLabels(g, 40, 35);
    }

    /**
     * Pages by 11 lines, the same page size drawHighScores uses. The only bounds are the flags
     * computed during the last draw.
     */
    private void handleScroll()
    {
        switch(keyCode)
        {
        case 5: // '\005'
        case 15: // '\017'
            if(canScrollUp)
            {
                score -= 11;
                repaintNeeded = true;
            }
            break;

        case 7: // '\007'
        case 16: // '\020'
            if(canContinue)
            {
                score += 11;
                repaintNeeded = true;
            }
            break;

        case 19: // '\023'
            // Code 19 rewinds to the first page and returns to screen 7.
            score = 0;
            changeScreen(7);
            break;
        }
        // Clearing keyCode stops the same press from being handled again.
        keyCode = -1;
    }

    /**
     * The two rows use menuIndex 9 and 10, and menuRows[i - 9] gives each row's message index.
     */
    private void drawOptionsMenu(Graphics g)
    {
        redrawAll = false;
        drawBlackBackground(g);
        drawLogo(g);
        drawCenteredLabel(g, messages[5], 2);
        drawSoftKeyLabels(g, 34, 35);
        // computeRowY(0, 2) gives 150 - 20 + 3 = 133, and the second row lands at 153.
        int rowY = computeRowY(0, 2);
        int aux = 0;
        // Menu indices 9 and 10 are the two option rows.
        for(int i = 9; i < 11; i++)
        {
            aux = 0;
            String text = null;
            if(i != 9)
            {
                text = messages[menuRows[i - 9]];
                aux = smallFont.stringWidth(messages[menuRows[i - 9]]);
            } else
            {
                // The width is measured with "OFF", so the centring and bracket positions do not
                // change when the text switches between ON and OFF.
                aux = smallFont.stringWidth(messages[menuRows[i - 9]] + "OFF");
                text = messages[menuRows[i - 9]] + (bonusActive ? " ON" : " OFF");
            }
            smallFont.drawString(g, text, 120 - (aux >> 1), rowY);
            if(menuIndex == i)
                drawSelectionBrackets(g, 0, (240 - aux >> 1) - 16, rowY, (240 + aux >> 1) + 16);
            rowY = computeRowY(i + 1 - 9, 2);
        }

        advanceAnim(5);
        repaintNeeded = true;
    }

    /**
     * Confirming on row 9 flips bonusActive and starts or stops the music to match. Row 10 opens
     * screen 27. Code 19 returns to screen 7 and restores lastMenu. With only two rows, any up or
     * down code swaps between 9 and 10.
     */
    private void handleSoundToggle()
    {
        if (keyCode == 6 || keyCode == 18 || keyCode == 17)
        {
            if(menuIndex == 9)
            {
                bonusActive = !bonusActive;
                if(bonusActive)
                {
                    playMusic(9);
                } else
                {
                    stopMusic();
                }
            } else
            if(menuIndex == 10)
                changeScreen(27);
        } else
        if(keyCode == 19)
        {
            changeScreen(7);
            menuIndex = lastMenu;
        } else
        if(keyCode == 3 || keyCode == 9 || keyCode == 14 || keyCode == 13)
            if(menuIndex == 9)
                menuIndex = 10;
            else
            if(menuIndex == 10)
                menuIndex = 9;
    }

    // Shows the message for a few frames, then wipes all saved progress.
    private void drawClearing(Graphics g)
    {
        drawBlackBackground(g);
        drawSoftKeyLabels(g, 40, 40);
        smallFont.drawStringInBox(g, messages[49], 0, 259, 240, 0, 14, 3);
        // animTimer is used as a frame counter here. The wipe block runs while the count after the
        // increment is 3 or 4, and above 4 the screen leaves for screen 25 on row 10.
        animTimer++;
        if(animTimer > 4)
        {
            changeScreen(25);
            menuIndex = 10;
        } else
            if(animTimer > 2)
            {
                playerName = "XXX";
                lastMessage = "";
                hasSavedName = false;
                bonusA = 0;
                bonusB = 0;
                bonusC = 0;
                bonusD = 0;
                elapsedTime = 0L;
                cents = 0;
                for(int i = 0; i < 20; i++)
                    barHistory[i] = 0;

                for(int j = 0; j < 20; j++)
                    board[j] = 0;

                // The cleared fields are persisted, then accessRecords(true) runs.
                persistState(true);
                accessRecords(true);
            }
        repaintNeeded = true;
    }

    private void drawMessage(Graphics g)
    {
        drawBlackBackground(g);
        drawLogo(g);
        String s = messages[21];
        // 240 - width >> 1 evaluates as (240 - width) / 2, which centres the message horizontally
        // at y=143.
        smallFont.drawString(g, s, 240 - smallFont.stringWidth(s) >> 1, 143);
        drawSoftKeyLabels(g, 41, 42);
    }

    /**
     * Code 18 opens screen 26. Code 19 goes back to screen 25 with row 10 selected.
     */
    private void handleEndKeys() {
        if (keyCode == 18) {
            changeScreen(26);
            repaintNeeded = true;
            return;
        }
        if (keyCode == 19) {
            changeScreen(25);
            menuIndex = 10;
            repaintNeeded = true;
        }
    }

    /**
     * Draws the two rows from choiceRows, selected by menuIndex 0 and 1, with the same layout and
     * bracket animation as drawOptionsMenu.
     */
    private void drawMainMenu(Graphics g)
    {
        redrawAll = false;
        drawBlackBackground(g);
        drawLogo(g);
        drawCenteredLabel(g, messages[6], 2);
        drawSoftKeyLabels(g, 34, 35);
        int rowY = computeRowY(0, 2);
        int action = 0;
        for(int index = 0; index < 2; index++)
        {
            int textWidth = smallFont.stringWidth(messages[choiceRows[index]]);
            smallFont.drawString(g, messages[choiceRows[index]], 120 - (textWidth >> 1), rowY);
            if(menuIndex == index)
                drawSelectionBrackets(g, 0, (240 - textWidth >> 1) - 16, rowY, (240 + textWidth >> 1) + 16);
            rowY = computeRowY(index + 1, 2);
        }

        advanceAnim(5);
        repaintNeeded = true;
    }

    /**
     * Centres count rows spaced 20 px around y=150. For an odd count of 1, the row is at 143. For
     * an even count of 2, the rows are at 133 and 153.
     */
    private int computeRowY(int index, int count) {
        if (count % 2 == 1) {
            return 150 - ((count >> 1) - index) * 20 - 7;
        }
        return 150 - ((count >> 1) - index) * 20 + 3;
    }


    /**
     * Both arrows move outward by animOffset. local 1 swaps the flip values, reversing the
     * direction both arrows point.
     */
    private void drawSelectionBrackets(Graphics graphics, int local, int leftX, int arrowY, int rightX)
    {
        smallFont.drawSprite(graphics, 1, local, leftX - animOffset, arrowY, local != 1 ? 0 : 1, 0, 0);
        smallFont.drawSprite(graphics, 1, local, rightX + animOffset, arrowY, local != 1 ? 1 : 0, 0, 0);
    }

    /**
     * Steps once animTimer was already above threshold before its increment, then restarts the
     * count at 0. With threshold 5, starting from 0, the seventh call makes a step.
     */
    private void advanceAnim(int threshold)
    {
        if(animTimer++ > threshold)
        {
            animTimer = 0;
            if(animUp)
            {
                animOffset -= 2;
                if(animOffset <= 0)
                    animUp = false;
            } else
            {
                animOffset += 2;
                if(animOffset >= 4)
                    animUp = true;
            }
        }
    }

    /**
     * Up and down codes swap between the two rows. Code 19 goes back to screen 9 when
     * pendingAction is 6, to screen 20 when bonusReady is set, and otherwise to screen 7 with
     * lastMenu restored.
     */
    private void handleSelectionKeys()
    {
        if(keyCode == 3 || keyCode == 9 || keyCode == 13 || keyCode == 14)
        {
            if(menuIndex == 0)
            {
                menuIndex = 1;
                return;
            }
            if(menuIndex == 1)
            {
                menuIndex = 0;
                return;
            }
        } else
        if(keyCode == 19)
        {
            if(pendingAction == 6)
            {
                changeScreen(9);
                menuIndex = 17;
                pendingAction = 6;
                return;
            }
            if(bonusReady)
            {
                menuIndex = 17;
                changeScreen(20);
                return;
            } else
            {
                changeScreen(7);
                menuIndex = lastMenu;
                return;
            }
        } else
        if(keyCode == 6 || keyCode == 17 || keyCode == 18)
        {
            // Sets currentScreen directly instead of calling changeScreen. Clearing labels makes
            // the next drawHelpPage wrap its text again.
            if(menuIndex == 0)
            {
                currentScreen = 23;
                labels = null;
            } else
            {
                currentScreen = 24;
            }
            return;
        }
    }

    private void drawHelpPage(Graphics g)
    {
        drawBlackBackground(g);
        drawLogo(g);
        drawCenteredLabel(g, messages[13], 2);
        // Shows the current page as [n/5], where menuIndex 0 to 4 is the page.
        String s = "[" + (menuIndex + 1) + "/" + 5 + "]";
        smallFont.drawString(g, s, 120 - (smallFont.stringWidth(s) >> 1), 26);
        drawSelectionBrackets(g, 1, 69, 2, 171);
        advanceAnim(5);
        // The wrapped lines for messages[189 + menuIndex] are cached in labels until a page change
        // or exit clears them.
        if(labels == null)
            labels = smallFont.wrapText(messages[189 + menuIndex], 240);
        // The box is {x, y, width, height} = {0, 31, 240, 244}, and it is read by drawWrappedText.
        int ai[] = {
            0, 31, 240, 244
        };
        drawWrappedText(g, labels, ai, 14, 3, 12, smallFont, true);
        drawSoftKeyLabels(g, 36, 35);
        repaintNeeded = true;
    }

    /**
     * Forward and confirm codes go to the next page, and codes 5 and 15 go back a page. Codes 9/14
     * and 3/13 scroll by one line. cursorX3 stops where 12 lines, the visible count, still fit.
     */
    private void handleHelpKeys()
    {
        if(keyCode == 18 || keyCode == 7 || keyCode == 16 || keyCode == 17 || keyCode == 6)
        {
            changePage(1);
        } else
        if(keyCode == 5 || keyCode == 15)
        {
            changePage(-1);
        } else
        if(keyCode == 19)
        {
            // Leaving clears the cache, the page and the scroll so the next visit starts on page
            // 1.
            changeScreen(22);
            labels = null;
            menuIndex = 0;
            cursorX3 = 0;
        } else
        if(keyCode == 9 || keyCode == 14)
        {
            if(cursorX3 + 12 < labels.length)
                cursorX3++;
        } else
        if(keyCode == 3 || keyCode == 13)
        {
            if(cursorX3 > 0)
                cursorX3--;
        }
    }

    /**
     * Page numbers wrap between 0 and 4. The cache and the scroll are reset so the new page is
     * wrapped and shown from its top.
     */
    private void changePage(int increment)
    {
        labels = null;
        menuIndex += increment;
        if(menuIndex > 4)
            menuIndex = 0;
        else
        if(menuIndex < 0)
            menuIndex = 4;
        cursorX3 = 0;
    }

    // Draws the visible lines vertically centred in the box {x, y, width, height}, with scroll arrows.
    private void drawWrappedText(Graphics g, String lines[], int offset[], int lineHeight, int margin, int maxVisible, Sprite font, boolean align)
    {
        // offset[0] is the box x and offset[1] is its y.
        int area = offset[0];
        int x = offset[1];
        int y = lines.length;
        int height = 0;
        // height is the number of lines shown, which is the smaller of the line count and
        // maxVisible.
        height = y <= maxVisible ? y : maxVisible;
        y = 0;
        // The visible block is centred vertically in the box. For example, with 12 lines,
        // lineHeight 14, margin 3 and box height 244 (even case): 31 + (122 - 102 + 1) gives y=52.
        if(height % 2 == 1)
            y = x + ((offset[3] >> 1) - ((height - 1) * (lineHeight + margin) >> 1) - (lineHeight >> 1));
        else
            y = x + ((offset[3] >> 1) - (height * (lineHeight + margin) >> 1) + (margin >> 1));
        for(int j = cursorX3; j < cursorX3 + height; j++)
        {
            // The anchors 17 and 20 have the values of Graphics HCENTER|TOP and LEFT|TOP.
            if(align)
                font.drawStringInBox(g, lines[j].trim(), area, y, offset[2], offset[3], lineHeight, 17);
            else
                font.drawStringInBox(g, lines[j].trim(), area, y, offset[2], offset[3], lineHeight, 20);
            if(j + 1 > lines.length)
                break;
            y += lineHeight + margin;
        }

        // The lower arrow appears when lines remain below the window, and the upper arrow when
        // cursorX3 has scrolled past the first line.
        if(cursorX3 + maxVisible < lines.length)
            smallFont.drawSprite(g, 1, 4, 116, 285, 0, 0, 0);
        if(cursorX3 > 0)
            smallFont.drawSprite(g, 1, 4, 116, 284, 2, 0, 0);
    }

    /**
     * Draws a key diagram: key 2 at top centre, keys 4 and 6 below it, key 8 under those, and
     * then, under a second title, key 5 with two lines of text to its right.
     */
    public final void drawControls(Graphics g)
    {
        int i=0, k=0, l=0;
        drawBlackBackground(g);
        drawLogo(g);
        g.setColor(0xcccccc);
        drawCenteredLabel(g, messages[14], 2);
        String sTitle = messages[58];
        int titleWidth = smallFont.stringWidth(sTitle);
        int x = 240 - titleWidth >> 1;
        smallFont.drawString(g, sTitle, x, 34);
        g.drawLine(x, 49, x + titleWidth, 49);
        // drawKeyButton returns the y of its description. Adding 22 places the next row of keys
        // below that text.
        int y0 = drawKeyButton(g, "2", 109, 62, messages[53]);
        y0 += 22;

        drawKeyButton(g, "4", 65, y0, messages[54]);
        int y2 = drawKeyButton(g, "6", 153, y0, messages[55]);
        y2 += 22;
        y2 = drawKeyButton(g, "8", 109, y2, messages[56]);

        y2 += 22 + 14;
        sTitle = messages[59];
        x = 240 - (titleWidth = smallFont.stringWidth(sTitle)) >> 1;
        smallFont.drawString(g, sTitle, x, y2);
        y2 += 14;
        g.drawLine(x, y2 + 1, x + titleWidth, y2 + 1);

        y2 += 17;
        titleWidth = smallFont.stringWidth(messages[60]);
        k = smallFont.stringWidth(messages[61]);
        if(titleWidth > k) {
            k = titleWidth;
        }
        // Centres the 5 key together with the wider of the two text lines within 218 px.
        x = (218 - k >> 1) - 3;
        drawKeyButton(g, "5", x, y2, null);
        x += 25;
        // Net -4 moves the first text line up from the key's top edge.
        y2 += 11 - 14 - 1;
        smallFont.drawString(g, messages[60], x, y2);
        y2 += 17;
        smallFont.drawString(g, messages[61], x, y2);

        drawSoftKeyLabels(g, 40, 35);
    }

    /**
     * Draws a 22 px square with a grey outer ring and centres the label inside it. The -7 is half
     * of the 14 px line height. Returns the y of the description line, or y unchanged when
     * description is null.
     */
    private int drawKeyButton(Graphics g, String label, int x, int y, String description) {
        int keySize = 22;
        g.setColor(0x888888);
        g.drawRect(x - 1, y - 1, keySize + 2, keySize + 2);
        g.setColor(0xcccccc);
        g.drawRect(x, y, keySize, keySize);
        smallFont.drawString(g, label, x + (keySize >> 1) - (smallFont.stringWidth(label) >> 1), y + (keySize >> 1) - 7);
        if (description != null) {
            y += 25;
            smallFont.drawString(g, description, x + (keySize >> 1) - (smallFont.stringWidth(description) >> 1), y);
        }
        return y;
    }


    private void handleBackKey()
    {
        // Code 19 returns to screen 22 with menuIndex 1.
        if(keyCode == 19)
        {
            changeScreen(22);
            menuIndex = 1;
        }
    }

    public boolean paused = false;
    public static boolean repaintNeeded = true;
    public static boolean started = false;
    public static int keyCode = -1;
    /**
     * introFrames and introFrameTimes are paired index for index and have the same length of 14.
     */
    public static final int[] introFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] introFrameTimes = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    /**
     * loopFrames and loopFrameTimes are paired index for index and both have length 11.
     */
    public static final int[] loopFrames = {6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
    public static final int[] loopFrameTimes = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] riseFrames = {12, 13, 14, 14};
    public static final int[] dropFrames = {12, 11, 10, 9, 7, 8};
    private static int bonusCount = 0;
    private int idleTicks = 0;
    public int cursorY2 = 0;
    public boolean redrawAll = true;
    private boolean suspended = false;
    private static String[] aboutText;
    private static int bonusMultiplier;
    public static final int[] menuRows;
    public static final int[] choiceRows;
    private static int commandKey;
    /**
     * Always 0, 2 or 4. It is shared by every arrow drawing, so all screens pulse together.
     */
    public static int animOffset;
    public static boolean animUp;
    private static boolean loadedOnce;
    public int lastMenu = 0;
    public int lastIndex = 0;
    public boolean autoPlay = true;
    public int[] activeItems;
    /**
     * Also serves as the index of the first aboutText line on screen, changing in steps of 11.
     */
    public static int score;
    public boolean canScrollUp = false;
    public boolean canContinue = true;
    public String[] labels;
    /**
     * Index of the first visible wrapped line, from 0 up to the point where 12 lines reach the end
     * of labels.
     */
    public int cursorX3 = 0;
    public static int[] barHistory;
    public int itemHeight = 0;
    public boolean hasSave2 = false;
    public boolean gameOver = false;
    public char currentChar = ' ';
    public static String lastMessage;
    public int letterCount = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public int lastDigit = -1;
    private int saveSlot = 0;
    private boolean hasSave = false;
    private boolean hasSavedName = false;
    /**
     * 4 rows of 5 cells, where cell = column + row * 5. The value 0 marks an empty cell for the
     * search and the row count.
     */
    private int board[] = new int[20];
    private int bonusA = 0;
    private int bonusB = 0;
    private int bonusC = 0;
    private int bonusD = 0;
    private String playerName = "XXX";
    public static long elapsedTime;
    public static int cents;
    public static int filledRows;
    public static int column;
    public static int curCol;
    public static int curLevel;
    public boolean bonusReady = false;
    public boolean gameOver2 = false;
    public int bonus = 0;
    public boolean finalCleared = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public static String[] messages;
    public static boolean firstFrame;
    private static boolean introShown;
    public static int currentScreen;
    public static int pendingAction;
    public static boolean bonusActive;
    /**
     * Shared counter used by advanceAnim, drawBlinkPair and drawClearing, so switching screens
     * carries its value across.
     */
    public static int animTimer;
    public int menuIndex = 0;
    public static int tickCount;
    public static Sprite smallFont;
    public static final String midletVersion;
    private boolean canSave = true;
    private boolean cursorShown = false;
    public static final int boardCount;
    public static int stageTime;
    public static int stageScore;
    public static int stageBonus;
    public static int stageMoves;
    public static int stageLevel;
    public int waitTicks = 0;
}
