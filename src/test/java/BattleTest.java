/*
 * Drives the game through Phone on the battlefield and checks combat by reading fields and calling
 * methods by name: enemy state from the entities array, positions from each enemy's unit, the
 * hero's values from the player. Most tests start from MapTest.toBattle, place the hero with
 * MapTest.place, press or hold keys, then let game time pass with run, waitFor or waitForState
 * until a condition holds or a limit runs out. pause freezes chosen enemies so that only one of
 * them acts on the hero. toBattleToKill and toBattleForTheElite add a lethal attack and, for
 * kills, a fixed random source. Each test opens its own Phone, and close shuts it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

// Battle on the battlefield (stage 1): the enemies and their AI, the hero's attack, the quick items and
// 无双, kills with their loot and level-ups, the elite's scene, the hero's death and return.
public class BattleTest {
    private Phone phone;

    @After
    public void close() {
        // Runs after every test, a failing one included, so no phone stays open into the next
        // test.
        phone.close();
    }

    private void toBattle() {
        phone = MapTest.toBattle();
    }

    private Object enemy(int i) {
        // Read afresh on every call, so it reflects the entities array as it is at that moment.
        return ((Object[]) phone.get("entities"))[i];
    }

    private Object body(int i) {
        // The enemy's unit, which carries its position fields x and y.
        return phone.call(enemy(i), "unit");
    }

    private int stat(Object of, String name) {
        // Goes through Number so that a field of any numeric type reads as an int.
        return ((Number) phone.field(of, name)).intValue();
    }

    private int hero(String name) {
        return stat(phone.player(), name);
    }

    // the hero just left of enemy i, facing it as he came in
    private void besideEnemy(int i) {
        // 18 px left of the enemy's x at the same y.
        MapTest.place(phone, x(i) - 18, stat(body(i), "y"));
    }

    private boolean dead(final int i) {
        // Polls until the enemy's dead flag is set, giving up after 2000.
        return phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (Boolean) phone.field(enemy(i), "dead");
            }
        }, 2000);
    }

    // a fallen enemy comes back after its respawn delay
    private boolean back(final int i) {
        // The limit of 10000 is longer than dead's so that a respawn delay fits within it.
        return phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !(Boolean) phone.field(enemy(i), "dead");
            }
        }, 10000);
    }

    @Test
    public void theEnemiesGetTheirStatsFromTheirEventsAndComeForTheHero() {
        toBattle();
        // Soldiers have 60 hp; enemy 2, the elite, has 200 hp and rank 4.
        assertEquals(60, stat(enemy(0), "maxHp"));
        assertEquals(200, stat(enemy(2), "maxHp"));
        assertEquals(4, stat(enemy(2), "rank"));
        assertFalse((Boolean) phone.get("eventRunning"));
        // Playing event 99 leaves no event running either before or after.
        phone.invoke("playEvent", 99);
        assertFalse((Boolean) phone.get("eventRunning"));
        final int x = stat(body(1), "x");
        // The hero is put 60 px left of soldier 1; passing means the soldier moved more than 20 px
        // toward him and landed a blow.
        MapTest.place(phone, x - 60, stat(body(1), "y"));
        final int hp = hero("hp");
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return stat(body(1), "x") < x - 20 && hero("hp") < hp;
            }
        }, 4000));
    }

    private int x(int i) {
        return stat(body(i), "x");
    }

    private void pause(int i, boolean paused) {
        // Sets the enemy's Creature.paused field so that it stops acting, which keeps the other
        // enemies from touching the hero's hp.
        phone.set("Creature", "paused", enemy(i), paused);
    }

    // what a blow of enemy i costs the hero who stands beside it
    private int blowOf(int i) {
        MapTest.place(phone, x(i) - 18, stat(body(i), "y"));
        final int hp = hero("hp");
        // Unpaused only until its first blow lands, then paused again; the 500 run lets a blow
        // already under way finish, so the result is the total hp lost.
        pause(i, false);
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return hero("hp") < hp;
            }
        }, 4000));
        pause(i, true);
        phone.run(500);
        return hp - hero("hp");
    }

    // a soldier and the elite by their kinds' stats (COMMON.XSE): the elite's wider body is struck from further off
    // and knocked back less, its blow costs more, and it gives up the chase nearer its home
    @Test
    public void eachKindOfEnemyFightsByTheStatsOfItsEvent() {
        toBattle();
        for (int i = 0; i < 3; i++) {
            pause(i, true);
        }
        // From 35 px away the soldier's hp stays at 60, a miss, while the same swing on the elite
        // lands because its body is wider.
        MapTest.place(phone, x(1) - 35, stat(body(1), "y"));
        phone.press(Phone.FIRE);
        assertEquals(60, stat(enemy(1), "hp"));
        phone.run(400);
        MapTest.place(phone, x(2) - 35, stat(body(2), "y"));
        int x = x(2);
        phone.press(Phone.FIRE);
        assertTrue(stat(enemy(2), "hp") < 200);
        // Knockback: the elite is moved 2 px, the soldier 6 px.
        assertEquals(x + 2, x(2));
        phone.run(400);
        besideEnemy(1);
        x = x(1);
        phone.press(Phone.FIRE);
        assertEquals(x + 6, x(1));
        // Each enemy's blow is measured from the same spot beside it; the elite's costs 14 more.
        assertEquals(blowOf(1) + 14, blowOf(2));
        for (int i = 1; i < 3; i++) {
            // Both start 40 px left of the hero and awake, and after 300 the elite is in state 1.
            MapTest.place(phone, x(i) - 40, stat(body(i), "y"));
            pause(i, false);
        }
        phone.run(300);
        assertEquals(1, stat(enemy(2), "state"));
        // With the hero moved off to (40, 150), the soldier stays in state 1 while the elite has
        // left it.
        MapTest.place(phone, 40, 150);
        phone.run(300);
        assertEquals(1, stat(enemy(1), "state"));
        assertTrue(stat(enemy(2), "state") != 1);
    }

    @Test
    public void anAttackCostsPowerOverHalfTheDefenceAndKnocksBackAMissCostsNothing() {
        toBattle();
        MapTest.place(phone, stat(body(1), "x") - 18, stat(body(1), "y"));
        // A short hold left turns the hero away, so the swing misses and hp stays 60; the 600 run
        // lets the swing end.
        phone.hold(Phone.LEFT, 40);
        phone.press(Phone.FIRE);
        assertEquals(60, stat(enemy(1), "hp"));
        phone.run(600);
        phone.hold(Phone.RIGHT, 40);
        besideEnemy(1);
        int x = stat(body(1), "x");
        // For example, attack 30 against defence 10 gives 30 - 5 = 25, leaving 35 hp.
        int damage = hero("attack") - (Integer) phone.call(enemy(1), "getDefenseValue") / 2;
        phone.press(Phone.FIRE);
        assertEquals(60 - damage, stat(enemy(1), "hp"));
        assertEquals(damage, stat(enemy(1), "hitValue"));
        // The soldier is pushed right, away from the hero who stands to its left.
        assertTrue(stat(body(1), "x") > x);
        assertEquals(enemy(1), phone.get("focusActor"));
        // The blow also makes the soldier the focused actor and starts the combo count at 1.
        assertEquals(1, phone.get("Config", "comboCount", null));
    }

    @Test
    public void aHeldAttackKeySwingsAgainWhenASwingEnds() {
        toBattle();
        besideEnemy(1);
        final int damage = hero("attack") - (Integer) phone.call(enemy(1), "getDefenseValue") / 2;
        // Holding fire must land two swings, which takes hp to 60 - 2 * damage within the limit.
        assertTrue(phone.holdUntil(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return stat(enemy(1), "hp") == 60 - 2 * damage;
            }
        }, 3000));
    }

    @Test
    public void roastMeatHealsAThirdOnlyAfterItsCooldown() {
        toBattle();
        int max = hero("maxHp");
        phone.set("Actor", "hp", phone.player(), 10);
        // With maxHp 90 and hp 10, meat brings hp to 40.
        phone.press('7');
        assertEquals(10 + max / 3, hero("hp"));
        // A second press at once changes nothing and shows the cannot-use message.
        phone.press('7');
        assertEquals(10 + max / 3, hero("hp"));
        assertEquals("[无法使用道具！]", MapTest.message(phone));
        phone.run(300);
        phone.set("Actor", "hp", phone.player(), max - 1);
        // From max - 1 the heal stops at maxHp rather than going past it.
        phone.press('7');
        assertEquals(max, hero("hp"));
    }

    // a blow that leaves the hero standing below 40% makes him eat a meat as the 7 key does
    @Test
    public void aHeroLeftLowByABlowEatsAMeat() {
        toBattle();
        final Object meat = phone.call(phone.player(), "getItem", 7);
        final int count = (Integer) phone.call(meat, "count");
        // 30% of maxHp; the hero is then left beside soldier 1 with the other two enemies paused.
        int low = hero("maxHp") * 3 / 10;
        phone.set("Actor", "hp", phone.player(), low);
        pause(0, true);
        pause(2, true);
        besideEnemy(1);
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (Integer) phone.call(meat, "count") < count;
            }
        }, 4000));
        // Exactly one meat is eaten and hp ends above where it started.
        assertEquals(count - 1, phone.call(meat, "count"));
        assertTrue(hero("hp") > low);
    }

    @Test
    public void theStoneOfTheWarGodStrikesTheScreenAndWaitsFiveSecondsBetweenUses() {
        toBattle();
        Object stone = phone.call(phone.player(), "getItem", 8);
        int count = (Integer) phone.call(stone, "count");
        pause(1, true);
        // 100 px away is beyond a normal swing, yet soldier 1 still loses hp.
        MapTest.place(phone, x(1) - 100, stat(body(1), "y"));
        phone.press('9');
        assertEquals(count - 1, phone.call(stone, "count"));
        assertEquals("[战神之力！]", MapTest.message(phone));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return stat(enemy(1), "hp") < 60;
            }
        }, 1000));
        // A second use within the wait costs nothing and is refused.
        phone.press('9');
        assertEquals(count - 1, phone.call(stone, "count"));
        assertEquals("[无法使用道具！]", MapTest.message(phone));
        // After 5000 the stone works again and one more is used.
        phone.run(5000);
        phone.press('9');
        assertEquals(count - 2, phone.call(stone, "count"));
        assertEquals("[战神之力！]", MapTest.message(phone));
    }

    // an arrow key that closes a line (here the * key's task, which turns the hero) leaves the attack key working
    @Test
    public void anArrowKeyThatClosesALineLeavesTheAttack() {
        toBattle();
        pause(1, true);
        besideEnemy(1);
        // The star key's task is closed with two presses of the right key, which also turn the
        // hero.
        phone.press(Phone.STAR, Phone.RIGHT, Phone.RIGHT);
        int damage = hero("attack") - (Integer) phone.call(enemy(1), "getDefenseValue") / 2;
        phone.press(Phone.FIRE);
        assertEquals(60 - damage, stat(enemy(1), "hp"));
    }

    @Test
    public void unmatchedTakesFullRageAndStrikesAllAround() {
        toBattle();
        // With no rage the key is refused and no skill starts.
        phone.press('0');
        assertEquals("[怒气未满]", MapTest.message(phone));
        assertFalse((Boolean) phone.get("skillCasting"));
        phone.set("Config", "rage", phone.player(), 100);
        // With full rage and the hero 10 px left of enemy 0, the cast starts and takes rage below
        // 100.
        MapTest.place(phone, stat(body(0), "x") - 10, stat(body(0), "y"));
        phone.press('0');
        assertTrue((Boolean) phone.get("skillCasting"));
        assertEquals("[看我无双！]", MapTest.message(phone));
        assertTrue(hero("rage") < 100);
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Either a hit or a kill counts, since the strike may finish the enemy.
                return stat(enemy(0), "hp") < 60 || (Boolean) phone.field(enemy(0), "dead");
            }
        }, 2000));
    }

    // on the battlefield with soldier 1 alone awake, a hero whose blow kills and dice that make every kill drop
    private void toBattleToKill() {
        toBattle();
        pause(0, true);
        pause(2, true);
        // Only the no-argument nextInt is overridden to return 0; calls to nextInt(bound) or to
        // other Random methods still draw random numbers.
        phone.set("GameCanvas", "random", null, new Random() {
            public int nextInt() {
                return 0;
            }
        });
        // Attack 900 kills a 60 hp soldier with one blow.
        phone.set("Config", "attack", phone.player(), 900);
    }

    @Test
    public void aKillGivesExpAndLevelsUpOnceItsMoneyIsPickedUpOnTouchItComesBackAndHits() {
        toBattleToKill();
        int needed = (Integer) phone.call(phone.player(), "getExpToNext");
        // One point short of the next level, so the kill's experience levels the hero up.
        phone.set("Config", "experience", phone.player(), needed - 1);
        int level = hero("level");
        besideEnemy(1);
        phone.press(Phone.FIRE);
        assertTrue(dead(1));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MapTest.message(phone).equals("[升级]");
            }
        }, 3000));
        assertEquals(level + 1, hero("level"));
        // Levelling up also fills hp to the new maxHp, and the kill leaves one pending drop.
        assertEquals(hero("maxHp"), hero("hp"));
        assertEquals(1, phone.get("pendingCount"));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // Waits until the hero acts again and is not busy, so the walk below is not lost.
                return hero("action") >= 0 && !(Boolean) phone.field(phone.player(), "busy");
            }
        }, 2000));
        int gold = hero("gold");
        MapTest.place(phone, stat(enemy(1), "lootX") - 20, stat(enemy(1), "lootY"));
        // Walking right over the loot picks it up, announces the amount and clears the pending
        // drop; the enemy is still dead.
        phone.hold(Phone.RIGHT, 400);
        assertTrue(hero("gold") > gold);
        assertEquals("获得 银两" + (hero("gold") - gold), phone.get("messageText"));
        assertEquals(0, phone.get("pendingCount"));
        assertTrue((Boolean) phone.field(enemy(1), "dead"));
        int exp = hero("experience");
        gold = hero("gold");
        // Two presses of the right soft key come before waiting for the soldier's return.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertTrue(back(1));
        assertEquals(60, stat(enemy(1), "hp"));
        // The return restores 60 hp and gives neither experience nor gold, and no new drop is
        // pending.
        assertEquals(exp, hero("experience"));
        assertEquals(gold, hero("gold"));
        assertEquals(0, phone.get("pendingCount"));
        // Placed 20 px left and 20 px below, the returned soldier comes for the hero and hits him
        // within 5000.
        MapTest.place(phone, x(1) - 20, stat(body(1), "y") + 20);
        final int hp = hero("hp");
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return hero("hp") < hp;
            }
        }, 5000));
    }

    // money left lying is let go when its soldier comes back, so that later kills still drop
    @Test
    public void aDropLeftLyingIsLetGoWhenItsSoldierComesBack() {
        toBattleToKill();
        besideEnemy(1);
        phone.press(Phone.FIRE);
        assertTrue(dead(1));
        assertTrue(phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.get("pendingCount").equals(1);
            }
        }, 2000));
        // 100 px away keeps the hero from touching the loot before the soldier returns.
        MapTest.place(phone, x(1) - 100, stat(body(1), "y"));
        assertTrue(back(1));
        // Its return clears the pending drop.
        assertEquals(0, phone.get("pendingCount"));
    }

    // on the battlefield with the task to beat the elite and a blow that kills
    private void toBattleForTheElite() {
        toBattle();
        phone.set("Config", "attack", phone.player(), 900);
        // The task hint that makes the elite's fall play its scene.
        phone.set("Config", "taskHint", phone.player(), "去战场击败敌将");
    }

    @Test
    public void theEliteFallsWithItsSceneAndStaysDown() {
        toBattleForTheElite();
        besideEnemy(2);
        phone.press(Phone.FIRE);
        assertTrue(dead(2));
        // Waits for state 9, then talks through the scene's 4 lines.
        assertTrue(phone.waitForState(9, 3000));
        SlotTest.talkThrough(phone, 4);
        assertTrue(MapTest.window(phone).endsWith("贼将已除，回营复命！"));
        // The scene's end clears the task hint and leaves the hero free to walk and attack.
        assertNull(phone.get("Config", "taskHint", phone.player()));
        int x = SlotTest.heroX(phone);
        phone.hold(Phone.LEFT, 600);
        assertTrue(SlotTest.heroX(phone) < x);
        assertTrue((Boolean) phone.get("Config", "canAttack", phone.player()));
        // 9000 later the elite is still dead, so it is not brought back as soldiers are.
        phone.run(9000);
        assertTrue((Boolean) phone.field(enemy(2), "dead"));
    }

    // 无双 cut short by the elite's scene is given back when the scene ends
    @Test
    public void unmatchedCutShortByTheElitesSceneCanBeCastAgain() {
        toBattleForTheElite();
        phone.set("Config", "rage", phone.player(), 100);
        // The cast from 10 px left of the elite kills it and the scene cuts the cast short.
        MapTest.place(phone, x(2) - 10, stat(body(2), "y"));
        phone.press('0');
        assertTrue(dead(2));
        assertTrue(phone.waitForState(9, 3000));
        SlotTest.talkThrough(phone, 4);
        // When the scene ends, charging is off; with rage refilled and 1000 passed, a new cast
        // starts.
        assertFalse((Boolean) phone.get("Config", "charging", null));
        phone.set("Config", "rage", phone.player(), 100);
        phone.run(1000);
        phone.press('0');
        assertEquals("[看我无双！]", MapTest.message(phone));
    }

    // the camp's chest and its barricade, opened with the key, are still open when a fall brings the hero back
    @Test
    public void aFallLeavesTheCampsChestAndBarricadeOpen() {
        phone = SlotTest.newGame();
        MapTest.place(phone, 168, 270);
        phone.hold(Phone.DOWN, 300);
        // Facing down at the chest and pressing fire gives one of item 5.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.call(phone.player(), "countItem", 5, 0));
        MapTest.takeTheKey(phone);
        MapTest.place(phone, 350, 168);
        phone.hold(Phone.RIGHT, 300);
        // Fire opens the barricade after the key is taken; the walk right then reaches stage 1.
        phone.press(Phone.FIRE);
        phone.hold(Phone.RIGHT, 1500);
        assertTrue(MapTest.inStage(phone, 1));
        phone.set("Actor", "hp", phone.player(), 1);
        besideEnemy(1);
        // hp 1 beside soldier 1 makes the next blow a fall, state 7, which brings the hero back to
        // stage 0.
        assertTrue(phone.waitForState(7, 5000));
        assertTrue(MapTest.inStage(phone, 0));
        MapTest.quiet(phone);
        MapTest.place(phone, 168, 270);
        phone.hold(Phone.DOWN, 300);
        phone.press(Phone.FIRE);
        // Opening the chest again still leaves one of item 5, as Unit.loadLevel brings back
        // collected chests already opened.
        assertEquals(1, phone.call(phone.player(), "countItem", 5, 0));
        MapTest.place(phone, 350, 168);
        // Walking right without pressing fire reaches stage 1, so the barricade is still open.
        phone.hold(Phone.RIGHT, 1500);
        assertTrue(MapTest.inStage(phone, 1));
    }

    @Test
    public void theHeroFallsAndComesBackWhole() {
        toBattle();
        phone.set("Actor", "hp", phone.player(), 1);
        besideEnemy(1);
        assertTrue(phone.waitForState(7, 5000));
        assertTrue(MapTest.inStage(phone, 0));
        // After the fall the game is in state 4 in stage 0, with full hp, the hero at x 200 and
        // not dying.
        assertEquals(4, phone.state());
        assertEquals(hero("maxHp"), hero("hp"));
        assertEquals(200, SlotTest.heroX(phone));
        assertFalse((Boolean) phone.field(phone.player(), "dying"));
    }
}
