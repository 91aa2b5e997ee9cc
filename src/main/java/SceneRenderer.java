import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The scenery of the stages 2 to 5 drawn over their map from the scene sprite (sprite 45).
public final class SceneRenderer {
    public static Vector objects = new Vector();
    private Sprite scenery;

    public final void prepareEarlyStage(Sprite sprite) {
        scenery = sprite;
    }

    public final void prepareLateStage(Sprite sprite) {
        scenery = sprite;
    }

    public final void draw(Graphics g, int frames, int cameraX, int cameraY) {
        if (scenery != null && scenery.getTileCount(0) > 0) {
            scenery.drawSprite(false, -1, g, -cameraX, -cameraY, false, false,
                    scenery.getTileIndex(0, frames / 4 % scenery.getTileCount(0)), true);
            Sprite.resetClip(g);
        }
    }
}
