import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The deck, trick, pass and gin meld rules of GameBase and CardUtil, driven through CardGameEngine. */
public class CardRulesTest {

    @BeforeClass
    public static void startHost() {
        // Only the first start in the JVM runs the host; later calls find it running and return
        // the same screen.
        Emulator.start();
    }

    /** An engine of the given type with every seat driven by input, so no SeatPlayer is asked. */
    private static CardGameEngine engine(int type) {
        CardGameEngine game = new CardGameEngine(type, 7);
        for (int seat = 0; seat < game.seatCount; seat++) {
            game.assignSeat(seat, -1);
        }
        return game;
    }

    private static byte[][] dealHearts() {
        CardGameEngine game = engine(1);
        game.initRound();
        game.processTurn();
        byte[][] hands = new byte[4][];
        for (int seat = 0; seat < 4; seat++) {
            // A copy, so the two deals are compared as snapshots and not through arrays the
            // engines keep.
            hands[seat] = (byte[]) game.getHand(seat).clone();
        }
        return hands;
    }

    @Test
    public void demoDealRepeatsAndDealsEveryCardOnce() {
        // Two separate engines built with the same arguments must deal the same hands.
        byte[][] first = dealHearts();
        byte[][] second = dealHearts();
        boolean[] seen = new boolean[52];
        for (int seat = 0; seat < 4; seat++) {
            assertArrayEquals(first[seat], second[seat]);
            for (int slot = 0; slot < 13; slot++) {
                byte card = first[seat][slot];
                // Four hands of 13 fill 52 slots, so with no repeats and every card in 0..51 each
                // card is dealt exactly once.
                assertTrue("card " + card, card >= 0 && card < 52 && !seen[card]);
                seen[card] = true;
            }
        }
    }

    @Test
    public void heartsPassSortsEmptySlotsOutAndReachesTheTargets() {
        CardGameEngine game = engine(1);
        game.initRound();
        game.processTurn();
        // Every seat is driven by input, so each of the four seats sends the same action before
        // the pass goes through.
        for (int seat = 0; seat < 4; seat++) {
            assertTrue(game.sendAction(1, 7));
            game.processTurn();
        }
        boolean[] seen = new boolean[52];
        for (int seat = 0; seat < 4; seat++) {
            byte[] hand = game.getHand(seat);
            int target = game.passTarget(seat);
            for (int card = 0; card < 3; card++) {
                // Each of the three cards a seat passed now sits in the hand of its passTarget.
                assertTrue(CardUtil.indexOf(game.passedCards[seat][card], game.getHand(target), 13) >= 0);
            }
            for (int slot = 0; slot < 13; slot++) {
                // No slot is left empty (-1) after three cards leave and three arrive.
                assertTrue(hand[slot] >= 0 && !seen[hand[slot]]);
                seen[hand[slot]] = true;
                if (slot > 0) {
                    // The key suit*13 - rank rises with suit and falls with rank, and two suits
                    // never overlap: suit 0 spans -12..0 and suit 1 spans 1..13. Strictly rising
                    // keys mean suit order, then higher rank first.
                    int previous = CardUtil.getSuit(hand[slot - 1]) * 13 - CardUtil.getRank(hand[slot - 1]);
                    assertTrue("suit, then rank downwards", previous < CardUtil.getSuit(hand[slot]) * 13 - CardUtil.getRank(hand[slot]));
                }
            }
        }
    }

