// Runs the canvas's game loop (GameCanvas.run) on a thread of its own.
public final class GameThread {
    public GameThread(GameCanvas canvas) {
        new Thread(canvas).start();
    }
}
