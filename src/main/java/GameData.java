// The one instance of the game's data; the canvas keeps it.
public final class GameData {
    private static final GameData instance = new GameData();

    public static GameData getInstance() {
        return instance;
    }
}