    @Test
    public void trickGoesToTheHighestOfTheLeadSuitAceHighUnlessTrumped() {
        CardGameEngine game = engine(2);
        game.initRound();
        game.processTurn(); // deals; the seat after dealer 0 leads
        byte kingOfDiamonds = CardUtil.makeCard((byte) 1, (byte) 12);
        game.trickCards[1] = kingOfDiamonds;
        game.trickCards[2] = CardUtil.makeCard((byte) 1, (byte) 0); // ace of diamonds
        game.trickCards[3] = CardUtil.makeCard((byte) 2, (byte) 0); // ace of clubs, off suit
        // Seat 0 has not played. Among the diamonds seat 1 led, the ace beats the king, and the
        // ace of clubs is off suit.
        game.trickCards[0] = -1;
        assertEquals(2, game.findWinningSeat(0));
        // With suit 0 named as trump, even the two of spades takes the trick.
        game.trickCards[0] = CardUtil.makeCard((byte) 0, (byte) 1); // two of spades
        assertEquals(0, game.findWinningSeat(0));
        // -1 names no trump, so the spade counts only as off suit.
        assertEquals(2, game.findWinningSeat(-1));
        // getRank ranks aces high: the ace made with rank 0 reads as 12.
        assertEquals(12, CardUtil.getRank(game.trickCards[2]));
        // An empty slot (-1) has suit -1, which matches no lead.
        assertEquals(-1, CardUtil.getSuit((byte) -1));
    }

    /** Past the limit the lowest total wins, even after two higher seats tied; a tie for the lowest plays on. */
    @Test
    public void heartsMatchGoesToTheLowestTotalUnlessThatIsTied() {
        // In both rows seat 3 is past the limit at 110. The first row has a single lowest total
        // (30) below a tie at 50. The second ties at the lowest (30).
        int[][] totals = {{50, 50, 30, 110}, {30, 30, 50, 110}};
        for (int i = 0; i < totals.length; i++) {
            CardGameEngine game = engine(1);
            game.totalScores = totals[i];
            game.state = 7;
            game.processTurn();
            game.processTurn();
            assertEquals(i == 0, game.isMatchOver());
        }
    }

    /** A missed spades bid keeps the bags banked before; with a broken nil's tricks they reach the penalty. */
    @Test
    public void spadesMissedBidKeepsTheBankedBags() {
        CardGameEngine game = engine(2);
        game.initRound();
        game.processTurn();
        // Reflection returns the engine's own array, so setting bags[0] here changes what the
        // scoring reads.
        int[] bags = (int[]) MenusTest.field(game, "teamBags");
        bags[0] = 9;
        // Seat 0 bids nil and takes 3 tricks, which breaks the nil. Seat 2 bids 4 and takes 3.
        int[] bids = {0, 3, 4, 3};
        int[] tricks = {3, 3, 3, 4};
        for (int seat = 0; seat < 4; seat++) {
            game.tricksBid[seat] = bids[seat];
            game.roundScores[seat] = tricks[seat];
        }
        // With the trick number and state set here, one processTurn scores the round from the bids
        // and tricks above.
        game.trickNumber = 12;
        game.state = 4;
        game.processTurn();
        // 9 banked, 3 from the nil and 1 short of the bid: 11, so one penalty and 1 left
        assertEquals(1, bags[0]);
        // The 4 bid tricks missed cost 10 each, then 100 for the broken nil and 100 for the bag
        // penalty.
        assertEquals(-40 - 100 - 100, game.totalScores[0]);
    }

    private static final byte[] KNOCKER = {43, 44, 45, 9, 22, 35, 36, 37, 38, 13, 25}; // 5-7 hearts, 10s, J-K clubs, ace of diamonds; discards king of diamonds
    private static final byte[] KNOCKER_GIN = {43, 44, 45, 9, 22, 35, 27, 28, 29, 30, 25}; // 2-5 clubs instead
    private static final byte[] OPPONENT = {41, 42, 46, 48, 3, 4, 5, 12, 24, 26, -1}; // 3 4 8 10 hearts, 4-6 spades, K spades, Q diamonds, A clubs

