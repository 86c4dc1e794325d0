class UnitController implements GridMetrics {
    int baseValue;
    boolean active;
    int phase;
    int step;
    final byte[] stateBytes;
    final short[] speedTable;
    public Unit target;
    public Unit target2;
    public int slot;
    public int level;
    public int range;
    public int limit;
    public int amount;
    public int depth;
    public int priority;
    public int weight;
    public int rank;
    public Unit owner;
    public Unit linkedUnit;
    static Unit sharedUnit = null;
    static Unit lastUnit = null;
    static boolean globalLock;
    public static boolean paused = false;
    static Unit pendingUnit = null;
    static Unit previousUnit = null;
    static boolean nearFlag;
    int behaviourState;
    static int globalCounter;
    static int sharedIndex;
    boolean disengaged;
    static int baseDelay = 1000;
    static int routeIndex = 0;
    int tick;
    public int bonusPoints;
    public int chargeCount;
    public int idleTicks3;
    int approachTimer;
    public boolean drifting;
    public int actionCooldown;
    int lastCommand;
    public Unit goalUnit;
    public byte mode;
    public int targetX;
    public int targetY;
    int idleTicks;
    int deathDamage;
    int cooldown2;
    static int[] approachTable;
    public int targetX2;
    public int targetY2;
    /**
     * Static members read through a null reference never dereference it, so this initialiser
     * cannot throw a NullPointerException.
     */
    static final int combinedOffset = ((UnitController) null).baseOffset + ((UnitController) null).extraOffset;
    static int headingIndex = -1;
    static int idleState;
    int idleCounter;
    int anchorX;
    int anchorY;
    public static int frameIndex;
    Unit meleeTarget;
    public static byte[] frameData;
    public int dirChanged;
    public static int mode2;
    public int animDir;
    public static int[][] stepTable;
    public static short[] frameTable;

    /**
     * Runs one frame of behaviour. The scripted command in lastCommand is handled first; the
     * general state in stateBytes[3] then decides the rest. Reaching zero ammo calls die() before
     * the cooldown check, so a unit on cooldown still dies.
     */
    public void updateBehaviour() {
        switch (lastCommand) {
            case 16:
                switch (getPower(this)) {
                    case 173:
                        if (owner.sprite.isFinished()) {
                            owner.ammo = 0;
                            applyEffect(this, 174, owner.direction, 1);
                            GameEngine.onAmmoEmptied();
                            handleState(7, owner);
                        }
                        break;
                }
                break;
            case 17:
                switch (getPower(this)) {
                    case 167:
                        if (owner.sprite.isFinished()) {
                            target = goalUnit;
                            anchorX = goalUnit.posX;
                            anchorY = goalUnit.posY;
                            owner.velX = 0;
                            owner.velY = 0;
                            applyEffect(this, 168, owner.direction, 1);
                            handleState(18, owner);
                            // Approach time limit, counted down by frameDelta in command 18.
                            approachTimer = 1500;
                        }
                        break;
                }
                break;
            case 18:
                targetX2 = goalUnit.posX;
                targetY2 = goalUnit.posY;
                owner.velX = (targetX2 - owner.posX) / 250;
                owner.velY = (targetY2 - owner.posY) / 250;
                idleTicks = 0;
                int MAX = 0;
                if (goalUnit != null) {
                    // Adding 128 before the shift rounds to the nearest whole unit, because the
                    // shift binds after the subtraction: 1 << 8 - 1 is 1 << 7. For example, 384
                    // (1.5 units) gives (384 + 128) >> 8 = 2.
                    MAX = (mixValues(goalUnit.posX - owner.posX, goalUnit.posY - owner.posY) + (1 << 8 - 1)) >> 8;
                }
                // Within 22 whole units the unit snaps onto the goal and holds it. Flag 0x400 set
                // here keeps the goal out of normal updates until it is cleared further down.
                if ((goalUnit != null) && (MAX <= 22)) {
                    anchorX = owner.posX = goalUnit.posX;
                    anchorY = owner.posY = goalUnit.posY;
                    owner.velX = 0;
                    owner.velY = 0;
                    applyEffect(this, 169, owner.direction, 1);
                    handleState(19, owner);
                    goalUnit.behavior.mode = 4;
                    goalUnit.flags |= 0x400;
                    goalUnit.behavior.handleState(20, goalUnit);
                } else {
                    approachTimer -= GameCanvas.frameDelta;
                    // On timeout both sides are released: this unit goes to mode 1 and the goal to
                    // mode 2.
                    if (approachTimer <= 0) {
                        lastCommand = -1;
                        mode = 1;
                        goalUnit.behavior.mode = 2;
                        return;
                    }
                    if (owner.posX < goalUnit.posX) {
                        owner.sprite.setTransform(2);
                    } else {
                        owner.sprite.setTransform(0);
                    }
                    // Four times the base speed. Dividing by speedDivisor and scaling by
                    // frameDelta makes the distance depend on elapsed time, not frame count.
                    owner.speed = speedTable[1] << 2;
                    owner.velX = owner.speed / GameEngine.speedDivisor;
                    if (owner.posX > goalUnit.posX) {
                        owner.velX = -(owner.speed / GameEngine.speedDivisor);
                    }
                    owner.posX += owner.velX * GameCanvas.frameDelta;
                    applyEffect(this, 168, owner.direction, 1);
                }
                break;
            case 19:
                switch (getPower(this)) {
                    case 169:
                        if (owner.sprite.isFinished()) {
                            applyEffect(this, 170, owner.direction, -1);
                            handleState(7, owner);
                        }
                        break;
                }
                break;
            case 20:
                // The bonus is read from the second entry of this frame's five-entry row in
                // frameTable.
                bonusPoints += frameTable[5 * frameIndex + 1] + 500;
                applyEffect(this, 144, owner.direction, 1);
                setAction(16, GameEngine.player);
                owner.ammo -= GameEngine.ammoDrain;
                mode = 1;
                setGoalOffset();
                lastCommand = -1;
                break;
            case 21:
                switch (getPower(this)) {
                    case 164:
                        if (owner.sprite.isFinished()) {
                            handleState(7, owner);
                        }
                        break;
                }
                break;
            case 22:
                int count = 0;
                if (meleeTarget != null) {
                    if ((owner.blocker == null) || (owner.blocker.kind != 2)) {
                        owner.speed = speedTable[1] << 2;
                        owner.velX = owner.speed / GameEngine.speedDivisor;
                        if (owner.posX > meleeTarget.posX) {
                            owner.velX = -(owner.speed / GameEngine.speedDivisor);
                        }
                        owner.posX += owner.velX * GameCanvas.frameDelta;
                        applyEffect(this, 162, owner.direction, 1);
                    }
                }
                break;
            case 23:
                switch (getPower(this)) {
                    case 160:
                        if (owner.sprite.isFinished()) {
                        }
                        break;
                }
                break;
            case 24:
                clearModel(this);
                if (canMoveBetween(owner, meleeTarget, false)) {
                    owner.speed = speedTable[1];
                    owner.velX = owner.speed / GameEngine.speedDivisor;
                    // The sign is the reverse of command 22, so the unit moves away from
                    // meleeTarget.
                    if (owner.posX < meleeTarget.posX) {
                        owner.velX = -(owner.speed / GameEngine.speedDivisor);
                    }
                    owner.posX += owner.velX * GameCanvas.frameDelta;
                } else {
                    applyEffect(this, 165, owner.direction, -1);
                    handleState(7, owner);
                    lastCommand = -1;
                }
                break;
        }
        int action = getPower(this);
        switch (action) {
            case 140:
            case 142:
            case 144:
                // Once one of these animations finishes, the next id is played, e.g. 140 is
                // followed by 141.
                if (owner.sprite.isFinished()) {
                    applyEffect(this, action + 1, owner.direction, -1);
                }
                break;
        }
        updateTimers();
        if (stateBytes[3] == 45) {
            drifting = true;
        }
        if (owner.targetIndex >= 0) {
            if (getPower(this) == 15) {
                if (owner.sprite.isFinished()) {
                    applyEffect(this, 0, owner.direction, -1);
                }
                return;
            }
        }
        if ((stateBytes[3] == 0) || (stateBytes[3] == 13) || (stateBytes[3] == 23)) {
            if ((owner.flags & 0x20) == 32) {
                rank = GameEngine.activeRank;
                if (tryDisengage()) {
                    return;
                }
            }
        }
        if (owner.ammo <= 0) {
            die();
            return;
        }
        if (actionCooldown > 0) {
            return;
        }
        if (stateBytes[3] == 18) {
            if (isTargetNear() != 0) {
                tickApproach(GameEngine.player.posX, GameEngine.player.posY);
                return;
            }
        }
        if ((mode2 == 7) && (GameEngine.player.behavior.stateBytes[16] == 4)) {
            if (owner == (GameEngine.player.behavior.target)) {
                { owner.speed = 0; }
                updateVelocityFromTile();
                setFacingToward(GameEngine.player.posX, GameEngine.player.posY);
                applyEffect(this, 0, owner.direction, -1);
                return;
            }
        }
        // AI runs only when the unit is selected, has a depth, or a command is active; otherwise
        // renderPlayer() handles it.
        if ((GameEngine.isSelected(this) || (depth != -1) || (GameEngine.activeCommand != -1))) {
            if ((owner.flags & 0x40000000) != 0) {
                applyEffect(this, 17, owner.direction, animDir);
                if (owner.targetIndex >= 0) {
                    resetSelection();
                }
                return;
            }
            // Units held through flag 0x400 skip AI, unless in state 16. The hold ends once
            // idleTicks passes 1000 or ammo runs out.
            if (((owner.flags & 0x400) != 0x400) || (stateBytes[3] == 16)) {
                if (stateBytes[3] == 19) {
                    tickIdle2();
                } else if (owner.targetIndex >= 0) {
                    resetSelection();
                } else if (drifting) {
                    if (idleTicks3 != -1) {
                        if (isTargetNear() != 0) {
                            // Every active unit with a behaviour gets its stored action from
                            // idleTicks3; -1 marks it as used so this does not repeat.
                            for (Unit u = Unit.activeHead; u != null; u = u.next) {
                                if (u.behavior != null) {
                                    u.behavior.setAction((byte) u.behavior.idleTicks3, GameEngine.player);
                                    u.behavior.idleTicks3 = -1;
                                }
                            }
                            return;
                        }
                    }
                    // In state 0 tryDisengage() is tried only when flag 0x20 is set; if it fails,
                    // the unit chases.
                    if ((stateBytes[3] == 0) && (((owner.flags & 0x20) != 32) || ((owner.flags & 0x20) == 32 && !tryDisengage()))) {
                        updateChase2();
                    } else {
                        update();
                    }
                } else if (stateBytes[3] == 7) {
                    if (owner.speed != 0) {
                        refreshState();
                    }
                    updateRoute();
                    idleTicks = 0;
                } else if (stateBytes[3] == 36) {
                    if (owner.speed != 0) {
                        refreshState();
                    }
                    tickIdle();
                    idleTicks = 0;
                } else {
                    updateAnimation();
                }
            } else if ((idleTicks > 1000) || (owner.ammo <= 0)) {
                if (owner.ammo <= 0) {
                    if (stateBytes[3] == 15) {
                        GameEngine.removeUnit(target2);
                    }
                    handleState(7, (Unit) null);
                } else {
                    owner.flags &= ~0x400;
                }
            }
        } else {
            renderPlayer();
        }
    }

    /**
     * Path tables hold 7 shorts per point: x, y, four step entries and a heading bitset.
     * Coordinates are whole units, shifted here into 8-bit fixed point.
     */
    static public int pointX(int group, int p) {
        return GameEngine.pathTables[group][(p * 7) + 0] << 8;
    }

    static public int pointY(int group, int p) {
        return GameEngine.pathTables[group][(p * 7) + 1] << 8;
    }

    /**
     * step must be 0..3. The short packs a point index in the low byte and a group in the high
     * byte.
     */
    static public short getPathStep(int group, int p, int step) {
        return GameEngine.pathTables[group][(p * 7) + 2 + step];
    }

    /**
     * The target is the path point relative to the current cell, plus up to 24 units of random
     * jitter on each axis. The byte casts make point indices or groups above 127 negative; the
     * check in updateChase2 rejects those.
     */
    public void resetTo(int g, int pi) {
        targetX = pointX(g, pi) + snapX();
        targetY = pointY(g, pi) + snapY();
        targetX += GameCanvas.random(-(24 << 8), 24 << 8);
        targetY += GameCanvas.random(-(24 << 8), 24 << 8);
        stateBytes[1] = (byte) pi;
        stateBytes[2] = (byte) g;
        setFacingToward(targetX, targetY);
        applyEffect(this, 25, owner.direction, -1);
    }

    public void placeAt(int cell, int g, int pi) {
        // A cell index is row-major: with 10 columns, cell 23 is column 3, row 2.
        targetX = pointX(g, pi) + (((cell % GameEngine.mapColumns) * GameEngine.cellWidth) << 8);
        targetY = pointY(g, pi) + (((cell / GameEngine.mapColumns) * GameEngine.cellHeight) << 8);
        targetX += GameCanvas.random(-(24 << 8), 24 << 8);
        targetY += GameCanvas.random(-(24 << 8), 24 << 8);
        stateBytes[1] = (byte) pi;
        stateBytes[2] = (byte) g;
        setFacingToward(targetX, targetY);
        applyEffect(this, 25, owner.direction, -1);
    }

    /**
     * Points the unit at the nearest point, by Manhattan distance, of the path in its cell, or of
     * a neighbour cell's path when its own cell has none. Does nothing without path tables or
     * outside the map.
     */
    public void snapToTile() {
        if (GameEngine.pathTables == null) {
            return;
        }
        // Position within the cell in whole units, rounded, the same frame the path coordinates
        // use.
        int ux = (owner.posX - snapX() + (1 << 8 - 1)) >> 8;
        int uy = (owner.posY - snapY() + (1 << 8 - 1)) >> 8;
        if (GameEngine.cellIndexAt(owner.posX, owner.posY) >= 0 && GameEngine.cellIndexAt(owner.posX, owner.posY) < GameEngine.cellMap.length) {
            int k = GameEngine.groupAt(owner.posX, owner.posY);
            int idx = GameEngine.cellIndexAt(owner.posX, owner.posY);
            int closestPathPoint = -1;
            // Start larger than any distance, so the first point always wins.
            int closestPathDistance = 268435455;
            if (GameEngine.pathTables[k] == null) {
                // no path here: borrow one from a neighbouring cell
                int[] offsets = {1, -GameEngine.mapColumns, -1, GameEngine.mapColumns};
                for (int i = 0; i < 4; i++) {
                    int neighboridx = idx + offsets[i];
                    if (neighboridx >= 0 && neighboridx < GameEngine.cellCount) {
                        // The low 6 bits of a cell entry give its path group.
                        int neighbork = GameEngine.cellMap[neighboridx] & 63;
                        if (((i & 1) == 1) || ((((idx / GameEngine.mapColumns) == (neighboridx / GameEngine.mapColumns))))) {
                            if ((neighboridx >= 0)
                                    && (neighboridx < GameEngine.cellCount)
                                    && (GameEngine.pathTables[neighbork] != null)) {
                                idx = neighboridx;
                                k = neighbork;
                                break;
                            }
                        }
                    }
                }
                if (GameEngine.pathTables[k] == null) {
                    return;
                }
            }
            short[] path = GameEngine.pathTables[k];
            for (int i = 0; i < (path.length / 7); i++) {
                int x = path[(i * 7) + 0];
                int y = path[(i * 7) + 1];
                x -= ux;
                y -= uy;
                int d = Math.abs(x) + Math.abs(y);
                if (d < closestPathDistance) {
                    closestPathDistance = d;
                    closestPathPoint = i;
                }
            }
            resetTo(k, closestPathPoint);
        }
    }

    public int snapX() {
        // Cell origin in fixed point: the rounded position snapped down to a multiple of the cell
        // width.
        return ((((owner.posX + (1 << 8 - 1)) >> 8) / GameEngine.cellWidth) * GameEngine.cellWidth) << 8;
    }

    public int snapY() {
        return ((((owner.posY + (1 << 8 - 1)) >> 8) / GameEngine.cellWidth) * GameEngine.cellWidth) << 8;
    }

    public void setCode(int code) {
        // Stored as a byte, so only -128..127 survive.
        owner.targetIndex = (byte) code;
        stateBytes[10] = 0;
    }

    /**
     * Path-following wander, run once idleTicks reaches 200. Includes attack checks, random pauses
     * and choosing the next path point.
     */
    public void updateChase2() {
        if (!canReachTarget()) {
            if (dirChanged == -1) {
                GameEngine.activeCount -= 1;
                if (GameEngine.activeCount < 0) {
                    GameEngine.activeCount = 0;
                }
            }
            renderPlayer();
            return;
        }
        update(false);
        if (!owner.dead) {
            if (owner.speed > GameEngine.runSpeedThreshold) {
                applyEffect(this, 39, (byte) (owner.direction & 3), -1);
            } else if (owner.speed > 0) {
                applyEffect(this, 25, (byte) (owner.direction & 3), -1);
            } else {
                applyEffect(this, 0, (byte) (owner.direction & 3), -1);
            }
        }
        if (idleTicks < 200) {
            return;
        }
        // Attack checks run only on even frames for selected units, and never in state 45.
        owner.flags &= ~0x40;
        if (stateBytes[3] != 45) {
            if (bonusPoints <= 0) {
            }
            if (GameEngine.pathTables == null) {
                return;
            }
            if (GameEngine.isSelected(this)) {
                if ((GameCanvas.frameCount & 1) == 0) {
                    if (tryAttackNearby() || tryCharge() || tryEscape()) {
                        return;
                    }
                }
            }
        }
        if (chargeCount > 0) {
            chargeCount -= GameCanvas.frameDelta;
        }
        if (cooldown2 > 0) {
            {
                // applyDamage changes velocity; it is restored so the pause does not change
                // motion.
                int vx = owner.velX;
                int vy = owner.velY;
                applyDamage(speedTable[0]);
                owner.velX = vx;
                owner.velY = vy;
            }
            updateHeading();
            if (cooldown2 > 0) {
                cooldown2 -= GameCanvas.frameDelta;
            }
            applyEffect(this, 0, owner.direction, animDir);
            if (cooldown2 > 0) {
                return;
            }
            cooldown2 = 0;
            applyEffect(this, 0, owner.direction, -1);
        } else {
            deathDamage += GameCanvas.frameDelta;
        }
        // deathDamage builds up by frameDelta while not paused; past 100000 each frame has a 15%
        // chance of a pause. A random value of 2 gives a 400 pause.
        if ((deathDamage > 100000) && (GameCanvas.random(0, 100) < 15)) {
            cooldown2 = GameCanvas.random(2, 60) * 200;
            deathDamage = 0;
            { owner.speed = 0; }
            updateVelocityFromTile();
            applyEffect(this, 0, owner.direction, -1);
            return;
        } else if ((owner.posX == owner.cellX) && (owner.posY == owner.cellY) && (owner.speed > 0)) {
            if ((owner.velX == 0) && (owner.velY == 0)) {
            }
        }
        if (owner.speed > 0) {
            byte lastDir = owner.direction;
            updateHeading();
            if (lastDir != owner.direction) {
                if (owner.speed > 0) {
                    applyEffect(this, 39, owner.direction, -1);
                }
            }
        }
        if (isNearTarget()) {
            byte direction = stateBytes[2];
            // Group and point index come from stateBytes and may be negative or stale, so they are
            // checked before the table read.
            if ((direction < 0)
                    || (direction >= GameEngine.pathTables.length)
                    || (GameEngine.pathTables[direction] == null)
                    || (stateBytes[1] < 0)
                    || ((stateBytes[1] * 7) >= GameEngine.pathTables[direction].length)) {
                applyEffect(this, 0, owner.direction, animDir);
                drifting = false;
                return;
            }
            // bits 0..3: which headings lead on from this path point
            int bitset = GameEngine.pathTables[direction][(stateBytes[1] * 7) + 6] & (int) 0xFF;
            int by = -1;
            int i = 0;
            byte bi = -1;
            byte bs = -1;
            if (!GameEngine.isSelected(this)) {
                int x = distanceTo(GameEngine.player.posX, GameEngine.player.posY);
                int bx = x / 4;
                if (((bitset >> bx) & 1) == 1) {
                    short v = getPathStep(direction, stateBytes[1], bx);
                    bi = (byte) (v & 0xFF);
                    bs = (byte) ((v >> 8) & 0xFF);
                }
                if ((bi != -1) && (by >= 0)) {
                    owner.direction = (byte) bx;
                    placeAt(bs, bs, bi);
                }
            }
            if (bi == -1) {
                // Tries each allowed heading, stopping at random (50%) on one that is not a
                // reversal. If none stops the loop, the last allowed heading is used, even a
                // reversal. Reverse of heading 1 is (1 + 2) & 3 = 3.
                for (; i < 4; i++) {
                    if (((bitset >> i) & 1) == 1) {
                        by = i;
                        if ((GameCanvas.random(0, 100) > 50) && (by != ((owner.direction + 2) & 3))) {
                            break;
                        }
                    }
                }
                if (by >= 0) {
                    short v = getPathStep(direction, stateBytes[1], by);
                    bi = (byte) (v & 0xFF);
                    bs = (byte) ((v >> 8) & 0xFF);
                }
            }
            if (bi == -1) {
                // No way on from this point: pause for a random 500 to 15000.
                cooldown2 = GameCanvas.random(1, 30) * 500;
                { owner.speed = 0; }
                updateVelocityFromTile();
                return;
            } else {
                // Same group: aim within this cell; otherwise placeAt takes bs as both cell and
                // group.
                if (bs == direction) {
                    resetTo(direction, bi);
                } else {
                    placeAt(bs, bs, bi);
                }
            }
            if ((by == -1) || (by == ((owner.direction + 2) & 3))) {
                if (bs == -1) {
                    cooldown2 = GameCanvas.random(1, 30) * 500;
                    idleTicks = 0;
                    { owner.speed = 0; }
                    updateVelocityFromTile();
                }
            }
        }
        {
            // regenerate also changes velocity; it is restored for the same reason as above.
            int vx = owner.velX;
            int vy = owner.velY;
            regenerate(speedTable[1]);
            owner.velX = vx;
            owner.velY = vy;
        }
        updateHeading();
        idleTicks = 0;
    }

    /**
     * The radius is 24 units (6144 in fixed point). States 3 and 4 count as arrived once past the
     * target's line along the heading. Other states need the unit strictly inside a 48-unit square
     * round the target.
     */
    public boolean isNearTarget() {
        int range = 24 << 8;
        if (stateBytes[3] == 3) {
        }
        // in states 3 and 4 only the axis of travel is checked
        if ((stateBytes[3] == 3) || (stateBytes[3] == 4)) {
            if (stateBytes[3] == 3) {
            }
            switch (owner.direction) {
                case 0:
                    if (owner.posX > targetX - (range)) {
                        return true;
                    }
                    break;
                case 1:
                    // Heading 1 is up, with y growing downward, so arrival is measured from below
                    // the target.
                    if (owner.posY < targetY + range) {
                        return true;
                    }
                    break;
                case 2:
                    if (owner.posX < targetX + range) {
                        return true;
                    }
                    break;
                case 3:
                    if (owner.posY > targetY - range) {
                        return true;
                    }
                    break;
            }
        } else {
            if ((owner.posX > targetX - range)
                    && (owner.posX < targetX + range)
                    && (owner.posY > targetY - range)
                    && (owner.posY < targetY + range)) {
                return true;
            }
        }
        return false;
    }

    public void faceTarget(int p) {
        setFacingToward(target.posX, target.posY);
    }

    public void faceEntity(Unit u) {
        setFacingToward(u.posX, u.posY);
    }

    public void setFacingToward(int ux, int uy) {
        owner.direction = computeFacing(ux, uy);
    }

    public byte getFacingToward(Unit u) {
        return computeFacing(u.posX, u.posY);
    }

    /**
     * 0 right, 1 up, 2 left, 3 down, from the larger axis. Ties go to the vertical, and a zero
     * offset keeps the current heading.
     */
    public byte computeFacing(int ux, int uy) {
        int distx, disty;
        byte dir = owner.direction;
        disty = uy - owner.posY;
        distx = ux - owner.posX;
        if (Math.abs(disty) < Math.abs(distx)) {
            if (distx < 0) {
                dir = 2;
            } else if (distx > 0) {
                dir = 0;
            }
        } else {
            if (disty < 0) {
                dir = 1;
            } else if (disty > 0) {
                dir = 3;
            }
        }
        return dir;
    }

}
