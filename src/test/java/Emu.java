/*
 * Runs each test class under JUnit inside a headless MicroEmulator that has already started the
 * game MIDlet. The MIDlet's settings come from pow.jad and its record stores are kept in memory.
 * The constructor passes the test class through reload, which boots the emulator once per JVM. It
 * then loads a second copy of the test class by name from the MIDlet's class loader, so test code
 * shares the game's classes and static fields. boot returns only after the MIDlet exists and
 * PowCanvas.ready is set, or after its waits time out.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.List;


import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: starts the game in MicroEmulator with no window (the 240x320 device, record stores in
 * memory, the JAD of the repo) the way the README's start command does, and runs each test class inside
 * the MIDlet's class loader, so that the tests reach the very classes and statics the running game uses.
 */
public class Emu extends BlockJUnit4ClassRunner {

    /**
     * Set once by boot and shared by every test class run in the same JVM; non-null means the
     * emulator is already up.
     */
    static ClassLoader midletLoader;

    public Emu(Class<?> testClass) throws InitializationError {
        // JUnit builds its model from the class reload returns, so the methods it runs belong to
        // the copy in the game's loader.
        super(reload(testClass));
    }

    /**
     * Any failure while booting or loading, including a class the MIDlet's loader cannot find, is
     * wrapped in InitializationError so JUnit reports the class as not initialised.
     */
    static Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            boot();
            return midletLoader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /**
     * synchronized together with the null check makes the boot happen once even if test classes
     * start at the same time; later calls return at once.
     */
    static synchronized void boot() throws Exception {
        if (midletLoader != null) {
            return;
        }
        // Set before any AWT image is made, so the screen image can be drawn with no display
        // attached.
        System.setProperty("java.awt.headless", "true");
        // Off-screen display: repaints are drawn into an image instead of a window, and listener
        // registration is ignored.
        final DisplayComponent screen = new DisplayComponent() {
            J2SEMutableImage image;

            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return image;
            }

            public void repaintRequest(int x, int y, int w, int h) {
                MIDletAccess ma = MIDletBridge.getMIDletAccess();
                DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
                // Nothing is painted until a MIDlet runs and has a current Displayable.
                if (da == null || da.getCurrent() == null) {
                    return;
                }
                DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
                // Created on the first real repaint, at the device display's full width and
                // height.
                if (image == null) {
                    image = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
                }
                synchronized (image) {
                    ((J2SEDeviceDisplay) dd).paintDisplayable(image.getImage().getGraphics(), x, y, w, h);
                }
            }
        };
        // Supplies the emulator with J2SE input, display and font services; the display is built
        // with this context.
        EmulatorContext context = new EmulatorContext() {
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they come from
                // the game's class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are accepted without opening anything.
                return true;
            }
        };
        Common emulator = new Common(context);
        // The same arguments as the emulator command line: in-memory RMS, properties from pow.jad,
        // and Main as the MIDlet class.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--propertiesjad");
        params.add("pow.jad");
        params.add("Main");
        DeviceEntry device = new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        emulator.initMIDlet(true);
        // The MIDlet starts on another thread, so this polls every 50 ms and gives up after 1200
        // tries, which is 60 s.
        for (int i = 0; i < 1200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // JUnit stays with the test runner's loader; the tests themselves join the game's classes.
        // The names go in under the loader's lock: the game's thread reads that set in loadClass meanwhile.
        synchronized (midletLoader) {
            for (Class<?> of : new Class<?>[] {org.junit.Test.class, org.hamcrest.Matcher.class}) {
                // The code source of a JUnit or Hamcrest class is the jar it was loaded from; each
                // .class entry in that jar gets excluded.
                JarFile jar = new JarFile(new File(of.getProtectionDomain().getCodeSource().getLocation().toURI()));
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    // For example "org/junit/Test.class" loses its six-character ".class" suffix
                    // and becomes "org.junit.Test".
                    if (name.endsWith(".class")) {
                        ((MIDletClassLoader) midletLoader).disableClassPreporcessing(
                                name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
                jar.close();
            }
        }
        // Each test begins with the game's thread running its frames (PowCanvas.initGame done).
        java.lang.reflect.Field ready = midletLoader.loadClass("PowCanvas").getField("ready");
        // Same 60 s limit. ready is read by reflection from the game loader's PowCanvas, the copy
        // the game's thread sets.
        for (int i = 0; i < 1200 && !ready.getBoolean(null); i++) {
            Thread.sleep(50);
        }
    }
}
