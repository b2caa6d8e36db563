/*
 * Checks which level-select entries are open for the stored progress and debug flag, and that
 * starting a game switches to screen 8192. There, GameScreen paints what the menu handed over, and
 * any key brings back screen 4096 with the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level select hands over to the game screen stand-in, and a key brings the menu back. */
public class LevelStartTest {

    /**
     * Counts the entries among the menu's first count items that are not disabled.
     */
    int enabled(Menu menu) {
        int n = 0;
        for (int i = 0; i < menu.count; i++) {
            n += menu.items[i].disabled ? 0 : 1;
        }
        return n;
    }

    @Test
    public void levelSelectListsWhatProgressAllows() throws Exception {
        Phone phone = new Phone();
        phone.step(500);
        phone.press(Phone.FIRE);
        assertSame(phone.menu.levelSelectMenu, phone.menu.currentMenu);
        // With no progress, only one entry of the level select is open.
        assertEquals(1, enabled(phone.menu.currentMenu));
        phone.press(Phone.SOFT_RIGHT);
        // Progress is set by hand, and the menu is reopened so that it is rebuilt from these
        // fields.
        phone.canvas.levelUnlockCount = 1;
        phone.canvas.levelBits = 11;
        phone.canvas.stageBits = 1;
        phone.press(Phone.FIRE);
        MenuItem[] items = phone.menu.currentMenu.items;
        assertFalse(items[1].disabled);
        assertFalse(items[3].disabled);
        assertTrue(items[4].disabled);
        assertFalse(items[5].disabled);
        // The selection lands on entry 3, which is open.
        assertEquals(3, phone.menu.currentMenu.selected);
        // Rows are 22 pixels apart from y 108, and the test samples the same spot on the first
        // three rows. The spot is grey on the first and third rows and not on the second.
        assertEquals(0xC8C8C8, phone.pixel(154 + 9, 108 + 7));
        assertNotEquals(0xC8C8C8, phone.pixel(154 + 9, 108 + 22 + 7));
        assertEquals(0xC8C8C8, phone.pixel(154 + 9, 108 + 44 + 7));

        Phone debug = new Phone("Debug: on");
        debug.step(500);
        debug.press(Phone.FIRE);
        // With the Debug JAD line, 31 entries are open whatever the progress.
        assertEquals(31, enabled(debug.menu.currentMenu));
    }

    @Test
    public void randomGameAndLevelsStartTheGameScreenAndComeBack() throws Exception {
        Phone phone = new Phone();
        phone.step(500);
        phone.press(Phone.FIRE);
        // FIRE on the first entry of the level select starts a random game.
        phone.press(Phone.FIRE);
        GameCanvas game = phone.canvas;
        assertEquals(8192, game.screenState);
        assertEquals(0x539, game.rngSeed);
        assertEquals(2, game.gameMode);
        assertEquals(0, game.difficulty);
        assertEquals(0, game.startLevel);
        assertEquals(0x26F, game.timeLimit);
        assertEquals(100, game.goalScore);
        assertTrue(game.randomMode);
        assertFalse(game.packMode || game.showTitle);
        // No menu is current while the game screen shows.
        assertNull(phone.menu.currentMenu);
        // GameScreen.paint puts its second line at y 40 + 30 = 70, and in random mode with
        // difficulty 0 it takes that line from string 68.
        assertTrue(phone.draws(68, 70, 84));
        // GameScreen.keyPressed returns to screen 4096, and the main menu comes back.
        phone.press(Phone.FIRE);
        assertEquals(4096, game.screenState);
        assertSame(phone.menu.mainMenu, phone.menu.currentMenu);

        Phone debug = new Phone("Debug: on");
        debug.step(500);
        debug.press(Phone.FIRE);
        debug.press(Phone.DOWN);
        debug.press(Phone.DOWN);
        debug.press(Phone.DOWN);
        // Three DOWN presses reach the entry that starts level 2 from its pack.
        debug.press(Phone.FIRE);
        game = debug.canvas;
        assertEquals(8192, game.screenState);
        assertEquals(2, game.level);
        assertTrue(game.packMode);
        assertFalse(game.randomMode || game.resumeMode);
        assertEquals(-1, game.startLevel);
        assertArrayEquals(game.palettes[2], game.currentPalette);
        // The third line, at y 100, is string 102 + level, which is 104 for level 2.
        assertTrue(debug.draws(104, 100, 114));
        // Any key returns from the game, including a character key such as '#'.
        debug.canvas.keyPressed('#');
        debug.step(500);
        assertEquals(4096, game.screenState);
        debug.press(Phone.DOWN);
        assertEquals("Records", debug.selectedText());
        debug.press(Phone.FIRE);
        // The menu works normally afterwards: Records opens the root menu.
        assertSame(debug.menu.rootMenu, debug.menu.currentMenu);
    }
}
