/**
 * Per-tick controller for the unit in owner. mode2 picks the state handler. mode2, holdTimer,
 * hoverSlot, entityHead, aimTarget and leader are static, so every controller shares them.
 */
class UnitController implements Behavior {
    int timer;
    final int maxSteps;
    boolean hasTarget;
    int delay;
    final byte[] stateBytes;
    public Unit target;
    public Unit target2;
    public Unit hoverItem;
    public Unit focus;
    public int velY;
    public int flags;
    public int kills;
    public int posX;
    public int waitTicks;
    public Unit owner;
    public int speed;
    public static int maxSpeed = 100;
    public static int BOUNCE_LIMIT = 512;
    public static int attackRange3 = 40;
    public static int ATTACK_RANGE = 40;
    public static int fixedMaxValue = 1342177280;
    public static int arenaHeight = 200;
    public static int BASE_VELOCITY_X = FixedConstants.timerEnd;
    public static int BASE_VELOCITY_Y = FixedConstants.speedSlow;
    public static int defaultWidth = FixedConstants.speedFast;
    public static int defaultHeight = FixedConstants.speedMedium;
    public int clickCount;
    public static int handleAttack = -1;
    public static Unit entityHead = null;
    public static Unit aimTarget = null;
    public Unit currentTarget;
    static int frameDelayA = 10;
    static int frameDelayB = 10;
    public static int pickupCount = 0;
    static boolean dirty = false;
    static int clickX;
    public static int holdTimer = -1;
    public static int hoverSlot = -1;
    Unit[] pathNodes;
    public int followCount;
    static int[] recentKeys = new int[3];
    static int dragStartX = 0;
    static int bombCount = 0;
    public static boolean canReachTarget = false;
    public static boolean canReachSecond = false;
    static Unit leader = null;
    public static short[][] speedTable2 = new short[15][7];
    int attackDelay;
    int lastCommand;
    int cooldown;
    public int targetX;
    public int targetY;
    int idleTicks;
    public boolean boosting;
    public int endX;
    int halfDz;
    static boolean autoRepeat = true;
    static final int centerB = HALF_TURN + halfSize;
    static final int BASE_SPEED = QUARTER_TURN + halfSize;
    static int chargeState = -1;
    static Unit exitMarker;
    public boolean aggressive;
    int actionLimit;
    int accelY;
    static int animPhaseA;
    static int animPhaseB;
    static int animPhaseC;
    static int animFrame2;
    Unit chaseTarget;
    public static int mode2;
    public int animId;
    public int animDir;
    public static int actionCode;
    static byte[] byteScratch;

