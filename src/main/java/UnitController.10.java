import javax.microedition.lcdui.Image;

/**
 * Drives one owner unit through its behaviour states, targeting and per-frame drawing. The static
 * fields are shared by every controller, so battle and click state is global rather than per unit.
 */
class UnitController implements GridMetrics {

    int state;

    int timer;

    final int maxSteps;

    boolean enabled;

    int counter;

    /** Per-unit state bytes; index 3 holds the current behaviour state. */
    final byte[] stateBytes;

    /** Unit this controller is attached to while following or carrying it. */
    public Unit linkedUnit;

    public Unit target;

    public int delay;

    public int aimX;

    public int aimY;

    public int level;

    public int depth;

    /** The unit driven by this controller. */
    public Unit owner;

    public int status;

    public static int TIME_BASE = 100;
    public static int TIME_LIMIT = 200;

    public static Unit entityHead = null;
    public static Unit entityTail = null;

    public Unit partner;

    static boolean attackLocked;

    static int clickX;

    static int clickY;

    Unit[] pathNodes;

    static final byte[] directionOrder = {0, 2, 1, 3};
    static int[] cooldowns = new int[3];
    static int[] counters2 = new int[3];
    static int[] scratchFlags = new int[3];

    public static short[][] stateTable = new short[15][7];
    public static short[] stateList;

    static boolean debugMode;

    int dropChance;
    int baseSpeed;
    int extraSpeed;
    int bonus;

    public int recoverTicks;

    /** Ticks since the last battle start; 1000 means no battle is running. */
    static int maxTicks = 1000;

    static Unit activeModel = null;

    static SpriteAnimator countdown = new SpriteAnimator();

    static int battleState = 0;

    public boolean airborne;

    public int chargeCount;

    public boolean defending;

    public int actionCount;

    public int idleTicks3;

    int jitter;

    public boolean spawned;

    public byte mode;
    public byte facing2;

    int idleTicks;

    int deathDamage;

    public boolean attacking;

    public static boolean charging;

    static Unit exitMarker;

    static short[] scriptData;

    public int animCounter;

    int cameraOffset;

    int drawState;

    int bufferX;

    static UnitController activeController;

    static Board activeStage;

    int[] path;

    public static byte[] levelData;

    public int animDir;
    public int animStep;
    public int animSpeed;

    public static int actionCode;

    public int ambushTicks;

    public static Image[] icons;

    static byte[] scriptFlags;

    /** Leaves a stand-in unit at the owner's tile and sends it to the point mirrored from the given target. */
    public void moveSpriteTo(int targetX, int targetY) {

        if (GameEngine.replayMode && (owner.flags & 0x800) == 2048) {
            return;
        }

        Unit shadow = null;

        Unit unit = Unit.entityHead;
        while (unit != null) {
            if (unit.kind != 4 || unit.behavior.stateBytes[3] != 2) {
                unit = unit.next;
                continue;
            }
            if (unit.behavior.linkedUnit == owner) {
                shadow = unit;
                shadow.behavior.changeState(0, null);
                break;
            }
            unit = unit.next;
        }
        if (shadow == null) {
            shadow = GameEngine.spawnUnit(owner.posX, owner.posY, (owner.flags & 0x20) != 0,
                    !isAttacking() && !isCharging() ? GameCanvas.random(0, 2) == 0 : false, -1, -1);
            shadow.behavior.spawned = true;
            if (isAttacking() || isCharging()) {
                shadow.facing = stateBytes[21];
                shadow.elevation = stateBytes[22];
            }
            if ((owner.flags & 0x20) == 32) {
                shadow.behavior.changeState(9, GameEngine.player);
            }
            GameEngine.spawnCount++;
        }

        SpriteAnimator shadowSa = shadow.sprite;
        // Rounds a 24.8 fixed-point position to the nearest whole pixel. The 1 << 8 - 1 is 128,
        // and + binds tighter than >>, so 10.5 (2688) becomes (2688 + 128) >> 8 = 11.
        int adX = owner.posX + (1 << 8 - 1) >> 8;
        int adY = owner.posY + (1 << 8 - 1) >> 8;
        shadowSa.x = adX;
        shadowSa.y = adY;
        shadow.layer = owner.layer;

        // The free-slot count is clamped at zero, so repeated calls cannot drive it negative.
        if (--GameEngine.freeSlots < 0) {
            GameEngine.freeSlots = 0;
        }

        owner.kind = 2;

        int adjX = -(targetX - owner.posX) + owner.posX;
        int adjY = -(targetY - owner.posY) + owner.posY;
        shadow.behavior.startMove(adjX, adjY, GameEngine.moveSpeed);

        if (isAttacking()) {
            recoverTicks = 48;
        }

        stateBytes[11] = 1;
    }

