import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas the game draws on, and the static library that the other classes call.
 */
abstract class GameCanvas extends Canvas {

    /**
     * The game view: the screen width, and the screen height less 40 (240 x 280 on a 240 x 320
     * screen). Set when the canvas is built, before ScreenLayout and the other constants are read.
     * screenHeight, like viewHeight, is the screen height less 40: the callers take
     * screenHeight + 40 as the whole screen (UnitController's full-screen clip
     * setClip(g, 0, 0, screenWidth, screenHeight + 40), avoidObstacles' "one screen height").
     */
    public static int viewWidth = 240;
    public static int viewHeight = 280;
    public static int screenWidth = 240;
    public static int screenHeight = 280;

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

    /**
     * The image that the drawing goes to when it is not the screen.
     */
    static Image targetImage;

    static Random randomGenerator = new Random();

    /**
     * The length of the last frame in seconds, 8.8 fixed point, and the milliseconds since the
     * start; setFrameTime sets them with frameTime.
     */
    static int timeScale;
    static int clockTime;

    static void setFrameTime(int ms) {
        frameTime = ms;
        // This is 8.8 seconds, truncated: 1000 ms gives 256, and 40 ms gives 10240 / 1000 = 10.
        timeScale = (ms << 8) / 1000;
        clockTime += ms;
    }

    GameCanvas() {
        setFullScreenMode(true);
        // Full-screen mode is set first so that getWidth and getHeight report the whole screen.
        screenWidth = viewWidth = getWidth();
        screenHeight = viewHeight = getHeight() - 40;
    }

    /**
     * Reports a failed condition and stops the caller with it.
     */
    static void assertTrue(boolean condition, String message) {
        if (!condition) {
            System.out.println("ASSERT: " + message);
            // The message is printed before the throw so it reaches the log even when a caller
            // catches the exception.
            throw new RuntimeException(message);
        }
    }

    /**
     * Prints a line to the log.
     */
    static void debugLog(String message) {
        System.out.println(message);
    }

    /**
     * The section being drawn, for the log.
     */
    static String traceSection;

    static void traceEnter(String section) {
        traceSection = section;
    }

    static void traceLeave() {
        traceSection = null;
    }

    /**
     * Bit 13 of configFlags scales the drawing by getScaleX and getScaleY percent.
     */
    static int configFlags;
    static int scaleX = 100;
    static int scaleY = 100;

    static int getScaleX() {
        return scaleX;
    }

    static int getScaleY() {
        return scaleY;
    }

