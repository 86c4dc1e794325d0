import static org.junit.Assert.*;

import org.junit.*;

/**
 * Rules of the original per-unit code (UnitController) that the game's behaviours rest on: the
 * alert level, damage and death, a vehicle's gears and their lock, a foot unit's morale. Each
 * test runs with the game loop halted and puts back the statics it changes.
 */
public class RulesTest {

    /**
     * The unit the last spawn call made; restore removes it.
     */
    Unit spawned;
    int playerX, playerY, alertMode, alertCooldown, controlMask, controlTimer;
    int enemyCount, kills, meleeKills, defeatCount;
    boolean alertDisabled, playerSpotted, boostHeld, levelEnding;
    Unit head;

    @BeforeClass
    public static void halt() throws Exception {
        // Tests drive the frames themselves, so the game loop must not run alongside them.
        GameRunner.haltLoop();
        GameEngine.suspended = false;
    }

    @AfterClass
    public static void resume() {
        GloftGRIO.game.resumeGame();
    }

    @Before
    public void keep() {
        // Saved because some tests set activeHead to null; restore puts the level's units back.
        head = Unit.activeHead;
        playerX = GameEngine.player.posX;
        playerY = GameEngine.player.posY;
        alertMode = GameEngine.alertMode;
        alertCooldown = GameEngine.alertCooldown;
        alertDisabled = GameEngine.alertDisabled;
        playerSpotted = GameEngine.playerSpotted;
        controlMask = UnitController.controlMask;
        controlTimer = UnitController.controlTimer;
        boostHeld = UnitController.boostHeld;
        enemyCount = GameEngine.enemyCount;
        kills = GameEngine.kills;
        meleeKills = GameEngine.meleeKills;
        defeatCount = GameEngine.defeatCount;
        levelEnding = GameEngine.levelEnding;
        // Every test starts on a standard frame of FRAME_MS.
        GameCanvas.setFrameTime(GameEngine.FRAME_MS);
    }

    @After
    public void restore() {
        // Removal is skipped when a test left the active list empty.
        if (spawned != null && Unit.activeHead != null) {
            Unit.removeUnit(spawned);
        }
        // This runs after removeUnit, so the removal acts on the list the test left, not the
        // level's.
        Unit.activeHead = head;
        GameEngine.player.posX = playerX;
        GameEngine.player.posY = playerY;
        GameEngine.alertMode = alertMode;
        GameEngine.alertCooldown = alertCooldown;
        GameEngine.alertDisabled = alertDisabled;
        GameEngine.playerSpotted = playerSpotted;
        // The alert level the tests set is not saved; resetAlert runs only once the saved fields
        // are back.
        UnitController.resetAlert();
        GameEngine.alertFading = GameEngine.alertActive = false;
        UnitController.controlMask = controlMask;
        UnitController.controlTimer = controlTimer;
        UnitController.boostHeld = boostHeld;
        GameEngine.enemyCount = enemyCount;
        GameEngine.kills = kills;
        GameEngine.meleeKills = meleeKills;
        GameEngine.defeatCount = defeatCount;
        GameEngine.levelEnding = levelEnding;
    }

    /** Spawns a unit at dx, dy pixels from the player; the test removes it after. */
    Unit spawn(int kind, int sprite, int dx, int dy, int flags) {
        // Positions carry 8 fraction bits: a posX of 0x1000 is pixel 16.
        int x = (playerX >> 8) + dx, y = (playerY >> 8) + dy;
        return spawned = Unit.spawn(new int[] {kind, sprite, x, y, 2, 0, 0, 0, 0, 0, -1, flags});
    }

    /** raiseAlert: one level up (cooldown restarted) to 5; nothing at all with alertMode 0 or alerts off. */
    @Test
    public void alertRisesOneLevelUpToFive() {
        // One call from the level resetAlert leaves gives 1.
        UnitController.raiseAlert();
        assertEquals(1, GameEngine.alertLevel);
        UnitController.setAlertLevel(4);
        UnitController.raiseAlert();
        UnitController.raiseAlert();
        assertEquals(5, GameEngine.alertLevel);
        // Reaching 5 restarts the cooldown at 0.
        assertEquals(0, GameEngine.alertCooldown);
        UnitController.setAlertLevel(2);
        GameEngine.alertCooldown = 500;
        GameEngine.alertMode = 0;
        UnitController.raiseAlert();
        assertEquals(2, GameEngine.alertLevel);
        // alertMode is restored before alerts are disabled, so each guard is checked on its own.
        GameEngine.alertMode = alertMode;
        GameEngine.alertDisabled = true;
        UnitController.raiseAlert();
        assertEquals(2, GameEngine.alertLevel);
        assertEquals(500, GameEngine.alertCooldown);
    }