    /** Moves away from the given unit's position. */
    public void centerOn(Unit entity) {
        moveSpriteTo(entity.posX, entity.posY);
    }

    /** Ends the owner's current action and switches it to its resting animation. */
    public void endTurn() {

        if (isSpecialA() && exitMarker == owner) {
            GameEngine.player.ammo = -1;
        }
        if (owner == GameEngine.player) {
            GameEngine.companion.behavior.setPhase(0);
        }

        if (GameEngine.activeScript != -1
                && ((owner.flags & 0x800000) == 8388608 || (owner.flags & 0x4000) == 16384)) {
            GameEngine.pendingEvent = 5719;
            GameEngine.fireEvent();
        }
        owner.flags &= ~0x800000;
        if (GameEngine.levelId == 315) {
            GameEngine.levelCounter++;
        }

        // Clearing 0x800 here also stops the replay-mode early return in moveSpriteTo below. The
        // shadow at line 239 is therefore always placed.
        owner.flags &= ~0x800;
        // 1 while the owner is attacking or charging. This picks both the branch below and the
        // resting sequence.
        int locked = !isAttacking() && !isCharging() ? 0 : 1;
        if (locked == 0) {
            // Odd directions are rounded down to even, so (direction >> 1) + 16 lands on one of
            // eight sequences. For example, direction 5 becomes 4 and plays sequence 18.
            if ((owner.direction & 1) == 1) {
                owner.direction = (byte) (owner.direction - 1);
            }
            if (owner.kind == 3) {
                // Units in state 2 that are linked to this owner are released and put back into
                // the state saved in their stateBytes[4].
                for (Unit dp = Unit.entityHead; dp != null; dp = dp.next) {
                    if (dp.behavior != null && dp.behavior.stateBytes[3] == 2 && dp.behavior.linkedUnit == owner) {
                        dp.behavior.detach(owner, false);
                        dp.behavior.changeState(dp.behavior.stateBytes[4], GameEngine.player);
                    }
                }
            }
        } else {
            if (owner.kind == 3) {
                moveSpriteTo(owner.posX, owner.posY);
            }
            owner.kind = 6;
            // This wipes every flag, including those cleared above. Line 274 then sets 0x400
            // again.
            owner.flags = 0;
            owner.frameCount = 0;
        }

        stateBytes[7] = 0;
        // The sprite is reset before an animation set is chosen, so no earlier sequence carries
        // into the resting one.
        owner.sprite.reset();

        if (isDefending())
        {
            owner.sprite.seekFrame(GameEngine.animSets[59]);
            owner.sprite.playSequence(1, 1);
        }
        else if (!isSpecialA() && !isSpecialB())
        {
            owner.sprite.seekFrame(GameEngine.animSets[58]);
            if (locked == 0) {
                owner.sprite.playSequence((owner.direction >> 1) + 16, 1);
            } else {
                owner.sprite.playSequence(26, 1);
            }
        }
        else
        {
            owner.sprite.seekFrame(GameEngine.animSets[58]);
            owner.sprite.playSequence(29, 1);
        }

        idleTicks = 0;
        deathDamage = 0;
        owner.kind = 6;
        cameraOffset = 0;
        owner.ammo = 0; owner.pathStep = 0; owner.velocityY = 0; owner.speed = 0;
        owner.flags |= 0x400;
        owner.layer = -129;
        if (GameEngine.isWatched(this)) GameEngine.playSound(1, 28, false);
        if (!GameEngine.zoomMode) {}

        owner.speed = 0;
        deathDamage = 0;

        GameEngine.addEffect(owner.posX, owner.posY, 576);
        GameEngine.emitNoise(owner.posX, owner.posY, 75, 22000, owner);
    }

    /** Renders the given frame on the owner; the passed flag is ignored. */
    public void animateFrame(KeyCodes anims, int frame, boolean flipped) {
        owner.render(anims, frame, owner.canStand());
    }

