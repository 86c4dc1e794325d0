/**
 * Holds sprite data parsed from one byte buffer. Each read method takes a start offset, fills
 * fields and returns the offset just past what it used, so calls must be chained in stream order.
 * featureFlags decides which optional blocks exist and whether entries are bytes or shorts, so it
 * must be set before any read.
 */
public class KeyCodes {

    protected static final byte[] pngSignature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] idatType = {73, 68, 65, 84};

    protected static final byte[] rgbaHeader = {8, 6, 0, 0, 0};
    protected static final byte[] paletteHeader = {8, 3, 0, 0, 0};

    static final byte[] zlibHeader = {120, (byte) 156, 1};

    static int charLimit;

    int flags;

    public int moduleCount;
    byte[] moduleXBytes;
    byte[] moduleYBytes;
    short[] moduleX;
    short[] moduleY;
    short[] frameWidths;
    short[] frameHeights;
    byte[] frameWidthBytes;
    byte[] frameHeightBytes;
    byte[] frameIndexBytes;

    short[] frameIndexShorts;
    public short[] frameStartIndex;
    byte[] frameBounds2;
    byte[] frameExtraBuffer;
    byte[] boundsBytes;
    short[] boundsShorts;
    short[] frameRangeShorts;

    byte[] fModuleBuffer;
    byte[] charMapBytes;
    short[] charMapShorts;
    byte[] fModuleFlags;
    short[] fModuleDxShorts;
    short[] fModuleDyShorts;
    byte[] fModuleDxBytes;
    byte[] fModuleDyBytes;
    byte[] fModuleExtra;

    // Animations
    byte[] animBytes;
    short[] animFramesWide;
    public short[] animOffsets;
    static short[][] animFrameCounts;

    // Animation frames
    byte[] aFrameBuffer;
    byte[] aFrameIndexBytes;
    short[] aFrameIndexShorts;
    byte[] aFrameBytes;
    short[] aFrameXShorts;
    short[] aFrameYShorts;
    byte[] aFrameXBytes;
    byte[] aFrameYBytes;
    byte[] aFrameFlags;
    int featureFlags;

    byte[] moduleFlags;
    byte[] frameMasks;

    private int readModules(int offset, byte[] io_buffer) {
        // Little-endian 16-bit count
        moduleCount = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.log("nModules = " + moduleCount);
        // The count is cast to short, so a stored value of 32768 or more (bytes 0x00, 0x80) turns
        // negative. The section is then skipped and its arrays are not assigned.
        if (moduleCount > 0) {
            // Bit 0x20 wins over bit 2. With both clear, no module positions are allocated or
            // read.
            if (1 != 0 && (1 == 0 || (featureFlags & 0x20) != 0)) {
                // Module positions as shorts
                moduleX = new short[moduleCount];
                moduleY = new short[moduleCount];
            } else if (1 != 0 && (1 == 0 || (featureFlags & 2) != 0)) {
                // Module positions as bytes
                moduleXBytes = new byte[moduleCount];
                moduleYBytes = new byte[moduleCount];
            }
            if (1 != 0) {
                frameWidths = new short[moduleCount];
                frameHeights = new short[moduleCount];
            } else {
                frameWidthBytes = new byte[moduleCount];
                frameHeightBytes = new byte[moduleCount];
            }

            if (1 != 0) {
                allocateModuleTypes(moduleCount);
            }

            if (1 != 0 && (1 == 0 || (featureFlags & 4) != 0)) {
                // The copy needs moduleFlags to already hold at least moduleCount entries, or
                // arraycopy throws.
                System.arraycopy(io_buffer, offset, moduleFlags, 0, moduleCount);
                offset += moduleCount;
            }

            // The read order is flags, X, Y, widths, heights, and it must match the buffer layout.
            // Each array takes moduleCount entries.
            if (1 != 0 && (1 == 0 || (featureFlags & 0x20) != 0)) {
                offset = readShortValues(io_buffer, offset, moduleX, 0, moduleCount, false, false);
                offset = readShortValues(io_buffer, offset, moduleY, 0, moduleCount, false, false);
            } else if (1 != 0 && (1 == 0 || (featureFlags & 2) != 0)) {
                System.arraycopy(io_buffer, offset, moduleXBytes, 0, moduleCount);
                offset += moduleCount;
                System.arraycopy(io_buffer, offset, moduleYBytes, 0, moduleCount);
                offset += moduleCount;
            }
            if (1 != 0) {
                // Bit 0x10 only picks which readShortValues variant is used. Both forms fill
                // moduleCount entries per array.
                if (1 != 0 && (featureFlags & 0x10) == 0) {
                    offset = readShortValues(io_buffer, offset, frameWidths, 0, moduleCount, true, true);
                    offset = readShortValues(io_buffer, offset, frameHeights, 0, moduleCount, true, true);
                } else {
                    offset = readShortValues(io_buffer, offset, frameWidths, 0, moduleCount, false, false);
                    offset = readShortValues(io_buffer, offset, frameHeights, 0, moduleCount, false, false);
                }
            } else {
                System.arraycopy(io_buffer, offset, frameWidthBytes, 0, moduleCount);
                offset += moduleCount;
                System.arraycopy(io_buffer, offset, frameHeightBytes, 0, moduleCount);
                offset += moduleCount;
            }
        }
        // Module Masks
        if (0 != 0) {
            if (0 != 0) {
                GameCanvas.log("Module usage... offset = " + offset + " _nModules = " + moduleCount);
            }
            if (1 == 0 || (featureFlags & 0x40) != 0) {
                frameMasks = new byte[moduleCount];
                System.arraycopy(io_buffer, offset, frameMasks, 0, moduleCount);
                offset += moduleCount;
            }
        }
        return offset;
    }
    private int readFModules(int offset, byte[] io_buffer) {
        // This count has the same short cast as the module count, so a value of 32768 or more
        // skips the section.
        short _nFModules = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.log("nFModules = " + _nFModules);
        if (_nFModules > 0) {
            if (0 != 0) {
                // Four interleaved byte planes
                fModuleBuffer = new byte[_nFModules << 2];
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 0, 4);
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 1, 4);
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 2, 4);
                offset = readCopyAll(io_buffer, offset, fModuleBuffer, _nFModules, 3, 4);
            } else {
                // Bit 0x100000 switches the char map to shorts, and bit 0x400 below switches dx
                // and dy to shorts. The read branches further down test the same bits, so the
                // allocated array is the one that gets filled.
                if (0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0))
                    charMapBytes = new byte[_nFModules];
                else
                    charMapShorts = new short[_nFModules];
                if (0 == 0 && (1 == 0 || (featureFlags & 0x400) == 0)) {
                    fModuleDxBytes = new byte[_nFModules];
                    fModuleDyBytes = new byte[_nFModules];
                } else {
                    fModuleDxShorts = new short[_nFModules];
                    fModuleDyShorts = new short[_nFModules];
                }
                fModuleFlags = new byte[_nFModules];
                // This works out to "bit 0x100000 clear" because && binds tighter than ||. It must
                // keep matching line 148, or the copy targets a null array.
                if (0 == 0 && 1 == 0 || (featureFlags & 0x100000) == 0) {
                    if (0 != 0)
                        offset = readShortValues(io_buffer, offset, charMapShorts, 0, _nFModules, true, false);
                    else {
                        System.arraycopy(io_buffer, offset, charMapBytes, 0, _nFModules);
                        offset += _nFModules;
                    }
                } else
                    offset = readShortValues(io_buffer, offset, charMapShorts, 0, _nFModules, false, false);
                if (0 == 0 && (1 == 0 || (featureFlags & 0x400) == 0)) {
                    System.arraycopy(io_buffer, offset, fModuleDxBytes, 0, _nFModules);
                    offset += _nFModules;
                    System.arraycopy(io_buffer, offset, fModuleDyBytes, 0, _nFModules);
                    offset += _nFModules;
                } else if (1 == 0 && 1 != 0 && (featureFlags & 0x400) == 0)
                    offset = readShortValues(io_buffer, readShortValues(io_buffer, offset, fModuleDxShorts, 0, _nFModules, true, true),
                            fModuleDyShorts, 0, _nFModules, true, true);
                else
                    offset = readShortValues(io_buffer, readShortValues(io_buffer, offset, fModuleDxShorts, 0, _nFModules, false, false),
                            fModuleDyShorts, 0, _nFModules, false, false);
                if (0 != 0 && (1 == 0 || (featureFlags & 0x4000) != 0)) {
                    fModuleExtra = new byte[_nFModules];
                    System.arraycopy(io_buffer, offset, fModuleExtra, 0, _nFModules);
                    offset += _nFModules;
                }
                // Flags are stored last, after the char map, dx and dy.
                System.arraycopy(io_buffer, offset, fModuleFlags, 0, _nFModules);
                offset += _nFModules;
            }
        }
        return offset;
    }
    private int readFrames2(int offset, byte[] io_buffer) {
        // With bit 0x8000 set, a bounds table comes before the frame count. It holds four entries
        // per bound, so 3 bounds means 12 bytes, or 12 shorts when bit 0x400 is set.
        if (1 != 0 && (featureFlags & 0x8000) != 0) {
            short _nBounds = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
            if ((featureFlags & 0x400) == 0) {
                boundsBytes = new byte[_nBounds << 2];
                System.arraycopy(io_buffer, offset, boundsBytes, 0, _nBounds << 2);
                offset += _nBounds << 2;
            } else {
                boundsShorts = new short[_nBounds << 2];
                offset = readShortValues(io_buffer, offset, boundsShorts, 0, _nBounds << 2, false, false);
            }
        }
        // A count of 32768 or more turns negative here, so no frame data is read.
        short _nFrames = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.log("nFrames = " + _nFrames);
        if (_nFrames > 0) {
            if (0 == 0 && (0 == 0 || (featureFlags & 0x800) == 0))
                frameIndexBytes = new byte[_nFrames];
            else
                frameIndexShorts = new short[_nFrames];
            frameStartIndex = new short[_nFrames];
            short sum = 0;
            // This condition is always true, so the frame index is always read at one byte per
            // frame into frameIndexBytes.
            if (0 == 0 && 0 == 0 || (featureFlags & 0x800) == 0) {
                if (0 != 0)
                    offset = readShortValues(io_buffer, offset, frameIndexShorts, 0, _nFrames, true, true);
                else {
                    System.arraycopy(io_buffer, offset, frameIndexBytes, 0, _nFrames);
                    offset += _nFrames;
                }
            } else
                offset = readShortValues(io_buffer, offset, frameIndexShorts, 0, _nFrames, false, false);

            if (0 != 0) {
                for (int i = 0; i < _nFrames; i++) {
                    frameStartIndex[i] = sum;
                    sum += (short) getModuleCount(i);
                }
            } else
                offset = readShortValues(io_buffer, offset, frameStartIndex, 0, _nFrames, false, false);

            // Running sums of per-frame byte ranges
            if (1 != 0 && (featureFlags & 0x8000) != 0) {
                // This array has nFrames + 1 entries. Entry i is the running total before frame i,
                // and the last entry is the grand total. Bytes are added signed, so bytes 3 and 5
                // give {0, 3, 8}, while 0xFF adds -1. The sum is kept in a short.
                frameRangeShorts = new short[_nFrames + 1];
                short frameRangeSum = 0;
                for (int i = 0; i < _nFrames; i++) {
                    frameRangeShorts[i] = frameRangeSum;
                    frameRangeSum += io_buffer[offset++];
                }
                frameRangeShorts[frameRangeShorts.length - 1] = frameRangeSum;
            }
            if (0 == 0) {
                if (1 != 0) {
                    int boundsLength = _nFrames << 2;
                    // Only the byte form is filled here, giving four bytes per frame in
                    // frameBounds2.
                    if ((featureFlags & 0x400) == 0) {
                        frameBounds2 = new byte[boundsLength];
                        // The four plane reads must stay in order 0 to 3, because each one
                        // continues from the offset the previous one returned.
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 0, 4);
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 1, 4);
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 2, 4);
                        offset = readCopyAll(io_buffer, offset, frameBounds2, _nFrames, 3, 4);
                    }
                } else {
                    if ((featureFlags & 0x400) == 0)
                        offset += _nFrames << 2;
                    else
                        offset += _nFrames << 3;
                }
            }
            if (0 != 0 && (1 == 0 || (featureFlags & 0x2000) != 0)) {
                int extraLength = _nFrames << 2;
                if ((featureFlags & 0x400) == 0) {
                    frameExtraBuffer = new byte[extraLength];
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 0, 4);
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 1, 4);
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 2, 4);
                    offset = readCopyAll(io_buffer, offset, frameExtraBuffer, _nFrames, 3, 4);
                }
            }
        }
        return offset;
    }
    private int readAFrames(int offset, byte[] io_buffer) {
        // A count of 32768 or more turns negative here, so no animation-frame data is read.
        short _nAFrames = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.log("nAFrames = " + _nAFrames);
        if (_nAFrames > 0) {
            if (0 != 0) {
                // Five interleaved byte planes
                aFrameBuffer = new byte[_nAFrames * 5];
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 0, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 1, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 2, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 3, 5);
                offset = readCopyAll(io_buffer, offset, aFrameBuffer, _nAFrames, 4, 5);
            } else {
                // Bit 0x200000 switches the per-frame index to shorts. Line 298 tests the same
                // bit, because && binds before ||.
                if (0 == 0 && (1 == 0 || (featureFlags & 0x200000) == 0))
                    aFrameIndexBytes = new byte[_nAFrames];
                else
                    aFrameIndexShorts = new short[_nAFrames];
                aFrameBytes = new byte[_nAFrames];
                // X and Y are always shorts here. Bit 0x40000 only picks the readShortValues
                // variant.
                if (1 != 0) {
                    aFrameXShorts = new short[_nAFrames];
                    aFrameYShorts = new short[_nAFrames];
                } else {
                    aFrameXBytes = new byte[_nAFrames];
                    aFrameYBytes = new byte[_nAFrames];
                }
                aFrameFlags = new byte[_nAFrames];
                if (0 == 0 && 1 == 0 || (featureFlags & 0x200000) == 0) {
                    if (0 != 0)
                        offset = readShortValues(io_buffer, offset, aFrameIndexShorts, 0, _nAFrames, true, true);
                    else {
                        System.arraycopy(io_buffer, offset, aFrameIndexBytes, 0, _nAFrames);
                        offset += _nAFrames;
                    }
                } else
                    offset = readShortValues(io_buffer, offset, aFrameIndexShorts, 0, _nAFrames, false, false);
                // The layout per section is index, one byte per frame, X, Y, then flags. Each
                // array holds nAFrames entries.
                System.arraycopy(io_buffer, offset, aFrameBytes, 0, _nAFrames);
                offset += _nAFrames;
                if (1 != 0) {
                    if (1 != 0 && (featureFlags & 0x40000) == 0) {
                        offset = readShortValues(io_buffer, offset, aFrameXShorts, 0, _nAFrames, true, false);
                        offset = readShortValues(io_buffer, offset, aFrameYShorts, 0, _nAFrames, true, false);
                    } else {
                        offset = readShortValues(io_buffer, offset, aFrameXShorts, 0, _nAFrames, false, false);
                        offset = readShortValues(io_buffer, offset, aFrameYShorts, 0, _nAFrames, false, false);
                    }
                } else {
                    System.arraycopy(io_buffer, offset, aFrameXBytes, 0, _nAFrames);
                    offset += _nAFrames;
                    System.arraycopy(io_buffer, offset, aFrameYBytes, 0, _nAFrames);
                    offset += _nAFrames;
                }
                System.arraycopy(io_buffer, offset, aFrameFlags, 0, _nAFrames);
                offset += _nAFrames;
            }
        }
        return offset;
    }
    private int readAnims2(int offset, byte[] io_buffer) {
        short _nAnims = (short) ((io_buffer[offset++] & 0xFF) + ((io_buffer[offset++] & 0xFF) << 8));
        if (0 != 0)
            GameCanvas.log("nAnims = " + _nAnims);
        if (_nAnims > 0) {
            // This condition is always false, so per-animation counts always go into
            // animFramesWide, and animBytes is never assigned here.
            if (1 == 0 && (0 == 0 || (featureFlags & 0x80000) == 0))
                animBytes = new byte[_nAnims];
            else
                animFramesWide = new short[_nAnims];
            // The offsets are read from the buffer, one short per animation, right after the
            // counts.
            animOffsets = new short[_nAnims];
            short sum = 0;
            // This reduces to "bit 0x80000 clear", which picks the first readShortValues variant.
            // When the bit is set, the second variant is used. Both fill animFramesWide.
            if (1 == 0 && 0 == 0 || (featureFlags & 0x80000) == 0) {
                if (1 != 0)
                    offset = readShortValues(io_buffer, offset, animFramesWide, 0, _nAnims, true, true);
                else {
                    System.arraycopy(io_buffer, offset, animBytes, 0, _nAnims);
                    offset += _nAnims;
                }
            } else
                offset = readShortValues(io_buffer, offset, animFramesWide, 0, _nAnims, false, false);
            if (0 != 0) {
                for (int i = 0; i < _nAnims; i++) {
                    animOffsets[i] = sum;
                    sum += (short) getAnimFrameCount(i);
                }
            } else
                offset = readShortValues(io_buffer, offset, animOffsets, 0, _nAnims, false, false);
        }
        return offset;
    }

}
