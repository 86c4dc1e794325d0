import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-unit control state. Static fields are shared by every controller.
 */
class UnitController implements GridMetrics {

	int timer;
	int delay;

	final byte[] stateBytes;

	public Unit  target;
	static boolean placeholderHasHP = false;
	public Unit  target2;

	public int   flags;
	public int   kills;
	public int   posX;
	public short facing;
	public Unit  owner;
	public static int maxSpeed=100;
	public static int attackRange3 = 40;
	public static int lastDirection = -1;
	Unit[] pathNodes;
	public static short[][] tileMap = new short[15][7];

	int action;
	boolean canAttack2;
	public boolean airborne;
	public boolean isDefending;
	public boolean drifting;
	public int     actionCooldown;

	int idleTicks;
	boolean isFrozen;
	public boolean boosting;
	public static boolean debugMode;
	public static boolean cheatEnabled;
	int[]   pathPoints;
	int fleeY;
	int bufferX;
	int          accumulatedMove;
	int bufferZ;
	static int flashIntensity;
	static int flashStyleA;
	static int flashStyleB;
	static int flashStyleC;
	static int flashStyleD;
	static int actionPattern;
	static int aggroCount;
	static int flashTimer;
	public static int frontWidth;
	public static int frontHeight;
	public static int backWidth;
	public static int backHeight;
	public static int terrainType;
	public int         cooldownLeft;
	int boxX;
	int boxY;
	int boxHeight;
	int shakeDuration;
	int shakePhase;
	int boxX2;
	int boxY2;
	public static int mode2;
	public int animId;// current animation index of the unit
	public int animDir;
	static int eventTimer;
	public static boolean diagonalLock;
	public static Image[] icons;
	public static int fontSize;
	public static int[][] paletteTable;
	public int iconX;
	static short[][] classStatTable;
	public static byte[] moveBuffer;
	public static int[] cellCounts;

