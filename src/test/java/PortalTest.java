/*
 * Opens the more-games portal from the main menu and fires its commands as if chosen by the user.
 * Phone's emulator proxy records the platform request and the destroy call that the commands
 * cause.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import portal.sdk.core.api.SceneDispatcher;

/** More games: the portal screen and the GameHost callbacks behind its commands. */
public class PortalTest {

    /**
     * UP from Play wraps to Quit, and the next UP reaches More games, so the loop stops early.
     * FIRE switches the display to a Form only after a few frames, so the test waits for it.
     */
    static Form openPortal(Phone phone) throws Exception {
        phone.step(500);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.UP);
            if (phone.selectedText().equals("More games")) {
                break;
            }
        }
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(() -> Display.getDisplay(Katamari.midlet).getCurrent() instanceof Form));
        return (Form) Display.getDisplay(Katamari.midlet).getCurrent();
    }

    /**
     * The command objects are private fields of the dispatcher. They are read by reflection and
     * passed to the current dispatcher's commandAction together with the form.
     */
    static void command(Form form, String name) throws Exception {
        Field field = SceneDispatcher.class.getDeclaredField(name);
        field.setAccessible(true);
        SceneDispatcher.current.commandAction((Command) field.get(SceneDispatcher.current), form);
    }

    @Test
    public void moreGamesOpensThePortalWithLanguageAndName() throws Exception {
        Phone phone = new Phone();
        Form form = openPortal(phone);
        assertEquals("More games", phone.selectedText());
        // The first item shows the language code, and the second shows the MIDlet-Name from the
        // JAD.
        assertEquals("Language: en\n", ((StringItem) form.get(0)).getText());
        assertEquals("Ball Roller", ((StringItem) form.get(1)).getText());
    }

    @Test
    public void openBackAndExitUseTheHostCallbacks() throws Exception {
        Phone phone = new Phone();
        Form form = openPortal(phone);
        command(form, "open");
        // Open hands the MIDlet-Info-URL over as a platform request.
        assertEquals("http://127.0.0.1/games", phone.platformRequests.get(0));
        command(form, "back");
        assertTrue(phone.waitFor(() -> Display.getDisplay(Katamari.midlet).getCurrent() == phone.canvas));
        // After going back, More games is still selected, so DOWN reaches Quit.
        phone.press(Phone.DOWN);
        assertEquals("Quit", phone.selectedText());

        form = openPortal(phone);
        long start = System.currentTimeMillis();
        command(form, "exit");
        assertTrue(phone.destroyed);
        // Exit ends the MIDlet, but only after at least 1.5 seconds have passed inside
        // commandAction.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }
}
