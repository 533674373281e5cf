import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The computer seats (SeatPlayer) answering CardGameEngine's requests, within the demo's 7 moves. */
public class SeatPlayerTest {
    /**
     * Cards run in suits of 13 with the ace first: 0 to 12 are spades, 26 to 38 clubs and 39 to 51
     * hearts.
     */
    private static final int QS = 11, AH = 39, KH = 51, AC = 26, KC = 38;

    @BeforeClass
    public static void startHost() {
        Emulator.start();
    }

    /** Every seat a computer at the given levels, dealt (processTurn of state 1). */
    private static CardGameEngine dealt(int type, int difficulty, int[] levels) {
        CardGameEngine game = new CardGameEngine(type, difficulty);
        for (int seat = 0; seat < game.seatCount; seat++) {
            game.assignSeat(seat, levels[seat]);
        }
        game.resetMatch();
        game.initRound();
        // State 1's turn deals, so the hands exist before give touches them.
        step(game);
        return game;
    }

    /** Moves the cards into the first slots of the seat's hand, swapping out of whichever hand holds them. */
    private static void give(CardGameEngine game, int seat, int[] cards) {
        byte[] mine = game.getHand(seat);
        for (int i = 0; i < cards.length; i++) {
            for (int other = 0; other < game.seatCount; other++) {
                byte[] hand = game.getHand(other);
                // The swap keeps each card in exactly one hand, because the slot's old card goes
                // where this one was.
                int at = CardUtil.indexOf((byte) cards[i], hand, hand.length);
                if (at >= 0) {
                    hand[at] = mine[i];
                }
            }
            mine[i] = (byte) cards[i];
        }
    }

    /**
     * One processTurn; checks that a computer card play was legal by the engine's own rule before
     * the play, that reactions are emote frames 1..8, and returns the messages.
     */
    private static int[][] step(CardGameEngine game) {
        int type = game.getGameType();
        boolean[] legal = null;
        // Legality is taken before processTurn, since the play changes the hand and the trick.
        // Play is state 5 in hearts and 3 in spades; gin has no trick.
        if (type != 3 && game.state == (type == 1 ? 5 : 3)) {
            legal = new boolean[52];
            byte[] hand = game.getHand(game.currentSeat);
            for (int slot = 0; slot < 13; slot++) {
                // Until broken, the lead may not be hearts (suit 3) in hearts or spades (suit 0)
                // in spades.
                if (game.isLegalPlay(slot, hand, 13, game.trumpBroken ? -1 : (type == 1 ? 3 : 0))) {
                    legal[hand[slot]] = true;
                }
            }
        }
        game.processTurn();
        // Holds up to 24 messages per turn.
        int[][] messages = new int[24][];
        int count = 0;
        int[] message = new int[3];
        while (game.pollMessage(message)) {
            if (message[0] == 50) {
                // outside play only the engine's own two of clubs
                assertTrue("card " + message[1], legal != null ? legal[message[1]] : message[1] == 27);
            }
            if (message[0] == 998) {
                assertTrue("frame " + message[1], message[1] >= 1 && message[1] <= 8);
            }
            // pollMessage refills the same array, so each entry is copied.
            messages[count++] = (int[]) message.clone();
        }
        int[][] result = new int[count][];
        System.arraycopy(messages, 0, result, 0, count);
        return result;
    }

