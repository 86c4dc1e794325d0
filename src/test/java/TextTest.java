import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game's paint draws text through the same static line state: the loop is halted. */
public class TextTest extends GameRunner {

    static final int N = SpriteTest.N, O = SpriteTest.O, BLACK = SpriteTest.BLACK;

    /** Per row, the lowest and highest x painted, or {N, -1} for an empty row. */
    static int[][] rows(int[] px) {
        int[][] rows = new int[N][];
        for (int y = 0; y < N; y++) {
            rows[y] = new int[] {N, -1};
            for (int x = 0; x < N; x++) {
                if (px[y * N + x] != BLACK) {
                    // x only rises, so the last hit gives the highest x, and min keeps the first.
                    rows[y] = new int[] {Math.min(rows[y][0], x), x};
                }
            }
        }
        return rows;
    }

    @Test
    public void fontSpriteWrapsAndDrawsTextOnItsLines() {
        final KeyCodes font = GameEngine.fontSprite;
        // 'H' advances 6 (5 wide, 7 rows), a space 4, lines are 10 apart: "HHH HHH" (40) passes
        // 38 px, and "HHH H" (28) would fit but for the '\n'
        final String s = "HHH HHH HHH\nH";
        // breaks[0] holds the line count: "HHH", "HHH", "HHH" and "H".
        final short[] breaks = font.computeLineBreaks(s, 38, 0, false);
        assertEquals(4, breaks[0]);
        // anchored RIGHT at x 60: lines 18, 18, 18 and 6 wide
        int[][] rows = rows(SpriteTest.draw(g -> font.drawText(g, s, breaks, 60, 2, 0, -1, 8, -1)));
        for (int y = 0; y < N; y++) {
            // From y 2 each line inks 7 of its 10 rows; four lines end at row 39.
            boolean ink = y >= 2 && y < 40 && (y - 2) % 10 < 7;
            // Three 'H' span 18 and one spans 6; each advance's last column is blank, so ink stops
            // at 58.
            assertEquals("row " + y, !ink ? N : y < 32 ? 60 - 18 : 60 - 6, rows[y][0]);
            assertEquals("row " + y, ink ? 58 : -1, rows[y][1]);
        }
        // anchored HCENTER | BOTTOM at (32, 60): "HH" spans x 26..37, its 8-row line y 52..59
        rows = rows(SpriteTest.draw(g -> font.drawString(g, "HH", 32, 60, 1 | 0x20)));
        for (int y = 0; y < N; y++) {
            // Seven ink rows, 52 to 58; the line's eighth row, 59, is empty.
            boolean ink = y >= 52 && y < 59;
            assertEquals("row " + y, ink ? 26 : N, rows[y][0]);
            assertEquals("row " + y, ink ? 36 : -1, rows[y][1]);
        }
    }

    @Test
    public void bitmapFontDrawsGlyphPixelsAndReturnsAdvances() {
        final BitmapFont font = new BitmapFont("DataBitmapFont");
        final int[] advances = new int[4];
        int[] px = SpriteTest.draw(g -> {
            advances[0] = font.drawChar(g, 'H', O, O);
            advances[1] = font.drawChar(g, ' ', O + 8, O);
            advances[2] = font.drawChar(g, KeyCodes.altSkipChar, O + 8, O);
            advances[3] = font.drawChar(g, '\u00e9', O + 8, O);
        });
        assertEquals("[6, 4, 0, 0]", java.util.Arrays.toString(advances));
        // Eight rows of 5 pixels, each followed by a separator; the last row is empty.
        String h = "#...# #...# #...# ##### #...# #...# #...# .....";
        for (int i = 0; i < px.length; i++) {
            int x = i % N - O, y = i / N - O;
            boolean ink = x >= 0 && x < 5 && y >= 0 && y < 8 && h.charAt(y * 6 + x) == '#';
            assertEquals("pixel " + x + "," + y, ink ? 0xffffffff : BLACK, px[i]);
        }
    }
}
