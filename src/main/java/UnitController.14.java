/**
 * Per-unit AI and movement state. Positions are 8.8 fixed point and are rounded to cells by adding
 * 128 and shifting right by 8.
 */
class UnitController implements AiBehavior
{
  int timer;
  final int maxSteps;
  int delay;
  int velX;
  final byte[] stateBytes;
  final short[] speedTable;

  public Unit target;

  public Unit target2;

  public Unit focus;

  public int velY;

  public int offsetX;

  public int dirX;

  public int kills;

  public int lastY;

  public int powerLevel;

  public Unit owner;
  public static int attackRange3 = 40;
  public static int BASE_VELOCITY_X = FixedConstants.timerEnd;
  public static int BASE_VELOCITY_Y = FixedConstants.speedSlow;
  public static Unit entityHead = null;
  static Unit bossModel = null;
  public static boolean hasTarget2 = false;
  static int[] cooldowns = new int[3];
  public static boolean canReachTarget = false;
  static Unit leader = null;
  static Unit anchorModel = null;
  static boolean fireFlagB;
  public boolean airborne;
  public int chargeCount;
  public int actionDelay;
  public boolean isDefending;
  public int idleTicks3;
  int jitter;
  int dmgType;
  public int pauseTicks;
  int facingDir;
  int stepIndex;
  int deathDamage;
  boolean isMoving;
  int animState;
  int nextTile;
  int interpX;
  int flashTimer;
  public int targetX2;
  public int targetY2;
  int moveTimer;
  int cameraOffset;
  int accumulatedMove;
  static int globalTimer;
  static GameResource resource;
  public int dirChanged;
  public static int shakeFrames;
  public static int mode2;
  public int animId;
  public int animRepeat;
  public static int actionCode;
  public int ambushTicks;
  public int cooldown4;
  int waitTicks;

  /**
   * Runs one AI turn: may make the player face this unit, then repositions
   * next to the target, attacks it, or waits.
   */
  public void actOnTurn(boolean forced)
  {
    // No AI turns while menus, dialogs or cutscenes are up.
    if (GameEngine.menuOpen || GameEngine.dialogOpen || GameEngine.cutscene)
    {
      return;
    }
    if (GameEngine.pendingAction != -1 && (GameEngine.stateCode == 382 || GameEngine.stateCode == 381 || GameEngine.modeCode == 400))
    {
      return;
    }

    // When targeting the player up close, make the player face this unit.
    if (target == GameEngine.player
        && mode2 == 0
        && getPowerOf(GameEngine.player) == 0
        && GameEngine.player.behavior.stateBytes[0] > 0
        && GameEngine.player.behavior.stateBytes[0] != 9
        && GameEngine.player.behavior.stateBytes[0] != 8
        && GameEngine.player.behavior.stateBytes[0] != 10)
    {

      cooldown4 = indexOfModel(target);
      // The addition binds before the shift, so the limit is (viewRadius + 40) << 8. For example,
      // viewRadius 80 gives 30720.
      if (cooldown4 <= GameCanvas.viewRadius + 40 << 8)
      {

        GameEngine.player.behavior.target2 = this.owner;
        GameEngine.player.behavior.faceEntity(GameEngine.player.behavior.target2);

        GameEngine.player.behavior.setMode(5);
      }
    }

    // A moving unit doesn't act this turn.
    if (this.owner.speed > 0)
    {
      ambushTicks = 0;
    }
    else
    {
      // Unforced turns wait until deathDamage reaches the unit type's stat 4. It is zeroed once a
      // turn proceeds.
      if (!forced && deathDamage < GameEngine.getStatValue(stateBytes[0], 4))
      {
        return;
      }

      // Turn counter.
      stateBytes[20]++;
      deathDamage = 0;
      faceEntity(target);
      target2 = target;
      refreshAI();
      applyEffect(this, animId, this.owner.direction, 1);

      if (target == null)
      {
        return;
      }

      boolean closeRange = false;
      if (forced)
      {
        closeRange = indexOfModel(GameEngine.player) < 96 << 8;
      }
      // A stationary target is still hit unless the roll exceeds 98.
      if (forced && !closeRange
          && (target.speed != 0 || target.speed == 0 && 98 >= GameCanvas.randomInt(0, 100)))
      {

        // Place this unit at the target's cell, shifted ahead of a moving target.
        boolean airborneTarget = target.behavior.isSpecialA();
        // The shift binds last, so this is (posX + 128) >> 8, a fixed-point position rounded to
        // the nearest cell. For example, 896 (3.5 cells) gives 1024 >> 8 = 4. The same rounding
        // recurs throughout this class.
        int dist = GameEngine.tileAt(0, target.posX + (1 << 8 - 1) >> 8, target.posY + (1 << 8 - 1) >> 8);
        // The lead is 2 cells, or 6 when the target's isSpecialA() is set. Directions 0 and 2
        // shift along the row, while 1 and 3 shift by whole rows of tileStride; for example,
        // stride 32 with step 2 moves the index by 64.
        int step = 2 * (airborneTarget ? 3 : 1);

        if (target.speed != 0)
        {
          switch (target.direction)
          {
            case 0:
              dist = dist - step;
              break;
            case 1:
              dist = GameEngine.tileStride * step + dist;
              break;
            case 2:
              dist = dist + step;
              break;
            case 3:
              dist = dist - GameEngine.tileStride * step;
              break;
          }
        }

        spawnAtCell(dist, true);

        GameEngine.playSfx(1, 36, false);
        return;
      }
      else
      {

        ambushTicks += GameCanvas.tickStep;

        cooldown4 = magnitude(target.posX - this.owner.posX, target.posY - this.owner.posY);

        if (target.behavior.aggressive)
        {
          // Partner contest: look for another unit engaged with this target.
          Unit other = approachTargetFor(this.owner, target);
          if (other != null)
          {
            // Passing allowSplit false lets the amount be halved against kind-2 units.
            approachTarget(other, false, false, false);
            return;
          }
        }

        // Unforced turns only attack when the path is clear and the layers fit;
        // otherwise the unit waits.
        boolean clearPath = hasClearPathTo(target);
        if (!forced
            && !(clearPath
                && (!Unit.isOnOpenGround(target) || target.layer >= this.owner.layer)
                && isPlayerIdle()))
        {

          waitTicks += GameCanvas.tickStep;
          if (GameEngine.isBlockedFor(this))
          {
            spawnInCell(currentLineX());
          }
          return;
        }

        pursue(target, forced, closeRange);
      }
    }
  }

