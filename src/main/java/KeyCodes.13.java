import javax.microedition.lcdui.Graphics;

public class KeyCodes {
    // assinatura PNG e tipos de chunk
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] CHUNK_IHDR = {73, 72, 68, 82};
    protected static final byte[] CHUNK_PLTE = {80, 76, 84, 69};
    protected static final byte[] CHUNK_TRNS = {116, 82, 78, 83};
    protected static final byte[] CHUNK_IDAT = {73, 68, 65, 84};
    // profundidade 8, cor RGBA, compressao, filtro e entrelacamento padrao
    protected static final byte[] IHDR_FORMAT = {8, 6, 0, 0, 0};
    static byte[] dataBuffer;
    static int sharedCount;
    private int clipTop;
    private int clipBottom;
    private boolean alloc = false;
    static int savedPalette;
    public static int maxLineWidth;
    public static int instanceCount;
    public static int extentX;
    public static int anchorX;
    private boolean useCharStep = false;
    private int extraLineGap = 0;
    boolean underlineOn = false;
    boolean italicOn = false;
    byte[] charMap = defaultCharMap;
    int scratchValue;
    private int alphaScale = -1;
    static short[] frameSlots;
    static int lineStart;
    static int endIndex;
    static int lineIndent;
    short[] frameHeights;
    byte[] frameHeightBytes;
    byte[] fModuleBuffer;
    public int paletteCount;
    int paletteIndex;
    static char altSkipChar;
    private static boolean skipCharEnabled;
    private static char skipChar;

    // calcula as quebras de linha: frameSlots[0] = numero de linhas, depois (fim, largura) de cada linha
    public short[] computeLineBreaks(String s, int maxW, int lineSpacing, boolean useDoubleCharSpacing) {
        if (frameSlots == null) {
            frameSlots = new short[350];
        }
        int length = s.length();
        short lineWidth = 0;
        short slot = 1;
        if (false && false && alloc) {
            // quebra no caractere que excede a largura
            boolean italic = this.italicOn;
            boolean underline = this.underlineOn;
            int palette = paletteIndex;
            int lineFormat = 0;
            if (false) {
                if (palette >= 4095) {
                    GameCanvas.dbgAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                }
                lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
            }
            for (int i = 0; i < length; i++) {
                char ch = s.charAt(i);
                if (ch == '\n') {
                    frameSlots[slot++] = (short) i;
                    frameSlots[slot++] = lineWidth;
                    if (false) {
                        frameSlots[slot++] = (short) lineFormat;
                        if (palette >= 4095) {
                            GameCanvas.dbgAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                    }
                    if (false) {
                        slot++;
                    }
                    lineWidth = 0;
                } else if (true && ch == '\\') {
                    i++;
                    if (true) {
                        char tag = s.charAt(i);
                        if (tag == '^') {
                            if (true) {
                                italic = !italic;
                            }
                        } else if (false) {
                            if (tag == '_') {
                                if (true) {
                                    underline = !underline;
                                }
                            } else {
                                int tagPalette = tag & 0xff;
                                tagPalette -= 48;
                                if (tagPalette < paletteCount) {
                                    palette = tagPalette;
                                }
                            }
                        }
                    }
                } else {
                    lineWidth += getCharAdvance(ch) + getOffsetX();
                    if (lineWidth > maxW) {
                        frameSlots[slot++] = (short) i;
                        frameSlots[slot++] = (short) (lineWidth - getCharAdvance(ch) - getOffsetX());
                        if (false) {
                            frameSlots[slot++] = (short) lineFormat;
                            lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                        }
                        if (false) {
                            slot++;
                        }
                        lineWidth = 0;
                        i--;
                    }
                }
            }
            frameSlots[slot++] = (short) length;
            frameSlots[slot++] = lineWidth;
            if (false) {
                frameSlots[slot++] = (short) lineFormat;
            }
            if (false) {
                slot++;
            }
            int slotsPerLine = 2;
            if (false) {
                slotsPerLine++;
            }
            if (false) {
                slotsPerLine++;
            }
            frameSlots[0] = (short) (slot / slotsPerLine);
            return frameSlots;
        }

        // quebra por palavra
        short lastSpace = 0;
        boolean italic = this.italicOn;
        boolean underline = this.underlineOn;
        int palette = paletteIndex;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean curItalic = this.italicOn;
        boolean curUnderline = this.underlineOn;
        int curPalette = paletteIndex;
        int lineFormat = 0;
        if (false) {
            if (curPalette >= 4095) {
                GameCanvas.dbgAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
            }
            lineFormat = curPalette & 0xfff | (curItalic ? 4096 : 0) | (curUnderline ? 8192 : 0);
        }
        int lineShift = 0;
        int wordShift = 0;
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            if (ch != ' ' && (true || !alloc || ch != altSkipChar) && (!skipCharEnabled || ch != skipChar)
                    && (true || ch != altSkipChar)) {
                if (true && ch == '\\') {
                    i++;
                    if (true) {
                        char tag = s.charAt(i);
                        if (tag == '^') {
                            if (true) {
                                curItalic = !curItalic;
                            }
                        } else if (false) {
                            if (tag == '_') {
                                if (true) {
                                    curUnderline = !curUnderline;
                                }
                            } else {
                                int tagPalette = tag & 0xff;
                                tagPalette -= 48;
                                if (tagPalette < paletteCount) {
                                    curPalette = tagPalette;
                                }
                            }
                        }
                    }
                } else if (ch == '\n') {
                    frameSlots[slot++] = (short) i;
                    frameSlots[slot++] = lineWidth;
                    lineWidth = 0;
                    wordWidth = 0;
                    if (false) {
                        frameSlots[slot++] = (short) lineFormat;
                        if (curPalette >= 4095) {
                            GameCanvas.dbgAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        lineFormat = curPalette & 0xfff | (curItalic ? 4096 : 0) | (curUnderline ? 8192 : 0);
                    }
                    if (false) {
                        if (useCharStep) {
                            frameSlots[slot] = (short) lineShift;
                            lineShift = 0;
                            wordShift = 0;
                        }
                        slot++;
                    }
                } else {
                    int glyph;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            i++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = s.charAt(i);
                    } else if (true) {
                        glyph = mapChar(ch);
                    } else {
                        glyph = charMap[ch] & 0xff;
                    }
                    int charWidth;
                    if (true) {
                        if (false && alloc) {
                            charWidth = getCharAdvance(s.charAt(i)) + getOffsetX();
                        } else {
                            if (glyph > getWidthBytes()) {
                                if (false) {
                                    GameCanvas.dbgPrint("Character not available: c = " + glyph);
                                }
                                glyph = 0;
                            }
                            charWidth = getCharAdvance(glyph) + getOffsetX();
                            if (false && useCharStep) {
                                lineShift += getCharStep(glyph);
                            }
                        }
                    } else if (true) {
                        charWidth = getCharAdvance(glyph) + getOffsetX();
                    } else if (false && alloc) {
                        charWidth = getCharAdvance(s.charAt(i)) + getOffsetX();
                    } else {
                        if (glyph >= getModuleCount(0)) {
                            if (false) {
                                GameCanvas.dbgPrint("Character not available: c = " + glyph);
                            }
                            glyph = 0;
                        }
                        charWidth = getCharAdvance(glyph) + getOffsetX();
                    }
                    if (curItalic) {
                        charWidth++;
                    }
                    wordWidth += (short) charWidth;
                    lineWidth += (short) charWidth;
                    if (lineWidth > maxW && (canBreak || useDoubleCharSpacing)) {
                        if (useDoubleCharSpacing) {
                            lineWidth -= (short) charWidth;
                            lastSpace = (short) (i - 1);
                        }
                        canBreak = false;
                        for (int j = lastSpace; j >= 0 && (s.charAt(j) == ' ' || false && alloc && glyph == altSkipChar
                                || false && glyph == altSkipChar || skipCharEnabled && glyph == skipChar); j--) {
                            if (true || s.charAt(j) == ' ') {
                                lineWidth -= (short) getLineHeight();
                            }
                        }
                        if (useDoubleCharSpacing) {
                            italic = curItalic;
                            underline = curUnderline;
                            palette = curPalette;
                            wordWidth = 0;
                        }
                        frameSlots[slot++] = (short) (lastSpace + 1);
                        frameSlots[slot++] = (short) (lineWidth - wordWidth);
                        if (false) {
                            frameSlots[slot++] = (short) lineFormat;
                            if (curPalette >= 4095) {
                                GameCanvas.dbgAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                            }
                            curUnderline = underline;
                            curPalette = palette;
                            lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                        }
                        if (false) {
                            if (useCharStep) {
                                frameSlots[slot] = (short) wordShift;
                                lineShift = 0;
                                wordShift = 0;
                            }
                            slot++;
                        }
                        lineWidth = 0;
                        i = lastSpace;
                        curItalic = italic;
                    }
                }
            } else {
                if (true || ch == ' ') {
                    lineWidth += (short) getLineHeight();
                }
                lastSpace = (short) i;
                italic = curItalic;
                canBreak = true;
                wordWidth = 0;
                if (false) {
                    underline = curUnderline;
                    palette = curPalette;
                }
                if (lineWidth > maxW && !useDoubleCharSpacing) {
                    canBreak = false;
                    for (int j = lastSpace; j >= 0 && (s.charAt(j) == ' ' || false && alloc && s.charAt(j) == altSkipChar
                            || skipCharEnabled && ch == skipChar || false && s.charAt(j) == altSkipChar); j--) {
                        if (true || s.charAt(j) == ' ') {
                            lineWidth -= (short) getLineHeight();
                        }
                    }
                    while (lastSpace < length && (s.charAt(lastSpace) == ' ' || false && alloc && s.charAt(lastSpace) == altSkipChar
                            || false && s.charAt(lastSpace) == altSkipChar || skipCharEnabled && ch == skipChar)) {
                        lastSpace++;
                    }
                    lastSpace--;
                    i = lastSpace;
                    curItalic = italic;
                    frameSlots[slot++] = (short) (lastSpace + 1);
                    frameSlots[slot++] = (short) (lineWidth - wordWidth);
                    if (false) {
                        frameSlots[slot++] = (short) lineFormat;
                        if (curPalette >= 4095) {
                            GameCanvas.dbgAssert(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        curUnderline = underline;
                        curPalette = palette;
                        lineFormat = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                    }
                    if (false) {
                        if (useCharStep) {
                            frameSlots[slot] = (short) lineShift;
                            lineShift = 0;
                            wordShift = 0;
                        }
                        slot++;
                    }
                    lineWidth = 0;
                } else if (false && useCharStep) {
                    wordShift = lineShift;
                    lineShift += getCharStep(mapChar(ch));
                }
            }
        }
        frameSlots[slot++] = (short) length;
        frameSlots[slot++] = lineWidth;
        if (false) {
            frameSlots[slot++] = (short) lineFormat;
        }
        if (false && useCharStep) {
            if (useCharStep) {
                frameSlots[slot] = (short) lineShift;
            }
            slot++;
        }
        int slotsPerLine = 2;
        if (false) {
            slotsPerLine++;
        }
        if (false) {
            slotsPerLine++;
        }
        frameSlots[0] = (short) (slot / slotsPerLine);
        return frameSlots;
    }

    String applyLineBreaks(String s, int maxW) {
        String outString = "";
        short lastBreak = 0;
        short[] lineBreaks = computeLineBreaks(s, maxW, 0, false);
        for (int breaks = 0; breaks < lineBreaks[0]; breaks++) {
            if (lastBreak != 0 && (lastBreak >= s.length() || s.charAt(lastBreak) != '\n')) {
                outString = outString + "\n";
            }
            if (false) {
                outString = outString + s.substring(lastBreak, lineBreaks[3 * breaks + 1]);
                lastBreak = lineBreaks[3 * breaks + 1];
            } else {
                outString = outString + s.substring(lastBreak, lineBreaks[(breaks << 1) + 1]);
                lastBreak = lineBreaks[(breaks << 1) + 1];
            }
        }
        return outString;
    }

    public void drawText(Graphics g, String s, short[] linebreaks, int x, int y, int firstLine, int numLines, int p, int lMax) {
        short len = linebreaks[0];
        int height = getTotalWidth();
        if (numLines == -1) {
            numLines = len;
        }
        if (firstLine + numLines > len) {
            numLines = len - firstLine;
        }
        int lineHeight = getGlyphWidth() + height;
        if ((p & 0x20) != 0) {
            y -= lineHeight * (numLines - 1);
        } else if ((p & 2) != 0) {
            y -= lineHeight * (numLines - 1) >> 1;
        }
        savedPalette = paletteIndex;
        boolean italic = this.italicOn;
        boolean underline = this.underlineOn;
        if (lMax >= 0) {
            lineIndent = firstLine > 0 ? getFirstValue(linebreaks, firstLine - 1) : 0;
            lineIndent += lMax;
        }
        int visibleTop = GameCanvas.getClipY(g);
        int visibleBottom = visibleTop + GameCanvas.getClipHeight(g);
        int minY = visibleTop - lineHeight;
        int maxY = visibleBottom + lineHeight;
        int line = 0;
        for (int i = firstLine; i < len && line <= numLines - 1; i++, line++) {
            lineStart = i > 0 ? getFirstValue(linebreaks, i - 1) : 0;
            endIndex = getFirstValue(linebreaks, i);
            if (lineStart < s.length() && s.charAt(lineStart) == '\n') {
                lineStart++;
            }
            int lineX = x;
            int lineY = y + line * lineHeight;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                if (false && alloc) {
                    if (lineY < clipTop) {
                        continue;
                    }
                    if (lineY > clipBottom) {
                        break;
                    }
                }
                if ((p & 0x2b) != 0) {
                    if (false && alphaScale >= 0) {
                        if ((p & 8) != 0) {
                            lineX -= getSecondValue(linebreaks, i) * alphaScale >> 8;
                        } else if ((p & 1) != 0) {
                            lineX -= getSecondValue(linebreaks, i) * alphaScale >> 9;
                        }
                    } else if ((p & 8) != 0) {
                        lineX -= getSecondValue(linebreaks, i);
                    } else if ((p & 1) != 0) {
                        lineX -= getSecondValue(linebreaks, i) >> 1;
                    }
                    if (false && useCharStep) {
                        if ((p & 8) != 0) {
                            lineY -= getFourthValue(linebreaks, i);
                        } else if ((p & 1) != 0) {
                            lineY -= getFourthValue(linebreaks, i) >> 1;
                        }
                    }
                    if ((p & 0x20) != 0) {
                        if (true) {
                            lineY -= getTotalWidth();
                        } else if (false && alloc) {
                            lineY -= getTotalWidth();
                        } else {
                            lineY -= true ? frameHeights[1] & 0xffff : frameHeightBytes[1] & 0xff;
                        }
                    } else if ((p & 2) != 0) {
                        if (true) {
                            lineY -= getTotalWidth() >> 1;
                        } else if (false && alloc) {
                            lineY -= getTotalWidth() >> 1;
                        } else {
                            lineY -= (true ? frameHeights[1] & 0xffff : frameHeightBytes[1] & 0xff) >> 1;
                        }
                    }
                }
                if (false) {
                    int format = getThirdValue(linebreaks, i);
                    this.italicOn = (format & 0x1000) != 0;
                    this.underlineOn = (format & 0x2000) != 0;
                    setPalette(format & 0xfff);
                }
                drawStringKeepPalette(g, s, lineX, lineY, 0, false);
            }
        }
        lineStart = -1;
        endIndex = -1;
        lineIndent = -1;
        paletteIndex = savedPalette;
        if (false) {
            this.italicOn = italic;
            this.underlineOn = underline;
        }
        if (false) {
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
    }

    void measureText(String s, char[] chars) {
        if (s == null && chars == null) {
            return;
        }
        maxLineWidth = 0;
        if (false && true && useCharStep || true && true && extraLineGap != 0) {
            instanceCount = 0;
        } else {
            instanceCount = getTotalWidth();
        }
        int width = 0;
        int lineRise = 0;
        int lineCount = 0;
        int widestLine = 0;
        if (false && useCharStep) {
            extentX = 0;
            anchorX = 0;
        }
        boolean useString = s != null;
        int start = lineStart >= 0 ? lineStart : 0;
        int end;
        if (useString) {
            end = endIndex >= 0 ? endIndex : s.length();
        } else {
            end = endIndex >= 0 ? endIndex : chars.length;
        }
        boolean italic = this.italicOn;
        for (int i = start; i < end; i++) {
            char c = useString ? s.charAt(i) : chars[i];
            if (true && c == '\\') {
                i++;
                if (true && (useString ? s.charAt(i) : chars[i]) == '^' && true) {
                    italic = !italic;
                }
            } else {
                int code;
                if (c > ' ') {
                    if (true && skipCharEnabled && c == skipChar) {
                        continue;
                    }
                    if (true) {
                        code = mapChar(c);
                    } else {
                        if (false && charMap == null) {
                            GameCanvas.dbgPrint("ERROR: _pMapChar is null !!!");
                        }
                        code = charMap[c] & 0xff;
                    }
                } else {
                    if (c == ' ' || false && alloc && c == altSkipChar || false && c == altSkipChar) {
                        if (true && true || c == ' ') {
                            width += getLineHeight();
                        }
                        if (true) {
                            if (false && useCharStep) {
                                lineRise += Math.abs(getCharStep(mapChar(c)));
                                continue;
                            }
                            if (true && extraLineGap != 0) {
                                lineRise += Math.abs(extraLineGap);
                            }
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += getLineHeight();
                        if (true) {
                            if (false && useCharStep) {
                                lineRise += Math.abs(getCharStep(mapChar(c)));
                                continue;
                            }
                            if (true && extraLineGap != 0) {
                                lineRise += Math.abs(extraLineGap);
                            }
                        }
                        continue;
                    }
                    if (c == '\n') {
                        if (false && true && useCharStep || true && true && extraLineGap != 0) {
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                                if (false && useCharStep) {
                                    widestLine = lineCount;
                                }
                            }
                            if (lineRise > instanceCount) {
                                instanceCount = lineRise;
                                int tallestLine = lineCount;
                            }
                            lineCount++;
                            if (false && useCharStep) {
                                width = lineCount * getLineIndent();
                            } else {
                                width = 0;
                            }
                            lineRise = 0;
                            continue;
                        }
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        width = 0;
                        instanceCount += getGlyphWidth() + getTotalWidth();
                        continue;
                    }
                    if (c == '\u0001') {
                        i++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    code = useString ? (int) s.charAt(i) : (int) chars[i];
                }
                if (true) {
                    if (false && alloc) {
                        width += getCharAdvance(useString ? (int) s.charAt(i) : (int) chars[i]) + getOffsetX();
                    } else {
                        if (false && code > getWidthBytes()) {
                            GameCanvas.dbgPrint("Character not available: c = " + code);
                            code = 0;
                        }
                        width += getCharAdvance(code) + getOffsetX();
                    }
                    if (false && useCharStep) {
                        lineRise += Math.abs(getCharStep(code));
                    } else {
                        lineRise += Math.abs(extraLineGap);
                    }
                } else if (true) {
                    width = width + getCharAdvance(code) + getOffsetX();
                } else if (false && alloc) {
                    width += getCharAdvance(useString ? (int) s.charAt(i) : (int) chars[i]) + getOffsetX();
                } else {
                    if (false && code >= getModuleCount(0)) {
                        GameCanvas.dbgPrint("Character not available: c = " + code);
                        code = 0;
                    }
                    width += getCharAdvance(code) + getOffsetX();
                }
                if (italic) {
                    width++;
                }
            }
        }
        if (false && true && useCharStep || true && true && extraLineGap != 0) {
            if (width > maxLineWidth) {
                maxLineWidth = width;
                if (false && useCharStep) {
                    widestLine = lineCount;
                }
            }
            if (lineRise > instanceCount) {
                instanceCount = lineRise;
                int tallestLine = lineCount;
            }
            lineCount++;
        } else if (width > maxLineWidth) {
            maxLineWidth = width;
        }
        if (true) {
            if (maxLineWidth > 0) {
                maxLineWidth -= getOffsetX();
            }
            if (false && useCharStep) {
                int linesHeight = lineCount * (getGlyphWidth() + getTotalWidth());
                int indentWidth = lineCount * getLineIndent();
                instanceCount += linesHeight;
                maxLineWidth += (lineCount - widestLine) * getLineIndent();
                extentX = maxLineWidth - indentWidth;
                anchorX = instanceCount - linesHeight;
                if (getModuleHeightAt(0, 0) >= 0) {
                    anchorX = -anchorX;
                }
            } else if (true && extraLineGap != 0) {
                int linesHeight = lineCount * (getGlyphWidth() + getTotalWidth());
                instanceCount += linesHeight - Math.abs(extraLineGap);
                extentX = maxLineWidth;
                anchorX = instanceCount - linesHeight;
                if (extraLineGap > 0) {
                    anchorX = -anchorX;
                }
            }
        } else if (false && maxLineWidth > 0) {
            maxLineWidth -= fModuleBuffer[1];
        } else if (maxLineWidth > 0) {
            maxLineWidth -= getOffsetX();
        }
    }
}
