/*
 * Copies an untransformed rectangle of an image onto a graphics context, casting the plain object
 * arguments to the MIDP 2.0 types.
 */
package com.renrolia.games.common.midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter
{
    public final void drawImageRegion(Object g, Object img, int x_src, int y_src, int x_dest, int y_dest, int w, int h)
    {
        ((Graphics) g).drawRegion((Image) img, x_src, y_src, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x_dest, y_dest, 0);
    }
}
