import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// What the player (Config) and the creatures have in common: a unit on the map, hit points,
// a side (team 0 is the player's), the units it touches, and how it takes a hit.
public abstract class Actor {
    protected Unit unit;
    public int hp, maxHp, team, type, hitState, current;
    public boolean alive = true;
    public Vector contacts = new Vector();
    // the last hit taken, shown as a number above the unit for a moment
    protected int hitValue;
    private int hitX, hitY;
    private long hitTime;

    public final Unit unit() {
        return unit;
    }

    public final Unit getUnit() {
        return unit;
    }

    public final void shiftX(int dx) {
        unit.x += dx;
        unit.posX = unit.x;
    }

    public final void shiftY(int dy) {
        unit.y += dy;
        unit.posY = unit.y;
    }

    public final void playAnimation(Unit target, int anim, boolean loop) {
        target.setAnimation(anim, loop);
    }

    public final void setAnimation(Unit target, int anim, boolean loop) {
        target.setAnimation(anim, loop);
    }

    public final void addContact(Unit other) {
        if (!contacts.contains(other)) {
            contacts.addElement(other);
        }
    }

    public final void removeContact(Unit other) {
        contacts.removeElement(other);
    }

    public final void removeContactAt(int index) {
        contacts.removeElementAt(index);
    }

    // 0 up, 1 down, 2 left, 3 right
    public abstract int getDirection();

    public int getHurtAnim() {
        return 12 + getDirection();
    }

    public int getAttackType() {
        return 1;
    }

    public void setStatus(int status) {
        hitState = status;
    }

    public void stopMotion() {
        if (unit.moveTarget != null) {
            unit.moveTarget = null;
        }
    }

    // the attacker's own power against this one's defence, never less than 1
    public abstract int getPower();

    protected abstract int getDefenseValue();

    protected final int damageFrom(Actor attacker) {
        int damage = attacker.getPower() - getDefenseValue() / 2;
        return damage < 1 ? 1 : damage;
    }

    // a hit knocks this one back, away from the attacker
    public void onHitBy(GameCanvas canvas, Actor attacker) {
        if (attacker != null) {
            canvas.applyHit(attacker, this);
        }
    }

    public final void showHitAt(short x, int y) {
        hitX = x;
        hitY = y;
        hitTime = GameCanvas.frameTime;
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        if (hitTime > 0 && GameCanvas.frameTime - hitTime < 600L) {
            int rise = (int) (GameCanvas.frameTime - hitTime) / 30;
            Sprite.resetClip(g);
            TextDraw.drawString(g, "-" + hitValue, team == 0 ? 0xff0000 : 0xffff00, 0, hitX - cameraX, hitY - cameraY - rise,
                    0, 0, 0, 33);
        }
    }
}
