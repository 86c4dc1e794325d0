/**
 * Positions, speeds and angles are 8.8 fixed point, and a full turn is 256 whole units (65536
 * raw). Many fields are static and shared by every controller.
 */
class UnitController implements GridMetrics {
    int baseValue;
    boolean hasMoreSteps;
    int halfLength;
    int stepX;
    final byte[] stateBytes;
    final short[] speedTable;
    public int stepY;
    public int stateFlags;
    public int heading;
    public int markerIndex;
    public int originX;
    public int originY;
    public int queueIndex;
    public Unit owner;
    public int spriteState;
    public static int FRAME_DELAY = 20;
    public static int attackRange3 = 40;
    public static int defaultLine = Defaults.line;
    static Unit leader = null;
    static int driftScore;
    /**
     * Rows are actions 0..14 and columns are gear + 1. Column 6 is also read as the speed limit.
     */
    public static short[][] tileMap = new short[15][7];
    public static short[][] speedTable2 = new short[15][7];
    int action;
    int bestTime;
    static boolean boostHeld;
    boolean hasTarget;
    public int animTicks;
    static Unit goalUnit = null;
    public boolean airborne;
    public boolean specialC;
    public Unit attackTarget;
    int turnPhase;
    public int trackX;
    public int trackY;
    public boolean attacking;
    public int trackAngle;
    int pathIndex;
    static int actionCount2;
    boolean frozen;
    boolean inAir;
    int stance;
    int dirX;
    int dirY;
    int followState;
    int direction;
    public static int boardWidth = 342;
    public int prevArc;
    public int arcCount;
    public static int boardHeight = 400;
    public int engineLevel;
    int gearIndex;
    int gearTimer;
    int skidIndex;
    int skidTimer;
    int laneIndex;
    int terrainType;
    static int cursorIndex;
    static final int maxRadius;
    static final int idleCatchRate;
    static final int busyCatchRate;
    static final int drag;
    static int chaseCounter;
    Unit chaseTarget;
    int travelAngle;
    int turnDelta;
    int turnRate;
    int driftX;
    int driftY;
    public int ghostTime;
    public int attackBlockTimer;
    public int lastDir;
    public int throttleLimit;
    public static int delayTicks;
    public static int controlMask;
    public static int controlTimer;
    public static int accelCommand;
    public static int idleCounter;
    public static int maxRoundTime;
    public static int baseDir;
    public static int stepScale;
    public static int turnLockTime;
    public static int bestCombo;
    public int cooldownLeft;
    static int idleTicks2;
    static int lastPosX;
    static int lastPosY;
    static boolean active;
    public int steerMode;
    static short[][] classStatTable;
    public static int[] angleTable;


