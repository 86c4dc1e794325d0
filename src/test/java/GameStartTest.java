/*
 * Starts the game without halting its loop and checks the 240 x 280 view on the 240 x 320 screen.
 * It then waits for painting to go on, destroys the app, and checks that the frame count stops
 * changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void loopPaintsFramesUntilDestroyed() throws Exception {
        GameRunner.start();
        assertNotNull(GloftGRIO.game);
        assertEquals(240, GameCanvas.viewWidth);
        assertEquals(280, GameCanvas.viewHeight);
        final int painted = GameCanvas.frameCount;
        GameRunner.waitFor(new GameRunner.Condition() {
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
