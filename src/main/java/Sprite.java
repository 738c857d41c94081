import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pictures and bitmap fonts of the resource packs. An entry holds frames (rectangles of an image
 * placed relative to an anchor), animations (lists of frames) and one image per palette; a font
 * is a sprite whose frame i is the glyph of charset.charAt(i).
 *
 * Entry layout, big-endian:
 * u16 F, F x {u16 sx, u16 sy, u16 w, u16 h, s16 ox, s16 oy};
 * u16 A, A x {u8 n, n x {u16 frame, u8 ticks}};
 * u8 spaceWidth; u8 P (at least 1), P x {s32 len, len bytes of PNG}.
 */
public class Sprite {

    /** Region transforms of MIDP for flags 0..3: none, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180. */
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    /** True while the animation started by setPosition is playing. */
    public boolean active;
    /** Selects the image every draw uses; image 0 when the entry has no such image. */
    public int palette;
    /** When set every glyph advances as far as the widest one. */
    public boolean fixedWidth;

    private final String charset;
    /** Six values per frame: sx, sy, w, h, ox, oy. */
    private int[] frames;
    private int[][] animFrames;
    private int[][] animTicks;
    private int spaceWidth;
    private int maxGlyphWidth;
    private Image[] images;

    private int anim;
    private int step;
    private int tick;
    private int posX;
    private int posY;

    public Sprite(String charset) {
        this.charset = charset;
    }

    /** Reads one entry; mode is reserved (0). Throws on null or bad data. */
    public void load(byte[] data, int mode) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = in.readUnsignedShort();
        frames = new int[count * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = i % 6 < 4 ? in.readUnsignedShort() : in.readShort();
        }
        count = in.readUnsignedShort();
        animFrames = new int[count][];
        animTicks = new int[count][];
        for (int a = 0; a < count; a++) {
            int n = in.readUnsignedByte();
            animFrames[a] = new int[n];
            animTicks[a] = new int[n];
            for (int k = 0; k < n; k++) {
                animFrames[a][k] = in.readUnsignedShort();
                animTicks[a][k] = in.readUnsignedByte();
            }
        }
        spaceWidth = in.readUnsignedByte();
        count = in.readUnsignedByte();
        if (count < 1) {
            throw new IOException("no image");
        }
        images = new Image[count];
        for (int p = 0; p < count; p++) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            images[p] = Image.createImage(png, 0, png.length);
        }
        maxGlyphWidth = 0;
        for (int i = 0; charset != null && i < charset.length(); i++) {
            maxGlyphWidth = Math.max(maxGlyphWidth, frameWidth(i));
        }
    }

    /** Draws a frame at anchor (x+dx, y+dy); flags bit 0 mirrors horizontally, bit 1 vertically, about the anchor. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (!hasFrame(frame)) {
            return;
        }
        int f = frame * 6;
        int w = frames[f + 2];
        int h = frames[f + 3];
        int px = (flags & 1) != 0 ? x + dx - frames[f + 4] - w : x + dx + frames[f + 4];
        int py = (flags & 2) != 0 ? y + dy - frames[f + 5] - h : y + dy + frames[f + 5];
        Image img = images[palette >= 0 && palette < images.length ? palette : 0];
        g.drawRegion(img, frames[f], frames[f + 1], w, h, TRANSFORMS[flags & 3], px, py,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame number index of animation anim, as drawFrame does. */
    public void drawAnimFrame(Graphics g, int anim, int index, int x, int y, int flags, int dx, int dy) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length
                || index < 0 || index >= animFrames[anim].length) {
            return;
        }
        drawFrame(g, animFrames[anim][index], x, y, flags, dx, dy);
    }

    private boolean hasFrame(int frame) {
        return frames != null && frame >= 0 && frame * 6 < frames.length;
    }

    public int frameWidth(int frame) {
        return hasFrame(frame) ? frames[frame * 6 + 2] : 0;
    }

    public int frameHeight(int frame) {
        return hasFrame(frame) ? frames[frame * 6 + 3] : 0;
    }

    /** Starts animation anim from its first frame at anchor (x, y). */
    public void setPosition(int anim, int x, int y) {
        this.anim = anim;
        posX = x;
        posY = y;
        step = 0;
        tick = 0;
        active = true;
    }

    /** Draws the current frame of the started animation and advances it one tick; clears active after its last frame. */
    public void draw(Graphics g, int dx, int dy) {
        drawAnimFrame(g, anim, step, posX, posY, 0, dx, dy);
        if (animFrames == null || anim < 0 || anim >= animFrames.length
                || step >= animFrames[anim].length) {
            active = false;
            return;
        }
        if (++tick >= animTicks[anim][step]) {
            tick = 0;
            if (++step >= animFrames[anim].length) {
                active = false;
            }
        }
    }

    /** Frame of the glyph for c, or -1 when the charset has none (a lowercase letter falls back to uppercase). */
    private int glyph(char c) {
        if (charset == null || c == ' ') {
            return -1;
        }
        int i = charset.indexOf(c);
        if (i < 0) {
            i = charset.indexOf(Character.toUpperCase(c));
        }
        return hasFrame(i) ? i : -1;
    }

    private int advance(int glyph) {
        return glyph < 0 ? spaceWidth : fixedWidth ? maxGlyphWidth : frameWidth(glyph);
    }

    /** Draws one line with its top-left corner at (x, y). */
    public void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = glyph(s.charAt(i));
            drawFrame(g, glyph, x, y, 0, 0, 0);
            x += advance(glyph);
        }
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(glyph(s.charAt(i)));
        }
        return w;
    }

    /** Breaks at every '^' (keeping empty lines), then wraps each line at spaces to fit width. */
    public String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('^', start);
            String line = "";
            int from = 0;
            String part = text.substring(start, end < 0 ? text.length() : end);
            while (from < part.length()) {
                int space = part.indexOf(' ', from);
                String word = part.substring(from, space < 0 ? part.length() : space);
                from = space < 0 ? part.length() : space + 1;
                if (word.length() == 0) {
                    continue;
                }
                if (line.length() > 0 && stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Wraps text to w and places the lines in the box by the Graphics anchor bits. */
    public void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int lineHeight, int anchor) {
        String[] lines = wrapText(text, w);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - lines.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - lines.length * lineHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx = x + (w - stringWidth(lines[i])) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx = x + w - stringWidth(lines[i]);
            }
            drawString(g, lines[i], lx, top + i * lineHeight);
        }
    }
}
