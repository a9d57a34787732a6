/*
 * Holds images as 4444 ARGB short arrays drawn through Nokia's DirectGraphics, and owns the game's
 * shared tone sounds. An image comes from a resource file, from a rectangle of another sprite, or
 * as a second view of one sprite's pixels with a different transform. A separate resampled copy in
 * scaledPixels, built by setScaledSize or setScalePercent, is what drawScaled draws. loadSounds
 * must run before playSound and stopSound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public short[] pixels;
    public int width;
    public int height;
    public static Sound[] sounds;
    /**
     * Format passed to drawPixels; both file constructors read the image in 4444 ARGB.
     */
    public int pixelFormat = DirectGraphics.TYPE_USHORT_4444_ARGB;
    /**
     * DirectGraphics flip/rotate flag applied when drawing; 0 draws the image as stored.
     */
    public int transform = 0;
    public int scaledWidth;
    public int scaledHeight;
    public short[] scaledPixels;

    /**
     * Copies the width x height rectangle at (startX, startY) row by row; the rectangle must lie
     * inside parent or arraycopy throws.
     */
    public Sprite(Sprite parent, int startX, int startY, int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new short[this.width * this.height];
        for (int i = 0; i < height; i++) {
            System.arraycopy(parent.pixels, parent.width * (i + startY) + startX, this.pixels, i * width, width);
        }
    }

    /**
     * Assigns base's pixel array instead of copying it, so a change to one's pixels shows in both;
     * only the transform differs.
     */
    public Sprite(Sprite base, int transform) {
        this.pixels = base.pixels;
        this.width = base.width;
        this.height = base.height;
        this.transform = transform;
    }

    public Sprite(String fileName) throws Exception {
        byte[] data = null;
        Image src = null;
        data = GameUtils.readResource(fileName);
        src = DirectUtils.createImage(data, 0, data.length);
        data = null;
        width = src.getWidth();
        height = src.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(src.getGraphics());
        pixels = new short[width * height];
        dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        src = null;
    }

    public void draw(Graphics g, int x, int y) {
        // Skips drawing when the sprite lies wholly off screen.
        if (x <= -width || x > MainCanvas.screenWidth || y <= -height || y > MainCanvas.screenHeight) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(pixels, true,
                0, width,
                x, y, //x,y
                width,
                height,
                transform,
                pixelFormat);
    }

    /**
     * Loads 0.ott to 8.ott once. If one fails, it and the later entries stay null, and playSound
     * and stopSound pass over them through their catch.
     */
    public static void loadSounds() {
        if (sounds != null) {
            return;
        }
        try {
            sounds = new Sound[9];
            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = new Sound(GameUtils.readResource(i + ".ott"), Sound.FORMAT_TONE);
            }
        } catch (Exception e) {
        }
    }

    public static void playSound(int soundId, boolean loop) {
        try {
            // Looping maps to a play count of 0 and a single play to 1; nothing plays while sound
            // is off.
            int numberOfPlays = loop ? 0 : 1;
            if (GameUtils.isSoundOn(0)) {
                if (soundId >= 0 && soundId < sounds.length) {
                    sounds[soundId].play(numberOfPlays);
                }
            }
        } catch (Throwable t) {
        }
    }

    public static void stopSound(int soundId) {
        try {
            if (soundId >= 0 && soundId < sounds.length) {
                sounds[soundId].stop();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Nearest-neighbour resample with 16.16 fixed-point steps: xStep is source pixels per
     * destination pixel, e.g. 40 columns into 20 gives 2 << 16, taking every second column. Rows
     * advance the same way, with yFrac carrying the fraction and srcRow jumping whole source rows.
     * offs moves idx from the end of one written row to the start of the next, and the signs of
     * destWidth and destHeight choose it. Nothing is written if either size is zero.
     */
    private void resampleInto(short[] src, int srcWidth, int srcHeight, short[] dest, int destWidth, int destHeight, int stride, int rows, int destX, int destY) {
        int offs = 0;
        int yStep = 0;
        // fractional part of the source row position (16.16 fixed point)
        int yFrac = 0;
        // The buffer is created on first use and filled in place afterwards.
        if (scaledPixels == null) {
            scaledPixels = new short[scaledWidth * scaledHeight];
            dest = scaledPixels;
        }
        int idx = 0;
        if (destWidth != 0 && destHeight != 0) {
            int srcRow = 0;
            int xStep = 0;
            int absW = Math.abs(destWidth);
            int absH = Math.abs(destHeight);
            xStep = (srcWidth << 16) / absW;
            yStep = (srcHeight << 16) / absH;
            if (destWidth > 0 && destHeight > 0) {
                offs = stride - absW;
            } else if (destWidth > 0 && destHeight < 0) {
                offs = -stride - absW;
            } else if (destWidth < 0 && destHeight > 0) {
                offs = stride + absW;
            } else if (destWidth < 0 && destHeight < 0) {
                offs = -stride + absW;
            }
            idx = destX + destY * stride;
            for (int row = 0; row < absH; row++) {
                int srcX = 0;
                for (int col = 0; col < absW; col++) {
                    dest[idx] = src[srcRow + (srcX >> 16)];
                    idx++;
                    srcX += xStep;
                }
                idx += offs;
                int yAcc = yFrac + yStep;
                // e.g. scaling 10 rows up to 20 gives yStep 0x8000, so the source row advances
                // every second destination row.
                srcRow += srcWidth * (yAcc >> 16);
                yFrac = yAcc & 0xffff;
            }
        }

    }

    public void setScaledSize(int w, int h) {
        scaledWidth = w;
        scaledHeight = h;
        resampleInto(pixels, width, height, scaledPixels, scaledWidth, scaledHeight, scaledWidth, scaledHeight, 0, 0);
    }

    public void setScalePercent(int pc) {
        // Integer division truncates: 50 percent of a 41 px width gives 20.
        scaledWidth = width * pc / 100;
        scaledHeight = height * pc / 100;
        setScaledSize(scaledWidth, scaledHeight);
    }

    /**
     * The scaled size starts equal to the full size; scaledPixels stays null until setScaledSize
     * or setScalePercent resamples.
     */
    public Sprite(String fileName, boolean scaled) {
        byte[] data = null;
        Image src = null;
        try {
            data = GameUtils.readResource(fileName);
            src = DirectUtils.createImage(data, 0, data.length);
            data = null;
            width = src.getWidth();
            scaledWidth = width;
            height = src.getHeight();
            scaledHeight = height;
            DirectGraphics dg = DirectUtils.getDirectGraphics(src.getGraphics());
            pixels = new short[width * height];
            dg.getPixels(pixels, 0, width, 0, 0, width, height, pixelFormat);
        } catch (Exception e) {
        }
    }

    /**
     * Draws scaledPixels with no transform and no off-screen check.
     */
    public void drawScaled(Graphics g, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(scaledPixels, true,
                0, scaledWidth,
                x, y, //x,y
                scaledWidth,
                scaledHeight,
                0,
                pixelFormat);
    }
}
