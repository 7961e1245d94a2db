/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; written from the
 * game's calls. Draws images turned and mirrored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's DirectGraphics, this stub declares drawImage only.
 */
public interface DirectGraphics {

    /**
     * Draws img at (x, y) with the anchor; manipulation is a counter-clockwise rotation in
     * degrees (0, 90, 180 or 270) plus 0x2000 to flip horizontally and 0x4000 to flip vertically.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
