/**
 * Drives one owner entity through approach, flee, squad and attack logic. Positions are fixed
 * point with 8 fraction bits, so n << 8 is n whole cells.
 */
class UnitController implements GridMetrics {

   int timer;
   final int maxSteps;
   int delay;
   final byte[] stateBytes;
   final short[] speedTable;
   public Entity target;
   public Entity target2;
   public int flags;
   public int kills;
   public int posX;
   public int pauseTicks;
   public int rank;
   public Entity owner;
   public int speed;
   public static int FRAME_DELAY = 20;
   public static int maxSpeed;
   public static int attackRange3;
   public Entity currentTarget;
   Entity[] pathNodes;
   public static short[][] speedTable2;
   static boolean dirty2;
   boolean blockedFlag;
   public boolean arrived;
   public int ammo;
   public int actionCount;
   public byte mode;
   int offsetX;
   int offsetY;
   int cooldown;
   int idleTicks;
   public static final int huntRadius;
   public boolean aggressive;
   public static int entityCount;
   static int[] pathCosts;
   int minOffset;
   int attackRange;
   int cellWidth;
   int cellHeight;
   int cellSize;
   public int dropChance;
   public int dropCount;
   public int armor;
   int frameStart;
   int buildProgress;
   int aimOffset;
   int alertFlag;
   int chaseTicks;
   int lastMode;
   int guardTicks;
   int idleCount;
   int actionLimit;
   int cursorX;
   int cameraOffset;
   int fleeX;
   int fleeY;
   static UnitController activeUnit;
   boolean isSpawned;
   int fadeStep;
   int fadeDuration;
   static final int aggroRange;
   static int aggroRange2;
   static int baseChaseRange;
   static int menuBottom;
   static int hpScale;
   public boolean attackInProgress;
   public static int cooldownTicks;
   public static int frameIndex;
   static int retreatTurns;
   public int animId;
   public int animDir;
   public int ambushTicks;
   int idleTicks6;
   public static short[] frameTable;

   // Returns 0 when the tile at cell (or, with an offset, the tile one row up) has the wanted height, else 1.
   public int testTileMatch(int cell, int offset, int wanted) {
      // Clears the 0xe0 bits (5 to 7) and keeps the rest as the height value.
      int tileKind = World.getTileValue(cell) & ~0xe0;
      if (wanted - 2 == tileKind) {
         return 0;
      } else if (offset != 0) {
         // This check compares the tile 2 × mapWidth entries back with this cell's value plus 2;
         // wanted plays no part in it.
         return ((World.getTileValue(cell + offset - (World.mapWidth << 1)) & ~0xe0)
          - 2 == tileKind ? 0 : 1);
      } else {
         return 1;
      }

   }

   void beginApproach() {
      if (mixValues(World.player.posX - this.owner.posX, World.player.posY - this.owner.posY) >= aggroRange) {
         return;
      }
      this.followUnit(this.target.behavior);
      this.setAction(28);
      this.faceEntity(this.target);
      applyEffect(this, this.animId, this.owner.direction, -1);
   }

   void pursueTarget() {
      if (mixValues(this.target.posX - this.owner.posX, this.target.posY - this.owner.posY) < aggroRange2
       && World.canAct(this)) {
         if (stateBytes[0] == 0) {
            this.fadeStep = this.target.posX + this.offsetX;
            this.fadeDuration = this.target.posY + this.offsetY;
            if (this.target.kind == 1) {
               this.chooseBehavior();
            }

            this.setAction(41);
            return;
         }

         this.attemptAttack();
      } else {
         this.moveToTile(this.target.posX, this.target.posY);
      }

   }

   void retreatFromTarget() {
      int dist = mixValues(this.fadeStep - this.owner.posX, this.fadeDuration - this.owner.posY);
      int bias = 0;
      if (this.rank >= 2) {
         // The bias grows with lost health for rank 2 and up. With maxHp 100, ammo 40 and hpScale
         // 20 it is 60 × 20 / 100 = 12. Multiplying first keeps the fraction; maxHp 0 throws.
         bias = (this.owner.maxHp - this.owner.ammo) * hpScale / this.owner.maxHp;
      }

      // An ambushTicks of −1 is the marker attemptAttack sets after choosing a new point; this
      // branch consumes it once.
      if (this.ambushTicks < 0) {
         this.ambushTicks = 0;
         this.moveToTile(this.fadeStep, this.fadeDuration);
         this.faceEntity(this.target);
      } else {
         this.pickTargetPoint();
         this.moveToTile(this.fadeStep, this.fadeDuration);
         if (dist < this.computeChaseRange() / 4 + bias) {
            this.issueAction(0);
            this.ambushTicks = 0;
            this.attemptAttack();
         }
      }

   }

