// The attack units of the hero (his 无双 whirl), let go when a level is left.
public final class Pool {
    public static void clear() {
        Config.getAttacks().removeAllElements();
    }
}
