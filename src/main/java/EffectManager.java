import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The effects and projectiles on the map (ActionState), drawn and moved by MapView each frame.
public final class EffectManager {
    /**
     * Effects are drawn from last to first, and spent ones are removed during the same pass.
     */
    public Vector effects = new Vector();
    private Sprite sprite;

    // the stage's effects are of type 2: one that hits ends there, but for effect 10, which strikes the whole screen
    public final void bind(Sprite sprite, int layer, boolean visible, boolean hits) {
        this.sprite = sprite;
        sprite.type = 2;
    }

    public final void reset() {
        effects.removeAllElements();
    }

    // angle in degrees, speed in pixels a frame; an effect number of 10 covers the whole screen
    public final void spawn(Actor owner, int x, int y, int angle, int speed, int delay, boolean follow, Sprite sprite, int effect) {
        // A null sprite falls back to the one given to bind.
        effects.addElement(new ActionState(owner, x, y, angle, speed, sprite != null ? sprite : this.sprite, effect));
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        // Walking backwards lets removeElementAt(i) drop a spent effect without skipping the
        // element that moves into its place.
        for (int i = effects.size() - 1; i >= 0; i--) {
            ActionState effect = (ActionState) effects.elementAt(i);
            effect.draw(g, cameraX, cameraY);
            if (effect.isSpent()) {
                effects.removeElementAt(i);
            }
        }
    }
}