    private static int find(int[][] messages, int type) {
        for (int i = 0; i < messages.length; i++) {
            if (messages[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    /** Steps to the demo's end (message 7), checking each play, and counts the card plays seen. */
    private static int playToDemoEnd(CardGameEngine game) {
        int plays = 0;
        // The bound makes a stuck engine fail instead of hang.
        for (int turn = 0; turn < 60; turn++) {
            int[][] messages = step(game);
            // Either message counts as one card play.
            if (find(messages, 50) >= 0 || find(messages, 105) >= 0) {
                plays++;
            }
            if (find(messages, 7) >= 0) {
                return plays;
            }
        }
        throw new AssertionError("no demo end");
    }

    @Test
    public void heartsPassesTheDangerousCardsAndPlaysOnlyLegalCards() {
        CardGameEngine game = dealt(1, 10, new int[] {3, 12, 6, 9});
        // queen of spades, ace and king of hearts, low clubs and diamonds
        give(game, 1, new int[] {27, QS, 28, AH, 29, 30, KH, 31, 32, 33, 14, 15, 16});
        // State 2 is passing; step until it is left.
        while (game.state == 2) {
            step(game);
        }
        int[] passed = {game.passedCards[1][0], game.passedCards[1][1], game.passedCards[1][2]};
        java.util.Arrays.sort(passed);
        assertArrayEquals(new int[] {QS, AH, KH}, passed);
        // No card may appear twice across the 52 slots after passing.
        boolean[] seen = new boolean[52];
        for (int seat = 0; seat < 4; seat++) {
            for (int slot = 0; slot < 13; slot++) {
                byte card = game.getHand(seat)[slot];
                assertFalse("card " + card, seen[card]);
                seen[card] = true;
            }
        }
        // The demo stops after seven plays.
        assertEquals(7, playToDemoEnd(game));
    }

    @Test
    public void heartsVoidSeatDumpsTheQueenAndTheNextDucks() {
        CardGameEngine game = dealt(1, 10, new int[] {12, 12, 12, 12});
        give(game, 1, new int[] {AC});
        give(game, 2, new int[] {QS, 1, 2, 40, 41, 42, 43, 44, 14, 15, 16, 17, 18});
        give(game, 3, new int[] {KC, 30});
        for (int seat = 0; seat < 4; seat++) {
            // give leaves its cards unsorted in the first slots, so sorting puts every hand back
            // in the engine's order.
            CardUtil.sortCards(game.getHand(seat), 13, false);
        }
        // seat 1 (the lead after dealer 0) has led the ace of clubs
        game.state = 5;
        game.trickCards[1] = AC;
        game.cardsInTrick = 1;
        game.currentSeat = 2;
        int[][] messages = step(game);
        // Seat 2 has no clubs, so it sheds the queen of spades. Seat 3 then plays the king under
        // the ace and loses the trick holding the queen.
        assertEquals(QS, messages[find(messages, 50)][1]);
        messages = step(game);
        assertEquals(KC, messages[find(messages, 50)][1]);
    }

    @Test
    public void spadesBidsWithinThirteenAndPlaysOnlyLegalCards() {
        CardGameEngine game = dealt(2, 3, new int[] {1, 8, 4, 12});
        // seat 2: the four top spades, three side aces and low cards; seat 3: nothing above a nine
        give(game, 2, new int[] {0, 12, 11, 10, 13, 26, 39, 14, 15, 16, 27, 28, 29});
        give(game, 3, new int[] {1, 2, 3, 4, 17, 18, 19, 20, 30, 31, 32, 40, 41});
        int[] bids = new int[4];
        // Bids run from seat 1, after dealer 0, round to seat 0; seat & 3 maps 4 to 0.
        for (int seat = 1; seat < 5; seat++) {
            int[][] messages = step(game);
            int at = find(messages, 300);
            assertEquals(seat & 3, messages[at][1]);
            bids[seat & 3] = messages[at][2];
            assertTrue(bids[seat & 3] >= 0 && bids[seat & 3] <= 13);
        }
        assertEquals(3, game.state);
        // The four top spades and three side aces bid 6 to 9, and seat 3's low hand bids at most
        // 2.
        assertTrue("bid " + bids[2], bids[2] >= 6 && bids[2] <= 9);
        assertTrue("bid " + bids[3], bids[3] <= 2);
        playToDemoEnd(game);
    }

    @Test
    public void spadesSeatBidsNilWhenItsPartnerBidThirteen() {
        CardGameEngine game = dealt(2, 3, new int[] {1, 8, 4, 12});
        give(game, 2, new int[] {0, 12, 11, 10, 13, 26, 39, 14, 15, 16, 27, 28, 29});
        // seat 0 has bid 13 (it bids before seat 2 when the dealer is 2 or 3)
        game.tricksBid[0] = 13;
        // Seat 1 bids first, so the second turn is seat 2's.
        step(game);
        int[][] messages = step(game);
        int at = find(messages, 300);
        assertEquals(2, messages[at][1]);
        assertEquals(0, messages[at][2]);
    }

    @Test
    public void ginSeatsDrawDiscardAndKeepTenCards() {
        CardGameEngine game = dealt(3, 7, new int[] {2, 11});
        playToDemoEnd(game);
        for (int seat = 0; seat < 2; seat++) {
            int held = 0;
            for (int slot = 0; slot < 11; slot++) {
                held += game.getHand(seat)[slot] >= 0 ? 1 : 0;
            }
            // Only the seat to move in state 4, after drawing, holds 11 cards.
            assertEquals(game.currentSeat == seat && game.state == 4 ? 11 : 10, held);
        }
    }

    /** Seat 0 (strength 22) holds the cards and is offered the upcard in the first-discard state. */
    private static CardGameEngine ginOffer(int[] cards, int upcard, int cardsLeft) {
        CardGameEngine game = dealt(3, 10, new int[] {12, 12});
        give(game, 0, cards);
        byte[] other = game.getHand(1);
        // If seat 1 holds the upcard, it gets the highest card nobody holds, counting down from
        // 51, so each card stays in one place.
        int at = CardUtil.indexOf((byte) upcard, other, 11);
        if (at >= 0) {
            // seat 1 gets a card nobody holds instead
            byte free = 51;
            while (free == upcard || CardUtil.indexOf(free, game.getHand(0), 11) >= 0 || CardUtil.indexOf(free, other, 11) >= 0) {
                free--;
            }
            other[at] = free;
        }
        game.trickCards[0] = (byte) upcard;
        // Stock size decides whether the seat waits or knocks.
        game.cardsLeft = cardsLeft;
        assertEquals(0, game.currentSeat);
        assertTrue(find(step(game), 104) >= 0);
        return game;
    }

    private static boolean knocks(CardGameEngine game) {
        assertEquals(4, game.state);
        return find(step(game), 106) >= 0;
    }

    @Test
    public void ginKnocksOnlyWithTenOrLessAndItsMeldsScore() {
        // ace to four of spades, three fives, nine-ten of hearts, king of clubs; the jack of hearts
        // is offered: gin, scored as gin
        CardGameEngine game = ginOffer(new int[] {0, 1, 2, 3, 17, 30, 43, 47, 48, 38}, 49, 30);
        assertTrue(knocks(game));
        // the knocker's melds, the other's melds, then lay-off and scoring as gin
        assertTrue(find(step(game), 108) >= 0);
        assertTrue(find(step(game), 108) >= 0);
        assertTrue(find(step(game), 110) >= 0);
        assertEquals(0, game.scoreHand(game.getHand(0), game.getMelds(0), false));

        // seven of clubs left over: waits with a full stock, knocks near its end
        int[] seven = {0, 1, 2, 17, 30, 43, 47, 48, 32, 38};
        // The same hand waits with 30 cards in the stock and knocks on 7 deadwood with 10.
        assertFalse(knocks(ginOffer(seven, 49, 30)));
        game = ginOffer(seven, 49, 10);
        assertTrue(knocks(game));
        assertTrue(find(step(game), 108) >= 0);
        assertEquals(7, game.scoreHand(game.getHand(0), game.getMelds(0), false));

        // too much deadwood never knocks
        assertFalse(knocks(ginOffer(new int[] {0, 1, 2, 47, 48, 17, 30, 37, 25, 20}, 49, 10)));
    }
}
