import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * Per-unit controller state wrapped around one Unit, held in `unit`. Most instance methods forward
 * straight to that Unit, so `unit` must be set before any of them is called. The static fields are
 * shared by every controller.
 */
class UnitController implements GridMetrics, Behavior, AiBehavior, Controllable {
    int moraleTimer;
    int actionTimer;
    final int levelCount;
    int morale;
    boolean spawned;
    int rank;
    int kills;
    final byte[] attributes;
    final short[] unitCounters;
    public Unit target;
    static boolean showDebug = false;
    public Unit assignedTarget;
    public Unit leaderUnit;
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
    public static int defaultBaseSpeed = 20;
    public static int maxHealth = 100;
    public static int maxPathCost = 512;
    public static int meleeRange = 40;
    public static int explosionRadius = 176;
    public static int attackRadius = 40;
    public static int farDistance = 1342177280;
    public static int maxPathLength = 400;
    public static int comboScore = 200;
    public static int farSightRange = 400;
    public static int hearingRange = 200;
    static int defaultTurnRate = 128;
    public static int boundLeft = FixedConstants.areaLeft;
    public static int boundTop = FixedConstants.areaTop;
    public static int boundRight = FixedConstants.areaRight;
    public static int boundBottom = FixedConstants.areaBottom;
    public int fleeTimer;
    public boolean unitFleeing;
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
    int unitMode;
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
    public int comboHits;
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
    int lastMoveDirection;
    static int statusTick;
    static boolean showHealthBars = false;
    static boolean showNames = false;
    static boolean showShadows = true;
    static int shadowAlpha;
    static SpriteAnimator shadowAnimation = new SpriteAnimator();
    static SpriteAnimator selectionAnimation = new SpriteAnimator();
    static final int column0 = GameEngine.columnX0;
    static final int column1 = GameEngine.columnX1;
    static final int column2 = GameEngine.columnX2;
    static final int column3 = GameEngine.columnX3;
    static final int halfColumn = GameEngine.columnX0 >> 1;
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
    int turnGoal;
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
    static final int gridCellWidth = GridMetrics.CELL_SIZE;
    static final int gridCellHeight = GridMetrics.CELL_SIZE;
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
    static final int speedCap = FixedConstants.maxSpeed;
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
    public static int screenShakeX;
    public static int screenShakeY;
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
        unitCounters = new short[4];
        groupId = -1;
        unitFleeing = false;
        unitMode = 3;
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
        lastMoveDirection = -1;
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
        capacity = 3;
        id = 3;
        maxSteps = 3;
        baseSpeedLevel = 3;
        instanceId = 3;
        stateBytes = new byte[23];
        speedTable = new short[4];
        stats = new short[4];
    }

    /**
     * The starting morale lies in the 300–1000 band. That means a new unit never begins at morale
     * level 0.
     */
    public void initMorale() {
        spawned = false;
        morale = GameEngine.random(300, 1000);
        updateMoraleLevel();
    }

    /**
     * Recovery is 50 * frameTime / 1000 in long arithmetic, truncated towards zero. Any frameTime
     * under 20 ms adds nothing. For example, 16 ms gives 800 / 1000 = 0, while 40 ms gives 2. Both
     * timers count down by the frame time and can go negative.
     */
    public void updateMorale() {
        // morale recovers by 50 points per second
        morale = (int) (morale + 50 * GameEngine.frameTime / 1000L);
        // This clamp to 0..1000 also absorbs any overshoot left by lowerMorale() and
        // raiseMorale(), since they do not clamp.
        morale = morale < 0 ? 0 : morale > 1000 ? 1000 : morale;
        moraleTimer -= GameEngine.frameTime;
        actionTimer -= GameEngine.frameTime;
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
        return Unit.directionTo(dx, dy);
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

    void draw(Graphics context, int drawX, int drawY) {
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
        unitCounters[3] = 0;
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
        lastMoveDirection = -1;
        stateTime = 0;
        comboHits = 0;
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
        if (unit.ammo == 0) {
            return;
        }
        unitMode = 0;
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
     * The speed is divided by GameEngine.speedScale before the multiply, and integer division truncates
     * it. Any speed below speedScale therefore yields zero velocity.
     */
    void updateVelocity() {
        // Both low flag bits must be set for the direction to index the vector table directly. The
        // player in free-move mode always takes the other branch.
        if ((unit.flags & 3) == 3 && (unit != GameEngine.player || !GameEngine.playerFreeMove)) {
            unit.velocityX = GameEngine.directionVectors[unit.direction * 2] * (unit.speed / GameEngine.speedScale);
            unit.velocityY = GameEngine.directionVectors[unit.direction * 2 + 1] * (unit.speed / GameEngine.speedScale);
        } else {
            // Directions 4 and up index their own vector pair.
            if (unit.direction >= 4) {
                unit.velocityX = GameEngine.directionVectors[unit.direction * 2] * (unit.speed / GameEngine.speedScale);
                unit.velocityY = GameEngine.directionVectors[unit.direction * 2 + 1] * (unit.speed / GameEngine.speedScale);
            } else {
                // Directions 0–3 are spread out by four, so direction 2 reads the pair at indexes
                // 16 and 17.
                unit.velocityX = GameEngine.directionVectors[unit.direction * 4 * 2] * (unit.speed / GameEngine.speedScale);
                unit.velocityY = GameEngine.directionVectors[unit.direction * 4 * 2 + 1] * (unit.speed / GameEngine.speedScale);
            }
            if (hasActionEntry(unit.targetIndex, attributes[10])) {
                // these actions steer towards the aim point instead of the facing
                short action = GameEngine.actionTable[unit.targetIndex][attributes[10]];
                // For any other action the facing-based velocity set above is kept unchanged.
                if (action != 806 && action != 804 && action != 807 && action != 819 && action != 805) {
                    return;
                }
                int aimDirection = directionFor(aimX, aimY);
                unit.velocityX = GameEngine.directionVectors[aimDirection * 2] * (unit.speed / GameEngine.speedScale);
                unit.velocityY = GameEngine.directionVectors[aimDirection * 2 + 1] * (unit.speed / GameEngine.speedScale);
            }
        }
    }

    public void move() {
        int velocityX = this.unit.velocityX;
        int velocityY = this.unit.velocityY;
        // scale the fixed-point velocity by the frame time, rounding to nearest
        int dx = (velocityX * GameEngine.frameTime + (1 << 8 - 1) >> 8) * 2;
        // `1 << 8 - 1` is `1 << 7` = 128, which is half of 256. Addition binds tighter than the
        // shift, so the sum is rounded before the division. For example, a velocity of 512 over 30
        // ms gives (15360 + 128) >> 8 = 60, doubled to 120.
        int dy = (velocityY * GameEngine.frameTime + (1 << 8 - 1) >> 8) * 2;
        // Push is a one-frame impulse. It is added on top of the velocity and then cleared, so it
        // must be set again each frame to keep acting.
        if (this.unit.pushX != 0 || this.unit.pushY != 0) {
            int pushDx = (this.unit.pushX * GameEngine.frameTime + (1 << 8 - 1) >> 8) * 2;
            int pushDy = (this.unit.pushY * GameEngine.frameTime + (1 << 8 - 1) >> 8) * 2;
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
            if ((unitMode == 11 || unitMode == 13) && this.unit.posY < 75 + topMargin << 8) {
                this.unit.posY = 75 + topMargin << 8;
                this.unit.restY = this.unit.posY;
            }
            // The camera takes whole pixels, so the 8-bit fixed-point position is rounded to
            // nearest by adding 128 before the shift.
            GameEngine.followCamera(this.unit.posX + (1 << 8 - 1) >> 8, this.unit.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
    }

    void stop() {
        halt(true);
    }


    final int capacity;

    int delay;

    final byte[] stateBytes;

    final short[] speedTable;

    public Unit target2;

    public Unit hitSource;

    public int justHit;

    public boolean autoRun;

    public int targetX;

    public int targetY;

    public short cellState;

    public int timer;

    public int ammo;

    public int shield;

    public Unit owner;

    public int maxStepCount;

    public static int FRAME_DELAY = 20;

    public boolean attacking2;

    static boolean attackingAny;

    static int clickX;

    static int clickY;

    Unit[] pathNodes;

    /**
     * Slots are filled in the order 0, 2, 1, 3, so indices 0 and 2 are taken before 1 and 3.
     */
    static final byte directionOrder[];

    static int[] tempValues = new int[3];

    static Unit leader = null;

    public static short[][] statTable = new short[15][7];

    int action;

    static byte selectedSlot = -1;

    public boolean specialModeB;

    public boolean specialModeC;

    public byte facing2;

    public int baseDx;

    public int baseDy;

    int idleTicks;

    static int roleCount;

    static SpriteAnimator[] animators = new SpriteAnimator[32];

    boolean frozen;

    int groupNumber;

    static int interactState;

    Unit chaseTarget;

    static int idleCounter2;

    public static int currentMode;

    public int animDir;

    public int behavior;

    public Unit interactTarget;


    public void update(final boolean b) {
        resetPlayerState();
        this.owner.updateBounds();
        moveEntity();
        resetPlayerState();
        this.owner.updateBounds();
        clearModel(this);

        // While the leader's action is 13, the player's update stops after movement and model
        // reset.
        if (leader != null && leader.behavior.action == 13 && this.owner == GameEngine.player) {
            return;
        }

        if (!this.frozen && this.owner == leader) {
            // The four corner points come from attrA pairs, shifted into 8.8 units. The first
            // blocked corner shows the warning and stops the loop. The warning is cleared only
            // once the fourth corner is also free.
            for (int sIndex = 0; sIndex < 4; ++sIndex) {
                if (this.isBlockedAt(this.owner.attrA[sIndex * 2] << 8, this.owner.attrA[sIndex * 2 + 1] << 8)) {
                    GameEngine.warningShown = true;
                    GameEngine.warningText = GameEngine.getString(5761);
                    GameEngine.showMessage(GameEngine.renderers[2], GameEngine.renderers[2].computeLineBreaks(GameEngine.warningText, 480, 106, false), -1);
                    GameEngine.messageStart = GameEngine.frameTime;
                    GameEngine.messageDuration = 2500;
                    break;
                } else if (sIndex == 3 && GameEngine.warningShown) {
                    GameEngine.warningShown = false;
                    GameEngine.warningText = "";
                }
            }
        }
        // Another unit of kind 2 or 3 closer than one step length stops the player and marks
        // itself as blocked.
        if ((this.owner != GameEngine.player) && ((this.owner.kind == 2) || (this.owner.kind == 3)) && (distance(this.owner.posX - GameEngine.player.posX, this.owner.posY - GameEngine.player.posY)) < GameEngine.stepLength)
            {
                setPlayerSpeed(0);
                this.owner.blockedByObstacle = true;
            }

        if (this.owner.kind == 2 || this.owner.kind == 3 || this.owner.kind == 4) {
            if (leader != null && leader.behavior.action == 13) {
                return;
            }

            Unit.tryMove(this.owner, true);

            if ((this.owner.kind == 2 || this.owner.kind == 3) && (leader != null && this.owner != leader && this.owner != GameEngine.player)) {
                if (canMoveBetween(leader, this.owner, true)) {
                    Unit.resolveCollision2(leader, this.owner);
                }

                // Drain starts at 30% of maxHp, so maxHp 200 gives 60 or less. It runs only when
                // the clock reading is a multiple of 9 ms, so the rate depends on timing rather
                // than on the call count.
                if (this.owner.ammo <= 30 * this.owner.maxHp / 100 && System.currentTimeMillis() % 9L == 0L) {
                    this.owner.ammo -= 3;

                    // When ammo runs out it is held at 0, and sprite and state slots 12 and 7 are
                    // set to -1 so they are not freed twice.
                    if (this.owner.ammo <= 0) {

                        this.owner.ammo = 0;
                        freeSprite(this.stateBytes[12]);
                        this.stateBytes[12] = -1;
                        this.stateBytes[7] = -1;
                        this.handleState(7, (Unit) null);
                        this.owner.targetX = (this.owner.targetY = 0);
                        this.delay = 0;
                        this.owner.speed = 0;
                    }
                }
            }
        }

        // Units not under direct control, and any unit that is neither player nor leader, are
        // pushed apart from neighbours.
        if (!GameEngine.hasControl(this) || (this.owner != GameEngine.player && this.owner != leader)) {
            Unit.separateFromNeighbours(this.owner);
        }

        if (this.owner.kind == 4 && leader != null && leader.behavior.action != 13 && canMoveBetween(leader, this.owner, false)) {
            Unit.resolveCollision(leader, this.owner);
        }

        if (!this.frozen && this.owner == leader) {
            for (int sIndex = 0; sIndex < 4; ++sIndex) {
                if (this.isBlockedAt(this.owner.attrA[sIndex * 2] << 8, this.owner.attrA[sIndex * 2 + 1] << 8)) {
                    GameEngine.warningShown = true;
                    GameEngine.warningText = GameEngine.getString(5761);
                    GameEngine.showMessage(GameEngine.renderers[2], GameEngine.renderers[2].computeLineBreaks(GameEngine.warningText, 480, 106, false), -1);
                    GameEngine.messageStart = GameEngine.frameTime;
                    GameEngine.messageDuration = 2500;
                    break;
                } else if (sIndex == 3 && GameEngine.warningShown) {
                    GameEngine.warningShown = false;
                    GameEngine.warningText = "";
                }
            }
        }

        if (!this.frozen && (!this.isSpecialB() || this.owner != GameEngine.player) && (!this.isSpecialC() || this.owner != GameEngine.player)) {
            // The positions are captured before any rollback so that each retry can restore one
            // axis at a time.
            final int nPosX = this.owner.posX;
            final int nPosY = this.owner.posY;
            // Bit 0x200000 is cleared here and set again only on the paths below that leave the
            // owner blocked, so it reflects this update alone.
            this.owner.flags &= 0xFFDFFFFF;

            // A player with a reachable chase target stops here and records it as the blocker.
            if (this.owner == GameEngine.player && this.chaseTarget != null && canMoveBetween(this.owner, this.chaseTarget, false)) {
                this.owner.flags |= 0x200000;
                this.owner.blocker = this.chaseTarget;
                return;
            }

            if (this.owner.kind == 4 && (this.owner.flags & 0x800) == 0x800 && this.target != null && canMoveBetween(this.owner, this.target, false)) {
                isOnGround(this.owner, true);
                this.owner.flags |= 0x200000;
                this.owner.blocker = this.target;
                return;
            }

            if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                    || isOnGround(this.owner, true) || isPlayerReady()) {
                if (b && this.owner.kind != 2 && this.owner.kind != 3) {
                    /* keep only the vertical move */
                    this.owner.posX = this.owner.prevX;
                    this.owner.posY = nPosY;
                    restartModel(this);
                    clearModel(this);
                    if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                            || isOnGround(this.owner, true) || isPlayerReady()) {
                        /* keep only the horizontal move */
                        this.owner.posX = nPosX;
                        this.owner.posY = this.owner.prevY;
                        restartModel(this);
                        clearModel(this);
                        if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                                || isOnGround(this.owner, true) || isPlayerReady()) {
                            this.owner.posX = this.owner.prevX;
                            this.owner.layer = this.owner.lastLayer;
                            this.owner.flags |= 0x200000;
                        }
                    }
                } else {
                    // Full rollback happens on a layer jump of more than one, or on a tile of type
                    // 64 while action is below 11.
                    if (this.owner.kind == 4 && this.owner.layer - this.owner.lastLayer < -1 || this.owner.layer - this.owner.lastLayer > 1
                            || ((GameEngine.getTileFlags(GameEngine.getCell(0, this.owner.posX + (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8)) & 0xE0)
                            == 64 ? 1 : 0) != 0 && this.action < 11) {
                        this.owner.posX = this.owner.prevX;
                        this.owner.posY = this.owner.prevY;
                        this.owner.layer = this.owner.lastLayer;
                    }
                    this.owner.flags |= 0x200000;
                    UnitController.idleCounter2 = 0;
                }
            }
        }

        // An interaction target takes over the update. Otherwise behaviour 3 tries to start one.
        if (this.interactTarget != null)
            this.interactTarget.behavior.handleState(this.owner);
        else if (this.behavior == 3)
            tryInteract();
    }


    public void turn(final int direction, final boolean b, final int n) {
        if (!b && this.owner.speed == 0) {
            return;
        }

        this.owner.direction += direction;

        // The low two bits of n choose 4, 8 or 16 directions. With 0, direction is changed but
        // neither wrapped nor turned into an angle.
        switch (n & 0x3) {
            default:
                break;
            case 1:
                this.owner.direction &= 3;
                // Shift binds looser than minus, so this is (256 - direction*64) << 8. For
                // example, direction 2 in the 8-way case gives (256 - 64) << 8 = 49152.
                this.owner.angle = 256 - this.owner.direction * 64 << 8;
                break;
            case 2:
                this.owner.direction &= 7;
                this.owner.angle = 256 - this.owner.direction * 32 << 8;
                break;
            case 3:
                this.owner.direction &= 0xF;
                this.owner.angle = 256 - this.owner.direction * 16 << 8;
                break;
        }

        this.setGoalOffset();

        // The cooldown tick is skipped in 4-way mode.
        if ((n & 0x3) != 0x1) {
            tickPlayerCooldown();
        }
    }


    public void turnRight(final boolean b, final int n) {
        turn(1, b, n);
    }


    public void turnLeft(final boolean b, final int n) {
        turn(-1, b, n);
    }


    public void updateDirection() {
        final int n = this.baseDx - this.owner.posX;
        final int n2 = this.baseDy - this.owner.posY;
        final int n3 = 1 << 8 - 1;
        final int n4 = this.speedTable[1];

        // The expression is the per-step speed rounded out of 8.8 fixed point, times 10; the
        // *24/24 leaves it unchanged. For example, with speedTable[1] = 512 and timeStep = 64,
        // (32768 + 128) >> 8 = 128, so the threshold is 1280.
        final int n6 = (n4 * GameCanvas.frameTime + n3 >> 8) * 24 / 24 * 10;

        // When the vertical offset is within the threshold, the facing snaps to 0 or 8 by the sign
        // of the horizontal offset.
        if (n2 <= n6) {
            if (n > 0) {
                this.stateBytes[9] = 0;
            } else {
                this.stateBytes[9] = 8;
            }
        } else if (n <= n6) {
            if (n2 > 0) {
                this.stateBytes[9] = 12;
            } else {
                this.stateBytes[9] = 4;
            }
        } else {
            int octant = 0;

            // n2 > n6 here, so when n6 is not negative the divisor is positive and never zero.
            final int abs = Math.abs((n << 8) / n2);
            int aiDir = 0;
            if (abs < GameCanvas.slopeLow) {
                octant = 3;
            } else if (abs < GameCanvas.slopeHigh) {
                octant = 2;
            } else if (abs < GameCanvas.slopeHigh * 3 / 2) {
                octant = 1;
            }

            if (n > 0) {
                if (n2 > 0) {
                    octant = 16 - octant;
                }
            } else if (n2 > 0) {
                octant = 8 + octant;
            } else {
                octant = 8 - octant;
            }
            // Octant 16 wraps to 0.
            this.stateBytes[9] = (byte)(octant & 0xF);
            this.stateBytes[0] = (octant - this.owner.direction > 0) ? (byte)1 : ((octant - this.owner.direction != 0) ? ((byte)(-1)) : ((byte)0));
            // When going round through the 0/16 wrap is shorter, the turn sign is flipped. For
            // example, with octant 1 and direction 15 the first guess is -1, but |-14| > |2|, so
            // the unit turns +1.
            if (Math.abs(octant - this.owner.direction) > Math.abs(octant + 16 - this.owner.direction)) {
                final byte[] array = this.stateBytes;
                final int n7 = 0;
                array[n7] = (byte)(-array[n7]);
            }
        }
    }


    public void syncTarget() {
        if (this.target == null) {
            return;
        }
        this.baseDx = this.target.getPosX();
        this.baseDy = this.target.getPosY();
    }


    public void applyDamage(final int n) {
        if (this.owner.speed <= 0) {
            return;
        }

        // Speed loss is capped at 700 per call, and speed is clamped at 0.
        this.owner.speed -= (n > 700) ? 700 : n;

        if (this.owner.speed <= 0) {
            this.owner.speed = 0;

            if (this.owner.kind == 3 || this.owner.kind == 2) {
                tickPlayerCooldown();
            } else if ((GameCanvas.frameCount & 1) == 0x0) {
                applyEffect(this, 0, this.owner.direction, -1);
            } else {
                applyEffect(this, 0, this.owner.direction, -1);
            }
        }

        if (!this.owner.isDying && this.owner.kind != 4) {
            this.setGoalOffset();
        }
    }


    public void regenerate(final int flags) {
        if ((this.owner.flags & 0x18) != 0x0) {
            return;
        }
        final int speed = this.owner.speed;

        if (stateBytes[3] == 3) {
            speedTable[1] = (short) GameEngine.maxSpeed;
        }

        if (this.owner.kind == 1) {
            // A kind-1 unit stays exactly at speedThreshold until idleTicks reaches 1200.
            if (this.owner.speed == GameEngine.speedThreshold && this.idleTicks < 1200) {
                return;
            }

            // Each gain is capped at speedTable[0], and the result is capped at speedTable[1].
            this.owner.speed += (flags > this.speedTable[0]) ? this.speedTable[0] : flags;

            // Crossing the threshold snaps speed to it and restarts the idle count.
            if (speed < GameEngine.speedThreshold && this.owner.speed >= GameEngine.speedThreshold) {
                this.owner.speed = GameEngine.speedThreshold;
                this.idleTicks = 0;
            } else if (this.owner.speed > this.speedTable[1]) {
                this.owner.speed = this.speedTable[1];
            }
        } else {
            this.owner.speed += (flags > this.speedTable[0]) ? this.speedTable[0] : flags;
            if (this.owner.speed > this.speedTable[1]) {
                this.owner.speed = this.speedTable[1];
            }
        }

        // When speed is unchanged, no effect or goal update happens.
        if (this.owner.speed == speed) {
            return;
        }

        if ((this.owner.flags & 0x18) != 0) {
            this.owner.flags &= 0xFFFFFFE7;
            if (this.owner.kind == 4 || this.owner.kind == 1) {
                applyEffect(this, 0, this.owner.direction, this.animDir);
            } else {
                tickPlayerCooldown();
            }
        } else if (speed == 0 && this.owner.speed > 0) {
            if (this.owner.kind == 4 || this.owner.kind == 1) {
                applyEffect(this, 39, this.owner.direction, -1);
            } else {
                tickPlayerCooldown();
            }
        }

        if (!this.owner.isDying && this.owner.kind != 4) {
            this.setGoalOffset();
        }
    }


    public void setFacing(final int n) {
        if (this.owner.direction == n) {
            return;
        }

        this.owner.direction = (byte) n;
        // This always uses the 16-direction angle formula, whatever mode turn last used.
        this.owner.angle = 256 - this.owner.direction * 16 << 8;

        if (this.owner.speed > 0) {
            this.setGoalOffset();
        }
        tickPlayerCooldown();
    }


    public boolean isPastBoundary(final int n, final int n2) {
        // Masking with ~3 groups the 16 directions into quadrants 0, 4, 8 and 12. Only the axis of
        // that quadrant is compared: +X, -Y, -X or +Y.
        switch (this.owner.direction & 0xFFFFFFFC) {
            case 0:
                if (this.owner.posX > n) {
                    return true;
                }
                break;
            case 4:
                if (this.owner.posY < n2) {
                    return true;
                }
                break;
            case 8:
                if (this.owner.posX < n) {
                    return true;
                }
                break;
            case 12:
                if (this.owner.posY > n2) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }


    public void reset2(final int[] array) {
        attackingAny = false;
        clickY = -1;
        clickX = -1;
        roleCount = 0;

        GameEngine.actionPending = false;
        GameEngine.viewDirty = true;
        owner.maxHp = getSpeedCap();
        placeSprite(GameEngine.renderers[this.owner.spriteIndex], this.owner.posX, this.owner.posY);
        resetView();

        this.autoRun = false;
        // The shift to 8.8 fixed point must come after placeSprite, which still gets the unshifted
        // values. Each call shifts again, so calling reset twice multiplies the position by 256
        // twice.
        this.owner.posX = this.owner.posX << 8;
        this.owner.posY = this.owner.posY << 8;

        this.owner.frameCount = 1;
        this.attacking2 = false;
        currentMode = 0;
        this.setMode(0);
        stateBytes[0] = 0;

        GameEngine.layoutDirty = true;
        this.owner.baseFrame = 0;
        this.owner.targetIndex = -1;

        this.speedTable[1] = (short) GameEngine.maxSpeed;
        this.owner.hitLeft = 0;
        this.owner.cooldown2 = 0;
        this.owner.attrB = 0;
        this.owner.attrC = 0;
        this.pathNodes = new Unit[4];
    }


    public void clearSlots() {
        for (byte b = 0; b < 4; ++b) {
            this.pathNodes[b] = null;
        }
    }


    /**
     * A unit already held is cleared from its slot, and the first other empty slot in
     * directionOrder receives it. It stays unassigned only when no other slot is free.
     */
    public void toggleSlot(final Unit unit) {
        boolean found = false;

        for (byte b = 0; b < 4; ++b) {
            if (this.pathNodes[UnitController.directionOrder[b]] == unit) {
                this.pathNodes[UnitController.directionOrder[b]] = null;
            } else if (this.pathNodes[UnitController.directionOrder[b]] == null && !found) {
                this.pathNodes[UnitController.directionOrder[b]] = unit;
                unit.behavior.facing2 = UnitController.directionOrder[b];
                found = true;
            }
        }

        if (found) {
            unit.behavior.updateSlotPosition();
        }
    }


    public void assignSlot(final Unit unit) {
        // facing2 == -1 marks an unassigned unit. Nothing is assigned when all four slots are
        // held.
        if (unit.behavior.facing2 != -1) {
            return;
        }

        for (byte b = 0; b < 4; ++b) {
            if (this.pathNodes[UnitController.directionOrder[b]] == null) {
                this.pathNodes[UnitController.directionOrder[b]] = unit;
                unit.behavior.facing2 = UnitController.directionOrder[b];
                return;
            }
        }
    }


    public int countSlots() {
        int magnetCount = 0;

        // This is the only slot method that accepts a null pathNodes, which exists only after
        // reset.
        if (this.pathNodes == null) {
            return magnetCount;
        }

        for (int i = 0; i < 4; ++i) {
            if (this.pathNodes[i] != null) {
                ++magnetCount;
            }
        }

        return magnetCount;
    }


    public boolean releaseSlot(final Unit unit) {
        for (byte b = 0; b < 4; ++b) {
            // Only the first match is cleared, and the unit's facing2 is left as it was.
            if (this.pathNodes[b] == unit) {
                this.pathNodes[b] = null;
                return true;
            }
        }

        return false;
    }


    public boolean canReachTarget(final Unit unit) {
        if (this.frozen) {
            return false;
        }

        final KeyCodes animInfo = this.owner.sprite.sequence;
        if (animInfo == null) {
            return false;
        }

        final short n = animInfo.animOffsets[this.owner.sprite.sequenceIndex];
        final int n2 = animInfo.getModuleFlags(this.owner.sprite.sequenceIndex, 0) & 0xFF;
        final int spriteIndex = this.owner.spriteIndex;
        final int n3 = n2;
        final KeyCodes seq = animInfo;

        GameEngine.markerCount = seq.countMarkers(n3, -1);
        int[] array = (GameEngine.markerCount <= 0) ? null : seq.getMarkerCoords(n3, GameEngine.markerBuffer, 0, -1);
        final int bo = GameEngine.markerCount;

        // At least six markers are needed because markers 2 to 5 (array indices 4 to 11) are read
        // below.
        if (bo < 6) {
            return false;
        }

        for (int i = 0; i < bo; ++i) {
            // Marker offsets are scaled by 10/9 with integer division. For example, 18 becomes 20.
            array[i * 2 + 0] = array[i * 2 + 0] * 10 / 9;
            array[i * 2 + 1] = array[i * 2 + 1] * 10 / 9;
        }

        // Frame flag bit 0 mirrors the markers on X and bit 1 mirrors them on Y.
        if ((animInfo.aFrameFlags[n] & 0x1) == 0x1) {
            for (int i = 0; i < bo; ++i) {
                array[i * 2 + 0] = -array[i * 2 + 0];
            }
        }

        if ((animInfo.aFrameFlags[n] & 0x2) == 0x2) {
            for (int i = 0; i < bo; ++i) {
                array[i * 2 + 1] = -array[i * 2 + 1];
            }
        }

        /* each marker point must lie higher than the unit, on a tile of type 32 or 224 */
        final int cellFlags = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[4],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[5]));
        // The mask keeps every bit except the type bits 0xE0. This height must be more than one
        // above the target's layer.
        final int n6 = (cellFlags & 0xFFFFFF1F);
        if (n6 <= unit.layer + 1) {
            return false;
        }
        final int n7 = (cellFlags & 0xE0);
        if ((n7 != 224) && (n7 != 32)) {
            return false;
        }
        final int cellFlags2 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[6],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[7]));
        final int n11 = (cellFlags2 & 0xFFFFFF1F);
        if (n11 <= unit.layer + 1) {
            return false;
        }
        final int n12 = (cellFlags2 & 0xE0);
        if ((n12 != 224) && (n12 != 32)) {
            return false;
        }
        final int cellFlags3 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[8],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[9]));
        final int n14 = (cellFlags3 & 0xFFFFFF1F);
        if (n14 <= unit.layer + 1) {
            return false;
        }
        final int n15 = (cellFlags3 & 0xE0);
        if ((n15 != 224) && (n15 != 32)) {
            return false;
        }
        final int cellFlags4 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) + array[10],
                (this.owner.posY + (1 << 8 - 1) >> 8) + array[11]));
        final int n17 = (cellFlags4 & 0xFFFFFF1F);
        if (n17 <= unit.layer + 1) {
            return false;
        }
        final int n18 = (cellFlags4 & 0xE0);
        if ((n18 != 224) && (n18 != 32)) {
            return false;
        }

        /* cells are on a mixed height: check the halfway points as well */
        if (n6 != n11 || n6 != n14 || n6 != n17) {
            final int halfFlags = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[4] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[5] >> 1)));
            if ((halfFlags & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n19 = (halfFlags & 0xE0);
            if ((n19 != 224) && (n19 != 32)) {
                return false;
            }
            final int halfFlags2 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[6] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[7] >> 1)));
            if ((halfFlags2 & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n20 = (halfFlags2 & 0xE0);
            if ((n20 != 224) && (n20 != 32)) {
                return false;
            }
            final int halfFlags3 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[8] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[9] >> 1)));
            if ((halfFlags3 & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n21 = (halfFlags3 & 0xE0);
            if ((n21 != 224) && (n21 != 32)) {
                return false;
            }
            final int halfFlags4 = GameEngine.getTileFlags(GameEngine.getCell(0, (this.owner.posX + (1 << 8 - 1) >> 8) +
                    (array[10] >> 1), (this.owner.posY + (1 << 8 - 1) >> 8) + (array[11] >> 1)));
            if ((halfFlags4 & 0xFFFFFF1F) <= unit.layer + 1) {
                return false;
            }
            final int n22 = (halfFlags4 & 0xE0);
            if ((n22 != 224) && (n22 != 32)) {
                return false;
            }
        }

        /* the cell under the unit itself */
        final int centerFlags = GameEngine.getTileFlags(GameEngine.getCell(0, this.owner.posX +
                (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8));
        if ((centerFlags & 0xFFFFFF1F) <= unit.layer + 1) {
            return false;
        }
        final int n23 = (centerFlags & 0xE0);
        if ((n23 != 224) && (n23 != 32)) {
            return false;
        }

        return true;
    }


    /* b selects a triangle pointing up, else it points down */
    public static void drawMarker(final int x, final int y, final int size, final int fillColor, final int lineColor, final boolean b) {
        // The 8.8 world position is rounded to pixels and then the view offset is subtracted.
        final int screenX = (x + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        // Adding frameCounter & 3 makes the marker bob by 0 to 3 pixels.
        final int screenY = (y + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) + (GameCanvas.frameCount & 0x3);

        if (b) {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.fillTriangle(GameCanvas.graphics, screenX - size, screenY, screenX + size,
                    screenY, screenX, screenY - size);
            GameCanvas.graphics.setColor(lineColor);
            Unit.drawTriangleOutline(screenX - size, screenY, screenX + size, screenY, screenX, screenY - size);
        } else {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.fillTriangle(GameCanvas.graphics, screenX - size, screenY, screenX + size, screenY,
                    screenX, screenY + size);
            GameCanvas.graphics.setColor(lineColor);
            Unit.drawTriangleOutline(screenX - size, screenY, screenX + size, screenY, screenX, screenY + size);
        }
    }


    int kind;

    int phase;

    final int id;

    boolean activeFlag;

    int step;

    static boolean debugCrosshair = false;

    public int velY;

    public int ownerSide;

    public int pushCount;

    public int dirX;

    public int slot;

    public int facingValue;

    public int order;

    public static int maxSpeed = 100;

    public static int attackRange3 = 40;

    public static int sightRange = 176;

    public static int BASE_VELOCITY_X = FixedConstants.timerEnd;

    public static int BASE_VELOCITY_Y = FixedConstants.speedSlow;

    public static int defaultHeight = FixedConstants.speedMedium;

    public int clickCount;

    public static Unit backupTarget = null;

    public static Unit lastTarget = null;

    static boolean pendingReset = false;

    public static int hoverIndex = -1;

    Unit[] nearbyUnits;

    public static boolean flashToggle = false;

    /**
     * These five arrays are tryMove's probe scratch: tile index, tile info, tile height, probe x
     * and probe y for three probe points. They are static, so every controller and every recursive
     * tryMove call shares them.
     */
    static int[] cooldowns = new int[3];

    static int[] counters = new int[3];

    static int[] recentKeys = new int[3];

    static int[] counters2 = new int[3];

    static int[] scratchFlags = new int[3];

    public static int frameCounter;

    public static int frameCount;

    public static short[][] tileMap = new short[15][7];

    public static short[][] speedTable2 = new short[15][7];

    public static short[] frameTable;

    int behaviorType;

    static boolean busy;

    static final int[] DIR_DELTAS = {
        0, 0, 0,  1,  1,  1,  0,  0,
        0, -1, -1, -1};

    public byte mode;

    int groundLayer;

    public int endX;

    public static boolean debugMode;

    public static boolean cheatEnabled;

    int jumpStartY;

    int accumulatedY;

    int jumpOffsetY;

    int jumpProgress;

    int blockedTicks;

    static SpriteAnimator scratchSprite = new SpriteAnimator();

    int waitTicks;

    static final int MAX_MOVES = GridMetrics.cellCount;

    static final int MAX_TRIES = GridMetrics.cellCount;

    static Board activeStage;

    public static int animStride;

    static int chargeProgress;

    Unit linkedUnit;

    public static int mode2;

    public int ambushTicks;

    public int glowY;

    public static short[] animTable;

    public static int[] cellCounts;


    public void draw() {
        this.owner.sprite.sequence.setPalette(0);
        this.owner.sprite.sequence.setMappingId(-1);
        if (GameEngine.hideUnits) {
            return;
        }
        if (mode2 == 6) {
            return;
        }
        // Tile type 64 under the unit hides it completely, and nothing below is drawn.
        if (GameEngine.tileHidingEnabled && GameEngine.visionMode != 10) {
            // the upper three bits of a tile's info hold its type
            if ((GameEngine.getTileInfo(GameEngine.tileIndex(0, this.owner.posX + (1 << 8 - 1) >> 8,
                    this.owner.posY + (1 << 8 - 1) >> 8)) & 0xe0) == 64) {
                return;
            }
            playAnimation(this, 17, this.owner.direction, -1);
        }
        SpriteAnimator sprite = this.owner.sprite;
        // These are screen coordinates: rounded world pixels minus the view's x offset and y
        // offset.
        int screenX = (this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int screenY = (this.owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
        sprite.x = screenX;
        sprite.y = screenY;
        this.owner.sprite.sequence.setPalette(0);
        if (GameEngine.tutorialActive && GameEngine.hintsEnabled && GameEngine.tutorialStep != 30
                && GameEngine.hintState == 12) {
            GameEngine.fonts[2].setPalette(1);
            GameEngine.drawText(GameEngine.fonts[2], GameEngine.getString(4433), this.owner.sprite.x,
                    this.owner.sprite.y - 85, 3);
        }
        if (GameEngine.selectedUnit == this.owner || GameEngine.activeSide != -1 && GameEngine.scriptStep == 382
                && (GameEngine.displayMode == 0 || GameEngine.displayMode == 1)) {
            GameEngine.effectSprites[16].paintModule(GameCanvas.graphics, 1, 3, this.owner.sprite.x,
                    this.owner.sprite.y, 0, 0, 0);
        }
        boolean airborne = Unit.isAirborne(this.owner);
        if (airborne && this.owner.layer != -1 && mode2 != 3) {
            this.owner.sprite.sequence.setPalette(this.owner.sprite.sequence.paletteCount - 1);
            // skip every other frame so the unit flickers
            if (!flashToggle) {
                flashToggle = true;
                return;
            }
        }
        // 0x400 is 1024, so this tests that the flag is set. Once delay passes 1000, the flag is
        // cleared and an alert is raised instead of animating.
        if ((this.owner.flags & 0x400) == 1024 && !this.owner.frozen) {
            if (delay > 1000) {
                this.owner.flags &= ~0x400;
                GameEngine.alertFlag = 1;
            } else {
                playAnimation(this, 17, this.owner.direction, 1);
            }
        }
        updateBeforeDraw();
        // The shadow is skipped in mode 2 or while airborne, unless the current action is 5.
        if (mode2 != 2 && !airborne || currentAction(this) == 5) {
            int offsetX = 0;
            // The offset is taken from row stateBytes[17] + 1 of animTable and mirrored toward the
            // target's side. With animStride 4, that is index 4 * 4 + 2 = 18.
            if (mode2 == 7 && stateBytes[17] == 3) {
                if (target.posX < this.owner.posX) {
                    offsetX = -animTable[(stateBytes[17] + 1) * animStride + 2];
                } else {
                    offsetX = animTable[(stateBytes[17] + 1) * animStride + 2];
                }
            }
            if (mode2 == 3) {
                int height;
                // Below half progress (128 << 8), the full layer difference is used. From there
                // on, it is scaled by jumpProgress / (256 << 8), which gives half the difference
                // at exactly 128 << 8.
                if (jumpProgress < 128 << 8) {
                    height = this.owner.layer - groundLayer;
                } else {
                    height = jumpProgress * (this.owner.layer - groundLayer) / (256 << 8);
                }
                int shadowSize;
                // A height of 6 or more gives the large shadow, 1 to 5 the medium one, and 0 or
                // less none.
                if (height >= 6) {
                    shadowSize = 2;
                } else if (height >= 1) {
                    shadowSize = 1;
                } else {
                    shadowSize = 0;
                }
                if (debugMode) {
                    drawJumpShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                            jumpStartY + jumpOffsetY - SpriteAnimator.getCellY(0), this, shadowSize);
                } else if (cheatEnabled) {
                    int groundHeight = GameEngine.getTileInfo(GameEngine.tileIndex(0,
                            this.owner.posX + (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8)) & ~0xe0;
                    // Ground is capped at the unit's layer so the height above ground is never
                    // negative. Each level, up to six, moves the shadow down 12 px: a 3-level gap
                    // gives 36 px.
                    if (groundHeight > this.owner.layer) {
                        groundHeight = this.owner.layer;
                    }
                    int heightAboveGround = this.owner.layer - groundHeight;
                    int clampedHeight = heightAboveGround > 6 ? 6 : heightAboveGround;
                    int shadowY = (this.owner.posY + (1 << 8 - 1) >> 8) + clampedHeight * 24 / 2;
                    int groundShadowSize;
                    if (clampedHeight >= 6) {
                        groundShadowSize = 2;
                    } else if (clampedHeight >= 1) {
                        groundShadowSize = 1;
                    } else {
                        groundShadowSize = 0;
                    }
                    drawJumpShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                            shadowY - SpriteAnimator.getCellY(0), this, groundShadowSize);
                } else {
                    drawJumpShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                            (this.owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0), this, shadowSize);
                }
            } else if (mode2 != 12 && mode2 != 13 && currentAction(this) != 192) {
                drawShadow((this.owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + offsetX,
                        (this.owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0), this);
            }
        }
        if (airborne && this.owner.layer != -1) {
            drawRing(this.owner.posX, this.owner.posY, 12, 16777215, 3937113, false);
        }
        this.owner.sprite.paint();
        // 50 << 8 is 50 in 8.8 units.
        if (mode2 == 11 && linkedUnit.kind == 3 && chargeProgress >= 50 << 8) {
            showSpeech(GameEngine.getString(4265));
        }
        if (currentAction(this) == 190 || currentAction(this) == 191) {
            KeyCodes effect = GameEngine.effectSprites[17];
            // The effect animation loops with the global tick, so getFrameCount(20) must not be
            // zero.
            int frame = GameCanvas.frameCount % effect.getAnimFrameCount(20);
            if (currentAction(this) == 190) {
                effect.paintModule(GameCanvas.graphics, 20, frame, this.owner.sprite.x, this.owner.sprite.y,
                        0, 0, 0);
            } else {
                effect.paintModule(GameCanvas.graphics, 20, frame, this.owner.sprite.x, this.owner.sprite.y,
                        1, 0, 0);
            }
        }
        this.owner.updateBounds();
        this.owner.updateAnimation();
        if (mode2 != 3 && mode2 != 12 && !airborne) {
            KeyCodes animation = this.owner.sprite.sequence;
            if (this.owner.sprite.sequenceIndex != -1) {
                int frameId = animation.getModuleFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex);
                this.owner.render(animation, frameId, this.owner.canStand());
                this.owner.render(animation, frameId,
                        animation.getFrameFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex));
            }
        }
        if (debugCrosshair) {
            GameCanvas.graphics.setColor(16711680);
            int rightX = this.owner.sprite.x + 2;
            int centerY = this.owner.sprite.y;
            int leftX = this.owner.sprite.x - 2;
            int centerY2 = this.owner.sprite.y;
            GameCanvas.drawLine(GameCanvas.graphics, rightX, centerY, leftX, centerY2);
            int centerX = this.owner.sprite.x;
            int bottomY = this.owner.sprite.y + 2;
            int centerX2 = this.owner.sprite.x;
            int topY = this.owner.sprite.y - 2;
            GameCanvas.drawLine(GameCanvas.graphics, centerX, bottomY, centerX2, topY);
        }
        drawOverlays();
        drawIndicators();
        drawAfterSprite();
        KeyCodes animation = this.owner.sprite.sequence;
        if (this.owner.sprite.sequenceIndex != -1) {
            animation.getModuleFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex);
        }
    }


    public static void interact(Unit attacker, Unit victim) {
        // The victim's mirror flag (0x800) is passed so the effect faces the same way.
        boolean mirrored = (victim.flags & 0x800) != 0;

        GameEngine.playSound(1, 21, false);
        GameEngine.spawnEffect(victim.sprite.sequenceIndex, victim.behavior.speedTable[2], mirrored);
        GameEngine.recordStat(14, 1);

        // The kill position is read before removeFromList, while the victim's data is still
        // current.
        GameEngine.lastKillX = victim.posX + (1 << 8 - 1) >> 8;

        GameEngine.lastKillY = victim.posY + (1 << 8 - 1) >> 8;

        // A slot is held only when attackCooldown is above -1.
        if (victim.attackCooldown > -1) {
            GameEngine.releaseSlot(victim);
        }

        victim.removeFromList();

        // The tracked unit is cleared before the callback runs, so the callback sees it as gone.
        if (GameEngine.scriptStep == 348 && GameEngine.trackedUnit == victim) {
            GameEngine.trackedUnit = null;
            GameEngine.onTrackedUnitLost();
        }
    }


    public static void onTouch(Unit unit, Unit other) {
    }


    public static void onLeave(Unit unit, Unit other) {
    }


    public void tryMove(int dx, int dy) {
        // velY counts nested retries. Slides recurse while it is below 3 and turns while it is
        // below 2, so this guard ends the recursion and clears the counter for the next move.
        if (velY >= 3) {
            velY = 0;
            return;
        }
        // Positions are 8.8 fixed point, and `1 << 8 - 1` parses as `1 << 7`, so `(pos + 128) >>
        // 8` rounds to the nearest pixel. For example, 640 (2.5 px) becomes 3 and 639 becomes 2.
        int tile = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
        int tileInfo = GameEngine.getTileInfo(tile);
        int tileHeight = tileInfo & ~0xe0;
        int startX = owner.posX;
        int startY = owner.posY;
        // This keeps the tile info of the starting tile, before moving, for the ramp test further
        // down.
        clickCount = tileInfo;
        owner.canStand();
        int stepX;
        int stepY;
        if (dx != 0 && dy != 0) {
            // Each axis is scaled by a sine value and then by timeScale. Each product is rounded
            // back with +128 >> 8, and the long cast keeps the first product from overflowing int.
            stepX = (int) ((long) BASE_VELOCITY_X * GameCanvas.sin(32) + (1 << 8 - 1) >> 8) * GameCanvas.timeScale
                    + (1 << 8 - 1) >> 8;
            stepY = (int) ((long) BASE_VELOCITY_Y * GameCanvas.sin(GameCanvas.quarterTurn - 32) + (1 << 8 - 1) >> 8)
                    * GameCanvas.timeScale + (1 << 8 - 1) >> 8;
        } else {
            stepX = BASE_VELOCITY_X * GameCanvas.timeScale + (1 << 8 - 1) >> 8;
            stepY = BASE_VELOCITY_Y * GameCanvas.timeScale + (1 << 8 - 1) >> 8;
        }
        if (GameEngine.noClip) {
            stepX <<= 1;
            stepY <<= 1;
        }
        rememberPosition();
        owner.posX += dx * (velY > 0 ? stepX : stepX);
        owner.posY += dy * (velY > 0 ? stepY : stepY);
        resetPlayerState();
        // Positions are corrected by any overshoot past the map edges, then tick runs again so the
        // bounds used for probing match the clamped position.
        owner.tick();
        // keep the unit inside the map
        if (owner.histX[0] < 0) {
            owner.posX -= owner.histX[0];
        }
        if (owner.histX[1] < 0) {
            owner.posY -= owner.histX[1];
        }
        int maxX = SpriteAnimator.cellState[0][5] << 8;
        int maxY = SpriteAnimator.cellState[0][6] << 8;
        if (owner.histX[2] > maxX) {
            owner.posX -= owner.histX[2] - maxX;
        }
        if (owner.histX[3] > maxY) {
            owner.posY -= owner.histX[3] - maxY;
        }
        resetPlayerState();
        owner.tick();
        owner.updateBounds();
        // The look-ahead point is half the unit's size in the direction of travel. For example,
        // with histW[0] = 4096 (16 px) and dx = 1, it lies 2048 (8 px) ahead.
        int aheadX = owner.posX + (dx * owner.histW[0] >> 1);
        int aheadY = owner.posY + (dy * owner.histH[0] >> 1);
        // The pixel y must be at least 48, so the top 48 pixels of the map count as outside.
        boolean outOfMap = !(aheadX + (1 << 8 - 1) >> 8 >= 0 && (aheadY + (1 << 8 - 1) >> 8) - 48 >= 0
                && aheadX + (1 << 8 - 1) >> 8 < SpriteAnimator.cellState[0][5]
                && aheadY + (1 << 8 - 1) >> 8 < SpriteAnimator.cellState[0][6]);

        // three probe points along the leading edge
        if (dx != 0 && dy == 0) {
            int probeX = owner.posX + (dx * owner.histW[0] >> 1);
            counters2[0] = probeX;
            counters2[1] = probeX;
            counters2[2] = probeX;
            scratchFlags[0] = owner.posY;
            scratchFlags[1] = owner.histY[0];
            scratchFlags[2] = owner.histY[0] + owner.histH[0];
        } else if (dx == 0 && dy != 0) {
            int probeY = owner.posY + (dy * owner.histH[0] >> 1);
            scratchFlags[0] = probeY;
            scratchFlags[1] = probeY;
            scratchFlags[2] = probeY;
            counters2[0] = owner.posX;
            counters2[1] = owner.bounds2[0];
            counters2[2] = owner.bounds2[0] + owner.histW[0];
        } else {
            counters2[0] = owner.posX + (dx * owner.histW[0] >> 1);
            scratchFlags[0] = owner.posY + (dy * owner.histH[0] >> 1);
            counters2[1] = owner.posX;
            scratchFlags[1] = scratchFlags[0];
            counters2[2] = counters2[0];
            scratchFlags[2] = owner.posY;
        }

        cooldowns[0] = GameEngine.tileIndex(0, counters2[0] + (1 << 8 - 1) >> 8, scratchFlags[0] + (1 << 8 - 1) >> 8);
        cooldowns[1] = GameEngine.tileIndex(0, counters2[1] + (1 << 8 - 1) >> 8, scratchFlags[1] + (1 << 8 - 1) >> 8);
        cooldowns[2] = GameEngine.tileIndex(0, counters2[2] + (1 << 8 - 1) >> 8, scratchFlags[2] + (1 << 8 - 1) >> 8);

        counters[0] = GameEngine.getTileInfo(cooldowns[0]);
        counters[1] = GameEngine.getTileInfo(cooldowns[1]);
        counters[2] = GameEngine.getTileInfo(cooldowns[2]);
        recentKeys[0] = counters[0] & ~0xe0;
        recentKeys[1] = counters[1] & ~0xe0;
        recentKeys[2] = counters[2] & ~0xe0;

        if (isBlockedHere()) {
            GameEngine.blockedMessageShown = true;
            GameEngine.messageText = GameEngine.getString(5761);
            GameEngine.showMessage(GameEngine.fonts[2],
                    GameEngine.fonts[2].computeLineBreaks(GameEngine.messageText, 230, 106, false), -1);
            GameEngine.messageStartTime = GameEngine.currentTime;
            GameEngine.messageDuration = 2500;
        } else if (GameEngine.blockedMessageShown) {
            GameEngine.blockedMessageShown = false;
            GameEngine.messageText = "";
        }
        int hereInfo = GameEngine.getTileInfo(GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8,
                owner.posY + (1 << 8 - 1) >> 8));
        boolean blocked0;
        boolean blocked1;
        boolean blocked2;
        // Ramp rules apply. Below the ramp's height, a probe passes if it is a ramp and the
        // starting tile (clickCount) was not a ramp at this layer, or if its height equals the
        // layer. Off a ramp, a probe is blocked only if it is not a ramp and its height differs.
        if (GameEngine.isRamp(hereInfo)) {
            if (owner.layer < (hereInfo & ~0xe0)) {
                boolean onRampLevel = GameEngine.isRamp(clickCount) && (clickCount & ~0xe0) == owner.layer;
                blocked0 = !(GameEngine.isRamp(counters[0]) && !onRampLevel || owner.layer == recentKeys[0]);
                blocked1 = !(GameEngine.isRamp(counters[1]) && !onRampLevel || owner.layer == recentKeys[1]);
                blocked2 = !(GameEngine.isRamp(counters[2]) && !onRampLevel || owner.layer == recentKeys[2]);
            } else {
                blocked0 = recentKeys[0] != owner.layer;
                blocked1 = recentKeys[1] != owner.layer;
                blocked2 = recentKeys[2] != owner.layer;
            }
        } else {
            blocked0 = !GameEngine.isRamp(counters[0]) && owner.layer != recentKeys[0];
            blocked1 = !GameEngine.isRamp(counters[1]) && owner.layer != recentKeys[1];
            blocked2 = !GameEngine.isRamp(counters[2]) && owner.layer != recentKeys[2];
        }

        // noClip skips every terrain block. Tile type 128 or 192 under the unit, or type 64 at any
        // probe, always blocks.
        if (!GameEngine.noClip && (blocked0 || blocked1 || blocked2 || outOfMap || (hereInfo & 0xe0) == 128
                || (counters[0] & 0xe0) == 64 || (counters[1] & 0xe0) == 64 || (counters[2] & 0xe0) == 64
                || (hereInfo & 0xe0) == 192)) {
            // Only a hard block rejects the move: a probe more than one level up, probe 0 more
            // than one level down, out of map, or a forbidden tile type. A difference of one level
            // falls through and changes layer instead.
            if ((recentKeys[0] > owner.layer + 1 || recentKeys[1] > owner.layer + 1 || recentKeys[2] > owner.layer + 1
                    || recentKeys[0] < owner.layer - 1) && owner.layer != -1
                    || outOfMap || (hereInfo & 0xe0) == 128 || (counters[0] & 0xe0) == 64
                    || (counters[1] & 0xe0) == 64 || (counters[2] & 0xe0) == 64 || (hereInfo & 0xe0) == 192) {
                if (mode2 != 5 && GameEngine.activeSide > 0
                        && (GameEngine.scriptStep == 356 || GameEngine.scriptStep == 355) && !GameEngine.scriptLocked) {
                    this.target2 = selectTarget(owner, false, false);
                    ambushTicks = 0;
                    if (this.target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        backupTarget = selectTarget(owner, true, false);
                        glowY = 0;
                    }
                }
                if (touchesPlayer()) {
                    GameEngine.triggerEvent((byte) 5, (byte) 1);
                    return;
                }
                if (tryEnterPortal(tile, dx, dy)) {
                    return;
                }
                // Safe sliding is tried only for straight moves; a diagonal move, or a slide that
                // fails, resets blockedTicks to -1.
                if (Math.abs(dx) != Math.abs(dy) && tryMoveSafely(tile, dx, dy)) {
                    if (blockedTicks == -1) {
                        return;
                    }
                } else {
                    blockedTicks = -1;
                }
                if (mode2 == 19) {
                    endX = -1;
                    owner.posX = startX;
                    owner.posY = startY;
                    return;
                }
                // A path step is only taken on the first attempt (velY 0), not from a retry.
                if (tryPathStep(tile, dx, dy) && velY == 0) {
                    if (endX == -1) {
                        this.dirX = dx;
                        kills = dy;
                        setMode(2);
                    } else {
                        owner.posX = startX;
                        owner.posY = startY;
                    }
                    return;
                }
                // The rejected position is kept only to aim the slide; the unit itself goes back
                // to where it started.
                endX = -1;
                int movedX = owner.posX;
                int movedY = owner.posY;
                owner.posX = startX;
                owner.posY = startY;
                // slide along the obstacle towards a free probe point
                if (velY < 3 && blockedTicks == -1) {
                    velY++;
                    int slideIndex;
                    if (!blocked1) {
                        slideIndex = 1;
                    } else {
                        slideIndex = 2;
                    }
                    // The recursive call overwrites the shared static probe arrays, so the slide
                    // direction has to be read from counters2 and scratchFlags here, as arguments,
                    // before the call runs. Each axis becomes -1, 0 or 1, taken from the sign of
                    // the offset from the rejected position to the chosen probe.
                    tryMove(counters2[slideIndex] - movedX > 0 ? 1 : counters2[slideIndex] - movedX == 0 ? 0 : -1,
                            scratchFlags[slideIndex] - movedY > 0 ? 1 : scratchFlags[slideIndex] - movedY == 0 ? 0 : -1);
                }
                return;
            }
            // This is a one-level step up or down. The unit takes the height of the leading probe
            // point.
            owner.layer = recentKeys[0];
        }
        endX = -1;
        Unit current = Unit.activeHead;
        while (current != null) {
            // The next link is saved first because the kind 7 branch can call removeFromList on
            // current before the loop advances.
            Unit next = current.next;
            // 110 << 8 is 110 pixels in 8.8 units. Only units less than two layers apart are
            // considered.
            if (current != GameEngine.player && owner.distanceTo(current) <= 110 << 8
                    && Math.abs(owner.layer - current.layer) < 2) {
                // This removes the unit the same way interact does, but with a different sound.
                if (current.kind == 7) {
                    refreshBounds(this);
                    alignWith(current);
                    if (canMoveBetween(owner, current, false)) {
                        boolean mirrored = (current.flags & 0x800) != 0;
                        GameEngine.playSound(2, 44, false);
                        GameEngine.spawnEffect(current.sprite.sequenceIndex, current.behavior.speedTable[2], mirrored);
                        GameEngine.recordStat(14, 1);
                        GameEngine.lastKillX = current.posX + (1 << 8 - 1) >> 8;
                        GameEngine.lastKillY = current.posY + (1 << 8 - 1) >> 8;
                        if (current.attackCooldown > -1) {
                            GameEngine.releaseSlot(current);
                        }
                        current.removeFromList();
                        if (GameEngine.scriptStep == 348 && GameEngine.trackedUnit == current) {
                            GameEngine.trackedUnit = null;
                            GameEngine.onTrackedUnitLost();
                        }
                    }
                } else if (current.kind != 5 && current.kind != 4) {
                    if ((current.kind == 2 || current.kind == 3) && Math.abs(current.layer - owner.layer) < 2) {
                        if (current.kind == 6 && (current.flags & 3) == 3) {
                            if (current.behavior.behaviorType == 11 || current.behavior.behaviorType == 13) {
                                current = current.next;
                                continue;
                            }
                            current.stopMoving();
                            current.tick();
                        }
                        refreshBounds(this);
                        if (canMoveBetween(owner, current, true)) {
                            current.behavior.pushCount++;
                            owner.posX = startX;
                            owner.posY = startY;
                            // pushCount goes up twice per blocked call, here and just above, so a
                            // push is only tried on the fourth call in a row that hits the same
                            // unit: 2, 4, 6, then 8. It goes back to zero once contact stops.
                            if (++current.behavior.pushCount >= 7) {
                                this.dirX = dx;
                                kills = dy;
                                if (mode2 != 19 && tryPush(current, 0)) {
                                    setMode(1);
                                    current.behavior.pushCount = 0;
                                    GameEngine.playSound(2, 46, false);
                                } else {
                                    owner.posX = startX;
                                    owner.posY = startY;
                                }
                            }
                            return;
                        }
                        current.behavior.pushCount = 0;
                    }
                } else if (aheadX <= current.bounds2[0] + current.histW[0] && aheadX >= current.bounds2[0]
                        && aheadY <= current.histY[0] + current.histH[0] && aheadY >= current.histY[0]
                        && current.behavior.stateBytes[3] != 2 && current.behavior.stateBytes[3] != 44) {
                    owner.posX = startX;
                    owner.posY = startY;
                    if (current.kind == 4 && current.behavior.stateBytes[3] == 0 && (current.flags & 0x20) != 32) {
                        current.behavior.react(46, owner);
                        GameEngine.recordStat(3, 1);
                        current.behavior.actionTimer = 0;
                    }
                    if (GameEngine.activeSide != -1 && GameEngine.scriptStep == 345 && !GameEngine.eventHandled
                            && current == GameEngine.trackedUnit) {
                        GameEngine.pendingTextId = 5720;
                        GameEngine.advanceScript();
                    }
                    // turn aside and try again
                    if (velY < 2) {
                        velY++;
                        if (dx != 0 && dy != 0) {
                            dy = 0;
                        } else if (dx != 0) {
                            dy = dx;
                            dx = 0;
                        } else if (dy != 0) {
                            dx = -dy;
                            dy = 0;
                        }
                        tryMove(dx, dy);
                    }
                    return;
                }
                current = next;
                continue;
            }
            current = current.next;
        }
        int cell = GameEngine.cellAt(owner.posX, owner.posY);
        if (cell >= 0 && Unit.allUnits != null) {
            refreshBounds(this);
            Unit obstacle = Unit.allUnits[cell];
            while (obstacle != null) {
                // Locked obstacles (flag 0x100) that are below ground or owned by another side are
                // passed over, unless locks are ignored or no side is active.
                if ((obstacle.flags & 0x100) == 256
                        && (obstacle.layer < 0 || obstacle.behavior.ownerSide != -1
                                && obstacle.behavior.ownerSide != GameEngine.activeSide)
                        && !GameEngine.ignoreLocks && GameEngine.activeSide != -1) {
                    obstacle = obstacle.next;
                    continue;
                }
                // Overlapping a locked obstacle on the same layer ends the move without restoring
                // the start position.
                if (owner.layer == obstacle.layer && (obstacle.flags & 0x100) == 256
                        && canMoveBetween(owner, obstacle, true)) {
                    return;
                }
                // Obstacle bounds are in pixels and are shifted to 8.8 to compare with the
                // look-ahead point. Indices 0 and 1 are the minimum corner, 4 and 5 the maximum.
                if (aheadX >= obstacle.bounds[0] << 8 && aheadX <= obstacle.bounds[4] << 8
                        && aheadY >= obstacle.bounds[1] << 8 && aheadY <= obstacle.bounds[5] << 8
                        && Math.abs(owner.layer - obstacle.layer) <= 2 && !obstacle.collidesWith(owner)) {
                    owner.posX = startX;
                    owner.posY = startY;
                    if (velY < 2) {
                        velY++;
                        // When dx equals dy, the diagonal is not reduced here. It falls to the
                        // next branch and becomes a purely vertical move.
                        if (dx != 0 && dy != 0 && dx != dy) {
                            dy = 0;
                        } else if (dx != 0) {
                            dy = dx;
                            dx = 0;
                        } else if (dy != 0) {
                            dx = -dy;
                            dy = 0;
                        }
                        tryMove(dx, dy);
                    }
                    return;
                }
                obstacle = obstacle.next;
            }
        }
        int itemCell = cell;
        if (GameEngine.itemCounts != null && itemCell >= 0) {
            // Item coordinates are pixels, and items within 110 px of the unit are collected.
            for (int item = 0; item < GameEngine.itemCounts[itemCell]; item++) {
                if (GameEngine.isItemActive(itemCell, item) && owner.distanceToPoint(
                        GameEngine.itemX(itemCell, item) << 8, GameEngine.itemY(itemCell, item) << 8) <= 110 << 8) {
                    GameEngine.collectItem(itemCell, item);
                }
            }
        }
        GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        // These counters and the speed are reset only after a move that was not rejected.
        frameCounter = 0;
        frameCount = 0;
        owner.speed = BASE_VELOCITY_X;
    }


    int variantId;

    final short[] stats;

    public int flags;

    /**
     * posX and retreatY hold the goal X and Y for stepTowardTarget2. dirX and kills are the
     * per-axis step signs used there and in canRetreat.
     */

    public int posX;

    public int retreatY;

    public int depth;

    public static int BOUNCE_LIMIT;

    public static int INSET;

    public static int BASE_WIDTH;

    public static Unit entityHead;

    static boolean dirty;

    public static int directionOverride;

    static int[] tileAnimator;

    int baseSpeed;

    int bonusStance;

    int[] path;

    public static int actionCode;

    public static byte[] decodedBytes;


    static {
        UnitController.BOUNCE_LIMIT = 512;
        UnitController.INSET = 40;
        UnitController.BASE_WIDTH = 176;
        UnitController.BASE_VELOCITY_X = FixedConstants.timerEnd;
        UnitController.BASE_VELOCITY_Y = FixedConstants.speedSlow;
        UnitController.entityHead = null;
        UnitController.dirty = false;
        UnitController.directionOverride = -1;
        UnitController.tileAnimator = new int[3];
        UnitController.tileMap = new short[15][7];
        UnitController.speedTable2 = new short[15][7];
    }


    public void stepTowardTarget2() {
        final int posX = this.owner.posX;
        final int posY = this.owner.posY;
        // Positions are 24.8 fixed point; "+ 128 >> 8" rounds to whole units.
        int v1 = (UnitController.BASE_VELOCITY_X * GameCanvas.timeScale + 128 >> 8) * 24 / 16;
        // Example: a product of 1000 rounds to (1000 + 128) >> 8 = 4, and 4 * 24 / 16 gives a step
        // of 6.
        int v2 = (UnitController.BASE_VELOCITY_Y * GameCanvas.timeScale + 128 >> 8) * 24 / 16;
        // Each axis moves only while the owner is still short of its goal in the direction given
        // by the sign of dirX or kills. A zero sign leaves that axis still.
        if ((this.dirX > 0 && this.owner.posX < this.posX) || (this.dirX < 0 && this.owner.posX > this.posX)) {
            this.owner.posX += this.dirX * v1;
        }
        if ((this.kills > 0 && this.owner.posY < this.retreatY) || (this.kills < 0 && this.owner.posY > this.retreatY)) {
            this.owner.posY += this.kills * v2;
        }
        GameEngine.followCamera(this.owner.posX + 128 >> 8, this.owner.posY + 128 >> 8, this.dirX, this.kills);
        // No movement on either axis this frame means both goals are reached or both signs are
        // zero. The unit then applies its effect and switches to actionCode.
        if (posX == this.owner.posX && posY == this.owner.posY) {
            if ((GameCanvas.frameCount & 0x1) == 0x0) {
                this.applyEffect(this, 0, this.owner.direction, -1);
            }
            else {
                this.applyEffect(this, 0, this.owner.direction, -1);
            }
            this.setMode(UnitController.actionCode);
        }
    }


    /**
     * Probes up to 25 steps along (dirX, kills) for the first point where canMoveBetween returns
     * false. That point and one step beyond must both be off the ground, have no nearby model, and
     * pass the blocking-tile check. An n of 25 or more, or a target in action 11 or 13, returns
     * false at once.
     */
    public boolean canRetreat(final Unit target, final int n) {
        if (n >= 25 || target.behavior.action == 11 || target.behavior.action == 13) {
            return false;
        }
        // 12 << 8 is 12 units in 24.8 fixed point, so 25 steps cover 300 units.
        final int step = 12 << 8;
        final int posX = this.owner.posX;
        final int posY = this.owner.posY;
        final int layer = this.owner.layer;
        final int startTile = GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY + 128 >> 8));
        // The owner is moved in place while probing. The true return and the exhausted loop both
        // restore posX, posY and layer.
        for (int i = 0; i < 25; ++i) {
            this.owner.posX += this.dirX * step;
            this.owner.posY += this.kills * step;
            clearModel(this);
            if (!canMoveBetween(this.owner, target, false)) {
                final int probeTile = GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY + 128 >> 8));
                // The tile value with bits 5–7 masked off is the level that performAttack compares
                // against layer. A blocking tile only refuses the retreat when both tiles block
                // and the new level is higher than the start level.
                if ((GameEngine.isBlockingTile(probeTile) && GameEngine.isBlockingTile(startTile) && (probeTile & ~0xE0) > (startTile & ~0xE0)) || this.isOnGround(this.owner, false)) {
                    return false;
                }
                final Unit nearestModelFor = findNearestModelFor(this, Unit.activeHead, false, false);
                if (nearestModelFor != null) {
                    return false;
                }
                // The first failing point becomes the goal for stepTowardTarget2. It is stored
                // before the second check, so it stays set even when that check returns false.
                this.posX = this.owner.posX;
                this.retreatY = this.owner.posY;
                this.owner.posX += this.dirX * step;
                this.owner.posY += this.kills * step;
                if ((GameEngine.isBlockingTile(probeTile) && GameEngine.isBlockingTile(startTile) && (probeTile & ~0xE0) > (startTile & ~0xE0)) || this.isOnGround(this.owner, false)) {
                    return false;
                }
                final Unit nearestModelFor2 = findNearestModelFor(this, Unit.activeHead, false, false);
                if (nearestModelFor2 != null) {
                    return false;
                }
                this.owner.posX = posX;
                this.owner.posY = posY;
                this.owner.layer = layer;
                return true;
            }
        }
        this.owner.posX = posX;
        this.owner.posY = posY;
        this.owner.layer = layer;
        return false;
    }


    static Unit selectTarget(final Unit unit, final boolean b, final boolean b2) {
        if (unit.behavior.stateBytes[0] == 0) {
            unit.behavior.target2 = null;
        }
        Unit target = unit.behavior.target2;
        if (b) {
            target = UnitController.entityHead;
        }
        if (b2) {
            target = UnitController.entityHead;
        }
        if (target != null && (target.kind == 6 || target.ammo <= 0 || target.dead || target.behavior.stateBytes[3] == 2 || target.behavior.mode == 4)) {
            target = null;
            // Only the slot the target came from is cleared: entityHead when b is set, otherwise
            // target2, which also applies when only b2 is set.
            if (b) {
                UnitController.entityHead = null;
            }
            else {
                unit.behavior.target2 = null;
            }
        }
        final int posX = unit.posX;
        final int posY = unit.posY;
        int direction = unit.direction;
        if (unit.kind == 2) {
            // For kind 2 the direction field is divided by 4 before it is compared with 0–3 below.
            direction = unit.direction / 4;
        }
        int n;
        if (target != null) {
            n = unit.distanceTo(target);
        }
        else {
            n = GridMetrics.halfPanel << 8;
        }
        final int n2 = 115 << 8;
        // In mode2 9, a current target closer than 115 units to this unit is dropped and the
        // radius widens to screenHeight + 40. Candidates closer than 115 units to the player are
        // skipped in the loop below.
        if (UnitController.mode2 == 9 && n < n2) {
            n = GameCanvas.screenHeight + 40 << 8;
            unit.behavior.target2 = null;
            target = null;
        }
        // Walk all active units and keep the best candidate by priority, then by distance.
        for (Unit next = Unit.activeHead; next != null; next = next.next) {
            // b3 is recomputed for every candidate because target can be replaced inside the loop.
            // It is true when the current target is in the b9 group: stateBytes[3] in 27–47 except
            // 36, or flag 0x20 while alertLevel is above zero.
            final boolean b3 = target != null && ((target.behavior.stateBytes[3] >= 27 && target.behavior.stateBytes[3] <= 47 && target.behavior.stateBytes[3] != 36) || ((target.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0));
            if (next.behavior == null || next == GameEngine.player || next == GameEngine.companion || next.kind == 6 || next.kind == 5 || next.kind == 7 || (b && next == GameEngine.player.behavior.target2) || (b2 && next == GameEngine.player.behavior.target2)) {
                continue;
            }
            if (b2 && next == UnitController.entityHead) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 3) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 2) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 44) {
                continue;
            }
            if (next.behavior.stateBytes[3] == 43) {
                continue;
            }
            if (next.dead) {
                continue;
            }
            if ((next.flags & 0x20) == 0x20 && next.behavior.stateBytes[3] == 7) {
                continue;
            }
            if ((next.flags & 0x800000) == 0x800000) {
                continue;
            }
            if ((next.flags & 0x1000) == 0x1000) {
                continue;
            }
            if (next.behavior != null && next.behavior.mode == 4) {
                continue;
            }
            if ((next.flags & 0x40000000) == 0x40000000) {
                continue;
            }
            // A unit whose stateBytes[0] is 0 only considers units within one layer of it and on a
            // tile it can reach.
            if (unit.behavior.stateBytes[0] == 0 && (Math.abs(unit.layer - next.layer) > 1 || !unit.behavior.canReachTile(next.posX + 128 >> 8, next.posY + 128 >> 8))) {
                continue;
            }
            // Only units ahead of the facing direction count, unless the mode ignores facing.
            if (!((direction == 2 && next.posX < posX) || (direction == 1 && next.posY < posY) || (direction == 0 && next.posX > posX) || (direction == 3 && next.posY > posY) || UnitController.mode2 == 7 || UnitController.mode2 == 5 || UnitController.mode2 == 9 || UnitController.mode2 == 6)) {
                continue;
            }
            final int distanceTo = next.distanceTo(GameEngine.player);
            if (UnitController.mode2 == 9 && distanceTo < n2) {
                continue;
            }
            boolean b4 = false;
            boolean b5 = false;
            boolean b6 = false;
            boolean b7 = false;
            boolean b8 = false;
            final boolean b9 = (next.behavior.stateBytes[3] >= 27 && next.behavior.stateBytes[3] <= 47 && next.behavior.stateBytes[3] != 36) || ((next.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0);
            if (target != null && !b3) {
                if (!(target.kind == 2 || target.kind == 3) || (next.kind == 2 || next.kind == 3)) {
                    b4 = false;
                }
                else {
                    b4 = true;
                }
                b5 = (target.behavior.stateBytes[0] < next.behavior.stateBytes[0]);
                if ((target.flags & 0x800) == 0x0 && (next.flags & 0x800) != 0x0) {
                    b8 = true;
                }
                if ((target.flags & 0x20) == 0x0 && (next.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0) {
                    b6 = true;
                }
                if ((target.behavior.stateBytes[3] >= 27 && target.behavior.stateBytes[3] <= 34) || next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34) {
                    b7 = false;
                }
                else {
                    b7 = true;
                }
            }
            // When this unit's stateBytes[0] is nonzero and the candidate is visible or in sight
            // from this unit, a candidate that outranks the current target replaces it regardless
            // of distance. The ranks, highest first, are: the b9 group, flag 0x800, stateBytes[3]
            // in 27–34, flag 0x20 during alert, larger stateBytes[0], then not being kind 2 or 3.
            // Each rank only counts when all higher ranks tie.
            if (unit.behavior.stateBytes[0] != 0 && (GameEngine.isVisible(next.posX, next.posY) || GameEngine.hasLineOfSight(unit.posX, unit.posY, next.posX, next.posY)) && target != null
                    && ((b9 && !b3)
                    || b8
                    || (b7 && (target.flags & 0x800) == (next.flags & 0x800))
                    || (b6 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20))
                    || (b5 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34))
                    || (b4 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34) && target.behavior.stateBytes[0] == next.behavior.stateBytes[0]))) {
                n = distanceTo;
                target = next;
            }
            else {
                // A candidate outside the b9 group is skipped when it ranks below the current
                // target on any of these tiers.
                if (target != null && !b9) {
                    final boolean b10 = (next.flags & 0x800) == 0x0 && (target.flags & 0x800) != 0x0;
                    boolean b11 = false;
                    if ((next.flags & 0x20) == 0x0 && (target.flags & 0x20) != 0x0 && GameEngine.alertLevel > 0) {
                        b11 = true;
                    }
                    final boolean b12 = next.behavior.stateBytes[0] < target.behavior.stateBytes[0];
                    final boolean b13 = (next.kind == 2 || next.kind == 3) && target.kind != 2 && target.kind != 3;
                    final boolean b14 = !((next.behavior.stateBytes[3] >= 27 && next.behavior.stateBytes[3] <= 34) || target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34);
                    if (b10 || (b14 && (target.flags & 0x800) == (next.flags & 0x800)) || (b11 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20)) || (b12 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 33)) || (b13 && (target.flags & 0x800) == (next.flags & 0x800) && (target.flags & 0x20) == (next.flags & 0x20) && (target.behavior.stateBytes[3] < 27 || target.behavior.stateBytes[3] > 34) && (next.behavior.stateBytes[3] < 27 || next.behavior.stateBytes[3] > 34) && target.behavior.stateBytes[0] == next.behavior.stateBytes[0])) {
                        continue;
                    }
                }
                // Among the remaining candidates the nearest wins, measured from the player rather
                // than from this unit. A distance of exactly 0 is never picked. While the current
                // target is in the b9 group, only a b9 candidate can displace it.
                if (distanceTo > 0 && distanceTo < n && (GameEngine.isVisible(next.posX, next.posY) || GameEngine.hasLineOfSight(GameEngine.player.posX, GameEngine.player.posY, next.posX, next.posY)) && (!b3 || b9)) {
                    n = distanceTo;
                    target = next;
                }
            }
        }
        // In b mode, the player's target2 fills an empty result. It also replaces a non-hostile
        // result when it is hostile itself.
        if (b) {
            if (target == null) {
                target = GameEngine.player.behavior.target2;
            }
            else {
                final boolean b15 = isHostile(target);
                final boolean b16 = isHostile(GameEngine.player.behavior.target2);
                if (!b15 && b16) {
                    target = GameEngine.player.behavior.target2;
                }
            }
        }
        else if (b2) {
            // In b2 mode, a found target is kept if it is hostile or if entityHead is not.
            // Otherwise entityHead is returned, or the player's target2 when entityHead is null.
            if (target != null) {
                if (isHostile(target)) {
                    return target;
                }
                if (!isHostile(UnitController.entityHead)) {
                    return target;
                }
            }
            if (UnitController.entityHead != null) {
                target = UnitController.entityHead;
            }
            else {
                target = GameEngine.player.behavior.target2;
            }
        }
        else if (target != null && GameEngine.player.kind == 1 && UnitController.mode2 == 5 && (!UnitController.dirty || (GameEngine.player.flags & 0x18) == 0x18)) {
            GameEngine.player.behavior.faceEntity(target);
        }
        return target;
    }


    /**
     * Null yields false, so callers may pass an empty slot. Kinds 2 and 3 are never hostile.
     */
    static boolean isHostile(final Unit unit) {
        return unit != null && unit.kind != 2 && unit.kind != 3 && (unit.flags & 0x800) != 0x0;
    }


    /**
     * Runs only while alertLevel is 0. It raises the stance at most once per call, on the first
     * out-of-range unit with flag 0x20 that is neither kind 2 nor the player. Such units must have
     * a non-null behavior.
     */
    public static void scanForIntruders() {
        if (GameEngine.alertLevel != 0) {
            return;
        }
        for (Unit next = Unit.activeHead; next != null; next = next.next) {
            if ((next.flags & 0x20) == 0x20 && next.kind != 2 && next != GameEngine.player && !next.behavior.isInRange()) {
                raiseStance();
                return;
            }
        }
    }


    public void spawnInCell(final int n) {
        this.spawnAtCell(n, false);
    }


    public void spawnAtCell(final int n, final boolean b) {
        int i = -1;
        int n2 = -1;
        // n is a cell index: the row is n / gridStride and the column is the remainder. With
        // gridStride 10, cell 23 is row 2, column 3. Rows map to Y and columns to X, at 24 units
        // per cell.
        final int n3 = n / GameEngine.mapWidth;
        final int n4 = n - n3 * GameEngine.mapWidth;
        int n5;
        int n6;
        if (b) {
            // The shift applies to the whole sum. The scattered point lands up to 48 units either
            // side of the cell corner. For example, row 2 with a roll of 58 gives (48 + 58 - 48)
            // << 8, which is 58 units.
            n5 = n3 * 24 + GameCanvas.random(0, 96) - 48 << 8;
            n6 = n4 * 24 + GameCanvas.random(0, 96) - 48 << 8;
        }
        else {
            n5 = n3 * 24 + GameCanvas.random(0, 24) << 8;
            n6 = n4 * 24 + GameCanvas.random(0, 24) << 8;
        }
        final int cell = GameEngine.cellIndex(0, n6 + 128 >> 8, n5 + 128 >> 8);
        GameEngine.specialImpact = false;
        // specialImpact is a shared flag, so it is reset first. Only an unscattered hit on a tile
        // whose masked value is 0x1F sets it.
        if (!b && (GameEngine.tileValue(cell) & ~0xE0) == 0x1F) {
            GameEngine.specialImpact = true;
        }
        boolean b2 = false;
        if ((GameEngine.tileValue(cell) & 0xE0) == 0x40) {
            b2 = true;
        }
        // A stateBytes[0] of 8 or 9 takes precedence over the tile-based effects. The blast is
        // applied only when weaponStat field 1 is positive.
        if (this.stateBytes[0] == 8 || this.stateBytes[0] == 9) {
            final int n7 = GameEngine.weaponStat(this.stateBytes[0], 3);
            final int n8 = GameEngine.weaponStat(this.stateBytes[0], 1);
            if (n8 > 0) {
                GameEngine.applyBlast(n6, n5, n7, n8, this.owner);
            }
            GameEngine.spawnEffect(n6, n5, 8);
            if (GameEngine.isOnScreen(this)) {
                GameEngine.playSound(1, 28, false);
            }
        }
        else if (GameEngine.specialImpact) {
            GameEngine.spawnEffect(n6, n5, 320);
        }
        else if (b2) {
            GameEngine.spawnEffect(n6, n5, 4097);
        }
        else {
            GameEngine.spawnEffect(n6, n5, 1);
        }
    }


    public void performAttack() {
        // A stateBytes[0] below 1 fires nothing.
        if (this.stateBytes[0] < 1) {
            return;
        }
        int i = -1;
        int n = -1;
        final int n2 = 10 << 8;
        // Facing yields the codes 0, 4, 8 and 12. The diagonal codes 2, 6, 10 and 14 come only
        // from directionOverride.
        int n3 = this.owner.direction * 4;
        if (UnitController.directionOverride != -1) {
            n3 = UnitController.directionOverride;
        }
        boolean b = true;
        final int n4 = 24 << 8;
        GameEngine.specialImpact = false;
        // GameEngine.clearSteps and extraSteps are shared counters and must be zero on entry.
        // Every case that uses them zeroes them before leaving.
        switch (n3) {
            case 0: {
                final int n5 = GameEngine.cameraX + (GameCanvas.screenWidth << 8) - n2;
                n = this.owner.posY;
                final int layer = this.owner.layer;
                // This traces rightward in 24-unit steps up to 10 units inside the screen edge,
                // stopping at a tile more than 2 above layer. specialImpact needs at least one
                // clear step and a stopping tile.
                for (int j = 1; this.owner.posX + n4 * j <= n5; ++j) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + n4 * j + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer > 2) {
                        GameEngine.extraSteps = 1;
                        break;
                    }
                    ++GameEngine.clearSteps;
                }
                if (GameEngine.clearSteps != 0) {
                    GameEngine.specialImpact = true;
                    GameEngine.impactVariant = 8;
                }
                if (GameEngine.extraSteps == 0) {
                    GameEngine.specialImpact = false;
                }
                i = this.owner.posX + n4 * GameEngine.clearSteps;
                int k = 1;
                // Refines the hit point in tenths of a step, 614 fixed-point units (about 2.4
                // units) each, and stops at the first point 2 or more above layer.
                while (k < 10 && GameEngine.specialImpact) {
                    i = this.owner.posX + n4 * GameEngine.clearSteps + k++ * n4 / 10;
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, i + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer >= 2) {
                        break;
                    }
                }
                GameEngine.extraSteps = 0;
                GameEngine.clearSteps = 0;
                break;
            }
            case 2: {
                // Diagonal codes aim at the screen corner 10 units inside the edges, with the
                // bottom edge at screenHeight + 40.
                i = GameEngine.cameraX + (GameCanvas.screenWidth << 8) - n2;
                n = GameEngine.cameraY + n2;
                break;
            }
            case 4: {
                i = this.owner.posX;
                final int n5 = GameEngine.cameraY + n2;
                // Upward trace: extraSteps counts the steps before the first tile whose masked
                // value is 0x1F, and clearSteps counts every such tile, capped at 3. Example: 5
                // plain steps followed by 2 such tiles put the hit 7 steps, or 168 units, up.
                for (int n6 = 1; this.owner.posY - n4 * n6 >= n5; ++n6) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY - n4 * n6 + 128 >> 8)) & ~0xE0) == 0x1F) {
                        ++GameEngine.clearSteps;
                        b = false;
                    }
                    if (b) {
                        ++GameEngine.extraSteps;
                    }
                }
                if (GameEngine.clearSteps > 3) {
                    GameEngine.clearSteps = 3;
                }
                n = this.owner.posY - n4 * (GameEngine.clearSteps + GameEngine.extraSteps);
                final int kind = GameEngine.tileKind(0, i + 128 >> 8, n + 128 >> 8);
                // A special impact needs more than 3 plain steps and at least one 0x1F tile. Tile
                // kinds 5–7 select variants 0–2. Any other kind cancels the impact and pulls the
                // point back by clearSteps steps.
                if (GameEngine.extraSteps > 3 && GameEngine.clearSteps != 0) {
                    GameEngine.specialImpact = true;
                    if (kind >= 5 && kind <= 7) {
                        GameEngine.impactVariant = kind - 5;
                    }
                    else {
                        GameEngine.impactVariant = 0;
                        GameEngine.specialImpact = false;
                        n += n4 * GameEngine.clearSteps;
                    }
                }
                GameEngine.clearSteps = 0;
                GameEngine.extraSteps = 0;
                break;
            }
            case 6: {
                i = GameEngine.cameraX + n2;
                n = GameEngine.cameraY + n2;
                break;
            }
            case 8: {
                i = GameEngine.cameraX + n2;
                n = this.owner.posY;
                final int layer = this.owner.layer;
                // Leftward counterpart of case 0, using impactVariant 7.
                for (int m = 1; this.owner.posX - n4 * m >= i; ++m) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX - n4 * m + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer > 2) {
                        GameEngine.extraSteps = 1;
                        break;
                    }
                    ++GameEngine.clearSteps;
                }
                if (GameEngine.clearSteps != 0) {
                    GameEngine.specialImpact = true;
                    GameEngine.impactVariant = 7;
                }
                if (GameEngine.extraSteps == 0) {
                    GameEngine.specialImpact = false;
                }
                int l = 1;
                while (l < 10 && GameEngine.specialImpact) {
                    i = this.owner.posX - n4 * GameEngine.clearSteps - l++ * n4 / 10;
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, i + 128 >> 8, this.owner.posY + 128 >> 8)) & ~0xE0) - layer >= 2) {
                        break;
                    }
                }
                GameEngine.extraSteps = 0;
                GameEngine.clearSteps = 0;
                break;
            }
            case 10: {
                i = GameEngine.cameraX + n2;
                n = GameEngine.cameraY + (GameCanvas.screenHeight + 40 << 8) - n2;
                break;
            }
            case 12: {
                i = this.owner.posX;
                final int n5 = GameEngine.cameraY + (GameCanvas.screenHeight + 40 << 8) - n2;
                // Downward trace stops at the first tile whose masked value is above 4. The hit
                // lands on the last clear step, so 3 clear steps put it 72 units below.
                for (int n7 = 1; this.owner.posY + n4 * n7 <= n5; ++n7) {
                    if ((GameEngine.tileValue(GameEngine.cellIndex(0, this.owner.posX + 128 >> 8, this.owner.posY + n4 * n7 + 128 >> 8)) & ~0xE0) > 4) {
                        break;
                    }
                    ++GameEngine.clearSteps;
                }
                n = this.owner.posY + n4 * GameEngine.clearSteps;
                GameEngine.clearSteps = 0;
                break;
            }
            case 14: {
                i = GameEngine.cameraX + (GameCanvas.screenWidth << 8) - n2;
                n = GameEngine.cameraY + (GameCanvas.screenHeight + 40 << 8) - n2;
                break;
            }
        }
        if (this.stateBytes[0] == 8 || this.stateBytes[0] == 9) {
            final int n5 = GameEngine.weaponStat(this.stateBytes[0], 3);
            final int n8 = GameEngine.weaponStat(this.stateBytes[0], 1);
            if (n8 > 0) {
                GameEngine.applyBlast(i, n, n5, n8, this.owner);
            }
            GameEngine.spawnEffect(i, n, 8);
            if (GameEngine.isOnScreen(this)) {
                GameEngine.playSound(1, 28, false);
            }
        }
        else if (GameEngine.specialImpact) {
            GameEngine.spawnEffect(i, n, 320);
        }
        else {
            GameEngine.spawnEffect(i, n, 1);
        }
        // Reported after every shot, whichever effect was spawned.
        GameEngine.onWeaponFired(this.stateBytes[0]);
    }


    final int maxSteps;

    boolean hasTarget;

    int unitFrameIndex;

    public Unit focus;

    public int pauseTicks;

    public static int sharedAttackRange2;

    public static int ATTACK_RANGE;

    public static int BOX_WIDTH;

    public static int BOX_HEIGHT;

    public boolean isActive;

    public static Unit aimTarget;

    static Unit cachedModel;

    static int frameDelayA;

    static Unit bossModel;

    static int frameDelayB;

    static boolean attackLocked;

    public int followCount;

    public static boolean canReachTarget;

    public static boolean canReachSecond;

    int animFrame;

    static SpriteAnimator countdown_timer;

    int cooldown2;

    static boolean isTutorial;

    static boolean fleeing;

    static SpriteAnimator backupTimer;

    static int activeSlot;

    static SpriteAnimator[] effectSlots;

    int knockbackTicks;

    static int burstCount;

    static int comboCount;

    public static boolean finished;

    public int animId;

    public int primaryPenalty;

    public int secondaryPenalty;


    static {
        attackRange3 = 40;
        sharedAttackRange2 = 176;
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
                    GameEngine.spawnEffect(SpriteAnimator.cellState[0][13] + GameEngine.viewX + GameEngine.viewWidth / 2 << 8, SpriteAnimator.getCellY(0) + GameEngine.viewY + GameEngine.viewHeight / 2 << 8, 2);
                } else {
                    GameEngine.spawnEffect(SpriteAnimator.cellState[0][13] + GameEngine.viewX + GameEngine.viewWidth / 2 << 8, SpriteAnimator.getCellY(0) + GameEngine.viewY + GameEngine.viewHeight / 2 << 8, 1);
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
        int roll1 = GameCanvas.random(100 - scoreA, 100);
        int threat = getThreatLevel(target);
        int roll2 = GameCanvas.random(0, 100);
        if(target.kind != 4 && target.kind != 2 && target.kind != 3) {
            if(scoreA != 0 && stateBytes[0] < 8 && rank > 900 && roll1 < GameEngine.weaponStat(stateBytes[0], 10)) {
                if(stateBytes[0] > 0) {
                    GameEngine.spawnEffect(target.getPosX() + (GameCanvas.random(-32, 33) << 8), target.getPosY() + (GameCanvas.random(-32, 33) << 8), 1);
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
                GameEngine.spawnEffect(target.getPosX() + (GameCanvas.random(-32, 33) << 8), target.getPosY() + (GameCanvas.random(-32, 33) << 8), 1);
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
            GameEngine.spawnExplosion(target.posX + (i12 < 0 ? -1 : 1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8),
                    target.posY + (k12 < 0 ? -1 : 1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8), l12, tilePos, aimTarget);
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
                    int distance = GameCanvas.distance(target.posX - unit.posX, target.posY - unit.posY);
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
                if(mode2 == 0 && stateBytes[0] > 0 && stateBytes[0] != 9 && stateBytes[0] != 8 && GameEngine.isOnScreen(source) && getPower(this) != 39) {
                    target2 = source;
                    lockOnTarget(target2);
                    setMode(5);
                }
                GameEngine.spawnEffect(owner.posX, owner.posY, 2, 0, 0, -1);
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
                GameEngine.spawnEffect(getOwnerX() + offsetX, getOwnerY() + offsetY, 2, 0, 0, direction);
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


    public int speed;

    public static int fixedMaxValue = 0x50000000;

    public static int TIME_LIMIT = 0xC8;

    public static int arenaWidth = 0x190;

    public static int arenaHeight = 0xC8;

    static int halfTile = 0x80;

    public static int pickupCount = 0;

    int idleTicks2;

    int hitFlashTimer;

    int attackDelay;

    short direction;

    static final int[] angleOffsets;

    public boolean airborne;

    static SpriteAnimator leftPath = new SpriteAnimator();

    static short[] costTable;

    static int animPhaseC;

    int gridHeight;


    // Tests the shapes of the tile under the point and its left, upper and upper-left neighbours.
    public boolean hitsBarrier(int x, int y) {
        if (GameEngine.shapeTable != null && GameEngine.stateCode == -1) {
            // "1 << 8 - 1" parses as 1 << 7, so "x + 128 >> 8" rounds the fixed-point coordinate
            // to the nearest whole unit. For special-A owners, only tiles whose top three flag
            // bits equal 0x40 can block.
            if (isSpecialA() && ((GameEngine.getTileFlags(GameEngine.tileIndex(0, x + (1 << 8 - 1) >> 8, y + (1 << 8 - 1) >> 8)) & 0xE0) == 0x40 == false)) {
                return false;
            }
            // The rounded coordinate divided by 1920 gives the tile column, e.g. x = 2000 << 8
            // gives column 1. Only the upper bound is clamped; a negative result is caught by the
            // index check below.
            int tileX = ((x + (1 << 8 - 1)) >> 8) / 1920;
            int tileY = ((y + (1 << 8 - 1)) >> 8) / 1920;
            if (tileX >= GameEngine.tilesPerRow) {
                tileX = GameEngine.tilesPerRow - 1;
            }
            if (tileY >= GameEngine.tileRows) {
                tileY = GameEngine.tileRows - 1;
            }
            int tileIndex = tileY * GameEngine.tilesPerRow + tileX;
            if (tileIndex < 0 || tileIndex >= GameEngine.tileMap.length) {
                return false;
            }
            int baseIndex = tileIndex;
            for (int step = 0; step < 4; step++) {
                // Steps 0 to 3 visit this tile, then its left, upper and upper-left neighbours;
                // the >= 0 test only guards the top row.
                int cellIndex = baseIndex - (step % 2) - (step / 2) * GameEngine.tilesPerRow;
                if (cellIndex >= 0) {
                    int shapeId = GameEngine.tileMap[cellIndex] & 0x3F;
                    if (GameEngine.shapeTable[shapeId] != null) {
                        int shapeIdx = 0;
                        // Each shape record is 8 shorts: x, y, type, hit type, width, height,
                        // bonus. x and y are offsets inside the tile, converted here to fixed
                        // point.
                        while (shapeIdx < GameEngine.shapeTable[shapeId].length / 8) {
                            int shapeX = ((GameEngine.shapeTable[shapeId][shapeIdx * 8 + 0]) << 8) + ((cellIndex % GameEngine.tilesPerRow) * GameEngine.tileWidth << 8);
                            int shapeY = ((GameEngine.shapeTable[shapeId][shapeIdx * 8 + 1]) << 8) + ((cellIndex / GameEngine.tilesPerRow) * GameEngine.tileHeight << 8);
                            int shapeW = (GameEngine.shapeTable[shapeId][shapeIdx * 8 + 4]) << 8;
                            int shapeH = (GameEngine.shapeTable[shapeId][shapeIdx * 8 + 5]) << 8;
                            short shapeType = GameEngine.shapeTable[shapeId][shapeIdx * 8 + 2];
                            short hitType = GameEngine.shapeTable[shapeId][shapeIdx * 8 + 3];
                            short hitBonus = GameEngine.shapeTable[shapeId][shapeIdx * 8 + 6];
                            // Passable types and type 4 never block. In script mode the owner's
                            // position is tested instead of the given point. Bounds are inclusive
                            // on every edge.
                            if (!GameEngine.isPassableType(hitType) && hitType != 4) {
                                if (!GameEngine.scriptMode) {
                                    if (x <= shapeX + shapeW && x >= shapeX && y <= shapeY + shapeH && y >= shapeY) {
                                        // The global hit fields are written only on a hit, so a
                                        // miss leaves the previous values in place.
                                        GameEngine.hitBonus = hitBonus;
                                        GameEngine.hitType = hitType;
                                        return true;
                                    }
                                } else if (owner.posX <= shapeX + shapeW && owner.posX >= shapeX && owner.posY <= shapeY + shapeH && owner.posY >= shapeY) {
                                    GameEngine.hitBonus = hitBonus;
                                    GameEngine.hitType = hitType;
                                    return true;
                                }
                            }
                            shapeIdx++;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }


    public boolean isBlockedAt(int x, int y) {
        return hitsBarrier(x, y);
    }


    public boolean isBlockedHere() {
        return hitsBarrier(owner.posX, owner.posY);
    }


    public boolean isTouchingAt(int x, int y) {
        return checkTouch(x, y);
    }


    // Looks for a linked zone under the point and, if found, stores the exit position and direction.
    public boolean checkTouch(int x, int y) {
        if (GameEngine.zoneTable == null) {
            return false;
        }
        int tileX = ((x + (1 << 8 - 1)) >> 8) / 1920;
        int tileY = ((y + (1 << 8 - 1)) >> 8) / 1920;
        if (tileX >= GameEngine.tilesPerRow) {
            tileX = GameEngine.tilesPerRow - 1;
        }
        if (tileY >= GameEngine.tileRows) {
            tileY = GameEngine.tileRows - 1;
        }
        int tileIndex = tileY * GameEngine.tilesPerRow + tileX;
        if (tileIndex < 0 || tileIndex >= GameEngine.tileMap.length) {
            return false;
        }
        int baseIndex = tileIndex;
        for (int step = 0; step < 4; step++) {
            tileIndex = baseIndex - (step % 2) - (step / 2) * GameEngine.tilesPerRow;
            if (tileIndex >= 0) {
                int shapeId = GameEngine.tileMap[tileIndex] & 0x3F;
                if (GameEngine.zoneTable[shapeId] != null) {
                    int shapeIdx = 0;
                    // Zone records are 10 shorts: x, y, side, target cell, link index, enable
                    // byte, width, height, flag.
                    while (shapeIdx < GameEngine.zoneTable[shapeId].length / 10) {
                        int shapeX = ((GameEngine.zoneTable[shapeId][shapeIdx * 10 + 0]) << 8) + ((tileIndex % GameEngine.tilesPerRow) * GameEngine.tileWidth << 8);
                        int shapeY = ((GameEngine.zoneTable[shapeId][shapeIdx * 10 + 1]) << 8) + ((tileIndex / GameEngine.tilesPerRow) * GameEngine.tileHeight << 8);
                        int shapeW = (GameEngine.zoneTable[shapeId][shapeIdx * 10 + 6]) << 8;
                        int shapeH = (GameEngine.zoneTable[shapeId][shapeIdx * 10 + 7]) << 8;
                        int shapeFlag = (GameEngine.zoneTable[shapeId][shapeIdx * 10 + 8]) << 8;
                        short shapeType = GameEngine.zoneTable[shapeId][shapeIdx * 10 + 2];
                        // A record is skipped when the point lies outside it. Outside script mode
                        // it is also skipped when its flag is zero, or when the owner's 16-step
                        // direction is not within one step of shapeType * 4 or of its opposite. In
                        // script mode the direction must equal shapeType, or, for kind 2 units,
                        // shapeType minus direction must be at most 3.
                        if (shapeFlag == 0 && !GameEngine.scriptMode || x > shapeX + shapeW || x < shapeX || y > shapeY + shapeH || y < shapeY || (shapeType * 4 != owner.direction && shapeType * 4 != ((owner.direction + 15) & 0xF) && shapeType * 4 != ((owner.direction + 1) & 0xF) || GameEngine.scriptMode) && (shapeType * 4 != ((owner.direction + (8)) & 0xF) && shapeType * 4 != ((owner.direction + (8) + 15) & 0xF) && shapeType * 4 != ((owner.direction + (1) + (8)) & 0xF) || GameEngine.scriptMode) && (shapeType != owner.direction && (owner.kind != 2 || shapeType - owner.direction > 3) || !GameEngine.scriptMode)) {
                            shapeIdx++;
                            continue;
                        }
                        // A zero low byte marks a record without a link, so it never moves the
                        // unit.
                        if ((GameEngine.zoneTable[shapeId][shapeIdx * 10 + 5] & 0xFF) == 0) {
                            shapeIdx++;
                            continue;
                        }
                        short linkA = GameEngine.zoneTable[shapeId][shapeIdx * 10 + 4];
                        short targetCell = GameEngine.zoneTable[shapeId][shapeIdx * 10 + 3];
                        int targetTile = GameEngine.tileMap[targetCell] & 0x3F;
                        // The exit point is the centre of record linkA in targetCell, plus that
                        // cell's origin, in fixed point.
                        targetX = ((GameEngine.zoneTable[targetTile][linkA * 10 + 0] + GameEngine.zoneTable[targetTile][linkA * 10 + 6] / 2) << 8) + ((targetCell % GameEngine.tilesPerRow) * GameEngine.tileWidth << 8);
                        targetY = ((GameEngine.zoneTable[targetTile][linkA * 10 + 1] + GameEngine.zoneTable[targetTile][linkA * 10 + 7] / 2) << 8) + ((targetCell / GameEngine.tilesPerRow) * GameEngine.tileHeight << 8);
                        GameEngine.getTileFlags(GameEngine.tileIndex(0, targetX + (1 << 8 - 1) >> 8, targetY + (1 << 8 - 1) >> 8));
                        // The exit faces away from the linked record's side, e.g. side 1 gives 3
                        // and side 3 gives 1.
                        stateBytes[9] = (byte) ((GameEngine.zoneTable[targetTile][linkA * 10 + 2] + 2) & 3);
                        stateBytes[11] = 0;
                        if (!GameEngine.scriptMode) {
                            // Outside script mode, the exit is pushed out by twice the linked
                            // record's width or height.
                            switch (stateBytes[9]) {
                                case 0:
                                    targetX += ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 1:
                                    targetY -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                case 2:
                                    targetX -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 3:
                                    targetY += ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                default:
                                    break;
                            }
                            // This scales 0..3 to the 16-step direction that commitMove copies
                            // into owner.direction. The values are now 0, 4, 8 or 12, so only case
                            // 0 matches below.
                            stateBytes[9] = (byte) (stateBytes[9] * 4);
                            switch (stateBytes[9]) {
                                case 0:
                                    targetX += ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 1:
                                    targetY -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                case 2:
                                    targetX -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] * 2) << 8);
                                    break;
                                case 3:
                                    targetY += ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] * 2) << 8);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // In script mode the push is half the width or height, and
                            // stateBytes[9] stays in 0..3.
                            switch (stateBytes[9]) {
                                case 0:
                                    targetX += ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] / 2) << 8);
                                    break;
                                case 1:
                                    targetY -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] / 2) << 8);
                                    break;
                                case 2:
                                    targetX -= ((GameEngine.zoneTable[targetTile][linkA * 10 + 6] / 2) << 8);
                                    break;
                                case 3:
                                    targetY += ((GameEngine.zoneTable[targetTile][linkA * 10 + 7] / 2) << 8);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Entering through the opposite side zeroes the owner's speed before the
                        // jump.
                        if ((shapeType * 4 == ((owner.direction + (8)) & 0xF) || shapeType * 4 == ((owner.direction + (8) + 15) & 0xF) || shapeType * 4 == ((owner.direction + (1) + (8)) & 0xF)) && !GameEngine.scriptMode) {
                            owner.speed = 0;
                            updateVelocityFromTile();
                        }
                        // The first matching record wins; remaining records and neighbours are not
                        // examined.
                        resetAll();
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public boolean touchesPlayer() {
        return checkTouch(owner.posX, owner.posY);
    }


    public int getStepCount() {
        return owner.speed;
    }


    public static short getSpeedCap() {
        int cap = 100;
        // The cap is 100, or 300 in hard mode.
        if (GameEngine.hardMode) {
            cap = 0x12C;
        }
        return (short)cap;
    }


    /**
     * This maps input signs to an even 16-step direction. x > 0 alone gives 0, x > 0 with y < 0
     * gives 2, y < 0 alone gives 4, and so on round to 14. No input gives -1.
     */
    public static int readDirection() {
        int[] values = {0, 0};
        readDirectionInput(values);
        if (values[0] < 0) {
            if (values[1] > 0) {
                return 10;
            } else if (values[1] < 0) {
                return 6;
            }
            return 8;
        } else if (values[0] > 0) {
            if (values[1] > 0) {
                return 14;
            } else if (values[1] < 0) {
                return 2;
            }
            return 0;
        } else if (values[1] > 0) {
            return 12;
        } else if (values[1] < 0) {
            return 4;
        }

        return -1;
    }


    public void updateState2() {
        if (attacking) {
            // 0x384 is 900 ticks; idleTicks is set to 0 when an attack starts.
            if (idleTicks >= 0x384) {
                target2 = null;
                setMode(0);
                GameEngine.clearAim(owner);
                attacking = false;
                // The slot falls back to 0 when its ammo is spent. The exception is slot
                // stageCount - 1 while stateCode >= 0 and stageCount is nonzero.
                if ((GameEngine.stateCode < 0 || GameEngine.stageCount == 0 || stateBytes[0] != GameEngine.stageCount - 1) && GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0) {
                    stateBytes[0] = 0;
                }
            }
            GameEngine.inputLocked = false;
            GameEngine.setCursor(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            return;
        } else {
            int dirIndex = readDirection();
            if (dirIndex >= 0) {
                int i1 = dirIndex * 2;
                // The fixed-point step is vector times speed times frame scale, divided by the
                // divisor, then rounded by + 128 >> 8.
                int moveX = ((GameEngine.moveVectors[i1] * GameEngine.moveSpeed * GameCanvas.frameTime / GameEngine.speedDivisor + (1 << 8 - 1)) >> 8);
                int moveY = ((GameEngine.moveVectors[i1 + 1] * GameEngine.moveSpeed * GameCanvas.frameTime / GameEngine.speedDivisor + (1 << 8 - 1)) >> 8);
                aimTarget.posX += moveX;
                aimTarget.posY += moveY;
                // Each axis is undone on its own. When one axis passes the range limit from the
                // player, the cursor can still slide along the other.
                if (Math.abs((aimTarget.posX - GameEngine.player.posX + (1 << 8 - 1)) >> 8) > GameEngine.weaponStat(GameEngine.player.behavior.stateBytes[0], 0)) {
                    aimTarget.posX -= moveX;
                }
                if (Math.abs((aimTarget.posY - GameEngine.player.posY + (1 << 8 - 1)) >> 8) > GameEngine.weaponStat(GameEngine.player.behavior.stateBytes[0], 0)) {
                    aimTarget.posY -= moveY;
                }
                // This keeps the cursor 24 units inside the area. In "- 0x18 << 8" the subtraction
                // binds first, so the difference is what gets shifted.
                if (aimTarget.posX < 0x18 << 8) {
                    aimTarget.posX = 0x18 << 8;
                }
                if (aimTarget.posX > SpriteAnimator.cellState[0][5] - 0x18 << 8) {
                    aimTarget.posX = SpriteAnimator.cellState[0][5] - 0x18 << 8;
                }
                if (aimTarget.posY < 0x18 << 8) {
                    aimTarget.posY = 0x18 << 8;
                }
                if (aimTarget.posY > SpriteAnimator.cellState[0][6] - 0x18 << 8) {
                    aimTarget.posY = SpriteAnimator.cellState[0][6] - 0x18 << 8;
                }
                GameEngine.setCursor(aimTarget.posX + (1 << 8 - 1) >> 8, aimTarget.posY + (1 << 8 - 1) >> 8, 0, 0);
                if (!owner.dead) {
                    setFacingToward(aimTarget.posX, aimTarget.posY);
                    refreshAI();
                    applyEffect(this, animId, owner.direction, animDir);
                }
            }
            // -25 is ~0x18: bits 3 and 4 are cleared, then bit 3 is set.
            GameEngine.player.flags &= -25;
            GameEngine.player.flags |= 8;
            if (GameEngine.isKeyHeld(11) || GameEngine.isKeyHeld(5) || (GameEngine.isKeyHeld(16) && 9 == mode2)) {
                // This is checked before and after handleState, so target2 follows whatever
                // stateBytes[0] holds once it returns.
                if (stateBytes[0] != 9) {
                    target2 = aimTarget;
                }
                handleState(4, aimTarget);
                if (stateBytes[0] != 9) {
                    target2 = aimTarget;
                }
                // Slots 9 and 0 end aiming at once instead of starting an attack.
                if (stateBytes[0] == 9 || stateBytes[0] == 0) {
                    target2 = null;
                    setMode(0);
                    GameEngine.clearAim(owner);
                } else {
                    idleTicks = 0;
                    attacking = true;
                    if (!owner.dead && 9 != mode2 && !GameEngine.cutscene) {
                        setFacingToward(aimTarget.posX, aimTarget.posY);
                        refreshAI();
                        animId = 0x60;
                        animDir = 1;
                        applyEffect(this, animId, owner.direction, animDir);
                    }
                }
                return;
            }
            if (GameEngine.isKeyHeld(6)) {
                owner.flags &= -25;
                target2 = null;
                setMode(0);
                GameEngine.clearAim(owner);
            }
            return;
        }
    }


    public static void syncAimToPlayer() {
        aimTarget.posX = GameEngine.player.posX;
        aimTarget.posY = GameEngine.player.posY;
        // The aim starts 92 times the direction vector ahead of the player.
        aimTarget.posX += GameEngine.moveVectors[GameEngine.player.direction * 8] * 92;
        aimTarget.posY += GameEngine.moveVectors[GameEngine.player.direction * 8 + 1] * 92;
        GameEngine.player.behavior.target2 = aimTarget;
        GameEngine.player.behavior.setTarget(aimTarget);
    }


    public static void resetTicks() {
        pickupCount = 0;
    }


    public static void advanceTicks() {
        // The count stops at 255. Bits 24 and up are latched flags, one per threshold, so at most
        // 8 thresholds fit.
        if ((pickupCount & 0xFFFF) < 0xFF) {
            pickupCount = pickupCount + 1;
        }
        for (int index = 0; index < GameEngine.levelThresholds.length; index++) {
            // A flag is set once the count reaches its threshold and is never cleared here. For
            // example, threshold 10 sets bit 24 on the tenth call after a reset.
            if ((pickupCount & 0xFF) >= GameEngine.levelThresholds[index] && (pickupCount & 1 << (index + 24)) == 0) {
                pickupCount |= 1 << (index + 24);
            }
        }
    }


    public static boolean isUnlocked(int index) {
        if (index == 0) {
            return true;
        } else if ((GameEngine.unlockMaskA >> index - 1 & 1) == 1 && (GameEngine.unlockMaskB >> index - 1 & 1) == 1) {
            return true;
        }
        return false;
    }


    public static void setLimit(int index, int value) {
        if (value > 0 && index > 0) {
            // The unlock bit uses the index before slots 2, 3 and 5 are folded into 1 and 4.
            GameEngine.unlockMaskB |= 1 << index - 1;
        }
        if (index == 2 || (index == 3)) {
            index = 1;
        }
        if (index == 5) {
            index = 4;
        }
        int min = Math.min(GameEngine.weaponStat(index, 6), value);
        // The upper 16 bits hold the count minus one, capped by getLimit(index, 6); the lower bits
        // hold getLimit(index, 7). For value 5 with cap 3, the high half is 2. A value of 0 makes
        // the word negative, which the <= 0 ammo checks treat as empty.
        GameEngine.ammoCounts[index] = (min - 1 << 16) | GameEngine.weaponStat(index, 7);
    }


    public void cycleMode() {
        entityHead = null;
        if (GameEngine.stateCode == -1 || GameEngine.stageCount == 0) {
            int previous = stateBytes[0];
            do {
                // Steps through the slots mod 11, skipping slot 9, locked slots and empty slots.
                // Slot 0 is always accepted, so the loop ends.
                stateBytes[0] = (byte) ((stateBytes[0] + 1) % 11);
            } while ((GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0 && stateBytes[0] != 0) || !isUnlocked(stateBytes[0]) || stateBytes[0] == 9);
            // The effect plays only on an actual change, and not when leaving slot 9.
            if (previous != stateBytes[0] && previous != 9) {
                GameEngine.playSound(1, 0x19, false);
            }
        }
    }


    void commitMove() {
        // This applies the pending jump stored by checkTouch. The fields are set to -1 below, so
        // the jump is applied only once.
        owner.posX = targetX;
        owner.posY = targetY;
        owner.direction = stateBytes[9];
        // Units of kind 1 keep their angle, timers and velocity.
        if (owner.kind != 1) {
            owner.angle = snapAngle(owner.direction) << 8;
            stateBytes[11] = 1;
            // Speed is tested again after the first scroll, so a second scroll runs only while
            // speed stays positive.
            if (owner.speed > 0) {
                handleScroll(-1);
                if (owner.speed > 0) {
                    handleScroll(-1);
                }
            }
            idleTicks2 = 0;
            attackDelay = 0;
            hitFlashTimer = 0;
            attackTimer = 0;
            gridHeight = owner.angle;
            updateVelocityFromTile();
            tickPlayerCooldown();
        }
        stateBytes[9] = -1;
        targetY = -1;
        targetX = -1;
        // The layer is the tile flags with the top three bits cleared.
        owner.layer = GameEngine.getTileFlags(GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8)) & ~0xE0;
        if (mode2 != 6) {
            setMode(0);
        }
        GameEngine.updateCell(owner.posX, owner.posY);
        GameEngine.toggleFlag = !GameEngine.toggleFlag;
        GameEngine.pendingRefresh = 3;
        GameEngine.refreshView();
        // -2097153 is ~0x200000, which clears bit 21.
        owner.flags &= -2097153;
    }


    public boolean isInsideZone() {
        if (GameEngine.pathTable == null) {
            return false;
        }
        int cell = GameEngine.cellIndex(owner.posX, owner.posY);
        if (GameEngine.pathTable[cell] == null) {
            return false;
        }
        for (int i = 0; i < GameEngine.pathTable[cell].length / 8; i++) {
            int cx = tileCenterX(cell, i);
            int cy = tileCenterY(cell, i);
            int w0 = GameEngine.tileLink(cell, i, 3, 2) + GameEngine.tileLink(cell, i, 2, 2);
            int w1 = GameEngine.tileLink(cell, i, 3, 0) + GameEngine.tileLink(cell, i, 2, 0);
            int wMax = w0 > w1 ? w0 : w1;
            int h0 = GameEngine.tileLink(cell, i, 3, 1) + GameEngine.tileLink(cell, i, 2, 1);
            int h1 = GameEngine.tileLink(cell, i, 3, 3) + GameEngine.tileLink(cell, i, 2, 3);
            int hMax = h0 > h1 ? h0 : h1;
            // The box extends half the larger corner sum, scaled by tileScale, on each side of the
            // centre. Unlike hitsBarrier, these bounds are strict.
            int left = cx - (GameEngine.tileScale * wMax >> 1 << 8);
            int right = cx + (GameEngine.tileScale * wMax >> 1 << 8);
            int top = cy - (GameEngine.tileScale * hMax >> 1 << 8);
            int bottom = cy + (GameEngine.tileScale * hMax >> 1 << 8);
            if (left < owner.posX && right > owner.posX && top < owner.posY && bottom > owner.posY) {
                return true;
            }
        }
        return false;
    }


    public boolean tryInteract() {
        // This passes only in modes 0, 4, 5 or 7, and then only in one of two cases. Either key 16
        // is down with ammo in slot normalizeDirection(9) while stageCount is 0 or 10. Or key 16,
        // 11 or 5 is down while phaseCode is 0x163 and slot 9 is already selected.
        if (mode2 != 0 && mode2 != 4 && mode2 != 7 && mode2 != 5 || (!GameEngine.isKeyHeld(16) || GameEngine.ammoCounts[normalizeDirection(9)] <= 0 || GameEngine.stageCount != 0 && GameEngine.stageCount != 10)
                && (!GameEngine.isKeyHeld(16) && !GameEngine.isKeyHeld(11) && !GameEngine.isKeyHeld(5) || GameEngine.phaseCode != 0x163 || stateBytes[0] != 9)) {
            return false;
        }
        byte previous = stateBytes[0];
        stateBytes[0] = 9;
        setMode(9);
        if (!GameEngine.aiEnabled) {
            target2 = selectTarget(owner, false, false);
        }
        applyEffect(this, 0, owner.direction, -1);
        // Without a selected target, the aim cursor is used.
        if (target2 == null) {
            target2 = aimTarget;
        }
        updateState2();
        // Slot 9 is held only for this one updateState2 call; the previous slot is restored
        // afterwards.
        stateBytes[0] = previous;
        return true;
    }


    public Unit hoverItem;

    public static int defaultWidth = FixedConstants.speedFast;

    public static int handleAttack = -1;

    public Unit currentTarget;

    public static int holdTimer = -1;

    public static int hoverSlot = -1;

    static int dragStartX = 0;

    static int bombCount = 0;

    int lastCommand;

    int cooldown;

    public boolean boosting;

    int halfDz;

    static boolean autoRepeat = true;

    static final int centerB;

    static final int BASE_SPEED;

    static int chargeState = -1;

    static Unit exitMarker;

    public boolean aggressive;

    int actionLimit;

    int accelY;

    static int animPhaseA;

    static int animPhaseB;

    static int animFrame2;

    static byte[] byteScratch;


    public void updateUnit() {
        aggressive = false;
        // While paused or suspended the unit only keeps the camera on it. Since 8 - 1 binds before
        // <<, the rounding adds 128 and then shifts, so posX 640 (2.5 px) gives (640 + 128) >> 8 =
        // 3.
        if (GameEngine.paused || GameEngine.suspended) {
            // positions are fixed point with 8 fractional bits; round to pixels
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            return;
        }
        // This reads as flag 1024, or dead, or (power 15 and mode2 not 3). A frozen or dead unit
        // skips input entirely.
        if ((owner.flags & 1024) == 1024 || owner.dead || getPower(this) == 15 && mode2 != 3) {
            // The body always returns on its first pass, so this runs once per tick.
            while (true) {
                if (getPower(this) == 15 && idleTicks >= 500) {
                    idleTicks = 0;
                    applyEffect(this, 0, owner.direction, -1);
                }
                GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                GameEngine.refreshView();
                return;
            }
        }
        // Power 5 holds the unit until its sprite animation ends, then restores actionCode as the
        // mode. Codes 2, 3, 12 and 13 are not resumed and fall back to mode 0.
        if (getPower(this) == 5) {
            if (owner.sprite.isFinished()) {
                boosting = false;
                if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13) {
                    actionCode = 0;
                }
                setMode(actionCode);
                snapToSegment();
            }
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            GameEngine.refreshView();
            SpriteAnimator sprite = owner.sprite;
            // The sprite is placed at the rounded pixel position minus the cell and frame offsets,
            // so it stays aligned with the camera centre.
            int sx = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
            int sy = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
            int x = sx;
            SpriteAnimator anim = sprite;
            anim.x = x;
            anim.y = sy;
            return;
        }
        // The reach flags survive between ticks only while in mode 5; every other mode clears them
        // each tick.
        if (mode2 != 5) {
            canReachTarget = false;
            canReachSecond = false;
        }
        if (GameEngine.scriptMode) {
            // In script mode every mode except 0, 6 and 19 is forced back to 0 with the neutral
            // pose.
            if (mode2 != 0 && mode2 != 6 && mode2 != 19) {
                setMode(0);
                applyEffect(this, 0, owner.direction, -1);
            }
            if (owner.targetIndex >= 0) {
                if (hasScriptEntry(owner.targetIndex, stateBytes[10])) {
                    // the script entry's opcode decides how the unit reacts
                    if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 806) {
                        int dirIdx = distanceTo(targetX, targetY);
                        // The direction table stores x,y pairs, hence the index times 2 and plus
                        // 1. The speed is divided first with integer division, so speed 7 over
                        // divisor 4 scales by 1, and any speed below the divisor gives no motion.
                        owner.velocityX = GameEngine.directionTable[dirIdx * 2] * (owner.speed / GameEngine.speedDivisor);
                        owner.velocityY = GameEngine.directionTable[dirIdx * 2 + 1] * (owner.speed / GameEngine.speedDivisor);
                        applyEffect(this, 39, owner.direction, -1);
                    }
                    if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 804) {
                        applyEffect(this, 25, owner.direction, -1);
                    } else if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 805) {
                        applyEffect(this, 25, owner.direction, -1);
                    }
                    if (GameEngine.scriptTable[owner.targetIndex][stateBytes[10]] == 803) {
                        // The entry after 803 holds the facing times 4. Integer division
                        // truncates, so 12 and 13 both give direction 3.
                        owner.direction = (byte) (GameEngine.scriptTable[owner.targetIndex][stateBytes[10] + 1] / 4);
                        applyEffect(this, 0, owner.direction, -1);
                        resetTimers();
                    }
                }
                // The selection is reset whenever a script index is set, whether or not an entry
                // was found.
                resetSelection();
            } else if (getPower(this) != 188 && getPower(this) != 189 && getPower(this) != 190 && getPower(this) != 191 && getPower(this) != 18 && getPower(this) != 154 && getPower(this) != 155) {
                applyEffect(this, 0, owner.direction, -1);
            }
            SpriteAnimator sprite = owner.sprite;
            int sx = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
            int sy = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
            int x = sx;
            SpriteAnimator anim = sprite;
            anim.x = x;
            anim.y = sy;
            return;
        }
        tickRecoil2();
        // While a dialog, an input lock or event 381/382 is active, only the cursor follows the
        // unit.
        if (GameEngine.activeDialog != -1 || GameEngine.inputLocked || GameEngine.eventIndex >= 0 && (GameEngine.eventType == 382 || GameEngine.eventType == 381)) {
            updateCursorPosition();
            return;
        }
        // Taking over control resets the mode to 0, except in mode 6, which keeps its state.
        if (mode2 != 6 && GameEngine.controlledUnit != owner) {
            setMode(0);
            GameEngine.controlledUnit = owner;
        }
        // && binds tighter than ||, so the event-type test applies only when an event is active.
        // Key 17 is ignored in modes 2, 3, 12, 13 and 19 and while chargeState is above 1.
        if (GameEngine.isKeyPressed(17) && mode2 != 3 && mode2 != 12 && mode2 != 13 && mode2 != 2 && mode2 != 19 && chargeState <= 1
                && (GameEngine.eventIndex == -1 || GameEngine.eventType != 389 && GameEngine.eventType != 388 && GameEngine.eventType != 361)) {
            if (mode2 != 6) {
                cycleMode();
            }
            // After cycling, only modes 4, 5 and 6 survive. An active aim in mode 8 is cleared
            // before dropping to mode 0.
            if (mode2 != 6 && mode2 != 5 && mode2 != 4) {
                if (mode2 == 8) {
                    GameEngine.clearAim(owner);
                }
                setMode(0);
            }
            return;
        }
        // The menu key opens screen 34 when an item is pending, otherwise screen 35. Either way
        // the tick ends here.
        if (GameEngine.menuEnabled && GameEngine.isKeyPressed(6) && mode2 != 1 && chargeState <= 1) {
            resetAll();
            if (GameEngine.pendingItem != -1) {
                GameEngine.screenChanged = true;
                GameEngine.screenId = 34;
                GameEngine.setScreen(GameEngine.screenId);
                return;
            }
            GameEngine.screenChanged = true;
            GameEngine.screenId = 35;
            GameEngine.setScreen(GameEngine.screenId);
            return;
        }
        // Slot values 1 to 7 refresh the hover target every tick. Slots 3 and 5 also pick a second
        // target by passing true to selectTarget.
        if (stateBytes[0] >= 1 && stateBytes[0] < 8 && mode2 != 12 && mode2 != 19) {
            if (GameEngine.eventIndex >= 0 && (GameEngine.eventType == 356 || GameEngine.eventType == 355)) {
                if (!GameEngine.targetLocked) {
                    target2 = selectTarget(owner, false, false);
                    hoverItem = target2;
                    if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        entityHead = selectTarget(owner, true, false);
                        focus = entityHead;
                    }
                } else {
                    hoverItem = target2;
                    if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        focus = entityHead;
                    }
                    // A locked target is kept only while it is non-null, visible and hostile.
                    // Otherwise a new one is selected.
                    if (target2 == null || !GameEngine.isVisible(target2.posX, target2.posY) || !isHostile(target2)) {
                        target2 = selectTarget(owner, false, false);
                        hoverItem = target2;
                        if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                            entityHead = selectTarget(owner, true, false);
                            focus = entityHead;
                        }
                    }
                }
            } else if (!GameEngine.targetLocked) {
                hoverItem = selectTarget(owner, false, false);
                if (hoverItem != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                    focus = selectTarget(owner, true, false);
                }
            } else {
                hoverItem = target2;
                if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                    focus = entityHead;
                }
                if (target2 == null || !GameEngine.isVisible(target2.posX, target2.posY) || !isHostile(target2)) {
                    target2 = selectTarget(owner, false, false);
                    hoverItem = target2;
                    if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                        entityHead = selectTarget(owner, true, false);
                        focus = entityHead;
                    }
                }
            }
        } else {
            hoverItem = null;
        }
        // The script index and speed are cleared every tick before the state handler runs.
        // Movement has to set the speed again each tick.
        owner.targetIndex = -1;
        owner.speed = 0;
        GameEngine.trackPosition(GameEngine.controlledUnit.posX, GameEngine.controlledUnit.posY);
        if (GameEngine.eventIndex != -1 && GameEngine.regionIndex != -1 && GameEngine.regionGroup != -1) {
            GameEngine.inRegion = false;
            int left = GameEngine.controlledUnit.posX;
            int top = GameEngine.controlledUnit.posY;
            int x6 = GameEngine.areaX(GameEngine.regionGroup, GameEngine.regionIndex);
            int y5 = GameEngine.areaY(GameEngine.regionGroup, GameEngine.regionIndex);
            // Width and height are shifted into the same 8-bit fixed point as posX. Both edges
            // count as inside the region.
            int w1 = GameEngine.areaWidth(GameEngine.regionGroup, GameEngine.regionIndex) << 8;
            int h1 = GameEngine.areaHeight(GameEngine.regionGroup, GameEngine.regionIndex) << 8;
            if (left >= x6 && left <= x6 + w1 && top >= y5 && top <= y5 + h1) {
                GameEngine.inRegion = true;
            }
        }
        // A successful interaction uses up the tick, so no state handler and no updateCamera run.
        if (tryInteract()) {
            return;
        }
        if (mode2 == 0) {
            stateMove();
        } else if (mode2 == 1) {
            stateRest();
        } else if (mode2 == 2) {
            stateSwing();
        } else if (mode2 == 3) {
            stateAim();
        } else if (mode2 == 4) {
            stateCarry();
        } else if (mode2 == 5) {
            updateMovement();
        } else {
            if (mode2 == 11) {
                // Mode 11 returns before updateCamera; its handler owns the camera.
                updateChase3();
                return;
            }
            if (mode2 == 12) {
                processFrame();
            } else if (mode2 == 13) {
                processAltFrame();
            } else if (mode2 != 6) {
                if (mode2 == 7) {
                    updateAction();
                    GameEngine.cameraShifted = false;
                    GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                    updateCursorPosition();
                } else if (mode2 == 8 || mode2 == 9) {
                    tickRecoil();
                    if (!owner.dead) {
                        // aimTarget must be non-null whenever a living unit is in mode 8 or 9.
                        setFacingToward(aimTarget.posX, aimTarget.posY);
                        if (mode2 == 9) {
                            applyEffect(this, 0, owner.direction, -1);
                        } else {
                            refreshAI();
                        }
                    }
                    updateCursorPosition();
                } else if (mode2 == 10) {
                    // While an action is busy, item use advances only during event 388. The early
                    // return also skips updateCamera.
                    if (GameEngine.actionBusy) {
                        if (GameEngine.eventIndex != -1 && GameEngine.eventType == 388) {
                            GameEngine.updateItemUse();
                        }
                        return;
                    }
                    GameEngine.updateItemUse();
                    if (GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) {
                        if (GameEngine.eventIndex != -1 && GameEngine.eventType == 361) {
                            GameEngine.advanceEvent();
                            GameEngine.playSound(1, 40, false);
                            return;
                        } else {
                            // Every fire press outside event 361 uses up one use and adds a delay
                            // of 250.
                            GameEngine.usesLeft--;
                            mixValues(4, GameEngine.itemSlot);
                            GameEngine.addDelay(250);
                        }
                    }
                    if (GameEngine.eventIndex != -1 && (GameEngine.eventType == 389 || GameEngine.eventType == 388 || GameEngine.eventType == 361)) {
                        return;
                    }
                    // Mode 10 ends when the slot is not 10, its ammo is gone, or key 6 is pressed.
                    // requiredWeapon is stored plus one, with 0 meaning none. The weapon is cycled
                    // only when it is empty and not the one the event requires.
                    if (stateBytes[0] != 10 || GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0 || GameEngine.isKeyPressed(6)) {
                        if ((GameEngine.eventIndex == -1 || GameEngine.requiredWeapon == 0 || stateBytes[0] != GameEngine.requiredWeapon - 1) && GameEngine.ammoCounts[normalizeDirection(stateBytes[0])] <= 0) {
                            cycleMode();
                        }
                        setMode(0);
                    }
                } else if (mode2 == 19) {
                    stateWait();
                }
            }
        }
        updateCamera();
    }


    public void stateWait() {
        velY = 0;
        hoverSlot = -1;
        // -25 is ~24, so this clears only flag bits 8 and 16 and leaves the rest.
        owner.flags &= -25;
        int[] move = {0, 0};
        // computeMove fills x and y. Both zero means no directional input.
        computeMove2(move);
        if (move[0] == 0 && move[1] == 0) {
            // Pose 28 is used while idle and pose 27 while moving.
            applyEffect(this, 28, owner.direction, -1);
        } else {
            applyEffect(this, 27, owner.direction, -1);
        }
        currentTarget = null;
        if (move[0] == 0 && move[1] == 0) {
            if (animId != 0 && animId != 0) {
                animId = 0;
                animDir = -1;
                if ((GameCanvas.frameCount & 1) == 0) {
                    animId = 0;
                    animDir = 1;
                }
            }
            if (animId == 0 && owner.sprite.isFinished()) {
                animId = 0;
                animDir = -1;
            }
            endX = -1;
            owner.speed = 0;
        } else {
            animId = getAltFrame(owner);
            animDir = -1;
            tryMove(move[0], move[1]);
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
        GameEngine.refreshView();
        exitMarker.posX = owner.posX;
        // The marker sits 12 pixels (3072 fixed-point units) above the unit on the same layer.
        // Fire makes it the chase target in mode 6.
        exitMarker.posY = owner.posY - (12 << 8);
        exitMarker.layer = owner.layer;
        if (GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) {
            chaseTarget = exitMarker;
            setMode(6);
        }
        // Key 6 leaves waiting only when autoRepeat is on and the menu is disabled.
        if (GameEngine.isKeyPressed(6) && autoRepeat && !GameEngine.menuEnabled) {
            setMode(0);
        }
    }


    public void stateMove() {
        velY = 0;
        hoverSlot = -1;
        owner.flags &= -25;
        int[] move = {0, 0};
        computeMove2(move);
        if (GameEngine.isKeyPressed(6) && !GameEngine.menuBlocked) {
            if (GameEngine.menuHint) {
                GameEngine.menuHint = false;
            }
            setMode(11);
            try {
                // Any failure in the tutorial check is printed and ignored, so the switch to mode
                // 11 still holds. Stages 5 to 10 are inclusive.
                if (SpriteAnimator.isPlayerDone(0) && GameEngine.stageNumber >= 5 && GameEngine.stageNumber <= 10) {
                    GameEngine.showTutorial(0);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return;
        }
        if (stateBytes[0] == 0) {
            findHoverTarget();
        } else {
            currentTarget = null;
        }
        // With slot 0, fire starts the interaction mode 7 unless event 361, 388 or 389 is active.
        // A target that is itself in mode 2 or 3 is swapped for the squad leader.
        if ((GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) && stateBytes[0] == 0 && (GameEngine.eventIndex == -1 || GameEngine.eventType != 389 && GameEngine.eventType != 388 && GameEngine.eventType != 361)) {
            if (target != null && target.behavior != null && (target.behavior.mode == 2 || target.behavior.mode == 3)) {
                target = findSquadLeader();
            }
            setMode(7);
            updateAction();
            return;
        }
        // Fire while standing still: slot 8 aims (mode 8), slot 10 uses an item (mode 10). Other
        // slots pick and mark targets first.
        if ((GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) && move[0] == 0 && move[1] == 0) {
            if (stateBytes[0] == 8) {
                setMode(8);
                refreshAI();
                applyEffect(this, animId, owner.direction, -1);
                return;
            }
            if (stateBytes[0] == 10) {
                setMode(10);
                applyEffect(this, 0, owner.direction, -1);
                return;
            }
            if (!GameEngine.targetLocked) {
                target2 = selectTarget(owner, false, false);
            }
            if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5) && !GameEngine.targetLocked) {
                entityHead = selectTarget(owner, true, false);
            }
            if (target2 != null) {
                target2.markTargeted();
            }
            if (entityHead != null) {
                entityHead.markTargeted();
            }
            // A non-zero slot goes to mode 5 when a target was found or event 355/356 is active.
            // Otherwise it goes to mode 4.
            if (stateBytes[0] != 0) {
                if (target2 == null && (GameEngine.eventIndex <= 0 || GameEngine.eventType != 356 && GameEngine.eventType != 355)) {
                    setMode(4);
                } else {
                    setMode(5);
                }
            }
        }
        // The checks above may have changed the mode, so targets update only if still in mode 0
        // and no leader is set.
        if (mode2 == 0 && leader == null) {
            updateTargets(GameEngine.controlledUnit);
        }
        if (move[0] == 0 && move[1] == 0) {
            // Idle animation 155 is left running. Any other non-idle id returns to 0, with animDir
            // 1 on even frames and -1 on odd ones.
            if (animId != 0 && animId != 155) {
                animId = 0;
                animDir = -1;
                if ((GameCanvas.frameCount & 1) == 0) {
                    animId = 0;
                    animDir = 1;
                }
            }
            if (animId == 0 && owner.sprite.isFinished()) {
                animId = 0;
                animDir = -1;
            }
            if (GameEngine.controlledUnit.behavior.aggressive && animId == 0) {
                animId = getFrameBase(GameEngine.controlledUnit);
            }
            endX = -1;
            owner.speed = 0;
        } else {
            animId = getAltFrame(owner);
            animDir = -1;
            tryMove(move[0], move[1]);
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
        // renderUnit runs for both the idle and the moving path.
        renderUnit();
    }


    public void stateRest() {
        stepTowardTarget2();
        animId = 1;
        animDir = -1;
        renderUnit();
    }


    public void stateSwing() {
        updateSprite();
        GameEngine.refreshView();
    }


    public void stateAim() {
        updateMovement2();
        GameEngine.refreshView();
    }


    public void stateCarry() {
        // Carry mode applies only to slot values 1 to 7; any other slot drops to mode 0 at the
        // end.
        if (stateBytes[0] != 0 && stateBytes[0] < 8) {
            if (GameEngine.isKeyReleased(11) || GameEngine.isKeyReleased(5)) {
                owner.flags &= -25;
            }
            if (GameEngine.targetLocked && GameEngine.isKeyHeld(16)) {
                reacquireTargets();
            }
            if (GameEngine.isKeyHeld(11) || GameEngine.isKeyHeld(5)) {
                if (!GameEngine.targetLocked) {
                    target2 = selectTarget(owner, false, false);
                }
                if (target2 != null) {
                    target2.markTargeted();
                }
                if (target2 != null && (stateBytes[0] == 3 || stateBytes[0] == 5)) {
                    if (!GameEngine.targetLocked) {
                        entityHead = selectTarget(owner, true, false);
                    }
                    if (entityHead != null) {
                        entityHead.markTargeted();
                    }
                }
                // Holding fire switches to mode 5 only for a target of kind other than 6 that
                // still has ammo.
                if (target2 != null && target2.kind != 6 && target2.ammo > 0) {
                    setMode(5);
                }
            }
            if (GameEngine.isKeyPressed(6)) {
                target2 = null;
                setMode(11);
                return;
            }
            if (GameEngine.isKeyHeld(3) || GameEngine.isKeyHeld(10)) {
                // A squad turn happens only when a path node exists on that side and the unit does
                // not already face that way.
                if (pathNodes[2] != null && owner.direction != 2) {
                    setSquadMode(2);
                }
                setMode(0);
            }
            if (GameEngine.isKeyHeld(4) || GameEngine.isKeyHeld(12)) {
                if (pathNodes[0] != null && owner.direction != 0) {
                    setSquadMode(0);
                }
                setMode(0);
            }
            // This reads as key 1, or (key 8 and not facing 1), or key 2, or (key 14 and not
            // facing 3).
            if (GameEngine.isKeyHeld(1) || GameEngine.isKeyHeld(8) && owner.direction != 1 || GameEngine.isKeyHeld(2) || GameEngine.isKeyHeld(14) && owner.direction != 3) {
                setMode(0);
            }
            boolean z = false;
            // After fire is released, the aim is replayed for up to holdTimer ticks, 30 from the
            // last held tick. forceAction is set only for that replay and then restored.
            if (!GameEngine.isKeyHeld(11) && !GameEngine.isKeyHeld(5)) {
                if (GameEngine.forceAction) {
                    holdTimer--;
                } else if (holdTimer > 0) {
                    boolean aF = GameEngine.forceAction;
                    GameEngine.forceAction = true;
                    refreshAI();
                    applyEffect(this, animId, owner.direction, animDir);
                    GameEngine.forceAction = aF;
                    holdTimer--;
                } else {
                    animDir = -1;
                    applyEffect(this, 0, owner.direction, animDir);
                }
                GameEngine.dragY = 0;
                GameEngine.dragX = 0;
                if (hoverSlot != -1) {
                }
                if (z) {
                    chooseMoveToward(hoverSlot);
                    return;
                } else if (target2 != null && target2.ammo > 0) {
                    chooseMoveToward(distanceTo(target2.posX, target2.posY));
                    return;
                } else {
                    GameEngine.cameraShifted = false;
                    GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                    return;
                }
            }
            // While fire is held the follow-through timer stays at 30.
            holdTimer = 30;
            if (hoverSlot != -1) {
                refreshAI();
                updateAi();
                hoverSlot = owner.typeIndex;
                applyEffect(this, animId, owner.direction, animDir);
                z = true;
            } else {
                refreshAI();
                updateAi();
                byte dir = owner.direction;
                if (owner.direction < 4) {
                    int dirOffset = dir * 4;
                }
            }
            updateCursorPosition();
            if (z) {
                chooseMoveToward(hoverSlot);
                return;
            } else if (target2 != null && target2.ammo > 0) {
                chooseMoveToward(distanceTo(target2.posX, target2.posY));
                return;
            } else {
                GameEngine.cameraShifted = false;
                GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                return;
            }
        }
        setMode(0);
    }


    public static Unit secondaryTarget = null;

    /**
     * set while the unit moved in the previous frames; cleared once movement stops and targets
     * have been picked up.
     */

    /**
     * -1 means no hold pending. While the attack key is held it is reset to 30, and after release
     * it counts down one frame at a time.
     */

    public static int pendingClick = -1;

    static int dragStartY = 0;

    static Unit lastActiveMob;

    /**
     * 15 rows of 7, with rows indexed by action in logTables; speedTable2 has the same shape.
     */

    int animStep;

    boolean hasMoveTarget;

    int lastTargetY;

    public int animTicks;

    public boolean arrived;

    public boolean canAttack;

    public int actionCount;

    public boolean drifting;

    public int actionCooldown;

    int offsetY;

    int deathDamage;

    boolean isFrozen;

    int cellWidth;

    int lastMode;

    int cutoffY;

    public int engineLevel;

    public int boostLevel;

    public static int boardHeight = 400;

    public int comboLevel;

    int cameraOffset;

    static int clipLeft;

    public boolean wasMoving;

    static int eventCounter;

    int gridWidth;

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

    static int lastPosX;

    static int lastPosY;

    public static int lastSlot;

    public static int pendingSlot;

    public static int queuedAction;

    public static int queuedTarget;

    public int cooldown4;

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
                owner.flags &= ~0x18;
            }

            refreshAI();

            animDir = 1;

            // neither attack key held, or simulating: free movement. Otherwise the held-key branch
            // below locks onto targets.
            if (!GameEngine.isKeyHeld(11) && !GameEngine.isKeyHeld(5) || GameEngine.simulating) {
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
                    } else if (GameEngine.activeUnit.behavior.hasIdleAnim) {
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
                    GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                            (owner.posY + (1 << 8 - 1)) >> 8, velXY[0], velXY[1]);
                    // stuckTicks restarts only on the first frame of a new move, not on every
                    // moving frame.
                    if (!dirty) {
                        GameEngine.stuckTicks = 0;
                        dirty = true;
                    }
                }
                if (!GameEngine.isKeyHeld(11) && !GameEngine.isKeyHeld(5) || GameEngine.simulating) {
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
                if (target2 == null || target2.ammo <= 0) {
                    setMode(4);
                    return;
                }
                updateAi();
                updateCursorPosition();
            }

            if (target2 != null && target2.ammo > 0) {
                chooseMoveToward(angleTo(target2.posX, target2.posY));
            } else {
                GameEngine.following = false;
                GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                        (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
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
                if (cooldown4 > GameCanvas.viewHeight + 40 << 8) {
                    GameEngine.cameraMode = 8;
                    GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                            (owner.posY + (1 << 8 - 1)) >> 8, velXY[0], velXY[1]);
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
        stepTowardTarget();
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
            GameEngine.jumpTo(owner.posX, owner.posY);
            GameEngine.camVelX = 0;
            GameEngine.camVelY = 0;
            GameEngine.camOffsetX = 0;
            GameEngine.camOffsetY = 0;
        }

        // these resets run on every mode change, even when the switch below returns early.
        owner.sprite.setTransform(0);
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
                    GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                            (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
                    GameEngine.jumpTo(owner.posX, owner.posY);
                    GameEngine.refreshView();
                } else if (actionCode == 6) {
                    // facing * 4 turns a 4-way facing into a 16-step angle. Adding 8 is a half
                    // turn and & 0xf wraps it: facing 3 gives 12, and reversed (12 + 8) & 15 = 4.
                    int angle = owner.direction * 4;
                    if (target2 != null) {
                        angleTo(target2.posX, target2.posY);
                    }
                    // turn to face the opposite way
                    int reverseAngle = (angle + 8) & 0xf;

                    if (target2 != null && target2.ammo > 0) {
                        GameEngine.cameraMode = 8;
                        if (!GameEngine.lockFacing && !owner.immobile) {
                            chooseMoveToward(reverseAngle);
                        }
                        target2.flags &= ~4;
                        GameEngine.turnCounter = 0;
                    } else {
                        GameEngine.cameraMode = 8;
                        GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                                (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
                        GameEngine.stopFlag = 1;
                    }

                    owner.direction &= 3;
                    target2 = null;
                }

                if (GameEngine.player == owner) {
                    GameEngine.activeUnit = owner;
                    if (owner.direction >= 4) {
                        // a facing of 4 or more is a 16-step value; dividing by 4 maps it back to
                        // 0..3, so 13 becomes 3.
                        owner.direction = (byte) (owner.direction / 4);
                    }
                    if (owner.direction < 0) {
                        owner.direction = 0;
                    }
                }

                if ((GameCanvas.frameCount & 1) == 0) {
                    animId = 0;
                } else {
                    animId = 0;
                }

                owner.direction &= 3;

                animDir = -1;
                break;
            case 1:
            case 12:
            case 13:
                break;

            case 2:
                setVelocity();
                GameEngine.playSound(2, 46, false);
                break;

            case 3:
                enterWaitMode();
                GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                        (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
                break;

            case 4:
                GameEngine.following = false;
                GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                        (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
                GameEngine.cameraMode = 8;
                break;

            case 5:
                // mode 5 cannot be entered while stateBytes[0] is 0; mode2 stays as it was.
                if (stateBytes[0] == 0) {
                    return;
                }
                if (actionCode == 4) {
                    GameEngine.following = false;
                    GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                            (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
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
                if ((target2.behavior.action == 13)) {
                    prepareMount(target2);
                    target2.posX = GameEngine.activeUnit.posX;
                    target2.posY = GameEngine.activeUnit.posY;
                }

                leader = target2;

                // the previously active unit is kept as playerUnit, and mode 0 later restores it
                // as activeUnit.
                GameEngine.player = GameEngine.activeUnit;
                GameEngine.activeUnit = leader;
                owner.flags &= ~0x2000;
                lastActiveMob = leader;
                GameEngine.cameraMode = 1;

                GameEngine.jumpTo(leader.posX, leader.posY);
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
                    Unit unit = Unit.activeHead;
                    while (unit != null) {
                        if (unit.behavior != null
                                && unit.behavior.stateBytes[0x3] == 0x3) {
                            unit.behavior.setAction(0x2, target2);
                        }
                        unit = unit.next;
                    }
                } else {
                    if (GameEngine.tutorialStage == 1
                            && (GameEngine.activeUnit.behavior.action == 0xa
                            || GameEngine.activeUnit.behavior.action == 0
                            || GameEngine.activeUnit.behavior.action == 0x9)) {
                        GameEngine.showMessage(5773, 10, 60, -1);
                    }
                }

                leader.behavior.idleTicks2 = 0;
                leader.behavior.attackBlockTimer = 0;
                leader.behavior.animFrame = 0;
                leader.behavior.idleTicks4 = 0;

                if (!leader.behavior.isRiding()
                        && !leader.behavior.isCarrying()
                        && !leader.behavior.isHovering()) {
                    // item 4 must be in stock and playSoundAt(4) must succeed before the leader's
                    // stateBytes[0] becomes 4.
                    if ((GameEngine.itemCounts[4] > 0)
                            && playSoundAt(4)) {
                        if ((GameEngine.cutsceneId == -1)
                                || (GameEngine.playerCount == 0)
                                || (stateBytes[0] == 4)) {
                            leader.behavior.stateBytes[0] = 0x4;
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
                // the aim: a point on the map that the code moves, targets and shoots at
                if (aimTarget == null) {
                    aimTarget = new Unit(new int[GameEngine.PARAMS]);
                }
                // syncAimToPlayer reads a 4-way facing; a door's exit leaves a 16-step one, which
                // case 0 maps back the same way
                if (owner.direction >= 4) {
                    owner.direction = (byte) (owner.direction / 4);
                }
                syncAimToPlayer();
                break;

            case 10:
                GameEngine.dialogOpen = true;
                // the item count packs two 16-bit fields: 0x00030005 passes 3 from the high half
                // and 5 from the low half.
                GameEngine.openDialog(
                        ((GameCanvas.viewWidth - 72) / 2),
                        (((GameCanvas.viewHeight + 40) - 72) / 2),

                        150, 150,
                        (GameEngine.itemCounts[stateBytes[0]]) >> 16,
                        (GameEngine.itemCounts[stateBytes[0]]) & 0x0000ffff,
                        GameEngine.weaponStat(stateBytes[0], 5),
                        GameEngine.weaponStat(stateBytes[0], 4)
                );
                break;

            case 11:
                if ((actionCode == 4) || (actionCode == 5)) {
                    GameEngine.cameraMode = 8;
                    GameEngine.following = false;
                    GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                            (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
                }
                // returns before mode2 is assigned and before the animation below is played.
                beginTargeting();
                return;

            case 19:
                // clearing stateBytes[0] makes the next updateMovement call fall through to
                // setMode(0).
                stateBytes[0] = 0;
                GameEngine.setMoveTarget((owner.posX + (1 << 8 - 1)) >> 8,
                        (owner.posY + (1 << 8 - 1)) >> 8, 0, 0);
                GameEngine.jumpTo(owner.posX, owner.posY);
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
            playAnimation(this, animId, (owner.direction), animDir);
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
                target2.markTargeted();
            }
        }

        if ((target2 != null) && ((stateBytes[0] == 3)
                || (stateBytes[0] == 5))) {
            previous = secondaryTarget;
            secondaryTarget = findNearestModel(owner, true, false);
            if (previous != secondaryTarget) {
                glowY = 0;
                if (secondaryTarget != null) {
                    secondaryTarget.markTargeted();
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
                target2.markTargeted();
            }
        } else {
            Unit next = findNearestModel(owner, true, false);
            if (next != null) {
                target2 = next;
                ambushTicks = 0;
                target2.markTargeted();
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
                        secondaryTarget.markTargeted();
                    }
                } else {
                    Unit next = findNearestModel(owner, false, true);
                    if (next != null) {
                        secondaryTarget = next;
                        glowY = 0;
                        secondaryTarget.markTargeted();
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
                ((owner.posX + (1 << 8 - 1)) >> 8),
                ((owner.posY + (1 << 8 - 1)) >> 8),
                72,
                72);
        Object found = null;
        for (int i = 0; i < 4; ++i) {
            if (Unit.cellBuckets[i] > -1
                    && Unit.cellBuckets[i] < Unit.allUnits.length) {
                unit = Unit.allUnits[Unit.cellBuckets[i]];
                while (unit != null) {
                    if (((unit.category == 2)
                            || (unit.category == 5)
                            || (unit.category == 3)
                            || (unit.category == 4)
                            || (unit.category == 7)
                            || (unit.category == 8))) {

                        // distance is measured from GameEngine.activeUnit, not from owner, with
                        // each 8.8 offset rounded like a position.
                        if ((mixValues((unit.posX - GameEngine.activeUnit.posX + (1 << 8 - 1)) >> 8,
                                (unit.posY - GameEngine.activeUnit.posY + (1 << 8 - 1)) >> 8)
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
        for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
            if (unit.behavior != null
                    && unit.kind == 4
                    && unit.behavior.escortMode != 0
                    && (unit.flags & 0x20) == 0) {
                unit.behavior.escortMode = 0;
                unit.behavior.escortSlot = -1;
                unit.behavior.target = null;
                unit.behavior.setAction(value, null);
            }
        }
        for (int i = 0; i < 4; i++) {
            // pathNodes must have at least four slots; cleared entries lose their escort mode and
            // target.
            if (pathNodes[i] != null) {
                pathNodes[i].behavior.escortMode = 0;
                pathNodes[i].behavior.target = null;
                pathNodes[i] = null;
            }
        }
    }


    /**
     * mode 6 follows the leader, mode 19 moves no camera, and every other mode follows the owner.
     */
    void updateCamera() {
        if (mode2 == 6) {
            GameEngine.focusUnit(((leader.posX + (1 << 8 - 1)) >> 8),
                    ((leader.posY + (1 << 8 - 1)) >> 8));
        } else if ((mode2 != 6) && (mode2 != 19)) {
            GameEngine.focusUnit(((owner.posX + (1 << 8 - 1)) >> 8),
                    ((owner.posY + (1 << 8 - 1)) >> 8));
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
                if ((leader.behavior.isHovering()) || (leader.behavior.isDiving()) ||
                     (leader.behavior.isSwimming()) || (leader.behavior.isClimbing())) {
                    if ((leader.behavior.isHovering()) || (leader.behavior.isClimbing())) {
                        GameEngine.playSound(1, 48, false);
                    } else if (leader.behavior.isSwimming()) {
                        GameEngine.playSound(1, 49, false);
                    }
                } else {
                    GameEngine.playSound(1, 50, false);
                }
            }
            accelerate();
        } else {
            if (leader != null && leader.speed > 2000 && !leader.behavior.isHovering()
                    && !leader.behavior.isClimbing() && !leader.behavior.isDiving()) {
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
            owner.direction = (byte) directionFromFrame(owner.sprite.sequenceIndex);
            owner.angle = angleFromDirection((owner.direction)) << 8;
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
        if ((leader.behavior.isHovering())) {
            GameEngine.playSound(1, 48, false);
        } else if ((leader.behavior.isSwimming())) {
            GameEngine.playSound(1, 49, false);
        } else if ((leader.behavior.isClimbing())) {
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
            owner.velocityX = ((owner.speed * GameCanvas.cos(angleFromDirection(owner.direction))) / GameEngine.speedScale);
            owner.velocityY = ((owner.speed * GameCanvas.cos((GameCanvas.quarterTurn - angleFromDirection(owner.direction)))) / GameEngine.speedScale);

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

        action = (owner.spriteIndex);
        // types 1 and 5 are treated as 4, so the stat lookups use row 4 for them.
        if (((action == 1) || (action == 5))) {
            owner.spriteIndex = 4;
            action = 4;
        }
        owner.spriteIndex = GameEngine.spriteForType(action);
        combo = classStatTable[action][0];
        attackBlockTimer = 0;
        owner.targetIndex = -1;
        stateBytes[12] = -1;
        attacking2 = false;

        owner.flags |= 3;
        if (action == 0) {
            owner.spriteIndex = 23;
            owner.variant = 1;
            owner.flags |= 0x20;
        }

        if (action == 9) {
            owner.spriteIndex = 23;
            owner.variant = 1;
        }

        if (action == 10) {
            owner.spriteIndex = 24;
            owner.variant = 2;
        }

        // obstacle avoidance receives whole-unit coordinates, and the switch to 8.8 comes after
        // it. A second call on the same unit would shift the position again.
        avoidObstacles(owner.posX, owner.posY, owner.direction & 15);

        // switch position to 8.8 fixed point
        owner.posX = owner.posX << 8;
        owner.posY = owner.posY << 8;

        if (action != 0
                && action != 10
                && action != 9) {
            // units of kind 3 with more than two variants get a random variant; actions 0, 9 and
            // 10 keep the fixed variant set above.
            if (owner.kind == 3 && owner.sprite.sequence.paletteCount > 0x2) {
                owner.variant = GameCanvas.random(0, (owner.sprite.sequence
                        .paletteCount - 1));
            } else {
                owner.variant = 0;
            }
        }

        // bits 0xe0 of the tile flags are dropped from terrain.
        owner.terrain = ((GameEngine.tileAt(GameEngine.tileIndex(0, ((owner.posX + (1 << 8 - 1)) >> 8),
                        ((owner.posY + (1 << 8 - 1)) >> 8)))
                        & ~0xe0));
        owner.direction = (byte) 0;

        owner.sprite.playSequence(owner.direction, -1);

        owner.layer = 3;

        initPhysics();
        initAnimation();

        delay = owner.baseDelay;

        // acceleration is 30% of top speed: a maxSpeed of 1000 gives 300.
        owner.acceleration = (short) ((owner.maxSpeed * 3) / 10);

        speedTable[1] = 3300;

        speedTable[0] = 500;

        owner.speed = 0;
        owner.direction = (byte) velXY[6];
        // the heading counts down 16 steps per facing, in 8.8: facing 2 gives (256 - 32) << 8 =
        // 57344.
        owner.angle = ((256 - (owner.direction * 16))) << 8;

        if (leader == owner) {
        }
        // a mounted unit that is not the leader plays sequence 16 and has no delay.
        if (leader != owner
                && action
                == 13) {
            owner.sprite.playSequence(16, -1);
            delay = 0;
        } else {
            owner.sprite.playSequence(owner.direction, -1);
        }

        updateBounds();

        cellWidth = GameCanvas.clockTime;

        initStats();

        baseSpeed = classStatTable[action][0];
        animFrame = classStatTable[action][2];
        animStep = classStatTable[action][5];

        lastPosX = owner.posX;
        lastPosY = owner.posY;
        if ((owner.kind == 3)
                && (GameEngine.gameMode
                == 4)) {
            setAction(17, null);
        }

        actionCount = GameCanvas.random(0, 100);
        eventCounter = 0;
        gridWidth = 0;
        gridSpacing = 0;
        gridHeight = owner.angle;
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


    public static boolean hasTarget2 = false;

    static int chaseCounter;

    static int animTick;

    boolean hasMoreSteps;

    boolean blockedFlag;

    static int bulletCount;

    static int battleStep;

    static boolean isShooting;

    static SpriteAnimator countdown = new SpriteAnimator();

    static int battleState = 0;

    boolean halted;

    public int targetY2;

    static int actionCount2;

    static int commandCount = 0;

    public static Unit[] actors = null;

    public static int damageFlags;

    short countdown2;

    static final int maxRadius = 200 << 8;

    public static int chargeDistance;


    public void updateAndDraw() {
        // Nothing is drawn for a special-C unit in charge state 1 under mode2 19.
        if (chargeState == 1 && mode2 == 19 && isSpecialC()) {
            return;
        }
        this.owner.sprite.sequence.setMappingId(-1);
        updatePlayerMovement();
        boolean reachable = false;
        this.blockedFlag = false;
        if (leader == this.owner) {
            reachable = canReachTarget(this.owner);
            this.blockedFlag = reachable;
        } else if (!isSpecialC() && (this.blockedFlag = canReachTarget(this.owner))) {
            return;
        }
        // hasTarget2 is only set here, so the leader's first blocked frame returns before drawing
        // and later blocked frames fall through.
        if (leader == this.owner && this.blockedFlag && !hasTarget2 && !isSpecialA() && !isSpecialC()) {
            hasTarget2 = true;
            return;
        }
        // Path setup is skipped only for a reachable leader at depth -1, and buildPath also waits
        // while the unit is frozen.
        if (leader != this.owner || !reachable || this.owner.depth != -1) {
            onEnter();
            if (!this.frozen) {
                buildPath();
            }
            resetState3();
        }
        // + binds tighter than <<, so each sum is shifted as a whole into 8-bit fixed point, e.g.
        // cell 10 plus offset 2 gives 12 << 8 = 3072.
        if (GameEngine.pendingSlot != -1 && GameEngine.pendingAction == 388 && GameEngine.armedFlag && GameEngine.selectedUnit == this.owner && isAreaClear(SpriteAnimator.cellState[0][13] + GameEngine.areaOffsetX << 8, SpriteAnimator.getCellY(0) + GameEngine.areaOffsetY << 8, SpriteAnimator.cellState[0][13] + GameEngine.areaOffsetX + GameEngine.areaWidth << 8, SpriteAnimator.getCellY(0) + GameEngine.areaOffsetY + GameEngine.areaHeight << 8)) {
            GameEngine.cursorLocked = true;
        }
        this.owner.sprite.sequence.setPalette(this.owner.ammo);
        if (leader == this.owner && reachable && this.owner.depth != -1) {
            int lastPalette = this.owner.sprite.sequence.paletteCount - 1;
            // With one palette the hit-points palette set above stays in place.
            if (lastPalette > 0) {
                this.owner.sprite.sequence.setPalette(lastPalette);
            }
        }
        if (leader == this.owner && (this.action == 11 || this.action == 13)) {
            SpriteAnimator spriteAnimator = this.owner.sprite;
            // This moves the shared sprite itself, so every later draw in this method uses the
            // lifted y. Draws that add chargeDistance back land at the unlifted position.
            spriteAnimator.y -= chargeDistance;
        }
        if (this.action == 11 && this.owner == GameEngine.player && chargeDistance <= 70) {
            KeyCodes keyCodes = this.owner.sprite.sequence;
            int frameNo = 19;
            int frame = (GameCanvas.frameCount % keyCodes.getAnimFrameCount(frameNo));
            keyCodes.paintModule(GameCanvas.graphics, frameNo, frame, this.owner.sprite.x, this.owner.sprite.y + chargeDistance, 0, 0, 0);
        }
        if (!reachable && isSpecialA() && (!this.frozen || this.countdown2 > 0) && this.behavior != 1) {
            KeyCodes effect = GameEngine.effectSets[68];
            // Odd modules are used for a moving leader, e.g. sequenceIndex 3 selects 6 or 7.
            effect.paintModule(GameCanvas.graphics, this.owner.sprite.sequenceIndex * 2 + (this.owner.speed > 0 && this.owner == leader ? 1 : 0), (GameCanvas.frameCount >> 2) % effect.getAnimFrameCount(this.owner.sprite.sequenceIndex * 2 + (this.owner.speed > 0 && this.owner == leader ? 1 : 0)), this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (this.owner.spriteIndex == 24 && this.owner.ammo < (66 * this.owner.maxHp) / 100) {
        }
        if (leader != this.owner || this.action != 13) {
            if (this.action == 12) {
                // The threshold is half of column 2 for this action, and speedTable2 has 15 rows,
                // so action must stay below 15. Both branches subtract the same table value from x
                // and y, giving a diagonal jitter.
                if (this.owner.speed >= speedTable2[this.action][2] / 2 && this.behavior != 1) {
                    SpriteAnimator pos = this.owner.sprite;
                    int newX = this.owner.sprite.x - angleOffsets[this.direction];
                    int newY = this.owner.sprite.y - angleOffsets[this.direction];
                    int x = newX;
                    SpriteAnimator dst = pos;
                    dst.x = x;
                    dst.y = newY;
                } else if (this.owner.speed < speedTable2[this.action][2] / 2 && this.behavior != 1) {
                    SpriteAnimator pos = this.owner.sprite;
                    int newX = this.owner.sprite.x - DIR_DELTAS[this.direction];
                    int newY = this.owner.sprite.y - DIR_DELTAS[this.direction];
                    int x = newX;
                    SpriteAnimator dst = pos;
                    dst.x = x;
                    dst.y = newY;
                }
                // direction indexes both 12-entry tables but wraps only at DIR_DELTAS.length, so
                // angleOffsets must be kept the same length.
                this.direction++;
                if (this.direction >= DIR_DELTAS.length) {
                    this.direction = 0;
                }
                this.owner.sprite.paint();
            } else {
                this.owner.sprite.paint();
            }
        }
        if (this.action == 11) {
            KeyCodes keys = this.owner.sprite.sequence;
            int frameNo;
            if (this.owner != GameEngine.player) {
                frameNo = 16;
            } else {
                frameNo = burstCount < 20 ? 17 : 18;
            }
            // Below 10 bursts the tick is halved first, so the animation runs at half speed, e.g.
            // tick 6 with 4 frames gives frame 2 fast and frame 3 slow.
            int frame = (GameCanvas.frameCount / (burstCount >= 10 ? 1 : 2) % keys.getAnimFrameCount(frameNo));
            keys.paintModule(GameCanvas.graphics, frameNo, frame, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (!reachable && isSpecialA() && !this.frozen && this.owner.speed > 0 && this.behavior != 1) {
            KeyCodes effect = GameEngine.effectSets[68];
            int frameNo = this.owner.sprite.sequenceIndex + 32;
            effect.paintModule(GameCanvas.graphics, frameNo, (GameCanvas.frameCount >> 2) % effect.getAnimFrameCount(frameNo), this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (this.action == 10) {
            KeyCodes effect = GameEngine.effectSets[65];
            int seq = this.owner.sprite.sequenceIndex;
            effect.paintModule(GameCanvas.graphics, seq, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (this.action == 9) {
            KeyCodes effect = GameEngine.effectSets[66];
            // These effect sets are shared through GameEngine, so the palette is set on every path
            // instead of keeping the last unit's choice.
            int frameNo = effect.paletteCount - 1;
            if (frameNo > 0 && canReachTarget(this.owner)) {
                effect.setPalette(frameNo);
            } else {
                effect.setPalette(0);
            }
            int seq = this.owner.sprite.sequenceIndex;
            effect.paintModule(GameCanvas.graphics, seq, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if ((this.owner.flags & 32) == 32) {
            KeyCodes effect = GameEngine.effectSets[64];
            int frameNo = effect.paletteCount - 1;
            if (frameNo > 0 && canReachTarget(this.owner)) {
                effect.setPalette(frameNo);
            } else {
                effect.setPalette(0);
            }
            int frameA;
            int frameB;
            // Only stateBytes[3] values 9, 20 and 14 animate; others show frame 0 from the bank at
            // +16.
            if (this.stateBytes[3] == 9 || this.stateBytes[3] == 20 || this.stateBytes[3] == 14) {
                frameA = this.owner.sprite.sequenceIndex;
                frameB = GameCanvas.frameCount % effect.getAnimFrameCount(this.owner.sprite.sequenceIndex);
            } else {
                frameA = this.owner.sprite.sequenceIndex + 16;
                frameB = 0;
            }
            effect.paintModule(GameCanvas.graphics, frameA, frameB, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        }
        if (leader == this.owner && this.action == 13 && isSpecialC()) {
            // leftPath and backupTimer are shared animators, so they are moved onto this unit
            // before each paint.
            leftPath.sequence.setMappingId(GameEngine.bannerUnit.templateId);
            if (reachable) {
                leftPath.sequence.setPalette(leftPath.sequence.paletteCount - 1);
            } else {
                leftPath.sequence.setPalette(GameEngine.bannerUnit.ammo);
            }
            SpriteAnimator cdPos = leftPath;
            int x1 = this.owner.sprite.x;
            int y1 = this.owner.sprite.y;
            int nx = x1;
            SpriteAnimator dst = cdPos;
            dst.x = nx;
            dst.y = y1;
            leftPath.paint();
            // Only states 3 and 5 add chargeDistance back, drawing at the unlifted height.
            if (chargeState >= 2) {
                if (chargeState != 3 && chargeState != 5) {
                    SpriteAnimator backup = backupTimer;
                    int x2 = this.owner.sprite.x;
                    int y2 = this.owner.sprite.y;
                    int nx2 = x2;
                    SpriteAnimator dst2 = backup;
                    dst2.x = nx2;
                    dst2.y = y2;
                } else {
                    SpriteAnimator backup = backupTimer;
                    int x2 = this.owner.sprite.x;
                    int ny2 = this.owner.sprite.y + chargeDistance;
                    int nx2 = x2;
                    SpriteAnimator dst2 = backup;
                    dst2.x = nx2;
                    dst2.y = ny2;
                }
                backupTimer.paint();
            }
            if (chargeState == 4) {
                // *, / and then << apply in that order, and the division truncates. commandCount
                // 3000 gives 50 << 8 = 12800; anything below 60 gives 0.
                GameEngine.drawGauge(100 * commandCount / 6000 << 8, this.owner.sprite.x, this.owner.sprite.y + chargeDistance, 255, -1);
            }
        } else if (leader == this.owner && this.action == 14 && isFrozen() && battleState == 1) {
            SpriteAnimator cdPos = countdown;
            int x1 = this.owner.sprite.x;
            int y1 = this.owner.sprite.y;
            int nx = x1;
            SpriteAnimator dst = cdPos;
            dst.x = nx;
            dst.y = y1;
            countdown.paint();
        }
        if (!isAttacking() && !isCharging() && !isSpecialA()) {
            // -1 ammo is excluded from the low-ammo warning. The percentage uses integer division,
            // e.g. maxHp 200 gives a threshold of 60.
            if (this.owner.ammo <= (30 * this.owner.maxHp) / 100 && this.owner.ammo != -1) {
                KeyCodes effect = GameEngine.effectSets[58];
                int frame = GameCanvas.frameCount % effect.getAnimFrameCount(this.owner.direction);
                if (leader != this.owner && this.action == 13 && isSpecialC()) {
                    effect.paintModule(GameCanvas.graphics, 28, frame, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
                } else {
                    effect.paintModule(GameCanvas.graphics, this.owner.direction, frame, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
                }
            }
        } else {
            KeyCodes effect = GameEngine.effectSets[15];
            if (this.owner.kind == 2) {
                if (leader == this.owner || GameEngine.player == this.owner) {
                    effect.setMappingId(this.owner.templateId);
                    SpriteAnimator hudPos = GameEngine.bannerUnit.sprite;
                    int x1 = this.owner.sprite.x;
                    int y1 = this.owner.sprite.y;
                    int nx = x1;
                    SpriteAnimator dst = hudPos;
                    dst.x = nx;
                    dst.y = y1;
                    effect.setPalette(0);
                    if (reachable) {
                        effect.setPalette(effect.paletteCount - 1);
                    }
                    int seq = this.owner.sprite.sequenceIndex;
                    // isSpecialA is tested first, so it wins over charging when both hold. Each
                    // offset selects a separate module bank.
                    if (isSpecialA()) {
                        seq += 696;
                    } else if (isCharging()) {
                        seq += 712;
                    } else {
                        seq += 648;
                    }
                    effect.paintModule(GameCanvas.graphics, seq, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
                }
            } else if (isCharging()) {
                effect.setMappingId(this.stateBytes[21]);
                effect.setPalette(this.stateBytes[22]);
                effect.paintModule(GameCanvas.graphics, this.owner.sprite.sequenceIndex + 712, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
            } else {
                effect.setMappingId(this.stateBytes[21]);
                effect.setPalette(this.stateBytes[22]);
                effect.paintModule(GameCanvas.graphics, this.owner.sprite.sequenceIndex + 648, 0, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
            }
        }
        // stateBytes[12] is a bit index into damageFlags, and a negative value skips the check.
        // Index 3 tests mask 8; Java masks shift counts to five bits, so 35 would also test bit 3.
        if (this.stateBytes[12] >= 0 && (damageFlags & (1 << this.stateBytes[12])) != 0) {
            activateSprite(this.stateBytes[12], this.owner);
        } else if (this.owner.ammo <= (25 * this.owner.maxHp) / 100) {
            this.stateBytes[12] = allocSprite(this.owner);
        }
        // && binds tighter than ||, so this is three separate triggers: a pending action 352 or
        // 347 on the selected unit; a kind-2 unit under actions 313, 420 or 391 with the mode, act
        // and flag checks; or both bits of 1572864 set while the unit is standing still with
        // canAct.
        if (GameEngine.pendingSlot != -1 && (GameEngine.pendingAction == 352 || GameEngine.pendingAction == 347) && GameEngine.selectedUnit == this.owner || this.owner.kind == 2 && (GameEngine.pendingAction == 313 || GameEngine.pendingAction == 420 || GameEngine.pendingAction == 391) && (GameEngine.modeFlags & 2) == 2 && GameEngine.canAct && (this.owner.flags & 2048) == 2048 && (!GameEngine.hasShield || (GameEngine.hasShield && (this.owner.flags & 16384) == 16384)) || (this.owner.flags & 1572864) == 1572864 && this.owner.speed == 0 && GameEngine.canAct) {
            int dist = mixValues(this.owner.posX - GameEngine.player.posX, this.owner.posY - GameEngine.player.posY);
            // Special-A units must also be within 3/8 of maxRadius, e.g. maxRadius 800 gives 400 -
            // 100 = 300.
            if ((dist < maxRadius && !this.owner.behavior.isSpecialA()) || (this.owner.behavior.isSpecialA() && dist < maxRadius && dist <= (maxRadius >> 1) - (maxRadius >> 3))) {
                GameEngine.setHit = true;
            }
            KeyCodes effect = GameEngine.hudSets[17];
            int frameNo = GameCanvas.frameCount % effect.getAnimFrameCount(0);
            effect.paintModule(GameCanvas.graphics, 0, frameNo, this.owner.sprite.x, this.owner.sprite.y, 0, 0, 0);
        } else if (this.owner.speed != 0) {
            // x ^ -1 equals ~x, so this clears both bits of 1572864 (bits 19 and 20) once the unit
            // moves again.
            this.owner.flags &= 1572864 ^ -1;
        }
        KeyCodes keys = this.owner.sprite.sequence;
        int moduleFlags = keys.getModuleFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex);
        boolean canStandNow = this.owner.canStand();
        int padX = 0;
        int padY = 0;
        int padX2 = 0;
        int padY2 = 0;
        if (this.owner != GameEngine.player && (this.owner.flags & 24) == 24) {
            this.owner.flags &= 24 ^ -1;
        }
        if (this.owner == GameEngine.player) {
            int spriteIdx = this.owner.spriteIndex;
            int frameNo = moduleFlags;
            int spriteNo = spriteIdx;
            KeyCodes effect = keys;
            GameEngine.markerCount = effect.countMarkers(frameNo, -1);
            int[] offsets = GameEngine.markerCount <= 0 ? null : effect.getMarkerCoords(frameNo, GameEngine.markerBuffer, 0, -1);
            // Only even ticks draw this marker, so it blinks.
            if ((this.owner.flags & 24) == 24 && this.target2 != null && (GameCanvas.frameCount & 1) == 0) {
                KeyCodes effect1 = keys;
                int drawX;
                int drawY;
                if (0 == 0) {
                    short idx = effect1.animOffsets[this.owner.sprite.sequenceIndex];
                    short idx1 = idx;
                    KeyCodes effect2 = effect1;
                    short offX = 1 != 0 ? effect2.aFrameXShorts[idx1] : (short) effect2.aFrameXBytes[idx1];
                    short idx3 = idx;
                    KeyCodes effect3 = effect1;
                    short offY = 1 != 0 ? effect3.aFrameYShorts[idx3] : (short) effect3.aFrameYBytes[idx3];
                    int slot = 2;
                    // Each direction step turns the angle by 16 of 256 units, e.g. direction 4
                    // gives 192. The scaled value is then brought to fixed point and divided by
                    // gameSpeed.
                    int scaledX = (GameCanvas.cos(256 - (16 * this.owner.direction)) << 8) / GameEngine.gameSpeed;
                    int angleX = 256 - (16 * this.owner.direction);
                    int scaledY = (GameCanvas.cos(GameCanvas.quarterTurn - angleX) << 8) / GameEngine.gameSpeed;
                    // Pick the marker on the side facing the target
                    if ((turnTowardPoint(this.owner.posX, this.owner.posY, scaledX, scaledY, 1 << 8, this.target2.posX, this.target2.posY, 1) > 0 ? 1 : 0) != 0) {
                        if ((effect1.aFrameFlags[idx] & 1) == 1) {
                            slot = 0;
                        }
                    } else if ((effect1.aFrameFlags[idx] & 1) != 1) {
                        slot = 0;
                    }
                    // Charging actions always use the marker pair at 12 and 13, whatever side was
                    // chosen.
                    if (this.action == 11 || this.action == 13) {
                        slot = 12;
                    }
                    // Flag bit 1 mirrors the frame horizontally and bit 2 vertically, so the
                    // marker offset is subtracted on that axis.
                    if ((effect1.aFrameFlags[idx] & 1) != 1) {
                        drawX = this.owner.sprite.x + offsets[slot] + offX;
                    } else {
                        drawX = this.owner.sprite.x - offsets[slot] + offX;
                    }
                    if ((effect1.aFrameFlags[idx] & 2) != 2) {
                        drawY = this.owner.sprite.y + offsets[slot + 1] + offY;
                    } else {
                        drawY = this.owner.sprite.y - offsets[slot + 1] + offY;
                    }
                } else {
                    drawX = this.owner.sprite.x + offsets[12] + padX2;
                    drawY = this.owner.sprite.y + offsets[13] + padY2;
                }
                // Only modules 287 to 294 exist for this marker, so any slot of 8 or more falls
                // back to 0.
                int slot = this.owner.direction / 2;
                if (this.target2 != null) {
                    slot = distanceTo(this.target2.posX, this.target2.posY) / 2;
                }
                if (slot >= 8) {
                    slot = 0;
                }
                GameEngine.effectSets[15].setPalette(0);
                GameEngine.effectSets[15].paintFrame(GameCanvas.graphics, 287 + slot, drawX, drawY, 0, 0, 0);
            }
        }
        if (leader == this.owner && this.action < 11) {
            emitDust(leader);
        }
        if (leader != this.owner && GameEngine.showHud && (this.owner.flags & 2048) == 2048) {
            GameEngine.hudSets[17].paintModule(GameCanvas.graphics, 14, 0, this.owner.sprite.x, this.owner.sprite.y - 20, 0, 0, 0);
        }
        // Only the leader can be reachable here, so other units always get their body drawn.
        if (!reachable) {
            render(keys, moduleFlags, canStandNow);
            this.owner.render(keys, moduleFlags, keys.getFrameFlags(this.owner.sprite.sequenceIndex, this.owner.sprite.frameIndex));
        }
        onFrameEnd();
    }


    /**
     * Returns false when the frame has no markers and leaves bulletCount, battleStep and
     * isShooting unchanged. Otherwise it edits the returned offsets in place and needs at least
     * four values.
     */
    public boolean resolveAnchor(Unit unit, boolean mirrored) {
        SpriteAnimator pos = unit.sprite;
        KeyCodes keys = pos.sequence;
        int moduleFlags = keys.getModuleFlags(pos.sequenceIndex, pos.frameIndex);
        int spriteIdx = unit.spriteIndex;
        int frameNo = moduleFlags;
        int spriteNo = spriteIdx;
        KeyCodes effect = keys;
        GameEngine.markerCount = effect.countMarkers(frameNo, -1);
        int[] offsets = GameEngine.markerCount <= 0 ? null : effect.getMarkerCoords(frameNo, GameEngine.markerBuffer, 0, -1);
        if (offsets == null) {
            return false;
        }
        if (0 == 0) {
            short idx = keys.animOffsets[pos.sequenceIndex];
            short idx1 = idx;
            KeyCodes effect1 = keys;
            short offX = 1 != 0 ? effect1.aFrameXShorts[idx1] : (short) effect1.aFrameXBytes[idx1];
            short idx3 = idx;
            KeyCodes effect2 = keys;
            short offY = 1 != 0 ? effect2.aFrameYShorts[idx3] : (short) effect2.aFrameYBytes[idx3];
            offsets[0] += offX;
            offsets[1] += offY;
            offsets[2] += offX;
            offsets[3] += offY;
            // A horizontally flipped frame mirrors the anchors and swaps the side
            if ((keys.aFrameFlags[idx] & 1) == 1) {
                offsets[0] = -offsets[0];
                offsets[2] = -offsets[2];
                mirrored = !mirrored;
            }
        }
        // mirrored may have been flipped above, so a flipped frame requested as mirrored reads the
        // first pair.
        if (mirrored) {
            bulletCount = offsets[2];
            battleStep = offsets[3];
        } else {
            bulletCount = offsets[0];
            battleStep = offsets[1];
        }
        isShooting = mirrored;
        return true;
    }


    void onFrameEnd() {
    }


    public void emitDust(Unit unit) {
        // Adding 1 << 7 (128) before >> 8 rounds the 8.8 fixed-point position to the nearest tile,
        // e.g. posX 640 (2.5 tiles) gives 768 >> 8 = 3.
        int side = GameEngine.getTileAt(0, unit.posX + (1 << (8 - 1)) >> 8, unit.posY + (1 << (8 - 1)) >> 8);
        // Dust appears only on tile types 2 or 3, or with alwaysShow, and only above column 2 of
        // tileMap for the unit's action.
        if (!isAttacking() && !isCharging() && (side == 2 || side == 3 || GameEngine.alwaysShow) && unit.speed > tileMap[unit.behavior.action][2]) {
            KeyCodes keys = unit.sprite.sequence;
            // Only the low byte of the module flags is used as the marker frame.
            int frameNo = keys.getModuleFlags(unit.direction, 0) & 255;
            int spriteIdx = unit.spriteIndex;
            int frameA = frameNo;
            int spriteNo = spriteIdx;
            KeyCodes effect = keys;
            GameEngine.markerCount = effect.countMarkers(frameA, -1);
            int[] offsets = GameEngine.markerCount <= 0 ? null : effect.getMarkerCoords(frameA, GameEngine.markerBuffer, 0, -1);
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            int x3 = 0;
            int y3 = 0;
            if (0 == 0) {
                short idx = keys.animOffsets[this.owner.sprite.sequenceIndex];
                short idx1 = idx;
                KeyCodes effect1 = keys;
                short offX = 1 != 0 ? effect1.aFrameXShorts[idx1] : (short) effect1.aFrameXBytes[idx1];
                short idx3 = idx;
                KeyCodes effect2 = keys;
                short offY = 1 != 0 ? effect2.aFrameYShorts[idx3] : (short) effect2.aFrameYBytes[idx3];
                // Markers 16 to 19 hold two points, one per track mark, so the frame needs at
                // least 20 values.
                int slot = 16;
                int scaledX = (GameCanvas.cos(256 - (16 * this.owner.direction)) << 8) / GameEngine.gameSpeed;
                int angleX = 256 - (16 * this.owner.direction);
                int scaledY = (GameCanvas.cos(GameCanvas.quarterTurn - angleX) << 8) / GameEngine.gameSpeed;
                if ((keys.aFrameFlags[idx] & 1) != 1) {
                    x1 = this.owner.sprite.x + offsets[slot] + offX;
                    x2 = this.owner.sprite.x + offsets[slot + 2] + offX;
                } else {
                    x1 = this.owner.sprite.x - offsets[slot] + offX;
                    x2 = this.owner.sprite.x - offsets[slot + 2] + offX;
                }
                if ((keys.aFrameFlags[idx] & 2) != 2) {
                    y1 = this.owner.sprite.y + offsets[slot + 1] + offY;
                    y2 = this.owner.sprite.y + offsets[slot + 3] + offY;
                } else {
                    y1 = this.owner.sprite.y - offsets[slot + 1] + offY;
                    y2 = this.owner.sprite.y - offsets[slot + 3] + offY;
                }
            }
            // hasMoreSteps and directions 4 and 12 suppress the marks.
            if (!this.hasMoreSteps && unit.direction != 4 && unit.direction != 12) {
                if (side == 2) {
                    GameEngine.effectSets[63].setPalette(1);
                } else {
                    GameEngine.effectSets[63].setPalette(0);
                }
                GameEngine.trackSprite.playSequence(unit.direction + 15, 1);
                SpriteAnimator track = GameEngine.trackSprite;
                int y4 = y1;
                int x4 = x1;
                SpriteAnimator dst = track;
                dst.x = x4;
                dst.y = y4;
                GameEngine.trackSprite.paint();
                SpriteAnimator track2 = GameEngine.trackSprite;
                int y5 = y2;
                int x5 = x2;
                SpriteAnimator dst2 = track2;
                dst2.x = x5;
                dst2.y = y5;
                GameEngine.trackSprite.paint();
                // Advanced once after both paints so the two marks always show the same frame.
                GameEngine.trackSprite.advance(GameCanvas.frameTime);
            }
        }
    }


    /**
     * Each track index maps to a row range [start, end); an unknown index uses start 78 and end
     * 1427.
     */
    public static void loadTrack(int trackIndex) {
        int offsetA = 0;
        int offsetB = 0;
        int offsetC = 0;
        int offsetD = 0;
        int start;
        int channel;
        int end;
        switch (trackIndex) {
            case 0:
                start = 523;
                channel = 0;
                end = 1427;
                break;
            case 1:
                start = 702;
                channel = 1;
                end = 1363;
                break;
            case 2:
                start = 152;
                channel = 2;
                end = 1519;
                break;
            case 3:
                start = 737;
                channel = 3;
                end = 990;
                break;
            case 4:
                start = 139;
                channel = 4;
                end = 197;
                break;
            case 5:
                start = 78;
                channel = 5;
                end = 83;
                break;
            default:
                start = 78;
                channel = 0;
                end = 1427;
                break;
        }
        // Extend the run while the first column keeps the same value
        short v1 = GameEngine.readTileValue(0 + trackIndex, start, 0);
        short v2 = v1;
        int run = 1;
        // run counts leading rows whose column-0 value stays equal and never passes end - start.
        // Values 5, 5, 5, 7 give run 3, so animTable always holds at least one entry.
        while (v1 == v2 && start + run < end) {
            v1 = v2;
            v2 = GameEngine.readTileValue(channel, start + run, 0);
            if (v1 == v2) {
                run++;
            }
        }
        int runEnd = start + run;
        animTable = new short[runEnd - start];
        int count = 0;
        for (int tileIndex = start; tileIndex < runEnd; tileIndex++) {
            // The table takes column 5 of each row in the run.
            short cellValue = GameEngine.readTileValue(0 + trackIndex, tileIndex, 5);
            animTable[tileIndex - start] = cellValue;
        }
    }


    public static void loadCarAttributes() {
        // Rows 166 to 180 are the 15 rows of each table. classStatTable must already hold at least
        // 15 by 9 entries.
        for (int row = 166; row < 181; row++) {
            for (int col = 5; col < 30; col++) {
                int attrIndex = 0;
                // Sheet 7 splits into column 5 to 13 for classStatTable, 14 to 20 for speedTable2
                // and 21 to 27 for tileMap, while 28 and 29 are read by nothing.
                switch (col) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        short attrValue = GameEngine.readTileValue(7, row, col);
                        classStatTable[row - 166][col - 5] = attrValue;
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        short attrValue2 = GameEngine.readTileValue(7, row, col);
                        speedTable2[row - 166][col - 14] = attrValue2;
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        short attrValue3 = GameEngine.readTileValue(7, row, col);
                        tileMap[row - 166][col - 21] = attrValue3;
                        break;
                    case 28:
                    case 29:
                        break;
                    default:
                        try {
                            throw new Exception("Undefinied attribute id in car loading");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }
                }
            }
        }
        for (int row = 0; row < classStatTable.length; row++) {
            String line = "";
            for (int col = 0; col < classStatTable[0].length; col++) {
                line = line + " " + classStatTable[row][col];
            }
        }
        for (int row = 0; row < tileMap.length; row++) {
            String line = "";
            for (int col = 0; col < tileMap[0].length; col++) {
                line = line + " " + tileMap[row][col];
            }
        }
        for (int row = 0; row < speedTable2.length; row++) {
            String line = "";
            for (int col = 0; col < speedTable2[0].length; col++) {
                line = line + " " + speedTable2[row][col];
            }
        }
    }



    int state;


    boolean enabled;


    int counter;


    /** Per-unit state bytes; index 3 holds the current behaviour state. */


    /** Unit this controller is attached to while following or carrying it. */


    public int level;


    /** The unit driven by this controller. */


    public int status;


    public static int TIME_BASE = 100;

    public static Unit entityTail = null;


    public Unit partner;


    public static short[][] stateTable = new short[15][7];

    public static short[] stateList;


    int dropChance;

    int extraSpeed;

    int bonus;


    public int recoverTicks;


    /** Ticks since the last battle start; 1000 means no battle is running. */
    static int maxTicks = 1000;


    static Unit activeModel = null;


    public int chargeCount;


    public boolean defending;


    public int idleTicks3;


    int jitter;


    public static boolean charging;


    static short[] scriptData;


    public int animCounter;


    int drawState;


    int bufferX;


    public static byte[] levelBytes;

    public int unitAnimSpeed;


    public static Image[] icons;


    static byte[] scriptFlags;


    /** Leaves a stand-in unit at the owner's tile and sends it to the point mirrored from the given target. */
    public void moveSpriteTo(int targetX, int targetY) {

        if (GameEngine.replayMode && (owner.flags & 0x800) == 2048) {
            return;
        }

        Unit shadow = null;

        Unit unit = Unit.activeHead;
        while (unit != null) {
            if (unit.kind != 4 || unit.behavior.stateBytes[3] != 2) {
                unit = unit.next;
                continue;
            }
            if (unit.behavior.linkedUnit == owner) {
                shadow = unit;
                shadow.behavior.changeState(0, null);
                break;
            }
            unit = unit.next;
        }
        if (shadow == null) {
            shadow = GameEngine.spawnUnit(owner.posX, owner.posY, (owner.flags & 0x20) != 0,
                    !isAttacking() && !isCharging() ? GameCanvas.random(0, 2) == 0 : false, -1, -1);
            shadow.behavior.spawned = true;
            if (isAttacking() || isCharging()) {
                shadow.direction = stateBytes[21];
                shadow.elevation = stateBytes[22];
            }
            if ((owner.flags & 0x20) == 32) {
                shadow.behavior.changeState(9, GameEngine.player);
            }
            GameEngine.spawnCount++;
        }

        SpriteAnimator shadowSa = shadow.sprite;
        // Rounds a 24.8 fixed-point position to the nearest whole pixel. The 1 << 8 - 1 is 128,
        // and + binds tighter than >>, so 10.5 (2688) becomes (2688 + 128) >> 8 = 11.
        int adX = owner.posX + (1 << 8 - 1) >> 8;
        int adY = owner.posY + (1 << 8 - 1) >> 8;
        shadowSa.x = adX;
        shadowSa.y = adY;
        shadow.layer = owner.layer;

        // The free-slot count is clamped at zero, so repeated calls cannot drive it negative.
        if (--GameEngine.freeSlots < 0) {
            GameEngine.freeSlots = 0;
        }

        owner.kind = 2;

        int adjX = -(targetX - owner.posX) + owner.posX;
        int adjY = -(targetY - owner.posY) + owner.posY;
        shadow.behavior.startMove(adjX, adjY, GameEngine.moveSpeed);

        if (isAttacking()) {
            recoverTicks = 48;
        }

        stateBytes[11] = 1;
    }


    /** Moves away from the given unit's position. */
    public void centerOn(Unit entity) {
        moveSpriteTo(entity.posX, entity.posY);
    }


    /** Ends the owner's current action and switches it to its resting animation. */
    public void endTurn() {

        if (isSpecialA() && exitMarker == owner) {
            GameEngine.player.ammo = -1;
        }
        if (owner == GameEngine.player) {
            GameEngine.companion.behavior.setPhase(0);
        }

        if (GameEngine.activeScript != -1
                && ((owner.flags & 0x800000) == 8388608 || (owner.flags & 0x4000) == 16384)) {
            GameEngine.pendingEvent = 5719;
            GameEngine.fireEvent();
        }
        owner.flags &= ~0x800000;
        if (GameEngine.levelId == 315) {
            GameEngine.levelCounter++;
        }

        // Clearing 0x800 here also stops the replay-mode early return in moveSpriteTo below. The
        // shadow at line 239 is therefore always placed.
        owner.flags &= ~0x800;
        // 1 while the owner is attacking or charging. This picks both the branch below and the
        // resting sequence.
        int locked = !isAttacking() && !isCharging() ? 0 : 1;
        if (locked == 0) {
            // Odd directions are rounded down to even, so (direction >> 1) + 16 lands on one of
            // eight sequences. For example, direction 5 becomes 4 and plays sequence 18.
            if ((owner.direction & 1) == 1) {
                owner.direction = (byte) (owner.direction - 1);
            }
            if (owner.kind == 3) {
                // Units in state 2 that are linked to this owner are released and put back into
                // the state saved in their stateBytes[4].
                for (Unit dp = Unit.activeHead; dp != null; dp = dp.next) {
                    if (dp.behavior != null && dp.behavior.stateBytes[3] == 2 && dp.behavior.linkedUnit == owner) {
                        dp.behavior.detach(owner, false);
                        dp.behavior.changeState(dp.behavior.stateBytes[4], GameEngine.player);
                    }
                }
            }
        } else {
            if (owner.kind == 3) {
                moveSpriteTo(owner.posX, owner.posY);
            }
            owner.kind = 6;
            // This wipes every flag, including those cleared above. Line 274 then sets 0x400
            // again.
            owner.flags = 0;
            owner.frameCount = 0;
        }

        stateBytes[7] = 0;
        // The sprite is reset before an animation set is chosen, so no earlier sequence carries
        // into the resting one.
        owner.sprite.reset();

        if (isDefending())
        {
            owner.sprite.setSequence(GameEngine.animSets[59]);
            owner.sprite.playSequence(1, 1);
        }
        else if (!isSpecialA() && !isSpecialB())
        {
            owner.sprite.setSequence(GameEngine.animSets[58]);
            if (locked == 0) {
                owner.sprite.playSequence((owner.direction >> 1) + 16, 1);
            } else {
                owner.sprite.playSequence(26, 1);
            }
        }
        else
        {
            owner.sprite.setSequence(GameEngine.animSets[58]);
            owner.sprite.playSequence(29, 1);
        }

        idleTicks = 0;
        deathDamage = 0;
        owner.kind = 6;
        cameraOffset = 0;
        owner.ammo = 0; owner.velocityX = 0; owner.velocityY = 0; owner.speed = 0;
        owner.flags |= 0x400;
        owner.layer = -129;
        if (GameEngine.isOnScreen(this)) GameEngine.playSound(1, 28, false);
        if (!GameEngine.zoomMode) {}

        owner.speed = 0;
        deathDamage = 0;

        GameEngine.spawnEffect(owner.posX, owner.posY, 576);
        GameEngine.emitNoise(owner.posX, owner.posY, 75, 22000, owner);
    }


    /** Renders the given frame on the owner; the passed flag is ignored. */
    public void animateFrame(KeyCodes anims, int frame, boolean flipped) {
        owner.render(anims, frame, owner.canStand());
    }


    /** Places an effect one step away from the other unit along the dominant axis. */
    public void moveAwayFrom(Unit other)
    {
        int dx = 0;
        int dy = 0;
        int newX = other.posX - owner.posX;
        int newY = other.posY - owner.posY;
        // The step goes along whichever axis differs more; a tie goes to Y. The step is 8 pixels
        // in fixed point (8 << 8). A unit 20 px to the right and 5 px below gives dx = -2048,
        // which is 8 px to the left.
        if (Math.abs(newX) > Math.abs(newY)) dx = -(newX < 0 ? -1 : 1) * (8 << 8);
        else dy = -(newY < 0 ? -1 : 1) * (8 << 8);
        GameEngine.spawnEffect(getPlayerHealth() + dx, getPlayerScore() + dy, 1);
    }


    /** Maps a direction value to one of eight facing sectors. */
    static int directionSector(int dir) {
        // The even values 2, 6, 10 and 14 give the diagonal sectors 4 to 7. The ranges 3–5, 7–9
        // and 11–13 give 1 to 3. Every other value, including 0, 1, 15 and anything out of range,
        // falls to sector 0.
        if (dir == 2) return 4;
        if (dir == 6) return 5;
        if (dir == 10) return 6;
        if (dir == 14) return 7;
        if (dir >= 3 && dir <= 5) return 1;
        if (dir >= 7 && dir <= 9) return 2;
        if (dir >= 11 && dir <= 13) return 3;
        return 0;
    }


    /** Whether the shooter can target the given unit within its facing sector. */
    static boolean canTargetUnit(Unit shooter, Unit target) {
        int px = shooter.posX, py = shooter.posY;
        int sector = directionSector(shooter.direction);

        // The rejections run cheapest first; canSee runs only after the kind, friendly and dead
        // checks.
        if (target == GameEngine.player || target == GameEngine.companion) return false;
        if (target.kind == 1 || target.kind == 4 || target.kind == 6 || target.kind == 7) return false;
        if (GameEngine.isFriendly(target)) return false;
        if (target.dead) return false;
        int tileX = target.posX + (1 << 8 - 1) >> 8, tileY = target.posY + (1 << 8 - 1) >> 8;
        if (!shooter.behavior.canSee(tileX, tileY)) return false;
        if (target.kind == 5 && !isAttackable(target)) return false;
        // Sectors 0 to 3 each drop the half-plane behind the shooter. Diagonal sectors drop only
        // the opposite quadrant. A target at exactly the shooter's position passes all of these
        // checks.
        if (sector == 2 && target.posX > px) return false;
        if (sector == 1 && target.posY > py) return false;
        if (sector == 0 && target.posX < px) return false;
        if (sector == 3 && target.posY < py) return false;
        if (sector == 4 && target.posY > py && target.posX < px) return false;
        if (sector == 5 && target.posY > py && target.posX > px) return false;
        if (sector == 6 && target.posY < py && target.posX > px) return false;
        if (sector == 7 && target.posY < py && target.posX < px) return false;
        return true;
    }


    /** Whether a kind-5 unit may be targeted. */
    static boolean isAttackable(Unit b) {
        // Mode 2 to 8 is allowed, but kind is checked first, so any non-kind-5 unit is rejected
        // whatever its mode.
        boolean validMode = (b.mode == 2 ||
                b.mode == 5 || b.mode == 3 || b.mode == 4 || b.mode == 6 || b.mode == 7 || b.mode == 8);
        if (b.kind != 5) return false;
        if (b.spriteIndex == 38) return false;
        if (!validMode) return false;
        if (GameEngine.isImmune(b.templateId)) return false;
        return true;
    }


    /**
     * Returns the first unit the given unit can target, or null if none.
     * Searches the unit list first, then the cells around the unit.
     */
    static Unit findNearestTarget(Unit self, boolean multiSelect) {
        int mx = self.posX, my = self.posY;
        int searchRadius = GridMetrics.halfPanel << 8;
        Unit focus = activeModel;
        Unit first = Unit.activeHead;

        // Scanning starts after activeModel when multiSelect is set or the focus is not kind 5.
        // Otherwise it starts at the list head.
        if (multiSelect || focus != null && focus.kind != 5 && focus.next != null) {
            first = focus.next;
        }

        for (Unit b = first; b != null; b = b.next) {
            if (canTargetUnit(self, b)) return b;
        }
        if (!multiSelect && focus != null && focus.kind == 5 && focus.next != null) {
            for (Unit b = focus.next; b != null; b = b.next) {
                if (canTargetUnit(self, b)) return b;
            }
        }

        GameEngine.computeSearchArea(mx, my);
        if (Unit.allUnits == null) return null;
        setSearchRect(GameEngine.searchRect[0], GameEngine.searchRect[1],
                GameEngine.searchRect[2] - GameEngine.searchRect[0],
                GameEngine.searchRect[3] - GameEngine.searchRect[1]);
        for (int ai = 0; ai < 4; ai++) {
            // Bucket indices outside 0 to allUnits.length - 1 are skipped. At most four cells are
            // scanned, and the first targetable unit is returned.
            if (Unit.cellBuckets[ai] > -1 && Unit.cellBuckets[ai] < Unit.allUnits.length) {
                for (Unit candidate = Unit.allUnits[Unit.cellBuckets[ai]]; candidate != null; candidate = candidate.next) {
                    if (canTargetUnit(self, candidate)) return candidate;
                }
            }
        }
        return null;
    }


    /** Starts a battle shot at the given unit unless one is already running. */
    static void startBattle(Unit entity) {
        // While maxTicks is under 1000 a battle is running. Setting it to 0 below marks one as
        // started; resetBattle restores 1000.
        if (maxTicks < 1000) return;

        int x = entity.posX;
        int y = entity.posY;

        int sgx, sgy, tgx, tgy;

        if (activeModel != null) {
            sgx = activeModel.posX;
            sgy = activeModel.posY;
            tgx = activeModel.getPosX();
            tgy = activeModel.getPosY();
        } else {
            avoidObstacles(x + (1 << 8 - 1) >> 8, y + (1 << 8 - 1) >> 8, entity.direction);
            // The start point is taken from GameCanvas.intersectX/Y after avoidObstacles and
            // shifted from pixels into fixed point.
            sgx = GameCanvas.intersectX << 8;
            sgy = GameCanvas.intersectY << 8;
            tgx = sgx;
            tgy = sgy;
        }

        maxTicks = 0;
        int dx = entity.posX - sgx;
        int dy = entity.posY - sgy;
        int shotSpeed = GameEngine.weaponStat(8, 3);
        int shotSpread = GameEngine.weaponStat(8, 1);

        GameEngine.spawnEffect(tgx, tgy, 8);
        GameEngine.playSound(1, 29, false);
        GameEngine.playSound(2, 28, false);
        // The random offset is (r1 * r2) << 8, because multiplication binds tighter than the
        // shift. Its sign follows dx and dy, so it leans toward the entity; a zero difference
        // counts as positive.
        GameEngine.launchShot(sgx + (dx < 0 ? -1 : 1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8),
                sgy + (dy < 0 ? -1 : 1) * (GameCanvas.random(1, 4) * GameCanvas.random(1, 4) << 8),
                shotSpeed, shotSpread, entity, true);
        battleState = 1;

        countdown.setSequence(entity.sprite.sequence);
        // The countdown plays the entity's current sequence plus 16.
        countdown.playSequence(entity.sprite.sequenceIndex + 16, 1);
    }


    /** Tests the line from the given point against each edge of the visible area, stopping at the first edge it crosses. */
    static void avoidObstacles(int gx, int gy, int dir) {
        // The line runs from the point one screen width or height back against the direction's
        // offsets.
        int wx = gx - GameEngine.directionOffsets[dir * 2] * GameCanvas.screenWidth;
        int wy = gy - GameEngine.directionOffsets[dir * 2 + 1] * (GameCanvas.screenHeight + 40);

        // The visible area is inset 10 px on the left and top and 20 px on the right and bottom.
        // Height is screenHeight + 40. With a 240 px screen and camera x 0, left is 10 and right
        // is 220.
        int left = SpriteAnimator.cellState[0][13] + 10;
        int right = SpriteAnimator.cellState[0][13] + GameCanvas.screenWidth - 20;
        int top = SpriteAnimator.getCellY(0) + 10;
        int bottom = SpriteAnimator.getCellY(0) + GameCanvas.screenHeight + 40 - 20;

        // The edges are tried in the order top, bottom, left, right. The first one that reports a
        // crossing ends the search.
        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, left, top, right, top)) return;

        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, left, bottom, right, bottom)) return;

        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, left, top, left, bottom)) return;

        if (1 == GameCanvas.lineIntersect(gx, gy, wx, wy, right, top, right, bottom)) return;
    }


    static void resetBattle() {
        // Restores the idle sentinel so that startBattle can run again.
        activeModel = null;
        maxTicks = 1000;
        battleState = 0;
    }


    /**
     * Call this only once per unit: spriteIndex gains 15 and positions are shifted into fixed
     * point. A second call would multiply positions by 256. loadIdx needs at least seven entries.
     */
    public void initUnit(int[] loadIdx) {
        idleTicks3 = -1;
        bufferX = 0;
        drawState = -1;
        actionCount = 0;
        ambushTicks = 0;
        jitter = GameCanvas.random(124, 165);
        airborne = false;
        owner.frameCount = 1;
        owner.spriteIndex += 15;
        // positions are stored in 24.8 fixed point from here on
        owner.posX = owner.posX << 8; owner.posY = owner.posY << 8;
        owner.ammo = owner.maxHp = 40;

        owner.flags &= ~3;

        // loadIdx[5] == -1 means no animated sequence, so the fixed frame in loadIdx[6] is used
        // instead.
        if (loadIdx[5] != -1) {
            placeModelAt(GameEngine.animSets[owner.spriteIndex], owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
            owner.sprite.playSequence(loadIdx[5], -1);

            applyEffect(this, 0, owner.direction, animDir);

            owner.setAnimation(owner.sprite.sequenceIndex, owner.sprite.frameIndex, false);
        } else {
            owner.frameIndex = loadIdx[6];
            owner.computeBounds(owner.frameIndex);
        }

        // The box starts 7 px above the position and is 16 px tall. A posY of 100 << 8 gives top
        // 93 << 8 and bottom 109 << 8.
        owner.bounds[1] = owner.posY - (7 << 8);
        owner.bounds[5] = 16 << 8;
        owner.bounds[3] = owner.bounds[1] + owner.bounds[5];

        owner.baseFrame = 0;

        stateBytes[3] = 0;
        updateAnimation();

        airborne = false;

        owner.targetIndex = -1;

        mode = 0;
        facing2 = -1;

    }


    /**
     * Draws this unit for the current frame together with its selection,
     * health and target markers.
     */
    public void updateUnit2() {
        // The player's action is cancelled before the cull check, so it happens even when this
        // unit is off screen.
        if (attackLocked && GameEngine.player.behavior.linkedUnit == owner) {
            GameEngine.player.behavior.cancelAction();
        }
        if (Unit.isCulled(owner)) {
            return;
        }

        if (stateBytes[3] == 2 || stateBytes[3] == 44) return;

        // The index is bounds-checked before selectionOrder is read. The && order guards both the
        // null check and the range check.
        if (GameEngine.selectedUnit == owner || GameEngine.activeScript != -1 && GameEngine.levelId == 382 &&
                GameEngine.selectionIndex > 0 && GameEngine.selectionOrder != null
                && GameEngine.selectionIndex < GameEngine.selectionOrder.length &&
                GameEngine.selectionOrder[GameEngine.selectionIndex] == depth) {
            GameEngine.uiAnims[16].paintModule(GameCanvas.graphics, 1, 3, owner.sprite.x, owner.sprite.y, 0, 0, 0);
        }

        int dleft = owner.posX + (1 << 8 - 1) >> 8;
        int dtop = owner.posY + (1 << 8 - 1) >> 8;
        dleft -= SpriteAnimator.cellState[0][13];
        dtop -= SpriteAnimator.getCellY(0);

        int width = (owner.histW[0] + (1 << 8 - 1) >> 8);
        int height = (owner.histH[0] + (1 << 8 - 1) >> 8);

        if (GameEngine.zoomMode) {
            dleft -= GameEngine.viewX;
            dtop -= GameEngine.viewY;
        }

        if ((stateBytes[3] == 18 || stateBytes[3] == 19 || idleTicks3 != -1) && isTargetNear() == 1) {
            GameEngine.uiAnims[16].paintModule(GameCanvas.graphics, 3, 1, owner.sprite.x, owner.sprite.y, 0, 0, 0);
        }

        if (owner.kind == 4) {
            // Here + binds tighter than <<, so each pixel sum is converted to fixed point as a
            // whole.
            if (GameEngine.activeScript != -1 && GameEngine.levelId == 388 && GameEngine.zoomMode &&
                    GameEngine.focusUnit == owner && isAreaClear(SpriteAnimator.cellState[0][13] + GameEngine.viewX << 8,
                    SpriteAnimator.getCellY(0) + GameEngine.viewY << 8,
                    SpriteAnimator.cellState[0][13] + GameEngine.viewX + GameEngine.viewW << 8,
                    SpriteAnimator.getCellY(0) + GameEngine.viewY + GameEngine.viewH << 8)) {
                GameEngine.areaReached = true;
            }

            // marks are hidden while a script entry other than 816/817 is not running, unless power is 5
            boolean hidden = owner.targetIndex != -1
                    && !(hasScriptEntry(owner.targetIndex, stateBytes[10])
                            && GameEngine.scripts[owner.targetIndex][stateBytes[10]] != 816
                            && GameEngine.scripts[owner.targetIndex][stateBytes[10]] != 817)
                    && getPower(this) != 5;
            if (!hidden) {
                if (GameEngine.zoomMode) {
                    drawSelectionMark((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.viewX, (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - GameEngine.viewY, this);
                    drawHealthBar((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.viewX, (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - GameEngine.viewY, this);
                } else {
                    drawSelectionMark((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13], (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0), this);
                    drawHealthBar((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13], (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0), this);
                }
            }
        }

        owner.updateAnimation();

        KeyCodes fs = owner.sprite.sequence;
        if (owner.sprite.sequenceIndex != -1) {
            int ai = fs.getModuleFlags(owner.sprite.sequenceIndex, owner.sprite.frameIndex);

            owner.render(fs, ai, owner.canStand());

            owner.render(fs, ai, fs.getFrameFlags(owner.sprite.sequenceIndex, owner.sprite.frameIndex));
        }

        if (!GameEngine.zoomMode) {
            applyVelocity();
            if (airborne && GameEngine.markerId != -1) {
                int halfSize = 24;

                // A small yellow triangle 8 px wide sits 39 px above the unit, with its tip
                // pointing down. It gets a black outline.
                GameCanvas.graphics.setColor(0x00FFFF00);
                int tipX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
                int tipY = (owner.posY + (1 << 8 - 1) >> 8) - (halfSize >> 1) - SpriteAnimator.getCellY(0) - 39;
                int rightX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + 4;
                int rightY = (owner.posY + (1 << 8 - 1) >> 8) - (halfSize >> 1) - SpriteAnimator.getCellY(0) - 8 - 39;
                int leftX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 4;
                int leftY = (owner.posY + (1 << 8 - 1) >> 8) - (halfSize >> 1) - SpriteAnimator.getCellY(0) - 8 - 39;
                GameCanvas.fillTriangle(GameCanvas.graphics, tipX, tipY, rightX, rightY, leftX, leftY);

                GameCanvas.graphics.setColor(0x000000);

                drawTriangleOutline(tipX, tipY, rightX, rightY, leftX, leftY);
            }
        }

        // The cursor updates only for kind 4 in state 23 with charges left, or in state 46.
        if (owner.kind == 4 && (stateBytes[3] == 23 && this.chargeCount > 0 ||
                stateBytes[3] == 46)) {
            updateCursor();
        }

        if ((owner.flags & 0x020) == 32 && !GameEngine.cutscene && GameEngine.tipCount > 0) {
            if (stateBytes[3] == 29 && GameEngine.tipCount > 3) {
                performAction(GameEngine.getString(5762));
            } else if (stateBytes[3] == 9 && GameEngine.hintFlag != 0 && GameEngine.elapsed <= 750) {
                performAction(GameEngine.getString(5763));
            }
        }

        // clickX == -1 means no click is pending, so nothing is overlaid.
        if (attackLocked && GameEngine.player.behavior.linkedUnit == owner && clickX != -1) {
            owner.sprite.sequence.setElevation(GameEngine.player.elevation);
            owner.sprite.sequence.setFacing(GameEngine.player.direction);
            int flip = 0;
            // Flip bit 1 of the player's sprite maps to bit 0 of the draw flags.
            if ((GameEngine.player.sprite.getTransform() & (1 << 1)) != 0) flip |= (1 << 0);
            GameEngine.animSets[GameEngine.player.spriteIndex].paintModule(
                    GameCanvas.graphics, clickY, clickX,
                    GameEngine.player.sprite.x, GameEngine.player.sprite.y, flip, 0, 0
            );
        }

    }


    int baseValue;

    public int range;

    public int limit;

    public int amount;

    public int priority;

    public int weight;

    static Unit sharedUnit = null;

    static Unit lastUnit = null;

    static boolean globalLock;

    public static boolean paused = false;

    static Unit pendingUnit = null;

    static Unit previousUnit = null;

    static boolean nearFlag;

    int behaviourState;

    static int globalCounter;

    static int sharedIndex;

    boolean disengaged;

    static int baseDelay = 1000;

    static int sharedRouteIndex = 0;

    int tick;

    public int bonusPoints;

    int approachTimer;

    public Unit goalUnit;

    static int[] approachTable;

    public int targetX2;

    /**
     * Static members read through a null reference never dereference it, so this initialiser
     * cannot throw a NullPointerException.
     */
    static final int combinedOffset = ((UnitController) null).baseOffset + ((UnitController) null).extraOffset;

    static int headingIndex = -1;

    static int idleState;

    int unitIdleCounter;

    int anchorX;

    int anchorY;

    public static int frameIndex;

    Unit meleeTarget;

    public static byte[] frameData;

    public int dirChanged;

    public static int[][] stepTable;


    /**
     * Runs one frame of behaviour. The scripted command in lastCommand is handled first; the
     * general state in stateBytes[3] then decides the rest. Reaching zero ammo calls die() before
     * the cooldown check, so a unit on cooldown still dies.
     */
    public void updateBehaviour() {
        switch (lastCommand) {
            case 16:
                switch (getPower(this)) {
                    case 173:
                        if (owner.sprite.isFinished()) {
                            owner.ammo = 0;
                            applyEffect(this, 174, owner.direction, 1);
                            GameEngine.onAmmoEmptied();
                            handleState(7, owner);
                        }
                        break;
                }
                break;
            case 17:
                switch (getPower(this)) {
                    case 167:
                        if (owner.sprite.isFinished()) {
                            target = goalUnit;
                            anchorX = goalUnit.posX;
                            anchorY = goalUnit.posY;
                            owner.velocityX = 0;
                            owner.velocityY = 0;
                            applyEffect(this, 168, owner.direction, 1);
                            handleState(18, owner);
                            // Approach time limit, counted down by frameDelta in command 18.
                            approachTimer = 1500;
                        }
                        break;
                }
                break;
            case 18:
                targetX2 = goalUnit.posX;
                targetY2 = goalUnit.posY;
                owner.velocityX = (targetX2 - owner.posX) / 250;
                owner.velocityY = (targetY2 - owner.posY) / 250;
                idleTicks = 0;
                int MAX = 0;
                if (goalUnit != null) {
                    // Adding 128 before the shift rounds to the nearest whole unit, because the
                    // shift binds after the subtraction: 1 << 8 - 1 is 1 << 7. For example, 384
                    // (1.5 units) gives (384 + 128) >> 8 = 2.
                    MAX = (mixValues(goalUnit.posX - owner.posX, goalUnit.posY - owner.posY) + (1 << 8 - 1)) >> 8;
                }
                // Within 22 whole units the unit snaps onto the goal and holds it. Flag 0x400 set
                // here keeps the goal out of normal updates until it is cleared further down.
                if ((goalUnit != null) && (MAX <= 22)) {
                    anchorX = owner.posX = goalUnit.posX;
                    anchorY = owner.posY = goalUnit.posY;
                    owner.velocityX = 0;
                    owner.velocityY = 0;
                    applyEffect(this, 169, owner.direction, 1);
                    handleState(19, owner);
                    goalUnit.behavior.mode = 4;
                    goalUnit.flags |= 0x400;
                    goalUnit.behavior.handleState(20, goalUnit);
                } else {
                    approachTimer -= GameCanvas.frameTime;
                    // On timeout both sides are released: this unit goes to mode 1 and the goal to
                    // mode 2.
                    if (approachTimer <= 0) {
                        lastCommand = -1;
                        mode = 1;
                        goalUnit.behavior.mode = 2;
                        return;
                    }
                    if (owner.posX < goalUnit.posX) {
                        owner.sprite.setTransform(2);
                    } else {
                        owner.sprite.setTransform(0);
                    }
                    // Four times the base speed. Dividing by speedDivisor and scaling by
                    // frameDelta makes the distance depend on elapsed time, not frame count.
                    owner.speed = speedTable[1] << 2;
                    owner.velocityX = owner.speed / GameEngine.speedDivisor;
                    if (owner.posX > goalUnit.posX) {
                        owner.velocityX = -(owner.speed / GameEngine.speedDivisor);
                    }
                    owner.posX += owner.velocityX * GameCanvas.frameTime;
                    applyEffect(this, 168, owner.direction, 1);
                }
                break;
            case 19:
                switch (getPower(this)) {
                    case 169:
                        if (owner.sprite.isFinished()) {
                            applyEffect(this, 170, owner.direction, -1);
                            handleState(7, owner);
                        }
                        break;
                }
                break;
            case 20:
                // The bonus is read from the second entry of this frame's five-entry row in
                // frameTable.
                bonusPoints += frameTable[5 * frameIndex + 1] + 500;
                applyEffect(this, 144, owner.direction, 1);
                setAction(16, GameEngine.player);
                owner.ammo -= GameEngine.ammoDrain;
                mode = 1;
                setGoalOffset();
                lastCommand = -1;
                break;
            case 21:
                switch (getPower(this)) {
                    case 164:
                        if (owner.sprite.isFinished()) {
                            handleState(7, owner);
                        }
                        break;
                }
                break;
            case 22:
                int count = 0;
                if (meleeTarget != null) {
                    if ((owner.blocker == null) || (owner.blocker.kind != 2)) {
                        owner.speed = speedTable[1] << 2;
                        owner.velocityX = owner.speed / GameEngine.speedDivisor;
                        if (owner.posX > meleeTarget.posX) {
                            owner.velocityX = -(owner.speed / GameEngine.speedDivisor);
                        }
                        owner.posX += owner.velocityX * GameCanvas.frameTime;
                        applyEffect(this, 162, owner.direction, 1);
                    }
                }
                break;
            case 23:
                switch (getPower(this)) {
                    case 160:
                        if (owner.sprite.isFinished()) {
                        }
                        break;
                }
                break;
            case 24:
                clearModel(this);
                if (canMoveBetween(owner, meleeTarget, false)) {
                    owner.speed = speedTable[1];
                    owner.velocityX = owner.speed / GameEngine.speedDivisor;
                    // The sign is the reverse of command 22, so the unit moves away from
                    // meleeTarget.
                    if (owner.posX < meleeTarget.posX) {
                        owner.velocityX = -(owner.speed / GameEngine.speedDivisor);
                    }
                    owner.posX += owner.velocityX * GameCanvas.frameTime;
                } else {
                    applyEffect(this, 165, owner.direction, -1);
                    handleState(7, owner);
                    lastCommand = -1;
                }
                break;
        }
        int action = getPower(this);
        switch (action) {
            case 140:
            case 142:
            case 144:
                // Once one of these animations finishes, the next id is played, e.g. 140 is
                // followed by 141.
                if (owner.sprite.isFinished()) {
                    applyEffect(this, action + 1, owner.direction, -1);
                }
                break;
        }
        updateTimers();
        if (stateBytes[3] == 45) {
            drifting = true;
        }
        if (owner.targetIndex >= 0) {
            if (getPower(this) == 15) {
                if (owner.sprite.isFinished()) {
                    applyEffect(this, 0, owner.direction, -1);
                }
                return;
            }
        }
        if ((stateBytes[3] == 0) || (stateBytes[3] == 13) || (stateBytes[3] == 23)) {
            if ((owner.flags & 0x20) == 32) {
                rank = GameEngine.activeRank;
                if (tryDisengage()) {
                    return;
                }
            }
        }
        if (owner.ammo <= 0) {
            die();
            return;
        }
        if (actionCooldown > 0) {
            return;
        }
        if (stateBytes[3] == 18) {
            if (isTargetNear() != 0) {
                tickApproach(GameEngine.player.posX, GameEngine.player.posY);
                return;
            }
        }
        if ((mode2 == 7) && (GameEngine.player.behavior.stateBytes[16] == 4)) {
            if (owner == (GameEngine.player.behavior.target)) {
                { owner.speed = 0; }
                updateVelocityFromTile();
                setFacingToward(GameEngine.player.posX, GameEngine.player.posY);
                applyEffect(this, 0, owner.direction, -1);
                return;
            }
        }
        // AI runs only when the unit is selected, has a depth, or a command is active; otherwise
        // renderPlayer() handles it.
        if ((GameEngine.isSelected(this) || (depth != -1) || (GameEngine.activeCommand != -1))) {
            if ((owner.flags & 0x40000000) != 0) {
                applyEffect(this, 17, owner.direction, animDir);
                if (owner.targetIndex >= 0) {
                    resetSelection();
                }
                return;
            }
            // Units held through flag 0x400 skip AI, unless in state 16. The hold ends once
            // idleTicks passes 1000 or ammo runs out.
            if (((owner.flags & 0x400) != 0x400) || (stateBytes[3] == 16)) {
                if (stateBytes[3] == 19) {
                    tickIdle2();
                } else if (owner.targetIndex >= 0) {
                    resetSelection();
                } else if (drifting) {
                    if (idleTicks3 != -1) {
                        if (isTargetNear() != 0) {
                            // Every active unit with a behaviour gets its stored action from
                            // idleTicks3; -1 marks it as used so this does not repeat.
                            for (Unit u = Unit.activeHead; u != null; u = u.next) {
                                if (u.behavior != null) {
                                    u.behavior.setAction((byte) u.behavior.idleTicks3, GameEngine.player);
                                    u.behavior.idleTicks3 = -1;
                                }
                            }
                            return;
                        }
                    }
                    // In state 0 tryDisengage() is tried only when flag 0x20 is set; if it fails,
                    // the unit chases.
                    if ((stateBytes[3] == 0) && (((owner.flags & 0x20) != 32) || ((owner.flags & 0x20) == 32 && !tryDisengage()))) {
                        updateChase2();
                    } else {
                        update();
                    }
                } else if (stateBytes[3] == 7) {
                    if (owner.speed != 0) {
                        refreshState();
                    }
                    updateRoute();
                    idleTicks = 0;
                } else if (stateBytes[3] == 36) {
                    if (owner.speed != 0) {
                        refreshState();
                    }
                    tickIdle();
                    idleTicks = 0;
                } else {
                    updateAnimation();
                }
            } else if ((idleTicks > 1000) || (owner.ammo <= 0)) {
                if (owner.ammo <= 0) {
                    if (stateBytes[3] == 15) {
                        GameEngine.clearAim(target2);
                    }
                    handleState(7, (Unit) null);
                } else {
                    owner.flags &= ~0x400;
                }
            }
        } else {
            renderPlayer();
        }
    }


    /**
     * Path tables hold 7 shorts per point: x, y, four step entries and a heading bitset.
     * Coordinates are whole units, shifted here into 8-bit fixed point.
     */
    static public int pointX(int group, int p) {
        return GameEngine.pathTables[group][(p * 7) + 0] << 8;
    }


    static public int pointY(int group, int p) {
        return GameEngine.pathTables[group][(p * 7) + 1] << 8;
    }


    /**
     * step must be 0..3. The short packs a point index in the low byte and a group in the high
     * byte.
     */
    static public short getPathStep(int group, int p, int step) {
        return GameEngine.pathTables[group][(p * 7) + 2 + step];
    }


    /**
     * The target is the path point relative to the current cell, plus up to 24 units of random
     * jitter on each axis. The byte casts make point indices or groups above 127 negative; the
     * check in updateChase2 rejects those.
     */
    public void resetTo(int g, int pi) {
        targetX = pointX(g, pi) + snapX();
        targetY = pointY(g, pi) + snapY();
        targetX += GameCanvas.random(-(24 << 8), 24 << 8);
        targetY += GameCanvas.random(-(24 << 8), 24 << 8);
        stateBytes[1] = (byte) pi;
        stateBytes[2] = (byte) g;
        setFacingToward(targetX, targetY);
        applyEffect(this, 25, owner.direction, -1);
    }


    public void placeAt(int cell, int g, int pi) {
        // A cell index is row-major: with 10 columns, cell 23 is column 3, row 2.
        targetX = pointX(g, pi) + (((cell % GameEngine.mapColumns) * GameEngine.cellWidth) << 8);
        targetY = pointY(g, pi) + (((cell / GameEngine.mapColumns) * GameEngine.cellHeight) << 8);
        targetX += GameCanvas.random(-(24 << 8), 24 << 8);
        targetY += GameCanvas.random(-(24 << 8), 24 << 8);
        stateBytes[1] = (byte) pi;
        stateBytes[2] = (byte) g;
        setFacingToward(targetX, targetY);
        applyEffect(this, 25, owner.direction, -1);
    }


    /**
     * Points the unit at the nearest point, by Manhattan distance, of the path in its cell, or of
     * a neighbour cell's path when its own cell has none. Does nothing without path tables or
     * outside the map.
     */
    public void snapToTile() {
        if (GameEngine.pathTables == null) {
            return;
        }
        // Position within the cell in whole units, rounded, the same frame the path coordinates
        // use.
        int ux = (owner.posX - snapX() + (1 << 8 - 1)) >> 8;
        int uy = (owner.posY - snapY() + (1 << 8 - 1)) >> 8;
        if (GameEngine.cellIndexAt(owner.posX, owner.posY) >= 0 && GameEngine.cellIndexAt(owner.posX, owner.posY) < GameEngine.cellMap.length) {
            int k = GameEngine.groupAt(owner.posX, owner.posY);
            int idx = GameEngine.cellIndexAt(owner.posX, owner.posY);
            int closestPathPoint = -1;
            // Start larger than any distance, so the first point always wins.
            int closestPathDistance = 268435455;
            if (GameEngine.pathTables[k] == null) {
                // no path here: borrow one from a neighbouring cell
                int[] offsets = {1, -GameEngine.mapColumns, -1, GameEngine.mapColumns};
                for (int i = 0; i < 4; i++) {
                    int neighboridx = idx + offsets[i];
                    if (neighboridx >= 0 && neighboridx < GameEngine.cellCount) {
                        // The low 6 bits of a cell entry give its path group.
                        int neighbork = GameEngine.cellMap[neighboridx] & 63;
                        if (((i & 1) == 1) || ((((idx / GameEngine.mapColumns) == (neighboridx / GameEngine.mapColumns))))) {
                            if ((neighboridx >= 0)
                                    && (neighboridx < GameEngine.cellCount)
                                    && (GameEngine.pathTables[neighbork] != null)) {
                                idx = neighboridx;
                                k = neighbork;
                                break;
                            }
                        }
                    }
                }
                if (GameEngine.pathTables[k] == null) {
                    return;
                }
            }
            short[] path = GameEngine.pathTables[k];
            for (int i = 0; i < (path.length / 7); i++) {
                int x = path[(i * 7) + 0];
                int y = path[(i * 7) + 1];
                x -= ux;
                y -= uy;
                int d = Math.abs(x) + Math.abs(y);
                if (d < closestPathDistance) {
                    closestPathDistance = d;
                    closestPathPoint = i;
                }
            }
            resetTo(k, closestPathPoint);
        }
    }


    public int snapX() {
        // Cell origin in fixed point: the rounded position snapped down to a multiple of the cell
        // width.
        return ((((owner.posX + (1 << 8 - 1)) >> 8) / GameEngine.cellWidth) * GameEngine.cellWidth) << 8;
    }


    public int snapY() {
        return ((((owner.posY + (1 << 8 - 1)) >> 8) / GameEngine.cellWidth) * GameEngine.cellWidth) << 8;
    }


    public void setCode(int code) {
        // Stored as a byte, so only -128..127 survive.
        owner.targetIndex = (byte) code;
        stateBytes[10] = 0;
    }


    /**
     * Path-following wander, run once idleTicks reaches 200. Includes attack checks, random pauses
     * and choosing the next path point.
     */
    public void updateChase2() {
        if (!canReachTarget()) {
            if (dirChanged == -1) {
                GameEngine.activeCount -= 1;
                if (GameEngine.activeCount < 0) {
                    GameEngine.activeCount = 0;
                }
            }
            renderPlayer();
            return;
        }
        update(false);
        if (!owner.dead) {
            if (owner.speed > GameEngine.runSpeedThreshold) {
                applyEffect(this, 39, (byte) (owner.direction & 3), -1);
            } else if (owner.speed > 0) {
                applyEffect(this, 25, (byte) (owner.direction & 3), -1);
            } else {
                applyEffect(this, 0, (byte) (owner.direction & 3), -1);
            }
        }
        if (idleTicks < 200) {
            return;
        }
        // Attack checks run only on even frames for selected units, and never in state 45.
        owner.flags &= ~0x40;
        if (stateBytes[3] != 45) {
            if (bonusPoints <= 0) {
            }
            if (GameEngine.pathTables == null) {
                return;
            }
            if (GameEngine.isSelected(this)) {
                if ((GameCanvas.frameCount & 1) == 0) {
                    if (tryAttackNearby() || tryCharge() || tryEscape()) {
                        return;
                    }
                }
            }
        }
        if (chargeCount > 0) {
            chargeCount -= GameCanvas.frameTime;
        }
        if (cooldown2 > 0) {
            {
                // applyDamage changes velocity; it is restored so the pause does not change
                // motion.
                int vx = owner.velocityX;
                int vy = owner.velocityY;
                applyDamage(speedTable[0]);
                owner.velocityX = vx;
                owner.velocityY = vy;
            }
            updateHeading();
            if (cooldown2 > 0) {
                cooldown2 -= GameCanvas.frameTime;
            }
            applyEffect(this, 0, owner.direction, animDir);
            if (cooldown2 > 0) {
                return;
            }
            cooldown2 = 0;
            applyEffect(this, 0, owner.direction, -1);
        } else {
            deathDamage += GameCanvas.frameTime;
        }
        // deathDamage builds up by frameDelta while not paused; past 100000 each frame has a 15%
        // chance of a pause. A random value of 2 gives a 400 pause.
        if ((deathDamage > 100000) && (GameCanvas.random(0, 100) < 15)) {
            cooldown2 = GameCanvas.random(2, 60) * 200;
            deathDamage = 0;
            { owner.speed = 0; }
            updateVelocityFromTile();
            applyEffect(this, 0, owner.direction, -1);
            return;
        } else if ((owner.posX == owner.prevX) && (owner.posY == owner.prevY) && (owner.speed > 0)) {
            if ((owner.velocityX == 0) && (owner.velocityY == 0)) {
            }
        }
        if (owner.speed > 0) {
            byte lastDir = owner.direction;
            updateHeading();
            if (lastDir != owner.direction) {
                if (owner.speed > 0) {
                    applyEffect(this, 39, owner.direction, -1);
                }
            }
        }
        if (isNearTarget()) {
            byte direction = stateBytes[2];
            // Group and point index come from stateBytes and may be negative or stale, so they are
            // checked before the table read.
            if ((direction < 0)
                    || (direction >= GameEngine.pathTables.length)
                    || (GameEngine.pathTables[direction] == null)
                    || (stateBytes[1] < 0)
                    || ((stateBytes[1] * 7) >= GameEngine.pathTables[direction].length)) {
                applyEffect(this, 0, owner.direction, animDir);
                drifting = false;
                return;
            }
            // bits 0..3: which headings lead on from this path point
            int bitset = GameEngine.pathTables[direction][(stateBytes[1] * 7) + 6] & (int) 0xFF;
            int by = -1;
            int i = 0;
            byte bi = -1;
            byte bs = -1;
            if (!GameEngine.isSelected(this)) {
                int x = distanceTo(GameEngine.player.posX, GameEngine.player.posY);
                int bx = x / 4;
                if (((bitset >> bx) & 1) == 1) {
                    short v = getPathStep(direction, stateBytes[1], bx);
                    bi = (byte) (v & 0xFF);
                    bs = (byte) ((v >> 8) & 0xFF);
                }
                if ((bi != -1) && (by >= 0)) {
                    owner.direction = (byte) bx;
                    placeAt(bs, bs, bi);
                }
            }
            if (bi == -1) {
                // Tries each allowed heading, stopping at random (50%) on one that is not a
                // reversal. If none stops the loop, the last allowed heading is used, even a
                // reversal. Reverse of heading 1 is (1 + 2) & 3 = 3.
                for (; i < 4; i++) {
                    if (((bitset >> i) & 1) == 1) {
                        by = i;
                        if ((GameCanvas.random(0, 100) > 50) && (by != ((owner.direction + 2) & 3))) {
                            break;
                        }
                    }
                }
                if (by >= 0) {
                    short v = getPathStep(direction, stateBytes[1], by);
                    bi = (byte) (v & 0xFF);
                    bs = (byte) ((v >> 8) & 0xFF);
                }
            }
            if (bi == -1) {
                // No way on from this point: pause for a random 500 to 15000.
                cooldown2 = GameCanvas.random(1, 30) * 500;
                { owner.speed = 0; }
                updateVelocityFromTile();
                return;
            } else {
                // Same group: aim within this cell; otherwise placeAt takes bs as both cell and
                // group.
                if (bs == direction) {
                    resetTo(direction, bi);
                } else {
                    placeAt(bs, bs, bi);
                }
            }
            if ((by == -1) || (by == ((owner.direction + 2) & 3))) {
                if (bs == -1) {
                    cooldown2 = GameCanvas.random(1, 30) * 500;
                    idleTicks = 0;
                    { owner.speed = 0; }
                    updateVelocityFromTile();
                }
            }
        }
        {
            // regenerate also changes velocity; it is restored for the same reason as above.
            int vx = owner.velocityX;
            int vy = owner.velocityY;
            regenerate(speedTable[1]);
            owner.velocityX = vx;
            owner.velocityY = vy;
        }
        updateHeading();
        idleTicks = 0;
    }


    /**
     * The radius is 24 units (6144 in fixed point). States 3 and 4 count as arrived once past the
     * target's line along the heading. Other states need the unit strictly inside a 48-unit square
     * round the target.
     */
    public boolean isNearTarget() {
        int range = 24 << 8;
        if (stateBytes[3] == 3) {
        }
        // in states 3 and 4 only the axis of travel is checked
        if ((stateBytes[3] == 3) || (stateBytes[3] == 4)) {
            if (stateBytes[3] == 3) {
            }
            switch (owner.direction) {
                case 0:
                    if (owner.posX > targetX - (range)) {
                        return true;
                    }
                    break;
                case 1:
                    // Heading 1 is up, with y growing downward, so arrival is measured from below
                    // the target.
                    if (owner.posY < targetY + range) {
                        return true;
                    }
                    break;
                case 2:
                    if (owner.posX < targetX + range) {
                        return true;
                    }
                    break;
                case 3:
                    if (owner.posY > targetY - range) {
                        return true;
                    }
                    break;
            }
        } else {
            if ((owner.posX > targetX - range)
                    && (owner.posX < targetX + range)
                    && (owner.posY > targetY - range)
                    && (owner.posY < targetY + range)) {
                return true;
            }
        }
        return false;
    }


    public void faceTarget(int p) {
        setFacingToward(target.posX, target.posY);
    }


    public void faceEntity(Unit u) {
        setFacingToward(u.posX, u.posY);
    }


    public void setFacingToward(int ux, int uy) {
        owner.direction = computeFacing(ux, uy);
    }


    public byte getFacingToward(Unit u) {
        return computeFacing(u.posX, u.posY);
    }


    /**
     * 0 right, 1 up, 2 left, 3 down, from the larger axis. Ties go to the vertical, and a zero
     * offset keeps the current heading.
     */
    public byte computeFacing(int ux, int uy) {
        int distx, disty;
        byte dir = owner.direction;
        disty = uy - owner.posY;
        distx = ux - owner.posX;
        if (Math.abs(disty) < Math.abs(distx)) {
            if (distx < 0) {
                dir = 2;
            } else if (distx > 0) {
                dir = 0;
            }
        } else {
            if (disty < 0) {
                dir = 1;
            } else if (disty > 0) {
                dir = 3;
            }
        }
        return dir;
    }


    int velX;

    public int actionDelay;

    static int accumX = 0;

    static UnitController activeUnit;

    static int[] pathYs = new int[5];


    // The low byte of command selects the action, the next byte carries its amount or state.
    public void applyAction(int command, Unit other) {
        switch (command & 0xFF) {
            case 2: {
                if (this.stateBytes[3] != 2) {
                    break;
                }
                if (!this.tryStepOnto(other, GameEngine.contactMode == 1)) {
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
                        if (GameEngine.player.behavior.stateBytes[0] != 2) {
                            this.owner.targetIndex = -1;
                            this.finishAction();
                        } else {
                            this.owner.speed = 0;
                            this.updateVelocityFromTile();
                        }
                    } else if ((this.owner.flags & 0x20) == 32) {
                        this.setAction(9, GameEngine.player);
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
                if (GameEngine.markedDropType != -1 && GameEngine.markedDropType == this.stateBytes[5] && this.stateBytes[3] != 45) {
                    this.handleState(12, other);
                    this.airborne = false;
                    if (this.stateBytes[3] != 15 && (this.owner.flags & 0x80000000) != 0x80000000) {
                        if ((this.owner.flags & 0x20) == 32) {
                            this.issueOrder(other, 27, 1);
                        } else {
                            this.setAction(9, other);
                            if (other == GameEngine.player && GameEngine.eventId >= 0) {
                                this.issueOrder(other, 34, 2);
                            }
                        }
                    }
                }
                if (this.owner.ammo <= 0) {
                    GameEngine.onUnitDefeated(this.owner, true);
                    if (other != null) {
                        GameEngine.addKill();
                    }
                    // Clamp so an overkill does not leave negative ammo.
                    this.owner.ammo = 0;
                    this.owner.flags |= 0x400;
                    if (this.stateBytes[15] == 1) {
                        if (!GameEngine.altDeathAnim) {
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
                GameEngine.spawnEffect(this.owner.posX, this.owner.posY, 2, 0, -1, -1);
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
                        GameEngine.addKill();
                    }
                }
                if (this.stateBytes[3] == 18) {
                    this.finishAction();
                    this.owner.targetIndex = -1;
                }
                if (GameEngine.scripted && this.stateBytes[3] == 0) {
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
                if (GameEngine.dropsDisabled || (GameEngine.stageFlags & 0x2000) != 0) break;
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
                GameEngine.spawnParams[11] = 0;
                GameEngine.spawnParams[0] = 7;
                GameEngine.spawnParams[2] = tileX;
                GameEngine.spawnParams[3] = tileY;
                GameEngine.spawnParams[10] = -1;
                GameEngine.spawnParams[4] = 0;
                GameEngine.spawnParams[5] = 0;
                Unit clone = Unit.spawn(GameEngine.spawnParams);
                clone.flags = 0;
                clone.behavior.speedTable[2] = 1;
                if (GameEngine.levelId == 366 && this.stateBytes[5] == 11) {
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
                clone.velocityX = 0;
                clone.velocityY = 0;
                clone.speed = 0;
                clone.direction = 0;
                if (this.stateBytes[5] == 1 || this.stateBytes[5] == 13) {
                    this.stateBytes[5] = 11;
                }
                if (this.stateBytes[5] == 11) {
                    clone.behavior.speedTable[2] = (short)GameCanvas.random(5, 30);
                } else {
                    clone.behavior.speedTable[2] = (short)GameCanvas.random(1, 5);
                }
                clone.updateAnimation();
                if (GameEngine.markedDropType == this.stateBytes[5] && GameEngine.markedDropType != -1) {
                    clone.flags |= 0x800;
                    GameEngine.registerMarkedDrop(clone);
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
                if (GameEngine.eventId != -1 && ((this.owner.flags & 0x800000) == 0x800000 || (this.owner.flags & 0x1000) == 4096)) {
                    GameEngine.pendingEvent = 5719;
                    GameEngine.fireEvent();
                }
                // other is dereferenced here, so case 11 requires a non-null other.
                if ((other.flags & 0x40000000) == 0x40000000) break;
                this.updateVelocityTowards(other, false);
                if (other == GameEngine.player) {
                    scanForIntruders();
                }
                if (GameEngine.lightHits && this.stateBytes[3] != 45) {
                    // Command 9 alone carries amount 0, so this takes no ammo and only runs case
                    // 9's state and target updates.
                    this.applyAction(9, other);
                } else if (Math.abs(other.velocityX) + Math.abs(other.velocityY) > 2000 / GameEngine.speedScale << 8) {
                    // The shift binds before |, so the remaining ammo becomes the amount byte.
                    // Case 9 keeps only the low 8 bits of it, so ammo above 255 arrives reduced
                    // modulo 256.
                    this.applyAction(9 | this.owner.ammo << 8, other);
                } else {
                    // 2569 is 0x0A09: action 9 with an amount of 10.
                    this.applyAction(2569, other);
                }
                if (this.owner.ammo <= 0) {
                    GameEngine.onUnitDefeated(this.owner, false);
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
                if ((this.owner.flags & 0x20) == 32 && GameEngine.guardState == 0 && other == GameEngine.player) {
                    raiseStance();
                }
                this.actionCooldown = 2;
                this.owner.ammo -= n;
                if (GameEngine.markedDropType != -1 && GameEngine.markedDropType == this.stateBytes[5]) {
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
                    } else if (this.actionCount < GameCanvas.random(0, 100) && (this.owner.flags & 0x800) != 2048 && this.bufferX != 1
                            && (this.stateBytes[3] < 27 || this.stateBytes[3] > 42) || (this.owner.flags & 0x80000000) == 0x80000000
                            || (this.owner.flags & 0x8000) == 32768) {
                        this.setAction(7, other);
                    } else {
                        this.setAction(9, other);
                    }
                }
                if (this.owner.ammo <= 0) {
                    GameEngine.onUnitDefeated(this.owner, true);
                    GameEngine.addMeleeKill();
                    this.owner.ammo = 0;
                    this.actionCooldown = 4;
                    this.owner.flags |= 0x400;
                    if (this.stateBytes[15] == 1) {
                        if (GameEngine.altDeathAnim) {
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
                if (other == GameEngine.player && other.behavior.stateBytes[17] < 3) {
                    this.owner.posX += (GameEngine.directionTable[other.direction * 4 * 2] > 0 ? 1 : (GameEngine.directionTable[other.direction * 4 * 2] == 0 ? 0 : -1)) * (1 << 8);
                }
                if (other == GameEngine.player && other.behavior.stateBytes[17] >= 2) {
                    int dir = GameEngine.directionTable[other.direction * 4 * 2];
                    if ((dir > 0 ? 1 : (dir == 0 ? 0 : -1)) > 0) {
                        this.owner.sprite.setTransform(0);
                    } else {
                        this.owner.sprite.setTransform(2);
                    }
                }
                if (other == GameEngine.player && other.behavior.stateBytes[17] == 3) {
                    // The division binds before the shift: half the frame-table entry, converted
                    // to 8.8 units.
                    this.owner.posX += (frameTable[(other.behavior.stateBytes[17] + 1) * frameIndex + 2] / 2 << 8) * (GameEngine.directionTable[other.direction * 4 * 2] > 0 ? 1 : (GameEngine.directionTable[other.direction * 4 * 2] == 0 ? 0 : -1));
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
                this.target.updateBounds();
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
            if (GameEngine.player.behavior.followCount > 0) {
                UnitController unitController = GameEngine.player.behavior;
                --unitController.followCount;
            }
            boolean hasGoal = this.goalUnit != null;
            released = GameEngine.player.behavior.releaseSlot(this.owner);
            if ((n = GameEngine.player.behavior.countSlots()) > 0) {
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
                        if (GameEngine.player.behavior.pathNodes[(byte)dir] != null) {
                            GameEngine.player.behavior.pathNodes[(byte)dir].behavior.mode = 1;
                            GameEngine.player.behavior.pathNodes[(byte)dir].behavior.setGoalOffset();
                            GameEngine.player.direction = (byte)dir;
                        }
                    }
                    if (n > 1) {
                        if (GameEngine.player.behavior.pathNodes[3] != null) {
                            GameEngine.player.behavior.toggleSlot(GameEngine.player.behavior.pathNodes[3]);
                        } else if (GameEngine.player.behavior.pathNodes[1] != null) {
                            GameEngine.player.behavior.toggleSlot(GameEngine.player.behavior.pathNodes[1]);
                        }
                    }
                    boolean found = false;
                    // Only the first unit in mode 3 is promoted to mode 2 and given a slot.
                    for (Unit u = Unit.activeHead; u != null && !found; u = u.next) {
                        if (u.behavior == null || u.behavior.mode != 3) continue;
                        found = true;
                        GameEngine.player.behavior.toggleSlot(u);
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
        if (GameEngine.player.behavior.target == this.owner && (this.owner.flags & 0x800) != 2048) {
            scanForIntruders();
        }
        this.updatePursuit();
        // A revived unit returns here with 100 ammo, skipping the drop, the flag reset and the
        // defeat count.
        if (GameEngine.reviveMode && (this.owner.flags & 0x20) == 32) {
            this.owner.ammo = 100;
            this.setAction(7, GameEngine.player);
            return;
        }
        if ((this.owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE && GameEngine.isObjective(this) && !GameEngine.scripted) {
            GameEngine.playSound(2, 42, false);
        } else if (GameEngine.isObjective(this) && !GameEngine.scripted) {
            GameEngine.playSound(2, 41, false);
        }
        if (this.owner.ammo <= 0 && (this.owner == GameEngine.player.behavior.target2 || this.owner == UnitController.entityHead) && (this.owner.flags & 0x800) != 2048 && GameEngine.scoringEnabled) {
            recordHit((this.owner.flags & 0x20) == 32);
        }
        // Drop the static reference so it does not keep pointing at a dead controller.
        if (this == activeUnit) {
            activeUnit = null;
        }
        if (GameEngine.eventId != -1 && (this.stateBytes[3] == 3 || this.stateBytes[3] == 43 || this.stateBytes[3] == 44 || (this.owner.flags & 0x800000) == 0x800000 || (this.owner.flags & 0x1000) == 4096)) {
            GameEngine.pendingEvent = 5719;
            GameEngine.fireEvent();
        }
        this.owner.lastLayer = this.owner.layer;
        // The drop is spawned before posY is lowered, so it uses the position the unit died at.
        this.handleState(12, (Unit)null);
        Unit unit = this.owner;
        unit.posY -= 3 << 8;
        GameEngine.assignGroup(this.owner, 7);
        this.owner.kind = 6;
        this.idleTicks = 0;
        this.cameraOffset = 3000;
        // 1025 is 0x401, so flags 0x400 and 0x1 are set, and only flag 0x20 and the sign flag
        // survive.
        this.owner.flags = 1025 | (this.owner.flags & 0x20) | (this.owner.flags & Integer.MIN_VALUE);
        this.owner.ammo = 0;
        this.stateBytes[14] = -1;
        this.owner.velocityX = 0;
        this.owner.velocityY = 0;
        this.owner.speed = 0;
        this.updateVelocityFromTile();
        int unitType = getPower(this);
        // Types 165, 170 and 174 die without a death effect.
        if (unitType != 165 && unitType != 170 && unitType != 174) {
            if (this.stateBytes[15] == 1) {
                if (!GameEngine.altDeathAnim) {
                    UnitController.applyEffect(this, 19, this.owner.direction, 1);
                } else {
                    UnitController.applyEffect(this, 78, this.owner.direction, 1);
                }
            } else {
                UnitController.applyEffect(this, 17, this.owner.direction, -1);
            }
        }
        ++GameEngine.defeatCount;
        GameEngine.onUnitDied();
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
            boolean isGrunt = GameEngine.levelId == 362 && (this.owner.flags & 0x800) == 2048;
            // || binds loosest. The limits are 102400 (400 << 8) in general and 204800 (800 << 8)
            // for flagged units on level 362. Beyond the limit the route is cancelled and the unit
            // returns in state 0.
            if (this.testCellBlocked(this.targetX, this.targetY) > 102400 && !isGrunt || this.testCellBlocked(this.targetX, this.targetY) > 204800) {
                this.setAction(0, null);
                this.owner.speed = GameEngine.returnSpeed;
                this.updateVelocityFromTile();
                UnitController.applyEffect(this, 39, this.owner.direction, -1);
                this.cancelRoute();
                return;
            }
        }
        this.faceTarget();
        if (this.owner.speed != GameEngine.walkSpeed) {
            this.owner.speed = GameEngine.walkSpeed;
        }
        this.updateVelocityFromTile();
        UnitController.applyEffect(this, 39, this.owner.direction, -1);
    }




    public int speedLevel;


    public int dirY;

    int cooldownLeft;


    /**
     * The entries are 0,0,2,2,4,4,6,6,4,4,2,2: each value appears twice, rising and then falling.
     */


    public boolean isDefending;


    int offsetX;



    int cooldownElapsed;



    static int hudFlashTimer;


    static int[] pathCosts = new int[9216];


    Unit goalUnit2;


    int actionLock;

    int fadeStep, fadeDuration;


    public static int cooldownTicks;

    public static int delay2;


    public int targetKills;


    static int alertThreshold, fleeThreshold;


    static byte[] costTable1;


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
                ammo -= GameCanvas.frameTime / 4;
            }

            if(target == GameEngine.player && getPower(this) == 144 && owner.sprite.frameIndex > 0) {
                
                // The integer division happens before the multiply, so any remainder of runSpeed /
                // acceleration is dropped before scaling by frame time.
                int step = GameEngine.runSpeed / GameEngine.acceleration * GameCanvas.frameTime;
                
                // Stores the position from before the move. faceTargetDirection compares posX/posY
                // against damage/burst to tell whether a unit has moved.
                owner.prevX = owner.posX;
                owner.prevY = owner.posY;
                owner.lastLayer = owner.layer;
                
                // Adds the rounded displacement along the target's facing. Precedence makes this
                // (vector * step + 128) >> 8, because "8 - 1" binds before "<<" and "+" binds
                // before ">>". The index advances 8 entries per direction.
                owner.posX += GameEngine.dirVectors[target.direction * 4 * 2] * step + (1 << 8 - 1) >> 8;
                clearModel(this);
                enqueueSorted(owner, true);
                target.updateBounds();
                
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
            chargeCount -= GameCanvas.frameTime;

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
                GameEngine.threatTime += GameCanvas.frameTime;
                
                if((owner.flags & 0x20) == 0 || GameEngine.heatLevel > 3) {
                    
                    if(stateBytes[0] <= 0 && (owner.flags & 0x20) == 0) {
                        
                        if((owner.flags & 0x800) != 0 && GameEngine.heatLevel > 0) {
                            issueOrder(target, 41, 1);
                            return;
                        }
                        
                        // "&&" binds before "||", so the first group holds when neither item is
                        // equipped or flag 0x800 is clear. A higher actionCount makes falling back
                        // to state 7 less likely against the 0-100 roll.
                        if((GameEngine.equippedItem != 356 && GameEngine.equippedItem != 355 || (owner.flags & 0x800) == 0) && actionCount < GameCanvas.random(0, 100))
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
                    
                    chargeCount += GameCanvas.frameTime;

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
                        
                        chargeCount += GameCanvas.frameTime;
                        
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
                        GameEngine.playSound(0, 3, false);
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
                        
                        int tTileType = GameCanvas.random(0, 4); 

                        int bestIndex = 0;

                        // This starting value is larger than any expected result, so the first
                        // positive result is taken. Zero results are skipped, and if none
                        // qualifies the index stays -1.
                        int tTileRand = 268435455;

                        int tTileIndex = -1;
                        
                        int r = 0;

                        // Pick the nearest node of this cell.
                        for(int i = 0; i < tGridLen; i++) {
                            r = testCellBlocked(tileCenterX(tGridIndex, i), tileCenterY(tGridIndex, i)); 
                        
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
                            tileCenterX(tGridIndex, grid), 
                            tileCenterY(tGridIndex, grid));
                        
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
                        attackTimer += GameCanvas.frameTime;
                        
                        if(attackTimer > 1000) {
                            GameEngine.spawnExplosion(owner.posX, owner.posY, 50, 10000, owner);
                            owner.ammo = 0;
                            return;
                        }
                        
                        owner.speed = 0;
                        applyEffectTo(owner, 24, owner.direction, -1);
                        return;
                    }
                    
                    if(dist <= 900 && layerGap <= 2) {
                        if(inRange != 0) {
                            GameEngine.threatTime += GameCanvas.frameTime >> 3;
                            attackTimer += GameCanvas.frameTime;
                            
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
                                GameEngine.spawnEffect(owner.posX, owner.posY, 2, 0, 0, GameCanvas.random(0, 4));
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
                
                chargeCount += GameCanvas.frameTime;
                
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
                                ((actionCount >= GameCanvas.random(10, 100) || (owner.flags & 0x800) == 2048))) {
                        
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
                    offsetX += GameCanvas.random(-span >> 1, span >> 1);
                
                fadeStep = GameEngine.player.posX + offsetX;
                fadeDuration = GameEngine.player.posY;
                break;
                
            case 1:
                offsetY = -span * 4;
                offsetX = 0;
                
                if(mode == 2) {
                    offsetX += GameCanvas.random(-span >> 1, span >> 1);
                    offsetY += GameCanvas.random(-span, span);
                }
                
                fadeStep = GameEngine.player.posX;
                fadeDuration = GameEngine.player.posY + offsetY;
                break;
                
            case 2:
                offsetX = -span * 4;
                offsetY = 0;
                
                if(mode == 2)
                    offsetX += GameCanvas.random(-span >> 1, span >> 1);
                
                fadeStep = GameEngine.player.posX + offsetX;
                fadeDuration = GameEngine.player.posY;
                break;
                
            case 3:
                offsetY = span * 4;
                offsetX = 0;
                
                if(mode == 2) {
                    offsetX += GameCanvas.random(-span >> 1, span >> 1);
                    offsetY += GameCanvas.random(-span, span);
                }
                
                fadeStep = GameEngine.player.posX;
                fadeDuration = GameEngine.player.posY + offsetY;
                break; 
            default:
                // For any other facing, the goal point is a random spot within ±11520 (22.5 units)
                // of the player and does not depend on the offsets chosen below.
                fadeStep = GameEngine.player.posX + GameCanvas.random(-(45 << 8) / 2, (45 << 8) / 2);
                fadeDuration = GameEngine.player.posY + GameCanvas.random(-(45 << 8) / 2, (45 << 8) / 2);
                
                // followCount rotates successive followers through the four diagonal quadrants.
                switch(GameEngine.player.behavior.followCount % 4) {
                    case 0:
                        offsetX = span * 4 + GameCanvas.random(-span << 1, span << 1);
                        offsetY = span * 4 + GameCanvas.random(-span << 1, span << 1);
                        break;
                        
                    case 1:
                        offsetX = -span * 4 - GameCanvas.random(-span << 1, span << 1);
                        offsetY = span * 4 + GameCanvas.random(-span << 1, span << 1);
                        break;
                        
                    case 2:
                        offsetX = -span * 4 - GameCanvas.random(-span << 1, span << 1);
                        offsetY = -span * 4 - GameCanvas.random(-span << 1, span << 1);
                        break; 
                        
                    case 3:
                        offsetX = span * 4 + GameCanvas.random(-span << 1, span << 1);
                        offsetY = -span * 4 - GameCanvas.random(-span << 1, span << 1);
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
        if(GameEngine.player.posX != GameEngine.player.prevX || GameEngine.player.posY != GameEngine.player.prevY) {
            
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
        if(owner.posX == owner.prevX && owner.posY == owner.prevY && owner.speed != 0) {
            // The increment stores into the field before the modulo, so 3 wraps to 0.
            owner.direction = (byte) (++owner.direction % 4);
        }
        
    }


    public void resetState5() {
        actOnTurn(false);
    }



  public int lastY;


  public int powerLevel;

  static Unit anchorModel = null;

  static boolean fireFlagB;

  int dmgType;

  int facingDir;

  int stepIndex;

  boolean isMoving;

  int animState;

  int nextTile;

  int interpX;

  int flashTimer;

  int moveTimer;

  int accumulatedMove;

  static int globalTimer;

  static GameResource resource;

  public static int shakeFrames;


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
      if (cooldown4 <= GameCanvas.viewHeight + 40 << 8)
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
      if (!forced && deathDamage < GameEngine.weaponStat(stateBytes[0], 4))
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
          && (target.speed != 0 || target.speed == 0 && 98 >= GameCanvas.random(0, 100)))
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
              dist = GameEngine.mapWidth * step + dist;
              break;
            case 2:
              dist = dist + step;
              break;
            case 3:
              dist = dist - GameEngine.mapWidth * step;
              break;
          }
        }

        spawnAtCell(dist, true);

        GameEngine.playSound(1, 36, false);
        return;
      }
      else
      {

        ambushTicks += GameCanvas.frameTime;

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

          waitTicks += GameCanvas.frameTime;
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
      rate = (GameEngine.weaponStat(stateBytes[0], 3) & 0xFF) - attackPenalty() / 16;
      if (rate < 0)
      {
        rate = 0;
      }
    }

    boolean playerAggro = other == GameEngine.player && other.behavior.aggressive;
    // In mode 5 an aggressive player has a 75% chance of a zero amount.
    if (playerAggro && mode2 == 5 && 75 >= GameCanvas.random(0, 100))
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
        int rangeNear = GameCanvas.viewHeight + 40;
        int rangeFar = GameEngine.sightRange / 2;
        int dist = magnitude(
            owner.posX - GameEngine.player.posX + (1 << 8 - 1) >> 8,
            owner.posY - GameEngine.player.posY + (1 << 8 - 1) >> 8);
        // The angle steps by 64 per direction here (direction 1 gives 192), while
        // findChargeDirection steps by 16.
        int headingX = GameCanvas.cos(256 - 16 * GameEngine.player.direction * 4) << 8;
        headingX /= GameEngine.animSpeed;
        int angle = 256 - 16 * GameEngine.player.direction * 4;
        int headingY = GameCanvas.cos(GameCanvas.quarterTurn - angle) << 8;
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
    for (Unit cursor = Unit.activeHead; cursor != null; cursor = cursor.next)
    {
      if (cursor.behavior != null && cursor.behavior.stateBytes[3] == 23)
      {
        return false;
      }
    }

    // The threshold 70 << 8 is 17920.
    if (getCellValue(GameEngine.player.posX, GameEngine.player.posY) < 70 << 8
        && GameCanvas.random(0, 100) < 5)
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
    if (GameCanvas.random(0, 10) <= 3)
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
    int headingX = GameCanvas.cos(256 - 16 * other.direction) << 8;
    headingX /= GameEngine.animSpeed;
    int angle = 256 - 16 * other.direction;
    int headingY = GameCanvas.cos(GameCanvas.quarterTurn - angle) << 8;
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
    for (Unit cursor = Unit.activeHead; cursor != null; cursor = cursor.next)
    {
      if (cursor.behavior != null && cursor.behavior.stateBytes[3] == 23)
      {
        // This is found once, before the candidate loop, so a second action-23 pair is never
        // started while one exists.
        guardB = true;
        break;
      }
    }

    for (Unit candidate = Unit.activeHead; candidate != null; candidate = candidate.next)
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
            && GameCanvas.random(0, 100) * 2 < 15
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
            owner.velocityX = GameEngine.dirVectors[charge * 2] * (owner.speed / GameEngine.animSpeed);
            owner.velocityY = GameEngine.dirVectors[charge * 2 + 1] * (owner.speed / GameEngine.animSpeed);

            int headingX = GameCanvas.cos(256 - 16 * owner.direction) << 8;
            headingX /= GameEngine.animSpeed;
            int angle = 256 - 16 * owner.direction;
            int headingY = GameCanvas.cos(GameCanvas.quarterTurn - angle) << 8;
            headingY /= GameEngine.animSpeed;
            byte b = 13;
            if (owner.direction == 3 && owner.velocityX > 0
                || owner.direction == 1 && owner.velocityX < 0
                || owner.direction == 2 && owner.velocityY > 0
                || owner.direction == 0 && owner.velocityY < 0)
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

    for (Unit cursor = Unit.activeHead; cursor != null; cursor = cursor.next)
    {
      if (cursor.kind != 4 || cursor == owner || cursor == GameEngine.player
          || (owner.flags & 32) == 32 && (cursor.flags & 32) == 32
          || (cursor.flags & 2048) != 0)
      {
        continue;
      }

      // Units in state 9 or 27+ are less likely to be picked.
      int i2 = GameCanvas.random(0, 100);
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
    GameEngine.hudBoxes[2].setPalette(1);
    GameEngine.drawText(GameEngine.hudBoxes[2], message, owner.sprite.x, owner.sprite.y - 120, 3);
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
      GameEngine.speechAnim.advance(GameCanvas.frameTime);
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
    int roll = GameCanvas.random(0, 101);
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
      cameraOffset -= GameCanvas.frameTime;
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
      owner.velocityX = (int) ((long) (BASE_VELOCITY_X >> 1) * GameCanvas.cos(32) + (1 << 8 - 1) >> 8) << 1;
      owner.velocityY = (int) ((long) BASE_VELOCITY_Y * GameCanvas.cos(GameCanvas.quarterTurn - 32) + (1 << 8 - 1) >> 8) << 1;
    }
    else
    {
      owner.velocityX = BASE_VELOCITY_X >> 1;
      owner.velocityY = BASE_VELOCITY_Y * 3;
    }
    if (nextTile == -1)
    {
      // Interpolation starts from the current position when no layer change is pending.
      interpX = owner.posX;
      flashTimer = owner.posY;
    }
    // dirX and kills act as signed multipliers, so kills 0 leaves velY at 0.
    owner.velocityX *= dirX;
    owner.velocityY *= kills;

    animId = animState;
    animDir = 1;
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
          GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, dirX, kills);
          GameEngine.refreshView();
        }
        SpriteAnimator sprite = owner.sprite;
        // The sprite origin is the rounded cell minus cellState[0][13] horizontally and minus
        // originY(0) vertically.
        int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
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
          GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, dirX, kills);
          GameEngine.refreshView();
          SpriteAnimator sprite = owner.sprite;
          int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
          int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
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
          GameEngine.followCamera(interpX + (1 << 8 - 1) >> 8, flashTimer + (1 << 8 - 1) >> 8, dirX, kills);
          GameEngine.refreshView();
        }
        SpriteAnimator sprite = owner.sprite;
        int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
        int newX = spriteX;
        SpriteAnimator anim = sprite;
        anim.x = newX;
        anim.y = spriteY;
      }
      SpriteAnimator sprite = owner.sprite;
      int spriteX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
      int spriteY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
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


    final int baseSpeedLevel;

    public int defence;


    public static int defaultCount = 20;

    static int[] pointsX = new int[3];

    static int[] pointsY = new int[3];

    static boolean sharedFlag;

    static final int[] offsetPattern = {0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -1, -1};

    static int limitMax = 1000;

    public int damageStep;

    // interpolated position (world)


    /**
     * Arc state is shared by beginJump, the drop search and advanceMovement. endY and lastY hold
     * the start point in whole pixels. deltaX and baseY hold the full displacement, and halfDx and
     * accumulatedY the midpoint. halfDz is the peak height and fallSpeed the progress.
     */
    int endY;

    int minY;

    int halfDx;

    int deltaX;

    int baseY;

    int bounceCount;

    int fallSpeed;

    int gunLevel;


    short mapOffset2;


    static int[] buffer = new int[1024];

    static byte[] data;


    public int lastStep;


    /**
     * Climbs or steps down in one of four directions. A climb target must be exactly two levels
     * above owner.layer. A step-down target must be exactly two levels below. targetX2 and
     * targetY2 are set to the aimed cell even when the move fails.
     */
    public boolean tryPathStep(int positionIndex, int dx, int dy) {

        if (mode2 == 7) {
            return false;
        }


        if (GameEngine.lockId != -1 && ! GameEngine.lockReleased) {
            return false;
        }


        if (Unit.isOnOpenGround(owner)) {
            return false;

        }
        int newPos = -1, newPos2 = -1;
        if (dx != 0 && dy != 0) {
            // for 4 directions only
            return false;

        }

        int myLayer = owner.layer;

        this.targetX2 = owner.posX;
        this.targetY2 = owner.posY;
        animState = 2;



        if (dx != 0 && dy == 0) {
            // Refuses a sideways move that would leave the current row; otherwise the flat index
            // would wrap to the neighbouring row.
            if (positionIndex / GameEngine.mapWidth != (positionIndex + dx) / GameEngine.mapWidth) {
                return false;

            }

            // The sideways climb target is one column over and two rows up.
            newPos = positionIndex + dx - (GameEngine.mapWidth << 1);

            if ((GameEngine.tileAt(positionIndex) & ~0xe0) != owner.layer) {
                // not the same height
                return false;

            }
        } else if (dy < 0) {
            // move up
            newPos = positionIndex - GameEngine.mapWidth * 3;
            newPos2 = positionIndex - (GameEngine.mapWidth << 1);

        } else {

            if (GameEngine.isStepTile(GameEngine.tileAt(positionIndex - GameEngine.mapWidth))) {
                newPos = positionIndex - GameEngine.mapWidth;
            } else {
                // A move two rows down happens only when "the cell below is kind 64" differs from
                // isSpecialA(). Otherwise the unit stays in place.
                if (((GameEngine.tileAt(positionIndex + GameEngine.mapWidth) & 0xe0) == 64) == ! isSpecialA()) {
                    newPos = positionIndex + (GameEngine.mapWidth << 1);
                } else {
                    newPos = positionIndex;
                }


            }


        }

        int mapSize = GameEngine.mapWidth * GameEngine.mapHeight;
        if (newPos >= 0 && newPos < mapSize) {
            // This parses as ((tile & 0xe0) == 128) == false, so kind-128 cells are never climb
            // targets.
            if ((GameEngine.tileAt(newPos) & 0xe0) == 128 == false) {

                int tileLevel = GameEngine.tileAt(newPos) & ~0xe0;
                int position = newPos / GameEngine.mapWidth;
                int positionX = newPos - position * GameEngine.mapWidth;
                // This is the target cell's centre in fixed point: column 3 gives (3 * 24 + 12) <<
                // 8 = 21504.
                this.targetX2 = positionX * 24 + 12 << 8;
                this.targetY2 = position * 24 + 12 << 8;


                if (tileLevel - 2 == owner.layer) {
                    if (velY == 0) {
                        // Player climbs need a held input. Starting from endX -1, the first five
                        // calls only count up and report success without moving. The climb runs on
                        // the sixth call, once endX has reached 4. Other units climb on the first
                        // call.
                        if (owner == GameEngine.player && 4 > this.endX) {

                            this.endX ++;
                            return true;
                        }
                        this.endX = - 1;

                        int startRow = positionIndex / GameEngine.mapWidth;
                        int startCol = positionIndex - startRow * GameEngine.mapWidth;
                        if (dx != 0 && dy == 0) {
                            // For dx < 0 the unit is placed on the start cell's right boundary,
                            // and for dx > 0 on its left.
                            owner.posX = startCol * 24 + (dx < 0 ? 24 : 0) << 8;
                            owner.posY = startRow * 24 + 12 - 1 << 8;
                        } else if (dy < 0) {
                            owner.posX = startCol * 24 + 12 - 1 << 8;
                            owner.posY = startRow * 24 + 12 - 3 << 8;
                        } else {
                            owner.posX = startCol * 24 + 12 - 1 << 8;

                            if (GameEngine.isStepTile(GameEngine.tileAt(positionIndex - GameEngine.mapWidth))) {
                                owner.posY = startRow * 24 + 18 - 1 << 8;
                            } else {
                                owner.posY = startRow * 24 + 24 + 18 - 1 << 8;

                            }
                        }
                        // The layer switches when the climb starts, not when it ends.
                        owner.layer = tileLevel;

                        this.nextTile = - 1;

                        this.dirX = dx;
                        this.kills = dy;

                        return true;
                    }
                }
            }
        }
        if (dy < 0 && newPos2 >= 0 && newPos2 < mapSize) {
            if ((GameEngine.tileAt(newPos2) & 0xe0) == 128 == false) {

                int tileLevel = GameEngine.tileAt(newPos2) & ~0xe0;
                int position = newPos2 / GameEngine.mapWidth;
                int positionX = newPos2 - position * GameEngine.mapWidth;

                this.targetX2 = positionX * 24 + 12 << 8;
                this.targetY2 = position * 24 + 12 << 8;

                if (tileLevel - 2 == owner.layer) {
                    if (velY == 0) {
                        // This is the same hold as the three-row climb, but the limit is 8. From
                        // -1 that gives nine holding calls, and the climb runs on the tenth.
                        if (owner == GameEngine.player && 8 > this.endX) {

                            this.endX ++;
                            return true;
                        }
                        this.endX = - 1;

                        int startRow = positionIndex / GameEngine.mapWidth;
                        int startCol = positionIndex - startRow * GameEngine.mapWidth;
                        owner.posX = startCol * 24 + 12 - 1 << 8;
                        owner.posY = startRow * 24 + 12 - 3 << 8;

                        owner.layer = tileLevel;

                        this.nextTile = - 1;

                        this.dirX = dx;
                        this.kills = dy;

                        return true;
                    }
                }
            }
        }

        /// move down
        animState = 3;
        // The step-down target must be neither kind 128 nor kind 64. Only nextTile is set here;
        // the unit is not moved.
        targetX2 = owner.posX;
        if (dx != 0 && dy == 0) {
            if (((dx < 0 && ((owner.posX + (1 << 8 - 1) >> 8) / 24 == 0)) ||
                (dx > 0 && GameEngine.mapWidth == (owner.posX + (1 << 8 - 1) >> 8) / 24))) {
                return false;

            }
            newPos = positionIndex + dx + (GameEngine.mapWidth << 1);
            int position = newPos / GameEngine.mapWidth;

            // A sideways step aims 16 pixels over, not at the next cell's centre.
            this.targetX2 = owner.posX + dx * (16 << 8);
            this.targetY2 = 24 * position + 12 << 8;

        } else if (dy > 0) {
            newPos = positionIndex + GameEngine.mapWidth * 3;
            int position = newPos / GameEngine.mapWidth;
            this.targetY2 = 24 * position + 12 << 8;
        } else {
            newPos = positionIndex - GameEngine.mapWidth;
            targetY2 = owner.posY;
        }
        if (newPos >= 0 && newPos < mapSize) {
            if ((GameEngine.tileAt(newPos) & 0xe0) == 128 == false && (GameEngine.tileAt(newPos) & 0xe0) == 64 == false) {

                int tileLevel = GameEngine.tileAt(newPos) & ~0xe0;
                if (tileLevel + 2 == owner.layer) {
                    if (velY == 0) {
                        this.nextTile = tileLevel;
                        this.endX = - 1;
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public boolean tryMoveSafely(int targetX3, int dx, int dy) {
        if (mode2 != 7) {
            boolean result = false;
            if (isSpecialA()) {
            } else {
                result = findTargetAndMove(targetX3, dx, dy);
            }
            return result;
        }
        return false;


    }


    public void clearState() {
    }


    public void updateMovement2() {
        advanceMovement();


    }


    public boolean findTargetAndMove(int startPos, int dx, int dy) {
        if (velY > 0) {
            return false;
        }

        if (mode2 == 19) {
            return false;

        }

// If both horizontal and vertical delta are non-zero, collapse to one axis (dx or dy)
        if (dx != 0 && dy != 0) {
            if (owner.direction == 2 || owner.direction == 0) {
                dy = 0;
            } else {
                dx = 0;
            }
        }


        // These flags record which move this call starts: cheatEnabled for a gap jump, debugMode
        // for a drop arc.
        debugMode = false;
        cheatEnabled = false;
        int mapLayer = blockedTicks;
        int mapWidth = GameEngine.mapWidth;
        // Positions are 8.8 fixed point. Adding 128 before the shift rounds to the nearest pixel,
        // and dividing by 24 gives the cell. For example, posX 5000 gives (5000 + 128) >> 8 = 20
        // pixels, which is cell 0.
        int prevX = (owner.posX + (1 << 8 - 1) >> 8) / 24;
        int prevY = (owner.posY + (1 << 8 - 1) >> 8) / 24;
        int eaterX = mapWidth;
        int eaterY = GameEngine.mapHeight;
        int rawDx = dx;
        int rawDy = dy;
        dx = dx > 0 ? 1 : dx == 0 ? 0 : - 1;
        dy = dy > 0 ? 1 : dy == 0 ? 0 : - 1;
        int startIndex = GameEngine.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));

        int maxDepth = - 1;

        int bestLayer = - 1;
        boolean foundLower = false;
        int maxSteps = 5;
        if (dx != 0 && dy != 0) {
            maxSteps = 3;
        }
        if (mode2 == 13) {
            maxSteps = owner.layer;
        }
        if (rawDx == 0) {
            if (tryPathStep(startPos, rawDx, rawDy)) {
                return false;
            }
        }
        // The scan covers maxSteps + 1 cells, normally six. Cells outside the map are skipped
        // rather than blocking.
        for (int step = 1; step <= maxSteps + 1; step ++) {
            int eaterNext = startIndex + step * dx + step * dy * mapWidth;

            if (prevX + step * dx < 0 || prevX + step * dx >= eaterX || prevY + step * dy < 0 || prevY + step * dy >= eaterY) {
                continue;
            }
            int phase = GameEngine.tileAt(eaterNext) & ~0xe0;
            // A kind-224 cell anywhere in the scan cancels the whole move, including the
            // fallbacks.
            if ((GameEngine.tileAt(eaterNext) & 0xe0) == 224) {
                return false;

            }
            if (phase < owner.layer) {
                foundLower = true;

            }


            // A cell at the unit's own level that comes after a lower cell is a gap to jump
            // across.
            if (phase == owner.layer && foundLower) {
                beginJump(step * dx, step * dy, step);
                this.nextTile = owner.layer;
                cheatEnabled = true;
                return true;
            }
            // The scan stops at a cell at or above the unit's level, or at one of kind 192 or 128.
            // Level 31 blocks only a sideways scan.
            if (phase >= owner.layer && (phase != 31 || phase == 31 && dy == 0)
                    || (GameEngine.tileAt(eaterNext) & 0xe0) == 192 || (GameEngine.tileAt(eaterNext) & 0xe0) == 128) {
                break;
            }
            // Drop candidates come only from vertical scans and must be below level 31. The
            // highest level wins, and on equal levels the nearest cell is kept.
            if (phase < owner.layer && phase > bestLayer && dx == 0 && phase < 31
                    && (GameEngine.tileAt(eaterNext) & 0xe0) == 64 == isSpecialA()) {
                maxDepth = step;
                bestLayer = phase;
            }
        }
        if (tryPathStep(startPos, rawDx, rawDy)) {
            return false;
        }
        if (maxDepth != - 1 && bestLayer != - 1) {
            if (dy > 0) {
                // When moving down, a step tile just before the drop cell lengthens the jump by
                // two cells.
                if (GameEngine.isStepTile(GameEngine.tileAt(startIndex + (maxDepth - 1) * dx + (maxDepth - 1) * dy * mapWidth))) {
                    maxDepth += 2;
                }
            }

            if (canRetreat(owner.layer, bestLayer)) {
                beginJump(maxDepth * dx, maxDepth * dy, maxDepth);
                // This must follow beginJump, because startPhase inside it clears damageStep.
                if (owner.layer - bestLayer >= 6) {
                    setPenalty(owner.layer - bestLayer);
                }
                if (dy < 0) {
                    owner.layer = bestLayer;
                }
                // This doubles the rate set by beginJump; for example, 64 becomes 128.
                gunLevel *= 2;
                this.nextTile = bestLayer;
            }
            // Returns true even when checkCooldown held the drop back. Callers tell the cases
            // apart by blockedTicks == -1.
            return true;
        } else {
            // no step found: look for a lower cell that can be reached by a jump
            int arcStart = 0;
            int timeStep = 32;
            if (dy == 0) {
                int startCol = (owner.posX + (1 << 8 - 1) >> 8) / 24;
                int startRow = (owner.posY + (1 << 8 - 1) >> 8) / 24;
                // For drop d, the landing cell is d - 1 columns ahead and d + 1 rows down, at
                // level owner.layer - d. For example, layer 10 with drop 3 lands two columns over,
                // four rows down, on level 7. From d = 7 on, the landing cell stays at five
                // columns and seven rows.
                for (int drop = 2; drop < 31; drop ++) {
                    int landCol = startCol + (drop - 1) * dx;
                    int landRow = startRow + (drop + 1);
                    boolean clear = true;
                    if (prevX + dx * (drop - 1) < 0 || prevX + dx * (drop - 1) >= eaterX || prevY + (drop + 1) < 0 || prevY + (drop + 1) >= eaterY) {
                        continue;
                    }
                    int aheadLayer = GameEngine.tileAt(startIndex + dx * (drop - 2 + 1)) & ~0xe0;
                    int landIndex = startIndex + (drop + 1) * mapWidth + dx * (drop - 1);

                    if (drop > 6) {
                        landCol = startCol + 5 * dx;
                        landRow = startRow + 7;
                        landIndex = startIndex + 7 * mapWidth + dx * 5;
                    }
                    int landLayer = GameEngine.tileAt(landIndex) & ~0xe0;
                    if (landLayer + drop == owner.layer) {
                        int startHeight = 0;
                        int offX = (owner.posX + (1 << 8 - 1) >> 8) - startCol * 24;

                        int offY = (owner.posY + (1 << 8 - 1) >> 8) - startRow * 24;

                        int dx2 = landCol * 24 + offX - (owner.posX + (1 << 8 - 1) >> 8);
                        int dz2 = landRow * 24 + offY - (owner.posY + (1 << 8 - 1) >> 8);
                        int midX = dx2 / 2;
                        int midY = dz2 / 2;
                        int peak = 24 * drop;

                        if (mode2 == 13) {
                            peak = (24 >> 1) * drop;

                        }

                        if ((GameEngine.tileAt(landIndex) & 0xe0) == 64 == false) {
                            int time = timeStep;

                            // The arc is sampled every 32 time units. Any blocking sample rejects
                            // this d, and the search moves on to the next one.
                            for (; time < GameCanvas.flightTime; time += timeStep) {
                                GameCanvas.computeArc(0, 0, 0, midX, midY, peak,
                                        dx2, dz2, startHeight, time);

                                int probeIndex = GameEngine.tileIndex(0,
                                        owner.posX + (GameCanvas.arcX << 8) + (1 << 8 - 1) >> 8,
                                        owner.posY + (GameCanvas.arcY - GameCanvas.arcZ << 8) + (1 << 8 - 1) >> 8);

                                int probeTile = GameEngine.tileAt(probeIndex);
                                int probeLayer = probeTile & ~0xe0;

                                // A sample blocks if it is kind 64. It also blocks if it is
                                // neither kind 160 nor kind 128 and its level is at or above the
                                // unit's, or is 31.
                                if ((probeTile & 0xe0) == 160 == false && (probeTile & 0xe0) == 128 == false
                                        && (probeLayer >= owner.layer || probeLayer == 31)
                                        || (probeTile & 0xe0) == 64) {
                                    clear = false;
                                    break;
                                }
                            }
                            if (clear) {
                                // Modes 12 and 13 skip the four-level hold.
                                boolean bullet = 12 == mode2 || 13 == mode2;
                                if (checkCooldown(owner.layer, landLayer, bullet)) {
                                    // Unlike beginJump, this arc starts from the unit's pixel
                                    // position rather than the cell centre.
                                    endY = (owner.posX + (1 << 8 - 1) >> 8);
                                    lastY = (owner.posY + (1 << 8 - 1) >> 8);
                                    minY = 0;

                                    deltaX = dx2;
                                    baseY = dz2;
                                    bounceCount = 0;

                                    halfDx = midX;
                                    accumulatedY = midY;
                                    halfDz = peak;
                                    if (mode2 == 13) {
                                        lastY += 48;

                                    }
                                    gunLevel = 64;
                                    startPhase();
                                    if (owner.layer - landLayer >= 6) {
                                        setPenalty(owner.layer - landLayer);
                                    }
                                    this.nextTile = landLayer;
                                    debugMode = true;
                                }
                                return true;
                            }
                        } else {
                            clear = false;
                        }
                    }
                }

            }
        }
        return false;


    }


    boolean canRetreat(int fromLevel, int toLevel) {
        boolean result = checkCooldown(fromLevel, toLevel, false);
        return result;
    }


    boolean checkCooldown(int layer, int depth, boolean mode2) {
        // Drops of four or more levels need repeated attempts, unless the third argument lifts the
        // rule. That argument shadows the static mode2. For a drop of 5 starting from blockedTicks
        // -1, the drop is refused six times while the counter climbs to 5. It is then allowed and
        // the counter goes back to -1.
        if (layer - depth >= 4 && ! mode2) {
            if (layer - depth > blockedTicks) {
                blockedTicks ++;
                return false;
            } else {
                blockedTicks = - 1;
            }
        }
        return true;

    }


    void beginJump(int dx, int dy, int steps) {
        int prevX = (owner.posX + (1 << 8 - 1) >> 8) / 24;
        int prevY = (owner.posY + (1 << 8 - 1) >> 8) / 24;
        endY = prevX * 24 + 12;
        lastY = prevY * 24 + 12;
        minY = 0;

        int prevX2 = endY - prevX * 24;
        int prevY2 = lastY - prevY * 24;

        deltaX = dx * 24;
        baseY = dy * 24;
        bounceCount = 0;

        // Only an upward vertical jump keeps the rate of 96. Horizontal and downward jumps end up
        // with 64, and so does a jump with dx and dy both 0.
        if (dx == 0) {
            deltaX = 0;
            gunLevel = 96;
        }

        if (dy == 0) {
            baseY = 0;
            gunLevel = 64;
        }

        halfDx = deltaX / 2;
        accumulatedY = baseY / 2;
        // Steps are halved as integers: 1 step gives no arc, and 4 steps give a 48-pixel peak. A
        // horizontal jump halves the peak again, so 4 steps sideways give 24.
        halfDz = (24) * (steps / 2);

        if (dy == 0) {
            halfDz /= 2;
        } else if (dy > 0) {
            gunLevel = 64;

        }

        // Mode 13 starts 48 pixels lower and shortens the vertical displacement by the same
        // amount, so the landing point is unchanged.
        if (mode2 == 13) {
            lastY += 48;
            baseY -= 48;
        }
        startPhase();


    }


    public void startPhase() {
        fallSpeed = 0;
        damageStep = 0;
        animId = 4;
        animDir = 1;
        GameEngine.playSound(1, 46, false);
        setMode(3);


    }


    public void setPenalty(int penalty) {
        // The penalty starts at 6 levels: a drop of 6 gives damageStep 1, and a drop of 8 gives 3.
        // A damageStep of 0 or less means a harmless landing.
        damageStep = penalty - 6 + 1;

    }


    public void advanceMovement() {
        int mapIndex0 = GameEngine.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));
        GameCanvas.computeArc(0, 0, 0, halfDx, accumulatedY, halfDz, deltaX, baseY, bounceCount, fallSpeed + (1 << 8 - 1) >> 8);
        owner.posX = endY + GameCanvas.arcX << 8;
        owner.posY = lastY + GameCanvas.arcY - GameCanvas.arcZ << 8;

        // On the frame that would complete a drop arc, the rate is halved first. debugMode marks
        // such an arc. The last stretch is therefore run at half speed and may take another frame.
        if (debugMode && fallSpeed < (256 << 8) && (fallSpeed + gunLevel * GameCanvas.frameTime) >= (256 << 8)) {
            gunLevel /= 2;
        }
        GameEngine.followCamera((owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8), 0, 0);

        int mapIndex = GameEngine.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));

        // mapIndex0 is the cell before this frame's arc step. The portal therefore fires only on
        // the frame the unit crosses onto a kind-128 cell.
        if (this.tryEnterPortal(mapIndex0, 0, 0)) {
            return;
        }
        if (actionCode != 13) {
            if (tryJumpAcross(mapIndex)) {
                return;
            }
        }
        if (fallSpeed <= (256 << 8)) {

            // Progress runs from 0 to 256 << 8 (65536), and computeArc receives it rounded to
            // 0..256. With gunLevel 64, the full arc takes 1024 units of frameDelta.
            fallSpeed += gunLevel * GameCanvas.frameTime;
            if (gunLevel == 0) {
                // A zero rate would never finish, so the arc is completed at once.
                fallSpeed = (256 << 8);

            }
            if (fallSpeed >= (256 << 8)) {
                fallSpeed = (256 << 8);

                // Snap to the exact end point so the arc leaves no rounding drift. The layer
                // switches only now, at landing.
                owner.posX = endY + deltaX << 8;
                owner.posY = lastY + baseY << 8;

                owner.layer = this.nextTile;
                if (getPower(this) == 3) {
                    boosting = false;
                    // Modes 2, 3, 12 and 13 are the movement modes this class enters. On landing
                    // they fall back to mode 0.
                    if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13

                    ) {
                        actionCode = 0;
                    }

                    setMode(actionCode);


                } else if (getPower(this) == 5) {
                    if (owner.sprite.isFinished()) {
                        boosting = false;
                        if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13

                        ) {
                            actionCode = 0;
                        }
                        setMode(actionCode);
                    }
                } else if (damageStep <= 0) {
                    applyEffect(this, 5, owner.direction, 1);
                    GameEngine.playSound(1, 26, false);
                } else {


                    owner.flags |= 0x400;
                    applyEffect(this, 17, owner.direction, 1);

                    // damageStep comes from setPenalty. A drop of 8 levels gives damageStep 3,
                    // which costs 45 ammo.
                    owner.ammo -= damageStep * 15;
                    GameEngine.vibrate(250);

                    owner.layer = this.nextTile;
                    GameEngine.hitFlash = 30;

                    if (owner.ammo <= 0) {
                        owner.ammo = 0;
                        if (owner.kind != 1) {
                            die();
                        } else {
                            applyEffect(this, 17, owner.direction, - 1);
                            handleState(7, owner);
                            GameEngine.setState(2);
                        }
                    }
                    idleTicks = - 500 * damageStep;

                    GameEngine.playSound(1, 26, false);


                    boosting = false;
                    // Only the player leaves the falling mode here. Other units keep their mode
                    // after a damaging landing.
                    if (owner == GameEngine.player) {
                        if (actionCode == 2 || actionCode == 3 || actionCode == 12 || actionCode == 13

                        ) {
                            actionCode = 0;
                        }

                        setMode(actionCode);


                    }
                }
            }
        }
    }


    /**
     * Fires only on the step onto a kind-128 cell from a cell that is not kind 128. With dy > 0,
     * the unit aims three rows lower. Otherwise it snaps to the cell centre.
     */
    public boolean tryEnterPortal(int tempo, int dx, int dy) {
        int cp = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
        int mapWidth = GameEngine.mapWidth;

        if ((GameEngine.tileAt(tempo) & 0xe0) == 128 == false) {
            if ((GameEngine.tileAt(cp) & 0xe0) == 128) {
                int px = (cp) % GameEngine.mapWidth;
                int py = (cp) / GameEngine.mapWidth;

                if (dy > 0) {
                    this.targetX2 = px * 24 + 12 << 8;
                    this.targetY2 = (py + 3) * 24 + 12 << 8;
                    animId = 183;
                    animDir = 1;
                    lastStep = - 1;
                    setMode(12);
                } else {
                    owner.posX = px * 24 + 12 << 8;
                    owner.posY = py * 24 + 12 << 8;
                    animId = 181;
                    animDir = - 1;
                    lastStep = - 1;
                    setMode(12);
                }
                return true;
            }
        }
        return false;


    }


    public void updateState() {


        velY = 0;
        int oldPosX = owner.posX;
        int oldPosY = owner.posY;


        // During animation 183, owner.posX stays at its start value, and interpX/flashTimer carry
        // the shown position.
        if (getPower(this) == 183) {
            if (owner.sprite.isFinished()) {
                owner.posX = interpX;
                owner.posY = flashTimer;
                oldPosX = owner.posX;
                oldPosY = owner.posY;
                animId = 182;
                animDir = - 1;
                applyEffect(this, animId,
                owner.direction, animDir);


            } else {
                // move part of the way towards the target, one share per animation frame
                int frameIdx = owner.sprite.frameIndex;
                int totalFrames = owner.sprite.frameCount();
                // Each frame's share is truncated; 3000 units over 7 frames gives 428 per frame.
                // When the animation finishes, the last interpolated point is committed, not the
                // target itself.
                interpX = owner.posX + frameIdx * ((targetX2 - owner.posX) / totalFrames);
                flashTimer = owner.posY + frameIdx * ((targetY2 - owner.posY) / totalFrames);


                GameEngine.cameraSpeed = 8;
                GameEngine.followCamera(interpX + (1 << 8 - 1) >> 8, flashTimer + (1 << 8 - 1) >> 8, dirX, kills);
                GameEngine.updateView();

                owner.sprite.advance(GameCanvas.frameTime);
                return;
            }


        }

// tile under player
        int mapIndex = GameEngine.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8));


// decide movement step
        int[] dirArr = new int[]{0, 0};
        computeMoveInput(dirArr, true);

        int dirX = dirArr[0];
        int dirY = dirArr[1];
        owner.moveY = dirY;


        int hStep = (defaultWidth * GameCanvas.frameTime + (1 << 8 - 1)) >> 8;
        int vStep = (defaultWidth * GameCanvas.frameTime + (1 << 8 - 1)) >> 8;

        int frame = owner.sprite.frameIndex;

        if (Unit.getAnimationId(owner) == 181
        || Unit.getAnimationId(owner) == 182) {
            // During animations 181 and 182, the unit moves at most once per new animation frame.
            // A lastStep of -1 lets the first frame move.
            if (frame != lastStep) {
                owner.posX += dirX * hStep;
                owner.posY += dirY * vStep;
                lastStep = frame;
            }
        }


        owner.layer = GameEngine.tileAt(mapIndex) & ~0xe0;


// attempt horizontal/diagonal movement
        if (dirX != 0 && tryMoveSafely(mapIndex, dirX, dirY)) {
            if (blockedTicks == - 1) {
                return;

            }
            owner.posX = oldPosX;
            owner.posY = oldPosY;
        } else {
            // Any frame without a sideways move resets the drop hold, so the attempts
            // checkCooldown counts must be consecutive.
            blockedTicks = - 1;
            owner.posX = oldPosX;
        }


// vertical movement when moving up
        if (dirY < 0) {
            if ((GameEngine.tileAt((mapIndex) - GameEngine.mapWidth * 3) & 0xe0) == 128 == false) {
                if (tryPathStep(mapIndex, dirX, dirY)) {
                    // endX -1 means the climb ran during this call. Any other value means the
                    // player is still holding, so the unit stays put.
                    if (endX == - 1) {
                        this.dirX = dirX;
                        kills = dirY;
                        setMode(2);
                    } else {
                        owner.posX = oldPosX;
                        owner.posY = oldPosY;
                    }
                } else if (tryPathStep((mapIndex) - GameEngine.mapWidth, dirX, dirY)) {
                } else {
                    owner.posX = oldPosX;
                    owner.posY = oldPosY;
                }
            }
        } else if (dirY > 0) {
            int tile = GameEngine.tileAt(GameEngine.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8), (owner.posY + (1 << 8 - 1) >> 8)));
            if ((tile & 0xe0) == 128 == false) {
                animId = 0;
                animDir = - 1;
                setMode(0);
            }
        }

// remember the last movement direction
        this.dirX = dirX;
        kills = dirY;

// update sprite position
        SpriteAnimator spr = owner.sprite;
        int px = (owner.posX + (1 << 8 - 1) >> 8);
        int py = (owner.posY + (1 << 8 - 1) >> 8);
        spr.x = px;
        spr.y = py;
        if (dirY != 0) {
            GameEngine.cameraSpeed = 8;
            GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, this.dirX, kills);
        }

    }


    public boolean tryJumpAcross(int tempo) {

        // A kind-192 cell two rows above starts mode 13 from that cell's centre.
        int p = tempo - (GameEngine.mapWidth << 1);
        if ((GameEngine.tileAt(p) & 0xe0) == 192 == true) {
            int fx = p % GameEngine.mapWidth;
            int fy = p / GameEngine.mapWidth;
            owner.posX = fx * 24 + 12 << 8;
            owner.posY = fy * 24 + 12 << 8;
            animId = 184;
            animDir = - 1;
            setMode(13);
            return true;
        }
        return false;
    }


    boolean alive;

    public int velocityY;

    public int focusX;

    public int focusY;

    public int killCount;

    public int superState;

    public int pauseCounter;

    public static int minDelay = 20;

    public static int rangeShort = 40;

    public static int rangeLong = 176;

    public static int rangeStep = 40;

    /**
     * This is copied once when the class initialises, so later changes to ScreenConfig.moveSpeed do
     * not reach it.
     */
    public static int MOVE_FRAME_DELAY = ScreenConfig.moveSpeed;

    public static short[][] frameTable2D = new short[15][7];

    public static short[][] offsetTable = new short[15][7];

    int cycleTicks;

    public boolean aiming;

    public boolean isAttacking;

    public byte retargetCooldown;

    int drawX;

    int drawY;

    static SpriteAnimator sharedAnimator = new SpriteAnimator();

    public int power;

    public boolean isPending;

    public static boolean synced;

    public static boolean frozenAll;

    static boolean tutorialLevel = false;

    static boolean landingEnabled = true;

    static SpriteAnimator fxPool = new SpriteAnimator();

    static final int TOTAL_SIZE = BASE_SIZE + EXTRA_SIZE;

    static boolean isLevelDone = false;

    static boolean isCheatOn = false;

    static int hudLevel;

    static int hudLives = -1;

    static int hudBombs = -1;

    static int pushX = 0;

    static int sharedPushY = 0;

    boolean locked;

    static Asset asset;

    public static int refreshTimer;

    static boolean active;

    public static boolean isCharging;

    public static byte[] mapData;


    // Positions are fixed point with 8 fractional bits; "+ 128 >> 8" rounds to whole pixels.
    public void stepTowardTarget() {
        int oldX = owner.posX, oldY = owner.posY;
        // The cell is sampled before moving, so the layer and tryMoveSafely both use the origin
        // tile rather than the destination.
        int tile = GameEngine.cellIndex(0, owner.posX + 128 >> 8, owner.posY + 128 >> 8);
        int[] dir = new int[2];
        computeMove2(dir);
        int dx = dir[0];
        int dy = dir[1];
        owner.speed = dx;
        // Positions carry 8 fractional bits, so the step is in 1/256 pixel units. For example,
        // frameTime 40 and FRAME_DELAY 64 give (2560 + 128) >> 8 = 10.
        int px = GameCanvas.frameTime * MOVE_FRAME_DELAY + 128 >> 8;
        int py = GameCanvas.frameTime * MOVE_FRAME_DELAY + 128 >> 8;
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
        GameEngine.followCamera(owner.posX + 128 >> 8, owner.posY + 128 >> 8, focusX, focusY);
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
        owner.velocityX = 32 * (dx / dist);
        owner.velocityY = 32 * (dy / dist);
        // The perpendicular case skips the momentum share, the facing update and the damping of
        // the target.
        if (perpendicular) return;
        // Each axis gains a share of the target's speed on the other axis.
        owner.velocityX += Math.abs(target.velocityY) * ((dx + 128 >> 8) + (dx < 0 ? -1 : 1)) / (dist * 2);
        owner.velocityY += Math.abs(target.velocityX) * ((dy + 128 >> 8) + (dy < 0 ? -1 : 1)) / (dist * 2);
        // This is a 16-step facing. Down gives -4 + 16 = 12, up gives 4, right gives 0 and left
        // gives 8. Vertical takes priority.
        owner.direction = 0;
        if (owner.velocityY > 0) owner.direction -= 4;
        else if (owner.velocityY < 0) owner.direction += 4;
        else if (owner.velocityX > 0) owner.direction /= 2;
        else if (owner.velocityX < 0) owner.direction = (byte) (8 - owner.direction / 2);
        if (owner.direction < 0) owner.direction += 16;
        // The target is damped to 80% per call, with truncation, so 7 becomes 5.
        target.velocityX = target.velocityX * 8 / 10;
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
                    leader.velocityX = 0;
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
            GameEngine.vehicle.prevX = leader.posX;
            GameEngine.vehicle.prevY = leader.posY;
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
            GameEngine.player.sprite.y = (GameEngine.player.posY + 128 >> 8) - SpriteAnimator.getCellY(0);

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
            leader.velocityX = 0;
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
        fxPool.setSequence(GameEngine.animations[15]);
        backupTimer.setSequence(GameEngine.animations[15]);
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
                leader.velocityX = 0;
                leader.behavior.pathStep = 0;
                leader.speed = 0;
                seq.behavior.handleDrag(0);

                pushX = 0;
                sharedPushY = 0;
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
                    leader.velocityX = 0;
                    leader.behavior.pathStep = 0;
                    leader.speed = 0;
                }
                // The timer is capped at 6000. Reaching it forces the finish and sets isCheatOn,
                // which makes state 6 charge timeoutPenalty against vehicle ammo.
                if (commandCount >= 6000) {
                    commandCount = 6000;
                    leader.velocityY = 0;
                    leader.velocityX = 0;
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



    static boolean blocked = false;


    /** Unit picked as target while this controller belongs to the player. */


    public int modeTimer;


    public int maxPulses;


    public int pauseDuration;


    public int respawnWait;


    public int answerKey;


    /** The unit this controller is attached to. */


    public int promptKey;


    public static int secondaryRange = 40;


    static int[] scratchValues = new int[3];


    /** Unit that is being moved by the player. */


    /** Speed per unit type and speed level. */


    static boolean gestureSpeedUp;


    /** Marker offset (x) found by the last passability probe. */


    /** Marker offset (y) found by the last passability probe. */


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


    static boolean isHudVisible;


    public static final int viewRangeX = GameCanvas.viewWidth;


    public static final int viewRangeY = GameCanvas.viewHeight;


    public static int entityCount = 0;


    public static int lastActiveMobIndex;


    public static int resetStage;


    public static byte[] moveBuffer;


    public boolean resetCurrent()
    {
        // With no moving unit there is nothing to hand back, so the call only deactivates.
        if (GameEngine.vehicle == null)
        {
            active = false;
            return true;
        }

        // damage and burst receive the leader's 8.8 position before that position is changed
        // below.
        GameEngine.vehicle.prevX = leader.posX;
        GameEngine.vehicle.prevY = leader.posY;

        GameEngine.vehicle.lastLayer = leader.lastLayer;
        GameEngine.vehicle.layer = leader.layer;

        GameEngine.vehicle.behavior.clickCount = leader.behavior.clickCount;
        GameEngine.vehicle.posX = leader.posX;
        GameEngine.vehicle.posY = leader.posY;

        if (checkPassable(leader))
        {
            // The probe offsets are in whole cells, so they are shifted into 8.8 before being
            // added.
            GameEngine.vehicle.posX += bulletCount << 8;
            GameEngine.vehicle.posY += battleStep << 8;
        }

        resetStage = 0;
        // Must run before line 156. The moving unit takes the player's old layer, then the player
        // takes the layer of the tile where the moving unit landed.
        GameEngine.vehicle.layer = GameEngine.player.layer;
        int tile = GameEngine.getTileFlags(
                GameEngine.cellIndex(0, GameEngine.vehicle.posX + 128 >> 8,
                        GameEngine.vehicle.posY + 128 >> 8));
        resetStage = 6;
        GameEngine.vehicle.behavior.setMode(0);
        GameEngine.player.layer = tile & ~0xe0;

        SpriteAnimator sprite = GameEngine.player.sprite;
        int spriteX = (GameEngine.player.posX + 128 >> 8) - SpriteAnimator.cellState[0][13];
        int spriteY = (GameEngine.player.posY + 128 >> 8) - SpriteAnimator.getCellY(0);
        sprite.x = spriteX;
        sprite.y = spriteY;

        // The leader stops completely: flag bits 0x600000 are cleared, velocity, pause and speed
        // are zeroed, then velocity is recomputed from the tile.
        leader.flags &= ~0x600000;
        leader.velocityX = 0;
        leader.velocityY = 0;
        leader.behavior.pauseTicks = 0;
        leader.speed = 0;
        leader.behavior.updateVelocityFromTile();

        // Clearing these ends the move; a later call finds movingUnit null and takes the early
        // return.
        leader = null;
        GameEngine.vehicle = null;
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
            GameEngine.player.behavior.handleState(7, null);
        }

        return true;
    }


    public boolean checkPassable(Unit movingUnit)
    {
        SpriteAnimator sprite2 = movingUnit.sprite;
        KeyCodes seq = sprite2.sequence;

        int bones = seq.getModuleFlags(sprite2.sequenceIndex, sprite2.frameIndex);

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
        short mpo = seq.animOffsets[sprite2.sequenceIndex];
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
        int saveX = GameEngine.vehicle.posX;
        int saveY = GameEngine.vehicle.posY;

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

        GameEngine.vehicle.posX += bulletCount << 8;
        GameEngine.vehicle.posY += battleStep << 8;

        // + binds before >>, so this is (pos + 128) >> 8, the 8.8 position rounded to the nearest
        // whole cell: 0x1280 becomes 0x13. Masking with ~0xe0 drops bits 5-7 of the flags and
        // leaves the layer value.
        int tile = GameEngine.getTileFlags(
                GameEngine.cellIndex(0, GameEngine.vehicle.posX + 128 >> 8,
                        GameEngine.vehicle.posY + 128 >> 8)) & ~0xe0;

        clearModel(GameEngine.vehicle);

        // Passable only if the layer under the shifted position equals the moving unit's layer,
        // and either that value is at least 31 or a model is found nearby.
        boolean passable = (tile >= 31
                || findNearestModel(GameEngine.vehicle, Unit.activeHead, true, true) != null)
                && tile == GameEngine.vehicle.layer;

        GameEngine.vehicle.posX = saveX;
        GameEngine.vehicle.posY = saveY;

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

        int prevActiveMob = lastActiveMobIndex;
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
            boolean snap = prevActiveMob != lastActiveMobIndex && prevActiveMob != 0 && lastActiveMobIndex != 0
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
            GameCanvas.fillRect(GameCanvas.graphics, px - 2 - SpriteAnimator.cellState[0][13],
                    py - 2 - SpriteAnimator.getCellY(0), 4, 4);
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
        if (unit == GameEngine.player)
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
                int x0 = unit.posX - viewRangeX;
                int y0 = unit.posY - viewRangeY;
                int x1 = unit.posX + viewRangeX;
                int y1 = unit.posY + viewRangeY;

                for (Unit other = Unit.activeHead; other != null; other = other.next)
                {
                    if (other.kind == 3 || other.kind == 2)
                    {
                        // isFocused is cleared only on units visited before the first match; units
                        // after it keep their value.
                        other.behavior.isFocused = false;

                        if (overlaps(other, x0, y0, x1, y1) && other.behavior.hitsAny(unit, actors, entityCount))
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
        int x0 = config.posX - viewRangeX;
        int y0 = config.posY - viewRangeY;
        int x1 = config.posX + viewRangeX;
        int y1 = config.posY + viewRangeY;

        // Returns the first match in active-list order, which need not be the closest one.
        for (Unit other = Unit.activeHead; other != null; other = other.next)
        {
            if ((other.kind == 3 || other.kind == 2) && overlaps(other, x0, y0, x1, y1)
                    && other.behavior.hitsAny(config, actors, entityCount))
                return other;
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

        for (Unit other = Unit.activeHead; other != null;)
        {
            if (other.kind != 4)
            {
                other = other.next;
                continue;
            }

            // A kind-4 unit is skipped only when it is off a blocked cell and farther away than the
            // view is wide (its squared distance in whole pixels exceeds viewWidthSquared). Units
            // on blocked cells are kept at any distance.
            if (!GameEngine.isBlocked(other.posX, other.posY)
                    && Math.abs((other.posX + 128 >> 8) - (unit.posX + 128 >> 8)) * Math.abs((other.posX + 128 >> 8) - (unit.posX + 128 >> 8))
                    + Math.abs((other.posY + 128 >> 8) - (unit.posY + 128 >> 8)) * Math.abs((other.posY + 128 >> 8) - (unit.posY + 128 >> 8)) > GridMetrics.viewWidthSquared)
            {
                other = other.next;
                continue;
            }

            if (other.behavior.target != unit)
            {
                other = other.next;
                continue;
            }

            if (other.behavior.isActionable(true))
            {
                addTarget(other);
            }

            other = other.next;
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
            if (GameCanvas.lineIntersect(x0, y0, x1, y1, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;

            if (GameCanvas.lineIntersect(x1, y1, x2, y2, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;

            if (GameCanvas.lineIntersect(x2, y2, x3, y3, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;

            if (GameCanvas.lineIntersect(x3, y3, x0, y0, tx, ty, ax, ay) == 1 && Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) * Math.abs((tx + 128 >> 8) - (owner.posX + 128 >> 8)) + Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) * Math.abs((ty + 128 >> 8) - (owner.posY + 128 >> 8)) < 6000)
                return true;
        }

        return false;
    }


    static boolean canFire;

    static final int ANGLE_FULL = GameCanvas.quarterTurn;


    public void drawDirectionMarks(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;

        int perpX = -dy;
        int perpY = dx;
        int len = GameCanvas.distance(perpX, perpY);
        // Guards the two divisions below.
        if(len == 0)
        {
            return;
        }
        // Rounds perp/len to 8-bit fixed point as (v*512/len + 1) >> 1. With perpX 3 and len 5:
        // 1536/5 = 307, +1 = 308, >>1 = 154, i.e. 153.6 rounded.
        int ux = (int)((((long)perpX << 8) << 1) / len + 1L) >> 1;
        int uy = (int)((((long)perpY << 8) << 1) / len + 1L) >> 1;

        // Shifts both endpoints by edgeOffset along the normal. The product is taken in long and
        // rounded by adding 128 before shifting back to 8-bit fixed point.
        int tailX = x1 + (int)((((long)ux * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);
        int tailY = y1 + (int)((((long)uy * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);
        int endXAdj = x2 + (int)((((long)ux * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);
        int endYAdj = y2 + (int)((((long)uy * GameEngine.edgeOffset) + (1 << (8 - 1))) >> 8);

        int dirBits2x = 0;
        int dirBits2y = 0;
        // A zero component counts as non-positive, so it sets 1 or 8.
        if(ux > 0)
        {
            dirBits2x |= 4;
        } else
        {
            dirBits2x |= 1;
        }
        if(uy > 0)
        {
            dirBits2x |= 2;
        } else
        {
            dirBits2x |= 8;
        }
        int dirBits = dirBits2x | dirBits2y;

        // Marks three cells, at a quarter, half and three quarters of the shifted edge. The
        // endpoints themselves are never marked.
        markCell(tailX + (endXAdj - tailX) / 4, tailY + (endYAdj - tailY) / 4, dirBits);
        markCell(tailX + (endXAdj - tailX) / 2, tailY + (endYAdj - tailY) / 2, dirBits);
        markCell(tailX + ((endXAdj - tailX) * 3) / 4, tailY + ((endYAdj - tailY) * 3) / 4, dirBits);
    }


    public void markCell(int x, int y, int bits)
    {
        // x and y are 8-bit fixed point and are rounded to whole units before the lookup.
        int cellIndex = GameEngine.cellIndexAt(0, x + (1 << (8 - 1)) >> 8, y + (1 << (8 - 1)) >> 8);
        int row = cellIndex / GameEngine.mapWidth;
        int col = cellIndex - row * GameEngine.mapWidth;
        // Converts to coordinates within the mapBuffer window; cells outside it are skipped.
        col -= cameraX;
        row -= cameraY;
        if(col < 0 || col >= MAX_TRIES || row < 0 || row >= MAX_MOVES)
        {
            return;
        }
        int idx = row * MAX_TRIES + col;
        // The byte is sign-extended before masking, so a cell is skipped if it carries 0x20, 0x40
        // or 0x80. Only cells holding nothing but direction bits 1, 2, 4 and 8 get more.
        if((mapBuffer[idx] & 0xFFFFFFE0) != 0)
        {
            return;
        } else
        {
            mapBuffer[idx] |= bits;
            return;
        }
    }


    public void markQuadCells()
    {
        // attrA holds the four vertices as x, y pairs in whole units.
        int x1 = owner.attrA[0];
        int y1 = owner.attrA[1];
        int x2 = owner.attrA[2];
        int y2 = owner.attrA[3];
        int x3 = owner.attrA[4];
        int y3 = owner.attrA[5];
        int x4 = owner.attrA[6];
        int y4 = owner.attrA[7];
        // Edge normals are (-dy, dx). For a convex quad the test below passes for only one winding
        // direction; wound the other way, no cell is marked.
        int nx1 = -(y2 - y1);
        int ny1 = x2 - x1;
        int nx2 = -(y3 - y2);
        int ny2 = x3 - x2;
        int nx3 = -(y4 - y3);
        int ny3 = x4 - x3;
        int nx4 = -(y1 - y4);
        int ny4 = x1 - x4;
        int minX = x1;
        int maxX = x1;
        int minY = y1;
        int maxY = y1;
        for(int v = 2; v < 8; v += 2)
        {
            int vx = owner.attrA[v];
            int vy = owner.attrA[v + 1];
            if(minX > vx)
            {
                minX = vx;
            } else
            if(maxX < vx)
            {
                maxX = vx;
            }
            if(minY > vy)
            {
                minY = vy;
            } else
            if(maxY < vy)
            {
                maxY = vy;
            }
        }

        // Clamped to the window: 0..MAX_TRIES columns and 0..MAX_MOVES rows. The end values are
        // exclusive, hence the +1.
        int startCol = GameEngine.cellColumn(0, minX) - cameraX < 0 ? 0 : GameEngine.cellColumn(0, minX) - cameraX > MAX_TRIES ? MAX_TRIES : GameEngine.cellColumn(0, minX) - cameraX;
        int startRow = GameEngine.cellRow(0, minY) - cameraY < 0 ? 0 : GameEngine.cellRow(0, minY) - cameraY > MAX_MOVES ? MAX_MOVES : GameEngine.cellRow(0, minY) - cameraY;
        int endCol = (GameEngine.cellColumn(0, maxX) + 1) - cameraX < 0 ? 0 : (GameEngine.cellColumn(0, maxX) + 1) - cameraX > MAX_TRIES ? MAX_TRIES : (GameEngine.cellColumn(0, maxX) + 1) - cameraX;
        int endRow = (GameEngine.cellRow(0, maxY) + 1) - cameraY < 0 ? 0 : (GameEngine.cellRow(0, maxY) + 1) - cameraY > MAX_MOVES ? MAX_MOVES : (GameEngine.cellRow(0, maxY) + 1) - cameraY;
        // Cells are 24 units wide, and px, py are the world centre of the first tested cell. For
        // example, cameraX 5 and startCol 2 give 7*24+12 = 180.
        int px = (cameraX + startCol) * 24 + 12;
        int py = (cameraY + startRow) * 24 + 12;
        // A cell is marked when its centre lies strictly inside all four edges of the quad.
        for(int row = startRow; row < endRow; row++)
        {
            int idx = row * MAX_TRIES + startCol;
            int pxCur = px;
            int col = startCol;
            while(col < endCol)
            {
                int d1 = 0;
                if(d1 > nx1 * (pxCur - x1) + ny1 * (py - y1))
                {
                    int d2 = 0;
                    if(d2 > nx2 * (pxCur - x2) + ny2 * (py - y2))
                    {
                        int d3 = 0;
                        if(d3 > nx3 * (pxCur - x3) + ny3 * (py - y3))
                        {
                            int d4 = 0;
                            if(d4 > nx4 * (pxCur - x4) + ny4 * (py - y4))
                            {
                                mapBuffer[idx] |= 0x40;
                            }
                        }
                    }
                }
                col++;
                idx++;
                pxCur += 24;
            }
            py += 24;
        }

    }


    public void drawQuadEdges()
    {
        int x1 = owner.attrA[0] << 8;
        int y1 = owner.attrA[1] << 8;
        int x2 = owner.attrA[2] << 8;
        int y2 = owner.attrA[3] << 8;
        int x3 = owner.attrA[4] << 8;
        int y3 = owner.attrA[5] << 8;
        int x4 = owner.attrA[6] << 8;
        int y4 = owner.attrA[7] << 8;

        // Interior cells must be flagged before the edges are traced. markCell skips any cell with
        // a bit above the low five set, so the 0x40 set here keeps direction marks off the inside
        // of the quad.
        markQuadCells();
        drawDirectionMarks(x1, y1, x2, y2);
        drawDirectionMarks(x2, y2, x3, y3);
        drawDirectionMarks(x3, y3, x4, y4);
        drawDirectionMarks(x4, y4, x1, y1);

    }

    static byte[] mapBuffer;


    boolean ignoreSlopes;

    public int shakeTicks;

    public int shakeX;

    public int shakeY;

    int slopeState;

    int slopeDir;

    int slopeMinX;

    int slopeMinY;

    int slopeMaxX;

    int slopeMaxY;

    int slopeOriginX;

    int slopeOffset;

    int slopeGradient;

    boolean slopesPaused;

    short variant;


    static void initSprites()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            effectSlots[idx] = new SpriteAnimator();
            effectSlots[idx].setSequence(GameEngine.animations[0x3a]);
            effectSlots[idx].playSequence(24, 1);
        }

        damageFlags = 0;
    }


    static void clearSprites()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            // Until initSprites runs again, allocSprite and activateSprite dereference these nulls
            // and throw.
            effectSlots[idx] = null;
        }

        damageFlags = 0;
        if(1 != 0)
        {
            // Asks the runtime to collect the released animators.
            System.gc();
        }
    }


    static void updateSprites()
    {
        for(int idx = 0; idx < 32; idx++)
        {
            // damageFlags holds one bit per slot, and only slots in use are drawn and advanced.
            if((damageFlags & 1 << idx) != 0)
            {
                int sx = effectSlots[idx].x;
                int sy = effectSlots[idx].y;
                // The stored position is 8-bit fixed-point world space. It is turned into screen
                // space only for paint and restored before advance.
                effectSlots[idx].x = ((sx + (1 << (8 - 1))) >> 8) - SpriteAnimator.cellState[0][13];
                effectSlots[idx].y = ((sy + (1 << (8 - 1))) >> 8) - SpriteAnimator.getCellY(0);
                if(GameEngine.extraOffsetOn)
                {
                    effectSlots[idx].x -= GameEngine.extraOffsetX;
                    effectSlots[idx].y -= GameEngine.extraOffsetY;
                }
                effectSlots[idx].paint();
                effectSlots[idx].x = sx;
                effectSlots[idx].y = sy;
                effectSlots[idx].advance(GameCanvas.frameTime);
            }
        }

    }


    public static void activateSprite(int index, Unit unit)
    {
        // A slot still playing is neither moved nor restarted.
        if(effectSlots[index].isFinished())
        {
            effectSlots[index].x = unit.getPosX() + (((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos((unit.angle + (1 << (8 - 1))) >> 8));
            effectSlots[index].y = unit.getPosY() + (((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos(GameCanvas.quarterTurn - ((unit.angle + (1 << (8 - 1))) >> 8)));
            effectSlots[index].playSequence(24, 1);
        }
    }


    /**
     * Returns the first free slot, or -1 when all 32 bits of damageFlags are set. initSprites must
     * have filled the slots first.
     */
    public static byte allocSprite(Unit unit)
    {
        for(byte idx = 0; idx < 32; idx++)
        {
            if((damageFlags & 1 << idx) == 0)
            {
                // The offset is behavior.size / 3, rounded from 8-bit fixed point. It is
                // multiplied by cos of the angle for x and by cos of QUARTER_TURN minus the angle
                // for y.
                effectSlots[idx].x = unit.getPosX() + ((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos((unit.angle + (1 << (8 - 1))) >> 8);
                effectSlots[idx].y = unit.getPosY() + ((unit.behavior.size / 3 + (1 << (8 - 1))) >> 8) * GameCanvas.cos(GameCanvas.quarterTurn - ((unit.angle + (1 << (8 - 1))) >> 8));
                damageFlags |= 1 << idx;
                return idx;
            }
        }

        return -1;
    }


    /**
     * index must be 0..31. Java masks the shift count, so 32 would clear slot 0.
     */
    public static void freeSprite(int index)
    {
        damageFlags &= ~(1 << index);
    }


    void update2()
    {
        updateState();
    }


    // Jitters the owner's position; the spread shrinks as the shake counts down.
    void applyShake()
    {
        if(shakeTicks > 0)
        {
            // With shakeX 256 and 5 ticks left the range is 3840, so after the shift the x jitter
            // is at most 15 units either way.
            int rangeX = shakeX * (shakeTicks + 10);
            int rangeY = shakeY * (shakeTicks + 10);
            int jitterX = GameCanvas.random(-rangeX, rangeX);
            int jitterY = GameCanvas.random(-rangeY, rangeY);
            owner.posX += jitterX >> 8;
            owner.posY += jitterY >> 8;
            shakeTicks--;
        }
    }


    short[] slopeTableAtPosition()
    {
        int blockW = GameEngine.blockWidth;
        int blockH = GameEngine.blockHeight;
        // The block index is row-major over rounded whole-unit positions. The low six bits of the
        // block type pick the slope table.
        int block = ((owner.posX + (1 << (8 - 1))) >> 8) / blockW + ((owner.posY + (1 << (8 - 1))) >> 8) / blockH * GameEngine.blockCols;
        if(block >= 0 && block < GameEngine.blockTypes.length)
        {
            if(GameEngine.slopeTables == null)
            {
                return null;
            }
            int type = GameEngine.blockTypes[block] & 0x3f;
            if(type >= 0 && type < GameEngine.slopeTables.length)
            {
                return GameEngine.slopeTables[type];
            }
            return null;
        }
        return null;
    }


    void enterSlope(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        slopeOriginX = x1;
        slopeOffset = 0;
        if(x2 - x1 == 0)
        {
            slopeGradient = 0;
        } else
        {
            // Rise per unit of x in 8-bit fixed point; a rise of 12 over 48 gives 64 (0.25). A
            // link with no x run gets 0 and never shifts posY.
            slopeGradient = ((y2 - y1) << 8) / (x2 - x1);
        }
        int fromCell = GameEngine.cellIndexAt(0, x1 + w1 / 2, y1 + h1 / 2);
        int toCell = GameEngine.cellIndexAt(0, x2 + w2 / 2, y2 + h2 / 2);
        // Levels are compared with the top three bits masked off. Going from the higher level to
        // the lower speeds the owner up by a third; otherwise it slows by a third. With integer
        // division, a moveSpeed below 3 is unchanged.
        if((GameEngine.cellLevel(fromCell) & ~0xe0) > (GameEngine.cellLevel(toCell) & ~0xe0))
        {
            if(x1 > x2)
            {
                slopeDir = 0;
            } else
            if(x1 < x2)
            {
                slopeDir = 2;
            } else
            if(y1 > y2)
            {
                slopeDir = 3;
            } else
            {
                slopeDir = 1;
            }
            owner.moveSpeed += owner.moveSpeed / 3;
        } else
        {
            if(x1 > x2)
            {
                slopeDir = 2;
            } else
            if(x1 < x2)
            {
                slopeDir = 0;
            } else
            if(y1 > y2)
            {
                slopeDir = 1;
            } else
            {
                slopeDir = 3;
            }
            owner.moveSpeed -= owner.moveSpeed / 3;
        }
        // This offset matches the current position but is not added to posY here. followSlope
        // subtracts the stored offset before adding the new one, so only the change since entry
        // moves the unit.
        slopeOffset = ((owner.posX - (slopeOriginX << 8)) * slopeGradient + (1 << (8 - 1))) >> 8;
    }


    // Slope tables hold five shorts per entry: x, y, width, height and the index of the linked entry.
    void findSlope()
    {
        // Cleared first so slopeAdjustedFrame sees no gradient when no table applies here.
        slopeGradient = 0;
        short[] table = slopeTableAtPosition();
        if(table == null)
        {
            return;
        }
        int px = (owner.posX + (1 << (8 - 1))) >> 8;
        int py = (owner.posY + (1 << (8 - 1))) >> 8;
        int blockW = GameEngine.blockWidth;
        int blockH = GameEngine.blockHeight;
        int baseX = px / blockW * blockW;
        int baseY = py / blockH * blockH;
        int entry = 0;
        while(entry < table.length)
        {
            // Table coordinates are relative to the block containing the owner.
            int x1 = table[entry + 0] + baseX;
            int y1 = table[entry + 1] + baseY;
            short w1 = table[entry + 2];
            short h1 = table[entry + 3];
            int right1 = w1 + x1;
            int bottom1 = h1 + y1;
            if(px < x1 || px >= right1 || py < y1 || py >= bottom1)
            {
                entry += 5;
                continue;
            }
            slopeState = 1;
            // The linked index counts entries, so it is multiplied by five to reach the entry's
            // first short.
            int linked = table[entry + 4] * 5;
            int x2 = table[linked + 0] + baseX;
            int y2 = table[linked + 1] + baseY;
            short w2 = table[entry + 2];
            short h2 = table[entry + 3];
            int right2 = w2 + x2;
            int bottom2 = h2 + y2;
            if(x1 > x2)
            {
                slopeMinX = x2;
                slopeMaxX = right1;
            } else
            {
                slopeMinX = x1;
                slopeMaxX = right2;
            }
            if(y1 > y2)
            {
                slopeMinY = y2;
                slopeMaxY = bottom1;
            } else
            {
                slopeMinY = y1;
                slopeMaxY = bottom2;
            }
            enterSlope(x1, y1, w1, h1, x2, y2, w2, h2);
            // Only the first entry containing the owner is used.
            break;
        }
    }


    int slopeAdjustedFrame(int frame)
    {
        int adjusted = frame & 0xf;
        if(slopeState != 0 && slopeGradient != 0)
        {
            // Steps the frame back by one within 0..15, so frame 0 becomes 15.
            adjusted = adjusted - 1 & 0xf;
        }
        return adjusted;
    }


    void followSlope()
    {
        int px = (owner.posX + (1 << (8 - 1))) >> 8;
        int py = (owner.posY + (1 << (8 - 1))) >> 8;
        if(px >= slopeMinX && px < slopeMaxX && py >= slopeMinY && py < slopeMaxY)
        {
            owner.posY -= slopeOffset;
            slopeOffset = ((owner.posX - (slopeOriginX << 8)) * slopeGradient + (1 << (8 - 1))) >> 8;
            owner.posY += slopeOffset;
            return;
        }
        // Leaving the combined box ends the slope; posY keeps the last offset applied.
        slopeState = 0;
    }


    void updateSlope()
    {
        if(!ignoreSlopes && !slopesPaused)
        {
            if(GameEngine.slopeTables == null)
            {
                return;
            }
            switch(slopeState)
            {
            case 0:
                findSlope();
                break;

            case 1:
                followSlope();
                break;

            default:
                break;
            }
        }
    }


    void updateTerrain()
    {
        updateSlope();
    }


    void snapToSlope()
    {
        short[] table = slopeTableAtPosition();
        if(table == null)
        {
            return;
        }
        int px = (owner.posX + (1 << (8 - 1))) >> 8;
        int py = (owner.posY + (1 << (8 - 1))) >> 8;
        int blockW = GameEngine.blockWidth;
        int blockH = GameEngine.blockHeight;
        int baseX = px / blockW * blockW;
        int baseY = py / blockH * blockH;
        for(int entry = 0; entry < table.length; entry += 5)
        {
            int x1 = table[entry + 0] + baseX;
            int y1 = table[entry + 1] + baseY;
            short w1 = table[entry + 2];
            short h1 = table[entry + 3];
            int right1 = w1 + x1;
            int bottom1 = h1 + y1;
            int linked = table[entry + 4] * 5;
            int x2 = table[linked + 0] + baseX;
            int y2 = table[linked + 1] + baseY;
            short w2 = table[entry + 2];
            short h2 = table[entry + 3];
            int right2 = w2 + x2;
            int bottom2 = h2 + y2;
            if(x1 > x2)
            {
                slopeMinX = x2;
                slopeMaxX = right1;
            } else
            {
                slopeMinX = x1;
                slopeMaxX = right2;
            }
            if(y1 > y2)
            {
                slopeMinY = y2;
                slopeMaxY = bottom1;
            } else
            {
                slopeMinY = y1;
                slopeMaxY = bottom2;
            }
            // Unlike findSlope, this tests the box covering both linked entries, not the entry's
            // own rectangle. slopeMin/Max are overwritten for every entry, so after no match they
            // hold the last entry's box.
            if(px >= slopeMinX && px < slopeMaxX && py >= slopeMinY && py < slopeMaxY)
            {
                enterSlope(x1, y1, w1, h1, x2, y2, w2, h2);
                slopeState = 1;
                break;
            }
        }
    }


    public boolean isOutsideRange()
    {
        if(GameEngine.pathMode || owner.targetIndex != -1 && stateBytes[10] < GameEngine.paths[owner.targetIndex].length)
        {
            if(owner.targetIndex != -1 && stateBytes[10] < GameEngine.paths[owner.targetIndex].length)
            {
                // Reads the path element after the current position held in stateBytes[10].
                short s = (GameEngine.paths[owner.targetIndex])[(stateBytes[10] + 1) + 0];
                short cellX = GameEngine.cellXOf(s);
                short cellY = GameEngine.cellYOf(s);
                int unusedA = 0;
                int unusedB = 0;
                if(GameEngine.cellType(s) == 10)
                {
                    int boxX = GameEngine.areaX(cellX, cellY);
                    int boxY = GameEngine.areaY(cellX, cellY);
                    int boxW = GameEngine.areaWidth(cellX, cellY);
                    int boxH = GameEngine.areaHeight(cellX, cellY);
                    if(isAreaClear(boxX, boxY, boxX + (boxW << 8), boxY + (boxH << 8))){}
                    return isAreaClear(boxX, boxY, boxX + (boxW << 8), boxY + (boxH << 8));
                } else
                {
                    // Non-area cells use a square reaching 80 units to each side of the tile
                    // point, in 8-bit fixed point.
                    int left = tileCenterX(cellX, cellY) - ((80 << 8) - (0 << 8));
                    int top = tileCenterY(cellX, cellY) - ((80 << 8) - (0 << 8));
                    return isAreaClear(left, top, left + ((80 << 8) + (80 << 8)), top + ((80 << 8) + (80 << 8)));
                }
            } else
            {
                return true;
            }
        } else
        if(stateBytes[9] == -1)
        {
            // When no direction is set, the unit counts as outside range.
            return true;
        } else
        {
            // Equals 400 / speedFactor, since the *24/24 cancels. A zero speedFactor throws.
            int range = 400 / GameEngine.speedFactor * 24 / 24;
            // Folds the 16 values of stateBytes[9] + 1 into four groups: 0, 4, 8 and 12. For
            // example, 2 maps to 0 and 3 maps to 4.
            switch((stateBytes[9] + 1 & 0xf) & ~0x03)
            {
            default:
                break;

            case 0:
                if(owner.posX > targetX - range)
                {
                    return true;
                }
                break;

            case 4:
                if(owner.posY < targetY + range)
                {
                    return true;
                }
                break;

            case 8:
                if(owner.posX < targetX + range)
                {
                    return true;
                }
                break;

            case 12:
                if(owner.posY > targetY - range)
                {
                    return true;
                }
                break;
            }
            return false;
        }
    }


    public static int computeAnchorX(int tile, int slot, int side, int span, int count)
    {
        return computeAnchorXMode(tile, slot, side, span, count, 2);
    }


    public static int computeAnchorXMode(int tile, int slot, int side, int span, int count, int mode)
    {
        int anchor = tileCenterX(tile, slot);
        int sumA = GameEngine.tileLink(tile, slot, 3, 1) + GameEngine.tileLink(tile, slot, 2, 1);
        int sumB = GameEngine.tileLink(tile, slot, 3, 3) + GameEngine.tileLink(tile, slot, 2, 3);
        int maxSum = sumA > sumB ? sumA : sumB;
        int offset = (GameEngine.tileLink(tile, slot, 3, side) * GameEngine.slotSpacing) << 8;
        // A zero count is treated as one, so the along-side offset is at least half a spacing.
        if(count == 0)
        {
            count = 1;
        }
        // Sides 0 and 2 push the anchor out past the tile by half the span, half the widest slot
        // row and 24 units. Sides 1 and 3 place it along the side, and mode 2 moves the count
        // offset the opposite way to other modes. With spacing 16 and count 3 that offset is 2*16
        // + 8 = 40 units.
        switch(side)
        {
        case 0:
            anchor += (span >> 1) << 8;
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += 24 << 8;
            break;

        case 1:
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= offset;
            if(mode == 2)
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;

        case 2:
            anchor -= (span >> 1) << 8;
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= 24 << 8;
            break;

        case 3:
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += offset;
            if(mode == 2)
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;
        }
        return anchor;
    }


    public static int computeAnchorY(int tile, int slot, int side, int span, int count)
    {
        return computeAnchorYMode(tile, slot, side, span, count, 2);
    }


    public static int computeAnchorYMode(int tile, int slot, int side, int span, int count, int mode)
    {
        int anchor = tileCenterY(tile, slot);
        int sumA = GameEngine.tileLink(tile, slot, 3, 2) + GameEngine.tileLink(tile, slot, 2, 2);
        int sumB = GameEngine.tileLink(tile, slot, 3, 0) + GameEngine.tileLink(tile, slot, 2, 0);
        int maxSum = sumA > sumB ? sumA : sumB;
        int offset = (GameEngine.tileLink(tile, slot, 3, side) * GameEngine.slotSpacing) << 8;
        if(count == 0)
        {
            count = 1;
        }
        // Same layout as computeAnchorXMode with the sides turned: 1 and 3 push out, while 0 and 2
        // run along.
        switch(side)
        {
        case 0:
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= offset;
            if(mode == 2)
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;

        case 1:
            anchor -= (span >> 1) << 8;
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor -= 24 << 8;
            break;

        case 2:
            anchor -= (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += offset;
            if(mode == 2)
            {
                anchor += ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            } else
            {
                anchor -= ((count - 1) * GameEngine.slotSpacing + (GameEngine.slotSpacing / 2)) << 8;
            }
            break;

        case 3:
            anchor += (span >> 1) << 8;
            anchor += (maxSum * GameEngine.slotSpacing / 2) << 8;
            anchor += 24 << 8;
            break;
        }
        return anchor;
    }


    public static int tileCenterX(int tileId, int pointIndex)
    {
        // Each point takes eight shorts, with x and y at 0 and 1 and frames from 4. The result is
        // in 8-bit fixed point.
        return ((int)GameEngine.tilePoints[tileId][pointIndex * 8 + 0]) << 8;
    }


    public static int tileCenterY(int tileId, int pointIndex)
    {
        return ((int)GameEngine.tilePoints[tileId][pointIndex * 8 + 1]) << 8;
    }


    public static short getTileFrame(int tileId, int slot, int point)
    {
        int unused = 0;
        // point must stay below 4 to remain inside this slot's eight shorts.
        short s = GameEngine.tilePoints[tileId][slot * 8 + 4 + point];
        if(s == -1)
        {
            s = -1;
        }
        return s;
    }


    public void drawSprite(int mapIndex, int x, int y)
    {
        drawSpriteMirrored(mapIndex, x, y, -1, -1);
    }


    public void drawSpriteFrame(int x, int y, int state, int frameIndex)
    {
        updateTarget(x, y, state, frameIndex, -1, -1);
    }


    public void drawSpriteMirrored(int mapIndex, int x, int y, int flipX, int flipY)
    {
        short cellX = GameEngine.cellXOf(mapIndex);
        short cellY = GameEngine.cellYOf(mapIndex);
        // Type 10 cells pass their cell coordinates negated.
        if(GameEngine.cellType(mapIndex) == 10)
        {
            int unusedA = 0;
            int unusedB = 0;
            updateTarget(-cellX, -cellY, x, y, flipX, flipY);
        } else
        {
            updateTarget(cellX, cellY, x, y, flipX, flipY);
        }
    }


    void onEnter()
    {
    }


    public int moveState;

    public int baseLevel;

    boolean suspended;

    static final int[] facingTable = {0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2};

    public boolean driftEnabled;

    int stepDistance;

    int approachX;

    int approachY;

    int jumpTicks;

    int walkTicks;

    int slideTicks;

    int fallTicks;

    int landTicks;

    static int lastFrame;

    static final int QUARTER_TURN;

    static final int HALF_TURN = GameCanvas.halfTurn;

    static final int THREE_QUARTER_TURN = GameCanvas.threeQuarterTurn;

    static int renderMode = -1;

    int[] outline;

    int outlineMin;

    int outlineMax;

    boolean inAir;

    short grapplePower;

    int lookAhead;

    int cursorX;

    int comboIndex;

    int dragStartX2;

    int attackRange2;

    int carryAmount;

    int cooldown3;

    int chaseRange;

    int chaseTicks2;

    int accelX;

    int crashCount;

    public static int boardWidth = 342;

    public static int barValue;


    public void setTargetPosition(int col, int row, int layer, int distance, int variant, int subVariant) {
        // A positive distance keeps the previous stepDistance when the unit faces the target's
        // direction and that distance is at most one past the request. Otherwise a new one is
        // drawn at random. Zero or less is used unchanged.
        if (distance > 0) {
            if (this.stepDistance <= distance + 1 && owner.direction == stateBytes[9]) {
                distance = this.stepDistance;
            } else {
                distance = GameCanvas.random(1, distance + 1);
            }
        }
        this.stepDistance = distance;
        int offsetX = 0;
        int offsetY = 0;
        // Facing the same way as the target leaves no approach point: both coordinates become -1
        // and the sign becomes 0.
        if (owner.direction == stateBytes[9]) {
            approachX = -1;
            approachY = -1;
            stateBytes[0] = 0;
        } else {
            int baseX;
            int baseY;
            // Negative col and row name a marker rather than a tile, and are negated before
            // lookup.
            if (col >= 0 && row >= 0) {
                baseX = tileX(col, row);
                baseY = tileY(col, row);
            } else {
                baseX = GameEngine.areaX(-col, -row);
                baseY = GameEngine.areaY(-col, -row);
            }
            int marginX = owner.sizeX * 9 / 10;
            int insetX = owner.sizeX * 1 / 4;
            int marginY = owner.sizeY * 9 / 10;
            int insetY = owner.sizeY * 1 / 4;
            if (GameEngine.compactMode && owner.ownerIndex >= 0) {
                int keptX = marginX;
                int keptY = marginY;
            }
            int targetSide = stateBytes[9] >> 2;
            // stand beside the target on the side facing the unit; stateBytes[0] holds the approach sign
            switch (owner.direction >> 2) {
                case 0:
                    if (targetSide == 3) {
                        // The approach point sits distance minus half a tile from the target, and
                        // the shift applies to the whole sum. With a tileSize of 24 and distance 2
                        // that is 36 units, or 9216.
                        approachX = baseX - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeX / 2;
                        stateBytes[0] = -1;
                    } else {
                        approachX = baseX + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeX / 2;
                        stateBytes[0] = 1;
                    }
                    approachY = baseY;
                    break;
                case 1:
                    approachX = baseX;
                    if (targetSide == 0) {
                        approachY = baseY + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeY / 2;
                        stateBytes[0] = -1;
                        break;
                    }
                    approachY = baseY - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeY / 3;
                    stateBytes[0] = 1;
                    break;
                case 2:
                    if (targetSide == 1) {
                        approachX = baseX + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeX / 2;
                        stateBytes[0] = -1;
                    } else {
                        approachX = baseX - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) + owner.sizeX / 3;
                        stateBytes[0] = 1;
                    }
                    approachY = baseY;
                    break;
                case 3:
                    approachX = baseX;
                    if (targetSide == 2) {
                        approachY = baseY - ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeY / 2;
                        stateBytes[0] = -1;
                        break;
                    }
                    approachY = baseY + ((distance - 1) * GameEngine.tileSize + GameEngine.tileSize / 2 << 8) - owner.sizeY / 3;
                    stateBytes[0] = 1;
                    break;
                default:
                    break;
            }
        }
        if (col >= 0 && row >= 0) {
            // x + (1 << 8 - 1) >> 8 parses as (x + 128) >> 8, which rounds an 8.8 fixed-point
            // value to the nearest whole unit. For example, 4736 (18.5) gives 19. Every such
            // expression in this class works the same way.
            destX = computeAnchorX(col, row, layer, owner.sizeX + (1 << 8 - 1) >> 8, distance);
            destY = computeAnchorY(col, row, layer, owner.sizeY + (1 << 8 - 1) >> 8, distance);
            // Stored only for tile targets. Values above 127 wrap when cast to byte.
            stateBytes[1] = (byte) row;
            stateBytes[2] = (byte) col;
        } else {
            destX = GameEngine.areaX(-col, -row);
            destY = GameEngine.areaY(-col, -row);
        }
    }


    public void updateBounds(int col, int row, int layer, int variant, int subVariant) {
        owner.posX = computeAnchorXMode(col, row, layer, owner.sizeX + (1 << 8 - 1) >> 8, variant, subVariant);
        owner.posY = computeAnchorYMode(col, row, layer, owner.sizeY + (1 << 8 - 1) >> 8, variant, subVariant);
        int baseX = tileX(col, row);
        int baseY = tileY(col, row);
        // The level is the layer-0 tile under the tile origin with the 0xe0 flag bits masked off.
        owner.level = GameEngine.tileAt(GameEngine.tileIndex(0, baseX + (1 << 8 - 1) >> 8, baseY + (1 << 8 - 1) >> 8)) & ~0xe0;
    }


    /**
     * Returns true only after it has started a jump. Every other path returns false with no side
     * effect, including the mode-2 and flag-64 exits, a stopped unit, and a swimmer on water.
     */
    public boolean isPathBlocked(int startIndex, int level, int layer) {
        if (GameEngine.gameMode == 2) {
            return false;
        }
        if ((clickCount & 0xe0) == 64) {
            return false;
        }
        if (!frozen && !inAir) {
            if (owner.speed <= 0) {
                return false;
            }
            if (GameEngine.isWaterTile(GameEngine.tileAt(GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8))) && owner.canSwim()) {
                return false;
            }
            int checkedCount = 0;
            int jumpStep = -1;
            boolean dropFound = false;
            if (owner.direction > 9 && owner.direction < 15) {
                // Directions 10 to 14 scan straight down the rows from startIndex, up to lookAhead
                // + 6 rows. Rows past lookAhead are read only once a drop has been found. A drop
                // arms a jump five rows later.
                for (int step = 0; step <= lookAhead + 6; step++) {
                    int tile = GameEngine.tileAt(startIndex + step * GameEngine.mapWidth);
                    if ((tile & 0xe0) == 64) {
                        return false;
                    }
                    int tileLevel = tile & ~0xe0;
                    if (tileLevel < 0) {
                        return false;
                    }
                    if (step <= lookAhead || dropFound) {
                        if (tileLevel < level) {
                            if (!dropFound) {
                                jumpStep = step + 5;
                                dropFound = true;
                            } else if (step == jumpStep) {
                                startJump(jumpStep);
                                return true;
                            }
                        }
                        // Inside the window, any tile whose level is not 31 ends the scan without
                        // a jump.
                        if (tileLevel != 31) {
                            return false;
                        }
                    }
                }
                return false;
            }
            // countdown starts at -1, so the do-while runs once unless the first probe finds an
            // edge. An edge sets countdown to the jump length in 24-unit steps plus one, and the
            // jump fires on a low tile when countdown reaches 0.
            int countdown = -1;
            boolean edgeFound = false;
            if (owner.speed < speedTable2[action][3]) {
                return false;
            }
            int dirX = Unit.pointerX - (owner.posX + (1 << 8 - 1) >> 8);
            int dirY = Unit.pointerY - (owner.posY + (1 << 8 - 1) >> 8);
            int probeX = dirX;
            int probeY = dirY;
            // walk towards the pointer one tile at a time looking for a drop to jump over
            do {
                // Each probe moves 24 units along the sign of each axis, so a diagonal pointer
                // gives diagonal steps.
                probeX += 24 * (dirX > 0 ? 1 : dirX == 0 ? 0 : -1);
                probeY += 24 * (dirY > 0 ? 1 : dirY == 0 ? 0 : -1);
                int tile = GameEngine.tileAt(GameEngine.tileIndex(0, (owner.posX + (1 << 8 - 1) >> 8) + probeX, (owner.posY + (1 << 8 - 1) >> 8) + probeY));
                if ((tile & 0xe0) == 64) {
                    return false;
                }
                int tileLevel = tile & ~0xe0;
                if (tileLevel < level - 2 && tileLevel >= 0) {
                    if (!edgeFound) {
                        // Example: speed 200 with tileMap[3][6] of 400 gives 57600 / 400 = 144, so
                        // countdown becomes 7. The floor of 72 is three 24-unit steps. tileMap
                        // starts all zero, so tileMap[3][6] must be set nonzero first or the
                        // division throws.
                        int jumpLength = owner.speed * 288 / tileMap[3][6];
                        if (jumpLength < 72) {
                            jumpLength = 72;
                        }
                        countdown = jumpLength / 24 + 1;
                        edgeFound = true;
                    } else if (countdown == 0) {
                        jumpNow();
                        return true;
                    }
                }
            } while (--countdown >= 0);
            return false;
        }
        return false;
    }


    void jumpNow() {
        startJump(-1);
    }


    /**
     * Does nothing while another move is running (knockbackTicks nonzero). A jump sets
     * knockbackTicks to 1, and checkGround then lands it only when the height is strictly below
     * the ground.
     */
    void startJump(int steps) {
        if (knockbackTicks != 0) {
            return;
        }
        if (owner.speed < speedTable2[action][2]) {
            owner.speed = speedTable2[action][2];
        }
        int length = owner.speed * 288 / tileMap[3][6];
        if (length < 72) {
            length = 72;
        }
        // A row count from the scan replaces the speed-based length. For example, 5 steps give
        // 120.
        if (steps != -1) {
            length = steps * 24;
        }
        int angle = snapAngle(owner.direction);
        int velocityX = length * GameCanvas.sin(angle) + (1 << 8 - 1) >> 8;
        // sin(angle) is the X part and sin(quarterTurn - angle) the Y part of the heading.
        int velocityY = length * GameCanvas.sin(GameCanvas.quarterTurn - angle) + (1 << 8 - 1) >> 8;
        // Past angle 128 the Y part is tripled and forced to at least -boardWidth.
        if (angle > 128) {
            velocityY *= 3;
            if (velocityY > -boardWidth && velocityY < 0) {
                velocityY = -boardWidth;
            }
        }
        int sampleStep = 32;
        // sample the arc and shorten the jump if it would land on a blocking tile
        for (int time = sampleStep; time < GameCanvas.flightTime; time += sampleStep) {
            GameCanvas.computeArc(0, 0, 0, velocityX / 3, velocityY / 3, 0, velocityX, velocityY, -owner.level * 24, time);
            int tile = GameEngine.tileAt(GameEngine.tileIndex(0, owner.posX + (GameCanvas.arcX << 8) + (1 << 8 - 1) >> 8,
                    owner.posY + (GameCanvas.arcY - GameCanvas.arcZ << 8) + (1 << 8 - 1) >> 8));
            int tileLevel = tile & ~0xe0;
            if ((tile & 0xe0) != 160 && (tile & 0xe0) != 128 && (tileLevel >= owner.level || tileLevel == 31)
                    || (tile & 0xe0) == 64) {
                velocityY >>= 2;
                velocityX >>= 1;
                break;
            }
        }
        // These fields are the arc inputs that stepAnimation passes to computeArc each tick: start
        // point, a third of the velocity, full velocity and starting height. accelX is the elapsed
        // time and accelY its rate.
        anchorY = owner.posY;
        actionLimit = 0;
        cursorX = owner.posX;
        comboIndex = owner.posY;
        dragStartX2 = 0;
        chaseRange = velocityX;
        bonusStance = velocityY;
        chaseTicks2 = -owner.level * 24;
        attackRange2 = velocityX / 3;
        carryAmount = velocityY / 3;
        cooldown3 = 0;
        accelX = 0;
        accelY = 160 << 8;
        // The low four bits of the frame are kept as the landing direction. checkGround writes
        // crashCount back into owner.direction when the move ends.
        crashCount = owner.sprite.sequenceIndex & 0xf;
        knockbackTicks = 1;
    }


    void beginWalk() {
        if (GameEngine.missionIndex != -1 && (GameEngine.missionType == 391 || GameEngine.missionType == 373) && owner == GameEngine.player) {
            GameEngine.missionScore += 5;
        }
        anchorY = owner.posY;
        actionLimit = owner.level * 24;
        // 2 marks a walk. For it, stepAnimation subtracts the target's level except for directions
        // 0, 1, 7, 8 and 12, and checkGround lands on less-or-equal.
        knockbackTicks = 2;
        // interactTarget must be set before this runs.
        int edgeA = interactTarget.edgeOffsets[owner.direction * 2 + 1 & 7];
        int edgeB = interactTarget.edgeOffsets[owner.direction * 2 + 3 & 7];
        int startY = owner.posY + (1 << 8 - 1) >> 8;
        int halfDelay = delay / 2 + (1 << 8 - 1) >> 8;
        int facing = owner.angle + (1 << 8 - 1) >> 8;
        int reachY = startY + (halfDelay * GameCanvas.sin(GameCanvas.quarterTurn - facing) + (1 << 8 - 1) >> 8);
        if (owner.speed < tileMap[action][2]) {
            owner.speed = tileMap[action][2];
        }
    }


    void beginSlide() {
        int slideLength = owner.speed * 480 / tileMap[12][6];
        if (slideLength < 96) {
            slideLength = 96;
        }
        if (owner.speed < speedTable2[action][2]) {
            owner.speed = speedTable2[action][2];
        }
        int lift = owner.speed * 144 / tileMap[12][6];
        if (lift < 96) {
            lift = 96;
        }
        // The target's direction is turned to its opposite and snapped to a multiple of 4.
        int angle = snapAngle((interactTarget.direction + 2 & 3) * 4);
        int velocityX = slideLength * GameCanvas.sin(angle) + (1 << 8 - 1) >> 8;
        int velocityY = slideLength * GameCanvas.sin(GameCanvas.quarterTurn - angle) + (1 << 8 - 1) >> 8;
        cursorX = owner.posX;
        comboIndex = owner.posY;
        dragStartX2 = owner.level * 24;
        chaseRange = velocityX;
        bonusStance = velocityY;
        // This depends on actionLimit as an earlier move left it.
        chaseTicks2 = -48 - actionLimit;
        attackRange2 = velocityX - velocityX / 3;
        carryAmount = velocityY - velocityY / 3;
        cooldown3 = lift;
        accelX = 0;
        accelY = 70 << 8;
        // The landing direction follows the sign of X first, then Y, giving 0, 8, 12 or 4.
        if (velocityX > 0) {
            crashCount = 0;
        } else if (velocityX < 0) {
            crashCount = 8;
        } else if (velocityY > 0) {
            crashCount = 12;
        } else {
            crashCount = 4;
        }
        frozen = true;
    }


    void beginFall() {
        actionLimit = owner.level * 24;
        int angle = snapAngle((interactTarget.direction + 2 & 3) * 4);
        int length = 48;
        int lift = 48;
        int velocityX = length * GameCanvas.sin(angle) + (1 << 8 - 1) >> 8;
        int velocityY = length * GameCanvas.sin(GameCanvas.quarterTurn - angle) + (1 << 8 - 1) >> 8;
        cursorX = owner.posX;
        comboIndex = owner.posY;
        dragStartX2 = owner.level * 24;
        chaseRange = velocityX;
        bonusStance = velocityY;
        chaseTicks2 = owner.level;
        attackRange2 = velocityX - velocityX / 3;
        carryAmount = velocityY - velocityY / 3;
        cooldown3 = lift;
        cutoffY = 1;
        accelX = 0;
        accelY = 240 << 8;
        if (velocityX > 0) {
            crashCount = 0;
        } else if (velocityX < 0) {
            crashCount = 8;
        } else if (velocityY > 0) {
            crashCount = 12;
        } else {
            crashCount = 4;
        }
        inAir = true;
        frozen = true;
        // Counts down once per stepAnimation while in the air.
        grapplePower = 3;
    }


    void stepAnimation() {
        prepareStep();
        // accelX is the arc time in 8.8 fixed point and is rounded to whole units here.
        GameCanvas.computeArc(0, 0, 0, attackRange2, carryAmount, cooldown3, chaseRange, bonusStance, chaseTicks2, accelX + (1 << 8 - 1) >> 8);
        owner.posX = cursorX + (GameCanvas.arcX << 8);
        owner.posY = comboIndex + (GameCanvas.arcY / 2 - GameCanvas.arcZ << 8);
        // Height relative to the start. owner.level follows it in 24-unit levels, so 60 gives
        // level 2.
        cutoffY = GameCanvas.arcZ - chaseTicks2 + actionLimit;
        owner.level = cutoffY / 24;
        if (knockbackTicks == 2 && owner.direction != 12 && owner.direction != 8 && owner.direction != 7 && owner.direction != 0 && owner.direction != 1) {
            owner.level -= interactTarget.level;
        }
        anchorY = comboIndex + (GameCanvas.arcY / 2 - chaseTicks2 << 8);
        if (owner == GameEngine.player) {
            GameEngine.centerCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
        }
        // Position, cutoffY and anchorY must be set before these calls, because rebuildPath and
        // checkGround read them.
        updatePlayerMovement();
        tickPlayerCooldown();
        rebuildPath();
        if (inAir && grapplePower > 0) {
            grapplePower--;
        }
        checkGround();
    }


    void checkGround() {
        int anchorIndex = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, anchorY + (1 << 8 - 1) >> 8);
        int currentIndex = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
        int groundLevel = GameEngine.tileAt(anchorIndex) & ~0xe0;
        int currentLevel = GameEngine.tileAt(currentIndex) & ~0xe0;
        int groundHeight = groundLevel * 24;
        clearModel(this);
        if (interactTarget != null) {
            int angle = snapAngle((interactTarget.direction + 2 & 3) * 4);
            if (knockbackTicks == 2 && (angle == 0 || angle == 128)) {
                int stride = SpriteAnimator.cellState[0][5] / 24;
                if (!inAir) {
                    int index = anchorIndex;
                    int rows = 0;
                    while (true) {
                        // Walks back at most 8 rows from the anchor, stopping before the index
                        // drops below 0 or passes the current tile. The first tile below level 30
                        // that is at or above the unit's level lifts the unit 24 units per row
                        // walked.
                        if (index <= -1 || index > currentIndex || rows >= 8) {
                            break;
                        }
                        groundLevel = GameEngine.tileAt(index) & ~0xe0;
                        if (groundLevel < 30 && owner.level <= groundLevel) {
                            owner.posY -= rows * 24 << 8;
                            owner.level = groundLevel;
                            frozen = false;
                            // On the ground this hands over to beginFall, which sets frozen again.
                            // In the air it ends the fall instead.
                            if (!inAir) {
                                beginFall();
                                break;
                            }
                            inAir = false;
                            grapplePower = 0;
                            break;
                        }
                        rows++;
                        index -= stride;
                    }
                } else if (Math.abs((anchorY + (1 << 8 - 1) >> 8) - (owner.posY + (1 << 8 - 1) >> 8)) < 2) {
                    int index = anchorIndex;
                    for (int rows = 0; index > -1 && index <= currentIndex && rows < 8; rows++, index -= stride) {
                        groundLevel = GameEngine.tileAt(index) & ~0xe0;
                        if (groundLevel < 30 && owner.level <= groundLevel) {
                            owner.posY -= rows * 24 << 8;
                            owner.level = groundLevel;
                            frozen = false;
                            if (!inAir) {
                                beginFall();
                                break;
                            }
                            inAir = false;
                            grapplePower = 0;
                            break;
                        }
                    }
                }
            }
        }
        if (frozen) {
            if (!isOnGround(owner, false) && (knockbackTicks == 1 && cutoffY < groundHeight || knockbackTicks == 2 && cutoffY <= groundHeight)) {
                owner.level = groundLevel;
                frozen = false;
            } else if (accelX < GameCanvas.flightTime << 8) {
                // Example: accelY of 40960 (160 << 8) with frameDelta 2 adds 320, which is 1.25
                // time units. Time is capped at flightTime << 8, and reaching the cap ends the
                // move.
                accelX += accelY * GameCanvas.frameTime + (1 << 8 - 1) >> 8;
                if (accelX > GameCanvas.flightTime << 8) {
                    accelX = GameCanvas.flightTime << 8;
                }
            } else {
                frozen = false;
                owner.level = groundLevel;
                frozen = false;
            }
        }
        // The move ends here: the marker is cleared, the target is released, and the saved landing
        // direction and its angle are restored.
        if (!frozen && !inAir) {
            knockbackTicks = 0;
            if (interactTarget != null) {
                interactTarget.behavior.detach(owner);
            }
            idleTicks = 0;
            owner.direction = (byte) crashCount;
            owner.angle = snapAngle(owner.direction) << 8;
            tickPlayerCooldown();
            snapToSegment();
        }
    }


    void buildPath() {
        Unit.fillCorners(owner, owner.sprite.sequenceIndex, outline);
        for (int i = 0; i < outline.length; i += 2) {
            // Corners are stored as 8.8 fixed-point offsets from the unit.
            outline[i + 0] = (outline[i + 0] << 8) - owner.posX;
            outline[i + 1] = (outline[i + 1] << 8) - owner.posY;
        }
        outlineMin = -(6 << 8);
        outlineMax = 6 << 8;
    }


    void rebuildPath() {
        int anchorIndex = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, anchorY + (1 << 8 - 1) >> 8);
        // Drop below the anchor tile in 32-unit slices. It is held at 1 or more so the division
        // below never divides by zero.
        int steps = (cutoffY - (GameEngine.tileAt(anchorIndex) & ~0xe0) * 24) / 32;
        if (steps < 1) {
            steps = 1;
        }
        // take the outline of the landing pose, then restore the current direction
        byte savedDirection = owner.direction;
        owner.direction = (byte) crashCount;
        tickPlayerCooldown();
        Unit.fillCorners(owner, owner.sprite.sequenceIndex, outline);
        owner.direction = savedDirection;
        tickPlayerCooldown();
        // Each corner offset becomes a per-slice change.
        for (int i = 0; i < outline.length; i += 2) {
            outline[i + 0] = ((outline[i + 0] << 8) - owner.posX) / steps;
            outline[i + 1] = ((outline[i + 1] << 8) - owner.posY) / steps;
        }
        outlineMin = -(6 << 8);
        outlineMax = 6 << 8;
    }


    void drawEntity() {
        if (drifting() && focusUnit != null && focusUnit != owner) {
            return;
        }
        if (action == 13) {
            int shownValue = barValue;
            if (barValue < 0 || barValue > 140) {
                int clampedValue = 100;
            }
            // renderMode 4 replaces the bar with sprite 51 drawn at the sprite's own position.
            if (renderMode != 4) {
                if (GameEngine.shakeActive) {
                    drawHealthBar((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX, (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - GameEngine.shakeY,
                            this);
                    drawSelectionMark((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX, (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - GameEngine.shakeY,
                            this);
                } else {
                    drawHealthBar((owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13], (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0), this);
                }
            } else {
                GameEngine.sprites[51].paintModule(GameCanvas.graphics, owner.sprite.sequenceIndex, 0, owner.sprite.x, owner.sprite.y, 0, 0, 0);
            }
            return;
        }
        if (action == 12 && frozen) {
            int drawX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 2;
            int drawY = (anchorY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - 2;
            GameEngine.sprites[52].paintModule(GameCanvas.graphics, 0, 0, drawX, drawY, 0, 0, 0);
        } else if (action != 12) {
            if (action != 2 && action != 6) {
                int drawX;
                int drawY;
                // Shake offsets are subtracted only while shakeActive is set.
                if (GameEngine.shakeActive) {
                    drawX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX - 2;
                    drawY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - GameEngine.shakeY - 2;
                } else {
                    drawX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 2;
                    drawY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - 2;
                }
                GameEngine.sprites[53].paintModule(GameCanvas.graphics, owner.sprite.sequenceIndex % 16, 0, drawX, drawY, 0, 0, 0);
            } else {
                int drawX;
                int drawY;
                if (GameEngine.shakeActive) {
                    drawX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - GameEngine.shakeX - 2;
                    drawY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - GameEngine.shakeY - 2;
                } else {
                    drawX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] - 2;
                    drawY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) - 2;
                }
                GameEngine.sprites[54].paintModule(GameCanvas.graphics, owner.sprite.sequenceIndex, 0, drawX, drawY, 0, 0, 0);
            }
        }
    }


    public void tick() {
        updateMoveOrders();
    }


    /**
     * Always false.
     */
    public boolean isInvulnerable() {
        return false;
    }


    public int moveDirection;

    boolean fleeing2;

    int        pathDirection;

    int        pushY;

    static int []    cellMap;

    static final int TILE_SIZE_B;

    static final int halfSize;

    static final int centerA;

    static int frameCounter2;

    static int        focusTimer;

    
    static {
        UnitController.leader = null;
        UnitController.tileMap = new short[15][7];
        angleOffsets = new int[] { 0, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2, 2 };
        QUARTER_TURN = GameCanvas.quarterTurn;
        TILE_SIZE_B = GridMetrics.CELL_SIZE;
        halfSize = GameCanvas.quarterTurn >> 1;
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
                    final short cellX = GameEngine.cellXOf(GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0]);
                    final short cellY = GameEngine.cellYOf(GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0]);
                    int dx;
                    int dy;
                    // Negative cell coordinates mark a node. They are negated before being passed
                    // to nodeX/nodeY.
                    if (cellY >= 0 && cellX >= 0) {
                        dx = tileCenterX(cellX, cellY) - owner.posX;
                        dy = tileCenterY(cellX, cellY) - owner.posY;
                    }
                    else {
                        dx = GameEngine.areaX(-cellX, -cellY) - owner.posX;
                        dy = GameEngine.areaY(-cellX, -cellY) - owner.posY;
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
                GameEngine.cellXOf(node);
                GameEngine.cellYOf(node);
                int stepX = 0;
                int stepY = 0;
                if (GameEngine.cellType(node) == 10) {
                    // The index is checked again after the += 2, because the step can pass the end
                    // of the path.
                    if (stateBytes[10] < GameEngine.paths[owner.targetIndex].length) {
                        stateBytes[10] += 2;
                    }
                    if (stateBytes[10] >= GameEngine.paths[owner.targetIndex].length) {
                        return;
                    }
                    final short nextNode = GameEngine.paths[owner.targetIndex][stateBytes[10] + 1 + 0];
                    final short nextX = GameEngine.cellXOf(nextNode);
                    final short nextY = GameEngine.cellYOf(nextNode);
                    if (GameEngine.cellType(nextNode) == 10) {
                        final byte heading = (byte) Unit.directionTo(GameEngine.areaX(nextX, nextY) - owner.posX, GameEngine.areaY(nextX, nextY) - owner.posY);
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
                if (GameCanvas.random(0, 100) < 40) {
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
                final short cellX = GameEngine.cellXOf(pathNode);
                final short cellY = GameEngine.cellYOf(pathNode);
                int dx;
                int dy;
                if (GameEngine.cellType(pathNode) == 10) {
                    dx = GameEngine.areaX(cellX, cellY) - owner.posX;
                    dy = GameEngine.areaY(cellX, cellY) - owner.posY;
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
                if (GameEngine.cellType(pathNode) == 10) {
                    GameEngine.cellXOf(pathNode);
                    GameEngine.cellYOf(pathNode);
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
                    && target == GameEngine.player )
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
                        if ( Math.abs( owner.velocityX ) <= GameCanvas.unitStep * 2
                                && Math.abs( owner.velocityY ) <= GameCanvas.unitStep * 2
                                && idleTicks >= 500 )
                        {
                            if ( owner.targetIndex == -1 )
                            {
                                if ( stateBytes[4] == 9 && target == null )
                                    target = GameEngine.player;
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
                            setAction( 9, GameEngine.player );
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
                            if( GameCanvas.random(0, 100) >= 95 )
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
            if (Math.abs(delta) <= ViewMetrics.halfUnit) owner.velocityX = 0;
            else {
                if (delta < 0) {
                    delta = -1;
                }
                else {
                    delta = 1;
                }
                owner.velocityX = delta * ViewMetrics.scaleFactor;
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
        target = GameEngine.player;
        if (GameEngine.alertLevel == 0 && (owner.flags & 0x20) == 0x20) {
            setAction(13, null);
            return;
        }
        int moveSpeed = owner.speed;
        int headingX = owner.velocityX;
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
            scaled = GameCanvas.sin(GameCanvas.quarterTurn - angle) << 8;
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
        if ((target.speed == 0 || (target.velocityX == 0 && target.velocityY == 0) || GameEngine.playerStopped) && targetDistance / 10 <= 3600 && (owner.flags & 0x20) == 0x20) {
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
                targetX = target.posX + (target.velocityX << 8);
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
                targetX = target.posX + (target.velocityX << 2);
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


    final int instanceId;

    int stage;

    public short facing;

    static boolean sharedMarked;

    static boolean sharedLocked;

    boolean unitPaused;

    boolean notifyOnEnd;

    boolean alerted;

    int offset;

    static int[] sharedValues;

    /**
     * baseOffset and extraOffset come from GridMetrics, so they are static constants. Java
     * resolves them by type, and reading them through a null reference cannot throw.
     */

    static int selectedCount = 0;

    static int sharedCounter;

    static int sharedTotal = 0;

    static int focusIndex = -1;

    static int sharedTicks = 0;

    static int sharedState;

    static int[] tileBuffer = new int[9216];

    boolean isActive2;

    int followState;

    static int clipBottom;

    static int linePosition;

    boolean isDying;

    static byte[] sharedBytes;


    /**
     * Steers the owner toward targetX/targetY. update(false) is used as a probe: every trial move
     * restores posX, posY and layer, so only direction and velocities change here.
     */
    void updateHeading() {
        this.isDying = false;
        int oldX = this.owner.posX;
        int oldY = this.owner.posY;
        int oldLayer = this.owner.layer;
        byte oldDir = this.owner.direction;
        if (this.mode == 4) {
        }
        // Flag 2097152 marks the owner as blocked. The alerted flag from a failed earlier call
        // also forces another round of turning.
        if (this.alerted || (this.owner.flags & 2097152) == 2097152) {
            if ((this.owner.flags & 2097152) == 2097152) {
                // actionLock is the turn step, normally +1 or -1. Masking with 3 keeps the
                // direction in 0..3 even after going below zero; for example -1 & 3 = 3.
                this.owner.direction += this.actionLock;
                this.owner.direction = (byte) (this.owner.direction & 3);
                this.isDying = true;
                updateVelocityFromTile();
                clearModel(this);
                update(false);
                this.owner.posX = oldX;
                this.owner.posY = oldY;
                this.owner.layer = oldLayer;
            }
            this.alerted = false;
            // keep turning while the blocked flag stays set
            for (int i = 0; i < 4 && (this.owner.flags & 2097152) == 2097152; i++) {
                this.alerted = true;
                this.owner.direction -= this.actionLock;
                this.owner.direction = (byte) (this.owner.direction & 3);
                this.isDying = true;
                updateVelocityFromTile();
                clearModel(this);
                update(false);
                this.owner.posX = oldX;
                this.owner.posY = oldY;
                this.owner.layer = oldLayer;
            }
            if (this.alerted) {
                return;
            }
        }
        int olt = this.owner.direction;
        int rotateAngle = this.owner.angle;
        int oldPathStep = this.owner.velocityX;
        int oldVelocityY = this.owner.velocityY;
        Unit unit = this.owner;
        Unit unit2 = this.owner;
        // The result of angleBetween is divided by 256 with rounding to nearest; for example 4736
        // becomes (4736 + 128) >> 8 = 19.
        unit.angle = (Unit.angleBetween(this.targetX - this.owner.posX, this.targetY - this.owner.posY) + (1 << (8 - 1))) >> 8;
        // pathStep is the x component from the sine. velocityY below uses sine(quarterTurn -
        // angle), which gives the other component. speed / speedUnit is an integer division done
        // before the multiply.
        this.owner.velocityX = GameCanvas.cos(this.owner.angle) * (this.owner.speed / GameEngine.speedUnit);
        Unit unit3 = this.owner;
        int newAngle = this.owner.angle;
        unit3.velocityY = GameCanvas.cos(GameCanvas.quarterTurn - newAngle) * (this.owner.speed / GameEngine.speedUnit);
        if (this.mode == 4) {
        }
        // Direction follows the dominant axis: 0 is +x, 2 is -x, 3 is +y and 1 is -y. isTargetNear
        // uses the same mapping.
        if (Math.abs(this.owner.velocityX) > Math.abs(this.owner.velocityY)) {
            if (this.owner.velocityX > 0) {
                this.owner.direction = (byte) 0;
            } else {
                this.owner.direction = (byte) 2;
            }
        } else if (this.owner.velocityY > 0) {
            this.owner.direction = (byte) 3;
        } else {
            this.owner.direction = (byte) 1;
        }
        // If neither the owner nor the player moved since the last frame while the owner has
        // speed, the owner is stalled. It rotates a quarter turn to get free.
        if (this.owner.posX == this.owner.prevX && this.owner.posY == this.owner.prevY && this.owner.speed != 0 && GameEngine.player.posX == GameEngine.player.prevX && GameEngine.player.posY == GameEngine.player.prevY) {
            this.owner.direction = (byte) (((byte) (this.owner.direction + 1)) % 4);
        }
        update(false);
        this.owner.posX = oldX;
        this.owner.posY = oldY;
        this.owner.layer = oldLayer;
        // When the aimed move is still blocked, every steering value is put back. alerted is set
        // so the next call goes through the turning loop above.
        if ((this.owner.flags & 2097152) == 2097152) {
            this.owner.angle = rotateAngle;
            this.owner.direction = (byte) olt;
            this.owner.velocityX = oldPathStep;
            this.owner.velocityY = oldVelocityY;
            this.isDying = true;
            this.alerted = true;
            return;
        }
        // Picks a new turn step for the next block. A result of 0 is turned into -1, so the step
        // is never zero.
        this.actionLock = GameCanvas.random(0, 2);
        if (this.actionLock == 0) {
            this.actionLock = -1;
        }
    }


    // 1 when the player is within 60 units of the point 60 units ahead of the owner, else 0
    public int isTargetNear() {
        // dx and dy are not used below. The test works on whole units rounded from the 8-bit fixed
        // point positions.
        int dy = GameEngine.player.posY - this.owner.posY;
        int dx = GameEngine.player.posX - this.owner.posX;
        int x1 = (this.owner.posX + (1 << (8 - 1))) >> 8;
        int y1 = (this.owner.posY + (1 << (8 - 1))) >> 8;
        int aheadX = x1;
        int aheadY = y1;
        int x2 = (GameEngine.player.posX + (1 << (8 - 1))) >> 8;
        int y2 = (GameEngine.player.posY + (1 << (8 - 1))) >> 8;
        int blocked = -1;
        switch (this.owner.direction) {
            case 0:
                aheadX = x1 + 60;
                aheadY = y1;
                break;
            case 1:
                aheadX = x1;
                aheadY = y1 - 60;
                break;
            case 2:
                aheadX = x1 - 60;
                aheadY = y1;
                break;
            case 3:
                aheadX = x1;
                aheadY = y1 + 60;
                break;
        }
        // The cheap bounding-box test rejects most cases before the squared distance is computed.
        if (x2 < aheadX - 60 || x2 > aheadX + 60 || y2 < aheadY - 60 || y2 > aheadY + 60) {
            return 0;
        }
        int dX = Math.abs(aheadX - x2);
        int dY = Math.abs(aheadY - y2);
        // 3600 is 60 squared. For example, owner at (100,50) facing 0 gives the point (160,50); a
        // player at (200,70) gives 40² + 20² = 2000, so the result is 1.
        if (3600 > (dX * dX) + (dY * dY)) {
            blocked = 1;
        } else {
            blocked = 0;
        }
        return blocked;
    }


    public void finishAction() {
        this.owner.targetIndex = -1;
        this.drifting = true;
        this.actionCount = 100;
        // idleTicks3 holds a one-shot follow-up action, with -1 meaning none; otherwise action 9
        // is used. It is cleared at the end so it is never applied twice.
        if (this.idleTicks3 != -1) {
            setAction((byte) this.idleTicks3, GameEngine.player);
        } else {
            setAction(9, GameEngine.player);
        }
        if (GameEngine.activeEventId != -1 && GameEngine.finishEventEnabled) {
            GameEngine.eventCode = 5720;
            GameEngine.fireEvent();
        }
        this.idleTicks3 = -1;
    }


    public void tickApproach(int toX, int toY) {
        if (isTargetNear() == 2) {
            finishAction();
            return;
        }
        // Only half the frame time is added, so the 1500 limit is reached after about 3000 of
        // frame time.
        GameEngine.approachTime += GameCanvas.frameTime >> 1;
        if (GameEngine.approachTime >= 1500) {
            finishAction();
            return;
        }
        GameEngine.alertState = 2;
    }


    public void tickIdle2() {
        if (isTargetNear() == 2) {
            finishAction();
            this.kills = 0;
            return;
        }
        // kills is used here as a countdown in frame-time units. Arriving starts it at 1000; once
        // it runs out while still arrived, the owner switches to action 18 on the script stored in
        // facing.
        if (this.kills > 0) {
            this.kills -= GameCanvas.frameTime;
            if (hasArrived() && this.kills <= 0) {
                this.owner.targetIndex = this.facing;
                setAction(18, GameEngine.player);
            }
        } else if (hasArrived()) {
            this.kills = 1000;
        } else if (this.owner.speed != 0) {
            refreshState();
        }
        dispatchAction();
    }


    void runScriptStep() {
        if (this.owner.targetIndex == -1) {
            return;
        }
        // stateBytes[10] is the script cursor, with -1 meaning not started. It is stored in a
        // byte, so it only holds offsets up to 127.
        if (this.stateBytes[10] == -1) {
            this.stateBytes[10] = 0;
        } else if (this.facing == -1) {
            this.stateBytes[10] = (byte) (this.stateBytes[10] + GameEngine.commandLength(GameEngine.scripts[this.owner.targetIndex][this.stateBytes[10] + 0]));
        } else {
            this.facing = (short) -1;
        }
        executeScriptCommand();
    }


    static final boolean hasScriptEntry(int script, int index) {
        if (script < 0) {
            return false;
        }
        if (GameEngine.scripts.length <= script) {
            return false;
        }
        // A negative script index is rejected above, but index is only checked against the upper
        // bound.
        if (GameEngine.scripts[script].length <= index + 0) {
            return false;
        }
        return true;
    }


    void executeScriptCommand() {
        if (this.owner.targetIndex == -1) {
            return;
        }
        if (this.stateBytes[10] == -1) {
            this.stateBytes[10] = 0;
        }
        // -1 means no movement target. It stays that way when the command sets none, or when its
        // area has no data.
        this.targetX = -1;
        this.targetY = -1;
        // Running past the end stops the owner completely. Event 5721 is raised only when
        // notifyOnEnd is set.
        if (this.stateBytes[10] >= GameEngine.scripts[this.owner.targetIndex].length) {
            Unit unit3 = this.owner;
            Unit unit4 = this.owner;
            this.owner.speed = 0;
            unit4.velocityY = 0;
            unit3.velocityX = 0;
            if (GameEngine.activeEventId != -1 && this.notifyOnEnd) {
                GameEngine.eventCode = 5721;
                GameEngine.fireEvent();
                return;
            }
            return;
        }
        short[] script = GameEngine.scripts[this.owner.targetIndex];
        short s = script[this.stateBytes[10] + 0];
        int c = this.stateBytes[10] + 0;
        short i = this.owner.targetIndex;
        switch (s) {
            case 804:
            case 805:
            case 806:
            case 807:
            case 819:
                short nMarkerCount = GameEngine.cellXOf(script[this.stateBytes[10] + 0 + 1]);
                short cMarkerX = GameEngine.cellYOf(script[this.stateBytes[10] + 0 + 1]);
                short s2 = nMarkerCount;
                if (GameEngine.areaData[GameEngine.areaInfo[s2] & 63] != null) {
                    // The target is the centre of the marker rectangle. Width and height are whole
                    // units shifted into fixed point, so a width of 32 adds 16 << 8 = 4096.
                    this.targetX = GameEngine.areaX(s2, cMarkerX) + (GameEngine.areaWidth(s2, cMarkerX) / 2 << 8);
                    this.targetY = GameEngine.areaY(s2, cMarkerX) + (GameEngine.areaHeight(s2, cMarkerX) / 2 << 8);
                    this.stateBytes[1] = (byte) cMarkerX;
                    this.stateBytes[2] = (byte) (GameEngine.areaInfo[s2] & 63);
                    this.isActive2 = true;
                    int cdx = Math.abs(this.targetX - this.owner.posX);
                    int cdy = Math.abs(this.targetY - this.owner.posY);
                    // The camera moves a tenth of the distance per step, at least 1, so it covers
                    // the gap in about ten steps.
                    GameEngine.cameraStepX = 1 > cdx / 10 ? 1 : cdx / 10;
                    GameEngine.cameraStepY = 1 > cdy / 10 ? 1 : cdy / 10;
                    setFacingToward(this.targetX, this.targetY);
                    if (script[this.stateBytes[10] + 0] == 806) {
                        applyEffect(this, 39, this.owner.direction, -1);
                    } else if (script[this.stateBytes[10] + 0] == 804 || script[this.stateBytes[10] + 0] == 805) {
                        applyEffect(this, 25, this.owner.direction, -1);
                    } else if (script[this.stateBytes[10] + 0] == 819) {
                        applyEffect(this, 25, (byte) ((this.owner.direction + 2) & 3), -1);
                    } else {
                        applyEffect(this, 1, this.owner.direction, -1);
                    }
                    break;
                }
                break;
            case 808:
                this.cameraOffset = script[this.stateBytes[10] + 0 + 1];
                // The argument is scaled by 1000 in long arithmetic, then cast back to int. For
                // example 3 becomes 3000, which processCommands counts down by frame time.
                this.cameraOffset = (int) (1000 * ((long) this.cameraOffset));
                this.idleTicks = 0;
                setPlayerSpeed(0);
                break;
            case 811:
                // The lookup falls back from findUnit(2, 4, id) to findUnit(3, -1, id), and
                // finally to the player, so target is never null afterwards.
                this.target = GameEngine.findUnit(2, 4, script[this.stateBytes[10] + 0 + 1]);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(3, -1, script[this.stateBytes[10] + 0 + 1]);
                }
                if (this.target == null) {
                    this.target = GameEngine.player;
                }
                setAction(8, this.target);
                issueOrder(this.target, 27, 1);
                this.actionCount = 100;
                return;
            case 814:
                this.target = GameEngine.findUnit(2, 4, script[this.stateBytes[10] + 0 + 1]);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(3, -1, script[this.stateBytes[10] + 0 + 1]);
                }
                if (this.target == null) {
                    this.target = GameEngine.player;
                }
                setAction(9, this.target);
                resetTimers();
                return;
            case 815:
                short nFade = script[this.stateBytes[10] + 0 + 1];
                short nFade2 = script[this.stateBytes[10] + 0 + 2];
                // A zero second argument is stored as -1 before it is passed on. Commands 821 and
                // 822 do the same.
                if (nFade2 == 0) {
                    nFade2 = -1;
                }
                setPlayerSpeed(0);
                applyEffect(this, nFade, this.owner.direction, nFade2);
                GameEngine.registerEffect(nFade);
                return;
            case 818:
                setAction((byte) script[this.stateBytes[10] + 0 + 1], GameEngine.player);
                this.drifting = true;
                resetTimers();
                return;
            case 820:
                this.target = GameEngine.findUnit(3, 2, script[this.stateBytes[10] + 0 + 1]);
                if (this.target == null) {
                    this.target = GameEngine.findUnit(2, -1, script[this.stateBytes[10] + 0 + 1]);
                }
                // 10000 is the chase time limit that command 820 counts down in processCommands.
                // target may stay null here; processCommands ends the chase in that case.
                this.cameraOffset = 10000;
                return;
            case 821:
                // While an overlay is shown, the command is skipped entirely.
                if (GameEngine.overlay != null) {
                    resetTimers();
                    return;
                }
                short s3 = script[this.stateBytes[10] + 0 + 2];
                if (s3 == 0) {
                    s3 = -1;
                }
                short s4 = script[this.stateBytes[10] + 0 + 1];
                GameEngine.player.behavior.effectId = s4;
                applyEffectTo(GameEngine.player, s4, this.owner.direction, s3);
                if (s4 == 190 || s4 == 191) {
                    GameEngine.playSound(1, 33, false);
                    GameEngine.shakeScreen(250);
                }
                if (s3 == -1) {
                    resetTimers();
                    return;
                }
                return;
            case 822:
                int s6 = script[this.stateBytes[10] + 0 + 2];
                if (s6 == 0) {
                    s6 = -1;
                }
                short s7 = script[this.stateBytes[10] + 0 + 1];
                applyEffectTo(GameEngine.findUnit(2, -1, script[this.stateBytes[10] + 0 + 3]), s7, this.owner.direction, s6);
                if (s7 == 190 || s7 == 191) {
                    GameEngine.playSound(1, 33, false);
                    GameEngine.shakeScreen(250);
                }
                resetTimers();
                return;
            case 823:
                this.target = GameEngine.player;
                setAction(8, this.target);
                return;
            default:
                return;
        }
    }


    public void processCommands() {
        // While idleTicks is below 200 and the owner is moving, only refreshState runs and no
        // command logic does.
        if (this.idleTicks < 200 && this.owner.speed != 0) {
            refreshState();
            return;
        }
        this.idleTicks = 0;
        if (this.stateBytes[3] == 7 || this.stateBytes[3] == 8 || this.stateBytes[3] == 36) {
            int speed = rankOfModel(GameEngine.player);
            // The script is dropped when rankOfModel for the player is positive and below 6400 in
            // state 7, or below 10000 in state 8. State 36 drops it always.
            if ((speed > 0 && ((this.stateBytes[3] == 7 && speed < 6400) || (this.stateBytes[3] == 8 && speed < 10000))) || this.stateBytes[3] == 36) {
                this.owner.targetIndex = -1;
                GameEngine.activeScriptOwner = -1;
                return;
            }
        }
        if (this.stateBytes[10] < 0) {
            this.stateBytes[10] = 0;
        }
        if (this.stateBytes[10] < GameEngine.scripts[this.owner.targetIndex].length) {
            short[] script = GameEngine.scripts[this.owner.targetIndex];
            short command = script[this.stateBytes[10] + 0];
            switch (command) {
                case 803:
                    Unit unit = this.owner;
                    // The script argument is divided by 4 to give the direction.
                    unit.direction = (byte) (script[this.stateBytes[10] + 0 + 1] / 4);
                    applyEffect(this, getPower(this), this.owner.direction, -1);
                    resetTimers();
                    return;
                case 804:
                case 805:
                case 806:
                case 807:
                case 819:
                    refreshState();
                    if (command == 806) {
                        applyEffect(this, 39, this.owner.direction, -1);
                        setPlayerSpeed(GameEngine.runSpeed);
                    } else {
                        applyEffect(this, 25, this.owner.direction, -1);
                        setPlayerSpeed((short) GameEngine.walkSpeed);
                    }
                    if (command == 807) {
                        // Flag 268435456 is set only by 807 and cleared on arrival. -268435457 is
                        // its complement. Flag 65536 from 805 is not cleared here.
                        this.owner.flags |= 268435456;
                    }
                    if (command == 805) {
                        this.owner.flags |= 65536;
                    }
                    if (hasArrived()) {
                        this.owner.flags &= -268435457;
                        if (script[this.stateBytes[10] + 0] == 819) {
                            this.owner.direction = (byte) ((this.owner.direction + 2) & 3);
                        }
                        applyEffect(this, 0, (byte) (this.owner.direction % 4), -1);
                        resetTimers();
                    }
                    break;
                case 808:
                    this.cameraOffset -= GameCanvas.frameTime;
                    if (this.cameraOffset <= 0) {
                        resetTimers();
                        return;
                    }
                    break;
                case 809:
                    int repeat = 0;
                    short s = script[this.stateBytes[10] + 0 + 1];
                    // The cursor goes back to -1, then resetTimers runs s times. Because of the
                    // do-while, an argument of 0 or less still runs it once.
                    this.stateBytes[10] = -1;
                    do {
                        resetTimers();
                    } while (++repeat < s);
                    break;
                case 810:
                    if (GameEngine.loopScripts && (this.owner.flags & 2048) != 0) {
                        GameEngine.fireEvent();
                        return;
                    }
                    renderPlayer();
                    resetTimers();
                    return;
                case 811:
                    if (this.target == null || this.target.ammo <= 0) {
                        setAction(0, GameEngine.player);
                        resetTimers();
                        return;
                    }
                    dispatchAction();
                    break;
                case 812:
                    handleState(1, GameEngine.findUnit(3, -1, script[this.stateBytes[10] + 0 + 1]));
                    resetTimers();
                    break;
                case 813:
                    resetTimers();
                    break;
                case 814:
                    resetTimers();
                    return;
                case 815:
                    if (this.owner.sprite.isFinished()) {
                        resetTimers();
                    }
                    break;
                case 816:
                    updateMovement2();
                    if (!this.boosting) {
                        resetTimers();
                    }
                    break;
                case 817:
                    updateSprite();
                    if (!this.isFrozen) {
                        resetTimers();
                    }
                    break;
                case 820:
                    if (this.cameraOffset > 0) {
                        this.cameraOffset -= GameCanvas.frameTime;
                    }
                    if (this.cameraOffset <= 0) {
                        this.target = null;
                        this.owner.speed = 0;
                        updateVelocityFromTile();
                        resetTimers();
                        return;
                    }
                    if (this.target == null || this.target.kind == 6) {
                        this.target = null;
                        this.owner.speed = 0;
                        updateVelocityFromTile();
                        resetTimers();
                        return;
                    }
                    tickApproach_moveToTile(this.target.posX, this.target.posY);
                    int dist = mixValues(this.target.posX - this.owner.posX, this.target.posY - this.owner.posY) + (1 << (8 - 1)) >> 8;
                    // && binds tighter than ||. The chase ends when the owner is blocked by the
                    // target itself, or within 72 whole units of it.
                    if ((this.owner.flags & 2097152) == 2097152 && this.owner.blocker == this.target || dist <= 72) {
                        this.target = null;
                        this.owner.speed = 0;
                        updateVelocityFromTile();
                        resetTimers();
                    }
                    break;
                case 821:
                    if (GameEngine.player.sprite.isFinished()) {
                        resetTimers();
                    }
                    break;
                case 823:
                    if (script[this.stateBytes[10] + 0] == 823) {
                        this.target = GameEngine.player;
                    }
                    if (this.target != GameEngine.player) {
                    }
                    if (this.target == null || this.target.ammo <= 0) {
                        setAction(0, GameEngine.player);
                        resetTimers();
                        return;
                    }
                    faceTarget(1000);
                    int nNewValue = rankOfModel(this.target);
                    int b = 900;
                    if (script[this.stateBytes[10] + 0] == 823) {
                        b = 10000;
                    }
                    // The limit is b * 576: 5,760,000 for 823 and 518,400 for other commands. A
                    // value of 0 or less counts as out of range.
                    if (nNewValue <= 0 || nNewValue >= b * 24 * 24) {
                        if (script[this.stateBytes[10] + 0] != 823) {
                            if (this.owner.speed <= GameEngine.runSpeed) {
                                regenerate(this.speedTable[0]);
                                applyEffect(this, 25, this.owner.direction, -1);
                            } else {
                                applyEffect(this, 39, this.owner.direction, -1);
                            }
                            this.ambushTicks = 0;
                        }
                    } else if (this.owner.speed >= 0) {
                        applyDamage(this.owner.speed - 0);
                        actOnTurn(script[this.stateBytes[10] + 0] == 823);
                    }
                    updateVelocityFromTile();
                    break;
                default:
                    break;
            }
        } else if (GameEngine.loopScripts) {
            this.owner.targetIndex = (short) (byte) (0 + (this.owner.direction >> 2));
            this.stateBytes[10] = 0;
            GameEngine.restartScript(this.owner, -1);
        } else {
            this.owner.targetIndex = -1;
        }
        // State 18 escalates to an approach in two cases. One is the player standing ahead of the
        // owner. The other is the player within attack range with both bits of mask 24 set and its
        // own state byte 0 not equal to 2.
        if (this.stateBytes[3] == 18 && (isTargetNear() != 0 || (GameEngine.player.behavior.stateBytes[0] != 2 && (GameEngine.player.flags & 24) == 24 && rangeTo(GameEngine.player) <= GameEngine.attackRange))) {
            tickApproach(GameEngine.player.posX, GameEngine.player.posY);
        }
        this.idleTicks = 0;
    }


    // Prepares an incremental line walk over a grid with the given row stride
    static void setupLine(int startX, int startY, int endX, int endY, int lineStride) {
        int targetY;
        int targetX;
        int dx = endX - startX;
        int dy = endY - startY;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                animPhaseA = -dx;
                targetX = -1;
            } else {
                animPhaseA = dx;
                targetX = 1;
            }
            if (dy < 0) {
                clipLeft = -dy;
                targetY = -lineStride;
            } else {
                clipLeft = dy;
                targetY = lineStride;
            }
        } else {
            if (dy < 0) {
                animPhaseA = -dy;
                targetX = -lineStride;
            } else {
                animPhaseA = dy;
                targetX = lineStride;
            }
            if (dx < 0) {
                clipLeft = -dx;
                targetY = -1;
            } else {
                clipLeft = dx;
                targetY = 1;
            }
        }
        // For (0,0) to (4,2) with stride 10: clipLeft = 4, animPhaseC = 0, animFrame2 = 4 and
        // animPhaseA = 8. The steps then give 11, 12 and 23.
        clipLeft <<= 1;
        animPhaseC = clipLeft - animPhaseA;
        animFrame2 = animPhaseA;
        animPhaseA <<= 1;
        animPhaseB = targetX;
        clipBottom = targetY;
        linePosition = (startY * lineStride) + startX;
    }


    // Advances the line walk by one cell; false once the end is reached
    static boolean stepLine() {
        animFrame2--;
        if (animFrame2 < 1) {
            return false;
        }
        // A non-negative error takes a minor-axis step first; the major-axis step happens on every
        // call.
        if (animPhaseC > -1) {
            animPhaseC -= animPhaseA;
            linePosition += clipBottom;
        }
        animPhaseC += clipLeft;
        linePosition += animPhaseB;
        return true;
    }


    static int getLinePosition() {
        return linePosition;
    }


    void issueOrder(Unit unit, int state, int turns) {
        // bufferX > 0 means an order is still pending, and new orders are ignored until resetOrder
        // clears it.
        if (this.bufferX > 0) {
            return;
        }
        // Flag 32 limits every order to a single turn.
        if ((this.owner.flags & 32) == 32) {
            turns = 1;
        }
        // With the sign bit flag set, orders 27 and 41 are replaced by state 36, and nothing else
        // is recorded.
        if ((this.owner.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE && (state == 27 || state == 41)) {
            setOrderState(36);
            return;
        }
        setOrderState(state);
        this.pauseTicks = 0;
        this.target = unit;
        this.drawState = -1;
        this.bufferX = turns;
        if (unit.kind == 1 && state == 41) {
            chooseBehavior();
        }
    }


    void resetOrder() {
        this.bufferX = 0;
        this.followState = -1;
    }


    void followUnit(UnitController other) {
        // pauseTicks is 1 here, unlike the 0 that issueOrder sets.
        this.pauseTicks = 1;
        this.target = other.owner;
    }


   int idleTicks5;

   int stepCounter;

   boolean hasLeader;

   boolean avoidingObstacle;

   int gatherProgress;

   static int accumY = 0;

   static int tickCounter;

   public static final int menuSpan = FixedConstants.spanE;

   public static final int huntRadius;

   int approachParam;

   int pursueParam;

   int retreatParam;

   int attackParam;

   public int fleeParam;

   public int patrolParam;

   public int idleParam;

   int attemptParam;

   int returnParam;

   int alertParam;

   int behaviourParam;

   int chooseParam;

   int pickUpParam;

   int tickIdleParam;

   int inRangeParam;

   int gatherParam;

   int pendingDirection;

   int fleeX;

   int fleeY;

   int stateTicks;

   int stateStep;

   static int aggroCount;

   static final int SEARCH_ROWS = GridMetrics.cellCount;

   static final int SEARCH_COLS = GridMetrics.cellCount;

   static boolean isSoundEnabled = true;

   static int[] pathXs = new int[5];

   static int bestPathLength;

   static int bestPathCost;

   int[] waypoints;

   int waypointCount;

   int waypointIndex;

   int pathMode;

   public boolean stateFlag;

   public static byte[] threatTiles;

   public static byte[] safeTiles;


   void setAction(int newState) {
      // Once the current state is 41 this never changes state, and asking for the state already
      // held does nothing, so its counters keep running.
      if(stateBytes[3] != newState && (stateBytes[3] != 41 || stateBytes[3] == 7)) {
         // With the sign bit of the owner's flags set, states 27 and 41 become 36.
         if((owner.flags & 0x80000000) == Integer.MIN_VALUE && (newState == 27 || newState == 41)) {
            newState = 36;
         }
         // Entering state 30 clears the gather counters and draws a fresh goal for stateBytes[20]
         // from stats 8 and 9 of stateBytes[0].
         if(newState == 30) {
            gatherProgress = 0;
            stateBytes[20] = 0;
            stateBytes[19] = (byte)GameCanvas.random(GameEngine.weaponStat(stateBytes[0], 8), GameEngine.weaponStat(stateBytes[0], 9) + 1);
         }
         // The state being left is kept in stateBytes[4] so handleCarry can return to it.
         stateBytes[4] = stateBytes[3];
         stateBytes[3] = (byte)newState;
         stateTicks = 0;
         stateFlag = false;
         stateStep = 0;
      }
   }


   boolean seekPath() {
      return findPath();
   }


   int headingTo(int x, int y) {
      return headingBetween(owner.posX, owner.posY, x, y);
   }


   public static int headingBetween(int fromX, int fromY, int toX, int toY) {
      return Unit.directionTo(toX - fromX, toY - fromY) & 0xf;
   }


   void moveToTile(int targetX, int targetY) {
      this.targetX = targetX;
      this.targetY = targetY;
      owner.speed = GameEngine.defaultDelay;
      if(owner.velocityY == 0 && owner.velocityX == 0) {
         updateVelocityFromTile();
      }

      byte previousDirection = owner.direction;
      updateHeading();
      applyEffect(this, 39, owner.direction, 1);
   }


   boolean moveTowardTarget() {
      return canReachTarget(false);
   }


   boolean canReachTarget(boolean lenient) {
      // By precedence 1 << 8 - 1 is 1 << 7. Adding 128 before shifting right by 8 rounds the 8.8
      // fixed-point position to the nearest pixel: 4736 (18.5) gives 19.
      return checkPath(target.posX + (1 << 8 - 1) >> 8, target.posY + (1 << 8 - 1) >> 8, lenient);
   }


   boolean canReachTile(int x, int y) {
      return checkPath(x, y, false);
   }


   boolean checkPath(int x, int y, boolean lenient) {
      int width = GameEngine.mapWidth;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / SpriteAnimator.cellSize[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      // The start row is taken 48 pixels above the owner before clamping.
      int startRow = GameEngine.clampRow(0, (owner.posY + (1 << 8 - 1) >> 8) - 48);
      int endColumn = x / SpriteAnimator.cellSize[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, GameEngine.clampRow(0, y), width);
      // By default a rise of 3 blocks and height 31 does not. With an aggressive target or lenient
      // set, a rise of 2 already blocks and 31 counts: with layer 4, height 6 passes normally but
      // blocks here.
      int minRise = 2;
      int maxHeight = 31;
      if(target != null && target.behavior.aggressive || lenient) {
         minRise = 1;
         maxHeight = 32;
      }
      while(stepLine()) {
         int height = GameEngine.tileAt(currentLineX()) & ~0xe0;
         if(height - owner.layer > minRise && height < maxHeight) {
            return false;
         }
      }
      return true;
   }


   boolean canReachUnit(boolean lenient) {
      return checkClearance(target.posX + (1 << 8 - 1) >> 8, target.posY + (1 << 8 - 1) >> 8, lenient);
   }


   boolean checkClearance(int x, int y, boolean lenient) {
      int width = GameEngine.mapWidth;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / SpriteAnimator.cellSize[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      int startRow = GameEngine.clampRow(0, (owner.posY + (1 << 8 - 1) >> 8) - 48);
      int endColumn = x / SpriteAnimator.cellSize[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, GameEngine.clampRow(0, y), width);
      int minRise = 2;
      int maxHeight = 31;
      if(target != null && target.behavior.aggressive || lenient) {
         minRise = 1;
         maxHeight = 32;
      }
      while(stepLine()) {
         int height = GameEngine.tileAt(currentLineX()) & ~0xe0;
         if(height - owner.layer > minRise && height < maxHeight) {
            // An obstacle only blocks when it lies within three cells of the goal
            int row = currentLineX() / GameEngine.mapWidth;
            int cell = currentLineX();
            int column = cell - cell / GameEngine.mapWidth * GameEngine.mapWidth;
            int goalColumn = x / SpriteAnimator.cellSize[2];
            if(goalColumn < 0) {
               goalColumn = 0;
            } else if(goalColumn > width - 1) {
               goalColumn = width - 1;
            }
            int goalRow = GameEngine.clampRow(0, y);
            // Squared distance against 9: an obstacle 2 columns and 2 rows from the goal (8)
            // blocks, while one 3 and 1 away (10) is passed over.
            if(Math.abs(column - goalColumn) * Math.abs(column - goalColumn) + Math.abs(row - goalRow) * Math.abs(row - goalRow) > 9) {
               continue;
            }
            return false;
         }
      }
      return true;
   }


   /**
    * Unlike checkPath, this starts at the owner's own row, lets height 31 block and skips solid
    * tiles. Flag 0x20 up to phase 3 lowers the allowed rise to 1.
    */
   boolean isBlockedAt2(int x, int y) {
      int width = GameEngine.mapWidth;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / SpriteAnimator.cellSize[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      int startRow = GameEngine.clampRow(0, owner.posY + (1 << 8 - 1) >> 8);
      int endColumn = x / SpriteAnimator.cellSize[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, GameEngine.clampRow(0, y), width);
      int minRise = 2;
      int maxHeight = 31;
      if((owner.flags & 0x20) == 32 && GameEngine.phase <= 3) {
         minRise = 1;
      }
      while(stepLine()) {
         int height = GameEngine.tileAt(currentLineX()) & ~0xe0;
         boolean open = !GameEngine.isSolidTile(GameEngine.tileAt(currentLineX()));
         if(height - owner.layer > minRise && height <= maxHeight && open) {
            return false;
         }
      }
      return true;
   }


   /**
    * A null unit gives false. Solid tiles on the way never block.
    */
   boolean hasClearPathTo(Unit other) {
      int width = GameEngine.mapWidth;
      if(other == null) {
         return false;
      }
      int otherX = other.posX + (1 << 8 - 1) >> 8;
      int otherY = other.posY + (1 << 8 - 1) >> 8;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / SpriteAnimator.cellSize[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      int startRow = GameEngine.clampRow(0, owner.posY + (1 << 8 - 1) >> 8);
      int endColumn = otherX / SpriteAnimator.cellSize[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, GameEngine.clampRow(0, otherY), width);
      int minRise = 2;
      int maxHeight = 31;
      if(other.behavior.aggressive) {
         minRise = 1;
         maxHeight = 32;
      }
      while(stepLine()) {
         int tile = GameEngine.tileAt(currentLineX());
         if(GameEngine.isSolidTile(tile)) {
            continue;
         }
         int height = tile & ~0xe0;
         if(height - owner.layer > minRise && height < maxHeight) {
            return false;
         }
      }
      return true;
   }


   Unit findNearestUnit(int low, int high) {
      Unit nearest = null;
      for(Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
         if(unit.kind == 7 && unit.behavior.stateBytes[5] >= low && unit.behavior.stateBytes[5] < high) {
            int distance = GameCanvas.distance(unit.posX - owner.posX, unit.posY - owner.posY);
            // The static aggroCount holds the best distance so far and is left holding the
            // winner's. The first match is taken whatever its distance. stateBytes[5] must lie
            // from low inclusive to high exclusive.
            if(nearest == null || distance < aggroCount) {
               aggroCount = distance;
               nearest = unit;
            }
         }
      }
      return nearest;
   }


   void issueAction(int action) {
      applyEffect(this, action, owner.direction, -1);
      // Speed 0 before the velocity update keeps the owner in place while the action plays.
      owner.speed = 0;
      updateVelocityFromTile();
   }


   void handleCarry() {
      if(goalUnit2.kind == 6 || goalUnit2.kind == 3 || goalUnit2 == GameEngine.player) {
         setAction(stateBytes[4]);
         return;
      }
      moveToTile(goalUnit2.posX, goalUnit2.posY);
      if((owner.flags & 0x200000) == 0x200000) {
         if(owner.blocker == goalUnit2) {
            sendEvent(2, goalUnit2);
            goalUnit2.kind = 3;
            goalUnit2.behavior.sendEvent(9, target);
         }
      }
   }


   void dispatchAction() {
      if(GameEngine.pendingAction >= 0) {
         if((owner.flags & 0x800) == 0x800)
            target = GameEngine.player;
      }
      if(target == GameEngine.player) {
         if(!GameEngine.hasControl(this)) {
            // While the player is the target and the unit is not controlled, these states fall
            // back to 28. The write skips setAction, so stateBytes[4] and the state counters stay
            // as they were.
            if(stateBytes[3] == 28 || stateBytes[3] == 29 || stateBytes[3] == 30 || stateBytes[3] == 31 || stateBytes[3] == 33 || stateBytes[3] == 34 || stateBytes[3] == 35 || stateBytes[3] == 38 || stateBytes[3] == 39) {
               stateBytes[3] = 28;
            }
         }
      }
      switch(stateBytes[3]) {
         case 27:
            beginApproach();
            break;

         case 28:
            pursueTarget();
            break;

         case 29:
            retreatFromTarget();
            break;

         case 30:
            faceAndAttack();
            break;

         case 31:
            fleeToPoint();
            break;

         case 32:
            startIdle();
            break;

         case 33:
            startPatrol();
            break;

         case 34:
            chooseAction();
            break;

         case 35:
            tickPickUp();
            break;

         case 36:
            tickIdle();
            break;

         case 37:
            tickInRange();
            break;

         case 38:
            returnToIdle();
            break;

         case 39:
            attemptAttack();
            break;

         case 40:
            handleCarry();
            break;

         case 41:
            updateBehaviour2();
            break;

         case 42:
            tickGather();
            break;

         case 52:
            triggerAlert();
            break;

         default:
            return;
      }
   }


   /**
    * Works in window cells relative to cameraX/cameraY. Fails with no target, in path mode 3, or
    * when the owner is outside the window.
    */
   boolean findPath() {
      if(target == null || pathMode == 3) return false;

      int cell = GameEngine.cellIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
      int row = cell / GameEngine.mapWidth;
      int startX = cell - row * GameEngine.mapWidth - cameraX;
      int startY = row - cameraY;
      int savedX = owner.posX;
      int savedY = owner.posY;
      int goalCell = GameEngine.cellIndex(0, target.posX + (1 << 8 - 1) >> 8, target.posY + (1 << 8 - 1) >> 8);
      int goalRow = goalCell / GameEngine.mapWidth;
      int goalX = goalCell - goalRow * GameEngine.mapWidth - cameraX;
      int goalY = goalRow - cameraY;
      if(startX < 0 || startX >= SEARCH_COLS || startY < 0 || startY >= SEARCH_ROWS) {
         return false;
      }
      // Six cells each way, clipped to the window, with right and bottom exclusive: startX 3 gives
      // columns 0 to 8.
      int left = startX - 6;
      if(left < 0) {
         left = 0;
      } else if(left > SEARCH_COLS) {
         left = SEARCH_COLS;
      }
      int top = startY - 6;
      if(top < 0) {
         top = 0;
      } else if(top > SEARCH_ROWS) {
         top = SEARCH_ROWS;
      }
      int right = startX + 6;
      if(right < 0) {
         right = 0;
      } else if(right > SEARCH_COLS) {
         right = SEARCH_COLS;
      }
      int bottom = startY + 6;
      if(bottom < 0) {
         bottom = 0;
      } else if(bottom > SEARCH_ROWS) {
         bottom = SEARCH_ROWS;
      }
      bestPathLength = -1;
      // 16777215 exceeds any Manhattan cost, so the first usable cell wins.
      bestPathCost = 16777215;
      scanPathArea(left, top, right, bottom, startX, startY, goalX, goalY, true);
      if(bestPathLength == -1) {
         scanGoal(startX, startY, goalX, goalY);
      }
      // tryPathFrom moves the owner onto candidate cells, so the real position must be back before
      // followPath starts the move.
      owner.posX = savedX;
      owner.posY = savedY;
      if(bestPathLength > 0) {
         followPath();
         return true;
      } else {
         return false;
      }
   }


   void scanPathArea(int left, int top, int right, int bottom, int startX, int startY, int goalX, int goalY, boolean retry) {
      // One step toward the goal; an equal coordinate counts as a step of -1.
      int nextX = startX + (goalX - startX > 0 ? 1 : -1);
      int nextY = startY + (goalY - startY > 0 ? 1 : -1);
      int headingX = (goalX - startX) * 24;
      int headingY = (goalY - startY) * 24;
      // Mode 0 looks at cells away from the goal, mode 1 at every cell
      if(pathMode == 0) {
         nextX = startX + (startX - nextX);
         nextY = startY + (startY - nextY);
         headingX = -headingX;
         headingY = -headingY;
      }
      for(int y = top; y < bottom; y++) {
         int cell = y * SEARCH_COLS + left;
         int x = left;
         while(x < right) {
            // Both sides carry the factor 24, so only the sign of the dot product matters. Start
            // (5,5) and goal (8,5) in mode 0 give next (4,6) and heading (-72,0), so only columns
            // below 4 are tried. Other modes keep the forward step and take only cells past it
            // toward the goal.
            if(pathMode == 1 || (x - nextX) * 24 * headingX + (y - nextY) * 24 * headingY > 0) {
               tryPathFrom(cell, x, y, startX, startY, goalX, goalY);
            }
            x++;
            cell++;
         }
      }
      // An empty local result rescans the whole window once; retry false stops further recursion.
      if(retry && bestPathLength == -1) {
         scanPathArea(0, 0, SEARCH_COLS, SEARCH_ROWS, startX, startY, goalX, goalY, false);
      }
   }


   void scanGoal(int startX, int startY, int goalX, int goalY) {
      // A negative fleeX or fleeY means there is no earlier waypoint to try.
      if(fleeX >= 0 && fleeY >= 0) {
         int cell = GameEngine.cellIndex(0, fleeX, fleeY);
         int row = cell / GameEngine.mapWidth;
         int x = cell - row * GameEngine.mapWidth - cameraX;
         int y = row - cameraY;
         if(x >= 0 && x < SEARCH_COLS && y >= 0 && y < SEARCH_ROWS) {
            tryPathFrom(y * SEARCH_COLS + x, x, y, startX, startY, goalX, goalY);
         }
      }
   }


   /**
    * A candidate must allow a step toward the goal and beat the best Manhattan cost from the
    * start. It must not lie within two cells of the goal on both axes.
    */
   boolean tryPathFrom(int cell, int x, int y, int startX, int startY, int goalX, int goalY) {
      if(!canStepFrom(cell, goalX - x, goalY - y)) {
         return false;
      }
      int cost = Math.abs(startX - x) + Math.abs(startY - y);
      if(cost >= bestPathCost) {
         return false;
      }
      if(Math.abs(goalX - x) < 3 && Math.abs(goalY - y) < 3) {
         return false;
      }
      // The owner is placed at the cell's centre in 8.8 fixed point: window column 3 with cameraX
      // 10 gives (13 * 24 + 12) << 8 = 82944.
      owner.posX = (cameraX + x) * 24 + 12 << 8;
      owner.posY = (cameraY + y) * 24 + 12 << 8;
      // A cell the target can reach leniently is kept only when getAnchorCell finds something.
      boolean reachable = target.behavior.checkPath(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, true);
      boolean anchored = getAnchorCell(target, owner) != null;
      if(reachable && !anchored) {
         return false;
      }
      activeStage.search(startX, startY, 3, x, y);
      int length = activeStage.resultLength();
      if(length > 0) {
         bestPathCost = cost;
         bestPathLength = length;
         if(pathXs.length < length) {
            pathXs = new int[length];
            pathYs = new int[length];
         }
         int index = 0;
         int step = length;
         // The search result runs from goal to start, so it is copied backwards. pathXs grows but
         // never shrinks; only the first bestPathLength entries belong to this path.
         while(--step >= 0) {
            pathXs[index] = activeStage.pathX(step);
            pathYs[index] = activeStage.pathY(step);
            index++;
         }
         return true;
      }
      return false;
   }


   void followPath() {
      waypointCount = 0;
      addWaypoint(0, false);
      // 65535 never equals a real step delta, so step 1 always starts a new waypoint.
      int lastDx = 65535;
      int lastDy = 65535;
      for(int step = 1; step < bestPathLength; step++) {
         int dx = pathXs[step] - pathXs[step - 1];
         int dy = pathYs[step] - pathYs[step - 1];
         // Straight runs merge: path (0,0),(1,0),(2,0),(2,1) leaves waypoints at
         // (0,0),(2,0),(2,1).
         addWaypoint(step, dx == lastDx && dy == lastDy);
         lastDx = dx;
         lastDy = dy;
      }
      waypointIndex = 0;
      fleeX = waypoints[waypointIndex * 2];
      fleeY = waypoints[waypointIndex * 2 + 1];
      moveToTile(fleeX << 8, fleeY << 8);
   }


   void addWaypoint(int step, boolean sameDirection) {
      // A step in the same direction replaces the previous waypoint
      if(sameDirection) {
         // Merging needs no growth because the slot being overwritten already exists.
         waypointCount--;
      } else {
         int needed = (waypointCount + 1) * 2;
         if(this.waypoints == null || this.waypoints.length < needed) {
            int[] old = this.waypoints;
            this.waypoints = new int[needed];
            if(old != null) {
               int length = old.length;
               while(--length >= 0) {
                  this.waypoints[length] = old[length];
               }
            }
         }
      }
      // Waypoints are pixel centres of cells, not fixed point; callers shift them left by 8.
      this.waypoints[waypointCount * 2] = (cameraX + pathXs[step]) * 24 + 12;
      this.waypoints[waypointCount * 2 + 1] = (cameraY + pathYs[step]) * 24 + 12;
      waypointCount++;
   }


   void followWaypoints() {
      // waypointIndex -1 marks a finished path.
      if(waypointIndex == -1) {
         performAction(39);
         return;
      }
      // Within 24 pixels the owner snaps to the waypoint and moves on; passing the last one ends
      // the path in state 33.
      if(GameCanvas.distance(fleeX - (owner.posX + (1 << 8 - 1) >> 8), fleeY - (owner.posY + (1 << 8 - 1) >> 8)) <= 24) {
         pendingDirection = -1;
         owner.posX = fleeX << 8;
         owner.posY = fleeY << 8;
         waypointIndex++;
         if(waypointIndex >= waypointCount) {
            waypointIndex = -1;
            finishPath();
            aggressive = true;
            setAction(33);
            issueAction(getFrameBase(owner));
            return;
         }
         fleeX = waypoints[waypointIndex * 2];
         fleeY = waypoints[waypointIndex * 2 + 1];
         moveToTile(fleeX << 8, fleeY << 8);
      } else {
         // -1 means no turn is queued, so the move is reissued. A queued turn is applied once
         // isActionReady allows it.
         if(pendingDirection == -1) {
            moveToTile(fleeX << 8, fleeY << 8);
            return;
         }
         if(isActionReady(pendingDirection)) {
            owner.direction = (byte)pendingDirection;
            pendingDirection = -1;
         }
      }
      applyEffect(this, 25, owner.direction, -1);
      owner.speed = GameEngine.defaultDelay;
      updateVelocityFromTile();
   }


   void handleAttack() {
      if(GameEngine.player.kind == 2) {
         setAction(39);
         return;
      }
      if(target == null) {
         sendEvent(13, null);
         return;
      }
      faceEntity(target);
      issueAction(getFrameBase(owner));
      // Only when state runs out does idleTicks5 pick what follows. Below 200 or from 800 it is
      // action 39. From 200 to 499 it is state 30 with timer 1000, and from 500 to 799 state 30
      // with timer 2000.
      if(state <= 0) {
         aggressive = false;
         if(idleTicks5<200) {
            performAction(39);
         } else if(idleTicks5<500) {
            gatherProgress = 0;
            timer = 1000;
            setAction(30);
         } else if(idleTicks5<800) {
            gatherProgress = 0;
            timer = 2000;
            setAction(30);
         } else {
            performAction(39);
         }
      }
   }


   boolean handleGather() {
      // Reduce the 16-way heading to one of four facings
      owner.direction = (byte)((headingTo(target.posX, target.posY) >> 2) & 3);
      strikeTarget(rank==1);
      // Ends once the timer is out and stateBytes[20] reaches the goal drawn by setAction(30);
      // always returns true.
      if(timer<=0 && stateBytes[20]>=stateBytes[19]) {
            performAction(39);
      }
      return true;
   }


   void buildPathMap() {
      // Nothing is rebuilt while a leader is set. The board and buffer are created once and
      // reused.
      if(leader != null) {
         return;
      }
      if(activeStage == null) {
         mapBuffer = new byte[SEARCH_ROWS * SEARCH_COLS];
         activeStage = new Board();
         activeStage.init(SEARCH_COLS, SEARCH_ROWS, mapBuffer, 10, 14, 5, 8, -32);
         isSoundEnabled = true;
      }
      int halfCols = SEARCH_COLS >> 1;
      int maxColumn = GameEngine.mapWidth - halfCols;
      int halfRows = SEARCH_ROWS >> 1;
      int maxRow = GameEngine.mapHeight - halfRows;
      int idx = GameEngine.cellIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
      int row = idx / GameEngine.mapWidth;
      int column = idx - row * GameEngine.mapWidth;
      // The window is centred on the owner but clamped inside the map; a column below half the
      // window width gives left 0.
      int left = (column < halfCols ? halfCols : column > maxColumn ? maxColumn : column) - (SEARCH_COLS >> 1);
      int top = (row < halfRows ? halfRows : row > maxRow ? maxRow : row) - (SEARCH_ROWS >> 1);
      boolean refresh = isSoundEnabled;
      cameraX = left;
      cameraY = top;
      int cellLayer = owner.layer;
      int idx2 = 0;
      for(int y = 0; y < SEARCH_ROWS; y++) {
         int cell = left + (top + y) * GameEngine.mapWidth;
         for(int x = 0; x < SEARCH_COLS; x++) {
            mapBuffer[idx2] = (byte)tileCost(cell, cellLayer);
            idx2++;
            cell++;
         }
      }

      int minX = cameraX * 24 << 8;
      int minY = cameraY * 24 << 8;
      int maxX = minX + (SEARCH_COLS * 24 << 8);
      int maxY = minY + (SEARCH_ROWS * 24 << 8);
      for(Unit l4 = Unit.activeHead; l4!=null; l4 = l4.next) {
         if(l4.kind != 2) {
            continue;
         }
         if(!overlaps(l4, minX, minY, maxX, maxY)) {
            continue;
         }
         l4.behavior.drawQuadEdges();
      }
   }


   /**
    * A non-blocking tile whose height differs from layer j costs 32. Its low four bits are clear,
    * so canStepFrom refuses it. Otherwise the result is the mask of neighbours that neighborCost
    * accepts.
    */
   int tileCost(int i, int j) {
      int k = GameEngine.tileAt(i);
      int l = k & 0xffffff1f;
      if(!GameEngine.isBlockingTile(k) && l != j) {
         return 32;
      }
      int i1 = 0;
      if(neighborCost(i, l, 1, 0)!=-1) {
         i1 |= 1;
      }
      if(neighborCost(i, l, 0, -1)!=-1) {
         i1 |= 2;
      }
      if(neighborCost(i, l, -1, 0)!=-1) {
         i1 |= 4;
      }
      if(neighborCost(i, l, 0, 1)!=-1) {
         i1 |= 8;
      }
      return i1;
   }


   // Bits of a cell: 1 right, 2 up, 4 left, 8 down
   boolean canStepFrom(int cellIdx, int dx, int dy) {
      int i1 = mapBuffer[cellIdx] & 0xf;
      // An empty mask refuses every move. The horizontal bit is tried before the vertical one, and
      // dx = dy = 0 is refused. dx -2, dy 3 with mask 8 passes on the down bit.
      if(i1 == 0) {
         return false;
      }
      if(dx<0) {
         if((i1 & 0x4) != 0) {
            return true;
         }
      } else if(dx>0) {
         if((i1 & 1) != 0) {
            return true;
         }
      }
      if(dy < 0) {
         if((i1 & 0x2) != 0) {
            return true;
         }
      } else if(dy > 0 && (i1 & 8) != 0) {
         return true;
      }
      return false;
   }


   /**
    * -1 means blocked. Up looks three rows higher and needs the tile directly above to be higher
    * than layerVal. Down from a solid tile measures against the row above.
    */
   public int neighborCost(int tileIdx, int layerVal, int dx, int dy) {
      int next;
      if(dx != 0) {
         next = tileIdx + dx;
      } else if(dy<0) {
         if((GameEngine.tileAt(tileIdx - GameEngine.mapWidth) & 0xffffff1f) <= layerVal) {
            return -1;
         }
         next = tileIdx - GameEngine.mapWidth * 3;
      } else if(GameEngine.isSolidTile(GameEngine.tileAt(tileIdx))) {
         next = tileIdx;
         tileIdx -= GameEngine.mapWidth;
         layerVal = GameEngine.tileAt(tileIdx) & 0xffffff1f;
      } else {
         next = tileIdx + GameEngine.mapWidth;
         if(GameEngine.isSolidTile(GameEngine.tileAt(next))) {
            return -1;
         }
      }
      if(next < 0) {
         return -1;
      }
      int i = GameEngine.tileAt(next);
      int i1 = i & 0xffffff1f;
      // The neighbour must be at least two higher than layerVal: with layerVal 4, height 6 passes
      // and 5 fails. Solid tiles refuse horizontal moves.
      if(i1 - 2 >= layerVal) {
         if(GameEngine.isSolidTile(i) && dx != 0) {
            return -1;
         }
         return testTileMatch(tileIdx, dx, i1);
      } else {
         return -1;
      }
   }


   static boolean dirty2;

   int minOffset;

   int attackRange;

   int cellHeight;

   int cellSize;

   public int dropCount;

   public int armor;

   int frameStart;

   int buildProgress;

   int aimOffset;

   int alertFlag;

   int chaseTicks;

   int guardTicks;

   boolean isSpawned;

   static final int aggroRange;

   static int aggroRange2;

   static int baseChaseRange;

   static int menuBottom;

   static int hpScale;

   public boolean attackInProgress;

   static int retreatTurns;

   int idleTicks6;


   // Returns 0 when the tile at cell (or, with an offset, the tile one row up) has the wanted height, else 1.
   public int testTileMatch(int cell, int offset, int wanted) {
      // Clears the 0xe0 bits (5 to 7) and keeps the rest as the height value.
      int tileKind = GameEngine.getTileValue(cell) & ~0xe0;
      if (wanted - 2 == tileKind) {
         return 0;
      } else if (offset != 0) {
         // This check compares the tile 2 × mapWidth entries back with this cell's value plus 2;
         // wanted plays no part in it.
         return ((GameEngine.getTileValue(cell + offset - (GameEngine.mapWidth << 1)) & ~0xe0)
          - 2 == tileKind ? 0 : 1);
      } else {
         return 1;
      }

   }


   void beginApproach() {
      if (mixValues(GameEngine.player.posX - this.owner.posX, GameEngine.player.posY - this.owner.posY) >= aggroRange) {
         return;
      }
      this.followUnit(this.target.behavior);
      this.setAction(28);
      this.faceEntity(this.target);
      applyEffect(this, this.animId, this.owner.direction, -1);
   }


   void pursueTarget() {
      if (mixValues(this.target.posX - this.owner.posX, this.target.posY - this.owner.posY) < aggroRange2
       && GameEngine.canAct(this)) {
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
      if (GameEngine.random(0, 2) > 0) {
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
      int threshold = GameEngine.random(1000, 5000);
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
      if (GameEngine.player.kind == 2) {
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
         this.fadeStep = this.target.posX + GameEngine.random(chaseRange / 8, chaseRange / 4);
      } else {
         this.fadeStep = this.target.posX - GameEngine.random(chaseRange / 6, chaseRange / 3);
      }

      if (this.target.posY - this.owner.posY < 0) {
         this.fadeDuration = this.target.posY + GameEngine.random(chaseRange / 6, chaseRange / 3);
      } else {
         this.fadeDuration = this.target.posY - GameEngine.random(chaseRange / 8, chaseRange / 4);
      }

      // Fall back to the target's own position when the chosen tile lies too far above our layer.
      if (Math.abs(GameEngine.getTileValue(GameEngine.getTileIndex(0, this.fadeStep + (1 << 8 - 1) >> 8,
       this.fadeDuration + (1 << 8 - 1) >> 8)) & ~0xe0) - this.owner.layer > 2) {
         this.fadeStep = this.target.posX;
         this.fadeDuration = this.target.posY;
      }

   }


   void triggerAlert() {
      // The order waits while the owner plays animation 175 or 118, and goes out once that
      // animation finishes.
      if (Unit.getAnimationId(this.owner) != 175 && Unit.getAnimationId(this.owner) != 118
       || this.owner.sprite.isFinished()) {
         this.issueOrder(this.target, 41, 1);
      }

   }


   /**
    * Targets of kind 2 or 3 hand over to state 7. Otherwise animations 117, 118, 119 and 0 run in
    * order, each advancing only once the previous one has finished.
    */
   void updateBehaviour2() {
      if (GameEngine.inputLocked) {
         return;
      }

      if (this.target.kind != 2 && this.target.kind != 3) {
         this.owner.sprite.setTransform(0);
         if (this.cooldown > 0) {
            // The cooldown may end below zero, and nothing further runs until it is no longer
            // positive.
            this.cooldown -= GameEngine.frameTime;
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


   public Unit findSquadLeader() {
      Unit leader = null;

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
      if (GameEngine.isKeyPressed(3) || GameEngine.isKeyPressed(10)) {
         if (this.pathNodes[2] != null && this.owner.direction != 2) {
            this.setSquadMode(2);
         }

         this.owner.sprite.setTransform(0);
         this.setMode(0);
      }

      if (GameEngine.isKeyPressed(4) || GameEngine.isKeyPressed(12)) {
         if (this.pathNodes[0] != null && this.owner.direction != 0) {
            this.setSquadMode(0);
         }

         this.owner.sprite.setTransform(0);
         this.setMode(0);
      }

      if (GameEngine.isKeyPressed(1) || GameEngine.isKeyPressed(8) || GameEngine.isKeyPressed(2)
       || GameEngine.isKeyPressed(14)) {
         this.owner.sprite.setTransform(0);
         this.setMode(0);
      }

      // At 10 or more counted inputs the attack path runs even without a fresh key press.
      int threats = GameEngine.inputCounts[11] + GameEngine.inputCounts[5];
      if (!GameEngine.isKeyPressed(11) && !GameEngine.isKeyPressed(5) && threats < 10) {
         applyEffect(this, 117, this.owner.direction, -1);
      } else {
         retreatTurns = GameEngine.random(2, 6);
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
               dist = mixValues(this.currentTarget.posX - GameEngine.player.posX + (1 << 8 - 1) >> 8,
                this.currentTarget.posY - GameEngine.player.posY + (1 << 8 - 1) >> 8);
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
               if (!GameEngine.isKeyPressed(3) && !GameEngine.isKeyPressed(10)
                && !GameEngine.isKeyPressed(4) && !GameEngine.isKeyPressed(12)
                && !GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                && !GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(14)) {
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
                && mixValues(this.currentTarget.posX - GameEngine.player.posX + (1 << 8 - 1) >> 8,
                 this.currentTarget.posY - GameEngine.player.posY + (1 << 8 - 1) >> 8) < 30) {
                  this.tickDropOn();
                  return;
               }

               if (!GameEngine.isKeyPressed(3) && !GameEngine.isKeyPressed(10)
                && !GameEngine.isKeyPressed(4) && !GameEngine.isKeyPressed(12)
                && !GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                && !GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(14)) {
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
               if ((GameEngine.isKeyHeld(11) || GameEngine.isKeyHeld(5)) && GameEngine.globalCooldown == 0) {
                  if (this.currentTarget != null && this.target.behavior.stateBytes[3] != 8
                   && this.target.behavior.stateBytes[3] != 41) {
                     this.target = null;
                     this.tickDropOn();
                     return;
                  }

                  if (!GameEngine.isKeyPressed(3) && !GameEngine.isKeyPressed(10)
                   && !GameEngine.isKeyPressed(4) && !GameEngine.isKeyPressed(12)
                   && !GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                   && !GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(14)) {
                     // This reads the tile one row below the target's rounded y at the owner's x.
                     // Its masked height decides below whether the owner may stand beside the
                     // target.
                     int targetFlags = GameEngine.getTileValue(GameEngine.getTileIndex(0, this.owner.posX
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
                        if (GameEngine.isBlocked(0, this.owner.posX + (1 << 8 - 1) >> 8,
                         this.owner.posY + (1 << 8 - 1) >> 8, this.owner.layer, 2)) {
                           this.owner.posX = this.owner.hitLeft;
                        }
                     } else {
                        this.owner.sprite.setTransform(0);
                        this.owner.posX = this.target.posX - (36 << 8);
                        if (GameEngine.isBlocked(0, this.owner.posX + (1 << 8 - 1) >> 8,
                         this.owner.posY + (1 << 8 - 1) >> 8, this.owner.layer, 2)) {
                           this.owner.posX = this.owner.hitLeft;
                        }
                     }

                     // Only a tile within one layer of the owner, or a blocking tile, lets the
                     // owner take y one cell below the target. Otherwise the close attack is
                     // cancelled back to animation 0.
                     if ((targetFlags & ~0xe0) >= this.owner.layer - 1 && (targetFlags & ~0xe0) <= this.owner.layer + 1
                      || GameEngine.isBlockingTile(targetFlags)) {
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
               if ((GameEngine.isKeyHeld(11) || GameEngine.isKeyHeld(5)) && GameEngine.globalCooldown == 0) {
                  if (this.currentTarget != null && this.target.behavior.stateBytes[3] != 8
                   && this.target.behavior.stateBytes[3] != 41) {
                     this.target = null;
                     this.tickDropOn();
                     return;
                  }

                  if (!GameEngine.isKeyPressed(3) && !GameEngine.isKeyPressed(10)
                   && !GameEngine.isKeyPressed(4) && !GameEngine.isKeyPressed(12)
                   && !GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                   && !GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(14)) {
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
                && mixValues(this.currentTarget.posX - GameEngine.player.posX + (1 << 8 - 1) >> 8,
                 this.currentTarget.posY - GameEngine.player.posY + (1 << 8 - 1) >> 8) < 30) {
                  this.tickDropOn();
                  return;
               }

               if (!GameEngine.isKeyPressed(3) && !GameEngine.isKeyPressed(10)
                && !GameEngine.isKeyPressed(4) && !GameEngine.isKeyPressed(12)
                && !GameEngine.isKeyPressed(1) && !GameEngine.isKeyPressed(8)
                && !GameEngine.isKeyPressed(2) && !GameEngine.isKeyPressed(14)) {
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

      GameEngine.centerCamera(this.owner.posX + (1 << 8 - 1) >> 8,
       this.owner.posY + (1 << 8 - 1) >> 8, 0, 0);
   }


   public void executeAttackSequence() {
      boolean handled = false;
      if (this.target != null && this.target.behavior != null
       && this.target.behavior.stateBytes[3] == 52) {
         handled = true;
         if (Unit.getAnimationId(this.target) == 118) {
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
            GameEngine.centerCamera(this.owner.posX + (1 << 8 - 1) >> 8,
             this.owner.posY + (1 << 8 - 1) >> 8, 0, 0);
            SpriteAnimator spriteRef = this.owner.sprite;
            int cellX = (this.owner.posX + (1 << 8 - 1) >> 8)
             - SpriteAnimator.cellState[0][13];
            int cellY = (this.owner.posY + (1 << 8 - 1) >> 8)
             - SpriteAnimator.getCellY(0);
            int copyX = cellX;
            spriteRef.x = copyX;
            spriteRef.y = cellY;
            // Targets with both low flag bits set take no hit, counter change or effect.
            if ((this.target.flags & 3) != 3) {
               if (this.target.behavior.stateBytes[3] == 52
                && (this.target.flags & 0x80000000) != Integer.MIN_VALUE) {
                  applyEffectTo(this.target, 118, this.owner.direction, 1);
                  // The low byte of GameEngine.actionCode is packed above the 13: actionCode 5 gives 13
                  // | 5 << 8 = 1293.
                  this.handleState(13 | (GameEngine.actionCode & 255) << 8, this.target);
                  this.stateBytes[16] = 0;
                  this.attackInProgress = false;
                  this.idleTicks = 0;
                  int sign = 1;
                  // Twice the table speed, with pathStep negated when the owner is left of the
                  // target, pushes the owner away from the target for one frameStep.
                  this.owner.speed = this.speedTable[1] << 1;
                  this.owner.velocityX = this.owner.speed / GameEngine.speedDivisor;
                  if (this.target != null && this.owner.posX < this.target.posX) {
                     sign *= -1;
                     this.owner.velocityX = -(this.owner.speed / GameEngine.speedDivisor);
                  }

                  this.owner.posX += this.owner.velocityX * GameEngine.frameTime;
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
                  retreatTurns = GameEngine.random(2, 6);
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
                  this.target.behavior.handleState(13 | (GameEngine.actionCode & 255) << 8, this.owner);
               }

               if (!GameEngine.effectsDisabled) {
                  int effectX = 0;
                  int effectY = 0;
                  if (this.stateBytes[17] < 5 && this.target != null) {
                     // The effect sits 12 cells toward the owner's side of the target and 48 cells
                     // up, only for steps below 5. Later steps place it on the target itself.
                     effectX = (this.owner.posX - this.target.posX < 0 ? -1 : 1) * (12 << 8);
                     effectY = -(48 << 8);
                  }

                  if (this.target != null) {
                     GameEngine.spawnEffect(this.target.posX + effectX, this.target.posY + effectY, 16,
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

            GameEngine.playSound(1, 27, false);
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
               if ((GameEngine.directionDeltas[this.target.direction * 4 * 2] > 0
                ? 1
                : (GameEngine.directionDeltas[this.target.direction * 4 * 2] == 0 ? 0 : -1)) >= 0 && r != 15) {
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
            this.owner.velocityX = this.owner.speed / GameEngine.speedDivisor;
            if (this.owner.posX > this.target.posX) {
               dir *= -1;
               this.owner.velocityX = -(this.owner.speed / GameEngine.speedDivisor);
            }

            this.owner.posX += this.owner.velocityX * GameEngine.frameTime;
         }
         break;
      default:
      }

   }


   static {
      maxSpeed = 100;
      attackRange3 = 40;
      speedTable2 = new short[15][7];
      huntRadius = FixedConstants.spanF;
      entityCount = 0;
      pathCosts = new int[9216];
      aggroRange = FixedConstants.widthLarge;
      aggroRange2 = FixedConstants.widthMedium;
      baseChaseRange = FixedConstants.widthSmall;
      menuBottom = FixedConstants.spanA;
      hpScale = FixedConstants.spanB;
   }


	static boolean globalPause = false;

	public int oldX;

	public static int maxSpeed2 = 100;

	public static int bounceLimit = 512;

	public static boolean autoAim = false;

	int actionTicks;

	static int frac = 0;

	int pathX;

	int pathY;

	int pathLayer;

	static int defaultCellSize = 24;

	int waypointX;

	int waypointY;

	int waypointLayer;

	int goalX;

	int goalY;

	int goalLayer;

	int searchLayer;

	int searchStep;

	int searchLimit;

	int searchDir;

	int stepLimit;

	Unit cover;

	int aimTimer;

	static int coverUsers;

	int fleeCount;

	static final int engageRange = FixedConstants.engageRange;

	static final int coverLimit = FixedConstants.coverLimit;

	public static int alertTimer;

	public static byte[] sightings;

	public static int sightingCount;

	public static byte[] hostileSightings;

	public static int hostileCount;

	static final int searchRange = FixedConstants.searchRange;

	static int sharedTickCounter;

	public static byte[] sightData;


	public void tickPursuit() {
		if ((GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5)) && GameEngine.inputLock == 0) {
			attackInProgress = true;
		}
		int step = 0;
		if (target == null || target.behavior == null || target.behavior.stateBytes[3] != 52) {
			switch (stateBytes[17]) {
			case 1:
				clearModelDirect(target);
				if (findNearestModel(target, Unit.activeHead, false, false) == null) {
					int sign = 1;
					target.speed = speedTable[1];
					target.velocityX = target.speed / GameEngine.speedDivisor;
					// The nudge points away from the owner: a target left of the owner gets a
					// negative step.
					if (owner.posX > target.posX) {
						int flipped = sign * -1;
						target.velocityX = -(target.speed / GameEngine.speedDivisor);
					}
					target.posX += target.velocityX * GameCanvas.frameTime;
				}
				break;
			default:
				break;
			}
		}

		if (this.owner.sprite.isFinished()) {
			if (target != null && target.behavior != null && target.behavior.stateBytes[3] == 52) {
				stateBytes[16] = 0;
			} else {
				stateBytes[16] = 3;
			}
			idleTicks = 0;
		}
	}


	public void tickAttack() {
		if (GameEngine.isKeyPressed(3) || GameEngine.isKeyPressed(10)) {
			if (this.pathNodes[2] != null && owner.direction != 2) {
				this.setSquadMode(2);
			}
			idleTicks = 0;
			stateBytes[17] = 0;
			stateBytes[16] = 0;
		}
		if (GameEngine.isKeyPressed(4) || GameEngine.isKeyPressed(12)) {
			if (this.pathNodes[0] != null && owner.direction != 0) {
				this.setSquadMode(0);
			}
			idleTicks = 0;
			stateBytes[17] = 0;
			stateBytes[16] = 0;
		}
		if (GameEngine.isKeyPressed(1) || GameEngine.isKeyPressed(8) || GameEngine.isKeyPressed(2)
				|| GameEngine.isKeyPressed(14)) {
			idleTicks = 0;
			stateBytes[17] = 0;
			stateBytes[16] = 0;
		}
		if ((GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(5) || attackInProgress) && GameEngine.inputLock == 0) {
			if (target == null || target.ammo <= 0) {
				if (cooldownTicks <= 0) {
					stateBytes[16] = 0;
					stateBytes[17] = 0;
				}
				return;
			}

			// Precedence makes this (in 133..135 && step < 7) || step < 5, so the step rises to 5
			// normally and to 7 during animations 133 to 135. The step goes from 0 straight to 2,
			// never resting on 1.
			if ((animId >= 133 && animId < 136) && stateBytes[17] < 7 || stateBytes[17] < 5) {
				stateBytes[17]++;
				if (stateBytes[17] == 1) {
					stateBytes[17]++;
				}
			}
			// This repeats the test above after the increment, so a step that was just capped
			// falls through to the finishing branch below.
			if ((animId >= 133 && animId < 136) && stateBytes[17] < 7 || stateBytes[17] < 5) {
				if ((target.flags & 0x80000000) == Integer.MIN_VALUE && (target.flags & 0x400) == 1024
						&& target.ammo > 0 && stateBytes[17] < 5) {
					stateBytes[17] = 5;
				}

				stateBytes[16] = 1;
				cooldownTicks = 500;
				// Each step owns three animation ids starting at 118 + 3 * step: step 2 gives 124,
				// 125 and 126, and step 5 gives 133, 134 and 135.
				animId = stateBytes[17] * 3 + 118;
				animDir = +1;
				idleTicks = 0;

				UnitController.applyEffect(this, animId, owner.direction, animDir);
				if (target.posX < owner.posX) {
					// The lunge moves the owner toward the target's side, shifted into 8.8 fixed
					// point.
					owner.posX -= frameTable[stateBytes[17] * frameIndex + 2] << 8;
					owner.sprite.setTransform(2);
				} else {
					owner.posX += frameTable[stateBytes[17] * frameIndex + 2] << 8;
					owner.sprite.setTransform(0);
				}

				// The + binds tighter than >>, so this is (x + 128) >> 8, rounding an 8.8
				// fixed-point coordinate to the nearest whole unit: 896 (3.5) gives 1024 >> 8 = 4.
				GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
				return;
			}
		}
		// These are the last ids of each step's block (120 + 3 * step for steps 0 to 6). Only they
		// end the combo, and only once the sprite is done and the cooldown has run out.
		if (animId == 120 || animId == 123 || animId == 126 || animId == 129 || animId == 132
				|| animId == 135 || animId == 138) {
			if (this.owner.sprite.isFinished() && cooldownTicks <= 0) {
				idleTicks = 0;
				stateBytes[17] = 0;
				stateBytes[16] = 0;
			}
		} else {
			// frameTable holds frameIndex entries per step. Offset 0 is the wait used by tickHold,
			// offset 1 is the wind-up before the next frame, and offset 2 is the lunge distance in
			// whole units.
			if (stateBytes[17] >= 5 || idleTicks >= frameTable[stateBytes[17] * frameIndex + 1]) {
				animId++;
				UnitController.applyEffect(this, animId, owner.direction, +1);
				if (target != null && target.ammo > 0 && target.behavior.stateBytes[3] != 52) {
					target.behavior.setAction(16, this.owner);
					target.behavior.drifting = true;
				}
			}
		}
	}


	public void tickApproach() {
		if (target == null) {
			stateBytes[16] = 0;
			return;
		}
		if (this.getPower(this) == 116 && this.owner.sprite.isFinished()) {
			stateBytes[16] = 0;
			if (target != null && (GameEngine.tileAt(GameEngine.tileIndex(0, this.owner.posX + (1 << 8 - 1) >> 8,
					(target.posY + (1 << 8 - 1) >> 8) + 1)) & ~0xe0) == this.owner.layer) {
				this.owner.posY = target.posY + (1 << 8);
			}
			return;
		}
		if (this.getPower(this) == 114) {
			idleTicks = 0;
			if (this.owner.sprite.isFinished()) {
				targetX2 = target.posX;
				targetY2 = target.posY;
				// The velocity is chosen so the target is reached after 250 frame-time units. A
				// gap of 25600 (100 units) gives 102 per unit after integer division.
				this.owner.velocityX = (targetX2 - this.owner.posX) / 250;
				this.owner.velocityY = (targetY2 - this.owner.posY) / 250;
				idleTicks = 0;
				UnitController.applyEffect(this, 115, this.owner.direction, +1);
				return;
			}
		} else if (idleTicks >= 250) {
			if (target != null && target.ammo > 0 && distanceTo(target) + (1 << 8 - 1) >> 8 < 90) {
				if ((target.flags & 3) != 3) {
					target.behavior.handleState(0xd | (GameEngine.attackPower & 0xff) << 8, this.owner);
					if (!GameEngine.effectsOff) {
						int particleX = this.owner.posX - target.posX < 0 ? -1 : 1;
						GameEngine.spawnEffect(target.posX + particleX * (12 << 8), target.posY + -(48 << 8), 16, 0, 0, -1);
					}
				}
				target.behavior.ammo = 500;
				if (target.ammo > 0) {
					int startX = target.posX;
					if (this.owner.velocityX < 0) {
						// The target is set 36 units beside the owner on the side the owner was
						// moving toward. It goes back to its old x if Unit.tryMove returns true.
						target.posX = this.owner.posX - (36 << 8);
					} else {
						target.posX = this.owner.posX + (36 << 8);
					}
					clearModelDirect(target);
					if (Unit.tryMove(target, true)) {
						target.posX = startX;
					}
					target.updateBounds();
					target.behavior.setAction(16, this.owner);
					idleTicks = 0;
					target.behavior.drifting = true;
					GameEngine.playSound(1, 27, false);
				}
			}
			UnitController.applyEffect(this, 116, this.owner.direction, +1);
			return;
		}

		if (getPower(this) == 115) {
			this.owner.posX += this.owner.velocityX * GameCanvas.frameTime;
			this.owner.posY += this.owner.velocityY * GameCanvas.frameTime;
			clearModel(this);
			Unit hit = findNearestModelFor(this, Unit.activeHead, true, false);
			if (hit != null && hit != target || isOnGround(this.owner, true)) {
				stateBytes[16] = 0;
			}
		}
		GameEngine.followCamera(this.owner.posX + (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8, 0, 0);
	}


	public void tickRetreat() {
		owner.sprite.setTransform(0);

		// The retreat only runs while neither attack key is held or input is locked. Holding an
		// attack key returns the unit to idle.
		if (!GameEngine.isKeyHeld(11) && !GameEngine.isKeyHeld(5) || GameEngine.inputLock != 0) {
			if (target != null && target.ammo > 0) {
				// Within 105 whole units the unit switches to state 4 and lands on the target's
				// row, unless that tile is on another layer and not passable.
				if (distanceTo(target) + (1 << 8 - 1) >> 8 <= 105) {
					stateBytes[16] = 4;
					animId = 114;
					animDir = +1;
					idleTicks = 0;
					UnitController.applyEffect(this, 114, owner.direction, +1);
					if (target.posX < owner.posX) {
						owner.sprite.setTransform(2);
					} else {
						owner.sprite.setTransform(0);
					}
					int tile = GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, (target.posY + (1 << 8 - 1) >> 8) + 1);
					if ((GameEngine.tileData(tile) & ~0xe0) != owner.layer && !GameEngine.isPassable(tile)) {
						stateBytes[16] = 0;
						animId = 0;
						animDir = -1;
						UnitController.applyEffect(this, animId, owner.direction, -1);
					} else {
						owner.posY = target.posY + (1 << 8);
					}
					updateAction();
					return;
				}
				int[] dxdy = { 0, 0 };
				animId = 39;
				animDir = -1;
				faceTarget(0);
				getDirectionFromState(dxdy);
				tryMove(dxdy[0], dxdy[1]);
				UnitController.applyEffect(this, animId, owner.direction, animDir);
			} else {
				stateBytes[16] = 0;
				animId = 0;
				animDir = -1;
				UnitController.applyEffect(this, animId, owner.direction, animDir);
			}
			return;
		}
		stateBytes[16] = 0;
		animId = 0;
		animDir = -1;
		UnitController.applyEffect(this, animId, owner.direction, +1);
	}


	public void tickHold() {
		if (!owner.sprite.isFinished()) {
			// idleTicks is held at zero while the sprite plays, so the wait below only counts
			// after the animation has ended.
			idleTicks = 0;
		}
		if (idleTicks >= frameTable[stateBytes[17] * frameIndex]) {
			// currentTarget must be non-null here. A protected holder cancels the hold and clears
			// the target.
			if (GameEngine.isProtected(currentTarget.owner)) {
				stateBytes[16] = 0;
				currentTarget = null;
				setMode(0);
				return;
			}
			faceEntity(currentTarget);
			attackInProgress = false;
			stateBytes[16] = 0;
			animId = 0;
			animDir = -1;
			UnitController.applyEffect(this, animId, owner.direction, -1);
			idleTicks = 0;
		}
	}


	// Runs the handler for the combat state held in stateBytes[16].
	public void updateAction() {
		// The shared cooldown does not tick down while the step is 3. It is clamped at zero so
		// later <= 0 tests stay true.
		if (stateBytes[17] != 3) {
			cooldownTicks -= GameCanvas.frameTime;
		}
		if (cooldownTicks <= 0) {
			cooldownTicks = 0;
		}
		if (target != null) {
			this.owner.direction = (byte) (angleTo(target.posX, target.posY) / 4);
			if ((target.flags & 0x20) == 32 && target.behavior.stateBytes[3] == 7) {
				target = null;
				stateBytes[16] = 0;
			}
		}
		switch (stateBytes[16]) {
		case 0:
			tickIdle();
			break;
		case 1:
			tickStrike();
			break;
		case 2:
			tickPursuit();
			break;
		case 3:
			tickAttack();
			break;
		case 4:
			tickApproach();
			break;
		case 8:
			tickRetreat();
			break;
		case 9:
			tickHold();
			break;
		default:
			break;
		}
		// In close-combat states the owner is snapped one unit below the target's y while their
		// layers differ by less than 2. Otherwise the combat drops back to idle.
		if (target != null && (stateBytes[16] == 1 || stateBytes[16] == 2 || stateBytes[16] == 3)) {
			GameEngine.tileAt(GameEngine.tileIndex(0, this.owner.posX + (1 << 8 - 1) >> 8, (target.posY + (1 << 8 - 1) >> 8) + 1));
			if (Math.abs(this.owner.layer - target.layer) < 2) {
				this.owner.posY = target.posY + (1 << 8);
			} else {
				stateBytes[16] = 0;
				animId = 0;
				animDir = -1;
				UnitController.applyEffect(this, animId, this.owner.direction, -1);
			}
		}
		clearModel(this);
		// When isOnGround reports true after the handler ran, the owner's move this frame is
		// undone by restoring x, y and layer together.
		if (isOnGround(this.owner, false)) {
			this.owner.posX = this.owner.prevX;
			this.owner.posY = this.owner.prevY;
			this.owner.layer = this.owner.lastLayer;
			GameEngine.followCamera(this.owner.posX + (1 << 8 - 1) >> 8, this.owner.posY + (1 << 8 - 1) >> 8, 0, 0);
		}
		if (target != null) {
			// The target's position is rolled back the same way when Unit.tryMove returns true.
			if (Unit.tryMove(target, false)) {
				target.posX = target.prevX;
				target.posY = target.prevY;
				target.layer = target.lastLayer;
			}
		}
	}


	public void beginHold() {
		currentTarget.carry(owner);
		stateBytes[16] = 9;
		animId = currentTarget.holdAnimId();
		animDir = 1;
		UnitController.applyEffect(this, animId, owner.direction, animDir);
		if (currentTarget.posX < owner.posX) {
			owner.sprite.setTransform(2);
			// The owner is placed 36 units on the side it came from. It falls back to its previous
			// x if that spot is blocked.
			owner.posX = currentTarget.posX + (36 << 8);
			if (GameEngine.isBlocked(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, owner.layer, 2)) {
				owner.posX = owner.prevX;
			}
		} else {
			owner.sprite.setTransform(0);
			owner.posX = currentTarget.posX - (36 << 8);
			if (GameEngine.isBlocked(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, owner.layer, 2)) {
				owner.posX = owner.prevX;
			}
		}
		int tile = GameEngine.tileAt(GameEngine.tileIndex(0, owner.posX + (1 << 8 - 1) >> 8, (currentTarget.posY + (1 << 8 - 1) >> 8) + 1));
		if ((tile & ~0xe0) == owner.layer || GameEngine.isPassable(tile)) {
			owner.posY = currentTarget.posY + (1 << 8);
		}
		idleTicks = 0;
		// Running updateAction right away lets the state 9 handler act in the same frame the hold
		// begins.
		updateAction();
		GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
	}


	void chooseEngagement() {
		// the unit leaves its wander path (setAction's state 0 put it there); clearTarget is the
		// player's end of a chase, which dropped the target read below
		if (hasTarget) {
			hasTarget = false;
		}
		int dist = distance(target.posX - owner.posX, target.posY - owner.posY);
		if ((owner.flags & 0x80000000) == Integer.MIN_VALUE) {
			setAction(36);
		} else if (dist < engageRange) {
			if (stateBytes[0] == 0) {
				cover = findNearbyOfKind(0, 9);
				if (cover != null && coverUsers < coverLimit) {
					setAction(35);
				} else {
					setAction(36);
				}
			} else {
				fleeCount = 1;
				if (hasEscapeRoute()) {
					setAction(32);
				} else {
					setAction(37);
				}
			}
		} else {
			setAction(0, null);
		}
	}


	void approachCover() {
		// The unit keeps walking until it is within 24 units of the cover.
		if (distance(cover.posX - owner.posX, cover.posY - owner.posY) >= 24 << 8 && stateBytes[0] == 0) {
			moveToTile(cover.posX, cover.posY);
			return;
		}
		stateBytes[3] = 34;
		setAction(42);
		actionTicks = 0;
	}


	void attackStep() {
		performAttack();
	}


	void checkRange() {
		if (distance(target.posX - owner.posX, target.posY - owner.posY) <= engageRange && target.kind != 6) {
			if (aimTimer < 0) {
				if (hasEscapeRoute()) {
					setAction(32);
				} else {
					setAction(42);
					actionTicks = 0;
				}
				return;
			}
			performAttack();
			return;
		}
		setAction(7);
		resumeMovement();
	}


	void resumeAction() {
		if (stateBytes[0] == 0) {
			setAction(34);
			return;
		}
		if (aimTimer <= 800) {
			owner.speed = 0;
			stopMoving();
			// The >> 2 & 3 keeps the direction in 0..3.
			owner.direction = (byte) (angleTo(target.posX, target.posY) >> 2 & 3);
			startAiming();
			return;
		}
		setAction(stateBytes[4]);
	}


	public static void resetAlert() {
		alertTimer = 0;
		GameEngine.alertLevel = 0;
		hostileCount = 0;
		sightingCount = 0;
		GameEngine.alertStage = -1;
		for (int i = 0; i < sightings.length; i++) {
			sightings[i] = hostileSightings[i] = 0;
		}
	}


	public static void raiseAlert() {
		if (GameEngine.alertDisabled) {
			return;
		}
		if (GameEngine.alertMode == 0) {
			return;
		}
		if (GameEngine.alertLevel == 5) {
			return;
		}
		GameEngine.playSound(2, 45, false);
		GameEngine.alertCooldown = 0;
		setAlertLevel(GameEngine.alertLevel + 1);
	}


	public static void lowerAlert(boolean force) {
		// Levels above 4 only fall when forced, and never while the player is spotted.
		if (GameEngine.alertLevel > 4 && !force) {
			return;
		}
		if (GameEngine.playerSpotted) {
			return;
		}
		// Each step down removes the counts that separate it from the level below for sightings
		// (19 to 13 to 8 to 4). A sighting count of 19 at level 5 leaves 13, the level 4
		// threshold.
		if (GameEngine.alertLevel > 4) {
			sightingCount -= 6;
		} else if (GameEngine.alertLevel > 3) {
			sightingCount -= 5;
		} else if (GameEngine.alertLevel > 2) {
			sightingCount -= 4;
		} else if (GameEngine.alertLevel > 1) {
			sightingCount -= 3;
		} else {
			sightingCount = 0;
		}
		if (sightingCount <= 0) {
			sightingCount = 0;
		}
		if (GameEngine.alertLevel > 4) {
			hostileCount -= 9;
		} else if (GameEngine.alertLevel > 3) {
			hostileCount -= 7;
		} else if (GameEngine.alertLevel > 2) {
			hostileCount -= 5;
		} else if (GameEngine.alertLevel > 1) {
			hostileCount -= 3;
		} else {
			hostileCount = 0;
		}
		if (hostileCount <= 0) {
			hostileCount = 0;
		}
		if (--GameEngine.alertLevel < 0) {
			GameEngine.alertLevel = 0;
			GameEngine.alertTarget = -1;
		}
		alertTimer = 0;
	}


	public static void setAlertLevel(int level) {
		if (GameEngine.alertDisabled) {
			return;
		}
		if (GameEngine.alertMode == 0) {
			return;
		}
		// The cooldown and stage reset only when the level rises, not when it is set equal or
		// lower.
		if (GameEngine.alertLevel < level) {
			GameEngine.alertCooldown = 0;
		}
		if (level > GameEngine.alertLevel) {
			GameEngine.alertStage = 0;
		}
		// level indexes sightings and hostileSightings, so both arrays need at least six entries
		// for levels 0 to 5.
		sightings[level] = hostileSightings[level] = 0;
		GameEngine.alertLevel = level;
		alertTimer = 0;
		if (GameEngine.autoDrop && GameEngine.alertLevel > 0 && GameEngine.heldItem != -1) {
			GameEngine.dropHeldItem();
		}
	}


	// Lowers the alert level after a quiet period unless a pursuing unit still sees the player.
	public static void updateAlert() {
		if (GameEngine.alertFrozen) {
			return;
		}
		if (GameEngine.alertSuppressed) {
			GameEngine.alertLevel = 0;
			return;
		}
		// Above level 4 the alert never decays here, matching lowerAlert's refusal without force.
		if (GameEngine.alertLevel > 4) {
			GameEngine.alertActive = true;
			return;
		}
		alertTimer += GameCanvas.frameTime;
		if (alertTimer > 8333 && !GameEngine.alertFading) {
			GameEngine.alertFading = true;
		}
		if (!GameEngine.playerSpotted) {
			GameEngine.alertActive = false;
		} else {
			GameEngine.alertActive = true;
		}
		for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
			// Any unit with flag 0x20 that is not kind 2, still has ammo and has not lost the
			// player restarts the quiet timer.
			if ((unit.flags & 0x20) == 32 && unit.kind != 2 && !unit.behavior.hasLostPlayer() && unit.ammo > 0) {
				alertTimer = 0;
				GameEngine.alertFading = false;
				GameEngine.alertActive = true;
				return;
			}
		}
		// The fade flag is set after 8333 units, but the level only drops after 10000.
		if (alertTimer < 10000) {
			return;
		}
		GameEngine.alertFading = false;
		lowerAlert(false);
	}


	public boolean hasLostPlayer() {
		int dist = distance(GameEngine.player.posX - owner.posX, GameEngine.player.posY - owner.posY);
		switch (GameEngine.alertLevel) {
		case 0:
		case 1:
			// Precedence makes this (far && off screen) || cannot see, so losing line of sight
			// alone counts as lost. The radius grows with the alert level: 180, 240, 300 and 360
			// units.
			if (dist > 180 << 8 && !GameEngine.isOnScreen(this) || !canSee(GameEngine.player)) {
				return true;
			}
			break;
		case 2:
			if (dist > 240 << 8 && !GameEngine.isOnScreen(this) || !canSee(GameEngine.player)) {
				return true;
			}
			break;
		case 3:
			if (dist > 300 << 8 && !GameEngine.isOnScreen(this) || !canSee(GameEngine.player)) {
				return true;
			}
			break;
		case 4:
		case 5:
			if (dist > 360 << 8 && !GameEngine.isOnScreen(this) || !canSee(GameEngine.player)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}


	// Counts a sighting and raises the alert level once enough have accumulated.
	public static void addAlertPoint(boolean hostile) {
		// sightings is indexed by the current level, so the level must stay within the array
		// bounds.
		sightings[GameEngine.alertLevel]++;
		sightingCount++;
		if (hostile) {
			hostileSightings[GameEngine.alertLevel]++;
			hostileCount++;
			// Only the highest level reached is set, so a jump can skip levels: five hostile
			// sightings at level 0 go straight to 3.
			if (hostileCount >= 9 && GameEngine.alertLevel < 5) {
				setAlertLevel(5);
			} else if (hostileCount >= 7 && GameEngine.alertLevel < 4) {
				setAlertLevel(4);
			} else if (hostileCount >= 5 && GameEngine.alertLevel < 3) {
				setAlertLevel(3);
			} else if (hostileCount >= 3 && GameEngine.alertLevel < 2) {
				setAlertLevel(2);
			} else if (hostileCount >= 1 && GameEngine.alertLevel < 1) {
				setAlertLevel(1);
			}
		} else if (sightingCount >= 19 && GameEngine.alertLevel < 5) {
			setAlertLevel(5);
		} else if (sightingCount >= 13 && GameEngine.alertLevel < 4) {
			setAlertLevel(4);
		} else if (sightingCount >= 8 && GameEngine.alertLevel < 3) {
			setAlertLevel(3);
		} else if (sightingCount >= 4 && GameEngine.alertLevel < 2) {
			setAlertLevel(2);
		} else if (sightingCount >= 1 && GameEngine.alertLevel < 1) {
			setAlertLevel(1);
		}
	}


	public boolean shouldStopChase() {
		int chasers = 1;
		for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
			if (unit.kind == 4 && (unit.flags & 0x20) == 32 && unit.behavior.stateBytes[3] == 9) {
				chasers++;
			}
		}
		int dist = distance(GameEngine.player.posX - owner.posX, GameEngine.player.posY - owner.posY);
		switch (GameEngine.alertLevel) {
		case 0:
		case 1:
			// Chasing continues only while the count of kind 4 chasers stays within the level's
			// limit (2, 4, 6, 10) and the player is near or on screen and visible. Levels outside
			// 0 to 5 never stop the chase.
			if (chasers <= 2 && (dist <= 180 << 8 || GameEngine.isOnScreen(this)) && canSee(GameEngine.player)) {
				break;
			}
			return true;
		case 2:
			if (chasers <= 4 && (dist <= 240 << 8 || GameEngine.isOnScreen(this)) && canSee(GameEngine.player)) {
				break;
			}
			return true;
		case 3:
			if (chasers <= 6 && (dist <= 300 << 8 || GameEngine.isOnScreen(this)) && canSee(GameEngine.player)) {
				break;
			}
			return true;
		case 4:
		case 5:
			if (chasers <= 10 && (dist <= 360 << 8 || GameEngine.isOnScreen(this)) && canSee(GameEngine.player)) {
				break;
			}
			return true;
		default:
			break;
		}
		return false;
	}


	public boolean joinChase() {
		if (GameEngine.alertLevel != 0 && !shouldStopChase()) {
			setAction(9, GameEngine.player);
			return true;
		}
		return false;
	}


	Unit findNearestTarget(int range) {
		if (GameEngine.targetingDisabled) {
			return null;
		}
		int bestDistance = range;
		Unit nearest = null;
		Unit excluded = null;
		if (GameEngine.heldItemType == 422) {
			excluded = GameEngine.linkedModel;
		}
		int requireMarked = 0;
		int skipFlagged = 0;
		if (GameEngine.heldItem != -1 && (GameEngine.heldItemType == 313 || GameEngine.heldItemType == 420)
				&& (GameEngine.heldItemFlags & 2) == 2) {
			skipFlagged = 1;
		}
		if (GameEngine.heldItem != -1 && (GameEngine.heldItemType == 313 || GameEngine.heldItemType == 420
				|| GameEngine.heldItemType == 391 || GameEngine.heldItemType == 345 || GameEngine.heldItemType == 347
				|| GameEngine.heldItemType == 312 || GameEngine.heldItemType == 314 || GameEngine.heldItemType == 417
				|| GameEngine.heldItemType == 356 || GameEngine.heldItemType == 355 || GameEngine.heldItemType == 367)
				&& ((GameEngine.heldItemFlags & 2) == 2 || GameEngine.heldItemType == 347 || GameEngine.heldItemType == 367
						|| GameEngine.heldItemType == 417 || GameEngine.heldItemType == 314)
				&& GameEngine.aiming) {
			requireMarked = 1;
		}
		// The marked-unit requirement applies only when the player is searching.
		if (owner != GameEngine.player) {
			requireMarked = 0;
		}
		for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
			if (excluded != unit && (unit.kind == 2 || unit.kind == 3) && (unit.flags & 4) != 4 && unit.ammo > 0
					&& (GameEngine.heldItem == -1 || GameEngine.freeTargeting)
					&& Math.abs(unit.layer - owner.layer) < (unit.behavior.isFlying() ? 6 : 2)
					&& isInView(unit.posX + (1 << 8 - 1) >> 8, unit.posY + (1 << 8 - 1) >> 8)
					&& (skipFlagged == 0 || (unit.flags & 0x20) != 32)
					&& (GameEngine.heldItem == -1 || GameEngine.itemCategory(GameEngine.heldItem) != 1
							|| (GameEngine.heldItemFlags & 0x200 & ~2) != 0 || !unit.behavior.isFriendly())) {
				int dist = distance(unit.posX - owner.posX, unit.posY - owner.posY);
				// Flying units get a layer tolerance of 6 but must be within 3/8 of the range:
				// range 800 gives 400 - 100 = 300.
				if (!unit.behavior.isFlying() || dist <= (range >> 1) - (range >> 3)) {
					// With item 352 the linked model is returned at once, even if a closer unit
					// comes later in the list.
					if (GameEngine.heldItemType == 352 && dist <= range && unit == GameEngine.linkedModel) {
						return unit;
					}
					// Because bestDistance starts at range, a unit exactly at range is excluded.
					// dist > 0 also skips units sitting on the owner.
					if (dist > 0 && dist < bestDistance && (requireMarked == 0 || (unit.flags & 0x4000) == 16384)) {
						bestDistance = dist;
						nearest = unit;
					}
				}
			}
		}
		return nearest;
	}


	public void acquireTarget() {
		chaseTarget = findNearestTarget(searchRange);
		// When nothing is found, mode2, counter and the HUD are left unchanged.
		if (chaseTarget == null) {
			return;
		}
		mode2 = 11;
		sharedTickCounter = 0;
		GameEngine.refreshTargetHud();
	}


    int halfLength;

    public int stateFlags;

    public int heading;

    public int markerIndex;

    public int originX;

    public int originY;

    public int queueIndex;

    public int spriteState;

    public static int defaultLine = ScreenConfig.line;

    static int driftScore;

    /**
     * Rows are actions 0..14 and columns are gear + 1. Column 6 is also read as the speed limit.
     */

    int bestTime;

    static boolean boostHeld;

    static Unit sharedGoalUnit = null;

    public boolean specialC;

    public Unit attackTarget;

    int turnPhase;

    public int trackX;

    public int trackY;

    public int trackAngle;

    int stance;

    public int prevArc;

    public int arcCount;

    int gearIndex;

    int gearTimer;

    int skidIndex;

    int skidTimer;

    int laneIndex;

    int terrainKind;

    static int cursorIndex;

    // The catch gauge's rates (8.8 per ms, of a gauge of 100 << 8): a still target is caught in
    // about two seconds, a busy one in four.
    static final int idleCatchRate = 12 << 8;

    static final int busyCatchRate = 6 << 8;

    int travelAngle;

    int turnDelta;

    int turnRate;

    int driftX;

    int driftY;

    public int ghostTime;

    public int lastDir;

    public int throttleLimit;

    public static int delayTicks;

    public static int controlMask;

    public static int controlTimer;

    public static int accelCommand;

    public static int idleCounter;

    public static int maxRoundTime;

    public static int baseDir;

    public static int stepScale;

    public static int turnLockTime;

    static int sharedIdleTicks;

    public int steerMode;

    public static int[] angleTable;



    public void updateChase3() {
        // Chase step: gives up, dashes toward the target, or keeps filling the catch gauge.

        if (GameCanvas.pendingCount() > 0) {
            setMode(0);
            chaseCounter = 0;
            if (chaseTarget.kind == 3) {
                chaseTarget.behavior.setAction(0, null);
            }
            return;
        }

        if (chaseTarget.kind == 6) {
            chaseTarget = null;
            clearTarget();
            return;
        }

        if (chaseTarget == null) {
            clearTarget();
        }

        int srcDist = mixValues(chaseTarget.posX - owner.posX, chaseTarget.posY - owner.posY);
        if (chaseTarget.speed > 0) {
            if (srcDist >= maxRadius * 2) {
                clearTarget();
                return;
            }

            if (chaseTarget.behavior.stateBytes[3] == 7) {
                // In stage 352 the escort unit may still be chased while in state 7; any other
                // target in that state ends the chase.
                if (GameEngine.stageId != 352 || chaseTarget != GameEngine.escortUnit) {
                    clearTarget();
                    return;
                }
            }
        }

        if (srcDist > maxRadius) {
            clearTarget();
            return;
        }


        // The 1 << 8 - 1 idiom is 1 << 7 = 128, because minus binds tighter than shift, so x + 128
        // >> 8 rounds 8.8 fixed point to the nearest whole value (640 gives 3). Here the threshold
        // is 72 << 8 on the ground and 96 << 8 when airborne.
        if (srcDist >= (isAirborne() ? 4 : 3) * 24 << 8) {
            if (!canMoveBetween(owner, chaseTarget, false)) {
                chaseCounter = 0;
                // Head straight for the target
                int targetX = chaseTarget.posX;
                int targetY = chaseTarget.posY;

                owner.speed = speedTable[1];
                owner.angle = Unit.angleBetween(targetX - owner.posX, targetY - owner.posY) + (1 << 8 - 1) >> 8;
                owner.velocityX = GameCanvas.cos(owner.angle) * (owner.speed / GameEngine.speedScale);
                owner.velocityY = GameCanvas.cos(GameCanvas.quarterTurn - owner.angle) * (owner.speed / GameEngine.speedScale);

                // Dividing one of 16 directions by 4 gives one of four facings.
                owner.direction = (byte) (quantizeAngle(owner.angle) / 4);

                refreshState();
                applyEffectTo(this, 39, owner.direction, -1);
                updateCursorPosition();

                GameEngine.followCamera(owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8, 0, 0);
                return;
            }
        }

        if (chaseTarget.kind == 3) {
            if ((chaseTarget.flags & 0x20) == 32 && chaseTarget.kind != 2) {
                if (GameEngine.stanceLock == 0) {
                    raiseStance();
                }
            }

            UnitController behavior = chaseTarget.behavior;

            if (behavior.stateBytes[3] != 17 && behavior.stateBytes[3] != 9
                    && behavior.stateBytes[3] != 7) {
                // This runs only while the target is not already in action 17, 9 or 7, so each
                // pick happens once per state. An actionCount of 95 or more gives action 9, 2 to
                // 94 gives 17, and below 2 gives 7 plus a new count from GameCanvas.random(actionCount,
                // 95).
                if (behavior.actionCount >= 95) {
                    behavior.setAction(9, GameEngine.player);
                } else if (behavior.actionCount >= 2) {
                    behavior.setAction(17, null);
                } else {
                    behavior.setAction(7, GameEngine.player);
                    behavior.actionCount = GameCanvas.random(behavior.actionCount, 95);
                }
            }
        }



        applyEffectTo(this, 0, owner.direction, -1);

        accumulateNitro();
    }



    public void accumulateNitro() {
        // Fills the catch gauge; the rate depends on what the target is doing.
        int poschange = 0;
        if (chaseTarget.kind == 3) {
            UnitController behavior = chaseTarget.behavior;
            if (!behavior.isAttacking() && !behavior.isCharging()) {
                poschange = idleCatchRate * GameCanvas.frameTime;
            } else {
                poschange = busyCatchRate * GameCanvas.frameTime;
            }
        } else if (chaseTarget.behavior.wasMoving) {
            // A target of another kind whose wasMoving is set fills the gauge at 1.5 times the
            // rate; for example, frameTime 20 counts as 30.
            poschange = (drag) * (GameCanvas.frameTime + GameCanvas.frameTime / 2);
        } else {
            poschange = (drag) * (GameCanvas.frameTime);
        }
        // The gauge is 8.8 fixed point, from 0 to 100 << 8 (25600), and reaching the top completes
        // the catch. Each frame's gain is rounded, so a gain of 640 adds 3.
        chaseCounter += poschange + (1 << 8 - 1) >> 8;
        if (chaseCounter >= 100 << 8) {
            chaseCounter = 100 << 8;
            resetNitro();
        }

    }



    public void resetNitro() {
        // Completes the catch and releases the target.
        resetInteractions(0);
        chaseCounter = 0;
        chaseTarget.behavior.setPhase(0);
        chaseTarget.behavior.stateBytes[11] = 0;
        chaseTarget.behavior.resetPose();
        GameEngine.countCatch(chaseTarget.behavior.action);
        if (chaseTarget.kind == 3) {
            scanForIntruders();
            GameEngine.countEnemyCatch(chaseTarget.behavior.action);

        }

        if (chaseTarget.behavior.isMoving()) {
            GameEngine.playSound(1, 22, false);
        }

        // This must stay after the kind == 3 checks above, because it turns the target into kind
        // 2. enemyCount is floored at 0, so it never goes negative.
        if (chaseTarget.kind == 3) {
            chaseTarget.kind = 2;
            GameEngine.enemyCount--;
            if (GameEngine.enemyCount < 0) {
                GameEngine.enemyCount = 0;
            }

            chaseTarget.behavior.moveSpriteTo(owner.posX, owner.posY);

        }

        else if (chaseTarget.behavior.isAttacking() || chaseTarget.behavior.isCharging() || chaseTarget.behavior.isAirborne()) {
            chaseTarget.behavior.animTicks = 0;
            chaseTarget.updateAnimation();
        }


        // A message is picked only on the first catch of a target; wasMoving is set right after.
        if (!chaseTarget.behavior.wasMoving) {
            GameEngine.messageIndex = GameCanvas.random(0, 6);
        }
        chaseTarget.behavior.wasMoving = true;
        chaseTarget.flags &= ~0x00600000;
        chaseTarget.behavior.animTicks = 0;

        // Reset chase target state
        chaseTarget.comboLevel = -1;
        setMode(6);

        chaseTarget.behavior.logTables();
        chaseTarget.behavior.snapToSegment();
        // Cleared last, because every step above dereferences chaseTarget.
        chaseTarget = null;
    }


    public void clearTarget() {
        setMode(0);
        chaseCounter = 0;
        chaseTarget = null;
    }



    public void drawNitroBar() {
        // Draws the catch gauge at the unit: yellow for kind 3 targets, green otherwise.
        if (chaseCounter <= 0) {
            return;
        }
        int startX = (owner.posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13];
        int startY = (owner.posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0);
        int mixed;
        int key;
        if (chaseTarget.kind == 3) {
            mixed = 16776960;
            // The key differs by 1 between the two colours.
            key = 4352 + 1;
        } else {
            mixed = 65280;
            key = 4352 + 0;
        }
        GameEngine.drawGauge(chaseCounter, startX, startY, mixed, key);
    }



    public static void setWheelScales(int cx, int cy, int br) {

        if (cx > 0) {
            // angleTable holds three values per action. Entry 0 scales turning, entry 1 divides
            // the drift, and entry 2 caps getMaxThrottle. Only positive arguments overwrite, so -1
            // leaves a value as it is.
            angleTable[GameEngine.player.behavior.action * 3 + 0] = cx;
        }
        if (cy > 0) {
            angleTable[GameEngine.player.behavior.action * 3 + 1] = cy;
        }
        if (br > 0) {
            angleTable[GameEngine.player.behavior.action * 3 + 2] = br;
        }

    }


    public int getMaxThrottle() {
        // Clamp for attackBlockTimer, from the unit class and the current drift.
        short speed1 = classStatTable[this.action][0];
        short speed2 = classStatTable[this.action][1];
        short speedLimit = this.tileMap[this.action][6];
        int unused = 0;

        if (this.owner.speed<0) {
            short temp = speed1;
            speed1 = speed1;
            speed2 = temp;
        }
        // The base is one and a half times the class value plus a drift term, masked to 0..65535.
        // Example: 100 with no drift gives 150, and in reverse gear this becomes 100.
        int neff = ((speed1* 3/2)+(Math.abs(this.driftX+this.driftY)<<8)/724) & ((256<<8)-1);
        if (this.angleTable[this.action*3+2] < neff) {
            neff = this.angleTable[this.action*3+2];
        }
        if (this.stateBytes[11]==-1) {
            neff = neff*2/3;
        }
        return neff;
    }


    public int getBrakeForce() {
        // Interpolates between two class values by the current speed.
        short speed1 = classStatTable[this.action][2];
        short speed2 = classStatTable[this.action][3];
        short speedLimit = this.tileMap[this.action][6];
        int unused = 0;
        int currentSpeed = this.owner.speed;
        if (currentSpeed < 0) speedLimit = this.tileMap[this.action][0];
        // Linear blend by speed: at speed 0 it returns speed2, and at speedLimit it returns
        // speed1. For example, with speed1 10, speed2 30, limit 200 and speed 100, it gives 10 -
        // ((128 * -20 + 128) >> 8) = 10 + 10 = 20. speedLimit must be nonzero.
        return speed1 - (((speedLimit - currentSpeed)<<8)/speedLimit*(speed1 - speed2) + (1<<(8-1))>>8);
    }


    public void applyBrake() {
        this.accelCommand = 1;
        // accelCommand is recorded even when the brake is locked or the unit is stopped.
        // controlMask is static, so a lock applies to every controller.
        if (this.owner.speed == 0 || (this.controlMask & 0x01) == 0x01) return;

        if (this.isAttacking()) {
            this.animTicks = 16;
        }
        this.delayTicks = 0;

        this.attackBlockTimer -= this.getBrakeForce();
        this.throttleLimit = this.getMaxThrottle();
        if (this.attackBlockTimer <= -this.throttleLimit) {
            this.attackBlockTimer = -this.throttleLimit;
        }

        // The early return on zero speed keeps this division defined.
        this.bestTime = (((this.attackBlockTimer<<8))<<2)/this.owner.speed;
    }


    public void applyThrottle() {
        this.accelCommand = 2;

        if (this.owner.speed == 0 || (this.controlMask & 0x02) == 0x02) return;

        if (this.isAttacking()) {
            this.animTicks = 32;
        }
        this.delayTicks = 0;

        this.attackBlockTimer += this.getBrakeForce();
        this.throttleLimit = this.getMaxThrottle();
        if (this.attackBlockTimer >= this.throttleLimit) {
            this.attackBlockTimer = this.throttleLimit;
        }

        this.bestTime = (((this.attackBlockTimer<<8))<<2)/this.owner.speed;
    }


    public void stepAccelerate() {
        // stateBytes[11] holds the current gear; -1 means reversing
        if ((this.controlMask & 0x04) == 0x04) {
            return;
        }

        int tgtSpeed = 0;
        int accel = 0;
        int sId = 0;
        int step = 0;

        if (this.stateBytes[11]==0) {
            this.stateBytes[11] = 1;
        }

        // The speed columns are indexed by gear + 1. This method only reaches column 0 (reverse)
        // or columns 2..6, because gear 0 is first turned into 1. The gear is kept at 5 or below
        // so it stays inside the 7-column rows.
        sId = this.stateBytes[11] + 1;
        if (sId > 1) {
            tgtSpeed = this.tileMap[this.action][sId]
                - this.tileMap[this.action][sId-1];
            // Example: with top speeds 60 and 120 for columns 1 and 2, a time of 500 and frameTime
            // 20, the step is 60 * 20 / 500 = 2 before accelFactor scaling.
            step = (tgtSpeed * (GameCanvas.frameTime)) / this.speedTable2[this.action][sId];
        } else {
            tgtSpeed = 0 - this.tileMap[this.action][sId];
            accel = (tgtSpeed * (GameCanvas.frameTime)) / -this.speedTable2[this.action][sId];
        }
        if (this.stateBytes[11] == -1) {
            this.owner.speed += (GameEngine.brakeFactor * accel) + (1<<(8-1))>>8;
            // Reverse ends once speed climbs to column 1, and the gear becomes neutral (0).
            if (this.owner.speed >= this.tileMap[this.action][sId+1]) {
                this.owner.speed = this.tileMap[this.action][sId+1];
                this.stateBytes[11] = 0;
            }
            this.sharedIdleTicks = 0;
            return;
        }
        this.owner.speed += (GameEngine.accelFactor * step) + (1<<(8-1))>>8;
        // At the gear's top speed it shifts up only while boostHeld and below gear 5; otherwise
        // speed is capped there.
        if (this.owner.speed >= this.tileMap[this.action][sId]) {
            if (this.stateBytes[11] < 5 && this.boostHeld) {
                this.stateBytes[11]++;
            } else {
                this.owner.speed = this.tileMap[this.action][sId];
            }
        }
    }


    public void stepDecelerate() {
        if ((this.controlMask & 0x08) == 0x08) return;

        int preSpeed, sId;
        int step = 0;
        int accel = 0;
        int tgtSpeed = 0;

        preSpeed = this.owner.speed;

        // Decelerating from neutral starts reverse.
        if (this.stateBytes[11]==0) {
            this.stateBytes[11] = -1;
        }
        sId = this.stateBytes[11] + 1;

        if (sId > 1) {
            tgtSpeed = this.tileMap[this.action][sId]
                - this.tileMap[this.action][sId-1];
            step = (tgtSpeed * (GameCanvas.frameTime)) / this.speedTable2[this.action][sId];
        } else {
            tgtSpeed = 0 - this.tileMap[this.action][sId];
            accel = (tgtSpeed * (GameCanvas.frameTime)) / this.speedTable2[this.action][sId];
        }

        if (this.leader != null && this.leader.behavior.isSpecialC() && this.leader == this.owner) {
            step = (GameCanvas.frameTime*(this.speedTable2[this.action][sId]))/1000;
        }

        if (this.stateBytes[11] != -1 && (this.stateBytes[11] != 0 || this.owner.speed != 0)) {
            if (this.actionCount2 == 2 && this.leader == this.owner) {
                this.owner.speed -= 2 * ((step * GameEngine.brakeFactor) + (1<<(8-1))>>8);
            } else {
                this.owner.speed -= (step * GameEngine.brakeFactor) + (1<<(8-1))>>8;
            }
            if (this.owner.speed < 0) {
                this.owner.speed = 0;
            }
            // Speed falling to the lower gear's top speed shifts down one gear.
            if ( sId >= 1 && this.owner.speed <= this.tileMap[this.action][sId-1] ) {
                this.owner.speed = this.tileMap[this.action][sId-1];
                this.stateBytes[11]--;
            }
            return;
        }

        this.owner.speed += (accel * GameEngine.accelFactor) + (1<<(8-1))>>8;
        // tileMap[action][0] is the lowest speed allowed in reverse.
        if (this.owner.speed <= this.tileMap[this.action][0]) {
            this.owner.speed = this.tileMap[this.action][0];
        }
        this.stateBytes[11] = -1;
    }


    public static int quantizeAngle(int angle) {
        // Maps an angle in whole units to one of 16 directions.
        int base_val = angle / 16;
        int base_val2 = (angle + 8) / 16;
        // The min always picks 16 - (angle + 8) / 16, so directions run opposite to the angle and
        // are rounded to the nearest 16th. Angle 0 gives 0, 8 gives 15, 40 gives 13, and 250 wraps
        // back to 0.
        return Math.min(16 - base_val, 16 - base_val2) & 0xf;
    }


    public static int snapAngle(int sector) {
        // Inverse of quantizeAngle: the angle in whole units for one of 16 directions.
        int unit_start_fp, unit_index;
        int unit_sf_diff, unit_if_diff;
        // Minus binds before the mask, so this is -((16 * sector & 0xff) << 8). For sector 3 it
        // gives -12288, which rounds to -48, and & 0xff makes 208; quantizeAngle(208) is 3 again.
        unit_start_fp = -((16*sector-256 & 0xff)<<8);
        unit_index = ((unit_start_fp)+(1<<(8-1)))>>8;
        unit_sf_diff = unit_start_fp - (unit_index<<8);
        unit_if_diff = (unit_index+1<<8) - unit_start_fp;
        if (unit_sf_diff > unit_if_diff) {
            unit_index++;
        }
        return unit_index&0xff;
    }


    public void updateMovement4() {
        // Per-frame movement: falling, turning, speed, heading and sideways drift.
        int delta_x, delta_y;
        int speed_scale;
        int tile_x;

        if (!this.frozen && !this.inAir && this.action != 11 && this.action != 13 && this.owner.depth > 13) {
            // Falling: sink until the ground below is low enough
            this.owner.posY += 16800 * GameCanvas.frameTime + (1<<(8-1)) >> 8;
            this.owner.depth = GameEngine.tileHeight(GameEngine.tileAt(0, this.owner.posX + (1<<(8-1)) >> 8,
                    this.owner.posY + (1<<(8-1)) >> 8)) & ~0xe0;
            GameEngine.followCamera(this.owner.posX + (1<<(8-1)) >> 8, this.owner.posY + (1<<(8-1)) >> 8, 0, 0);
            if (this.owner.depth < 30) {
                finishFall(this.owner, true);
            }
            return;
        }

        speed_scale = 0;

        // Saves the position from before this frame's move. spawnSkidMarks draws from here, and a
        // value of -1 in either field means there is no start point, so no line is drawn.
        this.owner.lastSnapX = this.owner.posX;
        this.owner.hoverIndex = this.owner.posY;

        // A nonzero idleCounter is a quarter turn planned by prepareTurnLeft/Right (-1 or 1). It
        // stops once the direction reaches maxRoundTime.
        if (this.idleCounter != 0) {
            if ((this.owner.flags & 0x00400000) == 0x00400000 && this.lastDir == this.maxRoundTime) {
                this.idleCounter = 0;
                return;
            }
            if (this.owner.direction == this.maxRoundTime) {
                this.idleCounter = 0;
                return;
            }
            this.handleDrag(this.idleCounter);
        }

        this.owner.updateSpeedLevel();
        this.bestTime = this.getMaxThrottle()*this.bestCombo;
        // Reverse gear flips the turn and quadruples it.
        if (this.stateBytes[11] == -1) {
            this.bestTime = this.bestTime*-4;
        }

        int neff = (this.bestTime *GameCanvas.frameTime)/GameEngine.speedScale;

        if (this.turnLockTime>0){
            this.turnLockTime =this.turnLockTime-GameCanvas.frameTime;
            neff = 0;
        }
        delta_y = (this.owner.speed *GameCanvas.cos(((neff/2)+(1<<(8-1))>>8))+(1<<(8-1)))
                >>8;


        int dead_zone = this.tileMap[this.action][2]/2;
        if (this.leader != this.owner || this.action != 13 || !this.isSpecialC()) {
            // Above the dead zone, speed is recomputed but never drops below dead_zone + 1, and
            // the gear falls when speed reaches its floor. At or below it, turning is halved. The
            // leader in action 13 with specialC skips both.
            if (this.owner.speed > dead_zone) {
                if (delta_y > (dead_zone + 1)) {
                    this.owner.speed = delta_y;
                } else {
                    this.owner.speed = dead_zone + 1;
                }
                if (this.stateBytes[11] >= 0 && this.owner.speed <=
                        this.tileMap[this.action][this.stateBytes[11]]) {
                    this.owner.speed = this.tileMap[this.action][this.stateBytes[11]];
                    this.stateBytes[11]--;
                }
            } else {
                this.bestTime = this.bestTime / 2;
                neff = (this.bestTime*GameCanvas.frameTime)/GameEngine.speedScale;
            }
        }

        if (this.steerMode != 1) {
            this.owner.angle += neff;
            this.owner.angle = this.owner.angle & ((256<<8)-1);
        }

        // The direction stays frozen only while attacking with a turn lock active.
        if (!this.isAttacking() || this.turnLockTime < 1) {
            this.owner.direction = (byte)((this.quantizeAngle((this.owner.angle +
                    (1<<(8-1)))>>8))&15);
        }

        this.bestTime = 0;
        tile_x       = this.owner.speed;
        speed_scale      = this.owner.direction;
        // When airborne at zero speed, idleTicks2 keeps the unit coasting and shrinks by 20 each
        // frame.
        if (tile_x == 0 && this.isAirborne() && this.sharedIdleTicks > 0) {
            tile_x = this.sharedIdleTicks;
            this.sharedIdleTicks -= 20;
        }
        setWheelScales(-1, -1, -1);

        // With bestCombo 0 the heading snaps to the nearest of the 16 directions, kept in 8.8.
        if (bestCombo == 0 && !owner.isDying) {
            owner.angle = snapAngle(quantizeAngle(owner.angle + (1 << 8 - 1) >> 8)) << 8;
        }

        // Turn between the heading and the direction of travel, wrapped to the short way round
        neff = this.owner.angle - this.travelAngle;
        if (Math.abs(neff) >= (128<<8)) {
            neff = (Math.abs(neff)-(256<<8))*(
                    (neff > 0 ? 1 : (neff == 0 ? 0 : -1)));
        }
        if (this.stateBytes[11]==-1) {
            neff = -neff;
        }
        if (this.turnDelta != 0 && (
                (neff > 0 ? 1 : (neff == 0 ? 0 : -1)) != (this.turnDelta > 0 ? 1 : (this.turnDelta == 0 ? 0 : -1)
                ))) {
        }

        speed_scale = this.action*3;
        this.turnDelta = neff;
        delta_y = ((tile_x * this.angleTable[speed_scale+0]) + (1<<(8-1)))>>8;
        // Zero sideways grip makes the travel angle jump to the heading, which also avoids
        // dividing by zero.
        if (delta_y == 0) {
            delta_x = 0;
            neff = 0;
            this.travelAngle = this.owner.angle;
        } else {
            delta_x = (GameCanvas.frameTime*(neff<<8))/delta_y;
        }
        this.turnRate = delta_x;
        this.travelAngle += delta_x;
        this.travelAngle = this.travelAngle&((256<<8)-1);

        int angle = this.owner.angle;
        this.owner.velocityX = tile_x*GameCanvas.cos((angle+(1<<(8-1)))>>8)/GameEngine.speedScale;
        this.owner.velocityY = tile_x*GameCanvas.cos(GameCanvas.quarterTurn-((angle+(1<<(8-1)))>>8))/GameEngine.speedScale;
        int travel = this.travelAngle;
        // angleTable[action * 3 + 1] is a divisor here and must be nonzero.
        int drift_x = GameCanvas.cos((travel+(1<<(8-1)))>>8)*((tile_x*Math.abs(neff)/2+(1<<(8-1)))>>8)
                /this.angleTable[speed_scale+1]+(1<<(8-1))>>8;
        int drift_y = GameCanvas.cos(GameCanvas.quarterTurn-((travel+(1<<(8-1)))>>8))*((tile_x*Math.abs(neff)/2+(1<<(8-1)))>>8)
                /this.angleTable[speed_scale+1]+(1<<(8-1))>>8;
        this.driftX = drift_x;
        this.driftY = drift_y;
        this.owner.velocityX = drift_x + this.owner.velocityX;
        this.owner.velocityY = drift_y + this.owner.velocityY;

        this.tickPlayerCooldown();
        this.clearModel(this);
        this.updateTerrain();
        this.updatePath();
        this.refreshState();

        this.updatePlayerMovement();
        this.spawnSkidMarks();
        this.tickControlTimer();

        Unit.BASE_VELOCITY_X24 = this.owner.angle;
        Unit.oldting = this.owner.angle;
    }


    public void spawnSkidMarks() {
        // Leaves skid lines behind the wheels while the unit slides or turns hard.
        if (!this.isAirborne() && this.action != 11 && this.action != 13) {
            int scale_value = this.owner.sprite.sequenceIndex&0xf;
            int roll_ang = this.owner.angle+((this.bestCombo > 0 ? 1 : (this.bestCombo == 0 ? 0 : -1))*(32<<8));
            // Unit.oldting still holds the previous frame's heading here, because it is refreshed
            // only after this method's lines are laid and again at the end of updateMovement4.
            // That lets each skid line join last frame's wheel spot to this frame's.
            int roll_ang2 = Unit.oldting+((this.bestCombo > 0 ? 1 : (this.bestCombo == 0 ? 0 : -1))*(32<<8));
            int slide_factor = (((this.owner.velocityY+(1<<(8-1)))>>8)*GameCanvas.cos(((roll_ang+(1<<(8-1)))>>8))-((this.owner.velocityX+(1<<(8-1)))>>8)*GameCanvas.cos(GameCanvas.quarterTurn-((roll_ang+(1<<(8-1)))>>8)) + (1<<(8-1))>>8)*GameEngine.speedScale;
            int scale_value2 = 10;
            if (slide_factor != 0) {
                int speed_ratio = Math.abs(this.owner.speed)/Math.abs(slide_factor);
            }
            // A skid starts on a hard turn (over 40 << 8), a driftScore of 400 or more, a ghost
            // timer of 1..1000 with effects on, or actionCount2 2.
            if (this.owner.lastSnapX != -1 && this.owner.hoverIndex != -1
                    && (Math.abs(this.turnDelta) > (40<<8) || this.driftScore >= 400
                    || (!GameEngine.effectsOff&&this.ghostTime > 0&&this.ghostTime <= 1000) || this.actionCount2 == 2)) {
                // active makes event 34 and the stage 373 bonus fire once per skid, not every
                // frame.
                if (!this.active) {
                    if (this.actionCount2 != 2&&this.leader != null) {
                        if (this.leader.speed>80) {
                            GameEngine.playSound(1, 34, false);
                            if (GameEngine.stageId == 373) {
                                GameEngine.bonusScore += 4;
                            }
                        }
                    }
                    this.active = true;
                }
                int acs, acs2, acs3, acs4;
                acs = GameCanvas.cos(((roll_ang2+(1<<(8-1)))>>8));
                acs2 = GameCanvas.cos(GameCanvas.quarterTurn-((roll_ang2+(1<<(8-1)))>>8));
                acs3 = GameCanvas.cos(((roll_ang+(1<<(8-1)))>>8));
                acs4 = GameCanvas.cos(GameCanvas.quarterTurn-((roll_ang+(1<<(8-1)))>>8));
                // Wheel offsets rotated by the previous (1) and current (2) heading, on both sides
                int a1, b1, a2, b2, a3, b3, a4, b4;
                // halfLength runs along the heading and owner.delay across it, both divided by 3.
                // Pairs 3/4 give one side's line, pairs 1/2 the other's.
                a1 = (halfLength*acs-this.owner.delay*acs2)/3+(1<<(8-1));
                b1 = (halfLength*acs2+this.owner.delay*acs)/3+(1<<(8-1));
                a1 = a1>>8; b1 = b1>>8;
                a2 = (halfLength*acs3-this.owner.delay*acs4)/3+(1<<(8-1));
                b2 = (halfLength*acs4+this.owner.delay*acs3)/3+(1<<(8-1));
                a2 = a2>>8; b2 = b2>>8;
                a3 = (halfLength*acs+this.owner.delay*acs2)/3+(1<<(8-1));
                b3 = (-this.owner.delay*acs+halfLength*acs2)/3+(1<<(8-1));
                a3 = a3>>8; b3 = b3>>8;
                a4 = (halfLength*acs3+this.owner.delay*acs4)/3+(1<<(8-1));
                b4 = (-this.owner.delay*acs3+halfLength*acs4)/3+(1<<(8-1));
                a4 = a4>>8; b4 = b4>>8;
                int snapX = this.owner.lastSnapX;
                int snapY = this.owner.hoverIndex;
                int posX = this.owner.posX;
                int posY = this.owner.posY;
                int hac = this.cooldownLeft;
                if (!GameEngine.effectsOff&&this.ghostTime > 0) {
                    hac = 14423552+4;
                    this.ghostTime -= GameCanvas.frameTime;
                }
                if (this.driftScore >= 400||this.hasTarget) {
                    GameEngine.markX = ((snapX-a3+(1<<(8-1)))>>8)-(SpriteAnimator.cellState[0][13]);
                    GameEngine.markY = ((snapY-b3+(1<<(8-1)))>>8)-(SpriteAnimator.getCellY(0));
                }
                int allowed = 3;
                int tx1, ty1, tx3, ty3;
                tx1 = snapX-a3;
                ty1 = snapY-b3;
                tx3 = posX-a4;
                ty3 = posY-b4;
                // A line is drawn only when both ends are on tiles no higher than the unit's
                // depth.
                if ((GameEngine.tileHeight(GameEngine.tileAt(0, (tx1+(1<<(8-1)))>>8, (ty1+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth
                        && (GameEngine.tileHeight(GameEngine.tileAt(0, (tx3+(1<<(8-1)))>>8, (ty3+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth) {
                    GameEngine.addSkidLine(tx1, ty1, tx3, ty3, allowed, hac);
                }
                tx1 = snapX-a1;
                ty1 = snapY-b1;
                tx3 = posX-a2;
                ty3 = posY-b2;
                if ((GameEngine.tileHeight(GameEngine.tileAt(0, (tx1+(1<<(8-1)))>>8, (ty1+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth
                        && (GameEngine.tileHeight(GameEngine.tileAt(0, (tx3+(1<<(8-1)))>>8, (ty3+(1<<(8-1)))>>8))&~0xe0) <= this.owner.depth) {
                    GameEngine.addSkidLine(tx1, ty1, tx3, ty3, allowed, hac);
                }
            } else {
                this.active = false;
            }
            // Above 1000 the ghost timer counts down here. At or below 1000 it counts down only at
            // 691, which that range always reaches unless effects are off.
            if (this.ghostTime > 0&&this.ghostTime > 1000) {
                this.ghostTime -= GameCanvas.frameTime;
            }
            this.lastPosX = this.owner.posX;
            this.lastPosY = this.owner.posY;
            Unit.BASE_VELOCITY_X24 = this.owner.angle;
            Unit.oldting = this.owner.angle;
            return;
        }
    }



    public static void controlMode(int duration, int mode, int mask) {
        // Mode 1 locks every control, 2 locks all but the given bits and bits 4/8, 3 locks the given bits
        switch (mode) {
            case 1: {
                controlMask = 0xff;
                break;
            }
            case 2: {
                // Bits 1, 2, 4 and 8 lock brake, throttle, accelerate and decelerate. Modes other
                // than 1-3 keep the mask but still reset the timer.
                controlMask = ((~(mask|0x04|0x08)) & 0xff);
                break;
            }
            case 3: {
                controlMask = mask;
                break;
            }
        }
        controlTimer = ((duration));
    }


    public static void tickControlTimer() {
        if (controlTimer > 0) {
            controlTimer -= GameCanvas.frameTime;
            // Expiry clears every lock at once. With a duration of 0 the timer never runs, so the
            // lock stays until the next call.
            if (controlTimer <= 0) {
                controlMask = 0;
            }
        }

    }


    public void prepareTurnLeft() {
        int desired = quantizeAngle((this.owner.angle +
                (1<<(8-1)))>>8);
        int preceding = (desired/4)*4;
        int following = preceding+4;

        // From a diagonal (2, 6, 10 or 14) the target is the next cardinal two steps on, and
        // baseDir keeps its old value.
        if (desired == 2 || desired == 6 || desired == 10 || desired == 14) {
            this.maxRoundTime = (desired+2)&15;
            this.idleCounter = -1;
            return;
        }

        // Otherwise it rounds to the nearest cardinal, with ties going to the lower one, and aims
        // a quarter turn past it. Direction 5 rounds to 4 and aims at 8; 7 rounds to 8 and aims at
        // 12.
        int planned = (desired - preceding > following - desired)?
                following : preceding;
        this.baseDir = planned&15;
        this.maxRoundTime = (planned+4)&15;
        this.idleCounter = -1;
    }


    public void prepareTurnRight() {
        int desired = quantizeAngle((this.owner.angle +
                (1<<(8-1)))>>8);
        int preceding = (desired/4)*4;
        int following = preceding+4;

        // The mirror of prepareTurnLeft: 2 steps back from a diagonal, otherwise 4 back from the
        // nearest cardinal.
        if (desired == 2 || desired == 6 || desired == 10 || desired == 14) {
            this.maxRoundTime = (desired-2)&15;
            this.idleCounter = 1;
            return;
        }

        int planned = (desired - preceding > following - desired)?
                following : preceding;
        this.baseDir = planned&15;
        this.maxRoundTime = (planned-4)&15;
        this.idleCounter = 1;
    }


	static boolean placeholderHasHP = false;

	public static int lastDirection = -1;

	boolean canAttack2;

	int[]   pathPoints;

	int bufferZ;

	static int flashIntensity;

	static int flashStyleA;

	static int flashStyleB;

	static int flashStyleC;

	static int flashStyleD;

	static int actionPattern;

	static int sharedFlashTimer;

	public static int frontWidth;

	public static int frontHeight;

	public static int backWidth;

	public static int backHeight;

	public static int terrainType;

	int boxX;

	int boxY;

	int boxHeight;

	int shakeDuration;

	int shakePhase;

	int boxX2;

	int boxY2;
// current animation index of the unit

	public static boolean diagonalLock;

	public static int fontSize;

	public static int[][] paletteTable;

	public int iconX;


    public void updateTerrain2() {
        if (boxHeight > 0) // skip while a shake is running
        {
            return;
        }
        if (terrainType == -1)// determine initial value for type
        {
        	// The first call only records the tile, so no body draw fires for the starting tile.
        	terrainType = GameEngine.getTileValue(0,(owner.posX + (1 << (8-1))) >> 8,
                (owner.posY + (1 << (8-1))) >> 8);

            return;
        }
        int t = GameEngine.getTileValue(0, (owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8);
        // Tiles outside cellCounts are treated as type 0.
        if ((t < 0) || (t >= cellCounts.length))
        {
            t = 0;
        }

        // Refreshed on every call, even when the type has not changed.
        cooldownLeft=cellCounts[t];

        if (terrainType == t) // early exit if type unchanged
        {
            return;
        }
        // moveBuffer rows are five entries wide, one row per new type and one column per old type;
        // new type 2 from old type 1 reads index 11. When the index is out of range terrainType is
        // left unchanged, so the same change is seen again on the next call.
        int jjayIdx = (t * 5 + terrainType);
        if (jjayIdx >= moveBuffer.length)
        {
            return;
        }
        byte val = moveBuffer[jjayIdx];
        switch (val)
        {
            case 1:
            	drawBodyA();
            	break;

            case 2:
            	drawBodyB();
                break;

            default:
                break;
        }

        terrainType = t;
    }



    public void startShake(int x, int y, int v) {
        boxX = x;
        boxY = y;
        shakeDuration = v;
        boxHeight=shakeDuration;
        shakePhase=GameCanvas.random(0, 256);// random start phase
    }



	public void stepShake() {
		if (boxHeight <= 0)
        {
            return;
        }
		// Amplitude falls linearly with the time left; with 128 of 256 left the offset is half of
		// sine*box. shakeDuration is positive here because boxHeight starts equal to it.
		boxX2=((GameCanvas.sin(shakePhase)*boxX+(1<<(8-1)))>>8)*boxHeight/shakeDuration;
        int mirroredPhase=-shakePhase&0xff;
        boxY2=((GameCanvas.sin(GameCanvas.quarterTurn-mirroredPhase)*boxY+(1<<(8-1)))>>8)*boxHeight/shakeDuration;
        // The phase moves 81 of 256 steps per call, wrapped to 0-255.
        shakePhase+=81;
        shakePhase=shakePhase&0xff;
        boxHeight-=GameCanvas.frameTime;
	}


	public void drawUnit(int left, int right) {
        int dx=0;
        int dy=0;
        switch (owner.direction) {
           case 0:
           case 8:
               dx = left;
               dy = right;
               break;

           case 1:
           case 7:
           case 9:
           case 15:
        	   // The 16 facings are grouped by angle from the horizontal. For direction 1 with
        	   // left=100, dx=75 and dy=25. Directions 4 and 12 fall to default and swap the two
        	   // sizes.
        	   dx = left * 3 / 4;
               dy = left * 1 / 4;
               break;
           case 2:
           case 6:
           case 10:
           case 14:
               dx = dy = left / 2 ;
               break;
           case 3:
           case 5:
           case 11:
           case 13:
        	   dx = left * 1 / 4;
               dy = left * 3 / 4;
               break;

            default:
                dx = right ;
                dy = left ;
                break;
               }

        // tileMap[action][6] must be non-zero and action below 15. With speed 256 and a divisor of
        // 5: ((275*256+128)>>8)=275, /5=55, <<8=14080, +225=14305.
        startShake(dx,dy,225+((((275*owner.speed+(1<<(8-1)))>>8)/tileMap[action][6])<<8));

        resetPlayerState();
        // Two draws are queued 8 units (8<<8 fixed) beyond each side of the box.
        GameEngine.queueDrawAt(Unit.baseDx[0] + Unit.boxWidth[0]+(8<<8),
        		Unit.baseDy[1] , 68, 0);
        GameEngine.queueDrawAt(Unit.baseDx[0] - (8<<8),
        		Unit.baseDy[1] , 68, 0);
	}

	public void drawBodyA(){
		drawUnit(frontWidth,frontHeight);
		setControlMode(100,	1, 0);
	}

	public void drawBodyB(){
		drawUnit(backWidth,backHeight);
		setControlMode(80,	1, 0);
	}

	/**
	 * Only kinds 2 and 3 are controlled by action; every other kind reports false from these
	 * checks.
	 */
	public boolean isGuarding() {
        return ((owner.kind == 2) || (owner.kind == 3)) ? ((action == 0) || (action == 9) || (action == 10))
                : false;
    }


	public boolean isSpecialA() {
        return ((owner.kind == 2) || (owner.kind == 3)) ? (action == 12)
                : false;
    }


	public boolean isSpecialB() {
		return ((owner.kind == 2) || (owner.kind == 3)) ? (action == 11)
				: false;
	}


	public boolean isSpecialC() {
		return ((owner.kind == 2) || (owner.kind == 3)) ? (action == 13)
				: false;
	}


	public boolean isSpecialD() {
		return ((owner.kind == 2) || (owner.kind == 3)) ? (action == 14)
				: false;
	}


	public boolean isAttacking() {
        return ((owner.kind == 2) || (owner.kind == 3)) ? (action == 2)
                : false;
    }


    public boolean isCharging() {
        return ((owner.kind == 2) || (owner.kind == 3)) ? (action == 6)
                : false;
    }


    public boolean isMoving2() {
        return ((owner.kind == 2) || (owner.kind == 3))? (((action == 0)
                || (action == 1)
                || (action == 3)
                || (action == 4)
                || (action == 5)
                || (action == 7)
                || (action == 8)
                || (action == 9)
                || (action == 10)
        )
        ) : false;
    }


    public void resetMaxHp() {
        // The result is cast to short, so a table value above 327 wraps. A value of 12 gives 1200
        // for both maxHp and ammo.
        owner.ammo = owner.maxHp = (short) (100 * classStatTable[action][8]);
    }


    /**
     * Folds directions 2 and 3 into 1 and 5 into 4, so those directions share one ammoCounts
     * entry.
     */
    public static int normalizeDirection(int dir) {
        if ((dir == 2) || (dir == 3)) {
            dir = 1;
        }
        if (dir == 5) {
            dir = 4;
        }
        return dir;
    }


	public void updateAnimation2(){
    	// Skill animations (81 and up) set for the selected unit are not applied while its skill
    	// is pending.
    	if ((GameEngine.selectedUnit != owner)||!GameEngine.aiFrozen||(animId < 81)){
    		applyEffect(this,animId, owner.direction, animDir);
    	}
    	// eventTimer is static, so it drops once per controller on every call.
    	eventTimer-=GameCanvas.frameTime;
    	if(owner==GameEngine.selectedUnit)
    		updateCursorPosition();
    }


    public void updateCursorPosition() {
    	GameEngine.refreshCursor();
		SpriteAnimator sprite=owner.sprite;
	    int offsetX = ((owner.posX + (1 << (8 - 1))) >> 8)
		- SpriteAnimator.cellState[0][13];
	    int offsetY = ((owner.posY + (1 << (8 - 1))) >> 8)
		- SpriteAnimator.getCellY(0);
	    int x=offsetX;
    	sprite.x=x;
		sprite.y=offsetY;
    }


    public void computeMove2(int[] deltas) {
    	computeMoveInput(deltas, false);
    }


    public void computeMoveInput(int[] deltas, boolean allowHold) {
    	// Only left and right honour allowHold. Up, down and the diagonals always use a fresh
    	// press, and later checks overwrite earlier ones. deltas is never cleared here, so an
    	// entry no key touches keeps the caller's value.
    	if (((!allowHold && (GameEngine.isKeyPressed(3) || GameEngine
                .isKeyPressed(10))) || (allowHold && (GameEngine
                .isKeyHeld(3) || GameEngine
                .isKeyHeld(10))))) {
            if (pathNodes[2] != null) {
                setSquadMode(2);
            }
            deltas[0] = -1;
            owner.direction = 2;

        }
        if (((!allowHold && (GameEngine
                .isKeyPressed(4) || GameEngine
                .isKeyPressed(12))) || (allowHold && (GameEngine
                .isKeyHeld(4) || GameEngine
                .isKeyHeld(12))))) {
            deltas[0] = 1;
            if (pathNodes[0] != null) {
                setSquadMode(0);
            }
            owner.direction = 0;

        }
        if(GameEngine.isKeyPressed(1) || GameEngine.isKeyPressed(8)){
        	deltas[1] = -1;
            owner.direction = 1;
        }
        if(GameEngine.isKeyPressed(2) || GameEngine.isKeyPressed(14)){
            deltas[1] = 1;
            owner.direction = 3;
        }
        if(GameEngine.isKeyPressed(7)){
            deltas[0] = -1;
            deltas[1] = -1;
            owner.direction = 1;
        }
        if(GameEngine.isKeyPressed(9)){
            deltas[0] = 1;
            deltas[1] = -1;
            owner.direction = 1;
        }
        if(GameEngine.isKeyPressed(13)){
            deltas[0] = -1;
            deltas[1] = 1;
            owner.direction = 3;
        }
        if(GameEngine.isKeyPressed(15)){
            deltas[0] = 1;
            deltas[1] = 1;
            owner.direction = 3;
        }

        // diagonal keys toggle the facing while no diagonal was held before
        if(GameEngine.isKeyPressed(7)){
            deltas[0] = -1;
            deltas[1] = -1;
            if(!diagonalLock){
                if (owner.direction == 1) {
                    owner.direction = 2;
                } else {
                	owner.direction = 1;
                }
            }
            }
        if(GameEngine.isKeyPressed(9)){
            deltas[0] = 1;
            deltas[1] = -1;
            if(!diagonalLock){
                if (owner.direction == 1) {
                    owner.direction = 0;
                } else {
                	owner.direction = 1;
                }
            }
            }

        if(GameEngine.isKeyPressed(13)){
            deltas[0] = -1;
            deltas[1] = 1;
            if(!diagonalLock){
                if (owner.direction == 3) {
                	owner.direction = 2;
                } else {
                	owner.direction = 3;
                }
            }
            }
        if(GameEngine.isKeyPressed(15)){
            deltas[0] = 1;
            deltas[1] = 1;
            if(!diagonalLock){
                if (owner.direction == 3) {
                	owner.direction = 0;
                } else {
                	owner.direction = 3;
                }
            }
            }
        if ((deltas[0] != 0) && (deltas[1] != 0)) {
        	diagonalLock=true;
        } else {
        	diagonalLock=false;
        }
    }


    public static void readDirectionInput(int[] deltas) {
        // If both keys of an axis are pressed, right and down win.
        deltas[1] = deltas[0] = 0;
        if (GameEngine.isKeyPressed(3) || GameEngine.isKeyPressed(10)) {
            deltas[0] = -1;
        }
        if (GameEngine.isKeyPressed(4) || GameEngine.isKeyPressed(12)) {
            deltas[0] = 1;
        }
        if(GameEngine.isKeyPressed(1) || GameEngine.isKeyPressed(8)){
        	deltas[1] = -1;
        }
        if(GameEngine.isKeyPressed(2) || GameEngine.isKeyPressed(14)){
        	deltas[1] = 1;
        }
    }

    /**
     * Writes only the axis that matches the facing; the other entry keeps its value.
     */
    public void getDirectionFromState(int[] deltas) {
    	if (owner.direction==2) {
            deltas[0] = -1;
        }
    	if (owner.direction==0) {
            deltas[0] = 1;
        }
    	if(owner.direction==1){
        	deltas[1] = -1;
        }
    	if(owner.direction==3){
        	deltas[1] = 1;
        }
    }

    public static void buildShadowMask(final Image image, final Graphics graphics, final int[] pixels,
            int width, int height) {
        if (false) {
            int swap = width;
            width = height;
            height = swap;
        }

        graphics.setColor(0);
        graphics.fillArc(0, 0, width, height, 0, 360);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; ++i) {
            // Pixels left white outside the filled ellipse become fully transparent, and
            // everything else becomes translucent black.
            if (pixels[i] != 0xffffffff) {
                pixels[i] = 0x88000000;
            } else {
                pixels[i] = 0x00ffffff;
            }

        }
    }


    public static Image createRgbImage(final int[] pixels, final int halfWidth, final int height,
            final boolean hasAlpha) {
        // Callers pass half the width; 13 gives 26.
        int width = halfWidth * 2;
        if (false) {
            return Image.createRGBImage(pixels, height, width, true);
        }
        return Image.createRGBImage(pixels, width, height, true);
    }


	public static void loadIcons() {
        	unloadIcons();
            // Sized for the largest mask (26x18); the smaller masks reuse the same buffer and
            // image.
            final int[] pixels = new int[26 * 18];
            final Image image = false ? Image.createImage(18, 26)
                    : Image.createImage(26, 18);
            final Graphics graphics = image.getGraphics();
            buildShadowMask(image, graphics, pixels, 26, 18);
            icons[0]=createRgbImage(pixels, 13, 18, true);

            final int width1 = 24;
            final int height1 = 17;
            buildShadowMask(image, graphics, pixels, width1, height1);
            icons[1]=createRgbImage(pixels, width1/2, height1, true);

            final int width2 = 22;
            final int height2 = 16;
            buildShadowMask(image, graphics, pixels, width2, height2);
            icons[2]=createRgbImage(pixels, width2/2, height2, true);
        }


	public static void unloadIcons() {
	        icons[0] = null;
	        icons[1] = null;
	        icons[2] = null;
	 	   }


	    public static void drawHealthBar(int x, int y, UnitController unitcontroller) {
	    	// Units flagged 0x800000 or 0x1000 never get a bar.
	    	if(((unitcontroller.owner.flags&0x800000)!=0x800000)&&((unitcontroller.owner.flags&0x1000)!=0x1000)){

	    	boolean targetable = (GameEngine.pendingIndex != -1) && ((unitcontroller.owner.flags & 0x800) == 0x800) && ((unitcontroller.owner.flags&0x800000)!=0x800000)&&((unitcontroller.owner.flags&0x1000)!=0x1000)
	                && ((GameEngine.currentKey == 356) || (GameEngine.currentKey == 355) || (GameEngine.currentKey == 307) || (GameEngine.currentKey == 361));

	        if (GameEngine.selectedUnit.behavior.target == unitcontroller.owner
	                || GameEngine.selectedUnit.behavior.target2 == unitcontroller.owner
	                || ((unitcontroller.target == GameEngine.selectedUnit) && (unitcontroller.stateBytes[3] == 9))
	                || ((unitcontroller.target2 == GameEngine.selectedUnit) && (unitcontroller.stateBytes[3] == 9))
	                || unitcontroller.isActionable(false)
	                || ((unitcontroller.owner.flags & 0x20000000) != 0) || targetable) {

	            KeyCodes health = GameEngine.uiElements[16];
	            int i = 156;
	            // maxHp must be non-zero.
	            int percent = unitcontroller.owner.ammo * 100 / unitcontroller.owner.maxHp;
	            health.paintFrameModule(GameCanvas.graphics,i, x, y, 0, 0, 0);
	            health.getFrameBounds(155  , 0, Unit.clipBounds, 0);
	            int barWidth = Unit.clipBounds[2] - Unit.clipBounds[0];
	            int clipX = barWidth - barWidth * percent / 80 + x + Unit.clipBounds[0];
	            int clipY = y + Unit.clipBounds[1];
	            int barHeight = Unit.clipBounds[3] - Unit.clipBounds[1];
	            GameCanvas.setClip(GameCanvas.graphics, clipX, clipY, barWidth << 1, barHeight);
	            // The frame reflects cooldown first, then whether the unit is highlighted.
	            if(unitcontroller.actionCooldown>0){
	            	health.paintFrameModule(GameCanvas.graphics, 154, x, y, 0, 0, 0);
	            }else{
	            	if(((unitcontroller.owner.flags&0x20000000)==0)&&!targetable
	                    &&((unitcontroller.owner.flags&0x20)==0)){
	            		health.paintFrameModule(GameCanvas.graphics,187, x, y, 0, 0, 0);
	            	}else{
	            		health.paintFrameModule(GameCanvas.graphics, 155, x, y, 0, 0, 0);
	            	}
	            }

	            GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight + 40);
	        }
	        return;
	        }
	    }


	public static void drawSelectionMark(int x, int y, UnitController unitcontroller) {

	}


	public static void drawLabel(int x, int y, UnitController unitcontroller, int action) {
	}


	/**
	 * Picks the facing (0-15) for a move of (dx, dy) given the current direction (0-3).
	 */
	public static int directionFromVector(int dir, int dx, int dy) {
		switch (dir) {
		case 0:
			if (Math.abs(dy) <= Math.abs(dx >> 2)) {
				return 0;
			}
			if (dy > 0) {
				return 14;
			}
			return 2;
		case 1:
			if (Math.abs(dx) <= Math.abs(dy >> 2)) {
				return 4;
			}
			if (dx > 0) {
				return 2;
			}
			return 6;
		case 2:
			if (Math.abs(dy) <= Math.abs(dx >> 2)) {
				return 8;
			}
			if (dy > 0) {
				return 10;
			}
			return 6;
		case 3:
			if (Math.abs(dx) <= Math.abs(dy >> 2)) {
				return 12;
			}
			if (dx > 0) {
				return 14;
			}
			return 10;
		default:
			return -1;
		}
	}


	public void refreshAI(){
		updateAI(false);
	}



	/**
	 * Picks the animation for the unit's current action.
	 * @param actnow
	 */
	public void updateAI(boolean actnow) {
        animId = 89;
        animDir = 1;

        int moveX = 0;
        int moveY = 0;


        if (target2 != null) {
            moveX = target2.posX - owner.posX;
            moveY = target2.posY - owner.posY;
            faceEntity(target2);
        }
        owner.typeIndex = directionFromVector(owner.direction, moveX, moveY);
        // State 3 gives animation 91. From state 9 upward the base 89 is kept.
        if (stateBytes[0] < 0x09) {
            animId += (stateBytes[0] - 1);
        }

        int actionPct = GameEngine.ammoCounts[UnitController
                .normalizeDirection(stateBytes[0])];
        // && binds tighter than ||, so the idleTicks test applies only together with the three
        // stateBytes[0] exclusions.
        if ((owner == GameEngine.selectedUnit) && (GameEngine.aiFrozen
                        || idleTicks < (GameEngine.weaponStat(stateBytes[0], 4) / 2)
                                && (stateBytes[0] != 4)
                                && (stateBytes[0] != 5)
                                && (stateBytes[0] != 3)
                        || (mode2 == 8)
                        || (actionPct <= 0))) {

            if (actnow) {
                animId = 97 + (stateBytes[0] - 1);
            } else {
                animId = 81 + (stateBytes[0] - 1);
            }
        }
	}


	// action slots keep a count in the upper 16 bits and a progress value in the lower 16 bits
	public void updateAttackTimer() {
		if(!GameEngine.aiFrozen)return;
		    if ((GameEngine.ammoCounts[UnitController
                .normalizeDirection(stateBytes[0])]
                & ~0xffff) != 0) {
            GameEngine.ammoCounts[UnitController
                    .normalizeDirection(stateBytes[0])] &= ~0xffff;

            if ((idleTicks > GameEngine.weaponStat(stateBytes[0], 5))) {
                GameEngine.ammoCounts[UnitController
                              .normalizeDirection(stateBytes[0])] = ((GameEngine.ammoCounts[UnitController
                              .normalizeDirection(stateBytes[0])] >> 16) -1) <<16;

            	GameEngine.ammoCounts[UnitController
                        .normalizeDirection(stateBytes[0])] |= GameEngine
                        .weaponStat(stateBytes[0], 7);
                GameEngine.aiFrozen = false;
                idleTicks = 0;
            } else {
                GameEngine.ammoCounts[UnitController
                        .normalizeDirection(stateBytes[0])] |= (GameEngine.weaponStat(stateBytes[0], 7) * idleTicks)
                                / GameEngine.weaponStat(stateBytes[0], 5);
            }
        } else {
            GameEngine.aiFrozen = false;
            idleTicks = 0;
        }
	}


	/**
	 * Sets the move target ahead of the unit: along {@code action} without a target, else toward target2.
	 * @param action
	 */
	public void chooseMoveToward(int action) {
		// Positions are 8.8 fixed point; adding 128 before the shift rounds to the nearest unit,
		// so 640 (2.5) gives 3.
		int x2 = ((owner.posX + (1 << (8 - 1))) >> 8);
		int y2 = ((owner.posY + (1 << (8 - 1))) >> 8);

		int deltaX = 0;
		int deltaY = 0;
		int magnitude = (GameCanvas.screenWidth/3);
		int magnitude2 = (GameCanvas.screenHeight + 10);
		GameEngine.pathBlocked = false;
		if (target2 == null) {
			// action/2 maps facings 0-15 onto eight compass moves.
			switch (action / 2) {
			case (0):// right
				x2 += magnitude;
				deltaX = 1;
				break;
			case (1):// right-up
				x2 += magnitude;
				y2 -= magnitude2;
				deltaX = 1;
				deltaY = -1;
				break;
			case (2):// up
				y2 -= magnitude;
				deltaY = -1;
				break;
			case (3):// left-up
				x2 -= magnitude;
				y2 -= magnitude2;
				deltaX = -1;
				deltaY = -1;
				break;
			case (4):// left
				x2 -= magnitude;
				deltaX = -1;
				break;
			case (5):// left-down
				x2 -= magnitude;
				y2 += magnitude2;
				deltaX = -1;
				deltaY = 1;
				break;
			case (6):// down
				y2 += magnitude2;
				deltaY = 1;
				break;
			case (7):// right-down
				x2 += magnitude;
				y2 += magnitude2;
				deltaX = 1;
				deltaY = 1;
				break;
			default:
				break;
			}

		} else {
			int dist = 0;
			int startYnodeSkip = 0;
			int xdist = target2.posX - owner.posX;
			int ydist = target2.posY - owner.posY;
			int savedDirection = owner.direction;
			dist = distanceTo((target2).posX,(target2).posY);

			// Horizontal offset is about two thirds of the distance to target2, capped at a
			// quarter screen. With width 240 and 60 units apart: 2*60*80/240 = 40. In the vertical
			// form the 40 is added after the division.
			int magnitudex=GameCanvas.screenWidth/4<Math.abs((2*((xdist + (1 << (8 - 1))) >> 8) *magnitude/GameCanvas.screenWidth))
			?GameCanvas.screenWidth/4:Math.abs((2*((xdist + (1 << (8 - 1))) >> 8) *magnitude/GameCanvas.screenWidth));
			int magnitudey=GameCanvas.screenHeight + 8<Math.abs(2*((ydist + (1 << (8 - 1))) >> 8) *magnitude2/GameCanvas.screenHeight + 40)
			?GameCanvas.screenHeight + 8:Math.abs(2*((ydist + (1 << (8 - 1))) >> 8) *magnitude2/GameCanvas.screenHeight + 40);

			// When a tile is closed or the target is too far, the move target is the unit's own
			// rounded tile and pathBlocked stays set.
			if(!GameEngine.isTileOpen(target2)||!GameEngine.isTileOpen(owner)||(mixValues(xdist,ydist)>((GameCanvas.screenHeight + 40)<<8))){
				GameEngine.pathBlocked=true;
				GameEngine.setMoveTarget((owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8, 0, 0);
				return;
			}

			// Three quarters of the screen width in 8.8 fixed point; width 240 gives 46080 (180
			// units).
			int runner=(GameCanvas.screenWidth<<8)-((GameCanvas.screenWidth<<8)>>2);
			if(!GameEngine.hasClearLine(owner,GameCanvas.screenWidth>>3)||(xdist>runner)){
				// The deltas are still set below, so a direction is reported even when the target
				// stays on the unit's own tile.
				magnitudex=0;
				magnitudey=0;
			}
			// Bands for dist: (2,6] gives 1, (6,10] gives 2, (10,14] gives 3, and anything else
			// gives 0. Each band picks the sector that sets the lastDirection facings below.
			if((dist<=6)&&(dist>2)){
				startYnodeSkip=1;
			}else if((dist<=10)&&(dist>6)){
				startYnodeSkip=2;
			}else if((dist<=14)&&(dist>10)){
				startYnodeSkip=3;
			}else{
				startYnodeSkip=0;
			}
			switch(startYnodeSkip){
			case(0):
				if((Math.abs(ydist)<Math.abs(xdist>>2))){
					x2 += magnitudex;
					deltaX = 1;
					lastDirection=0;
					break;
				}
				if((ydist<0)){
					x2 += magnitudex;
					y2 -= magnitudey;
					deltaX = 1;
					deltaY = -1;
					lastDirection=2;
					break;
				}
				x2 += magnitudex;
				y2 += magnitudey;
				deltaX = 1;
				deltaY = 1;
				lastDirection=14;
				break;
			case(1):
				if((Math.abs(xdist)<Math.abs(ydist>>2))){
					y2 -= magnitudey;
					deltaY = -1;
					lastDirection=4;
					break;
				}
				if((xdist>0)){
					x2 += magnitudex;
					y2 -= magnitudey;
					deltaX = 1;
					deltaY = -1;
					lastDirection=2;
					break;
				}
				x2 -= magnitudex;
				y2 -= magnitudey;
				deltaX = -1;
				deltaY = -1;
				lastDirection=6;
				break;
			case(2):
				if((Math.abs(ydist)<Math.abs(xdist>>2))){
					x2 -= magnitudex;
					deltaX = -1;
					lastDirection=8;
					break;
				}
				if((ydist<0)){
					x2 -= magnitudex;
					y2 -= magnitudey;
					deltaX = -1;
					deltaY = -1;
					lastDirection=6;
					break;
				}
				x2 -= magnitudex;
				y2 += magnitudey;
				deltaX = -1;
				deltaY = 1;
				lastDirection=10;
				break;
			case(3):
				if((Math.abs(xdist)<Math.abs(ydist>>2))){
					y2 += magnitudey;
					deltaY = 1;
					lastDirection=12;
					break;
				}
				if((xdist>0)){
					x2 += magnitudex;
					y2 += magnitudey;
					deltaX = 1;
					deltaY = 1;
					lastDirection=14;
					break;
				}
				x2 -= magnitudex;
				y2 += magnitudey;
				deltaX = -1;
				deltaY = 1;
				lastDirection=10;
				break;
			default:
				break;
			}
		}
		GameEngine.setMoveTarget(x2, y2, deltaX, deltaY);
		GameEngine.updatePathFlags();
	}


	public void initPathCache() {
		iconX=-1;
		fontSize=0;
		paletteTable = new int[20][];
	}


	/**
	 * Stores an entry in the paletteTable ring buffer.
	 * @return false if the table has not been created
	 */
	   public boolean addPathNode(int first, int last, int speed, int diagpref)
	   {
		   if (paletteTable == null) {
               return false;
           }
		   // paletteTable and fontSize are static, so every controller writes into the same
		   // 20-entry ring and overwrites the oldest entries.
		   if(fontSize>=paletteTable.length)fontSize=fontSize%(paletteTable.length);
           if (paletteTable[fontSize] == null) {
               paletteTable[fontSize] = new int[7];
           }
           paletteTable[fontSize][0] = first;
           paletteTable[fontSize][1] = last;
           paletteTable[fontSize][2] = GameCanvas.random(256, 256*2);//velx
           paletteTable[fontSize][3] = GameCanvas.random(256*2, 700);//vely
           // Both velocities are drawn positive and then negated.
           paletteTable[fontSize][2] = -paletteTable[fontSize][2];
           paletteTable[fontSize][3] = -paletteTable[fontSize][3];
           paletteTable[fontSize][4] = first-((owner.posX + (1 << (8 - 1))) >> 8);//originx
           paletteTable[fontSize][5] = last-((owner.posY + (1 << (8 - 1))) >> 8);//originy
           paletteTable[fontSize][6] = speed;
           // Mirrors the start around the owner: 2*ownerX - first, so owner 100 and first 130 give
           // 70, and the x velocity turns positive.
           if(diagpref==2){
        		   paletteTable[fontSize][0]-=paletteTable[fontSize][4]*2;
        		   paletteTable[fontSize][2]=-paletteTable[fontSize][2];
        	   }
           fontSize++;
           return true;
       }


    public int                  view;

    
    /** 目标设定判断 */

    
    /** 区块触发标志位 */

    
    /** 粒子数据：[0]x [1]y [2]x速度 [3]y速度 [6]落地y */

    
    
    
    /**
     * 更新粒子
     */
    public void updateParticles()
    {
        if( UnitController.mode2 == 4 || UnitController.mode2 == 5 )
        {
            KeyCodes seq2 = owner.sprite.sequence;
            int flags = seq2.getModuleFlags( owner.sprite.sequenceIndex, owner.sprite.frameIndex );
            KeyCodes seq3 = seq2;
            GameEngine.markerCount = seq3.countMarkers( flags, -1 );
            int[] markers = ( GameEngine.markerCount <= 0 ) ? null : seq3.getMarkerCoords( flags, GameEngine.markerBuffer, 0, -1 );
            if( GameEngine.markerCount < 2 )
            {
                // 没有足够的标记点
                iconX = -1;
            }
            else
            {
                // 当前动画帧变化时重新计算
                if( flags != iconX )
                {
                    // Caches the module flags, so the path node is added only once per animation
                    // frame. Setting -1 above forces a re-add when markers come back.
                    iconX = flags;
                    
                    // 加上单位坐标
                    for( int i = 0; i < GameEngine.markerCount; ++i )
                    {
                        // Positions are fixed point with 256 per pixel, and adding 128 rounds to
                        // the nearest pixel: posX 640 gives 768 >> 8 = 3. This converts the shared
                        // marker buffer to world pixels in place.
                        markers[i * 2] += owner.posX + 128 >> 8;
                        markers[i * 2 + 1] += owner.posY + 128 >> 8;
                    }
                    
                    // 根据标记点设置跟随结点队列
                    addPathNode( markers[2], markers[3], markers[1], owner.direction );
                }
            }
        }
        
        for( int i = 0; i < paletteTable.length; ++i )
        {
            if( paletteTable[i] == null )
                continue;
            // 移动粒子
            paletteTable[i][0] += paletteTable[i][2] + 128 >> 8;
            // Moves the particle with the old velocity; gravity takes effect on the next update.
            paletteTable[i][1] += paletteTable[i][3] + 128 >> 8;
            

            // 重力
            paletteTable[i][3] += 256;
            
            // 反弹
            if( paletteTable[i][1] >= paletteTable[i][6] )
            {
                paletteTable[i][1] = paletteTable[i][6];
                // Reverses the fall and keeps a third of the speed, truncated toward zero: 3000
                // becomes -1000. The particle is dropped once the bounce speed is 512 or less.
                paletteTable[i][3] = -paletteTable[i][3] / 3;
                if( Math.abs( paletteTable[i][3] ) <= 512 )
                {
                    removeParticle( i );
                }
            }
        }
    }

    
    /**
     * 绘制粒子
     */
    public void drawParticles()
    {
        GameCanvas.graphics.setColor( 0xFEB121 );
        for( int i = 0; i < paletteTable.length; ++i )
        {
            if( paletteTable[i] == null )
                continue;
            int x = paletteTable[i][0] - 1 - SpriteAnimator.cellState[0][13];
            int y = paletteTable[i][1] - 1 - SpriteAnimator.getCellY( 0 );
            // Alternates a 2x1 and a 1x2 dot on each tick.
            if( ( GameCanvas.frameCount & 1 ) == 0 )
            {
                GameCanvas.fillRect( GameCanvas.graphics, x, y, 2, 1 );
            }
            else
            {
                GameCanvas.fillRect( GameCanvas.graphics, x, y, 1, 2 );
            }
        }
    }

    
    /**
     * Remove a particle
     * 移除一个粒子
     * 
     * @param  index  index of the particle
     *                粒子索引
     */
    public void removeParticle(int index)
    {
        if( UnitController.paletteTable == null )
            return;
        
        if( UnitController.paletteTable[index] == null )
            return;
        
        // A null slot is skipped by both loops, so clearing it during updateParticles is harmless.
        UnitController.paletteTable[index] = null;
    }


    /**
     * 获取碰撞点坐标
     */
    public void getCorners( int[] coords )
    {
    	computeCorners( coords, false );
    }


    /**
     * 计算碰撞点坐标
     */
    public void computeCorners( int[] coords, boolean isSlide )
    {
        // Uses the fixed marker sequence 42 with the owner's frame. coords needs at least 8
        // entries. If the frame has no markers, coords is left unchanged.
        KeyCodes seq = GameEngine.stageTable[42];
        int index = owner.frameIndex;
        int seqIndex = 42;
        

        KeyCodes d = seq;
        GameEngine.markerCount = d.countMarkers( index, -1 );
        int[] p = ( GameEngine.markerCount <= 0 ) ? null : d.getMarkerCoords( index, GameEngine.markerBuffer, 0, -1 );
    	
    	if( p == null ) {
            return;
    	}
    	
    	// 碰撞点1
    	coords[0] = ( owner.posX + 128 >> 8 ) + p[0]; coords[1] = ( owner.posY + 128 >> 8 ) + p[1];
    	// 碰撞点2
    	coords[2] = ( owner.posX + 128 >> 8 ) + p[2]; coords[3] = ( owner.posY + 128 >> 8 ) + p[3];
    	// 碰撞点3
    	coords[4] = ( owner.posX + 128 >> 8 ) + p[4]; coords[5] = ( owner.posY + 128 >> 8 ) + p[5];
    	// 碰撞点4
    	coords[6] = ( owner.posX + 128 >> 8 ) + p[6]; coords[7] = ( owner.posY + 128 >> 8 ) + p[7];
    }

    

    
    public void handleState( Unit lm )
    {
        // Only behavior 1 has handling here; other values are ignored.
        switch( lm.behavior.behavior )
        {
        case 1:
            bounceOffWalls( lm );
            break;
        default:
            break;
        }
    }

    
    public void bounceOffWalls( Unit lm )
    {
        computeCorners( owner.attrA, true );
        // n is the side opposite the owner's direction, and corner is that side's first x,y pair.
        // For n = 1, corner = 2 and corner - 1 = 1.
        int n = owner.direction + 2 & 3;
        int currentX = lm.posX + 128 >> 8;
        int currentY = lm.posY + 128 >> 8;
        int corner = ( owner.direction + 2 & 3 ) * 2;
        if( n == 0 || n == 2 )
        {
            if( n == 0 )
            {
                if( currentX > owner.attrA[corner + 0] )
                {
                    lm.behavior.behavior = 2;
                    // The distance between the two corners along the crossed axis is stored as a
                    // short; checkBoundary later reads it, doubled, as its release distance.
                    owner.delay2 = (short)( owner.attrA[corner + 0] - owner.attrA[corner + 4] );
                }
            }
            else
            {
                if( currentX < owner.attrA[corner + 0] )
                {
                    lm.behavior.behavior = 2;
                    owner.delay2 = (short)( owner.attrA[corner - 2] - owner.attrA[corner + 0] );
                }
            }
            if( lm.behavior.behavior == 2 )
            {
                lm.angle = snapAngle( lm.direction ) << 8;
            }
        }
        else
        {
            if( n == 1 )
            {
                if( currentY < owner.attrA[corner + 1] )
                {
                    lm.behavior.behavior = 2;
                    owner.delay2 = (short)( owner.attrA[corner - 1] - owner.attrA[corner + 1] );
                }
            }
            else
            {
                if( currentY > owner.attrA[corner + 1] )
                {
                    lm.behavior.behavior = 2;
                    owner.delay2 = (short)( owner.attrA[corner + 1] - owner.attrA[corner - 1] );
                }
            }
        }

        if( lm.behavior.behavior == 2 )
        {
            int angle = owner.angle;
            int delta = GameCanvas.sin( GameCanvas.quarterTurn - angle ) * owner.delay2 + 128 >> 8;
            lm.behavior.beginSlide();
            lm.behavior.frozen = true;
            GameEngine.setWaitTicks( 250 );
        }
        getCorners( owner.attrA );
    }


    public boolean tryAttach( Unit lm )
    {
        // Only the leader can attach, and it cannot while actionCount2 is 2 or while it is frozen.
        if( lm != UnitController.leader )
            return false;
        if( UnitController.actionCount2 == 2 )
            return false;
        
        if( lm.behavior.frozen )
            return false;
        if( lm.behavior.behavior == 1 )
            return true;
        
        // The low 4 bits give one of 16 facings, and owner.direction * 4 maps the 4 sides onto the
        // same scale. A difference of 6..10 means roughly facing the owner, for example 12 against
        // side 1 (4).
        int angleFrame = lm.sprite.sequenceIndex & 0xF;
        int diff = Math.abs( angleFrame - owner.direction * 4 );
        if( diff >= 6 && diff <= 10 )
        {
            lm.direction = (byte)( owner.direction * 4 + 8 & 0xF );
            int currentX = lm.posX + 128 >> 8;
            int currentY = lm.posY + 128 >> 8;
            int targetX = currentX + ( ( ( lm.behavior.delay / 2 + 128 >> 8 ) * GameCanvas.sin( lm.angle + 128 >> 8 ) + 128 ) >> 8 );
            int targetY = currentY + ( ( ( lm.behavior.delay / 2 + 128 >> 8 ) * GameCanvas.sin( GameCanvas.quarterTurn - ( lm.angle + 128 >> 8 ) ) + 128 ) >> 8 );
            // (i + k) & 7 wraps around the four corners. With direction 3, i = 6 and the segment
            // runs through pairs 6,7 and 0,1.
            int i = owner.direction * 2;
            computeCorners( owner.attrA, true );
            if( GameCanvas.lineIntersect( currentX, currentY, targetX, targetY, 
                    owner.attrA[(i + 0) & 0x7], owner.attrA[(i + 1) & 0x7], owner.attrA[(i + 2) & 0x7], owner.attrA[(i + 3) & 0x7] ) == 1 )
            {
                if( owner.direction == 0 || owner.direction == 2 )
                {
                    if( owner.direction == 0 )
                        --lm.direction;
                    else
                        ++lm.direction;
                    lm.direction &= 0xF;
                    
                    // Within 30 pixels of an edge, the unit is pushed until it is 33 away. With a
                    // gap of 10 that is (33 - 10) << 8 = 5888 fixed-point units.
                    if( targetY - owner.attrA[(i + 1) & 0x7] < 30 )
                    {
                        lm.posY += 33 - ( targetY - owner.attrA[(i + 1) & 0x7] ) << 8;
                    }
                    else if( owner.attrA[(i + 3) & 0x7] - currentY < 30 )
                    {
                        lm.posY -= 33 - ( owner.attrA[(i + 3) & 0x7] - currentY ) << 8;
                    }
                }
                lm.angle = snapAngle( lm.direction ) << 8;
                
                lm.updateAnimation();
                
                lm.behavior.behavior = 1;
                lm.behavior.interactTarget = owner;
                lm.behavior.gridHeight = lm.angle;
                lm.behavior.beginWalk();
                return true;
            }
            getCorners( owner.attrA );
            return false;
        }
        return false;
    }


    public void onIdle( Unit lm )
    {
    }


    /**
     * 检测是否进入区块
     */
    public boolean checkZoneHit( Unit lm )
    {
        if( lm == null )
            return false;
        
        if( GameEngine.areaTable == null )
            return false;
        
        if( iconHeight < 0 || ( GameEngine.areaTable == null || GameEngine.areaTable[iconWidth] == null ) )
            return false;
        
        // 5个short类型数据一组；前四个分别表示区域的坐标、宽、高
        int base = iconHeight * 5;
        short xx = GameEngine.areaTable[iconWidth][base + 0], yy = GameEngine.areaTable[iconWidth][base + 1], ww = GameEngine.areaTable[iconWidth][base + 2], 
              hh = GameEngine.areaTable[iconWidth][base + 3];
        
        int x = lm.posX + 128 >> 8;
        int y = lm.posY + 128 >> 8;
        
        // Right and bottom edges are exclusive.
        if( x < xx || y < yy || x >= xx + ww || y >= yy + hh )
        {
            lm.behavior.interactTarget = null;
            return false;
        }
        
        if( GameEngine.currentMenu != -1 && GameEngine.currentAngle == 360 )
        {
            if( lm.behavior.interactTarget == GameEngine.pendingTarget )
            {
                GameEngine.clearSelection();
            }
        }
        
        if( GameEngine.currentMenu == -1 )
        {
            // One bit per cellHeight per level makes the trigger fire once. Java masks int shifts
            // to 5 bits, so cellHeight 32 would share bit 0.
            if( ( GameEngine.clearedFlags[GameEngine.currentLevel] >> cellHeight & 0x1 ) == 1 ) // 禁止反复触发
            {
                lm.behavior.interactTarget = null;
                return false;
            }
            
            // 记录触发并显示对话框
            GameEngine.setTimer( 8000 ); GameEngine.setDelay( 8000, 0 );
            GameEngine.clearedFlags[GameEngine.currentLevel] |= ( 0x1 << cellHeight );
            ++GameEngine.stageCount;
            GameEngine.showDialog( 3, -1, false );
        }
        
        lm.behavior.interactTarget = null;
        return true;	
    }

    
    /**
     * 根据边界处理单位所处坐标
     */
    public void checkBoundary()
    {
    	// Releases (behavior = 0) once the owner has moved more than twice delay2 beyond the bound
    	// on the side set by boundDirection.
    	int D = owner.delay2 * 2;
        if( boundDirection == 0 || boundDirection == 2 )
        {
            if( boundDirection == 0 )
            {
                if( ( owner.posX + 128 >> 8 ) - boundX > D ) behavior = 0;
            }
            else
            {
        		if( boundX - ( owner.posX + 128 >> 8 ) > D ) behavior = 0;
            }
        }
        else
        {
            if( boundDirection == 1 )
            {
                if( boundY - ( owner.posY + 128 >> 8 ) > D ) behavior = 0;
            }
            else
            {
        		if( ( owner.posY + 128 >> 8 ) - boundY > D ) behavior = 0;
            }
        }
    }

    public int iconWidth;

    public int iconHeight;

    public static int boundX, boundY, boundDirection;


    /**
     * Compares unrounded posX and posY, so the x1..y2 arguments must use the same fixed-point
     * units. Touching edges count as overlapping.
     */
    public static final boolean overlaps( Unit lm, int x1, int y1, int x2, int y2 )
    {
        int bx1 = lm.posX - lm.hitLeft;
        int by1 = lm.posY - lm.cooldown2;
        int bx2 = bx1 + lm.delay2;
        int by2 = by1 + lm.animFrame;
        
        if( bx2 < x1 )
            return false;
        
        if( bx1 > x2 )
            return false;
        
        if( by2 < y1 )
            return false;
        
        if( by1 > y2 )
            return false;
        
        return true;
    }

    // Animations: the sequence a unit's sprite plays, and the animation id the code tests

    /**
     * Plays animation anim of c's unit facing dir (0 right, 1 up, 2 left, 3 down): its sprite
     * plays sequence anim, repeats times or forever for -1, mirrored when it faces left. Playing
     * the sequence that is already running does not restart it; a sprite without its sprite set
     * plays nothing.
     */
    static void applyEffect(UnitController c, int anim, byte dir, int repeats) {
        if (c.owner.sprite != null && c.owner.sprite.sequence != null && anim >= 0) {
            c.owner.sprite.playSequence(anim, repeats);
            c.owner.sprite.setTransform((dir & 3) == 2 ? 2 : 0);
        }
    }

    /**
     * applyEffect on the controller of unit u.
     */
    static void applyEffectTo(Unit u, int anim, byte dir, int repeats) {
        applyEffect(u.behavior, anim, dir, repeats);
    }

    /**
     * The animation c's unit plays, as applyEffect started it.
     */
    static int getPower(UnitController c) {
        return Unit.getAnimationId(c.owner);
    }

    /**
     * Plays animation anim once, facing the owner's direction.
     */
    void startAnimation(int anim) {
        applyEffect(this, anim, (byte) (owner.direction & 3), 1);
    }

    /**
     * Plays the animation the state chose in animId and animDir.
     */
    void renderUnit() {
        applyEffect(this, animId, owner.direction, animDir);
    }

    /**
     * Keeps the unit animating on a tick where its behaviour does not run.
     */
    void renderPlayer() {
        owner.updateAnimation();
    }

    /**
     * Shows the owner's heading: its sprite loops the sequence of its 16-way direction.
     */
    void tickPlayerCooldown() {
        if (owner.sprite != null && owner.sprite.sequence != null) {
            owner.sprite.playSequence(owner.direction & 0xF, -1);
        }
    }

    /**
     * The facing a 16-way sprite sequence shows.
     */
    static int directionFromFrame(int sequence) {
        return sequence & 0xF;
    }

    /**
     * The angle of a 16-way facing in the heading's units (a full turn is 256), as heading and
     * turn() count it: it falls by 16 per step.
     */
    static int angleFromDirection(int facing) {
        return 256 - facing * 16 & 0xFF;
    }

    /**
     * Sets the unit's sprite to the sprite set and places it at x, y.
     */
    void placeSprite(KeyCodes sprite, int x, int y) {
        owner.sprite.setSequence(sprite);
        owner.sprite.x = x;
        owner.sprite.y = y;
    }

    /**
     * The resting pose: the idle animation, unflipped.
     */
    void resetPose() {
        owner.sprite.setTransform(0);
        applyEffect(this, 0, (byte) (owner.direction & 3), -1);
    }

    /**
     * Turns toward the target, then plays the idle animation.
     */
    void emote() {
        faceEntity(target);
        applyEffect(this, 0, owner.direction, -1);
    }

    // Speed and velocity

    /**
     * Recomputes the velocity after the owner's speed or direction changed.
     */
    void updateVelocityFromTile() {
        // updateVelocity along the facing, without its turn to its own aim point for a unit
        // running a script: that point (aimX, aimY, at script step attributes[10]) is in fields
        // nothing else sets, so it would be 0, 0 (the map's corner)
        int d = (owner.flags & 3) == 3 && (owner != GameEngine.player || !GameEngine.playerFreeMove)
                || owner.direction >= 4 ? owner.direction : owner.direction * 4;
        owner.velocityX = GameEngine.directionVectors[d * 2] * (owner.speed / GameEngine.speedScale);
        owner.velocityY = GameEngine.directionVectors[d * 2 + 1] * (owner.speed / GameEngine.speedScale);
    }

    /**
     * Sets speed with a short, as the scripts hold it.
     */
    void setMoveSpeed(short speed) {
        setSpeed(speed);
    }

    /**
     * Stops the unit; with idle it also plays the idle animation.
     */
    void halt(boolean idle) {
        setSpeed(0);
        unit.pushX = 0;
        unit.pushY = 0;
        if (idle) {
            applyEffect(this, 0, (byte) (unit.direction & 3), -1);
        }
    }

    void stopMoving() {
        owner.stopMoving();
    }

    /**
     * Starts the owner toward x, y (8.8) at the given speed.
     */
    void startMove(int x, int y, int speed) {
        moveToTile(x, y);
        owner.speed = speed;
        updateVelocity();
    }

    /**
     * Clears what is left of a move after the speed was set to 0.
     */
    void resetMotion() {
        owner.velocityX = 0;
        owner.velocityY = 0;
        updateVelocity();
    }

    /**
     * Drops the unit's script and waypoints; it keeps the point it heads for.
     */
    void cancelRoute() {
        owner.targetIndex = -1;
        waypointIndex = -1;
        waypointCount = 0;
    }

    /**
     * Picks the movement up again after a stop, toward the target.
     */
    void resumeMovement() {
        if (target != null) {
            moveToTile(target.posX, target.posY);
        }
    }

    /**
     * Keeps a unit that walks its route moving: a vehicle's velocity follows its 16-way heading,
     * a foot unit's heading is turned to the route point. The vehicle the player drives (leader)
     * and the player's unit have no route: their keys and their own code steer them.
     */
    void refreshState() {
        if (owner.speed == 0 || owner == leader || owner == GameEngine.player) {
            return;
        }
        if (owner.kind == 2 || owner.kind == 3) {
            updateVelocity();
        } else {
            updateHeading();
        }
    }

    /**
     * refreshState for the given unit's controller.
     */
    void refreshState(Unit u) {
        u.behavior.refreshState();
    }

    /**
     * True once the owner stands on its route point (targetX, targetY), within 4 pixels.
     */
    boolean hasArrived() {
        return testCellBlocked(targetX, targetY) <= 16;
    }

    // Distances and directions (positions are 8.8 fixed point)

    /**
     * The 16-way direction from the owner to the point x, y.
     */
    int distanceTo(int x, int y) {
        return headingTo(x, y);
    }

    /**
     * The distance from the owner to u, in 8.8 units.
     */
    int indexOfModel(Unit u) {
        return distanceTo(u);
    }

    /**
     * The square of the distance from the owner to x, y, in whole pixels.
     */
    int testCellBlocked(int x, int y) {
        int dx = x - owner.posX + 128 >> 8;
        int dy = y - owner.posY + 128 >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * The square of the distance from the owner to u, in whole pixels.
     */
    int rankOfModel(Unit u) {
        return testCellBlocked(u.posX, u.posY);
    }

    /**
     * The distance from the owner to x, y, in 8.8 units.
     */
    int getCellValue(int x, int y) {
        return GameCanvas.distance(x - owner.posX, y - owner.posY);
    }

    /**
     * The length of the vector dx, dy.
     */
    static int mixValues(int dx, int dy) {
        return GameCanvas.distance(dx, dy);
    }

    /**
     * The distance from the owner to u, in whole pixels.
     */
    int rangeTo(Unit u) {
        return distanceTo(u) + 128 >> 8;
    }

    int getOwnerX() {
        return owner.posX;
    }

    int getOwnerY() {
        return owner.posY;
    }

    /**
     * The line walk's current cell index (see setupLine).
     */
    static int currentLineX() {
        return linePosition;
    }

    /**
     * Which side of the line from x, y along dirX, dirY the point px, py lies on: 1 left, -1
     * right, 0 when it lies within width of the line. step scales the direction.
     */
    static int classifyPoint(int x, int y, int dirX, int dirY, int step, int px, int py, int width) {
        int side = orientation(x, y, (int) ((long) dirX * step >> 8), (int) ((long) dirY * step >> 8), px, py);
        int length = GameCanvas.distance(dirX, dirY) * step >> 8;
        if (length == 0 || Math.abs((long) side << 8) / length <= width) {
            return 0;
        }
        return side > 0 ? 1 : -1;
    }

    // Collision boxes ("models"): histX[0..3], which Unit.tick() computes from the position

    /**
     * Recomputes the box of c's unit after its position changed.
     */
    static void clearModel(UnitController c) {
        c.owner.tick();
    }

    static void clearModel(Unit u) {
        u.tick();
    }

    static void clearModelDirect(Unit u) {
        u.tick();
    }

    /**
     * Takes the unit's layer from the tile it now stands on, before its box is recomputed.
     */
    static void restartModel(UnitController c) {
        int tile = c.owner.tileInfo();
        if (!GameEngine.isLayerNeutral(tile)) {
            c.owner.layer = tile & ~0xE0;
        }
    }

    /**
     * True when the boxes of a and b overlap. With sameLevel, units more than one layer apart
     * never meet.
     */
    static boolean canMoveBetween(Unit a, Unit b, boolean sameLevel) {
        return a != null && b != null && a != b && !(sameLevel && Math.abs(a.layer - b.layer) > 1) && a.collidesWith(b);
    }

    /**
     * The first unit of the list from head, other than u, whose box overlaps u's; null when
     * none. With sameLevel only units within one layer of u count; without withDead, units out
     * of hit points are skipped.
     */
    static Unit findNearestModel(Unit u, Unit head, boolean sameLevel, boolean withDead) {
        for (Unit other = head; other != null; other = other.next) {
            if (other != u && (withDead || other.ammo > 0) && canMoveBetween(u, other, sameLevel)) {
                return other;
            }
        }
        return null;
    }

    static Unit findNearestModelFor(UnitController c, Unit head, boolean sameLevel, boolean withDead) {
        return findNearestModel(c.owner, head, sameLevel, withDead);
    }

    /**
     * True when u stands where it may not: on a solid tile, or on one more than a level above
     * its layer; with strict also on one more than a level below it. Tiles without a height
     * (isLayerNeutral) never stop it.
     */
    static boolean isOnGround(Unit u, boolean strict) {
        int tile = u.tileInfo();
        if (GameEngine.isSolidTile(tile) || GameEngine.isLayerNeutral(tile)) {
            return GameEngine.isSolidTile(tile);
        }
        int rise = (tile & ~0xE0) - u.layer;
        return rise > 1 || strict && rise < -1;
    }

    static boolean isOnGround(Unit u) {
        return isOnGround(u, false);
    }

    /**
     * True when the owner's box overlaps a solid unit (flag 0x100) on its level; it becomes the
     * owner's blocker.
     */
    boolean isPlayerReady() {
        for (Unit other = Unit.activeHead; other != null; other = other.next) {
            if ((other.flags & 0x100) != 0 && canMoveBetween(owner, other, true)) {
                owner.blocker = other;
                return true;
            }
        }
        return false;
    }

    /**
     * True when u is blocked where it stands, by a wall or, with withUnits, by a solid unit (see
     * Unit.tryMove, which also settles its layer).
     */
    static boolean checkCollision(Unit u, boolean withUnits) {
        return Unit.tryMove(u, withUnits);
    }

    /**
     * True when the owner's box reaches into the rectangle left, top, right, bottom (8.8): it is
     * in the area.
     */
    boolean isAreaClear(int left, int top, int right, int bottom) {
        return overlaps(owner, left, top, right, bottom);
    }

    /**
     * Records the owner's position before a move, so that the move can be undone.
     */
    void rememberPosition() {
        owner.prevX = owner.posX;
        owner.prevY = owner.posY;
        owner.lastLayer = owner.layer;
    }

    /**
     * Recomputes the owner's box for where it stands now.
     */
    void resetPlayerState() {
        owner.tick();
    }

    /**
     * Moves the owner by its velocity for this frame, not while it is frozen; either way prevX,
     * prevY and lastLayer then hold where it was, which a blocked move goes back to. Its layer is
     * taken from the tile it reaches.
     */
    void moveEntity() {
        if (frozen) {
            Unit.moveBy(owner, 0, 0);
        } else {
            move();
        }
        restartModel(this);
    }

    /**
     * Recomputes u's box where it stands, as refreshBounds does the owner's, before the two are
     * tested against each other.
     */
    void alignWith(Unit u) {
        u.tick();
    }

    /**
     * Whether the owner can get past u along its move (dirX, kills): canRetreat, which
     * sets the goal beyond u that stepTowardTarget2 walks to in mode 1.
     */
    boolean tryPush(Unit u, int chain) {
        return canRetreat(u, chain);
    }

    /**
     * Puts into bulletCount, battleStep (whole pixels) the spot beside t: one cell across its
     * facing (a vehicle's 16-way heading taken to the nearest side), on its right side with
     * firstTry, else on its left. False when the spot is off the map.
     */
    boolean setTarget(Unit t, boolean firstTry) {
        int side = firstTry ? 24 : -24;
        int dir = t.kind == 2 || t.kind == 3 ? (t.direction + 2 >> 2) & 3 : t.direction & 3;
        bulletCount = (dir & 1) == 1 ? side : 0;
        battleStep = (dir & 1) == 0 ? (dir == 0 ? side : -side) : 0;
        int x = (t.posX + 128 >> 8) + bulletCount;
        int y = (t.posY + 128 >> 8) + battleStep;
        return x >= 0 && y >= 0 && x < GameEngine.mapWidth * 24 && y < GameEngine.mapHeight * 24;
    }

    // Events between units: the low byte of an event is its type, bits 8-15 its amount

    /**
     * handleEvent under the name the code sends events by.
     */
    void handleState(int event, Unit source) {
        handleEvent(event, source);
    }

    /**
     * The unit loses amount hit points; at 0 it is down (flag 0x400) and plays its fall.
     * Units out of hit points or with flag 0x40000000 take nothing.
     */
    void takeDamage(int amount) {
        if (owner.ammo <= 0 || (owner.flags & 0x40000000) == 0x40000000) {
            return;
        }
        actionCooldown = 2;
        owner.ammo -= amount;
        if (owner.ammo > 0) {
            GameEngine.spawnEffect(owner.posX, owner.posY, 2, 0, -1, -1);
            return;
        }
        owner.ammo = 0;
        owner.flags |= 0x400;
        applyEffect(this, 17, (byte) (owner.direction & 3), -1);
        idleTicks = 0;
    }

    int getFullHealth() {
        return owner.maxHp;
    }

    /**
     * Marks u as the unit that attacked this vehicle last.
     */
    void notifyAttacked(Unit u) {
        lastAttacker = u;
    }

    /**
     * The vehicle that shields target from owner (as attackTarget finds it); null when none.
     */
    static Unit approachTargetFor(Unit owner, Unit target) {
        return owner.behavior.findNearestTarget(owner, target);
    }

    /**
     * Scores the kill of a unit the player aimed at; flagged units score as kind 2.
     */
    static void recordHit(boolean flagged) {
        GameEngine.registerKill(flagged ? 2 : 0);
    }

    /**
     * The owner's own target was hit.
     */
    void onTargetHit() {
        hitCount++;
        ambushTicks = 0;
    }

    /**
     * Lowers the hit rate with the distance to the target: its whole pixels (divided by 16 by
     * the caller).
     */
    int attackPenalty() {
        return target == null ? 0 : rangeTo(target);
    }

    /**
     * Being hit shakes the unit's morale.
     */
    void decreaseIntensity() {
        lowerMorale();
    }

    /**
     * True while the player is in its free mode (mode2 0), where it can be attacked.
     */
    static boolean isPlayerIdle() {
        return mode2 == 0;
    }

    /**
     * Moves the owner onto other's spot; with contact only when their boxes touch. False (and the
     * owner stays) when the spot is blocked for it.
     */
    boolean tryStepOnto(Unit other, boolean contact) {
        if (contact && !canMoveBetween(owner, other, true)) {
            return false;
        }
        int x = owner.posX;
        int y = owner.posY;
        owner.posX = other.posX;
        owner.posY = other.posY;
        if (isOnGround(owner, false)) {
            owner.posX = x;
            owner.posY = y;
            return false;
        }
        owner.tick();
        return true;
    }

    /**
     * The once-per-tick clocks of the behaviour: idleTicks counts the frame time, actionCooldown
     * counts down to 0.
     */
    void updateTimers() {
        idleTicks += GameCanvas.frameTime;
        if (actionCooldown > 0) {
            actionCooldown--;
        }
    }

    /**
     * updateBehaviour asks it of a hostile unit (flag 0x20) in state 0, 13 or 23: joinChase, the
     * unit joins the chase of the player (state 9) while an alert runs, and updateBehaviour then
     * returns.
     */
    boolean tryDisengage() {
        return joinChase();
    }

    /**
     * The alert state of this unit (0 calm).
     */
    void setAlertState(int state) {
        alertLevel = state;
    }

    /**
     * Puts the unit on alert against u: it takes state for turns turns of an order.
     */
    void alert(Unit u, int state, int turns) {
        alertLevel++;
        issueOrder(u, state, turns);
    }

    void setPhase(int value) {
        phase = value;
    }

    /**
     * Drops the unit's current action: it stands still in state 0.
     */
    void cancelAction() {
        linkedUnit = null;
        owner.speed = 0;
        updateVelocity();
        setAction(0, null);
    }

    boolean isFriendly() {
        return GameEngine.isFriendly(owner);
    }

    /**
     * Orders the unit into state with u as its target, for one turn.
     */
    void issueCommand(int state, Unit u) {
        issueOrder(u, state, 1);
    }

    /**
     * setAction under the name some of the code uses.
     */
    void setState(int state, Unit u) {
        setAction(state, u);
    }

    /**
     * Sends event to u's controller, or to this one when u is null.
     */
    void sendEvent(int event, Unit u) {
        if (u == null) {
            handleEvent(event, null);
        } else if (u.behavior != null) {
            u.behavior.handleEvent(event, owner);
        }
    }

    /**
     * Releases u from this unit: it is no longer linked or interacted with. With both, u lets go
     * of this unit too.
     */
    void detach(Unit u, boolean both) {
        if (linkedUnit == u) {
            linkedUnit = null;
        }
        if (interactTarget == u) {
            interactTarget = null;
        }
        if (both && u != null && u.behavior != null) {
            u.behavior.detach(owner, false);
        }
    }

    void detach(Unit u) {
        detach(u, false);
    }

    // The player: input, targets and modes

    /**
     * Locks the aim on t: it becomes target2, is highlighted, and the owner faces it.
     */
    void lockOnTarget(Unit t) {
        target2 = t;
        GameEngine.targetLocked = true;
        faceEntity(t);
        t.markTargeted();
    }

    /**
     * Enters the chase mode 11, in which updateChase3 runs after chaseTarget: acquireTarget makes
     * the nearest vehicle in reach the chase target, which is also the unit the player is linked
     * to (linkedUnit, as draw names it); without one the mode stays as it was.
     */
    void beginTargeting() {
        comboCount = 0;
        acquireTarget();
        if (mode2 == 11) {
            linkedUnit = chaseTarget;
            applyEffect(this, animId, owner.direction, animDir);
        }
    }

    /**
     * Leaves the targeting mode 11: the lock is dropped and the player is back in mode 0.
     */
    void cancelSpecialMode() {
        GameEngine.targetLocked = false;
        target2 = null;
        setMode(0);
    }

    /**
     * The nearest living enemy (kind 4) the player can aim at from u: on screen and within one
     * layer. With secondary it must differ from target2; with next it must lie
     * farther than target2, so that the aim moves on.
     */
    Unit findNearestModel(Unit u, boolean secondary, boolean next) {
        int limit = next && target2 != null ? GameCanvas.distance(target2.posX - u.posX, target2.posY - u.posY) : -1;
        Unit best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Unit other = Unit.activeHead; other != null; other = other.next) {
            if (other == u || other.kind != 4 || other.ammo <= 0 || secondary && other == target2
                    || Math.abs(other.layer - u.layer) > 1 || !GameEngine.isOnScreen(other)) {
                continue;
            }
            int d = GameCanvas.distance(other.posX - u.posX, other.posY - u.posY);
            if (d > limit && d < bestDistance) {
                best = other;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Stops the player where it stands.
     */
    void resetMovement() {
        setSpeed(0);
        endX = -1;
    }

    /**
     * Waiting: the player stands still; the animation is the one its caller chose.
     */
    void enterWaitMode() {
        setSpeed(0);
    }

    /**
     * Interacting with target2 (close combat, mode 7): the player stands, the target becomes its
     * interaction target and the combat starts from its first phase.
     */
    void beginInteraction() {
        setSpeed(0);
        clearAttackState();
        interactTarget = target2;
        if (target2 != null) {
            faceEntity(target2);
        }
    }

    /**
     * Readies u (in action 13) to be boarded: it stops and drops its target.
     */
    static void prepareMount(Unit u) {
        u.speed = 0;
        u.behavior.target = null;
        u.behavior.updateVelocity();
    }

    /**
     * Gives the unit u was driving back: u's controller no longer leads.
     */
    void releaseControl(Unit u) {
        if (leader == u) {
            leader = null;
        }
        u.behavior.linkedUnit = null;
    }

    /**
     * Drops the selection markers of the player's targets (markTargeted's flag) and the second
     * target; target2 stays, as setMode reads it on after this (modes 0 and 6).
     */
    void clearSelection() {
        if (target2 != null) {
            target2.flags &= ~0x20000000;
        }
        if (secondaryTarget != null) {
            secondaryTarget.flags &= ~0x20000000;
        }
        secondaryTarget = null;
        GameEngine.targetLocked = false;
    }

    /**
     * Moves the player one step from the direction deltas dx, dy (-1, 0 or 1 each); it faces the
     * way it goes, the vertical winning on diagonals.
     */
    void setSegment(int dx, int dy) {
        if (dx != 0) {
            owner.direction = (byte) (dx < 0 ? 2 : 0);
        }
        if (dy != 0) {
            owner.direction = (byte) (dy < 0 ? 1 : 3);
        }
        tryMove(dx, dy);
    }

    /**
     * The player without an attack key held: it plays the animation its standing or walking
     * chose (animId, animDir), and its sprite follows it.
     */
    void updateFreeMove() {
        renderUnit();
        updateCursorPosition();
    }

    /**
     * The fire key in mode 12: the player uses the current weapon on target2.
     */
    void onPrimaryAction() {
        if (target2 != null) {
            faceEntity(target2);
        }
        handleEvent(4, target2);
        setMode(0);
    }

    /**
     * Puts the player at x, y (8.8), on this unit's layer.
     */
    void respawnAt(int x, int y) {
        Unit p = GameEngine.player;
        p.posX = x;
        p.posY = y;
        p.layer = owner.layer;
        p.tick();
    }

    /**
     * The player's held weapon is used up: it goes back to bare hands.
     */
    void discardWeapon() {
        stateBytes[0] = 0;
        cycleMode();
    }

    /**
     * Locks the AI of every unit while a shot resolves, and frees it again.
     */
    void setAiLocked(boolean locked) {
        attackLocked = locked;
    }

    /**
     * Modes 8 and 9: the aim cursor moves with the keys and the shot goes (updateState2).
     */
    void tickRecoil() {
        updateState2();
    }

    /**
     * The player's clocks for this frame: idleTicks counts the frame time (the weapons' fire
     * delays and the reload wait on it), hitFlashTimer and attackDelay count it down to 0.
     */
    void tickRecoil2() {
        idleTicks += GameCanvas.frameTime;
        updateAttackTimer();
        hitFlashTimer = hitFlashTimer > GameCanvas.frameTime ? hitFlashTimer - GameCanvas.frameTime : 0;
        attackDelay = attackDelay > GameCanvas.frameTime ? attackDelay - GameCanvas.frameTime : 0;
    }

    /**
     * Stops the sounds and screen effects of the level's sequence.
     */
    static void stopEffects() {
        for (int i = 0; i < SpriteAnimator.playerCount; i++) {
            SpriteAnimator.stopPlayer(i);
        }
        GameCanvas.endEffect(12, false);
    }

    // The states of the behaviour: morale choice, cover, escape, hold, melee

    /**
     * True while the unit is still busy with the action it began (actionTimer running).
     */
    boolean isBusy() {
        return actionTimer > 0;
    }

    /**
     * Before an attack the unit turns to its target and is busy for a second.
     */
    void prepareAttack() {
        faceEntity(target);
        actionTimer = 1000;
    }

    /**
     * State 36, holding its ground: the unit stands facing its target, and returns to state 0
     * once the target is gone. The player in close combat (step 0 of updateAction) waits for its
     * keys instead.
     */
    void tickIdle() {
        if (owner == GameEngine.player) {
            updateDecision();
            return;
        }
        if (owner.speed != 0) {
            owner.speed = 0;
            updateVelocity();
        }
        if (target == null || target.ammo <= 0) {
            setAction(0, null);
            return;
        }
        faceEntity(target);
        applyEffect(this, getFrameBase(owner), owner.direction, -1);
    }

    /**
     * Aiming from where the unit stands: aimTimer counts the frame time, and past 800 the shot is
     * fired and the aim starts over 800 below 0 (the cool-down checkRange waits for).
     */
    void startAiming() {
        faceEntity(target);
        applyEffect(this, getAltFrame(owner), owner.direction, -1);
        aimTimer += GameCanvas.frameTime;
        if (aimTimer > 800) {
            performAttack();
            aimTimer = -800;
        }
    }

    /**
     * A prop (kind 7) whose box touches u's, other than t: something to take cover at; null
     * when there is none.
     */
    static Unit getAnchorCell(Unit t, Unit u) {
        u.tick();
        for (Unit other = Unit.activeHead; other != null; other = other.next) {
            if (other.kind == 7 && other != t && canMoveBetween(u, other, true)) {
                return other;
            }
        }
        return null;
    }

    /**
     * The waypoints are used up: the owner stands at the last one.
     */
    void finishPath() {
        waypointCount = 0;
        owner.speed = 0;
        updateVelocity();
    }

    /**
     * Hits the target every half second of the gather state: stateBytes[20] counts the hits, a
     * strong one (rank 1) does 2 damage and plays animation 82, else 1 and 81. timer counts
     * down the frame time.
     */
    void strikeTarget(boolean strong) {
        timer -= GameCanvas.frameTime;
        gatherProgress += GameCanvas.frameTime;
        if (gatherProgress < 500 || target == null) {
            return;
        }
        gatherProgress = 0;
        stateBytes[20]++;
        applyEffect(this, strong ? 82 : 81, owner.direction, 1);
        if (target.behavior != null) {
            target.behavior.handleEvent(6 | (strong ? 2 : 1) << 8, owner);
        }
    }

    /**
     * The attack presses counted so far are used up by the strike that starts.
     */
    void actionLimit() {
        GameEngine.inputCounts[11] = 0;
        GameEngine.inputCounts[5] = 0;
    }

    /**
     * Picks up the downed unit next to the player (currentTarget) and holds it.
     */
    void tickDropOn() {
        beginHold();
    }

    // Vehicles: the class in action (0 to 14) says what a unit of kind 2 or 3 drives

    boolean isAirborne() {
        return isSpecialA();
    }

    boolean isHovering() {
        return isSpecialB();
    }

    boolean isClimbing() {
        return isSpecialC();
    }

    boolean isDiving() {
        return isSpecialD();
    }

    boolean isRiding() {
        return (owner.kind == 2 || owner.kind == 3) && action == 3;
    }

    boolean isSwimming() {
        return (owner.kind == 2 || owner.kind == 3) && action == 7;
    }

    boolean isCarrying() {
        return (owner.kind == 2 || owner.kind == 3) && action == 8;
    }

    /**
     * Speeds the vehicle up by its acceleration per second, up to its top speed.
     */
    void accelerate() {
        owner.speed += owner.acceleration * GameCanvas.frameTime / 1000;
        if (owner.speed > owner.maxSpeed) {
            owner.speed = owner.maxSpeed;
        }
    }

    /**
     * Slows the vehicle down at twice its acceleration, to a stop.
     */
    void decelerate() {
        owner.speed -= 2 * owner.acceleration * GameCanvas.frameTime / 1000;
        if (owner.speed < 0) {
            owner.speed = 0;
        }
    }

    /**
     * Climbing, u goes at most half its top speed.
     */
    static void limitSpeed(Unit u) {
        if (u.speed > u.maxSpeed / 2) {
            u.speed = u.maxSpeed / 2;
        }
    }

    /**
     * The driven vehicle moves along its heading at its speed.
     */
    void applyPlayerSpeed() {
        int angle = owner.angle + 128 >> 8;
        owner.velocityX = owner.speed * GameCanvas.cos(angle) / GameEngine.speedScale;
        owner.velocityY = owner.speed * GameCanvas.cos(GameCanvas.quarterTurn - angle) / GameEngine.speedScale;
        applyMovement();
    }

    /**
     * A vehicle nobody drives goes at its base speed while it has a move target, else stands.
     */
    void computeSpeed() {
        owner.speed = hasMoveTarget ? baseSpeed : 0;
    }

    /**
     * Moves the vehicle by speedX, speedY (8.8 per ms) over the frame.
     */
    void applyMovement() {
        owner.posX += owner.velocityX * GameCanvas.frameTime + 128 >> 8;
        owner.posY += owner.velocityY * GameCanvas.frameTime + 128 >> 8;
        owner.tick();
    }

    void resetPath() {
        pathIndex = -1;
        pathLength = 0;
        pathReady = false;
        pathBlocked = false;
    }

    /**
     * The vehicle's top speed comes from its class (column 1 of classStatTable); it starts at
     * rest. Its length (baseDelay, 8.8, which computeMove keeps as delay) is its body facing
     * right: tryAttach looks half of it ahead for a ramp's edge.
     */
    void initPhysics() {
        owner.maxSpeed = classStatTable[action][1];
        owner.baseDelay = owner.sprite.sequence.getFrameWidth(owner.sprite.sequence.getModuleFlags(0, 0)) << 8;
        owner.speed = 0;
        owner.velocityX = 0;
        owner.velocityY = 0;
    }

    void initAnimation() {
        animTicks = 0;
        idleTicks2 = 0;
        blinkTimer = -1;
    }

    /**
     * A frame that was not blocked re-arms the one-frame skip of a blocked leader.
     */
    void resetState3() {
        hasTarget2 = false;
    }

    /**
     * Lands a falling unit u on the ground under it; with shake the camera shakes.
     */
    static void finishFall(Unit u, boolean shake) {
        u.layer = u.depth;
        u.speed = 0;
        u.behavior.updateVelocity();
        if (shake) {
            camShake = 800;
        }
    }

    /**
     * True when the item's sound could play: the item must be in stock.
     */
    static boolean playSoundAt(int item) {
        if (GameEngine.itemCounts[item] <= 0) {
            return false;
        }
        GameEngine.playSound(1, item, false);
        return true;
    }

    // Drawing around the unit's sprite (screen coordinates)

    /**
     * Re-arms the flicker of draw(): a unit that flickers skips the next frame.
     */
    static void updateBeforeDraw() {
        flashToggle = false;
    }

    /**
     * The shadow of c's unit on the ground at x, y.
     */
    static void drawShadow(int x, int y, UnitController c) {
        drawJumpShadow(x, y, c, 2);
    }

    /**
     * The shadow at x, y of c's unit in the air: size 2 on the ground, 1 and 0 the higher it is.
     */
    static void drawJumpShadow(int x, int y, UnitController c, int size) {
        int w = 6 + 3 * size;
        GameCanvas.graphics.setColor(0x202020);
        GameCanvas.graphics.fillArc(x - w, y - (w >> 1), w << 1, w, 0, 360);
    }

    /**
     * The health bar over a hurt unit: its green part is its share of hit points.
     */
    void drawOverlays() {
        if (owner.maxHp <= 0 || owner.ammo <= 0 || owner.ammo >= owner.maxHp) {
            return;
        }
        int x = owner.sprite.x - 10;
        int y = owner.sprite.y - 40;
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(GameCanvas.graphics, x, y, 20, 3);
        GameCanvas.graphics.setColor(0x00FF00);
        GameCanvas.fillRect(GameCanvas.graphics, x, y, 20 * owner.ammo / owner.maxHp, 3);
    }

    /**
     * The marker over the unit the player aims at.
     */
    void drawIndicators() {
        if (GameEngine.player != null && GameEngine.player != owner && GameEngine.player.behavior.target2 == owner) {
            drawMarker(owner.posX, owner.posY - (40 << 8), 4, 0xFF0000, 0, false);
        }
    }

    /**
     * The particles drawn over the sprites.
     */
    void drawAfterSprite() {
        if (paletteTable != null) {
            drawParticles();
        }
    }

    // Camera, keys and the map buckets

    /**
     * Centres the camera on the owner, whose position reset2 still holds in whole pixels.
     */
    void resetView() {
        GameEngine.centerCamera(owner.posX, owner.posY, 0, 0);
    }

    /**
     * Forgets the keys held and pressed, so that they do not act again after a screen or place
     * change.
     */
    static void resetAll() {
        GameCanvas.keysHeld = 0;
        GameCanvas.keysPressed = 0;
    }

    void snapToSegment() {
        snapToGrid();
    }

    /**
     * True when the owner can move one cell toward dir (0 right, 1 up, 2 left, 3 down): that
     * cell is not solid and not more than a level above it (or has no height).
     */
    boolean isActionReady(int dir) {
        int x = owner.posX + (dir == 0 ? 24 << 8 : dir == 2 ? -24 << 8 : 0);
        int y = owner.posY + (dir == 3 ? 24 << 8 : dir == 1 ? -24 << 8 : 0);
        int tile = GameEngine.tileAt(GameEngine.tileIndex(0, x + 128 >> 8, y + 128 >> 8));
        return !GameEngine.isSolidTile(tile) && (GameEngine.isLayerNeutral(tile) || (tile & ~0xE0) - owner.layer <= 1);
    }

    /**
     * Puts into Unit.cellBuckets the buckets of Unit.allUnits under the four corners of the
     * rectangle left, top, width, height (pixels); a bucket already listed is -1.
     */
    static void setSearchRect(int left, int top, int width, int height) {
        for (int i = 0; i < 4; i++) {
            int cell = GameEngine.cellAt(left + (i & 1) * width, top + (i >> 1) * height);
            for (int j = 0; j < i; j++) {
                if (Unit.cellBuckets[j] == cell) {
                    cell = -1;
                }
            }
            Unit.cellBuckets[i] = cell;
        }
    }

    /**
     * setSearchRect for the area reaching halfWidth, halfHeight around x, y.
     */
    static void setSearchArea(int x, int y, int halfWidth, int halfHeight) {
        setSearchRect(x - halfWidth << 8, y - halfHeight << 8, 2 * halfWidth << 8, 2 * halfHeight << 8);
    }

    /**
     * Marks the unit lists for sorting again after u moved; with now, before the next update.
     */
    static void enqueueSorted(Unit u, boolean now) {
        listDirty = true;
        sortPending |= now;
    }

    // Escorts: the units in the player's four slots (pathNodes)

    /**
     * 1 while the unit escorts the player in slot escortSlot (its facing2), 0 otherwise.
     */
    int escortMode;
    int escortSlot = -1;

    /**
     * Sends the unit to its slot beside the player: one cell toward facing2 (0 right, 1 up, 2
     * left, 3 down).
     */
    void updateSlotPosition() {
        Unit p = GameEngine.player;
        if (facing2 < 0 || p == null) {
            return;
        }
        escortMode = 1;
        escortSlot = facing2;
        int x = p.posX + (facing2 == 0 ? 24 << 8 : facing2 == 2 ? -24 << 8 : 0);
        int y = p.posY + (facing2 == 3 ? 24 << 8 : facing2 == 1 ? -24 << 8 : 0);
        moveToTile(x, y);
    }

    // State the code reads through a unit's controller

    boolean isFrozen() {
        return isFrozen;
    }

    boolean isDefending() {
        return isDefending;
    }

    boolean drifting() {
        return drifting;
    }

    boolean inCover;
    boolean hasIdleAnim;
    boolean isFocused;

    /**
     * The unit's size in 8.8 units, the radius its effects are placed at.
     */
    int size;

    /**
     * The heading (8.8) the unit was last drawn at.
     */
    int displayAngle;

    /**
     * The animation a script made the unit play.
     */
    int effectId;

    /**
     * Per-unit switches; settings[2] marks an item dropped by a unit.
     */
    final byte[] settings = new byte[3];

    // Constants

    /**
     * DIAGONAL_ANGLE_n lies DIAGONAL_OFFSET (an eighth turn) past the heading ANGLE_BASE_n: 96, 160
     * and 224, the diagonals other than DIAGONAL_OFFSET itself.
     */
    static final int ANGLE_BASE_1 = GameCanvas.ANGLE_DIR12;
    static final int ANGLE_BASE_2 = GameCanvas.ANGLE_DIR8;
    static final int ANGLE_BASE_3 = GameCanvas.ANGLE_DIR4;

    // Overloads the code calls with other parameters

    /**
     * The steering (handleDrag) turns the wheel of the driven vehicle: applyBrake moves the wheel
     * (attackBlockTimer) left, below 0, up to the class's limit. handleDrag tells a reversed drag
     * by the wheel's sign against the drag's, and its release (drag 0) winds the wheel back; the
     * heading itself turns in updateMovement4, by the drag (bestCombo) times getMaxThrottle every
     * frame: left makes the angle smaller.
     */
    void turnLeft() {
        applyBrake();
    }

    /**
     * The wheel to the right, above 0: applyThrottle (the angle grows).
     */
    void turnRight() {
        applyThrottle();
    }

    void faceTarget() {
        faceTarget(0);
    }

    /**
     * Whether the way to the target is clear; a unit without a target (wandering along its path)
     * has nothing in its way.
     */
    boolean canReachTarget() {
        return target == null || canReachTarget(false);
    }

    /**
     * The owner's boxes and corners from the frame it shows.
     */
    void updateBounds() {
        owner.updateBounds();
    }

    /**
     * State 34: the unit chooses how to engage its target.
     */
    void chooseAction() {
        chooseEngagement();
    }

    void setState(int state) {
        setAction(state);
    }

    static void applyEffectTo(UnitController c, int anim, byte dir, int repeats) {
        applyEffect(c, anim, dir, repeats);
    }

    /**
     * Whether the owner sees u (see Unit.canSee).
     */
    boolean canSee(Unit u) {
        return canSee(owner, u, false);
    }

    /**
     * Whether the line from the owner to the point x, y (pixels) is free.
     */
    boolean canSee(int x, int y) {
        return GameEngine.hasLineOfSight(owner.posX, owner.posY, x << 8, y << 8);
    }

    /**
     * Whether the point x, y (pixels) is in the view.
     */
    static boolean isInView(int x, int y) {
        x -= SpriteAnimator.cellState[0][13];
        y -= SpriteAnimator.getCellY(0);
        return x >= 0 && y >= 0 && x < GameCanvas.viewWidth && y < GameCanvas.viewHeight;
    }

    /**
     * The 16-way direction from the owner to x, y.
     */
    int indexOfModel(int x, int y) {
        return headingTo(x, y);
    }

    int angleTo(int x, int y) {
        return headingTo(x, y);
    }

    int directionFor(int x, int y) {
        return headingTo(x, y);
    }

    /**
     * A tip shown over the unit.
     */
    void performAction(String message) {
        showMessage(message);
    }

    void performAction(int state) {
        setAction(state);
    }

    // Other names the code calls the members above, and other members, by

    static int currentAction(UnitController c) {
        return getPower(c);
    }

    static int getPowerOf(Unit u) {
        return getPower(u.behavior);
    }

    static void playAnimation(UnitController c, int anim, byte dir, int repeats) {
        applyEffect(c, anim, dir, repeats);
    }

    static int distance(int dx, int dy) {
        return GameCanvas.distance(dx, dy);
    }

    static int magnitude(int dx, int dy) {
        return GameCanvas.distance(dx, dy);
    }

    void setPlayerSpeed(int speed) {
        setSpeed(speed);
        // along the facing, not toward the aim point aimX, aimY (see updateVelocityFromTile)
        updateVelocityFromTile();
    }

    static void refreshBounds(UnitController c) {
        clearModel(c);
    }

    static void raiseStance() {
        raiseAlert();
    }

    void handleAllyEvent(int event, Unit source) {
        onActionEvent(event, source);
    }

    void handleEnemyEvent(int event, Unit source) {
        applyAction(event, source);
    }

    /**
     * Places the sprite where the owner stands on screen.
     */
    void updatePlayerMovement() {
        updateCursorPosition();
    }

    boolean isElite() {
        return isAttacking();
    }

    boolean isChampion() {
        return isCharging();
    }

    void updateTarget(int col, int row, int layer, int distance, int variant, int subVariant) {
        setTargetPosition(col, row, layer, distance, variant, subVariant);
    }

    static int tileX(int tile, int point) {
        return tileCenterX(tile, point);
    }

    static int tileY(int tile, int point) {
        return tileCenterY(tile, point);
    }

    void setOrderState(int state) {
        setAction(state);
    }

    /**
     * Looks for a way out along the path cells: buildPathMap lays the search window
     * around the unit out for Board, then its seekPath (findPath) searches it; true when the unit
     * took a path (state 32 follows it). Without a window (none built while a leader is set)
     * there is none.
     */
    boolean hasEscapeRoute() {
        buildPathMap();
        return activeStage != null && seekPath();
    }

    static void setControlMode(int duration, int mode, int mask) {
        controlMode(duration, mode, mask);
    }

    void startAction(Unit u, int state, int turns) {
        issueOrder(u, state, turns);
    }

    static boolean hasActionEntry(int script, int index) {
        return hasScriptEntry(script, index);
    }

    static void drawRing(int x, int y, int size, int fillColor, int lineColor, boolean up) {
        drawMarker(x, y, size, fillColor, lineColor, up);
    }

    void showSpeech(String text) {
        showMessage(text);
    }

    static void refreshStatus() {
        GameEngine.refreshView();
    }

    void detachFrom(Unit u, boolean both) {
        detach(u, both);
    }

    void resetFollowers() {
        resetInteractions(0);
    }

    void reacquireTargets() {
        refreshTargets();
    }

    static void readMoveInput(int[] deltas) {
        readDirectionInput(deltas);
    }

    static int idleAnimFor(Unit u) {
        return getFrameBase(u);
    }

    static int getFrameMappingConfigId(Unit u) {
        return getAltFrame(u);
    }

    void initStats() {
        resetMaxHp();
    }

    void render(KeyCodes anims, int frame, boolean flipped) {
        animateFrame(anims, frame, flipped);
    }

    int getPlayerHealth() {
        return getOwnerX();
    }

    int getPlayerScore() {
        return getOwnerY();
    }

    void placeModelAt(KeyCodes sprite, int x, int y) {
        placeSprite(sprite, x, y);
    }

    /**
     * The draw's step before the marker: the unit has moved in its frame update (update(false)),
     * so nothing moves while it is drawn.
     */
    void applyVelocity() {
    }

    static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        Unit.drawTriangleOutline(x1, y1, x2, y2, x3, y3);
    }

    void prepareStep() {
        rememberPosition();
    }

    void tickApproach_moveToTile(int x, int y) {
        moveToTile(x, y);
    }

    /**
     * State 35: to the cover.
     */
    void tickPickUp() {
        approachCover();
    }

    /**
     * State 37: shoot while the target is in range, else move on.
     */
    void tickInRange() {
        checkRange();
    }

    /**
     * State 42: aim and shoot from where the unit stands.
     */
    void tickGather() {
        resumeAction();
    }

    /**
     * Step 1 of the player's close combat.
     */
    void tickStrike() {
        executeAttackSequence();
    }

    Unit findNearbyOfKind(int low, int high) {
        return findNearestUnit(low, high);
    }

    /**
     * State 32: along the waypoints.
     */
    void advanceWaypoint() {
        followWaypoints();
    }

    boolean tryFollow(Unit u, boolean firstTry) {
        return moveBeside(u, firstTry);
    }

    boolean isFlying() {
        return isSpecialA();
    }

    void react(int state, Unit u) {
        setAction(state, u);
    }

    /**
     * hasLostPlayer: true when the unit does not see the player (too far and off screen, or no
     * line of sight). scanForIntruders raises the alert on a crime when a hostile unit has not
     * lost the player, with the same test as updateAlert.
     */
    boolean isInRange() {
        return hasLostPlayer();
    }

    void changeState(int state, Unit u) {
        setAction(state, u);
    }

    void reactToAttacker(Unit u) {
        notifyAttacked(u);
    }

    // The running game. GameEngine.loadLevel sets each unit of the level up through setUp and
    // starts the units' controllers with startLevel; every frame GameEngine.updateUnits calls
    // updateFrame for each unit and updateShared once, and paint calls drawFrame for each unit.
    // They call the entries of the rest of the code by the unit's kind (1 the player, 2 and 3
    // vehicles, whose class is in action, 4 foot units, 5 targets, 6 the dead, 7 props, as
    // handleEvent and the rest of the code tell them apart) and state, and add no behaviour of
    // their own.

    /**
     * Sets a new unit up (Unit.spawn calls it with the unit's parameters):
     * <ul>
     * <li>the player's unit (kind 1) through reset2; it is the selected unit and the one the HUD
     * shows (bannerUnit), and starts with full hit points and its particles (initPathCache);</li>
     * <li>vehicles (kinds 2 and 3; params[1] is their class, params[6] their heading) through
     * computeMove, with the sprite of their class and their corners (outline);</li>
     * <li>every other unit through initUnit; it then takes the script row of params[10], which
     * initUnit clears, and runScriptStep starts the script.</li>
     * </ul>
     * The place a unit left (prevX, prevY), where a blocked move sends it back, is where it
     * starts; a unit with a state in params[7] starts in it, toward the player (setAction). Foot
     * units take their speeds (speedTable) from the level's settings and are set up also through
     * reset and initMorale.
     */
    void setUp(int[] params) {
        if (owner.kind == 1) {
            GameEngine.player = GameEngine.controlledUnit = GameEngine.activeUnit = owner;
            GameEngine.selectedUnit = GameEngine.bannerUnit = owner;
            // the unit that handleLeaderEvent (event 2 to the driven vehicle) has follow the player
            // out of it: the branch of moveBeside that puts the player beside the vehicle takes a
            // unit of kind 1 (and is the only one that reads fleeing, which the event's last try
            // sets)
            GameEngine.partnerUnit = owner;
            reset2(params);
            owner.ammo = owner.maxHp;
            initPathCache();
        } else if (owner.kind == 2 || owner.kind == 3) {
            owner.sprite.setSequence(GameEngine.sprites[GameEngine.spriteForType(params[1])]);
            outline = new int[8];
            computeMove(params);
        } else {
            initUnit(params);
            owner.targetIndex = (short) params[10];
            if (owner.targetIndex >= 0) {
                stateBytes[10] = -1;
                runScriptStep();
            }
        }
        rememberPosition();
        if (params[7] != 0) {
            setAction(params[7], GameEngine.player);
            // the point a vehicle's cruise (state 13) heads for is where its target was last seen
            syncTarget();
            // as script command 818 does: the unit's state runs (updateBehaviour calls update()
            // only for a drifting unit)
            drifting = true;
        }
        if (owner.kind == 4) {
            for (int i = 0; i < speedTable.length; i++) {
                speedTable[i] = (short) GameEngine.setting(10 + i, 0);
            }
            reset(params);
            initMorale();
        }
    }

    /**
     * The controllers' set-up at the start of a level, once its tables are loaded and before its
     * units are set up: the vehicles' class tables and the track (loadCarAttributes, loadTrack);
     * the damage sprites (initSprites) and the animator updateAndDraw draws a class 13 vehicle's
     * rider with (leftPath, in sprite 15); the shadow icons (loadIcons); the sightings per alert
     * level; the sequence and battle state (resetState2 and resetBattle).
     */
    static void startLevel(int track) {
        loadCarAttributes();
        loadTrack(track);
        initSprites();
        leftPath.setSequence(GameEngine.sprites[15]);
        icons = new Image[3];
        loadIcons();
        sightings = new byte[6];
        hostileSightings = new byte[6];
        resetState2();
        resetBattle();
    }

    /**
     * One frame of the unit.
     * <ul>
     * <li>The player's unit: updateUnit runs the state of mode2 (through it the unit reads the
     * keys, moves, targets and attacks); on a solid cell, a wall it climbs, updateState (through
     * update2) moves it instead. updateParticles moves its particles and follows its markers in
     * modes 4 and 5. While it reels from a hit (animation 15), which updateUnit waits out before
     * its own clock runs, its clock runs here (updateTimers). In the chase (mode 11)
     * update(false) moves it along the velocity updateChase3 set.</li>
     * <li>Vehicles: the one the player drives (leader) is steered by the keys through
     * updateMover, in the control scheme 4 (controlMode), and otherwise through driveWithKeys; a
     * vehicle of class 13 runs its sequence (startSequence, advanceStage); updateMovement4 drives
     * it and update(false) moves it against the map and the other units (and warns at a blocked
     * corner; on a ramp it hands over to the ramp's handleState). The others run their clocks
     * (updateTimers, and the turn timer deathDamage, which updateBehavior's states wait on),
     * follow their behaviour state (updateBehavior) and the route of their block (tick), and move
     * along their velocity against the map and the other units (update(false)). Each one then
     * jumps, flies or slides off a ramp; the driven one feels the ground (updateTerrain2).</li>
     * <li>Foot units: their turn timer deathDamage runs (but in the wander, which runs its own),
     * then their morale (updateMorale) and updateBehaviour, which runs their script and state (a
     * hostile one, flag 0x20, idle in state 0, 13 or 23 joins the chase while an alert runs:
     * joinChase, which updateBehaviour asks as tryDisengage), and update(false) moves them along
     * their velocity against the map and the other units (a drifting unit in state 0 is moved by
     * updateChase2 itself).</li>
     * <li>Targets (kind 5) test their zone (checkZoneHit), props (kind 7) let the driven vehicle
     * attach to them (tryAttach); the dead only animate.</li>
     * </ul>
     */
    void updateFrame() {
        if (owner == GameEngine.player) {
            if (getPower(this) == 15 && mode2 != 3) {
                updateTimers();
            }
            if (mode2 != 6 && GameEngine.isSolidTile(owner.tileInfo())) {
                update2();
            } else {
                updateUnit();
                // the chase (updateChase3) only sets the velocity toward the target; update(false)
                // moves the player (updateUnit zeroes the speed every tick)
                if (mode2 == 11 && owner.speed != 0) {
                    update(false);
                }
            }
            // the unit the driven vehicle's exits put back beside it (GameEngine.vehicle, which
            // they clear): the player's own unit, while it drives
            if (mode2 == 6) {
                GameEngine.vehicle = owner;
            }
            updateParticles();
        } else if (owner.kind == 2 || owner.kind == 3) {
            if (owner == leader) {
                if (controlMode == 4) {
                    updateMover(owner);
                } else {
                    driveWithKeys();
                }
                if (isSpecialC()) {
                    if (chargeState == -1 || chargeState == 1 && mode2 == 6) {
                        startSequence(owner);
                    } else {
                        advanceStage(owner);
                    }
                }
                updateMovement4();
                update(false);
            } else {
                updateTimers();
                deathDamage += GameCanvas.frameTime;
                updateBehavior();
                if (stateBytes[3] != 7) {
                    tick();
                }
                update(false);
            }
            if (inAir || frozen) {
                stepAnimation();
            } else {
                isPathBlocked(GameEngine.cellAt(owner.posX, owner.posY), owner.layer, owner.layer);
            }
            // the terrain reaction keeps one static terrainType and locks the driven
            // vehicle's controls: it is the driven vehicle's
            if (owner == leader) {
                updateTerrain2();
            }
            stepShake();
        } else if (owner.kind == 4) {
            updateMorale();
            // a drifting unit in state 0 wanders through updateChase2, which moves it
            // itself (update(false))
            boolean movesItself = drifting && stateBytes[3] == 0 && owner.targetIndex < 0;
            // the turn timer deathDamage, which update()'s states wait on (47, the recovery after a
            // hit, and 43), as the vehicles' runs above; the wander keeps its own (updateChase2)
            if (!movesItself) {
                deathDamage += GameCanvas.frameTime;
            }
            updateBehaviour();
            if (!movesItself) {
                update(false);
            }
        } else if (owner.kind == 5) {
            // the player's unit, whose interaction it ends: a driven vehicle's is its ramp
            checkZoneHit(GameEngine.player);
            renderPlayer();
        } else if (owner.kind == 7) {
            if (leader != null) {
                // its corners are its box (sprite 42, whose markers computeCorners reads, has none)
                owner.updateBounds();
                tryAttach(leader);
            }
            renderPlayer();
        } else {
            renderPlayer();
        }
    }

    /**
     * The controls of the vehicle the player drives, outside the control scheme 4: up
     * speeds it up and down slows it or backs it (gears), left and right steer, the digits 1 and
     * 3 make a quarter turn.
     */
    void driveWithKeys() {
        if (GameEngine.isKeyHeld(1)) {
            stepAccelerate();
        } else if (GameEngine.isKeyHeld(2)) {
            stepDecelerate();
        }
        if (GameEngine.isKeyHeld(3)) {
            applyBrake();
        } else if (GameEngine.isKeyHeld(4)) {
            applyThrottle();
        }
        if (GameEngine.isKeyPressed(7)) {
            prepareTurnLeft();
        } else if (GameEngine.isKeyPressed(9)) {
            prepareTurnRight();
        }
    }

    /**
     * The frame's state the units share: the alert level falls after a quiet while (updateAlert).
     * The damage sprites (updateSprites) paint, so GameEngine.drawUnits plays them.
     */
    static void updateShared() {
        updateAlert();
    }

    /**
     * Draws the unit over the map: vehicles through drawEntity (the marks under them) and
     * updateAndDraw, the player's unit through draw (shadow, sprite by its mode, health bar,
     * marker and particles), the others through updateUnit2 (with their selection, health and
     * target marks); in the chase (mode 11) drawNitroBar draws the player's catch gauge.
     */
    void drawFrame() {
        if (owner.kind == 2 || owner.kind == 3) {
            drawEntity();
            updateAndDraw();
        } else if (owner == GameEngine.player) {
            draw();
        } else {
            updateUnit2();
        }
        if (owner == GameEngine.player && mode2 == 11) {
            drawNitroBar();
        }
    }
}