    /** lowerAlert: one level down; not from 5 unless forced, never while the player is spotted. */
    @Test
    public void alertFallsOneLevelNotFromFiveUnforcedNorWhileSpotted() {
        UnitController.setAlertLevel(3);
        UnitController.lowerAlert(false);
        assertEquals(2, GameEngine.alertLevel);
        UnitController.setAlertLevel(5);
        UnitController.lowerAlert(false);
        assertEquals(5, GameEngine.alertLevel);
        UnitController.lowerAlert(true);
        assertEquals(4, GameEngine.alertLevel);
        GameEngine.playerSpotted = true;
        UnitController.lowerAlert(true);
        assertEquals(4, GameEngine.alertLevel);
    }

    /** updateAlert, per frame: 10 quiet seconds lower it a step; a hostile unit in sight or level 5 holds it. */
    @Test
    public void alertFallsAfterAQuietWhile() {
        // the level's own units are set aside: only the test's unit watches
        Unit.activeHead = null;
        UnitController.setAlertLevel(2);
        // Exactly this many frames of quiet keep level 2, and the next frame lowers it.
        int frames = 10000 / GameEngine.FRAME_MS;
        shared(frames);
        assertEquals(2, GameEngine.alertLevel);
        assertFalse(GameEngine.alertActive);
        shared(1);
        assertEquals(1, GameEngine.alertLevel);
        // A unit 30 px from the player holds the level past the quiet time and keeps alertActive
        // set.
        spawn(4, 6, 30, 0, 0x20);
        shared(frames + 1);
        assertEquals(1, GameEngine.alertLevel);
        assertTrue(GameEngine.alertActive);
        // Emptying the list removes the watcher, so only level 5 is left to hold the alert.
        Unit.activeHead = null;
        UnitController.setAlertLevel(5);
        shared(frames + 1);
        assertEquals(5, GameEngine.alertLevel);
        assertTrue(GameEngine.alertActive);
    }

    static void shared(int n) {
        for (int i = 0; i < n; i++) {
            // Every step is one FRAME_MS frame, whatever the previous update did.
            GameCanvas.setFrameTime(GameEngine.FRAME_MS);
            UnitController.updateShared();
        }
    }

    /** Event 13 | damage << 8 takes the hit points (not with flag 0x40000000); at 0 the next update kills. */
    @Test
    public void aHitTakesItsDamageAndAtZeroTheUnitDies() {
        Unit foe = spawn(4, 6, 16, 0, 0);
        // ammo serves as the hit points here.
        foe.ammo = 40;
        // The event code is in the low byte and the damage above it: 13 | 10 << 8 is 2573, which
        // is 10 damage.
        foe.behavior.applyAction(13 | 10 << 8, GameEngine.player);
        assertEquals(30, foe.ammo);
        foe.flags |= 0x40000000;
        foe.behavior.applyAction(13 | 10 << 8, GameEngine.player);
        assertEquals(30, foe.ammo);
        foe.flags &= ~0x40000000;
        foe.behavior.updateBehaviour();
        assertEquals(4, foe.kind); // alive with hit points left
        // 30 damage on 30 left gives 0 and sets 0x400, but the kind only changes on the next
        // update.
        foe.behavior.applyAction(13 | 30 << 8, GameEngine.player);
        assertEquals(0, foe.ammo);
        assertEquals(0x400, foe.flags & 0x400);
        assertEquals(4, foe.kind);
        foe.behavior.updateBehaviour();
        assertEquals(6, foe.kind);
        assertEquals(0x401, foe.flags); // a corpse: kind 6, flags 0x401, stopped
        assertEquals(0, foe.speed);
    }

