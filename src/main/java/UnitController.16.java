class UnitController
        implements GridMetrics {
    int kind;
    int state;
    final int maxSteps;
    boolean alive;
    int timer;
    int pathStep;
    final byte[] stateBytes;
    final short[] speedTable;
    public Unit target;
    static boolean paused = false;
    public Unit target2;
    public int velocityY;
    public int flags;
    public int focusX;
    public int focusY;
    public int killCount;
    public int superState;
    public int pauseCounter;
    public Unit owner;
    public static int minDelay = 20;
    public static int rangeShort = 40;
    public static int rangeLong = 176;
    public static int rangeStep = 40;
    /**
     * This is copied once when the class initialises, so later changes to Settings.moveSpeed do
     * not reach it.
     */
    public static int FRAME_DELAY = Settings.moveSpeed;
    public int clickCount;
    public static Unit entityHead = null;
    Unit[] pathNodes;
    static int cooldowns[] = new int[3];
    public static boolean debugMode = false;
    static Unit leader = null;
    static Unit lastActiveMob;
    public static short[][] frameTable = new short[15][7];
    public static short[][] offsetTable = new short[15][7];
    int action;
    int cycleTicks;
    static int bulletCount;
    static int battleStep;
    public boolean aiming;
    public boolean isAttacking;
    public int actionCooldown;
    public byte retargetCooldown;
    int drawX;
    int drawY;
    int speed;
    int delay;
    static SpriteAnimator sharedAnimator = new SpriteAnimator();
    public int power;
    public boolean isPending;
    public static boolean synced;
    public static boolean frozen;
    int blockedTicks;
    static int actionCount2;
    static boolean tutorialLevel = false;
    static boolean fleeing = false;
    static boolean landingEnabled = true;
    static SpriteAnimator fxPool = new SpriteAnimator();
    static SpriteAnimator backupTimer = new SpriteAnimator();
    static final int TOTAL_SIZE = BASE_SIZE + EXTRA_SIZE;
    static int chargeState = -1;
    static int commandCount = 0;
    static boolean isLevelDone = false;
    static boolean isCheatOn = false;
    static Unit exitMarker;
    static int hudLevel;
    static int hudLives = -1;
    static int hudBombs = -1;
    static int pushX = 0;
    static int pushY = 0;
    boolean locked;
    static Asset asset;
    public static int refreshTimer;
    static boolean active;
    public static int mode2;
    public static int chargeDistance;
    public static boolean isCharging;
    public static boolean finished;
    public int animId;
    public int animDir;
    public int animCounter;
    public static byte[] mapData;

    // Positions are fixed point with 8 fractional bits; "+ 128 >> 8" rounds to whole pixels.
    public void stepTowardTarget() {
        int oldX = owner.posX, oldY = owner.posY;
        // The cell is sampled before moving, so the layer and tryMoveSafely both use the origin
        // tile rather than the destination.
        int tile = GameEngine.cellIndex(0, owner.posX + 128 >> 8, owner.posY + 128 >> 8);
        int[] dir = new int[2];
        computeMove(dir);
        int dx = dir[0];
        int dy = dir[1];
        owner.speed = dx;
        // Positions carry 8 fractional bits, so the step is in 1/256 pixel units. For example,
        // frameTime 40 and FRAME_DELAY 64 give (2560 + 128) >> 8 = 10.
        int px = GameCanvas.frameTime * FRAME_DELAY + 128 >> 8;
        int py = GameCanvas.frameTime * FRAME_DELAY + 128 >> 8;
        owner.posX += dx * px;
        owner.posY += dy * py;
        owner.layer = GameEngine.tileAt(tile) & ~0xe0;
        // The top three tile bits hold a class, and class 0xc0 marks a slope. The low bits are
        // used as the layer.
        boolean slope = (GameEngine.tileAt(GameEngine.cellIndex(0, owner.posX + 128 >> 8, owner.posY + 128 >> 8)) & 0xe0) == 0xc0;
        if (dx > 0 && slope) {
            animId = 185;
            animDir = -1;
            applyEffect(this, animId, owner.direction, animDir);
        } else if (dx < 0 && slope) {
            animId = 184;
            animDir = -1;
            applyEffect(this, animId, owner.direction, animDir);
        } else if (dy > 0 && blockedTicks >= 2) {
            animId = 187;
            animDir = 1;
            animCounter = 0;
            applyEffect(this, animId, owner.direction, animDir);
        } else if (animId != 187 || animCounter >= 4 && dy <= 0) {
            animId = 186;
            animDir = -1;
            animCounter = 0;
            applyEffect(this, animId, owner.direction, animDir);
        }
        if (animId == 187) animCounter++;
        // Diagonal input is reduced to horizontal before the move test.
        if (dx != 0) dy = 0;
        // Operator precedence makes this "(dy != 1 and (no horizontal input or on a slope)) or the
        // move fails". In that case the position is rolled back, except that X is kept on a slope
        // so slopes still carry the unit sideways.
        if (dy != 1 && (dx == 0 || slope) || !tryMoveSafely(tile, dx, dy)) {
            blockedTicks = -1;
            if (!slope) owner.posX = oldX;
            owner.posY = oldY;
        } else {
            // When blockedTicks is -1, the new position is kept and this call returns before the
            // sprite and scroll updates. Otherwise the position is restored.
            if (blockedTicks == -1) return;
            owner.posX = oldX;
            owner.posY = oldY;
        }
        owner.sprite.x = owner.posX + 128 >> 8;
        owner.sprite.y = owner.posY + 128 >> 8;
        GameEngine.scrollStep = 8;
        GameEngine.scrollTo(owner.posX + 128 >> 8, owner.posY + 128 >> 8, focusX, focusY);
    }

    public void updateVelocityTowards(Unit target, boolean perpendicular) {
        // The delta is owner minus target, so the resulting velocity points away from the target.
        int dx = owner.posX - target.posX;
        int dy = owner.posY - target.posY;
        // Each axis is pushed 24 px away from zero, and a zero delta counts as positive. This
        // keeps dist large, and the +1 rules out division by zero. For example, dx 10 px and dy 0
        // become 34 px and 24 px, giving dist (14848 + 128 >> 8) + 1 = 59 and pathStep 32 * (8704
        // / 59) = 4704.
        dx += 24 * (dx < 0 ? -1 : 1) << 8;
        dy += 24 * (dy < 0 ? -1 : 1) << 8;
        int dist = (Math.abs(dy) + Math.abs(dx) + 128 >> 8) + 1;
        owner.pathStep = 32 * (dx / dist);
        owner.velocityY = 32 * (dy / dist);
        // The perpendicular case skips the momentum share, the facing update and the damping of
        // the target.
        if (perpendicular) return;
        // Each axis gains a share of the target's speed on the other axis.
        owner.pathStep += Math.abs(target.velocityY) * ((dx + 128 >> 8) + (dx < 0 ? -1 : 1)) / (dist * 2);
        owner.velocityY += Math.abs(target.pathStep) * ((dy + 128 >> 8) + (dy < 0 ? -1 : 1)) / (dist * 2);
        // This is a 16-step facing. Down gives -4 + 16 = 12, up gives 4, right gives 0 and left
        // gives 8. Vertical takes priority.
        owner.direction = 0;
        if (owner.velocityY > 0) owner.direction -= 4;
        else if (owner.velocityY < 0) owner.direction += 4;
        else if (owner.pathStep > 0) owner.direction /= 2;
        else if (owner.pathStep < 0) owner.direction = (byte) (8 - owner.direction / 2);
        if (owner.direction < 0) owner.direction += 16;
        // The target is damped to 80% per call, with truncation, so 7 becomes 5.
        target.pathStep = target.pathStep * 8 / 10;
        target.velocityY = target.velocityY * 8 / 10;
    }

    boolean moveBeside(Unit target, boolean firstTry) {
        // For kind 1, a target in action 11 with positive chargeDistance, or in action 13, is
        // handled here and never reaches the placement code below.
        if (owner.kind == 1) {
            if (target.behavior.action == 11 && chargeDistance > 0 ||
                    target.behavior.action == 13) {
                if (target.behavior.action == 13 && chargeState == 0) {
                    if (GameEngine.vehicle.behavior.resetCurrent()) {
                        finished = false;
                        chargeState = -1;
                        return true;
                    }
                } else if (tutorialLevel || fleeing) {
                    // stop the leader
                    leader.velocityY = 0;
                    leader.pathStep = 0;
                    leader.behavior.pathStep = 0;
                    leader.speed = 0;
                    finished = true;
                    if (owner.kind == 1 && leader != null && leader.behavior.isMoving())
                        GameEngine.playSound(1, 22, false);
                    return true;
                }
                return false;
            }
        }
        tutorialLevel = false;
        if (GameEngine.transitionActive) return false;
        // A moving target is refused, and actionCount2 records that as 2.
        if (owner.kind == 1 && target.speed != 0) {
            actionCount2 = 2;
            return false;
        }
        actionCount2 = 0;
        // In this branch the player leaves the vehicle beside the leader. leader and
        // GameEngine.vehicle must both be set when GameEngine.vehicle is non-null.
        if (target == GameEngine.player && owner.kind == 1) {
            if (GameEngine.vehicle == null) {
                active = false;
                return true;
            }
            GameEngine.vehicle.damage = leader.posX;
            GameEngine.vehicle.burst = leader.posY;
            GameEngine.vehicle.lastLayer = leader.lastLayer;
            GameEngine.vehicle.layer = leader.layer;
            GameEngine.vehicle.behavior.clickCount = leader.behavior.clickCount;
            if (!setTarget(leader, firstTry))
                return false;
            // bulletCount and battleStep are whole-pixel offsets, shifted into the 8-bit fixed
            // point.
            GameEngine.vehicle.posX = leader.posX + (bulletCount << 8);
            GameEngine.vehicle.posY = leader.posY + (battleStep << 8);
            mode2 = 0;

            clearModelDirect(GameEngine.vehicle);
            GameEngine.vehicle.layer = GameEngine.player.layer;


            Unit u = findNearestModel(GameEngine.vehicle, Unit.activeHead, true, true);
            int blockedTile = GameEngine.tileAt(GameEngine.cellIndex(0, GameEngine.vehicle.posX + 128 >> 8, GameEngine.vehicle.posY + 128 >> 8));
            int hidingTile = GameEngine.tileAt(GameEngine.cellIndex(0, leader.posX + 128 >> 8, leader.posY + 128 >> 8));
            // Placement is refused with mode2 = 6 unless the vehicle cell is class 0, the leader
            // cell is class 64, the height gain is at most 2 and isBlockedAt2 accepts the spot.
            if (target.behavior.isSpecialA() && !fleeing &&
                    (((blockedTile & 0xe0) == 0) == false ||
                            ((hidingTile & 0xe0) == 64) == false ||
                            (blockedTile & ~0xe0) - leader.layer > 2 ||
                            !target.behavior.isBlockedAt2(GameEngine.vehicle.posX + 128 >> 8, GameEngine.vehicle.posY + 128 >> 8))) {
                mode2 = 6;
                return false;
            }


            // One retry is made with firstTry inverted. If the spot is still grounded or taken by
            // another unit, it gives up.
            if (!target.behavior.isSpecialA() && target.behavior.action != 11 && target.behavior.action != 13 && !fleeing &&
                    (isOnGround(GameEngine.vehicle, true) || u != null && u != GameEngine.player)) {
                setTarget(leader, !firstTry);
                GameEngine.vehicle.posX = leader.posX + (bulletCount << 8);
                GameEngine.vehicle.posY = leader.posY + (battleStep << 8);

                clearModelDirect(GameEngine.vehicle);
                u = findNearestModel(GameEngine.vehicle, Unit.activeHead, true, true);
                if (isOnGround(GameEngine.vehicle, true) || u != null && u != GameEngine.player) {
                    mode2 = 6;
                    return false;
                }


            }
            // mode2 ends at 6 on success as well as on failure.
            mode2 = 6;


            GameEngine.vehicle.behavior.setMode(0);
            if (target.behavior.action == 11 || target.behavior.action == 13 || target.behavior.isSpecialA())
                GameEngine.player.layer = blockedTile & ~0xe0;
            else
                GameEngine.player.layer = leader.layer;
            GameEngine.player.sprite.x = (GameEngine.player.posX + 128 >> 8) - SpriteAnimator.cellState[0][13];
            GameEngine.player.sprite.y = (GameEngine.player.posY + 128 >> 8) - SpriteAnimator.baseOffsetY(0);

            if (GameEngine.hintIndex != -1) {
                // Units with stateBytes[3] == 2 that target the leader and have flag 0x1000 are
                // moved and switched along with the player.
                for (Unit o = Unit.activeHead; o != null; o = o.next) {
                    if (o.behavior != null) {
                        if (o.behavior.stateBytes[3] == 2) {
                            if (o.behavior.target == leader &&
                                    (o.flags & 0x1000) == 4096) {
                                o.behavior.moveBeside(leader, false);
                                o.behavior.setAction(3, GameEngine.player);
                            }
                        }
                    }
                }
            }
            // Clears bits 21 and 22 of the leader's flags.
            leader.flags &= ~0x600000;
            leader.velocityY = 0;
            leader.pathStep = 0;
            leader.behavior.pathStep = 0;
            leader.speed = 0;
            leader.behavior.resetMotion();
            if (leader.behavior.isMoving())
                GameEngine.playSound(1, 22, false);
            // The leader and vehicle are cleared only after the follower loop, the motion reset
            // and the sound check have used them.
            leader = null;
            GameEngine.vehicle = null;
            target2 = null;
            GameEngine.refreshNeeded = true;

            GameEngine.messageDelay = 500;
            GameEngine.messageId = -1;
            if (GameEngine.hintIndex >= 0 &&
                    (GameEngine.hintType(GameEngine.hintIndex) == 5 ||
                            GameEngine.hintType(GameEngine.hintIndex) == 4)) {
                GameEngine.closeHint();
                GameEngine.hintIndex = -1;
            }
            GameEngine.refreshView();
            active = false;
            return true;
        }
        if (!setTarget(target, firstTry)) return false;
        owner.posX = target.posX + (bulletCount << 8);
        owner.posY = target.posY + (battleStep << 8);
        int curTile = GameEngine.tileAt(GameEngine.cellIndex(0, owner.posX + 128 >> 8, owner.posY + 128 >> 8));
        int newLayer = curTile & ~0xe0;
        // A neutral tile inherits the target's layer instead of its own low bits.
        if (GameEngine.isLayerNeutral(curTile)) newLayer = target.layer;
        // A spot higher than the target is retried once with the other firstTry. It fails if the
        // spot is still higher.
        if (newLayer > target.layer) {
            setTarget(target, !firstTry);
            owner.posX = target.posX + (bulletCount << 8);
            owner.posY = target.posY + (battleStep << 8);
            curTile = GameEngine.tileAt(GameEngine.cellIndex(0, owner.posX + 128 >> 8, owner.posY + 128 >> 8));
            newLayer = curTile & ~0xe0;
            if (GameEngine.isLayerNeutral(curTile)) newLayer = target.layer;
            if (newLayer > target.layer)
                return false;
        }
        owner.sprite.x = owner.posX + 128 >> 8;
        owner.sprite.y = owner.posY + 128 >> 8;
        if (target.behavior.action == 11 || target.behavior.action == 13 || target.behavior.isSpecialA())
            owner.layer = newLayer;
        else
            owner.layer = target.layer;
        target2 = null;
        owner.speed = speedTable[1];
        active = false;
        if (leader != null && leader.behavior.isMoving()) {

        }
        return true;
    }

    boolean canLandBeside(Unit target, boolean firstTry) {
        // This reads as (kind 1 and target moving) or landing disabled.
        if (owner.kind == 1 && target.speed > 0 || !landingEnabled) return false;
        if (locked) return false;
        if (action == 13 && chargeState == 4) return true;
        if (chargeDistance < 140 && (target.behavior.action == 11 || target.behavior.action == 13)) return false;
        if (GameEngine.transitionActive) return false;
        if (target == GameEngine.player) {
            // When the target is the player, leader must be non-null.
            int leaderTile = GameEngine.tileAt(GameEngine.cellIndex(0, leader.posX + 128 >> 8, leader.posY + 128 >> 8));
            if (isSpecialA() && (leaderTile & 0xe0) != 64) return false;
            if (!setTarget(leader, firstTry)) return false;
            int x = leader.posX + (bulletCount << 8);
            int y = leader.posY + (battleStep << 8);
            if (isSpecialA() && !isBlockedAt2(x + 128 >> 8, y + 128 >> 8)) return false;
            int landingTile = GameEngine.tileAt(GameEngine.cellIndex(0, x + 128 >> 8, y + 128 >> 8));
            // This is the only path that returns true for the player: special mode, a class-0
            // landing cell and a height gain under 3.
            if (isSpecialA() && (landingTile & 0xe0) == 0 && (landingTile & ~0xe0) - leader.layer < 3) return true;
        }
        return false;
    }

    void spawnFollower() {
        Unit follower = null;
        // Every matching follower is moved and given the action in its stateBytes[4]. follower
        // keeps the last one found.
        for (Unit o = Unit.activeHead; o != null; o = o.next) {
            if (o.behavior != null && o.behavior.stateBytes[3] == 2 && o.behavior.target == owner) {
                o.behavior.moveBeside(owner, false);
                follower = o;
                o.behavior.setAction(o.behavior.stateBytes[4], GameEngine.player);
            }
        }
        // A new unit is spawned only when no existing follower took over.
        if (follower == null) {
            Unit spawned;
            if ((owner.flags & 0x20) != 0) {
                spawned = GameEngine.spawnItem(owner.posX, owner.posY, true, -1, -1);
                spawned.behavior.setAction(9, GameEngine.player);
            } else {
                spawned = GameEngine.spawnUnit(owner.posX, owner.posY, false, !isElite() && !isChampion() ? GameCanvas.random(0, 2) == 0 : false, -1, -1);
                if (isElite() || isChampion()) {
                    spawned.skin = stateBytes[21];
                    spawned.variant = stateBytes[22];
                }
                spawned.behavior.setAction(7, GameEngine.player);
            }
            spawned.behavior.spawned = true;
            GameEngine.spawnCount++;
            spawned.behavior.moveBeside(owner, false);
            spawned.speed = 0;
            spawned.behavior.resetMotion();
            spawned.layer = owner.layer;
        }
        // The owner becomes kind 2, and enemyCount is clamped so it never goes below 0.
        owner.kind = 2;
        if (--GameEngine.enemyCount < 0) GameEngine.enemyCount = 0;
    }

    public void onActionEvent(int i, Unit e) {
        // The low byte selects the event, and the bits above it carry the payload.
        switch (i & 0xFF) {
            case 6:
                // Because of precedence this is ((728 * i + 128) >> 8) >> 8 & 0xFF, with i still
                // including the event byte. For example, payload 2 gives i = 518 and damage 5.
                takeDamage(728 * i + 128 >> 8 >> 8 & 0xFF);
                if ((owner.flags & 0x800) != 0x800)
                    GameEngine.recordStat(3);
                actionCooldown = 2;
                if (GameEngine.hintIndex != -1 && GameEngine.hintId == 345 && !GameEngine.hintShown && e == GameEngine.player && owner == GameEngine.hintTarget) {
                    GameEngine.hintTimer = 5720;
                    GameEngine.advanceHint();
                }
                if ((owner.flags & 0x20) != 0 && owner.kind != 2 && (owner.flags & 0x800) != 0x800)
                    GameEngine.recordStat(8);
                if (owner.ammo <= 0 && owner.kind == 3 && (owner.flags & 0x800) != 0x800) {
                    GameEngine.recordStat(7);
                    if ((owner.flags & 0x20) != 0 && owner.kind != 2 && (owner.flags & 0x800) != 0x800)
                        GameEngine.recordStat(9);
                }
                // This path hands off to spawnFollower and returns, so notifyEvent is skipped.
                if (owner.kind == 3 && stateBytes[3] == 0 && (owner.flags & 0x800) == 0 && owner.targetIndex == -1) {
                    spawnFollower();
                    return;
                }
                if ((owner.flags & 0x800) != 0)
                    GameEngine.notifyEvent(owner, i);
                break;
            case 7:
                if ((owner.flags & 0x800) != 0 && GameEngine.hintId != 371) {
                    if (GameEngine.hintIndex != -1 && GameEngine.hintId == 347)
                        GameEngine.advanceHint();
                    GameEngine.notifyEvent(owner, i);
                }
                // Event 7 always ends the turn, whether or not the flag test passed.
                endTurn();
                break;
            case 9:
                if (GameEngine.damageDisabled) break;
                int dist = i >> 8 & 255;
                takeDamage(dist);
                break;
            default:
                break;
        }
    }

    public static void resetState2() {
        chargeState = -1;
        commandCount = 0;
        isLevelDone = false;
        isCheatOn = false;
        exitMarker = null;
    }

    public static void startSequence(Unit seq) {
        fxPool.seekFrame(GameEngine.animations[15]);
        backupTimer.seekFrame(GameEngine.animations[15]);
        // The player's facing is shifted by two, so 3 becomes 12, and the angle is kept with 8
        // fractional bits.
        seq.direction = (byte) (GameEngine.player.direction << 2);
        seq.angle = snapAngle(seq.direction) << 8;
        // With no exitMarker the sequence starts at state 0. Otherwise it resumes at 2, and the
        // marker is consumed.
        if (exitMarker == null) {
            chargeState = 0;
            plotSprite(seq, 112, -1, true);
        } else {
            isCharging = true;
            plotSprite(seq, 116, 1, true);
            chargeState = 2;
        }
        exitMarker = null;
        finished = false;
        isLevelDone = false;
    }

    public static void advanceStage(Unit seq) {
        fxPool.advance(GameCanvas.frameTime);
        backupTimer.advance(GameCanvas.frameTime);
        // The state runs 0 to 1, then 2, 3, 4, 5 and 6, which loops to 0 or ends at -1. State 1 is
        // not advanced here.
        switch (chargeState) {
            case 0:
                leader.velocityY = 0;
                leader.pathStep = 0;
                leader.behavior.pathStep = 0;
                leader.speed = 0;
                seq.behavior.handleDrag(0);

                pushX = 0;
                pushY = 0;
                chargeState = 1;
                int n = GameEngine.vehicle.layer;
                GameEngine.vehicle.behavior.resetCurrent();
                GameEngine.player.behavior.setMode(19);
                if (n <= GameEngine.player.layer)
                    GameEngine.player.layer = n;
                // Storing seq here makes the next startSequence begin at state 2.
                UnitController.exitMarker = seq;
                break;
            case 2:
                if (fxPool.isFinished()) {
                    plotSprite(seq, 120, 1, true);
                    chargeState = 3;
                    commandCount = 0;
                    hudLives = -1;
                    hudBombs = -1;
                    isCheatOn = false;
                    GameEngine.vehicle.layer = 39;
                }
                break;
            case 3:
                int c = fxPool.frameCount();
                // This ramps from 0 up to the current percent over the animation. Frame 5 of 10 at
                // 100 gives 50.
                chargeDistance = fxPool.frameIndex * getSpeedPercent() / c;
                if (fxPool.isFinished()) {
                    plotSprite(seq, 757, -1, false);
                    chargeState = 4;
                    chargeDistance = getSpeedPercent();
                    isCharging = false;
                }
                GameEngine.playSound(1, 32, false);
                break;
            case 4:
                commandCount += GameCanvas.frameTime;


                if (seq.behavior.stateBytes[11] <= 2)
                    plotSprite(seq, 757, -1, false);
                else
                    plotSprite(seq, 124, -1, true);
                if (finished || GameEngine.isKeyPressed(6)) {
                    finished = true;
                    leader.velocityY = 0;
                    leader.pathStep = 0;
                    leader.behavior.pathStep = 0;
                    leader.speed = 0;
                }
                // The timer is capped at 6000. Reaching it forces the finish and sets isCheatOn,
                // which makes state 6 charge timeoutPenalty against vehicle ammo.
                if (commandCount >= 6000) {
                    commandCount = 6000;
                    leader.velocityY = 0;
                    leader.pathStep = 0;
                    leader.behavior.pathStep = 0;
                    leader.speed = 0;
                    finished = true;
                    isCheatOn = true;
                }
                chargeDistance = getSpeedPercent();
                if (finished) {
                    plotSprite(seq, 128, 1, true);
                    chargeState = 5;
                    seq.behavior.shiftScanOffset();
                    seq.posY += hudLevel;

                    chargeDistance = getSpeedPercent() + (hudLevel + 128 >> 8);

                }
                break;
            case 5:
                c = fxPool.frameCount();
                int frameIndex = fxPool.frameIndex;
                // This ramps the state 4 end value back down to 0 over the animation.
                chargeDistance = getSpeedPercent() + (hudLevel + 128 >> 8) - frameIndex * (getSpeedPercent() + (hudLevel + 128 >> 8)) / c;
                if (fxPool.isFinished()) {
                    plotSprite(seq, 132, 1, true);
                    chargeState = 6;
                    chargeDistance = 0;
                    GameEngine.playSound(1, 26, false);
                }
                break;
            case 6:
                if (fxPool.isFinished()) {
                    if ((GameEngine.tileAt(GameEngine.cellIndex(0, UnitController.leader.posX + 128 >> 8,
                            UnitController.leader.posY + 128 >> 8)) & 0xe0) == 64) {
                        // On a class-64 cell the sequence ends at once, without the ammo penalty.
                        GameEngine.player.behavior.handleState(7, (Unit) null);
                        chargeState = -1;
                    } else {
                        if (isCheatOn)
                            GameEngine.vehicle.ammo -= GameEngine.timeoutPenalty;
                        if (GameEngine.vehicle.ammo <= 0) {
                            GameEngine.player.behavior.handleState(7, (Unit) null);
                            chargeState = -1;
                        } else {
                            plotSprite(seq, 112, -1, true);
                            chargeState = 0;
                        }
                    }
                    finished = false;
                }
                break;
            default:
                break;
        }
    }

    public static int getSpeedPercent() {
        if (chargeState >= 4)
            return 100 - 30 * commandCount / 6000;
        return 100;
    }

    public void shiftScanOffset() {

        // This searches for positive Y first and falls back to negative Y.
        if (!findClearOffset(true))
            findClearOffset(false);
    }

    public boolean findClearOffset(boolean forward) {
        int x = leader.posX;
        int y = leader.posY;

        int found = 0;

        int i = GameEngine.tileAt(GameEngine.cellIndex(0, x + 128 >> 8, y + 128 >> 8));
        // hudLevel is reset on every call and keeps its partial value if the search fails.
        hudLevel = 0;
        int yinc = 24 << 8;
        if (!forward) yinc = -yinc;
        // The offset steps 24 px while the tile's low bits are 31 or more.
        while ((i & ~0xe0) >= 31) {
            found = 1;
            hudLevel += yinc;
            if ((y + hudLevel) / yinc + 128 >> 8 > GameEngine.mapHeight)
                return false;
            i = GameEngine.tileAt(GameEngine.cellIndex(0, x + 128 >> 8, y + hudLevel + 128 >> 8));
        }
        // After any step, half a step (12 px) is added past the last blocked row.
        if (found != 0)
            hudLevel += yinc >> 1;
        return true;
    }

}
