import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// The .XSE script engine. A script is UTF-8 text, one command a line; '#' starts a comment line.
//   @N                      label N: scene N of a SCRIPT_n.XSE (Config.sceneLabel), event N of COMMON.XSE
//                           (Config.eventLabel), or where a choice goes (Config.choiceLabel)
//   say NAME|TEXT           a line of dialogue; the map stands still until a key is pressed
//   notice TEXT             GameCanvas.showNotice; waits for a key
//   layer S X Y IMAGE MODE DIR   scrolling backdrop layer S (GameCanvas.setLayer): image /move_IMAGE.png,
//                           MODE 0 wraps, 2 stops at the edge; DIR 0 up, 1 down, 2 left, 3 right
//   startgame               leaves the opening for the first stage (GameCanvas.startGame)
//   choice C...             offers the choices C of Config.choiceTable (GameCanvas.setOptions); waits
//   cutscene                the letterboxed scene (state 9); waits until the letterbox is drawn
//   state N                 GameCanvas.setState(N); 4 goes back to the map
//   anim U A                unit U plays animation A; waits until it has played once
//   walk U X Y SPEED        unit U walks to X, Y; waits until it is there
//   camera X Y SPEED        the camera pans to X, Y (top left of the screen); waits until it is there
//   follow U                the camera follows unit U again
//   shake N                 the screen shakes N*2 frames; waits
//   fade N                  a white fade of N frames; waits
//   battle 0|1              Config.battleMode off or on
//   task [TEXT]             the hero's task (Config.taskHint, shown by * and saved with the game); none without TEXT
//   stats V0 ... V29        Spawner.stats of the creature type whose COMMON event this is
//   done                    the COMMON event is over (GameCanvas.eventRunning = false)
//   end                     the script stops here
// A label that is not in the script stops the script; a COMMON event (slot 1) is over when its script stops.
public final class Stage {
    /**
     * Slot 0 holds the scene script and slot 1 holds the COMMON event, which step checks by index.
     */
    private static final int SLOTS = 2;
    private static String[][] lines = new String[SLOTS][];
    private static int[] pc = new int[SLOTS];
    private static boolean[] active = new boolean[SLOTS];
    private final GameCanvas canvas;

