// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Only what the game calls: a DirectGraphics over a MIDP 2 Graphics, done with drawRegion transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // MIDP transform for {no mirror, mirror} x clockwise rotation 0, 90, 180, 270
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
    };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int flips = manipulation & (8192 | 16384);
                // a vertical flip is a mirror turned half round; both flips together are a half turn
                int mirror = (flips == 8192 || flips == 16384) ? 1 : 0;
                int clockwise = ((flips == 16384 || flips == 24576) ? 180 : 0) + 360 - (manipulation & ~(8192 | 16384));
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[mirror][clockwise % 360 / 90], x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
