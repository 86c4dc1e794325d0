import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends GameCanvas implements Runnable {

    // milliseconds per frame
    static final int FRAME_MS = 1000 / 15;

    MIDlet midlet;
    Display display;
    private Thread loopThread;

    /**
     * True while the game is paused; the sound thread waits on lock meanwhile.
     */
    static boolean suspended;
    static final Object lock = new Object();

    protected static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] ihdrType = {73, 72, 68, 82};
    protected static final byte[] plteType = {80, 76, 84, 69};
    protected static final byte[] idatType = {73, 68, 65, 84};
    public static int auxP;
    public static int anchorX;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;

    /**
     * Copies a source image into the target buffer, clipped to the target and the clip rectangle.
     * Bits 0..2 of transform select the orientation (bit 2 swaps the axes); blendMode 0 copies,
     * 1 copies only pixels with any alpha, 3 skips the color key, others blend by alpha.
     */
    static void blitARGB(int[] target, int targetWidth, int targetHeight, int targetAlpha, int x, int y, int[] source, int sourceWidth, int sourceHeight, int blendMode, int transform, int colorKey) {
        // Each precondition is reported through GameCanvas.assertTrue. The code after these checks
        // does not test the same conditions again.
        if (target == null) {
            GameCanvas.assertTrue(false, "BlitARGB: Target is null!");
        }

        if (source == null) {
            GameCanvas.assertTrue(false, "BlitARGB: Source is null!");
        }

        if (target == source) {
            GameCanvas.assertTrue(false, "BlitARGB: Target is same as Source!");
        }

        // Pixels are stored row-major at row * width + column, so the array must hold at least
        // width * height entries.
        if (target.length < targetWidth * targetHeight) {
            GameCanvas.assertTrue(false, "BlitARGB: Target array is smaller than the dimensions indicate!");
        }

        if (source.length < sourceWidth * sourceHeight) {
            GameCanvas.assertTrue(false, "BlitARGB: Target array is smaller than the dimensions indicate!");
        }

        if (sourceWidth > 0 && sourceHeight > 0) {
            // Clipping works on the footprint in the target. A 10x4 source with bit 2 set covers 4
            // columns and 10 rows.
            if ((transform & 4) != 0) {
                int swap = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = swap;
            }

            // The area is clipped first to the target, then to the clip rectangle: clipX to clipX
            // + clipW across, and clipY to clipY + clipH down. Example: x = -3, sourceWidth
            // 10, clipX 0, clipW 100 gives columns 0 to 7.
            int left = x > 0 ? x : 0;
            int right = x + sourceWidth < targetWidth ? x + sourceWidth : targetWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + sourceHeight < targetHeight ? y + sourceHeight : targetHeight;
            int clipLeft = left > clipX ? left : clipX;
            int clipRight = right < clipX + clipW ? right : clipX + clipW;
            int clipTop = top > clipY ? top : clipY;
            int clipBottom = bottom < clipY + clipH ? bottom : clipY + clipH;
            // Equal edges are allowed. They give a zero span, and the loops then write nothing.
            if (clipLeft <= clipRight && clipTop <= clipBottom) {
                int spanWidth = clipRight - clipLeft;
                int spanHeight = clipBottom - clipTop;
                // The part of each source row that lies outside the span, added after each row to
                // reach the next row's start.
                int sourceSkip = sourceWidth - spanWidth;
                int targetStep = 0;
                int targetSkip = 0;
                int targetPos = 0;
                int sourcePos = 0;
                int orientation = transform & 7;
                // Swaps back to source order, because the loops below walk source rows. With the
                // axes swapped, spanWidth now counts source columns, and each source row fills one
                // target column.
                if ((orientation & 4) != 0) {
                    int swapSpan = spanWidth;
                    spanWidth = spanHeight;
                    spanHeight = swapSpan;
                    int swapSize = sourceWidth;
                    sourceWidth = sourceHeight;
                    sourceHeight = swapSize;
                    sourceSkip = sourceWidth - spanWidth;
                }

                // Start positions and strides are set one step before the first pixel.
                if (orientation == 0) {
                    // Straight copy. Both positions start one pixel early because the loops
                    // advance before writing. Example: clipTop 2, clipLeft 5, targetWidth 100
                    // gives targetPos 204, so the first write lands at 205.
                    targetStep = 1;
                    targetSkip = targetWidth - spanWidth;
                    targetPos = clipTop * targetWidth + clipLeft - 1;
                    sourcePos = (clipTop - y) * sourceWidth + (clipLeft - x) - 1;
                } else if (orientation == 1) {
                    // Mirrored horizontally, with each row written from clipRight - 1 leftward.
                    // After a row, targetPos sits at clipLeft, and adding targetWidth + spanWidth
                    // moves it to clipRight on the next row.
                    targetStep = -1;
                    targetSkip = targetWidth + spanWidth;
                    targetPos = clipTop * targetWidth + clipRight;
                    sourcePos = (clipTop - y) * sourceWidth + (sourceWidth - (clipRight - x)) - 1;
                } else if (orientation == 2) {
                    // Flipped vertically, starting on the bottom row. The negative skip moves up
                    // one row and back to clipLeft - 1.
                    targetStep = 1;
                    targetSkip = -(targetWidth + spanWidth);
                    targetPos = (clipBottom - 1) * targetWidth + clipLeft - 1;
                    sourcePos = (sourceHeight - (clipBottom - y)) * sourceWidth + (clipLeft - x) - 1;
                } else if (orientation == 3) {
                    // Both flips. Rows are written right to left, from the bottom row upward.
                    targetStep = -1;
                    targetSkip = -(targetWidth - spanWidth);
                    targetPos = (clipBottom - 1) * targetWidth + clipRight;
                    sourcePos = (sourceHeight - (clipBottom - y)) * sourceWidth + (sourceWidth - (clipRight - x)) - 1;
                } else if (orientation == 4) {
                    // Orientations 4 to 7 swap the axes, so each step moves one target row and
                    // targetSkip moves to the neighbouring column. This one walks down each column
                    // starting at clipRight - 1 and moves one column left per source row.
                    targetStep = targetWidth;
                    targetSkip = -(targetWidth * spanWidth) - 1;
                    targetPos = (clipTop - 1) * targetWidth + clipRight - 1;
                    sourcePos = (sourceHeight - (clipRight - x)) * sourceWidth + (clipTop - y) - 1;
                } else if (orientation == 5) {
                    // Walks up each column from clipBottom - 1 and moves one column left per
                    // source row.
                    targetStep = -targetWidth;
                    targetSkip = targetWidth * spanWidth - 1;
                    targetPos = clipBottom * targetWidth + clipRight - 1;
                    sourcePos = (sourceHeight - (clipRight - x)) * sourceWidth + (sourceWidth - (clipBottom - y)) - 1;
                } else if (orientation == 6) {
                    // Walks down each column and moves one column right per source row.
                    targetStep = targetWidth;
                    targetSkip = -(targetWidth * spanWidth) + 1;
                    targetPos = (clipTop - 1) * targetWidth + clipLeft;
                    sourcePos = (clipLeft - x) * sourceWidth + (clipTop - y) - 1;
                } else if (orientation == 7) {
                    // Walks up each column and moves one column right per source row.
                    targetStep = -targetWidth;
                    targetSkip = targetWidth * spanWidth + 1;
                    targetPos = clipBottom * targetWidth + clipLeft;
                    sourcePos = (clipLeft - x) * sourceWidth + (sourceWidth - (clipBottom - y)) - 1;
                }

                int rows = spanHeight;
                if (blendMode == 0) {
                    while (--rows >= 0) {
                        int cols = spanWidth;
                        while (--cols >= 0) {
                            targetPos += targetStep;
                            sourcePos++;
                            target[targetPos] = source[sourcePos];
                        }

                        targetPos += targetSkip;
                        sourcePos += sourceSkip;
                    }
                } else if (blendMode == 1) {
                    while (--rows >= 0) {
                        int cols = spanWidth;
                        while (--cols >= 0) {
                            targetPos += targetStep;
                            sourcePos++;
                            // Any nonzero alpha counts. Only fully transparent source pixels leave
                            // the target unchanged.
                            if ((source[sourcePos] & ~0xffffff) != 0) {
                                target[targetPos] = source[sourcePos];
                            }
                        }

                        targetPos += targetSkip;
                        sourcePos += sourceSkip;
                    }
                } else if (blendMode != 3 && targetAlpha == 0) {
                    while (--rows >= 0) {
                        int cols = spanWidth;
                        while (--cols >= 0) {
                            targetPos += targetStep;
                            sourcePos++;
                            // Shifting right by 24 keeps the sign bit, so the mask is needed to
                            // get 0..255.
                            int alpha = source[sourcePos] >> 24 & 0xff;
                            if (alpha == 255) {
                                target[targetPos] = source[sourcePos];
                                continue;
                            }
                            if (alpha == 0) {
                                continue;
                            }
                            int opaque = -16777216;
                            int dstRedBlue = target[targetPos] & 0xff00ff;
                            // Red and blue are blended in one int because an 8-bit gap separates
                            // them, and the mask drops any borrow between them. The shift divides
                            // by 256, not 255, so alpha 255 would never reach the source color;
                            // that is why fully opaque pixels are copied above instead. Example:
                            // target red 0, source red 255, alpha 128 gives 0 + (255 * 128 >> 8) =
                            // 127.
                            int blendedRedBlue = opaque | dstRedBlue + (((source[sourcePos] & 0xff00ff) - dstRedBlue) * alpha >> 8) & 0xff00ff;
                            int dstGreen = target[targetPos] & 0xff00;
                            target[targetPos] = blendedRedBlue | dstGreen + (((source[sourcePos] & 0xff00) - dstGreen) * alpha >> 8) & 0xff00;
                        }

                        targetPos += targetSkip;
                        sourcePos += sourceSkip;
                    }
                } else if (blendMode == 3) {
                    while (--rows >= 0) {
                        int cols = spanWidth;
                        while (--cols >= 0) {
                            targetPos += targetStep;
                            sourcePos++;
                            // Compares all 32 bits, alpha included.
                            if (source[sourcePos] != colorKey) {
                                target[targetPos] = source[sourcePos];
                            }
                        }

                        targetPos += targetSkip;
                        sourcePos += sourceSkip;
                    }
                } else {
                    while (--rows >= 0) {
                        int cols = spanWidth;
                        while (--cols >= 0) {
                            targetPos += targetStep;
                            sourcePos++;
                            int dstAlpha = target[targetPos] >> 24 & 0xff;
                            int srcAlpha = source[sourcePos] >> 24 & 0xff;
                            // A transparent target or an opaque source falls through to the plain
                            // copy below.
                            if (dstAlpha != 0 && srcAlpha != 255) {
                                if (srcAlpha == 0) {
                                    continue;
                                }
                                // An opaque target stays opaque, so the faster two-channel blend
                                // is enough.
                                if (dstAlpha == 255) {
                                    int opaque = -16777216;
                                    int dstRedBlue = target[targetPos] & 0xff00ff;
                                    int blendedRedBlue = opaque | dstRedBlue + (((source[sourcePos] & 0xff00ff) - dstRedBlue) * srcAlpha >> 8) & 0xff00ff;
                                    int dstGreen = target[targetPos] & 0xff00;
                                    target[targetPos] = blendedRedBlue | dstGreen + (((source[sourcePos] & 0xff00) - dstGreen) * srcAlpha >> 8) & 0xff00;
                                    continue;
                                }
                                // Both pixels translucent: composite source over target.
                                int outAlpha = 65025 - (255 - dstAlpha) * (255 - srcAlpha) >> 8;
                                if (outAlpha == 0) {
                                    target[targetPos] = 0;
                                    continue;
                                }
                                // Each channel is the source weighted by srcAlpha plus the target
                                // weighted by (255 - srcAlpha) * dstAlpha / 256, divided by the
                                // result alpha. For both alphas at 128, a source red of 255 over a
                                // target red of 0 gives 32640 / 191 = 170.
                                int dstWeight = (255 - srcAlpha) * dstAlpha;
                                int dstRed = target[targetPos] >> 16 & 0xff;
                                int red = ((source[sourcePos] >> 16 & 0xff) * srcAlpha + (dstWeight * dstRed >> 8)) / outAlpha;
                                int dstGreen = target[targetPos] >> 8 & 0xff;
                                int green = ((source[sourcePos] >> 8 & 0xff) * srcAlpha + (dstWeight * dstGreen >> 8)) / outAlpha;
                                int dstBlue = target[targetPos] & 0xff;
                                int blue = ((source[sourcePos] & 0xff) * srcAlpha + (dstWeight * dstBlue >> 8)) / outAlpha;
                                // The shifts and the integer division are not exact, so a channel
                                // can exceed 255. These clamps keep each channel within one byte
                                // so it cannot spill into the next field of the packed pixel.
                                if (red > 255) {
                                    red = 255;
                                }
                                if (green > 255) {
                                    green = 255;
                                }
                                if (blue > 255) {
                                    blue = 255;
                                }
                                target[targetPos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                                continue;
                            }
                            target[targetPos] = source[sourcePos];
                        }

                        targetPos += targetSkip;
                        sourcePos += sourceSkip;
                    }
                }

            }
        }
    }

    /**
     * Fills a rectangle clipped to the target and to the clip rectangle. An opaque color
     * overwrites the pixels; a translucent one blends, using the same rules as blitARGB.
     */
    static void fillRectARGB(int[] target, int targetWidth, int targetHeight, int targetAlpha, int x, int y, int width, int height, int color) {
        if (target == null) {
            GameCanvas.assertTrue(false, "FillRectARGB: Target is null!");
        }

        if (target.length < targetWidth * targetHeight) {
            GameCanvas.assertTrue(false, "FillRectARGB: Target array is smaller than the dimensions indicate!");
        }

        if (width > 0 && height > 0) {
            int left = x > 0 ? x : 0;
            int right = x + width < targetWidth ? x + width : targetWidth;
            int top = y > 0 ? y : 0;
            int bottom = y + height < targetHeight ? y + height : targetHeight;
            int clipLeft = left > clipX ? left : clipX;
            int clipRight = right < clipX + clipW ? right : clipX + clipW;
            int clipTop = top > clipY ? top : clipY;
            int clipBottom = bottom < clipY + clipH ? bottom : clipY + clipH;
            if (clipLeft <= clipRight && clipTop <= clipBottom) {
                int alpha = color >> 24 & 0xff;
                // A fully transparent color changes nothing.
                if (alpha == 0) {
                    return;
                }

                int spanWidth = clipRight - clipLeft;
                int spanHeight = clipBottom - clipTop;
                int rowSkip = targetWidth - spanWidth;
                int pos = clipTop * targetWidth + clipLeft - 1;
                int rows = spanHeight;
                if (alpha == 255) {
                    while (--rows >= 0) {
                        int cols = spanWidth;
                        while (--cols >= 0) {
                            pos++;
                            target[pos] = color;
                        }

                        pos += rowSkip;
                    }
                } else {
                    int colorRedBlue = color & 0xff00ff;
                    int colorGreen = color & 0xff00;
                    if (targetAlpha == 0) {
                        // Starts from the fill color and moves toward the target by 255 - alpha,
                        // which equals blending the color over the target by alpha.
                        int inverseAlpha = 255 - alpha;
                        while (--rows >= 0) {
                            int cols = spanWidth;
                            while (--cols >= 0) {
                                pos++;
                                target[pos] = 0xff000000 | colorRedBlue + (((target[pos] & 0xff00ff) - colorRedBlue) * inverseAlpha >> 8) & 0xff00ff
                                        | colorGreen + (((target[pos] & 0xff00) - colorGreen) * inverseAlpha >> 8) & 0xff00;
                            }

                            pos += rowSkip;
                        }
                    } else {
                        int inverseAlpha = 255 - alpha;
                        while (--rows >= 0) {
                            int cols = spanWidth;
                            while (--cols >= 0) {
                                pos++;
                                int dstAlpha = target[pos] >> 24 & 0xff;
                                // A transparent pixel takes the fill color unchanged, including
                                // its alpha.
                                if (dstAlpha == 0) {
                                    target[pos] = color;
                                    continue;
                                }
                                if (dstAlpha == 255) {
                                    target[pos] = 0xff000000 | colorRedBlue + (((target[pos] & 0xff00ff) - colorRedBlue) * inverseAlpha >> 8) & 0xff00ff
                                            | colorGreen + (((target[pos] & 0xff00) - colorGreen) * inverseAlpha >> 8) & 0xff00;
                                    continue;
                                }
                                // Both translucent: composite the fill color over the pixel.
                                int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                                if (outAlpha == 0) {
                                    target[pos] = 0;
                                    continue;
                                }
                                int dstWeight = (255 - alpha) * dstAlpha;
                                int red = ((color >> 16 & 0xff) * alpha + (dstWeight * (target[pos] >> 16 & 0xff) >> 8)) / outAlpha;
                                int green = ((color >> 8 & 0xff) * alpha + (dstWeight * (target[pos] >> 8 & 0xff) >> 8)) / outAlpha;
                                int blue = ((color & 0xff) * alpha + (dstWeight * (target[pos] & 0xff) >> 8)) / outAlpha;
                                if (red > 255) {
                                    red = 255;
                                }
                                if (green > 255) {
                                    green = 255;
                                }
                                if (blue > 255) {
                                    blue = 255;
                                }
                                target[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                            }

                            pos += rowSkip;
                        }
                    }
                }

            }
        }
    }

    /**
     * The edges run to x + width and y + height inclusive, so the frame covers width + 1 by height
     * + 1 pixels. Each corner is drawn twice, so a translucent color blends the corners twice.
     */
    static void drawFrameARGB(int[] target, int targetWidth, int targetHeight, int targetAlpha, int x, int y, int width, int height, int color) {
        drawLineARGB(target, targetWidth, targetHeight, targetAlpha, x, y, x + width, y, color);
        drawLineARGB(target, targetWidth, targetHeight, targetAlpha, x, y, x, y + height, color);
        drawLineARGB(target, targetWidth, targetHeight, targetAlpha, x + width, y, x + width, y + height, color);
        drawLineARGB(target, targetWidth, targetHeight, targetAlpha, x, y + height, x + width, y + height, color);
    }

    /**
     * Copies the region (x, y, width, height) of the source, clipped to the source, into target
     * rows that start at targetOffset and are targetStride apart. The target must hold
     * targetOffset + (height - 1) * targetStride + width entries.
     */
    static void copyArea(int[] source, int sourceWidth, int sourceHeight, int[] target, int targetOffset, int targetStride, int x, int y, int width, int height) {
        if (target == null) {
            GameCanvas.assertTrue(false, "CopyArea: Target is null!");
        }

        if (source == null) {
            GameCanvas.assertTrue(false, "CopyArea: Source is null!");
        }

        if (target == source) {
            GameCanvas.assertTrue(false, "CopyArea: Target is same as Source!");
        }

        if (target.length < width * height) {
            GameCanvas.assertTrue(false, "CopyArea: Target array is smaller than the dimensions indicate!");
        }

        if (source.length < sourceWidth * sourceHeight) {
            GameCanvas.assertTrue(false, "CopyArea: Target array is smaller than the dimensions indicate!");
        }

        int left = x > 0 ? x : 0;
        int right = x + width < sourceWidth ? x + width : sourceWidth;
        int top = y > 0 ? y : 0;
        int bottom = y + height < sourceHeight ? y + height : sourceHeight;
        if (left <= right && top <= bottom) {
            // Moves the target start past the columns and rows removed by clipping. Example: x =
            // -2, width 10 clips to 8 columns, so target column 2 receives source column 0.
            int targetPos = (left - x) + (top - y) * targetStride - 1 + targetOffset;
            int sourcePos = left + top * sourceWidth - 1;
            int spanWidth = right - left;
            int rows = bottom - top;
            while (--rows >= 0) {
                int cols = spanWidth;
                while (--cols >= 0) {
                    targetPos++;
                    sourcePos++;
                    target[targetPos] = source[sourcePos];
                }

                targetPos += targetStride - spanWidth;
                sourcePos += sourceWidth - spanWidth;
            }
        }
    }

    /**
     * Draws an inclusive Bresenham line, clipped to the target and the clip rectangle. Fully
     * opaque, blended onto an opaque target, or composited when targetAlpha is nonzero.
     */
    static void drawLineARGB(int[] target, int targetWidth, int targetHeight, int targetAlpha, int x1, int y1, int x2, int y2, int color) {
        if (target == null) {
            GameCanvas.assertTrue(false, "DrawLineARGB: Target is null!");
        }

        if (target.length < targetWidth * targetHeight) {
            GameCanvas.assertTrue(false, "DrawLineARGB: Target array is smaller than the dimensions indicate!");
        }

        int alpha = color >> 24 & 0xff;
        if (alpha == 0) {
            return;
        }

        // Clip bounds; for steep lines the axes are swapped below, so x is always the major axis.
        int minX = clipX > 0 ? clipX : 0;
        int maxX = clipX + clipW < targetWidth ? clipX + clipW : targetWidth;
        int minY = clipY > 0 ? clipY : 0;
        int maxY = clipY + clipH < targetHeight ? clipY + clipH : targetHeight;
        // Makes the upper bounds inclusive.
        maxX--;
        maxY--;
        // Skips the line when its bounding box misses the clip area.
        if ((x1 > x2 ? x1 : x2) >= minX && (x1 < x2 ? x1 : x2) <= maxX && (y1 > y2 ? y1 : y2) >= minY
                && (y1 < y2 ? y1 : y2) <= maxY) {
            int deltaX = x2 - x1;
            int deltaY = y2 - y1;
            int steep = 0;
            // For steep lines the coordinates and bounds are swapped, so x is always the major
            // axis and moves by one per pixel.
            if ((deltaY < 0 ? -deltaY : deltaY) > (deltaX < 0 ? -deltaX : deltaX)) {
                steep = 1;
                int swap = x1;
                x1 = y1;
                y1 = swap;
                swap = x2;
                x2 = y2;
                y2 = swap;
                swap = minX;
                minX = minY;
                minY = swap;
                swap = maxX;
                maxX = maxY;
                maxY = swap;
            }

            // Draws left to right along the major axis.
            if (x1 > x2) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
            }

            int length = x2 - x1;
            int minorDelta = y2 - y1 < 0 ? -(y2 - y1) : y2 - y1;
            // Starting the error at half the length rounds to the nearest minor step. From (0,0)
            // to (4,1), the y values are 0, 0, 0, 1, 1.
            int error = length / 2;
            int minorStep = y1 < y2 ? 1 : -1;
            // Advance the start to the left clip edge.
            if (x1 < minX) {
                // Replays the error for each skipped column, so the start stays on the same line.
                for (int skipX = x1; skipX < minX; skipX++) {
                    error -= minorDelta;
                    if (error < 0) {
                        y1 += minorStep;
                        error += length;
                    }
                }

                x1 = minX;
            }

            // Then advances until the minor coordinate is inside the clip range.
            while (y1 < minY || y1 > maxY) {
                x1++;
                error -= minorDelta;
                if (error < 0) {
                    y1 += minorStep;
                    error += length;
                }
            }

            // Counts both endpoints, with the far end cut at maxX.
            int count = (x2 < maxX ? x2 : maxX) - (x1 - 1);
            int pos;
            int majorStride;
            int minorStride;
            // After the swap, x1 holds the target row, which is why the position is x1 *
            // targetWidth + y1.
            if (steep != 0) {
                pos = x1 * targetWidth + y1;
                majorStride = targetWidth;
                minorStride = minorStep;
            } else {
                pos = y1 * targetWidth + x1;
                majorStride = 1;
                minorStride = minorStep > 0 ? targetWidth : -targetWidth;
            }

            if (alpha == 255) {
                while (--count >= 0) {
                    target[pos] = color;
                    pos += majorStride;
                    error -= minorDelta;
                    if (error < 0) {
                        y1 += minorStep;
                        pos += minorStride;
                        error += length;
                        // The minor coordinate only moves one way, so once it leaves the clip
                        // range no later pixel can be visible.
                        if (y1 >= minY && y1 <= maxY) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }

            if (targetAlpha == 0) {
                while (--count >= 0) {
                    int opaque = -16777216;
                    int dstRedBlue = target[pos] & 0xff00ff;
                    int blendedRedBlue = opaque | dstRedBlue + (((color & 0xff00ff) - dstRedBlue) * alpha >> 8) & 0xff00ff;
                    int dstGreen = target[pos] & 0xff00;
                    target[pos] = blendedRedBlue | dstGreen + (((color & 0xff00) - dstGreen) * alpha >> 8) & 0xff00;
                    pos += majorStride;
                    error -= minorDelta;
                    if (error < 0) {
                        y1 += minorStep;
                        pos += minorStride;
                        error += length;
                        if (y1 >= minY && y1 <= maxY) {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }

            while (--count >= 0) {
                int dstAlpha = target[pos] >> 24 & 0xff;
                if (dstAlpha == 0) {
                    target[pos] = color;
                } else if (dstAlpha == 255) {
                    int opaque = -16777216;
                    int dstRedBlue = target[pos] & 0xff00ff;
                    int blendedRedBlue = opaque | dstRedBlue + (((color & 0xff00ff) - dstRedBlue) * alpha >> 8) & 0xff00ff;
                    int dstGreen = target[pos] & 0xff00;
                    target[pos] = blendedRedBlue | dstGreen + (((color & 0xff00) - dstGreen) * alpha >> 8) & 0xff00;
                } else {
                    int outAlpha = 65025 - (255 - dstAlpha) * (255 - alpha) >> 8;
                    if (outAlpha == 0) {
                        target[pos] = 0;
                    } else {
                        int dstWeight = (255 - alpha) * dstAlpha;
                        int red = ((color >> 16 & 0xff) * alpha + (dstWeight * (target[pos] >> 16 & 0xff) >> 8)) / outAlpha;
                        int green = ((color >> 8 & 0xff) * alpha + (dstWeight * (target[pos] >> 8 & 0xff) >> 8)) / outAlpha;
                        int blue = ((color & 0xff) * alpha + (dstWeight * (target[pos] & 0xff) >> 8)) / outAlpha;
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        target[pos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                    }
                }

                pos += majorStride;
                error -= minorDelta;
                if (error < 0) {
                    y1 += minorStep;
                    pos += minorStride;
                    error += length;
                    if (y1 >= minY && y1 <= maxY) {
                        continue;
                    }
                    break;
                }
            }
        }
    }

    GameEngine(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    /**
     * The sprites and fonts from the packs.
     */
    static KeyCodes unitSprite;
    static KeyCodes tileSprite;
    static KeyCodes fontSprite;
    static BitmapFont bitmapFont;
    static final String introText = "Arrow keys walk, fire acts.\nThe text wraps at its width.";
    static short[] introLines;

    /**
     * The camera: the view's top left in 8.8 fixed point on the map.
     */
    static int cameraX;
    static int cameraY;

    void initGame() {
        gameState = 0;
        openPack("DataSprites");
        unitSprite = new KeyCodes();
        unitSprite.load(readPackData(0), 0);
        fontSprite = new KeyCodes();
        fontSprite.load(readPackData(1), 0);
        byte[] charMap = readPackData(2);
        short[] map = new short[charMap.length / 2];
        for (int i = 0; i < map.length; i++) {
            map[i] = (short) readShort(charMap, 2 * i);
        }
        fontSprite.setCharMap(map);
        tileSprite = new KeyCodes();
        tileSprite.load(readPackData(3), 0);
        fontSprite.bitmapFont = bitmapFont = new BitmapFont("DataBitmapFont");
        // computeLineBreaks answers in a table that the next call overwrites
        short[] lines = fontSprite.computeLineBreaks(introText, ScreenLayout.labelWidth - 40, 0, false);
        introLines = new short[lines.length];
        System.arraycopy(lines, 0, introLines, 0, lines.length);
        SpriteAnimator.initCells(viewWidth, viewHeight, 24, 24);
        openPack("DataMap");
        SpriteAnimator.configureCell(0, readPackData(0), readPackData(1), readPackData(2), tileSprite, 0, 0, 0, 0, false);
        initMap();
        loadLevel();
        SpriteAnimator.initPlayers(1);
        try {
            SpriteAnimator.loadSound("DataSounds", 0, false);
        } catch (Exception e) {
            debugLog("InitGame: no sound: " + e);
        }
        display.setCurrent(this);
    }

    /**
     * Starts the game loop, unless it runs already or the game has ended.
     */
    void resumeGame() {
        suspended = false;
        for (int i = 0; i < SpriteAnimator.players.length; i++) {
            SpriteAnimator.resumePlayer(i);
        }
        SpriteAnimator.resumeAll();
        if (loopThread == null && gameState != -1) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * Halts the game loop; resumeGame starts it again.
     */
    void pauseGame() {
        loopThread = null;
        suspended = true;
        for (int i = 0; i < SpriteAnimator.players.length; i++) {
            SpriteAnimator.pausePlayer(i);
        }
        SpriteAnimator.resumeAll();
    }

    /**
     * The game loop: updates and repaints every frame until it is paused or gameState is -1.
     */
    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (loopThread == self && gameState != -1) {
            long now = System.currentTimeMillis();
            setFrameTime((int) (now - last));
            last = now;
            updateGame();
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        if (gameState == -1 && midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * The direction keys repeat while they are held, as a phone repeats a held key: each frame
     * counts them as pressed again (the units' controllers walk a step per press).
     */
    static final int REPEATING_KEYS = 1 << UP | 1 << DOWN | 1 << LEFT | 1 << RIGHT;

    /**
     * One frame: held direction keys repeat; the fire key plays the sound; the units of the level
     * run their frame (the player's unit reads the keys, the camera follows it and the map
     * scrolls with the camera); the view, the timers and the effects go on; the frame's key
     * presses are used up; the sound commands queued run.
     */
    void updateGame() {
        keysPressed |= keysHeld & REPEATING_KEYS;
        if ((keysPressed & 1 << FIRE) != 0) {
            SpriteAnimator.playSound(0, 0, 100, 1, 0);
        }
        // a dialog that the units' controllers open with showDialog holds the player's unit
        // (updateUnit): fire or a soft key closes it, and one that is not modal closes by itself
        // when the delay it was shown with (setDelay) has run out
        if (activeDialog != -1 && ((keysPressed & (1 << FIRE | 1 << SOFT_KEYS)) != 0 || !dialogModal && delayTime == 0)) {
            closeDialog();
            keysPressed = 0;
        }
        updateUnits();
        // a unit that walked into a door (checkTouch keeps the exit and raises event 5)
        // comes out at the exit
        if (lastEvent == 5) {
            lastEvent = -1;
            lastEventUnit.behavior.commitMove();
        }
        updateView();
        updateTimers();
        updateEffects();
        commitInput();
        SpriteAnimator.resumeAll();
    }

    /**
     * Draws the map, the units over it and the panel under it.
     */
    protected void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        SpriteAnimator.drawLayer(g, 0, 0, 0);
        g.setClip(0, 0, viewWidth, viewHeight);
        drawUnits();
        // the aim of modes 8 and 9 (UnitController.aimTarget): a red cross
        if ((UnitController.mode2 == 8 || UnitController.mode2 == 9) && UnitController.aimTarget != null) {
            int x = (UnitController.aimTarget.posX + 128 >> 8) - SpriteAnimator.cellState[0][13];
            int y = (UnitController.aimTarget.posY + 128 >> 8) - SpriteAnimator.getCellY(0);
            g.setColor(0xff0000);
            g.drawLine(x - 6, y, x + 6, y);
            g.drawLine(x, y - 6, x, y + 6);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // the panel under the map: a sprite frame plainly and flipped, the text, the status line
        unitSprite.paintFrameModule(g, 0, ScreenLayout.panelLeft + 8, getHeight() - 4, 0, 0, 0);
        unitSprite.paintFrameModule(g, 0, ScreenLayout.panelLeft + 26, getHeight() - 4, 1, 0, 0);
        fontSprite.drawText(g, introText, introLines, ScreenLayout.panelLeft + 40, viewHeight + 2, 0, -1, 0, -1);
        String status = "Frame " + frameCount;
        if (player != null) {
            int slot = player.behavior.stateBytes[0];
            status += " HP " + player.ammo + " mode " + UnitController.mode2 + " slot " + slot
                    + (slot > 0 ? ":" + (ammoCounts[UnitController.normalizeDirection(slot)] & 0xffff) : "");
        }
        if (activeDialog != -1) {
            status += " dialog " + activeDialog;
        } else if (dialogOpen) {
            // the item's dialog (mode 10, openDialog): its box and its four values
            g.setColor(0xffffff);
            g.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);
            drawString(g, dialogValues[0] + " " + dialogValues[1] + " " + dialogValues[2] + " " + dialogValues[3],
                    dialogX + 4, dialogY + 4, dialogX + dialogWidth);
        }
        drawString(g, status, ScreenLayout.panelLeft + 40, ScreenLayout.titleY + 10, getWidth() - 6);
        frameCount++;
    }

    /**
     * Draws s with the bitmap font from x, y; the line ends before right (MicroEmulator's drawRGB
     * does not clip).
     */
    void drawString(Graphics g, String s, int x, int y, int right) {
        for (int i = 0; i < s.length() && x < right; i++) {
            x += bitmapFont.drawChar(g, s.charAt(i), x, y);
        }
    }

    /**
     * The running game, so that the static members reach its Display.
     */
    static GameEngine current;

    {
        current = this;
    }

    // The player's unit (set by the level). vehicle is the unit that the exits of the driven
    // vehicle (UnitController.leader) put back on the map beside it and then clear
    // (UnitController's moveBeside and resetCurrent, which also place the player's sprite and,
    // through its setMode(0), make it the active unit again): the player's own unit, which
    // UnitController.updateFrame sets here while it drives (mode 6).
    static Unit player;
    static Unit vehicle;

    // Keys. The code numbers the keys 1 up, 2 down, 3 left, 4 right, 5 fire, 6 the menu (soft)
    // key, 7..15 the digits 1..9 (8, 10, 12, 14 and 11 double the directions and fire; 7, 9, 13,
    // 15 are the diagonals), 16 the digit 0, 17 star and 18 pound. keyMasks maps each number to
    // its bits in GameCanvas.keysHeld/keysPressed, which hold game actions: the digits 1, 3, 7, 9
    // are GAME_A..GAME_D; the soft keys, 0, star and pound have bits of their own (GameCanvas'
    // SOFT_KEYS, ZERO_KEY, STAR_KEY, POUND_KEY), other keys without a game action bit 0.
    static final int[] keyMasks = {0, 1 << UP, 1 << DOWN, 1 << LEFT, 1 << RIGHT, 1 << FIRE, 1 << SOFT_KEYS,
            1 << GAME_A, 1 << UP, 1 << GAME_B, 1 << LEFT, 1 << FIRE, 1 << RIGHT, 1 << GAME_C, 1 << DOWN,
            1 << GAME_D, 1 << ZERO_KEY, 1 << STAR_KEY, 1 << POUND_KEY};
    static int keysBefore;
    static int keysNow;
    static int keysFrame = -1;
    /**
     * Presses counted per key number by whoever reads the keys; pendingCommands holds the
     * commands (bit n: command n) queued by the network or a replay.
     */
    static int[] inputCounts = new int[keyMasks.length];
    static int pendingCommands;
    static int activeInputDevice = -1;

    /**
     * True if the key was pressed since the last frame update.
     */
    static boolean isKeyPressed(int key) {
        return (keysPressed & keyMasks[key]) != 0;
    }

    /**
     * True while the key is down.
     */
    static boolean isKeyHeld(int key) {
        return (keysHeld & keyMasks[key]) != 0;
    }

    /**
     * True if the key was down at the last frame that read the keys and is up now.
     */
    static boolean isKeyReleased(int key) {
        if (keysFrame != frameCount) {
            keysBefore = keysFrame == frameCount - 1 ? keysNow : keysHeld;
            keysNow = keysHeld;
            keysFrame = frameCount;
        }
        return (keysBefore & ~keysNow & keyMasks[key]) != 0;
    }

    /**
     * The pointer device in use, or -1 when the game is played with the keys.
     */
    static int inputDevice() {
        return activeInputDevice;
    }

    static boolean hasCommand(int command) {
        return (pendingCommands & 1 << command) != 0;
    }

    /**
     * Ends the frame's input: the presses are used up.
     */
    static void commitInput() {
        keysPressed = 0;
        pendingCommands = 0;
    }

    static void resetInput() {
        keysHeld = keysPressed = keysBefore = keysNow = 0;
        pendingCommands = 0;
        for (int i = 0; i < inputCounts.length; i++) {
            inputCounts[i] = 0;
        }
    }

    // Sounds: channel is the player (0..2) of SpriteAnimator's sound player, sound the index of a
    // loaded sound; weaponSounds holds the sound of each weapon slot.
    static int[] weaponSounds;

    static void playSound(int channel, int sound, boolean loop) {
        if (SpriteAnimator.players == null || sound < 0 || sound >= SpriteAnimator.playerCount || channel >= SpriteAnimator.players.length) {
            return;
        }
        SpriteAnimator.playSound(channel, sound, 100, loop ? -1 : 1, 0);
    }

    static void playWeaponSound(byte slot) {
        if (weaponSounds != null && slot >= 0 && slot < weaponSounds.length) {
            playSound(1, weaponSounds[slot], false);
        }
    }

    static void vibrate(int ms) {
        if (current != null && current.display != null) {
            current.display.vibrate(ms);
        }
    }

    // The camera (cameraX/cameraY, the view's top left in 8.8 fixed point on the map) moves
    // toward its target by 1/cameraSpeed of the distance per update. shakeTime (ms) shakes the
    // view by up to camShake pixels; shakeX/shakeY are the current offsets.
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed = 4;
    static int camShake = 4;
    static int shakeTime;
    static int shakeX;
    static int shakeY;
    static boolean shakeActive;
    /**
     * The facing that the camera leads in: 0 right, 1 left, 2 down, 3 up.
     */
    static int facingDir;
    /**
     * Where the player's move goes, in pixels, and its direction (-1..1 on each axis).
     */
    static int moveTargetX;
    static int moveTargetY;
    static int moveDirX;
    static int moveDirY;

    /**
     * Aims the camera at the point (pixels), moved by leadX, leadY pixels; updateView moves it.
     */
    static void followCamera(int x, int y, int leadX, int leadY) {
        int left = x + leadX - (viewWidth >> 1);
        int top = y + leadY - (viewHeight >> 1);
        int right = SpriteAnimator.cellState[0][5] - viewWidth;
        int bottom = SpriteAnimator.cellState[0][6] - viewHeight;
        left = left > right ? right : left;
        top = top > bottom ? bottom : top;
        cameraTargetX = (left < 0 ? 0 : left) << 8;
        cameraTargetY = (top < 0 ? 0 : top) << 8;
    }

    /**
     * Puts the camera on the point at once.
     */
    static void centerCamera(int x, int y, int leadX, int leadY) {
        followCamera(x, y, leadX, leadY);
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        refreshView();
    }

    /**
     * Follows a point given in 8.8 fixed point.
     */
    static void trackPosition(int x, int y) {
        followCamera(x + 128 >> 8, y + 128 >> 8, 0, 0);
    }

    /**
     * Keeps the camera on the point (pixels): aims it there and moves it a step.
     */
    static void focusUnit(int x, int y) {
        followCamera(x, y, 0, 0);
        updateView();
    }

    static void jumpTo(int x, int y) {
        centerCamera(x + 128 >> 8, y + 128 >> 8, 0, 0);
    }

    /**
     * Moves the camera a step toward its target, runs the shake and scrolls the map.
     */
    static void updateView() {
        cameraX += (cameraTargetX - cameraX) / (cameraSpeed > 0 ? cameraSpeed : 1);
        cameraY += (cameraTargetY - cameraY) / (cameraSpeed > 0 ? cameraSpeed : 1);
        shakeTime -= frameTime;
        shakeActive = shakeTime > 0;
        shakeX = shakeActive ? random(-camShake, camShake + 1) : 0;
        shakeY = shakeActive ? random(-camShake, camShake + 1) : 0;
        refreshView();
    }

    /**
     * Scrolls the map to the camera.
     */
    static void refreshView() {
        if (SpriteAnimator.cellState != null) {
            SpriteAnimator.setCellOffset(0, (cameraX >> 8) + shakeX, (cameraY >> 8) + shakeY);
        }
        viewDirty = true;
    }

    static void resetCamera() {
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        camOffsetX = camOffsetY = camVelX = camVelY = 0;
        shakeTime = shakeX = shakeY = 0;
        shakeActive = false;
        refreshView();
    }

    static void shakeScreen(int ms) {
        shakeTime = ms;
        shakeActive = true;
    }

    static void setFacingDir(int dir) {
        facingDir = dir;
    }

    static void setMoveTarget(int x, int y, int dirX, int dirY) {
        moveTargetX = x;
        moveTargetY = y;
        moveDirX = dirX;
        moveDirY = dirY;
    }

    /**
     * True if the unit's position lies in the view.
     */
    static boolean isOnScreen(Unit unit) {
        return isVisible(unit.posX, unit.posY);
    }

    static boolean isOnScreen(UnitController controller) {
        return isOnScreen(controller.owner);
    }

    // The map: SpriteAnimator's tiled layer 0. A tile index is row * mapWidth + column. A tile
    // value holds its kind in bits 5..7 (0x40 a step, 0x80 solid, 0xa0 water, 0xc0 a ramp, 0xe0 a
    // hole) and its level in bits 0..4. mapWidth and mapHeight (tiles) are set by initMap.
    static int mapWidth;
    static int mapHeight;
    static int tileSize;

    /**
     * Reads the map's size from layer 0; called once the layer is configured.
     */
    static void initMap() {
        mapWidth = SpriteAnimator.cellState[0][2];
        mapHeight = SpriteAnimator.cellState[0][3];
        tileSize = SpriteAnimator.cellSize[2];
    }

    /**
     * The index of the tile under the point (pixels) on the layer, or -1 off the map.
     */
    static int tileIndex(int layer, int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        int column = x / SpriteAnimator.cellSize[2];
        int row = y / SpriteAnimator.cellSize[5];
        int columns = SpriteAnimator.cellState[layer][2];
        return column >= columns || row >= SpriteAnimator.cellState[layer][3] ? -1 : row * columns + column;
    }

    /**
     * The value of the map's tile at the index; off the map it is a solid tile.
     */
    static int tileAt(int index) {
        int columns = SpriteAnimator.cellState[0][2];
        if (index < 0 || index >= columns * SpriteAnimator.cellState[0][3]) {
            return 0x80;
        }
        int tile = SpriteAnimator.getCellTile(0, index % columns, index / columns);
        return terrain != null && tile < terrain.length ? terrain[tile] & 0xff : tile;
    }

    /**
     * The value of the tile under the point (pixels).
     */
    static int getTileValue(int layer, int x, int y) {
        return tileAt(tileIndex(layer, x, y));
    }

    static int cellColumn(int layer, int x) {
        return x / SpriteAnimator.cellSize[2];
    }

    static int cellRow(int layer, int y) {
        return y / SpriteAnimator.cellSize[5];
    }

    /**
     * The row of y (pixels), kept on the layer.
     */
    static int clampRow(int layer, int y) {
        int row = y / SpriteAnimator.cellSize[5];
        int last = SpriteAnimator.cellState[layer][3] - 1;
        return row < 0 ? 0 : row > last ? last : row;
    }

    // The other names that the code uses for tileAt (a tile's value), tileIndex (the index under a
    // point in pixels) and blockIndex (the block under a point in 8.8 fixed point). They stay as
    // the code calls them, so that its lines stay as they are; each passes to the one above.
    static int tileFlags(int index) {
        return tileAt(index);
    }

    static int tileHeight(int index) {
        return tileAt(index);
    }

    static int tileValue(int index) {
        return tileAt(index);
    }

    static int tileData(int index) {
        return tileAt(index);
    }

    static int cellLevel(int index) {
        return tileAt(index);
    }

    static int getTileInfo(int index) {
        return tileAt(index);
    }

    static int getTileFlags(int index) {
        return tileAt(index);
    }

    static int getTileValue(int index) {
        return tileAt(index);
    }

    static int tileKind(int layer, int x, int y) {
        return getTileValue(layer, x, y);
    }

    /**
     * The index (not the value) of the tile under the point, as tileIndex.
     */
    static int tileAt(int layer, int x, int y) {
        return tileIndex(layer, x, y);
    }

    static int cellIndex(int layer, int x, int y) {
        return tileIndex(layer, x, y);
    }

    static int cellIndexAt(int layer, int x, int y) {
        return tileIndex(layer, x, y);
    }

    static int getTileIndex(int layer, int x, int y) {
        return tileIndex(layer, x, y);
    }

    static int getCell(int layer, int x, int y) {
        return tileIndex(layer, x, y);
    }

    static int cellIndex(int x, int y) {
        return blockIndex(x, y);
    }

    static int cellIndexAt(int x, int y) {
        return blockIndex(x, y);
    }

    // Tests on tile values.
    static boolean isSolidTile(int tile) {
        return (tile & 0xe0) == 0x80;
    }

    static boolean isStepTile(int tile) {
        return (tile & 0xe0) == 0x40;
    }

    static boolean isWaterTile(int tile) {
        return (tile & 0xe0) == 0xa0;
    }

    static boolean isRamp(int tile) {
        return (tile & 0xe0) == 0xc0;
    }

    /**
     * Solid tiles and holes stop a unit.
     */
    static boolean isBlockingTile(int tile) {
        return (tile & 0xe0) == 0x80 || (tile & 0xe0) == 0xe0;
    }

    /**
     * Ramps and steps join the levels, so a unit crosses them from any level.
     */
    static boolean isPassable(int tile) {
        return isRamp(tile) || isStepTile(tile);
    }

    /**
     * A tile that a unit on it takes the level of whatever it moves with (water and ramps).
     */
    static boolean isLayerNeutral(int tile) {
        return isWaterTile(tile) || isRamp(tile);
    }

    /**
     * True if the tile under the unit does not stop it.
     */
    static boolean isTileOpen(Unit unit) {
        return !isBlockingTile(tileAt(tileIndex(0, unit.posX + 128 >> 8, unit.posY + 128 >> 8)));
    }

    /**
     * True if no tile stops the unit within distance pixels ahead of its facing (direction & 3).
     */
    static boolean hasClearLine(Unit unit, int distance) {
        int dir = (unit.direction & 3) * 4;
        int step = SpriteAnimator.cellSize[2] < SpriteAnimator.cellSize[5] ? SpriteAnimator.cellSize[2] : SpriteAnimator.cellSize[5];
        for (int d = step; d <= distance; d += step) {
            int x = (unit.posX + directionVectors[dir * 2] * d) + 128 >> 8;
            int y = (unit.posY + directionVectors[dir * 2 + 1] * d) + 128 >> 8;
            if (isBlockingTile(getTileValue(0, x, y))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the unit has left the map.
     */
    static boolean canMoveOut(Unit unit) {
        int x = unit.posX >> 8;
        int y = unit.posY >> 8;
        return x < 0 || y < 0 || x >= SpriteAnimator.cellState[0][5] || y >= SpriteAnimator.cellState[0][6];
    }

    // The block grid: the map in blocks of blockWidth x blockHeight pixels, blockCols x blockRows
    // of them, each with a type (blockTypes, low 6 bits) that picks its shapes, slopes and paths.
    // The code names it in several ways; setBlocks sets all the names.
    static int blockWidth, blockHeight, blockCols, blockRows, cellCount;
    static int tileWidth, tileHeight, cellWidth, cellHeight, tilesPerRow, mapColumns, gridColumns, tileRows;
    static byte[] blockTypes, tileMap, cellMap;

    static void setBlocks(byte[] types, int columns, int rows, int width, int height) {
        blockTypes = tileMap = cellMap = types;
        cellCount = types.length;
        blockCols = tilesPerRow = mapColumns = gridColumns = columns;
        blockRows = tileRows = rows;
        blockWidth = tileWidth = cellWidth = width;
        blockHeight = tileHeight = cellHeight = height;
    }

    /**
     * The block under the point in 8.8 fixed point, or -1 off the grid.
     */
    static int blockIndex(int x, int y) {
        if (blockWidth <= 0 || blockHeight <= 0) {
            return -1;
        }
        int column = (x + 128 >> 8) / blockWidth;
        int row = (y + 128 >> 8) / blockHeight;
        return x < 0 || y < 0 || column >= blockCols || row >= blockRows ? -1 : row * blockCols + column;
    }

    /**
     * The type of the block under the point in 8.8 fixed point, 0 off the grid.
     */
    static int groupAt(int x, int y) {
        int block = blockIndex(x, y);
        return block < 0 ? 0 : blockTypes[block] & 63;
    }

    // The path points of each block: 8 shorts per point: x and y (pixels in the block), the
    // link values of parts 2 and 3 (a nibble per side 0..3) and a frame per side. The code names
    // the table in several ways; setPoints sets all the names.
    static short[][] tilePoints, tileGrid, pathTable, cellNodes;

    static void setPoints(short[][] points) {
        tilePoints = tileGrid = pathTable = cellNodes = points;
    }

    /**
     * The link value (0..15) of a point's side in part 2 or 3 of its entry.
     */
    static int tileLink(int block, int point, int part, int side) {
        return tilePoints[block][point * 8 + part] >> (side << 2) & 0xf;
    }

    // Path nodes: a short holding the type (bits 12..15), and x (bits 6..11) and y (bits 0..5),
    // which are a block and a point of it, or for type 10 an area group and index.
    static short cellXOf(int node) {
        return (short) (node >> 6 & 0x3f);
    }

    static short cellYOf(int node) {
        return (short) (node & 0x3f);
    }

    static int cellType(int node) {
        return node >> 12 & 0xf;
    }

    // Areas: per group, 5 shorts per area: x, y, width, height (pixels) and its kind.
    static int areaX(int group, int index) {
        return areaTable[group][index * 5] << 8;
    }

    static int areaY(int group, int index) {
        return areaTable[group][index * 5 + 1] << 8;
    }

    static int areaWidth(int group, int index) {
        return areaTable[group][index * 5 + 2];
    }

    static int areaHeight(int group, int index) {
        return areaTable[group][index * 5 + 3];
    }

    // Unit scripts, by script index: commands (800 and up) each followed by their arguments.
    // The code names the table in several ways; setScripts sets all the names.
    static short[][] scripts, scriptTable, paths;

    static void setScripts(short[][] table) {
        scripts = scriptTable = paths = table;
    }

    // Movement: the unit vector of each of the 16 directions (0 right, 4 up, 8 left, 12 down) as
    // x, y pairs in 8.8 fixed point; a velocity is vector * (speed / speedScale). directionOffsets
    // holds their signs. The code uses several names for them.
    static final int[] directionVectors = {256, 0, 237, -98, 181, -181, 98, -237, 0, -256, -98, -237, -181, -181,
            -237, -98, -256, 0, -237, 98, -181, 181, -98, 237, 0, 256, 98, 237, 181, 181, 237, 98};
    static final int[] directionTable = directionVectors, dirVectors = directionVectors,
            directionDeltas = directionVectors, moveVectors = directionVectors;
    static final int[] directionOffsets = new int[32];

    static {
        for (int i = 0; i < 32; i++) {
            directionOffsets[i] = directionVectors[i] > 0 ? 1 : directionVectors[i] < 0 ? -1 : 0;
        }
    }

    static final int speedScale = 256;
    static final int speedDivisor = speedScale, animSpeed = speedScale, speedUnit = speedScale,
            directionScale = speedScale, physicsScale = speedScale, gameSpeed = speedScale;

    // The game's sprites by id (fonts included); the code names the array in several ways.
    static final KeyCodes[] sprites = new KeyCodes[70];
    static final KeyCodes[] animSets = sprites, effectSets = sprites, effectSprites = sprites, hudSets = sprites,
            uiAnims = sprites, uiElements = sprites, stageTable = sprites, animations = sprites, renderers = sprites,
            fonts = sprites, hudBoxes = sprites;
    static SpriteAnimator trackSprite;
    static SpriteAnimator speechAnim;
    /**
     * Buffers for KeyCodes.getMarkerCoords.
     */
    static int[] markerBuffer = new int[16];
    static int[] pathBuffer = new int[16];

    // Data sheets (sheet, row, column) and the weapon table (slot, column).
    static short[][][] dataSheets;
    static short[][] weaponStats;

    static short readTileValue(int sheet, int row, int column) {
        return dataSheets[sheet][row][column];
    }

    static int weaponStat(int slot, int column) {
        if (weaponStats == null || slot < 0 || slot >= weaponStats.length) {
            return 0;
        }
        return weaponStats[slot][column];
    }

    /**
     * The map cell (tile index) under the point in 8.8 fixed point: the cells of Unit.allUnits and
     * itemCounts.
     */
    static int cellAt(int x, int y) {
        return tileIndex(0, x + 128 >> 8, y + 128 >> 8);
    }

    /**
     * The 2-bit flags of the layer's cell under the point (pixels).
     */
    static int getTileAt(int layer, int x, int y) {
        int column = x / SpriteAnimator.cellSize[2];
        int row = y / SpriteAnimator.cellSize[5];
        if (x < 0 || y < 0 || column >= SpriteAnimator.cellState[layer][2] || row >= SpriteAnimator.cellState[layer][3]) {
            return 0;
        }
        return SpriteAnimator.getCellFlags(layer, column, row);
    }

    /**
     * True if the tile under the point (pixels) stops a unit on the level that climbs up to climb
     * levels.
     */
    static boolean isBlocked(int layer, int x, int y, int level, int climb) {
        int tile = getTileValue(layer, x, y);
        return isBlockingTile(tile) || (tile & 0x1f) - level >= climb;
    }

    /**
     * True if the tile under the point (8.8 fixed point) stops a unit.
     */
    static boolean isBlocked(int x, int y) {
        return isBlockingTile(getTileValue(0, x + 128 >> 8, y + 128 >> 8));
    }

    /**
     * True if the point (8.8 fixed point) is in the view.
     */
    static boolean isVisible(int x, int y) {
        int sx = (x >> 8) - (cameraX >> 8);
        int sy = (y >> 8) - (cameraY >> 8);
        return sx >= 0 && sx < viewWidth && sy >= 0 && sy < viewHeight;
    }

    /**
     * True if no solid tile lies on the line between the points (8.8 fixed point), tested a tile
     * apart.
     */
    static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1 >> 8;
        int dy = y2 - y1 >> 8;
        int steps = (Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) / SpriteAnimator.cellSize[2];
        for (int i = 1; i < steps; i++) {
            if (isSolidTile(getTileValue(0, (x1 >> 8) + dx * i / steps, (y1 >> 8) + dy * i / steps))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shape hit types that do not stop a unit: 0, no hit.
     */
    static boolean isPassableType(short hitType) {
        return hitType == 0;
    }

    // Units that the game creates: through spawnParams and Unit.spawn, at a point in 8.8 fixed
    // point, of the side of the player or hostile (flag 0x20), playing an animation and frame
    // (-1 for the default).
    static final int KIND_UNIT = 4;
    static final int KIND_ITEM = 7;

    static Unit spawnKind(int kind, int x, int y, boolean hostile, int animation, int frame) {
        for (int i = 0; i < spawnParams.length; i++) {
            spawnParams[i] = 0;
        }
        spawnParams[0] = kind;
        spawnParams[1] = spriteForType(kind);
        spawnParams[2] = x + 128 >> 8;
        spawnParams[3] = y + 128 >> 8;
        spawnParams[5] = animation;
        spawnParams[6] = frame;
        spawnParams[10] = -1;
        spawnParams[11] = hostile ? 0x20 : 0;
        return Unit.spawn(spawnParams);
    }

    /**
     * A unit; variant picks its second look.
     */
    static Unit spawnUnit(int x, int y, boolean hostile, boolean variant, int animation, int frame) {
        Unit unit = spawnKind(KIND_UNIT, x, y, hostile, animation, frame);
        unit.variant = variant ? 1 : 0;
        return unit;
    }

    /**
     * The occupant that a hit vehicle lets out (spawnFollower sets it on the player,
     * action 9): a foot unit.
     */
    static Unit spawnItem(int x, int y, boolean hostile, int animation, int frame) {
        return spawnKind(KIND_UNIT, x, y, hostile, animation, frame);
    }

    /**
     * The unit dies; with remove it leaves the map at once.
     */
    static void killUnit(Unit unit, boolean remove) {
        Unit.killUnit(unit);
        if (remove) {
            unit.removeFromList();
            unregister(unit);
        }
    }

    /**
     * An explosion: the blast and its effect (kind 8).
     */
    static void spawnExplosion(int x, int y, int power, int radius, Unit source) {
        applyBlast(x, y, power, radius, source);
        spawnEffect(x, y, 8);
    }

    /**
     * Fires a shot from the source along dx, dy (8.8 fixed point) at projectileSpeed pixels per
     * frame.
     */
    static int projectileSpeed = 8;

    static void fireProjectile(int dx, int dy, Unit source) {
        int length = Math.abs(dx) + Math.abs(dy) >> 8;
        length = length > 0 ? length : 1;
        spawnEffect(source.posX, source.posY, -1, (dx >> 8) * projectileSpeed * 256 / length, (dy >> 8) * projectileSpeed * 256 / length, 0);
    }

    /**
     * A queued drawing of the effect kind at the point (8.8 fixed point).
     */
    static void queueDrawAt(int x, int y, int kind, int direction) {
        spawnEffect(x, y, kind, 0, 0, direction);
    }

    /**
     * The last noise: where (8.8 fixed point), how loud, how far it carries (pixels) and who made
     * it; the AI reads it while noiseTime (ms) runs.
     */
    static int noiseX, noiseY, noiseLevel, noiseRange, noiseTime;
    static Unit noiseSource;

    static void emitNoise(int x, int y, int level, int range, Unit source) {
        noiseX = x;
        noiseY = y;
        noiseLevel = level;
        noiseRange = range;
        noiseSource = source;
        noiseTime = effectLifetime;
    }

    /**
     * Units that nothing hurts: the player while godMode or invulnerable.
     */
    static boolean isProtected(Unit unit) {
        return unit == player && (godMode || invulnerable);
    }

    // Per template, group and item: bits of the immune templates and the hidden groups, and the
    // category of each item.
    static int immuneTemplates;
    static int hiddenGroups;
    static int[] itemCategories;

    static boolean isImmune(int template) {
        return template >= 0 && template < 32 && (immuneTemplates >> template & 1) != 0;
    }

    static boolean isGroupHidden(int group) {
        return group >= 0 && group < 32 && (hiddenGroups >> group & 1) != 0;
    }

    static int itemCategory(int item) {
        return itemCategories == null || item < 0 || item >= itemCategories.length ? 0 : itemCategories[item];
    }

    /**
     * Catches by the action of the caught unit, of the player and of the enemies.
     */
    static final int[] catchCounts = new int[64];
    static final int[] enemyCatchCounts = new int[64];

    static void countCatch(int action) {
        catchCounts[action]++;
    }

    static void countEnemyCatch(int action) {
        enemyCatchCounts[action]++;
    }

    /**
     * The shorts a script command takes: the command and its arguments (commands 800..823).
     */
    static final byte[] commandArgs = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 2, 0, 0, 1, 1, 1, 2, 3, 0};

    static int commandLength(short command) {
        return command >= 800 && command < 800 + commandArgs.length ? 1 + commandArgs[command - 800] : 1;
    }

    /**
     * A dialog box at x, y, width x height (pixels) showing up to four values.
     */
    static int dialogX, dialogY, dialogWidth, dialogHeight;
    static final int[] dialogValues = new int[4];

    static void openDialog(int x, int y, int width, int height, int value0, int value1, int value2, int value3) {
        dialogX = x;
        dialogY = y;
        dialogWidth = width;
        dialogHeight = height;
        dialogValues[0] = value0;
        dialogValues[1] = value1;
        dialogValues[2] = value2;
        dialogValues[3] = value3;
        dialogOpen = true;
    }

    // Units.
    /**
     * The spawn parameters that Unit.spawn reads: [0] kind, [2] x, [3] y (pixels), ...
     */
    static int[] spawnParams = new int[12];

    /**
     * The first unit of the kind with the script id, of the side unless side is -1.
     */
    static Unit findUnit(int kind, int side, short id) {
        for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
            if (unit.kind == kind && unit.targetIndex == id && (side == -1 || unit.behavior != null && unit.behavior.ownerSide == side)) {
                return unit;
            }
        }
        return null;
    }

    static boolean isSelected(UnitController controller) {
        return selectedUnit != null && selectedUnit == controller.owner;
    }

    /**
     * True while the player is in control of a unit (controlledUnit, which UnitController's
     * updateUnit takes over each frame). UnitController asks it of any unit: its move
     * (update(false)) keeps the player's unit and the vehicle it drives (leader) from being pushed
     * apart from their neighbours only then, and its dispatchAction lets a unit that targets the
     * player run its combat states (attack, retreat, flee: 29..39) only then; otherwise the unit
     * just pursues (28).
     */
    static boolean hasControl(UnitController controller) {
        return controlledUnit != null;
    }

    static boolean isFriendly(Unit unit) {
        return unit.behavior != null && player != null && player.behavior != null && unit.behavior.ownerSide == player.behavior.ownerSide;
    }

    static boolean isObjective(UnitController controller) {
        return trackedUnit != null && controller.owner == trackedUnit;
    }

    /**
     * True while a dialog runs with the unit (or with any unit when focusUnit is null).
     */
    static boolean isInteractionActive(UnitController controller) {
        return (activeDialog != -1 || dialogOpen) && (focusUnit == null || focusUnit == controller.owner);
    }

    /**
     * True while the game holds the units: a cutscene, a dialog or locked input.
     */
    static boolean isBlockedFor(UnitController controller) {
        return cutscene || inputLocked || dialogOpen || activeDialog != -1;
    }

    /**
     * True while AI units may act.
     */
    static boolean canAct(UnitController controller) {
        return aiEnabled && !cutscene && !paused;
    }

    /**
     * Clears the game's references to a unit that leaves the game.
     */
    static void unregister(Unit unit) {
        if (selectedUnit == unit) {
            selectedUnit = null;
        }
        if (controlledUnit == unit) {
            controlledUnit = null;
        }
        if (activeUnit == unit) {
            activeUnit = null;
        }
        if (trackedUnit == unit) {
            trackedUnit = null;
        }
        if (focusUnit == unit) {
            focusUnit = null;
        }
        if (scriptedTarget == unit) {
            scriptedTarget = null;
        }
        if (markedDrop == unit) {
            markedDrop = null;
        }
        for (int i = 0; i < effectCount; i++) {
            if (effectTarget[i] == unit) {
                effectTarget[i] = null;
            }
        }
    }

    /**
     * Gives back the attack slot that the unit held; attackCooldown -1 marks no slot.
     */
    static void releaseSlot(Unit unit) {
        unit.attackCooldown = -1;
        freeSlots++;
    }

    static void assignGroup(Unit unit, int group) {
        if (unit.behavior != null) {
            unit.behavior.groupId = (short) group;
        }
    }

    /**
     * Damages the units within radius pixels of the point (8.8 fixed point) but the source: a
     * damage event (6) with the power in bits 8..15.
     */
    static void applyBlast(int x, int y, int power, int radius, Unit source) {
        for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
            int dx = unit.posX - x >> 8;
            int dy = unit.posY - y >> 8;
            if (unit != source && unit.behavior != null && !unit.dead && dx * dx + dy * dy <= radius * radius) {
                unit.behavior.handleEvent(6 | (power & 0xff) << 8, source);
            }
        }
    }

    /**
     * The sprite id of a unit type; without a table the type is the id.
     */
    static int[] typeSprites;

    static int spriteForType(int type) {
        return typeSprites == null || type < 0 || type >= typeSprites.length ? type : typeSprites[type];
    }

    // Scripted runs: the units that run in a line, led by the first scriptedLeadCount + 1, and the
    // script position the leaders reached.
    static int scriptedIndexOf(Unit unit) {
        for (int i = 0; scriptedUnits != null && i < scriptedUnits.length; i++) {
            if (scriptedUnits[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A leader's script position sets the progress that the units behind it keep up with.
     */
    static void syncScriptedUnit(Unit unit) {
        int index = scriptedIndexOf(unit);
        if (index >= 0 && index <= scriptedLeadCount && unit.behavior.stateBytes[10] > scriptedProgress) {
            scriptedProgress = unit.behavior.stateBytes[10];
        }
    }

    /**
     * Starts the unit's script over; a progress of -1 keeps the run's progress.
     */
    static void restartScript(Unit unit, int progress) {
        int index = scriptedIndexOf(unit);
        if (index >= 0 && scriptedPathIndex != null) {
            scriptedPathIndex[index] = 0;
        }
        if (progress >= 0) {
            scriptedProgress = progress;
        }
    }

    // Effects on the map: position (8.8 fixed point), kind, speed (8.8 per frame), direction,
    // time left (ms) and, for shots, the target unit. A shot (kind -1) flies at its target.
    static final int effectLifetime = 500;
    static final int[] effectX = new int[32], effectY = new int[32], effectKind = new int[32], effectVX = new int[32],
            effectVY = new int[32], effectDir = new int[32], effectTime = new int[32];
    static final Unit[] effectTarget = new Unit[32];
    static int effectCount;
    /**
     * The remains that the last killed unit left: its sequence and frame, and its mirroring.
     */
    static int remainsSequence = -1, remainsFrame;
    static boolean remainsMirrored;

    /**
     * Adds an effect and returns its slot; when all are taken the first is reused.
     */
    static int spawnEffect(int x, int y, int kind, int speedX, int speedY, int direction) {
        int i = effectCount < effectX.length ? effectCount++ : 0;
        effectX[i] = x;
        effectY[i] = y;
        effectKind[i] = kind;
        effectVX[i] = speedX;
        effectVY[i] = speedY;
        effectDir[i] = direction;
        effectTime[i] = effectLifetime;
        effectTarget[i] = null;
        return i;
    }

    static void spawnEffect(int x, int y, int kind) {
        spawnEffect(x, y, kind, 0, 0, -1);
    }

    static void spawnEffect(int sequence, int frame, boolean mirrored) {
        remainsSequence = sequence;
        remainsFrame = frame;
        remainsMirrored = mirrored;
    }

    /**
     * Fires a shot from the point (8.8 fixed point) at the target, speed pixels per frame.
     */
    static void launchShot(int x, int y, int speed, int spread, Unit target, boolean homing) {
        int dx = target.posX - x >> 8;
        int dy = target.posY - y >> 8;
        int length = Math.abs(dx) + Math.abs(dy);
        length = length > 0 ? length : 1;
        int i = spawnEffect(x, y, -1, dx * speed * 256 / length, dy * speed * 256 / length, spread);
        effectTarget[i] = homing ? target : null;
    }

    /**
     * Moves the effects and ends those whose time ran out, and shots that reached their target
     * (within the spread kept in their direction).
     */
    static void updateEffects() {
        for (int i = effectCount - 1; i >= 0; i--) {
            effectX[i] += effectVX[i];
            effectY[i] += effectVY[i];
            effectTime[i] -= frameTime;
            Unit target = effectTarget[i];
            boolean arrived = target != null && Math.abs(target.posX - effectX[i] >> 8) + Math.abs(target.posY - effectY[i] >> 8) <= effectDir[i];
            if (effectTime[i] <= 0 || arrived) {
                effectCount--;
                effectX[i] = effectX[effectCount];
                effectY[i] = effectY[effectCount];
                effectKind[i] = effectKind[effectCount];
                effectVX[i] = effectVX[effectCount];
                effectVY[i] = effectVY[effectCount];
                effectDir[i] = effectDir[effectCount];
                effectTime[i] = effectTime[effectCount];
                effectTarget[i] = effectTarget[effectCount];
                effectTarget[effectCount] = null;
            }
        }
    }

    /**
     * Skid marks: x1, y1, x2, y2 (8.8 fixed point), kind and colour of each, the oldest
     * overwritten.
     */
    static final int[] skidLines = new int[6 * 32];
    static int skidCount;

    static void addSkidLine(int x1, int y1, int x2, int y2, int kind, int color) {
        int i = skidCount++ % 32 * 6;
        skidLines[i] = x1;
        skidLines[i + 1] = y1;
        skidLines[i + 2] = x2;
        skidLines[i + 3] = y2;
        skidLines[i + 4] = kind;
        skidLines[i + 5] = color;
    }

    /**
     * Draws a gauge 24 pixels wide centred under the point on the screen, filled by value
     * (percent in 8.8 fixed point) in the colour; key names the gauge's look and is not needed
     * here.
     */
    static void drawGauge(int value, int x, int y, int color, int key) {
        int fill = value < 0 ? 0 : value > 100 << 8 ? 24 : value * 24 / (100 << 8);
        graphics.setColor(0);
        graphics.fillRect(x - 12, y, 24, 4);
        graphics.setColor(color & 0xffffff);
        graphics.fillRect(x - 12, y, fill, 4);
    }

    /**
     * Sets the rectangle around the point (8.8 fixed point) that a search covers: one view.
     */
    static int[] searchRect = new int[4];

    static void computeSearchArea(int x, int y) {
        searchRect[0] = x - (viewWidth << 7);
        searchRect[1] = y - (viewHeight << 7);
        searchRect[2] = x + (viewWidth << 7);
        searchRect[3] = y + (viewHeight << 7);
    }

    // Items lying on the map, per block: 3 shorts each, x and y (pixels) and 1 while it lies
    // there. heldItem is the one the player carries.
    static short[][] mapItems;
    static int itemsCollected;
    static Unit markedDrop;
    static int itemDelay;

    static boolean isItemActive(int block, int item) {
        return mapItems[block][item * 3 + 2] != 0;
    }

    static int itemX(int block, int item) {
        return mapItems[block][item * 3];
    }

    static int itemY(int block, int item) {
        return mapItems[block][item * 3 + 1];
    }

    static void collectItem(int block, int item) {
        mapItems[block][item * 3 + 2] = 0;
        itemsCollected++;
    }

    /**
     * The quest item follows the unit that carries it.
     */
    static void trackItem(Unit unit) {
        trackedUnit = unit;
    }

    static void registerMarkedDrop(Unit unit) {
        markedDrop = unit;
    }

    static void dropHeldItem() {
        heldItem = -1;
        heldItemType = 0;
        heldItemFlags = 0;
    }

    /**
     * The item is busy until its delay (counted down each frame by updateTimers) runs out.
     */
    static void updateItemUse() {
        actionBusy = itemDelay > 0;
    }

    static void addDelay(int ms) {
        itemDelay += ms;
        actionBusy = true;
    }

    // Weapons: the slot in hand, shots fired, the aim.
    static int currentWeapon;
    static int shotsFired;
    static int cursorX;
    static int cursorY;

    static void prepareWeapon(byte slot) {
        currentWeapon = slot;
    }

    static void onWeaponFired(byte slot) {
        shotsFired++;
    }

    static void onTurnEnd(byte slot) {
        turnCounter++;
    }

    /**
     * Puts the aim cursor on the point (pixels), moved by offsetX, offsetY.
     */
    static void setCursor(int x, int y, int offsetX, int offsetY) {
        cursorX = x + offsetX;
        cursorY = y + offsetY;
        cursorActive = true;
    }

    static void refreshCursor() {
        if (selectedUnit != null) {
            setCursor(selectedUnit.posX + 128 >> 8, selectedUnit.posY + 128 >> 8, 0, 0);
        }
    }

    static void clearAim(Unit unit) {
        cursorActive = false;
        aiming = false;
        targetLocked = false;
    }

    static void clearSelection() {
        selectedUnit = null;
        selectionIndex = 0;
        selectedTileX = selectedTileY = -1;
    }

    // Scores and counters: kills (and those by kind and in melee), statistics by id.
    static int kills;
    static int meleeKills;
    static final int[] killCounts = new int[8];
    static final int[] stats = new int[16];
    static int score;

    static void recordStat(int stat, int amount) {
        stats[stat] += amount;
    }

    static void recordStat(int stat) {
        recordStat(stat, 1);
    }

    static void addKill() {
        kills++;
    }

    static void addMeleeKill() {
        kills++;
        meleeKills++;
    }

    static void registerKill(int kind) {
        killCounts[kind]++;
    }

    /**
     * A unit is beaten: it counts off the enemies left, and a tracked objective is lost.
     */
    static void onUnitDefeated(Unit unit, boolean counted) {
        if (counted && --enemyCount < 0) {
            enemyCount = 0;
        }
        if (unit == trackedUnit) {
            trackedUnit = null;
            onTrackedUnitLost();
        }
    }

    /**
     * A unit finished dying: the level ends once no enemy is left.
     */
    static void onUnitDied() {
        if (enemyCount <= 0 && activeMission == -1) {
            levelEnding = true;
        }
    }

    static void onAmmoEmptied() {
        if (player != null && player.ammo <= 0) {
            playerDead = true;
        }
    }

    static void hurtPlayer(int damage) {
        if (player != null) {
            player.ammo -= damage;
            playerDead = player.ammo <= 0;
        }
        hitFlash = 30;
    }

    // Messages: the strings by text id; the message shown (its font and line breaks, or its text
    // at messageX, messageY) and its time left (ms, -1 until closed).
    static String[] strings;
    static KeyCodes messageFont;
    static short[] messageLines;
    static int messageX;
    static int messageY;
    static int promptId = -1;
    static boolean promptBlink;
    static int dialogArg;
    static boolean dialogModal;
    static int[] hintTypes;
    static int[] hintIds;
    static int levelState;
    static int musicId = -1;
    static boolean hudDirty;
    static boolean targetHudDirty;
    static Unit lastEventUnit;
    static int lastEvent = -1;
    static int lastEventValue;
    static int eventStep;
    static int activeEffectId = -1;
    static int levelTimer;
    static int delayTime;
    static int delayKind;
    static int waitTime;

    static String getString(int id) {
        return strings == null || id < 0 || id >= strings.length || strings[id] == null ? "" : strings[id];
    }

    static void showMessage(KeyCodes font, short[] lines, int duration) {
        messageFont = font;
        messageLines = lines;
        messageTime = duration;
    }

    static void showMessage(int textId, int x, int y, int duration) {
        messageId = textId;
        messageText = getString(textId);
        messageFont = fontSprite;
        messageLines = null;
        messageX = x;
        messageY = y;
        messageTime = duration;
    }

    /**
     * Draws the text with the font at the point on the screen, its lines broken at the view's
     * width; anchor is KeyCodes.drawText's.
     */
    static void drawText(KeyCodes font, String text, int x, int y, int anchor) {
        font.drawText(graphics, text, font.computeLineBreaks(text, viewWidth, 0, false), x, y, 0, -1, anchor, -1);
    }

    /**
     * Shows the prompt (a text id, -1 none) for time ms (negative: until changed).
     */
    static void setPrompt(int textId, int time, boolean blink) {
        promptId = textId;
        promptTimer = time;
        promptBlink = blink;
        promptText = getString(textId);
    }

    static void showDialog(int dialog, int arg, boolean modal) {
        activeDialog = dialog;
        dialogArg = arg;
        dialogModal = modal;
        dialogOpen = true;
    }

    static void closeDialog() {
        activeDialog = -1;
        dialogOpen = false;
    }

    static void setScreen(int screen) {
        screenId = screen;
        screenChanged = true;
        menuOpen = true;
    }

    /**
     * Plays the music (a sound) looped on channel 0.
     */
    static void setMusic(int sound) {
        musicId = sound;
        playSound(0, sound, true);
    }

    static void rebuildHud() {
        hudVisible = true;
        hudDirty = true;
    }

    static void refreshHud() {
        hudDirty = true;
    }

    static void refreshTargetHud() {
        targetHudDirty = true;
    }

    /**
     * Shows the tutorial page; showTutorial() shows the text of tutorialStep.
     */
    static void showTutorial(int stage) {
        tutorialStage = stage;
        tutorialActive = true;
        showTutorial();
    }

    static void showTutorial() {
        messageText = getString(tutorialStep);
        messageTime = messageDuration;
    }

    static int hintType(int index) {
        return hintTypes == null || index < 0 || index >= hintTypes.length ? -1 : hintTypes[index];
    }

    /**
     * Goes on to the next hint, or to none after the last.
     */
    static void advanceHint() {
        hintIndex = hintIds != null && hintIndex + 1 < hintIds.length ? hintIndex + 1 : -1;
        hintId = hintIndex < 0 ? -1 : hintIds[hintIndex];
        hintShown = false;
    }

    static void closeHint() {
        hintShown = false;
        hintTimer = 0;
    }

    // Events and scripts.
    /**
     * Shows the pending event's text.
     */
    static void fireEvent() {
        if (pendingEvent != -1) {
            messageText = getString(pendingEvent);
            messageTime = messageDuration;
            pendingEvent = -1;
        }
        eventHandled = true;
    }

    static void advanceEvent() {
        eventStep++;
    }

    /**
     * Goes to the script's next line, showing the pending text.
     */
    static void advanceScript() {
        scriptLine++;
        if (pendingTextId != -1) {
            messageText = getString(pendingTextId);
            messageTime = messageDuration;
            pendingTextId = -1;
        }
        eventHandled = true;
    }

    static void resetScript() {
        scriptLine = 0;
        scriptPause = 0;
        eventHandled = false;
    }

    static void notifyEvent(Unit unit, int event) {
        lastEventUnit = unit;
        lastEvent = event;
    }

    static void triggerEvent(byte event, byte value) {
        lastEventUnit = player;
        lastEvent = event;
        lastEventValue = value;
    }

    static void registerEffect(short effect) {
        activeEffectId = effect;
    }

    static void endSequence() {
        cutscene = false;
        cutsceneId = -1;
        inputLocked = false;
    }

    static void abortMission() {
        activeMission = -1;
        missionKind = 0;
        eventIndex = -1;
    }

    /**
     * The tracked unit is gone: its mission fails.
     */
    static void onTrackedUnitLost() {
        abortMission();
    }

    static void setState(int state) {
        levelState = state;
    }

    // Timers (ms): the level's, a delay of a kind, a wait; updateTimers, run once a frame, counts
    // them and the message, prompt, hint and noise times down by the frame's time.
    static void setTimer(int ms) {
        levelTimer = ms;
    }

    static void setDelay(int ms, int kind) {
        delayTime = ms;
        delayKind = kind;
    }

    static void setWaitTicks(int ms) {
        waitTime = ms;
    }

    static int countDown(int ms) {
        return ms > frameTime ? ms - frameTime : ms > 0 ? 0 : ms;
    }

    static void updateTimers() {
        levelTimer = countDown(levelTimer);
        delayTime = countDown(delayTime);
        waitTime = countDown(waitTime);
        messageTime = countDown(messageTime);
        promptTimer = countDown(promptTimer);
        hintTimer = countDown(hintTimer);
        noiseTime = countDown(noiseTime);
        // the catch and death sequences zero it and wait until it reaches 1500
        deathTimer += frameTime;
        // the item in use (updateUnit's mode 10) is busy until its delay runs out
        itemDelay = countDown(itemDelay);
        updateItemUse();
    }

    /**
     * The tile under the unit changed: the map's tiles are drawn again.
     */
    static void updateCell(int x, int y) {
        SpriteAnimator.clearTileFlags(0);
    }

    static void updatePathFlags() {
        pathBlocked = isBlockingTile(getTileValue(0, moveTargetX, moveTargetY));
    }

    // Units the game state points at, set by the level and the scripts.
    static Unit activeUnit, bannerUnit, companion, controlledUnit, decoy, duelistA, duelistB, escortUnit,
            focusUnit, guardA, guardB, hintTarget, linkedModel, mountedSeat, mountedVehicle, partnerUnit,
            pendingTarget, scriptedTarget, selectedUnit, trackedUnit;
    static Unit[] scriptedUnits;

    // Level tables, filled when a level loads; null while the level has none.
    static int[] ammoCounts, clearedFlags, itemCounts, levelThresholds, selectionOrder,
            spriteTables;
    static short[][] actionTable, areaData, areaTable, pathTables, shapeTable, slopeTables, zoneTable;
    static byte[] areaInfo, scriptedPathIndex;

    // The alarm: its level (0..5), stage and timers.
    static boolean alertActive, alertDisabled, alertFading, alertFrozen, alertSuppressed, ceasefire,
            playerSpotted;
    static int alertCooldown, alertFlag, alertLevel, alertMode, alertStage, alertState, alertTarget,
            guardState, heatLevel, threatTime;

    // View state besides the camera: offsets on the screen, scrolling, the cursor.
    static int areaOffsetX, areaOffsetY, camOffsetX, camOffsetY, camVelX, camVelY, cameraMode, cameraStepX,
            cameraStepY, dragX, dragY, extraOffsetX, extraOffsetY, focusX, focusY, markX, markY,
            scrollSpeed, scrollStep, viewH, viewW, viewX, viewY, visionMode;
    static boolean cameraShifted, cursorActive, cursorLocked, extraOffsetOn, hideUnits, layoutDirty,
            tileHidingEnabled, viewDirty, zoomMode;

    // Messages, prompts, hints, the tutorial, menus and the HUD. Text ids index the strings.
    static boolean alwaysShow, blockedMessageShown, dialogOpen, hintShown, hintsEnabled, hudVisible,
            menuBlocked, menuEnabled, menuHint, menuOpen, screenChanged, showHud, tutorialActive,
            warningShown;
    static int displayMode, fadeMode, hintFlag, hintId, hintState, hintTimer, messageDelay,
            messageDuration, messageId, messageIndex, messageStart, messageStartTime, messageTime,
            promptTimer, screenId, tipCount, tutorialStage, tutorialStep;
    static int hintIndex = -1, pendingTextId = -1;
    static String messageText, promptText, warningText;

    // Scripts, missions, events and stages. An id or index of -1 means none.
    static int actionCode, activeScriptOwner, eventCode, eventType, gameMode, gameOverState, laneRules,
            levelCounter, levelId, levelMusic, missionKind, missionScore, missionType, modeCode,
            phase, phaseCode, progress, questItem, requiredWeapon, scriptLine, scriptPause,
            scriptStep, scriptedLeadCount, scriptedProgress, stageCount, stageFlags, stageId, stageNumber,
            unlimitedWeapon;
    static int activeCommand = -1, activeEventId = -1, activeMission = -1, activeScript = -1,
            activeSide = -1, cutsceneId = -1, eventId = -1, eventIndex = -1, lockId = -1, missionId = -1,
            missionIndex = -1, pendingAction = -1, pendingEvent = -1, regionGroup = -1, regionIndex = -1,
            stateCode = -1;
    static boolean areaReached, chaseActive, cutscene, eventHandled, finishEventEnabled, freeRoam,
            inRegion, levelEnding, lockFacing, lockReleased, loopScripts, networkMode, replayMode,
            scriptLocked, scriptMode, scripted, scriptedRun, scriptedShot, simulating, stageDirty,
            transitionActive;

    // Weapons, items, hits, scores and counters. An index of -1 means none.
    static int activeCount, ammoDrain, armor, attackPower, attackRange, bonusScore, clearSteps,
            defeatCount, displayedMoney, enemyCount, equippedItem, extraSteps, freeSlots, heldItemFlags,
            heldItemType, hitBonus, hitFlash, hitType, impactVariant, itemSlot, lastKillX, lastKillY,
            modeFlags, money, retiredCount, spawnCount, stanceLock, unlockMaskA, unlockMaskB, usesLeft,
            weaponMask;
    static int heldItem = -1, markedDropType = -1, pendingItem = -1, pendingSlot = -1;
    static boolean armedFlag, autoDrop, canAct, damageDisabled, dropsDisabled, godMode, hasShield,
            invulnerable, lightHits, reviveMode, scoringEnabled, setHit, specialImpact;

    // Speeds (8.8 fixed point), ranges (pixels) and timers (ms).
    static int accelFactor, acceleration, approachTime, brakeFactor, columnX0, columnX1, columnX2,
            columnX3, cooldownLeft, currentTime, deathTimer, defaultDelay, edgeOffset, elapsed,
            globalCooldown, idleCounter2, maxSpeed, moveSpeed, pursuitSpeed, pursuitSprintSpeed,
            returnSpeed, runSpeed, runSpeedThreshold, sightRange, slotSpacing, speedFactor, speedThreshold,
            stepLength, stepUnit, stuckTicks, tileScale, timeoutPenalty, turnCounter, unitSpeed, walkSpeed;

    // Other game state and switches.
    static boolean actionBusy, actionPending, aiFrozen, aiming, altDeathAnim, arenaMode, compactMode,
            effectsDisabled, effectsOff, escortActive, following, forceAction, freeTargeting, hardMode,
            ignoreLocks, inputLocked, isDriving, noClip, partnerWaiting, pathBlocked, pathMode, paused,
            playerCaught, playerCloaked, playerDead, playerFreeMove, playerShielded, playerStopped,
            possessing, refreshNeeded, targetLocked, targetingDisabled, toggleFlag;
    static boolean aiEnabled = true;
    static int activeRank, areaHeight, areaWidth, contactMode, currentAngle, currentKey, currentLevel,
            inputLock, markerCount, pathLength, pendingRefresh, playerCount, selectedTileX, selectedTileY,
            selectionIndex, stopFlag;
    static int activeDialog = -1, currentMenu = -1, markerId = -1, pendingIndex = -1;
    static Unit attractor;
    static SpriteAnimator overlay;

    // The level: pack DataLevel (see README). Its entries: 0 the units (a 2-byte count, then
    // Unit.spawn's 12 parameters per unit, as shorts), 1 the settings, 2 the terrain of each
    // tile of the map (the map's tiles number the tile sprite's modules, the terrain gives each
    // its kind and level for tileAt), 3 the sprite (DataSprites entry) of each sprite id, 4 the
    // block grid, 5 the blocks' path points, 6 the scripts, 7 the areas, 8 rows of the data
    // sheets, 9 the counts per weapon slot and item and the code's small tables, 10 the vehicle
    // classes' turning table, 11 the path tables of the foot units' wander (an empty table for
    // none), 12 the doors, 13 the weapon table (a row of 11 stats per slot). Tables of shorts are a 2-byte count of tables, then per table a 2-byte length and
    // its shorts.
    static byte[] terrain;
    static short[] levelSettings;
    static final int PARAMS = 12;

    /**
     * A 2-byte count of tables, then per table a 2-byte length and that many shorts.
     */
    static short[][] readTables(byte[] data) {
        short[][] tables = new short[readShort(data, 0)][];
        for (int t = 0, at = 2; t < tables.length; t++) {
            tables[t] = new short[readShort(data, at)];
            at += 2;
            for (int i = 0; i < tables[t].length; i++, at += 2) {
                tables[t][i] = (short) readShort(data, at);
            }
        }
        return tables;
    }

    static int[] toInts(short[] values) {
        int[] ints = new int[values.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = values[i];
        }
        return ints;
    }

    /**
     * The setting at index (see README), or fallback when the level has none there.
     */
    static int setting(int index, int fallback) {
        return levelSettings != null && index < levelSettings.length ? levelSettings[index] : fallback;
    }

    /**
     * Loads the level from DataLevel: its tables and settings and the sprites, starts the units'
     * controllers (UnitController.startLevel), then sets its units up (each through its
     * controller); the camera is put on the player's unit.
     */
    static void loadLevel() {
        openPack("DataLevel");
        levelSettings = readTables(readPackData(1))[0];
        terrain = readPackData(2);
        byte[] spriteEntries = readPackData(3);
        short[][] blocks = readTables(readPackData(4));
        short[][] points = readTables(readPackData(5));
        short[][] scriptRows = readTables(readPackData(6));
        short[][] areas = readTables(readPackData(7));
        short[][] sheetRows = readTables(readPackData(8));
        short[][] counts = readTables(readPackData(9));
        short[][] turning = readTables(readPackData(10));
        byte[] units = readPackData(0);
        pathTables = emptyAsNull(readTables(readPackData(11)));
        zoneTable = emptyAsNull(readTables(readPackData(12)));
        weaponStats = readTables(readPackData(13));

        openPack("DataSprites");
        KeyCodes[] loaded = new KeyCodes[16];
        for (int id = 0; id < sprites.length && id < spriteEntries.length; id++) {
            int entry = spriteEntries[id];
            if (entry == 1) {
                sprites[id] = fontSprite;
            } else if (entry > 0) {
                if (loaded[entry] == null) {
                    loaded[entry] = new KeyCodes();
                    loaded[entry].load(readPackData(entry), 0);
                }
                sprites[id] = loaded[entry];
            }
        }

        // the animations of the vehicles' track marks (in the track mark sprite, id 63) and of
        // the foot units' speech marks (in the HUD sprite, id 17)
        trackSprite = new SpriteAnimator();
        trackSprite.setSequence(sprites[63]);
        speechAnim = new SpriteAnimator();
        speechAnim.setSequence(sprites[17]);

        byte[] types = new byte[blocks[1].length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (byte) blocks[1][i];
        }
        setBlocks(types, blocks[0][0], blocks[0][1], blocks[0][2], blocks[0][3]);
        setPoints(points);
        setScripts(scriptRows);
        actionTable = scriptRows;
        areaTable = areaData = areas;
        areaInfo = new byte[areas.length];
        for (int g = 0; g < areas.length; g++) {
            areaInfo[g] = (byte) g;
        }
        // Each row: the sheet, the first row, then the row's columns.
        dataSheets = new short[16][][];
        for (int r = 0; r < sheetRows.length; r++) {
            short[] row = sheetRows[r];
            if (dataSheets[row[0]] == null) {
                dataSheets[row[0]] = new short[2048][];
            }
            short[] columns = new short[row.length - 2];
            System.arraycopy(row, 2, columns, 0, columns.length);
            dataSheets[row[0]][row[1]] = columns;
        }
        // the weapons (README): their table (read above), the slots the level unlocks (setting 21) and the
        // clips it gives each slot, through setLimit
        unlockMaskA = setting(21, 0);
        unlockMaskB = 0;
        ammoCounts = new int[counts[0].length];
        for (int slot = 1; slot < counts[0].length; slot++) {
            if (counts[0][slot] > 0) {
                UnitController.setLimit(slot, counts[0][slot]);
            }
        }
        // itemCounts serves two parts: per map cell the items lying there (tryMove collects
        // them, from mapItems), and at the small indices the stock of each item (setMode); the
        // small indices are cells of the map's top wall, where nobody walks, so their items are
        // none (inactive entries).
        itemCounts = new int[mapWidth * mapHeight];
        mapItems = new short[itemCounts.length][];
        for (int i = 0; i < counts[1].length; i++) {
            itemCounts[i] = counts[1][i];
            mapItems[i] = new short[3 * counts[1][i]];
        }
        UnitController.cellMap = toInts(counts[3]);
        UnitController.cellCounts = toInts(counts[4]);
        UnitController.frameTable = counts[6];
        UnitController.frameIndex = 5;
        UnitController.moveBuffer = new byte[counts[5].length];
        for (int i = 0; i < counts[5].length; i++) {
            UnitController.moveBuffer[i] = (byte) counts[5][i];
        }
        clearedFlags = new int[8];
        UnitController.angleTable = toInts(turning[0]);
        UnitController.classStatTable = new short[15][9];
        UnitController.controlMode = setting(1, -1);
        speedFactor = setting(2, 1);
        stepLength = setting(3, 0) << 8;
        walkSpeed = setting(4, 0);
        runSpeed = setting(5, 0);
        acceleration = setting(6, 1);
        accelFactor = setting(7, 256);
        brakeFactor = setting(8, 256);
        maxSpeed = setting(9, 0);
        defaultDelay = setting(14, 0);
        runSpeedThreshold = setting(15, 0);
        // both in pixels, as the code compares them: attackRange with rangeTo (pixels),
        // sightRange / 2 with the rounded offset to the player (isNearPlayer, isInView)
        attackRange = setting(16, 0);
        sightRange = setting(17, 0);
        alertMode = setting(18, 0);
        // the hit points a close-combat hit takes: sent as 13 | actionCode << 8 (applyAction's case 13)
        actionCode = setting(19, 0);
        // the hit points the lunge's hit takes (tickApproach sends 13 | attackPower << 8)
        attackPower = setting(20, 0);
        // the speed a unit that moveSpriteTo sends off (a car's driver thrown out) runs at, and
        // the aim cursor's speed: moveToTile plays the run (animation 39) with it
        moveSpeed = runSpeed;

        Unit.resetGlobals();
        Unit.setBounds(0, 0, mapWidth * tileSize, mapHeight * tileSize);
        UnitController.startLevel(setting(0, 5));
        int[] params = new int[PARAMS];
        for (int u = 0, count = readShort(units, 0); u < count; u++) {
            for (int i = 0; i < PARAMS; i++) {
                params[i] = (short) readShort(units, 2 + (u * PARAMS + i) * 2);
            }
            Unit.spawn(params);
        }
        if (player != null) {
            centerCamera(player.posX + 128 >> 8, player.posY + 128 >> 8, 0, 0);
        }
    }

    /** The tables, an empty one as null (the code reads null as "none"). */
    static short[][] emptyAsNull(short[][] tables) {
        for (int g = 0; g < tables.length; g++) {
            if (tables[g].length == 0) {
                tables[g] = null;
            }
        }
        return tables;
    }

    /**
     * The frame of the units: each unit of the level runs its controller's frame (the next unit
     * is taken first, so a unit that leaves the list in its own frame does not end the walk),
     * then the state the units share.
     */
    static void updateUnits() {
        // heatLevel is UnitController.update()'s name for the alert level (0..5) that raiseAlert
        // and lowerAlert keep: its hostile foot units hunt the player (states 9 and 15) only while
        // it is above 0
        heatLevel = alertLevel;
        for (Unit unit = Unit.activeHead, next; unit != null; unit = next) {
            next = unit.next;
            if (unit.behavior != null) {
                unit.behavior.updateFrame();
            }
        }
        UnitController.updateShared();
    }

    /**
     * Draws each unit of the level through its controller.
     */
    static void drawUnits() {
        for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
            if (unit.behavior != null) {
                unit.behavior.drawFrame();
            }
        }
        // the damage sprites over the units (updateSprites paints and advances them)
        UnitController.updateSprites();
    }
}
