/**
 * Controls one unit's movement, targeting and modes. Mode state, the hold timer and the leader are
 * static, so every controller shares them.
 */
class UnitController implements GridMetrics {
    int timer;
    final int maxSteps;
    boolean hasTarget;
    int delay;
    final byte[] stateBytes;
    final short[] speedTable;
    public Unit target;
    public Unit target2;
    public int velY;
    public int flags;
    public boolean autoRun;
    public int dirX;
    public int kills;
    public int posX;
    public int depth;
    public int pauseTicks;
    public int waitTicks;
    public Unit owner;
    public static int attackRange3 = 40;
    public static int ATTACK_RANGE = 40;
    public static int maxPathLength = 400;
    public boolean attacking;
    public boolean attacking2;
    public static Unit secondaryTarget = null;
    public Unit currentTarget;
    static int frameDelayB = 10;
    public static int pickupCount = 0;
    /**
     * set while the unit moved in the previous frames; cleared once movement stops and targets
     * have been picked up.
     */
    static boolean dirty = false;
    static int clickX;
    static int clickY;
    /**
     * -1 means no hold pending. While the attack key is held it is reset to 30, and after release
     * it counts down one frame at a time.
     */
    public static int holdTimer = -1;
    public static int pendingClick = -1;
    Unit[] pathNodes;
    public int followCount;
    static int[] cooldowns = new int[3];
    static int dragStartX = 0;
    static int dragStartY = 0;
    public static int frameCounter;
    public static int frameCount;
    static Unit leader = null;
    static Unit lastActiveMob;
    /**
     * 15 rows of 7, with rows indexed by action in logTables; speedTable2 has the same shape.
     */
    public static short[][] tileMap = new short[15][7];
    public static short[][] speedTable2 = new short[15][7];
    int action;
    int idleTicks2;
    int attackTimer;
    int attackDelay;
    int baseSpeed;
    int animFrame;
    int animStep;
    boolean hasMoveTarget;
    int blinkTimer;
    int lastTargetY;
    short direction;
    public int animTicks;
    public boolean arrived;
    public boolean canAttack;
    public boolean airborne;
    public int actionCount;
    public boolean drifting;
    public int actionCooldown;
    int offsetY;
    int idleTicks;
    int deathDamage;
    boolean isFrozen;
    public boolean boosting;
    public int endX;
    static int chargeState = -1;
    static Unit exitMarker;
    int cellWidth;
    int lastMode;
    int cutoffY;
    public int engineLevel;
    public int boostLevel;
    public static int boardHeight = 400;
    public int comboLevel;
    int cameraOffset;
    static int clipLeft;
    static int animPhaseA;
    static int animPhaseB;
    static int animPhaseC;
    public boolean wasMoving;
    static int comboCount;
    Unit chaseTarget;
    static int eventCounter;
    int gridWidth;
    int gridHeight;
    int gridOffsetX;
    int gridOffsetY;
    int aggroCounter;
    int gridPadding;
    int gridSpacing;
    public int attackBlockTimer;
    public int idleTicks4;
    public int combo;
    public static int camShake;
    public static int animSpeed;
    public static int bestCombo;
    static int idleCounter2;
    static int lastPosX;
    static int lastPosY;
    public static int mode2;
    public int animId;
    public int animDir;
    public static int actionCode;
    public static int lastSlot;
    public static int pendingSlot;
    public int ambushTicks;
    public int glowY;
    public static int queuedAction;
    public static int queuedTarget;
    public int cooldown4;
    public int behavior;
    /**
     * rows are indexed by action: column 0 gives combo and baseSpeed, column 2 animFrame, column 5
     * animStep.
     */
    static short[][] classStatTable;

