import java.util.Random;

/**
 * Base of the card engine: the 52-card deck and its shuffle, a seeded random source, the record
 * of play that the computer seats read, gin meld finding and lay-off, and the rule sets.
 */
public abstract class GameBase {
	// {scoreLimit, moonPoints, queenPoints}
	static final int[] heartsRules = {100, 26, 13};
	static final int[] spadesRules = {500, 0, 0};
	static final int[] ginRules = {100, 0, 0};
	int deckSize;
	int cardsLeft;
	private byte[] deck;
	private Random randomSource = new Random();
	// seat that played or discarded each card this round, -1 if none
	byte[] playedBy = new byte[52];
	// gin: seat that took each card from the discard pile and still holds it, -1 if none
	byte[] takenBy = new byte[52];
	// [0..3] mask (1 << suit) of the suits seat i showed out of; [4..7] pass target of seat i-4
	int[] seatInfo = new int[8];
	CardGameEngine engine;

	protected final void register(CardGameEngine engine) {
		this.engine = engine;
	}

	protected final void createDeck() {
		this.deckSize = 52;
		this.deck = new byte[this.deckSize];
		this.resetDeck();
	}

	// puts all cards back in order
	protected final void resetDeck() {
		for(int slot = 0; slot < this.deckSize; ++slot) {
			this.deck[slot] = (byte)slot;
		}

		this.cardsLeft = this.deckSize;
	}

	/**
	 * Each round walks the first count cards and swaps every card with one up to span - 1 places
	 * further on, wrapping at count.
	 */
	protected final void mixDeck(int rounds, int span, int count) {
		for(int round = 0; round < rounds; ++round) {
			for(int slot = 0; slot < count; ++slot) {
				// random needs span of at least 1. With span 1 each card swaps with itself and the
				// round changes nothing.
				int other = (slot + this.random(span)) % count;
				byte card = this.deck[slot];
				this.deck[slot] = this.deck[other];
				this.deck[other] = card;
			}
		}

	}

	// moves a random number of cards from the top of the first count to below them
	protected final void cutDeck(int count) {
		// A cut of 0 leaves the order as it is; count must be at least 1.
		int cut = this.random(count);
		byte[] cards = new byte[count];

		for(int slot = 0; slot < count; ++slot) {
			cards[slot] = this.deck[(slot + cut) % count];
		}

		System.arraycopy(cards, 0, this.deck, 0, count);
	}

	// -1 once the deck is empty
	protected final byte drawCard() {
		if(this.cardsLeft <= 0) {
			return -1;
		}

		// Deals from the end of the deck, so cardsLeft is also the index just past the next card.
		return this.deck[--this.cardsLeft];
	}

	protected final void setSeed(long seed) {
		this.randomSource.setSeed(seed);
	}

	// 0 to range - 1
	protected final int random(int range) {
		// Random.nextInt(int) throws IllegalArgumentException unless range is positive.
		return this.randomSource.nextInt(range);
	}

	// a new match
	protected final void resetTracking() {
		this.clearRound();
	}

	protected final void clearRound() {
		for(int card = 0; card < 52; ++card) {
			this.playedBy[card] = -1;
			this.takenBy[card] = -1;
		}

		for(int index = 0; index < 8; ++index) {
			this.seatInfo[index] = 0;
		}

	}

	protected final void recordCardPlayed(int seat, byte card) {
		// The card is used as an index, so it must be 0 to 51. A played card is no longer held by
		// anyone who took it from the pile.
		this.playedBy[card] = (byte)seat;
		this.takenBy[card] = -1;
	}

	protected final void recordCardTaken(int seat, byte card) {
		this.takenBy[card] = (byte)seat;
	}

	// indexes 0 to 3 collect suit bits, 4 to 7 are overwritten
	protected final void recordSeatInfo(int index, int value) {
		if(index < 4) {
			this.seatInfo[index] |= value;
		} else {
			this.seatInfo[index] = value;
		}

	}

