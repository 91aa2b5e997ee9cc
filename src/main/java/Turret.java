// A creature that stands where it is put: unit kinds 17, 18 and 19.
public final class Turret extends Creature {
    public Turret(Unit unit, short kind) {
        super(unit);
        this.kind = kind;
        speed = 0;
    }
}
