/** A computer player in one seat: answers the engine's requests for passes, bids, plays and gin moves. */
final class SeatPlayer {
	// Emote frame for each event of CardGameEngine.queueSeatEvent, when it is about this seat and
	// when about another: 1 smile, 2 laugh, 3 surprise, 4 sad, 5 angry, 6 cool, 7 worried, 8 wink.
	private static final byte[] ownFrames = {0, 6, 1, 1, 1, 6, 4, 5, 7, 6, 2, 5, 8, 8, 1, 1, 1, 4};
	/**
	 * Both tables are indexed by event and have 18 entries; a 0 means no reaction.
	 */
	private static final byte[] otherFrames = {0, 0, 0, 0, 0, 4, 2, 8, 0, 5, 3, 1, 0, 3, 0, 0, 0, 0};
	private final CardGameEngine engine;
	private final int gameType;
	private final int seat;
	// level + difficulty, 4 to 22
	private int strength;
	// the engine's own hand array for this seat
	private byte[] hand;
	// cards held; the engine keeps them sorted in the first slots
	private int held;
	// gin: the upcard just taken, which is not thrown back at once
	private byte takenCard;
	// gin: deadwood left after the chosen discard
	private int knockPoints;
	/**
	 * Scratch space for deadwood, reused on every call; 11 slots hold a gin hand plus the drawn
	 * card.
	 */
	private final byte[] work = new byte[11];
	private final byte[] workMelds = new byte[11];

	SeatPlayer(CardGameEngine engine, int gameType, int seat) {
		this.engine = engine;
		this.gameType = gameType;
		this.seat = seat;
	}

	final void setup(int level, int difficulty) {
		this.strength = level + difficulty;
	}

	final void setHand(byte[] hand, int count) {
		this.hand = hand;
		this.held = 0;

		// Empty slots hold a negative value and are not counted.
		for(int slot = 0; slot < count; ++slot) {
			if(hand[slot] >= 0) {
				++this.held;
			}
		}

	}

	final void resetRound() {
		this.held = 0;
	}

	/**
	 * Only the count drops; the card itself is not looked at.
	 */
	final void onCardPlayed(byte card) {
		--this.held;
	}

	final int reactToEvent(int event, int subject) {
		// spades names the winning team at the end of a match
		boolean own = this.gameType == 2 && event == 5 ? (this.seat & 1) == subject : subject == this.seat;
		boolean big = event == 5 || event == 6 || event == 9 || event == 10 || event == 11;
		int frame = own ? ownFrames[event] : otherFrames[event];
		// Big events show a face one time in two, others one in six.
		if(frame == 0 || this.engine.random(big ? 2 : 6) != 0) {
			return 0;
		}

		return frame;
	}

	// The three most dangerous cards: the high spades, high hearts, high cards of short suits.
	final int choosePassCards() {
		int[] counts = this.suitCounts();
		int lowSpades = 0;

		// Expects a full 13-card hand, before any card is passed or played.
		for(int slot = 0; slot < 13; ++slot) {
			if(CardUtil.getSuit(this.hand[slot]) == 0 && CardUtil.getRank(this.hand[slot]) < 10) {
				++lowSpades;
			}
		}

		boolean careless = this.careless();
		// with enough low spades a strong seat keeps the top spades guarded
		boolean guarded = lowSpades >= 4 && this.strength >= 12;
		int[] scores = new int[13];

		for(int slot = 0; slot < 13; ++slot) {
			byte card = this.hand[slot];
			int suit = CardUtil.getSuit(card);
			int rank = CardUtil.getRank(card);
			int score = rank;
			if(careless) {
				score = this.engine.random(100);
			} else if(suit == 0 && rank >= 10) {
				// Unguarded, the queen scores 100 and goes first; guarded, high spades keep their
				// bare rank.
				score = guarded ? rank : (card == Renderable.queenOfSpades ? 100 : 80 + rank);
			} else if(suit == 3 && rank >= 9) {
				score = 40 + rank;
			} else if(counts[suit] <= 2) {
				score += 10;
			}

			scores[slot] = score;
		}

		int mask = 0;

		// Each pass takes the highest unpicked score, ties going to the lower slot; slots 2, 5 and
		// 9 give mask 548.
		for(int pick = 0; pick < 3; ++pick) {
			int best = -1;

			for(int slot = 0; slot < 13; ++slot) {
				if((mask & 1 << slot) == 0 && (best < 0 || scores[slot] > scores[best])) {
					best = slot;
				}
			}

			mask |= 1 << best;
		}

		return mask;
	}

