/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. It holds
 * only the members this game calls; DirectUtils.getDirectGraphics returns a working
 * implementation that draws through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image with the manipulation applied: the low bits rotate it counter-clockwise
     * by 90, 180 or 270 degrees, then FLIP_HORIZONTAL and FLIP_VERTICAL mirror the result.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Fills the polygon of nPoints vertices, read from the two arrays at the given offsets, with
     * an ARGB colour whose alpha byte blends it over what is already drawn.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
