/*
 * Runs the MIDlet lifecycle around one shared GameScreen: the first start creates and shows it,
 * later starts show it again and call its showNotify, pause calls hideNotify, and destroy clears
 * both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAPAL extends MIDlet
{
    // public static variables
    public static GloftAPAL app = null;
    public static GameScreen screen = null;

    public final void startApp(){
        if (screen == null)
        {
            app = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        }
        else
        {
            Display.getDisplay(this).setCurrent(screen);
            screen.showNotify();
        }
    }

    public final void pauseApp()
    {
        // Relies on startApp having run before, since screen stays null until then.
        screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
        app = null;
        screen = null;
    }
}
