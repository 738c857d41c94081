/*
 * MIDlet lifecycle entry point that creates one shared GameCanvas on first start and shows it,
 * then reshows it on resume with showNotify and hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAPOAL extends MIDlet {
    public static GloftAPOAL instance = null;
    public static GameCanvas gameCanvas = null;

    @Override
    public final void startApp() {
        // A null canvas marks the first start; otherwise this is a resume after pauseApp.
        if (gameCanvas == null) {
            instance = this;
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
        } else {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.showNotify();
        }
    }

    @Override
    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
        // Clearing both statics means any later startApp builds a fresh canvas.
        instance = null;
        gameCanvas = null;
    }
}
