/*
 * Runs a four-choice quiz game on one canvas: a level grid, question screens with four answer
 * cards, win and lose screens, a timed title screen, packed-resource and string-table loading, and
 * music playback. Key handlers read the shared static keyCode and only change fields such as
 * bgStep, active, difficulty and currentScreen, and the paint methods draw from those fields on
 * the next frame. A correct or wrong choice sets active to false, which makes paintQuestion call
 * animateAnswerFlash every frame until the answer resolves. Text wrapped for the end screens is
 * cached in wrappedLines until a handler sets it back to null. Packed data must be loaded with
 * loadPackedResource before getPackedResource is read and then dropped with unloadPackedResource.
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

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

  public boolean paused2 = false;

  public static Random random;
  public static boolean repaintNeeded = true;

  /**
   * Holds the code of the last key, which every handler switches on; -1 is its starting value.
   */
  public static int keyCode = -1;
  public static long lastKeyTime;
  public static boolean muted = false;

  /**
   * playMusic does nothing unless this flag is true.
   */
  public static boolean bonusActive;
  public static int bestScore;
  public static int bestBet;
  public static String[] pageStrings;
  public static int bonusPoints;
  public static Sprite smallFont;
  private static Sprite cacheC;
  /**
   * Set by playerUpdate when track 3 reaches its end.
   */
  public static boolean firstFrame;

  private static int bonusScore;

  public static int currentScreen;

  public static final int[] blinkDurations = { 1, 1, 10 };
  public static final int[] rowCounts = { 12, 13, 14, 14 };
  public static final int[] colCounts = { 12, 11, 10, 9, 7, 8 };

  public static final String[] playerNames = { "PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID",
      "PHILIPPE", "PASCAL", "JEROME", "FLORENCE", "ALEXANDRA", "AMADOU", "CHRISTOPHE", "FRED" };

  private static int difficulty;

  private static int[] animTable2;
  /**
   * Entry bytes from the last loadPackedResource, indexed like rankingTable.
   */
  public static byte[][] resourceBytes;
  /**
   * Byte offsets of each packed entry, read little-endian from the pack header.
   */
  public static int[] rankingTable;
  public static InputStream resourceStream;
  /**
   * Number of entries in the current pack, or 0 after unloadPackedResource.
   */
  public static int rankingPoints;
  /**
   * drawTitleScreen reads entries 196 to 198, so the table must hold at least 199 strings.
   */
  public static String[] messages;

  public static final int[][] answerTable;

  public static final int[] cardIcons;

  public static final int[] rewardTable;

  public static final int[] cardY;
  public static final int[] cardX;
  public static final int[] panelTop;
  public static final int[] panelRight;
  /**
   * Indexed by bannerIndex - 1, so bannerIndex must stay in 1..11 while a question is shown.
   */
  public static final int[] paletteDark = { -16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424,
      -3924992, -2351360, -1367806, -3399168 };
  public static final int[] bonusAnswers;
  public static final int[] colorsB;
  public static final int[] musicTypes;
  /**
   * Only the first ten colours are used by the win-screen dots.
   */
  public static final int[] colorPalette = { -10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700,
      -278355, -10003331, -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584,
      -8496514, -3543932 };

  private RecordStore recordStore = null;
  private int saveSlot = 0;
  public boolean redrawAll = true;
  public int menuIndex = 0;
  private boolean audioReady = false;

  public static int cursorFrame = 0;
  public static int bannerIndex = 0;
  public static int animTick2 = 0;
  public static int difficultyCopy;

  public Sprite cardSprite = null;
  public Sprite fontBody = null;
  public boolean bonusReady = false;

  public boolean cleared = false;

  private static int bonusMultiplier;
  /**
   * Counts wrong answers; animateAnswerFlash ends the game once it reaches 2.
   */
  private static int charPos;

  private static int clipWidth;
  private static int clipHeight;
  private static int blinkCounter;
  private static boolean stateFlag;
  private static int savedValue;
  /**
   * Level-grid cursor: column wraps in 0..3 and curCol in 0..4, and curLevel holds the cellIndex
   * of the last checked cell.
   */
  public static int column;
  public static int curCol;
  public static int curLevel;
  /**
   * Sets how far into the grid the cursor may move, up to cellIndex (filledRows + 1) * 5.
   */
  public static int filledRows;
  private static int commandKey;

  public int[] pathA = { 2, 2, 10, 8, 4, 12 };
  public int[] distanceTable = { 2, 10, 8, 4, 12, 4 };

  /**
   * Progress counters into pathA and distanceTable; any arrow move resets both to 0.
   */
  public int gridCols = 0;
  public int gridRows = 0;

  public String hintText = null;
  public String goalText = null;
  /**
   * gridX is the current question index and gridY the number of questions in the round.
   */
  public int gridX = 0;
  public int gridY = 0;

  public String[][] questionLines;

  public String[][][] answerLines;
  /**
   * Holds the right card number, 1..4, for each question, compared directly with bgStep.
   */
  public int[] correctAnswers;

  /**
   * Selected answer card, 1..4; the card arrays are indexed with bgStep - 1.
   */
  public int bgStep = 1;
  /**
   * False while the result of an answer is flashing, and input is ignored then.
   */
  public boolean active = true;
  public boolean bonusRound = false;
  public Image background = null;

  public int dialogIndex = 0;
  /**
   * isLosing shows the "QUESTION n" banner before a question, and introActive is true while its
   * bars are still opening.
   */
  public boolean introActive = false;
  public boolean isLosing = false;
  /**
   * Vertical centre of the banner; idleTicks is its half-height in pixels.
   */
  public int centerY = 150;
  public int idleTicks = 0;
  /**
   * Counts flash steps of the answer animation; animTimer counts frames within a step.
   */
  private static int fallSpeed;

  public static int animTimer;
  public static int bonusTimer;
  /**
   * Cached wrapped end-screen text; null forces drawEndScreen or drawLoseScreen to wrap it again.
   */
  public static String[] wrappedLines;

  private boolean cursorShown = false;
  private Player musicPlayer = null;
  /**
   * Number of the playing track, or -1 after stopMusic.
   */
  public int currentPose = -1;
  public boolean gameWon = false;
  public boolean finalCleared = false;
  private Sprite cachedFont = null;
  private Sprite abSprite = null;
  public int correctCount = 0;

  public int blinkFrame = 1;

  private void moveSelection() {
    // Only the code groups listed below do anything; other key codes fall through to default and
    // change nothing.
    switch (keyCode) {
    case 1:
    case 2:
    case 4:
    case 8:
    case 10:
    case 11:
    case 12:
      // Typing the pathA sequence reveals the answers; the distanceTable sequence raises filledRows.
      if (!cleared) {
        if (pathA[gridCols] == keyCode) {
          gridCols++;
          if (gridCols >= pathA.length)
            cleared = true;
        } else
          gridCols = 0;
      }
      if (!finalCleared) {
        if (distanceTable[gridRows] == keyCode) {
          gridRows++;
          if (gridRows >= distanceTable.length) {
            finalCleared = true;
            // A full distanceTable sequence sets filledRows to 3, which raises the grid limit from
            // (0 + 1) * 5 = 5 to (3 + 1) * 5 = 20.
            filledRows = 3;
            return;
          }
          break;
        }
        gridRows = 0;
      }
      break;

    case 3:
    case 13:
      curLevel = cellIndex(column - 1, curCol);
      // Moves are refused when the target cell lies beyond the unlocked limit; curCol moves below
      // are never limited.
      if (curLevel > (filledRows + 1) * 5)
        return;
      column--;
      if (column < 0)
        column = 3;
      gridCols = 0;
      gridRows = 0;
      return;

    case 5:
    case 15:
      curCol--;
      if (curCol < 0)
        curCol = 4;
      gridCols = 0;
      gridRows = 0;
      return;

    case 6:
    case 17:
    case 18:
      // Picks the cell under the cursor only if it is unlocked, clears the cached end-screen text
      // and moves difficulty to 3.
      curLevel = cellIndex(column, curCol);
      if (curLevel <= (filledRows + 1) * 5) {
        animTimer = 0;
        bonusMultiplier = 0;
        wrappedLines = null;
        difficulty = 3;
        gridCols = 0;
        gridRows = 0;
        return;
      }
      break;

    case 7:
    case 16:
      curCol++;
      if (curCol > 4)
        curCol = 0;
      gridCols = 0;
      gridRows = 0;
      return;

    case 9:
    case 14:
      curLevel = cellIndex(column + 1, curCol);
      if (curLevel > (filledRows + 1) * 5)
        return;
      column++;
      if (column > 3)
        column = 0;
      gridCols = 0;
      gridRows = 0;
      return;

    case 19:
      // Puts the cursor back at the top-left cell before changeScreen(7).
      column = 0;
      curCol = 0;
      changeScreen(7);
      gridCols = 0;
      gridRows = 0;
      return;

    default:
      break;
    }
  }

  /**
   * Draws count distinct values from 0..range-1 that are not among the first excludedCount entries
   * of excluded; count must not exceed the number of allowed values, or the loop can never end.
   */
  private int[] pickRandomIndices(int count, int range, int[] excluded, int excludedCount) {
    int[] result = new int[count];
    int filled = 0;
    boolean complete = false;
    while (!complete) {
      boolean ok = true;
      // The remainder lies strictly between -range and range, so its absolute value is a valid
      // index.
      int idx = Math.abs(random.nextInt() % range);
      if (filled != 0) {
        for (int j = 0; j < filled; j++) {
          if (result[j] == idx) {
            ok = false;
            break;
          }
          // The excluded check runs once for each value already drawn; it only needs one match to
          // reject idx.
          for (int k = 0; k < excludedCount; k++)
            if (excluded[k] == idx) {
              ok = false;
              break;
            }
        }
      } else {
        for (int j = 0; j < excludedCount; j++)
          if (excluded[j] == idx) {
            ok = false;
            break;
          }
      }
      if (ok) {
        result[filled] = idx;
        filled++;
        if (filled > count - 1)
          complete = true;
      }
    }
    return result;
  }

  private void paintQuestion(Graphics g) {
    drawBlackBackground(g);
    if (background != null)
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    else
      paintBackground(g);
    // When isLosing is true the question is hidden and only the opening banner is drawn.
    if (!isLosing) {
      g.setColor(196, 33, 0);
      g.fillRect(15, 14, 209, 88);
      cardSprite.drawFrame(g, 0, 15, 14, 0, 0, 0);
      drawAnswerBox(g, questionLines[gridX], 22, 19);
      if (cleared) {
        g.setColor(0xffffff);
        // Shows the right card number in the top-left corner once the pathA sequence has been
        // typed.
        g.drawString(correctAnswers[gridX] + "", 1, 1, Graphics.TOP | Graphics.LEFT);
      }
      int selected = bgStep;
      int qIdx = gridX;
      if (active) {
        // A waiting question pulses the selected card through paletteDark; while an answer
        // resolves it is drawn blue and animateAnswerFlash paints over it.
        bannerIndex = cycleBlink(bannerIndex);
        g.setColor(paletteDark[bannerIndex - 1]);
        g.fillRect(cardX[selected - 1], cardY[selected - 1], 106, 46);
      } else {
        g.setColor(0, 68, 196);
        g.fillRect(cardX[selected - 1], cardY[selected - 1], 106, 46);
        animateAnswerFlash(g);
      }
      for (int i = 0; i < 4; i++) {
        if (selected - 1 != i) {
          g.setColor(0, 68, 196);
          g.fillRect(cardX[i], cardY[i], 106, 46);
        }
        cardSprite.drawFrame(g, (i % 2 == 0) ? 2 : 1, cardIcons[i], cardY[i], 0, 0, 0);
        cardSprite.drawFrame(g, blinkFrame, cardX[selected - 1], cardY[selected - 1], 0, 0, 0);
        drawCenteredLines(g, answerLines[qIdx][i], panelTop[i], panelRight[i]);
      }
      // Odd-numbered cards use cursor frames from 4 and even ones from 6, offset by cursorFrame.
      cardSprite.drawFrame(g, cursorFrame + ((selected % 2 == 1) ? 4 : 6), cardIcons[selected - 1],
          cardY[selected - 1], 0, 0, 0);
      drawSoftKeyLabels(g, 34, 38);
      blinkSelector();
    } else {
      g.setColor(0);
      // The bars sit idleTicks pixels above and below centerY, so the band is idleTicks * 2 high.
      g.fillRect(0, centerY - idleTicks, 240, idleTicks * 2);
      g.setColor(0xf2c24c);
      g.drawLine(0, centerY - idleTicks, 240, centerY - idleTicks);
      g.drawLine(0, centerY + idleTicks, 240, centerY + idleTicks);
      if (!introActive) {
        String text = "QUESTION " + (gridX + 1);
        int width = 240 - smallFont.stringWidth(text);
        smallFont.drawString(g, text, width >> 1, 143);
        blinkFrame = 1;
        drawSoftKeyLabels(g, 36, 38);
      } else if (idleTicks < 13) {
        idleTicks += 2;
      } else
        introActive = false;
    }
    repaintNeeded = true;
  }

  private void drawCenteredLines(Graphics g, String[] lines, int x, int y) {
    int count = lines.length;
    int startY;
    // A two-line answer with an empty second line is drawn as one line at y + 15; two lines go at
    // y + 8 and y + 20, and any other count shows only its first line.
    if (count == 2) {
      if (lines[1].length() < 1) {
        count = 1;
        startY = y + 15;
      } else
        startY = y + 8;
      for (int i = 0; i < count; i++) {
        // Centres each line in a slot 100 pixels wide: a 40-pixel line starts at x + 30.
        fontBody.drawString(g, lines[i].trim(), x + (50 - (fontBody.stringWidth(lines[i].trim()) >> 1)), startY);
        startY += 12;
      }
    } else {
      fontBody.drawString(g, lines[0].trim(), x + (50 - (fontBody.stringWidth(lines[0].trim()) >> 1)), y + 15);
    }
  }

  private void drawAnswerBox(Graphics g, String[] entries, int x, int y) {
    // Rows are 8 pixels high with 3-pixel gaps, in a 192 by 76 box.
    drawMenuList(g, entries, new int[] { x, y, 192, 76 }, 8, 3, fontBody);
  }

  private void onFirePressed() {
    // No input is taken while an answer flashes or the banner bars are still opening.
    if (!active || introActive)
      return;
    // On the banner, codes 6, 17 and 18 reveal the question, and code 19 goes to currentScreen 20
    // with menuIndex 15.
    if (isLosing && !introActive) {
      if (keyCode == 6 || keyCode == 17 || keyCode == 18)
        isLosing = false;
      else if (keyCode == 19) {
        menuIndex = 15;
        currentScreen = 20;
      }
      return;
    }
    switch (keyCode) {
    case 3:
    case 9:
    case 13:
    case 14:
      toggleChoiceHorizontal();
      break;

    case 4:
      if (dialogIndex > 0)
        dialogIndex--;
      break;

    case 5:
    case 7:
    case 15:
    case 16:
      toggleChoiceVertical();
      break;

    case 6:
    case 17:
    case 18: {
      // Picks the flash colours and the sound from whether the chosen card matches, then lets
      // animateAnswerFlash decide what follows.
      int correctIdx = correctAnswers[gridX];
      active = false;
      animTimer = 0;
      if (correctIdx == bgStep) {
        bonusRound = true;
        animTable2 = bonusAnswers;
        blinkFrame = 10;
        playMusic(4);
      } else {
        animTable2 = colorsB;
        playMusic(5);
        blinkFrame = 8;
        bonusRound = false;
      }
      break;
    }

    case 10:
      // Scrolls only while rows remain below the five shown, which keeps drawMenuList inside the
      // array.
      if (dialogIndex + 5 < questionLines[gridX].length)
        dialogIndex++;
      break;

    case 19:
      menuIndex = 15;
      currentScreen = 20;
      break;

    default:
      break;
    }
    repaintNeeded = true;
  }

  /**
   * Swaps card 1 with 2 and 3 with 4; toggleChoiceHorizontal swaps 1 with 3 and 2 with 4.
   */
  private void toggleChoiceVertical() {
    if (bgStep == 1) {
      bgStep = 2;
      return;
    }
    if (bgStep == 2) {
      bgStep = 1;
      return;
    }
    if (bgStep == 3) {
      bgStep = 4;
      return;
    }
    if (bgStep == 4)
      bgStep = 3;
  }

  private void toggleChoiceHorizontal() {
    if (bgStep == 1) {
      bgStep = 3;
      return;
    }
    if (bgStep == 3) {
      bgStep = 1;
      return;
    }
    if (bgStep == 2) {
      bgStep = 4;
      return;
    }
    if (bgStep == 4)
      bgStep = 2;
  }

  // Draws at most five rows starting at dialogIndex, vertically centred in bounds, with scroll arrows.
  private void drawMenuList(Graphics g, String[] items, int[] bounds, int rowHeight, int gap, Sprite sprite) {
    int x = bounds[0];
    int y = bounds[1];
    int count = items.length;
    if (count > 5)
      count = 5;
    // Centres the rows in bounds[3]; with three rows of 8 plus gap 3 in 76 pixels, the first row
    // starts 38 - 11 - 4 = 23 pixels down.
    if (count % 2 == 1)
      y += (bounds[3] >> 1) - ((count - 1) * (rowHeight + gap) >> 1) - (rowHeight >> 1);
    else
      y += (bounds[3] >> 1) - (count * (rowHeight + gap) >> 1) + (gap >> 1);
    // items must hold at least dialogIndex + count entries.
    for (int i = dialogIndex; i < dialogIndex + count; i++) {
      // Rows are only laid out, not drawn, while currentScreen is 13.
      if (GameCanvas.currentScreen != 13)
        sprite.drawTextBox(g, items[i], x, y, bounds[2], bounds[3], rowHeight, Graphics.HCENTER | Graphics.TOP);
      y += rowHeight + gap;
    }
    // Arrow frames appear when rows remain below or above the visible window.
    if (dialogIndex + 5 < items.length)
      fontBody.drawFrameOfSet(g, 1, 0, 112, 86, 0, 0, 0);
    if (dialogIndex > 0)
      fontBody.drawFrameOfSet(g, 1, 1, 112, 17, 0, 0, 0);
  }

  private void animateAnswerFlash(Graphics g) {
    // animTimer++ > 5 advances fallSpeed once every seven frames, so steps 0..5 flash for about 42
    // frames, alternating animTable2[1] on even steps and animTable2[0] on odd ones.
    if (fallSpeed <= 5) {
      int color = animTable2[0];
      if (fallSpeed % 2 == 0)
        color = animTable2[1];
      g.setColor(color);
      g.fillRect(cardX[bgStep - 1], cardY[bgStep - 1], 106, 46);
    } else {
      bgStep = 1;
      fallSpeed = 0;
      active = true;
      blinkFrame = 1;
      dialogIndex = 0;
      if (bonusRound) {
        correctCount++;
        if (correctCount >= gridY - 1) {
          gameWon = true;
          difficulty = 6;
        } else if (gridX >= gridY - 1) {
          gameWon = false;
          difficulty = 6;
        } else {
          gridX++;
          isLosing = true;
          introActive = true;
          idleTicks = 0;
        }
      } else {
        charPos++;
        // A wrong answer moves on only if questions remain and it is the first miss; otherwise the
        // game is lost.
        if (gridX < gridY - 1 && charPos < 2) {
          gridX++;
          isLosing = true;
          introActive = true;
          idleTicks = 0;
        } else {
          gameWon = false;
          difficulty = 6;
        }
      }
      bonusRound = false;
    }
    if (animTimer++ > 5) {
      fallSpeed++;
      animTimer = 0;
    }
    cursorFrame = 0;
  }

  private void drawEndScreen(Graphics g) {
    // The text is built once per visit; a win also swaps out the question images for the "/c" pack
    // and builds cacheC from it.
    if (wrappedLines == null) {
      Object object = null;
      String msg;
      if (gameWon) {
        msg = hintText;
        releaseImages();
        loadPackedResource("/c");
        cacheC = loadFont(0, 0, null);
        unloadPackedResource();
      } else
        msg = goalText;
      wrappedLines = smallFont.wrapText(msg, 240);
    }
    drawBlackBackground(g);
    drawLogo(g);
    if (gameWon) {
      for (int i = 0; i < 10; i++)
        for (int j = 0; j < 10; j++) {
          g.setColor(colorPalette[j]);
          // Draws 100 dots of 3 pixels at random spots from -3 to 236 across and -3 to 296 down,
          // redrawn every frame.
          g.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 300 - 3,
              3, 3, 0, 360);
        }
      if (animTick2++ > 10)
        animTick2 = 0;
    }
    drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    drawSoftKeyLabels(g, 36, 38);
    repaintNeeded = true;
  }

  private void resetToMenu() {
    switch (keyCode) {
    case 6:
    case 17:
    case 18:
      wrappedLines = null;
      // A win moves difficulty to 7; a loss goes back to 1 and also drops the cached sprites so
      // they can be loaded again.
      if (gameWon) {
        difficulty = 7;
        cacheC = null;
        releaseImages();
      } else {
        difficulty = 1;
        redrawAll = true;
        cacheC = null;
        abSprite = null;
        cachedFont = null;
        releaseImages();
      }
      break;
    case 19:
      menuIndex = 15;
      currentScreen = 20;
      break;
    default:
      break;
    }
    repaintNeeded = true;
  }

  /**
   * Drops the question images and strings so their memory can be collected before other resources
   * are loaded.
   */
  private void releaseImages() {
    background = null;
    cardSprite = null;
    pageStrings = null;
    fontBody = null;
  }

  private void drawLoseScreen(Graphics g) {
    if (wrappedLines == null) {
      // rewardTable is read at curLevel - 1, so curLevel must be at least 1.
      String msg = "GAGNEZ " + formatGroupedNumber(rewardTable[curLevel - 1] + "") + "\u00a3 OU PLUS POUR PASSER CET EPISODE ";
      wrappedLines = smallFont.wrapText(msg, 240);
    }
    drawBlackBackground(g);
    drawLogo(g);
    drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    drawSoftKeyLabels(g, 36, 38);
  }

  private void onBackPressed() {
    switch (keyCode) {
    case 6:
    case 17:
    case 18:
      // changeScreen(16) runs with bonusMultiplier at 0 and the question sprites cleared; it is
      // set to 10 only afterwards.
      bonusMultiplier = 0;
      background = null;
      cardSprite = null;
      cachedFont = null;
      pageStrings = null;
      fontBody = null;
      changeScreen(16);
      bonusMultiplier = 10;
      bonusReady = false;
      break;

    case 19:
      menuIndex = 15;
      currentScreen = 20;
      break;

    default:
      break;
    }
    repaintNeeded = true;
  }

  private void drawTitleScreen(Graphics g) {
    drawBlackBackground(g);
    String text = messages[196];
    // messages[196] must contain '^', since a missing one makes lastIndexOf return -1 and
    // substring throw; the text is split into two lines there.
    int index = text.lastIndexOf('^');
    String s1 = text.substring(0, index);
    String s2 = text.substring(index + 1);
    int width = 0;
    // Each line is centred across 240 pixels: a 100-pixel string starts at (240 - 100) >> 1 = 70.
    width = 240 - smallFont.stringWidth(s1);
    smallFont.drawString(g, s1, width >> 1, 103);

    width = 240 - smallFont.stringWidth(s2);
    smallFont.drawString(g, s2, width >> 1, 123);

    width = 240 - smallFont.stringWidth(messages[197]);
    smallFont.drawString(g, messages[197], width >> 1, 143);

    width = 240 - smallFont.stringWidth(messages[198]);
    smallFont.drawString(g, messages[198], width >> 1, 163);
    // After 5000 ms with no key, state is saved once, guarded by cursorShown, and screen 13 opens
    // with a loading message.
    if (System.currentTimeMillis() - lastKeyTime > 5000L) {
      if (!cursorShown) {
        cursorShown = true;
        persistState(true);
      }
      changeScreen(13);
      GameEngine.showMessage("CHARGEMENT...", 2);
    }
    repaintNeeded = true;
  }

  // Pack layout: 2-byte entry count, 4-byte little-endian offsets, then the entry bytes.
  public static final void loadPackedResource(String resourceName) {
    try {
      // Class.getResourceAsStream on a path starting with '/' reads from the root of the
      // application's resources.
      resourceStream = "".getClass().getResourceAsStream(resourceName);
      rankingPoints = resourceStream.read() & 0xff;
      rankingPoints += (resourceStream.read() & 0xff) << 8;
      rankingTable = new int[rankingPoints];
      for (int i = 0; i < rankingPoints; i++) {
        rankingTable[i] = resourceStream.read() & 0xff;
        rankingTable[i] += (resourceStream.read() & 0xff) << 8;
        rankingTable[i] += (resourceStream.read() & 0xff) << 16;
        rankingTable[i] += (resourceStream.read() & 0xff) << 24;
      }
      resourceBytes = new byte[rankingPoints][];
      // Entry i spans offsets i to i + 1, so the last offset only bounds the entry before it and
      // the final slot of resourceBytes stays null; entries of size 0 also stay null.
      for (int i = 0; i < rankingPoints - 1; i++) {
        int size = rankingTable[i + 1] - rankingTable[i];
        if (size > 0) {
          resourceBytes[i] = new byte[size];
          resourceStream.read(resourceBytes[i]);
        }
      }
      resourceStream.close();
      resourceStream = null;
      return;
    } catch (Exception e) {
      return;
    }
  }

  public static final void unloadPackedResource() {
    rankingTable = null;
    resourceBytes = null;
    rankingPoints = 0;
  }

  /**
   * Valid only between loadPackedResource and unloadPackedResource; the returned entry may be
   * null.
   */
  public static final byte[] getPackedResource(int index) {
    return resourceBytes[index];
  }

  // Reads a 2-byte string count, then each string as a 2-byte length and one byte per character.
  public static final String[] loadStringArray(String resourceName) {
    String[] result = null;
    InputStream inputStream = null;
    try {
      inputStream = resourceName.getClass().getResourceAsStream(resourceName);
      byte[] data = new byte[2];
      inputStream.read(data);
      // On any failure the method returns null or an array whose remaining entries are null.
      result = new String[readUnsignedShort(data)];
      for (int i = 0; i < result.length; i++) {
        byte[] sizeBuffer = new byte[2];
        inputStream.read(sizeBuffer);
        int len = readUnsignedShortAt(sizeBuffer, 0);
        byte[] charData = new byte[len];
        inputStream.read(charData);
        StringBuffer sb = new StringBuffer();
        sb.setLength(len);
        for (int k = 0; k < len; k++)
          sb.setCharAt(k, (char) (charData[k] & 0xff));
        result[i] = sb.toString();
      }
      inputStream.close();
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Little-endian: bytes {0x34, 0x12} give 0x1234, which is 4660.
   */
  public static final int readUnsignedShort(byte[] buffer) {
    return ((buffer[0] & 0xff)) | ((buffer[1] & 0xff) << 8);
  }

  public static final int readUnsignedShortAt(byte buffer[], int offset) {
    return ((buffer[offset] & 0xff)) | ((buffer[offset + 1] & 0xff) << 8);
  }

  private void playMusic(int track) {
    // stopMusic runs first, so only one player exists at a time.
    if (!bonusActive)
      return;
    stopMusic();
    try {
      // Track n is read from resource "/n", and musicTypes[n] picks MIDI for 0 or WAV for 1.
      InputStream is = "a".getClass().getResourceAsStream("/" + track);
      if (is != null) {
        if (musicTypes[track] == 0) {
          musicPlayer = Manager.createPlayer(is, "audio/midi");
        }
        if (musicTypes[track] == 1) {
          musicPlayer = Manager.createPlayer(is, "audio/x-wav");
        }
        musicPlayer.addPlayerListener(this);
        if (musicPlayer != null) {
          // Realising and prefetching before start acquires the resources up front, so start has
          // less to do; any exception calls stopMusic to release a partly built player.
          musicPlayer.realize();
          musicPlayer.prefetch();
        }
      }
      if (musicPlayer != null) {
        musicPlayer.start();
        currentPose = track;
      }
      return;
    } catch (Exception e) {
      stopMusic();
      return;
    }
  }

  private void stopMusic() {
    if (musicPlayer != null) {
      try {
        // In MMAPI, stop leaves a player PREFETCHED, so a started player is both stopped and
        // deallocated before close.
        if (Player.STARTED == musicPlayer.getState())
          musicPlayer.stop();
        if (Player.PREFETCHED == musicPlayer.getState())
          musicPlayer.deallocate();
        musicPlayer.close();
        currentPose = -1;
        musicPlayer = null;
        System.gc();
      } catch (Exception e) {
      }
      musicPlayer = null;
    }
  }

  /**
   * END_OF_MEDIA is compared by reference with the listener constant; the flag is only raised for
   * track 3.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (event == PlayerListener.END_OF_MEDIA && currentPose == 3) {
      firstFrame = true;
    }
  }
}
