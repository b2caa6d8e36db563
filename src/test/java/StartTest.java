import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {

    @Test
    public void mainMenuShowsAndNavigates() throws Exception {
        Phone phone = new Phone("LevelDownload: on");
        assertSame(phone.menu.mainMenu, phone.menu.currentMenu);
        assertEquals("Play", phone.selectedText());
        phone.press(Phone.DOWN);
        assertEquals("Download", phone.selectedText());
        Phone again = new Phone();
        assertEquals("Play", again.selectedText());
        again.press(Phone.DOWN);
        assertEquals("Records", again.selectedText());
    }
}
