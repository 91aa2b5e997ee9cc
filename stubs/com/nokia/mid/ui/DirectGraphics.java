// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Only what the game calls: drawing an image flipped (8192, 16384) and/or rotated (90, 180, 270, counter-clockwise).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
