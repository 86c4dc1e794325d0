class UnitController implements GridMetrics {

    int timer;

    final int maxSteps;

    int kills;

    int pauseTicks;

    static boolean blocked = false;

    /** Unit picked as target while this controller belongs to the player. */
    public Unit target2;

    public int delay;

    public int rank;

    public int waitTicks;

    public int modeTimer;

    public int maxPulses;

    public int pauseDuration;

    public int respawnDelay;

    public int answerKey;

    /** The unit this controller is attached to. */
    public Unit owner;

    public int promptKey;

    public static int FRAME_DELAY = 20;

    public static int ATTACK_RANGE = 40;

    public static int sightRange = 176;

    public static int secondaryRange = 40;

    public int clickCount;

    public static Unit entityHead = null;

    static int[] scratchValues = new int[3];

    /** Unit that is being moved by the player. */
    static Unit leader = null;

    static Unit exitMarker;

    /** Speed per unit type and speed level. */
    public static short[][] tileMap = new short[15][7];

    public static short[][] speedTable2 = new short[15][7];

    static boolean gestureSpeedUp;

    /** Marker offset (x) found by the last passability probe. */
    static int bulletCount;

    /** Marker offset (y) found by the last passability probe. */
    static int battleStep;

    public boolean upPressed;

    public int aiTicks;

    static SpriteAnimator arrowSprite = new SpriteAnimator();

    static SpriteAnimator arrowSprite2 = new SpriteAnimator();

    static final int DIAGONAL_OFFSET = GameCanvas.ANGLE_DIR12 >> 1;

    static final int DIAGONAL_ANGLE_1 = UnitController.ANGLE_BASE_1 + UnitController.DIAGONAL_OFFSET;

    static final int DIAGONAL_ANGLE_2 = UnitController.ANGLE_BASE_2 + UnitController.DIAGONAL_OFFSET;

    static final int DIAGONAL_ANGLE_3 = UnitController.ANGLE_BASE_3 + UnitController.DIAGONAL_OFFSET;

    static int controlMode = -1;

    static Unit probeUnit;

    static int lastAngle = 0;

    /** Turn target chosen this tick (-1 = none). */
    static int turnTarget = -1;

    /** Turn target chosen by the last pressed direction (-1 = none). */
    static int lastTurnTarget = -1;

    /** Point list as x, y pairs. */
    static short[] costTable;

    static int hudFlashTimer;

    static boolean isHudVisible;

    public static final int attackRange3 = Viewport.width;

    public static final int huntRadius = Viewport.height;

    public boolean aggressive;

    public static Unit[] actors = null;

    public static int entityCount = 0;

    static Board activeStage;

    public static int lastActiveMob;

    static boolean active;

    public static int resetStage;

    public static byte[] moveBuffer;

    public boolean resetCurrent()
    {
        // With no moving unit there is nothing to hand back, so the call only deactivates.
        if (GameEngine.movingUnit == null)
        {
            active = false;
            return true;
        }

        // damage and burst receive the leader's 8.8 position before that position is changed
        // below.
        GameEngine.movingUnit.damage = leader.posX;
        GameEngine.movingUnit.burst = leader.posY;

        GameEngine.movingUnit.lastLayer = leader.lastLayer;
        GameEngine.movingUnit.layer = leader.layer;

        GameEngine.movingUnit.behavior.clickCount = leader.behavior.clickCount;
        GameEngine.movingUnit.posX = leader.posX;
        GameEngine.movingUnit.posY = leader.posY;

        if (checkPassable(leader))
        {
            // The probe offsets are in whole cells, so they are shifted into 8.8 before being
            // added.
            GameEngine.movingUnit.posX += bulletCount << 8;
            GameEngine.movingUnit.posY += battleStep << 8;
        }

        resetStage = 0;
        // Must run before line 156. The moving unit takes the player's old layer, then the player
        // takes the layer of the tile where the moving unit landed.
        GameEngine.movingUnit.layer = GameEngine.playerUnit.layer;
        int tile = GameEngine.getTileFlags(
                GameEngine.cellIndex(0, GameEngine.movingUnit.posX + 128 >> 8,
                        GameEngine.movingUnit.posY + 128 >> 8));
        resetStage = 6;
        GameEngine.movingUnit.behavior.setMode(0);
        GameEngine.playerUnit.layer = tile & ~0xe0;

        SpriteAnimator sprite = GameEngine.playerUnit.sprite;
        int spriteX = (GameEngine.playerUnit.posX + 128 >> 8) - SpriteAnimator.directionTable[0][13];
        int spriteY = (GameEngine.playerUnit.posY + 128 >> 8) - SpriteAnimator.cellOffsetY(0);
        sprite.x = spriteX;
        sprite.y = spriteY;

        // The leader stops completely: flag bits 0x600000 are cleared, velocity, pause and speed
        // are zeroed, then velocity is recomputed from the tile.
        leader.flags &= ~0x600000;
        leader.velX = 0;
        leader.velY = 0;
        leader.behavior.pauseTicks = 0;
        leader.speed = 0;
        leader.behavior.updateVelocityFromTile();

        // Clearing these ends the move; a later call finds movingUnit null and takes the early
        // return.
        leader = null;
        GameEngine.movingUnit = null;
        target2 = null;

        GameEngine.stageDirty = true;
        GameEngine.focusX = 500;
        GameEngine.focusY = -1;
        GameEngine.refreshView();

        active = false;

        // A landing tile whose bits 5-7 equal 0x40 hands state 7 to the player, but only after the
        // move is fully torn down.
        if ((tile & 0xe0) == 64)
        {
            GameEngine.playerUnit.behavior.handleState(7, null);
        }

        return true;
    }

    public boolean checkPassable(Unit movingUnit)
    {
        SpriteAnimator sprite2 = movingUnit.sprite;
        KeyCodes seq = sprite2.sequence;

        int bones = seq.getModuleFlags(sprite2.sequenceId, sprite2.frameIndex);

        GameEngine.pathLength = seq.countMarkers(bones, -1);

        int[] markerBuf = GameEngine.pathLength <= 0 ? null
                : seq.getMarkerCoords(bones, GameEngine.pathBuffer, 0, -1);
        // Null when the frame has no markers or they could not be read. The position is untouched
        // and the result is false.
        if (markerBuf == null)
        {
            return false;
        }

        // Move the marker points by the frame offset, mirrored on flipped frames
        short mpo = seq.animOffsets[sprite2.sequenceId];
        short affx = true ? seq.aFrameXShorts[mpo] : (short) seq.aFrameXBytes[mpo];
        short affy = true ? seq.aFrameYShorts[mpo] : (short) seq.aFrameYBytes[mpo];

        // Only indices 0-3 and 14-17 are shifted because those are exactly the pairs tryOffset
        // reads for directions 0, 1, 7 and 8. The buffer must hold at least 18 entries.
        markerBuf[0] += affx;
        markerBuf[1] += affy;
        markerBuf[2] += affx;
        markerBuf[3] += affy;
        markerBuf[14] += affx;
        markerBuf[15] += affy;
        markerBuf[16] += affx;
        markerBuf[17] += affy;

        // Bit 0 of the frame flags mirrors x only; y is left as it is.
        if ((seq.aFrameFlags[mpo] & 1) == 1)
        {
            markerBuf[0] = -markerBuf[0];
            markerBuf[2] = -markerBuf[2];
            markerBuf[14] = -markerBuf[14];
            markerBuf[16] = -markerBuf[16];
        }

        // Candidates run in a fixed order: no offset, then marker pairs 0, 1, 7 and 8. The first
        // one tryOffset rejects ends the search with true and leaves its offset in
        // bulletCount/battleStep. False means all five were accepted.
        if (!tryOffset(-1, markerBuf))
            return true;

        if (!tryOffset(0, markerBuf))
            return true;

        if (!tryOffset(1, markerBuf))
            return true;

        if (!tryOffset(7, markerBuf))
            return true;

        if (!tryOffset(8, markerBuf))
            return true;

        return false;
    }

    public boolean tryOffset(int dir, int[] markerBuf)
    {
        // The position is restored before returning, so the only lasting effects are
        // bulletCount/battleStep and whatever clearModel did.
        int saveX = GameEngine.movingUnit.posX;
        int saveY = GameEngine.movingUnit.posY;

        if (dir >= 0)
        {
            bulletCount = markerBuf[dir * 2 + 0];
            battleStep = markerBuf[dir * 2 + 1];
        }
        else
        {
            bulletCount = 0;
            battleStep = 0;
        }

        GameEngine.movingUnit.posX += bulletCount << 8;
        GameEngine.movingUnit.posY += battleStep << 8;

        // + binds before >>, so this is (pos + 128) >> 8, the 8.8 position rounded to the nearest
        // whole cell: 0x1280 becomes 0x13. Masking with ~0xe0 drops bits 5-7 of the flags and
        // leaves the layer value.
        int tile = GameEngine.getTileFlags(
                GameEngine.cellIndex(0, GameEngine.movingUnit.posX + 128 >> 8,
                        GameEngine.movingUnit.posY + 128 >> 8)) & ~0xe0;

        clearModel(GameEngine.movingUnit);

        // Passable only if the layer under the shifted position equals the moving unit's layer,
        // and either that value is at least 31 or a model is found nearby.
        boolean passable = (tile >= 31
                || findNearestModel(GameEngine.movingUnit, Unit.activeHead, true, true) != null)
                && tile == GameEngine.movingUnit.layer;

        GameEngine.movingUnit.posX = saveX;
        GameEngine.movingUnit.posY = saveY;

        return passable;
    }

    public static boolean chooseDirection(Unit unit)
    {
        boolean flag = true;

        // Keys are tested in this order and the first held one wins. Directions are even steps on
        // a 16-step compass.
        if (GameEngine.isKeyHeld(4) || GameEngine.isKeyHeld(12))
            unit.direction = 0;
        else if (GameEngine.isKeyHeld(3) || GameEngine.isKeyHeld(10))
            unit.direction = 8;
        else if (GameEngine.isKeyHeld(2) || GameEngine.isKeyHeld(14))
            unit.direction = 12;
        else if (GameEngine.isKeyHeld(1) || GameEngine.isKeyHeld(8))
            unit.direction = 4;
        else if (GameEngine.isKeyHeld(15))
            unit.direction = 14;
        else if (GameEngine.isKeyHeld(13))
            unit.direction = 10;
        else if (GameEngine.isKeyHeld(7))
            unit.direction = 6;
        else if (GameEngine.isKeyHeld(9))
            unit.direction = 2;
        else
            flag = false;

        // The angle changes only when a key matched; otherwise the unit keeps its angle and false
        // is returned.
        if (flag)
            unit.angle = snapAngle(unit.direction) << 8;

        return flag;
    }

    public static void updateMover(Unit mover)
    {
        if (controlMode == 0) {}
        if (controlMode == 1) {}

        int prevActiveMob = lastActiveMob;
        int prevTurnTarget = turnTarget;
        boolean steering = false;
        boolean reversing = false;

        // Only controlMode 4 changes anything; other modes leave the mover untouched.
        if (controlMode == 4)
        {
            mover.behavior.displayAngle = mover.angle;
            // The angle is rounded from 8.8 to whole steps for the comparisons below.
            int cellAngle = mover.angle + 128 >> 8;

            if (GameEngine.isKeyHeld(4) || GameEngine.isKeyHeld(12))
            {
                // Pressing the opposite of a turn that has already been completed brakes instead
                // of starting a new turn. Turn ids pair as 0/2, 1/3, 4/6 and 5/7.
                if (lastTurnTarget == 2 && cellAngle == GameCanvas.ANGLE_DIR8)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    // Once the heading equals the target, no drag is applied. The sign given to
                    // handleDrag picks the turning side from which half the current angle lies in.
                    if (cellAngle != 0)
                    {
                        lastTurnTarget = 0;
                        turnTarget = 0;
                        if (cellAngle < GameCanvas.ANGLE_DIR16 && cellAngle >= GameCanvas.ANGLE_DIR8)
                            mover.behavior.handleDrag(1);
                        else
                            mover.behavior.handleDrag(-1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(1) || GameEngine.isKeyHeld(8))
            {
                if (lastTurnTarget == 3 && cellAngle == GameCanvas.ANGLE_DIR12)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != GameCanvas.ANGLE_DIR4)
                    {
                        lastTurnTarget = 1;
                        turnTarget = 1;
                        if (cellAngle < GameCanvas.ANGLE_DIR4 && cellAngle >= GameCanvas.ANGLE_DIR12)
                            mover.behavior.handleDrag(1);
                        else
                            mover.behavior.handleDrag(-1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(3) || GameEngine.isKeyHeld(10))
            {
                if (lastTurnTarget == 0 && cellAngle == 0)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != GameCanvas.ANGLE_DIR8)
                    {
                        lastTurnTarget = 2;
                        turnTarget = 2;
                        if (cellAngle < GameCanvas.ANGLE_DIR8 && cellAngle >= 0)
                            mover.behavior.handleDrag(1);
                        else
                            mover.behavior.handleDrag(-1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(2) || GameEngine.isKeyHeld(14))
            {
                if (lastTurnTarget == 1 && cellAngle == GameCanvas.ANGLE_DIR4)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != GameCanvas.ANGLE_DIR12)
                    {
                        lastTurnTarget = 3;
                        turnTarget = 3;
                        if (cellAngle >= GameCanvas.ANGLE_DIR12 && cellAngle < GameCanvas.ANGLE_DIR4)
                            mover.behavior.handleDrag(-1);
                        else
                            mover.behavior.handleDrag(1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(7))
            {
                if (lastTurnTarget == 7 && cellAngle == DIAGONAL_OFFSET)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != DIAGONAL_ANGLE_2)
                    {
                        lastTurnTarget = 5;
                        turnTarget = 5;
                        if (cellAngle <= DIAGONAL_ANGLE_2 && cellAngle >= DIAGONAL_OFFSET)
                            mover.behavior.handleDrag(1);
                        else
                            mover.behavior.handleDrag(-1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(9))
            {
                if (lastTurnTarget == 6 && cellAngle == DIAGONAL_ANGLE_1)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != DIAGONAL_ANGLE_3)
                    {
                        lastTurnTarget = 4;
                        turnTarget = 4;
                        if (cellAngle <= DIAGONAL_ANGLE_3 && cellAngle >= DIAGONAL_ANGLE_1)
                            mover.behavior.handleDrag(1);
                        else
                            mover.behavior.handleDrag(-1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(13))
            {
                if (lastTurnTarget == 4 && cellAngle == DIAGONAL_ANGLE_3)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != DIAGONAL_ANGLE_1)
                    {
                        lastTurnTarget = 6;
                        turnTarget = 6;
                        if (cellAngle > DIAGONAL_ANGLE_1 && cellAngle < DIAGONAL_ANGLE_3)
                            mover.behavior.handleDrag(-1);
                        else
                            mover.behavior.handleDrag(1);
                    }
                }
            }
            else if (GameEngine.isKeyHeld(15))
            {
                if (lastTurnTarget == 5 && cellAngle == DIAGONAL_ANGLE_2)
                {
                    reversing = true;
                }
                else
                {
                    steering = true;
                    if (cellAngle != DIAGONAL_OFFSET)
                    {
                        lastTurnTarget = 7;
                        turnTarget = 7;
                        if (cellAngle > DIAGONAL_OFFSET && cellAngle < DIAGONAL_ANGLE_2)
                            mover.behavior.handleDrag(-1);
                        else
                            mover.behavior.handleDrag(1);
                    }
                }
            }
            else if (turnTarget != -1)
            {
                // All keys were released mid-turn, so the turn is stopped. lastTurnTarget is kept,
                // so a later opposite press can still count as braking.
                mover.behavior.handleDrag(0);
                turnTarget = -1;
            }
            else if (mover.speed <= 0)
            {
                // lastTurnTarget is forgotten only once the mover has stopped.
                lastTurnTarget = -1;
            }

            // Snap onto the target angle when the same turn is still held after the turn counter changed
            boolean snap = prevActiveMob != lastActiveMob && prevActiveMob != 0 && lastActiveMob != 0
                    && prevTurnTarget == turnTarget;
            // Turn ids map to headings: 0 is angle 0, 1 is ANGLE_DIR4, 2 is ANGLE_DIR8, 3 is
            // ANGLE_DIR12, 4 is DIAGONAL_ANGLE_3, 5 is DIAGONAL_ANGLE_2, 6 is DIAGONAL_ANGLE_1 and
            // 7 is DIAGONAL_OFFSET.
            if (turnTarget == 0 && snap)
            {
                mover.angle = 0;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 1 && snap)
            {
                mover.angle = GameCanvas.ANGLE_DIR4 << 8;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 2 && snap)
            {
                mover.angle = GameCanvas.ANGLE_DIR8 << 8;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 3 && snap)
            {
                mover.angle = GameCanvas.ANGLE_DIR12 << 8;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 5 && snap)
            {
                mover.angle = DIAGONAL_ANGLE_2 << 8;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 4 && snap)
            {
                mover.angle = DIAGONAL_ANGLE_3 << 8;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 6 && snap)
            {
                mover.angle = DIAGONAL_ANGLE_1 << 8;
                mover.behavior.handleDrag(0);
            }
            else if (turnTarget == 7 && snap)
            {
                mover.angle = DIAGONAL_OFFSET << 8;
                mover.behavior.handleDrag(0);
            }

            // These are recorded before chooseDirection below. When that call sets a new angle,
            // displayAngle and lastAngle still hold the earlier one for this tick.
            mover.behavior.displayAngle = mover.angle;
            lastAngle = mover.angle;

            if (steering)
            {
                // From level 0 or 1 a key press snaps the heading to the key and lifts
                // stateBytes[11] to 2. Speed is then taken from tileMap[unitType][level + 1], so
                // unitType must be below 15 and level + 1 below 7.
                if (mover.behavior.stateBytes[11] <= 1)
                {
                    chooseDirection(mover);
                }

                if (mover.behavior.stateBytes[11] < 2)
                {
                    mover.behavior.stateBytes[11] = 2;
                    mover.speed = tileMap[mover.behavior.unitType][mover.behavior.stateBytes[11] + 1];
                }

                gestureSpeedUp = true;
                mover.behavior.handleScroll(1);
            }
            else if (mover.speed > 0)
            {
                mover.behavior.handleScroll(-1);
                // Braking against the last turn applies a second deceleration step, so speed falls
                // twice as fast.
                if (reversing)
                {
                    mover.behavior.handleScroll(-1);
                }

                // Speed is clamped at 0 so the mover never goes negative.
                if (mover.speed < 0)
                {
                    mover.speed = 0;
                }
            }
        }
    }

    public static void plotSprite(Unit unit, int x, int y, boolean paired)
    {
        // Adding 2, wrapping at 16 and dropping two bits gives an x nudge of 0-3: direction 14
        // gives 0 and direction 2 gives 1.
        int frame = (unit.direction + 2) % 16 >> 2;
        int spacing = 20;
        arrowSprite.setPosition(x + frame, y);
        if (paired)
        {
            arrowSprite2.setPosition(x + spacing + frame, y);
        }
        else
        {
            // Without a pair, the second arrow goes to the fixed x of 136.
            arrowSprite2.setPosition(136, y);
        }
    }

    /** Places the probe at, above or below the unit, stopping at the first spot on the unit's layer. */
    public static void probeVertical(Unit unit)
    {
        // Tries 12 whole cells above, then the unit's own spot, then 12 below. If none matches,
        // the probe stays at the lower spot.
        probeUnit.posX = unit.posX;
        probeUnit.posY = unit.posY - (12 << 8);
        if ((GameEngine.getTileFlags(GameEngine.cellIndex(0, probeUnit.posX + 128 >> 8, probeUnit.posY + 128 >> 8)) & ~0xe0) == unit.layer)
            return;

        probeUnit.posY = unit.posY;
        if ((GameEngine.getTileFlags(GameEngine.cellIndex(0, probeUnit.posX + 128 >> 8, probeUnit.posY + 128 >> 8)) & ~0xe0) == unit.layer)
            return;

        probeUnit.posY = unit.posY + (12 << 8);
        if ((GameEngine.getTileFlags(GameEngine.cellIndex(0, probeUnit.posX + 128 >> 8, probeUnit.posY + 128 >> 8)) & ~0xe0) == unit.layer)
            return;
    }

    /** Approximates the angle of (dx, dy) as 8.8 fixed point over a 256-step turn. */
    static int computeAngle(int dx, int dy)
    {
        // 201 is one eighth of a turn on this scale: 402 is a quarter, 603 is three eighths and
        // 804 is a half. The ratio (dx - |dy|) / (dx + |dy|) interpolates in a straight line
        // between those anchors.
        int maxDx = 201;
        int maxAngle = (maxDx << 1) + maxDx;

        // The +1 keeps both denominators positive, so dx = dy = 0 yields angle 0 rather than a
        // division by zero.
        int absDy = Math.abs(dy) + 1;

        int rawAngle;

        if (dx >= 0)
            rawAngle = maxDx - maxDx * (dx - absDy) / (dx + absDy);
        else
            rawAngle = maxAngle - maxDx * (dx + absDy) / (absDy - dx);

        if (dy < 0)
            rawAngle = -rawAngle;

        // Scales a half turn (804) to 128 << 8, then masks to 16 bits so negative results wrap
        // into the upper half. Example: dx = 10, dy = 10 gives absDy 11 and rawAngle 201 + 9 =
        // 210, so the result is 210 * 32768 / 804 = 8558, about 33.4 of 256 steps. With dy = -10
        // the result is -8558 & 0xFFFF = 56978.
        return rawAngle * (128 << 8) / 804 & (256 << 8) - 1;
    }

    static void drawPoints()
    {
        // The count is in shorts, two per point, so 96 means 48 points. It must be even and within
        // costTable.
        int count = isHudVisible ? 96 : hudFlashTimer;
        for (int j = 0; j < count; j++)
        {
            short px = costTable[j];
            // j advances twice per pass: once here and once in the loop header.
            j++;
            short py = costTable[j];

            GameCanvas.graphics.setColor(0);
            GameCanvas.fillSquare(GameCanvas.graphics, px - 2 - SpriteAnimator.directionTable[0][13],
                    py - 2 - SpriteAnimator.cellOffsetY(0), 4, 4);
        }
    }

    static final int getFrameBase(Unit unit)
    {
        int base = 8;

        // stateBytes[0] values 3-8 map to bases 43-68 in steps of 5, and 0 and 9 share 73. Any
        // other value falls back to 8.
        if (unit.behavior.stateBytes[0] == 3)
            base = 43;
        else if (unit.behavior.stateBytes[0] == 4)
            base = 48;
        else if (unit.behavior.stateBytes[0] == 5)
            base = 53;
        else if (unit.behavior.stateBytes[0] == 6)
            base = 58;
        else if (unit.behavior.stateBytes[0] == 7)
            base = 63;
        else if (unit.behavior.stateBytes[0] == 8)
            base = 68;
        else if (unit.behavior.stateBytes[0] == 0 || unit.behavior.stateBytes[0] == 9)
            base = 73;

        return base;
    }

    static final int getAltFrame(Unit unit)
    {
        // 39 is returned when the unit is not aggressive or has no target. Otherwise the base is
        // one above getFrameBase's for the same state, plus the facing toward the target.
        if (!unit.behavior.aggressive)
            return 39;

        Unit target = unit.behavior.target;

        // The player's controller uses target2 instead of target.
        if (unit == GameEngine.playerUnit)
            target = unit.behavior.target2;

        if (target == null)
            return 39;

        int base = 9;

        if (unit.behavior.stateBytes[0] == 3)
            base = 44;
        else if (unit.behavior.stateBytes[0] == 4)
            base = 49;
        else if (unit.behavior.stateBytes[0] == 5)
            base = 54;
        else if (unit.behavior.stateBytes[0] == 6)
            base = 59;
        else if (unit.behavior.stateBytes[0] == 7)
            base = 64;
        else if (unit.behavior.stateBytes[0] == 8)
            base = 69;
        else if (unit.behavior.stateBytes[0] == 0 || unit.behavior.stateBytes[0] == 9)
            base = 74;

        return base + unit.behavior.getFacingToward(target);
    }

    void updateTargets(Unit unit)
    {
        // This is reset on each call, so with no pursuers collected the unit is not aggressive.
        aggressive = false;

        collectNearby(unit);

        if (entityCount > 0)
        {
            for (int i = 0; i < entityCount; ++i)
            {
                // A single pursuer that cannot reach the unit is enough to make it aggressive.
                if (!actors[i].behavior.canReachUnit(true))
                {
                    aggressive = true;
                    break;
                }
            }

            if (!aggressive)
            {
                int x0 = unit.posX - attackRange3;
                int y0 = unit.posY - huntRadius;
                int x1 = unit.posX + attackRange3;
                int y1 = unit.posY + huntRadius;

                for (Unit unit_1 = Unit.activeHead; unit_1 != null; unit_1 = unit_1.next)
                {
                    if (unit_1.kind == 3 || unit_1.kind == 2)
                    {
                        // isFocused is cleared only on units visited before the first match; units
                        // after it keep their value.
                        unit_1.behavior.isFocused = false;

                        if (overlaps(unit_1, x0, y0, x1, y1) && unit_1.behavior.hitsAny(unit, actors, entityCount))
                        {
                            aggressive = true;
                            return;
                        }
                    }
                }
            }
            return;
        }
    }

    Unit findNearestTarget(Unit unit, Unit config)
    {
        // Overwrites the shared actors list with just unit, so any list built by collectNearby is
        // lost.
        clearTargets(false);
        addTarget(unit);
        int x0 = config.posX - attackRange3;
        int y0 = config.posY - huntRadius;
        int x1 = config.posX + attackRange3;
        int y1 = config.posY + huntRadius;

        // Returns the first match in active-list order, which need not be the closest one.
        for (Unit unit_3 = Unit.activeHead; unit_3 != null; unit_3 = unit_3.next)
        {
            if ((unit_3.kind == 3 || unit_3.kind == 2) && overlaps(unit_3, x0, y0, x1, y1)
                    && unit_3.behavior.hitsAny(config, actors, entityCount))
                return unit_3;
        }

        return null;
    }

    static void clearTargets(boolean flag)
    {
        // true drops the array; false keeps its capacity and only nulls the entries.
        if (flag)
            actors = null;

        entityCount = 0;

        if (actors != null)
        {
            for (int i = 0; i < actors.length; ++i)
                actors[i] = null;
        }
    }

    static void addTarget(Unit target)
    {
        if (actors == null)
            actors = new Unit[5];
        else if (entityCount == actors.length)
        {
            Unit aunit[] = actors;

            actors = new Unit[entityCount + 5];

            for (int i = aunit.length; --i >= 0; )
            {
                actors[i] = aunit[i];
            }
        }

        actors[entityCount] = target;
        entityCount++;
    }

    static void collectNearby(Unit unit)
    {
        clearTargets(false);

        for (Unit unit_6 = Unit.activeHead; unit_6 != null;)
        {
            if (unit_6.kind != 4)
            {
                unit_6 = unit_6.next;
                continue;
            }

            // A kind-4 unit is skipped only when it is off a blocked cell and its squared
            // whole-cell distance exceeds GridMetrics.screenArea. Units on blocked cells are kept
            // at any distance.
            if (!GameEngine.isBlocked(unit_6.posX, unit_6.posY)
                    && Math.abs((unit_6.posX + 128 >> 8) - (unit.posX + 128 >> 8)) * Math.abs((unit_6.posX + 128 >> 8) - (unit.posX + 128 >> 8))
                    + Math.abs((unit_6.posY + 128 >> 8) - (unit.posY + 128 >> 8)) * Math.abs((unit_6.posY + 128 >> 8) - (unit.posY + 128 >> 8)) > GridMetrics.screenArea)
            {
                unit_6 = unit_6.next;
                continue;
            }

            if (unit_6.behavior.target != unit)
            {
                unit_6 = unit_6.next;
                continue;
            }

            if (unit_6.behavior.isActionable(true))
            {
                addTarget(unit_6);
            }

            unit_6 = unit_6.next;
        }
    }

    public boolean hitsAny(Unit target, Unit[] actors, int i)
    {
        int tx = target.posX;
        int ty = target.posY;

        // attrA[0..7] are four corners in whole cells, scaled to 8.8 to match positions. The edges
        // are 0-1, 1-2, 2-3 and 3-0.
        int x0 = owner.attrA[0] << 8;
        int y0 = owner.attrA[1] << 8;

        int x1 = owner.attrA[2] << 8;
        int y1 = owner.attrA[3] << 8;

        int x2 = owner.attrA[4] << 8;
        int y2 = owner.attrA[5] << 8;

        int x3 = owner.attrA[6] << 8;
        int y3 = owner.attrA[7] << 8;

        for (int j = 0; j < i; ++j)
        {
            int ax = actors[j].posX;
            int ay = actors[j].posY;

            // True when the line from target to an actor crosses a side of the quad and the target
            // is within squared distance 6000 of the owner, about 77 cells. The distance test does
            // not depend on j, and i must not exceed actors.length.
            if (GameCanvas.segmentsIntersect(x0, y0, x1, y1, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;

            if (GameCanvas.segmentsIntersect(x1, y1, x2, y2, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;

            if (GameCanvas.segmentsIntersect(x2, y2, x3, y3, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;

            if (GameCanvas.segmentsIntersect(x3, y3, x0, y0, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;
        }

        return false;
    }
}
