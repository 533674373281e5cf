/**
 * Runs three card games as a step-by-step state machine: a 4-seat trick game with card passing and
 * penalty points (type 1), a 4-seat partnership bidding trick game with spades as trump (type 2),
 * and a 2-seat gin rummy game (type 3). Each processTurn call handles one step. It takes the
 * current seat's choice from a SeatPlayer, or from the pending action left by sendAction or
 * doAction when the seat's level is -1, then applies it to the shared hands, trick and score
 * arrays and moves state on. Results go out through a 24-entry FIFO of (type, data1, data2)
 * triples: pushMessage fills it and pollMessage drains it. Seat reactions travel as type 998
 * entries. Callers run resetMatch for a match and initRound before each round, and read
 * isMatchOver to detect the end.
 */
public final class CardGameEngine extends GameBase implements Layer {
	/**
	 * Incremented once by the public constructor for every game type, including type 0; the
	 * protected constructor leaves it alone.
	 */
	private static int instanceCount = 0;
	/**
	 * Gin match target: a seat whose total reaches this ends the match, but only while the two
	 * totals differ.
	 */
	private int gameEndScore = 100;
	/**
	 * Gin bonuses used by scoreGinHand: ginBonus goes to a knocker with zero deadwood, and
	 * undercutBonus goes to an opponent whose deadwood is below the knocker's.
	 */
	private int ginBonus = 25;
	private int undercutBonus = 25;
	/**
	 * Round cap for a gin match; once roundsPlayed reaches it, the seat that is ahead wins. The
	 * same pattern holds for heartsMaxRounds and spadesMaxRounds.
	 */
	private int ginMaxRounds = 9999;
	/**
	 * Type 1 match end: once any total reaches this, the lowest total wins unless the lowest is
	 * tied.
	 */
	protected int scoreLimit = 100;
	/**
	 * Given to every other seat when one seat takes all 13 hearts plus the queen; a value of 0
	 * turns the shoot check off.
	 */
	protected int moonPoints = 26;
	private int heartsMaxRounds = 9999;
	protected int queenPoints = 13;
	/**
	 * Type 2 match bound: a team at or above +threshold that leads wins, and a team at or below
	 * -threshold that trails loses.
	 */
	private int threshold = 500;
	/**
	 * nilValue is won or lost per nil bid; bagPenalty is charged for every bagLimit bags a team
	 * builds up.
	 */
	private int nilValue = 100;
	private int bagPenalty = 100;
	/**
	 * Bags counted for each trick over the bid, and for each trick a nil bidder takes.
	 */
	private int bagsPerTrick = 1;
	private int bagLimit = 10;
	private int spadesMaxRounds = 9999;
	/**
	 * 0 means no game: the public constructor then skips array setup and resetMatch does nothing.
	 */
	protected int gameType = 0;
	/**
	 * Clamped to 0..10 by pickUniqueLevel and passed on to each SeatPlayer.
	 */
	private int difficulty = 5;
	public int seatCount;
	private int actionCount;
	private int handSize;
	/**
	 * Per-game state code. 0 is idle and 1 deals. 10 (types 1 and 3) or 8 (type 2) is match over,
	 * where processTurn stops advancing.
	 */
	public int state;
	int currentSeat;
	int dealer;
	int trickNumber;
	/**
	 * Where the state after the round-summary state goes: the game-done state, or the match-done
	 * state once a winner is found.
	 */
	private int returnState;
	/**
	 * In the trick games, the seat that led the current trick, which advanceSeat uses to detect a
	 * full circle; in gin, the seat that knocked.
	 */
	private int leadSeat;
	/**
	 * Trick games index this by seat. Gin uses slot 0 as the top discard and slot 1 as the card
	 * under it. -1 marks an empty entry.
	 */
	byte[] trickCards;
	int cardsInTrick;
	/**
	 * Set by the first heart (type 1) or spade (type 2) played; until then canPlayCard bars
	 * leading that suit while other suits remain.
	 */
	boolean trumpBroken;
	private int roundsPlayed;
	/**
	 * Counts cards played or discarded; in demo mode processTurn stops advancing at 7.
	 */
	private int moveCount;
	int previousState;
	private SeatPlayer[] seats;
	/**
	 * Per-seat mode: -1 is a seat driven by sendAction or doAction, and a positive value is a
	 * SeatPlayer strength set in assignSeat.
	 */
	int[] seatLevels;
	private byte[][] hands;
	byte[][] passedCards;
	int[] roundScores;
	int[] totalScores;
	/**
	 * The current choice of each seat. It holds a 13-bit slot mask of cards to pass, a hand index
	 * to play, a bid, a draw source (positive means discard pile), or a gin discard card.
	 */
	private int[] seatResults;
	/**
	 * Status code of the last action, such as 3 played, 7 discarded, 8 knocked, 13 bid; 4/5, 14/15
	 * and 10/11 mark match winner and loser.
	 */
	private int[] seatStatus;
	/**
	 * For each gin hand slot, the meld id of that card. Ids run 1, 2, 3…; 0 is deadwood; a
	 * negative value marks a card laid off, which only the non-knocker may have.
	 */
	private byte[][] seatMelds;
	/**
	 * Holds -999 from initRound until the seat has bid; 0 is a nil bid.
	 */
	int[] tricksBid;
	private int[] teamTotals;
	/**
	 * Bags carried between rounds; always below bagLimit after each round's scoring.
	 */
	private int[] teamBags;
	int[] teamRoundScores;
	/**
	 * Scratch space for scoreHand: the cards of one meld, and per-slot flags for cards that are
	 * not deadwood.
	 */
	private byte[] scratchCards;
	private byte[] usedFlags;
	/**
	 * A single action waiting for processTurn; type 0 means none. clearPending empties it after
	 * each use.
	 */
	private int pendingType;
	private int pendingValue;
	/**
	 * Parallel FIFO arrays of 24 entries; entry 0 is the oldest and queueSize counts the live
	 * ones.
	 */
	private int[] queueTypes;
	private int[] queueData1;
	private int[] queueData2;
	private int queueSize;
	static final String[] codeStrings = new String[]{
		"7701991", "7702992", "7703993", "7704994", "5522901",
		"5522902", "8081771", "8082772", "8083773", "8084774",
		"1844405", "2844405", "1836403", "2836403"
	};

	/**
	 * Set when the gin stock drops below 3 cards; the round then ends with no score.
	 */
	private boolean deadlocked;
	/**
	 * Failed meld submissions in the current gin knock; reset on every change of phase.
	 */
	private int failedSubmits;
	/**
	 * The card last taken from the gin discard pile, or -1 after a stock draw.
	 */
	byte lastCard = -1;

	static {
		byte[][] dealTables = new byte[][] {
            { 0,13,26,39,1,14,27,40,2,15,28,41,3,16,29,42,4,17,30,43,5,18,31,44,6,19,32,45,7,20,33,46,8,21,34,47,9,22,35,48,10,23,36,49,11,24,37,50,12,25,38,51 },
            { 0,13,26,39,1,14,27,11,2,15,28,41,3,16,29,42,4,17,30,43,5,18,31,44,6,19,32,45,7,20,33,46,8,21,34,47,9,22,35,48,10,23,36,49,40,24,37,50,12,25,38,51 },
            { 13,0,26,14,39,1,51,40,50,48,2,41,38,47,49,42,35,46,44,31,5,45,43,30,6,19,32,18,21,20,33,17,22,7,34,16,9,8,4,15,10,23,36,29,11,24,37,28,25,23,3,27 },
            { 38,13,36,39,37,14,27,40,12,10,34,41,3,16,29,42,4,17,30,43,9,18,31,44,6,19,32,45,7,20,33,46,8,21,28,47,5,22,35,48,15,23,26,49,11,24,1,50,2,25,0,51 },
            { 38,37,8,35,34,46,33,36,2,15,28,4,12,11,10,9,4,17,30,43,5,18,31,44,6,19,32,45,41,40,27,14,20,21,1,47,42,22,39,48,29,23,26,49,16,24,13,50,3,25,0,51 }
        };

		String[] heartsStates = new String[] {
            "GAMESTATE_NONE", "GAMESTATE_HEARTS_DEAL", "GAMESTATE_HEARTS_CARDCHANGE_SELECT", "GAMESTATE_HEARTS_CARDCHANGE_EXECUTE", "GAMESTATE_HEARTS_OPENWITH_2CLUBS", "GAMESTATE_HEARTS_CARDPLAY", "GAMESTATE_HEARTS_ENDTRICK", "GAMESTATE_HEARTS_REVEAL", "GAMESTATE_HEARTS_CONSOLIDATE", "GAMESTATE_HEARTS_GAMEDONE", "GAMESTATE_HEARTS_MATCHDONE"
        };

		String[] ginStates = new String[] {
            "GAMESTATE_NONE", "GAMESTATE_GIN_DEAL", "GAMESTATE_GIN_FIRSTDISCARD", "GAMESTATE_GIN_TAKECARD", "GAMESTATE_GIN_DISCARD_KNOCK", "GAMESTATE_GIN_MELD_IDENTIFY", "GAMESTATE_GIN_LAYOFF", "GAMESTATE_GIN_REVEAL", "GAMESTATE_GIN_CONSOLIDATE", "GAMESTATE_GIN_GAMEDONE", "GAMESTATE_GIN_MATCHDONE"
        };
		
		String[] spadesStates = new String[] {
            "GAMESTATE_NONE", "GAMESTATE_SPDS_DEAL", "GAMESTATE_SPDS_BIDDING", "GAMESTATE_SPDS_CARDPLAY", "GAMESTATE_SPDS_ENDTRICK", "GAMESTATE_SPDS_REVEAL", "GAMESTATE_SPDS_CONSOLIDATE", "GAMESTATE_SPDS_GAMEDONE", "GAMESTATE_SPDS_MATCHDONE"
        };

		String[] eventNames = new String[] {
            "EVENT_NONE", "EVENT_DEAL", "EVENT_RESULTS", "EVENT_GAMEDONE", "EVENT_MATCHDONE", "EVENT_PAUSE_UNTIL_RDY", "EVENT_HINT", "EVENT_CARDPLAYED", "EVENT_ENDTRICK", "EVENT_TRUMPBROKEN", "EVENT_MELDSUBMITILLEGAL", "EVENT_MELDSUBMITFAIL", "EVENT_MELDSUBMITFAIL_ALLDEAD", "EVENT_DEADLOCKED", "EVENT_GINTAKECARD", "EVENT_GINDISCARD", "EVENT_KNOCK", "EVENT_SHOWMELDS", "EVENT_MELDSUBMITOK", "EVENT_UNDERCUT", "EVENT_GINRUMMY", "EVENT_FORCETAKESTOCK", "EVENT_HRTSRDYSWAP", "EVENT_HRTSSWAPSEL", "EVENT_HRTSSWAP", "EVENT_SHOOTMOON", "EVENT_BIDMADE", "EVENT_NILBIDFAIL", "EVENT_NILBIDMADE", "EVENT_BAGGINGPENALTY", "EVENT_EMOTICON", "EVENT_MP_SEND", "EVENT_PLAYER_LEAVE", "EVENT_PLAYER_JOIN ", "EVENT_MATCHDONE_QUITCONNECT"
        };

		int[] ids = new int[] {
            0, 1, 2, 3, 4, 5, 6, 50, 51, 52, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 200, 201, 202, 205, 300, 301, 302, 303, 998
        };

		String[] messageNames = new String[] {
            "CC_GAMEMSG_UNKNOWN", "CC_GAMEMSG_SVR_INIT_MATCH", "CC_GAMEMSG_SVR_GIN_STATECHANGE", "CC_GAMEMSG_SVR_HEARTS_STATECHANGE", "CC_GAMEMSG_SVR_SPADES_STATECHANGE", "CC_GAMEMSG_CL_PLAYERREADY", "CC_GAMEMSG_CL_GIN_PLAYER_MOVE", "CC_GAMEMSG_CL_GIN_SUBMITMELDS", "CC_GAMEMSG_CL_HEARTS_PLAYER_MOVE", "CC_GAMEMSG_CL_SPADES_PLAYER_MOVE", "CC_SYSMSG_SVR_AVATAR", "CC_SYSMSG_SVR_ERR", "CC_SYSMSG_SVR_AVATARLIST", "CC_SYSMSG_SVR_STATSDATA", "CC_SYSMSG_SVR_BOTSWAP", "CC_SYSMSG_CL_GETAVATARIMGS", "CC_SYSMSG_CL_REQAVATAR", "CC_SYSMSG_CL_REQAVATARLIST", "CC_SYSMSG_CL_AVATARCONFIRM", "CC_SYSMSG_CL_REQSTATS", "CC_SYSMSG_CL_GAMETYPES", "CC_SYSMSG_CL_REQNEWS"
        };

		int[] sysIds = new int[] {
            0, 1, 3, 4, 5, 100, 102, 103, 104, 105, 1000, 1001, 1002, 1003, 1004, 1100, 1101, 1102, 1103, 1104, 1105, 1106
        };
	}

