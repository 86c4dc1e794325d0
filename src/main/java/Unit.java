import javax.microedition.lcdui.Graphics;

/**
 * An entity on the map, driven by its UnitController. Positions, sizes and speeds are 8.8 fixed
 * point map pixels; the units on the map are a list linked through next, from activeHead.
 */
class Unit {
    // the list of the units on the map, and the per-cell lists of the fixed obstacles
    static Unit activeHead;
    /** Per map cell (GameEngine.cellAt), the first obstacle of the cell; null while none are placed. */
    static Unit[] allUnits;
    /** The up to four cells of allUnits that a search covers, -1 for none. */
    static int[] cellBuckets = {-1, -1, -1, -1};
    Unit next;

    // shared state
    /** A frame's bounds (left, top, right, bottom), filled by KeyCodes.getFrameBounds. */
    static int[] clipBounds = new int[4];
    /** The box that effects are laid around: baseDx[0] its left, baseDy[1] its top, boxWidth[0] its width. */
    static int[] baseDx = new int[2];
    static int[] baseDy = new int[2];
    static int[] boxWidth = new int[2];
    /** The driven unit's heading in the last frame (the driving code keeps it in both). */
    static int oldting;
    static int BASE_VELOCITY_X24;
    /** Counted up by the controllers while they idle. */
    static int cameraY;
    static int pointerX;
    static int pointerY;
    static boolean laneHorizontal;
    static int laneTimer;
    static int globalMode;
    /** The screen point where the view of the map starts. */
    static int originX;
    static int originY;
    /** The area (pixels) moveBy keeps units in; none while right <= left. */
    static int areaLeft;
    static int areaTop;
    static int areaRight;
    static int areaBottom;

    // kind, type and look
    int kind;
    int category;
    int spriteIndex;
    int variant;
    int skin;
    int itemType;
    int templateId;
    int typeIndex;
    int traits;
    int groupId;
    int ownerIndex;
    int flags;
    int clipFlags;
    SpriteAnimator sprite = new SpriteAnimator();
    UnitController behavior;
    /** The script row the unit follows, -1 for none. */
    short targetIndex = -1;

    // position, motion and height
    int posX;
    int posY;
    int prevX;
    int prevY;
    int velocityX;
    int velocityY;
    int speed;
    int moveSpeed;
    int maxSpeed;
    int acceleration;
    int pushX;
    int pushY;
    int targetX;
    int targetY;
    int restY;
    int moveY;
    int lastSnapX;
    int hoverIndex;
    byte direction;
    int angle;
    int layer;
    int lastLayer;
    int level;
    int depth;
    int elevation;
    int depthOrder;
    int terrain;
    int sizeX;
    int sizeY;

    // the box on the map: histX (left, top, right, bottom) and bounds2/histY/histW/histH (left,
    // top, width, height) in 8.8, bounds (left, top, width, height, right, bottom) in pixels, attrA
    // the four corners in pixels (left top, right top, right bottom, left bottom)
    int[] histX = new int[4];
    int[] bounds2 = new int[1];
    int[] histY = new int[1];
    int[] histW = new int[1];
    int[] histH = new int[1];
    int[] bounds = new int[6];
    int[] attrA = new int[8];
    int[] edgeOffsets = new int[8];
    int hitLeft;
    int cooldown2;
    int delay2;
    int animFrame;

    // life, combat and timers
    /** The hit points. */
    int ammo;
    int maxHp;
    boolean dead;
    boolean isDying;
    boolean frozen;
    boolean immobile;
    boolean blockedByObstacle;
    Unit blocker;
    /** The unit carrying or holding this one. */
    Unit owner;
    /** The attack slot the unit holds (GameEngine.releaseSlot frees it), -1 for none. */
    int attackCooldown = -1;
    int comboLevel;
    int mode;
    int delay;
    int baseDelay;
    int attrB;
    int attrC;
    int baseFrame;
    int frameCount;
    /** The frame shown while the unit plays no animation. */
    int frameIndex;

