import javax.microedition.lcdui.Graphics;

// An enemy on the map: its stats (given by Spawner.applyStats from its COMMON.XSE event), its AI steps
// (GameCanvas.updateActors drives them: wander, notice the hero, chase, attack, go home), its hits,
// its loot and its return after death.
public class Creature extends Actor {
    // how far a creature sees the hero
    static final int NOTICE = 96;

    public int state, movetype, rank, kind, level, exp, maxMp, mp, health, current;
    public boolean dead, alerted, spawning, awake = true, paused, hurt, effectHit, aggressive = true, movedelay, visible = true;
    public short eventId = -1;
    public byte triggerType = 1;
    public int stunTime, attackCountdown = -1, targetUnitId = -1, requiredFlag = -1, returnDistance, dropRate = 60;
    public long idleSince;
    public int facing = 1;
    public short speed = 2, reach = 16, armor, baseAtk, baseDef, bonus;
    // from its kind's stats: how far from home it follows the hero, what its blow adds, its height
    public short moveRange = 192, damage, height = 40;
    public byte element;
    public int moveMode, moveType;
    public short[][] animTable;
    public short[][] tablesA, tablesB, tablesC, tablesD;
    public int savedF, savedG, savedH, savedI, savedJ, savedK, savedL;
    public int lootId = -2, lootCount, lootX, lootY, lootLife, lootWidth, lootHeight;
    public long lootTime;
    public boolean lootTaken;
    public Object pathList, pathCost, pathParent, pathOpen;
    public int pathStep, pathFromX, pathFromY, pathToX, pathToY, pathNextX, pathNextY;
    protected Actor attacker;
    private Actor target;
    private short drop = -1, skillId = -1;
    private long deathTime, lastAttack;
    private int hurtFrames, wanderFrames, wanderDir;

    public Creature(Unit unit) {
        this.unit = unit;
        // Team 1 is the creatures' side.
        team = 1;
        unit.collidable = true;
        unit.knockback = 6;
        unit.teamIndex = -1;
    }

    // creatures come at the level of the stage they are on
    public static int spawnLevel() {
        return GameCanvas.stageLevel;
    }

    // a creature is a team of its own
    public final boolean contains(Unit other) {
        return other == unit;
    }

    public final int getDirection() {
        return facing;
    }

    public final void setDirection(int dir) {
        facing = dir;
    }

    public final void setFacing(int dir) {
        // dir & 3 keeps the facing within 0-3.
        facing = dir & 3;
        unit.setAction(standAnim(current), true);
    }

    public final void turnTo(int dir) {
        setFacing(dir);
    }

    public final void setPosition(short x, short y) {
        unit.x = x;
        unit.y = y;
    }

    public final void setType(short kind) {
        this.kind = kind;
    }

    // a creature's unit names the story event its death plays, the skill it has and what it drops
    public final void setLevelData(short event) {
        eventId = event;
    }

    public final void setSkill(short skill) {
        skillId = skill;
    }

    public final void setDrop(short code) {
        drop = code;
    }

    public final void setSkillId(short skill) {
        skillId = skill;
    }

    public final void setupAi() {
        awake = true;
        idleSince = GameCanvas.frameTime;
    }

    public final short homeX() {
        return unit.startX;
    }

    public final short homeY() {
        return unit.startY;
    }

    public final int speed() {
        // A speed of at least 1 makes every step move at least one pixel.
        return speed < 1 ? 1 : speed;
    }

    public final int maxHp() {
        return maxHp;
    }

    public final int getMaxHealth() {
        return maxHp;
    }

    public final short getHeight() {
        return height;
    }

    public final boolean isAlive() {
        return hp > 0 && !dead;
    }

    public final void restoreHp() {
        hp = maxHp;
        deathTime = 0L;
    }

    public final int standAnim(int cur) {
        return 4 + facing;
    }

    public final int attackAnim(int cur) {
        return 8 + facing;
    }

    public final int deathAnim() {
        return 16;
    }

    public final int spawnAnim() {
        return 4 + facing;
    }

    public final void idle(int cur) {
        unit.setAction(standAnim(cur), false);
    }

    // ---- fighting

    public final int getPower() {
        return baseAtk + damage + level * 2;
    }

    protected final int getDefenseValue() {
        return baseDef + armor;
    }

    public final void setAttacker(Actor attacker) {
        this.attacker = attacker;
    }

    // a hit from the hero costs what his power gives over this one's defence, and fills his rage
    // (kind 0: the hero or his whirl struck, 1: the one set by setAttacker)
    public final void takeDamage(int hits, int kind, boolean show) {
        // With no attacker, the raw hits are used.
        Actor from = kind == 0 ? GameCanvas.player : attacker;
        int damage = from == null ? hits : damageFrom(from);
        hitValue = damage;
        hp -= damage;
        // health mirrors hp after every hit.
        health = hp;
        alerted = true;
        // Only the hero gains rage (10 per hit) and a combo count from a hit.
        if (from instanceof Config) {
            ((Config) from).addRage(10);
            Config.comboCount++;
        }
    }

