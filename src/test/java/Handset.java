import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/** Drives GloftAPOAL's GameCanvas as its user does, and reads the canvas's state for the checks. */
public final class Handset
{
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;

    private Handset()
    {
    }

    public static Object get(String name)
    {
        return Emulator.read(GameCanvas.class, GloftAPOAL.gameCanvas, name);
    }

    public static void set(String name, Object value)
    {
        Emulator.write(GameCanvas.class, GloftAPOAL.gameCanvas, name, value);
    }

    /** Calls the canvas's method of that name and argument count. */
    public static Object call(String name, Object... args)
    {
        return Emulator.invoke(GameCanvas.class, GloftAPOAL.gameCanvas, name, args);
    }

    /** Runs the steps on the display's event thread, between two ticks of the canvas's loop, and waits for them. */
    public static void serially(final Runnable steps)
    {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftAPOAL.instance).callSerially(new Runnable() {
            public void run()
            {
                try
                {
                    steps.run();
                }
                finally
                {
                    done.countDown();
                }
            }
        });
        try
        {
            done.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Presses the key once the canvas's input lock has run out. */
    public static void press(int code)
    {
        await("inputLock", Integer.valueOf(0));
        Emulator.key(code);
    }

    public static void await(final String name, final Object value)
    {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds()
            {
                return value.equals(get(name));
            }
        }, 30000);
        Emulator.pause(150);
    }

    public static void screen(int screen)
    {
        await("currentScreen", Integer.valueOf(screen));
    }

    /** Starts the program and answers the sound question with "off", up to the open main menu. */
    public static void toMenu()
    {
        Emulator.start("GloftAPOAL", Emulator.HANDSET);
        screen(5);
        press(RSK);
        screen(6);
        press(FIRE);
        menu();
    }

    /** Waits for the main menu with its slide open. */
    public static void menu()
    {
        screen(7);
        await("commandKey", Integer.valueOf(104));
    }

    /** Moves the menu cursor down to the item and selects it. */
    public static void select(int item)
    {
        while (((int[]) get("activeItems"))[((Integer) get("menuIndex")).intValue()] != item)
            press(DOWN);
        press(FIRE);
    }

    /** Types a name by multi-tap, each letter committed by the one-second pause, and accepts it. */
    public static void name(String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            press(keys.charAt(i));
            if (i + 1 == keys.length() || keys.charAt(i + 1) != keys.charAt(i))
                Emulator.pause(1300);
        }
        press(LSK);
    }

    /** Refuses every offer from the first call on, keeps or swaps at the end, and plays on to the screen. */
    public static void playRound(int until)
    {
        press(RSK);
        await("pendingAction", Integer.valueOf(2));
        await("boardPhase", Integer.valueOf(2));
        press(FIRE);
        for (int i = 0; i < 400 && GameCanvas.currentScreen != until; i++)
        {
            if (GameCanvas.currentScreen == 9 && ((Byte) get("gameMode")).byteValue() == 8 && ((Boolean) get("rightChoice")).booleanValue())
                press(LEFT);
            press(FIRE);
        }
        screen(until);
    }

    /** Confirms the Exit item's prompt and waits until the MIDlet is destroyed. */
    public static void exit()
    {
        press(LSK);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds()
            {
                return GloftAPOAL.gameCanvas == null;
            }
        }, 10000);
    }
}
