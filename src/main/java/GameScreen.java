/*
 * Runs a full-screen MIDP game canvas on one loop thread and hosts a shared front end around a
 * pluggable IntroScreen scene. Each tick of run merges key and touch events into per-tick bit
 * sets, advances a numbered state machine and requests a repaint. States below 1000 (loading,
 * language picker, splash images, sound prompt, about, buy, demo and exit screens) are handled
 * here, while higher states go to the scene for updating, painting, entering and leaving. Every
 * state switch goes through changeState, which runs the old state's leave step, records menu
 * history and then runs the new state's enter step, and those steps may chain further switches.
 * paint draws the pause screen or the current state plus soft-key labels, optionally through a
 * back buffer, using shared font slots, image slots and localized words. init must run before
 * setScene and start, since both rely on the instance and MIDlet it stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Set to true by init on every launch; gates touch boxes, the touch-driven soft keys in run,
     * the size readout in paint and the touch paths of the menu and list handlers.
     */
    public static boolean touchMode = false;
    /**
     * Singleton bound by init and cleared by releaseInstance; paint returns at once while it is
     * null, and setScene ignores calls made before init.
     */
    public static GameScreen instance = null;
    private static MIDlet midlet = null;
    /**
     * Receives every state from 1000 up (update, paint, enter, leave) plus the background, menu,
     * text and feedback calls of the built-in states, so it must be attached through setScene
     * before the loop reaches those calls.
     */
    private IntroScreen scene = null;
    /**
     * Painter whose graphics field is pointed at the current drawing target at the start of each
     * paint; released together with the instance.
     */
    private Painter paintContext = null;
    /**
     * Resource names indexed by label number: entries 0 to 4 name splash and buy images for
     * loadLabelImage, and the same array supplies bitmap font paths to loadFont and sound names to
     * registerSound. A null entry means that resource is skipped.
     */
    private String[] labels = null;
    /**
     * Progress through the state-1 loading sequence; one step runs per tick so the loading screen
     * can be painted between steps.
     */
    private int loadStep = 0;
    /**
     * Static so start creates the loop thread only once, even if start is called again.
     */
    private static Thread gameThread;
    private boolean running = true;
    /**
     * While true the loop forces a synchronous paint each tick through serviceRepaints; it is set
     * again on hide and on resume.
     */
    private boolean alwaysRepaint = true;
    /**
     * Gate for redrawing the state body in paint; set by input edges, label changes and state
     * switches, and cleared after each paint.
     */
    private boolean needsPaint = true;
    /**
     * Passed to scene.paintState to ask for a full redraw; set on every state switch, hide and
     * resume, and cleared after each paint.
     */
    private boolean forceRedraw = true;
    public long frameCount = 0L;
    private long lastSleepTime = 0L;
    private long lastTickTime = 0L;
    /**
     * Smoothed milliseconds per tick, seeded at 66 and kept at 1 or more.
     */
    private long frameDuration = 66L;
    /**
     * Wall-clock milliseconds minus the total time spent paused, so every timerDeadline comparison
     * ignores pauses; it is not updated while paused.
     */
    private long elapsedTime = 1L;
    /**
     * Moment of the last pause, and the running total of paused milliseconds that resume adds to.
     */
    private long pausedAt;
    private long pausedTime;
    private int counter = 0;
    private int height;
    private int width;
    private int centerX;
    /**
     * Off-screen image created by init only in landscape or strict mode; in those modes paint
     * draws into it and then copies or scales it to the screen.
     */
    private Image backBuffer = null;
    /**
     * Time of the previous paint for pause-on-gap detection; -1 until the first paint.
     */
    private long lastPaintTime = -1L;
    private Graphics frontGraphics = null;
    private Graphics backGraphics = null;
    /**
     * Set while paint shows the rotate-back message; keyPressed discards every key during that
     * time.
     */
    private static boolean orientationBlocked;
    /**
     * Bits that went down in the current tick; isActionHeld tests these, so each press is seen on
     * one tick only.
     */
    private int keyPressEdge = 0;
    /**
     * Bits currently held; opposite directions are not kept together, see run and keyPressed.
     */
    private int keyState = 0;
    private int prevKeyState = 0;
    /**
     * Bits pressed and released since the last tick; filled by keyPressed and keyReleased on the
     * event thread and drained by run under the same lock.
     */
    private int pendingKeys = 0;
    private int releasedKeys = 0;
    /**
     * lastKeyTime, lastKeyBits and doubleTapped implement double-tap detection: the same edge bits
     * twice within 400 ms set doubleTapped until the held keys change.
     */
    private long lastKeyTime = -1L;
    private int lastKeyBits = 0;
    private boolean doubleTapped = false;
    /**
     * Key codes treated as left and right soft keys; ConfigReader can replace the defaults -6 and
     * -7, and keyToBits accepts either sign.
     */
    private int leftSoftKey = ConfigReader.customSoftKeys ? ConfigReader.leftSoftKeyCode : -6;
    private int rightSoftKey = ConfigReader.customSoftKeys ? ConfigReader.rightSoftKeyCode : -7;
    private int midSoftKey = -8;
    /**
     * Key codes checked by keyToBits after the other mappings; star and hash map to 1024 and 2048,
     * and the two other codes both map to 2097152.
     */
    private int keyCodeA = -101;
    private int keyCodeB = -100;
    private int keyStar = 42;
    private int keyHash = 35;
    /**
     * When true, any positive isActionHeld check marks the screen for repaint; changeState sets it
     * to true whenever it leaves a built-in state.
     */
    private boolean repaintOnInput = true;
    /**
     * Soft-key label ids: -1 hides the label, -99 draws leftLabel or rightLabel, and any other id
     * n draws word n + 10.
     */
    private int leftLabelId = -1;
    private int rightLabelId = -1;
    /**
     * Distance from the bottom edge to the bottom of the soft-key labels; resetLayout sets 1, and
     * getMenuTop adds it to the label font height.
     */
    private int softKeyHeight;
    /**
     * Horizontal distance of the soft-key labels from the screen sides; 2 after resetLayout.
     */
    private int labelInset;
    private int labelLayout;
    /**
     * Label ids shown before a pause, restored by resume; setLabelIds writes here instead of the
     * live ids while paused.
     */
    private int resumeLeftLabelId;
    private int resumeRightLabelId;
    private String leftLabel = null;
    private String rightLabel = null;
    /**
     * Current touch point, or -1 when not touching; isTouchBoxHit compares these with the box
     * corners.
     */
    private int touchX = -1;
    private int touchY = -1;
    /**
     * Point of the last release; it stays until the next release or input reset.
     */
    private int releaseX = -1;
    private int releaseY = -1;
    private boolean touching = false;
    /**
     * In touch mode a positive value replaces the computed bar height in getMenuTop.
     */
    private int fixedBarHeight = -1;
    /**
     * Bottom touch box (4 or 5) that last produced a soft-key edge, or -1; keeps a held touch from
     * firing the soft key again on every tick.
     */
    private int keyStage;
    /**
     * Marker stored in the x1 column of a free touch box, a value no on-screen touch produces.
     */
    private static int touchBoxUnused;
    private int touchBoxCount = 0;
    /**
     * One row per box id holding x1, y1, x2, y2 with both corners inclusive; allocated only by
     * initTouchBoxes.
     */
    private int[][] touchBoxes;
    /**
     * Current state id: below 1000 built-in, 1000 and up handled by the scene, 2000 and up also
     * queued as events. Only changeState assigns it.
     */
    private int state = 0;
    private int previousState = 0;
    /**
     * When a switch lands on a state other than lastEvent, lastEvent takes the previous
     * queuedEvent and queuedEvent takes the new state if it is 2000 or more, else 0.
     */
    private int queuedEvent = 0;
    private int lastEvent = 0;
    /**
     * Deadline in elapsedTime milliseconds for timed states; 0 turns the timeout off in
     * checkTimeouts.
     */
    private long timerDeadline;
    /**
     * Index into languageCodes of the chosen language; also used to build the per-language
     * property names for the buy label, URL and image.
     */
    private int languageIndex;
    /**
     * Menu cursor seen on the previous picker tick, so the picker only switches currentLanguage
     * when the highlight moves.
     */
    private int lastSelected;
    /**
     * URL opened with platformRequest just before exit; set when the player chooses to buy.
     */
    private String pendingUrl;
    private boolean paused;
    /**
     * Set during the last second of state 5 so paint shows the next page of its text.
     */
    private boolean timeout;
    /**
     * About text built on the first visit to state 10 and reused on later visits.
     */
    private String dialogText;
    /**
     * Language saved when pausing before a language is chosen; -1 when nothing is saved.
     */
    private byte savedLanguage;
    private static boolean localeReady;
    /**
     * Set only around the drawTextBlock call in drawWrappedText, so that a line partly scrolled
     * above the area is drawn and the bottom limit grows by one line.
     */
    private boolean continuedLine;
    /**
     * Parallel arrays over 16 font slots: fonts holds a system font, bitmapFonts a bitmap font
     * that takes priority when present, fontKeys the flag word a system font was built from,
     * imageNames the bitmap font path, and fontColors the draw color.
     */
    private int[] fontColors;
    private int[] fontKeys;
    private Font[] fonts;
    private BitmapFont[] bitmapFonts;
    private String[] imageNames;
    /**
     * Maps six font roles to slots, -1 when unassigned: role 2 draws the soft-key labels and sets
     * the bar height, role 3 the touch-mode size readout, role 4 the pause and state-5 text.
     */
    private int[] slotIndexes;
    /**
     * Target states of the left and right soft keys on the choice screen (state 12), set by
     * setChoices.
     */
    private int actionOk;
    private int actionCancel;
    /**
     * True on the demo screen reached from the exit path and on the outro with buy offer; it picks
     * label 1 over 2 for the right key, adds a 5-second timeout and lets the back bit leave the
     * screen.
     */
    private boolean demoMode;
    /**
     * Cached result of the demo check: -1 not yet read, 0 demo, 1 unlocked.
     */
    private int demoState;
    /**
     * True when the outro buy image loaded; paint then leaves out the top text line in state 19.
     */
    private boolean buyEnabled;
    /**
     * Cached buy-setup application property; checked for the substrings menu and exit.
     */
    private String buySetup;
    private String menuTitle;
    /**
     * Menu model with room for 32 entries: label, target state (0 for an entry that cannot be
     * selected) and a value code returned by getSelectedCode.
     */
    private String[] menuLabels;
    private int[] menuActions;
    private int[] menuValues;
    /**
     * Set by refreshMenu once the menu is laid out; handleInput ignores input until then, and
     * adding an entry clears it again.
     */
    private boolean menuDirty;
    private int menuCount;
    /**
     * Selected entry, or -1 when no entry can be selected, in which case up and down scroll the
     * whole menu instead.
     */
    private int menuCursor;
    /**
     * Indices of the first and last selectable entries, -1 for none; cursor moves and wrap-around
     * stay between them.
     */
    private int firstEnabled;
    private int lastEnabled;
    /**
     * Arrow hints for the scene: 0x10 when the cursor can move up and 1 when it can move down;
     * wrapping sets both.
     */
    private int arrowFlags;
    /**
     * Index of the first visible entry, kept so the cursor stays within visibleRows rows of it.
     */
    private int menuScroll;
    /**
     * Set by openMenu; lets the left soft key activate the selected entry when leftAction is 0.
     */
    private boolean menuReady;
    private boolean backKeyEnabled;
    /**
     * States reached from the left and right soft keys, 0 for none. rightAction also serves the
     * back bit and ends an auto-scrolling list.
     */
    private int leftAction;
    private int rightAction;
    /**
     * Key bits that activate the selected entry; 4128 is the direction-pad fire bit (4096) plus
     * the fire bit keyToBits gives digit keys (32). Lists use 0 so fire does nothing.
     */
    private int menuKeyMask;
    /**
     * Wrap-around setting that refreshMenu applies to menus of one or two entries.
     */
    private boolean wrapDefault;
    private boolean wrapEnabled;
    /**
     * Rows shown at once; -1 until refreshMenu falls back to 4, and setVisibleRows caps it at the
     * entry count.
     */
    private int visibleRows;
    /**
     * moveLatch allows one cursor move per touch and is reset on release; dragLatch blocks further
     * row taps after a tap activated an entry, until the finger lifts.
     */
    private boolean moveLatch;
    private boolean dragLatch;
    /**
     * Scrolling list state: listScroll counts pixels when auto-scrolling and steps otherwise;
     * listMin and listMax come from the scene through setListRange.
     */
    private String listText;
    private Object listData;
    private int listScroll;
    private int listMin;
    private int listMax;
    private boolean autoScroll;
    /**
     * Auto-scroll begins scrollDelay milliseconds (2000) after scrollStart and then moves
     * scrollStep pixels per tick.
     */
    private long scrollStart;
    private int scrollStep;
    private int scrollDelay;
    /**
     * Menu history as parallel arrays of state, cursor and value code; historySize is 0, meaning
     * no history, until allocateHistory makes room for 20.
     */
    private int[] historyStates;
    private int[] historyIndexes;
    private int[] historyValues;
    private int historySize;
    private int historyCount;
    /**
     * Set by refreshMenu so the next state switch records where the cursor was.
     */
    private boolean historyDirty;
    /**
     * Base of the record store names; index 0 holds the settings and index 1 the game's save data.
     */
    private static final String saveRecordName;
    /**
     * Sound and music switches, read from the settings record during loading and written back by
     * setSoundEnabled.
     */
    private boolean soundOn;
    private boolean musicOn;
    /**
     * playSound does nothing until this is true; it becomes true on state 9 or the first cancel on
     * the choice screen, and false on states 1 and 17.
     */
    private boolean introDone;
    /**
     * 32 image slots allocated in the first loading step; slot 0 holds the current splash or outro
     * image.
     */
    private Image[] images;
    private SoundPlayer soundPlayer;
    private boolean keepAlive;
    /**
     * Sound slot replayed when sound is switched back on, -1 for none; set by setLoadedFlag.
     */
    private int pendingSound;
    /**
     * Per-slot sound flags: callers see the low 16 bits, 0x10000 marks the slot restarted on
     * resume, and 0x40000 marks a slot played as a plain tone.
     */
    private int[] soundFlags;
    private String[] soundNames;
    /**
     * Set on entering state 1900; the next state switch then starts sound slot 0 looping, if sound
     * is on.
     */
    private static boolean pendingStart;
    /**
     * Which languageCodes entries the picker offers; filled on entering state 3.
     */
    private boolean[] languageEnabled;
    /**
     * Whole contents of the current language resource; languageStream reads words from it.
     */
    private static byte[] languageData;
    /**
     * Column in languageStrings and index into languageCodes for the language file; changed live
     * while the picker highlight moves.
     */
    private static byte currentLanguage;
    /**
     * Stream over languageData; readWord rewinds it with reset, which returns to the start because
     * no mark is ever set.
     */
    private static DataInputStream languageStream;
    private static String[] languageCodes;
    private static String[] fixedStrings;
    private static String[][] languageStrings;

    static {
        String platformProperty = "microedition.platform";
        if (System.getProperty("microedition.platform") == null) {
            new StringBuffer().append("NULL from ").append(platformProperty).toString();
        }
        orientationBlocked = false;
        short[] keyDigits = {0, 56, 55, 52, 49, 52, 53, 53, 51, 54, 54, 0, 57, 57, 0, 0, 0, 49, 0, 50, 51, 56, 0, 55, 0, 50};
        // Free touch boxes carry this value in their first column.
        touchBoxUnused = -999;
        String[] keyBitNames = {"CKEY_NUM0_BIT", "CKEY_NUM1_BIT", "CKEY_NUM2_BIT", "CKEY_NUM3_BIT", "CKEY_NUM4_BIT",
                "CKEY_NUM5_BIT", "CKEY_NUM6_BIT", "CKEY_NUM7_BIT", "CKEY_NUM8_BIT", "CKEY_NUM9_BIT", "CKEY_STAR_BIT",
                "CKEY_HASH_BIT", "CKEY_DPAD_FIRE_BIT", "CKEY_DPAD_UP_BIT", "CKEY_DPAD_RIGHT_BIT", "CKEY_DPAD_DOWN_BIT",
                "CKEY_DPAD_LEFT_BIT", "CKEY_LSOFT_BIT", "CKEY_RSOFT_BIT", "CKEY_MSOFT_BIT", "CKEY_BACK_BIT",
                "CKEY_CANCEL_BIT", "CKEY_SELECT_BIT", "CKEY_NUM_UP_BIT", "CKEY_NUM_RIGHT_BIT", "CKEY_NUM_DOWN_BIT",
                "CKEY_NUM_LEFT_BIT", "CKEY_NUM_FIRE_BIT", "CKEY_NUMBER_BIT", "CKEY_NUMPAD_BIT", "CKEY_DPAD_DIR_BIT",
                "CKEY_NUM_DIR_BIT", "CKEY_DIR_BIT", "CKEY_SOFT_BIT", "CKEY_NONE", "CKEY_ANY", "CKEY_UP_BIT",
                "CKEY_DOWN_BIT", "CKEY_LEFT_BIT", "CKEY_RIGHT_BIT", "CKEY_FIRE_BIT", "CKEY_FIRE_SELECT_BIT"};
        int[] keyBitValues = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 4, 64, 256, 16, 32, 1023, 4095, 122880, 340, 123220, 917504, 0,
                -1073741825, 8196, 33024, 65552, 16448, 4128, 4198432};
        localeReady = false;
        // Record store names are this base plus an underscore and the record index, giving
        // game.save_0 and game.save_1.
        saveRecordName = new String("game.save");
        byte[] toneSequence = {77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 2, 0, 120, 77, 84, 114, 107, 0, 0, 0, 25, 0, -1, 88, 4, 4,
                2, 24, 8, 0, -1, 89, 2, 0, 0, 0, -1, 81, 3, 9, 39, -64, 0, -1, 47, 0, 77, 84, 114, 107, 0, 0, 0, 41, 0,
                -1, 33, 1, 0, 0, -64, 115, 0, -80, 7, 127, 0, -112, 66, 100, 0, 67, 100, 0, 69, 100, 0, 63, 100, 44, 63,
                0, 0, 66, 0, 0, 67, 0, 0, 69, 0, 0, -1, 47, 0};
        pendingStart = false;
        AlertType[] alertTypes = {AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM,
                AlertType.CONFIRMATION};
        currentLanguage = 0;
        // This order fixes the column order of languageStrings and the suffix of the
        // /language.<code> resource loaded when leaving state 3.
        languageCodes = new String[]{"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
        // Words 0 to 3 for readWord, the same in every language.
        fixedStrings = new String[]{"(c) 2010", "Sample Studio", "www.samplestudio.example", "v"};
        // Words 4 to 11 for readWord: the row is the word minus 4 and the column is
        // currentLanguage. Row 0 holds each language's own name for the picker; for example word
        // 10 in column 2 is WÄHLEN.
        languageStrings = new String[][]{{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"},
                {"Loading", "Chargement", "L\u00e4dt", "Caricamento", "Cargando"},
                {"Game Suspended", "Partie arr\u00eat\u00e9e", "Spiel unterbr.", "Partita sospesa", "Juego en pausa"},
                {"Press Any Key", "Taper 1 touche", "Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla"},
                {"To Continue", "pour continuer", "Weiter", "per continuare", "para continuar"},
                {"Tap Screen", "Toucher l'\u00e9cran", "Screen ber\u00fchren", "Tocca lo schermo", "Pulsa la pantalla"},
                {"SELECT", "S\u00c9LECT.", "W\u00c4HLEN", "SELEZ.", "ELEGIR"},
                {"EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"}};
    }

    /**
     * Binds the singleton and MIDlet and fixes the logical screen size: the host size, replaced by
     * ConfigReader's value for each dimension that is positive, so a configured width of 0 keeps
     * the host width. The back buffer is created only in landscape or strict mode, which paint
     * depends on, and touch mode is switched on.
     */
    public static final GameScreen init(GameScreen game, MIDlet midlet) {
        instance = game;
        GameScreen.midlet = midlet;
        GameScreen screen = instance;
        int customHeight = -1;
        int customWidth = -1;
        screen.width = screen.superWidth();
        screen.height = screen.superHeight();
        if (ConfigReader.customScreenSize) {
            customWidth = ConfigReader.screenWidth;
            customHeight = ConfigReader.screenHeight;
        }
        if (customWidth <= 0) {
            screen.width = screen.superWidth();
        } else {
            screen.width = customWidth;
        }
        if (customHeight <= 0) {
            screen.height = screen.superHeight();
        } else {
            screen.height = customHeight;
        }
        // Half the width, e.g. 120 on a 240-pixel screen; used for horizontal centering and as the
        // starting height of the pause text.
        screen.centerX = screen.width >> 1;
        if (ConfigReader.landscape || ConfigReader.strictMode) {
            screen.backBuffer = Image.createImage(screen.width, screen.height);
        }
        System.gc();
        screen.paintContext = new Painter(screen);
        screen.paused = false;
        touchMode = true;
        return instance;
    }

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased; the
     * fields get their starting values, and full-screen mode is set before init reads the size.
     */
    public GameScreen() {
        super(false);
        int[] softKeyOrder = {0, 17, 11, 10, 14, 13, 15, 16, 12};
        this.timerDeadline = 0L;
        this.lastSelected = 0;
        this.pendingUrl = null;
        this.paused = false;
        this.timeout = false;
        this.dialogText = null;
        this.savedLanguage = (byte) -1;
        this.continuedLine = false;
        this.fontColors = null;
        this.fontKeys = null;
        this.fonts = null;
        this.bitmapFonts = null;
        this.imageNames = null;
        // All six font roles start unassigned.
        this.slotIndexes = new int[6];
        for (int i = 0; i < 6; i++) {
            this.slotIndexes[i] = -1;
        }
        this.actionOk = 0;
        this.actionCancel = 0;
        this.demoState = -1;
        this.buyEnabled = false;
        this.buySetup = null;
        this.menuTitle = null;
        // Capacity 32 matches the limit addMenuRaw enforces.
        this.menuLabels = new String[32];
        this.menuActions = new int[32];
        this.menuValues = new int[32];
        this.menuDirty = false;
        this.menuReady = false;
        this.backKeyEnabled = true;
        this.menuKeyMask = 4128;
        this.wrapDefault = true;
        this.wrapEnabled = true;
        this.visibleRows = -1;
        this.moveLatch = true;
        this.dragLatch = false;
        this.listText = null;
        this.listData = null;
        this.listScroll = 0;
        this.listMin = 0;
        this.listMax = 0;
        this.autoScroll = false;
        this.scrollStart = 0L;
        this.scrollStep = 2;
        this.scrollDelay = 2000;
        this.historySize = 0;
        this.historyCount = 0;
        this.historyDirty = false;
        this.soundOn = true;
        this.musicOn = true;
        this.introDone = false;
        this.images = null;
        this.soundPlayer = null;
        this.keepAlive = false;
        this.pendingSound = -1;
        this.setFullScreenMode(true);
        System.gc();
    }

    static final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Attaches a scene to the running screen and lets it attach back; calls before init are
     * dropped.
     */
    public static final void setScene(IntroScreen scene) {
        if (instance == null) {
            return;
        }
        instance.scene = scene;
        instance.scene.attach(instance);
    }

    protected final void setLabels(String[] labels) {
        this.labels = labels;
    }

    /**
     * Detaches painter graphics and scene and clears the singleton, after which paint draws
     * nothing; the exit path calls it before notifyDestroyed.
     */
    public static final void releaseInstance() {
        if (instance != null) {
            if (instance.paintContext != null) {
                instance.paintContext.graphics = null;
            }
            instance.paintContext = null;
            instance.scene = null;
            instance = null;
        }
    }

    /**
     * Opens any pending buy URL first; a failing request is ignored so the MIDlet still ends.
     */
    private void exitApp() {
        if (this.pendingUrl != null) {
            try {
                midlet.platformRequest(this.pendingUrl);
            } catch (Exception e) {
            }
        }
        releaseInstance();
        midlet.notifyDestroyed();
    }

    /**
     * Returns the application property; the second argument is not applied, so callers compare the
     * result with null themselves.
     */
    private static String readProperty(String property, String defaultValue) {
        return midlet.getAppProperty(property);
    }

    /**
     * Makes this canvas current, then creates the loop thread once and starts it only when it is
     * not already running.
     */
    public final synchronized void start() {
        Display.getDisplay(midlet).setCurrent(this);
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        if (!gameThread.isAlive()) {
            gameThread.start();
        }
    }

    /**
     * Main loop: each pass updates timing, merges input, advances the current state unless paused,
     * repaints and sleeps, until running is false. It returns at once if init has not run.
     */
    public final void run() {
        if (instance == null) {
            return;
        }
        do {
            this.frameCount += 1L;
            long now = System.currentTimeMillis();
            // Blends the last gap into frameDuration with weights 29/40 and 10/40: with 66 and a
            // gap of 66, (1914 + 660) / 40 = 64 in integer maths.
            if (this.lastTickTime > 0L) {
                // smoothed frame duration
                this.frameDuration = (this.frameDuration * 29L + 10L * (now - this.lastTickTime)) / 40L;
                if (this.frameDuration == 0L) {
                    this.frameDuration = 1L;
                }
            }
            this.lastTickTime = now;
            // opposite directions cancel each other
            if ((this.pendingKeys & 0x2004) > 0) {
                // A fresh press of up clears a held down and vice versa before merging, so held
                // down plus a new up leaves only up; left and right work the same way.
                this.keyState &= ~0x8100;
            }
            if ((this.pendingKeys & 0x8100) > 0) {
                this.keyState &= ~0x2004;
            }
            if ((this.pendingKeys & 0x10010) > 0) {
                this.keyState &= ~0x4040;
            }
            if ((this.pendingKeys & 0x4040) > 0) {
                this.keyState &= ~0x10010;
            }
            // Merge under the lock that keyPressed and keyReleased hold: new presses join the held
            // bits, the edge is what is held now but was not before, and releases are removed
            // last, so a press and release within one tick still give a one-tick edge.
            this.prevKeyState = this.keyState;
            synchronized (this) {
                this.keyState |= this.pendingKeys;
                this.keyPressEdge = this.keyState & ~this.prevKeyState;
                this.keyState &= ~this.releasedKeys;
                this.pendingKeys = 0;
                this.releasedKeys = 0;
            }
            // The two bottom touch boxes act as soft keys: box 5 adds the right soft bit and box 4
            // the left one, once per touch thanks to keyStage. Box 5 is tested first because both
            // boxes contain the middle column.
            if (touchMode) {
                if (this.isTouchBoxHit(5)) {
                    if (this.keyStage != 5) {
                        this.keyStage = 5;
                        this.keyPressEdge |= 0x40000;
                    }
                } else if (this.isTouchBoxHit(4)) {
                    if (this.keyStage != 4) {
                        this.keyStage = 4;
                        this.keyPressEdge |= 0x20000;
                    }
                } else {
                    this.keyStage = -1;
                }
            }
            // The same edge bits again within 400 ms count as a double tap, for example fire
            // pressed at 1000 ms and again at 1300 ms.
            if (this.keyPressEdge != 0) {
                if (this.keyPressEdge == this.lastKeyBits && this.lastKeyTime != 0L && System.currentTimeMillis() - this.lastKeyTime < 400L) {
                    this.doubleTapped = true;
                } else {
                    this.lastKeyBits = this.keyPressEdge;
                }
                this.lastKeyTime = System.currentTimeMillis();
            }
            // doubleTapped survives only while exactly the tapped bits stay held.
            if (!this.doubleTapped || this.keyState != this.lastKeyBits) {
                this.doubleTapped = false;
            }
            if (!this.paused) {
                // Subtracting the total pause time keeps timed states from expiring during a
                // pause.
                this.elapsedTime = System.currentTimeMillis() - this.pausedTime;
                // State 0 exists only until the first unpaused tick, which moves to loading.
                if (this.state == 0) {
                    this.changeState(1);
                }
                if (this.state < 1000) {
                    switch (this.state) {
                        case 1: {
                            int loading;
                            // Loading runs one step per tick: step 0 allocates image slots, step 1
                            // loads splash label 0, step 2 spends a tick, and step 3 sets up
                            // fonts, layout, sounds and settings. After step 3 the scene gets
                            // onLoaded and state 2 begins; re-entering state 1 later goes straight
                            // to that.
                            if (this.loadStep == 0) {
                                this.images = new Image[32];
                                for (int i = 0; i < 32; i++) {
                                    this.images[i] = null;
                                }
                                this.loadStep++;
                                loading = 1;
                            } else if (this.loadStep == 1) {
                                this.loadLabelImage(0, 0);
                                this.needsPaint = true;
                                this.loadStep++;
                                loading = 1;
                            } else if (this.loadStep == 2) {
                                this.loadStep++;
                                loading = 1;
                            } else {
                                if (this.loadStep == 3) {
                                    this.fontColors = new int[16];
                                    this.fonts = new Font[16];
                                    this.fontKeys = new int[16];
                                    for (int i = 0; i < 16; i++) {
                                        this.fontKeys[i] = 0;
                                        this.fontColors[i] = 0;
                                        this.fonts[i] = null;
                                    }
                                    this.bitmapFonts = new BitmapFont[16];
                                    this.imageNames = new String[16];
                                    for (int i = 0; i < 16; i++) {
                                        this.bitmapFonts[i] = null;
                                        this.imageNames[i] = null;
                                    }
                                    this.resetLayout();
                                    this.soundPlayer = new SoundPlayer();
                                    this.soundFlags = new int[24];
                                    this.soundNames = new String[24];
                                    for (int i = 0; i < 24; i++) {
                                        this.soundNames[i] = null;
                                    }
                                    if (this.soundPlayer != null) {
                                        this.soundPlayer.stopAll();
                                        SoundPlayer player = this.soundPlayer;
                                        for (int i = 0; i < 24; i++) {
                                            player.players[i] = null;
                                        }
                                        player.lastStart = -1;
                                    }
                                    byte[] settings;
                                    // Settings record: byte 1 is sound and byte 2 music; with no
                                    // record, sound starts on and music off.
                                    if ((settings = readRecord(0)) == null) {
                                        this.soundOn = true;
                                        this.musicOn = false;
                                    } else {
                                        this.soundOn = settings[1] > 0;
                                        this.musicOn = settings[2] > 0;
                                    }
                                    this.loadStep++;
                                }
                                loading = 0;
                            }
                            if (loading == 0) {
                                instance.scene.onLoaded();
                                this.changeState(2);
                            }
                            break;
                        }
                        // State 2 sets no deadline of its own, so it waits out the 2 seconds set
                        // on entering state 1.
                        case 2:
                            if (this.elapsedTime >= this.timerDeadline) {
                                this.changeState(3);
                            }
                            break;
                        case 3:
                            this.handleInput();
                            if (this.state == 3) {
                                // Moving the picker highlight switches the display language at
                                // once; resetting label 0 redraws the SELECT label in that
                                // language and asks for a repaint.
                                if (this.menuCursor != this.lastSelected) {
                                    currentLanguage = (byte) this.menuValues[this.menuCursor];
                                    this.setLabelIds(0, -1);
                                }
                                this.lastSelected = this.menuCursor;
                            }
                            break;
                        case 4:
                            if (this.elapsedTime >= this.timerDeadline) {
                                this.changeState(5);
                            }
                            break;
                        case 5:
                            if (this.elapsedTime >= this.timerDeadline) {
                                this.changeState(6);
                            }
                            // During the final second before the deadline the timeout flag turns
                            // paint to the next page of text.
                            if (this.elapsedTime >= this.timerDeadline - 1000L) {
                                this.timeout = true;
                                this.needsPaint = true;
                            }
                            break;
                        case 6:
                            if (this.elapsedTime >= this.timerDeadline) {
                                this.changeState(7);
                            }
                            break;
                        case 7:
                            if (this.elapsedTime >= this.timerDeadline) {
                                this.changeState(8);
                            }
                            break;
                        case 8:
                            this.handleInput();
                            break;
                        case 10:
                            this.updateList();
                            break;
                        case 12:
                            // Choice screen: the left soft key goes to actionOk and the right one
                            // to actionCancel; the first cancel also ends the intro and reapplies
                            // the sound setting, which can start the pending sound.
                            if (this.isActionHeld(131072)) {
                                this.changeState(this.actionOk);
                            }
                            if (this.isActionHeld(262144)) {
                                this.changeState(this.actionCancel);
                                if (!this.introDone) {
                                    this.introDone = true;
                                    this.setSoundEnabled(this.soundOn);
                                }
                            }
                            break;
                        case 13:
                        case 14:
                            this.updateList();
                            break;
                        // Demo and outro screens leave for the given state on the right soft key
                        // or timeout, or for state 20 (buy) on the left soft key when a buy URL
                        // exists.
                        case 15:
                            this.checkTimeouts(IntroScreen.menuState(0));
                            break;
                        case 18:
                            this.checkTimeouts(21);
                            break;
                        case 19:
                            this.checkTimeouts(22);
                            break;
                        case 21:
                            if (this.elapsedTime >= this.timerDeadline) {
                                this.changeState(22);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // States from 1000 up are updated entirely by the scene.
                    this.scene.update(this.state);
                }
                // Soft-key bits (0xe0000 covers left, right and middle) are dropped from both sets
                // after each tick, so a soft key acts on one tick per press, and released keys are
                // removed from the edge set.
                this.keyPressEdge &= ~this.releasedKeys;
                this.keyState &= ~0xe0000;
                this.keyPressEdge &= ~0xe0000;
                this.repaint();
                this.repaint();
            }
            // serviceRepaints blocks until the paint has run, so drawing stays in step with the
            // loop.
            if (this.alwaysRepaint) {
                this.repaint();
                this.serviceRepaints();
            }
            // The fixed delay is 20 ms unless frameDelay is positive, in which case that value is
            // the sleep in ms.
            if (ConfigReader.fixedFrameDelay) {
                int delay = 20;
                if (ConfigReader.frameDelay > 0) {
                    delay = ConfigReader.frameDelay;
                }
                try {
                    Thread.yield();
                    Thread.yield();
                    Thread.sleep(delay);
                    Thread.yield();
                    Thread.yield();
                } catch (Exception e) {
                }
            } else {
                // Otherwise the loop aims at 66 ms per tick: if 20 ms passed since the previous
                // sleep ended it sleeps 46 ms. The timestamp is taken after sleeping, so the next
                // tick's work counts towards its own period.
                long spent;
                if ((spent = System.currentTimeMillis() - this.lastSleepTime) < 66L) {
                    try {
                        Thread.sleep(66L - spent);
                        Thread.yield();
                    } catch (Exception e) {
                    }
                }
                this.lastSleepTime = System.currentTimeMillis();
            }
        } while (this.running);
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Counts calls only when music is disabled in the configuration.
     */
    public final void incrementCounter() {
        if (!ConfigReader.musicEnabled) {
            this.counter++;
        }
    }

    /**
     * Pauses only after the language step (state above 3) and only once: sounds stop, labels are
     * hidden, the pause start is recorded and input is cleared so keys held while hidden do not
     * fire later. A repaint is requested in every case so the pause screen appears.
     */
    public final void hideNotify() {
        if (this.state > 3 && !this.paused) {
            this.stopAllSounds();
            // The soft-key labels in use are kept in resumeLeftLabelId/resumeRightLabelId so resume()
            // can bring them back after the pause screen hides them.
            if (!this.paused) {
                this.resumeLeftLabelId = this.leftLabelId;
                this.resumeRightLabelId = this.rightLabelId;
            }
            this.setLabelIds(-1, -1);
            this.paused = true;
            this.pausedAt = System.currentTimeMillis();
            this.resetInputState();
            if (this.state <= 3) {
                this.savedLanguage = currentLanguage;
                currentLanguage = (byte) findLocaleIndex(null);
            }
        }
        this.alwaysRepaint = true;
        this.forceRedraw = true;
        this.needsPaint = true;
    }

    /**
     * Resuming is left to the next key press or touch, so the pause screen stays until the player
     * acts.
     */
    public final void showNotify() {
    }

    // GameCanvas's constructor asks for the size before init sets it; the host's size stands in
    // until then.
    public final int getWidth() {
        return this.width > 0 ? this.width : super.getWidth();
    }

    public final int getHeight() {
        return this.height > 0 ? this.height : super.getHeight();
    }

    public final int getCenterX() {
        return this.centerX;
    }

    /**
     * Height minus the bar height from getMenuTop, e.g. 320 - 18 = 302.
     */
    public final int getBottomY() {
        return this.height - this.getMenuTop();
    }

    public final void markDirty() {
        this.needsPaint = true;
    }

    /**
     * Draws one frame: the rotate-back message when the orientation is wrong, otherwise the pause
     * screen or, when needsPaint is set, the current state body, followed by the size readout,
     * scene overlay and soft-key labels. In touch mode dialog states also react here to taps on
     * boxes 21 and 22.
     */
    public final void paint(Graphics graphics) {
        if (instance == null) {
            return;
        }
        // With portrait lock on and a host wider than tall, the whole frame is a black screen with
        // white text and keys are ignored until a normal paint clears the flag.
        if (ConfigReader.portraitLock) {
            if (ConfigReader.portraitOnly && super.getWidth() > super.getHeight()) {
                graphics.setColor(0);
                graphics.setClip(0, 0, this.superWidth(), this.superHeight());
                graphics.fillRect(0, 0, this.superWidth(), this.superHeight());
                int textHeight = graphics.getFont().getHeight();
                String langList = midlet.getAppProperty("C2M-LangList");
                graphics.setColor(16777215);
                // Once the language is chosen (localeReady) one message is shown in that language;
                // before that, one line per language named in the language-list property, or all
                // five lines when the property is absent.
                if (localeReady) {
                    String code = languageCodes[this.languageIndex];
                    String message = "Please return to Portrait mode";
                    if (code.indexOf("en-") >= 0) {
                        message = "Please return to Portrait mode";
                    } else if (code.indexOf("fr-") >= 0) {
                        message = "R\u00e9orientez l\u00b4\u00e9cran s\u00b4il vous pla\u00eet";
                    } else if (code.indexOf("it-") >= 0) {
                        message = "Riposiziona Schermo";
                    } else if (code.indexOf("de-") >= 0) {
                        message = "Bitte richte Display neu aus";
                    } else if (code.indexOf("es-") >= 0) {
                        message = "Reorienta la pantalla del m\u00f3vil";
                    }
                    graphics.drawString(message, 10, this.superHeight() >> 1, 20);
                } else if (langList != null) {
                    // Five lines centre on the middle by starting two and a half lines above it:
                    // with 16-pixel text on a 320-pixel screen, y = 160 - 32 - 8 = 120.
                    int y = (this.superHeight() >> 1) - (textHeight << 1) - (textHeight >> 1);
                    if (langList.indexOf("en-") >= 0) {
                        graphics.drawString("Please return to Portrait mode", 10, y, 20);
                        y += textHeight;
                    }
                    if (langList.indexOf("fr-") >= 0) {
                        graphics.drawString("R\u00e9orientez l\u00b4\u00e9cran s\u00b4il vous pla\u00eet", 10, y, 20);
                        y += textHeight;
                    }
                    if (langList.indexOf("it-IT") >= 0) {
                        graphics.drawString("Riposiziona Schermo", 10, y, 20);
                        y += textHeight;
                    }
                    if (langList.indexOf("de-") >= 0) {
                        graphics.drawString("Bitte richte Display neu aus", 10, y, 20);
                        y += textHeight;
                    }
                    if (langList.indexOf("es-") >= 0) {
                        graphics.drawString("Reorienta la pantalla del m\u00f3vil", 10, y, 20);
                    }
                } else if (langList == null) {
                    graphics.drawString("Please return to Portrait mode", 10,
                            (this.superHeight() >> 1) - (textHeight << 1) - (textHeight >> 1), 20);
                    graphics.drawString("Rorientez lcran sil vous plat", 10,
                            (this.superHeight() >> 1) - textHeight - (textHeight >> 1), 20);
                    graphics.drawString("Riposiziona Schermo", 10, (this.superHeight() >> 1) - (textHeight >> 1), 20);
                    graphics.drawString("Bitte richte Display neu aus", 10,
                            (this.superHeight() >> 1) + textHeight - (textHeight >> 1), 20);
                    graphics.drawString("Reorienta la pantalla del mvil", 10,
                            (this.superHeight() >> 1) + (textHeight << 1) - (textHeight >> 1), 20);
                }
                orientationBlocked = true;
                return;
            }
            orientationBlocked = false;
        }
        // frontGraphics is captured on every paint. The frame draws into the back buffer, which is
        // scaled out at the end.
        if (ConfigReader.strictMode) {
            this.frontGraphics = graphics;
            graphics = this.backBuffer.getGraphics();
        }
        // A paint gap longer than the configured limit, e.g. 800 ms against a 500 ms limit, is
        // treated like the canvas being hidden and pauses the game.
        if (ConfigReader.pauseOnPaintGap) {
            if (this.lastPaintTime != -1L) {
                int gap = (int) (System.currentTimeMillis() - this.lastPaintTime);
                if (gap > ConfigReader.paintGapLimit) {
                    this.hideNotify();
                }
            }
            this.lastPaintTime = System.currentTimeMillis();
        }
        // In landscape mode drawing goes into the back buffer, which is copied to the saved screen
        // graphics at the end.
        if (ConfigReader.landscape) {
            this.backGraphics = graphics;
            graphics = this.backBuffer.getGraphics();
        }
        // Every drawing call below, including the scene's, goes through the painter, so it is
        // pointed at the chosen target first.
        this.paintContext.graphics = graphics;
        Painter painter = this.paintContext;
        int currentState = this.state;
        // Pause screen: words 6, then 7 or 9 in touch mode, then 8, drawn with the role 4 font,
        // which is loaded on demand into slot 4 as a white system font if missing.
        if (this.paused) {
            String suspended = readWord(6);
            String pressKey = readWord(touchMode ? 9 : 7);
            String toContinue = readWord(8);
            this.scene.paintBackground(painter, -1);
            int font;
            if ((font = this.slotIndexes[4]) < 0) {
                font = this.slotIndexes[4] = this.loadFont(4, -1, 1879048721, 16777215);
            }
            int lineHeight = this.fontHeight(font);
            int y;
            // Moves the first line up until four lines fit above the bottom; if that pushes it
            // above the top, the last line is dropped and the block moves down one line.
            for (y = this.centerX - (lineHeight << 1); y + (lineHeight << 2) > this.height && y > 0; y--) {
            }
            if (y < 0) {
                toContinue = null;
                y += lineHeight;
            }
            this.drawFontText(painter, font, suspended, this.centerX, y, 17);
            this.drawFontText(painter, font, pressKey, this.centerX, y + (lineHeight << 1), 17);
            if (toContinue != null) {
                this.drawFontText(painter, font, toContinue, this.centerX, y + lineHeight * 3, 17);
            }
        } else if (this.needsPaint) {
            if (currentState < 1000) {
                this.paintContext.setClip(0, 0, this.width, this.height);
                switch (currentState) {
                    // Loading and state 2 show the scene's background colour with splash image
                    // slot 0 centred.
                    case 1:
                    case 2:
                        painter.setColor(this.scene.backgroundColor(2));
                        this.paintContext.fillRect(0, 0, this.width, this.height);
                        this.drawCentered(painter, 2, 0);
                        break;
                    case 3:
                        this.scene.paintBackground(painter, 3);
                        this.scene.paintMenu(painter);
                        break;
                    case 4:
                        this.scene.paintBackground(painter, 4);
                        this.drawCentered(painter, 4, 0);
                        break;
                    case 5: {
                        this.scene.paintBackground(painter, 5);
                        int font;
                        if ((font = this.slotIndexes[4]) >= 0) {
                            int lineHeight = this.fontHeight(font);
                            // Text area between the top and bottom bars, rounded down to whole
                            // lines: with height 320, bar 18 and 16-pixel lines, (320 - 36 - 4) /
                            // 16 = 17 lines, 272 pixels.
                            int top = this.getMenuTop() + 2;
                            int areaHeight = lineHeight * ((this.height - (this.getMenuTop() << 1) - 4) / lineHeight);
                            painter.setClip(0, top, this.width, areaHeight);
                            int textHeight = this.measureFrom(font, null, 0);
                            int firstLine = 0;
                            // When the text is taller than the area, the timeout flag starts
                            // drawing one page further down.
                            if (textHeight > areaHeight && this.timeout) {
                                firstLine = areaHeight / lineHeight;
                            }
                            this.drawTextBlock(painter, font, null, this.centerX, top, areaHeight, 17, firstLine);
                        }
                        break;
                    }
                    case 6:
                        this.scene.paintBackground(painter, 6);
                        this.drawCentered(painter, 6, 0);
                        break;
                    case 7:
                        this.scene.paintBackground(painter, 7);
                        this.drawCentered(painter, 7, 0);
                        break;
                    case 8:
                        this.scene.paintBackground(painter, 8);
                        this.scene.paintMenu(painter);
                        break;
                    case 10:
                        this.scene.paintBackground(painter, 10);
                        this.scene.paintText(painter);
                        break;
                    case 12:
                        this.scene.paintBackground(painter, 12);
                        this.scene.paintChoice(painter);
                        break;
                    case 13:
                    case 14:
                        this.scene.paintBackground(painter, currentState);
                        this.scene.paintText(painter);
                        break;
                    case 15:
                    case 18:
                        this.scene.paintDemo(painter);
                        break;
                    case 19:
                    case 21: {
                        painter.setColor(this.scene.backgroundColor(currentState));
                        this.paintContext.fillRect(0, 0, this.width, this.height);
                        this.drawCentered(painter, currentState, 0);
                        // Only state 21, and state 19 without a buy image, get the extra top line
                        // made of words 0 and 1, in white on a black background and black
                        // otherwise.
                        if (currentState != 21 && (currentState != 19 || this.buyEnabled)) {
                            break;
                        }
                        int color = this.scene.backgroundColor(21) == 0 ? 16777215 : 0;
                        Graphics screenGraphics = painter.graphics;
                        screenGraphics.setFont(Font.getFont(64, 0, 8));
                        screenGraphics.setColor(color);
                        StringBuffer buffer = new StringBuffer();
                        screenGraphics.drawString(buffer.append(readWord(0)).append(" ").append(readWord(1)).toString(), this.centerX, 1, 17);
                        this.getMenuTop();
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Scene states are painted by the scene, with the demo banner added on the scene's
                // main menu state while in demo.
                this.scene.paintState(currentState, painter, this.forceRedraw);
                if (this.isDemo() && IntroScreen.menuState(0) == this.state) {
                    this.scene.paintDemoBanner(painter);
                }
            }
        }
        this.needsPaint = false;
        this.forceRedraw = false;
        // The overlay is drawn only after loading, with the clip reset to the full screen.
        if (this.state > 1) {
            graphics.setClip(0, 0, this.width, this.height);
            int debugFont;
            // Touch-mode size readout in the top-right corner, e.g. h = 320 w= 240, shown once
            // role 3 has a font.
            if (touchMode && (debugFont = this.slotIndexes[3]) >= 0) {
                String size = new StringBuffer().append("h = ").append(this.getHeight()).append(" w= ").append(this.getWidth())
                        .toString();
                int boxWidth = this.stringWidth(debugFont, size) + 2;
                graphics.setColor(this.scene.backgroundColor(-100));
                graphics.fillRect(this.width - boxWidth, 0, boxWidth, this.fontHeight(debugFont) + 2);
                this.drawFontText(this.paintContext, debugFont, size, this.width - 1, 1, 24);
            }
            Painter overlay = this.paintContext;
            // Dialog states 17 to 22 skip the scene overlay.
            if (!isDialogState(this.state)) {
                this.scene.paintOverlay(overlay);
            }
            // Labels sit on a bottom edge softKeyHeight above the screen bottom, anchored
            // bottom-left and bottom-right in layout 4, or horizontally centred in layout 1.
            int labelY = this.height - this.softKeyHeight;
            overlay.setClip(0, 0, this.width, this.height);
            if (this.leftLabelId != -1) {
                this.drawSoftKey(overlay, this.leftLabelId, this.labelInset, labelY, 0x20 | (this.labelLayout == 4 ? 4 : 1), false);
            }
            if (this.rightLabelId != -1) {
                this.drawSoftKey(overlay, this.rightLabelId, this.width - this.labelInset, labelY, 0x20 | (this.labelLayout == 4 ? 8 : 1), true);
            }
            // In dialog states a touch on box 21 starts the buy path (state 20) and one on box 22
            // exits; exceptions are swallowed so the frame still finishes.
            try {
                if (isDialogState(this.state) && touchMode) {
                    if (this.isTouchBoxHit(21)) {
                        this.changeState(20);
                    }
                    if (this.isTouchBoxHit(22)) {
                        this.exitApp();
                    }
                }
            } catch (Exception e) {
            }
        }
        // Copies the landscape back buffer to the screen.
        if (ConfigReader.landscape) {
            this.backGraphics.drawImage(this.backBuffer, 0, 0, 0);
        }
        if (ConfigReader.strictMode) {
            // Strict mode scales the back buffer to the logical size before drawing it to the
            // screen graphics captured at the start.
            Image image = ImageUtil.scale(this.backBuffer, this.width, this.height);
            this.frontGraphics.drawImage(image, 0, 0, 0);
        }
    }

    /**
     * Tests the edge set, not the held set: true only on the tick the key went down. A hit also
     * marks the screen for repaint when repaintOnInput is set.
     */
    public final boolean isActionHeld(int action) {
        boolean result = (this.keyPressEdge & action) > 0;
        if (this.repaintOnInput && result) {
            this.needsPaint = true;
        }
        return result;
    }

    /**
     * Consumes an action so later checks in the same tick see nothing.
     */
    public final void clearAction(int action) {
        this.keyPressEdge &= ~action;
        this.keyState &= ~action;
    }

    public final void resetInput() {
        this.resetInputState();
    }

    /**
     * Maps a key code to one action bit. Soft keys come first (left 131072, right 262144, middle
     * 524288) unless the configuration ignores codes -6, 6, -7 and 7; then game actions; then
     * star, hash, plain digits and the two extra codes. Unknown keys give 0.
     */
    private int keyToBits(int keyCode) {
        int softBit;
        if ((softBit = ConfigReader.ignoreSoftKeyCodes && (keyCode == -6 || keyCode == 6 || keyCode == -7 || keyCode == 7) ? 0
                : keyCode != this.leftSoftKey && keyCode != -this.leftSoftKey
                ? keyCode != this.rightSoftKey && keyCode != -this.rightSoftKey
                ? keyCode != this.midSoftKey && keyCode != -this.midSoftKey ? 0 : 524288 : 262144 : 131072) != 0) {
            return softBit;
        }
        System.out.println(new StringBuffer().append("keyCode: ").append(keyCode).toString());
        int actionBit;
        // Digit keys with a game action get numpad bits equal to their own digit bits, so 2 as UP
        // gives 4, the same as 1 << 2; other keys give 8192 up, 32768 down, 65536 left, 16384
        // right and 4096 fire.
        if (keyCode >= 48 && keyCode <= 57) {
            switch (this.getGameAction(keyCode)) {
                case 1:
                    actionBit = 4;
                    break;
                case 2:
                    actionBit = 16;
                    break;
                case 5:
                    actionBit = 64;
                    break;
                case 6:
                    actionBit = 256;
                    break;
                case 8:
                    actionBit = 32;
                    break;
                default:
                    actionBit = 0;
                    break;
            }
        } else {
            switch (this.getGameAction(keyCode)) {
                case 1:
                    actionBit = 8192;
                    break;
                case 2:
                    actionBit = 65536;
                    break;
                case 5:
                    actionBit = 16384;
                    break;
                case 6:
                    actionBit = 32768;
                    break;
                case 8:
                    actionBit = 4096;
                    break;
                default:
                    actionBit = 0;
                    break;
            }
        }
        if (actionBit != 0) {
            return actionBit;
        }
        if (keyCode == this.keyStar) {
            return 1024;
        }
        if (keyCode == this.keyHash) {
            return 2048;
        }
        // A digit without a game action maps to its own bit, e.g. 7 (code 55) gives 1 << 7 = 128.
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        if (keyCode == this.keyCodeA) {
            return 2097152;
        }
        if (keyCode == this.keyCodeB) {
            return 2097152;
        }
        return 0;
    }

    /**
     * Any key while paused only resumes. Otherwise the new direction's opposite is removed from
     * the pending bits, so within one tick the latest of up or down, and of left or right, wins.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (orientationBlocked) {
            return;
        }
        if (this.paused) {
            this.resume();
            return;
        }
        int bits;
        if (((bits = this.keyToBits(keyCode)) & 0x2004) > 0) {
            this.pendingKeys &= ~0x8100;
        }
        if ((bits & 0x8100) > 0) {
            this.pendingKeys &= ~0x2004;
        }
        if ((bits & 0x10010) > 0) {
            this.pendingKeys &= ~0x4040;
        }
        if ((bits & 0x4040) > 0) {
            this.pendingKeys &= ~0x10010;
        }
        this.pendingKeys |= bits;
    }

    /**
     * Releases are applied at the next merge after the edge is taken, so a quick tap is still
     * seen.
     */
    protected final synchronized void keyReleased(int keyCode) {
        this.releasedKeys |= this.keyToBits(keyCode);
    }

    /**
     * Clears all pressed, held and pending bits, the double-tap data and the touch points.
     */
    private void resetInputState() {
        this.releasedKeys = 0;
        this.pendingKeys = 0;
        this.prevKeyState = 0;
        this.keyPressEdge = 0;
        this.keyState = 0;
        this.lastKeyTime = -1L;
        this.lastKeyBits = 0;
        this.doubleTapped = false;
        this.touchX = -1;
        this.touchY = -1;
        this.releaseX = -1;
        this.releaseY = -1;
        this.touching = false;
    }

    /**
     * While paused the ids are stored for resume and the visible labels stay hidden.
     */
    public final void setLabelIds(int leftLabelId, int rightLabelId) {
        if (this.paused) {
            this.resumeLeftLabelId = leftLabelId;
            this.resumeRightLabelId = rightLabelId;
            return;
        }
        this.leftLabelId = leftLabelId;
        this.rightLabelId = rightLabelId;
        this.needsPaint = true;
    }

    /**
     * Id -99 makes drawSoftKey use these strings instead of words.
     */
    public final void setSoftLabels(String leftLabel, String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.setLabelIds(-99, -99);
    }

    public final int getLeftLabelId() {
        return this.leftLabelId;
    }

    public final int getRightLabelId() {
        return this.rightLabelId;
    }

    public final void setLabelInset(int value) {
        this.labelInset = value;
    }

    /**
     * Any layout other than 1 becomes 4.
     */
    public final void setLabelLayout(int layout) {
        if (layout != 1) {
            layout = 4;
        }
        this.labelLayout = layout;
    }

    private void resetLayout() {
        this.softKeyHeight = 1;
        this.labelInset = 2;
        this.setLabelLayout(4);
    }

    /**
     * Height of the label bar: softKeyHeight 1 plus a 16-pixel role-2 font plus 1 gives 18; with
     * no role-2 font it is 2.
     */
    public final int getMenuTop() {
        if (touchMode && this.fixedBarHeight > 0) {
            return this.fixedBarHeight;
        }
        return this.softKeyHeight + this.fontHeight(this.slotIndexes[2]) + 1;
    }

    /**
     * Resolves the label text (the strings for -99, otherwise word id + 10, so id 0 is SELECT and
     * id 1 is EXIT) and draws it with the role 2 font; nothing is drawn without that font.
     */
    private void drawSoftKey(Painter painter, int labelId, int x, int y, int anchor, boolean right) {
        String label;
        if (labelId == -99) {
            if (right) {
                label = this.rightLabel;
            } else {
                label = this.leftLabel;
            }
        } else {
            label = readWord(labelId + 10);
        }
        int font;
        if ((font = this.slotIndexes[2]) >= 0) {
            this.drawFontText(painter, font, label, x, y, anchor);
        }
    }

    /**
     * Always false outside touch mode.
     */
    public final boolean isTouching() {
        if (touchMode) {
            return this.touching;
        }
        return false;
    }

    /**
     * A touch while paused only resumes the game.
     */
    public final void pointerPressed(int x, int y) {
        if (this.paused) {
            this.resume();
            return;
        }
        System.out.println(new StringBuffer().append("pointerpress: ").append(x).append(", ").append(y).toString());
        this.touching = true;
        if (touchMode) {
            System.currentTimeMillis();
        }
        this.touchX = x;
        this.touchY = y;
    }

    public final void pointerDragged(int x, int y) {
        this.touchX = x;
        this.touchY = y;
        this.touching = true;
    }

    /**
     * Clearing the touch point makes every box test miss until the next press; the release point
     * is kept for callers.
     */
    public final void pointerReleased(int x, int y) {
        this.touchY = -1;
        this.touchX = -1;
        this.releaseX = x;
        this.releaseY = y;
        this.touching = false;
    }

    final int getTouchX() {
        return this.touchX;
    }

    final int getTouchY() {
        return this.touchY;
    }

    final int getReleaseX() {
        return this.releaseX;
    }

    final int getReleaseY() {
        return this.releaseY;
    }

    final boolean isTouchingNow() {
        return this.touching;
    }

    /**
     * Allocates 34 empty boxes and turns the bottom 30 pixels into two soft-key halves: on a 240
     * by 320 screen box 4 spans x 0 to 120 and box 5 x 120 to 240, both y 290 to 320.
     */
    public final void initTouchBoxes() {
        if (touchMode) {
            this.touchBoxCount = 34;
            this.touchBoxes = new int[this.touchBoxCount][4];
            this.clearTouchBoxes();
            this.setTouchBox(4, 0, this.height - 30, this.centerX, 30);
            this.setTouchBox(5, this.centerX, this.height - 30, this.centerX, 30);
        }
    }

    private void clearTouchBoxes() {
        for (int i = 0; i < this.touchBoxCount; i++) {
            this.touchBoxes[i][0] = touchBoxUnused;
        }
    }

    /**
     * Stores the corners with the right and bottom edges included; id must be below touchBoxCount
     * and the boxes must be allocated. Does nothing outside touch mode.
     */
    public final void setTouchBox(int id, int x, int y, int w, int h) {
        if (touchMode) {
            this.touchBoxes[id][0] = x;
            this.touchBoxes[id][1] = y;
            this.touchBoxes[id][2] = x + w;
            this.touchBoxes[id][3] = y + h;
        }
    }

    public final void removeTouchBox(int id) {
        if (touchMode) {
            this.touchBoxes[id][0] = touchBoxUnused;
        }
    }

    /**
     * True when a touch is in progress inside the box, edges included; free boxes never match.
     */
    public final boolean isTouchBoxHit(int id) {
        if (touchMode) {
            if (!instance.isTouching()) {
                return false;
            }
            if (this.touchBoxes[id][0] != touchBoxUnused && this.touchX >= this.touchBoxes[id][0] && this.touchX <= this.touchBoxes[id][2]
                    && this.touchY >= this.touchBoxes[id][1] && this.touchY <= this.touchBoxes[id][3]) {
                System.out.println("touchbox detected!");
                return true;
            }
        }
        return false;
    }

    /**
     * Switches state in a fixed order: leave step of the old state (the cases here, or
     * scene.leaveState from 1000), history record, assignment, enter step of the new state (here
     * or scene.enterState), event bookkeeping, then sound handling. Enter steps may call
     * changeState again, as state 5 does for 6, and the nested call runs the leave step of the
     * intermediate state.
     */
    public final void changeState(int newState) {
        if (this.state < 1000) {
            this.repaintOnInput = true;
            switch (this.state) {
                // Leaving a splash or timed screen frees image slot 0.
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                    this.releaseFirstImage();
                    break;
                case 3: {
                    // With the picker skipped there is no menu, and the listed language stays.
                    if (this.menuCount > 0) {
                        this.languageIndex = this.getSelectedCode();
                    }
                    this.resetMenu();
                    // A negative index falls back to the device locale, then to 0; the 0x8000 flag
                    // from a language-only match is masked off, so a locale of fr-CA gives 0x8001
                    // and then 1.
                    int language = this.languageIndex;
                    String basePath = "/language";
                    try {
                        if (language < 0 && (language = findLocaleIndex(null)) == -1) {
                            language = 0;
                        }
                        currentLanguage = (byte) (language & 0x7fff);
                        // The language resource starts with its byte count as an int, followed by
                        // that many bytes, which are read in a loop until the buffer is full.
                        InputStream resource = Runtime.getRuntime().getClass()
                                .getResourceAsStream(new StringBuffer().append(basePath).append(".").append(languageCodes[currentLanguage])
                                        .toString());
                        DataInputStream stream;
                        int size;
                        languageData = new byte[size = (stream = new DataInputStream(resource)).readInt()];
                        int total = 0;
                        while ((total += stream.read(languageData, total, size - total)) < size) {
                        }
                        stream.close();
                    } catch (IOException e) {
                        System.out.println(new StringBuffer().append("ERROR: Couldn't load babble file.").append(e)
                                .toString());
                    }
                    // From here on readWord takes words 12 and up from this stream.
                    languageStream = new DataInputStream(new ByteArrayInputStream(languageData));
                    break;
                }
                case 8:
                    // The sound prompt's first entry carries word code 43; choosing it turns sound
                    // on, anything else turns it off.
                    if (this.getSelectedCode() == 43) {
                        this.setSoundEnabled(true);
                    } else {
                        this.setSoundEnabled(false);
                    }
                    this.resetMenu();
                    break;
                case 10:
                case 11:
                    // Leaving list and choice screens removes their touch boxes in touch mode.
                    if (touchMode) {
                        this.clearTouchBoxes();
                    }
                    break;
                case 12:
                    if (touchMode) {
                        this.clearTouchBoxes();
                    }
                    break;
                case 13:
                case 14:
                    if (touchMode) {
                        this.clearTouchBoxes();
                    }
                    break;
                case 16:
                case 19:
                case 21:
                    this.releaseFirstImage();
                    break;
                default:
                    break;
            }
        } else {
            this.scene.leaveState(this.state, newState);
        }
        // History is recorded only when refreshMenu ran, history is allocated and an entry is
        // selected. If the leaving state already has an entry, the list is cut back to it and that
        // slot is overwritten; when full, the oldest entry is dropped, so with 20 of 20 used
        // entries 1 to 19 shift down and the new one goes last.
        if (this.historyDirty) {
            int leaving = this.state;
            if (this.historySize > 0 && this.menuCursor != -1) {
                int existing;
                if ((existing = this.findHistoryIndex(leaving)) != -1) {
                    this.historyCount = existing;
                }
                if (this.historyCount == this.historySize) {
                    // history full: drop the oldest entry
                    for (int i = 1; i < this.historySize; i++) {
                        this.historyStates[i - 1] = this.historyStates[i];
                        this.historyIndexes[i - 1] = this.historyIndexes[i];
                        this.historyValues[i - 1] = this.historyValues[i];
                    }
                    this.historyCount--;
                }
                this.historyStates[this.historyCount] = leaving;
                this.historyIndexes[this.historyCount] = this.menuCursor;
                this.historyValues[this.historyCount] = this.getSelectedCode();
                this.historyCount++;
            }
        }
        this.historyDirty = false;
        this.previousState = this.state;
        this.state = newState;
        if (newState < 1000) {
            switch (this.state) {
                case 1:
                    this.introDone = false;
                    this.setLabelIds(-1, -1);
                    // Loading is given 2 seconds; state 2 waits for this same deadline.
                    this.timerDeadline = this.elapsedTime + 2000L;
                    break;
                case 3: {
                    // Language picker: when the language-list property names exactly one language
                    // the picker is skipped; when it names none, or is absent, all five are
                    // offered; en-GB is also enabled by en-US. For example en-US plus fr-FR
                    // enables two entries and shows the menu.
                    int count = languageCodes.length;
                    this.languageEnabled = new boolean[count];
                    int found = 0;
                    int lastFound = -1;
                    String langList;
                    if ((langList = readProperty("C2M-LangList", null)) != null) {
                        for (int i = 0; i < count; i++) {
                            this.languageEnabled[i] = false;
                            if (langList.indexOf(languageCodes[i]) >= 0
                                    || languageCodes[i].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0
                                    || languageCodes[i].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0) {
                                this.languageEnabled[i] = true;
                                lastFound = i;
                                found++;
                            }
                        }
                    }
                    int chosen;
                    if (found == 1) {
                        chosen = lastFound;
                    } else {
                        if (found == 0) {
                            for (int i = 0; i < count; i++) {
                                this.languageEnabled[i] = true;
                            }
                        }
                        chosen = -1;
                    }
                    this.languageIndex = chosen;
                    if (chosen < 0) {
                        this.languageIndex = findLocaleIndex(null);
                        if (this.languageIndex < 0) {
                            this.languageIndex = 0;
                        }
                        // Each entry shows word 4 read in its own language, carries the language
                        // index as its value and leads to state 4.
                        int names = languageStrings[0].length;
                        this.openMenu(null, 0, -1, 0, 0, false);
                        for (int i = 0; i < names; i++) {
                            currentLanguage = (byte) i;
                            if (this.languageEnabled[i]) {
                                this.addMenuRaw(readWord(4), 4, i);
                            }
                        }
                        this.selectIndex(this.languageIndex);
                        currentLanguage = (byte) this.menuValues[this.menuCursor];
                        this.refreshAndRedraw();
                        break;
                    }
                    // Exactly one language: go straight on; the nested switch runs the state-3
                    // leave step, which loads that language's file.
                    this.changeState(4);
                    break;
                }
                case 4:
                    // From here on the rotate-back message uses the chosen language.
                    localeReady = true;
                    // Splash state 4 shows label 1 for 2 seconds when it is set, else moves on;
                    // state 5 then passes straight to 6.
                    if (this.labels[1] != null) {
                        this.loadLabelImage(0, 1);
                        this.setLabelIds(-1, -1);
                        this.timerDeadline = this.elapsedTime + 2000L;
                        break;
                    }
                    this.changeState(5);
                    break;
                case 5:
                    this.changeState(6);
                    break;
                case 6:
                    // Splash state 6 shows label 2 in the same way; state 7 loads label 3 whether
                    // or not it is set.
                    if (this.labels[2] != null) {
                        this.loadLabelImage(0, 2);
                        this.setLabelIds(-1, -1);
                        this.timerDeadline = this.elapsedTime + 2000L;
                        break;
                    }
                    this.changeState(7);
                    break;
                case 7:
                    this.loadLabelImage(0, 3);
                    this.setLabelIds(-1, -1);
                    this.timerDeadline = this.elapsedTime + 2000L;
                    break;
                case 8:
                    // Sound prompt: title word 42, entries 43 and 44 both lead to state 9, and the
                    // cursor starts on the current setting.
                    this.openMenu(42, -1, 9, 0, false);
                    this.addMenuText(43, 9);
                    this.addMenuText(44, 9);
                    this.selectIndex(this.soundOn ? 0 : 1);
                    this.refreshAndRedraw();
                    break;
                case 9:
                    // The intro is over; state 1000 hands control to the scene.
                    this.introDone = true;
                    this.changeState(1000);
                    break;
                case 10: {
                    // Builds the about text once: name, the version line (word 3, version, demo
                    // suffix), word 47, vendor, word 2, word 48, and words 0 and 1, plus any extra
                    // text from IntroScreen.aboutExtra.
                    if (this.dialogText == null) {
                        String name = midlet.getAppProperty("MIDlet-Name");
                        String version = midlet.getAppProperty("MIDlet-Version");
                        String vendor = midlet.getAppProperty("MIDlet-Vendor");
                        String demoSuffix = this.isDemo() ? "demo" : "";
                        StringBuffer buffer = new StringBuffer().append(name).append("\n\n");
                        this.dialogText = buffer.append(readWord(3)).append(" ").append(version).append(" ").append(demoSuffix)
                                .append("\n\n").append(readWord(47)).append("\n").append(vendor).append("\n")
                                .append(readWord(2)).append("\n\n").append(readWord(48)).append("\n\n").append(readWord(0))
                                .append(" ").append(readWord(1)).toString();
                        String extra;
                        if ((extra = IntroScreen.aboutExtra()) != null) {
                            this.dialogText = new StringBuffer().append(this.dialogText).append("\n\n").append(extra).toString();
                        }
                    }
                    // Shown as an auto-scrolling list that returns to the scene's main menu.
                    this.showList(readWord(49), this.dialogText, IntroScreen.menuState(0), true);
                    break;
                }
                case 11:
                    // Toggles sound and returns at once to the state IntroScreen.menuState(1)
                    // names.
                    this.setSoundEnabled(!this.soundOn);
                    this.changeState(IntroScreen.menuState(1));
                    break;
                case 13: {
                    String label;
                    // Buy info screen titled with the per-language label property, or word 60 when
                    // it is missing.
                    if ((label = this.readBuyLabel(false)) == null) {
                        label = readWord(60);
                    }
                    this.showList(label, readWord(36), IntroScreen.menuState(2), false);
                    break;
                }
                case 14:
                    this.showDialog(61, 37, IntroScreen.menuState(2));
                    break;
                case 15:
                    this.showDemo(false);
                    break;
                case 16:
                    // Buy confirmation: OK leads to state 20, cancel to the scene's main menu.
                    this.setChoices(readWord(46), 20, IntroScreen.menuState(0));
                    break;
                case 17:
                    try {
                        System.out.println("Entering exit start...");
                        this.stopAllSounds();
                        this.introDone = false;
                        // Exit confirmation: OK goes to the demo screen (18) in demo builds, else
                        // to the outro (19).
                        this.setChoices(readWord(46), this.isDemo() ? 18 : 19, IntroScreen.menuState(0));
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 18:
                    this.showDemo(true);
                    break;
                case 19:
                    System.out.println("entering outro...");
                    try {
                        // The outro with buy offer appears only when the buy-setup property
                        // mentions exit and a buy URL exists; otherwise it goes to the plain
                        // outro, state 21. The image comes from the per-language buy-image
                        // property, or label 4.
                        if (this.checkBuySetup(false) && this.getBuyUrl() != null) {
                            this.demoMode = true;
                            String buyImage = readProperty(new StringBuffer().append("C2M-BuyImage-").append(languageCodes[this.languageIndex]).toString(), null);
                            this.buyEnabled = true;
                            if (buyImage == null) {
                                if (this.labels == null && this.labels[4] == null || 0 != this.loadLabelImage(0, 4)) {
                                    this.buyEnabled = false;
                                }
                            } else if (!this.loadImage(0, buyImage)) {
                                this.buyEnabled = false;
                            }
                            // Without a buy image the splash from label 0 stands in, and the role
                            // 2 font is rebuilt in white or black to contrast with the state-21
                            // background; loadFont refuses a slot that is still filled, so the
                            // slot's fields are emptied first.
                            if (!this.buyEnabled) {
                                this.loadLabelImage(0, 0);
                                int color = this.scene.backgroundColor(21) == 0 ? 16777215 : 0;
                                if (this.slotIndexes[2] < 0) {
                                    this.slotIndexes[2] = 2;
                                }
                                int font = this.slotIndexes[2];
                                this.fontColors[font] = 0;
                                this.fonts[font] = null;
                                this.fontKeys[font] = 0;
                                this.bitmapFonts[font] = null;
                                this.imageNames[font] = null;
                                this.slotIndexes[2] = this.loadFont(this.slotIndexes[2], -1, 1879048721, color);
                            }
                            // demoMode was just set, so setSoftKeys shows the buy label on the
                            // left and EXIT on the right and sets a 5-second timeout.
                            this.setSoftKeys(9);
                            this.resetLayout();
                            break;
                        }
                        this.changeState(21);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 20:
                    this.stopAllSounds();
                    // The URL is kept so exitApp opens it on the way out.
                    this.pendingUrl = this.getBuyUrl();
                    this.changeState(22);
                    break;
                case 21:
                    // Plain outro: splash label 0 for 2 seconds, after which state 22 exits.
                    this.loadLabelImage(0, 0);
                    this.setLabelIds(-1, -1);
                    this.resetLayout();
                    this.timerDeadline = this.elapsedTime + 2000L;
                    break;
                case 22:
                    try {
                        this.exitApp();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                default:
                    break;
            }
        } else {
            this.scene.enterState(this.previousState, this.state);
        }
        // For example, entering 2005 sets queuedEvent to 2005; the next switch to 1001 moves 2005
        // into lastEvent and resets queuedEvent to 0.
        if (this.state != this.lastEvent) {
            this.lastEvent = this.queuedEvent;
            if (newState >= 2000) {
                this.queuedEvent = newState;
            } else {
                this.queuedEvent = 0;
            }
        }
        this.forceRedraw = true;
        this.needsPaint = true;
        // State 1900 silences everything and defers the restart; the following switch starts slot
        // 0 looping when sound is on.
        if (newState == 1900) {
            this.stopAllSounds();
            pendingStart = true;
            return;
        }
        if (this.soundOn && pendingStart) {
            this.playSound(0, true);
            pendingStart = false;
        }
    }

    public final int getSceneId() {
        return this.state;
    }

    /**
     * True for exactly the states 2, 4, 6, 7, 16, 19 and 21.
     */
    public static boolean isMenuState(int state) {
        if (state != 2 && state != 4 && state != 6 && state != 7 && state != 16 && state != 19 && state != 21) {
            return false;
        }
        return true;
    }

    /**
     * States 17 to 22 (exit, demo, outro and buy) count as dialogs: paint skips the scene overlay
     * for them and, in touch mode, handles taps on boxes 21 and 22.
     */
    public static boolean isDialogState(int state) {
        if (state >= 17 && state <= 22) {
            return true;
        }
        return false;
    }

    public static boolean isEventState(int state) {
        if (state >= 2000) {
            return true;
        }
        return false;
    }

    /**
     * Draws image slot 0 at the top-left for state 7 and centred otherwise: a 200 by 100 image on
     * 240 by 320 lands at (20, 110), since the subtraction binds before the shift. Nothing is
     * drawn when the slot is empty.
     */
    private void drawCentered(Painter painter, int screen, int unused) {
        if (this.images != null && this.images[0] != null) {
            if (screen == 7) {
                painter.drawImage(0, 0, 0, 20);
                return;
            }
            int imageWidth = this.getImageWidth(0);
            int imageHeight = this.getImageHeight(0);
            painter.drawImage(0, this.width - imageWidth >> 1, this.height - imageHeight >> 1, 20);
        }
    }

    /**
     * Ignored while the canvas is not shown. Restores the saved labels, adds the pause length to
     * pausedTime so timers carry on where they stopped (a timer with 1500 ms left still has 1500
     * ms), lets the scene resume and restarts the resume-flagged sound slot in scene states.
     */
    private void resume() {
        if (!this.isShown()) {
            return;
        }
        this.paused = false;
        if (!this.paused) {
            this.setLabelIds(this.resumeLeftLabelId, this.resumeRightLabelId);
        }
        this.pausedTime += System.currentTimeMillis() - this.pausedAt;
        if (this.scene != null) {
            this.scene.onResume();
        }
        if (this.soundPlayer != null && this.state >= 1000) {
            this.playSound(this.findSoundSlot(), true);
        }
        this.alwaysRepaint = true;
        this.needsPaint = true;
        this.forceRedraw = true;
        // savedLanguage is cleared before being copied, so currentLanguage gets -1, not the saved
        // value.
        if (this.savedLanguage >= 0) {
            this.savedLanguage = -1;
            currentLanguage = this.savedLanguage;
        }
    }

    /**
     * Fills the screen with the scene's colour for the given state.
     */
    public final void drawScene(Painter painter, int stateIndex) {
        painter.setColor(this.scene.backgroundColor(stateIndex));
        painter.fillRect(0, 0, this.width, this.height);
    }

    /**
     * Returns the slot on success and -1 on failure or when the slot already holds a font. A
     * negative fileIndex builds a system font from flags; otherwise labels[fileIndex] names a
     * bitmap font, shared with any slot that already loaded the same path, and a failed load falls
     * back to a system font.
     */
    public final int loadFont(int slot, int fileIndex, int flags, int color) {
        if (this.fonts[slot] == null && (this.bitmapFonts == null || this.bitmapFonts[slot] == null)) {
            boolean loaded;
            if (fileIndex < 0) {
                loaded = this.loadSystemFont(slot, flags, color);
            } else {
                String path = this.labels[fileIndex];
                this.bitmapFonts[slot] = null;
                if (!path.startsWith("/")) {
                    path = new StringBuffer().append("/").append(path).toString();
                }
                int existing;
                boolean found;
                if ((existing = this.findImageIndex(path)) >= 0) {
                    this.bitmapFonts[slot] = this.bitmapFonts[existing];
                    this.imageNames[slot] = path;
                    this.fontColors[slot] = 16777216;
                    found = true;
                } else {
                    BitmapFont font;
                    if (!(font = new BitmapFont(path)).loaded) {
                        found = false;
                    } else {
                        this.bitmapFonts[slot] = font;
                        this.imageNames[slot] = path;
                        this.fontColors[slot] = 16777216;
                        found = true;
                    }
                }
                loaded = found;
                if (!found) {
                    loaded = this.loadSystemFont(slot, flags, color);
                }
            }
            if (!loaded) {
                return -1;
            }
            return slot;
        }
        return -1;
    }

    /**
     * Returns 0 for -1, so layouts that use an unassigned role get no height for that line.
     */
    public final int fontHeight(int slot) {
        if (slot != -1) {
            if (this.bitmapFonts[slot] == null) {
                return this.fonts[slot].getHeight();
            }
            return this.bitmapFonts[slot].lineHeight;
        }
        return 0;
    }

    /**
     * Bitmap widths are indexed by the low byte of the character.
     */
    public final int charWidth(int slot, char c) {
        if (this.bitmapFonts[slot] == null) {
            return this.fonts[slot].charWidth(c);
        }
        return this.bitmapFonts[slot].charWidths[c & 0xff];
    }

    /**
     * For bitmap fonts the encoded text has a 4-byte header; widths are summed up to the first
     * line break and the trailing spacing removed, so widths 5, 6 and 5 with spacing 1 give 15.
     * Text that encodes to 4 bytes or fewer gives 0.
     */
    public final int stringWidth(int slot, String text) {
        if (this.bitmapFonts[slot] == null) {
            return this.fonts[slot].stringWidth(text);
        }
        BitmapFont font = this.bitmapFonts[slot];
        byte[] encoded = font.encode(text);
        int index = 4;
        int total = 0;
        int length = encoded.length;
        if (4 >= length) {
            return 0;
        }
        for (; index < length && encoded[index] != 10 && encoded[index] != 13; index++) {
            total += font.charWidths[encoded[index] & 0xff];
        }
        return total - font.charSpacing;
    }

    /**
     * System fonts give a Vector of line strings, bitmap fonts an encoded byte array with breaks
     * inserted by BitmapFont.wrap; callers pass the result back to the drawing and measuring
     * methods as it is. Null or empty text gives an empty Vector.
     */
    public final Object wrapText(int slot, String text, int maxWidth) {
        if (this.bitmapFonts[slot] == null) {
            Font font = this.fonts[slot];
            Vector lines = new Vector();
            int length;
            if ((length = text == null ? 0 : text.length()) == 0) {
                return lines;
            }
            char[] chars = text.toCharArray();
            int next = 0;
            while (true) {
                int start = next;
                int lineWidth = 0;
                int count = 1;
                while (true) {
                    int pos;
                    if ((pos = start + count - 1) >= length) {
                        if (start < length) {
                            lines.addElement(new String(chars, start, length - start));
                        }
                        lines.trimToSize();
                        return lines;
                    }
                    char c = chars[pos];
                    lineWidth += font.charWidth(c);
                    // A newline ends the line, and spaces at the start of the next line are
                    // skipped.
                    if (c == '\n') {
                        for (next = pos + 1; next < length && chars[next] == ' '; next++) {
                        }
                        lines.addElement(new String(chars, start, pos - start));
                        break;
                    }
                    // Characters are added while the width stays under maxWidth; reaching it ends
                    // the line.
                    if (lineWidth < maxWidth) {
                        count++;
                        continue;
                    }
                    // break at the last space, or mid-word if there is none
                    for (; pos > start && chars[pos] != ' '; pos--) {
                    }
                    if (chars[pos] == ' ') {
                        next = pos + 1;
                        lines.addElement(new String(chars, start, pos - start));
                        break;
                    }
                    // With no space in the line, it ends before the character that overflowed: at
                    // 6 pixels per character and maxWidth 31, abcdefgh splits into abcde and fgh,
                    // while hello world splits at the space into hello and world.
                    next = next + count - 1;
                    lines.addElement(new String(chars, start, next - start));
                    break;
                }
            }
        }
        byte[] encoded = this.bitmapFonts[slot].encode(text);
        this.bitmapFonts[slot].wrap(encoded, maxWidth);
        return encoded;
    }

    public final void drawWrappedText(Painter painter, int slot, Object text, int x, int y, int areaHeight, int anchor, int scroll) {
        painter.savedClipX = painter.graphics.getClipX();
        painter.savedClipY = painter.graphics.getClipY();
        painter.savedClipWidth = painter.graphics.getClipWidth();
        painter.savedClipHeight = painter.graphics.getClipHeight();
        painter.setClip(0, y, this.width, areaHeight);
        if (this.bitmapFonts[0] == null) {
            int lineHeight = this.fontHeight(0);
            int firstLine = scroll / lineHeight;
            int top = y - (scroll - firstLine * lineHeight);
            this.continuedLine = true;
            this.drawTextBlock(painter, 0, text, x, top, areaHeight, 17, firstLine);
            this.continuedLine = false;
        } else {
            byte[] encoded = (byte[]) text;
            this.bitmapFonts[0].draw(painter.graphics, encoded, x, y, -1, areaHeight, scroll, 17);
        }
        painter.graphics.setClip(painter.savedClipX, painter.savedClipY, painter.savedClipWidth, painter.savedClipHeight);
    }

    /**
     * Returns true when lines remain below the area. System fonts draw from firstLine while the
     * next line's top stays above y + areaHeight - lineHeight: with y 0, area 48 and 16-pixel
     * lines, lines at 0 and 16 are drawn and the third stops the loop; continuedLine moves the
     * start one line up and the limit one line down.
     */
    public final boolean drawTextBlock(Painter painter, int slot, Object text, int x, int y, int areaHeight, int anchor, int firstLine) {
        boolean more;
        if (this.bitmapFonts[slot] == null) {
            Vector lines = (Vector) text;
            painter.setColor(this.fontColors[slot]);
            Font font = this.fonts[slot];
            boolean truncated;
            if (lines != null && !lines.isEmpty()) {
                if (areaHeight < 0) {
                    areaHeight = painter.graphics.getClipHeight();
                }
                int lineY = y;
                int lineHeight = font.getHeight();
                if (firstLine < 0) {
                    firstLine = 0;
                }
                if (this.continuedLine && firstLine > 0) {
                    firstLine--;
                    lineY -= lineHeight;
                }
                painter.graphics.setFont(font);
                int line = firstLine;
                while (true) {
                    if (line >= lines.size()) {
                        truncated = false;
                        break;
                    }
                    if (lineY >= y + areaHeight + (this.continuedLine ? lineHeight : 0) - lineHeight) {
                        truncated = true;
                        break;
                    }
                    String lineText = (String) lines.elementAt(line);
                    painter.graphics.drawString(lineText, x, lineY, anchor);
                    lineY += lineHeight;
                    line++;
                }
            } else {
                truncated = false;
            }
            more = truncated;
        } else {
            byte[] encoded = (byte[]) text;
            int offset = firstLine * this.bitmapFonts[slot].lineHeight;
            // Bitmap fonts scroll by firstLine times the line height and report remaining text
            // through bit 0x400000 of the draw result.
            more = (this.bitmapFonts[slot].draw(painter.graphics, encoded, x, y, -1, areaHeight, offset, anchor) & 0x400000) > 0;
        }
        return more;
    }

    /**
     * Height in pixels of the text from firstLine onwards.
     */
    public final int measureFrom(int slot, Object text, int firstLine) {
        if (this.bitmapFonts[slot] == null) {
            return (((Vector) text).size() - firstLine) * this.fonts[slot].getHeight();
        }
        byte[] encoded = (byte[]) text;
        BitmapFont font;
        return (font = this.bitmapFonts[slot]).textHeight(encoded) - firstLine * font.lineHeight;
    }

    /**
     * Bitmap text counts the line-break bytes after the 4-byte header, plus one; header-only text
     * gives 0.
     */
    public final int countLines(int slot, Object text) {
        if (this.bitmapFonts[slot] == null) {
            return ((Vector) text).size();
        }
        byte[] encoded = (byte[]) text;
        int index = 4;
        int lines = 1;
        int length = encoded.length;
        if (4 >= length) {
            return 0;
        }
        for (; index < length; index++) {
            if (encoded[index] == 10 || encoded[index] == 13) {
                lines++;
            }
        }
        return lines;
    }

    public final void drawFontText(Painter painter, int slot, String text, int x, int y, int anchor) {
        if (this.bitmapFonts[slot] == null) {
            painter.setColor(this.fontColors[slot]);
            painter.graphics.setFont(this.fonts[slot]);
            // drawString does not accept vertical centring for text, so anchor 3 (both centrings)
            // becomes top-centred with y moved up by half the font height.
            if (anchor == 3) {
                y -= this.fonts[slot].getHeight() >> 1;
                anchor = 17;
            }
            painter.graphics.drawString(text, x, y, anchor);
            return;
        }
        byte[] encoded = this.bitmapFonts[slot].encode(text);
        this.bitmapFonts[slot].draw(painter.graphics, encoded, x, y, -1, -1, 0, anchor);
    }

    /**
     * Shortens text to fit maxWidth with a trailing .., measuring with font slot 2. Characters are
     * taken while they fit into maxWidth minus the width of ..; with 50 pixels, .. at 6 and
     * 8-pixel characters, five fit. If only the last character misses and it is narrower than ..,
     * the text is kept whole.
     */
    public final String truncateText(String text, int slot, int maxWidth) {
        int ellipsisWidth = this.stringWidth(2, "..");
        int remaining = maxWidth - ellipsisWidth;
        int length = text.length();
        int charW = 0;
        int index;
        for (index = 0; index < length && (charW = this.charWidth(2, text.charAt(index))) <= remaining; index++, remaining -= charW) {
        }
        if (charW < ellipsisWidth && index == length - 1) {
            index = length;
        }
        if (index == length) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append("..").toString();
    }

    /**
     * Builds a system font from a flag word whose top three bits must be 0x70000000; a slot with
     * the same flags shares its Font. Bits 0x80, 0x100, 0x200 pick the face, 0x2, 0x4, 0x8 bold,
     * italic, underlined, and 0x10, 0x20, 0x40 small, medium, large. For example 1879048721
     * (0x70000211) gives a small plain proportional font.
     */
    private boolean loadSystemFont(int slot, int flags, int color) {
        if ((flags & 0x70000000) != 1879048192) {
            return false;
        }
        this.fontColors[slot] = color;
        for (int i = 0; i < 16; i++) {
            if (this.fontKeys[i] == flags) {
                this.fonts[slot] = this.fonts[i];
                this.fontKeys[slot] = flags;
                return true;
            }
        }
        this.fontKeys[slot] = flags;
        // Masking clears the three marker bits so the tests below see only the feature bits.
        int bits = flags & 0x8fffffff;
        int face = 0;
        if ((bits & 0x10000080) != 0) {
            face = 0;
        } else if ((bits & 0x10000100) != 0) {
            face = 32;
        } else if ((bits & 0x10000200) != 0) {
            face = 64;
        }
        int style = 0;
        if ((bits & 0x40000001) != 0) {
            style = 0;
        }
        if ((bits & 0x40000002) != 0) {
            style = 1;
        }
        if ((bits & 0x40000004) != 0) {
            style |= 2;
        }
        if ((bits & 0x40000008) != 0) {
            style |= 4;
        }
        int size = 0;
        if ((bits & 0x20000010) != 0) {
            size = 8;
        } else if ((bits & 0x20000020) != 0) {
            size = 0;
        } else if ((bits & 0x20000040) != 0) {
            size = 16;
        }
        this.fonts[slot] = Font.getFont(face, style, size);
        return true;
    }

    /**
     * Finds the first slot whose bitmap font was loaded from this path.
     */
    private int findImageIndex(String imageName) {
        for (int i = 0; i < 16; i++) {
            if (imageName.equals(this.imageNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Assigns font slot slot to role index.
     */
    public final void setSlotIndex(int slot, int index) {
        this.slotIndexes[index] = slot;
    }

    /**
     * Sets the choice targets and labels (ids 3 and 4) before entering state 12; the text is
     * handed to the scene after the switch.
     */
    public final void setChoices(String text, int ok, int cancel) {
        this.actionOk = ok;
        this.actionCancel = cancel;
        this.setLabelIds(3, 4);
        this.changeState(12);
        this.scene.setChoiceText(text);
    }

    /**
     * Buy label from the per-language label property with backslash-u escapes decoded, or word 29
     * when it is absent or empty; optionally upper-cased, and a label over 16 characters is cut to
     * 15.
     */
    private String readBuyLabel(boolean uppercase) {
        String value = readProperty(new StringBuffer().append("C2M-Label-").append(languageCodes[this.languageIndex]).toString(), null);
        String label;
        if (value != null && value.length() != 0) {
            if (value.indexOf("\\u") >= 0) {
                // decode \\uXXXX escapes from the application property
                StringBuffer buffer = new StringBuffer(value);
                int i = 0;
                char[] hex = new char[4];
                // Each escape is replaced in place: the backslash becomes the decoded character
                // and the u with its four hex digits is deleted, so a six-character escape shrinks
                // to one character.
                do {
                    if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
                        buffer.getChars(i + 1, i + 5, hex, 0);
                        buffer.setCharAt(i - 1, (char) Integer.parseInt(new String(hex), 16));
                        buffer.delete(i, i + 5);
                    }
                } while (i < buffer.length());
                label = buffer.toString();
            } else {
                label = value;
            }
        } else {
            label = readWord(29);
        }
        if (uppercase) {
            label = label.toUpperCase();
        }
        if (label.length() > 16) {
            label = label.substring(0, 15);
        }
        return label;
    }

    /**
     * Per-language buy URL property; an empty value counts as missing.
     */
    private String getBuyUrl() {
        String url;
        if ((url = readProperty(new StringBuffer().append("C2M-URL-").append(languageCodes[this.languageIndex]).toString(), null)) != null && url.length() != 0) {
            return url;
        }
        return null;
    }

    /**
     * forMenu asks whether the buy-setup property mentions menu, otherwise whether it mentions
     * exit; no property means no.
     */
    private boolean checkBuySetup(boolean forMenu) {
        if (this.buySetup == null) {
            this.buySetup = readProperty("C2M-BuySetup", null);
        }
        if (this.buySetup != null && this.buySetup.length() != 0) {
            if (forMenu) {
                if (this.buySetup.indexOf("menu") > -1) {
                    return true;
                }
                return false;
            }
            if (this.buySetup.indexOf("exit") > -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the demo property once and caches the result; only a case-insensitive match with the
     * fixed unlock string makes this return false.
     */
    public final boolean isDemo() {
        if (this.demoState < 0) {
            this.demoState = 0;
            String value;
            if ((value = midlet.getAppProperty("C2M-Demo")) != null
                    && value.toLowerCase().compareTo("UNLOCK_CODE".toLowerCase()) == 0) {
                this.demoState = 1;
            }
        }
        if (this.demoState == 1) {
            return false;
        }
        return true;
    }

    /**
     * Demo text: words 32 and 33 unless they read NULL, each followed by a blank line, then word
     * 34 when a buy URL exists or word 35 otherwise.
     */
    private void showDemo(boolean demoMode) {
        this.demoMode = demoMode;
        String separator = "\n\n";
        String text = "";
        if (!"NULL".equals(readWord(32))) {
            text = new StringBuffer().append(text).append(readWord(32)).append(separator).toString();
        }
        if (!"NULL".equals(readWord(33))) {
            text = new StringBuffer().append(text).append(readWord(33)).append(separator).toString();
        }
        String message;
        if (this.getBuyUrl() != null) {
            message = new StringBuffer().append(text).append(readWord(34)).toString();
        } else {
            message = new StringBuffer().append(text).append(readWord(35)).toString();
        }
        new StringBuffer().append("demoInit(): text = ").append(message).toString();
        this.setSoftKeys(15);
        this.scene.setDemoText(message);
    }

    /**
     * With a buy URL and a label id other than 15, the left label is the upper-cased buy label
     * drawn from a string, with touch box 21 sized to it; with id 15 that label id is kept. The
     * right label is EXIT (id 1) in demo mode and id 2 otherwise, with touch box 22 or 24 over it.
     * Without a URL there is no left label.
     */
    private void setSoftKeys(int leftLabelId) {
        if (this.getBuyUrl() != null) {
            String left = null;
            if (leftLabelId != 15) {
                left = this.readBuyLabel(true);
                if (touchMode) {
                    int leftWidth = this.stringWidth(0, left);
                    int lineHeight = this.fontHeight(0);
                    this.setTouchBox(21, 0, this.height - lineHeight, leftWidth, lineHeight + 10);
                }
            }
            System.out.println(new StringBuffer().append("labelLeft: ").append(left).toString());
            if (left != null) {
                System.out.println("using softKeySet function... ");
                int rightId = this.demoMode ? 1 : 2;
                this.leftLabel = left;
                this.setLabelIds(-99, rightId);
                if (touchMode) {
                    int leftWidth = this.stringWidth(0, readWord(25));
                    int lineHeight = this.fontHeight(0);
                    this.setTouchBox(23, 0, this.height - lineHeight, leftWidth, lineHeight + 10);
                    int rightWidth = this.stringWidth(0, this.demoMode ? readWord(41) : readWord(68));
                    this.setTouchBox(this.demoMode ? 22 : 24, this.width - rightWidth, this.height - lineHeight, rightWidth, lineHeight + 10);
                }
            } else {
                this.setLabelIds(leftLabelId, this.demoMode ? 1 : 2);
                if (touchMode) {
                    int rightWidth = this.stringWidth(0, this.demoMode ? readWord(41) : readWord(68));
                    int lineHeight = this.fontHeight(0);
                    this.setTouchBox(this.demoMode ? 22 : 24, this.width - rightWidth, this.height - lineHeight, rightWidth, lineHeight + 10);
                }
            }
        } else {
            this.setLabelIds(-1, this.demoMode ? 1 : 2);
            if (touchMode && this.demoMode) {
                int rightWidth = this.stringWidth(0, this.demoMode ? readWord(41) : readWord(68));
                int lineHeight = this.fontHeight(0);
                this.setTouchBox(this.demoMode ? 22 : 24, this.width - rightWidth, this.height - lineHeight, rightWidth, lineHeight + 10);
            }
        }
        // Demo screens time out after 5 seconds; 0 turns the timeout off.
        if (this.demoMode) {
            this.timerDeadline = this.elapsedTime + 5000L;
            return;
        }
        this.timerDeadline = 0L;
    }

    /**
     * The left soft key with a buy URL goes to the buy step (20); the right soft key, or the back
     * bit 1048576 on demo screens, goes to nextState, as does an expired deadline.
     */
    private void checkTimeouts(int nextState) {
        if (this.getBuyUrl() != null && this.isActionHeld(131072)) {
            this.changeState(20);
        }
        if (this.isActionHeld(262144) || this.demoMode && this.isActionHeld(1048576)) {
            this.changeState(nextState);
        }
        if (this.timerDeadline != 0L && this.elapsedTime >= this.timerDeadline) {
            this.changeState(nextState);
        }
    }

    /**
     * True when a buy URL exists and the setup mentions exit.
     */
    public final boolean hasBuyLink() {
        if (this.getBuyUrl() != null && this.checkBuySetup(false)) {
            return true;
        }
        return false;
    }

    public final boolean isBuyEnabled() {
        return this.buyEnabled;
    }

    /**
     * Menu with a word as title, left label 0 (SELECT) and the given right label.
     */
    public final void openMenu(int titleId, int rightLabelId, int leftAction, int rightAction, boolean backKeyEnabled) {
        this.openMenu(readWord(titleId), 0, rightLabelId, leftAction, rightAction, backKeyEnabled);
    }

    /**
     * menuReady lets the left soft key activate the selected entry.
     */
    public final void openMenu(String title, int leftLabelId, int rightLabelId, int leftAction, int rightAction, boolean backKeyEnabled) {
        this.setMenu(title, leftLabelId, rightLabelId, leftAction, rightAction, backKeyEnabled, 4128);
        this.menuReady = true;
    }

    /**
     * Empties the menu and selection, drops the pending history record and, in touch mode, all
     * touch boxes.
     */
    private void resetMenu() {
        this.menuDirty = false;
        this.menuCount = 0;
        this.menuScroll = 0;
        this.menuCursor = -1;
        this.firstEnabled = -1;
        this.lastEnabled = -1;
        this.arrowFlags = 0;
        this.rightAction = 0;
        this.leftAction = 0;
        for (int i = 0; i < 32; i++) {
            this.menuLabels[i] = null;
            this.menuActions[i] = 0;
            this.menuValues[i] = 0;
        }
        this.menuTitle = null;
        this.historyDirty = false;
        if (touchMode) {
            this.clearTouchBoxes();
        }
        System.gc();
    }

    public final void addMenuText(int textId, int action) {
        this.addMenuRaw(readWord(textId), action, textId);
    }

    public final void addMenuEntry(String label, int action) {
        this.addMenuRaw(label, action, -1);
    }

    /**
     * Entries beyond 32 are dropped. An action of 0 makes an entry unselectable; the first
     * selectable one becomes the cursor. The menu must be refreshed again before it takes input.
     */
    public final void addMenuRaw(String label, int action, int value) {
        if (this.menuCount < 32) {
            this.menuLabels[this.menuCount] = label;
            this.menuActions[this.menuCount] = action;
            this.menuValues[this.menuCount] = value;
            if (action != 0) {
                if (this.firstEnabled < 0) {
                    this.firstEnabled = this.menuCount;
                    this.menuCursor = this.menuCount;
                }
                this.lastEnabled = this.menuCount;
            }
            this.menuCount++;
            this.menuDirty = false;
        }
    }

    public final String getMenuTitle() {
        return this.menuTitle;
    }

    public final int getSelected() {
        return this.menuCursor;
    }

    /**
     * -1 when nothing is selected.
     */
    public final int getSelectedCode() {
        if (this.menuCursor < 0) {
            return -1;
        }
        return this.menuValues[this.menuCursor];
    }

    public final String getMenuLabel(int index) {
        return this.menuLabels[index];
    }

    /**
     * Only selectable entries in range are accepted; the menu is then laid out again.
     */
    private void selectIndex(int index) {
        if (index >= 0 && index < this.menuCount && this.menuActions[index] > 0) {
            this.menuCursor = index;
            this.refreshMenu();
        }
    }

    public final int getScrollRow() {
        return this.menuScroll;
    }

    public final int getVisibleRows() {
        return this.visibleRows;
    }

    public final void setVisibleRows(int rows) {
        this.visibleRows = rows;
        if (this.visibleRows > this.menuCount) {
            this.visibleRows = this.menuCount;
        }
        this.refreshMenu();
    }

    public final int getMenuCount() {
        return this.menuCount;
    }

    /**
     * Lays out the menu for input: rows default to 4, the cursor remembered for this state is
     * restored if its stored code still matches (else the first selectable entry), history after
     * that entry is discarded, and the view scrolls so the cursor shows, e.g. cursor 6 with 4 rows
     * gives scroll 3.
     */
    private void refreshMenu() {
        if (this.menuCount == 0) {
            this.menuDirty = false;
            return;
        }
        if (this.visibleRows < 0) {
            this.visibleRows = 4;
        }
        if (this.visibleRows == 0) {
            this.menuDirty = false;
            return;
        }
        int entry;
        if ((entry = this.findHistoryIndex(this.state)) != -1) {
            // restore the cursor remembered for this state
            this.menuCursor = this.historySize > 0 && entry < this.historyCount ? this.historyIndexes[entry] : -1;
            int code = this.getSelectedCode();
            if (code != (this.historySize > 0 && entry < this.historyCount ? this.historyValues[entry] : -1) || this.menuCursor >= this.menuCount) {
                this.menuCursor = this.firstEnabled;
            }
            this.historyCount = entry + 1;
        }
        this.menuScroll = 0;
        while (this.menuCursor > this.menuScroll + this.visibleRows - 1) {
            this.menuScroll++;
        }
        this.updateArrows();
        if (this.menuCount <= 2) {
            this.wrapEnabled = this.wrapDefault;
        }
        this.menuDirty = true;
        this.historyDirty = true;
    }

    /**
     * Runs once per tick in menu states after refreshMenu. Touch: box 3 moves down and box 2 up,
     * once per touch; boxes 6 and up are rows, where a first tap selects and a second tap on the
     * same row activates. Keys: up and down skip unselectable entries and wrap when enabled; with
     * no selectable entry they scroll the view. Then the activation mask and the soft keys are
     * checked.
     */
    public final void handleInput() {
        if (this.menuDirty && this.menuCount != 0) {
            this.arrowFlags = this.wrapEnabled ? 17 : 0;
            boolean up = this.isActionHeld(8196);
            boolean down = this.isActionHeld(33024);
            if (this.touching) {
                if (!this.dragLatch) {
                    int hit = -1;
                    if (touchMode) {
                        for (int box = 0; box < this.touchBoxCount; box++) {
                            if (this.isTouchBoxHit(box)) {
                                hit = box;
                                break;
                            }
                        }
                    }
                    if (this.moveLatch && hit == 3) {
                        if (this.menuScroll + this.visibleRows < this.menuCount) {
                            this.menuScroll++;
                            this.menuCursor++;
                            this.needsPaint = true;
                        } else if (this.menuCursor < this.menuCount - 1) {
                            this.menuCursor++;
                            this.needsPaint = true;
                        }
                        this.moveLatch = false;
                    } else if (this.moveLatch && hit == 2) {
                        if (this.menuScroll > 0) {
                            this.menuScroll--;
                            this.menuCursor--;
                            this.needsPaint = true;
                        } else if (this.menuCursor > 0) {
                            this.menuCursor--;
                            this.needsPaint = true;
                        }
                        this.moveLatch = false;
                    } else if (hit >= 6 && hit != -1) {
                        // boxes from 6 on are the visible menu rows
                        hit -= 6;
                        // Row boxes count from the first visible row, so box 8 with scroll 3
                        // targets entry 5.
                        if (hit <= this.lastEnabled && this.menuActions[this.menuCursor] > 0) {
                            this.scene.feedback(4);
                            int target = hit + this.menuScroll;
                            if (this.menuCursor != target) {
                                this.menuCursor = target;
                                this.needsPaint = true;
                            } else if (this.moveLatch) {
                                this.changeState(this.menuActions[this.menuCursor]);
                                this.dragLatch = true;
                                this.needsPaint = true;
                            }
                            this.moveLatch = false;
                        }
                    }
                }
            } else {
                this.moveLatch = true;
                this.dragLatch = false;
            }
            if (this.menuCursor >= 0) {
                if (down) {
                    if (this.menuCursor < this.lastEnabled) {
                        // Moves past entries with action 0 and scrolls until the cursor is in
                        // view.
                        do {
                            this.menuCursor++;
                        } while (this.menuActions[this.menuCursor] <= 0);
                        while (this.menuCursor > this.menuScroll + this.visibleRows - 1) {
                            this.menuScroll++;
                        }
                    } else if (this.wrapEnabled) {
                        this.menuCursor = this.firstEnabled;
                        this.menuScroll = 0;
                    }
                    this.scene.feedback(2);
                }
                if (up) {
                    if (this.menuCursor > this.firstEnabled) {
                        do {
                            this.menuCursor--;
                        } while (this.menuActions[this.menuCursor] <= 0);
                        while (this.menuCursor < this.menuScroll) {
                            this.menuScroll--;
                        }
                    } else if (this.wrapEnabled) {
                        this.menuCursor = this.lastEnabled;
                        // Wrapping up lands on the last selectable entry with the last page in
                        // view, never at a negative scroll.
                        this.menuScroll = this.menuCount - this.visibleRows;
                        if (this.menuScroll < 0) {
                            this.menuScroll = 0;
                        }
                    }
                    this.scene.feedback(1);
                }
                if (touchMode) {
                    this.needsPaint = true;
                }
            } else {
                if (down) {
                    if (this.menuScroll < this.menuCount - this.visibleRows) {
                        this.menuScroll++;
                    }
                    this.scene.feedback(2);
                }
                if (up) {
                    if (this.menuScroll > 0) {
                        this.menuScroll--;
                    }
                    this.scene.feedback(1);
                }
            }
            this.updateArrows();
            // Activation returns at once so the soft keys are not checked against the new state in
            // the same tick.
            if (this.isActionHeld(this.menuKeyMask)) {
                this.changeState(this.menuActions[this.menuCursor]);
                return;
            }
            this.updateSoftKeyActions();
        }
    }

    /**
     * With a cursor, 0x10 means it can move up and 1 that it can move down; wrapping sets both
     * from the start.
     */
    private void updateArrows() {
        this.arrowFlags = this.wrapEnabled ? 17 : 0;
        if (this.menuCursor >= 0) {
            if (this.menuCursor > this.firstEnabled) {
                this.arrowFlags |= 0x10;
            }
            if (this.menuCursor < this.lastEnabled) {
                this.arrowFlags |= 1;
            }
        } else {
            if (this.menuScroll > 0) {
                this.arrowFlags |= 1;
            }
            if (this.menuScroll < this.menuCount - this.visibleRows) {
                this.arrowFlags |= 0x10;
            }
        }
    }

    public final void refreshAndRedraw() {
        this.refreshMenu();
        this.scene.menuChanged();
    }

    /**
     * Main menu: about (word 50, state 10), then a buy entry when the setup mentions menu and a
     * URL exists (word 30 to the demo screen in demo builds, else the buy label to state 16), then
     * exit (word 41, state 17).
     */
    protected final void buildMainMenu() {
        this.addMenuText(50, 10);
        if (this.checkBuySetup(true) && this.getBuyUrl() != null) {
            if (this.isDemo()) {
                this.addMenuText(30, 15);
            } else {
                this.addMenuRaw(this.readBuyLabel(false), 16, -1);
            }
        }
        this.addMenuText(41, 17);
    }

    /**
     * Adds a single buy entry under the same conditions, leading to state 14 in demo builds and 13
     * otherwise.
     */
    protected final void buildBuyMenu() {
        if (this.checkBuySetup(true) && this.getBuyUrl() != null) {
            if (this.isDemo()) {
                this.addMenuText(30, 14);
                return;
            }
            this.addMenuRaw(this.readBuyLabel(false), 13, -1);
        }
    }

    /**
     * A negative titleId gives an untitled dialog.
     */
    public final void showDialog(int titleId, int textId, int backAction) {
        this.showList(titleId >= 0 ? readWord(titleId) : null, readWord(textId), backAction, false);
    }

    /**
     * Shows text as a list: no left label, right label 2 returning to backAction, and activation
     * mask 0 so fire does nothing. The scene wraps the text and reports the scroll range through
     * setListRange.
     */
    public final void showList(String title, String text, int backAction, boolean autoScroll) {
        this.setMenu(title, -1, 2, 0, backAction, true, 0);
        this.listText = text;
        this.listMin = 0;
        this.listMax = 0;
        this.listScroll = 0;
        this.autoScroll = autoScroll;
        this.listData = this.scene.wrapListText(this.listText, title);
        this.scrollStart = this.elapsedTime;
    }

    /**
     * Whatever the scene's wrapListText returned for the current list.
     */
    public final Object getListData() {
        return this.listData;
    }

    public final void setListRange(int min, int max) {
        this.listMin = min;
        this.listMax = max;
    }

    public final int getListScroll() {
        return this.listScroll;
    }

    /**
     * True while the manual scroll is below its maximum, listMax - listMin.
     */
    public final boolean canScrollDown() {
        if (this.listScroll < this.listMax - this.listMin) {
            return true;
        }
        return false;
    }

    /**
     * Scrolls only when the scene set a non-empty range. Auto mode starts after scrollDelay and
     * leaves for rightAction once listScroll passes listMax lines in pixels; manual mode moves one
     * step per touched tick or key press and clamps to 0 up to listMax - listMin. Soft keys are
     * checked every tick.
     */
    public final void updateList() {
        if (this.listMin < this.listMax) {
            if (this.autoScroll) {
                int lineHeight = this.fontHeight(this.slotIndexes[4]);
                int step;
                if ((step = this.scrollStep) < 0) {
                    // a negative step means one pixel every -step frames
                    if (this.frameCount % -step == 0L) {
                        step = 1;
                    } else {
                        step = 0;
                    }
                }
                // Touch mode always scrolls one pixel per tick.
                if (touchMode) {
                    step = 1;
                }
                if (this.elapsedTime > this.scrollStart + this.scrollDelay) {
                    this.listScroll += step;
                }
                if (this.listScroll > this.listMax * lineHeight) {
                    this.changeState(this.rightAction);
                }
                this.needsPaint = true;
            } else {
                if (touchMode) {
                    if (instance.isTouchBoxHit(3)) {
                        this.listScroll++;
                        this.needsPaint = true;
                    } else if (instance.isTouchBoxHit(2)) {
                        this.listScroll--;
                        this.needsPaint = true;
                    } else {
                        boolean up = this.isActionHeld(8196);
                        if (this.isActionHeld(33024)) {
                            this.listScroll++;
                            this.scene.feedback(16);
                        }
                        if (up) {
                            this.listScroll--;
                            this.scene.feedback(16);
                        }
                    }
                } else {
                    boolean up = this.isActionHeld(8196);
                    if (this.isActionHeld(33024)) {
                        this.listScroll++;
                        this.scene.feedback(16);
                    }
                    if (up) {
                        this.listScroll--;
                        this.scene.feedback(16);
                    }
                }
                int maxScroll = this.listMax - this.listMin;
                if (this.listScroll > maxScroll) {
                    this.listScroll = maxScroll;
                }
                if (this.listScroll < 0) {
                    this.listScroll = 0;
                }
            }
        }
        this.updateSoftKeyActions();
    }

    public final boolean isAutoScroll() {
        return this.autoScroll;
    }

    /**
     * Info screen whose right soft key leads to state 1001, a scene state.
     */
    public final void showInfoScreen() {
        this.setMenu(readWord(70), -1, 2, 0, 1001, true, 4128);
    }

    /**
     * Every menu or list starts from an empty model; labels are set last so they show at once.
     */
    private void setMenu(String title, int leftLabelId, int rightLabelId, int leftAction, int rightAction, boolean backKeyEnabled, int keyMask) {
        this.resetMenu();
        this.menuTitle = title;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        this.backKeyEnabled = backKeyEnabled;
        this.menuKeyMask = keyMask;
        this.wrapEnabled = true;
        this.setLabelIds(leftLabelId, rightLabelId);
    }

    /**
     * Left soft key acts only while a label is shown, going to leftAction or, when that is 0 on an
     * openMenu menu, to the selected entry. The right soft key and the back bit go to rightAction;
     * the activation mask goes to leftAction.
     */
    public final void updateSoftKeyActions() {
        if (this.isActionHeld(131072) && this.leftLabelId != -1) {
            this.scene.feedback(4);
            if (this.leftAction != 0) {
                this.changeState(this.leftAction);
            } else if (this.menuReady && this.menuCursor >= 0 && this.menuCursor < this.menuCount) {
                this.changeState(this.menuActions[this.menuCursor]);
            }
        }
        if (this.isActionHeld(262144) && this.rightLabelId != -1) {
            this.scene.feedback(8);
            if (this.rightAction != 0) {
                this.changeState(this.rightAction);
            }
        }
        if (this.isActionHeld(1048576) && this.backKeyEnabled && this.rightAction != 0) {
            this.scene.feedback(8);
            this.changeState(this.rightAction);
        }
        if (this.isActionHeld(this.menuKeyMask) && this.leftAction != 0) {
            this.scene.feedback(4);
            this.changeState(this.leftAction);
        }
    }

    /**
     * Turns history on with 20 entries; without it refreshMenu restores nothing.
     */
    public final void allocateHistory() {
        this.historyStates = new int[20];
        this.historyIndexes = new int[20];
        this.historyValues = new int[20];
        this.historySize = 20;
        this.historyCount = 0;
    }

    private int findHistoryIndex(int stateId) {
        if (this.historySize > 0) {
            for (int i = 0; i < this.historyCount; i++) {
                if (this.historyStates[i] == stateId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Saves the settings record (byte 0 is 1, then sound and music as 0 or 1). Turning sound on
     * replays the pending sound once the sound prompt has been reached (state 8 or later); turning
     * it off stops everything if it was on.
     */
    public final void setSoundEnabled(boolean enabled) {
        boolean wasOn = this.soundOn;
        this.soundOn = enabled;
        byte[] settings = new byte[3];
        settings[0] = 1;
        settings[1] = (byte) (this.soundOn ? 1 : 0);
        settings[2] = (byte) (this.musicOn ? 1 : 0);
        writeRecord(0, settings);
        if (this.soundOn) {
            if (this.pendingSound >= 0 && this.state >= 8 && -1 != this.pendingSound) {
                this.playSound(this.pendingSound, true);
                return;
            }
        } else if (wasOn) {
            this.stopAllSounds();
        }
    }

    public final boolean isSoundEnabled() {
        return this.soundOn;
    }

    /**
     * Game save data lives in record index 1, apart from the settings in index 0.
     */
    public static void saveData(byte[] data) {
        writeRecord(1, data);
    }

    public static byte[] loadData() {
        return readRecord(1);
    }

    /**
     * Each index has its own record store holding one record: the first write adds it and later
     * writes overwrite record 1. Failures are swallowed.
     */
    private static void writeRecord(int index, byte[] data) {
        try {
            String recordName = new StringBuffer().append(saveRecordName).append("_").append(index).toString();
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            new StringBuffer().append("savedataWrite() - Exception: ").append(e.toString()).toString();
        }
    }

    /**
     * Returns null when the store does not exist; other failures also leave null.
     */
    private static byte[] readRecord(int index) {
        byte[] data = null;
        try {
            String recordName = new StringBuffer().append(saveRecordName).append("_").append(index).toString();
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordName, false)) == null) {
                return null;
            }
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            new StringBuffer().append("savedataRead() - Exception: ").append(e.toString()).toString();
        }
        return data;
    }

    /**
     * Returns the slot, or -1 when the label is unset or the image fails to load.
     */
    public final int loadLabelImage(int slot, int labelIndex) {
        String fileName;
        if ((fileName = this.labels[labelIndex]) == null) {
            return -1;
        }
        if (!this.loadImage(slot, fileName)) {
            return -1;
        }
        return slot;
    }

    public final void releaseImage(int index) {
        this.images[index] = null;
        System.gc();
    }

    /**
     * Frees slot 0 so the next splash can load into it.
     */
    private void releaseFirstImage() {
        if (0 >= this.images.length) {
            return;
        }
        this.images[0] = null;
        System.gc();
    }

    public final Image getImage(int index) {
        return this.images[index];
    }

    public final boolean hasImage(int index) {
        if (this.images[index] != null) {
            return true;
        }
        return false;
    }

    public final int getImageWidth(int index) {
        return this.images[index].getWidth();
    }

    public final int getImageHeight(int index) {
        return this.images[index].getHeight();
    }

    /**
     * Loads name.png with a leading slash added. Except for the two card sheets, and only when
     * configured, images are scaled by the screen size relative to 240 by 320, e.g. 360 by 640
     * gives 150 and 200 percent, turned into factors through SoftFloat.
     */
    private boolean loadImage(int index, String fileName) {
        if (!fileName.startsWith("/")) {
            fileName = new StringBuffer().append("/").append(fileName).toString();
        }
        try {
            this.images[index] = Image.createImage(new StringBuffer().append(fileName).append(".png").toString());
            if (fileName.equals("/cards") || fileName.equals("/cards_dark")) {
                return true;
            }
            if (ConfigReader.scaleImages && ConfigReader.customScreenSize && this.images[index] != null) {
                // scale artwork made for 240x320 to the configured screen
                Image original = this.images[index];
                int widthPercent = ConfigReader.screenWidth * 100 / 240;
                int heightPercent = ConfigReader.screenHeight * 100 / 320;
                int originalWidth = original.getWidth();
                int originalHeight = original.getHeight();
                int widthScale = SoftFloat.divide(widthPercent, 100);
                int heightScale = SoftFloat.divide(heightPercent, 100);
                Image scaled = ImageUtil.scale(original, SoftFloat.multiply(originalWidth, widthScale), SoftFloat.multiply(originalHeight, heightScale));
                this.images[index] = scaled;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers a sound slot once, for empty slots with a set label only. Names starting /beep, or
     * any name when there is no player, are marked as tones; others get a player, shared from
     * another slot with the same name when that one is loaded (failing if it is not), else loaded
     * fresh. Returns the slot or -1.
     */
    public final int registerSound(int index, int labelIndex, int flags) {
        if (index >= 0 && index < 24 && this.soundNames[index] == null) {
            String name;
            if ((name = this.labels[labelIndex]) != null && name != "") {
                if (!name.startsWith("/")) {
                    name = new StringBuffer().append("/").append(name).toString();
                }
                this.soundNames[index] = name;
                this.soundFlags[index] = flags;
                if (!name.startsWith("/beep") && this.soundPlayer != null) {
                    for (int i = 0; i < 24; i++) {
                        if (i != index && name.equals(this.soundNames[i])) {
                            // share the already loaded player
                            SoundPlayer player = this.soundPlayer;
                            boolean shared;
                            if (player.players[i] == null) {
                                shared = false;
                            } else {
                                player.players[index] = player.players[i];
                                shared = true;
                            }
                            if (!shared) {
                                return -1;
                            }
                            return index;
                        }
                    }
                    if (!this.soundPlayer.loadPlayer(index)) {
                        return -1;
                    }
                    return index;
                }
                this.soundFlags[index] |= 0x40000;
                return index;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Plays slot 2 once.
     */
    public final void playSoundOn() {
        this.playSound(2, false);
    }

    /**
     * Starts slot 0 looping.
     */
    public final void playSoundOff() {
        this.playSound(0, true);
    }

    /**
     * Slots flagged 0x20000 or 0x40000 (tone) are left alone.
     */
    public final void stopMusic() {
        if ((this.soundFlags[0] & 0x60000) != 0) {
            return;
        }
        if (this.soundPlayer != null) {
            this.soundPlayer.stopPlayer(0);
        }
    }

    public final void stopAllSounds() {
        if (this.soundPlayer != null) {
            this.soundPlayer.stopAll();
        }
    }

    /**
     * Remembers the resume-flagged slot as the pending sound for when sound is switched back on,
     * or forgets it.
     */
    final void setLoadedFlag(boolean remember) {
        this.pendingSound = -1;
        if (remember) {
            this.pendingSound = this.findSoundSlot();
        }
    }

    final void setPendingFlag(boolean flag) {
        this.keepAlive = flag;
    }

    public final String getSoundName(int index) {
        return this.soundNames[index];
    }

    /**
     * Hides the internal flags above bit 15.
     */
    public final int getSoundFlags(int index) {
        return this.soundFlags[index] & 0xffff;
    }

    public final boolean isPendingFlag() {
        return this.keepAlive;
    }

    /**
     * Needs sound on and the intro finished. Tone slots, or a missing player, give a short beep;
     * otherwise the player is told the slot and loop mode and run on a new thread.
     */
    private void playSound(int slot, boolean loop) {
        if (this.soundOn && this.introDone) {
            if (slot == -1) {
                return;
            }
            if ((this.soundFlags[slot] & 0x40000) != 0) {
                playTone();
                return;
            }
            if (this.soundPlayer == null) {
                playTone();
                return;
            }
            SoundPlayer player = this.soundPlayer;
            player.index = slot;
            player.loops[slot] = loop;
            new Thread(player).start();
        }
    }

    /**
     * Beeps note 64 (E above middle C) for 200 ms at volume 70; failures are ignored.
     */
    private static void playTone() {
        try {
            Manager.playTone(64, 200, 70);
        } catch (Exception e) {
        }
    }

    /**
     * First registered slot with the resume flag 0x10000, or -1.
     */
    private int findSoundSlot() {
        for (int i = 0; i < 24; i++) {
            if (this.soundNames[i] != null && (this.soundFlags[i] & 0x10000) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static String getWord(int wordIndex) {
        return readWord(wordIndex);
    }

    /**
     * Device locale to language index: an exact case-insensitive match such as de-de gives 2;
     * otherwise a match on the first two letters gives the index with 0x8000 set; no match or no
     * locale gives -1.
     */
    private static int findLocaleIndex(String unused) {
        int index = -1;
        String locale;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
            locale = null;
        }
        if (locale != null) {
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                // only the language part matches
                for (int i = 0; i < languageCodes.length; i++) {
                    if (languageCodes[i].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                        return i | 0x8000;
                    }
                }
                return index;
            }
            return index;
        }
        return index;
    }

    /**
     * Words 0 to 3 are fixed, 4 to 11 come from the built-in table, and from 12 on the language
     * file holds an int per word: word w reads the int at byte (w - 12) * 4, skips that many
     * further bytes, skips 2 and reads a UTF string. Read errors give null.
     */
    private static String readWord(int wordIndex) {
        try {
            if (wordIndex <= 3) {
                return fixedStrings[wordIndex];
            }
            if (wordIndex <= 11) {
                return languageStrings[wordIndex - 4][currentLanguage];
            }
            wordIndex -= 12;
            languageStream.reset();
            languageStream.skip(wordIndex << 2);
            languageStream.skip(languageStream.readInt());
            languageStream.skip(2L);
            return languageStream.readUTF();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Couldn't find word ").append(wordIndex).append(" ").append(e)
                    .toString());
            return null;
        }
    }

    /**
     * Host canvas size, bypassing the overridden getWidth and getHeight.
     */
    private int superWidth() {
        return super.getWidth();
    }

    private int superHeight() {
        return super.getHeight();
    }
}
