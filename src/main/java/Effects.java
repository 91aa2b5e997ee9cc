// Leaving the game: the effects still flying are dropped.
public final class Effects {
    public static void clear() {
        if (EffectSystem.manager != null) {
            EffectSystem.manager.reset();
        }
    }
}
