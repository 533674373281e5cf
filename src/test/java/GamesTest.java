import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The card tables reached from the main menu, played with keys and the pointer as a user plays
 * them, through the computer turns to the demo's 7-move end and its final scoreboard, whose
 * confirm leads back to the main menu; the in-game menu; the guide; a new match after a finished
 * one. Methods run in name order on one started MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamesTest {
    static final int MAIN = 1000, GAME_MENU = 1900;

    static GinGameScreen table() {
        return (GinGameScreen) MenusTest.field(MenusTest.scene(), "table");
    }

    static int state() {
        return GameScreen.instance.getSceneId();
    }

    /** Waits for the player's turn on the table, or for the final scoreboard. */
    static boolean playerTurn(final int finalScene) {
        Emulator.waitUntil("the player's turn", new Emulator.Condition() {
            public boolean met() {
                CardGameEngine game = table().game;
                // game is null until the table has set up its engine.
                return state() == finalScene || game != null && game.isWaitingForInput() && game.currentSeat == 0;
            }
        });
        // Returns false once the final scoreboard shows, which ends the play loops.
        return state() != finalScene;
    }

    /** The final scoreboard's confirm posts 1902, which goes back to the main menu. */
    static void leaveScoreboard(int finalScene) {
        assertEquals(finalScene, state());
        Emulator.frames(3);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(MAIN);
    }

    static int guideTopic() {
        return ((Integer) MenusTest.field(table(), "guideTopic")).intValue();
    }

    @Test
    public void a_guideShowsScrollsAndCloses() {
        MenusTest.menu();
        IntroScreen scene = MenusTest.scene();
        MenusTest.choose(0);
        // Row 0 starts gin, which is selectedGame 3.
        assertEquals(3, scene.selectedGame);
        Emulator.waitUntil("the first guide", new Emulator.Condition() {
            public boolean met() {
                return guideTopic() != 0;
            }
        });
        // showGuide sets the topic before it hands its text on: its frame ends first
        final long frame = GameScreen.instance.frameCount;
        Emulator.waitUntil("the guide's frame to end", new Emulator.Condition() {
            public boolean met() {
                return GameScreen.instance.frameCount > frame;
            }
        });
        // a guide too long for the box scrolls as far as its last lines
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        // Forty lines replace the guide text, more than the box shows.
        scene.showMessage(text.toString(), 0, 0, 0);
        assertTrue(scene.guideScrollMax > 20);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        // Each key scrolls one line, so three DOWNs give scroll 3.
        assertEquals(3, ((Integer) MenusTest.field(table(), "guideScroll")).intValue());
        // drawGuide sets the close box on the box's top quarter
        Emulator.tap(IntroScreen.centerX, scene.headerHeight + 50);
        // Topic 0 means no guide is showing.
        assertEquals(0, guideTopic());

        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(GAME_MENU, state());
        MenusTest.choose(2);
        assertEquals(MAIN, state());

        // the games that follow play without tips (MenusTest turns them off through Options)
        scene.guideFlags = 0;
    }

    /** Hearts with keys: three cards passed, then a playable card on each turn. */
    @Test
    public void b_heartsInGameMenuThenPlayToTheEnd() {
        MenusTest.menu();
        MenusTest.choose(1);
        assertEquals(1, MenusTest.scene().selectedGame);
        assertTrue(playerTurn(2207));
        // The player first acts in 2202. 2207 is the final scoreboard.
        assertEquals(2202, state());

        // the in-game menu (its soft key tapped) goes on with the game where it was left
        MenusTest.tapBox(5);
        assertEquals(GAME_MENU, state());
        assertEquals(2, GameScreen.instance.getRightLabelId());
        assertEquals(0, GameScreen.instance.getSelected());
        MenusTest.tapBox(6);
        assertEquals(2202, state());
        assertEquals(7, GameScreen.instance.getRightLabelId());

        // FIRE marks a card and RIGHT moves on, three cards in all. DOWN then reaches 2203, where
        // FIRE passes them.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        assertEquals(2203, state());
        Emulator.key(Emulator.FIRE);
        while (playerTurn(2207)) {
            // Each turn, FIRE plays the card under the cursor until the final scoreboard 2207
            // shows.
            Emulator.key(Emulator.FIRE);
        }
        leaveScoreboard(2207);
    }

    /** Spades with keys: a bid, then cards; quitting from the in-game menu ends the match. */
    @Test
    public void c_spadesQuitThenPlayToTheEnd() {
        MenusTest.menu();
        MenusTest.choose(2);
        assertEquals(2, MenusTest.scene().selectedGame);
        // the table plays at the difficulty of the options
        assertEquals(MenusTest.scene().difficulty, table().difficulty);
        assertTrue(playerTurn(2305));
        // SOFT_RIGHT opens the in-game menu, whose row 2 quits to the main menu.
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(GAME_MENU, state());
        MenusTest.choose(2);
        assertEquals(MAIN, state());

        // The same row starts a new spades match.
        MenusTest.choose(2);
        assertTrue(playerTurn(2305));
        assertEquals(2301, state());
        // DOWN then FIRE settles the bid in 2301 before the card turns.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        while (playerTurn(2305)) {
            Emulator.key(Emulator.FIRE);
        }
        leaveScoreboard(2305);
    }

    /**
     * Gin by pointer: tap a pile to draw, then drag a card of the hand onto the discard pile.
     * Positions are those of GinGameScreen's 240x320 layout (piles at y 105, the hand below).
     */
    @Test
    public void d_ginByPointerToTheEnd() {
        MenusTest.menu();
        MenusTest.choose(0);
        assertEquals(3, MenusTest.scene().selectedGame);
        GameScreen screen = GameScreen.instance;
        int discards = 0;
        while (playerTurn(2112)) {
            CardGameEngine game = table().game;
            // Any turn not in state 2 or 3 is taken as a discard.
            if (game.state == 2) {
                // the offered upcard sits alone in the middle
                Emulator.tap(120, 110);
            } else if (game.state == 3) {
                // the stock, left of the discard pile
                Emulator.tap(74, 110);
            } else {
                // Pressed on the hand's middle card, dragged up in two steps with frames between,
                // and released on the discard pile at x 167.
                screen.pointerPressed(120, 165);
                Emulator.frames(3);
                screen.pointerDragged(120, 130);
                Emulator.frames(3);
                screen.pointerDragged(167, 105);
                Emulator.frames(3);
                screen.pointerReleased(167, 105);
                discards++;
            }
            Emulator.frames(4);
        }
        // At least three turns ended in a dragged discard.
        assertTrue(discards >= 3);
        leaveScoreboard(2112);
    }

    /**
     * The demo stops before a match can end, so the engine is brought to the state a finished
     * match leaves while the host holds the game still, and left through 1902 as the final
     * scoreboard leaves it. Hearts chosen again is a new match, at the difficulty now set.
     */
    @Test
    public void e_finishedMatchIsFollowedByANewMatch() {
        MenusTest.menu();
        MenusTest.choose(1);
        assertTrue(playerTurn(2207));
        GameScreen screen = GameScreen.instance;
        // hideNotify holds the game loop still while the engine is changed under it.
        screen.hideNotify();
        Emulator.frames(2);
        CardGameEngine finished = table().game;
        // Totals past the limit with a single lowest, so isMatchOver holds.
        finished.totalScores = new int[] {40, 70, 100, 130};
        finished.state = 10;
        assertTrue(finished.isMatchOver());
        // Posts 1902, as the final scoreboard's confirm does.
        screen.changeState(1902);
        Emulator.key(Emulator.UP); // resumes; the key itself is dropped
        assertEquals(MAIN, state());

        // Set after the finished match, this difficulty must reach the new engine.
        MenusTest.scene().difficulty = 2;
        MenusTest.choose(1);
        assertTrue(playerTurn(2207));
        CardGameEngine game = table().game;
        // A new match starts from zero totals, not from the finished ones.
        assertArrayEquals(new int[] {0, 0, 0, 0}, game.totalScores);
        // Read through the private field. The test expects 10 for the scene's setting of 2.
        assertEquals(Integer.valueOf(10), MenusTest.field(game, "difficulty"));
    }
}
