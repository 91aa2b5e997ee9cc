// The saved state of an NPC of the map (record 4 of a save slot), and a task an NPC gives.
public final class NpcRecord {
    public int id, type, state, count, homeX, homeY, actionCount;
    public String name = "", text = "";
    public boolean visible, active;
    public int[] waypointX, waypointY, waypointDir, waypointDelay;
    public int[][] actions;
    public int ownerId, targetIndex;
}
