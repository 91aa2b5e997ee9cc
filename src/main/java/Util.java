// Angle helper for GameCanvas.angleBetween and angleOf.
public final class Util {
    // the angle (0..90 degrees) of a vector of that length whose vertical part is dy
    public static int angleFromDistance(int distance, int dy) {
        if (distance <= 0) {
            return 0;
        }
        int rise = Math.abs(dy);
        int angle = 0;
        while (angle < 90 && Math.sin(Math.toRadians(angle + 1)) * distance <= rise) {
            angle++;
        }
        return angle;
    }
}
