import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test run through MicroEmulator's in-process headless launcher, as
 * the phone would, on a 240x320 screen. A test class that extends it runs with the game loop
 * halted, and the loop resumes after it.
 */
public class GameRunner {

    interface Condition {
        boolean met();
    }

    static void start() throws Exception {
        // The MIDlet is launched only once, and later test classes reuse the running game.
        if (GloftGRIO.game == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GloftGRIO"});
        }
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.frameCount > 3;
            }
        });
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // The wait polls at most 200 times, 50 ms apart, which is about 10 s before the assert
        // fails.
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.met());
    }

    /**
     * The game loop paints and updates through the same static state as the tests: halts it and
     * waits until no frame is painted any more.
     */
    @BeforeClass
    public static void haltLoop() throws Exception {
        start();
        GloftGRIO.game.pauseGame();
        // With n starting at -1, this sleeps at least once, and it stops when frameCount holds
        // still over three frame times.
        for (int n = -1; n != GameCanvas.frameCount; Thread.sleep(3 * GameEngine.FRAME_MS)) {
            n = GameCanvas.frameCount;
        }
    }

    @AfterClass
    public static void resumeLoop() {
        GloftGRIO.game.resumeGame();
    }
}
