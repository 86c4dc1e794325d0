/**
 * Per-unit combat and event logic, with static state shared by all units for aim streaks, follow
 * state and effect slots.
 */
class UnitController implements GridMetrics {
    int timer;
    final int maxSteps;
    boolean hasTarget;
    int frameIndex;
    final byte[] stateBytes;
    public Unit target2;
    public Unit focus;
    public int flags;
    public int kills;
    public int posX;
    public int pauseTicks;
    public Unit owner;
    public static int attackRange3;
    public static int attackRange2;
    public static int ATTACK_RANGE;
    public static int BOX_WIDTH;
    public static int BOX_HEIGHT;
    public boolean isActive;
    public static Unit entityHead;
    public static Unit aimTarget;
    static Unit cachedModel;
    static int frameDelayA;
    static Unit bossModel;
    static int frameDelayB;
    static boolean attackLocked;
    static int clickX;
    static int clickY;
    Unit[] pathNodes;
    static final byte[] directionOrder;
    public int followCount;
    public static boolean canReachTarget;
    public static boolean canReachSecond;
    static Unit leader;
    int animFrame;
    static SpriteAnimator countdown_timer;
    int idleTicks;
    int cooldown2;
    static boolean isTutorial;
    static boolean fleeing;
    static SpriteAnimator backupTimer;
    static int activeSlot;
    static SpriteAnimator[] effectSlots;
    int knockbackTicks;
    static int burstCount;
    static int comboCount;
    public static int mode2;
    public static boolean finished;
    public int animId;
    public int animDir;
    public int primaryPenalty;
    public int secondaryPenalty;
    public int accuracy;
    public static byte[] decodedBytes;

    static {
        attackRange3 = 40;
        attackRange2 = 176;
        ATTACK_RANGE = 40;
        BOX_WIDTH = 400;
        BOX_HEIGHT = 200;
        entityHead = null;
        aimTarget = null;
        cachedModel = null;
        frameDelayA = 10;
        bossModel = null;
        frameDelayB = 10;
        directionOrder = new byte[]{0, 2, 1, 3};
        canReachTarget = false;
        canReachSecond = false;
        leader = null;
        countdown_timer = new SpriteAnimator();
        isTutorial = false;
        fleeing = false;
        backupTimer = new SpriteAnimator();
        // An activeSlot of -1 means no effect sequence is running.
        activeSlot = -1;
        effectSlots = new SpriteAnimator[32];
    }