	/**
	 * Splits the 11-slot gin hand into melds of at least minSize cards (sets of one face or runs
	 * in one suit) with the least deadwood, trying every combination. The hand is reordered so
	 * the melds come first, numbered firstMeld + 1, firstMeld + 2, ... in melds, then the
	 * deadwood (0) and the empty slots (0). Returns the deadwood points.
	 */
	protected final int findMelds(byte[] melds, byte[] hand, int minSize, int firstMeld) {
		// After the sort, empty slots trail and each suit's cards sit together in ascending face.
		CardUtil.sortForGin(hand, 11, false);
		int[] candidates = new int[128];
		int count = 0;

		// Stops at the first empty slot, since the sort put them all at the end.
		for(int first = 0; first < 11 && hand[first] >= 0; ++first) {
			// runs: the hand is in suit and face order, so a run is a stretch of slots
			int mask = 1 << first;
			int length = 1;

			// The suit test is needed because codes run on across suits: a king, 12, plus 1 is 13,
			// the ace of the next suit.
			for(int slot = first + 1; slot < 11 && hand[slot] == hand[slot - 1] + 1 && CardUtil.getSuit(hand[slot]) == CardUtil.getSuit(hand[first]); ++slot) {
				mask |= 1 << slot;
				// Every prefix of a run from minSize cards on is a candidate. A 5-card run from
				// this slot with minSize 3 adds its 3-, 4- and 5-card stretches.
				if(++length >= minSize) {
					candidates[count++] = mask;
				}
			}

			// sets: every choice of cards sharing this card's face, with this card the lowest slot
			int same = 0;
			for(int slot = first + 1; slot < 11 && hand[slot] >= 0; ++slot) {
				if(CardUtil.getFaceIndex(hand[slot]) == CardUtil.getFaceIndex(hand[first])) {
					same |= 1 << slot;
				}
			}

			// Walks every non-empty subset of same. For same = 110 in binary it gives 110, 100,
			// 010.
			for(int subset = same; subset > 0; subset = subset - 1 & same) {
				// The + 1 counts the card in slot first, which every set candidate includes.
				if(bitCount(subset) + 1 >= minSize) {
					candidates[count++] = subset | 1 << first;
				}
			}
		}

		int[] best = new int[5];
		int[] chosen = new int[5];
		// -1 marks that no split is recorded yet, so the first call records the empty split with 0
		// melds.
		best[0] = -1;
		this.searchMelds(hand, candidates, count, 0, 0, chosen, 0, best);
		byte[] cards = new byte[11];
		int filled = 0;

		for(int meld = 0; meld < best[0]; ++meld) {
			for(int slot = 0; slot < 11; ++slot) {
				if((best[meld + 1] & 1 << slot) != 0) {
					// Meld numbers start at firstMeld + 1 because 0 marks deadwood.
					melds[filled] = (byte)(firstMeld + meld + 1);
					cards[filled++] = hand[slot];
				}
			}
		}

		int used = bestMask(best);
		int points = 0;
		for(int slot = 0; slot < 11; ++slot) {
			if((used & 1 << slot) == 0) {
				points += cardPoints(hand[slot]);
				melds[filled] = 0;
				cards[filled++] = hand[slot];
			}
		}

		// Writes the reordered cards back so that hand and melds line up slot by slot.
		System.arraycopy(cards, 0, hand, 0, 11);
		return points;
	}

	/**
	 * Tries each candidate from start on that does not overlap the used slots; best holds the
	 * meld count followed by the masks of the split with the most points melded.
	 */
	private void searchMelds(byte[] hand, int[] candidates, int count, int start, int used, int[] chosen, int depth, int[] best) {
		// Only a strictly higher melded total replaces the best, so the first split found keeps a
		// tie.
		if(best[0] < 0 || meldedPoints(hand, used) > meldedPoints(hand, bestMask(best))) {
			best[0] = depth;
			for(int meld = 0; meld < depth; ++meld) {
				best[meld + 1] = chosen[meld];
			}
		}

		// best holds a count and four masks, so the search stops at four melds.
		if(depth == 4) {
			return;
		}

		for(int index = start; index < count; ++index) {
			if((candidates[index] & used) == 0) {
				chosen[depth] = candidates[index];
				this.searchMelds(hand, candidates, count, index + 1, used | candidates[index], chosen, depth + 1, best);
			}
		}

	}

	private static int bestMask(int[] best) {
		int mask = 0;
		for(int meld = 0; meld < best[0]; ++meld) {
			mask |= best[meld + 1];
		}

		return mask;
	}

