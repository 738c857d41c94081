import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every file the game loads, as plain placeholders: string tables from the text files
 * (one string per line, '~' stands for a space kept at a line's end) plus a generated
 * arithmetic quiz, sprite packs of flat-coloured frames and fonts drawn from a standard font,
 * three blank images and silent music.
 * Run: java -Djava.awt.headless=true Resources.java TEXT_DIR OUTPUT_DIR
 */
public class Resources {
  static final String MONEY_CHARS = "\u00a30123456789,P.";
  static final String CAPITAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
  static final String TEXT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()";
  static final String QUIZ_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/\u00a3_*#-\"";
  static final int WHITE = 0xffffff, BLACK = 0x000000, YELLOW = 0xffe040, GREY = 0xd0d0d0;

  static Path in, out;

  public static void main(String[] args) throws IOException {
    in = Paths.get(args[0]);
    out = Paths.get(args[1]);
    Files.createDirectories(out);

    for (String name : new String[] { "strings_1", "aboutmaster_1", "aboutport_1", "introminigame_1" })
      table(name, lines(name));
    List<String> quiz = quiz();
    quiz.addAll(lines("minigame_1"));
    table("minigame_1", quiz);

    pack("gl", logo());
    pack("f", font(TEXT_CHARS, 13, WHITE, false), font(TEXT_CHARS, 13, BLACK, false));
    pack("sb", screen(0x1e5030, null));
    pack("igms", font(CAPITAL_CHARS, 14, YELLOW, false));
    pack("ab", backdrops());
    pack("igp", moreGames());
    pack("ep", episodes());
    pack("sf", font(MONEY_CHARS, 20, YELLOW, false), font(MONEY_CHARS, 16, YELLOW, false), font(MONEY_CHARS, 16, YELLOW, false));
    pack("w", new Sprite(), screen(0x205868, null), host());
    pack("b", boxes());
    pack("cb", opening());
    pack("pt", font(MONEY_CHARS, 16, BLACK, false), tags(), font(MONEY_CHARS, 12, BLACK, false));
    pack("d", speechBox(), tail());
    pack("na", strips());
    pack("igmus", font(CAPITAL_CHARS, 14, GREY, false));
    pack("s", topPrize());
    pack("bo", offer(), font(MONEY_CHARS, 16, BLACK, false));
    pack("c", banner());
    pack("cf", font(MONEY_CHARS, 20, YELLOW, false));
    pack("mf", font(QUIZ_CHARS, 8, WHITE, true));
    pack("qu", cards());

    png("endemol", 160, 80, 0x707070, null);
    png("logo", 240, 304, 0x701818, "LE JEU DES 24 BOITES");
    png("paytablebg", 240, 304, 0x283048, null);

    for (int n = 0; n <= 12; n++)
      Files.write(out.resolve("" + n), n == 10 || n == 12 ? wav() : midi());
  }

  // ---- string tables: u16 LE count, then per string u16 LE length and Latin-1 bytes

  static List<String> lines(String name) throws IOException {
    List<String> list = new ArrayList<>();
    for (String s : Files.readAllLines(in.resolve(name + ".txt"), StandardCharsets.UTF_8))
      list.add(s.replace('~', ' '));
    return list;
  }

  static void table(String name, List<String> strings) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    le16(b, strings.size());
    for (String s : strings) {
      byte[] d = s.getBytes(StandardCharsets.ISO_8859_1);
      le16(b, d.length);
      b.write(d);
    }
    Files.write(out.resolve(name + ".str"), b.toByteArray());
  }

  static void le16(ByteArrayOutputStream b, int v) {
    b.write(v);
    b.write(v >> 8);
  }

  /**
   * 8 blocks of 150: 25 questions (10 sums, 8 products, 7 products less a number), then per
   * question its 4 answers and the number 1-4 of the right card.
   */
  static List<String> quiz() {
    List<String> list = new ArrayList<>();
    for (int b = 0; b < 8; b++) {
      int[] result = new int[25];
      for (int m = 0; m < 25; m++) {
        int x, y, z = 0;
        String q;
        if (m < 10) {
          x = b + 2; y = m + 1;
          q = "COMBIEN FONT " + x + " ET " + y + " ?";
          result[m] = x + y;
        } else if (m < 18) {
          x = b + 2; y = m - 8;
          q = "COMBIEN FONT " + x + " FOIS " + y + " ?";
          result[m] = x * y;
        } else {
          x = b + 3; y = m - 14; z = b + m - 17;
          q = "COMBIEN FONT " + x + " FOIS " + y + " MOINS " + z + " ?";
          result[m] = x * y - z;
        }
        list.add(q);
      }
      for (int m = 0; m < 25; m++) {
        int r = result[m], right = (b * 25 + m) % 4;
        int[] wrong = { r + 1, r + 2, r - 1 };
        for (int k = 0, w = 0; k < 4; k++)
          list.add("" + (k == right ? r : wrong[w++]));
        list.add("" + (right + 1));
      }
    }
    return list;
  }

  // ---- packs: u16 LE N = entries + 1, N x u32 LE offsets, then the entries back to back

  static void pack(String name, Sprite... entries) throws IOException {
    List<byte[]> blocks = new ArrayList<>();
    for (Sprite s : entries)
      blocks.add(s.bytes());
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    le16(b, blocks.size() + 1);
    int off = 0;
    for (int i = 0; i <= blocks.size(); i++) {
      le32(b, off);
      if (i < blocks.size())
        off += blocks.get(i).length;
    }
    for (byte[] block : blocks)
      b.write(block);
    Files.write(out.resolve(name), b.toByteArray());
  }

  /**
   * One sprite in the layout Sprite.load reads (big-endian): frames {sx, sy, w, h, ox, oy},
   * animations of {frame, ticks}, spaceWidth, then the PNG images (image p for palette p).
   */
  static class Sprite {
    List<int[]> frames = new ArrayList<>();
    List<int[]> anims = new ArrayList<>();
    List<Look> looks = new ArrayList<>();
    int spaceWidth, images = 1, ticks = 1;

    /** Adds a frame showing a look at offset (ox, oy) from the anchor; returns its index. */
    int frame(Look look, int ox, int oy) {
      if (!looks.contains(look))
        looks.add(look);
      frames.add(new int[] { looks.indexOf(look), ox, oy });
      return frames.size() - 1;
    }

    void anim(int index, int... frameIds) {
      while (anims.size() <= index)
        anims.add(new int[0]);
      anims.set(index, frameIds);
    }

    byte[] bytes() throws IOException {
      // looks are laid out in rows 256 pixels wide
      int[][] at = new int[looks.size()][];
      int x = 0, y = 0, rowH = 0, width = 1;
      for (int i = 0; i < looks.size(); i++) {
        Look l = looks.get(i);
        if (x > 0 && x + l.w > 256) {
          x = 0; y += rowH; rowH = 0;
        }
        at[i] = new int[] { x, y };
        x += l.w;
        rowH = Math.max(rowH, l.h);
        width = Math.max(width, x);
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      o.writeShort(frames.size());
      for (int[] f : frames) {
        Look l = looks.get(f[0]);
        o.writeShort(at[f[0]][0]); o.writeShort(at[f[0]][1]);
        o.writeShort(l.w); o.writeShort(l.h);
        o.writeShort(f[1]); o.writeShort(f[2]);
      }
      o.writeShort(anims.size());
      for (int[] a : anims) {
        o.writeByte(a.length);
        for (int f : a) {
          o.writeShort(f);
          o.writeByte(ticks);
        }
      }
      o.writeByte(spaceWidth);
      o.writeByte(images);
      for (int p = 0; p < images; p++) {
        BufferedImage img = new BufferedImage(width, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < looks.size(); i++)
          looks.get(i).paint(g, at[i][0], at[i][1], p);
        g.dispose();
        byte[] data = encode(img);
        o.writeInt(data.length);
        o.write(data);
      }
      return b.toByteArray();
    }
  }

  /**
   * A placeholder picture: a flat box (or only its 2-pixel border when outline), an optional
   * centred label, or a glyph of a font; palette p turns the colour's channels round p times.
   */
  static class Look {
    int w, h, rgb;
    boolean outline;
    String label;
    Font font;
    int arrow = -1;

    Look(int w, int h, int rgb) {
      this.w = w; this.h = h; this.rgb = rgb;
    }

    Look outline() {
      outline = true;
      return this;
    }

    Look label(String text) {
      label = text;
      return this;
    }

    void paint(Graphics2D g, int x, int y, int p) {
      int c = rgb;
      for (int i = 0; i < p; i++)
        c = (c >> 8) | ((c & 0xff) << 16);
      g.setColor(new Color(c));
      if (arrow >= 0) {
        int[] px, py;
        if (arrow == 0) { px = new int[] { 0, w, 0 }; py = new int[] { 0, h / 2, h }; }       // right
        else if (arrow == 1) { px = new int[] { 0, w, w / 2 }; py = new int[] { 0, 0, h }; }  // down
        else { px = new int[] { 0, w, w / 2 }; py = new int[] { h, h, 0 }; }                  // up
        for (int i = 0; i < 3; i++) {
          px[i] += x; py[i] += y;
        }
        g.fillPolygon(px, py, 3);
      } else if (font != null) {
        g.setFont(font);
        g.drawString(label, x, y + (h < 10 ? h - 1 : h * 4 / 5));
      } else {
        if (outline) {
          g.fillRect(x, y, w, 2); g.fillRect(x, y + h - 2, w, 2);
          g.fillRect(x, y, 2, h); g.fillRect(x + w - 2, y, 2, h);
        } else
          g.fillRect(x, y, w, h);
        if (label != null) {
          Font f = new Font(Font.SANS_SERIF, Font.BOLD, Math.min(12, h - 2));
          g.setFont(f);
          g.setColor(outline ? new Color(c) : Color.BLACK);
          int lw = g.getFontMetrics().stringWidth(label);
          g.drawString(label, x + (w - lw) / 2, y + (h + f.getSize()) / 2 - 1);
        }
      }
    }
  }

  static byte[] encode(BufferedImage img) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }

  /**
   * A font: glyph i of the charset is frame i, drawn from a bold standard font narrowed to 75 %
   * in a cell `height` pixels high (the 8-pixel quiz font at size 10, not narrowed; the pen
   * position is the cell's top-left). Animation 1 holds five small arrows (right-pointing, the
   * last one pointing down; for the quiz font down, up, down, up, down).
   */
  static Sprite font(String charset, int height, int rgb, boolean quiz) {
    Sprite s = new Sprite();
    Font f = quiz ? new Font(Font.SANS_SERIF, Font.BOLD, 10)
        : new Font(Font.SANS_SERIF, Font.BOLD, height).deriveFont(AffineTransform.getScaleInstance(0.75, 1));
    Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    for (char c : charset.toCharArray()) {
      int w = (int) Math.ceil(f.getStringBounds("" + c, g.getFontRenderContext()).getWidth());
      Look l = new Look(Math.max(1, w), height, rgb);
      l.font = f;
      l.label = "" + c;
      s.frame(l, 0, 0);
    }
    s.spaceWidth = Math.max(3, height / 3);
    int[] ids = new int[5];
    for (int k = 0; k < 5; k++) {
      Look a = new Look(8, 8, rgb);
      a.arrow = quiz ? 1 + k % 2 : (k == 4 ? 1 : 0);
      ids[k] = s.frame(a, 0, 0);
    }
    s.anim(1, ids);
    return s;
  }

  /** One full-screen frame centred on its anchor. */
  static Sprite screen(int rgb, String label) {
    Sprite s = new Sprite();
    s.frame(new Look(240, 304, rgb).label(label), -120, -152);
    return s;
  }

  static Sprite logo() {
    Sprite s = new Sprite();
    s.frame(new Look(200, 100, 0xb02020).label("24 BOITES"), -100, -50);
    return s;
  }

  /** Frames 0 (banker scene) and 1 (menus), full screen, in two palettes. */
  static Sprite backdrops() {
    Sprite s = new Sprite();
    s.frame(new Look(240, 304, 0x182c60), -120, -152);
    s.frame(new Look(240, 304, 0x3c2458), -120, -152);
    s.images = 2;
    return s;
  }

  /** Animation 0: the blinking badge (left of the item) and the 124-pixel "more games" item. */
  static Sprite moreGames() {
    Sprite s = new Sprite();
    s.anim(0, s.frame(new Look(27, 14, 0xff4040).label("!"), -104, 0),
        s.frame(new Look(124, 14, 0x40a0ff).label("PLUS DE JEUX"), -62, 0));
    return s;
  }

  /** Episode board: 0 locked-row bar, 1 cell border, 2 done mark, 6-9 cursor, 10-29 numbers. */
  static Sprite episodes() {
    Sprite s = new Sprite();
    s.frame(new Look(154, 30, 0x606060).label("VERROUILLE"), -77, -15);
    s.frame(new Look(30, 30, 0xc0c0c0).outline(), 0, 0);
    s.frame(new Look(26, 26, 0x30c030).outline(), 2, 2);
    for (int i = 3; i < 6; i++)
      s.frame(new Look(30, 30, 0xc0c0c0).outline(), 0, 0);
    for (int i = 6; i < 10; i++)
      s.frame(new Look(34, 34, i % 2 == 0 ? 0xffff00 : 0xffa000).outline(), -2, -2);
    for (int n = 1; n <= 20; n++)
      s.frame(new Look(30, 30, WHITE).outline().label("" + n), 0, 0);
    return s;
  }

  /**
   * Host scene around its anchor: 0-26 (12-14 the spinner pieces), 27-28 blink (animation 15),
   * 29-32 spinner (animation 19), 33-36 end-screen blink (animation 28, beside frame 26).
   */
  static Sprite host() {
    Sprite s = new Sprite();
    Look body = new Look(50, 80, 0xe08030), spin = new Look(42, 43, 0x30c0c0);
    for (int i = 0; i <= 26; i++) {
      if (i == 20)
        s.frame(new Look(120, 20, 0x805030), -60, 60);
      else if (i >= 12 && i <= 14)
        s.frame(spin, -14, -41);
      else if (i == 26)
        s.frame(new Look(60, 100, 0xe08030), 0, 0);
      else
        s.frame(body, -25, -20);
    }
    s.anim(15, s.frame(new Look(20, 6, WHITE), -10, -10), s.frame(new Look(20, 6, BLACK), -10, -10));
    int[] spinner = new int[4], blink = new int[4];
    for (int k = 0; k < 4; k++) {
      spinner[k] = s.frame(new Look(42, 43, k % 2 == 0 ? 0x30c0c0 : 0x208080), -14, -41);
      blink[k] = s.frame(new Look(42, 43, k % 2 == 0 ? 0xe08030 : 0xa05020), 47, 19);
    }
    s.anim(19, spinner);
    s.anim(28, blink);
    return s;
  }

  /** Boxes 45x41: 2-25 closed boxes 1-24, 26-49 the same highlighted, 50-56 a sweep border. */
  static Sprite boxes() {
    Sprite s = new Sprite();
    Look none = new Look(45, 41, 0xa07030);
    s.frame(none, 0, 0);
    s.frame(none, 0, 0);
    for (int n = 1; n <= 24; n++)
      s.frame(new Look(45, 41, 0xa07030).label("" + n), 0, 0);
    for (int n = 1; n <= 24; n++)
      s.frame(new Look(45, 41, 0xf0d060).label("" + n), 0, 0);
    for (int k = 0; k < 7; k++)
      s.frame(new Look(45, 41, k % 2 == 0 ? WHITE : 0xffff00).outline(), 0, 0);
    return s;
  }

  /**
   * Opening panel around its anchor: 0-11 the box opening, 12-15 the backing of the amount
   * (red for big sums, blue for small), 16-111 the box number in 4 stages of 24.
   */
  static Sprite opening() {
    Sprite s = new Sprite();
    for (int i = 0; i < 12; i++)
      s.frame(new Look(90, 70, 0xa07030 + i * 0x080800), -26, -5);
    s.frame(new Look(120, 28, 0xc03030), -40, -40);
    s.frame(new Look(120, 28, 0x902020), -40, -40);
    s.frame(new Look(120, 28, 0x3050c0), -40, -40);
    s.frame(new Look(120, 28, 0x203890), -40, -40);
    for (int stage = 0; stage < 4; stage++)
      for (int n = 1; n <= 24; n++)
        s.frame(new Look(40, 20, WHITE).outline().label("" + n), -1, 20);
    return s;
  }

  /** Animation 0: price tags 105x21, left column (small sums) and right column (mirrored). */
  static Sprite tags() {
    Sprite s = new Sprite();
    s.anim(0, s.frame(new Look(105, 21, 0x80b0ff), 0, 0), s.frame(new Look(105, 21, 0xffb040), 0, 0));
    return s;
  }

  /** Speech box tiles 6x6: animation 0 = edge, side, corner. */
  static Sprite speechBox() {
    Sprite s = new Sprite();
    s.anim(0, s.frame(new Look(6, 6, 0x2040a0), 0, 0), s.frame(new Look(6, 6, 0x2040a0), 0, 0),
        s.frame(new Look(6, 6, 0x102060), 0, 0));
    return s;
  }

  static Sprite tail() {
    Sprite s = new Sprite();
    s.anim(0, s.frame(new Look(12, 10, 0x2040a0), 0, 0));
    return s;
  }

  /** Animation 0: four side-strip tiles 16x49. */
  static Sprite strips() {
    Sprite s = new Sprite();
    int[] ids = new int[4];
    for (int k = 0; k < 4; k++)
      ids[k] = s.frame(new Look(16, 49, k % 2 == 0 ? 0xc0a030 : 0x806020), 0, 0);
    s.anim(0, ids);
    return s;
  }

  /** Animation 0: eight steps of a banner, three calls each. */
  static Sprite topPrize() {
    Sprite s = new Sprite();
    int[] ids = new int[8];
    for (int k = 0; k < 8; k++)
      ids[k] = s.frame(new Look(200, 40, k % 2 == 0 ? 0xffd000 : 0xff8000).label("\u00a31 000 000"), -100, -20);
    s.anim(0, ids);
    s.ticks = 3;
    return s;
  }

  /**
   * Offer panel 0 (209x52), buttons 1-6 (88x25) and 8-13 (61x25) drawn as borders over the
   * code's own fills, 7 and 14 small marks.
   */
  static Sprite offer() {
    Sprite s = new Sprite();
    s.frame(new Look(209, 52, 0xe0e0e0), 0, 0);
    for (int i = 1; i <= 6; i++)
      s.frame(new Look(88, 25, i % 3 == 0 ? 0x808080 : WHITE).outline(), 0, 0);
    s.frame(new Look(20, 20, 0xff4040), 0, 0);
    for (int i = 8; i <= 13; i++)
      s.frame(new Look(61, 25, i % 3 == 1 ? 0x808080 : WHITE).outline(), 0, 0);
    s.frame(new Look(20, 20, 0xff4040), 0, 0);
    return s;
  }

  /** Win/lose banner 220x36 centred: 0 and 1 blink, 2 still. */
  static Sprite banner() {
    Sprite s = new Sprite();
    s.frame(new Look(220, 36, 0xffd000), -110, -18);
    s.frame(new Look(220, 36, 0xff8000), -110, -18);
    s.frame(new Look(220, 36, 0xffd000), -110, -18);
    return s;
  }

  /**
   * Quiz cards, all borders so the code's fills and texts show: 0 question frame 209x88,
   * 1/2 card sides, 8 wrong and 10 right, 4-7 the blinking selection.
   */
  static Sprite cards() {
    Sprite s = new Sprite();
    s.frame(new Look(209, 88, 0xffd000).outline(), 0, 0);
    int[] colours = { 0, WHITE, WHITE, WHITE, 0xffff00, 0xffa000, 0xffff00, 0xffa000, 0xff2020, WHITE, 0x20ff20 };
    for (int i = 1; i <= 10; i++)
      s.frame(new Look(i == 2 ? 111 : 106, 46, colours[i]).outline(), 0, 0);
    return s;
  }

  // ---- images and music

  static void png(String name, int w, int h, int rgb, String label) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    new Look(w, h, rgb).label(label).paint(g, 0, 0, 0);
    g.dispose();
    Files.write(out.resolve(name + ".png"), encode(img));
  }

  /** One second of silence: format 0, tempo 120, end of track after 192 ticks. */
  static byte[] midi() {
    return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20,
        (byte) 0x81, 0x40, (byte) 0xff, 0x2f, 0 };
  }

  /** Half a second of silence: PCM, 8000 Hz, 8 bits, mono. */
  static byte[] wav() {
    int n = 4000;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write('R'); b.write('I'); b.write('F'); b.write('F'); le32(b, 36 + n);
    b.write('W'); b.write('A'); b.write('V'); b.write('E');
    b.write('f'); b.write('m'); b.write('t'); b.write(' '); le32(b, 16);
    le16(b, 1); le16(b, 1); le32(b, 8000); le32(b, 8000); le16(b, 1); le16(b, 8);
    b.write('d'); b.write('a'); b.write('t'); b.write('a'); le32(b, n);
    for (int i = 0; i < n; i++)
      b.write(0x80);
    return b.toByteArray();
  }

  static void le32(ByteArrayOutputStream b, int v) {
    le16(b, v);
    le16(b, v >> 16);
  }
}
