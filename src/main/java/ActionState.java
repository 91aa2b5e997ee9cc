/*
 * Moves, animates and draws one effect that belongs to an owning actor. Each draw call also
 * advances it by its speed, counts down its life and steps its animation, so it only moves while
 * it is drawn. It is spent after 40 draws, after 20 for effect 10, or at once after finish.
 */
import javax.microedition.lcdui.Graphics;

// One effect or projectile: where it is, how it moves, the animation it plays, whose it is.
public final class ActionState {
    private final Actor owner;
    private final Unit body = new Unit();
    private int x, y, speedX, speedY, life;
    private final int effectNumber;

    public ActionState(Actor owner, int x, int y, int angle, int speed, Sprite sprite, int effect) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.effectNumber = effect;
        // Angle is in degrees and y grows downward: angle 90 at speed 5 gives speedX 0 and speedY
        // 5, each truncated toward zero.
        speedX = (int) (Math.cos(Math.toRadians(angle)) * speed);
        speedY = (int) (Math.sin(Math.toRadians(angle)) * speed);
        life = effect == 10 ? 20 : 40;
        body.sprite = body.animation = sprite;
        body.setAnimation(effect >= 0 && effect != 10 ? effect : 20, false);
    }

    public final Actor getOwner() {
        return owner;
    }

    public final Sprite getAnimation() {
        return body.sprite;
    }

    public final int getFrame() {
        return body.frame;
    }

    public final short getX() {
        return (short) x;
    }

    public final short getY() {
        return (short) y;
    }

    public final int getSpeedX() {
        return speedX;
    }

    public final int getSpeedY() {
        return speedY;
    }

    public final int getEffectNumber() {
        return effectNumber;
    }

    public final boolean isSpent() {
        return life <= 0;
    }

    public final void finish() {
        life = 0;
    }

    final void draw(Graphics g, int cameraX, int cameraY) {
        x += speedX;
        y += speedY;
        life--;
        body.updateFrame();
        if (effectNumber == 10) {
            Sprite.resetClip(g);
            // Effect 10 covers the 320 by 240 screen in white, with life*6 in the colour's top
            // byte: 114 on the first draw and 0 on the last.
            TextDraw.fillRect(g, 0, 0, 320, 240, (life * 6 << 24) | 0xffffff);
        } else {
            body.draw(g, x - cameraX, y - cameraY, false, false, body.frame, 0);
        }
    }
}
