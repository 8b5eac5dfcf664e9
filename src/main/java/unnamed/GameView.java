/*
 * Draws each game state from 1 to 11 onto a MIDP Graphics and loads and frees the images those
 * states need. paint reads the shared game object's state, fixes a logical screen size, clears and
 * positions the drawing area, then hands off to one painter per state. The in-room painter stacks
 * background layers, sprites, selection markers, arrows, subtitle, controls and a speech bubble in
 * a fixed order. onEvent loads assets when a state or room is entered and onAction drops them on
 * leaving, while the RoomListener callbacks follow sprite visibility and selection changes. Text
 * boxes are first measured with a null Graphics and then drawn, and the private framed-text
 * routine also writes scrolling fields on the game object.
 */
package unnamed;

import com.renrolia.games.common.midp20.Painter;

import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads and writes the inherited game field throughout; the RoomListener callbacks at the end
 * react to sprite visibility, focus and selection changes on the stage.
 */
public final class GameView extends ActionHandler implements RoomListener {
    /**
     * Five base fonts are created once; the role names below are aliases that share these
     * instances, so several roles change together if a base font changes.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font mediumItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

    public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * titleFont, valueFont, hintFont and headingFont are all the same small bold Font object;
     * buttonFont is the large bold one.
     */
    public static final Font titleFont = smallBoldFont;
    public static final Font labelFont = mediumFont;
    public static final Font valueFont = smallBoldFont;
    public static final Font captionFont = smallFont;
    public static final Font hintFont = smallBoldFont;
    public static final Font tinyFont = smallFont;
    public static final Font bodyFont = mediumFont;
    public static final Font listFont = smallFont;
    public static final Font highlightFont = mediumItalicFont;
    public static final Font headingFont = smallBoldFont;
    public static final Font subheadingFont = mediumFont;
    public static final Font buttonFont = largeBoldFont;
    public static final Font footerFont = smallFont;

    /**
     * One buffer shared by every painter that builds text; each user resets its length before
     * appending, so no content carries over between uses.
     */
    private static final StringBuffer textBuffer = new StringBuffer();

    /**
     * Drawing helper passed to TileMap and TextUtil on every image draw; release sets it to null,
     * so painting after release cannot draw images.
     */
    private Painter painter;

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static GameView instance;

    /**
     * Full-screen image for the current non-room state; loaded by onEvent, cleared by onAction,
     * and checked for null by every painter before use.
     */
    private Image background;
    /**
     * Background layers of the current room, drawn left to right with widths adding up to
     * game.roomWidth; entries may be null.
     */
    private Image[] frameImages;
    /**
     * Indexed like the stage's sprites; an entry is null while that sprite is hidden, and
     * paintSpriteLayer skips null entries.
     */
    private Image[] spriteImages;
    /**
     * Tiles of the selected stage animation, built by loadItemSprites and released when the
     * selection returns to -1.
     */
    private TileMap itemSprites;
    /**
     * Built once in the constructor and used everywhere: group 0 supplies frame corners, group 1
     * the control icons, group 2 the hotspot markers and group 3 the arrows.
     */
    private TileMap menuSprites;
    /**
     * Loaded on demand by loadWalkSprites; paintWalk dereferences it whenever room 0 has an action
     * pending.
     */
    private TileMap walkSprites;
    private TileMap presentationSprites;
    private TileMap doorSprites;
    /**
     * Filled only in room 0 while a selection exists; paintSprites indexes them through the
     * GameAssets frame tables.
     */
    private Image[] stateImages;
    private Image[] stateOverlayImages;
    /**
     * Size of the menu panel, computed by loadMenuAssets from every menu group; both stay zero
     * until that has run.
     */
    private short menuColumnWidth;
    private short menuRowHeight;
    /**
     * Indexed [hand][position 0..14][x or y]; hand 0 is drawn as the hour hand and hand 1 as the
     * minute hand. Built by initClockHands for room 12 and cleared by releaseLevelAssets.
     */
    private int[][][] clockHandPoints;

    /**
     * The first call constructs the view, loading the Painter and menu sprites; every later call
     * returns that same object. A failure during construction propagates and leaves instance null,
     * so the next call tries again.
     */
    public static GameView getInstance() throws Exception {
        if (instance == null) {
            instance = new GameView();
        }
        return instance;
    }

    /**
     * Loads the Painter by class name and creates it with its no-argument constructor; a missing
     * class or a failed instantiation throws out of getInstance before any asset is loaded.
     */
    private GameView() throws Exception {
        painter = (Painter) Class.forName("com.renrolia.games.common.midp20.Painter").newInstance();
        loadAssets();
    }

    /**
     * Builds menuSprites from four images, each given two arrangement values and one priority
     * byte, then defines tile runs for groups 2 and 3 with setTile.
     */
    private void loadAssets() {
        Image[] inputImages = new Image[4];
        short[][] arrangements = new short[4][2];
        byte[] priorities = new byte[4];

        inputImages[0] = TextUtil.loadImage("/cuadro_texto.png");
        inputImages[1] = TextUtil.loadImage("/navegacion.png");
        inputImages[2] = TextUtil.loadImage("/flecha.png");
        inputImages[3] = TextUtil.loadImage("/flecha_verde.png");

        // First arrangement values per image: 4, 2, 12 and 9; the setTile runs below divide the 12
        // of image 2 and the 9 of image 3 into runs of three.
        arrangements[0][0] = 4;
        arrangements[1][0] = 2;
        arrangements[2][0] = 12;
        arrangements[3][0] = 9;

        arrangements[0][1] = 1;
        arrangements[1][1] = 1;
        arrangements[2][1] = 1;
        arrangements[3][1] = 1;

        // One priority byte per image, handed to the TileMap constructor next to the arrangements.
        priorities[0] = 1;
        priorities[1] = 1;
        priorities[2] = 4;
        priorities[3] = 3;

        menuSprites = new TileMap(inputImages, arrangements, priorities);

        // Group 0 gets a single run of four tiles and group 1 a run of two. paintControls draws
        // frames 0 and 1 of group 1, and drawFrame draws frames 0 to 3 of group 0.
        menuSprites.setTile((short) 0, (short) 0, (short) 0, (short) 4, (byte) 1);
        menuSprites.setTile((short) 1, (short) 0, (short) 0, (short) 2, (byte) 1);
        // Group 2 has four three-tile runs starting at 0, 3, 6 and 9; paintDialogs picks one with
        // game.selectedOption.
        menuSprites.setTile((short) 2, (short) 0, (short) 0, (short) 3, (byte) 3);
        menuSprites.setTile((short) 2, (short) 1, (short) 3, (short) 3, (byte) 3);
        menuSprites.setTile((short) 2, (short) 2, (short) 6, (short) 3, (byte) 3);
        menuSprites.setTile((short) 2, (short) 3, (short) 9, (short) 3, (byte) 3);
        // Group 3 has three three-tile runs starting at 0, 3 and 6; paintDialogs draws run 0 at
        // in-room points, run 1 at the left edge and run 2 at the right edge.
        menuSprites.setTile((short) 3, (short) 0, (short) 0, (short) 3, (byte) 3);
        menuSprites.setTile((short) 3, (short) 1, (short) 3, (short) 3, (byte) 3);
        menuSprites.setTile((short) 3, (short) 2, (short) 6, (short) 3, (byte) 3);
    }

    /**
     * Drops the painter, the game reference and the loaded images, releasing each TileMap before
     * dropping it. Painting afterwards returns at once because game is null.
     */
    public final void release() {
        painter = null;
        game = null;
        if (menuSprites != null) {
            menuSprites.release();
            menuSprites = null;
        }
        if (walkSprites != null) {
            walkSprites.release();
            walkSprites = null;
        }
        if (presentationSprites != null) {
            presentationSprites.release();
            presentationSprites = null;
        }
        if (doorSprites != null) {
            doorSprites.release();
            doorSprites = null;
        }
        background = null;
        frameImages = null;
        spriteImages = null;
    }

    /**
     * Picks a logical screen size, clears the visible area, sets origin and clip, then calls the
     * painter for game.state. States outside 1 to 11 get only the clear.
     */
    public final void paint(Graphics graphics) {
        int clipWidth;
        int clipHeight;
        int canvasWidth;
        int canvasHeight;

        try {
            if (game == null) {
                return;
            }
            // When the clip is larger than the canvas size reported by the game, the clip size
            // wins, so the whole visible area is cleared.
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            canvasWidth = game.getWidth();
            canvasHeight = game.getHeight();
            if (clipWidth > canvasWidth) {
                canvasWidth = clipWidth;
            }
            if (clipHeight > canvasHeight) {
                canvasHeight = clipHeight;
            }
            game.screenWidth = (short) canvasWidth;
            game.screenHeight = (short) canvasHeight;
            // Width stays at the canvas width only when it is between 161 and 176; anything else
            // becomes 176. Height likewise stays between 193 and 208 and otherwise becomes 208. A
            // 240x320 canvas gives a 176x208 logical screen; a 170-pixel-wide canvas keeps 170.
            if (canvasWidth > 176 || 176 - canvasWidth > 15) {
                game.screenWidth = 176;
            }
            if (canvasHeight > 208 || 208 - canvasHeight > 15) {
                game.screenHeight = 208;
            }
            // Under MIDP setColor ignores the top byte, so state 1 clears to white and every other
            // state clears to black.
            if (game.state == 1) {
                graphics.setColor(-1);
            } else if (game.state == 2
                    || game.state == 4
                    || game.state == 5
                    || game.state == 6
                    || game.state == 7
                    || game.state == 8) {
                graphics.setColor(0xFF000000);
            } else {
                graphics.setColor(0);
            }
            // A non-zero clip origin moves the origin there, clears at the logical size and then
            // takes the clip size as the screen size. Otherwise the screen is cleared in place if
            // it covers the canvas, or the whole canvas is cleared and the logical screen centred.
            if (graphics.getClipX() > 0 || graphics.getClipY() > 0) {
                graphics.translate(graphics.getClipX(), graphics.getClipY());
                graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
                game.screenWidth = (short) graphics.getClipWidth();
                game.screenHeight = (short) graphics.getClipHeight();
            } else if (canvasHeight <= game.screenHeight && canvasWidth <= game.screenWidth) {
                graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
            } else {
                graphics.translate(0, 0);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.clipRect(0, 0, canvasWidth, canvasHeight);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                // For a 240x320 canvas and a 176x208 screen the origin moves by (120 - 88, 160 -
                // 104) = (32, 56).
                graphics.translate(canvasWidth / 2 - game.screenWidth / 2,
                        canvasHeight / 2 - game.screenHeight / 2);
            }
            // From here every painter draws in 0..screenWidth by 0..screenHeight coordinates;
            // setClip followed by clipRect keeps drawing inside that box.
            graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
            graphics.clipRect(0, 0, game.screenWidth, game.screenHeight);

            // Every case returns right after its painter, so exactly one state is drawn per call.
            switch (game.state) {
                case 1:
                    paintBackground(graphics);
                    return;
                case 2:
                    paintMenu(graphics);
                    return;
                case 3:
                    paintGame(graphics);
                    return;
                case 4:
                    paintStats(graphics);
                    return;
                case 5:
                    paintScrollingText(graphics);
                    return;
                case 6:
                    paintCredits(graphics);
                    return;
                case 7:
                    paintNameEntry(graphics);
                    return;
                case 8:
                    paintRanking(graphics);
                    return;
                case 9:
                    paintPresentation(graphics);
                    return;
                case 10:
                    paintMessage(graphics, (short) 201);
                    return;
                case 11:
                    paintDoorHand(graphics);
                    return;
            }
        } catch (Exception ex) {
            // Any exception in a painter is printed and swallowed, so the frame ends without
            // rethrowing into the caller.
            ex.printStackTrace();
        }
    }

