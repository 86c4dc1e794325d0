interface GridMetrics {
    int halfPanel = (GameCanvas.viewHeight + 40) / 2;
    /**
     * With viewHeight 280, halfPanel is 160, 160 / 24 = 6, and (6 + 1 + 3) * 2 = 20.
     */
    int cellCount = 2 * ((halfPanel / 24) + 1 + 3);
    /**
     * The side of a map cell in pixels.
     */
    int CELL_SIZE = 24;
    int viewWidthSquared = GameCanvas.viewWidth * GameCanvas.viewWidth;
    /**
     * A cell and the half cell around it, in pixels (UnitController.TOTAL_SIZE is their sum).
     */
    int BASE_SIZE = CELL_SIZE;
    int EXTRA_SIZE = CELL_SIZE / 2;
    /**
     * In pixels: from a cell's corner to its centre, and the panel under the view.
     */
    int baseOffset = CELL_SIZE / 2;
    int extraOffset = 40;
}
