import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The buy link, shown only when the descriptor sets C2M-URL-<code> and C2M-BuySetup: its main-menu
 * entry and text, and on the way out the URL handed to the platform.
 */
public class BuyTest {
    @Test
    public void buyEntryShowsItsTextAndExitHandsOnTheUrl() {
        // Set before start so the descriptor's buy keys are read.
        Emulator.descriptor = "src/test/resources/buy.jad";
        GameScreen screen = Emulator.startToMenu();
        assertEquals("Gin Rummy|Hearts|Spades|Options|Stats|About|" + GameScreen.getWord(30) + "|Exit|", MenusTest.menuText());
        MenusTest.choose(6);
        // Scene 15 shows the buy text; the right soft key goes back to the menu, scene 1000.
        assertEquals(15, screen.getSceneId());
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(1000, screen.getSceneId());

        // the demo screen on the way out offers the link on the left soft key
        MenusTest.choose(7);
        assertEquals(12, screen.getSceneId());
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(18, screen.getSceneId());
        Emulator.key(Emulator.SOFT_LEFT);
        // The MIDlet ends asynchronously; the URL is kept in pendingUrl for the platform.
        Emulator.waitUntil("the MIDlet to end", new Emulator.Condition() {
            public boolean met() {
                return GameScreen.instance == null;
            }
        });
        assertEquals("http://localhost/buy", MenusTest.field(screen, "pendingUrl"));
    }
}