    public final void setHurtTime(int frames) {
        hurtFrames = frames;
    }

    public final void startHurt() {
        stunTime = hurtFrames;
        unit.setAnimation(getHurtAnim(), false);
    }

    public final void updateStun() {
        // The count is decremented first, so a stun of 0 or less ends on the first call.
        if (--stunTime <= 0) {
            hurt = false;
            effectHit = false;
            state = 1;
            idle(current);
        }
    }

    public final boolean busy() {
        return unit.pose >= 8 && unit.pose < 12 && !unit.finished;
    }

    public final boolean attackReady(long now) {
        // A creature swings at most once every 1200 ms.
        return now - lastAttack > 1200L;
    }

    // the unit whose hit box strikes the hero
    public final Unit getAttackUnit() {
        return unit;
    }

    public final void setStopped(boolean stopped) {
        unit.settled = stopped;
    }

    public final void setRecovering(boolean recovering) {
        lastAttack = GameCanvas.frameTime;
    }

    private int dx(Actor other) {
        return other.unit().x - unit.x;
    }

    private int dy(Actor other) {
        return other.unit().y - unit.y;
    }

    private int distanceTo(Actor other) {
        // The distance is the sum of the axis gaps: 30 across and 40 down is 70.
        return Math.abs(dx(other)) + Math.abs(dy(other));
    }

    // one step toward a point, along the longer axis, stopped by walls and solid units
    private void stepToward(GameCanvas canvas, int tx, int ty) {
        int ddx = tx - unit.x;
        int ddy = ty - unit.y;
        if (ddx == 0 && ddy == 0) {
            return;
        }
        // Direction 0 is up, 1 down, 2 left, 3 right, and the walk pose uses the same number. When
        // the gaps are equal, the vertical axis wins.
        int dir = Math.abs(ddx) > Math.abs(ddy) ? (ddx > 0 ? 3 : 2) : (ddy > 0 ? 1 : 0);
        // The step never overshoots: with 1 pixel left and speed 2, it moves 1.
        int dist = Math.min(speed(), Math.max(Math.abs(ddx), Math.abs(ddy)));
        facing = dir;
        unit.setAction(dir, false);
        GameCanvas.moveActor(this, canvas.canMoveTo(unit, dir, dist));
    }

    public final Actor findTarget() {
        Config hero = GameCanvas.player;
        // This looks within moveRange of the creature itself, while scanTargets uses the nearer
        // NOTICE.
        if (hero != null && hero.hp > 0 && distanceTo(hero) < moveRange) {
            return hero;
        }
        return null;
    }

    // whether the target is still near enough home to be followed
    public final boolean canReach(GameCanvas canvas, Actor target, int mode, boolean chase) {
        return Math.abs(target.unit().x - homeX()) + Math.abs(target.unit().y - homeY()) < moveRange;
    }

