/*
 * Loads a bitmap font from entry 0 of a pack and draws its glyphs, returning each character's
 * horizontal advance. The constructor records where each glyph starts in the raw pack bytes and
 * derives the shift and mask values that renderGlyph and drawOutlined use to unpack 1, 2 or 4-bit
 * pixels. With altMetrics false, drawChar unpacks the glyph into the shared pixelBuffer and blits
 * it through drawSprite; with it true, it goes to drawCached or drawOutlined. The static glyph
 * cache is shared by every instance, and each slot is told apart by a stamp built from paletteId
 * and serialNumber.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    // compile-time switch for the advance table, the alternate space width and the glyph image cache
    private static final boolean altMetrics = false;
    private byte advanceTable[];
    private String charSet;
    private boolean loaded;
    /**
     * Mask for one stored pixel value, e.g. 3 when bpp is 2.
     */
    private int bitMask;
    /**
     * log2 of bpp for 1, 2 and 4 (bpp >> 1 gives 0, 1, 2), turning a pixel's slot in its byte into
     * a bit offset.
     */
    private int colShift;
    /**
     * log2 of pixels per byte; rowMask picks a pixel's slot within its byte.
     */
    private int rowShift;
    private int rowMask;
    private byte charWidths[];
    /**
     * Index into glyphBits of each glyph's first byte, parallel to charSet.
     */
    private int glyphOffsets[];
    /**
     * The whole pack entry, so the offsets above index it directly.
     */
    private byte glyphBits[];
    public byte spaceWidthAlt;
    public int spaceWidth;
    public int cellWidth;
    public boolean shadowEnabled;
    public int colorMain;
    public int colorShadow;
    private int paletteId;
    /**
     * Sized in the constructor for the widest glyph, and reused by every draw of this instance.
     */
    private int pixelBuffer[];
    /**
     * Slot count shared by all fonts; cacheKeys holds one character per slot and cacheStamps the
     * matching stamp.
     */
    public static int cacheSize = 0;
    public static int cacheCursor;
    public static Image glyphCache[];
    public static String cacheKeys;
    public static int cacheStamps[];
    /**
     * 1-based creation order, which keeps equal characters from different fonts apart in the
     * cache.
     */
    public int serialNumber;
    private static int instanceCount = 0;

    public BitmapFont()
    {
        loaded = false;
        spaceWidthAlt = 0;
        instanceCount++;
        serialNumber = instanceCount;
    }

    // Entry 0 of the pack: bits per pixel (1, 2 or 4), cellWidth (rows), spaceWidth, a 2-byte glyph
    // count n, n charSet bytes, n charWidths bytes, then each glyph's pixels row-major, low bits
    // first, from a byte boundary; the glyphs are read in place.
    public BitmapFont(String name)
    {
        this();
        GameCanvas.openPack(name);
        byte data[] = GameCanvas.readPackData(0);
        int bpp = data[0];
        cellWidth = data[1];
        spaceWidth = data[2];
        int n = GameCanvas.readShort(data, 3);
        charSet = new String(data, 5, n);
        charWidths = new byte[n];
        System.arraycopy(data, 5 + n, charWidths, 0, n);
        // Glyphs are decoded in place from the pack bytes.
        glyphBits = data;
        glyphOffsets = new int[n];
        int widest = 0;
        // Each glyph starts on a byte boundary: width 5, cellWidth 8 and bpp 2 give 80 bits, (80 +
        // 7) >> 3 = 10 bytes to the next glyph.
        for(int i = 0, k = 5 + 2 * n; i < n; k += (charWidths[i] * cellWidth * bpp + 7) >> 3, i++)
        {
            glyphOffsets[i] = k;
            widest = Math.max(widest, charWidths[i]);
        }
        bitMask = (1 << bpp) - 1;
        colShift = bpp >> 1;
        rowShift = 3 - colShift;
        rowMask = (1 << rowShift) - 1;
        pixelBuffer = new int[widest * cellWidth];
        // Opaque white; no shadow is drawn until setColorShadow is called.
        colorMain = 0xffffffff;
        loaded = true;
    }

    public void setColorMain(int i)
    {
        colorMain = 0xff000000 | i;
    }

    public void setColorShadow(int i)
    {
        shadowEnabled = true;
        colorShadow = 0xff000000 | i;
    }

    public int drawChar(Graphics gfx, char ch, int x, int y)
    {
        // Spaces advance the pen without drawing, and altSkipChar neither draws nor advances.
        if(ch == ' ')
            return !altMetrics ? spaceWidth : spaceWidthAlt;
        if(ch == KeyCodes.altSkipChar)
            return 0;
        // The cache is used only when it has slots and a palette id of zero or more is set.
        if(altMetrics && cacheSize > 0 && paletteId >= 0)
            return drawCached(gfx, ch, x, y);
        char ch2 = ch;
        int x2 = x;
        int y2 = y;
        Object obj = gfx;
        return !altMetrics ? drawSprite(((Graphics) (obj)), ch2, x2, y2) : drawOutlined(((Graphics) (obj)), ch2, x2, y2);
    }

    public void setPaletteId(int i)
    {
        paletteId = i;
    }

    private int drawCached(Graphics gfx, char ch, int x, int y)
    {
        if(!loaded)
            return 0;
        int i = glyphIndex(ch);
        if(i == -1)
            return 0;
        int advance = charWidths[i];
        int j = cacheKeys.indexOf(ch);
        // Stamp with paletteId in the low 8 bits and serialNumber above, e.g. palette 3 of font 2
        // gives 0x203.
        int k = paletteId | serialNumber << 8;
        // The first match has another stamp, so scan on for a later slot holding the same
        // character with this stamp; flag stays true if none does.
        if(j >= 0 && cacheStamps[j] != k)
        {
            boolean flag = true;
            while(j >= 0 && j < cacheSize)
            {
                j = cacheKeys.indexOf(ch, j);
                if(j < 0)
                    continue;
                if(cacheStamps[j] == k)
                {
                    flag = false;
                    break;
                }
                j++;
            }

            if(flag)
                j = -1;
        }
        if(j < 0)
        {
            // not cached: overwrite the next slot in round-robin order
            cacheCursor = (cacheCursor + 1) % cacheSize;
            StringBuffer buf = new StringBuffer(cacheKeys);
            buf.setCharAt(cacheCursor, ch);
            cacheKeys = buf.toString();
            cacheStamps[cacheCursor] = k;
            renderGlyph(i, pixelBuffer);
            try
            {
                glyphCache[cacheCursor] = !altMetrics ? Image.createRGBImage(pixelBuffer, advance, cellWidth, true) : Image.createRGBImage(pixelBuffer, advance, cellWidth, true);
            }
            catch(Exception ex) { }
            gfx.drawImage(glyphCache[cacheCursor], x, y, 0);
        } else
        // cache hit: draw cached image directly
            gfx.drawImage(glyphCache[j], x, y, 0);
        return !altMetrics ? advance : advanceTable[i];
    }

    private int drawSprite(Graphics gfx, char ch, int x, int y)
    {
        if(!loaded)
            return 0;
        int i = glyphIndex(ch);
        if(i == -1)
            return 0;
        // The glyph is unpacked with the current colors at every draw.
        renderGlyph(i, pixelBuffer);
        int k = charWidths[i];
        // blit the glyph's pixels
        GameCanvas.drawRgb(gfx, pixelBuffer, 0, k, x, y, k, cellWidth, true, true, 0, -1, true);
        return !altMetrics ? k : advanceTable[i];
    }

    private int drawOutlined(Graphics gfx, char ch, int x, int y)
    {
        if(!loaded)
            return 0;
        int i = glyphIndex(ch);
        if(i == -1)
            return 0;
        int advance = charWidths[i];
        int pixelCount = cellWidth * advance;
        int j = 0;
        int x2 = x;
        // The caller's color is saved here and restored once all pixels are plotted.
        int l = gfx.getColor();
        gfx.setColor(colorMain);
        j = 0;
        while(j < pixelCount) 
        {
            // With bpp 2, pixel 6 sits in byte 6 >> 2 = 1 at bit shift (6 & 3) << 1 = 4.
            int bitIndex = j >> rowShift;
            int bitShift = (j & rowMask) << colShift;
            // stored value 1 is the main color, higher values the shadow color
            int pixel = (glyphBits[glyphOffsets[i] + bitIndex] >> bitShift) & bitMask;
            // After the decrement, stored 0 becomes -1 and is left blank.
            pixel--;
            if(pixel == 0)
                gfx.drawLine(x, y, x, y);
            else
            if(shadowEnabled && pixel > 0)
            {
                gfx.setColor(colorShadow);
                gfx.drawLine(x, y, x, y);
                gfx.setColor(colorMain);
            }
            x++;
            // Pixels are stored row-major, so after advance pixels the pen returns to the left
            // edge one row down.
            if(x - x2 >= advance)
            {
                x = x2;
                y++;
            }
            j++;
        }
        gfx.setColor(l);
        return !altMetrics ? advance : advanceTable[i];
    }

    /**
     * Same advance as drawChar gives, without drawing; characters not in the font give 0.
     */
    public int charAdvance(char ch)
    {
        if(ch == ' ')
            return !altMetrics ? spaceWidth : spaceWidthAlt;
        if(ch == KeyCodes.altSkipChar)
            return 0;
        int i = glyphIndex(ch);
        if(i == -1)
            return 0;
        return !altMetrics ? charWidths[i] : advanceTable[i];
    }

    private int glyphIndex(char ch)
    {
        // Returns -1 for characters not in the font, and the first match if one appears twice.
        return charSet.indexOf(ch);
    }

    private void renderGlyph(int i, int buf[])
    {
        int pixelCount = cellWidth * charWidths[i];
        int j = 0;
        int pixel = 0;
        if(buf == null)
            buf = new int[pixelCount];
        int j2 = pixelCount;
        // Walks the pixels from last to first; blank pixels are written as 0, so no earlier
        // glyph's pixels survive in the buffer.
        for(j = j2; --j >= 0;)
        {
            int bitIndex = j >> rowShift;
            int bitShift = (j & rowMask) << colShift;
            // stored value 1 is the main color, higher values the shadow color
            pixel = (glyphBits[glyphOffsets[i] + bitIndex] >> bitShift) & bitMask;
            pixel--;
            if(pixel == 0)
                buf[j] = 0xf000000 | colorMain;
            else
            if(shadowEnabled && pixel > 0)
                buf[j] = 0xf000000 | colorShadow;
            else
                buf[j] = 0;
        }

    }

}
