/*
 * Starts the game once and checks the rules its screens depend on against the live canvas: the
 * banker's offer, the save and load of records, multi-tap name entry, and the quiz's answer check
 * with its one-miss allowance. Every check reaches the canvas's private fields and methods by name
 * through Handset's get, set and call. All tests share one running canvas, so each test first sets
 * every field it later reads. Steps that must not overlap a tick of the canvas's loop go through
 * Handset.serially, which runs them on the display's event thread and waits for them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules GloftAPOAL's jobs rest on, checked on the running canvas while it shows the menu. */
public class GameCanvasRulesTest
{
    /**
     * Runs once for the class, so state that one test leaves behind is still there when the next
     * test starts.
     */
    @BeforeClass
    public static void menu()
    {
        Handset.toMenu();
    }

    @Test
    public void offerIsTheMeanOfTheBoxesInPlayLessTheTopPrizeShare()
    {
        // own box 23 (1,000,000) with boxes 0 (1p) and 22 (500,000) still closed; final round, 90%
        Arrays.fill((boolean[]) Handset.get("keysDown"), true);
        // Both arrays start all true so that only the indices cleared below differ from the rest.
        Arrays.fill((boolean[]) Handset.get("keysHeld"), true);
        ((boolean[]) Handset.get("keysDown"))[0] = false;
        ((boolean[]) Handset.get("keysDown"))[1] = false;
        ((boolean[]) Handset.get("keysHeld"))[0] = false;
        ((boolean[]) Handset.get("keysHeld"))[22] = false;
        // These two fields are set last because computePayout reads them together with the two
        // arrays.
        Handset.set("lastTile", Integer.valueOf(23));
        // An exact pence figure fixes the integer rounding that computePayout uses, so reordering
        // its divisions or multiplications makes this check fail.
        Handset.set("bonusStep", Integer.valueOf(7));
        // pence: (100,000,000 + 50,000,000 + 1) / 3 each, less 30% of the top prize's share, at 90%
        assertEquals(35999900, Handset.call("computePayout"));
        // computePayout also advances bonusStep, here from 7 to 8, so a second call would work
        // from a different step.
        assertEquals(8, Handset.get("bonusStep"));
    }

    @Test
    public void recordStoresRoundTrip()
    {
        // The name is saved from enteredName but read back into playerName, so the check below
        // compares across the two fields.
        GameCanvas.enteredName = "ROUND";
        int[] board = (int[]) Handset.get("board");
        board[7] = 123;
        Handset.set("bestNoDeal", Integer.valueOf(11));
        Handset.set("worstWithDeal", Integer.valueOf(44));
        GameCanvas.elapsedTime = 5555;
        GameCanvas.cents = 66;
        GameCanvas.barHistory[19] = 777;
        // The TRUE pair writes the records and the FALSE pair reads them, each in the same order:
        // persistState, then accessRecords.
        Handset.call("persistState", Boolean.TRUE);
        Handset.call("accessRecords", Boolean.TRUE);
        // Each saved value is now replaced with a different one, so the checks can only pass if
        // the load restores them.
        Handset.set("playerName", "XXX");
        GameCanvas.enteredName = "";
        Arrays.fill(board, 0);
        Handset.set("bestNoDeal", Integer.valueOf(0));
        Handset.set("worstWithDeal", Integer.valueOf(0));
        GameCanvas.elapsedTime = 0;
        GameCanvas.cents = 0;
        GameCanvas.barHistory[19] = 0;
        Handset.call("persistState", Boolean.FALSE);
        Handset.call("accessRecords", Boolean.FALSE);
        assertEquals("ROUND", Handset.get("playerName"));
        assertEquals(123, ((int[]) Handset.get("board"))[7]);
        assertEquals(11, Handset.get("bestNoDeal"));
        assertEquals(44, Handset.get("worstWithDeal"));
        assertEquals(5555, GameCanvas.elapsedTime);
        assertEquals(66, GameCanvas.cents);
        assertEquals(777, GameCanvas.barHistory[19]);
    }