    /** Places an effect one step away from the other unit along the dominant axis. */
    public void moveAwayFrom(Unit other)
    {
        int dx = 0;
        int dy = 0;
        int newX = other.posX - owner.posX;
        int newY = other.posY - owner.posY;
        // The step goes along whichever axis differs more; a tie goes to Y. The step is 8 pixels
        // in fixed point (8 << 8). A unit 20 px to the right and 5 px below gives dx = -2048,
        // which is 8 px to the left.
        if (Math.abs(newX) > Math.abs(newY)) dx = -(newX < 0 ? -1 : 1) * (8 << 8);
        else dy = -(newY < 0 ? -1 : 1) * (8 << 8);
        GameEngine.addEffect(getPlayerHealth() + dx, getPlayerScore() + dy, 1);
    }

    /** Maps a direction value to one of eight facing sectors. */
    static int directionSector(int dir) {
        // The even values 2, 6, 10 and 14 give the diagonal sectors 4 to 7. The ranges 3–5, 7–9
        // and 11–13 give 1 to 3. Every other value, including 0, 1, 15 and anything out of range,
        // falls to sector 0.
        if (dir == 2) return 4;
        if (dir == 6) return 5;
        if (dir == 10) return 6;
        if (dir == 14) return 7;
        if (dir >= 3 && dir <= 5) return 1;
        if (dir >= 7 && dir <= 9) return 2;
        if (dir >= 11 && dir <= 13) return 3;
        return 0;
    }

    /** Whether the shooter can target the given unit within its facing sector. */
    static boolean canTargetUnit(Unit shooter, Unit target) {
        int px = shooter.posX, py = shooter.posY;
        int sector = directionSector(shooter.direction);

        // The rejections run cheapest first; canSee runs only after the kind, friendly and dead
        // checks.
        if (target == GameEngine.player || target == GameEngine.companion) return false;
        if (target.kind == 1 || target.kind == 4 || target.kind == 6 || target.kind == 7) return false;
        if (GameEngine.isFriendly(target)) return false;
        if (target.dead) return false;
        int tileX = target.posX + (1 << 8 - 1) >> 8, tileY = target.posY + (1 << 8 - 1) >> 8;
        if (!shooter.behavior.canSee(tileX, tileY)) return false;
        if (target.kind == 5 && !isAttackable(target)) return false;
        // Sectors 0 to 3 each drop the half-plane behind the shooter. Diagonal sectors drop only
        // the opposite quadrant. A target at exactly the shooter's position passes all of these
        // checks.
        if (sector == 2 && target.posX > px) return false;
        if (sector == 1 && target.posY > py) return false;
        if (sector == 0 && target.posX < px) return false;
        if (sector == 3 && target.posY < py) return false;
        if (sector == 4 && target.posY > py && target.posX < px) return false;
        if (sector == 5 && target.posY > py && target.posX > px) return false;
        if (sector == 6 && target.posY < py && target.posX > px) return false;
        if (sector == 7 && target.posY < py && target.posX < px) return false;
        return true;
    }

    /** Whether a kind-5 unit may be targeted. */
    static boolean isAttackable(Unit b) {
        // Mode 2 to 8 is allowed, but kind is checked first, so any non-kind-5 unit is rejected
        // whatever its mode.
        boolean validMode = (b.mode == 2 ||
                b.mode == 5 || b.mode == 3 || b.mode == 4 || b.mode == 6 || b.mode == 7 || b.mode == 8);
        if (b.kind != 5) return false;
        if (b.spriteIndex == 38) return false;
        if (!validMode) return false;
        if (GameEngine.isImmune(b.templateId)) return false;
        return true;
    }

