/*
 * Full-screen Nokia canvas that records the display size into static fields read by the rest of
 * the game. It paints the loading message and holds the one-time setup of HUD positions and
 * display flags in BowlingScreen. screenWidth and screenHeight stay 0 until the constructor has
 * run, so initGameSettings and any drawing must follow it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCanvas {

    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final int textFontHeight = textFont.getHeight();
    public static final int labelFontHeight = labelFont.getHeight();

    public static int screenWidth;
    public static int screenHeight;

    public MainCanvas() {
        screenHeight = getHeight();
        screenWidth = getWidth();
    }

    public void paint(Graphics g) {
        String text = GameMidlet.getText(3);
        drawCenteredMessage(g, text);
    }

    public static void drawCenteredMessage(Graphics g, String message) {
        g.setFont(messageFont);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // A TOP anchor at (height - 9) / 2 centres a line about 9 px high; e.g. a 208 px screen
        // gives y 99.
        g.drawString(message,
                screenWidth >> 1, (screenHeight - 9) >> 1,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * HUD items are anchored to the bottom edge, e.g. a 208 px screen puts the power bar at y 191
     * and the aim at y 189. birdFrames and powerArrows must already be loaded. lineSpacing, the
     * scoreboard position and scrollSpeed are changed relative to their current values, so this
     * must run only once.
     */
    public static void initGameSettings() {

        BowlingScreen.powerBarX = 48;
        BowlingScreen.powerBarY = screenHeight - 17;
        BowlingScreen.aimX = 19;
        BowlingScreen.aimY = screenHeight - 19;
        BowlingScreen.birdX = BowlingScreen.aimX - BowlingScreen.birdFrames[0].width / 2 - 1;
        BowlingScreen.birdY = BowlingScreen.aimY - BowlingScreen.birdFrames[0].height / 2 - 2;

        BowlingScreen.showPowerBar = false;
        BowlingScreen.lineSpacing += 4;
        BowlingScreen.arrowTopY = BowlingScreen.powerBarY + 1 - BowlingScreen.powerArrows[0].height;
        BowlingScreen.arrowBottomY = BowlingScreen.powerBarY + BowlingScreen.powerBarHeight - 1;
        BowlingScreen.powerScale = 880;
        BowlingScreen.showAllLanes = true;
        BowlingScreen.isLaneVisible = true;
        BowlingScreen.iconSpacing = 1;
        BowlingScreen.isSpinning = false;

        BowlingScreen.scoreboardY -= 2;
        BowlingScreen.scoreboardX += 2;
        BowlingScreen.showBoardBar = false;
        BowlingScreen.topOffsetY = 15;
        BowlingScreen.optionsX = 8;
        BowlingScreen.showDebugOverlay = true;
        BowlingScreen.canHideBall = true;
        BowlingScreen.rowHeight = 6;
        BowlingScreen.scrollSpeed *= 2;
        // Any value other than 1024 switches on the width scaling in Actor.scaleToScreen.
        BowlingScreen.screenScale = 750;
        BowlingScreen.ballAlpha = 70;
        BowlingScreen.centerX = 1;
        BowlingScreen.centerY = 0;
        BowlingScreen.ballMinX = 46;
    }
}