    /**
     * only runs for stateBytes[0] in 1..7; any other value drops the unit back to mode 0 at the
     * bottom.
     */
    public void updateMovement() {
        if (stateBytes[0] != 0 && stateBytes[0] < 8) {
            velY = 0;
            GameEngine.cursorActive = false;

            int[] velXY = {0, 0};
            // command 6 drops the current target and switches to mode 11 before any input is read.
            if (GameEngine.hasCommand(6)) {
                target2 = null;
                setMode(11);
                return;
            }
            // in network mode the local searches below are skipped, so target2 keeps what it
            // already had unless command 16 refreshes it here.
            if (GameEngine.networkMode && GameEngine.hasCommand(16)) {
                updateTargets();
            }
            // releasing either attack key clears bits 0x18 of the owner's state flags.
            if (GameEngine.isKeyReleased(11) || GameEngine.isKeyReleased(5)) {
                owner.stateFlags &= ~0x18;
            }

            refreshAI();

            animDir = 1;

            // neither attack key held, or simulating: free movement. Otherwise the held-key branch
            // below locks onto targets.
            if (!GameEngine.isKeyDown(11) && !GameEngine.isKeyDown(5) || GameEngine.simulating) {
                readMoveInput(velXY);
                // owner state is refreshed only while no other unit is being controlled.
                if (leader == null) {
                    refreshState(owner);
                }
                if (velXY[0] == 0 && velXY[1] == 0) {
                    GameEngine.cursorActive = false;
                    // movement just stopped: pick up targets around the stopping point
                    if (dirty) {
                        if (!GameEngine.networkMode) {
                            target2 = findNearestModel(owner, false, false);
                        }
                        ambushTicks = 0;
                        if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                            if (!GameEngine.networkMode) {
                                secondaryTarget = findNearestModel(owner, true, false);
                            }
                            glowY = 0;
                        }
                        GameEngine.cameraMode = 8;
                    }
                    // after the attack key is released, AI keeps running in simulated mode for up
                    // to 30 frames. Movement input sets holdTimer to -1 and cancels this.
                    if (GameEngine.simulating) {
                        holdTimer--;
                    } else if (holdTimer > 0) {
                        // the simulating flag is forced on only for this call and restored
                        // afterwards, so other code still sees the real value.
                        boolean wasSimulating = GameEngine.simulating;
                        GameEngine.simulating = true;
                        refreshAI();
                        animDir = -1;
                        GameEngine.simulating = wasSimulating;
                        holdTimer--;
                    } else if (GameEngine.activeUnit.controller.hasIdleAnim) {
                        animId = idleAnimFor(GameEngine.activeUnit);
                    } else {
                        animId = 0;
                    }
                    // these markers are reset every frame the unit stands still, so a new move
                    // starts from clean values.
                    ambushTicks = -1;
                    glowY = -1;
                    pendingClick = -1;
                    dirty = false;
                    endX = -1;
                } else {
                    holdTimer = -1;
                    animId = getFrameMappingConfigId(owner);
                    animDir = -1;

                    setSegment(velXY[0], velXY[1]);
                    // the later tests overwrite the earlier ones, so on a diagonal the vertical
                    // direction decides pendingSlot.
                    if (GameEngine.inputDevice() != -1) {
                        lastSlot = 250;
                        if (velXY[0] > 0) { pendingSlot = 0; }
                        if (velXY[0] < 0) { pendingSlot = 2; }
                        if (velXY[1] > 0) { pendingSlot = 3; }
                        if (velXY[1] < 0) { pendingSlot = 1; }
                    }
                    // (1 << 8 - 1) is 1 << 7 = 128 because subtraction binds first. Adding half of
                    // 256 before >> 8 rounds an 8.8 position to the nearest cell: 4736 (18.5)
                    // becomes 4864 >> 8 = 19.
                    GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                            (owner.y + (1 << 8 - 1)) >> 8, velXY[0], velXY[1]);
                    // stuckTicks restarts only on the first frame of a new move, not on every
                    // moving frame.
                    if (!dirty) {
                        GameEngine.stuckTicks = 0;
                        dirty = true;
                    }
                }
                if (!GameEngine.isKeyDown(11) && !GameEngine.isKeyDown(5) || GameEngine.simulating) {
                    updateFreeMove();
                } else {
                    if (target2 == null) {
                        if (!GameEngine.networkMode) {
                            target2 = findNearestModel(owner, false, false);
                        }
                        ambushTicks = 0;
                        if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                            if (!GameEngine.networkMode) {
                                secondaryTarget = findNearestModel(owner, true, false);
                            }
                            glowY = 0;
                        }
                    } else if (secondaryTarget == null
                            && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        if (!GameEngine.networkMode) {
                            secondaryTarget = findNearestModel(owner, true, false);
                        }
                        glowY = 0;
                    }

                    if (target2 != null) {
                        updateAi();
                    }
                }
            } else {
                // holding the key keeps holdTimer at 30 and advances both highlight counters each
                // frame.
                holdTimer = 30;
                ambushTicks++;
                glowY++;
                if (!GameEngine.networkMode) {
                    refreshTargets();
                }
                // a missing or dead target ends the lock-on immediately with mode 4.
                if (target2 == null || target2.health <= 0) {
                    setMode(4);
                    return;
                }
                updateAi();
                updateCursorPosition();
            }

            if (target2 != null && target2.health > 0) {
                chooseMoveToward(angleTo(target2.x, target2.y));
            } else {
                GameEngine.following = false;
                GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                        (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
            }
            // during cutscene script lines 355 and 356, target and mode are left untouched.
            if (GameEngine.cutsceneId != -1 && (GameEngine.scriptLine == 356 || GameEngine.scriptLine == 355)) {
                return;
            }

            if (target2 == null) {
                setMode(4);
                target2 = null;
                cooldown4 = 0;
            } else {
                // + binds before <<, so the limit is (height + 40) << 8. With a height of 320 that
                // is 360 << 8 = 92160.
                cooldown4 = indexOfModel(target2);

                // target went off screen
                if (cooldown4 > ScreenConfig.height + 40 << 8) {
                    GameEngine.cameraMode = 8;
                    GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                            (owner.y + (1 << 8 - 1)) >> 8, velXY[0], velXY[1]);
                    updateCursorPosition();
                    setMode(4);
                    target2 = null;
                } else {
                    GameEngine.stopFlag = 0;
                }
            }
            return;
        }
        setMode(0);
    }

    public void processFrame() {
        onPrimaryAction();
        GameEngine.commitInput();
    }

    public void processAltFrame() {
        onSecondaryAction();
        GameEngine.commitInput();
    }

    /**
     * Switches to newMode; asking for the current mode does nothing.
     */
    public void setMode(int newMode) {
        if (newMode == mode2) {
            return;
        }

        // the combo count survives only when leaving mode 11 for mode 6.
        if (mode2 == 11 && newMode != 11 && newMode != 6) {
            comboCount = 0;
        }

        // leaving modes 4, 5 or 7 re-centres the camera and zeroes its velocity and offsets.
        if (mode2 == 5 || mode2 == 4 || mode2 == 7) {
            GameEngine.following = false;
            GameEngine.centerOn(owner.x, owner.y);
            GameEngine.camVelX = 0;
            GameEngine.camVelY = 0;
            GameEngine.camOffsetX = 0;
            GameEngine.camOffsetY = 0;
        }

        // these resets run on every mode change, even when the switch below returns early.
        owner.animator.setTransform(0);
        // actionCode holds the mode being left; the cases below compare against it.
        actionCode = mode2;
        GameEngine.cursorActive = false;
        GameEngine.hudVisible = true;
        GameEngine.messageTime = 500;
        GameEngine.messageId = -1;

        // leaving mode 19 releases control and zeroes actionCode, so no case below sees 19 as the
        // previous mode.
        if (mode2 == 19) {
            releaseControl(owner);
            chargeState = -1;
            actionCode = 0;
        }
        switch (newMode) {
            case 0:
                exitMarker = null;
                clearSelection();
                if (countSlots() == 0) {
                    target = null;
                }

                if (actionCode == 4 || actionCode == 5) {
                    GameEngine.following = false;
                    GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                            (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                    GameEngine.jumpTo(owner.x, owner.y);
                    GameEngine.refreshView();
                } else if (actionCode == 6) {
                    // facing * 4 turns a 4-way facing into a 16-step angle. Adding 8 is a half
                    // turn and & 0xf wraps it: facing 3 gives 12, and reversed (12 + 8) & 15 = 4.
                    int angle = owner.facing * 4;
                    if (target2 != null) {
                        angleTo(target2.x, target2.y);
                    }
                    // turn to face the opposite way
                    int reverseAngle = (angle + 8) & 0xf;

                    if (target2 != null && target2.health > 0) {
                        GameEngine.cameraMode = 8;
                        if (!GameEngine.lockFacing && !owner.immobile) {
                            chooseMoveToward(reverseAngle);
                        }
                        target2.stateFlags &= ~4;
                        GameEngine.turnCounter = 0;
                    } else {
                        GameEngine.cameraMode = 8;
                        GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                                (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                        GameEngine.stopFlag = 1;
                    }

                    owner.facing &= 3;
                    target2 = null;
                }

                if (GameEngine.playerUnit == owner) {
                    GameEngine.activeUnit = owner;
                    if (owner.facing >= 4) {
                        // a facing of 4 or more is a 16-step value; dividing by 4 maps it back to
                        // 0..3, so 13 becomes 3.
                        owner.facing = (byte) (owner.facing / 4);
                    }
                    if (owner.facing < 0) {
                        owner.facing = 0;
                    }
                }

                if ((ScreenConfig.tickCount & 1) == 0) {
                    animId = 0;
                } else {
                    animId = 0;
                }

                owner.facing &= 3;

                animDir = -1;
                break;
            case 1:
            case 12:
            case 13:
                break;

            case 2:
                enterTalkMode();
                GameEngine.playSound(2, 46, false);
                break;

            case 3:
                enterWaitMode();
                GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                        (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                break;

            case 4:
                GameEngine.following = false;
                GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                        (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                GameEngine.cameraMode = 8;
                break;

            case 5:
                // mode 5 cannot be entered while stateBytes[0] is 0; mode2 stays as it was.
                if (stateBytes[0] == 0) {
                    return;
                }
                if (actionCode == 4) {
                    GameEngine.following = false;
                    GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                            (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                }
                queuedAction = -1;
                queuedTarget = -1;
                break;

            case 6:
                // take control of another unit
                idleCounter2 = 0;

                // only units of kind 2 or 3 can be taken over. Any other target returns early,
                // after idleCounter2 was already reset.
                target2 = chaseTarget;
                if ((target2 == null) || !((target2.kind == 2)
                        || (target2.kind == 3))) {
                    return;
                }

                clearSelection();
                // mode2 is set here rather than at the end, so code called below already sees mode
                // 6.
                mode2 = 6;
                // a unit in action 13 is first prepared for mounting and moved onto the active
                // unit's position.
                if ((target2.controller.action == 13)) {
                    prepareMount(target2);
                    target2.x = GameEngine.activeUnit.x;
                    target2.y = GameEngine.activeUnit.y;
                }

                leader = target2;

                // the previously active unit is kept as playerUnit, and mode 0 later restores it
                // as activeUnit.
                GameEngine.playerUnit = GameEngine.activeUnit;
                GameEngine.activeUnit = leader;
                owner.stateFlags &= ~0x2000;
                lastActiveMob = leader;
                GameEngine.cameraMode = 1;

                GameEngine.jumpTo(leader.x, leader.y);
                GameEngine.refreshView();
                GameEngine.resetCamera();
                GameEngine.hudVisible = false;
                GameEngine.possessing = true;

                GameEngine.messageTime = 500;
                GameEngine.messageId = 1;

                GameEngine.setMusic(GameEngine.levelMusic);
                GameEngine.rebuildHud();
                GameEngine.refreshHud();

                // in a cutscene, every unit whose stateBytes[3] is 3 is sent action 2 toward the
                // new leader.
                if (GameEngine.cutsceneId != -1) {
                    Unit unit = Unit.entityHead;
                    while (unit != null) {
                        if (unit.controller != null
                                && unit.controller.stateBytes[0x3] == 0x3) {
                            unit.controller.setAction(0x2, target2);
                        }
                        unit = unit.next;
                    }
                } else {
                    if (GameEngine.tutorialStage == 1
                            && (GameEngine.activeUnit.controller.action == 0xa
                            || GameEngine.activeUnit.controller.action == 0
                            || GameEngine.activeUnit.controller.action == 0x9)) {
                        GameEngine.showMessage(5773, 10, 60, -1);
                    }
                }

                leader.controller.idleTicks2 = 0;
                leader.controller.attackBlockTimer = 0;
                leader.controller.animFrame = 0;
                leader.controller.idleTicks4 = 0;

                if (!leader.controller.isRiding()
                        && !leader.controller.isCarrying()
                        && !leader.controller.isHovering()) {
                    // item 4 must be in stock and playSoundAt(4) must succeed before the leader's
                    // stateBytes[0] becomes 4.
                    if ((GameEngine.itemCounts[4] > 0)
                            && playSoundAt(4)) {
                        if ((GameEngine.cutsceneId == -1)
                                || (GameEngine.playerCount == 0)
                                || (stateBytes[0] == 4)) {
                            leader.controller.stateBytes[0] = 0x4;
                        }
                    }
                }
                break;

            case 7:
                beginInteraction();
                break;

            case 8:
            case 9:
                resetMovement();
                attacking = false;
                break;

            case 10:
                GameEngine.dialogOpen = true;
                // the item count packs two 16-bit fields: 0x00030005 passes 3 from the high half
                // and 5 from the low half.
                GameEngine.openDialog(
                        ((ScreenConfig.width - 72) / 2),
                        (((ScreenConfig.height + 40) - 72) / 2),

                        150, 150,
                        (GameEngine.itemCounts[stateBytes[0]]) >> 16,
                        (GameEngine.itemCounts[stateBytes[0]]) & 0x0000ffff,
                        GameEngine.itemValue(stateBytes[0], 5),
                        GameEngine.itemValue(stateBytes[0], 4)
                );
                break;

            case 11:
                if ((actionCode == 4) || (actionCode == 5)) {
                    GameEngine.cameraMode = 8;
                    GameEngine.following = false;
                    GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                            (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                }
                // returns before mode2 is assigned and before the animation below is played.
                beginTargeting();
                return;

            case 19:
                // clearing stateBytes[0] makes the next updateMovement call fall through to
                // setMode(0).
                stateBytes[0] = 0;
                GameEngine.setMoveTarget((owner.x + (1 << 8 - 1)) >> 8,
                        (owner.y + (1 << 8 - 1)) >> 8, 0, 0);
                GameEngine.jumpTo(owner.x, owner.y);
                GameEngine.refreshView();
                GameEngine.refreshHud();
                break;
            // unknown modes return without updating mode2, although the resets above have already
            // run.
            default:
                return;
        }

        if ((mode2 == 10)
                && (mode2 != newMode)) {
            GameEngine.closeDialog();
        }

        // no animation when entering mode 0 from 4 or 5, when entering 9 from 6, or while
        // simulating.
        if (((newMode != 0)
                || ((actionCode != 4) && (actionCode != 5)))
                && ((newMode != 9)
                || (actionCode != 6)) && !(GameEngine.simulating)) {
            playAnimation(this, animId, (owner.facing), animDir);
        }

        mode2 = newMode;
    }

    /**
     * Re-picks the nearest targets. ambushTicks restarts only when the primary target changes, and
     * glowY only when the secondary one does.
     */
    public void refreshTargets() {
        Unit previous;
        previous = target2;
        target2 = findNearestModel(owner, false, false);
        if (previous != target2) {
            ambushTicks = 0;
            if (target2 != null) {
                target2.highlight();
            }
        }

        if ((target2 != null) && ((stateBytes[0] == 3)
                || (stateBytes[0] == 5))) {
            previous = secondaryTarget;
            secondaryTarget = findNearestModel(owner, true, false);
            if (previous != secondaryTarget) {
                glowY = 0;
                if (secondaryTarget != null) {
                    secondaryTarget.highlight();
                }
            }
        }
    }

    void clearPending() {
    }

    void resetIdleSlot() {
    }

    /**
     * Cycles targets. If the nearest target is unchanged, it advances to another candidate, and
     * the secondary target is cycled the same way.
     */
    public void updateTargets() {
        Unit previous;

        previous = target2;

        target2 = findNearestModel(owner, false, false);

        // with nothing in range, target2 becomes null and the secondary search is skipped.
        if (target2 == null) {
            return;
        }

        if (previous != target2) {
            ambushTicks = 0;
            if (target2 != null) {
                target2.highlight();
            }
        } else {
            Unit next = findNearestModel(owner, true, false);
            if (next != null) {
                target2 = next;
                ambushTicks = 0;
                target2.highlight();
            }
        }

        if (target2 != null) {
            if ((stateBytes[0] == 3)
                    || (stateBytes[0] == 5)) {
                previous = secondaryTarget;
                secondaryTarget = findNearestModel(owner, true, false);
                if (secondaryTarget == null) {
                    return;
                }

                if (previous != secondaryTarget) {
                    glowY = 0;
                    if (secondaryTarget != null) {
                        secondaryTarget.highlight();
                    }
                } else {
                    Unit next = findNearestModel(owner, false, true);
                    if (next != null) {
                        secondaryTarget = next;
                        glowY = 0;
                        secondaryTarget.highlight();
                    }
                }
            }
        }
    }

    /**
     * Picks a hover target from the four active buckets around the owner. The first qualifying
     * unit wins, not the closest one.
     */
    public void findHoverTarget() {

        Unit unit;
        if (Unit.allUnits == null) {
            currentTarget = null;
            return;
        }
        setSearchArea(
                ((owner.x + (1 << 8 - 1)) >> 8),
                ((owner.y + (1 << 8 - 1)) >> 8),
                72,
                72);
        Object found = null;
        for (int i = 0; i < 4; ++i) {
            if (Unit.activeBuckets[i] > -1
                    && Unit.activeBuckets[i] < Unit.allUnits.length) {
                unit = Unit.allUnits[Unit.activeBuckets[i]];
                while (unit != null) {
                    if (((unit.category == 2)
                            || (unit.category == 5)
                            || (unit.category == 3)
                            || (unit.category == 4)
                            || (unit.category == 7)
                            || (unit.category == 8))) {

                        // distance is measured from GameEngine.activeUnit, not from owner, with
                        // each 8.8 offset rounded like a position.
                        if ((mixValues((unit.x - GameEngine.activeUnit.x + (1 << 8 - 1)) >> 8,
                                (unit.y - GameEngine.activeUnit.y + (1 << 8 - 1)) >> 8)
                                < 30)
                                    && !GameEngine.isGroupHidden(unit.groupId)) {
                            currentTarget = unit;
                            return;
                        }
                    }
                    unit = unit.next;
                }
            }
        }
        currentTarget = null;
        return;
    }

    /**
     * Frees escorting units of kind 4 that lack flag 0x20 and puts them into action value. It also
     * clears the first four path nodes.
     */
    public void resetInteractions(int value) {
        for (Unit unit = Unit.entityHead; unit != null; unit = unit.next) {
            if (unit.controller != null
                    && unit.kind == 4
                    && unit.controller.escortMode != 0
                    && (unit.stateFlags & 0x20) == 0) {
                unit.controller.escortMode = 0;
                unit.controller.escortSlot = -1;
                unit.controller.target = null;
                unit.controller.setAction(value, null);
            }
        }
        for (int i = 0; i < 4; i++) {
            // pathNodes must have at least four slots; cleared entries lose their escort mode and
            // target.
            if (pathNodes[i] != null) {
                pathNodes[i].controller.escortMode = 0;
                pathNodes[i].controller.target = null;
                pathNodes[i] = null;
            }
        }
    }

    /**
     * mode 6 follows the leader, mode 19 moves no camera, and every other mode follows the owner.
     */
    void updateCamera() {
        if (mode2 == 6) {
            GameEngine.focusVehicle(((leader.x + (1 << 8 - 1)) >> 8),
                    ((leader.y + (1 << 8 - 1)) >> 8));
        } else if ((mode2 != 6) && (mode2 != 19)) {
            GameEngine.focusUnit(((owner.x + (1 << 8 - 1)) >> 8),
                    ((owner.y + (1 << 8 - 1)) >> 8));
        }
    }

    /**
     * Positive values accelerate, all others decelerate.
     */
    public void handleScroll(int value) {
        if (value > 0) {
            // the start-up sound plays only for the leader and only from below speed 500; hovering
            // and climbing use sound 48, swimming 49, walking 50, and diving none.
            if ((owner == leader) && (leader.speed < 500)) {
                if ((leader.controller.isHovering()) || (leader.controller.isDiving()) ||
                     (leader.controller.isSwimming()) || (leader.controller.isClimbing())) {
                    if ((leader.controller.isHovering()) || (leader.controller.isClimbing())) {
                        GameEngine.playSound(1, 48, false);
                    } else if (leader.controller.isSwimming()) {
                        GameEngine.playSound(1, 49, false);
                    }
                } else {
                    GameEngine.playSound(1, 50, false);
                }
            }
            accelerate();
        } else {
            if (leader != null && leader.speed > 2000 && !leader.controller.isHovering()
                    && !leader.controller.isClimbing() && !leader.controller.isDiving()) {
            }
            decelerate();
        }
    }

    /**
     * value is also stored in bestCombo. A value of 0 releases the drag, and a riding or hovering
     * unit stops its attack state.
     */
    public void handleDrag(int value) {
        bestCombo = value;

        if (value == 0) {
            if (isRiding() || isHovering()) {
                canAttack = false;
                animTicks = 0;
                arrived = false;
            }
            // returns early when no block timer is running.
            if (attackBlockTimer == 0) {
                return;
            }

            int reduced = Math.abs(attackBlockTimer) - 400;
            int remaining = 0;
            if (remaining < 0) {
                idleTicks2 = 0;
                attackBlockTimer = 0;
                return;
            }
            if (attackBlockTimer > 0) {
                attackBlockTimer = remaining;
            } else {
                attackBlockTimer = -remaining;
            }
            idleTicks2 = 0;
            return;
        }

        attackTimer = value;

        // direction reversed: snap facing to the current animation frame
        if ((attackBlockTimer != 0)
                && (((attackBlockTimer > 0) ? 1 : (attackBlockTimer == 0) ? 0 : -1)
                        != ((value > 0) ? 1 : (value == 0)
                                ? 0 : -1))) {
            attackBlockTimer = 0;
            owner.facing = (byte) directionFromFrame(owner.animator.frame);
            owner.heading = angleFromDirection((owner.facing)) << 8;
            if (leader == owner) {
            }
            // any reversal of drag direction also starts a camera shake of 800 and restarts
            // idleTicks4.
            camShake = 800;
            idleTicks4 = 0;
        }

        // behavior 1 suppresses turning, but the sounds below still play.
        if ((behavior
                != 1)) {
            if (value < 0) {
                turnLeft();
            }
            if (value > 0) {
                turnRight();
            }
        }

        // requires leader to be set.
        if ((leader.controller.isHovering())) {
            GameEngine.playSound(1, 48, false);
        } else if ((leader.controller.isSwimming())) {
            GameEngine.playSound(1, 49, false);
        } else if ((leader.controller.isClimbing())) {
            GameEngine.playSound(1, 32, false);
        }
    }

    /**
     * Leader speed comes from player input; every other unit recomputes its speed from zero each
     * tick.
     */
    void updateSpeed() {
        if ((leader == owner)
                && ((action == 13))
                && (isClimbing())) {
            limitSpeed(owner);
        }

        if ((leader == owner)) {
            applyPlayerSpeed();
        } else {
            owner.speed = 0;

            computeSpeed();
            // speedY uses the cosine of quarterTurn minus the angle, which is the sine; both parts
            // are divided by speedScale.
            owner.speedX = ((owner.speed * ScreenConfig.cosine(angleFromDirection(owner.facing))) / GameEngine.speedScale);
            owner.speedY = ((owner.speed * ScreenConfig.cosine((ScreenConfig.quarterTurn - angleFromDirection(owner.facing)))) / GameEngine.speedScale);

            applyMovement();
        }
    }

    /**
     * Sets the unit up for movement from velXY, which must hold at least seven entries.
     */
    public void computeMove(int[] velXY) {
        resetPath();

        hasMoveTarget = true;
        gridOffsetY = 0;
        lastTargetY = -1;
        blinkTimer = -1;
        wasMoving = false;
        animSpeed = -1;

        action = (owner.typeId);
        // types 1 and 5 are treated as 4, so the stat lookups use row 4 for them.
        if (((action == 1) || (action == 5))) {
            owner.typeId = 4;
            action = 4;
        }
        owner.typeId = GameEngine.spriteForType(action);
        combo = classStatTable[action][0];
        attackBlockTimer = 0;
        owner.targetIndex = -1;
        stateBytes[12] = -1;
        attacking2 = false;

        owner.stateFlags |= 3;
        if (action == 0) {
            owner.typeId = 23;
            owner.variant = 1;
            owner.stateFlags |= 0x20;
        }

        if (action == 9) {
            owner.typeId = 23;
            owner.variant = 1;
        }

        if (action == 10) {
            owner.typeId = 24;
            owner.variant = 2;
        }

        // obstacle avoidance receives whole-unit coordinates, and the switch to 8.8 comes after
        // it. A second call on the same unit would shift the position again.
        avoidObstacles(GameEngine.spriteTables[owner.typeId], owner.x, owner.y);

        // switch position to 8.8 fixed point
        owner.x = owner.x << 8;
        owner.y = owner.y << 8;

        if (action != 0
                && action != 10
                && action != 9) {
            // units of kind 3 with more than two variants get a random variant; actions 0, 9 and
            // 10 keep the fixed variant set above.
            if (owner.kind == 3 && owner.animator.sequence.variantCount > 0x2) {
                owner.variant = ScreenConfig.random(0, (owner.animator.sequence
                        .variantCount - 1));
            } else {
                owner.variant = 0;
            }
        }

        // bits 0xe0 of the tile flags are dropped from terrain.
        owner.terrain = ((GameEngine.tileFlags(GameEngine.tileAt(0, ((owner.x + (1 << 8 - 1)) >> 8),
                        ((owner.y + (1 << 8 - 1)) >> 8)))
                        & ~0xe0));
        owner.facing = (byte) 0;

        owner.animator.playSequence(owner.facing, -1);

        owner.layer = 3;

        initPhysics();
        initAnimation();

        delay = owner.baseDelay;

        // acceleration is 30% of top speed: a maxSpeed of 1000 gives 300.
        owner.acceleration = (short) ((owner.maxSpeed * 3) / 10);

        speedTable[1] = 3300;

        speedTable[0] = 500;

        owner.speed = 0;
        owner.facing = (byte) velXY[6];
        // the heading counts down 16 steps per facing, in 8.8: facing 2 gives (256 - 32) << 8 =
        // 57344.
        owner.heading = ((256 - (owner.facing * 16))) << 8;

        if (leader == owner) {
        }
        // a mounted unit that is not the leader plays sequence 16 and has no delay.
        if (leader != owner
                && action
                == 13) {
            owner.animator.playSequence(16, -1);
            delay = 0;
        } else {
            owner.animator.playSequence(owner.facing, -1);
        }

        updateBounds();

        cellWidth = ScreenConfig.clockTime;

        initStats();

        baseSpeed = classStatTable[action][0];
        animFrame = classStatTable[action][2];
        animStep = classStatTable[action][5];

        lastPosX = owner.x;
        lastPosY = owner.y;
        if ((owner.kind == 3)
                && (GameEngine.gameMode
                == 4)) {
            setAction(17, null);
        }

        actionCount = ScreenConfig.random(0, 100);
        eventCounter = 0;
        gridWidth = 0;
        gridSpacing = 0;
        gridHeight = owner.heading;
        gridOffsetX = 0;
        gridPadding = 0;
        aggroCounter = 0;
    }

    /**
     * action must index a row in classStatTable, tileMap and speedTable2; the last two have 15
     * rows.
     */
    public void logTables() {
        String s = "";
        for (int i = 0;
                i
                        < classStatTable[0].length;
                i++) {
            s
                    = s + (" " + classStatTable[action][i]);
        }
        String s1 = "";
        for (int i = 0;
                i
                        < tileMap[0].length;
                i++) {
            s1
                    = s1 + (" " + tileMap[action][i]);
        }
        String s2 = "";
        for (int i = 0;
                i
                        < speedTable2[0].length;
                i++) {
            s2
                    = s2 + (" " + speedTable2[action][i]);
        }

    }

}
