/*
 * Draws straight into the canvas frame and reads back the band from x 30 to 145 through
 * Phone.rows, checking how drawString wraps, counts, limits and anchors its rows.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * The wrapping and anchor rules of the menu font that the status box, the text viewer and the
 * records browsers rest on.
 */
public class GameFontTest {

    @Test
    public void wrapsAtSpacesCountsWithoutDrawingDrawsOnlyTheAskedRowsAndBit8EndsThemAtY() throws Exception {
        Phone phone = new Phone();
        phone.canvas.stop();
        GameFont font = phone.canvas.font;
        font.setColor(0xFFFFFF);
        phone.canvas.graphics.setClip(0, 0, 176, 220);
        phone.canvas.fillRect(0, 0, 176, 220, 0);
        String text = "one two three four\nfive";
        // The box is exactly as wide as "one two", so the text needs four rows, with the newline
        // forcing the last one.
        int width = font.measure("one two", 0, 7);
        assertEquals(4, font.drawString(text, 0, text.length(), width, 30, 0, 0, 2));
        // A word with no spaces that is wider than the box still gets broken over more than one
        // row.
        assertTrue(font.drawString("abcdefghijklmnopqrstuvwxyz", 0, 26, width, 30, 0, 0, 2) > 1);
        // The eight-argument calls above only count rows, so the band from y 0 to 60 is still all
        // black.
        assertTrue(Arrays.equals(new int[116 * 60], phone.rows(0, 60)));
        // With the extra arguments 1, 1, only the band of the first row (font height plus the
        // spacing of 2) gets painted.
        assertEquals(4, font.drawString(text, 0, text.length(), width, 30, 0, 0, 2, 1, 1));
        int rowHeight = font.height() + 2;
        assertFalse(Arrays.equals(new int[116 * rowHeight], phone.rows(0, rowHeight)));
        assertTrue(Arrays.equals(new int[116 * (60 - rowHeight)], phone.rows(rowHeight, 60)));

        phone.canvas.fillRect(0, 0, 176, 220, 0);
        // Anchor 9 carries bit 8, so the two one-word rows end at y 100. They start at 100 -
        // 2*height - 2, and nothing is drawn below y 100.
        int top = 100 - 2 * font.height() - 2;
        assertEquals(2, font.drawString("one two", 0, 7, font.measure("one", 0, 3), 30, 100, 9, 2, -1, -1));
        assertTrue(Arrays.equals(new int[116 * top], phone.rows(0, top)));
        assertFalse(Arrays.equals(new int[116 * font.height()], phone.rows(top, top + font.height())));
        assertFalse(Arrays.equals(new int[116 * font.height()], phone.rows(100 - font.height(), 100)));
        assertTrue(Arrays.equals(new int[116 * 20], phone.rows(100, 120)));
    }
}