    /**
     * Gears: from neutral up is 1, down is reverse (backward, down to the reverse's top speed), up
     * in reverse comes back to neutral; up a gear only with boost below 5, else capped; locks hold.
     */
    @Test
    public void gearsShiftUpToFiveReverseFromNeutralAndLock() {
        Unit car = spawn(2, 4, -60, -90, 0);
        UnitController c = car.behavior;
        // Indexed here as 0 the reverse top speed, 1 the speed on leaving reverse, 2 gear 1's top,
        // and 6 gear 5's.
        short[] top = UnitController.tileMap[c.action];
        c.stepAccelerate();
        // stateBytes[11] is the gear: -1 reverse, 0 neutral, 1 to 5 forward.
        assertEquals(1, c.stateBytes[11]);
        assertTrue(car.speed > 0);
        car.speed = top[2];
        c.stepAccelerate();
        assertEquals(1, c.stateBytes[11]);
        assertEquals(top[2], car.speed);
        // At gear 1's top speed only a held boost moves it up.
        UnitController.boostHeld = true;
        c.stepAccelerate();
        assertEquals(2, c.stateBytes[11]);
        c.stateBytes[11] = 5;
        car.speed = top[6];
        c.stepAccelerate();
        assertEquals(5, c.stateBytes[11]);
        assertEquals(top[6], car.speed);
        c.stateBytes[11] = 0;
        car.speed = 0;
        // 0x04 blocks shifting up and 0x08 blocks shifting down; mode 1 holds the gear and mode 2
        // lets it move again.
        UnitController.controlMode(0, 3, 0x04);
        c.stepAccelerate();
        assertEquals(0, c.stateBytes[11]);
        c.stepDecelerate();
        assertEquals(-1, c.stateBytes[11]);
        assertTrue("reversing at " + car.speed, car.speed < 0);
        car.speed = top[0];
        c.stepDecelerate();
        assertEquals(top[0], car.speed);
        c.stateBytes[11] = 0;
        UnitController.controlMode(0, 3, 0x08);
        c.stepDecelerate();
        assertEquals(0, c.stateBytes[11]);
        UnitController.controlMode(0, 1, 0);
        c.stepAccelerate();
        assertEquals(0, c.stateBytes[11]);
        UnitController.controlMode(0, 2, 0);
        c.stepAccelerate();
        assertEquals(1, c.stateBytes[11]);
        // Shifting up from reverse returns to neutral and sets the speed to top[1].
        c.stateBytes[11] = -1;
        car.speed = -10;
        c.stepAccelerate();
        assertEquals(0, c.stateBytes[11]);
        assertEquals(top[1], car.speed);
    }

    /** A vehicle's jump (startJump) heads the way it faces: facing right along x, facing up along -y. */
    @Test
    public void aJumpHeadsTheWayTheVehicleFaces() {
        UnitController c = spawn(2, 4, -60, -90, 0).behavior;
        // chaseRange and bonusStance carry the jump's x and y.
        c.startJump(3);
        assertTrue(c.chaseRange > 0);
        assertEquals(0, c.bonusStance);
        c.knockbackTicks = 0;
        c.owner.direction = 4;
        c.startJump(3);
        assertEquals(0, c.chaseRange);
        assertTrue(c.bonusStance < 0);
    }

    /** updateMorale: +50 a second, kept in 0..1000; level 0 under 200, 1 under 500, 2 under 800, else 3. */
    @Test
    public void moraleRecoversIsClampedAndBanded() {
        UnitController c = spawn(4, 6, 40, 40, 0).behavior;
        // Morale gained in one frame; with FRAME_MS 60 it is 3.
        int gain = 50 * GameEngine.FRAME_MS / 1000;
        // Each case is {start, after one frame, level}. Starts sit one gain below a band edge so
        // the update lands on it; -50 clamps to 0 and 1200 to 1000.
        int[][] cases = {{-50, 0, 0}, {199 - gain, 199, 0}, {200 - gain, 200, 1}, {500 - gain, 500, 2},
            {799 - gain, 799, 2}, {800 - gain, 800, 3}, {1200, 1000, 3}};
        for (int[] k : cases) {
            c.morale = k[0];
            c.updateMorale();
            assertEquals("morale " + k[0], k[1], c.morale);
            assertEquals("level at " + k[0], k[2], c.moraleLevel);
        }
    }
}
