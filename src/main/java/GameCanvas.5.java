import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static int[] cooldowns = new int[5];
    public static long frameTime;
    public static int selectedIndex = 0;
    public static MapData mapInfo;
    public static boolean running = false;
    private byte phase;
    public static Graphics screenGraphics;
    public static int cameraX2;
    public static int cameraY2;
    private static boolean skipNextAction;
    public static Config player;
    public static Spawner platformInfo;
    private Actor focusActor;
    public static Actor[] actors;
    public static Creature[] entities;
    public static EffectManager effects;
    private static short[][][] animTables;
    private static short[] pendingIds;
    public static int pendingCount;
    public Image[] arrowImages = new Image[2];
    private static long messageTime;
    private static boolean messageVisible;
    private static String messageText;
    private static boolean heroIntroShown;
    private static boolean groupFlag;
    private static int effectCounter;
    public static int goldRate;
    private static short[] heroRect;
    private static short[] boxA;
    private static short[] boxB;
    private static short[] targetRectA;
    private static short[] targetRectB;

    private static void loadActors(int count, short[] ids) {
        entities = new Creature[count];

        effects.bind(getSceneSprite(), 0, true, true);
        effects.reset();

        for (int i = 0; i < entities.length; i++) {
            Unit unit;
            (unit = Unit.units[ids[i]]).active = true;
            unit.slot = (short) i;

            if (unit.params == null || (unit.params[0] != 17 && unit.params[0] != 18 && unit.params[0] != 19)) {
                entities[i] = new Creature(unit);
                entities[i].state = 2;
                entities[i].movetype = 1;

                // a negative parameter marks an elite creature
                if (entities[i].unit().params[1] < 0) {
                    entities[i].rank = 4;
                    entities[i].unit().params[1] = (short) Math.abs(entities[i].unit().params[1] + 1);
                }
            } else {
                entities[i] = new Turret(unit, unit.params[0]);
                entities[i].movetype = 1;
                entities[i].unit().params[1] = (short) Math.abs(entities[i].unit().params[1] + 1);
            }

            entities[i].unit().renderMode = 2;
            entities[i].setDirection(unit.orientation % 4);
            entities[i].setPosition(unit.x, unit.y);
            entities[i].setType(unit.params[0]);
            entities[i].setLevelData(unit.params[2]);
            entities[i].setSkill(unit.params[5]);
            entities[i].setDrop(unit.params[6]);
            entities[i].pathList = null;
            entities[i].pathCost = null;
            entities[i].pathParent = null;
            entities[i].pathOpen = null;
            entities[i].pathStep = -1;
            entities[i].pathFromX = -1;
            entities[i].pathFromY = -1;
            entities[i].pathToX = -1;
            entities[i].pathToY = -1;
            entities[i].pathNextX = -1;
            entities[i].pathNextY = -1;

            platformInfo.apply(entities[i], Creature.spawnType(), unit.params[1]);

            int flagIndex = player.indexOfFlag(Config.flagFor(entities[i].eventId));
            byte trigger = entities[i].triggerType;

            if (entities[i].state == 9 && (flagIndex < 0 || flagIndex > 0 && trigger != 9 && trigger != 17)) {
                player.bossCreature = entities[i];
            }

            entities[i].setupAi();
            entities[i].setFacing(entities[i].unit().orientation);

            short gfxId = unit.params[4];

            if (gfxId >= 0) {
                entities[i].animTable = animTables[gfxId];
            }

            checkActorAnimation(entities[i]);
        }

        Spawner.tempPathList = null;
        Spawner.tempPathCost = null;
        Spawner.tempPathParent = null;
        Spawner.tempPathOpen = null;

        MapData.setStage(1);
    }

    private void updateActors() {
        if (entities == null) {
            return;
        }

        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null) {
                continue;
            }

            entities[i].tick(frameTime);

            checkActorAnimation(entities[i]);

            Creature creature = entities[i];
            creature.updateStatus();

            // 0: the creature takes part in this frame, 1: it is dead or waiting to respawn
            int status;
            lifeCheck: {
                if (creature.hp > 0 && !creature.dead) {
                    status = 0;
                } else if (creature.hp <= 0) {
                    if (creature.rank == 4 || creature.rank == 20 || creature.rank == 9) {
                        player.bossKills++;
                    }
                    creature.hp = creature.maxHp();
                    creature.dead = true;
                    creature.alerted = false;
                    creature.clearTarget();
                    creature.clearPath();
                    creature.resetAction();
                    if (creature.state != 4 && creature.state != 20) {
                        creature.unit().active = false;
                        creature.playAnimation(creature.unit(), creature.deathAnim(), false);
                    } else {
                        creature.unit().active = false;
                        creature.vanish();
                    }
                    if (creature.equals(focusActor)) {
                        focusActor = null;
                    }
                    status = 1;
                } else {
                    if (creature.unit().animDone) {
                        if (creature.unit().unitType != 5) {
                            creature.unit().disabled = true;
                        }
                        creature.resetAction();
                        creature.unit().animDone = false;
                        short kind = creature.unit().params[0];

                        if (creature.unit().params[0] == 6) {
                            if (player.indexOfFlag(Config.flagFor(creature.eventId)) < 0) {
                                short eventId = creature.eventId;
                                player.current = player.baseDirection();
                                refreshStatus();
                                player.endBattle();
                                groupFlag = false;
                                runScript(0, eventId);
                            }
                        } else if (creature.unit().params[0] == 9) {
                            short eventId = creature.eventId;
                            player.current = player.baseDirection();
                            refreshStatus();
                            groupFlag = false;
                            int flagIndex = player.indexOfFlag(Config.flagFor(eventId));
                            if (eventId > -1 && flagIndex < 0) {
                                runScript(0, eventId);
                            }
                        } else if (creature.rank == 4 || creature.rank == 20 || creature.rank == 9) {
                            short eventId = creature.eventId;
                            skipNextAction = true;
                            int flagIndex = player.indexOfFlag(Config.flagFor(eventId));
                            if (eventId > -1 && flagIndex < 0) {
                                setState(9);
                                cycleMode();
                                player.current = player.baseDirection();
                                refreshStatus();
                                creature.resolveEvent();
                                groupFlag = false;
                                player.inputLock = 0;
                                player.setControl(false);
                                player.saveState();
                                refreshStatus();
                                runScript(0, eventId);
                            }
                        }

                        if (!skipNextAction) {
                            if (creature.movetype == 1) {
                                short killId = creature.unit().params[3];
                                player.addKill(killId, 1);
                                if (creature.exp > 0) {
                                    player.addExp(creature.exp);
                                }
                                if (creature.eventId <= -1 || creature.unit().params[5] <= -1
                                        || player.indexOfFlag(Config.flagFor(creature.eventId)) >= 0) {
                                    short dropParam = creature.unit().params[1];
                                    if (randomRange(0, 100) <= creature.dropRate + player.luck * 10) {
                                        int dropX = creature.unit().x;
                                        int dropY = creature.unit().y;
                                        if (pendingCount < 20) {
                                            int roll = randomRange(0, 1000);
                                            boolean isBoss = creature.rank == 4 || creature.rank == 20
                                                    || creature.rank == 9;
                                            if (isBoss && dropParam > 0) {
                                                if (player.indexOfFlag(Config.flagFor(creature.eventId)) > -1) {
                                                    if (roll < 600) {
                                                        scheduleAttack(creature);
                                                    } else {
                                                        creature.lootId = (short) randomRange(0, 2);
                                                        creature.lootCount = (byte) randomRange(1, 2);
                                                        creature.lootTaken = false;
                                                        creature.showLoot(creature.lootId, true);
                                                    }
                                                }
                                            } else if (roll < 700) {
                                                scheduleAttack(creature);
                                            }
                                            if (creature.lootId > -2) {
                                                creature.lootX = (short) dropX;
                                                creature.lootY = (short) dropY;
                                                creature.lootLife = 20;
                                                creature.lootTime = frameTime;
                                                creature.lootWidth = 17;
                                                creature.lootHeight = 17;
                                                creature.unit().dropped = true;
                                                short slot = creature.unit().slot;
                                                if (pendingCount < 20) {
                                                    pendingIds[pendingCount] = (short) slot;
                                                    pendingCount++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        skipNextAction = false;

                        if (kind == 3 || kind == 4 || kind == 5 || kind == 9 || kind == 200 || kind == 17
                                || creature.respawnDelay() < 0L) {
                            status = 1;
                            break lifeCheck;
                        }
                        creature.markDeath(frameTime);
                    }

                    if (creature.canRespawn() && creature.respawnDue(frameTime) && creature.state != 4
                            && creature.state != 20 && creature.state != 9) {
                        creature.hideLoot();
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;
                        creature.spawning = true;
                        creature.playAnimation(creature.unit(), 17, false);
                        if (creature.rank == 4 || creature.rank == 20) {
                            creature.rank = -1;
                        }
                        status = 0;
                    } else {
                        status = 1;
                    }
                }
            }

            if (status == 0 && (!entities[i].unit().disabled || entities[i].state == 9)) {
                if (entities[i].spawning) {
                    if (!entities[i].unit().animDone) {
                        continue;
                    }
                    entities[i].spawning = false;
                    entities[i].unit().active = true;
                    entities[i].playAnimation(entities[i].unit(), entities[i].spawnAnim(), false);
                    handleUnitAttackPath(entities[i]);
                }

                if (entities[i].paused || !entities[i].awake) {
                    if (entities[i].unit().animDone) {
                        entities[i].idle(entities[i].current);
                    }
                } else if (entities[i].stunTime > 0) {
                    entities[i].updateStun();
                } else if (!entities[i].busy()) {
                    switch (entities[i].state) {
                        default:
                            break;

                        case 1: {
                            Actor target;

                            if ((target = entities[i].findTarget()) == null
                                    || !entities[i].canReach(this, target, 2, true)) {
                                if (entities[i].movetype == 1) {
                                    entities[i].returnDistance = Math.abs(entities[i].unit().x - entities[i].homeX())
                                            + Math.abs(entities[i].unit().y - entities[i].homeY());
                                    entities[i].setMoveMode(2);
                                    entities[i].state = 3;
                                } else {
                                    entities[i].returnDistance = 0;
                                    entities[i].setMoveMode(1);
                                    entities[i].state = 2;
                                    entities[i].idleSince = frameTime;
                                }

                                entities[i].alerted = false;
                            } else {
                                entities[i].attack(this, target, false);
                            }
                            break;
                        }

                        case 2: {
                            Actor[] candidates;

                            if (entities[i].movetype == 0) {
                                candidates = entities;
                            } else {
                                candidates = actors;
                            }

                            if (!entities[i].scanTargets(this, candidates, 2, false)) {
                                if (entities[i].movetype == 0) {
                                    entities[i].attack(this, null, true);
                                } else {
                                    entities[i].wander(this);
                                }
                            } else {
                                entities[i].state = 1;
                                entities[i].resetPath();
                            }
                            break;
                        }

                        case 3:
                            if (entities[i].returnDistance <= 0) {
                                entities[i].state = 2;
                                entities[i].movedelay = true;
                                entities[i].stopMoving();
                                entities[i].resetPath();
                            } else {
                                entities[i].walkHome(this);
                                entities[i].returnDistance -= entities[i].speed();

                                if (entities[i].alerted) {
                                    entities[i].state = 1;
                                }
                            }
                            break;

                        case 4:
                        case 20:
                            entities[i].updateBoss();
                            break;

                        case 9: {
                            Config hero;

                            if ((hero = player) != null) {
                                entities[i].attack(this, hero, false);
                            }

                            break;
                        }

                        case 15: {
                            Actor shooter = entities[i];

                            if (shooter.unit().animDone) {
                                shooter.unit().animDone = false;
                                shooter.unit().setAnimation(((Creature) shooter).standAnim(shooter.current), false);
                            }

                            if (((Creature) shooter).towardedID <= -1) {
                                for (int n = 0; n < actors.length; n++) {
                                    if (actors[n] != null && !actors[n].unit().disabled) {
                                        if (((Creature) shooter).attackReady(frameTime)) {
                                            Unit targetUnit = actors[n].unit();
                                            int dx = targetUnit.x - shooter.unit().x;
                                            int dy = targetUnit.y - shooter.unit().y;

                                            if (approxDistance(dx, dy) < 100) {
                                                player.setInCombat(true);
                                                Sprite sprite = getSceneSprite();
                                                effects.spawn(shooter, shooter.unit().x, shooter.unit().y - 40,
                                                        angleOf(dx, dy + 40), 6, 0, false, sprite, -1);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }

                        case 16: {
                            Actor shooter = entities[i];

                            if (shooter.unit().animDone) {
                                shooter.unit().animDone = false;
                                shooter.unit().setAnimation(((Creature) shooter).standAnim(shooter.current), false);
                            }

                            if (((Creature) shooter).towardedID <= -1) {
                                for (int n = 0; n < actors.length; n++) {
                                    if (actors[n] != null && !actors[n].unit().disabled) {
                                        if (((Creature) shooter).attackReady(frameTime)) {
                                            Unit targetUnit = actors[n].unit();
                                            int dx = targetUnit.x - shooter.unit().x;
                                            int dy = targetUnit.y - shooter.unit().y;

                                            if (approxDistance(dx, dy) < 150) {
                                                player.setInCombat(true);
                                                shooter.unit().setAnimation(((Creature) shooter).attackAnim(shooter.current), false);
                                                Sprite sprite;
                                                short effectId = (sprite = shooter.unit().sprite).effectId;
                                                effects.spawn(shooter, targetUnit.x + randomRange(-15, 15),
                                                        targetUnit.y, angleOf(dx, dy) + randomRange(-15, 15), 0, 0, false,
                                                        sprite, effectId);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    entities[i].afterUpdate();
                }
            }
        }
    }

    private static void checkActorAnimation(Creature creature) {
        byte trigger = creature.triggerType;
        creature.unit().active = true;

        switch (trigger) {
            case 1:
                return;

            case 2:
                if (creature.unit().disabled && creature.towardedID >= 1) {
                    short slot = creature.unit().slot;
                    if (entities[slot].alerted) {
                        creature.alerted = true;
                        creature.state = 1;
                        return;
                    }
                }
                break;

            case 3:
                if (!creature.dead && creature.unit().disabled) {
                    short slot = creature.unit().slot;
                    if (entities[slot].alerted && entities[slot].unit().animDone) {
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;
                        creature.spawning = true;
                        creature.playAnimation(creature.unit(), 17, false);
                        creature.state = 1;
                        return;
                    }
                }
                break;

            case 4:
                if (creature.unit().disabled) {
                    short slot = creature.unit().slot;
                    if (entities[slot].alerted && entities[slot].unit().animDone) {
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;
                        creature.spawning = true;
                        creature.playAnimation(creature.unit(), 17, true);
                        creature.state = 1;
                        return;
                    }
                }
                break;

            case 5: {
                int taskIndex;
                if (!creature.dead && (taskIndex = player.findTask(creature.eventId)) >= 0
                        && !player.taskDone(taskIndex)) {
                    creature.triggerType = 1;
                    creature.unit().active = true;
                    creature.unit().disabled = false;
                    creature.restoreHp();
                    creature.dead = false;
                    creature.spawning = true;
                    creature.playAnimation(creature.unit(), 17, false);
                    creature.state = 2;
                    return;
                }
                break;
            }

            case 6:
                if (!creature.dead && !creature.unit().disabled) {
                    creature.triggerType = 1;
                    creature.unit().active = true;
                    creature.unit().disabled = false;
                    creature.restoreHp();
                    creature.dead = false;
                    creature.state = 2;
                    return;
                }
                break;

            case 7:
                if (player.indexOfFlag(creature.requiredFlag) >= 0) {
                    creature.triggerType = 1;
                    creature.unit().active = true;
                    creature.unit().disabled = false;
                    creature.restoreHp();
                    creature.dead = false;
                    creature.spawning = true;
                    creature.playAnimation(creature.unit(), 17, false);

                    if (creature.state != 9) {
                        creature.state = 2;
                    }
                }
                break;

            case 9:
                if (!creature.dead && !creature.unit().disabled) {
                    if (player.indexOfFlag(Config.flagFor(creature.eventId)) < 0) {
                        creature.triggerType = 1;
                        creature.unit().active = true;
                        creature.unit().disabled = false;
                        creature.restoreHp();
                        creature.dead = false;

                        if (creature.state != 9) {
                            creature.state = 2;
                            return;
                        }
                        break;
                    }
                    creature.unit().disabled = true;
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static void scheduleAttack(Creature creature) {
        int amount = creature.level * 5 / 3 + 5;
        if (amount < 1) {
            amount = 1;
        }

        if (creature.rank == 4 || creature.rank == 20) {
            amount *= 3;
        }

        amount = amount * (100 + player.lootBonus) / 100;

        // a loot id of -1 stands for money
        creature.lootId = -1;
        creature.lootCount = amount;
        creature.lootTaken = false;
        creature.showLoot(creature.lootId, true);
    }

    public static void releasePending(int actorId) {
        for (int i = 0; i < pendingCount; i++) {
            if (actorId == pendingIds[i]) {
                removePendingAt(i);
            }
        }
    }

    private static void removePendingAt(int i) {
        entities[pendingIds[i]].hideLoot();

        if (i < 19) {
            System.arraycopy(pendingIds, i + 1, pendingIds, i, 19 - i);
        }

        pendingCount--;
    }

    // picks up the first dropped loot that the hero touches
    private void checkPendingHits() {
        short[] heroBox = heroRect;

        Unit heroUnit;
        System.arraycopy(
                (heroUnit = player.unit()).sprite.hitBox(heroUnit.frame),
                0,
                heroBox,
                0,
                heroBox.length);

        for (int i = 0; i < pendingCount; i++) {
            Creature creature = entities[pendingIds[i]];
            short[] heroMin = boxA;
            short[] heroMax = boxB;
            short[] lootMin = targetRectA;
            short[] lootMax = targetRectB;

            setPoint(heroMin, heroUnit.x + heroBox[0], heroUnit.y + heroBox[1]);
            setPoint(heroMax, heroUnit.x + heroBox[2], heroUnit.y + heroBox[3]);
            setPoint(lootMin, creature.lootX - 10, creature.lootY - 16);
            setPoint(lootMax, creature.lootX + 10, creature.lootY + 5);

            if (overlaps(heroMin, heroMax, lootMin, lootMax)) {
                if (creature.lootId == -1) {
                    player.addGold(creature.lootCount);
                    removePendingAt(i);
                    showReward(creature.lootId, creature.lootId, creature.lootCount);
                    return;
                }
                if (creature.lootId > -1
                        && player.addItem(creature.lootId / 1000, creature.lootId % 1000, creature.lootCount)) {
                    removePendingAt(i);
                    int type = creature.lootId / 1000;
                    int id = creature.lootId % 1000;
                    if (type != 0 || id != 0 && id != 1 && id != 2) {
                        showReward(type, id, creature.lootCount);
                    }
                    creature.lootTaken = false;
                }
                return;
            }
        }
    }

    private void loadMagImages() {
        for (int i = 0; i < arrowImages.length; i++) {
            arrowImages[i] = loadImage(new StringBuffer().append("/mag_").append(i).append(".png").toString());
        }
    }

    private static void showReward(int type, int id, int count) {
        messageVisible = true;
        messageTime = frameTime;

        if (type < 0) {
            if (count * (100 + player.lootBonus) / 100 * goldRate * player.goldMultiplier / 10 > 0) {
                messageText = new StringBuffer().append("\u83b7\u5f97 \u94f6\u4e24")
                        .append(count * (100 + player.lootBonus) / 100 * goldRate * player.goldMultiplier / 10).toString();
            } else {
                messageVisible = false;
            }
        } else {
            messageText = new StringBuffer().append("\u83b7\u5f97 ").append(Item.nameOf(type, id)).append(" x").append(count).append("\u4e2a").toString();
        }
    }

    // the high nibble selects the direction, the low 12 bits the distance
    public static void moveActor(Actor actor, int command) {
        switch ((command & 61440) >> 12) {
            case 0:
                actor.shiftX(-(command & 4095));
                break;

            case 1:
                actor.shiftX(command & 4095);
                break;

            case 2:
                actor.shiftY(-(command & 4095));
                break;

            case 3:
                actor.shiftY(command & 4095);
                break;

            default:
                break;
        }
    }

    private void playStep(int stepIndex) {
        byte line;
        switch (stepIndex) {
            case 0:
                player.startScene(0, 1, true);
                break;

            case 1:
                if (!heroIntroShown) {
                    line = Config.dialogs[23][0];
                    player.say(Unit.units[selectedIndex], line, true);
                    heroIntroShown = true;
                    player.inputLock = -4;
                    player.triggerEvent(113);
                    return;
                }
                break;

            case 2:
                if (!heroIntroShown) {
                    line = Config.dialogs[24][0];
                    player.say(Unit.units[selectedIndex], line, true);
                    heroIntroShown = true;
                    player.inputLock = -4;
                    effectCounter = 0;

                    effects.spawn(player, 160 + cameraX2, 120 + cameraY2, 0, 0, 0, false,
                            getSceneSprite(), 10);

                    player.triggerEvent(7);

                    if (entities != null) {
                        for (int i = 0; i < entities.length; i++) {
                            entities[i].aggressive = false;
                        }
                    }
                    return;
                }
                break;

            default:
                break;
        }
    }

    private static void drawActors() {
        if (entities == null) {
            return;
        }

        for (int i = 0; i < entities.length; i++) {
            entities[i].draw(screenGraphics, cameraX2, cameraY2);
        }

        player.draw(screenGraphics, cameraX2, cameraY2);
    }

    private boolean checkPartyMembers() {
        boolean triggered = false;
        for (int i = 0; i < player.partySize(); i++) {
            Creature member;
            Unit partner = (member = entities[player.partyMember(i)]).partner();
            if (tryInteract(member, partner)) {
                triggered = true;
            }
        }
        return triggered;
    }

}
