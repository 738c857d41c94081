/*
 * Starts GloftAPOAL on the HANDSET device and walks the main menu's jobs in one running program:
 * start-up screens, menu movement, options, help, about, more games and exit. NAME_ASCENDING order
 * matters because j01 starts the program, every later test begins and ends on the main menu, and
 * j14 destroys the MIDlet and so must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GloftAPOAL's jobs around the main menu (J1, J2, J9-J12, J14), in one run of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasMenuTest
{
    @Test
    public void j01StartUpReachesTheMenu()
    {
        Emulator.start("GloftAPOAL", Emulator.HANDSET);
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 5 ms for at most 30 s, recording a screen only when it changes, until screen
        // 5 shows; screen 5 itself is never recorded.
        while (GameCanvas.currentScreen != 5 && System.currentTimeMillis() < end)
        {
            if (seen.isEmpty() || seen.get(seen.size() - 1).intValue() != GameCanvas.currentScreen)
                seen.add(Integer.valueOf(GameCanvas.currentScreen));
            Emulator.pause(5);
        }
        assertEquals("splash, loading, logo, two notices", "[0, 1, 3, 2, 4]", seen.toString());
        Handset.screen(5);
        Handset.press(Handset.LSK);
        Handset.screen(6);
        assertTrue("left soft key turns the sound on", GameCanvas.soundEnabled);
        Handset.press(Handset.FIRE);
        Handset.menu();
    }

    @Test
    public void j02MainMenuMovesAndOpens()
    {
        assertEquals(8, ((int[]) Handset.get("activeItems")).length);
        // UP from item 0 wraps to 7, and the two DOWNs then wrap through 0 to 1.
        Handset.press(Handset.UP);
        assertEquals("up wraps to the last item", 7, Handset.get("menuIndex"));
        Handset.press(Handset.DOWN);
        Handset.press(Handset.DOWN);
        assertEquals(1, Handset.get("menuIndex"));
        Handset.select(4);
        Handset.screen(11);
        Handset.press(Handset.RSK);
        Handset.menu();
    }

    @Test
    public void j09OptionsToggleSoundAndResetTheSaves()
    {
        // Saving board[0] = 5 with persistState(true) gives the reset something to wipe.
        int[] board = (int[]) Handset.get("board");
        board[0] = 5;
        Handset.call("persistState", Boolean.TRUE);
        Handset.select(5);
        Handset.screen(25);
        boolean sound = GameCanvas.soundEnabled;
        Handset.press(Handset.FIRE);
        assertEquals(!sound, GameCanvas.soundEnabled);
        // The second options entry asks for confirmation on screen 27, and the left soft key
        // returns to 25.
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        Handset.screen(27);
        Handset.press(Handset.LSK);
        Handset.screen(25);
        // Because 7 is written just before, a 0 afterwards can only come from persistState(false),
        // which the assertion ties to the wiped save.
        board[0] = 7;
        Handset.call("persistState", Boolean.FALSE);
        assertEquals("the saved board is wiped", 0, ((int[]) Handset.get("board"))[0]);
        Handset.press(Handset.RSK);
        Handset.menu();
    }

    @Test
    public void j10HelpPagesScrollAndControls()
    {
        Handset.select(6);
        Handset.screen(22);
        Handset.press(Handset.FIRE);
        Handset.screen(23);
        // Four RIGHTs from page 0 reach page 4, the fifth page.
        for (int page = 1; page < 5; page++)
            Handset.press(Handset.RIGHT);
        assertEquals("fifth page", 4, Handset.get("menuIndex"));
        Handset.press(Handset.LEFT);
        assertEquals(3, Handset.get("menuIndex"));
        Handset.press(Handset.RSK);
        Handset.screen(22);
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        Handset.screen(24);
        Handset.press(Handset.RSK);
        Handset.screen(22);
        Handset.press(Handset.RSK);
        Handset.menu();
    }

    @Test
    public void j11AboutPagesWithTheVersion()
    {
        Handset.select(7);
        Handset.screen(14);
        assertEquals("1.0.0", GameCanvas.midletVersion);
        assertTrue("more than one page", ((Boolean) Handset.get("canContinue")).booleanValue());
        // One RIGHT scrolls the about text by 11 lines, and canContinue shows that there is more
        // than one page.
        Handset.press(Handset.RIGHT);
        assertEquals(11, GameCanvas.aboutScroll);
        Handset.press(Handset.LEFT);
        assertEquals(0, GameCanvas.aboutScroll);
        Handset.press(Handset.RSK);
        Handset.menu();
    }

    @Test
    public void j12MoreGamesOpensAndReturns()
    {
        Handset.select(3);
        Handset.screen(13);
        Handset.press(Handset.FIRE);
        Handset.menu();
    }

    @Test
    public void j14ExitDestroysTheMidlet()
    {
        Handset.select(8);
        Handset.screen(15);
        // On the first visit the right soft key cancels back to the menu; on the second,
        // Handset.exit quits, after which the MIDlet instance must be null.
        Handset.press(Handset.RSK);
        Handset.menu();
        Handset.select(8);
        Handset.screen(15);
        Handset.exit();
        assertNull(GloftAPOAL.instance);
    }
}
