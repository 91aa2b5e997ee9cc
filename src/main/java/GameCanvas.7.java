import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean autoPlay = false;
    private byte phase;

    private static byte[] tileData;
    private static int mapWidth;
    private static int mapHeight;

    public static Config player;
    public static Creature[] entities;
    private Vector pendingChoices = new Vector();

    private static int cameraOffset;
    private static int anchorY;

    public static int candidateCount;
    public static short[] candidates;
    private static short[] heroRect;
    private static short[] cornerBuf;

    private static short[] boxA;
    private static short[] boxB;
    private static short[] targetRectA;
    private static short[] targetRectB;

    private static boolean overlaps(short[] boxAOne, short[] boxATwo, short[] boxBOne, short[] boxBTwo) {
        if (boxBTwo[1] >= boxAOne[1] && boxBOne[1] <= boxATwo[1] && boxBTwo[0] >= boxAOne[0] && boxBOne[0] <= boxATwo[0]) {
            return true;
        }
        return false;
    }

    // Sends a command to a unit; the player's own unit is commanded through
    // the player instead.
    public static void commandUnit(Unit unit, int delta) {
        if (player.unit().equals(unit)) {
            player.applyCommand(delta);
            afterPlayerCommand();
            return;
        }
        unit.setCommand(delta + 4, true);
    }

    public static void commandUnitMode(Unit unit, int mode) {
        if (player.unit().equals(unit)) {
            player.applyMode(mode);
            return;
        }
        unit.setCommand(mode + 0, true);
    }

    // Picks one of four directions from the dominant axis of a vector:
    // 3/2 for positive/negative x, 1/0 for positive/non-positive y, and -1
    // for a zero vector.
    public static int directionOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return -1;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                return 3;
            }
            return 2;
        }
        if (dy > 0) {
            return 1;
        }
        return 0;
    }

    private void queueGroup(Actor group) {
        pendingChoices.addElement(group);
    }

    private void removeGroupAt(int index) {
        pendingChoices.removeElementAt(index);
    }

    private void flushGroups() {
        for (int index = 0; index < pendingChoices.size(); index++) {
            Actor actor = (Actor) pendingChoices.elementAt(index);
            for (int slot = 0; slot < actor.contacts.size(); slot++) {
                Unit unit = (Unit) actor.contacts.elementAt(slot);
                actor.removeContactAt(slot);
                if (unit.equals(player.unit())) {
                    player.removeContact(actor.unit());
                } else if (unit.entityIndex >= 0) {
                    if (entities != null && unit.entityIndex < entities.length) {
                        entities[unit.entityIndex].removeContact(actor.unit());
                    }
                }
            }
            removeGroupAt(index);
        }
    }

    private boolean containsGroup(Actor actor) {
        for (int index = 0; index < pendingChoices.size(); index++) {
            Actor actor2;
            if ((actor2 = (Actor) pendingChoices.elementAt(index)).equals(actor)) {
                return true;
            }
        }
        return false;
    }

    private void pruneGroups() {
        for (int index = 0; index < pendingChoices.size(); index++) {
            Actor actor;
            if ((actor = (Actor) pendingChoices.elementAt(index)) == null) {
                removeGroupAt(index);
            }
            for (int slot = 0; slot < actor.contacts.size(); slot++) {
                Unit unit = (Unit) actor.contacts.elementAt(slot);
                if (!collides(actor.unit(), unit)) {
                    actor.removeContactAt(slot);
                    if (unit != null) {
                        if (unit.equals(player.unit())) {
                            player.removeContact(actor.unit());
                        } else if (unit.entityIndex >= 0) {
                            if (unit.entityIndex < entities.length) {
                                entities[unit.entityIndex].removeContact(actor.unit());
                            }
                        }
                    }
                }
            }
            if (actor.contacts.size() == 0) {
                removeGroupAt(index);
            }
        }
    }

    // Tests whether the hitboxes of two units overlap at their current
    // positions and frames.
    private boolean collides(Unit unit, Unit other) {
        if (unit != null && other != null) {
            if (!unit.inactive && !other.inactive) {
                short[] heroRect = GameCanvas.heroRect;
                short[] cornerBuf = GameCanvas.cornerBuf;
                System.arraycopy(unit.sprite.frameBox(unit.frame), 0, heroRect, 0, heroRect.length);
                System.arraycopy(other.sprite.frameBox(other.frame), 0, cornerBuf, 0, cornerBuf.length);
                short[] boxA;
                setPoint(boxA = GameCanvas.boxA, unit.x + heroRect[0], unit.y + heroRect[1]);
                short[] boxB;
                setPoint(boxB = GameCanvas.boxB, unit.x + heroRect[2], unit.y + heroRect[3]);
                short[] targetRectA;
                setPoint(targetRectA = GameCanvas.targetRectA, other.x + cornerBuf[0], other.y + cornerBuf[1]);
                short[] targetRectB;
                setPoint(targetRectB = GameCanvas.targetRectB, other.x + cornerBuf[2], other.y + cornerBuf[3]);
                if (overlaps(boxA, boxB, targetRectA, targetRectB)) {
                    return true;
                }
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    public final void tryJoinGroup(Actor actor) {
        boolean hit = false;
        if (actor.type == 1) {
            if (collides(actor.unit(), player.unit())) {
                actor.addContact(player.unit());
                player.addContact(actor.unit());
                if (!containsGroup(player)) {
                    queueGroup(player);
                }
                hit = true;
            }
        } else {
            int index = 0;
            while (index < World.objectCount) {
                Unit refreshed;
                if ((World.objects[index] instanceof Unit) && (refreshed = (Unit) World.objects[index]).enabled && refreshed.joinable && !refreshed.inactive && !refreshed.equals(actor.unit())) {
                    if (collides(actor.unit(), refreshed)) {
                        actor.addContact(refreshed);
                        if (refreshed.equals(player.unit())) {
                            player.addContact(actor.unit());
                            if (!containsGroup(player)) {
                                queueGroup(player);
                            }
                        } else {
                            if (refreshed.entityIndex >= 0) {
                                int id = refreshed.entityIndex;
                                entities[id].addContact(actor.unit());
                                if (!containsGroup(entities[id])) {
                                    queueGroup((Actor) entities[id]);
                                }
                            }
                        }
                        hit = true;
                    }
                }
                index++;
            }
        }
        if (hit) {
            for (int index = 0; index < pendingChoices.size(); index++) {
                Actor actor2;
                if ((actor2 = (Actor) pendingChoices.elementAt(index)).equals(actor)) {
                    return;
                }
            }
            queueGroup(actor);
        }
    }

    // Measures how far the player can move in its facing direction before
    // reaching a solid tile or the edge of another blocking unit, and stores
    // that distance in cameraOffset.
    private void computeSnapOffset() {
        short[] heroRect = GameCanvas.heroRect;
        System.arraycopy(player.unit().sprite.frameBox(player.unit().frame), 0, heroRect, 0, heroRect.length);
        short[] cornerBuf = GameCanvas.cornerBuf;
        short[] boxA = GameCanvas.boxA;
        short[] boxB = GameCanvas.boxB;
        short[] targetRectA = GameCanvas.targetRectA;
        short[] targetRectB = GameCanvas.targetRectB;

        anchorY = player.unit().y;

        if (player.facing == 2) {
            int bx1 = player.posX() + heroRect[0];
            int by1 = player.posY() + heroRect[3];
            int x2 = player.posX() + heroRect[0];
            int y1 = player.posY() + heroRect[1];
            if (x2 < 0) {
                x2 = 0;
            }
            int minTileX = x2 / 16;
            int minTileY = y1 / 16;
            int maxTileX = bx1 / 16;
            int maxTileY = by1 % 16 == 0 ? by1 / 16 - 1 : by1 / 16;
            boolean found = false;
            for (int tx = maxTileX; tx >= minTileX; tx--) {
                for (int ty = maxTileY; ty >= minTileY; ty--) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        x2 = tx + 1 << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.frameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, x2, y1);
                    setPoint(boxB, bx1, by1);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!targetRectA.equals(targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.x + cornerBuf[2]);
                        candidateCount++;
                    }
                }
            }
            int nearest = bx1 - x2;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - bx1)) < nearest) {
                    nearest = distance;
                    x2 = candidate;
                }
            }
            cameraOffset = bx1 - x2;
            return;
        }
        if (player.facing == 3) {
            int bx1 = player.posX() + heroRect[2];
            int by1 = player.posY() + heroRect[1];
            int x2 = player.posX() + heroRect[2];
            int y1 = player.posY() + heroRect[3];
            if (x2 > mapWidth << 4) {
                x2 = mapWidth << 4;
            }
            int maxTileX = x2 % 16 == 0 ? x2 / 16 - 1 : x2 / 16;
            int maxTileY = y1 % 16 == 0 ? y1 / 16 - 1 : y1 / 16;
            int minTileX = bx1 % 16 == 0 ? bx1 / 16 - 1 : bx1 / 16;
            int minTileY = by1 / 16;
            boolean found = false;
            for (int tx = minTileX; tx <= maxTileX; tx++) {
                for (int ty = minTileY; ty <= maxTileY; ty++) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        x2 = tx << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.frameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, bx1, by1);
                    setPoint(boxB, x2, y1);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!targetRectA.equals(targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.x + cornerBuf[0]);
                        candidateCount++;
                    }
                }
            }
            int nearest = x2 - bx1;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - bx1)) < nearest) {
                    nearest = distance;
                    x2 = candidate;
                }
            }
            cameraOffset = x2 - bx1;
            return;
        }
        if (player.facing == 0) {
            int bx1 = player.posX() + heroRect[2];
            int by1 = player.posY() + heroRect[1];
            int x2 = player.posX() + heroRect[0];
            int y1;
            if ((y1 = player.posY() + heroRect[1]) < 0) {
                y1 = 0;
            }
            int minTileX = x2 / 16;
            int minTileY = y1 / 16;
            int maxTileX = bx1 % 16 == 0 ? bx1 / 16 - 1 : bx1 / 16;
            int maxTileY = by1 / 16;
            boolean found = false;
            for (int ty = maxTileY; ty >= minTileY; ty--) {
                for (int tx = maxTileX; tx >= minTileX; tx--) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        y1 = ty + 1 << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.frameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, x2, y1);
                    setPoint(boxB, bx1, by1);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!targetRectA.equals(targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.y + cornerBuf[3]);
                        candidateCount++;
                    }
                }
            }
            int nearest = by1 - y1;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - by1)) < nearest) {
                    nearest = distance;
                    y1 = candidate;
                }
            }
            cameraOffset = by1 - y1;
            return;
        }
        if (player.facing == 1) {
            int bx1 = player.posX() + heroRect[0];
            int by1 = player.posY() + heroRect[3];
            int x2 = player.posX() + heroRect[2];
            int y1;
            if ((y1 = player.posY() + heroRect[3]) > mapHeight << 4) {
                y1 = mapHeight << 4;
            }
            int maxTileX = x2 % 16 == 0 ? x2 / 16 - 1 : x2 / 16;
            int maxTileY = y1 % 16 == 0 ? y1 / 16 - 1 : y1 / 16;
            int minTileX = bx1 / 16;
            int minTileY = by1 % 16 == 0 ? by1 / 16 - 1 : by1 / 16;
            boolean found = false;
            for (int ty = minTileY; ty <= maxTileY; ty++) {
                for (int tx = minTileX; tx <= maxTileX; tx++) {
                    if (tileData[tx + ty * mapWidth] == 1) {
                        y1 = ty << 4;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            candidateCount = 0;
            for (int whoIdx = 0; whoIdx < Unit.count; whoIdx++) {
                Unit who;
                if (!(who = Unit.all[whoIdx]).inactive && who.blocking && !who.equals(player.unit())) {
                    System.arraycopy(who.sprite.frameBox(who.frame), 0, cornerBuf, 0, cornerBuf.length);
                    setPoint(boxA, bx1, by1);
                    setPoint(boxB, x2, y1);
                    setPoint(targetRectA, who.x + cornerBuf[0], who.y + cornerBuf[1]);
                    setPoint(targetRectB, who.x + cornerBuf[2], who.y + cornerBuf[3]);
                    if (!targetRectA.equals(targetRectB) && overlaps(boxA, boxB, targetRectA, targetRectB)) {
                        candidates[candidateCount] = (short) (who.y + cornerBuf[1]);
                        candidateCount++;
                    }
                }
            }
            int nearest = y1 - by1;
            for (int k = 0; k < candidateCount; k++) {
                short candidate;
                int distance;
                if ((distance = Math.abs((candidate = candidates[k]) - by1)) < nearest) {
                    nearest = distance;
                    y1 = candidate;
                }
            }
            cameraOffset = y1 - by1;
            return;
        }
    }

    private static int waypointCount(Unit unit) {
        if (unit.waypoints == null) {
            return 0;
        }
        return unit.waypoints.length;
    }

    // Sets the state of the waypoint with the given id, appending it when the
    // unit does not have it yet.
    private static void addWaypoint(Unit unit, int id, int value) {
        if (unit == null) {
            return;
        }
        int index;
        byte[][] rows;
        int search;
        if (unit.waypoints == null) {
            unit.waypoints = new byte[1][2];
            unit.waypoints[0][0] = (byte) id;
            unit.waypoints[0][1] = (byte) value;
        } else {
            rows = unit.waypoints;
            int wanted = id;
            search = 0;

            while (true) {
                if (search >= rows.length) {
                    index = -1;
                    break;
                }
                if (rows[search][0] == wanted) {
                    index = search;
                    break;
                }
                ++search;
            }
            int argIndex = index;
            if (index > -1) {
                unit.waypoints[argIndex][1] = (byte) value;
            } else {
                rows = new byte[unit.waypoints.length + 1][2];
                System.arraycopy(unit.waypoints, 0, rows, 0, unit.waypoints.length);
                rows[unit.waypoints.length][0] = (byte) id;
                rows[unit.waypoints.length][1] = (byte) value;
                unit.waypoints = null;
                unit.waypoints = rows;
            }
        }
    }

    // Units of type 1 with the marked flag, and seven-parameter units of
    // type 11, carry waypoints.
    private static boolean isMovableUnit(Unit unit) {
        if (unit.params.length != 7 && unit.params[0] == 1 && unit.marked || unit.params.length == 7 && unit.params[0] == 11) {
            return true;
        }
        return false;
    }

    private static void assignWaypoints() {
        if (Config.targets == null) {
            return;
        }
        for (int i = 0; i < Unit.activeCount; ++i) {
            Unit movable;
            if (isMovableUnit(movable = Unit.all[Unit.activeIndices[i]])) {
                for (int d = 0; d < Config.targets.length; ++d) {
                    if (Config.targets[d][3] == movable.params[1]) {
                        addWaypoint(movable, d, 0);
                    }
                }
            }
        }
    }

    public static void updateWaypoints() {
        for (int slot = 0; slot < Unit.activeCount; ++slot) {
            Unit unit;
            if (isMovableUnit(unit = Unit.all[Unit.activeIndices[slot]]) && unit.waypoints != null) {
                byte target;
                for (int i = 0; i < waypointCount(unit); ++i) {
                    target = unit.waypoints[i][0];
                    short firstId = Config.targets[target][0];
                    short secondId = Config.targets[target][1];
                    unit.waypoints[i][1] = 0;
                    if (secondId != -1 && player.findIndex(secondId) <= -1 || player.findIndex(firstId) >= 0) {
                        if (player.findIndex(firstId) > -1) {
                            int removeAt = i;
                            Unit owner = unit;
                            int count;
                            if ((count = waypointCount(unit)) == 1 && removeAt == 0) {
                                owner.waypoints = null;
                            } else {
                                byte[][] shrunk = new byte[count - 1][2];
                                System.arraycopy(owner.waypoints, removeAt + 1, owner.waypoints, removeAt, count - removeAt - 1);
                                System.arraycopy(owner.waypoints, 0, shrunk, 0, shrunk.length);
                                owner.waypoints = null;
                                owner.waypoints = shrunk;
                            }
                        } else {
                            unit.waypoints[i][1] = 3;
                        }
                    } else if (player.findSlot(firstId) < 0) {
                        unit.waypoints[i][1] = 1;
                    }
                }
            }
        }

        for (int queueIdx = 0; queueIdx < player.taskCount; ++queueIdx) {
            if (player.tasks[queueIdx].active) {
                int ownerId = player.tasks[queueIdx].ownerId;
                int search = 0;

                Unit owner;
                while (true) {
                    if (search >= Unit.activeCount) {
                        owner = null;
                        break;
                    }

                    Unit candidate;
                    if (isMovableUnit(candidate = Unit.all[Unit.activeIndices[search]]) && ownerId == candidate.params[1]) {
                        owner = candidate;
                        break;
                    }

                    ++search;
                }

                addWaypoint(owner, player.tasks[queueIdx].targetIndex, 2);
            }
        }
    }

    private Item getSpriteFor(int group, int kind) {
        Item item = null;
        int index = spriteIndex(group, kind);
        if (group == 0) {
            if (kind == 3) {
                item = player.item(8);
            }
        } else if (group == 1) {
            item = player.item(index);
        } else if (group == 2) {
            item = player.item(index);
        } else if (group == 3) {
            item = player.item(index);
        } else if (group == 5) {
            item = player.item(index);
        } else if (group == 4) {
            item = player.item(index);
        }
        return item;
    }

    private static int spriteIndex(int group, int kind) {
        int index = -1;
        if (group == 0) {
            if (kind != 3) {
                player.setValue(group, kind, 1);
            }
        } else if (group == 1) {
            index = kind + 12;
        } else if (group == 2) {
            index = kind + 20;
        } else if (group == 3) {
            index = kind + 24;
        } else if (group == 5) {
            index = kind + 9;
        } else if (group == 4) {
            index = kind + 28;
        }
        return index;
    }

}
