/*
 * Sets up a headless MicroEmulator once per JVM, so MIDP classes such as Image, RecordStore and
 * Connector work in plain JUnit tests. init installs a J2SE device built on a no-UI display, a
 * MIDlet bridge backed by an in-memory record store manager and APP_PROPERTIES, and the default
 * Connector implementation. clearRecordStores empties the memory stores between tests and needs
 * init to have run first. Calls after the first return at once, so each test class may call init.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorImpl;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MicroEmulator for tests: device, fonts, images, record stores in memory, Connector. */
public final class MicroEmuTestEnv {
    /** what MIDlet.getAppProperty(key) returns in tests */
    public static final Hashtable APP_PROPERTIES = new Hashtable();
    /**
     * Kept static so the emulator's getRecordStoreManager and clearRecordStores use the same
     * manager.
     */
    private static RecordStoreManager recordStoreManager;
    private static boolean initialised;

    public static synchronized void init() throws Exception {
        if (initialised) return;
        // Supplies the device with a no-UI display component, J2SE input, display and fonts, and
        // class-path resources.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash are taken from the root of the class path.
                return MicroEmuTestEnv.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        // The device is created from the default descriptor location with the J2SE device class,
        // using this class's loader.
        DeviceFactory.setDevice(DeviceImpl.create(context, MicroEmuTestEnv.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        recordStoreManager = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return recordStoreManager; }
            public Launcher getLauncher() { return null; }
            // A key not put into APP_PROPERTIES gives null.
            public String getAppProperty(String key) { return (String) APP_PROPERTIES.get(key); }
            public InputStream getResourceAsStream(String name) { return MicroEmuTestEnv.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // Every permission check gets the same answer, 1.
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        // Runs after the bridge holds the emulator, since the manager is set up with it.
        recordStoreManager.init(MIDletBridge.getMicroEmulator());
        // Registers the default Connector so that Connector.open works in tests.
        ImplFactory.registerGCF(ImplFactory.DEFAULT, new ConnectorImpl());
        initialised = true;
    }

    /**
     * The cast holds only after init has set the manager.
     */
    public static void clearRecordStores() { ((MemoryRecordStoreManager) recordStoreManager).deleteStores(); }
}
