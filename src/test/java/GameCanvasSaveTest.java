import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** J7: the name, the totals and the result history survive a restart of GloftAPOAL. */
public class GameCanvasSaveTest
{
    @Test
    public void savesSurviveARestart()
    {
        Handset.toMenu();
        Handset.select(1);
        Handset.screen(17);
        Handset.name("7778833");
        Handset.screen(9);
        Handset.playRound(11);
        long total = GameCanvas.elapsedTime;
        int last = GameCanvas.barHistory[19];
        assertTrue(total > 0 && last > 0);
        Handset.press(Handset.FIRE);
        Handset.menu();
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        Handset.select(8);
        Handset.screen(15);
        Handset.exit();

        // a new start of the program in this JVM: the static copies start empty, as in a new one
        GameCanvas.elapsedTime = 0;
        Arrays.fill(GameCanvas.barHistory, 0);
        GameCanvas.muted = false;
        Emulator.start("GloftAPOAL", Emulator.HANDSET);
        // the emulator's record stores live in memory: the new start gets the ones the first start wrote
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        Handset.screen(5);
        Handset.press(Handset.RSK);
        Handset.screen(6);
        Handset.press(Handset.FIRE);
        Handset.menu();
        Handset.select(4);
        Handset.screen(11);
        assertEquals("RUE", Handset.get("playerName"));
        assertEquals(total, GameCanvas.elapsedTime);
        assertEquals(last, GameCanvas.barHistory[19]);
        Handset.press(Handset.RSK);
        Handset.menu();
        Handset.select(1);
        Handset.screen(17);
        assertTrue("keep-or-change prompt", ((Boolean) Handset.get("confirmMode")).booleanValue());
    }
}
