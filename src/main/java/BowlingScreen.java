/*
 * Runs one game of ten-pin bowling on a full-screen canvas and keeps all game state in static
 * fields. keyPressed aims the ball and sets its hook, starts the power bar swinging, and then
 * launches the ball, which switches gameState to STATE_ROLL. Each tick then moves the ball and
 * pins, and calls ballOver once no pin moves and the ball has left the screen. ballOver records
 * the roll, moves the frame on and either re-racks the pins or keeps them, and score totals the
 * rolls. After ten frames a TextBox takes a name, commandAction sends the score, handleResponse
 * stores the returned top list, and paint draws whichever state holds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BowlingScreen extends FullCanvas implements CommandListener {

    /**
     * gameState goes from AIM to ROLL on the second select press and back to AIM in ballOver. It
     * becomes OVER after the tenth frame, SENDING once a name is sent and RESULTS in
     * handleResponse, and newGame returns it to AIM.
     */
    public static final int STATE_AIM = 0;
    public static final int STATE_ROLL = 1;
    public static final int STATE_OVER = 2;
    public static final int STATE_SENDING = 3;
    public static final int STATE_RESULTS = 4;
    /**
     * Positions are pixels of a 176-wide lane: tick clamps against 176 - ballMinX, and the
     * constructor scales lane.png by screenWidth * 100 / 176.
     */
    public static final int LANE_CENTER_X = 88;
    public static final int HEAD_PIN_Y = 75;
    public static final int FOUL_LINE_Y = 175;
    /**
     * While the bar shows, power runs 0, 4, ..., 72 and back, and the bar's outline is drawn this
     * many pixels wide.
     */
    public static final int POWER_MAX = 72;
    /**
     * Each up or down press changes accelX by this much, and limitTo keeps it within ±24, so the
     * hook is -24, 0 or 24, added to ballVelX every tick.
     */
    public static final int HOOK = 24;
    /**
     * Text ids for the three menu rows.
     */
    public static final int[] MENU_TEXTS = {0, 2, 4};

    /**
     * resetPins rebuilds these in rack order; a pin whose mode is not 0 counts as down in
     * pinsDown.
     */
    public static Actor[] pins = new Actor[10];
    /**
     * Frames 0 to 4 come from pins.png and frames 5 to 12 from fallen.png, 8 pixels apart.
     */
    public static Sprite[] pinFrames = new Sprite[13];
    public static Sprite[] birdFrames = new Sprite[2];
    public static Sprite[] powerArrows = new Sprite[2];
    public static Sprite[] puffFrames = new Sprite[3];
    public static Sprite[] confettiFrames = new Sprite[4];
    public static Sprite[] labelFrames = new Sprite[1];
    public static Sprite bigPinShadow;
    public static Sprite ball;
    public static Sprite lane;
    public static Actor bird;
    public static Actor puff;
    public static Actor label;
    /**
     * This is an empty array rather than null, so the loops in tick and paint need no check.
     */
    public static Actor[] confetti = new Actor[0];
    public static String labelText;
    public static TextBox nameBox;
    public static String[] topList;

    public static int gameState;
    public static boolean paused;
    public static boolean menuOpen;
    public static int menuIndex;
    public static boolean showHelp;
    public static int globalTick;
    /**
     * The 21 slots hold the most rolls a game can have: 18 in nine frames and 3 in the tenth.
     * Unrolled slots stay 0, which score reads as a bonus not yet earned.
     */
    public static int[] rolls = new int[21];
    public static int rollCount;
    /**
     * Counts from 0; the value 10 means the game is over.
     */
    public static int frame;
    public static int ballInFrame;
    /**
     * Pins already down before the current ball, so each roll records pinsDown minus this.
     */
    public static int pinsCleared;
    public static int power;
    public static int powerStep;

    /**
     * World coordinates are fixed point with 10 fraction bits (x << 10), and the screen pair is
     * the whole-pixel part: 88 << 10 = 90112 becomes 88 again.
     */
    public static int ballWorldX, ballWorldY;
    /**
     * The position before the current tick's move, saved at its start.
     */
    public static int prevWorldX, prevWorldY;
    public static int ballScreenX, ballScreenY;
    public static int ballVelX, ballVelY, accelX;
    public static boolean ballHitPin, ballDeflected;
    public static int ballRadius = 5;
    public static int ballHitRadiusSq = 81;
    public static int pinHitRadiusSq = 64;
    public static int pinContactGap = 3072;
    public static int screenScale = 1024;

    /**
     * The bar's outline is powerBarHeight - 1 tall, and the red fill sits one pixel inside it.
     */
    public static int powerBarX, powerBarY, powerBarHeight = 8, powerScale;
    public static int arrowTopY, arrowBottomY;
    public static boolean showPowerBar;
    public static int aimX, aimY, birdX, birdY;
    public static int lineSpacing = 12;
    public static int scoreboardX = 0, scoreboardY = 2;
    public static int topOffsetY, optionsX, ballMinX;
    public static boolean showAllLanes, isLaneVisible, isSpinning, showBoardBar, showDebugOverlay, canHideBall;
    public static int iconSpacing, rowHeight, scrollSpeed = 1, ballAlpha, centerX, centerY;

    /**
     * Any failure while loading the sprites inside the try ends the loading silently and leaves
     * the remaining sprites null; lane.png is loaded outside the try. The sprites have to exist
     * before newGame, because its resetPins builds the pins from pinFrames.
     */
    public BowlingScreen() {
        try {
            Sprite sheet = new Sprite("pins.png");
            Sprite fallen = new Sprite("fallen.png");
            for (int i = 0; i < pinFrames.length; i++) {
                // Example: i = 7 cuts x 16 to 23 of fallen.png.
                pinFrames[i] = i < 5 ? new Sprite(sheet, i * 8, 0, 8, 8) : new Sprite(fallen, (i - 5) * 8, 0, 8, 8);
            }
            sheet = new Sprite("bird.png");
            birdFrames[0] = new Sprite(sheet, 0, 0, 8, 8);
            birdFrames[1] = new Sprite(sheet, 8, 0, 8, 8);
            sheet = new Sprite("puff.png");
            for (int i = 0; i < puffFrames.length; i++) {
                puffFrames[i] = new Sprite(sheet, i * 8, 0, 8, 8);
            }
            sheet = new Sprite("confetti.png");
            for (int i = 0; i < confettiFrames.length; i++) {
                confettiFrames[i] = new Sprite(sheet, i * 4, 0, 4, 4);
            }
            powerArrows[0] = new Sprite("arrow.png");
            // The lower arrow is the upper one flipped vertically, and it is drawn at
            // arrowBottomY, under the bar.
            powerArrows[1] = new Sprite(powerArrows[0], DirectGraphics.FLIP_VERTICAL);
            labelFrames[0] = new Sprite("label.png");
            bigPinShadow = new Sprite("shadow.png");
            ball = new Sprite("ball.png");
        } catch (Exception e) {
        }
        lane = new Sprite("lane.png", true);
        // Example: a 128-pixel-wide screen gives 128 * 100 / 176 = 72 percent.
        lane.setScalePercent(MainCanvas.screenWidth * 100 / 176);
        MainCanvas.initGameSettings();
        newGame();
    }

    public static void newGame() {
        // A fresh array drops the last game's rolls, which score would otherwise read as bonuses.
        rolls = new int[21];
        rollCount = 0;
        frame = 0;
        ballInFrame = 0;
        resetPins();
        newBall();
    }

    public static void resetPins() {
        // Row r holds r + 1 pins at x = 88 + (2j - r) * 8 and y = 75 - 14r. Pin 0 sits at (88,
        // 75), pins 1 and 2 at x 80 and 96, and pins 6 to 9 at x 64, 80, 96 and 112 with y 33.
        for (int i = 0, row = 0, j = 0; i < pins.length; i++) {
            pins[i] = new Actor(pinFrames, LANE_CENTER_X + (2 * j - row) * 8, HEAD_PIN_Y - row * 14);
            pins[i].kind = i;
            // Each pin gets its own bit, from 1 for pin 0 up to 512 for pin 9.
            pins[i].bitMask = 1 << i;
            if (++j > row) {
                row++;
                j = 0;
            }
        }
        pinsCleared = 0;
    }

    /**
     * Puts the ball on the foul line at the lane centre and clears the last flight's bird and
     * confetti.
     */
    public static void newBall() {
        ballWorldX = LANE_CENTER_X << 10;
        ballWorldY = FOUL_LINE_Y << 10;
        ballScreenX = LANE_CENTER_X;
        ballScreenY = FOUL_LINE_Y;
        ballVelX = ballVelY = accelX = 0;
        ballHitPin = ballDeflected = false;
        bird = null;
        confetti = new Actor[0];
        gameState = STATE_AIM;
    }

    public void tick() {
        globalTick++;
        // The check runs after the step, so power turns at exactly 0 and 72: 68, 72, then 68
        // again.
        if (showPowerBar) {
            power += powerStep;
            if (power <= 0 || power >= POWER_MAX) {
                powerStep = -powerStep;
            }
        }
        // puff and bird are created only by the launch in keyPressed, so the ball may enter
        // STATE_ROLL only that way.
        if (gameState == STATE_ROLL) {
            prevWorldX = ballWorldX;
            prevWorldY = ballWorldY;
            ballVelX += accelX;
            ballWorldX += ballVelX;
            ballWorldY += ballVelY;
            // A ball past either edge drops into the gutter, 2 * ballRadius further out, and loses
            // all sideways motion. With ballMinX 46, a ball left of 46 lands at 36, and a ball
            // right of 130 lands at 140.
            if (ballWorldX >> 10 < ballMinX || ballWorldX >> 10 > 176 - ballMinX) {
                ballWorldX = (ballWorldX >> 10 < ballMinX ? ballMinX - 2 * ballRadius : 176 - ballMinX + 2 * ballRadius) << 10;
                ballVelX = accelX = 0;
            }
            ballScreenX = ballWorldX >> 10;
            ballScreenY = ballWorldY >> 10;
            puff.respawn();
            bird.bounceStep();
            // Alternates the bird's two frames every two ticks.
            bird.animIndex = globalTick / 2 % 2;
        }
        // Every pin thinks before any pin checks collisions, so each check sees all pins after
        // this tick's think.
        for (int i = 0; i < pins.length; i++) {
            pins[i].think();
        }
        boolean moving = false;
        for (int i = 0; i < pins.length; i++) {
            pins[i].checkCollisions();
            // A pin keeps the roll going while in mode 3, or while in mode 2 with speed above 0.
            moving |= pins[i].mode == 3 || pins[i].mode == 2 && pins[i].speed > 0;
        }
        for (int i = 0; i < confetti.length; i++) {
            confetti[i].fall();
        }
        // The ball ends only once it is above -ballRadius or below the screen and no pin still
        // moves, so late-falling pins are counted.
        if (gameState == STATE_ROLL && !moving && (ballScreenY < -ballRadius || ballScreenY > MainCanvas.screenHeight)) {
            ballOver();
        }
        if (label != null) {
            label.glide();
        }
    }

    /**
     * Counts every pin not in mode 0, including pins left down by an earlier ball of the frame.
     */
    public static int pinsDown() {
        int down = 0;
        for (int i = 0; i < pins.length; i++) {
            if (pins[i].mode != 0) {
                down++;
            }
        }
        return down;
    }

    public static void ballOver() {
        int down = pinsDown();
        // Example: 7 down on the first ball records 7 with pinsCleared 0. If 10 are down after the
        // second ball, it records 3.
        rolls[rollCount++] = down - pinsCleared;
        ballInFrame++;
        // A strike needs all ten down from a full rack; ten down after a first ball of 7 is a
        // spare.
        boolean strike = down == 10 && pinsCleared == 0;
        // In the tenth frame a second ball always follows, and a third follows only if the first
        // two make 10 or more (10 and 10, or 5 and 5, but not 3 and 4). In other frames a second
        // ball follows unless all ten are down.
        boolean more = frame == 9 ? ballInFrame < 2 || ballInFrame == 2 && rolls[rollCount - 2] + rolls[rollCount - 1] >= 10
                : ballInFrame < 2 && down < 10;
        // Standing pins are kept only if another ball follows and some still stand. Otherwise a
        // full rack is set, which also gives fresh pins in the tenth frame after a strike or
        // spare.
        if (more && down < 10) {
            for (int i = 0; i < pins.length; i++) {
                if (pins[i].mode != 0) {
                    // Every down pin, however it fell, is set to mode 1 before the next ball.
                    pins[i].mode = 1;
                }
            }
            pinsCleared = down;
        } else {
            resetPins();
        }
        if (!more) {
            frame++;
            ballInFrame = 0;
        }
        // newBall sets STATE_AIM, so STATE_OVER has to be set after it.
        newBall();
        if (frame == 10) {
            gameState = STATE_OVER;
        }
        // When all ten are down, a label starts at the head pin, in fixed-point world units,
        // showing text 6 for a strike or text 7 otherwise.
        if (down == 10) {
            label = new Actor(labelFrames, true);
            label.worldX = LANE_CENTER_X << 10;
            label.worldY = HEAD_PIN_Y << 10;
            label.direction = 270;
            labelText = GameMidlet.getText(strike ? 6 : 7);
        }
        if (strike) {
            // Created after newBall, which empties the array; the eight pieces get the indices 0
            // to 7.
            confetti = new Actor[8];
            for (int i = 0; i < confetti.length; i++) {
                confetti[i] = new Actor(confettiFrames, LANE_CENTER_X, HEAD_PIN_Y, 0, i);
            }
        }
    }

    /**
     * A strike adds the next two rolls and uses one slot; any other frame uses two slots, plus the
     * next roll on a spare. The f < 10 limit keeps the tenth frame's extra balls from counting as
     * frames. Example: 10, 7, 3, 5 gives 20 + 15 + 5 = 40.
     */
    public static int score() {
        int total = 0;
        for (int f = 0, r = 0; f < 10 && r < rollCount; f++) {
            if (rolls[r] == 10) {
                total += 10 + rolls[r + 1] + rolls[r + 2];
                r++;
            } else {
                total += rolls[r] + rolls[r + 1];
                if (rolls[r] + rolls[r + 1] == 10) {
                    total += rolls[r + 2];
                }
                r += 2;
            }
        }
        return total;
    }

    protected void keyPressed(int keyCode) {
        // In Nokia's key codes, -1 to -4 are the arrows, -5 is select and -6 is the left soft key.
        // Any key first closes the help text, and -6 toggles the menu in every state.
        if (showHelp) {
            showHelp = false;
        } else if (keyCode == -6) {
            menuOpen = !menuOpen;
        } else if (menuOpen) {
            if (keyCode == -1 || keyCode == -2) {
                // Up adds 2 modulo 3, which steps back one row; down steps forward one row, and
                // both wrap.
                menuIndex = (menuIndex + (keyCode == -1 ? 2 : 1)) % 3;
            } else if (keyCode == -5) {
                // The sound row keeps the menu open, while help and exit close it.
                menuOpen = menuIndex == 0;
                if (menuIndex == 0) {
                    GameUtils.soundSettings[0] = !GameUtils.soundSettings[0];
                } else if (menuIndex == 1) {
                    showHelp = true;
                } else {
                    GameMidlet.exitApp();
                }
            }
        } else if (gameState == STATE_AIM) {
            if (keyCode == -3 || keyCode == -4) {
                // Moves the ball 2 pixels, clamped to ±(88 - ballMinX) around the centre, which is
                // 46 to 130 when ballMinX is 46.
                int x = GameUtils.limitTo((ballWorldX >> 10) + (keyCode == -3 ? -2 : 2) - LANE_CENTER_X, LANE_CENTER_X - ballMinX);
                ballWorldX = (LANE_CENTER_X + x) << 10;
                ballScreenX = ballWorldX >> 10;
            } else if (keyCode == -1 || keyCode == -2) {
                accelX = GameUtils.limitTo(accelX + (keyCode == -1 ? HOOK : -HOOK), HOOK);
            } else if (keyCode == -5 && !showPowerBar) {
                showPowerBar = true;
                power = 0;
                powerStep = 4;
            } else if (keyCode == -5) {
                showPowerBar = false;
                // Speed comes from power + 8, so power 0 still rolls. At full power, (72 + 8) << 6
                // = 5120, about 5 pixels a tick before powerScale's factor out of 1024. The speed
                // is negative because the pins lie up the screen.
                ballVelY = -GameUtils.scaleBy((power + 8) << 6, powerScale);
                bird = new Actor(birdFrames, birdX, birdY + (birdFrames[0].height >> 1), 0);
                bird.velX = 3072;
                puff = new Actor(puffFrames);
                gameState = STATE_ROLL;
            }
        } else if (gameState == STATE_OVER && keyCode == -5) {
            // A TextBox of at most 16 characters replaces the canvas, which pauses the game
            // through hideNotify until commandAction shows the canvas again.
            nameBox = new TextBox(GameMidlet.getText(14), "", 16, TextField.ANY);
            nameBox.addCommand(new Command(GameMidlet.getText(15), Command.OK, 1));
            nameBox.addCommand(new Command(GameMidlet.getText(16), Command.BACK, 1));
            nameBox.setCommandListener(this);
            Display.getDisplay(GameMidlet.midlet).setCurrent(nameBox);
        } else if (gameState == STATE_RESULTS && keyCode == -5) {
            newGame();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // OK with an empty name returns before setCurrent and leaves the name box up. BACK returns
        // to the canvas, still in STATE_OVER, where select opens a new box.
        String name = nameBox.getString();
        if (c.getCommandType() == Command.OK) {
            if (name.length() == 0) {
                return;
            }
            ScoreSubmitter submitter = new ScoreSubmitter(GameMidlet.midlet.getAppProperty("Score-URL"), 1, name,
                    GameMidlet.midlet.getAppProperty("MIDlet-Name"));
            submitter.playerName = name;
            submitter.scoreValue = "" + score();
            // STATE_SENDING is set before the request is built, and the screen shows it until
            // handleResponse runs.
            gameState = STATE_SENDING;
            submitter.buildRequest();
        }
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
    }

    public void handleResponse(byte[] response) {
        // Expects an int count followed by that many pairs of UTF strings, name then score. Any
        // read failure, including a null response, leaves topList null, because the list is stored
        // only once it is complete. Either way the state becomes STATE_RESULTS, which shows text
        // 18 with the list or text 20 without it.
        topList = null;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            String[] list = new String[dis.readInt()];
            for (int i = 0; i < list.length; i++) {
                list[i] = GameMidlet.getFormattedText(19, new String[] {"" + (i + 1), dis.readUTF(), dis.readUTF()});
            }
            topList = list;
        } catch (Exception e) {
        }
        gameState = STATE_RESULTS;
    }

    /**
     * GameUtils' loop neither ticks nor repaints while paused, for example while the name box is
     * shown.
     */
    protected void showNotify() {
        paused = false;
    }

    protected void hideNotify() {
        paused = true;
    }

    public void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        if (gameState == STATE_OVER) {
            MainCanvas.drawCenteredMessage(g, GameMidlet.getFormattedText(8, new String[] {"" + score()}));
            g.drawString(GameMidlet.getText(9), w >> 1, (h >> 1) + lineSpacing, Graphics.TOP | Graphics.HCENTER);
            return;
        } else if (gameState == STATE_SENDING) {
            MainCanvas.drawCenteredMessage(g, GameMidlet.getText(17));
            return;
        } else if (gameState == STATE_RESULTS) {
            MainCanvas.drawCenteredMessage(g, GameMidlet.getText(topList == null ? 20 : 18));
            for (int i = 0; topList != null && i < topList.length; i++) {
                g.drawString(topList[i], w >> 1, (h >> 1) + (i + 1) * lineSpacing, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        g.setColor(0x404040);
        g.fillRect(0, 0, w, h);
        // Layers from back to front: lane, pins, puff, ball, confetti, label, aim marks, bird and
        // power bar, then the top strip, menu and help.
        lane.drawScaled(g, Actor.scaleToScreen(ballMinX - ballRadius), topOffsetY);
        // Pins are drawn in two passes, the true pass for every pin before any false pass, so
        // nothing from the first pass covers any pin's second pass.
        for (int i = 0; i < pins.length; i++) {
            pins[i].draw(g, 0, 0, true);
        }
        for (int i = 0; i < pins.length; i++) {
            pins[i].draw(g, 0, 0, false);
        }
        if (gameState == STATE_ROLL) {
            puff.draw(g, 0, 0, false);
        }
        ball.draw(g, Actor.scaleToScreen(ballScreenX) - ballRadius, Actor.scaleToScreen(ballScreenY) - ballRadius);
        for (int i = 0; i < confetti.length; i++) {
            confetti[i].draw(g, 0, 0, false);
        }
        g.setFont(MainCanvas.labelFont);
        g.setColor(0xffffff);
        // The label and its text show only while pauseTimer is at most 14.
        if (label != null && label.pauseTimer <= 14) {
            label.draw(g, 0, 0, false);
            g.drawString(labelText, label.screenX, label.screenY - (MainCanvas.labelFontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        g.drawArc(aimX - 8, aimY - 8, 16, 16, 0, 360);
        // The hook line leans accelX / 3 pixels, so -8, 0 or 8.
        g.drawLine(aimX, aimY, aimX + accelX / 3, aimY - 8);
        // Before the launch the bird is a still first frame at its start point.
        if (bird == null) {
            birdFrames[0].draw(g, birdX, birdY);
        } else {
            bird.draw(g, 0, 0, false);
        }
        if (showPowerBar) {
            g.drawRect(powerBarX, powerBarY, POWER_MAX, powerBarHeight - 1);
            g.setColor(0xff0000);
            g.fillRect(powerBarX + 1, powerBarY + 1, power, powerBarHeight - 2);
            // Both arrows are centred on the end of the fill, powerBarX + power.
            int x = powerBarX + power - (powerArrows[0].width >> 1);
            powerArrows[0].draw(g, x, arrowTopY);
            powerArrows[1].draw(g, x, arrowBottomY);
        }
        g.setColor(0x000000);
        // The top strip is filled after the lane, so nothing on the lane shows over the score
        // line, which numbers frames from 1.
        g.fillRect(0, 0, w, topOffsetY);
        g.setColor(0xffffff);
        g.drawString(GameMidlet.getFormattedText(5, new String[] {"" + (frame + 1), "" + score()}),
                scoreboardX, scoreboardY, Graphics.TOP | Graphics.LEFT);
        if (menuOpen) {
            g.setColor(0x000000);
            g.fillRect(optionsX, topOffsetY, w - 2 * optionsX, 3 * lineSpacing);
            for (int i = 0; i < MENU_TEXTS.length; i++) {
                g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                // Row 0 shows text 1 instead of text 0 while sound is off.
                int id = MENU_TEXTS[i] + (i == 0 && !GameUtils.isSoundOn(0) ? 1 : 0);
                g.drawString(GameMidlet.getText(id), optionsX + 4, topOffsetY + i * lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (showHelp) {
            g.setColor(0x000000);
            g.fillRect(0, topOffsetY, w, 4 * lineSpacing);
            g.setColor(0xffffff);
            for (int i = 0; i < 4; i++) {
                g.drawString(GameMidlet.getText(10 + i), w >> 1, topOffsetY + i * lineSpacing, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
