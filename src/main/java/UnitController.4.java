class UnitController implements GridMetrics {
    public static int BASE_VELOCITY_X;
    public static int BASE_VELOCITY_Y;
    int unitType;
    int variant;
    boolean active;
    final byte[] stateBytes;
    final short[] stats;
    public Unit target;
    public Unit target2;
    public int flags;
    /**
     * posX and multiplier hold the goal X and Y for stepTowardTarget2. dirX and kills are the
     * per-axis step signs used there and in canRetreat.
     */
    public int dirX;
    public int kills;
    public int posX;
    public int multiplier;
    public int depth;
    public Unit owner;
    public static int BOUNCE_LIMIT;
    public static int INSET;
    public static int BASE_WIDTH;
    public static Unit entityHead;
    static boolean dirty;
    public static int directionOverride;
    Unit[] pathNodes;
    static int[] tileAnimator;
    public static short[][] tileMap;
    public static short[][] speedTable2;
    int action;
    int baseSpeed;
    public byte mode;
    int bonusStance;
    int[] path;
    public static int mode2;
    public static int actionCode;
    public static byte[] decodedBytes;

    static {
        UnitController.BOUNCE_LIMIT = 512;
        UnitController.INSET = 40;
        UnitController.BASE_WIDTH = 176;
        UnitController.BASE_VELOCITY_X = FixedConstants.timerEnd;
        UnitController.BASE_VELOCITY_Y = FixedConstants.speedSlow;
        UnitController.entityHead = null;
        UnitController.dirty = false;
        UnitController.directionOverride = -1;
        UnitController.tileAnimator = new int[3];
        UnitController.tileMap = new short[15][7];
        UnitController.speedTable2 = new short[15][7];
    }

    public void stepTowardTarget2() {
        final int posX = this.owner.posX;
        final int posY = this.owner.posY;
        // Positions are 24.8 fixed point; "+ 128 >> 8" rounds to whole units.
        int v1 = (UnitController.BASE_VELOCITY_X * GameCanvas.speedScale + 128 >> 8) * 24 / 16;
        // Example: a product of 1000 rounds to (1000 + 128) >> 8 = 4, and 4 * 24 / 16 gives a step
        // of 6.
        int v2 = (UnitController.BASE_VELOCITY_Y * GameCanvas.speedScale + 128 >> 8) * 24 / 16;
        // Each axis moves only while the owner is still short of its goal in the direction given
        // by the sign of dirX or kills. A zero sign leaves that axis still.
        if ((this.dirX > 0 && this.owner.posX < this.posX) || (this.dirX < 0 && this.owner.posX > this.posX)) {
            this.owner.posX += this.dirX * v1;
        }
        if ((this.kills > 0 && this.owner.posY < this.multiplier) || (this.kills < 0 && this.owner.posY > this.multiplier)) {
            this.owner.posY += this.kills * v2;
        }
        GameEngine.trackPosition(this.owner.posX + 128 >> 8, this.owner.posY + 128 >> 8, this.dirX, this.kills);
        // No movement on either axis this frame means both goals are reached or both signs are
        // zero. The unit then applies its effect and switches to actionCode.
        if (posX == this.owner.posX && posY == this.owner.posY) {
            if ((GameCanvas.frameCount & 0x1) == 0x0) {
                this.applyEffect(this, 0, this.owner.direction, -1);
            }
            else {
                this.applyEffect(this, 0, this.owner.direction, -1);
            }
            this.setMode(UnitController.actionCode);
        }
    }

    /**
     * Probes up to 25 steps along (dirX, kills) for the first point where canMoveBetween returns
     * false. That point and one step beyond must both be off the ground, have no nearby model, and
     * pass the blocking-tile check. An n of 25 or more, or a target in action 11 or 13, returns
     * false at once.
     */
    public boolean canRetreat(final Unit target, final int n) {
        if (n >= 25 || target.behavior.action == 11 || target.behavior.action == 13) {
            return false;
        }
        // 12 << 8 is 12 units in 24.8 fixed point, so 25 steps cover 300 units.
        final int timerEnd = 12 << 8;
        final int timerEnd2 = 12 << 8;
        final int posX = this.owner.posX;
        final int posY = this.owner.posY;
        final int layer = this.owner.layer;
        final int b_7 = GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY + 128 >> 8));
        // The owner is moved in place while probing. The true return and the exhausted loop both
        // restore posX, posY and layer.
        for (int i = 0; i < 25; ++i) {
            final Unit owner = this.owner;
            owner.posX += this.dirX * timerEnd;
            final Unit owner2 = this.owner;
            owner2.posY += this.kills * timerEnd2;
            clearModel(this);
            if (!canMoveBetween(this.owner, target, false)) {
                final int b_7_2 = GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY + 128 >> 8));
                // The tile value with bits 5–7 masked off is the level that performAttack compares
                // against layer. A blocking tile only refuses the retreat when both tiles block
                // and the new level is higher than the start level.
                if ((GameEngine.isBlockingTile(b_7_2) && GameEngine.isBlockingTile(b_7) && (b_7_2 & ~0xE0) > (b_7 & ~0xE0)) || this.isOnGround(this.owner, false)) {
                    return false;
                }
                final Unit nearestModelFor = findNearestModelFor(this, Unit.activeHead, false, false);
                if (nearestModelFor != null) {
                    return false;
                }
                // The first failing point becomes the goal for stepTowardTarget2. It is stored
                // before the second check, so it stays set even when that check returns false.
                this.posX = this.owner.posX;
                this.multiplier = this.owner.posY;
                final Unit owner3 = this.owner;
                owner3.posX += this.dirX * timerEnd;
                final Unit owner4 = this.owner;
                owner4.posY += this.kills * timerEnd2;
                if ((GameEngine.isBlockingTile(b_7_2) && GameEngine.isBlockingTile(b_7) && (b_7_2 & ~0xE0) > (b_7 & ~0xE0)) || this.isOnGround(this.owner, false)) {
                    return false;
                }
                final Unit nearestModelFor2 = findNearestModelFor(this, Unit.activeHead, false, false);
                if (nearestModelFor2 != null) {
                    return false;
                }
                this.owner.posX = posX;
                this.owner.posY = posY;
                this.owner.layer = layer;
                return true;
            }
        }
        this.owner.posX = posX;
        this.owner.posY = posY;
        this.owner.layer = layer;
        return false;
    }

    static Unit selectTarget(final Unit unit, final boolean b, final boolean b2) {
        if (unit.behavior.stateBytes[0] == 0) {
            unit.behavior.target2 = null;
        }
        Unit target = unit.behavior.target2;
        if (b) {
            target = UnitController.entityHead;
        }
        if (b2) {
            target = UnitController.entityHead;
        }
        if (target != null && (target.kind == 6 || target.ammo <= 0 || target.dead || target.behavior.stateBytes[3] == 2 || target.behavior.mode == 4)) {
            target = null;
            // Only the slot the target came from is cleared: entityHead when b is set, otherwise
            // target2, which also applies when only b2 is set.
            if (b) {
                UnitController.entityHead = null;
            }
            else {
                unit.behavior.target2 = null;
            }
        }
        final int posX = unit.posX;
        final int posY = unit.posY;
        int direction = unit.direction;
        if (unit.kind == 2) {
            // For kind 2 the direction field is divided by 4 before it is compared with 0–3 below.
            direction = unit.direction / 4;
        }
        int n;
        if (target != null) {
            n = unit.distanceTo(target);
        }
        else {
            n = GridMetrics.halfPanel << 8;
        }
        final int n2 = 115 << 8;
        // In mode2 9, a current target closer than 115 units to this unit is dropped and the
        // radius widens to screenHeight + 40. Candidates closer than 115 units to the player are
        // skipped in the loop below.
        if (UnitController.mode2 == 9 && n < n2) {
            n = GameCanvas.screenHeight + 40 << 8;
            unit.behavior.target2 = null;
            target = null;
        }
        // Walk all active units and keep the best candidate by priority, then by distance.
        for (Unit next = Unit.activeHead; next != null; next = next.next) {
            // b3 is recomputed for every candidate because target can be replaced inside the loop.
            // It is true when the current target is in the b9 group: stateBytes[3] in 27–47 except
            // 36, or flag 0x20 while alertLevel is above zero.
            final boolean b3 = target != null && ((target.behavior.stateBytes[3] >= 27 && target.behavior.stateBytes[3] <= 47 && target.behavior.stateBytes[3] != 36) || ((target.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0));
            if (next.behavior == null || next == GameEngine.player || next == GameEngine.companion || next.kind == 6 || next.kind == 5 || next.kind == 7 || (b && next == GameEngine.player.behavior.target2) || (b2 && next == GameEngine.player.behavior.target2)) {
                continue;
            }
            if (b2 && next == UnitController.entityHead) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 3) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 2) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 44) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 43) {
                continue;
            }
            if (next.dead) {
                continue;
            }
            if ((next.flags & 0x20) == 0x20 && next.behavior.stateBytes[3] == 7) {
                continue;
            }
            if ((next.flags & 0x800000) == 0x800000) {
                continue;
            }
            if ((next.flags & 0x1000) == 0x1000) {
                continue;
            }
            if (next.behavior != null && next.behavior.mode == 4) {
                continue;
            }
            if ((next.flags & 0x40000000) == 0x40000000) {
                continue;
            }
            // A unit whose stateBytes[0] is 0 only considers units within one layer of it and on a
            // tile it can reach.
            if (unit.behavior.stateBytes[0] == 0 && (Math.abs(unit.layer - next.layer) > 1 || !unit.behavior.canReachTile(next.posX + 128 >> 8, next.posY + 128 >> 8))) {
                continue;
            }
            // Only units ahead of the facing direction count, unless the mode ignores facing.
            if (!((direction == 2 && next.posX < posX) || (direction == 1 && next.posY < posY) || (direction == 0 && next.posX > posX) || (direction == 3 && next.posY > posY) || UnitController.mode2 == 7 || UnitController.mode2 == 5 || UnitController.mode2 == 9 || UnitController.mode2 == 6)) {
                continue;
            }
            final int distanceTo = next.distanceTo(GameEngine.player);
            if (UnitController.mode2 == 9 && distanceTo < n2) {
                continue;
            }
            boolean b4 = false;
            boolean b5 = false;
            boolean b6 = false;
            boolean b7 = false;
            boolean b8 = false;
            final boolean b9 = (next.behavior.stateBytes[3] >= 27 && next.behavior.stateBytes[3] <= 47 && next.behavior.stateBytes[3] != 36) || ((next.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0);
            if (target != null && !b3) {
                if (!(target.kind == 2 || target.kind == 3) || (next.kind == 2 || next.kind == 3)) {
                    b4 = false;
                }
                else {
                    b4 = true;
                }
                b5 = (target.behavior.stateBytes[0] < next.behavior.stateBytes[0]);
                if ((target.flags & 0x800) == 0x0 && (next.flags & 0x800) != 0x0) {
                    b8 = true;
                }
                if ((target.flags & 0x20) == 0x0 && (next.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0) {
                    b6 = true;
                }
                if ((target.behavior.stateBytes[3] >= 27 && target.behavior.stateBytes[3] <= 34) || next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34) {
                    b7 = false;
                }
                else {
                    b7 = true;
                }
            }
            // When this unit's stateBytes[0] is nonzero and the candidate is visible or in sight
            // from this unit, a candidate that outranks the current target replaces it regardless
            // of distance. The ranks, highest first, are: the b9 group, flag 0x800, stateBytes[3]
            // in 27–34, flag 0x20 during alert, larger stateBytes[0], then not being kind 2 or 3.
            // Each rank only counts when all higher ranks tie.
            if (unit.behavior.stateBytes[0] != 0 && (GameEngine.isVisible(next.posX, next.posY) || GameEngine.hasLineOfSight(unit.posX, unit.posY, next.posX, next.posY)) && target != null
                    && ((b9 && !b3)
                    || b8
                    || (b7 && (target.flags & 0x800) == (next.flags & 0x800))
                    || (b6 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20))
                    || (b5 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34))
                    || (b4 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34) && target.behavior.stateBytes[0] == next.behavior.stateBytes[0]))) {
                n = distanceTo;
                target = next;
            }
            else {
                // A candidate outside the b9 group is skipped when it ranks below the current
                // target on any of these tiers.
                if (target != null && !b9) {
                    final boolean b10 = (next.flags & 0x800) == 0x0 && (target.flags & 0x800) != 0x0;
                    boolean b11 = false;
                    if ((next.flags & 0x20) == 0x0 && (target.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0) {
                        b11 = true;
                    }
                    final boolean b12 = next.behavior.stateBytes[0] < target.behavior.stateBytes[0];
                    final boolean b13 = (next.kind == 2 || next.kind == 3) && target.kind != 2 && target.kind != 3;
                    final boolean b14 = !((next.behavior.stateBytes[3] >= 27 && next.behavior.stateBytes[3] <= 34) || target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34);
                    if (b10 || (b14 && (target.flags & 0x800) == (next.flags & 0x800)) || (b11 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20)) || (b12 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 33)) || (b13 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34) && target.behavior.stateBytes[0] == next.behavior.stateBytes[0])) {
                        continue;
                    }
                }
                // Among the remaining candidates the nearest wins, measured from the player rather
                // than from this unit. A distance of exactly 0 is never picked. While the current
                // target is in the b9 group, only a b9 candidate can displace it.
                if (distanceTo > 0 && distanceTo < n && (GameEngine.isVisible(next.posX, next.posY) || GameEngine.hasLineOfSight(GameEngine.player.posX, GameEngine.player.posY, next.posX, next.posY)) && (!b3 || b9)) {
                    n = distanceTo;
                    target = next;
                }
            }
        }
        // In b mode, the player's target2 fills an empty result. It also replaces a non-hostile
        // result when it is hostile itself.
        if (b) {
            if (target == null) {
                target = GameEngine.player.behavior.target2;
            }
            else {
                final boolean b15 = isHostile(target);
                final boolean b16 = isHostile(GameEngine.player.behavior.target2);
                if (!b15 && b16) {
                    target = GameEngine.player.behavior.target2;
                }
            }
        }
        else if (b2) {
            // In b2 mode, a found target is kept if it is hostile or if entityHead is not.
            // Otherwise entityHead is returned, or the player's target2 when entityHead is null.
            if (target != null) {
                if (isHostile(target)) {
                    return target;
                }
                if (!isHostile(UnitController.entityHead)) {
                    return target;
                }
            }
            if (UnitController.entityHead != null) {
                target = UnitController.entityHead;
            }
            else {
                target = GameEngine.player.behavior.target2;
            }
        }
        else if (target != null && GameEngine.player.kind == 1 && UnitController.mode2 == 5 && (!UnitController.dirty || (GameEngine.player.flags & 0x18) == 0x18)) {
            GameEngine.player.behavior.faceEntity(target);
        }
        return target;
    }

    /**
     * Null yields false, so callers may pass an empty slot. Kinds 2 and 3 are never hostile.
     */
    static boolean isHostile(final Unit unit) {
        return unit != null && unit.kind != 2 && unit.kind != 3 && (unit.flags & 0x800) != 0x0;
    }

    /**
     * Runs only while alertLevel is 0. It raises the stance at most once per call, on the first
     * out-of-range unit with flag 0x20 that is neither kind 2 nor the player. Such units must have
     * a non-null behavior.
     */
    public static void scanForIntruders() {
        if (GameEngine.alertLevel != 0) {
            return;
        }
        for (Unit next = Unit.activeHead; next != null; next = next.next) {
            if ((next.flags & 0x20) == 0x20 && next.kind != 2 && next != GameEngine.player && !next.behavior.isInRange()) {
                raiseStance();
                return;
            }
        }
    }

    public void spawnInCell(final int n) {
        this.spawnAtCell(n, false);
    }

    public void spawnAtCell(final int n, final boolean b) {
        int i = -1;
        int n2 = -1;
        // n is a cell index: the row is n / gridStride and the column is the remainder. With
        // gridStride 10, cell 23 is row 2, column 3. Rows map to Y and columns to X, at 24 units
        // per cell.
        final int n3 = n / GameEngine.gridStride;
        final int n4 = n - n3 * GameEngine.gridStride;
        int n5;
        int n6;
        if (b) {
            // The shift applies to the whole sum. The scattered point lands up to 48 units either
            // side of the cell corner. For example, row 2 with a roll of 58 gives (48 + 58 - 48)
            // << 8, which is 58 units.
            n5 = n3 * 24 + GameCanvas.randomInt(0, 96) - 48 << 8;
            n6 = n4 * 24 + GameCanvas.randomInt(0, 96) - 48 << 8;
        }
        else {
            n5 = n3 * 24 + GameCanvas.randomInt(0, 24) << 8;
            n6 = n4 * 24 + GameCanvas.randomInt(0, 24) << 8;
        }
        final int cell = GameEngine.cellIndex(0, n6 + 128 >> 8, n5 + 128 >> 8);
        GameEngine.specialImpact = false;
        // specialImpact is a shared flag, so it is reset first. Only an unscattered hit on a tile
        // whose masked value is 0x1F sets it.
        if (!b && (GameEngine.tileValue(cell) & ~0xE0) == 0x1F) {
            GameEngine.specialImpact = true;
        }
        boolean b2 = false;
        if ((GameEngine.tileValue(cell) & 0xE0) == 0x40) {
            b2 = true;
        }
        // A stateBytes[0] of 8 or 9 takes precedence over the tile-based effects. The blast is
        // applied only when weaponStat field 1 is positive.
        if (this.stateBytes[0] == 8 || this.stateBytes[0] == 9) {
            final int n7 = GameEngine.weaponStat(this.stateBytes[0], 3);
            final int n8 = GameEngine.weaponStat(this.stateBytes[0], 1);
            if (n8 > 0) {
                GameEngine.applyBlast(n6, n5, n7, n8, this.owner);
            }
            GameEngine.spawnEffect(n6, n5, 8);
            if (GameEngine.isTracked(this)) {
                GameEngine.triggerEvent(1, 28, false);
            }
        }
        else if (GameEngine.specialImpact) {
            GameEngine.spawnEffect(n6, n5, 320);
        }
        else if (b2) {
            GameEngine.spawnEffect(n6, n5, 4097);
        }
        else {
            GameEngine.spawnEffect(n6, n5, 1);
        }
    }

    public void performAttack() {
        // A stateBytes[0] below 1 fires nothing.
        if (this.stateBytes[0] < 1) {
            return;
        }
        int i = -1;
        int n = -1;
        final int n2 = 10 << 8;
        // Facing yields the codes 0, 4, 8 and 12. The diagonal codes 2, 6, 10 and 14 come only
        // from directionOverride.
        int n3 = this.owner.direction * 4;
        if (UnitController.directionOverride != -1) {
            n3 = UnitController.directionOverride;
        }
        boolean b = true;
        final int n4 = 24 << 8;
        GameEngine.specialImpact = false;
        // GameEngine.clearSteps and extraSteps are shared counters and must be zero on entry.
        // Every case that uses them zeroes them before leaving.
        switch (n3) {
            case 0: {
                final int n5 = GameEngine.cameraX + (GameCanvas.screenWidth << 8) - n2;
                n = this.owner.posY;
                final int layer = this.owner.layer;
                // This traces rightward in 24-unit steps up to 10 units inside the screen edge,
                // stopping at a tile more than 2 above layer. specialImpact needs at least one
                // clear step and a stopping tile.
                for (int j = 1; this.owner.posX + n4 * j <= n5; ++j) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + n4 * j + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer > 2) {
                        GameEngine.extraSteps = 1;
                        break;
                    }
                    ++GameEngine.clearSteps;
                }
                if (GameEngine.clearSteps != 0) {
                    GameEngine.specialImpact = true;
                    GameEngine.impactVariant = 8;
                }
                if (GameEngine.extraSteps == 0) {
                    GameEngine.specialImpact = false;
                }
                i = this.owner.posX + n4 * GameEngine.clearSteps;
                int k = 1;
                // Refines the hit point in tenths of a step, 614 fixed-point units (about 2.4
                // units) each, and stops at the first point 2 or more above layer.
                while (k < 10 && GameEngine.specialImpact) {
                    i = this.owner.posX + n4 * GameEngine.clearSteps + k++ * n4 / 10;
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, i + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer >= 2) {
                        break;
                    }
                }
                GameEngine.extraSteps = 0;
                GameEngine.clearSteps = 0;
                break;
            }
            case 2: {
                // Diagonal codes aim at the screen corner 10 units inside the edges, with the
                // bottom edge at screenHeight + 40.
                i = GameEngine.cameraX + (GameCanvas.screenWidth << 8) - n2;
                n = GameEngine.cameraY + n2;
                break;
            }
            case 4: {
                i = this.owner.posX;
                final int n5 = GameEngine.cameraY + n2;
                // Upward trace: extraSteps counts the steps before the first tile whose masked
                // value is 0x1F, and clearSteps counts every such tile, capped at 3. Example: 5
                // plain steps followed by 2 such tiles put the hit 7 steps, or 168 units, up.
                for (int n6 = 1; this.owner.posY - n4 * n6 >= n5; ++n6) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY - n4 * n6 + 128 >> 8)) & ~0xE0) == 0x1F) {
                        ++GameEngine.clearSteps;
                        b = false;
                    }
                    if (b) {
                        ++GameEngine.extraSteps;
                    }
                }
                if (GameEngine.clearSteps > 3) {
                    GameEngine.clearSteps = 3;
                }
                n = this.owner.posY - n4 * (GameEngine.clearSteps + GameEngine.extraSteps);
                final int kind = GameEngine.tileKind(0, i + 128 >> 8, n + 128 >> 8);
                // A special impact needs more than 3 plain steps and at least one 0x1F tile. Tile
                // kinds 5–7 select variants 0–2. Any other kind cancels the impact and pulls the
                // point back by clearSteps steps.
                if (GameEngine.extraSteps > 3 && GameEngine.clearSteps != 0) {
                    GameEngine.specialImpact = true;
                    if (kind >= 5 && kind <= 7) {
                        GameEngine.impactVariant = kind - 5;
                    }
                    else {
                        GameEngine.impactVariant = 0;
                        GameEngine.specialImpact = false;
                        n += n4 * GameEngine.clearSteps;
                    }
                }
                GameEngine.clearSteps = 0;
                GameEngine.extraSteps = 0;
                break;
            }
            case 6: {
                i = GameEngine.cameraX + n2;
                n = GameEngine.cameraY + n2;
                break;
            }
            case 8: {
                i = GameEngine.cameraX + n2;
                n = this.owner.posY;
                final int layer = this.owner.layer;
                // Leftward counterpart of case 0, using impactVariant 7.
                for (int m = 1; this.owner.posX - n4 * m >= i; ++m) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX - n4 * m + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer > 2) {
                        GameEngine.extraSteps = 1;
                        break;
                    }
                    ++GameEngine.clearSteps;
                }
                if (GameEngine.clearSteps != 0) {
                    GameEngine.specialImpact = true;
                    GameEngine.impactVariant = 7;
                }
                if (GameEngine.extraSteps == 0) {
                    GameEngine.specialImpact = false;
                }
                int l = 1;
                while (l < 10 && GameEngine.specialImpact) {
                    i = this.owner.posX - n4 * GameEngine.clearSteps - l++ * n4 / 10;
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, i + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer >= 2) {
                        break;
                    }
                }
                GameEngine.extraSteps = 0;
                GameEngine.clearSteps = 0;
                break;
            }
            case 10: {
                i = GameEngine.cameraX + n2;
                n = GameEngine.cameraY + (GameCanvas.screenHeight + 40 << 8) - n2;
                break;
            }
            case 12: {
                i = this.owner.posX;
                final int n5 = GameEngine.cameraY + (GameCanvas.screenHeight + 40 << 8) - n2;
                // Downward trace stops at the first tile whose masked value is above 4. The hit
                // lands on the last clear step, so 3 clear steps put it 72 units below.
                for (int n7 = 1; this.owner.posY + n4 * n7 <= n5; ++n7) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY + n4 * n7 + 128 >> 8)) & ~0xE0) > 4) {
                        break;
                    }
                    ++GameEngine.clearSteps;
                }
                n = this.owner.posY + n4 * GameEngine.clearSteps;
                GameEngine.clearSteps = 0;
                break;
            }
            case 14: {
                i = GameEngine.cameraX + (GameCanvas.screenWidth << 8) - n2;
                n = GameEngine.cameraY + (GameCanvas.screenHeight + 40 << 8) - n2;
                break;
            }
        }
        if (this.stateBytes[0] == 8 || this.stateBytes[0] == 9) {
            final int n5 = GameEngine.weaponStat(this.stateBytes[0], 3);
            final int n8 = GameEngine.weaponStat(this.stateBytes[0], 1);
            if (n8 > 0) {
                GameEngine.applyBlast(i, n, n5, n8, this.owner);
            }
            GameEngine.spawnEffect(i, n, 8);
            if (GameEngine.isTracked(this)) {
                GameEngine.triggerEvent(1, 28, false);
            }
        }
        else if (GameEngine.specialImpact) {
            GameEngine.spawnEffect(i, n, 320);
        }
        else {
            GameEngine.spawnEffect(i, n, 1);
        }
        // Reported after every shot, whichever effect was spawned.
        GameEngine.onWeaponFired(this.stateBytes[0]);
    }
}
