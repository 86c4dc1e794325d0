import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    /**
     * Images are N x N with the sprite origin at (O, O).
     */
    static final int N = 64, O = 32, BLACK = 0xff000000, CYAN = 0xff00ffff;
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;
    /** Every table in its 2-byte form: module sizes and positions, fmodule indices and offsets,
     * frame rects, aframe indices and offsets, anim counts. */
    static final int WIDE = 0x10 | 0x20 | 0x400 | 0x100000 | 0x200000 | 0x40000 | 0x80000;

    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.start();
    }

    /** Paints onto a black N x N image and returns its pixels; the sprite origin is (O, O). */
    static int[] draw(Consumer<Graphics> paint) {
        Image image = Image.createImage(N, N);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, N, N);
        paint.accept(g);
        int[] px = new int[N * N];
        image.getRGB(px, 0, N, 0, 0, N, N);
        return px;
    }

    static int at(int x, int y) {
        // Index of the pixel x, y from the origin: at(0, 0) is 32 * 64 + 32 = 2080.
        return (O + y) * N + O + x;
    }

    /** The pixels moved as sprite flags move them about the origin (flip X, flip Y, then a
     * quarter turn clockwise), then shifted by dx, dy. */
    static int[] turned(int[] px, int flags, int dx, int dy) {
        int[] out = new int[N * N];
        Arrays.fill(out, BLACK);
        for (int i = 0; i < px.length; i++) {
            // A flip mirrors about the origin's pixel edge, so column 0 goes to -1 and column -1
            // to 0.
            int u = (flags & 1) != 0 ? O - 1 - i % N : i % N - O;
            int v = (flags & 2) != 0 ? O - 1 - i / N : i / N - O;
            if (px[i] != BLACK) {
                // A quarter turn clockwise sends (u, v) to (-v - 1, u).
                out[(flags & 4) != 0 ? at(-v - 1 + dx, u + dy) : at(u + dx, v + dy)] = px[i];
            }
        }
        return out;
    }

    /** Writes each (byte count, value) pair little-endian. */
    static byte[] bytes(int... pairs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < pairs.length; p += 2) {
            for (int i = 0; i < pairs[p]; i++) {
                // Low byte first; write keeps only the low 8 bits, so negatives come out in two's
                // complement.
                out.write(pairs[p + 1] >> 8 * i);
            }
        }
        return out.toByteArray();
    }

    /** Module 0: a 3x2 image of palette indices; module 1: a 2x1 cyan fill rect. Frame 0: module
     * 0 at (1, -2), module 1 turned a quarter at (-3, 0); frame 1: frame 0 nested, flipped X, at
     * (2, 3). Anim 0: frame 0, then frame 1 flipped Y at (3, -1). Palettes (8888): {clear, red,
     * green} and {clear, blue, yellow}; pixels in I256. Each table in the form flags select. */
    static byte[] sprite(int flags) {
        flags |= 0x1000000;
        // Each table is 1 or 2 bytes per field, as the flags select; xy 0 writes no module
        // positions.
        int s = (flags & 0x10) != 0 ? 2 : 1, xy = (flags & 0x20) != 0 ? 2 : 0;
        int i = (flags & 0x100000) != 0 ? 2 : 1, o = (flags & 0x400) != 0 ? 2 : 1;
        // With 0x1000 the frame rects get zero bytes each, so the loader has to compute them.
        int r = (flags & 0x1000) != 0 ? 0 : o, a = (flags & 0x200000) != 0 ? 2 : 1;
        int ao = (flags & 0x40000) != 0 ? 2 : 1, c = (flags & 0x80000) != 0 ? 2 : 1;
        // 1503 is the version the loader accepts; the refusal test changes it.
        return bytes(2, 1503, 4, flags, 2, 2, // version, flags, 2 modules: image (x, y), w, h
            1, 0, xy, 0, xy, 0, s, 3, s, 2, 1, 254, 4, CYAN, s, 2, s, 1, // fill rect: colour, w, h
            2, 3, i, 0, o, 1, o, -2, 1, 0, i, 1, o, -3, o, 0, 1, 4, i, 0, o, 2, o, 3, 1, 0x11,
            2, 2, 1, 2, 2, 0, 1, 1, 2, 2, // 2 frames: fmodule count, first; then the frame rects
            r, -3, r, -2, r, 7, r, 4, r, -2, r, 1, r, 7, r, 4, // 2 aframes: frame, time, x, y, flags
            2, 2, a, 0, 1, 2, ao, 0, ao, 0, 1, 0, a, 1, 1, 5, ao, 3, ao, -1, 1, 2,
            2, 1, c, 2, 2, 0, // 1 anim: count, first aframe; pixel format, 2 palettes of 3 colours
            2, 0x8888, 1, 2, 1, 3, 4, 0, 4, RED, 4, GREEN, 4, 0, 4, BLUE, 4, YELLOW,
            2, 22018, 2, 6, 1, 1, 1, 2, 1, 0, 1, 1, 1, 1, 1, 2, 2, 0); // I256, module sizes, pixels
    }

    static KeyCodes load(byte[] data) {
        KeyCodes s = new KeyCodes();
        s.load(data, 0);
        return s;
    }

    static int[] frame(final KeyCodes s, final int frame, final int flags) {
        return draw(g -> s.paintFrameModule(g, frame, O, O, flags, 0, 0));
    }

    static int[] rect(KeyCodes s, int f) {
        return new int[] {s.getFrameOffsetX(f), s.getFrameOffsetY(f), s.getFrameWidth(f), s.getFrameHeight(f)};
    }

    static int[] aframe(final KeyCodes s, final int flags) {
        // Draws anim 0's second aframe at the origin.
        return draw(g -> s.paintModule(g, 0, 1, O, O, flags, 0, 0));
    }

    @Test
    public void packSpriteFrameDrawsAndMirrors() {
        GameCanvas.openPack("DataSprites");
        KeyCodes unit = load(GameCanvas.readPackData(0));
        int[] plain = frame(unit, 0, 0);
        assertEquals(0xffe02020, plain[at(1, -22)]);
        assertEquals(0xff60a040, plain[at(-8, -17)]);
        assertEquals(BLACK, plain[at(-9, -17)]);
        // Flag 1 is a flip in X, so the pack frame must mirror exactly.
        assertArrayEquals(turned(plain, 1, 0, 0), frame(unit, 0, 1));
    }

    @Test
    public void byteAndShortTablesAndComputedRectsLoadTheSameSprite() {
        KeyCodes bytes = load(sprite(0));
        // The 2-byte tables and the computed rects must match the 1-byte sprite in rects, pixels
        // and anim data.
        for (KeyCodes s : new KeyCodes[] {load(sprite(WIDE)), load(sprite(0x1000))}) {
            for (int f = 0; f < 2; f++) {
                assertArrayEquals(rect(bytes, f), rect(s, f));
                assertArrayEquals(frame(bytes, f, 0), frame(s, f, 0));
            }
            assertEquals(2, s.getAnimFrameCount(0));
            // getFrameId gives 5, the second aframe's time, and getModuleFlags gives 1, its frame.
            assertEquals(5, s.getFrameId(0, 1));
            assertEquals(1, s.getModuleFlags(0, 1));
            assertArrayEquals(aframe(bytes, 0), aframe(s, 0));
        }
    }

    @Test
    public void flipsAndQuarterTurnsMoveEveryPixelOfFramesAndAnimFrames() {
        KeyCodes s = load(sprite(0));
        int[] f0 = frame(s, 0, 0), f1 = frame(s, 1, 0), a1 = aframe(s, 0);
        // Frame 1 is frame 0 flipped X at (2, 3), and aframe 1 is frame 1 flipped Y at (3, -1).
        assertArrayEquals(turned(f0, 1, 2, 3), f1);
        assertArrayEquals(turned(f1, 2, 3, -1), a1);
        // 1 to 7 covers every mix of flip X, flip Y and the quarter turn.
        for (int t = 1; t < 8; t++) {
            assertArrayEquals("flags " + t, turned(f0, t, 0, 0), frame(s, 0, t));
            assertArrayEquals("flags " + t, turned(f1, t, 0, 0), frame(s, 1, t));
            assertArrayEquals("flags " + t, turned(a1, t, 0, 0), aframe(s, t));
        }
    }

    @Test
    public void paletteSelectsTheModuleColours() {
        KeyCodes s = load(sprite(0));
        int[] p0 = frame(s, 0, 0);
        // Module 0's indices are 1 2 0 over 1 1 2; index 0 is clear and the cyan rect stands
        // turned, 1 wide and 2 high.
        int[][] expected = {{1, -2, RED}, {2, -2, GREEN}, {3, -2, BLACK}, {1, -1, RED}, {2, -1, RED},
            {3, -1, GREEN}, {-3, 0, CYAN}, {-3, 1, CYAN}, {-2, 0, BLACK}};
        for (int[] e : expected) {
            assertEquals(e[2], p0[at(e[0], e[1])]);
        }
        s.setPalette(1);
        int[] p1 = frame(s, 0, 0);
        for (int i = 0; i < p0.length; i++) {
            // Palette 1 swaps red for blue and green for yellow; the cyan fill rect takes no
            // palette colour.
            assertEquals(p0[i] == RED ? BLUE : p0[i] == GREEN ? YELLOW : p0[i], p1[i]);
        }
        // There are only two palettes: asking for 2 draws as palette 1 did.
        s.setPalette(2);
        assertArrayEquals(p1, frame(s, 0, 0));
    }

    @Test
    public void imageAndRgbCachesDrawWhatDecodingDrew() {
        for (boolean rgb : new boolean[] {false, true}) {
            KeyCodes s = load(sprite(0));
            s.setUseCacheRGB(rgb);
            int[][] decoded = new int[16][];
            for (int i = 0; i < 16; i++) {
                // Sixteen cases: palette i / 8 with flags i % 8.
                s.setPalette(i / 8);
                decoded[i] = frame(s, 1, i % 8);
            }
            // Once the caches are built and freeCacheData(true) runs, every palette and flag set
            // must still draw as decoded.
            s.buildCache(0, 0, -1, -1);
            s.buildCache(1, 0, -1, -1);
            s.freeCacheData(true);
            for (int i = 0; i < 16; i++) {
                s.setPalette(i / 8);
                assertArrayEquals("palette " + i / 8 + " flags " + i % 8, decoded[i], frame(s, 1, i % 8));
            }
            s.buildCache(1, 0, -1, 0);
            assertArrayEquals(decoded[0], frame(s, 1, 0));
        }
    }

    @Test
    public void wrongVersionOrTruncatedDataIsRefused() {
        byte[] wrongVersion = sprite(0);
        wrongVersion[0]++;
        // Each data set, a version one off or data cut to 30 bytes, must throw a RuntimeException.
        for (byte[] data : new byte[][] {wrongVersion, Arrays.copyOf(sprite(0), 30)}) {
            try {
                load(data);
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }
}
