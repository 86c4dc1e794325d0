import javax.microedition.lcdui.Graphics;

public class KeyCodes {
    protected static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] ihdrType = {73, 72, 68, 82};
    protected static final byte[] plteType = {80, 76, 84, 69};
    protected static final byte[] trnsType = {116, 82, 78, 83};
    protected static final byte[] idatType = {73, 68, 65, 84};
    protected static final byte[] rgbaHeader = {8, 6, 0, 0, 0};
    static final byte[] zlibHeader = {120, -100, 1};
    static byte[] inflateBuffer;
    static int charLimit;
    static int currentFrame;
    int cacheIndex = -1;
    static int[] tempInts;
    private BitmapFont bitmapFont;
    private boolean cacheEnabled = false;
    static int savedPalette;
    public static int maxLineWidth;
    public static int instanceCount;
    public static int auxP;
    public static int anchorX;
    private boolean hasAlphaModules = false;
    int scratchValue;
    private int extraLineGap = 0;
    private int baseAdvance;
    boolean underlineOn = false;
    boolean italicOn = false;
    byte[] charMap = defaultCharMap;
    int charMapBuckets;
    private int alphaScale = -1;
    private int[] glyphBounds = new int[4];
    static int lineStart;
    static int endIndex;
    static int lineIndent;
    static char[] charBuffer;
    int[] bitmapPalette;
    short[][] moduleXs;
    short[][] altPaletteIndexed;
    short[][] moduleAuxY;
    static int[] frameHandles;
    public int moduleCount;
    short[] frameWidths;
    byte[] frameWidthBytes;
    byte[] outlineBoundsArray;
    byte[] charMapBytes;
    short[] charMapShorts;
    int featureFlags;
    short[][] paletteShorts;
    int[][] paletteColors; // [palette_index][color_index]
    byte[] cachedRaw;
    public int paletteCount;
    int paletteSize;
    int paletteIndex;
    boolean hasAlpha;
    boolean hasSemiTransparency;
    int[][][] alphaCaches;
    static char altSkipChar;
    private static boolean skipCharEnabled;
    private static char skipChar;
    
    public void drawString(final Graphics g, final String s, final int n, final int n2, final int n3) {
        this.drawStringKeepPalette(g, s, n, n2, n3, true);
    }
    
    public void drawStringKeepPalette(final Graphics g, final String s, final int n, final int n2, final int n3, final boolean b) {
        this.drawStringCore(g, s, null, n, n2, n3, b, true);
    }
    
    void drawStringCore(final Graphics graphics, final String s, final char[] array, int n, final int n2, final int n3, final boolean b, final boolean b2) {
        GameCanvas.traceEnter("DrawString");
        if (s == null && array == null) {
            return;
        }
        int b3;
        if (true) {
            if (false && this.alphaScale >= 0) {
                b3 = n2 + (this.baseAdvance * this.alphaScale >> 8);
            }
            else {
                b3 = n2 + this.baseAdvance;
                if (false && this.hasAlphaModules) {
                    n -= this.getModuleWidth(0, 0);
                }
            }
        }
        else {
            if (true && (!false || !true)) {
                GameCanvas.debugAssert(false, "DrawString. Configuration flags sprite_useOperationRecord and sprite_useOperationRect must be enabled when using sprite_fontUseOneFramePerLetter");
            }
            if (false) {
                b3 = n2 - this.outlineBoundsArray[2];
            }
            else {
                b3 = n2 - this.getModuleHeight(0);
            }
        }
        final boolean b4 = s != null;
        if (b2) {
            this.measureText(s, array);
        }
        if ((n3 & 0x2B) != 0x0) {
            if (!b2) {
                this.measureText(s, array);
            }
            if ((false && true && this.hasAlphaModules) || (true && true && this.extraLineGap != 0)) {
                if ((n3 & 0x8) != 0x0) {
                    n -= KeyCodes.auxP;
                    b3 += KeyCodes.anchorX;
                }
                else if ((n3 & 0x1) != 0x0) {
                    n -= KeyCodes.auxP >> 1;
                    b3 += KeyCodes.anchorX >> 1;
                }
                if ((n3 & 0x20) != 0x0) {
                    n -= KeyCodes.maxLineWidth - KeyCodes.auxP;
                    b3 -= KeyCodes.instanceCount - Math.abs(KeyCodes.anchorX);
                }
                else if ((n3 & 0x2) != 0x0) {
                    n -= KeyCodes.maxLineWidth - KeyCodes.auxP >> 1;
                    b3 -= KeyCodes.instanceCount - Math.abs(KeyCodes.anchorX) >> 1;
                }
            }
            else {
                if ((n3 & 0x8) != 0x0) {
                    n -= KeyCodes.maxLineWidth;
                }
                else if ((n3 & 0x1) != 0x0) {
                    n -= KeyCodes.maxLineWidth >> 1;
                }
                if ((n3 & 0x20) != 0x0) {
                    b3 -= KeyCodes.instanceCount;
                }
                else if ((n3 & 0x2) != 0x0) {
                    b3 -= KeyCodes.instanceCount >> 1;
                }
            }
        }
        // n is the x of the line start, n4/n5 the pen position, n6 the y of the line start
        int n4 = n;
        int n5 = b3;
        int n6 = n5;
        if (b) {
            KeyCodes.savedPalette = this.paletteIndex;
        }
        final int start = KeyCodes.lineStart >= 0 ? KeyCodes.lineStart : 0;
        int length;
        if (b4) {
            length = KeyCodes.endIndex >= 0 ? KeyCodes.endIndex : s.length();
        }
        else {
            length = KeyCodes.endIndex >= 0 ? KeyCodes.endIndex : array.length;
        }
        if (KeyCodes.lineIndent >= 0 && length > KeyCodes.lineIndent) {
            length = KeyCodes.lineIndent;
        }
        for (int i = start; i < length; ++i) {
            final char char1 = b4 ? s.charAt(i) : array[i];
            if (true && char1 == '\\') {
                // escape: "\_" toggles underline, "\^" toggles double drawing, a digit selects a palette
                ++i;
                if (true) {
                    final char char2 = b4 ? s.charAt(i) : array[i];
                    if (char2 == '_') {
                        if (true) {
                            this.underlineOn = !this.underlineOn;
                        }
                    }
                    else if (char2 == '^') {
                        if (true) {
                            this.italicOn = !this.italicOn;
                        }
                    }
                    else {
                        this.setPalette((char2 & 0xFF) - 48);
                    }
                }
            }
            else if ((true || !this.cacheEnabled || char1 != KeyCodes.altSkipChar) && (true || char1 != KeyCodes.altSkipChar)) {
                int frame;
                if (char1 > ' ') {
                    if (true && KeyCodes.skipCharEnabled && char1 == KeyCodes.skipChar) {
                        continue;
                    }
                    if (true) {
                        frame = this.mapChar(char1);
                    }
                    else {
                        if (false && this.charMap == null) {
                            GameCanvas.debugLog("ERROR: _pMapChar is null !!!");
                        }
                        frame = this.charMap[char1] & 0xFF;
                    }
                }
                else {
                    if (char1 == ' ') {
                        if (this.underlineOn) {
                            if (true) {
                                if (false && this.cacheEnabled) {
                                    final int n9 = n4 + (this.getGlyphWidth() - this.getCharAdvance(95) >> 1);
                                    this.bitmapFont.drawChar(graphics, '_', n9, n5);
                                }
                                else {
                                    final int mapChar = this.mapChar(95);
                                    this.paintFrameModule(graphics, mapChar, n4 + (this.getGlyphWidth() - this.getCharAdvance(mapChar) >> 1), n5, 0, 0, 0);
                                }
                            }
                            else if (true) {
                                final int index2 = this.charMap[95] & 0xFF;
                                final int n13 = n4 + (this.getGlyphWidth() - this.getCharAdvance(index2) >> 1);
                                if (false && this.cacheEnabled) {
                                    this.bitmapFont.drawChar(graphics, '_', n13, n5);
                                }
                                else {
                                    this.paintFrameModule(graphics, index2, n13, n5, 0, 0, 0);
                                }
                            }
                            else {
                                final int n14 = this.charMap[95] & 0xFF;
                                if (false && this.cacheEnabled) {
                                    final int n15 = n4 + (this.getGlyphWidth() - this.getCharAdvance(95) >> 1);
                                    this.bitmapFont.drawChar(graphics, '_', n15, n5);
                                }
                                else {
                                    this.paintModule2(graphics, 0, n14, n4 + (this.getGlyphWidth() - this.getCharAdvance(n14) >> 1), n5, 0, 0, 0);
                                }
                            }
                        }
                        n4 += this.getGlyphWidth();
                        if (false && this.hasAlphaModules) {
                            n5 += this.getCharStep(this.mapChar(char1));
                            continue;
                        }
                        if (true && this.extraLineGap != 0) {
                            n5 += this.extraLineGap;
                        }
                        continue;
                    }
                    if (char1 == '\n') {
                        if ((false && this.hasAlphaModules) || (true && this.extraLineGap != 0)) {
                            if (false && this.hasAlphaModules) {
                                n += this.getLineIndent();
                            }
                            n4 = n;
                            n5 = n6 + this.getLineHeight() + this.getLineSpacing();
                            n6 = n5;
                            continue;
                        }
                        n4 = n;
                        n5 += this.getLineHeight() + this.getLineSpacing();
                        continue;
                    }
                    if (char1 == '\u0001') {
                        ++i;
                        final char char3 = b4 ? s.charAt(i) : array[i];
                        if (char3 < this.paletteCount) {
                            this.setPalette(char3);
                        }
                        if (char3 == '\u00ff') {
                            this.paletteIndex = KeyCodes.savedPalette;
                        }
                        continue;
                    }
                    if (char1 != '\u0002') {
                        continue;
                    }
                    // the next character is a raw frame index
                    ++i;
                    frame = b4 ? s.charAt(i) : array[i];
                }
                if ((true || !this.cacheEnabled) && false) {
                    if (true) {
                        if (frame > this.getFrameCount()) {
                            GameCanvas.debugLog(new StringBuffer().append("Character not available: c = ").append(frame).toString());
                            frame = 0;
                        }
                    }
                    else if (frame >= this.getModuleCount(0)) {
                        GameCanvas.debugLog(new StringBuffer().append("Character not available: c = ").append(frame).toString());
                        frame = 0;
                    }
                }
                if (true) {
                    if (false && this.cacheEnabled) {
                        this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                    }
                    else {
                        this.paintFrameModule(graphics, frame, n4, n5, 0, 0, 0);
                    }
                    if (this.underlineOn) {
                        if (false && this.cacheEnabled) {
                            final int n16 = n4 + (this.getCharAdvance(b4 ? s.charAt(i) : array[i]) - this.getCharAdvance(95) >> 1);
                            this.bitmapFont.drawChar(graphics, '_', n16, n5);
                        }
                        else {
                            final int mapChar2 = this.mapChar(95);
                            this.paintFrameModule(graphics, mapChar2, n4 + (this.getCharAdvance(frame) - this.getCharAdvance(mapChar2) >> 1), n5, 0, 0, 0);
                        }
                    }
                    if (this.italicOn) {
                        ++n4;
                        if (false && this.cacheEnabled) {
                            this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                        }
                        else {
                            this.paintFrameModule(graphics, frame, n4, n5, 0, 0, 0);
                        }
                    }
                    if (false && this.cacheEnabled) {
                        n4 += this.getCharAdvance(b4 ? s.charAt(i) : array[i]) + this.getOffsetX();
                    }
                    else {
                        n4 += this.getCharAdvance(frame) + this.getOffsetX();
                    }
                    if (false && this.hasAlphaModules) {
                        n5 += this.getCharStep(frame);
                    }
                    else if (true && this.extraLineGap != 0) {
                        n5 += this.extraLineGap;
                    }
                }
                else if (true) {
                    if (this.underlineOn && true) {
                        if (false && this.cacheEnabled) {
                            final int n17 = n4 + (this.getGlyphWidth() - this.getCharAdvance(95) >> 1);
                            this.bitmapFont.drawChar(graphics, '_', n17, n5);
                        }
                        else {
                            final int index3 = this.charMap[95] & 0xFF;
                            this.paintFrameModule(graphics, index3, n4 + (this.getGlyphWidth() - this.getCharAdvance(index3) >> 1), n5, 0, 0, 0);
                        }
                    }
                    if (false && this.cacheEnabled) {
                        this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                        n4 += this.getCharAdvance(b4 ? s.charAt(i) : array[i]) + this.getOffsetX();
                    }
                    else {
                        this.paintFrameModule(graphics, frame, n4, n5, 0, 0, 0);
                        n4 = n4 + this.getCharAdvance(frame) + this.getOffsetX();
                    }
                }
                else {
                    if (this.underlineOn) {
                        final int index4 = this.charMap[95] & 0xFF;
                        if (false && this.cacheEnabled) {
                            final int n18 = n4 + (this.getCharAdvance(frame) - this.getCharAdvance(b4 ? s.charAt(i) : array[i]) >> 1);
                            this.bitmapFont.drawChar(graphics, '_', n18, n5);
                        }
                        else {
                            this.paintModule2(graphics, 0, index4, n4 + (this.getCharAdvance(frame) - this.getCharAdvance(index4) >> 1), n5, 0, 0, 0);
                        }
                    }
                    if (false && this.cacheEnabled) {
                        this.bitmapFont.drawChar(graphics, b4 ? s.charAt(i) : array[i], n4, n5);
                    }
                    else {
                        this.paintModule2(graphics, 0, frame, n4, n5, 0, 0, 0);
                    }
                    if (false && this.cacheEnabled) {
                        n4 += this.getCharAdvance(b4 ? s.charAt(i) : array[i]) + this.getOffsetX();
                    }
                    else {
                        n4 += this.getCharAdvance(frame) + this.getOffsetX();
                    }
                }
            }
        }
        if (b) {
            this.paletteIndex = KeyCodes.savedPalette;
        }
        GameCanvas.traceLeave();
    }
    
    private final int getLineIndent() {
        if (true && false && this.hasAlphaModules) {
            return this.getModuleWidth(0, 2) - this.getModuleWidth(0, 0);
        }
        return 0;
    }
    
    private final int getCharStep(final int n) {
        if (true && false && this.hasAlphaModules) {
            return this.getModuleHeightAt(n, 0) - this.getModuleHeightAt(0, 1);
        }
        return this.getLineSpacing();
    }
    
    private final int getCharAdvance(final int n) {
        if (false && this.cacheEnabled) {
            if (false && this.alphaScale >= 0) {
                return this.bitmapFont.charAdvance((char)n) * this.alphaScale >> 8;
            }
            return this.bitmapFont.charAdvance((char)n);
        }
        else {
            if (true) {
                if (false && this.hasAlphaModules) {
                    return this.getModuleWidth(n, 0) - this.getModuleWidth(0, 1);
                }
                if (false && this.alphaScale >= 0) {
                    return this.getModuleWidth(n, 0) * this.alphaScale >> 8;
                }
                return this.getModuleWidth(n, 0);
            }
            else if (true) {
                this.getFrameRect(this.glyphBounds, n, 0, 0, 0, false);
                if (false && this.alphaScale >= 0) {
                    return (this.glyphBounds[2] - this.glyphBounds[0]) * this.alphaScale >> 8;
                }
                return this.glyphBounds[2] - this.glyphBounds[0];
            }
            else {
                int n2;
                if (false) {
                    n2 = (this.outlineBoundsArray[n << 2] & 0xFF);
                }
                else if (false || !true || (this.featureFlags & 0x100000) == 0x0) {
                    n2 = (this.charMapBytes[n] & 0xFF);
                }
                else {
                    n2 = this.charMapShorts[n];
                }
                if (n2 >= this.moduleCount) {
                    if (false) {
                        GameCanvas.debugLog(new StringBuffer().append("Character module not available: c = ").append(n).append("  m = ").append(n2 >> 1).toString());
                    }
                    return 0;
                }
                if (false) {
                    if (false && this.alphaScale >= 0) {
                        final int n4 = n2;
                        final KeyCodes keyCodes = this;
                        return ((true ? (keyCodes.frameWidths[n4] & 0xFFFF) : (keyCodes.frameWidthBytes[n4] & 0xFF)) - this.outlineBoundsArray[(n << 2) + 1]) * this.alphaScale >> 8;
                    }
                    final int n5 = n2;
                    final KeyCodes keyCodes2 = this;
                    return (true ? (keyCodes2.frameWidths[n5] & 0xFFFF) : (keyCodes2.frameWidthBytes[n5] & 0xFF)) - this.outlineBoundsArray[(n << 2) + 1];
                }
                else {
                    if (false && this.alphaScale >= 0) {
                        final int n6 = n2;
                        final KeyCodes keyCodes3 = this;
                        return ((true ? (keyCodes3.frameWidths[n6] & 0xFFFF) : (keyCodes3.frameWidthBytes[n6] & 0xFF)) - this.getCharOffsetX(n)) * this.alphaScale >> 8;
                    }
                    final int n7 = n2;
                    final KeyCodes keyCodes4 = this;
                    return (true ? (keyCodes4.frameWidths[n7] & 0xFFFF) : (keyCodes4.frameWidthBytes[n7] & 0xFF)) - this.getCharOffsetX(n);
                }
            }
        }
    }
    
    // Writes the number right-aligned into the buffer (working on the negative value to cover
    // the whole int range) and returns the index of its first character.
    static int formatInt(char[] charBuffer, int n, final int n2, final int n3) {
        if (charBuffer == null) {
            KeyCodes.charBuffer = new char[33];
            charBuffer = KeyCodes.charBuffer;
        }
        final int length = charBuffer.length;
        int i = length - 1;
        final boolean b = n < 0;
        if (!b) {
            n = -n;
        }
        while (n <= -n2) {
            charBuffer[i--] = (char)(48 - n % n2);
            n /= n2;
        }
        charBuffer[i] = (char)(48 - n);
        while (length - i < n3) {
            charBuffer[--i] = '0';
        }
        if (b) {
            charBuffer[--i] = '-';
        }
        return i;
    }
    
    public void setPalette(final int paletteIndex) {
        if (paletteIndex >= this.paletteCount || paletteIndex < 0) {
            return;
        }
        this.paletteIndex = paletteIndex;
        if (!this.isPaletteAllocated(paletteIndex)) {
            GameCanvas.debugAssert(false, "SetCurrentPalette: palette data is not allocated!");
        }
        if (false && this.cacheEnabled && this.bitmapFont != null) {
            if (this.bitmapPalette != null) {
                if (paletteIndex * 2 + 1 >= this.bitmapPalette.length) {
                    if (false) {
                        GameCanvas.debugLog(new StringBuffer().append("ERROR: SetCurrentPalette() set the ").append(paletteIndex).append(" palette but you only have ").append(this.bitmapPalette.length >> 1).append("palette. Please modify your palette array by SetBitmapFontPalette()").toString());
                    }
                }
                else {
                    this.bitmapFont.setPaletteId(this.paletteIndex);
                    this.bitmapFont.setColorMain(this.bitmapPalette[paletteIndex * 2]);
                    this.bitmapFont.setColorShadow(this.bitmapPalette[paletteIndex * 2 + 1]);
                }
            }
            else if (false) {
                GameCanvas.debugLog("ERROR: Not call SetBitmapFontPalette() yet (m_aiBitmapFontPal == null)");
            }
        }
    }
    
    int getCurrentPalette() {
        return this.paletteIndex;
    }
    
    void modifyPaletteAlpha(final int n, final int n2) {
        this.modifyPaletteAlphaFlags(n, n2, this.hasAlpha, this.hasSemiTransparency);
    }
    
    void modifyPaletteAlphaFlags(final int paletteIndex, final int n, final boolean b, final boolean b2) {
        if (paletteIndex < 0) {
            GameCanvas.debugAssert(false, "ModifyPaletteAlpha: Trying to modify palette of negative index!");
        }
        if (paletteIndex >= this.paletteCount) {
            GameCanvas.debugAssert(false, new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ").append(paletteIndex).toString());
        }
        if (false) {
            if (this.paletteShorts == null) {
                GameCanvas.debugAssert(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            final int length = this.paletteShorts[paletteIndex].length;
            if (b2) {
                for (int i = length - 1; i >= 0; --i) {
                    final int n1 = ((this.paletteShorts[paletteIndex][i] >> 12 & 0xF) * n >> 8 & 0xF) << 12;
                    this.paletteShorts[paletteIndex][i] = (short)(n1 | (this.paletteShorts[paletteIndex][i] & 0xFFF));
                }
            }
            else if (b) {
                final int n2 = (n >> 4 & 0xF) << 12;
                for (int j = length - 1; j >= 0; --j) {
                    if ((this.paletteShorts[paletteIndex][j] & 0xFFF) != 0xF0F && this.paletteShorts[paletteIndex][j] >> 12 != 0) {
                        this.paletteShorts[paletteIndex][j] = (short)(n2 | (this.paletteShorts[paletteIndex][j] & 0xFFF));
                    }
                }
            }
            else {
                final int n4 = (n >> 4 & 0xF) << 12;
                for (int k = length - 1; k >= 0; --k) {
                    this.paletteShorts[paletteIndex][k] = (short)(n4 | (this.paletteColors[paletteIndex][k] & 0xFFFFFF));
                }
            }
        }
        else {
            if (this.paletteColors == null) {
                GameCanvas.debugAssert(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            final int length2 = this.paletteColors[paletteIndex].length;
            if (b2) {
                for (int l = length2 - 1; l >= 0; --l) {
                    final int n5 = ((this.paletteColors[paletteIndex][l] >> 24 & 0xFF) * n >> 8 & 0xFF) << 24;
                    this.paletteColors[paletteIndex][l] = n5 | (this.paletteColors[paletteIndex][l] & 0xFFFFFF);
                }
            }
            else if (b) {
                final int n6 = (n & 0xFF) << 24;
                for (int n7 = length2 - 1; n7 >= 0; --n7) {
                    if ((this.paletteColors[paletteIndex][n7] & 0xFFFFFF) != 0xFF00FF && this.paletteColors[paletteIndex][n7] >> 24 != 0) {
                        this.paletteColors[paletteIndex][n7] = n6 | (this.paletteColors[paletteIndex][n7] & 0xFFFFFF);
                    }
                }
            }
            else {
                final int n9 = (n & 0xFF) << 24;
                for (int n10 = length2 - 1; n10 >= 0; --n10) {
                    this.paletteColors[paletteIndex][n10] = (this.paletteColors[paletteIndex][n10] & 0xFFFFFF | n9);
                }
            }
        }
    }
    
    void modifyPaletteAlphaUsingAltPalette(final int paletteIndex, final int n) {
        if (paletteIndex < 0) {
            GameCanvas.debugAssert(false, "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
        }
        if (paletteIndex >= this.paletteCount) {
            GameCanvas.debugAssert(false, new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ").append(paletteIndex).toString());
        }
        if (n < 0) {
            GameCanvas.debugAssert(false, "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
        }
        if (n >= this.paletteCount) {
            GameCanvas.debugAssert(false, new StringBuffer().append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ").append(n).toString());
        }
        this.hasAlpha = true;
        this.hasSemiTransparency = true;
        if (false) {
            for (int i = 0; i < this.paletteShorts[paletteIndex].length; ++i) {
                if ((this.paletteShorts[paletteIndex][i] & 0xFFF) != 0xF0F && this.paletteShorts[paletteIndex][i] >> 12 != 0) {
                    final short[] array = this.paletteShorts[paletteIndex];
                    final int n2 = i;
                    array[n2] &= 0xFFF;
                    final short[] array2 = this.paletteShorts[paletteIndex];
                    final int n3 = i;
                    array2[n3] |= (short)((this.paletteShorts[n][i] & 0xF00) << 4);
                }
            }
        }
        else {
            for (int n4 = 0; n4 < this.paletteColors[paletteIndex].length; ++n4) {
                if ((this.paletteColors[paletteIndex][n4] & 0xFFFFFF) != 0xFF00FF && this.paletteColors[paletteIndex][n4] >> 24 != 0) {
                    final int[] array3 = this.paletteColors[paletteIndex];
                    final int n5 = n4;
                    array3[n5] &= 0xFFFFFF;
                    final int[] array4 = this.paletteColors[paletteIndex];
                    final int n6 = n4;
                    array4[n6] |= (this.paletteColors[n][n4] & 0xFF0000) << 8;
                }
            }
        }
    }
    
    void useLastPaletteAsAlpha(final int n) {
        this.modifyPaletteAlphaUsingAltPalette(n, this.paletteCount - 1);
    }
    
    int allocateExtraPalette() {
        return this.allocateExtraPaletteAt(this.paletteCount);
    }
    
    int allocateExtraPaletteAt(final int paletteCount) {
        if (paletteCount < 0) {
            GameCanvas.debugAssert(false, new StringBuffer().append("AllocateExtraPalette: invalid palette(").append(paletteCount).append(") passed").toString());
        }
        if (paletteCount >= 68) {
            GameCanvas.debugAssert(false, "AllocateExtraPalette: Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
        }
        if (false && (!true || (this.featureFlags & 0x20000000) != 0x0)) {
            if (paletteCount < this.paletteCount) {
                return paletteCount;
            }
            final int n = this.paletteSize * 3 + 4 + (this.paletteSize + 4);
            final int paletteCount2 = this.paletteCount;
            this.paletteCount = paletteCount + 1;
            final byte[] inflateBuffer = new byte[this.paletteCount * n];
            System.arraycopy(this.cachedRaw, 0, inflateBuffer, 0, paletteCount2 * n);
            this.cachedRaw = inflateBuffer;
        }
        else {
            if (false) {
                this.paletteShorts[paletteCount] = new short[this.paletteSize];
            }
            else {
                this.paletteColors[paletteCount] = new int[this.paletteSize];
            }
            if (this.checkPaletteSlot(paletteCount) < 0 && paletteCount >= this.paletteCount) {
                this.paletteCount = paletteCount + 1;
            }
        }
        return paletteCount;
    }
    
    int allocateIdentityPalette() {
        final int extraPalette = this.allocateExtraPalette();
        for (short n = 0; n < this.paletteSize; ++n) {
            if (false) {
                this.paletteShorts[extraPalette][n] = n;
            }
            else {
                this.paletteColors[extraPalette][n] = n;
            }
        }
        return extraPalette;
    }
    
    public final void copyPalette(final int n, final int n2) {
        if (n < 0) {
            GameCanvas.debugAssert(false, new StringBuffer().append("CopyPalette: trying to read palette of negative index: ").append(n).toString());
        }
        if (n >= this.paletteCount) {
            GameCanvas.debugAssert(false, new StringBuffer().append("CopyPalette: trying to read palette which is out-of-range: ").append(n).toString());
        }
        if (n2 < 0) {
            GameCanvas.debugAssert(false, new StringBuffer().append("CopyPalette: trying to set palette of negative index: ").append(n2).toString());
        }
        if (n2 >= this.paletteCount) {
            GameCanvas.debugAssert(false, new StringBuffer().append("CopyPalette: trying to set palette which is out-of-range: ").append(n2).toString());
        }
        if (false) {
            if (this.paletteShorts == null) {
                GameCanvas.debugAssert(false, "CopyPalette: Palettes are null!");
            }
            if (this.paletteShorts[n] == null) {
                GameCanvas.debugAssert(false, "CopyPalette: Source palette is null!!");
            }
            if (this.paletteShorts[n2] == null) {
                GameCanvas.debugAssert(false, "CopyPalette: Destination palette is null!!");
            }
            if (this.paletteShorts[n].length != this.paletteShorts[n2].length) {
                GameCanvas.debugAssert(false, "CopyPalette: Source and Destination has different sizes!");
            }
            System.arraycopy(this.paletteShorts[n], 0, this.paletteShorts[n2], 0, this.paletteShorts[n].length);
        }
        else {
            if (this.paletteColors == null) {
                GameCanvas.debugAssert(false, "CopyPalette: Palettes are null!");
            }
            if (this.paletteColors[n] == null) {
                GameCanvas.debugAssert(false, "CopyPalette: Source palette is null!!");
            }
            if (this.paletteColors[n2] == null) {
                GameCanvas.debugAssert(false, "CopyPalette: Destination palette is null!!");
            }
            if (this.paletteColors[n].length != this.paletteColors[n2].length) {
                GameCanvas.debugAssert(false, "CopyPalette: Source and Destination has different sizes!");
            }
            System.arraycopy(this.paletteColors[n], 0, this.paletteColors[n2], 0, this.paletteColors[n].length);
        }
    }
}
