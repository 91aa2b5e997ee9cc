import javax.microedition.lcdui.Graphics;

// The in-game screen the canvas hands its frames to (ShopScreen), and the answer to UiDraw's windows.
public interface DialogListener {
    void init();

    void update();

    void paint(Graphics g);

    void onDialogResult(int dialogId, int option);
}
