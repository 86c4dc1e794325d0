class UnitController implements GridMetrics {
    int phase;
    int delay;
    final byte[] stateBytes;
    public int moveState;
    public int stepCount;
    public int baseLevel;
    public int range;
    public Unit owner;
    public int clickCount;
    public static short[][] tileMap = new short[15][7];
    public static short[][] speedTable2 = new short[15][7];
    int action;
    boolean suspended;
    int actionTimer;
    static final int[] facingTable = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    public boolean driftEnabled;
    public int destX;
    public int destY;
    int stepDistance;
    int approachX;
    int approachY;
    int waitTicks;
    int jumpTicks;
    int walkTicks;
    int slideTicks;
    int fallTicks;
    int animTicks;
    int landTicks;
    static int frameCounter;
    static int lastFrame;
    static final int QUARTER_TURN = GameCanvas.quarterTurn;
    static final int HALF_TURN = GameCanvas.halfTurn;
    static final int THREE_QUARTER_TURN = GameCanvas.threeQuarterTurn;
    static int renderMode = -1;
    static Unit focusUnit;
    boolean frozen;
    int[] outline;
    int outlineMin;
    int outlineMax;
    boolean inAir;
    short grapplePower;
    int lookAhead;
    int anchorY;
    int actionLimit;
    int cursorX;
    int comboIndex;
    int dragStartX2;
    int attackRange2;
    int carryAmount;
    int cooldown3;
    int chaseRange;
    int bonusStance;
    int chaseTicks2;
    int cutoffY;
    int accelX;
    int accelY;
    int crashCount;
    int knockbackTicks;
    public static int boardWidth = 342;
    public static int barValue;
    public int idleTicks;
    public Unit interactTarget;

    public void setTargetPosition(int col, int row, int layer, int distance, int variant, int subVariant) {
        // A positive distance keeps the previous stepDistance when the unit faces the target's
        // direction and that distance is at most one past the request. Otherwise a new one is
        // drawn at random. Zero or less is used unchanged.
        if (distance > 0) {
            if (this.stepDistance <= distance + 1 && owner.direction == stateBytes[9]) {
                distance = this.stepDistance;
            } else {
                distance = GameCanvas.randomBetween(1, distance + 1);
            }
        }
        this.stepDistance = distance;
        int offsetX = 0;
        int offsetY = 0;
        // Facing the same way as the target leaves no approach point: both coordinates become -1
        // and the sign becomes 0.
        if (owner.direction == stateBytes[9]) {
            approachX = -1;
            approachY = -1;
            stateBytes[0] = 0;
        } else {
            int baseX;
            int baseY;
            // Negative col and row name a marker rather than a tile, and are negated before
            // lookup.
            if (col >= 0 && row >= 0) {
                baseX = tileX(col, row);
                baseY = tileY(col, row);
            } else {
                baseX = GameEngine.markerX(-col, -row);
                baseY = GameEngine.markerY(-col, -row);
            }
            int marginX = owner.sizeX * 9 / 10;
            int insetX = owner.sizeX * 1 / 4;
            int marginY = owner.sizeY * 9 / 10;
            int insetY = owner.sizeY * 1 / 4;
            if (GameEngine.compactMode && owner.ownerIndex >= 0) {
                int keptX = marginX;
                int keptY = marginY;
            }
            int targetSide = stateBytes[9] >> 2;
            // stand beside the target on the side facing the unit; stateBytes[0] holds the approach sign
            switch (owner.direction >> 2) {
                case 0:
                    if (targetSide == 3) {
                        // The approach point sits distance minus half a tile from the target, and
                        // the shift applies to the whole sum. With a tileSize of 24 and distance 2
                        // that is 36 units, or 9216.
                        approachX = baseX - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeX / 2;
                        stateBytes[0] = -1;
                    } else {
                        approachX = baseX + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeX / 2;
                        stateBytes[0] = 1;
                    }
                    approachY = baseY;
                    break;
                case 1:
                    approachX = baseX;
                    if (targetSide == 0) {
                        approachY = baseY + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeY / 2;
                        stateBytes[0] = -1;
                        break;
                    }
                    approachY = baseY - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeY / 3;
                    stateBytes[0] = 1;
                    break;
                case 2:
                    if (targetSide == 1) {
                        approachX = baseX + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeX / 2;
                        stateBytes[0] = -1;
                    } else {
                        approachX = baseX - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeX / 3;
                        stateBytes[0] = 1;
                    }
                    approachY = baseY;
                    break;
                case 3:
                    approachX = baseX;
                    if (targetSide == 2) {
                        approachY = baseY - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeY / 2;
                        stateBytes[0] = -1;
                        break;
                    }
                    approachY = baseY + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeY / 3;
                    stateBytes[0] = 1;
                    break;
                default:
                    break;
            }
        }
        if (col >= 0 && row >= 0) {
            // x + (1 << 8 - 1) >> 8 parses as (x + 128) >> 8, which rounds an 8.8 fixed-point
            // value to the nearest whole unit. For example, 4736 (18.5) gives 19. Every such
            // expression in this class works the same way.
            destX = computeAnchorX(col, row, layer, owner.sizeX + (1 << 8 - 1) >> 8, distance);
            destY = computeAnchorY(col, row, layer, owner.sizeY + (1 << 8 - 1) >> 8, distance);
            // Stored only for tile targets. Values above 127 wrap when cast to byte.
            stateBytes[1] = (byte) row;
            stateBytes[2] = (byte) col;
        } else {
            destX = GameEngine.markerX(-col, -row);
            destY = GameEngine.markerY(-col, -row);
        }
    }

    public void updateBounds(int col, int row, int layer, int variant, int subVariant) {
        owner.x = computeAnchorXMode(col, row, layer, owner.sizeX + (1 << 8 - 1) >> 8, variant, subVariant);
        owner.y = computeAnchorYMode(col, row, layer, owner.sizeY + (1 << 8 - 1) >> 8, variant, subVariant);
        int baseX = tileX(col, row);
        int baseY = tileY(col, row);
        // The level is the layer-0 tile under the tile origin with the 0xe0 flag bits masked off.
        owner.level = GameEngine.tileAt(GameEngine.tileIndex(0, baseX + (1 << 8 - 1) >> 8, baseY + (1 << 8 - 1) >> 8)) & ~0xe0;
    }

    /**
     * Returns true only after it has started a jump. Every other path returns false with no side
     * effect, including the mode-2 and flag-64 exits, a stopped unit, and a swimmer on water.
     */
    public boolean isPathBlocked(int startIndex, int level, int layer) {
        if (GameEngine.gameMode == 2) {
            return false;
        }
        if ((clickCount & 0xe0) == 64) {
            return false;
        }
        if (!frozen && !inAir) {
            if (owner.speed <= 0) {
                return false;
            }
            if (GameEngine.isWaterTile(GameEngine.tileAt(GameEngine.tileIndex(0, owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8))) && owner.canSwim()) {
                return false;
            }
            int checkedCount = 0;
            int jumpStep = -1;
            boolean dropFound = false;
            if (owner.direction > 9 && owner.direction < 15) {
                // Directions 10 to 14 scan straight down the rows from startIndex, up to lookAhead
                // + 6 rows. Rows past lookAhead are read only once a drop has been found. A drop
                // arms a jump five rows later.
                for (int step = 0; step <= lookAhead + 6; step++) {
                    int tile = GameEngine.tileAt(startIndex + step * GameEngine.rowStride);
                    if ((tile & 0xe0) == 64) {
                        return false;
                    }
                    int tileLevel = tile & ~0xe0;
                    if (tileLevel < 0) {
                        return false;
                    }
                    if (step <= lookAhead || dropFound) {
                        if (tileLevel < level) {
                            if (!dropFound) {
                                jumpStep = step + 5;
                                dropFound = true;
                            } else if (step == jumpStep) {
                                startJump(jumpStep);
                                return true;
                            }
                        }
                        // Inside the window, any tile whose level is not 31 ends the scan without
                        // a jump.
                        if (tileLevel != 31) {
                            return false;
                        }
                    }
                }
                return false;
            }
            // countdown starts at -1, so the do-while runs once unless the first probe finds an
            // edge. An edge sets countdown to the jump length in 24-unit steps plus one, and the
            // jump fires on a low tile when countdown reaches 0.
            int countdown = -1;
            boolean edgeFound = false;
            if (owner.speed < speedTable2[action][3]) {
                return false;
            }
            int dirX = Unit.pointerX - (owner.x + (1 << 8 - 1) >> 8);
            int dirY = Unit.pointerY - (owner.y + (1 << 8 - 1) >> 8);
            int probeX = dirX;
            int probeY = dirY;
            // walk towards the pointer one tile at a time looking for a drop to jump over
            do {
                // Each probe moves 24 units along the sign of each axis, so a diagonal pointer
                // gives diagonal steps.
                probeX += 24 * (dirX > 0 ? 1 : dirX == 0 ? 0 : -1);
                probeY += 24 * (dirY > 0 ? 1 : dirY == 0 ? 0 : -1);
                int tile = GameEngine.tileAt(GameEngine.tileIndex(0, (owner.x + (1 << 8 - 1) >> 8) + probeX, (owner.y + (1 << 8 - 1) >> 8) + probeY));
                if ((tile & 0xe0) == 64) {
                    return false;
                }
                int tileLevel = tile & ~0xe0;
                if (tileLevel < level - 2 && tileLevel >= 0) {
                    if (!edgeFound) {
                        // Example: speed 200 with tileMap[3][6] of 400 gives 57600 / 400 = 144, so
                        // countdown becomes 7. The floor of 72 is three 24-unit steps. tileMap
                        // starts all zero, so tileMap[3][6] must be set nonzero first or the
                        // division throws.
                        int jumpLength = owner.speed * 288 / tileMap[3][6];
                        if (jumpLength < 72) {
                            jumpLength = 72;
                        }
                        countdown = jumpLength / 24 + 1;
                        edgeFound = true;
                    } else if (countdown == 0) {
                        jumpNow();
                        return true;
                    }
                }
            } while (--countdown >= 0);
            return false;
        }
        return false;
    }

    void jumpNow() {
        startJump(-1);
    }

    /**
     * Does nothing while another move is running (knockbackTicks nonzero). A jump sets
     * knockbackTicks to 1, and checkGround then lands it only when the height is strictly below
     * the ground.
     */
    void startJump(int steps) {
        if (knockbackTicks != 0) {
            return;
        }
        if (owner.speed < speedTable2[action][2]) {
            owner.speed = speedTable2[action][2];
        }
        int length = owner.speed * 288 / tileMap[3][6];
        if (length < 72) {
            length = 72;
        }
        // A row count from the scan replaces the speed-based length. For example, 5 steps give
        // 120.
        if (steps != -1) {
            length = steps * 24;
        }
        int angle = snapAngle(owner.direction);
        int velocityX = length * GameCanvas.sin(angle) + (1 << 8 - 1) >> 8;
        // sin(quarterTurn - angle) is the cosine, so the length is split into X and Y parts.
        int velocityY = length * GameCanvas.sin(GameCanvas.quarterTurn - angle) + (1 << 8 - 1) >> 8;
        // Past angle 128 the Y part is tripled and forced to at least -boardWidth.
        if (angle > 128) {
            velocityY *= 3;
            if (velocityY > -boardWidth && velocityY < 0) {
                velocityY = -boardWidth;
            }
        }
        int sampleStep = 32;
        // sample the arc and shorten the jump if it would land on a blocking tile
        for (int time = sampleStep; time < GameCanvas.flightTime; time += sampleStep) {
            GameCanvas.computeArc(0, 0, 0, velocityX / 3, velocityY / 3, 0, velocityX, velocityY, -owner.level * 24, time);
            int tile = GameEngine.tileAt(GameEngine.tileIndex(0, owner.x + (GameCanvas.arcX << 8) + (1 << 8 - 1) >> 8,
                    owner.y + (GameCanvas.arcY - GameCanvas.arcZ << 8) + (1 << 8 - 1) >> 8));
            int tileLevel = tile & ~0xe0;
            if ((tile & 0xe0) != 160 && (tile & 0xe0) != 128 && (tileLevel >= owner.level || tileLevel == 31)
                    || (tile & 0xe0) == 64) {
                velocityY >>= 2;
                velocityX >>= 1;
                break;
            }
        }
        // These fields are the arc inputs that stepAnimation passes to computeArc each tick: start
        // point, a third of the velocity, full velocity and starting height. accelX is the elapsed
        // time and accelY its rate.
        anchorY = owner.y;
        actionLimit = 0;
        cursorX = owner.x;
        comboIndex = owner.y;
        dragStartX2 = 0;
        chaseRange = velocityX;
        bonusStance = velocityY;
        chaseTicks2 = -owner.level * 24;
        attackRange2 = velocityX / 3;
        carryAmount = velocityY / 3;
        cooldown3 = 0;
        accelX = 0;
        accelY = 160 << 8;
        // The low four bits of the frame are kept as the landing direction. checkGround writes
        // crashCount back into owner.direction when the move ends.
        crashCount = owner.sprite.frame & 0xf;
        knockbackTicks = 1;
    }

    void beginWalk() {
        if (GameEngine.missionIndex != -1 && (GameEngine.missionType == 391 || GameEngine.missionType == 373) && owner == GameEngine.player) {
            GameEngine.missionScore += 5;
        }
        anchorY = owner.y;
        actionLimit = owner.level * 24;
        // 2 marks a walk. For it, stepAnimation subtracts the target's level except for directions
        // 0, 1, 7, 8 and 12, and checkGround lands on less-or-equal.
        knockbackTicks = 2;
        // interactTarget must be set before this runs.
        int edgeA = interactTarget.edgeOffsets[owner.direction * 2 + 1 & 7];
        int edgeB = interactTarget.edgeOffsets[owner.direction * 2 + 3 & 7];
        int startY = owner.y + (1 << 8 - 1) >> 8;
        int halfDelay = delay / 2 + (1 << 8 - 1) >> 8;
        int facing = owner.angle + (1 << 8 - 1) >> 8;
        int reachY = startY + (halfDelay * GameCanvas.sin(GameCanvas.quarterTurn - facing) + (1 << 8 - 1) >> 8);
        if (owner.speed < tileMap[action][2]) {
            owner.speed = tileMap[action][2];
        }
    }

    void beginSlide() {
        int slideLength = owner.speed * 480 / tileMap[12][6];
        if (slideLength < 96) {
            slideLength = 96;
        }
        if (owner.speed < speedTable2[action][2]) {
            owner.speed = speedTable2[action][2];
        }
        int lift = owner.speed * 144 / tileMap[12][6];
        if (lift < 96) {
            lift = 96;
        }
        // The target's direction is turned to its opposite and snapped to a multiple of 4.
        int angle = snapAngle((interactTarget.direction + 2 & 3) * 4);
        int velocityX = slideLength * GameCanvas.sin(angle) + (1 << 8 - 1) >> 8;
        int velocityY = slideLength * GameCanvas.sin(GameCanvas.quarterTurn - angle) + (1 << 8 - 1) >> 8;
        cursorX = owner.x;
        comboIndex = owner.y;
        dragStartX2 = owner.level * 24;
        chaseRange = velocityX;
        bonusStance = velocityY;
        // This depends on actionLimit as an earlier move left it.
        chaseTicks2 = -48 - actionLimit;
        attackRange2 = velocityX - velocityX / 3;
        carryAmount = velocityY - velocityY / 3;
        cooldown3 = lift;
        accelX = 0;
        accelY = 70 << 8;
        // The landing direction follows the sign of X first, then Y, giving 0, 8, 12 or 4.
        if (velocityX > 0) {
            crashCount = 0;
        } else if (velocityX < 0) {
            crashCount = 8;
        } else if (velocityY > 0) {
            crashCount = 12;
        } else {
            crashCount = 4;
        }
        frozen = true;
    }

    void beginFall() {
        actionLimit = owner.level * 24;
        int angle = snapAngle((interactTarget.direction + 2 & 3) * 4);
        int length = 48;
        int lift = 48;
        int velocityX = length * GameCanvas.sin(angle) + (1 << 8 - 1) >> 8;
        int velocityY = length * GameCanvas.sin(GameCanvas.quarterTurn - angle) + (1 << 8 - 1) >> 8;
        cursorX = owner.x;
        comboIndex = owner.y;
        dragStartX2 = owner.level * 24;
        chaseRange = velocityX;
        bonusStance = velocityY;
        chaseTicks2 = owner.level;
        attackRange2 = velocityX - velocityX / 3;
        carryAmount = velocityY - velocityY / 3;
        cooldown3 = lift;
        cutoffY = 1;
        accelX = 0;
        accelY = 240 << 8;
        if (velocityX > 0) {
            crashCount = 0;
        } else if (velocityX < 0) {
            crashCount = 8;
        } else if (velocityY > 0) {
            crashCount = 12;
        } else {
            crashCount = 4;
        }
        inAir = true;
        frozen = true;
        // Counts down once per stepAnimation while in the air.
        grapplePower = 3;
    }

    void stepAnimation() {
        prepareStep();
        // accelX is the arc time in 8.8 fixed point and is rounded to whole units here.
        GameCanvas.computeArc(0, 0, 0, attackRange2, carryAmount, cooldown3, chaseRange, bonusStance, chaseTicks2, accelX + (1 << 8 - 1) >> 8);
        owner.x = cursorX + (GameCanvas.arcX << 8);
        owner.y = comboIndex + (GameCanvas.arcY / 2 - GameCanvas.arcZ << 8);
        // Height relative to the start. owner.level follows it in 24-unit levels, so 60 gives
        // level 2.
        cutoffY = GameCanvas.arcZ - chaseTicks2 + actionLimit;
        owner.level = cutoffY / 24;
        if (knockbackTicks == 2 && owner.direction != 12 && owner.direction != 8 && owner.direction != 7 && owner.direction != 0 && owner.direction != 1) {
            owner.level -= interactTarget.level;
        }
        anchorY = comboIndex + (GameCanvas.arcY / 2 - chaseTicks2 << 8);
        if (owner == GameEngine.player) {
            GameEngine.centerCamera(owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8, 0, 0);
        }
        // Position, cutoffY and anchorY must be set before these calls, because rebuildPath and
        // checkGround read them.
        updatePlayerMovement();
        tickPlayerCooldown();
        rebuildPath();
        if (inAir && grapplePower > 0) {
            grapplePower--;
        }
        checkGround();
    }

    void checkGround() {
        int anchorIndex = GameEngine.tileIndex(0, owner.x + (1 << 8 - 1) >> 8, anchorY + (1 << 8 - 1) >> 8);
        int currentIndex = GameEngine.tileIndex(0, owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8);
        int groundLevel = GameEngine.tileAt(anchorIndex) & ~0xe0;
        int currentLevel = GameEngine.tileAt(currentIndex) & ~0xe0;
        int groundHeight = groundLevel * 24;
        clearModel(this);
        if (interactTarget != null) {
            int angle = snapAngle((interactTarget.direction + 2 & 3) * 4);
            if (knockbackTicks == 2 && (angle == 0 || angle == 128)) {
                int stride = SpriteAnimator.cellState[0][5] / 24;
                if (!inAir) {
                    int index = anchorIndex;
                    int rows = 0;
                    while (true) {
                        // Walks back at most 8 rows from the anchor, stopping before the index
                        // drops below 0 or passes the current tile. The first tile below level 30
                        // that is at or above the unit's level lifts the unit 24 units per row
                        // walked.
                        if (index <= -1 || index > currentIndex || rows >= 8) {
                            break;
                        }
                        groundLevel = GameEngine.tileAt(index) & ~0xe0;
                        if (groundLevel < 30 && owner.level <= groundLevel) {
                            owner.y -= rows * 24 << 8;
                            owner.level = groundLevel;
                            frozen = false;
                            // On the ground this hands over to beginFall, which sets frozen again.
                            // In the air it ends the fall instead.
                            if (!inAir) {
                                beginFall();
                                break;
                            }
                            inAir = false;
                            grapplePower = 0;
                            break;
                        }
                        rows++;
                        index -= stride;
                    }
                } else if (Math.abs((anchorY + (1 << 8 - 1) >> 8) - (owner.y + (1 << 8 - 1) >> 8)) < 2) {
                    int index = anchorIndex;
                    for (int rows = 0; index > -1 && index <= currentIndex && rows < 8; rows++, index -= stride) {
                        groundLevel = GameEngine.tileAt(index) & ~0xe0;
                        if (groundLevel < 30 && owner.level <= groundLevel) {
                            owner.y -= rows * 24 << 8;
                            owner.level = groundLevel;
                            frozen = false;
                            if (!inAir) {
                                beginFall();
                                break;
                            }
                            inAir = false;
                            grapplePower = 0;
                            break;
                        }
                    }
                }
            }
        }
        if (frozen) {
            if (!isOnGround(owner, false) && (knockbackTicks == 1 && cutoffY < groundHeight || knockbackTicks == 2 && cutoffY <= groundHeight)) {
                owner.level = groundLevel;
                frozen = false;
            } else if (accelX < GameCanvas.flightTime << 8) {
                // Example: accelY of 40960 (160 << 8) with frameDelta 2 adds 320, which is 1.25
                // time units. Time is capped at flightTime << 8, and reaching the cap ends the
                // move.
                accelX += accelY * GameCanvas.frameDelta + (1 << 8 - 1) >> 8;
                if (accelX > GameCanvas.flightTime << 8) {
                    accelX = GameCanvas.flightTime << 8;
                }
            } else {
                frozen = false;
                owner.level = groundLevel;
                frozen = false;
            }
        }
        // The move ends here: the marker is cleared, the target is released, and the saved landing
        // direction and its angle are restored.
        if (!frozen && !inAir) {
            knockbackTicks = 0;
            if (interactTarget != null) {
                interactTarget.controller.detach(owner);
            }
            idleTicks = 0;
            owner.direction = (byte) crashCount;
            owner.angle = snapAngle(owner.direction) << 8;
            tickPlayerCooldown();
            snapToSegment();
        }
    }

    void buildPath() {
        Unit.fillCorners(owner, owner.sprite.frame, outline);
        for (int i = 0; i < outline.length; i += 2) {
            // Corners are stored as 8.8 fixed-point offsets from the unit.
            outline[i + 0] = (outline[i + 0] << 8) - owner.x;
            outline[i + 1] = (outline[i + 1] << 8) - owner.y;
        }
        outlineMin = -(6 << 8);
        outlineMax = 6 << 8;
    }

    void rebuildPath() {
        int anchorIndex = GameEngine.tileIndex(0, owner.x + (1 << 8 - 1) >> 8, anchorY + (1 << 8 - 1) >> 8);
        // Drop below the anchor tile in 32-unit slices. It is held at 1 or more so the division
        // below never divides by zero.
        int steps = (cutoffY - (GameEngine.tileAt(anchorIndex) & ~0xe0) * 24) / 32;
        if (steps < 1) {
            steps = 1;
        }
        // take the outline of the landing pose, then restore the current direction
        byte savedDirection = owner.direction;
        owner.direction = (byte) crashCount;
        tickPlayerCooldown();
        Unit.fillCorners(owner, owner.sprite.frame, outline);
        owner.direction = savedDirection;
        tickPlayerCooldown();
        // Each corner offset becomes a per-slice change.
        for (int i = 0; i < outline.length; i += 2) {
            outline[i + 0] = ((outline[i + 0] << 8) - owner.x) / steps;
            outline[i + 1] = ((outline[i + 1] << 8) - owner.y) / steps;
        }
        outlineMin = -(6 << 8);
        outlineMax = 6 << 8;
    }

    void drawEntity() {
        if (drifting() && focusUnit != null && focusUnit != owner) {
            return;
        }
        if (action == 13) {
            int shownValue = barValue;
            if (barValue < 0 || barValue > 140) {
                int clampedValue = 100;
            }
            // renderMode 4 replaces the bar with sprite 51 drawn at the sprite's own position.
            if (renderMode != 4) {
                if (GameEngine.shakeActive) {
                    drawHealthBar((owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX, (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - GameEngine.shakeY,
                            this);
                    drawSelectionMark((owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX, (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - GameEngine.shakeY,
                            this);
                } else {
                    drawHealthBar((owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13], (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0), this);
                }
            } else {
                GameEngine.sprites[51].draw(GameCanvas.graphics, owner.sprite.frame, 0, owner.sprite.x, owner.sprite.y, 0, 0, 0);
            }
            return;
        }
        if (action == 12 && frozen) {
            int drawX = (owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 2;
            int drawY = (anchorY + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - 2;
            GameEngine.sprites[52].draw(GameCanvas.graphics, 0, 0, drawX, drawY, 0, 0, 0);
        } else if (action != 12) {
            if (action != 2 && action != 6) {
                int drawX;
                int drawY;
                // Shake offsets are subtracted only while shakeActive is set.
                if (GameEngine.shakeActive) {
                    drawX = (owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX - 2;
                    drawY = (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - GameEngine.shakeY - 2;
                } else {
                    drawX = (owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 2;
                    drawY = (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - 2;
                }
                GameEngine.sprites[53].draw(GameCanvas.graphics, owner.sprite.frame % 16, 0, drawX, drawY, 0, 0, 0);
            } else {
                int drawX;
                int drawY;
                if (GameEngine.shakeActive) {
                    drawX = (owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX - 2;
                    drawY = (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - GameEngine.shakeY - 2;
                } else {
                    drawX = (owner.x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 2;
                    drawY = (owner.y + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0) - 2;
                }
                GameEngine.sprites[54].draw(GameCanvas.graphics, owner.sprite.frame, 0, drawX, drawY, 0, 0, 0);
            }
        }
    }

    public void tick() {
        updateMoveOrders();
    }

    /**
     * Always false.
     */
    public boolean isInvulnerable() {
        return false;
    }
}
