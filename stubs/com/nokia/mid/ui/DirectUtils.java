/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Only the
 * member this game calls; the DirectGraphics it returns does the drawing with MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /** MIDP transform for a counter-clockwise turn of 0, 90, 180, 270 degrees, then a mirror. */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Here an angle that is not a multiple of 90 is cut down to the quarter below (45
                // draws unturned), whereas the Nokia API refuses an invalid manipulation with an
                // IllegalArgumentException.
                int quarter = (manipulation & 0xfff) / 90 % 4;
                int mirror = 0;
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    mirror = 1;
                }
                // A vertical flip is a horizontal one after half a turn.
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror ^= 1;
                    quarter = (quarter + 2) % 4;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror][quarter],
                        x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int width = maxX - minX;
                int height = maxY - minY;
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Even-odd rule, sampled at pixel centres.
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        double px = minX + col + 0.5, py = minY + row + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[row * width + col] = argbColor;
                        }
                    }
                }
                g.drawRGB(rgb, 0, width, minX, minY, width, height, true);
            }
        };
    }
}