  /**
   * Attacks {@code other}; the step may be halved against kind-2 units.
   */
  public void pursue(Unit other, boolean forced, boolean closeRange)
  {
    approachTarget(other, forced, closeRange, true);
  }

  /**
   * Faces the player toward this unit (or alerts an attacked kind-2/3 unit),
   * then sends state 6 with the computed amount to {@code other}.
   *
   * <p>
   * Amount:
   * <ul>
   * <li>forced and the target's special flag set → {@code 4}</li>
   * <li>forced and close range → {@code 2}</li>
   * <li>not forced → {@code (stat 3 & 0xff) - attackPenalty() / 16}, at least 0.</li>
   * </ul>
   */
  public void approachTarget(Unit other, boolean forced, boolean closeRange, boolean allowSplit)
  {
    if (other == GameEngine.player)
    {
      int dx = other.posX - owner.posX;
      int dy = other.posY - owner.posY;
      // Ties go to the vertical axis. When dx and dy are both 0 the facing is left unchanged.
      if (Math.abs(dx) <= Math.abs(dy))
      {
        if (dy > 0)
        {
          GameEngine.setFacingDir(2);
        }
        if (dy < 0)
        {
          GameEngine.setFacingDir(3);
        }
      }
      else
      {
        if (dx > 0)
        {
          GameEngine.setFacingDir(0);
        }
        if (dx < 0)
        {
          GameEngine.setFacingDir(1);
        }
      }
    }
    else if (other.kind == 2 || other.kind == 3)
    {
      other.behavior.reactToAttacker(owner);
    }

    int rate = 1;
    if (forced)
    {
      if (other.behavior.isSpecialA())
      {
        rate = 4;
      }
      else if (closeRange)
      {
        rate = 2;
      }
    }
    else
    {
      // The division binds first, so stat 20 with penalty 40 gives 20 - 2 = 18. The mask keeps the
      // stat's low 8 bits, so it is 0..255 before the penalty.
      rate = (GameEngine.getStatValue(stateBytes[0], 3) & 0xFF) - attackPenalty() / 16;
      if (rate < 0)
      {
        rate = 0;
      }
    }

    boolean playerAggro = other == GameEngine.player && other.behavior.aggressive;
    // In mode 5 an aggressive player has a 75% chance of a zero amount.
    if (playerAggro && mode2 == 5 && 75 >= GameCanvas.randomInt(0, 100))
    {
      rate = 0;
    }

    // Halve the amount against kind-2 units unless splitting is allowed.
    if (!allowSplit && other.kind == 2 && rate > 1)
    {
      // pursue always passes allowSplit true, so only the partner-contest call halves the amount.
      // For example, 5 becomes 2, while 1 is kept.
      rate >>= 1;
    }

    accumulatedMove += rate;
    // The shift binds before the OR, so state 6 sits in the low byte with the amount above it. For
    // example, rate 3 sends 0x306.
    other.behavior.handleState(6 | rate << 8, owner);

    if (other == GameEngine.player)
    {
      if (other.ammo <= 0)
      {
        GameEngine.hurtPlayer(0);
      }
    }
    else
    {
      other.behavior.stateBytes[13] = 1;
    }

    if (other == target)
    {
      onTargetHit();
    }
    // This runs on every call, even when the amount is 0.
    GameEngine.onTurnEnd(stateBytes[0]);
  }

