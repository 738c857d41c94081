/*
 * Checks Sprite against pack entries built in memory in the binary layout that load reads: line
 * wrapping at carets and at a pixel width, proportional and fixed string widths, where a mirrored
 * frame lands, how long an animation stays active, and that truncated or null data makes load
 * throw. The entry helper writes each layout field in the order load expects and ends with a small
 * PNG; font builds a two-glyph font on top of it. MicroEmulator's device is started first, because
 * Image needs it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    @BeforeClass
    public static void device()
    {
        // Image needs MicroEmulator's device; the headless runner sets it up (its launcher shows).
        org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "304" });
    }

    /** One entry: frames {sx, sy, w, h, ox, oy}, anims of {frame, ticks} pairs, space width, a 4x2 PNG. */
    private static byte[] entry(int[][] frames, int[][] anims, int space) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a frame count, then six shorts per frame.
        out.writeShort(frames.length);
        for (int[] f : frames)
        {
            for (int v : f)
            {
                out.writeShort(v);
            }
        }
        // Then an animation count, and for each animation a pair count followed by a short frame
        // index and a byte of ticks per pair.
        out.writeShort(anims.length);
        for (int[] a : anims)
        {
            out.writeByte(a.length / 2);
            for (int k = 0; k < a.length; k += 2)
            {
                out.writeShort(a[k]);
                out.writeByte(a[k + 1]);
            }
        }
        // Then the space width as a single byte.
        out.writeByte(space);
        out.writeByte(1);
        // Blue, with a red top-left pixel to tell where the frame's corner lands.
        BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 8; i++)
        {
            // Walks the eight pixels row by row (x = i % 4, y = i / 4); only i = 0, the pixel at
            // (0,0), is red.
            img.setRGB(i % 4, i / 4, i == 0 ? RED : BLUE);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The PNG is written with its byte length in front of it.
        out.writeInt(png.size());
        png.writeTo(out);
        return bytes.toByteArray();
    }

    /** A font of "AB": A is 2 pixels wide, B 4, space 3. */
    private static Sprite font() throws IOException
    {
        // The glyphs follow the order of this string: frame 0 is A and frame 1 is B.
        Sprite s = new Sprite("AB");
        s.load(entry(new int[][] { { 0, 0, 2, 2, 0, 0 }, { 0, 0, 4, 2, 0, 0 } }, new int[0][], 3), 0);
        return s;
    }

    /**
     * The carets force line breaks: "^^" leaves an empty line, and the trailing caret leaves an
     * empty last line. "AB A" measures 2+4+3+2 = 11 and fits on one line.
     */
    @Test
    public void wrapsAtCaretsKeepingEmptyLinesAndAtTheWidth() throws IOException
    {
        // "B AB" would be 4+3+2+4 = 13 > 12.
        assertEquals(Arrays.asList("AA", "", "B", "AB A", ""),
            Arrays.asList(font().wrapText("AA^^B AB A^", 12)));
    }

    @Test
    public void fixedWidthAdvancesEveryGlyphByTheWidest() throws IOException
    {
        Sprite s = font();
        // Lower-case b is measured as B, 4 pixels wide, and the space counts 3 in both modes.
        assertEquals(2 + 4 + 3 + 2, s.stringWidth("Ab A"));
        s.fixedWidth = true;
        // In fixed mode every glyph takes the width of the widest one, 4, while the space stays at
        // 3.
        assertEquals(4 + 4 + 3 + 4, s.stringWidth("Ab A"));
    }

    @Test
    public void mirroredFrameExtendsBackFromTheAnchor() throws IOException
    {
        // Frame 4x2 placed at offset (1,1) from the anchor (10,10).
        Sprite s = new Sprite(null);
        s.load(entry(new int[][] { { 0, 0, 4, 2, 1, 1 } }, new int[0][], 0), 0);
        // Per flags 0..3: the frame's left edge and its red corner pixel (x, y), on a white image.
        int[][] expected = { { 11, 11, 11 }, { 5, 8, 11 }, { 11, 11, 8 }, { 5, 8, 8 } };
        for (int flags = 0; flags < 4; flags++)
        {
            Image screen = Image.createImage(20, 20);
            s.drawFrame(screen.getGraphics(), 0, 10, 10, flags, 0, 0);
            int[] row = new int[6];
            // Reads six pixels on the red pixel's row, starting one pixel left of the frame's left
            // edge.
            screen.getRGB(row, 0, 6, expected[flags][0] - 1, expected[flags][2], 6, 1);
            int[] want = { WHITE, BLUE, BLUE, BLUE, BLUE, WHITE };
            // White on both ends shows the frame is exactly four pixels wide; the red pixel's
            // index is redX - leftEdge + 1.
            want[expected[flags][1] - expected[flags][0] + 1] = RED;
            assertArrayEquals("flags " + flags, want, row);
        }
    }

    @Test
    public void animationClearsActiveAfterItsLastFrame() throws IOException
    {
        Sprite s = new Sprite(null);
        // One animation made of frame 0 for 2 ticks, then frame 0 for 1 tick: 3 ticks in all.
        s.load(entry(new int[][] { { 0, 0, 4, 2, 0, 0 } }, new int[][] { { 0, 2, 0, 1 } }, 0), 0);
        s.setPosition(0, 120, 236);
        Graphics g = Image.createImage(240, 300).getGraphics();
        // Each draw takes one tick, so the sprite stays active through the third draw and is
        // inactive after it.
        for (int call = 0; call < 3; call++)
        {
            assertTrue(s.active);
            s.draw(g, 0, 0);
        }
        assertFalse(s.active);
    }

    @Test
    public void badDataMakesLoadThrow() throws IOException
    {
        byte[] good = entry(new int[][] { { 0, 0, 4, 2, 0, 0 } }, new int[0][], 0);
        // Sixteen bytes hold the frame count (2), one frame (12) and the animation count (2), so
        // the data stops just before the space-width byte. Cutting 10 bytes off the end truncates
        // the PNG instead.
        byte[][] bad = { null, Arrays.copyOf(good, good.length - 10), Arrays.copyOf(good, 16) };
        for (byte[] data : bad)
        {
            try
            {
                new Sprite(null).load(data, 0);
                fail("loaded " + (data == null ? null : data.length + " bytes"));
            }
            catch (Exception expected)
            {
                // loadFont turns this into a null sprite.
            }
        }
    }
}
