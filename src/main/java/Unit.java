import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// A placed map object or an animated sprite instance, and the unit table of the level that is loaded.
// Unit 0 of every level is the hero.
public final class Unit {
    /**
     * The four table names below are set to one array on each load; assigning a new array to one
     * of them leaves the others on the old table.
     */
    public static Unit[] units;
    // the same table under the names the callers use
    public static Unit[] all;
    public static Unit[] pool;
    public static Unit[] players;
    public static int count;
    // units that carry trigger data (params)
    public static int activeCount;
    public static int[] activeIds;
    public static int[] activeIndices;
    public static int mapId;
    public static int mapIndex;
    public static int spriteSet;
    public static long baseMask;

    public short x, y, startX, startY;
    public int posX, posY, col, row;
    public int[] moveTarget;
    public Sprite sprite;
    public Sprite animation;
    public short spriteId = -1;
    public int action = -1;
    public int animId;
    public byte pose;
    public int frame;
    public int frames;
    public boolean frameChanged;
    public boolean finished;
    public boolean animDone;
    private boolean loop = true;
    private int step;
    private int tick;
    private int savedAction;
    public int speed = 4;
    public boolean active, hidden, disabled, removed, inactive, enabled, joinable = true, blocking, blocksHostile;
    public boolean collidable, scripted, marked, dropped, triggered, settled, hasHit, idle, warpFlag;
    public short boxLeft, boxTop, boxRight, boxBottom;
    public short boxX1, boxY1, boxX2, boxY2;
    public short[] params;
    public short typeId;
    public short slot;
    public int kind, unitType, state, orientation, renderMode, knockback, faction = -1, teamIndex = -1, entityIndex = -1;
    public Object script;
    public Config follower;
    public byte[][] waypoints;

