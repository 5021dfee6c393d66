// Stand-in for the handset's Nokia UI class com.nokia.mid.ui.DirectUtils, which no registry
// serves. Its DirectGraphics draws through the MIDP 2.0 Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new Wrapper(g);
    }

    private static class Wrapper implements DirectGraphics
    {
        private final Graphics g;

        Wrapper(Graphics g)
        {
            this.g = g;
        }

        /**
         * Mirrors the whole image: both flips together turn it by 180 degrees.
         */
        public void drawImage(Image img, int x, int y, int anchor, int manipulation)
        {
            int transform = Sprite.TRANS_NONE;
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            if (flipH && flipV)
                transform = Sprite.TRANS_ROT180;
            else if (flipH)
                transform = Sprite.TRANS_MIRROR;
            else if (flipV)
                transform = Sprite.TRANS_MIRROR_ROT180;
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        /**
         * ARGB pixels, blended over the screen when transparency is set.
         */
        public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
        {
            g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
        }
    }
}
