/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves. getDirectGraphics wraps a MIDP 2 Graphics; FLIP_HORIZONTAL draws the image mirrored
 * through drawRegion with Sprite.TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