    /**
     * Returns the first unit the given unit can target, or null if none.
     * Searches the unit list first, then the cells around the unit.
     */
    static Unit findNearestTarget(Unit self, boolean multiSelect) {
        int mx = self.posX, my = self.posY;
        int searchRadius = GridMetrics.halfPanel << 8;
        Unit focus = activeModel;
        Unit first = Unit.entityHead;

        // Scanning starts after activeModel when multiSelect is set or the focus is not kind 5.
        // Otherwise it starts at the list head.
        if (multiSelect || focus != null && focus.kind != 5 && focus.next != null) {
            first = focus.next;
        }

        for (Unit b = first; b != null; b = b.next) {
            if (canTargetUnit(self, b)) return b;
        }
        if (!multiSelect && focus != null && focus.kind == 5 && focus.next != null) {
            for (Unit b = focus.next; b != null; b = b.next) {
                if (canTargetUnit(self, b)) return b;
            }
        }

        GameEngine.computeSearchArea(mx, my);
        if (Unit.allUnits == null) return null;
        setSearchRect(GameEngine.searchRect[0], GameEngine.searchRect[1],
                GameEngine.searchRect[2] - GameEngine.searchRect[0],
                GameEngine.searchRect[3] - GameEngine.searchRect[1]);
        for (int ai = 0; ai < 4; ai++) {
            // Bucket indices outside 0 to allUnits.length - 1 are skipped. At most four cells are
            // scanned, and the first targetable unit is returned.
            if (Unit.cellBuckets[ai] > -1 && Unit.cellBuckets[ai] < Unit.allUnits.length) {
                for (Unit candidate = Unit.allUnits[Unit.cellBuckets[ai]]; candidate != null; candidate = candidate.next) {
                    if (canTargetUnit(self, candidate)) return candidate;
                }
            }
        }
        return null;
    }

    /** Starts a battle shot at the given unit unless one is already running. */
    static void startBattle(Unit entity) {
        // While maxTicks is under 1000 a battle is running. Setting it to 0 below marks one as
        // started; resetBattle restores 1000.
        if (maxTicks < 1000) return;

        int x = entity.posX;
        int y = entity.posY;

        int sgx, sgy, tgx, tgy;

        if (activeModel != null) {
            sgx = activeModel.posX;
            sgy = activeModel.posY;
            tgx = activeModel.getPosX();
            tgy = activeModel.getPosY();
        } else {
            avoidObstacles(x + (1 << 8 - 1) >> 8, y + (1 << 8 - 1) >> 8, entity.direction);
            // The start point is taken from GameCanvas.intersectX/Y after avoidObstacles and
            // shifted from pixels into fixed point.
            sgx = GameCanvas.intersectX << 8;
            sgy = GameCanvas.intersectY << 8;
            tgx = sgx;
            tgy = sgy;
        }

        maxTicks = 0;
        int dx = entity.posX - sgx;
        int dy = entity.posY - sgy;
        int shotSpeed = GameEngine.pickValue(8, 3);
        int shotSpread = GameEngine.pickValue(8, 1);

        GameEngine.addEffect(tgx, tgy, 8);
        GameEngine.playSound(1, 29, false);
        GameEngine.playSound(2, 28, false);
        // The random offset is (r1 * r2) << 8, because multiplication binds tighter than the
        // shift. Its sign follows dx and dy, so it leans toward the entity; a zero difference
        // counts as positive.
        GameEngine.launchShot(sgx + (dx < 0 ? -1 : 1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8),
                sgy + (dy < 0 ? -1 : 1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8),
                shotSpeed, shotSpread, entity, true);
        battleState = 1;

        countdown.seekFrame(entity.sprite.animSet);
        // The countdown plays the entity's current sequence plus 16.
        countdown.playSequence(entity.sprite.sequence + 16, 1);
    }

