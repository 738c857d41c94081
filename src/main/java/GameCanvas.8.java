/*
 * Draws several game screens on a Canvas and handles their keys: a money summary, a bar graph of
 * the last 20 offers, a text info page, multi-tap name entry with a keep-or-change confirmation,
 * and a loading screen that spreads resource loading over several frames. Each screen pairs a draw
 * method with a key handler. The handler reads the shared static keyCode and switches screens with
 * setState. The draw methods set repaintNeeded so that the next frame draws again. Name entry runs
 * through typeKey, commitPendingChar and handleNameKeys, which then save through storeGame and
 * start play through startGame. storeGame keeps one record holding the flags, round values,
 * amounts, name and total.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable,PlayerListener
{
	public boolean redrawAll = false;
	/**
	 * Set true by every draw method here, so the screen keeps redrawing each frame. It is static
	 * so handlers and drawing share it.
	 */
	public static boolean repaintNeeded = true;
	public static boolean muted = false;
	/**
	 * The key being handled, as a game code that the handlers compare against fixed values; -1
	 * until a key arrives.
	 */
	public static int keyCode = -1;
	public static final int[] digitWidths =
	{
		4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2
	};
	public static final int[] rowCounts =
	{
		12, 13, 14, 14
	};
	public static final int[] colCounts =
	{
		12, 11, 10, 9, 7, 8
	};
	public static int lastKeyCode = 0;
	public static final String[] DOMS =
	{
		"PIERRE", "ALAIN", "SOPHIE", "ANTOINE", "NABIL", "JACQUELINE", "DAVID",
		"PHILIPPE", "PASCAL", "JEROME", "FLORENCE", "ALEXANDRA", "AMADOU",
		"CHRISTOPHE", "FRED"
	};
	public boolean fullRedraw = true;
	private int frameStep = 1;
	private static int alphaLevel = 128;
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int offsetStep = 0;
	private int animFrame = 0;
	/**
	 * Blink counter shared by the stats and graph screens; it runs from 0 to 11 and then resets.
	 */
	public static int animTick = 0;
	private int animDelay = 0;
	public boolean started = false;
	public int loadDelay = 0;
	private static int cursorRow = 0;
	private static int cursorCol = 0;
	public BitmapFont epFont = null;
	public static final int[] confirmOptions;
	public static int bounceOffset;
	public boolean firstFrame = true;
	public int toggleIndex = 0;
	/**
	 * Twenty entries, newest at index 19. Zero marks an empty slot, and the graph only draws the
	 * unbroken run of non-zero values at the end.
	 */
	public static int[] offerHistory;
	public int choiceIndex = 0;
	public boolean confirmMode = false;
	public boolean nameFull = false;
	public char pendingChar = ' ';
	/**
	 * Name typed so far, without the character still being cycled; typeKey and commitPendingChar
	 * stop it at 9 characters.
	 */
	public static String enteredName;
	/**
	 * Character sets for keys 1 to 10, indexed by key minus one.
	 */
	public static final char[][] keyChars;
	public int keyCharCount = 0;
	public int keyCharIndex = 0;
	public int typedCount = 0;
	/**
	 * Key whose character is still pending, or -1 when nothing is pending; deletion and commit
	 * both test this.
	 */
	public int lastKeyPressed = -1;
	private RecordStore rms = null;
	private int lastOffer = 0;
	private boolean hasSave = false;
	/**
	 * Twenty round values; a non-zero entry counts as a played round when the loading step checks
	 * for completion.
	 */
	private int[] pick = new int[20];
	private int pick2 = 0;
	private int pick3 = 0;
	private int pick4 = 0;
	private int pick5 = 0;
	/**
	 * Last saved name; it is restored when entry is abandoned and shown on the confirm screen.
	 */
	private String domName = "XXX";
	private static int nameLength;
	/**
	 * Whole part of the total; centsSave holds the hundredths, which are always printed with two
	 * digits.
	 */
	public static long totalPot;
	public static int centsSave;
	public BitmapFont panelFont = null;
	private static int nextMode;
	public boolean didIStart = false;
	public static final int[] boxValues;
	public static final int[] boxIndexes;
	public static final int[] boxStates;
	public boolean returnToGame = false;
	public boolean continueGame = false;
	public int completedRounds = 0;
	public int menuIndex = 0;
	public int pageIndex = 1;
	public int pageCount = 1;
	public int timerLimit = 150;
	public static String[] messages;
	/**
	 * Time of the last multi-tap press, used for the one-second auto-commit; -1 once the pending
	 * character is consumed.
	 */
	public static long keyTime;
	public static boolean loadingScreen;
	private static boolean resourcesReady;
	public static int screenMode;
	public static String[] cachedLines;
	public static int loadStep;
	public static BitmapFont smallFont;
	private boolean checkCompletion = true;
	private boolean hasBonus = false;
	private boolean allRoundsPlayed = false;
	private BitmapFont menuFont = null;
	private Image backgroundImage = null;
	private BitmapFont titleFont = null;
	private BitmapFont boxFont = null;
	public static BitmapFont moneyFont;
	public static BitmapFont moneyFontAlt;
	public static BitmapFont moneyFontSmall;
	public static int activeSlot;

	/**
	 * Lays out the summary top to bottom at fixed y positions, each line centred on the 240-pixel
	 * width: a header, the total, then four label and amount pairs from pick2 to pick5.
	 */
	private void drawStatsScreen(Graphics graphics)
	{
		drawBackground(graphics);
		int column = 0;
		int row = 0;
		int offset = 0;
		int step = 0;
		int count = 0;
		int[] amounts =
		{
			pick2, pick3, pick4, pick5
		};
		Object item = null;
		drawLogo(graphics);
		String title = messages[4];
		int lineIndex = 0;
		drawSelectionBrackets(graphics, 1, 64, 2, 176);
		advanceAnim(5);
		drawCenteredLabel(graphics, title, 2);
		String header = new StringBuffer().append(messages[24]).append(" ").append(messages[25]).append(" ").append(messages[32])
				.toString();
		int headerWidth = smallFont.textWidth(header);
		// The shift binds after the subtraction, so x is (240 - width) / 2. For example, a
		// 100-pixel header starts at x 70.
		smallFont.drawText(graphics, header, 240 - headerWidth >> 1, 35);
		String pounds = formatAmount(new StringBuffer().append("\u00a3 ").append(totalPot).toString());
		String totalText;
		// Pads the cents to two digits: centsSave 5 gives "£ 12,05" and 42 gives "£ 12,42".
		if (centsSave <= 9)
		{
			totalText = new StringBuffer().append(pounds).append(",0").append(centsSave).toString();
		}
		else
		{
			totalText = new StringBuffer().append(pounds).append(",").append(centsSave).toString();
		}
		int totalWidth = moneyFont.textWidth(totalText);
		moneyFont.drawText(graphics, totalText, 240 - totalWidth >> 1, 58);
		String firstTemplate;
		String firstPartial;
		String firstLabel = replaceText(firstPartial = replaceText(firstTemplate = messages[26], "%S", messages[24]), "%N", messages[33]);
		int firstLabelWidth = smallFont.textWidth(firstLabel);
		smallFont.drawText(graphics, firstLabel, 240 - firstLabelWidth >> 1, 84);
		// Values under 100 print with a P suffix, e.g. 50 gives "50P". Larger values print in
		// whole pounds, e.g. 2550 gives "£ 25", dropping the remainder.
		String firstAmount = pick2 < 100 ? new StringBuffer().append("").append(pick2).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(pick2 / 100).toString();
		int firstAmountWidth = moneyFontAlt.textWidth(firstAmount);
		moneyFontAlt.drawText(graphics, formatAmount(firstAmount), 240 - firstAmountWidth >> 1, 107);
		String secondTemplate;
		String secondPartial;
		String secondLabel = replaceText(secondPartial = replaceText(secondTemplate = messages[27], "%S", messages[24]), "%N", messages[33]);
		int secondLabelWidth = smallFont.textWidth(secondLabel);
		smallFont.drawText(graphics, secondLabel, 240 - secondLabelWidth >> 1, 133);
		String secondAmount = pick3 < 100 ? new StringBuffer().append("").append(pick3).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(pick3 / 100).toString();
		int secondAmountWidth = moneyFontAlt.textWidth(secondAmount);
		moneyFontAlt.drawText(graphics, formatAmount(secondAmount), 240 - secondAmountWidth >> 1, 156);
		String thirdLabel = new StringBuffer().append(messages[28]).append(" : ").append(messages[31]).toString();
		int thirdLabelWidth = smallFont.textWidth(thirdLabel);
		smallFont.drawText(graphics, thirdLabel, 240 - thirdLabelWidth >> 1, 182);
		String thirdAmount = pick4 < 100 ? new StringBuffer().append("").append(pick4).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(pick4 / 100).toString();
		int thirdAmountWidth = moneyFontSmall.textWidth(thirdAmount);
		moneyFontSmall.drawText(graphics, formatAmount(thirdAmount), 240 - thirdAmountWidth >> 1, 205);
		String fourthLabel = new StringBuffer().append(messages[28]).append(" : ").append(messages[30]).toString();
		int fourthLabelWidth = smallFont.textWidth(fourthLabel);
		smallFont.drawText(graphics, fourthLabel, 240 - fourthLabelWidth >> 1, 231);
		String fourthAmount = pick5 < 100 ? new StringBuffer().append("").append(pick5).append("P").toString()
				: new StringBuffer().append("\u00a3 ").append(pick5 / 100).toString();
		int fourthAmountWidth = moneyFontSmall.textWidth(fourthAmount);
		moneyFontSmall.drawText(graphics, formatAmount(fourthAmount), 240 - fourthAmountWidth >> 1, 254);
		// Mode 0 shows soft-key labels. In any other mode the prompt blinks: the post-increment
		// draws it while animTick is 0 to 4, hides it for 5 to 10, and resets at 11, giving 5
		// frames shown and 6 hidden.
		if (screenMode == 0)
		{
			drawSoftKeyLabels(graphics, 40, 35);
		}
		else if (animTick++ < 5)
		{
			// blinking prompt
			String prompt = messages[162];
			smallFont.drawText(graphics, prompt, 240 - smallFont.textWidth(prompt) >> 1, 284);
		}
		else if (animTick > 10)
		{
			animTick = 0;
		}
		// Always requested, so the blink keeps advancing without key input.
		repaintNeeded = true;
	}

	/**
	 * In both modes the four navigation codes flip toggleIndex between 0 and 1. Code 19 leaves
	 * only in mode 0. Codes 6 and 17 leave only in other modes, which also reset loadStep and
	 * screenMode before state 19.
	 */
	private void handleStatsKeys()
	{
		if (screenMode == 0)
		{
			if (keyCode == 19)
			{
				setState(7);
				toggleIndex = 0;
				return;
			}
			if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16)
			{
				if (toggleIndex == 0)
				{
					toggleIndex = 1;
				}
				else
				{
					toggleIndex = 0;
				}
				repaintNeeded = true;
				return;
			}
		}
		else
		{
			if (keyCode == 5 || keyCode == 15 || keyCode == 7 || keyCode == 16)
			{
				if (toggleIndex == 0)
				{
					toggleIndex = 1;
				}
				else
				{
					toggleIndex = 0;
				}
				repaintNeeded = true;
				return;
			}
			if (keyCode == 6 || keyCode == 17)
			{
				loadStep = 0;
				screenMode = 0;
				setState(19);
				toggleIndex = 0;
				repaintNeeded = true;
			}
		}
	}

	/**
	 * Plots the offer history as bars whose height is the value divided by 5714. Each level step
	 * on the axis is 35 pixels, labelled in 200k steps, so a value of 200000 rises 35 pixels, one
	 * label step.
	 */
	private void drawOfferGraph(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 300);
		drawLogo(graphics);
		graphics.setColor(15589055);
		graphics.drawRect(58, 71, 169, 186);
		graphics.setColor(9402185);
		graphics.drawRect(59, 72, 167, 184);
		int barCount = 0;
		// Counts the trailing non-zero entries down from 20. If only the last three are filled,
		// firstIndex ends at 17 and three bars are drawn.
		int firstIndex = 20;
		// the filled entries sit at the end of the history
		for (int index = 19; index >= 0 && offerHistory[index] != 0; index--)
		{
			firstIndex--;
		}
		int column = 0;
		// Bars are packed from column 0 at firstIndex. Each column is 8 pixels wide with three
		// 1-pixel lines at offsets 1 to 3, so the twentieth bar ends at x 220, inside the frame.
		for (int index = firstIndex; index < 20; index++)
		{
			if (offerHistory[index] != 0)
			{
				graphics.setColor(index != 19 ? 13400576 : 13374464);
				// The newest entry, index 19, uses a second colour pair so it stands out.
				graphics.drawLine(65 + (column * 8 + 1), 255 - offerHistory[index] / 5714, 65 + (column * 8 + 1), 255);
				graphics.drawLine(65 + (column * 8 + 2), 255 - offerHistory[index] / 5714, 65 + (column * 8 + 2), 255);
				graphics.setColor(index != 19 ? 16759895 : 16738135);
				graphics.drawLine(65 + (column * 8 + 3), 255 - offerHistory[index] / 5714, 65 + (column * 8 + 3), 255);
			}
			column++;
		}
		if (offerHistory[19] != 0)
		{
			// The marker sits over the newest bar, and half of bounceOffset moves it up or down.
			drawMarker(graphics, 255 - offerHistory[19] / 5714 + bounceOffset / 2, firstIndex);
		}
		// Levels 0 to 5 are labelled 0 to 1000k, 35 pixels apart from the baseline at 255. Level 6
		// draws only the pound sign at the top.
		for (int level = 0; level <= 6; level++)
		{
			if (level == 0)
			{
				smallFont.drawTextBox(graphics, new StringBuffer().append(200 * level).append(" k").toString(), 0, 255 - level * 35 - 7, 60,
						0, 14, 17);
			}
			else if (level != 6)
			{
				smallFont.drawTextBox(graphics, new StringBuffer().append(200 * level).append("k").toString(), 0, 255 - level * 35 - 7, 60, 0,
						14, 17);
			}
			else
			{
				smallFont.drawTextBox(graphics, "\u00a3", 0, 52, 60, 0, 14, 17);
			}
		}
		String title = messages[174];
		int titleWidth = titleFont.textWidth(title);
		drawSelectionBrackets(graphics, 1, 15, 2, 225);
		advanceAnim(5);
		titleFont.drawText(graphics, title, 240 - titleWidth >> 1, 2);
		String subtitle = messages[173];
		int subtitleWidth = titleFont.textWidth(subtitle);
		titleFont.drawText(graphics, subtitle, 240 - subtitleWidth >> 1, 26);
		String caption = new StringBuffer().append("20 ").append(messages[175]).append(" ").append(messages[176]).toString();
		int captionWidth = smallFont.textWidth(caption);
		// Centred within the 165-pixel graph area that starts at x 60, not across the full screen.
		smallFont.drawText(graphics, caption, (165 - captionWidth >> 1) + 60, 261);
		if (screenMode == 0)
		{
			drawSoftKeyLabels(graphics, 40, 35);
		}
		else if (animTick++ < 5)
		{
			String prompt = messages[162];
			smallFont.drawText(graphics, prompt, 240 - smallFont.textWidth(prompt) >> 1, 284);
		}
		else if (animTick > 10)
		{
			animTick = 0;
		}
		repaintNeeded = true;
	}

	// small downward triangle above the latest bar
	private void drawMarker(Graphics graphics, int y, int firstIndex)
	{
		// The column is the last one filled, matching where drawOfferGraph put the newest bar. The
		// three rows (5, 3 and 1 pixels) end 4 pixels above y.
		int column = 19 - firstIndex;
		int top = y - 6;
		graphics.drawLine(65 + column * 8, top, 65 + column * 8 + 4, top);
		graphics.drawLine(65 + column * 8 + 1, top + 1, 65 + column * 8 + 3, top + 1);
		graphics.drawLine(65 + column * 8 + 2, top + 2, 65 + column * 8 + 2, top + 2);
	}

	/**
	 * Drops the oldest entry and appends lastOffer as the newest, then passes the updated history
	 * to saveHistory(true).
	 */
	private void pushOfferHistory()
	{
		int[] shifted = new int[offerHistory.length];
		System.arraycopy(offerHistory, 1, shifted, 0, shifted.length - 1);
		// Values of 100 or more are stored divided by 100, e.g. 25000 becomes 250; smaller values
		// are kept as they are.
		if (lastOffer >= 100)
		{
			shifted[shifted.length - 1] = lastOffer / 100;
		}
		else
		{
			shifted[shifted.length - 1] = lastOffer;
		}
		// Copies into the existing array rather than replacing it, so every holder of offerHistory
		// sees the new values.
		System.arraycopy(shifted, 0, offerHistory, 0, offerHistory.length);
		saveHistory(true);
	}

	public final void drawInfoScreen(Graphics graphics)
	{
		drawBackground(graphics);
		drawTextLines(graphics, smallFont.wrapText(messages[20], 240), 14, 3, smallFont, false);
		drawSoftKeyLabels(graphics, 41, 42);
	}

	/**
	 * Code 18 only sets muted. Code 19 goes back: to state 20 if returnToGame is set, else to
	 * state 9 from mode 6, else to state 7.
	 */
	private void handleInfoKeys()
	{
		if (keyCode == 18)
		{
			muted = true;
			repaintNeeded = true;
			return;
		}
		if (keyCode == 19)
		{
			if (returnToGame)
			{
				setState(20);
				return;
			}
			// screenMode is assigned again after setState(9) so that it reads 6 on return.
			if (screenMode == 6)
			{
				setState(9);
				screenMode = 6;
				repaintNeeded = true;
				return;
			}
			setState(7);
			repaintNeeded = true;
		}
	}

	/**
	 * The first frame after fullRedraw draws everything and clears the flag. Later frames repaint
	 * only the parts that change: the name row and soft-key strip during entry, or the option box
	 * during confirmation.
	 */
	private void drawNameEntry(Graphics graphics)
	{
		int lineWidth = 0;
		Object item = null;
		if (fullRedraw)
		{
			drawBackground(graphics);
			drawLogo(graphics);
			String title = messages[confirmMode ? 46 : 43];
			smallFont.drawText(graphics, title, 120 - (smallFont.textWidth(title) >> 1), 119);
			String subtitle = messages[confirmMode ? 47 : 44];
			int subtitleWidth = smallFont.textWidth(subtitle);
			smallFont.drawText(graphics, subtitle, 120 - (subtitleWidth >> 1), 140);
		}
		int lineTop = 0;
		if (!confirmMode)
		{
			int nameWidth = smallFont.textWidth(enteredName);
			int nameX = 120 - (nameWidth >> 1);
			// Each clip limits the background repaint to one strip, first the name row from y 159
			// and then the bottom 17 pixels. The clip is then restored to the full 240 by 300
			// screen.
			if (!fullRedraw)
			{
				graphics.setClip(0, 159, 300, 19);
				drawBackground(graphics);
				drawLogo(graphics);
				graphics.setClip(0, 0, 240, 300);
				graphics.setClip(0, 283, 240, 17);
				drawBackground(graphics);
				drawLogo(graphics);
				// The soft-key label changes once more than two characters have been committed,
				// which is also when handleNameKeys accepts the name.
				drawSoftKeyLabels(graphics, typedCount > 2 ? 34 : 40, 35);
				graphics.setClip(0, 0, 240, 300);
			}
			graphics.setColor(255, 255, 255);
			if (enteredName.length() > 0)
			{
				smallFont.drawText(graphics, enteredName, nameX, 159);
			}
			if (!nameFull)
			{
				// character still being cycled, underlined
				smallFont.drawText(graphics, new StringBuffer().append("").append(pendingChar).toString(), nameX + nameWidth, 159);
				graphics.drawLine(nameX + nameWidth, 175, nameX + nameWidth + smallFont.textWidth(new StringBuffer().append("").append(pendingChar).toString()),
						175);
			}
		}
		else
		{
			// The two confirm options sit 20 pixels apart from y 193 inside the cleared 120 by 40
			// box, and brackets mark the one at choiceIndex.
			int optionY = 193;
			int optionCount = 0;
			graphics.setClip(60, 193, 120, 40);
			drawBackground(graphics);
			drawLogo(graphics);
			graphics.setClip(0, 0, 240, 300);
			for (int option = 0; option < 2; option++)
			{
				int optionWidth = smallFont.textWidth(messages[confirmOptions[option]]);
				smallFont.drawText(graphics, messages[confirmOptions[option]], 120 - (optionWidth >> 1), optionY);
				if (choiceIndex == option)
				{
					drawSelectionBrackets(graphics, 0, (240 - optionWidth >> 1) - 16, optionY, (240 + optionWidth >> 1) + 16);
				}
				optionY += 20;
			}
			advanceAnim(5);
		}
		if (fullRedraw)
		{
			if (!confirmMode)
			{
				String hint = new StringBuffer().append("3 - 9 ").append(messages[45]).toString();
				int hintWidth = smallFont.textWidth(hint);
				graphics.drawLine(120 - (hintWidth >> 1), 232, 120 + (hintWidth >> 1), 232);
				// the hint is split in two lines at its last comma
				int commaIndex = hint.lastIndexOf(44);
				String firstLine = hint.substring(0, commaIndex + 1);
				smallFont.drawText(graphics, firstLine, 120 - (smallFont.textWidth(firstLine) >> 1), 235);
				// commaIndex + 2 skips the comma and the single character after it.
				String secondLine = hint.substring(commaIndex + 2, hint.length());
				smallFont.drawText(graphics, secondLine, 120 - (smallFont.textWidth(secondLine) >> 1), 252);
				drawSoftKeyLabels(graphics, typedCount > 2 ? 34 : 40, 35);
			}
			else
			{
				// Any saved name shorter than three characters is replaced before it is shown in
				// quotes.
				if (domName.length() < 3)
				{
					domName = "XZY";
				}
				smallFont.drawText(graphics, new StringBuffer().append("''").append(domName).append("''").toString(),
						120 - (smallFont.textWidth(new StringBuffer().append("''").append(domName).append("''").toString()) >> 1), 159);
				drawSoftKeyLabels(graphics, 34, 35);
			}
			fullRedraw = false;
		}
		repaintNeeded = true;
	}

	// accepts the cycled character once the key has been left alone for a second
	private void commitPendingChar()
	{
		// Runs only while a character is pending, after one second without a press, and while the
		// name is below 9 characters. Once typedCount passes 8 the name is marked full.
		if (lastKeyPressed > -1 && System.currentTimeMillis() - keyTime > 1000L && enteredName.length() != 9)
		{
			keyCharIndex = 0;
			keyCharCount = 0;
			enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
			pendingChar = ' ';
			typedCount++;
			lastKeyPressed = -1;
			if (typedCount > 8)
			{
				nameFull = true;
			}
			keyTime = -1L;
			repaintNeeded = true;
		}
	}

	/**
	 * Without confirmation, code 12 deletes, code 19 abandons, code 18 accepts and other codes
	 * type. In confirmation mode, the select codes choose, code 19 backs out and four codes toggle
	 * the choice.
	 */
	private void handleNameKeys()
	{
		repaintNeeded = true;
		if (!confirmMode)
		{
			if (keyCode == 12)
			{
				if (enteredName.length() > 0)
				{
					nameFull = false;
					// A pending character is discarded first; only when nothing is pending is a
					// committed character removed, so each press removes one.
					if (lastKeyPressed == -1)
					{
						enteredName = enteredName.substring(0, enteredName.length() - 1);
						typedCount--;
					}
					lastKeyPressed = -1;
					pendingChar = ' ';
					keyCharIndex = 0;
					return;
				}
			}
			else
			{
				if (keyCode != 18)
				{
					// Abandoning restores the saved name. If a save exists the keep-or-change
					// choice follows; otherwise it goes to state 7.
					if (keyCode == 19)
					{
						playSound(3);
						enteredName = domName;
						keyCharIndex = 0;
						keyCharCount = 0;
						pendingChar = ' ';
						typedCount = 0;
						lastKeyPressed = -1;
						nameFull = false;
						if (hasSave)
						{
							confirmMode = true;
							fullRedraw = true;
							return;
						}
						setState(7);
						return;
					}
					typeKey(keyCode);
					return;
				}
				// The length excludes the pending character, so "AB" with a pending "C" is still
				// refused; with three or more committed, the pending one is added before saving.
				if (enteredName.length() > 2)
				{
					if (lastKeyPressed != -1)
					{
						keyCharIndex = 0;
						keyCharCount = 0;
						enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
					}
					pendingChar = ' ';
					hasSave = true;
					storeGame(true);
					if (continueGame)
					{
						startGame();
						return;
					}
					releaseGameResources();
					setState(16);
					return;
				}
			}
		}
		else
		{
			// Option 0 keeps the saved name, saves and continues. Option 1 clears the name and
			// returns to typing with a full redraw.
			if (keyCode == 18 || keyCode == 17 || keyCode == 6)
			{
				if (choiceIndex == 0)
				{
					hasSave = true;
					enteredName = domName;
					storeGame(true);
					if (continueGame)
					{
						startGame();
						return;
					}
					releaseGameResources();
					setState(16);
					return;
				}
				playSound(3);
				enteredName = "";
				confirmMode = false;
				nameFull = false;
				fullRedraw = true;
				return;
			}
			if (keyCode == 19)
			{
				setState(7);
				return;
			}
			// With two options, any of these four codes flips the choice.
			if (keyCode == 13 || keyCode == 14 || keyCode == 3 || keyCode == 9)
			{
				if (choiceIndex == 0)
				{
					choiceIndex = 1;
					return;
				}
				choiceIndex = 0;
			}
		}
	}

	// multi-tap text entry: repeated presses of one key cycle through its characters
	public final void typeKey(int key)
	{
		// Once the name holds 9 characters, further presses are ignored until a deletion clears
		// nameFull.
		if (nameFull)
		{
			return;
		}
		// Pressing a different key commits the pending character at once rather than waiting for
		// the one-second timeout.
		if (lastKeyPressed != key && lastKeyPressed > -1 && key >= 1 && key <= 10)
		{
			keyCharCount = 0;
			enteredName = new StringBuffer().append(enteredName).append(pendingChar).toString();
			typedCount++;
			keyCharIndex = 0;
			keyTime = -1L;
		}
		// Checked after the possible commit above, so the commit that reaches 9 characters also
		// marks the name full.
		if (enteredName.length() >= 9)
		{
			lastKeyPressed = -1;
			nameFull = true;
			return;
		}
		if (key >= 1 && key <= 10)
		{
			lastKeyPressed = key;
			keyTime = System.currentTimeMillis();
			// The count is taken from the key's set when a new cycle starts; a commit or key
			// change resets it to 0.
			if (keyCharCount == 0)
			{
				keyCharCount = keyChars[key - 1].length;
				loadStep = 0;
			}
			// An index past this key's set falls back to its first character.
			try
			{
				pendingChar = keyChars[key - 1][keyCharIndex];
			}
			catch (Exception e)
			{
				pendingChar = keyChars[key - 1][0];
			}
			keyCharIndex++;
			// Wraps the cycle: on a key with three characters, successive presses give characters
			// 0, 1, 2, then 0 again.
			if (keyCharIndex >= keyCharCount)
			{
				keyCharIndex = 0;
			}
		}
	}

	/**
	 * Nulling these makes loadFonts and loadBoxFont reload them on next use, since both test for
	 * null.
	 */
	private void releaseGameResources()
	{
		backgroundImage = null;
		panelFont = null;
		moneyFont = null;
		moneyFontAlt = null;
		moneyFontSmall = null;
		boxFont = null;
	}

	/**
	 * Only the first call clears all 40 entries of the three box arrays to -1 and drops
	 * cachedLines; later calls keep them and use mode 1.
	 */
	private void startGame()
	{
		if (didIStart)
		{
			nextMode = 1;
		}
		else
		{
			nextMode = 2;
			for (int index = 0; index < 40; index++)
			{
				boxValues[index] = -1;
				boxIndexes[index] = -1;
				boxStates[index] = -1;
			}
			didIStart = true;
			cachedLines = null;
		}
		setState(8);
	}

	/**
	 * Runs one step per frame. A negative loadDelay holds for that many frames, step 1 only waits,
	 * step 2 loads the fonts, and step 4 loads the remaining font and picks the next screen.
	 */
	private void drawLoading(Graphics graphics)
	{
		drawBackground(graphics);
		smallFont.drawTextBox(graphics, messages[49], 0, 259, 240, 0, 14, 3);
		drawSoftKeyLabels(graphics, 40, 40);
		// The post-increment counts a negative delay up towards zero, one frame at a time.
		if (loadDelay++ < 0)
		{
			repaintNeeded = true;
			return;
		}
		loadStep++;
		if (loadStep < 2)
		{
			repaintNeeded = true;
			return;
		}
		if (loadStep == 2)
		{
			loadFonts();
		}
		else if (loadStep == 4)
		{
			openResource("/ep");
			epFont = loadFont(0, 0, null);
			closeResource();
			if (continueGame)
			{
				if (checkCompletion)
				{
					int playedCount = 0;
					for (int round = 0; round < 20; round++)
					{
						if (pick[round] != 0)
						{
							playedCount++;
						}
					}
					// With all 20 rounds played and completion not yet recorded, mode 8 is chosen
					// and the time is stored; otherwise play resumes in mode 1.
					if (playedCount == 20 && completedRounds != 20)
					{
						completedRounds = playedCount;
						keyTime = System.currentTimeMillis();
						nextMode = 8;
						allRoundsPlayed = true;
					}
					else
					{
						nextMode = 1;
					}
				}
				else
				{
					nextMode = 1;
				}
				setState(8);
				startRound();
			}
			else
			{
				setState(7);
			}
		}
		// Reached on every frame from step 2 onwards, not only on the final step.
		loadingScreen = false;
		resourcesReady = true;
		firstFrame = true;
		repaintNeeded = true;
	}

	/**
	 * Each font group is loaded between openResource and closeResource for its file. moneyFont
	 * guards the whole first group, and the menu font has its own null check.
	 */
	private void loadFonts()
	{
		if (moneyFont == null)
		{
			openResource("/sf");
			moneyFont = loadFont(0, 0, "\u00a30123456789,P.");
			moneyFontAlt = loadFont(1, 0, "\u00a30123456789,P.");
			moneyFontSmall = loadFont(2, 0, "\u00a30123456789,P.");
			closeResource();
			openResource("/igms");
			titleFont = loadFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
			closeResource();
			openResource("/igp");
			panelFont = loadFont(0, 0, null);
			closeResource();
		}
		if (menuFont == null)
		{
			loadMenuFont();
		}
	}

	/**
	 * Loads the base fonts first because the box font is loaded only alongside them.
	 */
	private void loadBoxFont()
	{
		if (boxFont == null)
		{
			loadFonts();
			openResource("/ab");
			boxFont = loadFont(0, 0, null);
			closeResource();
		}
	}

	// Record layout: two flags, 20 round values, four amounts, cents, name length,
	// total length, name padded to 9 bytes, total as text.
	private void storeGame(boolean save)
	{
		// The store keeps one record: a save overwrites the first record or adds one if none
		// exists. A load reads the first record and leaves the fields unchanged when there is
		// none.
		try
		{
			rms = RecordStore.openRecordStore("DOND", true);
			RecordEnumeration enumeration = rms.enumerateRecords(null, null, false);
			if (save)
			{
				int length = new StringBuffer().append("").append(totalPot).toString().length();
				domName = enteredName;
				nameLength = domName.length();
				// The reader below advances 8 bytes per int and 2 per short. The fixed part is
				// therefore 2 flags, 24 ints of 8 bytes, 3 shorts and a 9-byte name, which is 209
				// bytes, followed by the total as text.
				byte[] bs = new byte[209 + length];
				int offset = 0;
				offset++;
				bs[0] = hasSave ? (byte) 1 : (byte) 0;
				offset++;
				bs[1] = hasBonus ? (byte) 1 : (byte) 0;
				for (int round = 0; round < 20; round++)
				{
					offset = writeInt(bs, offset, pick[round]);
				}
				// Each write returns the next offset, so the nesting writes pick2 to pick5, cents,
				// name length and total length in that order, and then the name.
				int nameEnd = writeString(bs, writeShort(bs, writeShort(bs, writeShort(bs, writeInt(bs, writeInt(bs, writeInt(bs, writeInt(bs, offset, pick2), pick3), pick4), pick5), centsSave), nameLength), length), domName);
				// Pads a shorter name so that the total always starts at byte 209; a 3-character
				// name leaves 6 empty bytes.
				if (nameLength != 9)
				{
					nameEnd += 9 - nameLength;
				}
				writeString(bs, nameEnd, new StringBuffer().append("").append(totalPot).toString());
				if (enumeration.hasNextElement())
				{
					int nextRecordId = enumeration.nextRecordId();
					rms.setRecord(nextRecordId, bs, 0, bs.length);
				}
				else
				{
					rms.addRecord(bs, 0, bs.length);
				}
			}
			else if (enumeration.hasNextElement())
			{
				// Reads the fields back in write order with matching offsets. The name length and
				// total length come from the stored shorts.
				int offset = 0;
				int nextRecordId = enumeration.nextRecordId();
				byte[] record = rms.getRecord(nextRecordId);
				offset++;
				hasSave = record[0] != 0;
				offset++;
				hasBonus = record[1] != 0;
				for (int round = 0; round < 20; round++)
				{
					pick[round] = readInt(record, offset);
					offset += 8;
				}
				pick2 = readInt(record, offset);
				offset += 8;
				pick3 = readInt(record, offset);
				offset += 8;
				pick4 = readInt(record, offset);
				offset += 8;
				pick5 = readInt(record, offset);
				offset += 8;
				centsSave = readShort(record, offset);
				offset += 2;
				nameLength = readShort(record, offset);
				offset += 2;
				int totalLength = readShort(record, offset);
				offset += 2;
				// The fixed 9-byte skip mirrors the padding on save, whatever the stored name
				// length.
				enteredName = domName = readString(record, offset, nameLength);
				offset += 9;
				totalPot = Long.parseLong(readString(record, offset, totalLength));
			}
			enumeration.destroy();
		}
		catch (Exception e)
		{
		}
		// Runs after both load and save, including after a caught exception, so the store is
		// always closed and rms cleared.
		try
		{
			if (rms != null)
			{
				rms.closeRecordStore();
				rms = null;
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}
}
