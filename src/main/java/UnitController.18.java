class UnitController implements GridMetrics
{
    int timer;
    final int maxSteps;
    int delay;
    final byte[] stateBytes;
    public int flags;
    public int kills;
    public int waitTicks;
    public Unit owner;
    public int speed;

    static int[] cooldowns = new int[3];
    static boolean canFire;
    static final int[] angleOffsets = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    public int targetX;
    public int targetY;

    int animState;
    int nextTile;
    int interpX;
    
    int flashTimer;

    public int targetX2;
    public int targetY2;
    public int endX;
    int endY;
    int lastY;
    int minY;
    int halfDx;
    int accumulatedY;
    int halfDz;
    static final int ANGLE_FULL = GameCanvas.QUARTER_TURN;
    public static Unit actors[] = null;

    public void drawDirectionMarks(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;

        int perpX = -dy;
        int perpY = dx;
        int len = GameCanvas.distance(perpX, perpY);
        // Guards the two divisions below.
        if(len == 0)
        {
            return;
        }
        // Rounds perp/len to 8-bit fixed point as (v*512/len + 1) >> 1. With perpX 3 and len 5:
        // 1536/5 = 307, +1 = 308, >>1 = 154, i.e. 153.6 rounded.
        int ux = (int)((((long)perpX << 8) << 1) / len + 1L) >> 1;
        int uy = (int)((((long)perpY << 8) << 1) / len + 1L) >> 1;

        // Shifts both endpoints by edgeOffset along the normal. The product is taken in long and
        // rounded by adding 128 before shifting back to 8-bit fixed point.
        int tailX = x1 + (int)((((long)ux * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);
        int tailY = y1 + (int)((((long)uy * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);
        int endXAdj = x2 + (int)((((long)ux * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);
        int endYAdj = y2 + (int)((((long)uy * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);

        int dirBits2x = 0;
        int dirBits2y = 0;
        // A zero component counts as non-positive, so it sets 1 or 8.
        if(ux > 0)
        {
            dirBits2x |= 4;
        } else
        {
            dirBits2x |= 1;
        }
        if(uy > 0)
        {
            dirBits2x |= 2;
        } else
        {
            dirBits2x |= 8;
        }
        int dirBits = dirBits2x | dirBits2y;

        // Marks three cells, at a quarter, half and three quarters of the shifted edge. The
        // endpoints themselves are never marked.
        markCell(tailX + (endXAdj - tailX) / 4, tailY + (endYAdj - tailY) / 4, dirBits);
        markCell(tailX + (endXAdj - tailX) / 2, tailY + (endYAdj - tailY) / 2, dirBits);
        markCell(tailX + ((endXAdj - tailX) * 3) / 4, tailY + ((endYAdj - tailY) * 3) / 4, dirBits);
    }

    public void markCell(int x, int y, int bits)
    {
        // x and y are 8-bit fixed point and are rounded to whole units before the lookup.
        int cellIndex = GameEngine.cellIndexAt(0, x + (1 << (8 - 1)) >> 8, y + (1 << (8 - 1)) >> 8);
        int row = cellIndex / GameEngine.mapCols;
        int col = cellIndex - row * GameEngine.mapCols;
        // Converts to coordinates within the mapBuffer window; cells outside it are skipped.
        col -= cameraX;
        row -= cameraY;
        if(col < 0 || col >= MAX_TRIES || row < 0 || row >= MAX_MOVES)
        {
            return;
        }
        int idx = row * MAX_TRIES + col;
        // The byte is sign-extended before masking, so a cell is skipped if it carries 0x20, 0x40
        // or 0x80. Only cells holding nothing but direction bits 1, 2, 4 and 8 get more.
        if((mapBuffer[idx] & 0xFFFFFFE0) != 0)
        {
            return;
        } else
        {
            mapBuffer[idx] |= bits;
            return;
        }
    }

    public void markQuadCells()
    {
        // attrA holds the four vertices as x, y pairs in whole units.
        int x1 = owner.attrA[0];
        int y1 = owner.attrA[1];
        int x2 = owner.attrA[2];
        int y2 = owner.attrA[3];
        int x3 = owner.attrA[4];
        int y3 = owner.attrA[5];
        int x4 = owner.attrA[6];
        int y4 = owner.attrA[7];
        // Edge normals are (-dy, dx). For a convex quad the test below passes for only one winding
        // direction; wound the other way, no cell is marked.
        int nx1 = -(y2 - y1);
        int ny1 = x2 - x1;
        int nx2 = -(y3 - y2);
        int ny2 = x3 - x2;
        int nx3 = -(y4 - y3);
        int ny3 = x4 - x3;
        int nx4 = -(y1 - y4);
        int ny4 = x1 - x4;
        int minX = x1;
        int maxX = x1;
        int minY = y1;
        int maxY = y1;
        for(int v = 2; v < 8; v += 2)
        {
            int vx = owner.attrA[v];
            int vy = owner.attrA[v + 1];
            if(minX > vx)
            {
                minX = vx;
            } else
            if(maxX < vx)
            {
                maxX = vx;
            }
            if(minY > vy)
            {
                minY = vy;
            } else
            if(maxY < vy)
            {
                maxY = vy;
            }
        }

        // Clamped to the window: 0..MAX_TRIES columns and 0..MAX_MOVES rows. The end values are
        // exclusive, hence the +1.
        int startCol = GameEngine.cellColumn(0, minX) - cameraX < 0 ? 0 : GameEngine.cellColumn(0, minX) - cameraX > MAX_TRIES ? MAX_TRIES : GameEngine.cellColumn(0, minX) - cameraX;
        int startRow = GameEngine.cellRow(0, minY) - cameraY < 0 ? 0 : GameEngine.cellRow(0, minY) - cameraY > MAX_MOVES ? MAX_MOVES : GameEngine.cellRow(0, minY) - cameraY;
        int endCol = (GameEngine.cellColumn(0, maxX) + 1) - cameraX < 0 ? 0 : (GameEngine.cellColumn(0, maxX) + 1) - cameraX > MAX_TRIES ? MAX_TRIES : (GameEngine.cellColumn(0, maxX) + 1) - cameraX;
        int endRow = (GameEngine.cellRow(0, maxY) + 1) - cameraY < 0 ? 0 : (GameEngine.cellRow(0, maxY) + 1) - cameraY > MAX_MOVES ? MAX_MOVES : (GameEngine.cellRow(0, maxY) + 1) - cameraY;
        // Cells are 24 units wide, and px, py are the world centre of the first tested cell. For
        // example, cameraX 5 and startCol 2 give 7*24+12 = 180.
        int px = (cameraX + startCol) * 24 + 12;
        int py = (cameraY + startRow) * 24 + 12;
        // A cell is marked when its centre lies strictly inside all four edges of the quad.
        for(int row = startRow; row < endRow; row++)
        {
            int idx = row * MAX_TRIES + startCol;
            int pxCur = px;
            int col = startCol;
            while(col < endCol)
            {
                int d1 = 0;
                if(d1 > nx1 * (pxCur - x1) + ny1 * (py - y1))
                {
                    int d2 = 0;
                    if(d2 > nx2 * (pxCur - x2) + ny2 * (py - y2))
                    {
                        int d3 = 0;
                        if(d3 > nx3 * (pxCur - x3) + ny3 * (py - y3))
                        {
                            int d4 = 0;
                            if(d4 > nx4 * (pxCur - x4) + ny4 * (py - y4))
                            {
                                mapBuffer[idx] |= 0x40;
                            }
                        }
                    }
                }
                col++;
                idx++;
                pxCur += 24;
            }
            py += 24;
        }

    }

    public void drawQuadEdges()
    {
        int x1 = owner.attrA[0] << 8;
        int y1 = owner.attrA[1] << 8;
        int x2 = owner.attrA[2] << 8;
        int y2 = owner.attrA[3] << 8;
        int x3 = owner.attrA[4] << 8;
        int y3 = owner.attrA[5] << 8;
        int x4 = owner.attrA[6] << 8;
        int y4 = owner.attrA[7] << 8;

        // Interior cells must be flagged before the edges are traced. markCell skips any cell with
        // a bit above the low five set, so the 0x40 set here keeps direction marks off the inside
        // of the quad.
        markQuadCells();
        drawDirectionMarks(x1, y1, x2, y2);
        drawDirectionMarks(x2, y2, x3, y3);
        drawDirectionMarks(x3, y3, x4, y4);
        drawDirectionMarks(x4, y4, x1, y1);

    }

    static final int MAX_MOVES = GridMetrics.cellCount;
    static final int MAX_TRIES = GridMetrics.cellCount;
    static byte[] mapBuffer;
    static int cameraX;
    static int cameraY;
    
    public static int damageFlags;
    static SpriteAnimator[] effectSlots = new SpriteAnimator[32];

    boolean ignoreSlopes;
    public int shakeTicks;
    public int shakeX;
    public int shakeY;
    int slopeState;
    int slopeDir;
    int slopeMinX;
    int slopeMinY;
    int slopeMaxX;
    int slopeMaxY;
    int slopeOriginX;
    int slopeOffset;
    int slopeGradient;
    boolean slopesPaused;
    short variant;

    static void initSprites()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            effectSlots[idx] = new SpriteAnimator();
            effectSlots[idx].setSequence(GameEngine.animations[0x3a]);
            effectSlots[idx].playSequence(24, 1);
        }

        damageFlags = 0;
    }

    static void clearSprites()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            // Until initSprites runs again, allocSprite and activateSprite dereference these nulls
            // and throw.
            effectSlots[idx] = null;
        }

        damageFlags = 0;
        if(1 != 0)
        {
            // Asks the runtime to collect the released animators.
            System.gc();
        }
    }

    static void updateSprites()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            // damageFlags holds one bit per slot, and only slots in use are drawn and advanced.
            if((damageFlags & 1 << idx) != 0)
            {
                int sx = effectSlots[idx].x;
                int sy = effectSlots[idx].y;
                // The stored position is 8-bit fixed-point world space. It is turned into screen
                // space only for paint and restored before advance.
                effectSlots[idx].x = ((sx + (1 << (8 - 1))) >> 8) - SpriteAnimator.cellState[0][13];
                effectSlots[idx].y = ((sy + (1 << (8 - 1))) >> 8) - SpriteAnimator.scrollY(0);
                if(GameEngine.extraOffsetOn)
                {
                    effectSlots[idx].x -= GameEngine.extraOffsetX;
                    effectSlots[idx].y -= GameEngine.extraOffsetY;
                }
                effectSlots[idx].paint();
                effectSlots[idx].x = sx;
                effectSlots[idx].y = sy;
                effectSlots[idx].advance(GameCanvas.frameDelta);
            }
        }

    }

    public static void activateSprite(int index, Unit unit)
    {
        // A slot still playing is neither moved nor restarted.
        if(effectSlots[index].isFinished())
        {
            effectSlots[index].x = unit.getPosX() + (((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos((unit.angle + (1 << (8 - 1))) >> 8));
            effectSlots[index].y = unit.getPosY() + (((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos(GameCanvas.QUARTER_TURN - ((unit.angle + (1 << (8 - 1))) >> 8)));
            effectSlots[index].playSequence(24, 1);
        }
    }

    /**
     * Returns the first free slot, or -1 when all 32 bits of damageFlags are set. initSprites must
     * have filled the slots first.
     */
    public static byte allocSprite(Unit unit)
    {
        for(byte idx = 0; idx < 32; idx++)
        {
            if((damageFlags & 1 << idx) == 0)
            {
                // The offset is behavior.size / 3, rounded from 8-bit fixed point. It is
                // multiplied by cos of the angle for x and by cos of QUARTER_TURN minus the angle
                // for y.
                effectSlots[idx].x = unit.getPosX() + ((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos((unit.angle + (1 << (8 - 1))) >> 8);
                effectSlots[idx].y = unit.getPosY() + ((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos(GameCanvas.QUARTER_TURN - ((unit.angle + (1 << (8 - 1))) >> 8));
                damageFlags |= 1 << idx;
                return idx;
            }
        }

        return -1;
    }

    /**
     * index must be 0..31. Java masks the shift count, so 32 would clear slot 0.
     */
    public static void freeSprite(int index)
    {
        damageFlags &= ~(1 << index);
    }

    void update()
    {
        updateState();
    }

    // Jitters the owner's position; the spread shrinks as the shake counts down.
    void applyShake()
    {
        if(shakeTicks > 0)
        {
            // With shakeX 256 and 5 ticks left the range is 3840, so after the shift the x jitter
            // is at most 15 units either way.
            int rangeX = shakeX * (shakeTicks + 10);
            int rangeY = shakeY * (shakeTicks + 10);
            int jitterX = GameCanvas.randomRange(-rangeX, rangeX);
            int jitterY = GameCanvas.randomRange(-rangeY, rangeY);
            owner.posX += jitterX >> 8;
            owner.posY += jitterY >> 8;
            shakeTicks--;
        }
    }

    short[] slopeTableAtPosition()
    {
        int blockW = GameEngine.blockWidth;
        int blockH = GameEngine.blockHeight;
        // The block index is row-major over rounded whole-unit positions. The low six bits of the
        // block type pick the slope table.
        int block = ((owner.posX + (1 << (8 - 1))) >> 8) / blockW + ((owner.posY + (1 << (8 - 1))) >> 8) / blockH * GameEngine.blockCols;
        if(block >= 0 && block < GameEngine.blockTypes.length)
        {
            if(GameEngine.slopeTables == null)
            {
                return null;
            }
            int type = GameEngine.blockTypes[block] & 0x3f;
            if(type >= 0 && type < GameEngine.slopeTables.length)
            {
                return GameEngine.slopeTables[type];
            }
            return null;
        }
        return null;
    }

    void enterSlope(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        slopeOriginX = x1;
        slopeOffset = 0;
        if(x2 - x1 == 0)
        {
            slopeGradient = 0;
        } else
        {
            // Rise per unit of x in 8-bit fixed point; a rise of 12 over 48 gives 64 (0.25). A
            // link with no x run gets 0 and never shifts posY.
            slopeGradient = ((y2 - y1) << 8) / (x2 - x1);
        }
        int fromCell = GameEngine.cellIndexAt(0, x1 + w1 / 2, y1 + h1 / 2);
        int toCell = GameEngine.cellIndexAt(0, x2 + w2 / 2, y2 + h2 / 2);
        // Levels are compared with the top three bits masked off. Going from the higher level to
        // the lower speeds the owner up by a third; otherwise it slows by a third. With integer
        // division, a moveSpeed below 3 is unchanged.
        if((GameEngine.cellLevel(fromCell) & ~0xe0) > (GameEngine.cellLevel(toCell) & ~0xe0))
        {
            if(x1 > x2)
            {
                slopeDir = 0;
            } else
            if(x1 < x2)
            {
                slopeDir = 2;
            } else
            if(y1 > y2)
            {
                slopeDir = 3;
            } else
            {
                slopeDir = 1;
            }
            owner.moveSpeed += owner.moveSpeed / 3;
        } else
        {
            if(x1 > x2)
            {
                slopeDir = 2;
            } else
            if(x1 < x2)
            {
                slopeDir = 0;
            } else
            if(y1 > y2)
            {
                slopeDir = 1;
            } else
            {
                slopeDir = 3;
            }
            owner.moveSpeed -= owner.moveSpeed / 3;
        }
        // This offset matches the current position but is not added to posY here. followSlope
        // subtracts the stored offset before adding the new one, so only the change since entry
        // moves the unit.
        slopeOffset = ((owner.posX - (slopeOriginX << 8)) * slopeGradient + (1 << (8 - 1))) >> 8;
    }

    // Slope tables hold five shorts per entry: x, y, width, height and the index of the linked entry.
    void findSlope()
    {
        // Cleared first so slopeAdjustedFrame sees no gradient when no table applies here.
        slopeGradient = 0;
        short[] table = slopeTableAtPosition();
        if(table == null)
        {
            return;
        }
        int px = (owner.posX + (1 << (8 - 1))) >> 8;
        int py = (owner.posY + (1 << (8 - 1))) >> 8;
        int blockW = GameEngine.blockWidth;
        int blockH = GameEngine.blockHeight;
        int baseX = px / blockW * blockW;
        int baseY = py / blockH * blockH;
        int entry = 0;
        while(entry < table.length)
        {
            // Table coordinates are relative to the block containing the owner.
            int x1 = table[entry + 0] + baseX;
            int y1 = table[entry + 1] + baseY;
            short w1 = table[entry + 2];
            short h1 = table[entry + 3];
            int right1 = w1 + x1;
            int bottom1 = h1 + y1;
            if(px < x1 || px >= right1 || py < y1 || py >= bottom1)
            {
                entry += 5;
                continue;
            }
            slopeState = 1;
            // The linked index counts entries, so it is multiplied by five to reach the entry's
            // first short.
            int linked = table[entry + 4] * 5;
            int x2 = table[linked + 0] + baseX;
            int y2 = table[linked + 1] + baseY;
            short w2 = table[entry + 2];
            short h2 = table[entry + 3];
            int right2 = w2 + x2;
            int bottom2 = h2 + y2;
            if(x1 > x2)
            {
                slopeMinX = x2;
                slopeMaxX = right1;
            } else
            {
                slopeMinX = x1;
                slopeMaxX = right2;
            }
            if(y1 > y2)
            {
                slopeMinY = y2;
                slopeMaxY = bottom1;
            } else
            {
                slopeMinY = y1;
                slopeMaxY = bottom2;
            }
            enterSlope(x1, y1, w1, h1, x2, y2, w2, h2);
            // Only the first entry containing the owner is used.
            break;
        }
    }

    int slopeAdjustedFrame(int frame)
    {
        int adjusted = frame & 0xf;
        if(slopeState != 0 && slopeGradient != 0)
        {
            // Steps the frame back by one within 0..15, so frame 0 becomes 15.
            adjusted = adjusted - 1 & 0xf;
        }
        return adjusted;
    }

    void followSlope()
    {
        int px = (owner.posX + (1 << (8 - 1))) >> 8;
        int py = (owner.posY + (1 << (8 - 1))) >> 8;
        if(px >= slopeMinX && px < slopeMaxX && py >= slopeMinY && py < slopeMaxY)
        {
            owner.posY -= slopeOffset;
            slopeOffset = ((owner.posX - (slopeOriginX << 8)) * slopeGradient + (1 << (8 - 1))) >> 8;
            owner.posY += slopeOffset;
            return;
        }
        // Leaving the combined box ends the slope; posY keeps the last offset applied.
        slopeState = 0;
    }

    void updateSlope()
    {
        if(!ignoreSlopes && !slopesPaused)
        {
            if(GameEngine.slopeTables == null)
            {
                return;
            }
            switch(slopeState)
            {
            case 0:
                findSlope();
                break;

            case 1:
                followSlope();
                break;

            default:
                break;
            }
        }
    }

    void updateTerrain()
    {
        updateSlope();
    }

    void snapToSlope()
    {
        short[] table = slopeTableAtPosition();
        if(table == null)
        {
            return;
        }
        int px = (owner.posX + (1 << (8 - 1))) >> 8;
        int py = (owner.posY + (1 << (8 - 1))) >> 8;
        int blockW = GameEngine.blockWidth;
        int blockH = GameEngine.blockHeight;
        int baseX = px / blockW * blockW;
        int baseY = py / blockH * blockH;
        for(int entry = 0; entry < table.length; entry += 5)
        {
            int x1 = table[entry + 0] + baseX;
            int y1 = table[entry + 1] + baseY;
            short w1 = table[entry + 2];
            short h1 = table[entry + 3];
            int right1 = w1 + x1;
            int bottom1 = h1 + y1;
            int linked = table[entry + 4] * 5;
            int x2 = table[linked + 0] + baseX;
            int y2 = table[linked + 1] + baseY;
            short w2 = table[entry + 2];
            short h2 = table[entry + 3];
            int right2 = w2 + x2;
            int bottom2 = h2 + y2;
            if(x1 > x2)
            {
                slopeMinX = x2;
                slopeMaxX = right1;
            } else
            {
                slopeMinX = x1;
                slopeMaxX = right2;
            }
            if(y1 > y2)
            {
                slopeMinY = y2;
                slopeMaxY = bottom1;
            } else
            {
                slopeMinY = y1;
                slopeMaxY = bottom2;
            }
            // Unlike findSlope, this tests the box covering both linked entries, not the entry's
            // own rectangle. slopeMin/Max are overwritten for every entry, so after no match they
            // hold the last entry's box.
            if(px >= slopeMinX && px < slopeMaxX && py >= slopeMinY && py < slopeMaxY)
            {
                enterSlope(x1, y1, w1, h1, x2, y2, w2, h2);
                slopeState = 1;
                break;
            }
        }
    }

    public boolean isOutsideRange()
    {
        if(GameEngine.pathMode || owner.targetIndex != -1 && stateBytes[10] < GameEngine.paths[owner.targetIndex].length)
        {
            if(owner.targetIndex != -1 && stateBytes[10] < GameEngine.paths[owner.targetIndex].length)
            {
                // Reads the path element after the current position held in stateBytes[10].
                short s = (GameEngine.paths[owner.targetIndex])[(stateBytes[10] + 1) + 0];
                short cellX = GameEngine.cellXOf(s);
                short cellY = GameEngine.cellYOf(s);
                int unusedA = 0;
                int unusedB = 0;
                if(GameEngine.cellType(s) == 10)
                {
                    int boxX = GameEngine.areaX(cellX, cellY);
                    int boxY = GameEngine.areaY(cellX, cellY);
                    int boxW = GameEngine.areaWidth(cellX, cellY);
                    int boxH = GameEngine.areaHeight(cellX, cellY);
                    if(isAreaClear(boxX, boxY, boxX + (boxW << 8), boxY + (boxH << 8))){}
                    return isAreaClear(boxX, boxY, boxX + (boxW << 8), boxY + (boxH << 8));
                } else
                {
                    // Non-area cells use a square reaching 80 units to each side of the tile
                    // point, in 8-bit fixed point.
                    int left = tileCenterX(cellX, cellY) - ((80 << 8) - (0 << 8));
                    int top = tileCenterY(cellX, cellY) - ((80 << 8) - (0 << 8));
                    return isAreaClear(left, top, left + ((80 << 8) + (80 << 8)), top + ((80 << 8) + (80 << 8)));
                }
            } else
            {
                return true;
            }
        } else
        if(stateBytes[9] == -1)
        {
            // When no direction is set, the unit counts as outside range.
            return true;
        } else
        {
            // Equals 400 / speedFactor, since the *24/24 cancels. A zero speedFactor throws.
            int range = 400 / GameEngine.speedFactor * 24 / 24;
            // Folds the 16 values of stateBytes[9] + 1 into four groups: 0, 4, 8 and 12. For
            // example, 2 maps to 0 and 3 maps to 4.
            switch((stateBytes[9] + 1 & 0xf) & ~0x03)
            {
            default:
                break;

            case 0:
                if(owner.posX > targetX - range)
                {
                    return true;
                }
                break;

            case 4:
                if(owner.posY < targetY + range)
                {
                    return true;
                }
                break;

            case 8:
                if(owner.posX < targetX + range)
                {
                    return true;
                }
                break;

            case 12:
                if(owner.posY > targetY - range)
                {
                    return true;
                }
                break;
            }
            return false;
        }
    }

    public static int computeAnchorX(int tile, int slot, int side, int span, int count)
    {
        return computeAnchorXMode(tile, slot, side, span, count, 2);
    }

    public static int computeAnchorXMode(int tile, int slot, int side, int span, int count, int mode)
    {
        int anchor = tileCenterX(tile, slot);
        int sumA = GameEngine.slotCount(tile, slot, 3, 1) + GameEngine.slotCount(tile, slot, 2, 1);
        int sumB = GameEngine.slotCount(tile, slot, 3, 3) + GameEngine.slotCount(tile, slot, 2, 3);
        int maxSum = sumA > sumB ? sumA : sumB;
        int offset = (GameEngine.slotCount(tile, slot, 3, side) * GameEngine.slotSpacing) << 8;
        // A zero count is treated as one, so the along-side offset is at least half a spacing.
        if(count == 0)
        {
            count = 1;
        }
        // Sides 0 and 2 push the anchor out past the tile by half the span, half the widest slot
        // row and 24 units. Sides 1 and 3 place it along the side, and mode 2 moves the count
        // offset the opposite way to other modes. With spacing 16 and count 3 that offset is 2*16
        // + 8 = 40 units.
        switch(side)
        {
        case 0:
            anchor += (span >> 1) << 8;
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += 24 << 8;
            break;

        case 1:
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= offset;
            if(mode == 2)
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;

        case 2:
            anchor -= (span >> 1) << 8;
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= 24 << 8;
            break;

        case 3:
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += offset;
            if(mode == 2)
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;
        }
        return anchor;
    }

    public static int computeAnchorY(int tile, int slot, int side, int span, int count)
    {
        return computeAnchorYMode(tile, slot, side, span, count, 2);
    }

    public static int computeAnchorYMode(int tile, int slot, int side, int span, int count, int mode)
    {
        int anchor = tileCenterY(tile, slot);
        int sumA = GameEngine.slotCount(tile, slot, 3, 2) + GameEngine.slotCount(tile, slot, 2, 2);
        int sumB = GameEngine.slotCount(tile, slot, 3, 0) + GameEngine.slotCount(tile, slot, 2, 0);
        int maxSum = sumA > sumB ? sumA : sumB;
        int offset = (GameEngine.slotCount(tile, slot, 3, side) * GameEngine.slotSpacing) << 8;
        if(count == 0)
        {
            count = 1;
        }
        // Same layout as computeAnchorXMode with the sides turned: 1 and 3 push out, while 0 and 2
        // run along.
        switch(side)
        {
        case 0:
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= offset;
            if(mode == 2)
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;

        case 1:
            anchor -= (span >> 1) << 8;
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= 24 << 8;
            break;

        case 2:
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += offset;
            if(mode == 2)
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;

        case 3:
            anchor += (span >> 1) << 8;
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += 24 << 8;
            break;
        }
        return anchor;
    }

    public static int tileCenterX(int tileId, int pointIndex)
    {
        // Each point takes eight shorts, with x and y at 0 and 1 and frames from 4. The result is
        // in 8-bit fixed point.
        return ((int)GameEngine.tilePoints[tileId][pointIndex * 8 + 0]) << 8;
    }

    public static int tileCenterY(int tileId, int pointIndex)
    {
        return ((int)GameEngine.tilePoints[tileId][pointIndex * 8 + 1]) << 8;
    }

    public static short getTileFrame(int tileId, int slot, int point)
    {
        int unused = 0;
        // point must stay below 4 to remain inside this slot's eight shorts.
        short s = GameEngine.tilePoints[tileId][slot * 8 + 4 + point];
        if(s == -1)
        {
            s = -1;
        }
        return s;
    }

    public void drawSprite(int mapIndex, int x, int y)
    {
        drawSpriteMirrored(mapIndex, x, y, -1, -1);
    }

    public void drawSpriteFrame(int x, int y, int state, int frameIndex)
    {
        updateTarget(x, y, state, frameIndex, -1, -1);
    }

    public void drawSpriteMirrored(int mapIndex, int x, int y, int flipX, int flipY)
    {
        short cellX = GameEngine.cellXOf(mapIndex);
        short cellY = GameEngine.cellYOf(mapIndex);
        // Type 10 cells pass their cell coordinates negated.
        if(GameEngine.cellType(mapIndex) == 10)
        {
            int unusedA = 0;
            int unusedB = 0;
            updateTarget(-cellX, -cellY, x, y, flipX, flipY);
        } else
        {
            updateTarget(cellX, cellY, x, y, flipX, flipY);
        }
    }

    void onEnter()
    {
    }

}
