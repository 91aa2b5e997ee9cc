/*
 * Units are ordered by y through an insertion sort into a reused index array, so a unit lower on
 * screen paints over one above it. The hero's attack units follow unsorted.
 */
import javax.microedition.lcdui.Graphics;

// Draws the level's units over the tile map, back to front, steps their animations, then the effects.
public final class MapView {
    /**
     * Grown only when Unit.count passes its length and kept between frames.
     */
    private static int[] order = new int[0];

    public static void draw(Graphics g, int cameraX, int cameraY) {
        int n = Unit.count;
        if (order.length < n) {
            order = new int[n];
        }
        for (int i = 0; i < n; i++) {
            int k = i;
            // The strict > keeps units of equal y in index order: ys 30, 10, 20 give order 1, 2,
            // 0.
            while (k > 0 && Unit.units[order[k - 1]].y > Unit.units[i].y) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = i;
        }
        for (int i = 0; i < n; i++) {
            Unit unit = Unit.units[order[i]];
            // A walking unit's position lives in posX, posY and is copied here, cut to short.
            if (unit.moveTarget != null) {
                unit.x = (short) unit.posX;
                unit.y = (short) unit.posY;
            }
            unit.updateFrame();
            // Disabled or removed units still step their frame but are not drawn.
            if (!unit.disabled && !unit.removed) {
                unit.draw(g, unit.x - cameraX, unit.y - cameraY, false, false, unit.frame, 0);
            }
        }
        for (int i = 0; i < Config.getAttacks().size(); i++) {
            Unit whirl = (Unit) Config.getAttacks().elementAt(i);
            whirl.draw(g, whirl.x - cameraX, whirl.y - cameraY, false, false, whirl.frame, 0);
        }
        if (GameCanvas.effectManager != null) {
            GameCanvas.effectManager.draw(g, cameraX, cameraY);
        }
        Sprite.resetClip(g);
    }
}
