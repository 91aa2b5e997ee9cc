/*
 * Drives the game through the Phone harness from the main menu into the two save slots, and checks
 * the slot list, a new game's opening and first scene, saving, continuing a saved game and
 * deleting a slot. The static helpers build on each other: toSlots on StartTest.toMenu,
 * toFirstScene on toSlots, and newGame on toFirstScene. SystemTest also reuses newGame, save,
 * exitToTitle and heroX. Every step presses keys and then waits for a numbered state or a
 * condition, so each helper leaves the game on a known screen for the next one. Each test keeps
 * its Phone in a field, and close shuts it after the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

// The save slots, a new game with its opening, a saved game continued and a slot deleted; the script
// engine's branches these rest on.
public class SlotTest {
    /**
     * Assigned by each test so that close can shut the phone whatever the outcome.
     */
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    // the main menu's 开始游戏: the two slots (state 12)
    static Phone toSlots() {
        Phone phone = StartTest.toMenu();
        // FIRE on the main menu's first row, where toMenu leaves the cursor, opens the slots.
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(12, 2000));
        return phone;
    }

    // each line of dialogue waits for a key
    static void talkThrough(Phone phone, int untilState) {
        // Stops once the wanted state is reached with no dialogue open; the cap of 40 presses
        // turns a script that never ends into the failed assertion below instead of a hang.
        for (int i = 0; i < 40 && !(phone.state() == untilState && !talking(phone)); i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(untilState, phone.state());
    }

    static boolean talking(Phone phone) {
        // A UiDraw mode of 3 is taken as dialogue showing; the cast unboxes, so a null value would
        // throw rather than read as false.
        return (Integer) phone.get("UiDraw", "mode", null) == 3;
    }

    // a new game in the first slot: its opening, told line by line over the scrolling layers, to the map
    // and the first scene's first line
    static Phone toFirstScene() {
        final Phone phone = toSlots();
        // FIRE on the first slot opens its menu (state 2, the same one delete uses), and FIRE on
        // that menu's first row starts the opening in state 8.
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(2, 2000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(8, 3000));
        // The opening's first line is waited for before the layer count is read.
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return talking(phone);
            }
        }, 2000));
        assertEquals(2, phone.get("layerCount"));
        // Each press advances one line of the opening; after at most 10 presses, the wait for the
        // map's state 4 fails if the opening is longer.
        for (int i = 0; i < 10 && phone.state() == 8; i++) {
            phone.press(Phone.FIRE);
        }
        assertTrue(phone.waitForState(4, 3000));
        // The map begins on its first scene's dialogue, which callers such as newGame then talk
        // through.
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return talking(phone);
            }
        }, 2000));
        return phone;
    }

    static Phone newGame() {
        Phone phone = toFirstScene();
        talkThrough(phone, 4);
        return phone;
    }

    static Object hero(Phone phone) {
        // Takes element 0 of the units array as the hero; Array.get returns it as an Object for
        // the harness's field reads.
        return Array.get(phone.get("Unit", "units", null), 0);
    }

    static int heroX(Phone phone) {
        return ((Number) phone.field(hero(phone), "x")).intValue();
    }

    // the system menu's first row, 存档, answered 是 ("保存成功") or 否; the menu closed
    static void save(Phone phone, boolean yes) {
        // Right soft opens the system menu on 存档; FIRE opens its question with 是 chosen, so DOWN
        // moves to 否.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        if (!yes) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        if (yes) {
            // Only a yes shows the success message, which one right soft closes; the last right
            // soft closes the menu itself.
            assertTrue((Boolean) phone.get("messageOpen"));
            phone.press(Phone.SOFT_RIGHT);
        }
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("dialogOpen"));
    }

    @Test
    public void slotsShowEmptyAndTheCursorWraps() {
        phone = toSlots();
        // -1 marks an empty slot, and a fresh run has two of them.
        assertArrayEquals(new int[] {-1, -1}, (int[]) phone.get("slotLevels"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("slotIndex"));
        // With two slots, DOWN from 1 wraps to 0 and UP from 0 wraps to 1.
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("slotIndex"));
        phone.press(Phone.UP);
        assertEquals(1, phone.get("slotIndex"));
        // Right soft leaves the slots for the main menu, state 3.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitForState(3, 2000));
    }

    @Test
    public void newGamePlaysTheOpeningThenTheFirstSceneOnTheMap() {
        phone = toFirstScene();
        assertEquals(0, phone.get("mapId"));
        // The new game starts on map 0, which is at least 20 wide and 15 high.
        assertTrue((Integer) phone.get("mapWidth") >= 20 && (Integer) phone.get("mapHeight") >= 15);
        talkThrough(phone, 4);
        // The hero starts at full health, and once the scene's lines are done the map answers
        // movement keys.
        assertEquals(stat("maxHp"), stat("hp"));
        int x = heroX(phone);
        phone.hold(Phone.RIGHT, 600);
        assertTrue(heroX(phone) > x);
    }

    // the system menu's last row, 退出, answered 是: the loading transition back to the title's menu
    static void exitToTitle(final Phone phone) {
        // UP from row 0 wraps to the last row, 退出; its question starts on 否, so the second UP
        // picks 是.
        phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertTrue(phone.waitForState(22, 2000));
        // State 22 is the transition; after state 3, inTransition must also clear before the menu
        // takes keys.
        assertTrue(phone.waitForState(3, 8000));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !(Boolean) phone.get("inTransition");
            }
        }, 2000));
    }

    private Object player() {
        return phone.player();
    }

    private int stat(String name) {
        return ((Number) phone.field(player(), name)).intValue();
    }

    @Test
    public void aSavedGameComesBackWithEveryRecordAndTheKeyAndPlays() {
        phone = newGame();
        MapTest.takeTheKey(phone);
        // Each value is written into the player so that it must come back from the slot rather
        // than from a fresh game's defaults.
        phone.set("Config", "gold", player(), 4321);
        phone.set("Config", "experience", player(), 7);
        phone.set("Config", "hp", player(), 55);
        phone.set("Config", "taskHint", player(), "去战场");
        int[] flags = (int[]) phone.field(player(), "flags");
        // Sets the first flag through the array read from the player, so the flags record holds a
        // value that is not the default.
        flags[0] = 3;
        int level = stat("level");
        save(phone, true);
        assertEquals(level, ((int[]) phone.get("slotLevels"))[0]);
        // Snapshot of the five records right after saving, compared below with the loaded game's
        // records.
        byte[][] saved = records();
        exitToTitle(phone);
        // Zeroed after the snapshot, so the flags record compared below matches only if the load
        // writes the saved value back.
        flags[0] = 0;
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(12, 2000));
        assertEquals(level, ((int[]) phone.get("slotLevels"))[0]);
        // FIRE picks the first slot and FIRE again picks its first row, which for a saved slot
        // continues the game on the map, state 4.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(phone.waitForState(4, 5000));
        // Gives the load time to settle before fields are read.
        phone.run(1500);
        assertEquals(0, phone.get("mapId"));
        assertEquals(4321, stat("gold"));
        assertEquals(7, stat("experience"));
        assertEquals(55, stat("hp"));
        assertEquals(level, stat("level"));
        assertEquals("去战场", phone.field(player(), "taskHint"));
        // Item 4 is looked up in the loaded inventory; a negative index would mean it is missing.
        assertTrue((Integer) phone.call(player(), "indexOfItem", 4) >= 0);
        byte[][] loaded = records();
        // Compared record by record in the order records() writes them, numbered from 1 in the
        // failure message.
        for (int i = 0; i < saved.length; i++) {
            assertArrayEquals("record " + (i + 1), saved[i], loaded[i]);
        }
        int x = heroX(phone);
        phone.hold(Phone.RIGHT, 500);
        assertTrue(heroX(phone) > x);
    }

    // from the slots: the slot under the cursor, 删除, answered 是 or 否, back to the slots
    private void delete(boolean yes) {
        // FIRE opens the slot's menu in state 2; its second row is 删除, so DOWN is pressed only
        // when the cursor is on the first row.
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(2, 2000));
        if ((Integer) phone.get("menuIndex") == 0) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        // The question opens in state 1 on 否, so UP picks 是.
        assertTrue(phone.waitForState(1, 2000));
        if (yes) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(12, 2000));
    }

    @Test
    public void deletingASlotAsksFirstThenEmptiesIt() {
        phone = newGame();
        save(phone, true);
        exitToTitle(phone);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(12, 2000));
        // Declining leaves slot 0 at level 1 and returns to the slots.
        delete(false);
        assertArrayEquals(new int[] {1, -1}, (int[]) phone.get("slotLevels"));
        phone.press(Phone.DOWN);
        // Deleting the empty second slot changes nothing.
        delete(true);
        assertArrayEquals(new int[] {1, -1}, (int[]) phone.get("slotLevels"));
        phone.press(Phone.UP);
        delete(true);
        // A real deletion shows a message, and both slots then read empty.
        assertTrue((Boolean) phone.get("messageOpen"));
        assertArrayEquals(new int[] {-1, -1}, (int[]) phone.get("slotLevels"));
        // FIRE closes the message with menuIndex at 0, and the next FIRE reaches the opening,
        // state 8, as a new game does.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("menuIndex"));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(8, 3000));
    }

    @Test
    public void aScriptStopsAtALabelItLacks() {
        phone = newGame();
        // Runs script 0 from label 99, which it lacks; the script must end at once, with no
        // dialogue left open and the hero free to move.
        phone.invoke("playScript", 0, 99);
        phone.run(300);
        assertFalse(talking(phone));
        int x = heroX(phone);
        phone.hold(Phone.RIGHT, 500);
        assertTrue(heroX(phone) > x);
    }

    // what a save writes: the slot's five records
    private byte[][] records() {
        // Each writer is invoked with no arguments and returns one record's bytes; the array's
        // order fixes the record numbers used in failure messages.
        String[] writers = {"saveItemData", "saveFlags", "saveEventList", "saveNpcList", "buildStateRecord"};
        byte[][] records = new byte[writers.length][];
        for (int i = 0; i < writers.length; i++) {
            records[i] = (byte[]) phone.invoke(writers[i]);
        }
        return records;
    }
}
