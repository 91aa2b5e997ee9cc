// Keeps the canvas's effect manager, so that leaving the game (Effects.clear) can empty it.
public final class EffectSystem {
    static EffectManager manager;

    public static void init() {
        manager = null;
    }

    public static void register(EffectManager effects) {
        manager = effects;
    }
}
