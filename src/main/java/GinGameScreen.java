/*
 * Runs the in-game table for three card game types, numbered 1, 2 and 3 by CardGameEngine: it
 * turns key or touch input into actions sent to the engine, reacts to messages the engine posts,
 * and paints the table each frame. On each update call with no card animation running, handleInput
 * runs first; it may send an action and set needsStep so the engine takes its next step. update
 * then polls one engine message, whose handler changes the scene state, shows a timed message or
 * starts animations. paint rebuilds a list of card sprites from empty and draws it sorted by
 * depth; the sprite positions, pile indices and meld boxes it leaves behind are what the touch hit
 * tests in handleInput read on the next update. start must run before update or paint, since both
 * use the game object it creates.
 */
import java.io.DataInputStream;
import java.util.Random;

/**
 * Holds one game object across rounds and starts. The static fields are layout and touch state
 * shared by every instance, while the hand, meld and animation arrays belong to the instance.
 */
public final class GinGameScreen implements Screen {
    /**
     * Source of images, touch boxes, input checks and the current scene id; every phase change in
     * this screen goes through changeState on it.
     */
    private GameScreen engine;
    private IntroScreen app;
    /**
     * Screen size and centre are copied from IntroScreen once, when the class initializes, so
     * later changes there are not seen here.
     */
    private static int displayH = IntroScreen.screenHeight;
    private static int displayW = IntroScreen.screenWidth;
    private static int centerX = IntroScreen.centerX;
    private static int centerY = IntroScreen.centerY;
    // sprite index range of the player's hand, set while drawing (touch mode)
    private static int handFirstSprite;
    /**
     * One past the last sprite index of the player's hand. handleDrag and the insert search scan
     * downward from handEndSprite - 1 to handFirstSprite, so where cards overlap, the top-most one
     * wins.
     */
    private static int handEndSprite;
    /**
     * Sprite indices of the stock and discard pile, or -1. paint clears them each frame and
     * drawPiles or drawTrick set them again, so hit tests see the layout of the last frame drawn.
     */
    private static int stockSprite;
    private static int discardSprite;
    /**
     * Touch box that isBoxTapped last reported during the current press, -1 once the finger lifts.
     */
    private static int lastTouchBox;
    /**
     * Hand slot of the card under the finger, set by handleDrag; release handlers use it as the
     * slot to pass, play or regroup.
     */
    private static int dragSlot;
    /**
     * Sprite indices of the outline placeholders for leaving all melds and for starting a new one,
     * -1 when drawGinRow did not add them.
     */
    private static int unmeldSprite;
    private static int newMeldSprite;
    /**
     * Vertical moves counted since the hovered card last changed; handleDrag picks the card up on
     * the third one.
     */
    private static int dragMoveCount;
    /**
     * Card index (low seven bits of the sprite code) under the finger, -1 for none; paint raises
     * this card through cardLift.
     */
    private static int hoverCard;
    private static int lastTouchX;
    private static int lastTouchY;
    /**
     * Hand slot where a dragged card would be inserted. paint computes it in scene 2103 from
     * handSlotAt, and handleInput reads it on release; -1 when the finger is off the hand row.
     */
    private static int insertSlot;
    private static int touchX;
    private static int touchY;
    /**
     * Toggled with touch box 6 in scene 2103. When a card is then dropped on the discard pile,
     * action 4 is sent instead of action 2 and the scene moves to 2107.
     */
    private static boolean knockMode;
    /**
     * Set only in touch mode, where it is the y for tutorial hints; stays 0 otherwise.
     */
    static int hintY;
    /**
     * Bounds of the hand row as last drawn, in screen pixels, read by handSlotAt and
     * drawHandHighlight.
     */
    private static int handX;
    private static int handY;
    private static int handWidth;
    // x, y and width of each meld drop area
    private static int[][] meldBoxes = new int[5][3];
    /**
     * Card index (0 to 51) being dragged in touch mode, -1 when none; many draw and hit-test paths
     * branch on it.
     */
    private static int draggedCard;
    /**
     * Meaning depends on the scene. In 2103 key mode, 1 makes cursor moves carry the card; in 2104
     * it chooses knock (0) or discard (1); in 2107 and 2108 it again marks carry mode.
     */
    private int selection;
    CardGameEngine game = null;
    /**
     * Filled by game.pollMessage: args[0] is the message code, and args[1] and args[2] are its
     * payload, which each handler reads in its own way.
     */
    private int[] args = new int[3];
    /**
     * update returns at once until this time passes; message 1 of type 3 sets it two seconds
     * ahead.
     */
    private long waitTime = 0L;
    /**
     * Set when a round ends; a later message 1 (new deal) calls startNextRound first if it is
     * still set.
     */
    private boolean roundOver = false;
    private static int rankRowOffset;
    private static int rankRowPad;
    private static int rankGlyphH;
    private static int[] rankGlyphW;
    private static int[] rankGlyphX;
    private static int rankInsetX;
    private static int rankInsetY;
    private static int cardOffsetX;
    private static int cardOffsetY;
    /**
     * Each drawSprites call lowers animation progress by animSpeed << 2, which is 32, so a move
     * from 256 to 0 takes eight frames.
     */
    private static int animSpeed;
    /**
     * Size of one card cell in card images 8 and 9; drawSprite cuts cells on this grid.
     */
    private static int cardW = 32;
    private static int cardH = 44;
    private static int cardSpacing;
    private static int bottomMargin;
    private static int buttonBase;
    private static int rowPadding;
    private static int pileY;
    private static int opponentRowY;
    private static int handRowY;
    private static int trickTopY;
    private static int trickMidY;
    private static int playHandY;
    private static int trickBottomY;
    private static int trickLeftX;
    private static int trickCenterX;
    private static int trickRightX;
    private static int backFrames;
    private static int buttonX;
    private static int buttonY;
    private static int nameWidth;
    private static int boxBorder;
    private static int boxPad;
    private static int messageBoxY;
    private static int lineSpread;
    private int backFrame = 0;
    private static int avatarW;
    private static int avatarH;
    private static int emoteW;
    private static int scoreOffset;
    private static int nameOffset;
    private static int badgeInset;
    private static int bottomSeatOffset;
    private static int sideSeatOffset;
    private static int topSeatY;
    private static int emoteOffsetY;
    private static int emoteOffsetX;
    private static int[][] emoteFrameSizes;
    private boolean cardPlayed = false;
    /**
     * Set when the engine's hand may no longer match hand. The next load path that sees it reloads
     * the hand: handleInput for every type, and drawSprites for type 1 once animations end.
     */
    private boolean handDirty = false;
    /**
     * Set whenever an action is sent, and whenever the engine is not waiting for input;
     * handleInput then calls game.processTurn once no animation is running.
     */
    private boolean needsStep = false;
    /**
     * Eleven-slot buffers for doAction 131072; slot 10 carries the discarded card with group 0.
     */
    private byte[] handBuffer = new byte[11];
    private byte[] meldBuffer = new byte[11];
    private boolean knocked = false;
    private static int messageId;
    private static long messageTime;
    private static int messageYOverride;
    private static int messageLayer;
    /**
     * Card values by slot, -1 for an empty slot; type 3 uses 12 slots, with slot 10 for the drawn
     * card.
     */
    private int[] hand;
    private boolean[] selected;
    private boolean[] playable;
    /**
     * Top two discard cards, [0] on top and [1] beneath, -1 when empty. Key mode draws both at one
     * spot, so the lower one shows once the top one is taken.
     */
    private int[] discardTop;
    private int[] opponentHand;
    private int[] opponentMelds;
    private int[] lastDrawn;
    /**
     * Single slot holding the card the player just discarded.
     */
    private int[] discardCard;
    /**
     * Card each seat has in the current trick, for seats 0 to 3 in the order south, west, north,
     * east; -1 when that seat has not played.
     */
    private int trickSouth;
    private int trickWest;
    private int trickNorth;
    private int trickEast;
    /**
     * Bids shown by drawBids; -1 hides a seat's bid badge.
     */
    private int bidSouth;
    private int bidWest;
    private int bidNorth;
    private int bidEast;
    /**
     * Seat set by message 206; in type 1, drawScoreBoard appends word 113 to that row's score.
     */
    private int queenSeat;
    /**
     * Rebuilt on each drawSprites call; marks cards in flight so that their static sprite is
     * hidden and only the moving copy shows.
     */
    private boolean[] animatingCard;
    private int[] cardPosX;
    private int[] cardPosY;
    /**
     * Meld group per hand slot: 0 for loose, positive ids for melds, and negative values from the
     * engine for cards laid off onto the other hand's meld of that id.
     */
    private int[] melds;
    /**
     * Sprite list rebuilt on every paint: top-left position, depth and code per entry, with
     * spriteCount entries in use and room for 52.
     */
    private int[] spriteX;
    private int[] spriteY;
    private int[] spriteDepth;
    // per card lift offset (8.8 fixed point) for the touch hover effect
    private int[] cardLift = new int[52];
    private int[] spriteCard;
    private int spriteCount;
    /**
     * Selected hand slot, or 0 and 1 for stock versus discard in the draw phase; cursor 10 is the
     * drawn card's slot.
     */
    private int cursor;
    private int chosenBid;
    private int selectedCount;
    /**
     * Set to 10 when a type 3 round ends. handleInput counts it down once per call in scene 2110
     * and starts the layoff animation when it reads 1.
     */
    private int scoreRevealTimer = 0;
    private boolean gameEnded = false;
    /**
     * X of each hand slot from the last drawGinRow call; animateLayoff uses these as animation
     * start points.
     */
    private int[] playerCardX = new int[12];
    private int[] opponentCardX = new int[12];
    private byte[] meldCheckBuffer = null;
    private int[] hintFlags = new int[13];
    private int blinkCounter = 0;
    /**
     * Cursor bounce by time: drawCursor indexes with (milliseconds >> 6) & 7, so each step lasts
     * 64 ms and a full cycle 512 ms.
     */
    private static int[] bounceOffsets;
    /**
     * Animation slots, 52 of them. Type 0 is idle, type 1 ends at its target, and type 3 rests
     * there for a few frames; progress counts down from 256.
     */
    private int[] animType;
    private int[] animProgress;
    private int[] animCard;
    private int[] animFromX;
    private int[] animFromY;
    private int[] animToX;
    private int[] animToY;
    private short[] avatarRects;
    private short[] emoteRects = null;
    private int emoteOriginX = 0;
    private int emoteOriginY = 0;
    /**
     * Per-seat emote frame and expiry time; paint resets the frame to 0 once the expiry passes.
     */
    private int[] emoteFrame;
    private long[] emoteExpiry;
    private DataInputStream[] emoteStreams = null;
    /**
     * Per-seat avatar image id and size class, with -1 meaning none; drawSeat draws no icon for a
     * negative image id.
     */
    private int[] avatarImage = null;
    private int[] avatarSize = null;
    private Random random = new Random(System.currentTimeMillis());
    private String[] playerNames = {null, null, null, null};
    /**
     * One bit per guide topic. -1 enables all topics, a topic's bit is cleared once that guide is
     * dismissed, and 0 blocks every nonzero topic.
     */
    private int guideMask = 0;
    private boolean guideFirstTime = true;
    private int guideTopic = 0;
    /**
     * Topic last shown, with the scene and selection it was shown in; handleInput drops it once
     * either of those changes, and resetGuide requeues it if it is still set.
     */
    private int pendingGuide = -1;
    private int guideScene = -1;
    private int guideSelection = -1;
    /**
     * Topic to show on the next handleInput call.
     */
    private int queuedGuide = -1;
    private int guideScroll = 0;
    /**
     * Mapped by aiStrength to the AI level passed to CardGameEngine.
     */
    public int difficulty = 0;