   void faceAndAttack() {
      this.owner.speed = 0;
      this.updateVelocityFromTile();
      if (this.handleGather()) {
         return;
      }

      this.owner.direction = (byte) ((this.indexOfModel(this.target.posX, this.target.posY) >> 2) & 3);
      this.resetState5();
      this.attemptAttack();
   }

   void computeFleePoint() {
      int dir;
      if (Engine.randomInt(0, 2) > 0) {
         // Turns the target's facing one step either way; & 3 wraps, so 0 − 1 becomes 3.
         dir = this.target.direction - 1 & 3;
      } else {
         dir = this.target.direction + 1 & 3;
      }

      int dist = mixValues(this.target.posX - this.owner.posX, this.target.posY - this.owner.posY);
      // The point lies on the turned axis at the owner's current distance: direction 0 gives +x, 2
      // gives −x, 1 gives −y and 3 gives +y.
      if (dir != 2 && dir != 0) {
         this.fleeX = this.target.posX;
         if (dir == 1) {
            this.fleeY = this.target.posY - dist;
         } else {
            this.fleeY = this.target.posY + dist;
         }
      } else {
         this.fleeY = this.target.posY;
         if (dir == 2) {
            this.fleeX = this.target.posX - dist;
         } else {
            this.fleeX = this.target.posX + dist;
         }
      }

   }

   void fleeToPoint() {
      if (isOnGround(this.target)) {
         activeUnit = null;
         this.attemptAttack();
      } else {
         this.computeFleePoint();
         this.moveToTile(this.fleeX, this.fleeY);
      }

   }

   void startPatrol() {
      this.handleAttack();
   }

   void startIdle() {
      this.advanceWaypoint();
   }

   void attemptAttack() {
      if (this.target == null) {
         this.setState(0, null);
         return;
      }

      // State byte 3 is saved before setAction, so a change away from 30 during this call can be
      // detected below.
      byte prevState = this.stateBytes[3];
      // The threshold is re-rolled between 1000 and 5000 on every call; idleTicks6 is not advanced
      // here.
      int threshold = Engine.randomInt(1000, 5000);
      if (this.idleTicks6 >= threshold) {
         this.setAction(31);
         this.idleTicks6 = 0;
         return;
      }

      this.setAction(30);
      this.owner.direction = (byte) ((this.indexOfModel(this.target.posX, this.target.posY) >> 2) & 3);
      this.faceEntity(this.target);
      // stateBytes[0] picks the animation: 1 gives 81 and 2 gives 82.
      applyEffect(this, 81 + (this.stateBytes[0] - 1), this.owner.direction, 1);
      int dist = mixValues(this.fadeStep - this.owner.posX, this.fadeDuration - this.owner.posY);
      int bias = 0;
      if (this.rank >= 2) {
         bias = (this.owner.maxHp - this.owner.ammo) * hpScale / this.owner.maxHp;
      }

      // The ambush starts after 50 + 100 × rank ticks, so rank 2 needs 250. Setting −1 hands off
      // to retreatFromTarget.
      if (this.ambushTicks >= 50 + 100 * this.rank) {
         this.pickTargetPoint();
         this.setAction(29);
         this.cameraOffset = 1000;
         this.ambushTicks = -1;
      } else if (prevState == 30 && prevState != this.stateBytes[3]) {
         this.ambushTicks = 0;
      }

   }

   void returnToIdle() {
      this.aggressive = false;
      if (World.player.kind == 2) {
         this.setAction(39);
      } else if (this.target == null) {
         this.setState(13, null);
      } else {
         this.setAction(30);
      }

   }

   /**
    * The range interpolates from baseChaseRange at rank 0 to menuBottom at rank 4 and stays there
    * above. With base 100, menuBottom 60 and rank 2 it is 100 − 40 × 2 / 4 = 80. Negative ranks go
    * past baseChaseRange.
    */
   int computeChaseRange() {
      if (this.rank > 4) {
         return menuBottom;
      } else {
         int chaseRange = baseChaseRange - (baseChaseRange - menuBottom) * this.rank / 4;
         return chaseRange;
      }
   }