	/**
	 * Returns the live array, so changes made by a caller reach the engine.
	 */
	public final byte[] getHand(final int seat) {
		return this.hands[seat];
	}

	public final byte[] getMelds(final int seat) {
		return this.seatMelds[seat];
	}

	/**
	 * Leaves gameType 0 and every seat array null, and neither counts the instance nor calls
	 * resetMatch.
	 */
	protected CardGameEngine() {
		this.seatLevels = null;
		this.hands = null;
		this.passedCards = null;
		this.roundScores = null;
		this.totalScores = null;
		this.seatResults = null;
		this.seatStatus = null;
		this.seatMelds = null;
		this.tricksBid = null;
		this.teamTotals = null;
		this.teamBags = null;
		this.teamRoundScores = null;
		this.scratchCards = null;
		this.usedFlags = null;
		this.pendingType = 0;
		this.pendingValue = 0;
		this.queueTypes = null;
		this.queueData1 = null;
		this.queueData2 = null;
		this.queueSize = 0;
		this.roundsPlayed = 0;
		this.moveCount = 0;
		this.seats = null;
	}

	/**
	 * Sizes the arrays for the game type and resets the match. Seats stay unassigned until
	 * assignSeat runs for each index, and processTurn reads seats and seatLevels for the current
	 * seat.
	 */
	public CardGameEngine(final int type, final int level) {
		this.seatLevels = null;
		this.hands = null;
		this.passedCards = null;
		this.roundScores = null;
		this.totalScores = null;
		this.seatResults = null;
		this.seatStatus = null;
		this.seatMelds = null;
		this.tricksBid = null;
		this.teamTotals = null;
		this.teamBags = null;
		this.teamRoundScores = null;
		this.scratchCards = null;
		this.usedFlags = null;
		this.pendingType = 0;
		this.pendingValue = 0;
		this.queueTypes = null;
		this.queueData1 = null;
		this.queueData2 = null;
		this.queueSize = 0;
		this.roundsPlayed = 0;
		this.moveCount = 0;
		this.seats = null;
		CardUtil.logDebug(this, "CLASS_ID=CafeCardsEngine instantiating");
		this.gameType = type;
		this.difficulty = level;
		this.register(this);
		switch(this.gameType) {
		// Type 0 returns before any arrays are made, so the seat arrays stay null.
		case 0:
			this.resetMatch();
			++instanceCount;
			return;

		case 1:
			this.createDeck();
			this.trickCards = new byte[4];
			this.seatCount = 4;
			this.handSize = 13;
			this.passedCards = new byte[4][3];
			break;

		case 2:
			this.createDeck();
			this.trickCards = new byte[4];
			this.seatCount = 4;
			this.handSize = 13;
			this.tricksBid = new int[4];
			this.teamTotals = new int[2];
			this.teamBags = new int[2];
			this.teamRoundScores = new int[2];
			break;

		case 3:
			this.createDeck();
			this.trickCards = new byte[2];
			this.seatCount = 2;
			this.handSize = 11;
			this.seatMelds = new byte[2][11];
			this.scratchCards = new byte[11];
			this.usedFlags = new byte[11];
			break;

		default:
			break;
		}

		// An unknown type falls through with seatCount 0, so these arrays are empty.
		this.roundScores = new int[this.seatCount];
		this.totalScores = new int[this.seatCount];
		this.seatResults = new int[this.seatCount];
		this.seatStatus = new int[this.seatCount];
		this.hands = new byte[this.seatCount][this.handSize];
		this.actionCount = 0;
		this.seatLevels = new int[this.seatCount];
		this.seats = new SeatPlayer[this.seatCount];

		for(int seat = 0; seat < this.seatCount; ++seat) {
			this.seatLevels[seat] = 0;
		}

		// 24 slots; queueSeatEvent stops adding reactions at 16 so game messages still fit.
		this.queueTypes = new int[24];
		this.queueData1 = new int[24];
		this.queueData2 = new int[24];
		this.resetTracking();
		this.resetMatch();
		++instanceCount;
	}