    /** Seat 0 knocks, both seats submit the melds findMelds gave them, seat 1 lays off, the round scores. */
    private static CardGameEngine knock(byte[] knocker, byte[] opponent) {
        CardGameEngine game = engine(3);
        // Hands hold 11 slots. The opponent's last slot is empty (-1), so that hand holds 10
        // cards.
        System.arraycopy(knocker, 0, game.getHand(0), 0, 11);
        System.arraycopy(opponent, 0, game.getHand(1), 0, 11);
        game.state = 4;
        game.currentSeat = 0;
        // Seat 0 knocks while discarding card 25. Both seats then owe their melds (state 5).
        assertTrue(game.sendAction(4, 25));
        game.processTurn();
        assertEquals(5, game.state);
        for (int seat = 0; seat < 2; seat++) {
            // The engine reaches state 6 only after both seats have sent theirs.
            assertTrue(game.doAction(262144, seat, game.getMelds(seat)));
            game.processTurn();
        }
        assertEquals(6, game.state);
        game.processTurn();
        assertEquals(7, game.state);
        return game;
    }

    private static int meldOf(CardGameEngine game, int seat, int card) {
        // The meld number of the slot holding the card: 0 is deadwood, and -n is a card laid off
        // on the knocker's meld n.
        return game.getMelds(seat)[CardUtil.indexOf((byte) card, game.getHand(seat), 11)];
    }

    @Test
    public void findMeldsTakesTheSplitWithLeastDeadwood() {
        CardGameEngine game = engine(3);
        // four sevens, 5 6 clubs, J Q K spades, two of hearts: the set of four leaves 13 deadwood,
        // a set of three sevens beside the 5-7 clubs run leaves 2
        byte[] hand = game.getHand(0);
        byte[] cards = {6, 19, 32, 45, 30, 31, 10, 11, 12, 40, -1};
        // Slot 10 is empty. findMelds returns the deadwood of the split it keeps.
        System.arraycopy(cards, 0, hand, 0, 11);
        byte[] melds = game.getMelds(0);
        assertEquals(2, game.findMelds(melds, hand, 3, 0));
        assertEquals(2, game.scoreHand(hand, melds, false));
        // The 7 of clubs sits in the run with the 5 and 6 of clubs, not in the set.
        assertEquals(meldOf(game, 0, 30), meldOf(game, 0, 32));
        assertEquals(0, meldOf(game, 0, 40));
        // melds come first, numbered 1, 2, 3 in order, then the deadwood and the empty slot
        byte[] order = {1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0};
        assertArrayEquals(order, melds);
        // The reorder leaves the empty slot last.
        assertEquals(-1, hand[10]);
    }

    @Test
    public void deadwoodLaysOffOnSetsAndBothEndsOfRunsInChains() {
        CardGameEngine game = knock(KNOCKER, OPPONENT);
        int heartsRun = meldOf(game, 0, 43);
        int tens = meldOf(game, 0, 9);
        // The 3 of hearts reaches the 5-7 run only through the 4 laid off before it. The 8 goes on
        // the high end.
        assertEquals(-heartsRun, meldOf(game, 1, 41));
        assertEquals(-heartsRun, meldOf(game, 1, 42));
        assertEquals(-heartsRun, meldOf(game, 1, 46));
        assertEquals(-tens, meldOf(game, 1, 48));
        assertEquals(0, meldOf(game, 1, 26)); // no wrap from king to ace
        assertEquals(0, meldOf(game, 1, 12));
        // knocker 1 deadwood, opponent K + Q + A = 21
        assertEquals(20, game.roundScores[0]);
        assertEquals(0, game.roundScores[1]);
    }

    @Test
    public void nothingLaysOffOnGin() {
        // With 2-5 clubs, the knocker's ten cards left after the discard are all melded.
        CardGameEngine game = knock(KNOCKER_GIN, OPPONENT);
        byte[] melds = game.getMelds(1);
        for (int slot = 0; slot < 11; slot++) {
            // No opponent slot carries a negative (laid-off) meld number.
            assertTrue(melds[slot] >= 0);
        }
        // 46 deadwood plus the gin bonus
        assertEquals(71, game.roundScores[0]);
    }
}