    public void updateTerrain() {
        if (boxHeight > 0) // skip while a shake is running
        {
            return;
        }
        if (terrainType == -1)// determine initial value for type
        {
        	// The first call only records the tile, so no body draw fires for the starting tile.
        	terrainType = GameLogic.getTileValue(0,(owner.posX + (1 << (8-1))) >> 8,
                (owner.posY + (1 << (8-1))) >> 8);

            return;
        }
        int t = GameLogic.getTileValue(0, (owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8);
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
        shakePhase=MainCanvas.randomRange(0, 256);// random start phase
    }


	public void stepShake() {
		if (boxHeight <= 0)
        {
            return;
        }
		// Amplitude falls linearly with the time left; with 128 of 256 left the offset is half of
		// sine*box. shakeDuration is positive here because boxHeight starts equal to it.
		boxX2=((MainCanvas.sine(shakePhase)*boxX+(1<<(8-1)))>>8)*boxHeight/shakeDuration;
        int mirroredPhase=-shakePhase&0xff;
        boxY2=((MainCanvas.sine(MainCanvas.quarter-mirroredPhase)*boxY+(1<<(8-1)))>>8)*boxHeight/shakeDuration;
        // The phase moves 81 of 256 steps per call, wrapped to 0-255.
        shakePhase+=81;
        shakePhase=shakePhase&0xff;
        boxHeight-=MainCanvas.frameTime;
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
        GameLogic.queueDrawAt(Unit.baseDx[0] + Unit.boxWidth[0]+(8<<8),
        		Unit.baseDy[1] , 68, 0);
        GameLogic.queueDrawAt(Unit.baseDx[0] - (8<<8),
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

    public boolean isMoving() {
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
     * Folds directions 2 and 3 into 1 and 5 into 4, so those directions share one actionSlots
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

	public void updateAnimation(){
    	// Skill animations (81 and up) set for the selected unit are not applied while its skill
    	// is pending.
    	if ((GameLogic.selectedUnit != owner)||!GameLogic.pendingSkill||(animId < 81)){
    		applyEffect(this,animId, owner.direction, animDir);
    	}
    	// eventTimer is static, so it drops once per controller on every call.
    	eventTimer-=MainCanvas.frameTime;
    	if(owner==GameLogic.selectedUnit)
    		updateCursorPosition();
    }

    public void updateCursorPosition() {
    	GameLogic.refreshCursor();
		SpriteAnimator sprite=owner.sprite;
	    int offsetX = ((owner.posX + (1 << (8 - 1))) >> 8)
		- SpriteAnimator.cellState[0][13];
	    int offsetY = ((owner.posY + (1 << (8 - 1))) >> 8)
		- SpriteAnimator.computeOffsetY(0);
	    int x=offsetX;
    	sprite.x=x;
		sprite.y=offsetY;
    }

    public void computeMove(int[] deltas) {
    	computeMoveInput(deltas, false);
    }

    public void computeMoveInput(int[] deltas, boolean allowHold) {
    	// Only left and right honour allowHold. Up, down and the diagonals always use a fresh
    	// press, and later checks overwrite earlier ones. deltas is never cleared here, so an
    	// entry no key touches keeps the caller's value.
    	if (((!allowHold && (GameLogic.isKeyPressed(3) || GameLogic
                .isKeyPressed(10))) || (allowHold && (GameLogic
                .isKeyHeld(3) || GameLogic
                .isKeyHeld(10))))) {
            if (pathNodes[2] != null) {
                setSquadMode(2);
            }
            deltas[0] = -1;
            owner.direction = 2;

        }
        if (((!allowHold && (GameLogic
                .isKeyPressed(4) || GameLogic
                .isKeyPressed(12))) || (allowHold && (GameLogic
                .isKeyHeld(4) || GameLogic
                .isKeyHeld(12))))) {
            deltas[0] = 1;
            if (pathNodes[0] != null) {
                setSquadMode(0);
            }
            owner.direction = 0;

        }
        if(GameLogic.isKeyPressed(1) || GameLogic.isKeyPressed(8)){
        	deltas[1] = -1;
            owner.direction = 1;
        }
        if(GameLogic.isKeyPressed(2) || GameLogic.isKeyPressed(14)){
            deltas[1] = 1;
            owner.direction = 3;
        }
        if(GameLogic.isKeyPressed(7)){
            deltas[0] = -1;
            deltas[1] = -1;
            owner.direction = 1;
        }
        if(GameLogic.isKeyPressed(9)){
            deltas[0] = 1;
            deltas[1] = -1;
            owner.direction = 1;
        }
        if(GameLogic.isKeyPressed(13)){
            deltas[0] = -1;
            deltas[1] = 1;
            owner.direction = 3;
        }
        if(GameLogic.isKeyPressed(15)){
            deltas[0] = 1;
            deltas[1] = 1;
            owner.direction = 3;
        }

        // diagonal keys toggle the facing while no diagonal was held before
        if(GameLogic.isKeyPressed(7)){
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
        if(GameLogic.isKeyPressed(9)){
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

        if(GameLogic.isKeyPressed(13)){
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
        if(GameLogic.isKeyPressed(15)){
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
        if (GameLogic.isKeyPressed(3) || GameLogic.isKeyPressed(10)) {
            deltas[0] = -1;
        }
        if (GameLogic.isKeyPressed(4) || GameLogic.isKeyPressed(12)) {
            deltas[0] = 1;
        }
        if(GameLogic.isKeyPressed(1) || GameLogic.isKeyPressed(8)){
        	deltas[1] = -1;
        }
        if(GameLogic.isKeyPressed(2) || GameLogic.isKeyPressed(14)){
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

	    	boolean targetable = (GameLogic.pendingIndex != -1) && ((unitcontroller.owner.flags & 0x800) == 0x800) && ((unitcontroller.owner.flags&0x800000)!=0x800000)&&((unitcontroller.owner.flags&0x1000)!=0x1000)
	                && ((GameLogic.currentKey == 356) || (GameLogic.currentKey == 355) || (GameLogic.currentKey == 307) || (GameLogic.currentKey == 361));

	        if (GameLogic.selectedUnit.controller.target == unitcontroller.owner
	                || GameLogic.selectedUnit.controller.target2 == unitcontroller.owner
	                || ((unitcontroller.target == GameLogic.selectedUnit) && (unitcontroller.stateBytes[3] == 9))
	                || ((unitcontroller.target2 == GameLogic.selectedUnit) && (unitcontroller.stateBytes[3] == 9))
	                || unitcontroller.isActionable(false)
	                || ((unitcontroller.owner.flags & 0x20000000) != 0) || targetable) {

	            KeyCodes health = GameLogic.uiElements[16];
	            int i = 156;
	            // maxHp must be non-zero.
	            int percent = unitcontroller.owner.ammo * 100 / unitcontroller.owner.maxHp;
	            health.drawFrame(MainCanvas.screenGraphics,i, x, y, 0, 0, 0);
	            health.getFrameBounds(155  , 0, Unit.clipBounds, 0);
	            int barWidth = Unit.clipBounds[2] - Unit.clipBounds[0];
	            int clipX = barWidth - barWidth * percent / 80 + x + Unit.clipBounds[0];
	            int clipY = y + Unit.clipBounds[1];
	            int barHeight = Unit.clipBounds[3] - Unit.clipBounds[1];
	            MainCanvas.fillRect(MainCanvas.screenGraphics, clipX, clipY, barWidth << 1, barHeight);
	            // The frame reflects cooldown first, then whether the unit is highlighted.
	            if(unitcontroller.actionCooldown>0){
	            	health.drawFrame(MainCanvas.screenGraphics, 154, x, y, 0, 0, 0);
	            }else{
	            	if(((unitcontroller.owner.flags&0x20000000)==0)&&!targetable
	                    &&((unitcontroller.owner.flags&0x20)==0)){
	            		health.drawFrame(MainCanvas.screenGraphics,187, x, y, 0, 0, 0);
	            	}else{
	            		health.drawFrame(MainCanvas.screenGraphics, 155, x, y, 0, 0, 0);
	            	}
	            }

	            MainCanvas.fillRect(MainCanvas.screenGraphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 40);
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

        int actionPct = GameLogic.actionSlots[UnitController
                .normalizeDirection(stateBytes[0])];
        // && binds tighter than ||, so the idleTicks test applies only together with the three
        // stateBytes[0] exclusions.
        if ((owner == GameLogic.selectedUnit) && (GameLogic.pendingSkill
                        || idleTicks < (GameLogic.getActionDuration(stateBytes[0], 4) / 2)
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
		if(!GameLogic.pendingSkill)return;
		    if ((GameLogic.actionSlots[UnitController
                .normalizeDirection(stateBytes[0])]
                & ~0xffff) != 0) {
            GameLogic.actionSlots[UnitController
                    .normalizeDirection(stateBytes[0])] &= ~0xffff;

            if ((idleTicks > GameLogic.getActionDuration(stateBytes[0], 5))) {
                GameLogic.actionSlots[UnitController
                              .normalizeDirection(stateBytes[0])] = ((GameLogic.actionSlots[UnitController
                              .normalizeDirection(stateBytes[0])] >> 16) -1) <<16;

            	GameLogic.actionSlots[UnitController
                        .normalizeDirection(stateBytes[0])] |= GameLogic
                        .getActionDuration(stateBytes[0], 7);
                GameLogic.pendingSkill = false;
                idleTicks = 0;
            } else {
                GameLogic.actionSlots[UnitController
                        .normalizeDirection(stateBytes[0])] |= (GameLogic.getActionDuration(stateBytes[0], 7) * idleTicks)
                                / GameLogic.getActionDuration(stateBytes[0], 5);
            }
        } else {
            GameLogic.pendingSkill = false;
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
		int magnitude = (MainCanvas.screenWidth/3);
		int magnitude2 = (MainCanvas.screenHeight + 10);
		GameLogic.pathBlocked = false;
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
			int magnitudex=MainCanvas.screenWidth/4<Math.abs((2*((xdist + (1 << (8 - 1))) >> 8) *magnitude/MainCanvas.screenWidth))
			?MainCanvas.screenWidth/4:Math.abs((2*((xdist + (1 << (8 - 1))) >> 8) *magnitude/MainCanvas.screenWidth));
			int magnitudey=MainCanvas.screenHeight + 8<Math.abs(2*((ydist + (1 << (8 - 1))) >> 8) *magnitude2/MainCanvas.screenHeight + 40)
			?MainCanvas.screenHeight + 8:Math.abs(2*((ydist + (1 << (8 - 1))) >> 8) *magnitude2/MainCanvas.screenHeight + 40);

			// When a tile is closed or the target is too far, the move target is the unit's own
			// rounded tile and pathBlocked stays set.
			if(!GameLogic.isTileOpen(target2)||!GameLogic.isTileOpen(owner)||(mixValues(xdist,ydist)>((MainCanvas.screenHeight + 40)<<8))){
				GameLogic.pathBlocked=true;
				GameLogic.setMoveTarget((owner.posX + (1 << (8 - 1))) >> 8, (owner.posY + (1 << (8 - 1))) >> 8, 0, 0);
				return;
			}

			// Three quarters of the screen width in 8.8 fixed point; width 240 gives 46080 (180
			// units).
			int runner=(MainCanvas.screenWidth<<8)-((MainCanvas.screenWidth<<8)>>2);
			if(!GameLogic.hasClearLine(owner,MainCanvas.screenWidth>>3)||(xdist>runner)){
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
		GameLogic.setMoveTarget(x2, y2, deltaX, deltaY);
		GameLogic.updatePathFlags();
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
           paletteTable[fontSize][2] = MainCanvas.randomRange(256, 256*2);//velx
           paletteTable[fontSize][3] = MainCanvas.randomRange(256*2, 700);//vely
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
}
