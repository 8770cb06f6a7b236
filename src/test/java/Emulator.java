import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs one MIDlet in MicroEmulator 2.0.4 inside the test JVM, without a window, like
 * org.microemu.app.Headless: phone176 profile, in-memory RMS, app properties from src/main/jad/game.jad,
 * MIDlet class loaded by the test class loader (so the test can cast {@link #midlet()}).
 * One at a time: call {@link #stop()} (e.g. in an @After) before starting the next.
 */
public final class Emulator {
    public static final String JAD = "src/main/jad/game.jad";
    public static final String DEVICE_DIR = "src/main/device", DEVICE = "phone176/device.xml";

    /** URLs passed to MIDlet.platformRequest, in order (the call returns false, as in the emulator). */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };
    private MIDlet midlet;

    private Emulator() {}

    /** Creates the MIDlet, runs its startApp() on the calling thread (as the emulator does), then {@link #sync()}. */
    public static Emulator start(Class<? extends MIDlet> midletClass) {
        Emulator e = new Emulator();
        Common common = new Common(e.context);
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--classpath", new File(DEVICE_DIR).toURI().toString(), "--device", DEVICE,
                midletClass.getName(), "--propertiesjad", JAD));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        if (DeviceFactory.getDevice().getDeviceDisplay().getFullHeight() != 204) // it falls back to its default device
            throw new IllegalStateException("device profile not loaded (working dir must be the project root)");
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (!midletClass.isInstance(m)) throw new IllegalStateException("MIDlet did not start: " + m);
        e.midlet = m;
        e.sync(); // Display.setCurrent is queued on the event thread
        return e;
    }

    @SuppressWarnings("unchecked")
    public <T extends MIDlet> T midlet() { return (T) midlet; }

    /** True once the MIDlet is gone (it called notifyDestroyed, or after stop()). */
    public boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    public Display display() { return Display.getDisplay(midlet); }

    public Displayable current() { return display().getCurrent(); }

    private DisplayAccess displayAccess() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess da = c == null ? null : c.getMIDletAccess().getDisplayAccess();
        if (da == null) throw new IllegalStateException("MIDlet has no display (destroyed?)");
        return da;
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        throw new IllegalArgumentException("no key with code " + keyCode + " in " + DEVICE);
    }

    /**
     * Presses the device key with this key code (-21/-22 soft keys, -1..-5 arrows/fire, '0'..'9', '*', '#'),
     * like a click on the key in the emulator window. Returns at once; Canvas.keyPressed runs on the event thread.
     * Soft keys on a Displayable that is not a full-screen Canvas trigger its commands instead.
     */
    public void press(int keyCode) { input().buttonPressed(button(keyCode), '\0'); }

    /** Releases the key; as the profile has repeat events, keyReleased is queued 50 ms later. */
    public void release(int keyCode) { input().buttonReleased(button(keyCode), '\0'); }

    /** Press, release, and wait until both events went through the event thread. */
    public void key(int keyCode) {
        press(keyCode);
        release(keyCode);
        sleep(100);
        sync();
    }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    /** Commands of the current Displayable (the Form's or Canvas' addCommand list). */
    public List<Command> commands() {
        List<Command> list = new ArrayList<Command>();
        for (Object ui : displayAccess().getCurrentUI().getCommandsUI()) list.add(((CommandUI) ui).getCommand());
        return list;
    }

    /** Fires the current Displayable's command with this label through DisplayAccess.commandAction (as a soft key
     *  does in the emulator), on the calling thread; returns when the CommandListener has returned. */
    public void fire(String label) {
        for (Command c : commands())
            if (label.equals(c.getLabel())) { displayAccess().commandAction(c, current()); return; }
        throw new IllegalArgumentException("no command '" + label + "' on " + current() + ", have " + commands());
    }

    /** Waits until everything queued on the event thread so far (keys, repaints, callSerially) has run. */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() { public void run() { done.countDown(); } });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread busy for 5 s");
        } catch (InterruptedException ex) { throw new RuntimeException(ex); }
    }

    /** Polls the condition every 10 ms; fails with AssertionError after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            sleep(10);
        }
    }

    /** Copy of the last painted screen (176x204; null before the first paint). */
    public BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
        if (img == null) return null;
        BufferedImage src = (BufferedImage) img.getImage(), copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** destroyApp(true) (unless the MIDlet called notifyDestroyed), stops the emulator's and the MIDlet's threads. */
    @SuppressWarnings("deprecation")
    public void stop() {
        for (MIDlet m : new MIDlet[] {midlet, MIDletBridge.getCurrentMIDlet()}) { // the latter: launcher after notifyDestroyed
            MIDletContext c = m == null ? null : MIDletBridge.getMIDletContext(m);
            if (c == null) continue;
            try { c.getMIDletAccess().destroyApp(true); } catch (Throwable t) { t.printStackTrace(); }
        }
        input().dispose();
        try { // J2SEInputMethod never cancels its key-release timer
            java.lang.reflect.Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
            f.setAccessible(true);
            ((java.util.Timer) f.get(input())).cancel();
        } catch (ReflectiveOperationException ex) { throw new RuntimeException(ex); }
        MIDletBridge.setCurrentMIDlet(null);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (threadsBefore.contains(t) || t == Thread.currentThread() || t.isDaemon()) continue;
            t.interrupt();
            try { t.join(1000); } catch (InterruptedException ex) { break; }
            if (t.isAlive()) { t.stop(); try { t.join(1000); } catch (InterruptedException ex) { break; } } // up to JDK 19
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ex) { throw new RuntimeException(ex); }
    }
}
