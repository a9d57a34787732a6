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
    public int transparentColor = 4444;
    public int transform = 0;
    public int scaledWidth;
    public int scaledHeight;
    public short[] scaledPixels;

    public Sprite(Sprite parent, int startX, int startY, int width, int height) {
        this.width = width;
        this.height = height;
        int x = startX;
        int y = startY;
        pixels = new short[this.width * this.height];
        for (int i = 0; i < height; i++) {
            System.arraycopy(parent.pixels, parent.width * (i + y) + x, this.pixels, i * width, width);
        }
    }

    public Sprite(Sprite base, int transform) {
        this.pixels = base.pixels;
        this.width = base.width;
        this.height = base.height;
        this.transform = transform;
    }

    public Sprite(String fileName) throws Exception {
        byte[] data = null;
        Image src = null;
        int xx = 0;
        int yy = 0;
        data = GameUtils.readResource(fileName);
        src = DirectUtils.createImage(data, 0, data.length);
        data = null;
        width = (short) src.getWidth();
        height = (short) src.getHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(src.getGraphics());
        pixels = new short[width * height];
        dg.getPixels(pixels, 0, width, xx, yy, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        src = null;
    }

    public void draw(Graphics g, int x, int y) {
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
                transparentColor);
    }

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

    private void resampleInto(short[] src, int swd, int sht, short[] dest, int dwd, int dht, int stride, int dhj, int dwj, int dwa) {
        int offs = 0;
        int x = 0;
        int d;
        // fractional part of the source row position (16.16 fixed point)
        int yFrac = 0;
        if (scaledPixels == null) {
            scaledPixels = new short[scaledWidth * scaledHeight];
            dest = scaledPixels;
        }
        d = 1;
        int idx = 0;
        if (dwd != 0 && dht != 0) {
            int ii = 0;
            int xr = 0;
            int absW = Math.abs(dwd);
            int absH = Math.abs(dht);
            xr = (swd << 16) / absW;
            x = (sht << 16) / absH;
            if (dwd > 0 && dht > 0) {
                offs = stride - absW;
            } else if (dwd > 0 && dht < 0) {
                offs = -stride - absW;
            } else if (dwd < 0 && dht > 0) {
                offs = stride + absW;
            } else if ((dwd < 0) && (dht < 0)) {
                offs = -stride + absW;
            }
            idx = dwj + dwa * stride;
            for (int yi = 0; yi < absH; yi++) {
                int xi = 0;
                for (int xrr = 0; xrr < absW; xrr++) {
                    dest[idx] = src[ii + ((xi) >> 16)];
                    idx += d;
                    xi += xr;
                }
                idx += offs;
                int yAcc = yFrac + x;
                ii += (swd * (yAcc >> 16));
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
        scaledWidth = width * pc / 100;
        scaledHeight = height * pc / 100;
        setScaledSize(scaledWidth, scaledHeight);
    }

    public Sprite(String fileName, boolean scaled) {
        byte[] data = null;
        Image src = null;
        try {
            data = GameUtils.readResource(fileName);
            src = DirectUtils.createImage(data, 0, data.length);
            data = null;
            width = (short) src.getWidth();
            scaledWidth = width;
            height = (short) src.getHeight();
            scaledHeight = height;
            DirectGraphics dg = DirectUtils.getDirectGraphics(src.getGraphics());
            pixels = new short[width * height];
            dg.getPixels(pixels, 0, width, 0, 0, width, height, transparentColor);
        } catch (Exception e) {
        }
    }

    public void drawScaled(Graphics g, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawPixels(scaledPixels, true,
                0, scaledWidth,
                x, y, //x,y
                scaledWidth,
                scaledHeight,
                0,
                transparentColor);
    }
}
