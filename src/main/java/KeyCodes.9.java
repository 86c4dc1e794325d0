import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds 8-bit indexed PNG files in one shared static buffer, decodes them into images, and keeps
 * per-pool round-robin caches of decoded frames. Because the buffer, write position and chunk
 * counter are static, only one image can be built at a time.
 */
public class KeyCodes {

    protected static final byte[] pngSignature       = {(byte)137, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] ihdrType           = {73, 72, 68, 82};
    protected static final byte[] plteType           = {80, 76, 84, 69};
    protected static final byte[] trnsType           = {116, 82, 78, 83};
    protected static final byte[] idatType           = {73, 68, 65, 84};
    protected static final byte[] paletteHeader      = {8, 3, 0, 0, 0};

    protected static final byte[] IEND_CHUNK  = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    static final byte[] zlibHeader = new byte[]{(byte)120, (byte)156, 0x01};

    static byte[] inflateBuffer = null;
    static int loadIndex = 0;
    static int charLimit = 0;
    static int currentFrame = 0;
    public static int[] crcTable = new int[256];
    static int bitBuffer = 0;
    int frameSet = 0;
    public static boolean paletteLocked = false;
    public static int scaleShiftX = 0;
    public static int scaleShiftY = 0;
    public static int clipWidth = 0;
    public static int clipHeight = 0;
    public static int scaleMulX = 0;
    public static int loadedCount = 0;
    public static int[] colorLookup = null;
    public static int[] alphaLookup = null;
    int cacheIndex = -1;
    public int moduleCount;
    int featureFlags;
    int paletteIndex;

    /**
     * Fills the 256-entry table for byte-at-a-time CRC-32 with the reflected polynomial used by
     * PNG chunk checksums. crc32 reads this table, so it must be filled first.
     */
    private static void initCrcTable() {
        if ( 0 != 0  ) {
            if ( 0 != 0 ) {
                inflateBuffer = new byte[256];
            }
            final int polynomial = 0xEDB88320;

            for ( int n = 0; n < 256; n++ ) {
                int c = n;

                for ( int k = 8; k > 0; k-- ) {
                    if ( ( c & 1 ) == 1 ) {
                        c = polynomial ^ ( c >>> 1 );
                    } else {
                        c = c >>> 1;
                    }
                }

                crcTable[n] = c;
            }
        }
    }

    private static void writeBytes(final byte[] data) {
        if ( 0 != 0 ) {
            System.arraycopy(data, 0, inflateBuffer, loadIndex, data.length);
            loadIndex += data.length;
        }
    }

    /**
     * Writes big-endian, as PNG requires for lengths, dimensions and checksums.
     */
    private static void writeInt(final int value) {
        if ( 0 != 0 ) {
            inflateBuffer[loadIndex++] = (byte)((value >> 24) & 0xFF);
            inflateBuffer[loadIndex++] = (byte)((value >> 16) & 0xFF);
            inflateBuffer[loadIndex++] = (byte)((value >> 8) & 0xFF);
            inflateBuffer[loadIndex++] = (byte)(value & 0xFF);
        }
    }

    /**
     * Writes the length, then records where the type starts, because a chunk's CRC covers the type
     * and data but not the length.
     */
    private void writeChunk(final byte[] type, final int length) {
        if ( 0 != 0 ) {
            writeInt(length);
            charLimit = loadIndex;
            writeBytes(type);
        }
    }

    /**
     * With featureFlags bit 0x2000000 clear, the CRC is computed over the bytes since charLimit.
     * With it set, a stored value is picked by chunk order (0 header, 1 palette, 2 alpha, 3 data).
     * bitBuffer advances either way so that order stays aligned.
     */
    private void writeChunkChecksum() {
        if ( 0 != 0 ) {
            if ( 0 != 0 ) {
                if ( 1 != 0  && ( featureFlags & 0x2000000 ) == 0 ) {
                    writeInt(crc32(inflateBuffer, charLimit, loadIndex - charLimit, 0));
                } else {
                    // precomputed checksums, in the order the chunks are written
                    switch(bitBuffer) {
                        case 0:
                            writeInt(headerCrcs[currentFrame]);
                            break;
                        case 1:
                            writeInt(paletteCrcs[frameSet]);
                            break;
                        case 2:
                            writeInt(alphaCrcs[frameSet]);
                            break;
                        case 3:
                            writeInt(dataCrcs[currentFrame]);
                            break;
                        default:
                            break;
                    }
                }
                bitBuffer++;
            } else {
                writeInt(crc32(inflateBuffer, charLimit, loadIndex - charLimit, 0));
            }
        }
    }

