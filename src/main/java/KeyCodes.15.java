import javax.microedition.lcdui.Graphics;

public class KeyCodes {

    /**
     * The eight-byte signature that starts every PNG file.
     */
    protected static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10}; // 89 50 4e 47 0d 0a 1a 0a
    /**
     * Four-byte type of the PNG header chunk.
     */
    protected static final byte[] ihdrType = new byte[] {'I', 'H', 'D', 'R'};
    /**
     * Four-byte type of the PNG image data chunk.
     */
    protected static final byte[] idatType = new byte[] {'I', 'D', 'A', 'T'};

    /**
     * One entry per possible byte value.
     */
    public static int[] crcTable = new int[256];

    public static int loadedCount = 0;

    static short[][] animFrameCounts;

    private boolean dirty = false;

    private boolean cacheEnabled = false;

    int[] bitmapPalette;
    Object[][] cachedFrames;

    short[][] moduleXs;
    short[][] altPaletteIndexed;
    short[][] moduleWidths;
    short[][] moduleHeights;
    short[][] moduleAuxX;
    short[][] moduleAuxY;
    int[][] blendWeights;

    static int minX;
    static int minY;

    private static int operationMode;
    
    public int moduleCount;

    public static final int OPERATION_NONE = 0;
    public static final int OPERATION_RECTS= 1;
    public static final int OPERATION_RECORD = 2;
    public static final int OPERATION_MARK = 3;
    byte[] animBytes;
    short[] animFramesWide;
    short[][] frameMapping;
    byte[][] moduleData;
    int featureFlags;

    short[][] paletteShorts;
    int[][] paletteColors;
    public int paletteCount;
    int[][][] alphaCaches;
    byte[] frameMasks;


    /**
     * Ids must be in 0..67; outside that range only the debug assertion reports it. Any id at or
     * above paletteCount is reported as not allocated.
     */
    boolean isPaletteAllocated(int paletteId) {
        if (paletteId < 0) { Debug.assertTrue(false, "DeallocatePalette: invalid palette(" + paletteId + ") passed"); }
        if (paletteId >= 68) { Debug.assertTrue(false, "" + "DeallocatePalette: palId(" + paletteId + ") is bigger then MAX_SPRITE_PALETTES. Increase this value in GLLibConfig!"); }

        if (paletteId >= paletteCount) { return false; } //invalid or not allocated yet.

        if (false && (false || (featureFlags & 0x20000000) != 0)) { return true; }
        if (false && cacheEnabled) { return bitmapPalette != null; }

        if (false) {
            if (paletteShorts != null) { return paletteShorts[paletteId] != null; }
        } else {
            if (paletteColors != null) { return paletteColors[paletteId] != null; }
        }

        // Reached only when no per-palette colour array exists. Every id below paletteCount then
        // counts as allocated.
        return true;
    }


    /**
     * Valid modes are OPERATION_NONE through OPERATION_MARK (0 to 3). The mode is stored in a
     * static field, so it applies to every instance at once.
     */
    public static final void setOperationMode(int mode) {
        if (mode < OPERATION_NONE || mode >= 4) {
            Debug.assertTrue(false, "SetOperationMode: Invalid Mode: " + mode);
        }
        if (mode == OPERATION_RECORD && !false) {
            Debug.assertTrue(false, "SetOperationMode: Setting OPERATION_RECORD, but sprite_useOperationRecord is FALSE!");
        }
        if (mode == OPERATION_MARK && !true) {
            Debug.assertTrue(false, "SetOperationMode: Setting OPERATION_MARK, but sprite_useOperationMark is FALSE!");
        }
        if (mode == OPERATION_RECTS && !true) {
            Debug.assertTrue(false, "SetOperationMode: Setting OPERATION_COMPUTERECT, but sprite_useOperationRect is FALSE!");
        }

        if (true || false || true) {
            operationMode = mode;
        }
    }

    /*
     * Runs every frame and every animation frame through the painting code with a null
     * Graphics while in mark mode, so that the modules they use get marked.
     */
    
    private void renderModules(boolean _clearRenderDataFirst, int specialModuleLineCount) {
        if (false || !false) { return; }
        if (specialModuleLineCount != 0) {
            frameMasks = new byte[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                frameMasks[i] = (byte)specialModuleLineCount;
            }
        }
        Graphics g = null;

        int maxMappingId = 22;

        int totalModules = getWidthBytes();
        if (totalModules == 0) { return; }

        operationMode = OPERATION_MARK;
        int totalFrames;

        if (!true && (!false || (featureFlags & 0x80000) == 0)) {
            totalFrames = animBytes == null ? 0 : animBytes.length;
        } else {
            totalFrames = animFramesWide == null ? 0 : animFramesWide.length;
        }

        int savedMapping = getMappingId();
        if (true) {
            for (int mappingId = -1; mappingId < maxMappingId; mappingId++) {
                if (mappingId < 0 || frameMapping[mappingId] != null) {
                    setMappingId(mappingId);
                    if (_clearRenderDataFirst) {
                        for (int moduleId = 0; moduleId < totalModules; moduleId++) {
                            paintFrameModule(g, moduleId, 0, 0, 0, 0, 0);
                        }
                    }
                    // go through all animations
                    for (int bindex = 0; bindex < totalFrames; bindex++) {
                        int frameCount = getAnimFrameCount(bindex);
                        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                            paintModule(g, bindex, frameIndex, 0, 0, 0, 0, 0);
                        }
                    }
                }
            }
        } else {
            if (_clearRenderDataFirst) {
                for (int moduleId = 0; moduleId < totalModules; moduleId++) {
                    paintFrameModule(g, moduleId, 0, 0, 0, 0, 0);
                }
            }
            // go through all animations
            for (int bindex = 0; bindex < totalFrames; bindex++) {
                int frameCount = getAnimFrameCount(bindex);
                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    paintModule(g, bindex, frameIndex, 0, 0, 0, 0, 0);
                }
            }
        }
        if (true) {
            setMappingId(savedMapping);
        }

        operationMode = OPERATION_NONE;
    }
    
    /**
     * Logs and returns false when img is null; otherwise returns true.
     */
    private boolean checkOperation(Object img, int x, int y, int width, int height, int _renderArgs, int auxControl, int attribute) {
        if (img == null) { Debug.log("ERROR\t\t: CheckOperation img is null"); return false; }
        if (false) {
            if (operationMode == OPERATION_NONE) { return true; }
            if (operationMode == OPERATION_RECORD) {
                cachedFrames[minY][minX]    = img;
                moduleXs[minY][minX]          = (short) x;
                altPaletteIndexed[minY][minX]      = (short) y;
                moduleWidths[minY][minX]    = (short) width;
                moduleHeights[minY][minX]   = (short) height;
                blendWeights[minY][minX]    = _renderArgs;
                if (!true) {
                moduleAuxX[minY][minX] = (short) auxControl;
                moduleAuxY[minY][minX] = (short) attribute;
                }
                minX++;
            }
            return false;
        }
        return true;
    }



    /**
     * Allocates one mark byte per module on the first call. Later calls clear the existing array,
     * which must still hold at least moduleCount entries.
     */
    final void initModuleMarks() {
        if (!true) { Debug.assertTrue(false, "ModuleMarking_Init: Must enable sprite_useOperationMark to use this function!"); }
        if (true) {
            if (frameMasks == null) {
                frameMasks = new byte[moduleCount];
            } else {
                for (int i = moduleCount; --i >= 0;) {
                    frameMasks[i] = 0;
                }
            }
        }
    }

    /**
     * Drops the compressed data of every module whose mark is still 0, so initModuleMarks and the
     * marking pass must run first. A dropped module's moduleData entry stays null afterwards.
     */
    void releaseUnmarkedModules(boolean _freeMarkArray) {
        if (!true) { Debug.assertTrue(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useOperationMark to use this function!"); }
        if (!true) { Debug.assertTrue(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useDoubleArrayForModuleData to use this function!"); }
        if (frameMasks == null) { Debug.assertTrue(false, "ReleaseUnmarkedModuleCompressedData: Marking array is not allocated! Make sure to call ModuleMarking_Init() first!"); }

        if (true && true) {
            for (int i = 0; i < moduleCount; i++) {
                if (frameMasks[i] == 0) {
                    moduleData[i] = null;
                }
            }
            // With the array freed, the next initModuleMarks allocates a fresh one.
            if (_freeMarkArray) {
                frameMasks = null;
            }
        }

    }

    /**
     * Writes count bytes into dest at every stride-th slot starting at destOffset. Example: stride
     * 3, destOffset 1 fills dest[1], dest[4] and dest[7]. Returns the advanced source offset so
     * reads can be chained.
     */
    private int copyStridedBytes(byte[] source, int sourceOffset, byte[] dest, int count, int destOffset, int stride) {
        for (int i = 0; i < count; i++) {
            dest[i * stride + destOffset] = source[sourceOffset++];
        }
        return sourceOffset;
    }

    /* reads count values into dst, one signed byte each if is_double is set, else two little-endian bytes each; returns the new read offset */

    private int readShortValues(byte[] bb, int ext, short[] dst, int dstOffset, int count, boolean is_double,
            boolean is_signed_dbl) {
        for (int i = 0; i < count; i++) {
            // The byte form sign-extends, so 0xFF reads as -1. The two-byte form is low byte
            // first: 0x34, 0x12 gives 0x1234 = 4660. Values above 0x7FFF wrap negative in the
            // short cast, so 0xFF, 0xFF also gives -1.
            dst[i + dstOffset] = is_double ? (short) bb[ext++]
                    : (short) ((bb[ext++] & 0xFF) + ((bb[ext++] & 0xFF) << 8));
        }
        return ext;
    }

    /**
     * Returns a width*height image after the transform given by the low three bits of
     * transform_type. When those bits are 0 the input array itself is returned, not a copy, so
     * writing to the result also changes the input.
     */
    static final int[] transformPixels(int[] input_image, int width, int height, int transform_type, int[] output_image) {
        if ((transform_type & 7) == 0) {
            return input_image;
        }
        int[] output;

        // A caller-supplied buffer must hold at least width*height entries, because every case
        // writes exactly that many.
        if (output_image != null) {
            output = output_image;
            if (output.length < (width * height)) {
                Debug.assertTrue(false, "TransformRGB ERROR: The output_image buffer specified is not big enough");
            }
        } else {
            output = allocTransformPixels(input_image, width, height);
            if (output.length < (width * height)) {
                Debug.assertTrue(false, "TransformRGB ERROR: The output buffer specified is not big enough ("
                        + width + " x " + height + " = " + (width * height) + " > " + output.length + ")! "
                        + "(increase GLLibConfig.TMP_BUFFER_SIZE)");
            }
        }
        int i, j, num, Idx, yy, start;

        Idx = 0; yy = 0;

        // 1 mirrors each row, 2 flips the rows, 3 does both; 4 to 7 read the source column-wise
        switch (transform_type & 7) {
            // Fills the output from its end while reading each source row forwards, so every row
            // is mirrored and rows stay in place. Example: width 3, height 2, source row 1 [3 4 5]
            // lands as output[3..5] = [5 4 3].
            case 1:
                num = width * height;
                Idx = width * (height - 1);
                for (i = height; --i >= 0;) {
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx++];
                    }
                    // The row copy moved Idx forward one width; going back two widths lands on the
                    // start of the previous source row.
                    Idx -= width << 1;
                }
                break;
            // Copies whole rows with System.arraycopy in reverse row order, so each row's pixels
            // keep their order and the image is flipped top to bottom.
            case 2:
                num = (height - 1) * width;
                for (i = height; --i >= 0;) {
                    System.arraycopy(input_image, yy, output, num, width);
                    num -= width;
                    yy += width;
                }
                break;
            // Reversing the whole array mirrors both rows and columns, which is a half turn.
            case 3:
                num = width * height - 1;
                while (num >= 0) {
                    output[Idx++] = input_image[num--];
                }
                break;
            // Cases 4 to 7 read the source with a row stride of height, so the input must be
            // height pixels wide and width pixels tall. Example: input [a b c / d e f], width 2,
            // height 3 gives [d a / e b / f c], a clockwise quarter turn.
            case 4:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            // Same walk as case 4 but starting from the other end of each source row, so the
            // output rows come out in reverse order. The same 3x2 input gives [f c / e b / d a].
            case 5:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = height - 1 - i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            // Walks each source column from the bottom up. The 3x2 input gives [a d / b e / c f],
            // a transpose.
            case 6:
                num = width * height;
                start = num - 1;
                for (i = height; --i >= 0;) {
                    Idx = start--;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            // Walks each source column from the bottom up, starting at the last column. The 3x2
            // input gives [c f / b e / a d], a counter-clockwise quarter turn.
            case 7:
                num = width * height;
                start = num - height;
                for (i = height; --i >= 0;) {
                    Idx = start++;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            default:
                break;
        }
        return output;
    }

    static final int[] allocTransformPixels(int[] input_image, int width, int height) {
        int[] res = null;
        if (false) {
            res = getIntBuffer(res);
            if (res == input_image) {
                // alloc new buffer to avoid input overwrite.
                res = new int[width * height];
            }
        } else {
            res = getIntBuffer(input_image);
        }
        return res;
    }

    /**
     * Byte twin of transformPixels with the same transform codes, the same layout rules and the
     * same return of the input when the low three bits are 0.
     */
    static final byte[] transformBytes(byte[] input_image, int width, int height, int transform_type, byte[] output_image) {
        if ((transform_type & 7) == 0) {
            return input_image;
        }
        byte[] output;

        if (output_image != null) {
            output = output_image;
            if (output.length < (width * height)) {
                Debug.assertTrue(false, "TransformRGB ERROR: The output_image buffer specified is not big enough");
            }
        } else {
            output = allocTransformBytes(input_image, width, height);
            if (output.length < (width * height)) {
                Debug.assertTrue(false, "TransformRGB ERROR: The output buffer specified is not big enough ("
                        + width + " x " + height + " = " + (width * height) + " > " + output.length + ")! "
                        + "(increase GLLibConfig.TMP_BUFFER_SIZE)");
            }
        }
        int i, j, num, Idx, yy, start;

        Idx = 0; yy = 0;

        // 1 mirrors each row, 2 flips the rows, 3 does both; 4 to 7 read the source column-wise
        switch (transform_type & 7) {

            case 1:
                num = width * height;
                Idx = width * (height - 1);
                for (i = height; --i >= 0;) {
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx++];
                    }
                    Idx -= width << 1;
                }
                break;
            case 2:
                num = (height - 1) * width;
                for (i = height; --i >= 0;) {
                    System.arraycopy(input_image, yy, output, num, width);
                    num -= width;
                    yy += width;
                }
                break;
            case 3:
                num = width * height - 1;
                while (num >= 0) {
                    output[Idx++] = input_image[num--];
                }
                break;
            case 4:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            case 5:
                num = width * height;
                for (i = height; --i >= 0;) {
                    Idx = height - 1 - i;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx += height;
                    }
                }
                break;
            case 6:
                num = width * height;
                start = num - 1;
                for (i = height; --i >= 0;) {
                    Idx = start--;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            case 7:
                num = width * height;
                start = num - height;
                for (i = height; --i >= 0;) {
                    Idx = start++;
                    for (j = width; --j >= 0;) {
                        output[--num] = input_image[Idx];
                        Idx -= height;
                    }
                }
                break;
            default:
                break;

        }
        return output;
    }

    static final byte[] allocTransformBytes(byte[] input_image, int width, int height) {
        byte[] res = null;
        if (false) {
            res = getByteBuffer(res);
            if (res == input_image) {
                // alloc new buffer to avoid input overwrite.
                res = new byte[width * height];
            }
        } else {
            res = getByteBuffer(input_image);
        }
        return res;
    }

    /**
     * Each check pairs a build-time configuration constant with a bit of the sprite's flags. A bit
     * that the configuration cannot handle fails the debug assertion with the message naming it.
     */
    private static final void validateSpriteFlags(int spriteFlags) {
        if (!true) {
            return;
        }
        if (!true && (spriteFlags & 0x2) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
        }
        if (!true && (spriteFlags & 0x10) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleWHShort is FALSE!");
        }
        if (!true && (spriteFlags & 0x20) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_XY_SHORT but sprite_useModuleXYShort is FALSE!");
        }
        if (!false && (spriteFlags & 0x40) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
        }
        if (!false && !true && (spriteFlags & 0x400) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_FM_OFF_SHORT but sprite_useFMOffShort "
                    + "and sprite_allowFMOffShort are FALSE! Enable only one of them.");
        }
        
        if (!false && (spriteFlags & 0x2000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
        }
        if (!false && (spriteFlags & 0x4000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");
        }
        if (!true && (spriteFlags & 0x8000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_FRAME_RECTS but sprite_useFrameRects is FALSE!");
        }
        if (!true && (spriteFlags & 0x40000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using BS_AF_OFF_SHORT but sprite_useAfOffShort is FALSE!");
        }
        if (false && (spriteFlags & 0x1000) == 0) {
            Debug.assertTrue(false, "Sprite Flag Error: sprite_alwaysBsSkipFrameRc is TRUE but this sprite does not have BS_SKIP_FRAME_RC set!");
        }
        if (!false && (spriteFlags & 0x8) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");
        }
        if (!false && !true && (spriteFlags & 0x100000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: sprite has BS_FM_INDEX_SHORT flag set but this is not enabled, please set sprite_forceShortIndexForFModules or sprite_allowShortIndexForFModules to TRUE");
        }
        if (true && !true) {
            Debug.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortIndexForFModules! Either enable bsprite flags or use sprite_forceShortIndexForFModules instead.");
        }
        if (!false && !false && (spriteFlags & 0x800) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: sprite has BS_NFM_SHORT flag set but this is not enabled, please set sprite_forceShortNumOfFModules or sprite_allowShortNumOfFModules to TRUE");
        }
        if (false && !true) {
            Debug.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortNumOfFModules! Either enable bsprite flags or use sprite_forceShortNumOfFModules instead.");
        }
        if (!false && !true && (spriteFlags & 0x200000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: sprite has BS_AF_INDEX_SHORT flag set but this is not enabled, please set sprite_forceShortIndexForAFrames or sprite_allowShortIndexForAFrames to TRUE");
        }
        if (true && !true) {
            Debug.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortIndexForAFrames! Either enable bsprite flags or use sprite_forceShortIndexForAFrames instead.");
        }
        if (!true && !false && (spriteFlags & 0x80000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: sprite has BS_NAF_SHORT flag set but this is not enabled, please set sprite_forceShortNumOfAFrames or sprite_allowShortNumOfAFrames to TRUE");
        }
        if (false && !true) {
            Debug.assertTrue(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using sprite_allowShortNumOfAFrames! Either enable bsprite flags or use sprite_forceShortNumOfAFrames instead.");
        }
        if (!false && (spriteFlags & 0x400000) != 0) {
            Debug.assertTrue(false, "Sprite Flag Error: Using Extra Flags but sprite_useBSpriteExtraFlags is FALSE!");
        }
    }
    
    private static final void validateExtraFlags(int extraFlags) {
        if (!false) return;
        if ((extraFlags & ~16) != 0) {
            Debug.log("Sprite Extra Flags Warning: flags 0x" + Integer.toHexString(extraFlags) + " are still not supported by GLLib.");
        }
        if (!false && (extraFlags & 0x10) != 0) {
            Debug.assertTrue(false, "Sprite Extra Flag Error: Using BS_FM_BLEND_MODE but sprite_useFMBlendMode is FALSE!");
        }
    }
    
}