    public void updateUnit() {
        aggressive = false;
        // While paused or suspended the unit only keeps the camera on it. Since 8 - 1 binds before
        // <<, the rounding adds 128 and then shifts, so posX 640 (2.5 px) gives (640 + 128) >> 8 =
        // 3.
        if (GameEngine.paused || GameEngine.suspended) {
            // positions are fixed point with 8 fractional bits; round to pixels
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            return;
        }
        // This reads as flag 1024, or dead, or (power 15 and mode2 not 3). A frozen or dead unit
        // skips input entirely.
        if ((owner.flags & 1024) == 1024 || owner.dead || getPower(this) == 15 && mode2 != 3) {
            // The body always returns on its first pass, so this runs once per tick.
            while (true) {
                if (getPower(this) == 15 && idleTicks >= 500) {
                    idleTicks = 0;
                    applyEffect(this, 0, owner.direction, -1);
                }
                GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                GameEngine.refreshView();
                return;
            }
        }
        // Power 5 holds the unit until its sprite animation ends, then restores actionCode as the
        // mode. Codes 2, 3, 12 and 13 are not resumed and fall back to mode 0.
        if (getPower(this) == 5) {
            if (owner.sprite.isFinished()) {
                boosting = false;
                if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13) {
                    actionCode = 0;
                }
                setMode(actionCode);
                snapToSegment();
            }
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            GameEngine.refreshView();
            SpriteAnimator sprite = owner.sprite;
            // The sprite is placed at the rounded pixel position minus the cell and frame offsets,
            // so it stays aligned with the camera centre.
            int sx = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
            int sy = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.frameOffsetY(0);
            int x = sx;
            SpriteAnimator anim = sprite;
            anim.x = x;
            anim.y = sy;
            return;
        }
        // The reach flags survive between ticks only while in mode 5; every other mode clears them
        // each tick.
        if (mode2 != 5) {
            canReachTarget = false;
            canReachSecond = false;
        }
        if (GameEngine.scriptMode) {
            // In script mode every mode except 0, 6 and 19 is forced back to 0 with the neutral
            // pose.
            if (mode2 != 0 && mode2 != 6 && mode2 != 19) {
                setMode(0);
                applyEffect(this, 0, owner.direction, -1);
            }
            if (owner.targetIndex >= 0) {
                if (hasScriptEntry(owner.targetIndex, stateBytes[10])) {
                    // the script entry's opcode decides how the unit reacts
                    if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 806) {
                        int dirIdx = distanceTo(targetX, targetY);
                        // The direction table stores x,y pairs, hence the index times 2 and plus
                        // 1. The speed is divided first with integer division, so speed 7 over
                        // divisor 4 scales by 1, and any speed below the divisor gives no motion.
                        owner.pathStep = GameEngine.directionTable[dirIdx * 2] * (owner.speed / GameEngine.speedDivisor);
                        owner.velocityY = GameEngine.directionTable[dirIdx * 2 + 1] * (owner.speed / GameEngine.speedDivisor);
                        applyEffect(this, 39, owner.direction, -1);
                    }
                    if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 804) {
                        applyEffect(this, 25, owner.direction, -1);
                    } else if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 805) {
                        applyEffect(this, 25, owner.direction, -1);
                    }
                    if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 803) {
                        // The entry after 803 holds the facing times 4. Integer division
                        // truncates, so 12 and 13 both give direction 3.
                        owner.direction = (byte) (GameEngine.scriptTable[owner.targetIndex][stateBytes[10] + 1] / 4);
                        applyEffect(this, 0, owner.direction, -1);
                        resetTimers();
                    }
                }
                // The selection is reset whenever a script index is set, whether or not an entry
                // was found.
                resetSelection();
            } else if (getPower(this) != 188 && getPower(this) != 189 && getPower(this) != 190 && getPower(this) != 191 && getPower(this) != 18 && getPower(this) != 154 && getPower(this) != 155) {
                applyEffect(this, 0, owner.direction, -1);
            }
            SpriteAnimator sprite = owner.sprite;
            int sx = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
            int sy = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.frameOffsetY(0);
            int x = sx;
            SpriteAnimator anim = sprite;
            anim.x = x;
            anim.y = sy;
            return;
        }
        tickRecoil2();
        // While a dialog, an input lock or event 381/382 is active, only the cursor follows the
        // unit.
        if (GameEngine.activeDialog != -1 || GameEngine.inputLocked || GameEngine.eventIndex >= 0 && (GameEngine.eventType == 382 || GameEngine.eventType == 381)) {
            updateCursorPosition();
            return;
        }
        // Taking over control resets the mode to 0, except in mode 6, which keeps its state.
        if (mode2 != 6 && GameEngine.controlledUnit != owner) {
            setMode(0);
            GameEngine.controlledUnit = owner;
        }
        // && binds tighter than ||, so the event-type test applies only when an event is active.
        // Key 17 is ignored in modes 2, 3, 12, 13 and 19 and while chargeState is above 1.
        if (GameEngine.isKeyPressed(17) && mode2 != 3 && mode2 != 12 && mode2 != 13 && mode2 != 2 && mode2 != 19 && chargeState <= 1
                && (GameEngine.eventIndex == -1 || GameEngine.eventType != 389 && GameEngine.eventType != 388 && GameEngine.eventType != 361)) {
            if (mode2 != 6) {
                cycleMode();
            }
            // After cycling, only modes 4, 5 and 6 survive. An active aim in mode 8 is cleared
            // before dropping to mode 0.
            if (mode2 != 6 && mode2 != 5 && mode2 != 4) {
                if (mode2 == 8) {
                    GameEngine.clearAim(owner);
                }
                setMode(0);
            }
            return;
        }
        // The menu key opens screen 34 when an item is pending, otherwise screen 35. Either way
        // the tick ends here.
        if (GameEngine.menuEnabled && GameEngine.isKeyPressed(6) && mode2 != 1 && chargeState <= 1) {
            resetAll();
            if (GameEngine.pendingItem != -1) {
                GameEngine.screenChanged = true;
                GameEngine.screenId = 34;
                GameEngine.setScreen(GameEngine.screenId);
                return;
            }
            GameEngine.screenChanged = true;
            GameEngine.screenId = 35;
            GameEngine.setScreen(GameEngine.screenId);
            return;
        }
        // Slot values 1 to 7 refresh the hover target every tick. Slots 3 and 5 also pick a second
        // target by passing true to selectTarget.
        if (stateBytes[0] >= 1 && stateBytes[0] < 8 && mode2 != 12 && mode2 != 19) {
            if (GameEngine.eventIndex >= 0 && (GameEngine.eventType == 356 || GameEngine.eventType == 355)) {
                if (!GameEngine.targetLocked) {
                    target2 = selectTarget(owner, false, false);
                    hoverItem = target2;
                    if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        entityHead = selectTarget(owner, true, false);
                        focus = entityHead;
                    }
                } else {
                    hoverItem = target2;
                    if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        focus = entityHead;
                    }
                    // A locked target is kept only while it is non-null, visible and hostile.
                    // Otherwise a new one is selected.
                    if (target2 == null || !GameEngine.isVisible(target2.posX, target2.posY) || !isHostile(target2)) {
                        target2 = selectTarget(owner, false, false);
                        hoverItem = target2;
                        if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                            entityHead = selectTarget(owner, true, false);
                            focus = entityHead;
                        }
                    }
                }
            } else if (!GameEngine.targetLocked) {
                hoverItem = selectTarget(owner, false, false);
                if (hoverItem != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                    focus = selectTarget(owner, true, false);
                }
            } else {
                hoverItem = target2;
                if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                    focus = entityHead;
                }
                if (target2 == null || !GameEngine.isVisible(target2.posX, target2.posY) || !isHostile(target2)) {
                    target2 = selectTarget(owner, false, false);
                    hoverItem = target2;
                    if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        entityHead = selectTarget(owner, true, false);
                        focus = entityHead;
                    }
                }
            }
        } else {
            hoverItem = null;
        }
        // The script index and speed are cleared every tick before the state handler runs.
        // Movement has to set the speed again each tick.
        owner.targetIndex = -1;
        owner.speed = 0;
        GameEngine.trackPosition(GameEngine.controlledUnit.posX, GameEngine.controlledUnit.posY);
        if (GameEngine.eventIndex != -1 && GameEngine.regionIndex != -1 && GameEngine.regionGroup != -1) {
            GameEngine.inRegion = false;
            int left = GameEngine.controlledUnit.posX;
            int top = GameEngine.controlledUnit.posY;
            int x6 = GameEngine.regionX(GameEngine.regionGroup, GameEngine.regionIndex);
            int y5 = GameEngine.regionY(GameEngine.regionGroup, GameEngine.regionIndex);
            // Width and height are shifted into the same 8-bit fixed point as posX. Both edges
            // count as inside the region.
            int w1 = GameEngine.regionWidth(GameEngine.regionGroup, GameEngine.regionIndex) << 8;
            int h1 = GameEngine.regionHeight(GameEngine.regionGroup, GameEngine.regionIndex) << 8;
            if (left >= x6 && left <= x6 + w1 && top >= y5 && top <= y5 + h1) {
                GameEngine.inRegion = true;
            }
        }
        // A successful interaction uses up the tick, so no state handler and no updateCamera run.
        if (tryInteract()) {
            return;
        }
        if (mode2 == 0) {
            stateMove();
        } else if (mode2 == 1) {
            stateRest();
        } else if (mode2 == 2) {
            stateSwing();
        } else if (mode2 == 3) {
            stateAim();
        } else if (mode2 == 4) {
            stateCarry();
        } else if (mode2 == 5) {
            updateMovement();
        } else {
            if (mode2 == 11) {
                // Mode 11 returns before updateCamera; its handler owns the camera.
                updateChase3();
                return;
            }
            if (mode2 == 12) {
                processFrame();
            } else if (mode2 == 13) {
                processAltFrame();
            } else if (mode2 != 6) {
                if (mode2 == 7) {
                    updateAction();
                    GameEngine.cameraShifted = false;
                    GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                    updateCursorPosition();
                } else if (mode2 == 8 || mode2 == 9) {
                    tickRecoil();
                    if (!owner.dead) {
                        // aimTarget must be non-null whenever a living unit is in mode 8 or 9.
                        setFacingToward(aimTarget.posX, aimTarget.posY);
                        if (mode2 == 9) {
                            applyEffect(this, 0, owner.direction, -1);
                        } else {
                            refreshAI();
                        }
                    }
                    updateCursorPosition();
                } else if (mode2 == 10) {
                    // While an action is busy, item use advances only during event 388. The early
                    // return also skips updateCamera.
                    if (GameEngine.actionBusy) {
                        if (GameEngine.eventIndex != -1 && GameEngine.eventType == 388) {
                            GameEngine.updateItemUse();
                        }
                        return;
                    }
                    GameEngine.updateItemUse();
                    if (GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) {
                        if (GameEngine.eventIndex != -1 && GameEngine.eventType == 361) {
                            GameEngine.advanceEvent();
                            GameEngine.triggerEvent(1, 40, false);
                            return;
                        } else {
                            // Every fire press outside event 361 uses up one use and adds a delay
                            // of 250.
                            GameEngine.usesLeft--;
                            mixValues(4, GameEngine.itemSlot);
                            GameEngine.addDelay(250);
                        }
                    }
                    if (GameEngine.eventIndex != -1 && (GameEngine.eventType == 389 || GameEngine.eventType == 388 || GameEngine.eventType == 361)) {
                        return;
                    }
                    // Mode 10 ends when the slot is not 10, its ammo is gone, or key 6 is pressed.
                    // requiredWeapon is stored plus one, with 0 meaning none. The weapon is cycled
                    // only when it is empty and not the one the event requires.
                    if (stateBytes[0] != 10 || GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0 || GameEngine.isKeyPressed(6)) {
                        if ((GameEngine.eventIndex == -1 || GameEngine.requiredWeapon == 0 || stateBytes[0] != GameEngine.requiredWeapon - 1) && GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0) {
                            cycleMode();
                        }
                        setMode(0);
                    }
                } else if (mode2 == 19) {
                    stateWait();
                }
            }
        }
        updateCamera();
    }

    public void stateWait() {
        velY = 0;
        hoverSlot = -1;
        // -25 is ~24, so this clears only flag bits 8 and 16 and leaves the rest.
        owner.flags &= -25;
        int[] move = {0, 0};
        // computeMove fills x and y. Both zero means no directional input.
        computeMove(move);
        if (move[0] == 0 && move[1] == 0) {
            // Pose 28 is used while idle and pose 27 while moving.
            applyEffect(this, 28, owner.direction, -1);
        } else {
            applyEffect(this, 27, owner.direction, -1);
        }
        currentTarget = null;
        if (move[0] == 0 && move[1] == 0) {
            if (animId != 0 && animId != 0) {
                animId = 0;
                animDir = -1;
                if ((GameCanvas.frameCounter & 1) == 0) {
                    animId = 0;
                    animDir = 1;
                }
            }
            if (animId == 0 && owner.sprite.isFinished()) {
                animId = 0;
                animDir = -1;
            }
            endX = -1;
            owner.speed = 0;
        } else {
            animId = getAltFrame(owner);
            animDir = -1;
            tryMove(move[0], move[1]);
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
        GameEngine.refreshView();
        exitMarker.posX = owner.posX;
        // The marker sits 12 pixels (3072 fixed-point units) above the unit on the same layer.
        // Fire makes it the chase target in mode 6.
        exitMarker.posY = owner.posY - (12 << 8);
        exitMarker.layer = owner.layer;
        if (GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) {
            chaseTarget = exitMarker;
            setMode(6);
        }
        // Key 6 leaves waiting only when autoRepeat is on and the menu is disabled.
        if (GameEngine.isKeyPressed(6) && autoRepeat && !GameEngine.menuEnabled) {
            setMode(0);
        }
    }

    public void stateMove() {
        velY = 0;
        hoverSlot = -1;
        owner.flags &= -25;
        int[] move = {0, 0};
        computeMove(move);
        if (GameEngine.isKeyPressed(6) && !GameEngine.menuBlocked) {
            if (GameEngine.menuHint) {
                GameEngine.menuHint = false;
            }
            setMode(11);
            try {
                // Any failure in the tutorial check is printed and ignored, so the switch to mode
                // 11 still holds. Stages 5 to 10 are inclusive.
                if (SpriteAnimator.isPlayerDone(0) && GameEngine.stageNumber >= 5 && GameEngine.stageNumber <= 10) {
                    GameEngine.showTutorial(0);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }
        if (stateBytes[0] == 0) {
            findHoverTarget();
        } else {
            currentTarget = null;
        }
        // With slot 0, fire starts the interaction mode 7 unless event 361, 388 or 389 is active.
        // A target that is itself in mode 2 or 3 is swapped for the squad leader.
        if ((GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) && stateBytes[0] == 0 && (GameEngine.eventIndex == -1 || GameEngine.eventType != 389 && GameEngine.eventType != 388 && GameEngine.eventType != 361)) {
            if (target != null && target.behavior != null && (target.behavior.mode == 2 || target.behavior.mode == 3)) {
                target = findSquadLeader();
            }
            setMode(7);
            updateAction();
            return;
        }
        // Fire while standing still: slot 8 aims (mode 8), slot 10 uses an item (mode 10). Other
        // slots pick and mark targets first.
        if ((GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) && move[0] == 0 && move[1] == 0) {
            if (stateBytes[0] == 8) {
                setMode(8);
                refreshAI();
                applyEffect(this, animId, owner.direction, -1);
                return;
            }
            if (stateBytes[0] == 10) {
                setMode(10);
                applyEffect(this, 0, owner.direction, -1);
                return;
            }
            if (!GameEngine.targetLocked) {
                target2 = selectTarget(owner, false, false);
            }
            if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5) && !GameEngine.targetLocked) {
                entityHead = selectTarget(owner, true, false);
            }
            if (target2 != null) {
                target2.markTargeted();
            }
            if (entityHead != null) {
                entityHead.markTargeted();
            }
            // A non-zero slot goes to mode 5 when a target was found or event 355/356 is active.
            // Otherwise it goes to mode 4.
            if (stateBytes[0] != 0) {
                if (target2 == null && (GameEngine.eventIndex <= 0 || GameEngine.eventType != 356 && GameEngine.eventType != 355)) {
                    setMode(4);
                } else {
                    setMode(5);
                }
            }
        }
        // The checks above may have changed the mode, so targets update only if still in mode 0
        // and no leader is set.
        if (mode2 == 0 && leader == null) {
            updateTargets(GameEngine.controlledUnit);
        }
        if (move[0] == 0 && move[1] == 0) {
            // Idle animation 155 is left running. Any other non-idle id returns to 0, with animDir
            // 1 on even frames and -1 on odd ones.
            if (animId != 0 && animId != 155) {
                animId = 0;
                animDir = -1;
                if ((GameCanvas.frameCounter & 1) == 0) {
                    animId = 0;
                    animDir = 1;
                }
            }
            if (animId == 0 && owner.sprite.isFinished()) {
                animId = 0;
                animDir = -1;
            }
            if (GameEngine.controlledUnit.behavior.aggressive && animId == 0) {
                animId = getFrameBase(GameEngine.controlledUnit);
            }
            endX = -1;
            owner.speed = 0;
        } else {
            animId = getAltFrame(owner);
            animDir = -1;
            tryMove(move[0], move[1]);
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
        // renderUnit runs for both the idle and the moving path.
        renderUnit();
    }

    public void stateRest() {
        stepTowardTarget2();
        animId = 1;
        animDir = -1;
        renderUnit();
    }

    public void stateSwing() {
        updateSprite();
        GameEngine.refreshView();
    }

    public void stateAim() {
        updateMovement2();
        GameEngine.refreshView();
    }

    public void stateCarry() {
        // Carry mode applies only to slot values 1 to 7; any other slot drops to mode 0 at the
        // end.
        if (stateBytes[0] != 0 && stateBytes[0] < 8) {
            if (GameEngine.isKeyReleased(11) || GameEngine.isKeyReleased(5)) {
                owner.flags &= -25;
            }
            if (GameEngine.targetLocked && GameEngine.isKeyHeld(16)) {
                reacquireTargets();
            }
            if (GameEngine.isKeyHeld(11) || GameEngine.isKeyHeld(5)) {
                if (!GameEngine.targetLocked) {
                    target2 = selectTarget(owner, false, false);
                }
                if (target2 != null) {
                    target2.markTargeted();
                }
                if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                    if (!GameEngine.targetLocked) {
                        entityHead = selectTarget(owner, true, false);
                    }
                    if (entityHead != null) {
                        entityHead.markTargeted();
                    }
                }
                // Holding fire switches to mode 5 only for a target of kind other than 6 that
                // still has ammo.
                if (target2 != null && target2.kind != 6 && target2.ammo > 0) {
                    setMode(5);
                }
            }
            if (GameEngine.isKeyPressed(6)) {
                target2 = null;
                setMode(11);
                return;
            }
            if (GameEngine.isKeyHeld(3) || GameEngine.isKeyHeld(10)) {
                // A squad turn happens only when a path node exists on that side and the unit does
                // not already face that way.
                if (pathNodes[2] != null && owner.direction != 2) {
                    setSquadMode(2);
                }
                setMode(0);
            }
            if (GameEngine.isKeyHeld(4) || GameEngine.isKeyHeld(12)) {
                if (pathNodes[0] != null && owner.direction != 0) {
                    setSquadMode(0);
                }
                setMode(0);
            }
            // This reads as key 1, or (key 8 and not facing 1), or key 2, or (key 14 and not
            // facing 3).
            if (GameEngine.isKeyHeld(1) || GameEngine.isKeyHeld(8) && owner.direction != 1 || GameEngine.isKeyHeld(2) || GameEngine.isKeyHeld(14) && owner.direction != 3) {
                setMode(0);
            }
            boolean z = false;
            // After fire is released, the aim is replayed for up to holdTimer ticks, 30 from the
            // last held tick. forceAction is set only for that replay and then restored.
            if (!GameEngine.isKeyHeld(11) && !GameEngine.isKeyHeld(5)) {
                if (GameEngine.forceAction) {
                    holdTimer--;
                } else if (holdTimer > 0) {
                    boolean aF = GameEngine.forceAction;
                    GameEngine.forceAction = true;
                    refreshAI();
                    applyEffect(this, animId, owner.direction, animDir);
                    GameEngine.forceAction = aF;
                    holdTimer--;
                } else {
                    animDir = -1;
                    applyEffect(this, 0, owner.direction, animDir);
                }
                GameEngine.dragY = 0;
                GameEngine.dragX = 0;
                if (hoverSlot != -1) {
                }
                if (z) {
                    chooseMoveToward(hoverSlot);
                    return;
                } else if (target2 != null && target2.ammo > 0) {
                    chooseMoveToward(distanceTo(target2.posX, target2.posY));
                    return;
                } else {
                    GameEngine.cameraShifted = false;
                    GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                    return;
                }
            }
            // While fire is held the follow-through timer stays at 30.
            holdTimer = 30;
            if (hoverSlot != -1) {
                refreshAI();
                updateAi();
                hoverSlot = owner.typeIndex;
                applyEffect(this, animId, owner.direction, animDir);
                z = true;
            } else {
                refreshAI();
                updateAi();
                byte dir = owner.direction;
                if (owner.direction < 4) {
                    int dirOffset = dir * 4;
                }
            }
            updateCursorPosition();
            if (z) {
                chooseMoveToward(hoverSlot);
                return;
            } else if (target2 != null && target2.ammo > 0) {
                chooseMoveToward(distanceTo(target2.posX, target2.posY));
                return;
            } else {
                GameEngine.cameraShifted = false;
                GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                return;
            }
        }
        setMode(0);
    }

}
