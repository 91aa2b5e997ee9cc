/*
 * Draws the game's modal windows, a paged text box, labels, numbers and small interface pieces
 * onto an MIDP Graphics laid out for a 320 by 240 screen. The show methods only store a window's
 * text, options, width and id in static fields and set mode; paintDialog, called each frame, lays
 * the window out from those fields, draws it and reads the keys that move the choice or close it.
 * Every way of closing sets mode to 0 before the listener is called or the script is resumed. The
 * text box works the same way: showText wraps and splits the text into pages once, and drawText
 * then shows the page that GameCanvas.menuIndex selects until closeText clears it. Labels are
 * decoded from rows fetched through GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's windows and drawing pieces.
// One modal window at a time: a dialog (showDialog: text and options; back answers options.length, no option,
// which a yes/no window takes as 否),
// a menu (showMenu: back closes it) or a message (showMessage: any key closes it). Confirming calls
// the canvas's listener, ShopScreen.onDialogResult(id, option).
// One text box at a time (showText), drawn by paint and drawText, in pages.
// Labels are rows of /fo.hy: the UTF-8 bytes of the label's text.
public final class UiDraw {
    /**
     * 0 when no window is open, 1 a dialog, 2 a menu, 3 a message; paintDialog draws nothing at 0
     * and chooses layout and key handling by the other values.
     */
    public static int mode;
    public static int slowMode;
    // pages of the laid-out text box
    public static int pageCount = 1;
    // menu entry k of the title menu is drawn with label labels[k]
    public int[] labels;
    /**
     * Static so that the static show methods' windows can reach the listener; only the constructor
     * sets it, so a UiDraw must exist before any window is confirmed.
     */
    private static GameCanvas canvas;
    private static String title;
    private static String[] options;
    /**
     * The dialog text wrapped to the window's inner width, one entry per drawn row.
     */
    private static String[] lines;
    /**
     * windowId is handed back unchanged to onDialogResult; choice is the index of the highlighted
     * option and is reset to 0 whenever a window opens.
     */
    private static int windowId, windowWidth, choice;
    private static String textTitle;
    private static String[] textLines;
    /**
     * linesPerPage is the number of wrapped lines shown per page, or all of them when the box is
     * not paged.
     */
    private static int textX, textY, textW, textH, textColor, linesPerPage;
    /**
     * Read through color(code), which keeps only code & 7, so only the low three bits of a colour
     * code choose an entry.
     */
    private static final int[] COLORS = {0x000000, 0xffffff, 0x8b4513, 0x3a2a10, 0x606060, 0xd00000, 0xd00000, 0x007000};

    /**
     * The canvas is kept statically, so the most recently constructed UiDraw decides which canvas
     * every window reports to.
     */
    public UiDraw(GameCanvas canvas) {
        UiDraw.canvas = canvas;
    }

    public final void start() {
        // Eleven entries whose label ids run from 100 to 110, so entry 3, for example, reads row
        // 103.
        labels = new int[11];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = 100 + i;
        }
        // Starting also closes any open window.
        mode = 0;
    }

    public final void loadResources() {
    }

    /**
     * Clears a clip left over from the previous frame on the screen's graphics.
     */
    public static void beginFrame() {
        Sprite.resetClip(GameCanvas.screenGraphics);
    }

    // ---- the modal window

    // opens the window; the key that opened it does not answer it
    public static void showDialog(String text, String[] options, int width, int id, boolean unused) {
        GameCanvas.clearKeys();
        title = text;
        UiDraw.options = options;
        windowId = id;
        windowWidth = width;
        choice = 0;
        // Wrapped to width - 16 because paintDialog draws text 8 px in from each side; a width of
        // 200 gives 184 px lines.
        lines = TextDraw.wrap(text, width - 16);
        // Set last because showMenu and showMessage reuse this method and overwrite the mode
        // afterwards.
        mode = 1;
    }

    public static void showMenu(String text, String[] options, int width, int id, boolean unused) {
        // A menu shares the dialog's layout and keys and differs only in what the back key does.
        showDialog(text, options, width, id, unused);
        mode = 2;
    }

    public static void showMessage(String name, String text, int portrait) {
        // With a name, the name becomes its own line above the text, wrapped in the text markup;
        // the window is 280 wide, has no options and id -1, and its closing never reaches the
        // listener.
        showDialog(name == null ? text : "`sH" + name + "`d\n" + text, null, 280, -1, false);
        mode = 3;
    }

    public static void closeAll() {
        mode = 0;
        // Closes both the modal window and the text box.
        closeText();
    }

    // draws the window and takes its keys: up/down choose, left soft or 5 confirms, right soft goes back
    public final void paintDialog(Graphics g) {
        if (mode == 0) {
            return;
        }
        // Height example: 3 text rows and 2 options with lineHeight 16 give 5 * 16 + 16 = 96,
        // leaving 8 px of padding above and below.
        int rows = lines.length + (options == null ? 0 : options.length);
        int h = rows * TextDraw.lineHeight + 16;
        // Centred across the 320 px screen, so a 280 px window starts at x 20.
        int x = (320 - windowWidth) / 2;
        // A message sits at the bottom with its lower edge at 236, any other window is centred in
        // the 240 px height; with h 96 a dialog starts at 72 and a message at 140.
        int y = mode == 3 ? 236 - h : (240 - h) / 2;
        Sprite.resetClip(g);
        // Colour -1 makes drawPanel take the fill of kind 5 from PANEL_FILL.
        drawPanel(g, 5, x, y, windowWidth, h, -1);
        for (int i = 0; i < lines.length; i++) {
            // Text is centred only in a plain window without options; dialogs, menus and messages
            // are left-aligned.
            TextDraw.drawText(g, lines[i], 0, 0, x + 8, y + 8 + i * TextDraw.lineHeight, windowWidth - 16, TextDraw.lineHeight, 0,
                    options == null && mode != 3 ? Graphics.HCENTER : Graphics.LEFT);
        }
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                // Option rows follow directly under the last text row.
                int rowY = y + 8 + (lines.length + i) * TextDraw.lineHeight;
                if (i == choice) {
                    // The highlight starts 6 px in, 2 px wider than the text area on each side.
                    fillFramed(g, x + 6, rowY, windowWidth - 12, TextDraw.lineHeight, 0xc0b4aa, 0xffffff);
                }
                TextDraw.drawText(g, options[i], i == choice ? 0xd00000 : 0, 0, x + 8, rowY, windowWidth - 16, TextDraw.lineHeight, 0,
                        Graphics.HCENTER);
            }
        }
        int id = windowId;
        // Without options there is nothing to choose, so only the closing keys are read.
        if (options == null) {
            // A message also closes on wasKeyPressed(-1); the keys are cleared first so the
            // closing press does not act again once the window is gone.
            if (GameCanvas.wasKeyPressed(131072 | 65568 | 262144) || mode == 3 && GameCanvas.wasKeyPressed(-1)) {
                GameCanvas.clearKeys();
                int was = mode;
                mode = 0;
                // Closing a message clears the waiting and cutscene flags and resumes the script
                // without calling the listener; a plain window reports option 0.
                if (was == 3) {
                    GameCanvas.awaitingMessage = false;
                    GameCanvas.cutsceneActive = false;
                    GameCanvas.resumeScript();
                } else {
                    canvas.screen.onDialogResult(id, 0);
                }
            }
        } else if (GameCanvas.wasKeyPressed(16388)) {
            // Wraps backwards: with 3 options, choice 0 becomes (0 + 2) % 3 = 2.
            choice = (choice + options.length - 1) % options.length;
        } else if (GameCanvas.wasKeyPressed(33024)) {
            // Wraps forwards: with 3 options, choice 2 becomes 0.
            choice = (choice + 1) % options.length;
        } else if (GameCanvas.wasKeyPressed(131072 | 65568)) {
            GameCanvas.clearKeys();
            // Mode is cleared before the listener runs, so a window the listener opens in answer
            // stays open.
            mode = 0;
            canvas.screen.onDialogResult(id, choice);
        } else if (GameCanvas.wasKeyPressed(262144)) {
            GameCanvas.clearKeys();
            // Backing out of a menu closes it without calling the listener and clears
            // GameCanvas.inMenu.
            if (mode == 2) {
                mode = 0;
                GameCanvas.inMenu = false;
            } else {
                mode = 0;
                // Backing out of a dialog answers options.length, one past the last option's
                // index, which is 2 for a two-option window.
                canvas.screen.onDialogResult(id, options.length);
            }
        }
    }

    // ---- the text box

    public static void showText(String title, String text, int x, int y, int w, int h, int color, boolean paged) {
        textTitle = title;
        // Wrapped to the full width w, with no padding taken off as paintDialog does.
        textLines = TextDraw.wrap(text, w);
        textX = x;
        textY = y;
        textW = w;
        textH = h;
        textColor = color;
        // Paged boxes hold h / lineHeight lines, at least 1; h 50 with lineHeight 16 gives 3.
        // Unpaged boxes show every line on one page.
        linesPerPage = paged ? Math.max(1, h / TextDraw.lineHeight) : textLines.length;
        // Ceiling division: 10 lines at 3 per page give (10 + 2) / 3 = 4 pages.
        pageCount = (textLines.length + linesPerPage - 1) / Math.max(1, linesPerPage);
    }

    public static void closeText() {
        // Null means no text box; drawText then returns at once.
        textLines = null;
    }

    public static void resetText() {
        closeText();
    }

    public static void clearCache() {
        closeText();
    }

    public final void paint(Graphics g) {
        drawText(g);
    }

    // the page GameCanvas.menuIndex of the text box
    public final void drawText(Graphics g) {
        if (textLines == null) {
            return;
        }
        // menuIndex is clamped to the pages there are: with 4 pages a menuIndex of 6 shows page 3,
        // and a single page ignores menuIndex.
        int page = pageCount > 1 ? Math.max(0, Math.min(GameCanvas.menuIndex, pageCount - 1)) : 0;
        Sprite.resetClip(g);
        for (int i = 0; i < linesPerPage && page * linesPerPage + i < textLines.length; i++) {
            TextDraw.drawText(g, textLines[page * linesPerPage + i], textColor, 0, textX, textY + i * TextDraw.lineHeight, textW,
                    TextDraw.lineHeight, 0, Graphics.LEFT);
        }
        if (pageCount > 1) {
            // The counter is 1-based and anchored at the box's bottom-right corner, such as 2/4.
            TextDraw.drawString(g, (page + 1) + "/" + pageCount, textColor, 0, textX + textW, textY + textH, 0, 0, 0,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // ---- labels, numbers, rows of /fo.hy

    static String label(int id) {
        // The row is fetched by id through GameCanvas.getShortRow and decoded by text.
        return text(GameCanvas.getShortRow(id));
    }

    private static String text(short[] row) {
        byte[] utf = new byte[row.length];
        for (int i = 0; i < row.length; i++) {
            // The cast keeps only the low 8 bits of each entry, one byte of UTF-8 per short.
            utf[i] = (byte) row[i];
        }
        try {
            return new String(utf, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static int color(int code) {
        // Codes wrap: code 9 selects entry 1.
        return COLORS[code & 7];
    }

    public final void drawLabel(Graphics g, int id, int color, int x, int y, int unused, int anchor) {
        Sprite.resetClip(g);
        // Anchor 0 means top-left; any other value is passed through as given.
        TextDraw.drawString(g, label(id), color(color), 0, x, y, 0, 0, 0, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // an entry of the title menu: frame 2 is the chosen one
    public final void drawLabel(int id, Graphics g, int size, int x, int y, int frame, int unused) {
        // Frame 2 is drawn in the chosen colour, every other frame in plain white.
        TextDraw.drawString(g, label(id), frame == 2 ? 0xffe080 : 0xffffff, 0x202020, x, y, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawHighlightLabel(int id, Graphics g, int size, int x, int y, int frame, int unused) {
        // Same layout as drawLabel, but unchosen entries get a different colour.
        TextDraw.drawString(g, label(id), frame == 2 ? 0xffe080 : 0xffa040, 0x202020, x, y, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawTextRow(Graphics g, short[] row, int color, int x, int y, int w, int h, int anchor, boolean unused) {
        // The colour code goes through color; unlike drawLabel this does not reset the clip.
        TextDraw.drawText(g, text(row), color(color), 0, x, y, w, h, 0, anchor);
    }

    public final void drawTextBox(Graphics g, short[] row, int color, int x, int y, int w, int h, int unused, boolean paged) {
        // Always anchored top-left.
        drawTextRow(g, row, color, x, y, w, h, Graphics.TOP | Graphics.LEFT, paged);
    }

    // right-aligned at x for an anchor other than 0
    public final void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
        Sprite.resetClip(g);
        // Styles 3 and 0 each have their own colour and every other style shares a third; anchor 0
        // left-aligns at x, any other value right-aligns there.
        TextDraw.drawString(g, String.valueOf(value), style == 3 ? 0xffd000 : (style == 0 ? 0xffffff : 0x3a2a10), style == 0 ? 0x000000 : 0,
                x, y, 0, 0, 0, anchor == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
    }

    public final void drawValue(Graphics g, int value, int x, int y, int a, int b, int color) {
        Sprite.resetClip(g);
        // Always right-aligned, so the last digit ends at x whatever the value's length.
        TextDraw.drawString(g, String.valueOf(value), color(color), 0, x, y, 0, 0, 0, Graphics.TOP | Graphics.RIGHT);
    }

    // ---- frames and pieces

    private static final int[] PANEL_FILL = {0xfff5a0, 0xfff5a0, 0xfff0c8, 0xfff5a0, 0x303030, 0xfff5a0, 0xe8d8a8};

    public final void drawPanel(Graphics g, int kind, int x, int y, int w, int h, int color) {
        Sprite.resetClip(g);
        // Colour -1 selects the kind's fill, with kind taken modulo 7, so kind 9 uses entry 2.
        fillFramed(g, x, y, w, h, 0x5a3a1a, color == -1 ? PANEL_FILL[kind % PANEL_FILL.length] : color);
        g.setColor(0xc0a060);
        // The inner line sits 2 px inside the outer border on every side, covering x + 2 to x + w
        // - 3.
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    public final void drawFrame(Graphics g, int kind, int x, int y, int w, int h, int color) {
        drawPanel(g, kind, x, y, w, h, color);
    }

    public static void fillFramed(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        // The border is drawn after the fill so it stays on top.
        drawBorder(g, x, y, w, h, border);
    }

    public static void fillPlain(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // MIDP drawRect covers width + 1 pixels, so w - 1 makes the outline exactly as wide as a
        // fillRect of w.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawFocus(Graphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, 0xff0000);
        // A second outline 1 px inside gives a frame 2 px thick.
        drawBorder(g, x + 1, y + 1, w - 2, h - 2, 0xff0000);
    }

    public static void drawSoftFocus(Graphics g, int x, int y, int w, int h) {
        drawBorder(g, x, y, w, h, 0xff8080);
    }

    public static void dimScreen(Graphics g) {
        Sprite.resetClip(g);
        // Covers the whole 320 by 240 screen.
        TextDraw.fillRect(g, 0, 0, 320, 240, 0x80000000);
    }

    public static void drawImageFit(Graphics g, Image image, int x, int y, int w, int h) {
        // The clip crops an image larger than the box and is still set when this returns.
        g.setClip(x, y, w, h);
        // The image's centre is placed on the box's centre.
        g.drawImage(image, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawCentered(Graphics g, String text, int size, int x, int y) {
        // Anchored at bottom centre, so x, y is the middle of the text's lower edge.
        TextDraw.drawString(g, text, 0, 0, x, y, 0, 0, 0, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // a frame of an animation of a unit's sprite, as a piece of the screen
    public static void drawUnitFrame(Graphics g, Unit unit, int x, int y, int anim, int step, boolean flipH, boolean flipV) {
        // Without a unit or a sprite nothing is drawn.
        if (unit == null || unit.sprite == null) {
            return;
        }
        try {
            // Any exception from finding or drawing the tile is dropped, so a missing frame draws
            // nothing, and the clip is reset either way.
            unit.sprite.drawSprite(false, -1, g, x, y, flipH, flipV, unit.sprite.getTileIndex(anim, step), true);
        } catch (Exception e) {
        }
        Sprite.resetClip(g);
    }

    // pieces of the interface sprite (sprite 4): line 0 tab icons, 1 frames, 2 slot icons, 3 markers
    public static void drawFrame(Graphics g, int x, int y, int anim, int step, boolean flipH, boolean flipV) {
        // Identical to drawSprite: both draw from GameCanvas.uiSprite.
        drawUnitFrame(g, GameCanvas.uiSprite, x, y, anim, step, flipH, flipV);
    }

    public static void drawSprite(Graphics g, int x, int y, int anim, int step, boolean flipH, boolean flipV) {
        drawUnitFrame(g, GameCanvas.uiSprite, x, y, anim, step, flipH, flipV);
    }

    public static void drawTabIcon(Graphics g, int x, int y, int tab) {
        drawSprite(g, x, y, 0, tab, false, false);
    }

    public static void drawMarker(Graphics g, int x, int y, int step, boolean flipH, boolean flipV) {
        drawSprite(g, x, y, 3, 0, flipH, flipV);
    }

    public static void drawPointer(Graphics g, int x, int y, boolean left) {
        Sprite.resetClip(g);
        g.setColor(0xd00000);
        // The tip is at (x, y) pointing left, with the base 6 px to the right and 8 px tall.
        g.fillTriangle(x, y, x + 6, y - 4, x + 6, y + 4);
    }

    public static void drawScrollArrow(Graphics g, int x, int y, boolean vertical, boolean second, boolean unused) {
        Sprite.resetClip(g);
        g.setColor(0xd00000);
        if (vertical) {
            // Vertical arrows have a horizontal base at y; the tip is 5 px below when second is
            // set, 5 px above otherwise.
            int tip = second ? y + 5 : y - 5;
            g.fillTriangle(x - 5, y, x + 5, y, x, tip);
        } else {
            // Horizontal arrows point 5 px left when second is set, 5 px right otherwise.
            int tip = second ? x - 5 : x + 5;
            g.fillTriangle(x, y - 5, x, y + 5, tip, y);
        }
    }

    // the music volume, GameCanvas.musicMode 0..8, as a row of bars
    public static void drawSoundControl(Graphics g, int x, int y, int unused) {
        Sprite.resetClip(g);
        // Eight bars 12 px apart starting at x - 48; bar i is 4 + i tall from y + 12 - i, so every
        // bar ends at y + 16. Bars below musicMode are lit, so musicMode 3 lights bars 0 to 2.
        for (int i = 0; i < 8; i++) {
            g.setColor(i < GameCanvas.musicMode ? 0x40d040 : 0x606060);
            g.fillRect(x - 48 + i * 12, y + 12 - i, 9, 4 + i);
        }
    }

    // the four treasure places of the treasure page
    public final void drawSlotBar(Graphics g, int x, int y, int size) {
        for (int i = 0; i < 4; i++) {
            // Places sit 34 px apart as size by size squares and show equipment slots 3 to 6.
            fillFramed(g, x + i * 34, y, size, size, 0x5a3a1a, 0xe8d8a8);
            Item worn = GameCanvas.player.getEquipped(3 + i);
            if (worn != null) {
                // The icon is drawn 8 px in from the place's corner.
                drawIcon(g, x + i * 34 + 8, y + 8, size, worn.iconCol, worn.iconRow);
            }
        }
    }

    // an item icon: column of its sheet, the sheet
    public final void drawIcon(Graphics g, int x, int y, int size, int col, int row) {
        // drawItemIcon takes column, x, y, row in that order; the clip is reset afterwards.
        canvas.drawItemIcon(g, col, x, y, row);
        Sprite.resetClip(g);
    }
}
