/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. Only what the client calls: a MIDP 2 Canvas in full-screen mode, with the soft-key
 * codes that MicroEmulator's device sends for its left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
