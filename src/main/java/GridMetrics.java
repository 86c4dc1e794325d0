interface GridMetrics {
    int halfPanel = (GameCanvas.viewHeight + 40) / 2;
    /**
     * With viewHeight 280, halfPanel is 160, 160 / 24 = 6, and (6 + 1 + 3) * 2 = 20.
     */
    int cellCount = 2 * ((halfPanel / 24) + 1 + 3);
    int screenArea = GameCanvas.viewWidth * GameCanvas.viewWidth;
}
