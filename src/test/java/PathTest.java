import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Part 22's path search (UnitController.buildPathMap, seekPath) and its Board. */
public class PathTest {

    static final int T = 24;

    @BeforeClass
    public static void haltLoop() throws Exception {
        AnimatorTest.haltLoop();
    }

    @AfterClass
    public static void resumeLoop() {
        GloftGRIO.game.resumeGame();
    }

    static boolean onWall(Unit u) {
        return GameEngine.isSolidTile(GameEngine.tileAt(GameEngine.tileIndex(0, u.posX >> 8, u.posY >> 8)));
    }

    static Unit foot(int column, int row) {
        return Unit.spawn(new int[] {4, 6, column * T + 12, row * T + 12, 2, 0, 0, 0, 0, 0, -1, 0});
    }

    /**
     * An armed foot unit choosing how to engage a target behind the wall tile (12, 9) searches a
     * path through the frame update: the window around it is laid out for Board (walls where the
     * map has them) and the unit leaves state 34 for the path (32) or for state 37 when none is
     * found; it never stands on a wall.
     */
    @Test
    public void aUnitEngagingATargetBehindAWallSearchesAPathInTheFrameUpdate() {
        assertTrue(GameEngine.isSolidTile(GameEngine.tileAt(9 * GameEngine.mapWidth + 12)));
        Unit goal = foot(14, 9);
        Unit u = foot(10, 9);
        UnitController c = u.behavior;
        c.target = goal;
        c.stateBytes[0] = 1;
        c.drifting = true;
        c.setAction(34);
        boolean searched = false;
        for (int f = 0; f < 60; f++) {
            GameCanvas.setFrameTime(66);
            GloftGRIO.game.updateGame();
            assertFalse("frame " + f, onWall(u));
            searched |= c.stateBytes[3] == 32 || c.stateBytes[3] == 37;
        }
        assertTrue(searched);
        assertNotNull(UnitController.mapBuffer);
        int column = 12 - UnitController.cameraX, row = 9 - UnitController.cameraY;
        assertEquals(8, UnitController.mapBuffer[row * UnitController.SEARCH_COLS + column]);
        GameEngine.removeUnit(u);
        GameEngine.removeUnit(goal);
    }

    static Board board(int cols, int rows, byte[] cells) {
        Board b = new Board();
        b.init(cols, rows, cells, 10, 14, 5, 8, -32);
        return b;
    }

    @Test
    public void boardGoesAroundAWallAndRefusesABlockedGoalAndClosedDiagonals() {
        // 3 x 3, all exits open, the middle blocked: from the left middle to the right middle
        // the path goes around it.
        byte[] cells = new byte[9];
        java.util.Arrays.fill(cells, (byte) 15);
        cells[4] = 32;
        Board b = board(3, 3, cells);
        b.search(0, 1, 3, 2, 1);
        assertTrue(b.resultLength() >= 3);
        assertEquals(2, b.pathX(0));
        assertEquals(1, b.pathY(0));
        for (int i = 0; i < b.resultLength(); i++) {
            assertFalse(b.pathX(i) == 1 && b.pathY(i) == 1);
        }
        // The blocked cell as the goal: no path.
        b.search(0, 1, 3, 1, 1);
        assertEquals(0, b.resultLength());
        // 2 x 2 with both sides of the diagonal blocked: no diagonal step; one side open: one.
        byte[] square = {15, 32, 32, 15};
        b = board(2, 2, square);
        b.search(0, 0, 3, 1, 1);
        assertEquals(0, b.resultLength());
        square[1] = 15;
        b.search(0, 0, 3, 1, 1);
        assertEquals(2, b.resultLength());
    }
}
