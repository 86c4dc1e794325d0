// Drives a unit's behaviour: choosing targets and actions, moving toward or away
// from other units, and handling charge, attack and follow logic.
class UnitController implements GridMetrics {

    int state;
    int counter;
    final int maxSteps;
    boolean hasTarget;
    int delay;
    final byte[] stateBytes;
    final short[] speedTable;

    public Unit target, target2;
    public int flags;
    public int speedLevel;
    public boolean autoRun;

    public int dirX, dirY;

    public int depth;
    public int waitTicks;
    public int attackTimer;
    public int kills;
    public int rank;
    public Unit owner;
    public int pauseTicks;

    public static int FRAME_DELAY = 20;
    public static int attackRange3 = 40;
    public static int sightRange = 176;
    public static int ATTACK_RANGE = 40;
    public static int TIME_LIMIT = 200;

    public static Unit entityHead = null;

    static int[] cooldowns = new int[3];

    public static boolean canReachTarget = false;

    static Unit leader = null;

    public static short[][] tileMap = new short[15][7];
    int cooldownLeft;

    /**
     * The entries are 0,0,2,2,4,4,6,6,4,4,2,2: each value appears twice, rising and then falling.
     */
    static final int[] angleOffsets = {
            0 << 1, 0 << 1,
            1 << 1, 1 << 1,
            2 << 1, 2 << 1,
            3 << 1, 3 << 1,
            2 << 1, 2 << 1,
            1 << 1, 1 << 1
        };

    static int bulletCount;

    public boolean canAttack;

    static int battleState = 0;

    int baseSpeed;

    public int ammo;
    public int chargeCount;
    public int actionDelay;

    public boolean isDefending;

    public int actionCount;

    int jitter;
    public byte mode;
    public byte facing2;

    int offsetX, offsetY;

    public int targetX, targetY;
    int idleTicks;
    int deathDamage;
    int cooldown2;
    int cooldownElapsed;
    public int targetX2, targetY2;

    static int chargeState = -1;

    static int hudFlashTimer;

    static int[] pathCosts = new int[9216];

    Unit goalUnit2;

    int actionLock;
    int[] path;

    int timer;
    int fadeStep, fadeDuration;

    public static int cooldownTicks;
    public static int delay2;

    public int targetKills;

    static int alertThreshold, fleeThreshold;

    public int animId;

    static byte[] costTable1;

    public static byte[] byteScratch;

