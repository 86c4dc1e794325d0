import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.*;

/**
 * Job 9 and 10: units of a level that the tests place run through the game's own frame update
 * (GloftGRIO.game.updateGame), with the loop halted and a fixed frame time, so that each test is
 * deterministic. Each test removes the units it spawns and puts back the player and the camera.
 */
public class UnitsTest {

    /**
     * The player's start, in 8.8 fixed point, taken once. Every test begins from it.
     */
    static int playerX, playerY;

    @BeforeClass
    public static void halt() throws Exception {
        // With the loop halted, only frames() advances the game.
        GameRunner.haltLoop();
        // pauseGame suspends the game, which holds the player's unit (updateUnit); the loop stays
        // halted, the frames are the test's.
        GameEngine.suspended = false;
        // the tests place their own units: the level's others leave
        removeUnits();
        playerX = GameEngine.player.posX;
        playerY = GameEngine.player.posY;
    }

    @AfterClass
    public static void resume() {
        GloftGRIO.game.resumeGame();
    }

    @Before
    public void viewOnPlayer() {
        GameEngine.resetInput();
        // the tests before may leave the player's unit in another mode (fire starts mode 7) or in
        // an attack's phase
        GameEngine.player.behavior.setMode(0);
        GameEngine.player.behavior.clearAttackState();
        GameEngine.player.behavior.stateBytes[0] = 0;
        GameEngine.player.posX = playerX;
        GameEngine.player.posY = playerY;
        // centerCamera takes pixels, so the 8.8 position is shifted down by 8.
        GameEngine.centerCamera(playerX >> 8, playerY >> 8, 0, 0);
    }

    /** Each test removes the units it placed, and those that they spawned in turn. */
    @After
    public void cleanUp() {
        removeUnits();
        // Undoes what the test left: input, the player's mode, attack state, position and camera.
        viewOnPlayer();
    }

    static void removeUnits() {
        // next is read before removeUnit, so the walk does not depend on what removal does to the
        // removed unit's link.
        for (Unit unit = Unit.activeHead, next; unit != null; unit = next) {
            next = unit.next;
            if (unit != GameEngine.player) {
                Unit.removeUnit(unit);
            }
        }
    }

