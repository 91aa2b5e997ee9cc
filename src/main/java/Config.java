/*
 * Keeps the hero as an Actor, with his stats, bag, story progress and the creatures striking him,
 * plus static flags and tables that other classes read. recalcStats rebuilds attack, defence and
 * the hit and magic maxima from level, attributes and the seven worn slots, so changes show only
 * after it runs: equip calls it, but levelUp and setAttributes do not. Every bag operation maps a
 * category and index to one fixed slot through slotOf, so adding, counting, buying and consuming
 * agree on where an item lives. A hit costs computed damage only when its source is among the
 * creatures registered by addAttacker.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The player: the hero's unit, stats, bag, story progress and saved NPC state;
// and, as statics, the game's tables that the scripts and the map rely on.
public final class Config extends Actor {
    // bag slots: 0 weapon, 1 armour, 2 helmet, 3-6 treasures worn, 7 roast meat, 8 战神之石,
    // 9-11 strengthening stones (小 中 大), 12-19 weapons, 20-27 armour and helmets, 28-35 treasures,
    // 36-43 the other things of category 0 (the 三折卡, the keys)
    public static int maxItems = 44;
    public static int heroIndex = 0;
    public static int spawnPoint = 0;
    public static int currentPlayer = 0;
    public static boolean battleMode;
    public static boolean freshStart;
    public static boolean specialMode;
    public static boolean autoMode;
    public static boolean charging;
    public static boolean showLinkedParts;
    /**
     * Creature.takeDamage counts each hit from the hero here, and resetStats sets it back to 0.
     */
    public static int comboCount;
    public static int maxCombo;
    public static int currentEvent;
    /**
     * Picks the name getEventText shows and the label runDefaultEvent starts script 0 at.
     */
    public static short eventId;
    public static short pendingScript;
    public static String eventPrompt;
    // per choice of a script: {event, label in the scene script, scene script}
    public static short[][] choiceTable = {{11, 11, 0}, {12, 12, 0}, {13, 13, 0}};
    // per key 7, 0, 9: {kind (1 skill, 2 bag slot), index}; also the quick slots of the HUD
    public static int[][] skillSlots = {{2, 7}, {1, 0}, {2, 8}};
    /**
     * This is the same array object as skillSlots, so a change through either name shows in both.
     */
    public static int[][] quickSlots = skillSlots;
    // [20] the cast animation per hero type, [22] the level-up animation
    public static byte[][] poseTable = new byte[23][];
    // [23] the 无双 shout, [24] the 战神之石 shout: lines of LINES
    public static byte[][] dialogs = new byte[25][];
    public static short[][] targets;
    private static final String[] LINES = {"", "\u770b\u6211\u65e0\u53cc\uff01", "\u6218\u795e\u4e4b\u529b\uff01"};
    // names of the map events, shown when the hero stands by the one who starts it
    private static final String[] EVENT_NAMES = {"\u8425\u5be8", "\u8d75\u4e91", "\u8001\u5175", "\u5b88\u536b", "\u5546\u4eba"};
    /**
     * It is static, so the whirl outlives any one Config; performAction adds a unit only while the
     * list is empty, so through this class it holds at most that one.
     */
    private static Vector attacks = new Vector();

    static {
        // Only these four entries are filled; the other entries of both tables stay null unless
        // set later.
        poseTable[20] = new byte[]{18};
        poseTable[22] = new byte[]{19};
        dialogs[23] = new byte[]{1};
        dialogs[24] = new byte[]{2};
    }

    /**
     * addExp adds to experience and levelUp spends it; nextExp is refreshed only by recalcStats.
     */
    public int level = 1, experience, exp, nextExp;
    public int mp, maxMp, rage;
    public int strength, agility, vitality, bonusAttack, bonusDefense;
    public int attack, defense, armor, weapon;
    public int gold;
    /**
     * goldMultiplier is in tenths for addGold: 10 leaves the amount as it is and 20 doubles it.
     */
    public int lootBonus, luck, goldMultiplier = 10;
    /**
     * direction uses Actor's 0 up to 3 right and picks pose 4+direction to stand and 8+direction
     * to attack; animate turns action -4 back into direction when a pose ends.
     */
    public int direction = 1, lastDirection, facing, moveDir, action, mode, inputMode, inputLock, state, skill = -1;
    public boolean busy, canAttack = true, canMove = true, canUseSkill = true, dying, moving, showHint;
    public Item[] items = new Item[maxItems];
    /**
     * slots is the same array as items, not a copy.
     */
    public Item[] slots = items;
    public short slotIndex;
    public Skill[] skills = {new Skill()};
    public Skill cast;
    public int chapter, mapId, lastMapId;
    public Actor companion, linkedActor;
    public Creature bossCreature;
    public int bossKills;
    // story: the events played, the map's NPCs as saved, one word of flags
    public short[] eventIds = new short[64];
    /**
     * eventIds holds at most 64 events; eventCount is how many are filled, and markEvent keeps
     * eventTotal equal to it.
     */
    public int eventCount, eventTotal;
    public NpcRecord[] npcs = new NpcRecord[0];
    public int npcCount, npcTotal;
    public int[] flags = new int[1];
    public NpcRecord[] tasks;
    public int taskCount, partnerCount;
    public String taskHint;
    public int lastState, nextState, pendingIndex;
    public Unit eventSource;
    public int resumeState;
    /**
     * Holds up to 8 indices into GameCanvas.entities, kept in the first attackerCount cells.
     */
    private int[] attackers = new int[8];
    private int attackerCount;
    // the one whose blow or effect struck the hero last
    private Actor attacker;
    private int kills;
    /**
     * This is 0 when unhurt, else the frameTime of the last setHurt; updateTimers clears it once
     * 400 ms have passed.
     */
    private long hurtTime;

    /**
     * Leaves stats, hit points and unit at zero or null, with level 1, until init and attach run.
     */
    public Config() {
    }

    public Config(Unit unit) {
        init();
        attach(unit);
    }

    /**
     * With level 1 and all attributes at 5, recalcStats gives attack 23, defence 12, maxHp 120 and
     * maxMp 35 before any worn item, and hp and mp then start full.
     */
    public final void init() {
        level = 1;
        strength = agility = vitality = 5;
        recalcStats();
        hp = maxHp;
        mp = maxMp;
    }

    public final void attach(Unit unit) {
        this.unit = unit;
        // The hero walks at speed 4 and is pushed back 8 when struck.
        unit.speed = 4;
        unit.knockback = 8;
    }

    public final Unit currentAnim() {
        return unit;
    }

    public final Unit getHero() {
        return unit;
    }

    public final Unit getActor() {
        return unit;
    }

    public final short posX() {
        return unit.x;
    }

    public final short posY() {
        return unit.y;
    }

    // the hero's map cell
    public final Unit getPosition() {
        // Cells are 16 pixels wide, so x 40 gives col 2; the cell is written onto the unit itself,
        // which is then returned.
        unit.col = unit.x >> 4;
        unit.row = unit.y >> 4;
        return unit;
    }

    public final void setPosition(int x, int y) {
        // The short casts wrap coordinates beyond the short range, while posX and posY keep the
        // full int.
        unit.x = (short) x;
        unit.y = (short) y;
        unit.posX = x;
        unit.posY = y;
    }

    public final int getDirection() {
        return direction;
    }

    public final void face(int dir) {
        // All four direction fields move together, so whichever one a reader uses agrees with the
        // others.
        direction = lastDirection = facing = moveDir = dir;
    }

    public final void setFacing(short dir) {
        face(dir);
        unit.setAction(4 + dir, true);
    }

    public final int baseDirection() {
        return direction;
    }

    public final int typeIndex() {
        return 0;
    }

    // ---- stats

    public final void setAttributes(int strength, int agility, int vitality) {
        this.strength = strength;
        this.agility = agility;
        this.vitality = vitality;
    }

    public final int getExpToNext() {
        // Level 3 needs 180 experience for the next level.
        return level * level * 20;
    }

    public final int getExp() {
        return experience;
    }

    public final boolean canLevelUp() {
        return experience >= getExpToNext();
    }

    public final void levelUp() {
        // Spends the current level's cost before raising the level: level 2 with 100 experience
        // keeps 20 and becomes level 3. Check canLevelUp first, or experience goes negative; the
        // new attributes count only after recalcStats runs.
        experience -= getExpToNext();
        level++;
        strength++;
        agility++;
        vitality++;
    }

    public final void addExp(int amount) {
        experience += amount;
    }

    public final void addKill(short kind, int n) {
        kills += n;
    }

    // the stats from level and attributes, then what is worn: each attribute and its strengthening bonus
    public final void recalcStats() {
        // Everything is recomputed from scratch on each call, so repeated calls never stack;
        // bonusAttack and bonusDefense are added before the worn items.
        attack = 10 + level * 3 + strength * 2 + bonusAttack;
        defense = 5 + level * 2 + vitality + bonusDefense;
        maxHp = 80 + level * 20 + vitality * 4;
        maxMp = 20 + level * 5 + agility * 2;
        armor = 0;
        luck = 0;
        // Only worn slots 0 to 6 count; gear carried in slots 12 and up does not.
        for (int k = 0; k < 7; k++) {
            Item worn = items[k];
            if (worn == null) {
                continue;
            }
            for (int a = 0; a < worn.getAttrCount(); a++) {
                // Each attribute adds its value plus what Item.plusBonus gives for its
                // strengthening: a weapon attribute 4 of value 3, with a plus bonus of 1, adds 8
                // to attack.
                int value = worn.getAttrValue(a) + Item.plusBonus(worn.getAttrId(a), worn.getType(), worn.getGrade(), worn.getPlusLevel());
                switch (worn.getAttrId(a)) {
                    case 1:
                    case 18:
                        attack += value;
                        break;
                    case 2:
                    case 19:
                        defense += value;
                        armor += value;
                        break;
                    case 6:
                    case 17:
                        maxHp += value;
                        break;
                    case 4:
                        attack += value * 2;
                        break;
                    case 3:
                        maxHp += value * 4;
                        break;
                    case 30:
                        luck += value;
                        break;
                    default:
                        break;
                }
            }
        }
        // This is -1 when no weapon is worn.
        weapon = items[0] == null ? -1 : items[0].getNumber();
        nextExp = getExpToNext();
        // Lowering a maximum, as when armour comes off, cuts hp and mp down to it; they are never
        // raised here.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public final void applyEquipment() {
        recalcStats();
    }

    public final void refreshStats() {
        recalcStats();
    }

    /**
     * Also forgets every registered attacker.
     */
    public final void restoreDefaults() {
        dying = false;
        busy = false;
        canAttack = canMove = canUseSkill = true;
        mode = 0;
        action = 0;
        attackerCount = 0;
    }

    public final int getHp() {
        return hp;
    }

    public final int getMp() {
        return mp;
    }

    public final int getMaxHp() {
        return maxHp;
    }

    public final int getMaxMp() {
        return maxMp;
    }

    public final int getAttack() {
        return attack;
    }

    public final int getDefense() {
        return defense;
    }

    public final int getStrength() {
        return strength;
    }

    public final int getAgility() {
        return agility;
    }

    public final int getVitality() {
        return vitality;
    }

    public final int getCritRate() {
        // Integer division, so agility 5 gives 2.
        return agility / 2;
    }

    public final int getRank() {
        return level / 10;
    }

    // the label of the hero's title on the status page
    public final int getTitleLabel() {
        // Ranks past 2 share the last label: level 9 gives 23 and level 35 gives 25.
        return 23 + Math.min(getRank(), 2);
    }

    public final int getPower() {
        // Actor.damageFrom turns this into damage: attack 23 against defence 12 costs 17.
        return attack;
    }

    protected final int getDefenseValue() {
        return defense;
    }

    public final void restoreHp() {
        hp = maxHp;
    }

    public final int maxRage() {
        return 100;
    }

    public final void addRage(int amount) {
        // Kept within 0 to 100, so rage 98 plus 5 stops at 100.
        rage += amount;
        if (rage > maxRage()) {
            rage = maxRage();
        }
        if (rage < 0) {
            rage = 0;
        }
    }

    public final void restoreRage() {
        rage = maxRage();
    }

    public final void addGold(int amount) {
        // Each step is integer arithmetic from left to right: 7 gold with lootBonus 10, goldRate 1
        // and multiplier 10 gives 770/100 = 7, so small bonuses can vanish.
        gold += amount * (100 + lootBonus) / 100 * GameCanvas.goldRate * goldMultiplier / 10;
    }

    // the price of an item is the third number of its record in /ed.hy
    public static int priceOf(int code) {
        return Item.priceOfCode(code);
    }

    public static int unitPrice(int category, int index) {
        return Item.basePriceOf(category, index);
    }

    public final void spendGold(int amount) {
        // Does not check the balance; callers make sure enough gold is held.
        gold -= amount;
    }

    // ---- the bag

    public final Item getItem(int slot) {
        return items[slot];
    }

    public final Item item(int slot) {
        return items[slot];
    }

    public final Item getGear(int slot) {
        // Gear slot 0 is bag slot 12.
        return items[12 + slot];
    }

    public final Item getEquipped(int slot) {
        return items[slot];
    }

    public final void setEquipped(Item item, int slot) {
        items[slot] = item;
    }

    public final void equip(int gearSlot, int slot) {
        // Copies the reference, so the item also stays in its carried slot.
        items[slot] = items[12 + gearSlot];
        recalcStats();
    }

    public final void createItem(int category, int index) {
        // Writes into slotIndex, replacing whatever that slot held.
        items[slotIndex] = Item.create(category, index);
    }

    // the bag slot an item of that code goes to
    private static int slotOf(int category, int index) {
        switch (category) {
            case 0:
                // In category 0, index 1 goes to slot 7, index 3 to slot 8 and index 2 to slot 38;
                // categories 1 to 4 start at 12, 20, 24 and 28, and any other category starts at
                // 9. A large index can give a slot past 43, which callers check against maxItems.
                return index == 1 ? 7 : (index == 3 ? 8 : 36 + index);
            case 1:
                return 12 + index;
            case 2:
                return 20 + index;
            case 3:
                return 24 + index;
            case 4:
                return 28 + index;
            default:
                return 9 + index;
        }
    }

    // the bag slot of the worn weapon, armour or helmet of that kind, else of the first one carried
    public final int findItemIndex(int category) {
        // Categories 1 to 3 match worn slots 0 to 2, so category 1 looks at the weapon.
        if (category >= 1 && category <= 3 && items[category - 1] != null) {
            return slotOf(category, items[category - 1].getNumber());
        }
        for (int i = 12; i < maxItems; i++) {
            if (items[i] != null && items[i].getType() == category) {
                return i;
            }
        }
        // When nothing of that category is held, this returns the category's first slot, even
        // though it is empty.
        return slotOf(category, 0);
    }

    // how many more of that item the bag takes (equipment: one of each)
    public final int canAddItem(int category, int index) {
        int slot = slotOf(category, index);
        // A slot past the bag leaves room for none.
        if (slot >= maxItems) {
            return 0;
        }
        if (items[slot] == null) {
            return 99;
        }
        // Stacks stop at 99, so 40 roast meats leave room for 59; a held piece of equipment leaves
        // room for none.
        return category >= 1 && category <= 4 ? 0 : 99 - items[slot].getCount();
    }

    public final boolean addItem(int category, int index, int count) {
        int slot = slotOf(category, index);
        if (slot >= maxItems) {
            return false;
        }
        if (items[slot] == null) {
            items[slot] = Item.create(category, index);
            items[slot].setCount(count);
            return true;
        }
        // A second copy of equipment is refused; other items join the existing stack.
        if (category >= 1 && category <= 4) {
            return false;
        }
        items[slot].addCount(count);
        return true;
    }

    public final void addItem(int category, int index, int count, int hint) {
        addItem(category, index, count);
    }

    public final void giveItem(int category, int index, int count, int hint, int unused) {
        addItem(category, index, count);
    }

    public final boolean buyItem(int category, int index, int count) {
        // Checks for room first, so a purchase that would pass 99 or repeat equipment adds nothing
        // and returns false.
        return canAddItem(category, index) >= count && addItem(category, index, count);
    }

    public final void gainItem(int category, int index, int count) {
        addItem(category, index, count);
    }

    public final int countItem(int category, int index) {
        int slot = slotOf(category, index);
        // Returns 0 both for a code outside the bag and for an empty slot.
        return slot < maxItems && items[slot] != null ? items[slot].getCount() : 0;
    }

    // the slot of the item with that code, -1 when the player has none
    public final int indexOfItem(int code) {
        if (code < 0) {
            return -1;
        }
        // Codes are category*1000+index, so 2005 gives category 2, index 5 and slot 25.
        int slot = slotOf(code / 1000, code % 1000);
        // Equipment codes 1000 to 4999 count as held at any count; other items need a count above
        // zero.
        return slot < maxItems && items[slot] != null && (items[slot].getCount() > 0 || code >= 1000 && code < 5000) ? slot : -1;
    }

    public final int consumeItem(short code, int count) {
        if (indexOfItem(code) < 0) {
            return 0;
        }
        // Returns 1 after taking count from the stack, or 0 when none is held.
        items[slotOf(code / 1000, code % 1000)].addCount(-count);
        return 1;
    }

    // roast meat in slot 7: a third of the hit points
    public final boolean useItem(int slot, Config target) {
        Item meat = items[slot];
        // Refused when the slot is empty, the item is not ready, none is left or the target is
        // already at full hp.
        if (meat == null || !meat.isReady || meat.count() <= 0 || target.hp >= target.maxHp) {
            return false;
        }
        meat.addCount(-1);
        // A maxHp of 120 heals 40, capped at the maximum.
        target.hp += target.maxHp / 3;
        if (target.hp > target.maxHp) {
            target.hp = target.maxHp;
        }
        return true;
    }

    public final void tick(long now) {
        // Only slots 7 and 8 get their timers ticked.
        for (int i = 7; i < 9; i++) {
            if (items[i] != null) {
                items[i].tick(now);
            }
        }
    }

    public final void updateTimers(long now) {
        if (hurtTime > 0 && now - hurtTime > 400L) {
            hurtTime = 0;
        }
    }

    // ---- story

    public static int sceneLabel(int id) {
        return id;
    }

    public static int eventLabel(int id) {
        return id;
    }

    public static int choiceLabel(byte choice) {
        // Returns column 1 of the choice's row, so choice must index choiceTable.
        return choiceTable[choice][1];
    }

    public static int flagFor(short eventId) {
        return eventId;
    }

    public static int keyItemFor(short script) {
        return -1;
    }

    public static int toItemId(short code) {
        return code;
    }

    public static String getEventText() {
        return eventId >= 0 && eventId < EVENT_NAMES.length ? EVENT_NAMES[eventId] : "";
    }

    public static void initPrompt() {
        eventPrompt = getEventText();
    }

    public static Vector getAttacks() {
        return attacks;
    }

    public final int indexOfFlag(int flag) {
        // A linear search over the filled part of eventIds, returning -1 when the event is absent.
        for (int i = 0; i < eventCount; i++) {
            if (eventIds[i] == flag) {
                return i;
            }
        }
        return -1;
    }

    // an event played to its end counts as done
    public final void markEvent(int event) {
        // Duplicates are skipped, and once 64 are held new events are dropped.
        if (indexOfFlag(event) < 0 && eventCount < eventIds.length) {
            eventIds[eventCount++] = (short) event;
            eventTotal = eventCount;
        }
    }

    public final int findIndex(short id) {
        return indexOfFlag(id);
    }

    public final int findSlot(short id) {
        return indexOfFlag(id);
    }

    public final int findTask(short id) {
        return -1;
    }

    public final boolean taskDone(int task) {
        return true;
    }

    // the talk of the NPC the hero stands by: its event in the scene script
    public final void runDefaultEvent() {
        // The screen id is saved before script 0 starts at eventId, and the prompt is cleared so
        // it is not shown during the talk.
        resumeState = snapshot();
        eventPrompt = null;
        GameCanvas.playScript(0, eventId);
    }

    public final int snapshot() {
        return GameCanvas.screenId;
    }

    public final void say(Unit speaker, byte line, boolean shout) {
        // line indexes LINES, so only 0 to 2 are valid.
        GameCanvas.showHint(LINES[line], 2);
    }

    public final void closeChoice() {
        GameCanvas.resumeScript();
    }

    public final void reset() {
        busy = false;
        action = 0;
        mode = 0;
    }

    // ---- the hero on the map

    public final void update(long now) {
        // When the unit reports idle in one of poses 0 to 3, the hero turns to standing unless he
        // is dying or has action -4. idle is cleared on every call, so it must be reported again
        // next frame.
        if (unit.idle && !dying && action != -4 && unit.pose < 4) {
            unit.setAction(4 + direction, false);
        }
        unit.idle = false;
    }

    // the attack, the hurt pose and the level-up pose give the hero back his standing pose, and his attack, when they end:
    // the attack key, held or pressed again, swings again; an attack called off by a direction key while he was
    // held (a line, a blow) comes back once he stands or walks free
    public final void animate() {
        // Pose 16 is the death pose set by die and is left alone; any other pose from 8 up that
        // has finished returns him to standing.
        if (!dying && unit.finished && unit.pose >= 8 && unit.pose != 16) {
            if (action == -4) {
                action = direction;
            }
            unit.setAction(4 + direction, false);
            busy = false;
            canAttack = true;
            GameCanvas.attackStarted = false;
        } else if (!busy && unit.pose < 8) {
            canAttack = true;
            GameCanvas.attackStarted = false;
        }
    }

    public final void paint() {
    }

    public final void setActive(boolean active) {
        busy = active;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final int attackPose() {
        // Direction 2 gives pose 10.
        return 8 + direction;
    }

    public final void startAttack() {
        moveDir = direction;
        // Clears hasHit so this swing can land once more.
        unit.hasHit = false;
        canAttack = true;
    }

    public final boolean hitTarget() {
        return false;
    }

    public final void move(int dx, int dy, boolean stop) {
        unit.moveTarget = null;
    }

    public final void placeOnMap() {
        unit.hidden = false;
        unit.setAction(4 + direction, true);
    }

    public final void enterBattle() {
        battleMode = true;
    }

    public final void endBattle() {
        busy = false;
    }

    public final void setControl(boolean on) {
        canMove = canAttack = on;
    }

    public final void saveState() {
        resumeState = snapshot();
    }

    public final void resume() {
        setControl(true);
        busy = false;
    }

    public final void startScene(int scene, int step, boolean wait) {
    }

    public final void triggerEvent(int event) {
    }

    public final void startSpecialMode() {
    }

    public final void setInCombat(boolean on) {
        // Only turns battleMode on, never off.
        battleMode = battleMode || on;
    }

    public final boolean isHurt() {
        return hurtTime > 0;
    }

    public final void setHurt(boolean hurt) {
        hurtTime = hurt ? GameCanvas.frameTime : 0;
    }

    // a moment after a hit the hero cannot be hit again
    public final boolean isInvulnerable(long now) {
        // Within 400 ms of setHurt the hero cannot be hit; isHurt stays true until updateTimers
        // clears it.
        return hurtTime > 0 && now - hurtTime < 400L;
    }

    public void onHitBy(GameCanvas canvas, Actor attacker) {
        // Recorded before Actor.onHitBy applies the hit, so takeDamage can compare it with the
        // registered attackers.
        this.attacker = attacker;
        super.onHitBy(canvas, attacker);
    }

    // a blow costs what the registered attacker that struck gives, any other hit what it is given
    public final void takeDamage(int hits, int kind, boolean show) {
        if (dying) {
            return;
        }
        int damage = hits;
        // Only a source registered through addAttacker is measured by damageFrom, so power 20
        // against defence 12 costs 14; any other hit costs hits as given.
        for (int i = 0; i < attackerCount; i++) {
            if (GameCanvas.entities[attackers[i]] == attacker) {
                damage = damageFrom(attacker);
            }
        }
        hitValue = damage;
        hp -= damage;
        // Every hit taken adds 5 rage, even the one that kills.
        addRage(5);
        if (hp <= 0) {
            hp = 0;
            die();
        } else if (hp * 10 < maxHp * 4 && useItem(7, this)) {
            // below 40% the hero eats a meat as the 7 key does
            items[7].isReady = false;
            // Eating is automatic below 40%: with maxHp 120, hp 47 eats (470 < 480) and hp 48 does
            // not. Clearing isReady and setting timeout 300 makes useItem refuse again until the
            // meat is ready.
            items[7].timeout = 300L;
        }
    }

    public final boolean isDying() {
        // Read from hp, not from the dying flag that die sets.
        return hp <= 0;
    }

    public final void die() {
        alive = false;
        dying = true;
        busy = true;
        // Pose 16 plays once, and animate leaves it alone.
        unit.setAnimation(16, false);
    }

    public final void revive() {
        alive = true;
        dying = false;
        // Refills hp only; mp is left as it was.
        hp = maxHp;
        busy = false;
        attackerCount = 0;
    }

    public final void setCasting(boolean casting) {
        if (!casting) {
            // Ending a cast makes the skill ready again.
            skills[0].ready = true;
        }
        charging = casting;
    }

    // while 无双 is cast a whirl round the hero strikes whatever it touches
    public final void performAction() {
        if (charging) {
            Unit whirl;
            // Built once from the hero's sprite with looping animation 18, then reused on later
            // calls.
            if (attacks.size() == 0) {
                whirl = new Unit();
                whirl.sprite = whirl.animation = unit.sprite;
                whirl.setAnimation(18, true);
                attacks.addElement(whirl);
            }
            whirl = (Unit) attacks.elementAt(0);
            whirl.x = unit.x;
            whirl.y = unit.y;
            whirl.hidden = false;
            // hasHit clears on every eighth frame of the hero's unit, so the whirl can strike
            // again about every 8 frames.
            if (unit.frames % 8 == 0) {
                whirl.hasHit = false;
            }
        }
    }

    public final void updateAttacks() {
        for (int i = 0; i < attacks.size(); i++) {
            Unit whirl = (Unit) attacks.elementAt(i);
            whirl.updateFrame();
            // The whirl stays in the list but is hidden whenever no cast is charging.
            whirl.hidden = !charging;
        }
    }

    public final void clearEffects() {
        attacks.removeAllElements();
    }

    public final void resetSkills() {
        charging = false;
        clearEffects();
    }

    public final void refreshSkills() {
        skills[0].ready = true;
    }

    public final boolean hasTrigger() {
        return false;
    }

    public final int triggerCount() {
        return 0;
    }

    public final void clearTrigger() {
    }

    public final void applyCommand(int dir) {
        unit.setAction(4 + dir, true);
        face(dir);
    }

    public final void applyMode(int mode) {
        unit.setAction(mode, true);
    }

    public final boolean isAlly(Unit other) {
        return other == unit;
    }

    public final int partySize() {
        return 0;
    }

    public final int partyMember(int i) {
        return 0;
    }

    // creatures that swing at the hero, by their index in GameCanvas.entities
    public final void addAttacker(int index) {
        // An index already held is ignored, and indices past the eighth are dropped.
        for (int i = 0; i < attackerCount; i++) {
            if (attackers[i] == index) {
                return;
            }
        }
        if (attackerCount < attackers.length) {
            attackers[attackerCount++] = index;
        }
    }

    public final int getAttackerCount() {
        return attackerCount;
    }

    public final int getAttackerIndex(int i) {
        return attackers[i];
    }

    public final void removeAttacker(int i) {
        // i is a position in the list, not an entity index; later entries shift down one to fill
        // the gap.
        System.arraycopy(attackers, i + 1, attackers, i, attackerCount - i - 1);
        attackerCount--;
    }

    public final void clearTargets() {
        attackerCount = 0;
    }

    public final void updateMove() {
    }

    public final void endMove() {
    }

    public final void recover() {
        mode = 0;
    }

    public final void stopMoving() {
        unit.moveTarget = null;
    }

    // (a loaded game's hero has no unit until its stage is loaded)
    public final void resetAnimation() {
        if (unit != null) {
            unit.setAction(4 + direction, true);
        }
    }

    public final void resetState() {
        busy = false;
        dying = false;
        attackerCount = 0;
    }

    public final void resetStats() {
        Config.comboCount = 0;
    }

    public final void refreshState(boolean moving) {
        this.moving = moving;
    }

    public final void release() {
        // attacks is static, so this empties the whirl shared by every Config.
        attacks.removeAllElements();
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        // Only the floating hit number from Actor.draw is drawn here.
        super.draw(g, cameraX, cameraY);
    }
}
