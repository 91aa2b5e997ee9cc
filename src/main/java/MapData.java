// Which part of a level has been set up: 1 once its creatures are on the map.
public final class MapData {
    public static int stage;

    public static void setStage(int stage) {
        MapData.stage = stage;
    }
}
