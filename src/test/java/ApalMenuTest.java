/*
 * Drives one GloftAPAL emulator session through start-up and the main-menu screens that need no
 * game. Tests read game fields by name through Apal and send keys through Emulator, and all share
 * the one running program, so NAME_ASCENDING order matters: j01 starts the program and must run
 * first, each later test begins and ends on the menu (screen 7), and j14 quits the program and so
 * must run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GloftAPAL's start-up and the main-menu jobs that need no game: one running program, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApalMenuTest
{
    @Test
    public void j01StartUp()
    {
        Emulator.start("GloftAPAL", Emulator.STANDARD);
        // splash, loading, logo, the two notices, then the sound question
        List<Integer> screens = new ArrayList<Integer>();
        // Polls every 20 ms for at most 40 s until screen 5, the sound question, comes up, so
        // screen 5 itself is never recorded.
        long end = System.currentTimeMillis() + 40000;
        while (Apal.num("currentScreen") != 5 && System.currentTimeMillis() < end)
        {
            int screen = Apal.num("currentScreen");
            // A screen is added only when it differs from the last one recorded, so readings 0, 0,
            // 1, 3, 3 give [0, 1, 3].
            if (screens.isEmpty() || screens.get(screens.size() - 1) != screen)
                screens.add(screen);
            Emulator.pause(20);
        }
        assertEquals("[0, 1, 3, 2, 4]", screens.toString());
        // The left soft key answers the sound question, leading to screen 6 with audioEnabled set
        // to 1.
        Apal.press(Apal.LEFT_SOFT, "currentScreen", 6);
        assertEquals(1, Apal.num("audioEnabled"));
        Apal.press(Apal.FIRE, "currentScreen", 7);
        Apal.await("halfHeight", 104, 5000);
    }

    @Test
    public void j02MainMenu()
    {
        assertEquals(8, ((int[]) Apal.get("menuItems")).length);
        assertEquals(0, Apal.num("menuIndex"));
        Emulator.key(Apal.DOWN);
        assertEquals(1, Apal.num("menuIndex"));
        Emulator.key(Apal.UP);
        Emulator.key(Apal.UP);
        // Two UPs from item 1 pass item 0 and wrap to the last item, 7; the DOWN after that wraps
        // back to 0.
        assertEquals(7, Apal.num("menuIndex"));
        Emulator.key(Apal.DOWN);
        assertEquals(0, Apal.num("menuIndex"));
    }

    @Test
    public void j08Statistics()
    {
        Apal.open(4);
        Apal.await("currentScreen", 11, 2000);
        assertEquals(0, Apal.num("betAmount"));
        Apal.press(Apal.RIGHT, "betAmount", 1);
        Apal.press(Apal.LEFT, "betAmount", 0);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 7);
    }

    @Test
    public void j10Help()
    {
        Apal.open(6);
        Apal.await("currentScreen", 22, 2000);
        Apal.press(Apal.FIRE, "currentScreen", 23);
        assertEquals(0, Apal.num("menuIndex"));
        Apal.press(Apal.RIGHT, "menuIndex", 1);
        Apal.press(Apal.LEFT, "menuIndex", 0);
        // LEFT on page 0 wraps round to page 4, so help has five pages.
        Apal.press(Apal.LEFT, "menuIndex", 4);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 22);
        Apal.press(Apal.DOWN, "menuIndex", 1);
        Apal.press(Apal.FIRE, "currentScreen", 24);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 22);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 7);
    }

    @Test
    public void j11About()
    {
        Apal.open(7);
        Apal.await("currentScreen", 14, 2000);
        // both about texts, and the version shown after line 1
        assertTrue(((String[]) Apal.get("aboutLines")).length > 11);
        assertEquals("1.0.0", Apal.get("versionSuffix"));
        // One RIGHT scrolls the about text by 11 lines, which is why more than 11 lines are
        // required above.
        Apal.press(Apal.RIGHT, "aboutScroll", 11);
        Apal.press(Apal.LEFT, "aboutScroll", 0);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 7);
    }

    @Test
    public void j12MoreGames()
    {
        Apal.open(3);
        Apal.await("currentScreen", 13, 2000);
        // The pause checks that screen 13 stays up on its own instead of going back to the menu.
        Emulator.pause(500);
        assertEquals(13, Apal.num("currentScreen"));
        Apal.press(Apal.FIRE, "currentScreen", 7);
    }

    @Test
    public void j14Exit()
    {
        Apal.open(8);
        Apal.await("currentScreen", 15, 2000);
        Apal.press(Apal.LEFT_SOFT, "quitRequested", 1);
        // After the quit request, waits up to 3 s for GloftAPAL.app to become null, then expects
        // no screen to be left either.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds()
            {
                return GloftAPAL.app == null;
            }
        }, 3000);
        assertNull(GloftAPAL.screen);
    }
}