   void pickTargetPoint() {
      byte targetDir = this.target.direction;
      int chaseRange = this.computeChaseRange();
      // Widens the range by half, so 80 becomes 120.
      chaseRange += chaseRange >> 1;

      // Both offsets put the point on the owner's side of the target, with different spans per
      // side. For 120, x lies between 15 and 30 when the target is to the left, otherwise between
      // 20 and 40.
      if (this.target.posX - this.owner.posX < 0) {
         this.fadeStep = this.target.posX + Engine.randomInt(chaseRange / 8, chaseRange / 4);
      } else {
         this.fadeStep = this.target.posX - Engine.randomInt(chaseRange / 6, chaseRange / 3);
      }

      if (this.target.posY - this.owner.posY < 0) {
         this.fadeDuration = this.target.posY + Engine.randomInt(chaseRange / 6, chaseRange / 3);
      } else {
         this.fadeDuration = this.target.posY - Engine.randomInt(chaseRange / 8, chaseRange / 4);
      }

      // Fall back to the target's own position when the chosen tile lies too far above our layer.
      if (Math.abs(World.getTileValue(World.getTileIndex(0, this.fadeStep + (1 << 8 - 1) >> 8,
       this.fadeDuration + (1 << 8 - 1) >> 8)) & ~0xe0) - this.owner.layer > 2) {
         this.fadeStep = this.target.posX;
         this.fadeDuration = this.target.posY;
      }

   }

   void triggerAlert() {
      // The order waits while the owner plays animation 175 or 118, and goes out once that
      // animation finishes.
      if (Entity.getAnimationId(this.owner) != 175 && Entity.getAnimationId(this.owner) != 118
       || this.owner.sprite.isFinished()) {
         this.issueOrder(this.target, 41, 1);
      }

   }

   /**
    * Targets of kind 2 or 3 hand over to state 7. Otherwise animations 117, 118, 119 and 0 run in
    * order, each advancing only once the previous one has finished.
    */
   void updateBehaviour2() {
      if (World.inputLocked) {
         return;
      }

      if (this.target.kind != 2 && this.target.kind != 3) {
         this.owner.sprite.setTransform(0);
         if (this.cooldown > 0) {
            // The cooldown may end below zero, and nothing further runs until it is no longer
            // positive.
            this.cooldown -= Engine.frameStep;
            return;
         }

         if (this.mode == 4) {
            return;
         } else {
            this.fadeStep = this.target.posX + this.offsetX;
            this.fadeDuration = this.target.posY + this.offsetY;
            int dx = Math.abs(this.fadeStep - this.owner.posX);
            int dy = Math.abs(this.fadeDuration - this.owner.posY);
            // 15 << 8 is 15 cells. Beyond that on either axis the unit only walks and sets
            // isSpawned.
            if (dx > 15 << 8 || dy > 15 << 8) {
               this.isSpawned = true;
               this.moveToTile(this.fadeStep, this.fadeDuration);
               return;
            }

            this.isSpawned = false;
            if (this.owner.posX > this.target.posX) {
               this.owner.sprite.setTransform(2);
            } else {
               this.owner.sprite.setTransform(0);
            }

            switch (getPower(this)) {
            case 117:
               if (this.owner.sprite.isFinished()) {
                  if (Math.abs(this.target.layer - this.owner.layer) <= 1 && this.mode == 1) {
                     // Short-circuiting calls moveTowardTarget only after the distance and layer
                     // checks pass; if it fails, the unit heads for the offset point again.
                     if (mixValues(this.fadeStep - this.owner.posX, this.fadeDuration - this.owner.posY)
                      > 15 << 8 || Math.abs(this.owner.layer - this.target.layer) >= 2
                      || !this.moveTowardTarget()) {
                        this.fadeStep = this.target.posX + this.offsetX;
                        this.fadeDuration = this.target.posY + this.offsetY;
                        this.moveToTile(this.fadeStep, this.fadeDuration);
                        break;
                     }

                     applyEffect(this, 118, this.owner.direction, 1);
                     // A successful move snaps the owner exactly onto the target's offset point.
                     this.owner.posX = this.target.posX + this.offsetX;
                     this.owner.posY = this.target.posY + this.offsetY;
                     break;
                  }

                  applyEffect(this, 117, this.owner.direction, 1);
               }
               break;
            case 118:
               if (this.owner.sprite.isFinished()) {
                  applyEffect(this, 119, this.owner.direction, 1);
                  if (mixValues(this.fadeStep - this.owner.posX, this.fadeDuration - this.owner.posY)
                   <= 45 << 8 && Math.abs(this.owner.layer - this.target.layer) < 2
                   && this.moveTowardTarget()) {
                     // Within 45 cells the target controller receives state 525 and gets this
                     // owner as its target.
                     this.target.behavior.handleState(525, this.owner);
                     this.target.behavior.target = this.owner;
                  }
               }
               break;
            case 119:
               if (this.owner.sprite.isFinished()) {
                  this.faceEntity(this.target);
                  this.owner.sprite.setTransform(0);
                  applyEffect(this, 0, this.owner.direction, 1);
               }
               break;
            default:
               this.owner.speed = 0;
               this.updateVelocityFromTile();
               applyEffect(this, 117, this.owner.direction, 1);
               break;
            }

            // Collision is checked after every animation branch, but not after the early returns
            // above.
            checkCollision(this.owner, true);
            return;
         }
      } else {
         this.setState(7, this.target);
      }
   }

