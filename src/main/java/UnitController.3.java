class UnitController implements GridMetrics {
    int kind;
    int phase;
    final int id;
    boolean active;
    int step;
    final byte[] stateBytes;
    final short[] speedTable;
    public Unit target;
    static boolean debugCrosshair = false;
    public Unit target2;
    public int velY;
    public int ownerSide;
    public int pushCount;
    public int dirX;
    public int kills;
    public int slot;
    public int facing;
    public int order;
    public Unit owner;
    public static int FRAME_DELAY = 20;
    public static int maxSpeed = 100;
    public static int attackRange3 = 40;
    public static int sightRange = 176;
    public static int BASE_VELOCITY_X = FixedConstants.timerEnd;
    public static int BASE_VELOCITY_Y = FixedConstants.speedSlow;
    public static int defaultHeight = FixedConstants.speedMedium;
    public int clickCount;
    public static Unit backupTarget = null;
    public static Unit lastTarget = null;
    public Unit chaseTarget;
    static boolean pendingReset = false;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    Unit[] nearbyUnits;
    public static boolean flashToggle = false;
    /**
     * These five arrays are tryMove's probe scratch: tile index, tile info, tile height, probe x
     * and probe y for three probe points. They are static, so every controller and every recursive
     * tryMove call shares them.
     */
    static int[] cooldowns = new int[3];
    static int[] counters = new int[3];
    static int[] recentKeys = new int[3];
    static int[] counters2 = new int[3];
    static int[] scratchFlags = new int[3];
    public static int frameCounter;
    public static int frameCount;
    public static short[][] tileMap = new short[15][7];
    public static short[][] speedTable2 = new short[15][7];
    public static short[] frameTable;
    int behaviorType;
    static boolean busy;
    static final int[] DIR_DELTAS = {
        0, 0, 0,  1,  1,  1,  0,  0,
        0, -1, -1, -1};
    public int actionTimer;
    public byte mode;
    int delay;
    int groundLayer;
    public int endX;
    public static boolean debugMode;
    public static boolean cheatEnabled;
    int jumpStartY;
    int accumulatedY;
    int jumpOffsetY;
    int jumpProgress;
    int blockedTicks;
    static SpriteAnimator scratchSprite = new SpriteAnimator();
    int waitTicks;
    static final int MAX_MOVES = GridMetrics.cellCount;
    static final int MAX_TRIES = GridMetrics.cellCount;
    static Board activeStage;
    public static int animStride;
    static int chargeProgress;
    Unit linkedUnit;
    public static int mode2;
    public int ambushTicks;
    public int glowY;
    public static short[] animTable;
    public static int[] cellCounts;

    public void draw() {
        this.owner.sprite.animation.selectPalette(0);
        this.owner.sprite.animation.setEffect(-1);
        if (GameEngine.hideUnits) {
            return;
        }
        if (mode2 == 6) {
            return;
        }
        // Tile type 64 under the unit hides it completely, and nothing below is drawn.
        if (GameEngine.tileHidingEnabled && GameEngine.visionMode != 10) {
            // the upper three bits of a tile's info hold its type
            if ((GameEngine.getTileInfo(GameEngine.tileIndex(0, this.owner.posX + (1 << 8 - 1) >> 8,
                    this.owner.posY + (1 << 8 - 1) >> 8)) & 0xe0) == 64) {
                return;
            }
            playAnimation(this, 17, this.owner.direction, -1);
        }
        SpriteAnimator sprite = this.owner.sprite;
        // These are screen coordinates: rounded world pixels minus the view's x offset and y
        // offset.
        int screenX = (this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int screenY = (this.owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0);
        sprite.screenX = screenX;
        sprite.screenY = screenY;
        this.owner.sprite.animation.selectPalette(0);
        if (GameEngine.tutorialActive && GameEngine.hintsEnabled && GameEngine.tutorialStep != 30
                && GameEngine.hintState == 12) {
            GameEngine.fonts[2].setStyle(1);
            GameEngine.drawText(GameEngine.fonts[2], GameEngine.getString(4433), this.owner.sprite.screenX,
                    this.owner.sprite.screenY - 85, 3);
        }
        if (GameEngine.selectedUnit == this.owner || GameEngine.activeSide != -1 && GameEngine.scriptStep == 382
                && (GameEngine.displayMode == 0 || GameEngine.displayMode == 1)) {
            GameEngine.effectSprites[16].drawFrame(GameCanvas.graphics, 1, 3, this.owner.sprite.screenX,
                    this.owner.sprite.screenY, 0, 0, 0);
        }
        boolean airborne = Unit.isAirborne(this.owner);
        if (airborne && this.owner.layer != -1 && mode2 != 3) {
            this.owner.sprite.animation.selectPalette(this.owner.sprite.animation.paletteCount - 1);
            // skip every other frame so the unit flickers
            if (!flashToggle) {
                flashToggle = true;
                return;
            }
        }
        // 0x400 is 1024, so this tests that the flag is set. Once delay passes 1000, the flag is
        // cleared and an alert is raised instead of animating.
        if ((this.owner.flags & 0x400) == 1024 && !this.owner.frozen) {
            if (delay > 1000) {
                this.owner.flags &= ~0x400;
                GameEngine.alertFlag = 1;
            } else {
                playAnimation(this, 17, this.owner.direction, 1);
            }
        }
        updateBeforeDraw();
        // The shadow is skipped in mode 2 or while airborne, unless the current action is 5.
        if (mode2 != 2 && !airborne || currentAction(this) == 5) {
            int offsetX = 0;
            // The offset is taken from row stateBytes[17] + 1 of animTable and mirrored toward the
            // target's side. With animStride 4, that is index 4 * 4 + 2 = 18.
            if (mode2 == 7 && stateBytes[17] == 3) {
                if (target.posX < this.owner.posX) {
                    offsetX = -animTable[(stateBytes[17] + 1) * animStride + 2];
                } else {
                    offsetX = animTable[(stateBytes[17] + 1) * animStride + 2];
                }
            }
            if (mode2 == 3) {
                int height;
                // Below half progress (128 << 8), the full layer difference is used. From there
                // on, it is scaled by jumpProgress / (256 << 8), which gives half the difference
                // at exactly 128 << 8.
                if (jumpProgress < 128 << 8) {
                    height = this.owner.layer - groundLayer;
                } else {
                    height = jumpProgress * (this.owner.layer - groundLayer) / (256 << 8);
                }
                int shadowSize;
                // A height of 6 or more gives the large shadow, 1 to 5 the medium one, and 0 or
                // less none.
                if (height >= 6) {
                    shadowSize = 2;
                } else if (height >= 1) {
                    shadowSize = 1;
                } else {
                    shadowSize = 0;
                }
                if (debugMode) {
                    drawJumpShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                            jumpStartY + jumpOffsetY - SpriteAnimator.viewOffsetY(0), this, shadowSize);
                } else if (cheatEnabled) {
                    int groundHeight = GameEngine.getTileInfo(GameEngine.tileIndex(0,
                            this.owner.posX + (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8)) & ~0xe0;
                    // Ground is capped at the unit's layer so the height above ground is never
                    // negative. Each level, up to six, moves the shadow down 12 px: a 3-level gap
                    // gives 36 px.
                    if (groundHeight > this.owner.layer) {
                        groundHeight = this.owner.layer;
                    }
                    int heightAboveGround = this.owner.layer - groundHeight;
                    int clampedHeight = heightAboveGround > 6 ? 6 : heightAboveGround;
                    int shadowY = (this.owner.posY + (1 << 8 - 1) >> 8) + clampedHeight * 24 / 2;
                    int groundShadowSize;
                    if (clampedHeight >= 6) {
                        groundShadowSize = 2;
                    } else if (clampedHeight >= 1) {
                        groundShadowSize = 1;
                    } else {
                        groundShadowSize = 0;
                    }
                    drawJumpShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                            shadowY - SpriteAnimator.viewOffsetY(0), this, groundShadowSize);
                } else {
                    drawJumpShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                            (this.owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0), this, shadowSize);
                }
            } else if (mode2 != 12 && mode2 != 13 && currentAction(this) != 192) {
                drawShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                        (this.owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.viewOffsetY(0), this);
            }
        }
        if (airborne && this.owner.layer != -1) {
            drawRing(this.owner.posX, this.owner.posY, 12, 16777215, 3937113, false);
        }
        this.owner.sprite.update();
        // 50 << 8 is 50 in 8.8 units.
        if (mode2 == 11 && linkedUnit.kind == 3 && chargeProgress >= 50 << 8) {
            showSpeech(GameEngine.getString(4265));
        }
        if (currentAction(this) == 190 || currentAction(this) == 191) {
            SpriteSheet effect = GameEngine.effectSprites[17];
            // The effect animation loops with the global tick, so getFrameCount(20) must not be
            // zero.
            int frame = GameCanvas.tickCount % effect.getFrameCount(20);
            if (currentAction(this) == 190) {
                effect.drawFrame(GameCanvas.graphics, 20, frame, this.owner.sprite.screenX, this.owner.sprite.screenY,
                        0, 0, 0);
            } else {
                effect.drawFrame(GameCanvas.graphics, 20, frame, this.owner.sprite.screenX, this.owner.sprite.screenY,
                        1, 0, 0);
            }
        }
        this.owner.updateBounds();
        this.owner.updateAnimation();
        if (mode2 != 3 && mode2 != 12 && !airborne) {
            SpriteSheet animation = this.owner.sprite.animation;
            if (this.owner.sprite.animId != -1) {
                int frameId = animation.getFrame(this.owner.sprite.animId, this.owner.sprite.frameIndex);
                this.owner.drawAttachment(animation, frameId, this.owner.canStand());
                this.owner.drawAttachment(animation, frameId,
                        animation.getFrameOffset(this.owner.sprite.animId, this.owner.sprite.frameIndex));
            }
        }
        if (debugCrosshair) {
            GameCanvas.graphics.setColor(16711680);
            int rightX = this.owner.sprite.screenX + 2;
            int centerY = this.owner.sprite.screenY;
            int leftX = this.owner.sprite.screenX - 2;
            int centerY2 = this.owner.sprite.screenY;
            GameCanvas.drawLine(GameCanvas.graphics, rightX, centerY, leftX, centerY2);
            int centerX = this.owner.sprite.screenX;
            int bottomY = this.owner.sprite.screenY + 2;
            int centerX2 = this.owner.sprite.screenX;
            int topY = this.owner.sprite.screenY - 2;
            GameCanvas.drawLine(GameCanvas.graphics, centerX, bottomY, centerX2, topY);
        }
        drawOverlays();
        drawIndicators();
        drawAfterSprite();
        SpriteSheet animation = this.owner.sprite.animation;
        if (this.owner.sprite.animId != -1) {
            animation.getFrame(this.owner.sprite.animId, this.owner.sprite.frameIndex);
        }
    }

    public static void interact(Unit attacker, Unit victim) {
        // The victim's mirror flag (0x800) is passed so the effect faces the same way.
        boolean mirrored = (victim.flags & 0x800) != 0;

        GameEngine.playSound(1, 21, false);
        GameEngine.spawnEffect(victim.sprite.animId, victim.behavior.speedTable[2], mirrored);
        GameEngine.statistics.increment(14, 1);

        // The kill position is read before removeFromList, while the victim's data is still
        // current.
        GameEngine.lastKillX = victim.posX + (1 << 8 - 1) >> 8;

        GameEngine.lastKillY = victim.posY + (1 << 8 - 1) >> 8;

        // A slot is held only when attackCooldown is above -1.
        if (victim.attackCooldown > -1) {
            GameEngine.releaseSlot(victim);
        }

        victim.removeFromList();

        // The tracked unit is cleared before the callback runs, so the callback sees it as gone.
        if (GameEngine.scriptStep == 348 && GameEngine.trackedUnit == victim) {
            GameEngine.trackedUnit = null;
            GameEngine.onTrackedUnitLost();
        }
    }

    public static void onTouch(Unit unit, Unit other) {
    }

    public static void onLeave(Unit unit, Unit other) {
    }

    public void tryMove(int dx, int dy) {
        // velY counts nested retries. Slides recurse while it is below 3 and turns while it is
        // below 2, so this guard ends the recursion and clears the counter for the next move.
        if (velY >= 3) {
            velY = 0;
            return;
        }
        // Positions are 8.8 fixed point, and `1 << 8 - 1` parses as `1 << 7`, so `(pos + 128) >>
        // 8` rounds to the nearest pixel. For example, 640 (2.5 px) becomes 3 and 639 becomes 2.
        int tile = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
        int tileInfo = GameEngine.getTileInfo(tile);
        int tileHeight = tileInfo & ~0xe0;
        int startX = owner.savedX;
        int startY = owner.savedY;
        // This keeps the tile info of the starting tile, before moving, for the ramp test further
        // down.
        clickCount = tileInfo;
        owner.canStand();
        int stepX;
        int stepY;
        if (dx != 0 && dy != 0) {
            // Each axis is scaled by a sine value and then by timeScale. Each product is rounded
            // back with +128 >> 8, and the long cast keeps the first product from overflowing int.
            stepX = (int) ((long) BASE_VELOCITY_X * GameCanvas.sin(32) + (1 << 8 - 1) >> 8) * GameCanvas.timeScale
                    + (1 << 8 - 1) >> 8;
            stepY = (int) ((long) BASE_VELOCITY_Y * GameCanvas.sin(GameCanvas.angleSpan - 32) + (1 << 8 - 1) >> 8)
                    * GameCanvas.timeScale + (1 << 8 - 1) >> 8;
        } else {
            stepX = BASE_VELOCITY_X * GameCanvas.timeScale + (1 << 8 - 1) >> 8;
            stepY = BASE_VELOCITY_Y * GameCanvas.timeScale + (1 << 8 - 1) >> 8;
        }
        if (GameEngine.noClip) {
            stepX <<= 1;
            stepY <<= 1;
        }
        rememberPosition();
        owner.posX += dx * (velY > 0 ? stepX : stepX);
        owner.posY += dy * (velY > 0 ? stepY : stepY);
        resetPlayerState();
        // Positions are corrected by any overshoot past the map edges, then tick runs again so the
        // bounds used for probing match the clamped position.
        owner.tick();
        // keep the unit inside the map
        if (owner.histX[0] < 0) {
            owner.posX -= owner.histX[0];
        }
        if (owner.histX[1] < 0) {
            owner.posY -= owner.histX[1];
        }
        int maxX = SpriteAnimator.cellState[0][5] << 8;
        int maxY = SpriteAnimator.cellState[0][6] << 8;
        if (owner.histX[2] > maxX) {
            owner.posX -= owner.histX[2] - maxX;
        }
        if (owner.histX[3] > maxY) {
            owner.posY -= owner.histX[3] - maxY;
        }
        resetPlayerState();
        owner.tick();
        owner.updateBounds();
        // The look-ahead point is half the unit's size in the direction of travel. For example,
        // with histW[0] = 4096 (16 px) and dx = 1, it lies 2048 (8 px) ahead.
        int aheadX = owner.posX + (dx * owner.histW[0] >> 1);
        int aheadY = owner.posY + (dy * owner.histH[0] >> 1);
        // The pixel y must be at least 48, so the top 48 pixels of the map count as outside.
        boolean outOfMap = !(aheadX + (1 << 8 - 1) >> 8 >= 0 && (aheadY + (1 << 8 - 1) >> 8) - 48 >= 0
                && aheadX + (1 << 8 - 1) >> 8 < SpriteAnimator.cellState[0][5]
                && aheadY + (1 << 8 - 1) >> 8 < SpriteAnimator.cellState[0][6]);

        // three probe points along the leading edge
        if (dx != 0 && dy == 0) {
            int probeX = owner.posX + (dx * owner.histW[0] >> 1);
            counters2[0] = probeX;
            counters2[1] = probeX;
            counters2[2] = probeX;
            scratchFlags[0] = owner.posY;
            scratchFlags[1] = owner.histY[0];
            scratchFlags[2] = owner.histY[0] + owner.histH[0];
        } else if (dx == 0 && dy != 0) {
            int probeY = owner.posY + (dy * owner.histH[0] >> 1);
            scratchFlags[0] = probeY;
            scratchFlags[1] = probeY;
            scratchFlags[2] = probeY;
            counters2[0] = owner.posX;
            counters2[1] = owner.bounds2[0];
            counters2[2] = owner.bounds2[0] + owner.histW[0];
        } else {
            counters2[0] = owner.posX + (dx * owner.histW[0] >> 1);
            scratchFlags[0] = owner.posY + (dy * owner.histH[0] >> 1);
            counters2[1] = owner.posX;
            scratchFlags[1] = scratchFlags[0];
            counters2[2] = counters2[0];
            scratchFlags[2] = owner.posY;
        }

        cooldowns[0] = GameEngine.tileIndex(0, counters2[0] + (1 << 8 - 1) >> 8, scratchFlags[0] + (1 << 8 - 1) >> 8);
        cooldowns[1] = GameEngine.tileIndex(0, counters2[1] + (1 << 8 - 1) >> 8, scratchFlags[1] + (1 << 8 - 1) >> 8);
        cooldowns[2] = GameEngine.tileIndex(0, counters2[2] + (1 << 8 - 1) >> 8, scratchFlags[2] + (1 << 8 - 1) >> 8);

        counters[0] = GameEngine.getTileInfo(cooldowns[0]);
        counters[1] = GameEngine.getTileInfo(cooldowns[1]);
        counters[2] = GameEngine.getTileInfo(cooldowns[2]);
        recentKeys[0] = counters[0] & ~0xe0;
        recentKeys[1] = counters[1] & ~0xe0;
        recentKeys[2] = counters[2] & ~0xe0;

        if (isBlockedHere()) {
            GameEngine.blockedMessageShown = true;
            GameEngine.messageText = GameEngine.getString(5761);
            GameEngine.showMessage(GameEngine.fonts[2],
                    GameEngine.fonts[2].wrapText(GameEngine.messageText, 230, 106, false), -1);
            GameEngine.messageStartTime = GameEngine.currentTime;
            GameEngine.messageDuration = 2500;
        } else if (GameEngine.blockedMessageShown) {
            GameEngine.blockedMessageShown = false;
            GameEngine.messageText = "";
        }
        int hereInfo = GameEngine.getTileInfo(GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8,
                owner.posY + (1 << 8 - 1) >> 8));
        boolean blocked0;
        boolean blocked1;
        boolean blocked2;
        // Ramp rules apply. Below the ramp's height, a probe passes if it is a ramp and the
        // starting tile (clickCount) was not a ramp at this layer, or if its height equals the
        // layer. Off a ramp, a probe is blocked only if it is not a ramp and its height differs.
        if (GameEngine.isRamp(hereInfo)) {
            if (owner.layer < (hereInfo & ~0xe0)) {
                boolean onRampLevel = GameEngine.isRamp(clickCount) && (clickCount & ~0xe0) == owner.layer;
                blocked0 = !(GameEngine.isRamp(counters[0]) && !onRampLevel || owner.layer == recentKeys[0]);
                blocked1 = !(GameEngine.isRamp(counters[1]) && !onRampLevel || owner.layer == recentKeys[1]);
                blocked2 = !(GameEngine.isRamp(counters[2]) && !onRampLevel || owner.layer == recentKeys[2]);
            } else {
                blocked0 = recentKeys[0] != owner.layer;
                blocked1 = recentKeys[1] != owner.layer;
                blocked2 = recentKeys[2] != owner.layer;
            }
        } else {
            blocked0 = !GameEngine.isRamp(counters[0]) && owner.layer != recentKeys[0];
            blocked1 = !GameEngine.isRamp(counters[1]) && owner.layer != recentKeys[1];
            blocked2 = !GameEngine.isRamp(counters[2]) && owner.layer != recentKeys[2];
        }

        // noClip skips every terrain block. Tile type 128 or 192 under the unit, or type 64 at any
        // probe, always blocks.
        if (!GameEngine.noClip && (blocked0 || blocked1 || blocked2 || outOfMap || (hereInfo & 0xe0) == 128
                || (counters[0] & 0xe0) == 64 || (counters[1] & 0xe0) == 64 || (counters[2] & 0xe0) == 64
                || (hereInfo & 0xe0) == 192)) {
            // Only a hard block rejects the move: a probe more than one level up, probe 0 more
            // than one level down, out of map, or a forbidden tile type. A difference of one level
            // falls through and changes layer instead.
            if ((recentKeys[0] > owner.layer + 1 || recentKeys[1] > owner.layer + 1 || recentKeys[2] > owner.layer + 1
                    || recentKeys[0] < owner.layer - 1) && owner.layer != -1
                    || outOfMap || (hereInfo & 0xe0) == 128 || (counters[0] & 0xe0) == 64
                    || (counters[1] & 0xe0) == 64 || (counters[2] & 0xe0) == 64 || (hereInfo & 0xe0) == 192) {
                if (mode2 != 5 && GameEngine.activeSide > 0
                        && (GameEngine.scriptStep == 356 || GameEngine.scriptStep == 355) && !GameEngine.scriptLocked) {
                    this.target2 = selectTarget(owner, false, false);
                    ambushTicks = 0;
                    if (this.target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        backupTarget = selectTarget(owner, true, false);
                        glowY = 0;
                    }
                }
                if (touchesPlayer()) {
                    GameEngine.triggerEvent((byte) 5, (byte) 1);
                    return;
                }
                if (tryEnterPortal(tile, dx, dy)) {
                    return;
                }
                // Safe sliding is tried only for straight moves; a diagonal move, or a slide that
                // fails, resets blockedTicks to -1.
                if (Math.abs(dx) != Math.abs(dy) && tryMoveSafely(tile, dx, dy)) {
                    if (blockedTicks == -1) {
                        return;
                    }
                } else {
                    blockedTicks = -1;
                }
                if (mode2 == 19) {
                    endX = -1;
                    owner.posX = startX;
                    owner.posY = startY;
                    return;
                }
                // A path step is only taken on the first attempt (velY 0), not from a retry.
                if (tryPathStep(tile, dx, dy) && velY == 0) {
                    if (endX == -1) {
                        this.dirX = dx;
                        kills = dy;
                        setMode(2);
                    } else {
                        owner.posX = startX;
                        owner.posY = startY;
                    }
                    return;
                }
                // The rejected position is kept only to aim the slide; the unit itself goes back
                // to where it started.
                endX = -1;
                int movedX = owner.posX;
                int movedY = owner.posY;
                owner.posX = startX;
                owner.posY = startY;
                // slide along the obstacle towards a free probe point
                if (velY < 3 && blockedTicks == -1) {
                    velY++;
                    int slideIndex;
                    if (!blocked1) {
                        slideIndex = 1;
                    } else {
                        slideIndex = 2;
                    }
                    // The recursive call overwrites the shared static probe arrays, so the slide
                    // direction has to be read from counters2 and scratchFlags here, as arguments,
                    // before the call runs. Each axis becomes -1, 0 or 1, taken from the sign of
                    // the offset from the rejected position to the chosen probe.
                    tryMove(counters2[slideIndex] - movedX > 0 ? 1 : counters2[slideIndex] - movedX == 0 ? 0 : -1,
                            scratchFlags[slideIndex] - movedY > 0 ? 1 : scratchFlags[slideIndex] - movedY == 0 ? 0 : -1);
                }
                return;
            }
            // This is a one-level step up or down. The unit takes the height of the leading probe
            // point.
            owner.layer = recentKeys[0];
        }
        endX = -1;
        Unit current = Unit.firstUnit;
        while (current != null) {
            // The next link is saved first because the kind 7 branch can call removeFromList on
            // current before the loop advances.
            Unit next = current.next;
            // 110 << 8 is 110 pixels in 8.8 units. Only units less than two layers apart are
            // considered.
            if (current != GameEngine.playerUnit && owner.distanceTo(current) <= 110 << 8
                    && Math.abs(owner.layer - current.layer) < 2) {
                // This removes the unit the same way interact does, but with a different sound.
                if (current.kind == 7) {
                    refreshBounds(this);
                    alignWith(current);
                    if (canMoveBetween(owner, current, false)) {
                        boolean mirrored = (current.flags & 0x800) != 0;
                        GameEngine.playSound(2, 44, false);
                        GameEngine.spawnEffect(current.sprite.animId, current.behavior.speedTable[2], mirrored);
                        GameEngine.statistics.increment(14, 1);
                        GameEngine.lastKillX = current.posX + (1 << 8 - 1) >> 8;
                        GameEngine.lastKillY = current.posY + (1 << 8 - 1) >> 8;
                        if (current.attackCooldown > -1) {
                            GameEngine.releaseSlot(current);
                        }
                        current.removeFromList();
                        if (GameEngine.scriptStep == 348 && GameEngine.trackedUnit == current) {
                            GameEngine.trackedUnit = null;
                            GameEngine.onTrackedUnitLost();
                        }
                    }
                } else if (current.kind != 5 && current.kind != 4) {
                    if ((current.kind == 2 || current.kind == 3) && Math.abs(current.layer - owner.layer) < 2) {
                        if (current.kind == 6 && (current.flags & 3) == 3) {
                            if (current.behavior.behaviorType == 11 || current.behavior.behaviorType == 13) {
                                current = current.next;
                                continue;
                            }
                            current.stopMoving();
                            current.tick();
                        }
                        refreshBounds(this);
                        if (canMoveBetween(owner, current, true)) {
                            current.behavior.pushCount++;
                            owner.posX = startX;
                            owner.posY = startY;
                            // pushCount goes up twice per blocked call, here and just above, so a
                            // push is only tried on the fourth call in a row that hits the same
                            // unit: 2, 4, 6, then 8. It goes back to zero once contact stops.
                            if (++current.behavior.pushCount >= 7) {
                                this.dirX = dx;
                                kills = dy;
                                if (mode2 != 19 && tryPush(current, 0)) {
                                    setMode(1);
                                    current.behavior.pushCount = 0;
                                    GameEngine.playSound(2, 46, false);
                                } else {
                                    owner.posX = startX;
                                    owner.posY = startY;
                                }
                            }
                            return;
                        }
                        current.behavior.pushCount = 0;
                    }
                } else if (aheadX <= current.bounds2[0] + current.histW[0] && aheadX >= current.bounds2[0]
                        && aheadY <= current.histY[0] + current.histH[0] && aheadY >= current.histY[0]
                        && current.behavior.stateBytes[3] != 2 && current.behavior.stateBytes[3] != 44) {
                    owner.posX = startX;
                    owner.posY = startY;
                    if (current.kind == 4 && current.behavior.stateBytes[3] == 0 && (current.flags & 0x20) != 32) {
                        current.behavior.react(46, owner);
                        GameEngine.achievements.increment(3, 1);
                        current.behavior.actionTimer = 0;
                    }
                    if (GameEngine.activeSide != -1 && GameEngine.scriptStep == 345 && !GameEngine.eventHandled
                            && current == GameEngine.trackedUnit) {
                        GameEngine.pendingTextId = 5720;
                        GameEngine.advanceScript();
                    }
                    // turn aside and try again
                    if (velY < 2) {
                        velY++;
                        if (dx != 0 && dy != 0) {
                            dy = 0;
                        } else if (dx != 0) {
                            dy = dx;
                            dx = 0;
                        } else if (dy != 0) {
                            dx = -dy;
                            dy = 0;
                        }
                        tryMove(dx, dy);
                    }
                    return;
                }
                current = next;
                continue;
            }
            current = current.next;
        }
        int cell = GameEngine.cellAt(owner.posX, owner.posY);
        if (cell >= 0 && Unit.allUnits != null) {
            refreshBounds(this);
            Unit obstacle = Unit.allUnits[cell];
            while (obstacle != null) {
                // Locked obstacles (flag 0x100) that are below ground or owned by another side are
                // passed over, unless locks are ignored or no side is active.
                if ((obstacle.flags & 0x100) == 256
                        && (obstacle.layer < 0 || obstacle.behavior.ownerSide != -1
                                && obstacle.behavior.ownerSide != GameEngine.activeSide)
                        && !GameEngine.ignoreLocks && GameEngine.activeSide != -1) {
                    obstacle = obstacle.next;
                    continue;
                }
                // Overlapping a locked obstacle on the same layer ends the move without restoring
                // the start position.
                if (owner.layer == obstacle.layer && (obstacle.flags & 0x100) == 256
                        && canMoveBetween(owner, obstacle, true)) {
                    return;
                }
                // Obstacle bounds are in pixels and are shifted to 8.8 to compare with the
                // look-ahead point. Indices 0 and 1 are the minimum corner, 4 and 5 the maximum.
                if (aheadX >= obstacle.bounds[0] << 8 && aheadX <= obstacle.bounds[4] << 8
                        && aheadY >= obstacle.bounds[1] << 8 && aheadY <= obstacle.bounds[5] << 8
                        && Math.abs(owner.layer - obstacle.layer) <= 2 && !obstacle.collidesWith(owner)) {
                    owner.posX = startX;
                    owner.posY = startY;
                    if (velY < 2) {
                        velY++;
                        // When dx equals dy, the diagonal is not reduced here. It falls to the
                        // next branch and becomes a purely vertical move.
                        if (dx != 0 && dy != 0 && dx != dy) {
                            dy = 0;
                        } else if (dx != 0) {
                            dy = dx;
                            dx = 0;
                        } else if (dy != 0) {
                            dx = -dy;
                            dy = 0;
                        }
                        tryMove(dx, dy);
                    }
                    return;
                }
                obstacle = obstacle.next;
            }
        }
        int itemCell = cell;
        if (GameEngine.itemCounts != null && itemCell >= 0) {
            // Item coordinates are pixels, and items within 110 px of the unit are collected.
            for (int item = 0; item < GameEngine.itemCounts[itemCell]; item++) {
                if (GameEngine.isItemActive(itemCell, item) && owner.distanceToPoint(
                        GameEngine.itemX(itemCell, item) << 8, GameEngine.itemY(itemCell, item) << 8) <= 110 << 8) {
                    GameEngine.collectItem(itemCell, item);
                }
            }
        }
        GameEngine.revealArea(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        // These counters and the speed are reset only after a move that was not rejected.
        frameCounter = 0;
        frameCount = 0;
        owner.speed = BASE_VELOCITY_X;
    }
}