	private static int meldedPoints(byte[] hand, int mask) {
		int points = 0;
		for(int slot = 0; slot < 11; ++slot) {
			if((mask & 1 << slot) != 0) {
				points += cardPoints(hand[slot]);
			}
		}

		return points;
	}

	// gin value: face index + 1, capped at 10; nothing for an empty slot
	private static int cardPoints(byte card) {
		if(card < 0) {
			return 0;
		}

		int value = CardUtil.getFaceIndex(card) + 1;
		// Jack, queen and king (face index 10 to 12) count 10, and ace counts 1.
		return value > 10 ? 10 : value;
	}

	static int bitCount(int mask) {
		int count = 0;
		// Each step clears the lowest set bit, so the loop runs once per bit.
		for(; mask != 0; mask &= mask - 1) {
			++count;
		}

		return count;
	}

	/**
	 * Marks each deadwood card of hand that extends one of the knocker's melds with the negative
	 * of that meld's number: the missing face of a set of three, or the next card at either end
	 * of a run, again and again so that chains lay off. Nothing is laid off on gin.
	 */
	protected final void layOff(byte[] hand, byte[] melds, byte[] knockerHand, byte[] knockerMelds) {
		int meldCount = 0;
		boolean deadwood = false;

		for(int slot = 0; slot < 11; ++slot) {
			if(knockerHand[slot] >= 0) {
				// A knocker with no deadwood has gin, and the method returns before anything is
				// marked.
				deadwood |= knockerMelds[slot] == 0;
				// The highest meld number sizes the tables below. Laid-off marks are negative, so
				// they never raise it.
				meldCount = Math.max(meldCount, knockerMelds[slot]);
			}
		}

		if(!deadwood) {
			return;
		}

		// per meld: card count, lowest and highest face, suit (-1 for a set)
		int[] size = new int[meldCount + 1];
		int[] low = new int[meldCount + 1];
		int[] high = new int[meldCount + 1];
		int[] suit = new int[meldCount + 1];

		for(int meld = 1; meld <= meldCount; ++meld) {
			low[meld] = 13;
			high[meld] = -1;
			// -2 means no card seen yet. A second suit in the same meld turns it into -1, a set.
			suit[meld] = -2;

			for(int slot = 0; slot < 11; ++slot) {
				byte card = knockerHand[slot];
				if(card >= 0 && knockerMelds[slot] == meld) {
					int face = CardUtil.getFaceIndex(card);
					++size[meld];
					low[meld] = Math.min(low[meld], face);
					high[meld] = Math.max(high[meld], face);
					if(suit[meld] == -2) {
						suit[meld] = CardUtil.getSuit(card);
					} else if(suit[meld] != CardUtil.getSuit(card)) {
						suit[meld] = -1;
					}
				}
			}
		}

		boolean placed;
		// Repeats until a pass places nothing, so a card that fits only after another was laid off
		// is still placed, whatever its slot.
		do {
			placed = false;

			for(int slot = 0; slot < 11; ++slot) {
				byte card = hand[slot];
				// Only unplaced deadwood is tried. A card laid off in an earlier pass has a
				// negative mark and is skipped.
				if(card < 0 || melds[slot] != 0) {
					continue;
				}

				int face = CardUtil.getFaceIndex(card);
				for(int meld = 1; meld <= meldCount; ++meld) {
					boolean fits;
					if(suit[meld] == -1) {
						// A set's cards share one face, so low is that face. Only one card can
						// join a set of three.
						fits = size[meld] < 4 && face == low[meld];
					} else {
						fits = suit[meld] == CardUtil.getSuit(card) && (face == low[meld] - 1 || face == high[meld] + 1);
					}

					if(fits) {
						melds[slot] = (byte)-meld;
						++size[meld];
						// Widening the run's ends lets the next card of a chain fit on a later
						// pass.
						low[meld] = Math.min(low[meld], face);
						high[meld] = Math.max(high[meld], face);
						placed = true;
						break;
					}
				}
			}
		} while(placed);

	}

	// writes {scoreLimit, moonPoints, queenPoints} into the registered engine
	protected final void applyRules(int[] rules) {
		this.engine.scoreLimit = rules[0];
		this.engine.moonPoints = rules[1];
		this.engine.queenPoints = rules[2];
	}

	static void clearMelds(byte[] melds) {
		for(int slot = 0; slot < melds.length; ++slot) {
			melds[slot] = 0;
		}

	}
}