  public boolean isNearPlayer()
  {
    // In game state 5 with dirChanged set, only whether the unit lies inside the map counts. Here
    // cellState[0][5] and [0][6] are the map bounds in cells, shifted to fixed point.
    if (dirChanged != -1 && GameEngine.gameState == 5)
    {
      if (owner.posX >= 0 && owner.posY >= 0 && owner.posX < SpriteAnimator.cellState[0][5] << 8 && owner.posY < SpriteAnimator.cellState[0][6] << 8)
      {
        return true;
      }
      return false;
    }
    // Units with flag 2048 set, or blocked ones, always count as near.
    if ((owner.flags & 2048) == 0 && !GameEngine.isBlockedFor(this))
    {
      // The comparison is in whole cells: the rounded offset against half the sight range.
      int limit = GameEngine.sightRange / 2;
      if (magnitude(
          owner.posX - GameEngine.player.posX + (1 << 8 - 1) >> 8,
          owner.posY - GameEngine.player.posY + (1 << 8 - 1) >> 8) <= limit)
      {
        return true;
      }
      return false;
    }
    return true;
  }

  public boolean isInView()
  {
    if (dirChanged != -1 && GameEngine.gameState == 5)
    {
      if (owner.posX >= 0 && owner.posY >= 0 && owner.posX < SpriteAnimator.cellState[0][5] << 8 && owner.posY < SpriteAnimator.cellState[0][6] << 8)
      {
        return true;
      }
      return false;
    }
    // Outside that state-5 case, the two guards always count as in view.
    if (owner == GameEngine.guardA || owner == GameEngine.guardB)
    {
      return true;
    }
    if ((owner.flags & 2048) == 0 && !GameEngine.isBlockedFor(this))
    {
      if (owner.posX >= 0 && owner.posY >= 0 && owner.posX < SpriteAnimator.cellState[0][5] << 8 && owner.posY < SpriteAnimator.cellState[0][6] << 8)
      {
        // dist is in whole cells, so both ranges are compared without a shift.
        int rangeNear = GameCanvas.viewRadius + 40;
        int rangeFar = GameEngine.sightRange / 2;
        int dist = magnitude(
            owner.posX - GameEngine.player.posX + (1 << 8 - 1) >> 8,
            owner.posY - GameEngine.player.posY + (1 << 8 - 1) >> 8);
        // The angle steps by 64 per direction here (direction 1 gives 192), while
        // findChargeDirection steps by 16.
        int headingX = GameCanvas.cosScaled(256 - 16 * GameEngine.player.direction * 4) << 8;
        headingX /= GameEngine.animSpeed;
        int angle = 256 - 16 * GameEngine.player.direction * 4;
        int headingY = GameCanvas.cosScaled(GameCanvas.angleFull - angle) << 8;
        headingY /= GameEngine.animSpeed;
        // Behind the player only the near range counts.
        if (orientationAt(GameEngine.player.posX, GameEngine.player.posY, headingX, headingY, owner.posX, owner.posY) < 0)
        {
          if (dist <= rangeNear)
          {
            return true;
          }
        }
        else if (dist <= rangeFar)
        {
          return true;
        }
        return false;
      }
      return false;
    }
    return true;
  }