    /**
     * params needs at least 12 entries. The controller's unit and owner both start as this unit.
     */
    Unit(int[] params) {
        kind = params[0];
        spriteIndex = params[1];
        posX = params[2];
        posY = params[3];
        direction = (byte) params[4];
        targetIndex = (short) params[10];
        flags = params[11];
        behavior = new UnitController();
        behavior.unit = this;
        behavior.owner = this;
    }

    // the list of units

    /**
     * Creates a unit from the spawn parameters (0 kind, 1 sprite, 2 and 3 position in pixels, 4
     * direction, 5 animation or -1, 6 frame, 10 script row, 11 flags; for vehicles 1 is the class
     * and 6 the heading), sets it up through its controller (UnitController.setUp) and puts it at
     * the head of the list.
     */
    static Unit spawn(int[] params) {
        Unit unit = new Unit(params);
        unit.behavior.setUp(params);
        // New units go to the head, so the list runs newest first.
        unit.next = activeHead;
        activeHead = unit;
        return unit;
    }

    /** Takes the unit out of the unit list, or out of its cell's obstacle list. */
    void removeFromList() {
        // These are tried in turn: the head of the unit list, the rest of that list, then each
        // cell's obstacle list, where the unit may be the cell's first entry.
        if (activeHead == this) {
            activeHead = next;
        } else if (!unlinkAfter(activeHead) && allUnits != null) {
            for (int i = 0; i < allUnits.length; i++) {
                if (allUnits[i] == this) {
                    allUnits[i] = next;
                    break;
                }
                if (unlinkAfter(allUnits[i])) {
                    break;
                }
            }
        }
        // next is cleared last, after every unlinking step has read it. A unit in no list only
        // loses its link.
        next = null;
    }

    /** Unlinks this unit from the list that goes on from head (head itself excluded). */
    private boolean unlinkAfter(Unit head) {
        for (Unit u = head; u != null; u = u.next) {
            if (u.next == this) {
                u.next = next;
                return true;
            }
        }
        return false;
    }

    static void removeUnit(Unit unit) {
        unit.removeFromList();
    }

    /** The unit dies: no hit points, no motion; it stays on the map for its death animation. */
    static void killUnit(Unit unit) {
        unit.ammo = 0;
        unit.dead = true;
        unit.isDying = true;
        // Only hit points and motion are cleared; the position stays and the unit stays in the
        // list.
        unit.stopMoving();
    }

    /**
     * The nearest living unit with a controller, other than origin and exclude: of origin's team
     * when sameTeam, else of another team; only units on screen when visibleOnly.
     */
    static Unit findNearest(Unit origin, Unit exclude, boolean sameTeam, boolean visibleOnly) {
        Unit nearest = null;
        int best = Integer.MAX_VALUE;
        for (Unit u = activeHead; u != null; u = u.next) {
            // origin must have a controller, since its team is read. exclude may be null.
            if (u == origin || u == exclude || u.dead || u.behavior == null
                    || (u.behavior.teamId == origin.behavior.teamId) != sameTeam
                    || visibleOnly && !isVisible(u, false)) {
                continue;
            }
            int d = origin.distanceTo(u);
            // Strict < keeps the first of equally near units, the newest in list order.
            if (d < best) {
                best = d;
                nearest = u;
            }
        }
        return nearest;
    }

    /** Clears the list, the obstacles and the shared state, for a new level. */
    static void resetGlobals() {
        activeHead = null;
        allUnits = null;
        for (int i = 0; i < cellBuckets.length; i++) {
            // -1, not 0, is the mark for no cell.
            cellBuckets[i] = -1;
        }
        oldting = BASE_VELOCITY_X24 = 0;
        cameraY = pointerX = pointerY = laneTimer = globalMode = 0;
        laneHorizontal = false;
        originX = originY = 0;
        areaLeft = areaTop = areaRight = areaBottom = 0;
    }

    static void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    static void setBounds(int left, int top, int right, int bottom) {
        areaLeft = left;
        areaTop = top;
        areaRight = right;
        areaBottom = bottom;
    }

    static void setGlobalMode(int mode) {
        globalMode = mode;
    }

    static int getCategory(Unit unit) {
        return unit.category;
    }

