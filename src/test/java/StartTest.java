/*
 * Drives the real MIDlet through Phone key presses and frame steps. It checks start-up, menu
 * navigation and scrolling, the quit question, the settings items and reset, and the records
 * browsers, both without progress and with the Debug line. Screen checks sample single pixels or
 * use Phone.draws, which blanks one string and looks for a change in a band of rows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

/** The start, navigation, quit, settings and records jobs, through the real MIDlet. */
public class StartTest {

    @Test
    public void startShowsTheMainMenuAndIgnoresEarlyKeys() throws Exception {
        Phone phone = new Phone();
        // A key pressed right after start-up does not move the selection.
        phone.press(Phone.DOWN);
        assertEquals("Play", phone.selectedText());
        phone.step(2000);
        assertSame(phone.menu.mainMenu, phone.menu.currentMenu);
        // 0x1C3F94 is the colour of the highlighted row, here the first row at y 108.
        assertEquals(0x1C3F94, phone.pixel(10, 108));
        assertEquals(0, phone.pixel(1, 219));
        assertEquals(0x067BB8, phone.pixel(170, 100));
        assertTrue(phone.draws(11, 205, 220) || phone.pixel(3, 214) != 0);
        int mapY = phone.menu.mapY;
        phone.step(200);
        // mapY keeps falling from frame to frame, so the background moves even while no key is
        // held.
        assertTrue(phone.menu.mapY < mapY);
    }

    @Test
    public void navigationSkipsDisabledItemsWrapsAndScrollsTheWindow() throws Exception {
        // The LevelDownload line adds a Download entry right after Play.
        Phone phone = new Phone("LevelDownload: on");
        phone.step(500);
        // UP from the first entry wraps to the last.
        phone.press(Phone.UP);
        assertEquals("Quit", phone.selectedText());
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals("Download", phone.selectedText());
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals("Help", phone.selectedText());
        // Moving past the visible rows scrolls the window by one entry, so the bar is drawn three
        // rows of 22 pixels below y 108.
        assertEquals(1, phone.menu.topIndex);
        assertEquals(0x1C3F94, phone.pixel(10, 108 + 3 * 22));

        Phone plain = new Phone();
        plain.step(500);
        plain.press(Phone.DOWN);
        assertEquals("Records", plain.selectedText());
        plain.press(Phone.FIRE);
        // Records opens the root menu, and SOFT_RIGHT goes back one level.
        assertSame(plain.menu.rootMenu, plain.menu.currentMenu);
        plain.press(Phone.SOFT_RIGHT);
        assertSame(plain.menu.mainMenu, plain.menu.currentMenu);
        // SOFT_RIGHT in the main menu jumps to Quit and sets the quit question, string 17, as
        // pending.
        plain.press(Phone.SOFT_RIGHT);
        assertEquals("Quit", plain.selectedText());
        assertEquals(17, plain.menu.pendingTextId);
    }

    @Test
    public void aWideSelectedLabelScrollsSidewaysAndStartsAgain() throws Exception {
        Phone phone = new Phone("LevelDownload: on");
        phone.step(500);
        phone.press(Phone.DOWN);
        // This opens the menu whose first label is too wide for its row.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.menu.currentMenu.selected);
        phone.step(1000);
        // After a second the label has scrolled, so drawing starts past its third character. Once
        // textReset clears, 400 ms later it is set again and the label restarts from its
        // beginning.
        assertTrue(phone.menu.lastDrawnIndex > 2);
        assertTrue(phone.waitFor(() -> !phone.menu.textReset));
        phone.step(400);
        assertTrue(phone.menu.textReset);
        assertTrue(phone.menu.lastDrawnIndex < 3);
    }

    @Test
    public void quitAsksAndOnlyYesEnds() throws Exception {
        Phone phone = new Phone();
        phone.step(500);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Quit does not end the MIDlet at once: it opens a question, textState 3, for string 17.
        assertEquals(3, phone.menu.textState);
        assertEquals(17, phone.menu.pendingTextId);
        // SOFT_RIGHT answers no and closes the question.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menu.textState);
        assertFalse(phone.destroyed);
        phone.press(Phone.FIRE);
        // After the question is reopened, pressing SOFT_LEFT alone, with one frame, ends the
        // MIDlet.
        phone.canvas.keyPressed(Phone.SOFT_LEFT);
        phone.step(50);
        assertTrue(phone.destroyed);
    }

