// Cached drawing state that a level change throws away: the laid-out texts of UiDraw.
public final class Cache {
    public static void clear() {
        UiDraw.clearCache();
    }
}