  public boolean tryEscape()
  {
    // Masking with Integer.MIN_VALUE tests only the sign bit, that is, whether flags is negative.
    if ((owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE)
    {
      return false;
    }
    if (chargeCount > 0)
    {
      return false;
    }

    // Any unit in action 23 anywhere in the list blocks escaping.
    for (Unit cursor = Unit.entityHead; cursor != null; cursor = cursor.next)
    {
      if (cursor.behavior != null && cursor.behavior.stateBytes[3] == 23)
      {
        return false;
      }
    }

    // The threshold 70 << 8 is 17920.
    if (getCellValue(GameEngine.player.posX, GameEngine.player.posY) < 70 << 8
        && GameCanvas.randomInt(0, 100) < 5)
    {
      setAction(21, GameEngine.player);
      owner.speed = 0;
      updateVelocityFromTile();
      chargeCount = 0;
      return true;
    }

    return false;
  }

  public static int findChargeDirection(Unit other, Unit unit)
  {
    if (GameCanvas.randomInt(0, 10) <= 3)
    {
      return -1;
    }
    // Speeds from -999 to 1000 return -1, so only faster movers are charged.
    if (other.speed <= 1000 && other.speed > -1000)
    {
      return -1;
    }
    if (Math.abs(other.layer - unit.layer) > 2)
    {
      return -1;
    }

    // By precedence this is jitter < ((distance + 128) >> 8), so jitter is compared with the
    // distance in whole cells.
    if (unit.behavior.jitter < unit.distanceTo(other) + (1 << 8 - 1) >> 8)
    {
      return -1;
    }

    unit.behavior.setFacingToward(other.posX, other.posY);
    int headingX = GameCanvas.cosScaled(256 - 16 * other.direction) << 8;
    headingX /= GameEngine.animSpeed;
    int angle = 256 - 16 * other.direction;
    int headingY = GameCanvas.cosScaled(GameCanvas.angleFull - angle) << 8;
    headingY /= GameEngine.animSpeed;
    int charge = classifyPoint(other.posX, other.posY, headingX, headingY, 1 << 8, unit.posX, unit.posY, 32 << 8);
    int chosen = -1;
    // Sidestep across the charger's line, away from the side this unit is on.
    if (charge == 0)
    {
      byte dirByte = other.direction;
      charge = classifyPoint(other.posX, other.posY, headingX, headingY, 1 << 8, unit.posX, unit.posY, 1 << 8);
      if (charge > 0)
      {
        // Directions wrap modulo 15. For example, direction 5 gives 2 here and 9 below.
        chosen = (int) ((other.direction + 12) % 15);
      }
      else if (charge == 0)
      {
        unit.behavior.setAction(7, other);
        chosen = -1;
      }
      else
      {
        chosen = (int) ((other.direction + 4) % 15);
      }
    }
    if (chosen != -1)
    {
      // The offset is ((((dx * stepUnit + 128) >> 8) * 24 / 16 + 128) >> 8) * 5, added to the
      // rounded cell x. For example, dx * stepUnit = 65536 gives 256, then 384, then 2, so 10
      // cells.
      unit.behavior.targetX2 = (unit.posX + (1 << 8 - 1) >> 8) + ((GameEngine.dirVectors[chosen * 2] * GameEngine.stepUnit + (1 << 8 - 1) >> 8) * 24
          / 16 + (1 << 8 - 1) >> 8) * 5;
      unit.behavior.targetY2 = (unit.posY + (1 << 8 - 1) >> 8) + ((GameEngine.dirVectors[chosen * 2 + 1] * GameEngine.stepUnit + (1 << 8 - 1) >> 8) * 24
          / 16 + (1 << 8 - 1) >> 8) * 5;
      if (!unit.behavior.canReachTile(unit.behavior.targetX2, unit.behavior.targetY2))
      {
        chosen = -1;
      }
    }
    return chosen;
  }

  public boolean tryCharge()
  {
    // Only one mutual charge (action 23) at a time.
    boolean guardB = false;
    for (Unit cursor = Unit.entityHead; cursor != null; cursor = cursor.next)
    {
      if (cursor.behavior != null && cursor.behavior.stateBytes[3] == 23)
      {
        // This is found once, before the candidate loop, so a second action-23 pair is never
        // started while one exists.
        guardB = true;
        break;
      }
    }

    for (Unit candidate = Unit.entityHead; candidate != null; candidate = candidate.next)
    {
      // This tests the owner, not the candidate, so flag 32 on the owner ends the search at the
      // first listed unit.
      if ((owner.flags & 32) != 0)
      {
        return false;
      }
      // Candidates: kind 4 or 3 units, or the leader, on the same layer.
      if ((candidate.kind == 4 || candidate.kind == 3 || leader == candidate) && candidate != owner
          && (leader != null || candidate != GameEngine.player)
          && owner.layer == candidate.layer
          && (candidate.flags & 32) != 32)
      {

        if (candidate.kind == 4
            && candidate.behavior.stateBytes[3] == 0 && candidate.behavior.chargeCount <= 0
            && stateBytes[3] == 0 && chargeCount <= 0
            && getCellValue(candidate.posX, candidate.posY) < 80 << 8
            && candidate.targetIndex < 0 && candidate.behavior.drifting
            && GameCanvas.randomInt(0, 100) * 2 < 15
            && !guardB)
        {

          setAction(23, candidate);
          candidate.behavior.setAction(23, owner);
          owner.speed = 0;
          candidate.speed = 0;
          updateVelocityFromTile();
          candidate.behavior.updateVelocityFromTile();
          chargeCount = 0;
          actionDelay = 0;
          isDefending = false;
          candidate.behavior.chargeCount = -500;
          candidate.behavior.actionDelay = 0;
          candidate.behavior.isDefending = true;
          // Push the two apart when they are too close.
          if (getCellValue(candidate.posX, candidate.posY) < 24 << 8)
          {
            switch (owner.direction)
            {
              case 0:
                owner.posX += 12 << 8;
                candidate.posX -= 12 << 8;
                break;
              case 1:
                owner.posY += 12 << 8;
                candidate.posY -= 12 << 8;
                break;
              case 2:
                owner.posX -= 12 << 8;
                candidate.posX += 12 << 8;
                break;
              case 3:
                owner.posY -= 12 << 8;
                candidate.posY += 12 << 8;
            }
          }
          candidate.behavior.faceTarget(0);
          faceTarget(0);
          applyEffectTo(candidate, 0, owner.direction, -1);
          applyEffect(this, 0, owner.direction, -1);
          GameEngine.speechAnim.playSequence(1, 1);
          return true;
        }

        if (candidate == leader
            && stateBytes[3] != 24
            && (owner.flags & Integer.MIN_VALUE) != Integer.MIN_VALUE)
        {

          int charge = findChargeDirection(candidate, owner);
          if (charge != -1)
          {
            setFacingToward(candidate.posX, candidate.posY);
            owner.speed = speedTable[1] * 3;
            // speed / animSpeed is truncated before it scales the direction vector.
            owner.velX = GameEngine.dirVectors[charge * 2] * (owner.speed / GameEngine.animSpeed);
            owner.velY = GameEngine.dirVectors[charge * 2 + 1] * (owner.speed / GameEngine.animSpeed);

            int headingX = GameCanvas.cosScaled(256 - 16 * owner.direction) << 8;
            headingX /= GameEngine.animSpeed;
            int angle = 256 - 16 * owner.direction;
            int headingY = GameCanvas.cosScaled(GameCanvas.angleFull - angle) << 8;
            headingY /= GameEngine.animSpeed;
            byte b = 13;
            if (owner.direction == 3 && owner.velX > 0
                || owner.direction == 1 && owner.velX < 0
                || owner.direction == 2 && owner.velY > 0
                || owner.direction == 0 && owner.velY < 0)
            {
              b = 14;
            }
            animId = b;
            applyEffect(this, animId, owner.direction, 1);
            setAction(24, candidate);
            return true;
          }
        }
      }
    }

    return false;
  }

  public boolean tryAttackNearby()
  {
    if ((owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE)
    {
      return false;
    }

    for (Unit cursor = Unit.entityHead; cursor != null; cursor = cursor.next)
    {
      if (cursor.kind != 4 || cursor == owner || cursor == GameEngine.player
          || (owner.flags & 32) == 32 && (cursor.flags & 32) == 32
          || (cursor.flags & 2048) != 0)
      {
        continue;
      }

      // Units in state 9 or 27+ are less likely to be picked.
      int i2 = GameCanvas.randomInt(0, 100);
      if (cursor.behavior.stateBytes[3] == 9 || cursor.behavior.stateBytes[3] >= 27)
      {
        i2 *= 2;
      }

      if (getCellValue(cursor.posX, cursor.posY) < 70 << 8 && i2 < 2 && (cursor.flags & 32) != 32)
      {
        setAction(9, cursor);
        return true;
      }
    }

    return false;
  }

  public void showMessage(String message)
  {
    GameEngine.hudBoxes[2].setStyle(1);
    GameEngine.showText(GameEngine.hudBoxes[2], message, owner.sprite.x, owner.sprite.y - 120, 3);
  }

  public void updateCursor()
  {
    SpriteAnimator anim = GameEngine.speechAnim;
    int x = owner.sprite.x;
    int y = owner.sprite.y;

    anim.x = x;
    anim.y = y;
    GameEngine.speechAnim.paint();
    if (GameEngine.speechAnim.isFinished() && stateBytes[3] != 46)
    {
      chooseRandomAction();
    }
    else
    {
      GameEngine.speechAnim.advance(GameCanvas.tickStep);
    }
  }

  public void chooseRandomAction()
  {
    byte[] weights = {70, 0, 30};
    if ((owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE)
    {
      weights[0] = 60;
      weights[1] = 25;
      weights[2] = 15;
    }
    int roll = GameCanvas.randomInt(0, 101);
    int index = -1;
    int cumulative = 0;
    for (int i = 0; i < weights.length; i++)
    {
      // The default weights make index 1 unreachable: rolls up to 70 pick 0, and 71 to 100 pick 2.
      // A roll above 100 leaves index at -1, which plays sequence 0.
      cumulative += weights[i];
      if (roll <= cumulative)
      {
        index = i;
        break;
      }
    }
    GameEngine.speechAnim.playSequence(1 + index, 1);
  }

  public boolean isActionable(boolean forced)
  {
    // This is true only for state 8 or states 27..34. Forced calls also need stateBytes[0] > 0.
    if (stateBytes[3] < 27 && stateBytes[3] != 8)
    {
      return false;
    }
    if (stateBytes[3] > 34)
    {
      return false;
    }
    return forced ? stateBytes[0] > 0 : true;
  }

  public void tickCooldown()
  {
    if (cameraOffset > 0)
    {
      cameraOffset -= GameCanvas.tickStep;
    }
    if (cameraOffset <= 0)
    {
      // Flag 2048 skips both counters but still renders.
      if ((owner.flags & 2048) != 2048)
      {
        // When the low two flag bits are 1 or 2 the tick counts against cooldownLeft; when they
        // are 0 or 3 it counts against idleCounter2. Both stop at 0.
        if ((owner.flags & 3) != 3 && (owner.flags & 3) != 0)
        {
          // Returning here also skips renderPlayer for this tick.
          if (GameEngine.isBlockedFor(this) || GameEngine.canMoveOut(owner))
          {
            return;
          }
          GameEngine.cooldownLeft--;
          if (GameEngine.cooldownLeft < 0)
          {
            GameEngine.cooldownLeft = 0;
          }
        }
        else
        {
          if (GameEngine.isBlockedFor(this))
          {
            return;
          }
          GameEngine.idleCounter2--;
          if (GameEngine.idleCounter2 < 0)
          {
            GameEngine.idleCounter2 = 0;
          }
        }
      }
      renderPlayer();
    }
  }

  public void setVelocity()
  {
    if (nextTile != -1 && dirX != 0 && kills == 0)
    {
      // kills takes |dirX| only while it is 0 and a layer change (nextTile) is pending.
      kills = Math.abs(dirX);
    }
    if (dirX != 0 && kills != 0)
    {
      // The long product keeps the multiply from overflowing int before the rounding shift.
      owner.velX = (int) ((long) (BASE_VELOCITY_X >> 1) * GameCanvas.cosScaled(32) + (1 << 8 - 1) >> 8) << 1;
      owner.velY = (int) ((long) BASE_VELOCITY_Y * GameCanvas.cosScaled(GameCanvas.angleFull - 32) + (1 << 8 - 1) >> 8) << 1;
    }
    else
    {
      owner.velX = BASE_VELOCITY_X >> 1;
      owner.velY = BASE_VELOCITY_Y * 3;
    }
    if (nextTile == -1)
    {
      // Interpolation starts from the current position when no layer change is pending.
      interpX = owner.posX;
      flashTimer = owner.posY;
    }
    // dirX and kills act as signed multipliers, so kills 0 leaves velY at 0.
    owner.velX *= dirX;
    owner.velY *= kills;

    animId = animState;
    animRepeat = 1;
  }

  public void updateSprite()
  {
    if (owner.sprite.isFinished())
    {
      if (nextTile == -1)
      {
        applyPosition();
        if (owner == GameEngine.player)
        {
          GameEngine.camShake = 8;
          GameEngine.moveCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, dirX, kills);
          GameEngine.refreshView();
        }
        SpriteAnimator sprite = owner.sprite;
        // The sprite origin is the rounded cell minus cellState[0][13] horizontally and minus
        // originY(0) vertically.
        int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.originY(0);
        int newX = spriteX;
        SpriteAnimator anim = sprite;
        anim.x = newX;
        anim.y = spriteY;
      }
      else
      {
        applyPosition();
        if (owner == GameEngine.player)
        {
          GameEngine.camShake = 8;
          GameEngine.moveCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, dirX, kills);
          GameEngine.refreshView();
          SpriteAnimator sprite = owner.sprite;
          int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
          int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.originY(0);
          int newX = spriteX;
          SpriteAnimator anim = sprite;
          anim.x = newX;
          anim.y = spriteY;
        }
      }
    }
    else
    {
      if (nextTile == -1)
      {
        // The per-frame step is truncated before the multiply. For example, a 1000-unit span over
        // 4 frames puts frame 3 at 750. frameCount() must not be zero here.
        interpX = owner.posX + owner.sprite.frameIndex * ((targetX2 - owner.posX) / owner.sprite.frameCount());
        flashTimer = owner.posY + owner.sprite.frameIndex * ((targetY2 - owner.posY) / owner.sprite.frameCount());
        if (owner == GameEngine.player)
        {
          GameEngine.camShake = 8;
          GameEngine.moveCamera(interpX + (1 << 8 - 1) >> 8, flashTimer + (1 << 8 - 1) >> 8, dirX, kills);
          GameEngine.refreshView();
        }
        SpriteAnimator sprite = owner.sprite;
        int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.originY(0);
        int newX = spriteX;
        SpriteAnimator anim = sprite;
        anim.x = newX;
        anim.y = spriteY;
      }
      SpriteAnimator sprite = owner.sprite;
      int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
      int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.originY(0);
      int newX = spriteX;
      SpriteAnimator anim = sprite;
      anim.x = newX;
      anim.y = spriteY;
    }
  }

  public void applyPosition()
  {
    if (nextTile != -1)
    {
      owner.layer = nextTile;
      owner.posX = targetX2;
      owner.posY = targetY2;
    }
    else
    {
      owner.posX = targetX2;
      owner.posY = targetY2;
    }
    isMoving = false;
    if (owner == GameEngine.player)
    {
      // These player action codes do not persist past arrival; they reset to 0 before setMode.
      if (actionCode == 2
          || actionCode == 3
          || actionCode == 12
          || actionCode == 13
          || actionCode == 5)
      {
        actionCode = 0;
      }
      setMode(actionCode);
    }
    if (owner.layer == -1)
    {
      // -225 is ~0xE0, so bits 5 to 7 of the tile flags are cleared. For example, flags 0xE3 give
      // layer 3.
      owner.layer = GameEngine.tileFlags(GameEngine.tileAt(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8)) & -225;
    }
  }
}
