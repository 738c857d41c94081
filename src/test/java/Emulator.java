import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet inside the test JVM under MicroEmulator's Headless runner, with
 * record stores in memory, and drives it with key codes as a user does.
 */
public final class Emulator
{
    /** GloftAPAL's phone: standard key codes on a 240x304 screen. */
    public static final String[] STANDARD = { "--resizableDevice", "240", "304" };
    /** GloftAPOAL's handset: a 240x300 screen and its own key codes. */
    public static final String[] HANDSET = { "--device", "handset/device.xml" };

    private Emulator()
    {
    }

    /** Starts the MIDlet and waits until it shows a screen. */
    public static Displayable start(String midlet, String[] device)
    {
        String[] args = new String[device.length + 5];
        System.arraycopy(device, 0, args, 0, device.length);
        args[device.length] = "--propertiesjad";
        args[device.length + 1] = "src/main/jad/game.jad";
        args[device.length + 2] = "--appclassloader";
        args[device.length + 3] = "system";
        args[device.length + 4] = midlet;
        Headless.main(args);
        waitFor(new Condition() {
            public boolean holds()
            {
                return current() != null;
            }
        }, 10000);
        return current();
    }

    public static Displayable current()
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null
            : MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases one key, then gives the game's loop time to act on it. */
    public static void key(int code)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        pause(120);
        display.keyReleased(code);
        pause(120);
    }

    public static void keys(int code, int times)
    {
        for (int i = 0; i < times; i++)
        {
            key(code);
        }
    }

    public static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Reads a declared field of the class, static or of the instance. */
    public static Object read(Class<?> type, Object instance, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    public static void write(Class<?> type, Object instance, String name, Object value)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls the class's declared method of that name and argument count on the instance. */
    public static Object invoke(Class<?> type, Object instance, String name, Object... args)
    {
        try
        {
            for (Method m : type.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(instance, args);
                }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError(name);
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Waits until the condition holds; fails the test when it does not within the time. */
    public static void waitFor(Condition condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not met within " + ms + " ms");
            }
            pause(50);
        }
    }
}
