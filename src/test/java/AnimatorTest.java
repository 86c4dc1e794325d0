/*
 * Checks that SpriteAnimator, playing animation 0 of the unit sprite, paints exactly the same
 * pixels as the expected frame painted straight from the sprite. It also checks that elapsed time,
 * repeats and mirroring pick the right frame. Every image is drawn through the static
 * GameCanvas.graphics, which the game loop also uses, so this class runs with the loop halted by
 * GameRunner.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class AnimatorTest extends GameRunner {

    static final int W = 40, H = 40, X = 20, Y = 32;
    /** Each frame of the unit sprite's animation 0 lasts 3 ticks. */
    static final int FRAME_TIME = 3 * SpriteAnimator.FRAME_MS;

    static SpriteAnimator walker(int repeats) {
        SpriteAnimator walker = new SpriteAnimator();
        walker.setSequence(GameEngine.unitSprite);
        walker.playSequence(0, repeats);
        walker.x = X;
        walker.y = Y;
        return walker;
    }

    /** The pixels of a black W x H image after paint, which draws on GameCanvas.graphics. */
    static int[] draw(Runnable paint) {
        Image image = Image.createImage(W, H);
        // Points the shared static graphics at this image; the paint callback draws through it
        // rather than through a parameter.
        GameCanvas.graphics = image.getGraphics();
        // The black fill gives every image the same background, so whole pixel arrays can be
        // compared.
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, W, H);
        paint.run();
        int[] px = new int[W * H];
        image.getRGB(px, 0, W, 0, 0, W, H);
        return px;
    }

    static int[] frame(int frame) {
        return draw(() -> GameEngine.unitSprite.paintFrame(GameCanvas.graphics, frame, X, Y, 0, 0, 0));
    }

    @Test
    public void walkerPaintsItsFramesInTurnAsTheGameFramesPass() {
        SpriteAnimator walker = walker(0);
        for (int update = 0; update < 14; update++) {
            // A frame's time is used up on the third update; the next frame shows from the fourth.
            int expected = Math.max(update - 1, 0) / 3 % 4;
            assertEquals("update " + update, expected, walker.currentFrame());
            int[] painted = draw(walker::paint);
            assertArrayEquals("update " + update, frame(expected), painted);
            // Also proves that neighbouring frames differ, so the match above could not be met by
            // any frame.
            assertFalse(Arrays.equals(frame((expected + 1) % 4), painted));
            walker.advance(GameEngine.FRAME_MS);
        }
    }

    @Test
    public void timeShortOfAFrameHoldsItAndLongerTimeSkipsFrames() {
        SpriteAnimator walker = walker(0);
        walker.advance(FRAME_TIME - 1);
        walker.advance(0);
        assertEquals(0, walker.currentFrame());
        // The total time is now FRAME_TIME - 1 + 1 + 2 FRAME_TIME = 3 FRAME_TIME, three frames
        // past the start, hence frame 3.
        walker.advance(1 + 2 * FRAME_TIME);
        walker.advance(0);
        assertEquals(3, walker.currentFrame());
    }

    @Test
    public void repeatsEndTheAnimationOnItsLastFrameAndZeroLoopsForever() {
        SpriteAnimator twice = walker(2);
        twice.advance(2 * 4 * FRAME_TIME - 1);
        twice.advance(0);
        assertFalse(twice.isFinished());
        twice.advance(1);
        twice.advance(FRAME_TIME);
        assertTrue(twice.isFinished());
        assertEquals(3, twice.currentFrame());

        SpriteAnimator forever = walker(0);
        // This is 401 frame times, 100 whole loops of four frames plus one, so it lands on frame
        // 1.
        forever.advance(100 * 4 * FRAME_TIME + FRAME_TIME);
        forever.advance(0);
        assertFalse(forever.isFinished());
        assertEquals(1, forever.currentFrame());
    }

    @Test
    public void transformOneMirrorsThePaintedFrame() {
        SpriteAnimator walker = walker(0);
        int[] right = draw(walker::paint);
        walker.transform = 1;
        int[] left = draw(walker::paint);
        assertFalse(Arrays.equals(right, left));
        for (int i = 0; i < W * H; i++) {
            int y = i / W, x = i % W; // x mirrors about the anchor X to 2 X - 1 - x
            assertEquals(x + "," + y, right[i], left[y * W + 2 * X - 1 - x]);
        }
    }
}