    public void update() {
        
        // State 44 does nothing at all.
        if(stateBytes[3] == 44) return;
        
        if(!isInView()) {
            renderPlayer();

            // The count is clamped so that repeated off-screen ticks never drive it below zero.
            GameEngine.activeCount--;
            if(GameEngine.activeCount < 0)
                GameEngine.activeCount = 0;
            
            return;
        }

        // In state 2 the unit only copies its target's position and layer.
        if(stateBytes[3] == 2) { 
            if(target != null) {
                owner.posX = target.posX;
                owner.posY = target.posY;
                owner.layer = target.layer;
            }
            
            return;
        }

        
        if(stateBytes[3] == 16) { 

            owner.speed = 0;
            updateVelocityFromTile();

            updateAnimation();
            
            if(mode != 4) {
                // The integer division means a frame time below 4 drains nothing. A frame time of
                // 50 drains 12.
                ammo -= Platform.frameTime / 4;
            }

            if(target == GameEngine.player && getPower(this) == 144 && owner.sprite.frameIndex > 0) {
                
                // The integer division happens before the multiply, so any remainder of runSpeed /
                // acceleration is dropped before scaling by frame time.
                int step = GameEngine.runSpeed / GameEngine.acceleration * Platform.frameTime;
                
                // Stores the position from before the move. faceTargetDirection compares posX/posY
                // against damage/burst to tell whether a unit has moved.
                owner.damage = owner.posX;
                owner.burst = owner.posY;
                owner.lastLayer = owner.layer;
                
                // Adds the rounded displacement along the target's facing. Precedence makes this
                // (vector * step + 128) >> 8, because "8 - 1" binds before "<<" and "+" binds
                // before ">>". The index advances 8 entries per direction.
                owner.posX += GameEngine.dirVectors[target.direction * 4 * 2] * step + (1 << 8 - 1) >> 8;
                clearModel(this);
                enqueueSorted(owner, true);
                target.hasTarget();
                
            }
            
            // Power 145, or power 144 with its animation finished, keeps flag 0x400 set and
            // returns before the ammo check, so this state cannot end on that tick.
            if((getPower(this) == 145) || (getPower(this) == 144 && owner.sprite.isFinished())) {
                owner.flags |= 0x400;
                applyEffect(this, 17, owner.direction, -1);
                
                scanForIntruders();
                
                return;
            }
            
            if ((owner.flags & 0x400) == 1024) {
                applyEffect(this, 17, owner.direction, -1);
            }
            
            if(ammo <= 0) {
                owner.flags &= (~0x400);
                applyEffect(this, 0, owner.direction, -1); 

                UnitController engineUnit = GameEngine.player.behavior; 

                cooldownTicks = 0;
                ammo = 0;

                if(target == GameEngine.player) {
                    if(target.behavior.stateBytes[17] == 5) { 
                        target.behavior.stateBytes[16] = 0;
                        target.behavior.stateBytes[17] = 0;
                    }
                }

                // Only stored states of 48 or above are resumed. Anything lower falls back to
                // action 47.
                if(stateBytes[4] < 48) {
                    setAction(47, target);
                } else {
                    setAction(stateBytes[4], target);
                }
                
                ammo = 0;
                
            }
            
            return;
        }

        // These three states count chargeCount upward themselves, so they are exempt from the
        // shared countdown.
        if(stateBytes[3] != 23 && stateBytes[3] != 21 && stateBytes[3] != 46)
            chargeCount -= Platform.frameTime;

        if(target == null) {
            // A unit without a target goes idle and is unregistered, except in states 7, 16 and 17
            // and in states of 48 or above, which keep running without one.
            if(stateBytes[3] != 7 && stateBytes[3] != 16 && stateBytes[3] != 17 && stateBytes[3] < 48) {
                if(stateBytes[3] == 3) {
                }
                
                setAction(0, null);

                owner.flags &= (~0x800000);
                
                GameEngine.unregister(owner);
                return;
            }
        }

        if(owner.speed != 0) {
            refreshState();
        }

        if(stateBytes[3] != 45 && stateBytes[3] != 24 && !owner.dead) {

            if(owner.speed > GameEngine.walkSpeed) {
                if(mode != 4) {
                    applyEffect(this, 39, owner.direction, -1); 
                }
            } else if(owner.speed > 0) {
                applyEffect(this, 25, owner.direction, -1); 
            } 

        }

        // The decision logic below runs only once idleTicks reaches 200. idleTicks is reset to
        // zero after each full pass, and below 200 the unit only has flags 0x18 cleared.
        if(idleTicks < 200) {
            owner.flags &= (~0x18);
            return;
        }
        
        Unit.cameraY++;
        
        if(target != null) {
            // A decoy, or the escorted unit while the escort is active, is never kept as a target;
            // the player is targeted instead.
            if(target == GameEngine.decoy) {
                target = GameEngine.player;
            } else if(target.kind == 2 && GameEngine.escortActive && GameEngine.player.behavior.target2 == target) {
                target = GameEngine.player;
            }
            syncTarget();
        }

        cooldownElapsed += idleTicks; 

        // While cooldown2 is active, cooldownElapsed accumulates idleTicks. Flag 0x200 is cleared
        // only when the cooldown runs out.
        if(cooldown2 > 0) {
            applyDamage(speedTable[0]);
        
            if(cooldownElapsed < cooldown2) {
                if(stateBytes[3] == 3) {
                }
                return;
            } else {
                cooldown2 = 0;
                cooldownElapsed = 0;
                owner.flags &= (~0x200);
            }
        }

        switch(stateBytes[3]) {
            case 2:
                if(target.kind == 3 || target.kind == 2) {
                    owner.posX = target.posX;
                    owner.posY = target.posY;
                } else {
                    handleState(2, (Unit)null);
                    setAction(0, null);
                }
                
                break;
            case 3:
                // States 3 and 4 hand over to each other. The unit follows the player until some
                // other attractor exists, and it returns here when the attractor disappears.
                if(GameEngine.attractor == null || GameEngine.attractor == GameEngine.player) {
                    target = GameEngine.player;
                    
                    int dist = rankOfModel(target);

                    if(dist > 0 && dist < (1<<10)) {
                        if(owner.speed - 0 >= 0) {
                            applyDamage(owner.speed - 0);

                            applyEffect(this, 0, owner.direction, -1);
                        }
                    } else {
                        regenerate(speedTable[0]);

                        if(owner.speed <= GameEngine.runSpeed) {
                            applyEffect(this, 25, owner.direction, -1); 
                        } else {
                            applyEffect(this, 39, owner.direction, -1);
                        }
                    }

                    targetX = target.posX;
                    targetY = target.posY;

                    updateHeading();
                } else {
                    setAction(4, GameEngine.attractor);
                }
                break;
            case 4:
                
                target = GameEngine.attractor;

                if(target != null) {
                }

                if(target == null) {
                    setAction(3, GameEngine.player);
                    return;
                } else {
                    applyDamage(speedTable[0]);
                    
                    faceTarget(1000);

                    actOnTurn(false);
                }
                break;
            case 7:
                updateRoute();

                break;
            case 8:
                if(stateBytes[0] <= 0) {
                    setAction(7, target);
                    return;
                }

                faceTarget(1000);

                // The thresholds here and below are written as squares (100*100, 80*80, 900,
                // 3600), so rankOfModel's result is compared on a squared scale.
                if(rankOfModel(target) <= (100 * 100)) {
                    resetState5();

                    break;
                } else {
                    if((owner.flags & 0x800) == 0) {
                        setAction(0, null);
                        return;
                    }
                }
                break;
            case 9:
                GameEngine.threatTime += Platform.frameTime;
                
                if((owner.flags & 0x20) == 0 || GameEngine.heatLevel > 3) {
                    
                    if(stateBytes[0] <= 0 && (owner.flags & 0x20) == 0) {
                        
                        if((owner.flags & 0x800) != 0 && GameEngine.heatLevel > 0) {
                            issueOrder(target, 41, 1);
                            return;
                        }
                        
                        // "&&" binds before "||", so the first group holds when neither item is
                        // equipped or flag 0x800 is clear. A higher actionCount makes falling back
                        // to state 7 less likely against the 0-100 roll.
                        if((GameEngine.equippedItem != 356 && GameEngine.equippedItem != 355 || (owner.flags & 0x800) == 0) && actionCount < Platform.randomRange(0, 100))
                            setAction(7, target);
                        else
                            issueOrder(target, 41, 1);
                        
                        return;
                    }
                    
                    if((owner.flags & 0x20) == 0 || stateBytes[0] > 0) {
                        issueOrder(target, 27, 1);
                        break;
                    }
                }
                
                if(target.ammo > 0 && ((owner.flags & 0x20) == 0 || (GameEngine.heatLevel != 0 && !GameEngine.ceasefire && !isGuarding()))) { 
                    int dist = rankOfModel(target);
                    
                    // This reads as (flags not both set and heatLevel above 3), or dist above 900,
                    // or the target out of ammo.
                    if((target.flags & 3) != 3 && GameEngine.heatLevel > 3 || dist > 900 || target.ammo <= 0) {
                        targetX = target.posX;
                        targetY = target.posY;
                        updateHeading();

                        if(!GameEngine.invulnerable && (target.flags & 3) < 3 && (owner.flags & 0x20) == 0 && GameEngine.heatLevel > 2 && dist <= 3600) {
                            applyDamage(speedTable[0]);
                            resetState5();
                            return;
                        }

                        if(dist > ((80 * 80))) {
                            if(owner.speed != GameEngine.runSpeed) {
                                owner.speed = GameEngine.runSpeed;
                            }
                            break;
                        }

                        regenerate(GameEngine.acceleration);
                        break;
                    }

                    applyDamage(speedTable[0]);

                    if(!GameEngine.invulnerable && (owner.flags & 0x20) != 0 && Math.abs(owner.layer - target.layer) < 2
                            && isBlockedAt2(target.posX + (1 << 8 - 1) >> 8, target.posY + (1 << 8 - 1) >> 8)) {
                        Unit self = owner;
                        if(!Unit.isOnOpenGround(owner) && (owner.flags & 0x400) == 0 && stateBytes[3] != 16) {
                            target = GameEngine.player;
                            if((target.flags & 3) == 3) {
                                target.behavior.handleState(10, owner);
                            } else {
                                target.behavior.handleState(15, owner);
                            }
                        }
                    }
                    return;
                }

                if(GameEngine.tutorialActive) {
                    GameEngine.tutorialStep = 5719;  
                    GameEngine.showTutorial();
                }

                setAction(0, null);
                chooseRandomAction();
                return;
            case 15:
                if(target.ammo > 0 && ((owner.flags & 0x20) == 0 || (GameEngine.heatLevel != 0 && !GameEngine.ceasefire))) { 
                    int dist = rankOfModel(target);

                    faceTarget(1000);

                    if(dist > ((80 * 80))) { 
                        if(owner.speed != GameEngine.runSpeed) {
                            owner.speed = GameEngine.runSpeed;
                            
                            updateVelocityFromTile();

                            applyEffect(this, 39, owner.direction, -1); 
                        }
                    } else {
                        regenerate(GameEngine.acceleration);

                        updateVelocityFromTile();
                        
                        applyEffect(this, 39, owner.direction, -1); 
                    }
                } else {
                    setAction(9, GameEngine.player);
                    return;
                }
                break;
            case 17:
                // tryCharge is evaluated only when flag 0x800 is clear, so its side effects are
                // skipped while that flag is set.
                if((owner.flags & 0x800) == 0 && tryCharge() || (getPower(this) == 81)) { 
                    return;
                }
                    
                owner.speed = 0;
                
                updateVelocityFromTile();

                applyEffect(this, 0, owner.direction, -1); 

                break;
            case 21:
                if(GameEngine.isInteractionActive(this)) { 

                    if(tryCharge())
                        return;
                    
                    owner.speed = 0;
                    updateVelocityFromTile();
                    
                    setFacingToward(target.posX, target.posY);
                    
                    chargeCount += Platform.frameTime;

                    // The state ends when the cell value reaches 70 << 8 (17920) or after 2500 of
                    // accumulated frame time.
                    if(getCellValue(target.posX, target.posY) >= ((70) << 8) || chargeCount >= (5 * 500)) {
                        setFacingToward(targetX, targetY);
                        setAction(0, null);
                    }
                    
                    applyEffect(this, 0, owner.direction, -1); 
                } else {
                    setFacingToward(targetX, targetY);
                    setAction(0, null);
                    
                    return;
                }
                break;
            case 22:
                if((owner.traits & 0x20) == 0) {
                    setMoveSpeed((short) GameEngine.walkSpeed);
                    target.carry(owner);
                    return;
                }
                
                if(owner.sprite.isFinished()) {
                    target.drop(owner);
                    setAction(0, null);
                }
                break;
            case 23:
                
            	if(!GameEngine.isInteractionActive(this) && (owner.flags & 0x20) == 0) {
                    
                    setFacingToward(target.behavior.targetX, target.behavior.targetY);
                    
                    setAction(0, null);

                    if(target != null) {
                        target.behavior.setAction(0, null);
                        target.behavior.setFacingToward(target.behavior.targetX, target.behavior.targetY);
                    }
                    
                    return;
                } else {
                    // In a duel, each duelist is always pointed at the other, whatever target was
                    // stored.
                    if(owner == GameEngine.duelistA) {
                        target = GameEngine.duelistB;
                    } else if(owner == GameEngine.duelistB) {
                        target = GameEngine.duelistA;
                    }
                    
                    if(tryCharge())
                        return;

                    if(target != null) {
                        if(target.ammo <= 0 || target.kind == 6) {
                            setAction(7, null);
                            return;
                        }
                    }
                        
                    if(target.behavior.stateBytes[3] != stateBytes[3]) {
                        setAction(0, null);
                    }
                    owner.speed = 0;
                    updateVelocityFromTile();
                    
                    if(target != null) {

                        // The facing comes from distanceTo divided by 4. States 45 and 46
                        // additionally mask it to 0-3 with ">> 2 & 3", so 13 becomes 3 there.
                        owner.direction = (byte) (distanceTo(target.posX, target.posY) / 4);
                        applyEffect(this, 0, owner.direction, -1); 
                    }
                    
                    if(actionDelay >= 3 && (owner.flags & 0x20) == 0) {
                        if(target != null && GameEngine.player != target) {
                            
                            target.behavior.setFacingToward(target.behavior.targetX, target.behavior.targetY);
                            target.behavior.setAction(0, null);
                            
                            // 8000 is a head start that the per-tick decrement near the top of
                            // update counts down once the unit has left the duel state.
                            target.behavior.chargeCount = 4000 * 2;
                        }
                        
                        setFacingToward(targetX, targetY);
                        setAction(0, null);
                        
                        chargeCount = 4000 * 2;
                        
                        return;
                    } else {
                        
                        chargeCount += Platform.frameTime;
                        
                        if(chargeCount > 0) {
                            if(isDefending) {
                                emote();
                                isDefending = false;
                            }
                            
                            // Alternate every half second, counting the rounds.
                            if(chargeCount >= 500) {
                               // Starting from -500, the count needs 500 to pass zero, which
                               // triggers the emote, and 500 more to close the round. actionDelay
                               // therefore rises once per 1000 of frame time, and three rounds end
                               // the duel.
                               chargeCount = -500;
                               isDefending = true;
                               actionDelay++;
                            }
                        }
                    }
                }
                break;
            case 24:
                
                if(animId == 14 || animId == 13) {
                    if(isPastBoundary(targetX2, targetY2)) {
                        owner.speed = 0;
                        updateVelocityFromTile();    
                    }
                }
                
                if(owner.sprite.isFinished()) {
                    if(target == GameEngine.player) {
                        setAction(46, target);
                        GameEngine.audio.play(3, 1);
                    } else {
                        setAction(0, null);
                    }
                }
                break;
            case 25:
                if(target == null || target.ammo <= 0) {
                    setAction(0, null);
                    return;
                }
                
                if(target.kind != 3 && target != GameEngine.player) {
                    moveToTile(target.posX, target.posY);
                    
                    if((owner.flags & 0x200000) == 2097152 && owner.blocker == goalUnit2) {
                        // "(pos + 128) >> 8" rounds a coordinate with 8 fractional bits to the
                        // nearest whole tile: 640 (2.5) gives 3 and 639 gives 2.
                        int tileCol = owner.posX + (1 << 8 - 1) >> 8;
                        int tileRow = owner.posY + (1 << 8 - 1) >> 8;
                        
                        // The cell index is row-major. With tileCol 50, tileRow 20, cellWidth and
                        // cellHeight 16 and 10 columns, it is 3 + 1 * 10 = 13.
                        int tGridIndex = tileCol / GameEngine.cellWidth + tileRow / GameEngine.cellHeight * GameEngine.gridColumns;
                        int grid;
                        
                        if(GameEngine.cellNodes[tGridIndex] == null) {
                            setAction(0, null);
                            break;
                        }
                        
                        int best = 0;

                        // Each node occupies 8 entries of the cell array.
                        int tGridLen = GameEngine.cellNodes[tGridIndex].length / 8;
                        
                        int tTileType = Platform.randomRange(0, 4); 

                        int bestIndex = 0;

                        // This starting value is larger than any expected result, so the first
                        // positive result is taken. Zero results are skipped, and if none
                        // qualifies the index stays -1.
                        int tTileRand = 268435455;

                        int tTileIndex = -1;
                        
                        int r = 0;

                        // Pick the nearest node of this cell.
                        for(int i = 0; i < tGridLen; i++) {
                            r = testCellBlocked(nodeCoord(tGridIndex, i), nodeCoord(tGridIndex, i)); 
                        
                            if((r < tTileRand) && r > 0) {
                                tTileRand = r;
                                tTileIndex = i;
                            }
                        }

                        grid = tTileIndex;
                        
                        // The target is marked kind 3 before this unit attaches to it in state 2.
                        target.kind = 3;
                        setAction(2, target);
                        
                        target.behavior.drawSpriteFrame(tGridIndex, grid, tTileType, 0);
                        target.behavior.stateBytes[9] = (byte) distanceTo(
                            nodeCoord(tGridIndex, grid), 
                            nodeCoord(tGridIndex, grid));
                        
                        target.behavior.setAction(13, null);
                        target.speed = 2050;
                            
                        target.behavior.updateVelocityFromTile();
                    }
                } else {
                    setAction(0, null);
                    return;
                }
                break;
            case 43:
                // The state ends when indexOfModel falls to 24 << 8 (6144) or below, or when
                // deathDamage reaches 4000.
                if(indexOfModel(target) <= 24 << 8 || deathDamage >= 4000) {
                    applyEffect(this, 0, owner.direction, -1);
                    setAction(44, null);
                }
                
                owner.speed = GameEngine.unitSpeed >> 1;
                updateHeading();
                break;
            case 45:
                {
                    target = GameEngine.player;
                    
                    int inRange = indexOfModel(target) < 360 << 8 ? 1 : 0;
                    owner.direction = (byte) (distanceTo(target.posX, target.posY) >> 2 & 3);
                    
                    int dist = rankOfModel(target);
                    // Damage rises by one per 10 progress and is capped at 25. Progress 90 gives
                    // 10 and progress 300 gives 25.
                    int hitDamage = 25 < GameEngine.progress / 10 + 1 ? 25 : GameEngine.progress / 10 + 1;
                    int layerGap = Math.abs(owner.layer - target.layer);
                    
                    // Units with trait 0x100 arm a fuse instead of attacking. Once attackTimer is
                    // above zero the fuse keeps running even if the target leaves range, and past
                    // 1000 the unit explodes and its ammo is zeroed.
                    if((dist <= 900 && layerGap <= 2 || attackTimer > 0) && (owner.traits & 0x100) != 0) {
                        attackTimer += Platform.frameTime;
                        
                        if(attackTimer > 1000) {
                            GameEngine.explode(owner.posX, owner.posY, 50, 10000, owner);
                            owner.ammo = 0;
                            return;
                        }
                        
                        owner.speed = 0;
                        applyEffectTo(owner, 24, owner.direction, -1);
                        return;
                    }
                    
                    if(dist <= 900 && layerGap <= 2) {
                        if(inRange != 0) {
                            GameEngine.threatTime += Platform.frameTime >> 3;
                            attackTimer += Platform.frameTime;
                            
                            // A hit fires once the timer passes 100, and the timer then drops by
                            // 500. After the first hit, each further hit therefore needs another
                            // 500 of frame time.
                            if(attackTimer > 100) {
                                // Precedence makes this (hitDamage << 8) | 6, so the low byte
                                // carries 6 and the damage sits above it. With hitDamage 10 the
                                // value sent is 2566.
                                target.behavior.handleState(6 | 1 * hitDamage << 8, owner);
                                attackTimer -= 500;
                            }
                            
                            target.behavior.handleState(15, owner);
                            
                            if(target.kind == 1) {
                                GameEngine.spawnParticles(owner.posX, owner.posY, 2, 0, 0, Platform.randomRange(0, 4));
                            } else {
                                GameEngine.spawnEffect(owner.posX, owner.posY - (48 << 8), 4);
                            }
                        }
                        
                        owner.speed = 0;
                        applyEffect(this, 0, owner.direction, -1);
                        return;
                    }
                    
                    attackTimer = 0;
                    actionLock = 0;
                    
                    int chaseSpeed = GameEngine.pursuitSpeed;
                    if((owner.traits & 0x80) != 0) {
                        chaseSpeed = GameEngine.pursuitSprintSpeed;
                    }
                    
                    regenerate(chaseSpeed / 4);
                    
                    if(owner.speed > chaseSpeed) {
                        owner.speed = chaseSpeed;
                    }
                    
                    if((owner.traits & 0x80) != 0) {
                        applyEffectTo(owner, 39, owner.direction, -1);
                    } else {
                        applyEffectTo(owner, 26, owner.direction, -1);
                    }
                    
                    updateVelocityFromTile();
                    break;
                }
            case 46:
            	
            	target = GameEngine.player;
            	
            	owner.direction = (byte) (distanceTo(target.posX, target.posY)  >> 2 & 0x0003);
                applyEffect(this, 0, owner.direction, -1); 
                
                owner.speed = 0;
                updateVelocityFromTile();
                
                chargeCount += Platform.frameTime;
                
                // The unit holds for 250 of frame time, or less if the interaction ends, and
                // chargeCount is then reset for the next use.
                if(chargeCount < 250 && GameEngine.isInteractionActive(this)) {
                    break;
                } else {
                    setAction(0, null);

                    chargeCount = 0;
                    
                    break;
                }
            case 47:
                // Integer division makes the threshold shrink with rank: rank 0 needs 200, rank 3
                // needs 50, and rank 200 or more needs 0.
                if(deathDamage >= 200 / (rank + 1)) {
                    deathDamage = 0;
                    
                    if((owner.flags & 0x20) == 32) {
                        setAction(9, GameEngine.player);
                    } else if((owner.flags & 0x80000000) != Integer.MIN_VALUE && 
                                ((actionCount >= Platform.randomRange(10, 100) || (owner.flags & 0x800) == 2048))) {
                        
                        if(stateBytes[0] == 0)
                            issueOrder(GameEngine.player, 41, 1);
                        else
                            issueOrder(GameEngine.player, 27, 1);
                    } else {
                        setAction(7, GameEngine.player);
                    }
                }
                break;
            default:
                if(target.kind != 6 && target.ammo > 0) {
                    dispatchAction();
                } else {
                    setAction(0, null);
                    idleTicks = 0;
                    return;
                }
                break;
        } 
        
        // A target that has run out of ammo or turned kind 6 drops the unit back to idle after any
        // state.
        if(target != null) {
            if(target.ammo <= 0 || target.kind == 6) {
                setAction(0, null);
            }
        }
        idleTicks = 0;
    }

