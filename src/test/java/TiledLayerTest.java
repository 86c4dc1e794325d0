import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Layer 0 is the game's map from DataMap; the game loop that scrolls it is halted meanwhile. */
public class TiledLayerTest {

    /** The colours of the tile sprite's 24x24 modules: grass, dark grass, path, wall, platform. */
    static final int[] COLOURS = {0xff3c8c3c, 0xff2f7030, 0xffb09060, 0xff707070, 0xffa08060,
            0xffa08858, 0xff8c7050, 0xff503c28, 0xff3c3024};
    /**
     * The map's tiles are 24 px squares; every map pixel x, y falls in tile x / T, y / T.
     */
    static final int T = 24, VIEW_W = GameCanvas.viewWidth, VIEW_H = GameCanvas.viewHeight;
    static int cols, rows;
    static byte[] tiles, flips;

    @BeforeClass
    public static void haltLoop() throws Exception {
        GameRunner.haltLoop();
        GameEngine.openPack("DataMap");
        // Pack record 0 starts with two shorts: the map's width in tiles at byte 0 and its height
        // at byte 2.
        cols = GameEngine.readShort(GameEngine.readPackData(0), 0);
        rows = GameEngine.readShort(GameEngine.readPackData(0), 2);
        tiles = GameEngine.readPackData(1);
        flips = GameEngine.readPackData(2);
    }

    @AfterClass
    public static void resumeLoop() {
        GloftGRIO.game.resumeGame();
    }

    static int tile(int col, int row) {
        // Tiles hold two bytes per cell, row by row. With 20 columns, cell 3, 1 starts at byte 2 *
        // (1 * 20 + 3) = 46.
        return GameEngine.readShort(tiles, 2 * (row * cols + col));
    }

    /** The view's pixels after drawLayer draws layer 0 into it. */
    static int[] draw() {
        Image image = Image.createImage(VIEW_W, VIEW_H);
        // The layer is drawn at 0, 0 of the image, so view pixel i is map pixel (i % VIEW_W, i /
        // VIEW_W) plus the offset.
        SpriteAnimator.drawLayer(image.getGraphics(), 0, 0, 0);
        int[] px = new int[VIEW_W * VIEW_H];
        image.getRGB(px, 0, VIEW_W, 0, 0, VIEW_W, VIEW_H);
        return px;
    }

    @Test
    public void layerDrawsTheMapsTilesAndScrollsWithTheOffset() {
        SpriteAnimator.clearTileFlags(0);
        // From the top left, then right and down across the buffer's wrap, back, and a jump.
        for (int[] offset : new int[][] {{0, 0}, {2, 0}, {37, 21}, {5, 3}, {300, 190}}) {
            SpriteAnimator.setCellOffset(0, offset[0], offset[1]);
            int[] px = draw();
            for (int i = 0; i < px.length; i++) {
                // View pixel to map pixel. At offset 37, 21, view pixel 0, 0 is map pixel 37, 21,
                // which lies in tile 1, 0.
                int x = i % VIEW_W + offset[0], y = i / VIEW_W + offset[1];
                // Each tile of the test sprite is one flat colour, so a pixel's colour names the
                // tile drawn there. A tile number of 9 or more would fall outside COLOURS.
                if (px[i] != COLOURS[tile(x / T, y / T)]) {
                    fail("offset " + offset[0] + "," + offset[1] + ": map pixel " + x + "," + y + " is " + Integer.toHexString(px[i]));
                }
            }
        }
    }

    @Test
    public void cellLookupsGiveTheMapDataAtEachPosition() {
        // One row of nine entries, 10 to 18, so tile t looks up to 10 + t. This is what the third
        // assertion checks.
        SpriteAnimator.setCellTileData(0, new byte[][] {{10, 11, 12, 13, 14, 15, 16, 17, 18}});
        for (int i = 0; i < cols * rows; i++) {
            int col = i % cols, row = i / cols;
            assertEquals(col + "," + row, tile(col, row), SpriteAnimator.getCellTile(0, col, row));
            // Only the low two bits of a cell's flip byte are its flags.
            assertEquals(col + "," + row, flips[i] & 3, SpriteAnimator.getCellFlags(0, col, row));
            assertEquals(col + "," + row, 10 + tile(col, row), SpriteAnimator.getTileIndex(0, col, row));
        }
    }

    @Test
    public void offsetIsClampedToKeepTheViewOnTheMap() {
        // This is the layer's live state array, so it shows each setCellOffset below without being
        // read again. Entries 13 and 14 are the x and y offset.
        int[] offset = SpriteAnimator.cellState[0];
        SpriteAnimator.setCellOffset(0, 100, 50);
        assertArrayEquals(new int[] {100, 50}, new int[] {offset[13], offset[14]});
        SpriteAnimator.setCellOffset(0, -30, -1);
        assertArrayEquals(new int[] {0, 0}, new int[] {offset[13], offset[14]});
        // At the far edges the view ends on the map's last pixel (the clamp stops one short).
        SpriteAnimator.setCellOffset(0, cols * T, rows * T + 500);
        // The delta of 1 allows for the clamp stopping one pixel short of the exact edge.
        assertEquals(cols * T - VIEW_W, offset[13], 1);
        assertEquals(rows * T - VIEW_H, offset[14], 1);
    }

    @Test
    public void clipRectsCoverWhatTheLastDrawAddedInMapCoordinates() {
        int[] rect = new int[4];
        SpriteAnimator.clearTileFlags(0);
        SpriteAnimator.setCellOffset(0, 0, 0);
        draw();
        SpriteAnimator.unionClipRects(0, rect);
        // Entries 7 and 8 of the layer's state are the buffer's width and height.
        int bufferW = SpriteAnimator.cellState[0][7], bufferH = SpriteAnimator.cellState[0][8];
        // The first draw at offset 0, 0 fills the whole buffer.
        assertArrayEquals(new int[] {0, 0, bufferW, bufferH}, rect);
        // A tile and 4 pixels right brings one new column, the first past the buffer, drawn at its start.
        SpriteAnimator.setCellOffset(0, T + 4, 0);
        draw();
        SpriteAnimator.unionClipRects(0, rect);
        // Only the new column is reported, in map coordinates: from bufferW to bufferW + T, over
        // the buffer's full height.
        assertArrayEquals(new int[] {bufferW, 0, bufferW + T, bufferH}, rect);
    }
}
