class UnitController implements GridMetrics {
    int timer;
    boolean hasTarget;
    int delay;
    final byte[] stateBytes;
    public Unit target2;
    public int kills;
    public int posX;
    public int depth;
    public Unit owner;
    public int speed;
    public static boolean hasTarget2 = false;
    static int[] cooldowns = new int[3];
    static int[] counters = new int[3];
    static Unit leader = null;
    static int chaseCounter;
    static int animTick;
    public static short[][] tileMap = new short[15][7];
    public static short[][] speedTable2 = new short[15][7];
    public static short[] animTable;
    int action;
    boolean hasMoreSteps;
    short direction;
    static final int[] DIR_DELTAS = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};
    static final int[] angleOffsets = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    boolean blockedFlag;
    static int bulletCount;
    static int battleStep;
    static boolean isShooting;
    static SpriteAnimator countdown = new SpriteAnimator();
    static int battleState = 0;
    public boolean airborne;
    public boolean drifting;
    boolean halted;
    public int targetY2;
    public boolean boosting;
    public int endX;
    public static boolean debugMode;
    static int actionCount2;
    static SpriteAnimator leftPath = new SpriteAnimator();
    static SpriteAnimator backupTimer = new SpriteAnimator();
    static int chargeState = -1;
    static int commandCount = 0;
    public static Unit[] actors = null;
    public static int damageFlags;
    boolean frozen;
    short countdown2;
    static final int maxRadius;
    public static int mode2;
    public static int chargeDistance;
    public static int burstCount;
    public int behavior;
    static short[][] classStatTable;

    public void updateAndDraw() {
        // Nothing is drawn for a special-C unit in charge state 1 under mode2 19.
        if (chargeState == 1 && mode2 == 19 && isSpecialC()) {
            return;
        }
        this.owner.sprite.sequence.setMappingId(-1);
        updatePlayerMovement();
        boolean reachable = false;
        this.blockedFlag = false;
        if (leader == this.owner) {
            reachable = canReachTarget(this.owner);
            this.blockedFlag = reachable;
        } else if (!isSpecialC() && (this.blockedFlag = canReachTarget(this.owner))) {
            return;
        }
        // hasTarget2 is only set here, so the leader's first blocked frame returns before drawing
        // and later blocked frames fall through.
        if (leader == this.owner && this.blockedFlag && !hasTarget2 && !isSpecialA() && !isSpecialC()) {
            hasTarget2 = true;
            return;
        }
        // Path setup is skipped only for a reachable leader at depth -1, and buildPath also waits
        // while the unit is frozen.
        if (leader != this.owner || !reachable || this.owner.depth != -1) {
            onEnter();
            if (!this.frozen) {
                buildPath();
            }
            resetState3();
        }
        // + binds tighter than <<, so each sum is shifted as a whole into 8-bit fixed point, e.g.
        // cell 10 plus offset 2 gives 12 << 8 = 3072.
        if (GameEngine.pendingSlot != -1 && GameEngine.pendingAction == 388 && GameEngine.armedFlag && GameEngine.selectedUnit == this.owner && isAreaClear(SpriteAnimator.cellState[0][13] + GameEngine.areaOffsetX << 8, SpriteAnimator.cellRowOffset(0) + GameEngine.areaOffsetY << 8, SpriteAnimator.cellState[0][13] + GameEngine.areaOffsetX + GameEngine.areaWidth << 8, SpriteAnimator.cellRowOffset(0) + GameEngine.areaOffsetY + GameEngine.areaHeight << 8)) {
            GameEngine.cursorLocked = true;
        }
        this.owner.sprite.sequence.setPalette(this.owner.hitPoints);
        if (leader == this.owner && reachable && this.owner.depth != -1) {
            int lastPalette = this.owner.sprite.sequence.paletteCount - 1;
            // With one palette the hit-points palette set above stays in place.
            if (lastPalette > 0) {
                this.owner.sprite.sequence.setPalette(lastPalette);
            }
        }
        if (leader == this.owner && (this.action == 11 || this.action == 13)) {
            SpriteAnimator spriteAnimator = this.owner.sprite;
            // This moves the shared sprite itself, so every later draw in this method uses the
            // lifted y. Draws that add chargeDistance back land at the unlifted position.
            spriteAnimator.y -= chargeDistance;
        }
        if (this.action == 11 && this.owner == GameEngine.playerUnit && chargeDistance <= 70) {
            KeyCodes keyCodes = this.owner.sprite.sequence;
            int frameNo = 19;
            int frame = (GameCanvas.frameTick % keyCodes.getAnimFrameCount(frameNo));
            keyCodes.paintModule(GameCanvas.graphics, frameNo, frame, this.owner.sprite.x, this.owner.sprite.y + chargeDistance, 0, 0, 0);
        }
        if (!reachable && isSpecialA() && (!this.frozen || this.countdown2 > 0) && this.behavior != 1) {
            KeyCodes effect = GameEngine.effectSets[68];
            // Odd modules are used for a moving leader, e.g. sequenceIndex 3 selects 6 or 7.
            effect.paintModule(GameCanvas.graphics, this.owner.sprite.sequenceIndex * 2 + (this.owner.speed > 0 && this.owner == leader ? 1 : 0), (GameCanvas.frameTick >> 2) % effect.getAnimFrameCount(this.owner.sprite.sequenceIndex * 2 + (this.owner.speed > 0 && this.owner == leader ? 1 : 0)), this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (this.owner.spriteIndex == 24 && this.owner.ammo < (66 * this.owner.maxHp) / 100) {
        }
        if (leader != this.owner || this.action != 13) {
            if (this.action == 12) {
                // The threshold is half of column 2 for this action, and speedTable2 has 15 rows,
                // so action must stay below 15. Both branches subtract the same table value from x
                // and y, giving a diagonal jitter.
                if (this.owner.speed >= speedTable2[this.action][2] / 2 && this.behavior != 1) {
                    SpriteAnimator pos = this.owner.sprite;
                    int newX = this.owner.sprite.x - angleOffsets[this.direction];
                    int newY = this.owner.sprite.y - angleOffsets[this.direction];
                    int x = newX;
                    SpriteAnimator dst = pos;
                    dst.x = x;
                    dst.y = newY;
                } else if (this.owner.speed < speedTable2[this.action][2] / 2 && this.behavior != 1) {
                    SpriteAnimator pos = this.owner.sprite;
                    int newX = this.owner.sprite.x - DIR_DELTAS[this.direction];
                    int newY = this.owner.sprite.y - DIR_DELTAS[this.direction];
                    int x = newX;
                    SpriteAnimator dst = pos;
                    dst.x = x;
                    dst.y = newY;
                }
                // direction indexes both 12-entry tables but wraps only at DIR_DELTAS.length, so
                // angleOffsets must be kept the same length.
                this.direction++;
                if (this.direction >= DIR_DELTAS.length) {
                    this.direction = 0;
                }
                this.owner.sprite.paint();
            } else {
                this.owner.sprite.paint();
            }
        }
        if (this.action == 11) {
            KeyCodes keys = this.owner.sprite.sequence;
            int frameNo;
            if (this.owner != GameEngine.playerUnit) {
                frameNo = 16;
            } else {
                frameNo = burstCount < 20 ? 17 : 18;
            }
            // Below 10 bursts the tick is halved first, so the animation runs at half speed, e.g.
            // tick 6 with 4 frames gives frame 2 fast and frame 3 slow.
            int frame = (GameCanvas.frameTick / (burstCount >= 10 ? 1 : 2) % keys.getAnimFrameCount(frameNo));
            keys.paintModule(GameCanvas.graphics, frameNo, frame, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (!reachable && isSpecialA() && !this.frozen && this.owner.speed > 0 && this.behavior != 1) {
            KeyCodes effect = GameEngine.effectSets[68];
            int frameNo = this.owner.sprite.sequenceIndex + 32;
            effect.paintModule(GameCanvas.graphics, frameNo, (GameCanvas.frameTick >> 2) % effect.getAnimFrameCount(frameNo), this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (this.action == 10) {
            KeyCodes effect = GameEngine.effectSets[65];
            int seq = this.owner.sprite.sequenceIndex;
            effect.paintModule(GameCanvas.graphics, seq, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (this.action == 9) {
            KeyCodes effect = GameEngine.effectSets[66];
            // These effect sets are shared through GameEngine, so the palette is set on every path
            // instead of keeping the last unit's choice.
            int frameNo = effect.paletteCount - 1;
            if (frameNo > 0 && canReachTarget(this.owner)) {
                effect.setPalette(frameNo);
            } else {
                effect.setPalette(0);
            }
            int seq = this.owner.sprite.sequenceIndex;
            effect.paintModule(GameCanvas.graphics, seq, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if ((this.owner.flags & 32) == 32) {
            KeyCodes effect = GameEngine.effectSets[64];
            int frameNo = effect.paletteCount - 1;
            if (frameNo > 0 && canReachTarget(this.owner)) {
                effect.setPalette(frameNo);
            } else {
                effect.setPalette(0);
            }
            int frameA;
            int frameB;
            // Only stateBytes[3] values 9, 20 and 14 animate; others show frame 0 from the bank at
            // +16.
            if (this.stateBytes[3] == 9 || this.stateBytes[3] == 20 || this.stateBytes[3] == 14) {
                frameA = this.owner.sprite.sequenceIndex;
                frameB = GameCanvas.frameTick % effect.getAnimFrameCount(this.owner.sprite.sequenceIndex);
            } else {
                frameA = this.owner.sprite.sequenceIndex + 16;
                frameB = 0;
            }
            effect.paintModule(GameCanvas.graphics, frameA, frameB, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (leader == this.owner && this.action == 13 && isSpecialC()) {
            // leftPath and backupTimer are shared animators, so they are moved onto this unit
            // before each paint.
            leftPath.sequence.setMappingId(GameEngine.bannerUnit.templateId);
            if (reachable) {
                leftPath.sequence.setPalette(leftPath.sequence.paletteCount - 1);
            } else {
                leftPath.sequence.setPalette(GameEngine.bannerUnit.hitPoints);
            }
            SpriteAnimator cdPos = leftPath;
            int x1 = this.owner.sprite.x;
            int y1 = this.owner.sprite.y;
            int nx = x1;
            SpriteAnimator dst = cdPos;
            dst.x = nx;
            dst.y = y1;
            leftPath.paint();
            // Only states 3 and 5 add chargeDistance back, drawing at the unlifted height.
            if (chargeState >= 2) {
                if (chargeState != 3 && chargeState != 5) {
                    SpriteAnimator backup = backupTimer;
                    int x2 = this.owner.sprite.x;
                    int y2 = this.owner.sprite.y;
                    int nx2 = x2;
                    SpriteAnimator dst2 = backup;
                    dst2.x = nx2;
                    dst2.y = y2;
                } else {
                    SpriteAnimator backup = backupTimer;
                    int x2 = this.owner.sprite.x;
                    int ny2 = this.owner.sprite.y + chargeDistance;
                    int nx2 = x2;
                    SpriteAnimator dst2 = backup;
                    dst2.x = nx2;
                    dst2.y = ny2;
                }
                backupTimer.paint();
            }
            if (chargeState == 4) {
                // *, / and then << apply in that order, and the division truncates. commandCount
                // 3000 gives 50 << 8 = 12800; anything below 60 gives 0.
                GameEngine.spawnEffect(100 * commandCount / 6000 << 8, this.owner.sprite.x, this.owner.sprite.y + chargeDistance, 255, -1);
            }
        } else if (leader == this.owner && this.action == 14 && isFrozen() && battleState == 1) {
            SpriteAnimator cdPos = countdown;
            int x1 = this.owner.sprite.x;
            int y1 = this.owner.sprite.y;
            int nx = x1;
            SpriteAnimator dst = cdPos;
            dst.x = nx;
            dst.y = y1;
            countdown.paint();
        }
        if (!isAttacking() && !isCharging() && !isSpecialA()) {
            // -1 ammo is excluded from the low-ammo warning. The percentage uses integer division,
            // e.g. maxHp 200 gives a threshold of 60.
            if (this.owner.ammo <= (30 * this.owner.maxHp) / 100 && this.owner.ammo != -1) {
                KeyCodes effect = GameEngine.effectSets[58];
                int frame = GameCanvas.frameTick % effect.getAnimFrameCount(this.owner.direction);
                if (leader != this.owner && this.action == 13 && isSpecialC()) {
                    effect.paintModule(GameCanvas.graphics, 28, frame, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
                } else {
                    effect.paintModule(GameCanvas.graphics, this.owner.direction, frame, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
                }
            }
        } else {
            KeyCodes effect = GameEngine.effectSets[15];
            if (this.owner.kind == 2) {
                if (leader == this.owner || GameEngine.playerUnit == this.owner) {
                    effect.setMappingId(this.owner.templateId);
                    SpriteAnimator hudPos = GameEngine.bannerUnit.sprite;
                    int x1 = this.owner.sprite.x;
                    int y1 = this.owner.sprite.y;
                    int nx = x1;
                    SpriteAnimator dst = hudPos;
                    dst.x = nx;
                    dst.y = y1;
                    effect.setPalette(0);
                    if (reachable) {
                        effect.setPalette(effect.paletteCount - 1);
                    }
                    int seq = this.owner.sprite.sequenceIndex;
                    // isSpecialA is tested first, so it wins over charging when both hold. Each
                    // offset selects a separate module bank.
                    if (isSpecialA()) {
                        seq += 696;
                    } else if (isCharging()) {
                        seq += 712;
                    } else {
                        seq += 648;
                    }
                    effect.paintModule(GameCanvas.graphics, seq, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
                }
            } else if (isCharging()) {
                effect.setMappingId(this.stateBytes[21]);
                effect.setPalette(this.stateBytes[22]);
                effect.paintModule(GameCanvas.graphics, this.owner.sprite.sequenceIndex + 712, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
            } else {
                effect.setMappingId(this.stateBytes[21]);
                effect.setPalette(this.stateBytes[22]);
                effect.paintModule(GameCanvas.graphics, this.owner.sprite.sequenceIndex + 648, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
            }
        }
        // stateBytes[12] is a bit index into damageFlags, and a negative value skips the check.
        // Index 3 tests mask 8; Java masks shift counts to five bits, so 35 would also test bit 3.
        if (this.stateBytes[12] >= 0 && (damageFlags & (1 << this.stateBytes[12])) == 0 && this.owner.ammo <= (25 * this.owner.maxHp) / 100) {
            this.stateBytes[12] = allocSprite(this.owner);
        }
        // && binds tighter than ||, so this is three separate triggers: a pending action 352 or
        // 347 on the selected unit; a kind-2 unit under actions 313, 420 or 391 with the mode, act
        // and flag checks; or both bits of 1572864 set while the unit is standing still with
        // canAct.
        if (GameEngine.pendingSlot != -1 && (GameEngine.pendingAction == 352 || GameEngine.pendingAction == 347) && GameEngine.selectedUnit == this.owner || this.owner.kind == 2 && (GameEngine.pendingAction == 313 || GameEngine.pendingAction == 420 || GameEngine.pendingAction == 391) && (GameEngine.modeFlags & 2) == 2 && GameEngine.canAct && (this.owner.flags & 2048) == 2048 && (!GameEngine.hasShield || (GameEngine.hasShield && (this.owner.flags & 16384) == 16384)) || (this.owner.flags & 1572864) == 1572864 && this.owner.speed == 0 && GameEngine.canAct) {
            int dist = mixValues(this.owner.posX - GameEngine.playerUnit.posX, this.owner.posY - GameEngine.playerUnit.posY);
            // Special-A units must also be within 3/8 of maxRadius, e.g. maxRadius 800 gives 400 -
            // 100 = 300.
            if ((dist < maxRadius && !this.owner.behavior.isSpecialA()) || (this.owner.behavior.isSpecialA() && dist < maxRadius && dist <= (maxRadius >> 1) - (maxRadius >> 3))) {
                GameEngine.setHit = true;
            }
            KeyCodes effect = GameEngine.hudSets[17];
            int frameNo = GameCanvas.frameTick % effect.getAnimFrameCount(0);
            effect.paintModule(GameCanvas.graphics, 0, frameNo, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        } else if (this.owner.speed != 0) {
            // x ^ -1 equals ~x, so this clears both bits of 1572864 (bits 19 and 20) once the unit
            // moves again.
            this.owner.flags &= 1572864 ^ -1;
        }
        KeyCodes keys = this.owner.sprite.sequence;
        int moduleFlags = keys.getModuleFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex);
        boolean canStandNow = this.owner.canStand();
        int padX = 0;
        int padY = 0;
        int padX2 = 0;
        int padY2 = 0;
        if (this.owner != GameEngine.playerUnit && (this.owner.flags & 24) == 24) {
            this.owner.flags &= 24 ^ -1;
        }
        if (this.owner == GameEngine.playerUnit) {
            int spriteIdx = this.owner.spriteIndex;
            int frameNo = moduleFlags;
            int spriteNo = spriteIdx;
            KeyCodes effect = keys;
            GameEngine.markerCount = effect.countMarkers(frameNo, -1);
            int[] offsets = GameEngine.markerCount <= 0 ? null : effect.getMarkerCoords(frameNo, GameEngine.markerBuffer, 0, -1);
            // Only even ticks draw this marker, so it blinks.
            if ((this.owner.flags & 24) == 24 && this.target2 != null && (GameCanvas.frameTick & 1) == 0) {
                KeyCodes effect1 = keys;
                int drawX;
                int drawY;
                if (0 == 0) {
                    short idx = effect1.animOffsets[this.owner.sprite.sequenceIndex];
                    short idx1 = idx;
                    KeyCodes effect2 = effect1;
                    short offX = 1 != 0 ? effect2.aFrameXShorts[idx1] : (short) effect2.aFrameXBytes[idx1];
                    short idx3 = idx;
                    KeyCodes effect3 = effect1;
                    short offY = 1 != 0 ? effect3.aFrameYShorts[idx3] : (short) effect3.aFrameYBytes[idx3];
                    int slot = 2;
                    // Each direction step turns the angle by 16 of 256 units, e.g. direction 4
                    // gives 192. The scaled value is then brought to fixed point and divided by
                    // gameSpeed.
                    int scaledX = (GameCanvas.scaleValue(256 - (16 * this.owner.direction)) << 8) / GameEngine.gameSpeed;
                    int angleX = 256 - (16 * this.owner.direction);
                    int scaledY = (GameCanvas.scaleValue(GameCanvas.angleSpan - angleX) << 8) / GameEngine.gameSpeed;
                    // Pick the marker on the side facing the target
                    if ((turnTowardPoint(this.owner.posX, this.owner.posY, scaledX, scaledY, 1 << 8, this.target2.posX, this.target2.posY, 1) > 0 ? 1 : 0) != 0) {
                        if ((effect1.aFrameFlags[idx] & 1) == 1) {
                            slot = 0;
                        }
                    } else if ((effect1.aFrameFlags[idx] & 1) != 1) {
                        slot = 0;
                    }
                    // Charging actions always use the marker pair at 12 and 13, whatever side was
                    // chosen.
                    if (this.action == 11 || this.action == 13) {
                        slot = 12;
                    }
                    // Flag bit 1 mirrors the frame horizontally and bit 2 vertically, so the
                    // marker offset is subtracted on that axis.
                    if ((effect1.aFrameFlags[idx] & 1) != 1) {
                        drawX = this.owner.sprite.x + offsets[slot] + offX;
                    } else {
                        drawX = this.owner.sprite.x - offsets[slot] + offX;
                    }
                    if ((effect1.aFrameFlags[idx] & 2) != 2) {
                        drawY = this.owner.sprite.y + offsets[slot + 1] + offY;
                    } else {
                        drawY = this.owner.sprite.y - offsets[slot + 1] + offY;
                    }
                } else {
                    drawX = this.owner.sprite.x + offsets[12] + padX2;
                    drawY = this.owner.sprite.y + offsets[13] + padY2;
                }
                // Only modules 287 to 294 exist for this marker, so any slot of 8 or more falls
                // back to 0.
                int slot = this.owner.direction / 2;
                if (this.target2 != null) {
                    slot = distanceTo(this.target2.posX, this.target2.posY) / 2;
                }
                if (slot >= 8) {
                    slot = 0;
                }
                GameEngine.effectSets[15].setPalette(0);
                GameEngine.effectSets[15].paintFrame(GameCanvas.graphics, 287 + slot, drawX, drawY, 0, 0, 0);
            }
        }
        if (leader == this.owner && this.action < 11) {
            emitDust(leader);
        }
        if (leader != this.owner && GameEngine.showHud && (this.owner.flags & 2048) == 2048) {
            GameEngine.hudSets[17].paintModule(GameCanvas.graphics, 14, 0, this.owner.sprite.x, this.owner.sprite.y - 20, 0, 0, 0);
        }
        // Only the leader can be reachable here, so other units always get their body drawn.
        if (!reachable) {
            render(keys, moduleFlags, canStandNow);
            this.owner.draw(keys, moduleFlags, keys.getFrameFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex));
        }
        onFrameEnd();
    }

    /**
     * Returns false when the frame has no markers and leaves bulletCount, battleStep and
     * isShooting unchanged. Otherwise it edits the returned offsets in place and needs at least
     * four values.
     */
    public boolean resolveAnchor(Unit unit, boolean mirrored) {
        SpriteAnimator pos = unit.sprite;
        KeyCodes keys = pos.sequence;
        int moduleFlags = keys.getModuleFlags(pos.sequenceIndex, pos.frameIndex);
        int spriteIdx = unit.spriteIndex;
        int frameNo = moduleFlags;
        int spriteNo = spriteIdx;
        KeyCodes effect = keys;
        GameEngine.markerCount = effect.countMarkers(frameNo, -1);
        int[] offsets = GameEngine.markerCount <= 0 ? null : effect.getMarkerCoords(frameNo, GameEngine.markerBuffer, 0, -1);
        if (offsets == null) {
            return false;
        }
        if (0 == 0) {
            short idx = keys.animOffsets[pos.sequenceIndex];
            short idx1 = idx;
            KeyCodes effect1 = keys;
            short offX = 1 != 0 ? effect1.aFrameXShorts[idx1] : (short) effect1.aFrameXBytes[idx1];
            short idx3 = idx;
            KeyCodes effect2 = keys;
            short offY = 1 != 0 ? effect2.aFrameYShorts[idx3] : (short) effect2.aFrameYBytes[idx3];
            offsets[0] += offX;
            offsets[1] += offY;
            offsets[2] += offX;
            offsets[3] += offY;
            // A horizontally flipped frame mirrors the anchors and swaps the side
            if ((keys.aFrameFlags[idx] & 1) == 1) {
                offsets[0] = -offsets[0];
                offsets[2] = -offsets[2];
                mirrored = !mirrored;
            }
        }
        // mirrored may have been flipped above, so a flipped frame requested as mirrored reads the
        // first pair.
        if (mirrored) {
            bulletCount = offsets[2];
            battleStep = offsets[3];
        } else {
            bulletCount = offsets[0];
            battleStep = offsets[1];
        }
        isShooting = mirrored;
        return true;
    }

    void onFrameEnd() {
    }

    public void emitDust(Unit unit) {
        // Adding 1 << 7 (128) before >> 8 rounds the 8.8 fixed-point position to the nearest tile,
        // e.g. posX 640 (2.5 tiles) gives 768 >> 8 = 3.
        int side = GameEngine.getTileAt(0, unit.posX + (1 << (8 - 1)) >> 8, unit.posY + (1 << (8 - 1)) >> 8);
        // Dust appears only on tile types 2 or 3, or with alwaysShow, and only above column 2 of
        // tileMap for the unit's action.
        if (!isAttacking() && !isCharging() && (side == 2 || side == 3 || GameEngine.alwaysShow) && unit.speed > tileMap[unit.behavior.action][2]) {
            KeyCodes keys = unit.sprite.sequence;
            // Only the low byte of the module flags is used as the marker frame.
            int frameNo = keys.getModuleFlags(unit.direction, 0) & 255;
            int spriteIdx = unit.spriteIndex;
            int frameA = frameNo;
            int spriteNo = spriteIdx;
            KeyCodes effect = keys;
            GameEngine.markerCount = effect.countMarkers(frameA, -1);
            int[] offsets = GameEngine.markerCount <= 0 ? null : effect.getMarkerCoords(frameA, GameEngine.markerBuffer, 0, -1);
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            int x3 = 0;
            int y3 = 0;
            if (0 == 0) {
                short idx = keys.animOffsets[this.owner.sprite.sequenceIndex];
                short idx1 = idx;
                KeyCodes effect1 = keys;
                short offX = 1 != 0 ? effect1.aFrameXShorts[idx1] : (short) effect1.aFrameXBytes[idx1];
                short idx3 = idx;
                KeyCodes effect2 = keys;
                short offY = 1 != 0 ? effect2.aFrameYShorts[idx3] : (short) effect2.aFrameYBytes[idx3];
                // Markers 16 to 19 hold two points, one per track mark, so the frame needs at
                // least 20 values.
                int slot = 16;
                int scaledX = (GameCanvas.scaleValue(256 - (16 * this.owner.direction)) << 8) / GameEngine.gameSpeed;
                int angleX = 256 - (16 * this.owner.direction);
                int scaledY = (GameCanvas.scaleValue(GameCanvas.angleSpan - angleX) << 8) / GameEngine.gameSpeed;
                if ((keys.aFrameFlags[idx] & 1) != 1) {
                    x1 = this.owner.sprite.x + offsets[slot] + offX;
                    x2 = this.owner.sprite.x + offsets[slot + 2] + offX;
                } else {
                    x1 = this.owner.sprite.x - offsets[slot] + offX;
                    x2 = this.owner.sprite.x - offsets[slot + 2] + offX;
                }
                if ((keys.aFrameFlags[idx] & 2) != 2) {
                    y1 = this.owner.sprite.y + offsets[slot + 1] + offY;
                    y2 = this.owner.sprite.y + offsets[slot + 3] + offY;
                } else {
                    y1 = this.owner.sprite.y - offsets[slot + 1] + offY;
                    y2 = this.owner.sprite.y - offsets[slot + 3] + offY;
                }
            }
            // hasMoreSteps and directions 4 and 12 suppress the marks.
            if (!this.hasMoreSteps && unit.direction != 4 && unit.direction != 12) {
                if (side == 2) {
                    GameEngine.effectSets[63].setPalette(1);
                } else {
                    GameEngine.effectSets[63].setPalette(0);
                }
                GameEngine.trackSprite.playSequence(unit.direction + 15, 1);
                SpriteAnimator track = GameEngine.trackSprite;
                int y4 = y1;
                int x4 = x1;
                SpriteAnimator dst = track;
                dst.x = x4;
                dst.y = y4;
                GameEngine.trackSprite.paint();
                SpriteAnimator track2 = GameEngine.trackSprite;
                int y5 = y2;
                int x5 = x2;
                SpriteAnimator dst2 = track2;
                dst2.x = x5;
                dst2.y = y5;
                GameEngine.trackSprite.paint();
                // Advanced once after both paints so the two marks always show the same frame.
                GameEngine.trackSprite.advance(GameCanvas.frameStep);
            }
        }
    }

    /**
     * Each track index maps to a row range [start, end); an unknown index uses start 78 and end
     * 1427.
     */
    public static void loadTrack(int trackIndex) {
        int offsetA = 0;
        int offsetB = 0;
        int offsetC = 0;
        int offsetD = 0;
        int start;
        int channel;
        int end;
        switch (trackIndex) {
            case 0:
                start = 523;
                channel = 0;
                end = 1427;
                break;
            case 1:
                start = 702;
                channel = 1;
                end = 1363;
                break;
            case 2:
                start = 152;
                channel = 2;
                end = 1519;
                break;
            case 3:
                start = 737;
                channel = 3;
                end = 990;
                break;
            case 4:
                start = 139;
                channel = 4;
                end = 197;
                break;
            case 5:
                start = 78;
                channel = 5;
                end = 83;
                break;
            default:
                start = 78;
                channel = 0;
                end = 1427;
                break;
        }
        // Extend the run while the first column keeps the same value
        short v1 = GameEngine.readTileValue(0 + trackIndex, start, 0);
        short v2 = v1;
        int run = 1;
        // run counts leading rows whose column-0 value stays equal and never passes end - start.
        // Values 5, 5, 5, 7 give run 3, so animTable always holds at least one entry.
        while (v1 == v2 && start + run < end) {
            v1 = v2;
            v2 = GameEngine.readTileValue(channel, start + run, 0);
            if (v1 == v2) {
                run++;
            }
        }
        int runEnd = start + run;
        animTable = new short[runEnd - start];
        int count = 0;
        for (int tileIndex = start; tileIndex < runEnd; tileIndex++) {
            // The table takes column 5 of each row in the run.
            short cellValue = GameEngine.readTileValue(0 + trackIndex, tileIndex, 5);
            animTable[tileIndex - start] = cellValue;
        }
    }

    public static void loadCarAttributes() {
        // Rows 166 to 180 are the 15 rows of each table. classStatTable must already hold at least
        // 15 by 9 entries.
        for (int row = 166; row < 181; row++) {
            for (int col = 5; col < 30; col++) {
                int attrIndex = 0;
                // Sheet 7 splits into column 5 to 13 for classStatTable, 14 to 20 for speedTable2
                // and 21 to 27 for tileMap, while 28 and 29 are read by nothing.
                switch (col) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        short attrValue = GameEngine.readTileValue(7, row, col);
                        classStatTable[row - 166][col - 5] = attrValue;
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        short attrValue2 = GameEngine.readTileValue(7, row, col);
                        speedTable2[row - 166][col - 14] = attrValue2;
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        short attrValue3 = GameEngine.readTileValue(7, row, col);
                        tileMap[row - 166][col - 21] = attrValue3;
                        break;
                    case 28:
                    case 29:
                        break;
                    default:
                        try {
                            throw new Exception("Undefinied attribute id in car loading");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }
                }
            }
        }
        for (int row = 0; row < classStatTable.length; row++) {
            String line = "";
            for (int col = 0; col < classStatTable[0].length; col++) {
                line = line + " " + classStatTable[row][col];
            }
        }
        for (int row = 0; row < tileMap.length; row++) {
            String line = "";
            for (int col = 0; col < tileMap[0].length; col++) {
                line = line + " " + tileMap[row][col];
            }
        }
        for (int row = 0; row < speedTable2.length; row++) {
            String line = "";
            for (int col = 0; col < speedTable2[0].length; col++) {
                line = line + " " + speedTable2[row][col];
            }
        }
    }
}
