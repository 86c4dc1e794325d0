import static org.junit.Assert.*;

import org.junit.Test;

/** The path search (UnitController.buildPathMap, seekPath) and its Board. */
public class PathTest extends GameRunner {

    /**
     * The cell size in pixels. Unit positions keep 8 fraction bits, hence the >> 8 before
     * dividing.
     */
    static final int T = 24;

    /** Whether the map's cell at the column and row is a wall (tile 3, eight levels up). */
    static boolean isWall(int column, int row) {
        return SpriteAnimator.getCellTile(0, column, row) == 3;
    }

    static boolean onWall(Unit u) {
        return isWall((u.posX >> 8) / T, (u.posY >> 8) / T);
    }

    static Unit foot(int column, int row) {
        // column * T + 12 puts the unit at the centre of its cell.
        return Unit.spawn(new int[] {4, 6, column * T + 12, row * T + 12, 2, 0, 0, 0, 0, 0, -1, 0});
    }

    /**
     * An armed foot unit choosing how to engage a target behind the wall tile (12, 9) searches a
     * path through the frame update: the window around it is laid out for Board (the wall blocked,
     * the sides of its neighbours toward it closed, open ground open), the unit finds a path
     * (state 32) of neighbouring cells, none a wall, and walks it to the cell its controller chose
     * (state 33 at its last waypoint), never standing on a wall.
     */
    @Test
    public void aUnitEngagingATargetBehindAWallFindsAPathAndWalksItToItsGoal() {
        assertTrue(isWall(12, 9));
        assertFalse(isWall(10, 9));
        Unit goal = foot(14, 9);
        Unit u = foot(10, 9);
        UnitController c = u.behavior;
        c.target = goal;
        c.stateBytes[0] = 1;
        c.drifting = true;
        c.setAction(34);
        int[] path = null;
        int[] cells = null;
        int length = 0;
        boolean arrived = false;
        for (int f = 0; f < 300 && !arrived; f++) {
            // A fixed 66 ms per update keeps each update's movement independent of the wall clock.
            GameCanvas.setFrameTime(66);
            GloftGRIO.game.updateGame();
            assertFalse("frame " + f, onWall(u));
            // The path is captured only once, at the first frame in state 32. Later updates are
            // checked against this copy.
            if (path == null && c.stateBytes[3] == 32) {
                length = c.waypointCount;
                path = new int[length * 2];
                System.arraycopy(c.waypoints, 0, path, 0, length * 2);
                cells = new int[UnitController.bestPathLength * 2];
                for (int i = 0; i < UnitController.bestPathLength; i++) {
                    // The path cells are relative to the search window's corner (cameraX,
                    // cameraY), and adding it gives map cells.
                    cells[i * 2] = UnitController.cameraX + UnitController.pathXs[i];
                    cells[i * 2 + 1] = UnitController.cameraY + UnitController.pathYs[i];
                }
            }
            arrived = path != null && c.stateBytes[3] == 33;
        }
        assertNotNull("no path found (state 32)", path);
        // The path map: the wall blocked, its left neighbour's right side closed, open ground open.
        int column = 12 - UnitController.cameraX, row = 9 - UnitController.cameraY;
        byte[] map = UnitController.mapBuffer;
        int w = UnitController.SEARCH_COLS;
        assertEquals(32, map[row * w + column]);
        assertEquals(1, map[row * w + column - 1] & 1);
        assertEquals(0, map[(row + 2) * w + column]);
        // The cells of the path, start first: neighbouring cells (a diagonal counts), none a wall,
        // from the unit's cell; the waypoints are the ends of its straight runs.
        assertTrue(cells.length >= 2);
        assertEquals(10, cells[0]);
        assertEquals(9, cells[1]);
        for (int i = 0; i < cells.length / 2; i++) {
            int x = cells[i * 2], y = cells[i * 2 + 1];
            assertFalse("cell " + x + "," + y, isWall(x, y));
            if (i > 0) {
                assertTrue(Math.abs(x - cells[i * 2 - 2]) <= 1 && Math.abs(y - cells[i * 2 - 1]) <= 1);
            }
        }
        // Waypoints are in pixels, so dividing by T gives a cell, and the last waypoint must be
        // the last path cell.
        assertEquals(cells[cells.length - 2], path[length * 2 - 2] / T);
        assertEquals(cells[cells.length - 1], path[length * 2 - 1] / T);
        // The unit's controller chose a cell in cover: its side toward the target is closed (a
        // wall), here (3, 9) behind the pillar (4, 9), which the path goes around.
        int gx = cells[cells.length - 2], gy = cells[cells.length - 1];
        assertTrue(c.canStepFrom((gy - UnitController.cameraY) * w + gx - UnitController.cameraX, 14 - gx, 9 - gy));
        boolean leftRow = false;
        for (int i = 0; i < cells.length / 2; i++) {
            leftRow |= cells[i * 2 + 1] != 9;
        }
        assertTrue("the path keeps to row 9", gy != 9 || leftRow);
        assertTrue("did not reach the end of the path", arrived);
        assertEquals(path[length * 2 - 2] / T, (u.posX >> 8) / T);
        assertEquals(path[length * 2 - 1] / T, (u.posY >> 8) / T);
        System.out.println("PathTest: cells " + java.util.Arrays.toString(cells) + ", waypoints " + java.util.Arrays.toString(path));
        // Removing both units keeps them out of later tests that share the running game.
        Unit.removeUnit(u);
        Unit.removeUnit(goal);
    }

    static Board board(int cols, int rows, byte[] cells) {
        Board b = new Board();
        b.init(cols, rows, cells, 10, 14, 5, 8, -32);
        return b;
    }

    @Test
    public void boardGoesAroundAWallAndRefusesABlockedGoalAndClosedDiagonals() {
        // 3 x 3, no side closed, the middle blocked: from the left middle to the right middle
        // the path goes around it.
        byte[] cells = new byte[9];
        cells[4] = 32;
        Board b = board(3, 3, cells);
        // Index 0 of the result is (2, 1), the cell given by the last two arguments.
        b.search(0, 1, 3, 2, 1);
        // The straight line runs through the blocked middle, so any path needs at least three
        // cells.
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
        byte[] square = {0, 32, 32, 0};
        b = board(2, 2, square);
        // A diagonal step needs at least one of its two side cells open.
        b.search(0, 0, 3, 1, 1);
        assertEquals(0, b.resultLength());
        // The Board keeps reading the array it was given, so this change applies to the next
        // search without a new init.
        square[1] = 0;
        b.search(0, 0, 3, 1, 1);
        assertEquals(2, b.resultLength());
        // A closed side stops the step either way: the top left's right side (1), then the top
        // right's left side (4); the path then goes down and right.
        byte[] row = {1, 0, 0, 0};
        b = board(2, 2, row);
        b.init(2, 2, row, 10, 14, 5, 4, -32);
        b.search(0, 0, 3, 1, 0);
        // The step right is closed, so the path takes four cells: down, right, then up.
        assertEquals(4, b.resultLength());
        row[0] = 0;
        row[1] = 4;
        b.search(0, 0, 3, 1, 0);
        assertEquals(4, b.resultLength());
        row[1] = 0;
        b.search(0, 0, 3, 1, 0);
        // With both sides open, only the two end cells remain.
        assertEquals(2, b.resultLength());
    }
}
