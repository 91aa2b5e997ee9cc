import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

// The game started as the phone does: MicroEmulator, headless, on a 320x240 screen, with the game's JAR.
// Keys go to the canvas through the display; the game's state is read from the classes the MIDlet loaded.
public final class Phone {
    /**
     * The arrow, fire and soft keys are negative codes, not characters; STAR and POUND are the
     * character codes of * and #.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;

    /**
     * A display with no window; screen() and pixel() read the image it draws into.
     */
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    /**
     * Every URL the MIDlet asks the phone to open, in order; none is opened.
     */
    public final List<String> platformRequests = new ArrayList<String>();
    /**
     * Set once boot sees the first displayable; its class loader is the one field() loads the
     * game's classes through.
     */
    private Class<?> canvasClass;

    static {
        // Runs once for the class, before any phone starts, so no emulator log is written.
        Logger.removeAllAppenders();
    }

    public static Phone start() {
        Phone phone = new Phone();
        phone.boot();
        return phone;
    }

    private void boot() {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources come through the running MIDlet's class, so they are read from the game's
            // JAR.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // The URL is only recorded; the answer is always false.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        // The game.jar property picks the JAR; without it, the build's output is used.
        String jar = new File(System.getProperty("game.jar", "target/zhenii-1.0.jar")).getAbsolutePath();
        // Record stores are kept in memory, and the 320x240 screen is the size every pixel
        // coordinate in the tests assumes.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "relaxed",
                "--resizableDevice", "320", "240", jar)), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The MIDlet's canvas appears on another thread, so the loop below polls for it: every 20
        // ms, for at most 10 s.
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (canvasClass == null && System.currentTimeMillis() < end) {
            // Both lookups are null until the MIDlet has registered with the bridge.
            Object current = access() == null ? null : access().getCurrent();
            if (current != null) {
                canvasClass = current.getClass();
            } else {
                sleep(20);
            }
        }
        // Every field lookup goes through canvasClass, so boot fails here rather than leave it
        // null.
        if (canvasClass == null) {
            throw new IllegalStateException("the MIDlet showed no canvas");
        }
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turned unchecked so tests can wait without declaring InterruptedException.
            throw new RuntimeException(e);
        }
    }

    // a key pressed and let go, each held until the game has drawn frames after it
    public void press(int key) {
        // Each edge is followed by about 100 ms of the game's own frames, so its loop sees the
        // press and the release as separate events.
        access().keyPressed(key);
        run(100);
        access().keyReleased(key);
        run(100);
    }

    /**
     * Each key is a full press and release, one after the other.
     */
    public void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    // a key held until the condition holds, for at most the time given
    public boolean holdUntil(int key, Condition condition, long millis) {
        // The key is let go whether or not the condition came to hold; the result says which.
        access().keyPressed(key);
        boolean held = waitFor(condition, millis);
        access().keyReleased(key);
        // 60 ms of frames after the release, so the next key is not taken as part of this one.
        run(60);
        return held;
    }

    public void hold(int key, long millis) {
        access().keyPressed(key);
        run(millis);
        access().keyReleased(key);
        run(60);
    }

    // the phone pauses the MIDlet and starts it again, as MicroEmulator does when its window is minimized and restored
    public void pause() {
        try {
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // a method of the canvas, by name and number of arguments
    public Object invoke(String name, Object... args) {
        // The method is called on whatever displayable is current when it runs.
        return call(access().getCurrent(), name, args);
    }

    public Object call(Object of, String name, Object... args) {
        try {
            // The walk goes up to Object, so private and inherited methods are found too. Among
            // overloads with the same number of arguments, whichever getDeclaredMethods lists
            // first is called, and that order is not specified.
            for (Class<?> type = of.getClass(); type != null; type = type.getSuperclass()) {
                for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                        method.setAccessible(true);
                        // An exception thrown by the method arrives as an
                        // InvocationTargetException, wrapped once more below.
                        return method.invoke(of, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // a field of the game, by class and name: static, or of the object given
    public Object get(String className, String name, Object of) {
        try {
            // With of null, only a static field can be read.
            return field(className, name).get(of);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // a field declared by the class or by one it extends
    private Field field(String className, String name) throws Exception {
        // Loaded through the MIDlet's class loader, since the game's classes are not on the test's
        // own class path. Each pass moves one class up.
        for (Class<?> type = canvasClass.getClassLoader().loadClass(className); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Once a class with no superclass is reached, the NoSuchFieldException from that
                // last class goes out.
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public Object get(String name) {
        // The current displayable stands as the GameCanvas object; a static field of GameCanvas
        // reads the same way, since the object is then ignored.
        return get("GameCanvas", name, access().getCurrent());
    }

    public void set(String className, String name, Object of, Object value) {
        try {
            field(className, name).set(of, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The lookup starts at the object's own runtime class.
     */
    public Object field(Object of, String name) {
        return get(of.getClass().getName(), name, of);
    }

    public int state() {
        // screenId has to hold an Integer; anything else fails the cast.
        return (Integer) get("screenId");
    }

    public Object player() {
        return get("player");
    }

    public interface Condition {
        boolean holds();
    }

    // the frames the game has drawn (GameCanvas.run counts them)
    private long frame() {
        // keyClock is static, so no object is needed.
        return (Long) get("GameCanvas", "keyClock", null);
    }

    // waits until the condition holds, for at most the time given and the frames the game draws in that time
    // at its own pace (34 ms a frame), however slow the machine; ten times the time where it draws none
    public boolean waitFor(Condition condition, long millis) {
        // The frame target is the current count plus millis/34 + 1. For example, at 100 ms it is 2
        // + 1 = 3 frames past now, and the hard limit is 100*10 + 2000 = 3000 ms.
        long start = System.currentTimeMillis(), frames = frame() + millis / 34 + 1;
        while (System.currentTimeMillis() - start < millis * 10 + 2000
                && (System.currentTimeMillis() - start < millis || frame() < frames)) {
            if (condition.holds()) {
                return true;
            }
            sleep(10);
        }
        // A condition that came true during the last sleep still counts.
        return condition.holds();
    }

    // the game left to run for the time given, as waitFor counts it
    public void run(long millis) {
        // A condition that never holds makes waitFor run to its full length.
        waitFor(new Condition() {
            public boolean holds() {
                return false;
            }
        }, millis);
    }

    public boolean waitForState(final int state, long millis) {
        return waitFor(new Condition() {
            public boolean holds() {
                return state() == state;
            }
        }, millis);
    }

    public BufferedImage screen() {
        // The display image is a J2SEMutableImage around a BufferedImage; another kind fails the
        // casts.
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    public int pixel(int x, int y) {
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        return screen().getRGB(x, y) & 0xffffff;
    }

    // the game's loop ends as its exit does, and the MIDlet is destroyed
    public void close() {
        set("GameCanvas", "keepRunning", null, false);
        // Gives the game's loop time to see keepRunning go false.
        sleep(200);
    }
}
