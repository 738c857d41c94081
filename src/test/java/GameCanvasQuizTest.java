import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GloftAPOAL's episode quiz (J5) and its pause menu (J6), in one run of the program. */
public class GameCanvasQuizTest
{
    private static int get(String field)
    {
        return ((Integer) Handset.get(field)).intValue();
    }

    /** Shows the question, then moves the choice onto the right answer and confirms it. */
    private static void answerRight()
    {
        Handset.await("introActive", Boolean.FALSE);
        Handset.press(Handset.FIRE);
        Handset.await("active", Boolean.TRUE);
        int right = ((int[]) Handset.get("correctAnswers"))[get("gridX")];
        if ((right - 1) % 2 != (get("bgStep") - 1) % 2)
            Handset.press(Handset.RIGHT);
        if ((right - 1) / 2 != (get("bgStep") - 1) / 2)
            Handset.press(Handset.DOWN);
        assertEquals(right, get("bgStep"));
        Handset.press(Handset.FIRE);
    }

    @Test
    public void episodeWonInTheQuizAndTheBoxGame()
    {
        Handset.toMenu();
        Handset.select(2);
        Handset.screen(17);
        Handset.name("22255577");
        Handset.screen(8);
        Handset.await("difficulty", Integer.valueOf(2));
        Handset.press(Handset.FIRE);
        Handset.await("difficulty", Integer.valueOf(1));
        Handset.press(Handset.DOWN);
        assertEquals("the second row is locked", 0, GameCanvas.curCol);
        Handset.press(Handset.FIRE);
        Handset.await("difficulty", Integer.valueOf(3));
        Handset.press(Handset.FIRE);
        Handset.await("difficulty", Integer.valueOf(5));
        // pause menu in the quiz: resume comes back to the question
        Handset.press(Handset.RSK);
        Handset.screen(20);
        Handset.press(Handset.FIRE);
        Handset.screen(8);
        answerRight();
        Handset.await("difficulty", Integer.valueOf(6));
        assertTrue(((Boolean) Handset.get("gameWon")).booleanValue());
        Handset.press(Handset.FIRE);
        Handset.await("difficulty", Integer.valueOf(7));
        String target = (String) Handset.call("formatGroupedNumber", "" + GameCanvas.prices[0]);
        assertTrue("the target", java.util.Arrays.toString((String[]) Handset.get("wrappedLines")).indexOf(target) > 0);
        // a target of one pound makes the offer accepted below enough to win the episode
        GameCanvas.prices[0] = 1;
        Handset.press(Handset.FIRE);
        Handset.screen(9);
        Handset.playRound(8);
        assertEquals("back on the episode board", 1, get("difficulty"));
        assertTrue("the prize is filed in the cell", ((int[]) Handset.get("board"))[0] > 0);
    }
}
