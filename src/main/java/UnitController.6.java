class UnitController implements GridMetrics {
    int delay;
    final byte[] stateBytes;
    public Unit target2;
    public int flags;
    public int dirX;
    public int kills;
    public int pauseTicks;
    public Unit owner;
    public int speed;
    public static int fixedMaxValue = 0x50000000;
    public static int maxPathLength = 0x190;
    public static int TIME_LIMIT = 0xC8;
    public static int arenaWidth = 0x190;
    public static int arenaHeight = 0xC8;
    static int halfTile = 0x80;
    public boolean attacking;
    public boolean attacking2;
    public static Unit entityHead = null;
    public static Unit aimTarget = null;
    public static int pickupCount = 0;
    static boolean dirty = false;
    static int[] counters2 = new int[3];
    public static short[] animTable;
    int idleTicks2;
    int hitFlashTimer;
    int attackTimer;
    int attackDelay;
    short direction;
    static final int[] angleOffsets = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    public boolean airborne;
    public byte facing2;
    public int targetX;
    public int targetY;
    int idleTicks;
    static SpriteAnimator leftPath = new SpriteAnimator();
    static short[] costTable;
    static SpriteAnimator[] effectSlots = new SpriteAnimator[0x20];
    static int animPhaseC;
    int gridHeight;
    public static int mode2;
    public int animId;
    public int animDir;

    // Tests the shapes of the tile under the point and its left, upper and upper-left neighbours.
    public boolean hitsBarrier(int x, int y) {
        if (GameEngine.shapeTable != null && GameEngine.stateCode == -1) {
            // "1 << 8 - 1" parses as 1 << 7, so "x + 128 >> 8" rounds the fixed-point coordinate
            // to the nearest whole unit. For special-A owners, only tiles whose top three flag
            // bits equal 0x40 can block.
            if (isSpecialA() && ((GameEngine.getTileFlags(GameEngine.tileIndex(0, x + (1 << 8 - 1) >> 8, y + (1 << 8 - 1) >> 8)) & 0xE0) == 0x40 == false)) {
                return false;
            }
            // The rounded coordinate divided by 1920 gives the tile column, e.g. x = 2000 << 8
            // gives column 1. Only the upper bound is clamped; a negative result is caught by the
            // index check below.
            int tileX = ((x + (1 << 8 - 1)) >> 8) / 1920;
            int tileY = ((y + (1 << 8 - 1)) >> 8) / 1920;
            if (tileX >= GameEngine.tilesPerRow) {
                tileX = GameEngine.tilesPerRow - 1;
            }
            if (tileY >= GameEngine.tileRows) {
                tileY = GameEngine.tileRows - 1;
            }
            int tileIndex = tileY * GameEngine.tilesPerRow + tileX;
            if (tileIndex < 0 || tileIndex >= GameEngine.tileMap.length) {
                return false;
            }
            int baseIndex = tileIndex;
            for (int step = 0; step < 4; step++) {
                // Steps 0 to 3 visit this tile, then its left, upper and upper-left neighbours;
                // the >= 0 test only guards the top row.
                int cellIndex = baseIndex - (step % 2) - (step / 2) * GameEngine.tilesPerRow;
                if (cellIndex >= 0) {
                    int shapeId = GameEngine.tileMap[cellIndex] & 0x3F;
                    if (GameEngine.shapeTable[shapeId] != null) {
                        int shapeIdx = 0;
                        // Each shape record is 8 shorts: x, y, type, hit type, width, height,
                        // bonus. x and y are offsets inside the tile, converted here to fixed
                        // point.
                        while (shapeIdx < GameEngine.shapeTable[shapeId].length / 8) {
                            int shapeX = ((GameEngine.shapeTable[shapeId][shapeIdx * 8 + 0]) << 8) + ((cellIndex % GameEngine.tilesPerRow) * GameEngine.tileWidth << 8);
                            int shapeY = ((GameEngine.shapeTable[shapeId][shapeIdx * 8 + 1]) << 8) + ((cellIndex / GameEngine.tilesPerRow) * GameEngine.tileHeight << 8);
                            int shapeW = (GameEngine.shapeTable[shapeId][shapeIdx * 8 + 4]) << 8;
                            int shapeH = (GameEngine.shapeTable[shapeId][shapeIdx * 8 + 5]) << 8;
                            short shapeType = GameEngine.shapeTable[shapeId][shapeIdx * 8 + 2];
                            short hitType = GameEngine.shapeTable[shapeId][shapeIdx * 8 + 3];
                            short hitBonus = GameEngine.shapeTable[shapeId][shapeIdx * 8 + 6];
                            // Passable types and type 4 never block. In script mode the owner's
                            // position is tested instead of the given point. Bounds are inclusive
                            // on every edge.
                            if (!GameEngine.isPassableType(hitType) && hitType != 4) {
                                if (!GameEngine.scriptMode) {
                                    if (x <= shapeX + shapeW && x >= shapeX && y <= shapeY + shapeH && y >= shapeY) {
                                        // The global hit fields are written only on a hit, so a
                                        // miss leaves the previous values in place.
                                        GameEngine.hitBonus = hitBonus;
                                        GameEngine.hitType = hitType;
                                        return true;
                                    }
                                } else if (owner.posX <= shapeX + shapeW && owner.posX >= shapeX && owner.posY <= shapeY + shapeH && owner.posY >= shapeY) {
                                    GameEngine.hitBonus = hitBonus;
                                    GameEngine.hitType = hitType;
                                    return true;
                                }
                            }
                            shapeIdx++;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    public boolean isBlockedAt(int x, int y) {
        return hitsBarrier(x, y);
    }

    public boolean isBlockedHere() {
        return hitsBarrier(owner.posX, owner.posY);
    }

    public boolean isTouchingAt(int x, int y) {
        return checkTouch(x, y);
    }

    // Looks for a linked zone under the point and, if found, stores the exit position and direction.
    public boolean checkTouch(int x, int y) {
        if (GameEngine.zoneTable == null) {
            return false;
        }
        int tileX = ((x + (1 << 8 - 1)) >> 8) / 1920;
        int tileY = ((y + (1 << 8 - 1)) >> 8) / 1920;
        if (tileX >= GameEngine.tilesPerRow) {
            tileX = GameEngine.tilesPerRow - 1;
        }
        if (tileY >= GameEngine.tileRows) {
            tileY = GameEngine.tileRows - 1;
        }
        int tileIndex = tileY * GameEngine.tilesPerRow + tileX;
        if (tileIndex < 0 || tileIndex >= GameEngine.tileMap.length) {
            return false;
        }
        int baseIndex = tileIndex;
        for (int step = 0; step < 4; step++) {
            tileIndex = baseIndex - (step % 2) - (step / 2) * GameEngine.tilesPerRow;
            if (tileIndex >= 0) {
                int shapeId = GameEngine.tileMap[tileIndex] & 0x3F;
                if (GameEngine.zoneTable[shapeId] != null) {
                    int shapeIdx = 0;
                    // Zone records are 10 shorts: x, y, side, target cell, link index, enable
                    // byte, width, height, flag.
                    while (shapeIdx < GameEngine.zoneTable[shapeId].length / 10) {
                        int shapeX = ((GameEngine.zoneTable[shapeId][shapeIdx * 10 + 0]) << 8) + ((tileIndex % GameEngine.tilesPerRow) * GameEngine.tileWidth << 8);
                        int shapeY = ((GameEngine.zoneTable[shapeId][shapeIdx * 10 + 1]) << 8) + ((tileIndex / GameEngine.tilesPerRow) * GameEngine.tileHeight << 8);
                        int shapeW = (GameEngine.zoneTable[shapeId][shapeIdx * 10 + 6]) << 8;
                        int shapeH = (GameEngine.zoneTable[shapeId][shapeIdx * 10 + 7]) << 8;
                        int shapeFlag = (GameEngine.zoneTable[shapeId][shapeIdx * 10 + 8]) << 8;
                        short shapeType = GameEngine.zoneTable[shapeId][shapeIdx * 10 + 2];
                        // A record is skipped when the point lies outside it. Outside script mode
                        // it is also skipped when its flag is zero, or when the owner's 16-step
                        // direction is not within one step of shapeType * 4 or of its opposite. In
                        // script mode the direction must equal shapeType, or, for kind 2 units,
                        // shapeType minus direction must be at most 3.
                        if (shapeFlag == 0 && !GameEngine.scriptMode || x > shapeX + shapeW || x < shapeX || y > shapeY + shapeH || y < shapeY || (shapeType * 4 != owner.direction && shapeType * 4 != ((owner.direction + 15) & 0xF) && shapeType * 4 != ((owner.direction + 1) & 0xF) || GameEngine.scriptMode) && (shapeType * 4 != ((owner.direction + (8)) & 0xF) && shapeType * 4 != ((owner.direction + (8) + 15) & 0xF) && shapeType * 4 != ((owner.direction + (1) + (8)) & 0xF) || GameEngine.scriptMode) && (shapeType != owner.direction && (owner.kind != 2 || shapeType - owner.direction > 3) || !GameEngine.scriptMode)) {
                            shapeIdx++;
                            continue;
                        }
                        // A zero low byte marks a record without a link, so it never moves the
                        // unit.
                        if ((GameEngine.zoneTable[shapeId][shapeIdx * 10 + 5] & 0xFF) == 0) {
                            shapeIdx++;
                            continue;
                        }
                        short linkA = GameEngine.zoneTable[shapeId][shapeIdx * 10 + 4];
                        short targetCell = GameEngine.zoneTable[shapeId][shapeIdx * 10 + 3];
                        int targetTile = GameEngine.tileMap[targetCell] & 0x3F;
                        // The exit point is the centre of record linkA in targetCell, plus that
                        // cell's origin, in fixed point.
                        targetX = ((GameEngine.zoneTable[targetTile][linkA * 10 + 0] + GameEngine.zoneTable[targetTile][linkA * 10 + 6] / 2) << 8) + ((targetCell % GameEngine.tilesPerRow) * GameEngine.tileWidth << 8);
                        targetY = ((GameEngine.zoneTable[targetTile][linkA * 10 + 1] + GameEngine.zoneTable[targetTile][linkA * 10 + 7] / 2) << 8) + ((targetCell / GameEngine.tilesPerRow) * GameEngine.tileHeight << 8);
                        GameEngine.getTileFlags(GameEngine.tileIndex(0, targetX + (1 << 8 - 1) >> 8, targetY + (1 << 8 - 1) >> 8));
                        // The exit faces away from the linked record's side, e.g. side 1 gives 3
                        // and side 3 gives 1.
                        stateBytes[9] = (byte) ((GameEngine.zoneTable[targetTile][linkA * 10 + 2] + 2) & 3);
                        stateBytes[11] = 0;
                        if (!GameEngine.scriptMode) {
                            // Outside script mode, the exit is pushed out by twice the linked
                            // record's width or height.
                            switch (stateBytes[9]) {
                                case 0:
                                    targetX += ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 1:
                                    targetY -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                case 2:
                                    targetX -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 3:
                                    targetY += ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                default:
                                    break;
                            }
                            // This scales 0..3 to the 16-step direction that commitMove copies
                            // into owner.direction. The values are now 0, 4, 8 or 12, so only case
                            // 0 matches below.
                            stateBytes[9] = (byte) (stateBytes[9] * 4);
                            switch (stateBytes[9]) {
                                case 0:
                                    targetX += ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 1:
                                    targetY -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                case 2:
                                    targetX -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 3:
                                    targetY += ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // In script mode the push is half the width or height, and
                            // stateBytes[9] stays in 0..3.
                            switch (stateBytes[9]) {
                                case 0:
                                    targetX += ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] / 2) << 8);
                                    break;
                                case 1:
                                    targetY -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] / 2) << 8);
                                    break;
                                case 2:
                                    targetX -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] / 2) << 8);
                                    break;
                                case 3:
                                    targetY += ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] / 2) << 8);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Entering through the opposite side zeroes the owner's speed before the
                        // jump.
                        if ((shapeType * 4 == ((owner.direction + (8)) & 0xF) || shapeType * 4 == ((owner.direction + (8) + 15) & 0xF) || shapeType * 4 == ((owner.direction + (1) + (8)) & 0xF)) && !GameEngine.scriptMode) {
                            owner.speed = 0;
                            updateVelocityFromTile();
                        }
                        // The first matching record wins; remaining records and neighbours are not
                        // examined.
                        resetAll();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean touchesPlayer() {
        return checkTouch(owner.posX, owner.posY);
    }

    public int getStepCount() {
        return owner.speed;
    }

    public static short getSpeedCap() {
        int cap = 100;
        // The cap is 100, or 300 in hard mode.
        if (GameEngine.hardMode) {
            cap = 0x12C;
        }
        return (short)cap;
    }

    /**
     * This maps input signs to an even 16-step direction. x > 0 alone gives 0, x > 0 with y < 0
     * gives 2, y < 0 alone gives 4, and so on round to 14. No input gives -1.
     */
    public static int readDirection() {
        int[] values = {0, 0};
        readDirectionInput(values);
        if (values[0] < 0) {
            if (values[1] > 0) {
                return 10;
            } else if (values[1] < 0) {
                return 6;
            }
            return 8;
        } else if (values[0] > 0) {
            if (values[1] > 0) {
                return 14;
            } else if (values[1] < 0) {
                return 2;
            }
            return 0;
        } else if (values[1] > 0) {
            return 12;
        } else if (values[1] < 0) {
            return 4;
        }

        return -1;
    }

    public void updateState2() {
        if (attacking) {
            // 0x384 is 900 ticks; idleTicks is set to 0 when an attack starts.
            if (idleTicks >= 0x384) {
                target2 = null;
                setMode(0);
                GameEngine.removeUnit(owner);
                attacking = false;
                // The slot falls back to 0 when its ammo is spent. The exception is slot
                // stageCount - 1 while stateCode >= 0 and stageCount is nonzero.
                if ((GameEngine.stateCode < 0 || GameEngine.stageCount == 0 || stateBytes[0] != GameEngine.stageCount - 1) && GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0) {
                    stateBytes[0] = 0;
                }
            }
            GameEngine.inputLocked = false;
            GameEngine.setCursor(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            return;
        } else {
            int dirIndex = readDirection();
            if (dirIndex >= 0) {
                int i1 = dirIndex * 2;
                // The fixed-point step is vector times speed times frame scale, divided by the
                // divisor, then rounded by + 128 >> 8.
                int moveX = ((GameEngine.moveVectors[i1] * GameEngine.moveSpeed * GameGlobals.frameScale / GameEngine.speedDivisor + (1 << 8 - 1)) >> 8);
                int moveY = ((GameEngine.moveVectors[i1 + 1] * GameEngine.moveSpeed * GameGlobals.frameScale / GameEngine.speedDivisor + (1 << 8 - 1)) >> 8);
                aimTarget.posX += moveX;
                aimTarget.posY += moveY;
                // Each axis is undone on its own. When one axis passes the range limit from the
                // player, the cursor can still slide along the other.
                if (Math.abs((aimTarget.posX - GameEngine.player.posX + (1 << 8 - 1)) >> 8) > GameEngine.getLimit(GameEngine.player.behavior.stateBytes[0], 0)) {
                    aimTarget.posX -= moveX;
                }
                if (Math.abs((aimTarget.posY - GameEngine.player.posY + (1 << 8 - 1)) >> 8) > GameEngine.getLimit(GameEngine.player.behavior.stateBytes[0], 0)) {
                    aimTarget.posY -= moveY;
                }
                // This keeps the cursor 24 units inside the area. In "- 0x18 << 8" the subtraction
                // binds first, so the difference is what gets shifted.
                if (aimTarget.posX < 0x18 << 8) {
                    aimTarget.posX = 0x18 << 8;
                }
                if (aimTarget.posX > SpriteAnimator.cellState[0][5] - 0x18 << 8) {
                    aimTarget.posX = SpriteAnimator.cellState[0][5] - 0x18 << 8;
                }
                if (aimTarget.posY < 0x18 << 8) {
                    aimTarget.posY = 0x18 << 8;
                }
                if (aimTarget.posY > SpriteAnimator.cellState[0][6] - 0x18 << 8) {
                    aimTarget.posY = SpriteAnimator.cellState[0][6] - 0x18 << 8;
                }
                GameEngine.setCursor(aimTarget.posX + (1 << 8 - 1) >> 8, aimTarget.posY + (1 << 8 - 1) >> 8, 0, 0);
                if (!owner.dead) {
                    setFacingToward(aimTarget.posX, aimTarget.posY);
                    refreshAI();
                    applyEffect(this, animId, owner.direction, animDir);
                }
            }
            // -25 is ~0x18: bits 3 and 4 are cleared, then bit 3 is set.
            GameEngine.player.flags &= -25;
            GameEngine.player.flags |= 8;
            if (GameEngine.isKeyDown(11) || GameEngine.isKeyDown(5) || (GameEngine.isKeyDown(16) && 9 == mode2)) {
                // This is checked before and after handleState, so target2 follows whatever
                // stateBytes[0] holds once it returns.
                if (stateBytes[0] != 9) {
                    target2 = aimTarget;
                }
                handleState(4, aimTarget);
                if (stateBytes[0] != 9) {
                    target2 = aimTarget;
                }
                // Slots 9 and 0 end aiming at once instead of starting an attack.
                if (stateBytes[0] == 9 || stateBytes[0] == 0) {
                    target2 = null;
                    setMode(0);
                    GameEngine.removeUnit(owner);
                } else {
                    idleTicks = 0;
                    attacking = true;
                    if (!owner.dead && 9 != mode2 && !GameEngine.cutscene) {
                        setFacingToward(aimTarget.posX, aimTarget.posY);
                        refreshAI();
                        animId = 0x60;
                        animDir = 1;
                        applyEffect(this, animId, owner.direction, animDir);
                    }
                }
                return;
            }
            if (GameEngine.isKeyDown(6)) {
                owner.flags &= -25;
                target2 = null;
                setMode(0);
                GameEngine.removeUnit(owner);
            }
            return;
        }
    }

    public static void syncAimToPlayer() {
        aimTarget.posX = GameEngine.player.posX;
        aimTarget.posY = GameEngine.player.posY;
        // The aim starts 92 times the direction vector ahead of the player.
        aimTarget.posX += GameEngine.moveVectors[GameEngine.player.direction * 8] * 92;
        aimTarget.posY += GameEngine.moveVectors[GameEngine.player.direction * 8 + 1] * 92;
        GameEngine.player.behavior.target2 = aimTarget;
        GameEngine.player.behavior.setTarget(aimTarget);
    }

    public static void resetTicks() {
        pickupCount = 0;
    }

    public static void advanceTicks() {
        // The count stops at 255. Bits 24 and up are latched flags, one per threshold, so at most
        // 8 thresholds fit.
        if ((pickupCount & 0xFFFF) < 0xFF) {
            pickupCount = pickupCount + 1;
        }
        for (int index = 0; index < GameEngine.levelThresholds.length; index++) {
            // A flag is set once the count reaches its threshold and is never cleared here. For
            // example, threshold 10 sets bit 24 on the tenth call after a reset.
            if ((pickupCount & 0xFF) >= GameEngine.levelThresholds[index] && (pickupCount & 1 << (index + 24)) == 0) {
                pickupCount |= 1 << (index + 24);
            }
        }
    }

    public static boolean isUnlocked(int index) {
        if (index == 0) {
            return true;
        } else if ((GameEngine.unlockMaskA >> index - 1 & 1) == 1 && (GameEngine.unlockMaskB >> index - 1 & 1) == 1) {
            return true;
        }
        return false;
    }

    public static void setLimit(int index, int value) {
        if (value > 0 && index > 0) {
            // The unlock bit uses the index before slots 2, 3 and 5 are folded into 1 and 4.
            GameEngine.unlockMaskB |= 1 << index - 1;
        }
        if (index == 2 || (index == 3)) {
            index = 1;
        }
        if (index == 5) {
            index = 4;
        }
        int min = Math.min(GameEngine.getLimit(index, 6), value);
        // The upper 16 bits hold the count minus one, capped by getLimit(index, 6); the lower bits
        // hold getLimit(index, 7). For value 5 with cap 3, the high half is 2. A value of 0 makes
        // the word negative, which the <= 0 ammo checks treat as empty.
        GameEngine.ammoCounts[index] = (min - 1 << 16) | GameEngine.getLimit(index, 7);
    }

    public void cycleMode() {
        entityHead = null;
        if (GameEngine.stateCode == -1 || GameEngine.stageCount == 0) {
            int previous = stateBytes[0];
            do {
                // Steps through the slots mod 11, skipping slot 9, locked slots and empty slots.
                // Slot 0 is always accepted, so the loop ends.
                stateBytes[0] = (byte) ((stateBytes[0] + 1) % 11);
            } while ((GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0 && stateBytes[0] != 0) || !isUnlocked(stateBytes[0]) || stateBytes[0] == 9);
            // The effect plays only on an actual change, and not when leaving slot 9.
            if (previous != stateBytes[0] && previous != 9) {
                GameEngine.startEffect(1, 0x19, false);
            }
        }
    }

    void commitMove() {
        // This applies the pending jump stored by checkTouch. The fields are set to -1 below, so
        // the jump is applied only once.
        owner.posX = targetX;
        owner.posY = targetY;
        owner.direction = stateBytes[9];
        // Units of kind 1 keep their angle, timers and velocity.
        if (owner.kind != 1) {
            owner.angle = snapAngle(owner.direction) << 8;
            stateBytes[11] = 1;
            // Speed is tested again after the first scroll, so a second scroll runs only while
            // speed stays positive.
            if (owner.speed > 0) {
                handleScroll(-1);
                if (owner.speed > 0) {
                    handleScroll(-1);
                }
            }
            idleTicks2 = 0;
            attackDelay = 0;
            hitFlashTimer = 0;
            attackTimer = 0;
            gridHeight = owner.angle;
            updateVelocityFromTile();
            tickPlayerCooldown();
        }
        stateBytes[9] = -1;
        targetY = -1;
        targetX = -1;
        // The layer is the tile flags with the top three bits cleared.
        owner.layer = GameEngine.getTileFlags(GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8)) & ~0xE0;
        if (mode2 != 6) {
            setMode(0);
        }
        GameEngine.updateCell(owner.posX, owner.posY);
        GameEngine.toggleFlag = !GameEngine.toggleFlag;
        GameEngine.pendingRefresh = 3;
        GameEngine.refreshView();
        // -2097153 is ~0x200000, which clears bit 21.
        owner.flags &= -2097153;
    }

    public boolean isInsideZone() {
        if (GameEngine.pathTable == null) {
            return false;
        }
        int cell = GameEngine.cellIndex(owner.posX, owner.posY);
        if (GameEngine.pathTable[cell] == null) {
            return false;
        }
        for (int i = 0; i < GameEngine.pathTable[cell].length / 8; i++) {
            int cx = tileCenterX(cell, i);
            int cy = tileCenterY(cell, i);
            int w0 = GameEngine.cornerValue(cell, i, 3, 2) + GameEngine.cornerValue(cell, i, 2, 2);
            int w1 = GameEngine.cornerValue(cell, i, 3, 0) + GameEngine.cornerValue(cell, i, 2, 0);
            int wMax = w0 > w1 ? w0 : w1;
            int h0 = GameEngine.cornerValue(cell, i, 3, 1) + GameEngine.cornerValue(cell, i, 2, 1);
            int h1 = GameEngine.cornerValue(cell, i, 3, 3) + GameEngine.cornerValue(cell, i, 2, 3);
            int hMax = h0 > h1 ? h0 : h1;
            // The box extends half the larger corner sum, scaled by tileScale, on each side of the
            // centre. Unlike hitsBarrier, these bounds are strict.
            int left = cx - (GameEngine.tileScale * wMax >> 1 << 8);
            int right = cx + (GameEngine.tileScale * wMax >> 1 << 8);
            int top = cy - (GameEngine.tileScale * hMax >> 1 << 8);
            int bottom = cy + (GameEngine.tileScale * hMax >> 1 << 8);
            if (left < owner.posX && right > owner.posX && top < owner.posY && bottom > owner.posY) {
                return true;
            }
        }
        return false;
    }

    public boolean tryInteract() {
        // This passes only in modes 0, 4, 5 or 7, and then only in one of two cases. Either key 16
        // is down with ammo in slot normalizeDirection(9) while stageCount is 0 or 10. Or key 16,
        // 11 or 5 is down while phaseCode is 0x163 and slot 9 is already selected.
        if (mode2 != 0 && mode2 != 4 && mode2 != 7 && mode2 != 5 || (!GameEngine.isKeyDown(16) || GameEngine.ammoCounts[normalizeDirection(9)] <= 0 || GameEngine.stageCount != 0 && GameEngine.stageCount != 10)
                && (!GameEngine.isKeyDown(16) && !GameEngine.isKeyDown(11) && !GameEngine.isKeyDown(5) || GameEngine.phaseCode != 0x163 || stateBytes[0] != 9)) {
            return false;
        }
        byte previous = stateBytes[0];
        stateBytes[0] = 9;
        setMode(9);
        if (!GameEngine.aiEnabled) {
            target2 = selectTarget(owner, false, false);
        }
        applyEffect(this, 0, owner.direction, -1);
        // Without a selected target, the aim cursor is used.
        if (target2 == null) {
            target2 = aimTarget;
        }
        updateState2();
        // Slot 9 is held only for this one updateState2 call; the previous slot is restored
        // afterwards.
        stateBytes[0] = previous;
        return true;
    }
}
