package unnamed;

import com.renrolia.games.common.midp20.Painter;

import javax.microedition.lcdui.Image;

// Fixed-width bitmap font drawn from a grid-shaped image sheet
public final class BitmapFont {
    private Image sheet;
    private String charMap;
    public short cellWidth;
    public short cellHeight;
    private short spacing;
    private short columns;

    public final void drawString(Object graphics, Painter painter, int x, int y, String text) {
        int textLen = text.length();
        for (int ch = 0; ch < textLen; ch++) {
            // The character's index in charMap picks its sheet cell, counted left to right then
            // down. With 16 columns, index 18 is column 2, row 1, so 8-pixel cells give source
            // (16, 8).
            int charIdx = charMap.indexOf(text.charAt(ch));
            int col = charIdx % columns;
            int row = charIdx / columns;
            if (charIdx != -1) {
                int srcX = cellWidth * col;
                int srcY = cellHeight * row;
                painter.drawImageRegion(graphics, sheet, srcX, srcY, x, y, cellWidth, cellHeight);
            }
            // The pen advances even for characters missing from charMap, leaving a blank gap.
            x += cellWidth - spacing;
        }
    }

    public final int measureText(String text) {
        // Matches drawString's advance: 8-pixel cells with spacing 1 give 35 pixels for five
        // characters.
        return (cellWidth - spacing) * text.length();
    }
}