    // Level file /m/lv<stage>.hy: u8 map, u8 sprite set, u8 battle (Config.battleMode), u8 count, then per unit:
    // s16 x, s16 y, s8 sprite id (-1: none), u8 first action, u8 flags (1 hidden, 2 solid, 4 blocking,
    // 8 a creature, 16 a warp that enters the battle), s8 box left, top, right, bottom (relative to x, y),
    // u8 type id, u8 n, s16 params[n]
    public static void loadLevel(int stage) {
        try {
            DataInputStream in = new DataInputStream(GameCanvas.openResource("/m/lv" + stage + ".hy"));
            // mapId and mapIndex always start equal.
            mapId = mapIndex = in.readUnsignedByte();
            spriteSet = in.readUnsignedByte();
            Config.battleMode = in.readUnsignedByte() == 1;
            count = in.readUnsignedByte();
            // The four names share one array, sized from the count byte, so a level holds at most
            // 255 units.
            units = all = pool = players = new Unit[count];
            // activeIds and activeIndices are one array. It is sized for every unit, since at most
            // each unit carries params.
            activeIds = activeIndices = new int[count];
            activeCount = 0;
            baseMask = 0L;
            for (int i = 0; i < count; i++) {
                Unit unit = units[i] = new Unit();
                unit.x = unit.startX = in.readShort();
                unit.y = unit.startY = in.readShort();
                unit.posX = unit.x;
                unit.posY = unit.y;
                unit.spriteId = in.readByte();
                // No sprite is attached yet. length() turns the failed lookup into 0, so showStep
                // leaves frame alone, and applyLoaded restarts the animation later.
                unit.setAction(in.readUnsignedByte(), true);
                int flags = in.readUnsignedByte();
                unit.hidden = (flags & 1) != 0;
                unit.collidable = (flags & 2) != 0;
                unit.blocking = (flags & 4) != 0;
                unit.scripted = (flags & 8) != 0;
                unit.kind = unit.scripted ? 1 : 0;
                unit.warpFlag = (flags & 16) != 0;
                unit.boxLeft = unit.boxX1 = in.readByte();
                unit.boxTop = unit.boxY1 = in.readByte();
                unit.boxRight = unit.boxX2 = in.readByte();
                unit.boxBottom = unit.boxY2 = in.readByte();
                unit.typeId = (short) in.readUnsignedByte();
                // A unit starts in the state of its first action.
                unit.state = unit.action;
                int n = in.readUnsignedByte();
                if (n > 0) {
                    unit.params = new short[n];
                    for (int k = 0; k < n; k++) {
                        unit.params[k] = in.readShort();
                    }
                    unit.active = true;
                    // The table records the unit's index in units, not its type id.
                    activeIds[activeCount++] = i;
                    // a gift or a trade whose stock is gone (Item.eventItems, saved with the game) is not offered again
                    if (unit.params[0] == 40 && Item.eventItems[unit.params[2]] == -1) {
                        unit.triggered = true;
                        unit.params[0] = -1;
                    }
                    // a pick-up, a chest or a barricade whose code is marked for the stage comes back as processTriggers
                    // left it: taken, opened and giving nothing, open and passable
                    int kind = unit.params[0];
                    // The code read is params[1] for a barricade (4) and params[3] for kinds 0 and
                    // 2, so those kinds need at least four params.
                    if ((kind == 0 || kind == 2 || kind == 4) && Item.isCollected(stage, unit.params[kind == 4 ? 1 : 3])) {
                        // A barricade stays untriggered, but its params[0] of -1 keeps it from
                        // acting again.
                        unit.triggered = kind != 4;
                        if (kind != 0) {
                            // A chest is shown in state 11 and a barricade in state 0, and neither
                            // blocks movement.
                            unit.setState(kind == 4 ? 0 : 11, true);
                            unit.collidable = false;
                        }
                        if (kind == 4) {
                            unit.params[0] = -1;
                        }
                    }
                }
                if (unit.spriteId >= 0) {
                    // There is one bit per sprite id. Id 3 sets bit 3 (value 8). The shift count
                    // of a long is taken mod 64, so ids 64..127 land on bits 0..63.
                    baseMask |= 1L << unit.spriteId;
                }
            }
            in.close();
            World.objects = units;
            World.objectCount = count;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // a new game starts from the stage's units as the level file has them
    // hands each unit the sprite that the load brought in
    public static void applyLoaded() {
        for (int i = 0; i < count; i++) {
            Unit unit = units[i];
            // Units whose sprite id is -1, or any unit when no sprites are loaded, keep a null
            // sprite.
            if (unit.spriteId >= 0 && Sprite.sprites != null) {
                unit.sprite = unit.animation = Sprite.sprites[unit.spriteId];
                // The restart is needed now that a sprite exists, so that frame is read from step
                // 0.
                unit.setAnimation(unit.action, true);
            }
        }
    }

    /**
     * savedAction is only overwritten when the action changes or is restarted. A second call with
     * the same action and no restart keeps the earlier one.
     */
    public final void setAction(int action, boolean restart) {
        if (restart || action != this.action) {
            savedAction = this.action;
            setAnimation(action, true);
        }
    }

    public final void setAnimation(int anim, boolean loop) {
        // pose is a byte, so an animation number above 127 shows up negative there.
        action = animId = anim;
        pose = (byte) anim;
        this.loop = loop;
        step = 0;
        tick = 0;
        finished = false;
        animDone = false;
        showStep();
    }

    public final void restoreAction() {
        // With restart false, going back to the action already shown does not rewind it.
        setAction(savedAction, false);
    }

    // the animation to show for a state, the command an object is given by a script
    public final void setState(int state, boolean restart) {
        this.state = state;
        setAction(state, restart);
    }

    public final void update() {
        updateFrame();
    }

    // steps the animation on by one frame of the game
    public final void updateFrame() {
        // frames counts every call, whether or not the animation has steps.
        frames++;
        int length = length();
        // animDone: the animation has come to its end, once per cycle; a held last frame does not repeat it
        if (length == 0) {
            // A missing animation reports animDone on the first call only, then holds it as
            // finished.
            animDone |= !finished;
            finished = true;
            return;
        }
        // The tile offset of the step is its length in calls. An offset of 3 advances after every
        // third call. Offsets of 0 or below still advance on each call.
        if (++tick >= Math.max(1, sprite.getTileOffset(action, step))) {
            tick = 0;
            if (step + 1 < length) {
                step++;
            } else {
                // A looping animation reports animDone on every wrap. A non-looping one reports it
                // once and stays on its last step.
                animDone |= loop || !finished;
                finished = true;
                if (loop) {
                    step = 0;
                }
            }
            // The frame is refreshed only when the step moves or wraps.
            showStep();
        }
    }

    // frames in the current animation; 0 when the sprite has none of that number
    private int length() {
        try {
            // Any failure, such as a null sprite or an unknown action, counts as no steps.
            return sprite.getTileCount(action);
        } catch (Exception e) {
            return 0;
        }
    }

    private void showStep() {
        if (length() > 0) {
            int shown = sprite.getTileIndex(action, step);
            // frameChanged is true only when the tile index differs from the last one shown.
            frameChanged = shown != frame;
            frame = shown;
        }
    }

    public final void draw(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int mode) {
        if (sprite != null && !hidden) {
            // The frame drawn is the one passed in, not this.frame.
            sprite.drawSprite(false, -1, g, x, y, flipH, flipV, frame, mode == 0);
        }
    }
}