	final int chooseHeartsCard() {
		// Hearts are the restricted suit until trumpBroken is set.
		int legal = this.legalSlots(this.engine.trumpBroken ? -1 : 3);
		if(this.careless()) {
			return this.randomSlot(legal);
		}

		byte leadSuit = this.engine.getLeadSuit();
		boolean holdsQueen = CardUtil.indexOf(Renderable.queenOfSpades, this.hand, 13) >= 0;
		// without the record a seat plays as if the queen were still out
		boolean queenOut = !holdsQueen && !this.knownPlayed(Renderable.queenOfSpades);
		int highRank = -1;
		int points = 0;

		// A heart in the trick counts 1 point and the queen 13.
		for(int other = 0; other < 4; ++other) {
			byte card = this.engine.trickCards[other];
			if(CardUtil.getSuit(card) == leadSuit && CardUtil.getRank(card) > highRank) {
				highRank = CardUtil.getRank(card);
			}

			if(CardUtil.getSuit(card) == 3) {
				++points;
			} else if(card == Renderable.queenOfSpades) {
				points += 13;
			}
		}

		int best = -1;
		int bestScore = 0;

		// Only legal slots are scored; ties keep the lower slot, and -1 comes back when nothing is
		// legal.
		for(int slot = 0; slot < this.held; ++slot) {
			if((legal & 1 << slot) == 0) {
				continue;
			}

			byte card = this.hand[slot];
			int suit = CardUtil.getSuit(card);
			int rank = CardUtil.getRank(card);
			boolean queen = card == Renderable.queenOfSpades;
			boolean highSpade = suit == 0 && rank > 10;
			int score;
			if(leadSuit == -1) {
				// lead low, keep the queen and the spades above it at home, and draw the queen
				// out with low spades
				score = 100 - rank;
				// Read as the queen, or a high spade while the queen is out.
				if(queen || highSpade && queenOut) {
					score = -100;
				} else if(suit == 0 && queenOut && this.strength >= 12) {
					score += 6;
				} else if(suit == 3) {
					score -= rank;
				}

				if(this.knownVoid(suit)) {
					score -= 8;
				}
			} else if(suit != leadSuit) {
				// void: dump the queen, then the spades above it, hearts, high cards
				score = queen ? 400 : (highSpade && queenOut ? 300 : (suit == 3 ? 200 : 100)) + rank;
			} else if(rank < highRank) {
				// duck with the highest card that still loses
				score = queen ? 500 : 300 + rank;
			} else if(queen || highSpade && queenOut && !this.engine.isLastSeat(this.seat)) {
				// Winning with the queen or an exposed high spade is the last resort, the lowest
				// of them first.
				score = -100 + (12 - rank);
			} else if(points > 0 && !this.engine.isLastSeat(this.seat)) {
				// the trick holds points: the lowest winner leaves room to be beaten
				score = 100 - rank;
			} else {
				// taking it anyway: shed the highest
				score = 100 + rank;
			}

			if(best < 0 || score > bestScore) {
				best = slot;
				bestScore = score;
			}
		}

		return best;
	}

	// Tricks expected: aces and guarded kings and queens, spade length, short side suits.
	final int chooseBid() {
		int[] counts = this.suitCounts();
		// in quarter tricks
		int quarters = 0;
		boolean high = false;

		for(int slot = 0; slot < 13; ++slot) {
			byte card = this.hand[slot];
			int suit = CardUtil.getSuit(card);
			int rank = CardUtil.getRank(card);
			if(rank == 12) {
				quarters += suit == 0 || counts[suit] <= 5 ? 4 : 3;
			} else if(rank == 11) {
				quarters += counts[suit] >= 2 ? 3 : 1;
			} else if(rank == 10 && counts[suit] >= 3) {
				quarters += suit == 0 ? 2 : 1;
			}

			high |= rank >= 11 || suit == 0 && rank > 8;
		}

		if(counts[0] > 3) {
			quarters += (counts[0] - 3) * 4;
		}

		if(counts[0] >= 3) {
			// ruffs in short side suits
			for(int suit = 1; suit < 4; ++suit) {
				quarters += counts[suit] == 0 ? 3 : (counts[suit] == 1 ? 1 : 0);
			}
		}

		// Rounds to the nearest trick: 15 quarters bid (15 + 2) / 4 = 4, and 13 quarters bid 3.
		int bid = (quarters + 2) / 4;
		if(this.careless()) {
			// A careless seat moves the bid by -1, 0 or +1.
			bid += this.engine.random(3) - 1;
		}

		if(bid < 1) {
			// nil only from a strong seat with nothing high
			bid = this.strength >= 10 && !high ? 0 : 1;
		}

		// the team never bids past 13: a partner's 13 leaves this seat nil
		int partnerBid = this.engine.tricksBid[(this.seat + 2) & 3];
		// Only a positive partner bid limits this one.
		if(partnerBid > 0 && partnerBid + bid > 13) {
			bid = 13 - partnerBid;
		}

		return bid > 13 ? 13 : bid;
	}

