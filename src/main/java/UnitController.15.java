// Path-finding of one unit across the tile grid: stepping and jumping between cells,
// portal entry and the per-frame state update.
// Used here, declared in other parts:
//   public void setMode(int newMode)
//   public boolean isSpecialA()
//   public static void applyEffect(UnitController unit, int code, byte dir, int amount)
//   void die()
class UnitController implements Controllable {

    int offsetY;
    final int speedLevel;
    boolean airborne;
    final short[] speedTable;
    public int velY;
    public int defence;
    public int dirX;
    public int kills;
    public int posX;
    public int depth;

    public Unit owner;

    public static int defaultCount = 20;
    public static int defaultWidth = FixedConstants.speedFast;
    static int[] pointsX = new int[3];
    static int[] pointsY = new int[3];
    public static short[][] speedTable2 = new short[15][7];
    static boolean sharedFlag;
    static final int[] offsetPattern = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};
    static int limit = 1000;

    public boolean hasTarget;
    public byte mode;
    int timer;
    int cooldown;
    public int targetX;
    public int targetY;
    int idleTicks;
    public int damageStep;
    int animState;
    int nextTile;
    // interpolated position (world)
    int interpX;
    int flashTimer;
    public int targetX2;
    public int targetY2;
    public boolean boosting;
    public int endX;

    public static boolean debugMode;
    public static boolean cheatEnabled;

    /**
     * Arc state is shared by beginJump, the drop search and advanceMovement. endY and lastY hold
     * the start point in whole pixels. deltaX and baseY hold the full displacement, and halfDx and
     * accumulatedY the midpoint. halfDz is the peak height and fallSpeed the progress.
     */
    int endY;
    int lastY;
    int minY;
    int halfDx;
    int accumulatedY;
    int halfDz;
    int deltaX;
    int baseY;
    int bounceCount;
    int fallSpeed;
    int gunLevel;
    int blockedTicks;

    short mapOffset2;

    static int[] buffer = new int[1024];
    static byte[] data;
    public static int globalCounter;
    public static int mode2;

    public int animId;
    public int animDir;

    public int lastStep;

    public static int actionCode;

    /**
     * Climbs or steps down in one of four directions. A climb target must be exactly two levels
     * above owner.layer. A step-down target must be exactly two levels below. targetX2 and
     * targetY2 are set to the aimed cell even when the move fails.
     */
    public boolean tryPathStep(int positionIndex, int dx, int dy) {

        if (mode2 == 7) {
            return false;
        }


        if (Game.lockId != -1 && ! Game.lockReleased) {
            return false;
        }


        if (Unit.isOnOpenGround(owner)) {
            return false;

        }
        int newPos = -1, newPos2 = -1;
        if (dx != 0 && dy != 0) {
            // for 4 directions only
            return false;

        }

        int myLayer = owner.layer;

        this.targetX2 = owner.posX;
        this.targetY2 = owner.posY;
        animState = 2;



        if (dx != 0 && dy == 0) {
            // Refuses a sideways move that would leave the current row; otherwise the flat index
            // would wrap to the neighbouring row.
            if (positionIndex / Game.mapWidth != (positionIndex + dx) / Game.mapWidth) {
                return false;

            }

            // The sideways climb target is one column over and two rows up.
            newPos = positionIndex + dx - (Game.mapWidth << 1);

            if ((Game.tileAt(positionIndex) & ~0xe0) != owner.layer) {
                // not the same height
                return false;

            }
        } else if (dy < 0) {
            // move up
            newPos = positionIndex - Game.mapWidth * 3;
            newPos2 = positionIndex - (Game.mapWidth << 1);

        } else {

            if (Game.isStepTile(Game.tileAt(positionIndex - Game.mapWidth))) {
                newPos = positionIndex - Game.mapWidth;
            } else {
                // A move two rows down happens only when "the cell below is kind 64" differs from
                // isSpecialA(). Otherwise the unit stays in place.
                if (((Game.tileAt(positionIndex + Game.mapWidth) & 0xe0) == 64) == ! isSpecialA()) {
                    newPos = positionIndex + (Game.mapWidth << 1);
                } else {
                    newPos = positionIndex;
                }


            }


        }

        int mapSize = Game.mapWidth * Game.mapHeight;
        if (newPos >= 0 && newPos < mapSize) {
            // This parses as ((tile & 0xe0) == 128) == false, so kind-128 cells are never climb
            // targets.
            if ((Game.tileAt(newPos) & 0xe0) == 128 == false) {

                int tileLevel = Game.tileAt(newPos) & ~0xe0;
                int position = newPos / Game.mapWidth;
                int positionX = newPos - position * Game.mapWidth;
                // This is the target cell's centre in fixed point: column 3 gives (3 * 24 + 12) <<
                // 8 = 21504.
                this.targetX2 = positionX * 24 + 12 << 8;
                this.targetY2 = position * 24 + 12 << 8;


                if (tileLevel - 2 == owner.layer) {
                    if (velY == 0) {
                        // Player climbs need a held input. Starting from endX -1, the first five
                        // calls only count up and report success without moving. The climb runs on
                        // the sixth call, once endX has reached 4. Other units climb on the first
                        // call.
                        if (owner == Game.player && 4 > this.endX) {

                            this.endX ++;
                            return true;
                        }
                        this.endX = - 1;

                        int startRow = positionIndex / Game.mapWidth;
                        int startCol = positionIndex - startRow * Game.mapWidth;
                        if (dx != 0 && dy == 0) {
                            // For dx < 0 the unit is placed on the start cell's right boundary,
                            // and for dx > 0 on its left.
                            owner.posX = startCol * 24 + (dx < 0 ? 24 : 0) << 8;
                            owner.posY = startRow * 24 + 12 - 1 << 8;
                        } else if (dy < 0) {
                            owner.posX = startCol * 24 + 12 - 1 << 8;
                            owner.posY = startRow * 24 + 12 - 3 << 8;
                        } else {
                            owner.posX = startCol * 24 + 12 - 1 << 8;

                            if (Game.isStepTile(Game.tileAt(positionIndex - Game.mapWidth))) {
                                owner.posY = startRow * 24 + 18 - 1 << 8;
                            } else {
                                owner.posY = startRow * 24 + 24 + 18 - 1 << 8;

                            }
                        }
                        // The layer switches when the climb starts, not when it ends.
                        owner.layer = tileLevel;

                        this.nextTile = - 1;

                        this.dirX = dx;
                        this.kills = dy;

                        return true;
                    }
                }
            }
        }
        if (dy < 0 && newPos2 >= 0 && newPos2 < mapSize) {
            if ((Game.tileAt(newPos2) & 0xe0) == 128 == false) {

                int tileLevel = Game.tileAt(newPos2) & ~0xe0;
                int position = newPos2 / Game.mapWidth;
                int positionX = newPos2 - position * Game.mapWidth;

                this.targetX2 = positionX * 24 + 12 << 8;
                this.targetY2 = position * 24 + 12 << 8;

                if (tileLevel - 2 == owner.layer) {
                    if (velY == 0) {
                        // This is the same hold as the three-row climb, but the limit is 8. From
                        // -1 that gives nine holding calls, and the climb runs on the tenth.
                        if (owner == Game.player && 8 > this.endX) {

                            this.endX ++;
                            return true;
                        }
                        this.endX = - 1;

                        int startRow = positionIndex / Game.mapWidth;
                        int startCol = positionIndex - startRow * Game.mapWidth;
                        owner.posX = startCol * 24 + 12 - 1 << 8;
                        owner.posY = startRow * 24 + 12 - 3 << 8;

                        owner.layer = tileLevel;

                        this.nextTile = - 1;

                        this.dirX = dx;
                        this.kills = dy;

                        return true;
                    }
                }
            }
        }

        /// move down
        animState = 3;
        // The step-down target must be neither kind 128 nor kind 64. Only nextTile is set here;
        // the unit is not moved.
        targetX2 = owner.posX;
        if (dx != 0 && dy == 0) {
            if (((dx < 0 && ((owner.posX + (1 << 8 - 1) >> 8) / 24 == 0)) ||
                (dx > 0 && Game.mapWidth == (owner.posX + (1 << 8 - 1) >> 8) / 24))) {
                return false;

            }
            newPos = positionIndex + dx + (Game.mapWidth << 1);
            int position = newPos / Game.mapWidth;

            // A sideways step aims 16 pixels over, not at the next cell's centre.
            this.targetX2 = owner.posX + dx * (16 << 8);
            this.targetY2 = 24 * position + 12 << 8;

        } else if (dy > 0) {
            newPos = positionIndex + Game.mapWidth * 3;
            int position = newPos / Game.mapWidth;
            this.targetY2 = 24 * position + 12 << 8;
        } else {
            newPos = positionIndex - Game.mapWidth;
            targetY2 = owner.posY;
        }
        if (newPos >= 0 && newPos < mapSize) {
            if ((Game.tileAt(newPos) & 0xe0) == 128 == false && (Game.tileAt(newPos) & 0xe0) == 64 == false) {

                int tileLevel = Game.tileAt(newPos) & ~0xe0;
                if (tileLevel + 2 == owner.layer) {
                    if (velY == 0) {
                        this.nextTile = tileLevel;
                        this.endX = - 1;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean tryMoveSafely(int targetX3, int dx, int dy) {
        if (mode2 != 7) {
            boolean result = false;
            if (isSpecialA()) {
            } else {
                result = findTargetAndMove(targetX3, dx, dy);
            }
            return result;
        }
        return false;


    }

    public void clearState() {
    }

    public void updateMovement2() {
        advanceMovement();


    }

    public boolean findTargetAndMove(int startPos, int dx, int dy) {
        if (velY > 0) {
            return false;
        }

        if (mode2 == 19) {
            return false;

        }

// If both horizontal and vertical delta are non-zero, collapse to one axis (dx or dy)
        if (dx != 0 && dy != 0) {
            if (owner.direction == 2 || owner.direction == 0) {
                dy = 0;
            } else {
                dx = 0;
            }
        }


        // These flags record which move this call starts: cheatEnabled for a gap jump, debugMode
        // for a drop arc.
        debugMode = false;
        cheatEnabled = false;
        int mapLayer = blockedTicks;
        int mapWidth = Game.mapWidth;
        // Positions are 8.8 fixed point. Adding 128 before the shift rounds to the nearest pixel,
        // and dividing by 24 gives the cell. For example, posX 5000 gives (5000 + 128) >> 8 = 20
        // pixels, which is cell 0.
        int prevX = (owner.posX + (1 << 8 - 1) >> 8) / 24;
        int prevY = (owner.posY + (1 << 8 - 1) >> 8) / 24;
        int eaterX = mapWidth;
        int eaterY = Game.mapHeight;
        int rawDx = dx;
        int rawDy = dy;
        dx = dx > 0 ? 1 : dx == 0 ? 0 : - 1;
        dy = dy > 0 ? 1 : dy == 0 ? 0 : - 1;
        int startIndex = Game.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));

        int maxDepth = - 1;

        int bestLayer = - 1;
        boolean foundLower = false;
        int maxSteps = 5;
        if (dx != 0 && dy != 0) {
            maxSteps = 3;
        }
        if (mode2 == 13) {
            maxSteps = owner.layer;
        }
        if (rawDx == 0) {
            if (tryPathStep(startPos, rawDx, rawDy)) {
                return false;
            }
        }
        // The scan covers maxSteps + 1 cells, normally six. Cells outside the map are skipped
        // rather than blocking.
        for (int step = 1; step <= maxSteps + 1; step ++) {
            int eaterNext = startIndex + step * dx + step * dy * mapWidth;

            if (prevX + step * dx < 0 || prevX + step * dx >= eaterX || prevY + step * dy < 0 || prevY + step * dy >= eaterY) {
                continue;
            }
            int phase = Game.tileAt(eaterNext) & ~0xe0;
            // A kind-224 cell anywhere in the scan cancels the whole move, including the
            // fallbacks.
            if ((Game.tileAt(eaterNext) & 0xe0) == 224) {
                return false;

            }
            if (phase < owner.layer) {
                foundLower = true;

            }


            // A cell at the unit's own level that comes after a lower cell is a gap to jump
            // across.
            if (phase == owner.layer && foundLower) {
                beginJump(step * dx, step * dy, step);
                this.nextTile = owner.layer;
                cheatEnabled = true;
                return true;
            }
            // The scan stops at a cell at or above the unit's level, or at one of kind 192 or 128.
            // Level 31 blocks only a sideways scan.
            if (phase >= owner.layer && (phase != 31 || phase == 31 && dy == 0)
                    || (Game.tileAt(eaterNext) & 0xe0) == 192 || (Game.tileAt(eaterNext) & 0xe0) == 128) {
                break;
            }
            // Drop candidates come only from vertical scans and must be below level 31. The
            // highest level wins, and on equal levels the nearest cell is kept.
            if (phase < owner.layer && phase > bestLayer && dx == 0 && phase < 31
                    && (Game.tileAt(eaterNext) & 0xe0) == 64 == isSpecialA()) {
                maxDepth = step;
                bestLayer = phase;
            }
        }
        if (tryPathStep(startPos, rawDx, rawDy)) {
            return false;
        }
        if (maxDepth != - 1 && bestLayer != - 1) {
            if (dy > 0) {
                // When moving down, a step tile just before the drop cell lengthens the jump by
                // two cells.
                if (Game.isStepTile(Game.tileAt(startIndex + (maxDepth - 1) * dx + (maxDepth - 1) * dy * mapWidth))) {
                    maxDepth += 2;
                }
            }

            if (canRetreat(owner.layer, bestLayer)) {
                beginJump(maxDepth * dx, maxDepth * dy, maxDepth);
                // This must follow beginJump, because startPhase inside it clears damageStep.
                if (owner.layer - bestLayer >= 6) {
                    setPenalty(owner.layer - bestLayer);
                }
                if (dy < 0) {
                    owner.layer = bestLayer;
                }
                // This doubles the rate set by beginJump; for example, 64 becomes 128.
                gunLevel *= 2;
                this.nextTile = bestLayer;
            }
            // Returns true even when checkCooldown held the drop back. Callers tell the cases
            // apart by blockedTicks == -1.
            return true;
        } else {
            // no step found: look for a lower cell that can be reached by a jump
            int arcStart = 0;
            int timeStep = 32;
            if (dy == 0) {
                int startCol = (owner.posX + (1 << 8 - 1) >> 8) / 24;
                int startRow = (owner.posY + (1 << 8 - 1) >> 8) / 24;
                // For drop d, the landing cell is d - 1 columns ahead and d + 1 rows down, at
                // level owner.layer - d. For example, layer 10 with drop 3 lands two columns over,
                // four rows down, on level 7. From d = 7 on, the landing cell stays at five
                // columns and seven rows.
                for (int drop = 2; drop < 31; drop ++) {
                    int landCol = startCol + (drop - 1) * dx;
                    int landRow = startRow + (drop + 1);
                    boolean clear = true;
                    if (prevX + dx * (drop - 1) < 0 || prevX + dx * (drop - 1) >= eaterX || prevY + (drop + 1) < 0 || prevY + (drop + 1) >= eaterY) {
                        continue;
                    }
                    int aheadLayer = Game.tileAt(startIndex + dx * (drop - 2 + 1)) & ~0xe0;
                    int landIndex = startIndex + (drop + 1) * mapWidth + dx * (drop - 1);

                    if (drop > 6) {
                        landCol = startCol + 5 * dx;
                        landRow = startRow + 7;
                        landIndex = startIndex + 7 * mapWidth + dx * 5;
                    }
                    int landLayer = Game.tileAt(landIndex) & ~0xe0;
                    if (landLayer + drop == owner.layer) {
                        int startHeight = 0;
                        int offX = (owner.posX + (1 << 8 - 1) >> 8) - startCol * 24;

                        int offY = (owner.posY + (1 << 8 - 1) >> 8) - startRow * 24;

                        int dx2 = landCol * 24 + offX - (owner.posX + (1 << 8 - 1) >> 8);
                        int dz2 = landRow * 24 + offY - (owner.posY + (1 << 8 - 1) >> 8);
                        int midX = dx2 / 2;
                        int midY = dz2 / 2;
                        int peak = 24 * drop;

                        if (mode2 == 13) {
                            peak = (24 >> 1) * drop;

                        }

                        if ((Game.tileAt(landIndex) & 0xe0) == 64 == false) {
                            int time = timeStep;

                            // The arc is sampled every 32 time units. Any blocking sample rejects
                            // this d, and the search moves on to the next one.
                            for (; time < GameCanvas.arcDuration; time += timeStep) {
                                GameCanvas.computeArc(0, 0, 0, midX, midY, peak,
                                        dx2, dz2, startHeight, time);

                                int probeIndex = Game.tileIndex(0,
                                        owner.posX + (GameCanvas.arcX << 8) + (1 << 8 - 1) >> 8,
                                        owner.posY + (GameCanvas.arcY - GameCanvas.arcHeight << 8) + (1 << 8 - 1) >> 8);

                                int probeTile = Game.tileAt(probeIndex);
                                int probeLayer = probeTile & ~0xe0;

                                // A sample blocks if it is kind 64. It also blocks if it is
                                // neither kind 160 nor kind 128 and its level is at or above the
                                // unit's, or is 31.
                                if ((probeTile & 0xe0) == 160 == false && (probeTile & 0xe0) == 128 == false
                                        && (probeLayer >= owner.layer || probeLayer == 31)
                                        || (probeTile & 0xe0) == 64) {
                                    clear = false;
                                    break;
                                }
                            }
                            if (clear) {
                                // Modes 12 and 13 skip the four-level hold.
                                boolean bullet = 12 == mode2 || 13 == mode2;
                                if (checkCooldown(owner.layer, landLayer, bullet)) {
                                    // Unlike beginJump, this arc starts from the unit's pixel
                                    // position rather than the cell centre.
                                    endY = (owner.posX + (1 << 8 - 1) >> 8);
                                    lastY = (owner.posY + (1 << 8 - 1) >> 8);
                                    minY = 0;

                                    deltaX = dx2;
                                    baseY = dz2;
                                    bounceCount = 0;

                                    halfDx = midX;
                                    accumulatedY = midY;
                                    halfDz = peak;
                                    if (mode2 == 13) {
                                        lastY += 48;

                                    }
                                    gunLevel = 64;
                                    startPhase();
                                    if (owner.layer - landLayer >= 6) {
                                        setPenalty(owner.layer - landLayer);
                                    }
                                    this.nextTile = landLayer;
                                    debugMode = true;
                                }
                                return true;
                            }
                        } else {
                            clear = false;
                        }
                    }
                }

            }
        }
        return false;


    }

    boolean canRetreat(int fromLevel, int toLevel) {
        boolean result = checkCooldown(fromLevel, toLevel, false);
        return result;
    }

    boolean checkCooldown(int layer, int depth, boolean mode2) {
        // Drops of four or more levels need repeated attempts, unless the third argument lifts the
        // rule. That argument shadows the static mode2. For a drop of 5 starting from blockedTicks
        // -1, the drop is refused six times while the counter climbs to 5. It is then allowed and
        // the counter goes back to -1.
        if (layer - depth >= 4 && ! mode2) {
            if (layer - depth > blockedTicks) {
                blockedTicks ++;
                return false;
            } else {
                blockedTicks = - 1;
            }
        }
        return true;

    }

    void beginJump(int dx, int dy, int steps) {
        int prevX = (owner.posX + (1 << 8 - 1) >> 8) / 24;
        int prevY = (owner.posY + (1 << 8 - 1) >> 8) / 24;
        endY = prevX * 24 + 12;
        lastY = prevY * 24 + 12;
        minY = 0;

        int prevX2 = endY - prevX * 24;
        int prevY2 = lastY - prevY * 24;

        deltaX = dx * 24;
        baseY = dy * 24;
        bounceCount = 0;

        // Only an upward vertical jump keeps the rate of 96. Horizontal and downward jumps end up
        // with 64, and so does a jump with dx and dy both 0.
        if (dx == 0) {
            deltaX = 0;
            gunLevel = 96;
        }

        if (dy == 0) {
            baseY = 0;
            gunLevel = 64;
        }

        halfDx = deltaX / 2;
        accumulatedY = baseY / 2;
        // Steps are halved as integers: 1 step gives no arc, and 4 steps give a 48-pixel peak. A
        // horizontal jump halves the peak again, so 4 steps sideways give 24.
        halfDz = (24) * (steps / 2);

        if (dy == 0) {
            halfDz /= 2;
        } else if (dy > 0) {
            gunLevel = 64;

        }

        // Mode 13 starts 48 pixels lower and shortens the vertical displacement by the same
        // amount, so the landing point is unchanged.
        if (mode2 == 13) {
            lastY += 48;
            baseY -= 48;
        }
        startPhase();


    }

    public void startPhase() {
        fallSpeed = 0;
        damageStep = 0;
        animId = 4;
        animDir = 1;
        Game.playSound(1, 46, false);
        setMode(3);


    }

    public void setPenalty(int penalty) {
        // The penalty starts at 6 levels: a drop of 6 gives damageStep 1, and a drop of 8 gives 3.
        // A damageStep of 0 or less means a harmless landing.
        damageStep = penalty - 6 + 1;

    }

    public void advanceMovement() {
        int mapIndex0 = Game.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));
        GameCanvas.computeArc(0, 0, 0, halfDx, accumulatedY, halfDz, deltaX, baseY, bounceCount, fallSpeed + (1 << 8 - 1) >> 8);
        owner.posX = endY + GameCanvas.arcX << 8;
        owner.posY = lastY + GameCanvas.arcY - GameCanvas.arcHeight << 8;

        // On the frame that would complete a drop arc, the rate is halved first. debugMode marks
        // such an arc. The last stretch is therefore run at half speed and may take another frame.
        if (debugMode && fallSpeed < (256 << 8) && (fallSpeed + gunLevel * GameCanvas.frameDelta) >= (256 << 8)) {
            gunLevel /= 2;
        }
        Game.followCamera((owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8), 0, 0);

        int mapIndex = Game.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));

        // mapIndex0 is the cell before this frame's arc step. The portal therefore fires only on
        // the frame the unit crosses onto a kind-128 cell.
        if (this.tryEnterPortal(mapIndex0, 0, 0)) {
            return;
        }
        if (actionCode != 13) {
            if (tryJumpAcross(mapIndex)) {
                return;
            }
        }
        if (fallSpeed <= (256 << 8)) {

            // Progress runs from 0 to 256 << 8 (65536), and computeArc receives it rounded to
            // 0..256. With gunLevel 64, the full arc takes 1024 units of frameDelta.
            fallSpeed += gunLevel * GameCanvas.frameDelta;
            if (gunLevel == 0) {
                // A zero rate would never finish, so the arc is completed at once.
                fallSpeed = (256 << 8);

            }
            if (fallSpeed >= (256 << 8)) {
                fallSpeed = (256 << 8);

                // Snap to the exact end point so the arc leaves no rounding drift. The layer
                // switches only now, at landing.
                owner.posX = endY + deltaX << 8;
                owner.posY = lastY + baseY << 8;

                owner.layer = this.nextTile;
                if (getPower(this) == 3) {
                    boosting = false;
                    // Modes 2, 3, 12 and 13 are the movement modes this class enters. On landing
                    // they fall back to mode 0.
                    if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13

                    ) {
                        actionCode = 0;
                    }

                    setMode(actionCode);


                } else if (getPower(this) == 5) {
                    if (owner.sprite.isFinished()) {
                        boosting = false;
                        if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13

                        ) {
                            actionCode = 0;
                        }
                        setMode(actionCode);
                    }
                } else if (damageStep <= 0) {
                    applyEffect(this, 5, owner.direction, 1);
                    Game.playSound(1, 26, false);
                } else {


                    owner.flags |= 0x400;
                    applyEffect(this, 17, owner.direction, 1);

                    // damageStep comes from setPenalty. A drop of 8 levels gives damageStep 3,
                    // which costs 45 ammo.
                    owner.ammo -= damageStep * 15;
                    Game.vibrate(250);

                    owner.layer = this.nextTile;
                    Game.hitFlash = 30;

                    if (owner.ammo <= 0) {
                        owner.ammo = 0;
                        if (owner.kind != 1) {
                            die();
                        } else {
                            applyEffect(this, 17, owner.direction, - 1);
                            handleState(7, owner);
                            Game.setState(2);
                        }
                    }
                    idleTicks = - 500 * damageStep;

                    Game.playSound(1, 26, false);


                    boosting = false;
                    // Only the player leaves the falling mode here. Other units keep their mode
                    // after a damaging landing.
                    if (owner == Game.player) {
                        if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13

                        ) {
                            actionCode = 0;
                        }

                        setMode(actionCode);


                    }
                }
            }
        }
    }

    /**
     * Fires only on the step onto a kind-128 cell from a cell that is not kind 128. With dy > 0,
     * the unit aims three rows lower. Otherwise it snaps to the cell centre.
     */
    public boolean tryEnterPortal(int tempo, int dx, int dy) {
        int cp = Game.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
        int mapWidth = Game.mapWidth;

        if ((Game.tileAt(tempo) & 0xe0) == 128 == false) {
            if ((Game.tileAt(cp) & 0xe0) == 128) {
                int px = (cp) % Game.mapWidth;
                int py = (cp) / Game.mapWidth;

                if (dy > 0) {
                    this.targetX2 = px * 24 + 12 << 8;
                    this.targetY2 = (py + 3) * 24 + 12 << 8;
                    animId = 183;
                    animDir = 1;
                    lastStep = - 1;
                    setMode(12);
                } else {
                    owner.posX = px * 24 + 12 << 8;
                    owner.posY = py * 24 + 12 << 8;
                    animId = 181;
                    animDir = - 1;
                    lastStep = - 1;
                    setMode(12);
                }
                return true;
            }
        }
        return false;


    }

    public void updateState() {


        velY = 0;
        int oldPosX = owner.posX;
        int oldPosY = owner.posY;


        // During animation 183, owner.posX stays at its start value, and interpX/flashTimer carry
        // the shown position.
        if (getPower(this) == 183) {
            if (owner.sprite.isFinished()) {
                owner.posX = interpX;
                owner.posY = flashTimer;
                oldPosX = owner.posX;
                oldPosY = owner.posY;
                animId = 182;
                animDir = - 1;
                applyEffect(this, animId,
                owner.direction, animDir);


            } else {
                // move part of the way towards the target, one share per animation frame
                int frameIdx = owner.sprite.frameIndex;
                int totalFrames = owner.sprite.frameCount();
                // Each frame's share is truncated; 3000 units over 7 frames gives 428 per frame.
                // When the animation finishes, the last interpolated point is committed, not the
                // target itself.
                interpX = owner.posX + frameIdx * ((targetX2 - owner.posX) / totalFrames);
                flashTimer = owner.posY + frameIdx * ((targetY2 - owner.posY) / totalFrames);


                Game.cameraSpeed = 8;
                Game.followCamera(interpX + (1 << 8 - 1) >> 8, flashTimer + (1 << 8 - 1) >> 8, dirX, kills);
                Game.updateView();

                owner.sprite.advance(GameCanvas.frameDelta);
                return;
            }


        }

// tile under player
        int mapIndex = Game.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));


