import javax.microedition.lcdui.Image;

public class KeyCodes {

    protected static final byte[] ihdrType = new byte[]{'I', 'H', 'D', 'R'};
    protected static final byte[] idatType = new byte[]{'I', 'D', 'A', 'T'};
    static byte[] inflateBuffer;

    public int moduleCount;
    byte[] cachedModuleData;
    byte[][] moduleData;
    int featureFlags;
    byte[] cachedRaw;
    public int paletteCount;
    int paletteSize;
    boolean hasAlpha;
    boolean hasSemiTransparency;
    Image[][][] frameImages;
    int[][][] alphaCaches;
    Image[][] frameImages2;
    static int cachedCount;
    static int cachedBytes;
    byte blockCount;
    byte[][] chunkData;
    int[] chunkWidths;

                private int readImageData(int ptr, byte[] data, int scale, int bytesNeeded) {
                    boolean keepModule = false;
                    short imageWidth;
                    short imageHeight;

                // keepModule is always false here, so the body only runs when flag 536870912 is
                // set. Otherwise nothing is read and ptr is returned unchanged.
                if (keepModule || (this.featureFlags & 536870912) != 0) {
                    if ((this.featureFlags & 1073741824) != 0) {
                        // With flag 1073741824 the data holds a block count, and each block has
                        // its own palette width. Without it there is exactly one block, and the
                        // width goes into paletteSize.
                        this.blockCount = data[ptr++];
                        moduleData = new byte[blockCount][];
                        chunkData = new byte[blockCount][];
                        chunkWidths = new int[blockCount];
                    }
                    else {
                        blockCount = 1;
                    }
                    for (int c = 0; c < blockCount; c++) {
                        if ((this.featureFlags & 1073741824) != 0) {
                            // width and height, read but not used
                            imageWidth = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                            imageHeight = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                        }
                        int blocksize = 0;
                        if ((this.featureFlags & 128) != 0) {
                            // The four-byte size is little-endian, low byte first, so bytes 10 27
                            // 00 00 (hex) give 10000.
                            blocksize = (data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8) + ((data[ptr++] & 0xff) << 16)
                                    + ((data[ptr++] & 0xff) << 24);
                        } else {
                            // Without flag 128 the size is two little-endian bytes cast to short,
                            // so sizes of 32768 and up read as negative. Those are reported and
                            // need the four-byte form.
                            blocksize = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                            if (blocksize < 0) {
                                GameCanvas.a(false, "LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
                            }
                        }

                        if (0 != 0) {
                            GameCanvas.c("png size = " + blocksize);
                        }
                        int imageStart = 0;

                        if (keepModule) {
                            if (true) {
                                moduleData = new byte[1][];
                                moduleData[0] = data;
                            }
                            else
                            {
                                cachedModuleData = data;
                            }
                            imageStart = ptr;
                            ptr += blocksize;
                        }
                        else if (true) {
                            moduleData = new byte[1][];
                            moduleData[0] = new byte[blocksize];
                            // This copies the image bytes out so moduleData owns them. imageStart
                            // stays 0, so the palette offsets below count from the start of this
                            // copy.
                            System.arraycopy(data, ptr, moduleData[0], 0, blocksize);
                            ptr += blocksize;
                        }
                        else if ((this.featureFlags & 1073741824) != 0) {
                            moduleData[c] = new byte[blocksize];
                            System.arraycopy(data, ptr, moduleData[c], 0, blocksize);
                            ptr += blocksize;
                        }
                        else {
                            cachedModuleData = new byte[blocksize];
                            System.arraycopy(data, ptr, cachedModuleData, 0, blocksize);
                            ptr += blocksize;
                        }

                        // first palette is used as the "cached" palette 
                        // after this one, new palette may be loaded

                        this.paletteCount = ((int)data[ptr++] & 0xff);
                        if (0 != 0) {
                            GameCanvas.c("_palettes = " + this.paletteCount);
                        }
                        // Counts above 68 are reported as exceeding MAX_SPRITE_PALETTES.
                        if ((int)this.paletteCount > 68) {
                            GameCanvas.a(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
                        }

                        int colorsBytes;
                        int alphaBytes;
                        int paletteBlockSize;

                        if ((this.featureFlags & 1073741824) != 0) {
                            // As with paletteSize, a stored width of 0 means 256.
                            chunkWidths[c] = ((int)data[ptr++] & 0xff);
                            if (chunkWidths[c] == 0) {
                                chunkWidths[c] = 256;
                            }
                            if (0 != 0) {
                                GameCanvas.c("colors = " + this.paletteSize);
                            }

                            colorsBytes = chunkWidths[c] * 3 + 4;
                            alphaBytes = chunkWidths[c] + 4;
                            paletteBlockSize = colorsBytes + alphaBytes;

                            if (0 != 0) {
                                GameCanvas.c("pal_size = " + paletteBlockSize);
                            }
                            chunkData[c] = new byte[this.paletteCount * paletteBlockSize];

                            System.arraycopy(moduleData[c], 41 + imageStart, chunkData[c], 0, colorsBytes);
                            System.arraycopy(moduleData[c], 41 + colorsBytes + 8 + imageStart, chunkData[c], colorsBytes, alphaBytes);
                            // first palette is taken from the PNG, the rest follow in the data

                            System.arraycopy(data, ptr, chunkData[c], paletteBlockSize, (this.paletteCount-1) * paletteBlockSize);

                            ptr += ((this.paletteCount-1) * paletteBlockSize);
                        }
                        else {
                            this.paletteSize = ((int)data[ptr++] & 0xff);
                            // A stored count of 0 stands for 256, since one unsigned byte cannot
                            // hold 256; 256 colors give a paletteBlockSize of 1032.
                            if (this.paletteSize == 0) {
                                this.paletteSize = 256;
                            }
                            if (0 != 0) {
                                GameCanvas.c("colors = " + this.paletteSize);
                            }

                            // Each entry takes 3 color bytes and 1 alpha byte, and each run
                            // carries 4 extra bytes. For 16 colors, colorsBytes is 52, alphaBytes
                            // 20 and paletteBlockSize 72; with 3 palettes cachedRaw is 216 bytes,
                            // and 144 of them come from data.
                            colorsBytes = this.paletteSize * 3 + 4;
                            alphaBytes = this.paletteSize + 4;
                            paletteBlockSize = colorsBytes + alphaBytes;

                            if (0 != 0) {
                                GameCanvas.c("pal_size = " + paletteBlockSize);
                            }
                            // cachedRaw holds paletteCount blocks of paletteBlockSize bytes each,
                            // and every block is its color bytes followed by its alpha bytes.
                            // Block 0 is cut out of the module's image bytes; blocks 1 and later
                            // are copied straight from data.
                            this.cachedRaw = new byte[this.paletteCount * paletteBlockSize];
                            if (true) {
                                // The first palette is read at fixed offsets inside the stored
                                // image bytes, with colors at 41 and alpha 8 bytes past the end of
                                // the color run. Every module's bytes must follow that same
                                // layout.
                                System.arraycopy(moduleData[0], 41 + imageStart, this.cachedRaw, 0, colorsBytes);
                                System.arraycopy(moduleData[0], 41 + colorsBytes + 8 + imageStart, this.cachedRaw, colorsBytes, alphaBytes);
                            }
                            else
                            {
                                System.arraycopy(cachedModuleData, 41 + imageStart, this.cachedRaw, 0, colorsBytes);
                                System.arraycopy(cachedModuleData, 41 + colorsBytes + 8 + imageStart, this.cachedRaw, colorsBytes, alphaBytes);
                            }
                            // first palette is taken from the PNG, the rest follow in the data
                            System.arraycopy(data, ptr, this.cachedRaw, paletteBlockSize, (this.paletteCount-1) * paletteBlockSize);

                            // This moves past the extra palettes only. paletteCount is read as
                            // 0..255, and a count of 0 makes this length negative, so the
                            // System.arraycopy just above throws.
                            ptr += ((this.paletteCount-1) * paletteBlockSize);
                            // scan the alpha values of every palette for transparency
                            int offint = colorsBytes;
                            for (int pl = 0; pl < this.paletteCount; pl++) {
                                for (int clrs = 0; clrs < this.paletteSize; clrs++) {
                                    int alphac = (int)this.cachedRaw[offint] & 0xff;
                                    // Any entry below 255 marks the sprite as having alpha, and
                                    // only values strictly between 0 and 255 also mark
                                    // semi-transparency. This loop sets the flags but never clears
                                    // them, so they cover every palette, not just the first.
                                    if (alphac != 255) {
                                        this.hasAlpha = true;
                                        if (alphac != 0) {
                                            this.hasSemiTransparency = true;
                                        }
                                    }
                                    offint++;
                                }
                                // Steps from the end of one palette's alpha run to the start of
                                // the next one's, skipping 4 trailing alpha bytes plus the next
                                // palette's color bytes. With 16 colors each block is 72 bytes, so
                                // palette 0's alpha sits at 52..67, and 68 + 4 + 52 = 124 is where
                                // palette 1's alpha starts (72 + 52).
                                offint += (4 + colorsBytes);
                            }
                        }

                        if (0 != 0) {
                            GameCanvas.c("...read pal data");
                        }

                        if (0 != 0) {
                            if (0 == 0 && (1 != 0 || 1 != 0)) {
                                this.frameImages = new Image[this.paletteCount][][];
                            }
                            else {
                                this.frameImages2 = new Image[this.paletteCount][];
                            }
                            for (int pN = 0; pN < this.paletteCount; pN++) {
                                if ((scale & 1 << pN) != 0) {
                                    if (true) {
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes), moduleData[0], 41 + imageStart, colorsBytes);
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes) + colorsBytes, moduleData[0], 41 + colorsBytes + 8 + imageStart, alphaBytes);
                                    }
                                    else
                                    {
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes), cachedModuleData, 41 + imageStart, colorsBytes);
                                        System.arraycopy(this.cachedRaw, pN * (colorsBytes + alphaBytes) + colorsBytes, cachedModuleData, 41 + colorsBytes + 8 + imageStart, alphaBytes);
                                    }
                                    if (0 == 0 && (1 != 0 || 1 != 0)) {
                                        this.frameImages[pN] = new Image[1][1];
                                        if (true) {
                                            this.frameImages[pN][0][0] = 0 != 0
                                                    ? GameCanvas.a(Image.createImage(moduleData[0], imageStart, blocksize))
                                                    : Image.createImage(moduleData[0], imageStart, blocksize);
                                        }
                                        else {
                                            this.frameImages[pN][0][0] = 0 != 0
                                                    ? GameCanvas.a(Image.createImage(this.cachedModuleData, imageStart, blocksize))
                                                    : Image.createImage(this.cachedModuleData, imageStart, blocksize);
                                        }
                                        if (0 != 0) {
                                            KeyCodes.cachedCount++;
                                            KeyCodes.cachedBytes = KeyCodes.cachedBytes + (this.frameImages[pN][0][0].getWidth() * this.frameImages[pN][0][0].getHeight());
                                        }
                                    }
                                    else {
                                        this.frameImages2[pN] = new Image[1];
                                        if (true) {
                                            this.frameImages2[pN][0] = 0 != 0
                                                    ? GameCanvas.a(Image.createImage(moduleData[0], imageStart, blocksize))
                                                    : Image.createImage(moduleData[0], imageStart, blocksize);
                                        }
                                        else {
                                            this.frameImages2[pN][0] = 0 != 0
                                                    ? GameCanvas.a(Image.createImage(this.cachedModuleData, imageStart, blocksize))
                                                    : Image.createImage(this.cachedModuleData, imageStart, blocksize);
                                        }
                                        if (0 != 0) {
                                            KeyCodes.cachedCount++;
                                            KeyCodes.cachedBytes = KeyCodes.cachedBytes + (this.frameImages2[pN][0].getWidth() * this.frameImages2[pN][0].getHeight());
                                        }
                                    }
                                }
                            }
                            this.cachedRaw = null;
                            if (true) {
                                moduleData[0] = null;
                                moduleData = (byte[][])null;
                            }
                            else
                            cachedModuleData = null;
                        }
                    }
                }
                return ptr;
            }
            
                /**
                 * Reads one pixel array per module for each palette into alphaCaches and returns
                 * the position just past them. moduleCount must already be set, since it decides
                 * how many arrays are read per palette.
                 */
                private int loadRawPixels(int ptr, byte[] data) {
                    if ((this.featureFlags & 536870912) != 0) {
                        GameCanvas.a(false, "LoadData_useRAW: loading RAW Image data for sprite, SINGLE IMAGE not supported currently!");
                    }
                    
                    // This is a two-byte little-endian format code. The three accepted codes are
                    // the ones the log lines label 8888, 0888 and 4444.
                    short pixelFormat = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                    // read but not used
                    short reserved = (short) ((data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8));
                    if (0 != 0) {
                        GameCanvas.c("LoadData_useRaw: Loading RAW Module Images");
                    }
                    // paletteCount here is the number of image sets. It comes from the data only
                    // with flag 1073741824; otherwise there is one.
                    if ((this.featureFlags & 1073741824) != 0) {
                        this.paletteCount = data[ptr++];
                        if (0 != 0) {
                            GameCanvas.c("LoadData_useRaw: Loading RAW Module Images with " + this.paletteCount + " images (aka palettes)");
                        }
                    }
                    else {
                        this.paletteCount = 1;
                    }
                    // An existing alphaCaches and existing per-palette arrays are reused, not
                    // reallocated, so their lengths come from the first call that made them.
                    if (this.alphaCaches == null) {
                        this.alphaCaches = new int[this.paletteCount][][];
                    }
                    
                    // Transparency flags are set afresh for each format. For 0888 and 4444 they
                    // start at false and are raised only by the pixels themselves.
                    if (pixelFormat == -30584) {
                        this.hasAlpha = true;
                        this.hasSemiTransparency = true;
                        if (0 != 0) {
                            GameCanvas.c("LoadData_useRaw: Pixel Format is 8888");
                        }
                    }
                    else if (pixelFormat == -30712) {
                        this.hasAlpha = false;
                        this.hasSemiTransparency = false;
                        if (0 != 0) {
                            GameCanvas.c("LoadData_useRaw: Pixel Format is 0888");
                        }
                    }
                    else if (pixelFormat == 17476) {
                        this.hasAlpha = false;
                        this.hasSemiTransparency = false;
                        if (0 != 0) {
                            GameCanvas.c("LoadData_useRaw: Pixel Format is 4444");
                        }
                    }
                    for (int p = 0; p < this.paletteCount; p++) {
                        if (this.alphaCaches[p] == null) {
                            this.alphaCaches[p] = new int[this.moduleCount][];
                        }
                        for (int m = 0; m < this.moduleCount; m++) {
                            // dataLen is a byte count, not a pixel count; each branch divides it
                            // by that format's bytes per pixel.
                            int dataLen = (data[ptr++] & 0xff) + ((data[ptr++] & 0xff) << 8) + ((data[ptr++] & 0xff) << 16)
                                    + ((data[ptr++] & 0xff) << 24);
                            int[] pixels = new int[dataLen];
                            if (pixelFormat == -30584) {
                                // Four bytes per pixel, with the first byte going into the alpha
                                // bits, so 00 FF 00 00 gives 0x00FF0000.
                                dataLen = dataLen>>2;
                                for (int i = 0; i < dataLen; i++) {
                                    pixels[i] = ((data[ptr++] & 0xff) << 24) + ((data[ptr++] & 0xff) << 16) + ((data[ptr++] & 0xff) << 8)
                                            + (data[ptr++] & 0xff);
                                    // The check ignores alpha, so a magenta pixel is keyed
                                    // whatever alpha it carried. hasAlpha is already true for this
                                    // format.
                                    if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                                        pixels[i] = 0xFF00FF; // magenta color key becomes fully transparent
                                    }
                                }
                            }
                            else if (pixelFormat == -30712) {
                                dataLen = dataLen/3;
                                for (int i = 0; i < dataLen; i++) {
                                    // Three bytes per pixel as R, G, B. Alpha is forced to 0xFF,
                                    // so only the magenta key can make a pixel transparent.
                                    pixels[i] = ((data[ptr++] & 0xff) << 16) + ((data[ptr++] & 0xff) << 8) + (data[ptr++] & 0xff) | 0xFF000000;
                                    if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                                        pixels[i] = 0xFF00FF; // magenta color key becomes fully transparent
                                        this.hasAlpha = true;
                                    }
                                }
                            }
                            else if (pixelFormat == 17476) {
                                dataLen = dataLen>>1;
                                for (int i = 0; i < dataLen; i++) {
                                    // Each nibble is repeated to fill a byte, so 0 stays 0x00 and
                                    // F becomes 0xFF; byte F3 gives a = 0xFF and r = 0x33. The
                                    // first byte holds alpha and red, the second green and blue.
                                    int a = data[ptr]&0xF0 | (data[ptr]>>4)&0xF; int r = (data[ptr]&0xF)<<4 | data[ptr]&0xF;
                                    int g = data[ptr+1]&0xF0 | (data[ptr+1]>>4)&0xF; int b = (data[ptr+1]&0xF)<<4 | data[ptr+1]&0xF;
                                    ptr+=2;
                                    pixels[i] = (a<<24) | (r<<16) | (g<<8) | b;
                                    if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                                        pixels[i] = 0xFF00FF; // magenta color key becomes fully transparent
                                        this.hasAlpha = true;
                                    }
                                    // Alpha below 255 marks alpha, and only values between 0 and
                                    // 255 mark semi-transparency.
                                    if (a != 255) {
                                        this.hasAlpha = true;
                                        if (a != 0) {
                                            this.hasSemiTransparency = true;
                                        }
                                    }
                                }
                            }
                            else {
                                GameCanvas.c("LoadData_useRaw: Unknown Pixel Format: 0x" + Integer.toHexString(pixelFormat));
                            }
                            this.alphaCaches[p][m] = pixels;
                        }
                    }
                    return ptr;
                }

}
