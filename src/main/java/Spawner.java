/**
 * Configures a newly spawned creature from a shared 30-entry stats table, plus saved values and
 * extra tables held in static fields. applyStats resolves the unit's type id to a position in
 * typeIds. When a script engine exists and that position differs from the last one applied, it
 * resets the shared state to -1 or null and plays event position+1; otherwise it marks no event as
 * running and reuses the cached state. It then derives the creature's stats from the table and
 * copies the saved values and tables onto it.
 */
public final class Spawner {
    /**
     * The position of a type id in this list becomes its typeIndex; an id that is not listed falls
     * back to index 0.
     */
    private static int[] typeIds;
    private static Spawner instance;
    /**
     * Slot meanings follow from applyStats; all slots are zero until the first reset.
     */
    public static short[] stats;
    /**
     * -1 until the first reset, so the first spawn that has a script engine always plays an event.
     */
    public static int appliedIndex;
    public static short[][] extraA;
    public static short[][] extraB;
    public static short[][] extraC;
    public static short[][] extraD;
    public static int savedF;
    public static int savedG;
    public static int savedH;
    public static int savedI;
    public static int savedJ;
    public static int savedK;
    public static int savedL;
    private static int counter;

  static {
    typeIds = new int[]{ 5, 6, 7, 8, 9, 10, 16, 17, 18, 19, 20, 21, 12, 13, 11, 14, 15 };
    instance = new Spawner();
    stats = new short[30];
    appliedIndex = -1;
    extraA = null;
    extraB = null;
    extraC = null;
    extraD = null;
    savedF = savedG = savedH = savedI = savedJ = savedK = savedL = -1;
    counter = 0;
  }

    public static Spawner getInstance() {
        return instance;
    }

    public final void applyStats(Creature cr, int creatureLevel, int spawnPose) {
        int typeIndex = 0;

        cr.getUnit().pose = (byte) spawnPose;

        // Find the index of this unit's type id
        short typeId = cr.getUnit().typeId;
        int i = 0;
        while (i < typeIds.length) {
            if (typeIds[i] == typeId) {
                typeIndex = i;
                break;
            }
            i++;
        }

        int x;
        // Consecutive creatures of the same type skip the event and reuse the cached stats.
        if (GameCanvas.scriptEngine != null && appliedIndex != typeIndex) {
            savedF = savedG = savedH = savedI = savedJ = savedK = savedL = -1;
            extraA = null;
            extraB = null;
            extraC = null;
            extraD = null;

            appliedIndex = typeIndex;
            for (x = 0; x < stats.length; ++x) {
                stats[x] = -1;
            }

            // Slot 29 defaults to 0, so the creature stays visible unless the slot is set to 1.
            stats[29] = 0;

            GameCanvas.getInstance().playEvent(typeIndex+1);
        } else {
            GameCanvas.eventRunning = false;
        }


        // Apply stats to cr
        int lvl = creatureLevel;
        cr.baseAtk = stats[0];
        cr.baseDef = stats[1];
        cr.getUnit().sprite.layer = stats[2];

        // A value of 1 fixes both the move mode and the move type, 0 keeps the creature's own move
        // type, and any other value becomes the move type.
        if (stats[3] == 1) {
            cr.moveMode = 4;
            cr.moveType = 9;
        } else if (stats[3] != 0) {
            cr.moveType = stats[3];
        }

        cr.level = lvl;
        // For example, level 2 with slot 21 = 50 and slot 22 = 3 gives 50 + 3*3*100 = 950.
        cr.maxHp = stats[21] + stats[22] * (lvl + 1) * 100;
        cr.hp = cr.maxHp;
        cr.maxMp = stats[23] + stats[24] * (lvl + 2);
        // For example, level 2 uses computeScaled(4) = 90, so slot 26 = 5 adds 5*90*10/100 = 45 to
        // slot 25.
        cr.mp = stats[25] + stats[26] * Spawner.computeScaled(lvl + 2) * 10 / 100;
        cr.exp = (lvl + 1) * 15;
        cr.speed = stats[4];
        cr.reach = stats[5];
        cr.setMoveRange(stats[8]);
        cr.armor = stats[6];
        cr.element = (byte) stats[7];

        if (stats[27] > 0) {
            cr.setSkillId(stats[27]);
        }
        cr.bonus = stats[28];
        if (stats[29] == 1) {
            cr.visible = false;
        }

        cr.setDamage(stats[9]);
        cr.setSize(stats[15], stats[16]);
        cr.setWeight(stats[10]);
        cr.setResist(stats[17], stats[18], stats[19], stats[20]);
        // Shifting left by 4 multiplies by 16, so a value of 3 becomes 48.
        cr.setVelX(stats[11] << 4);
        cr.setVelY(stats[12] << 4);
        cr.setVelZ(stats[13] << 4);
        cr.setJump(stats[14]);


        cr.savedF = savedF;
        cr.savedG = savedG;
        cr.savedH = savedH;
        cr.savedI = savedI;
        cr.savedJ = savedJ;
        cr.savedK = savedK;
        cr.savedL = savedL;
        cr.tablesA = extraA;
        cr.tablesB = extraB;
        // Null C or D tables leave the creature's own tables in place, whereas A and B are always
        // copied, null included.
        if (extraC != null) {
            cr.tablesC = extraC;
        }
        if (extraD != null) {
            cr.tablesD = extraD;
        }
    }

    /**
     * Multiplying and then dividing by 100 leaves 30 + 15x, so x = 4 gives 90.
     */
    public static int computeScaled(int x) {
        return (30 + x * 15) * 100 / 100;
    }

    // the path-finding buffers the creatures of a level share while they are set up
    public static Object tempPathList;
    public static Object tempPathCost;
    public static Object tempPathParent;
    public static Object tempPathOpen;
}
