/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; written from the
 * game's calls. A canvas that takes the whole screen, through MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's key constants such as KEY_SOFTKEY1 are absent from this stub.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