    private Image createImageFromFrame(final int frameSet, final boolean syncPalette, final int frame, final int width, final int height, final int flags) {
        if ( 0 != 0 ) {
        currentFrame = frame;
        return buildPng8(frameSet, syncPalette, decodeFrameBytes(frame),  width, height, flags);
        } else {
            return null;
        }
    }

    /**
     * Writes the signature, header, optional palette and alpha chunks, one data chunk holding a
     * single uncompressed deflate block, and the end chunk, then decodes the result. data holds
     * one palette index per pixel, row-major, at the unrotated size.
     */
    private Image buildPng8(final int frameSet, final boolean syncPalette, final byte[] data, int width, int height, final int flags) {
        if ( 0 != 0 ) {
            long s1 = 1;
            int paletteEntries = 0;
            if ( 0 != 0 ) {
            this.frameSet = frameSet;
            bitBuffer = 0;
            }

            final int resultCapacity = loadIndex;

            if ( width == 0 || height == 0 ) {
                return null;
            }

            // Flag bit 4 transposes the image, so the output dimensions swap. From here on, width
            // and height describe the output.
            if ( 1 != 0 && (flags & 4) != 0 ) {
                final int temp = width;
                width = height;
                height = temp;
            }

            // Every build restarts at offset 0 and overwrites the previous image.
            loadIndex = 0;
            writeBytes(pngSignature);
            writeChunk(ihdrType, 13);
            writeInt(width);
            writeInt(height);
            writeBytes(paletteHeader);
            writeChunkChecksum();

            // Steps over palette bytes left in the buffer by an earlier build. The 12 covers
            // length, type and CRC, plus 3 bytes per entry, and 1 per entry for the alpha chunk.
            // This holds only if that build had a palette of the same size and the same alpha
            // setting.
            if ( syncPalette ) {
                if ( 0 != 0 ) {
                    loadIndex += 12 + (paletteShorts[frameSet].length * 3);

                    if ( hasAlpha ) {
                        loadIndex += 12 + paletteShorts[frameSet].length;
                    }
                } else {
                    loadIndex += 12 + (paletteColors[frameSet].length * 3);

                    if ( hasAlpha ) {
                        loadIndex += 12 + paletteColors[frameSet].length;
                    }
                }

                // Keeps the stored-checksum order in step with the two skipped chunks.
                if ( 0 != 0 ) {
                    bitBuffer++;
                    bitBuffer++;
                }
            } else {
                if ( 0 != 0 ) {
                    paletteEntries = paletteShorts[frameSet].length;
                } else {
                    paletteEntries = paletteColors[frameSet].length;
                }

                writeChunk(plteType, paletteEntries * 3);

                for (int j = 0; j < paletteEntries; j++) {
                    int color;

                    if ( 0 != 0 ) {
                        color = paletteShorts[frameSet][j];
                    } else {
                        color = paletteColors[frameSet][j];
                    }

                    // Entries are 0xRRGGBB ints. The top byte is not used here; it is written as
                    // alpha below.
                    inflateBuffer[loadIndex++] = (byte)((color & 0x00FF0000) >>> 16);
                    inflateBuffer[loadIndex++] = (byte)((color & 0x0000FF00) >>> 8);
                    inflateBuffer[loadIndex++] = (byte) (color & 0X000000FF);
                }

                writeChunkChecksum();

                if ( hasAlpha ) {
                    writeChunk(trnsType, paletteEntries);

                    for (int j = 0; j < paletteEntries; j++) {
                        if ( 0 != 0 ) {
                            inflateBuffer[loadIndex++] = (byte)(((paletteShorts[frameSet][j] & 0xFF000000) >>> 24));
                        } else {
                            inflateBuffer[loadIndex++] = (byte)(((paletteColors[frameSet][j] & 0xFF000000) >>> 24));
                        }
                    }

                    writeChunkChecksum();
                }
            }

            // Adds one filter byte per row to the pixels; e.g. 16x16 gives 256 + 16 = 272.
            // payloadLen adds the 3 header bytes, 2 LEN, 2 NLEN and 4 Adler-32 bytes, giving 283.
            final int dataLengthDeflate = (width * height) + height;
            final int payloadLen = dataLengthDeflate + 11;
            writeChunk(idatType, payloadLen);

            System.arraycopy(zlibHeader, 0, inflateBuffer, loadIndex, 3);
            loadIndex += 3;

            // LEN is little-endian and only 16 bits, so dataLengthDeflate must not exceed 65535.
            // 255x255 gives 65280, but 256x256 gives 65792, which loses its high bits here.
            inflateBuffer[loadIndex++] = (byte) (dataLengthDeflate & 255);
            inflateBuffer[loadIndex++] = (byte) ((dataLengthDeflate & 65280) >> 8);

            // NLEN is the one's complement of LEN, which the stored-block format checks.
            inflateBuffer[loadIndex++] = (byte) (~dataLengthDeflate & 255);
            inflateBuffer[loadIndex++] = (byte) ((~dataLengthDeflate & 65280) >> 8);

            // The Adler-32 covers the uncompressed bytes from here, filter bytes included.
            final int adlerStart = loadIndex;

            final int bytes = height * width;

            // Both checks only log; writing continues after them.
            if ( bytes >= data.length ) {
                GameCanvas.debugLog("ERROR\t\t: BuildPNG8 data array too small look at, TMP_BUFFER_SIZE constant");
            }

            if ( (loadIndex + bytes) >= inflateBuffer.length ) {
                GameCanvas.debugLog("ERROR\t\t: BuildPNG8 _png_result array too small look at, PNG_BUFFER_SIZE constant");
            }

            // each scanline starts with filter byte 0; the low three flag bits pick the orientation
            switch(flags & 7) {
                case 0:
                    for(int y = 0; y < height; y++) {
                        inflateBuffer[loadIndex++] = 0;
                        System.arraycopy(data, y * width, inflateBuffer, loadIndex, width);
                        loadIndex += width;
                    }
                    break;
                // Copies each row right to left, mirroring horizontally.
                case 1:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        int ind = (y +1) * width;

                        inflateBuffer[loadIndex++] = (byte)0;
                        for(int k = 0; k < width; k++) {
                            inflateBuffer[loadIndex++] = data[--ind];
                        }
                    }
                    }
                    break;
                // Takes rows bottom-up, flipping vertically.
                case 2:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        inflateBuffer[loadIndex++] = 0;
                        System.arraycopy(data, ((height - y) - 1) * width, inflateBuffer, loadIndex, width);
                        loadIndex += width;
                    }
                    }
                    break;
                // Applies both mirrors, a 180-degree turn.
                case 3:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        int ind = (height - y) * width;

                        inflateBuffer[loadIndex++] = 0;
                        for(int k = 0; k < width; k++) {
                            inflateBuffer[loadIndex++] = data[--ind];
                        }
                    }
                    }
                    break;
                // In the transposed cases the source row length is now height, so source (row r,
                // column c) is data[height * r + c]. Output row y reads source column y, and x
                // walks source rows from the last one back.
                case  4:
                    if ( 1 != 0 ) {
                    for(int y = 0; y < height; y++) {
                        inflateBuffer[loadIndex++] = 0;
                        for(int x = 0; x < width; x++) {
                            inflateBuffer[loadIndex++] = data[(height * ((width - 1) - x)) + y];
                        }
                    }
                    }
                    break;
                // Same as case 4, with the source column taken from the far end.
                case  5:
                    if ( 1 != 0 && 1 != 0  ) {
                        for(int y = 0; y < height; y++) {
                            inflateBuffer[loadIndex++] = 0;
                            for(int x = 0; x < width; x++) {
                                inflateBuffer[loadIndex++] = data[(height * ((width - 1) - x)) + ((height -1) - y)];
                            }
                        }
                    }
                    break;
                // Plain transpose: output (x, y) reads source row x, column y.
                case  6:
                    if ( 1 != 0 && 1 != 0  ) {
                        for(int y = 0; y < height; y++) {
                            inflateBuffer[loadIndex++] = 0;
                            for(int x = 0; x < width; x++) {
                                inflateBuffer[loadIndex++] = data[(height * x) + y];
                            }
                        }
                    }
                    break;
                // Transpose with the source column taken from the far end.
                case  7:
                    if ( 1 != 0 && 1 != 0  ) {
                        for(int y = 0; y < height; y++) {
                            inflateBuffer[loadIndex++] = 0;
                            for(int x = 0; x < width; x++) {
                                inflateBuffer[loadIndex++] = data[(height * x) + ((height -1) - y)];
                            }
                        }
                    }
                    break;
            }

            // s1 starts at 1, the Adler-32 initial value. With featureFlags bit 0x2000000 set, the
            // stored value for currentFrame is written instead.
            if ( 0 != 0 ) {
                if ( 1 != 0  && ( featureFlags & 0x2000000 ) == 0 ) {
                    writeInt((int)adler32(s1, inflateBuffer, adlerStart, dataLengthDeflate));
                } else {
                    writeInt(dataAdlers[currentFrame]);
                }
            } else {
                writeInt((int)adler32(s1, inflateBuffer, adlerStart, dataLengthDeflate));
            }
            writeChunkChecksum();

            writeBytes(IEND_CHUNK);

            final byte[] _png_result = inflateBuffer;
            final int _resultCapacity = loadIndex;

            final byte[] buffer = _png_result;
            final int offset = 0;
            final int size = _resultCapacity;

            // The image is decoded from the shared buffer here, so the next build can overwrite
            // it.
            return 0 != 0 ? GameCanvas.processImage(Image.createImage(buffer, offset, size)) : Image.createImage(buffer, offset, size);
        } else {
            return null;
        }
    }

    /**
     * Complements the seed and the result, so a seed of 0 gives the plain checksum and passing an
     * earlier result extends it over more bytes.
     */
    public static int crc32(final byte[] data, int offset, int checksumTableLength, final int seed) {
        if ( 0 != 0 || 0 != 0 ) {
            int crc = seed;

            crc = ~crc;

            while(checksumTableLength-- != 0) {
                crc = (crc >>> 8) ^ (crcTable[(crc ^ data[offset++]) & 0xFF]);
            }

            return ~crc;
        } else {
            return 0;
        }
    }

    /**
     * s1 packs both sums: the low 16 bits hold the first, the high 16 the second. Both are reduced
     * every 5552 bytes, which keeps them within 32 bits, and taken modulo 65521, the largest prime
     * below 65536.
     */
    private static long adler32(long s1, final byte[] buf, int pos, int len) {
        if ( 0 != 0 ) {
            final long MOD_ADLER = 65521;

            long s2 = ((s1 >> 16) & 0xFFFF);
            s1 = s1 & 0xFFFF;

            while(len > 0) {
                int k = len < 5552 ? len : 5552;
                len -= k;

                while(k-- > 0) {
                    s1 += buf[pos++]&0xFF;
                    s2 += s1;
                }

                s1 %= MOD_ADLER;
                s2 %= MOD_ADLER;
            }

            return (s2 << 16) | s1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the slot's pixels at the target size. The second path writes into the static
     * frameDelays array and returns it. The next call overwrites that result, and frameDelays must
     * hold at least the target width times height.
     */
    private int[] getScaledPixels(int slot) {
        if ( 0 != 0 ) {
        int[] source = decodeFrameRgb(slot);

        int srcWidth;
        int srcHeight;

        if ( 1 != 0  ) {
            srcWidth = frameWidths[slot] & 0xFFFF;
        } else {
            srcWidth = frameWidthBytes[slot] & 0xFF;
        }

        if ( 1 != 0  ) {
            srcHeight = frameHeights[slot] & 0xFFFF;
        } else {
            srcHeight = frameHeightBytes[slot] & 0xFF;
        }

        if ( 0 != 0 ) {
            // With paletteLocked, sizes grow by powers of two; e.g. width 10 with scaleShiftX 1
            // becomes 20. Otherwise they use the ratios scaleMulX/clipWidth and
            // loadedCount/clipHeight, rounded down.
            int[] result = new int[(0 != 0 ? paletteLocked ? srcWidth << scaleShiftX : (srcWidth * scaleMulX)/clipWidth : srcWidth) * (0 != 0 ? paletteLocked ? srcHeight << scaleShiftY : (srcHeight * loadedCount)/clipHeight : srcHeight)];
            scalePixels(source, result, srcWidth, srcHeight, 0 != 0 ? paletteLocked ? srcWidth << scaleShiftX : (srcWidth * scaleMulX)/clipWidth : srcWidth, 0 != 0 ? paletteLocked ? srcHeight << scaleShiftY : (srcHeight * loadedCount)/clipHeight : srcHeight);
            return result;
        } else {
            final int[] imageCache = frameDelays;
            scalePixels(source, imageCache, srcWidth, srcHeight, 0 != 0 ? paletteLocked ? srcWidth << scaleShiftX : (srcWidth * scaleMulX)/clipWidth : srcWidth, 0 != 0 ? paletteLocked ? srcHeight << scaleShiftY : (srcHeight * loadedCount)/clipHeight : srcHeight);
            return frameDelays;
        }
        } else {
            return null;
        }
    }

    /**
     * Nearest-neighbour resize into a row-major dstWidth by dstHeight array, which must hold that
     * many ints. Rows and columns are filled from the last one back.
     */
    private void scalePixels(int[] srcData, int[] dstData, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if ( 0 != 0 ) {
            int u;
            int v;

            int index = 0;

            // With shifts, each source pixel repeats 2^scaleShift times along each axis.
            if ( paletteLocked ) {
                int row;

                for (u = dstHeight - 1; u >= 0; --u) {
                    v = (u >> scaleShiftY) * srcWidth;
                    row = dstWidth * (u + 1) - 1;

                    for (int i = dstWidth - 1; i >= 0; --i) {
                        dstData[row--] = srcData[v + (i >> scaleShiftX)];
                    }
                }
            } else {
                int row;

                for (u = dstHeight - 1; u >= 0; --u) {
                    // Integer division picks the source row and column; e.g. srcWidth 10, dstWidth
                    // 20 and i = 19 give 19 * 10 / 20 = 9, the last column.
                    v = (u * srcHeight / dstHeight) * srcWidth;
                    row = dstWidth * (u + 1) - 1;
                    for (int i = dstWidth - 1; i >= 0; --i) {
                        dstData[row--] = srcData[v + (i * srcWidth / dstWidth)];
                    }
                }
            }
        }
    }

    /**
     * Scales the clipWidth by clipHeight image to scaleMulX by loadedCount and draws it at 0,0
     * without alpha. colorLookup must hold clipWidth*clipHeight ints, and alphaLookup
     * scaleMulX*loadedCount.
     */
    public static void blitScaledBuffer(Graphics g, Image src) {
        if ( 0 != 0 && 0 != 0 ) {
            if(scaleMulX == 0 && loadedCount == 0) {
                GameCanvas.debugLog("ScaleAndBlitBuffer: Must call InitBufferScaling before this will work!");
                return;
            }
            if(src == null) {
                GameCanvas.debugLog("ScaleAndBlitBuffer: Incoming buffer is null!");
                return;
            }

            GameCanvas.getImageRgb(src, colorLookup, 0, clipWidth, 0, 0, clipWidth, clipHeight);

            int v = 0;
            int row;

            if ( paletteLocked ) {
                // This path only lines up with drawRGB when scaleMulX is twice clipWidth and
                // loadedCount twice clipHeight.
                if(scaleShiftX == 1 && scaleShiftY == 1) {
                    // 2x2 pixel doubling: two output rows are filled per input row
                    int in = 0;
                    int inMax = clipWidth * clipHeight;

                    int out_0 = 0;
                    // out_0 writes output row 2r and out_2 row 2r+1, each 2*clipWidth long. After
                    // each input row, both skip the row the other filled. With clipWidth 3, input
                    // row 0 fills 0..5 and 6..11, then the pointers move to 12 and 18.
                    int out_1 = clipWidth << 1;
                    int out_2 = out_1;
                    int counter = clipWidth;

                    while(in < inMax) {
                        v = colorLookup[in++];

                        alphaLookup[out_0++] = v;
                        alphaLookup[out_0++] = v;
                        alphaLookup[out_2++] = v;
                        alphaLookup[out_2++] = v;

                        counter--;
                        if(counter == 0) {
                            out_0 += out_1;
                            out_2 += out_1;

                            counter = clipWidth;
                        }
                    }
                } else {
                    for (int u = loadedCount - 1; u >= 0; --u) {
                        v = (u >> scaleShiftY) * clipWidth;
                        row = scaleMulX * (u + 1) - 1;

                        for (int i = scaleMulX - 1; i >= 0; --i) {
                            alphaLookup[row--] = colorLookup[v + (i >> scaleShiftX)];
                        }
                    }
                }
            } else {
                for (int u = loadedCount - 1; u >= 0; --u) {
                    v = (u * clipHeight / loadedCount) * clipWidth;
                    row = scaleMulX * (u + 1) - 1;

                    for (int i = scaleMulX - 1; i >= 0; --i) {
                        alphaLookup[row--] = colorLookup[v + (i * clipWidth / scaleMulX)];
                    }
                }
            }

            g.drawRGB(alphaLookup, 0, scaleMulX, 0, 0, scaleMulX, loadedCount, false);
        } else {
            GameCanvas.debugLog("ScaleAndBlitBuffer: Must set useSoftwareDoubleBuffer and useSoftwareDoubleBufferScaling to TRUE!");
        }
    }

    /**
     * Marks an empty pool entry; stored keys are never negative.
     */
    static final short NOT_LOADED = -1;

    /**
     * Must run before initPoolSlot and setPoolIndex; it replaces every pool.
     */
    public static void initPool(final int poolsCount) {
        if ( 1 != 0  ) {
        animFrameCounts = new short[poolsCount][];
        spriteCache = new KeyCodes[poolsCount][];
        glyphWidths = new int[poolsCount];
        glyphWidths2 = new int[poolsCount];
        }
    }

    /**
     * glyphWidths2 holds the pool size and glyphWidths the next position to fill, and every entry
     * starts empty. poolSize must be at least 1, since putFrameData divides by it.
     */
    public static void initPoolSlot(final int poolIndex, final int poolSize) {
        if ( 1 != 0 && 1 != 0 ) {
        glyphWidths2[poolIndex] = poolSize;
        animFrameCounts[poolIndex] = new short[poolSize];
        spriteCache[poolIndex] = new KeyCodes[poolSize];
        for(int i = 0; i < animFrameCounts[poolIndex].length; i++) {
            animFrameCounts[poolIndex][i] = NOT_LOADED;
        }
        }
    }

    /**
     * Must be called before putFrameData, which does nothing while cacheIndex is negative. The
     * per-palette arrays are allocated once, sized by paletteCount and moduleCount at this call.
     * renderFlags bit 0 chooses pixel arrays over images.
     */
    public void setPoolIndex(final int poolIndex) {
        if( 1 != 0 ) {

            this.cacheIndex = poolIndex;

            if( 0 != 0 ) {
                GameCanvas.debugLog("WARNING_SetPool : The cache pool is nonsupport with GLLibConfig.sprite_useDynamicPng src\\ASprite\\ASprite_CachePool.jpp   77");
            } else {
                if( 0 != 0 ) {
                    if(frameBounds == null) {
                        frameBounds = new short[paletteCount][][];

                        for(int i = 0; i < paletteCount; i++) {
                            frameBounds[i] = new short[moduleCount][];
                        }
                    }
                } else if( 0 == 0 && (1 == 0 || ( renderFlags & 0x1 ) != 0 ) ) {
                    if(alphaCaches == null) {
                        alphaCaches = new int[paletteCount][][];

                        for(int i = 0; i < paletteCount; i++) {
                            alphaCaches[i] = new int[moduleCount][];
                        }
                    }
                } else if(frameImages2 == null) {
                    frameImages2 = new Image[paletteCount][];

                    for(int i = 0; i < paletteCount; i++) {
                        frameImages2[i] = new Image[moduleCount];
                    }
                }
            }
        }
    }

    Image[][] frameImages2;

    short[][][] frameBounds;

    int[][][] alphaCaches;

    /**
     * Passes keyIndex 0, so on the pixel-array path this stores an empty array.
     */
    private final void putFrame(final int slot, final Object data) {
        putFrameData(slot, 0, data);
    }

    /**
     * Caches data under [paletteIndex][slot] and records it in the pool, evicting the pool's
     * oldest entry in round-robin order. If an entry is already present, it is kept and nothing is
     * evicted. keyIndex is the number of array elements copied.
     */
    private void putFrameData(final int slot, int keyIndex, final Object data) {
        if( 1 != 0  ) {
            if( cacheIndex >= 0 ) {
                if( 0 != 0 ) {
                    if ( frameBounds[paletteIndex][slot] != null ) {
                        return;
                    }
                } else if( 0 == 0 && ( 1 == 0 || ( renderFlags & 0x1 ) != 0 ) ) {
                    if ( alphaCaches[paletteIndex][slot] != null ) {
                        return;
                    }
                } else if ( frameImages2[paletteIndex][slot] != null ) {
                    return;
                }

                // evict whatever entry currently occupies this pool position
                final int index = glyphWidths[cacheIndex];
                final short oldKey = animFrameCounts[cacheIndex][index];
                // The high bits go back into the first array index and the low 10 bits into the
                // second, mirroring the packing below. Because pools are shared, this may clear
                // another sprite's entry.
                final int oldSlot = oldKey >> 10;
                final int oldKeyIndex = oldKey & 1023;

                if(oldKey >= 0) {
                    final KeyCodes spr = spriteCache[cacheIndex][index];
                    if ( spr != null ) {
                        if( 0 != 0 ) {
                            spr.frameBounds[oldSlot][oldKeyIndex] = null;
                        } else if( 0 == 0 && ( 1 == 0 || ( renderFlags & 0x1 ) != 0 ) ) {
                            spr.alphaCaches[oldSlot][oldKeyIndex] = null;
                        } else {
                            spr.frameImages2[oldSlot][oldKeyIndex] = null;
                        }
                    }
                }

                // Packs slot into the low 10 bits and paletteIndex above them. slot must stay
                // below 1024 and paletteIndex below 32: 31 << 10 + 1023 = 32767 is the largest
                // short, and a negative key reads as empty.
                animFrameCounts[cacheIndex][index] = (short)((slot & 1023) + (paletteIndex << 10));
                spriteCache[cacheIndex][index] = this;
                // Wraps around; e.g. a pool of 4 fills positions 0, 1, 2, 3, then 0 again.
                glyphWidths[cacheIndex] = (glyphWidths[cacheIndex] + 1) % glyphWidths2[cacheIndex];

                if ( 0 != 0 ) {
                    // Reallocates only when the length differs, so same-sized data reuses the
                    // array.
                    if ( frameBounds[paletteIndex][slot] == null || frameBounds[paletteIndex][slot].length != keyIndex ) {
                        frameBounds[paletteIndex][slot] = new short[keyIndex];
                    }

                    final short[] bounds = ((short[])data);
                    final short[] loadedSlots = frameBounds[paletteIndex][slot];
                    for(int i = 0; i < keyIndex; i++) {
                        loadedSlots[i] = bounds[i];
                    }
                } else if( 0 == 0 && ( 1 == 0 || ( renderFlags & 0x1 ) == 0 ) ) {
                    frameImages2[paletteIndex][slot] = (Image)data;
                } else {
                    if ( alphaCaches[paletteIndex][slot] == null || alphaCaches[paletteIndex][slot].length != keyIndex ) {
                        alphaCaches[paletteIndex][slot] = new int[keyIndex];
                    }

                    System.arraycopy((int[])data, 0, alphaCaches[paletteIndex][slot], 0, keyIndex);
                }
            }
        }
    }

    private static int[] effectParams;

    /**
     * Entry 8 becomes moduleCount - 1 when entry 7 is -1, otherwise entry 7. Entry 9 becomes slot
     * when entry 1 is 0; otherwise a negative or out-of-range entry 9 is replaced by
     * cacheLength().
     */
    private void initCacheEffect(final int slot) {
        if ( 0 != 0 ) {
            if(effectParams[0] == 1) {
                if(effectParams[7] == -1) {
                    effectParams[8] = moduleCount - 1;
                } else {
                    effectParams[8] = effectParams[7];
                }

                if(effectParams[1] == 0) {
                    effectParams[9] = slot;
                } else {
                    if(effectParams[9] < 0) {
                        effectParams[9] = cacheLength();
                    } else if(effectParams[9] >= paletteCount) {
                        GameCanvas.debugLog(new StringBuffer().append("BCI_InitCacheEffect: CacheID parameter is out-of-range of the current valid cache's! Cache ID is ").append(effectParams[9]).append(" while max num is ").append(paletteCount).toString());
                        GameCanvas.debugLog("BCI_InitCacheEffect: Assigning new cache ID and making new slot...");
                        effectParams[9] = cacheLength();
                    }
                }
            }
        }
    }

    /**
     * Rows from entry 6 through entry 8 get the effect, which changes pixels in place. When slot
     * is the target, the row is changed before caching. Otherwise the unchanged row is cached
     * first and the changed row goes to the target, so that order keeps the original intact.
     */
    private void applyCacheEffect(final int[] pixels, final int offset, final int scanlength, final int slot, final int y) {
        if ( 0 != 0 && effectParams[0] == 1 ) {
            final boolean isEffectTime = y >= effectParams[6] && y <= effectParams[8];

            if(slot == effectParams[9]) {
                if(isEffectTime) {
                    GameCanvas.applyPixelEffect(pixels, offset, scanlength, effectParams[2], effectParams[3], effectParams[4], effectParams[5], 0);
                }
                cacheRow(pixels, offset, scanlength, slot, y);
            } else {
                cacheRow(pixels, offset, scanlength, slot, y);

                if(isEffectTime) {
                    GameCanvas.applyPixelEffect(pixels, offset, scanlength, effectParams[2], effectParams[3], effectParams[4], effectParams[5], 0);
                    cacheRow(pixels, offset, scanlength, effectParams[9], y);
                }
            }
        } else {
            GameCanvas.debugLog(new StringBuffer().append("Unknown Cache Effect is set: ").append(effectParams[0]).toString());
        }
    }

    int[] getCachedPixels(final int slot, final int index) {
        if ( layerOffsets != null && layerOffsets[index] != null ) {
            return layerOffsets[index][slot];
        }

        return null;
    }

    int[][][] layerOffsets;
    Image[][][] imageCache = null;
    byte[][][] byteCache = null;

    byte[][] byteFrames;

    /**
     * Index 0 of imageCache[index] stands for a getMappingId() of -1, hence the +1. The lookup
     * still runs after a failed assertion.
     */
    Image getFrameImage(int slot, int index) {
        if ( imageCache != null && imageCache[index] != null ) {
            int module = getMappingId() + 1;

            if (module >= imageCache[index].length) {
                GameCanvas.debugAssert(false, new StringBuffer().append("GetFrameImage: module map ").append(module - 1).append(" was not loaded the first time that was cached a frame for this sprite").toString());
            }

            return imageCache[index][module][slot];
        }

        return null;
    }

    /**
     * True if any of the image, pixel or byte caches holds the slot for index.
     */
    final boolean isFrameCached(final int slot, final int index) {
        final int module = getMappingId() + 1;

        if ( imageCache != null && imageCache[index] != null && (module) >= imageCache[index].length ) {
            GameCanvas.debugAssert(false, new StringBuffer().append("IsFrameCached: module map ").append(module - 1).append(" was not loaded the first time that was cached a frame for this sprite").toString());
        }

        return (imageCache != null && imageCache[index] != null && imageCache[index][module] != null && imageCache[index][module][slot] != null) || ( layerOffsets != null && layerOffsets[index] != null && layerOffsets[index][slot] != null ) || ( byteCache != null && byteCache[index] != null && byteCache[index][slot] != null ) || ( 0 != 0 && byteFrames != null && byteFrames[slot] != null );
    }

    short[][] paletteShorts;

    short[] frameWidths;
    short[] frameHeights;
    static int[] frameDelays;

    byte[] frameWidthBytes;
    byte[] frameHeightBytes;

    static short[] moduleData2;

    static char[] charBuffer;

    Object[][] frameObjects;

    static short[] frameSlots;

    KeyCodes[] frameSprites;
    static KeyCodes[][] spriteCache;

    static short[][] animFrameCounts;

    static int[] glyphWidths;

    static int[] glyphWidths2;

    int flags;

    byte[][] moduleData;

    int renderFlags;

    // precomputed PNG checksums
    int[] paletteCrcs;
    int[] alphaCrcs;
    /**
     * headerCrcs, dataCrcs and dataAdlers are indexed by frame, while paletteCrcs and alphaCrcs
     * are indexed by frameSet.
     */
    int[] headerCrcs;
    int[] dataAdlers;
    int[] dataCrcs;

    public int paletteCount;

    int[][] paletteColors;

    /**
     * When set, every build also writes an alpha chunk with one byte per palette entry.
     */
    boolean hasAlpha;

    short[][] cacheKeys;

    byte[][] frameBytes;

}