// decide movement step
        int[] dirArr = new int[]{0, 0};
        computeMoveInput(dirArr, true);

        int dirX = dirArr[0];
        int dirY = dirArr[1];
        owner.moveY = dirY;


        int hStep = (defaultWidth * GameCanvas.frameDelta + (1 << 8 - 1)) >> 8;
        int vStep = (defaultWidth * GameCanvas.frameDelta + (1 << 8 - 1)) >> 8;

        int frame = owner.sprite.frameIndex;

        if (Unit.getAnimationId(owner) == 181
        || Unit.getAnimationId(owner) == 182) {
            // During animations 181 and 182, the unit moves at most once per new animation frame.
            // A lastStep of -1 lets the first frame move.
            if (frame != lastStep) {
                owner.posX += dirX * hStep;
                owner.posY += dirY * vStep;
                lastStep = frame;
            }
        }


        owner.layer = Game.tileAt(mapIndex) & ~0xe0;


// attempt horizontal/diagonal movement
        if (dirX != 0 && tryMoveSafely(mapIndex, dirX, dirY)) {
            if (blockedTicks == - 1) {
                return;

            }
            owner.posX = oldPosX;
            owner.posY = oldPosY;
        } else {
            // Any frame without a sideways move resets the drop hold, so the attempts
            // checkCooldown counts must be consecutive.
            blockedTicks = - 1;
            owner.posX = oldPosX;
        }


