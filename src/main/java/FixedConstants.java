interface FixedConstants {
    // fixed-point values with 8 fractional bits
    int timerStart = 18 << 8;
    int timerLoop = 55 << 8;
    int timerEnd = 39 << 8;
    int speedSlow = 33 << 8;
    int speedFast = 45 << 8;
    int speedMedium = 30 << 8;
    int jumpHeight = 160 << 8;
    int fallLimit = 120 << 8;
    int runSpeed = 120 << 8;
    int stepLength = 165 << 8;
    int dashLength = 120 << 8;
    /**
     * The frame arrays are parallel and indexed together, so each must keep the same five-entry
     * length.
     */
    int[] frameWidths = {140, 140, 140, 140, 140};
    int[] frameHeights = {11, 11, 22, 7, 7};
    int[] frameSrcX = {48, 56, 28, 63, 50};
    int widthLarge = 630 << 8;
    int widthMedium = 570 << 8;
    int widthSmall = 510 << 8;
    int spanA = 270 << 8;
    int spanB = 120 << 8;
    int spanC = 120 << 8;
    int spanD = 150 << 8;
    int spanE = 144 << 8;
    int spanF = 144 << 8;
    int[] frameSrcY = {135, 135, 135, 135, 135};
    int[] frameDelays = {157, 157, 157, 175, 157};
    int[] frameHitX = {10, 13, 8, 14, 47};
    int[] frameHitY = {83, 100, 55, 103, 93};
    int[] frameOffsetX = {0, 3, 0, -4, 0};
    int[] frameOffsetY = {0, 0, 0, 10, -6};
    // unit speeds
    int minSpeed = 8 << 8;
    int walkSpeed = 60 << 8;
    int chargeSpeed = 180 << 8;
    int fleeSpeed = 150 << 8;
    int maxSpeed = 240 << 8;
    int turnSpeed = 16 << 8;
    // combat ranges; coverLimit is the number of units that may take cover at once
    int engageRange = 120 << 8;
    int searchRange = 160 << 8;
    int coverLimit = 2;
    /**
     * The view area on the screen, and the panel under it (viewHeight is the screen height less
     * the panel's 40).
     */
    int areaLeft = 0;
    int areaTop = 0;
    int areaRight = GameCanvas.viewWidth;
    int areaBottom = GameCanvas.viewHeight;
    int panelX = 0;
    int panelY = GameCanvas.viewHeight;
    /**
     * Evaluated once at first use, so it depends on viewHeight already being set.
     */
    int groundY = GameCanvas.viewHeight + 40 - 90;
}
