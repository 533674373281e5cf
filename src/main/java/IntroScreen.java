import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's own scene: fonts, art and sounds, the painting of GameScreen's screens, the menus from
 * state 1000 on, and the card tables through the one GinGameScreen (states from 2000).
 */
public final class IntroScreen {
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    int selectedGame;
    // guide bits: 2 gin, 4 hearts, 8 spades
    int guideFlags = 14;
    int guideScrollMax;
    int headerHeight;
    int heartsWins, heartsLosses, spadesWins, spadesLosses, ginWins, ginLosses;
    // 0 easy, 1 normal, 2 hard, handed to the table at each start
    int difficulty = 1;

    // The scene's states: 1000 main menu, 1001 options, 1002 stats, 1003 the difficulty toggle,
    // 1004 + game - 1 the guide toggle of game 1 hearts, 2 spades, 3 gin, 1010 + game starts that
    // game, 1900 the in-game menu, 1902 the way out of a game; the tables from 2000.

    // label index = art or sound name, see setLabels
    private static final String[] labels = {"splash", "logo", "title", "intro", "buy", "table", "avatar", "avatar_on", "bar",
            "cards", "cards_dark", "button", "badge", "guide", "emotes", "arrows", "cursor", "hints", "beep_music",
            "beep_select"};
    // the table art: image ids, loaded from labels 5 to 17 in this order
    private static final int[] tableImages = {1, 3, 4, 6, 8, 9, 10, 11, 12, 13, 14, 16, 19};

    // font slots; 0 to 2 are the ones GinGameScreen picks with setFont
    private static final int fontDark = 0;
    private static final int fontLight = 1;
    private static final int fontBold = 2;
    private static final int fontKeys = 3;
    private static final int fontText = 4;
    private static final int fontTitle = 5;
    // system font keys: 0x70000000 marks a system font, then style (1 plain, 2 bold) and size (0x10
    // small, 0x20 medium, 0x40 large)
    private static final int smallPlainFont = 0x70000011;
    private static final int smallBoldFont = 0x70000012;
    private static final int mediumPlainFont = 0x70000021;
    private static final int largeBoldFont = 0x70000042;

    private static final int backdropTopColor = 0x1d5a2e;
    private static final int backdropBottomColor = 0x061a0c;
    private static final int boxBorderColor = 0x7b0909;
    // room kept for the up and down arrows, and the bottom strip GameScreen reads as soft keys
    private static final int arrowSpace = 14;
    private static final int softKeyStrip = 30;

    private GameScreen engine;
    private GinGameScreen table = null;
    private int font = 0;
    private int optionsBack = 1000;
    // the table scene left for the in-game menu, and its soft keys
    private int gameState;
    private int gameLeftKey;
    private int gameRightKey;
    private Object choiceLines = null;
    private Object demoLines = null;
    private Object guideLines = null;

    static final int menuState(int which) {
        // 0 main menu, 1 where the sound toggle returns, 2 where the buy texts return
        if (which == 1) {
            return 1001;
        }
        return 1000;
    }

    static final String aboutExtra() {
        return null;
    }

    static final String getHeaderText() {
        return null;
    }

    static final void drawBackdrop(Painter g, int topColor, int bottomColor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // vertical gradient in 4 px bands
        for (int y = 0; y < screenHeight; y += 4) {
            int r = blend(topColor >> 16 & 0xff, bottomColor >> 16 & 0xff, y);
            int gr = blend(topColor >> 8 & 0xff, bottomColor >> 8 & 0xff, y);
            int b = blend(topColor & 0xff, bottomColor & 0xff, y);
            g.setColor(r, gr, b);
            g.fillRect(0, y, screenWidth, 4);
        }
    }

    private static int blend(int from, int to, int y) {
        // With screenHeight 320, a band at y 160 takes the colour halfway between top and bottom.
        return from + (to - from) * y / screenHeight;
    }

    /**
     * GinGameScreen's static layout reads the screen size when it is first loaded, which is after
     * this, so the size is set here from the engine.
     */
    final void attach(GameScreen engine) {
        this.engine = engine;
        // These statics are set before anything can build a GinGameScreen.
        screenWidth = engine.getWidth();
        screenHeight = engine.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        engine.setLabels(labels);
        engine.allocateHistory();
        engine.initTouchBoxes();
    }

