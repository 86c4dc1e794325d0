class UnitController implements GridMetrics {

    int kills;
    final int capacity;
    int rank;
    int delay;
    final byte[] stateBytes;
    final short[] speedTable;
    public Unit target;
    public Unit target2;
    public Unit hitSource;
    public int justHit;
    public boolean autoRun;
    public int targetX;
    public int targetY;
    public short cellState;
    public int timer;
    public int ammo;
    public int shield;
    public Unit owner;
    public int maxSteps;
    public static int FRAME_DELAY = 20;
    public boolean attacking2;
    static boolean attacking;
    static int clickX;
    static int clickY;
    Unit[] pathNodes;
    /**
     * Slots are filled in the order 0, 2, 1, 3, so indices 0 and 2 are taken before 1 and 3.
     */
    static final byte directionOrder[] = new byte[]{0, 2, 1, 3};
    static int[] tempValues = new int[3];
    static Unit leader = null;
    public static short[][] statTable = new short[15][7];
    int action;
    static byte selectedIndex = -1;
    public boolean specialModeB;
    public boolean specialModeC;
    public byte facing2;
    public int baseDx;
    public int baseDy;
    int idleTicks;
    static int roleCount;
    static SpriteAnimator[] animators = new SpriteAnimator[32];
    boolean frozen;
    int groupId;
    static int interactState;
    Unit chaseTarget;
    static int idleCounter2;
    public static int currentMode;
    public int animDir;
    public int behavior;
    public Unit interactTarget;

    public void update(final boolean b) {
        resetPlayerState();
        this.owner.restoreHistory();
        moveEntity();
        resetPlayerState();
        this.owner.restoreHistory();
        clearModel(this);

        // While the leader's action is 13, the player's update stops after movement and model
        // reset.
        if (leader != null && leader.behavior.action == 13 && this.owner == GameEngine.player) {
            return;
        }

        if (!this.frozen && this.owner == leader) {
            // The four corner points come from attrA pairs, shifted into 8.8 units. The first
            // blocked corner shows the warning and stops the loop. The warning is cleared only
            // once the fourth corner is also free.
            for (int sIndex = 0; sIndex < 4; ++sIndex) {
                if (this.isBlockedAt(this.owner.attrA[sIndex * 2] << 8, this.owner.attrA[sIndex * 2 + 1] << 8)) {
                    GameEngine.warningShown = true;
                    GameEngine.warningText = GameEngine.getText(5761);
                    GameEngine.showMessage(GameEngine.renderers[2], GameEngine.renderers[2].layoutText(GameEngine.warningText, 480, 106, false), -1);
                    GameEngine.messageStart = GameEngine.frameTime;
                    GameEngine.messageDuration = 2500;
                    break;
                } else if (sIndex == 3 && GameEngine.warningShown) {
                    GameEngine.warningShown = false;
                    GameEngine.warningText = "";
                }
            }
        }
        // Another unit of kind 2 or 3 closer than one step length stops the player and marks
        // itself as blocked.
        if ((this.owner != GameEngine.player) && ((this.owner.kind == 2) || (this.owner.kind == 3)) && (distance(this.owner.posX - GameEngine.player.posX, this.owner.posY - GameEngine.player.posY)) < Game.stepLength)
            {
                setPlayerSpeed(0);
                this.owner.blockedByObstacle = true;
            }

        if (this.owner.kind == 2 || this.owner.kind == 3 || this.owner.kind == 4) {
            if (leader != null && leader.behavior.action == 13) {
                return;
            }

            Unit.tryMove(this.owner, true);

            if ((this.owner.kind == 2 || this.owner.kind == 3) && (leader != null && this.owner != leader && this.owner != GameEngine.player)) {
                if (canMoveBetween(leader, this.owner, true)) {
                    Unit.resolveCollision2(leader, this.owner);
                }

                // Drain starts at 30% of maxHp, so maxHp 200 gives 60 or less. It runs only when
                // the clock reading is a multiple of 9 ms, so the rate depends on timing rather
                // than on the call count.
                if (this.owner.ammo <= 30 * this.owner.maxHp / 100 && System.currentTimeMillis() % 9L == 0L) {
                    this.owner.ammo -= 3;

                    // When ammo runs out it is held at 0, and sprite and state slots 12 and 7 are
                    // set to -1 so they are not freed twice.
                    if (this.owner.ammo <= 0) {

                        this.owner.ammo = 0;
                        freeSprite(this.stateBytes[12]);
                        this.stateBytes[12] = -1;
                        this.stateBytes[7] = -1;
                        this.handleState(7, (Unit) null);
                        this.owner.targetX = (this.owner.targetY = 0);
                        this.delay = 0;
                        this.owner.speed = 0;
                    }
                }
            }
        }

        // Units not under direct control, and any unit that is neither player nor leader, are
        // pushed apart from neighbours.
        if (!GameEngine.hasControl(this) || (this.owner != GameEngine.player && this.owner != leader)) {
            Unit.separateFromNeighbours(this.owner);
        }

        if (this.owner.kind == 4 && leader != null && leader.behavior.action != 13 && canMoveBetween(leader, this.owner, false)) {
            Unit.resolveCollision(leader, this.owner);
        }

        if (!this.frozen && this.owner == leader) {
            for (int sIndex = 0; sIndex < 4; ++sIndex) {
                if (this.isBlockedAt(this.owner.attrA[sIndex * 2] << 8, this.owner.attrA[sIndex * 2 + 1] << 8)) {
                    GameEngine.warningShown = true;
                    GameEngine.warningText = GameEngine.getText(5761);
                    GameEngine.showMessage(GameEngine.renderers[2], GameEngine.renderers[2].layoutText(GameEngine.warningText, 480, 106, false), -1);
                    GameEngine.messageStart = GameEngine.frameTime;
                    GameEngine.messageDuration = 2500;
                    break;
                } else if (sIndex == 3 && GameEngine.warningShown) {
                    GameEngine.warningShown = false;
                    GameEngine.warningText = "";
                }
            }
        }

        if (!this.frozen && (!this.isSpecialB() || this.owner != GameEngine.player) && (!this.isSpecialC() || this.owner != GameEngine.player)) {
            // The positions are captured before any rollback so that each retry can restore one
            // axis at a time.
            final int nPosX = this.owner.posX;
            final int nPosY = this.owner.posY;
            // Bit 0x200000 is cleared here and set again only on the paths below that leave the
            // owner blocked, so it reflects this update alone.
            this.owner.flags &= 0xFFDFFFFF;

            // A player with a reachable chase target stops here and records it as the blocker.
            if (this.owner == GameEngine.player && this.chaseTarget != null && canMoveBetween(this.owner, this.chaseTarget, false)) {
                this.owner.flags |= 0x200000;
                this.owner.blocker = this.chaseTarget;
                return;
            }

            if (this.owner.kind == 4 && (this.owner.flags & 0x800) == 0x800 && this.target != null && canMoveBetween(this.owner, this.target, false)) {
                isOnGround(this.owner, true);
                this.owner.flags |= 0x200000;
                this.owner.blocker = this.target;
                return;
            }

            if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                    || isOnGround(this.owner, true) || isPlayerReady()) {
                if (b && this.owner.kind != 2 && this.owner.kind != 3) {
                    /* keep only the vertical move */
                    this.owner.posX = this.owner.damage;
                    this.owner.posY = nPosY;
                    restartModel(this);
                    clearModel(this);
                    if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                            || isOnGround(this.owner, true) || isPlayerReady()) {
                        /* keep only the horizontal move */
                        this.owner.posX = nPosX;
                        this.owner.posY = this.owner.burst;
                        restartModel(this);
                        clearModel(this);
                        if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                                || isOnGround(this.owner, true) || isPlayerReady()) {
                            this.owner.posX = this.owner.damage;
                            this.owner.layer = this.owner.lastLayer;
                            this.owner.flags |= 0x200000;
                        }
                    }
                } else {
                    // Full rollback happens on a layer jump of more than one, or on a tile of type
                    // 64 while action is below 11.
                    if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                            || ((GameEngine.getTileFlags(GameEngine.getCell(0, this.owner.posX + (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8)) & 0xE0)
                            == 64 ? 1 : 0) != 0 && this.action < 11) {
                        this.owner.posX = this.owner.damage;
                        this.owner.posY = this.owner.burst;
                        this.owner.layer = this.owner.lastLayer;
                    }
                    this.owner.flags |= 0x200000;
                    UnitController.idleCounter2 = 0;
                }
            }
        }

        // An interaction target takes over the update. Otherwise behaviour 3 tries to start one.
        if (this.interactTarget != null)
            this.interactTarget.behavior.updateTargets(this.owner);
        else if (this.behavior == 3)
            tryInteract();
    }

    public void turn(final int direction, final boolean b, final int n) {
        if (!b && this.owner.speed == 0) {
            return;
        }

        this.owner.direction += direction;

        // The low two bits of n choose 4, 8 or 16 directions. With 0, direction is changed but
        // neither wrapped nor turned into an angle.
        switch (n & 0x3) {
            default:
                break;
            case 1:
                this.owner.direction &= 3;
                // Shift binds looser than minus, so this is (256 - direction*64) << 8. For
                // example, direction 2 in the 8-way case gives (256 - 64) << 8 = 49152.
                this.owner.angle = 256 - this.owner.direction * 64 << 8;
                break;
            case 2:
                this.owner.direction &= 7;
                this.owner.angle = 256 - this.owner.direction * 32 << 8;
                break;
            case 3:
                this.owner.direction &= 0xF;
                this.owner.angle = 256 - this.owner.direction * 16 << 8;
                break;
        }

        this.setGoalOffset();

        // The cooldown tick is skipped in 4-way mode.
        if ((n & 0x3) != 0x1) {
            tickPlayerCooldown();
        }
    }

    public void turnRight(final boolean b, final int n) {
        turn(1, b, n);
    }

    public void turnLeft(final boolean b, final int n) {
        turn(-1, b, n);
    }

    public void updateDirection() {
        final int n = this.baseDx - this.owner.posX;
        final int n2 = this.baseDy - this.owner.posY;
        final int n3 = 1 << 8 - 1;
        final int n4 = this.speedTable[1];

        // The expression is the per-step speed rounded out of 8.8 fixed point, times 10; the
        // *24/24 leaves it unchanged. For example, with speedTable[1] = 512 and timeStep = 64,
        // (32768 + 128) >> 8 = 128, so the threshold is 1280.
        final int n6 = (n4 * GameCanvas.timeStep + n3 >> 8) * 24 / 24 * 10;

        // When the vertical offset is within the threshold, the facing snaps to 0 or 8 by the sign
        // of the horizontal offset.
        if (n2 <= n6) {
            if (n > 0) {
                this.stateBytes[9] = 0;
            } else {
                this.stateBytes[9] = 8;
            }
        } else if (n <= n6) {
            if (n2 > 0) {
                this.stateBytes[9] = 12;
            } else {
                this.stateBytes[9] = 4;
            }
        } else {
            int octant = 0;

            // n2 > n6 here, so when n6 is not negative the divisor is positive and never zero.
            final int abs = Math.abs((n << 8) / n2);
            int aiDir = 0;
            if (abs < GameCanvas.slopeLow) {
                octant = 3;
            } else if (abs < GameCanvas.slopeHigh) {
                octant = 2;
            } else if (abs < GameCanvas.slopeHigh * 3 / 2) {
                octant = 1;
            }

            if (n > 0) {
                if (n2 > 0) {
                    octant = 16 - octant;
                }
            } else if (n2 > 0) {
                octant = 8 + octant;
            } else {
                octant = 8 - octant;
            }
            // Octant 16 wraps to 0.
            this.stateBytes[9] = (byte)(octant & 0xF);
            this.stateBytes[0] = (octant - this.owner.direction > 0) ? (byte)1 : ((octant - this.owner.direction != 0) ? ((byte)(-1)) : ((byte)0));
            // When going round through the 0/16 wrap is shorter, the turn sign is flipped. For
            // example, with octant 1 and direction 15 the first guess is -1, but |-14| > |2|, so
            // the unit turns +1.
            if (Math.abs(octant - this.owner.direction) > Math.abs(octant + 16 - this.owner.direction)) {
                final byte[] array = this.stateBytes;
                final int n7 = 0;
                array[n7] = (byte)(-array[n7]);
            }
        }
    }

    public void syncTarget() {
        if (this.target == null) {
            return;
        }
        this.baseDx = this.target.getPosX();
        this.baseDy = this.target.getPosY();
    }

    public void applyDamage(final int n) {
        if (this.owner.speed <= 0) {
            return;
        }

        // Speed loss is capped at 700 per call, and speed is clamped at 0.
        this.owner.speed -= (n > 700) ? 700 : n;

        if (this.owner.speed <= 0) {
            this.owner.speed = 0;

            if (this.owner.kind == 3 || this.owner.kind == 2) {
                tickPlayerCooldown();
            } else if ((GameCanvas.frameCounter & 1) == 0x0) {
                applyEffect(this, 0, this.owner.direction, -1);
            } else {
                applyEffect(this, 0, this.owner.direction, -1);
            }
        }

        if (!this.owner.isDying && this.owner.kind != 4) {
            this.setGoalOffset();
        }
    }

    public void regenerate(final int flags) {
        if ((this.owner.flags & 0x18) != 0x0) {
            return;
        }
        final int speed = this.owner.speed;

        if (stateBytes[3] == 3) {
            speedTable[1] = (short) GameEngine.maxSpeed;
        }

        if (this.owner.kind == 1) {
            // A kind-1 unit stays exactly at speedThreshold until idleTicks reaches 1200.
            if (this.owner.speed == GameEngine.speedThreshold && this.idleTicks < 1200) {
                return;
            }

            // Each gain is capped at speedTable[0], and the result is capped at speedTable[1].
            this.owner.speed += (flags > this.speedTable[0]) ? this.speedTable[0] : flags;

            // Crossing the threshold snaps speed to it and restarts the idle count.
            if (speed < GameEngine.speedThreshold && this.owner.speed >= GameEngine.speedThreshold) {
                this.owner.speed = GameEngine.speedThreshold;
                this.idleTicks = 0;
            } else if (this.owner.speed > this.speedTable[1]) {
                this.owner.speed = this.speedTable[1];
            }
        } else {
            this.owner.speed += (flags > this.speedTable[0]) ? this.speedTable[0] : flags;
            if (this.owner.speed > this.speedTable[1]) {
                this.owner.speed = this.speedTable[1];
            }
        }

        // When speed is unchanged, no effect or goal update happens.
        if (this.owner.speed == speed) {
            return;
        }

        if ((this.owner.flags & 0x18) != 0) {
            this.owner.flags &= 0xFFFFFFE7;
            if (this.owner.kind == 4 || this.owner.kind == 1) {
                applyEffect(this, 0, this.owner.direction, this.animDir);
            } else {
                tickPlayerCooldown();
            }
        } else if (speed == 0 && this.owner.speed > 0) {
            if (this.owner.kind == 4 || this.owner.kind == 1) {
                applyEffect(this, 39, this.owner.direction, -1);
            } else {
                tickPlayerCooldown();
            }
        }

        if (!this.owner.isDying && this.owner.kind != 4) {
            this.setGoalOffset();
        }
    }

    public void setFacing(final int n) {
        if (this.owner.direction == n) {
            return;
        }

        this.owner.direction = (byte) n;
        // This always uses the 16-direction angle formula, whatever mode turn last used.
        this.owner.angle = 256 - this.owner.direction * 16 << 8;

        if (this.owner.speed > 0) {
            this.setGoalOffset();
        }
        tickPlayerCooldown();
    }

    public boolean isPastBoundary(final int n, final int n2) {
        // Masking with ~3 groups the 16 directions into quadrants 0, 4, 8 and 12. Only the axis of
        // that quadrant is compared: +X, -Y, -X or +Y.
        switch (this.owner.direction & 0xFFFFFFFC) {
            case 0:
                if (this.owner.posX > n) {
                    return true;
                }
                break;
            case 4:
                if (this.owner.posY < n2) {
                    return true;
                }
                break;
            case 8:
                if (this.owner.posX < n) {
                    return true;
                }
                break;
            case 12:
                if (this.owner.posY > n2) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void reset(final int[] array) {
        attacking = false;
        clickY = -1;
        clickX = -1;
        roleCount = 0;

        GameEngine.actionPending = false;
        GameEngine.viewDirty = true;
        owner.maxHp = getSpeedCap();
        placeSprite(GameEngine.renderers[this.owner.spriteIndex], this.owner.posX, this.owner.posY);
        resetView();

        this.autoRun = false;
        // The shift to 8.8 fixed point must come after placeSprite, which still gets the unshifted
        // values. Each call shifts again, so calling reset twice multiplies the position by 256
        // twice.
        this.owner.posX = this.owner.posX << 8;
        this.owner.posY = this.owner.posY << 8;

        this.owner.frameCount = 1;
        this.attacking2 = false;
        currentMode = 0;
        this.setMode(0);
        stateBytes[0] = 0;

        GameEngine.layoutDirty = true;
        this.owner.baseFrame = 0;
        this.owner.targetIndex = -1;

        this.speedTable[1] = (short) GameEngine.maxSpeed;
        this.owner.hitLeft = 0;
        this.owner.cooldown2 = 0;
        this.owner.attrB = 0;
        this.owner.attrC = 0;
        this.pathNodes = new Unit[4];
    }

    public void clearSlots() {
        for (byte b = 0; b < 4; ++b) {
            this.pathNodes[b] = null;
        }
    }

    /**
     * A unit already held is cleared from its slot, and the first other empty slot in
     * directionOrder receives it. It stays unassigned only when no other slot is free.
     */
    public void toggleSlot(final Unit unit) {
        boolean found = false;

        for (byte b = 0; b < 4; ++b) {
            if (this.pathNodes[UnitController.directionOrder[b]] == unit) {
                this.pathNodes[UnitController.directionOrder[b]] = null;
            } else if (this.pathNodes[UnitController.directionOrder[b]] == null && !found) {
                this.pathNodes[UnitController.directionOrder[b]] = unit;
                unit.behavior.facing2 = UnitController.directionOrder[b];
                found = true;
            }
        }

        if (found) {
            unit.behavior.updateSlotPosition();
        }
    }

    public void assignSlot(final Unit unit) {
        // facing2 == -1 marks an unassigned unit. Nothing is assigned when all four slots are
        // held.
        if (unit.behavior.facing2 != -1) {
            return;
        }

        for (byte b = 0; b < 4; ++b) {
            if (this.pathNodes[UnitController.directionOrder[b]] == null) {
                this.pathNodes[UnitController.directionOrder[b]] = unit;
                unit.behavior.facing2 = UnitController.directionOrder[b];
                return;
            }
        }
    }

    public int countSlots() {
        int magnetCount = 0;

        // This is the only slot method that accepts a null pathNodes, which exists only after
        // reset.
        if (this.pathNodes == null) {
            return magnetCount;
        }

        for (int i = 0; i < 4; ++i) {
            if (this.pathNodes[i] != null) {
                ++magnetCount;
            }
        }

        return magnetCount;
    }

    public boolean releaseSlot(final Unit unit) {
        for (byte b = 0; b < 4; ++b) {
            // Only the first match is cleared, and the unit's facing2 is left as it was.
            if (this.pathNodes[b] == unit) {
                this.pathNodes[b] = null;
                return true;
            }
        }

        return false;
    }

    public boolean canReachTarget(final Unit unit) {
        if (this.frozen) {
            return false;
        }

        final EventSequence animInfo = this.owner.sprite.sequence;
        if (animInfo == null) {
            return false;
        }

        final short n = animInfo.animOffsets[this.owner.sprite.sequenceIndex];
        final int n2 = animInfo.getModuleFlags(this.owner.sprite.sequenceIndex, 0) & 0xFF;
        final int spriteIndex = this.owner.spriteIndex;
        final int n3 = n2;
        final EventSequence seq = animInfo;

        GameEngine.markerCount = seq.countMarkers(n3, -1);
        int[] array = (GameEngine.markerCount <= 0) ? null : seq.getMarkerCoords(n3, GameEngine.markerBuffer, 0, -1);
        final int bo = GameEngine.markerCount;

        // At least six markers are needed because markers 2 to 5 (array indices 4 to 11) are read
        // below.
        if (bo < 6) {
            return false;
        }

        for (int i = 0; i < bo; ++i) {
            // Marker offsets are scaled by 10/9 with integer division. For example, 18 becomes 20.
            array[i * 2 + 0] = array[i * 2 + 0] * 10 / 9;
            array[i * 2 + 1] = array[i * 2 + 1] * 10 / 9;
        }

        // Frame flag bit 0 mirrors the markers on X and bit 1 mirrors them on Y.
        if ((animInfo.aFrameFlags[n] & 0x1) == 0x1) {
            for (int i = 0; i < bo; ++i) {
                array[i * 2 + 0] = -array[i * 2 + 0];
            }
        }

        if ((animInfo.aFrameFlags[n] & 0x2) == 0x2) {
            for (int i = 0; i < bo; ++i) {
                array[i * 2 + 1] = -array[i * 2 + 1];
            }
        }

        /* each marker point must lie higher than the unit, on a tile of type 32 or 224 */
        final int cellFlags = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[4],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[5]));
        // The mask keeps every bit except the type bits 0xE0. This height must be more than one
        // above the target's layer.
        final int n6 = (cellFlags & 0xFFFFFF1F);
        if (n6 <= unit.layer + 1) {
            return false;
        }
        final int n7 = (cellFlags & 0xE0);
        if ((n7 != 224) && (n7 != 32)) {
            return false;
        }
        final int cellFlags2 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[6],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[7]));
        final int n11 = (cellFlags2 & 0xFFFFFF1F);
        if (n11 <= unit.layer + 1) {
            return false;
        }
        final int n12 = (cellFlags2 & 0xE0);
        if ((n12 != 224) && (n12 != 32)) {
            return false;
        }
        final int cellFlags3 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[8],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[9]));
        final int n14 = (cellFlags3 & 0xFFFFFF1F);
        if (n14 <= unit.layer + 1) {
            return false;
        }
        final int n15 = (cellFlags3 & 0xE0);
        if ((n15 != 224) && (n15 != 32)) {
            return false;
        }
        final int cellFlags4 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[10],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[11]));
        final int n17 = (cellFlags4 & 0xFFFFFF1F);
        if (n17 <= unit.layer + 1) {
            return false;
        }
        final int n18 = (cellFlags4 & 0xE0);
        if ((n18 != 224) && (n18 != 32)) {
            return false;
        }

        /* cells are on a mixed height: check the halfway points as well */
        if (n6 != n11 || n6 != n14 || n6 != n17) {
            final int halfFlags = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[4] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[5] >> 1)));
            if ((halfFlags & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n19 = (halfFlags & 0xE0);
            if ((n19 != 224) && (n19 != 32)) {
                return false;
            }
            final int halfFlags2 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[6] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[7] >> 1)));
            if ((halfFlags2 & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n20 = (halfFlags2 & 0xE0);
            if ((n20 != 224) && (n20 != 32)) {
                return false;
            }
            final int halfFlags3 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[8] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[9] >> 1)));
            if ((halfFlags3 & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n21 = (halfFlags3 & 0xE0);
            if ((n21 != 224) && (n21 != 32)) {
                return false;
            }
            final int halfFlags4 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[10] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[11] >> 1)));
            if ((halfFlags4 & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n22 = (halfFlags4 & 0xE0);
            if ((n22 != 224) && (n22 != 32)) {
                return false;
            }
        }

        /* the cell under the unit itself */
        final int centerFlags = GameEngine.getTileFlags(GameEngine.getCell(0, this.owner.posX +
                (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8));
        if ((centerFlags & 0xFFFFFF1F) <= unit.layer + 1) {
            return false;
        }
        final int n23 = (centerFlags & 0xE0);
        if ((n23 != 224) && (n23 != 32)) {
            return false;
        }

        return true;
    }

    /* b selects a triangle pointing up, else it points down */
    public static void drawMarker(final int x, final int y, final int size, final int fillColor, final int lineColor, final boolean b) {
        // The 8.8 world position is rounded to pixels and then the view offset is subtracted.
        final int screenX = (x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        // Adding frameCounter & 3 makes the marker bob by 0 to 3 pixels.
        final int screenY = (y + (1 << 8 - 1) >> 8) - SpriteAnimator.getViewOffset(0) + (GameCanvas.frameCounter & 0x3);

        if (b) {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.fillTriangle(GameCanvas.graphics, screenX - size, screenY, screenX + size,
                    screenY, screenX, screenY - size);
            GameCanvas.graphics.setColor(lineColor);
            Unit.drawTriangleOutline(screenX - size, screenY, screenX + size, screenY, screenX, screenY - size);
        } else {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.fillTriangle(GameCanvas.graphics, screenX - size, screenY, screenX + size, screenY,
                    screenX, screenY + size);
            GameCanvas.graphics.setColor(lineColor);
            Unit.drawTriangleOutline(screenX - size, screenY, screenX + size, screenY, screenX, screenY + size);
        }
    }

}
