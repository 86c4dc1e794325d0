import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the MIDlet through MicroEmulator's in-process headless launcher, as the phone would.
 */
public class GameStartTest {

    @BeforeClass
    public static void startGame() throws Exception {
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

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.met());
    }

    @Test
    public void loopPaintsFramesUntilDestroyed() throws Exception {
        assertNotNull(GloftGRIO.game);
        assertEquals(240, GameCanvas.viewWidth);
        assertEquals(280, GameCanvas.viewHeight);
        final int painted = GameCanvas.frameCount;
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.frameCount > painted + 3;
            }
        });
        GloftGRIO.instance.destroyApp(true);
        Thread.sleep(500);
        final int last = GameCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(last, GameCanvas.frameCount);
    }
}
