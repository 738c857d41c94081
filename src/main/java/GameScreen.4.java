/*
 * Runs a phase-driven screen on a 240x304 canvas. The byte flagByteB selects the phase:
 * updateState advances per-tick counters, handleKeyState acts on the latest pendingAction, and
 * drawTitleScreen2 paints whatever the current phase needs. All three share static counters such
 * as frameTimer, animTimer, fadeLevel, cursorPos, bonusCount, difficulty and wrappedLines, so each
 * transition helper resets the counters its next phase relies on before it changes flagByteB.
 * Phases usually run 3→5→4, then either 10 on a first game or 7→8→9; phases 8 and 10 offer a
 * two-way choice that musicEnabled toggles. Drawing reads state set by the tick and key handlers
 * and also changes some of it, such as blinkFrame, blinkTick and frameTimer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
   public static boolean paused = false;
   public static boolean needsRedraw = true;
   public static boolean paused2 = false;
   public long startTime = 0L;
   /**
    * Starts at -1, which matches no branch in handleKeyState, so no transition fires until a code
    * is stored.
    */
   public static int pendingAction = -1;
   public static final int[] highlightIds = new int[]{2, 21, 22};
   public static final int[] dialogLayout = new int[]{1, 1, 10};
   public static final int[] menuTargetsC = new int[]{22, 21, 2};
   /**
    * Only the last entry is used here, as the backgroundSprite frame drawn once per round in phase
    * 5; the length minus one (10) is also stored in cursorPos to mark that draw as done.
    */
   public static final int[] animSeqG = new int[]{6, 8, 6, 8, 6, 8, 7, 9, 10, 11, 12};
   public static final int[] animFrames2 = new int[]{12, 13, 14, 14};
   public static final int[] animSeqJ = new int[]{12, 11, 10, 9, 7, 8};
   public static int animTick2 = 0;
   private static int animTimer = 0;
   private static boolean firstRun = true;
   public boolean drawBackground = true;
   /**
    * Phase 8's confirm blink alternates between palette[12] and palette[23], so indices used here
    * must stay below 24.
    */
   public static final int[] palette = new int[]{-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954, -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492, -5557469, -5689566, -6149088, -6937315, -6937315};
   /**
    * nextBlinkFrame keeps blinkFrame in 1..5, so altPalette[blinkFrame - 1] spans indices 0..4 and
    * altPalette[blinkFrame + 5 - 1] spans 5..9; indices 1, 7 and 10 are used as fixed colours.
    */
   public static final int[] altPalette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360, -1367806, -3399168};
   public static int blinkFrame = 0;
   public boolean reversing = false;
   public boolean awaitingChoice = false;
   public boolean keyFireHeld = false;
   public static boolean musicEnabled = true;
   public static int animToggle = 0;
   /**
    * Draw code ends phase 3 when this equals 64 and phase 4 when it equals 1; transitions store 1,
    * 8, 16 or 64.
    */
   private static int fadeLevel = 128;
   /**
    * A value of 0 means the one-time partial redraw of phases 4, 5 and 7 is still pending.
    */
   private static int cursorPos = 0;
   private static int countdown2 = 0;
   private static int blinkCounter = 0;
   private int idleCounter = 0;
   public boolean assetsDirty = false;
   private static int animTickA = 0;
   private static int animTickB = 0;
   private static int animTickC = 0;
   private static int animTickD = 0;
   private boolean hintShown = false;
   private boolean exitPending = false;
   private TextRenderer fontLarge = null;
   private static boolean gameOver2;
   public int credits2 = 0;
   public int optionIndex = 0;
   public static String playerName;
   public static final char[][] asciiTable;
   public int cursorX = 0;
   public int inputY = 0;
   public int menuY = 0;
   public int lastKey = -1;
   private int currentScore = 0;
   private boolean gameStarted = false;
   private int firstMin = 0;
   public static int buyCount;
   public static final int[] priceTable;
   public static final int[] costTable;
   public static final int[] itemCounts;
   public static final int[] itemFlags;
   public static int coinsB;
   public static String[] messages;
   public int currentAnimation = -1;
   public static String[] wrappedLines;
   /**
    * Shared tick counter. A test like frameTimer++ > 10 passes on the 12th call after a reset to
    * 0.
    */
   public static int frameTimer;
   public static Random random;
   /**
    * Number of wrappedLines entries that each paging step moves forward.
    */
   public static int difficulty;
   /**
    * Line offset into wrappedLines, advanced by difficulty on each page.
    */
   public static int bonusCount;
   public static TextRenderer font;
   private TextRenderer wrapFont = null;
   private TextRenderer highlightFont = null;
   private TextRenderer bodyFont = null;
   private TextRenderer backgroundSprite = null;
   private TextRenderer abRenderer = null;
   private TextRenderer buttonSprite = null;
   private static TextRenderer bSprite;
   private int comboStep = 1;
   private static boolean bossDefeated;
   private static boolean autoFire;
   private static boolean flagV;
   private static int dirX;
   private static int bidSlot;
   private static int lastDirY;
   private static int dirSign;
   private static int dropIndex;
   private static String prefKey;
   private static String message;
   private int comboTimer = 0;
   private int hitCount = 0;
   private int barWidth = 0;
   private int messageWidth = 0;
   public static final int[] cellIds;
   public static final int[] payouts;
   private static int lastFreeIndex;
   private static int blinkTick;
   private static int messageStep;
   private static int messageLength;
   private static byte flagByteA;
   /**
    * Current phase number, which every dispatch in this class branches on.
    */
   private static byte flagByteB;
   /**
    * Amount in hundredths; phases 7 and 8 format it for display.
    */
   public static int bonusTimer;
   public static boolean firstGame;
   public int charIndex = 0;
   private int pendingEvents = 0;

   /**
    * On the first call this loads the "/ab" resources: loadResourceFile runs before loadFont and
    * flushRecords runs after, the same order updateState uses for "/bo". When drawBackground is
    * set the background is repainted first, and most phases then clear the flag so later frames
    * repaint only changed regions.
    */
   private void drawTitleScreen2(Graphics graphics) {
      if (this.abRenderer == null) {
         loadResourceFile("/ab");
         this.abRenderer = loadFont(0, 0, null);
         flushRecords();
         this.startTime = System.currentTimeMillis();
      }

      if (this.drawBackground) {
         this.drawMenuBackground(graphics);
         // The frame index is 25 + lastDirY; handleLevelKey can set lastDirY to lastFreeIndex + 1,
         // which gives frame 26 + lastFreeIndex.
         bSprite.draw(graphics, 26 + (lastDirY - 1), 182, 236, 0, 0, 0);
         // Phase 8 keeps drawBackground set because its own branch below paints its background and
         // then clears the flag.
         if (flagByteB != 8) {
            this.drawBackground = false;
         }

         // Resetting cursorPos here re-arms the one-time partial redraws of phases 5 and 7
         // whenever the background is repainted.
         if (flagByteB == 5 || flagByteB == 7) {
            cursorPos = 0;
         }

         if (flagByteB != 5) {
            this.backgroundSprite.draw(graphics, 0, 120, 150, 0, 0, 0);
            this.backgroundSprite.draw(graphics, 20, 120, 150, 0, 0, 0);
         }

         if (flagByteB == 9) {
            drawFrame(graphics, 38, 37);
         }
      }

      if (flagByteB != 1 && flagByteB != 2) {
         if (flagByteB == 3) {
            this.drawPhase(graphics);
            firstRun = false;
            // When fadeLevel reaches 64 during phase 3, the round starts the same way key 6 starts
            // it in handleKeyState.
            if (fadeLevel == 64) {
               this.beginRound();
            }

            needsRedraw = true;
         } else if (flagByteB == 5) {
            this.keyFireHeld = true;
            // This block runs once per round: setting cursorPos to animSeqG.length - 1 blocks it
            // until a background repaint resets cursorPos to 0.
            if (cursorPos != animSeqG.length - 1) {
               this.backgroundSprite.draw(graphics, animSeqG[animSeqG.length - 1], 120, 150, 0, 0, 0);
               cursorPos = animSeqG.length - 1;
               // The clip limits drawCurrent2 to the bottom 17-pixel strip; the full 240x304 clip
               // is restored afterwards so later drawing is not cut off.
               graphics.setClip(0, 287, 240, 17);
               this.drawCurrent2(graphics);
               this.backgroundSprite.draw(graphics, animSeqG[animSeqG.length - 1], 120, 150, 0, 0, 0);
               drawFrame(graphics, 38, 37);
               graphics.setClip(0, 0, 240, 304);
               firstRun = true;
            }

            this.drawPhase(graphics);
         } else if (flagByteB == 4) {
            firstRun = false;
            if (cursorPos == 0) {
               graphics.setClip(animTickA - 3, 20, animTickC + 6, 64);
               this.drawCurrent2(graphics);
               this.backgroundSprite.draw(graphics, 0, 120, 150, 0, 0, 0);
               graphics.setClip(0, 0, 240, 304);
               graphics.setClip(0, 287, 240, 17);
               this.drawCurrent2(graphics);
               drawFrame(graphics, 40, 40);
               graphics.setClip(0, 0, 240, 304);
            }

            this.drawPhase(graphics);
            // At fadeLevel 1, phase 4 ends with the same choice handleKeyState makes on key 6:
            // phase 10 through startNewGame for a first game, otherwise message 122 and phase 7.
            if (fadeLevel == 1) {
               this.drawBackground = true;
               if (firstGame) {
                  this.startNewGame();
               } else {
                  setMessage(122, new StringBuffer().append("^").append(messages[123]).toString(), 204, -1);
                  flagByteB = 7;
               }

               cursorPos = 0;
               fadeLevel = 1;
            }

            needsRedraw = true;
         } else if (flagByteB == 7) {
            if (cursorPos == 0) {
               drawFrame(graphics, 38, 40);
            }

            this.drawPhase(graphics);
            if (messageStep >= 1) {
               int x = 0;
               int lastIndex = 0;
               // The box under the amount is repainted only on the first frame after a reset
               // (messageLength 0) or after a page change sets firstRun.
               if (messageLength == 0 || firstRun) {
                  firstRun = false;
                  graphics.setClip(animTickA - 3, 8, animTickC + 6, 64);
                  this.drawCurrent2(graphics);
                  graphics.setClip(0, 0, 240, 304);
                  this.drawBox(graphics, 18, 23, 204, 54);
               }

               String amount;
               // Amounts under 100 are shown as "0," followed by the raw value, so 45 gives
               // "0,45£". Larger values keep only bonusTimer / 100, so 250 passes "2" to
               // formatMoney.
               if (bonusTimer < 100) {
                  amount = new StringBuffer().append("0,").append(bonusTimer).append("£").toString();
               } else {
                  amount = new StringBuffer().append(this.formatMoney(new StringBuffer().append("").append(bonusTimer / 100).toString())).append("£").toString();
               }

               int width = this.highlightFont.stringWidth(amount);
               // messageLength is the last valid index, and updateState uses it to stop charIndex;
               // for "0,45£" it is 4.
               messageLength = lastIndex = amount.length() - 1;
               // Centres the string as (240 - width) >> 1, since subtraction binds tighter than
               // the shift.
               x = 240 - width >> 1;

               // reveal the amount one character at a time, up to charIndex
               for(int i = 0; i <= this.charIndex; ++i) {
                  // Each character is measured on its own so x moves by that character's width.
                  // charIndex never passes messageLength here, because updateState steps it back
                  // once it goes past the end.
                  int charWidth = this.highlightFont.stringWidth(new StringBuffer().append("").append(amount.charAt(i)).toString());
                  this.highlightFont.drawString(graphics, new StringBuffer().append("").append(amount.charAt(i)).toString(), x, 41);
                  x += charWidth;
               }
            }
         } else if (flagByteB == 9) {
            this.drawPhase(graphics);
            // Phase 9 only counts toward leaving once animTimer has reached difficulty; after
            // frameTimer passes 30 it calls returnToMenu.
            if (animTimer >= difficulty) {
               if (frameTimer++ > 30) {
                  this.returnToMenu();
               }
            }

            needsRedraw = true;
         } else if (flagByteB == 8) {
            int color;
            int width;
            int x;
            if (this.drawBackground) {
               this.setInputLock(3);
               color = 0;
               graphics.setColor(altPalette[10]);
               graphics.fillRect(7, 17, 209, 52);
               this.buttonSprite.draw(graphics, 0, 7, 17, 0, 0, 0);
               String amount;
               // Phase 8 shows amounts under 100 with a P suffix and larger ones as whole £ units,
               // so 250 gives "£2"; both forms go through formatMoney.
               if (bonusTimer < 100) {
                  amount = this.formatMoney(new StringBuffer().append(bonusTimer).append("P").toString());
               } else {
                  amount = this.formatMoney(new StringBuffer().append("£").append(bonusTimer / 100).toString());
               }

               width = this.bodyFont.stringWidth(amount);
               // Right-aligns the amount so that it ends at x = 215.
               x = 215 - width;
               this.bodyFont.drawString(graphics, amount, x, 36);
               this.buttonSprite.draw(graphics, 7, 93, 180, 0, 0, 0);
               this.buttonSprite.draw(graphics, 14, 105, 152, 0, 0, 0);
               drawFrame(graphics, 38, 39);
               firstRun = false;
               this.drawBackground = false;
            }

            this.drawButtons(graphics);
            // blinkFrame moves one step on each paint, cycling 1..5..1.
            blinkFrame = this.nextBlinkFrame(blinkFrame);
            // When musicEnabled is true the right button (x 144) pulses through altPalette[5..9]
            // and shows the toggling sprite, while the left stays altPalette[1]. When it is false
            // the left button (x 6) pulses through altPalette[0..4] and the right stays
            // altPalette[7].
            if (musicEnabled) {
               graphics.setColor(altPalette[1]);
               graphics.fillRect(6, 148, 88, 25);
               graphics.setColor(altPalette[blinkFrame + 5 - 1]);
               graphics.fillRect(144, 148, 88, 25);
               if (!this.awaitingChoice) {
                  graphics.setColor(altPalette[blinkFrame + 5 - 1]);
                  graphics.fillRect(144, 148, 88, 25);
               } else {
                  // After a confirm, blinkTick values 0..5 alternate palette[12] on even ticks and
                  // palette[23] on odd ones; at 6 the phase switches to 9 with the text from
                  // buildMessage.
                  if (blinkTick <= 5) {
                     color = 23;
                     if (blinkTick % 2 == 0) {
                        color = 12;
                     }

                     graphics.setColor(palette[color]);
                     graphics.fillRect(144, 148, 88, 25);
                  } else {
                     flagByteB = 9;
                     frameTimer = 0;
                     this.drawBackground = true;
                     setMessage(-1, this.buildMessage(), 204, -1);
                  }

                  // blinkTick advances on every fourth paint, because frameTimer resets once it
                  // exceeds 2. updateBlink also advances frameTimer in phase 8, so the real pace
                  // depends on both.
                  if (frameTimer++ > 2) {
                     ++blinkTick;
                     frameTimer = 0;
                  }

                  // animToggle is held at 0 so the chosen sprite stops alternating while the blink
                  // runs.
                  animToggle = 0;
                  needsRedraw = true;
               }

               this.buttonSprite.draw(graphics, 3, 0, 147, 0, 0, 0);
               this.buttonSprite.draw(graphics, 5 + animToggle, 142, 147, 0, 0, 0);
            } else {
               graphics.setColor(altPalette[7]);
               graphics.fillRect(144, 148, 88, 25);
               graphics.setColor(altPalette[blinkFrame - 1]);
               graphics.fillRect(6, 148, 88, 25);
               this.buttonSprite.draw(graphics, 1 + animToggle, 0, 147, 0, 0, 0);
               this.buttonSprite.draw(graphics, 4, 142, 147, 0, 0, 0);
            }

            // playTrack(2) is called unless a choice is pending or currentAnimation is already 2
            // or 7; currentAnimation is compared against the same numbers that are passed to
            // playTrack elsewhere.
            if (this.currentAnimation != 2 && !this.awaitingChoice && flagByteB != 10 && this.currentAnimation != 7) {
               playTrack(2);
            }
         } else if (flagByteB == 10) {
            // Phase 10 mirrors phase 8, with narrower 61-pixel buttons at x 6 and x 173 and
            // different sprite frames. It has no one-time background block, so its buttons are
            // painted on every frame.
            blinkFrame = this.nextBlinkFrame(blinkFrame);
            this.drawPhase(graphics);
            this.drawButtons(graphics);
            if (musicEnabled) {
               graphics.setColor(altPalette[1]);
               graphics.fillRect(6, 148, 61, 25);
               graphics.setColor(altPalette[blinkFrame + 5 - 1]);
               graphics.fillRect(173, 148, 61, 25);
               this.buttonSprite.draw(graphics, 10, 0, 147, 0, 0, 0);
               this.buttonSprite.draw(graphics, 12 + animToggle, 172, 147, 0, 0, 0);
            } else {
               graphics.setColor(altPalette[7]);
               graphics.fillRect(173, 148, 61, 25);
               graphics.setColor(altPalette[blinkFrame - 1]);
               graphics.fillRect(6, 148, 61, 25);
               this.buttonSprite.draw(graphics, 8 + animToggle, 0, 147, 0, 0, 0);
               this.buttonSprite.draw(graphics, 11, 172, 147, 0, 0, 0);
            }

            this.buttonSprite.draw(graphics, 14, 105, 152, 0, 0, 0);
            drawFrame(graphics, 38, 39);
         }
      } else {
         // Phases 1 and 2 clear keyFireHeld, so phase 5 keys act only after phase 5 has been drawn
         // at least once.
         this.keyFireHeld = false;
         this.drawPhase(graphics);
         drawFrame(graphics, 38, 37);
      }

      this.blinkCursor(graphics);
   }

   /**
    * After clearScreen, chooses abRenderer frame set 1 for phases 3 and above except 9, otherwise
    * set 0, and draws frame 0 at (120, 152).
    */
   private void drawMenuBackground(Graphics graphics) {
      byte variant = 0;
      this.clearScreen(graphics);
      if (flagByteB >= 3 && flagByteB != 9) {
         this.abRenderer.frameSet = 1;
      } else {
         this.abRenderer.frameSet = 0;
      }

      this.abRenderer.draw(graphics, 0, 120, 152, 0, 0, 0);
   }

   /**
    * Repaints two 26x26 regions, at (172, 174) and (45, 174), through drawCurrent2, each under its
    * own clip. The full clip is restored between and after them so nothing else is clipped.
    */
   private void drawButtons(Graphics graphics) {
      graphics.setClip(172, 174, 26, 26);
      this.drawCurrent2(graphics);
      graphics.setClip(0, 0, 240, 304);
      graphics.setClip(45, 174, 26, 26);
      this.drawCurrent2(graphics);
      graphics.setClip(0, 0, 240, 304);
   }

   /**
    * Clears the choice state, then calls countFreeCells. When it returns 1 (freeCells 2), the
    * sequence restarts at phase 3 with firstGame set and fadeLevel 8; any other count goes to
    * startGame.
    */
   private void advanceScreen() {
      blinkTick = 0;
      this.awaitingChoice = false;
      int freeCells;
      if ((freeCells = this.countFreeCells() + 1) == 2) {
         this.fontLarge = null;
         this.drawBackground = true;
         firstGame = true;
         this.showStart();
         cursorPos = 0;
         fadeLevel = 8;
         needsRedraw = true;
      } else {
         this.startGame();
      }

   }

   /**
    * Enters phase 3 and calls playTrack(6); callers set fadeLevel and drawBackground themselves.
    */
   private void showStart() {
      flagByteB = 3;
      playTrack(6);
   }

   /**
    * Resets the counters phase 10 uses (blinkCounter drives updateSpinner), then enters that phase
    * with message 142 and empty text.
    */
   private void startNewGame() {
      fadeLevel = 1;
      frameTimer = 0;
      countdown2 = 0;
      animTimer = 0;
      blinkCounter = 0;
      flagByteB = 10;
      this.drawBackground = true;
      setMessage(142, "", 204, -1);
   }

   // steps the highlight frame up to 5, then back down to 1
   private int nextBlinkFrame(int frame) {
      if (!this.reversing) {
         if (frame++ > 3) {
            frame = 5;
            this.reversing = true;
         }
      } else if (frame-- < 2) {
         frame = 1;
         this.reversing = false;
      }

      return frame;
   }

   /**
    * Pages through wrappedLines by difficulty lines while a next step fits, then hands over to
    * startGame. With 7 lines and difficulty 3, the offset goes 0→3, then 3+3=6 < 7 gives 6, then
    * 6+3=9 ≥ 7 ends the text.
    */
   private void advanceProgress() {
      frameTimer = 0;
      if (bonusCount + difficulty < wrappedLines.length) {
         bonusCount += difficulty;
         animTimer = 0;
         firstRun = true;
      } else {
         this.idleCounter = 0;
         this.startGame();
      }

      needsRedraw = true;
   }

   /**
    * Pages the same way as advanceProgress, but when the text ends it goes back to phase 3 with
    * fadeLevel 8.
    */
   private void advanceLevel() {
      frameTimer = 0;
      if (bonusCount + difficulty < wrappedLines.length) {
         animTimer = 0;
         bonusCount += difficulty;
         // A 5-line text switches to 3 lines per step: animTickD = 3*15+9 = 54 and animTickB =
         // 77-54-1-3 = 19.
         if (wrappedLines.length == 5) {
            difficulty = 3;
            animTickD = difficulty * 15 + 9;
            animTickB = 77 - animTickD - 1 - 3;
         }

         firstRun = true;
      } else {
         this.drawBackground = true;
         this.showStart();
         fadeLevel = 8;
      }

      needsRedraw = true;
   }

   /**
    * Enters phase 5 with message index 113 + abs(nextInt) % 9, so 20 % 9 = 2 gives 115. frameTimer
    * starts at 1, so the first page waits one tick less than later ones.
    */
   private void beginRound() {
      frameTimer = 1;
      setMessage(113 + Math.abs(random.nextInt()) % 9, "", 204, 1);
      flagByteB = 5;
      stopMusic();
      cursorPos = 0;
      needsRedraw = true;
   }

   /**
    * Enters phase 2 after switchScreen(2) and builds its two texts. message joins messages[76],
    * dropIndex, and messages[77] when dropIndex > 1, else messages[78]. prefKey is messages[75]
    * with %N replaced by dirSign and %S by messages[80] when dirSign > 1, else messages[79].
    */
   private void startGame() {
      this.idleCounter = 0;
      fadeLevel = 1;
      cursorPos = 0;
      blinkCounter = 0;
      bossDefeated = true;
      this.comboStep = 1;
      switchScreen(2);
      message = new StringBuffer().append(messages[76]).append(" ").append(dropIndex).append(" ").append(messages[dropIndex > 1 ? 77 : 78]).toString();
      this.messageWidth = font.stringWidth(message);
      this.barWidth = 250;
      prefKey = messages[75];
      prefKey = replaceAll(prefKey, "%N", (new StringBuffer()).append(dirSign).append("").toString());
      prefKey = replaceAll(prefKey, "%S", (new StringBuffer()).append("").append(messages[dirSign > 1 ? 80 : 79]).toString());
      this.hitCount = font.stringWidth(prefKey);
      // Widths of 120 for message and 80 for prefKey give -10 - (120-80) - 80/2 = -90.
      this.comboTimer = -10 - (this.messageWidth - this.hitCount) - this.hitCount / 2;
      wrappedLines = null;
      animToggle = 0;
      dirX = 0;
      musicEnabled = true;
      flagByteB = 2;
      this.backgroundSprite.enabled = false;
      needsRedraw = true;
   }

   /**
    * Sets currentScore from payouts[bidSlot], scaled by 100 for any slot above 0, so slot 2 with
    * payout 5 gives 500; slot 0 is used unscaled. It then clears the round flags and enters phase
    * 1 after switchScreen(9). buttonSprite is next assigned when phase 7 finishes.
    */
   private void initLevel() {
      if (bidSlot > 0) {
         this.currentScore = payouts[bidSlot] * 100;
      } else {
         this.currentScore = payouts[bidSlot];
      }

      firstGame = false;
      flagV = false;
      this.pendingEvents = 0;
      autoFire = true;
      countdown2 = 0;
      animTimer = 0;
      frameTimer = 0;
      switchScreen(9);
      this.assetsDirty = true;
      this.buttonSprite = null;
      flagByteB = 1;
      frameTimer = 0;
   }

   /**
    * Per-tick driver: each phase advances its own counters and moves to the next phase once a
    * threshold passes.
    */
   private void updateState() {
      if (flagByteB == 1) {
         if (frameTimer++ > 10) {
            this.advanceProgress();
         }

         // On the first tick idleCounter only increments. From the second tick on, playTrack(0) is
         // called whenever currentAnimation is not 0, and idleCounter is pinned at 2.
         if (this.idleCounter++ >= 1 && this.currentAnimation != 0) {
            playTrack(0);
            this.idleCounter = 2;
         }
      } else if (flagByteB == 2) {
         if (frameTimer++ > 10) {
            this.advanceLevel();
         }
      } else if (flagByteB == 5) {
         this.updateScroll();
      } else if (flagByteB == 7) {
         // Phase 7 runs four sub-steps on messageStep. Step 0 waits until frameTimer passes 20,
         // then wraps messages[124] to 204 pixels and uses its line count as difficulty. Step 1
         // passes straight to 2. Step 2 reveals one character of the amount every 10 ticks. Step 3
         // waits again, then loads the "/bo" sprites and enters phase 8.
         if (messageStep < 1) {
            if (frameTimer++ > 20) {
               frameTimer = 1;
               ++messageStep;
               wrappedLines = null;
               wrappedLines = this.wrapFont.wrapText(messages[123 + messageStep], 204);
               animTimer = 0;
               difficulty = wrappedLines.length;
               needsRedraw = true;
            }
         } else if (messageStep == 1) {
            frameTimer = 1;
            animTimer = 0;
            ++messageStep;
            needsRedraw = true;
         } else if (messageStep == 2) {
            // frameTimer is reset to 1 after each step, so the modulo test next passes on the 10th
            // following tick.
            if (frameTimer++ % 10 == 0) {
               ++this.charIndex;
               frameTimer = 1;
               // Once charIndex passes messageLength it is stepped back to the last index, which
               // keeps drawTitleScreen2's loop inside the string; "0,45£" stops at 4.
               if (this.charIndex > messageLength) {
                  ++messageStep;
                  --this.charIndex;
               }

               needsRedraw = true;
            }
         } else if (frameTimer++ % 10 == 0) {
            this.charIndex = 0;
            messageStep = 0;
            messageLength = 0;
            flagByteB = 8;
            this.drawBackground = true;
            loadResourceFile("/bo");
            this.buttonSprite = loadFont(0, 0, null);
            // bodyFont is given only these glyphs, and it draws only the phase 8 amount.
            this.bodyFont = loadFont(1, 0, "£0123456789,P.");
            flushRecords();
            this.startTime = System.currentTimeMillis();
            needsRedraw = true;
         }
      } else if (flagByteB == 8) {
         this.updateBlink();
      } else if (flagByteB == 10) {
         this.updateSpinner();
      }

   }

   /**
    * Acts on pendingAction according to the phase. In most phases, 17 and 6 advance, 19 skips
    * ahead and 18 calls beginPlay. Phase 9 sits outside the else-if chain and is tested last.
    */
   private void handleKeyState() {
      if (flagByteB == 1) {
         if (pendingAction == 18) {
            this.beginPlay();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            this.advanceProgress();
            return;
         }

         if (pendingAction == 19) {
            this.startGame();
            return;
         }
      } else if (flagByteB == 2) {
         if (pendingAction == 18) {
            this.beginPlay();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            this.advanceLevel();
            return;
         }

         if (pendingAction == 19) {
            this.drawBackground = true;
            this.showStart();
            fadeLevel = 8;
            needsRedraw = true;
            return;
         }
      } else if (flagByteB == 3) {
         if (pendingAction == 6) {
            this.beginRound();
            fadeLevel = 64;
            this.drawBackground = true;
            this.backgroundSprite.enabled = false;
            return;
         }
      } else if (flagByteB == 4) {
         if (pendingAction == 6) {
            if (firstGame) {
               this.startNewGame();
            } else {
               setMessage(122, new StringBuffer().append("^").append(messages[123]).toString(), 204, -1);
               flagByteB = 7;
            }

            cursorPos = 0;
            fadeLevel = 1;
            this.drawBackground = true;
            return;
         }
      } else if (flagByteB == 5) {
         if (this.keyFireHeld) {
            if (pendingAction == 18) {
               this.beginPlay();
               return;
            }

            if (pendingAction == 19) {
               // Pushing bonusCount past the line count and setting frameTimer to 21 makes the
               // immediate updateScroll take its final branch, entering phase 4 at once.
               bonusCount = wrappedLines.length + 1;
               frameTimer = 21;
               this.updateScroll();
               return;
            }

            if (pendingAction == 6 || pendingAction == 17) {
               // With frameTimer at 21 the next test, 21 > 20, passes, so the page turns
               // immediately.
               frameTimer = 21;
               this.updateScroll();
               return;
            }
         }
      } else if (flagByteB == 7) {
         if (pendingAction == 18) {
            this.beginPlay();
            return;
         }
      } else if (flagByteB == 8) {
         // While a confirm blink runs, phase 8 ignores keys.
         if (!this.awaitingChoice) {
            this.handleMenuKey();
            return;
         }
      } else if (flagByteB == 10) {
         this.handleLevelKey();
         return;
      }

      if (flagByteB == 9) {
         if (pendingAction == 18) {
            this.beginPlay();
            return;
         }

         if (pendingAction == 19 || pendingAction == 6 || pendingAction == 17) {
            this.returnToMenu();
            return;
         }
      }

   }

   /**
    * Once a game has started (gameStarted is set by handleMenuKey), it goes through
    * switchScreen(9) with assetsDirty set; otherwise advanceScreen decides what follows.
    */
   private void returnToMenu() {
      frameTimer = 0;
      if (this.gameStarted) {
         this.fontLarge = null;
         frameTimer = 0;
         animTimer = 0;
         countdown2 = 0;
         switchScreen(9);
         this.assetsDirty = true;
      } else {
         this.advanceScreen();
      }

   }

   /**
    * Pages phase 5: every 22 ticks from 0 the offset grows by difficulty, which is then forced to
    * 1, and fadeLevel becomes 64. Once no next step fits, 22 more ticks move to phase 4 with
    * fadeLevel 16.
    */
   private void updateScroll() {
      if (bonusCount + difficulty < wrappedLines.length) {
         if (frameTimer++ > 20) {
            bonusCount += difficulty;
            frameTimer = 0;
            fadeLevel = 64;
            animTimer = 0;
            difficulty = 1;
            needsRedraw = true;
            firstRun = true;
         }
      } else if (frameTimer++ > 20) {
         frameTimer = 0;
         needsRedraw = true;
         flagByteB = 4;
         cursorPos = 0;
         fadeLevel = 16;
      }

   }

   /**
    * Flips animToggle between 0 and 1 every fifth tick, since frameTimer++ > 3 passes when
    * frameTimer is 4, and sets needsRedraw.
    */
   private void updateBlink() {
      if (frameTimer++ > 3) {
         frameTimer = 0;
         if (animToggle == 0) {
            animToggle = 1;
         } else {
            animToggle = 0;
         }

         needsRedraw = true;
      }

   }

   /**
    * Handles phase 8 keys: codes 5, 7, 15 and 16 flip musicEnabled, moving the highlight between
    * the two buttons; 19 leaves through switchScreen(3) with flagByteA set to 1; 17 or 6 confirms
    * the highlighted side.
    */
   private void handleMenuKey() {
      needsRedraw = true;
      if (pendingAction != 5 && pendingAction != 7 && pendingAction != 15 && pendingAction != 16) {
         if (pendingAction == 19) {
            frameTimer = 0;
            switchScreen(3);
            this.comboStep = 2;
            flagByteA = 1;
            return;
         }

         if (pendingAction == 18) {
            this.beginPlay();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            // When musicEnabled is true the right button is highlighted. Confirming it starts the
            // blink handled in drawTitleScreen2 and sets animTimer to twice the wrapped line
            // count.
            if (musicEnabled) {
               this.awaitingChoice = true;
               needsRedraw = true;
               frameTimer = 0;
               animTimer = 2 * wrappedLines.length;
               if (this.currentAnimation != 7) {
                  playTrack(7);
               }
            } else {
               // Otherwise phase 9 starts at once with bonusTimer as currentScore and gameStarted
               // set, which later makes returnToMenu take its switchScreen(9) path.
               this.fontLarge = null;
               this.currentScore = bonusTimer;
               this.gameStarted = true;
               this.pendingEvents = 0;
               frameTimer = 0;
               flagByteB = 1;
               this.buttonSprite = null;
               autoFire = true;
               flagByteB = 9;
               frameTimer = 0;
               this.drawBackground = true;
               setMessage(-1, this.buildMessage(), 204, -1);
               if (this.currentAnimation != 8) {
                  playTrack(8);
               }
            }

            return;
         }
      } else {
         musicEnabled = !musicEnabled;
      }

   }

   /**
    * The phase 10 counterpart of updateBlink. It counts on blinkCounter, so frameTimer is left
    * alone.
    */
   private void updateSpinner() {
      if (blinkCounter++ > 3) {
         blinkCounter = 0;
         if (animToggle == 0) {
            animToggle = 1;
         } else {
            animToggle = 0;
         }

         needsRedraw = true;
      }

   }

   /**
    * Handles phase 10 keys: 5, 7, 15 and 16 flip musicEnabled; 19 leaves through switchScreen(3)
    * and forces a full repaint; 17 or 6 calls initLevel.
    */
   private void handleLevelKey() {
      needsRedraw = true;
      if (pendingAction != 5 && pendingAction != 7 && pendingAction != 15 && pendingAction != 16) {
         if (pendingAction == 19) {
            frameTimer = 0;
            this.comboStep = 2;
            switchScreen(3);
            flagByteA = 1;
            this.drawBackground = true;
            firstRun = true;
            return;
         }

         if (pendingAction == 18) {
            this.beginPlay();
            return;
         }

         if (pendingAction == 17 || pendingAction == 6) {
            // With the left side chosen, bidSlot is taken from cellIds[lastFreeIndex] and lastDirY
            // from lastFreeIndex + 1 before initLevel reads bidSlot. With musicEnabled true, both
            // keep their earlier values.
            if (!musicEnabled) {
               bidSlot = cellIds[lastFreeIndex];
               lastDirY = lastFreeIndex + 1;
               this.initLevel();
            } else {
               this.initLevel();
            }
         }
      } else {
         musicEnabled = !musicEnabled;
      }

   }
}
