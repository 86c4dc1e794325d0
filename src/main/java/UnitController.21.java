class UnitController implements GridMetrics {
    int phase;
    final int instanceId;
    int stage;
    final byte[] stateBytes;
    final short[] speedTable;
    public Unit target;
    public int level;
    public int rank;
    public short facing;
    public int kills;
    public int weight;
    public Unit owner;
    public int slot;
    static boolean sharedFlag;
    static boolean sharedMarked;
    static boolean sharedLocked;
    boolean paused;
    boolean notifyOnEnd;
    boolean alerted;
    int actionLock;
    public int priority;
    public int actionCount;
    public int idleTicks3;
    public boolean drifting;
    int bonus;
    public byte mode;
    int offset;
    public int targetX;
    public int targetY;
    int idleTicks;
    static int[] sharedValues;
    boolean isFrozen;
    public boolean boosting;
    /**
     * baseOffset and extraOffset come from GridMetrics, so they are static constants. Java
     * resolves them by type, and reading them through a null reference cannot throw.
     */
    static final int combinedOffset = ((UnitController) null).baseOffset + ((UnitController) null).extraOffset;
    static int selectedIndex = -1;
    static int selectedCount = 0;
    static int sharedCounter;
    static int sharedTotal = 0;
    static int focusIndex = -1;
    static int hoverIndex = -1;
    static int sharedTicks = 0;
    static int sharedState;
    static int[] tileBuffer = new int[9216];
    short variant;
    boolean isActive2;
    int cameraOffset;
    int pauseTicks;
    int followState;
    int drawState;
    int bufferX;
    static int clipLeft;
    static int animPhaseA;
    static int animPhaseB;
    static int clipBottom;
    static int linePosition;
    static int animPhaseC;
    static int animFrame2;
    boolean isDying;
    public int ambushTicks;
    static byte[] sharedBytes;

    /**
     * Steers the owner toward targetX/targetY. update(false) is used as a probe: every trial move
     * restores posX, posY and layer, so only direction and velocities change here.
     */
    void updateHeading() {
        this.isDying = false;
        int oldX = this.owner.posX;
        int oldY = this.owner.posY;
        int oldLayer = this.owner.layer;
        byte oldDir = this.owner.direction;
        if (this.mode == 4) {
        }
        // Flag 2097152 marks the owner as blocked. The alerted flag from a failed earlier call
        // also forces another round of turning.
        if (this.alerted || (this.owner.flags & 2097152) == 2097152) {
            if ((this.owner.flags & 2097152) == 2097152) {
                // actionLock is the turn step, normally +1 or -1. Masking with 3 keeps the
                // direction in 0..3 even after going below zero; for example -1 & 3 = 3.
                this.owner.direction += this.actionLock;
                this.owner.direction = (byte) (this.owner.direction & 3);
                this.isDying = true;
                updateVelocityFromTile();
                clearModel(this);
                update(false);
                this.owner.posX = oldX;
                this.owner.posY = oldY;
                this.owner.layer = oldLayer;
            }
            this.alerted = false;
            // keep turning while the blocked flag stays set
            for (int i = 0; i < 4 && (this.owner.flags & 2097152) == 2097152; i++) {
                this.alerted = true;
                this.owner.direction -= this.actionLock;
                this.owner.direction = (byte) (this.owner.direction & 3);
                this.isDying = true;
                updateVelocityFromTile();
                clearModel(this);
                update(false);
                this.owner.posX = oldX;
                this.owner.posY = oldY;
                this.owner.layer = oldLayer;
            }
            if (this.alerted) {
                return;
            }
        }
        int olt = this.owner.direction;
        int rotateAngle = this.owner.angle;
        int oldPathStep = this.owner.pathStep;
        int oldVelocityY = this.owner.velocityY;
        Unit unit = this.owner;
        Unit unit2 = this.owner;
        // The result of angleBetween is divided by 256 with rounding to nearest; for example 4736
        // becomes (4736 + 128) >> 8 = 19.
        unit.angle = (Unit.angleBetween(this.targetX - this.owner.posX, this.targetY - this.owner.posY) + (1 << (8 - 1))) >> 8;
        // pathStep is the x component from the sine. velocityY below uses sine(quarterTurn -
        // angle), which gives the other component. speed / speedUnit is an integer division done
        // before the multiply.
        this.owner.pathStep = GameCanvas.sine(this.owner.angle) * (this.owner.speed / GameEngine.speedUnit);
        Unit unit3 = this.owner;
        int newAngle = this.owner.angle;
        unit3.velocityY = GameCanvas.sine(GameCanvas.quarterTurn - newAngle) * (this.owner.speed / GameEngine.speedUnit);
        if (this.mode == 4) {
        }
        // Direction follows the dominant axis: 0 is +x, 2 is -x, 3 is +y and 1 is -y. isTargetNear
        // uses the same mapping.
        if (Math.abs(this.owner.pathStep) > Math.abs(this.owner.velocityY)) {
            if (this.owner.pathStep > 0) {
                this.owner.direction = (byte) 0;
            } else {
                this.owner.direction = (byte) 2;
            }
        } else if (this.owner.velocityY > 0) {
            this.owner.direction = (byte) 3;
        } else {
            this.owner.direction = (byte) 1;
        }
        // If neither the owner nor the player moved since the last frame while the owner has
        // speed, the owner is stalled. It rotates a quarter turn to get free.
        if (this.owner.posX == this.owner.lastPosX && this.owner.posY == this.owner.lastPosY && this.owner.speed != 0 && GameEngine.player.posX == GameEngine.player.lastPosX && GameEngine.player.posY == GameEngine.player.lastPosY) {
            this.owner.direction = (byte) (((byte) (this.owner.direction + 1)) % 4);
        }
        update(false);
        this.owner.posX = oldX;
        this.owner.posY = oldY;
        this.owner.layer = oldLayer;
        // When the aimed move is still blocked, every steering value is put back. alerted is set
        // so the next call goes through the turning loop above.
        if ((this.owner.flags & 2097152) == 2097152) {
            this.owner.angle = rotateAngle;
            this.owner.direction = (byte) olt;
            this.owner.pathStep = oldPathStep;
            this.owner.velocityY = oldVelocityY;
            this.isDying = true;
            this.alerted = true;
            return;
        }
        // Picks a new turn step for the next block. A result of 0 is turned into -1, so the step
        // is never zero.
        this.actionLock = GameCanvas.randomRange(0, 2);
        if (this.actionLock == 0) {
            this.actionLock = -1;
        }
    }

    // 1 when the player is within 60 units of the point 60 units ahead of the owner, else 0
    public int isTargetNear() {
        // dx and dy are not used below. The test works on whole units rounded from the 8-bit fixed
        // point positions.
        int dy = GameEngine.player.posY - this.owner.posY;
        int dx = GameEngine.player.posX - this.owner.posX;
        int x1 = (this.owner.posX + (1 << (8 - 1))) >> 8;
        int y1 = (this.owner.posY + (1 << (8 - 1))) >> 8;
        int aheadX = x1;
        int aheadY = y1;
        int x2 = (GameEngine.player.posX + (1 << (8 - 1))) >> 8;
        int y2 = (GameEngine.player.posY + (1 << (8 - 1))) >> 8;
        int blocked = -1;
        switch (this.owner.direction) {
            case 0:
                aheadX = x1 + 60;
                aheadY = y1;
                break;
            case 1:
                aheadX = x1;
                aheadY = y1 - 60;
                break;
            case 2:
                aheadX = x1 - 60;
                aheadY = y1;
                break;
            case 3:
                aheadX = x1;
                aheadY = y1 + 60;
                break;
        }
        // The cheap bounding-box test rejects most cases before the squared distance is computed.
        if (x2 < aheadX - 60 || x2 > aheadX + 60 || y2 < aheadY - 60 || y2 > aheadY + 60) {
            return 0;
        }
        int dX = Math.abs(aheadX - x2);
        int dY = Math.abs(aheadY - y2);
        // 3600 is 60 squared. For example, owner at (100,50) facing 0 gives the point (160,50); a
        // player at (200,70) gives 40² + 20² = 2000, so the result is 1.
        if (3600 > (dX * dX) + (dY * dY)) {
            blocked = 1;
        } else {
            blocked = 0;
        }
        return blocked;
    }

    public void finishAction() {
        this.owner.targetIndex = -1;
        this.drifting = true;
        this.actionCount = 100;
        // idleTicks3 holds a one-shot follow-up action, with -1 meaning none; otherwise action 9
        // is used. It is cleared at the end so it is never applied twice.
        if (this.idleTicks3 != -1) {
            setAction((byte) this.idleTicks3, GameEngine.player);
        } else {
            setAction(9, GameEngine.player);
        }
        if (GameEngine.activeEventId != -1 && GameEngine.finishEventEnabled) {
            GameEngine.eventCode = 5720;
            GameEngine.fireEvent();
        }
        this.idleTicks3 = -1;
    }

    public void tickApproach(int toX, int toY) {
        if (isTargetNear() == 2) {
            finishAction();
            return;
        }
        // Only half the frame time is added, so the 1500 limit is reached after about 3000 of
        // frame time.
        GameEngine.approachTime += GameCanvas.frameTime >> 1;
        if (GameEngine.approachTime >= 1500) {
            finishAction();
            return;
        }
        GameEngine.alertState = 2;
    }

    public void tickIdle2() {
        if (isTargetNear() == 2) {
            finishAction();
            this.kills = 0;
            return;
        }
        // kills is used here as a countdown in frame-time units. Arriving starts it at 1000; once
        // it runs out while still arrived, the owner switches to action 18 on the script stored in
        // facing.
        if (this.kills > 0) {
            this.kills -= GameCanvas.frameTime;
            if (hasArrived() && this.kills <= 0) {
                this.owner.targetIndex = this.facing;
                setAction(18, GameEngine.player);
            }
        } else if (hasArrived()) {
            this.kills = 1000;
        } else if (this.owner.speed != 0) {
            refreshState();
        }
        dispatchAction();
    }

    void runScriptStep() {
        if (this.owner.targetIndex == -1) {
            return;
        }
        // stateBytes[10] is the script cursor, with -1 meaning not started. It is stored in a
        // byte, so it only holds offsets up to 127.
        if (this.stateBytes[10] == -1) {
            this.stateBytes[10] = 0;
        } else if (this.facing == -1) {
            this.stateBytes[10] = (byte) (this.stateBytes[10] + GameEngine.commandLength(GameEngine.scripts[this.owner.targetIndex][this.stateBytes[10] + 0]));
        } else {
            this.facing = (short) -1;
        }
        executeScriptCommand();
    }

    static final boolean hasScriptEntry(int script, int index) {
        if (script < 0) {
            return false;
        }
        if (GameEngine.scripts.length <= script) {
            return false;
        }
        // A negative script index is rejected above, but index is only checked against the upper
        // bound.
        if (GameEngine.scripts[script].length <= index + 0) {
            return false;
        }
        return true;
    }

    void executeScriptCommand() {
        if (this.owner.targetIndex == -1) {
            return;
        }
        if (this.stateBytes[10] == -1) {
            this.stateBytes[10] = 0;
        }
        // -1 means no movement target. It stays that way when the command sets none, or when its
        // area has no data.
        this.targetX = -1;
        this.targetY = -1;
        // Running past the end stops the owner completely. Event 5721 is raised only when
        // notifyOnEnd is set.
        if (this.stateBytes[10] >= GameEngine.scripts[this.owner.targetIndex].length) {
            Unit unit3 = this.owner;
            Unit unit4 = this.owner;
            this.owner.speed = 0;
            unit4.velocityY = 0;
            unit3.pathStep = 0;
            if (GameEngine.activeEventId != -1 && this.notifyOnEnd) {
                GameEngine.eventCode = 5721;
                GameEngine.fireEvent();
                return;
            }
            return;
        }
        short[] script = GameEngine.scripts[this.owner.targetIndex];
        short s = script[this.stateBytes[10] + 0];
        int c = this.stateBytes[10] + 0;
        short i = this.owner.targetIndex;
        switch (s) {
            case 804:
            case 805:
            case 806:
            case 807:
            case 819:
                short nMarkerCount = GameEngine.markerArea(script[this.stateBytes[10] + 0 + 1]);
                short cMarkerX = GameEngine.markerIndex(script[this.stateBytes[10] + 0 + 1]);
                short s2 = nMarkerCount;
                if (GameEngine.areaData[GameEngine.areaInfo[s2] & 63] != null) {
                    // The target is the centre of the marker rectangle. Width and height are whole
                    // units shifted into fixed point, so a width of 32 adds 16 << 8 = 4096.
                    this.targetX = GameEngine.markerX(s2, cMarkerX) + (GameEngine.markerWidth(s2, cMarkerX) / 2 << 8);
                    this.targetY = GameEngine.markerY(s2, cMarkerX) + (GameEngine.markerHeight(s2, cMarkerX) / 2 << 8);
                    this.stateBytes[1] = (byte) cMarkerX;
                    this.stateBytes[2] = (byte) (GameEngine.areaInfo[s2] & 63);
                    this.isActive2 = true;
                    int cdx = Math.abs(this.targetX - this.owner.posX);
                    int cdy = Math.abs(this.targetY - this.owner.posY);
                    // The camera moves a tenth of the distance per step, at least 1, so it covers
                    // the gap in about ten steps.
                    GameEngine.cameraStepX = 1 > cdx / 10 ? 1 : cdx / 10;
                    GameEngine.cameraStepY = 1 > cdy / 10 ? 1 : cdy / 10;
                    setFacingToward(this.targetX, this.targetY);
                    if (script[this.stateBytes[10] + 0] == 806) {
                        applyEffect(this, 39, this.owner.direction, -1);
                    } else if (script[this.stateBytes[10] + 0] == 804 || script[this.stateBytes[10] + 0] == 805) {
                        applyEffect(this, 25, this.owner.direction, -1);
                    } else if (script[this.stateBytes[10] + 0] == 819) {
                        applyEffect(this, 25, (byte) ((this.owner.direction + 2) & 3), -1);
                    } else {
                        applyEffect(this, 1, this.owner.direction, -1);
                    }
                    break;
                }
                break;
            case 808:
                this.cameraOffset = script[this.stateBytes[10] + 0 + 1];
                // The argument is scaled by 1000 in long arithmetic, then cast back to int. For
                // example 3 becomes 3000, which processCommands counts down by frame time.
                this.cameraOffset = (int) (1000 * ((long) this.cameraOffset));
                this.idleTicks = 0;
                setPlayerSpeed(0);
                break;
            case 811:
                // The lookup falls back from findUnit(2, 4, id) to findUnit(3, -1, id), and
                // finally to the player, so target is never null afterwards.
                this.target = GameEngine.findUnit(2, 4, script[this.stateBytes[10] + 0 + 1]);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(3, -1, script[this.stateBytes[10] + 0 + 1]);
                }
                if (this.target == null) {
                    this.target = GameEngine.player;
                }
                setAction(8, this.target);
                issueOrder(this.target, 27, 1);
                this.actionCount = 100;
                return;
            case 814:
                this.target = GameEngine.findUnit(2, 4, script[this.stateBytes[10] + 0 + 1]);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(3, -1, script[this.stateBytes[10] + 0 + 1]);
                }
                if (this.target == null) {
                    this.target = GameEngine.player;
                }
                setAction(9, this.target);
                resetTimers();
                return;
            case 815:
                short nFade = script[this.stateBytes[10] + 0 + 1];
                short nFade2 = script[this.stateBytes[10] + 0 + 2];
                // A zero second argument is stored as -1 before it is passed on. Commands 821 and
                // 822 do the same.
                if (nFade2 == 0) {
                    nFade2 = -1;
                }
                setPlayerSpeed(0);
                applyEffect(this, nFade, this.owner.direction, nFade2);
                GameEngine.registerEffect(nFade);
                return;
            case 818:
                setAction((byte) script[this.stateBytes[10] + 0 + 1], GameEngine.player);
                this.drifting = true;
                resetTimers();
                return;
            case 820:
                this.target = GameEngine.findUnit(3, 2, script[this.stateBytes[10] + 0 + 1]);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(2, -1, script[this.stateBytes[10] + 0 + 1]);
                }
                // 10000 is the chase time limit that command 820 counts down in processCommands.
                // target may stay null here; processCommands ends the chase in that case.
                this.cameraOffset = 10000;
                return;
            case 821:
                // While an overlay is shown, the command is skipped entirely.
                if (GameEngine.overlay != null) {
                    resetTimers();
                    return;
                }
                short s3 = script[this.stateBytes[10] + 0 + 2];
                if (s3 == 0) {
                    s3 = -1;
                }
                short s4 = script[this.stateBytes[10] + 0 + 1];
                GameEngine.player.controller.effectId = s4;
                applyEffectTo(GameEngine.player, s4, this.owner.direction, s3);
                if (s4 == 190 || s4 == 191) {
                    GameEngine.playSound(1, 33, false);
                    GameEngine.shakeScreen(250);
                }
                if (s3 == -1) {
                    resetTimers();
                    return;
                }
                return;
            case 822:
                int s6 = script[this.stateBytes[10] + 0 + 2];
                if (s6 == 0) {
                    s6 = -1;
                }
                short s7 = script[this.stateBytes[10] + 0 + 1];
                applyEffectTo(GameEngine.findUnit(2, -1, script[this.stateBytes[10] + 0 + 3]), s7, this.owner.direction, s6);
                if (s7 == 190 || s7 == 191) {
                    GameEngine.playSound(1, 33, false);
                    GameEngine.shakeScreen(250);
                }
                resetTimers();
                return;
            case 823:
                this.target = GameEngine.player;
                setAction(8, this.target);
                return;
            default:
                return;
        }
    }

    public void processCommands() {
        // While idleTicks is below 200 and the owner is moving, only refreshState runs and no
        // command logic does.
        if (this.idleTicks < 200 && this.owner.speed != 0) {
            refreshState();
            return;
        }
        this.idleTicks = 0;
        if (this.stateBytes[3] == 7 || this.stateBytes[3] == 8 || this.stateBytes[3] == 36) {
            int speed = rankOfModel(GameEngine.player);
            // The script is dropped when rankOfModel for the player is positive and below 6400 in
            // state 7, or below 10000 in state 8. State 36 drops it always.
            if ((speed > 0 && ((this.stateBytes[3] == 7 && speed < 6400) || (this.stateBytes[3] == 8 && speed < 10000))) || this.stateBytes[3] == 36) {
                this.owner.targetIndex = -1;
                GameEngine.activeScriptOwner = -1;
                return;
            }
        }
        if (this.stateBytes[10] < 0) {
            this.stateBytes[10] = 0;
        }
        if (this.stateBytes[10] < GameEngine.scripts[this.owner.targetIndex].length) {
            short[] script = GameEngine.scripts[this.owner.targetIndex];
            short command = script[this.stateBytes[10] + 0];
            switch (command) {
                case 803:
                    Unit unit = this.owner;
                    // The script argument is divided by 4 to give the direction.
                    unit.direction = (byte) (script[this.stateBytes[10] + 0 + 1] / 4);
                    applyEffect(this, getPower(this), this.owner.direction, -1);
                    resetTimers();
                    return;
                case 804:
                case 805:
                case 806:
                case 807:
                case 819:
                    refreshState();
                    if (command == 806) {
                        applyEffect(this, 39, this.owner.direction, -1);
                        setPlayerSpeed(GameEngine.runSpeed);
                    } else {
                        applyEffect(this, 25, this.owner.direction, -1);
                        setPlayerSpeed((short) GameEngine.walkSpeed);
                    }
                    if (command == 807) {
                        // Flag 268435456 is set only by 807 and cleared on arrival. -268435457 is
                        // its complement. Flag 65536 from 805 is not cleared here.
                        this.owner.flags |= 268435456;
                    }
                    if (command == 805) {
                        this.owner.flags |= 65536;
                    }
                    if (hasArrived()) {
                        this.owner.flags &= -268435457;
                        if (script[this.stateBytes[10] + 0] == 819) {
                            this.owner.direction = (byte) ((this.owner.direction + 2) & 3);
                        }
                        applyEffect(this, 0, (byte) (this.owner.direction % 4), -1);
                        resetTimers();
                    }
                    break;
                case 808:
                    this.cameraOffset -= GameCanvas.frameTime;
                    if (this.cameraOffset <= 0) {
                        resetTimers();
                        return;
                    }
                    break;
                case 809:
                    int repeat = 0;
                    short s = script[this.stateBytes[10] + 0 + 1];
                    // The cursor goes back to -1, then resetTimers runs s times. Because of the
                    // do-while, an argument of 0 or less still runs it once.
                    this.stateBytes[10] = -1;
                    do {
                        resetTimers();
                    } while (++repeat < s);
                    break;
                case 810:
                    if (GameEngine.loopScripts && (this.owner.flags & 2048) != 0) {
                        GameEngine.fireEvent();
                        return;
                    }
                    renderPlayer();
                    resetTimers();
                    return;
                case 811:
                    if (this.target == null || this.target.dead <= 0) {
                        setAction(0, GameEngine.player);
                        resetTimers();
                        return;
                    }
                    dispatchAction();
                    break;
                case 812:
                    handleState(1, GameEngine.findUnit(3, -1, script[this.stateBytes[10] + 0 + 1]));
                    resetTimers();
                    break;
                case 813:
                    resetTimers();
                    break;
                case 814:
                    resetTimers();
                    return;
                case 815:
                    if (this.owner.sprite.isFinished()) {
                        resetTimers();
                    }
                    break;
                case 816:
                    updateMovement2();
                    if (!this.boosting) {
                        resetTimers();
                    }
                    break;
                case 817:
                    updateSprite();
                    if (!this.isFrozen) {
                        resetTimers();
                    }
                    break;
                case 820:
                    if (this.cameraOffset > 0) {
                        this.cameraOffset -= GameCanvas.frameTime;
                    }
                    if (this.cameraOffset <= 0) {
                        this.target = null;
                        this.owner.speed = 0;
                        updateVelocityFromTile();
                        resetTimers();
                        return;
                    }
                    if (this.target == null || this.target.kind == 6) {
                        this.target = null;
                        this.owner.speed = 0;
                        updateVelocityFromTile();
                        resetTimers();
                        return;
                    }
                    tickApproach_moveToTile(this.target.posX, this.target.posY);
                    int dist = mixValues(this.target.posX - this.owner.posX, this.target.posY - this.owner.posY) + (1 << (8 - 1)) >> 8;
                    // && binds tighter than ||. The chase ends when the owner is blocked by the
                    // target itself, or within 72 whole units of it.
                    if ((this.owner.flags & 2097152) == 2097152 && this.owner.blocker == this.target || dist <= 72) {
                        this.target = null;
                        this.owner.speed = 0;
                        updateVelocityFromTile();
                        resetTimers();
                    }
                    break;
                case 821:
                    if (GameEngine.player.sprite.isFinished()) {
                        resetTimers();
                    }
                    break;
                case 823:
                    if (script[this.stateBytes[10] + 0] == 823) {
                        this.target = GameEngine.player;
                    }
                    if (this.target != GameEngine.player) {
                    }
                    if (this.target == null || this.target.dead <= 0) {
                        setAction(0, GameEngine.player);
                        resetTimers();
                        return;
                    }
                    faceTarget(1000);
                    int nNewValue = rankOfModel(this.target);
                    int b = 900;
                    if (script[this.stateBytes[10] + 0] == 823) {
                        b = 10000;
                    }
                    // The limit is b * 576: 5,760,000 for 823 and 518,400 for other commands. A
                    // value of 0 or less counts as out of range.
                    if (nNewValue <= 0 || nNewValue >= b * 24 * 24) {
                        if (script[this.stateBytes[10] + 0] != 823) {
                            if (this.owner.speed <= GameEngine.runSpeed) {
                                regenerate(this.speedTable[0]);
                                applyEffect(this, 25, this.owner.direction, -1);
                            } else {
                                applyEffect(this, 39, this.owner.direction, -1);
                            }
                            this.ambushTicks = 0;
                        }
                    } else if (this.owner.speed >= 0) {
                        applyDamage(this.owner.speed - 0);
                        actOnTurn(script[this.stateBytes[10] + 0] == 823);
                    }
                    updateVelocityFromTile();
                    break;
                default:
                    break;
            }
        } else if (GameEngine.loopScripts) {
            this.owner.targetIndex = (short) (byte) (0 + (this.owner.direction >> 2));
            this.stateBytes[10] = 0;
            GameEngine.restartScript(this.owner, -1);
        } else {
            this.owner.targetIndex = -1;
        }
        // State 18 escalates to an approach in two cases. One is the player standing ahead of the
        // owner. The other is the player within attack range with both bits of mask 24 set and its
        // own state byte 0 not equal to 2.
        if (this.stateBytes[3] == 18 && (isTargetNear() != 0 || (GameEngine.player.controller.stateBytes[0] != 2 && (GameEngine.player.flags & 24) == 24 && rangeTo(GameEngine.player) <= GameEngine.attackRange))) {
            tickApproach(GameEngine.player.posX, GameEngine.player.posY);
        }
        this.idleTicks = 0;
    }

    // Prepares an incremental line walk over a grid with the given row stride
    static void setupLine(int startX, int startY, int endX, int endY, int lineStride) {
        int targetY;
        int targetX;
        int dx = endX - startX;
        int dy = endY - startY;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                animPhaseA = -dx;
                targetX = -1;
            } else {
                animPhaseA = dx;
                targetX = 1;
            }
            if (dy < 0) {
                clipLeft = -dy;
                targetY = -lineStride;
            } else {
                clipLeft = dy;
                targetY = lineStride;
            }
        } else {
            if (dy < 0) {
                animPhaseA = -dy;
                targetX = -lineStride;
            } else {
                animPhaseA = dy;
                targetX = lineStride;
            }
            if (dx < 0) {
                clipLeft = -dx;
                targetY = -1;
            } else {
                clipLeft = dx;
                targetY = 1;
            }
        }
        // For (0,0) to (4,2) with stride 10: clipLeft = 4, animPhaseC = 0, animFrame2 = 4 and
        // animPhaseA = 8. The steps then give 11, 12 and 23.
        clipLeft <<= 1;
        animPhaseC = clipLeft - animPhaseA;
        animFrame2 = animPhaseA;
        animPhaseA <<= 1;
        animPhaseB = targetX;
        clipBottom = targetY;
        linePosition = (startY * lineStride) + startX;
    }

    // Advances the line walk by one cell; false once the end is reached
    static boolean stepLine() {
        animFrame2--;
        if (animFrame2 < 1) {
            return false;
        }
        // A non-negative error takes a minor-axis step first; the major-axis step happens on every
        // call.
        if (animPhaseC > -1) {
            animPhaseC -= animPhaseA;
            linePosition += clipBottom;
        }
        animPhaseC += clipLeft;
        linePosition += animPhaseB;
        return true;
    }

    static int getLinePosition() {
        return linePosition;
    }

    void issueOrder(Unit unit, int state, int turns) {
        // bufferX > 0 means an order is still pending, and new orders are ignored until resetOrder
        // clears it.
        if (this.bufferX > 0) {
            return;
        }
        // Flag 32 limits every order to a single turn.
        if ((this.owner.flags & 32) == 32) {
            turns = 1;
        }
        // With the sign bit flag set, orders 27 and 41 are replaced by state 36, and nothing else
        // is recorded.
        if ((this.owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE && (state == 27 || state == 41)) {
            setOrderState(36);
            return;
        }
        setOrderState(state);
        this.pauseTicks = 0;
        this.target = unit;
        this.drawState = -1;
        this.bufferX = turns;
        if (unit.kind == 1 && state == 41) {
            chooseBehavior();
        }
    }

    void resetOrder() {
        this.bufferX = 0;
        this.followState = -1;
    }

    void followUnit(UnitController other) {
        // pauseTicks is 1 here, unlike the 0 that issueOrder sets.
        this.pauseTicks = 1;
        this.target = other.owner;
    }
}
