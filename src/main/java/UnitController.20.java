class UnitController implements GridMetrics
{
    int        timer;
    final int        maxSteps;
    int delay;
    final byte[]    stateBytes;
    final short[]    speedTable;
    public Unit        target;
    public Unit        target2;
    public int flags;
    public int direction;
    public int kills;
    public int pauseTicks;
    public int waitTicks;
    public int rank;
    public Unit owner;
    public int speed;
    public static int    frameCounter;
    static Unit    leader;
    public static short[][]    tileMap;
    int        action;
    static boolean    canFire;
    boolean fleeing2;
    boolean hasMoveTarget;
    static final int[]    angleOffsets;
    public int targetX;
    public int targetY;
    int        idleTicks;
    int        deathDamage;
    int        pathDirection;
    int        cooldown2;
    int        pushY;
    static int []    cellMap;
    static final int QUARTER_TURN;
    static final int TILE_SIZE_B;
    static final int halfSize;
    static final int centerA;
    static final int centerB;
    static final int BASE_SPEED;
    static int frameCounter2;
    static int hudBombs;
    short countdown2;
    public int engineLevel;
    public int boostLevel;
    public static int boardHeight;
    public int comboLevel;
    static int        focusTimer;
    
    static {
        UnitController.leader = null;
        UnitController.tileMap = new short[15][7];
        angleOffsets = new int[] { 0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2 };
        QUARTER_TURN = GameCanvas.tileOffsetX;
        TILE_SIZE_B = GameCanvas.tileOffsetY;
        halfSize = GameCanvas.quarterAngle >> 1;
        centerA = UnitController.ANGLE_FULL + UnitController.halfSize;
        centerB = UnitController.HALF_TURN + UnitController.halfSize;
        BASE_SPEED = UnitController.QUARTER_TURN + UnitController.halfSize;
        UnitController.frameCounter2 = 0;
        UnitController.hudBombs = -1;
        UnitController.boardHeight = 400;
        UnitController.focusTimer = 0;
    }
    
    /**
     * Picks the next heading and speed when a unit reaches a tile or path node. The early returns
     * are ordered: the scripted pause first, then the obstacle handling, then the range and idle
     * gates.
     */
    public void updateMoveOrders() {
        if (stateBytes[3] == 14 && GameEngine.scriptedRun && GameEngine.scriptPause > 0) {
            return;
        }
        if (stateBytes[3] == 14 && GameEngine.scriptedRun) {
            int index;
            // This loop has no bound, so owner must be present in scriptedUnits.
            for (index = 0; GameEngine.scriptedUnits[index] != owner; ++index) {}
            GameEngine.scriptedPathIndex[index] = stateBytes[10];
            if (index > GameEngine.scriptedLeadCount) {

                // Path positions advance by 2 per node, so a following unit more than two nodes
                // behind scriptedProgress snaps forward. For example, progress 20 with index 14
                // becomes 16.
                if (GameEngine.scriptedPathIndex[index] < GameEngine.scriptedProgress - 4) {
                    GameEngine.scriptedPathIndex[index] = (byte) (GameEngine.scriptedProgress - 4);
                    stateBytes[10] = GameEngine.scriptedPathIndex[index];
                    final short cellX = GameEngine.pathCellX(GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0]);
                    final short cellY = GameEngine.pathCellY(GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0]);
                    int dx;
                    int dy;
                    // Negative cell coordinates mark a node. They are negated before being passed
                    // to nodeX/nodeY.
                    if (cellY >= 0 && cellX >= 0) {
                        dx = tileCenterX(cellX, cellY) - owner.posX;
                        dy = tileCenterY(cellX, cellY) - owner.posY;
                    }
                    else {
                        dx = GameEngine.nodeX(-cellX, -cellY) - owner.posX;
                        dy = GameEngine.nodeY(-cellX, -cellY) - owner.posY;
                    }
                    // The heading snaps to the dominant axis: 0 for +x, 8 for -x, 12 for +y and 4
                    // for -y. >> 2 turns it into a side 0..3, and ^ 2 gives the opposite side. For
                    // example, dx 5 and dy -12 give 4, side 1, entered from side 3.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        stateBytes[9] = ((dx > 0) ? (byte) 0 : (byte) 8);
                    }
                    else {
                        stateBytes[9] = ((dy > 0) ? (byte) 12 : (byte) 4);
                    }
                    final int dir = stateBytes[9] >> 2;
                    int blSequence = 0;
                    // + binds tighter than >>, so this averages the layer 2 and layer 3 link
                    // values. A result of 0, for example from 1 and 0, is raised to 1 below.
                    blSequence = GameEngine.tileLink(cellX, cellY, 2, dir ^ 0x2) + GameEngine.tileLink(cellX, cellY, 3, dir ^ 0x2) >> 1;
                    if (blSequence == 0) {
                        blSequence = 1;
                    }
                    updateBounds(cellX, cellY, dir, blSequence, 2);
                    drawSpriteFrame(cellX, cellY, dir ^ 0x2, blSequence);
                    idleTicks = 133;
                    return;
                }
            }
        }
        if (owner.blockedByObstacle && stateBytes[3] != 7 && (!GameEngine.scriptedRun || (owner.flags & 0x800) != 0x800)) {
            applyDamage(61439);
            updateVelocityFromTile();
            if (owner.speed == 0) {
                isPlayerReady();
            }
        }
        // refreshState runs before the blocked check below, so blocked units still refresh.
        if (stateBytes[3] != 7) {
            refreshState();
        }
        if (owner.blockedByObstacle && stateBytes[3] != 7) {
            return;
        }
        if (stateBytes[3] == 14 && !GameEngine.scriptedRun) {
            return;
        }
        // Nothing is decided until the unit is outside range or idleTicks reaches 200.
        if (!isOutsideRange() && idleTicks < 200) {
            return;
        }
        if (owner.targetIndex == -1 && isInvulnerable()) {
            return;
        }
        if (GameEngine.scriptedRun && owner.targetIndex != -1) {
            GameEngine.syncScriptedUnit(owner);
        }
        if (isOutsideRange()) {
            if (owner.targetIndex != -1 && stateBytes[10] < GameEngine.paths[owner.targetIndex].length) {
                short node = GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0];
                GameEngine.pathCellX(node);
                GameEngine.pathCellY(node);
                int stepX = 0;
                int stepY = 0;
                if (GameEngine.pathNodeType(node) == 10) {
                    // The index is checked again after the += 2, because the step can pass the end
                    // of the path.
                    if (stateBytes[10] < GameEngine.paths[owner.targetIndex].length) {
                        stateBytes[10] += 2;
                    }
                    if (stateBytes[10] >= GameEngine.paths[owner.targetIndex].length) {
                        return;
                    }
                    final short nextNode = GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0];
                    final short nextX = GameEngine.pathCellX(nextNode);
                    final short nextY = GameEngine.pathCellY(nextNode);
                    if (GameEngine.pathNodeType(nextNode) == 10) {
                        final byte heading = (byte) Unit.directionOf(GameEngine.nodeX(nextX, nextY) - owner.posX, GameEngine.nodeY(nextX, nextY) - owner.posY);
                        stateBytes[9] = (byte) (heading * 4 / 4);
                        drawSprite(nextNode, heading * 4 / 4, 1);
                    }
                    return;
                }
            }
            final byte gridRow = stateBytes[2];
            if (GameEngine.tileGrid == null) {
                return;
            }
            if (gridRow >= GameEngine.tileGrid.length) {
                setAction(17, null);
                return;
            }
            if (GameEngine.tileGrid[gridRow] == null) {
                return;
            }
            // The row length is treated as 8 entries per column.
            if (stateBytes[1] * 8 >= GameEngine.tileGrid[gridRow].length) {
                setAction(17, null);
                return;
            }
            int totalExits = 0;
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 0) > 0 || GameEngine.tileLink(gridRow, stateBytes[1], 3, 0) > 0) {
                ++totalExits;
            }
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 1) > 0 || GameEngine.tileLink(gridRow, stateBytes[1], 3, 1) > 0) {
                ++totalExits;
            }
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 2) > 0 || GameEngine.tileLink(gridRow, stateBytes[1], 3, 2) > 0) {
                ++totalExits;
            }
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 3) > 0 || GameEngine.tileLink(gridRow, stateBytes[1], 3, 3) > 0) {
                ++totalExits;
            }
            int useSeqH = 0;
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 0) > 0) {
                ++useSeqH;
            }
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 1) > 0) {
                ++useSeqH;
            }
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 2) > 0) {
                ++useSeqH;
            }
            if (GameEngine.tileLink(gridRow, stateBytes[1], 2, 3) > 0) {
                ++useSeqH;
            }
            // The side opposite the current heading, the one the unit came in by, is not counted.
            // With no exit left, flag 0x2000 is set and the unit stops deciding.
            int availableExits = 0;
            for (int i = 0; i < 4; ++i) {
                if (i != (owner.direction >> 2 ^ 0x2) && GameEngine.tileLink(gridRow, stateBytes[1], 3, i) > 0) {
                    ++availableExits;
                }
            }
            if (availableExits == 0) {
                owner.flags |= 0x2000;
                return;
            }
            // A junction is a tile with at least 3 exits, 2 of them on layer 2. Only junctions are
            // subject to the lane rules below.
            int useSeqV = 1;
            if (totalExits >= 3 && useSeqH >= 2) {
                useSeqV = 0;
            }
            if (useSeqV == 0 && GameEngine.laneRules != 0 && !GameEngine.freeRoam && !GameEngine.chaseActive && stateBytes[3] != 7 && (owner.targetIndex < 0 || (stateBytes[3] != 14 && stateBytes[3] != 9)) && ((owner.flags & 0x800) == 0x0 || GameEngine.gameMode != 345)) {
                // For headings that are multiples of 4, bit 0x4 clear means 0 or 8, the x axis.
                // The unit holds at speed 0 while the lane axis differs from its own, or while
                // laneTimer is past 7200.
                if (Unit.laneHorizontal != ((owner.direction & 0x4) == 0x0)) {
                    owner.speed = 0;
                    updateVelocityFromTile();
                    return;
                }
                if (Unit.laneTimer > 7200) {
                    owner.speed = 0;
                    updateVelocityFromTile();
                    return;
                }
            }
            int firstChoice = -1;
            int blSequence2 = 0;
            int eSequence = -1;
            if (owner.targetIndex == -1 && GameEngine.tileGrid != null && GameEngine.tileGrid[gridRow] != null) {
                final int currentExit = owner.direction / 4;
                if (stateBytes[3] == 7) {
                    final byte targetHeading = (byte) ((this.distanceTo(target.posX, target.posY) + 2) / 4);
                }
                int turnSet = 0;
                // When randomRange returns under 40, the second group of four cellMap offsets is
                // used. cellMap therefore needs at least 8 entries.
                if (GameCanvas.randomRange(0, 100) < 40) {
                    turnSet = 2;
                }
                int attempt = 0;
                int animId;
                do {
                    // Each offset from cellMap must be at least -4 so that the +4 wrap lands in
                    // 0..3. The loop tries up to four offsets, and if none has a layer 3 link, the
                    // last one is used anyway.
                    animId = owner.direction / 4 + UnitController.cellMap[turnSet * 4 + attempt++];
                    if (animId < 0) {
                        animId += 4;
                    }
                    else {
                        animId &= 0x3;
                    }
                } while (GameEngine.tileLink(gridRow, stateBytes[1], 3, animId) == 0 && attempt < 4);
                short frameSeq = getTileFrame(gridRow, stateBytes[1], animId);
                // The row sits in the high byte and the column in the low byte. The cast to byte
                // sign-extends the row, so 0xFF becomes -1, which means no neighbouring tile. For
                // example, 0x0305 gives row 3, column 5.
                final short nextRow = (short) (byte) (frameSeq >>> 8);
                final short nextCol = (short) (frameSeq & 0xFF);
                if (nextRow == -1) {
                    return;
                }
                stateBytes[9] = (byte) (animId << 2);
                int spriteSpeed = 0;
                spriteSpeed = GameEngine.tileLink(nextRow, nextCol, 2, animId ^ 0x2);
                if (spriteSpeed == 0) {
                    spriteSpeed = 1;
                }
                drawSpriteFrame(nextRow, nextCol, animId ^ 0x2, spriteSpeed);
            }
            else if (owner.targetIndex >= 0) {
                if (stateBytes[10] < GameEngine.paths[owner.targetIndex].length) {
                    stateBytes[10] += 2;
                }
                if (GameEngine.scriptedRun) {
                    int unitIndex;
                    for (unitIndex = 0; GameEngine.scriptedUnits[unitIndex] != owner; ++unitIndex) {}
                    GameEngine.scriptedPathIndex[unitIndex] = stateBytes[10];
                }
                // At the end of the path, a scripted unit that has come to a stop becomes kind 2
                // with flag 0x4. Otherwise the path is dropped and the unit's full speed is passed
                // to applyDamage.
                if (stateBytes[10] >= GameEngine.paths[owner.targetIndex].length) {
                    if (GameEngine.scriptedRun) {
                        applyDamage(61439);
                        if (owner.speed == 0) {
                            owner.kind = 2;
                            owner.flags |= 0x4;
                        }
                    }
                    else {
                        owner.targetIndex = -1;
                        applyDamage(owner.speed);
                    }
                    return;
                }
                short pathNode = GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0];
                final short cellX = GameEngine.pathCellX(pathNode);
                final short cellY = GameEngine.pathCellY(pathNode);
                int dx;
                int dy;
                if (GameEngine.pathNodeType(pathNode) == 10) {
                    dx = GameEngine.nodeX(cellX, cellY) - owner.posX;
                    dy = GameEngine.nodeY(cellX, cellY) - owner.posY;
                }
                else {
                    dx = tileCenterX(cellX, cellY) - owner.posX;
                    dy = tileCenterY(cellX, cellY) - owner.posY;
                }
                if (Math.abs(dx) > Math.abs(dy)) {
                    stateBytes[9] = ((dx > 0) ? (byte) 0 : (byte) 8);
                }
                else {
                    stateBytes[9] = ((dy > 0) ? (byte) 12 : (byte) 4);
                }
                int exitDir = stateBytes[9] >> 2;
                int linkValue = 0;
                linkValue = GameEngine.tileLink(cellX, cellY, 2, exitDir ^ 0x2);
                if (linkValue == 0) {
                    linkValue = 1;
                }
                drawSpriteFrame(cellX, cellY, exitDir ^ 0x2, linkValue);
                idleTicks = 133;
                return;
            }
        }
        else if (owner.direction == stateBytes[9]) {
            int targetSpeed = 2050;
            // The focus unit in mode 345, or a scripted unit on a path, uses speedTable[1], cut by
            // a quarter in mode 345. For example, 2400 becomes 1800.
            if ((GameEngine.missionId != -1 && GameEngine.gameMode == 345 && owner == GameEngine.focusUnit) || (GameEngine.scriptedRun && owner.targetIndex >= 0)) {
                if (GameEngine.gameMode == 345) {
                    targetSpeed = this.speedTable[1] - (this.speedTable[1] >> 2);
                }
                else {
                    targetSpeed = this.speedTable[1];
                }
            }
            if (owner.speed < targetSpeed) {
                regenerate(targetSpeed - owner.speed);
                if (owner.targetIndex >= 0) {
                    updateVelocityFromTile();
                }
            }
            alignVelocity();
        }
        else {
            int maxSpeed = 1000;
            int minSpeed = 800;
            if (owner.targetIndex != -1 && stateBytes[10] < GameEngine.paths[owner.targetIndex].length) {
                final short pathNode = GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0];
                if (GameEngine.pathNodeType(pathNode) == 10) {
                    GameEngine.pathCellX(pathNode);
                    GameEngine.pathCellY(pathNode);
                    turnTowardDir(stateBytes[9]);
                }
            }
            if (GameEngine.scriptedRun && owner.targetIndex >= 0) {
                maxSpeed = 1800;
                minSpeed = 1000;
            }
            // Speed is kept between minSpeed and maxSpeed, but a speed under the minimum is raised
            // all the way to maxSpeed. For example, 600 becomes 1000 when the limits are 800 and
            // 1000.
            if (owner.speed > maxSpeed) {
                applyDamage(owner.speed - maxSpeed);
            }
            else if (owner.speed < minSpeed) {
                regenerate(maxSpeed - owner.speed);
            }
            // -1 means the turn point has been reached. The sign of stateBytes[0] picks the turn
            // side.
            if (cooldown2 == -1) {
                if (stateBytes[0] > 0) {
                    if (owner.speed > 0) {}
                    this.turnRight(false, owner.flags);
                }
                else {
                    if (owner.speed > 0) {}
                    this.turnLeft(false, owner.flags);
                }
                idleTicks = 66;
                return;
            }
            // The unit has reached the turn point once it passes cooldown2 on x or pushY on y, in
            // the direction it is moving. Direction 4 has y falling and 12 has y rising. Other
            // directions leave cooldown2 as it is.
            switch (owner.direction) {
                case 0: {
                    if (owner.posX >= cooldown2) {
                        cooldown2 = -1;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (owner.posY <= pushY) {
                        cooldown2 = -1;
                        break;
                    }
                    break;
                }
                case 8: {
                    if (owner.posX <= cooldown2) {
                        cooldown2 = -1;
                        break;
                    }
                    break;
                }
                case 12: {
                    if (owner.posY >= pushY) {
                        cooldown2 = -1;
                        break;
                    }
                    break;
                }
            }
        }
        idleTicks = 0;
    }
    
    /**
     * This is the per-tick state machine keyed on stateBytes[3]. The state cases act only once
     * idleTicks is at least 100, and not while the unit is blocked, unless it is in state 7.
     */
    public void updateBehavior()
    {
        // Unlike updateMoveOrders, this also leaves state 9 alone when blocked.
        if ( owner.blockedByObstacle && stateBytes[3] != 9
                && stateBytes[3] != 7
                && ( !GameEngine.scriptedRun ||
                        (owner.flags & 0x800) != 0x800 ) )
        {
            applyDamage( 61439 );
            updateVelocityFromTile();
            if ( owner.speed == 0 )
                isPlayerReady();
        }
        if( stateBytes[3] == 12 ){
           if( this.leader == owner && focusTimer != owner.angle ){
            }
            updateSpeed();
        }
        else
            refreshState();
        if ( idleTicks >= 100 &&
                ( !owner.blockedByObstacle || stateBytes[3] == 7 ) )
        {
            if ( ( GameEngine.playerCloaked || GameEngine.playerShielded )
                    && target == GameEngine.playerUnit )
            {
                setAction( 0, (Unit) null );
                return;
            }
            switch ( stateBytes[3] )
            {
                case 9: //unit holding
                    {
                        if ( ( owner.flags & 32 ) == 32 && GameEngine.alertLevel <= 0 )
                        {
                            setAction( 13, (Unit) null );
                            return;
                        }
                        pursueTarget2();
                        break;
                    }
                case 12: //unit propelling
                    {
                        // pathStep acts as the x velocity here. Propelling ends once both
                        // components are within two unitStep and idleTicks is at least 500.
                        // stateBytes[4] holds the action to resume.
                        if ( Math.abs( owner.pathStep ) <= GameCanvas.unitStep * 2
                                && Math.abs( owner.velocityY ) <= GameCanvas.unitStep * 2
                                && idleTicks >= 500 )
                        {
                            if ( owner.targetIndex == -1 )
                            {
                                if ( stateBytes[4] == 9 && target == null )
                                    target = GameEngine.playerUnit;
                                if ( stateBytes[4] == 9 && target != null
                                        && target.kind == 2 )
                                {
                                    if(this.rankOfModel(target) < 6400 ){
                                    handleState( 2, target );
                                    }
                                    else{
                                        setAction( stateBytes[4], target );
                                    }
                                }
                                else
                                    setAction( 13, (Unit) null );
                            }
                            else
                            {
                                setAction( stateBytes[4], (Unit) null );
                                if ( stateBytes[4] == 9
                                        || stateBytes[4] == 7 )
                                    handleState( 2, target );
                            }
                        }
                        break;
                    }
                case 26: //unit unpropelling
                    {
                        if ( isOutsideRange() )
                        {
                            owner.speed = 0;
                            updateVelocityFromTile();
                            spawnFollower();
                            owner.kind = 3;
                            GameEngine.retiredCount++;
                            targetX = engineLevel;
                            targetY = boostLevel;
                            setAction( 0, (Unit) null );
                        }
                        else
                        {
                            owner.speed = 2050 ;
                            updateVelocityFromTile();
                            if( stateBytes[9] == owner.direction )
                            {
                                alignVelocity();
                            }
                            else
                            {
                            	if( deathDamage > 250 )
                                {
                                    updateDirection();
                                    if( stateBytes[0] < 0 )
                                    {
                                        this.turnRight( false, owner.flags );
                                    }
                                    else
                                    {
                                        this.turnLeft( false, owner.flags );
                                    }
                                    deathDamage = 0;
                                }
                            }
                        }
                        break;
                    }
                case 17: // unit exploding
                    {
                        owner.speed = 0;
                        updateVelocityFromTile();
                        tickPlayerCooldown();
                        if ( GameEngine.alertLevel >= 3 && ( owner.flags & 32 ) != 0 )
                        {
                            if ( GameEngine.missionId != -1 )
                                owner.flags |= 0x800;
                            setAction( 9, GameEngine.playerUnit );
                        }
                        break;
                    }
                case 11: //unit spawning 
                    {
                        // This is true only on the tick when deathDamage has reached 500 but was
                        // under 500 one frameTime earlier. For example, 520 with frameTime 40
                        // qualifies, so the roll for 95 or more happens once per crossing.
                        if( (owner.flags & 0x800) == 0x0 &&  deathDamage >= 500  && deathDamage-GameCanvas.frameTime < 500)
                        {
                            if( GameCanvas.randomRange(0, 100) >= 95 )
                            {
                                owner.speed = 2050;
                                updateVelocityFromTile();
                                setAction( 13, (Unit) null );
                                break;
                            }
                        }
                        applyDamage( owner.speed );
                        break;
                    }
                case 7: //unit moving
                    {
                        if ( target == null )
                        {
                            setAction( 13, (Unit) null );
                            return;
                        }
                        if ( owner.speed == 0 )
                        {
                            // tileMap has 15 rows, so action must be 0..14 here.
                            owner.speed = this.tileMap[action][4];
                            updateVelocityFromTile();
                            tickPlayerCooldown();
                        }
                        updateMoveOrders();
                        break;
                    }
                case 13: //unit idling
                    {
                    	// Flag 0x200000 is one-shot: it costs unitStep, is cleared, and ends this
                    	// tick.
                    	if( ( owner.flags & 0x200000 ) != 0x0 ){
                    		applyDamage( GameCanvas.unitStep );
                    		this.owner.flags &= ~0x200000;
                    		return;
                    	}
                        // deathDamage acts as a turn timer. A step is taken only past the
                        // threshold and the timer is then reset.
                        if ( deathDamage > 125 )
                        {
                            updateDirection();
                            if ( stateBytes[9] != owner.direction )
                            {
                                if ( stateBytes[0] > 0 )
                                {
                                    this.turnRight( false, owner.flags );
                                }
                                else
                                {
                                    this.turnLeft( false, owner.flags );
                                }
                                adjustSpeed( true );
                            }
                            else
                            {
                                adjustSpeed( false );
                                alignVelocity();
                            }
                            deathDamage = 0;
                        }
                        // 1 << 8 - 1 parses as 1 << 7, so this is (delay + 128) >> 8, delay
                        // rounded to whole units and then squared. For example, delay 640 gives 3,
                        // so the unit returns to action 0 once testCellBlocked is under 9 and the
                        // heading is one of 0, 4, 8 or 12.
                        if ( testCellBlocked( targetX, targetY )
                                < ( this.delay + ( 1 << 8 - 1 ) >> 8 )
                                * ( this.delay + ( 1 << 8 - 1 ) >> 8 )
                                && ( owner.direction & 3 ) == 0 )
                        {
                            setAction( 0, (Unit) null );
                        }
                        break;
                    }
            }
        }
    }
    
    /**
     * When normalize is set, speed is forced to exactly 1000. Otherwise speed is only raised, to
     * at least 2050, or 3300 for kind 3.
     */
    public void adjustSpeed(final boolean normalize) {
        if (normalize) {
            if (owner.speed > 1000) applyDamage(owner.speed - 1000);
            else if (owner.speed < 1000) regenerate(1000 - owner.speed);
            
        }
        else {
            int minSpeed = 2050;
            if (owner.kind == 3) minSpeed = 3300;
            if (owner.speed < minSpeed) regenerate(minSpeed - owner.speed);
        }
    }
    
    /**
     * Only headings 0, 4, 8 and 12 are corrected. Each corrects the cross axis toward
     * targetX/targetY one scaleFactor at a time, and stops within halfUnit.
     */
    public void alignVelocity() {
        if ((owner.direction & 0x3) != 0x0) return;
        if ((owner.direction & 0x4) == 0x0) {
            int delta = targetY - owner.posY;
            if (Math.abs(delta) <= ViewMetrics.halfUnit) owner.velocityY = 0;
            else {
                if (delta < 0) {
                    delta = -1;
                }
                else {
                    delta = 1;
                }
                owner.velocityY = delta * ViewMetrics.scaleFactor;
            }
        }
        else {
            int delta = targetX - owner.posX;
            if (Math.abs(delta) <= ViewMetrics.halfUnit) owner.pathStep = 0;
            else {
                if (delta < 0) {
                    delta = -1;
                }
                else {
                    delta = 1;
                }
                owner.pathStep = delta * ViewMetrics.scaleFactor;
            }
        }
    }
    
    /**
     * Headings run 0..15. stateBytes[0] gets the sign of the shorter turn, and a tie at 8 turns
     * positive. For example, direction 2 to heading 14 gives -1. Returns false once facing, or
     * when within one step at the moment a turn is due.
     */
    boolean turnTowardDir(final int heading) {
        if (heading == owner.direction) {
            stateBytes[0] = 0;
            deathDamage = 0;
            return false;
        }
        if (heading > owner.direction) {
            if (heading - owner.direction > 8) {
                stateBytes[0] = -1;
            }
            else {
                stateBytes[0] = 1;
            }
        }
        else if (owner.direction - heading >= 8) {
            stateBytes[0] = 1;
        }
        else {
            stateBytes[0] = -1;
        }
        if (deathDamage > 250) {
            int diff = Math.abs(heading - owner.direction);
            if (diff > 8) diff = 16 - diff;
            if (diff < 2) {
                deathDamage = 0;
                return false;
            }
            if (stateBytes[0] > 0) {
                this.turnRight(false, owner.flags);
            }
            else {
                this.turnLeft(false, owner.flags);
            }
            deathDamage = 0;
        }
        return true;
    }
    
    // Fixed-point cross product: which side of the line from (x, y) along (dirX, dirY) the point lies on.
    static int orientation(final int x, final int y, final int dirX, final int dirY, final int pointX, final int pointY) {
        final int endX = x + dirX;
        final int endY = y + dirY;
        // Each product carries 8 fractional bits and is rounded with +128 before >> 8. The two
        // products must fit in an int, so coordinate differences need to stay below about 46340 in
        // magnitude.
        return ((x - endX) * (pointY - endY) + (1 << 8 - 1) >> 8) - ((y - endY) * (pointX - endX) + (1 << 8 - 1) >> 8);
    }
    
    static int orientationAt(final int x, final int y, final int dirX, final int dirY, final int pointX, final int pointY) {
        // Moves the origin by the perpendicular and uses the perpendicular direction, doubled. The
        // point is then tested against the line through (x, y) that is square to the heading, so
        // the sign tells which side of that line it is on.
        return orientation(x + dirY, y - dirX, -(dirY << 1), dirX << 1, pointX, pointY);
    }
    
    // Returns -1 or 1 when the point lies outside a corridor of the given width along the heading, else 0.
    static int turnTowardPoint(final int x, final int y, final int dirX, final int dirY, final int moveSpeed, final int pointX, final int pointY, final int width) {
        // Builds a sideways offset of half the width. It is perpendicular to the heading and
        // assumes the heading's length is about moveSpeed, which must be nonzero. For example,
        // width 32 << 8 with heading (2048, 0) and moveSpeed 2048 gives scale 512 and offset (0,
        // 4096).
        final int scale = (width >> 1 << 8) / moveSpeed;
        final int offsetX = -(dirY * scale + (1 << 8 - 1) >> 8);
        final int offsetY = dirX * scale + (1 << 8 - 1) >> 8;
        if (orientation(x - offsetX, y - offsetY, dirX, dirY, pointX, pointY) >= 0) return -1;
        if (orientation(x + offsetX, y + offsetY, dirX, dirY, pointX, pointY) < 0) return 1;
        return 0;
    }
    
    void pursueTarget2() {
        target = GameEngine.playerUnit;
        if (GameEngine.alertLevel == 0 && (owner.flags & 0x20) == 0x20) {
            setAction(13, null);
            return;
        }
        int moveSpeed = owner.speed;
        int headingX = owner.pathStep;
        int headingY = owner.velocityY;
        // A stopped unit gets a heading of length 256 derived from direction, because
        // turnTowardPoint divides by moveSpeed.
        if (owner.speed == 0) {
            moveSpeed = 1 << 8;
            int angle = 256 - 16 * owner.direction;
            int scaled = GameCanvas.sin(angle) << 8;
            scaled /= GameEngine.directionScale;
            headingX = scaled;
            angle = 256 - 16 * owner.direction;
            scaled = GameCanvas.sin(GameCanvas.quarterAngle - angle) << 8;
            scaled /= GameEngine.directionScale;
            headingY = scaled;
        }
        // stateBytes[11] == -1 flips the heading, for a unit moving in reverse.
        if (stateBytes[11] == -1) {
            headingX = -headingX;
            headingY = -headingY;
        }
        final int targetDistance = indexOfModel(target);
        // A stopped target within range ends the chase for flagged units. hasMoveTarget makes the
        // follower spawn happen once.
        if ((target.speed == 0 || (target.pathStep == 0 && target.velocityY == 0) || GameEngine.playerStopped) && targetDistance / 10 <= 3600 && (owner.flags & 0x20) == 0x20) {
            owner.speed = 0;
            updateVelocityFromTile();
            tickPlayerCooldown();
            if (hasMoveTarget) {
                spawnFollower();
                owner.kind = 3;
                setPlayerSpeed(0);
                setAction(17, null);
                hasMoveTarget = false;
            }
        }
        if (deathDamage > 250) {
            int turn;
            if (orientationAt(owner.posX, owner.posY, headingX, headingY, target.posX, target.posY) <= 0) {
                // A target on one side of the perpendicular line is led by velocity << 8, and one
                // on the other side by velocity << 2. comboLevel records which case applied, for
                // handleScroll.
                targetX = target.posX + (target.pathStep << 8);
                targetY = target.posY + (target.velocityY << 8);
                if (stateBytes[11] == -1 || owner.speed < UnitController.boardHeight) {
                    turn = turnTowardPoint(owner.posX, owner.posY, headingX, headingY, moveSpeed, targetX, targetY, 32 << 8);
                }
                else {
                    turn = -turnTowardPoint(owner.posX, owner.posY, headingX, headingY, moveSpeed, targetX, targetY, 32 << 8);
                }
                comboLevel = -1;
            }
            else {
                targetX = target.posX + (target.pathStep << 2);
                targetY = target.posY + (target.velocityY << 2);
                turn = -turnTowardPoint(owner.posX, owner.posY, headingX, headingY, moveSpeed, targetX, targetY, 32 << 8);
                comboLevel = 1;
            }
            owner.direction += turn;
            owner.direction &= 0xF;
            // - binds tighter than <<, so this is (256 - 16 * direction) << 8. For example,
            // direction 4 gives 49152.
            owner.angle = 256 - owner.direction * 16 << 8;
            deathDamage = 0;
        }
        handleScroll(comboLevel);
        updateVelocityFromTile();
        tickPlayerCooldown();
    }
    
    void resetTimers() {
        runScriptStep();
    }
    
    public void resetSelection() {
        processCommands();
    }
}