    /** The animation the unit's sprite plays, -1 for none. */
    static int getAnimationId(Unit unit) {
        return unit.sprite.sequenceIndex;
    }

    /** The animation a unit holding this one plays: the same as this one's. */
    int holdAnimId() {
        return getAnimationId(this);
    }

    // effects

    /** An effect of the given type at x, y (8.8); the other parameters are not used by the effects. */
    static void spawnEffect(int type, int x, int y, int param1, int param2, int param3) {
        GameEngine.spawnEffect(x, y, type);
    }

    /** amount effects of the given kind scattered within 16 pixels of the unit; layer is not used by the effects. */
    static void emitParticle(Unit source, int kind, byte layer, int amount) {
        for (int i = 0; i < amount; i++) {
            GameEngine.spawnEffect(source.posX + (GameCanvas.random(-16, 17) << 8), source.posY + (GameCanvas.random(-16, 17) << 8), kind);
        }
    }

    static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        GameCanvas.drawLine(GameCanvas.graphics, x1, y1, x2, y2);
        GameCanvas.drawLine(GameCanvas.graphics, x2, y2, x3, y3);
        GameCanvas.drawLine(GameCanvas.graphics, x3, y3, x1, y1);
    }

    // directions and distances

    /**
     * The heading of the vector dx, dy as an 8.8 angle of a 256 turn, such that dx goes with the
     * cosine and dy with the sine (0 is right, 64 down, 128 left, 192 up): the heading of
     * direction d of 16 is 256 - 16 * d, as the code counts it.
     */
    static int angleBetween(int dx, int dy) {
        // The zero vector has no heading and gives 0, right.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // This tries all 256 headings and keeps the one with the largest dot product with dx, dy,
        // the first on ties. dx 0, dy 256 picks 64 (down) and returns 64 << 8 = 16384.
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * GameCanvas.cos(a) + (long) dy * GameCanvas.cos(GameCanvas.quarterTurn - a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best << 8;
    }

    /** The nearest of the 16 directions of the vector dx, dy: 0 right, 4 up, 8 left, 12 down. */
    static int directionTo(int dx, int dy) {
        int a = angleBetween(dx, dy) >> 8;
        // This parses as ((256 - a + 8) >> 4) & 15, where the 8 rounds to the nearest of 16. a 0
        // gives 0, a 64 gives 12, a 192 gives 4, and a 9 gives 15; 16 wraps to 0 through the mask.
        return 256 - a + 8 >> 4 & 15;
    }

    int directionTo(Unit other) {
        return directionTo(other.posX - posX, other.posY - posY);
    }

    int directionToPoint(int x, int y) {
        return directionTo(x - posX, y - posY);
    }

    int distanceTo(Unit other) {
        return GameCanvas.distance(other.posX - posX, other.posY - posY);
    }

    int distanceToPoint(int x, int y) {
        return GameCanvas.distance(x - posX, y - posY);
    }

    int getPosX() {
        return posX;
    }

    int getPosY() {
        return posY;
    }

    int getTileX() {
        // 1 << 8 - 1 is 1 << 7, 128, half a pixel, so the position is rounded to the nearest pixel
        // before the division. 18.5 pixels (0x1280) gives pixel 19.
        return (posX + (1 << 8 - 1) >> 8) / GridMetrics.CELL_SIZE;
    }

    int getTileY() {
        return (posY + (1 << 8 - 1) >> 8) / GridMetrics.CELL_SIZE;
    }

    /** Puts the unit at the centre of its cell. */
    void snapToGrid() {
        // This parses as (tile * CELL_SIZE + CELL_SIZE / 2) << 8. With a cell size of 16, tile 3
        // gives pixel 56.
        posX = getTileX() * GridMetrics.CELL_SIZE + GridMetrics.CELL_SIZE / 2 << 8;
        posY = getTileY() * GridMetrics.CELL_SIZE + GridMetrics.CELL_SIZE / 2 << 8;
    }

    /** Whether the unit's position (pixels) is inside the rectangle, right and bottom excluded. */
    boolean isInsideRect(int left, int top, int right, int bottom) {
        int x = posX + (1 << 8 - 1) >> 8;
        int y = posY + (1 << 8 - 1) >> 8;
        return x >= left && x < right && y >= top && y < bottom;
    }

    boolean hasFlag(int flag) {
        // Every bit of flag must be set; flag 0 always matches.
        return (flags & flag) == flag;
    }

    void markTargeted() {
        flags |= 0x20000000;
    }

    // the map under the unit

    /** The tile info (height in the low 5 bits, type in 0xe0) of the cell under the unit. */
    int tileInfo() {
        return GameEngine.tileAt(GameEngine.tileIndex(0, posX + (1 << 8 - 1) >> 8, posY + (1 << 8 - 1) >> 8));
    }

    /** Whether the unit stands on a ramp, between two heights. */
    static boolean isOnOpenGround(Unit unit) {
        return GameEngine.isRamp(unit.tileInfo());
    }

    /** Whether the unit is above the height of the ground under it. */
    static boolean isAirborne(Unit unit) {
        // ~0xe0 keeps everything but the type bits; for an info byte of 0 to 255 that is the 5-bit
        // height.
        return unit.layer > (unit.tileInfo() & ~0xe0);
    }

    /** Units with traits bit 0x40 swim. */
    boolean canSwim() {
        return (traits & 0x40) != 0;
    }

    /**
     * Settles the unit where it stands: it takes the height of the ground under it, and the answer
     * is whether the spot is blocked, by a wall or, when withUnits, by a solid unit (flag 0x100),
     * which becomes its blocker.
     */
    static boolean tryMove(Unit unit, boolean withUnits) {
        int info = unit.tileInfo();
        // A height of 31 is not taken as a height, so the unit keeps its layer. canSee likewise
        // never counts 31 as higher ground.
        if ((info & ~0xe0) != 31) {
            unit.layer = info & ~0xe0;
        }
        // A tile of type 128 blocks by itself, with no blocker.
        if ((info & 0xe0) == 128) {
            unit.blocker = null;
            return true;
        }
        if (withUnits) {
            // Only this unit's box is refreshed; the other units' boxes are used as they were last
            // computed.
            unit.updateBounds();
            for (Unit u = activeHead; u != null; u = u.next) {
                // Solid units less than two heights apart block, and the first found in list order
                // becomes the blocker.
                if (u != unit && (u.flags & 0x100) != 0 && Math.abs(u.layer - unit.layer) < 2 && u.collidesWith(unit)) {
                    unit.blocker = u;
                    return true;
                }
            }
        }
        return false;
    }

    // motion

    /** Moves the unit by dx, dy (8.8), keeping the position it leaves and the area set by setBounds. */
    static void moveBy(Unit unit, int dx, int dy) {
        // The position left is saved before the move, for resolveCollision to go back to.
        unit.prevX = unit.posX;
        unit.prevY = unit.posY;
        unit.lastLayer = unit.layer;
        unit.posX += dx;
        unit.posY += dy;
        // The area applies only while right > left. Its edges are inclusive, in pixels shifted to
        // 8.8.
        if (areaRight > areaLeft) {
            unit.posX = Math.max(areaLeft << 8, Math.min(areaRight << 8, unit.posX));
            unit.posY = Math.max(areaTop << 8, Math.min(areaBottom << 8, unit.posY));
        }
    }

    /**
     * Starts the unit's path of this frame where it stands (prevX, prevY, lastLayer): the move
     * along its velocity is UnitController.move's (update(false)), which goes back there when
     * the move is blocked.
     */
    void updatePath() {
        prevX = posX;
        prevY = posY;
        lastLayer = layer;
    }

    /** Drops the point the unit heads for, and stops it. */
    void clearPath() {
        targetX = targetY = 0;
        stopMoving();
    }

    void stopMoving() {
        speed = 0;
        velocityX = velocityY = 0;
    }

    /** Whether the unit's last move took it anywhere (its velocity may have been zeroed since). */
    boolean isMoving() {
        return posX != prevX || posY != prevY;
    }

    /**
     * Brings speed to moveSpeed by at most acceleration per call, and at most to maxSpeed; without
     * a moveSpeed (0) the speed, which the controls set, is only kept within maxSpeed.
     */
    void updateSpeedLevel() {
        if (moveSpeed == 0) {
            if (maxSpeed > 0) {
                // Speed may be negative and is held within maxSpeed either way; a maxSpeed of 0
                // leaves it unbounded.
                speed = Math.max(-maxSpeed, Math.min(maxSpeed, speed));
            }
            return;
        }
        // A moveSpeed above maxSpeed is capped. Without acceleration the step is the whole gap,
        // reached in one call; from 0 toward 512 in steps of 128 takes four calls.
        int goal = maxSpeed > 0 && moveSpeed > maxSpeed ? maxSpeed : moveSpeed;
        int step = acceleration > 0 ? acceleration : Math.abs(goal - speed);
        if (speed < goal) {
            speed = Math.min(goal, speed + step);
        } else if (speed > goal) {
            speed = Math.max(goal, speed - step);
        }
    }

    /** A unit that was set up puts itself in play: alive and with its box. */
    void activate() {
        dead = false;
        isDying = false;
        frozen = false;
        updateBounds();
    }

    /**
     * This unit is carried by carrier: taken up where it lies, then (called again by the same
     * carrier) it goes along with the carrier's last move.
     */
    void carry(Unit carrier) {
        // The first call by a new carrier only records it. Later calls move the unit by the
        // carrier's last step and put it on the carrier's layer.
        if (owner == carrier) {
            posX += carrier.posX - carrier.prevX;
            posY += carrier.posY - carrier.prevY;
            layer = carrier.layer;
        }
        owner = carrier;
    }

    void drop(Unit carrier) {
        // Only its own carrier can drop it.
        if (owner == carrier) {
            owner = null;
        }
    }

    // collisions between units

    /** Whether the boxes of the two units overlap. */
    boolean collidesWith(Unit other) {
        // The comparisons are strict, so boxes that only touch along an edge do not overlap.
        return histX[0] < other.histX[2] && other.histX[0] < histX[2] && histX[1] < other.histX[3] && other.histX[1] < histX[3];
    }

    /** A mover overlapping the fixed unit goes back to where it was. */
    static void resolveCollision(Unit fixed, Unit mover) {
        // Both boxes are refreshed first so the test uses the frames shown now. The mover goes
        // back to prevX, prevY, the start of its last moveBy or updatePath.
        fixed.updateBounds();
        mover.updateBounds();
        if (fixed.collidesWith(mover)) {
            mover.posX = mover.prevX;
            mover.posY = mover.prevY;
            mover.updateBounds();
        }
    }

    /** A mover overlapping the other unit is pushed away from it in the next move. */
    static void resolveCollision2(Unit other, Unit mover) {
        other.updateBounds();
        mover.updateBounds();
        if (other.collidesWith(mover)) {
            pushApart(other, mover);
        }
    }

    /** The unit is pushed away from the units of kinds 2 to 4 that it overlaps. */
    static void separateFromNeighbours(Unit unit) {
        unit.updateBounds();
        for (Unit u = activeHead; u != null; u = u.next) {
            // Only living units of kinds 2 to 4 that are less than two heights apart count.
            if (u != unit && u.kind >= 2 && u.kind <= 4 && !u.dead && Math.abs(u.layer - unit.layer) < 2) {
                u.updateBounds();
                if (u.collidesWith(unit)) {
                    pushApart(u, unit);
                }
            }
        }
    }

    /** One pixel of push (8.8) away from other, along the axis where the units are farther apart. */
    private static void pushApart(Unit other, Unit mover) {
        // Pushes add up over calls. Equal distances push along x, and units at the same point push
        // toward +x.
        int dx = mover.posX - other.posX;
        int dy = mover.posY - other.posY;
        if (Math.abs(dx) >= Math.abs(dy)) {
            mover.pushX += dx < 0 ? -(1 << 8) : 1 << 8;
        } else {
            mover.pushY += dy < 0 ? -(1 << 8) : 1 << 8;
        }
    }

    // the box

    /** The box of the frame shown now (its fixed frame while no animation plays). */
    void tick() {
        // sequenceIndex -1 means no animation plays, and then the fixed frameIndex gives the box.
        computeBox(sprite.sequenceIndex >= 0 ? sprite.currentFrame() : frameIndex);
    }

    /** The boxes and corners of the unit, from the frame shown now. */
    void updateBounds() {
        tick();
        fillBoxes();
    }

    /** The boxes and corners of the unit, from the given frame. */
    void computeBounds(int frame) {
        computeBox(frame);
        fillBoxes();
    }

    /** histX from the frame's rectangle around the position; an empty box without a frame. */
    private void computeBox(int frame) {
        KeyCodes s = sprite.sequence;
        // Without a sequence or a frame, the box is a point at the position.
        if (s == null || frame < 0) {
            histX[0] = histX[2] = posX;
            histX[1] = histX[3] = posY;
            return;
        }
        // The frame's offsets and sizes are pixels, shifted to 8.8.
        histX[0] = posX + (s.getFrameOffsetX(frame) << 8);
        histX[1] = posY + (s.getFrameOffsetY(frame) << 8);
        histX[2] = histX[0] + (s.getFrameWidth(frame) << 8);
        histX[3] = histX[1] + (s.getFrameHeight(frame) << 8);
    }

    private void fillBoxes() {
        bounds2[0] = histX[0];
        histY[0] = histX[1];
        histW[0] = histX[2] - histX[0];
        histH[0] = histX[3] - histX[1];
        // Each edge is rounded to the nearest pixel, and the width is the difference of the
        // rounded edges.
        int left = histX[0] + (1 << 8 - 1) >> 8;
        int top = histX[1] + (1 << 8 - 1) >> 8;
        int right = histX[2] + (1 << 8 - 1) >> 8;
        int bottom = histX[3] + (1 << 8 - 1) >> 8;
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right - left;
        bounds[3] = bottom - top;
        bounds[4] = right;
        bounds[5] = bottom;
        fillCorners(left, top, right, bottom, attrA);
    }

    private static void fillCorners(int left, int top, int right, int bottom, int[] corners) {
        corners[0] = left;
        corners[1] = top;
        corners[2] = right;
        corners[3] = top;
        corners[4] = right;
        corners[5] = bottom;
        corners[6] = left;
        corners[7] = bottom;
    }

    /** The four corners (pixels) of the unit's box in the first frame of the given animation. */
    static void fillCorners(Unit unit, int anim, int[] corners) {
        KeyCodes s = unit.sprite.sequence;
        int[] box = unit.histX;
        // computeBox writes histX, so the box is saved and put back. bounds and the other boxes
        // keep their values.
        int l = box[0], t = box[1], r = box[2], b = box[3];
        unit.computeBox(s != null && anim >= 0 ? s.getModuleFlags(anim, 0) : unit.frameIndex);
        fillCorners(box[0] + (1 << 8 - 1) >> 8, box[1] + (1 << 8 - 1) >> 8, box[2] + (1 << 8 - 1) >> 8, box[3] + (1 << 8 - 1) >> 8, corners);
        box[0] = l;
        box[1] = t;
        box[2] = r;
        box[3] = b;
    }

    // animation and drawing

    /** Places the sprite at the unit's place on screen and plays the frame time. */
    void updateAnimation() {
        sprite.setPosition((posX + (1 << 8 - 1) >> 8) - SpriteAnimator.cellState[0][13] + originX, (posY + (1 << 8 - 1) >> 8) - SpriteAnimator.getCellY(0) + originY);
        advanceFrame();
    }

    void advanceFrame() {
        sprite.advance(GameCanvas.frameTime);
    }

    /** Restarts the animation played now. */
    void resetAnimation() {
        sprite.seekFrame(0);
    }

    boolean isAnimationDone() {
        return sprite.isFinished();
    }

    /** Plays the animation from the given frame, once or (loop) over and over. */
    void setAnimation(int anim, int frame, boolean loop) {
        // A looping animation plays with count -1; a single play uses count 1.
        sprite.playSequence(anim, loop ? -1 : 1);
        sprite.seekFrame(frame);
    }

    /** The sprite is mirrored while flag 0x800 is set. */
    void applyFacing() {
        // Transform 2 is the mirrored one, the value canStand tests.
        sprite.setTransform((flags & 0x800) != 0 ? 2 : 0);
    }

    /** Whether the frame that render draws next faces the mirrored way. */
    boolean renderMirrored;

    /** Whether the sprite is drawn mirrored. */
    boolean canStand() {
        return sprite.getTransform() == 2;
    }

    /**
     * The first step of drawing a frame (the code calls it, then renders with the frame's flags):
     * whether the unit faces the mirrored way.
     */
    void render(KeyCodes anim, int frame, boolean mirrored) {
        renderMirrored = mirrored;
    }

    /**
     * Draws a frame of the sprite at the sprite's place with the frame's own flip flags, turned
     * the way the unit faces.
     */
    void render(KeyCodes anim, int frame, int flags) {
        if (anim != null && frame >= 0) {
            // Mirroring flips bit 0 of the frame's flags, the same flip that draw passes as 1 for
            // a mirrored sprite.
            anim.paintFrameModule(GameCanvas.graphics, frame, sprite.x, sprite.y, renderMirrored ? flags ^ 1 : flags, 0, 0);
        }
    }

    /** Draws the frame shown now at the given point of g. */
    void draw(Graphics g, int x, int y) {
        if (sprite.sequence != null && sprite.sequenceIndex >= 0) {
            sprite.sequence.paintModule(g, sprite.sequenceIndex, sprite.frameIndex, x, y, canStand() ? 1 : 0, 0, 0);
        } else if (sprite.sequence != null && frameIndex >= 0) {
            sprite.sequence.paintFrameModule(g, frameIndex, x, y, canStand() ? 1 : 0, 0, 0);
        }
    }

    // seeing units

    /** Whether the unit is outside the view by more than 32 pixels. */
    static boolean isCulled(Unit unit) {
        // Positions are taken relative to the camera and rounded to pixels. A unit exactly 32
        // pixels past an edge still counts as in view.
        int x = unit.posX - GameEngine.cameraX + (1 << 8 - 1) >> 8;
        int y = unit.posY - GameEngine.cameraY + (1 << 8 - 1) >> 8;
        return x < -32 || y < -32 || x > GameCanvas.viewWidth + 32 || y > GameCanvas.viewHeight + 32;
    }

    /** Whether the living unit is on screen; when strict, also not hidden by a tile of type 64. */
    static boolean isVisible(Unit unit, boolean strict) {
        // Type 64 hides a unit only in a strict test.
        return !unit.dead && !isCulled(unit) && !(strict && (unit.tileInfo() & 0xe0) == 64);
    }

    /**
     * Whether viewer sees other: less than two heights apart (the same height when strict) and no
     * wall, nor ground higher than both, on the line between them (tested every half cell).
     */
    static boolean canSee(Unit viewer, Unit other, boolean strict) {
        // A strict test needs the same layer; otherwise the layers may be at most one apart. A
        // missing or dead unit is never seen.
        if (other == null || other.dead || Math.abs(viewer.layer - other.layer) > (strict ? 0 : 1)) {
            return false;
        }
        int top = Math.max(viewer.layer, other.layer);
        int dx = other.posX - viewer.posX;
        int dy = other.posY - viewer.posY;
        // CELL_SIZE << 7 is half a cell in 8.8. Units three cells apart give 7 steps and 6 tested
        // points. The two ends are not tested, and units less than half a cell apart test nothing.
        int steps = GameCanvas.distance(dx, dy) / (GridMetrics.CELL_SIZE << 7) + 1;
        for (int i = 1; i < steps; i++) {
            // dx / steps is truncated before the multiply, so the points may fall slightly short
            // of the far end.
            int x = viewer.posX + dx / steps * i + (1 << 8 - 1) >> 8;
            int y = viewer.posY + dy / steps * i + (1 << 8 - 1) >> 8;
            int info = GameEngine.tileAt(GameEngine.tileIndex(0, x, y));
            // Type 128 blocks, and so does a height above the higher of the two units; a height of
            // 31 never blocks.
            if ((info & 0xe0) == 128 || (info & ~0xe0) != 31 && (info & ~0xe0) > top) {
                return false;
            }
        }
        return true;
    }
}
