import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/**
 * The scene's menus as a user meets them after the sound prompt: the main menu, options kept
 * across starts, stats, about, pause, the back-buffered paint settings and exit. The methods run in
 * name order on one started MIDlet; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int MAIN = 1000, OPTIONS = 1001, STATS = 1002;

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on the object's own class, not inherited
            // ones.
            Field f = owner.getClass().getDeclaredField(name);
            // Lets the test read private fields.
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Static, so only the first test run in the class walks the start.
     */
    private static boolean started;

    /** The first call walks the start to the main menu; later ones find the MIDlet there. */
    static GameScreen menu() {
        if (!started) {
            started = true;
            Emulator.startToMenu();
        }
        assertEquals(MAIN, GameScreen.instance.getSceneId());
        return GameScreen.instance;
    }

    static IntroScreen scene() {
        return (IntroScreen) field(GameScreen.instance, "scene");
    }

    /** Moves the menu cursor to the row (keys wrap), then selects it. */
    static void choose(int row) {
        GameScreen screen = GameScreen.instance;
        // Keys wrap, so DOWN reaches any row. Twelve presses bound the search, and the assert
        // catches a row never reached.
        for (int i = 0; i < 12 && screen.getSelected() != row; i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(row, screen.getSelected());
        Emulator.key(Emulator.FIRE);
    }

    /** Taps the middle of a touch box the screen has set (4 and 5 the soft keys, 6 on the rows). */
    static void tapBox(int id) {
        int[] box = ((int[][]) field(GameScreen.instance, "touchBoxes"))[id];
        // -999 marks a box the screen has not set.
        assertTrue("touch box " + id, box[0] != -999);
        // + binds before >>, so each coordinate is a midpoint: a box of 10, 20, 50, 40 is tapped
        // at 30, 30.
        Emulator.tap(box[0] + box[2] >> 1, box[1] + box[3] >> 1);
    }

    static String menuText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.instance.getMenuCount(); i++) {
            text.append(GameScreen.instance.getMenuLabel(i)).append('|');
        }
        return text.toString();
    }

    static String listText() {
        Vector lines = (Vector) GameScreen.instance.getListData();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i)).append('|');
        }
        return text.toString();
    }

    /** What the next start reads: the scene's record, through the start's own loading code. */
    static IntroScreen nextStart() {
        // A fresh scene reads the record as a new start would, and the running scene is left as it
        // is.
        IntroScreen fresh = new IntroScreen();
        fresh.loadStats();
        return fresh;
    }

    @Test
    public void a_mainMenuThenOptionsChangeAndAreKept() throws Exception {
        GameScreen screen = menu();
        assertEquals(MAIN, screen.getSceneId());
        assertEquals("Gin Rummy|Hearts|Spades|Options|Stats|About|Exit|", menuText());
        // first start: no record, so the defaults
        assertEquals(null, GameScreen.loadData());
        // by pointer: a tap on a row moves the cursor there, a second tap selects it
        tapBox(6 + 3);
        assertEquals(3, screen.getSelected());
        assertEquals(MAIN, screen.getSceneId());
        tapBox(6 + 3);
        assertEquals(OPTIONS, screen.getSceneId());
        assertEquals("Sound: Off|Difficulty: Normal|Gin Rummy tips: On|Hearts tips: On|Spades tips: On|", menuText());

        // sound goes through GameScreen's toggle (state 11) and its settings record
        choose(0);
        Emulator.waitForState(OPTIONS);
        assertTrue(screen.isSoundEnabled());
        assertEquals("Sound: On", screen.getMenuLabel(0));
        assertEquals(1, soundRecord());
        choose(0);
        Emulator.waitForState(OPTIONS);
        assertEquals(0, soundRecord());

        // Difficulty cycles Normal, Hard, Easy. The record holds 2 for Hard and 0 for Easy.
        choose(1);
        assertEquals("Difficulty: Hard", screen.getMenuLabel(1));
        assertEquals(1, screen.getSelected());
        assertEquals(2, nextStart().difficulty);
        choose(1);
        assertEquals("Difficulty: Easy", screen.getMenuLabel(1));
        assertEquals(0, nextStart().difficulty);

        choose(2);
        choose(4);
        assertEquals("Gin Rummy tips: Off", screen.getMenuLabel(2));
        assertEquals("Spades tips: Off", screen.getMenuLabel(4));
        // All tips on reads 14. Gin and spades off leaves 4, so gin and spades hold the 2 and 8
        // bits.
        assertEquals(4, nextStart().guideFlags);
        choose(2);
        choose(4);
        assertEquals(14, nextStart().guideFlags);

        // the bottom right is the back soft key
        tapBox(5);
        assertEquals(MAIN, screen.getSceneId());
        // Back returns with the cursor still on Options.
        assertEquals(3, screen.getSelected());
    }

    private static int soundRecord() throws Exception {
        // Opened with false, so this throws if no settings store exists yet. Byte 1 of record 1
        // holds the sound setting.
        RecordStore store = RecordStore.openRecordStore("game.save_0", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        return settings[1];
    }

    /**
     * The trial check keeps games from counting a result, so the counts are set on the scene and
     * saved as a result saves them.
     */
    @Test
    public void b_statsAreSavedAndShown() {
        GameScreen screen = menu();
        IntroScreen scene = scene();
        scene.ginWins = 5;
        scene.ginLosses = 1;
        scene.heartsWins = 2;
        scene.heartsLosses = 7;
        scene.spadesWins = 3;
        scene.spadesLosses = 4;
        scene.saveStats();
        IntroScreen next = nextStart();
        assertEquals(5, next.ginWins);
        assertEquals(1, next.ginLosses);
        assertEquals(2, next.heartsWins);
        assertEquals(7, next.heartsLosses);
        assertEquals(3, next.spadesWins);
        assertEquals(4, next.spadesLosses);
        // The same record carries the difficulty.
        assertEquals(scene.difficulty, next.difficulty);

        choose(4);
        assertEquals(STATS, screen.getSceneId());
        assertEquals("Stats", screen.getMenuTitle());
        assertEquals("Gin Rummy|Wins: 5|Losses: 1||Hearts|Wins: 2|Losses: 7||Spades|Wins: 3|Losses: 4|", listText());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(MAIN, screen.getSceneId());

        // a short record (an older or broken one) keeps the defaults for what it lacks
        GameScreen.saveData(new byte[]{2});
        next = nextStart();
        assertEquals(2, next.difficulty);
        assertEquals(14, next.guideFlags);
        assertEquals(0, next.ginWins);
        // Writes the full record again, so later starts read the counts and not the short record.
        scene.saveStats();
    }

    @Test
    public void c_aboutShowsNameVersionAndVendor() {
        GameScreen screen = menu();
        choose(5);
        assertEquals(10, screen.getSceneId());
        String about = listText();
        assertTrue(about, about.indexOf("CardPack") >= 0);
        assertTrue(about, about.indexOf("1.0.0") >= 0);
        assertTrue(about, about.indexOf("Sample Studio") >= 0);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(MAIN, screen.getSceneId());
    }

    /** Hidden by the host, the game shows its suspend screen; a key only resumes it. */
    @Test
    public void d_pauseHoldsTheGameUntilAKey() {
        GameScreen screen = menu();
        int selected = screen.getSelected();
        // hideNotify is what the host calls when it hides the screen.
        screen.hideNotify();
        assertEquals(Boolean.TRUE, field(screen, "paused"));
        Emulator.key(Emulator.DOWN);
        // The DOWN only resumes: the cursor and the scene stay where they were.
        assertEquals(Boolean.FALSE, field(screen, "paused"));
        assertEquals(selected, screen.getSelected());
        assertEquals(MAIN, screen.getSceneId());
    }

    /**
     * Device settings 208 (landscape) and 278 (strict) paint each frame through a back buffer; the
     * screen must show the same frame as a direct paint. The settings change on the host's event
     * thread, between two paints.
     */
    @Test
    public void e_backBufferedPaintsShowTheCurrentFrame() throws Exception {
        final GameScreen screen = menu();
        // The cursor moves between the primed buffer and the capture, so a buffer left unrepainted
        // would differ from the direct frame.
        Emulator.key(Emulator.DOWN);
        int[] direct = shownFrame();
        Emulator.key(Emulator.UP);
        for (int mode = 0; mode < 2; mode++) {
            final boolean strict = mode == 1;
            // callSerially runs the change on the host's event thread, between two paints.
            onEventThread(new Runnable() {
                public void run() {
                    // the buffer starts as the screen stands, as it does when the setting is on from the start
                    Image copy = Image.createImage(screen.getWidth(), screen.getHeight());
                    // The copy holds the frame from before the DOWN below, so a stale buffer would
                    // show.
                    copy.getGraphics().drawImage(screenImage(), 0, 0, 0);
                    try {
                        Field buffer = GameScreen.class.getDeclaredField("backBuffer");
                        buffer.setAccessible(true);
                        buffer.set(screen, copy);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    // Mode 0 turns on landscape alone, mode 1 strict alone.
                    ConfigReader.landscape = !strict;
                    ConfigReader.strictMode = strict;
                }
            });
            Emulator.key(Emulator.DOWN);
            int[] shown = shownFrame();
            Emulator.key(Emulator.UP);
            // Both settings are cleared before the assert, so a failure still leaves later tests
            // painting directly.
            onEventThread(new Runnable() {
                public void run() {
                    ConfigReader.landscape = false;
                    ConfigReader.strictMode = false;
                }
            });
            assertTrue(strict ? "strict" : "landscape", Arrays.equals(direct, shown));
        }
    }

    private static void onEventThread(Runnable change) {
        Display.getDisplay((MIDlet) field(GameScreen.instance, "midlet")).callSerially(change);
        Emulator.frames(3);
    }

    private static Image screenImage() {
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }

    /**
     * The screen above the soft-key labels, whose text each paint draws again over itself. A paint
     * that races the game loop can leave a frame part drawn, so the screen is painted again until
     * two frames agree.
     */
    private static int[] shownFrame() {
        int[] frame = capture();
        // Up to five repaints, each compared with the capture before it.
        for (int i = 0; i < 5; i++) {
            GameScreen.instance.markDirty();
            int[] again = capture();
            if (Arrays.equals(frame, again)) {
                break;
            }
            frame = again;
        }
        return frame;
    }

    private static int[] capture() {
        Emulator.frames(3);
        Image shown = screenImage();
        // Only the rows above getBottomY are compared.
        int rows = GameScreen.instance.getBottomY();
        int[] pixels = new int[shown.getWidth() * rows];
        shown.getRGB(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), rows);
        return pixels;
    }

    @Test
    public void z_exitAsksThenLeavesThroughTheDemoScreen() {
        GameScreen screen = menu();
        choose(6);
        // Scene 12 asks whether to exit. SOFT_RIGHT declines.
        assertEquals(12, screen.getSceneId());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(MAIN, screen.getSceneId());
        // The cursor stays on Exit, so FIRE asks again.
        assertEquals(6, screen.getSelected());
        Emulator.key(Emulator.FIRE);
        assertEquals(12, screen.getSceneId());
        // SOFT_LEFT confirms. Scene 18 shows before the MIDlet ends, and no test can follow this
        // one.
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(18, screen.getSceneId());
        Emulator.waitUntil("the MIDlet to end", new Emulator.Condition() {
            public boolean met() {
                return GameScreen.instance == null;
            }
        });
        assertNull(GameScreen.instance);
    }
}
