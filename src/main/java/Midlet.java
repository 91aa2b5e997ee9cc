import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The application the phone starts: one GameCanvas, shown from the logo on; the phone's pause and resume
// are the canvas's hide and show.
public final class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.setState(18);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
