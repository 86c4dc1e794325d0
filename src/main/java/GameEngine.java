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
                } else if (targetAlpha == 0) {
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
            int targetPos = width - (right - left) + (height - (bottom - top)) * targetStride - 1 + targetOffset;
            int sourcePos = x + width - (right - left) + (y + height - (bottom - top)) * sourceWidth - 1;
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
    static final String introText = "A sprite frame, then the same frame flipped.\nThe text wraps at the panel's width.";
    static short[] introLines;

    /**
     * The camera (its top left) and the walker that the keys move, in 8.8 fixed point on the map,
     * and the walker's animation.
     */
    static int cameraX;
    static int cameraY;
    static int walkerX = 120 << 8;
    static int walkerY = 200 << 8;
    static SpriteAnimator walker;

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
        short[] lines = fontSprite.computeLineBreaks(introText, ScreenLayout.labelWidth, 0, false);
        introLines = new short[lines.length];
        System.arraycopy(lines, 0, introLines, 0, lines.length);
        walker = new SpriteAnimator();
        walker.setSequence(unitSprite);
        walker.playSequence(0, 0);
        SpriteAnimator.initCells(viewWidth, viewHeight, 16, 16);
        openPack("DataMap");
        SpriteAnimator.configureCell(0, readPackData(0), readPackData(1), readPackData(2), tileSprite, 0, 0, 0, 0, false);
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
            frameTime = (int) (now - last);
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
     * One frame: the fire key plays the sound, the direction keys walk the walker, the camera
     * follows it and the map scrolls with the camera; the sound commands queued run.
     */
    void updateGame() {
        if ((keysPressed & 1 << FIRE) != 0) {
            SpriteAnimator.playSound(0, 0, 100, 1, 0);
        }
        keysPressed = 0;
        int step = 2 << 8;
        walkerX += ((keysHeld & 1 << RIGHT) != 0 ? step : 0) - ((keysHeld & 1 << LEFT) != 0 ? step : 0);
        walkerY += ((keysHeld & 1 << DOWN) != 0 ? step : 0) - ((keysHeld & 1 << UP) != 0 ? step : 0);
        walker.transform = (keysHeld & 1 << LEFT) != 0 ? 1 : (keysHeld & 1 << RIGHT) != 0 ? 0 : walker.transform;
        cameraX = walkerX - (viewWidth << 7);
        cameraY = walkerY - (viewHeight << 7);
        SpriteAnimator.setCellOffset(0, cameraX >> 8, cameraY >> 8);
        walker.advance(frameTime);
        SpriteAnimator.resumeAll();
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        SpriteAnimator.drawLayer(g, 0, 0, 0);
        walker.x = (walkerX >> 8) - SpriteAnimator.cellState[0][13];
        walker.y = (walkerY >> 8) - SpriteAnimator.cellState[0][14];
        walker.paint();
        fontSprite.drawText(g, introText, introLines, ScreenLayout.panelLeft, ScreenLayout.labelY, 0, -1, 0, -1);
        unitSprite.paintFrameModule(g, 0, ScreenLayout.menuLeft + 40, ScreenLayout.menuTop + 40, 0, 0, 0);
        unitSprite.paintFrameModule(g, 0, ScreenLayout.menuLeft + 100, ScreenLayout.menuTop + 40, 1, 0, 0);
        String status = "Frame " + frameCount;
        for (int i = 0, x = ScreenLayout.panelLeft; i < status.length(); i++) {
            x += bitmapFont.drawChar(g, status.charAt(i), x, ScreenLayout.titleY);
        }
        frameCount++;
    }

}
