import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The shipped language files, loaded through the program's own start. */
public class ResourcesTest {
    // Word ids GameScreen and GinGameScreen read: soft keys, buy, demo, menus, about, player
    // names, table messages, scoreboard, buttons and guides.
    private static final int[][] READ = {{12, 14}, {17, 17}, {19, 19}, {21, 21}, {25, 25}, {29, 30}, {32, 37},
            {41, 44}, {46, 50}, {60, 61}, {68, 68}, {70, 70}, {80, 92}, {101, 107}, {109, 118}, {121, 124},
            {140, 169}, {174, 175}};

    /**
     * Each language is picked on the language menu (state 3), which loads its file on leaving. The
     * start passes state 3 only once, so the test goes back there from the sound prompt while the
     * game is suspended (hideNotify, as when the host hides it: the loop and every other reader
     * of the words stand still), reads the words, and resumes with a key. Every id with text in
     * en-GB, the scene's own included, must have text in all five.
     */
    @Test
    public void eachLanguageLoadsEveryWord() {
        GameScreen screen = Emulator.start();
        // Indexed by word id up to 175; it marks which ids have text in en-GB, the first file
        // checked.
        boolean[] used = new boolean[176];
        Hashtable backLabels = new Hashtable();
        // Pass 0 only picks language 0. Passes 1 to 5 check the file picked on the pass before,
        // and pass 5 picks nothing.
        for (int language = 0; language <= 5; language++) {
            if (language > 0) {
                Emulator.waitForState(8);
                screen.hideNotify();
                Emulator.frames(2);
                screen.changeState(3);
                String code = "language " + (language - 1) + " word ";
                for (int id = 12; id < used.length; id++) {
                    String word = GameScreen.getWord(id);
                    if (language == 1) {
                        used[id] = word != null && word.length() > 0;
                    } else if (used[id]) {
                        assertTrue(code + id, word != null && word.length() > 0);
                    }
                }
                for (int i = 0; i < READ.length; i++) {
                    for (int id = READ[i][0]; id <= READ[i][1]; id++) {
                        assertTrue(code + id, used[id]);
                    }
                }
                // Word 12 is the back soft-key label and differs per file, so five keys show five
                // distinct loads.
                backLabels.put(GameScreen.getWord(12), code);
                Emulator.key(Emulator.UP); // resumes; the key itself is dropped
            }
            if (language < 5) {
                // At most ten presses, so a missing entry fails the assertion below instead of
                // looping.
                for (int i = 0; i < 10 && screen.getSelectedCode() != language; i++) {
                    Emulator.key(Emulator.DOWN);
                }
                assertEquals(language, screen.getSelectedCode());
                Emulator.key(Emulator.FIRE);
            }
        }
        // five different files were loaded, not one five times
        assertEquals(5, backLabels.size());
    }
}
