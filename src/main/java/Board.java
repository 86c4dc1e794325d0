/**
 * A path search (A*) over a grid of cells. Each cell is one byte of the map given to init: bits
 * 1, 2, 4 and 8 are its closed sides (right, up, left, down), and a cell with any bit of the block
 * mask set cannot be entered. This is how UnitController.buildPathMap fills the grid: tileCost sets
 * a side's bit where neighborCost finds the neighbour at least two levels higher (a wall a unit
 * cannot step onto, see isActionReady and isOnGround), and drawQuadEdges adds the sides of the
 * cells along a car. The path found runs from the goal (step 0) back to the start.
 */
class Board {
    /**
     * Direction d is 0 right, 1 up, 2 left, 3 down, matching the closed-side bit 1 << d of a cell.
     * (d + 2) & 3 is the opposite direction, so 0 faces 2 and 1 faces 3.
     */
    static final int[] stepX = {1, 0, -1, 0};
    static final int[] stepY = {0, -1, 0, 1};

    int cols;
    int rows;
    byte[] cells;
    int straightCost;
    int diagonalCost;
    int turnCost;
    int directions;
    int blockMask;

    // search state per cell
    int[] cost;
    int[] parent;
    byte[] heading;
    /**
     * state per cell: 0 not reached in this search, 1 in the heap with a cost, 2 closed with its
     * cheapest cost. Only state is cleared per search, so cost, parent and heading are read only
     * where state shows they were set in this search.
     */
    byte[] state;
    int[] heap;
    int[] heapKey;
    int heapSize;

    // the last path found, goal first
    int[] resultX;
    int[] resultY;
    int resultCount;

    /**
     * Sets the grid: its size, its cells, the cost of a straight and of a diagonal step, the extra
     * cost of a change of direction, 4 or 8 directions (a diagonal step needs both of its straight
     * steps open), and the mask of the cell bits that block a cell.
     */
    void init(int cols, int rows, byte[] cells, int straightCost, int diagonalCost, int turnCost, int directions, int blockMask) {
        this.cols = cols;
        this.rows = rows;
        this.cells = cells;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.turnCost = turnCost;
        this.directions = directions;
        this.blockMask = blockMask;
        int n = cols * rows;
        cost = new int[n];
        parent = new int[n];
        heading = new byte[n];
        state = new byte[n];
        // The heap counts from index 1, and a cell is pushed again each time its cost drops, so it
        // may hold more entries than there are cells. push doubles both arrays when they fill.
        heap = new int[n * 8 + 1];
        heapKey = new int[n * 8 + 1];
        resultX = new int[n];
        resultY = new int[n];
    }

    /**
     * Searches the cheapest path from the start cell to the goal cell. weight is the estimated cost
     * per cell of the remaining distance (at most the straight cost keeps the path the cheapest).
     * The result is empty when the goal cannot be reached or a cell is outside the grid.
     */
    void search(int startX, int startY, int weight, int goalX, int goalY) {
        resultCount = 0;
        if (!inside(startX, startY) || !inside(goalX, goalY)) {
            return;
        }
        int n = cols * rows;
        for (int i = 0; i < n; i++) {
            state[i] = 0;
        }
        heapSize = 0;
        int start = startY * cols + startX;
        int goal = goalY * cols + goalX;
        cost[start] = 0;
        parent[start] = -1;
        heading[start] = -1;
        state[start] = 1;
        push(start, estimate(startX, startY, goalX, goalY, weight));
        while (heapSize > 0) {
            int cell = pop();
            // A cell whose cost dropped later still has its older entry in the heap. That entry
            // comes out after the cheaper one and is skipped here.
            if (state[cell] == 2) {
                continue;
            }
            state[cell] = 2;
            if (cell == goal) {
                // The parent links end at the start's -1, so the result runs from goal to start. A
                // path of k steps holds k + 1 cells, each cell at most once, which the result
                // arrays fit.
                for (int c = goal; c != -1; c = parent[c]) {
                    resultX[resultCount] = c % cols;
                    resultY[resultCount] = c / cols;
                    resultCount++;
                }
                return;
            }
            int x = cell % cols;
            int y = cell / cols;
            for (int d = 0; d < 4; d++) {
                if (canStep(x, y, d)) {
                    visit(cell, x + stepX[d], y + stepY[d], d, straightCost, goalX, goalY, weight);
                }
                // the diagonal between direction d and the next one, open along either side
                int e = (d + 1) & 3;
                // With d 0 (right) and e 1 (up) the diagonal is +1, -1. Its heading 4 + d differs
                // from every straight heading, so entering or leaving a diagonal adds the turn
                // cost.
                if (directions == 8 && inside(x + stepX[d] + stepX[e], y + stepY[d] + stepY[e])
                        && (canStep(x, y, d) && canStep(x + stepX[d], y + stepY[d], e)
                        || canStep(x, y, e) && canStep(x + stepX[e], y + stepY[e], d))) {
                    visit(cell, x + stepX[d] + stepX[e], y + stepY[d] + stepY[e], 4 + d, diagonalCost, goalX, goalY, weight);
                }
            }
        }
    }