    public void updateAi() {
        // While the AI is frozen every owner except kind 2 only drops its firing flags and does
        // nothing else.
        if(GameEngine.aiFrozen && owner.kind != 2) {
            owner.flags &= ~0x18;
            return;
        }
        GameEngine.prepareWeapon(stateBytes[0]);
        // A shot fires only after idleTicks passes the weapon's stat 4, which acts as its fire
        // delay.
        if(idleTicks > GameEngine.weaponStat(stateBytes[0], 4)) {
            if(owner.kind == 1) {
                applyEffect(this, animId, owner.direction, animDir);
            }
            canReachTarget = false;
            canReachSecond = false;
            idleTicks = 0;
            int tickCounter = GameEngine.ammoCounts[normalizeDirection(stateBytes[0])];
            // Ammo is only spent when a weapon is held, the owner is not kind 2, the weapon is not
            // the unlimited one of the active mission, and the mission kind is not 388 or 389.
            if(stateBytes[0] != 0 && owner.kind != 2 && (GameEngine.activeMission < 0 || GameEngine.unlimitedWeapon == 0 || stateBytes[0] != GameEngine.unlimitedWeapon - 1)
                    && (GameEngine.activeMission < 0 || GameEngine.missionKind != 389 && GameEngine.missionKind != 388)) {
                if(tickCounter <= 0) {
                    return;
                }
                // Weapons 3 and 5 spend two rounds per shot, because they also fire at a second
                // target below.
                if(stateBytes[0] != 3 && stateBytes[0] != 5) {
                    tickCounter--;
                } else {
                    tickCounter -= 2;
                }
                GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] = tickCounter;
                if(tickCounter <= 0 && stateBytes[0] != 8 && stateBytes[0] != 9) {
                    if(GameEngine.activeMission != -1 && (GameEngine.missionKind == 389 || GameEngine.missionKind == 388 || GameEngine.missionKind == 361)) {
                        GameEngine.abortMission();
                    }
                    if(stateBytes[0] > 0) {
                        // Weapons 1-3 share one ammo slot and 4-5 another, so emptying any of them
                        // drops the whole group from the mask; others clear only bit (weapon - 1).
                        if(stateBytes[0] != 1 && stateBytes[0] != 2 && stateBytes[0] != 3) {
                            if(stateBytes[0] != 4 && stateBytes[0] != 5) {
                                GameEngine.weaponMask &= ~(1 << stateBytes[0] - 1);
                            } else {
                                GameEngine.weaponMask &= ~8;
                                GameEngine.weaponMask &= ~0x10;
                            }
                        } else {
                            GameEngine.weaponMask &= ~1;
                            GameEngine.weaponMask &= ~2;
                            GameEngine.weaponMask &= ~4;
                        }
                    }
                    // A second cycle is needed when the first lands on slot 0; if it is still 0,
                    // mode is reset.
                    cycleMode();
                    if(stateBytes[0] == 0) {
                        cycleMode();
                    }
                    if(stateBytes[0] == 0) {
                        setMode(0);
                    }
                }
                if(tickCounter < 0) {
                    return;
                }
                // low 16 bits empty while the higher bits are still set
                if((tickCounter & 0xffff) == 0 && (tickCounter & ~0xffff) != 0) {
                    GameEngine.aiFrozen = true;
                    setAiLocked(true);
                    applyEffect(this, animId, owner.direction, 1);
                    if(stateBytes[0] == 9) {
                        idleTicks = 1 + GameEngine.weaponStat(stateBytes[0], 5);
                        updateAttackTimer();
                    }
                }
            }
            if((owner.flags & 0x18) != 24) {
                owner.flags |= 0x18;
            }
            if(owner == GameEngine.player && target2 != null && (target2.flags & 0x800) != 2048) {
                scanForIntruders();
            }
            if(GameEngine.scriptedShot) {
                GameEngine.weaponStat(stateBytes[0], 3);
                if(GameEngine.scriptedTarget != null && GameEngine.scriptedTarget.kind == 4) {
                    GameEngine.spawnEffect(SpriteAnimator.layoutTable[0][13] + GameEngine.viewX + GameEngine.viewWidth / 2 << 8, SpriteAnimator.rowOffset(0) + GameEngine.viewY + GameEngine.viewHeight / 2 << 8, 2);
                } else {
                    GameEngine.spawnEffect(SpriteAnimator.layoutTable[0][13] + GameEngine.viewX + GameEngine.viewWidth / 2 << 8, SpriteAnimator.rowOffset(0) + GameEngine.viewY + GameEngine.viewHeight / 2 << 8, 1);
                }
                if(GameEngine.scriptedTarget != null) {
                    GameEngine.scriptedTarget.behavior.setAlertState(0);
                    GameEngine.scriptedTarget.behavior.handleEvent(7, (Unit) null);
                    GameEngine.resetScript();
                    GameEngine.killUnit(GameEngine.scriptedTarget, true);
                }
                GameEngine.playWeaponSound(stateBytes[0]);
            } else
            if(target2 != null) {
                GameEngine.playWeaponSound(stateBytes[0]);
                // positions are 24.8 fixed point, rounded to whole pixels here
                canReachTarget = (canReachTile((target2.posX + (1 << (8 - 1))) >> 8, ((target2.posY + (1 << (8 - 1))) >> 8) - 48) || indexOfModel(target2) < 48 << 8) && (!Unit.isOnOpenGround(target2) || target2.layer >= owner.layer) && (!Unit.isOnOpenGround(owner) || target2.layer <= owner.layer);
                // Weapons 8 and 9 always count as reaching the target.
                if(stateBytes[0] >= 8) {
                    canReachTarget = true;
                }
                if(!canReachTarget) {
                    performAttack();
                } else {
                    attackTarget(target2);
                }
                // Weapons 3 and 5 also try entityHead, falling back to target2 when there is none.
                if(stateBytes[0] == 3 || stateBytes[0] == 5) {
                    if(entityHead != null) {
                        canReachSecond = (canReachTile((entityHead.posX + (1 << (8 - 1))) >> 8, ((entityHead.posY + (1 << (8 - 1))) >> 8) - 48) || indexOfModel(entityHead) < 48 << 8) && (!Unit.isOnOpenGround(entityHead) || entityHead.layer >= owner.layer) && (!Unit.isOnOpenGround(owner) || entityHead.layer <= owner.layer);
                        if(!canReachSecond) {
                            performAttack();
                        } else {
                            attackTarget(entityHead);
                        }
                    } else
                    if(!canReachTarget) {
                        performAttack();
                    } else {
                        attackTarget(target2);
                    }
                    GameEngine.playWeaponSound(stateBytes[0]);
                }
            } else {
                performAttack();
            }
        } else
        if(target2 != null && target2.ammo > 0 && target2.kind == 4) {
            owner.flags &= ~0x18;
            if(canReachTarget) {
                if(!target2.dead && target2.kind == 4 && owner.kind == 1) {
                    animDir = -1;
                    applyEffectTo(target2, 6, target2.direction, -1);
                }
                if(target2.kind == 4) {
                    target2.behavior.setAlertState(0);
                }
            }
            if((stateBytes[0] == 3 || stateBytes[0] == 5) && entityHead != null && entityHead != target2 && canReachSecond) {
                if(!entityHead.dead && entityHead.kind == 4 && owner.kind == 1) {
                    animDir = -1;
                    applyEffectTo(entityHead, 6, entityHead.direction, -1);
                }
                if(entityHead.kind == 4) {
                    entityHead.behavior.setAlertState(0);
                }
            }
        }
    }

    public void attackTarget(Unit target) {
        int rank = rankOfModel(target);
        if(rank <= 0) {
            return;
        }
        int scoreA = getAttackScore(target == entityHead && target != target2);
        // roll1 falls between 100 - scoreA and 100, so a higher score lets the miss check below
        // fire more often; a score of 0 skips that check entirely.
        int roll1 = GameMath.randomRange(100 - scoreA, 100);
        int threat = getThreatLevel(target);
        int roll2 = GameMath.randomRange(0, 100);
        if(target.kind != 4 && target.kind != 2 && target.kind != 3) {
            if(scoreA != 0 && stateBytes[0] < 8 && rank > 900 && roll1 < GameEngine.weaponStat(stateBytes[0], 10)) {
                if(stateBytes[0] > 0) {
                    GameEngine.spawnEffect(target.getPosX() + (GameMath.randomRange(-32, 33) << 8), target.getPosY() + (GameMath.randomRange(-32, 33) << 8), 1);
                }
                return;
            }
        } else
        if(stateBytes[0] < 8 && threat < roll2) {
            // A target in cover passes the shot to the nearest other unit when one exists, and
            // that unit's own rolls decide it.
            if(target.behavior.inCover) {
                Unit ally = findNearestTarget(owner, target);
                if(ally != null) {
                    attackTarget(ally);
                    return;
                }
            }
            if(stateBytes[0] > 0) {
                GameEngine.spawnEffect(target.getPosX() + (GameMath.randomRange(-32, 33) << 8), target.getPosY() + (GameMath.randomRange(-32, 33) << 8), 1);
            }
            if(target == target2) {
                cachedModel = null;
                frameDelayA = 10;
            } else {
                bossModel = null;
                frameDelayB = 10;
            }
            return;
        }
        int i12 = owner.posX - target.posX;
        int k12 = owner.posY - target.posY;
        int l12 = GameEngine.weaponStat(stateBytes[0], 3);
        if(target.kind == 4) {
            int pushX = 0;
            int pushY = 0;
            int push;
            if(Math.abs(i12) > Math.abs(k12)) {
                push = -(i12 < 0 ? -1 : 1) * (8 << 8);
            } else {
                push = -(i12 < 0 ? -1 : 1) * (8 << 8);
            }
            if(rank < 900) {
                l12 += 15;
            }
            if(GameEngine.mountedVehicle != null) {
                l12 += 6;
            }
            if(threat >= 90) {
                // Repeated hits on the same cached target add 10 to its delay each time; switching
                // targets resets both delays to 10.
                if(target == target2 && cachedModel == target) {
                    frameDelayA += 10;
                } else
                if(target == entityHead && bossModel == target) {
                    frameDelayB += 10;
                } else {
                    frameDelayA = 10;
                    frameDelayB = 10;
                }
                int frameDelay;
                if(target == target2) {
                    cachedModel = target;
                    frameDelay = frameDelayA;
                } else {
                    bossModel = target;
                    frameDelay = frameDelayB;
                }
                int hitChance = 0;
                // The chance of that lucky hit falls as rank grows: 45, 30, 25, then 20; a rank of
                // 112896 or more leaves it at 0.
                if(rank < 9216) {
                    hitChance = 45;
                } else
                if(rank < 20736) {
                    hitChance = 30;
                } else
                if(rank < 57600) {
                    hitChance = 25;
                } else
                if(rank < 112896) {
                    hitChance = 20;
                }
                if(roll2 < hitChance) {
                    target.behavior.stateBytes[15] = 1;
                    // A lucky roll sets the damage to the target's whole remaining ammo, so this
                    // one hit empties it.
                    l12 = target.ammo;
                }
            }
            // Once a shot can empty the target, the streak state for that slot is cleared so the
            // next target starts fresh.
            if(l12 >= target.ammo) {
                if(target == target2) {
                    cachedModel = null;
                    frameDelayA = 10;
                } else {
                    bossModel = null;
                    frameDelayB = 10;
                }
            }
        } else
        if(target.kind == 2 || target.kind == 3) {
            target.behavior.notifyAttacked(owner);
        }
        if(stateBytes[0] == 8) {
            int tilePos = GameEngine.weaponStat(stateBytes[0], 1);
            GameEngine.spawnEffect(target.getPosX(), target.getPosY(), 8);
            if(GameEngine.isOnScreen(target)) {
                GameEngine.playSound(1, 28, false);
            }
            // The blast lands 1 to 16 pixels from the target, on the side facing the shooter on
            // each axis.
            GameEngine.spawnExplosion(target.posX + (i12 < 0 ? -1 : 1) * (GameMath.randomRange(1, 4) * GameMath.randomRange(1, 4) << 8),
                    target.posY + (k12 < 0 ? -1 : 1) * (GameMath.randomRange(1, 4) * GameMath.randomRange(1, 4) << 8), l12, tilePos, aimTarget);
        } else
        if(stateBytes[0] == 9) {
            GameEngine.fireProjectile(target.getPosX() - owner.posX, target.getPosY() - owner.posY, owner);
        } else {
            // damage travels in bits 8-15 of the event
            target.behavior.handleEvent(6 | (l12 & 0xff) << 8, owner);
            // A direct hit alerts other on-screen kind-4 units near the target, except in arena
            // mode.
            for(Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
                if(!GameEngine.arenaMode && unit.behavior != null && unit.kind == 4 && (unit.flags & 0x20) != 32 && unit.behavior.stateBytes[3] != 18
                        && target != unit && GameEngine.isOnScreen(unit)) {
                    int distance = Unit.canAffect(target.posX - unit.posX, target.posY - unit.posY);
                    if(distance > 0 && distance < 150 << 8 && stateBytes[3] != 34) {
                        unit.behavior.alert(GameEngine.player, 34, 2);
                    }
                }
            }
        }
        // Kills are counted here only for direct hits; weapons 8 and 9 do their damage through the
        // explosion or projectile spawned above.
        if(target != null && target.ammo < 1 && stateBytes[0] != 8 && stateBytes[0] != 9) {
            if((target.flags & 0x20) == 32) {
                GameEngine.registerKill(2);
            } else {
                GameEngine.registerKill(0);
            }
        }
    }

    public void handleEvent(int event, Unit source) {
        // Events go by owner kind: 1 player, 2 leader or ally, 3 ally, 4 enemy; other kinds ignore
        // them.
        switch(owner.kind) {
        case 1:
            handlePlayerEvent(event, source);
            break;
        case 2:
            if(owner == leader) {
                handleLeaderEvent(event, source);
                break;
            }
            handleAllyEvent(event, source);
            break;
        case 3:
            handleAllyEvent(event, source);
            break;
        case 4:
            handleEnemyEvent(event, source);
            break;
        default:
            break;
        }
    }

    public void handlePlayerEvent(int event, Unit source) {
        // The low byte of an event is its type and bits 8-15 carry its amount.
        switch(event & 0xff) {
        case 4:
            updateAi();
            if(GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0 && stateBytes[0] != 0 && (GameEngine.activeMission < 0 || GameEngine.unlimitedWeapon == 0 || stateBytes[0] != GameEngine.unlimitedWeapon - 1)
                    && (GameEngine.activeMission < 0 || GameEngine.missionKind != 389 && GameEngine.missionKind != 388)) {
                cycleMode();
                if(stateBytes[0] != 8 && stateBytes[0] != 9) {
                    break;
                }
                discardWeapon();
            }
            break;
        case 6:
        case 13:
            {
                if(mode2 != 0 && mode2 != 3 && mode2 != 2 && (event & 0xff) == 13 && mode2 != 11) {
                    setMode(0);
                }
                int damage = event >> 8 & 0xff;
                if((event & 0xff) == 6) {
                    // Type-6 damage is scaled by 140/256 and rounded: 20 becomes (2800 + 128) >> 8
                    // = 11.
                    damage = damage * 140 + (1 << (8 - 1)) >> 8;
                }
                // Armor absorbs type-6 damage first; armor 5 against 11 leaves armor at -6 and 6
                // damage passing through.
                if((event & 0xff) == 6 && GameEngine.armor > 0) {
                    GameEngine.armor -= damage;
                    if(GameEngine.armor < 0) {
                        damage = -GameEngine.armor;
                    } else {
                        damage = 0;
                    }
                }
                owner.ammo -= damage;
                GameEngine.playSound(2, 30, false);
                if((event & 0xff) == 13) {
                    applyEffect(this, 15, owner.direction, 1);
                    idleTicks = 0;
                }
                if(GameEngine.questItem == stateBytes[5]) {
                    handleEvent(12, source);
                }
                // In god mode health refills instead of dying, and the return skips the hit
                // reaction below.
                if(owner.ammo <= 0) {
                    if(GameEngine.godMode) {
                        owner.ammo = getFullHealth();
                        return;
                    }
                    owner.ammo = 0;
                    applyEffect(this, 17, owner.direction, -1);
                    handleEvent(7, source);
                    return;
                }
                if((event & 0xff) == 13) {
                    applyEffect(this, 15, owner.direction, 1);
                }
                // When idle with a firearm (not 8 or 9), the player turns to fire back at an
                // on-screen attacker.
                if(mode2 == 0 && stateBytes[0] > 0 && stateBytes[0] != 9 && stateBytes[0] != 8 && GameEngine.isOnScreen(source) && indexOfModel(this) != 39) {
                    target2 = source;
                    lockOnTarget(target2);
                    setMode(5);
                }
                GameEngine.spawnParticles(owner.posX, owner.posY, 2, 0, 0, -1);
                refreshStatus();
                break;
            }
        case 7:
            {
                // The playerDead check makes the death sequence run only once.
                if(GameEngine.playerDead) {
                    return;
                }
                GameEngine.selectedTileX = -1;
                GameEngine.selectedTileY = -1;
                if(mode2 == 11) {
                    cancelSpecialMode();
                }
                if(activeSlot != -1) {
                    isTutorial = false;
                    GameEngine.endSequence();
                    setMode(0);
                    finished = false;
                    stopEffects();
                }
                GameEngine.playerDead = true;
                GameEngine.pendingAction = -1;
                GameEngine.setPrompt(-1, -2, false);
                GameEngine.promptText = "";
                GameEngine.promptTimer = -1;
                owner.speed = 0;
                owner.flags = 1;
                owner.ammo = 0;
                GameEngine.alertLevel = 0;
                clearPath();
                // The 1200 fine is taken only when money is strictly above 1200, so money never
                // goes negative here.
                if(GameEngine.money > Math.abs(-1200)) {
                    GameEngine.money -= 1200;
                    GameEngine.displayedMoney = GameEngine.money;
                }
                // The tile 16 pixels below the owner is checked; if it is not solid and sits on a
                // higher layer, the body is lifted 16 pixels.
                int groundFlags = GameEngine.tileFlags(GameEngine.tileAt(0, (owner.posX + (1 << (8 - 1))) >> 8, ((owner.posY + (1 << (8 - 1))) >> 8) + 16));
                if(!GameEngine.isSolidTile(groundFlags) && owner.layer < (groundFlags & ~0xe0)) {
                    owner.posY -= 16 << 8;
                }
                applyEffect(this, 17, owner.direction, -1);
                GameEngine.scrollSpeed = 0;
                GameEngine.centerCamera((owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8, 0, 0);
                GameEngine.gameOverState = 1;
                GameEngine.playSound(0, 15, false);
                break;
            }
        case 9:
            owner.ammo -= event >>> 8 & 0xff;
            if(mode2 != 0 && mode2 != 6) {
                setMode(0);
                applyEffect(this, 17, owner.direction, -1);
            }
            if(owner.ammo <= 0) {
                if(GameEngine.godMode) {
                    owner.ammo = getFullHealth();
                    return;
                }
                owner.ammo = 0;
                owner.direction /= 4;
                applyEffect(this, 17, owner.direction, -1);
                handleEvent(7, source);
                return;
            }
            break;
        case 10:
            attackLocked = false;
            clickY = -1;
            clickX = -1;
            GameEngine.resetInput();
            GameEngine.selectedTileX = -1;
            GameEngine.selectedTileY = -1;
            GameEngine.playerCaught = true;
            GameEngine.setPrompt(-1, -2, false);
            GameEngine.promptText = "";
            GameEngine.promptTimer = -1;
            owner.speed = 0;
            owner.flags = 1;
            owner.flags |= 0x400;
            GameEngine.scrollSpeed = 0;
            GameEngine.centerCamera((owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8, 0, 0);
            GameEngine.gameOverState = 1;
            GameEngine.levelEnding = true;
            comboCount = 0;
            applyEffect(this, 17, owner.direction, -1);
            GameEngine.playSound(0, 14, false);
            break;
        case 11:
            if(mode2 == 11) {
                cancelSpecialMode();
            }
            detachFrom(source, false);
            owner.direction /= 4;
            // 521 is event type 9 carrying 2 damage (9 | 2 << 8).
            handlePlayerEvent(521, source);
            // The limit is (2000 / physicsScale) << 8, with integer division first; physicsScale 4
            // gives 500 << 8 = 128000.
            if((owner.flags & 0x400) == 0 && Math.abs(source.velocityX) + Math.abs(source.velocityY) > 2000 / GameEngine.physicsScale << 8) {
                int offsetX = (owner.posX - source.posX < 0 ? -1 : 1) * (8 << 8);
                int offsetY = (owner.posY - source.posY < 0 ? -1 : 1) * (8 << 8);
                byte direction = owner.direction;
                GameEngine.spawnParticles(getOwnerX() + offsetX, getOwnerY() + offsetY, 2, 0, 0, direction);
            }
            owner.speed = 0;
            // Only bit 0x100 of the old flags survives; the owner is then marked with 2 and 0x400.
            owner.flags = 2 | owner.flags & 0x100;
            owner.flags |= 0x400;
            GameEngine.mountedVehicle = null;
            GameEngine.mountedSeat = null;
            GameEngine.isDriving = false;
            applyEffect(this, 17, (byte) (owner.direction & 3), -1);
            break;
        case 12:
            {
                // Nothing drops when neither a weapon nor a held item exists.
                if(stateBytes[5] < 0 && stateBytes[0] < 1) {
                    break;
                }
                GameEngine.spawnParams[11] = 0;
                GameEngine.spawnParams[0] = 7;
                GameEngine.spawnParams[2] = (owner.posX + (1 << (8 - 1))) >> 8;
                GameEngine.spawnParams[3] = (owner.posY + (1 << (8 - 1))) >> 8;
                GameEngine.spawnParams[10] = -1;
                GameEngine.spawnParams[4] = 0;
                GameEngine.spawnParams[5] = 0;
                Unit item = Unit.spawn(GameEngine.spawnParams);
                item.flags = 0;
                item.behavior.settings[2] = 1;
                // A held weapon drops in preference to the held item.
                item.itemType = stateBytes[0] >= 1 ? (short) stateBytes[0] : (short) stateBytes[5];
                item.posY += 20 << 8;
                // The item sits 20 pixels lower unless the owner stands on a tile whose layer
                // differs from its own.
                if((GameEngine.tileFlags(GameEngine.tileAt(0, (owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8)) & ~0xe0) != owner.layer) {
                    item.posY -= 20 << 8;
                }
                item.velocityX = 0;
                item.velocityY = 0;
                item.speed = 0;
                item.direction = 0;
                item.activate();
                if(GameEngine.questItem == stateBytes[5]) {
                    item.flags |= 0x800;
                    GameEngine.trackItem(item);
                }
                stateBytes[5] = -1;
                break;
            }
        case 15:
            if(GameEngine.arenaMode) {
                // In arena mode the timer goes straight to death; elsewhere the first call arms
                // flag 4 and zeroes the timer, and the second path ends the level once it reaches
                // 1500.
                if(GameEngine.deathTimer >= 1500) {
                    handleEvent(7, source);
                    GameEngine.fadeMode = 0;
                    return;
                }
            } else
            if((owner.flags & 4) != 4) {
                owner.flags |= 4;
                GameEngine.deathTimer = 0;
                followCount = 0;
                startAnimation(7);
            } else
            if(GameEngine.deathTimer >= 1500) {
                handleEvent(10, source);
                GameEngine.fadeMode = 0;
                return;
            }
            if(GameEngine.arenaMode) {
                GameEngine.fadeMode = 3;
                break;
            }
            GameEngine.fadeMode = 1;
            break;
        default:
            break;
        }
    }

    public void handleLeaderEvent(int event, Unit source) {
        switch(event & 0xff) {
        case 2:
            owner.flags &= ~8;
            owner.flags &= ~4;
            // Following is tried in both modes; if both fail, fleeing is set only for the third
            // attempt so that call sees it.
            if(!GameEngine.partnerUnit.behavior.tryFollow(GameEngine.player, true) && !GameEngine.partnerUnit.behavior.tryFollow(GameEngine.player, false)) {
                fleeing = true;
                GameEngine.partnerUnit.behavior.tryFollow(GameEngine.player, true);
                fleeing = false;
            }
            break;
        case 3:
            source.flags |= 0x100000;
            if(stateBytes[3] != 11) {
                issueCommand(11, source);
            }
            break;
        case 6:
            takeDamage(event >> 8 & 0xff);
            break;
        case 7:
            if(owner == GameEngine.player) {
                attackLocked = false;
                clickY = -1;
                clickX = -1;
                respawnAt(owner.posX, owner.posY);
                GameEngine.player.direction = (byte) (GameEngine.player.direction & 3);
                if(GameEngine.partnerWaiting) {
                    GameEngine.player.behavior.setMode(0);
                    GameEngine.partnerWaiting = false;
                    GameEngine.player.behavior.handleEvent(7, source);
                } else {
                    GameEngine.player.behavior.handleEvent(7, source);
                }
            }
            resetFollowers();
            GameEngine.playSound(0, 15, false);
            break;
        case 9:
            if(GameEngine.scriptedShot) {
                return;
            }
            takeDamage(event >> 8 & 0xff);
            break;
        case 10:
            attackLocked = false;
            clickY = -1;
            clickX = -1;
            // From stateBytes[11] of 3 up, the timer and game-over handoff are skipped and only
            // the fade starts.
            if(stateBytes[11] < 3) {
                if((owner.flags & 4) != 4) {
                    owner.flags |= 4;
                    GameEngine.deathTimer = 0;
                } else
                if(GameEngine.deathTimer >= 1500) {
                    handleEvent(2, source);
                    GameEngine.player.behavior.handleEvent(10, source);
                    GameEngine.fadeMode = 0;
                    return;
                }
            }
            GameEngine.fadeMode = 1;
            break;
        default:
            break;
        }
    }

    public int getBaseAccuracy() {
        // Accuracy is rounded from 24.8 fixed point and halved: 12800 gives 50, then 25, before
        // the penalties; the result never drops below 0.
        int value = ((accuracy + (1 << (8 - 1))) >> 8) / 2 - primaryPenalty / 100 - GameEngine.weaponStat(stateBytes[0], 2);
        return value < 0 ? 0 : value;
    }

    /**
     * Unlike getBaseAccuracy, this uses raw accuracy; secondary selects the penalty for a second
     * target, and the result is clamped at 0.
     */
    public int getAttackScore(boolean secondary) {
        int base = this.accuracy;
        int score;
        if(secondary) {
            score = base - secondaryPenalty;
        } else {
            score = base - primaryPenalty;
        }
        int result = score - GameEngine.weaponStat(stateBytes[0], 2);
        return result < 0 ? 0 : result;
    }

    /**
     * Units in cover or without behavior give 10, units with rank under 4900 or speed under 800
     * give 90, and faster units give 70.
     */
    public int getThreatLevel(Unit unit) {
        if(unit.behavior == null) {
            return 10;
        }
        int distance = rankOfModel(unit);
        if(unit.behavior.inCover) {
            return 10;
        }
        if(!unit.behavior.inCover && distance < 4900) {
            return 90;
        }
        if(!unit.behavior.inCover && unit.speed < 800) {
            return 90;
        }
        if(!unit.behavior.inCover && unit.speed >= 800) {
            return 70;
        }
        return 10;
    }
}
