/*
 * A Canvas game screen that draws and steps a level-select board, a loader that runs in stages,
 * and several text screens. Most of its state sits in static fields shared by every method.
 * Painting goes through drawState and keys go through updateState2, and both switch on gameState.
 * Handlers change gameState and set needsRedraw so the next paint shows the new screen. Confirming
 * a board cell goes to the level-info state, then the loader, which works across several frames
 * and ends by entering state 5. High scores are saved as 20 longs in one record of a RecordStore.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {

	public static boolean paused = false;
	/**
	 * Checked by the paint loop; screens that animate set it on every paint so frames keep coming.
	 */
	public static boolean needsRedraw = true;
	public static boolean paused2 = false;
	public long startTime = 0L;
	/**
	 * The last key command; the update handlers compare it against fixed command numbers.
	 */
	public static int lastCommand = -1;
	public static final int[] highlightIds = {2, 21, 22};
	public static final int[] animFrames2 = {12, 13, 14, 14};
	public static final int[] animSeqJ = {12, 11, 10, 9, 7, 8};
	public static int animTick2 = 0;
	public boolean drawBackground = true;
	private static final int[] betSteps = {10, 20, 30, 40, 50, 60, 70, 90};
	public static int blinkFrame = 0;
	public static int blinkCounter2 = 0;
	private static int animTickA = 0;
	private int lastVariantA = 0;
	private int lastVariantB = 0;
	public SpriteFont fontSmall = null;
	private static int animTick;
	private static int fillColor;
	private static int loadProgress;
	private static int centerX;
	private static int centerY2;
	private static int halfWidth;
	private static final int[] bonusTable;
	private static int bombFrame;
	public boolean blinkOn = true;
	public int scrollOffset = 0;
	/**
	 * 20 values, saved and restored by saveOrLoadScores as 8 bytes each.
	 */
	public static int[] highScores;
	public char currentChar = ' ';
	public static final char[][] ALPHABET_10;
	private RecordStore recordStore = null;
	/**
	 * One entry per board cell, indexed by cellIndex - 1; a non-zero entry is drawn as an amount
	 * after a pound sign.
	 */
	private int[] gridCells = new int[20];
	private int firstMax = 0;
	public static final int[][] layoutTable;
	public static final int[] colorGradientA;
	public static final int[] colorGradientB;
	/**
	 * Picks the screen for drawState and updateState2: 1 board, 2 help, 3 level info, 4 loader, 5
	 * round, 6 win, 7 lose, 8 loading screen.
	 */
	private static int gameState;
	public String[] buttonLabels = new String[1];
	public static final int[] costTable;
	public static final int[] itemCounts;
	public static final int[] itemFlags;
	public int itemIndexA = 0;
	public int itemIndexB = 0;
	public int itemIndexC = 0;
	/**
	 * coinsA is the highest unlocked board row (0..3), coinsB and coinsC are the cursor row and
	 * column, and coinsD is the 1-based cell number of the chosen level.
	 */
	public static int coinsA;
	public static int coinsB;
	public static int coinsC;
	public static int coinsD;
	public SpriteFont cardSprites = null;
	public SpriteFont dimFont = null;
	public boolean answerLocked = false;
	public boolean flashActive = false;
	private int bonusTimerA = 0;
	private int animFrame = 0;
	public boolean codeAEntered = false;
	public boolean codeBEntered = false;
	/**
	 * Key command sequences matched one key at a time by updateBoardInput.
	 */
	public int[] codeA = {2, 2, 10, 8, 4, 12};
	public int[] codeB = {2, 10, 8, 4, 12, 4};
	public int codeAPos = 0;
	public int codeBPos = 0;
	public int entryCount = 0;
	public int bidIndex = 0;
	public int bidStep = 0;
	public String[][] answerTexts;
	public String[][][] answerLabels;
	public int[] levelCounts;
	public int[] hintIndex;
	public int[] answers;
	public int roundNumber = 1;
	/**
	 * For each question, an encoded index into cachedLabels, built in loader step 4.
	 */
	public int[] cellSizes;
	public boolean cardsVisible = true;
	public boolean finished = false;
	public boolean bgmPlaying = false;
	public int finishPhase = 0;
	public boolean alertShown = false;
	public int animStep = 0;
	private static int[] flashColors;
	private static int pickCount;
	public String titleText = null;
	public String loseMessage = null;
	public static int lastAmount;
	public static String[] messages;
	public static String[] cachedLabels;
	public int currentAnimation = -1;
	public static long lastKeyTime;
	public static boolean gameOver;
	private static boolean canContinue;
	public static int nextScreen;
	/**
	 * Cached wrapped text for the current screen; null makes the next paint wrap the text again,
	 * so code that switches screens must clear it.
	 */
	public static String[] wrappedLines;
	public static String pendingUrl;
	/**
	 * Counts paints; the splash blink and the loader steps both run on it.
	 */
	public static int frameTimer;
	public int countdown = 0;
	public static Random random;
	public static int difficulty;
	public static int bonusCount;
	public static SpriteFont font;
	private SpriteFont boldFont = null;
	private Image backgroundImage3 = null;
	private SpriteFont fontHud = null;
	private SpriteFont abRenderer = null;
	private static SpriteFont cachedFontC;
	public static final int GRID_COL_COUNT;
	public static int colorLight;
	public static int bonusTimer;
	public static int bestWinnings;
	public int charIndex = 0;

	/**
	 * Builds the String from the byte range with the platform default charset.
	 */
	public static final String decodeString(final byte[] data, final int start, final int length){
		String result = new String(data, start, length);
		return result;
	}

	/**
	 * Opens the store, creating it if it is absent, then writes when cond is true and reads
	 * otherwise, and always closes it afterwards. If the open fails, recordStore stays null and
	 * the read or write throws inside its own try, so nothing changes.
	 */
	private void saveOrLoadScores(final boolean cond) {
		try {
			this.recordStore = RecordStore.openRecordStore("AMT", true);
		}
		catch (Exception ex) { }
		if (cond) {
			this.writeScores();
		}
		else {
			this.readScores();
		}
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
				this.recordStore = null;
			}
		}
		catch (Exception ex2) { }
	}

	// Each of the 20 scores takes 8 bytes of the record.
	private void writeScores() {
		try {
			// 20 scores times 8 bytes gives 160; writeLong returns the next free offset.
			final byte[] data = new byte[160];
			int offset = 0;
			for (int index = 0; index < 20; ++index) {
				offset = writeLong(data, offset, highScores[index]);
			}
			// The first save adds the record, which gets ID 1 in a new store; later saves
			// overwrite record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
				return;
			}
			recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception ex) {}
	}

	private void readScores() {
		try {
			// An empty store leaves highScores as they were.
			if (recordStore.getNumRecords() == 0) {
				return;
			}
			final byte[] data = recordStore.getRecord(1);
			int offset = 0;
			for (int i = 0; i < 20; ++i) {
				// readLong does not advance the offset, so it is stepped by 8 here to match the
				// layout used by writeScores.
				highScores[i] = readLong(data, offset);
				offset += 8;
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Loads the "/gl" sprite set only on the first paint and keeps it in boldFont; resources are
	 * always loaded in the order loadResourceFile, loadFont, flushRecords.
	 */
	private void drawGlyphScreen(final Graphics graphics) {
		clearScreen(graphics);
		if (boldFont == null) {
			loadResourceFile("/gl");
			this.boldFont = this.loadFont(0, 0, null);
			flushRecords();
		}
		this.boldFont.drawSprite(graphics, 0, 120, 152, 0, 0, 0);
	}

	private void drawBackgroundImage(final Graphics graphics) {
		clearScreen(graphics);
		if (backgroundImage3 != null) {
			graphics.drawImage(backgroundImage3, 120, 152, 3);
		}
	}

	/**
	 * Wraps messages[51] to 240 px once and stamps lastKeyTime at that first paint.
	 */
	private void drawTextScreenA(final Graphics graphics) {
		clearScreen(graphics);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(messages[51], 240);
			lastKeyTime = System.currentTimeMillis();
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
	}

	// Draws the lines centred vertically around y = 152.
	private void drawLines(final Graphics graphics, final String[] wrappedLines, final int lineHeight, final int lineGap, final SpriteFont simpleFont, final boolean leftAligned) {
		int lineY;
		// With 3 lines of height 14 and gap 3, y = 152 - (2*17 >> 1) - 7 = 128; with 2 lines, y =
		// 152 - (2*17 >> 1) = 135.
		if (wrappedLines.length % 2 == 1) {
			lineY = 152 - ((wrappedLines.length - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1);
		}
		else {
			lineY = 152 - (wrappedLines.length * (lineHeight + lineGap) >> 1);
		}
		for (int index = 0; index < wrappedLines.length; ++index) {
			// On screen 13 no text is drawn, but lineY still advances.
			if (nextScreen != 13) {
				// On the win screen with the alert shown, the first line is replaced by sprite
				// frame 0 or 1, chosen by blinkCounter2.
				if (nextScreen == 8 && gameState == 6 && alertShown && index == 0) {
					if (blinkCounter2 < 5) {
						cachedFontC.drawSprite(graphics, 0, 120, lineY - 5, 0, 0, 0);
					}
					else {
						cachedFontC.drawSprite(graphics, 1, 120, lineY - 5, 0, 0, 0);
					}
				}
				else {
					simpleFont.drawTextBox(graphics, wrappedLines[index], leftAligned ? 4 : 0, lineY, 240, 304, lineHeight,
						leftAligned ? 20 : 17);
				}
			}
			lineY += 14 + lineGap;
		}
	}

	private void drawTextScreenB(final Graphics graphics) {
		clearScreen(graphics);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(messages[50], 240);
			lastKeyTime = System.currentTimeMillis();
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
	}

	private void drawTitleScreen(final Graphics graphics) {
		clearScreen(graphics);
		font.drawTextBox(graphics, messages[22], 0, 0, 240, 304, 14, 3);
		drawFrame(graphics, 41, 42);
	}

	/**
	 * Anchor 33 is BOTTOM|HCENTER. The text shows while frameTimer is 0..4 before the increment
	 * and is hidden for 5..10; at 10 the counter becomes 11 and is reset, so the cycle is 5 frames
	 * on and 6 off.
	 */
	private void drawSplashScreen(final Graphics g) {
		g.drawImage(backgroundImage3, 120, 304, 33);
		if (frameTimer++ < 5) {
			if (pendingUrl == null) {
				pendingUrl = messages[48];
			}
			GameScreen.font.drawString(g, pendingUrl, 120 - (GameScreen.font.stringWidth(pendingUrl) >> 1), 234);
		}
		else if (frameTimer > 10) {
			frameTimer = 0;
		}
		drawFrame(g, 40, 40);
		updatePause();
		needsRedraw = true;
	}

	// Starts track 3 on every second call while screen 6 or 7 is shown.
	private void updatePause() {
		// Only runs when canContinue is set and currentAnimation is not 3; blinkOn flips on each
		// such call.
		if ((nextScreen == 7 || nextScreen == 6) && this.currentAnimation != 3 && GameScreen.canContinue)
		{
			if (blinkOn)
			{
				GameScreen.gameOver = false;
				blinkOn = false;
				System.out.println("**********************************************");
				playTrack(3);
				return;
			}
			blinkOn = true;
		}
	}

	private void drawState(final Graphics graphics) {
		// Values outside 1..8 draw nothing.
		switch (gameState) {
			case 1: {
				drawBoardScreen(graphics);
				return;
			}
			case 2: {
				drawHelpScreen(graphics);
				return;
			}
			case 3: {
				drawLevelInfo(graphics);
				return;
			}
			case 4: {
				drawLoadingStage(graphics);
				return;
			}
			case 5: {
				paintRound(graphics);
				return;
			}
			case 6: {
				paintWinScreen(graphics);
				return;
			}
			case 7: {
				paintLoseScreen(graphics);
				return;
			}
			case 8: {
				paintLoadingScreen(graphics);
				break;
			}
			default:
				break;
		}
	}

	private void updateState2() {
		// States 4 and 8 have no case, so keys are ignored while loading.
		switch (gameState) {
			case 1: {
				updateBoardInput();
				return;
			}
			case 2: {
				updateHelp();
				return;
			}
			case 3: {
				updateLevelInfo();
				return;
			}
			case 5: {
				handleInput();
				return;
			}
			case 6: {
				handleGameOverKey();
				return;
			}
			case 7: {
				handleRestartKey();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Wraps buttonLabels[0] on the first paint after wrappedLines is cleared.
	 */
	private void drawHelpScreen(final Graphics graphics) {
		clearScreen(graphics);
		drawBackground2(graphics);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(buttonLabels[0], 240);
		}
		drawLines(graphics, wrappedLines, 14, 3, font, false);
		drawFrame(graphics, 36, 35);
	}

	private void updateHelp() {
		// Commands 18, 17 and 6 return to the board; 19 sets screen 7. Scrolling down stops once
		// 16 lines remain below the offset, so 20 lines allow offsets 0..4.
		if (lastCommand != 18 && lastCommand != 17 && lastCommand != 6) {
			if (lastCommand == 19) {
				setScreen(7);
				needsRedraw = true;
				buttonLabels = null;
				scrollOffset = 0;
				return;
			}
			if (lastCommand == 9 || lastCommand == 14) {
				if (scrollOffset + 16 < wrappedLines.length) {
					++scrollOffset;
				}
				needsRedraw = true;
				return;
			}
			if (lastCommand == 3 || lastCommand == 13) {
				if (scrollOffset > 0) {
					--scrollOffset;
				}
				needsRedraw = true;
			}
			return;
		}
		gameState = 1;
		needsRedraw = true;
		buttonLabels = null;
		scrollOffset = 0;
	}

	private void drawLevelInfo(final Graphics graphics) {
		if (wrappedLines == null) {
			// coinsD is 1-based, so it selects row coinsD - 1 of layoutTable; a row of 5 entries
			// puts 4 and 5 into the text.
			final int length = layoutTable[coinsD - 1].length;
			wrappedLines = font.wrapText(new StringBuffer().append(messages[199])
				.append(" ").append(length - 1).append(" ").append(messages[200]).
				append(" ").append(length).append(" ").append(messages[201]).toString(), 240);
		}
		clearScreen(graphics);
		drawBackground2(graphics);
		drawLines(graphics, wrappedLines, 14, 3, font, false);
		drawFrame(graphics, 36, 35);
	}

	private void updateLevelInfo() {
		// Confirming clears wrappedLines so the loader starts without stale text; frameTimer was
		// zeroed when the cell was chosen, so loading starts at step 0.
		if (lastCommand != 18 && lastCommand != 17 && lastCommand != 6) {
			if (lastCommand == 19) {
				gameState = 1;
				needsRedraw = true;
			}
			return;
		}
		wrappedLines = null;
		gameState = 4;
		needsRedraw = true;
	}

	// Loads the round step by step, one step per frame.
	private void drawLoadingStage(final Graphics graphics) {
		clearScreen(graphics);
		font.drawTextBox(graphics, "CHARGEMENT...", 0, 263, 240, 0, 14, 3);
		drawCredits(graphics);
		needsRedraw = true;
		// Steps 0 and 1 only draw; steps 2 to 8 each do one piece of work per paint, and step 8
		// hands over to state 5.
		switch (frameTimer++) {
			case 2: {
				wrappedLines = null;
				loadProgress = 40;
				this.releaseFonts();
				cachedLabels = readStringTable(new StringBuffer().append("/minigame_1").append(".str").toString());
				break;
			}
			case 3: {
				loadProgress = 50;
				loadResourceFile("/mf");
				this.dimFont = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/£_*#-\"");
				flushRecords();
				// Entry 1200 holds the title, and each level has its own message from 1201 onward.
				titleText = cachedLabels[1200];
				loseMessage = cachedLabels[1201 + (coinsD - 1)];
				break;
			}
			case 4: {
				loadProgress = 60;
				cardsVisible = true;
				finished = false;
				final int level = coinsD - 1;
				// Each entry of the level's row is 1, 2 or 3 and picks the pool its question comes
				// from.
				final int bidCount = layoutTable[level].length;
				cellSizes = new int[bidCount];
				bidIndex = bidCount;
				entryCount = 0;
				bidStep = 0;
				pickCount = 0;
				roundNumber = 1;
				answerTexts = new String[bidIndex][];
				answerLabels = new String[bidIndex][4][];
				// New picks avoid the last 40 of each kind, which are kept in the tables.
				final int[] picksA = pickDistinct(bidCount, 80, costTable, itemIndexA);
				final int[] picksB = pickDistinct(bidCount, 64, itemCounts, itemIndexB);
				final int[] picksC = pickDistinct(bidCount, 56, itemFlags, itemIndexC);
				int countA = 0;
				int countB = 0;
				int countC = 0;
				for (int i = 0; i < bidCount; ++i) {
					if (layoutTable[level][i] == 1) {
						// Pool A value v becomes block v/10 and column v%10, at 150 strings per
						// block; for example 37 gives 3*150 + 7 = 457.
						cellSizes[i] = picksA[countA] / 10 * 150 + picksA[countA] % 10;
						// Until 40 picks are stored, the history fills up; after that it shifts
						// left and the newest pick goes in slot 39, so it keeps the last 40. The
						// same pattern follows for pools B and C.
						if (itemIndexA < 40) {
							costTable[itemIndexA] = picksA[countA];
							++itemIndexA;
						}
						else {
							for (int j = 0; j < 39; ++j) {
								costTable[j] = costTable[j + 1];
							}
							costTable[39] = picksA[countA];
						}
						++countA;
					}
					else if (layoutTable[level][i] == 2) {
						// Pool B uses columns 10..17: for example 19 gives 2*150 + 3 + 10 = 313.
						cellSizes[i] = picksB[countB] / 8 * 150 + picksB[countB] % 8 + 10;
						if (itemIndexB < 40) {
							itemCounts[itemIndexB] = picksB[countB];
							++itemIndexB;
						}
						else {
							for (int k = 0; k < 39; ++k) {
								itemCounts[k] = itemCounts[k + 1];
							}
							itemCounts[39] = picksB[countB];
						}
						++countB;
					}
					else if (layoutTable[level][i] == 3) {
						// Pool C uses columns 18..24: for example 20 gives 2*150 + 6 + 18 = 324.
						cellSizes[i] = picksC[countC] / 7 * 150 + picksC[countC] % 7 + 10 + 8;
						if (itemIndexC < 40) {
							itemFlags[itemIndexC] = picksC[countC];
							++itemIndexC;
						}
						else {
							for (int l = 0; l < 39; ++l) {
								itemFlags[l] = itemFlags[l + 1];
							}
							itemFlags[39] = picksC[countC];
						}
						++countC;
					}
				}
				levelCounts = new int[bidCount];
				hintIndex = new int[bidCount];
				answers = new int[bidCount];
				for (int i = 0; i < bidCount; ++i) {
					levelCounts[i] = 0 + cellSizes[i];
					final int column = cellSizes[i] % 150;
					// cellSizes - column equals block*150, so each block holds 25 question strings
					// followed by 5 strings per column. For example 457 gives 25 + 450 + 35 = 510:
					// options at 510..513 and the answer number at 514.
					hintIndex[i] = 25 + cellSizes[i] - column + column * 5;
					answers[i] = Integer.parseInt(cachedLabels[hintIndex[i] + 4].trim());
					// Question text is wrapped to 192 px and each of the four options to 100 px.
					answerTexts[i] = dimFont.wrapText(cachedLabels[levelCounts[i]], 192);
					answerLabels[i][0] = dimFont.wrapText(cachedLabels[hintIndex[i]], 100);
					answerLabels[i][1] = dimFont.wrapText(cachedLabels[hintIndex[i] + 1], 100);
					answerLabels[i][2] = dimFont.wrapText(cachedLabels[hintIndex[i] + 2], 100);
					answerLabels[i][3] = dimFont.wrapText(cachedLabels[hintIndex[i] + 3], 100);
				}
				break;
			}
			case 5: {
				loadProgress = 70;
				// The string table is dropped here because step 4 has already copied everything it
				// needs.
				cachedLabels = null;
				loadResourceFile("/qu");
				cardSprites = this.loadFont(0, 0, null);
				flushRecords();
				break;
			}
			case 6: {
				loadProgress = 80;
				loadResourceFile("/igmus");
				fontHud = this.loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
				flushRecords();
				wrappedLines = null;
				break;
			}
			case 7: {
				loadProgress = 100;
				loadResourceFile("/ab");
				abRenderer = this.loadFont(0, 0, null);
				flushRecords();
				break;
			}
			case 8: {
				loadProgress = 100;
				gameState = 5;
				answerLocked = true;
				flashActive = true;
				bgmPlaying = true;
				finishPhase = 0;
				// Stamped when the round state begins.
				startTime = System.currentTimeMillis();
				break;
			}
			default:
				break;
		}
		drawFrame(graphics, 40, 40);
	}

	/**
	 * Draws a 4x5 grid with its origin at (41,80) and a pitch of 32 by 38 px. Rows up to coinsA
	 * are drawn cell by cell; locked rows are drawn as a single bar with sprite 0.
	 */
	private void drawBoardScreen(final Graphics graphics) {
		if (fontSmall == null) {
			loadResourceFile("/ep");
			fontSmall = loadFont(0, 0, null);
			flushRecords();
		}
		int offsetX = 0;
		int offsetY = 0;
		clearScreen(graphics);
		drawBackground2(graphics);
		String s = messages[194];
		font.drawString(graphics, s, 120 - (font.stringWidth(s) >> 1), 33);
		if (gridCells[cellIndex(coinsB, coinsC) - 1] != 0) {
			String s1 = messages[195];
			font.drawString(graphics, s1, 120 - font.stringWidth(s1), 257);
			String s2 = formatMoney(new StringBuffer().append("£").append(gridCells[cellIndex(coinsB, coinsC) - 1]).toString());
			font.drawString(graphics, s2, 122, 257);
		}
		drawBackground = false;
		for (int i = 0; i < 4; ++i) {
			if (coinsA >= i) {
				for (int j = 0; j < 5; ++j) {
					if (gridCells[j + i * 5] != 0) {
						graphics.setColor(colorGradientB[0]);
						graphics.fillRect(41 + offsetX + 2, 80 + offsetY + 2, 26, 26);
						fontSmall.drawSprite(graphics, 2, 41 + offsetX, 80 + offsetY, 0, 0, 0);
					}
					else {
						graphics.setColor(-13429941);
						graphics.fillRect(41 + offsetX, 80 + offsetY, 30, 30);
					}
					fontSmall.drawSprite(graphics, 1, 41 + offsetX, 80 + offsetY, 0, 0, 0);
					// The sprite for each cell's number is 10 + cellIndex - 1.
					fontSmall.drawSprite(graphics, 10 + cellIndex(i, j) - 1, 41 + offsetX, 80 + offsetY, 0, 0, 0);
					offsetX += 32;
				}
			}
			else {
				graphics.setColor(-13364404);
				graphics.fillRect(43, 80 + offsetY, 154, 30);
				fontSmall.drawSprite(graphics, 0, 120, 80 + offsetY, 0, 0, 0);
			}
			offsetX = 0;
			offsetY += 38;
		}
		// Soft key frame 34 is used while cellIndex - 1 is at most (coinsA + 1) * 5; otherwise 40
		// is used.
		if (cellIndex(coinsB, coinsC) - 1 <= (coinsA + 1) * 5) {
			drawFrame(graphics, 34, 35);
		}
		else {
			drawFrame(graphics, 40, 35);
		}
		int cursorX = coinsC * 32;
		int cursorY = coinsB * 38;
		// With base 6 and limit 9, animFrame runs 0..3, so cursor sprites 6..9 cycle.
		animFrame = cycleStep(6, 9, animFrame);
		blinkFrame = nextBlinkFrame(blinkFrame);
		if (gridCells[cellIndex(coinsB, coinsC) - 1] != 0) {
			// The gradients are indexed with blinkFrame - 1, so nextBlinkFrame must return at
			// least 1.
			graphics.setColor(colorGradientB[blinkFrame - 1]);
			graphics.fillRect(41 + cursorX + 2, 80 + cursorY + 2, 26, 26);
			fontSmall.drawSprite(graphics, 2, 41 + cursorX, 80 + cursorY, 0, 0, 0);
		}
		else {
			graphics.setColor(colorGradientA[blinkFrame - 1]);
			graphics.fillRect(41 + cursorX + 2, 80 + cursorY + 2, 26, 26);
		}
		fontSmall.drawSprite(graphics, 6 + animFrame, 41 + cursorX, 80 + cursorY, 0, 0, 0);
		fontSmall.drawSprite(graphics, 10 + cellIndex(coinsB, coinsC) - 1, 41 + cursorX, 80 + cursorY, 0, 0, 0);
		needsRedraw = true;
	}

	// Advances value every third call and wraps it to 0 once base + value exceeds limit.
	private int cycleStep(final int base, final int limit, final int value) {
		int next;
		// The value moves on only when the old counter is above 1, so once every third call; for
		// example 3 becomes 0 when 6 + 4 > 9.
		if (bonusTimerA++ > 1) {
			bonusTimerA = 0;
			next = value + 1;
			if (base + next > limit) {
				next = 0;
			}
		}
		else {
			next = value;
		}
		return next;
	}

	// 1-based number of the cell at the given row (wrapped to 0..3) and column.
	private int cellIndex(int row, final int column) {
		if (row > 3) {
			row = 0;
		}
		else if (row < 0) {
			row = 3;
		}
		// Row 0, column 0 gives 20 - 20 + 0 + 1 = 1, and row 3, column 4 gives 20. Moving up from
		// row 0 therefore tests row 3.
		return 20 - (4 - row) * 5 + column + 1;
	}

	// Other keys are matched against the key sequences codeA and codeB; codeB unlocks every row.
	private void updateBoardInput() {
		switch (lastCommand) {
			case 1:
			case 2:
			case 4:
			case 8:
			case 10:
			case 11:
			case 12: {
				// A key that does not match resets the position to 0 without testing it against
				// the first element. codeA only sets its flag, while codeB sets coinsA to 3 so all
				// four rows open.
				if (!codeAEntered) {
					if (codeA[codeAPos] == lastCommand) {
						++codeAPos;
						if (codeAPos >= codeA.length) {
							codeAEntered = true;
						}
					}
					else {
						codeAPos = 0;
					}
				}
				if (!codeBEntered) {
					if (codeB[codeBPos] == lastCommand) {
						++codeBPos;
						if (codeBPos >= codeB.length) {
							codeBEntered = true;
							coinsA = 3;
							return;
						}
						break;
					}
					codeBPos = 0;
				}
				break;
			}
			case 3:
			case 13: {
				// coinsD is used here to test the target cell; a move into a row past the unlocked
				// limit is refused.
				coinsD = cellIndex(coinsB - 1, coinsC);
				if (coinsD > (coinsA + 1) * 5) {
					return;
				}
				--coinsB;
				if (coinsB < 0) {
					coinsB = 3;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 5:
			case 15: {
				// Moves sideways wrap between 0 and 4 without a lock check, since the row stays
				// the same.
				--coinsC;
				if (coinsC < 0) {
					coinsC = 4;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 6:
			case 17:
			case 18: {
				coinsD = cellIndex(coinsB, coinsC);
				// Only unlocked cells open; the loader counters are reset before level info (state
				// 3) is shown.
				if (coinsD <= (coinsA + 1) * 5) {
					frameTimer = 0;
					loadProgress = 0;
					wrappedLines = null;
					gameState = 3;
					codeAPos = 0;
					codeBPos = 0;
					return;
				}
				break;
			}
			case 7:
			case 16: {
				++coinsC;
				if (coinsC > 4) {
					coinsC = 0;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 9:
			case 14: {
				coinsD = cellIndex(coinsB + 1, coinsC);
				if (coinsD > (coinsA + 1) * 5) {
					return;
				}
				++coinsB;
				if (coinsB > 3) {
					coinsB = 0;
				}
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			case 19: {
				coinsB = 0;
				coinsC = 0;
				setScreen(7);
				codeAPos = 0;
				codeBPos = 0;
				return;
			}
			default:
				break;
		}
	}

	// Picks totalCount distinct random values below range that are not among the first excludedBSize entries of excludedB.
	private int[] pickDistinct(final int totalCount, final int range, final int[] excludedB, final int excludedBSize) {
		final int[] array = new int[totalCount];
		int index = 0;
		boolean done = false;
		while (!done) {
			boolean unique = true;
			// Values fall in 0..range-1. The loop only ends if at least totalCount values lie
			// outside the excluded entries; for pool C that is 56 - 40 = 16.
			final int absInt = Math.abs(random.nextInt() % range);
			if (index != 0) {
				for (int i = 0; i < index; ++i) {
					if (array[i] == absInt) {
						unique = false;
						break;
					}
					for (int k = 0; k < excludedBSize; ++k) {
						if (excludedB[k] == absInt) {
							unique = false;
							break;
						}
					}
				}
			}
			else {
				for (int j = 0; j < excludedBSize; ++j) {
					if (excludedB[j] == absInt) {
						unique = false;
						break;
					}
				}
			}
			if (unique) {
				array[index] = absInt;
				// done is set once index reaches totalCount.
				if (++index > totalCount - 1) {
					done = true;
				}
			}
		}
		return array;
	}

}
