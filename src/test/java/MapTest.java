/*
 * Drives a new game through the headless Phone by pressing and holding keys, then reads the game's
 * fields by reflection to check walking, the camera, map triggers, warps, a talk scene with
 * choices, the chapter gate, the task hint and the stage board. The static helpers are shared with
 * other test classes and build on each other: quiet runs before any walk so an open message cannot
 * take the key, and warp sets the hero down, holds the key until the transition starts, then waits
 * in inStage for the new stage. Each test stores its phone in the field so close can stop the
 * game's loop afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// Play on the map: walking and the camera, the map's triggers, a stage warp, NPC talk with its scene and
// choices, the chapter gate, the task hint and the stage board.
public class MapTest {
    /**
     * Assigned as the first step of every test; close reads it.
     */
    private Phone phone;

    @After
    public void close() {
        // Clears the static GameCanvas.keepRunning so the game's loop ends, then sleeps 200 ms.
        phone.close();
    }

    private Object unit(int index) {
        // Unit.units is a static array whose element type is a class of the game's loader, so
        // java.lang.reflect.Array reads it; the tests take index 0 as the hero.
        return Array.get(phone.get("Unit", "units", null), index);
    }

    private int x(int unit) {
        // Read through Number, because place stores these fields as shorts.
        return ((Number) phone.field(unit(unit), "x")).intValue();
    }

    private int y(int unit) {
        return ((Number) phone.field(unit(unit), "y")).intValue();
    }

    // the hero set down on the map, as a test's starting point
    static void place(Phone phone, int x, int y) {
        Object hero = SlotTest.hero(phone);
        // The cast to short matters: Field.set widens but never narrows, so a boxed Integer would
        // make the set fail.
        phone.set("Unit", "x", hero, (short) x);
        phone.set("Unit", "y", hero, (short) y);
    }

    static String message(Phone phone) {
        // Turned into text with String.valueOf, so tests compare against bracketed text such as
        // "[老兵]", or "[]" when no line is shown.
        return String.valueOf(phone.get("messageLines"));
    }

    static String window(Phone phone) {
        // The static UiDraw.title holds the open window's text; tests check how it ends or what it
        // contains.
        return String.valueOf(phone.get("UiDraw", "title", null));
    }

    // a message on the map takes the next key: this waits until it has gone (a gift's waits for a key)
    static void quiet(final Phone phone) {
        // Fails the test if a message is still open after 3000 ms, and after the frames the game
        // draws in that time.
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !(Boolean) phone.get("messageOpen");
            }
        }, 3000));
    }

    // walks with the key held until the message shows
    static void walkTo(final Phone phone, int key, final String shown) {
        quiet(phone);
        // The key stays down until the message equals shown exactly, then is let go, so the hero
        // stops on the trigger.
        assertTrue(phone.holdUntil(key, new Phone.Condition() {
            public boolean holds() {
                return message(phone).equals(shown);
            }
        }, 1500));
    }

    // the fade of a warp ends with the stage loaded
    static boolean inStage(final Phone phone, final int stage) {
        return phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // The stage number alone is not enough: inTransition must also be false, meaning
                // the fade is over.
                return (Integer) phone.get("currentStage") == stage && !(Boolean) phone.get("inTransition");
            }
        }, 5000);
    }

    // a warp walked into from where the hero is set down, to the stage it loads
    static void warp(final Phone phone, int x, int y, int key, int stage) {
        place(phone, x, y);
        // Holding only until the transition starts lets go of the key before the new stage loads.
        assertTrue(phone.holdUntil(key, new Phone.Condition() {
            public boolean holds() {
                return (Boolean) phone.get("inTransition");
            }
        }, 3000));
        assertTrue(inStage(phone, stage));
    }

    // a new game, then the camp's warp, walked into, to the battlefield and its enemies
    static Phone toBattle() {
        Phone phone = SlotTest.newGame();
        // From (400, 160), walking right into the camp's warp loads stage 1.
        warp(phone, 400, 160, Phone.RIGHT, 1);
        return phone;
    }

    // the camp's gift, walked onto: 铁钥匙
    static void takeTheKey(Phone phone) {
        place(phone, 100, 232);
        // Starting at (100, 232), walking right reaches the gift; FIRE then answers the gift's
        // message.
        walkTo(phone, Phone.RIGHT, "[获得, 铁钥匙]");
        phone.press(Phone.FIRE);
        quiet(phone);
    }

    private boolean holds(int code) {
        // indexOfItem gives a negative index when the hero has no item with this code.
        return (Integer) phone.call(phone.player(), "indexOfItem", code) >= 0;
    }

    @Test
    public void walkingTurnsAndMovesTheHeroTheCameraFollowsWallsStop() {
        phone = SlotTest.newGame();
        // Position and cameraLeft are taken before walking so both can be checked for growth.
        int x = x(0), camera = (Integer) phone.get("cameraLeft");
        phone.hold(Phone.RIGHT, 600);
        // After walking right, the player's direction field reads 3.
        assertEquals(3, phone.field(phone.player(), "direction"));
        assertTrue(x(0) > x);
        assertTrue((Integer) phone.get("cameraLeft") > camera);
        // 1500 ms of UP is long enough to reach the top wall; the hero stops with y in 16..63.
        phone.hold(Phone.UP, 1500);
        int top = y(0);
        assertTrue(top < 64 && top >= 16);
        // Holding UP again leaves y unchanged, which shows the wall stops the hero.
        phone.hold(Phone.UP, 300);
        assertEquals(top, y(0));
        // canMove is declared by Config or a class it extends, and the player object is an
        // instance of it; with it false, UP moves nothing and shows the message.
        phone.set("Config", "canMove", phone.player(), false);
        phone.hold(Phone.UP, 200);
        assertEquals(top, y(0));
        assertEquals("[无法移动！]", message(phone));
    }

    @Test
    public void aPickUpIsGivenOnceAndTheChestOpensWithTheAttackKey() {
        phone = SlotTest.newGame();
        place(phone, 270, 72);
        // Walking onto the pick-up gives item 1001 along with its message.
        walkTo(phone, Phone.RIGHT, "[您获得钢刀]");
        assertTrue(holds(1001));
        place(phone, 320, 80);
        // Walking down onto the spot at (320, 80) after the pick-up shows the already-taken
        // message instead of giving again.
        walkTo(phone, Phone.DOWN, "[该物品已获得!!!]");
        quiet(phone);
        place(phone, 168, 270);
        // Faces the chest from (168, 270); the item comes only with FIRE, and the message shows at
        // once.
        phone.hold(Phone.DOWN, 300);
        assertFalse(holds(5000));
        phone.press(Phone.FIRE);
        assertEquals("[您获得小强化石]", message(phone));
        assertTrue(holds(5000));
    }

    @Test
    public void theBarricadeOpensOnlyWithItsKeyAndTheWarpLoadsTheBattlefield() {
        phone = SlotTest.newGame();
        // Without the key, FIRE at the barricade does nothing: the hero stays left of x 360 and
        // unit 6 stays collidable.
        place(phone, 350, 168);
        phone.hold(Phone.RIGHT, 300);
        phone.press(Phone.FIRE);
        phone.hold(Phone.RIGHT, 300);
        assertTrue(x(0) < 360);
        assertTrue((Boolean) phone.field(unit(6), "collidable"));
        takeTheKey(phone);
        place(phone, 350, 168);
        phone.hold(Phone.RIGHT, 300);
        phone.press(Phone.FIRE);
        // With the key, FIRE makes unit 6 passable and takes item 4 from the hero.
        assertFalse((Boolean) phone.field(unit(6), "collidable"));
        assertFalse(holds(4));
        // 1500 ms of walking right passes the opened barricade into the warp, and stage 1 puts the
        // hero at (56, 200).
        phone.hold(Phone.RIGHT, 1500);
        assertTrue(inStage(phone, 1));
        assertEquals(56, x(0));
        assertEquals(200, y(0));
    }

    // the camp loaded again from the battlefield: the gift's spot, given, gives nothing more
    @Test
    public void aGiftGivenIsNotGivenAgainWhenItsStageLoadsAgain() {
        phone = SlotTest.newGame();
        takeTheKey(phone);
        warp(phone, 400, 160, Phone.RIGHT, 1);
        // From the battlefield, walking left from (40, 200) warps back to stage 0.
        warp(phone, 40, 200, Phone.LEFT, 0);
        quiet(phone);
        place(phone, 100, 232);
        // Walking over the gift's spot now passes x 140 with no message, and the hero still holds
        // exactly one of item 4.
        phone.hold(Phone.RIGHT, 600);
        assertTrue(x(0) > 140);
        assertEquals("[]", message(phone));
        assertEquals(1, phone.call(phone.player(), "countItem", 0, 4));
    }

    // beside 老兵, facing him: his name shows; the attack key starts his talk
    private void talkToTheVeteran() {
        quiet(phone);
        place(phone, 132, 90);
        // A short hold of LEFT turns the hero to face him without walking far.
        phone.hold(Phone.LEFT, 150);
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return message(phone).equals("[老兵]");
            }
        }, 2000));
        phone.press(Phone.FIRE);
        assertTrue(SlotTest.talking(phone));
        // Two more presses go through his lines until the choice list opens.
        phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue((Boolean) phone.get("taskListOpen"));
    }

    @Test
    public void talkingToTheVeteranOffersChoicesAndPlaysTheChosenScene() {
        phone = SlotTest.newGame();
        talkToTheVeteran();
        // DOWN then FIRE takes the second choice: the list closes and only his line plays.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse((Boolean) phone.get("taskListOpen"));
        assertTrue(window(phone).endsWith("营中商人处可购置兵器与强化石。"));
        phone.press(Phone.FIRE);
        assertFalse(SlotTest.talking(phone));

        talkToTheVeteran();
        // FIRE on the first choice plays the scene: screenId goes to 9, unit 1 walks to y 150 and
        // cameraTop moves to 40 before the talk resumes.
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForState(9, 2000));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return y(1) == 150 && (Integer) phone.get("cameraTop") == 40;
            }
        }, 4000));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return SlotTest.talking(phone);
            }
        }, 4000));
        assertTrue(window(phone).endsWith("路障之后便是战场，将军保重！"));
        phone.press(Phone.FIRE);
        // After the last line, screenId goes to 4 and the camera goes back to top 0.
        assertTrue(phone.waitForState(4, 2000));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (Integer) phone.get("cameraTop") == 0;
            }
        }, 3000));
    }

    @Test
    public void theChapterGateListsTheChaptersAndTravelsToTheChosenOne() {
        phone = toBattle();
        // Walking right from (440, 44) into the gate opens a window with UiDraw.mode 2 and one
        // chapter option.
        place(phone, 440, 44);
        phone.hold(Phone.RIGHT, 400);
        assertEquals(2, phone.get("UiDraw", "mode", null));
        assertTrue(window(phone).contains("请选择章节"));
        assertEquals(1, ((String[]) phone.get("UiDraw", "options", null)).length);
        // back closes it, and not into the system menu; walked into again, the gate asks again
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.get("UiDraw", "mode", null));
        assertFalse((Boolean) phone.get("dialogOpen"));
        // Stepping out and back in sets the gate off again.
        phone.hold(Phone.LEFT, 400);
        phone.hold(Phone.RIGHT, 400);
        assertEquals(2, phone.get("UiDraw", "mode", null));
        // FIRE chooses the only chapter, which loads stage 0 with the hero at (80, 140).
        phone.press(Phone.FIRE);
        assertTrue(inStage(phone, 0));
        assertEquals(80, x(0));
        assertEquals(140, y(0));
    }

    // the veteran's talk gives the hero his task
    @Test
    public void theStarShowsTheTask() {
        phone = SlotTest.newGame();
        // With no task, STAR opens a talk window with the no-task hint; FIRE closes it.
        phone.press(Phone.STAR);
        assertTrue(SlotTest.talking(phone));
        assertEquals("提示：你当前没有接到任何任务！", window(phone));
        phone.press(Phone.FIRE);
        talkToTheVeteran();
        // The second choice and two FIREs take the talk to its end, after which STAR shows the new
        // hint.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.press(Phone.STAR);
        assertEquals("提示：打开东边路障，去战场击败敌将", window(phone));
    }

    @Test
    public void thePoundKeyOpensTheStageBoardThatScrollsAndCloses() {
        phone = SlotTest.newGame();
        phone.press(Phone.POUND);
        assertTrue((Boolean) phone.get("boardOpen"));
        // The board is the static ShopScreen.instance; holding RIGHT lowers its scrollX.
        Object board = phone.get("ShopScreen", "instance", null);
        int scroll = (Integer) phone.field(board, "scrollX");
        phone.hold(Phone.RIGHT, 500);
        assertTrue((Integer) phone.field(board, "scrollX") < scroll);
        // The first back closes the board and leaves inGame false; a second back opens the dialog.
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) phone.get("boardOpen"));
        assertFalse((Boolean) phone.get("inGame"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) phone.get("dialogOpen"));
    }
}
