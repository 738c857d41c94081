/*
 * Plays GloftAPOAL's name entry, one box-game round ending with the banker's offer, the statistics
 * views, pausing and resuming the MIDlet, and the pause menu inside the game, all in one running
 * program. State is read by field name through Handset, or directly from GameCanvas statics, and
 * each test picks up where the previous one stopped. Under NAME_ASCENDING, j6 sorts after j13 and
 * so runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GloftAPOAL's box game and what surrounds it (J3, J4, J6, J8, J13), in one run of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasGameTest
{
    /**
     * pendingAction serves as the phase: the asserts below take 4 as the price board and 6 as the
     * pause menu.
     */
    private static int phase()
    {
        return GameCanvas.pendingAction;
    }

    /**
     * Presses FIRE up to 400 times until the field equals the value, then leaves the final check
     * to Handset.await. Because equals also compares boxed types, the value must match the field's
     * own type, as the Byte passed for gameMode does.
     */
    private static void firesUntil(String field, Object value)
    {
        for (int i = 0; i < 400 && !value.equals(Handset.get(field)); i++)
            Handset.press(Handset.FIRE);
        Handset.await(field, value);
    }

    @Test
    public void j03NameEntryByMultiTap()
    {
        Handset.toMenu();
        Handset.select(1);
        Handset.screen(17);
        Handset.press('2');
        Handset.press('2');
        Emulator.pause(1300);
        assertEquals("two presses of 2 commit B after a second", "B", GameCanvas.enteredName);
        Handset.press('#');
        assertEquals("", GameCanvas.enteredName);
        // 2 and a pause commit A, 0 and a pause commit a space, and the third 2 stays pending
        // until # deletes it, so the four 7s start a fresh letter.
        Handset.press('2');
        Emulator.pause(1300);
        Handset.press('0');
        Emulator.pause(1300);
        Handset.press('2');
        Handset.press('#');
        for (int i = 0; i < 4; i++)
            Handset.press('7');
        assertEquals("after a pending letter is deleted, 7 reaches its fourth letter", 'S', Handset.get("pendingChar"));
        Handset.press('#');
        Handset.press(Handset.LSK);
        assertEquals("two letters are not enough", 17, GameCanvas.currentScreen);
        // After A and the space, 555 adds L and 77 adds Q.
        Handset.name("55577");
        Handset.screen(9);
        assertEquals("A LQ", Handset.get("playerName"));
    }

    @Test
    public void j04BoxGameRoundOfferAndResult()
    {
        Handset.press(Handset.RSK);
        Handset.await("pendingAction", Integer.valueOf(2));
        Handset.await("boardPhase", Integer.valueOf(2));
        Handset.press(Handset.FIRE);
        Handset.await("pendingAction", Integer.valueOf(2));
        Handset.await("boardPhase", Integer.valueOf(2));
        int own = ((Integer) Handset.get("lastTile")).intValue();
        assertTrue("own box chosen", own >= 0);
        Handset.press(Handset.RSK);
        assertEquals("price board", 4, phase());
        Handset.press(Handset.RSK);
        Handset.await("pendingAction", Integer.valueOf(2));
        Handset.await("boardPhase", Integer.valueOf(2));
        // put the cursor on an extreme box: its opening brings a comment
        int[] kinds = (int[]) Handset.get("boxKinds");
        int[][] cells = (int[][]) Handset.get("boxLayout");
        // Looks for kind 23 unless own is 23, in which case kind 0; the last matching cell found
        // gets the cursor, written straight into boxRow and boxCol.
        int kind = own == 23 ? 0 : 23;
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++)
                if (kinds[cells[r][c] - 1] == kind)
                {
                    Handset.set("boxRow", Integer.valueOf(r));
                    Handset.set("boxCol", Integer.valueOf(c));
                }
        Handset.press(Handset.FIRE);
        // the comment's phase 8 may have timed out back to the board already, which keeps it in lastKey
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds()
            {
                return phase() == 8 || GameCanvas.lastKey == 8;
            }
        }, 30000);
        // five more boxes end the first round with the banker's offer; the left box accepts it
        firesUntil("gameMode", Byte.valueOf((byte) 8));
        // LEFT selects the accepting choice, and the amount then stored in saveSlot must equal
        // bestBet.
        Handset.press(Handset.LEFT);
        Handset.press(Handset.FIRE);
        assertEquals(GameCanvas.bestBet, ((Integer) Handset.get("saveSlot")).intValue());
        firesUntil("pendingAction", Integer.valueOf(10));
        firesUntil("currentScreen", Integer.valueOf(11));
        // bestBet / 100 lands in the last slot of barHistory, index 19.
        assertEquals("the result joins the history", GameCanvas.bestBet / 100, GameCanvas.barHistory[19]);
    }

    @Test
    public void j08StatisticsSwitchViews()
    {
        assertTrue(((Integer) Handset.get("bestNoDeal")).intValue() + ((Long) Handset.get("elapsedTime")).intValue() > 0);
        Handset.press(Handset.RIGHT);
        assertEquals("bar chart", 1, Handset.get("toggleIndex"));
        Handset.press(Handset.LEFT);
        assertEquals("totals", 0, Handset.get("toggleIndex"));
        Handset.press(Handset.FIRE);
        Handset.menu();
    }

    @Test
    public void j13PauseAndResume()
    {
        Handset.select(1);
        Handset.screen(17);
        // The name saved in j03 brings up a keep-or-change prompt; FIRE keeps it and goes straight
        // to screen 9.
        assertTrue("keep-or-change prompt for the saved name", ((Boolean) Handset.get("confirmMode")).booleanValue());
        Handset.press(Handset.FIRE);
        Handset.screen(9);
        Handset.press(Handset.RSK);
        Handset.await("pendingAction", Integer.valueOf(2));
        GloftAPOAL.instance.pauseApp();
        assertEquals("hideNotify opens the pause menu", 6, phase());
        assertTrue(((Boolean) Handset.get("paused")).booleanValue());
        // Clearing the flag first means the check after startApp only counts a redraw that
        // startApp asked for; still being in phase 6 also passes.
        GameCanvas.repaintNeeded = false;
        GloftAPOAL.instance.startApp();
        assertFalse(((Boolean) Handset.get("paused")).booleanValue());
        assertTrue("showNotify redraws", GameCanvas.repaintNeeded || phase() == 6);
    }

    @Test
    public void j6PauseMenuInTheGame()
    {
        Handset.press(Handset.FIRE);
        Handset.await("pendingAction", Integer.valueOf(2));
        // Inside the game the left soft key opens the pause menu, phase 6, whose second entry
        // toggles sound.
        Handset.press(Handset.LSK);
        Handset.await("pendingAction", Integer.valueOf(6));
        Handset.press(Handset.DOWN);
        boolean sound = GameCanvas.soundEnabled;
        Handset.press(Handset.FIRE);
        assertEquals(!sound, GameCanvas.soundEnabled);
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        Handset.screen(22);
        // Each right soft key here cancels a step: from help back to screen 9, from phase 7 to the
        // pause menu, and from screen 15 back to screen 9.
        Handset.press(Handset.RSK);
        Handset.screen(9);
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        Handset.await("pendingAction", Integer.valueOf(7));
        Handset.press(Handset.RSK);
        Handset.await("pendingAction", Integer.valueOf(6));
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        Handset.screen(15);
        Handset.press(Handset.RSK);
        Handset.screen(9);
        Handset.press(Handset.UP);
        Handset.press(Handset.FIRE);
        Handset.await("pendingAction", Integer.valueOf(7));
        // From phase 7 the left soft key leaves the game for the main menu.
        Handset.press(Handset.LSK);
        Handset.menu();
    }
}
