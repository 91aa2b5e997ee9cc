/*
 * Runs the in-game menu screen as one registered instance: update reads key presses each frame and
 * paint draws the matching screen, both choosing their branch from the GameCanvas flags menuOpen,
 * boardOpen and dialogOpen and from the static shopMode. Inside the menu a five-tab bar selects a
 * menu id, buildLayouts copies that menu's rows from one shared layout table into panelLayout and
 * optionLayout, and the per-menu code reads those rows for positions and cursor moves. The gear
 * menus open an action list, then either equip an item or start an enhancement chain of dialogs
 * whose answers come back through onDialogResult and share the fields actionType, itemCode,
 * itemIndex, costAmount and successRatePct. The shop grid, the system list with its save, music,
 * help and quit prompts, and a scrollable stage board each have their own input and paint methods.
 * init must run before update or paint, since it sets the canvas, player and dialog references
 * they use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps per-screen state in instance fields and state that several methods hand to each other in
 * static fields (mode, savedCursor, subCount, subData, inSubMenu, shopMode). MenuConstants
 * supplies TAB_MENUS and MAIN_ACTIONS, and DialogListener is met by onDialogResult.
 */
public final class ShopScreen implements MenuConstants, DialogListener {
    /**
     * Set only by init, so getInstance returns null until init has run.
     */
    private static ShopScreen instance;
    private GameCanvas view;
    private Config player;
    private UiDraw hud;
    /**
     * Starts true and init sets it false; showEnhancePreview adds its header line and material
     * line only while it is true.
     */
    private boolean notAttached = true;
    /**
     * Set whenever the cursor or menu changes; the menu 3 paint and paintInventory rebuild their
     * info text only on frames where it is set, then clear it.
     */
    private boolean redraw = false;
    /**
     * Which choice of a two-choice dialog is highlighted, row 0 when true; onDialogResult also
     * stores the enhancement roll's outcome here to pick the result text.
     */
    private boolean yesSelected = false;
    /**
     * Menu id from TAB_MENUS while the tab menu is open; in the system list handled by
     * handleMainInput it is instead the row index into systemMenuLabels and MAIN_ACTIONS, and -1
     * after that list closes.
     */
    public int selectedMenu = 0;
    /**
     * Step within the current menu: 0 browsing, 1 action list, slot picker or quantity dialog
     * open, 2 acting on the choice; handleShopInput sets -1 when it leaves the shop.
     */
    private int subState = 0;
    /**
     * Focused cell in the current menu, -1 when no cell is focused.
     */
    public int cursor = -1;
    /**
     * Popup row in menus 1 and 2, an index into subData; in menu 3 the target equipped slot 0 to
     * 3.
     */
    private int subCursor = -1;
    /**
     * Flipped between 0 and 1 by the confirm and reverse keys while the step is 2; set to 0 when
     * that step starts.
     */
    private int subToggle = -1;
    /**
     * Save slot 0 or 1 chosen in mode 12; drawSubMenu gives the row with this index colour 5.
     */
    private int saveSlot = -1;
    /**
     * False while the tab bar has focus; true while keys go to the current menu.
     */
    public static boolean inSubMenu = false;
    /**
     * Set while the discount card notice is open; handleShopInput ignores every key and
     * paintInventory skips its overlays until resetToMenu or closeDialog clears it.
     */
    private boolean confirming = false;
    private boolean closing = false;
    /**
     * Sub-screen selector shared across methods: 5 equip, 26 enhancement dialog, 10 shop purchase,
     * 8 music control, 12 and 13 save prompts, 14 quit prompt, 30 help pages, 0 none.
     */
    public static int mode = 0;
    /**
     * Cursor remembered when an action list or quantity dialog opens; resetToMenu and closeDialog
     * restore the cursor from it and the shop reads shopItems[savedCursor] while buying.
     */
    private static int savedCursor = -1;
    /**
     * Gear index the action list works on: cursor in menu 1, cursor + 8 in menu 2 and cursor + 16
     * in menu 3.
     */
    private int selectedItem = -1;
    /**
     * One label per stone, in the same order as enhanceStoneIds and successRates, for the stone
     * choice dialog.
     */
    private static String[] enhanceLabels = {
        "\u5927\u5f3a\u5316\u77f3", "\u4e2d\u5f3a\u5316\u77f3", "\u5c0f\u5f3a\u5316\u77f3"
    };
    /**
     * Drawn position of the shop cursor, which can slide toward its target cell instead of
     * jumping.
     */
    private int cursorDrawX, cursorDrawY;
    /**
     * True makes the shop cursor jump to its cell and drawCursor use the solid focus style.
     */
    private boolean cursorSnapped = true;
    /**
     * Only row 1 is read, by loadSubItems, which skips its first element and uses the rest as
     * indexes into subMenuEntries.
     */
    private int[][] subMenuLists = {
        {0, 0, 1}, {2, 3, 4, 1}, {2, 3, 1}
    };
    /**
     * Each entry is {text row id, mode}: the id is drawn by drawSubMenu and the mode is what
     * update acts on when that row is confirmed.
     */
    private int[][] subMenuEntries = {
        {44, 41}, {45, 0}, {43, 11}, {40, 5}, {46, 26}
    };
    /**
     * Number of filled rows in subData; 0 keeps the popup hidden.
     */
    private static int subCount = 0;
    /**
     * Popup rows copied from subMenuEntries; only the first two columns are written.
     */
    private static int[][] subData = new int[10][3];
    private boolean awaitingReply = false;
    /**
     * State of the pending enhancement or purchase, carried from one dialog to the next: itemCode
     * is type * 1000 + number, itemIndex an index for player.getItem, actionType chooses how
     * afterBuy continues.
     */
    private int actionType, costAmount, itemCode, quantity, successRatePct, itemIndex;
    /**
     * Set by openTrade; it picks result dialog 16 over 15 and makes cancel close the whole context
     * instead of returning to the menu.
     */
    boolean replacing = false;
    /**
     * Per-stone success rates filled by openEnhanceMenu and read by onDialogResult using the
     * chosen option as index.
     */
    private int[] successRates;
    private static String[] yesNoLabels = {"\u662f", "\u5426"};
    /**
     * Stone codes as type * 1000 + number, so 5002 is type 5, number 2.
     */
    private static int[] enhanceStoneIds = {5002, 5001, 5000};
    /**
     * Frame counter for the menu 3 slot picker's blinking red frame.
     */
    private byte blinkTick = 0;
    /**
     * Text row ids for GameCanvas.getShortRow, one per system list row; its length of 6 bounds the
     * row wrap in handleMainInput and sets the list height in paintOptions.
     */
    private static short[] systemMenuLabels = {
        0x32, 0x33, 0x34, 0x59, 0x35, 0x6D
    };
    /**
     * Board offset; each axis moves between viewW - contentW + scrollMargin (or the H counterpart)
     * and scrollMargin.
     */
    private int scrollX, scrollY;
    /**
     * contentW and contentH are the whole board in pixels, viewW and viewH the visible window set
     * by loadBoard.
     */
    private int contentW, contentH, viewW, viewH;
    private boolean canScrollX = false, canScrollY = false;
    /**
     * Slack in pixels allowed on each side of the board.
     */
    private int scrollMargin = 10;
    /**
     * shopItemCount follows the loaded stock length; slotBoundary is the first cell of the
     * carried-item row, cells 0 to 11 being two stock rows of six and 12 to 16 the five carried
     * slots.
     */
    private static short shopItemCount = 10, slotBoundary = 12;
    /**
     * Item codes (type * 1000 + number) on sale for the current chapter; in billingMode 0 entry 0
     * is Item.discountCard.
     */
    private static short[] shopItems;
    /**
     * Quantity in the shop's quantity dialog, kept from 1 to 99.
     */
    private static int buyCount = 1;
    /**
     * Unit price of the item in the quantity dialog; drawPriceDialog multiplies it by the count.
     */
    private static int itemPrice = 0;
    /**
     * True when the shop was opened through enterShop instead of the tab bar; it changes row
     * moves, layout choice and how leaving the shop ends.
     */
    public static boolean shopMode = false;
    /**
     * While set, paint draws the shop outside the tab menu, paintInventory handles shop keys and
     * the info text adds a unit price line.
     */
    private static boolean showPrices = false;
    /**
     * Tab index 0 to 4 into TAB_MENUS, wrapping at both ends.
     */
    private static int menuTab = 0;
    /**
     * Board image shared by every screen that draws the menu frame; enter and loadBoard load it
     * and release drops it.
     */
    private static Image background = null;
    /**
     * A message queued for the menu 3 paint, which posts it once and empties it.
     */
    private String pendingMessage = "";
    /**
     * Rows copied by buildLayouts for the current menu; column 0 gives the kind read by
     * drawLayout, and coordinates are relative to the frame origin 72,18.
     */
    private static int[][] panelLayout;
    /**
     * Cursor targets for the current menu, one row per cursor value, or null when the menu has
     * none.
     */
    private static short[][] optionLayout;
    // per menu: {menu id, first panel row, panel row count, first option row, option row count}
    private static short[][] menuLayouts = {
        {0, 0, 14, 0, 0},
        {1, 14, 5, 0, 8},
        {2, 16, 5, 0, 8},
        {3, 30, 3, 11, 8},
        {4, 21, 8, 0, 0},
        {5, 29, 1, 8, 3}
    };

    /**
     * Returns the screen registered by init, or null before init.
     */
    public static ShopScreen getInstance() {
        return instance;
    }

    /**
     * Wires the canvas, player and dialog drawer that update and paint dereference, registers this
     * instance, then enter loads the icons and background.
     */
    public final void init() {
        this.view = GameCanvas.getInstance();
        this.player = GameCanvas.player;
        this.hud = GameCanvas.dialog;
        instance = this;
        this.notAttached = false;
        enter();
    }

