package mac;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and drives it: through the frame thread,
 * or, once a test takes over, one frame at a time with keys pressed on the canvas.
 */
class Midlet {

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "mac.SkyFortress"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 5 && GameCanvas.menuState == 0;
            }
        }, 30000);
    }

    /** Starts the MIDlet, then stops its frame thread so that the test steps the frames. */
    static void startAndTakeOver() throws Exception {
        start();
        takeOver();
    }

    static void takeOver() throws InterruptedException {
        GameCanvas.stopGame();
        Thread.sleep(300);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            SkyFortress.game.frame();
        }
    }

    static int code(int gameAction) {
        return SkyFortress.game.getKeyCode(gameAction);
    }

    /** Presses and lets go of a key within one frame. */
    static void press(int keyCode) {
        SkyFortress.game.keyPressed(keyCode);
        SkyFortress.game.keyReleased(keyCode);
        frames(1);
    }

    /** Holds a key down for a number of frames, then lets go of it. */
    static void hold(int keyCode, int count) {
        SkyFortress.game.keyPressed(keyCode);
        frames(count);
        SkyFortress.game.keyReleased(keyCode);
    }

    static final int LEFT_SOFT = -6;

    /** From the title, the first item: a new run of stage 0, set up and in play. */
    static void newGame() {
        GameCanvas.gameState = 5;
        GameCanvas.menuState = 0;
        GameCanvas.menuIndex = 0;
        MainGame.transitionTicks = 0;
        press(code(Canvas.FIRE));
        frames(3);
    }
}
