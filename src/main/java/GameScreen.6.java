/*
 * Drives a 240 by 304 canvas: it loads fonts and string tables one chunk per frame while drawing a
 * progress bar, opens an animated menu panel whose selected item is framed by moving brackets,
 * draws bordered boxes of word-wrapped text, and picks randomised hint lines from the board state.
 * Key handlers such as moveSelection and beginGame only change shared static state (selectedIndex,
 * pendingScreen, prevScreen) and set needsRepaint, so the drawing happens on a later paint. The
 * two loaders advance through stepCounter one case per call. Later steps rely on earlier ones:
 * drawBox needs amountFont and borderCorner from step 5 of drawRecords, and the menu needs font
 * and coinSprite from drawLoadingStep.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable, PlayerListener {
	public static boolean running = false;
	/**
	 * Set to true by every handler and loader step that changes what is shown, so another frame
	 * gets painted.
	 */
	public static boolean needsRepaint = true;
	public static boolean paused = false;
	public long startTime = 0L;
	/**
	 * Holds the most recent key code, or -1 for none; moveSelection and beginGame switch on it.
	 */
	public static int lastKey = -1;
	public static final int[] stepCounts = { 1, 1, 10 };
	public static final int[] backStates = { 22, 21, 2 };
	public static final int[] stateSequence = { 2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21,
			22, 21, 2 };
	public static final int[] ascendingFrames = { 12, 13, 14, 14 };
	public static final int[] descendingFrames = { 12, 11, 10, 9, 7, 8 };
	public static int lastBet = 0;
	/**
	 * Static fields initialise in textual order, so this copies lastBet while it is still 0, and
	 * basePoints starts at 0.
	 */
	public static int basePoints = lastBet;
	public static int currentMessage = 62;
	/**
	 * Reset to 0 by setMessage whenever a new box of text is laid out.
	 */
	private static int messageTimer = 0;
	private static boolean messageChanged = true;
	public boolean redrawAll = true;
	public static final int[] backgroundColors = { -12567916, -12764007, -12828519, -12692059,
			-13087328, -13087328, -11967058, -10650954, -10650954, -9597245,
			-9071164, -9071164, -1679839, -2663902, -2467802, -4764889,
			-4764889, -6082782, -5622492, -5557469, -5689566, -6149088,
			-6937315, -6937315 };
	public static final int[] highlightColors = { -16368765, -16233562, -16099394, -15767585,
			-16356105, -7269119, -6023424, -3924992, -2351360, -1367806,
			-3399168 };
	public boolean pulseReversed = false;
	private static int alphaLevel = 128;
	private static int animationStep = 0;
	private static int tickCount = 0;
	public Image screenImage = null;
	public boolean overlayVisible = false;
	public int introTicks = 0;
	/**
	 * Geometry of the current text box, computed by setMessage from the wrapped line count and
	 * requested width.
	 */
	private static int boxX = 0;
	private static int boxY = 0;
	private static int boxWidth = 0;
	private static int boxHeight = 0;
	private boolean hintShown = false;
	private boolean exitPending = false;
	private int lastVariantA = 0;
	private int lastVariantB = 0;
	private static String[] aboutLines;
	public Sprite fontSmall = null;
	private Sprite fontLarge = null;
	private static int progressBorderColor;
	private static int progressFillColor;
	/**
	 * Width in pixels of the progress bar fill, from 0 to 100, drawn by drawCredits.
	 */
	private static int loadProgress;
	/**
	 * Panel geometry used by drawBlink; drawMenu grows halfWidth by 10 per frame up to 120, then
	 * halfHeight by 6 per frame up to 104.
	 */
	private static int centerX;
	private static int centerY;
	private static int halfWidth;
	private static int halfHeight;
	private static final int[] pulseColors;
	/**
	 * Moves up and down across pulseColors while a selected menu item is redrawn in full.
	 */
	private static int pulseIndex;
	/**
	 * Bracket spacing that drawBar swings between 0 and 4 in steps of 2, reversing at each end.
	 */
	public static int bracketOffset;
	public static boolean bracketShrinking;
	/**
	 * True when the fully opened menu should redraw every item on the next frame rather than only
	 * the selection.
	 */
	private static boolean gameOver2;
	private static int blinkTimer;
	public int startIndex = 0;
	public int previousSelection = 0;
	public static final int[] extendedMenuItems;
	public static final int[] basicMenuItems;
	public boolean cursorVisible = true;
	public int[] menuItems;
	public String[] infoLines;
	public static String statusText;
	public static final char[][] charTables;
	private RecordStore recordStore = null;
	private boolean gameStarted = false;
	private int[] valueBuffer = new int[20];
	private int trackIndex = 0;
	public Sprite coinSprite = null;
	public static final int[][] layoutTable;
	private static int gameState;
	public String[] introTexts = new String[1];
	public static final int[] positionsX;
	public static final int[] positionsY;
	public static int positionCount;
	public boolean inGame = false;
	public boolean roundActive = false;
	public static String[] messages;
	private static boolean assetsLoaded;
	public static int pendingScreen;
	public static int prevScreen;
	public static boolean soundEnabled;
	public static String[] wrappedLines;
	/**
	 * Shared frame counter: each loader runs the case for its current value and then increments
	 * it, and drawBar also uses it as a frame divider once loading is done.
	 */
	public static int stepCounter;
	public int selectedIndex = 0;
	public static Random random;
	/**
	 * Together with firstLine, selects which rows of wrappedLines drawLines shows.
	 */
	public static int visibleLineCount;
	public static int firstLine;
	public static Sprite font;
	private boolean checkFullScores = true;
	private boolean cursorDrawn = false;
	private Sprite splashSprite = null;
	private Image backgroundImage3 = null;
	private Sprite hudFont = null;
	private Sprite alphabetFont = null;
	private Sprite dimFont = null;
	private Sprite wrapFont = null;
	private Sprite webFont = null;
	private Sprite oneFont = null;
	private Sprite backgroundSprite = null;
	private Sprite iconFont = null;
	private Sprite abRenderer = null;
	private Sprite amountFont = null;
	private Sprite borderCorner = null;
	private Sprite chipSprite = null;
	private static Sprite fontB;
	private static Sprite fontB1;
	public static Sprite fontSlotF;
	public static Sprite fontSlotG;
	public static Sprite countFont;
	private static int bidSlot;
	/**
	 * Only indices 19 to 23 are read here, by the hint selection and exactlyOneLocked.
	 */
	public static final boolean[] cellRevealed;
	public static final int[] payouts;

	/**
	 * Up and down keys wrap selectedIndex inside 15..19; for example, going up from 15 gives 14,
	 * which becomes 19. Keys not listed are ignored and do not request a repaint.
	 */
	private void moveSelection() {
		switch (lastKey) {
		case 3:
		case 13:
			selectedIndex--;
			if (selectedIndex < 15) {
				selectedIndex = 19;
			}
			needsRepaint = true;
			return;
		case 6:
		case 17:
		case 18:
			activateSelection();
			needsRepaint = true;
			break;
		case 9:
		case 14:
			selectedIndex++;
			if (selectedIndex > 19) {
				selectedIndex = 15;
			}
			needsRepaint = true;
			return;
		default:
			break;
		}
	}

	/**
	 * Inside a game most entries only set pendingScreen and play track 9, leaving the switch to
	 * the screen logic. The check after the switch runs for every entry, so a prevScreen above 1
	 * also plays the track.
	 */
	private void activateSelection() {
		switch (selectedIndex) {
		case 15:
			redrawAll = true;
			if (inGame) {
				pendingScreen = 8;
				playTrack(9);
				break;
			}
			// messageChanged is set unless lastBet is 2, before basePoints picks the sub-screen.
			if (lastBet != 2) {
				messageChanged = true;
			}
			setSubScreen(basePoints);
			break;
		case 16:
			// Turning sound off stops music at once; the label changes through menuItemText for
			// item 9.
			soundEnabled = !soundEnabled;
			if (!soundEnabled)
				stopMusic();
			if (inGame)
				playTrack(9);
			break;
		case 17:
			redrawAll = true;
			selectedIndex = 0;
			pendingScreen = 22;
			if (inGame)
				playTrack(9);
			break;
		case 18:
			if (inGame) {
				pendingScreen = 21;
				playTrack(9);
				break;
			}
			prevScreen = 6;
			break;
		case 19:
			pendingScreen = 15;
			if (inGame)
				playTrack(9);
			break;
		default:
			break;
		}
		if (prevScreen > 1)
			playTrack(9);
	}

	/**
	 * Centring uses 120 minus half the string width; a 100-pixel string starts at x 70.
	 */
	private void drawCenteredMessage(Graphics graphics) {
		clearScreen(graphics);
		String text = messages[21];
		font.drawString(graphics, text, 120 - (font.stringWidth(text) >> 1), 145);
		drawFrame(graphics, 41, 42);
	}

	/**
	 * Key 18 returns to the start state, clears game flags and resources and restores the
	 * remembered menu index; key 19 either queues screen 20 inside a game or sets prevScreen to 5.
	 */
	private void beginGame() {
		if (lastKey == 18) {
			lastBet = -1;
			prevScreen = 0;
			selectedIndex = startIndex;
			introTicks = -10;
			setScreen(19);
			inGame = false;
			roundActive = false;
			gameState = 1;
			clearResources();
			needsRepaint = true;
			return;
		}
		if (lastKey == 19) {
			if (inGame)
				pendingScreen = 20;
			else
				prevScreen = 5;
			needsRepaint = true;
		}
	}

	/**
	 * A messageIndex of -1 wraps text alone; any other index puts that table entry in front of
	 * text. A lineCount of -1 shows every wrapped line. Example: width 206 giving one line makes
	 * the box 218 wide and 1*15+9 = 24 high, at x = 120-109 = 11 and y = 77-24-4 = 49. The bottom
	 * edge always lands at y 73 whatever the line count.
	 */
	private void setMessage(int messageIndex, String text, int width, int lineCount) {
		wrappedLines = null;
		if (messageIndex != -1)
			wrappedLines = wrapFont.wrapText(new StringBuffer()
					.append(messages[messageIndex]).append(text)
					.toString(), width);
		else
			wrappedLines = wrapFont.wrapText(text, width);
		if (lineCount == -1)
			visibleLineCount = wrappedLines.length;
		else
			visibleLineCount = lineCount;
		firstLine = 0;
		// The extra 12 pixels give the 6-pixel margin on each side that drawBox leaves out of its
		// edge tiling.
		width += 12;
		int height = visibleLineCount * 15 + 9;
		boxX = (120 - (width >> 1));
		boxY = (77 - height - 1 - 3);
		boxWidth = width;
		boxHeight = height;
		messageTimer = 0;
		messageChanged = true;
	}

	/**
	 * First repaints, through drawCurrent2, the area behind the box (3 pixels wider on each side,
	 * rows 8 to 71), then draws the box and the current wrappedLines on top.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width,
			int height) {
		graphics.setClip(x - 3, 8, width + 6, 64);
		drawCurrent2(graphics);
		graphics.setClip(0, 0, 240, 304);
		drawBox(graphics, x, y, width, height);
		drawLines(graphics, wrappedLines, x, y, width, height);
	}

	private void drawPanelLines(Graphics graphics, String[] lines, int x,
			int y, int width, int height) {
		drawBox(graphics, x, y, width, height);
		drawLines(graphics, lines, x, y, width, height);
	}

	/**
	 * Tiles the box frame from amountFont modules: module 0 along the top and bottom, module 1
	 * down both sides, and module 2 at the four corners, where the same argument position takes 0,
	 * 1, 2 and 3. Each part uses its own clip, reset to the full screen in between.
	 */
	private void drawBox(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		amountFont.moduleHeight(0);
		int xInc = amountFont.moduleWidth(0);
		int yInc = amountFont.moduleHeight(1);
		int yOffset = y + amountFont.moduleHeight(0);
		int xStart = x;
		int xOffset2 = amountFont.moduleWidth(1);
		graphics.setClip(0, 0, 240, 304);
		// top edge
		graphics.setClip(x + 6, y, width - 12, height);
		// The loop starts at the box edge, but the clip drops 6 pixels at each end so the edge
		// tiles stop short of the corner modules.
		for (int i = x; i < xStart + width; i += xInc) {
			amountFont.drawModule(graphics, 0, 0, i, y, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		// side edges and white fill
		graphics.setClip(x, y, width, height - 6);
		for (int i = yOffset; i < yOffset + height; i += yInc) {
			amountFont.drawModule(graphics, 0, 1, x, i, 0, 0, 0);
			graphics.setColor(16777215);
			graphics.fillRect(x + xOffset2, i, width - xOffset2, yInc);
			amountFont.drawModule(graphics, 0, 1, x + width, i, 1, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		// corners
		graphics.setClip(x, y, width, height);
		amountFont.drawModule(graphics, 0, 2, x, y, 0, 0, 0);
		amountFont.drawModule(graphics, 0, 2, x + width, y, 1, 0, 0);
		amountFont.drawModule(graphics, 0, 2, x, y + height, 2, 0, 0);
		amountFont.drawModule(graphics, 0, 2, x + width, y + height, 3, 0, 0);
		graphics.setClip(0, 0, 240, 304);
		// bottom edge
		graphics.setClip(x + 6, y, width - 12, height);
		for (int i = x; i < x + width; i += xInc) {
			amountFont.drawModule(graphics, 0, 0, i, y + height, 2, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		// The extra corner piece sits at a fixed column (94, or 84 for prevScreen 9) rather than
		// relative to x, just under the box's bottom edge.
		if ((prevScreen == 0) || (prevScreen == 4) || (prevScreen == 7))
			borderCorner.drawModule(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
		else if (prevScreen == 9)
			borderCorner.drawModule(graphics, 0, 0, 84, y + height - 2, 1, 0, 0);
	}

	/**
	 * Rows start 6 pixels below the box top and step 15 pixels, which matches setMessage's height
	 * of 15 per line plus 9. Every row is centred on column 120, whatever x is passed. Rows past
	 * the end of lines are skipped.
	 */
	private void drawLines(Graphics graphics, String[] lines, int x, int y,
			int width, int height) {
		y += 6;
		for (int i = firstLine; i < firstLine + visibleLineCount; i++)
			if (i < lines.length) {
				wrapFont.drawString(graphics, lines[i],
						120 - (wrapFont.stringWidth(lines[i]) >> 1), y);
				y += 15;
			}
	}

	/**
	 * Math.abs of nextInt() % n gives 0..n-1, so each branch picks from a fixed block of message
	 * indices. The third condition holds exactly when cellRevealed[23] equals (bidSlot == 23).
	 */
	private String randomHint() {
		String msg = null;
		if ((hintShown) && (!exitPending)) {
			msg = messages[91 + Math.abs(random.nextInt() % 5)];
		} else if ((exitPending) && (!hintShown)) {
			msg = messages[96 + Math.abs(random.nextInt() % 4)];
		} else if ((!cellRevealed[23]) && (bidSlot != 23)
				|| (bidSlot == 23) && (cellRevealed[23])) {
			msg = messages[100 + Math.abs(random.nextInt() % 4)];
		} else if ((cellRevealed[23]) && (bidSlot != 23) || (cellRevealed[22])
				|| (cellRevealed[21]) || (cellRevealed[20])
				|| (cellRevealed[19])) {
			if (((cellRevealed[23]) || (bidSlot == 23)) && (cellRevealed[22])
					&& (cellRevealed[21]) && (cellRevealed[20])
					&& (cellRevealed[19])) {
				msg = messages[107 + Math.abs(random.nextInt() % 3)];
			} else {
				// pick a variant different from the previous one
				int r;
				while ((r = Math.abs(random.nextInt()) % 3) == lastVariantA);
				lastVariantA = r;
				msg = messages[110 + lastVariantA];
			}
		} else {
			msg = messages[104 + Math.abs(random.nextInt() % 3)];
		}
		return msg;
	}

	/**
	 * freeCells is countFreeCells() plus one, so the first branch fires when countFreeCells
	 * returns 1 and the later check for 5 when it returns 4.
	 */
	private String buildMessage() {
		String msg = null;
		if (!gameStarted) {
			int freeCells = countFreeCells() + 1;
			if (freeCells == 2)
				msg = messages[129 + Math.abs(random.nextInt() % 3)];
			else if (!cellRevealed[23])
				msg = messages[135 + Math.abs(random.nextInt() % 3)];
			else if ((freeCells == 5) && exactlyOneLocked())
				msg = messages[132 + Math.abs(random.nextInt() % 3)];
			else {
				// pick a variant different from the previous one
				int r;
				while ((r = Math.abs(random.nextInt()) % 4) == lastVariantB);
				lastVariantB = r;
				msg = messages[138 + lastVariantB];
			}
		} else {
			if ((!cellRevealed[23]) && (bidSlot != 23)
					|| (bidSlot == 23) && (cellRevealed[23]))
				msg = messages[127 + Math.abs(random.nextInt() % 2)];
			else
				msg = messages[124 + Math.abs(random.nextInt() % 3)];
		}
		return msg;
	}

	/**
	 * Only indices 19, 20 and 21 are checked; for example, revealed states true, false, true give
	 * count 1 and return true.
	 */
	private boolean exactlyOneLocked() {
		int count = 0;
		for (int i = 19; i < 22; i++) {
			if (cellRevealed[i])
				continue;
			count++;
		}
		if (count == 1)
			return true;
		return false;
	}

	/**
	 * Each call runs the case for the current stepCounter and then increments it, so loading is
	 * spread over frames. Any exception is swallowed, so a failing step is skipped and the next
	 * frame moves on. Step 10 drops the splash sprite and switches to screen 3.
	 */
	private void drawLoadingStep(Graphics graphics) {
		if (redrawAll) {
			clearScreen(graphics);
			drawCredits(graphics);
			splashSprite.paintFrame(graphics, 0, 120, 152, 0, 0, 0);
		}
		try {
			switch (stepCounter++) {
			case 1:
				loadProgress = 10;
				// Entry 0 of each table is skipped, so aboutLines gets entries 1 to 34 of the
				// first table and 1 to 57 of the second. messages is only a temporary here until
				// it is replaced by the main table below.
				Vector list = new Vector();
				messages = readStringTable("/aboutmaster_1.str");
				for (int i = 1; i < 35; i++) {
					list.addElement(messages[i]);
				}
				messages = readStringTable("/aboutport_1.str");
				for (int i = 1; i < 58; i++) {
					list.addElement(messages[i]);
				}
				aboutLines = new String[list.size()];
				list.copyInto(aboutLines);
				introTexts = readStringTable("/introminigame_1.str");
				messages = readStringTable("/strings_1.str");
				GameLogic.init(GloftAPAL.app);
				break;
			case 2:
				loadProgress = 20;
				syncRecordStore(false);
				saveOrLoadScores(false);
				backgroundImage3 = loadImage("/endemol.png");
				break;
			case 3:
				loadProgress = 35;
				flushGraphics();
				// Read only after GameLogic.init ran in step 1.
				checkFullScores = GameLogic.fullScoresEnabled;
				break;
			case 4:
				loadProgress = 50;
				// Every loadFont index refers to data from the file loaded just before it, so each
				// loadResourceFile must come before its loadFont calls and flushRecords after
				// them.
				loadResourceFile("/f");
				wrapFont = loadFont(1, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()");
				font = loadFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()");
				flushRecords();
				break;
			case 5:
				loadProgress = 65;
				loadResourceFile("/igms");
				alphabetFont = loadFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
				flushRecords();
				break;
			case 6:
				loadProgress = 75;
				loadResourceFile("/ab");
				abRenderer = loadFont(0, 0, null);
				flushRecords();
				break;
			case 7:
				loadProgress = 75;
				loadResourceFile("/igp");
				coinSprite = loadFont(0, 0, null);
				flushRecords();
				break;
			case 8:
				loadProgress = 100;
				loadResourceFile("/ep");
				fontSmall = loadFont(0, 0, null);
				flushRecords();
				break;
			case 9:
				loadProgress = 100;
				loadResourceFile("/sf");
				fontSlotF = loadFont(0, 0, "£0123456789,P.");
				fontSlotG = loadFont(1, 0, "£0123456789,P.");
				countFont = loadFont(2, 0, "£0123456789,P.");
				flushRecords();
				break;
			case 10:
				loadProgress = 100;
				splashSprite = null;
				setScreen(3);
				break;
			default:
				break;
			}
		} catch (Exception exception) {
		}
		drawCredits(graphics);
		needsRepaint = true;
	}

	/**
	 * Shows a pound amount from payouts[stepCounter*2+3], read before the increment; at
	 * stepCounter 2 that is payouts[7], and a negative counter falls back to payouts[3]. Step 8
	 * resets stepCounter to 0, opens screen 9 and lays out message 62 with wrapFont from the first
	 * loader.
	 */
	private void drawRecords(Graphics graphics) {
		clearScreen(graphics);
		drawCredits(graphics);
		if (stepCounter >= 0)
			font.drawStringInBox(graphics,
					new StringBuffer().append("\u00a3")
							.append(payouts[(stepCounter * 2 + 3)]).toString(), 0,
					263, 240, 0, 14, 3);
		else {
			font.drawStringInBox(graphics, new StringBuffer().append("\u00a3")
					.append(payouts[3]).toString(), 0, 263, 240, 0, 14, 3);
		}
		drawCredits(graphics);
		try {
			switch (stepCounter++) {
			case 1:
				assetsLoaded = true;
				fontSmall = null;
				loadResourceFile("/w");
				backgroundSprite = loadFont(2, 0, null);
				iconFont = loadFont(1, 0, null);
				flushRecords();
				break;
			case 2:
				loadProgress = 30;
				loadResourceFile("/b");
				fontB = loadFont(0, 0, null);
				flushRecords();
				break;
			case 3:
				loadProgress = 40;
				loadResourceFile("/cb");
				fontB1 = loadFont(0, 0, null);
				flushRecords();
				break;
			case 4:
				loadProgress = 50;
				loadResourceFile("/pt");
				webFont = loadFont(0, 0, "£0123456789,P.");
				chipSprite = loadFont(1, 0, null);
				oneFont = loadFont(2, 0, "£0123456789,P.");
				flushRecords();
				// Set after the data is loaded.
				oneFont.fixedWidth = true;
				break;
			case 5:
				loadProgress = 70;
				loadResourceFile("/d");
				amountFont = loadFont(0, 0, null);
				borderCorner = loadFont(1, 0, null);
				flushRecords();
				break;
			case 6:
				loadProgress = 90;
				// The image is loaded only if step 2 of the first loader left it null.
				if (backgroundImage3 == null)
					backgroundImage3 = loadImage("/paytablebg.png");
				loadResourceFile("/na");
				hudFont = loadFont(0, 0, null);
				flushRecords();
				break;
			case 7:
				loadProgress = 100;
				loadResourceFile("/igmus");
				dimFont = loadFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
				flushRecords();
				initLayout();
				break;
			case 8:
				tickCount = 0;
				loadResourceFile("/s");
				fontLarge = loadFont(0, 0, null);
				flushRecords();
				loadProgress = 100;
				prevScreen = -1;
				currentMessage = 62;
				animationStep = 0;
				setSubScreen(0);
				alphaLevel = 128;
				setScreen(9);
				setMessage(62, "", 206, -1);
				stepCounter = 0;
				startTime = System.currentTimeMillis();
				break;
			default:
				break;
			}
		} catch (Exception exception) {
		}
		drawFrame(graphics, 40, 40);
		needsRepaint = true;
	}

	/**
	 * Resets the clip so the bar draws whatever clip came before. The outline is 101 wide from x
	 * 69, and the fill starts at x 70 with a width equal to loadProgress, so 100 fills the inside.
	 */
	public static final void drawCredits(Graphics g2) {
		g2.setClip(0, 0, 240, 304);
		g2.setColor(progressBorderColor);
		g2.drawRoundRect(69, 278, 101, 3, 2, 2);
		g2.setColor(progressFillColor);
		g2.fillRect(70, 279, (loadProgress * 100 / 100), 2);
	}

	/**
	 * The charset may be null for sprites drawn by module rather than by text. Any failure returns
	 * null instead of throwing.
	 */
	private Sprite loadFont(int index, int mode, String charset) {
		try {
			Sprite sprite = new Sprite(charset);
			sprite.load(getResourceData(index), mode);
			return sprite;
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * Frame 1 is drawn at (120, 152), the centre of the 240 by 304 screen.
	 */
	private void drawBackground(Graphics graphics) {
		clearScreen(graphics);
		abRenderer.palette = 1;
		abRenderer.paintFrame(graphics, 1, 120, 152, 0, 0, 0);
	}

	/**
	 * Repaints the background inside the current panel rectangle, one column wider on each side,
	 * then draws the top and bottom edge lines from the panel's left edge to the right of the
	 * screen.
	 */
	private void drawBlink(Graphics graphics) {
		graphics.setClip(centerX - halfWidth - 1, centerY - halfHeight,
				1 + 2 * halfWidth + 1, 2 * halfHeight + 1);
		drawBackground(graphics);
		graphics.setColor(-11640626);
		graphics.drawLine(centerX - halfWidth - 1, centerY - halfHeight, 240,
				centerY - halfHeight);
		graphics.drawLine(centerX - halfWidth - 1, centerY + halfHeight, 240,
				centerY + halfHeight);
		graphics.setClip(0, 0, 240, 304);
	}

	/**
	 * Runs one frame of the menu. While the panel is opening, only the panel is repainted; the
	 * first frame it is fully open, every item is drawn; after that, only the selected and
	 * previously selected brackets are refreshed. The growth step at the end widens the panel
	 * first, then heightens it, and sets gameOver2 when height reaches 104.
	 */
	private void drawMenu(Graphics graphics, Sprite menuFont) {
		String temp = null;
		int drawCtrW = 0;
		int startX = 0;
		int drawCtrY = 0;
		if (checkFullScores)
			menuItems = extendedMenuItems;
		else
			menuItems = basicMenuItems;

		loadAboutFont();

		if (redrawAll) {
			drawBackground(graphics);
			gameOver2 = true;
			redrawAll = false;
			cursorVisible = false;
		}

		// the panel first opens out, then the items are drawn in full once
		if (halfHeight != 104) {
			drawBlink(graphics);
		} else if (gameOver2) {
			drawBlink(graphics);
			gameOver2 = false;
			// The halfHeight check always holds inside this branch.
			for (int i = 0; (i < menuItems.length) && (halfHeight == 104); i++) {
				if (menuItems[i] != 3) {
					temp = menuItemText(menuItems[i]);
					drawCtrW = font.stringWidth(temp);
				}
				// item 3 is the coin, drawn with a fixed width
				else {
					drawCtrW = 124;
				}
				// Shift binds looser than minus, so this is (240 - width) >> 1; a width of 100
				// starts at x 70.
				startX = 240 - drawCtrW >> 1;
				drawCtrY = menuItemY(i);

				if (selectedIndex == i) {
					// pulseIndex climbs to the last colour, then falls back to 0, and repeats.
					if (!pulseReversed) {
						pulseIndex++;
						if (pulseIndex >= pulseColors.length) {
							pulseIndex = (pulseColors.length - 1);
							pulseReversed = true;
						}
					} else {
						pulseIndex--;
						if (pulseIndex <= 0) {
							pulseIndex = 0;
							pulseReversed = false;
						}
					}
					drawBar(graphics, 0, startX, drawCtrY, drawCtrW, 1);
				}

				if (menuItems[i] != 3) {
					font.drawString(graphics, temp, startX, drawCtrY);
				} else {
					if ((!cursorDrawn) && (checkFullScores))
						drawSelectionBlink(graphics, drawCtrY);
					coinSprite.drawModule(graphics, 0, 1, 120, drawCtrY, 0, 0, 0);
				}
			}
		} else {
			drawCtrW = 0;
			String itemText = null;
			if (menuItems[selectedIndex] != 3) {
				itemText = menuItemText(menuItems[selectedIndex]);
				drawCtrW = font.stringWidth(itemText);
			} else {
				drawCtrW = 124;
			}
			drawBar(graphics, 0, 240 - drawCtrW >> 1,
					menuItemY(selectedIndex), drawCtrW, 1);

			// Style 0 repaints the old item's bracket areas without drawing brackets, erasing
			// them.
			if (previousSelection != selectedIndex) {
				int prevWidth = 0;
				String prevText = null;
				if (menuItems[previousSelection] != 3) {
					prevText = menuItemText(menuItems[previousSelection]);
					prevWidth = font.stringWidth(prevText);
				} else {
					prevWidth = 124;
				}
				drawBar(graphics, 0, 240 - prevWidth >> 1,
						menuItemY(previousSelection), prevWidth, 0);
				previousSelection = selectedIndex;
			}
			if ((!cursorDrawn) && (checkFullScores)) {
				drawSelectionBlink(graphics, menuItemY(2));
			}
		}

		graphics.setClip(0, 0, 240, 304);
		if (halfHeight == 104) {
			drawFrame(graphics, 34, 40);
		} else if (halfWidth == 120) {
			halfHeight += 6;
			if (halfHeight >= 104) {
				halfHeight = 104;
				gameOver2 = true;
			}
		} else {
			drawFrame(graphics, 40, 40);
			halfWidth += 10;
			if (halfWidth >= 120) {
				halfWidth = 120;
			}
		}
		needsRepaint = true;
	}

	/**
	 * Items are spaced 20 pixels around row 152. With 5 items, index 0 is at 152-40-7 = 105 and
	 * index 2 at 145; with 4 items, index 0 is at 152-40+3 = 115 and index 2 at 155.
	 */
	private int menuItemY(int index) {
		if (menuItems.length % 2 == 1)
			return 152 - ((menuItems.length >> 1) - index) * 20 - 7;
		return 152 - ((menuItems.length >> 1) - index) * 20 + 3;
	}

	private String menuItemText(int index) {
		String text = messages[index];
		if (index == 9) {
			if (soundEnabled)
				text = new StringBuffer().append(text).append(" ON").toString();
			else
				text = new StringBuffer().append(text).append(" OFF")
						.toString();
		}
		return text;
	}

	/**
	 * The coin is drawn while the pre-increment timer is 0 to 7 and left out for 8 to 16. When the
	 * timer passes 16 it resets, so one cycle lasts 17 frames.
	 */
	private void drawSelectionBlink(Graphics graphics, int drawOffsetY) {
		int drawOffsetX = 0;
		graphics.setClip(16, drawOffsetY, 27, 17);
		drawBackground(graphics);
		if (blinkTimer++ < 8)
			coinSprite.drawModule(graphics, 0, 0, 120, drawOffsetY, 0, 0, 0);
		else if (blinkTimer > 16)
			blinkTimer = 0;
		graphics.setClip(0, 0, 240, 304);
	}

	/**
	 * With style 1, the bracket offset moves only when the pre-increment stepCounter exceeds 4,
	 * that is every sixth call. The clip width 10 + 4*offset is 10, 18 or 26. Both bracket areas,
	 * left of x and right of x + lineWidth, are repainted by drawCurrent before the brackets are
	 * drawn; the right one takes 1 in the argument that is 0 for the left one.
	 */
	private void drawBar(Graphics graphics, int frameIndex, int x, int y, int lineWidth,
			int style) {
		lineWidth += 2;

		// the selection brackets move in and out
		if ((style == 1) && (stepCounter++ > 4)) {
			stepCounter = 0;
			if (bracketShrinking) {
				bracketOffset -= 2;
				if (bracketOffset <= 0)
					bracketShrinking = false;
			} else {
				bracketOffset += 2;
				if (bracketOffset >= 4)
					bracketShrinking = true;
			}
		}
		int drawRectWidth = 8 + bracketOffset * 4 + 2;
		graphics.setClip(x - drawRectWidth - 2, y, drawRectWidth, 14);
		drawCurrent(graphics);
		if (style == 1) {
			font.drawModule(graphics, 1, frameIndex, x - 8 - bracketOffset - 2, y, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 304);
		graphics.setClip(x + lineWidth, y, drawRectWidth, 14);
		drawCurrent(graphics);
		if (style == 1)
			font.drawModule(graphics, 1, frameIndex, x + lineWidth + 8 + bracketOffset, y, 1,
					0, 0);
		graphics.setClip(0, 0, 240, 304);
	}
}