    public void updateChase3() {
        // Chase step: gives up, dashes toward the target, or keeps filling the catch gauge.

        if (Util.pendingCount() > 0) {
            setMode(0);
            chaseCounter = 0;
            if (chaseTarget.kind == 3) {
                chaseTarget.behavior.setAction(0, null);
            }
            return;
        }

        if (chaseTarget.kind == 6) {
            chaseTarget = null;
            clearTarget();
            return;
        }

        if (chaseTarget == null) {
            clearTarget();
        }

        int srcDist = mixValues(chaseTarget.posX - owner.posX, chaseTarget.posY - owner.posY);
        if (chaseTarget.speed > 0) {
            if (srcDist >= maxRadius * 2) {
                clearTarget();
                return;
            }

            if (chaseTarget.behavior.stateBytes[3] == 7) {
                // In stage 352 the escort unit may still be chased while in state 7; any other
                // target in that state ends the chase.
                if (Game.stageId != 352 || chaseTarget != Game.escortUnit) {
                    clearTarget();
                    return;
                }
            }
        }

        if (srcDist > maxRadius) {
            clearTarget();
            return;
        }


        // The 1 << 8 - 1 idiom is 1 << 7 = 128, because minus binds tighter than shift, so x + 128
        // >> 8 rounds 8.8 fixed point to the nearest whole value (640 gives 3). Here the threshold
        // is 72 << 8 on the ground and 96 << 8 when airborne.
        if (srcDist >= (isAirborne() ? 4 : 3) * 24 << 8) {
            if (!canMoveBetween(owner, chaseTarget, false)) {
                chaseCounter = 0;
                // Head straight for the target
                int targetX = chaseTarget.posX;
                int targetY = chaseTarget.posY;

                owner.speed = speedTable[1];
                owner.angle = Unit.angleBetween(targetX - owner.posX, targetY - owner.posY) + (1 << 8 - 1) >> 8;
                owner.pathStep = Util.sin(owner.angle) * (owner.speed / Game.speedScale);
                owner.velocityY = Util.sin(Util.quarterTurn - owner.angle) * (owner.speed / Game.speedScale);

                // Dividing one of 16 directions by 4 gives one of four facings.
                owner.direction = (byte) (quantizeAngle(owner.angle) / 4);

                refreshState();
                applyEffectTo(this, 39, owner.direction, -1);
                updateCursorPosition();

                Game.updateAt(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                return;
            }
        }

        if (chaseTarget.kind == 3) {
            if ((chaseTarget.flags & 0x20) == 32 && chaseTarget.kind != 2) {
                if (Game.stanceLock == 0) {
                    raiseStance();
                }
            }

            UnitController behavior = chaseTarget.behavior;

            if (behavior.stateBytes[3] != 17 && behavior.stateBytes[3] != 9
                    && behavior.stateBytes[3] != 7) {
                // This runs only while the target is not already in action 17, 9 or 7, so each
                // pick happens once per state. An actionCount of 95 or more gives action 9, 2 to
                // 94 gives 17, and below 2 gives 7 plus a new count from Util.random(actionCount,
                // 95).
                if (behavior.actionCount >= 95) {
                    behavior.setAction(9, Game.player);
                } else if (behavior.actionCount >= 2) {
                    behavior.setAction(17, null);
                } else {
                    behavior.setAction(7, Game.player);
                    behavior.actionCount = Util.random(behavior.actionCount, 95);
                }
            }
        }



        applyEffectTo(this, 0, owner.direction, -1);

        accumulateNitro();
    }


    public void accumulateNitro() {
        // Fills the catch gauge; the rate depends on what the target is doing.
        int poschange = 0;
        if (chaseTarget.kind == 3) {
            UnitController behavior = chaseTarget.behavior;
            if (!behavior.isAttacking() && !behavior.isCharging()) {
                poschange = idleCatchRate * Util.frameTime;
            } else {
                poschange = busyCatchRate * Util.frameTime;
            }
        } else if (chaseTarget.behavior.wasMoving) {
            // A target of another kind whose wasMoving is set fills the gauge at 1.5 times the
            // rate; for example, frameTime 20 counts as 30.
            poschange = (drag) * (Util.frameTime + Util.frameTime / 2);
        } else {
            poschange = (drag) * (Util.frameTime);
        }
        // The gauge is 8.8 fixed point, from 0 to 100 << 8 (25600), and reaching the top completes
        // the catch. Each frame's gain is rounded, so a gain of 640 adds 3.
        chaseCounter += poschange + (1 << 8 - 1) >> 8;
        if (chaseCounter >= 100 << 8) {
            chaseCounter = 100 << 8;
            resetNitro();
        }

    }


    public void resetNitro() {
        // Completes the catch and releases the target.
        resetInteractions(0);
        chaseCounter = 0;
        chaseTarget.behavior.setPhase(0);
        chaseTarget.behavior.stateBytes[11] = 0;
        chaseTarget.behavior.resetPose();
        Game.countCatch(chaseTarget.behavior.action);
        if (chaseTarget.kind == 3) {
            scanForIntruders();
            Game.countEnemyCatch(chaseTarget.behavior.action);

        }

        if (chaseTarget.behavior.isMoving()) {
            Game.triggerEvent(1, 22, false);
        }

        // This must stay after the kind == 3 checks above, because it turns the target into kind
        // 2. enemyCount is floored at 0, so it never goes negative.
        if (chaseTarget.kind == 3) {
            chaseTarget.kind = 2;
            Game.enemyCount--;
            if (Game.enemyCount < 0) {
                Game.enemyCount = 0;
            }

            chaseTarget.behavior.moveSpriteTo(owner.posX, owner.posY);

        }

        else if (chaseTarget.behavior.isAttacking() || chaseTarget.behavior.isCharging() || chaseTarget.behavior.isAirborne()) {
            chaseTarget.behavior.animTicks = 0;
            chaseTarget.updateAnimation();
        }


        // A message is picked only on the first catch of a target; wasMoving is set right after.
        if (!chaseTarget.behavior.wasMoving) {
            Game.messageIndex = Util.random(0, 6);
        }
        chaseTarget.behavior.wasMoving = true;
        chaseTarget.flags &= ~0x00600000;
        chaseTarget.behavior.animTicks = 0;

        // Reset chase target state
        chaseTarget.comboLevel = -1;
        setMode(6);

        chaseTarget.behavior.logTables();
        chaseTarget.behavior.snapToSegment();
        // Cleared last, because every step above dereferences chaseTarget.
        chaseTarget = null;
    }

    public void clearTarget() {
        setMode(0);
        chaseCounter = 0;
        chaseTarget = null;
    }


    public void drawNitroBar() {
        // Draws the catch gauge at the unit: yellow for kind 3 targets, green otherwise.
        if (chaseCounter <= 0) {
            return;
        }
        int startX = (owner.posX + (1 << 8 - 1) >> 8) - Camera.cellState[0][13];
        int startY = (owner.posY + (1 << 8 - 1) >> 8) - Camera.offsetY(0);
        int mixed;
        int key;
        if (chaseTarget.kind == 3) {
            mixed = 16776960;
            // The key differs by 1 between the two colours.
            key = 4352 + 1;
        } else {
            mixed = 65280;
            key = 4352 + 0;
        }
        Game.drawGauge(chaseCounter, startX, startY, mixed, key);
    }


    public static void setWheelScales(int cx, int cy, int br) {

        if (cx > 0) {
            // angleTable holds three values per action. Entry 0 scales turning, entry 1 divides
            // the drift, and entry 2 caps getMaxThrottle. Only positive arguments overwrite, so -1
            // leaves a value as it is.
            angleTable[Game.player.behavior.action * 3 + 0] = cx;
        }
        if (cy > 0) {
            angleTable[Game.player.behavior.action * 3 + 1] = cy;
        }
        if (br > 0) {
            angleTable[Game.player.behavior.action * 3 + 2] = br;
        }

    }

    public int getMaxThrottle() {
        // Clamp for attackBlockTimer, from the unit class and the current drift.
        short speed1 = classStatTable[this.action][0];
        short speed2 = classStatTable[this.action][1];
        short speedLimit = this.tileMap[this.action][6];
        int unused = 0;

        if (this.owner.speed<0) {
            short temp = speed1;
            speed1 = speed1;
            speed2 = temp;
        }
        // The base is one and a half times the class value plus a drift term, masked to 0..65535.
        // Example: 100 with no drift gives 150, and in reverse gear this becomes 100.
        int neff = ((speed1* 3/2)+(Math.abs(this.driftX+this.driftY)<<8)/724) & ((256<<8)-1);
        if (this.angleTable[this.action*3+2] < neff) {
            neff = this.angleTable[this.action*3+2];
        }
        if (this.stateBytes[11]==-1) {
            neff = neff*2/3;
        }
        return neff;
    }

    public int getBrakeForce() {
        // Interpolates between two class values by the current speed.
        short speed1 = classStatTable[this.action][2];
        short speed2 = classStatTable[this.action][3];
        short speedLimit = this.tileMap[this.action][6];
        int unused = 0;
        int currentSpeed = this.owner.speed;
        if (currentSpeed < 0) speedLimit = this.tileMap[this.action][0];
        // Linear blend by speed: at speed 0 it returns speed2, and at speedLimit it returns
        // speed1. For example, with speed1 10, speed2 30, limit 200 and speed 100, it gives 10 -
        // ((128 * -20 + 128) >> 8) = 10 + 10 = 20. speedLimit must be nonzero.
        return speed1 - (((speedLimit - currentSpeed)<<8)/speedLimit*(speed1 - speed2) + (1<<(8-1))>>8);
    }

    public void applyBrake() {
        this.accelCommand = 1;
        // accelCommand is recorded even when the brake is locked or the unit is stopped.
        // controlMask is static, so a lock applies to every controller.
        if (this.owner.speed == 0 || (this.controlMask & 0x01) == 0x01) return;

        if (this.isAttacking()) {
            this.animTicks = 16;
        }
        this.delayTicks = 0;

        this.attackBlockTimer -= this.getBrakeForce();
        this.throttleLimit = this.getMaxThrottle();
        if (this.attackBlockTimer <= -this.throttleLimit) {
            this.attackBlockTimer = -this.throttleLimit;
        }

        // The early return on zero speed keeps this division defined.
        this.bestTime = (((this.attackBlockTimer<<8))<<2)/this.owner.speed;
    }

    public void applyThrottle() {
        this.accelCommand = 2;

        if (this.owner.speed == 0 || (this.controlMask & 0x02) == 0x02) return;

        if (this.isAttacking()) {
            this.animTicks = 32;
        }
        this.delayTicks = 0;

        this.attackBlockTimer += this.getBrakeForce();
        this.throttleLimit = this.getMaxThrottle();
        if (this.attackBlockTimer >= this.throttleLimit) {
            this.attackBlockTimer = this.throttleLimit;
        }

        this.bestTime = (((this.attackBlockTimer<<8))<<2)/this.owner.speed;
    }

    public void stepAccelerate() {
        // stateBytes[11] holds the current gear; -1 means reversing
        if ((this.controlMask & 0x04) == 0x04) {
            return;
        }

        int tgtSpeed = 0;
        int accel = 0;
        int sId = 0;
        int step = 0;

        if (this.stateBytes[11]==0) {
            this.stateBytes[11] = 1;
        }

        // The speed columns are indexed by gear + 1. This method only reaches column 0 (reverse)
        // or columns 2..6, because gear 0 is first turned into 1. The gear is kept at 5 or below
        // so it stays inside the 7-column rows.
        sId = this.stateBytes[11] + 1;
        if (sId > 1) {
            tgtSpeed = this.tileMap[this.action][sId]
                - this.tileMap[this.action][sId-1];
            // Example: with top speeds 60 and 120 for columns 1 and 2, a time of 500 and frameTime
            // 20, the step is 60 * 20 / 500 = 2 before accelFactor scaling.
            step = (tgtSpeed * (Util.frameTime)) / this.speedTable2[this.action][sId];
        } else {
            tgtSpeed = 0 - this.tileMap[this.action][sId];
            accel = (tgtSpeed * (Util.frameTime)) / -this.speedTable2[this.action][sId];
        }
        if (this.stateBytes[11] == -1) {
            this.owner.speed += (Game.brakeFactor * accel) + (1<<(8-1))>>8;
            // Reverse ends once speed climbs to column 1, and the gear becomes neutral (0).
            if (this.owner.speed >= this.tileMap[this.action][sId+1]) {
                this.owner.speed = this.tileMap[this.action][sId+1];
                this.stateBytes[11] = 0;
            }
            this.idleTicks2 = 0;
            return;
        }
        this.owner.speed += (Game.accelFactor * step) + (1<<(8-1))>>8;
        // At the gear's top speed it shifts up only while boostHeld and below gear 5; otherwise
        // speed is capped there.
        if (this.owner.speed >= this.tileMap[this.action][sId]) {
            if (this.stateBytes[11] < 5 && this.boostHeld) {
                this.stateBytes[11]++;
            } else {
                this.owner.speed = this.tileMap[this.action][sId];
            }
        }
    }

    public void stepDecelerate() {
        if ((this.controlMask & 0x08) == 0x08) return;

        int preSpeed, sId;
        int step = 0;
        int accel = 0;
        int tgtSpeed = 0;

        preSpeed = this.owner.speed;

        // Decelerating from neutral starts reverse.
        if (this.stateBytes[11]==0) {
            this.stateBytes[11] = -1;
        }
        sId = this.stateBytes[11] + 1;

        if (sId > 1) {
            tgtSpeed = this.tileMap[this.action][sId]
                - this.tileMap[this.action][sId-1];
            step = (tgtSpeed * (Util.frameTime)) / this.speedTable2[this.action][sId];
        } else {
            tgtSpeed = 0 - this.tileMap[this.action][sId];
            accel = (tgtSpeed * (Util.frameTime)) / this.speedTable2[this.action][sId];
        }

        if (this.leader != null && this.leader.behavior.isSpecialC() && this.leader == this.owner) {
            step = (Util.frameTime*(this.speedTable2[this.action][sId]))/1000;
        }

        if (this.stateBytes[11] != -1 && (this.stateBytes[11] != 0 || this.owner.speed != 0)) {
            if (this.actionCount2 == 2 && this.leader == this.owner) {
                this.owner.speed -= 2 * ((step * Game.brakeFactor) + (1<<(8-1))>>8);
            } else {
                this.owner.speed -= (step * Game.brakeFactor) + (1<<(8-1))>>8;
            }
            if (this.owner.speed < 0) {
                this.owner.speed = 0;
            }
            // Speed falling to the lower gear's top speed shifts down one gear.
            if ( sId >= 1 && this.owner.speed <= this.tileMap[this.action][sId-1] ) {
                this.owner.speed = this.tileMap[this.action][sId-1];
                this.stateBytes[11]--;
            }
            return;
        }

        this.owner.speed += (accel * Game.accelFactor) + (1<<(8-1))>>8;
        // tileMap[action][0] is the lowest speed allowed in reverse.
        if (this.owner.speed <= this.tileMap[this.action][0]) {
            this.owner.speed = this.tileMap[this.action][0];
        }
        this.stateBytes[11] = -1;
    }

    public static int quantizeAngle(int angle) {
        // Maps an angle in whole units to one of 16 directions.
        int base_val = angle / 16;
        int base_val2 = (angle + 8) / 16;
        // The min always picks 16 - (angle + 8) / 16, so directions run opposite to the angle and
        // are rounded to the nearest 16th. Angle 0 gives 0, 8 gives 15, 40 gives 13, and 250 wraps
        // back to 0.
        return Math.min(16 - base_val, 16 - base_val2) & 0xf;
    }

    public static int snapAngle(int sector) {
        // Inverse of quantizeAngle: the angle in whole units for one of 16 directions.
        int unit_start_fp, unit_index;
        int unit_sf_diff, unit_if_diff;
        // Minus binds before the mask, so this is -((16 * sector & 0xff) << 8). For sector 3 it
        // gives -12288, which rounds to -48, and & 0xff makes 208; quantizeAngle(208) is 3 again.
        unit_start_fp = -((16*sector-256 & 0xff)<<8);
        unit_index = ((unit_start_fp)+(1<<(8-1)))>>8;
        unit_sf_diff = unit_start_fp - (unit_index<<8);
        unit_if_diff = (unit_index+1<<8) - unit_start_fp;
        if (unit_sf_diff > unit_if_diff) {
            unit_index++;
        }
        return unit_index&0xff;
    }

    public void updateMovement4() {
        // Per-frame movement: falling, turning, speed, heading and sideways drift.
        int delta_x, delta_y;
        int speed_scale;
        int tile_x;

        if (!this.frozen && !this.inAir && this.action != 11 && this.action != 13 && this.owner.depth > 13) {
            // Falling: sink until the ground below is low enough
            this.owner.posY += 16800 * Util.frameTime + (1<<(8-1)) >> 8;
            this.owner.depth = Game.tileHeight(Game.tileAt(0, this.owner.posX + (1<<(8-1)) >> 8,
                    this.owner.posY + (1<<(8-1)) >> 8)) & ~0xe0;
            Game.updateAt(this.owner.posX + (1<<(8-1)) >> 8, this.owner.posY + (1<<(8-1)) >> 8, 0, 0);
            if (this.owner.depth < 30) {
                finishFall(this.owner, true);
            }
            return;
        }

        speed_scale = 0;

        // Saves the position from before this frame's move. spawnSkidMarks draws from here, and a
        // value of -1 in either field means there is no start point, so no line is drawn.
        this.owner.lastSnapX = this.owner.posX;
        this.owner.hoverIndex = this.owner.posY;

        // A nonzero idleCounter is a quarter turn planned by prepareTurnLeft/Right (-1 or 1). It
        // stops once the direction reaches maxRoundTime.
        if (this.idleCounter != 0) {
            if ((this.owner.flags & 0x00400000) == 0x00400000 && this.lastDir == this.maxRoundTime) {
                this.idleCounter = 0;
                return;
            }
            if (this.owner.direction == this.maxRoundTime) {
                this.idleCounter = 0;
                return;
            }
            this.handleDrag(this.idleCounter);
        }

        this.owner.updateSpeedLevel();
        this.bestTime = this.getMaxThrottle()*this.bestCombo;
        // Reverse gear flips the turn and quadruples it.
        if (this.stateBytes[11] == -1) {
            this.bestTime = this.bestTime*-4;
        }

        int neff = (this.bestTime *Util.frameTime)/Game.speedScale;

        if (this.turnLockTime>0){
            this.turnLockTime =this.turnLockTime-Util.frameTime;
            neff = 0;
        }
        delta_y = (this.owner.speed *Util.sin(((neff/2)+(1<<(8-1))>>8))+(1<<(8-1)))
                >>8;


        int dead_zone = this.tileMap[this.action][2]/2;
        if (this.leader != this.owner || this.action != 13 || !this.isSpecialC()) {
            // Above the dead zone, speed is recomputed but never drops below dead_zone + 1, and
            // the gear falls when speed reaches its floor. At or below it, turning is halved. The
            // leader in action 13 with specialC skips both.
            if (this.owner.speed > dead_zone) {
                if (delta_y > (dead_zone + 1)) {
                    this.owner.speed = delta_y;
                } else {
                    this.owner.speed = dead_zone + 1;
                }
                if (this.stateBytes[11] >= 0 && this.owner.speed <=
                        this.tileMap[this.action][this.stateBytes[11]]) {
                    this.owner.speed = this.tileMap[this.action][this.stateBytes[11]];
                    this.stateBytes[11]--;
                }
            } else {
                this.bestTime = this.bestTime / 2;
                neff = (this.bestTime*Util.frameTime)/Game.speedScale;
            }
        }

        if (this.steerMode != 1) {
            this.owner.angle += neff;
            this.owner.angle = this.owner.angle & ((256<<8)-1);
        }

        // The direction stays frozen only while attacking with a turn lock active.
        if (!this.isAttacking() || this.turnLockTime < 1) {
            this.owner.direction = (byte)((this.quantizeAngle((this.owner.angle +
                    (1<<(8-1)))>>8))&15);
        }

        this.bestTime = 0;
        tile_x       = this.owner.speed;
        speed_scale      = this.owner.direction;
        // When airborne at zero speed, idleTicks2 keeps the unit coasting and shrinks by 20 each
        // frame.
        if (tile_x == 0 && this.isAirborne() && this.idleTicks2 > 0) {
            tile_x = this.idleTicks2;
            this.idleTicks2 -= 20;
        }
        setWheelScales(-1, -1, -1);

        // With bestCombo 0 the heading snaps to the nearest of the 16 directions, kept in 8.8.
        if (bestCombo == 0 && !owner.isDying) {
            owner.angle = snapAngle(quantizeAngle(owner.angle + (1 << 8 - 1) >> 8)) << 8;
        }

        // Turn between the heading and the direction of travel, wrapped to the short way round
        neff = this.owner.angle - this.travelAngle;
        if (Math.abs(neff) >= (128<<8)) {
            neff = (Math.abs(neff)-(256<<8))*(
                    (neff > 0 ? 1 : (neff == 0 ? 0 : -1)));
        }
        if (this.stateBytes[11]==-1) {
            neff = -neff;
        }
        if (this.turnDelta != 0 && (
                (neff > 0 ? 1 : (neff == 0 ? 0 : -1)) != (this.turnDelta > 0 ? 1 : (this.turnDelta == 0 ? 0 : -1)
                ))) {
        }

        speed_scale = this.action*3;
        this.turnDelta = neff;
        delta_y = ((tile_x * this.angleTable[speed_scale+0]) + (1<<(8-1)))>>8;
        // Zero sideways grip makes the travel angle jump to the heading, which also avoids
        // dividing by zero.
        if (delta_y == 0) {
            delta_x = 0;
            neff = 0;
            this.travelAngle = this.owner.angle;
        } else {
            delta_x = (Util.frameTime*(neff<<8))/delta_y;
        }
        this.turnRate = delta_x;
        this.travelAngle += delta_x;
        this.travelAngle = this.travelAngle&((256<<8)-1);

        int angle = this.owner.angle;
        this.owner.pathStep = tile_x*Util.sin((angle+(1<<(8-1)))>>8)/Game.speedScale;
        this.owner.velocityY = tile_x*Util.sin(Util.quarterTurn-((angle+(1<<(8-1)))>>8))/Game.speedScale;
        int travel = this.travelAngle;
        // angleTable[action * 3 + 1] is a divisor here and must be nonzero.
        int drift_x = Util.sin((travel+(1<<(8-1)))>>8)*((tile_x*Math.abs(neff)/2+(1<<(8-1)))>>8)
                /this.angleTable[speed_scale+1]+(1<<(8-1))>>8;
        int drift_y = Util.sin(Util.quarterTurn-((travel+(1<<(8-1)))>>8))*((tile_x*Math.abs(neff)/2+(1<<(8-1)))>>8)
                /this.angleTable[speed_scale+1]+(1<<(8-1))>>8;
        this.driftX = drift_x;
        this.driftY = drift_y;
        this.owner.pathStep = drift_x + this.owner.pathStep;
        this.owner.velocityY = drift_y + this.owner.velocityY;

        this.tickPlayerCooldown();
        this.clearModel(this);
        this.updateTerrain();
        this.updatePath();
        this.refreshState();

        this.updatePlayerMovement();
        this.spawnSkidMarks();
        this.tickControlTimer();

        Unit.BASE_VELOCITY_X24 = this.owner.angle;
        Unit.oldting = this.owner.angle;
    }

    public void spawnSkidMarks() {
        // Leaves skid lines behind the wheels while the unit slides or turns hard.
        if (!this.isAirborne() && this.action != 11 && this.action != 13) {
            int scale_value = this.owner.sprite.sequenceIndex&0xf;
            int roll_ang = this.owner.angle+((this.bestCombo > 0 ? 1 : (this.bestCombo == 0 ? 0 : -1))*(32<<8));
            // Unit.oldting still holds the previous frame's heading here, because it is refreshed
            // only after this method's lines are laid and again at the end of updateMovement4.
            // That lets each skid line join last frame's wheel spot to this frame's.
            int roll_ang2 = Unit.oldting+((this.bestCombo > 0 ? 1 : (this.bestCombo == 0 ? 0 : -1))*(32<<8));
            int slide_factor = (((this.owner.velocityY+(1<<(8-1)))>>8)*Util.sin(((roll_ang+(1<<(8-1)))>>8))-((this.owner.pathStep+(1<<(8-1)))>>8)*Util.sin(Util.quarterTurn-((roll_ang+(1<<(8-1)))>>8)) + (1<<(8-1))>>8)*Game.speedScale;
            int scale_value2 = 10;
            if (slide_factor != 0) {
                int speed_ratio = Math.abs(this.owner.speed)/Math.abs(slide_factor);
            }
            // A skid starts on a hard turn (over 40 << 8), a driftScore of 400 or more, a ghost
            // timer of 1..1000 with effects on, or actionCount2 2.
            if (this.owner.lastSnapX != -1 && this.owner.hoverIndex != -1
                    && (Math.abs(this.turnDelta) > (40<<8) || this.driftScore >= 400
                    || (!Game.effectsOff&&this.ghostTime > 0&&this.ghostTime <= 1000) || this.actionCount2 == 2)) {
                // active makes event 34 and the stage 373 bonus fire once per skid, not every
                // frame.
                if (!this.active) {
                    if (this.actionCount2 != 2&&this.leader != null) {
                        if (this.leader.speed>80) {
                            Game.triggerEvent(1, 34, false);
                            if (Game.stageId == 373) {
                                Game.bonusScore += 4;
                            }
                        }
                    }
                    this.active = true;
                }
                int acs, acs2, acs3, acs4;
                acs = Util.sin(((roll_ang2+(1<<(8-1)))>>8));
                acs2 = Util.sin(Util.quarterTurn-((roll_ang2+(1<<(8-1)))>>8));
                acs3 = Util.sin(((roll_ang+(1<<(8-1)))>>8));
                acs4 = Util.sin(Util.quarterTurn-((roll_ang+(1<<(8-1)))>>8));
                // Wheel offsets rotated by the previous (1) and current (2) heading, on both sides
                int a1, b1, a2, b2, a3, b3, a4, b4;
                // halfLength runs along the heading and owner.delay across it, both divided by 3.
                // Pairs 3/4 give one side's line, pairs 1/2 the other's.
                a1 = (halfLength*acs-this.owner.delay*acs2)/3+(1<<(8-1));
                b1 = (halfLength*acs2+this.owner.delay*acs)/3+(1<<(8-1));
                a1 = a1>>8; b1 = b1>>8;
                a2 = (halfLength*acs3-this.owner.delay*acs4)/3+(1<<(8-1));
                b2 = (halfLength*acs4+this.owner.delay*acs3)/3+(1<<(8-1));
                a2 = a2>>8; b2 = b2>>8;
                a3 = (halfLength*acs+this.owner.delay*acs2)/3+(1<<(8-1));
                b3 = (-this.owner.delay*acs+halfLength*acs2)/3+(1<<(8-1));
                a3 = a3>>8; b3 = b3>>8;
                a4 = (halfLength*acs3+this.owner.delay*acs4)/3+(1<<(8-1));
                b4 = (-this.owner.delay*acs3+halfLength*acs4)/3+(1<<(8-1));
                a4 = a4>>8; b4 = b4>>8;
                int snapX = this.owner.lastSnapX;
                int snapY = this.owner.hoverIndex;
                int posX = this.owner.posX;
                int posY = this.owner.posY;
                int hac = this.cooldownLeft;
                if (!Game.effectsOff&&this.ghostTime > 0) {
                    hac = 14423552+4;
                    this.ghostTime -= Util.frameTime;
                }
                if (this.driftScore >= 400||this.hasTarget) {
                    Game.markX = ((snapX-a3+(1<<(8-1)))>>8)-(Camera.cellState[0][13]);
                    Game.markY = ((snapY-b3+(1<<(8-1)))>>8)-(Camera.offsetY(0));
                }
                int allowed = 3;
                int tx1, ty1, tx3, ty3;
                tx1 = snapX-a3;
                ty1 = snapY-b3;
                tx3 = posX-a4;
                ty3 = posY-b4;
                // A line is drawn only when both ends are on tiles no higher than the unit's
                // depth.
                if ((Game.tileHeight(Game.tileAt(0, (tx1+(1<<(8-1)))>>8, (ty1+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth
                        && (Game.tileHeight(Game.tileAt(0, (tx3+(1<<(8-1)))>>8, (ty3+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth) {
                    Game.addSkidLine(tx1, ty1, tx3, ty3, allowed, hac);
                }
                tx1 = snapX-a1;
                ty1 = snapY-b1;
                tx3 = posX-a2;
                ty3 = posY-b2;
                if ((Game.tileHeight(Game.tileAt(0, (tx1+(1<<(8-1)))>>8, (ty1+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth
                        && (Game.tileHeight(Game.tileAt(0, (tx3+(1<<(8-1)))>>8, (ty3+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth) {
                    Game.addSkidLine(tx1, ty1, tx3, ty3, allowed, hac);
                }
            } else {
                this.active = false;
            }
            // Above 1000 the ghost timer counts down here. At or below 1000 it counts down only at
            // 691, which that range always reaches unless effects are off.
            if (this.ghostTime > 0&&this.ghostTime > 1000) {
                this.ghostTime -= Util.frameTime;
            }
            this.lastPosX = this.owner.posX;
            this.lastPosY = this.owner.posY;
            Unit.BASE_VELOCITY_X24 = this.owner.angle;
            Unit.oldting = this.owner.angle;
            return;
        }
    }


    public static void controlMode(int duration, int mode, int mask) {
        // Mode 1 locks every control, 2 locks all but the given bits and bits 4/8, 3 locks the given bits
        switch (mode) {
            case 1: {
                controlMask = 0xff;
                break;
            }
            case 2: {
                // Bits 1, 2, 4 and 8 lock brake, throttle, accelerate and decelerate. Modes other
                // than 1-3 keep the mask but still reset the timer.
                controlMask = ((~(mask|0x04|0x08)) & 0xff);
                break;
            }
            case 3: {
                controlMask = mask;
                break;
            }
        }
        controlTimer = ((duration));
    }

    public static void tickControlTimer() {
        if (controlTimer > 0) {
            controlTimer -= Util.frameTime;
            // Expiry clears every lock at once. With a duration of 0 the timer never runs, so the
            // lock stays until the next call.
            if (controlTimer <= 0) {
                controlMask = 0;
            }
        }

    }

    public void prepareTurnLeft() {
        int desired = quantizeAngle((this.owner.angle +
                (1<<(8-1)))>>8);
        int preceding = (desired/4)*4;
        int following = preceding+4;

        // From a diagonal (2, 6, 10 or 14) the target is the next cardinal two steps on, and
        // baseDir keeps its old value.
        if (desired == 2 || desired == 6 || desired == 10 || desired == 14) {
            this.maxRoundTime = (desired+2)&15;
            this.idleCounter = -1;
            return;
        }

        // Otherwise it rounds to the nearest cardinal, with ties going to the lower one, and aims
        // a quarter turn past it. Direction 5 rounds to 4 and aims at 8; 7 rounds to 8 and aims at
        // 12.
        int planned = (desired - preceding > following - desired)?
                following : preceding;
        this.baseDir = planned&15;
        this.maxRoundTime = (planned+4)&15;
        this.idleCounter = -1;
    }

    public void prepareTurnRight() {
        int desired = quantizeAngle((this.owner.angle +
                (1<<(8-1)))>>8);
        int preceding = (desired/4)*4;
        int following = preceding+4;

        // The mirror of prepareTurnLeft: 2 steps back from a diagonal, otherwise 4 back from the
        // nearest cardinal.
        if (desired == 2 || desired == 6 || desired == 10 || desired == 14) {
            this.maxRoundTime = (desired-2)&15;
            this.idleCounter = 1;
            return;
        }

        int planned = (desired - preceding > following - desired)?
                following : preceding;
        this.baseDir = planned&15;
        this.maxRoundTime = (planned-4)&15;
        this.idleCounter = 1;
    }

}
