class ScreenConfig {

    /**
     * These are public and non-final, so other code can change them at run time.
     */
    public static int designWidth = 800;
    public static int designHeight = 480;
    /**
     * Soft keys report negative key codes, unlike the positive game keys below.
     */
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;
    public static int keyFire = 23;
    public static int keyUp = 19;
    public static int keyDown = 20;
    public static int keyLeftGame = 21;
    public static int keyRightGame = 22;
    public static boolean enabled = true;
    /**
     * The step speed of a walking unit, 8.8 fixed point per millisecond, and the default line.
     */
    public static int moveSpeed = 64;
    public static int line;
}
