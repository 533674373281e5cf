import org.microemu.app.Headless;

/**
 * Starts the real CardPack MIDlet in MicroEmulator's headless host (240x320, in-memory RMS) once
 * per test JVM, with --usesystemclassloader so the test sees the same GameScreen, and drives it
 * with key and pointer events the way the emulator's own event thread does.
 */
public final class Emulator {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static GameScreen screen;
    /** The descriptor the next start reads; a test class may point it at its own. */
    public static String descriptor = "CardPack.jad";

    private Emulator() {
    }

    /**
     * Starts CardPack with the descriptor and waits for the language menu, or for what follows it
     * when the descriptor lists one language.
     */
    public static synchronized GameScreen start() {
        // Only the first call starts the host and reads descriptor. Later calls return the same
        // screen whatever descriptor holds.
        if (screen == null) {
            final String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                    descriptor, "CardPack"};
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(args);
                }
            }, "emulator");
            // A daemon thread does not keep the JVM alive once the tests finish.
            host.setDaemon(true);
            host.start();
            waitUntil("language menu", new Condition() {
                public boolean met() {
                    // Any scene from 3 up ends the wait, which also covers a start that skips the
                    // picker.
                    return GameScreen.instance != null && GameScreen.instance.getSceneId() >= 3;
                }
            });
            screen = GameScreen.instance;
        }
        return screen;
    }

    /** Starts CardPack and walks the start: first language, splash screens, sound off. */
    public static GameScreen startToMenu() {
        start();
        // FIRE takes the first language.
        key(FIRE);
        waitForState(8);
        // DOWN then FIRE picks the second answer of the sound prompt, leaving sound off as
        // MenusTest expects.
        key(DOWN);
        key(FIRE);
        waitUntil("the scene's states", new Condition() {
            public boolean met() {
                return screen.getSceneId() >= 1000;
            }
        });
        frames(3);
        return screen;
    }

    public interface Condition {
        boolean met();
    }

    public static void waitUntil(String what, Condition condition) {
        // Fails after 20 seconds, polling every 20 ms. The message carries the scene id reached.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (GameScreen.instance != null ? " (state " + GameScreen.instance.getSceneId() + ")" : ""));
            }
            sleep(20);
        }
    }

    public static void waitForState(final int state) {
        waitUntil("state " + state, new Condition() {
            public boolean met() {
                return screen.getSceneId() == state;
            }
        });
    }

    /** Presses and releases a key, leaving the game loop a few frames to see each. */
    public static void key(int keyCode) {
        screen.keyPressed(keyCode);
        // Two frames between press and release, so the loop sees the key held.
        frames(2);
        screen.keyReleased(keyCode);
        frames(2);
    }

    /** Touches the screen at x,y for a few frames, then lifts the finger there. */
    public static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        frames(3);
        screen.pointerReleased(x, y);
        frames(2);
    }

    public static void frames(int count) {
        // A frame is counted as 80 ms.
        sleep(count * 80L);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption fails the test.
            throw new AssertionError(e);
        }
    }
}