	final int chooseSpadesCard() {
		int legal = this.legalSlots(this.engine.trumpBroken ? -1 : 0);
		if(this.careless()) {
			return this.randomSlot(legal);
		}

		int partner = (this.seat + 2) & 3;
		int[] bids = this.engine.tricksBid;
		int[] taken = this.engine.roundScores;
		boolean nil = bids[this.seat] == 0;
		// Tricks are still wanted while the team has taken fewer than its two bids together.
		boolean wantTrick = !nil && bids[this.seat] + bids[partner] - taken[this.seat] - taken[partner] > 0;
		byte leadSuit = this.engine.getLeadSuit();
		boolean last = this.engine.isLastSeat(this.seat);
		int winner = -1;
		int winValue = -1;

		for(int other = 0; other < 4; ++other) {
			int value = this.trickValue(this.engine.trickCards[other], leadSuit);
			if(value > winValue) {
				winner = other;
				winValue = value;
			}
		}

		if(winner == partner) {
			if(bids[partner] == 0) {
				// cover the partner's nil
				wantTrick = !nil;
			} else if(last || winValue >= 10) {
				wantTrick = false;
			}
		}

		int best = -1;
		int bestScore = 0;

		for(int slot = 0; slot < this.held; ++slot) {
			if((legal & 1 << slot) == 0) {
				continue;
			}

			byte card = this.hand[slot];
			int suit = CardUtil.getSuit(card);
			int rank = CardUtil.getRank(card);
			int score;
			if(leadSuit == -1) {
				// lead a sure winner when tricks are needed, otherwise low from a side suit
				score = 100 - rank - (suit == 0 ? 20 : 0);
				if(wantTrick && this.isBoss(card)) {
					score = 200 + rank;
				}

				if(this.knownVoid(suit)) {
					score -= 30;
				}
			} else {
				int value = this.trickValue(card, leadSuit);
				if(value > winValue) {
					// a cheap winner as the last seat or with a trump, else the highest
					score = wantTrick ? 300 + (last || suit != leadSuit ? -value : value) : -value;
				} else {
					// a losing card: the highest for a nil or a made bid, else the lowest, spades last
					score = nil || !wantTrick ? 200 + rank : 200 - rank - (suit == 0 ? 50 : 0);
				}
			}

			if(best < 0 || score > bestScore) {
				best = slot;
				bestScore = score;
			}
		}

		return best;
	}

	final void startGinRound() {
		this.takenCard = -1;
		// 99 is above any knock limit, so there is no knock before a discard is chosen.
		this.knockPoints = 99;
	}

	// Takes the upcard when a discard after it leaves less deadwood than now.
	final int chooseDrawSource() {
		// The upcard sits in trickCards[0], negative when there is none; 1 takes it and 0 draws
		// from the stock.
		byte upcard = this.engine.trickCards[0];
		this.takenCard = -1;
		if(upcard < 0 || this.careless()) {
			return 0;
		}

		byte[] cards = new byte[11];
		System.arraycopy(this.hand, 0, cards, 0, 11);
		// Needs a -1 slot among the first 11 to hold the upcard.
		int empty = CardUtil.indexOf((byte)-1, cards, 11);
		int now = this.deadwood(cards, -1);
		cards[empty] = upcard;

		// The upcard's slot is never a discard candidate, since it is not thrown back at once.
		for(int slot = 0; slot < 11; ++slot) {
			if(slot != empty && this.deadwood(cards, slot) < now) {
				this.takenCard = upcard;
				return 1;
			}
		}

		return 0;
	}

	// The card whose discard leaves the least deadwood; a strong seat also avoids feeding the
	// cards the opponent took.
	final int chooseDiscard() {
		// Gin seats are 0 and 1.
		int opponent = 1 - this.seat;
		boolean careless = this.careless();
		byte choice = -1;
		int bestScore = 0;

		for(int slot = 0; slot < 11; ++slot) {
			byte card = this.hand[slot];
			if(card < 0 || card == this.takenCard) {
				continue;
			}

			int points = this.deadwood(this.hand, slot);
			// Each deadwood point weighs 8, against 6 for each card the opponent took of the same
			// face, or of the same suit within 2 of this card's code.
			int score = points * 8;
			if(careless) {
				score += this.engine.random(80);
			} else if(this.strength >= 12) {
				for(int other = 0; other < 52; ++other) {
					if(this.engine.takenBy[other] == opponent && (CardUtil.getFaceIndex((byte)other) == CardUtil.getFaceIndex(card)
							|| CardUtil.getSuit((byte)other) == CardUtil.getSuit(card) && Math.abs(other - card) <= 2)) {
						score += 6;
					}
				}
			}

			// The lowest score wins; knockPoints keeps the deadwood of that choice only.
			if(choice < 0 || score < bestScore) {
				choice = card;
				bestScore = score;
				this.knockPoints = points;
			}
		}

		// Cleared so the taken card may be thrown on a later turn.
		this.takenCard = -1;
		return choice;
	}

