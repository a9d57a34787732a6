/*
 * Starts the game loop and supplies shared fixed-point math. The constructor loads the sounds and
 * makes a new BowlingScreen current. Then, in the calling thread, it ticks and repaints the screen
 * every 50 ms unless the screen is paused, until GameMidlet.midlet becomes null. Angles are whole
 * degrees, and trigonometric values are scaled so that 1024 means 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameUtils {

    public static BowlingScreen displayable;
    public static boolean[] soundSettings = {true};
    public static final Random random = new Random();
    public static final int[] cosTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Example: cos 60° is 0.5, stored as 512.
            cosTable[i] = (int) (Math.cos(Math.toRadians(i)) * 1024);
        }
    }

    public GameUtils(MIDlet midlet) {
        Sprite.loadSounds();
        displayable = new BowlingScreen();
        Display.getDisplay(midlet).setCurrent(displayable);
        while (GameMidlet.midlet != null) {
            if (!BowlingScreen.paused) {
                displayable.tick();
                displayable.repaint();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public static int randomInt(int n) {
        // nextInt may be negative, so the result lies between -(n - 1) and n - 1.
        return random.nextInt() % n;
    }

    public static int scaleBy(int a, int b) {
        return a * b >> 10;
    }

    public static int cosOf(int degrees) {
        return cosTable[normalizeAngle(degrees)];
    }

    public static int sinOf(int degrees) {
        return cosTable[normalizeAngle(degrees - 90)];
    }

    /**
     * Tries all 360 degrees and keeps the first with the largest dot product with (dx, dy), with
     * the products held in longs. Example: dx 0 and dy 1024 give 90, and equal points give 0.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = dx * cosTable[a] + dy * sinOf(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int limitTo(int n, int max) {
        return Math.max(-max, Math.min(n, max));
    }

    public static int normalizeAngle(int d) {
        d %= 360;
        // Example: -90 gives 270, and 450 gives 90.
        return d < 0 ? d + 360 : d;
    }

    public static byte[] readResource(String name) throws Exception {
        InputStream is = GameUtils.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i;
        while ((i = is.read()) != -1) {
            baos.write(i);
        }
        is.close();
        return baos.toByteArray();
    }

    public static boolean isSoundOn(int id) {
        return soundSettings[id];
    }
}
