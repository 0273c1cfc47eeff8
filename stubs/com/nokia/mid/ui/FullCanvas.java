/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. Written from this
 * project's callers: a canvas that always covers the whole screen, so that the soft keys reach
 * keyPressed as -6 and -7. It hands on to MIDP 2.0's full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, addCommand here doesn't throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