    /** Spawns a unit at x, y (pixels) with Unit.spawn's parameters; the test removes it after. */
    Unit spawn(int kind, int sprite, int x, int y, int heading, int state, int script, int flags) {
        // x and y are pixels here. Field 4 is always 2, and fields 5, 8 and 9 are always 0.
        return Unit.spawn(new int[] {kind, sprite, x, y, 2, 0, heading, state, 0, 0, script, flags});
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Every frame gets the same fixed time, so a test takes the same steps on each run.
            GameCanvas.setFrameTime(GameEngine.FRAME_MS);
            GloftGRIO.game.updateGame();
        }
    }

    /** The centre (8.8) of the level's area a (table 7: x, y, width, height, kind). */
    static int[] areaCentre(int a) {
        short[] t = GameEngine.areaTable[0];
        // + binds tighter than <<, so each coordinate is (x + width / 2) << 8. For x 100 and width
        // 40 that gives 120 << 8 = 30720.
        return new int[] {t[5 * a] + t[5 * a + 2] / 2 << 8, t[5 * a + 1] + t[5 * a + 3] / 2 << 8};
    }

    /** Script 0 of the level runs its first command, 806 1: run (runSpeed, animation 39) to area 1. */
    @Test
    public void scriptedFootUnitRunsItsFirstCommand() {
        // (posX + (40 << 8)) >> 8 is the pixel 40 px right of the player; the y term is 40 px
        // above it.
        Unit police = spawn(4, 6, GameEngine.player.posX + (40 << 8) >> 8, GameEngine.player.posY - (40 << 8) >> 8, 0, 0, 0, 0x20);
        assertEquals(806, GameEngine.scripts[0][0]);
        assertEquals(0, police.speed);
        frames(3);
        assertEquals(GameEngine.runSpeed, police.speed);
        assertEquals(39, UnitController.getPower(police.behavior));
        int[] goal = areaCentre(GameEngine.scripts[0][1]);
        // its velocity heads for the command's area
        long dot = (long) police.velocityX * (goal[0] - police.posX) + (long) police.velocityY * (goal[1] - police.posY);
        assertTrue("velocity " + police.velocityX + "," + police.velocityY, dot > 0);
    }

    /** Job 9 (a): a scripted foot unit gets nearer to the area its script sends it to. */
    @Test
    public void scriptedFootUnitApproachesItsGoal() {
        Unit police = spawn(4, 6, GameEngine.player.posX + (40 << 8) >> 8, GameEngine.player.posY - (40 << 8) >> 8, 0, 0, 0, 0x20);
        int[] goal = areaCentre(GameEngine.scripts[0][1]);
        frames(2);
        int before = police.distanceToPoint(goal[0], goal[1]);
        frames(10);
        // It must come more than 8 px nearer in the 10 frames.
        assertTrue(police.distanceToPoint(goal[0], goal[1]) < before - (8 << 8));
    }

    /** Job 9 (d): an AI police car set cruising speeds up from standstill, moves and turns. */
    @Test
    public void cruisingCarSpeedsUpMovesAndTurns() {
        Unit car = spawn(3, 3, (GameEngine.player.posX >> 8) - 60, (GameEngine.player.posY >> 8) - 90, 12, 13, -1, 0x20);
        int x = car.posX, y = car.posY, angle = car.angle;
        assertEquals(0, car.speed);
        frames(3);
        int early = car.speed;
        frames(12);
        assertTrue("speed " + early + " -> " + car.speed, car.speed > early && early > 0);
        assertNotEquals(angle, car.angle);
        // The car must move more than 4 px in x and y together.
        assertTrue(Math.abs(car.posX - x) + Math.abs(car.posY - y) > 4 << 8);
    }

    /** Job 10 (f): holding RIGHT walks the player's unit right and the camera follows it. */
    @Test
    public void heldRightWalksThePlayerAndTheCameraFollows() {
        int x = GameEngine.player.posX, y = GameEngine.player.posY, cam = GameEngine.cameraX;
        // keysHeld has one bit per Canvas game action.
        GameCanvas.keysHeld |= 1 << Canvas.RIGHT;
        try {
            frames(10);
        } finally {
            // In finally, so that a failed assertion does not leave the key held for later tests.
            GameEngine.resetInput();
        }
        assertTrue("mode2 " + UnitController.mode2 + " x " + x + " -> " + GameEngine.player.posX, GameEngine.player.posX - x >= 16 << 8);
        assertEquals(y, GameEngine.player.posY);
        assertTrue(GameEngine.cameraX > cam);
        frames(20);
        int x2 = GameEngine.player.posX;
        // The key was released before the 20 frames, which let the unit come to rest. In the 5
        // frames after that it must not move.
        frames(5); // released: it stands
        assertEquals(x2, GameEngine.player.posX);
    }

    /**
     * Job 10: walking down into the door over the pillar at tile 12, 15 (the level's zone table)
     * takes the player's unit to the exit below the pillar at tile 20, 3, facing down.
     */
    @Test
    public void walkingIntoADoorTakesThePlayerToItsExit() {
        byte direction = GameEngine.player.direction;
        // This puts the player above the door, so holding DOWN walks it in.
        GameEngine.player.posX = 300 << 8;
        GameEngine.player.posY = 330 << 8;
        GameCanvas.keysHeld |= 1 << Canvas.DOWN;
        try {
            frames(20);
        } finally {
            GameEngine.resetInput();
        }
        // The exit, in pixels: 492, 146.
        assertEquals(492 << 8, GameEngine.player.posX);
        assertEquals(146 << 8, GameEngine.player.posY);
        assertEquals(12, GameEngine.player.direction);
        // viewOnPlayer does not restore the direction, so the test does.
        GameEngine.player.direction = direction;
    }

    /**
     * In a control scheme other than 4 (level setting 1) the driven car takes the key controls
     * (driveWithKeys): UP shifts up and speeds it up from standstill along its heading, which it
     * keeps (scheme 4 would steer it to face up).
     */
    @Test
    public void upSpeedsUpTheDrivenCarInTheKeyScheme() {
        Unit car = spawn(2, 4, (GameEngine.player.posX >> 8) - 60, (GameEngine.player.posY >> 8) - 90, 0, 0, -1, 0);
        // The scheme is saved and put back in finally, because it is shared by every test.
        int scheme = UnitController.controlMode, x = car.posX, y = car.posY;
        UnitController.controlMode = 0;
        UnitController.leader = car;
        GameCanvas.keysHeld |= 1 << Canvas.UP;
        try {
            frames(10);
        } finally {
            GameEngine.resetInput();
            UnitController.leader = null;
            UnitController.controlMode = scheme;
        }
        assertTrue("gear " + car.behavior.stateBytes[11], car.behavior.stateBytes[11] > 0);
        assertTrue("speed " + car.speed, car.speed > 0);
        // Angle 0 is the heading the car was spawned with. It must keep that heading rather than
        // steer to face up.
        assertEquals(0, car.angle);
        assertTrue(car.posX > x && car.posY == y);
    }

    /**
     * Units are drawn over the map at their place, turned the way they face: the visor (red, at
     * x 1..3 of a figure facing right) of a foot unit facing left is drawn left of its feet.
     */
    @Test
    public void footUnitFacingLeftIsDrawnMirrored() {
        Unit foe = spawn(4, 6, (GameEngine.player.posX >> 8) + 40, GameEngine.player.posY >> 8, 0, 0, -1, 0);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        int[] visorX = new int[2];
        for (int side = 0; side < 2; side++) {
            // 2 faces left and 0 faces right. visorX[0] is measured facing left.
            foe.direction = (byte) (side == 0 ? 2 : 0);
            UnitController.applyEffect(foe.behavior, 0, foe.direction, -1);
            frames(1);
            GloftGRIO.game.paint(screen.getGraphics());
            int[] row = new int[32];
            // A row of 32 px centred on the sprite's x, 21 px above its y.
            screen.getRGB(row, 0, 32, foe.sprite.x - 16, foe.sprite.y - 21, 32, 1);
            for (int i = 0; i < 32; i++) {
                // The alpha byte is masked off before the colour compare.
                if ((row[i] & 0xffffff) == 0xe02020) {
                    // The last red pixel in the row wins; its x is taken from the sprite's centre.
                    visorX[side] = i - 16;
                }
            }
        }
        assertTrue("facing left, the visor at " + visorX[0], visorX[0] < 0);
        assertTrue("facing right, the visor at " + visorX[1], visorX[1] > 0);
    }

    /**
     * The soft key starts the chase of a police car in reach (mode 11): the player runs up to it,
     * the catch gauge fills beside it, and the caught car (now kind 2) is the player's to drive
     * (mode 6).
     */
    @Test
    public void softKeyChasesAndCatchesAPoliceCar() {
        Unit car = spawn(3, 3, (GameEngine.player.posX >> 8) + 95, GameEngine.player.posY >> 8, 0, 0, -1, 0);
        // its random temper (0..99) decides what it does when chased: from 2 to 94 it stops
        // (state 17); the others drive off, and may get away
        car.behavior.actionCount = 50;
        int before = car.distanceTo(GameEngine.player);
        // keysPressed sets a single press, unlike the held keys.
        GameCanvas.keysPressed |= 1 << GameCanvas.SOFT_KEYS;
        frames(8);
        assertEquals(11, UnitController.mode2);
        assertTrue(car.distanceTo(GameEngine.player) < before - (12 << 8));
        // At most 100 frames, so a chase that never ends still fails at the assertion below.
        for (int i = 0; i < 100 && UnitController.mode2 == 11; i++) {
            frames(1);
        }
        assertEquals(6, UnitController.mode2);
        assertEquals(2, car.kind);
        // cleanUp removes the caught car. The leader is cleared so that no later test starts with
        // it set.
        UnitController.leader = null;
    }

    /**
     * The level's ramp (a prop, direction 3) up-right of the map's south-west corner: the car the
     * player drives up-right from the corner into its left side goes onto it (tryAttach:
     * behaviour 1, the ramp its interaction target, which a target's zone check leaves alone),
     * update(false) hands it to the ramp's handleState, and past the ramp's top edge it slides
     * off (bounceOffWalls, beginSlide: behaviour 2, frozen), jumps up along its arc and lands.
     */
    @Test
    public void aCarDrivenOntoARampJumpsOffIt() {
        // Spawned directly because field 4 must be 3 (the ramp's direction) rather than spawn()'s
        // 2. cleanUp still removes it.
        Unit ramp = Unit.spawn(new int[] {7, 7, 70, 423, 3, 0, 0, 0, 0, 0, -1, 0});
        // A target's zone has to be present for its zone check to run and leave the ramp alone.
        spawn(5, 8, 560, 410, 0, 0, -1, 0);
        Unit car = spawn(2, 4, 37, 442, 2, 0, -1, 0);
        // as the caught car: the leader and the active unit
        UnitController.leader = GameEngine.activeUnit = car;
        GameCanvas.keysHeld |= 1 << Canvas.GAME_B;
        try {
            for (int i = 0; i < 20 && car.behavior.behavior != 1; i++) {
                frames(1);
            }
            assertSame(ramp, car.behavior.interactTarget);
            for (int i = 0; i < 20 && !car.behavior.frozen; i++) {
                frames(1);
            }
            assertEquals(2, car.behavior.behavior);
            int y = car.posY;
            frames(3);
            // Along the arc the car must rise (smaller y) more than 60 px in 3 frames.
            assertTrue("y " + (y >> 8) + " -> " + (car.posY >> 8), car.posY < y - (60 << 8));
            for (int i = 0; i < 40 && car.behavior.frozen; i++) {
                frames(1);
            }
            assertFalse(car.behavior.frozen);
        } finally {
            GameEngine.resetInput();
            UnitController.leader = null;
            // The player becomes the active unit again, or later tests would drive the car.
            GameEngine.activeUnit = GameEngine.player;
        }
    }

    /**
     * The player's unit in a target's zone (checkZoneHit, area 0) opens dialog 3, which
     * holds the player's unit until fire closes it.
     */
    @Test
    public void aTargetsZoneOpensADialogThatFireCloses() {
        spawn(5, 8, 560, 410, 0, 0, -1, 0);
        GameEngine.player.posX = 560 << 8;
        GameEngine.player.posY = 390 << 8;
        // Entering the zone counts a stage and marks the level. Both are undone in finally.
        int stages = GameEngine.stageCount;
        frames(2);
        assertEquals(3, GameEngine.activeDialog);
        assertEquals(stages + 1, GameEngine.stageCount);
        int x = GameEngine.player.posX;
        GameCanvas.keysHeld |= 1 << Canvas.LEFT;
        try {
            frames(5);
            // While the dialog is open, held LEFT must not move the player.
            assertEquals(x, GameEngine.player.posX);
            GameCanvas.keysPressed |= 1 << Canvas.FIRE;
            frames(6);
        } finally {
            GameEngine.resetInput();
            GameEngine.stageCount = stages;
            GameEngine.clearedFlags[GameEngine.currentLevel] = 0;
        }
        assertEquals(-1, GameEngine.activeDialog);
        // LEFT was still held during the 6 frames after fire, so once the dialog closed the player
        // moved left.
        assertTrue(GameEngine.player.posX < x);
    }

    /**
     * tryMove: a crate near the player's way (within 110 px) leaves the player's line
     * as it is; a crate in the way is collected (it leaves the list).
     */
    @Test
    public void walkingPastACrateKeepsTheLineAndWalkingIntoItCollectsIt() {
        Unit crate = spawn(7, 7, (GameEngine.player.posX >> 8) + 40, (GameEngine.player.posY >> 8) - 50, 0, 0, -1, 0);
        int y = GameEngine.player.posY;
        GameCanvas.keysHeld |= 1 << Canvas.RIGHT;
        try {
            frames(20);
            assertEquals(y, GameEngine.player.posY);
            assertTrue(inList(crate));
            // This puts the crate on the player's row, straight in its way.
            crate.posY = y;
            frames(10);
        } finally {
            GameEngine.resetInput();
        }
        assertFalse(inList(crate));
    }

    static boolean inList(Unit u) {
        for (Unit unit = Unit.activeHead; unit != null; unit = unit.next) {
            if (unit == u) {
                return true;
            }
        }
        return false;
    }

    /**
     * Close combat through the frame update: fire next to a foot unit starts the player's combo,
     * each new press while a blow lands carries it on to the next blow, and each blow takes the
     * level's damage (setting 19, actionCode) off the unit's hit points (ammo). The frames are
     * painted too: the attack's steps wait for animations, which advance as the units are drawn.
     */
    @Test
    public void heldFireNextToAFootUnitTakesItsHitPoints() {
        // The level's damage per blow, which the final assertion is based on.
        assertEquals(10, GameEngine.actionCode);
        Unit foe = spawn(4, 6, (GameEngine.player.posX >> 8) + 16, GameEngine.player.posY >> 8, 8, 0, -1, 0);
        int hp = foe.ammo;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // A live reference, so combo[16] shows the phase after each frame.
        byte[] combo = GameEngine.player.behavior.stateBytes; // [16] the attack's phase
        GameCanvas.keysHeld |= 1 << Canvas.FIRE;
        GameCanvas.keysPressed |= 1 << Canvas.FIRE;
        boolean started = false;
        try {
            for (int i = 0; i < 200 && !(started && combo[16] == 0); i++) {
                // A fresh press every 6 frames carries the combo on to its next blow.
                if (i % 6 == 0) {
                    GameCanvas.keysPressed |= 1 << Canvas.FIRE;
                }
                frames(1);
                GloftGRIO.game.paint(g);
                if (!started && combo[16] != 0) {
                    // This fixes the combo's random end after its last blow, so the number of
                    // blows is the same on each run.
                    UnitController.retreatTurns = 5; // the combo's random end: after its last blow
                }
                started |= combo[16] != 0;
            }
        } finally {
            GameEngine.resetInput();
        }
        assertTrue("the combo started", started);
        assertEquals("the combo ended", 0, combo[16]);
        // At least three blows landed, and the loss is a whole number of blows. With damage 10, a
        // loss of 30 passes and a loss of 25 fails.
        assertTrue("hit points " + hp + " -> " + foe.ammo, hp - foe.ammo >= 3 * GameEngine.actionCode && (hp - foe.ammo) % GameEngine.actionCode == 0);
    }

    /**
     * While an alert runs (GameEngine.alertLevel, which update() reads as heatLevel) a hostile foot
     * unit hunting the player (state 9) closes in on it.
     */
    @Test
    public void hostileFootUnitHuntsThePlayerWhileAnAlertRuns() {
        Unit police = spawn(4, 6, (GameEngine.player.posX >> 8) + 100, GameEngine.player.posY >> 8, 0, 9, -1, 0x20);
        UnitController.setAlertLevel(2);
        int before = police.distanceTo(GameEngine.player);
        try {
            frames(20);
        } finally {
            // In finally, so that the alert cannot carry over into later tests.
            UnitController.resetAlert();
        }
        assertEquals(9, police.behavior.stateBytes[3]);
        assertTrue(police.distanceTo(GameEngine.player) < before - (16 << 8));
    }

    /**
     * A foot unit that starts in state 29 (retreatFromTarget) toward the player runs it
     * through the frame update (update(), dispatchAction) and gets away from the player:
     * it falls back to the point it picked on its own side of the player, and walks there.
     */
    @Test
    public void footUnitRetreatsFromThePlayer() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Unit foe = spawn(4, 6, (GameEngine.player.posX >> 8) + 20, (GameEngine.player.posY >> 8) + 6, 0, 29, -1, 0);
        assertEquals(29, foe.behavior.stateBytes[3]);
        int before = foe.distanceToPoint(GameEngine.player.posX, GameEngine.player.posY);
        boolean moved = false;
        for (int i = 0; i < 20; i++) {
            // the unit is the first in the list: its own draws are the same in every run
            GameCanvas.randomGenerator = new java.util.Random(i);
            frames(1);
            GloftGRIO.game.paint(g);
            moved |= foe.speed > 0;
        }
        assertTrue("it walked", moved);
        int after = foe.distanceToPoint(GameEngine.player.posX, GameEngine.player.posY);
        // It must end at least 24 px farther from the player.
        assertTrue("distance " + (before >> 8) + " -> " + (after >> 8), after - before >= 24 << 8);
    }

    /**
     * The platform at tiles 6..8, 5..7 stands two levels above the ground (tile 4, terrain 0x02).
     * Held UP from the start, the player's unit walks into its front and climbs it (mode 2,
     * setVelocity: the climb plays once) to its top row, on its level; held DOWN, it walks off the
     * front edge and steps down (mode 2) to the ground three rows below.
     */
    @Test
    public void thePlayerClimbsOntoThePlatformAndStepsDown() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Unit player = GameEngine.player;
        int[][] ends = new int[2][];
        try {
            for (int step = 0; step < 2; step++) {
                // Assigned rather than OR-ed, so only the one arrow is held in each step.
                GameCanvas.keysHeld = 1 << (step == 0 ? Canvas.UP : Canvas.DOWN);
                boolean moved = false; // in mode 2
                // The loop stops once mode 2 has been entered and the mode is back to 0.
                for (int i = 0; i < 150 && !(moved && UnitController.mode2 == 0); i++) {
                    frames(1);
                    GloftGRIO.game.paint(g);
                    moved |= UnitController.mode2 == 2;
                }
                assertTrue("mode 2 entered", moved);
                ends[step] = new int[] {UnitController.mode2, player.layer, player.posY >> 8};
            }
        } finally {
            GameEngine.resetInput();
            // The climb raises the player's layer; it is put back so later tests start on the
            // ground.
            player.layer = 0;
        }
        // Row 5's centre is 5 * 24 + 12 = 132 px, and row 10's centre is 252 px.
        assertArrayEquals("climbed: mode, layer, y", new int[] {0, 2, 5 * 24 + 12}, ends[0]);
        assertArrayEquals("stepped down: mode, layer, y", new int[] {0, 0, 10 * 24 + 12}, ends[1]);
    }

    /**
     * The level's roof at tiles 16..18, 11..13 (a step at 16, 11, the roof at level 2, its edge a
     * ledge, kind 0xC0): walking down off the roof into its edge starts a drop (mode 3), whose
     * fall catches the ledge two rows above (tryJumpAcross, mode 13). Hanging there
     * (stepTowardTarget, each frame of mode 13) the player moves along the ledge with the arrows
     * and DOWN lets go: it drops (mode 3) to the ground below, level 0, and stands (mode 0).
     */
    @Test
    public void walkingOffARoofCatchesItsLedgeAndDownLetsGo() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Unit p = GameEngine.player;
        // The centre of tile 15, 11: 372, 276 px.
        p.posX = 15 * 24 + 12 << 8;
        p.posY = 11 * 24 + 12 << 8;
        try {
            GameCanvas.keysHeld = 1 << Canvas.RIGHT;
            // The player walks right until it reaches column 17's centre, 420 px.
            for (int i = 0; i < 40 && p.posX < 17 * 24 + 12 << 8; i++) {
                frames(1);
            }
            assertEquals(2, p.layer);
            GameCanvas.keysHeld = 1 << Canvas.DOWN;
            for (int i = 0; i < 40 && UnitController.mode2 != 13; i++) {
                frames(1);
            }
            // DOWN is released before the hang is checked, because held DOWN would let go of the
            // ledge.
            GameEngine.resetInput();
            assertEquals(13, UnitController.mode2);
            assertEquals(17 * 24 + 12 << 8, p.posX);
            assertEquals(12 * 24 + 12 << 8, p.posY);
            GameCanvas.keysHeld = 1 << Canvas.RIGHT;
            for (int i = 1; i <= 10; i++) {
                frames(1);
                assertEquals(13, UnitController.mode2);
                assertEquals(12 * 24 + 12 << 8, p.posY);
                assertEquals(185, UnitController.getPower(p.behavior));
            }
            assertTrue("x " + (p.posX - (17 * 24 + 12 << 8)), p.posX > 17 * 24 + 12 << 8);
            GameCanvas.keysHeld = 1 << Canvas.DOWN;
            frames(1);
            GameEngine.resetInput();
            assertEquals(3, UnitController.mode2);
            for (int i = 0; i < 60 && UnitController.mode2 == 3; i++) {
                frames(1);
                GloftGRIO.game.paint(g);
            }
            assertEquals(0, UnitController.mode2);
            assertEquals(0, p.layer);
            // The ground below is reached at row 16's centre, 16 * 24 + 12 = 396 px.
            assertEquals(16 * 24 + 12 << 8, p.posY);
        } finally {
            GameEngine.resetInput();
            p.layer = 0;
        }
    }

    /**
     * A vehicle hit down to a quarter of its hit points (a shot's hit, event 6, as attackTarget
     * sends it) smokes: updateAndDraw takes a damage sprite for it (allocSprite), and as it
     * drives each new puff starts where it is (activateSprite).
     */
    @Test
    public void vehicleAtAQuarterOfItsHitPointsSmokesWhereItDrives() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        Unit car = spawn(3, 3, (GameEngine.player.posX >> 8) - 60, (GameEngine.player.posY >> 8) - 90, 12, 13, -1, 0x20);
        frames(1);
        GloftGRIO.game.paint(g);
        // -1 means the car has no smoke sprite yet.
        assertEquals("no smoke at full hit points", -1, car.behavior.stateBytes[12]);
        // Event 6 is in the low byte and 27 is in the byte above it.
        car.behavior.handleEvent(6 | 27 << 8, GameEngine.player);
        assertTrue("hit points " + car.ammo, car.ammo > 0 && car.ammo <= car.maxHp / 4);
        java.util.Vector<String> places = new java.util.Vector<String>();
        int slot = -1;
        try {
            for (int i = 0; i < 40; i++) {
                frames(1);
                // The car's place in each frame, to match against the puff's start.
                places.addElement(car.posX + "," + car.posY);
                GloftGRIO.game.paint(g);
                slot = car.behavior.stateBytes[12];
            }
            assertTrue("slot " + slot, slot >= 0 && (UnitController.damageFlags & 1 << slot) != 0);
            SpriteAnimator smoke = UnitController.effectSlots[slot];
            // the last puff started where the car was at a later frame than the first
            String at = smoke.x + "," + smoke.y;
            // The puff started at one of the car's recorded places, but not the first, so it
            // started at a later frame.
            assertTrue(at + " " + places, places.contains(at) && !at.equals(places.firstElement()));
        } finally {
            if (slot >= 0) {
                // The smoke sprite's slot is freed so that it stays free for later tests.
                UnitController.freeSprite(slot);
            }
        }
    }

    /** Star until the player holds the weapon slot (cycleMode). */
    static void selectSlot(int slot) {
        // At most 11 presses of star.
        for (int i = 0; i < 11 && GameEngine.player.behavior.stateBytes[0] != slot; i++) {
            GameCanvas.keysPressed |= 1 << GameCanvas.STAR_KEY;
            frames(1);
        }
        assertEquals(slot, GameEngine.player.behavior.stateBytes[0]);
    }

    /**
     * Star picks the pistol (slot 1, unlocked by the level's settings and its clips through
     * setLimit); held fire next to a foot unit shoots it (mode 5, updateAi): each shot
     * takes a round off the clip, and a hit takes hit points off the unit; an empty
     * clip is reloaded after the weapon's reload time from the clips left.
     */
    @Test
    public void starAndFireShootAFootUnitAndTheClipCountsDown() {
        UnitController.setLimit(1, 2);
        selectSlot(1);
        GameEngine.player.direction = 0;
        Unit foe = spawn(4, 6, (GameEngine.player.posX >> 8) + 60, GameEngine.player.posY >> 8, 8, 0, -1, 0);
        int hp = foe.ammo, clip = GameEngine.weaponStat(1, 7);
        GameCanvas.keysHeld |= 1 << Canvas.FIRE;
        GameCanvas.keysPressed |= 1 << Canvas.FIRE;
        try {
            frames(1);
            assertEquals(5, UnitController.mode2);
            for (int i = 0; i < 10 && foe.ammo == hp; i++) {
                frames(1);
            }
            // The low 16 bits of the count are the rounds left in the clip.
            int rounds = GameEngine.ammoCounts[1] & 0xffff;
            assertTrue("rounds " + rounds, rounds < clip);
            // a hit takes the weapon's damage, more up close, all on a lucky roll (attackTarget)
            assertTrue("hit points " + hp + " -> " + foe.ammo, foe.ammo < hp);
            // the unit is down: the rest of the clip goes into the air, then the reload
            for (int i = 0; i < 200 && GameEngine.ammoCounts[1] != clip; i++) {
                frames(1);
            }
        } finally {
            GameEngine.resetInput();
        }
        // The whole word is compared, so its upper 16 bits must be zero as well.
        assertEquals("the spare clip is in", clip, GameEngine.ammoCounts[1]);
    }

    /**
     * Slot 8 aims: fire enters mode 8 with the aim 92 px ahead of the player (syncAimToPlayer);
     * the arrows move the aim, no farther than the weapon's range; fire shoots where the aim is
     * and its blast takes hit points off the unit there; the aim ends and the slot, empty now,
     * is left for the next.
     */
    @Test
    public void slotEightAimsAndFireHitsWhereTheAimIs() {
        UnitController.setLimit(8, 1);
        selectSlot(8);
        Unit player = GameEngine.player;
        player.direction = 0;
        GameCanvas.keysPressed |= 1 << Canvas.FIRE;
        frames(1);
        assertEquals(8, UnitController.mode2);
        Unit aim = UnitController.aimTarget;
        // Facing right (direction 0), the aim starts 92 px to the player's right.
        assertEquals(player.posX + (92 << 8), aim.posX);
        GameCanvas.keysHeld |= 1 << Canvas.RIGHT;
        try {
            frames(30);
        } finally {
            GameEngine.resetInput();
        }
        // Adding 128, half of 256, rounds the 8.8 distance to the nearest pixel.
        int reach = aim.posX - player.posX + 128 >> 8;
        assertTrue("reach " + reach, reach > 92 && reach <= GameEngine.weaponStat(8, 0));
        // The foe is placed exactly where the aim ended.
        Unit foe = spawn(4, 6, aim.posX >> 8, aim.posY >> 8, 8, 0, -1, 0);
        int hp = foe.ammo;
        GameCanvas.keysHeld |= 1 << Canvas.FIRE;
        GameCanvas.keysPressed |= 1 << Canvas.FIRE;
        frames(1);
        GameEngine.resetInput();
        assertTrue("hit points " + hp + " -> " + foe.ammo, foe.ammo < hp);
        frames(20);
        assertEquals(0, UnitController.mode2);
        assertTrue(inList(player));
        // Once the slot is empty, the player no longer holds slot 8.
        assertNotEquals(8, player.behavior.stateBytes[0]);
    }

    /**
     * A foot unit that wandered (setAction in state 0 put it on its path) and chooses how to
     * engage the player (state 34, chooseEngagement) leaves its path and keeps the player as its
     * target; the player's mode is its own.
     */
    @Test
    public void aWanderingFootUnitEngagesThePlayerAndKeepsItsTarget() {
        Unit foe = spawn(4, 6, (GameEngine.player.posX >> 8) + 60, GameEngine.player.posY >> 8, 8, 0, -1, 0);
        // Wandering puts the unit on its path, which the assertion below shows as hasTarget.
        foe.behavior.setAction(0, null);
        assertTrue(foe.behavior.hasTarget);
        GameEngine.player.behavior.setMode(9);
        foe.behavior.setAction(34, GameEngine.player);
        foe.behavior.chooseEngagement();
        assertFalse(foe.behavior.hasTarget);
        assertSame(GameEngine.player, foe.behavior.target);
        // The player's mode 9, set above, is not changed by the foe's choice.
        assertEquals(9, UnitController.mode2);
    }

    /** Fire with bare hands and nobody near starts close combat (mode 7) from its first phase. */
    @Test
    public void fireWithNobodyNearStartsCloseCombatFromItsFirstPhase() {
        // the blow's phase and combo step that an earlier fight left
        GameEngine.player.behavior.stateBytes[16] = 1;
        GameEngine.player.behavior.stateBytes[17] = 2;
        GameCanvas.keysPressed |= 1 << Canvas.FIRE;
        frames(3);
        assertEquals(7, UnitController.mode2);
    }
}
