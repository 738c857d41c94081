/*
 * Plays one GloftAPAL episode in a single running program: name entry and the episode board, the
 * pause menu during the quiz, a quiz won despite one wrong answer, then the box game whose
 * accepted offer is filed into the board. Each test continues from the state the previous one
 * left, so NAME_ASCENDING order is needed. rowUnlocksWhenTheRowBeforeIsWon sorts after the j05
 * tests and calls countUnlockedRows directly on the board cells left in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GloftAPAL's episode mode: the quiz board, its questions, and the box game that files the prize. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApalQuizTest
{
    @Test
    public void j05aBoardAndLevel()
    {
        Apal.startToMenu();
        Apal.open(2);
        Apal.await("currentScreen", 17, 2000);
        Emulator.pause(400);
        // Each press of 2 is followed by a 1.3 s pause so that it is committed as its own letter
        // rather than cycling the same one.
        for (int i = 0; i < 3; i++)
        {
            Emulator.key('2');
            Emulator.pause(1300);
        }
        Apal.press(Apal.LEFT_SOFT, "currentScreen", 8);
        // the rules on the first visit, then the board
        assertEquals(2, Apal.num("gameState"));
        Apal.press(Apal.FIRE, "gameState", 1);
        // the rows below the first are locked
        Emulator.key(Apal.DOWN);
        assertEquals(0, Apal.num("levelCursorRow"));
        // FIRE steps through gameState 3 and 4; the quiz itself is state 5, which must come within
        // 10 s.
        Apal.press(Apal.FIRE, "gameState", 3);
        Apal.press(Apal.FIRE, "gameState", 4);
        Apal.await("gameState", 5, 10000);
    }

    @Test
    public void j05bPauseInQuiz()
    {
        Apal.await("cardsVisible", 1, 10000);
        Apal.press(Apal.RIGHT_SOFT, "currentScreen", 20);
        assertEquals(15, Apal.num("menuIndex"));
        Apal.press(Apal.FIRE, "currentScreen", 8);
        assertEquals(5, Apal.num("gameState"));
    }

    @Test
    public void j05cWinFilesThePrize() throws Exception
    {
        // one wrong answer is allowed: the first is answered wrong, the rest right
        boolean wrong = true;
        long end = System.currentTimeMillis() + 60000;
        while (Apal.num("gameState") == 5 && System.currentTimeMillis() < end)
        {
            if (Apal.num("cardsVisible") == 0 || Apal.num("bgmPlaying") == 1)
            {
                Emulator.pause(100);
                continue;
            }
            if (Apal.num("flashActive") == 1)
            {
                Emulator.key(Apal.FIRE);
                continue;
            }
            int right = ((int[]) Apal.get("answers"))[Apal.num("entryCount")];
            // Answers run from 1 to 4, so 5 - right mirrors them (1 and 4, 2 and 3) and always
            // gives a different, wrong answer.
            int want = wrong ? 5 - right : right;
            // The answers form a 2x2 grid, where (n - 1) % 2 is the column and (n - 1) / 2 the
            // row. Going from answer 1 to answer 4 changes both, so RIGHT and DOWN are each
            // pressed once, and the assertion checks where the cursor landed.
            if ((Apal.num("selectedAnswer") - 1) % 2 != (want - 1) % 2)
                Emulator.key(Apal.RIGHT);
            if ((Apal.num("selectedAnswer") - 1) / 2 != (want - 1) / 2)
                Emulator.key(Apal.DOWN);
            assertEquals(want, Apal.num("selectedAnswer"));
            Emulator.key(Apal.FIRE);
            wrong = false;
            Emulator.pause(500);
        }
        assertEquals(6, Apal.num("gameState"));
        Apal.press(Apal.FIRE, "gameState", 7);
        Apal.press(Apal.FIRE, "currentScreen", 16);
        Apal.await("currentScreen", 9, 10000);
        // a target of one pound makes the first offer enough to win the episode
        ((int[]) Apal.get("levelThresholds"))[0] = 1;
        final int target = 1;

        // the box game: the own box is the one that holds the million
        Apal.pressUntil(Apal.RIGHT_SOFT, new Emulator.Condition() {
            public boolean holds()
            {
                return Apal.num("subScreen") == 2;
            }
        }, 20000);
        int[] cellIds = (int[]) Apal.get("cellIds");
        int[][] rows = (int[][]) Apal.get("rows");
        int row = 0, column = 0;
        // rows holds 1-based indexes into cellIds; when several cells match, the last one found is
        // kept.
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                if (cellIds[rows[r][c] - 1] == 23)
                {
                    row = r;
                    column = c;
                }
        Apal.await("comboStep", 2, 5000);
        // The direction is chosen from the current position: UP when the target row is above, else
        // DOWN, and likewise LEFT or RIGHT for the column.
        Apal.press(row < Apal.num("currentRow") ? Apal.UP : Apal.DOWN, "currentRow", row);
        Apal.press(column < Apal.num("currentCol") ? Apal.LEFT : Apal.RIGHT, "currentCol", column);
        Apal.press(Apal.FIRE, "bidSlot", 23);
        // refuse the offers below the target, accept the first one that reaches it
        end = System.currentTimeMillis() + 120000;
        while (Apal.num("currentScreen") == 9 && System.currentTimeMillis() < end)
        {
            // An offer is taken only on sub-screen 4 in phase 8 with no choice pending, once its
            // whole-unit value reaches the target (bonusTimer 150 gives 1 >= 1). LEFT then moves
            // the selection off the right-hand choice before the FIRE below confirms it.
            if (Apal.num("subScreen") == 4 && Apal.num("screenPhase") == 8 && Apal.num("awaitingChoice") == 0
                && Apal.num("bonusTimer") / 100 >= target && Apal.num("rightChoice") == 1)
            {
                Apal.await("inputLock", 0, 5000);
                Apal.press(Apal.LEFT, "rightChoice", 0);
            }
            Emulator.key(Apal.FIRE);
        }
        Apal.await("currentScreen", 11, 10000);
        int won = Apal.num("winnings") / 100;
        assertTrue(won >= target);
        Apal.press(Apal.FIRE, "currentScreen", 19);
        Apal.await("currentScreen", 8, 5000);
        // The prize lands in the board's first cell, and levelCell moves on to 2.
        assertEquals(won, ((int[]) Apal.get("gridCells"))[0]);
        assertEquals(2, Apal.num("levelCell"));
    }

    @Test
    public void rowUnlocksWhenTheRowBeforeIsWon()
    {
        int[] cells = (int[]) Apal.get("gridCells");
        for (int i = 0; i < 20; i++)
            cells[i] = i < 9 ? 10000 : 0;
        Apal.call("countUnlockedRows");
        assertEquals(1, Apal.num("unlockedRow"));
        cells[9] = 10000;
        Apal.call("countUnlockedRows");
        assertEquals(2, Apal.num("unlockedRow"));
    }
}
