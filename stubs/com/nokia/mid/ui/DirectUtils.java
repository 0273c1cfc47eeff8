/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Written from this
 * project's callers: it only wraps a MIDP Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Lacks the Nokia class's createImage methods.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
