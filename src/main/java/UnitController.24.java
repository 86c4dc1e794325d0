class UnitController implements GridMetrics {
	int timer;
	boolean hasTarget;
	int delay;
	final byte[] stateBytes;
	final short[] speedTable;
	public Unit target;
	static boolean globalPause = false;
	public int flags;
	public int kills;
	public int oldX;
	public int pauseTicks;
	public Unit owner;
	public int speed;
	public static int maxSpeed2 = 100;
	public static int bounceLimit = 512;
	public Unit currentTarget;
	Unit[] pathNodes;
	public static short[][] speedTable2 = new short[15][7];
	boolean hasMoveTarget;
	public boolean canAttack;
	public static boolean autoAim = false;
	boolean alerted;
	static int battleState = 0;
	public int actionCount;
	int idleTicks;
	int actionTicks;
	public int targetX2;
	public int targetY2;
	static int frac = 0;
	static int[] pathCosts = new int[9216];
	int pathX;
	int pathY;
	int pathLayer;
	static int cellSize = 24;
	int waypointX;
	int waypointY;
	int waypointLayer;
	int goalX;
	int goalY;
	int goalLayer;
	int searchX;
	int searchY;
	int searchLayer;
	int searchStep;
	int searchLimit;
	int searchDir;
	int stepCount;
	int stepLimit;
	Unit cover;
	int aimTimer;
	static int coverUsers;
	int fleeing;
	static final int engageRange = Tuning.engageRange;
	static final int coverLimit = Tuning.coverLimit;
	public boolean attackInProgress;
	public static int cooldownTicks;
	public static int frameIndex;
	public static int alertTimer;
	public static byte[] sightings;
	public static int sightingCount;
	public static byte[] hostileSightings;
	public static int hostileCount;
	static final int searchRange = Tuning.searchRange;
	static int counter;
	Unit chaseTarget;
	public static int mode2;
	public int animId;
	public int animDir;
	public static short[] frameTable;
	public static byte[] sightData;

	public void tickPursuit() {
		if ((GameEngine.keyPressed(11) || GameEngine.keyPressed(5)) && GameEngine.inputLock == 0) {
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
					target.pathStep = target.speed / GameEngine.speedDivisor;
					// The nudge points away from the owner: a target left of the owner gets a
					// negative step.
					if (owner.x > target.x) {
						int flipped = sign * -1;
						target.pathStep = -(target.speed / GameEngine.speedDivisor);
					}
					target.x += target.pathStep * GameCanvas.frameTime;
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
		if (GameEngine.keyJustPressed(3) || GameEngine.keyJustPressed(10)) {
			if (this.pathNodes[2] != null && owner.direction != 2) {
				this.setSquadMode(2);
			}
			idleTicks = 0;
			stateBytes[17] = 0;
			stateBytes[16] = 0;
		}
		if (GameEngine.keyJustPressed(4) || GameEngine.keyJustPressed(12)) {
			if (this.pathNodes[0] != null && owner.direction != 0) {
				this.setSquadMode(0);
			}
			idleTicks = 0;
			stateBytes[17] = 0;
			stateBytes[16] = 0;
		}
		if (GameEngine.keyJustPressed(1) || GameEngine.keyJustPressed(8) || GameEngine.keyJustPressed(2)
				|| GameEngine.keyJustPressed(14)) {
			idleTicks = 0;
			stateBytes[17] = 0;
			stateBytes[16] = 0;
		}
		if ((GameEngine.keyPressed(11) || GameEngine.keyPressed(5) || attackInProgress) && GameEngine.inputLock == 0) {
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
				if (target.x < owner.x) {
					// The lunge moves the owner toward the target's side, shifted into 8.8 fixed
					// point.
					owner.x -= frameTable[stateBytes[17] * frameIndex + 2] << 8;
					owner.sprite.setTransform(2);
				} else {
					owner.x += frameTable[stateBytes[17] * frameIndex + 2] << 8;
					owner.sprite.setTransform(0);
				}

				// The + binds tighter than >>, so this is (x + 128) >> 8, rounding an 8.8
				// fixed-point coordinate to the nearest whole unit: 896 (3.5) gives 1024 >> 8 = 4.
				GameEngine.scrollTo(owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8, 0, 0);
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
			if (target != null && (GameEngine.tileData(GameEngine.tileIndex(0, this.owner.x + (1 << 8 - 1) >> 8,
					(target.y + (1 << 8 - 1) >> 8) + 1)) & ~0xe0) == this.owner.layer) {
				this.owner.y = target.y + (1 << 8);
			}
			return;
		}
		if (this.getPower(this) == 114) {
			idleTicks = 0;
			if (this.owner.sprite.isFinished()) {
				targetX2 = target.x;
				targetY2 = target.y;
				// The velocity is chosen so the target is reached after 250 frame-time units. A
				// gap of 25600 (100 units) gives 102 per unit after integer division.
				this.owner.pathStep = (targetX2 - this.owner.x) / 250;
				this.owner.velocityY = (targetY2 - this.owner.y) / 250;
				idleTicks = 0;
				UnitController.applyEffect(this, 115, this.owner.direction, +1);
				return;
			}
		} else if (idleTicks >= 250) {
			if (target != null && target.ammo > 0 && distanceTo(target) + (1 << 8 - 1) >> 8 < 90) {
				if ((target.flags & 3) != 3) {
					target.behavior.handleState(0xd | (GameEngine.attackPower & 0xff) << 8, this.owner);
					if (!GameEngine.effectsOff) {
						int particleX = this.owner.x - target.x < 0 ? -1 : 1;
						GameEngine.spawnEffect(target.x + particleX * (12 << 8), target.y + -(48 << 8), 16, 0, 0, -1);
					}
				}
				target.behavior.ammo = 500;
				if (target.ammo > 0) {
					int startX = target.x;
					if (this.owner.pathStep < 0) {
						// The target is set 36 units beside the owner on the side the owner was
						// moving toward. It goes back to its old x if Unit.tryMove returns true.
						target.x = this.owner.x - (36 << 8);
					} else {
						target.x = this.owner.x + (36 << 8);
					}
					clearModelDirect(target);
					if (Unit.tryMove(target, true)) {
						target.x = startX;
					}
					target.hasTarget();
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
			this.owner.x += this.owner.pathStep * GameCanvas.frameTime;
			this.owner.y += this.owner.velocityY * GameCanvas.frameTime;
			clearModel(this);
			Unit hit = findNearestModelFor(this, Unit.activeHead, true, false);
			if (hit != null && hit != target || isOnGround(this.owner, true)) {
				stateBytes[16] = 0;
			}
		}
		GameEngine.scrollTo(this.owner.x + (1 << 8 - 1) >> 8, this.owner.y + (1 << 8 - 1) >> 8, 0, 0);
	}

	public void tickRetreat() {
		owner.sprite.setTransform(0);

		// The retreat only runs while neither attack key is held or input is locked. Holding an
		// attack key returns the unit to idle.
		if (!GameEngine.keyHeld(11) && !GameEngine.keyHeld(5) || GameEngine.inputLock != 0) {
			if (target != null && target.ammo > 0) {
				// Within 105 whole units the unit switches to state 4 and lands on the target's
				// row, unless that tile is on another layer and not passable.
				if (distanceTo(target) + (1 << 8 - 1) >> 8 <= 105) {
					stateBytes[16] = 4;
					animId = 114;
					animDir = +1;
					idleTicks = 0;
					UnitController.applyEffect(this, 114, owner.direction, +1);
					if (target.x < owner.x) {
						owner.sprite.setTransform(2);
					} else {
						owner.sprite.setTransform(0);
					}
					int tile = GameEngine.tileIndex(0, owner.x + (1 << 8 - 1) >> 8, (target.y + (1 << 8 - 1) >> 8) + 1);
					if ((GameEngine.tileData(tile) & ~0xe0) != owner.layer && !GameEngine.isPassable(tile)) {
						stateBytes[16] = 0;
						animId = 0;
						animDir = -1;
						UnitController.applyEffect(this, animId, owner.direction, -1);
					} else {
						owner.y = target.y + (1 << 8);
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
			this.owner.direction = (byte) (angleTo(target.x, target.y) / 4);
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
			GameEngine.tileData(GameEngine.tileIndex(0, this.owner.x + (1 << 8 - 1) >> 8, (target.y + (1 << 8 - 1) >> 8) + 1));
			if (Math.abs(this.owner.layer - target.layer) < 2) {
				this.owner.y = target.y + (1 << 8);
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
			this.owner.x = this.owner.prevX;
			this.owner.y = this.owner.prevY;
			this.owner.layer = this.owner.prevLayer;
			GameEngine.scrollTo(this.owner.x + (1 << 8 - 1) >> 8, this.owner.y + (1 << 8 - 1) >> 8, 0, 0);
		}
		if (target != null) {
			// The target's position is rolled back the same way when Unit.tryMove returns true.
			if (Unit.tryMove(target, false)) {
				target.x = target.prevX;
				target.y = target.prevY;
				target.layer = target.prevLayer;
			}
		}
	}

	public void beginHold() {
		currentTarget.attachTo(owner);
		stateBytes[16] = 9;
		animId = currentTarget.holdAnimId();
		animDir = 1;
		UnitController.applyEffect(this, animId, owner.direction, animDir);
		if (currentTarget.x < owner.x) {
			owner.sprite.setTransform(2);
			// The owner is placed 36 units on the side it came from. It falls back to its previous
			// x if that spot is blocked.
			owner.x = currentTarget.x + (36 << 8);
			if (GameEngine.isBlocked(0, owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8, owner.layer, 2)) {
				owner.x = owner.prevX;
			}
		} else {
			owner.sprite.setTransform(0);
			owner.x = currentTarget.x - (36 << 8);
			if (GameEngine.isBlocked(0, owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8, owner.layer, 2)) {
				owner.x = owner.prevX;
			}
		}
		int tile = GameEngine.tileData(GameEngine.tileIndex(0, owner.x + (1 << 8 - 1) >> 8, (currentTarget.y + (1 << 8 - 1) >> 8) + 1));
		if ((tile & ~0xe0) == owner.layer || GameEngine.isPassable(tile)) {
			owner.y = currentTarget.y + (1 << 8);
		}
		idleTicks = 0;
		// Running updateAction right away lets the state 9 handler act in the same frame the hold
		// begins.
		updateAction();
		GameEngine.scrollTo(owner.x + (1 << 8 - 1) >> 8, owner.y + (1 << 8 - 1) >> 8, 0, 0);
	}

	void chooseEngagement() {
		if (hasTarget) {
			clearTarget();
		}
		int dist = distance(target.x - owner.x, target.y - owner.y);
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
				fleeing = 1;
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
		if (distance(cover.x - owner.x, cover.y - owner.y) >= 24 << 8 && stateBytes[0] == 0) {
			moveToTile(cover.x, cover.y);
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
		if (distance(target.x - owner.x, target.y - owner.y) <= engageRange && target.kind != 6) {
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
			owner.direction = (byte) (angleTo(target.x, target.y) >> 2 & 3);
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
		int dist = distance(GameEngine.player.x - owner.x, GameEngine.player.y - owner.y);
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
		int dist = distance(GameEngine.player.x - owner.x, GameEngine.player.y - owner.y);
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
					&& isInView(unit.x + (1 << 8 - 1) >> 8, unit.y + (1 << 8 - 1) >> 8)
					&& (skipFlagged == 0 || (unit.flags & 0x20) != 32)
					&& (GameEngine.heldItem == -1 || GameEngine.itemCategory(GameEngine.heldItem) != 1
							|| (GameEngine.heldItemFlags & 0x200 & ~2) != 0 || !unit.behavior.isFriendly())) {
				int dist = distance(unit.x - owner.x, unit.y - owner.y);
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
		counter = 0;
		GameEngine.refreshTargetHud();
	}
}
