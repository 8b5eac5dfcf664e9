/*
 * Holds tile sheets and per-collection tile records, and draws a tile by turning its stored value
 * plus an animation frame into a source rectangle within its sheet. The constructor sets up the
 * arrays, setTile fills the records, and drawTile locates the source through computeTilePos and a
 * shared static buffer. release drops all three arrays.
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Image;

public final class TileMap
{
    private Image[] images;
    private short[][] tileSizes;
    private short[][][] tileData;
    /**
     * Scratch buffer shared by every TileMap; computeTilePos writes source x to index 0 and y to
     * index 1 for drawTile to read.
     */
    private static short[] aux = new short[2];

    public TileMap(Image[] pImages, short[][] pTileSizes, byte[] pTileCount)
    {
        images = pImages;

        // creates the tile sizes
        tileSizes = new short[images.length][2];
        for (int i = 0; i < tileSizes.length; i++)
        {
            // pTileSizes holds tile counts per sheet, not pixel sizes: a 128-pixel-wide sheet
            // split into 8 columns gives tiles 16 pixels wide.
            tileSizes[i][0] = (short) (images[i].getWidth() / pTileSizes[i][0]);
            tileSizes[i][1] = (short) (images[i].getHeight() / pTileSizes[i][1]);
        }

        // creates the array's tiles
        tileData = new short[images.length][][];
        for (int i = 0; i < pTileCount.length; i++)
        {
            // Each record is {value, param, collision flag}; collections past pTileCount's length
            // stay null.
            tileData[i] = new short[pTileCount[i]][3];
        }
    }

    public final void release()
    {
        tileData = null;
        images = null;
        tileSizes = null;
    }

    public final void setTile(short pCollectionIndex, short pTileIndex, short pTileValue, short pTileParam, byte pHasCollision)
    {
        tileData[pCollectionIndex][pTileIndex][0] = pTileValue;
        tileData[pCollectionIndex][pTileIndex][1] = pTileParam;
        tileData[pCollectionIndex][pTileIndex][2] = pHasCollision;
    }

    public final short getTileWidth(short pCollectionIndex)
    {
        return tileSizes[pCollectionIndex][0];
    }

    public final short getTileHeight(short pCollectionIndex)
    {
        return tileSizes[pCollectionIndex][1];
    }

    public final short getTileParam(short pCollectionIndex, short pTileIndex)
    {
        return tileData[pCollectionIndex][pTileIndex][1];
    }

    private void computeTilePos(short pCollectionIndex, short pTileIndex, short pAnimFrame, short[] pPos)
    {
        short value = tileData[pCollectionIndex][pTileIndex][0];
        short tilesPerRow = (short) (images[pCollectionIndex].getWidth() / tileSizes[pCollectionIndex][0]);
        // Example: 16-pixel tiles on a 128-wide sheet give 8 per row; value 10 with frame 1 is
        // index 11, so row 1, column 3, and source (48, 16).
        int row = (value + pAnimFrame) / tilesPerRow;
        int col = (value + pAnimFrame) % tilesPerRow;

        pPos[1] = (short) (row * tileSizes[pCollectionIndex][1]);
        pPos[0] = (short) (col * tileSizes[pCollectionIndex][0]);
    }

    public final void drawTile(Object g, Painter painter, short x, short y, short pCollectionIndex, short pTileIndex, short pAnimFrame, byte pHasCollision)
    {
        computeTilePos(pCollectionIndex, pTileIndex, pAnimFrame, aux);
        painter.drawImageRegion(g,
                images[pCollectionIndex],
                aux[0],
                aux[1],
                x,
                y,
                tileSizes[pCollectionIndex][0],
                tileSizes[pCollectionIndex][1]);
    }
}