	// After the chosen discard; a strong seat waits for less deadwood while the stock lasts.
	final boolean wantsToKnock() {
		int limit = 10;
		if(this.strength >= 14 && this.engine.cardsLeft > 10) {
			// Strength 14 gives a limit of 8, and strength 22 a limit of 4.
			limit = 10 - (this.strength - 10) / 2;
		}

		return this.knockPoints <= limit;
	}

	final void prepareMelds(boolean knocker) {
		this.engine.findMelds(this.engine.getMelds(this.seat), this.hand, 3, 0);
	}

	// gin deadwood of the 11 cards less the one in skip (-1 for none)
	private int deadwood(byte[] cards, int skip) {
		// Works on a copy, so the caller's cards are left as they were.
		System.arraycopy(cards, 0, this.work, 0, 11);
		if(skip >= 0) {
			this.work[skip] = -1;
		}

		return this.engine.findMelds(this.workMelds, this.work, 3, 0);
	}

	private boolean careless() {
		// At strength 4 a roll under 18 of 60 makes the seat careless; at 22 or more, no roll in
		// 0..59 does.
		return this.engine.random(60) < 22 - this.strength;
	}

	private int legalSlots(int restrictedSuit) {
		int legal = 0;

		for(int slot = 0; slot < this.held; ++slot) {
			// Only the first held slots are looked at; bit n stands for slot n.
			if(this.engine.isLegalPlay(slot, this.hand, 13, restrictedSuit)) {
				legal |= 1 << slot;
			}
		}

		return legal;
	}

	private int randomSlot(int legal) {
		// Returns the slot of the pick-th set bit of legal, counting from slot 0.
		int pick = this.engine.random(GameBase.bitCount(legal));

		for(int slot = 0; slot < 13; ++slot) {
			if((legal & 1 << slot) != 0 && pick-- == 0) {
				return slot;
			}
		}

		return -1;
	}

	private int[] suitCounts() {
		int[] counts = new int[4];

		for(int slot = 0; slot < 13; ++slot) {
			++counts[CardUtil.getSuit(this.hand[slot])];
		}

		return counts;
	}

	// spades: what a card is worth in the trick, trumps above the lead suit, -1 if it cannot win
	private int trickValue(byte card, byte leadSuit) {
		int suit = CardUtil.getSuit(card);
		if(card < 0 || suit != 0 && suit != leadSuit && leadSuit != -1) {
			return -1;
		}

		// With hearts led, a spade of rank 10 is worth 30 and a heart of rank 12 only 12.
		return CardUtil.getRank(card) + (suit == 0 && leadSuit != 0 ? 20 : 0);
	}

	// Every higher card of its suit is held or, by the record, already played. Weaker seats
	// only trust aces.
	private boolean isBoss(byte card) {
		for(int rank = CardUtil.getRank(card) + 1; rank < 13; ++rank) {
			// makeCard is given the rank plus one, wrapping 12 to 0.
			byte higher = CardUtil.makeCard(CardUtil.getSuit(card), (byte)((rank + 1) % 13));
			if(CardUtil.indexOf(higher, this.hand, 13) < 0 && !this.knownPlayed(higher)) {
				return false;
			}
		}

		return true;
	}

	private boolean knownPlayed(byte card) {
		// Weaker seats keep no record, so nothing counts as played for them.
		return this.strength >= 12 && this.engine.playedBy[card] >= 0;
	}

	// an opponent (hearts: any other seat) has shown out of the suit
	private boolean knownVoid(int suit) {
		if(this.strength < 12) {
			return false;
		}

		for(int other = 0; other < 4; ++other) {
			// The bit for a suit in seatInfo marks a void; in spades only seats of the other
			// parity count.
			if(other != this.seat && (this.gameType == 1 || ((other - this.seat) & 1) != 0) && (this.engine.seatInfo[other] & 1 << suit) != 0) {
				return true;
			}
		}

		return false;
	}
}
