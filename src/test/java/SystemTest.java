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
        SlotTest.save(phone, false);
        assertArrayEquals(new int[] {-1, -1}, (int[]) phone.get("slotFlags"));
        SlotTest.save(phone, true);
        assertArrayEquals(new int[] {1, -1}, (int[]) phone.get("slotFlags"));
    }

    @Test
    public void theMusicRowSetsTheVolumeFromNoneToEight() {
        phone = SlotTest.newGame();
        row(4);
        assertEquals(8, phone.get("ShopScreen", "mode", null));
        StartTest.sweepVolume(phone);
    }

    @Test
    public void helpShowsItsTextUntilBack() {
        phone = SlotTest.newGame();
        row(2);
        assertEquals(30, phone.get("ShopScreen", "mode", null));
        Object view = phone.field(shop(), "view");
        assertNotNull(phone.field(view, "helpText"));
        phone.press(Phone.SOFT_RIGHT);
        assertNull(phone.field(view, "helpText"));
    }

    @Test
    public void exitAsksAndNoGoesOnPlayingYesLeavesWithoutSaving() {
        phone = SlotTest.newGame();
        row(5);
        assertEquals(14, phone.get("ShopScreen", "mode", null));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("ShopScreen", "mode", null));
        assertFalse((Boolean) phone.get("inTransition"));
        assertEquals(4, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        SlotTest.exitToTitle(phone);
        assertArrayEquals(new int[] {-1, -1}, (int[]) phone.get("slotFlags"));
    }
}
