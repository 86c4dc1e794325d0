import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once per test run through MicroEmulator's in-process headless launcher, as
 * the phone would, on a 240x320 screen.
 */
public class GameRunner {

    interface Condition {
        boolean met();
    }

    static void start() throws Exception {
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
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.met());
    }
}