   /**
    * stateBytes[16] is the attack phase, [17] the combo step and [18] the hit counter; they are
    * cleared together here.
    */
   public void clearAttackState() {
      this.stateBytes[16] = 0;
      this.stateBytes[17] = 0;
      this.stateBytes[18] = 0;
      if (this.owner.direction == 2) {
         this.owner.sprite.setTransform(2);
      }

   }

   /**
    * The chosen slot gets mode 1 and every other occupied slot of the four gets 2. Empty slots are
    * skipped, and a slot outside 0 to 3 leaves all of them at 2.
    */
   void setSquadMode(int slot) {
      for (int i = 0; i < 4; ++i) {
         if (this.pathNodes[i] != null) {
            if (i == slot) {
               this.pathNodes[i].behavior.mode = 1;
            } else {
               this.pathNodes[i].behavior.mode = 2;
            }

            this.pathNodes[i].behavior.setGoalOffset();
         }
      }

   }

   public Entity findSquadLeader() {
      Entity leader = null;

      for (int slot = 0; slot < 4; ++slot) {
         if (this.pathNodes[slot] != null && this.pathNodes[slot].behavior.mode == 1) {
            leader = this.pathNodes[slot];
            // Setting slot to 4 stops at the first mode-1 entry; the result is null when there is
            // none.
            slot = 4;
         }
      }

      return leader;
   }

