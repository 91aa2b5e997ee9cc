// The objects of the level that an actor can touch: the units of Unit.units.
public final class World {
    public static Object[] objects = new Object[0];
    public static int objectCount;
}
