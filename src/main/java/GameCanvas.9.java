/*
 * Runs a quiz game on a 4 by 5 prize board. The static `difficulty` value selects the state:
 * `paintState` draws that state and `updateState` handles the last key in `keyCode`. The loading
 * state builds the level's questions over several frames. The board cursor lives in the shared
 * statics `column`, `curCol` and `curLevel`, and `recordScore` files a result into the 20-cell
 * `board` before moving that cursor on. Score history is saved to a record store as 20
 * little-endian eight-byte entries, through the byte helpers and `accessRecords`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener{

    public boolean paused2 = false;

    /**
     * Methods that animate (the board, loading and press-start screens) set this on every call so
     * that frames keep coming.
     */
    public static boolean repaintNeeded = true;

    public static boolean muted = false;

    public long lastTickMillis = 0L;
    /**
     * Read by the update methods: 18, 17 and 6 confirm, 19 goes back, 9 and 14 scroll down, and 3
     * and 13 scroll up.
     */
    public static int keyCode = -1;

    public static final int[] blinkDurations = { 1, 1, 10 };
    public static final int[] rowCounts = { 12, 13, 14, 14 };
    public static final int[] colCounts = { 12, 11, 10, 9, 7, 8 };
    public static final String [] playerNames = {"PIERRE","ALAIN","SOPHIE","ANTOINE","NABIL","JACQUELINE","DAVID","PHILIPPE","PASCAL","JEROME","FLORENCE","ALEXANDRA","AMADOU","CHRISTOPHE","FRED"};
    public boolean redrawAll = true;
    private static final int[] levelThresholds = { 10, 20, 30, 40, 50, 60, 70, 90};
    public static int bannerIndex = 0;

    private int hitCount = 0;

    public static int animTick2 = 0;

    private static int barWidth = 0;
    private static int barHeight = 0;
    private int blinkTicks = 0;
    private int lastHintIndexB = 0;
    public Sprite boardSprite = null;

    private static int bgColorA;
    private static int bgColorB;
    private static int bonusMultiplier;

    private static int clipWidth;
    private static int commandKey;

    private static final int[] animTable;

    private static int blinkCounter;

    public boolean autoPlay = true;
    public int cursorX3 = 0;
    /**
     * Twenty entries, saved and loaded as eight bytes each by `saveScores` and `loadScores`.
     */
    public static int[] barHistory;
    public static String lastMessage;
    public static final char[][] tokenLines;

    private RecordStore recordStore = null;
    private int saveSlot = 0;
    private boolean hasSave = false;
    /**
     * One entry per board cell, row-major with five cells per row, so cell (row, col) is at row *
     * 5 + col. Zero means no prize has been won there yet. Otherwise the entry holds the
     * whole-unit amount set by `recordScore`.
     */
    private int[] board = new int[20];
    /**
     * `bonusA` and `bonusB` are the highest and lowest `saveSlot` seen while `hasSave` is false,
     * and `bonusC` and `bonusD` the same pair while it is true. A zero pair means nothing has been
     * recorded yet.
     */
    private int bonusA = 0;
    private int bonusB = 0;
    private int bonusC = 0;
    private int bonusD = 0;
    /**
     * `recordScore` adds `saveSlot` here as hundredths. Amounts of 100 or more add `saveSlot /
     * 100`, and smaller ones build up in `cents` until they carry one unit.
     */
    public static long elapsedTime;
    public static int cents;
    public static final int[][] answerTable;
    public static final int[] prices;
    public static final int[] cursorColors;
    public static final int[] prizeColors;

    /**
     * Selects the state for `paintState` and `updateState`: 1 board, 2 text page, 3 level info, 4
     * loading, 5 question, 6, 7 and 8 the closing screens.
     */
    private static int difficulty;
    public String[] helpLines = new String[1];

    public static final int[] colorTable;
    public static final int[] introFrames;
    public static final int[] offsetTable;
    /**
     * Fill counts, from 0 to 40, of the pick histories `colorTable`, `introFrames` and
     * `offsetTable`, updated in loading step 4.
     */
    public int ballX = 0;
    public int ballY = 0;
    public int ballSpeed = 0;

    /**
     * `column` is the cursor row (0..3), `curCol` its cell (0..4), and `curLevel` the 1-based cell
     * number row * 5 + col + 1 (1..20). `filledRows` limits which rows `paintBoard` draws cell by
     * cell.
     */
    public static int filledRows;
    public static int column;
    public static int curCol;
    public static int curLevel;

    public Sprite cardSprite = null;
    public Sprite fontBody = null;

    public boolean gameRunning = false;
    public boolean gameOver2 = false;
    public boolean roundRunning = false;

    public int bonus = 0;

    private int flipCount = 0;
    private int animFrame = 0;

    public int gridX = 0;
    public int gridY = 0;
    public int correctCount = 0;
    public String[][] questionLines;
    public String[][][] answerLines;
    public int[] n_indexes;
    public int[] p_index;
    public int[] correctAnswers;
    public int bgStep = 1;
    /**
     * One encoded string index per question of the level; see loading step 4.
     */
    public int[] cellKinds;
    public boolean active = true;
    public boolean bonusRound = false;
    public boolean introActive = false;
    public int idleTicks = 0;
    public boolean gameWon = false;
    public int dialogIndex = 0;

    private static int[] animTable2;
    private static int charPos;
    public String hintText = null;
    public String goalText = null;
    public static String[] messages;
    public static String[] pageStrings;
    public int currentPose = -1;

    public static long lastKeyTime;
    public static boolean firstFrame;
    private static boolean introShown;
    public static int currentScreen;

    /**
     * Cached wrapped text for the current text screen. Setting it to null makes the next paint
     * wrap the text again.
     */
    public static String[] wrappedLines;

    public static String blinkText;
    /**
     * Call counter shared by the press-start blink and the loading steps.
     */
    public static int animTimer;

    public int menuIndex = 0;
    public static int gameSpeed;

    public static int firstLine;
    public static Sprite smallFont;

    private Sprite bgImage = null;
    private Image logoImage = null;

    private Sprite cachedFont = null;
    private Sprite abImage_Sprite = null;

    private static Sprite cacheC;

    public static final int boardCount;
    public static int bonusScore;
    public static int bestScore;
    public static int bestBet;

    public static int maxPayout;

    /**
     * Moves the board cursor to the next cell of the row that has no prize yet,
     * or to the first cell of the next row once the whole row is done.
     */
    private void moveCursor(int j, int i) {
		// This test reduces to i == 4, so the search wraps within the row. For example, j = 1, i =
		// 4 gives 10 > 9, so i becomes 0; otherwise i moves to the next cell.
		if ((i + j * 5 + 1) > ((j * 5) + 4))
			i = 0;
		else {
			i = i + 1;
		}

		// An empty cell ends the search. For j = 2, i = 3, `curLevel` becomes 14.
		if (board[i + j * 5] == 0) {
			curLevel = j * 5 + i + 1;
			curCol = i;
			column = j;
			return;
		} else {
			// `column` and `curCol` stay unchanged during the search, so coming back to them means
			// every cell in the row has a prize. The last row pins the cursor on cell 20; any
			// other row sends it to the first cell of the next row, for example j = 1 gives
			// `curLevel` 11.
			if ((column == j) && (curCol == i)) {
				if (j == 3) {
					curLevel = 20;
					curCol = 4;
					column = 3;
					return;

				} else {
					curLevel = (1 + j) * 5 + 1;
					curCol = 0;
					column = j + 1;
					return;
				}

			} else {
				// Each call moves one cell around the row until one of the cases above returns.
				moveCursor(j, i);
			}
		}
	}

    public final void recordScore() {
		if (gameOver2) {
			// Stores the whole-unit part of `saveSlot`, and only if it reaches both the cell's
			// price and any amount already there. For example, `saveSlot` 12345 stores 123 when
			// the price is at most 123.
			if (((saveSlot / 100) >= prices[curLevel - 1] && (saveSlot / 100) >= board[curLevel - 1])) {
				board[curLevel - 1] = saveSlot / 100;
			}

			// The cursor moves only once this cell holds a prize, and not when `bonus` is 20.
			if ((board[curLevel - 1] != 0) && bonus != 20) {
				moveCursor(column, curCol);
			}
		}

		// For example, `saveSlot` 250 adds 2 and the remaining 50 is not counted. `saveSlot` 60
		// with `cents` at 70 gives 130, which carries: `cents` becomes 30 and 1 is added.
		if (saveSlot >= 100) {
			elapsedTime = elapsedTime + ((long) (saveSlot / 100));
		} else {
			cents = cents + saveSlot;
			if (cents >= 100) {

				cents = cents - 100;

				elapsedTime = elapsedTime + (1L);

			}
		}

		if (hasSave) {

			// The first value sets both ends of the pair. Later values raise the high end or,
			// failing that, lower the low end.
			if ((bonusD == 0) && bonusD == 0) {
				bonusC = saveSlot;
				bonusD = saveSlot;

			} else {
				if (saveSlot > bonusC) {
					bonusC = saveSlot;
				} else {
					if (saveSlot < bonusD) {
						bonusD = saveSlot;
					}
				}
			}

		} else {

			if ((bonusA == 0) && bonusA == 0) {
				bonusA = saveSlot;
				bonusB = saveSlot;

			} else {
				if (saveSlot > bonusA) {
					bonusA = saveSlot;
				} else {
					if (saveSlot < bonusB) {
						bonusB = saveSlot;
					}
				}
			}

		}

		// Runs after all totals are updated, so the saved state includes this result.
		persistState(true);
	}

	// Writes the value into eight bytes, low byte first.
	public static final int writeLong(byte bytes[], int pos, int value) {
		bytes[pos++] = (byte) (value & 0xFF);
		bytes[pos++] = (byte) ((value >>> 8) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 16) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 24) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 32) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 40) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 48) & 0xFF);
		bytes[pos++] = (byte) ((value >>> 56) & 0xFF);
		// Returns the position just after the written bytes, so calls can be chained as
		// `saveScores` does.
		return pos;
	}

	/**
	 * Writes the low 16 bits, low byte first, and returns `pos` + 2.
	 */
	public static final int writeShort(byte bytes[], int pos, int value) {
		bytes[pos++] = (byte) (value & 0xFF);
		bytes[pos++] = (byte) ((value >>> 8) & 0xFF);
		return pos;
	}

	/**
	 * Masking each byte with 0xFF stops negative bytes from sign-extending. The caller moves `pos`
	 * itself, eight per entry in `loadScores`.
	 */
	public static final int readLong(byte bytes[], int pos) {
		return (bytes[pos++] & 0xFF) | ((bytes[pos++] & 0xFF) << 8) | ((bytes[pos++] & 0xFF) << 16) |((bytes[pos++] & 0xFF) << 24) | ((bytes[pos++] & 0xFF) << 32) | ((bytes[pos++] & 0xFF) << 40) | ((bytes[pos++] & 0xFF) << 48) | ((bytes[pos] & 0xFF )<< 56);
	}

	public static final int readShort(byte bytes[], int pos) {
		return (bytes[pos++] & 0xFF) | ((bytes[pos] & 0xFF) << 8);
	}

	/**
	 * No length is written, so whoever reads it must pass the length to `readString`. The bytes
	 * come from `getBytes()` in the platform's default encoding.
	 */
	public static final int writeString(byte bytes[], int pos, String value) {
		byte sv[] = value.getBytes();
		for (int j = 0; j < value.length(); j++) {
			bytes[pos++] = sv[j];
		}
		return pos;
	}

	/**
	 * Decodes `len` bytes from `pos` with the default encoding, to match `writeString`.
	 */
	public static final String readString(byte bytes[], int pos, int len) {
		return new String(bytes, pos, len);
	}

    /**
     * Opens the store, creating it if it is absent, runs one save or load, then closes it and
     * clears the field. Exceptions from opening or closing are ignored. If the open fails, the
     * save or load step fails inside its own catch and changes nothing.
     */
    private void accessRecords(boolean save) {

        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception E) {
        }

        if (save) {
            saveScores();
        } else {
            loadScores();
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }  catch (Exception e) {
        }
    }

    private void saveScores() {

        try {
            // 160 bytes hold exactly the 20 eight-byte entries.
            byte data[] = new byte[40 << 2];
            int pos = 0;

            for (int j = 0; j < 20; j++) {
				pos = writeLong(data, pos, barHistory[j]);
			}

            // Record IDs start at 1, so the first save adds record 1 and later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}

        } catch (Exception e) {
        }
    }

    private void loadScores() {
        try {
            // With an empty store, `barHistory` keeps its current values.
            if (recordStore.getNumRecords() == 0) {
				return;
			}
			byte data[] = recordStore.getRecord(1);
			int pos = 0;
			for (int j = 0; j < 20; j++) {
				barHistory[j] = readLong(data, pos);
				pos += 8;
			}
           } catch (Exception E) {
        }
    }

    private void paintStageSprite(Graphics g) {

        drawBlackBackground(g);

        // The sprite is loaded on first use only. Each resource load here is bracketed by
        // `loadPackedResource` and `unloadPackedResource`, in that order.
        if (bgImage == null) {
			loadPackedResource("/gl");
			bgImage = loadFont(0, 0, null);
			unloadPackedResource();
		}

        bgImage.drawFrame(g, 0, 120, 150, 0, 0, 0);
    }


    private void paintBanner(Graphics g) {
        drawBlackBackground(g);

       // Draws nothing but the black background until `logoImage` has been set.
       if (logoImage != null) {
			g.drawImage(logoImage, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
		}
    }

    private void paintIntro(Graphics g) {
        drawBlackBackground(g);

       // Wraps once per visit and records in `lastKeyTime` when the page appeared.
       if (wrappedLines == null) {
			wrappedLines = smallFont.wrapText(messages[51], 240);

			lastKeyTime = System.currentTimeMillis();
		}

        drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    }

    /**
     * Draws the lines vertically centred around y = 150.
     */
    private void drawTextLines(Graphics g, String[] lines,   int linespaceHeight_1,  int linesPaceHeight_2, Sprite font,  boolean alignLeft) {
        // Centres the block on y = 150. For example, 3 lines with spacings 14 and 3 start at 150 -
        // 17 - 7 = 126, and 4 lines start at 150 - 34 = 116.
        int y2 = 0;
    	if (lines.length % 2 == 1) {
			y2 = 150 - (((lines.length - 1) * (linespaceHeight_1 + linesPaceHeight_2)) >> 1) - (linespaceHeight_1 >> 1);
		} else {
			y2 = 150 - ((lines.length * (linespaceHeight_1 + linesPaceHeight_2)) >> 1);
		}

        for (int i = 0; i < lines.length; i++) {

		  // Screen 13 draws no text but still advances `y2`.
		  if (currentScreen != 13) {
				// On the winning end screen the first line is replaced by a two-frame sprite,
				// switched by `animTick2`.
				if ((currentScreen == 8) && (difficulty == 6) && gameWon && (i == 0)) {
					if (animTick2<5){
						cacheC.drawFrame(g, 0, 120, y2-5, 0, 0, 0);
					} else {
						cacheC.drawFrame(g, 1, 120, y2-5, 0, 0, 0);
					}
				} else {
					font.drawTextBox(g, lines[i], (alignLeft ? 4 : 0), y2, 240, 300, linespaceHeight_1, (alignLeft ? (Graphics.TOP | Graphics.LEFT) : (Graphics.TOP | Graphics.HCENTER)));
				}
			}
			// Each line steps by 14 plus the second spacing; every caller shown passes 3, which
			// gives 17.
			y2 += (14 + linesPaceHeight_2);

		}
    }

    private void paintHelpPage(Graphics g) {

        drawBlackBackground(g);

    // Same caching as the intro page, with a different message.
    if (wrappedLines == null) {
			wrappedLines = smallFont.wrapText(messages[50], 240);
			lastKeyTime = System.currentTimeMillis();
		}

        drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
    }

    private void paintTitle(Graphics g) {
        drawBlackBackground(g);

        smallFont.drawTextBox(g, messages[22], 0, 0, 240, 300, 14, 3);
        drawSoftKeyLabels(g, 41, 42);
    }

    private void paintPressStart(Graphics g) {
        // draw logo
    	  g.drawImage(logoImage, 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
        // draw press start text
    	  if (animTimer++ < 5) {

			if (blinkText == null) {
				blinkText = messages[48];
			}

			// Subtracting half the string width centres the text on x = 120.
			smallFont.drawString(g, blinkText, 120 - (smallFont.stringWidth(blinkText) >> 1), 230);

		} else if (animTimer > 10) {
			animTimer = 0;

		}

        drawSoftKeyLabels(g, 40, 40);

        toggleBlink();
        repaintNeeded = true;
    }


	private void toggleBlink() {
		// On screens 6 and 7 this flips `autoPlay` each call. Every switch from true to false also
		// clears `firstFrame` and calls `playMusic(3)`.
		if (((currentScreen == 7) || (currentScreen == 6)) && (currentPose != 3) && introShown) {
			if (autoPlay) {
				firstFrame = false;
				autoPlay = false;
				playMusic(3);
				return;
			} else {
				autoPlay = true;
			}

		}
	}


    /**
     * Paints the state.
	 */
    private void paintState(Graphics g) {

        switch (difficulty) {

        case 1 :
            paintBoard(g);
            break;

	        case 2 :
	            paintNameEntry(g);
	            break;
	        case 3 :
	            paintLevelInfo(g);
	            break;
            case 4 :
                paintLoading(g);
                break;

            case 5 :
                paintQuestion(g);
                break;
        	case 6 :
        		drawEndScreen(g);
        		break;
        	case 7 :
        		drawLoseScreen(g);
        		break;
        	case 8 :
        		drawTitleScreen(g);
        		break;

            default :
                break;
        }
    }

    /**
     * Updates the state.
     */
    private void updateState() {

    	// States 4 and 8 have no update here, because loading moves forward inside `paintLoading`.
    	switch (difficulty) {
        	case 1 :
                moveSelection();
                break;

	        case 2 :
	            updateNameEntry();
	            break;
            case 3 :
                updateLevelInfo();
                break;

	        case 5 :
	            onFirePressed();
	            break;
	        case 6 :
	            resetToMenu();
	            break;
	        case 7 :
	            onBackPressed();
	            break;

            default :
                break;
        }
    }

	private void paintNameEntry(Graphics g) {

		drawBlackBackground(g);
		drawLogo(g);

		// The first help line is wrapped only once; after that the page draws from the cache.
		if (wrappedLines == null) {
			wrappedLines = smallFont.wrapText(helpLines[0], 240);
		}

		drawTextLines(g, wrappedLines, 14, 3, smallFont, false);

		drawSoftKeyLabels(g, 36, 35);
	}

	private void updateNameEntry() {

		// Confirming goes to the board state and clears `helpLines` and the scroll offset.
		if ((keyCode == 18) || (keyCode == 17) || (keyCode == 6)) {
			difficulty = 1;

			repaintNeeded = true;

			helpLines = null;
			cursorX3 = 0;
			return;
		} else if (keyCode == 19) {
			changeScreen(7);

			repaintNeeded = true;
			helpLines = null;
			cursorX3 = 0;

		} else if ((keyCode == 9) || (keyCode == 14)) { // scroll down
			// Keeps a 16-line window in range. For example, 20 wrapped lines allow `cursorX3` up
			// to 4.
			if ((cursorX3 + 16) < wrappedLines.length) {
				cursorX3 = cursorX3 + 1;
			}

			repaintNeeded = true;
		} else if ((keyCode == 3) || (keyCode == 13)) { // scroll up
			if (cursorX3 > 0) {
				cursorX3 = cursorX3 - 1;
			}

			repaintNeeded = true;

		}

	}


    private void paintLevelInfo(Graphics g) {
		if (wrappedLines == null) {

			// `len` is the number of questions in the level, so for 5 questions the sentence
			// contains 4 and 5.
			final int len = answerTable[curLevel - 1].length;

			 wrappedLines= smallFont.wrapText(messages[199]+" " +(len-1)+" "+messages[200]+" "+len+" "+messages[201], 240);
		}

		drawBlackBackground(g);
		drawLogo(g);

		drawTextLines(g, wrappedLines, 14, 3, smallFont, false);
		drawSoftKeyLabels(g, 36, 35);
	}

    private void updateLevelInfo() {

		if ((keyCode == 18) || (keyCode == 17) || (keyCode == 6)) {

			// Confirming starts loading; going back returns to the board.
			wrappedLines=null;
			difficulty = 4;
			repaintNeeded = true;
			return;
		} else if (keyCode == 19) {
			difficulty = 1;
			repaintNeeded = true;

		}

    }

	/**
	 * Loads the level's questions and resources over several frames,
	 * one step per call, while showing the progress bar.
	 */
	private void paintLoading(Graphics g) {

		drawBlackBackground(g);
		smallFont.drawTextBox(g, "CHARGEMENT...", 0, 259, 240, 0, 14, 3);
		paintProgressBar(g);
		repaintNeeded = true;

		// Each call runs one step and advances the counter, so steps 2 to 8 run once each in
		// order. Steps 0 and 1 and any later values do nothing. `bonusMultiplier` is set to a
		// rising value, from 40 up to 100.
		switch (animTimer++) {
		case 2:

			wrappedLines = null;
			bonusMultiplier = 40;
			clearFonts();

			// The string table must be loaded before steps 3 and 4 read it. Step 5 releases it
			// once all of its text has been wrapped.
			pageStrings = loadStringArray("/minigame_1.str");
			break;

		case 3:
			bonusMultiplier = 50;
			loadPackedResource("/mf");
			fontBody = loadFont(0, 0,"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/£_*#-\"");
			unloadPackedResource();
			hintText = pageStrings[1200];
			// The goal text depends on the level, starting at string 1201 for level 1.
			goalText = pageStrings[1201 + (curLevel-1)];

			break;
		case 4:

			bonusMultiplier = 60;
			active = true;
			bonusRound = false;

			int levels = curLevel -1;
			// Each entry in the level's `answerTable` row gives a question type from 1 to 3.
			int price = answerTable[levels].length;

			cellKinds = new int[price];
			gridY = price;
            gridX = 0;
            correctCount = 0;

            charPos = 0;
            bgStep = 1;

			questionLines = new String[gridY][];
			answerLines = new String[gridY][4][];

			Object  feedbackLines = null;

			Object   p1 = null;
			Object  p2 = null;

			// Draws one index per question from pools of 80, 64 and 56 entries. Each call also
			// gets that pool's history array and fill count.
			int[] multipleChoice = pickRandomIndices(price, 80, colorTable, ballX);
			int [] trueFalse = pickRandomIndices(price, 64, introFrames, ballY);

			int []  ticTacToe = pickRandomIndices(price, 56, offsetTable, ballSpeed);

			 int mndx = 0;
	         int tndx = 0;
	         int rndx = 0;

				// Each picked index is remembered in a 40-entry history; when full, the oldest is dropped.
				for (int k = 0; k < price; k++) {
					if (answerTable[levels][k] == 1) {
						// Each block of 150 strings holds 25 questions: type 1 at offsets 0 to 9,
						// type 2 at 10 to 17 and type 3 at 18 to 24. For example, type-1 index 23
						// gives 2 * 150 + 3 = 303, type-2 index 13 gives 150 + 5 + 10 = 165, and
						// type-3 index 9 gives 150 + 2 + 18 = 170.
						cellKinds[k] = (int) ((multipleChoice[mndx] / 10 ) * 150 + (multipleChoice[mndx] % 10));

						if (ballX < 40) {
							colorTable[ballX]  = multipleChoice[mndx];
							ballX = ballX + 1;
						} else {
							for (int i = 0; i < 40 - 1; i++) {
								colorTable[i] = colorTable[i + 1];
							}
							colorTable[40 - 1] = multipleChoice[mndx];
						}
						mndx = mndx + 1;


					} else if (answerTable[levels][k] == 2) {
						 cellKinds[k] =(int)((trueFalse[tndx]  / 8 )* 150 + (trueFalse[tndx]  % 8 ) + 10);

						if (ballY < 40) {
							introFrames[ballY]  = trueFalse[tndx] ;
							ballY = ballY + 1;
						} else {
							for (int i = 0; i < 40 - 1; i++) {
								introFrames[i] = introFrames[i + 1];
							}
							introFrames[40 - 1] = trueFalse[tndx] ;
						}
						tndx = tndx + 1;


					} else  if (answerTable[levels][k] == 3) {
						cellKinds[k] = (int) ((ticTacToe[rndx] / 7) * 150 + (ticTacToe[rndx] % 7)  + 10 + 8);

						if (ballSpeed < 40) {
							offsetTable[ballSpeed] = ticTacToe[rndx] ;
							ballSpeed = ballSpeed + 1;
						} else {
							for (int i = 0; i < 40 - 1; i++) {
								offsetTable[i] = offsetTable[i + 1];
							}
						    offsetTable[40 - 1] = ticTacToe[rndx] ;
						}
						rndx = rndx + 1;
					}
				}

			n_indexes = new int[price];
			p_index = new int[price];
			correctAnswers = new int[price];

			for (int i = 0; i < price; i++) {
				n_indexes[i] = 0 + cellKinds[i];
				int m = cellKinds[i] % 150;
				// Five strings per question follow the 25 questions in its block: four answers,
				// then the correct answer number. For 303, m = 3, so the answers are 340 to 343
				// and the number is at 344.
				p_index[i] = 25 + cellKinds[i] - m + (m * 5);
				// The number string is trimmed before parsing. Text that is not a number throws
				// here, because this method has no catch.
				correctAnswers[i] = Integer.parseInt((pageStrings[p_index[i] + 4]).trim());
				// Questions wrap at 192 pixels and each answer at 100.
				questionLines[i] = fontBody.wrapText(pageStrings[n_indexes[i]], 192);
				answerLines[i][0] = fontBody.wrapText(pageStrings[p_index[i]], 100);
				answerLines[i][1] = fontBody.wrapText(pageStrings[p_index[i] + 1], 100);
				answerLines[i][2] = fontBody.wrapText(pageStrings[p_index[i] + 2], 100);
				answerLines[i][3] = fontBody.wrapText(pageStrings[p_index[i] + 3], 100);

			}

			break;
		case 5:
			bonusMultiplier = 70;
			// The string table can be dropped because every question and answer was already
			// wrapped in step 4.
			pageStrings = null;

			loadPackedResource("/qu");
			cardSprite = loadFont(0, 0, null);
			unloadPackedResource();

			break;

		case 6:
			bonusMultiplier = 80;
			loadPackedResource("/igmus");
			cachedFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
			unloadPackedResource();

			wrappedLines = null;
			break;
		case 7:
			bonusMultiplier = 100;
			loadPackedResource("/ab");
			abImage_Sprite = loadFont(0, 0, null);
			unloadPackedResource();
			break;
		case 8:
			bonusMultiplier = 100;
			// Switches to the question state and resets `idleTicks` and `lastTickMillis`, so
			// timing starts from this frame.
			difficulty = 5;
			gameRunning = true;
			roundRunning = true;
			introActive = true;
			idleTicks = 0;
			lastTickMillis = System.currentTimeMillis();
			break;
		default:
			break;
		}
		drawSoftKeyLabels(g, 40, 40);

	}

	/**
	 * Paints the 4 x 5 prize board with the blinking cursor on the current cell.
	 */
	private void paintBoard(Graphics g) {

        	if (boardSprite == null) {
    			loadPackedResource("/ep");
    			boardSprite = loadFont(0, 0, null);
    			unloadPackedResource();
    		}

		  int drawX=0;
          int drawY=0;

			drawBlackBackground(g);
			drawLogo(g);

			String gameStatus = messages[194];
			smallFont.drawString(g, gameStatus, 120 - (smallFont.stringWidth(gameStatus) >> 1), 32);

			// When the cursor cell holds a prize, the label ends at x = 120 and the amount starts
			// at 122, so the pair sits on either side of the centre.
			if (board[cellNumber(column, curCol) - 1] != 0) {
				String won = messages[195];
				smallFont.drawString(g, won, 120 - (smallFont.stringWidth(won)), 254);
				String bonusValue = formatGroupedNumber("£"+board[cellNumber(column, curCol) - 1]) ;
				smallFont.drawString(g, bonusValue, 122, 254);
			}

			redrawAll = false;

			// Rows up to `filledRows` are drawn cell by cell, with cells 32 pixels apart across
			// and 38 down from (41, 78). Later rows are drawn as one locked strip.
			for (int i = 0; i < 4; i++) {

				if (filledRows >= i) {
					for (int j = 0; j < 5; j++) {
						if (board[j + i * 5] != 0) {
							// prize already won in this cell
							g.setColor(prizeColors[0]);
							g.fillRect(41 + drawX + 2, 78 + drawY + 2, 26, 26);
							boardSprite.drawFrame(g, 2, 41 + drawX, 78 + drawY, 0, 0, 0);
						} else {
							g.setColor(-13429941);
							g.fillRect(41 + drawX, 78 + drawY , 30,30);
						}

						boardSprite.drawFrame(g, 1, 41+ drawX, 78 + drawY, 0, 0, 0);
						// Cell label frames run from 10 to 29, one for each cell number from 1 to
						// 20.
						boardSprite.drawFrame(g, 10 + cellNumber(i, j) - 1, 41+ drawX, 78 + drawY, 0, 0, 0);

						drawX +=32;

					}
				} else {
					// row not reached yet
					g.setColor(-13364404);
					g.fillRect(43, 78 + drawY, 154, 30);
					boardSprite.drawFrame(g, 0, 120, 78 + drawY, 0, 0, 0);
				}
				drawX = 0;
				drawY +=38;
			}

		// The soft-key labels depend on whether the cursor's cell index is within the first
		// (`filledRows` + 1) * 5 cells.
		if (cellNumber(column, curCol) - 1 <= (filledRows + 1) * 5) {
			drawSoftKeyLabels(g, 34, 35);
			} else {
			drawSoftKeyLabels(g, 40, 35);
		}

			drawX = curCol * 32;
			drawY =  column *38;

		// With low 6 and high 9, `animFrame` runs from 0 to 3, so the cursor frames are 6 to 9.
		animFrame = cycleFrame(6, 9, animFrame);
		bannerIndex = cycleBlink(bannerIndex);

		if (board[cellNumber(column, curCol) - 1] != 0){
			// `bannerIndex` is used as a 1-based index into the colour tables.
			g.setColor(prizeColors[bannerIndex - 1]);
			g.fillRect(41 + drawX + 2, 78 + drawY + 2, 26, 26);
			boardSprite.drawFrame(g, 2, 41 + drawX, 78 + drawY, 0, 0, 0);
		} else {
			g.setColor(cursorColors[bannerIndex - 1]);
			g.fillRect(41 + drawX + 2, 78 + drawY + 2, 26, 26);
		}

		boardSprite.drawFrame(g,6+animFrame,41 + drawX , 78+drawY,0, 0,0);// cursor
		boardSprite.drawFrame(g, 10 + cellNumber(column, curCol) - 1,41 + drawX , 78+drawY,0, 0,0);

		 repaintNeeded = true;
        }

    // Advances the frame every third call, wrapping back to 0 past the last frame.
    private int cycleFrame(final int low, final int high, int frame) {
        // `flipCount` belongs to the instance, so every caller shares one cadence. The frame runs
        // from 0 to high minus low.
        if (flipCount++ > 1) {
            flipCount = 0;
            frame++;
            if ((low + frame) > high) {
                frame = 0;
            }
        }

        return frame;
    }

    // Returns the 1-based board cell number for a row (wrapped into 0..3) and column.
    private int cellNumber(int round, int col) {
        if (round > 3) {
			round = 0;
		} else if (round < 0) {
			round = 3;
		}

        // Equals round * 5 + col + 1. For example, round 2 and col 3 give 20 - 10 + 4 = 14. A row
        // of 4 becomes 0, and -1 becomes 3.
        return (20 - (4 - round) * 5) + col + 1;
    }

}
