/*
 * Models one body in the bowling scene, either a pin or a decorative, bonus, hidden or flying
 * effect, depending on which constructor built it. Positions and velocities use fixed point with
 * 10 fractional bits, so 1024 is one pixel. Every motion method ends by shifting worldX/worldY
 * down into screenX/screenY for drawing and hit tests. Each tick a pin runs think() for ball
 * contact and its own motion, then checkCollisions() against BowlingScreen.pins, and draw() picks
 * its frame from stateFrames by state and animIndex. Effects move with bounceStep, fall, glide or
 * respawn instead, and are drawn straight from frames[animIndex].
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    public Sprite[] frames;
    public int worldX, worldY;
    public int startX, startY;
    public int speed;
    public int direction;
    public int velX, velY;
    public int lastWorldX, lastWorldY;
    public int screenX, screenY;
    /**
     * Single-pin flag compared against other pins' hitMask in checkCollisions; distinct bits let
     * one tick's contacts be told apart.
     */
    public int bitMask;
    /**
     * Ticks left in the stunned wobble (mode 3) before think() decides whether the pin slides away
     * or stands again.
     */
    public int stateTimer;
    public int kind;
    public int state;
    public int animIndex;
    public int frameIndex;
    /**
     * 0 standing, 1 dead (skipped by think's ball check and by checkCollisions), 2 flying, 3
     * stunned; changed by think, launch and checkCollisions.
     */
    public int mode;
    public int turnStep;
    /**
     * Bits of the pins already handled against this one in the current tick; cleared at the start
     * of think().
     */
    public int hitMask;
    public int flipX, flipY;
    /**
     * glide() counts this up each tick and respawn() counts it down before animating; draw() hides
     * bonus actors while it is positive and hidden ones while it exceeds 14.
     */
    public int pauseTimer;
    public boolean flying;
    public boolean hidden;
    public boolean bonus;
    public boolean bouncing;
    public int bounceDir;
    public boolean decorative;
    public boolean stunned;
    public boolean struck;
    /**
     * Frame sequences per state: 0 standing, 1 to 3 wobble cycles picked at random in
     * checkCollisions, 4 the eight-frame tumble used while flying.
     */
    public static final int[][] stateFrames = {
        {0},
        {1, 0, 3, 0},
        {2, 0, 4, 0},
        {1, 2, 3, 4},
        {5, 6, 7, 8, 9, 10, 11, 12}
    };
    /**
     * Per-frame pixel offsets indexed by frameIndex, added to screenX/screenY in draw() before the
     * frame is centred; the 13 entries cover every index used in stateFrames.
     */
    public static final int[] dxTable = {0, 0, 0, 0, 0, -9, -6, 0, 4, 8, 4, 0, -7};
    public static final int[] dyTable = {0, 0, 0, 0, 0, 0, -7, -9, -6, 0, 5, 8, 5};

    /**
     * World position is the pixel position shifted left by 10, e.g. sx 88 gives worldX 90112; that
     * point is kept as the start for initMotion().
     */
    public Actor(Sprite[] frames, int sx, int sy) {
        this.frames = frames;
        this.screenX = sx;
        this.worldX = screenX << 10;
        this.screenY = sy;
        this.worldY = screenY << 10;
        this.startX = this.worldX;
        this.startY = this.worldY;
    }

    /**
     * Starts a random upward throw at once; fall() later brings the actor back to this start
     * through initMotion().
     */
    public Actor(Sprite[] frames, int x, int y, int z, int direction) {
        this(frames, x, y);
        this.startX = worldX;
        this.startY = worldY;
        decorative = true;
        this.direction = direction;
        initMotion();
    }

    /**
     * Bonus effect placed at the ball's current screen position; draw() shows it only while
     * pauseTimer is not positive.
     */
    public Actor(Sprite[] frames) {
        this(frames, BowlingScreen.ballScreenX, BowlingScreen.ballScreenY);
        this.startX = worldX;
        this.startY = worldY;
        bonus = true;
    }

    /**
     * Hidden effect at the ball's position; draw() suppresses it while pauseTimer is above 14.
     */
    public Actor(Sprite[] frames, boolean hidden) {
        this(frames, BowlingScreen.ballScreenX, BowlingScreen.ballScreenY);
        this.startX = worldX;
        this.startY = worldY;
        this.hidden = true;
    }

    /**
     * Rises 2 px per tick at first, after which bounceStep() swings the vertical speed; startY is
     * set to mid-screen in world units.
     */
    public Actor(Sprite[] frames, int x, int y, int c) {
        this(frames, x, y);
        flying = true;
        velY = -2048;
        startY = (MainCanvas.screenHeight >> 1) << 10;
        bouncing = true;
        bounceDir = 1;
    }

    /**
     * Moves first, then ramps velY by 1024 per call toward the current limit and reverses at it:
     * starting at -2048 it reaches 4096 after 6 calls, then takes 8 calls back to -4096, giving a
     * steady vertical sway.
     */
    public void bounceStep() {
        worldX += velX;
        worldY += velY;
        int limit = 4096;
        int N = 1024;
        if (bouncing) {
            if (bounceDir == 1) {
                velY += N;
                if (velY >= limit) {
                    velY = limit;
                    bounceDir = 0;
                }
            } else {
                velY -= N;
                if (velY <= -limit) {
                    velY = -limit;
                    bounceDir = 1;
                }
            }
        }
        screenX = worldX >> 10;
        screenY = worldY >> 10;
    }

    /**
     * Restarts from the start point with a random horizontal drift and an upward velY of at least
     * 6192 world units (about 6 px per tick). A zero drift becomes 1 before the shift, so velX is
     * never 0. Even directions pass velY through scaleBy with 1200, and animIndex follows
     * direction modulo 4.
     */
    public void initMotion() {
        worldX = startX;
        worldY = startY;
        velX = GameUtils.randomInt(4);
        velY = -(6192 + Math.abs(GameUtils.randomInt(4096)));
        if (velX == 0) {
            velX = 1;
        }
        if (direction % 2 == 0) {
            velY = GameUtils.scaleBy(velY, 1200);
        }
        velX <<= 10;
        animIndex = direction % 4;
    }

    public void think() {
        // Reset every tick so that checkCollisions may handle each other pin once again.
        hitMask = 0;
        if (touchesBall()) {
            // struck latches, so a pin reacts to the ball only once; dead pins ignore it.
            if (mode != 1 && !struck) {
                struck = true;
                // Only the contact that finds ballHitPin false plays the impact sound, chosen by
                // kind unless help is showing.
                if (!BowlingScreen.ballHitPin) {
                    BowlingScreen.ballHitPin = true;
                    if (BowlingScreen.showHelp) {
                        Sprite.playSound(6, false);
                    } else {
                        switch (kind) {
                            case 1:
                            case 2:
                            case 0:
                            case 3:
                                Sprite.playSound(8, false);
                                break;
                            case 4:
                            case 6:
                                Sprite.playSound(7, false);
                                break;
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                                Sprite.playSound(6, false);
                                break;
                            default:
                                Sprite.playSound(6, false);
                                break;
                        }
                    }
                }
                // d points from the pin toward the ball's previous position; mag is the ball's
                // speed taken as |velX|+|velY| and scaled by 850.
                int d = GameUtils.angleBetween(worldX, worldY, BowlingScreen.prevWorldX, BowlingScreen.prevWorldY);
                int mag = GameUtils.scaleBy(850, Math.abs(BowlingScreen.ballVelX) + Math.abs(BowlingScreen.ballVelY));
                if (mode == 0) {
                    // A standing pin deflects the ball only while ballDeflected is false: accelX
                    // is zeroed and the ball gains a push along d, capped at mag.
                    if (!BowlingScreen.ballDeflected) {
                        BowlingScreen.accelX = 0;
                        BowlingScreen.ballDeflected = true;
                        int push = Math.min(Math.abs(GameUtils.limitTo(mag * 2, GameUtils.scaleBy(mag, 850))), Math.abs(mag));
                        int dx = GameUtils.scaleBy(push, GameUtils.cosOf(d));
                        int dy = GameUtils.scaleBy(push, GameUtils.sinOf(d));
                        BowlingScreen.ballVelX = BowlingScreen.ballVelX + dx;
                        BowlingScreen.ballVelY = BowlingScreen.ballVelY + dy;
                    }
                }
                // The pin goes the opposite way (d - 180) at a scaled share of the ball's speed.
                launch(d - 180, GameUtils.scaleBy(mag, 650));
            }
        }
        switch (mode) {
            case 0:
                setState(0);
                break;
            case 2: //Flying                    
                // The position before this move is what checkCollisions aims from.
                lastWorldX = worldX;
                lastWorldY = worldY;
                worldX += velX;
                worldY += velY;
                // Friction: speed drops 128 per tick, so a launch at 2048 stops after 16 ticks;
                // the velocity is rebuilt from speed every tick.
                speed -= 128;
                if (speed < 0) {
                    speed = 0;
                }
                velX = GameUtils.scaleBy(speed, GameUtils.cosOf(direction));
                velY = GameUtils.scaleBy(speed, GameUtils.sinOf(direction));
                if (velX + velY != 0 && !stunned) {
                    // Faster pins tumble faster: the frame steps every max(1, 6 - pixels per tick)
                    // ticks, e.g. every 4th tick at 2 px per tick and every tick from 5 px up.
                    if (BowlingScreen.globalTick % Math.max(1, 6 - (Math.abs(velX) + Math.abs(velY) >> 10)) == 0) {
                        animIndex += turnStep;
                    }
                }
                break;
            case 3:// Stunned
                lastWorldX = worldX;
                lastWorldY = worldY;
                stateTimer--;
                // At the end of the wobble the pin either slides sideways at 2 px per tick with a
                // fixed frame (stunned blocks frame stepping) or stands again.
                if (stateTimer == 0) {
                    if (Math.abs(GameUtils.randomInt(100)) > 65) {
                        mode = 2; //flying
                        setState(4);
                        stunned = true;
                        if (Math.abs(GameUtils.randomInt(2)) == 0) {
                            animIndex = 4;
                            speed = 2048;
                            direction = 0;
                            velX = speed;
                        } else {
                            animIndex = 0;
                            speed = 2048;
                            direction = 180;
                            velX = -speed;
                        }
                        velY = 0;
                    } else {
                        mode = 0;
                    }
                }
                // Wobble frame rate follows the remaining time clamped to 4..7 ticks per frame,
                // e.g. stateTimer 30 gives every 7th tick and 5 gives every 5th.
                if (BowlingScreen.globalTick % Math.min(7, Math.max(4, Math.abs(stateTimer))) == 0) {
                    if (!stunned) {
                        animIndex++;
                    }
                }
                break;
        }
        screenX = worldX >> 10;
        screenY = worldY >> 10;
        // Wraps animIndex at both ends, so a step in either direction stays inside the current
        // sequence.
        if (animIndex >= stateFrames[state].length) {
            animIndex = 0;
        } else if (animIndex < 0) {
            animIndex = stateFrames[state].length - 1;
        }
        frameIndex = stateFrames[state][animIndex];
        int b = 12;
        // More than 12 px outside the 176 x 208 area, the pin stops and becomes dead.
        if (screenX + b < 0 || screenX - b > 176 || screenY + b < 0 || screenY - b > 208) {
            velX = velY = 0;
            mode = 1; //Dead
        }
    }

    public void fall() {
        worldX += velX;
        worldY += velY;
        velY += 1024;
        screenX = worldX >> 10;
        screenY = worldY >> 10;
        if (screenY > MainCanvas.screenHeight) {
            initMotion();
        }
    }

    public void glide() {
        velX = GameUtils.scaleBy(4096, GameUtils.cosOf(direction));
        velY = GameUtils.scaleBy(4096, GameUtils.sinOf(direction));
        pauseTimer++;
        worldX += velX;
        worldY += velY;
        screenX = worldX >> 10;
        screenY = worldY >> 10;
    }

    public void respawn() {
        pauseTimer--;
        if (pauseTimer > 0) {
            return;
        }
        if (animIndex == 0) {
            worldX = BowlingScreen.ballScreenX << 10;
            worldY = BowlingScreen.ballScreenY << 10;
        }
        if (BowlingScreen.globalTick % 2 == 0) {
            animIndex++;
        }
        if (animIndex >= frames.length) {
            worldX = BowlingScreen.ballScreenX << 10;
            worldY = BowlingScreen.ballScreenY << 10;
            animIndex = 0;
            pauseTimer = 0;
        }
        screenX = worldX >> 10;
        screenY = worldY >> 10;
    }

    public void setState(int state) {
        this.state = state;
        animIndex = 0;
    }

    /**
     * Only a neighbour that is moving (flying or stunned), overlaps, and hasn't been handled this
     * tick acts on this pin. A slow neighbour, with scaled speed below 1792, against a pin that
     * isn't flying makes this pin wobble, and the neighbour is stopped and moved out. A faster
     * neighbour knocks this pin away.
     */
    public void checkCollisions() {
        if (mode == 1) {
            return;
        }
        for (int i = 0; i < BowlingScreen.pins.length; i++) {
            Actor rcv = BowlingScreen.pins[i];
            if (rcv == this) {
                continue;
            }
            if (rcv.mode == 1) {
                continue;
            }
            if ((hitMask & rcv.bitMask) != 0) {
                continue;
            }
            boolean canRespond = rcv.mode == 2 || rcv.mode == 3;
            if (canRespond && collidesWith(rcv)) {
                hitMask |= rcv.bitMask;
                // ret points from this pin toward where the neighbour was before its last move;
                // speed is the neighbour's |velX|+|velY| scaled by 500.
                int ret = GameUtils.angleBetween(worldX, worldY, rcv.lastWorldX, rcv.lastWorldY);
                int speed = GameUtils.scaleBy(500, Math.abs(rcv.velX) + Math.abs(rcv.velY));
                if (speed < 1792 && mode != 2) { // Receiving   
                    // A pin already stunned keeps its wobble and timer; otherwise it gets a random
                    // wobble state and a timer of at least 20 ticks.
                    if (mode != 3) {
                        mode = 3;
                        int state = 1 + Math.abs(GameUtils.randomInt(3));
                        setState(state);
                        stateTimer = 20 + Math.abs(GameUtils.randomInt(40));
                        velX = velY = 0;
                    }
                    rcv.velX = 0;
                    rcv.velY = 0;
                    // Moves the neighbour to pinContactGap + 5120 world units (5 px plus the gap)
                    // from this pin's centre along ret.
                    rcv.worldX = worldX + GameUtils.scaleBy(BowlingScreen.pinContactGap + 5120, GameUtils.cosOf(ret));
                    rcv.worldY = worldY + GameUtils.scaleBy(BowlingScreen.pinContactGap + 5120, GameUtils.sinOf(ret));
                    rcv.screenX = rcv.worldX >> 10;
                    rcv.screenY = rcv.worldY >> 10;
                } else {
                    launch(ret - 180, speed);
                }
            }
        }
    }

    /**
     * Entering the tumble only when not already in it keeps the frame and spin of a pin that is
     * hit again. The heading gets jitter from randomInt(10) and is normalised before velX/velY are
     * derived; mode 2 then lets think() move the pin.
     */
    public void launch(int d, int initSpeed) {
        if (state != 4) {
            setState(4);
            turnStep = GameUtils.randomInt(2);
            animIndex = Math.abs(GameUtils.randomInt(stateFrames[4].length));
        }
        direction = GameUtils.normalizeAngle(d + GameUtils.randomInt(10));
        speed = initSpeed;
        velX = GameUtils.scaleBy(initSpeed, GameUtils.cosOf(direction));
        velY = GameUtils.scaleBy(initSpeed, GameUtils.sinOf(direction));
        mode = 2;
    }

    /**
     * Compares squared pixel distance with pinHitRadiusSq, avoiding a square root.
     */
    public boolean collidesWith(Actor a) {
        int dx = a.screenX - screenX;
        int dy = a.screenY - screenY;
        return dx * dx + dy * dy <= BowlingScreen.pinHitRadiusSq;
    }

    public boolean touchesBall() {
        // The shift binds after the subtraction, so the gap becomes pixels before squaring;
        // squaring world units could overflow int (a 200 px gap is 204800 units, whose square
        // exceeds 2^31).
        int dx = BowlingScreen.ballWorldX - worldX >> 10;
        int dy = BowlingScreen.ballWorldY - worldY >> 10;
        return dx * dx + dy * dy <= BowlingScreen.ballHitRadiusSq;
    }

    /**
     * Effects draw frames[animIndex] centred on their point (flying ones left-aligned). Pins draw
     * frames[frameIndex], offset by x, y and scaled through scaleToScreen, or draw their shadow
     * when isShadow is set.
     */
    public void draw(Graphics g, int x, int y, boolean isShadow) {
        if (decorative || flying || bonus || hidden) {
            if (bonus && pauseTimer > 0 || hidden && pauseTimer > 14) {
                return;
            }
            int offsetX = frames[0].width >> 1;
            if (flying) {
                offsetX = 0;
            }
            frames[animIndex].draw(g, screenX - offsetX, screenY - (frames[0].height >> 1));
            return;
        }
        // Stunned pins get a 1 px jitter matching the wobble frame.
        if (mode == 3) {
            int e = 1;
            switch (frameIndex) {
                case 0:
                    flipX = 0;
                    flipY = 0;
                    break;
                case 1:
                    flipX = -e;
                    flipY = 0;
                    break;
                case 2:
                    flipX = 0;
                    flipY = -e;
                    break;
                case 3:
                    flipX = e;
                    flipY = 0;
                    break;
                case 4:
                    flipX = 0;
                    flipY = e;
                    break;
            }
        }
        if (mode != 1) {
            if (isShadow) {
                // Shadows of pins that aren't flying sit 2 px further right and down; the shadow
                // image is also offset by ballRadius.
                int depth = 0;
                if (mode != 2) {
                    depth = 2;
                }
                BowlingScreen.bigPinShadow.draw(g,
                        (x + scaleToScreen((screenX + depth - BowlingScreen.ballRadius))),
                        (y + scaleToScreen((screenY + depth - BowlingScreen.ballRadius))));
            } else {
                frames[frameIndex].draw(g,
                        x + (scaleToScreen((screenX + dxTable[frameIndex])) - (frames[frameIndex].width >> 1)) + flipX,
                        y + (scaleToScreen((screenY + dyTable[frameIndex])) - (frames[frameIndex].height >> 1)) + flipY);
            }
        }
    }

    /**
     * Maps a coordinate from the 176 px wide layout to the real width unless screenScale is 1024;
     * e.g. 88 on a 128 px screen gives 88 * 128 / 176 = 64. Multiplying before dividing keeps
     * precision.
     */
    public static int scaleToScreen(int n) {
        if (BowlingScreen.screenScale == 1024) {
            return n;
        } else {
            return n * MainCanvas.screenWidth / 176;
        }
    }
}
