/*
 * Checks that the string tables and sprite packs the game ships with can be read back through the
 * canvas's own static loaders. After the game's first loader has finished with the shared pack
 * slot, the test checks each table's string count and one known string. It then loads each pack in
 * turn, reads its entries and unloads it again, because only one pack can be loaded at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The generated string tables and sprite packs read back through GameCanvas's own loaders. */
public class ResourcesTest
{
    private static final String FULL = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()";

    @Test
    public void tablesAndPacksReadBack()
    {
        Emulator.start("GloftAPOAL", Emulator.HANDSET);
        // the game's first loader shares the pack slot: let it finish (its last font is /sf 2)
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds()
            {
                return GameCanvas.moneyFontSmall != null;
            }
        }, 20000);

        String[] tables = { "strings_1", "aboutmaster_1", "aboutport_1", "introminigame_1", "minigame_1" };
        // String counts, paired by index with tables.
        int[] strings = { 202, 35, 58, 1, 1221 };
        for (int i = 0; i < tables.length; i++)
            assertEquals(tables[i], strings[i], GameCanvas.loadStringArray("/" + tables[i] + ".str").length);
        assertEquals("MERCI D'AVOIR^JOUE !", GameCanvas.loadStringArray("/strings_1.str")[196]);

        String[] packs = { "ab", "b", "bo", "c", "cb", "cf", "d", "ep", "f", "gl", "igms", "igmus", "igp", "mf",
            "na", "pt", "qu", "s", "sb", "sf", "w" };
        // Entry counts, paired by index with packs; each must be exact.
        int[] entries = { 1, 1, 2, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 3, 3 };
        for (int i = 0; i < packs.length; i++)
        {
            GameCanvas.loadPackedResource("/" + packs[i]);
            for (int k = 0; k < entries[i]; k++)
                assertNotNull(packs[i] + " " + k, GameCanvas.getPackedResource(k));
            // The entry just past the count must be null, so a pack holding more entries than
            // listed also fails.
            assertNull(packs[i], GameCanvas.getPackedResource(entries[i]));
            // Unloads before the next load because every pack uses the same single slot.
            GameCanvas.unloadPackedResource();
        }

        GameCanvas.loadPackedResource("/f");
        // loadFont reads from the pack that is currently loaded, so the call must come between the
        // load and the unload.
        Sprite font = (Sprite) Handset.call("loadFont", 0, 0, FULL);
        GameCanvas.unloadPackedResource();
        // The last character of FULL is measured, so a missing glyph near the end of the list
        // fails.
        assertTrue(font.frameWidth(FULL.length() - 1) > 0);
    }
}
