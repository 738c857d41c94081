/*
 * Drives several screens of a game on a 240 by 304 canvas: a bar chart of the last twenty results,
 * a name entry screen with multi-tap letter input and a keep-or-change prompt, and a loading
 * screen that loads fonts and sprites over successive frames. Key handlers read the shared static
 * pendingAction, change screen through setScreen and set needsRedraw so the next frame repaints.
 * Results go through submitScore, which updates the board cell under the cursor, the coin totals
 * and the min and max statistics, then writes everything to one record through syncRecordStore.
 * Loading has to come first, since drawChart draws with alphabetFont, which loadFonts fills in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {

	/**
	 * Screen number passed to setScreen to show the main menu.
	 */
	private static final int MAIN_MENU_SCREEN = 7;

	/**
	 * Cells are indexed as cursorRow * BOARD_ROWS + cursorColumn, so cursorRow runs 0 to 3,
	 * cursorColumn 0 to 4, and cursorCell is that index plus one.
	 */
	private static final int BOARD_CELL_COUNT = 20;
	private static final int BOARD_COLS = 4;
	private static final int BOARD_ROWS = 5;

	/**
	 * Length of highScores as the chart reads it; index 19 holds the newest result, which the
	 * chart draws in red.
	 */
	private static final int SCORE_HISTORY_SIZE = 20;

	private static final String RMS_NAME = "DOND";

	public static boolean paused = false;

	public static boolean needsRedraw = true;

	public static boolean paused2 = false;

	/**
	 * Action code of the key being handled; the handlers compare it with fixed codes, where 1 to
	 * 10 are the multi-tap letter keys.
	 */
	public static int pendingAction = -1;

	public static final int[] animSequence = { 4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2 };

	public static final int[] animFrames = { 12, 13, 14, 14 };

	public static final int[] animFrameOrder = { 12, 11, 10, 9, 7, 8 };

	public static int initialSetting = ((GameScreen) null).baseSetting;

	/**
	 * When true, drawNameEntry repaints the whole screen including the fixed prompt lines; it is
	 * cleared after one such frame, so later frames repaint only the name row and the bottom row.
	 */
	public boolean redrawNameScreen = true;
	private static int animFrame = 0;
	private static int animTick = 0;
	private static int animDelay = 0;
	private int loadStep = 0;
	public static int blinkCounter = 0;
	private int selectionDelay = 0;
	public boolean soundEnabled = false;
	public int introTicks = 0;
	private static int roundCounter = 0;
	private static int boxCounter = 0;
	private static int offerCounter = 0;
	private static int bankerCounter = 0;
	public TextRenderer gameSprite = null;
	public static final int[] choiceTextIds;
	public static int blinkOffset;
	public int scrollOffset = 0;
	public boolean fullRepaint = true;
	public int menuSelection = 0;
	/**
	 * Twenty past results, oldest first; zero marks an empty slot, and only the unbroken run of
	 * nonzero entries at the end is charted.
	 */
	public static int[] highScores;
	public int choiceIndex = 0;
	public boolean confirmName = false;
	public boolean nameFull = false;
	public char currentChar = ' ';
	public static String playerName;
	/**
	 * Row action - 1 lists the letters cycled through by repeated presses of letter key action.
	 */
	public static final char[][] asciiTable;
	/**
	 * Number of letters on the key being tapped, zero until its first press after a commit.
	 */
	public int keyLetterCount = 0;
	public int keyLetterIndex = 0;
	public int enteredChars = 0;
	/**
	 * Action of the key whose letter is shown but not yet committed, or -1 when no letter is
	 * pending.
	 */
	public int lastKey = -1;
	private RecordStore recordStore = null;
	private int winnings = 0;
	private boolean bonusGame = false;
	private boolean nameSaved = false;
	/**
	 * Best result per board cell, stored as winnings / 100; zero means the cell is still open.
	 */
	private int[] gridCells = new int[20];
	/**
	 * Range of results outside bonus games; score3 and score4 hold the same for bonus games.
	 */
	private int firstMax = 0;
	private int firstMin = 0;
	private int score3 = 0;
	private int score4 = 0;
	/**
	 * Holds the name last written to or read from the record store.
	 */
	private String highScoreTable = "XXX";
	private static int savedNameLength;
	/**
	 * Whole units added by submitScore; coin3 keeps amounts under 100 until they add up to one
	 * more unit.
	 */
	public static long coins2;
	public static int coin3;
	public TextRenderer coinSprite = null;
	public static final int[] tierThresholds;
	private static int resumeMode;
	public boolean tablesReset = false;
	public String[] textLines = new String[1];
	public static final int[] slotIds;
	public static final int[] slotValues;
	public static final int[] slotFlags;
	public static int cursorRow;
	public static int cursorColumn;
	public static int cursorCell;
	public boolean returnToGame = false;
	public boolean boardMode = false;
	public int filledCells = 0;
	public int speedFactor = 1;
	public int levelFactor = 1;
	public int baseOffset = 152;
	public static String[] messages;
	/**
	 * Time of the last letter-key press; commitPendingChar commits the pending letter a second
	 * after it, and -1 marks nothing waiting.
	 */
	public static long lastActionTime;
	public static boolean gameOver;
	private static boolean canContinue;
	public static int prevScreen;
	public static String[] wrappedLines;
	public static int frameTimer;
	public static TextRenderer font;
	private boolean checkFullScores = true;
	private boolean cursorDrawn = false;
	private boolean boardCompleted = false;
	private TextRenderer background = null;
	private Image backgroundImage3 = null;
	private TextRenderer alphabetFont = null;
	private TextRenderer abRenderer = null;
	public static TextRenderer moneyFont;
	public static TextRenderer moneyFontAlt;
	public static TextRenderer countFont;
	public static int bonusTimer;

	/**
	 * With prevScreen 0, action 19 returns to the main menu; with any other prevScreen, action 6
	 * or 17 opens screen 19 and clears prevScreen. In both cases actions 5, 15, 7 and 16 flip
	 * menuSelection between two options.
	 */
	private void handleBackKey() {
		if (prevScreen == 0) {
			if (pendingAction == 19) {

				System.out.println("back to main menu from scores ");

				canContinue = false;
				setScreen(MAIN_MENU_SCREEN);
				menuSelection = 0;
			} else if (pendingAction == 5 || pendingAction == 15 || pendingAction == 7 || pendingAction == 16) {
				if (menuSelection == 0) {
					menuSelection = 1;
				} else {
					menuSelection = 0;
				}

				needsRedraw = true;
			}
		} else {
			if (pendingAction == 5 || pendingAction == 15 || pendingAction == 7 || pendingAction == 16) {
				if (menuSelection == 0) {
					menuSelection = 1;
				} else {
					menuSelection = 0;
				}

				needsRedraw = true;
			} else if (pendingAction == 6 || pendingAction == 17) {

				frameTimer = 0;
				prevScreen = 0;
				setScreen(19);
				menuSelection = 0;

				needsRedraw = true;
			}
		}
	}

	/**
	 * Draws the result history as bars over a framed plot, labels the axis, and keeps needsRedraw
	 * set so the marker and the blinking footer animate every frame.
	 */
	private void drawChart(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 304);

		drawBackground2(g);

		int k = 0;
		int i = 20;

		int barX = 0;
		g.setColor(0xEDDEBF);
		g.drawRect(58, 71, 169, 186);
		g.setColor(0x8F7749);
		g.drawRect(59, 72, 167, 184);

		// count the filled entries at the end of the history
		for (int j = 19; j >= 0; j--) {
			if (highScores[j] == 0) {
				break;
			}
			i--;
		}

		// Bars start at the left edge from the first charted entry: if entries 15 to 19 are
		// nonzero and 14 is zero, i is 15 and five bars fill slots 0 to 4.
		for (int j = i; j < SCORE_HISTORY_SIZE; j++) {
			if (highScores[j] != 0) {
				// Each bar sits in an 8 pixel slot and is three pixels wide, two darker lines and
				// one lighter line; the newest entry uses red shades.
				g.setColor(j != (SCORE_HISTORY_SIZE - 1) ? 0xCC7A00 : 0xCC1400);
				// Height is the value divided by 5714, so 200000 rises 35 pixels, the same spacing
				// as the axis labels below.
				g.drawLine(65 + (barX * 8 + 1), 255 - highScores[j] / 5714,

				65 + (barX * 8 + 1), 255);
				g.drawLine(65 + (barX * 8 + 2), 255 - highScores[j] / 5714,

				65 + (barX * 8 + 2), 255);

				g.setColor(j != (SCORE_HISTORY_SIZE - 1) ? 0xFFBC57 : 0xFF6757);
				g.drawLine(65 + (barX * 8 + 3), 255 - highScores[j] / 5714,

				65 + (barX * 8 + 3), 255);
			}

			barX++;
		}

		// The marker needs the same start index i to find the slot of the newest bar; blinkOffset
		// / 2 moves it up and down.
		if (highScores[19] != 0) {
			drawChartMarker(g, 255 - highScores[(SCORE_HISTORY_SIZE - 1)] / 5714 + blinkOffset / 2, i);
		}

		// Seven labels every 35 pixels up from the baseline at 255; the top one is the currency
		// sign instead of a number.
		for (int j = 0; j <= 6; j++) {
			if (j == 0) {
				font.drawAligned(g, (200 * j) + " k", 0, 255 - j * 35 - 7, 60, 0, 14, 17);
			} else if (j != 6) {
				font.drawAligned(g, (200 * j) + "k", 0, 255 - j * 35 - 7, 60, 0, 14, 17);
			} else {
				font.drawAligned(g, "\u00a3", 0, 52, 60, 0, 14, 17);
			}
		}

		String title = messages[174];

		int titleWidth = alphabetFont.stringWidth(title);

		drawSelector(g, 1, 15, 2, 225);

		tickPulse(5);

		alphabetFont.drawString(g, title, (240 - titleWidth) >> 1, 2);

		String text1 = messages[173];

		int text1Width = alphabetFont.stringWidth(text1);

		alphabetFont.drawString(g, text1, (240 - text1Width) >> 1, 26);

		String text2 = "20 " + messages[175] + " " + messages[176];
		int text2Width = font.stringWidth(text2);

		font.drawString(g, text2, ((165 - text2Width) >> 1) + 60, 261);

		if (prevScreen == 0) {
			drawFrame(g, 40, 35);
		} else {
			// The return hint shows while blinkCounter is 0 to 4 and stays hidden until it passes
			// 10, when the count restarts.
			if (blinkCounter++ < 5) {
				String returnText = messages[162];

				font.drawString(g, returnText, (240 - font.stringWidth(returnText)) >> 1, 288);
			} else if (blinkCounter > 10) {
				blinkCounter = 0;
			}
		}
		needsRedraw = true;
	}

	/**
	 * Draws a small downward triangle of widths 5, 3 and 1 pixels whose tip stops four pixels
	 * above y. The slot is counted back from the newest entry: with start index 15, bar becomes 4,
	 * the slot of entry 19, and the tip lines up with the bar's middle line at offset +2.
	 */
	private void drawChartMarker(Graphics g, int y, int bar) {
		bar = (SCORE_HISTORY_SIZE - 1) - bar;
		y = y - 6;

		g.drawLine(65 + bar * 8, y, 65 + bar * 8 + 4, y);
		g.drawLine(65 + bar * 8 + 1, y + 1, 65 + bar * 8 + 3, y + 1);
		g.drawLine(65 + bar * 8 + 2, y + 2, 65 + bar * 8 + 2, y + 2);
	}

	/**
	 * Drops the oldest result, appends the newest at index 19 and calls saveHistory(true). Results
	 * of 100 or more are stored divided by 100, smaller ones as they are: 25000 becomes 250, but
	 * 50 stays 50.
	 */
	private void shiftChartHistory() {
		int[] buffer = new int[highScores.length];
		System.arraycopy(highScores, 1, buffer, 0, buffer.length - 1);

		if (winnings >= 100) {
			buffer[buffer.length - 1] = (winnings / 100);
		} else {
			buffer[buffer.length - 1] = winnings;
		}

		System.arraycopy(buffer, 0, highScores, 0, highScores.length);

		saveHistory(true);
	}

	public final void drawTitle(Graphics g) {
		clearScreen(g);

		drawLines(g, font.wrapText(messages[20], 240), 14, 3, font, false);

		drawFrame(g, 40 + 1, 40 + 2);
	}

	/**
	 * Action 18 sets paused2. Action 19 goes to screen 20 when returnToGame is set, to screen 9
	 * with prevScreen kept at 5 when prevScreen is 5, and otherwise to the main menu with
	 * canContinue cleared.
	 */
	private void handleExitKey() {
		if (pendingAction == 18) {
			paused2 = true;
			needsRedraw = true;
		} else if (pendingAction == 19) {
			if (returnToGame) {
				setScreen(20);

				return;
			} else if (prevScreen == 5) {
				setScreen(9);
				prevScreen = 5;
				needsRedraw = true;

				return;
			}

			System.out.println("back to main menu from exitttttttttttttttttttt ");

			canContinue = false;
			setScreen(MAIN_MENU_SCREEN);
			needsRedraw = true;
		}
	}

	/**
	 * Draws either the name being typed, with the pending letter underlined after it, or the saved
	 * name with two choices under it. A full repaint happens only when redrawNameScreen is set;
	 * other frames repaint just the rows that change.
	 */
	private void drawNameEntry(Graphics g) {
		int k = 0;

		Object unusedRef = null;

		int i = 0;
		if (redrawNameScreen) {
			clearScreen(g);
			drawBackground2(g);

			String text = messages[(confirmName) ? 46 : 43];

			font.drawString(g, text, 120 - (font.stringWidth(text) >> 1), 121);

			String textBest = messages[(confirmName) ? 47 : 44];

			i = font.stringWidth(textBest);

			font.drawString(g, textBest, 120 - (i >> 1), 142);
		}

		int KEY_STAR = 0;

		if (!confirmName) {
			i = font.stringWidth(playerName);
			int nameX = 120 - (i >> 1);

			// The clips limit clearing to the name row from y 161 and the bottom row from y 287,
			// so the prompt text drawn earlier stays.
			if (!redrawNameScreen) {
				g.setClip(0, 161, 304, 19);
				clearScreen(g);
				drawBackground2(g);
				g.setClip(0, 0, 240, 304);

				g.setClip(0, 240 + 47, 240, 17);
				clearScreen(g);
				drawBackground2(g);

				// The frame argument changes once more than two letters are entered, the length
				// that action 18 requires.
				drawFrame(g, enteredChars > 2 ? 34 : 40, 35);

				g.setClip(0, 0, 240, 304);
			}

			g.setColor(0xFF, 0xFF, 0xFF);

			if (playerName.length() > 0) {
				font.drawString(g, playerName, nameX, 161);
			}

			if (!nameFull) {
				// The pending letter is drawn right after the committed name and underlined 16
				// pixels below its top.
				font.drawString(g, new StringBuffer().append("").append(currentChar).toString(), nameX + i, 161);
				g.drawLine(nameX + i, 161 + 16, nameX
						+ i
						+ font.stringWidth(new StringBuffer().append("").append(currentChar).toString()), 161 + 16);
			}
		} else {
			int y = 195;
			int j = 0;
			g.setClip(60, 195, 120, 40);
			clearScreen(g);

			drawBackground2(g);
			g.setClip(0, 0, 240, 304);

			// Two choices, 20 pixels apart from y 195; the selector brackets the current
			// choiceIndex with 16 pixels to spare on each side.
			for (int l = 0; l < 2; l++) {
				i = font.stringWidth(messages[choiceTextIds[l]]);

				font.drawString(g, messages[choiceTextIds[l]], 120 - (i >> 1), y);

				if (choiceIndex == l) {
					drawSelector(g, 0, ((240 - i) >> 1) - 16, y, ((240 + i) >> 1) + 16);
				}

				y += 20;
			}

			tickPulse(5);
		}

		if (redrawNameScreen) {
			if (!confirmName) {
				String textBest = new StringBuffer().append("3 - 9 ").append(messages[45]).toString();
				i = font.stringWidth(textBest);
				g.drawLine(120 - (i >> 1), 236, 120 + (i >> 1), 236);

				// the hint is split into two lines at its last comma
				int l = textBest.lastIndexOf(',');
				String firstLine = textBest.substring(0, l + 1);

				font.drawString(g, firstLine, 120 - (font.stringWidth(firstLine) >> 1), 239);

				// The second line starts two characters past the comma, skipping the comma and the
				// space after it: "a, b" splits into "a," and "b".
				String secondLine = textBest.substring(l + 2, textBest.length());

				font.drawString(g, secondLine, 120 - (font.stringWidth(secondLine) >> 1), 256);

				drawFrame(g, enteredChars > 2 ? 34 : 40, 35);
			} else {
				// Names shorter than three characters are shown as a fixed three-letter
				// placeholder instead.
				if (highScoreTable.length() < 3) {
					highScoreTable = "XZY";
				}

				font.drawString(g, new StringBuffer().append("''").append(highScoreTable).append("''").toString(), 120 - (font.stringWidth(
						new StringBuffer().append("''").append(highScoreTable).append("''").toString()) >> 1), 161);

				drawFrame(g, 34, 35);
			}

			redrawNameScreen = false;
		}

		needsRedraw = true;
	}

	/**
	 * Adds a letter left pending for more than one second to the name, ending its multi-tap cycle;
	 * the same key then starts again at its first letter. Nothing happens once the name has nine
	 * characters.
	 */
	private void commitPendingChar() {
		if (lastKey > -1 && System.currentTimeMillis() - lastActionTime > 1000L && playerName.length() != 9) {
			keyLetterIndex = 0;
			keyLetterCount = 0;
			playerName = new StringBuffer().append(playerName).append(currentChar).toString();
			currentChar = ' ';
			enteredChars++;
			lastKey = -1;

			// Nine committed letters fill the name and stop further input.
			if (enteredChars > 8) {
				nameFull = true;
			}
			lastActionTime = -1L;

			needsRedraw = true;
		}
	}

	private void handleFireKey() {
		needsRedraw = true;

		if (!confirmName) {
			if (pendingAction == 12) {
				if (playerName.length() > 0) {
					nameFull = false;

					// With a letter pending, delete only discards it; with none pending, the last
					// committed letter is removed.
					if (lastKey == -1) {
						playerName = playerName.substring(0, playerName.length() - 1);
						enteredChars--;
					}

					lastKey = -1;
					currentChar = ' ';
					keyLetterIndex = 0;
				}
			} else if (pendingAction == 18) {

				// The name needs at least three characters; a pending letter is committed before
				// saving.
				if (playerName.length() > 2) {
					if (lastKey != -1) {
						keyLetterIndex = 0;
						keyLetterCount = 0;
						playerName = new StringBuffer().append(playerName).append(currentChar).toString();
					}

					currentChar = ' ';

					nameSaved = true;

					syncRecordStore(true);

					if (boardMode) {
						initScoreTable();
					} else {
						releaseFonts();
						setScreen(16);
					}
				}
			} else if (pendingAction == 19) {
				// Cancel restores the saved name and clears the typing state; if a name was ever
				// saved the keep-or-change prompt is shown, otherwise the main menu.
				setInputLock(3);
				playerName = highScoreTable;
				keyLetterIndex = 0;
				keyLetterCount = 0;
				currentChar = ' ';
				enteredChars = 0;
				lastKey = -1;
				nameFull = false;

				if (nameSaved) {
					confirmName = true;
					redrawNameScreen = true;
				} else {
					setScreen(MAIN_MENU_SCREEN);
				}

			} else {
				appendKeyLetter(pendingAction);
			}
		} else {
			// Choice 0 keeps the saved name and saves it; choice 1 clears the name and returns to
			// typing.
			if (pendingAction == 18 || pendingAction == 17 || pendingAction == 6) {
				if (choiceIndex == 0) {
					nameSaved = true;

					playerName = highScoreTable;

					syncRecordStore(true);

					if (boardMode) {
						initScoreTable();
					} else {
						releaseFonts();
						setScreen(16);
					}
				} else {
					setInputLock(3);
					playerName = "";
					confirmName = false;
					nameFull = false;
					redrawNameScreen = true;

				}
			} else if (pendingAction == 19) {
				setScreen(MAIN_MENU_SCREEN);
			} else if (pendingAction == 13 || pendingAction == 14 || pendingAction == 3 || pendingAction == 9) {
				if (choiceIndex == 0) {
					choiceIndex = 1;
				} else {
					choiceIndex = 0;
				}
			}
		}
	}

	/**
	 * Repeated presses of one letter key cycle through its letters in asciiTable, and the shown
	 * letter stays pending in currentChar until another key or commitPendingChar adds it. For a
	 * key with letters A, B and C, presses show A, B, C and then A again, since keyLetterIndex
	 * wraps at keyLetterCount.
	 */
	public final void appendKeyLetter(int action) {
		if (nameFull) {
			return;
		}

		// a different key commits the letter of the previous one
		if (lastKey != action && lastKey > -1 && action >= 1 && action <= 10) {
			keyLetterCount = 0;

			playerName = new StringBuffer().append(playerName).append(currentChar).toString();

			enteredChars++;

			keyLetterIndex = 0;

			lastActionTime = -1L;

		}

		// At nine characters the pending letter is dropped and nameFull is set.
		if (playerName.length() >= 9) {
			lastKey = -1;
			nameFull = true;
			return;
		}

		if (action >= 1 && action <= 10) {
			lastKey = action;
			lastActionTime = System.currentTimeMillis();

			if (keyLetterCount == 0) {
				keyLetterCount = asciiTable[action - 1].length;
				frameTimer = 0;
			}

			// An index past the end of this key's row falls back to the key's first letter.
			try {
				currentChar = asciiTable[action - 1][keyLetterIndex];
			} catch (Exception ex) {
				currentChar = asciiTable[action - 1][0];
			}

			keyLetterIndex++;
			if (keyLetterIndex >= keyLetterCount) {
				keyLetterIndex = 0;
			}
		}
	}

	/**
	 * Clears the sprite and number font references; loadFonts checks moneyFont and loads them
	 * again on its next call. alphabetFont and background stay.
	 */
	private void releaseFonts() {

		backgroundImage3 = null;

		coinSprite = null;
		moneyFont = null;
		moneyFontAlt = null;
		countFont = null;

		abRenderer = null;
	}

	/**
	 * On the first call the three slot tables are filled with -1 for 40 entries and resumeMode is
	 * 2; on later calls resumeMode is 1 and the tables are kept.
	 */
	private void initScoreTable() {
		if (tablesReset) {
			resumeMode = 1;
		} else {
			resumeMode = 2;

			for (int j = 0; j < 40; j++) {
				slotIds[j] = -1;
				slotValues[j] = -1;
				slotFlags[j] = -1;
			}

			tablesReset = true;

			wrappedLines = null;
		}

		setScreen(8);
	}

	/**
	 * Loads resources in stages, one per repaint, each after the loading text is drawn: while
	 * introTicks is negative nothing loads, frame 2 loads the fonts, and frame 4 loads the
	 * remaining sprite and picks the next screen.
	 */
	private void drawLoadingScreen(Graphics g) {
		clearScreen(g);

		font.drawAligned(g, messages[49], 0, 263, 240, 0, 14, 3);

		drawFrame(g, 40, 40);

		if (introTicks++ < 0) {
			needsRedraw = true;
			return;
		} else {
			frameTimer++;
			if (frameTimer < 2) {
				needsRedraw = true;
				return;
			}

			if (frameTimer == 2) {
				loadFonts();
			} else if (frameTimer == 4) {
				loadResourceFile("/ep");
				gameSprite = loadFont(0, 0, null);
				flushRecords();

				if (boardMode) {
					if (checkFullScores) {
						int k = 0;
						for (int l = 0; l < 20; l++) {
							if (gridCells[l] != 0) {
								k++;
							}
						}

						// All 20 cells filled while filledCells is below 20 means the board was
						// just completed; setting filledCells to 20 lets this branch run only
						// once.
						if (k == 20 && filledCells != 20) {
							filledCells = k;
							lastActionTime = System.currentTimeMillis();

							resumeMode = 8;

							boardCompleted = true;
						} else {
							resumeMode = 1;
						}
					} else {
						resumeMode = 1;
					}

					setScreen(8);

					updateFilledRows();
				} else {
					setScreen(MAIN_MENU_SCREEN);
				}
			}

			gameOver = false;
			canContinue = true;
			fullRepaint = true;
			needsRedraw = true;
		}
	}

	/**
	 * Loads only while moneyFont is null; each resource file is followed by flushRecords before
	 * the next is opened, and the three number fonts are indices 0, 1 and 2 of one file with the
	 * same glyph string.
	 */
	private void loadFonts() {
		if (moneyFont == null) {
			loadResourceFile("/sf");
			moneyFont = loadFont(0, 0, "\u00a30123456789,P.");
			moneyFontAlt = loadFont(1, 0, "\u00a30123456789,P.");
			countFont = loadFont(2, 0, "\u00a30123456789,P.");
			flushRecords();

			loadResourceFile("/igms");
			alphabetFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
			flushRecords();

			loadResourceFile("/igp");
			coinSprite = loadFont(0, 0, null);
			flushRecords();
		}

		if (background == null) {
			flushGraphics();
		}
	}

	private void loadAboutFont() {
		if (abRenderer == null) {
			loadFonts();

			loadResourceFile("/ab");
			abRenderer = loadFont(0, 0, null);
			flushRecords();
		}
	}

	/**
	 * Reads or writes the single record of the store, creating the store if needed; any exception
	 * is swallowed, so fields set before the failing step keep their new values and the rest keep
	 * their old ones.
	 */
	private void syncRecordStore(boolean write) {
		try {
			recordStore = RecordStore.openRecordStore(RMS_NAME, true);

			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

			if (write) {
				// Layout: two flag bytes, 20 cells and four statistics of eight bytes each, coin3,
				// the name length and the text length as two bytes each, the name padded to nine
				// bytes, then coins2 as decimal text. With coins2 at 1234 the record is 213 bytes.
				int len = new StringBuffer().append("").append(coins2).toString().length();

				highScoreTable = playerName;
				savedNameLength = highScoreTable.length();

				// two flags, twenty cells and four stats of eight bytes, three shorts, nine name bytes, the total
				byte[] buffer = new byte[1 + 1 + (8 * 20) + (8 * 4) + 2 + 2 + 2 + 9 + len];

				int pointer = 0;

				buffer[pointer++] = (nameSaved) ? (byte) 1 : (byte) 0;
				buffer[pointer++] = (cursorDrawn) ? (byte) 1 : (byte) 0;
				for (int j = 0; j < BOARD_CELL_COUNT; j++) {
					pointer = writeLong(buffer, pointer, gridCells[j]);
				}

				pointer = writeLong(buffer, pointer, firstMax);
				pointer = writeLong(buffer, pointer, firstMin);
				pointer = writeLong(buffer, pointer, score3);
				pointer = writeLong(buffer, pointer, score4);

				pointer = writeShort(buffer, pointer, coin3);

				pointer = writeShort(buffer, pointer, savedNameLength);
				pointer = writeShort(buffer, pointer, len);

				pointer = writeString(buffer, pointer, highScoreTable);

				// Shorter names leave zero bytes up to nine, so the coins text always starts at
				// offset 209.
				if (savedNameLength != 9) {
					pointer += 9 - savedNameLength;
				}

				writeString(buffer, pointer, new StringBuffer().append("").append(coins2).toString());

				// The first record found is overwritten, so the store keeps one record.
				if (recordEnum.hasNextElement()) {
					int recordId = recordEnum.nextRecordId();
					recordStore.setRecord(recordId, buffer, 0, buffer.length);
				} else {
					recordStore.addRecord(buffer, 0, buffer.length);
				}
			} else {
				if (recordEnum.hasNextElement()) {
					int pointer = 0;
					int recordId = recordEnum.nextRecordId();

					byte[] buffer = recordStore.getRecord(recordId);

					nameSaved = (buffer[pointer++] != 0);
					cursorDrawn = buffer[pointer++] != 0;

					for (int j = 0; j < BOARD_CELL_COUNT; j++) {
						gridCells[j] = readLong(buffer, pointer);
						pointer += 8;
					}

					firstMax = readLong(buffer, pointer);
					pointer += 8;

					firstMin = readLong(buffer, pointer);
					pointer += 8;

					score3 = readLong(buffer, pointer);
					pointer += 8;

					score4 = readLong(buffer, pointer);
					pointer += 8;

					coin3 = readShort(buffer, pointer);

					pointer += 2;
					savedNameLength = readShort(buffer, pointer);

					pointer += 2;
					int len = readShort(buffer, pointer);

					pointer += 2;
					// Only savedNameLength bytes form the name, but the pointer always moves nine,
					// matching the padding written above.
					highScoreTable = decodeString(buffer, pointer, savedNameLength);
					playerName = highScoreTable;

					pointer += 9;
					coins2 = Long.parseLong(decodeString(buffer, pointer, len));
				}
			}

			recordEnum.destroy();
		} catch (Exception ex) {
		}

		// Closing runs in its own block so the store is closed even when reading or writing threw.
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
				recordStore = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Moves the cursor within group i to the next open cell after column j, wrapping from column 4
	 * to 0. If the search comes back to the cursor's own cell, the group is full and the cursor
	 * goes to the first cell of group i + 1, or to cursorCell 20 and column 4 in the last group.
	 * Example: cursorRow 1, cursorColumn 2, cells 8 and 9 filled, cell 5 open: columns 3 and 4 are
	 * tried, the search wraps, and cursorCell becomes 6 with column 0.
	 */
	private void advanceCursor(int i, int j) {
		int k = 0;

		// The test reduces to j + 1 > 4, so only column 4 wraps.
		if (j + (i * BOARD_ROWS + 1) > (i * BOARD_ROWS + (BOARD_ROWS - 1))) {
			k = 0;
		} else {
			k = j + 1;
		}

		if (gridCells[k + i * BOARD_ROWS] == 0) {
			cursorCell = i * BOARD_ROWS + k + 1;
			cursorColumn = k;
			cursorRow = i;
		} else {
			if (cursorRow == i && cursorColumn == k) {
				if (i == (BOARD_COLS - 1)) {
					cursorCell = BOARD_CELL_COUNT;
					cursorColumn = BOARD_COLS;
					cursorRow = BOARD_COLS - 1;
				} else {
					cursorCell = (i + 1) * BOARD_ROWS + 1;
					cursorColumn = 0;
					cursorRow = i + 1;
				}
			} else {
				// submitScore calls this only once the cursor's own cell is filled, so the search
				// either finds an open cell or reaches that cell and stops.
				advanceCursor(i, k);
			}
		}
	}

	/**
	 * In board mode, winnings / 100 replaces the value of the cell under the cursor when it meets
	 * that cell's threshold in tierThresholds and is not below the stored value; a cell holding
	 * 250 is kept if the new result gives 200.
	 */
	public final void submitScore() {
		if (boardMode) {
			if ((winnings / 100) >= tierThresholds[cursorCell - 1]) {
				if ((winnings / 100) >= gridCells[cursorCell - 1]) {
					gridCells[cursorCell - 1] = (winnings / 100);
				}
			}

			if (gridCells[cursorCell - 1] != 0) {
				if (filledCells != BOARD_CELL_COUNT) {
					advanceCursor(cursorRow, cursorColumn);
				}
			}
		}

		// Results of 100 or more add winnings / 100 and drop the remainder, so 250 adds 2. Smaller
		// ones add to coin3 and carry one unit at 100: 80 plus 50 leaves coin3 at 30 and adds 1 to
		// coins2.
		if (winnings >= 100) {
			coins2 += (long) (winnings / 100);
		} else {
			coin3 += winnings;

			if (coin3 >= 100) {

				coin3 -= 100;
				coins2 += 1L;
			}
		}

		// A stored zero marks the first result of its kind, which sets both ends of the range;
		// after that a result moves at most one end.
		if (bonusGame) {
			if (score4 == 0 && score4 == 0) {
				score3 = winnings;
				score4 = winnings;
			} else if (winnings > score3) {
				score3 = winnings;
			} else if (winnings < score4) {
				score4 = winnings;
			}
		} else if (firstMax == 0 && firstMax == 0) {
			firstMax = winnings;
			firstMin = winnings;
		} else if (winnings > firstMax) {
			firstMax = winnings;
		} else if (winnings < firstMin) {
			firstMin = winnings;
		}

		syncRecordStore(true);
	}

	/**
	 * Writes a value into eight bytes of a byte array, low byte first. Shifts of
	 * 32 and more wrap around for an int, so the upper four bytes repeat the
	 * lower four.
	 *
	 * @param buffer
	 *            the byte array to write to.
	 * @param pointer
	 *            the offset in the buffer array to start writing at
	 * @return the offset after the written bytes
	 */
	public static final int writeLong(byte[] buffer, int pointer, int value) {
		buffer[pointer++] = (byte) (value & 255);
		buffer[pointer++] = (byte) (value >>> 8 & 255);
		buffer[pointer++] = (byte) (value >>> 16 & 255);
		buffer[pointer++] = (byte) (value >>> 24 & 255);
		buffer[pointer++] = (byte) (value >>> 32 & 255);
		buffer[pointer++] = (byte) (value >>> 40 & 255);
		buffer[pointer++] = (byte) (value >>> 48 & 255);
		buffer[pointer++] = (byte) (value >>> 56 & 255);

		return pointer;
	}

	/**
	 * Writes the low two bytes of a value into a byte array, low byte first.
	 *
	 * @return the offset after the written bytes
	 */
	public static final int writeShort(byte[] buffer, int pointer, int value) {
		buffer[pointer++] = (byte) (value & 0xFF);
		buffer[pointer++] = (byte) (value >>> 8 & 255);

		return pointer;
	}

	/**
	 * Reads the eight bytes written by writeLong back into an int.
	 *
	 * @param buffer
	 *            the byte array to read from.
	 * @param pointer
	 *            the offset in the buffer array to start reading from
	 */
	public static final int readLong(byte[] buffer, int pointer) {
		// Int shifts of 32 to 56 wrap to 0 to 24, so the upper four bytes are ORed onto the lower
		// four; since writeLong stores the same bytes there, the result is the value held in the
		// first four bytes.
		return buffer[pointer++] & 0xFF |
		(buffer[pointer++] & 0xFF) << 8 |
		(buffer[pointer++] & 0xFF) << 16 |
		(buffer[pointer++] & 0xFF) << 24 |
		(buffer[pointer++] & 0xFF) << 32 |
		(buffer[pointer++] & 0xFF) << 40 |
		(buffer[pointer++] & 0xFF) << 48 |
		(buffer[pointer] & 0xFF) << 56;
	}

	/**
	 * Reads two bytes low byte first, giving 0 to 65535 with no sign; values written above 65535
	 * come back as their low 16 bits.
	 */
	public static final int readShort(byte[] buffer, int pointer) {
		return buffer[pointer++] & 0xFF | (buffer[pointer] & 0xFF) << 8;
	}

	/**
	 * Copies value.length() bytes of the default-encoding bytes and writes no length, so the
	 * caller has to store the length itself, as syncRecordStore does.
	 */
	public static final int writeString(byte[] buffer, int pointer, String value) {
		byte[] temp = value.getBytes();

		for (int j = 0; j < value.length(); j++) {
			buffer[pointer++] = temp[j];
		}

		return pointer;
	}

}
