/*
 * Checks the character menu (ShopScreen) by driving a new game through Phone: tab opens the menu
 * with SOFT_LEFT and steps right to a tab, give hands the hero items by calling addItem, and roll
 * swaps GameCanvas's static random for one with a fixed result. Results are read back through the
 * player's getItem slots, item methods such as getPlusLevel and getCount, and the hero's fields,
 * while MapTest's helpers supply the message, window text and quiet waits. Each test keeps its
 * phone in the field so close can stop the game afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

// The character menu (ShopScreen): its tabs, equipping weapons and treasures, strengthening with stones,
// the shop, and the map's shop and trade triggers.
public class ShopTest {
    private Phone phone;

    @After
    public void close() {
        // Ends the game's loop through Phone.close.
        phone.close();
    }

    // the character menu open at a tab: 0 status, 1 weapons, 2 armour, 3 treasures, 4 shop
    private void tab(int tab) {
        // The menu opens on tab 0, so tab presses of RIGHT reach the tab, which the selectedMenu
        // check confirms.
        phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) phone.get("menuOpen"));
        for (int i = 0; i < tab; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(tab, phone.field(shop(), "selectedMenu"));
    }

    private Object shop() {
        // The menu is the single static ShopScreen.instance.
        return phone.get("ShopScreen", "instance", null);
    }

    private Object item(int slot) {
        // getItem takes one slot number and returns that slot's item object; tests use fixed slot
        // numbers.
        return phone.call(phone.player(), "getItem", slot);
    }

    private int number(Object item, String method) {
        // The named method is called with no arguments and its result cast to Integer, so it must
        // return an int.
        return (Integer) phone.call(item, method);
    }

    private int hero(String name) {
        // Read through Number so a field of any numeric type works.
        return ((Number) phone.field(phone.player(), name)).intValue();
    }

    private void give(int category, int index) {
        // Adds one of the item at this category and index.
        phone.call(phone.player(), "addItem", category, index, 1);
    }

    // every roll of the game's dice comes out at this
    private void roll(final int value) {
        // Only the no-argument nextInt is replaced; it returns value on every call. The field is
        // static, hence the null.
        phone.set("GameCanvas", "random", null, new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    @Test
    public void theMenuTabsCycleBothWaysAndBackCloses() {
        phone = SlotTest.newGame();
        // Tab 4 is the last, so RIGHT wraps to 0 and LEFT wraps back to 4.
        tab(4);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.field(shop(), "selectedMenu"));
        phone.press(Phone.LEFT);
        assertEquals(4, phone.field(shop(), "selectedMenu"));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("menuOpen"));
    }

    @Test
    public void aWeaponIsWornOnlyFromItsLevelAndChangesTheAttack() {
        phone = SlotTest.newGame();
        give(1, 1);
        tab(1);
        // DOWN and two FIREs try to wear the new weapon; below its level the message shows and
        // item(0).getNumber stays 0.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("[提示:等级不够！]", MapTest.message(phone));
        assertEquals(0, number(item(0), "getNumber"));
        MapTest.quiet(phone);
        // Level 3 only counts after recalcStats, and attack is read after it, so the check at +8
        // measures the weapon alone.
        phone.set("Config", "level", phone.player(), 3);
        phone.call(phone.player(), "recalcStats");
        int attack = hero("attack");
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(1, number(item(0), "getNumber"));
        assertEquals(attack + 8, hero("attack"));
        // The next weapon to the right is not owned, so FIRE shows the not-obtained message.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("[未获得此装备]", MapTest.message(phone));
    }

    @Test
    public void aTreasureGoesIntoAnAccessorySlotOnce() {
        phone = SlotTest.newGame();
        give(4, 0);
        int attack = hero("attack");
        tab(3);
        // Wearing the treasure puts 玉佩 in slot 3 and raises attack by 10 from the value taken
        // before.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("玉佩", phone.call(item(3), "getName"));
        assertEquals(attack + 10, hero("attack"));
        // Choosing it again only shows the already-equipped message.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("[该物品已装备!!!]", MapTest.message(phone));
        MapTest.quiet(phone);
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("[该宝物未获得!!!]", MapTest.message(phone));
    }

    // a treasure's luck counts once, however often the stats are worked out again
    @Test
    public void aLuckyTreasureGivesItsLuckOnce() {
        phone = SlotTest.newGame();
        give(4, 3);
        tab(3);
        // Three RIGHTs move to the fourth treasure, the one given at index 3.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals("令牌", phone.call(item(3), "getName"));
        // recalcStats runs again after equipping; luck still reads 2, not more.
        phone.call(phone.player(), "recalcStats");
        assertEquals(2, hero("luck"));
    }

    // on the weapon under the cursor: 强化, the stone in row `stone` of the list (大 中 小)
    private void strengthen(int stone) {
        // FIRE opens the weapon's actions, DOWN reaches 强化 and FIRE opens the stone list.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        for (int i = 0; i < stone; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    @Test
    public void aStoneStrengthensOnAGoodRollAndIsSpentEitherWay() {
        phone = SlotTest.newGame();
        // Two stones are given so one is left after the first try; slot 9 counts them.
        give(5, 0);
        give(5, 0);
        roll(0);
        tab(1);
        // back on the stone list chooses no stone
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals(0, phone.get("UiDraw", "mode", null));
        strengthen(2);
        // With the small stone, the confirm window shows the quoted success rate.
        assertTrue(MapTest.window(phone).contains("成功率:`cff000030%"));
        phone.press(Phone.FIRE);
        assertTrue(MapTest.window(phone).contains("强化成功"));
        assertEquals(1, number(item(12), "getPlusLevel"));
        assertEquals(1, number(item(9), "getCount"));
        phone.press(Phone.FIRE);
        // Roll 0 succeeds and 100 fails at this rate; the failed try still spends the last stone
        // and the plus level stays at 1.
        roll(100);
        strengthen(2);
        phone.press(Phone.FIRE);
        assertTrue(MapTest.window(phone).contains("强化失败"));
        assertEquals(1, number(item(12), "getPlusLevel"));
        assertEquals(0, number(item(9), "getCount"));
    }

    @Test
    public void withoutAStoneItIsBoughtWithSilverAndNineIsTheTop() {
        phone = SlotTest.newGame();
        tab(1);
        phone.press(Phone.DOWN);
        // With no stone owned, choosing the top row asks whether to buy automatically; FIRE
        // answers yes.
        strengthen(0);
        assertTrue(MapTest.window(phone).contains("是否自动购买"));
        phone.press(Phone.FIRE);
        assertEquals("[提示：银两不够]", MapTest.message(phone));
        MapTest.quiet(phone);
        // the refusal leaves the list as 否 does: the weapon grid's cursor moves again
        phone.press(Phone.RIGHT);
        // The cursor going to 4 on RIGHT shows the grid takes keys again.
        assertEquals(4, phone.field(shop(), "cursor"));
        phone.press(Phone.LEFT);
        // With 5000 silver, the automatic buy costs 2000, leaving 3000, and its rate shows 100%.
        phone.set("Config", "gold", phone.player(), 5000);
        strengthen(0);
        phone.press(Phone.FIRE);
        assertEquals(5000 - 2000, hero("gold"));
        assertTrue(MapTest.window(phone).contains("成功率:`cff0000100%"));
        phone.press(Phone.FIRE);
        assertEquals(1, number(item(12), "getPlusLevel"));
        phone.press(Phone.FIRE);
        // setExtra sets the plus level directly to 9, so the next 强化 stops at the top-level
        // message.
        phone.call(item(12), "setExtra", (short) 9);
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("[装备已达到顶级]", MapTest.message(phone));
        assertEquals(9, number(item(12), "getPlusLevel"));
    }

    @Test
    public void theShopSellsAQuantityForItsPriceWhileTheSilverLasts() {
        phone = SlotTest.newGame();
        phone.set("Config", "gold", phone.player(), 5000);
        int meat = number(item(7), "getCount");
        tab(4);
        phone.press(Phone.DOWN, Phone.FIRE);
        // DOWN and FIRE open the item window, which contains "3折卡".
        assertTrue(MapTest.window(phone).contains("3折卡"));
        // This key sequence ends in buying a quantity of three at 50 each: 5000 − 3 × 50 = 4850
        // silver left.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("[交易成功]", MapTest.message(phone));
        assertEquals(meat + 3, number(item(7), "getCount"));
        assertEquals(5000 - 3 * 50, hero("gold"));
        MapTest.quiet(phone);
        // With 10 silver, the same buy is refused and the count stays where it was.
        phone.set("Config", "gold", phone.player(), 10);
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("[提示：银两不够]", MapTest.message(phone));
        assertEquals(meat + 3, number(item(7), "getCount"));
        // the refusal leaves the buy as 取消 does: back on the map, the system menu answers its keys
        MapTest.quiet(phone);
        // After the backs, DOWN moves ShopScreen's selectedMenu to 1 and one more back leaves
        // dialogOpen false.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.DOWN);
        assertEquals(1, phone.field(shop(), "selectedMenu"));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("dialogOpen"));
    }

    @Test
    public void theMerchantOpensTheShopAndThePedlarTradesOnce() {
        phone = SlotTest.newGame();
        give(1, 1);
        // equip is called directly, so the test does not depend on the menu.
        phone.call(phone.player(), "equip", 1, 0);
        MapTest.place(phone, 412, 264);
        // Walking right from (412, 264) into the merchant sets the static shopMode; back clears it
        // and leaves replacing false.
        phone.hold(Phone.RIGHT, 300);
        assertTrue((Boolean) phone.get("ShopScreen", "shopMode", null));
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("ShopScreen", "shopMode", null));
        assertFalse((Boolean) phone.field(shop(), "replacing"));
        roll(0);
        MapTest.place(phone, 364, 264);
        // With rolls fixed at 0, the pedlar at (364, 264) offers to strengthen the worn weapon,
        // and success asks whether to go on.
        phone.hold(Phone.RIGHT, 300);
        assertTrue(MapTest.window(phone).contains("是否强化当前武器"));
        phone.press(Phone.FIRE);
        assertTrue(MapTest.window(phone).contains("是否继续强化"));
        phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        // Only the worn weapon in slot 13 gains a level; slot 12 keeps 0 and slot 10's count is 0.
        assertEquals(1, number(item(13), "getPlusLevel"));
        assertEquals(0, number(item(12), "getPlusLevel"));
        assertEquals(0, number(item(10), "getCount"));
        // Stepping out and back in opens no window: UiDraw.mode stays 0 and inGame reads false.
        phone.hold(Phone.LEFT, 300);
        phone.hold(Phone.RIGHT, 600);
        assertEquals(0, phone.get("UiDraw", "mode", null));
        assertFalse((Boolean) phone.get("inGame"));
    }
}
