// layout metrics derived from the screen size
interface ScreenLayout {
    int panelWidth = GameCanvas.viewWidth - 10;
    /**
     * Centres the panel: with a width 10 less than the view, 5 pixels are left on each side.
     */
    int panelLeft = (GameCanvas.viewWidth - panelWidth) >> 1;
    /**
     * viewHeight + 40 is the full screen height, view plus panel.
     */
    int titleY = GameCanvas.viewHeight + 40 - 20;

    int menuWidth = GameCanvas.viewWidth - 60;
    int menuTop = GameCanvas.viewHeight + 40 - 180;
    int menuBottom = GameCanvas.viewHeight + 40 - 72;
    int menuLeft = (GameCanvas.viewWidth - menuWidth) >> 1;
    int menuSpan = (menuBottom - menuTop);
    /**
     * The menu span less 20 pixels.
     */
    int menuSpanInner = (menuBottom - menuTop - 0 - 20);

    int buttonWidth = GameCanvas.viewWidth - 20;
    int buttonTop = GameCanvas.viewHeight + 40 - 90;
    int buttonLeft = (GameCanvas.viewWidth - buttonWidth) >> 1;

    int gapHalf = ((GameCanvas.viewHeight + 40) >> 1) + 20;
    int gapFull = ((GameCanvas.viewHeight + 40) >> 1) + 40;
    int labelWidth = GameCanvas.viewWidth - 30;
    /**
     * With a screen height of 320, gapFull is 160 + 40 = 200 and labelY is 320 - 200 - 25 = 95.
     */
    int labelY = GameCanvas.viewHeight + 40 - gapFull - 25;

    int iconSize = GameCanvas.viewWidth - 20;
    int rowHeight = GameCanvas.viewHeight + 40;
}
