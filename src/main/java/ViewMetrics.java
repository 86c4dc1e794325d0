/**
 * Arrow size reuses the timer constants, plus two fixed-point factors.
 */
interface ViewMetrics {
    int arrowWidth = FixedConstants.timerStart;
    int arrowHeight = FixedConstants.timerLoop;
    int halfUnit = (4 << 8) / 2;
    int scaleFactor = (3 << 8 << 8) / 132;
}