// vertical movement when moving up
        if (dirY < 0) {
            if ((Game.tileAt((mapIndex) - Game.mapWidth * 3) & 0xe0) == 128 == false) {
                if (tryPathStep(mapIndex, dirX, dirY)) {
                    // endX -1 means the climb ran during this call. Any other value means the
                    // player is still holding, so the unit stays put.
                    if (endX == - 1) {
                        this.dirX = dirX;
                        kills = dirY;
                        setMode(2);
                    } else {
                        owner.posX = oldPosX;
                        owner.posY = oldPosY;
                    }
                } else if (tryPathStep((mapIndex) - Game.mapWidth, dirX, dirY)) {
                } else {
                    owner.posX = oldPosX;
                    owner.posY = oldPosY;
                }
            }
        } else if (dirY > 0) {
            int tile = Game.tileAt(Game.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8)));
            if ((tile & 0xe0) == 128 == false) {
                animId = 0;
                animDir = - 1;
                setMode(0);
            }
        }

// remember the last movement direction
        this.dirX = dirX;
        kills = dirY;

// update sprite position
        SpriteAnimator spr = owner.sprite;
        int px = (owner.posX + (1 << 8 - 1) >> 8);
        int py = (owner.posY + (1 << 8 - 1) >> 8);
        spr.x = px;
        spr.y = py;
        if (dirY != 0) {
            Game.cameraSpeed = 8;
            Game.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, this.dirX, kills);
        }

    }

    public boolean tryJumpAcross(int tempo) {

        // A kind-192 cell two rows above starts mode 13 from that cell's centre.
        int p = tempo - (Game.mapWidth << 1);
        if ((Game.tileAt(p) & 0xe0) == 192 == true) {
            int fx = p % Game.mapWidth;
            int fy = p / Game.mapWidth;
            owner.posX = fx * 24 + 12 << 8;
            owner.posY = fy * 24 + 12 << 8;
            animId = 184;
            animDir = - 1;
            setMode(13);
            return true;
        }
        return false;
    }

}
