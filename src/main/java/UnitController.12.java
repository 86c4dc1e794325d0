class UnitController implements GridMetrics {
    int state;
    int timer;
    final int maxSteps;
    boolean hasTarget;
    int delay;
    int velX;
    final byte[] stateBytes;
    public Unit target;
    public Unit target2;
    public int velY;
    public int flags;
    public boolean autoRun;
    public int kills;
    public int depth;
    public int pauseTicks;
    public Unit owner;
    public static int FRAME_DELAY = 20;
    public static int attackRange3 = 40;
    public static int ATTACK_RANGE = 40;
    public static Unit entityHead = null;
    public static short[][] tileMap = new short[15][7];
    static int bulletCount;
    public int animTicks;
    static int maxTicks = 1000;
    static int battleState = 0;
    public boolean airborne;
    public int actionDelay;
    public int actionCount;
    public int idleTicks3;
    public int actionCooldown;
    int lastCommand;
    public Unit goalUnit;
    public byte mode;
    public byte facing2;
    public int targetX;
    public int targetY;
    int idleTicks;
    int deathDamage;
    static int commandCount = 0;
    static int accumX = 0;
    int bonusStance;
    int cameraOffset;
    int bufferX;
    static UnitController activeUnit;
    static int[] pathYs = new int[5];
    public static int frameIndex;
    public static short[] frameTable;

    // The low byte of command selects the action, the next byte carries its amount or state.
    public void applyAction(int command, Unit other) {
        switch (command & 0xFF) {
            case 2: {
                if (this.stateBytes[3] != 2) {
                    break;
                }
                if (!this.tryStepOnto(other, Game.contactMode == 1)) {
                    break;
                }
                // The second byte of the command names the state to switch to once the step
                // succeeds.
                int state = command >> 8 & 0xFF;
                byte nextState = (byte)state;
                this.setAction(nextState, other);
                break;
            }
            case 1: {
                this.setAction(2, other);
                break;
            }
            case 6: {
                int n;
                if (this.owner.dead) {
                    break;
                }
                this.decreaseIntensity();
                if (this.stateBytes[3] < 48 && this.stateBytes[3] != 45) {
                    if (this.stateBytes[3] == 18) {
                        if (Game.player.behavior.stateBytes[0] != 2) {
                            this.owner.targetIndex = -1;
                            this.finishAction();
                        } else {
                            this.owner.speed = 0;
                            this.updateVelocityFromTile();
                        }
                    } else if ((this.owner.flags & 0x20) == 32) {
                        this.setAction(9, Game.player);
                    } else {
                        this.issueOrder(other, 34, 2);
                    }
                }
                // Units that are out of ammo, or carry flag 0x40000000, take no damage and get no
                // hit effect.
                if (this.owner.ammo <= 0 || (this.owner.flags & 0x40000000) == 0x40000000) break;
                n = command >> 8 & 0xFF;
                this.actionCooldown = 2;
                this.owner.ammo -= n;
                if (Game.markedDropType != -1 && Game.markedDropType == this.stateBytes[5] && this.stateBytes[3] != 45) {
                    this.handleState(12, other);
                    this.airborne = false;
                    if (this.stateBytes[3] != 15 && (this.owner.flags & 0x80000000) != 0x80000000) {
                        if ((this.owner.flags & 0x20) == 32) {
                            this.issueOrder(other, 27, 1);
                        } else {
                            this.setAction(9, other);
                            if (other == Game.player && Game.eventId >= 0) {
                                this.issueOrder(other, 34, 2);
                            }
                        }
                    }
                }
                if (this.owner.ammo <= 0) {
                    Game.onUnitDefeated(this.owner, true);
                    if (other != null) {
                        Game.addKill();
                    }
                    // Clamp so an overkill does not leave negative ammo.
                    this.owner.ammo = 0;
                    this.owner.flags |= 0x400;
                    if (this.stateBytes[15] == 1) {
                        if (!Game.altDeathAnim) {
                            UnitController.applyEffect(this, 19, this.owner.direction, 1);
                        } else {
                            UnitController.applyEffect(this, 78, this.owner.direction, 1);
                        }
                    } else {
                        UnitController.applyEffect(this, 17, this.owner.direction, -1);
                    }
                    this.idleTicks = 0;
                    break;
                }
                // Reached only when the unit survived the hit.
                Game.spawnHitEffect(this.owner.posX, this.owner.posY, 2, 0, -1, -1);
                break;
            }
            case 7: {
                this.owner.ammo = 0;
                break;
            }
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: {
                this.lastCommand = command;
                break;
            }
            case 9: {
                int n;
                // Flag 0x40000000 and states 44, 2 and 43 ignore this damage completely, including
                // the target update.
                if ((this.owner.flags & 0x40000000) == 0x40000000) break;
                if (this.stateBytes[3] == 44) break;
                if (this.stateBytes[3] == 2) break;
                if (this.stateBytes[3] == 43) break;
                n = command >> 8 & 0xFF;
                this.owner.ammo -= n;
                if (this.owner.ammo <= 0) {
                    this.owner.ammo = 0;
                    if (other != null) {
                        Game.addKill();
                    }
                }
                if (this.stateBytes[3] == 18) {
                    this.finishAction();
                    this.owner.targetIndex = -1;
                }
                if (Game.scripted && this.stateBytes[3] == 0) {
                    this.setAction(7, null);
                } else if ((this.owner.flags & 0x20) == 0 && this.stateBytes[3] == 0 && this.stateBytes[0] == 0) {
                    this.setAction(7, other);
                }
                // With no source, the unit's own position becomes the target.
                if (other == null) {
                    this.targetX = this.owner.posX;
                    this.targetY = this.owner.posY;
                    break;
                }
                this.targetX = other.posX;
                this.targetY = other.posY;
                break;
            }
            case 12: {
                // Spawn the unit's drop at its position when it lies inside the playable area.
                int margin;
                if (Game.dropsDisabled || (Game.stageFlags & 0x2000) != 0) break;
                margin = 96;
                int left = margin;
                int top = margin;
                // The right and bottom limits are 24 times the cellState entries, less the margin.
                // For example, an entry of 20 gives 480 - 96 = 384.
                int right = 24 * SpriteAnimator.cellState[0][5] - left;
                int bottom = 24 * SpriteAnimator.cellState[0][6] - top;
                // The shift binds after the subtraction, so this adds 1 << 7 = 128 and then drops
                // 8 fraction bits, rounding the 8.8 fixed-point position to the nearest whole. For
                // example, 4736 (18.5) + 128 = 4864, which shifts to 19.
                int tileX = this.owner.posX + (1 << 8 - 1) >> 8;
                int tileY = this.owner.posY + (1 << 8 - 1) >> 8;
                // Remap the override before the spawn test: 2, or drop type 3, becomes 1, and 5
                // becomes 4. A unit with the sign flag set loses its override.
                if (this.stateBytes[0] == 2 || this.stateBytes[5] == 3) {
                    this.stateBytes[0] = 1;
                }
                if (this.stateBytes[0] == 5) {
                    this.stateBytes[0] = 4;
                }
                if ((this.owner.flags & 0x80000000) == 0x80000000) {
                    this.stateBytes[0] = 0;
                }
                // && binds tighter than ||, so a negative drop type only blocks the spawn when
                // stateBytes[0] also holds no override (below 1). The drop is also skipped outside
                // a 96-unit margin on every side.
                if (this.stateBytes[13] != 0 || this.stateBytes[5] < 0 && this.stateBytes[0] < 1 || tileX < left || tileX > right || tileY < top || tileY > bottom) break;
                if (this.stateBytes[5] == 13) {
                    this.stateBytes[5] = 11;
                }
                Game.spawnParams[11] = 0;
                Game.spawnParams[0] = 7;
                Game.spawnParams[2] = tileX;
                Game.spawnParams[3] = tileY;
                Game.spawnParams[10] = -1;
                Game.spawnParams[4] = 0;
                Game.spawnParams[5] = 0;
                Unit clone = Unit.createEntity(Game.spawnParams);
                clone.flags = 0;
                clone.behavior.speedTable[2] = 1;
                if (Game.levelId == 366 && this.stateBytes[5] == 11) {
                    clone.baseFrame = this.stateBytes[5];
                } else {
                    // stateBytes[0] is a 1-based override for the frame, so 1 selects frame 0.
                    // Only 0 or less falls back to the drop type in stateBytes[5].
                    clone.baseFrame = this.stateBytes[0] >= 1 ? (byte) (this.stateBytes[0] - 1) : this.stateBytes[5];
                }
                clone.layer = this.owner.layer;
                clone.behavior.stateBytes[3] = 0;
                clone.behavior.idleTicks3 = -1;
                clone.flags = 0;
                clone.pathStep = 0;
                clone.velocityY = 0;
                clone.speed = 0;
                clone.direction = 0;
                if (this.stateBytes[5] == 1 || this.stateBytes[5] == 13) {
                    this.stateBytes[5] = 11;
                }
                if (this.stateBytes[5] == 11) {
                    clone.behavior.speedTable[2] = (short)Util.random(5, 30);
                } else {
                    clone.behavior.speedTable[2] = (short)Util.random(1, 5);
                }
                clone.updateAnimation();
                if (Game.markedDropType == this.stateBytes[5] && Game.markedDropType != -1) {
                    clone.flags |= 0x800;
                    Game.registerMarkedDrop(clone);
                }
                clone.behavior.stateBytes[3] = 0;
                // Clearing the drop type makes any later case 12 spawn nothing unless
                // stateBytes[0] still holds an override.
                this.stateBytes[5] = -1;
                break;
            }
            case 11: {
                int dirX;
                int dirY;
                if (Game.eventId != -1 && ((this.owner.flags & 0x800000) == 0x800000 || (this.owner.flags & 0x1000) == 4096)) {
                    Game.pendingEvent = 5719;
                    Game.fireEvent();
                }
                // other is dereferenced here, so case 11 requires a non-null other.
                if ((other.flags & 0x40000000) == 0x40000000) break;
                this.updateVelocityTowards(other, false);
                if (other == Game.player) {
                    scanForIntruders();
                }
                if (Game.lightHits && this.stateBytes[3] != 45) {
                    // Command 9 alone carries amount 0, so this takes no ammo and only runs case
                    // 9's state and target updates.
                    this.applyAction(9, other);
                } else if (Math.abs(other.pathStep) + Math.abs(other.velocityY) > 2000 / Game.speedScale << 8) {
                    // The shift binds before |, so the remaining ammo becomes the amount byte.
                    // Case 9 keeps only the low 8 bits of it, so ammo above 255 arrives reduced
                    // modulo 256.
                    this.applyAction(9 | this.owner.ammo << 8, other);
                } else {
                    // 2569 is 0x0A09: action 9 with an amount of 10.
                    this.applyAction(2569, other);
                }
                if (this.owner.ammo <= 0) {
                    Game.onUnitDefeated(this.owner, false);
                }
                // Flag 0x400 is set inside this block and by any defeat, so the block runs only on
                // the first such contact.
                if ((this.owner.flags & 0x400) == 0) {
                    dirX = (this.owner.posX - other.posX < 0 ? -1 : 1) * (8 << 8);
                    dirY = (this.owner.posY - other.posY < 0 ? -1 : 1) * (8 << 8);
                    // Clears bits 0x8 and 0x10.
                    this.owner.flags &= 0xFFFFFFE7;
                    this.owner.flags |= 0x400;
                    this.idleTicks = 0;
                    if (this.owner.targetIndex >= 0) {
                        this.owner.targetIndex = -1;
                        if (this.stateBytes[3] == 0) {
                            boolean chase = this.stateBytes[0] != 0 && this.owner.baseFrame < 2;
                            int n = chase ? 8 : 7;
                            this.setAction(n, other);
                        }
                    }
                }
                // Integer division truncates toward zero, so a direction of 3 or less becomes 0.
                this.owner.direction /= 4;
                break;
            }
            case 13: {
                int n = command >> 8 & 0xFF;
                if (this.owner.targetIndex != -1 || this.stateBytes[1] != -1) {
                    this.setPlayerSpeed(0);
                    byte currentState = this.stateBytes[3];
                    if (this.owner.targetIndex >= 0) {
                        this.owner.targetIndex = -1;
                        if (this.stateBytes[3] == 0) {
                            boolean chase = this.stateBytes[0] != 0 && (this.owner.flags & 0x80000000) != 0x80000000;
                            int n2 = chase ? 8 : 7;
                        }
                    } else if (this.stateBytes[3] != 9) {
                        boolean chase = this.stateBytes[0] != 0 && (this.owner.flags & 0x80000000) != 0x80000000;
                        int n3 = chase ? 8 : 7;
                    }
                }
                if (this.owner.ammo <= 0 || (this.owner.flags & 0x40000000) == 0x40000000) break;
                if ((this.owner.flags & 0x20) == 32 && Game.guardState == 0 && other == Game.player) {
                    raiseStance();
                }
                this.actionCooldown = 2;
                this.owner.ammo -= n;
                if (Game.markedDropType != -1 && Game.markedDropType == this.stateBytes[5]) {
                    this.handleState(12, other);
                    this.airborne = false;
                    if (this.stateBytes[3] != 15 && (this.owner.flags & 0x80000000) != 0x80000000) {
                        this.setAction(9, other);
                    }
                } else if (this.stateBytes[3] < 48) {
                    if (this.stateBytes[3] == 18) {
                        this.owner.targetIndex = -1;
                        this.finishAction();
                    }
                    if (this.idleTicks3 != -1) {
                        int n4 = this.idleTicks3;
                        byte idle3 = (byte)n4;
                        this.setAction(idle3, other);
                        this.actionCount = 100;
                    } else if (this.actionCount < Util.random(0, 100) && (this.owner.flags & 0x800) != 2048 && this.bufferX != 1
                            && (this.stateBytes[3] < 27 || this.stateBytes[3] > 42) || (this.owner.flags & 0x80000000) == 0x80000000
                            || (this.owner.flags & 0x8000) == 32768) {
                        this.setAction(7, other);
                    } else {
                        this.setAction(9, other);
                    }
                }
                if (this.owner.ammo <= 0) {
                    Game.onUnitDefeated(this.owner, true);
                    Game.addMeleeKill();
                    this.owner.ammo = 0;
                    this.actionCooldown = 4;
                    this.owner.flags |= 0x400;
                    if (this.stateBytes[15] == 1) {
                        if (Game.altDeathAnim) {
                            UnitController.applyEffect(this, 78, this.owner.direction, 1);
                        } else {
                            UnitController.applyEffect(this, 19, this.owner.direction, 1);
                        }
                    } else {
                        UnitController.applyEffect(this, 17, this.owner.direction, -1);
                    }
                    this.idleTicks = 0;
                } else if ((this.owner.flags & 0x400) == 1024 && (this.owner.flags & 0x80000000) != 0x80000000) {
                    UnitController.applyEffect(this, 24, this.owner.direction, 1);
                }
                // Push the unit one whole unit (1 << 8) along the sign of the player's x
                // direction.
                if (other == Game.player && other.behavior.stateBytes[17] < 3) {
                    this.owner.posX += (Game.directionTable[other.direction * 4 * 2] > 0 ? 1 : (Game.directionTable[other.direction * 4 * 2] == 0 ? 0 : -1)) * (1 << 8);
                }
                if (other == Game.player && other.behavior.stateBytes[17] >= 2) {
                    int dir = Game.directionTable[other.direction * 4 * 2];
                    if ((dir > 0 ? 1 : (dir == 0 ? 0 : -1)) > 0) {
                        this.owner.sprite.setTransform(0);
                    } else {
                        this.owner.sprite.setTransform(2);
                    }
                }
                if (other == Game.player && other.behavior.stateBytes[17] == 3) {
                    // The division binds before the shift: half the frame-table entry, converted
                    // to 8.8 units.
                    this.owner.posX += (frameTable[(other.behavior.stateBytes[17] + 1) * frameIndex + 2] / 2 << 8) * (Game.directionTable[other.direction * 4 * 2] > 0 ? 1 : (Game.directionTable[other.direction * 4 * 2] == 0 ? 0 : -1));
                }
                clearModel(this);
                if (this.isOnGround(this.owner, true)) {
                    int miss = 36;
                    if (other.posX >= this.owner.posX) {
                        // Place the other unit 36 units (36 << 8 = 9216 in 8.8) to whichever side
                        // it was already on.
                        other.posX = this.owner.posX + (miss << 8);
                    } else {
                        other.posX = this.owner.posX - (miss << 8);
                    }
                }
                if (this.target == null) break;
                this.target.hasTarget();
                break;
            }
            case 14: {
                this.issueOrder(other, 34, 2);
                break;
            }
            default:
                break;
        }
    }

    void updatePursuit() {
        if (this.mode != 0) {
            boolean released;
            int n;
            if (Game.player.behavior.followCount > 0) {
                UnitController unitController = Game.player.behavior;
                --unitController.followCount;
            }
            boolean hasGoal = this.goalUnit != null;
            released = Game.player.behavior.releaseSlot(this.owner);
            if ((n = Game.player.behavior.countSlots()) > 0) {
                if (!released) {
                    Unit u = Unit.activeHead;
                    while (u != null) {
                        if (u.behavior != null && u.behavior.mode == 3) {
                            u.behavior.setGoalOffset();
                        }
                        u = u.next;
                    }
                } else {
                    int dir;
                    if ((this.mode == 1 || this.mode == 4) && !hasGoal) {
                        // (facing2 + 2) % 4 is the opposite of four directions. For example, 1
                        // gives 3.
                        dir = (this.facing2 + 2) % 4;
                        if (Game.player.behavior.pathNodes[(byte)dir] != null) {
                            Game.player.behavior.pathNodes[(byte)dir].behavior.mode = 1;
                            Game.player.behavior.pathNodes[(byte)dir].behavior.setGoalOffset();
                            Game.player.direction = (byte)dir;
                        }
                    }
                    if (n > 1) {
                        if (Game.player.behavior.pathNodes[3] != null) {
                            Game.player.behavior.toggleSlot(Game.player.behavior.pathNodes[3]);
                        } else if (Game.player.behavior.pathNodes[1] != null) {
                            Game.player.behavior.toggleSlot(Game.player.behavior.pathNodes[1]);
                        }
                    }
                    boolean found = false;
                    // Only the first unit in mode 3 is promoted to mode 2 and given a slot.
                    for (Unit u = Unit.activeHead; u != null && !found; u = u.next) {
                        if (u.behavior == null || u.behavior.mode != 3) continue;
                        found = true;
                        Game.player.behavior.toggleSlot(u);
                        u.behavior.mode = 2;
                        u.behavior.setGoalOffset();
                    }
                }
            }
        }
        // These states always clear mode, including right after the slot release above.
        if (this.stateBytes[3] == 41 || this.stateBytes[3] == 9 || this.stateBytes[3] == 16) {
            this.mode = 0;
        }
    }

    void die() {
        if (Game.player.behavior.target == this.owner && (this.owner.flags & 0x800) != 2048) {
            scanForIntruders();
        }
        this.updatePursuit();
        // A revived unit returns here with 100 ammo, skipping the drop, the flag reset and the
        // defeat count.
        if (Game.reviveMode && (this.owner.flags & 0x20) == 32) {
            this.owner.ammo = 100;
            this.setAction(7, Game.player);
            return;
        }
        if ((this.owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE && Game.isObjective(this) && !Game.scripted) {
            Game.showNotice(2, 42, false);
        } else if (Game.isObjective(this) && !Game.scripted) {
            Game.showNotice(2, 41, false);
        }
        if (this.owner.ammo <= 0 && (this.owner == Game.player.behavior.target2 || this.owner == UnitController.entityHead) && (this.owner.flags & 0x800) != 2048 && Game.scoringEnabled) {
            recordHit((this.owner.flags & 0x20) == 32);
        }
        // Drop the static reference so it does not keep pointing at a dead controller.
        if (this == activeUnit) {
            activeUnit = null;
        }
        if (Game.eventId != -1 && (this.stateBytes[3] == 3 || this.stateBytes[3] == 43 || this.stateBytes[3] == 44 || (this.owner.flags & 0x800000) == 0x800000 || (this.owner.flags & 0x1000) == 4096)) {
            Game.pendingEvent = 5719;
            Game.fireEvent();
        }
        this.owner.lastLayer = this.owner.layer;
        // The drop is spawned before posY is lowered, so it uses the position the unit died at.
        this.handleState(12, (Unit)null);
        Unit unit = this.owner;
        unit.posY -= 3 << 8;
        Game.assignGroup(this.owner, 7);
        this.owner.kind = 6;
        this.idleTicks = 0;
        this.cameraOffset = 3000;
        // 1025 is 0x401, so flags 0x400 and 0x1 are set, and only flag 0x20 and the sign flag
        // survive.
        this.owner.flags = 1025 | (this.owner.flags & 0x20) | (this.owner.flags & Integer.MIN_VALUE);
        this.owner.ammo = 0;
        this.stateBytes[14] = -1;
        this.owner.pathStep = 0;
        this.owner.velocityY = 0;
        this.owner.speed = 0;
        this.updateVelocityFromTile();
        int unitType = getPower(this);
        // Types 165, 170 and 174 die without a death effect.
        if (unitType != 165 && unitType != 170 && unitType != 174) {
            if (this.stateBytes[15] == 1) {
                if (!Game.altDeathAnim) {
                    UnitController.applyEffect(this, 19, this.owner.direction, 1);
                } else {
                    UnitController.applyEffect(this, 78, this.owner.direction, 1);
                }
            } else {
                UnitController.applyEffect(this, 17, this.owner.direction, -1);
            }
        }
        ++Game.defeatCount;
        Game.onUnitDied();
    }

    public void setAction(int action, Unit newTarget) {
        // Leaving state 41 for anything but 41, 9, 52 or 16 releases the pursuit slot first. The
        // state is still 41 during that call, so updatePursuit also resets mode to 0.
        if (this.stateBytes[3] == 41 && action != 41 && action != 9 && action != 52 && action != 16) {
            this.updatePursuit();
        }
        if (action == 7 && this.stateBytes[3] == 3) {
            return;
        }
        // State 45 ignores every action change.
        if (this.stateBytes[3] == 45) {
            return;
        }
        // Units with the sign flag turn action 9 into action 7.
        if ((this.owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE && action == 9) {
            action = 7;
        }
        // Repeating the current action keeps the previous state in stateBytes[4], the target and
        // the timers unchanged.
        if (this.stateBytes[3] != action) {
            if (this.owner.sprite != null) {
                this.owner.sprite.setTransform(0);
            }
            if (action == 19) {
                this.pauseTicks = 1000;
            }
            this.bufferX = 0;
            this.stateBytes[4] = this.stateBytes[3];
            this.stateBytes[3] = (byte)action;
            this.target = newTarget;
            this.idleTicks = 0;
            this.deathDamage = 0;
            this.idleTicks3 = -1;
        }
        // This runs on every call in state 0, even when the action did not change.
        if (this.stateBytes[3] == 0 && (this.owner.flags & 3) != 3) {
            this.hasTarget = true;
            this.snapToTile();
        }
    }

    public void updateRoute() {
        this.mode = 0;
        if ((this.owner.clipFlags & 0x200) == 0) {
            boolean isGrunt = Game.levelId == 362 && (this.owner.flags & 0x800) == 2048;
            // || binds loosest. The limits are 102400 (400 << 8) in general and 204800 (800 << 8)
            // for flagged units on level 362. Beyond the limit the route is cancelled and the unit
            // returns in state 0.
            if (this.testCellBlocked(this.targetX, this.targetY) > 102400 && !isGrunt || this.testCellBlocked(this.targetX, this.targetY) > 204800) {
                this.setAction(0, null);
                this.owner.speed = Game.returnSpeed;
                this.updateVelocityFromTile();
                UnitController.applyEffect(this, 39, this.owner.direction, -1);
                this.cancelRoute();
                return;
            }
        }
        this.faceTarget();
        if (this.owner.speed != Game.walkSpeed) {
            this.owner.speed = Game.walkSpeed;
        }
        this.updateVelocityFromTile();
        UnitController.applyEffect(this, 39, this.owner.direction, -1);
    }
}