    /** The number of cells of the last path found, 0 when none. */
    int resultLength() {
        return resultCount;
    }

    /** The column of a step of the last path; step 0 is the goal. */
    int pathX(int step) {
        return resultX[step];
    }

    /** The row of a step of the last path; step 0 is the goal. */
    int pathY(int step) {
        return resultY[step];
    }

    boolean inside(int x, int y) {
        return x >= 0 && x < cols && y >= 0 && y < rows;
    }

    /**
     * Whether a straight step from cell x, y in direction d is open: the side of the cell toward d
     * and the neighbour's side back toward it are not closed, and the neighbour is not blocked.
     */
    boolean canStep(int x, int y, int d) {
        int nx = x + stepX[d];
        int ny = y + stepY[d];
        return inside(nx, ny) && (cells[y * cols + x] & (1 << d)) == 0
                && (cells[ny * cols + nx] & (1 << ((d + 2) & 3))) == 0 && (cells[ny * cols + nx] & blockMask) == 0;
    }

    void visit(int from, int x, int y, int dir, int stepCost, int goalX, int goalY, int weight) {
        int cell = y * cols + x;
        if (state[cell] == 2) {
            return;
        }
        // The first step has no turn cost, because its origin has heading -1. With a straight cost
        // of 10 and a turn cost of 5, right then up costs 10 + 10 + 5 = 25.
        int g = cost[from] + stepCost + (heading[from] != -1 && heading[from] != dir ? turnCost : 0);
        // An open cell changes only for a strictly lower cost; an equal cost keeps the parent
        // found first.
        if (state[cell] == 1 && g >= cost[cell]) {
            return;
        }
        cost[cell] = g;
        parent[cell] = from;
        heading[cell] = (byte) dir;
        state[cell] = 1;
        push(cell, g + estimate(x, y, goalX, goalY, weight));
    }

    /** The remaining distance in cells (a diagonal counts as one) times weight. */
    static int estimate(int x, int y, int goalX, int goalY, int weight) {
        int dx = Math.abs(goalX - x);
        int dy = Math.abs(goalY - y);
        // This is the larger of the two distances: 3 across and 5 down gives 5 * weight. A weight
        // above the cheapest step cost can overestimate, and the path found may then cost more
        // than the cheapest one.
        return (dx > dy ? dx : dy) * weight;
    }

    // a binary min-heap of cells keyed by their estimated total cost; a cell may be in it twice
    void push(int cell, int key) {
        // Index 0 is unused, so the arrays must stay larger than heapSize + 1.
        if (heapSize + 1 >= heap.length) {
            int[] cells2 = new int[heap.length * 2];
            int[] keys2 = new int[heap.length * 2];
            System.arraycopy(heap, 0, cells2, 0, heap.length);
            System.arraycopy(heapKey, 0, keys2, 0, heap.length);
            heap = cells2;
            heapKey = keys2;
        }
        int i = ++heapSize;
        while (i > 1 && heapKey[i >> 1] > key) {
            heap[i] = heap[i >> 1];
            heapKey[i] = heapKey[i >> 1];
            i >>= 1;
        }
        heap[i] = cell;
        heapKey[i] = key;
    }

    int pop() {
        // Callers pop only while heapSize > 0. The last entry is sifted down from the root: the
        // smaller child moves up until neither child is below its key.
        int top = heap[1];
        int cell = heap[heapSize];
        int key = heapKey[heapSize];
        heapSize--;
        int i = 1;
        while (i * 2 <= heapSize) {
            int child = i * 2;
            if (child < heapSize && heapKey[child + 1] < heapKey[child]) {
                child++;
            }
            if (heapKey[child] >= key) {
                break;
            }
            heap[i] = heap[child];
            heapKey[i] = heapKey[child];
            i = child;
        }
        heap[i] = cell;
        heapKey[i] = key;
        return top;
    }
}
