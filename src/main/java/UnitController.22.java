class UnitController implements GridMetrics {
   int state;
   int timer;
   final int maxSteps;
   int idleTicks5;
   int stepCounter;
   final byte[] stateBytes;
   public Unit target;
   public int dirX;
   public int kills;
   public int posX;
   public int pauseTicks;
   public int rank;
   public Unit owner;
   public int speed;
   public static int FRAME_DELAY = 20;
   static Unit leader = null;
   static boolean fireFlagB;
   boolean hasLeader;
   boolean avoidingObstacle;
   boolean blockedFlag;
   static boolean isShooting;
   public boolean arrived;
   public int targetX;
   public int targetY;
   int gatherProgress;
   static int chargeState = -1;
   static int accumY = 0;
   static int tickCounter;
   public static final int menuItemCount = FixedConstants.spanE;
   public static final int huntRadius = FixedConstants.spanF;
   public boolean aggressive;
   public static int entityCount = 0;
   public static int spawnCount;
   static int[] pathCosts = new int[9216];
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
   Unit goalUnit2;
   int fleeX;
   int fleeY;
   int stateTicks;
   int stateStep;
   static int aggroCount;
   static final int SEARCH_ROWS = GridMetrics.SEARCH_SIZE;
   static final int SEARCH_COLS = GridMetrics.SEARCH_SIZE;
   static Board activeStage;
   static byte[] mapBuffer;
   static boolean isSoundEnabled = true;
   static int cameraX;
   static int cameraY;
   static int[] pathXs = new int[5];
   static int[] pathYs = new int[5];
   static int bestPathLength;
   static int bestPathCost;
   int[] waypoints;
   int waypointCount;
   int waypointIndex;
   int pathMode;
   public boolean stateFlag;
   static short[][] classStatTable;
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
            stateBytes[19] = (byte)MathUtil.randomBetween(World.statOf(stateBytes[0], 8), World.statOf(stateBytes[0], 9) + 1);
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
      owner.speed = World.defaultDelay;
      if(owner.velocityY == 0 && owner.pathStep == 0) {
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
      int width = World.mapWidth;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / TileScale.factors[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      // The start row is taken 48 pixels above the owner before clamping.
      int startRow = World.clampRow(0, (owner.posY + (1 << 8 - 1) >> 8) - 48);
      int endColumn = x / TileScale.factors[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, World.clampRow(0, y), width);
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
         int height = World.tileAt(currentLineX()) & ~0xe0;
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
      int width = World.mapWidth;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / TileScale.factors[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      int startRow = World.clampRow(0, (owner.posY + (1 << 8 - 1) >> 8) - 48);
      int endColumn = x / TileScale.factors[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, World.clampRow(0, y), width);
      int minRise = 2;
      int maxHeight = 31;
      if(target != null && target.behavior.aggressive || lenient) {
         minRise = 1;
         maxHeight = 32;
      }
      while(stepLine()) {
         int height = World.tileAt(currentLineX()) & ~0xe0;
         if(height - owner.layer > minRise && height < maxHeight) {
            // An obstacle only blocks when it lies within three cells of the goal
            int row = currentLineX() / World.mapWidth;
            int cell = currentLineX();
            int column = cell - cell / World.mapWidth * World.mapWidth;
            int goalColumn = x / TileScale.factors[2];
            if(goalColumn < 0) {
               goalColumn = 0;
            } else if(goalColumn > width - 1) {
               goalColumn = width - 1;
            }
            int goalRow = World.clampRow(0, y);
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
   boolean isBlockedAt(int x, int y) {
      int width = World.mapWidth;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / TileScale.factors[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      int startRow = World.clampRow(0, owner.posY + (1 << 8 - 1) >> 8);
      int endColumn = x / TileScale.factors[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, World.clampRow(0, y), width);
      int minRise = 2;
      int maxHeight = 31;
      if((owner.flags & 0x20) == 32 && World.phase <= 3) {
         minRise = 1;
      }
      while(stepLine()) {
         int height = World.tileAt(currentLineX()) & ~0xe0;
         boolean open = !World.isSolidTile(World.tileAt(currentLineX()));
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
      int width = World.mapWidth;
      if(other == null) {
         return false;
      }
      int otherX = other.posX + (1 << 8 - 1) >> 8;
      int otherY = other.posY + (1 << 8 - 1) >> 8;
      int startColumn = (owner.posX + (1 << 8 - 1) >> 8) / TileScale.factors[2];
      if(startColumn < 0) {
         startColumn = 0;
      } else if(startColumn > width - 1) {
         startColumn = width - 1;
      }
      int startRow = World.clampRow(0, owner.posY + (1 << 8 - 1) >> 8);
      int endColumn = otherX / TileScale.factors[2];
      if(endColumn < 0) {
         endColumn = 0;
      } else if(endColumn > width - 1) {
         endColumn = width - 1;
      }
      setupLine(startColumn, startRow, endColumn, World.clampRow(0, otherY), width);
      int minRise = 2;
      int maxHeight = 31;
      if(other.behavior.aggressive) {
         minRise = 1;
         maxHeight = 32;
      }
      while(stepLine()) {
         int tile = World.tileAt(currentLineX());
         if(World.isSolidTile(tile)) {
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
            int distance = distanceTo(unit.posX - owner.posX, unit.posY - owner.posY);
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
      if(goalUnit2.kind == 6 || goalUnit2.kind == 3 || goalUnit2 == World.playerUnit) {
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
      if(World.pendingAction >= 0) {
         if((owner.flags & 0x800) == 0x800)
            target = World.playerUnit;
      }
      if(target == World.playerUnit) {
         if(!World.isUnitControlled(this)) {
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

      int cell = World.cellIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
      int row = cell / World.mapWidth;
      int startX = cell - row * World.mapWidth - cameraX;
      int startY = row - cameraY;
      int savedX = owner.posX;
      int savedY = owner.posY;
      int goalCell = World.cellIndex(0, target.posX + (1 << 8 - 1) >> 8, target.posY + (1 << 8 - 1) >> 8);
      int goalRow = goalCell / World.mapWidth;
      int goalX = goalCell - goalRow * World.mapWidth - cameraX;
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
         int cell = World.cellIndex(0, fleeX, fleeY);
         int row = cell / World.mapWidth;
         int x = cell - row * World.mapWidth - cameraX;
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
      if(distanceTo(fleeX - (owner.posX + (1 << 8 - 1) >> 8), fleeY - (owner.posY + (1 << 8 - 1) >> 8)) <= 24) {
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
      owner.speed = World.defaultDelay;
      updateVelocityFromTile();
   }

   void handleAttack() {
      if(World.playerUnit.kind == 2) {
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
      int maxColumn = World.mapWidth - halfCols;
      int halfRows = SEARCH_ROWS >> 1;
      int maxRow = World.mapHeight - halfRows;
      int idx = World.cellIndex(0, owner.posX + (1 << 8 - 1) >> 8, owner.posY + (1 << 8 - 1) >> 8);
      int row = idx / World.mapWidth;
      int column = idx - row * World.mapWidth;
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
         int cell = left + (top + y) * World.mapWidth;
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
      int k = World.tileAt(i);
      int l = k & 0xffffff1f;
      if(!World.isBlockingTile(k) && l != j) {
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
         if((World.tileAt(tileIdx - World.mapWidth) & 0xffffff1f) <= layerVal) {
            return -1;
         }
         next = tileIdx - World.mapWidth * 3;
      } else if(World.isSolidTile(World.tileAt(tileIdx))) {
         next = tileIdx;
         tileIdx -= World.mapWidth;
         layerVal = World.tileAt(tileIdx) & 0xffffff1f;
      } else {
         next = tileIdx + World.mapWidth;
         if(World.isSolidTile(World.tileAt(next))) {
            return -1;
         }
      }
      if(next < 0) {
         return -1;
      }
      int i = World.tileAt(next);
      int i1 = i & 0xffffff1f;
      // The neighbour must be at least two higher than layerVal: with layerVal 4, height 6 passes
      // and 5 fails. Solid tiles refuse horizontal moves.
      if(i1 - 2 >= layerVal) {
         if(World.isSolidTile(i) && dx != 0) {
            return -1;
         }
         return testTileMatch(tileIdx, dx, i1);
      } else {
         return -1;
      }
   }
}
