// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Only what the game calls: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
