/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves; written from the
 * game's calls. Hands out a DirectGraphics that draws on a MIDP Graphics through drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's DirectUtils also creates images; this stub only hands out graphics.
 */
public class DirectUtils {

    /**
     * Sprite transforms by mirror (0 or 4) plus clockwise quarter turns after the mirror.
     */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean mirror = (manipulation & 0x2000) != 0;
                // Flips come first: a vertical flip is a horizontal one turned half round.
                int clockwise = 0;
                if ((manipulation & 0x4000) != 0) {
                    mirror = !mirror;
                    clockwise = 180;
                }
                // The counter-clockwise rotation is the rest of the full turn clockwise.
                clockwise += 360 - (manipulation & 0x1ff) % 360;
                int transform = TRANSFORMS[(mirror ? 4 : 0) + clockwise % 360 / 90];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
