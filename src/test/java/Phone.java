import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet headless in this JVM with a JAD of the given extra lines,
 * takes over its frame loop so that frames run only when a test steps them, and records the URLs
 * handed to the platform.
 */
class Phone {

    /**
     * Key codes as the tests hand them to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final GameCanvas canvas;
    final GameMenu menu;
    final List<String> platformRequests = new ArrayList<String>();
    boolean destroyed;

    Phone(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: Ball Roller, , Katamari\nMIDlet-Name: Ball Roller\nMIDlet-Vendor: Acme Games\n"
                    + "MIDlet-Version: 1.0.0\nMIDlet-Info-URL: http://127.0.0.1/games\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        // Each Phone starts a new MIDlet in the same JVM: clearing midlet lets the wait below see
        // the new one, and the language is reset so one test's choice doesn't carry into the next.
        Katamari.midlet = null;
        LanguageTable.currentLanguage = 0;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Katamari", "--propertiesjad", jad.getPath()});
        // Waits until the MIDlet has built its canvas and started the frame thread.
        while (Katamari.midlet == null || ((Katamari) Katamari.midlet).canvas == null
               || ((Katamari) Katamari.midlet).canvas.loop == null) {
            Thread.sleep(10);
        }
        this.canvas = ((Katamari) Katamari.midlet).canvas;
        this.menu = this.canvas.menu;
        Thread loop = this.canvas.loop;
        // Stopping the loop and joining its thread leaves step() as the only source of frames, so
        // no frame can race a test.
        this.canvas.stop();
        loop.join();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // platformRequest is recorded and answered false without being passed on; notifyDestroyed
        // is recorded and still passed on; every other call goes to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    if (m.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                        return Boolean.FALSE;
                    }
                    if (m.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                    }
                    return m.invoke(emulator, args);
                }
            }));
    }

    void step(int ms) {
        // Frames are 50 ms; other values round up, so 120 runs 3 frames and 0 runs none.
        for (int t = 0; t < ms; t += 50) {
            this.canvas.step(50);
        }
    }

    /** Presses and releases a key, with a frame after each. */
    void press(int keyCode) {
        this.canvas.keyPressed(keyCode);
        step(50);
        this.canvas.keyReleased(keyCode);
        step(50);
    }

    /** Steps frames until the condition holds, for up to five seconds of real time. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of a 20 ms sleep give the five seconds of real time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            step(50);
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    String selectedText() {
        Menu m = this.menu.currentMenu;
        // Uses the current menu, so it fails while none is shown, as on the game screen.
        return this.canvas.textTable.strings[m.items[m.selected].textId];
    }

    /** True when blanking string textId changes the frame between rows y0 and y1, x 30 to 145. */
    boolean draws(int textId, int y0, int y1) {
        String text = this.canvas.textTable.strings[textId];
        int[] with = band(y0, y1);
        // The string is put back before the next frame, so the frame after this call draws
        // normally.
        this.canvas.textTable.strings[textId] = "";
        int[] without = band(y0, y1);
        this.canvas.textTable.strings[textId] = text;
        step(50);
        return !java.util.Arrays.equals(with, without);
    }

    int[] band(int y0, int y1) {
        step(50);
        return rows(y0, y1);
    }

    /** The frame's colours between rows y0 and y1, x 30 to 145, as drawn so far. */
    int[] rows(int y0, int y1) {
        // x 30 to 145 is 116 pixels; the same 116 is the scan length of the array.
        int[] rgb = new int[116 * (y1 - y0)];
        this.canvas.frame.getRGB(rgb, 0, 116, 30, y0, 116, y1 - y0);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off so the values compare with plain 0xRRGGBB colours.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        this.canvas.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