    @Test
    public void settingsChangeWithSelectLeftRightAndAHeldKey() throws Exception {
        Phone phone = new Phone();
        phone.step(500);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertSame(phone.menu.settingsMenu, phone.menu.currentMenu);
        // FIRE and RIGHT toggle sound, LEFT toggles vibrate, FIRE toggles controls and RIGHT
        // toggles mirror.
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.soundOn);
        assertEquals("Sound: off", phone.selectedText());
        phone.press(Phone.RIGHT);
        assertEquals("Sound: on", phone.selectedText());
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertEquals("Vibrate: off", phone.selectedText());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Controls: off", phone.selectedText());
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals("Mirror: on", phone.selectedText());
        phone.press(Phone.DOWN);
        // A held RIGHT changes the size on the first frame (2) and repeats to 1 within 400 ms.
        // After release, a further second changes nothing.
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.step(50);
        assertEquals(2, phone.canvas.sizeSetting);
        phone.step(400);
        assertEquals(1, phone.canvas.sizeSetting);
        phone.canvas.keyReleased(Phone.RIGHT);
        phone.step(1000);
        assertEquals(1, phone.canvas.sizeSetting);
        phone.press(Phone.LEFT);
        assertEquals("Size: large", phone.selectedText());

        phone.press(Phone.DOWN);
        // The last settings entry asks question 16, and SOFT_LEFT confirms it.
        phone.press(Phone.FIRE);
        assertEquals(16, phone.menu.pendingTextId);
        phone.press(Phone.SOFT_LEFT);
        // After confirming, mirror (switched on above) and vibrate are both off, and after
        // leaving, the font is medium size.
        assertFalse(phone.canvas.mirrorOn);
        assertFalse(phone.canvas.vibrateOn);
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.menu.mainMenu, phone.menu.currentMenu);
        assertEquals(Font.SIZE_MEDIUM, phone.canvas.font.font.getSize());
    }

    @Test
    public void recordsWithoutProgressSayNoRecordsYet() throws Exception {
        Phone phone = new Phone();
        phone.step(500);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The first records entry opens the level list. Without progress, string 423 is drawn in
        // the band that starts three font heights above the bottom of the 220-pixel screen.
        phone.press(Phone.FIRE);
        assertSame(phone.menu.levelMenu, phone.menu.currentMenu);
        int height = phone.canvas.font.height();
        int bottomY = 220 - height * 3;
        assertTrue(phone.draws(423, bottomY, bottomY + 14));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The second list draws string 422 in the font row ending at y 201, and nothing of it
        // below.
        assertTrue(phone.draws(422, 201 - height, 201));
        assertFalse(phone.draws(422, 201, 220));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertSame(phone.menu.stageMenu, phone.menu.currentMenu);
        // The third list is the stage menu, and without progress it shows string 424 between y 171
        // and 184.
        assertTrue(phone.draws(424, 171, 184));
    }

    @Test
    public void recordsWithDebugShowTheLevelBallAndTheNames() throws Exception {
        Phone phone = new Phone("Debug: on");
        phone.step(500);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Debug opens every level. After a second, the spot at (88, 110) shows the colour for the
        // first level.
        phone.step(1000);
        assertEquals(0xFFDC3C, phone.pixel(88, 110));
        int height = phone.canvas.font.height();
        int bottomY = 220 - height * 3;
        // The level's name, string 102, sits in the row just above bottomY, and none of it appears
        // below.
        assertTrue(phone.draws(102, bottomY - height, bottomY));
        assertFalse(phone.draws(102, bottomY, bottomY + height));
        phone.press(Phone.DOWN);
        phone.step(1000);
        // DOWN selects the entry with param 1, and both the colour and the name (string 103)
        // follow it.
        assertEquals(1, phone.menu.currentMenu.items[phone.menu.currentMenu.selected].param);
        assertEquals(0x78DCFF, phone.pixel(88, 110));
        assertTrue(phone.draws(103, bottomY - height, bottomY));

        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.draws(184, 201 - height, 201));
        assertFalse(phone.draws(184, 201, 220));
        // The second list shows strings from 184 on, one per entry, in the row ending at y 201.
        assertEquals(0xC8C8C8, phone.pixel(56, 78));
        phone.press(Phone.DOWN);
        assertTrue(phone.draws(185, 201 - height, 201));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.draws(187, 201 - height, 201));
        // Opening the stage list loads sprite 128.
        assertNotNull(phone.canvas.sprites[128]);
    }
}
