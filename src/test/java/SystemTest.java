/*
 * Plays a new game through SlotTest to the map and drives the system menu opened with right soft:
 * saving with both answers, the music row, help and exit. The ShopScreen instance holds the menu's
 * selected row and its mode, which each test reads to follow the screens. StartTest's volume and
 * help-page helpers check that these rows behave as they do on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The system menu on the map (right soft): save, music, help, exit to the title.
public class SystemTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    private Object shop() {
        return phone.get("ShopScreen", "instance", null);
    }

    // the system menu open at a row: 0 save, 1 task, 2 help, 3 board, 4 music, 5 exit
    private void row(int row) {
        // Opens the menu with its cursor on row 0, moves down to the row, and checks ShopScreen's
        // selectedMenu before FIRE picks it.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) phone.get("dialogOpen"));
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(row, phone.field(shop(), "selectedMenu"));
        phone.press(Phone.FIRE);
    }

    @Test
    public void savingAsksFirstAndNoSavesNothing() {
        phone = SlotTest.newGame();
        // A no leaves both slots empty, and a yes writes the level-1 hero to the first slot.
        SlotTest.save(phone, false);
        assertArrayEquals(new int[] {-1, -1}, (int[]) phone.get("slotLevels"));
        SlotTest.save(phone, true);
        assertArrayEquals(new int[] {1, -1}, (int[]) phone.get("slotLevels"));
    }

    @Test
    public void theMusicRowSetsTheVolumeFromNoneToEight() {
        phone = SlotTest.newGame();
        row(4);
        // The music row puts ShopScreen in mode 8.
        assertEquals(8, phone.get("ShopScreen", "mode", null));
        StartTest.sweepVolume(phone);
    }

    @Test
    public void helpTurnsItsPagesFromTheFirstUntilBack() {
        phone = SlotTest.newGame();
        // menuIndex is set to 1 first, so reading 0 after help opens shows that help starts on its
        // first page, as turnHelpPages needs.
        phone.set("GameCanvas", "menuIndex", null, 1);
        row(2);
        assertEquals(30, phone.get("ShopScreen", "mode", null));
        Object view = phone.field(shop(), "view");
        assertNotNull(phone.field(view, "helpText"));
        assertEquals(0, phone.get("menuIndex"));
        assertEquals(2, phone.get("UiDraw", "pageCount", null));
        StartTest.turnHelpPages(phone);
        phone.press(Phone.SOFT_RIGHT);
        // Right soft drops the help text and returns to the menu list, mode 0, with row 2 still
        // selected; a second right soft closes the menu, and the map moves again.
        assertNull(phone.field(view, "helpText"));
        assertEquals(0, phone.get("ShopScreen", "mode", null));
        assertEquals(2, phone.field(shop(), "selectedMenu"));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("dialogOpen"));
        int x = SlotTest.heroX(phone);
        phone.hold(Phone.RIGHT, 600);
        assertTrue(SlotTest.heroX(phone) > x);
    }

    @Test
    public void exitAsksAndNoGoesOnPlayingYesLeavesWithoutSaving() {
        phone = SlotTest.newGame();
        row(5);
        // The exit question is mode 14 and starts on 否, so FIRE returns to the menu without a
        // transition, still on the map.
        assertEquals(14, phone.get("ShopScreen", "mode", null));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("ShopScreen", "mode", null));
        assertFalse((Boolean) phone.get("inTransition"));
        assertEquals(4, phone.state());
        // Closes the menu so that exitToTitle can open it again from row 0; both slots stay empty
        // afterwards, so leaving does not save.
        phone.press(Phone.SOFT_RIGHT);
        SlotTest.exitToTitle(phone);
        assertArrayEquals(new int[] {-1, -1}, (int[]) phone.get("slotLevels"));
    }
}