    /**
     * Per-frame input. One branch runs, by precedence: menu open, then stage board, then the
     * system list dialog. Inside the menu, focus is on the tab bar while inSubMenu is false and
     * inside the current menu otherwise.
     */
    public final void update() {
        ShopScreen shop;
        if (GameCanvas.menuOpen) {
            shop = this;
            if (!inSubMenu) {
                // Key 4112 on the tab bar steps back one tab, wrapping from tab 0 to tab 4 (0
                // decremented to -1 becomes 4). The cursor is cleared so no stale cell stays
                // focused, the shop menu (id 4) reloads its stock, and buildLayouts has to run
                // after selectedMenu changes because the next paint reads panelLayout for the new
                // menu.
                if (GameCanvas.wasKeyPressed(4112)) {
                    UiDraw.resetText();
                    shop.cursor = -1;
                    shop.redraw = true;
                    if (--menuTab < 0) menuTab = 4;
                    shop.selectedMenu = MenuConstants.TAB_MENUS[menuTab];
                    if (shop.selectedMenu == 4) {
                        shop.cursor = 0;
                        shop.subState = 0;
                        shop.loadShopItems(GameCanvas.chapterCount);
                    }
                    shop.buildLayouts();
                    return;
                } else if (GameCanvas.wasKeyPressed(8256)) {
                    UiDraw.resetText();
                    shop.cursor = -1;
                    shop.redraw = true;
                    if (++menuTab > 4) menuTab = 0;
                    shop.selectedMenu = MenuConstants.TAB_MENUS[menuTab];
                    if (shop.selectedMenu == 4) {
                        shop.cursor = 0;
                        shop.subState = 0;
                        shop.loadShopItems(GameCanvas.chapterCount);
                        shop.redraw = true;
                    }
                    shop.buildLayouts();
                    return;
                } else if (GameCanvas.wasKeyPressed(33024)) {
                    if (shop.selectedMenu != 0 && (shop.selectedMenu != 8 || GameCanvas.player.partnerCount > 0)) {
                        inSubMenu = true;
                        shop.cursor = 0;
                        shop.subState = 0;
                    }
                    if (shop.selectedMenu == 1) {
                        shop.cursor = 0;
                        shop.subState = 0;
                        shop.redraw = true;
                        return;
                    } else if (shop.selectedMenu == 2) {
                        shop.redraw = true;
                        return;
                    } else if (shop.selectedMenu == 3) {
                        shop.cursor = 0;
                        shop.subState = 0;
                        shop.redraw = true;
                        return;
                    } else if (shop.selectedMenu == 5) {
                        shop.cursor = 0;
                        shop.subState = 0;
                        return;
                    } else if (shop.selectedMenu == 4) {
                        shop.cursor = 0;
                        shop.subState = 0;
                        shop.redraw = true;
                        return;
                    }
                } else if (GameCanvas.wasKeyPressed(262144)) {
                    GameCanvas.menuOpen = false;
                    GameCanvas.inGame = false;
                    menuTab = 0;
                    shop.selectedMenu = 0;
                    UiDraw.resetText();
                    System.gc();
                    GameCanvas.sleepMillis(100);
                    return;
                }
            } else {
                // With focus inside a menu and no step open, keys 4112 and 8256 follow columns 2
                // and 3 of the cursor's optionLayout row, and a -1 there both leaves the menu and
                // stores -1 as the cursor. In menu 1 (option rows 0 to 7) cursor 0 has row {-1, 1,
                // 4, 4}, so key 4112 moves it to 4. Menus without option rows only redraw.
                if (GameCanvas.wasKeyPressed(4112)) {
                    if (shop.subState == 0 && optionLayout != null) {
                        if (optionLayout[shop.cursor][2] == -1) inSubMenu = false;
                        shop.cursor = optionLayout[shop.cursor][2];
                    }
                    shop.redraw = true;
                    UiDraw.resetText();
                } else if (GameCanvas.wasKeyPressed(8256)) {
                    if (shop.subState == 0 && optionLayout != null) {
                        if (optionLayout[shop.cursor][3] == -1) inSubMenu = false;
                        shop.cursor = optionLayout[shop.cursor][3];
                    }
                    shop.redraw = true;
                    UiDraw.resetText();
                } else if (GameCanvas.wasKeyPressed(33024)) {
                    // Key 33024 follows option column 1 while browsing, except in shopMode where
                    // handleShopInput moves the grid; in step 1 it moves to the next popup row,
                    // wrapping from subCount - 1 to 0, and in step 2 it flips subToggle.
                    switch (shop.subState) {
                        case 0:
                            if (!shopMode && optionLayout != null) {
                                shop.cursor = optionLayout[shop.cursor][1];
                            }
                            shop.redraw = true;
                            UiDraw.resetText();
                            break;
                        case 1:
                            if (subCount > 0) {
                                shop.subCursor++;
                                if (shop.subCursor > subCount - 1) {
                                    shop.subCursor = 0;
                                }
                            }
                            break;
                        case 2:
                            shop.subToggle = 1 - shop.subToggle;
                            break;
                    }
                } else if (GameCanvas.wasKeyPressed(16388)) {
                    switch (shop.subState) {
                        case 0:
                            if (!shopMode) {
                                if (optionLayout != null && optionLayout[shop.cursor][0] == -1) {
                                    inSubMenu = false;
                                }
                                if (optionLayout != null) {
                                    shop.cursor = optionLayout[shop.cursor][0];
                                }
                            }
                            shop.redraw = true;
                            UiDraw.resetText();
                            break;
                        case 1:
                            if (subCount > 0) {
                                shop.subCursor--;
                                if (shop.subCursor < 0) {
                                    shop.subCursor = subCount - 1;
                                }
                            }
                            break;
                        case 2:
                            shop.subToggle = 1 - shop.subToggle;
                            break;
                    }
                }
                // Per-menu handling runs after the generic keys. Menus 1 and 2 share one flow on
                // subState, subCursor and mode: confirm opens the action list, confirm again runs
                // the chosen action, and key 262144 backs out one level.
                switch (shop.selectedMenu) {
                    case 0:
                        return;
                    case 1:
                        shop = this;
                        // Either confirm code, 131072 or 65568, advances the step. Step 1 stores
                        // the cursor in savedCursor so resetToMenu can restore it, and opens the
                        // action list only if gear exists at the focused cell; otherwise a message
                        // is shown and the step drops back to 0.
                        if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                            shop.subState++;
                            if (shop.subState == 1) {
                                savedCursor = shop.cursor;
                                // Menu 1 maps cursor n straight to gear index n; menu 2 adds 8 and
                                // menu 3 adds 16.
                                int slot = 0 + shop.cursor;
                                Item equipped;
                                if ((equipped = GameCanvas.player.getGear(slot)) != null) {
                                    shop.loadSubItems(1);
                                    shop.subCursor = 0;
                                } else {
                                    shop.subState = 0;
                                    GameCanvas.setMessageLines("\u672a\u83b7\u5f97\u6b64\u88c5\u5907", 1, 0);
                                }
                            } else if (shop.subState == 2) {
                                // The chosen row's second column becomes the mode. With the rows
                                // loadSubItems fills, subCursor 0 gives mode 5 (equip), 1 gives 26
                                // (enhance) and 2 gives 0, which only closes the list.
                                mode = subData[shop.subCursor][1];
                                shop.selectedItem = shop.cursor;
                                // Gear index g is item index g + 12 for player.getItem, the
                                // inverse of the pendingIndex - 12 used for dialog 17; cursor 3
                                // gives selectedItem 3 and itemIndex 15, which openEnhanceMenu and
                                // showEnhancePreview read.
                                shop.itemIndex = shop.selectedItem + 12;
                                shop.subToggle = 0;
                                // Equipping needs the player's level to be at least the item's. In
                                // this menu only type 1 items are placed, into equipped slot 0;
                                // whether or not the level suffices, the step, mode and
                                // savedCursor are cleared so browsing resumes.
                                if (mode == 5) {
                                    if (GameCanvas.player.getGear(shop.selectedItem) != null) {
                                        if (GameCanvas.player.level >= GameCanvas.player.getGear(shop.selectedItem).getLevel()) {
                                            if (GameCanvas.player.getGear(shop.selectedItem).getType() == 1) {
                                                GameCanvas.player.equip(shop.selectedItem, 0);
                                                GameCanvas.player.recalcStats();
                                            }
                                            UiDraw.resetText();
                                            shop.redraw = true;
                                        } else {
                                            GameCanvas.setMessageLines("\u63d0\u793a:\u7b49\u7ea7\u4e0d\u591f\uff01", 1, 0);
                                        }
                                        savedCursor = -1;
                                        shop.subState = 0;
                                        mode = 0;
                                    } else {
                                        // If no gear is found the handler returns with the step
                                        // left at 2.
                                        return;
                                    }
                                } else if (mode == 26) {
                                    // The enhancement chain now runs through dialogs; the step
                                    // stays at 2 until a dialog answer calls resetToMenu or
                                    // closeDialog.
                                    shop.openEnhanceMenu();
                                } else {
                                    shop.subState = 0;
                                    subCount = 0;
                                    shop.redraw = true;
                                    UiDraw.resetText();
                                }
                            } else {
                                // A confirm past step 2 empties the list, and only in mode 5 does
                                // it return to browsing.
                                subCount = 0;
                                if (mode == 5) {
                                    shop.subState = 0;
                                    UiDraw.resetText();
                                } else {
                                    return;
                                }
                            }
                        } else if (GameCanvas.wasKeyPressed(262144)) {
                            // Key 262144 closes an open step back to browsing, or from browsing
                            // hands focus back to the tab bar.
                            subCount = 0;
                            if (shop.subState > 0) {
                                shop.subState = 0;
                                shop.redraw = true;
                                UiDraw.resetText();
                            } else {
                                shop.cursor = -1;
                                inSubMenu = false;
                                shop.redraw = true;
                            }
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        shop = this;
                        if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                            shop.subState++;
                            if (shop.subState == 1) {
                                savedCursor = shop.cursor;
                                // Menu 2 covers gear 8 to 15; cursor 2 gives gear 10, selectedItem
                                // 10 and itemIndex 22.
                                int slot = 8 + shop.cursor;
                                Item equipped;
                                if ((equipped = GameCanvas.player.getGear(slot)) != null) {
                                    shop.loadSubItems(1);
                                    shop.subCursor = 0;
                                } else {
                                    shop.subState = 0;
                                    GameCanvas.setMessageLines("\u672a\u83b7\u5f97\u6b64\u88c5\u5907", 1, 0);
                                }
                            } else if (shop.subState == 2) {
                                mode = subData[shop.subCursor][1];
                                shop.selectedItem = shop.cursor + 8;
                                shop.itemIndex = shop.selectedItem + 12;
                                shop.subToggle = 0;
                                // Here the item type picks the equipped slot: type 1 goes to slot
                                // 0, type 3 to slot 2 and type 2 to slot 1; paint reads slots 1
                                // and 2 back to place the markers.
                                if (mode == 5) {
                                    Item equipped = GameCanvas.player.getGear(shop.selectedItem);
                                    if (GameCanvas.player.level >= equipped.getLevel()) {
                                        if (equipped.getType() == 1) {
                                            GameCanvas.player.equip(shop.selectedItem, 0);
                                        } else if (equipped.getType() == 3) {
                                            GameCanvas.player.equip(shop.selectedItem, 2);
                                        } else if (equipped.getType() == 2) {
                                            GameCanvas.player.equip(shop.selectedItem, 1);
                                        }
                                        GameCanvas.player.recalcStats();
                                        UiDraw.resetText();
                                        shop.redraw = true;
                                    } else {
                                        GameCanvas.setMessageLines("\u63d0\u793a:\u7b49\u7ea7\u4e0d\u591f\uff01", 1, 0);
                                    }
                                    savedCursor = -1;
                                    shop.subState = 0;
                                    mode = 0;
                                } else if (mode == 26) {
                                    shop.openEnhanceMenu();
                                } else {
                                    shop.subState = 0;
                                    subCount = 0;
                                    shop.redraw = true;
                                    UiDraw.resetText();
                                }
                            } else {
                                subCount = 0;
                                if (mode == 5) {
                                    shop.subState = 0;
                                    UiDraw.resetText();
                                } else {
                                    return;
                                }
                            }
                        } else if (GameCanvas.wasKeyPressed(262144)) {
                            subCount = 0;
                            if (shop.subState > 0) {
                                shop.subState = 0;
                                shop.redraw = true;
                                UiDraw.resetText();
                            } else {
                                shop.cursor = -1;
                                inSubMenu = false;
                                shop.redraw = true;
                            }
                        } else {
                            return;
                        }
                        break;
                    case 3:
                        shop = this;
                        // Menu 3 uses gear from index 16 and lets the player choose which of four
                        // equipped slots, 3 to 6, receives the item. Step 1 opens the slot picker
                        // at position 0 when gear exists at the focused cell.
                        if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                            shop.subState++;
                            if (shop.subState == 1) {
                                if (GameCanvas.player.getGear(16 + shop.cursor) != null) {
                                    shop.subCursor = 0;
                                } else {
                                    GameCanvas.setMessageLines("\u8be5\u5b9d\u7269\u672a\u83b7\u5f97!!!", 1, 0);
                                    shop.subState = 0;
                                }
                            } else if (shop.subState == 2) {
                                shop.selectedItem = shop.cursor + 16;
                                int slot = shop.selectedItem;
                                boolean alreadyEquipped = false;
                                Item candidate = GameCanvas.player.getGear(slot);
                                if (candidate != null) {
                                    // An item whose number already sits in any of equipped slots 3
                                    // to 6 is refused, so one item cannot fill two slots; the scan
                                    // stops at the first match.
                                    for (int k = 0; k < 4; k++) {
                                        Item equipped = GameCanvas.player.getEquipped(k + 3);
                                        if (equipped != null && candidate.getNumber() == equipped.getNumber()) {
                                            alreadyEquipped = true;
                                            break;
                                        }
                                    }
                                }
                                if (alreadyEquipped) {
                                    GameCanvas.setMessageLines("\u8be5\u7269\u54c1\u5df2\u88c5\u5907!!!", 1, 0);
                                    shop.subState = 0;
                                } else {
                                    // Picker position plus 3 is the equipped slot, so subCursor 2
                                    // equips into slot 5; stats are recalculated at once so the
                                    // status menu shows the change.
                                    GameCanvas.player.equip(shop.selectedItem, shop.subCursor + 3);
                                    savedCursor = -1;
                                    shop.subState = 0;
                                    GameCanvas.player.recalcStats();
                                }
                            } else {
                                return;
                            }
                        } else if (GameCanvas.wasKeyPressed(262144)) {
                            // Key 262144 closes the picker or leaves the menu; this menu requests
                            // no redraw here, unlike menus 1 and 2.
                            subCount = 0;
                            if (shop.subState > 0) {
                                shop.subState = 0;
                                subCount = 0;
                                UiDraw.resetText();
                            } else {
                                shop.cursor = -1;
                                inSubMenu = false;
                                UiDraw.resetText();
                            }
                        } else if (GameCanvas.wasKeyPressed(4112)) {
                            // While the picker is open, keys 4112 and 8256 move it over its four
                            // slots with wrap, 0 back to 3 and 3 on to 0; paint places its frame
                            // at 88 + subCursor % 4 * 34 + 2.
                            if (shop.subState == 1) {
                                shop.subCursor--;
                                if (shop.subCursor == -1) {
                                    shop.subCursor = 3;
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            if (GameCanvas.wasKeyPressed(8256)) {
                                if (shop.subState == 1) {
                                    shop.subCursor++;
                                    if (shop.subCursor > 3) {
                                        shop.subCursor = 0;
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                        break;
                    case 4:
                        // The shop grid and the system list have their own handlers; menus 0, 5, 7
                        // and 8 take no keys here.
                        shop.handleShopInput();
                        return;
                    case 5:
                        return;
                    case 6:
                        shop.handleMainInput();
                        return;
                    case 7:
                        return;
                    case 8:
                        return;
                }
            }
            return;
        }
        if (GameCanvas.boardOpen) {
            // Stage board: a held direction key scrolls 5 px per frame. Key 262144 or key 1 closes
            // it; when it was opened from the system list, dialogOpen is still set and the flags
            // and stage table are cleared directly, otherwise toggleBoard closes it.
            shop = this;
            // stage map: scroll the view while a direction key is held
            if (!GameCanvas.wasKeyPressed(262144) && !GameCanvas.wasKeyPressed(1)) {
                // Each axis limit is tested before the 5 px step: scrollY may rise to scrollMargin
                // and fall to viewH - contentH + scrollMargin. For a 4-row map contentH is 4 * 52
                // - 2 + 20 = 226, so with viewH 95 the lower limit is 95 - 226 + 10 = -121.
                if (GameCanvas.isKeyAny(16388)) {
                    if (shop.canScrollY && shop.scrollY < shop.scrollMargin) {
                        shop.scrollY += 5;
                    }
                } else if (GameCanvas.isKeyAny(33024)) {
                    if (shop.canScrollY && shop.scrollY > shop.viewH - shop.contentH + shop.scrollMargin) {
                        shop.scrollY -= 5;
                    }
                } else if (GameCanvas.isKeyAny(4112)) {
                    if (shop.canScrollX && shop.scrollX < shop.scrollMargin) {
                        shop.scrollX += 5;
                    }
                } else if (GameCanvas.isKeyAny(8256)) {
                    if (shop.canScrollX && shop.scrollX > shop.viewW - shop.contentW + shop.scrollMargin) {
                        shop.scrollX -= 5;
                    }
                } else if (GameCanvas.wasKeyPressed(1024) && GameCanvas.stageChapter > -1) {
                    shop.view.toggleBoard();
                }
            } else if (GameCanvas.dialogOpen) {
                GameCanvas.needsRedraw = true;
                GameCanvas.stageTable = null;
                GameCanvas.boardOpen = false;
            } else {
                shop.view.toggleBoard();
            }
        } else if (GameCanvas.dialogOpen) {
            // With no menu or board open, an open dialog means the system list is showing and it
            // takes the keys.
            handleMainInput();
        }
    }

    /**
     * Draws whichever screen update drives, with the same precedence: menu, then board, then the
     * system list, the standalone shop and the event dialog. Menu content is placed relative to
     * the frame origin 72,18, which is why layout coordinates below get 72 and 18 added.
     */
    public final void paint(Graphics graphics) {
        if (GameCanvas.menuOpen) {
            drawBackground(graphics, 72, 18, 176, 204);
            int tabY = 18, tabX = 69;
            ShopScreen shop = this;
            Graphics gfx = graphics;
            int[] iconIds = {0, 1, 2, 3, 4, 5};
            gfx.setColor(0);
            // Five tabs of 33 px from x 77; the active tab draws its icon and a marker beneath
            // whose sprite shows whether focus is inside the menu, and the others draw text label
            // 82 + tab.
            for (int tab = 0; tab < 5; tab++) {
                Sprite.setClip(gfx, tabX + 8 + tab * 33, tabY, 33, 15);
                if (MenuConstants.TAB_MENUS[tab] == shop.selectedMenu) {
                    UiDraw.drawTabIcon(gfx, tabX + 13 + tab * 33, tabY, iconIds[tab]);
                    if (inSubMenu) {
                        UiDraw.drawSprite(gfx, tabX + 21 + tab * 33, tabY + 15, 3, 1, false, false);
                    } else {
                        UiDraw.drawMarker(gfx, tabX + 21 + tab * 33, tabY + 15, 3, false, false);
                    }
                } else {
                    shop.hud.drawLabel(gfx, 82 + iconIds[tab], 3, 84 + tab * 33, tabY + 2, 0, 0);
                }
            }
            // The menu's panel rows are drawn before its own content so the content lands on top.
            for (int layoutIdx = 0; layoutIdx < menuLayouts.length; layoutIdx++) {
                if (shop.selectedMenu == menuLayouts[layoutIdx][0]) {
                    if (menuLayouts[layoutIdx][2] > 0) {
                        shop.drawLayout(graphics, panelLayout);
                    }
                    break;
                }
            }
            switch (shop.selectedMenu) {
                case 0: {
                    Graphics gfx2 = graphics;
                    shop = this;
                    // Menu 0 shows its stats through drawLayout's label rows; here only one sprite
                    // is drawn, at the first panel row's corner.
                    UiDraw.drawSprite(gfx2, 72 + panelLayout[0][1] - 1, 18 + panelLayout[0][2] - 1, 1, 0, false, false);
                    return;
                }
                case 1: {
                    Graphics gfx2 = graphics;
                    shop = this;
                    // Menu 1 reads its grid from panelLayout[3], layout row 17 {1, 402, 22, 99,
                    // 60, 17, 8, 5, ...}: 402 packs 4 rows and 2 columns, cells are 60 by 17 with
                    // gaps 8 and 5, so a step is 68 across and 22 down. Cells are numbered down
                    // each column first: cursor 5 sits in column 5 / 4 = 1, row 5 % 4 = 1.
                    int cellX = 72 + panelLayout[3][2] + 5;
                    int cellY = 18 + panelLayout[3][3] + 2;
                    int cellPadW = panelLayout[3][6];
                    int cellPadH = panelLayout[3][7];
                    int cellStepX = panelLayout[3][4] + cellPadW;
                    int cellStepY = panelLayout[3][5] + cellPadH;
                    int gridRows = panelLayout[3][1] / 100;
                    int gridCols = panelLayout[3][1] % 100;
                    Item equipped;
                    // The item number in equipped slot 0 is used as its cell index to place the
                    // equipped marker further down.
                    int equippedIdx = (equipped = GameCanvas.player.getEquipped(0)).getNumber();
                    Item focused;
                    int focusIdx;
                    if (shop.cursor > -1) {
                        UiDraw.fillFramed(gfx2, cellX - 5 + shop.cursor / gridRows * cellStepX, cellY - 2 + shop.cursor % gridRows * cellStepY, cellStepX - cellPadW, cellStepY - cellPadH, 0, 16777215);
                        focused = GameCanvas.player.getGear(0 + shop.cursor);
                        focusIdx = shop.cursor;
                    } else {
                        focused = GameCanvas.player.getGear(0);
                        focusIdx = 0;
                    }
                    // The detail box is panelLayout[2], layout row 16 {0, 25, 32, 54, 54, ...}, so
                    // the focused item is drawn at 97,50 in a 55 by 55 slot; with no cell focused
                    // gear 0 is described.
                    int detailX = panelLayout[2][1];
                    int detailY = panelLayout[2][2];
                    int detailW = panelLayout[2][3];
                    int detailH = panelLayout[2][4];
                    if (focused != null) {
                        shop.view.drawItemSlot(gfx2, focused.getIcon(), detailX + 72, detailY + 18, detailW + 1, detailH + 1, focused.getType());
                        // After the loop attrValue holds the last attribute's base value and
                        // attrSums each attribute's plus bonus, left at 0 for a +0 item. The third
                        // number is (plus + 1) / 2 + 4: plus 3 gives 6 and plus 0 gives 4.
                        int attrCount = focused.getAttrCount();
                        int attrValue = 0;
                        int[] attrSums = new int[attrCount];
                        for (int a = 0; a < attrCount; a++) {
                            attrValue = focused.getAttrValue(a);
                            if (focused.getPlusLevel() > 0) {
                                attrSums[a] = Item.plusBonus(focused.getAttrId(a), focused.getType(), focused.getGrade(), focused.getPlusLevel());
                            }
                        }
                        int firstSum = attrSums[0];
                        int lvlBadge = (focused.getPlusLevel() + 1) / 2 + 4;
                        shop.hud.drawLabel(gfx2, focusIdx + 66, 5, 193, detailY + 18 - 10, 0, 17);
                        // Number positions come from this menu's label rows: panelLayout[0] is row
                        // 14 at 90,40, so textX = 72 + 90 + 60 = 222 and textY1 = 18 + 40 + 2 =
                        // 60, while rows 18 and 15 give 78 and 95.
                        int textX = 72 + panelLayout[0][2] + 60;
                        int textY1 = 18 + panelLayout[0][3] + 2;
                        int textY2 = 18 + panelLayout[4][3] + 2;
                        int textY3 = 18 + panelLayout[1][3] + 2;
                        shop.hud.drawNumber(gfx2, attrValue, textX, textY1, 2, 1);
                        shop.hud.drawNumber(gfx2, firstSum, textX, textY2, 2, 1);
                        shop.hud.drawNumber(gfx2, lvlBadge, textX, textY3, 2, 1);
                    } else {
                        UiDraw.drawSprite(gfx2, detailX + 72, detailY + 18, 2, 4, false, false);
                    }
                    // Each held gear cell gets a label and its plus level; col * gridRows + row
                    // matches the column-first cursor numbering.
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            Item cellItem = GameCanvas.player.getGear(col * gridRows + row);
                            Sprite.resetClip(gfx2);
                            gfx2.setColor(0);
                            if (cellItem != null) {
                                shop.hud.drawLabel(gfx2, 22, 3, cellX + col * cellStepX + 16, cellY + row * cellStepY, 0, 20);
                                shop.hud.drawNumber(gfx2, cellItem.getPlusLevel(), cellX + col * cellStepX + 32, cellY + row * cellStepY + 2, 2, 0);
                            }
                        }
                    }
                    UiDraw.drawSprite(gfx2, cellX + 43 + equippedIdx / gridRows * cellStepX, cellY + equippedIdx % gridRows * cellStepY + 2, 2, 3, false, false);
                    UiDraw.drawSprite(gfx2, 160, 120, 2, 1, false, false);
                    if (shop.subState == 1) {
                        shop.drawSubMenu(gfx2, shop.subCursor);
                    }
                    // For modes 26, 27 and 29 the dialog is painted and mode is reset to 0 during
                    // paint, so update sees mode 0 afterwards; the line that follows paints the
                    // dialog in every case.
                    if (mode == 26 || mode == 29 || mode == 27) {
                        shop.hud.paintDialog(gfx2);
                        mode = 0;
                    }
                    shop.hud.paintDialog(gfx2);
                    return;
                }
                case 2: {
                    Graphics gfx2 = graphics;
                    shop = this;
                    // Menu 2 repeats the menu 1 drawing with gear offset 8 and panel rows 16 to
                    // 20: panelLayout[1] is the 4 by 2 grid, panelLayout[0] the detail box and
                    // rows [2] to [4] the text anchors, giving the same positions 222 and 60, 78,
                    // 95.
                    int selected = shop.cursor;
                    int cellX = 72 + panelLayout[1][2] + 5;
                    int cellY = 18 + panelLayout[1][3] + 2;
                    int cellPadW = panelLayout[1][6];
                    int cellPadH = panelLayout[1][7];
                    int cellStepX = panelLayout[1][4] + cellPadW;
                    int cellStepY = panelLayout[1][5] + cellPadH;
                    int gridRows = panelLayout[1][1] / 100;
                    int gridCols = panelLayout[1][1] % 100;
                    Item leftItem = GameCanvas.player.getEquipped(1);
                    Item rightItem = GameCanvas.player.getEquipped(2);
                    int leftIdx = leftItem.getNumber();
                    int rightIdx = rightItem.getNumber();
                    Item focused;
                    int selectedSlot;
                    if (shop.cursor > -1) {
                        UiDraw.fillFramed(gfx2, cellX - 5 + shop.cursor / gridRows * cellStepX, cellY - 2 + shop.cursor % gridRows * cellStepY, cellStepX - cellPadW, cellStepY - cellPadH, 0, 16777215);
                        focused = GameCanvas.player.getGear(selected + 8);
                        selectedSlot = shop.cursor;
                    } else {
                        focused = GameCanvas.player.getGear(8);
                        selectedSlot = 0;
                    }
                    int detailX = panelLayout[0][1];
                    int detailY = panelLayout[0][2];
                    int detailW = panelLayout[0][3];
                    int detailH = panelLayout[0][4];
                    if (focused != null) {
                        shop.view.drawItemSlot(gfx2, focused.getIcon(), detailX + 72, detailY + 18, detailW + 1, detailH, focused.getType());
                        int attrCount = focused.getAttrCount();
                        int attrValue = 0;
                        int[] attrSums = new int[attrCount];
                        for (int a = 0; a < attrCount; a++) {
                            attrValue = focused.getAttrValue(a);
                            if (focused.getPlusLevel() > 0) {
                                attrSums[a] = Item.plusBonus(focused.getAttrId(a), focused.getType(), focused.getGrade(), focused.getPlusLevel());
                            }
                        }
                        int firstSum = attrSums[0];
                        // This menu shows the plus level itself where menu 1 shows the derived
                        // badge.
                        int plusLvl = focused.getPlusLevel();
                        shop.hud.drawLabel(gfx2, selectedSlot + 74, 5, 193, detailY + 18 - 10, 0, 17);
                        int textX = 72 + panelLayout[2][2] + 60;
                        int textY1 = 18 + panelLayout[4][3] + 2;
                        int textY2 = 18 + panelLayout[2][3] + 2;
                        int textY3 = 18 + panelLayout[3][3] + 2;
                        shop.hud.drawNumber(gfx2, attrValue, textX, textY1, 2, 1);
                        shop.hud.drawNumber(gfx2, firstSum, textX, textY2, 2, 1);
                        shop.hud.drawNumber(gfx2, plusLvl, textX, textY3, 2, 1);
                    } else {
                        UiDraw.drawSprite(gfx2, detailX + 72, detailY + 18, 2, 4, false, false);
                    }
                    for (int row = 0; row < gridRows; row++) {
                        for (int col = 0; col < gridCols; col++) {
                            Item cellItem = GameCanvas.player.getGear(col * gridRows + row + 8);
                            Sprite.resetClip(gfx2);
                            gfx2.setColor(0);
                            if (cellItem != null) {
                                shop.hud.drawLabel(gfx2, 22, 3, cellX + col * cellStepX + 16, cellY + row * cellStepY, 0, 20);
                                shop.hud.drawNumber(gfx2, cellItem.getPlusLevel(), cellX + col * cellStepX + 32, cellY + row * cellStepY + 2, 2, 0);
                            }
                        }
                    }
                    // Slot 1's item is marked in column 0 and slot 2's in column 1, each at the
                    // row given by its item number: number 2 puts the marker 2 * 22 + 2 px below
                    // the grid top.
                    UiDraw.drawSprite(gfx2, cellX + 43, cellY + leftIdx * cellStepY + 2, 2, 3, false, false);
                    UiDraw.drawSprite(gfx2, cellX + cellStepX + 43, cellY + rightIdx * cellStepY + 2, 2, 3, false, false);
                    UiDraw.drawSprite(gfx2, 160, 120, 2, 2, false, false);
                    if (shop.subState == 1) {
                        shop.drawSubMenu(gfx2, shop.subCursor);
                    }
                    if (mode == 26 || mode == 29 || mode == 27) {
                        shop.hud.paintDialog(gfx2);
                        mode = 0;
                    }
                    shop.hud.paintDialog(gfx2);
                    return;
                }
                case 3: {
                    Graphics gfx2 = graphics;
                    shop = this;
                    // Menu 3 has panel rows 30 to 32: panelLayout[1] is row 31, a 2 by 4 grid of
                    // 29 px cells with gaps 4 and 3, steps 33 and 32. Unlike menus 1 and 2 its
                    // cells are numbered across each row first, so cursor 5 is row 1, column 1,
                    // gear 21.
                    int gridRows = panelLayout[1][1] / 100;
                    int gridCols = panelLayout[1][1] % 100;
                    int baseX = 72 + panelLayout[1][2];
                    int baseY = 18 + panelLayout[1][3];
                    int stepBaseX = panelLayout[1][4];
                    int stepBaseY = panelLayout[1][5];
                    int padX = panelLayout[1][6];
                    int padY = panelLayout[1][7];
                    for (int row = 0; row < gridRows; row++) {
                        int rowY = baseY + row * (stepBaseY + padY);
                        for (int col = 0; col < gridCols; col++) {
                            Item cellItem;
                            if ((cellItem = GameCanvas.player.getGear(row * gridCols + col + 16)) != null) {
                                shop.view.drawItemSlot(gfx2, cellItem.getIcon(), (baseX - 2) + col * (stepBaseX + padX), rowY + 1, stepBaseX + 3, stepBaseY, cellItem.getType());
                            } else {
                                UiDraw.drawSprite(gfx2, (baseX - 2) + col * (stepBaseX + padX), rowY, 2, 5, false, false);
                            }
                        }
                    }
                    // The info text is rebuilt and handed to UiDraw.showText only on frames with
                    // redraw set, and redraw is cleared at once, so each cursor move costs one
                    // rebuild.
                    if (shop.redraw) {
                        shop.redraw = false;
                        new String();
                        int sel = 0;
                        if (shop.cursor > -1) {
                            sel = shop.cursor;
                        }
                        Item hovered;
                        if ((hovered = GameCanvas.player.getGear(sel + 16)) != null) {
                            // The name is followed by one line per attribute, each value formatted
                            // by formatAttrValue with a plus sign; the text box comes from
                            // panelLayout[2], row 32.
                            String text = new StringBuffer().append("`sH").append(hovered.getName()).append("`d").toString();
                            int attrCount = hovered.getAttrCount();
                            for (int a = 0; a < attrCount; a++) {
                                text = new StringBuffer().append(text).append("\n").append(getAttrName(hovered.getAttrId(a))).toString();
                                text = new StringBuffer().append(text).append("`sR+").append(formatAttrValue(hovered.getAttrId(a), hovered.getAttrValue(a))).toString();
                                text = new StringBuffer().append(text).append("`d").toString();
                            }
                            UiDraw.showText(null, text, panelLayout[2][1] + 72 + 12, panelLayout[2][2] + 18 + 5, panelLayout[2][3] - 20, panelLayout[2][4] - 10, 0, false);
                        }
                    }
                    // The four equipped slots 3 to 6 sit along panelLayout[0], row 30, from 87,47
                    // at a step of 34 + 3 = 37 px.
                    int eqX = 72 + panelLayout[0][2];
                    int eqY = 18 + panelLayout[0][3];
                    int eqW = panelLayout[0][4];
                    int eqGap = panelLayout[0][6];
                    for (int slot = 0; slot < 4; slot++) {
                        Item equippedSlot;
                        if ((equippedSlot = GameCanvas.player.getEquipped(slot + 3)) != null) {
                            shop.view.drawItemSlot(gfx2, equippedSlot.getIcon(), (eqX + 1) + slot * (eqW + eqGap), eqY + 1, stepBaseX + 3, stepBaseY, equippedSlot.getType());
                        } else {
                            UiDraw.drawSprite(gfx2, (eqX + 1) + slot * (eqW + eqGap), eqY + 1, 2, 5, false, false);
                        }
                    }
                    // While browsing, the focus frame follows the row-first numbering; in step 1
                    // the slot picker is drawn instead, its red frame shown on counts 0 to 5 and
                    // hidden from 6 until the count restarts past 10, so it blinks.
                    if (shop.subState == 0 && shop.cursor > -1) {
                        shop.drawCursor(gfx2, (baseX - 2) + shop.cursor % gridCols * (stepBaseX + padX), baseY + shop.cursor / gridCols * (stepBaseY + padY), stepBaseX + 3, stepBaseY + 2);
                    } else if (shop.subState == 1) {
                        Graphics gfx3 = gfx2;
                        shop.hud.drawPanel(gfx3, 1, 79, 46, 160, 80, -1);
                        shop.hud.drawLabel(gfx3, 37, 3, 160, 63, 0, 3);
                        if (shop.blinkTick > 5) {
                            if (shop.blinkTick > 10) {
                                shop.blinkTick = 0;
                            }
                        } else {
                            Sprite.resetClip(gfx3);
                            gfx3.setColor(16711680);
                            gfx3.drawRect(85, 81, 145, 37);
                        }
                        shop.blinkTick++;
                        shop.hud.drawSlotBar(gfx3, 88, 84, 31);
                        shop.drawCursor(gfx3, 88 + shop.subCursor % 4 * 34 + 2, 85, 33, 33);
                    }
                    // A queued message is posted once and then cleared so it does not repeat next
                    // frame.
                    if (!shop.pendingMessage.equals("")) {
                        GameCanvas.setMessageLines(shop.pendingMessage, 1, 0);
                        shop.pendingMessage = "";
                    }
                    shop.hud.paintDialog(gfx2);
                    return;
                }
                case 4:
                    shop = this;
                    shop.paintInventory(graphics);
                    return;
                case 5:
                    shop = this;
                    shop.paintCopies(graphics);
                    return;
                case 6:
                    shop = this;
                    shop.paintOptions(graphics);
                    return;
                case 7:
                    return;
                case 8:
                    return;
                default:
                    return;
            }
        } else if (GameCanvas.boardOpen && GameCanvas.stageChapter > -1) {
            paintBoard(graphics);
        } else {
            // Outside the menu: the system list, then the standalone shop (drawn only while
            // showPrices is set), then the event dialog, in that order of precedence.
            if (GameCanvas.dialogOpen) {
                Graphics gfx3 = graphics;
                ShopScreen shop = this;
                shop.paintOptions(gfx3);
                return;
            }
            if (ShopScreen.shopMode) {
                Graphics gfx3 = graphics;
                ShopScreen shop = this;
                if (showPrices) {
                    drawBackground(gfx3, 72, 18, 176, 204);
                    shop.drawLayout(gfx3, panelLayout);
                    shop.paintInventory(gfx3);
                }
                return;
            }
            if (GameCanvas.inEvent) {
                Graphics gfx3 = graphics;
                ShopScreen shop = this;
                shop.hud.paintDialog(gfx3);
            }
        }
    }

    /**
     * Maps an attribute id to its display label. Several ids share a label (1 and 18, 2 and 19, 6
     * and 14, 24, 26 and 28, 25, 27 and 29); any other id, 7 among them, gives null, which
     * StringBuffer.append writes as the text null.
     */
    private static String getAttrName(int attr) {
        String name;
        switch (attr) {
            case 1:
            case 18:
                name = "\u653b\u51fb";
                break;
            case 2:
            case 19:
                name = "\u9632\u5fa1";
                break;
            case 3:
                name = "\u4f53\u529b";
                break;
            case 4:
                name = "\u529b\u91cf";
                break;
            case 5:
                name = "\u654f\u6377";
                break;
            case 6:
            case 14:
                name = "\u751f\u547d";
                break;
            case 8:
                name = "\u66b4\u51fb\u7387";
                break;
            case 9:
                name = "\u66b4\u51fb\u529b";
                break;
            case 10:
                name = "\u5438\u8840";
                break;
            case 11:
                name = "\u95ea\u907f";
                break;
            case 12:
                name = "\u547d\u4e2d";
                break;
            case 13:
                name = "\u94f6\u4e24";
                break;
            case 15:
                name = "\u6012\u6c14\u56de\u590d";
                break;
            case 16:
                name = "\u7ecf\u9a8c";
                break;
            case 17:
                name = "\u751f\u547d\u4e0a\u9650";
                break;
            case 20:
                name = "\u4e2d\u6bd2";
                break;
            case 21:
                name = "\u51fb\u6655";
                break;
            case 22:
                name = "\u4f24\u5bb3\u51cf\u514d";
                break;
            case 23:
                name = "\u6301\u7eed\u4f24\u5bb3";
                break;
            case 24:
            case 26:
            case 28:
                name = "\u6062\u590d\u751f\u547d";
                break;
            case 25:
            case 27:
            case 29:
                name = "\u6062\u590d\u6597\u6c14";
                break;
            case 30:
                name = "\u5e78\u8fd0";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    /**
     * Ids in the case list are shown as percentages and all others as plain numbers: (8, 15) gives
     * 15% and (3, 15) gives 15.
     */
    private static String formatAttrValue(int attr, int value) {
        switch (attr) {
            case 8:
            case 11:
            case 12:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
                return new StringBuffer().append(value).append("%").toString();
            default:
                return new StringBuffer().append("").append(value).toString();
        }
    }

    /**
     * Fills subData from row 1 of subMenuLists, skipping its first element: entries 3, 4 and 1 of
     * subMenuEntries give rows {40, 5}, {46, 26} and {45, 0}, and subCount becomes 3. Column 0 is
     * the text row drawSubMenu shows, column 1 the mode update reads on confirm.
     */
    private void loadSubItems(int unused) {
        int[] tab = subMenuLists[1];
        for (int i = 1; i < tab.length; i++) {
            System.arraycopy(subMenuEntries[tab[i]], 0, subData[i - 1], 0, 2);
        }
        subCount = tab.length - 1;
    }

    /**
     * Draws the popup list centred on a 240 px tall screen: 16 px per row plus 20, so 3 rows make
     * a 68 px box at (240 - 68) >> 1 = 86, since subtraction binds before the shift. The row equal
     * to saveSlot gets colour 5; an empty list or a negative row draws nothing, which keeps
     * paintInventory's call with saveSlot -1 blank.
     */
    private void drawSubMenu(Graphics graphics, int row) {
        if (subCount < 1 || row < 0) {
            return;
        }
        int boxH = 16 * subCount + 20;
        int boxY = 240 - boxH >> 1;
        hud.drawPanel(graphics, 2, 132, boxY, 55, boxH, -1);
        Sprite.resetClip(graphics);
        for (int i = 0; i < subCount; i++) {
            int textColor;
            if (i == saveSlot) {
                textColor = 5;
            } else {
                textColor = 3;
            }
            hud.drawTextRow(graphics, GameCanvas.getShortRow(subData[i][0]), textColor,
                  138, boxY + 10 + (i << 4), 43, 16, 3, true);
        }
        UiDraw.drawPointer(graphics, 178, boxY + 14 + (row << 4), false);
    }

    /**
     * Starts the enhancement chain for itemIndex. Gear at +9 or more is refused with a message and
     * the menu restored; otherwise each stone label gets its success rate, held at 1 or more, and
     * dialog 1 is shown, whose answer reaches onDialogResult with the stone's index. Mode 26 is
     * set only when no other mode is active.
     */
    private void openEnhanceMenu() {
        Item item;
        int plusLevel = (item = GameCanvas.player.getItem(itemIndex)).getPlusLevel();
        if (plusLevel >= 9) {
            GameCanvas.setMessageLines("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
            resetToMenu();
            return;
        }
        // The labels are copied so the static enhanceLabels keeps its plain text across openings.
        String[] labels = new String[enhanceLabels.length];
        System.arraycopy(enhanceLabels, 0, labels, 0, labels.length);
        successRates = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            successRates[i] = Item.successRateOf(enhanceStoneIds[i]);
            if (Item.successRateOf(enhanceStoneIds[i]) == 100) {
                successRates[i] = 100;
            }
            if (successRates[i] < 1) {
                successRates[i] = 1;
            }
            labels[i] = new StringBuffer().append(labels[i]).append("(\u6210\u529f\u7387").append(successRates[i]).append("%)").toString();
        }
        UiDraw.showDialog("`sH\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3`d", labels, 156, 1, false);
        if (mode == 0) {
            mode = 26;
        }
        GameCanvas.clearKeys();
    }

    /**
     * Receives each dialog answer by id; option is the chosen row, 0 being the first label of
     * yesNoLabels in the two-choice dialogs. Ids shown from this screen: 1 stone choice, 3
     * enhancement confirm, 4 buying a missing stone, 5 enhancing after a trade, 12 discount card
     * notice, 15 and 16 results, 17 equipping after a purchase and 21 a purchase offer.
     */
    public final void onDialogResult(int dialogId, int option) {
        ShopScreen shop;
        // Id 18 passes the option to GameCanvas.warpToStage, then closes the dialog context.
        if (dialogId == 18) {
            GameCanvas.warpToStage(option);
            closeDialog();
        } else if (dialogId == 1) {
            actionType = 1;
            switch (option) {
                case 0: case 1: case 2: {
                    // The stone code splits into type and number for countItem: 5002 gives type 5,
                    // number 2. Price, code and rate are stored for the next dialogs; with no
                    // stone held a purchase is offered through dialog 4, otherwise the preview,
                    // dialog 3, opens directly.
                    int stoneId = enhanceStoneIds[option];
                    int owned = GameCanvas.player.countItem(stoneId / 1000, stoneId % 1000);
                    costAmount = Config.priceOf(stoneId);
                    itemCode = stoneId;
                    quantity = 1;
                    successRatePct = successRates[option];
                    if (owned < 1) {
                        UiDraw.showDialog(new StringBuffer().append("`sH").append("\u60a8\u7684\u6750\u6599\u4e0d\u8db3").append("`d\n`sH").append("\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?").toString(), yesNoLabels, 156, 4, false);
                    } else {
                        showEnhancePreview();
                    }
                    break;
                }
            }
        } else if (dialogId == 17) {
            // Dialog 17 equips the item just bought on option 0: its type picks equipped slot 0, 1
            // or 2 as in menu 2, and pendingIndex - 12 turns the item index back into a gear
            // index. Either answer ends with cancel.
            if (option == 0) {
                Item picked = player.getItem(player.pendingIndex);
                int slot = 0;
                if (picked.getType() == 1) {
                    slot = 0;
                } else if (picked.getType() == 2) {
                    slot = 1;
                } else if (picked.getType() == 3) {
                    slot = 2;
                }
                player.equip(player.pendingIndex - 12, slot);
                GameCanvas.setMessageLines("\u6210\u529f\u88c5\u5907", 1, 0);
            }
            cancel();
        } else if (dialogId == 5) {
            // Dialog 5 follows openTrade. Declining closes everything and, during an event, grants
            // one more of item 11 while fewer than 99 are held; option 0 goes on to the preview.
            if (option != 0) {
                Item owned = GameCanvas.player.getItem(11);
                if (GameCanvas.inEvent && owned.getCount() < 99) {
                    player.addItem(owned.getType(), owned.getNumber(), 1, -1);
                    GameCanvas.setMessageLines("\u83b7\u5f97\u8d85\u7ea7\u5f3a\u5316\u77f3!", 1, 0);
                }
                closeDialog();
            } else {
                actionType = 1;
                showEnhancePreview();
            }
        } else if (dialogId == 12) {
            // After the discount card notice the shop returns to browsing, which also clears
            // confirming.
            resetToMenu();
        } else if (dialogId == 10) {
        } else if (dialogId == 9) {
            // Ids 9 and 20 act only on a non-zero option: 9 returns to the menu and 20 closes the
            // dialog context.
            if (option != 0) {
                resetToMenu();
            }
        } else if (dialogId == 20) {
            if (option != 0) {
                closeDialog();
            }
        } else if (dialogId == 21) {
            // Dialog 21 buys the offered item on option 0: too little gold shows a hint and
            // closes; otherwise, if canAddItem reports room, quantity items are added, the cost is
            // paid and afterBuy continues the flow. The record is saved whether or not the item
            // fitted.
            if (option == 0) {
                if (player.gold < costAmount) {
                    GameCanvas.showHint("\u63d0\u793a\uff1a\u94f6\u4e24\u4e0d\u591f", 1);
                    closeDialog();
                    return;
                }
                int typeId = itemCode / 1000;
                int itemNo = itemCode % 1000;
                if (GameCanvas.player.canAddItem(typeId, itemNo) > 0) {
                    player.addItem(typeId, itemNo, quantity, 8);
                    player.spendGold(costAmount);
                    afterBuy();
                    GameCanvas.saveRecord(GameCanvas.saveStoreName);
                    closeDialog();
                } else {
                    GameCanvas.saveRecord(GameCanvas.saveStoreName);
                    closeDialog();
                }
            } else {
                closeDialog();
            }
        } else if (dialogId == 4) {
            // Dialog 4 buys the missing stone with the same checks; on success afterBuy reopens
            // the preview because actionType is 1. When there is no room no further dialog is
            // opened.
            if (option == 0) {
                if (player.gold < costAmount) {
                    GameCanvas.showHint("\u63d0\u793a\uff1a\u94f6\u4e24\u4e0d\u591f", 1);
                    cancel();
                    return;
                }
                int typeId = itemCode / 1000;
                int itemNo = itemCode % 1000;
                if (GameCanvas.player.canAddItem(typeId, itemNo) > 0) {
                    player.addItem(typeId, itemNo, quantity, -1);
                    player.spendGold(costAmount);
                    afterBuy();
                }
            } else {
                cancel();
            }
        } else if (dialogId == 3) {
            // Dialog 3 option 0 performs the enhancement: a roll from randomRange(0, 100) not
            // above successRatePct succeeds, so rate 60 succeeds on any roll up to 60. On success
            // the upgraded item is written back into whichever equipped slot 0 to 2 holds an item
            // of the same number and type, so stats use the new values.
            if (option == 0) {
                shop = this;
                if (actionType == 1) {
                    Item target = GameCanvas.player.getItem(itemIndex);
                    int rate = successRatePct;
                    if (GameCanvas.randomRange(0, 100) <= rate) {
                        target.upgrade();
                        if (target.getNumber() == GameCanvas.player.getEquipped(0).getNumber() && target.getType() == GameCanvas.player.getEquipped(0).getType()) {
                            GameCanvas.player.setEquipped(target, 0);
                        } else if (target.getNumber() == GameCanvas.player.getEquipped(1).getNumber() && target.getType() == GameCanvas.player.getEquipped(1).getType()) {
                            GameCanvas.player.setEquipped(target, 1);
                        } else if (target.getNumber() == GameCanvas.player.getEquipped(2).getNumber() && target.getType() == GameCanvas.player.getEquipped(2).getType()) {
                            GameCanvas.player.setEquipped(target, 2);
                        }
                        yesSelected = true;
                    } else {
                        yesSelected = false;
                    }
                    // One stone is consumed on success and failure alike; its item index is 9 plus
                    // the stone number, so stone 5002 is taken from index 11. The result dialog is
                    // 16 during a trade and 15 otherwise, and the record is saved right after the
                    // roll.
                    Item material;
                    (material = GameCanvas.player.getItem(9 + itemCode % 1000)).setCount(material.getCount() - 1);
                    UiDraw.showDialog(yesSelected ? "`sH\u606d\u559c\u60a8!\n`sH\u5f3a\u5316\u6210\u529f!" : "`sH\u592a\u9057\u61be\u4e86!\n`sH\u5f3a\u5316\u5931\u8d25!", null, 156, shop.replacing ? 16 : 15, false);
                    GameCanvas.saveRecord(GameCanvas.saveStoreName);
                }
                // During an event one more of item 11 is added when exactly 98 are held, after any
                // option-0 answer.
                Item owned = GameCanvas.player.getItem(11);
                if (GameCanvas.inEvent && owned.getCount() == 98) {
                    shop.player.addItem(owned.getType(), owned.getNumber(), 1, -1);
                }
            } else {
                // Declining the preview shows a message through the same result ids, so the flow
                // ends the same way.
                UiDraw.showDialog("\u60a8\u9519\u8fc7\u4e86\uff0c\u4f7f\u88c5\u5907\u53d8\u5f3a\u5927\u7684\u673a\u4f1a\uff0c\u592a\u53ef\u60dc\u4e86!", null, 156, replacing ? 16 : 15, false);
            }
        } else if (dialogId == 15) {
            // Result dialog 15 returns to the menu; 16, used during a trade, also ends the trade
            // and event context.
            resetToMenu();
        } else if (dialogId == 16) {
            closeDialog();
        } else if (dialogId == 14) {
            actionType = 1;
            byte[] targets = null;
            itemIndex = targets[option];
            int plusLevel = GameCanvas.player.getGear(itemIndex).getPlusLevel();
            successRatePct = Item.successRateOf(itemCode);
            if (Item.successRateOf(itemCode) == 100) {
                successRatePct = 100;
            }
            if (successRatePct < 0) {
                successRatePct = 0;
            }
            // Gear at +9 or more is refused here as in openEnhanceMenu.
            if (plusLevel >= 9) {
                GameCanvas.setMessageLines("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                resetToMenu();
            } else {
                showEnhancePreview();
            }
        }
    }

    /**
     * Continues whatever led to a purchase: actionType 1, an enhancement short of stones, returns
     * to the preview, and actionType 17 asks through dialog 17 whether to equip the new item.
     * Other values end here.
     */
    private void afterBuy() {
        awaitingReply = false;
        if (actionType == 1) {
            showEnhancePreview();
        } else if (actionType == 17) {
            UiDraw.showDialog(new StringBuffer().append("`sH").append("\u8d2d\u4e70\u6210\u529f").append("\n`sH").append("\u73b0\u5728\u88c5\u5907?").toString(), yesNoLabels, 156, 17, false);
        }
    }

    /**
     * Builds the preview for itemIndex: the name with its plus level, then for each attribute its
     * value now and after one more level, as base + plusBonus at the current and the next plus. A
     * base of 20 with bonuses 4 at +2 and 6 at +3 reads 24 -> 26, that value taking a different
     * colour code only when the two bonuses differ. The success rate and a prompt close the text,
     * shown as dialog 3.
     */
    private void showEnhancePreview() {
        Item item = GameCanvas.player.getItem(itemIndex);
        String empty = new String();
        String text;
        if (item.getPlusLevel() > 0) {
            text = new StringBuffer().append(empty).append("`sH").append(Item.plusColor(item.getPlusLevel())).append(item.getName()).append(" (+").append(item.getPlusLevel()).append(")").append("`d").toString();
        } else {
            text = new StringBuffer().append(empty).append("`sH").append(item.getName()).append("`d").toString();
        }
        // The header line and the material line appear only while notAttached is set, and init
        // clears it.
        if (notAttached) {
            text = new StringBuffer().append(text).append("\n").append("`sH").append("<\u5f3a\u5316\u540e\u7684\u6548\u679c>").append("`d").toString();
        }
        String color = "`c000000";
        int attrCount = item.getAttrCount();
        for (int i = 0; i < attrCount; i++) {
            int attrValue = item.getAttrValue(i);
            int curSum = Item.plusBonus(item.getAttrId(i), item.getType(), item.getGrade(), item.getPlusLevel());
            int nextSum = Item.plusBonus(item.getAttrId(i), item.getType(), item.getGrade(), item.getPlusLevel() + 1);
            String valueColor;
            if (curSum == nextSum) {
                valueColor = color;
            } else {
                valueColor = "`cff0000";
            }
            text = new StringBuffer().append(text).append("\n").append(color).append(getAttrName(item.getAttrId(i))).append(":").toString();
            text = new StringBuffer().append(text).append(formatAttrValue(item.getAttrId(i), attrValue + curSum)).toString();
            text = new StringBuffer().append(text).append(" -> ").toString();
            text = new StringBuffer().append(text).append(valueColor).append("`sR").append(formatAttrValue(item.getAttrId(i), attrValue + nextSum)).toString();
            text = new StringBuffer().append(text).append("`d").append(color).toString();
        }
        if (notAttached) {
            text = new StringBuffer().append(text).append("\n\u6d88\u8017:`c9400f2").append(Item.nameOfCode(itemCode)).append("x1`d").toString();
        }
        text = new StringBuffer().append(text).append("\n\u6210\u529f\u7387:`cff0000").append(successRatePct).append("%`d").toString();
        UiDraw.showDialog(text = new StringBuffer().append(text).append("\n").append("`sH").append("\u662f\u5426\u7ee7\u7eed\u5f3a\u5316?").append("`d").toString(), yesNoLabels, 176, 3, false);
    }

    /**
     * Returns to browsing the same menu: the cursor comes back from savedCursor, the step resets
     * and stats are recalculated because equipment may have changed. savedCursor and mode are
     * cleared only for mode 10, the shop purchase.
     */
    private void resetToMenu() {
        cursorSnapped = true;
        confirming = false;
        closing = false;
        cursor = savedCursor;
        subState = 0;
        UiDraw.resetText();
        redraw = true;
        GameCanvas.player.recalcStats();
        if (mode == 10) {
            savedCursor = -1;
            mode = 0;
        }
    }

    /**
     * Like resetToMenu, but also leaves the trade and event context by clearing replacing, inGame
     * and inEvent; mode and savedCursor are kept.
     */
    private void closeDialog() {
        closing = false;
        replacing = false;
        confirming = false;
        GameCanvas.inGame = false;
        GameCanvas.inEvent = false;
        subState = 0;
        cursor = savedCursor;
        UiDraw.resetText();
        redraw = true;
        GameCanvas.player.recalcStats();
    }

    /**
     * Ends the current chain: during a trade (replacing set) the whole context closes, otherwise
     * the menu is restored.
     */
    public final void cancel() {
        awaitingReply = false;
        GameCanvas.inMenu = false;
        if (replacing) {
            closeDialog();
        } else {
            resetToMenu();
        }
    }

    /**
     * Offers the drop at index of Item.dropCodes for purchase: itemCode keeps the type * 1000 +
     * number code, itemIndex is looked up by type (code / 1000), and the price depends on
     * billingMode, 6000 in mode 1 and 20000 otherwise. The answer comes back as dialog 21.
     */
    public final void offerPurchase(int index) {
        short code = Item.dropCodes[index];
        itemCode = code;
        itemIndex = player.findItemIndex(code / 1000);
        Item item = GameCanvas.player.getItem(itemIndex);
        quantity = 1;
        String name = item.getName();
        String empty = "";
        if (GameCanvas.billingMode == 1) {
            costAmount = 6000;
        } else {
            costAmount = 20000;
        }
        String text = new StringBuffer().append(empty).append("`sH").append("\u662f\u5426\u8d2d\u4e70").append(name).toString();
        UiDraw.showDialog(text = new StringBuffer().append(text).append("\n`sH").append("\u82b1\u8d39\u91d1\u5e01:").append(costAmount).toString(), yesNoLabels, 156, 21, false);
    }

    /**
     * Takes the drop at index for unit: the unit is marked triggered and its first parameter and
     * the drop entry are set to -1, so the drop cannot be taken twice, and replacing routes later
     * dialogs to the trade endings. Every type but 5 stops after this bookkeeping.
     */
    public final void openTrade(Unit unit, int index, boolean unused) {
        short code = Item.dropCodes[index];
        unit.triggered = true;
        unit.params[0] = -1;
        Item.dropCodes[index] = -1;
        itemCode = code;
        replacing = true;
        int typeId = code / 1000;
        int itemNo = code % 1000;
        new String();
        String text = new StringBuffer().append("`sH\u83b7\u5f97").append(Item.nameOf(typeId, itemNo)).append("`d").toString();
        if (typeId == 0 || typeId != 5) {
            return;
        }
        // The item to enhance is found by the type of the item in equipped slot 0. The new item is
        // added in both branches; below +9 dialog 5 asks whether to enhance, otherwise the gain is
        // only announced with result id 16.
        Item equipped = player.getEquipped(0);
        itemIndex = player.findItemIndex(equipped.getType());
        selectedItem = itemIndex;
        int plusLevel = GameCanvas.player.getItem(itemIndex).getPlusLevel();
        // The rate comes from the received code and is held at 1 or more, as in openEnhanceMenu.
        successRatePct = Item.successRateOf(itemCode);
        if (Item.successRateOf(itemCode) == 100) {
            successRatePct = 100;
        }
        if (successRatePct < 1) {
            successRatePct = 1;
        }
        if (plusLevel >= 9) {
            player.addItem(typeId, itemNo, 1, -1);
            UiDraw.showDialog(text, null, 156, replacing ? 16 : 15, false);
        } else {
            player.addItem(typeId, itemNo, 1, -1);
            UiDraw.showDialog(text = new StringBuffer().append(text).append("\n\n").append("`sH").append("\u662f\u5426\u5f3a\u5316\u5f53\u524d\u6b66\u5668?").append("`d").toString(), yesNoLabels, 156, 5, false);
        }
    }

    /**
     * Paints the system list or, for modes 8, 30, 13 and 14, that mode's overlay instead. The list
     * is (lineH + 3) per row less 3 plus 30 tall: with lineH 12 and six rows that is 117, placed
     * at (240 - 117) >> 1 = 61, and row i sits at 61 + 15 * i + 15.
     */
    private void paintOptions(Graphics graphics) {
        Sprite.clipToPlayfield(graphics);
        int lineH;
        int listH = ((lineH = TextDraw.lineHeight) + 3) * systemMenuLabels.length - 3 + 30;
        int listY = 240 - listH >> 1;
        if (mode == 8) {
            // The music box is eight character widths plus 20 across, centred on the 320 px
            // screen; anchor 0x21 is HCENTER | BOTTOM.
            int boxH = (GameCanvas.charWidth << 3) + 20;
            hud.drawPanel(graphics, 5, 320 - boxH >> 1, 79, boxH, 82, -1);
            Sprite.clipToPlayfield(graphics);
            graphics.setColor(0);
            graphics.setFont(GameCanvas.font);
            graphics.drawString("\u5f00\u542f\u97f3\u4e50\uff1f", 160, 106, 0x21);
            UiDraw.drawSoundControl(graphics, 160, 122, 1);
            return;
        }
        if (mode == 30) {
            GameCanvas.drawMessageBox(graphics, "\u6e38\u620f\u5e2e\u52a9");
            view.paintOverlay(graphics);
            return;
        }
        if (mode == 13) {
            // Both prompts reuse drawDialog with dialogLabels 3 and 2, row 0 highlighted while
            // yesSelected is true.
            drawDialog(graphics, "\u662f\u5426\u5b58\u6863\uff1f", new int[]{3, 2}, yesSelected ? 0 : 1, -1);
            return;
        }
        if (mode == 14) {
            drawDialog(graphics, "\u786e\u8ba4\u9000\u51fa\u6e38\u620f?", new int[]{3, 2}, yesSelected ? 0 : 1, -1);
            return;
        }
        hud.drawPanel(graphics, 5, 118, listY, 84, listH, -1);
        for (int i = 0; i < systemMenuLabels.length; i++) {
            int rowY = listY + (lineH + 3) * i + 15;
            Sprite.clipToPlayfield(graphics);
            int textColor;
            // The selected row gets a framed white fill and colour 5 text; other rows use colour
            // 3.
            if (selectedMenu == i) {
                textColor = 5;
                graphics.setColor(12629674);
                graphics.drawRect(123, rowY - 2, 74, lineH + 4);
                graphics.setColor(16777215);
                graphics.fillRect(124, rowY - 1, 72, lineH + 3);
            } else {
                textColor = 3;
            }
            hud.drawTextRow(graphics, GameCanvas.getShortRow(systemMenuLabels[i]), textColor, 118, rowY, 84, lineH, 3, true);
        }
    }

    // the board of the chapter's stages over the map (the # key), until GameCanvas.toggleBoard closes it
    public final void openBoard() {
        // Loading follows at once so the scroll limits match the chapter before the first board
        // paint.
        GameCanvas.boardOpen = true;
        loadBoard();
    }

    /**
     * Sizes the board for GameCanvas.stageChapter and centres the view on the current stage.
     * chapterMaps packs columns * 100 + rows and each stage takes 52 px with 2 trimmed, plus a
     * margin each side: map 304 gives contentW 3 * 52 - 2 + 20 = 174 and contentH 226. Stage
     * column 3 packs column * 100 + row; at 102, scrollX = 10 + (90 - 50 - 63) = -13 and scrollY =
     * 10 + (70 - 100 - 47) = -67.
     */
    public final void loadBoard() {
        background = GameCanvas.loadImage("/bord.png");
        int pending = GameCanvas.stageChapter;
        viewW = 126;
        viewH = 95;
        int cols = GameCanvas.chapterMaps[pending] / 100;
        int rows = GameCanvas.chapterMaps[pending] % 100;
        contentW = cols * 52 - 2 + (scrollMargin << 1);
        contentH = rows * 52 - 2 + (scrollMargin << 1);
        scrollX = scrollMargin + (90 - Integer.parseInt(GameCanvas.stageTable[GameCanvas.currentStage][3]) / 100 * 50 - (viewW >> 1));
        scrollY = scrollMargin + (70 - Integer.parseInt(GameCanvas.stageTable[GameCanvas.currentStage][3]) % 100 * 50 - (viewH >> 1));
        // An axis scrolls only when its content is larger than the 126 by 95 view.
        if (viewW < contentW) {
            canScrollX = true;
        } else {
            canScrollX = false;
        }
        if (viewH < contentH) {
            canScrollY = true;
        } else {
            canScrollY = false;
        }
    }

    /**
     * Draws each stage row of the chosen chapter into the clipped 126 by 95 view at 94,53, offset
     * by scrollX and scrollY, then scroll arrows and a legend. Each stage is a 50 px box at column
     * * 50, row * 50 from the origin, from the packed column 3.
     */
    private void paintBoard(Graphics graphics) {
        drawBackground(graphics, 72, 18, 176, 204);
        int boardW = viewW;
        int boardH = viewH;
        Sprite.resetClip(graphics);
        graphics.setColor(12237464);
        graphics.fillRect(94, 35 + 18, boardW, boardH);
        int lineH = TextDraw.lineHeight;
        int titleW = 53 + 103;
        int titleY = 35;
        int titleX = 95;
        if (GameCanvas.stageName != null) {
            TextDraw.drawText(graphics, GameCanvas.stageName, 0, 0, titleX, titleY, titleW, lineH, 0, 6);
        }
        Sprite.setClip(graphics, 94, 35 + 18, boardW, boardH);
        int pending = GameCanvas.stageChapter;
        int originX = 20 + scrollX;
        int originY = 30 + scrollY;
        for (int n = 0; n < GameCanvas.stageTable.length; n++) {
            if (GameCanvas.stageTable[n][3] != "-1") {
                if (Integer.parseInt(GameCanvas.stageTable[n][2]) == pending) {
                    int x = originX + 74 + Integer.parseInt(GameCanvas.stageTable[n][3]) / 100 * 50;
                    int y = originY + 23 + Integer.parseInt(GameCanvas.stageTable[n][3]) % 100 * 50;
                    int linkX = x, linkY = y;
                    // Column 5 names a linked neighbour, 0 above, 1 left, 2 below, 3 right, drawn
                    // as a white box under the stage; a negative value draws none.
                    if (Integer.parseInt(GameCanvas.stageTable[n][5]) == 0) {
                        linkY -= 50;
                    } else if (Integer.parseInt(GameCanvas.stageTable[n][5]) == 1) {
                        linkX -= 50;
                    } else if (Integer.parseInt(GameCanvas.stageTable[n][5]) == 2) {
                        linkY += 50;
                    } else if (Integer.parseInt(GameCanvas.stageTable[n][5]) == 3) {
                        linkX += 50;
                    }
                    if (Integer.parseInt(GameCanvas.stageTable[n][5]) > -1) {
                        fillBox(graphics, linkX, linkY, 50, 50, 16777215);
                    }
                    int boxColor;
                    // Column 4 picks the fill colour: n and b each have their own, every other
                    // value a third.
                    if (GameCanvas.stageTable[n][4].equals("n")) {
                        boxColor = 13731630;
                    } else if (GameCanvas.stageTable[n][4].equals("b")) {
                        boxColor = 10764651;
                    } else {
                        boxColor = 10184504;
                    }
                    fillBox(graphics, x, y, 50, 50, boxColor);
                    graphics.setColor(0);
                    UiDraw.drawCentered(graphics, GameCanvas.stageTable[n][0], 2, x + 25, y + 25 + 10);
                    // Column 6 holds four decimal flags, one per edge: thousands top, hundreds
                    // left, tens bottom, units right, each 1 drawing a white notch, so 1010
                    // notches the top and bottom edges.
                    if (Integer.parseInt(GameCanvas.stageTable[n][6]) / 1000 == 1) {
                        fillBox(graphics, x + 25 - 10, y - 3, 20, 6, 16777215);
                    }
                    if (Integer.parseInt(GameCanvas.stageTable[n][6]) / 100 % 10 == 1) {
                        fillBox(graphics, x - 3, y + 25 - 10, 6, 20, 16777215);
                    }
                    if (Integer.parseInt(GameCanvas.stageTable[n][6]) / 10 % 10 == 1) {
                        fillBox(graphics, x + 25 - 10, y + 50 - 3, 20, 6, 16777215);
                    }
                    if (Integer.parseInt(GameCanvas.stageTable[n][6]) % 10 == 1) {
                        fillBox(graphics, x + 50 - 3, y + 25 - 10, 6, 20, 16777215);
                    }
                    // Stages of kind b also get icon 2, and the current stage's position gets icon
                    // 1.
                    if (GameCanvas.stageTable[n][4].equals("b")) {
                        int bx = originX + 74 + Integer.parseInt(GameCanvas.stageTable[n][3]) / 100 * 50;
                        int by = originY + 23 + Integer.parseInt(GameCanvas.stageTable[n][3]) % 100 * 50;
                        view.drawMpIcon(graphics, 2, bx + 25, by + 12 - 4);
                    }
                }
                int cx = originX + 74 + Integer.parseInt(GameCanvas.stageTable[GameCanvas.currentStage][3]) / 100 * 50;
                int cy = originY + 23 + Integer.parseInt(GameCanvas.stageTable[GameCanvas.currentStage][3]) % 100 * 50;
                view.drawMpIcon(graphics, 1, cx + 25, cy + 12 - 4);
            }
        }
        // Arrows appear only on sides where scrolling can still move, using the same limits update
        // checks.
        if (canScrollY && scrollY < scrollMargin) {
            UiDraw.drawScrollArrow(graphics, 157, 35 + 7, true, false, true);
        }
        if (canScrollY && scrollY > viewH - contentH + scrollMargin) {
            UiDraw.drawScrollArrow(graphics, 157, boardH + 35 + 18 + 11, true, true, true);
        }
        if (canScrollX && scrollX < scrollMargin) {
            UiDraw.drawScrollArrow(graphics, 92, 35 + 18 + (boardH >> 1) - 5, false, true, true);
        }
        if (canScrollX && scrollX > viewW - contentW + scrollMargin) {
            UiDraw.drawScrollArrow(graphics, boardW + 94 + 2, 35 + 18 + (boardH >> 1) - 5, false, false, true);
        }
        // The legend below the board repeats icons 0, 1 and 2 with their labels, drawn outside the
        // board clip.
        Sprite.resetClip(graphics);
        view.drawMpIcon(graphics, 0, 109, 164);
        TextDraw.drawText(graphics, "\u57ce\u9547", 0, 16777215, 119, 156, 50, 20, 0, 3);
        view.drawMpIcon(graphics, 1, 165, 164);
        TextDraw.drawText(graphics, "\u4e3b\u89d2", 0, 16777215, 172, 156, 50, 20, 0, 3);
        view.drawMpIcon(graphics, 2, 109, 188);
        TextDraw.drawText(graphics, "BOSS", 0, 16777215, 119, 180, 50, 20, 0, 3);
    }

    /**
     * Draws a black box with a colour fill inset by 2 px, leaving a 2 px border; boxes under 4 px
     * wide or tall get no fill.
     */
    private static void fillBox(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Draws a centred box sized to the text: charWidth per character plus 40 across, and one
     * (lineH + 5) row for the text and each option, less 5, plus 20 down. Six characters with
     * charWidth 12, lineH 12 and two options give a 112 by 66 box; options index
     * GameCanvas.dialogLabels and selected is the highlighted one.
     */
    private void drawDialog(Graphics graphics, String text, int[] options, int selected, int unused) {
        int length = text.length();
        int lineH = TextDraw.lineHeight;
        int boxW = GameCanvas.charWidth * length + 40;
        int boxH = -5 + (lineH + 5) * (options.length + 1) + 20;
        int boxX = 320 - boxW >> 1;
        int boxY = 240 - boxH >> 1;
        hud.drawPanel(graphics, 5, boxX, boxY, boxW, boxH, -1);
        graphics.setClip(0, 0, 320, 240);
        TextDraw.drawText(graphics, text, 0, 0, boxX + 5, boxY + 10, boxW - 10, lineH, 0, 3);
        for (int i = 0; i < options.length; i++) {
            int rowY = boxY + 10 + (lineH + 5) * (i + 1);
            if (selected == i) {
                UiDraw.fillFramed(graphics, boxX + 10, rowY - 2, boxW - 20, lineH + 4, 12629674, 16777215);
            }
            Sprite.clipToPlayfield(graphics);
            TextDraw.drawText(graphics, GameCanvas.dialogLabels[options[i]], 0, 0, boxX + 5, rowY, boxW - 10, lineH, 0, 3);
        }
    }

    /**
     * Opens the shop outside the tab menu. enter clears inSubMenu, so setting it has to follow
     * that call, and buildLayouts has to see shopMode already set to pick the shop rows; the stock
     * for the chapter count is loaded last.
     */
    public final void enterShop() {
        shopMode = true;
        showPrices = true;
        redraw = true;
        cursor = 0;
        subState = 0;
        enter();
        inSubMenu = true;
        buildLayouts();
        loadShopItems(GameCanvas.chapterCount);
    }

    /**
     * Chapters past the stock table use its last row. In billingMode 0 the list gets one extra
     * leading entry holding Item.discountCard, so a stock of 8 becomes 9 entries with the card at
     * 0; otherwise the stock row is used as it is.
     */
    private void loadShopItems(int chapter) {
        if (chapter >= Item.shopStock.length) {
            chapter = Item.shopStock.length - 1;
        }
        shopItems = null;
        if (GameCanvas.billingMode == 0) {
            TextDraw.fill(shopItems = new short[Item.shopStock[chapter].length + 1], 0, 1);
            shopItems[0] = Item.discountCard;
            System.arraycopy(Item.shopStock[chapter], 0, shopItems, 1, Item.shopStock[chapter].length);
        } else {
            shopItems = Item.shopStock[chapter];
        }
        shopItemCount = (short) shopItems.length;
    }

    /**
     * Draws the quantity dialog: the total is itemPrice times buyAmount, in red (255 << 16) when
     * it exceeds the player's gold. The count row sits at boxY + 10 + (lineH + 3) * 2, addition
     * binding before the shift. Arrows hide at the limits, below 2 and at 99, and both hide for
     * single-buy types; every sixth blink tick shifts them 1 px outward.
     */
    private void drawPriceDialog(Graphics graphics, int x, int buyAmount, int[] options, int selected) {
        String label;
        int labelLen = (label = GameCanvas.dialogLabels[0]).length() + 2;
        int lineH = TextDraw.lineHeight;
        int boxW = GameCanvas.charWidth * labelLen + 40;
        int boxH = -3 + (lineH + 3) * (options.length + 3) + 20;
        int boxX = 320 - boxW >> 1;
        int boxY = 240 - boxH >> 1;
        int total = itemPrice * buyAmount;
        hud.drawPanel(graphics, 5, boxX, boxY, boxW, boxH, -1);
        graphics.setClip(0, 0, 320, 240);
        int titleY = boxY + 10;
        TextDraw.drawText(graphics, label, 0, 0, boxX + 5, titleY, boxW - 10, lineH, 0, 3);
        int priceY = titleY + (lineH + 3);
        Sprite.resetClip(graphics);
        TextDraw.drawText(graphics, new StringBuffer().append("\u603b\u4ef7\uff1a").append(total).toString(),
                 GameCanvas.player.gold >= total ? 0 : 255 << 16,
                 0, boxX + 10, priceY, boxW - 40, lineH, 0, 6);
        int countY = boxY + 10 + (lineH + 3 << 1);
        TextDraw.drawText(graphics, "\u6570\u91cf\uff1a", 0, 0, boxX + 10, countY, boxW - 20, lineH, 0, 6);
        TextDraw.drawText(graphics, new StringBuffer().append("").append(buyAmount).toString(),
                 0, 0, boxX + 46, countY, boxW - 46 - 10, lineH, 0, 3);
        int canLeft = 1, canRight = 1;
        boolean blink = GameCanvas.blinkCounter % 6 == 0;
        if (Item.isSingleBuy(shopItems[savedCursor] / 1000)) {
            canLeft = 0;
            canRight = 0;
        } else {
            if (buyAmount >= 99) canRight = 0;
            if (buyAmount < 2) canLeft = 0;
        }
        if (canLeft != 0) {
            UiDraw.drawScrollArrow(graphics, boxX + 46 + (boxW - 46 - 10 >> 1) - 15 + (blink ? -1 : 0), countY + 3, false, true, true);
        }
        if (canRight != 0) {
            UiDraw.drawScrollArrow(graphics, boxX + 46 + (boxW - 46 - 10 >> 1) + 15 + (blink ? 1 : 0), countY + 3, false, false, true);
        }
        Sprite.resetClip(graphics);
        for (int i = 0; i < options.length; i++) {
            int rowY = boxY + 10 + (lineH + 3) * (i + 3);
            if (selected == i) {
                graphics.setColor(16777215);
                graphics.fillRect(boxX + 10, rowY - 2, boxW - 20, lineH + 4);
                graphics.setColor(0);
                graphics.drawRect(boxX + 10, rowY - 2, boxW - 21, lineH + 3);
                graphics.setColor(16777215);
                graphics.drawRect(boxX + 11, rowY + -1, boxW - 23, lineH + 1);
            }
            TextDraw.drawText(graphics, GameCanvas.dialogLabels[options[i]], 0, 0, boxX + 5, rowY, boxW - 10, lineH, 0, 3);
        }
    }

    /**
     * Moves the shop cursor and runs purchases. Cells 0 to 11 are the stock grid, two rows of six,
     * and 12 to 16 the carried-item row; step 0 browses, step 1 is the quantity dialog, and
     * confirming blocks all keys while the discount card notice is open.
     */
    private void handleShopInput() {
        if (confirming) {
            return;
        }
        ShopScreen shop;
        if (!GameCanvas.wasKeyPressed(131072) && !GameCanvas.wasKeyPressed(65568)) {
            // Key 262144 closes the quantity dialog back to browsing, or from browsing leaves the
            // shop: a standalone shop also ends its event context, and subState -1 marks that
            // nothing is open.
            if (GameCanvas.wasKeyPressed(262144)) {
                subCount = 0;
                if (subState > 0) {
                    if (subState == 1) {
                        mode = 0;
                        buyCount = 1;
                        savedCursor = -1;
                        UiDraw.resetText();
                    }
                    subState = 0;
                    redraw = true;
                    return;
                } else {
                    if (shopMode) {
                        GameCanvas.inGame = false;
                        GameCanvas.inEvent = false;
                        shopMode = false;
                        replacing = false;
                    }
                    UiDraw.resetText();
                    showPrices = false;
                    inSubMenu = false;
                    subState = -1;
                    return;
                }
            } else {
                // Key 4112 steps back: from cell 12 it wraps to 16, and in the grid a step off a
                // row's first cell is folded back into that row. Cell 6 becomes 5 and then 11;
                // cell 0 becomes -1, whose Java remainder by 6 is -1, and then 5.
                if (GameCanvas.wasKeyPressed(4112)) {
                    if (subState == 0) {
                        if (shopMode) {
                            redraw = true;
                            UiDraw.resetText();
                        }
                        if (cursor == slotBoundary) {
                            cursor = 16;
                        } else {
                            cursor--;
                        }
                        if (cursor < slotBoundary) {
                            if (cursor % 6 < 0) {
                                cursor += 6;
                            } else if (cursor % 6 == 5) {
                                cursor += 6;
                            }
                        }
                        if (shopMode) {
                            redraw = true;
                            UiDraw.resetText();
                        }
                        return;
                    }
                    // In the quantity dialog the count cannot drop below 1.
                    if (subState == 1 && --buyCount < 1) {
                        buyCount = 1;
                        return;
                    }
                    return;
                } else {
                    // Key 8256 steps forward with the same folding: cell 5 becomes 6 and then 0,
                    // cell 11 becomes 12, the first carried cell, and 16 wraps to 12. In the
                    // dialog the count rises to at most 99 and stays at 1 for single-buy types.
                    if (GameCanvas.wasKeyPressed(8256)) {
                        if (subState == 0) {
                            if (cursor >= 16) {
                                cursor = slotBoundary;
                            } else {
                                cursor++;
                            }
                            if (cursor < slotBoundary && cursor % 6 == 0) {
                                cursor -= 6;
                            }
                            if (shopMode) {
                                redraw = true;
                                UiDraw.resetText();
                            }
                            return;
                        }
                        if (subState == 1) {
                            if (Item.isSingleBuy(shopItems[savedCursor] / 1000)) {
                                buyCount = 1;
                                return;
                            }
                            if (++buyCount > 99) {
                                buyCount = 99;
                            }
                            return;
                        }
                        return;
                    } else {
                        // Key 16388 moves between rows: row 1 to row 0, the carried row to cell 0,
                        // and row 0 to row 1 in a standalone shop or back to the tab bar
                        // otherwise. In the dialog it swaps the highlighted choice.
                        if (GameCanvas.wasKeyPressed(16388)) {
                            if (subState == 0) {
                                if (cursor / 6 == 0) {
                                    if (shopMode) {
                                        cursor += 6;
                                    } else {
                                        inSubMenu = false;
                                        cursor = -1;
                                    }
                                } else if (cursor / 6 == 1) {
                                    cursor -= 6;
                                } else if (cursor / 6 == 2) {
                                    cursor = 0;
                                }
                                if (shopMode) {
                                    redraw = true;
                                    UiDraw.resetText();
                                }
                                return;
                            }
                            if (subState == 1) {
                                yesSelected = !yesSelected;
                                return;
                            }
                            return;
                        }
                        // Key 33024 moves down: row 0 to row 1, row 1 to the first carried cell
                        // and the carried row to cell 0.
                        if (GameCanvas.wasKeyPressed(33024)) {
                            if (subState == 0) {
                                if (shopMode) {
                                    redraw = true;
                                    UiDraw.resetText();
                                }
                                if (cursor / 6 == 0) {
                                    cursor += 6;
                                } else if (cursor / 6 == 1) {
                                    cursor = slotBoundary;
                                } else if (cursor / 6 == 2) {
                                    cursor = 0;
                                }
                                return;
                            }
                            if (subState == 1) {
                                yesSelected = !yesSelected;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        } else {
            // cells from slotBoundary on show carried items and cannot be bought
            if (cursor >= slotBoundary) {
                return;
            }
            // Confirm advances the step: step 1 starts a purchase on a valid stock cell and step 2
            // completes or drops it.
            subState++;
            if (subState != 1) {
                if (subState == 2) {
                    if (yesSelected) {
                        int price;
                        // The price is unit price times count, e.g. 30 * 4 = 120. With enough gold
                        // the item is bought only if there is room, the price is positive and
                        // buyItem succeeds, and gold is spent after that; the count, remembered
                        // cell and mode are reset on every path.
                        if ((price = Config.priceOf(shopItems[savedCursor]) * buyCount) > GameCanvas.player.gold) {
                            GameCanvas.showHint("\u63d0\u793a\uff1a\u94f6\u4e24\u4e0d\u591f", 1);
                            mode = 0;
                            savedCursor = -1;
                            buyCount = 1;
                        } else {
                            int typeId = shopItems[savedCursor] / 1000;
                            int itemNo = shopItems[savedCursor] % 1000;
                            if (GameCanvas.player.canAddItem(typeId, itemNo) > 0 && price > 0 && GameCanvas.player.buyItem(typeId, itemNo, buyCount)) {
                                GameCanvas.setMessageLines("\u4ea4\u6613\u6210\u529f", 1, 0);
                                GameCanvas.player.spendGold(price);
                            }
                            buyCount = 1;
                            savedCursor = -1;
                            mode = 0;
                            UiDraw.resetText();
                            redraw = true;
                        }
                    } else {
                        mode = 0;
                        savedCursor = -1;
                        buyCount = 1;
                    }
                    subState = 0;
                    return;
                }
                return;
            }
            // Cells past the loaded stock return to browsing.
            if (cursor >= shopItemCount || cursor <= -1) {
                subState = 0;
                redraw = true;
                return;
            }
            // The discount card opens notice dialog 12 instead of a quantity dialog and sets
            // confirming, which the answer clears through resetToMenu.
            if (shopItems[cursor] == Item.discountCard) {
                savedCursor = cursor;
                confirming = true;
                GameCanvas.clearKeys();
                UiDraw.showDialog("`sH3\u6298\u5361\n`sH\u5b9e\u60e0\u591a\u591a!", null, 156, 12, false);
                return;
            }
            // Mode 10 marks a purchase in progress so resetToMenu clears it; the count starts at 1
            // with the first choice highlighted.
            mode = 10;
            shop = this;
            savedCursor = cursor;
            buyCount = 1;
            itemPrice = Config.priceOf(shopItems[savedCursor]);
            shop.yesSelected = true;
        }
    }

    /**
     * Draws layout rows by the kind in column 0: 0 a box {x, y, w, h, from, to}, 1 a grid {rows *
     * 100 + cols, x, y, cellW, cellH, gapX, gapY, from, to}, 2 a text label {id, x, y}, all
     * relative to 72,18. Colours pick the style: from -1 draws only a border, differing colours a
     * framed fill and equal colours a plain fill.
     */
    private void drawLayout(Graphics graphics, int[][] layout) {
        for (int i = 0; i < layout.length; i++) {
            if (layout[i][0] == 0) {
                int x = 72 + layout[i][1];
                int y = 18 + layout[i][2];
                int w = layout[i][3];
                int h = layout[i][4];
                int fromColor = layout[i][5];
                int toColor = layout[i][6];
                if (fromColor == -1) {
                    UiDraw.drawBorder(graphics, x, y, w, h, toColor);
                } else if (fromColor != toColor) {
                    UiDraw.fillFramed(graphics, x, y, w, h, fromColor, toColor);
                } else {
                    UiDraw.fillPlain(graphics, x, y, w, h, toColor);
                }
            } else if (layout[i][0] == 1) {
                int rows = layout[i][1] / 100;
                int cols = layout[i][1] % 100;
                int baseX = 72 + layout[i][2];
                int baseY = 18 + layout[i][3];
                int cellW = layout[i][4];
                int cellH = layout[i][5];
                int stepX = layout[i][6] + cellW;
                int stepY = layout[i][7] + cellH;
                int fromColor = layout[i][8];
                int toColor = layout[i][9];
                int r;
                int c;
                if (fromColor == -1) {
                    for (r = 0; r < rows; r++) {
                        for (c = 0; c < cols; c++) {
                            UiDraw.drawBorder(graphics, baseX + c * stepX, baseY + r * stepY, cellW, cellH, toColor);
                        }
                    }
                } else if (fromColor != toColor) {
                    for (r = 0; r < rows; r++) {
                        for (c = 0; c < cols; c++) {
                            UiDraw.fillFramed(graphics, baseX + c * stepX, baseY + r * stepY, cellW, cellH, fromColor, toColor);
                        }
                    }
                } else {
                    for (r = 0; r < rows; r++) {
                        for (c = 0; c < cols; c++) {
                            UiDraw.fillPlain(graphics, baseX + c * stepX, baseY + r * stepY, cellW, cellH, toColor);
                        }
                    }
                }
            } else if (layout[i][0] == 2) {
                int textId = layout[i][1];
                int textX = 72 + layout[i][2];
                int textY = 18 + layout[i][3];
                hud.drawLabel(graphics, textId, 3, textX, textY, 0, 20);
                // In menu 0 each label also shows a value chosen by its text id, at an offset that
                // depends on the id. Row {2, 19, 28, 173} puts the gold amount at 72 + 28 + 115 =
                // 215, 18 + 173 + 2 = 193; id 8 draws the player's title label, and ids with no
                // case keep -1 and draw nothing more.
                if (selectedMenu == 0) {
                    int sel = textId;
                    int value = -1;
                    switch (sel) {
                        case -2: value = GameCanvas.player.getMp(); break;
                        case -1: value = GameCanvas.player.getHp(); break;
                        case 0: value = GameCanvas.player.level; break;
                        case 1: value = GameCanvas.player.experience; break;
                        case 2: value = GameCanvas.player.getAttack(); break;
                        case 3: value = GameCanvas.player.getDefense(); break;
                        case 4: value = GameCanvas.player.getStrength(); break;
                        case 5: value = GameCanvas.player.getAgility(); break;
                        case 6: value = GameCanvas.player.getVitality(); break;
                        case 7: value = GameCanvas.player.rage; break;
                        case 18: value = GameCanvas.player.getCritRate(); break;
                        case 19: value = GameCanvas.player.gold; break;
                    }
                    int shown = value;
                    if (textId == 0) {
                        hud.drawNumber(graphics, shown, textX + 45, textY + 2, 2, 7);
                    } else if (textId == 18 || textId == 19) {
                        hud.drawNumber(graphics, shown, textX + 115, textY + 2, 2, 1);
                    } else if (textId == 8) {
                        int style = player.getTitleLabel();
                        hud.drawLabel(graphics, style, 3, textX + 52, textY, 0, 24);
                    } else if (textId == -1 || textId == -2) {
                        hud.drawNumber(graphics, shown, textX + 48, textY + 2, 2, 2);
                    } else if (shown > -1) {
                        hud.drawNumber(graphics, shown, textX + 50, textY + 2, 2, 1);
                    }
                }
            }
        }
    }

    /**
     * Menu 5 draws three rows on panelLayout[0], layout row 29 {1, 301, 27, 32, 123, 36, 0, 13,
     * ...}: origin 99,50, steps 123 across and 36 + 13 = 49 down, with a 123 by 36 highlight on
     * row cursor. Anchor 20 is TOP | LEFT; the two bottom labels use 36 (BOTTOM | LEFT) and 40
     * (BOTTOM | RIGHT).
     */
    private void paintCopies(Graphics graphics) {
        int x = 72 + panelLayout[0][2];
        int y = 18 + panelLayout[0][3];
        int w = panelLayout[0][6];
        int h = panelLayout[0][7];
        int stepX = panelLayout[0][4] + w;
        int stepY = panelLayout[0][5] + h;
        if (cursor > -1) {
            UiDraw.fillFramed(graphics, x, y + cursor * stepY, stepX - w, stepY - h, 0, 16777215);
        }
        Sprite.resetClip(graphics);
        graphics.setColor(0);
        for (int i = 0; i < 3; i++) {
            graphics.drawString(new StringBuffer().append("\u526f\u672c").append(i).toString(),
                               x + (stepX >> 1) - 2 * GameCanvas.charWidth,
                               y + i * stepY, 20);
        }
        graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", x, y + 204, 36);
        graphics.drawString("\u53d6\u6d88", x + 176, y + 204, 40);
    }

    /**
     * Draws the focus frame 1 px up and left of the cell, solid while cursorSnapped is set and
     * soft otherwise.
     */
    private void drawCursor(Graphics graphics, int x, int y, int w, int h) {
        x--;
        y--;
        if (cursorSnapped) {
            UiDraw.drawFocus(graphics, x, y, w, h);
        } else {
            UiDraw.drawSoftFocus(graphics, x, y, w, h);
        }
    }

    /**
     * Drives the system list and its sub-modes, mode choosing the branch. In mode 0 confirm runs
     * MAIN_ACTIONS[selectedMenu]: 2 the save prompt (mode 13), 5 closes the list and shows the
     * task hint, 8 the help pages (mode 30), 3 the stage board, 4 the music control (mode 8) and 6
     * the quit prompt (mode 14). The block at the end runs in every mode, so keys 16388 and 33024
     * also flip yesSelected and key 262144 returns to mode 0.
     */
    private void handleMainInput() {
        if (mode == 0) {
            if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                if (MenuConstants.MAIN_ACTIONS[selectedMenu] == 2) {
                    GameCanvas.loadRecordStore("ZhenII_Loader_hytx");
                    saveSlot = 0;
                    mode = 13;
                    yesSelected = true;
                } else if (MenuConstants.MAIN_ACTIONS[selectedMenu] == 5) {
                    selectedMenu = -1;
                    inSubMenu = false;
                    GameCanvas.dialogOpen = false;
                    GameCanvas.inGame = false;
                    player.state = 1;
                    player.lastState = player.state;
                    player.nextState = player.state;
                    if (player.taskHint != null) {
                        GameCanvas.showNotice(new StringBuffer().append("\u63d0\u793a\uff1a").append(player.taskHint).toString());
                    } else {
                        GameCanvas.showNotice("\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
                    }
                } else if (MenuConstants.MAIN_ACTIONS[selectedMenu] == 8) {
                    mode = 30;
                    GameCanvas.menuIndex = 0;
                    view.initText();
                    view.noticePending = true;
                } else if (MenuConstants.MAIN_ACTIONS[selectedMenu] == 3) {
                    GameCanvas.boardOpen = true;
                    GameCanvas.initStageTable();
                    loadBoard();
                } else if (MenuConstants.MAIN_ACTIONS[selectedMenu] == 4) {
                    mode = 8;
                    yesSelected = false;
                } else if (MenuConstants.MAIN_ACTIONS[selectedMenu] == 6) {
                    mode = 14;
                    yesSelected = false;
                }
                GameCanvas.needsRedraw = true;
                return;
            } else if (GameCanvas.wasKeyPressed(262144)) {
                selectedMenu = -1;
                inSubMenu = false;
                GameCanvas.dialogOpen = false;
                GameCanvas.inGame = false;
                return;
            } else if (GameCanvas.wasKeyPressed(33024)) {
                // Keys 33024 and 16388 move through the six rows with wrap at both ends.
                selectedMenu++;
                if (selectedMenu > systemMenuLabels.length - 1) {
                    selectedMenu = 0;
                    return;
                }
            } else if (GameCanvas.wasKeyPressed(16388)) {
                selectedMenu--;
                if (selectedMenu < 0) {
                    selectedMenu = systemMenuLabels.length - 1;
                    return;
                }
            }
        } else if (mode == 8) {
            // Key 4112 lowers musicMode, not below 0, and key 8256 raises it to at most 8 and
            // turns music on; the current tune is restarted after each press except 8256 at the
            // top value.
            if (GameCanvas.wasKeyPressed(4112)) {
                if (--GameCanvas.musicMode < 0) {
                    GameCanvas.musicMode = 0;
                }
                GameCanvas.playMusic(GameCanvas.midiIndex);
            } else if (GameCanvas.wasKeyPressed(8256)) {
                GameCanvas.musicEnabled = true;
                if (GameCanvas.musicMode < 8) {
                    GameCanvas.musicMode++;
                    GameCanvas.playMusic(GameCanvas.midiIndex);
                }
            }
        } else if (mode == 12) {
            // Mode 12 saves into one of two fixed record stores chosen by saveSlot, which keys
            // 33024 and 16388 toggle between 0 and 1.
            if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                mode = 13;
                if (saveSlot == 0) {
                    GameCanvas.saveRecord("ZhenII_1_hytx");
                } else {
                    GameCanvas.saveRecord("ZhenII_2_hytx");
                }
                mode = 0;
                saveSlot = 0;
                GameCanvas.setMessageLines("\u4fdd\u5b58\u6210\u529f", 1, 0);
            } else if (GameCanvas.wasKeyPressed(262144)) {
                mode = 0;
                saveSlot = 0;
                GameCanvas.needsRedraw = true;
            } else if (GameCanvas.wasKeyPressed(33024)) {
                saveSlot = 1 - saveSlot;
            } else if (GameCanvas.wasKeyPressed(16388)) {
                saveSlot = 1 - saveSlot;
            }
        } else if (mode == 13) {
            // Mode 13 saves into GameCanvas.saveStoreName only when the first choice is
            // highlighted; either way it returns to mode 0.
            if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                if (yesSelected) {
                    GameCanvas.saveRecord(GameCanvas.saveStoreName);
                    mode = 0;
                    saveSlot = 0;
                    GameCanvas.setMessageLines("\u4fdd\u5b58\u6210\u529f", 1, 0);
                }
                mode = 0;
                saveSlot = 0;
                GameCanvas.needsRedraw = true;
            }
        } else if (mode == 14) {
            // Confirming quit clears every menu flag, resets the menu indexes and asks GameCanvas
            // for a reset through resetRequested and startTransition(false).
            if (GameCanvas.wasKeyPressed(131072) || GameCanvas.wasKeyPressed(65568)) {
                if (yesSelected) {
                    selectedMenu = -1;
                    GameCanvas.menuOpen = false;
                    GameCanvas.inGame = false;
                    GameCanvas.dialogOpen = false;
                    selectedMenu = 0;
                    GameCanvas.menuIndex = 0;
                    inSubMenu = false;
                    GameCanvas.resetRequested = true;
                    GameCanvas.startTransition(false);
                }
                mode = 0;
                saveSlot = 0;
            }
            GameCanvas.needsRedraw = true;
        } else if (mode == 30) {
            // Help pages run from 0 to slotIndex - 1 with wrap; key 262144 drops the help texts,
            // and the closing block below then sets mode 0.
            if (GameCanvas.wasKeyPressed(4112)) {
                if (--GameCanvas.menuIndex < 0) {
                    GameCanvas.menuIndex = GameCanvas.slotIndex - 1;
                }
            } else if (GameCanvas.wasKeyPressed(8256)) {
                if (++GameCanvas.menuIndex > GameCanvas.slotIndex - 1) {
                    GameCanvas.menuIndex = 0;
                }
            } else if (GameCanvas.wasKeyPressed(262144)) {
                UiDraw.resetText();
                view.helpText = null;
                view.contactInfo = null;
            }
        }
        if (GameCanvas.wasKeyPressed(16388) || GameCanvas.wasKeyPressed(33024)) {
            yesSelected = !yesSelected;
            GameCanvas.needsRedraw = true;
        } else if (GameCanvas.wasKeyPressed(262144)) {
            mode = 0;
            saveSlot = 0;
            GameCanvas.needsRedraw = true;
        }
    }

    /**
     * Clips to the fixed menu frame 72,18,176x204 and draws the board image fitted inside it,
     * whatever the arguments; before the image is loaded only the clip is set.
     */
    private static void drawBackground(Graphics graphics, int x, int y, int w, int h) {
        Sprite.setClip(graphics, 72, 18, 176, 204);
        if (background == null) {
            return;
        }
        UiDraw.drawImageFit(graphics, background, 73, 18, 174, 204);
    }

    /**
     * Paints the shop: twelve stock cells of 20 px in rows of six from panelLayout[3], the cursor,
     * the five carried items, the gold, the info text and then any dialogs. Stock types 1 to 4
     * draw fixed sprites 6 to 9 and other types their item icon.
     */
    private void paintInventory(Graphics graphics) {
        Graphics gfx = graphics;
        ShopScreen shop = this;
        Sprite.resetClip(gfx);
        int x = 72 + panelLayout[3][2] + 1;
        int y = 18 + panelLayout[3][3];
        int baseY = y, baseX = x;
        Graphics gfx2 = gfx;
        int idx = 0;
        // Cell i shows shopItems[i] at column i % 6 and row i / 6; cells past the stock stay
        // empty.
        for (int cell = 0; cell < slotBoundary; cell++) {
            if (idx < shopItems.length && idx > -1) {
                short entry = shopItems[idx];
                int cellX = baseX + cell % 6 * 20;
                int cellY = baseY + cell / 6 * 20;
                int entryType = entry / 1000;
                short entryIcon = Item.iconOf(entryType, entry % 1000);
                if (entryType < 1 || entryType > 4) {
                    shop.view.drawItemIcon(gfx2, entryIcon, cellX, cellY, entryType);
                } else if (entryType == 1) {
                    UiDraw.drawSprite(gfx2, cellX + 2, cellY + 2, 2, 6, false, false);
                } else if (entryType == 2) {
                    UiDraw.drawSprite(gfx2, cellX + 2, cellY + 2, 2, 7, false, false);
                } else if (entryType == 3) {
                    UiDraw.drawSprite(gfx2, cellX + 2, cellY + 2, 2, 8, false, false);
                } else {
                    UiDraw.drawSprite(gfx2, cellX + 2, cellY + 2, 2, 9, false, false);
                }
            }
            idx++;
        }
        if (inSubMenu && shop.subState == 0 && shop.cursor > -1) {
            int extraH;
            // A carried-row cursor is placed from panelLayout[4], the carried row, lifted by one
            // cell height plus 4 and then mapped to slot 6 + index % 6, which lands it back on
            // that row. Cursor 13 gives slot 7 at x 72 + 39 + 20 = 131 and y 18 + 165 + 2 - 22 +
            // 20 = 183.
            if (shop.cursor >= slotBoundary) {
                extraH = panelLayout[4][5] + 4;
                x = 72 + panelLayout[4][2];
                y = 18 + panelLayout[4][3] + 2 - extraH;
            }
            int cursorBaseY = y, cursorBaseX = x;
            Graphics gfx3 = gfx;
            ShopScreen shop2 = shop;
            int slot;
            if ((slot = shop.cursor) >= slotBoundary) {
                slot = 6 + slot % 6;
            }
            int slotX = cursorBaseX + slot % 6 * 20;
            int slotY = cursorBaseY + slot / 6 * 20;
            int targetY = slotY, targetX = slotX;
            ShopScreen shop3 = shop2;
            // When snapped the drawn position jumps to the target; otherwise it moves 5 px per
            // frame on each axis and settles once within 5 px. cursorSnapped is set again after
            // each drawn cursor.
            if (shop2.cursorSnapped) {
                shop3.cursorDrawX = targetX;
                shop3.cursorDrawY = targetY;
            } else {
                if (shop3.cursorDrawX < targetX - 5) {
                    shop3.cursorDrawX += 5;
                } else if (shop3.cursorDrawX > targetX + 5) {
                    shop3.cursorDrawX -= 5;
                } else {
                    shop3.cursorDrawX = targetX;
                }
                if (shop3.cursorDrawY < targetY - 5) {
                    shop3.cursorDrawY += 5;
                } else if (shop3.cursorDrawY > targetY + 5) {
                    shop3.cursorDrawY -= 5;
                } else {
                    shop3.cursorDrawY = targetY;
                }
            }
            if (shop2.subState == 0) {
                shop2.drawCursor(gfx3, slotX, slotY, 20, 20);
            }
            shop2.cursorSnapped = true;
        }
        // Carried items are equipped slots 7 to 11, drawn with their counts along panelLayout[4]
        // at steps of 18 + 2 px.
        int equipX = 72 + panelLayout[4][2];
        int equipY = 18 + panelLayout[4][3];
        int equipW = panelLayout[4][4];
        int equipGap = panelLayout[4][6];
        for (int i = 0; i < 5; i++) {
            Item equipItem;
            if ((equipItem = GameCanvas.player.getEquipped(i + 7)) != null) {
                int count = equipItem.getCount();
                shop.view.drawItemIcon(gfx, equipItem.getNumber(), equipX + i * (equipW + equipGap), equipY, equipItem.getType());
                shop.hud.drawNumber(gfx, count, equipX + i * (equipW + equipGap) + 10, equipY + 10, 0, 0);
            }
        }
        // Gold is right-aligned inside panelLayout[6], row 27 {0, 63, 147, 75, 15, -1, 0}, ending
        // at 135 + 75 - 3 = 207.
        int goldX = panelLayout[6][1] + 72;
        int goldY = panelLayout[6][2] + 18;
        int goldW = panelLayout[6][3];
        UiDraw.drawSprite(gfx, goldX + 2, goldY + 1, 2, 10, false, false);
        Sprite.resetClip(gfx);
        shop.hud.drawNumber(gfx, GameCanvas.player.gold, goldX + goldW - 3, goldY + 4, 2, 1);
        if (inSubMenu) {
            int infoX = panelLayout[5][1] + 72;
            int infoY = panelLayout[5][2] + 18;
            int infoW = panelLayout[5][3];
            int infoH = panelLayout[5][4] - 10;
            int innerW = infoW - 10;
            int innerY = infoY + 5;
            int innerX = infoX + 5;
            ShopScreen shop4 = shop;
            // The info text is rebuilt only on frames with redraw set. Stock cells describe
            // shopItems[cursor] and carried cells item index 7 + cursor - 12, so cursor 14
            // describes item 9. Type 0 with a skill adds a level for numbers above 4 and the skill
            // text, without one the description; type 5 adds description and skill text; other
            // types add the unit price while showPrices is set, then their attributes.
            if (shop.cursor != -1 && (shop4.cursor < shopItemCount || shop4.cursor >= slotBoundary)) {
                int textX = innerX + 2, textY = innerY + 2;
                if (shop4.redraw) {
                    shop4.redraw = false;
                    int slotType, slotNo;
                    if (shop4.cursor < slotBoundary) {
                        slotType = shopItems[shop4.cursor] / 1000;
                        slotNo = shopItems[shop4.cursor] % 1000;
                    } else {
                        Item slotItem;
                        slotType = (slotItem = shop4.player.getItem(7 + shop4.cursor - slotBoundary)).getType();
                        slotNo = slotItem.getNumber();
                    }
                    int detailH = infoH, detailW = innerW, detailY = textY, detailX = textX, zero = 0,
                        detailNo = slotNo, detailType = slotType;
                    new String();
                    String text = new StringBuffer().append("`sH").append(Item.nameOf(detailType, detailNo)).append("`d").toString();
                    if (detailType == 0) {
                        String head = new StringBuffer().append(text).append("\n").toString();
                        if (Item.skillOf(detailType, detailNo) > -1) {
                            if (detailNo > 4) {
                                head = new StringBuffer().append(head).append(Item.levelOf(detailType, detailNo)).append("\u7ea7").toString();
                            }
                            text = new StringBuffer().append(head).append(Item.skillText(Item.skillOf(detailType, detailNo))).toString();
                        } else {
                            text = new StringBuffer().append(head).append(Item.descriptionOf(detailType, detailNo)).toString();
                        }
                    } else if (detailType == 5) {
                        if (Item.skillOf(detailType, detailNo) > -1) {
                            String head = new StringBuffer().append(text).append("\n").append(Item.descriptionOf(detailType, detailNo)).toString();
                            text = new StringBuffer().append(head).append("\n`cff0000").append(Item.skillText(Item.skillOf(detailType, detailNo))).toString();
                        } else {
                            text = new StringBuffer().append(text).append("\n").append(Item.descriptionOf(detailType, detailNo)).toString();
                        }
                    } else {
                        if (showPrices) {
                            text = new StringBuffer().append(text).append("\n\u5355\u4ef7:").append(Config.unitPrice(detailType, detailNo)).append("`d").toString();
                        }
                        short attrTotal = Item.getAttrCount(detailType, detailNo);
                        for (int a = 0; a < attrTotal; a++) {
                            text = new StringBuffer().append(text).append("\n").append(getAttrName(Item.getAttrId(detailType, detailNo, a))).toString();
                            text = new StringBuffer().append(text).append("`sR+").append(formatAttrValue(Item.getAttrId(detailType, detailNo, a), Item.getAttrValue(detailType, detailNo, a))).toString();
                            text = new StringBuffer().append(text).append("`d").toString();
                        }
                    }
                    UiDraw.showText(null, text, detailX + 5, detailY + 5, detailW - 10, detailH - 10, 0, false);
                }
            }
        }
        shop.hud.paintDialog(gfx);
        if (!shop.confirming) {
            // view.logoImage is drawn on cells 0 and -1 outside menu 1 when billingMode is not 1;
            // it is loaded on first use and kept until release clears it.
            if (shop.cursor < 1 && !shop.confirming && shop.selectedMenu != 1) {
                Graphics gfx3 = gfx;
                ShopScreen shop2 = shop;
                if (GameCanvas.billingMode != 1) {
                    if (shop2.view.logoImage == null) {
                        shop2.view.logoImage = GameCanvas.loadImage("/zhe.png");
                    }
                    Sprite.resetClip(gfx3);
                    gfx3.drawImage(shop2.view.logoImage, 105, 126, 20);
                }
            }
            // drawSubMenu gets saveSlot as its row, so it draws only when that is not negative and
            // subCount is above zero; the quantity dialog follows in step 1.
            shop.drawSubMenu(gfx, shop.saveSlot);
            if (shop.subState == 1 && shop.cursor < shopItemCount) {
                shop.drawPriceDialog(gfx, 10, buyCount, new int[]{3, 2}, shop.yesSelected ? 0 : 1);
            }
        }
        // In the standalone shop this paint call also handles the keys, since update reaches
        // handleShopInput only while the menu is open.
        if (showPrices) {
            handleShopInput();
        }
    }

    /**
     * Copies the current menu's rows out of one shared layout table and one option table, as
     * menuLayouts lists them: menu 3, {3, 30, 3, 11, 8}, gets layout rows 30 to 32 and option rows
     * 11 to 18. arraycopy copies row references, so each row keeps its own length in place of the
     * 7 allocated. A kind with no rows leaves that array null, and in shopMode the shop rows 21 to
     * 28 are taken whatever selectedMenu is, with optionLayout left as it was.
     */
    public final void buildLayouts() {
        int[][] layouts = {
            {0, 91, 30, 62, 70, 2653542, 11435635},
            {1, 202, 23, 103, 62, 19, 8, 10, 16777215, 11563891},
            {0, 23, 154, 135, 16, 0, 11435635},
            {0, 23, 171, 135, 16, 0, 11435635},
            {2, 0, 28, 62},
            {2, 1, 28, 31},
            {2, 7, 28, 45},
            {2, 8, 28, 76},
            {2, 2, 28, 106},
            {2, 4, 98, 106},
            {2, 3, 28, 136},
            {2, 5, 98, 136},
            {2, 18, 28, 156},
            {2, 19, 28, 173},
            {2, 2, 90, 40},
            {2, 21, 90, 75},
            {0, 25, 32, 54, 54, 1654360, 0},
            {1, 402, 22, 99, 60, 17, 8, 5, 1654360, 12814734},
            {2, 20, 90, 58},
            {2, 0, 90, 75},
            {2, 3, 90, 40},
            {0, 27, 96, 123, 46, 2641475, 12814734},
            {0, 35, 145, 106, 40, 0, 11435635},
            {0, 35, 145, 106, 19, 0, 11435635},
            {1, 206, 29, 100, 18, 18, 2, 2, 10055539, 10055539},
            {1, 105, 39, 165, 18, 18, 2, 2, 0, 11435635},
            {0, 21, 32, 135, 53, 2641475, 12814734},
            {0, 63, 147, 75, 15, -1, 0},
            {2, 42, 37, 148},
            {1, 301, 27, 32, 123, 36, 0, 13, 2641475, 12814734},
            {1, 104, 15, 29, 34, 31, 3, 0, 65280, 12814734},
            {1, 204, 23, 66, 29, 29, 4, 3, 2641475, 12814734},
            {0, 21, 138, 136, 45, 2641475, 12814734}
        };
        // option rows: {up, down, left, right} target cursor, -1 leaves the sub menu
        short[][] optionTable = {
            {-1, 1, 4, 4},
            {0, 2, 5, 5},
            {1, 3, 6, 6},
            {2, 0, 7, 7},
            {-1, 5, 0, 0},
            {4, 6, 1, 1},
            {5, 7, 2, 2},
            {6, 4, 3, 3},
            {-1, 1, -1, -1},
            {0, 2, -1, -1},
            {1, 0, -1, -1},
            {-1, 4, 3, 1},
            {-1, 5, 0, 2},
            {-1, 6, 1, 3},
            {-1, 7, 2, 0},
            {0, 0, 7, 5},
            {1, 1, 4, 6},
            {2, 2, 5, 7},
            {3, 3, 6, 4}
        };
        if (ShopScreen.shopMode) {
            short start = menuLayouts[4][1];
            short count;
            panelLayout = new int[count = menuLayouts[4][2]][7];
            System.arraycopy(layouts, start, panelLayout, 0, count);
        } else {
            panelLayout = null;
            optionLayout = null;
            for (int i = 0; i < menuLayouts.length; i++) {
                if (selectedMenu != menuLayouts[i][0]) {
                    continue;
                }
                short start = menuLayouts[i][1];
                short count;
                if ((count = menuLayouts[i][2]) > 0) {
                    panelLayout = new int[count][7];
                    System.arraycopy(layouts, start, panelLayout, 0, count);
                }
                short optStart = menuLayouts[i][3];
                short optCount;
                if ((optCount = menuLayouts[i][4]) > 0) {
                    optionLayout = new short[optCount][4];
                    System.arraycopy(optionTable, optStart, optionLayout, 0, optCount);
                }
                break;
            }
        }
    }

    /**
     * Drops images and the layout; enter reloads the background and item icons, and buildLayouts
     * rebuilds panelLayout, before the screen is drawn again.
     */
    public final void release() {
        view.logoImage = null;
        view.releaseItemIcons();
        panelLayout = null;
        background = null;
    }

    /**
     * Prepares a visit: focus starts on the tab bar, item icons are loaded and the board image is
     * loaded unless it already is.
     */
    public final void enter() {
        inSubMenu = false;
        view.loadItemIcons();
        if (background == null) {
            background = GameCanvas.loadImage("/bord.png");
        }
    }

    // a script scene takes the screen: the menus close
    public final void suspend() {
        // Clearing the three screen flags and shopMode leaves update with nothing to do and paint
        // with only its event dialog branch.
        GameCanvas.menuOpen = false;
        GameCanvas.dialogOpen = false;
        GameCanvas.boardOpen = false;
        GameCanvas.inGame = false;
        shopMode = false;
        inSubMenu = false;
        UiDraw.resetText();
    }
}
