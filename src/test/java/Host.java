import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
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

/**
 * Starts MicroEmulator headless in this JVM the way org.microemu.app.Headless does (memory record
 * stores, kept from one start to the next; the default device; popeye.jad's properties), creates
 * the real PopeyeMIDlet and starts it. The canvas's own game thread is kept from starting: the test steps update() and render()
 * itself, 10 ms of game time a step, and sends keys to the canvas.
 */
final class Host {

    /**
     * Static, so that a later start in the same JVM gets the same stores.
     */
    private static RecordStoreManager stores;

    final PopeyeMIDlet midlet;
    final PopeyeCanvas canvas;
    private final Graphics graphics = Image.createImage(128, 128).getGraphics();

    static Host start() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's class, that is, from the game's class
                // path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context) {
            {
                // popeye.jad is read relative to the working directory.
                jad.read(new FileInputStream("popeye.jad"));
            }
        };
        // "--rms memory" keeps the record stores in memory only.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // A later start in the same test finds the record stores the earlier one saved.
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        stores = emulator.getRecordStoreManager();
        // The bridge and this thread's context are set up before the MIDlet is made, because its
        // field initializer builds the canvas.
        MIDletBridge.setMicroEmulator(emulator);
        MIDletContext midletContext = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(midletContext);
        MIDletBridge.getRecordStoreManager().init(emulator);
        PopeyeMIDlet midlet = new PopeyeMIDlet();
        return new Host(midlet, midletContext);
    }

    private Host(PopeyeMIDlet midlet, MIDletContext midletContext) throws Exception {
        this.midlet = midlet;
        canvas = (PopeyeCanvas) get(midlet, "canvas");
        // A thread already set makes showNotify start none; what run() does first is done here.
        set(canvas, "thread", new Thread());
        midletContext.getMIDletAccess().startApp();
        canvas.onLifecycle(0);
    }

    /** One frame: the game's update, then its render into a 128 by 128 image. */
    void step() {
        canvas.update();
        canvas.render(graphics);
    }

    void steps(int count) {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    /** Renders one more frame into a new image and returns its pixels, for tests that look. */
    int[] frame() {
        Image image = Image.createImage(128, 128);
        canvas.render(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /** Presses the key for one frame and releases it the next. */
    void key(int keyCode) {
        // The canvas sees the key down for exactly one update.
        canvas.keyPressed(keyCode);
        step();
        canvas.keyReleased(keyCode);
        step();
    }

    /** Starts and answers the sound question with no (right soft key): the main menu. */
    static Host menu() throws Exception {
        Host host = start();
        host.steps(7 + 201);
        host.key(-7);
        return host;
    }

    /** The lines the canvas's menu or dialog (a LineDrawer field) shows. */
    String[] lines(String view) throws Exception {
        return (String[]) get(get(canvas, view), "lines");
    }

    /** An int field of the canvas, such as state, initStep or dialogMode. */
    int state(String name) throws Exception {
        return ((Integer) get(canvas, name)).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        // Given a Class, this reads a static field of it.
        return field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so the search walks up the
        // superclasses.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
