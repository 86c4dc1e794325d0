import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data: per-frame module lists, module sizes, palettes and pixel or image caches, drawn
 * with flip, rotation and effect handling.
 */
public class KeyCodes {
    protected static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] ihdrType = new byte[]{73, 72, 68, 82};
    protected static final byte[] plteType = new byte[]{80, 76, 84, 69};
    protected static final byte[] trnsType = new byte[]{116, 82, 78, 83};
    protected static final byte[] idatType = new byte[]{73, 68, 65, 84};
    protected static final byte[] paletteHeader = new byte[]{8, 3, 0, 0, 0};
    static int currentFrame;
    public static int scaleShiftY;
    int cacheIndex = -1;
    static KeyCodes[][] spriteCache;
    private BitmapFont bitmapFont;
    public static int auxP;
    int[][] charMapInt;
    private int[] glyphBounds = new int[4];
    Object[][] cachedFrames;
    int[][] blendWeights;
    private static int operationMode;
    short[] frameWidths;
    short[] frameHeights;
    byte[] frameWidthBytes;
    byte[] frameHeightBytes;
    public short[] frameStartIndex;
    byte[] fModuleBuffer;
    byte[] charMapBytes;
    short[] charMapShorts;
    byte[] fModuleFlags;
    byte[] fModuleExtra;
    byte[] animBytes;
    byte[] aFrameBuffer;
    short[][] frameMapping;
    private int activeMap;
    KeyCodes[] frameSprites;
    int featureFlags;
    int[][] paletteColors;
    int paletteIndex;
    boolean hasAlpha;
    boolean hasSemiTransparency;
    int renderFlags;
    public static int[] colorBuffer;
    static int screenHeight;
    int[][][] alphaCaches;
    byte[][] byteFrames;
    static final int[] flipTransforms;
    static final int[] flipXMap;
    static final int[] flipYMap;
    static final int[] diagonalFlipMap;
    private boolean blendDisabled;
    int layerIndex = -1;

    /**
     * Draws entry fmodule of frame at x,y. Frame flip bits in flags are 1 for X, 2 for Y and 4 for
     * diagonal, and are composed into the module's own transform.
     */
    void paintModule2(Graphics g, int frame, int fmodule, int x, int y, int flags, int nestedParam1, int nestedParam2) {
        // Conditions on constants select fixed rendering options.
        int moduleOffset;
        int moduleFlags;
        int moduleId;
        if (0 != 0) {
            // The shift applies to the sum, giving four bytes per entry. For example, start 3 and
            // fmodule 2 give byte 20.
            moduleOffset = frameStartIndex[frame] + fmodule << 2;
            moduleFlags = fModuleBuffer[moduleOffset + 3] & 0xff;
            moduleId = fModuleBuffer[moduleOffset] & 0xff;
        } else {
            // Here each entry is one index into parallel per-entry arrays.
            moduleOffset = frameStartIndex[frame] + fmodule;
            moduleFlags = fModuleFlags[moduleOffset] & 0xff;
            if (0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0)) {
                moduleId = charMapBytes[moduleOffset] & 0xff;
            } else {
                moduleId = charMapShorts[moduleOffset];
            }
        }
        if (1 != 0 && 0 == 0 && (1 == 0 || (featureFlags & 0x100000) == 0)) {
            // Flag bits 0x40 and 0x80 become bits 8 and 9 of the module id, so ids reach 0..1023.
            // For example, byte id 5 with flags 0x40 gives 261.
            moduleId |= (moduleFlags & 0xc0) << 2;
        }
        if (0 != 0 && (1 == 0 || (featureFlags & 0x4000) != 0) && (renderFlags & 0x10) == 0) {
            paletteIndex = fModuleExtra[moduleOffset] & 0xff;
        }
        int specialEffect = 0;
        if (0 != 0 && 0 != 0) {
            specialEffect = decodeSpecialIndex(moduleOffset);
        }
        // The pre-mapping id is kept because paintModule receives it, while the size lookups below
        // use the mapped id.
        int unmappedModuleId = moduleId;
        // Mapping applies only to plain modules and only while activeMap is non-negative. The
        // active map must have an entry for every id up to 1023.
        if (1 != 0 && (1 == 0 || (moduleFlags & 0x10) == 0) && activeMap >= 0) {
            if (frameMapping == null) {
                System.out.println("_map == null_map == null_map == null");
            }
            if (frameMapping[activeMap] == null) {
                System.out.println("_map == nu[_cur_map][_cur_map][_cur_map]ll_map == null_map == null");
            }
            moduleId = frameMapping[activeMap][moduleId];
        }
        int width = 0;
        int height = 0;
        // With bit 0x10 the entry names a nested frame, so width and height stay 0 and flips only
        // negate its offset.
        if (1 == 0 || (moduleFlags & 0x10) == 0) {
            // The 0xffff mask reads sizes as unsigned, so values above 32767 do not turn negative.
            width = 1 != 0 ? frameWidths[moduleId] & 0xffff : frameWidthBytes[moduleId] & 0xff;
            height = 1 != 0 ? frameHeights[moduleId] & 0xffff : frameHeightBytes[moduleId] & 0xff;
        }
        int offsetX;
        int offsetY;
        if (1 != 0) {
            if (0 != 0) {
                offsetX = fModuleBuffer[moduleOffset + 1];
                offsetY = fModuleBuffer[moduleOffset + 2];
            } else {
                offsetX = getModuleWidth(moduleOffset);
                offsetY = getModuleHeight(moduleOffset);
            }
            // A rotated module swaps its extent before the flips below, so mirroring uses the
            // on-screen width and height.
            if ((moduleFlags & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            // Remap the module's transform through the frame's flip.
            if ((flags & 1) != 0) {
                // Only the low three transform bits are remapped; the higher flag bits are kept.
                // Mirroring offset 3 with width 10 gives -13, so the module spans -13..-3.
                moduleFlags = flipXMap[moduleFlags & 7] | moduleFlags & ~7;
                offsetX = -offsetX - width;
            }
            if ((flags & 2) != 0) {
                moduleFlags = flipYMap[moduleFlags & 7] | moduleFlags & ~7;
                offsetY = -offsetY - height;
            }
            // The diagonal step runs after X and Y, and reordering changes the result. It turns
            // the offset (x, y) into (-y - height, x).
            if ((flags & 4) != 0) {
                moduleFlags = diagonalFlipMap[moduleFlags & 7] | moduleFlags & ~7;
                int swap = offsetX;
                offsetX = -offsetY - height;
                offsetY = swap;
            }
        } else {
            if ((moduleFlags & 4) != 0 && (flags & 3) != 0) {
                RenderUtil.logWarning("Warning: Applying FLIP to frame that contains a ROTATED module! This will not work correctly, please enable sprite_useTransMappings to have this work properly!");
            }
            moduleFlags = flags ^ moduleFlags;
            if ((moduleFlags & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            if (0 != 0) {
                if (0 == 0 && 1 != 0 && (flags & 4) != 0) {
                    if (0 == 0 && 1 != 0) {
                        if ((flags & 1) != 0) {
                            offsetY = -(fModuleBuffer[moduleOffset + 1] + height);
                        } else {
                            offsetY = fModuleBuffer[moduleOffset + 1];
                        }
                        if ((flags & 2) != 0) {
                            offsetX = fModuleBuffer[moduleOffset + 2] + width;
                        } else {
                            offsetX = -(fModuleBuffer[moduleOffset + 2] + width);
                        }
                    } else {
                        offsetY = fModuleBuffer[moduleOffset + 1];
                        offsetX = -(fModuleBuffer[moduleOffset + 2] + width);
                    }
                } else if (0 == 0 && 1 != 0) {
                    if ((flags & 1) != 0) {
                        offsetX = -(fModuleBuffer[moduleOffset + 1] + width);
                    } else {
                        offsetX = fModuleBuffer[moduleOffset + 1];
                    }
                    if ((flags & 2) != 0) {
                        offsetY = -(fModuleBuffer[moduleOffset + 2] + height);
                    } else {
                        offsetY = fModuleBuffer[moduleOffset + 2];
                    }
                } else {
                    offsetX = fModuleBuffer[moduleOffset + 1];
                    offsetY = fModuleBuffer[moduleOffset + 2];
                }
            } else if (0 == 0 && 1 != 0 && (flags & 4) != 0) {
                if (0 == 0 && 1 != 0) {
                    if ((flags & 1) != 0) {
                        offsetY = -(getModuleWidth(moduleOffset) + height);
                    } else {
                        offsetY = getModuleWidth(moduleOffset);
                    }
                    if ((flags & 2) != 0) {
                        offsetX = getModuleHeight(moduleOffset) + width;
                    } else {
                        offsetX = -(getModuleHeight(moduleOffset) + width);
                    }
                } else {
                    offsetY = getModuleWidth(moduleOffset);
                    offsetX = -(getModuleHeight(moduleOffset) + width);
                }
            } else if (0 == 0 && 1 != 0) {
                if ((flags & 1) != 0) {
                    offsetX = -(getModuleWidth(moduleOffset) + width);
                } else {
                    offsetX = getModuleWidth(moduleOffset);
                }
                if ((flags & 2) != 0) {
                    offsetY = -(getModuleHeight(moduleOffset) + height);
                } else {
                    offsetY = getModuleHeight(moduleOffset);
                }
            } else {
                offsetX = getModuleWidth(moduleOffset);
                offsetY = getModuleHeight(moduleOffset);
            }
        }
        if (0 != 0 && ((RenderUtil.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0 && (1 == 0 || operationMode != 1)) {
            int scaleX = RenderUtil.getScaleX();
            int scaleY = RenderUtil.getScaleY();
            // Scale is a percentage. At 150, offset 10 becomes 15.
            offsetX = scaleX * offsetX / 100;
            offsetY = scaleY * offsetY / 100;
        }
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        // Only the low four flag bits go on. Nested frames are drawn with the mapped id, and plain
        // modules with the unmapped one.
        if (1 != 0 && (moduleFlags & 0x10) != 0) {
            paintFrameModule(g, moduleId, drawX, drawY, moduleFlags & 0xf, nestedParam1, nestedParam2);
        } else {
            paintModule(g, unmappedModuleId, drawX, drawY, moduleFlags & 0xf);
        }
        if (0 != 0 && 0 != 0) {
            if (specialEffect != 0) {
                RenderUtil.endEffect(specialEffect, false);
            }
        }
    }

    /**
     * Copies the width by height area at x,y from image into the shared int buffer, with stride
     * width, then blends it.
     */
    void paintBlendedImage(Graphics g, int alphaModule, Image image, int blendMode, int x, int y, int width, int height, int blendParam) {
        if (0 != 0) {
            if (image == null) {
                RenderUtil.logWarning("RenderTilesetEffect: Image is null! Layer effect is applied to must be on the backbuffer!");
            }
            int[] pixels = getIntBuffer((int[]) null);
            RenderUtil.getImageRgb(image, pixels, 0, width, x, y, width, height);
            paintBlendedPixels(g, alphaModule, pixels, blendMode, x, y, width, height, blendParam);
        }
    }

    void paintBlendedPixels(Graphics g, int alphaModule, int[] pixels, int blendMode, int x, int y, int width, int height, int blendParam) {
        if (0 != 0) {
            if ((alphaCaches == null) || (alphaCaches[0] == null)) {
                RenderUtil.logWarning("RenderTilesetEffect: Alpha Module " + alphaModule + " does not have an int cache!!");
            }
            int[] alphaPixels = alphaCaches[0][alphaModule];
            if (alphaPixels == null) {
                RenderUtil.logWarning("RenderTilesetEffect: Alpha Module " + alphaModule + " does not have an int cache!!");
            }
            // Modes 2..5 select store bits 32, 64, 128 and 256. Any other mode leaves 0.
            int storeMode = 0;
            if (blendMode == 2) {
                storeMode = 0 | 32;
            }
            if (blendMode == 3) {
                storeMode |= 64;
            }
            if (blendMode == 4) {
                storeMode |= 128;
            }
            if (blendMode == 5) {
                storeMode |= 256;
            }
            RenderUtil.drawRgb(g, RenderUtil.blendPixels(g, alphaPixels, pixels, x, y, width, height, blendParam, storeMode, 255, 0, false), 0, width, x, y, width, height, false, false, 0, -1, true);
        }
    }

    void paintBlended(Graphics g, int frame, int x, int y, int flags, int blendValue) {
        if (1 != 0) {
            // The blend value is stored after the effect begins and before painting, so the nested
            // paint sees it. Effect 12 is closed afterwards.
            RenderUtil.beginEffect(12, false);
            RenderUtil.effectParams[12][1] = blendValue;
            paintFrameModule(g, frame, x, y, flags, 0, 0);
            RenderUtil.endEffect(12, false);
        } else {
            RenderUtil.logWarning("PaintFrameBlended: Functionality is not enabled, you must set pfx_useSpriteEffectBlend to TRUE!");
        }
    }

    /**
     * Returns true when the module was drawn or lay fully outside the clip. Returns false only
     * when neither an image nor a pixel cache exists for it.
     */
    boolean paintModuleAt(Graphics g, int module, int tx, int ty, int tflip) {
        int tw = getFrameWidth(module);
        int th = getFrameHeight(module);
        int fx = getFrameOffsetX(module);
        int fy = getFrameOffsetY(module);
        // Offsets are swapped before flipping and rotated after. This matches the sequence in
        // paintModule2.
        if ((tflip & 4) != 0) {
            int temptemp = fx;
            fx = fy;
            fy = temptemp;
        }
        if ((tflip & 1) != 0) {
            fx = -fx - tw;
        }
        if ((tflip & 2) != 0) {
            fy = -fy - th;
        }
        if ((tflip & 4) != 0) {
            int temptemp = fx;
            fx = -fy - th;
            fy = temptemp;
        }
        tx += fx;
        ty += fy;
        if (0 != 0 && ((RenderUtil.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0) {
            int _scaleX = RenderUtil.getScaleX();
            int _scaleY = RenderUtil.getScaleY();
            // fx becomes the gap between the unscaled and scaled offset. For example, fx 20 at
            // scale 50 leaves 10, moving tx from base+20 to base+10.
            fx -= (_scaleX * fx) / 100;
            fy -= (_scaleY * fy) / 100;
            tx -= fx;
            ty -= fy;
        }
        if (0 != 0 && ((RenderUtil.effectFlags & 1 << 15) != 0 ? 1 : 0) != 0) {
            tx -= fx;
            ty -= fy;
        }
        // Skip modules lying completely outside the clip area.
        if (0 == 0 && (0 != 0 && colorBuffer != null ? 1 : g != null ? 1 : 0) != 0) {
            int clipX = RenderUtil.getClipX(g);
            int clipY = RenderUtil.getClipY(g);
            int clipW = RenderUtil.getClipWidth(g);
            int clipH = RenderUtil.getClipHeight(g);
            if (0 != 0 && ((RenderUtil.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0) {
                int _scaleX = RenderUtil.getScaleX();
                int _scaleY = RenderUtil.getScaleY();
                int _rawW = (_scaleX * tw) / 100;
                int _rawH = (_scaleY * th) / 100;
                if (tx + _rawW < clipX || ty + _rawH < clipY || tx >= clipX + clipW || ty >= clipY + clipH) {
                    // A culled module reports true, so callers treat it as handled.
                    return true;
                }
            } else if ((0 == 0 || ((RenderUtil.effectFlags & 1 << 15) != 0 ? 1 : 0) == 0)
                    && (tx + tw < clipX || ty + th < clipY || tx >= clipX + clipW || ty >= clipY + clipH)) {
                return true;
            }
        }
        if (0 != 0) {
            // For the quarter-turn screen mapping, a single X flip becomes a Y flip and the
            // reverse. Both flips together stay unchanged.
            if ((tflip & 1) == 0 || (tflip & 2) == 0) {
                if ((tflip & 1) != 0) {
                    tflip = tflip & ~1 | 2;
                } else if ((tflip & 2) != 0) {
                    tflip = tflip & ~2 | 1;
                }
            }
            int _temp1 = th;
            if (0 != 0 && ((RenderUtil.effectFlags & 1 << 13) != 0 ? 1 : 0) != 0) {
                _temp1 = (_temp1 * RenderUtil.getScaleY()) / 100;
            }
            int _tempOld = tx;
            // For example, screenHeight 240, ty 30 and height 16 give tx 194. Width and height are
            // then exchanged.
            tx = screenHeight - ty - _temp1;
            ty = _tempOld;
            _tempOld = tw;
            tw = th;
            th = _tempOld;
        }
        boolean painted = false;
        if (0 != 0 && (renderFlags & 8) != 0 && byteFrames != null && byteFrames[module] != null) {
            // The effect path is tried only when effects are on and a bit in 0xf7e0 is set.
            // Otherwise the plain pixel draw is used.
            if (!RenderUtil.effectsEnabled || (RenderUtil.effectFlags & 0xf7e0) == 0 || !paintMappedModule(g, module, tx, ty, tw, th, tflip)) {
                RenderUtil.drawRgb(g, getPaletteFrameRgb(module, paletteIndex), 0, tw, tx, ty, tw, th, hasAlpha, hasSemiTransparency, tflip, layerIndex, false);
            }
            painted = true;
        } else if (1 != 0 && (renderFlags & 1) != 0) {
            int[] pxbuffer = getCachedPixels(module, paletteIndex);
            if (pxbuffer != null) {
                if (!RenderUtil.effectsEnabled || (RenderUtil.effectFlags & 0xf7e0) == 0 || !paintPixelsOrImage(g, pxbuffer, null, tx, ty, tw, th, tflip)) {
                    RenderUtil.drawRgb(g, pxbuffer, 0, tw, tx, ty, tw, th, !blendDisabled, true, tflip, layerIndex, false);
                }
                painted = true;
            } else {
                Image imbuffer = getFrameImage(module, paletteIndex);
                if (imbuffer != null) {
                    if (RenderUtil.effectsEnabled && (RenderUtil.effectFlags & 0xf7e0) != 0 && paintPixelsOrImage(g, null, imbuffer, tx, ty, tw, th, tflip)) {
                        painted = true;
                    } else if (tflip == 0) {
                        g.drawImage(imbuffer, tx, ty, 0);
                        painted = true;
                    } else if (0 != 0) {
                        g.drawImage(Image.createImage(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7]), tx, ty, 0);
                        painted = true;
                    } else {
                        g.drawRegion(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7], tx, ty, 0);
                        painted = true;
                    }
                }
            }
        } else {
            Image imbuffer = getFrameImage(module, paletteIndex);
            if (imbuffer != null) {
                if (RenderUtil.effectsEnabled && (RenderUtil.effectFlags & 0xf7e0) != 0 && paintPixelsOrImage(g, null, imbuffer, tx, ty, tw, th, tflip)) {
                    painted = true;
                } else if (tflip == 0) {
                    g.drawImage(imbuffer, tx, ty, 0);
                    painted = true;
                } else if (0 != 0) {
                    g.drawImage(Image.createImage(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7]), tx, ty, 0);
                    painted = true;
                } else {
                    g.drawRegion(imbuffer, 0, 0, tw, th, flipTransforms[tflip & 7], tx, ty, 0);
                    painted = true;
                }
            } else {
                int[] pxbuffer = getCachedPixels(module, paletteIndex);
                if (pxbuffer != null) {
                    if (!RenderUtil.effectsEnabled || (RenderUtil.effectFlags & 0xf7e0) == 0 || !paintPixelsOrImage(g, pxbuffer, null, tx, ty, tw, th, tflip)) {
                        RenderUtil.drawRgb(g, pxbuffer, 0, tw, tx, ty, tw, th, !blendDisabled, true, tflip, -1, true);
                    }
                    painted = true;
                }
            }
        }
        return painted;
    }

    /**
     * Always returns true, so the caller never draws the module a second time, even when the
     * effect yields no buffer.
     */
    boolean paintMappedModule(Graphics g, int module, int tx, int ty, int tw, int th, int tflip) {
        int[] retBuffer = RenderUtil.applyEffectIndexed(g, byteFrames[module], paletteColors[paletteIndex], tx, ty, tw, th, tflip, hasAlpha, hasSemiTransparency);
        if (retBuffer != null) {
            RenderUtil.drawRgb(g, retBuffer, 0, RenderUtil.effectBufferWidth, tx, ty, RenderUtil.effectBufferWidth, RenderUtil.effectBufferHeight, RenderUtil.effectBufferAlpha, true, 0, -1, false);
        }
        return true;
    }

    /**
     * Exactly one of pxBuffer and imBuffer must be non-null, or this returns false. True is
     * returned even if the effect produces nothing.
     */
    boolean paintPixelsOrImage(Graphics g, int[] pxBuffer, Image imBuffer, int tx, int ty, int tw, int th, int tflip) {
        int[] buffer = null;
        if ((pxBuffer != null) && (imBuffer == null)) {
            buffer = RenderUtil.applyEffect(g, pxBuffer, tx, ty, tw, th, tflip, hasAlpha, hasSemiTransparency);
        } else if ((imBuffer != null) && (pxBuffer == null)) {
            // The image is read into the shared int buffer with stride tw before the effect runs.
            buffer = getIntBuffer((int[]) null);
            RenderUtil.getImageRgb(imBuffer, buffer, 0, tw, 0, 0, tw, th);
            buffer = RenderUtil.applyEffect(g, buffer, tx, ty, tw, th, tflip, hasAlpha, hasSemiTransparency);
        } else {
            return false;
        }
        if (buffer != null) {
            // Drawn with the effect buffer's own size and alpha, which can differ from tw and th.
            RenderUtil.drawRgb(g, buffer, 0, RenderUtil.effectBufferWidth, tx, ty, RenderUtil.effectBufferWidth, RenderUtil.effectBufferHeight, RenderUtil.effectBufferAlpha, true, 0, -1, false);
        }
        return true;
    }
}
