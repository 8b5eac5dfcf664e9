/*
 * Models one game scene as a background image list plus three parallel tables of short rows:
 * hotspots, sprites and animations. Each animation and sprite row has a matching file name at the
 * same index. The static factories build every scene by sizing the tables in the constructor and
 * then filling rows by index with the private setters. Afterwards the game reads rows through the
 * getters and moves focus and selection, which reports changes to RoomListener objects in the
 * order they were added. Calling release() drops every table, so it has to come after all other
 * use of the room.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Room
{

    /**
     * Numeric room identifier passed by each factory, for example 0 for the salon and 13 (0x0D)
     * for the kiss and compliment scene.
     */
    public short         roomId;
    /**
     * Room-level stat deltas, set from the constructor arguments. The disco passes (short) 0xFFFE,
     * which becomes -2 once truncated to a short.
     */
    public short         desireChange;
    public short         energyChange;
    public short         affectionChange;
    /**
     * Message anchor for the room. messageX, messageY and messageSide are copied as they are from
     * the constructor. Factories that show no message pass 0 for all three.
     */
    public short         messageX;
    /**
     * Index into hotspots of the focused slot, or -1 when nothing has focus. moveFocusForward and
     * moveFocusBackward index hotspots with it directly, so it must be a valid slot before either
     * one is called.
     */
    public short         focus;
    /**
     * Room-level cursor range. Several factories pass the same random startFrames value as both
     * ends, and others pass -1 for both.
     */
    public short         firstCursor;
    public short         lastCursor;
    /**
     * Index of the selected animation row, or -1 when none. setSelection uses the old value to
     * turn the previous row's enabled column back on.
     */
    public short         selection;
    public short         messageY;
    public short         messageSide;

    /**
     * Holds whatever array the constructor was given, not a copy. The salon shares
     * GameAssets.salonImages, and the other rooms get a fresh one-element array.
     */
    public String[]      backgroundImages;

    // [0] target, [1..2] position, [3] label text, [4] type, [5] enabled, [6..9] stat changes
    private short[][]    hotspots;

    // [0..13] animation data, [14] enabled
    private short[][]    animations;
    /**
     * File name for each animation row, at the same index as in animations, with one entry per row
     * allocated in initialize.
     */
    private String[]     animationFiles;

    // [0..1] position, [2] visible, [3] in front
    private short[][]    sprites;
    /**
     * Sprite image paths, indexed the same way as sprites, so getSpriteFile(i) and getSprite(i)
     * describe the same sprite.
     */
    private String[] spriteFiles;

    /**
     * Vector of RoomListener objects notified in insertion order. It is set to null by release(),
     * after which addListener or any notify call would dereference null.
     */
    private Vector       listeners;

    /**
     * Wraps the single background path in a one-element array so that both constructors share
     * initialize. Because both constructors are private, rooms can only come from the static
     * factories below.
     */
    private Room(short roomId, int totalHotSpots, int spriteFiles,
                 int animFiles, short firstCursor, short lastCursor, short desireChange, short energyChange,
                 short affectionChange, short messageX, short messageY, short messageSide, String singleBg)
    {
        String[] bg = new String[1];
        bg[0] = singleBg;
        initialize(roomId, totalHotSpots, spriteFiles, animFiles, firstCursor,
                   lastCursor, desireChange, energyChange, affectionChange, messageX, messageY, messageSide, bg);
    }

    /**
     * Sizes every table from the counts: hotspot rows have 10 columns, sprite rows 4 and animation
     * rows 15. All rows start zeroed. That means every animation starts disabled in column 14 and
     * every hotspot starts invisible until a setter fills it. Focus and selection start at -1.
     */
    private void initialize(short id, int totalHots, int totalSprites,
                            int totalAnims, short firstCursor, short lastCursor, short desireChange,
                            short energyChange, short affectionChange, short messageX, short messageY,
                            short messageSide, String[] bg)
    {

        this.roomId = id;
        this.backgroundImages = bg;
        this.hotspots = new short[totalHots][10];
        this.spriteFiles = new String[totalSprites];
        this.sprites = new short[totalSprites][0x04];
        this.animations = new short[totalAnims][15];
        this.animationFiles = new String[totalAnims];
        this.focus = -1;
        this.selection = -1;
        this.listeners = new Vector ();

        this.firstCursor = firstCursor;
        this.lastCursor = lastCursor;

        this.desireChange = desireChange;
        this.energyChange = energyChange;
        this.affectionChange = affectionChange;
        this.messageX = messageX;
        this.messageY = messageY;
        this.messageSide = messageSide;
    }

    /**
     * Multi-background variant, used by createSalon with GameAssets.salonImages. Apart from taking
     * an array it matches the other constructor.
     */
    private Room(short id, int totalHots, int totHotSprites, int totHotAnims,
                 short firstCursor, short lastCursor,
                 short desireChange, short energyChange,
                 short affectionChange, short messageX, short messageY, short messageSide,
                 String[] bg)
    {
        initialize(id, totalHots, totHotSprites, totHotAnims,
                   firstCursor, lastCursor,
                   desireChange, energyChange, affectionChange,
                   messageX, messageY, messageSide, bg);
    }

    /**
     * Drops all table references and empties the listener list. The room cannot be used
     * afterwards, because every getter and setter would dereference a null array. The null check
     * on listeners makes a second call a no-op for that part.
     */
    public final void release()
    {

        this.sprites = null;
        this.spriteFiles = null;
        this.hotspots = null;
        this.animations = null;
        this.animationFiles = null;
        this.backgroundImages = null;

        if (this.listeners != null)
        {
            this.listeners.removeAllElements();
            this.listeners = null;
        }
    }

    /**
     * Writes one full hotspot row. Column 3 gets the cursor value and column 5 gets visible as 1
     * or 0. Columns 6 to 9 hold the desire, energy, affection and money deltas. An index outside
     * 0..length-1 is ignored silently instead of throwing.
     */
    private void setHotspot(short slotIndex, short targetRoom, short x,
                            short y, short cursor, short type, boolean visible,
                            short desireChange, short energyChange, short affectionChange, short moneyChange)
    {
        if (slotIndex >= 0 && slotIndex <= hotspots.length - 1)
        {
            hotspots[slotIndex][0x00] = targetRoom;
            hotspots[slotIndex][0x01] = x;
            hotspots[slotIndex][0x02] = y;
            hotspots[slotIndex][0x03] = cursor;
            hotspots[slotIndex][0x04] = type;
            hotspots[slotIndex][0x05] = (short) (visible ? 1 : 0);

            hotspots[slotIndex][0x06] = desireChange;
            hotspots[slotIndex][0x07] = energyChange;
            hotspots[slotIndex][0x08] = affectionChange;
            hotspots[slotIndex][0x09] = moneyChange;
        }
    }

    /**
     * Same as setHotspot with all four stat deltas at 0. Most doors and exits use this form.
     */
    private void setHotspotDefaults(short slotIndex, short targetRoom,
                                    short x, short y, short cursor,
                                    short type, boolean visible)
    {
        setHotspot (slotIndex, targetRoom, x, y, cursor, type, visible,
                    (short) 0, (short) 0, (short) 0, (short) 0);
    }

    /**
     * Unlike setHotspot, there is no bounds check, so an index of at least the sprite count throws
     * ArrayIndexOutOfBoundsException. Column 2 stores visible and column 3 stores front, each as 1
     * or 0.
     */
    private void setSprite(short spriteIndex, short x, short y,
                           boolean front, boolean visible, String file)
    {
        spriteFiles[spriteIndex] = file;
        sprites[spriteIndex][0x00] = x;
        sprites[spriteIndex][0x01] = y;
        sprites[spriteIndex][0x03] = (short) (front ? 1 : 0);
        sprites[spriteIndex][0x02] = (short) (visible ? 1 : 0);

    }

    /**
     * Convenience form that always makes the sprite visible, as used for the salon vase and
     * remote.
     */
    private void setSpriteDefault(short spriteIndex, short x,
                                  short y, boolean front, String file)
    {
        setSprite (spriteIndex, x, y, front, true, file);
    }

    /**
     * The index is used unchecked, so callers must stay below getSpriteCount().
     */
    public final String getSpriteFile(short spriteIndex)
    {
        return spriteFiles[spriteIndex];
    }

    /**
     * Returns the live row, not a copy, so writes through it change this room's sprite state
     * directly.
     */
    public final short [] getSprite(short spriteIndex)
    {
        return sprites[spriteIndex];
    }

    /**
     * Number of sprite rows allocated by the constructor, including rows a factory never filled,
     * which stay zeroed.
     */
    public final short getSpriteCount()
    {
        return (short) sprites.length;
    }

    /**
     * Stores all fourteen animation parameters in columns 0 to 13 in argument order and always
     * sets column 14, the enabled flag, to 1. Like setSprite it does not check idx. For the small
     * bathroom, column 9 gets 3500 and column 13 gets 2.
     */
    private void setAnimation(short idx, short x, short y,
                              short totalFrames, short speed,
                              short firstCursor, short lastCursor, short messageX,
                              short messageY, short messageSide, short repeatDelay,
                              short reverses, short autoPlay, short holdTime,
                              short playFrames, String singleFile)
    {

        animationFiles[idx] = singleFile;
        animations[idx][0] = x;
        animations[idx][1] = y;
        animations[idx][2] = totalFrames;
        animations[idx][3] = speed;
        animations[idx][4] = firstCursor;
        animations[idx][5] = lastCursor;
        animations[idx][6] = messageX;
        animations[idx][7] = messageY;
        animations[idx][8] = messageSide;
        animations[idx][9] = repeatDelay;
        animations[idx][10] = reverses;

        animations[idx][11] = autoPlay;
        animations[idx][12] = holdTime;
        animations[idx][13] = playFrames;

        animations[idx][0x0E] = (short) 1;
    }

    /**
     * Unchecked index into animationFiles, which may hold null for a row no factory filled, or for
     * a kiss scene built with an unrecognised scene number.
     */
    public final String getAnimationFile(short idx)
    {
        return animationFiles[idx];
    }

    /**
     * Returns the live 15-column row. Column 14 is the enabled flag changed by setAnimationEnabled
     * and setSelection.
     */
    public final short[] getAnimation(short idx)
    {
        return animations[idx];
    }

    public final short getAnimationCount()
    {
        return (short) hotspots.length;
    }

    /**
     * Returns the live 10-column hotspot row, so callers see later changes made by
     * setHotspotEnabled.
     */
    public final short[] getHotspot(short idx)
    {
        return hotspots[idx];
    }

    /**
     * Scans slots in index order and returns column 0 (the target) of the first row whose type
     * column matches, not the slot index. It returns -1 when no row matches. For the salon, type 1
     * first matches slot 0, so the result is its target, 1.
     */
    public final short findHotspotByType(short type)
    {
        for (int i = 0; i < hotspots.length; i++)
        {
            if (hotspots[i][0x04] == type)
            {
                return hotspots[i][0x00];
            }
        }

        return -1;
    }

    /**
     * Stores the new selection first, then re-enables column 14 of the previously selected
     * animation row if that index was valid. Listeners are told only the new index. An old value
     * of -1 skips the re-enable step.
     */
    public final void setSelection(short idx2)
    {
        short currentSelectedIdx = selection;
        selection = idx2;

        if (currentSelectedIdx > -1 && currentSelectedIdx < animations.length)
        {
            this.animations[currentSelectedIdx][0x0E] = (short) 1;
        }

        notifySelectionChanged (currentSelectedIdx, idx2);
    }

    /**
     * Sets focus without checking the index or the hotspot's state, then always notifies, even
     * when the value did not change.
     */
    public final void setFocus(short idx2)
    {
        short oldFocus = this.focus;
        this.focus = idx2;
        notifyFocusChanged (oldFocus, idx2);
    }

    /**
     * The focus == oldFocus term forces at least one step. The loop then keeps advancing past
     * slots that are disabled (column 5 != 1) or of type 2. Reaching the end restores the old
     * focus and sends no notification. Example from the bathroom: from focus 1 it moves to slot 2
     * (type 4, enabled) and notifies (1, 2). From focus 2 it reaches 3 == count and stays put.
     */
    public final void moveFocusForward()
    {
        short oldFocus = focus;
        final short count = getAnimationCount();
        // The condition reads hotspots[focus] before the first increment, so it indexes the
        // current focus. With focus still at -1 this would throw.
        while ((this.hotspots[focus][0x05] != 1 || this.hotspots[focus][0x04] == 2)
               || focus == oldFocus)
        {
            focus++;
            if (focus == count)
            {
                focus = oldFocus;
                break;
            }
        }

        if (focus != oldFocus)
        {
            notifyFocusChanged (oldFocus, focus);
        }
    }

    /**
     * Mirror of moveFocusForward, stepping downward and stopping when focus drops below 0. In the
     * bathroom, moving back from slot 1 finds slot 0 is type 2, falls to -1 and restores 1, so
     * listeners hear nothing.
     */
    public final void moveFocusBackward()
    {
        short oldFocus = this.focus;
        while ((this.hotspots[focus][0x05] != 1 || this.hotspots[focus][0x04] == 2)
               || focus == oldFocus)
        {
            focus--;
            if (focus < 0)
            {
                focus = oldFocus;
                break;
            }
        }

        if (focus != oldFocus)
        {
            notifyFocusChanged (oldFocus, focus);
        }
    }

    /**
     * Returns the lowest slot that is visible and not type 2. If no slot qualifies it still
     * returns 0, so callers cannot tell "slot 0" from "none" without checking with hasSelectable.
     */
    public final short findFirstSelectable()
    {
        short first = 0x00;
        short type;
        boolean visible;

        for (short i = 0; i < this.hotspots.length; i++)
        {
            type = this.hotspots[i][0x04];
            visible = this.hotspots[i][0x05] == 1;

            if (type != 0x02 && visible != false)
            {
                first = i;
                break;
            }
        }

        return first;
    }

    /**
     * Writes the enabled column (5) that both focus-moving methods and findFirstSelectable test,
     * so disabling a slot removes it from keyboard navigation. Out-of-range indices do nothing.
     */
    public final void setHotspotEnabled(short tileIdx, boolean enabled)
    {
        if (tileIdx >= 0 && tileIdx <= hotspots.length - 1)
        {
            this.hotspots[tileIdx][0x05] = (short) (enabled ? 1 : 0);
            notifyHotspotEnabled (tileIdx, enabled);
        }
    }

    /**
     * Changes sprite column 2 and informs every listener through onSpriteVisibilityChanged.
     * Indices outside the table are ignored without notifying.
     */
    public final void setSpriteEnabled(short spriteIdx, boolean enabled)
    {
        if (spriteIdx >= 0 && spriteIdx <= sprites.length - 1)
        {
            sprites[spriteIdx][0x02] = (short) ((enabled) ? 1 : 0);
            notifySpriteVisibilityChanged (spriteIdx, enabled);
        }
    }

    /**
     * Looks only at the type column: any row whose type is not 2 counts, even if that hotspot is
     * currently disabled. A room with no hotspot rows returns false.
     */
    public final boolean hasSelectable()
    {
        boolean found = false;
        int count = hotspots.length;
        if (hotspots != null && count != 0)
        {
            short type = 0;
            for (int i = 0; i < count && !found; i++)
            {
                type = hotspots[i][0x04];
                if (type != 0x02)
                {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Changes column 14 directly, with no listener notification. Indices outside the table are
     * ignored.
     */
    public final void setAnimationEnabled(short tileIdx, boolean enable)
    {
        if (tileIdx > -1 && tileIdx < animations.length)
        {
            this.animations[tileIdx][0x0E] = (short) (enable ? 1 : 0);
        }
    }

    /**
     * Builds room 0 with 7 hotspots, 2 sprites and 3 animations over the shared salon image array.
     * The listener is registered before any setter runs. Slots 0, 3 and 4 carry stat deltas, for
     * example slot 3 gives desire -1, energy -1 and affection +3.
     */
    public static Room createSalon(RoomListener listener)
    {
        Room salon = new Room((short) 0, 0x7, 2, 3, (short) -1, (short) -1, 
                                    (short) 0, (short) 0, (short) 0, (short) 0,
                                    (short) 0, (short) 0, GameAssets.salonImages);

        salon.addListener(listener);

        salon.setHotspot((short) 0, (short) 1, (short) 20, (short) 113,
                         (short) 1, (short) 0x01, true,
                         (short) 0, (short) 0, (short) 1, (short) 0);

        salon.setHotspotDefaults((short) 1, (short) 0x03, (short) 60, (short) 32, (short) 2,
                                 (short) 0, true);

        salon.setHotspotDefaults((short) 2, (short) 1, (short) 96, (short) 35, (short) 3,
                                 (short) 0, true);

        salon.setHotspot((short) 3, (short) 2, (short) 126, (short) 104, (short) 4,
                         (short) 1, true,
                         (short) -1, (short) -1, (short) 3, (short) 0);

        salon.setHotspot((short) 4, (short) 0, (short) 127, (short) 116, (short) 5,
                         (short) 1, true,
                         (short) -1, (short) 0, (short) 0x02, (short) 0);

        salon.setHotspotDefaults((short) 5, (short) 0x06, (short) 370, (short) 36, (short) 6,
                                 (short) 0, true);

        salon.setHotspotDefaults((short) 6, (short) 0x08, (short) 451, (short) 32, (short) 7,
                                 (short) 0, true);

        //Florero
        salon.setSpriteDefault((short) 0, (short) 143, (short) 108, true,
                               "/florero.png");
        // Mando tv.
        salon.setSpriteDefault((short) 1, (short) 131, (short) 109, false,
                               "/mando_01.png");

        // Chica revisando revistas.
        short startFrames = (short) TextUtil.randomRange(127, 141);
        // Animation rows are filled in the order 0, 2, 1, which does not matter because each call
        // writes only its own index. Row 0 uses one random startFrames value for both cursor ends.
        salon.setAnimation((short) 0, (short) 195, (short) 112, (short) 3,
                           (short) 2, (short) startFrames, (short) startFrames, 
                           (short) 115, (short) 43, (short) 1, (short) 0, (short) 0, 
                           (short) 0x00, (short) 0, (short) 0x03, 
                           "/chica_revistas_salon.png");


        // Chica con telefono
        salon.setAnimation((short) 2, (short) 215, (short) 117, (short) 3,
                           (short) 1, (short) 116, (short) 117, (short) 76, (short) 52,
                           (short) 1, (short) 0x01, (short) 0x01,
                           (short) 0x01, (short) 0x00, (short) 0x03,
                           "/chica_telefono_salon.png");

        // Pareja
        salon.setAnimation((short) 1, (short) 215,
                           (short) 114, (short) 0x03, (short) 2, (short) 83, (short) 85,
                           (short) 126, (short) 42, (short) 1, (short) 0, (short) 1, (short) 0,
                           (short) 1, (short) 0x03, "/pareja_salon.png");

        return salon;
    }

    /**
     * Room 1 has three hotspots and no sprites or animations. Slot 0 is type 2 and has position
     * -1, -1, so the focus methods and findFirstSelectable skip it.
     */
    public static Room createBathroom(RoomListener listener)
    {

        Room bathroom = new Room((short) 1, 0x03, 0, 0, (short) -1, (short) -1, (short) 0,
                (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, "/bano_03_fondo.png");
        bathroom.addListener(listener);

        bathroom.setHotspotDefaults((short) 0, (short) 0x00, (short) -1, (short) -1, (short) 8,
                                    (short) 0x02, true);

        bathroom.setHotspotDefaults((short) 1, (short) 0x09, (short) 88, (short) 45, (short) 13,
                                    (short) 0x00, true);

        bathroom.setHotspotDefaults((short) 2, (short) 0x02, (short) -1, (short) -1, (short) 28,
                                    (short) 0x04, true);

        return bathroom;
    }
    
    /**
     * Room 2 draws one random startFrames value and uses it both as the room cursor range and as
     * the single animation's cursor range, so the two always agree. The room deltas are desire 2,
     * energy 0 and affection -1, with the message at 110, 60 (0x6E, 0x3C).
     */
    public static Room createSmallBathroom(RoomListener listener)
    {
        short startFrames = (short) TextUtil.randomRange(110, 115);
        Room smallBathroom = new Room((short) 2, 0x01, 0, 0x01, startFrames, startFrames, (short) 2,
                                      (short) 0, (short) -1, (short) 0x6E, (short) 0x3C,
                                      (short) 0x01, "/bano_02_fondo.png");
        smallBathroom.addListener(listener);

        smallBathroom.setHotspotDefaults((short) 0, (short) 0x01, (short) -1, (short) -1, (short) 3,
                                         (short) 0x02, true);

        // Anim.
        smallBathroom.setAnimation((short) 0, (short) 44, (short) 142, (short) 2,
                                   (short) 2, 
                                   startFrames, 
                                   startFrames,
                                   (short) 110, (short) 60, (short) 1, (short) 3500,
                                   (short) 1, (short) 0, (short) 0x00, (short) 0x02, "/bano02_animacion.png");
        return smallBathroom;
    }
    
    /**
     * Room 3 has three hotspots. Slot 2 is written before slot 1, which is harmless because
     * setters address rows by index.
     */
    public static Room createKitchen(RoomListener listener)
    {
        Room kitchen = new Room((short) 3, 0x03, 0, 0, (short) -1, (short) -1, (short) 0,
                (short) 0, (short) 0, (short) 0, (short) 0x00, (short) 0x00, "/cocina_01_fondo.png");
        kitchen.addListener(listener);

        kitchen.setHotspotDefaults((short) 0, (short) 0x00, (short) -1, (short) -1, (short) 8,
                                   (short) 0x02, true);

        kitchen.setHotspotDefaults((short) 2, (short) 0x05, (short) 149, (short) 25, (short) 0x09,
                                   (short) 0x00, true);

        kitchen.setHotspotDefaults((short) 1, (short) 0x00, (short) 108, (short) 48, (short) 10,
                                   (short) 0x08, true);

        return kitchen;
    }

    /**
     * control1 picks a pair of frame bounds and three small deltas, which become the room's
     * desireChange, energyChange and affectionChange. For example, case 1 yields frames 96..97 and
     * deltas 2, 0, -1. A value outside 0 to 4 leaves every local at 0.
     */
    public static Room createKitchenVariant(RoomListener listener, short control1)
    {

        int tileId = 0;
        int tileOfsX = 0;
        int tileOfsY = 0;

        int tileAnim1 = 0;
        int tileAnim2 = 0;

        switch (control1)
        {
            case 0:
                tileAnim1 = 94;
                tileAnim2 = 95;
                tileOfsX = -1;
                tileOfsY = 3;
                tileId = 1;
                break;
            case 1:
                tileOfsX = 2;
                tileOfsY = 0;
                tileId = -1;
                tileAnim1 = 96;
                tileAnim2 = 97;
                break;
            case 2:
                tileOfsX = 1;
                tileOfsY = 0;
                tileId = 0;
                tileAnim1 = 98;
                tileAnim2 = 99;
                break;
            case 3:
                tileOfsX = 0;
                tileOfsY = 2;
                tileId = -1;
                tileAnim1 = 100;
                tileAnim2 = 102;
                break;
            case 4:
                tileOfsX = 0;
                tileOfsY = 1;
                tileId = 0;
                tileAnim1 = 103;
                tileAnim2 = 105;
                break;
        }

        // Both ends of the room cursor range and of the animation cursor range take this single
        // random value.
        short startFrames = (short) TextUtil.randomRange(tileAnim1, tileAnim2);
        Room kitchenVar = new Room((short) 4, 0x01, 13, 1, startFrames, startFrames, (short) tileOfsX,
                (short) tileOfsY, (short) tileId, (short) 119, (short) 0x3D,
                (short) 0x01, "/cocina_02_fondo.png");

        kitchenVar.addListener(listener);

        kitchenVar.setHotspotDefaults((short) 0, (short) 0x03, (short) -1, (short) -1, (short) 0x02,
                                      (short) 0x02, true);

        boolean plateOn = false;
        boolean teaOn = false;
        boolean ostrasOn = false;
        boolean chocoOn = false;
        boolean fresasOn = false;
        boolean datilesOn = false;

        // The tea cup sprite is shown only for case 0, and the plate and first glass for every
        // other value, so exactly one of the two sets is visible.
        if (control1 == 0)
        {
            teaOn = true;
        } else
        {
            plateOn = true;
        }

        // Case 0 has no fridge item here. Cases 1 to 4 each turn on one of the four fridge-item
        // sprites in slots 0 to 3.
        switch (control1)
        {
            case 1:
                ostrasOn = true;
                break;
            case 2:
                chocoOn = true;
                break;
            case 3:
                fresasOn = true;
                break;
            case 4:
                datilesOn = true;
                break;
        }

        // All 13 sprite slots are filled so that none stays zeroed with a null file. The extra
        // cups and glasses in slots 6 to 8 and 10 to 12 start hidden, for later use with
        // setSpriteEnabled.
        kitchenVar.setSprite((short) 0x04, (short) 0x15, (short) 0x8A, false, plateOn,
                             "/plato.png");

        kitchenVar.setSprite((short) 0x00, (short) 1, (short) 113, false, ostrasOn, "/ostras_nevera.png");
        kitchenVar.setSprite((short) 0x01, (short) 9, (short) 105, false, chocoOn, "/choco_nevera.png");
        kitchenVar.setSprite((short) 0x02, (short) -11, (short) 114, false, fresasOn, "/fresas_nevera.png");
        kitchenVar.setSprite((short) 0x03, (short) -5, (short) 110, false, datilesOn, "/datiles_nevera.png");

        kitchenVar.setSprite((short) 0x05, (short) 0x28, (short) 0xA4, false, teaOn,
                             "/cocina_taza01.png");
        kitchenVar.setSprite((short) 0x06, (short) 0x25, (short) 0x91, false, false,
                             "/cocina_taza01.png");
        kitchenVar.setSprite((short) 0x07, (short) 0x35, (short) 0x79, false, false,
                             "/cocina_taza01.png");
        kitchenVar.setSprite((short) 0x08, (short) 0x45, (short) 0x78, false, false,
                             "/cocina_taza04.png");

        kitchenVar.setSprite((short) 0x09, (short) 0x33, (short) 148, false, plateOn,
                             "/cocina_copa01.png");
        kitchenVar.setSprite((short) 0x0A, (short) 0x2F, (short) 141, false, false,
                             "/cocina_copa01.png");
        kitchenVar.setSprite((short) 0x0B, (short) 0x38, (short) 121, false, false,
                             "/cocina_copa01.png");
        kitchenVar.setSprite((short) 0x0C, (short) 0x43, (short) 121, false, false,
                             "/cocina_copa04.png");

        // Anim.
        kitchenVar.setAnimation((short) 0, (short) 0x48, (short) 0x94, (short) 4, (short) 4, startFrames, startFrames,
                                (short) 119, (short) 61, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 4, "/cocina_animacion.png");

        return kitchenVar;
    }
    
    /**
     * Room 5 ties each food flag to both a type 8 hotspot's enabled column and the matching
     * sprite's visibility. An absent item is therefore neither drawn nor reachable by
     * moveFocusForward or moveFocusBackward. Slot 4 is the type 2 exit with target 3.
     */
    public static Room createFridge(RoomListener listener, boolean ostras, boolean choco, boolean fresas, boolean datiles)
    {

        Room fridge = new Room((short) 5, 0x05, 4, 0x00, (short) -1, (short) -1, (short) 0,
                (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, "/nevera_fondo.png");
        fridge.addListener(listener);

        fridge.setHotspotDefaults((short) 0, (short) 1, (short) 51, (short) 65, (short) 0x17,
                                  (short) 8, ostras);
        fridge.setHotspotDefaults((short) 1, (short) 2, (short) 91, (short) 56, (short) 0x18,
                                  (short) 8, choco);
        fridge.setHotspotDefaults((short) 2, (short) 3, (short) 67, (short) 100, (short) 0x19,
                                  (short) 8, fresas);
        fridge.setHotspotDefaults((short) 3, (short) 4, (short) 67, (short) 129, (short) 0x1A,
                                  (short) 8, datiles);
        fridge.setHotspotDefaults((short) 4, (short) 0x03, (short) -1, (short) -1, (short) 0x02,
                                  (short) 0x02, true);
        
        //Ostras nevera
        fridge.setSprite((short) 0, (short) 0x1A, (short) 0x40, false, ostras, "/ostras_nevera.png");
        fridge.setSprite((short) 0x01, (short) 0x4B, (short) 0x39, false, choco, "/choco_nevera.png");
        fridge.setSprite((short) 0x02, (short) 0x21, (short) 0x63, false, fresas, "/fresas_nevera.png");
        fridge.setSprite((short) 0x03, (short) 0x26, (short) 0x80, false, datiles, "/datiles_nevera.png");

        return fridge;
    }

    /**
     * Room 6 has hotspots of types 2, 3 and 6 and two animations. Both animations pass -1 as their
     * cursor range and 0 as messageSide.
     */
    public static Room createBedroom(RoomListener listener)
    {

        Room bedroom = new Room((short) 6, 3, 0, 2, (short) -1, (short) -1, (short) 0,
                (short) 0, (short) 0, (short) 115, (short) 150, (short) 0, "/habitacion_fondo.png");
        bedroom.addListener(listener);

        bedroom.setHotspotDefaults((short) 0, (short) 0, (short) -1, (short) -1, (short) -1,
                                   (short) 2, true);
        bedroom.setHotspotDefaults((short) 1, (short) 7, (short) -1, (short) -1, (short) 11,
                                   (short) 3, true);
        bedroom.setHotspotDefaults((short) 2, (short) 1, (short) 115, (short) 132, (short) 12,
                                   (short) 6, true);

        bedroom.setAnimation((short) 0, (short) 94, (short) 130, (short) 3, (short) 8, (short) -1, (short) -1,
                (short) 50, (short) 64, (short) 0, (short) 0, (short) 1, (short) 0, (short) 1, (short) 3,
                "/pareja_habitacion.png");
        bedroom.setAnimation((short) 1, (short) 104, (short) 125, (short) 3, (short) 2, (short) -1, (short) -1,
                (short) 119, (short) 60, (short) 0, (short) 0, (short) 1, (short) 0, (short) 1, (short) 3,
                "/animacion_habitacion.png");

        return bedroom;
    }

    /**
     * The random cursor value is drawn from 142..143 when none of the six flags is set and from
     * 144..145 otherwise. It is stored as the room cursor range and as column 3 of each clothing
     * hotspot.
     */
    public static Room createWardrobe(RoomListener listener, boolean ropa1Active,
            boolean ropa2Active, boolean ropa3Active, boolean ropa4Active,
            boolean ropa5Active, boolean ropa6Active)
    {

        // A different frame range is used when no clothes are available
        boolean noneActive = !ropa1Active && !ropa2Active && !ropa3Active && !ropa4Active
                && !ropa5Active && !ropa6Active;
        short startFrames;
        if (noneActive)
        {
            startFrames = (short) TextUtil.randomRange(142, 143);
        } else
        {
            startFrames = (short) TextUtil.randomRange(144, 145);
        }

        Room wardrobe = new Room((short) 7, 7, 6, 6, startFrames, startFrames, (short) 0, (short) 0,
                (short) 0, (short) 0, (short) 0, (short) 0, "/habitacion_02_fondo.png");
        wardrobe.addListener(listener);

        // Slot 6 is the type 2 exit, and slots 0 to 5 are type 7 clothing hotspots. Flag 3 is
        // written to slot 3 and flag 4 to slot 2 in both the hotspot and sprite tables, so each
        // hotspot still pairs with the sprite at its own index.
        wardrobe.setHotspotDefaults((short) 6, (short) 6, (short) -1, (short) -1, (short) 6,
                (short) 2, true);
        wardrobe.setHotspotDefaults((short) 0, (short) 0, (short) 67, (short) 52, startFrames,
                (short) 7, ropa1Active);
        wardrobe.setHotspotDefaults((short) 1, (short) 1, (short) 80, (short) 53, startFrames,
                (short) 7, ropa2Active);
        wardrobe.setHotspotDefaults((short) 3, (short) 2, (short) 105, (short) 120, startFrames,
                (short) 7, ropa3Active);
        wardrobe.setHotspotDefaults((short) 2, (short) 3, (short) 93, (short) 52, startFrames,
                (short) 7, ropa4Active);
        wardrobe.setHotspotDefaults((short) 4, (short) 4, (short) 106, (short) 51, startFrames,
                (short) 7, ropa5Active);
        wardrobe.setHotspotDefaults((short) 5, (short) 5, (short) 120, (short) 49, startFrames,
                (short) 7, ropa6Active);

        wardrobe.setSprite((short) 0, (short) 60, (short) 55, false, ropa1Active,
                           "/ropa_01_tienda.png");
        wardrobe.setSprite((short) 1, (short) 73, (short) 55, false, ropa2Active,
                           "/ropa_02_tienda.png");
        wardrobe.setSprite((short) 3, (short) 90, (short) 120, false, ropa3Active,
                           "/lenceria_armario.png");
        wardrobe.setSprite((short) 2, (short) 86, (short) 53, false, ropa4Active,
                           "/ropa_04_tienda.png");
        wardrobe.setSprite((short) 4, (short) 98, (short) 52, false, ropa5Active,
                           "/ropa_05_tienda.png");
        wardrobe.setSprite((short) 5, (short) 111, (short) 51, false, ropa6Active,
                           "/ropa_06_tienda.png");

        // The six animation rows differ only by file name. Each sets cursor 175 to 175, column 9
        // to 1 and column 12 to 2500.
        wardrobe.setAnimation((short) 0, (short) 71, (short) 109, (short) 3, (short) 3, (short) 175, (short) 175,
                (short) 0, (short) 0, (short) 0, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 3,
                "/animacion_ropa_01.png");
        wardrobe.setAnimation((short) 1, (short) 71, (short) 109, (short) 3, (short) 3, (short) 175, (short) 175,
                (short) 0, (short) 0, (short) 0, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 3,
                "/animacion_ropa_02.png");
        wardrobe.setAnimation((short) 2, (short) 71, (short) 109, (short) 3, (short) 3, (short) 175, (short) 175,
                (short) 0, (short) 0, (short) 0, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 3,
                "/animacion_ropa_03.png");
        wardrobe.setAnimation((short) 3, (short) 71, (short) 109, (short) 3, (short) 3, (short) 175, (short) 175,
                (short) 0, (short) 0, (short) 0, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 3,
                "/animacion_ropa_04.png");
        wardrobe.setAnimation((short) 4, (short) 71, (short) 109, (short) 3, (short) 3, (short) 175, (short) 175,
                (short) 0, (short) 0, (short) 0, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 3,
                "/animacion_ropa_05.png");
        wardrobe.setAnimation((short) 5, (short) 71, (short) 109, (short) 3, (short) 3, (short) 175, (short) 175,
                (short) 0, (short) 0, (short) 0, (short) 1, (short) 1, (short) 1, (short) 2500, (short) 3,
                "/animacion_ropa_06.png");

        return wardrobe;
    }

    /**
     * Room 8 has four hotspots with types 2, 3, 5 and 4, all at position -1, -1, and no sprites or
     * animations.
     */
    public static Room createStreet(RoomListener listener)
    {

        Room streets = new Room((short) 8, 4, 0, 0, (short) -1, (short) -1, (short) 0x00,
                (short) 0x00, (short) 0x00, (short) 0x00, (short) 0x00, (short) 0x00, "/calle_fondo.png");
        streets.addListener(listener);
        
        streets.setHotspotDefaults((short) 0, (short) 0x00, (short) -1, (short) -1, (short) 0x08,
        (short) 0x02, true);
        streets.setHotspotDefaults((short) 1, (short) 0x0A, (short) -1, (short) -1, (short) 0x0E,
        (short) 0x03, true);
        streets.setHotspotDefaults((short) 2, (short) 0x0C, (short) -1, (short) -1, (short) 0x0F,
        (short) 0x05, true);
        streets.setHotspotDefaults((short) 3, (short) 0x0B, (short) -1, (short) -1, (short) 0x10,
        (short) 0x04, true);
        
        return streets;
    }

    /**
     * Room 9 stores the same message position, 0x89 and 0x34 (137, 52), on the room and on its one
     * animation. The animation's cursor range is a random value from 106..109 used for both ends,
     * and its column 9 is set to 2500.
     */
    public static Room createAnimatedBathroom(RoomListener listener)
    {

        Room bathan = new Room((short) 9, 1, 0, 0x01, (short) -1, (short) -1, (short) 0x01,
                (short) 0, (short) 0, (short) 0x89, (short) 0x34, (short) 0x00, "/bano_01_fondo.png");
        bathan.addListener(listener);
        bathan.setHotspotDefaults((short) 0, (short) 0x01, (short) -1, (short) -1, (short) 0x03,
                (short) 0x02, true);

        short startFrames = (short) TextUtil.randomRange(106, 109);
        bathan.setAnimation((short) 0x00, (short) 0x4B, (short) 0x66, (short) 0x02, (short) 0x02, startFrames, startFrames,
                (short) 0x89, (short) 0x34, (short) 0x00, (short) 2500, (short) 0x01, (short) 0x00, (short) 0x00, (short) 0x02,
                "/bano01_animacion.png");

        return bathan;
    }

    ///////////////////////////////
    // Beso / piropos
    ///////////////////////////////

    public static Room createKissScene(RoomListener listener, short scene)
    {

        // Scene 1 picks the kiss animation with column 9 = -1, and scene 2 the compliment
        // animation with 2500. Any other scene leaves anim null and both frame bounds at 0, which
        // still builds a room with a null animation file.
        String anim = null;
        String fondo = "/beso_piropos_fondo.png";

        int control1 = 0;
        int control2 = 0;
        int beso = 0;
        int flag2 = 0;

        switch (scene)
        {
            case 1:
                control1 = 151;
                control2 = 154;
                anim = "/animacion_beso.png";
                fondo = "/beso_piropos_fondo.png";
                beso = -1;
                flag2 = 1;
                break;
            case 2:
                control1 = 155;
                control2 = 167;
                anim = "/animacion_piropos.png";
                fondo = "/beso_piropos_fondo.png";
                beso = 2500;
                flag2 = 1;

                break;

        }

        // Room 0x0D (13) always uses the same background. Only the animation file, frame bounds
        // and column 9 change with the scene.
        short startFrames = (short) TextUtil.randomRange(control1, control2);
        Room pirobeso = new Room((short) 0x0D, 1, 0, 0x01, (short) startFrames, (short) startFrames, (short) 0x01,
                (short) 0x00, (short) 0x00, (short) 0x61, (short) 0x70, (short) 0x01, fondo);

        pirobeso.addListener(listener);
        pirobeso.setHotspotDefaults((short) 0, (short) 0x06, (short) -1, (short) -1, (short) 0x06,
                (short) 0x02, true);

        pirobeso.setAnimation((short) 0x00, (short) 0x59, (short) 0x40, (short) 0x02, (short) 0x04, startFrames, startFrames,
                (short) 0x61, (short) 0x70, (short) 0x01, (short) beso, (short) flag2, (short) 0x00, (short) 0x00,
                (short) 0x02, anim);

        return pirobeso;
    }

    ///////////////////////////////
    // Disco
    ///////////////////////////////
    public static Room createDisco(RoomListener listener)
    {

        // Room 10's deltas are desire 2, energy -2 ((short) 0xFFFE) and affection 1. The one
        // animation shares the room's message position, 100 and 0x53.
        Room disco = new Room((short) 10, 1, 0, 1, (short) -1, (short) -1, (short) 0x02,
                (short) 0xFFFE, (short) 1, (short) 100, (short) 0x53,
                (short) 0x01, "/discoteca.png");
        disco.addListener(listener);
        disco.setHotspotDefaults((short) 0, (short) 0x08, (short) -1, (short) -1, (short) 0x07,
                (short) 0x02, true);

        int control1 = 172;
        int control2 = 174;

        short startFrames = (short) TextUtil.randomRange(control1, control2);

        disco.setAnimation((short) 0x00, (short) 0x38, (short) 0x8C, (short) 0x04, (short) 0x02, startFrames, startFrames,
                (short) 100, (short) 0x53, (short) 0x01, (short) 0x00, (short) 0x00, (short) 0x00, (short) 0x00, (short) 1,
                "/disco_animacion.png");

        return disco;
    }

    ///////////////////////////////
    // Tienda
    ///////////////////////////////
    public static Room createStore(RoomListener listener, boolean ropa1Active,
            boolean ropa2Active, boolean ropa3Active, boolean ropa4Active,
            boolean ropa5Active, boolean ropa6Active)
    {

        // Room 11 has one visible type 2 exit in slot 6 and six type 6 clothing hotspots, each
        // gated by its flag. Each clothing item adds 1 to affection and carries a negative money
        // delta in column 9, for example -2500 for item 1. Sprite i shares visibility with hotspot
        // i.
        Room store = new Room((short) 11, 0x07, 6, 0, (short) -1, (short) -1, (short) 0, (short) 0,
                (short) 0, (short) 0x3C, (short) 0x3C, (short) 0x00, "/tienda_fondo.png");
        store.addListener(listener);

        store.setHotspotDefaults((short) 6, (short) 0x08, (short) -1, (short) -1, (short) 0x07,
                (short) 0x02, true);

        // Ropa 1
        store.setHotspot((short) 0, (short) 0x00, (short) 78, (short) 81, (short) 0x11,
                (short) 0x06, ropa1Active, (short) 0x00, (short) 0x00, (short) 0x01, (short) -2500);
        // Ropa 2
        store.setHotspot((short) 1, (short) 0x00, (short) 91, (short) 81, (short) 0x12,
                (short) 0x06, ropa2Active, (short) 0x00, (short) 0x00, (short) 0x01, (short) -1000);
        // Ropa 3
        store.setHotspot((short) 2, (short) 0x00, (short) 105, (short) 90, (short) 0x13,
                (short) 0x06, ropa3Active, (short) 0x00, (short) 0x00, (short) 0x01, (short) -1250);
        // Ropa 4
        store.setHotspot((short) 3, (short) 0x00, (short) 119, (short) 78, (short) 0x14,
                (short) 0x06, ropa4Active, (short) 0x00, (short) 0x00, (short) 0x01, (short) -1500);
        // Ropa 5
        store.setHotspot((short) 4, (short) 0x00, (short) 133, (short) 76, (short) 0x15,
                (short) 0x06, ropa5Active, (short) 0x00, (short) 0x00, (short) 0x01, (short) -750);
        // Ropa 6
        store.setHotspot((short) 5, (short) 0x00, (short) 147, (short) 75, (short) 0x16,
                (short) 0x06, ropa6Active, (short) 0x00, (short) 0x00, (short) 0x01, (short) -1000);

        store.setSprite((short) 0x00, (short) 71, (short) 84, false, ropa1Active,
                        "/ropa_01_tienda.png");
        store.setSprite((short) 0x01, (short) 84, (short) 82, false, ropa2Active,
                        "/ropa_02_tienda.png");
        store.setSprite((short) 0x02, (short) 98, (short) 92, false, ropa3Active,
                        "/ropa_03_tienda.png");
        store.setSprite((short) 0x03, (short) 112, (short) 78, false, ropa4Active,
                        "/ropa_04_tienda.png");
        store.setSprite((short) 0x04, (short) 124, (short) 77, false, ropa5Active,
                        "/ropa_05_tienda.png");
        store.setSprite((short) 0x05, (short) 138, (short) 77, false, ropa6Active,
                        "/ropa_06_tienda.png");

        return store;
    }

    ///////////////////////////////
    // Trabajar
    ///////////////////////////////

    public static Room createWorkRoom(RoomListener listener)
    {

        // Room 12 has no sprites or animations. Its cursor range is 0x4E..0x4F (78..79), and each
        // of its three deltas is -2 after the 0xFFFE cast.
        Room trabajo = new Room((short) 12, 1, 0, 0, (short) 0x4E, (short) 0x4F, (short) 0xFFFE,
                (short) 0xFFFE, (short) 0xFFFE, (short) 0x6F, (short) 0x27, (short) 0x01, "/trabajar_fondo.png");
        trabajo.addListener(listener);
        trabajo.setHotspotDefaults((short) 0, (short) 0x08, (short) -1, (short) -1, (short) 0x07,
                (short) 0x02, true);
        return trabajo;
    }

    /**
     * Vector does not reject duplicates, so a listener added twice is notified twice for each
     * event.
     */
    public final void addListener(RoomListener listener)
    {
        this.listeners.addElement (listener);
    }

    /**
     * Calls onSpriteVisibilityChanged on each listener in registration order, passing the same
     * index and flag that setSpriteEnabled received.
     */
    private void notifySpriteVisibilityChanged(short spriteIdx, boolean enabled)
    {
        Enumeration e = this.listeners.elements();
        RoomListener listener;
        while (e.hasMoreElements())
        {
            listener = (RoomListener) e.nextElement();
            listener.onSpriteVisibilityChanged(spriteIdx, enabled);
        }
    }

    private void notifyHotspotEnabled(short tileIdx, boolean state)
    {
        Enumeration e = this.listeners.elements();
        while (e.hasMoreElements())
        {
            e.nextElement();
        }
    }

    /**
     * Passes both the previous and the new focus index, so a listener can redraw both slots.
     */
    private void notifyFocusChanged(short oldFocus, short focus)
    {
        Enumeration e = this.listeners.elements();
        RoomListener listener;
        while (e.hasMoreElements())
        {
            listener = (RoomListener) e.nextElement();
            listener.onFocusChanged(oldFocus, focus);
        }
    }

    /**
     * Listeners receive only newSelection through onSelectionChanged.
     */
    private void notifySelectionChanged(short oldSelection, short newSelection)
    {
        Enumeration e = this.listeners.elements();
        RoomListener listener;
        while (e.hasMoreElements())
        {
            listener = (RoomListener) e.nextElement();
            listener.onSelectionChanged(newSelection);
        }
    }

}
