// Stand-in for the Nokia UI API's DirectUtils (not served by any registry), doing the work through MIDP.
package com.nokia.mid.ui;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    // The emulator's mutable images are opaque: the decoded ARGB pixels are kept here for getPixels.
    static Hashtable argbOf = new Hashtable();

    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        int[] argb = new int[w * h];
        decoded.getRGB(argb, 0, w, 0, 0, w, h);
        Image image = Image.createImage(w, h);
        image.getGraphics().drawRGB(argb, 0, w, 0, 0, w, h, true);
        argbOf.put(image, argb);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
