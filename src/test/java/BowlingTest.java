/*
 * Checks sprites, rolling, scoring, pause, the menu and score submission through the game's static
 * fields. The MIDlet runs inside MicroEmulator's Headless emulator in this JVM, with a ScoreServer
 * on a free localhost port. startPhone launches the game once. After that, most tests call freeze
 * to halt the game loop and drive keyPressed and tick by hand, so results do not depend on timing.
 * Game state carries from test to test, so tests start with newGame where it matters. Only the
 * loading test is ordered, and it runs first, before anything is frozen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

// The MIDlet started as the phone starts it, in MicroEmulator's Headless inside this JVM.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BowlingTest {

    static HttpServer server;
    static BowlingScreen screen;

    @BeforeAll
    static void startPhone() throws Exception {
        // Port 0 lets the system pick a free port, which replaces localhost:8080 in a copy of
        // bowling.jad, so the game's requests reach this server.
        server = ScoreServer.start(0);
        File jad = File.createTempFile("bowling", ".jad");
        String text = new String(Files.readAllBytes(Paths.get("bowling.jad")), "UTF-8");
        Files.write(jad.toPath(), text.replace("localhost:8080", "localhost:" + server.getAddress().getPort()).getBytes("UTF-8"));
        System.setProperty("java.awt.headless", "true");
        // The tests read the game's static fields directly, which works only because the MIDlet's
        // classes come from the system class loader these tests run in.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMidlet"});
        waitFor(() -> GameUtils.displayable != null);
        screen = GameUtils.displayable;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 500 tries, about 10 seconds, then fails if the condition
        // is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    // stops the game loop's ticks, so that the test ticks the screen itself
    static void freeze() throws InterruptedException {
        screen.hideNotify();
        // Sleeps longer than the loop's 50 ms sleep, so a tick already under way when paused is
        // set has ended.
        Thread.sleep(100);
    }

    static void tickUntil(BooleanSupplier condition) {
        // At most 3000 ticks, counted rather than timed.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            screen.tick();
        }
        assertTrue(condition.getAsBoolean());
    }

    // a ball thrown with the keys, that knocks the given number of standing pins
    static void roll(int pins) {
        // The two selects start the bar and launch at once, at power 0, since no tick runs between
        // them.
        screen.keyPressed(-5);
        screen.keyPressed(-5);
        for (int i = 0; i < 10 && pins > 0; i++) {
            if (BowlingScreen.pins[i].mode == 0) {
                BowlingScreen.pins[i].mode = 2;
                pins--;
            }
        }
        // 20 pixels above the top is beyond -ballRadius, so this tick ends the ball through
        // ballOver, which counts the marked pins as down.
        BowlingScreen.ballWorldY = -(20 << 10);
        screen.tick();
    }

    static int game(int... pins) {
        // Each count is the number of standing pins knocked down by that ball, not the total down.
        BowlingScreen.newGame();
        for (int i = 0; i < pins.length; i++) {
            roll(pins[i]);
        }
        return BowlingScreen.score();
    }

    static void submit(String name) throws InterruptedException {
        // Select in STATE_OVER opens the name box. commandAction is called directly with an OK
        // command, since it looks only at the command's type. Waiting for an unpaused results
        // screen means the canvas is back and its loop is running, which freeze then stops again.
        screen.keyPressed(-5);
        waitFor(() -> Display.getDisplay(GameMidlet.midlet).getCurrent() == BowlingScreen.nameBox);
        BowlingScreen.nameBox.setString(name);
        screen.commandAction(new Command("OK", Command.OK, 1), BowlingScreen.nameBox);
        waitFor(() -> BowlingScreen.gameState == BowlingScreen.STATE_RESULTS && !BowlingScreen.paused);
        freeze();
    }

    @Test
    @Order(1)
    void startsWithTheLoadingTextThenTheLane() {
        assertEquals("Loading...", GameMidlet.getText(3));
        assertSame(screen, Display.getDisplay(GameMidlet.midlet).getCurrent());
        // ballMinX and aimY are set up for the emulated screen, and these are their values here.
        assertEquals(46, BowlingScreen.ballMinX);
        assertEquals(MainCanvas.screenHeight - 19, BowlingScreen.aimY);
        assertEquals(0, BowlingScreen.pinsDown());
    }

    @Test
    void spritesKeepTransparencyCutAndScale() throws Exception {
        Sprite ball = new Sprite("ball.png");
        // Pixels are 4444 shorts with alpha in the top four bits. The ball image is 10 pixels
        // wide, with a clear corner and an opaque centre.
        assertEquals(0, ball.pixels[0] >> 12 & 15);
        assertEquals(15, ball.pixels[5 * 10 + 5] >> 12 & 15);
        Sprite cut = new Sprite(ball, 2, 3, 4, 4);
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                assertEquals(ball.pixels[(3 + j) * 10 + 2 + i], cut.pixels[j * 4 + i]);
            }
        }
        // 50 percent gives 5 by 5, with scaled (2, 2) taken from source (4, 4); 200 percent gives
        // 20 by 20, with (19, 19) from (9, 9).
        ball.setScalePercent(50);
        assertEquals(5, ball.scaledWidth);
        assertEquals(5, ball.scaledHeight);
        assertEquals(0, ball.scaledPixels[0] >> 12 & 15);
        assertEquals(ball.pixels[4 * 10 + 4], ball.scaledPixels[2 * 5 + 2]);
        Sprite big = new Sprite("ball.png");
        big.setScalePercent(200);
        assertEquals(big.pixels[9 * 10 + 9], big.scaledPixels[19 * 20 + 19]);
    }

    @Test
    void aBallDownTheMiddleAtFullPowerKnocksPinsDown() throws Exception {
        freeze();
        BowlingScreen.newGame();
        screen.keyPressed(-5);
        // Starting from 0 in steps of 4, the bar reaches 72 after 18 ticks.
        tickUntil(() -> BowlingScreen.power == BowlingScreen.POWER_MAX);
        screen.keyPressed(-5);
        tickUntil(() -> BowlingScreen.rollCount == 1);
        assertTrue(BowlingScreen.rolls[0] > 0);
        // A strike moves the game to frame 1 and re-racks, so pinsDown is then 0 rather than 10.
        assertEquals(BowlingScreen.rolls[0], BowlingScreen.frame == 1 ? 10 : BowlingScreen.pinsDown());
    }

    @Test
    void aBallInTheGutterKnocksNothing() throws Exception {
        freeze();
        BowlingScreen.newGame();
        // 30 presses of 2 pixels would move 60, but the aim stops at ballMinX. The down press then
        // sets a hook of -24, which turns the ball left into the gutter at ballMinX - 10.
        for (int i = 0; i < 30; i++) {
            screen.keyPressed(-3);
        }
        screen.keyPressed(-2);
        screen.keyPressed(-5);
        screen.keyPressed(-5);
        tickUntil(() -> BowlingScreen.ballScreenX < BowlingScreen.ballMinX);
        screen.tick();
        assertEquals(BowlingScreen.ballMinX - 2 * BowlingScreen.ballRadius, BowlingScreen.ballScreenX);
        tickUntil(() -> BowlingScreen.rollCount == 1);
        assertEquals(0, BowlingScreen.rolls[0]);
        assertEquals(0, BowlingScreen.pinsDown());
    }

    @Test
    void aPinLaunchedIntoAnotherKnocksItOver() throws Exception {
        freeze();
        BowlingScreen.newGame();
        Actor head = BowlingScreen.pins[0];
        Actor next = BowlingScreen.pins[1];
        // Sends the head pin straight at pin 1 at speed 4096; within the tick limit, that pin has
        // to be knocked into mode 2.
        head.launch(GameUtils.angleBetween(head.worldX, head.worldY, next.worldX, next.worldY), 4096);
        tickUntil(() -> next.mode == 2);
    }

    @Test
    void scoresTenFrames() throws Exception {
        freeze();
        // 10, 7, 3, 5 scores 20 + 15 + 5 = 40 with the fourth frame unfinished, so aiming goes on.
        // Twelve strikes make 300. 18 zeros followed by 10 and 10 make 20 but still owe a third
        // ball, while 5, 5, 5 finishes the game at 15.
        assertEquals(40, game(10, 7, 3, 5));
        assertEquals(BowlingScreen.STATE_AIM, BowlingScreen.gameState);
        assertEquals(0, game(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(BowlingScreen.STATE_OVER, BowlingScreen.gameState);
        assertEquals(300, game(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
        assertEquals(BowlingScreen.STATE_OVER, BowlingScreen.gameState);
        assertEquals(7, game(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4));
        assertEquals(BowlingScreen.STATE_OVER, BowlingScreen.gameState);
        assertEquals(20, game(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10));
        assertEquals(BowlingScreen.STATE_AIM, BowlingScreen.gameState);
        assertEquals(15, game(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5));
        assertEquals(BowlingScreen.STATE_OVER, BowlingScreen.gameState);
    }

    @Test
    void pauseStopsTheTicksAndResumeStartsThem() throws Exception {
        freeze();
        // With the loop frozen globalTick stays put; showNotify clears paused, and the loop ticks
        // again.
        int tick = BowlingScreen.globalTick;
        Thread.sleep(200);
        assertEquals(tick, BowlingScreen.globalTick);
        screen.showNotify();
        Thread.sleep(200);
        assertTrue(BowlingScreen.globalTick > tick);
    }

    @Test
    void theSoundItemTurnsTheSoundOffAndOn() throws Exception {
        freeze();
        // The menu opens on row 0, sound. Each select flips the sound and leaves the menu open,
        // until -6 closes it.
        screen.keyPressed(-6);
        screen.keyPressed(-5);
        assertFalse(GameUtils.isSoundOn(0));
        screen.keyPressed(-5);
        assertTrue(GameUtils.isSoundOn(0));
        screen.keyPressed(-6);
        assertFalse(BowlingScreen.menuOpen);
    }

    @Test
    void submittedScoresComeBackAsTheTopList() throws Exception {
        freeze();
        // The server keeps scores sorted high to low, so Ann's 300 ranks first and Bob's 20
        // second. Once the server is stopped the request fails and no list comes back.
        assertEquals(300, game(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
        submit("Ann");
        assertEquals("1. Ann  300", BowlingScreen.topList[0]);
        screen.keyPressed(-5);
        assertEquals(20, game(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        submit("Bob");
        assertEquals("2. Bob  20", BowlingScreen.topList[1]);
        server.stop(0);
        screen.keyPressed(-5);
        game(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        submit("Cy");
        assertNull(BowlingScreen.topList);
    }
}
