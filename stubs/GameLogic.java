import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion ("more games") module, an ad service that is not part of this
 * program. It only lets the game's code run: its screen says the module is absent, and any key
 * closes it.
 */
public final class GameLogic
{
    public static boolean ready = false;
    public static boolean forceFrench = false;
    public static Object exitRequest = null;
    public static String pendingUrl = null;
    public static boolean fullScoresEnabled = true;

    public static final void init(MIDlet midlet)
    {
        ready = true;
    }

    public static final void showLoading(String text, int language)
    {
    }

    /** Returns true, which closes the module's screen, for any key; 0 means no key. */
    public static final boolean handleKey(int key)
    {
        return key != 0;
    }

    public static final void draw(Graphics g)
    {
        g.setClip(0, 0, 240, 304);
        g.setColor(0);
        g.fillRect(0, 0, 240, 304);
        g.setColor(0xffffff);
        g.drawString("MORE GAMES:", 120, 130, Graphics.TOP | Graphics.HCENTER);
        g.drawString("NOT PART OF THIS PROGRAM", 120, 150, Graphics.TOP | Graphics.HCENTER);
    }
}