   /**
    * Per frame, direction keys pick the squad leader, and attack input starts an attack by rounded
    * distance. Up to 45 cells is close (phase 1), up to 105 is ranged (phase 4), and farther with
    * 10 or more threats is phase 8. Early returns skip the camera recentering at the end.
    */
   public void updateDecision() {
      this.stateBytes[17] = 0;
      if (World.isKeyPressed(3) || World.isKeyPressed(10)) {
         if (this.pathNodes[2] != null && this.owner.direction != 2) {
            this.setSquadMode(2);
         }

         this.owner.sprite.setTransform(0);
         this.setMode(0);
      }

      if (World.isKeyPressed(4) || World.isKeyPressed(12)) {
         if (this.pathNodes[0] != null && this.owner.direction != 0) {
            this.setSquadMode(0);
         }

         this.owner.sprite.setTransform(0);
         this.setMode(0);
      }

      if (World.isKeyPressed(1) || World.isKeyPressed(8) || World.isKeyPressed(2)
       || World.isKeyPressed(14)) {
         this.owner.sprite.setTransform(0);
         this.setMode(0);
      }

      // At 10 or more counted inputs the attack path runs even without a fresh key press.
      int threats = Engine.inputCounts[11] + Engine.inputCounts[5];
      if (!World.isKeyPressed(11) && !World.isKeyPressed(5) && threats < 10) {
         applyEffect(this, 117, this.owner.direction, -1);
      } else {
         retreatTurns = Engine.randomInt(2, 6);
         // A new target is chosen when the current one is the owner itself, missing, without ammo,
         // or kind 6.
         if (this.target == this.owner || this.target == null || this.target.ammo <= 0
          || this.target.kind == 6) {
            this.target = this.selectTarget(this.owner, false, false);
         }

         if (this.target != null && this.target.behavior.mode == 4) {
            return;
         }

         int dist = 30;
         if (this.target == null) {
            dist = 30;
            if (this.currentTarget != null) {
               dist = mixValues(this.currentTarget.posX - World.player.posX + (1 << 8 - 1) >> 8,
                this.currentTarget.posY - World.player.posY + (1 << 8 - 1) >> 8);
            }

            if (dist >= 30) {
               this.currentTarget = null;
            }
         } else {
            this.currentTarget = null;
         }

         if (this.target == null && this.currentTarget != null && dist < 30) {
            this.tickDropOn();
            return;
         }

         if (this.target == null) {
            if (threats <= 1) {
               if (!World.isKeyPressed(3) && !World.isKeyPressed(10)
                && !World.isKeyPressed(4) && !World.isKeyPressed(12)
                && !World.isKeyPressed(1) && !World.isKeyPressed(8)
                && !World.isKeyPressed(2) && !World.isKeyPressed(14)) {
                  this.stateBytes[16] = 1;
                  // cooldownTicks is static and shared by all controllers.
                  cooldownTicks = 500;
                  this.animId = 118;
                  this.animDir = 1;
                  applyEffect(this, this.animId, this.owner.direction, this.animDir);
                  this.idleTicks = 0;
                  this.actionLimit();
               }
            } else {
               applyEffect(this, 117, this.owner.direction, -1);
            }
         } else {
            if (this.target.layer > this.owner.layer + 2 || this.target.kind == 2
             || this.target.kind == 3) {
               this.target = null;
               if (this.currentTarget != null
                && mixValues(this.currentTarget.posX - World.player.posX + (1 << 8 - 1) >> 8,
                 this.currentTarget.posY - World.player.posY + (1 << 8 - 1) >> 8) < 30) {
                  this.tickDropOn();
                  return;
               }

               if (!World.isKeyPressed(3) && !World.isKeyPressed(10)
                && !World.isKeyPressed(4) && !World.isKeyPressed(12)
                && !World.isKeyPressed(1) && !World.isKeyPressed(8)
                && !World.isKeyPressed(2) && !World.isKeyPressed(14)) {
                  this.stateBytes[16] = 1;
                  cooldownTicks = 500;
                  this.animId = 118;
                  this.animDir = 1;
                  applyEffect(this, this.animId, this.owner.direction, this.animDir);
                  this.idleTicks = 0;
                  this.actionLimit();
               }
               return;
            }

            int range = this.distanceTo(this.target) + (1 << 8 - 1) >> 8;
            if (range <= 45) {
               if ((World.isKeyHeld(11) || World.isKeyHeld(5)) && World.globalCooldown == 0) {
                  if (this.currentTarget != null && this.target.behavior.stateBytes[3] != 8
                   && this.target.behavior.stateBytes[3] != 41) {
                     this.target = null;
                     this.tickDropOn();
                     return;
                  }

                  if (!World.isKeyPressed(3) && !World.isKeyPressed(10)
                   && !World.isKeyPressed(4) && !World.isKeyPressed(12)
                   && !World.isKeyPressed(1) && !World.isKeyPressed(8)
                   && !World.isKeyPressed(2) && !World.isKeyPressed(14)) {
                     // This reads the tile one row below the target's rounded y at the owner's x.
                     // Its masked height decides below whether the owner may stand beside the
                     // target.
                     int targetFlags = World.getTileValue(World.getTileIndex(0, this.owner.posX
                      + (1 << 8 - 1) >> 8, (this.target.posY + (1 << 8 - 1) >> 8) + 1));
                     this.stateBytes[16] = 1;
                     cooldownTicks = 500;
                     if ((this.target.flags & 0x400) == 1024) {
                        this.stateBytes[17] = 6;
                        this.animId = 136;
                     } else {
                        this.animId = 118;
                     }

                     applyEffect(this, this.animId, this.owner.direction, 1);
                     this.idleTicks = 0;
                     // The owner is placed 36 cells from the target on the side it came from. If
                     // that spot is blocked, x falls back to owner.hitLeft.
                     if (this.target.posX < this.owner.posX) {
                        this.owner.sprite.setTransform(2);
                        this.owner.posX = this.target.posX + (36 << 8);
                        if (World.isBlocked(0, this.owner.posX + (1 << 8 - 1) >> 8,
                         this.owner.posY + (1 << 8 - 1) >> 8, this.owner.layer, 2)) {
                           this.owner.posX = this.owner.hitLeft;
                        }
                     } else {
                        this.owner.sprite.setTransform(0);
                        this.owner.posX = this.target.posX - (36 << 8);
                        if (World.isBlocked(0, this.owner.posX + (1 << 8 - 1) >> 8,
                         this.owner.posY + (1 << 8 - 1) >> 8, this.owner.layer, 2)) {
                           this.owner.posX = this.owner.hitLeft;
                        }
                     }

                     // Only a tile within one layer of the owner, or a blocking tile, lets the
                     // owner take y one cell below the target. Otherwise the close attack is
                     // cancelled back to animation 0.
                     if ((targetFlags & ~0xe0) >= this.owner.layer - 1 && (targetFlags & ~0xe0) <= this.owner.layer + 1
                      || World.isBlockingTile(targetFlags)) {
                        this.owner.posY = this.target.posY + (1 << 8);
                     } else {
                        this.stateBytes[16] = 0;
                        this.animId = 0;
                        this.animDir = -1;
                        applyEffect(this, this.animId, this.owner.direction, this.animDir);
                     }
                  }
               }
            } else if (range <= 105 && (this.target.flags & 0x400) != 1024) {
               if ((World.isKeyHeld(11) || World.isKeyHeld(5)) && World.globalCooldown == 0) {
                  if (this.currentTarget != null && this.target.behavior.stateBytes[3] != 8
                   && this.target.behavior.stateBytes[3] != 41) {
                     this.target = null;
                     this.tickDropOn();
                     return;
                  }

                  if (!World.isKeyPressed(3) && !World.isKeyPressed(10)
                   && !World.isKeyPressed(4) && !World.isKeyPressed(12)
                   && !World.isKeyPressed(1) && !World.isKeyPressed(8)
                   && !World.isKeyPressed(2) && !World.isKeyPressed(14)) {
                     this.stateBytes[16] = 4;
                     this.animId = 114;
                     this.animDir = 1;
                     this.idleTicks = 0;
                     applyEffect(this, 114, this.owner.direction, this.animDir);
                     if (this.target.posX < this.owner.posX) {
                        this.owner.sprite.setTransform(2);
                     } else {
                        this.owner.sprite.setTransform(0);
                     }
                  }
               }
            } else if (threats >= 10) {
               this.stateBytes[16] = 8;
               this.animId = 39;
               this.animDir = -1;
               applyEffect(this, 39, this.owner.direction, this.animDir);
               this.actionLimit();
            } else {
               this.target = null;
               if (this.currentTarget != null
                && mixValues(this.currentTarget.posX - World.player.posX + (1 << 8 - 1) >> 8,
                 this.currentTarget.posY - World.player.posY + (1 << 8 - 1) >> 8) < 30) {
                  this.tickDropOn();
                  return;
               }

               if (!World.isKeyPressed(3) && !World.isKeyPressed(10)
                && !World.isKeyPressed(4) && !World.isKeyPressed(12)
                && !World.isKeyPressed(1) && !World.isKeyPressed(8)
                && !World.isKeyPressed(2) && !World.isKeyPressed(14)) {
                  this.stateBytes[16] = 1;
                  cooldownTicks = 500;
                  this.animId = 118;
                  this.animDir = 1;
                  applyEffect(this, this.animId, this.owner.direction, this.animDir);
                  this.idleTicks = 0;
                  this.actionLimit();
               }
            }
         }
      }

      World.centerCamera(this.owner.posX + (1 << 8 - 1) >> 8,
       this.owner.posY + (1 << 8 - 1) >> 8, 0, 0);
   }

