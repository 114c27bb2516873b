import static org.junit.Assert.fail;

/** Drives the running game as a player does: one key a frame, and waits on what the screen shows. */
public class Play {

    /**
     * Negative codes for the arrow, fire and soft keys, passed unchanged to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Whether the game state a test waits on holds. */
    public interface Condition {
        boolean holds();
    }

    public static void until(String what, Condition condition) {
        // Gives up after 60 s. fail throws out of the test with the name of what was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) {
        final int target = PowCanvas.frameCounter + n;
        until(n + " frames", new Condition() {
            public boolean holds() {
                // A pause also ends the wait, because no frame runs while paused and the wait
                // would otherwise run into the timeout.
                return PowCanvas.frameCounter >= target || PowCanvas.paused;
            }
        });
        sleep(5);
    }

    /** Presses one key: the game reads it in its next frame. */
    public static void press(int key) {
        // One frame first, so two presses never land in the same frame. Three frames after, so the
        // key's effect is in the state on return.
        frames(1);
        Main.gameScreen.keyPressed(key);
        frames(3);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** From the splash: sound off on the yes/no box, then a key on the title, to the main menu. */
    public static void toMainMenu() {
        toMainMenu(false);
    }

    /** From the splash: the yes/no box answered, then a key on the title, to the main menu. */
    public static void toMainMenu(boolean sound) {
        until("the sound box", new Condition() {
            public boolean holds() {
                return SplashScreen.splashPhase == 1;
            }
        });
        if (!sound) {
            // RIGHT moves the box's answer to no.
            press(RIGHT);
        }
        press(FIRE);
        until("the title", new Condition() {
            public boolean holds() {
                return SplashScreen.splashPhase == 2;
            }
        });
        press(FIRE);
        until("the main menu", new Condition() {
            public boolean holds() {
                return PowCanvas.screenState == 2 && PowCanvas.menuState[0] == 5;
            }
        });
        frames(2);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
