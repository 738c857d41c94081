/**
 * Drives GloftAPAL through Emulator with the standard key codes and reads GameScreen's state, for
 * the job tests of that program.
 */
final class Apal
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Apal()
    {
    }

    /** A field of GameScreen, static or of the running screen. */
    static Object get(String name)
    {
        return Emulator.read(GameScreen.class, GloftAPAL.screen, name);
    }

    static int num(String name)
    {
        Object value = get(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(String name, Object value)
    {
        Emulator.write(GameScreen.class, GloftAPAL.screen, name, value);
    }

    /** Calls the running screen's method of that name and argument count. */
    static Object call(String method, Object... args)
    {
        return Emulator.invoke(GameScreen.class, GloftAPAL.screen, method, args);
    }

    /** Waits until the field holds the value. */
    static void await(final String name, final int value, long ms)
    {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds()
            {
                return num(name) == value;
            }
        }, ms);
    }

    /** Presses the key, as often as needed, until the field holds the value. */
    static void press(int key, String name, int value)
    {
        for (int i = 0; i < 40 && num(name) != value; i++)
        {
            Emulator.key(key);
        }
        await(name, value, 1000);
    }

    /** Presses the key, as often as needed, until the condition holds. */
    static void pressUntil(int key, Emulator.Condition condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds() && System.currentTimeMillis() < end)
        {
            Emulator.key(key);
        }
        Emulator.waitFor(condition, 1000);
    }

    /** From start-up, through the sound question (sound off), to the open main menu. */
    static void startToMenu()
    {
        Emulator.start("GloftAPAL", Emulator.STANDARD);
        await("currentScreen", 5, 40000);
        press(RIGHT_SOFT, "currentScreen", 6);
        press(FIRE, "currentScreen", 7);
        await("halfHeight", 104, 5000);
    }

    /** Moves the main-menu cursor to the item and selects it. */
    static void open(int item)
    {
        await("currentScreen", 7, 5000);
        await("halfHeight", 104, 5000);
        for (int i = 0; i < 8 && ((int[]) get("menuItems"))[num("menuIndex")] != item; i++)
        {
            Emulator.key(DOWN);
        }
        for (int i = 0; i < 10 && num("currentScreen") == 7; i++)
        {
            Emulator.key(FIRE);
        }
    }
}