    public void chooseBehavior() {
        
        // The timer is reset on every call, but a mode is picked only while mode is 0. Zero
        // occupied slots give mode 1, one to three give mode 2, and four or more give mode 3.
        timer = 2000;
        
        if(mode == 0) {
            int nearby = GameEngine.player.behavior.countSlots();
            
            if(nearby == 0)
                mode = 1;
            else if(nearby < 4)
                mode = 2;
            else {
                mode = 3;
                GameEngine.player.behavior.followCount++;
            }

            // The slot is assigned before the offset is chosen, and the goal is computed from the
            // player's position at this moment.
            GameEngine.player.behavior.assignSlot(owner);
            setGoalOffset();
        }
    }

    public void setGoalOffset() {
        // 24 whole units in fixed point (6144). Facings 0-3 place the goal 4 spans (24576) from
        // the player along one axis.
        int span = 24 << 8;
        
        switch(facing2) {
            case 0:
                offsetX = span * 4;
                offsetY = 0;
                
                // "-span >> 1" is (-span) >> 1, so the jitter lies between -3072 and 3072.
                if(mode == 2)
                    offsetX += Platform.randomRange(-span >> 1, span >> 1);
                
                fadeStep = GameEngine.player.posX + offsetX;
                fadeDuration = GameEngine.player.posY;
                break;
                
            case 1:
                offsetY = -span * 4;
                offsetX = 0;
                
                if(mode == 2) {
                    offsetX += Platform.randomRange(-span >> 1, span >> 1);
                    offsetY += Platform.randomRange(-span, span);
                }
                
                fadeStep = GameEngine.player.posX;
                fadeDuration = GameEngine.player.posY + offsetY;
                break;
                
            case 2:
                offsetX = -span * 4;
                offsetY = 0;
                
                if(mode == 2)
                    offsetX += Platform.randomRange(-span >> 1, span >> 1);
                
                fadeStep = GameEngine.player.posX + offsetX;
                fadeDuration = GameEngine.player.posY;
                break;
                
            case 3:
                offsetY = span * 4;
                offsetX = 0;
                
                if(mode == 2) {
                    offsetX += Platform.randomRange(-span >> 1, span >> 1);
                    offsetY += Platform.randomRange(-span, span);
                }
                
                fadeStep = GameEngine.player.posX;
                fadeDuration = GameEngine.player.posY + offsetY;
                break; 
            default:
                // For any other facing, the goal point is a random spot within ±11520 (22.5 units)
                // of the player and does not depend on the offsets chosen below.
                fadeStep = GameEngine.player.posX + Platform.randomRange(-(45 << 8) / 2, (45 << 8) / 2);
                fadeDuration = GameEngine.player.posY + Platform.randomRange(-(45 << 8) / 2, (45 << 8) / 2);
                
                // followCount rotates successive followers through the four diagonal quadrants.
                switch(GameEngine.player.behavior.followCount % 4) {
                    case 0:
                        offsetX = span * 4 + Platform.randomRange(-span << 1, span << 1);
                        offsetY = span * 4 + Platform.randomRange(-span << 1, span << 1);
                        break;
                        
                    case 1:
                        offsetX = -span * 4 - Platform.randomRange(-span << 1, span << 1);
                        offsetY = span * 4 + Platform.randomRange(-span << 1, span << 1);
                        break;
                        
                    case 2:
                        offsetX = -span * 4 - Platform.randomRange(-span << 1, span << 1);
                        offsetY = -span * 4 - Platform.randomRange(-span << 1, span << 1);
                        break; 
                        
                    case 3:
                        offsetX = span * 4 + Platform.randomRange(-span << 1, span << 1);
                        offsetY = -span * 4 - Platform.randomRange(-span << 1, span << 1);
                        break;
                }
                break;
        }
        
        // Mode 1 scales offsetX by 3/8, shifting first: 24576 becomes 3072 and then 9216. Only the
        // goal's x is recomputed.
        if(mode == 1) {
            offsetX >>= 3;
            offsetX *= 3;
            
            fadeStep = GameEngine.player.posX + offsetX;
        }
    }
    