	/**
	 * Advances one step and returns true for the three known types, or false for any other. The
	 * first inner switch gathers the current seat's action; proceed turns false when an input seat
	 * has no valid pending action or the match is over. The second switch then moves state.
	 * Waiting seats therefore leave state unchanged, and the caller simply calls again.
	 */
	public final boolean processTurn() {
		// Demo play stops after 7 moves: message 7 is pushed on every later call and state is
		// frozen.
		if(GameScreen.instance.isDemo() && this.moveCount >= 7) {
			this.pushMessage(7, -1, -1);
			return true;
		}

		switch(this.gameType) {
		case 1: {
			boolean proceed = true;
			// Saved before any change so callers can see which state this step started from.
			this.previousState = this.state;
			switch(this.state) {
			case 0:
				proceed = false;
				break;
			case 1:
				this.deal(this.handSize);
				this.sortHands();
				this.setupLead();
				this.notifyHands(-1);
				this.queueSeatEvent(15, -1);
				break;
			case 2:
				// An input seat must have a pending action of type 1 whose value is the 13-bit
				// mask of hand slots to pass.
				if(this.seatLevels[this.currentSeat] == -1) {
					boolean accepted;
					if(this.pendingType == 1) {
						this.seatResults[this.currentSeat] = this.pendingValue;
						this.seatStatus[this.currentSeat] = 1;
						this.clearPending();
						accepted = true;
					} else {
						accepted = false;
					}

					if(!accepted) {
						proceed = false;
					}
				} else {
					this.seatResults[this.currentSeat] = this.seats[this.currentSeat].choosePassCards();
					this.seatStatus[this.currentSeat] = 1;
				}

				if(proceed) {
					this.pushMessage(201, -1, -1);
				}
				break;
			// Play one card: an input seat supplies a hand index through acceptSelection with
			// pending type 2.
			case 5:
				if(this.seatLevels[this.currentSeat] == -1) {
					if(!this.acceptSelection()) {
						proceed = false;
					}
				} else {
					this.seatResults[this.currentSeat] = this.seats[this.currentSeat].chooseHeartsCard();
					this.seatStatus[this.currentSeat] = 3;
				}

				if(proceed) {
					this.playCard(this.seatResults[this.currentSeat]);
				}
				break;
			// Game done or match done: nothing advances until initRound or resetMatch changes
			// state.
			case 9:
			case 10:
				proceed = false;
				break;
			default:
				break;
			}

			if(proceed) {
				switch(this.state) {
				case 1:
					// no card exchange in this round
					if(this.dealer == 3) {
						this.resetTrick();
						this.playTwoOfClubs();
						this.advanceSeat();
						if(this.trickNumber == 0 && this.currentSeat == 0) {
							this.pushMessage(6, 1, -1);
						}

						this.state = 4;
						break;
					}

					++this.state;
					this.pushMessage(200, -1, -1);
					if(this.currentSeat == 0) {
						this.pushMessage(6, 5, -1);
					}
					break;
				// advanceSeat returns false once every seat has chosen; only then are all four
				// passes carried out together.
				case 2:
					if(!this.advanceSeat()) {
						++this.state;
						this.resetTrick();

						// Takes the first three slots whose bit is set, so a mask with more than
						// three bits passes only the lowest three slots. Example: mask
						// 0b1000000000101 passes slots 0, 2 and 12.
						for(int seat = 0; seat < 4; ++seat) {
							int count = 0;

							for(int slot = 0; slot < 13 && count < 3; ++slot) {
								if((1 << slot & this.seatResults[seat]) > 0) {
									this.passedCards[seat][count++] = this.hands[seat][slot];
									this.hands[seat][slot] = -1;
								}
							}
						}

						this.sortHands();

						// Received cards go into slots 12, 11 and 10, so the sort just above must
						// have moved each seat's three emptied slots there.
						for(int seat = 0; seat < 4; ++seat) {
							int target = this.passTarget(seat);
							this.recordSeatInfo(seat + 4, target);
							int slot = 12;

							for(int card = 0; card < 3; ++card) {
								this.hands[target][slot--] = this.passedCards[seat][card];
							}
						}

						this.queueSeatEvent(14, -1);
						this.sortHands();

						// After the re-sort, each receiver's seatResults is rebuilt as the mask of
						// slots now holding the cards it was passed, with status 2.
						for(int seat = 0; seat < 4; ++seat) {
							int target = this.passTarget(seat);
							this.seatResults[target] = 0;
							this.seatStatus[target] = 2;

							for(int card = 0; card < 3; ++card) {
								int index = CardUtil.indexOf(this.passedCards[seat][card], this.hands[target], 13);
								this.seatResults[target] |= 1 << index;
							}
						}

						this.notifyHands(-1);
						this.pushMessage(202, -1, -1);
						this.pushMessage(5, 5, -1);
						this.pushMessage(6, 6, -1);
						break;
					}

					if(this.currentSeat == 0) {
						this.pushMessage(6, 5, -1);
					}
					break;
				case 3:
					++this.state;
					this.playTwoOfClubs();
					this.advanceSeat();
					if(this.trickNumber == 0 && this.currentSeat == 0) {
						this.pushMessage(6, 1, -1);
					}
					break;
				case 4:
					++this.state;
					break;
				case 5:
					// The trick is complete. Hearts has no trump, so findWinningSeat(-1) gives the
					// seat with the highest card of the led suit.
					if(!this.advanceSeat()) {
						++this.state;
						int winner = this.findWinningSeat(-1);
						boolean queenTaken = false;
						boolean heartsInTrick = false;

						for(int seat = 0; seat < 4; ++seat) {
							// Each heart (suit 3) costs 1 point and the queen of spades costs
							// queenPoints, both charged to the trick winner.
							if(CardUtil.getSuit(this.trickCards[seat]) == 3) {
								++this.roundScores[winner];
							}

							if(this.trickCards[seat] == Renderable.queenOfSpades) {
								this.roundScores[winner] += this.queenPoints;
								queenTaken = true;
								this.pushMessage(206, winner, -1);
							}

							heartsInTrick |= CardUtil.getSuit(this.trickCards[seat]) == 3;
						}

						// The trick winner leads the next trick; resetTrick in state 6 turns this
						// into currentSeat.
						this.leadSeat = winner;
						if(queenTaken) {
							this.queueSeatEvent(6, winner);
						} else if(CardUtil.getRank(this.trickCards[winner]) < 8) {
							this.queueSeatEvent(12, winner);
						} else {
							this.queueSeatEvent(3, winner);
						}

						// Hints for seat 0 are skipped on the last trick. Branch 6/10 or 6/11
						// needs exactly three seats still on zero and the one scorer at 8–12 or 18
						// and over; example: 13 for the queen alone matches neither range.
						if(this.trickNumber < 12) {
							int cleanSeats = 0;
							int highScore = 0;
							int highSeat = -1;

							for(int seat = 0; seat < 4; ++seat) {
								if(this.roundScores[seat] == 0) {
									++cleanSeats;
								} else if(this.roundScores[seat] > highScore) {
									highScore = this.roundScores[seat];
									highSeat = seat;
								}
							}

							if(cleanSeats == 3 && (highScore > 7 && highScore < 13 || highScore > 17)) {
								if(highSeat == 0) {
									this.pushMessage(6, 10, -1);
								} else {
									this.pushMessage(6, 11, -1);
								}
							} else if(winner == 0) {
								if(queenTaken) {
									this.pushMessage(6, 9, -1);
								} else if(heartsInTrick) {
									this.pushMessage(6, 8, -1);
								} else {
									this.pushMessage(6, 4, -1);
								}
							}
						}

						this.pushMessage(51, this.leadSeat, -1);
						this.pushMessage(5, 6, -1);
						break;
					}

					if(this.trickNumber == 0 && this.currentSeat == 0) {
						if(this.cardsInTrick == 0) {
							this.pushMessage(6, 3, -1);
							break;
						}

						this.pushMessage(6, 1, -1);
					}
					break;
				// One trick finished. After the 13th the round is scored; otherwise state returns
				// to 5 with the winner leading.
				case 6:
					++this.trickNumber;
					if(this.trickNumber >= 13) {
						this.state = 7;
						int shooter = -1;

						// With queenPoints 13, a seat holding 26 took every heart and the queen.
						// The other three then get moonPoints each, and the shooter's round score
						// is zeroed.
						for(int seat = 0; seat < 4; ++seat) {
							if(this.roundScores[seat] == 13 + this.queenPoints && this.moonPoints > 0) {
								shooter = seat;
								this.pushMessage(205, shooter, -1);
							}
						}

						if(shooter < 0) {
							for(int seat = 0; seat < 4; ++seat) {
								this.totalScores[seat] += this.roundScores[seat];
							}
						} else {
							for(int seat = 0; seat < 4; ++seat) {
								if(seat == shooter) {
									this.roundScores[seat] = 0;
								} else {
									this.roundScores[seat] = this.moonPoints;
									this.totalScores[seat] += this.roundScores[seat];
								}
							}
						}

						if(shooter >= 0) {
							this.queueSeatEvent(10, shooter);
						} else {
							// Seats over 20 or under 2 for the round react. If none did, the
							// lowest scorer reacts; ties keep the first such seat.
							int lowSeat = -1;
							int lowScore = 30;
							boolean commented = false;

							for(int seat = 0; seat < 4; ++seat) {
								if(this.roundScores[seat] > 20) {
									this.queueSeatEvent(11, seat);
									commented = true;
								} else if(this.roundScores[seat] < 2) {
									this.queueSeatEvent(10, seat);
									commented = true;
								}

								if(this.roundScores[seat] < lowScore) {
									lowScore = this.roundScores[seat];
									lowSeat = seat;
								}
							}

							if(!commented && lowSeat >= 0) {
								this.queueSeatEvent(4, lowSeat);
							}
						}

						this.pushMessage(2, -1, -1);
						this.pushMessage(5, 4, -1);
						break;
					}

					this.resetTrick();
					this.state = 5;
					break;
				// Match check after the round summary. The state becomes 8, and state 8 then jumps
				// to returnState.
				case 7: {
					++this.state;
					++this.roundsPlayed;
					int highSeat = -1;
					int winner = -1;
					int highScore = 0;

					for(int seat = 0; seat < 4; ++seat) {
						if(this.totalScores[seat] >= this.scoreLimit) {
							winner = seat;
						}

						if(this.totalScores[seat] > highScore) {
							highScore = this.totalScores[seat];
							highSeat = seat;
						}
					}

					// After heartsMaxRounds rounds the highest seat is chosen just so the match
					// will end; the loop below then picks the lowest.
					if(winner < 0 && this.roundsPlayed >= this.heartsMaxRounds) {
						winner = highSeat;
					}

					boolean matchOver;
					decided: {
						// Example: totals 102, 40, 40, 60 put the limit on seat 0, but seats 1 and
						// 2 tie for lowest, so matchOver stays false.
						tied: {
							if(winner >= 0) {
								int lowScore = 99999;
								boolean lowTied = false;

								// the lowest total wins; a tie for the lowest keeps the match going
								for(int seat = 0; seat < 4; ++seat) {
									if(this.totalScores[seat] == lowScore) {
										lowTied = true;
									}

									if(this.totalScores[seat] < lowScore) {
										winner = seat;
										lowScore = this.totalScores[seat];
										lowTied = false;
									}
								}

								if(lowTied) {
									break tied;
								}
							}

							if(winner >= 0) {
								for(int seat = 0; seat < 4; ++seat) {
									if(seat == winner) {
										this.seatStatus[seat] = 4;
									} else {
										this.seatStatus[seat] = 5;
									}
								}

								this.queueSeatEvent(5, winner);
								matchOver = true;
								break decided;
							}
						}

						matchOver = false;
					}

					// Not over: returnState is 9 (game done), which waits for the next initRound.
					// Over: it is 10.
					if(matchOver) {
						this.returnState = 10;
						this.pushMessage(4, -1, -1);
					} else {
						this.pushMessage(3, -1, -1);
						this.returnState = this.state + 1;
					}

					this.pushMessage(5, 4, -1);
					break;
				}
				// Sends the engine on to game done or match done as set in state 7.
				case 8:
					this.state = this.returnState;
					break;
				default:
					break;
				}
			}

			return true;
		}
		case 2: {
			boolean proceed = true;
			this.previousState = this.state;
			switch(this.state) {
			case 1:
				this.deal(this.handSize);
				this.sortHands();
				this.setupLead();
				this.notifyHands(-1);
				this.queueSeatEvent(15, -1);
				break;
			// Bidding goes once round the table from the seat after the dealer. The bid is the
			// seat's result value, and message 300 carries seat and bid.
			case 2:
				if(this.seatLevels[this.currentSeat] == -1) {
					if(!this.acceptSelection()) {
						proceed = false;
					}
				} else {
					this.seatResults[this.currentSeat] = this.seats[this.currentSeat].chooseBid();
					this.seatStatus[this.currentSeat] = 13;
				}

				if(proceed) {
					this.tricksBid[this.currentSeat] = this.seatResults[this.currentSeat];
					this.pushMessage(300, this.currentSeat, this.tricksBid[this.currentSeat]);
					this.queueSeatEvent(16, -1);
				}
				break;
			case 3:
				if(this.seatLevels[this.currentSeat] == -1) {
					if(!this.acceptSelection()) {
						proceed = false;
					}
				} else {
					this.seatResults[this.currentSeat] = this.seats[this.currentSeat].chooseSpadesCard();
					this.seatStatus[this.currentSeat] = 3;
				}

				if(proceed) {
					this.playCard(this.seatResults[this.currentSeat]);
				}
				break;
			case 7:
			case 8:
				proceed = false;
				break;
			default:
				break;
			}

			if(proceed) {
				switch(this.state) {
				case 1:
					++this.state;
					if(this.currentSeat == 0) {
						this.pushMessage(6, 5, -1);
					}
					break;
				case 2:
					// All four have bid; play starts with the same lead seat because resetTrick
					// copies leadSeat into currentSeat.
					if(!this.advanceSeat()) {
						++this.state;
						this.resetTrick();
						if(this.trickNumber == 0 && this.currentSeat == 0) {
							this.pushMessage(6, 1, -1);
						}
						break;
					}

					if(this.currentSeat == 0) {
						this.pushMessage(6, 5, -1);
					}
					break;
				case 3:
					if(!this.advanceSeat()) {
						++this.state;
						// Spades (suit 0) is trump here. roundScores counts tricks taken during
						// the round and becomes points only at scoring.
						int winner = this.findWinningSeat(0);
						int tricksBefore = this.roundScores[winner];
						++this.roundScores[winner];
						this.leadSeat = winner;
						if(this.tricksBid[winner] == 0 && this.roundScores[winner] == 1) {
							this.queueSeatEvent(7, winner);
						} else if(this.roundScores[winner] > this.tricksBid[winner] + 1) {
							this.queueSeatEvent(8, winner);
						} else if(CardUtil.getRank(this.trickCards[winner]) < 8 && CardUtil.getSuit(this.trickCards[winner]) != 0) {
							this.queueSeatEvent(12, winner);
						} else {
							this.queueSeatEvent(3, winner);
						}

						if(this.trickNumber < 12) {
							// Tricks each team still needs. A value of -1 means the team has just
							// gone one trick over its bid; that case picks hints 6 and 9.
							int firstTeamNeeded = this.tricksBid[0] + this.tricksBid[2] - this.roundScores[0] - this.roundScores[2];
							int secondTeamNeeded = this.tricksBid[1] + this.tricksBid[3] - this.roundScores[1] - this.roundScores[3];
							if(tricksBefore == 0 && this.tricksBid[winner] == 0) {
								this.pushMessage(6, 8, -1);
							} else if(winner != 0 && winner != 2 || firstTeamNeeded != -1) {
								if(winner != 1 && winner != 3 || secondTeamNeeded != -1) {
									// Remaining tricks are 12 minus trickNumber, since trickNumber
									// has not yet counted the trick just won.
									if(secondTeamNeeded > 12 - this.trickNumber) {
										this.pushMessage(6, 10, -1);
									} else if(winner == 0) {
										this.pushMessage(6, 4, -1);
									} else if(this.trickNumber > 5 && (this.tricksBid[1] == 0 && this.roundScores[1] == 0 || this.tricksBid[3] == 0 && this.roundScores[3] == 0)) {
										this.pushMessage(6, 7, -1);
									}
								} else {
									this.pushMessage(6, 9, -1);
								}
							} else {
								this.pushMessage(6, 6, -1);
							}
						}

						this.pushMessage(51, this.leadSeat, -1);
						this.pushMessage(5, 6, -1);
						break;
					}

					if(this.cardsInTrick == 0) {
						this.pushMessage(6, 3, -1);
						break;
					}

					this.pushMessage(6, 1, -1);
					break;
				// After the 13th trick each team's round is scored; otherwise the winner of this
				// trick leads the next.
				case 4:
					++this.trickNumber;
					if(this.trickNumber >= 13) {
						this.state = 5;

						// Example: bids 4 and 3, tricks 5 and 4. Bags are 1+1=2 and points
						// 70+2=72. With 9 bags carried, 11 reaches limit 10, so 1 bag stays and
						// 100 is lost: total -28.
						for(int team = 0; team < 2; ++team) {
							int bags = 0;
							int bonus = 0;
							int teamBid = 0;
							int teamTricks = 0;

							for(int member = 0; member < 2; ++member) {
								int seat = Renderable.teamSeats[team][member];
								teamBid += this.tricksBid[seat];
								// Nil bids score ±nilValue and turn every trick into bags;
								// other bids add overtricks as bags.
								if(this.tricksBid[seat] == 0) {
									if(this.roundScores[seat] == 0) {
										bonus += this.nilValue;
										this.pushMessage(302, seat, -1);
									} else {
										bags += this.roundScores[seat] * this.bagsPerTrick;
										bonus -= this.nilValue;
										this.pushMessage(301, seat, -1);
									}
								} else {
									teamTricks += this.roundScores[seat];
									bags += (this.roundScores[seat] - this.tricksBid[seat]) * this.bagsPerTrick;
								}
							}

							// Extra tricks by one partner can cancel a shortfall by the other, and
							// a net shortfall counts as zero bags rather than negative.
							if(bags < 0) {
								bags = 0;
							}

							int points;
							// A made bid scores 10 per trick plus bags. Every bagLimit accumulated
							// bags costs bagPenalty. Example: limit 10 with 12 bags leaves 2
							// and takes off one penalty.
							if(teamTricks >= teamBid) {
								points = teamBid * 10 + bags;
							} else {
								points = teamBid * -10;
							}

							bags += this.teamBags[team];

							while(bags >= this.bagLimit) {
								bags -= this.bagLimit;
								bonus -= this.bagPenalty;
								this.pushMessage(303, team, -1);
							}

							int total = points + bonus;

							// Both partners get the same round total, so either one's running
							// score gives the team total.
							for(int member = 0; member < 2; ++member) {
								int seat = Renderable.teamSeats[team][member];
								this.totalScores[seat] += total;
								this.teamRoundScores[team] = total;
								this.teamTotals[team] = this.totalScores[seat];
							}

							this.teamBags[team] = bags;
							int speaker;
							// One partner of the team, picked at random, reacts to the team's
							// round.
							if(this.random(10) > 5) {
								speaker = Renderable.teamSeats[team][0];
							} else {
								speaker = Renderable.teamSeats[team][1];
							}

							if(bonus > 0) {
								this.queueSeatEvent(10, speaker);
							} else if(bonus < 0) {
								this.queueSeatEvent(11, speaker);
							} else if(total < 0) {
								this.queueSeatEvent(17, speaker);
							} else if(total > 30) {
								this.queueSeatEvent(4, speaker);
							}
						}

						this.pushMessage(2, -1, -1);
						this.pushMessage(5, 4, -1);
						break;
					}

					this.resetTrick();
					this.state = 3;
					break;
				case 5: {
					++this.state;
					++this.roundsPlayed;
					boolean matchOver;
					if(this.teamTotals[0] != this.teamTotals[1]) {
						int winner = -1;

						for(int team = 0; team < 2; ++team) {
							int other = team == 0 ? 1 : 0;
							int candidate;
							// A later team in the loop overwrites an earlier one. Equal team
							// totals never end the match, even at the round cap.
							if(this.teamTotals[team] >= this.threshold && this.teamTotals[team] > this.teamTotals[other]) {
								candidate = team;
							} else {
								if(this.teamTotals[team] > -this.threshold || this.teamTotals[team] >= this.teamTotals[other]) {
									continue;
								}

								candidate = other;
							}

							winner = candidate;
						}

						if(winner < 0 && this.roundsPlayed >= this.spadesMaxRounds) {
							if(this.teamTotals[0] > this.teamTotals[1]) {
								winner = 0;
							} else {
								winner = 1;
							}
						}

						if(winner >= 0) {
							for(int team = 0; team < 2; ++team) {
								for(int member = 0; member < 2; ++member) {
									int seat = Renderable.teamSeats[team][member];
									if(team == winner) {
										this.seatStatus[seat] = 14;
									} else {
										this.seatStatus[seat] = 15;
									}
								}
							}

							this.queueSeatEvent(5, winner);
							matchOver = true;
						} else {
							matchOver = false;
						}
					} else {
						matchOver = false;
					}

					// Not over leads to returnState 7 (game done); over leads to 8.
					if(matchOver) {
						this.returnState = 8;
						this.pushMessage(4, -1, -1);
					} else {
						this.pushMessage(3, -1, -1);
						this.returnState = this.state + 1;
					}

					this.pushMessage(5, 4, -1);
					break;
				}
				case 6:
					this.state = this.returnState;
					break;
				default:
					break;
				}
			}

			return true;
		}
		case 3: {
			boolean proceed = true;
			this.previousState = this.state;
			switch(this.state) {
			case 0:
				proceed = false;
				break;
			case 1:
				// Each gin seat gets 10 cards; slot 10 stays -1 as the place a drawn card goes.
				this.deal(this.handSize - 1);

				for(int seat = 0; seat < this.seatCount; ++seat) {
					CardUtil.sortForGin(this.hands[seat], 11, false);
				}

				GameBase.clearMelds(this.seatMelds[0]);
				GameBase.clearMelds(this.seatMelds[1]);
				this.notifyHands(-1);
				// The next stock card starts the discard pile.
				this.trickCards[0] = this.drawCard();
				this.queueSeatEvent(15, -1);

				for(int seat = 0; seat < this.seatCount; ++seat) {
					if(this.seats[seat] != null && this.seatLevels[seat] > 0) {
						this.seats[seat].startGinRound();
					}
				}
				break;
			// Draw step. State 2 is the first upcard offer, where only the discard can be taken.
			// State 3 is a normal turn, where a result of 0 or less draws from stock.
			case 2:
			case 3:
				if(this.seatLevels[this.currentSeat] == -1) {
					if(!this.acceptPlayerAction()) {
						proceed = false;
					}
				} else {
					this.seatResults[this.currentSeat] = this.seats[this.currentSeat].chooseDrawSource();
					this.seatStatus[this.currentSeat] = 6;
				}

				if(proceed) {
					// In state 2 a seat that declines the upcard gets -1 back and its hand is
					// unchanged.
					byte taken = this.takeCard(this.seatResults[this.currentSeat] > 0, this.state != 2);
					if(!this.deadlocked) {
						this.notifyHands(this.currentSeat);
						if(this.seatResults[this.currentSeat] > 0) {
							// A discard-pile draw is flagged by adding 128 to the seat in data1;
							// the drawn card is data2.
							this.pushMessage(104, this.currentSeat + 128, taken);
						} else {
							this.pushMessage(104, this.currentSeat, taken);
						}
					}
				}
				break;
			// Discard step. A SeatPlayer that wants to knock sets status 8, and for input seats
			// the pending type 4 sets it through acceptPlayerAction.
			case 4:
				if(this.seatLevels[this.currentSeat] == -1) {
					if(!this.acceptPlayerAction()) {
						proceed = false;
					}
				} else {
					this.seatResults[this.currentSeat] = this.seats[this.currentSeat].chooseDiscard();
					if(this.seats[this.currentSeat].wantsToKnock()) {
						this.seatStatus[this.currentSeat] = 8;
					} else {
						this.seatStatus[this.currentSeat] = 7;
					}
				}

				if(proceed) {
					if(this.seatStatus[this.currentSeat] == 8) {
						this.leadSeat = this.currentSeat;
					}

					// The discard goes on top and the old top moves under it. Cards after it shift
					// left, so the 10 kept cards fill slots 0–9 again.
					byte discard = (byte)this.seatResults[this.currentSeat];
					int index = CardUtil.indexOf(discard, this.hands[this.currentSeat], 11);
					this.trickCards[1] = this.trickCards[0];
					this.trickCards[0] = this.hands[this.currentSeat][index];

					for(int slot = index + 1; slot < 11; ++slot) {
						this.hands[this.currentSeat][slot - 1] = this.hands[this.currentSeat][slot];
					}

					this.hands[this.currentSeat][10] = -1;
					this.recordCardPlayed(this.currentSeat, this.trickCards[0]);
					this.queueSeatEvent(1, this.currentSeat);
					++this.moveCount;
					this.notifyHands(this.currentSeat);
					this.pushMessage(105, discard, this.currentSeat);
				}
				break;
			case 5:
				if(this.seatLevels[this.currentSeat] == -1) {
					if(!this.acceptPlayerAction()) {
						proceed = false;
					}
					break;
				}

				this.seats[this.currentSeat].prepareMelds(this.currentSeat == this.leadSeat);
				this.seatStatus[this.currentSeat] = 9;
				break;
			// The non-knocker lays off onto the knocker's melds. The knocker's hand and melds are
			// copied first, so layOff gets fresh arrays rather than the knocker's own.
			case 6: {
				int opponent = this.currentSeat == 0 ? 1 : 0;
				byte[] opponentMelds = new byte[11];
				byte[] opponentHand = new byte[11];

				for(int slot = 0; slot < 11; ++slot) {
					opponentHand[slot] = this.hands[opponent][slot];
					opponentMelds[slot] = this.seatMelds[opponent][slot];
				}

				this.layOff(this.hands[this.currentSeat], this.seatMelds[this.currentSeat], opponentHand, opponentMelds);
				if(this.currentSeat == 0) {
					this.pushMessage(6, 13, -1);
				}
				break;
			}
			case 9:
			case 10:
				proceed = false;
				break;
			default:
				break;
			}

			if(proceed) {
				switch(this.state) {
				// The non-dealer gets the first chance at the upcard.
				case 1:
					this.currentSeat = this.seatLevels[0] == -1 ? 0 : 1;
					++this.state;
					this.currentSeat = this.dealer;
					this.advanceSeat();
					if(this.currentSeat == 0) {
						this.pushMessage(6, 1, -1);
					}
					break;
				// The upcard was taken, so that seat moves straight to discarding.
				case 2:
					if(this.trickCards[0] <= -1) {
						this.state = 4;
						if(GameScreen.touchMode) {
							this.pushMessage(6, 5, -1);
						}
						break;
					}

					// The offer came back to the dealer and both declined. The non-dealer is then
					// made to draw from stock (message 111), and state jumps two steps to discard.
					if(this.currentSeat == this.dealer) {
						++this.state;
						this.currentSeat = this.dealer;
						this.advanceSeat();
						byte taken = this.takeCard(false, true);
						this.notifyHands(this.currentSeat);
						this.pushMessage(111, this.currentSeat, -1);
						this.pushMessage(104, this.currentSeat, taken);
						++this.state;
						if(this.currentSeat == 0) {
							this.pushMessage(6, 3, -1);
						}
						break;
					}

					this.advanceSeat();
					if(this.currentSeat == 0) {
						this.pushMessage(6, 2, -1);
					}
					break;
				// A stock deadlock ends the round in game-done state 9 with no score and no match
				// check.
				case 3:
					if(this.deadlocked) {
						this.pushMessage(103, -1, -1);
						this.state = 9;
						break;
					}

					++this.state;
					if(this.currentSeat == 0) {
						this.pushMessage(6, 5, -1);
					}
					break;
				// trickNumber counts gin discards, which scoreGinHand reads when picking a
				// reaction.
				case 4:
					++this.trickNumber;
					if(this.seatStatus[this.currentSeat] == 8) {
						this.state = 5;
						this.leadSeat = this.currentSeat;
						this.failedSubmits = 0;
						this.pushMessage(106, this.leadSeat, -1);
						// An input knocker starts with findMelds filling its meld ids, which
						// doAction can later replace.
						if(this.seatLevels[this.currentSeat] < 0) {
							this.findMelds(this.seatMelds[this.currentSeat], this.hands[this.currentSeat], 3, 0);
						}

						if(this.currentSeat == 0) {
							// scoreHand gives 9999 for invalid melds, so hint 10 covers both too
							// much deadwood and bad melds.
							if(this.scoreHand(this.hands[0], this.seatMelds[0], false) <= 10) {
								this.pushMessage(6, 9, -1);
								break;
							}

							this.pushMessage(6, 10, -1);
							break;
						}

						this.pushMessage(6, 11, -1);
						break;
					}

					this.advanceSeat();
					this.state = 3;
					if(this.currentSeat == 0) {
						this.pushMessage(6, 4, -1);
						break;
					}

					this.pushMessage(6, 8, -1);
					break;
				// Meld check. The knocker needs valid melds with deadwood of 10 or less. The
				// opponent only needs valid melds, because isHandBelowLimit(-1) ignores the
				// points.
				case 5:
					if(this.currentSeat == this.leadSeat) {
						if(this.isHandBelowLimit(10)) {
							this.pushMessage(108, this.currentSeat, -1);
							this.advanceSeat();
							this.failedSubmits = 0;
							if(this.seatLevels[this.currentSeat] < 0) {
								this.findMelds(this.seatMelds[this.currentSeat], this.hands[this.currentSeat], 3, 0);
							}
							break;
						}

						if(this.currentSeat == 0) {
							this.pushMessage(6, 12, -1);
						}

						// With the threshold at 1, the knocker's first failed submission cancels
						// the knock (message 101), and play goes back to drawing for the next
						// seat.
						++this.failedSubmits;
						if(this.failedSubmits >= 1) {
							this.pushMessage(101, this.currentSeat, -1);
							this.advanceSeat();
							this.state = 3;
							this.failedSubmits = 0;
							break;
						}

						this.pushMessage(100, this.currentSeat, -1);
						this.state = 5;
						break;
					}

					if(this.isHandBelowLimit(-1)) {
						this.pushMessage(108, this.currentSeat, -1);
						++this.state;
						break;
					}

					// An opponent whose melds fail has its melds cleared, and the round is scored
					// at once, skipping layoffs.
					++this.failedSubmits;
					if(this.failedSubmits >= 1) {
						this.pushMessage(102, this.currentSeat, -1);
						this.state = 7;
						GameBase.clearMelds(this.seatMelds[this.currentSeat]);
						this.failedSubmits = 0;
						this.scoreGinHand();
						this.pushMessage(2, -1, -1);
						this.pushMessage(5, 4, -1);
						break;
					}

					this.pushMessage(100, this.currentSeat, -1);
					this.state = 5;
					break;
				// After layoffs the hand is revealed (message 107) and scored.
				case 6:
					++this.state;
					this.pushMessage(107, -1, -1);
					this.scoreGinHand();
					this.pushMessage(2, -1, -1);
					this.pushMessage(5, 4, -1);
					break;
				// Gin match check; a tie in totals never ends the match, even at the round cap.
				case 7: {
					this.pushMessage(2, -1, -1);
					++this.state;
					++this.roundsPlayed;
					boolean matchOver;
					if(this.totalScores[0] != this.totalScores[1]) {
						int winner = -1;
						if(this.totalScores[0] >= this.gameEndScore) {
							winner = 0;
						}

						if(this.totalScores[1] >= this.gameEndScore) {
							winner = 1;
						}

						// After ginMaxRounds rounds the leader wins; a score tie has already been
						// excluded above.
						if(this.roundsPlayed >= this.ginMaxRounds) {
							if(this.totalScores[0] > this.totalScores[1]) {
								winner = 0;
							} else {
								winner = 1;
							}
						}

						if(winner > -1) {
							this.seatStatus[winner] = 10;
							this.seatStatus[winner == 1 ? 0 : 1] = 11;
							this.queueSeatEvent(5, winner);
							matchOver = true;
						} else {
							matchOver = false;
						}
					} else {
						matchOver = false;
					}

					if(matchOver) {
						this.returnState = 10;
						this.pushMessage(4, -1, -1);
					} else {
						this.pushMessage(3, -1, -1);
						this.returnState = this.state + 1;
					}

					this.pushMessage(5, 4, -1);
					break;
				}
				case 8:
					this.state = this.returnState;
					break;
				default:
					break;
				}
			}

			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * True only in the final state of each game: 10 for types 1 and 3, 8 for type 2.
	 */
	public final boolean isMatchOver() {
		boolean done = false;
		switch(this.gameType) {
		case 1:
			if(this.state == 10) {
				done = true;
			}
			break;
		case 2:
			if(this.state == 8) {
				done = true;
			}
			break;
		case 3:
			if(this.state == 10) {
				done = true;
			}
		}

		return done;
	}

	/**
	 * Must run before each round. It resets trick counters and round scores and passes the deal to
	 * the next seat, though not before the first round, where roundsPlayed is 0. It then sets
	 * state 1 so the next processTurn deals.
	 */
	public final void initRound() {
		this.trickNumber = 0;
		this.cardsInTrick = 0;
		if(this.roundsPlayed > 0) {
			++this.dealer;
		}

		if(this.dealer == this.seatCount) {
			this.dealer = 0;
		}

		this.state = 1;

		for(int seat = 0; seat < this.seatCount; ++seat) {
			this.roundScores[seat] = 0;
			if(this.seats[seat] != null) {
				this.seats[seat].resetRound();
			}
		}

		for(int slot = 0; slot < this.trickCards.length; ++slot) {
			this.trickCards[slot] = -1;
		}

		this.clearRound();
		switch(this.gameType) {
		case 1:
			if(this.state != 10) {
				this.state = 1;
			}

			this.trumpBroken = false;
			this.applyRules(GameBase.heartsRules);
			break;
		case 2:
			if(this.state != 8) {
				this.state = 1;
			}

			this.trumpBroken = false;

			for(int seat = 0; seat < 4; ++seat) {
				// -999 marks bids not yet made, separate from a nil bid of 0.
				this.tricksBid[seat] = -999;
			}

			this.applyRules(GameBase.spadesRules);
			break;
		case 3:
			if(this.state != 10) {
				this.state = 1;
			}

			this.deadlocked = false;
			this.applyRules(GameBase.ginRules);
		}

	}

	/**
	 * A level of 0 is replaced by pickUniqueLevel. A positive level creates a new SeatPlayer. A
	 * negative level makes an input seat with no SeatPlayer. A pick of 0 leaves seats[seat]
	 * unchanged.
	 */
	public final void assignSeat(final int seat, final int level) {
		int chosen = level;
		if(level == 0) {
			chosen = this.pickUniqueLevel();
		}

		if(chosen > 0) {
			this.seats[seat] = new SeatPlayer(this, this.gameType, seat);
			this.seats[seat].setup(chosen, this.difficulty);
		} else if(chosen < 0) {
			this.seats[seat] = null;
		}

		this.seatLevels[seat] = chosen;
		++this.actionCount;
	}

	/**
	 * Draws a random level in 0..12 that no seat already holds in seatLevels. Difficulty is clamped
	 * to 0..10 first. A higher difficulty widens the range of high and narrows that of low, which
	 * pulls the result up. Example: base 6, low 10, high 40 gives (18+480)/53 = 9, then 10 after
	 * the increment, inside the clamp. The loop repeats until it finds a free level, so it never
	 * ends if all 13 levels are taken.
	 */
	public final int pickUniqueLevel() {
		if(this.difficulty > 10) {
			this.difficulty = 10;
		}

		if(this.difficulty < 0) {
			this.difficulty = 0;
		}

		int level;
		boolean unique;
		do {
			int base = this.random(12);
			int low = this.random(10 + (10 - this.difficulty) * 6);
			int high = this.random(10 + this.difficulty * 6);
			level = (base * 3 + high * 12) / (low + 3 + high);
			if(++level < 0) {
				level = 0;
			}

			if(level > 12) {
				level = 12;
			}

			unique = true;

			for(int seat = 0; seat < this.seatCount; ++seat) {
				unique &= this.seatLevels[seat] != level;
			}
		} while(!unique);

		return level;
	}

	/**
	 * Zeroes scores and the queue and sets state 0. The caller still needs initRound to start the
	 * first round.
	 */
	public final void resetMatch() {
		if(this.gameType != 0) {
			for(int seat = 0; seat < this.seatCount; ++seat) {
				this.totalScores[seat] = 0;
				this.roundScores[seat] = 0;
			}

			this.previousState = this.state;
			this.state = 0;
			this.roundsPlayed = 0;
			this.queueSize = 0;
			this.dealer = 0;
			// Gin starts with dealer 1 so that seat 0 gets the first upcard in the first round.
			if(this.gameType == 3) {
				this.dealer = 1;
			}

			if(this.gameType == 2) {
				this.teamTotals[1] = this.teamTotals[0] = 0;
				this.teamBags[1] = this.teamBags[0] = 0;
			}

		}
	}

	/**
	 * Checks seat 0's hand only. Outside the play states (5 for type 1, 3 for type 2) every index
	 * passes, and gin never restricts.
	 */
	public final boolean canPlayCard(int index) {
		switch(this.gameType) {
		case 1:
			if(this.state != 5) {
				return true;
			}

			return this.isLegalPlay(index, this.hands[0], 13, this.trumpBroken ? -1 : 3);
		case 2:
			if(this.state != 3) {
				return true;
			}

			return this.isLegalPlay(index, this.hands[0], 13, this.trumpBroken ? -1 : 0);
		case 3:
			return true;
		default:
			return false;
		}
	}

	public final int getGameType() {
		return this.gameType;
	}

	/**
	 * Stores the action for the next processTurn. It is kept only while the current seat is an
	 * input seat in an input state; otherwise it is cleared and false is returned.
	 */
	public final boolean sendAction(int type, int value) {
		this.pendingType = type;
		this.pendingValue = value;
		boolean accepted;
		if(this.isWaitingForInput()) {
			accepted = true;
		} else {
			accepted = false;
			this.clearPending();
		}

		return accepted;
	}

	private void clearPending() {
		this.pendingType = 0;
		this.pendingValue = 0;
	}

	public final boolean isWaitingForInput() {
		boolean inputState = false;
		switch(this.gameType) {
		case 1:
			inputState = this.state == 2 | this.state == 5;
			break;
		case 2:
			inputState = this.state == 2 | this.state == 3;
			break;
		case 3:
			inputState = this.state == 2 | this.state == 3 | this.state == 4 | this.state == 5;
			break;
		default:
			break;
		}

		// seatLevels of -1 marks a seat as driven by input rather than by a SeatPlayer.
		return inputState && this.seatLevels[this.currentSeat] == -1;
	}

	/**
	 * Gin-only actions from an input seat, each gated by the mask for the current state. Example:
	 * in states 2 and 3 the mask 655361 is 524288 + 131072 + 1, which lets through hand
	 * reordering, meld edits and type 1 draws.
	 */
	public final boolean doAction(int type, int seat, byte[] cards) {
		if(this.gameType == 3) {
			if((type & this.getPhaseMask()) == 0) {
				return false;
			}

			// Reorder a hand: every one of the 11 given cards must be found in the seat's current
			// hand before the whole hand is replaced.
			if(type == 131072) {
				if(seat >= 0 && seat < 2) {
					if(cards.length < 11) {
						return false;
					}

					boolean valid = true;

					for(int slot = 0; slot < 11; ++slot) {
						valid &= CardUtil.indexOf(cards[slot], this.hands[seat], 11) >= 0;
					}

					if(valid) {
						for(int slot = 0; slot < 11; ++slot) {
							this.hands[seat][slot] = cards[slot];
						}
					}

					return valid;
				}

				return false;
			}

			// Sets the meld-id array for a seat; any negative id rejects the whole array. 524288
			// only stores the ids, while 262144 also queues a meld submission for processTurn.
			if(type == 262144 || type == 524288) {
				boolean valid;
				if(seat >= 0 && seat < 2) {
					if(cards.length < 11) {
						valid = false;
					} else {
						valid = true;

						for(int slot = 0; slot < 11; ++slot) {
							valid &= cards[slot] >= 0;
						}

						if(valid) {
							for(int slot = 0; slot < 11; ++slot) {
								this.seatMelds[seat][slot] = cards[slot];
							}
						}
					}
				} else {
					valid = false;
				}

				if(!valid) {
					return false;
				}

				if(type == 262144) {
					this.pendingType = type;
					this.pendingValue = 0;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * True when seat 0 holds the winning status of any of the three games.
	 */
	public final boolean playerWon() {
		return this.seatStatus[0] == 4 ? true : (this.seatStatus[0] == 14 ? true : this.seatStatus[0] == 10);
	}

	public final int getScoreLimit() {
		return this.scoreLimit;
	}

	/**
	 * Copies the oldest entry into message[0..2] and shifts the rest down; the array needs at
	 * least 3 slots.
	 */
	public final boolean pollMessage(final int[] message) {
		if(this.queueSize != 0 && this.queueTypes != null) {
			message[0] = this.queueTypes[0];
			message[1] = this.queueData1[0];
			message[2] = this.queueData2[0];

			for(int slot = 1; slot < this.queueSize; ++slot) {
				this.queueTypes[slot - 1] = this.queueTypes[slot];
				this.queueData1[slot - 1] = this.queueData1[slot];
				this.queueData2[slot - 1] = this.queueData2[slot];
			}

			--this.queueSize;
			return true;
		} else {
			return false;
		}
	}

	private void pushMessage(final int type, final int data1, final int data2) {
		CardUtil.logDebug(this, (new StringBuffer()).append("PUSH MESSAGE type , data1 , data2 ").append(type).append(":").append(data1).append(":").append(data2).toString());
		// A full queue drops the new message and only logs the current contents.
		if(this.queueSize == 24) {
			CardUtil.logWarning(this, "PushMessage: queue full");

			for(int slot = 0; slot < 24; ++slot) {
				CardUtil.logDebug(this, (new StringBuffer()).append("type , data1 , data2 ").append(this.queueTypes[slot]).append(":").append(this.queueData1[slot]).append(":").append(this.queueData2[slot]).toString());
			}

		} else {
			// pause messages are not queued
			if(type == 5) {
				return;
			}

			this.queueTypes[this.queueSize] = type;
			this.queueData1[this.queueSize] = data1;
			this.queueData2[this.queueSize] = data2;
			++this.queueSize;
		}
	}

	public final boolean hasQueuedType(final int type) {
		for(int slot = 0; slot < this.queueSize; ++slot) {
			if(this.queueTypes[slot] == 4) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Finds the first queued reaction (type 998) whose seat, kept in data2, matches; a negative
	 * seat matches any.
	 */
	private int findQueuedReaction(final int type, final int seat) {
		for(int slot = 0; slot < this.queueSize; ++slot) {
			if(this.queueTypes[slot] == 998 && (seat < 0 || seat == this.queueData2[slot])) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Closes the gap by shifting later entries down one, keeping FIFO order.
	 */
	private void removeQueued(final int index) {
		for(int slot = index + 1; slot < this.queueSize; ++slot) {
			this.queueTypes[slot - 1] = this.queueTypes[slot];
			this.queueData1[slot - 1] = this.queueData1[slot];
			this.queueData2[slot - 1] = this.queueData2[slot];
		}

		--this.queueSize;
		this.queueTypes[this.queueSize] = 0;
	}

	/**
	 * Empties every hand slot, shuffles with a fixed sequence of mixes and a cut, then deals
	 * cardCount cards round-robin, one slot at a time. Slots past cardCount stay -1.
	 */
	private void deal(final int cardCount) {
		for(int slot = 0; slot < this.handSize; ++slot) {
			for(int seat = 0; seat < this.seatCount; ++seat) {
				this.hands[seat][slot] = -1;
			}
		}

		// fixed seeds give the demo a repeatable deal
		if(GameScreen.instance.isDemo()) {
			if(this.gameType == 1) {
				this.setSeed(1182164513318L);
			} else if(this.gameType == 2) {
				this.setSeed(1182164607193L);
			} else {
				this.setSeed(1182164366302L);
			}
		}

		this.resetDeck();
		int size = this.deckSize;
		this.mixDeck(1, size / 2, size);
		this.cutDeck(size);
		this.mixDeck(100, 13, size);
		this.mixDeck(1, size / 2, size);

		// Seat 0 gets the first card of each pass.
		for(int slot = 0; slot < cardCount; ++slot) {
			for(int seat = 0; seat < this.seatCount; ++seat) {
				this.hands[seat][slot] = this.drawCard();
			}
		}

		this.pushMessage(1, this.gameType, cardCount);
	}

	/**
	 * Moves to the next seat, wrapping at seatCount. Returns false when it lands on leadSeat,
	 * meaning every seat has acted. Example: with lead 2, 2→3→0→1 return true and 1→2 returns
	 * false.
	 */
	private boolean advanceSeat() {
		++this.currentSeat;
		if(this.currentSeat == this.seatCount) {
			this.currentSeat = 0;
		}

		return this.currentSeat != this.leadSeat;
	}

	/**
	 * Uses 13 slots, so it suits only the 13-card games.
	 */
	private void sortHands() {
		for(int seat = 0; seat < this.seatCount; ++seat) {
			CardUtil.sortCards(this.hands[seat], 13, false);
		}

	}

	/**
	 * A lead suit of -1 is taken as no card led yet. A card that follows suit is legal. An
	 * off-suit card is legal only when no slot of the hand holds the led suit.
	 */
	protected final boolean isLegalPlay(final int index, final byte[] hand, final int count, final int restrictedSuit) {
		byte card;
		if((card = hand[index]) == -1) {
			return false;
		}

		byte leadSuit;
		if((leadSuit = this.getLeadSuit()) == -1) {
			// leading: the restricted suit is allowed only when nothing else is left
			if(restrictedSuit >= 0 && CardUtil.getSuit(card) == restrictedSuit) {
				boolean hasOther = false;

				for(int slot = 0; slot < count; ++slot) {
					if(hand[slot] > -1) {
						hasOther |= CardUtil.getSuit(hand[slot]) != restrictedSuit;
					}
				}

				return !hasOther;
			}

			return true;
		} else if(CardUtil.getSuit(card) == leadSuit) {
			return true;
		} else {
			boolean hasLeadSuit = false;

			for(int slot = 0; slot < count; ++slot) {
				hasLeadSuit |= CardUtil.getSuit(hand[slot]) == leadSuit;
			}

			return !hasLeadSuit;
		}
	}

	public final byte getLeadSuit() {
		return CardUtil.getSuit(this.trickCards[this.leadSeat]);
	}

	/**
	 * The led card wins unless a later seat plays a higher card of the winning suit, or a trump
	 * while no trump is winning. Example: with spades (0) as trump, a spade 3 beats a led heart
	 * 10, and then only a higher spade beats it.
	 */
	protected final int findWinningSeat(final int trumpSuit) {
		byte bestSuit = this.getLeadSuit();
		byte leadCard = this.trickCards[this.leadSeat];
		byte bestRank = CardUtil.getRank(leadCard);
		if(bestSuit == -1) {
			return -1;
		} else {
			int winner = this.leadSeat;

			for(int seat = 0; seat < this.seatCount; ++seat) {
				if(seat != this.leadSeat && this.trickCards[seat] != -1) {
					byte rank = CardUtil.getRank(this.trickCards[seat]);
					byte suit;
					if((suit = CardUtil.getSuit(this.trickCards[seat])) == bestSuit && rank > bestRank || suit == trumpSuit && bestSuit != trumpSuit) {
						winner = seat;
						bestRank = rank;
						bestSuit = suit;
					}
				}
			}

			return winner;
		}
	}

	/**
	 * True when the seat after this one is the leader, meaning this seat plays last; it assumes
	 * four seats.
	 */
	public final boolean isLastSeat(final int seat) {
		int next = seat + 1;
		next = next == 4 ? 0 : next;
		return this.leadSeat == next;
	}

	/**
	 * The seat after the dealer leads and acts first.
	 */
	private void setupLead() {
		this.leadSeat = this.dealer + 1;
		if(this.leadSeat == this.seatCount) {
			this.leadSeat = 0;
		}

		this.currentSeat = this.leadSeat;
	}

	/**
	 * Hands the current hands to SeatPlayers; -1 means every seat, otherwise only that one.
	 */
	private void notifyHands(final int onlySeat) {
		for(int seat = 0; seat < this.seatCount; ++seat) {
			if(this.seats[seat] != null && (onlySeat < 0 || onlySeat == seat)) {
				this.seats[seat].setHand(this.hands[seat], this.handSize);
			}
		}

	}

	// pass direction follows the dealer: left, right, across
	public final int passTarget(final int seat) {
		// Dealer 3 gives target = seat, so no cards move; processTurn skips passing in that case.
		// Results are wrapped into 0..3.
		int target = seat;
		switch(this.dealer) {
		case 0:
			target = seat + 1;
			break;
		case 1:
			target = seat - 1;
			break;
		case 2:
			target = seat + 2;
			break;
		default:
			break;
		}

		if(target >= this.seatCount) {
			target -= 4;
		}

		if(target < 0) {
			target += 4;
		}

		return target;
	}

	/**
	 * Finds the holder of the card made from rank 2 and suit 1, has it lead that card, and makes
	 * it leadSeat. If no hand holds it, nothing changes.
	 */
	private void playTwoOfClubs() {
		byte twoOfClubs = CardUtil.makeCard((byte)2, (byte)1);

		for(int seat = 0; seat < 4; ++seat) {
			int index;
			if((index = CardUtil.indexOf(twoOfClubs, this.hands[seat], 13)) >= 0) {
				this.leadSeat = seat;
				this.currentSeat = seat;
				this.seatResults[this.currentSeat] = index;
				this.seatStatus[this.currentSeat] = 3;
				this.playCard(index);
				if(this.currentSeat == 0) {
					this.pushMessage(6, 7, -1);
				}
				return;
			}
		}

	}

	/**
	 * Plays the card at index for the current seat. It reports message 50 and queues reactions,
	 * and marks trump as broken the first time a heart (type 1) or spade (type 2) is played. The
	 * card is stored in trickCards, its slot is cleared and the hand re-sorted.
	 */
	private void playCard(final int index) {
		byte card = this.hands[this.currentSeat][index];
		this.pushMessage(50, card, this.currentSeat);
		if(this.gameType == 1 && CardUtil.getSuit(card) == 3 || this.gameType == 2 && CardUtil.getSuit(card) == 0) {
			if(!this.trumpBroken) {
				this.pushMessage(52, this.currentSeat, -1);
				this.queueSeatEvent(13, this.currentSeat);
			}

			this.trumpBroken = true;
		}

		if(this.gameType == 1) {
			if(card == Renderable.queenOfSpades) {
				this.queueSeatEvent(6, this.currentSeat);
			} else {
				this.queueSeatEvent(1, this.currentSeat);
			}
		} else if(this.gameType == 2) {
			// The winner here is the best card so far, found before this card is stored in
			// trickCards.
			int winner = this.findWinningSeat(0);
			if(this.tricksBid[this.currentSeat] == 0 && winner == this.currentSeat && this.roundScores[this.currentSeat] == 0 && this.random(10) < 5) {
				this.queueSeatEvent(7, this.currentSeat);
			} else {
				this.queueSeatEvent(1, this.currentSeat);
			}
		}

		this.trickCards[this.currentSeat] = card;
		++this.cardsInTrick;
		this.hands[this.currentSeat][index] = -1;
		CardUtil.sortCards(this.hands[this.currentSeat], 13, false);
		if(this.seats[this.currentSeat] != null) {
			this.seats[this.currentSeat].onCardPlayed(card);
		}

		// An off-suit card after the lead records the led suit's bit against the seat, since by
		// the follow-suit rule it held no card of that suit.
		byte leadSuit = this.getLeadSuit();
		if(this.cardsInTrick > 1 && CardUtil.getSuit(card) != leadSuit) {
			this.recordSeatInfo(this.currentSeat, 1 << leadSuit);
		}

		this.recordCardPlayed(this.currentSeat, this.trickCards[this.currentSeat]);
		++this.moveCount;
	}

	/**
	 * The next trick starts with leadSeat to play.
	 */
	private void resetTrick() {
		this.currentSeat = this.leadSeat;
		this.cardsInTrick = 0;

		for(int seat = 0; seat < this.seatCount; ++seat) {
			this.trickCards[seat] = -1;
		}

	}

	/**
	 * Bit masks of the gin action types allowed in each state: 655366 adds discard (2) and knock
	 * (4) to reordering and meld edits, and 917504 allows only reordering, meld edits and meld
	 * submission (262144).
	 */
	private int getPhaseMask() {
		int mask = 0;
		switch(this.state) {
		case 2:
		case 3:
			mask = 655361;
			break;
		case 4:
			mask = 655366;
			break;
		case 5:
			mask = 917504;
		}

		return mask;
	}

	/**
	 * Puts the drawn card into slot 10 of the current gin hand. With fromDiscard the top discard
	 * is taken and the one below it moves up. If neither source applies it returns -1 and nothing
	 * changes. Once fewer than 3 cards remain in stock, deadlocked is set and the round ends
	 * without a score.
	 */
	private byte takeCard(boolean fromDiscard, boolean fromStock) {
		this.lastCard = -1;
		byte card;
		if(fromDiscard) {
			this.hands[this.currentSeat][10] = this.trickCards[0];
			this.recordCardTaken(this.currentSeat, this.trickCards[0]);
			this.lastCard = this.trickCards[0];
			card = this.trickCards[0];
			this.trickCards[0] = this.trickCards[1];
			this.trickCards[1] = -1;
			this.queueSeatEvent(2, this.currentSeat);
		} else {
			// Called in state 2 with fromStock false, so declining the upcard takes nothing.
			if(!fromStock) {
				return -1;
			}

			this.hands[this.currentSeat][10] = this.drawCard();
			card = this.hands[this.currentSeat][10];
		}

		// Example: with 3 cards left, a stock draw leaves 2, which sets deadlocked.
		if(this.cardsLeft < 3) {
			this.deadlocked = true;
		}

		return card;
	}

	/**
	 * Scores a gin round after melds have been assigned. The knocker is leadSeat. Both count their
	 * unmelded cards as deadwood; only the opponent may have laid cards off, and melds that are not
	 * valid score 9999. Example: knocker 6, opponent 4 gives an undercut; the opponent scores 6-4 plus
	 * undercutBonus.
	 */
	private void scoreGinHand() {
		int opponent = this.leadSeat == 0 ? 1 : 0;
		int knockerPoints = this.scoreHand(this.hands[this.leadSeat], this.seatMelds[this.leadSeat], false);
		int opponentPoints = this.scoreHand(this.hands[opponent], this.seatMelds[opponent], true);
		this.roundScores[1] = this.roundScores[0] = 0;
		// The knocker has zero deadwood: it scores the opponent's deadwood plus ginBonus.
		if(knockerPoints == 0 && opponentPoints > 0) {
			this.roundScores[this.leadSeat] = opponentPoints + this.ginBonus;
			this.pushMessage(110, this.leadSeat, -1);
			if(opponentPoints == 0) {
				this.roundScores[opponent] = this.ginBonus;
				this.pushMessage(110, opponent, -1);
			} else {
				this.queueSeatEvent(10, this.leadSeat);
			}
		} else if(opponentPoints < knockerPoints) {
			this.roundScores[opponent] = knockerPoints - opponentPoints + this.undercutBonus;
			this.pushMessage(109, opponent, -1);
			this.queueSeatEvent(9, opponent);
		} else {
			// Otherwise the knocker scores the difference, and equal deadwood gives it 0. Example:
			// knocker 8, opponent 20 scores 12 for the knocker.
			this.roundScores[this.leadSeat] = opponentPoints - knockerPoints;
			if(this.trickNumber < 12) {
				this.queueSeatEvent(12, this.leadSeat);
			} else if(knockerPoints > 30) {
				this.queueSeatEvent(11, this.leadSeat);
			} else {
				this.queueSeatEvent(4, this.leadSeat);
			}

		}
		// Only one seat gets a nonzero round score, since both were zeroed above.
		this.totalScores[0] += this.roundScores[0];
		this.totalScores[1] += this.roundScores[1];
	}

	/**
	 * True for three or more cards of one face, or a run in one suit. The array is sorted in
	 * place, descending by face, so each card must be one face below the card before it. Example:
	 * faces 9, 8, 7 of one suit pass.
	 */
	public static boolean isValidMeld(byte[] cards, int count) {
		if(count < 3) {
			return false;
		} else {
			CardUtil.sortCards(cards, count, true);
			boolean valid = true;

			// same face value
			for(int slot = 1; slot < count; ++slot) {
				valid &= CardUtil.getFaceIndex(cards[0]) == CardUtil.getFaceIndex(cards[slot]);
			}

			// otherwise a run in one suit
			if(!valid) {
				valid = true;

				for(int slot = 1; slot < count; ++slot) {
					valid &= CardUtil.getFaceIndex(cards[slot]) + 1 == CardUtil.getFaceIndex(cards[slot - 1]) & CardUtil.getSuit(cards[0]) == CardUtil.getSuit(cards[slot]);
				}
			}

			return valid;
		}
	}

	// returns the deadwood points, or 9999 when the melds are invalid
	public final int scoreHand(final byte[] hand, final byte[] melds, final boolean allowLayOffs) {
		// Meld ids must run 1, 2, 3… with no gap. Each group must have 3 or more cards and form a
		// valid meld, otherwise the result is 9999.
		int meldId = 1;

		// A negative meld id counts as laid off, which is allowed only with allowLayOffs; the
		// knocker gets 9999.
		for(int slot = 0; slot < 11; ++slot) {
			this.usedFlags[slot] = 0;
			if(melds[slot] < 0) {
				if(!allowLayOffs) {
					return 9999;
				}

				this.usedFlags[slot] = 1;
			}
		}

		int count;
		// Collects one id per pass and stops at the first id with no cards, so meldId ends one
		// past the last meld.
		do {
			count = 0;

			for(int slot = 0; slot < 11; ++slot) {
				if(melds[slot] == meldId) {
					this.scratchCards[count++] = hand[slot];
					this.usedFlags[slot] = 1;
				}
			}

			if(count > 0 && count < 3) {
				return 9999;
			}

			if(count > 0 && !isValidMeld(this.scratchCards, count)) {
				return 9999;
			}

			++meldId;
		} while(count != 0);

		// Any id at or above the first missing one means the ids had a gap.
		for(int slot = 0; slot < 11; ++slot) {
			if(melds[slot] >= meldId) {
				return 9999;
			}
		}

		int points = 0;

		// Deadwood is face index + 1, capped at 10. Example: index 0 counts 1, and index 12 counts
		// 10.
		for(int slot = 0; slot < 11; ++slot) {
			if(hand[slot] > -1 && this.usedFlags[slot] == 0) {
				int value;
				if((value = CardUtil.getFaceIndex(hand[slot]) + 1) > 10) {
					value = 10;
				}

				points += value;
			}
		}

		return points;
	}

	/**
	 * Returns false for invalid melds. A limit of 0 or less accepts any valid meld set; otherwise
	 * deadwood must not exceed the limit. Example: limit 10 accepts 10 and rejects 11.
	 */
	private boolean isHandBelowLimit(int limit) {
		int points = this.scoreHand(this.hands[this.currentSeat], this.seatMelds[this.currentSeat], false);
		if(points == 9999) {
			return false;
		} else {
			return points > limit && limit > 0 ? false : true;
		}
	}

	/**
	 * Turns the pending action into a status and result for the current seat: 1 to 6 (draw), 2 to
	 * 7 (discard), 4 to 8 (knock), 262144 to 9 (melds). Any other type, or one outside the phase
	 * mask, is dropped and returns false.
	 */
	private boolean acceptPlayerAction() {
		int status = 0;
		if((this.pendingType & this.getPhaseMask()) == 0) {
			this.clearPending();
			return false;
		} else {
			if(this.pendingType == 1) {
				status = 6;
			}

			if(this.pendingType == 2) {
				status = 7;
			}

			if(this.pendingType == 4) {
				status = 8;
			}

			if(this.pendingType == 262144) {
				status = 9;
			}

			if(status != 0) {
				this.seatStatus[this.currentSeat] = status;
				this.seatResults[this.currentSeat] = this.pendingValue;
				this.clearPending();
				return true;
			} else {
				this.clearPending();
				return false;
			}
		}
	}

	/**
	 * Pending type 1 is stored as a bid or selection (status 13) and type 2 as a card play (status
	 * 3). The pending action is cleared either way.
	 */
	private boolean acceptSelection() {
		boolean accepted = false;
		if(this.pendingType == 1) {
			this.seatResults[this.currentSeat] = this.pendingValue;
			this.seatStatus[this.currentSeat] = 13;
			accepted = true;
		} else if(this.pendingType == 2) {
			this.seatResults[this.currentSeat] = this.pendingValue;
			this.seatStatus[this.currentSeat] = 3;
			accepted = true;
		}

		this.clearPending();
		return accepted;
	}

	/**
	 * Offers the event to every SeatPlayer seat, keeping at most one queued reaction per seat.
	 */
	private void queueSeatEvent(final int event, final int subject) {
		for(int seat = 0; seat < this.seatCount; ++seat) {
			int queued;
			// A reaction already queued for this seat is dropped half the time. That gives the
			// seat a chance to react to the newer event, while the other half keeps the old one.
			if((queued = this.findQueuedReaction(998, seat)) >= 0 && this.random(100) < 50) {
				this.removeQueued(queued);
				queued = -1;
			}

			int reaction;
			// A new reaction is queued only while fewer than 16 messages wait, and only if
			// reactToEvent returns a positive value.
			if(queued < 0 && this.seats[seat] != null && this.seatLevels[seat] > 0 && this.queueSize < 16 && (reaction = this.seats[seat].reactToEvent(event, subject)) > 0) {
				this.pushMessage(998, reaction, seat);
			}
		}

	}

	/**
	 * Removes every queued reaction of the seat and queues the given one. It does nothing for
	 * input seats or when 16 or more messages are waiting.
	 */
	public final void replaceSeatMessage(final int reaction, final int seat) {
		if(this.seats[seat] != null && this.queueSize < 16) {
			int queued;
			while((queued = this.findQueuedReaction(998, seat)) >= 0) {
				this.removeQueued(queued);
			}

			this.pushMessage(998, reaction, seat);
		}

	}
}