    public Stage(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void init() {
        for (int i = 0; i < SLOTS; i++) {
            unload(i);
        }
    }

    public final void start() {
    }

    // reads the script into the slot, stopped at its beginning; returns the slot
    public final int load(String path, int unused, int slot) {
        try {
            InputStream in = GameCanvas.openResource(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            // Lines are trimmed, and blank and '#' lines are dropped, so pc counts kept lines
            // rather than lines of the file.
            String[] text = TextDraw.wrap(new String(bytes.toByteArray(), "UTF-8"), 0);
            Vector kept = new Vector();
            for (int i = 0; i < text.length; i++) {
                String line = text[i].trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    kept.addElement(line);
                }
            }
            lines[slot] = new String[kept.size()];
            kept.copyInto(lines[slot]);
        } catch (Exception e) {
            lines[slot] = new String[0];
        }
        // A loaded script stays stopped with pc -1; activate will not start it, and only jumpTo
        // can.
        pc[slot] = -1;
        active[slot] = false;
        return slot;
    }

    // stops the slot where it is
    public final int halt(int slot) {
        pc[slot] = -1;
        active[slot] = false;
        return slot;
    }

    // a script can go on: loaded, stopped, and not waiting for the scene (GameCanvas.pendingAction)
    public static boolean isReady(int slot) {
        return slot >= 0 && slot < SLOTS && lines[slot] != null && !active[slot] && GameCanvas.pendingAction < 0;
    }

    public static void unload(int slot) {
        lines[slot] = null;
        pc[slot] = -1;
        active[slot] = false;
    }

    public final void activate(int slot) {
        // Only a slot that has a position can resume; a slot stopped with pc -1 stays inactive.
        if (slot >= 0 && slot < SLOTS && lines[slot] != null && pc[slot] >= 0) {
            active[slot] = true;
        }
    }

    public final void deactivate(int slot) {
        if (slot >= 0 && slot < SLOTS) {
            active[slot] = false;
        }
    }

    public final void jumpTo(int slot, int label) {
        pc[slot] = -1;
        // The label must match the trimmed line exactly, so "@03" or "@ 3" does not match label 3.
        // The first match wins.
        String at = "@" + label;
        for (int i = 0; lines[slot] != null && i < lines[slot].length; i++) {
            if (lines[slot][i].equals(at)) {
                pc[slot] = i + 1;
                active[slot] = true;
                return;
            }
        }
        active[slot] = false;
    }

    // runs up to n commands of each running script
    public final void step(int n) {
        for (int slot = 0; slot < SLOTS; slot++) {
            for (int i = 0; i < n && active[slot]; i++) {
                // Reaching the next label ends the scene just as running off the end does, so one
                // label's commands never run into the next.
                if (pc[slot] < 0 || pc[slot] >= lines[slot].length || lines[slot][pc[slot]].charAt(0) == '@') {
                    pc[slot] = -1;
                    active[slot] = false;
                } else {
                    // pc moves past the command before it runs, so a command that waits resumes at
                    // the following line.
                    run(slot, lines[slot][pc[slot]++]);
                }
            }
        }
        // eventRunning is cleared whenever slot 1 is not running after the step, whether it has
        // stopped or is waiting.
        if (!active[1]) {
            GameCanvas.eventRunning = false;
        }
    }

    /**
     * The words after the first space are split on single spaces, and extra spaces are skipped.
     * For example, "walk 3 40 120 2" gives {3, 40, 120, 2}. A line with no space gives {}. A word
     * that is not a decimal integer throws NumberFormatException out of step.
     */
    private static int[] numbers(String line) {
        Vector words = new Vector();
        int start = line.indexOf(' ') + 1;
        while (start > 0 && start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            if (end > start) {
                words.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        int[] out = new int[words.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Integer.parseInt((String) words.elementAt(i));
        }
        return out;
    }

    // a command that waits leaves its script stopped; GameCanvas.resumeScript goes on with it
    // (actionDone: the scene's last wait is over and has resumed the script once)
    private void run(int slot, String line) {
        // This flag is cleared at every command.
        GameCanvas.actionDone = false;
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        // say, notice and task carry free text, so they are not parsed as numbers.
        int[] arg = command.equals("say") || command.equals("notice") || command.equals("task") ? null : numbers(line);
        if (command.equals("say")) {
            // The text must contain '|'; without it indexOf gives -1 and substring throws.
            int bar = rest.indexOf('|');
            UiDraw.showMessage(rest.substring(0, bar), rest.substring(bar + 1), -1);
            GameCanvas.awaitingMessage = GameCanvas.cutsceneActive = true;
            active[slot] = false;
        } else if (command.equals("notice")) {
            GameCanvas.showNotice(rest);
            active[slot] = false;
        } else if (command.equals("layer")) {
            GameCanvas.setLayer(arg[0], arg[1], arg[2], arg[3], arg[4], arg[5]);
            // layerCount only grows, so it covers the highest layer set so far. For example,
            // "layer 2 ..." makes it at least 3.
            GameCanvas.layerCount = Math.max(GameCanvas.layerCount, arg[0] + 1);
        } else if (command.equals("startgame")) {
            active[slot] = false;
            GameCanvas.startGame();
        } else if (command.equals("choice")) {
            // Only the first byte of each pair is filled, with the number cast to byte; the second
            // byte stays 0.
            byte[][] choices = new byte[arg.length][2];
            for (int i = 0; i < arg.length; i++) {
                choices[i][0] = (byte) arg[i];
            }
            active[slot] = false;
            canvas.setOptions(choices);
        } else if (command.equals("cutscene")) {
            GameCanvas.setState(9);
            active[slot] = false;
        } else if (command.equals("state")) {
            GameCanvas.setState(arg[0]);
            // loading is true only for state 4 and is cleared by any other state.
            GameCanvas.loading = arg[0] == 4;
        } else if (command.equals("follow")) {
            GameCanvas.setCameraTarget(Unit.units[arg[0]], false, false);
        } else if (command.equals("task")) {
            GameCanvas.player.taskHint = rest.length() > 0 ? rest : null;
        } else if (command.equals("battle")) {
            Config.battleMode = arg[0] == 1;
        } else if (command.equals("stats")) {
            for (int i = 0; i < arg.length; i++) {
                // Values go into stats in order and are cast to short; more values than stats
                // holds throws.
                Spawner.stats[i] = (short) arg[i];
            }
        } else if (command.equals("done")) {
            GameCanvas.eventRunning = false;
        } else if (command.equals("end")) {
            pc[slot] = -1;
            active[slot] = false;
        } else {
            wait(slot, command, arg);
        }
    }

    // the commands that wait for the scene (GameCanvas.pendingAction, updatePending)
    private void wait(int slot, String command, int[] arg) {
        int action;
        if (command.equals("anim")) {
            GameCanvas.currentUnit = Unit.units[arg[0]];
            GameCanvas.currentUnit.setAnimation(arg[1], false);
            action = 0;
        } else if (command.equals("camera")) {
            GameCanvas.setCameraPosition(arg[0], arg[1], arg[2], false);
            action = 1;
        } else if (command.equals("walk")) {
            Unit unit = Unit.units[arg[0]];
            // The walk starts from where the unit stands; MapView copies posX/posY back into x/y
            // while moveTarget is set.
            unit.posX = unit.x;
            unit.posY = unit.y;
            // moveTarget holds the target x, target y and speed.
            unit.moveTarget = new int[]{arg[1], arg[2], arg[3]};
            GameCanvas.addUnit(unit);
            action = 2;
        } else if (command.equals("shake")) {
            GameCanvas.resetShake(arg[0]);
            action = 5;
        } else if (command.equals("fade")) {
            GameCanvas.startFade(arg[0], GameCanvas.fillFadeType);
            action = 6;
        } else {
            // An unknown command does nothing and leaves the script running, so it is skipped.
            return;
        }
        // While pendingAction is 0 or more, isReady is false for every slot.
        GameCanvas.pendingAction = action;
        active[slot] = false;
    }
}
