// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): reads and draws
// 4444 ARGB pixels through MIDP's Image.getRGB, Image.createRGBImage and Graphics.drawImage.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * The format argument is ignored and 4444 ARGB is always written, whereas Nokia's
     * DirectGraphics converts to the format asked for.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        Image image;
        try { // the emulator's Graphics of a mutable image tells its image; the MIDlet may not link the emulator's classes
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        int w = image.getWidth();
        int[] argb = (int[]) DirectUtils.argbOf.get(image);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[(y + j) * w + x + i];
                pixels[offset + j * scanlength + i] = (short) ((c >>> 16 & 0xf000) | (c >>> 12 & 0xf00) | (c >>> 8 & 0xf0) | (c >>> 4 & 0xf));
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // Only the two flips are applied and any rotation in manipulation is ignored, unlike
            // Nokia's DirectGraphics.
            int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - j : j;
            for (int i = 0; i < width; i++) {
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - i : i;
                int p = pixels[offset + sy * scanlength + sx];
                int c = (p & 0xf000) << 12 | (p & 0xf00) << 8 | (p & 0xf0) << 4 | (p & 0xf);
                argb[j * width + i] = c | c << 4;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
