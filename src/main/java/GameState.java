// The state a game keeps outside the player: what was picked up on which stage, the event gifts still
// to be given, the combo counts. A new game starts it afresh.
public final class GameState {
    public static void reset() {
        for (int i = 0; i < Item.itemFlags.length; i++) {
            for (int j = 0; j < Item.itemFlags[i].length; j++) {
                Item.itemFlags[i][j] = -1;
            }
        }
        System.arraycopy(Item.EVENT_GIFTS, 0, Item.eventItems, 0, Item.eventItems.length);
        Config.comboCount = 0;
        Config.maxCombo = 0;
        Config.battleMode = false;
    }
}
