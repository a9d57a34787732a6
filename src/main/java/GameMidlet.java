/*
 * MIDlet entry point. The first startApp loads the string table from /lang.dat, shows MainCanvas
 * with its loading message, and starts a thread that paints it and then constructs GameUtils.
 * Later startApp and pauseApp calls are forwarded to GameUtils.displayable. The static text
 * helpers look strings up by id and fill %U placeholders.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

    public static MIDlet midlet = null;
    public static String[] texts = null;
    public static MainCanvas canvas;

    /**
     * Forces the loading message onto the screen before GameUtils is constructed on this thread.
     */
    public void run() {
        canvas.repaint();
        canvas.serviceRepaints();
        new GameUtils(this);
    }

    public void startApp() {
        // midlet is null only before the first start or after exitApp, which tells a fresh start
        // from a resume.
        if (midlet == null) {
            try {
                midlet = this;
                loadTexts("/lang.dat");
                canvas = new MainCanvas();
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(this).start();
            } catch (Exception e) {
            }
        } else {
            GameUtils.displayable.showNotify();
        }
    }

    public void pauseApp() {
        GameUtils.displayable.hideNotify();
    }

    public static void exitApp() {
        midlet.notifyDestroyed();
        midlet = null;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * The file holds an int count followed by that many writeUTF strings, read in order, so a text
     * id is its array position.
     */
    public static int loadTexts(String fileName) throws Exception {
        InputStream is = null;
        DataInputStream dis = null;
        texts = null;
        is = midlet.getClass().getResourceAsStream(fileName);
        dis = new DataInputStream(is);
        texts = new String[dis.readInt()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = dis.readUTF();
        }
        is.close();
        return texts.length;
    }

    public static String getText(int id) {
        String s;
        // Out-of-range ids yield a visible placeholder string instead of throwing.
        if (id < texts.length) {
            s = texts[id];
        } else {
            s = "No text: " + id;
        }
        return s;
    }

    /**
     * Each argument fills the next %U in order, e.g. "Frame %U of %U" with {"3","10"} gives "Frame
     * 3 of 10"; arguments left without a %U change nothing.
     */
    public static String getFormattedText(int id, String[] args) {
        String text = getText(id);
        if (args.length == 1) {
            text = replaceFirst(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; i++) {
                text = replaceFirst(text, "%U", args[i]);
            }
        }

        return text;
    }

    /**
     * Only the first occurrence is replaced; without a match, base comes back unchanged.
     */
    public static String replaceFirst(String base, String pat, String replace) {
        String res = "";
        int n = base.indexOf(pat);
        if (n != -1) {
            res = base.substring(0, n) + replace
                    + base.substring(n + pat.length());
        } else {
            res = base;
        }
        return res;
    }
}