    /** Tests the line from the given point against each edge of the visible area, stopping at the first edge it crosses. */
    static void avoidObstacles(int gx, int gy, int dir) {
        // The line runs from the point one screen width or height back against the direction's
        // offsets.
        int wx = gx - GameEngine.directionOffsets[dir * 2] * GameCanvas.screenWidth;
        int wy = gy - GameEngine.directionOffsets[dir * 2 + 1] * (GameCanvas.screenHeight + 40);

        // The visible area is inset 10 px on the left and top and 20 px on the right and bottom.
        // Height is screenHeight + 40. With a 240 px screen and camera x 0, left is 10 and right
        // is 220.
        int left = SpriteAnimator.cellState[0][13] + 10;
        int right = SpriteAnimator.cellState[0][13] + GameCanvas.screenWidth - 20;
        int top = SpriteAnimator.getCameraY(0) + 10;
        int bottom = SpriteAnimator.getCameraY(0) + GameCanvas.screenHeight + 40 - 20;

        // The edges are tried in the order top, bottom, left, right. The first one that reports a
        // crossing ends the search.
        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, left, top, right, top)) return;

        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, left, bottom, right, bottom)) return;

        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, left, top, left, bottom)) return;

        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, right, top, right, bottom)) return;
    }

    static void resetBattle() {
        // Restores the idle sentinel so that startBattle can run again.
        activeModel = null;
        maxTicks = 1000;
        battleState = 0;
    }

    /**
     * Call this only once per unit: spriteIndex gains 15 and positions are shifted into fixed
     * point. A second call would multiply positions by 256. loadIdx needs at least seven entries.
     */
    public void initUnit(int[] loadIdx) {
        idleTicks3 = -1;
        bufferX = 0;
        drawState = -1;
        actionCount = 0;
        ambushTicks = 0;
        jitter = GameCanvas.random(124, 165);
        airborne = false;
        owner.frameCount = 1;
        owner.spriteIndex += 15;
        // positions are stored in 24.8 fixed point from here on
        owner.posX = owner.posX << 8; owner.posY = owner.posY << 8;
        owner.ammo = owner.maxHp = 40;

        owner.flags &= ~3;

        // loadIdx[5] == -1 means no animated sequence, so the fixed frame in loadIdx[6] is used
        // instead.
        if (loadIdx[5] != -1) {
            placeModelAt(GameEngine.animSets[owner.spriteIndex], owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
            owner.sprite.playSequence(loadIdx[5], -1);

            applyEffect(this, 0, owner.direction, animDir);

            owner.setAnimation(owner.sprite.sequence, owner.sprite.frame, false);
        } else {
            owner.frameIndex = loadIdx[6];
            owner.computeBounds(owner.frameIndex);
        }

        // The box starts 7 px above the position and is 16 px tall. A posY of 100 << 8 gives top
        // 93 << 8 and bottom 109 << 8.
        owner.bounds[1] = owner.posY - (7 << 8);
        owner.bounds[5] = 16 << 8;
        owner.bounds[3] = owner.bounds[1] + owner.bounds[5];

        owner.baseFrame = 0;

        stateBytes[3] = 0;
        updateAnimation();

        airborne = false;

        owner.targetIndex = -1;

        mode = 0;
        facing2 = -1;

    }

    /**
     * Draws this unit for the current frame together with its selection,
     * health and target markers.
     */
    public void updateUnit() {
        // The player's action is cancelled before the cull check, so it happens even when this
        // unit is off screen.
        if (attackLocked && GameEngine.player.behavior.linkedUnit == owner) {
            GameEngine.player.behavior.cancelAction();
        }
        if (Unit.isCulled(owner)) {
            return;
        }

        if (stateBytes[3] == 2 || stateBytes[3] == 44) return;

        // The index is bounds-checked before selectionOrder is read. The && order guards both the
        // null check and the range check.
        if (GameEngine.selectedUnit == owner || GameEngine.activeScript != -1 && GameEngine.levelId == 382 &&
                GameEngine.selectionIndex > 0 && GameEngine.selectionOrder != null
                && GameEngine.selectionIndex < GameEngine.selectionOrder.length &&
                GameEngine.selectionOrder[GameEngine.selectionIndex] == depth) {
            GameEngine.uiAnims[16].draw(GameCanvas.graphics, 1, 3, owner.sprite.x, owner.sprite.y, 0, 0, 0);
        }

        int dleft = owner.posX + (1 << 8 - 1) >> 8;
        int dtop = owner.posY + (1 << 8 - 1) >> 8;
        dleft -= SpriteAnimator.cellState[0][13];
        dtop -= SpriteAnimator.getCameraY(0);

        int width = (owner.histW[0] + (1 << 8 - 1) >> 8);
        int height = (owner.histH[0] + (1 << 8 - 1) >> 8);

        if (GameEngine.zoomMode) {
            dleft -= GameEngine.viewX;
            dtop -= GameEngine.viewY;
        }

        if ((stateBytes[3] == 18 || stateBytes[3] == 19 || idleTicks3 != -1) && isTargetNear() == 1) {
            GameEngine.uiAnims[16].draw(GameCanvas.graphics, 3, 1, owner.sprite.x, owner.sprite.y, 0, 0, 0);
        }

        if (owner.kind == 4) {
            // Here + binds tighter than <<, so each pixel sum is converted to fixed point as a
            // whole.
            if (GameEngine.activeScript != -1 && GameEngine.levelId == 388 && GameEngine.zoomMode &&
                    GameEngine.focusUnit == owner && isAreaClear(SpriteAnimator.cellState[0][13] + GameEngine.viewX << 8,
                    SpriteAnimator.getCameraY(0) + GameEngine.viewY << 8,
                    SpriteAnimator.cellState[0][13] + GameEngine.viewX + GameEngine.viewW << 8,
                    SpriteAnimator.getCameraY(0) + GameEngine.viewY + GameEngine.viewH << 8)) {
                GameEngine.areaReached = true;
            }

            // marks are hidden while a script entry other than 816/817 is not running, unless power is 5
            boolean hidden = owner.targetIndex != -1
                    && !(hasScriptEntry(owner.targetIndex, stateBytes[10])
                            && GameEngine.scripts[owner.targetIndex][stateBytes[10]] != 816
                            && GameEngine.scripts[owner.targetIndex][stateBytes[10]] != 817)
                    && getPower(this) != 5;
            if (!hidden) {
                if (GameEngine.zoomMode) {
                    drawSelectionMark((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.viewX, (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCameraY(0) - GameEngine.viewY, this);
                    drawHealthBar((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.viewX, (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCameraY(0) - GameEngine.viewY, this);
                } else {
                    drawSelectionMark((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13], (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCameraY(0), this);
                    drawHealthBar((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13], (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCameraY(0), this);
                }
            }
        }

        owner.updateAnimation();

        KeyCodes fs = owner.sprite.animSet;
        if (owner.sprite.sequence != -1) {
            int ai = fs.frameAt(owner.sprite.sequence, owner.sprite.frame);

            owner.render(fs, ai, owner.canStand());

            owner.render(fs, ai, fs.isFlipped(owner.sprite.sequence, owner.sprite.frame));
        }

        if (!GameEngine.zoomMode) {
            applyVelocity();
            if (airborne && GameEngine.markerId != -1) {
                int halfSize = 24;

                // A small yellow triangle 8 px wide sits 39 px above the unit, with its tip
                // pointing down. It gets a black outline.
                GameCanvas.graphics.setColor(0x00FFFF00);
                int tipX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
                int tipY = (owner.posY + (1 << 8 - 1) >> 8) - (halfSize >> 1) - SpriteAnimator.getCameraY(0) - 39;
                int rightX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + 4;
                int rightY = (owner.posY + (1 << 8 - 1) >> 8) - (halfSize >> 1) - SpriteAnimator.getCameraY(0) - 8 - 39;
                int leftX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 4;
                int leftY = (owner.posY + (1 << 8 - 1) >> 8) - (halfSize >> 1) - SpriteAnimator.getCameraY(0) - 8 - 39;
                GameCanvas.fillTriangle(GameCanvas.graphics, tipX, tipY, rightX, rightY, leftX, leftY);

                GameCanvas.graphics.setColor(0x000000);

                drawTriangleOutline(tipX, tipY, rightX, rightY, leftX, leftY);
            }
        }

        // The cursor updates only for kind 4 in state 23 with charges left, or in state 46.
        if (owner.kind == 4 && (stateBytes[3] == 23 && this.chargeCount > 0 ||
                stateBytes[3] == 46)) {
            updateCursor();
        }

        if ((owner.flags & 0x020) == 32 && !GameEngine.cutscene && GameEngine.tipCount > 0) {
            if (stateBytes[3] == 29 && GameEngine.tipCount > 3) {
                performAction(GameEngine.getMessage(5762));
            } else if (stateBytes[3] == 9 && GameEngine.hintFlag != 0 && GameEngine.elapsed <= 750) {
                performAction(GameEngine.getMessage(5763));
            }
        }

        // clickX == -1 means no click is pending, so nothing is overlaid.
        if (attackLocked && GameEngine.player.behavior.linkedUnit == owner && clickX != -1) {
            owner.sprite.animSet.setElevation(GameEngine.player.elevation);
            owner.sprite.animSet.setFacing(GameEngine.player.facing);
            int flip = 0;
            // Flip bit 1 of the player's sprite maps to bit 0 of the draw flags.
            if ((GameEngine.player.sprite.getFlipFlags() & (1 << 1)) != 0) flip |= (1 << 0);
            GameEngine.animSets[GameEngine.player.spriteIndex].draw(
                    GameCanvas.graphics, clickY, clickX,
                    GameEngine.player.sprite.x, GameEngine.player.sprite.y, flip, 0, 0
            );
        }

    }

}