    public void activate(int cx, int cy, int extra) {
        // The early return makes this run at most once per unit.
        if(owner.dead)
            return;
        
        owner.flags |= 0x400;
        owner.dead = true;
        
        owner.direction = (byte)distanceTo(cx, cy);
        // Directions wrap at 16, so adding 8 turns the unit to face away from (cx, cy): 12 becomes
        // 4.
        owner.direction = (byte)((owner.direction + 8) & 0xf);
        
        if(owner.sprite != null)
            applyEffect(this, 17, owner.direction, -1); 
        
        getCellValue(cx, cy);
        owner.speed = GameEngine.unitSpeed * 3;
        
        // A layer of -1 is replaced by the tile's flags with bits 0xe0 cleared.
        if(owner.layer == -1) {
            int cell = GameEngine.tileFlags(GameEngine.tileAt(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8));
            owner.layer = cell & ~0xe0;
        }
        
        owner.depthOrder = 8;
    }

    public void faceTargetDirection() {
        
        int dx = GameEngine.player.posX - owner.posX;
        int dy = GameEngine.player.posY - owner.posY;

        // A new facing is chosen only when the player has moved since their last stored position.
        // The larger axis is tried first, and if no direction is ready the facing stays unchanged.
        if(GameEngine.player.posX != GameEngine.player.damage || GameEngine.player.posY != GameEngine.player.burst) {
            
            if(Math.abs(dx) > Math.abs(dy)) {
                 
                if(dx < 0 && isActionReady(0)) { 
                    owner.direction = 0;
                } else if(dx > 0 && isActionReady(2)) {  
                    owner.direction = 2;
                } else if(dy < 0 && isActionReady(3)) { 
                    owner.direction = 3;
                } else if(isActionReady(1)) { 
                    owner.direction = 1;
                }
            } else {
                
                if(dy < 0 && isActionReady(3)) { 
                    owner.direction = 3;
                } else if(dy > 0 && isActionReady(1)) { 
                    owner.direction = 1;
                } else if(dx < 0 && isActionReady(0)) {
                    owner.direction = 0;
                } else if(isActionReady(2)) {  
                    owner.direction = 2;
                }
            }
            
        } 
        
        // Stuck while moving: try the next direction.
        if(owner.posX == owner.damage && owner.posY == owner.burst && owner.speed != 0) {
            // The increment stores into the field before the modulo, so 3 wraps to 0.
            owner.direction = (byte) (++owner.direction % 4);
        }
        
    }

    public void resetState5() {
        actOnTurn(false);
    }
}
