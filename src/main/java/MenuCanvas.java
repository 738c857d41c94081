/*
 * Full-screen canvas whose own thread loops update then repaint until an exit action or a
 * GameLogic exit request. Key events turn raw codes into action numbers in pressedKey, which each
 * update consumes and resets. The state field moves from 0 to the menu (1) on the first frame;
 * launching from the menu moves to 2, where actions go to GameLogic.handleKey until it returns
 * true. paint draws the menu or hands drawing to GameLogic by the same state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas
    implements Runnable
{

    public MenuCanvas()
    {
        setFullScreenMode(true);
        // Set before the thread starts because run calls repaint through instance.
        instance = this;
        (new Thread(this)).start();
        createBuffer();
    }

    public static final void createBuffer()
    {
        // Same 240x304 area that drawMenu clears and the soft key labels anchor to.
        buffer = Image.createImage(240, 304);
        buffer.getGraphics();
    }

    public static final void sleep(int i)
    {
        // Swallows interruption, so callers never see a failed sleep.
        try
        {
            Thread.sleep(i);
        }
        catch(Exception _ex) { }
    }

    public final void run()
    {
        try
        {
            if(!started)
                started = true;
            // serviceRepaints makes each paint finish before the next update, so every paint sees
            // the state its update just set.
            while(running != 0)
            {
                update();
                instance.repaint();
                instance.serviceRepaints();
                if(GameLogic.exitRequest != null)
                {
                    running = 0;
                    break;
                }
            }

            // Any exception thrown inside the loop skips straight past this and ends the thread
            // without notice.
            System.gc();
            sleep(6);
        }
        catch(Exception _ex) { }
    }

    public static final void update()
    {
        switch(state)
        {
        default:
            break;

        case 0:
            // State 0 lasts a single frame; paint draws nothing in it.
            state = 1;
            break;

        case 1:
            switch(pressedKey)
            {
            case 3:
            case 21:
                if(GameLogic.ready)
                {
                    // Toggles between the two items: from 1, 1+1=2 and 2%2=0; from 0 it gives 1.
                    selectedItem++;
                    selectedItem = Math.abs(selectedItem % 2);
                }
                break;

            case 7:
            case 24:
                if(selectedItem == 0)
                    languageIndex++;
                // Keeps languageIndex inside the languages array after the step.
                languageIndex %= languages.length;
                break;

            case 5:
            case 23:
                if(selectedItem == 0)
                    languageIndex++;
                languageIndex %= languages.length;
                break;

            case 9:
            case 32:
                if(GameLogic.ready)
                {
                    selectedItem--;
                    // Java's % keeps the sign, so from 0 the step gives -1%2 = -1 and abs turns it
                    // into 1.
                    selectedItem = Math.abs(selectedItem % 2);
                }
                break;

            case 6:
            case 25:
                // Select only acts on the launch item, and only when GameLogic is ready.
                if(GameLogic.ready && selectedItem == 1)
                {
                    // The state changes first, so the next paint already goes to GameLogic.draw.
                    state = 2;
                    if(GameLogic.forceFrench)
                        GameLogic.showLoading("Loading FR", languageIndex);
                    else
                        GameLogic.showLoading((new StringBuffer()).append("Loading ").append(languages[languageIndex]).toString(), languageIndex);
                }
                break;

            case 26:
                // Action 26 comes from key -7, the same key shown as EXIT.
                running = 0;
                break;
            }
            // drawMenu prints "FR" directly in this case, so it does not index languages with this
            // value.
            if(GameLogic.forceFrench)
                languageIndex = 2;
            break;

        case 2:
            // forward the pressed action to the game logic
            int keyAction = 0;
            // Each recognised action passes through with its own value; for digits keyAction
            // equals pressedKey, e.g. '5' gives 6 and 6 is sent, and other values send 0.
            switch(pressedKey)
            {
            case 21:
                keyAction = 21;
                break;

            case 23:
                keyAction = 23;
                break;

            case 24:
                keyAction = 24;
                break;

            case 25:
                keyAction = 25;
                break;

            case 26:
                keyAction = 26;
                break;

            case 32:
                keyAction = 32;
                break;

            default:
                if(pressedKey == 11)
                    keyAction = 11;
                else if(pressedKey >= 1 && pressedKey <= 10)
                    keyAction = (pressedKey - 1) + 1;
                break;
            }
            try
            {
                // A true result returns to the menu; an exception leaves the game state as it is.
                if(GameLogic.handleKey(keyAction))
                    state = 1;
            }
            catch(Exception _ex) { }
            break;
        }
        // Cleared after every frame, so a held key acts on one update only.
        pressedKey = 0;
    }

    public final void paint(Graphics g)
    {
        // Stored for the static drawing helpers and valid only during this paint call.
        graphics = g;
        switch(state)
        {
        default:
            break;

        case 1:
            drawMenu();
            break;

        case 2:
            GameLogic.draw(g);
            break;
        }
    }

    public final void drawMenu()
    {
        graphics.setClip(0, 0, 240, 304);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 304);

        graphics.setColor(0);
        graphics.drawString("MAIN MENU", 120, 0, Graphics.TOP | Graphics.HCENTER);
        // The selected item is drawn red and the others black.
        if(selectedItem == 0)
            graphics.setColor(0xff0000);
        else
            graphics.setColor(0);
        graphics.drawString("LANG : ", 20, 76, 0);
        if(GameLogic.forceFrench)
            graphics.drawString("FR", 60, 76, 0);
        else
            graphics.drawString(languages[languageIndex], 60, 76, 0);
        // The launch item only appears when ready, which matches the guards on the item toggles.
        if(GameLogic.ready)
        {
            if(selectedItem == 1)
                graphics.setColor(0xff0000);
            else
                graphics.setColor(0);
            graphics.drawString("LAUNCH IGP", 20, 152, 0);
        }
        // EXIT goes to the right corner and SELECT to the left, following the order of the
        // parameters.
        drawSoftKeys("EXIT", "SELECT");
    }

    public static final void drawSoftKeys(String rightLabel, String leftLabel)
    {
        graphics.setColor(0);
        // The labels sit in the lower corners of the 240x304 area.
        graphics.drawString(leftLabel, 1, 303, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(rightLabel, 239, 303, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void keyPressed(int i)
    {
        // A new press overwrites any action that has not been consumed yet.
        pressedKey = keyToAction(i);
    }

    public final void keyReleased(int i)
    {
        i = keyToAction(i);
        // Only the release of the pending key clears it; a release of a different key leaves it.
        if(pressedKey == i)
            pressedKey = 0;
    }

    public static final int keyToAction(int i)
    {
        // Returns 0, meaning no action, for unlisted codes; e.g. '0' (48) gives 1 and '9' (57)
        // gives 10.
        switch(i)
        {
        default:
            return 0;

        case -6:
        case -5:
            return 25;

        case -7:
            return 26;

        case -4:
            return 24;

        case -3:
            return 23;

        case -1:
            return 21;

        case -2:
            return 32;

        case 35: // '#'
        case 42: // '*'
            return 11;

        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 3;

        case 51: // '3'
            return 4;

        case 52: // '4'
            return 5;

        case 53: // '5'
            return 6;

        case 54: // '6'
            return 7;

        case 55: // '7'
            return 8;

        case 56: // '8'
            return 9;

        case 57: // '9'
            return 10;
        }
    }

    public static MenuCanvas instance = null;
    /**
     * 0 is the first frame, 1 the menu, 2 the game.
     */
    public static int state = 0;
    /**
     * The loop runs while this is non-zero.
     */
    public static int running = 1;
    public static int languageIndex = 0;
    public static String languages[] = {
        "FR"
    };
    public static int selectedItem = 0;
    public static boolean started = false;
    public static Image buffer;
    public static Graphics graphics;
    /**
     * Written by the key event callbacks and read and cleared by the loop thread.
     */
    public static int pressedKey = 0;

}