    /**
     * Returns the image scaled by getScaleX and getScaleY percent.
     */
    static Image convertImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int scaledWidth = width * scaleX / 100;
        int scaledHeight = height * scaleY / 100;
        // The source image itself is returned when the size does not change, or when a scaled side
        // would be 0 or less.
        if (scaledWidth == width && scaledHeight == height || scaledWidth <= 0 || scaledHeight <= 0) {
            return image;
        }
        int[] pixels = new int[width * height];
        int[] scaled = new int[scaledWidth * scaledHeight];
        getImageRgb(image, pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < scaled.length; i++) {
            // This is the nearest sample, with no filtering. Target row r reads source row r *
            // height / scaledHeight, and column c reads c * width / scaledWidth. At 200 percent,
            // target column 5 reads source column 2.
            scaled[i] = pixels[i / scaledWidth * height / scaledHeight * width + i % scaledWidth * width / scaledWidth];
        }
        // Alpha is kept (processAlpha true).
        return Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
    }

    static void getImageRgb(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Sets the clip rectangle of GameEngine's ARGB functions.
     */
    static void setClipARGB(int x, int y, int width, int height) {
        GameEngine.clipX = x;
        GameEngine.clipY = y;
        GameEngine.clipW = width;
        GameEngine.clipH = height;
    }

    /**
     * Copies width x height pixels into buffer, turned by transform (bit 0 flips x, bit 1 flips
     * y, bit 2 swaps the axes), and returns buffer, grown when too small.
     */
    static int[] transformARGB(int[] buffer, int[] rgb, int offset, int scanlength, int width, int height, int transform) {
        int[] source = rgb;
        // The blit reads a packed array, so a source with an offset or a wider scan line is first
        // copied row by row into one.
        if (offset != 0 || scanlength != width) {
            source = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(rgb, offset + row * scanlength, source, row * width, width);
            }
        }
        // A given buffer is reused only when it holds width * height pixels. Callers must take the
        // returned array, which may be new.
        if (buffer == null || buffer.length < width * height) {
            buffer = new int[width * height];
        }
        // Swapping the axes (bit 2) swaps the sides of the result: 10 x 4 becomes 4 wide and 10
        // high. width * height / targetWidth is the other side.
        int targetWidth = (transform & 4) != 0 ? height : width;
        // GameEngine's ARGB clip stays set to the buffer's size after this call.
        setClipARGB(0, 0, targetWidth, width * height / targetWidth);
        GameEngine.blitARGB(buffer, targetWidth, width * height / targetWidth, 0, 0, 0, source, width, height, 0, transform, 0);
        return buffer;
    }

    /**
     * Draws width x height ARGB pixels at x, y, turned by transform. With processAlpha the alpha
     * channel is kept, otherwise the pixels are drawn opaque. The semi-transparency, layer and
     * last flags are the callers' own and change nothing here.
     */
    static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean semiTransparent, int transform, int layer, boolean direct) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the three low bits turn the pixels. The turned pixels are packed, so the scan line
        // becomes the width, taken after the swap when bit 2 is set.
        if ((transform & 7) != 0) {
            rgb = transformARGB(null, rgb, offset, scanlength, width, height, transform & 7);
            offset = 0;
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            scanlength = width;
        }
        g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * The pixel effects: bit n of effectFlags is set while effect n is on, with its parameters in
     * effectParams[n]. Effects 5 to 15 but 11 are pixel effects, which applyEffect runs while
     * effectsEnabled. Effect 12 blends: its second parameter (0..255) scales the alpha.
     */
    static boolean effectsEnabled = true;
    static int effectFlags;
    static int[][] effectParams = new int[16][4];

    /**
     * The last output of applyEffect.
     */
    static int[] effectBuffer;
    static int effectBufferWidth;
    static int effectBufferHeight;
    static boolean effectBufferAlpha;

    /**
     * Turns effect n on, its parameters cleared unless keepParams.
     */
    static int lastEffect;

    static void initEffect(int effect, boolean keepParams) {
        lastEffect = effect;
        if (!keepParams) {
            clearEffectParams(effect);
        }
        effectFlags |= 1 << effect;
    }

    private static void clearEffectParams(int effect) {
        for (int i = 0; i < effectParams[effect].length; i++) {
            effectParams[effect][i] = 0;
        }
    }

    /**
     * Turns effect n off, its parameters cleared unless keepParams.
     */
    static void endEffect(int effect, boolean keepParams) {
        if (!keepParams) {
            clearEffectParams(effect);
        }
        effectFlags &= ~(1 << effect);
    }

    /**
     * Runs effect n over count pixels from offset, with its parameters.
     */
    static void applyPixelEffect(int[] pixels, int offset, int count, int effect, int param0, int param1, int param2, int param3) {
        if (effect == 12) {
            for (int i = offset; i < offset + count; i++) {
                // Only effect 12 changes pixels here. Alpha is multiplied by param1 / 255: alpha
                // 255 with param1 128 becomes 128, param1 255 keeps it, and 0 clears it. The
                // colour bits are kept.
                pixels[i] = ((pixels[i] >>> 24) * param1 / 255) << 24 | pixels[i] & 0xffffff;
            }
        }
    }

    /**
     * Turns the pixels by transform into effectBuffer and runs the pixel effects that are on over
     * it; the caller draws effectBuffer, effectBufferWidth x effectBufferHeight, at x, y.
     */
    static int[] applyEffect(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean hasAlpha, boolean semiTransparent) {
        // This writes into the shared effectBuffer, so the array returned is overwritten by the
        // next call.
        effectBuffer = transformARGB(effectBuffer, pixels, 0, width, width, height, transform & 7);
        effectBufferWidth = (transform & 4) != 0 ? height : width;
        effectBufferHeight = width * height / effectBufferWidth;
        effectBufferAlpha = hasAlpha;
        for (int effect = 5; effect < 16; effect++) {
            // 0xf7e0 holds bits 5 to 10 and 12 to 15, leaving out effect 11. Once any effect runs,
            // the buffer is marked as having alpha, whatever hasAlpha was.
            if (effectsEnabled && (effectFlags & 0xf7e0 & 1 << effect) != 0) {
                int[] params = effectParams[effect];
                applyPixelEffect(effectBuffer, 0, width * height, effect, params[0], params[1], params[2], params[3]);
                effectBufferAlpha = true;
            }
        }
        return effectBuffer;
    }

    /**
     * applyEffect for palette-indexed pixels.
     */
    static int[] applyEffectIndexed(Graphics g, byte[] indices, int[] palette, int x, int y, int width, int height, int transform, boolean hasAlpha, boolean semiTransparent) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Indices are unsigned: byte -56 reads palette[200]. The palette must hold an entry
            // for every index the pixels use.
            pixels[i] = palette[indices[i] & 0xff];
        }
        return applyEffect(g, pixels, x, y, width, height, transform, hasAlpha, semiTransparent);
    }

    /**
     * Returns the pixels with the alpha of alphaPixels scaled by blend (0..255) and held between
     * minAlpha and maxAlpha; storeMode and the flag are the callers' own.
     */
    static int[] blendPixels(Graphics g, int[] alphaPixels, int[] pixels, int x, int y, int width, int height, int blend, int storeMode, int maxAlpha, int minAlpha, boolean flag) {
        int[] blended = new int[width * height];
        for (int i = 0; i < blended.length; i++) {
            // Alpha comes from alphaPixels and colour from pixels. Alpha 200 at blend 128 is 100
            // before the clamp, and maxAlpha is tested before minAlpha.
            int alpha = (alphaPixels[i] >>> 24) * blend / 255;
            alpha = alpha > maxAlpha ? maxAlpha : alpha < minAlpha ? minAlpha : alpha;
            blended[i] = alpha << 24 | pixels[i] & 0xffffff;
        }
        return blended;
    }

    /**
     * The open resource pack, a file in the jar: a 2-byte entry count, then each entry as a type
     * byte, a 4-byte length and its data, little-endian like the data inside.
     */
    static byte[] packBytes;
    static int[] packOffsets;
    static String packName;
    /**
     * The type byte of the entry that readPackData read last.
     */
    static int packDataType;

    static void openPack(String name) {
        // Opening the same pack again keeps it as it is, with no read.
        if (name.equals(packName)) {
            return;
        }
        InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
        assertTrue(in != null, "OpenPack: no pack " + name);
        try {
            DataInputStream data = new DataInputStream(in);
            byte[] count = new byte[2];
            data.readFully(count);
            // The count is read as a signed short, so a pack holds at most 32767 entries.
            packOffsets = new int[readShort(count, 0)];
            // available() only estimates the rest, so the buffer doubles whenever it fills. The
            // byte beyond the count's two lets a stream of exactly the estimated size end without
            // growing.
            byte[] bytes = new byte[in.available() + 3];
            int length = 2;
            System.arraycopy(count, 0, bytes, 0, 2);
            // read returns -1 at the end. It never returns 0 here, because the buffer grows before
            // its room runs out.
            for (int read; (read = data.read(bytes, length, bytes.length - length)) > 0; ) {
                length += read;
                if (length == bytes.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(bytes, 0, grown, 0, length);
                    bytes = grown;
                }
            }
            data.close();
            // Entry i starts at packOffsets[i], and each entry is 5 header bytes plus its data. A
            // 10-byte first entry at offset 2 puts the next entry at 17.
            for (int i = 0, offset = 2; i < packOffsets.length; i++) {
                packOffsets[i] = offset;
                offset += 5 + readInt(bytes, offset + 1);
            }
            packBytes = bytes;
            packName = name;
        } catch (IOException e) {
            assertTrue(false, "OpenPack: " + e);
        }
    }

    static byte[] readPackData(int index) {
        int offset = packOffsets[index];
        // The type byte is read signed.
        packDataType = packBytes[offset];
        byte[] data = new byte[readInt(packBytes, offset + 1)];
        System.arraycopy(packBytes, offset + 5, data, 0, data.length);
        return data;
    }

    /**
     * Little-endian reads; a short is signed.
     */
    static int readShort(byte[] data, int offset) {
        // Bytes 0x34, 0x12 read as 0x1234; bytes 0xff, 0xff read as -1.
        return (short) ((data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8);
    }

    static int readInt(byte[] data, int offset) {
        // The low half is masked because readShort extends its sign. The high half carries the
        // sign of the int.
        return (readShort(data, offset) & 0xffff) | readShort(data, offset + 2) << 16;
    }

    /**
     * Sets the first parameter of the effect turned on last.
     */
    static void setEffectValue(int value) {
        // This applies to the effect of the last initEffect, even when that effect has since
        // ended.
        effectParams[lastEffect][0] = value;
    }

    static void writeShort(byte[] data, int offset, short value) {
        // The low byte goes first, the order readShort reads.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    static void writeInt(byte[] data, int offset, int value) {
        writeShort(data, offset, (short) value);
        writeShort(data, offset + 2, (short) (value >> 16));
    }

    /**
     * The content type of a sound by its type byte in the pack.
     */
    static final String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/amr", "audio/mpeg"};

    static String getMimeType(int type) {
        // type must be 0 to 3.
        return mimeTypes[type];
    }

    /**
     * A random number from low up to, not including, high; low when the range is empty.
     */
    static int random(int low, int high) {
        if (high <= low) {
            return low;
        }
        // Masking the sign bit makes nextInt non-negative before the modulo. random(-16, 17) gives
        // -16 to 16.
        return low + (randomGenerator.nextInt() & 0x7fffffff) % (high - low);
    }

    /**
     * Angles: a full turn is 256. sin and cos answer in 8.8 fixed point (256 is 1.0). Heading a
     * points right at 0, down at 64, left at 128 and up at 192 (direction d of 16 is 256 - 16 * d);
     * its x part is cos(a) and its y part cos(quarterTurn - a).
     */
    static final int quarterTurn = 64;
    static final int halfTurn = 128;
    static final int threeQuarterTurn = 192;
    /**
     * The headings of the directions 4, 8 and 12 of 16 (angle 256 - 16 * direction), and 16, a
     * full turn.
     */
    static final int ANGLE_DIR4 = 192;
    static final int ANGLE_DIR8 = 128;
    static final int ANGLE_DIR12 = 64;
    static final int ANGLE_DIR16 = 256;

    /**
     * The sine of 0 to a quarter turn.
     */
    static final short[] sineTable = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126,
        132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252,
        253, 254, 255, 255, 256, 256, 256};

    /**
     * The callers use sin exactly as cos: sin(a) as the x part of heading a and
     * sin(quarterTurn - a) as its y part (UnitController's pursueTarget2 builds with sin the
     * heading that findChargeDirection builds with cos from the same 256 - 16 * direction; the
     * jumps take length * sin(angle) as velocityX), so it answers the cosine too.
     */
    static int sin(int angle) {
        return cos(angle);
    }

    static int cos(int angle) {
        // cos(a) is sine(64 - a): cos(0) is 256, cos(64) is 0, and cos(128) is -256.
        return sine(quarterTurn - angle);
    }

    private static int sine(int angle) {
        // This wraps any angle into one turn: -64 becomes 192.
        angle &= 255;
        if (angle >= halfTurn) {
            return -sine(angle - halfTurn);
        }
        // The table holds 65 entries, from 0 to a quarter turn included. The second quarter reads
        // the table backwards, so sine(100) reads entry 28. The second half turn is the first one
        // negated.
        return sineTable[angle <= quarterTurn ? angle : halfTurn - angle];
    }

    /**
     * The slopes |dx / dy| (8.8) between the 16 directions: tan 33.75 and tan 56.25 degrees.
     */
    static final int slopeLow = 171;
    static final int slopeHigh = 383;

    /**
     * One whole unit in 8.8 fixed point.
     */
    static final int unitStep = 1 << 8;

    /**
     * The length of vector dx, dy.
     */
    static int distance(int dx, int dy) {
        // The squares are taken in long so int inputs cannot overflow them. The result is a
        // bitwise integer square root, rounded down: distance(3, 4) is 5 and distance(1, 1) is 1.
        long square = (long) dx * dx + (long) dy * dy;
        long root = 0;
        for (long bit = 1L << 62; bit != 0; bit >>= 2) {
            if (square >= root + bit) {
                square -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    /**
     * The point where lineIntersect found the segments cross.
     */
    static int intersectX;
    static int intersectY;

    /**
     * Returns 1 when the segment x1, y1 - x2, y2 crosses the segment x3, y3 - x4, y4, and puts the
     * crossing in intersectX, intersectY; 0 when they do not cross or are parallel.
     */
    static int lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dx1 = x2 - x1, dy1 = y2 - y1, dx2 = x4 - x3, dy2 = y4 - y3;
        long denom = dx1 * dy2 - dy1 * dx2;
        // A zero cross product means parallel or collinear; collinear overlapping segments also
        // count as not crossing.
        if (denom == 0) {
            return 0;
        }
        long s = (x3 - x1) * dy2 - (y3 - y1) * dx2;
        long t = (x3 - x1) * dy1 - (y3 - y1) * dx1;
        // Once the sign is positive, s / denom is the fraction along the first segment and t /
        // denom the fraction along the second. Both must lie in 0..1, ends included.
        if (denom < 0) {
            denom = -denom;
            s = -s;
            t = -t;
        }
        if (s < 0 || s > denom || t < 0 || t > denom) {
            return 0;
        }
        // The offset along the first segment is truncated toward zero.
        intersectX = (int) (x1 + dx1 * s / denom);
        intersectY = (int) (y1 + dy1 * s / denom);
        return 1;
    }

    /**
     * The point on an arc that computeArc found, and the time the arc spans.
     */
    static int arcX;
    static int arcY;
    static int arcZ;
    static final int flightTime = 256;

    /**
     * Puts into arcX, arcY, arcZ the point at time t (0 to flightTime) of the parabola that starts
     * at the first point, passes the second at half time and ends at the third.
     */
    static void computeArc(int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int t) {
        // These are quadratic weights over flightTime squared, always summing to 65536. t 0 gives
        // a alone (the first point), t 128 gives b alone (the second), and t 256 gives c alone
        // (the third).
        long a = (long) (flightTime - t) * (flightTime - 2 * t);
        long b = 4L * t * (flightTime - t);
        long c = (long) t * (2 * t - flightTime);
        long square = (long) flightTime * flightTime;
        arcX = (int) ((a * x0 + b * x1 + c * x2) / square);
        arcY = (int) ((a * y0 + b * y1 + c * y2) / square);
        arcZ = (int) ((a * z0 + b * z1 + c * z2) / square);
    }

    /**
     * The number of keys pressed since the last frame update.
     */
    static int pendingCount() {
        int count = 0;
        // keys & (keys - 1) clears the lowest set bit, so this counts the set bits: 0b1010 gives
        // 2. keysPressed is left unchanged.
        for (int keys = keysPressed; keys != 0; keys &= keys - 1) {
            count++;
        }
        return count;
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    /**
     * Fills the ellipse inside the rectangle.
     */
    static void drawShape(Graphics g, int x, int y, int width, int height) {
        g.fillArc(x, y, width, height, 0, 360);
    }

    /**
     * Draws the image, or with useClip false, draws it with the clip opened to the whole screen.
     */
    static void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean useClip) {
        if (useClip) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        // screenHeight + 40 is the whole screen. The caller's clip is put back afterwards.
        g.setClip(0, 0, screenWidth, screenHeight + 40);
        g.drawImage(image, x, y, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static void drawRegion(Image image, int x, int y, int width, int height, int transform, int targetX, int targetY, int anchor) {
        graphics.drawRegion(image, x, y, width, height, transform, targetX, targetY, anchor);
    }

    /**
     * Grows the rectangle out (left, top, right, bottom) to hold the other one; an empty out
     * becomes the other one.
     */
    static void unionRect(int[] out, int left, int top, int right, int bottom) {
        // An out with right <= left or bottom <= top, such as all zeros, counts as empty.
        if (out[2] <= out[0] || out[3] <= out[1]) {
            out[0] = left;
            out[1] = top;
            out[2] = right;
            out[3] = bottom;
            return;
        }
        out[0] = Math.min(out[0], left);
        out[1] = Math.min(out[1], top);
        out[2] = Math.max(out[2], right);
        out[3] = Math.max(out[3], bottom);
    }

    /**
     * The keys: bit n is game action n (Canvas.UP, DOWN, LEFT, RIGHT, FIRE ...). keysHeld holds
     * the keys that are down, keysPressed those pressed since the last frame update.
     */
    static int keysHeld;
    static int keysPressed;

    /**
     * The bits of the keys without a game action that the game tells apart: the soft keys
     * (ScreenConfig's softKeyLeft and softKeyRight), star, pound and 0; they are free in the
     * game actions' numbering.
     */
    static final int SOFT_KEYS = 3;
    static final int STAR_KEY = 4;
    static final int POUND_KEY = 7;
    static final int ZERO_KEY = 13;

    /**
     * The bit of a key code: ScreenConfig's codes, the keys above and the digits that double the
     * directions and fire (2, 4, 6, 8 and 5) first, then the phone's game actions.
     */
    int keyBit(int keyCode) {
        // ScreenConfig's codes are tested first, so a configured code wins over the digit defaults
        // and over the phone's own game action.
        int action = keyCode == ScreenConfig.keyUp ? UP : keyCode == ScreenConfig.keyDown ? DOWN
                : keyCode == ScreenConfig.keyLeftGame ? LEFT : keyCode == ScreenConfig.keyRightGame ? RIGHT
                : keyCode == ScreenConfig.keyFire ? FIRE
                : keyCode == ScreenConfig.softKeyLeft || keyCode == ScreenConfig.softKeyRight ? SOFT_KEYS
                : keyCode == KEY_STAR ? STAR_KEY : keyCode == KEY_POUND ? POUND_KEY : keyCode == KEY_NUM0 ? ZERO_KEY
                : keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM4 ? LEFT
                : keyCode == KEY_NUM6 ? RIGHT : keyCode == KEY_NUM5 ? FIRE : 0;
        if (action == 0) {
            try {
                // getGameAction answers 0 for a key without a game action, which lands on bit 0. A
                // code it rejects sets no bit.
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
        return 1 << action;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only keysHeld is cleared. Two keys that share a bit, such as 2 and the up key, clear
        // that bit when either is released.
        keysHeld &= ~keyBit(keyCode);
    }
}
