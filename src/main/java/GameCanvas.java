import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas the game draws on, and the static library that the other classes call.
 */
abstract class GameCanvas extends Canvas {

    /**
     * The game view: the screen width, and the screen height less 40 (240 x 280 on a 240 x 320
     * screen). Set when the canvas is built, before ScreenLayout and the other constants are read.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 280;

    /**
     * -1 ends the game loop.
     */
    public static int gameState;

    /**
     * Frames painted since the start, and the length of the last frame in milliseconds.
     */
    public static int frameCount;
    public static int frameTime;

    static Graphics graphics;

    GameCanvas() {
        setFullScreenMode(true);
        viewWidth = getWidth();
        viewHeight = getHeight() - 40;
    }

    /**
     * Reports a failed condition and stops the caller with it.
     */
    static void assertTrue(boolean condition, String message) {
        if (!condition) {
            System.out.println("ASSERT: " + message);
            throw new RuntimeException(message);
        }
    }

    /**
     * The pixel effects: bit n of effectFlags is set while effect n is on, with its parameters in
     * effectParams[n].
     */
    static int effectFlags;
    static int[][] effectParams = new int[16][4];

    /**
     * Turns effect n on, its parameters cleared unless keepParams.
     */
    static void initEffect(int effect, boolean keepParams) {
        if (!keepParams) {
            for (int i = 0; i < effectParams[effect].length; i++) {
                effectParams[effect][i] = 0;
            }
        }
        effectFlags |= 1 << effect;
    }
}
