import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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

import static org.junit.Assert.fail;

/**
 * The game on MicroEmulator's headless device, in this JVM: keys go in as the canvas receives
 * them and the game's own thread paints the frames. One emulator a JVM, which keeps its record
 * store in memory.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static final List<String> links = new ArrayList<String>();
    static NoUiDisplayComponent screen;
    private static Common common;

    interface Task {
        void run() throws Exception;
    }

    /** Starts the game with a new record store, at the sound prompt. */
    static void start() throws Exception {
        start(false);
    }

    /**
     * A phone starts a MIDlet in a new VM: a running game is stopped first, and the statics that a
     * new VM would start afresh are set back.
     */
    static void start(boolean keepRecord) throws Exception {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                final NoUiDisplayComponent component = screen = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    links.add(url);
                    return false;
                }
            };
            common = new Common(context);
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Gamelet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        } else {
            GameCanvas.requestStop();
            waitUntilStopped();
        }
        if (!keepRecord) {
            try {
                RecordStore.deleteRecordStore("tank_MO_v1");
            } catch (Exception absent) {
            }
        }
        GameScreen2.subState = 0;
        Menu.depth = 0;
        Billing.paid = false;
        common.initMIDlet(true);
        waitState(7);
    }

    static void waitUntilStopped() throws Exception {
        for (int i = 0; i < 2000 && MIDletBridge.getCurrentMIDlet() == Gamelet.instance; i++) {
            Thread.sleep(5);
        }
    }

    /** Starts the game and answers the sound prompt with sound off, at the title screen. */
    static void title() throws Exception {
        start();
        key(SOFT2);
        waitState(0);
    }

    static void menu() throws Exception {
        title();
        key(FIRE);
        waitState(2);
    }

    /** From the main menu through the first start's intro into level 1, with no enemies left. */
    static GameScreen play() throws Exception {
        menu();
        key(FIRE);
        waitState(17);
        key(FIRE);
        waitState(23);
        key(FIRE);
        waitState(16);
        final GameScreen game = game();
        onCanvas(new Task() {
            public void run() throws Exception {
                set(game, "waveLeft", Integer.valueOf(0));
                for (int i = 1; i < 32; i++) {
                    game.sprites[i].alive = false;
                }
            }
        });
        return game;
    }

    /** A sprite of the kind put on the field between two frames. */
    static Sprite spawn(final int kind, final int x, final int y, final int direction) throws Exception {
        final Sprite[] made = new Sprite[1];
        onCanvas(new Task() {
            public void run() throws Exception {
                made[0] = game().findFreeSprite();
                made[0].spawn(kind, x, y, direction);
            }
        });
        return made[0];
    }

    /** The timed bonus of the kind, running for a while. */
    static void bonus(final int kind) throws Exception {
        onCanvas(new Task() {
            public void run() throws Exception {
                set(game(), "bonusTimer", Integer.valueOf(1000));
                game().lastBonusType = (byte) kind;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A press and release; returns once a frame has seen it. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        onCanvas(null);
        waitFrames(1);
    }

    static void hold(int code, int frames) throws Exception {
        display().keyPressed(code);
        onCanvas(null);
        waitFrames(frames);
        display().keyReleased(code);
        onCanvas(null);
        waitFrames(1);
    }

    /** Runs the task between two frames, on the thread that paints them. */
    static void onCanvas(final Task task) throws Exception {
        final Exception[] failed = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Gamelet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    if (task != null) {
                        task.run();
                    }
                } catch (Exception e) {
                    failed[0] = e;
                }
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    static void waitFrames(int n) throws Exception {
        int end = GameCanvas.idleTicks + n;
        long deadline = System.currentTimeMillis() + 20000;
        while (GameCanvas.idleTicks < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
        }
    }

    static void waitState(int state) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (GameScreen2.currentState != state) {
            if (System.currentTimeMillis() > deadline) {
                fail("state " + GameScreen2.currentState + ", waited for " + state);
            }
            Thread.sleep(5);
        }
        waitFrames(1);
    }

    /** The colour the emulator shows at a point of the last frame. */
    static int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static GameScreen2 screens() throws Exception {
        return (GameScreen2) get(get(Gamelet.instance, "canvas"), "loadingScreen");
    }

    static GameScreen game() throws Exception {
        return (GameScreen) get(screens(), "settings");
    }

    static int score() throws Exception {
        return ((Integer) get(game(), "score")).intValue();
    }
}
