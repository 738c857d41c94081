/*
 * Runs a four-choice quiz round on a 240-pixel-wide MIDP canvas. paintRound draws the question and
 * the answer cards. handleInput moves the cursor with the moveCursor methods and checks the choice
 * against answers[]. paintFlashAndAdvance then flashes the card and either opens a letterbox band
 * for the next question or sets gameState to 6 for the result screens. The result screens wrap
 * their text once into wrappedLines, and their key handlers drop sprites and change gameState or
 * screen. Static helpers read little-endian packed resources and string tables. playTrack,
 * stopMusic and playerUpdate manage a single MMAPI Player.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    public static boolean started = false;
    public static boolean needsRedraw = true;
    public static boolean paused = false;
    /**
     * Action code read by the key handlers; -1 matches no case in any switch, so nothing happens.
     */
    public static int pendingAction = -1;
    public static final int[] extraActions = {2, 21, 22};
    public static final int[] menuRows = {12, 13, 14, 14};
    public static final int[] menuSequence = {12, 11, 10, 9, 7, 8};
    public static int tickCounter = 0;
    private static boolean firstFrame = true;
    public boolean drawBackground = true;
    public static final int[] altPalette = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992,
            -2351360, -1367806, -3399168};
    public static int blinkFrame = 0;
    public static int animToggle = 0;
    public static int blinkCounter2 = 0;
    public static final int[] confettiColors = {-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355,
            -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
            -8496514, -3543932};
    private static int hintIndex2;
    private static int scrollDelay;
    private static int repeatDelay;
    private static int repeatCount;
    private static boolean loaded;
    private static int menuIndex;
    public int menuSelection = 0;
    public static final char[][] charTable;
    private RecordStore recordStore = null;
    private int currentScore = 0;
    private int firstMax = 0;
    private int firstMin = 0;
    public static final int[][] levelTable;
    public static final int[] rewardTable;
    public static final int[] rectCoordsA;
    public static final int[] cardY;
    public static final int[] cardX;
    public static final int[] rectCoordsD;
    public static final int[] priceTable;
    private static int gameState;
    public static int coinsD;

    public TextRenderer cardSprites = null;
    public TextRenderer fontHud = null;

    public boolean answerLocked = false;
    public boolean flashActive = false;
    public boolean codeAEntered = false;

    public int entryCount = 0;
    public int bidIndex = 0;
    public int bidStep = 0;
    public int cursorFrame = 1;
    /**
     * Indexed by entryCount: answerTexts[entry] holds the question lines,
     * answerLabels[entry][slot] the label lines of each of the four cards, and answers[entry] the
     * 1-based slot of the correct card.
     */
    public String[][] answerTexts;
    public String[][][] answerLabels;
    public int[] answers;

    /**
     * Always 1..4 and used as slot+1 into cardX/cardY. It is reset to 1 after every answer.
     */
    public int selectedAnswer = 1;

    public boolean cardsVisible = true;
    public boolean finished = false;
    public Image backgroundImage2 = null;

    public boolean bgmPlaying = false;
    public int centerY = 152;
    public int bandHalfHeight = 0;

    public boolean alertShown = false;

    public int animStep = 0;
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

    public String titleText = null;
    public String loseMessage = null;
    public static int lastAmount;
    public static int[] resourceOffsets;
    public static byte[][] resourceBlobs;
    public static InputStream resourceStream;
    public static String[] messages;
    public static String[] cachedLabels;
    public static final int[] audioFormats;

    private Player musicPlayer = null;

    public int currentAnimation = -1;
    public static long lastKeyTime;
    public static boolean gameOver;
    public static int nextScreen;

    public static boolean audioEnabled;
    public static String[] wrappedLines;
    public static int flashTick;
    public int countdown = 0;
    public static Random random;
    public static TextRenderer font;
    private boolean cursorDrawn = false;
    private TextRenderer dimFont = null;
    private TextRenderer abRenderer = null;
    private static TextRenderer cachedFontC;
    public static int roundScore;
    public static int bonusScore;
    /**
     * Flash phase of the chosen card, 0..5, advanced once every four paints by flashTick.
     */
    private static int blinkTick;
    public static int bestWinnings;
    public static int bestEpisode;
    public int charIndex = 0;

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
            cardSprites.drawSprite(graphics, 0, 15, 14, 0, 0, 0);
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
                cardSprites.drawSprite(graphics, slot % 2 == 0 ? 2 : 1, rectCoordsA[slot], cardY[slot], 0, 0, 0);
                cardSprites.drawSprite(graphics, cursorFrame, cardX[selected - 1], cardY[selected - 1], 0, 0, 0);
                drawCenteredLines(graphics, answerLabels[entry][slot], rectCoordsD[slot], priceTable[slot]);
            }

            // Odd slots use frame 4 and even slots frame 6, plus animToggle. For example,
            // selectedAnswer 2 with animToggle 0 draws frame 6.
            cardSprites.drawSprite(graphics, animToggle + (selected % 2 == 1 ? 4 : 6), rectCoordsA[selected - 1], cardY[selected - 1], 0, 0, 0);
            drawFrame(graphics, 34, 38);

            updateBlink();
        } else {
            // Letterbox band shown between questions
            graphics.setColor(0);
            // The band is centred on centerY (152) and is 2*bandHalfHeight tall, with a border
            // line at each edge.
            graphics.fillRect(0, centerY - bandHalfHeight, 240, bandHalfHeight * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, centerY - bandHalfHeight, 240, centerY - bandHalfHeight);
            graphics.drawLine(0, centerY + bandHalfHeight, 240, centerY + bandHalfHeight);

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
                countdown = 15;
                nextScreen = 20;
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
                flashTick = 0;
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
                // Code 19 starts a 15-step countdown with nextScreen 20; this is the same in every
                // handler.
                countdown = 15;
                nextScreen = 20;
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

    private void drawScrollList(Graphics graphics, String[] items, int[] box, int lineHeight, int lineSpacing, TextRenderer renderer) {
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
            // While nextScreen is 13 the rows keep their spacing but no text is drawn.
            if (nextScreen != 13) {
                renderer.drawStringBoxed(graphics, items[row], x, rowY, box[2], box[3], lineHeight, 17);
            }

            rowY += lineHeight + lineSpacing;
        }
        // Scroll arrows
        if (animStep + 5 < items.length) {
            fontHud.drawIcon(graphics, 1, 0, 112, 86, 0, 0, 0);
        }
        if (animStep > 0) {
            fontHud.drawIcon(graphics, 1, 1, 112, 17, 0, 0, 0);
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
        if (flashTick++ > 2) {
            blinkTick++;
            flashTick = 0;
        }
        animToggle = 0;
    }

    private void paintWinScreen(Graphics graphics) {
        // A null wrappedLines marks the first paint of this screen. The wrap and, for a win, the
        // load of resource "/c" into cachedFontC run once, and flushRecords then releases the
        // loaded blocks.
        if (wrappedLines == null) {
            String text = null;
            if (alertShown) {
                text = titleText;
                clearSprites();
                loadResourceFile("/c");
                cachedFontC = loadFont(0, 0, null);
                flushRecords();
            } else {
                text = loseMessage;
            }
            wrappedLines = font.wrap(text, 240);
        }
        clearScreen(graphics);
        drawBackground2(graphics);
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
            if (blinkCounter2++ > 10) {
                blinkCounter2 = 0;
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
                    cachedFontC = null;
                    clearSprites();
                } else {
                    gameState = 1;
                    drawBackground = true;
                    cachedFontC = null;
                    abRenderer = null;
                    dimFont = null;
                    clearSprites();
                }
                break;
            case 19:
                countdown = 15;
                nextScreen = 20;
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
            // coinsD is 1-based into rewardTable, so it must be at least 1. The text is wrapped
            // once and reused until cleared.
            String msg = "GAGNEZ " + formatMoney("" + rewardTable[coinsD - 1])
                + "\u00a3 OU PLUS POUR PASSER CET EPISODE ";
            wrappedLines = font.wrap(msg, 240);
        }
        clearScreen(graphics);
        drawBackground2(graphics);
        drawLines(graphics, wrappedLines, 14, 3, font, false);
        drawFrame(graphics, 36, 38);
    }

            private void handleRestartKey() {
        switch (pendingAction) {
            case 6: case 17: case 18:
                // setScreen(16) runs with hintIndex2 at 0, and the value 10 is left in place
                // afterwards.
                hintIndex2 = 0;
                backgroundImage2 = null;
                cardSprites = null;
                dimFont = null;
                cachedLabels = null;
                fontHud = null;
                setScreen(16);
                hintIndex2 = 10;
                answerLocked = false;
                break;
            case 19:
                countdown = 15;
                nextScreen = 20;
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
            GameLogic.showStatus("CHARGEMENT...", 2);
        }
        needsRedraw = true;
    }

    // Packed file: 16-bit entry count, 32-bit offsets, then the data blocks
    public static final void loadResourceFile(String path) {
        try {
            resourceStream = "".getClass().getResourceAsStream(path);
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
                    resourceStream.read(resourceBlobs[i]);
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
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            byte[] header = new byte[2];
            resourceAsStream.read(header);
            int n;
            table = new String[n = readShortLE(header)];
            for (int i = 0; i < n; i++) {
                byte[] lenBytes = new byte[2];
                resourceAsStream.read(lenBytes);
                int len;
                byte[] data = new byte[len = readShortAt(lenBytes, 0)];
                resourceAsStream.read(data);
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
            gameOver = true;
        }
    }
}