    @Test
    public void multiTapCyclesTheLettersOfAKey()
    {
        // Clears the typing state that other tests or the menu may have left, so the first press
        // starts a fresh letter.
        GameCanvas.enteredName = "";
        Handset.set("lastKeyPressed", Integer.valueOf(-1));
        Handset.set("keyCharCount", Integer.valueOf(0));
        Handset.set("keyCharIndex", Integer.valueOf(0));
        Handset.set("typedCount", Integer.valueOf(0));
        Handset.set("nameFull", Boolean.FALSE);
        // action 8 is key 7 (PQRS), action 10 is key 9 (WXYZ), action 1 is key 0 (space)
        for (int i = 0; i < 5; i++)
            Handset.call("typeKey", Integer.valueOf(8));
        // PQRS has four letters, so the fifth press wraps back to P.
        assertEquals("a fifth press wraps to the first letter", 'P', Handset.get("pendingChar"));
        for (int i = 0; i < 4; i++)
            Handset.call("typeKey", Integer.valueOf(10));
        // The first press of a different key commits the pending P; four presses of WXYZ then land
        // on Z.
        assertEquals("another key commits the letter", "P", GameCanvas.enteredName);
        assertEquals('Z', Handset.get("pendingChar"));
        // The space key works the same way: it commits Z and leaves a space pending.
        Handset.call("typeKey", Integer.valueOf(1));
        assertEquals("PZ", GameCanvas.enteredName);
        assertEquals(' ', Handset.get("pendingChar"));
    }

    /**
     * Shows the answer flash for a right or a wrong answer, with its step counter set to 6 before
     * the call, and draws into an off-screen 240x300 image.
     */
    private static void answer(final boolean right)
    {
        // The fields and the call are changed together inside one event-thread run so the loop
        // never sees half of them.
        Handset.serially(new Runnable() {
            public void run()
            {
                Handset.set("bonusRound", Boolean.valueOf(right));
                Handset.set("flashStep", Integer.valueOf(6));
                Handset.call("animateAnswerFlash", Image.createImage(240, 300).getGraphics());
            }
        });
    }

    /** Selects the card with the select action, as the quiz screen's key handling does; true when it was right. */
    private static boolean choose(final int card)
    {
        // Sets bgStep to the card so that the select action picks that card.
        Handset.serially(new Runnable() {
            public void run()
            {
                Handset.set("active", Boolean.TRUE);
                Handset.set("keyCode", Integer.valueOf(17));
                Handset.set("bgStep", Integer.valueOf(card));
                Handset.call("onFirePressed");
                // the loop's next paint would hand the action on to the menu under the test
                Handset.set("keyCode", Integer.valueOf(-1));
            }
        });
        // Safe to read once serially returns, because serially waits for the steps to finish (for
        // up to ten seconds).
        return ((Boolean) Handset.get("bonusRound")).booleanValue();
    }

    @Test
    public void answerCheckAndOneMissPerLevel()
    {
        // With gridX at 0 the expected card is correctAnswers' first entry, 3.
        Handset.set("correctAnswers", new int[] { 3, 1, 2 });
        Handset.set("gridX", Integer.valueOf(0));
        Handset.set("introActive", Boolean.FALSE);
        Handset.set("isLosing", Boolean.FALSE);
        assertFalse("card 2 is not answer 3", choose(2));
        assertTrue(choose(3));

        // three questions: two right answers win even after one miss; a second miss loses
        Handset.set("gridY", Integer.valueOf(3));
        // gridY is 3, so the third answer ends the level; the counters start at zero so every
        // answer below is counted.
        Handset.set("correctCount", Integer.valueOf(0));
        Handset.set("charPos", Integer.valueOf(0));
        Handset.set("difficulty", Integer.valueOf(5));
        answer(false);
        answer(true);
        // One miss followed by one right answer leaves the level open, so difficulty is still 5.
        assertEquals(5, Handset.get("difficulty"));
        answer(true);
        assertEquals(6, Handset.get("difficulty"));
        assertTrue(((Boolean) Handset.get("gameWon")).booleanValue());
        // Replays the level with counters and difficulty reset, but this time with two misses.
        Handset.set("gridX", Integer.valueOf(0));
        Handset.set("charPos", Integer.valueOf(0));
        Handset.set("difficulty", Integer.valueOf(5));
        answer(false);
        assertEquals(5, Handset.get("difficulty"));
        answer(false);
        // The second miss ends the level after only two answers: difficulty still moves to 6, but
        // the game is lost.
        assertEquals(6, Handset.get("difficulty"));
        assertFalse(((Boolean) Handset.get("gameWon")).booleanValue());
    }
}