    static {
        rankRowOffset = 12;
        rankRowPad = 2;
        rankGlyphH = 10;
        rankGlyphW = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 8, 10, 6, 8, 8};
        rankGlyphX = new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 74, 84, 90, 100};
        rankInsetX = 3;
        rankInsetY = 3;
        cardOffsetX = 15;
        cardOffsetY = 15;
        animSpeed = 8;
        // Overlap step between cards in a row: 32 * 10 / 21 is 15 in integer arithmetic, so each
        // covered card shows a 15 px strip.
        cardSpacing = cardW * 10 / 21;
        bottomMargin = 25;
        // A third of the screen height above the bottom margin; buttonY below is measured up from
        // the screen bottom by this amount.
        buttonBase = (displayH - bottomMargin) / 3;
        // Row of the stock and discard piles, 55 px above the screen middle; handRowY follows 50
        // px lower (15 + 10 + 25).
        pileY = (displayH >> 1) - 35 - 20;
        opponentRowY = 47;
        handRowY = pileY + cardOffsetY + rankGlyphH + 25;
        rowPadding = 25;
        // Chained assignment: trickMidY is 50 px above the middle (bottomMargin + rowPadding), and
        // the north and south trick cards sit half a card height (22 px) above and below it.
        trickTopY = (trickMidY = (displayH >> 1) - bottomMargin - rowPadding) - (cardH >> 1);
        trickBottomY = trickMidY + (cardH >> 1);
        // The type 1 and 2 hand row, 45 px below the type 3 hand row.
        playHandY = handRowY + 45;
        // West and east trick cards sit one card width either side of the centre.
        trickLeftX = (displayW >> 1) - cardW;
        trickCenterX = displayW >> 1;
        trickRightX = (displayW >> 1) + cardW;
        backFrames = 4;
        buttonX = -15;
        // For example, with a 320 px screen buttonBase is (320 - 25) / 3 = 98, so buttons rest at
        // 320 - 98 + 51 = 273.
        buttonY = displayH - buttonBase + 51;
        nameWidth = 65;
        boxBorder = 2;
        boxPad = 9;
        messageBoxY = 18;
        lineSpread = 5;
        if (GameScreen.touchMode) {
            hintY = 250;
        }
        System.out.println("using 240x320 avatar size pos");
        avatarW = 52;
        avatarH = 64;
        emoteW = 27;
        scoreOffset = 24;
        nameOffset = 38;
        badgeInset = 5;
        bottomSeatOffset = -24;
        sideSeatOffset = -40;
        topSeatY = -10;
        // Emote icons are centred horizontally on the avatar, and placed a quarter of the avatar
        // height down less 9 px, which is 7 px for a 64 px avatar.
        emoteOffsetX = emoteW >> 1;
        emoteOffsetY = (avatarH >> 2) - 9;
        // Width and height of one emote frame per avatar size class. drawSeat lays frames three to
        // a row in image 13 and cuts frame n at column (n - 1) % 3, row (n - 1) / 3.
        emoteFrameSizes = new int[][]{{23, 26}, {38, 47}, {52, 67}, {76, 143}, {104, 202}};
        messageId = -1;
        messageLayer = 0;
        bounceOffsets = new int[]{0, -2, -3, -4, -4, -4, -3, -2};
        long[] emoteDurations = {40000L, 40000L, 100000L, 90000L};
    }

    /**
     * Returns the centre x of a seat's avatar. Seats 1 and 3 sit half an avatar in from the left
     * and right edges, using the width of image 3 if it is loaded and avatarW otherwise; seats 0,
     * 2 and 4 stay at centerX. Example: with no image 3 and a 240 px screen, seat 3 gets 240 - 26
     * = 214.
     */
    private int seatX(int seat) {
        int x = centerX;
        switch (seat) {
            case 1:
                x = engine.getImage(3) != null ? engine.getImageWidth(3) >> 1 : avatarW >> 1;
                break;
            case 3:
                {
                    int halfW = engine.getImage(3) != null ? engine.getImageWidth(3) >> 1 : avatarW >> 1;
                    x = displayW - halfW;
                    break;
                }
            case 4:
                x = centerX;
                break;
            default:
                break;
        }
        return x;
    }

    /**
     * Returns the top y of a seat's avatar. Seat 0 sits 24 px plus two heights of image 6 above
     * the bottom, lifted by half the image 11 height in types 1 and 2, where a score badge sits
     * below it. Seats 1 and 3 share a row, and seat 2 is at topSeatY.
     */
    private int seatY(int seat) {
        int y = 0;
        switch (seat) {
            case 0:
                y = displayH + bottomSeatOffset - (engine.getImageHeight(6) << 1);
                if (game.getGameType() != 1 && game.getGameType() != 2) {
                    break;
                }
                y -= engine.getImageHeight(11) >> 1;
                break;
            case 1:
            case 3:
                // Shift binds looser than minus, so this is (displayH - 40 - 64) / 2 - 25; on a
                // 320 px screen that is 216 / 2 - 25 = 83.
                y = (displayH + sideSeatOffset - avatarH >> 1) - rowPadding;
                break;
            case 2:
                y = topSeatY;
                break;
            case 4:
                y = centerY;
                break;
            default:
                break;
        }
        return y;
    }

    /**
     * Only the pile arrays are made here; start creates the game and resetGame the rest, so paint
     * and update must not run before start.
     */
    public GinGameScreen(IntroScreen app, GameScreen engine) {
        this.app = app;
        this.engine = engine;
        discardTop = new int[2];
        lastDrawn = new int[1];
        discardCard = new int[1];
        discardTop[0] = -1;
        discardTop[1] = -1;
        lastDrawn[0] = -1;
        discardCard[0] = -1;
    }

    /**
     * Clears per-round state and sends the engine to the first scene of the selected game (2101,
     * 2201 or 2301). With newGame set, it also resets per-seat emote and avatar state, allocating
     * those arrays on first use.
     */
    private void resetGame(boolean newGame) {
        // Touch state starts empty: sprite indices, drag state, lifts, touch boxes 1 to 33 and the
        // meld boxes.
        if (GameScreen.touchMode) {
            discardSprite = -1;
            stockSprite = -1;
            handFirstSprite = -1;
            handEndSprite = -1;
            knockMode = false;
            lastTouchBox = -1;
            dragMoveCount = 0;
            hoverCard = -1;
            lastTouchX = -1;
            lastTouchY = -1;
            spriteCount = 0;
            if (GameScreen.touchMode) {
                engine.resetInput();
            }
            for (int i = 0; i < cardLift.length; i++) {
                cardLift[i] = 0;
            }
            for (int i = 1; i < 34; i++) {
                engine.removeTouchBox(i);
            }
            // The left edge is set to the screen width so that drawGinRow's minimum search can
            // only lower it; a width of 0 keeps the box inactive until a card of that group is
            // laid out.
            for (int i = 0; i < meldBoxes.length; i++) {
                meldBoxes[i][0] = displayW;
                meldBoxes[i][2] = 0;
            }
        }
        draggedCard = -1;
        pendingGuide = -1;
        queuedGuide = -1;
        // Two message ids keep their timer across a reset; any other message is cancelled.
        if (messageId != -3462 && messageId != -5747) {
            messageTime = 0L;
            messageId = -1;
        }
        int seats = -1;
        // Game 3 drops the hand, selection and pile state, so the draw phase reloads them from the
        // engine.
        if (app.selectedGame == 3) {
            spriteX = null;
            animType = null;
            selection = 0;
            cursor = 0;
            handDirty = false;
            hand = null;
            selected = null;
            playable = null;
            selectedCount = 0;
            scoreRevealTimer = 0;
            gameEnded = false;
            discardTop[0] = -1;
            discardTop[1] = -1;
            engine.changeState(2101);
            if (GameScreen.touchMode) {
                resetHints(0);
            }
            seats = 2;
        } else if (app.selectedGame == 1) {
            animType = null;
            spriteX = null;
            selection = 0;
            cursor = 0;
            handDirty = false;
            hand = null;
            chosenBid = 0;
            queenSeat = -1;
            resetTable();
            engine.changeState(2201);
            if (GameScreen.touchMode) {
                resetHints(0);
                // The pass area holds three overlapped cards, 2 * 15 + 32 = 62 px wide, centred;
                // on a 240 px screen it starts at (240 - 62) >> 1 = 89. drawHand uses the same
                // formula to place raised cards inside it.
                int boxWidth = (cardSpacing << 1) + cardW;
                meldBoxes[0][2] = boxWidth;
                meldBoxes[0][0] = displayW - boxWidth >> 1;
                // The box top at trickMidY matches the y that drawHand gives raised cards in the
                // touch pass scene.
                meldBoxes[0][1] = trickMidY;
            }
            seats = 4;
        } else if (app.selectedGame == 2) {
            animType = null;
            spriteX = null;
            selection = 0;
            cursor = 0;
            handDirty = false;
            hand = null;
            chosenBid = 0;
            queenSeat = -1;
            resetTable();
            engine.changeState(2301);
            if (GameScreen.touchMode) {
                resetHints(0);
            }
            seats = 4;
        }
        // seats stays -1 for an unknown game type, which skips the avatar setup.
        if (newGame && seats > 0) {
            // Allocated once per instance and cleared on each new game.
            if (emoteFrame == null) {
                emoteFrame = new int[4];
                emoteExpiry = new long[4];
                emoteStreams = new DataInputStream[4];
                avatarImage = new int[4];
                avatarSize = new int[4];
            }
            for (int i = 0; i < 4; i++) {
                emoteFrame[i] = 0;
                emoteExpiry[i] = 0L;
                emoteStreams[i] = null;
                avatarImage[i] = -1;
                avatarSize[i] = -1;
            }
            if (avatarRects == null) {
                // Packed sprite rectangles; no drawing code reads them.
                avatarRects = new short[]{0, -1, 27, 31, 0, 0, 27, -1, 27, 31, 27, 0, 54, -1, 27, 31, 54, 0, 81, -1, 27, 30,
                        81, 0, 108, -1, 25, 30, 108, 0, 137, 4, 34, 36, 133, 0, 100, 38, 34, 30, 97, 32, -1, 37, 25, 23,
                        0, 31, 31, 36, 37, 37, 26, 31, 65, 38, 34, 35, 63, 32, 149, 39, 27, 27, 149, 36, -1, 53, 26, 19,
                        0, 54, 1, 76, 30, 19, 0, 73, 89, 68, 25, 20, 90, 67, 31, 72, 31, 22, 30, 68, 147, 64, 30, 30,
                        146, 63, 62, 73, 29, 24, 61, 68, 112, 53, 19, 5, 116, 70, 131, 15, 1, 1, 148, 37, 87, 73, 21, 7,
                        90, 87, 108, 47, 13, 6, 115, 64, 111, 54, 19, 4, 115, 75, 112, 61, 21, 15, 115, 79, 104, 44, 2,
                        5, 128, 64, 125, 24, 15, 7, 131, 36, 125, 31, 15, 7, 131, 43, 125, 39, 15, 8, 131, 50, 125, 46,
                        15, 6, 131, 58, 96, 83, 15, 8, 102, 94, -6, 83, 15, 8, 0, 94, 8, 82, 14, 7, 15, 94, 23, 82, 15,
                        6, 29, 94, 38, 81, 15, 8, 44, 92, 53, 81, 15, 6, 59, 94, 67, 82, 13, 7, 74, 94, 81, 82, 15, 7,
                        87, 94, 125, 50, 15, 4, 131, 64, 111, 82, 15, 7, 117, 94, 126, 82, 15, 7, 132, 94, 141, 83, 15,
                        8, 147, 94, -6, 90, 15, 6, 0, 102, 8, 91, 14, 8, 15, 102, 23, 90, 15, 6, 29, 102, 38, 91, 15, 7,
                        44, 102, 53, 91, 15, 8, 59, 102, 68, 90, 15, 5, 74, 102, 83, 91, 15, 6, 89, 102, 98, 91, 15, 7,
                        104, 102, 113, 90, 15, 6, 119, 102, 128, 91, 15, 6, 134, 102, 143, 89, 15, 6, 149, 102, -6, 96,
                        15, 6, 0, 108, 9, 99, 15, 6, 15, 111, 24, 101, 15, 8, 30, 112, 39, 98, 15, 6, 45, 110, 54, 99,
                        15, 7, 60, 110, 68, 99, 13, 7, 75, 110, 82, 99, 15, 6, 88, 111, 97, 100, 15, 6, 103, 111, 112,
                        98, 15, 7, 118, 109, 127, 97, 15, 7, 133, 109, 142, 97, 15, 7, 148, 109, -6, 104, 15, 9, 0, 114,
                        9, 105, 15, 7, 15, 117, 39, 106, 15, 9, 45, 116, 54, 106, 15, 8, 60, 117, 69, 105, 15, 7, 75,
                        117, 84, 106, 15, 8, 90, 117, 99, 106, 15, 8, 105, 117, 134, 148, 15, 10, 140, 156, 125, 159,
                        13, 11, 132, 166, 139, 159, 15, 11, 145, 166, 37, 160, 15, 8, 43, 169, 52, 159, 15, 10, 58, 167,
                        67, 159, 15, 10, 73, 167, 82, 158, 15, 9, 88, 167, 97, 161, 15, 9, 103, 169, 111, 160, 14, 10,
                        118, 168, 119, 166, 19, 8, 123, 178, 138, 166, 19, 9, 142, 177, -4, 175, 19, 9, 0, 186, 15, 174,
                        19, 8, 19, 186, 34, 175, 19, 9, 38, 186, 53, 175, 19, 9, 57, 186, 72, 174, 19, 8, 76, 186, 119,
                        175, 19, 9, 123, 186, 138, 175, 19, 8, 142, 187, 110, 92, 7, 4, 120, 116, 117, 92, 7, 4, 127,
                        116, 123, 93, 5, 6, 134, 116, 129, 93, 7, 6, 139, 116, 136, 92, 7, 4, 146, 116, 143, 93, 8, 6,
                        153, 116, 152, 93, 6, 5, 161, 116, 158, 93, 9, 5, 167, 117, -6, 103, 13, 17, 0, 126, 4, 101, 9,
                        5, 13, 124, 11, 100, 7, 4, 22, 124, 19, 101, 7, 6, 29, 124, 26, 100, 7, 6, 36, 123, 33, 101, 7,
                        4, 43, 125, 40, 101, 7, 6, 50, 125, 48, 101, 9, 5, 57, 125, 57, 101, 9, 5, 66, 125, 65, 101, 8,
                        6, 75, 124, 74, 101, 9, 2, 83, 125, 82, 101, 7, 2, 92, 125, 88, 101, 5, 4, 99, 125, 94, 101, 7,
                        4, 104, 125, 102, 101, 9, 3, 111, 125, 110, 97, 8, 7, 120, 121, 119, 99, 8, 4, 128, 122, 127,
                        99, 9, 4, 136, 123, 135, 99, 8, 4, 145, 122, 9, 109, 19, 12, 13, 130, 28, 110, 19, 12, 32, 131,
                        47, 110, 19, 13, 51, 131, 66, 109, 19, 13, 70, 130, 85, 108, 19, 12, 89, 129, 104, 108, 19, 12,
                        108, 129, 123, 107, 19, 12, 127, 128, 142, 107, 19, 13, 146, 128, -4, 122, 19, 12, 0, 143, 11,
                        119, 11, 6, 19, 142, 20, 119, 8, 4, 30, 143, 28, 119, 7, 6, 38, 143, 36, 121, 9, 6, 45, 144, 44,
                        119, 7, 3, 54, 144, 52, 120, 9, 9, 61, 144, 59, 120, 8, 5, 70, 143, 70, 120, 11, 6, 78, 143, 79,
                        118, 14, 15, 89, 141, 95, 118, 11, 9, 103, 141, 106, 118, 11, 9, 114, 141, 116, 118, 9, 10, 125,
                        141, 126, 118, 11, 10, 134, 141, 137, 118, 11, 9, 145, 141, 147, 118, 11, 9, 156, 141, 11, 125,
                        11, 9, 19, 148, 22, 126, 11, 9, 30, 149, -8, 132, 13, 19, 0, 155, 4, 134, 9, 10, 13, 157, 13,
                        135, 10, 10, 22, 158, 23, 135, 9, 11, 32, 158, 33, 128, 11, 11, 41, 150, 43, 127, 9, 10, 52,
                        150, 53, 130, 11, 10, 61, 153, 77, 134, 10, 11, 86, 156, 88, 133, 11, 10, 96, 156, 63, 126, 14,
                        18, 72, 149, 99, 127, 11, 5, 107, 150, 99, 132, 11, 5, 107, 155, 99, 139, 11, 7, 107, 162, 110,
                        128, 11, 6, 118, 151, 110, 134, 11, 5, 118, 157, 121, 128, 11, 10, 129, 151, 132, 128, 11, 5,
                        140, 151, 110, 139, 11, 6, 118, 162, 154, 128, 11, 5, 162, 150, 3, 142, 7, 2, 13, 167, 2, 145,
                        7, 3, 13, 169, 9, 144, 5, 5, 20, 168, 15, 145, 7, 5, 25, 169, 22, 144, 7, 2, 32, 169, 30, 137,
                        8, 8, 41, 161, 40, 137, 9, 3, 49, 161, 40, 140, 9, 4, 49, 164, 154, 132, 13, 18, 162, 156, 155,
                        99, 7, 4, 165, 122, 153, 104, 6, 5, 165, 126, 79, 158, 15, 5, 85, 178, 155, 89, 13, 7, 162, 94,
                        23, 149, 9, 1, 32, 172, 36, 163, 21, 7, 39, 177, 59, 157, 25, 9, 60, 177, 6, 159, 39, 12, 0,
                        174, 98, 178, 23, 13, 100, 178, 153, 153, 13, 18, 161, 177, 152, 78, 6, 5, 164, 101};
                // Six shorts per part, read by drawEmotePart at offsets 0, 6 and 12 + frame * 6.
                emoteRects = new short[]{5, 6, 38, 47, 0, 0, 43, 6, 38, 47, 38, 0, -2, 38, 24, 32, 0, 47, 22, 38, 24, 32,
                        24, 47, 46, 38, 24, 32, 48, 47, -2, 70, 24, 32, 0, 79, 22, 70, 24, 32, 24, 79, 46, 70, 24, 32,
                        48, 79, -2, 102, 24, 32, 0, 111, 22, 102, 24, 32, 24, 111, 46, 102, 24, 32, 48, 111};
                int[][] layoutTable = {{0, 792, 306, 96, 138}, {6, 522, 414, 90}, {0, 900, 360, 84, 132},
                        {12, 522, 198, 36, 108}, {18, 522, 144, 30}, {12, 630, 252, 42, 102}, {6, 684, 252, 78},
                        {0, 954, 306, 72, 126}, {6, 576, 144, 48}, {18, 846, 360, 66, 120}, {12, 576, 144, 54},
                        {0, 738, 468, 60, 114}};
                int[][] layoutTableAlt = {{0, 954, 198, 66, 1020}, {0, 738, 306, 78, 102}, {0, 792, 252, 1026},
                        {6, 954, 198, 96, 1032}, {6, 954, 360, 60, 132}, {18, 792, 360, 78}, {12, 522, 144, 48, 1038},
                        {12, 576, 360, 90, 1044}, {18, 738, 144, 36, 1050}, {6, 522, 306, 42}, {12, 522, 414, 72},
                        {6, 522, 198, 1056}};
                // The source x, y of the first rect is the origin that the drawing code subtracts
                // when placing a small avatar.
                emoteOriginX = emoteRects[0];
                emoteOriginY = emoteRects[1];
            }
        }
    }

    /**
     * Clears the trick and sets all four bids to 0; handleSpadesMessage sets bids to -1 instead
     * when a deal starts, which hides their badges.
     */
    private void resetTable() {
        trickSouth = -1;
        trickWest = -1;
        trickNorth = -1;
        trickEast = -1;
        bidSouth = 0;
        bidWest = 0;
        bidNorth = 0;
        bidEast = 0;
    }

    /**
     * Prepares a game on entry. It advances the card-back frame and resets screen state. It reuses
     * the engine when the game type is unchanged, so match scores carry over; otherwise it builds
     * a new one with seat 0 for the player and a distinct AI level for each other seat. Type 0
     * gets a fresh engine every time, and no round is started for it.
     */
    public final void start() {
        if (backFrames > 1) {
            // Steps through the four card-back frames, one per game started.
            backFrame = (backFrame + 1) % backFrames;
        }
        resetGame(true);
        int type = app.selectedGame;
        if (type == 0) {
            game = null;
            playerNames = new String[4];
            game = new CardGameEngine(0, aiStrength());
        } else {
            if (game == null || type != game.getGameType()) {
                game = new CardGameEngine(type, aiStrength());
                playerNames = new String[4];
                for (int seat = 0; seat < game.seatCount; seat++) {
                    if (seat == 0) {
                        game.assignSeat(seat, -1);
                        String name;
                        // The player's name comes from the header text, with word 92 when none is
                        // set.
                        if ((name = IntroScreen.getHeaderText()) == null) {
                            name = GameScreen.getWord(92);
                        }
                        setPlayerName(seat, name);
                    } else {
                        game.assignSeat(seat, game.pickUniqueLevel());
                        // AI names are word 80 + level - 1, so level 1 maps to word 80.
                        setPlayerName(seat, GameScreen.getWord(80 + game.seatLevels[seat] - 1));
                    }
                }
                // resetMatch runs only for a new engine, while initRound runs on every start.
                game.resetMatch();
            }
            game.initRound();
        }
        // Frees what the menus left before play, then labels the right soft key.
        GameScreen.collectGarbage();
        engine.setLabelIds(-1, 7);
        // Rebuilds the guide mask from app.guideFlags for the game just set up.
        resetGuide();
        pendingGuide = -1;
    }

    /**
     * Returns the largest value, or -9999 for an empty array; callers add 1 to get a fresh meld
     * id.
     */
    private static int getMaxInt(int[] values) {
        int max = -9999;
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] > max) {
                max = values[i];
            }
        }
        return max;
    }

    /**
     * Handles one frame of input for the current scene. It returns false when it leaves the game
     * screen or holds in scene 2113, so that update skips message polling. An open guide overlay
     * takes the input first. Every action sent sets needsStep, and the engine steps at the end
     * only when no animation is running.
     */
    private boolean handleInput() {
        // An expired timer is zeroed so later checks can test messageTime == 0, and the message
        // box returns to its default y once no message is shown.
        if (messageTime < System.currentTimeMillis()) {
            messageTime = 0L;
        }
        if (messageTime == 0L) {
            messageYOverride = 0;
        }
        // Final score scenes of the three types: the held action leaves for state 1902.
        if ((engine.getSceneId() == 2112 || engine.getSceneId() == 2207 || engine.getSceneId() == 2305)
                && engine.isActionHeld(135200)) {
            engine.setLabelIds(-1, -1);
            engine.changeState(1902);
            return false;
        }
        // Round score scenes: the held action deals the next round.
        if ((engine.getSceneId() == 2111 || engine.getSceneId() == 2206 || engine.getSceneId() == 2304)
                && engine.isActionHeld(135200)) {
            startNextRound();
            return true;
        }
        // A guide shown in one scene or selection is forgotten once the player has moved on, so
        // resetGuide will not bring it back.
        if (pendingGuide >= 0 && (guideScene != engine.getSceneId() || guideSelection != selection)
                && GameScreen.isEventState(engine.getSceneId())) {
            pendingGuide = -1;
        }
        // resetGuide sets queuedGuide, and it is shown here on the next frame.
        if (queuedGuide >= 0) {
            showGuide(queuedGuide);
            queuedGuide = -1;
        }
        // guide overlay consumes input while shown
        if (guideTopic != 0) {
            if (GameScreen.touchMode) {
                // Touch boxes 3 and 2 are the scroll arrows set by drawTutorialHint parts 2 and 3.
                // Box 1 closes the guide, clears its topic bit so showGuide will not show it
                // again, and removes all three boxes.
                if (engine.isTouchBoxHit(3)) {
                    guideScroll++;
                } else if (engine.isTouchBoxHit(2)) {
                    guideScroll--;
                } else if (engine.isTouchBoxHit(1)) {
                    guideMask &= ~(1 << guideTopic);
                    // After the first dismissal, later guides no longer get word 175 appended.
                    guideFirstTime = false;
                    guideTopic = 0;
                    engine.removeTouchBox(1);
                    engine.removeTouchBox(3);
                    engine.removeTouchBox(2);
                    return true;
                }
            }
            // Closing by key also clears the topic bit. When the confirm action is held too, the
            // frame's input is used up; otherwise the input falls through to the game below in the
            // same frame.
            if (engine.isActionHeld(921632)) {
                guideMask &= ~(1 << guideTopic);
                guideFirstTime = false;
                guideTopic = 0;
                if (engine.isActionHeld(4128)) {
                    return true;
                }
            } else {
                // Scroll is clamped to 0..app.guideScrollMax, and returning here keeps game input
                // blocked while the guide is open.
                if (engine.isActionHeld(33024)) {
                    guideScroll++;
                }
                if (engine.isActionHeld(8196)) {
                    guideScroll--;
                }
                if (guideScroll < 0) {
                    guideScroll = 0;
                }
                if (guideScroll > app.guideScrollMax) {
                    guideScroll = app.guideScrollMax;
                }
                return true;
            }
        }
        if (GameScreen.touchMode) {
            // Read once per frame; the hit tests in paint and handleDrag use these fields.
            touchX = engine.getTouchX();
            touchY = engine.getTouchY();
        }
        // Scene 2110 shows both revealed hands of a type 3 round. When the timer reads 1, the hand
        // is reloaded and laid-off cards fly to their target melds. If the player won, seat 1's
        // cards move from the opponent row down to the player row; otherwise seat 0's cards move
        // up.
        if (engine.getSceneId() == 2110) {
            if (scoreRevealTimer == 1) {
                loadGinHand(false);
                if (game.playerWon()) {
                    animateLayoff(false, opponentRowY, handRowY + (cardH >> 1));
                } else {
                    animateLayoff(true, handRowY, opponentRowY + (cardH >> 1));
                }
            }
            if (scoreRevealTimer > 0) {
                scoreRevealTimer--;
            }
            // When the reveal message expires (300 frames) or the action is held, the scene moves
            // to 2111 for another round. It moves to 2112 instead once the match is over, a type 4
            // entry is queued, or message 4 has ended the game.
            if (messageTime == 0L || engine.isActionHeld(135200)) {
                if (!game.isMatchOver() && !game.hasQueuedType(4) && !gameEnded) {
                    messageId = 102;
                    engine.changeState(2111);
                } else {
                    messageId = 104;
                    engine.changeState(2112);
                }
                setMessageTimer(60);
                engine.setLabelIds(11, -1);
                messageLayer = 0;
                roundOver = true;
            }
        } else {
            // Returning false while the message shows keeps update from polling the engine, so
            // play waits here until the timer ends or the action is held.
            if (engine.getSceneId() == 2113) {
                if (messageTime != 0L && !engine.isActionHeld(135200)) {
                    return false;
                }
                startNextRound();
                engine.setLabelIds(-1, 7);
                messageTime = 0L;
                return true;
            }
            // The engine is waiting for the human player; otherwise needsStep is set so that it
            // keeps playing AI turns.
            if (game.isWaitingForInput()) {
                if (game.gameType == 3) {
                    // Key mode confirms with the held action; in touch mode, confirm is set below
                    // from hits on piles or avatars.
                    boolean confirm = false;
                    if (!GameScreen.touchMode) {
                        confirm = engine.isActionHeld(4128);
                    }
                    needsStep = false;
                    int seat = game.currentSeat;
                    int state = game.state;
                    // Scene 2109 follows a discard and returns to the draw scene 2102 with the
                    // cursor reset.
                    if (engine.getSceneId() == 2109) {
                        engine.changeState(2102);
                        cursor = 0;
                    }
                    // States 2 and 3, and scene 2102, are the draw phase handled in the final
                    // else. The branches here cover arranging, discarding and knocking in state 4,
                    // and the meld scenes.
                    if (engine.getSceneId() != 2102 && state != 3 && state != 2) {
                        if (engine.getSceneId() == 2103 && state == 4) {
                            // blinkCounter cycles through 0..9; while knockMode is on, paint hides
                            // the knock label for counts 5 to 9, so the label blinks.
                            blinkCounter++;
                            blinkCounter %= 10;
                            // Twelve slots, filled from the current seat for as many cards as the
                            // engine returns; the remaining slots keep 0.
                            if (hand == null || handDirty) {
                                hand = new int[12];
                                melds = new int[12];
                                try {
                                    byte[] cards = game.getHand(seat);
                                    byte[] groups = game.getMelds(seat);
                                    for (int i = 0; i < cards.length; i++) {
                                        hand[i] = cards[i];
                                        melds[i] = groups[i];
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                handDirty = false;
                            }
                            if (GameScreen.touchMode) {
                                selection = 0;
                                // Box 6 is the knock button drawn in scene 2103. isBoxTapped
                                // reports it once per press, and a tap while dragging is ignored.
                                if (draggedCard == -1 && isBoxTapped(6)) {
                                    knockMode = !knockMode;
                                    knocked = true;
                                } else if (engine.isTouchingNow()) {
                                    try {
                                        handleDrag(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (draggedCard != -1) {
                                    // On release, the dragged card is discarded when the release
                                    // point is near the discard pile, or reinserted at insertSlot
                                    // when the hand row was under the finger.
                                    int x = engine.getReleaseX();
                                    int y = engine.getReleaseY();
                                    if (hitsDiscard(discardSprite, x, y)) {
                                        engine.removeTouchBox(6);
                                        // draggedCard must still be in hand here; removing it
                                        // shifts the later cards left before the arrangement is
                                        // copied.
                                        removeDraggedCard();
                                        discardCard[0] = draggedCard;
                                        int i = 0;
                                        try {
                                            // Slots 0 to 10 go into the buffers, then slot 10 is
                                            // overwritten with the discard and group 0, the same
                                            // layout that sendCards and the key path build.
                                            for (; i < 11; i++) {
                                                handBuffer[i] = (byte) hand[i];
                                                meldBuffer[i] = (byte) melds[i];
                                            }
                                            handBuffer[10] = (byte) discardCard[0];
                                            meldBuffer[10] = 0;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The arrangement is sent first, then the discard or knock
                                        // action below.
                                        if (!game.doAction(131072, seat, handBuffer)) {
                                            System.out.println("GAMEACTION_GIN_MOVECARD: returned error");
                                        }
                                        app.onPlayerAction();
                                        // Knock: scene 2107 lets the player arrange melds, action
                                        // 4 carries the discard, and the hand is reloaded together
                                        // with the engine's meld groups.
                                        if (knockMode) {
                                            System.out.println("touchKnocking exe'd?");
                                            try {
                                                engine.changeState(2107);
                                                game.sendAction(4, discardCard[0]);
                                                needsStep = true;
                                                game.processTurn();
                                                loadGinHand(false);
                                                needsStep = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Plain discard: action 2, then scene 2109 until the
                                            // turn returns to the draw scene.
                                            try {
                                                game.sendAction(2, discardCard[0]);
                                                needsStep = true;
                                                game.processTurn();
                                                needsStep = true;
                                                engine.changeState(2109);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        selection = 0;
                                    } else if (insertSlot != -1) {
                                        // The hand searches for a card sprite, other than the
                                        // dragged card, under the release point; if none is hit,
                                        // the card stays where it was. removeDraggedCard leaves
                                        // the last slot duplicated, and the right shift from the
                                        // end drops that copy before the card goes into
                                        // insertSlot. Example: hand A B C D, drag B, insertSlot 3
                                        // gives A C D B.
                                        for (int sprite = handEndSprite - 1; sprite >= handFirstSprite; sprite--) {
                                            int slot = sprite - handFirstSprite;
                                            if ((hand[slot] & 0x7f) != draggedCard && hitsSprite(sprite, x, y)) {
                                                removeDraggedCard();
                                                try {
                                                    int j;
                                                    for (j = hand.length - 1; j > insertSlot; j--) {
                                                        hand[j] = hand[j - 1];
                                                    }
                                                    hand[j] = draggedCard;
                                                    break;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    resetDrag();
                                } else {
                                    resetDrag();
                                }
                            } else {
                                // Key mode arranging: the cursor runs over 0..10, the eleven cards
                                // held after the draw. With selection 1, each step swaps the card
                                // along with the cursor, so cursor 3 moving right swaps slots 3
                                // and 4.
                                int prev = cursor;
                                if (engine.isActionHeld(16448)) {
                                    cursor++;
                                }
                                if (engine.isActionHeld(65552)) {
                                    cursor--;
                                }
                                if (cursor < 0) {
                                    cursor = 0;
                                }
                                if (cursor > 10) {
                                    cursor = 10;
                                }
                                int next = cursor;
                                if (selection == 1) {
                                    try {
                                        int tmp = hand[prev];
                                        hand[prev] = hand[next];
                                        hand[next] = tmp;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // While a card is carried, this action opens the knock-or-discard
                                // choice of scene 2104 and shows guide topic 7.
                                if (engine.isActionHeld(33024) && selection == 1) {
                                    engine.changeState(2104);
                                    showGuide(7);
                                }
                                // Confirm toggles carry mode; leaving it shows guide topic 6.
                                if (confirm) {
                                    if (selection == 0) {
                                        selection = 1;
                                    } else {
                                        selection = 0;
                                        showGuide(6);
                                    }
                                }
                            }
                        } else if (engine.getSceneId() == 2104 && state == 4) {
                            // Scene 2104: selection 0 knocks and 1 discards the card at the
                            // cursor; the back action returns to 2103 in carry mode.
                            knocked = false;
                            if (!GameScreen.touchMode) {
                                if (engine.isActionHeld(16448)) {
                                    selection++;
                                }
                                if (engine.isActionHeld(65552)) {
                                    selection--;
                                }
                                if (selection < 0) {
                                    selection = 0;
                                }
                                if (selection > 1) {
                                    selection = 1;
                                }
                                if (engine.isActionHeld(8196)) {
                                    engine.changeState(2103);
                                    selection = 1;
                                } else if (engine.isActionHeld(4128)) {
                                    // The card at the cursor becomes the discard and the later
                                    // slots shift left, so slot 9 takes what was in slot 10.
                                    discardCard[0] = hand[cursor];
                                    for (int i = cursor; i < 10; i++) {
                                        hand[i] = hand[i + 1];
                                    }
                                    for (int i = 0; i < 11; i++) {
                                        handBuffer[i] = (byte) hand[i];
                                        meldBuffer[i] = (byte) melds[i];
                                    }
                                    handBuffer[10] = (byte) discardCard[0];
                                    meldBuffer[10] = 0;
                                    game.doAction(131072, seat, handBuffer);
                                    if (selection == 1) {
                                        app.onPlayerAction();
                                        game.sendAction(2, discardCard[0]);
                                        needsStep = true;
                                        game.processTurn();
                                        needsStep = true;
                                        engine.changeState(2109);
                                    } else {
                                        knocked = true;
                                        engine.changeState(2107);
                                        app.onPlayerAction();
                                        game.sendAction(4, discardCard[0]);
                                        needsStep = true;
                                        game.processTurn();
                                        loadGinHand(false);
                                        needsStep = true;
                                        // After knocking ten cards remain, so the cursor is held
                                        // within 0..9.
                                        if (cursor > 9) {
                                            cursor = 9;
                                        }
                                        if (cursor < 0) {
                                            cursor = 0;
                                        }
                                    }
                                    selection = 0;
                                }
                            }
                        } else if (!GameScreen.touchMode && engine.getSceneId() == 2105 || engine.getSceneId() == 2106) {
                            // && binds tighter than ||, so scene 2106 enters this branch in touch
                            // mode too, while 2105 enters only in key mode. Selection is forced to
                            // 1, so confirm always sends the groups; back returns to 2108 from
                            // 2106 or to 2107 from 2105.
                            selection = 1;
                            if (engine.isActionHeld(8196)) {
                                selection = 0;
                                if (engine.getSceneId() == 2106) {
                                    engine.changeState(2108);
                                } else {
                                    engine.changeState(2107);
                                }
                            } else if (engine.isActionHeld(4128)) {
                                if (selection == 1) {
                                    sendCards(seat);
                                    needsStep = true;
                                }
                                selection = 0;
                                cursor = 0;
                            }
                        } else if (engine.getSceneId() == 2107 || engine.getSceneId() == 2108) {
                            // Scenes 2107 and 2108 edit meld groups. 2107 follows the player's own
                            // knock; 2108 is entered from message 106 when the player did not
                            // knock.
                            if (GameScreen.touchMode) {
                                // Box 7 is the done button from drawDoneButton; tapping it sends
                                // the current cards and groups.
                                if (draggedCard == -1 && isBoxTapped(7)) {
                                    try {
                                        sendCards(seat);
                                        needsStep = true;
                                        selection = 0;
                                        cursor = 0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (engine.isTouchingNow()) {
                                    try {
                                        handleDrag(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (draggedCard != -1) {
                                    int x = engine.getReleaseX();
                                    int y = engine.getReleaseY();
                                    // Dropping on the new-meld outline gives the card a fresh
                                    // group id one above the highest; dropping in a meld box moves
                                    // it into that box's group, box 0 making it loose. sortMelds
                                    // then regroups and renumbers the hand.
                                    if (hitsSprite(newMeldSprite, x, y)) {
                                        try {
                                            melds[dragSlot] = getMaxInt(melds) + 1;
                                            sortMelds(hand, melds, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        int box;
                                        if ((box = meldBoxAt(x, y)) != -1) {
                                            try {
                                                melds[dragSlot] = box;
                                                sortMelds(hand, melds, true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    resetDrag();
                                } else {
                                    resetDrag();
                                }
                            } else {
                                // Key mode meld editing. group is the group of the card under the
                                // cursor before it moves. The checks below stop a plain move
                                // between loose and grouped cards; in carry mode (selection 1), a
                                // move across a group boundary changes the card's group instead.
                                int prev = cursor;
                                int group = melds[cursor];
                                if (engine.isActionHeld(16448)) {
                                    cursor++;
                                    // Slot 10 is empty after the knock, so moving right from loose
                                    // slot 9 stays on 9.
                                    if (group == 0 && melds[cursor] == 0 && cursor == 10) {
                                        cursor = 9;
                                    }
                                }
                                if (engine.isActionHeld(65552)) {
                                    cursor--;
                                }
                                if (cursor < 0) {
                                    cursor = 0;
                                }
                                if (cursor > 10) {
                                    cursor = 10;
                                }
                                // Loose cards never step onto grouped ones, and grouped cards step
                                // onto loose ones only while carried.
                                if (group == 0 && melds[cursor] != 0) {
                                    cursor = prev;
                                } else if (group != 0 && melds[cursor] == 0 && selection == 0) {
                                    cursor = prev;
                                }
                                if (selection == 1) {
                                    // Carrying into a different group onto a loose card: the
                                    // carried card is cleared so it is not counted, then gets the
                                    // highest id + 1, capped at 3. Onto a grouped card, it joins
                                    // that group. The cursor then stays put, so the swap below
                                    // exchanges a slot with itself. Example: groups 1 1 1 2 2 2 0,
                                    // with slot 5 carried right, become 1 1 1 2 2 3 0.
                                    if (melds[cursor] != group) {
                                        if (melds[cursor] == 0) {
                                            melds[prev] = 0;
                                            melds[prev] = getMaxInt(melds) + 1;
                                            if (melds[prev] == 4) {
                                                melds[prev] = 3;
                                            }
                                        } else {
                                            melds[prev] = melds[cursor];
                                        }
                                        cursor = prev;
                                    }
                                    int next = cursor;
                                    int tmp = hand[prev];
                                    hand[prev] = hand[next];
                                    hand[next] = tmp;
                                }
                                // On a loose card, back jumps left to the last card of a meld,
                                // when any slot is grouped; sortMelds keeps melds first, so that
                                // is the nearest grouped slot.
                                if (engine.isActionHeld(8196) && cursor > 0 && melds[cursor] == 0 && selection == 0) {
                                    if (melds[0] != 0) {
                                        while (melds[cursor] == 0) {
                                            cursor--;
                                        }
                                    }
                                } else if (engine.isActionHeld(33024) && cursor <= 9 && melds[cursor] != 0 && selection == 0) {
                                    // On a grouped card, forward jumps to the first loose card
                                    // when slot 9 is loose; when all ten cards are grouped, it
                                    // moves on to the confirm scene, 2105 or 2106.
                                    if (melds[9] == 0) {
                                        while (melds[cursor] != 0) {
                                            cursor++;
                                        }
                                    } else if (engine.getSceneId() == 2107) {
                                        engine.changeState(2105);
                                    } else {
                                        engine.changeState(2106);
                                        selection = 1;
                                    }
                                } else if (engine.isActionHeld(8196) && melds[cursor] == 0 && selection == 1) {
                                    // Carrying a loose card, back adds it to the highest meld id,
                                    // or to meld 1 when there is none.
                                    melds[cursor] = getMaxInt(melds);
                                    if (melds[cursor] == 0) {
                                        melds[cursor] = 1;
                                    }
                                } else if (engine.isActionHeld(33024) && melds[cursor] != 0 && selection == 1) {
                                    // Carrying a grouped card, forward makes it loose.
                                    melds[cursor] = 0;
                                } else if (engine.isActionHeld(33024)) {
                                    // Any other forward press: from a grouped card, jump to the
                                    // first loose slot in 0..9. On a loose card found stays false,
                                    // so the press moves to the confirm scene.
                                    boolean found = false;
                                    if (melds[cursor] != 0) {
                                        for (int i = 0; i < 10 && !found; i++) {
                                            if (melds[i] == 0) {
                                                cursor = i;
                                                found = true;
                                            }
                                        }
                                    }
                                    if (melds[cursor] != 0 || !found) {
                                        if (engine.getSceneId() == 2107) {
                                            engine.changeState(2105);
                                        } else {
                                            engine.changeState(2106);
                                            selection = 1;
                                        }
                                    }
                                } else if (engine.isActionHeld(4128)) {
                                    // Confirm toggles carry mode.
                                    if (selection == 0) {
                                        selection = 1;
                                    } else {
                                        selection = 0;
                                    }
                                }
                                // After any change, sortMelds regroups the hand, and the cursor
                                // follows its card by value to the card's new slot.
                                try {
                                    int card = hand[cursor];
                                    sortMelds(hand, melds, true);
                                    for (int i = 0; i < hand.length; i++) {
                                        if (hand[i] == card) {
                                            cursor = i;
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // choose between stock and discard pile
                        if (hand == null || handDirty) {
                            // With refreshDiscard set, the load also copies the engine's top two
                            // discard cards.
                            loadGinHand(true);
                        }
                        if (GameScreen.touchMode) {
                            // In state 2 drawPiles adds no stock card in touch mode, so
                            // stockSprite indexes the same centred discard sprite as
                            // discardSprite. A tap on it picks cursor 1, while a tap on the
                            // opponent's avatar at seat position 2 picks cursor 0. In other
                            // states, the stock picks 0 and the discard 1.
                            if (state == 2) {
                                int seatHit = -1;
                                if (GameScreen.touchMode) {
                                    int half = avatarW >> 1;
                                    for (int s = 0; s < 4; s++) {
                                        int dx;
                                        int dy;
                                        if ((dx = touchX - seatX(s)) >= -half && dx < half
                                                && (dy = touchY - seatY(s)) >= 0 && dy < avatarH) {
                                            seatHit = s;
                                            break;
                                        }
                                    }
                                }
                                if (seatHit == 2) {
                                    cursor = 0;
                                    confirm = true;
                                } else if (hitsSprite(stockSprite, touchX, touchY)) {
                                    cursor = 1;
                                    confirm = true;
                                }
                            } else if (hitsSprite(stockSprite, touchX, touchY)) {
                                cursor = 0;
                                confirm = true;
                            } else if (hitsSprite(discardSprite, touchX, touchY)) {
                                cursor = 1;
                                confirm = true;
                            }
                        }
                        if (engine.isActionHeld(16448)) {
                            cursor++;
                        }
                        if (engine.isActionHeld(65552)) {
                            cursor--;
                        }
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        if (cursor > 1) {
                            cursor = 1;
                        }
                        // In state 2, cursor 1 goes straight to arranging in 2103, and cursor 0
                        // stays in the draw scene. Either way, action 1 sends the choice, the
                        // cursor moves to slot 10, and that slot is emptied until message 104
                        // fills it with the drawn card.
                        if (state == 2) {
                            if (confirm) {
                                if (!GameScreen.touchMode) {
                                    selection = 1;
                                }
                                if (cursor != 0) {
                                    engine.changeState(2103);
                                }
                                app.onPlayerAction();
                                game.sendAction(1, cursor);
                                needsStep = true;
                                cursor = 10;
                                hand[10] = -1;
                            }
                        } else if (confirm) {
                            // State 3: either choice goes on to arranging.
                            engine.changeState(2103);
                            if (!GameScreen.touchMode) {
                                selection = 1;
                            }
                            app.onPlayerAction();
                            game.sendAction(1, cursor);
                            needsStep = true;
                            cursor = 10;
                            hand[10] = -1;
                        }
                    }
                } else if (game.gameType == 1) {
                    // Type 1: the hand is reloaded when needed, and which cards may be played is
                    // refreshed.
                    needsStep = false;
                    if (hand == null || handDirty) {
                        loadHand();
                    }
                    updatePlayable();
                    // Scene 2202 picks three cards to pass, and the trick shown from the last
                    // round is cleared.
                    if (engine.getSceneId() == 2202) {
                        trickSouth = -1;
                        trickWest = -1;
                        trickNorth = -1;
                        trickEast = -1;
                        if (GameScreen.touchMode) {
                            // Box 7 exists only while three cards are selected, since paint
                            // removes it otherwise. Selected slots become a bit mask: slots 0, 2
                            // and 5 give 1 + 4 + 32 = 37, sent with action 1. The pass area is
                            // then switched off.
                            if (draggedCard == -1 && isBoxTapped(7)) {
                                int mask = 0;
                                int bit = 1;
                                for (int i = 0; i < selected.length; i++) {
                                    if (selected[i]) {
                                        mask |= bit;
                                    }
                                    bit <<= 1;
                                }
                                app.onPlayerAction();
                                game.sendAction(1, mask);
                                needsStep = true;
                                engine.changeState(2204);
                                meldBoxes[0][2] = 0;
                            } else if (engine.isTouchingNow()) {
                                handleDrag(null);
                            } else if (draggedCard != -1) {
                                // Dropping inside the pass area selects the dragged slot, and
                                // dropping anywhere else unselects it; selectedCount follows.
                                if (meldBoxAt(engine.getReleaseX(), engine.getReleaseY()) == 0) {
                                    if (!selected[dragSlot]) {
                                        selected[dragSlot] = true;
                                        selectedCount++;
                                    }
                                } else if (selected[dragSlot]) {
                                    selected[dragSlot] = false;
                                    selectedCount--;
                                }
                                lastTouchBox = -1;
                                resetDrag();
                            }
                        }
                        if (engine.isActionHeld(16448)) {
                            cursor++;
                        }
                        if (engine.isActionHeld(65552)) {
                            cursor--;
                        }
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        // The hand has thirteen slots, so the cursor stops at 12.
                        if (cursor > 12) {
                            cursor = 12;
                        }
                        updatePlayable();
                        // Confirm toggles a card, but a fourth card cannot be added while three
                        // are selected.
                        if (engine.isActionHeld(4128) && (selectedCount < 3 || selected[cursor])) {
                            selected[cursor] = !selected[cursor];
                            if (selected[cursor]) {
                                selectedCount++;
                            } else {
                                selectedCount--;
                            }
                        }
                        // With exactly three selected, this moves to the confirmation scene 2203.
                        if (engine.isActionHeld(33024) && selectedCount == 3) {
                            engine.changeState(2203);
                        }
                    } else if (engine.getSceneId() == 2203) {
                        // Sends the same mask as the touch path, then moves on to play scene 2204;
                        // back returns to choosing.
                        if (engine.isActionHeld(4128)) {
                            int mask = 0;
                            int bit = 1;
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    mask |= bit;
                                }
                                bit <<= 1;
                            }
                            app.onPlayerAction();
                            game.sendAction(1, mask);
                            needsStep = true;
                            engine.changeState(2204);
                        }
                        if (engine.isActionHeld(8196)) {
                            engine.changeState(2202);
                        }
                    } else if (engine.getSceneId() == 2204) {
                        // Play: only playable slots can be picked up, and a drop on the trick
                        // placeholder drawn at the south position plays dragSlot with action 2.
                        if (GameScreen.touchMode) {
                            if (engine.isTouchingNow()) {
                                handleDrag(playable);
                            } else if (draggedCard != -1) {
                                if (hitsDiscard(discardSprite, engine.getReleaseX(), engine.getReleaseY())) {
                                    app.onPlayerAction();
                                    game.sendAction(2, dragSlot);
                                    needsStep = true;
                                    engine.changeState(2204);
                                    handDirty = true;
                                }
                                resetDrag();
                            } else {
                                resetDrag();
                            }
                        }
                        if (engine.isActionHeld(16448)) {
                            cursor++;
                        }
                        if (engine.isActionHeld(65552)) {
                            cursor--;
                        }
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        // The cursor is clamped to the hand and stepped back once off an empty
                        // slot; updatePlayable then moves it onto a playable card.
                        if (cursor >= hand.length) {
                            cursor = hand.length - 1;
                        }
                        if (hand[cursor] == -1) {
                            cursor--;
                        }
                        updatePlayable();
                        // The hand is marked dirty because the played card leaves it; drawSprites
                        // reloads it once the animations end.
                        if (engine.isActionHeld(4128) && playable[cursor]) {
                            app.onPlayerAction();
                            game.sendAction(2, cursor);
                            needsStep = true;
                            engine.changeState(2204);
                            handDirty = true;
                        }
                    }
                } else if (game.gameType == 2) {
                    // Type 2 follows the same pattern: a bid in 2301 and 2302, then play in 2303.
                    needsStep = false;
                    if (hand == null || handDirty) {
                        loadHand();
                    }
                    updatePlayable();
                    if (engine.getSceneId() == 2301) {
                        // Touch bidding: boxes 6 and 7 are the arrows that drawBids sets beside
                        // the south badge, and they step the bid within 0..13. Box 8 is the bid
                        // button, which sends the bid with action 1.
                        if (GameScreen.touchMode) {
                            if (isBoxTapped(6) && chosenBid > 0) {
                                chosenBid--;
                            } else if (isBoxTapped(7) && chosenBid < 13) {
                                chosenBid++;
                            } else if (isBoxTapped(8)) {
                                app.onPlayerAction();
                                engine.changeState(2303);
                                game.sendAction(1, chosenBid);
                                needsStep = true;
                            }
                            bidSouth = chosenBid;
                        }
                        if (engine.isActionHeld(16448)) {
                            chosenBid++;
                        }
                        if (engine.isActionHeld(65552)) {
                            chosenBid--;
                        }
                        if (chosenBid < 0) {
                            chosenBid = 0;
                        }
                        if (chosenBid > 13) {
                            chosenBid = 13;
                        }
                        // Key mode moves to the confirmation scene 2302, and bidSouth mirrors the
                        // bid so that drawBids shows it.
                        if (engine.isActionHeld(33024)) {
                            engine.changeState(2302);
                        }
                        bidSouth = chosenBid;
                    } else if (engine.getSceneId() == 2302) {
                        if (engine.isActionHeld(8196)) {
                            engine.changeState(2301);
                        }
                        if (engine.isActionHeld(4128)) {
                            app.onPlayerAction();
                            engine.changeState(2303);
                            game.sendAction(1, chosenBid);
                            needsStep = true;
                        }
                    } else if (engine.getSceneId() == 2303) {
                        // cardPlayed blocks a second play until message 51 or 1 clears it.
                        if (GameScreen.touchMode) {
                            if (engine.isTouchingNow()) {
                                handleDrag(playable);
                            } else if (draggedCard != -1) {
                                if (!cardPlayed && hitsDiscard(discardSprite, engine.getReleaseX(), engine.getReleaseY())) {
                                    app.onPlayerAction();
                                    game.sendAction(2, dragSlot);
                                    needsStep = true;
                                    engine.changeState(2303);
                                    handDirty = true;
                                    cardPlayed = true;
                                }
                                resetDrag();
                            } else {
                                resetDrag();
                            }
                        }
                        if (engine.isActionHeld(16448)) {
                            cursor++;
                        }
                        if (engine.isActionHeld(65552)) {
                            cursor--;
                        }
                        if (cursor < 0) {
                            cursor = 0;
                        }
                        if (cursor >= hand.length) {
                            cursor = hand.length - 1;
                        }
                        if (hand[cursor] == -1) {
                            cursor--;
                        }
                        updatePlayable();
                        if (!cardPlayed && engine.isActionHeld(4128) && playable[cursor]) {
                            app.onPlayerAction();
                            game.sendAction(2, cursor);
                            needsStep = true;
                            engine.changeState(2303);
                            handDirty = true;
                            cardPlayed = true;
                        }
                    }
                }
            } else {
                needsStep = true;
            }
        }
        // The engine is stepped only once every animation slot is idle.
        if (needsStep && !isAnimating()) {
            game.processTurn();
        }
        return true;
    }

    /**
     * Clears the round-over flag, restores the right soft key label, resets screen state without
     * touching the avatars, and deals a new round.
     */
    private void startNextRound() {
        roundOver = false;
        engine.setLabelIds(-1, 7);
        resetGame(false);
        game.initRound();
    }

    // refreshes which cards may be played and moves the cursor onto a playable one
    private void updatePlayable() {
        playable = new boolean[hand.length];
        int playableCount = 0;
        int lastPlayable = 0;
        int length = hand.length;
        for (int i = 0; i < length; i++) {
            playable[i] = game.canPlayCard(i);
            if (playable[i]) {
                playableCount++;
                lastPlayable = i;
            }
        }
        // If the hand shrank, the cursor is pulled back inside it.
        while (cursor >= length) {
            cursor--;
        }
        // A cursor on an unplayable card moves to the first playable card when it lies before the
        // last playable one, and to the last playable card otherwise. Example: with playable slots
        // 2 and 7, cursor 4 goes to 2 and cursor 9 goes to 7.
        if (playableCount > 0 && !playable[cursor]) {
            if (cursor < lastPlayable) {
                for (int i = 0; i < length; i++) {
                    if (playable[i]) {
                        cursor = i;
                        return;
                    }
                }
                return;
            }
            for (int i = length - 1; i >= 0; i--) {
                if (playable[i]) {
                    cursor = i;
                    return;
                }
            }
        }
    }

    /**
     * Copies seat 0's hand from the engine and resets selection and playability; updatePlayable
     * refreshes playability afterwards.
     */
    private void loadHand() {
        byte[] cards = game.getHand(0);
        hand = new int[cards.length];
        selected = new boolean[cards.length];
        playable = new boolean[cards.length];
        selectedCount = 0;
        for (int i = cards.length - 1; i >= 0; i--) {
            hand[i] = cards[i];
            selected[i] = false;
            playable[i] = true;
        }
        handDirty = false;
    }

    /**
     * Copies seat 0's hand and groups into twelve slots and empties slots 10 and 11. With
     * refreshDiscard set, it also takes the top two discard cards from game.trickCards. On an
     * exception, the trace is printed and the arrays stay as far as they were filled.
     */
    private void loadGinHand(boolean refreshDiscard) {
        try {
            hand = new int[12];
            melds = new int[12];
            byte[] cards = game.getHand(0);
            byte[] groups = game.getMelds(0);
            for (int i = 0; i < cards.length; i++) {
                hand[i] = cards[i];
                melds[i] = groups[i];
            }
            if (refreshDiscard) {
                lastDrawn[0] = -1;
                discardTop[0] = game.trickCards[0];
                discardTop[1] = game.trickCards[1];
            }
            hand[10] = -1;
            hand[11] = -1;
            handDirty = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Removes draggedCard from hand by shifting the later slots left; the last slot keeps its old
     * value. The card must be in hand, because the search loop has no end test of its own.
     */
    private void removeDraggedCard() {
        if (GameScreen.touchMode) {
            int i;
            for (i = 0; hand[i] != draggedCard; i++) {}
            for (; i < hand.length - 1; i++) {
                hand[i] = hand[i + 1];
            }
        }
    }

    /**
     * Reports a touch box once per press: true on the first frame the finger is on it, then false
     * while it stays the last box reported, until the finger lifts.
     */
    private boolean isBoxTapped(int box) {
        if (GameScreen.touchMode) {
            if (engine.isTouching()) {
                if (lastTouchBox != box && engine.isTouchBoxHit(box)) {
                    lastTouchBox = box;
                    return true;
                }
            } else {
                lastTouchBox = -1;
            }
        }
        return false;
    }

    /**
     * Ends hover and drag. lastTouchX of -1 tells handleDrag to reseed its last position on the
     * next touch.
     */
    private static void resetDrag() {
        if (GameScreen.touchMode) {
            dragMoveCount = 0;
            hoverCard = -1;
            draggedCard = -1;
            lastTouchX = -1;
        }
    }

    // tracks finger movement; a mostly vertical move picks up the hovered card
    private boolean handleDrag(boolean[] allowed) {
        if (GameScreen.touchMode) {
            // First frame of a touch: the last position is seeded so the deltas are 0.
            if (lastTouchX == -1) {
                lastTouchX = touchX;
                lastTouchY = touchY;
            }
            int dx = lastTouchX - touchX;
            int dy = lastTouchY - touchY;
            lastTouchX = touchX;
            lastTouchY = touchY;
            if (dy < 0) {
                dy = -dy;
            }
            if (dy > 0) {
                if (dx < 0) {
                    dx = -dx;
                }
                // A move counts when its vertical size exceeds its horizontal size. The card lifts
                // on the third such move, or at once when one move exceeds a quarter card height
                // (11 px); returning true marks the pickup.
                if (dy > dx && (++dragMoveCount >= 3 || dy > cardH >> 2)) {
                    draggedCard = hoverCard;
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                    return true;
                }
            }
            // While not dragging, the hand is scanned from the top-most sprite down, skipping
            // slots that the allowed array disallows. A newly hit card becomes hoverCard and
            // resets the move count, and touching no card ends the hover.
            if (draggedCard == -1) {
                int card = -1;
                int sprite = handEndSprite - 1;
                while (sprite >= handFirstSprite) {
                    boolean allowedHere = true;
                    if (allowed != null) {
                        allowedHere = allowed[sprite - handFirstSprite];
                    }
                    if (!allowedHere || !hitsSprite(sprite, touchX, touchY)) {
                        sprite--;
                        continue;
                    }
                    if ((card = spriteCard[sprite] & 0x7f) != hoverCard) {
                        hoverCard = card;
                        dragSlot = sprite - handFirstSprite;
                        dragMoveCount = 0;
                        return false;
                    }
                    break;
                }
                if (card == -1) {
                    resetDrag();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Tests a point against a sprite's card rectangle. The height grows by the card's lift, so its
     * raised part still counts. While dragging, the point moves up by the dragged card's lift,
     * matching where that card is drawn. Lifts are 8.8 fixed point, so >> 8 gives pixels, and
     * out-of-range indices count as a miss.
     */
    private boolean hitsSprite(int sprite, int x, int y) {
        if (GameScreen.touchMode && sprite != -1) {
            try {
                int dx;
                if ((dx = x - spriteX[sprite]) < 0 || dx >= cardW) {
                    return false;
                }
                int height = cardH;
                if (draggedCard != -1) {
                    y -= cardLift[draggedCard] >> 8;
                } else {
                    int card;
                    if ((card = spriteCard[sprite] & 0x7f) >= 0 && card < 52) {
                        height += cardLift[card] >> 8;
                    }
                }
                int dy;
                if ((dy = y - spriteY[sprite]) < 0 || dy >= height) {
                    return false;
                }
                return true;
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Maps a point to an insertion slot in the hand row while a card is dragged, using the dragged
     * card's lifted y. slot = (dx + 17) / 15 in integer division, so dx 0 gives 1 and dx 20 gives
     * 2. Slots above (handWidth - cardW) / cardSpacing are clamped; the result is -1 off the row.
     */
    private int handSlotAt(int x, int y) {
        if (GameScreen.touchMode && draggedCard != -1) {
            int maxSlot = (handWidth - cardW) / cardSpacing;
            int dx;
            int dy;
            if ((dx = x - handX) > -cardW && dx < handWidth && (dy = y - handY - (cardLift[draggedCard] >> 8)) > -cardH && dy < cardH) {
                int slot;
                if ((slot = (dx + cardW - cardSpacing) / cardSpacing) > maxSlot) {
                    return maxSlot;
                }
                return slot;
            }
        }
        return -1;
    }

    /**
     * True while dragging when the point lies within one card width and one card height of the
     * discard sprite's position plus the card offset, a window twice the card size, with the
     * dragged card's lift applied to y.
     */
    private boolean hitsDiscard(int sprite, int x, int y) {
        int dx;
        int dy;
        if (GameScreen.touchMode && sprite != -1 && draggedCard != -1 && (dx = x - (spriteX[sprite] + cardOffsetX)) > -cardW && dx < cardW
                && (dy = y - (spriteY[sprite] + cardOffsetY) - (cardLift[draggedCard] >> 8)) >= -cardH && dy < cardH) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first active meld box whose area contains the point while a card is dragged, or
     * -1. Each area is widened by a card to the left and above. The touch point is shifted by the
     * card offset first, and y also by the dragged card's lift.
     */
    private int meldBoxAt(int x, int y) {
        if (GameScreen.touchMode && draggedCard != -1) {
            try {
                int localX = x - cardOffsetX;
                int localY = y - cardOffsetY;
                for (int i = 0; i < meldBoxes.length; i++) {
                    int dx;
                    int dy;
                    if (meldBoxes[i][2] > 0 && (dx = localX - meldBoxes[i][0]) > -cardW && dx < meldBoxes[i][2]
                            && (dy = localY - meldBoxes[i][1] - (cardLift[draggedCard] >> 8)) >= -cardH && dy < cardH) {
                        return i;
                    }
                }
                return -1;
            } catch (ArrayIndexOutOfBoundsException e) {
                return -1;
            }
        }
        return -1;
    }

    // animates cards laid off onto the other player's melds
    private void animateLayoff(boolean fromPlayer, int fromY, int toY) {
        int from;
        if (fromPlayer) {
            from = 0;
        } else {
            from = 1;
        }
        int to = 1 - from;
        byte[] fromMelds = game.getMelds(from);
        byte[] toMelds = game.getMelds(to);
        int[] fromX = fromPlayer ? playerCardX : opponentCardX;
        int[] toX = fromPlayer ? opponentCardX : playerCardX;
        byte[] cards = game.getHand(from);
        int[] target = new int[12];
        int[] count = new int[12];
        int[] placed = new int[12];
        for (int i = 0; i < target.length; i++) {
            target[i] = -1;
            count[i] = 0;
            placed[i] = 0;
        }
        // A negative group -g on the from side marks a laid-off card. Its target is the first slot
        // of the other hand whose group is g, and count tallies the cards going to each target.
        for (int i = 0; i < fromMelds.length; i++) {
            if (fromMelds[i] < 0) {
                int j;
                for (j = 0; j < toMelds.length && toMelds[j] != -fromMelds[i]; j++) {}
                if (j < toMelds.length) {
                    target[i] = j;
                    count[j]++;
                }
            }
        }
        for (int i = 0; i < fromMelds.length; i++) {
            if (target[i] >= 0) {
                int j = target[i];
                int baseX = toX[j];
                int x;
                // Cards stack to the right of the target slot: 12 px apart (3 * 32 / 8) when more
                // than three join one slot, and 16 px apart otherwise.
                if (count[j] > 3) {
                    x = baseX + placed[j] * (3 * cardW / 8);
                } else {
                    x = baseX + placed[j] * (cardW >> 1);
                }
                placed[j]++;
                // Type 3 animations rest at the target for several frames after arriving.
                startAnimation(3, cards[i], fromX[i], fromY, x, toY);
            }
        }
    }

    /**
     * Sends the current arrangement with action 131072, then the groups with action 262144, each
     * as eleven bytes with slot 10 cleared.
     */
    private void sendCards(int seat) {
        byte[] cards = new byte[11];
        byte[] groups = new byte[11];
        for (int i = 0; i < 11; i++) {
            cards[i] = (byte) hand[i];
            groups[i] = (byte) melds[i];
        }
        cards[10] = -1;
        groups[10] = 0;
        game.doAction(131072, seat, cards);
        game.doAction(262144, seat, groups);
    }

    /**
     * One game frame. The soft-key check runs before the wait, so leaving works during it. While
     * an animation runs no input is read and no message is taken, so no new message is handled
     * until the table is still.
     */
    public final void update() {
        // Right label 7 is set during play; the action leaves for state 1900 unless a card is
        // being dragged.
        if ((!GameScreen.touchMode || draggedCard == -1) && engine.getRightLabelId() == 7 && engine.isActionHeld(262144)) {
            engine.changeState(1900);
        }
        if (waitTime > System.currentTimeMillis()) {
            return;
        }
        engine.markDirty();
        if (!isAnimating()) {
            try {
                if (!handleInput()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // One engine message is handled per frame.
            if (game.pollMessage(args)) {
                boolean handled;
                // Message 998 is an emote from another seat, with args[1] as the frame and args[2]
                // as the seat. It replaces the current emote only from 750 ms before that emote's
                // expiry, and it lasts 1.5 s plus up to 3 s.
                if (args[0] == 998) {
                    // emote from another seat
                    int frame = args[1];
                    int seat = args[2];
                    long now;
                    if ((now = System.currentTimeMillis()) > emoteExpiry[seat] - 750L) {
                        emoteFrame[seat] = frame;
                        int jitter;
                        // Negating Integer.MIN_VALUE leaves it negative, hence the second check.
                        if ((jitter = random.nextInt()) < 0) {
                            jitter = -jitter;
                        }
                        if (jitter < 0) {
                            jitter = 0;
                        }
                        emoteExpiry[seat] = now + 1500L + jitter % 3000;
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                if (!handled) {
                    switch (game.getGameType()) {
                        case 1:
                            handleHeartsMessage();
                            return;
                        case 2:
                            handleSpadesMessage();
                            break;
                        case 3:
                            handleGinMessage();
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to one type 2 engine message in args: round and match ends switch to score scenes,
     * played cards and collected tricks start animations, and bids update the badges.
     */
    private void handleSpadesMessage() {
        // Messages on layer 1 are drawn beneath the scoreboard, and those on layer 0 above it.
        if (args[0] == 52) {
            messageId = 101;
            setMessageTimer(30);
            messageLayer = 1;
        }
        if (args[0] == 3) {
            messageId = 102;
            setMessageTimer(60);
            engine.changeState(2304);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
            roundOver = true;
        }
        if (args[0] == 7) {
            messageId = 103;
            setMessageTimer(60);
            engine.changeState(2305);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
        }
        // Match end: the result is recorded and saved.
        if (args[0] == 4) {
            messageId = 104;
            setMessageTimer(60);
            engine.changeState(2305);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
            recordResult();
        }
        // Trick taken by seat args[1]: all four trick cards fly to that seat's trick position,
        // then the trick is cleared.
        if (args[0] == 51) {
            cardPlayed = false;
            int toX;
            int toY;
            switch (args[1]) {
                case 1:
                    toX = trickLeftX;
                    toY = trickMidY;
                    break;
                case 2:
                    toX = trickCenterX;
                    toY = trickTopY;
                    break;
                case 3:
                    toX = trickRightX;
                    toY = trickMidY;
                    break;
                default:
                    toX = trickCenterX;
                    toY = trickBottomY;
                    break;
            }
            startAnimation(1, trickSouth, trickCenterX, trickBottomY, toX, toY);
            startAnimation(1, trickWest, trickLeftX, trickMidY, toX, toY);
            startAnimation(1, trickNorth, trickCenterX, trickTopY, toX, toY);
            startAnimation(1, trickEast, trickRightX, trickMidY, toX, toY);
            trickSouth = -1;
            trickWest = -1;
            trickNorth = -1;
            trickEast = -1;
        }
        // New deal: a pending round end is closed first, bids of -1 hide the badges, and the hand
        // is reloaded.
        if (args[0] == 1) {
            cardPlayed = false;
            if (roundOver) {
                startNextRound();
            }
            bidSouth = -1;
            bidWest = -1;
            bidNorth = -1;
            bidEast = -1;
            trickSouth = -1;
            trickWest = -1;
            trickNorth = -1;
            trickEast = -1;
            loadHand();
        }
        // Card args[1] played by seat args[2]: the player's card flies from its hand sprite, while
        // the others come in from their screen edge.
        if (args[0] == 50) {
            switch (args[2]) {
                case 0:
                    {
                        trickSouth = args[1];
                        int sprite;
                        if ((sprite = spriteOfCard(trickSouth)) != -1) {
                            startAnimation(1, trickSouth, spriteX[sprite], spriteY[sprite], trickCenterX, trickBottomY);
                        }
                        loadHand();
                        updatePlayable();
                        break;
                    }
                case 1:
                    trickWest = args[1];
                    startAnimation(1, trickWest, 0, trickMidY, trickLeftX, trickMidY);
                    break;
                case 2:
                    trickNorth = args[1];
                    startAnimation(1, trickNorth, trickCenterX, 0, trickCenterX, trickTopY);
                    break;
                case 3:
                    trickEast = args[1];
                    startAnimation(1, trickEast, displayW, trickMidY, trickRightX, trickMidY);
                    break;
                default:
                    break;
            }
        }
        // Bid args[2] by seat args[1].
        if (args[0] == 300) {
            switch (args[1]) {
                case 0:
                    bidSouth = args[2];
                    break;
                case 1:
                    bidWest = args[2];
                    break;
                case 2:
                    bidNorth = args[2];
                    break;
                case 3:
                    bidEast = args[2];
                    break;
                default:
                    break;
            }
        }
        // Guide topic requested by the engine.
        if (args[0] == 6) {
            showGuide(args[1]);
        }
    }

    /**
     * Reacts to one type 3 engine message: scene changes for knocks, layoffs and round ends, and
     * animations for draws and discards. Code 4 sets gameEnded before the shared 3/4 block, and
     * the 2110 branch of handleInput reads it to pick the final scene.
     */
    private void handleGinMessage() {
        if (args[0] == 7) {
            messageId = 103;
            setMessageTimer(60);
            engine.changeState(2112);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
        }
        // 106 opens layoff editing (2108) unless the player knocked this turn.
        if (args[0] == 106 && !knocked) {
            messageId = 106;
            setMessageTimer(60);
            engine.changeState(2108);
            messageLayer = 0;
            loadGinHand(false);
        }
        // 111 with args[1] 0 opens arranging in carry mode on the drawn card's slot.
        if (args[0] == 111 && args[1] == 0) {
            engine.changeState(2103);
            selection = 1;
            cursor = 10;
        }
        if (args[0] == 104) {
            // a card was taken from the stock or the discard pile
            boolean fromStock = (args[1] & 0x80) == 0;
            int fromX;
            int fromY;
            // The start point is the pile sprite in touch mode; in key mode it is two card steps
            // left (stock) or right (discard) of centre on the pile row.
            if (GameScreen.touchMode) {
                if (fromStock) {
                    fromX = spriteX[stockSprite];
                    fromY = spriteY[stockSprite];
                } else {
                    fromX = spriteX[discardSprite];
                    fromY = spriteY[discardSprite];
                }
            } else {
                fromX = centerX + 2 * cardSpacing;
                if (fromStock) {
                    fromX = centerX - 2 * cardSpacing;
                }
                fromY = pileY;
            }
            if (hand == null) {
                loadGinHand(false);
            }
            // The drawn card goes into slot 10, and taking the discard exposes the card beneath
            // it.
            if (fromStock) {
                hand[10] = args[2];
            } else {
                hand[10] = args[2];
                discardTop[0] = discardTop[1];
                discardTop[1] = -1;
            }
            // The low seven bits of args[1] are the seat. The player's card flies to the eleventh
            // slot of a ten-card row, 150 px past its start. An opponent's card goes to the top
            // centre, face down when taken from the stock, since +256 sets the back flag.
            if ((args[1] & 0x7f) == 0) {
                if (args[2] > -1) {
                    int rowWidth = 10 * cardSpacing;
                    int startX = displayW - rowWidth - cardW >> 1;
                    startAnimation(1, args[2], fromX, fromY, startX + rowWidth, handRowY);
                }
            } else {
                new StringBuffer().append("AI take card::").append("ERR")
                        .append(fromStock ? "from stock" : "from face").toString();
                if (args[2] > -1) {
                    startAnimation(1, args[2] + (fromStock ? 256 : 0), fromX, fromY, displayW >> 1, 0);
                }
            }
        }
        // 105 is a discard, with args[1] as the card and args[2] as the seat. The old top card
        // moves under it; the player's card flies from its sprite and the opponent's from the top
        // centre to the discard spot.
        if (args[0] == 105) {
            try {
                int toX = centerX + 2 * cardSpacing;
                int toY = pileY - cardSpacing;
                discardTop[1] = discardTop[0];
                discardTop[0] = args[1];
                if (args[2] == 0) {
                    int sprite;
                    if (args[1] > -1 && (sprite = spriteOfCard(args[1])) != -1) {
                        startAnimation(3, args[1], spriteX[sprite], spriteY[sprite], toX, toY);
                    }
                    // In engine state 5 the hand is reloaded after the discard.
                    if (game.state == 5) {
                        loadGinHand(false);
                    }
                } else if (args[1] > -1) {
                    startAnimation(3, args[1], displayW >> 1, 0, toX, toY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 103 shows message 107 for 75 frames (4950 ms) in scene 2113, where handleInput waits.
        if (args[0] == 103) {
            messageId = 107;
            setMessageTimer(75);
            engine.changeState(2113);
            engine.setLabelIds(11, -1);
            engine.incrementCounter();
            messageLayer = 0;
            roundOver = true;
        }
        // 108 with a nonzero args[1] reloads the hand.
        if (args[0] == 108 && args[1] != 0) {
            loadGinHand(false);
        }
        // 100 and 101 return to the draw scene with message 121; when args[1] is 0, the box moves
        // down to the hand row.
        if (args[0] == 100 || args[0] == 101) {
            if (GameScreen.touchMode) {
                knockMode = false;
            }
            messageId = 121;
            setMessageTimer(30);
            knocked = false;
            engine.changeState(2102);
            messageLayer = 0;
            if (args[1] == 0) {
                messageYOverride = handRowY;
            }
        }
        if (args[0] == 102) {
            messageId = 121;
            setMessageTimer(45);
            messageLayer = 0;
        }
        if (args[0] == 4) {
            gameEnded = true;
            recordResult();
        }
        // Round or game end: a 300-frame (19800 ms) reveal in scene 2110, with the layoff
        // animation started when scoreRevealTimer reaches 1.
        if (args[0] == 3 || args[0] == 4) {
            messageId = -1;
            setMessageTimer(300);
            engine.changeState(2110);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
            roundOver = true;
            scoreRevealTimer = 10;
        }
        // New round: update pauses for two seconds, and the engine is stepped at once instead of
        // waiting for needsStep.
        if (args[0] == 1) {
            if (roundOver) {
                startNextRound();
            }
            waitTime = 2000L + System.currentTimeMillis();
            engine.changeState(2102);
            handDirty = true;
            game.processTurn();
        }
        if (args[0] == 6) {
            showGuide(args[1]);
        }
    }

    /**
     * Adds a win or a loss, judged by game.playerWon, to the app's counter for the current type,
     * then saves the stats.
     */
    private void recordResult() {
        if (game.gameType == 2) {
            if (game.playerWon()) {
                app.spadesWins++;
            } else {
                app.spadesLosses++;
            }
        } else if (game.gameType == 3) {
            if (game.playerWon()) {
                app.ginWins++;
            } else {
                app.ginLosses++;
            }
        } else if (game.gameType == 1) {
            if (game.playerWon()) {
                app.heartsWins++;
            } else {
                app.heartsLosses++;
            }
        }
        app.saveStats();
    }

    /**
     * Returns the first of all 52 sprite slots whose low seven bits equal card, or -1. The codes
     * -1 and -3 have low bits 127 and 125, so they never match a card index.
     */
    private int spriteOfCard(int card) {
        for (int i = 0; i < 52; i++) {
            if ((spriteCard[i] & 0x7f) == card) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reacts to one type 1 engine message: pass animations, new deals with their pass message,
     * tricks, played cards, and the seat marked with word 113 on the scoreboard.
     */
    private void handleHeartsMessage() {
        if (args[0] == 7) {
            messageId = 103;
            setMessageTimer(60);
            engine.changeState(2207);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
        }
        if (args[0] == 52) {
            messageId = 105;
            setMessageTimer(30);
            messageLayer = 1;
        }
        if (args[0] == 3) {
            messageId = 102;
            setMessageTimer(60);
            engine.changeState(2206);
            engine.setLabelIds(11, -1);
            messageLayer = 0;
            roundOver = true;
        }
        if (args[0] == 4) {
            messageId = 104;
            setMessageTimer(60);
            engine.changeState(2207);
            messageLayer = 0;
            engine.setLabelIds(11, -1);
            recordResult();
        }
        if (args[0] == 202) {
            // three cards passed between seats
            handDirty = true;
            // Our three cards fly from the trick's south spot to the avatar of passTarget(0),
            // spread 8 px apart. Then, unless it is seat 0, the seat whose target is 0 (the last
            // one found) sends its three cards to us.
            int target = game.passTarget(0);
            int targetX = seatX(target);
            int targetY = seatY(target) + (avatarH >> 1);
            startAnimation(1, game.passedCards[0][0], trickCenterX - 8, trickBottomY, targetX - 8, targetY);
            startAnimation(1, game.passedCards[0][1], trickCenterX, trickBottomY, targetX, targetY);
            startAnimation(1, game.passedCards[0][2], trickCenterX + 8, trickBottomY, targetX + 8, targetY);
            int source = -1;
            for (int s = 0; s < 4; s++) {
                if (game.passTarget(s) == 0) {
                    source = s;
                }
            }
            if (source > 0) {
                int sourceX = seatX(source);
                int sourceY = seatY(source) + (avatarH >> 1);
                int index = source;
                if (source >= 4) {
                    index -= 4;
                }
                startAnimation(3, game.passedCards[index][0], sourceX - 8, sourceY, trickCenterX - 8, trickBottomY);
                startAnimation(3, game.passedCards[index][1], sourceX, sourceY, trickCenterX, trickBottomY);
                startAnimation(3, game.passedCards[index][2], sourceX + 8, sourceY, trickCenterX + 8, trickBottomY);
            }
        }
        if (args[0] == 1) {
            if (roundOver) {
                startNextRound();
            }
            trickSouth = -1;
            trickWest = -1;
            trickNorth = -1;
            trickEast = -1;
            // Engine states 4 and 5 skip passing and go straight to play.
            if (game.state != 5 && game.state != 4) {
                engine.changeState(2202);
            } else {
                engine.changeState(2204);
            }
            loadHand();
            // game.dealer values 0, 1 and 2 select messages 122, 123 and 124, shown on layer 1 for
            // 30 frames; any other value shows no message.
            int passMessage = -1;
            if (game.dealer == 0) {
                passMessage = 122;
            } else if (game.dealer == 1) {
                passMessage = 123;
            } else if (game.dealer == 2) {
                passMessage = 124;
            }
            if (passMessage != -1) {
                messageId = passMessage;
                setMessageTimer(30);
                messageLayer = 1;
            }
        }
        if (args[0] == 51) {
            int toX;
            int toY;
            switch (args[1]) {
                case 1:
                    toX = trickLeftX;
                    toY = trickMidY;
                    break;
                case 2:
                    toX = trickCenterX;
                    toY = trickTopY;
                    break;
                case 3:
                    toX = trickRightX;
                    toY = trickMidY;
                    break;
                default:
                    toX = trickCenterX;
                    toY = trickBottomY;
                    break;
            }
            // moveTrickCard shifts the target by the card offset in touch mode.
            moveTrickCard(trickSouth, trickCenterX, trickBottomY, toX, toY);
            moveTrickCard(trickWest, trickLeftX, trickMidY, toX, toY);
            moveTrickCard(trickNorth, trickCenterX, trickTopY, toX, toY);
            moveTrickCard(trickEast, trickRightX, trickMidY, toX, toY);
            trickSouth = -1;
            trickWest = -1;
            trickNorth = -1;
            trickEast = -1;
        }
        if (args[0] == 50) {
            switch (args[2]) {
                case 0:
                    {
                        trickSouth = args[1];
                        int sprite;
                        if ((sprite = spriteOfCard(trickSouth)) != -1) {
                            moveTrickCard(trickSouth, spriteX[sprite], spriteY[sprite], trickCenterX, trickBottomY);
                        }
                        loadHand();
                        break;
                    }
                case 1:
                    trickWest = args[1];
                    moveTrickCard(trickWest, 0, trickMidY, trickLeftX, trickMidY);
                    break;
                case 2:
                    trickNorth = args[1];
                    moveTrickCard(trickNorth, trickCenterX, 0, trickCenterX, trickTopY);
                    break;
                case 3:
                    trickEast = args[1];
                    moveTrickCard(trickEast, displayW, trickMidY, trickRightX, trickMidY);
                    break;
                default:
                    break;
            }
            // Playability is refreshed after every played card.
            updatePlayable();
        }
        if (args[0] == 6) {
            showGuide(args[1]);
        }
        if (args[0] == 206) {
            queenSeat = args[1];
        }
    }

    /**
     * Draws the whole screen for the current scene, in this order: background, seats and scores, a
     * fresh sprite list from the row and pile helpers, then cursors, buttons, messages,
     * scoreboards, the guide and the touch overlay.
     */
    public final void paint(Painter g) {
        if (!engine.hasImage(1)) {
            IntroScreen.drawBackdrop(g, 5287261, 1256988);
        } else {
            g.setColor(5136491);
            g.setClip(0, 0, displayW, displayH);
            g.fillRect(0, 0, displayW, displayH);
        }
        if (engine.hasImage(1)) {
            g.drawImage(1, 0, 0, 20);
        }
        g.setColor(255);
        // Emotes past their expiry fall back to frame 0.
        if (emoteExpiry != null) {
            long now = System.currentTimeMillis();
            for (int seat = 0; seat < game.seatCount; seat++) {
                if (now > emoteExpiry[seat]) {
                    emoteFrame[seat] = 0;
                }
            }
        }
        // Type 3 has two seats: the player at the bottom and seat 1 drawn at the top position. In
        // the touch bid scene 2301, the player's own avatar and badges are left out.
        if (game.getGameType() == 3) {
            drawSeat(g, playerNames[0], 0, 0);
            drawSeat(g, playerNames[1], 2, 1);
        } else {
            if (!GameScreen.touchMode || engine.getSceneId() != 2301) {
                drawSeat(g, playerNames[0], 0, 0);
            }
            drawSeat(g, playerNames[1], 1, 1);
            drawSeat(g, playerNames[2], 2, 2);
            drawSeat(g, playerNames[3], 3, 3);
            int[] scores = game.roundScores;
            if (!GameScreen.touchMode || engine.getSceneId() != 2301) {
                drawSeatScore(g, scores[0], 0, false);
            }
            drawSeatScore(g, scores[1], 1, false);
            drawSeatScore(g, scores[2], 2, false);
            drawSeatScore(g, scores[3], 3, false);
            if (game.getGameType() == 2) {
                // Type 2 also shows each seat's bid on the right of its avatar.
                int[] bids = game.tricksBid;
                if (!GameScreen.touchMode || engine.getSceneId() != 2301) {
                    drawSeatScore(g, bids[0], 0, true);
                }
                drawSeatScore(g, bids[1], 1, true);
                drawSeatScore(g, bids[2], 2, true);
                drawSeatScore(g, bids[3], 3, true);
            }
        }
        // The sprite arrays are allocated once, on the first paint.
        if (spriteX == null) {
            spriteX = new int[52];
            spriteY = new int[52];
            spriteDepth = new int[52];
            spriteCard = new int[52];
            melds = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 11};
        }
        if (GameScreen.touchMode) {
            // ease the hovered card up, let the others settle back
            int lift = cardH << 7;
            for (int i = 0; i < cardLift.length; i++) {
                int card = spriteCard[i] & 0x3f;
                if (i < spriteCount && card == hoverCard && spriteCard[i] != -3 && (spriteCard[i] &= 0x100) == 0) {
                    if (draggedCard != -1) {
                        lift += cardH << 7;
                    }
                    cardLift[card] += lift - cardLift[card] >> 1;
                } else if (cardLift[i] > 0) {
                    cardLift[i] /= 2;
                    if (cardLift[i] < 64) {
                        cardLift[i] = 0;
                    }
                }
            }
            // The helpers below set the pile and meld sprite indices again.
            discardSprite = -1;
            stockSprite = -1;
            newMeldSprite = -1;
            unmeldSprite = -1;
        }
        // The sprite list is rebuilt from empty every frame.
        spriteCount = 0;
        if (engine.getSceneId() == 2109) {
            System.out.println("gin discarding...");
            drawGinRow(g, -1, false, false, 0, false);
            drawPiles(g);
            drawSprites(g);
        } else if (engine.getSceneId() == 2102) {
            drawGinRow(g, -1, false, false, 0, false);
            drawPiles(g);
            drawSprites(g);
            if (GameScreen.touchMode) {
                drawSpriteHighlight(g, discardSprite, 1, true);
            }
            drawCursorAt(g, 10 + cursor);
        } else if (engine.getSceneId() == 2103) {
            drawGinRow(g, cursor, selection == 0, false, 0, false);
            drawPiles(g);
            // insertSlot is computed here, after the row has set handX and handWidth, for
            // handleInput's next release.
            insertSlot = handSlotAt(touchX, touchY);
            drawHandHighlight(g, insertSlot != -1 && !hitsDiscard(discardSprite, touchX, touchY));
            drawSprites(g);
            if (!isAnimating()) {
                drawCursorAt(g, cursor);
            }
            if (selection != 0 && !GameScreen.touchMode) {
                drawKnockButtons(g, selection != 0, 2);
            }
            // The knock button is touch box 6, whose box starts 20 px above the button's bottom
            // edge; in knock mode its label blinks with blinkCounter.
            if (GameScreen.touchMode) {
                int w = engine.getImageWidth(10) >> 1;
                int h = engine.getImageHeight(10);
                int y = buttonY;
                engine.setTouchBox(6, buttonX, y - 20, w, h);
                app.setFont(0);
                if (knockMode && blinkCounter >= 5) {
                    drawButton(g, buttonX, y, true, -1, false);
                } else {
                    drawButton(g, buttonX, y, true, 114, false);
                }
            }
        } else if (engine.getSceneId() == 2104) {
            drawGinRow(g, cursor, false, false, 0, false);
            drawPiles(g);
            drawSprites(g);
            drawKnockButtons(g, true, selection);
        } else if (engine.getSceneId() == 2107) {
            drawGinRow(g, cursor, selection == 0, true, 0, false);
            drawSprites(g);
            drawCursorAt(g, cursor);
            if (!GameScreen.touchMode) {
                drawLayoffButton(g, false, 0);
            } else {
                drawDoneButton(g);
            }
        } else if (engine.getSceneId() == 2105) {
            drawGinRow(g, cursor, true, true, 0, false);
            drawSprites(g);
            drawLayoffButton(g, true, selection);
        } else if (engine.getSceneId() == 2106) {
            drawGinRow(g, -1, true, true, opponentRowY, true);
            drawGinRow(g, cursor, true, true, 0, false);
            drawSprites(g);
            drawLayoffButton(g, true, selection);
        } else if (engine.getSceneId() == 2108) {
            drawGinRow(g, -1, selection == 0, true, opponentRowY, true);
            // The opponent's row comes first, so the player's cursor sprite is offset by its
            // sprite count.
            int firstSprite = spriteCount;
            drawGinRow(g, cursor, selection == 0, true, 0, false);
            drawMeldBoxes(g, false);
            drawSprites(g);
            drawCursorAt(g, cursor + firstSprite);
            if (!GameScreen.touchMode) {
                drawLayoffButton(g, false, 0);
            } else {
                drawDoneButton(g);
            }
        } else if (engine.getSceneId() == 2110) {
            drawGinRow(g, -1, true, true, opponentRowY, true);
            drawGinRow(g, -1, true, true, 0, false);
            drawSprites(g);
        }
        if (engine.getSceneId() == 2301) {
            drawHand(g, playable, null);
            drawSprites(g);
            drawBids(g, bidSouth, bidWest, bidNorth, bidEast, true);
            drawBidButton(g, false);
        } else if (engine.getSceneId() == 2302) {
            drawBids(g, bidSouth, bidWest, bidNorth, bidEast, false);
            drawHand(g, playable, null);
            drawSprites(g);
            drawBidButton(g, true);
        } else if (engine.getSceneId() == 2303) {
            // Trick cards are added before the hand, so the cursor sprite is the count of played
            // trick cards plus the hand slot.
            int played = 0;
            if (trickSouth != -1) {
                played++;
            }
            if (trickWest != -1) {
                played++;
            }
            if (trickNorth != -1) {
                played++;
            }
            if (trickEast != -1) {
                played++;
            }
            drawTrick(trickSouth, trickWest, trickNorth, trickEast);
            drawHand(g, playable, null);
            drawSprites(g);
            drawCursorAt(g, played + cursor);
        } else if (engine.getSceneId() == 2202) {
            int played = 0;
            if (trickSouth != -1) {
                played++;
            }
            if (trickWest != -1) {
                played++;
            }
            if (trickNorth != -1) {
                played++;
            }
            if (trickEast != -1) {
                played++;
            }
            drawTrick(trickSouth, trickWest, trickNorth, trickEast);
            if (GameScreen.touchMode) {
                // The pass area is drawn plain white until a card is dragged or selected, after
                // which it pulses.
                drawMeldBoxes(g, draggedCard == -1 && selectedCount == 0);
            }
            drawHand(g, playable, selected);
            drawSprites(g);
            if (selectedCount == 3) {
                drawPassButton(g, false);
            } else if (GameScreen.touchMode) {
                // Without three cards selected, the pass button's touch box is removed.
                engine.removeTouchBox(7);
            }
            drawCursorAt(g, played + cursor);
        } else if (engine.getSceneId() == 2203) {
            drawTrick(trickSouth, trickWest, trickNorth, trickEast);
            drawHand(g, playable, selected);
            drawSprites(g);
            drawPassButton(g, true);
        } else if (engine.getSceneId() == 2204) {
            int played = 0;
            if (trickSouth != -1) {
                played++;
            }
            if (trickWest != -1) {
                played++;
            }
            if (trickNorth != -1) {
                played++;
            }
            if (trickEast != -1) {
                played++;
            }
            drawTrick(trickSouth, trickWest, trickNorth, trickEast);
            drawHand(g, playable, null);
            drawSprites(g);
            drawCursorAt(g, played + cursor);
        } else {
            app.setFont(0);
            app.drawText(g, "Unknown ccGameState", 0, displayH, 20);
        }
        if (GameScreen.touchMode && engine.getSceneId() == 2301) {
            drawTutorial(g, 8, 4, hintY);
        }
        // Layer 1 messages go under the scoreboards, and layer 0 messages over them.
        drawMessage(g, 1);
        if (engine.getSceneId() == 2305 || engine.getSceneId() == 2112 || engine.getSceneId() == 2207) {
            drawScoreBoard(g);
        }
        if (engine.getSceneId() == 2304 || engine.getSceneId() == 2111 || engine.getSceneId() == 2206 || engine.getSceneId() == 2113) {
            drawScoreBoard(g);
        }
        drawMessage(g, 0);
        // The guide overlay is drawn over everything except the touch overlay.
        if (game != null && guideTopic != 0) {
            app.drawGuide(g, guideScroll);
            g.setClip(0, 0, displayW, displayH);
        }
        if (GameScreen.touchMode) {
            app.drawTouchOverlay(g);
        }
    }

    // one frame is 66 ms
    static void setMessageTimer(int frames) {
        // Example: 60 frames give 3960 ms.
        messageTime = System.currentTimeMillis() + frames * 66;
    }

    /**
     * Draws the timed message of the given layer in a framed box at messageBoxY, or at
     * messageYOverride when set. A newline doubles the box height and splits the text at its first
     * occurrence into two centred lines.
     */
    private void drawMessage(Painter g, int layer) {
        if (messageLayer != layer) {
            return;
        }
        if (messageTime != 0L && messageId >= 0) {
            // Font height plus 12 px of border room.
            int boxH = engine.fontHeight(0) + boxBorder * 6;
            int boxY = messageBoxY;
            if (messageYOverride != 0) {
                boxY = messageYOverride;
            }
            int split = 0;
            boolean twoLines = false;
            String text;
            char[] chars = (text = GameScreen.getWord(messageId)).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\n') {
                    boxH <<= 1;
                    split = i;
                    twoLines = true;
                    break;
                }
            }
            String firstLine = "";
            String secondLine = "";
            if (twoLines) {
                firstLine = text.substring(0, split);
                secondLine = text.substring(split + 1, text.length());
            }
            g.setColor(8063241);
            g.fillRect(boxPad, boxY, displayW - (boxPad << 1), boxH);
            g.setColor(16777215);
            // Shift binds looser than plus, so the inner box is (9 + 2) << 1 = 22 px narrower than
            // the screen and inset by the border on every side.
            g.fillRect(boxPad + boxBorder, boxY + boxBorder, displayW - (boxPad + boxBorder << 1), boxH - (boxBorder << 1));
            g.setColor(16777215);
            app.setFont(0);
            if (twoLines) {
                app.drawText(g, firstLine, centerX, boxY + (boxH >> 1) - 10, 3);
                app.drawText(g, secondLine, centerX, boxY + (boxH >> 1) + engine.fontHeight(0) - 10, 3);
                return;
            }
            app.drawText(g, text, centerX, boxY + (boxH >> 1), 3);
            return;
        }
    }

    /**
     * Draws the same box for a given text while any message timer runs; a newline doubles the box,
     * but the text goes to drawText in one piece.
     */
    final void drawMessage(Painter g, String text) {
        if (text == null) {
            return;
        }
        if (messageTime != 0L) {
            int boxH = engine.fontHeight(0) + boxBorder * 6;
            int boxY = messageBoxY;
            if (messageYOverride != 0) {
                boxY = messageYOverride;
            }
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\n') {
                    boxH <<= 1;
                    break;
                }
            }
            g.setColor(8063241);
            g.fillRect(boxPad, boxY, displayW - (boxPad << 1), boxH);
            g.setColor(16777215);
            g.fillRect(boxPad + boxBorder, boxY + boxBorder, displayW - (boxPad + boxBorder << 1), boxH - (boxBorder << 1));
            g.setColor(16777215);
            app.setFont(0);
            app.drawText(g, text, centerX, boxY + (boxH >> 1), 3);
            return;
        }
    }

    // advances card animations, then draws all sprites sorted by depth
    private void drawSprites(Painter g) {
        animatingCard = new boolean[52];
        if (cardPosX == null) {
            cardPosX = new int[52];
            cardPosY = new int[52];
        }
        if (animType != null) {
            int running = 0;
            boolean started = false;
            for (int i = 0; i < 52; i++) {
                if (animType[i] != 0) {
                    started = true;
                    running++;
                    // A target of (0, 0) is resolved to where the same card's sprite now lies,
                    // with the last matching sprite winning.
                    if (animToX[i] == 0 && animToY[i] == 0) {
                        int card = animCard[i] & 0x7f;
                        for (int j = 0; j < spriteCard.length; j++) {
                            if (card == (spriteCard[j] & 0x7f)) {
                                animToX[i] = spriteX[j];
                                animToY[i] = spriteY[j];
                            }
                        }
                    }
                    // Progress falls by 32 per call and lerp clamps it below 0. Type 1 therefore
                    // stops on the eighth call, while type 3 stops on the fourteenth, when
                    // progress reaches -192, after resting on its target from the eighth.
                    animProgress[i] = animProgress[i] - (animSpeed << 2);
                    int x = lerp(animFromX[i], animToX[i], animProgress[i]);
                    int y = lerp(animFromY[i], animToY[i], animProgress[i]);
                    if (GameScreen.touchMode) {
                        // Animated cards draw at depth 400, above everything else, and the bits
                        // above 8 of the code become the back flag.
                        addSprite(x, y, animCard[i], true, animCard[i] > 0 ? animCard[i] >> 8 : 0, 400);
                    } else {
                        addCard(x, y, animCard[i], true, animCard[i] > 0 ? animCard[i] >> 8 : 0, 400);
                    }
                    // & 0xff strips the +256 back flag, leaving the card index.
                    int card = 0xff & animCard[i];
                    animatingCard[card] = true;
                    if (animType[i] == 1) {
                        if (animProgress[i] <= 0) {
                            animType[i] = 0;
                            running--;
                        }
                    } else if (animType[i] == 3 && animProgress[i] < -160) {
                        animType[i] = 0;
                        running--;
                    }
                }
            }
            // In type 1, once the last animation ends, a dirty hand is reloaded.
            if (started && running == 0 && (hand == null || handDirty) && game.gameType == 1) {
                loadHand();
                updatePlayable();
                handDirty = false;
            }
        }
        int[] order = new int[52];
        for (int i = 0; i < spriteCount; i++) {
            order[i] = i;
        }
        // Bubble sort of indices by depth. It is stable, so equal depths keep the order they were
        // added in, and later ones are drawn on top.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < spriteCount - 1; i++) {
                if (spriteDepth[order[i]] > spriteDepth[order[i + 1]]) {
                    int tmp = order[i + 1];
                    order[i + 1] = order[i];
                    order[i] = tmp;
                    swapped = true;
                }
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            int sprite = order[i];
            int card;
            // A card in flight is drawn only by its moving copy at depth 400, so its static sprite
            // is skipped. The codes -1, -2 and -3 always go to drawSprite.
            if ((card = spriteCard[sprite]) != -1 && card != -3 && card != -2) {
                if (!animatingCard[card & 0x7f]) {
                    drawSprite(g, sprite);
                } else if (spriteDepth[sprite] > 200) {
                    drawSprite(g, sprite);
                }
            } else {
                drawSprite(g, sprite);
            }
            // Touch highlights are drawn right after the sprite they belong to, in the same draw
            // order.
            if (GameScreen.touchMode && sprite != -1) {
                if (sprite == discardSprite) {
                    if (engine.getSceneId() == 2102) {
                        drawSpriteHighlight(g, sprite, 1, false);
                    } else if (draggedCard != -1) {
                        drawSpriteHighlight(g, sprite, 1, hitsDiscard(discardSprite, touchX, touchY));
                    }
                }
                if (sprite == newMeldSprite && draggedCard != -1) {
                    drawSpriteHighlight(g, sprite, 1, hitsSprite(newMeldSprite, touchX, touchY));
                }
                if (sprite == unmeldSprite && draggedCard != -1) {
                    drawSpriteHighlight(g, sprite, 1, hitsSprite(unmeldSprite, touchX, touchY));
                }
                if (sprite == stockSprite && game.state == 3) {
                    drawSpriteHighlight(g, sprite, 1, false);
                }
            }
        }
    }

    /**
     * Draws a framed score table below the message row: a header line, then one line per row, with
     * two rows for type 3 and four for the other types.
     */
    private void drawScoreBoard(Painter g) {
        int rows = 2;
        int[] scores = game.roundScores;
        int[] totals = game.totalScores;
        String[] names;
        (names = new String[]{"", "", "", ""})[0] = IntroScreen.getHeaderText();
        if (names[0] == null) {
            names[0] = GameScreen.getWord(92);
        }
        if (game.getGameType() == 3) {
            scores = game.roundScores;
            names[1] = playerNames[1];
            names[2] = "";
            names[3] = "";
        } else if (game.getGameType() == 2) {
            // Type 2 lists seats 0, 2, 1, 3 and reads team scores. row >> 1 picks the team, and
            // only even rows print numbers, so each team's scores appear once, beside its first
            // player.
            names[1] = playerNames[2];
            names[2] = playerNames[1];
            names[3] = playerNames[3];
            scores = game.teamRoundScores;
            rows = 4;
        } else if (game.getGameType() == 1) {
            names[1] = playerNames[1];
            names[2] = playerNames[2];
            names[3] = playerNames[3];
            rows = 4;
        }
        app.setFont(0);
        int lineH = engine.fontHeight(0) + lineSpread;
        // Example: a 12 px font gives lineH 17, and four rows make 5 * 17 + 10 + 4 = 99 px.
        int boxH = (rows + 1) * lineH + ((lineSpread << 1) + (boxBorder << 1));
        int boxY = messageBoxY + lineH + boxBorder * 6;
        int leftX = boxPad + boxBorder * 3;
        int rightX = displayW - (boxPad + boxBorder * 3);
        int midX = centerX;
        g.setColor(8063241);
        g.fillRect(boxPad, boxY, displayW - (boxPad << 1), boxH);
        g.setColor(16777215);
        g.fillRect(boxPad + boxBorder, boxY + boxBorder, displayW - (boxPad + boxBorder << 1), boxH - (boxBorder << 1));
        g.setColor(16777215);
        int y = boxY + lineSpread;
        app.drawText(g, GameScreen.getWord(game.getGameType() == 2 ? 109 : 112), leftX, y, 20);
        app.drawText(g, GameScreen.getWord(110), midX, y, 17);
        app.drawText(g, GameScreen.getWord(111), rightX, y, 24);
        y += lineH + lineSpread;
        // Totals are right-aligned half a title width left of the right edge, under the middle of
        // header word 111.
        int halfTitle = engine.stringWidth(0, GameScreen.getWord(111)) >> 1;
        for (int row = 0; row < rows; row++) {
            int seat = row;
            if (game.getGameType() == 2) {
                seat = row >> 1;
            }
            app.setFont(0);
            app.drawText(g, names[row], leftX, y, 20);
            if (game.getGameType() != 2 || (row & 1) == 0) {
                String score = new StringBuffer().append("").append(scores[seat]).toString();
                if (game.getGameType() == 1 && row == queenSeat) {
                    score = new StringBuffer().append(score).append(" ").append(GameScreen.getWord(113)).toString();
                }
                app.drawText(g, score, midX, y, 17);
                app.drawText(g, new StringBuffer().append("").append(totals[seat]).toString(), rightX - halfTitle, y, 24);
            }
            y += lineH;
        }
    }

    /**
     * Draws a pulsing double outline around a sprite, 5 px up to match drawSprite's offset. The
     * shade is a triangle wave: (frameCount & 15) << 4 runs from 0 to 240, and values over 127
     * fold to 255 - value, so frame 10 gives 95. Active outlines run from red towards orange, with
     * green at twice the shade; inactive ones are grey from 120 up.
     */
    private void drawSpriteHighlight(Painter g, int sprite, int unused, boolean active) {
        if (GameScreen.touchMode && sprite != -1) {
            int x = spriteX[sprite] - 2;
            int y = spriteY[sprite] - 2;
            int w = cardW;
            int h = cardH;
            int shade;
            if ((shade = (int) ((engine.frameCount & 0xfL) << 4)) > 127) {
                shade = 255 - shade;
            }
            if (active) {
                g.setColor(255, shade << 1, 0);
            } else {
                shade += 120;
                g.setColor(shade, shade, shade);
            }
            g.setClip(0, 0, displayW, displayH);
            g.drawRect(x, y - 5, w + 3, h + 3);
            g.drawRect(x - 1, y - 1 - 5, w + 5, h + 5);
        }
    }

    /**
     * Outlines each active meld box. Plain boxes are white; otherwise the box under the finger
     * pulses in the active colour and the rest in grey.
     */
    private void drawMeldBoxes(Painter g, boolean plain) {
        if (GameScreen.touchMode) {
            int hovered = meldBoxAt(touchX, touchY);
            for (int i = 0; i < meldBoxes.length; i++) {
                if (meldBoxes[i][2] > 0) {
                    int x = meldBoxes[i][0] - 2;
                    int y = meldBoxes[i][1] - 2;
                    int w = meldBoxes[i][2];
                    if (plain) {
                        g.setColor(16777215);
                    } else {
                        int shade;
                        if ((shade = (int) ((engine.frameCount & 0xfL) << 4)) > 127) {
                            shade = 255 - shade;
                        }
                        if (hovered == i) {
                            g.setColor(255, shade << 1, 0);
                        } else {
                            shade += 120;
                            g.setColor(shade, shade, shade);
                        }
                    }
                    g.setClip(0, 0, displayW, displayH);
                    g.drawRect(x, y, w + 3, cardH + 3);
                    g.drawRect(x - 1, y - 1, w + 5, cardH + 5);
                }
            }
        }
    }

    /**
     * Outlines the hand row bounds left by the last row helper, pulsing in the active colour when
     * a dragged card would drop into the hand.
     */
    private void drawHandHighlight(Painter g, boolean active) {
        if (GameScreen.touchMode) {
            int shade;
            if ((shade = (int) ((engine.frameCount & 0xfL) << 4)) > 127) {
                shade = 255 - shade;
            }
            if (active) {
                g.setColor(255, shade << 1, 0);
            } else {
                shade += 120;
                g.setColor(shade, shade, shade);
            }
            int x = handX - cardOffsetX - 2;
            int y = handY - cardOffsetY - 2 - 5;
            g.setClip(0, 0, displayW, displayH);
            g.drawRect(x, y, handWidth + 3, cardH + 3);
            g.drawRect(x - 1, y - 1, handWidth + 5, cardH + 5);
        }
    }

    /**
     * Lays out a type 1 or 2 hand as an overlapped row centred on screen; empty slots, the dragged
     * card and raised cards are left out when counting the row width. In the touch pass scene,
     * raised cards go into the pass area; otherwise they are lifted a third of a card in place.
     * The dragged card follows the finger at depth 200.
     */
    private void drawHand(Painter g, boolean[] enabled, boolean[] raised) {
        if (hand == null) {
            return;
        }
        int count = 0;
        int raisedX = displayW - cardW - (cardSpacing << 1) >> 1;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] != -1 && hand[i] != draggedCard && (raised == null || !raised[i])) {
                count++;
            }
        }
        // The row width is one full card plus a step per further card, so 13 cards give 12 * 15 +
        // 32 = 212 px.
        int rowWidth = cardSpacing * (count - 1) + cardW;
        int x = (displayW - rowWidth >> 1) + cardOffsetX;
        if (GameScreen.touchMode) {
            handWidth = rowWidth;
            handX = x;
            handY = playHandY;
        }
        if (GameScreen.touchMode) {
            handFirstSprite = spriteCount;
        }
        for (int i = 0; i < hand.length; i++) {
            int y = playHandY;
            int cardX;
            if (raised != null && raised[i]) {
                if (GameScreen.touchMode && engine.getSceneId() == 2202) {
                    cardX = raisedX + cardOffsetX;
                    if (hand[i] != draggedCard) {
                        raisedX += cardSpacing;
                    }
                    y = trickMidY + cardOffsetY;
                } else {
                    cardX = x;
                    if (hand[i] != draggedCard) {
                        x += cardSpacing;
                    }
                    y -= cardH / 3;
                }
            } else {
                cardX = x;
                if (hand[i] != draggedCard && (raised == null || !raised[i])) {
                    x += cardSpacing;
                }
            }
            if (hand[i] != -1) {
                if (GameScreen.touchMode && hand[i] == draggedCard) {
                    int liftedY = touchY - (cardLift[hand[i] & 0x3f] >> 8);
                    addCard(touchX, liftedY, hand[i], true, 0, 200);
                } else {
                    addCard(cardX, y, hand[i], enabled[i], 0, 1);
                }
            }
        }
        if (GameScreen.touchMode) {
            handEndSprite = spriteCount;
            // The hand is highlighted as a drop target only when the point is over the row and not
            // over the discard or a meld box.
            drawHandHighlight(g, handSlotAt(touchX, touchY) != -1 && !hitsDiscard(discardSprite, touchX, touchY) && meldBoxAt(touchX, touchY) == -1);
        }
    }

    /**
     * Adds each seat's trick card at its fixed spot. In the touch play scenes, an empty south spot
     * gets an outline that becomes the drop target discardSprite.
     */
    private void drawTrick(int south, int west, int north, int east) {
        if (south != -1) {
            addCard(trickCenterX, trickBottomY, south, true, 0, 1);
        } else if (GameScreen.touchMode && (engine.getSceneId() == 2204 || engine.getSceneId() == 2303)) {
            discardSprite = spriteCount;
            addCard(trickCenterX, trickBottomY, -3, true, 0, 1);
        }
        if (west != -1) {
            addCard(trickLeftX, trickMidY, west, true, 0, 1);
        }
        if (north != -1) {
            addCard(trickCenterX, trickTopY, north, true, 0, 1);
        }
        if (east != -1) {
            addCard(trickRightX, trickMidY, east, true, 0, 1);
        }
    }

    /**
     * Draws bid badges around the centre, skipping seats at -1. South sits in the middle, with
     * arrow buttons on both sides that double as touch boxes 6 and 7; the others sit a card width
     * or height away. With active set, a cursor sits under the south badge.
     */
    private void drawBids(Painter g, int south, int west, int north, int east, boolean active) {
        if (hand != null && hand.length != 0) {
            int x = centerX;
            int y = centerY;
            app.setFont(2);
            if (south != -1) {
                g.drawImage(11, x, y + 2, 3);
                app.drawText(g, new StringBuffer().append("").append(south).toString(), x, y + 2 + 1, 3);
                // The arrows sit 1 + (width of image 14 / 8 + width of image 11) / 2 px either
                // side of the badge.
                int arrowOffset = 1 + ((engine.getImageWidth(14) >> 3) + engine.getImageWidth(11) >> 1);
                engine.setTouchBox(6, x - arrowOffset, y + 2, 20, 20);
                app.drawArrow(g, x - arrowOffset, y + 6, 3, active);
                engine.setTouchBox(7, x + arrowOffset, y + 2, 20, 20);
                app.drawArrow(g, x + arrowOffset, y + 6, 1, active);
                if (active) {
                    drawCursor(g, x, y + 42);
                }
            }
            if (west != -1) {
                g.drawImage(11, x - cardW - 1, y - (cardH >> 1), 3);
                app.drawText(g, new StringBuffer().append("").append(west).toString(), x - cardW - 1, y - (cardH >> 1) + 1, 3);
            }
            if (north != -1) {
                g.drawImage(11, x, y - cardH - 1, 3);
                app.drawText(g, new StringBuffer().append("").append(north).toString(), x, y - cardH - 1 + 1, 3);
            }
            if (east != -1) {
                g.drawImage(11, x + cardW + 1, y - (cardH >> 1), 3);
                app.drawText(g, new StringBuffer().append("").append(east).toString(), x + cardW + 1, y - (cardH >> 1) + 1, 3);
            }
            return;
        }
    }

    // orders the hand so that melds are grouped and numbered from 1 without gaps
    private static void sortMelds(int[] cards, int[] groups, boolean unused) {
        byte[] cardBytes = new byte[cards.length];
        byte[] groupBytes = new byte[groups.length];
        for (int i = 0; i < cards.length; i++) {
            cardBytes[i] = (byte) cards[i];
        }
        for (int i = 0; i < groups.length; i++) {
            groupBytes[i] = (byte) groups[i];
        }
        // Slot 10 is always emptied, and only slots 0 to 10 take part; slot 11 is copied back as
        // it was.
        cardBytes[10] = -1;
        groupBytes[10] = 0;
        boolean swapped;
        do {
            swapped = false;
            // A pass swaps neighbours when the left slot is empty, when a loose card precedes a
            // grouped one, or when two grouped cards have ids out of order. Slots 0 to 9 must all
            // hold cards: the test also fires for two neighbouring empty slots, so the loop ends
            // only when slot 10 is the sole empty one.
            for (int i = 1; i < 11; i++) {
                if (cardBytes[i - 1] <= -1
                        || cardBytes[i] > -1 && (groupBytes[i - 1] <= 0 && groupBytes[i] > 0 || groupBytes[i - 1] > groupBytes[i] && groupBytes[i] > 0)) {
                    byte card = cardBytes[i];
                    cardBytes[i] = cardBytes[i - 1];
                    cardBytes[i - 1] = card;
                    byte group = groupBytes[i];
                    groupBytes[i] = groupBytes[i - 1];
                    groupBytes[i - 1] = group;
                    swapped = true;
                }
            }
        } while (swapped);
        // Renumbering: the first meld becomes 1. Then any id more than one above the previous
        // slot's id (and below 90) is relabelled to previous + 1 for all its cards. Example:
        // groups 2 2 2 4 4 4 0 become 1 1 1 2 2 2 0.
        if (groupBytes[0] > 1) {
            byte first = groupBytes[0];
            for (int i = 0; i < 11; i++) {
                if (groupBytes[i] == first) {
                    groupBytes[i] = 1;
                }
            }
        }
        for (int i = 1; i < 11; i++) {
            if (groupBytes[i] > 0 && groupBytes[i] > groupBytes[i - 1] + 1 && groupBytes[i] < 90) {
                byte old = groupBytes[i];
                for (int j = i; j < 11; j++) {
                    if (groupBytes[j] == old) {
                        groupBytes[j] = (byte) (groupBytes[i - 1] + 1);
                    }
                }
            }
        }
        for (int i = 0; i < cards.length; i++) {
            cards[i] = cardBytes[i];
        }
        for (int i = 0; i < groups.length; i++) {
            groups[i] = groupBytes[i];
        }
    }

    /**
     * Adds the stock and discard pile sprites. Touch mode places them a card plus one step (47 px)
     * either side of centre, with an outline beneath the discard; in state 2 it leaves out the
     * stock and moves the discard to the centre. Key mode uses two steps (30 px), shows the
     * outline placeholder in place of the stock in state 2, and stacks both discard cards.
     */
    private void drawPiles(Painter g) {
        if (GameScreen.touchMode) {
            stockSprite = spriteCount;
        }
        discardSprite = -1;
        int offset;
        if (GameScreen.touchMode) {
            offset = cardW + cardSpacing;
        } else {
            offset = cardSpacing << 1;
        }
        if (game.state == 2) {
            if (!GameScreen.touchMode) {
                addCard(centerX - offset, pileY, -3, false, 0, 1);
            }
        } else {
            // The stock is a face-down card: card 0 with the back flag.
            addCard(centerX - offset, pileY, 0, true, 1, 1);
        }
        int x = centerX + offset;
        if (GameScreen.touchMode) {
            if (game.state == 2) {
                x = centerX;
            }
            discardSprite = spriteCount;
        }
        int y = pileY;
        if (GameScreen.touchMode) {
            addCard(x, y, -3, true, 0, 0);
            if (discardTop[0] != -1) {
                addCard(x, y, discardTop[0], true, 0, 1);
                return;
            }
        } else {
            addCard(x, y, discardTop[1], true, 0, 1);
            addCard(x, y, discardTop[0], true, 0, 1);
        }
    }

    /**
     * Clears the hint flags and sets the first one.
     */
    private void resetHints(int unused) {
        for (int i = 0; i < hintFlags.length; i++) {
            hintFlags[i] = 0;
        }
        hintFlags[0] = 1;
    }

    /**
     * Lays out one type 3 row: the player's, or with opponent set, seat 1's, read fresh from the
     * engine. Ungrouped rows are a plain overlap. Grouped rows space melds apart by groupGap, move
     * meld cards up to the pile row in the meld scenes, and centre loose cards in their own row.
     * For the player's touch row it also records meld boxes, the hand bounds and the new-meld and
     * unmeld outlines, and it stores each slot's x for animateLayoff.
     */
    private void drawGinRow(Painter g, int cursorIndex, boolean noLift, boolean grouped, int rowY, boolean opponent) {
        int[] cardXOut = playerCardX;
        if (GameScreen.touchMode && !opponent) {
            handFirstSprite = spriteCount;
            for (int i = 0; i < meldBoxes.length; i++) {
                meldBoxes[i][0] = displayW;
                meldBoxes[i][2] = 0;
            }
        }
        int[] cards = hand;
        int[] groups = melds;
        if (opponent) {
            cardXOut = opponentCardX;
            opponentHand = new int[12];
            opponentMelds = new int[12];
            byte[] opponentCards = game.getHand(1);
            byte[] opponentGroups = game.getMelds(1);
            for (int i = 0; i < opponentCards.length; i++) {
                opponentHand[i] = opponentCards[i];
                opponentMelds[i] = opponentGroups[i];
            }
            cards = opponentHand;
            groups = opponentMelds;
        }
        if (cards == null) {
            return;
        }
        // Ten cards, or eleven while a drawn card is being arranged (cursor shown, not grouped).
        int count = 10;
        if (cursorIndex >= 0 && !grouped) {
            count++;
        }
        // The extra gap between melds is 32 - 15 + 4 - 3 = 18 px.
        int groupGap = cardW - cardSpacing + (cardW >> 3) - 3;
        if (!grouped) {
            groupGap = 0;
        }
        int maxGroup = 0;
        int looseCount = 0;
        int groupCount;
        int spacedCount;
        // groupCount is the number of melds, at least 1. On the player's row, loose cards also
        // come out of spacedCount, because they are laid out in their own row.
        if (grouped) {
            for (int i = 0; i < count; i++) {
                int group;
                if ((group = groups[i]) == 0) {
                    looseCount++;
                }
                if (group > maxGroup) {
                    maxGroup = group;
                }
            }
            groupCount = maxGroup;
            if (maxGroup == 0) {
                groupCount++;
            }
            spacedCount = count - groupCount;
            if (!opponent) {
                spacedCount -= looseCount;
            }
        } else {
            groupCount = 1;
            spacedCount = count - 1;
        }
        boolean showNewMeld = false;
        // The new-meld outline is offered while fewer than three melds exist, except in the reveal
        // scene.
        if (maxGroup < 3 && !opponent && grouped && engine.getSceneId() != 2110) {
            showNewMeld = true;
        }
        int rowWidth;
        if (spacedCount < 0) {
            rowWidth = cardW;
        } else {
            int spacedWidth = spacedCount * cardSpacing;
            if (grouped) {
                int gaps = maxGroup;
                if (maxGroup > 0 && !showNewMeld) {
                    gaps--;
                }
                // Example: two melds and three loose cards, with the new-meld outline shown, give
                // spacedCount 10 - 2 - 3 = 5, gaps 2, and a width of 75 + 2 * 33 + 32 = 173 px.
                rowWidth = spacedWidth + (gaps * (groupGap + cardSpacing) + cardW);
            } else {
                rowWidth = spacedWidth + cardW * groupCount;
            }
        }
        int looseIndex = 0;
        int lastGroupX = 0;
        int lastGroupY = 0;
        int dragShift = 0;
        int hoverSlot = -1;
        int startX;
        // The row is centred at (displayW - rowWidth) >> 1, never left of 0.
        if ((startX = displayW - rowWidth >> 1) < 0) {
            startX = 0;
        }
        int slot = -1;
        if (GameScreen.touchMode) {
            handWidth = rowWidth;
            handX = startX + cardOffsetX;
            handY = handRowY + cardOffsetY;
        }
        // While a card is dragged in 2103, the cards from the hovered slot on shift right one step
        // to open a gap; the dragged card takes that step back, so the cards after it close up.
        if (GameScreen.touchMode && engine.getSceneId() == 2103) {
            hoverSlot = handSlotAt(touchX, touchY);
        }
        for (int i = 0; i < count; i++) {
            int group;
            int x;
            // Grouped cards take the next meld slot plus one groupGap per earlier meld: x = startX
            // + slot * 15 + (group - 1) * 18. On the opponent's row, loose cards count as a group
            // after the last meld.
            if ((group = groups[i]) >= 0) {
                if (group == 0) {
                    if (opponent) {
                        group = maxGroup + 1;
                    }
                    if (GameScreen.touchMode && hoverSlot != -1 && hoverSlot == i) {
                        dragShift += cardSpacing;
                    }
                } else {
                    slot++;
                }
                if (opponent || !grouped) {
                    slot = i;
                }
                x = startX + slot * cardSpacing + (group - 1) * groupGap;
                if (GameScreen.touchMode && hoverSlot != -1) {
                    x += dragShift;
                }
            } else {
                // Negative groups put the card far off-screen to the left (group << 10, so -2
                // gives -2048), and the opponent's row sets bit 0.
                x = group << 10;
                if (opponent) {
                    x |= 1;
                }
            }
            // The player's loose cards are centred in a row of their own, or pushed off-screen to
            // the right in the reveal scene.
            if (!opponent && group == 0 && grouped) {
                if (engine.getSceneId() == 2110 && !opponent) {
                    x = displayW << 1;
                } else {
                    x = (displayW - cardSpacing * (looseCount - 1) - cardW >> 1) + cardSpacing * looseIndex;
                }
                looseIndex++;
            }
            int y = handRowY;
            // In the meld scenes, grouped cards rise to the pile row; && binds tighter than ||, so
            // scene 2108 applies only to the player's row.
            if ((engine.getSceneId() == 2107 || engine.getSceneId() == 2105 || engine.getSceneId() == 2108 && !opponent || engine.getSceneId() == 2106) && groups[i] != 0) {
                y = pileY;
                lastGroupX = x;
                lastGroupY = y;
            }
            if (grouped && lastGroupX == 0 && group != 0) {
                lastGroupX = x;
                lastGroupY = pileY;
            }
            if (rowY > 0) {
                y = rowY;
            }
            int depth = 1;
            if (i == cursorIndex && !noLift) {
                y -= cardH / 3;
            }
            // For each group, the meld boxes collect the leftmost x with its y and a card count,
            // which becomes a width after the loop.
            if (GameScreen.touchMode && !opponent && group >= 0) {
                if (meldBoxes[group][0] > x) {
                    meldBoxes[group][0] = x;
                    meldBoxes[group][1] = y;
                }
                meldBoxes[group][2]++;
            }
            boolean valid = true;
            // In the meld scenes, each grouped card is drawn normally only when its whole group is
            // a valid meld; groups under three cards stay dimmed (image 9).
            if ((engine.getSceneId() == 2105 || engine.getSceneId() == 2107 || engine.getSceneId() == 2108 && !opponent) && groups[i] > 0) {
                valid = false;
                if (meldCheckBuffer == null) {
                    meldCheckBuffer = new byte[11];
                }
                int size = 0;
                for (int j = 0; j < count; j++) {
                    if (groups[i] == groups[j]) {
                        meldCheckBuffer[size++] = (byte) cards[j];
                    }
                }
                if (size > 2) {
                    valid = CardGameEngine.isValidMeld(meldCheckBuffer, size);
                }
            }
            // The dragged card follows the finger, above the rest of its row.
            if (draggedCard == (cards[i] & 0x7f)) {
                x = touchX - cardOffsetX;
                y = touchY - cardOffsetY - (cardLift[cards[i] & 0x3f] >> 8);
                depth = 100;
                dragShift -= cardSpacing;
            }
            // In the reveal scene, laid-off cards (negative groups) are drawn only while
            // scoreRevealTimer is above 0.
            if (engine.getSceneId() != 2110 || scoreRevealTimer > 0 || groups[i] >= 0) {
                addSprite(x, y, cards[i], valid, 0, depth);
            }
            if (cardXOut != null) {
                cardXOut[i] = x;
            }
        }
        // The new-meld outline goes to the right of the last meld card seen, or centred on the
        // pile row when there is none.
        if (showNewMeld) {
            newMeldSprite = spriteCount;
            if (lastGroupX == 0) {
                addSprite((displayW - cardW >> 1) + 5, pileY, -3, true, 0, 1);
            } else {
                addSprite(lastGroupX + groupGap + cardSpacing + 5, lastGroupY, -3, true, 0, 1);
            }
        } else {
            newMeldSprite = -1;
        }
        if (GameScreen.touchMode && !opponent) {
            for (int i = 0; i < meldBoxes.length; i++) {
                if (meldBoxes[i][2] > 0) {
                    // A count n becomes a width of (n - 1) * 15 + 32.
                    meldBoxes[i][2] = cardSpacing * (meldBoxes[i][2] - 1) + cardW;
                }
            }
            handEndSprite = spriteCount;
            // With every card in a meld, an unmeld outline is added at the centre of the hand row,
            // above the other cards (depth 200).
            if (looseCount == 0 && grouped && engine.getSceneId() != 2110) {
                unmeldSprite = spriteCount;
                addSprite(centerX - (cardW >> 1), handRowY, -3, true, 0, 200);
                return;
            }
            unmeldSprite = -1;
        }
    }

    // progress runs from 256 (at from) down to 0 (at to)
    private static int lerp(int from, int to, int progress) {
        if (progress < 0) {
            progress = 0;
        }
        // Equal to to + (from - to) * progress / 256, computed in 8.8 fixed point and widened to
        // long; from 100 to 200 at progress 64 gives 200 - 25 = 175.
        return to + (int) ((long) (from - to << 8) * progress / 256 >> 8);
    }

    /**
     * Draws a button from image 10, whose two halves hold the normal face and, on the right, the
     * highlighted face. The clip shows one half, w wide and ending at y, so y is the button's
     * bottom edge. mirrored measures x from the right edge, and key mode adds a cursor under a
     * highlighted button.
     */
    private void drawButton(Painter g, int x, int y, boolean highlighted, int textId, boolean mirrored) {
        String text = "";
        if (textId >= 0) {
            text = GameScreen.getWord(textId);
        }
        if (mirrored) {
            x = displayW - x - (engine.getImageWidth(10) >> 1);
        }
        int w = engine.getImageWidth(10) >> 1;
        int h = engine.getImageHeight(10);
        if (highlighted) {
            if (!GameScreen.touchMode) {
                drawCursor(g, x + (w >> 1), y + h);
            }
            g.setClip(x, y - h, w, h);
            g.drawImage(10, x - w, y, 36);
        } else {
            g.setClip(x, y - h, w, h);
            g.drawImage(10, x, y, 36);
        }
        app.drawText(g, text, x + (w >> 1), y - (h >> 1), 3);
        g.setClip(0, 0, displayW, displayH);
        if (highlighted) {
            engine.getImageWidth(16);
            engine.getImageHeight(16);
            if (!GameScreen.touchMode) {
                drawCursor(g, x + (w >> 1), y + h);
            }
        }
    }

    /**
     * Key mode draws the knock button on the left (word 114) and the discard button mirrored on
     * the right (word 115); choice picks which one is highlighted.
     */
    private void drawKnockButtons(Painter g, boolean enabled, int choice) {
        if (!GameScreen.touchMode) {
            int x = buttonX;
            app.setFont(0);
            drawButton(g, x, buttonY, enabled && choice == 0, 114, false);
            drawButton(g, x, buttonY, enabled && choice == 1, 115, true);
        }
    }

    /**
     * Touch done button: box 7, whose top is 20 px above the button's bottom edge, labelled with
     * word 118.
     */
    private void drawDoneButton(Painter g) {
        int w = engine.getImageWidth(10) >> 1;
        int h = engine.getImageHeight(10);
        int y = buttonY;
        engine.setTouchBox(7, buttonX, y - 20, w, h);
        app.setFont(0);
        drawButton(g, buttonX, y, true, 118, false);
    }

    /**
     * Pass button (word 116); in touch mode it also registers box 7 and is never highlighted.
     */
    private void drawPassButton(Painter g, boolean highlighted) {
        if (GameScreen.touchMode) {
            int imageW = engine.getImageWidth(10);
            engine.setTouchBox(7, buttonX, buttonY - 20, imageW >> 1, engine.getImageHeight(10));
            app.setFont(0);
            drawButton(g, buttonX, buttonY, false, 116, false);
            return;
        }
        app.setFont(0);
        drawButton(g, buttonX, buttonY, highlighted, 116, false);
    }

    final void drawTutorial(Painter g, int part, int align, int y) {
        drawTutorialHint(g, part, align, y);
    }

    /**
     * Sets touch boxes for guide and hint controls. Part 1 is the close box (box 1); parts 2 and 3
     * are the scroll arrows (boxes 3 and 2, drawn from image 19); parts 4 and 5 are the bottom
     * left and right halves. align 4 anchors 10 px from the left, 8 anchors from the right, and
     * any other value anchors at the centre.
     */
    final void drawTutorialHint(Painter g, int part, int align, int y) {
        if (GameScreen.touchMode) {
            g.setClip(0, 0, displayW, displayH);
            g.setColor(0);
            int anchorX;
            if (align == 4) {
                anchorX = 10;
            } else if (align == 8) {
                anchorX = displayW - 10;
            } else {
                anchorX = displayW >> 1;
            }
            switch (part) {
                case 1:
                    {
                        int w = engine.getImageWidth(12);
                        int h = engine.getImageHeight(12) >> 2;
                        engine.setTouchBox(1, (displayW >> 1) - (engine.getImageWidth(12) >> 1), app.headerHeight + 40, w, h);
                        return;
                    }
                case 2:
                    {
                        int w = engine.getImageWidth(19) >> 1;
                        int x = anchorX - (engine.getImageWidth(12) >> 1) - (w >> 1);
                        y += 2;
                        g.setClip(x, 0, w, displayH);
                        g.drawImage(19, x, y, 6);
                        engine.setTouchBox(3, x - 10, y - 10, 40, 40);
                        return;
                    }
                case 3:
                    {
                        int w = engine.getImageWidth(19) >> 1;
                        int x = anchorX + (displayW >> 1);
                        g.setClip(x - w, 0, w, displayH);
                        g.drawImage(19, x - (w << 1), app.headerHeight + 4, 36);
                        engine.setTouchBox(2, x - (w << 1), app.headerHeight - 10, 40, 40);
                        break;
                    }
                case 4:
                    engine.setTouchBox(part, 0, displayH - 30, (displayW >> 1) - 20, 30);
                    return;
                case 5:
                    engine.setTouchBox(part, displayW >> 1, displayH - 30, (displayW >> 1) - 20, 30);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Bid button (word 117); touch mode registers it as box 8.
     */
    private void drawBidButton(Painter g, boolean highlighted) {
        if (GameScreen.touchMode) {
            int imageW = engine.getImageWidth(10);
            engine.setTouchBox(8, buttonX, buttonY - 20, imageW >> 1, engine.getImageHeight(10));
        }
        app.setFont(0);
        drawButton(g, buttonX, buttonY, highlighted, 117, false);
    }

    /**
     * Key mode draws the word 118 button near the right edge, highlighted for choice 1.
     */
    private void drawLayoffButton(Painter g, boolean highlighted, int choice) {
        if (GameScreen.touchMode) {
            drawTutorial(g, 7, 4, hintY);
            return;
        }
        app.setFont(0);
        int x = displayW - buttonX;
        drawButton(g, x - (engine.getImageWidth(10) >> 1), buttonY, highlighted && choice == 1, 118, false);
    }

    /**
     * Marks a sprite with the cursor, 8 px in and 22 px below the card, only while the engine
     * waits for the player.
     */
    private void drawCursorAt(Painter g, int sprite) {
        if (game.isWaitingForInput()) {
            drawCursor(g, spriteX[sprite] + 8, spriteY[sprite] + cardH + 22);
        }
    }

    /**
     * Key mode only: image 16 bobbing by bounceOffsets, or two filled triangles when the image is
     * missing.
     */
    private void drawCursor(Painter g, int x, int y) {
        if (!GameScreen.touchMode) {
            int bobY = y + bounceOffsets[7 & (int) (System.currentTimeMillis() >> 6)];
            if (engine.hasImage(16)) {
                g.drawImage(16, x, bobY, 33);
                return;
            }
            g.setColor(65280);
            g.fillTriangle(x, bobY, x + 4, bobY - 4, x - 4, bobY - 4);
            g.fillTriangle(x, bobY, x + 2, bobY - 4 - 4, x - 2, bobY - 4 - 4);
        }
    }

    /**
     * Takes a card position that includes cardOffsetX and cardOffsetY and stores the sprite's
     * top-left.
     */
    private void addCard(int x, int y, int card, boolean enabled, int backFace, int depth) {
        addSprite(x - cardOffsetX, y - cardOffsetY, card, enabled, backFace, depth);
    }

    // sprite code: card index, +128 when drawn normally, back flag in the bits above 8
    private void addSprite(int x, int y, int card, boolean enabled, int backFace, int depth) {
        if (card > 255) {
            card &= 0xff;
        }
        // Face-up cards other than the dragged one rise by their touch lift.
        if (GameScreen.touchMode && backFace == 0 && card >= 0 && card != draggedCard) {
            y -= cardLift[card] >> 8;
        }
        if (animatingCard == null) {
            animatingCard = new boolean[52];
            cardPosX = new int[52];
            cardPosY = new int[52];
        }
        // There is room for 52 sprites per frame.
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteDepth[spriteCount] = depth;
        if (card > -1) {
            cardPosX[card] = x;
            cardPosY[card] = y;
        }
        // Example: card 5 enabled gives 133, the stock's card 0 with the back flag gives 128 + 256
        // = 384, and placeholders stay negative.
        if (enabled && card > -1) {
            card += 128;
        }
        spriteCard[spriteCount] = card + (backFace << 8);
        spriteCount++;
    }

    /**
     * Draws one sprite from its code. Face cards use one cell per suit on the first row of image 8
     * (normal) or 9 (dimmed), at a column from the remapped suit; the rank glyph is then copied
     * over the corner from a strip two card heights down, 12 px lower for columns 2 and 3. Backs
     * use column 4 of the second row at the current back frame. The -3 placeholder is an outline
     * in touch mode and cell 4 of the second row in key mode.
     */
    private void drawSprite(Painter g, int sprite) {
        int code;
        if ((code = spriteCard[sprite]) == -1) {
            return;
        }
        int x = spriteX[sprite];
        // Sprites are drawn 5 px higher than stored, and the highlights use the same shift.
        int y = spriteY[sprite] - 5;
        int normal = (code & 0x80) == 128 ? 1 : 0;
        int column;
        int row;
        if (code == -3) {
            if (GameScreen.touchMode) {
                g.setClip(0, 0, displayW, displayH);
                g.setColor(16777215);
                g.drawRect(x - 2, y - 2, cardW + 3, cardH + 3);
                g.drawRect(x - 3, y - 3, cardW + 5, cardH + 5);
                return;
            }
            column = 4;
            row = 4;
            normal = 1;
        } else {
            int back = code >> 8;
            int card;
            if ((column = CardUtil.getSuit((byte) (card = code & 0x7f))) != -1) {
                column = (new int[]{2, 1, 3, 0})[column & 3];
            }
            row = CardUtil.getRank((byte) card);
            if (back > 0) {
                if (backFrames > 1) {
                    row = backFrame;
                } else {
                    row = 0;
                }
                column = 4;
            }
        }
        int image = normal != 0 ? 8 : 9;
        int srcX = cardW * column;
        int srcY = 0;
        if (column == 4) {
            srcY = cardH;
            srcX = cardW * row;
        }
        g.setClip(x, y, cardW, cardH);
        g.drawImage(image, x - srcX, y - srcY, 20);
        if (column != 4) {
            int glyphX = rankGlyphX[row];
            int glyphY = (cardH << 1) + rankRowPad;
            if (column > 1) {
                glyphY += rankRowOffset;
            }
            int insetX = x + rankInsetX;
            int insetY = y + rankInsetY;
            g.setClip(insetX, insetY, rankGlyphW[row], rankGlyphH);
            g.drawImage(image, insetX - glyphX, insetY - glyphY, 20);
        }
        g.setClip(0, 0, displayW, displayH);
    }

    /**
     * Starts a type 1 animation, shifting the target by the card offset in touch mode.
     */
    private void moveTrickCard(int card, int fromX, int fromY, int toX, int toY) {
        if (GameScreen.touchMode) {
            toX -= cardOffsetX;
            toY -= cardOffsetY;
        }
        startAnimation(1, card, fromX, fromY, toX, toY);
    }

    /**
     * Puts an animation in the first idle slot with progress 256; when slots 0 to 50 are all busy,
     * slot 51 is reused.
     */
    private void startAnimation(int type, int card, int fromX, int fromY, int toX, int toY) {
        if (animType == null) {
            animType = new int[52];
            animCard = new int[52];
            animProgress = new int[52];
            animFromX = new int[52];
            animFromY = new int[52];
            animToX = new int[52];
            animToY = new int[52];
        }
        int slot;
        for (slot = 0; slot < 51 && animType[slot] != 0; slot++) {}
        animProgress[slot] = 256;
        animType[slot] = type;
        animCard[slot] = card;
        animFromX[slot] = fromX;
        animFromY[slot] = fromY;
        animToX[slot] = toX;
        animToY[slot] = toY;
    }

    /**
     * True while any slot is active, and false before the first animation starts.
     */
    private boolean isAnimating() {
        if (animType == null) {
            return false;
        }
        for (int i = 0; i < 52; i++) {
            if (animType[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a seat name cut to nameWidth (65 px) in font 2; seats outside 0..3 are ignored.
     */
    private void setPlayerName(int seat, String name) {
        if (seat >= 0 && seat <= 3) {
            if (name == null) {
                playerNames[seat] = null;
                return;
            }
            playerNames[seat] = engine.truncateText(name, 2, nameWidth);
            return;
        }
    }

    /**
     * Draws a number badge beside a seat's avatar, 21 px from its centre, on the left or, with
     * rightSide, on the right; -999 shows a blank.
     */
    private void drawSeatScore(Painter g, int score, int seat, boolean rightSide) {
        int x = seatX(seat);
        int y = seatY(seat);
        int badgeX;
        if (rightSide) {
            badgeX = x + ((avatarW >> 1) - badgeInset);
        } else {
            badgeX = x - ((avatarW >> 1) - badgeInset);
        }
        String text = score != -999 ? new StringBuffer().append("").append(score).toString() : " ";
        if (engine.hasImage(3) && engine.hasImage(11)) {
            int badgeY = y + ((engine.getImageHeight(3) >> 1) + (avatarH >> 1));
            g.drawImage(11, badgeX, badgeY, 3);
            app.setFont(2);
            app.drawText(g, text, badgeX - 1, badgeY + 1, 3);
            return;
        }
        int badgeY = y + (avatarH >> 1);
        app.setFont(2);
        int textX = badgeX - 1;
        g.setColor(11378656);
        g.graphics.fillRoundRect(textX, badgeY, 0, 0, 0, 0);
        g.setColor(16777215);
        g.graphics.drawRoundRect(textX, badgeY, 0, 0, 0, 0);
        app.drawText(g, text, textX + 1, badgeY + 1, 3);
    }

    /**
     * Draws a seat's avatar, name and total score, highlighted when it is the engine's current
     * seat, then its emote icon. Nothing is drawn until resetGame has allocated the per-seat
     * arrays.
     */
    private void drawSeat(Painter g, String name, int position, int player) {
        if (avatarImage == null) {
            return;
        }
        if (name == null) {
            name = " ";
        }
        int x = seatX(position);
        int y = seatY(position);
        if (position < 4) {
            boolean active = player == game.currentSeat;
            // In the touch draw scene of state 2, seat 1's avatar, the tap target that picks
            // cursor 0, blinks by toggling every 4 frames.
            if (GameScreen.touchMode && engine.getSceneId() == 2102 && game.state == 2 && player == 1) {
                active = (engine.frameCount & 4L) == 0L;
            }
            if (engine.getImage(4) == null) {
                if (engine.getImage(3) != null) {
                    if (active) {
                        int w = engine.getImageWidth(3);
                        int h = engine.getImageHeight(3);
                        g.setColor(16777215);
                        g.fillRect(x - (w >> 1), y, w, h);
                    }
                    g.drawImage(3, x, y + (avatarH >> 1), 3);
                }
            } else {
                int image;
                if (active) {
                    image = 4;
                } else {
                    image = 3;
                }
                g.drawImage(image, x, y + (avatarH >> 1), 3);
            }
            if (active) {
                app.setFont(2);
            } else {
                app.setFont(1);
            }
            app.drawText(g, name, x, y + avatarH - nameOffset, 3);
            app.drawText(g, String.valueOf(game.totalScores[player]), x, y + avatarH - scoreOffset, 3);
        }
        int iconY = y + emoteOffsetY;
        int iconX = x - emoteOffsetX;
        // Small avatars (size 2 or less) use one image or, while an emote runs, its frame from
        // image 13; larger ones are built from three emoteRects parts, with the middle part chosen
        // by the frame.
        if (avatarImage[player] >= 0) {
            if (avatarSize[player] <= 2) {
                int drawX = iconX - emoteOriginX;
                int drawY = iconY - emoteOriginY;
                if (emoteFrame[player] > 0) {
                    int frame = emoteFrame[player];
                    int size = avatarSize[player];
                    int w = emoteFrameSizes[size][0];
                    int h = emoteFrameSizes[size][1];
                    int srcX = (frame - 1) % 3 * w;
                    int srcY = (frame - 1) / 3 * h;
                    g.setClip(drawX, drawY, w, h);
                    g.drawImage(13, drawX - srcX, drawY - srcY, 20);
                } else {
                    g.drawImage(avatarImage[player], drawX, drawY, 20);
                }
            } else {
                int image = avatarImage[player];
                int frame = emoteFrame[player];
                drawEmotePart(g, iconX, iconY, 0, emoteRects, image);
                drawEmotePart(g, iconX, iconY, 12 + frame * 6, emoteRects, image);
                drawEmotePart(g, iconX, iconY, 6, emoteRects, image);
                g.setClip(0, 0, displayW, displayH);
            }
        } else {
            g.setClip(0, 0, displayW, displayH);
        }
        g.setClip(0, 0, displayW, displayH);
    }

    // each rect: source x, y, width, height, then target x, y relative to the icon origin
    private static void drawEmotePart(Painter g, int x, int y, int offset, short[] rects, int image) {
        short srcX = rects[offset];
        short srcY = rects[offset + 1];
        short w = rects[offset + 2];
        short h = rects[offset + 3];
        short dstX = rects[offset + 4];
        short dstY = rects[offset + 5];
        // Image pixel column p lands at screen x - srcX + p; the clip opens a w by h window onto
        // image column dstX and row dstY, which lands at x + dstX - srcX.
        int clipX = x + (dstX - srcX);
        int clipY = y + (dstY - srcY);
        g.setClip(clipX, clipY, w, h);
        g.drawImage(image, clipX - dstX, clipY - dstY, 20);
    }

    /**
     * Rebuilds the guide mask for the current type: all topics when app.guideFlags has the type's
     * bit (2 for type 3, 8 for type 2, 4 for type 1), and none otherwise. A pending guide is
     * queued to be shown again.
     */
    final void resetGuide() {
        guideMask = 0;
        if (game == null) {
            return;
        }
        if (game.gameType == 3 && (app.guideFlags & 2) == 0) {
            return;
        }
        if (game.gameType == 2 && (app.guideFlags & 8) == 0) {
            return;
        }
        if (game.gameType == 1 && (app.guideFlags & 4) == 0) {
            return;
        }
        guideFirstTime = true;
        guideMask = -1;
        if (pendingGuide >= 0) {
            queuedGuide = pendingGuide;
            pendingGuide = -1;
        }
    }

    /**
     * Opens a guide topic when none is open and the topic's bit is set, remembering the scene and
     * selection. The text is word 174, then the topic word: 153 + topic - 1 for type 1; the same
     * for type 2 topics 1 to 4, else 164 + topic - 5, so topic 6 is 165; and 140 + topic - 1 for
     * type 3. Word 175 is appended until the first guide is dismissed.
     */
    private void showGuide(int topic) {
        if (game != null && guideTopic == 0) {
            if (topic != 0 && (guideMask & 1 << topic) == 0) {
                return;
            }
            System.currentTimeMillis();
            guideTopic = topic;
            pendingGuide = topic;
            guideScene = engine.getSceneId();
            guideSelection = selection;
            guideScroll = 0;
            String text = null;
            switch (game.gameType) {
                case 1:
                    text = GameScreen.getWord(153 + guideTopic - 1);
                    break;
                case 2:
                    if (guideTopic <= 4) {
                        text = GameScreen.getWord(153 + guideTopic - 1);
                        break;
                    }
                    text = GameScreen.getWord(164 + guideTopic - 5);
                    break;
                case 3:
                    text = GameScreen.getWord(140 + guideTopic - 1);
                    break;
                default:
                    break;
            }
            if (text == null) {
                return;
            }
            String fullText = new StringBuffer().append(GameScreen.getWord(174)).append(text).toString();
            if (guideFirstTime) {
                fullText = new StringBuffer().append(fullText).append(GameScreen.getWord(175)).toString();
            }
            // The guide is shown centred, one eighth of the screen width down.
            int y = displayW >> 3;
            int x = centerX;
            app.showMessage(fullText, x, y, 18);
            return;
        }
    }

    /**
     * Difficulty 0 maps to 3, 2 maps to 10, and any other value maps to 7.
     */
    private int aiStrength() {
        switch (difficulty) {
            case 0:
                return 3;
            case 2:
                return 10;
            default:
                return 7;
        }
    }
}