    /**
     * Centred background, a framed field holding the name typed so far, then the controls and
     * subtitle on top.
     */
    private void paintNameEntry(Graphics graphics) {
        int imageWidth;
        int imageHeight;
        int drawX;
        int drawY;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            drawX = game.screenWidth / 2 - imageWidth / 2;
            drawY = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, drawX, drawY, imageWidth, imageHeight);
        }

        // The frame spans the screen minus 5 pixels on each side and is ten pixels taller than one
        // line of buttonFont; its top is 5 pixels above the vertical centre.
        int padding = buttonFont.getHeight();
        int frameWidth = game.screenWidth - 10;
        int frameHeight = padding + 10;
        int frameY = game.screenHeight / 2 - 5;

        drawFrame(graphics, 5, frameY, frameWidth, frameHeight, 1, -1, 0xFF000000);
        int textY = frameY + 5;
        // GameView2.nameBuffer holds the text being typed; it is redrawn from scratch on every
        // paint.
        String text = GameView2.nameBuffer.toString();
        TextUtil.drawWrappedText(graphics, painter, text, 10, textY, frameWidth - 10, null, buttonFont, true, true,
                -1);
        paintControls(graphics);
        paintSubtitle(graphics);
    }

    /**
     * Nothing is drawn unless background is loaded; the background is top-aligned while the
     * presentation sprite sits bottom-centred on top of it.
     */
    private void paintPresentation(Graphics graphics) {
        int imageWidth;
        int imageHeight;
        int drawX;
        int drawY;
        int spriteX;
        int spriteY;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            drawX = game.screenWidth / 2 - imageWidth / 2;
            drawY = 0;
            painter.drawImageRegion(graphics, background, 0, 0, drawX, drawY, imageWidth, imageHeight);
            // Tile 0 of presentationSprites is centred horizontally and its bottom edge rests on
            // the screen's bottom edge; game.presentationFrame selects the frame.
            spriteX = game.screenWidth / 2 - presentationSprites.getTileWidth((short) 0) / 2;
            spriteY = game.screenHeight - presentationSprites.getTileHeight((short) 0);
            presentationSprites.drawTile(graphics, painter, (short) spriteX, (short) spriteY, (short) 0, (short) 0,
                    game.presentationFrame, (byte) 0);
            paintSubtitle(graphics);
        }
    }

    /**
     * Draws three text strings centred vertically inside a frame that leaves 32 pixels free at the
     * bottom for the controls and subtitle.
     */
    private void paintCredits(Graphics graphics) {
        int lineCount;
        int frameWidth;
        int frameHeight;
        int imageWidth;
        int imageHeight;
        int drawX;
        int drawY;
        int panelHeight;
        int panelY;
        String menuText;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            drawX = game.screenWidth / 2 - imageWidth / 2;
            drawY = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, drawX, drawY, imageWidth, imageHeight);
        }

        // The three lines are text entries 58, 59 and 60, all in highlightFont.
        lineCount = 3;
        frameWidth = game.screenWidth - 4;
        frameHeight = game.screenHeight - 32 - 4;
        drawFrame(graphics, 2, 2, frameWidth, frameHeight, 1, -1, 0xFF000000);
        panelHeight = 0;
        // First pass with a null Graphics only measures: each call starts at y 0 and returns the y
        // below its text, so the sum is the total block height.
        for (int i = 0; i < lineCount; ++i) {
            menuText = game.text.getString(58 + i);
            panelHeight += TextUtil.drawWrappedText(null, painter, menuText, 1, 0, game.screenWidth - 2,
                    null, highlightFont, true, true, -1);
        }
        // Centres the block in the frame; e.g. a 172-pixel frame and a 60-pixel block start at 2 +
        // 86 - 30 = 58. The second pass chains each returned y into the next string.
        panelY = 2 + frameHeight / 2 - panelHeight / 2;
        for (int i2 = 0; i2 < lineCount; ++i2) {
            menuText = game.text.getString(58 + i2);
            panelY = TextUtil.drawWrappedText(graphics, painter, menuText, 1, panelY, game.screenWidth - 2,
                    null, highlightFont, true, true, -1);
        }
        paintControls(graphics);
        paintSubtitle(graphics);
    }

    /**
     * Same measure-then-centre pattern as paintCredits, for a single text entry chosen by textId;
     * paint passes 201 for state 10.
     */
    private void paintMessage(Graphics graphics, short textId) {
        int lineHeight;
        int width;
        int height;
        int panelHeight;
        int panelY;
        String message;

        if (background != null) {
            int imageWidth = background.getWidth();
            int imageHeight = background.getHeight();
            int fx = game.screenWidth / 2 - imageWidth / 2;
            int fy = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, fx, fy, imageWidth, imageHeight);
        }

        // The line height of smallBoldFont doubles as the left margin, and the wrap width leaves
        // that margin on both sides.
        lineHeight = smallBoldFont.getHeight();
        width = game.screenWidth - 4;
        height = game.screenHeight - 32 - 4;
        drawFrame(graphics, 2, 2, width, height, 1, -1, 0xFF000000);
        message = game.text.getString(textId);
        panelHeight = TextUtil.drawWrappedText(
                null, painter, message, lineHeight, 0,
                game.screenWidth - lineHeight * 2, null, smallBoldFont, true, true,
                -1);
        // The second call draws the text at the y that centres the measured height inside the
        // frame.
        panelY = 2 + height / 2 - panelHeight / 2;
        TextUtil.drawWrappedText(
                graphics, painter, message, lineHeight, panelY,
                game.screenWidth - lineHeight * 2, null, smallBoldFont, true, true,
                -1);
        paintControls(graphics);
        paintSubtitle(graphics);
    }

    /**
     * Draws text entries 49 to 57 as a list moved vertically by game.textPosition, clipped to the
     * frame's interior; the previous clip is restored afterwards.
     */
    private void paintScrollingText(Graphics graphics) {
        int imageWidth;
        int imageHeight;
        int drawX;
        int drawY;
        int lineHeight;
        int paddedWidth;
        int paddedHeight;
        int offset;
        int startX;
        int startY;
        int oldClipX;
        int oldClipY;
        int oldClipWidth;
        int oldClipHeight;
        Font lineFont;
        String lineText;
        Graphics drawTo;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            drawX = game.screenWidth / 2 - imageWidth / 2;
            drawY = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, drawX, drawY, imageWidth, imageHeight);
        }

        lineHeight = listFont.getHeight();
        paddedWidth = game.screenWidth - 4;
        paddedHeight = game.screenHeight - 32 - 4;
        drawFrame(graphics, 2, 2, paddedWidth, paddedHeight, 1, -1, 0xFF000000);
        // Text starts 4 pixels below the frame's top plus the scroll position; a negative
        // textPosition moves it upward.
        offset = game.textPosition + 4;
        startX = 4;
        startY = 4;
        oldClipX = graphics.getClipX();
        oldClipY = graphics.getClipY();
        oldClipWidth = graphics.getClipWidth();
        oldClipHeight = graphics.getClipHeight();
        // Clip rectangle starts at (4, 4) inside the frame, so scrolled lines never draw over the
        // border.
        graphics.setClip(startX, startY, paddedWidth - startX, paddedHeight - startY);
        for (int i = 49; i < 58; ++i) {
            // lines scrolled above the top are only measured, not drawn
            drawTo = (game.lineOffsets[i - 49 + 1] + game.textPosition <= -lineHeight) ? null : graphics;
            lineFont = listFont;
            lineText = game.text.getString(i);
            // Each call returns the y below its text, chaining the lines; a missing string still
            // advances by one line height so spacing stays constant.
            offset = (lineText != null) ? TextUtil.drawWrappedText(
                            drawTo, painter, lineText, startX,
                            offset, paddedWidth - startX, null, lineFont, true, true,
                            -1) : (offset + lineHeight);
            // Stops once the next y passes the frame's bottom, since further lines would be
            // clipped anyway.
            if (offset > startY + (paddedHeight - startY)) {
                break;
            }
        }
        // The clip is restored before the controls and subtitle, which draw outside the list area.
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        paintControls(graphics);
        paintSubtitle(graphics);
    }

    /**
     * Only the background, centred on the logical screen; nothing is drawn if it is not loaded.
     */
    private void paintBackground(Graphics graphics) {
        if (background != null) {
            int imageWidth = background.getWidth();
            int imageHeight = background.getHeight();
            int x = game.screenWidth / 2 - imageWidth / 2;
            int y = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, x, y, imageWidth, imageHeight);
        }
    }

    /**
     * Reads the saved ranking on each paint and lists each entry as "n. name" with its formatted
     * time on the same row.
     */
    private void paintRanking(Graphics graphics) {
        int imageWidth;
        int imageHeight;
        int drawX;
        int drawY;
        int width;
        int height;
        int blockHeight;
        int offset;
        int maxScore;
        int rowX;
        String scoreTime;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            drawX = game.screenWidth / 2 - imageWidth / 2;
            drawY = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, drawX, drawY, imageWidth, imageHeight);
        }

        width = game.screenWidth - 4;
        height = game.screenHeight - 32 - 4;
        drawFrame(graphics, 2, 2, width, height, 1, -1, 0xFF000000);
        // Each record is a pair of a String name and a Long time in milliseconds; a null result
        // skips the list but still draws the controls and subtitle.
        Object[][] records = SaveStore.loadRanking();
        if (records != null) {
            int entryCount = records.length;
            // The list block is always sized for ten rows of valueFont, whatever the number of
            // records, and centred in the frame.
            blockHeight = valueFont.getHeight() * 10;
            offset = 2 + height / 2 - blockHeight / 2;
            maxScore = width - 4;
            for (int i = 0; i < entryCount; ++i) {
                textBuffer.setLength(0);
                // Rank numbers start at 1; the line is drawn at x 12 and its returned y is
                // ignored, so the time shares the name's starting row.
                textBuffer.append(i + 1).append('.').append(' ');
                textBuffer.append((String) records[i][0]);
                TextUtil.drawWrappedText(graphics, painter, textBuffer.toString(), 2 + 8 + 2, offset, maxScore,
                        null, valueFont, false, true, -1);
                long elapsedMillis = ((Long) records[i][1]).longValue();
                scoreTime = game.formatTime(elapsedMillis);
                // The time starts 95 pixels left of the content's right edge; with a 176-pixel
                // screen, maxScore is 168 and rowX is 75. Its returned y advances to the next
                // record.
                rowX = 2 + maxScore - 95;
                offset = TextUtil.drawWrappedText(graphics, painter, scoreTime, rowX, offset, maxScore,
                        null, captionFont, false, true, -1);
            }
        }
        paintControls(graphics);
        paintSubtitle(graphics);
    }

    /**
     * Draws the player name, the elapsed time, three labelled bars for stats 0 to 2 and a numeric
     * row for stat 3, centred in the frame.
     */
    private void paintStats(Graphics graphics) {
        int imageWidth;
        int imageHeight;
        int drawX;
        int drawY;
        int width;
        int height;
        int halfWidth;
        int barSize;
        int barHeight;
        int blockHeight;
        int lineY;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            drawX = game.screenWidth / 2 - imageWidth / 2;
            drawY = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, drawX, drawY, imageWidth, imageHeight);
        }

        width = game.screenWidth - 4;
        height = game.screenHeight - 32 - 4;
        drawFrame(graphics, 2, 2, width, height, 1, -1, 0xFF000000);
        int contentWidth = width - 4;
        halfWidth = contentWidth / 2;
        // Bars are the smaller of 13 pixels and two thirds of the subheading font height; a
        // 15-pixel font gives 10.
        barSize = subheadingFont.getHeight() * 2 / 3;
        barHeight = 13;
        if (13 > barSize) {
            barHeight = barSize;
        }
        // Six rows of headingFont plus 10 pixels covering the five 2-pixel gaps that follow the
        // first five rows; used only to centre the block.
        blockHeight = headingFont.getHeight() * 6 + 10;
        lineY = 2 + height / 2 - blockHeight / 2;
        // Each call returns the y below its text; adding 2 makes the gap between rows.
        lineY = TextUtil.drawWrappedText(graphics, painter, game.playerName, 4, lineY, contentWidth,
                null, headingFont, true, true, -256) + 2;
        lineY = TextUtil.drawWrappedText(graphics, painter, game.elapsedText(), 4, lineY, contentWidth,
                null, headingFont, true, true, -1) + 2;
        // Each bar is drawn in the right half at the current y before its label, so the label's
        // returned y moves the next row down; all three bars use a maximum of 10.
        drawProgressBar(graphics, 4 + contentWidth / 2, lineY, halfWidth, barHeight, 10,
                game.getStat((byte) 0));
        lineY = TextUtil.drawWrappedText(graphics, painter, game.text.getString(29), 4, lineY, contentWidth / 2,
                null, headingFont, true, true, -1) + 2;
        drawProgressBar(graphics, 4 + contentWidth / 2, lineY, halfWidth, barHeight, 10,
                game.getStat((byte) 1));
        lineY = TextUtil.drawWrappedText(graphics, painter, game.text.getString(30), 4, lineY, contentWidth / 2,
                null, headingFont, true, true, -1) + 2;
        drawProgressBar(graphics, 4 + contentWidth / 2, lineY, halfWidth, barHeight, 10,
                game.getStat((byte) 2));
        lineY = TextUtil.drawWrappedText(graphics, painter, game.text.getString(31), 4, lineY, contentWidth / 2,
                null, headingFont, true, true, -1) + 2;
        TextUtil.drawWrappedText(graphics, painter, game.text.getString(32), 4, lineY, contentWidth / 2,
                null, headingFont, true, true, -1);
        // Stat 3 is printed as a number in the right half, on the same row as text entry 32.
        textBuffer.setLength(0);
        textBuffer.append(game.getStat((byte) 3));
        TextUtil.drawWrappedText(graphics, painter, textBuffer.toString(), 4 + contentWidth / 2, lineY,
                contentWidth / 2, null, headingFont, true, true, -1);
        paintControls(graphics);
        paintSubtitle(graphics);
    }

    /**
     * A black disc with a white disc one pixel smaller drawn over it leaves a one-pixel outline;
     * used for the bubble's tail circles.
     */
    private static void drawRing(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xFF000000);
        graphics.fillArc(x, y, width, height, 0, 360);
        x += 1;
        y += 1;
        width -= 2;
        height -= 2;
        graphics.setColor(-1);
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    /**
     * White outline, black interior inset one pixel, then a fill whose width is value/maxValue of
     * the interior. maxValue must be non-zero or the division throws.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int maxValue, int value) {
        int drawX;
        int drawY;
        int fillWidth;
        int fillHeight;
        int percent;
        int color;

        graphics.setColor(-1);
        graphics.fillRect(x, y, width, height);
        drawX = x + 1;
        drawY = y + 1;
        fillWidth = width - 2;
        fillHeight = height - 2;
        graphics.setColor(0xFF000000);
        graphics.fillRect(drawX, drawY, fillWidth, fillHeight);

        // Colour is chosen from the integer percentage: below 25 red, below 75 yellow, otherwise
        // green. Example: width 60 and value 4 of 10 give 40 percent, yellow, and a fill of 4 × 58
        // / 10 = 23 pixels.
        percent = value * 100 / maxValue;
        color = percent < 25
                ? 0xFFFF0000
                : percent < 75
                    ? 0xFFFFFF00
                    : 0xFF00FF00;
        fillWidth = value * fillWidth / maxValue;
        graphics.setColor(color);
        graphics.fillRect(drawX, drawY, fillWidth, fillHeight);
    }

    /**
     * Unlike the other painters, the background is drawn at the origin without centring; the door
     * sprite is bottom-centred over it.
     */
    private void paintDoorHand(Graphics graphics) {
        int imageWidth;
        int imageHeight;

        if (background != null) {
            imageWidth = background.getWidth();
            imageHeight = background.getHeight();
            // loadDoorBackground creates this background at the logical screen size, so it fills
            // the screen exactly.
            painter.drawImageRegion(graphics, background, 0, 0, 0, 0, imageWidth, imageHeight);
        }
        if (doorSprites != null) {
            int spriteWidth = doorSprites.getTileWidth((short) 0);
            int spriteHeight = doorSprites.getTileHeight((short) 0);
            // game.doorFrame selects the frame; loadDoorSprites resets it to 0.
            int x = game.screenWidth / 2 - (spriteWidth) / 2;
            int y = game.screenHeight - spriteHeight;
            doorSprites.drawTile(graphics, painter, (short) x, (short) y, (short) 0, (short) 0, game.doorFrame,
                    (byte) 0);
        }
    }

    /**
     * The menu panel is anchored 3 pixels from the bottom-right corner; it is drawn only once the
     * background is loaded.
     */
    private void paintMenu(Graphics graphics) {
        int padding;
        int hudX;
        int hudY;

        if (background != null) {
            int imageWidth = background.getWidth();
            int imageHeight = background.getHeight();
            int x = game.screenWidth / 2 - imageWidth / 2;
            int y = game.screenHeight / 2 - imageHeight / 2;
            painter.drawImageRegion(graphics, background, 0, 0, x, y, imageWidth, imageHeight);
            padding = 3;
            // menuColumnWidth and menuRowHeight come from loadMenuAssets and fit the largest menu
            // group, so every group fits the same box.
            hudX = game.screenWidth - menuColumnWidth - padding;
            hudY = game.screenHeight - menuRowHeight - padding;
            paintHud(graphics, hudX, hudY);
        }
    }

    /**
     * Draws the options of game.menuId centred vertically in a panel of menuRowHeight, with an
     * optional title box above it and the controls last.
     */
    private void paintHud(Graphics graphics, int x, int y) {
        int lineHeight;
        int lineCount;
        int menuHeight;
        int frameHeight;
        int textY;
        int frameY;
        String locationText;

        lineHeight = labelFont.getHeight();
        lineCount = GameAssets.menuOptions[game.menuId].length;
        menuHeight = lineHeight * lineCount;
        frameHeight = menuHeight + 4;
        // Centres this group's lines in the reserved row height; the black panel begins 2 pixels
        // above the first line and is 4 pixels taller than the lines.
        textY = y + menuRowHeight / 2 - menuHeight / 2;
        frameY = textY - 2;
        if (game.menuTitle != -1) {
            locationText = game.text.getString(game.menuTitle);
            int markerIndex;
            // '@' marks where the player's name is inserted
            if ((markerIndex = locationText.indexOf('@')) != -1) {
                // Only the first '@' is replaced; the shared buffer is reset before being filled.
                textBuffer.setLength(0);
                textBuffer.append(locationText.substring(0, markerIndex));
                textBuffer.append(game.playerName);
                textBuffer.append(locationText.substring(markerIndex + 1, locationText.length()));
                locationText = textBuffer.toString();
            }
            short width = game.screenWidth;
            // Setting fading forces drawWrappedText into its wrapped layout instead of the
            // sideways-scrolling single line.
            game.fading = true;
            // The inner call measures the box height with a null Graphics; drawing at frameY minus
            // that height puts the box, with its 4-pixel margins, directly above the panel.
            drawWrappedText(
                    graphics, locationText, 0, frameY - drawWrappedText(
                            null, locationText, 0, 0, width, titleFont, true, -1,
                            -1, 0, 1, 2),
                    width, titleFont, true, -1, -1, 0, 1, 2);
        }
        // The panel background is drawn after the title so the options sit on solid black.
        graphics.setColor(0xFF000000);
        graphics.fillRect(x, frameY, menuColumnWidth, frameHeight);
        drawMenuItems(graphics, lineCount, labelFont, x, textY, GameAssets.menuOptions[game.menuId], game.optionIndex,
                      -1, 0xFFFF0000, menuColumnWidth);
        paintControls(graphics);
    }

    /**
     * One line per item at fixed font-height spacing; the item whose index equals selectedIndex is
     * drawn in highlightColor. itemCount must not exceed textIds.length.
     */
    private void drawMenuItems(Graphics graphics, int itemCount, Font font, int startX, int startY, short[] textIds, byte selectedIndex, int normalColor, int highlightColor, int width) {
        int lineHeight;
        int itemY;

        lineHeight = font.getHeight();
        itemY = startY;
        for (int i = 0; i < itemCount; ++i) {
            String line = game.text.getString(textIds[i]);
            int color = normalColor;
            if (selectedIndex == i) {
                color = highlightColor;
            }
            TextUtil.drawWrappedText(graphics, painter, line, startX, itemY, width, null, font, true, true, color);
            itemY += lineHeight;
        }
    }

    /**
     * Only in room 0 while an action is pending: draws the walking sprite bottom-aligned, at a
     * start x depending on game.lastAction and moved by actionTarget and the camera.
     */
    private void paintWalk(Graphics graphics) {
        if (game.stage.roomId == 0 && game.actionPending) {
            int x = 0;
            int y = game.screenHeight - walkSprites.getTileHeight((short) 0);
            if (game.lastAction == 0) {
                // lastAction 0 starts at 273 plus half the screen width; 1 starts at 203 minus
                // half the width minus the tile width; -1 draws nothing.
                x = 273 + game.screenWidth / 2;
            } else if (game.lastAction == 1) {
                x = 203 - game.screenWidth / 2 - walkSprites.getTileWidth((short) 0);
            }
            if (game.lastAction != -1) {
                // Converted to screen x by subtracting cameraX; game.ticksLeft selects the
                // animation frame.
                walkSprites.drawTile(graphics, painter, (short) (-game.cameraX + x + game.actionTarget), (short) y,
                        (short) 0, (short) 0, game.ticksLeft, (byte) 0);
            }
        }
    }

    /**
     * Room painter: background layers, clock for room 12, back sprites, the selection, front
     * sprites, walking figure, top bar, then markers, arrows, subtitle, controls and bubble, with
     * the bed menu last so it covers everything. Returns at once with no stage.
     */
    private void paintGame(Graphics graphics) {
        int drawX;
        int drawY;

        if (game.stage == null) {
            return;
        }
        drawX = 0;
        drawY = 0;
        if (frameImages != null) {
            int tileX = 0;
            int x;
            int y;
            Image image;
            int imageCount = frameImages.length;
            // Layers are laid edge to edge: tileX adds up earlier widths, and each layer is moved
            // left by cameraX.
            for (int i = 0; i < imageCount; ++i) {
                image = frameImages[i];
                if (image != null) {
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    // A single layer narrower or shorter than the screen is centred on that axis
                    // and ignores the camera.
                    if (imageCount == 1 && imageWidth < game.screenWidth) {
                        x = game.screenWidth / 2 - imageWidth / 2;
                    } else {
                        x = tileX - game.cameraX;
                    }
                    if (imageCount == 1 && imageHeight < game.screenHeight) {
                        y = game.screenHeight / 2 - (imageHeight / 2);
                    } else {
                        y = 0;
                    }
                    // drawX and drawY keep the last drawn layer's origin; the clock, sprites and
                    // bubble all use it as their offset.
                    drawX = x;
                    drawY = y;
                    painter.drawImageRegion(graphics, image, 0, 0, x, y, imageWidth, imageHeight);
                    tileX += imageWidth;
                }
            }
        }
        // The clock is drawn over the background but before any sprite.
        if (game.stage.roomId == 12) {
            paintClock(graphics, drawX, drawY);
        }
        int offsetX = drawX;
        int offsetY = drawY;
        // Room 0 ignores the layer x offset, since its positions already include cameraX.
        if (game.stage.roomId == 0) {
            offsetX = 0;
        }
        // The false pass draws sprites whose fourth field is not 1 (behind the selection); the
        // true pass draws those whose fourth field is 1 (in front of it).
        paintSpriteLayer(graphics, false, offsetX, offsetY);
        paintSprites(graphics, offsetX, offsetY);
        paintSpriteLayer(graphics, true, offsetX, offsetY);
        paintWalk(graphics);
        paintTopBar(graphics);
        paintDialogs(graphics, offsetX, offsetY);
        if (game.bedMenuOpen) {
            paintBedMenu(graphics);
        }
    }

    /**
     * Draws hour and minute hands from the device's local time, centred at (88, 93) relative to
     * the room layer, then covers their shared origin with an outlined disc.
     */
    private void paintClock(Graphics graphics, int x, int y) {
        int drawX;
        int drawY;
        Calendar calendar;
        int hour;
        int minute;

        drawX = x + 88;
        drawY = y + 92 + 1;
        calendar = Calendar.getInstance();
        // Calendar.HOUR is 0 to 11, so multiplying by 5 maps it onto the same 0..59 dial as
        // minutes; 3:20 gives positions 15 and 20. The hour hand does not move with the minutes.
        hour = calendar.get(Calendar.HOUR) * 5;
        minute = calendar.get(Calendar.MINUTE);
        drawClockHand(graphics, drawX, drawY, -812544, hour, clockHandPoints[0]);
        drawClockHand(graphics, drawX, drawY, -812544, minute, clockHandPoints[1]);
        // The 8-pixel cap is centred one pixel above and left of the hand origin and drawn after
        // the hands so it covers their ends.
        x = drawX - 4 - 1;
        y = drawY - 4 - 1;
        graphics.setColor(-8540);
        graphics.fillArc(x, y, 8, 8, 0, 360);
        graphics.setColor(0);
        graphics.drawArc(x, y, 8, 8, 0, 360);
    }

    /**
     * Builds one quadrant of 15 points for each hand: x comes from table entry i and y from the
     * mirrored entry 14 - i. Hand 0 is scaled by 51 and hand 1 by 73, each divided by 1,000,000,
     * so hand 1 is longer.
     */
    private void initClockHands() {
        clockHandPoints = new int[2][15][2];
        for (int i = 0; i < 15; ++i) {
            int px = GameAssets.sinTable[i];
            int py = GameAssets.sinTable[15 - i - 1];
            clockHandPoints[0][i][0] = px * 51 / 1000000;
            clockHandPoints[1][i][0] = px * 73 / 1000000;
            clockHandPoints[0][i][1] = py * 51 / 1000000;
            clockHandPoints[1][i][1] = py * 73 / 1000000;
        }
    }

    /**
     * Turns a dial position 0..59 into an end point by mirroring the stored quadrant, then draws
     * the hand three pixels thick; positions outside 0..59 index past the table and throw.
     */
    private static void drawClockHand(Graphics graphics, int x, int y, int color, int position, int[][] clockPoints) {
        int ex, ey;

        // Positions 0 to 14 use the stored (x, -y); 15 to 29 swap to (y, x); 30 to 44 use (-x, y);
        // 45 to 59 use (-y, -x). Position 20, for example, takes entry 5 with its coordinates
        // swapped.
        if (position >= 0 && position < 15) {
            ex = clockPoints[position][0];
            ey = -clockPoints[position][1];
        } else if (position >= 15 && position < 30) {
            ex = clockPoints[position - 15][1];
            ey = clockPoints[position - 15][0];
        } else if (position >= 30 && position < 45) {
            ex = -clockPoints[position - 30][0];
            ey = clockPoints[position - 30][1];
        } else {
            ex = -clockPoints[position - 45][1];
            ey = -clockPoints[position - 45][0];
        }
        int endX = x + ex;
        int endY = y + ey;
        graphics.setColor(color);
        // Distance from positions 15 and 45; position 10 gives 5, so its three lines are offset
        // vertically, while position 30 is 15 away from both and gets horizontal offsets.
        int deltaRight = Math.abs(position - 15);
        int deltaDown = Math.abs(position - 45);
        // near-horizontal hands are thickened vertically, the others horizontally
        if (deltaRight < 7 || deltaDown < 7) {
            graphics.drawLine(x, y - 1, endX, endY - 1);
            graphics.drawLine(x, y, endX, endY);
            graphics.drawLine(x, y + 1, endX, endY + 1);
        } else {
            graphics.drawLine(x, y, endX, endY);
            graphics.drawLine(x - 1, y, endX - 1, endY);
            graphics.drawLine(x + 1, y, endX + 1, endY);
        }
    }

    /**
     * In room 11 only, draws text entry 82 followed by stat 3 in a box at the top-right corner.
     */
    private void paintTopBar(Graphics graphics) {
        if (game.stage.roomId == 11) {
            textBuffer.setLength(0);
            textBuffer.append(game.text.getString(82));
            textBuffer.append(':').append(' ');
            int idx = textBuffer.length();
            // The width is measured with 32767 appended, so the box is as wide as a five-digit
            // value needs whatever the stat shows. The extra 14 pixels equal what drawWrappedText
            // subtracts with padding 1 and 2 (2 + 4 + 8), so the wrap width matches the text.
            textBuffer.append(0x7FFF);
            int width = footerFont.stringWidth(textBuffer.toString()) + 4 + 2 + 8;
            textBuffer.setLength(idx);
            textBuffer.append(game.getStat((byte) 3));
            drawWrappedText(
                    graphics, textBuffer.toString(), game.screenWidth - width, 0, width, footerFont, true,
                    -1, -1, 0, 1, 2);
        }
    }

    /**
     * Four options from GameAssets.bedMenuOptions on a black panel sized to the widest one plus 20
     * pixels, placed 30 pixels from the right and 50 from the bottom.
     */
    private void paintBedMenu(Graphics graphics) {
        String text;

        int lineCount = 4;
        int maxWidth = 0;
        int textHeight = bodyFont.getHeight();
        for (int i = 0; i < lineCount; ++i) {
            text = game.text.getString(GameAssets.bedMenuOptions[i]);
            int textWidth;
            if ((textWidth = bodyFont.stringWidth(text)) > maxWidth) {
                maxWidth = textWidth;
            }
        }
        int padding = 20;
        maxWidth += padding;
        int frameHeight = textHeight * lineCount + 4;
        // Example: widest option 80 pixels gives a 100-pixel panel starting at 176 - 100 - 30 = 46
        // on a 176-wide screen.
        int frameX = game.screenWidth - maxWidth - 30;
        int frameY = game.screenHeight - frameHeight - 50;

        graphics.setColor(0xFF000000);
        graphics.fillRect(frameX, frameY, maxWidth, frameHeight);

        frameY += 2;

        drawMenuItems(graphics, lineCount, bodyFont, frameX, frameY, GameAssets.bedMenuOptions,
                      game.bedOption, -1, 0xFFFF0000, maxWidth);
    }

    /**
     * Draws the selected stage animation. Without a pending tap it shows one animation frame
     * centred on the animation's point; with a tap pending in room 0 it shows the action image and
     * overlay for the current tap count.
     */
    private void paintSprites(Graphics graphics, int offsetX, int offsetY) {
        short selection;
        short[] animation;
        int spriteWidth;
        int spriteHeight;
        int drawX;
        int drawY;

        if ((selection = game.stage.selection) != -1) {
            if (!game.tapPending) {
                animation = game.stage.getAnimation(selection);
                // Half the tile size, so the tile is centred on the animation's (x, y) in fields 0
                // and 1.
                spriteWidth = (itemSprites.getTileWidth((short) 0)) >> 1;
                spriteHeight = (itemSprites.getTileHeight((short) 0)) >> 1;
                drawX = animation[0] - spriteWidth + offsetX;
                drawY = animation[1] - spriteHeight + offsetY;
                // Drawn only while field 14 is 1 and game.shakeX is a valid frame, from 0 up to
                // but not including the tile parameter of group 0; the method returns either way.
                if (animation[14] == 1
                        && game.shakeX > -1
                        && game.shakeX < itemSprites.getTileParam((short) 0, (short) 0)) {
                    itemSprites.drawTile(graphics, painter, (short) (drawX - game.cameraX),
                            (short) drawY, (short) 0, (short) 0, game.shakeX, (byte) 0);
                }
                return;
            }
            // Selections 0, 1 and 2 each choose their own frame, position and overlay tables; any
            // other selection in room 0 leaves the tables null and the lookup throws.
            if (game.stage.roomId == 0) {
                short[] itemIndices = null;
                short[] overlayIndices = null;
                short[][] overlayPositions = null;
                switch (selection) {
                    case 0:
                        itemIndices = GameAssets.magazineActionFrames;
                        overlayPositions = GameAssets.magazinePositions;
                        overlayIndices = GameAssets.magazineOverlayFrames;
                        break;
                    case 1:
                        itemIndices = GameAssets.mandoActionFrames;
                        overlayPositions = GameAssets.mandoPositions;
                        overlayIndices = GameAssets.mandoOverlayFrames;
                        break;
                    case 2:
                        itemIndices = GameAssets.phoneActionFrames;
                        overlayPositions = GameAssets.phonePositions;
                        overlayIndices = GameAssets.phoneOverlayFrames;
                        break;
                }
                // game.tapCount indexes both tables, so it must stay below their length;
                // stateImages and stateOverlayImages were loaded for this selection by
                // onSelectionChanged.
                int itemIndex = itemIndices[game.tapCount];
                int overlayIndex = overlayIndices[game.tapCount];
                int itemX;
                int itemY;
                int overlayX;
                int overlayY;
                Image itemImage = stateImages[itemIndex];
                Image overlayImage = null;
                // An overlay index of -1 means this tap has no overlay image.
                if (overlayIndex != -1) {
                    overlayImage = stateOverlayImages[overlayIndex];
                }
                itemX = GameAssets.actionPositions[itemIndex][0] - game.cameraX;
                itemY = GameAssets.actionPositions[itemIndex][1];
                int itemWidth = itemImage.getWidth();
                int itemHeight = itemImage.getHeight();
                painter.drawImageRegion(graphics, itemImage, 0, 0, itemX, itemY, itemWidth, itemHeight);
                if (overlayImage != null) {
                    overlayX = overlayPositions[overlayIndex][0] - game.cameraX;
                    overlayY = overlayPositions[overlayIndex][1];
                    int overlayWidth = overlayImage.getWidth();
                    int overlayHeight = overlayImage.getHeight();
                    painter.drawImageRegion(graphics, overlayImage, 0, 0, overlayX, overlayY,
                            overlayWidth, overlayHeight);
                }
            }
        }
    }

    /**
     * Draws one depth layer of stage sprites: a sprite is drawn when its field 3 equals 1 exactly
     * when draw is true and its field 2 (visibility) is 1.
     */
    private void paintSpriteLayer(Graphics graphics, boolean draw, int translateX, int translateY) {
        int spriteCount;
        short[] sprite;

        if (spriteImages != null) {
            spriteCount = game.stage.getSpriteCount();
            for (short i = 0; i < spriteCount; ++i) {
                if (spriteImages[i] != null) {
                    sprite = game.stage.getSprite(i);
                    if ((sprite[3] == 1) == draw && sprite[2] == 1) {
                        int imageWidth2 = spriteImages[i].getWidth();
                        int imageHeight2 = spriteImages[i].getHeight();
                        int x = sprite[0];
                        int y = sprite[1];
                        // Horizontal culling: sprites whose x lies at or beyond cameraX plus
                        // roomWidth, or whose right edge ends at or left of cameraX, are skipped.
                        if (x < game.cameraX + game.roomWidth && x > game.cameraX - imageWidth2) {
                            painter.drawImageRegion(graphics, spriteImages[i], 0, 0,
                                    x + translateX - game.cameraX, y + translateY, imageWidth2, imageHeight2);
                        }
                    }
                }
            }
        }
    }

    /**
     * With nothing selected, no bed menu and no pending action, draws the marker on the focused
     * hotspot and the navigation arrows; the subtitle, controls and bubble follow in every case
     * while menuSprites exists.
     */
    private void paintDialogs(Graphics graphics, int offsetX, int offsetY) {
        if (menuSprites != null) {
            short selectedHotspot = game.stage.selection;
            if (game.stage.hasSelectable() && selectedHotspot == -1 &&
                    !game.bedMenuOpen && !game.actionPending) {
                short[] hotspot;
                // Hotspot field 5 equal to 1 marks it active; field 4 selects where the marker
                // goes, and game.counter animates it.
                if ((hotspot = game.stage.getHotspot(game.stage.focus))[5] == 1) {
                    int x, y;
                    short itemType = hotspot[4];
                    x = 0;
                    y = 0;
                    int itemWidth = menuSprites.getTileWidth((short) 2);
                    int itemHeight = menuSprites.getTileHeight((short) 2);
                    // Type 2 shows no marker, type 3 the left edge, type 4 the right edge, and
                    // type 5 the top centre. Other types sit centred above the hotspot point at
                    // fields 1 and 2, moved by the room offset and camera.
                    switch (itemType) {
                        case 2:
                            break;
                        case 3:
                            y = game.screenHeight / 2 - itemHeight / 2;
                            break;
                        case 4:
                            x = game.screenWidth - itemWidth;
                            y = game.screenHeight / 2 - itemHeight / 2;
                            break;
                        case 5:
                            x = game.screenWidth / 2 - itemWidth / 2;
                            y = 0;
                            break;
                        default:
                            x = hotspot[1] + offsetX;
                            y = hotspot[2] + offsetY;
                            x -= game.cameraX + itemWidth / 2;
                            y -= itemHeight;
                            break;
                    }
                    if (itemType != 2) {
                        menuSprites.drawTile(graphics, painter, (short) x, (short) y, (short) 2,
                                game.selectedOption, game.counter, (byte) 0);
                    }
                }
                // Arrow placement is fixed per room for rooms 6, 3 and 1; other rooms derive left
                // and right arrows from the neighbouring hotspots.
                short focus = game.stage.focus;
                if (game.stage.getHotspot(focus)[5] == 1) {
                    int arrowWidth = menuSprites.getTileWidth((short) 3);
                    int arrowHeight = menuSprites.getTileHeight((short) 3);
                    // In the fixed cases, run 0 of group 3 is drawn centred above a set point in
                    // room coordinates, while runs 1 and 2 sit at the left and right screen edges.
                    switch (game.stage.roomId) {
                        case 6:
                            if (focus == 2) {
                                menuSprites.drawTile(graphics, painter, (short) 0,
                                        (short) (game.screenHeight / 2 - arrowHeight / 2), (short) 3, (short) 1,
                                        game.stepCount, (byte) 0);
                            } else {
                                menuSprites.drawTile(graphics, painter,
                                        (short) (115 - arrowWidth / 2 + offsetX), (short) (132 - arrowHeight + offsetY),
                                        (short) 3, (short) 0, game.stepCount, (byte) 0);
                            }
                            break;
                        case 3:
                            if (focus == 2) {
                                menuSprites.drawTile(graphics, painter,
                                        (short) (108 - arrowWidth / 2 + offsetX), (short) (48 - arrowHeight + offsetY),
                                        (short) 3, (short) 0, game.stepCount, (byte) 0);
                            } else {
                                menuSprites.drawTile(graphics, painter,
                                        (short) (149 - arrowWidth / 2 + offsetX), (short) (25 - arrowHeight + offsetY),
                                        (short) 3, (short) 0, game.stepCount, (byte) 0);
                            }
                            break;
                        case 1:
                            if (focus == 1) {
                                menuSprites.drawTile(graphics, painter,
                                        (short) (game.screenWidth - arrowWidth),
                                        (short) (game.screenHeight / 2 - arrowHeight / 2), (short) 3, (short) 2,
                                        game.stepCount, (byte) 0);
                            } else {
                                menuSprites.drawTile(graphics, painter,
                                        (short) (88 - arrowWidth / 2 + offsetX), (short) (45 - arrowHeight + offsetY),
                                        (short) 3, (short) 0, game.stepCount, (byte) 0);
                            }
                            break;
                        default:
                            {
                            // The nearest active hotspot of a type other than 2 on each side of
                            // the focus turns on that side's arrow; the upper bound of the scan
                            // comes from stage.getAnimationCount().
                            int arrowY = game.screenHeight / 2 - arrowHeight / 2;
                            int hotspotCount = game.stage.getAnimationCount();
                            boolean hasLeft = false;
                            boolean hasRight = false;
                                if (focus > 0) {
                                    for (short i = (short) (focus - 1); i > -1; --i) {
                                        short[] nextHotspot = game.stage.getHotspot(i);
                                        if (nextHotspot[4] != 2 && nextHotspot[5] == 1) {
                                            hasLeft = true;
                                            break;
                                        }
                                    }
                                }
                                if (focus < hotspotCount - 1) {
                                    for (short i = (short) (focus + 1); i < hotspotCount; ++i) {
                                        short[] nextHotspot = game.stage.getHotspot(i);
                                        if (nextHotspot[4] != 2 && nextHotspot[5] == 1) {
                                            hasRight = true;
                                            break;
                                        }
                                    }
                                }
                                // Both side arrows are vertically centred, the right one flush
                                // with the right edge and the left one at x 0; game.stepCount
                                // animates them.
                                if (hasRight) {
                                    int arrowX = game.screenWidth - arrowWidth;
                                    menuSprites.drawTile(graphics, painter, (short) arrowX, (short) arrowY, (short) 3,
                                            (short) 2, game.stepCount, (byte) 0);
                                }
                                if (hasLeft) {
                                    menuSprites.drawTile(graphics, painter, (short) 0, (short) arrowY, (short) 3,
                                            (short) 1, game.stepCount, (byte) 0);
                                }
                            }
                            break;
                    }
                }
            }

            // Drawn after the markers so the subtitle, controls and bubble stay on top.
            paintSubtitle(graphics);
            paintControls(graphics);
            paintBubble(graphics, offsetX, offsetY);
        }
    }

    /**
     * Shows text entry game.cursor in a box at the bottom when there is cursor text, the game is
     * transitioning, no bed menu is open, no tap is pending, and in room state 3 no action is
     * pending.
     */
    private void paintSubtitle(Graphics graphics) {
        String text;
        short cursor;
        int index;
        if (game.cursorCount() > 0 && game.transitioning && !game.bedMenuOpen &&
                (game.state != 3 || !game.actionPending) && !game.tapPending) {
            cursor = game.cursor;
            text = game.text.getString(cursor);
            textBuffer.setLength(0);
            textBuffer.append(text);
            // In room 12, entry 79 gets ": " and game.bonus appended.
            if (game.stage != null && game.stage.roomId == 12 && cursor == 79) {
                textBuffer.append(':').append(' ');
                textBuffer.append(game.bonus);
            }
            text = textBuffer.toString();
            if (text != null) {
                int color;
                // Entries 83 to 93 use a separate text colour; all others are drawn in black.
                if (cursor >= 83 && cursor <= 85 ||
                        cursor >= 86 && cursor <= 90 ||
                        cursor >= 90 && cursor <= 93) {
                    color = -9142272;
                } else {
                    color = 0xFF000000;
                }
                // '@' marks where the player's name is inserted
                if ((index = text.indexOf('@')) != -1) {
                    textBuffer.setLength(0);
                    textBuffer.append(text.substring(0, index));
                    textBuffer.append(game.playerName);
                    textBuffer.append(text.substring(index + 1, text.length()));
                    text = textBuffer.toString();
                }
                paintTextBox(graphics, text, color);
            }
        }
    }

    /**
     * Draws the first queued message in an elliptical bubble centred on its point in messageData,
     * with up to two small circles as a tail, kept entirely on screen.
     */
    private void paintBubble(Graphics graphics, int offsetX, int offsetY) {
        short attention;
        short x;
        short y;
        short tailSide;
        short textX;
        short textY;
        int lineHeight;
        int textHeight;
        int textWidth;
        int bubbleX;
        int bubbleY;
        int bubbleWidth;
        int bubbleHeight;
        String msg = game.messages[0];
        if (msg != null && game.messagesChanged && !game.tapPending && game.messageData[0][2] == 1) {
            attention = game.messageData[0][3];
            x = game.messageData[0][0];
            y = game.messageData[0][1];
            tailSide = game.messageData[0][4];
            lineHeight = tinyFont.getHeight();
            textHeight = lineHeight;
            // Text wider than 65 pixels wraps at 65; the point moves up by the extra lines so the
            // bubble grows upward. A 100-pixel message in a 12-pixel font that wraps to 36 pixels
            // moves up 24.
            if ((textWidth = tinyFont.stringWidth(msg)) > 65) {
                textWidth = 65;
                textHeight = TextUtil.drawWrappedText(
                        null, null, msg, 0, 0, 65, null,
                        tinyFont, false, true, -8174402);
                y -= textHeight - lineHeight;
            }
            textX = (short) (x - textWidth / 2);
            textY = (short) (y - lineHeight / 2);
            textX = (short) (textX + offsetX);
            textY = (short) (textY + offsetY);
            // The bubble adds 18 pixels left and 12 above the text; width gains 37 and height 25,
            // so 40 by 12 pixels of text gives a 77 by 37 bubble.
            bubbleX = textX - 17 - 1;
            bubbleY = textY - 11 - 1;
            bubbleWidth = textWidth + 34 + 2 + 1;
            bubbleHeight = textHeight + 22 + 2 + 1;
            // When the bubble crosses a screen edge it is pushed back inside and the text moves by
            // the same amount, keeping them aligned.
            if (bubbleX < 0) {
                textX -= bubbleX;
                bubbleX = 0;
            } else if (bubbleX + bubbleWidth > game.screenWidth) {
                textX -= bubbleX + bubbleWidth - game.screenWidth;
                bubbleX = game.screenWidth - bubbleWidth;
            }
            if (bubbleY < 0) {
                textY -= bubbleY;
                bubbleY = 0;
            } else if (bubbleY + bubbleHeight > game.screenHeight) {
                textY -= bubbleY + bubbleHeight - game.screenHeight;
                bubbleY = game.screenHeight - bubbleHeight;
            }
            // A black ellipse with a white one inset by one pixel gives a one-pixel outline.
            graphics.setColor(0xFF000000);
            graphics.fillArc(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 0, 360);
            bubbleX += 1;
            bubbleY += 1;
            bubbleWidth -= 2;
            bubbleHeight -= 2;
            graphics.setColor(-1);
            graphics.fillArc(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 0, 360);
            // Attention 0 draws two tail circles, 1 draws only the 8-pixel one, and 2 or more
            // draws none; tailSide 1 moves the tail 16 pixels left and sends the second circle
            // further left.
            if (attention < 2) {
                int tailX = bubbleX + bubbleWidth / 2;
                if (tailSide == 1) {
                    tailX -= 16;
                }
                int tailY = bubbleY + (bubbleHeight + 1);
                drawRing(graphics, tailX, tailY, 8, 8);
                if (attention < 1) {
                    if (tailSide == 1) {
                        tailX -= 4;
                    } else {
                        tailX += 4;
                    }
                    tailY += 9;
                    drawRing(graphics, tailX, tailY, 6, 6);
                }
            }
            // The text is drawn last, over the white bubble, at the adjusted position.
            TextUtil.drawWrappedText(
                    graphics, painter, msg, textX, textY, textWidth, null, tinyFont,
                    true, true, -8174402);
        }
    }

    /**
     * Group 1 frame 0 is drawn at the bottom-left when game.hudVisible is set, and frame 1 at the
     * bottom-right when game.inGame is set.
     */
    private void paintControls(Graphics graphics) {
        int arrowWidth;
        int arrowHeight;
        int offsetY;
        int y;
        arrowHeight = menuSprites.getTileHeight((short) 1);
        arrowWidth = menuSprites.getTileWidth((short) 1);
        // Icons are vertically centred in a band twice the height of a frame corner; with 8-pixel
        // corners and 10-pixel icons, y is screenHeight - 8 - 5.
        offsetY = menuSprites.getTileHeight((short) 0) * 2;
        y = game.screenHeight - offsetY / 2 - arrowHeight / 2;
        if (game.hudVisible) {
            menuSprites.drawTile(graphics, painter, (short) 0, (short) y, (short) 1, (short) 0, (short) 0, (byte) 0);
        }
        if (game.inGame) {
            menuSprites.drawTile(graphics, painter, (short) (game.screenWidth - arrowWidth), (short) y,
                    (short) 1, (short) 0, (short) 1, (byte) 0);
        }
    }

    /**
     * Measures the subtitle box first, then draws it so its bottom margin touches the screen's
     * bottom; the box is inset by one control icon width on each side.
     */
    private void paintTextBox(Graphics graphics, String text, int textColor) {
        int frameWidth;
        int drawY;

        frameWidth = menuSprites.getTileWidth((short) 1);
        // Returned height includes the 4-pixel margins above and below, so screenHeight minus it
        // is the y that puts the box at the bottom.
        drawY = drawWrappedText(
                null, text, frameWidth, 0, game.screenWidth - frameWidth * 2, hintFont, true,
                textColor, 0xFF000000, -1, 1, 3);
        drawWrappedText(
                graphics, text, frameWidth, game.screenHeight - drawY, game.screenWidth - frameWidth * 2,
                hintFont, true, textColor, 0xFF000000, -1, 1,
                3);
    }

    /**
     * Loads what a newly entered state needs; event 3 (room entered) loads the room's layers and
     * sprites, and events 4 to 8 and 10 share the same menu background.
     */
    public final void onEvent(short event) {
        switch (event) {
            case 1:
                loadTitleBackground();
                return;
            case 2:
                loadMenuAssets();
                return;
            case 3:
                onRoomLoaded();
                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                loadDefaultBackground();
                return;
            case 9:
                loadPresentation();
                return;
            case 11:
                loadDoorBackground();
                return;
        }
    }

    /**
     * The door state's background is generated as a vertical gradient at the logical screen size,
     * so paintDoorHand can draw it at the origin.
     */
    private void loadDoorBackground() {
        background = createGradientImage(
                -8769792, -11589371, game.screenWidth,
                game.screenHeight);
        loadDoorSprites();
    }

    /**
     * Keeps a background that is already loaded; onAction leaves it in place for some transitions
     * so it is not loaded again.
     */
    private void loadDefaultBackground() {
        if (background == null) {
            background = TextUtil.loadImage("/menu.png");
        }
    }

    /**
     * game.splashIndex chooses which image of GameAssets.renroliaImages is shown.
     */
    private void loadTitleBackground() {
        background = TextUtil.loadImage(
                GameAssets.renroliaImages[game.splashIndex]);
    }

    private void loadPresentation() {
        background = TextUtil.loadImage(
                GameAssets.salonImages[1]);
        loadPresentationSprites();
    }

    /**
     * Recomputes the menu panel size each time the menu is entered, using the current text
     * strings.
     */
    private void loadMenuAssets() {
        if (background == null) {
            background = TextUtil.loadImage("/menu.png");
        }
        menuColumnWidth = computeMenuColumnWidth();
        menuRowHeight = computeMenuRowHeight();
    }

    /**
     * Widest label over all options of every menu group and text entry 35, in labelFont, plus 14
     * pixels.
     */
    private short computeMenuColumnWidth() {
        int maxWidth = 0;
        int groupCount = GameAssets.menuOptions.length;
        for (int i = 0; i < groupCount; ++i) {
            for (int j = 0; j < GameAssets.menuOptions[i].length; ++j) {
                String text = game.text.getString(GameAssets.menuOptions[i][j]);
                int width;
                if ((width = labelFont.stringWidth(text)) > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        String extraLabel = game.text.getString(35);
        int extraLabelWidth;
        if ((extraLabelWidth = labelFont.stringWidth(extraLabel)) > maxWidth) {
            maxWidth = extraLabelWidth;
        }
        maxWidth += 2 + 6 + 6;
        return (short) maxWidth;
    }

    /**
     * Tallest menu group times the labelFont line height, plus 4 pixels; e.g. 5 options in a
     * 14-pixel font give 74.
     */
    private static short computeMenuRowHeight() {
        int lineHeight = labelFont.getHeight();
        int maxLines = 0;
        int groupCount = GameAssets.menuOptions.length;
        for (int i = 0; i < groupCount; ++i) {
            int itemCount = GameAssets.menuOptions[i].length;
            if (itemCount > maxLines) {
                maxLines = itemCount;
            }
        }
        return (short) (maxLines * lineHeight + 4);
    }

    /**
     * Loads the room's layers and sprites first; rooms 4, 10, 2, 9 and 13 then enter stage 0, with
     * 2, 9 and 13 also disabling animation 0.
     */
    private void onRoomLoaded() {
        loadLevelAssets();
        switch (game.stage.roomId) {
            case 4:
            case 10:
                game.enterStage((short) 0);
                return;
            case 2:
            case 9:
            case 13:
                game.enterStage((short) 0);
                game.stage.setAnimationEnabled((short) 0, false);
                return;
            case 12:
                // Room 12 needs the hand tables before paintClock runs; releaseLevelAssets clears
                // them, so they are rebuilt on each entry.
                initClockHands();
                return;
        }
    }

    /**
     * direction indexes GameAssets.marchaImages; any earlier walkSprites is replaced without being
     * released here.
     */
    public final void loadWalkSprites(byte direction) {
        Image[] imageSet = new Image[1];
        short[][] layout = new short[1][2];
        byte[] anchorSet = new byte[1];

        imageSet[0] = TextUtil.loadImage(
                GameAssets.marchaImages[direction]);
        layout[0][0] = 3;
        layout[0][1] = 1;
        anchorSet[0] = 1;
        walkSprites = new TileMap(imageSet, layout, anchorSet);
        walkSprites.setTile((short) 0, (short) 0, (short) 0, (short) 3, (byte) 4);
    }

    public final void releaseWalkSprites() {
        if (walkSprites != null) {
            walkSprites.release();
            walkSprites = null;
        }
    }

    /**
     * The door animation runs over three tiles of one image; its frame and start time are reset so
     * it always plays from the first frame.
     */
    private void loadDoorSprites() {
        Image[] images;
        short[][] layout;
        byte[] phases;
        images = new Image[1];
        layout = new short[1][2];
        phases = new byte[1];
        images[0] = TextUtil.loadImage("/mano_puerta.png");
        layout[0][0] = 3;
        layout[0][1] = 1;
        phases[0] = 1;
        doorSprites = new TileMap(images, layout, phases);
        doorSprites.setTile((short) 0, (short) 0, (short) 0, (short) 3, (byte) 2);
        game.doorFrame = 0;
        game.doorFrameStart = System.currentTimeMillis();
    }

    /**
     * Same three-tile layout as the door sprite, for the image drawn by paintPresentation.
     */
    private void loadPresentationSprites() {
        Image[] images;
        short[][] layout;
        byte[] phases;
        images = new Image[1];
        layout = new short[1][2];
        phases = new byte[1];
        images[0] = TextUtil.loadImage("/chica_presentacion.png");
        layout[0][0] = 3;
        layout[0][1] = 1;
        phases[0] = 1;
        presentationSprites = new TileMap(images, layout, phases);
        presentationSprites.setTile((short) 0, (short) 0, (short) 0, (short) 3, (byte) 2);
    }

    /**
     * Loads the room's layers and visible sprite images, sets game.roomWidth and places the camera
     * on the focused hotspot.
     */
    private void loadLevelAssets() {
        String[] layers;
        int layerCount;
        short hotspotIndex;
        short[] hotspot;
        short[] spriteData;

        layers = game.stage.backgroundImages;
        layerCount = layers.length;
        frameImages = new Image[layerCount];
        // Room width is the sum of the loaded layer widths and never less than the screen width;
        // null layers add nothing.
        game.roomWidth = 0;
        for (int i = 0; i < layerCount; ++i) {
            if (layers[i] != null) {
                frameImages[i] = TextUtil.loadImage(layers[i]);
                game.roomWidth += frameImages[i].getWidth();
            }
        }
        if (game.roomWidth < game.screenWidth) {
            game.roomWidth = game.screenWidth;
        }
        // Centres the camera on the focused hotspot's x in field 1, then clamps it to 0..roomWidth
        // - screenWidth. With a 528-pixel room and a 176-pixel screen, x 100 gives 12 and x 500
        // gives 412, clamped to 352.
        if (game.roomWidth > game.screenWidth) {
            hotspotIndex = game.stage.focus;
            hotspot = game.stage.getHotspot(hotspotIndex);
            game.cameraX = (short) (hotspot[1] - game.screenWidth / 2);
            if (game.cameraX < 0) {
                game.cameraX = 0;
            } else if (game.cameraX > game.roomWidth - game.screenWidth) {
                game.cameraX = (short) (game.roomWidth - game.screenWidth);
            }
        } else {
            game.cameraX = 0;
        }
        // Only visible sprites are loaded now; hidden ones stay null until
        // onSpriteVisibilityChanged loads them.
        short spriteCount = game.stage.getSpriteCount();
        spriteImages = new Image[spriteCount];
        for (short i = 0; i < spriteCount; ++i) {
            boolean visible;
            spriteData = game.stage.getSprite(i);
            visible = spriteData[2] == 1;
            if (visible) {
                spriteImages[i] = TextUtil.loadImage(
                        game.stage.getSpriteFile(i));
            }
        }
    }

    /**
     * Builds itemSprites for the current selection; animation field 2 gives the tile count and
     * field 3 the tile parameter that paintSprites checks shakeX against.
     */
    private void loadItemSprites() {
        if (game.stage.selection != -1) {
            Image[] imageSet;
            short[][] layout;
            byte[] flags;
            imageSet = new Image[1];
            layout = new short[1][2];
            flags = new byte[1];
            imageSet[0] = TextUtil.loadImage(
                    game.stage.getAnimationFile(game.stage.selection));
            short[] animData = game.stage.getAnimation(game.stage.selection);
            layout[0][0] = animData[2];
            layout[0][1] = 1;
            flags[0] = 1;
            itemSprites = new TileMap(imageSet, layout, flags);
            itemSprites.setTile((short) 0, (short) 0, (short) 0, animData[2], (byte) animData[3]);
        }
    }

    /**
     * Frees what the state being left no longer needs; for events 2 and 4 to 8, param decides
     * whether the background is kept for the next state.
     */
    public final void onAction(short eventId, short param) {
        switch (eventId) {
            case 1:
                releaseBackground();
                return;
            case 2:
                releaseFramesExceptGroup(param);
                return;
            case 3:
                releaseLevelAssets();
                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                releaseFramesExcept(param);
                return;
            case 9:
                releasePresentation();
                return;
            case 11:
                releaseFrames();
                break;
        }
    }

    /**
     * Param 2 keeps the background, so loadDefaultBackground or loadMenuAssets can reuse it.
     */
    private void releaseFramesExcept(short param) {
        if (param != 2) {
            background = null;
        }
    }

    private void releaseFrames() {
        background = null;
    }

    private void releaseBackground() {
        background = null;
    }

    /**
     * Groups 5, 6 and 7 keep the background; any other group drops it.
     */
    private void releaseFramesExceptGroup(short groupId) {
        if (groupId != 5 && groupId != 6 && groupId != 7) {
            background = null;
        }
    }

    private void releasePresentation() {
        background = null;
        if (presentationSprites != null) {
            presentationSprites.release();
            presentationSprites = null;
        }
    }

    /**
     * Drops everything loadLevelAssets, loadItemSprites, loadWalkSprites and initClockHands
     * created for a room.
     */
    private void releaseLevelAssets() {
        frameImages = null;
        spriteImages = null;
        if (itemSprites != null) {
            itemSprites.release();
            itemSprites = null;
        }
        if (walkSprites != null) {
            walkSprites.release();
            walkSprites = null;
        }
        clockHandPoints = null;
    }

    /**
     * Draws text in a framed box and returns the total height used, including a 4-pixel margin on
     * every side; a null Graphics only measures. With game.fading set the text is wrapped and may
     * scroll vertically; otherwise it stays on one line and slides sideways by game.fadeStep.
     */
    private int drawWrappedText(
            Graphics graphics, String text, int x, int y, int width,
            Font font, boolean centered, int textColor,
            int outerBorderColor, int innerBorderColor,
            int outerPadding, int innerPadding) {
        int textWidth;
        int textHeight;
        int frameWidth;
        int frameHeight;
        int computedWidth = width;

        textWidth = font.stringWidth(text);
        // Wrap width is the box width minus twice each padding and the 8 pixels of margin; width
        // 176 with paddings 1 and 2 gives 176 - 14 = 162.
        frameWidth = width - (innerPadding * 2 + outerPadding * 2 + 8);
        textHeight = TextUtil.drawWrappedText(
                null, null, text, 0, 0, frameWidth, null, font, centered, true,
                textColor);

        // When text fits one line, a drawing call switches to the wrapped layout. Longer text is
        // shown as a single sideways-scrolling line, so its height is forced to one line.
        if (!game.fading) {
            if (textHeight == font.getHeight()) {
                if (graphics != null) {
                    game.fading = true;
                }
            } else {
                textHeight = font.getHeight();
                centered = false;
                // fadeLimit is how far the line must slide to show its end; a 250-pixel line in a
                // 162-pixel box gives 88. fadeStep is clamped at fadeLimit and, once done, at 0,
                // and each end sets a 1.5-second hold in fadeEnd.
                int fadeLimit = textWidth - frameWidth;
                if (!game.fadeDone) {
                    if (game.fadeStep > fadeLimit) {
                        game.fadeStep = (short) fadeLimit;
                        game.fadeDone = true;
                        game.fadeEnd = System.currentTimeMillis() + 1500L;
                    }
                } else if (game.fadeStep < 0) {
                    game.fadeStep = 0;
                    game.fadeDone = false;
                    game.fadeEnd = System.currentTimeMillis() + 1500L;
                }
            }
        }

        // The box is the text plus both paddings on each side, but never shorter than twice the
        // corner tile height minus 8.
        frameHeight = textHeight + innerPadding * 2 + outerPadding * 2;
        short arrowHeight = menuSprites.getTileHeight((short) 0);
        if (arrowHeight * 2 - 8 > textHeight) {
            frameHeight = arrowHeight * 2 - 8;
        } else if (frameHeight > 40) {
            frameHeight = 40;
            if (!game.busy) {
                game.busy = true;
                game.textPosition = 0;
                game.progress = (short) (40 - 3 * innerPadding - textHeight);
                game.fadeEnd = System.currentTimeMillis() + 1500L;
                game.fadeStart = System.currentTimeMillis() + 4000L;
            }
        }

        // The box itself sits 4 pixels inside the given area and is 8 pixels narrower.
        x += 4;
        y += 4;
        computedWidth -= 8;

        if (graphics != null) {
            int frameX = x;
            int frameY = y;
            drawFrame(
                    graphics, x, y, computedWidth, frameHeight, outerPadding, outerBorderColor,
                    innerBorderColor);
            y += innerPadding;
            x += innerPadding;
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            // The clip is the box interior, excluding the inner padding, intersected with the
            // screen, so scrolled text cannot reach the border.
            graphics.setClip(
                    frameX + innerPadding, frameY + innerPadding,
                    computedWidth - innerPadding * 2,
                    frameHeight - innerPadding * 2);
            graphics.clipRect(0, 0, game.screenWidth, game.screenHeight);
            if (game.fading) {
                int drawY;
                // A capped 40-pixel box moves the text by fadeStep; any other box centres the text
                // vertically.
                if (frameHeight == 40) {
                    drawY = y + innerPadding + game.fadeStep;
                } else {
                    drawY = y +
                            (frameHeight - outerPadding * 2 - innerPadding * 2) / 2 -
                            textHeight / 2;
                }
                // After single-line text is drawn, fading is cleared, so the next call decides the
                // layout again.
                if (textHeight == font.getHeight()) {
                    TextUtil.drawWrappedText(
                            graphics, null, text, x, drawY, frameWidth, null, font,
                            centered, true, textColor);
                    game.fading = false;
                } else {
                    TextUtil.drawWrappedText(
                            graphics, null, text, x, drawY, frameWidth, null, font,
                            centered, true, textColor);
                }
            } else {
                // The single line is drawn shifted left by fadeStep, with a wrap width of twice
                // the text width so it is never broken.
                TextUtil.drawWrappedText(
                        graphics, null, text, x - game.fadeStep,
                        y + (frameHeight - outerPadding * 2 - innerPadding * 2) / 2 -
                                textHeight / 2, textWidth * 2, null, font, centered,
                        true, textColor);
            }
            // The caller's clip is restored and intersected with the screen again.
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            graphics.clipRect(0, 0, game.screenWidth, game.screenHeight);
        }

        // Frame height plus the 4-pixel margins above and below.
        return frameHeight + 8;
    }

    /**
     * Builds a width x height image shaded from startColor at the top towards endColor. Each row
     * is 100 sub-steps, and each channel moves one unit every height×100/|difference| sub-steps,
     * so it covers the difference over the image's height.
     */
    private static Image createGradientImage(int startColor, int endColor, int width, int height) {
        Image image;
        Graphics graphics;
        int startR, startG, startB;
        int endR, endG, endB;
        int r, g, b;
        int dr = 1;
        int dg = 1;
        int db = 1;
        int delayR = height * 100;
        int delayG = height * 100;
        int delayB = height * 100;
        int tickR = 0;
        int tickG = 0;
        int tickB = 0;
        int rowY = 0;

        // Only the RGB bytes are used; any alpha byte is masked off.
        startR = (startColor & 0xFF0000) >> 16;
        startG = (startColor & 0xFF00) >> 8;
        startB = startColor & 0xFF;
        endR = (endColor & 0xFF0000) >> 16;
        endG = (endColor & 0xFF00) >> 8;
        endB = endColor & 0xFF;
        r = startR;
        g = startG;
        b = startB;
        // Direction is -1 when the start value is greater than or equal to the end; for equal
        // values this does not matter because the delay is set so the channel never changes before
        // the last row.
        if (startR >= endR) {
            dr = -1;
        }
        if (startG >= endG) {
            dg = -1;
        }
        if (startB >= endB) {
            db = -1;
        }
        // Example: height 200 and a channel from 100 to 50 give a delay of 20000 / 50 = 400
        // sub-steps, one unit every four rows, 50 units in all.
        if (startR != endR) {
            delayR = height * 100 / ((startR - endR) * -dr);
        }
        if (startG != endG) {
            delayG = height * 100 / ((startG - endG) * -dg);
        }
        if (startB != endB) {
            delayB = height * 100 / ((startB - endB) * -db);
        }
        // A mutable image whose Graphics receives one full-width line per row.
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
        int step = 0;
        int totalSteps = height * 100;
        // every 100 steps one row is drawn; each channel moves one unit per its own delay
        while (step < totalSteps) {
            if (step % 100 == 99) {
                graphics.setColor(r, g, b);
                graphics.drawLine(0, rowY, width, rowY);
                ++rowY;
            }
            // Each channel counts its own ticks and steps when its delay is reached; the colour is
            // clamped to 0..255. A channel's final step can land on the very last sub-step, after
            // the last row is drawn, so it never shows.
            if (tickR == delayR - 1) {
                r += dr;
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                tickR = 0;
            } else {
                ++tickR;
            }
            if (tickG == delayG - 1) {
                g += dg;
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                tickG = 0;
            } else {
                ++tickG;
            }
            if (tickB == delayB - 1) {
                b += db;
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                tickB = 0;
            } else {
                ++tickB;
            }
            ++step;
        }
        return image;
    }

    /**
     * Fills an outer rectangle and an inner one inset by border, then places the four corner
     * frames of group 0 so each hangs 4 pixels outside the rectangle. Nothing is drawn while
     * menuSprites is null.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height,
            int border, int outerColor, int innerColor) {
        if (menuSprites != null) {
            short arrowHeight = menuSprites.getTileHeight((short) 0);
            short arrowWidth = menuSprites.getTileWidth((short) 0);
            // Corner tiles start 4 pixels above and left of the rectangle; with 8-pixel corners,
            // the right corners start at x + width - 4 and cover 4 pixels on each side of the
            // edge.
            short frameX = (short) (x - 4);
            short frameY = (short) (y - 4);
            int arrowSpace = 4 * 2;
            graphics.setColor(outerColor);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(innerColor);
            graphics.fillRect(x + border, y + border, width - border * 2, height - border * 2);
            // Frame 0 is drawn top-left, 3 bottom-left, 1 top-right and 2 bottom-right.
            menuSprites.drawTile(graphics, painter, frameX, frameY, (short) 0, (short) 0,
                    (short) 0, (byte) 0);
            menuSprites.drawTile(graphics, painter, frameX,
                    (short) (frameY + height - arrowHeight + arrowSpace), (short) 0, (short) 0,
                    (short) 3, (byte) 0);
            menuSprites.drawTile(graphics, painter, (short) (frameX + width - arrowWidth + arrowSpace),
                    frameY, (short) 0, (short) 0, (short) 1, (byte) 0);
            menuSprites.drawTile(graphics, painter, (short) (frameX + width - arrowWidth + arrowSpace),
                    (short) (frameY + height - arrowHeight + arrowSpace), (short) 0, (short) 0,
                    (short) 2, (byte) 0);
        }
    }

    /**
     * Hiding a sprite drops its image and calls TextUtil.pause; showing it loads the image again
     * from the stage's sprite file, so spriteImages always matches visibility.
     */
    public final void onSpriteVisibilityChanged(short index, boolean visible) {
        if (!visible) {
            spriteImages[index] = null;
            TextUtil.pause();
            return;
        }
        spriteImages[index] = TextUtil.loadImage(
                game.stage.getSpriteFile(index));
    }

    /**
     * Focus changes need no asset work; paintDialogs reads game.stage.focus on every frame.
     */
    public final void onFocusChanged(short p1, short p2) {
    }

    /**
     * Clearing the selection (-1) releases the action images and item sprites; any other selection
     * loads them.
     */
    public final void onSelectionChanged(short actionId) {
        if (actionId == -1) {
            stateOverlayImages = null;
            stateImages = null;
            if (itemSprites != null) {
                itemSprites.release();
                itemSprites = null;
            }
        } else {
            // Room 0 loads every action image plus the overlay set for actions 0, 1 or 2; any
            // other action id in room 0 leaves overlayList null and the next line throws.
            if (game.stage.roomId == 0) {
                int actionImageCount = GameAssets.actionImages.length;
                stateImages = new Image[actionImageCount];
                for (int i = 0; i < actionImageCount; ++i) {
                    stateImages[i] = TextUtil.loadImage(
                            GameAssets.actionImages[i]);
                }

                String[] overlayList = null;
                switch (actionId) {
                    case 1:
                        overlayList = GameAssets.mandoImages;
                        break;
                    case 0:
                        overlayList = GameAssets.magazineImages;
                        break;
                    case 2:
                        overlayList = GameAssets.phoneImages;
                        break;
                }
                int overlayCount = overlayList.length;
                stateOverlayImages = new Image[overlayCount];
                for (int i = 0; i < overlayCount; ++i) {
                    stateOverlayImages[i] = TextUtil.loadImage(overlayList[i]);
                }
            }
            // Item sprites are built for any room with a selection, after the room-0 images.
            loadItemSprites();
        }
    }
}