    /**
     * Runs once the engine's font and sound tables exist (loading step 3), before the splash.
     */
    final void onLoaded() {
        // dark text goes on GinGameScreen's white boxes, badges and the lit avatar, light text on
        // the table and menus
        this.engine.loadFont(fontDark, -1, smallPlainFont, 0x000000);
        this.engine.loadFont(fontLight, -1, smallPlainFont, 0xffffff);
        this.engine.loadFont(fontBold, -1, smallBoldFont, 0x000000);
        this.engine.loadFont(fontKeys, -1, smallBoldFont, 0xffffff);
        this.engine.loadFont(fontText, -1, mediumPlainFont, 0xffffff);
        this.engine.loadFont(fontTitle, -1, largeBoldFont, 0xffe060);
        this.engine.setSlotIndex(fontKeys, 2);
        this.engine.setSlotIndex(fontText, 4);
        // slot 0 is the music loop and the resume sound; slot 2 is what playSoundOn plays
        this.engine.registerSound(0, 18, 0x10000);
        this.engine.registerSound(2, 19, 0);
        // Read after the fonts load, because the menu top depends on them.
        this.headerHeight = this.engine.getMenuTop();
        this.loadStats();
    }

    /**
     * Reads the options and the win and loss counts written by saveStats. Without a saved record
     * the defaults stay.
     */
    final void loadStats() {
        byte[] data = GameScreen.loadData();
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The reads must follow saveStats' write order. A record that ends early throws
            // EOFException, and the fields already read keep their new values.
            this.difficulty = in.readByte();
            this.guideFlags = in.readByte();
            this.ginWins = in.readInt();
            this.ginLosses = in.readInt();
            this.heartsWins = in.readInt();
            this.heartsLosses = in.readInt();
            this.spadesWins = in.readInt();
            this.spadesLosses = in.readInt();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("loadStats: ").append(e).toString());
        }
    }

    final void saveStats() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // writeByte stores the low 8 bits, which holds difficulty 0 to 2 and guide bits up to
            // 14.
            out.writeByte(this.difficulty);
            out.writeByte(this.guideFlags);
            out.writeInt(this.ginWins);
            out.writeInt(this.ginLosses);
            out.writeInt(this.heartsWins);
            out.writeInt(this.heartsLosses);
            out.writeInt(this.spadesWins);
            out.writeInt(this.spadesLosses);
            GameScreen.saveData(bytes.toByteArray());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("saveStats: ").append(e).toString());
        }
    }

    final int backgroundColor(int state) {
        return 0;
    }

    final void paintBackground(Painter g, int state) {
        drawBackdrop(g, backdropTopColor, backdropBottomColor);
    }

    final void enterState(int previous, int state) {
        switch (state) {
            case 1000:
                this.engine.openMenu(GameScreen.getMidlet().getAppProperty("MIDlet-Name"), 0, 1, 0, 17, true);
                // Word 51 is gin and starts game 3 (1013); 52 hearts is game 1, 53 spades game 2,
                // matching gameName.
                this.engine.addMenuText(51, 1013);
                this.engine.addMenuText(52, 1011);
                this.engine.addMenuText(53, 1012);
                this.engine.addMenuText(54, 1001);
                this.engine.addMenuText(55, 1002);
                this.engine.buildMainMenu();
                this.engine.refreshAndRedraw();
                break;
            case 1001:
                // The way back is the menu options were opened from; the toggles and the sound
                // state 11 come back here and keep it.
                if (previous == 1000 || previous == 1900) {
                    this.optionsBack = previous;
                }
                this.buildOptions();
                break;
            case 1002:
                this.engine.showList(GameScreen.getWord(55), this.statsText(), 1000, false);
                break;
            case 1003:
                // Cycles 0, 1, 2, 0.
                this.difficulty = (this.difficulty + 1) % 3;
                this.saveStats();
                this.engine.changeState(1001);
                break;
            case 1004:
            case 1005:
            case 1006:
                // 1004 is hearts (bit 4), 1005 spades (bit 8), 1006 gin (bit 2).
                this.guideFlags ^= guideBit(state - 1003);
                this.saveStats();
                // a game left for the in-game menu takes the change at once
                if (this.table != null) {
                    this.table.resetGuide();
                }
                this.engine.changeState(1001);
                break;
            case 1011:
            case 1012:
            case 1013:
                this.startGame(state - 1010);
                break;
            case 1900:
                // The menu returns to the table state saved in leaveState, and word 69's entry
                // leads back to it too.
                this.engine.openMenu(gameName(this.selectedGame), 0, 2, 0, this.gameState, true);
                this.engine.addMenuText(69, this.gameState);
                this.engine.addMenuText(54, 1001);
                this.engine.addMenuText(71, 1902);
                this.engine.refreshAndRedraw();
                break;
            case 1902:
                // a finished match is not dealt on: the next start of its game is a new match
                if (this.table.game.isMatchOver()) {
                    this.table.game = null;
                }
                this.engine.changeState(1000);
                break;
            default:
                // back from the in-game menu: the table's soft keys return with it
                if (state >= 2000 && previous == 1900) {
                    this.engine.setLabelIds(this.gameLeftKey, this.gameRightKey);
                }
                break;
        }
    }

    final void leaveState(int state, int next) {
        // Saves the table state and its soft keys before the in-game menu replaces them;
        // enterState restores the keys on the way back.
        if (state >= 2000 && next == 1900) {
            this.gameState = state;
            this.gameLeftKey = this.engine.getLeftLabelId();
            this.gameRightKey = this.engine.getRightLabelId();
        }
    }

    private void buildOptions() {
        String on = GameScreen.getWord(57);
        String off = GameScreen.getWord(58);
        this.engine.openMenu(54, 2, 0, this.optionsBack, true);
        // Each entry's value is its action, so the cursor comes back to it when its text changes.
        this.engine.addMenuRaw(entry(56, this.engine.isSoundEnabled() ? on : off), 11, 11);
        this.engine.addMenuRaw(entry(59, GameScreen.getWord(62 + this.difficulty)), 1003, 1003);
        // tips for gin (word 65), hearts (73), spades (74)
        int[] tipWords = {73, 74, 65};
        int[] games = {3, 1, 2};
        for (int i = 0; i < 3; i++) {
            int game = games[i];
            String value = (this.guideFlags & guideBit(game)) != 0 ? on : off;
            int action = 1003 + game;
            this.engine.addMenuRaw(entry(tipWords[game - 1], value), action, action);
        }
        this.engine.refreshAndRedraw();
    }

    private static String entry(int wordId, String value) {
        return new StringBuffer().append(GameScreen.getWord(wordId)).append(": ").append(value).toString();
    }

    private static int guideBit(int game) {
        switch (game) {
            case 1:
                return 4;
            case 2:
                return 8;
            default:
                return 2;
        }
    }

    private static String gameName(int game) {
        switch (game) {
            case 1:
                return GameScreen.getWord(52);
            case 2:
                return GameScreen.getWord(53);
            default:
                return GameScreen.getWord(51);
        }
    }

    private String statsText() {
        StringBuffer text = new StringBuffer();
        // Wins sit at i << 1 and losses one after, in the order gin, hearts, spades, the same as
        // games.
        int[] counts = {this.ginWins, this.ginLosses, this.heartsWins, this.heartsLosses, this.spadesWins, this.spadesLosses};
        int[] games = {3, 1, 2};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                text.append("\n\n");
            }
            text.append(gameName(games[i])).append("\n").append(GameScreen.getWord(66)).append(": ").append(counts[i << 1])
                    .append("\n").append(GameScreen.getWord(67)).append(": ").append(counts[(i << 1) + 1]);
        }
        return text.toString();
    }

    /**
     * The table builds a new engine, at the difficulty now set, when the game type changes or a
     * finished match has been left; otherwise its engine deals a new round.
     */
    private void startGame(int game) {
        this.selectedGame = game;
        // Art already held is not loaded again, so a second start loads nothing.
        for (int i = 0; i < tableImages.length; i++) {
            if (!this.engine.hasImage(tableImages[i])) {
                this.engine.loadLabelImage(tableImages[i], 5 + i);
            }
        }
        // One table serves all three games, so its engine can carry a match across visits.
        if (this.table == null) {
            this.table = new GinGameScreen(this, this.engine);
        }
        // Set before start so that a newly built engine takes the current difficulty.
        this.table.difficulty = this.difficulty;
        this.table.start();
    }

    final void update(int state) {
        if (state >= 2000) {
            this.table.update();
        } else if (state == 1002) {
            this.engine.updateList();
        } else {
            this.engine.handleInput();
        }
    }

    final void paintState(int state, Painter g, boolean full) {
        if (state >= 2000) {
            this.table.paint(g);
            return;
        }
        this.paintBackground(g, state);
        if (state == 1002) {
            this.paintText(g);
        } else {
            this.paintMenu(g);
        }
    }

    private int titleBottom() {
        if (this.engine.getMenuTitle() == null) {
            return this.headerHeight;
        }
        return this.headerHeight + this.engine.fontHeight(fontTitle) + 8;
    }

    private void paintTitle(Painter g) {
        String title = this.engine.getMenuTitle();
        if (title != null) {
            this.engine.drawFontText(g, fontTitle, title, centerX, this.headerHeight, 17);
        }
    }

    private int rowHeight() {
        return this.engine.fontHeight(fontText) + 8;
    }

    // rows that fit between the title and the soft-key strip, arrows included
    private int rowsThatFit() {
        // Worked example: height 320, titleBottom 60 and rowHeight 24 give (320 - 30 - 14 - 60 -
        // 14) / 24 = 8 rows.
        return (screenHeight - softKeyStrip - arrowSpace - this.titleBottom() - arrowSpace) / this.rowHeight();
    }

    /**
     * The menu is drawn from GameScreen's menu state. Touch boxes 6 on are the visible rows, 2 and
     * 3 the arrows, as GameScreen.handleInput reads them.
     */
    final void paintMenu(Painter g) {
        this.paintTitle(g);
        int count = this.engine.getMenuCount();
        int rows = this.engine.getVisibleRows();
        int scroll = this.engine.getScrollRow();
        int selected = this.engine.getSelected();
        int rowH = this.rowHeight();
        int top = this.titleBottom() + arrowSpace;
        int left = 16;
        int width = screenWidth - (left << 1);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Near the end of the list fewer rows remain than are visible, and the loop stops at
        // count.
        for (int i = 0; i < rows && scroll + i < count; i++) {
            int index = scroll + i;
            int y = top + i * rowH;
            if (index == selected) {
                g.setColor(0x2f7f45);
                g.fillRect(left, y, width, rowH - 2);
                g.setColor(0xf0d060);
                // drawRect covers one pixel more each way, so width - 1 and rowH - 3 outline
                // exactly the filled box.
                g.drawRect(left, y, width - 1, rowH - 3);
            }
            String label = this.engine.getMenuLabel(index);
            if (label != null) {
                this.engine.drawFontText(g, fontText, label, centerX, y + 3, 17);
            }
            // Box numbers follow the visible row, not the menu index.
            this.engine.setTouchBox(6 + i, left, y, width, rowH - 2);
        }
        this.paintArrows(g, top, top + rows * rowH, scroll > 0, scroll + rows < count);
    }

    // arrows above and below an area, with touch boxes 2 (up) and 3 (down)
    private void paintArrows(Painter g, int top, int bottom, boolean up, boolean down) {
        int x = centerX - 8;
        if (up) {
            this.drawArrow(g, x, top - arrowSpace + 3, 0, true);
            // The box spans 48 pixels centred on the 16-pixel arrow, from centerX - 24 to centerX
            // + 24.
            this.engine.setTouchBox(2, x - 16, top - arrowSpace, 48, arrowSpace);
        } else {
            // A box left in place would still react to taps after its arrow is gone.
            this.engine.removeTouchBox(2);
        }
        if (down) {
            this.drawArrow(g, x, bottom + 3, 2, true);
            this.engine.setTouchBox(3, x - 16, bottom, 48, arrowSpace);
        } else {
            this.engine.removeTouchBox(3);
        }
    }

    /**
     * After each menu refresh the rows are fitted to the screen (setVisibleRows refreshes the menu
     * again, so it is called only when the count changes).
     */
    final void menuChanged() {
        int rows = this.rowsThatFit();
        if (rows > this.engine.getMenuCount()) {
            rows = this.engine.getMenuCount();
        }
        if (rows != this.engine.getVisibleRows()) {
            this.engine.setVisibleRows(rows);
        }
    }

    private int textTop() {
        return this.titleBottom() + arrowSpace;
    }

    private int textRows() {
        return (screenHeight - softKeyStrip - arrowSpace - this.textTop()) / this.engine.fontHeight(fontText);
    }

    /**
     * Wraps a list screen's text and bounds its scroll: in lines for a list the user scrolls, or
     * the whole text for one that scrolls by itself and then leaves.
     */
    final Object wrapListText(String text, String title) {
        Object lines = this.engine.wrapText(fontText, text, screenWidth - 16);
        int count = this.engine.countLines(fontText, lines);
        int max = count;
        if (!this.engine.isAutoScroll()) {
            max = count - this.textRows();
            // A text that fits on one screen gets 0, so it cannot scroll.
            if (max < 0) {
                max = 0;
            }
        }
        this.engine.setListRange(0, max);
        return lines;
    }

    /**
     * The list scroll is in lines, or in pixels while the list scrolls by itself.
     */
    final void paintText(Painter g) {
        this.paintTitle(g);
        int lineH = this.engine.fontHeight(fontText);
        int rows = this.textRows();
        int top = this.textTop();
        int scroll = this.engine.getListScroll();
        int y = top;
        if (this.engine.isAutoScroll()) {
            // Pixel scroll splits into whole lines skipped and a remainder that moves the text up.
            // With lineH 16 and scroll 40, 2 lines are skipped and y moves up 8.
            y -= scroll % lineH;
            scroll /= lineH;
        } else {
            this.paintArrows(g, top, top + rows * lineH, scroll > 0, this.engine.canScrollDown());
        }
        // The clip keeps part-drawn lines out of the arrows and the soft-key strip.
        g.setClip(0, top, screenWidth, rows * lineH);
        // drawTextBlock stops a line before the area's end, so the area is given two lines more
        this.engine.drawTextBlock(g, fontText, this.engine.getListData(), centerX, y, (rows + 2) * lineH, 17, scroll);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    final void setChoiceText(String text) {
        this.choiceLines = this.engine.wrapText(fontText, text, screenWidth - 32);
    }

    final void paintChoice(Painter g) {
        this.paintCentredText(g, this.choiceLines);
    }

    final void setDemoText(String text) {
        this.demoLines = this.engine.wrapText(fontText, text, screenWidth - 16);
    }

    final void paintDemo(Painter g) {
        this.paintBackground(g, this.engine.getSceneId());
        this.paintCentredText(g, this.demoLines);
    }

    private void paintCentredText(Painter g, Object lines) {
        int lineH = this.engine.fontHeight(fontText);
        int count = this.engine.countLines(fontText, lines);
        // Centred vertically, but never starting above the header.
        int y = centerY - (count * lineH >> 1);
        if (y < this.headerHeight) {
            y = this.headerHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // One line beyond the text so that drawTextBlock draws its last line.
        this.engine.drawTextBlock(g, fontText, lines, centerX, y, (count + 1) * lineH, 17, 0);
    }

    final void paintDemoBanner(Painter g) {
        String text = GameScreen.getWord(72);
        int w = this.engine.stringWidth(fontKeys, text) + 12;
        int h = this.engine.fontHeight(fontKeys) + 4;
        // Sits just above the soft-key strip, 6 pixels wider than the text on each side.
        int y = screenHeight - softKeyStrip - h;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xb01818);
        g.fillRect(centerX - (w >> 1), y, w, h);
        this.engine.drawFontText(g, fontKeys, text, centerX, y + 2, 17);
    }

    /**
     * Outside the tables, the bottom halves act as the soft keys that have a label (GameScreen's
     * run loop reads touch boxes 4 and 5).
     */
    final void paintOverlay(Painter g) {
        // At the tables, drawTouchOverlay places these boxes instead.
        if (this.engine.getSceneId() >= 2000) {
            return;
        }
        if (this.engine.getLeftLabelId() != -1) {
            this.engine.setTouchBox(4, 0, screenHeight - softKeyStrip, centerX, softKeyStrip);
        } else {
            this.engine.removeTouchBox(4);
        }
        if (this.engine.getRightLabelId() != -1) {
            this.engine.setTouchBox(5, centerX, screenHeight - softKeyStrip, centerX, softKeyStrip);
        } else {
            this.engine.removeTouchBox(5);
        }
    }

    final void feedback(int kind) {
        // a short sound on select; moves and scrolling stay quiet
        if (kind == 4) {
            this.engine.playSoundOn();
        }
    }

    final void onResume() {
        // GameScreen brings back the soft keys, the paint and the resume sound itself.
    }

    final void onPlayerAction() {
        this.engine.playSoundOn();
    }

    final void setFont(int font) {
        this.font = font;
    }

    final void drawText(Painter g, String text, int x, int y, int anchor) {
        this.engine.drawFontText(g, this.font, text, x, y, anchor);
    }

    /**
     * Draws an arrow in an 8x16 frame (16x8 for up and down) at x, y: direction 0 up, 1 right, 2
     * down, 3 left. The frame is that of the arrows sheet, whose width GinGameScreen places by.
     */
    final void drawArrow(Painter g, int x, int y, int direction, boolean active) {
        g.setColor(active ? 0xffffff : 0x808080);
        switch (direction) {
            case 0:
                // The point is at the top and the base 8 pixels below, filling the 16 by 8 frame.
                g.fillTriangle(x, y + 8, x + 16, y + 8, x + 8, y);
                break;
            case 1:
                g.fillTriangle(x, y, x, y + 16, x + 8, y + 8);
                break;
            case 2:
                g.fillTriangle(x, y, x + 16, y, x + 8, y + 8);
                break;
            default:
                g.fillTriangle(x + 8, y, x + 8, y + 16, x, y + 8);
                break;
        }
    }

    /**
     * The guide box has the size of the guide art and sits where GinGameScreen's guide touch boxes
     * expect it (top quarter closes it, at headerHeight + 40), whatever position is passed.
     */
    final void showMessage(String text, int x, int y, int anchor) {
        int lineH = this.engine.fontHeight(fontDark);
        this.guideLines = this.engine.wrapText(fontDark, text, this.engine.getImageWidth(12) - 16);
        // The text starts 6 pixels into the box, and 12 pixels of height are kept for the margins.
        int rows = (this.engine.getImageHeight(12) - 12) / lineH;
        // Counted in lines. A guide that fits gets 0, so it never scrolls.
        this.guideScrollMax = this.engine.countLines(fontDark, this.guideLines) - rows;
        if (this.guideScrollMax < 0) {
            this.guideScrollMax = 0;
        }
    }

    final void drawGuide(Painter g, int scroll) {
        int w = this.engine.getImageWidth(12);
        int h = this.engine.getImageHeight(12);
        int x = centerX - (w >> 1);
        int y = this.headerHeight + 40;
        int lineH = this.engine.fontHeight(fontDark);
        int rows = (h - 12) / lineH;
        g.setClip(0, 0, screenWidth, screenHeight);
        // 20 is TOP | LEFT in Graphics anchors, while 17, used for text, is TOP | HCENTER.
        g.drawImage(12, x, y, 20);
        g.setColor(boxBorderColor);
        g.drawRect(x, y, w - 1, h - 1);
        // The second, inner rectangle makes the border 2 pixels thick, inside the art's edge.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        // The 2-pixel inset keeps the text off the double border.
        g.setClip(x + 2, y + 6, w - 4, rows * lineH);
        this.engine.drawTextBlock(g, fontDark, this.guideLines, centerX, y + 6, (rows + 1) * lineH, 17, scroll);
        g.setClip(0, 0, screenWidth, screenHeight);
        // touch boxes: 1 closes, 3 scrolls down, 2 up (the table reads them)
        this.table.drawTutorial(g, 1, 1, 0);
        if (scroll < this.guideScrollMax) {
            this.table.drawTutorial(g, 2, 1, y + h - 12);
        } else {
            // The down box is removed at the end of the text, so a tap there no longer scrolls.
            this.engine.removeTouchBox(3);
        }
        if (scroll > 0) {
            this.table.drawTutorial(g, 3, 1, 0);
        } else {
            this.engine.removeTouchBox(2);
        }
    }

    /**
     * In a game, the soft keys that have a label take the bottom corners (touch boxes 4 and 5).
     */
    final void drawTouchOverlay(Painter g) {
        if (this.engine.getLeftLabelId() != -1) {
            this.table.drawTutorial(g, 4, 4, 0);
        } else {
            this.engine.removeTouchBox(4);
        }
        if (this.engine.getRightLabelId() != -1) {
            this.table.drawTutorial(g, 5, 8, 0);
        } else {
            this.engine.removeTouchBox(5);
        }
    }
}
