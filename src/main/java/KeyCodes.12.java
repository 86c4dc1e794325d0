public class KeyCodes {

    protected static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] ihdrType = {73, 72, 68, 82};
    protected static final byte[] plteType = {80, 76, 84, 69};
    protected static final byte[] trnsType = {116, 82, 78, 83};
    protected static final byte[] idatType = {73, 68, 65, 84};
    protected static final byte[] rgbaHeader = {8, 6, 0, 0, 0};
    static final byte[] zlibHeader = {120, -100, 1};
    static byte[] inflateBuffer;
    static int currentFrame;
    public static int[] crcTable;
    int frameSet;
    public static int scaleShiftX;
    static int[] glyphWidths;
    static boolean needsRedraw;
    static byte[] paletteBytes;
    private BitmapFont m_bitmapFont;
    private boolean m_initNewTextRenderData = false;
    public static int anchorX;
    int frameCount;
    int flags;
    private int alphaScale = -1;
    private int offsetX;
    private int lineHeight;
    private int baseAdvance;
    short[][] cacheKeys;
    short charMapSize;
    int[][] charMapInt;
    int charMapBuckets;

    public int moduleCount;
    short[] frameWidths;
    short[] frameHeights;

    byte[] frameWidthBytes;
    byte[] frameHeightBytes;

    byte[] fModuleBuffer;
    byte[] cachedModuleData;
    short[] moduleOffsetsShort;
    int[] moduleOffsets;
    byte[][] moduleData;
    short dataFormat;

    static {
        crcTable = new int[256];
    }

    // Encodes 8-bit indexed pixels as runs (count, value) and literal blocks (0x80 | count, values...).
    public static int encodeRle(byte[] in, int offset, int len, byte[] out, int idx) {
        int newLen = 0;
        if (0 != 0) {
            GameCanvas.assertCondition(false, "ConvertEncoding_I256_I256RLE: Needs optimizations for sprite_useNokiaUI. Please request this!");
        }

        if (in == null) {
            GameCanvas.assertCondition(false, "ConvertEncoding_I256_I256RLE: in array is null!");
        }

        if (out == null) {
            GameCanvas.assertCondition(false, "ConvertEncoding_I256_I256RLE: out array is null!");
        }

        if (offset + len > in.length) {
            GameCanvas.assertCondition(false, "ConvertEncoding_I256_I256RLE: in array size does not match passed size and offset!");
        }

        int inSequence = 0;
        int possibleSequence = 1;
        int sequenceCount = 0;
        byte sequenceValue = -1;
        int[] p = getIntBuffer((int[])null);
        // The pre-decrement pairs with in[++offset] in the loop, so the first pixel read is
        // in[offset] as passed.
        offset--;
        int rleIdx = idx;

        while(--len >= 0) {
            byte currentColor = in[++offset];
            if (inSequence != 0) {
                if (sequenceValue == currentColor && sequenceCount != 127) {
                    ++sequenceCount;
                } else {
                    // A run ends on a different pixel or at 127. The pixel that ended it starts a
                    // new literal block, and it turns into a run if the next pixel repeats it.
                    out[rleIdx++] = (byte)sequenceCount;
                    out[rleIdx++] = sequenceValue;
                    inSequence = 0;
                    p[0] = currentColor;
                    sequenceCount = 1;
                }
            } else if (sequenceValue == currentColor) {
                // The last literal starts the run, so flush only the ones before it
                if (--sequenceCount > 0) {
                    // The header byte is 0x80 | count for a literal block and a plain count for a
                    // run, so both kinds are capped at 127 to keep the two apart.
                    out[rleIdx] = (byte)(sequenceCount | -128);
                    int j = -1;

                    do {
                        ++rleIdx;
                        ++j;
                        out[rleIdx] = (byte)p[j];
                    } while(--sequenceCount > 0);

                    ++rleIdx;
                }

                inSequence = 1;
                sequenceCount = 2;
            } else {
                // A full block of 127 literals is written out before the next pixel is stored, so
                // p never holds more than 127 entries.
                if (sequenceCount == 127) {
                    out[rleIdx] = (byte)(sequenceCount | -128);
                    int j = -1;

                    do {
                        ++rleIdx;
                        ++j;
                        out[rleIdx] = (byte)p[j];
                    } while(--sequenceCount > 0);

                    ++rleIdx;
                    sequenceCount = 0;
                }

                p[sequenceCount++] = currentColor;
            }

            sequenceValue = currentColor;
        }

        // Whatever run or literal block is still pending is written here, so the last pixels are
        // not lost.
        if (inSequence != 0) {
            out[rleIdx++] = (byte)sequenceCount;
            out[rleIdx++] = sequenceValue;
        } else if (sequenceCount > 0) {
            out[rleIdx] = (byte)(sequenceCount | -128);
            int j = -1;

            do {
                ++rleIdx;
                ++j;
                out[rleIdx] = (byte)p[j];
            } while(--sequenceCount > 0);

            ++rleIdx;
        }

        // The result can be longer than the input. A,B,B becomes 0x81,A,2,B, which is four bytes
        // for three, so out must have room beyond len.
        newLen = rleIdx - idx;
        return newLen;
    }

    // Converts module data from I256 (0x5602) to I256 RLE (0x56F2).
    public void convertCompressedData(boolean safe, byte[] outData) {
        if (moduleData != null) {
            if (dataFormat != 22018) {
                GameCanvas.logError(new StringBuffer().append("ConvertCompressedData: No action done. Unsupported source encoding conversion: 0x").append(Integer.toHexString(dataFormat)).append(". Only I256 is currently supported)!").toString());
            } else {
                Object moduleData_vd = null;
                // With needsRedraw set, the shared static paletteBytes is reused as scratch space
                // for every module and grown whenever a module needs more room.
                boolean shouldUseRefs = needsRedraw;
                Object moduleData_d = null;
                if (1 != 0) {
                    if (safe) {
                        if (outData == null) {
                            if (shouldUseRefs) {
                                outData = paletteBytes;
                            } else {
                                // This scratch buffer has a fixed size. A module whose encoding
                                // does not fit throws, and the catch below reports it.
                                outData = new byte[48400];
                            }
                        } else {
                            // A caller-supplied buffer is used for every module as it is, so it
                            // must hold the largest encoded module.
                            shouldUseRefs = false;
                        }
                    }

                    for(int i = 0; i < moduleCount; ++i) {
                        try {
                            byte[] module = moduleData[i];
                            if (module != null) {
                                if (safe) {
                                    if (shouldUseRefs) {
                                        int length = module.length;
                                        // The 10 extra bytes leave some room for output that comes
                                        // out longer than the module.
                                        if (paletteBytes == null || paletteBytes.length < length + 10) {
                                            paletteBytes = new byte[length + 10];
                                            outData = paletteBytes;
                                        }
                                    }
                                } else {
                                    // Without the safe option the module is encoded in place
                                    outData = module;
                                }

                                // In place, the output can run ahead of the pixels still to be
                                // read, because RLE can grow. The assertion message below points
                                // to the SAFE option for that reason.
                                int encodedSize = encodeRle(module, 0, module.length, outData, 0);
                                byte[] moduleData_cv = new byte[encodedSize];
                                // The encoded bytes are copied into an array of exactly
                                // encodedSize, so the scratch buffer can be reused for the next
                                // module.
                                System.arraycopy(outData, 0, moduleData_cv, 0, encodedSize);
                                moduleData[i] = null;
                                moduleData[i] = moduleData_cv;
                            }
                        } catch (Exception ex) {
                            GameCanvas.assertCondition(false, new StringBuffer().append("ConvertCompressedData (double array): Module ").append(i).append(" caused an exception during conversion!\n        Either use the SAFE option, or modify the source sprite module until this error goes away.").toString());
                        }
                    }
                } else {
                    if (!safe) {
                        // Encoding in place into the single shared array works only while the
                        // write position stays behind the read position of the module being
                        // encoded.
                        outData = cachedModuleData;
                    } else if (outData == null) {
                        outData = new byte[cachedModuleData.length];
                    }

                    int moduleData_e = 0;

                    for(int i = 0; i < moduleCount; ++i) {
                        try {
                            // Modules are packed back to back, and each module's offset entry is
                            // moved to where its encoded data now starts.
                            int moduleSize = encodeRle(cachedModuleData, getPixelOffset(i, 0), getPixelLength(i, 0), outData, moduleData_e);
                            if (0 != 0) {
                                moduleOffsetsShort[i] = (short)moduleData_e;
                            } else {
                                moduleOffsets[i] = moduleData_e;
                            }

                            moduleData_e += moduleSize;
                        } catch (Exception ex) {
                            GameCanvas.assertCondition(false, new StringBuffer().append("ConvertCompressedData (single array): Module ").append(i).append(" caused an exception during conversion!\n        Either use the SAFE option, or modify the source sprite and move this module further down the list of modules!").toString());
                        }
                    }

                    // Trims the packed output to the bytes actually written and replaces the
                    // shared module array.
                    byte[] conversionOutData = new byte[moduleData_e];
                    System.arraycopy(outData, 0, conversionOutData, 0, moduleData_e);
                    cachedModuleData = null;
                    cachedModuleData = conversionOutData;
                }

                // The format is switched even if some module only raised an assertion in the catch
                // above.
                dataFormat = 22258;
            }
        }
    }

    public void setCharMap(short[] cMap) {
        if (0 != 0 && m_initNewTextRenderData) {
            return;
        } else if (1 != 0) {
            // Layout: cMap[0] is the bucket count N, followed by N (char, module) pairs, one per
            // bucket.
            charMapSize = cMap[0];
            cacheKeys = new short[charMapSize][];
            int pos = 1;

            int i;
            for(i = 0; i < charMapSize; ++i) {
                cacheKeys[i] = new short[2];
                cacheKeys[i][0] = cMap[pos++];
                cacheKeys[i][1] = cMap[pos++];
            }

            // Remaining entries: bucket index, extra pair count, then the extra (char, module) pairs
            i = pos;
            while(i < cMap.length) {
                int moduleIndex = cMap[i++];
                short extraCount = cMap[i++];
                // A bucket row becomes [char, module, extra pairs...], which is the form mapChar
                // scans in steps of two.
                short[] newMap = new short[extraCount * 2 + 2];
                newMap[0] = cacheKeys[moduleIndex][0];
                newMap[1] = cacheKeys[moduleIndex][1];

                for(int j = 0; j < extraCount; ++j) {
                    newMap[j * 2 + 2] = cMap[i++];
                    newMap[j * 2 + 3] = cMap[i++];
                }

                cacheKeys[moduleIndex] = newMap;
            }

            // This must come after cacheKeys is built, because computeLineHeight looks up the
            // space character through mapChar.
            computeMetrics();
        } else {
            GameCanvas.logError("SetCharMap: sprite_newTextRendering is FALSE so the character map can not be a short[]!");
        }

    }

    int mapChar(int character) {
        if (0 != 0 && m_initNewTextRenderData) {
            return character;
        } else {
            int i;
            if (0 != 0) {
                if (charMapInt == null) {
                    GameCanvas.logError("ERROR: _pMapCharInt is null!!! Did you set the Char Map?");
                    return 0;
                }
            } else if (cacheKeys == null) {
                // Without a char map there is nothing to search, so 0 is returned.
                GameCanvas.logError("ERROR: _pMapCharShort is null!!! Did you set the Char Map?");
                return 0;
            }

            int start;
            int end;
            if (0 != 0) {
                start = character % charMapBuckets;
                if (charMapInt[start][0] == character) {
                    return charMapInt[start][1];
                }

                for(i = 2; i < charMapInt[start].length; i += 2) {
                    if (charMapInt[start][i] == character) {
                        end = i + 1;
                        return charMapInt[start][end];
                    }
                }

                if (0 != 0) {
                    GameCanvas.logError(new StringBuffer().append("Character not available: char value = ").append(character).append(" and actual char = '").append((char)character).append("'").toString());
                }

                return 1;
            } else {
                // The bucket is character % charMapSize, for example 65 with 16 buckets gives
                // bucket 1. The first pair is checked first, then the extra pairs.
                start = character % charMapSize;
                if (cacheKeys[start][0] == character) {
                    return cacheKeys[start][1];
                }

                for(i = 2; i < cacheKeys[start].length; i += 2) {
                    if (cacheKeys[start][i] == character) {
                        end = i + 1;
                        return cacheKeys[start][end];
                    }
                }

                if (0 != 0) {
                    GameCanvas.logError(new StringBuffer().append("Character not available: char value = ").append(character).append(" and actual char = '").append((char)character).append("'").toString());
                }

                // A character that is not in its bucket maps to 1, not to an error value.
                return 1;
            }
        }
    }

    void computeMetrics() {
        if (0 != 0 && m_initNewTextRenderData) {
            if (0 != 0 && m_bitmapFont == null) {
                GameCanvas.assertCondition(false, "ERROR: Not load data bitmap font yet (m_bitmapFont == null). Do it like this:  sprite.m_bitmapFont = new BitmapFont(\"DataBitmapFont\")");
            }

            baseAdvance = 0;
            computeGlyphWidth();
            computeLineHeight();
            computeOffsetX();
        } else {
            byte moduleNumber = 0;
            // frameCount ends up as the value for module 1 minus the value for module 0. For
            // example 3 and 12 give 9, which getTotalWidth returns.
            baseAdvance = -getModuleHeightAt(0, moduleNumber);
            int heightModule1 = getModuleHeightAt(0, moduleNumber + 1);
            frameCount = baseAdvance + heightModule1;
            computeGlyphWidth();
            computeLineHeight();
        }

    }

    final int getGlyphWidth() {
        if (0 != 0 && alphaScale >= 0) {
            return flags * alphaScale >> 8;
        } else {
            return flags;
        }
    }

    public void computeGlyphWidth() {
        if (0 != 0 && m_initNewTextRenderData) {
            flags = frameCount >> 2;
        } else if (1 != 0) {
            byte nextModule = 0;
            nextModule += 2;
            // The glyph width is the value for module 2 minus the value for module 1.
            flags = getModuleHeightAt(0, nextModule) - getModuleHeightAt(0, nextModule - 1);
        } else {
            flags = (1 != 0 ? (int)frameHeights[0] & '\uffff' : frameHeightBytes[0] & 255) >> 1;
        }

    }

    final int getLineHeight() {
        if (0 != 0 && alphaScale >= 0) {
            return lineHeight * alphaScale >> 8;
        } else {
            return lineHeight;
        }
    }

    void computeLineHeight() {
        if (0 != 0 && m_initNewTextRenderData) {
            BitmapFont dataBitmapFont = m_bitmapFont;
            lineHeight = 6;
            dataBitmapFont.spaceWidth = 6;
            if (0 != 0) {
                lineHeight = dataBitmapFont.spaceWidthAlt;
                dataBitmapFont.spaceWidth = dataBitmapFont.spaceWidthAlt;
            }
        } else if (1 != 0) {
            // The line height is taken from the module that the space character (32) maps to.
            lineHeight = getModuleWidthAt(mapChar(32), 0);
        } else {
            lineHeight = 1 != 0 ? frameWidths[0] & '\uffff' : frameWidthBytes[0] & 255;
        }

    }

    final int getOffsetX() {
        if (0 != 0 && alphaScale >= 0) {
            return offsetX * alphaScale >> 8;
        } else {
            return offsetX;
        }
    }

    void computeOffsetX() {
        if (0 != 0 && m_initNewTextRenderData) {
            BitmapFont dataBitmapFont = m_bitmapFont;
            offsetX = 1;
        } else if (1 != 0) {
            offsetX = 0;
        } else if (0 != 0) {
            offsetX = fModuleBuffer[1];
        } else {
            offsetX = getModuleWidth(0);
        }

    }

    final int getTotalWidth() {
        if (0 != 0 && alphaScale >= 0) {
            return frameCount * alphaScale >> 8;
        } else {
            return frameCount;
        }
    }

    private static final int getFirstValue(short[] charMap, int i) {
        int offset = 2;
        if (0 != 0) {
            ++offset;
        }

        if (0 != 0) {
            ++offset;
        }

        return charMap[i * offset + 1];
    }

    private static final int getSecondValue(short[] charMap, int i) {
        int offset = 2;
        if (0 != 0) {
            ++offset;
        }

        if (0 != 0) {
            ++offset;
        }

        return charMap[i * offset + 2];
    }

    private static final int getThirdValue(short[] charMap, int i) {
        int offset = 2;
        if (0 != 0) {
            ++offset;
        }

        if (0 != 0) {
            ++offset;
        }

        return charMap[i * offset + 3];
    }

    private static final int getFourthValue(short[] charMap, int i) {
        int index;
        if (0 != 0) {
            int offset = 2;
            if (0 != 0) {
                ++offset;
            }

            if (0 != 0) {
                ++offset;
            }

            index = i * offset + 4;
        } else {
            int offset = 2;
            if (0 != 0) {
                ++offset;
            }

            if (0 != 0) {
                ++offset;
            }

            index = i * offset + 3;
        }
        return charMap[index];
    }

}
