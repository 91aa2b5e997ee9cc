// A skill of the player (无双), ready again once its cast is over; as the cast bar, its progress.
public final class Skill {
    public boolean ready = true, showCount, hidden = true;
    public int iconCol = 0, iconRow = 0, progress, duration = 1;
}
