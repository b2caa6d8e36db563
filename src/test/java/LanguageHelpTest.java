/*
 * Drives the real MIDlet through Phone key presses to check three things: that switching language
 * reloads every string, that each help topic opens in the text viewer and scrolls, and how
 * wrapTextLines turns leading escapes into MIDlet attributes and into alignment flags stored in
 * lineHeights. The first two tests start from the settings language item that settingsLanguageItem
 * leaves selected.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Languages, the help texts and their viewer, and the escape rules of wrapTextLines. */
public class LanguageHelpTest {

    /**
     * After 500 ms, DOWN, DOWN and FIRE open the settings menu. UP from the first item wraps to
     * the last one, the language item at index 7.
     */
    static Phone settingsLanguageItem() throws Exception {
        Phone phone = new Phone("Internal-Version: 7.1");
        phone.step(500);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        return phone;
    }

    @Test
    public void languageItemStepsThroughTheLanguagesAndEveryStringFollows() throws Exception {
        Phone phone = settingsLanguageItem();
        // Its text id is 250 plus the current language index, so English shows 250.
        assertEquals(250, phone.menu.settingsItems[7].textId);
        String[] play = {"Play", "Jugar", "Spelen", "Oyna"};
        String[] codes = {"en", "es", "nl", "tr"};
        // The first step uses FIRE and the rest use RIGHT, and both advance the language. At i = 4
        // the index wraps back to 0, so the labels return to "Play", "en" and id 250.
        for (int i = 1; i <= 4; i++) {
            phone.press(i == 1 ? Phone.FIRE : Phone.RIGHT);
            assertEquals(i % 4, LanguageTable.currentLanguage);
            assertEquals(250 + i % 4, phone.menu.settingsItems[7].textId);
            assertEquals(play[i % 4], phone.canvas.textTable.strings[3]);
            assertEquals(codes[i % 4], phone.menu.getLanguageCode());
        }
        // LEFT from English wraps back to the last language, Turkish, and the whole table follows,
        // including string 13.
        phone.press(Phone.LEFT);
        assertEquals("T\u00fcrk\u00e7e", LanguageTable.languageNames[LanguageTable.currentLanguage]);
        assertEquals("Geri", phone.canvas.textTable.strings[13]);
        // DOWN wraps from the last item to the first, the sound setting, now labelled in Turkish.
        phone.press(Phone.DOWN);
        assertEquals("Ses: a\u00e7\u0131k", phone.selectedText());
    }

    /**
     * Each pass leaves settings, goes DOWN to help and walks all six topics. Every topic's text
     * opens with its own name, and SOFT_RIGHT closes it again.
     */
    @Test
    public void helpOpensEachTopicInTheLanguageAndScrolls() throws Exception {
        Phone phone = settingsLanguageItem();
        for (int language = 0; language < 4; language++) {
            if (language > 0) {
                phone.press(Phone.FIRE);
            }
            phone.press(Phone.SOFT_RIGHT);
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertSame(phone.menu.helpMenu, phone.menu.currentMenu);
            for (int topic = 0; topic < 6; topic++) {
                assertEquals(topic, phone.menu.currentMenu.selected);
                String name = phone.selectedText();
                phone.press(Phone.FIRE);
                assertEquals(1, phone.menu.textState);
                assertEquals(name, phone.menu.wrappedLines[0]);
                phone.press(Phone.SOFT_RIGHT);
                assertEquals(0, phone.menu.textState);
                phone.press(Phone.DOWN);
            }
            // Back out to the main menu and return to settings. The language item stays selected,
            // so the FIRE of the next pass advances the language.
            phone.press(Phone.SOFT_RIGHT);
            phone.press(Phone.UP);
            phone.press(Phone.FIRE);
        }

        // FIRE wraps Turkish back to English before the first help topic is opened.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // The pixel near the top right corner is white while the text sits at its first row.
        assertEquals(0xFFFFFF, phone.pixel(172, 2));
        // Holding DOWN moves one row on the first frame and repeats to row 3 within 300 ms. The
        // rows stop once the key is released, and a single UP then moves back one row.
        phone.canvas.keyPressed(Phone.DOWN);
        phone.step(50);
        assertEquals(1, phone.menu.topRow);
        phone.step(300);
        assertEquals(3, phone.menu.topRow);
        phone.canvas.keyReleased(Phone.DOWN);
        phone.step(500);
        assertEquals(3, phone.menu.topRow);
        assertNotEquals(0xFFFFFF, phone.pixel(172, 2));
        phone.press(Phone.UP);
        assertEquals(2, phone.menu.topRow);
    }

    /**
     * In the help menu, UP wraps to the last topic, which is the about text, and it is built from
     * the JAD lines that Phone writes.
     */
    @Test
    public void aboutTextShowsTheMidletAttributesCentredAndBanded() throws Exception {
        Phone phone = settingsLanguageItem();
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        GameMenu menu = phone.menu;
        assertEquals("About", menu.wrappedLines[0]);
        // Bits 0xF00 of lineHeights hold a line's alignment flags. The title is banded (0x500),
        // the internal version centred (0x100) and the line after it left-aligned (0x200).
        assertEquals(0x500, menu.lineHeights[0] & 0xF00);
        assertEquals("Ball Roller", menu.wrappedLines[2]);
        assertEquals("Acme Games", menu.wrappedLines[3]);
        assertEquals("Version 1.0.0", menu.wrappedLines[4]);
        assertEquals("7.1", menu.wrappedLines[6]);
        assertEquals(0x100, menu.lineHeights[6] & 0xF00);
        assertEquals(0x200, menu.lineHeights[7] & 0xF00);
    }

    /**
     * The escape lines are placed in the viewer's buffers directly, without opening a text, and
     * then wrapped.
     */
    @Test
    public void wrapTextLinesEscapes() throws Exception {
        Phone phone = new Phone();
        GameMenu menu = phone.menu;
        menu.wrappedLines = new String[] {"\\a", "\\a for phones", "\\ab", "Build:", "\\d", "\\cMiddle",
            "still centred", "\\hBand", "banded", "\\lLeft", "A line long enough to wrap onto a second row on this screen"};
        menu.lineHeights = new int[11];
        menu.textLineCount = 11;
        menu.wrapTextLines();
        // A leading \a becomes the MIDlet name, and any text after it is kept, even with no space
        // between.
        assertEquals("Ball Roller", menu.wrappedLines[0]);
        assertEquals("Ball Roller for phones", menu.wrappedLines[1]);
        assertEquals("Ball Rollerb", menu.wrappedLines[2]);
        // Without an Internal-Version line in the JAD, both the "Build:" line and the \d line come
        // out empty.
        assertEquals("", menu.wrappedLines[3]);
        assertEquals("", menu.wrappedLines[4]);
        assertEquals("Middle", menu.wrappedLines[5]);
        // The low byte of each entry is the line's row count. A \c, \h or \l flag also carries on
        // to the following lines until another escape changes it.
        assertEquals(0x101, menu.lineHeights[5]);
        assertEquals(0x101, menu.lineHeights[6]);
        assertEquals("Band", menu.wrappedLines[7]);
        assertEquals(0x501, menu.lineHeights[7]);
        assertEquals(0x501, menu.lineHeights[8]);
        assertEquals(0x201, menu.lineHeights[9]);
        // The long left-aligned line needs two rows, so it reads 0x202.
        assertEquals(0x202, menu.lineHeights[10]);
        assertEquals(1 + 10 + 2, menu.totalRows);
    }
}