   public void executeAttackSequence() {
      boolean handled = false;
      if (this.target != null && this.target.behavior != null
       && this.target.behavior.stateBytes[3] == 52) {
         handled = true;
         if (Entity.getAnimationId(this.target) == 118) {
            this.stateBytes[16] = 0;
            this.attackInProgress = false;
            this.idleTicks = 0;
         }
      }

      // While the attack animation still plays, idleTicks is held at 0 and the target stays in
      // state 16. The wait below therefore counts only once the animation ends.
      if (!handled && !this.owner.sprite.isFinished()) {
         this.idleTicks = 0;
         if (this.target != null && this.target.ammo > 0) {
            this.target.behavior.setFacingToward(this.owner.posX, this.owner.posY);
            this.target.behavior.setState(16, this.owner);
            int r = 0;
            // 0x80000000 is the sign bit, so this tests for non-negative flags.
            if (this.stateBytes[17] >= 2 && (this.target.flags & 0x80000000) != Integer.MIN_VALUE) {
               r = 140 + (this.stateBytes[17] - 2) * 2;
            } else {
               r = 15;
            }

            this.target.behavior.drifting = true;
         }
      }

      // frameTable holds frameIndex entries per combo step in stateBytes[17]. Entry 0 is the wait
      // in idleTicks and entry 1 is added to the target controller's ammo. With frameIndex 3 and
      // step 2, the wait is frameTable[6] and the amount is frameTable[7]. A step beyond the
      // table's rows throws.
      if (this.idleTicks >= frameTable[this.stateBytes[17] * frameIndex]) {
         if (this.target != null && this.target.ammo > 0) {
            int savedX = this.owner.posX;
            clearModel(this);
            int shift = 0;
            if (this.stateBytes[17] == 3) {
               if (this.target.posX < this.owner.posX) {
                  // The step-3 shift is read from the next step's row at offset 2; with frameIndex
                  // 3 that is frameTable[14]. It counts whole cells, hence the << 8 when it is
                  // applied to posX below.
                  shift = -frameTable[(this.stateBytes[17] + 1) * frameIndex + 2];
               } else {
                  shift = frameTable[(this.stateBytes[17] + 1) * frameIndex + 2];
               }

               // The four even attrA entries are shifted only for the collision test. The restore
               // after it runs whether or not the test hit, otherwise the offset would pile up on
               // every attack.
               this.owner.attrA[0] += shift;
               this.owner.attrA[2] += shift;
               this.owner.attrA[4] += shift;
               this.owner.attrA[6] += shift;
            }

            if (checkCollision(this.owner, true)) {
               // On collision the owner returns to the pre-test x and then moves back by the same
               // shift in fixed point, away from the target.
               this.owner.posX = savedX;
               if (this.stateBytes[17] == 3) {
                  this.owner.posX -= shift << 8;
               }
            }

            if (this.stateBytes[17] == 3) {
               this.owner.attrA[0] -= shift;
               this.owner.attrA[2] -= shift;
               this.owner.attrA[4] -= shift;
               this.owner.attrA[6] -= shift;
            }

            this.isPlayerReady();
            World.centerCamera(this.owner.posX + (1 << 8 - 1) >> 8,
             this.owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            SpriteAnimator spriteRef = this.owner.sprite;
            int cellX = (this.owner.posX + (1 << 8 - 1) >> 8)
             - SpriteAnimator.cellState[0][13];
            int cellY = (this.owner.posY + (1 << 8 - 1) >> 8)
             - SpriteAnimator.computeCellOffsetY(0);
            int copyX = cellX;
            spriteRef.x = copyX;
            spriteRef.y = cellY;
            // Targets with both low flag bits set take no hit, counter change or effect.
            if ((this.target.flags & 3) != 3) {
               if (this.target.behavior.stateBytes[3] == 52
                && (this.target.flags & 0x80000000) != Integer.MIN_VALUE) {
                  applyEffectTo(this.target, 118, this.owner.direction, 1);
                  // The low byte of World.actionCode is packed above the 13: actionCode 5 gives 13
                  // | 5 << 8 = 1293.
                  this.handleState(13 | (World.actionCode & 255) << 8, this.target);
                  this.stateBytes[16] = 0;
                  this.attackInProgress = false;
                  this.idleTicks = 0;
                  int sign = 1;
                  // Twice the table speed, with pathStep negated when the owner is left of the
                  // target, pushes the owner away from the target for one frameStep.
                  this.owner.speed = this.speedTable[1] << 1;
                  this.owner.pathStep = this.owner.speed / World.speedDivisor;
                  if (this.target != null && this.owner.posX < this.target.posX) {
                     sign *= -1;
                     this.owner.pathStep = -(this.owner.speed / World.speedDivisor);
                  }

                  this.owner.posX += this.owner.pathStep * Engine.frameStep;
                  if (this.pathNodes[2] != null && this.owner.direction != 2) {
                     this.setSquadMode(2);
                  } else if (this.pathNodes[0] != null && this.owner.direction != 0) {
                     this.setSquadMode(0);
                  }

                  return;
               }

               // retreatTurns is static, so every controller shares one threshold; it is re-rolled
               // on each attack decision and after each state-52 hand-off. After that many counted
               // hits the target enters state 52 with animation 175, and the step and hit counters
               // restart.
               if (this.stateBytes[18] >= retreatTurns) {
                  retreatTurns = Engine.randomInt(2, 6);
                  this.target.behavior.setState(52, this.owner);
                  applyEffectTo(this.target, 175, this.target.direction, 1);
                  this.stateBytes[17] = 0;
                  this.stateBytes[18] = 0;
                  handled = true;
                  if (this.target.posX > this.owner.posX) {
                     this.target.sprite.setTransform(2);
                  } else {
                     this.target.sprite.setTransform(0);
                  }
               } else {
                  this.stateBytes[18]++;
                  this.target.behavior.handleState(13 | (World.actionCode & 255) << 8, this.owner);
               }

               if (!World.effectsDisabled) {
                  int effectX = 0;
                  int effectY = 0;
                  if (this.stateBytes[17] < 5 && this.target != null) {
                     // The effect sits 12 cells toward the owner's side of the target and 48 cells
                     // up, only for steps below 5. Later steps place it on the target itself.
                     effectX = (this.owner.posX - this.target.posX < 0 ? -1 : 1) * (12 << 8);
                     effectY = -(48 << 8);
                  }

                  if (this.target != null) {
                     World.spawnEffect(this.target.posX + effectX, this.target.posY + effectY, 16,
                      0, 0, -1);
                  }
               }
            }

            if (this.stateBytes[17] == 0) {
               this.target.behavior.ammo = 0;
            }

            if (!handled) {
               // target.behavior.ammo is the ammo field of the target's controller, not
               // target.ammo, which the > 0 checks read. Step 0 restarts it at 0 before the
               // per-step amount is added.
               this.target.behavior.ammo += frameTable[this.stateBytes[17] * frameIndex + 1];
            }

            if (this.target != null && this.target.ammo > 0 && !handled) {
               this.target.behavior.setState(16, this.owner);
               if (this.stateBytes[17] == 4
                || (this.target.flags & 0x80000000) == Integer.MIN_VALUE && this.stateBytes[17] >= 2) {
                  // Flag 0x400 is set after step 4, or after step 2 or later on sign-bit targets.
                  // Once it is set, updateDecision uses animation 136 at close range and skips the
                  // ranged band, and the reaction animation below is skipped. scanForIntruders
                  // runs only while 0x800 is clear.
                  this.target.flags |= 0x400;
                  if ((this.target.flags & 0x800) != 2048) {
                     this.scanForIntruders();
                  }
               }

               this.idleTicks = 0;
               this.target.behavior.drifting = true;
            }

            World.queueEvent(1, 27, false);
         } else {
            // With no living target the owner only nudges one unit in the way it faces.
            this.tryMove(this.owner.direction != 2 ? 1 : -1, 0);
         }

         this.stateBytes[16] = 2;
         this.attackInProgress = false;
         // Follow-up animation per step: step 0 gives 119 and step 2 gives 125.
         this.animId = this.stateBytes[17] * 3 + 118 + 1;
         this.animDir = 1;
         this.idleTicks = 0;
         applyEffect(this, this.animId, this.owner.direction, this.animDir);
         if (this.target != null && !handled) {
            int r;
            // Reaction animation: step 0 gives 15; step 1 gives 15 for sign-bit targets, else 139;
            // step 2 or more gives 140 + 2 × (step − 2), so step 3 gives 142.
            if (this.stateBytes[17] < 2) {
               if (this.stateBytes[17] == 0) {
                  r = 15;
               } else if ((this.target.flags & 0x80000000) == Integer.MIN_VALUE) {
                  r = 15;
               } else {
                  r = 139;
               }
            } else {
               r = 140 + (this.stateBytes[17] - 2) * 2;
            }

            if ((this.target.flags & 0x400) != 1024 && this.stateBytes[17] <= 5) {
               applyEffectTo(this.target, r, this.target.direction, 1);
               // directionDeltas is read at direction × 8, and the ternary takes the sign of that
               // entry. The target sprite is flipped when the entry is zero or positive, except
               // for reaction 15.
               if ((World.directionDeltas[this.target.direction * 4 * 2] > 0
                ? 1
                : (World.directionDeltas[this.target.direction * 4 * 2] == 0 ? 0 : -1)) >= 0 && r != 15) {
                  this.target.sprite.setTransform(2);
               } else {
                  this.target.sprite.setTransform(0);
               }
            }
         }
      }

      switch (this.stateBytes[17]) {
      case 2:
         // Step 2 closes the gap at table speed while the owner is more than 24 cells away
         // horizontally.
         if (Math.abs(this.target.posX - this.owner.posX) > 24 << 8) {
            int dir = 1;
            this.owner.speed = this.speedTable[1];
            this.owner.pathStep = this.owner.speed / World.speedDivisor;
            if (this.owner.posX > this.target.posX) {
               dir *= -1;
               this.owner.pathStep = -(this.owner.speed / World.speedDivisor);
            }

            this.owner.posX += this.owner.pathStep * Engine.frameStep;
         }
         break;
      default:
      }

   }

   static {
      maxSpeed = 100;
      attackRange3 = 40;
      speedTable2 = new short[15][7];
      huntRadius = Config.spanF;
      entityCount = 0;
      pathCosts = new int[9216];
      aggroRange = Config.widthLarge;
      aggroRange2 = Config.widthMedium;
      baseChaseRange = Config.widthSmall;
      menuBottom = Config.spanA;
      hpScale = Config.spanB;
   }

}
