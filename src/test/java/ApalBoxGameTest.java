/*
 * Tests run in name order against one emulated program that stays running, so each test begins
 * where the previous one left it. j03NameEntry starts the program, and every test ends back on
 * screen 7 except j13PauseAndResume. j07 and j09 read values stored by the earlier tests. The
 * helper phase builds wait conditions on screen 9, and Apal turns key presses and field reads into
 * these steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GloftAPAL's box game and the jobs around it: one running program, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApalBoxGameTest
{
    /**
     * True only on screen 9 with the given subScreen; a negative mode ignores screenPhase, so
     * phase(2, -1) matches any phase of subScreen 2.
     */
    private static Emulator.Condition phase(final int subScreen, final int mode)
    {
        return new Emulator.Condition() {
            public boolean holds()
            {
                return Apal.num("currentScreen") == 9 && Apal.num("subScreen") == subScreen
                    && (mode < 0 || Apal.num("screenPhase") == mode);
            }
        };
    }

    @Test
    public void j03NameEntry()
    {
        Apal.startToMenu();
        Apal.open(1);
        Apal.await("currentScreen", 17, 2000);
        // Nothing has been saved yet, so this is 0; j06 later waits for 1 after this test has
        // stored "BOB".
        assertEquals(0, Apal.num("confirmName"));
        Emulator.pause(400);
        // Two presses of '2' cycle that key's letters to 'B', which stays pending in currentChar.
        Emulator.key('2');
        Emulator.key('2');
        assertEquals('B', ((Character) Apal.get("currentChar")).charValue());
        // Three presses of '6' leave 'O' pending. '2' commits it and starts a new pending letter,
        // and '#' deletes that letter, so the name reads "BO".
        Emulator.key('6');
        Emulator.key('6');
        Emulator.key('6');
        Emulator.key('2');
        Emulator.key('#');
        assertEquals("BO", Apal.get("playerName"));
        // after a pending letter is deleted, a key with more letters reaches its last one
        Emulator.keys('7', 4);
        assertEquals('S', ((Character) Apal.get("currentChar")).charValue());
        Emulator.key('#');
        // two letters are not enough
        Emulator.key(Apal.LEFT_SOFT);
        assertEquals(17, Apal.num("currentScreen"));
        Emulator.key('2');
        Emulator.key('2');
        // No key follows, so the pending 'B' is committed only after this wait, making the name
        // "BOB".
        Emulator.pause(1300);
        assertEquals("BOB", Apal.get("playerName"));
        // With three letters the left soft key is accepted, and the game moves through screen 16
        // to screen 9.
        Apal.press(Apal.LEFT_SOFT, "currentScreen", 16);
        Apal.await("currentScreen", 9, 10000);
    }

    @Test
    public void j04Round()
    {
        // Depends on j03 having left the game on screen 9.
        Apal.pressUntil(Apal.RIGHT_SOFT, phase(2, -1), 20000);
        // the price board and back
        Apal.press(Apal.RIGHT_SOFT, "subScreen", 3);
        Apal.press(Apal.RIGHT_SOFT, "subScreen", 2);
        // the own box
        Apal.pressUntil(Apal.FIRE, new Emulator.Condition() {
            public boolean holds()
            {
                return Apal.num("bidSlot") >= 0;
            }
        }, 3000);
        int slot = Apal.num("bidSlot");
        // Slot 0 counts as it stands and any other slot counts times 100; for example payouts[3] =
        // 50 gives 5000, which the final winnings must equal.
        int own = ((int[]) Apal.get("payouts"))[slot] * (slot > 0 ? 100 : 1);
        // the first offer, refused (the right box is the default)
        Apal.pressUntil(Apal.FIRE, phase(4, 8), 120000);
        assertTrue(Apal.num("bonusTimer") > 0);
        assertEquals(1, Apal.num("rightChoice"));
        // every later offer refused too, up to the final keep-or-swap
        Apal.pressUntil(Apal.FIRE, phase(4, 10), 240000);
        Apal.pressUntil(Apal.FIRE, phase(9, -1), 5000);
        Apal.pressUntil(Apal.FIRE, new Emulator.Condition() {
            public boolean holds()
            {
                return Apal.num("currentScreen") == 11;
            }
        }, 20000);
        // Every offer was refused and the own box kept, so the prize is that box's value.
        assertEquals(own, Apal.num("winnings"));
        Apal.press(Apal.FIRE, "currentScreen", 19);
        Apal.await("currentScreen", 7, 5000);
    }

    @Test
    public void j06PauseMenu()
    {
        // the saved name is offered: keep it
        Apal.open(1);
        Apal.await("confirmName", 1, 2000);
        Apal.press(Apal.FIRE, "currentScreen", 16);
        Apal.await("currentScreen", 9, 10000);
        Apal.press(Apal.LEFT_SOFT, "subScreen", 5);
        // The pause menu opens with its cursor on item 15, and the later steps move to items 16 to
        // 19.
        assertEquals(15, Apal.num("menuIndex"));
        // resume
        Apal.press(Apal.FIRE, "subScreen", 0);
        Apal.press(Apal.LEFT_SOFT, "subScreen", 5);
        // sound on/off
        Apal.press(Apal.DOWN, "menuIndex", 16);
        // 1 - sound flips the 0/1 flag, so the press succeeds only once the setting has changed.
        int sound = Apal.num("audioEnabled");
        Apal.press(Apal.FIRE, "audioEnabled", 1 - sound);
        // help, and back to this menu
        Apal.press(Apal.DOWN, "menuIndex", 17);
        Apal.press(Apal.FIRE, "currentScreen", 22);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 9);
        assertEquals(5, Apal.num("subScreen"));
        // exit, refused
        Apal.press(Apal.DOWN, "menuIndex", 19);
        Apal.press(Apal.FIRE, "currentScreen", 15);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 9);
        assertEquals(5, Apal.num("subScreen"));
        // quit, refused, then confirmed
        Apal.press(Apal.UP, "menuIndex", 18);
        Apal.press(Apal.FIRE, "subScreen", 6);
        Apal.press(Apal.RIGHT_SOFT, "subScreen", 5);
        Apal.press(Apal.FIRE, "subScreen", 6);
        Apal.press(Apal.LEFT_SOFT, "currentScreen", 19);
        Apal.await("currentScreen", 7, 5000);
    }

    @Test
    public void j07SaveAndContinue()
    {
        // what the game stored, dropped from memory, comes back from the record stores
        long total = ((Long) Apal.get("poundsTotal")).longValue();
        // The copy keeps the values from before the wipe for the final comparison.
        int[] history = ((int[]) Apal.get("highScores")).clone();
        assertTrue(total > 0);
        // These hold only if j04 and j06 have already stored a result.
        assertTrue(!java.util.Arrays.equals(new int[20], history));
        // Clearing the in-memory copies means any matching values afterwards must come from the
        // record stores.
        Apal.set("poundsTotal", Long.valueOf(0));
        Apal.set("highScores", new int[20]);
        Apal.set("highScoreTable", "");
        Apal.open(4);
        Apal.await("currentScreen", 11, 2000);
        assertEquals(total, ((Long) Apal.get("poundsTotal")).longValue());
        assertEquals("BOB", Apal.get("highScoreTable"));
        // Reloads highScores from its store. Arrays are compared through toString, so a failure
        // shows both contents.
        Apal.call("saveOrLoadScores", false);
        assertEquals(java.util.Arrays.toString(history), java.util.Arrays.toString((int[]) Apal.get("highScores")));
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 7);
    }

    @Test
    public void j09OptionsAndReset()
    {
        Apal.open(5);
        Apal.await("currentScreen", 25, 2000);
        int sound = Apal.num("audioEnabled");
        Apal.press(Apal.FIRE, "audioEnabled", 1 - sound);
        Apal.press(Apal.DOWN, "menuIndex", 10);
        Apal.press(Apal.FIRE, "currentScreen", 27);
        Apal.press(Apal.LEFT_SOFT, "currentScreen", 26);
        Apal.await("currentScreen", 25, 5000);
        // the stores hold the wiped values
        Apal.call("syncRecordStore", false);
        Apal.call("saveOrLoadScores", false);
        assertEquals(0L, ((Long) Apal.get("poundsTotal")).longValue());
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]",
            java.util.Arrays.toString((int[]) Apal.get("highScores")));
        assertEquals(0, Apal.num("nameSaved"));
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 7);
    }

    @Test
    public void j13PauseAndResume()
    {
        Apal.open(1);
        Apal.await("currentScreen", 17, 2000);
        Emulator.pause(400);
        // Each group of three '2' presses, followed by a wait, commits one letter, which gives the
        // three letters the name screen accepts.
        Emulator.keys('2', 3);
        Emulator.pause(1300);
        Emulator.keys('2', 3);
        Emulator.pause(1300);
        Emulator.keys('2', 3);
        Apal.press(Apal.LEFT_SOFT, "currentScreen", 16);
        Apal.await("currentScreen", 9, 10000);
        // Calls the lifecycle method directly rather than pressing a key; the game then flags
        // itself as paused and opens pause subScreen 5.
        GloftAPAL.app.pauseApp();
        assertEquals(1, Apal.num("paused"));
        assertEquals(5, Apal.num("subScreen"));
        GloftAPAL.app.startApp();
        assertEquals(0, Apal.num("paused"));
        // the game goes on, in its menu
        Apal.press(Apal.FIRE, "subScreen", 0);
    }
}