    public final boolean scanTargets(GameCanvas canvas, Actor[] candidates, int mode, boolean any) {
        for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] instanceof Config && candidates[i].hp > 0 && distanceTo(candidates[i]) < NOTICE && aggressive) {
                target = candidates[i];
                alerted = true;
                return true;
            }
        }
        return false;
    }

    // swings when the target is within reach in front of it (the blow strikes on one side only), else closes in on
    // it, lining up with it first when it is near but off to the side
    public final void attack(GameCanvas canvas, Actor target, boolean stay) {
        if (target == null) {
            return;
        }
        this.target = target;
        int ax = Math.abs(dx(target)), ay = Math.abs(dy(target));
        // With reach 16, the hero is near within 24 pixels on the longer axis, and the swing needs
        // him within 8 on the other.
        boolean near = Math.max(ax, ay) <= reach + 8;
        if (near && Math.min(ax, ay) <= 8) {
            if (attackReady(GameCanvas.frameTime)) {
                facing = ax > ay ? (dx(target) > 0 ? 3 : 2) : (dy(target) > 0 ? 1 : 0);
                lastAttack = GameCanvas.frameTime;
                unit.hasHit = false;
                unit.setAnimation(attackAnim(current), false);
                // Registering with the hero makes his takeDamage use this creature's damageFrom.
                GameCanvas.player.addAttacker(unit.slot);
            }
        } else if (!stay) {
            // When the creature is near but off line, the coordinate on the longer axis is kept,
            // so it steps only along the shorter axis until it lines up.
            stepToward(canvas, near && ax > ay ? unit.x : target.unit().x, near && ax <= ay ? unit.y : target.unit().y);
        }
    }

    public final void wander(GameCanvas canvas) {
        if (wanderFrames-- > 0) {
            // One pair per direction, in stepToward's numbering: up, down, left, right, each 24
            // pixels ahead.
            int[] step = {0, -24, 0, 24, -24, 0, 24, 0};
            stepToward(canvas, unit.x + step[wanderDir * 2], unit.y + step[wanderDir * 2 + 1]);
        } else if (GameCanvas.frameTime - idleSince > 1500L) {
            idleSince = GameCanvas.frameTime;
            wanderDir = GameCanvas.randomRange(0, 3);
            wanderFrames = 12;
        } else {
            idle(current);
        }
    }

    public final void walkHome(GameCanvas canvas) {
        stepToward(canvas, homeX(), homeY());
        // The creature counts as home only on the exact point.
        if (unit.x == homeX() && unit.y == homeY()) {
            returnDistance = 0;
        }
    }

    public final void setMoveMode(int mode) {
        moveMode = mode;
    }

    // a boss fights like any creature, only it does not go home
    public final void updateBoss() {
        Actor hero = findTarget();
        if (hero != null) {
            // stay is true, so stepToward and its canvas are never reached, and a null canvas is
            // fine here.
            attack(null, hero, true);
        }
    }

    public final void updateStatus() {
        if (unit.pose >= 8 && unit.pose < 12 && unit.finished) {
            idle(current);
        }
    }

    public final void afterUpdate() {
        unit.posX = unit.x;
        unit.posY = unit.y;
    }

    public final void tick(long now) {
        // Uncollected loot disappears after 20 s. A lootId of -2 means no loot.
        if (lootId > -2 && lootLife > 0 && now - lootTime > 20000L) {
            GameCanvas.releasePending(unit.slot);
            hideLoot();
        }
    }

    public final Actor getTarget() {
        return target;
    }

    public final void setTarget(Object target, int state, boolean keep) {
        this.target = (Actor) target;
        this.state = state;
    }

    public final void clearTarget() {
        target = null;
    }

    // a dead creature's fall is not played again: its end pays the kill (GameCanvas.updateActors)
    public final void refresh() {
        if (!dead) {
            unit.setAction(unit.action, true);
        }
    }

    public final void clearPath() {
        pathStep = -1;
    }

    public final void resetPath() {
        pathStep = -1;
    }

    public final void resetAction() {
        stunTime = 0;
        hurt = false;
    }

    public final void stopMoving() {
        wanderFrames = 0;
    }

    public final void vanish() {
        unit.hidden = true;
    }

    public final void resolveEvent() {
        GameCanvas.player.markEvent(eventId);
    }

    public final void triggerEvent(GameCanvas canvas, Config hero, int event, int a, int b) {
    }

    public final Unit partner() {
        return unit;
    }

    // ---- death and return

    public final void markDeath(long now) {
        deathTime = now;
    }

    public long respawnDelay() {
        // Rank 4 never comes back; any other rank returns after 8 s.
        return rank == 4 ? -1L : 8000L;
    }

    public final boolean canRespawn() {
        return respawnDelay() >= 0L;
    }

    // due once the death has played out (markDeath) and the delay has passed
    public final boolean respawnDue(long now) {
        // deathTime 0 means not dead, and restoreHp sets it back to 0.
        return deathTime > 0L && now - deathTime >= respawnDelay();
    }

    // ---- loot

    public final void showLoot(int id, boolean show) {
        unit.dropped = show;
    }

    public final void hideLoot() {
        lootId = -2;
        unit.dropped = false;
    }

    // the loot lying where the creature fell, and the last hit it took
    public void draw(Graphics g, int cameraX, int cameraY) {
        if (lootId > -2 && unit.dropped) {
            Sprite.resetClip(g);
            // Loot -1 is drawn gold and any other loot blue.
            g.setColor(lootId == -1 ? 0xffd700 : 0x40c0ff);
            g.fillRect(lootX - cameraX - 6, lootY - cameraY - 12, 12, 12);
            g.setColor(0);
            g.drawRect(lootX - cameraX - 6, lootY - cameraY - 12, 12, 12);
        }
        super.draw(g, cameraX, cameraY);
    }

    public final void release() {
        target = null;
        attacker = null;
    }

    // the rest of what Spawner.applyStats hands over
    public final void setMoveRange(short range) {
        moveRange = range;
    }

    public final void setDamage(short damage) {
        this.damage = damage;
    }

    // the body it is struck in, standing on its point, and the height its hit number shows at
    public final void setSize(short w, short h) {
        // w 20, h 40 gives x -10..10 and y -40..0. An odd width truncates: 21 also gives -10..10.
        unit.boxX1 = (short) (-w / 2);
        unit.boxX2 = (short) (w / 2);
        unit.boxY1 = (short) -h;
        unit.boxY2 = 0;
        height = h;
    }

    // a heavier creature is knocked back less by a hit (GameCanvas.applyHit moves it by knockback)
    public final void setWeight(short weight) {
        // Weight 1 gives 6, weight 2 gives 3, weight 4 gives 1, and 7 or more gives 0. A weight of
        // 0 or below counts as 1.
        unit.knockback = 6 / Math.max(1, weight);
    }

    // no blow in the game has an element to resist
    public final void setResist(short a, short b, short c, short d) {
    }

    // a creature walks at its speed (stats 4); nothing moves it by a velocity
    public final void setVelX(int v) {
    }

    public final void setVelY(int v) {
    }

    // nothing moves a creature up or down off the ground, nor makes it jump
    public final void setVelZ(int v) {
    }

    public final void setJump(short jump) {
    }
}
