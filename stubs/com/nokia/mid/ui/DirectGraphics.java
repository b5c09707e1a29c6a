/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the member the
 * game calls, drawing through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    /**
     * Draws the whole image with its top-left at (x, y) after the given manipulation: 0 none,
     * FLIP_HORIZONTAL, FLIP_VERTICAL or ROTATE_180.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
