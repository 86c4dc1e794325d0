import javax.microedition.lcdui.Image;

/**
 * Per-unit controller state wrapped around one Unit, held in `unit`. Most instance methods forward
 * straight to that Unit, so `unit` must be set before any of them is called. The static fields are
 * shared by every controller.
 */
class UnitController implements GridMetrics {
    int moraleTimer;
    int actionTimer;
    final int levelCount;
    int morale;
    boolean spawned;
    int rank;
    int kills;
    final byte[] attributes;
    final short[] counters;
    public Unit target;
    static boolean showDebug = false;
    public Unit assignedTarget;
    public Unit leader;
    public Unit follower;
    public int homeX;
    public int homeY;
    public int homeRadius;
    public boolean guarding;
    public int patrolX;
    public int patrolY;
    public int patrolIndex;
    public int patrolCount;
    public int alertLevel;
    public short groupId;
    public int spawnX;
    public int spawnY;
    public int unitType;
    public int teamId;
    public Unit unit;
    public int stateTime;
    public static int baseSpeed = 20;
    public static int maxHealth = 100;
    public static int maxPathCost = 512;
    public static int meleeRange = 40;
    public static int explosionRadius = 176;
    public static int attackRadius = 40;
    public static int farDistance = 1342177280;
    public static int maxPathLength = 400;
    public static int comboScore = 200;
    public static int sightRange = 400;
    public static int hearingRange = 200;
    static int turnRate = 128;
    public static int boundLeft = FixedConstants.areaLeft;
    public static int boundTop = FixedConstants.areaTop;
    public static int boundRight = FixedConstants.areaRight;
    public static int boundBottom = FixedConstants.areaBottom;
    public int fleeTimer;
    public boolean fleeing;
    public boolean cornered;
    public static int selectedIndex = -1;
    public static Unit selectedUnit = null;
    public static Unit hoveredUnit = null;
    public Unit lastAttacker;
    static Unit firstUnit = null;
    static int firstUnitDelay = 10;
    static Unit secondUnit = null;
    static int secondUnitDelay = 10;
    public static int activeCount = 0;
    static boolean listDirty = false;
    static boolean sortPending;
    static int sortIndex;
    static int sortCount;
    public static int pendingX = -1;
    public static int pendingY = -1;
    Unit[] neighbours;
    static final byte[] facingOrder = {0, 2, 1, 3};
    public int facingIndex;
    public static boolean groupMoving = false;
    static int[] groupX = new int[3];
    static int[] groupY = new int[3];
    static int[] groupSize = new int[3];
    static int[] groupLeader = new int[3];
    static int[] groupTimer = new int[3];
    static int groupCount = 0;
    static int groupCursor = 0;
    public static int formationX;
    public static int formationY;
    public static boolean formationActive = false;
    public static boolean formationDone = false;
    static Unit cameraTarget = null;
    static Unit previousCameraTarget = null;
    static int cameraX;
    static int cameraY;
    static Unit focusUnit;
    public static short[][] levelStats = new short[15][7];
    public static short[][] bestStats = new short[15][7];
    public static short[] currentStats;
    int mode;
    int speedTimer;
    static boolean alarmRaised;
    static boolean alarmHeard;
    static boolean bossAlive;
    static boolean bossEnraged;
    static byte lastAlarmZone = -1;
    boolean waiting;
    int waitTimer;
    int waitLimit;
    int idleCount;
    boolean searching;
    int searchX;
    int searchY;
    int searchTime;
    boolean pathFound;
    int pathIndex;
    int pathStep;
    short pathTarget;
    static final int[] bobOffsets = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};
    static final int[] swayOffsets = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};
    boolean bobbing;
    static int bobPhase;
    static int swayPhase;
    static boolean animateIdle;
    public int damageTaken;
    public boolean hurt;
    public boolean dying;
    public static boolean invulnerableAll = false;
    boolean dodging;
    static int respawnDelay = 1000;
    static Unit respawnUnit = null;
    static SpriteAnimator hitAnimation = new SpriteAnimator();
    static int hitAnimationFrame = 0;
    boolean retreating;
    int retreatTime;
    public boolean shooting;
    public int shotCount;
    public int shotDelay;
    public int shotTimer;
    public boolean reloading;
    public int comboCount;
    public int comboTarget;
    int chargeTime;
    int chargeLevel;
    public boolean attacking;
    public int attackPhase;
    int attackTimer;
    public Unit victim;
    public byte weaponSlot;
    public byte ammoType;
    int ammoCount;
    int clipSize;
    int reloadTime;
    public int aimX;
    public int aimY;
    int hitCount;
    int missCount;
    int accuracy;
    int spread;
    int recoil;
    static int[] spreadTable;
    static SpriteAnimator muzzleFlash = new SpriteAnimator();
    public int blinkTimer;
    boolean blinking;
    int knockbackX;
    int knockbackY;
    int knockbackTime;
    int knockbackPower;
    public int jumpHeight;
    public int jumpSpeed;
    public boolean jumping;
    public int landTimer;
    public static boolean slowMotion;
    public static boolean fastForward;
    int climbX;
    int climbY;
    int climbTarget;
    int swimTime;
    int airLeft;
    int burnTime;
    int poisonTime;
    int freezeTime;
    int shockTime;
    int healTime;
    int shieldTime;
    int lastDirection;
    static int statusTick;
    static boolean showHealthBars = false;
    static boolean showNames = false;
    static boolean showShadows = true;
    static int shadowAlpha;
    static SpriteAnimator shadowAnimation = new SpriteAnimator();
    static SpriteAnimator selectionAnimation = new SpriteAnimator();
    static final int column0 = Engine.columnX0;
    static final int column1 = Engine.columnX1;
    static final int column2 = Engine.columnX2;
    static final int column3 = Engine.columnX3;
    static final int halfColumn = Engine.columnX0 >> 1;
    static final int columnCenter0 = column0 + halfColumn;
    static final int columnCenter1 = column1 + halfColumn;
    static final int columnCenter2 = column2 + halfColumn;
    static int selectedColumn = -1;
    static int columnScroll = 0;
    static boolean menuOpen = false;
    static boolean menuLocked = false;
    static Unit menuUnit;
    static int menuIndex;
    static int menuScroll = 0;
    static int menuHover = -1;
    static int menuPressed = -1;
    static int menuTimer = 0;
    static int menuFrame = 0;
    static short[] menuItems;
    static int menuItemCount;
    static boolean menuChanged;
    public static final int panelX = FixedConstants.panelX;
    public static final int panelY = FixedConstants.panelY;
    boolean highlighted;
    public boolean selected;
    public static Unit[] levelUnits = null;
    public static int unitCount = 0;
    static SpriteAnimator[] tileAnims = new SpriteAnimator[32];
    public static int posScore;
    static int[] levelGridCosts = new int[9216];
    boolean pathReady;
    int[] pathBuffer;
    int pathStart;
    int pathEnd;
    int pathCost;
    int pathGoalX;
    int pathGoalY;
    public int nextX;
    public int nextY;
    public int nextZ;
    int stepX;
    int stepY;
    int stepCount;
    int stepTimer;
    int detourX;
    int detourY;
    int detourTime;
    int stuckX;
    int stuckY;
    boolean pathBlocked;
    short pathLength;
    static int searchDepth = 24;
    static int[] openList = new int[1024];
    int pathCapacity;
    int pathStride;
    static boolean pathDebug = false;
    int lookX;
    int lookY;
    int lookDir;
    int lookTime;
    int turnTarget;
    int turnTime;
    int strafeDir;
    int strafeTime;
    int coverX;
    int coverY;
    int coverTime;
    int peekTime;
    int panicTime;
    int calmTime;
    int alertTime;
    int waitTime;
    public static int alertDistance = 342;
    public int noiseX;
    public int noiseY;
    public static int noiseRange = 400;
    public int noiseLevel;
    boolean heardNoise;
    int investigateX;
    int investigateY;
    int investigateTime;
    Unit investigateUnit;
    Unit ally;
    int allyDistance;
    int allySlot;
    int squadSlot;
    int squadOrder;
    static UnitController activeController;
    int orderX;
    int orderY;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int scrollX;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static final int cellWidth = GridMetrics.CELL_SIZE;
    static final int cellHeight = GridMetrics.CELL_SIZE;
    static LevelData levelData;
    static byte[] collisionMap;
    static boolean collisionEnabled = true;
    static int mapWidth;
    static int mapHeight;
    static int[] spawnXs = new int[5];
    static int[] spawnYs = new int[5];
    static int spawnCount;
    static int spawnCursor;
    int[] route;
    int routeIndex;
    int routeTarget;
    int moraleLevel;
    boolean routeLoop;
    boolean routeReverse;
    int routeWait;
    int routeTimer;
    int routeX;
    int routeY;
    static final int minSpeed = FixedConstants.minSpeed;
    static int walkSpeed = FixedConstants.walkSpeed;
    static int runSpeed = FixedConstants.runSpeed;
    static int chargeSpeed = FixedConstants.chargeSpeed;
    static int fleeSpeed = FixedConstants.fleeSpeed;
    static final int maxSpeed = FixedConstants.maxSpeed;
    static final int turnSpeed = FixedConstants.turnSpeed;
    static final int limitRight;
    public static final int limitLeft;
    public static final int stepSize;
    public boolean limited;
    public static int limitCount;
    public static final int minStep;
    public static final int maxStep;
    public static int retries;
    Unit blocker;
    static int blockerRetries;
    public boolean canBeBlocked;
    public static int effectCount;
    public static byte[] effectTypes;
    public static int effectCursor;
    public static byte[] effectLevels;
    public static int effectTimer;
    public int lastTileX;
    public int lastTileY;
    public boolean changedTile;
    static final int floorLevel;
    static final int stepHeight;
    static final int jumpLimit;
    static final int fallLimit;
    static int gravityTick;
    Unit escortUnit;
    static int escortCount;
    int escortX;
    int escortY;
    int escortDistance;
    int escortAngle;
    int escortTime;
    int escortSide;
    int escortSpeed;
    public static final int gravity;
    public static final int friction;
    public static final int bounce;
    public static final int drag;
    public static final int maxFall;
    public static int timeScale;
    public int floatX;
    public int floatY;
    public int floatZ;
    public int floatSpeed;
    public int floatTime;
    public static int statKills;
    public static int statDeaths;
    public static int statShots;
    public static int statHits;
    public static int statTime;
    public static int statBonus;
    public static int statCombo;
    public static int statScore;
    public static int statLevel;
    public static boolean statsDirty;
    public static int bonusX;
    public static int bonusY;
    public static int bonusTime;
    public int bonusValue;
    static int eventId;
    static int eventTarget;
    static int eventTimer;
    static int eventX;
    static int eventY;
    static int eventRadius;
    static boolean eventActive;
    int destX;
    int destY;
    int destDistance;
    int destZ;
    int destTime;
    int destAttempts;
    int destFlags;
    public static int topOffset;
    public static int topMargin;
    public static int bottomMargin;
    public static boolean cutscene;
    public static boolean cutsceneDone;
    public int slotTime;
    public int targetSlot;
    public int slotX;
    public int slotY;
    public static int hitEffectId;
    public static int hitEffectX;
    public static int hitEffectY;
    public int hitX;
    public int hitY;
    public static boolean hitFlash;
    public static int flashX;
    public static int flashY;
    public int flashTime;
    int flashColor;
    static int flashCount;
    public static boolean imagesLoaded;
    public static Image[] pathSprites;
    int spriteX;
    int spriteY;
    public static int spriteFrame;
    public static int[][] spriteOffsets;
    public int stunPower;
    public int stunTime;
    public int stunX;
    public int stunY;
    public int stunDir;
    public Unit attacker;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static short[] dropTable;
    static short[][] dropChances;
    public static byte[] dropFlags;
    public static int[] waveTimes;
    public static int[] waveCounts;
    static byte[] waveTypes;
    public static byte[] waveFlags;
    public static byte[] waveLevels;

    static {
        // fixed-point values with 8 fractional bits
        limitRight = 240 << 8;
        limitLeft = 48 << 8;
        stepSize = 8 << 8;
        minStep = 2 << 8;
        maxStep = 30 << 8;
        retries = 3;
        blockerRetries = 2;
        effectTypes = new byte[6];
        effectLevels = new byte[6];
        floorLevel = 192 << 8;
        stepHeight = 20 << 8;
        jumpLimit = 40 << 8;
        fallLimit = 60 << 8;
        gravity = 4 << 8;
        // 8-bit fixed point, so this is 128, which stands for one half.
        friction = (1 << 8) / 2;
        bounce = 2 << 8;
        // Integer division truncates this to 85, which is about 0.33 in 8-bit fixed point.
        drag = (1 << 8) / 3;
        maxFall = 24 << 8;
        timeScale = 1 << 8;
        eventTarget = -1;
        eventTimer = 0;
        topOffset = 0;
        cutscene = false;
        cutsceneDone = false;
        hitEffectId = -1;
        hitEffectX = 0;
        hitEffectY = 0;
        hitFlash = false;
        imagesLoaded = false;
        pathSprites = new Image[3];
        dropChances = new short[15][9];
    }

    /**
     * A fresh controller starts in mode 3. It only leaves that mode through reset(), and only when
     * its unit has hit points.
     */
    UnitController() {
        levelCount = 3;
        kills = 0;
        attributes = new byte[23];
        counters = new short[4];
        groupId = -1;
        fleeing = false;
        mode = 3;
        speedTimer = 0;
        waiting = false;
        waitTimer = 0;
        waitLimit = 0;
        idleCount = 0;
        pathTarget = 0;
        comboTarget = -1;
        attacking = false;
        attackPhase = 0;
        weaponSlot = -1;
        hitCount = 0;
        missCount = 0;
        accuracy = 1;
        blinking = false;
        lastDirection = -1;
        highlighted = false;
        selected = false;
        pathBuffer = new int[8];
        pathCapacity = 8;
        pathStride = 1;
        noiseLevel = 0;
        allySlot = -1;
        squadSlot = -1;
        routeTarget = -1;
        routeTimer = 0;
        routeX = 0;
        routeY = 0;
        canBeBlocked = true;
    }

    /**
     * The starting morale lies in the 300–1000 band. That means a new unit never begins at morale
     * level 0.
     */
    public void initMorale() {
        spawned = false;
        morale = Engine.randomRange(300, 1000);
        updateMoraleLevel();
    }

    /**
     * Recovery is 50 * frameTime / 1000 in long arithmetic, truncated towards zero. Any frameTime
     * under 20 ms adds nothing. For example, 16 ms gives 800 / 1000 = 0, while 40 ms gives 2. Both
     * timers count down by the frame time and can go negative.
     */
    public void updateMorale() {
        // morale recovers by 50 points per second
        morale = (int) (morale + 50 * Engine.frameTime / 1000L);
        // This clamp to 0..1000 also absorbs any overshoot left by lowerMorale() and
        // raiseMorale(), since they do not clamp.
        morale = morale < 0 ? 0 : morale > 1000 ? 1000 : morale;
        moraleTimer -= Engine.frameTime;
        actionTimer -= Engine.frameTime;
        updateMoraleLevel();
    }

    /**
     * There is no clamp and no level update here. Morale can go below 0 until the next
     * updateMorale() call, and moraleLevel keeps its old value until then.
     */
    public void lowerMorale() {
        morale -= 300;
    }

    /**
     * As with lowerMorale(), the value may exceed 1000 until updateMorale() clamps it and
     * recomputes the level.
     */
    public void raiseMorale() {
        morale += 100;
    }

    /**
     * The bands are: under 200 gives level 0, 200–499 gives 1, 500–799 gives 2, and 800 or more
     * gives 3. chooseAction() only attacks at level 3.
     */
    public void updateMoraleLevel() {
        moraleLevel = 3;
        if (morale < 200) {
            moraleLevel = 0;
        } else if (morale < 500) {
            moraleLevel = 1;
        } else if (morale < 800) {
            moraleLevel = 2;
        }
    }

    /**
     * The delay does not follow the morale order. Under 200 gives 2000 ms, 200–499 gives 3000 ms,
     * 500–799 gives 1000 ms, and 800 or more gives no delay.
     */
    public void resetMoraleTimer() {
        moraleTimer = 0;
        if (morale < 200) {
            moraleTimer = 2000;
        } else if (morale < 500) {
            moraleTimer = 3000;
        } else if (morale < 800) {
            moraleTimer = 1000;
        }
    }

    /**
     * The order of the checks matters. A unit at full morale with a target attacks even when it is
     * busy. Otherwise a busy unit is forced into state 32 and the requested state is dropped.
     */
    public void chooseAction(int state) {
        if (moraleLevel == 3 && target != null) {
            prepareAttack();
            startAction(target, 27, 1);
        } else if (isBusy()) {
            setState(32);
        } else {
            setState(state);
        }
    }

    public static int computeDirection(int dx, int dy) {
        return Unit.computeDirection(dx, dy);
    }

    public int distanceTo(Unit other) {
        return unit.distanceTo(other);
    }

    public int directionTo(Unit other) {
        return unit.directionTo(other);
    }

    public int distanceToPoint(int px, int py) {
        return unit.distanceToPoint(px, py);
    }

    public int directionToPoint(int px, int py) {
        return unit.directionToPoint(px, py);
    }

    /**
     * Both the assigned and the current target are overwritten together. This means a later
     * reset(), which clears only assignedTarget, leaves target in place.
     */
    public void setTarget(Unit newTarget) {
        this.assignedTarget = newTarget;
        target = newTarget;
    }

    public void resetAnimation() {
        unit.resetAnimation();
    }

    public void updateAnimation() {
        unit.updateAnimation();
    }

    public static void resetGlobals() {
        Unit.resetGlobals();
    }

    public static void setOrigin(int originX, int originY) {
        Unit.setOrigin(originX, originY);
    }

    public static void setBounds(int left, int top, int right, int bottom) {
        Unit.setBounds(left, top, right, bottom);
    }

    public void applyFacing() {
        unit.applyFacing();
    }

    public boolean isAnimationDone() {
        return unit.isAnimationDone();
    }

    public void advanceFrame() {
        unit.advanceFrame();
    }

    public static void spawnEffect(int type, int effectX, int effectY, int param1, int param2, int param3) {
        Unit.spawnEffect(type, effectX, effectY, param1, param2, param3);
    }

    public boolean hasFlag(int flag) {
        return unit.hasFlag(flag);
    }

    static void setGlobalMode(int globalMode) {
        Unit.setGlobalMode(globalMode);
    }

    public static void emitParticleFrom(UnitController controller, int kind, byte layer, int amount) {
        Unit.emitParticle(controller.unit, kind, layer, amount);
    }

    public static void emitParticle(Unit source, int kind, byte layer, int amount) {
        Unit.emitParticle(source, kind, layer, amount);
    }

    void draw(RenderContext context, int drawX, int drawY) {
        unit.draw(context, drawX, drawY);
    }

    public static int getCategoryOf(UnitController controller) {
        return Unit.getCategory(controller.unit);
    }

    public static int getCategory(Unit other) {
        return Unit.getCategory(other);
    }

    public static void removeUnitOf(UnitController controller) {
        Unit.removeUnit(controller.unit);
    }

    public static void killUnitOf(UnitController controller) {
        Unit.killUnit(controller.unit);
    }

    public static void killUnit(Unit other) {
        Unit.killUnit(other);
    }

    public static boolean canSee(Unit viewer, Unit other, boolean strict) {
        return Unit.canSee(viewer, other, strict);
    }

    public static boolean isVisible(Unit other, boolean strict) {
        return Unit.isVisible(other, strict);
    }

    public boolean isMoving() {
        return unit.isMoving();
    }

    static Unit findNearest(Unit origin, Unit exclude, boolean sameTeam, boolean visibleOnly) {
        return Unit.findNearest(origin, exclude, sameTeam, visibleOnly);
    }

    static Unit findNearestFrom(UnitController controller, Unit exclude, boolean sameTeam, boolean visibleOnly) {
        return Unit.findNearest(controller.unit, exclude, sameTeam, visibleOnly);
    }

    void snapToGrid() {
        unit.snapToGrid();
    }

    public int getTileX() {
        return unit.getTileX();
    }

    public int getTileY() {
        return unit.getTileY();
    }

    public void updatePath() {
        unit.updatePath();
    }

    public boolean isInsideRect(int left, int top, int right, int bottom) {
        return unit.isInsideRect(left, top, right, bottom);
    }

    public void clearPath() {
        unit.clearPath();
    }

    /**
     * This clears combat, path and tile-tracking state for a respawn. The lastTile fields are set
     * to -1 so that the first tile the unit stands on counts as a change.
     */
    public void reset(int[] values) {
        counters[3] = 0;
        attributes[15] = 0;
        attributes[3] = 0;
        attributes[0] = 0;
        assignedTarget = null;
        spawned = true;
        attacking = false;
        dodging = false;
        pathIndex = -1;
        waitTime = 0;
        escortUnit = null;
        hitCount = 0;
        retreating = false;
        pathIndex = -1;
        lastDirection = -1;
        stateTime = 0;
        comboCount = 0;
        targetSlot = -1;
        damageTaken = 0;
        stunTime = 0;
        attacker = null;
        pathReady = false;
        pathBlocked = false;
        pathLength = 0;
        lastTileY = -1;
        lastTileX = -1;
        // A unit with zero hit points still gets every field above cleared, but it keeps its
        // current mode instead of switching to 0.
        if (unit.hitPoints == 0) {
            return;
        }
        mode = 0;
    }

    /**
     * speedTimer restarts and the velocity is recomputed at once, so the new speed applies from
     * the next move().
     */
    public void setSpeed(int speed) {
        unit.speed = speed;
        speedTimer = 0;
        updateVelocity();
    }

    /**
     * The speed is divided by World.speedScale before the multiply, and integer division truncates
     * it. Any speed below speedScale therefore yields zero velocity.
     */
    void updateVelocity() {
        // Both low flag bits must be set for the direction to index the vector table directly. The
        // player in free-move mode always takes the other branch.
        if ((unit.flags & 3) == 3 && (unit != World.player || !World.playerFreeMove)) {
            unit.velocityX = World.directionVectors[unit.direction * 2] * (unit.speed / World.speedScale);
            unit.velocityY = World.directionVectors[unit.direction * 2 + 1] * (unit.speed / World.speedScale);
        } else {
            // Directions 4 and up index their own vector pair.
            if (unit.direction >= 4) {
                unit.velocityX = World.directionVectors[unit.direction * 2] * (unit.speed / World.speedScale);
                unit.velocityY = World.directionVectors[unit.direction * 2 + 1] * (unit.speed / World.speedScale);
            } else {
                // Directions 0–3 are spread out by four, so direction 2 reads the pair at indexes
                // 16 and 17.
                unit.velocityX = World.directionVectors[unit.direction * 4 * 2] * (unit.speed / World.speedScale);
                unit.velocityY = World.directionVectors[unit.direction * 4 * 2 + 1] * (unit.speed / World.speedScale);
            }
            if (hasActionEntry(unit.action, attributes[10])) {
                // these actions steer towards the aim point instead of the facing
                short action = World.actionTable[unit.action][attributes[10]];
                // For any other action the facing-based velocity set above is kept unchanged.
                if (action != 806 && action != 804 && action != 807 && action != 819 && action != 805) {
                    return;
                }
                int aimDirection = directionFor(aimX, aimY);
                unit.velocityX = World.directionVectors[aimDirection * 2] * (unit.speed / World.speedScale);
                unit.velocityY = World.directionVectors[aimDirection * 2 + 1] * (unit.speed / World.speedScale);
            }
        }
    }

    public void move() {
        int velocityX = this.unit.velocityX;
        int velocityY = this.unit.velocityY;
        // scale the fixed-point velocity by the frame time, rounding to nearest
        int dx = (velocityX * Engine.frameTime + (1 << 8 - 1) >> 8) * 2;
        // `1 << 8 - 1` is `1 << 7` = 128, which is half of 256. Addition binds tighter than the
        // shift, so the sum is rounded before the division. For example, a velocity of 512 over 30
        // ms gives (15360 + 128) >> 8 = 60, doubled to 120.
        int dy = (velocityY * Engine.frameTime + (1 << 8 - 1) >> 8) * 2;
        // Push is a one-frame impulse. It is added on top of the velocity and then cleared, so it
        // must be set again each frame to keep acting.
        if (this.unit.pushX != 0 || this.unit.pushY != 0) {
            int pushDx = (this.unit.pushX * Engine.frameTime + (1 << 8 - 1) >> 8) * 2;
            int pushDy = (this.unit.pushY * Engine.frameTime + (1 << 8 - 1) >> 8) * 2;
            // When the scaled push rounds to zero or comes out larger than the push itself, the
            // raw push is used instead. A small push is therefore never lost, and a scaled push
            // never exceeds the raw value.
            if (pushDx == 0 || Math.abs(this.unit.pushX) - Math.abs(pushDx) < 0) {
                pushDx = this.unit.pushX;
            }
            if (pushDy == 0 || Math.abs(this.unit.pushY) - Math.abs(pushDy) < 0) {
                pushDy = this.unit.pushY;
            }
            dx += pushDx;
            dy += pushDy;
            this.unit.pushX = 0;
            this.unit.pushY = 0;
        }
        Unit.moveBy(this.unit, dx, dy);
        if (cameraTarget == this.unit && (this.unit.velocityX != 0 || this.unit.velocityY != 0)) {
            // Addition binds tighter than the shift, so the limit is (75 + topMargin) << 8 in
            // fixed point. restY is kept equal to posY so the clamp is not undone. This only
            // applies while the camera follows this unit, it is moving, and the mode is 11 or 13.
            if ((mode == 11 || mode == 13) && this.unit.posY < 75 + topMargin << 8) {
                this.unit.posY = 75 + topMargin << 8;
                this.unit.restY = this.unit.posY;
            }
            // The camera takes whole pixels, so the 8-bit fixed-point position is rounded to
            // nearest by adding 128 before the shift.
            World.scrollCamera(this.unit.posX + (1 << 8 - 1) >> 8, this.unit.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
    }

    void stop() {
        halt(true);
    }
}
