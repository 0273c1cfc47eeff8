/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Written from this
 * project's callers, with only the members they use; the drawing is handed on to MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws img, mirrored left to right when manipulation holds FLIP_HORIZONTAL; anchor applies to the result. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            graphics.drawImage(img, x, y, anchor);
        }
    }

    /** Draws ARGB pixels (format 8888); alpha is kept only when transparency is true. */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // Here manipulation and format are ignored, whereas Nokia's DirectGraphics applies the
        // flips and rotations in manipulation and reads pixels by format.
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
