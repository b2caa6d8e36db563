import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu font, drawn into the canvas's frame. Bit 1 of an anchor centres the text on x;
 * without it the text starts at x. Bit 8 makes y the bottom of the text (of its last drawn row);
 * without it y is the top of the first row. The wrapping forms break at spaces, and inside a word
 * that is wider than maxWidth.
 */
class GameFont {

    GameCanvas game;
    Font font;
    int color = 0xFFFFFF;

    public GameFont(GameCanvas game, int size) {
        this.game = game;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    int height() {
        return this.font.getHeight();
    }

    void setColor(int rgb) {
        this.color = rgb;
    }

    int measure(String text, int start, int len) {
        return this.font.substringWidth(text, start, len);
    }

    /** Draws one line of text. */
    void drawString(String text, int start, int len, int x, int y, int anchor) {
        Graphics g = this.game.graphics;
        if ((anchor & 1) != 0) {
            // E.g. 41 px of text centred on x 88 starts at 68.
            x -= measure(text, start, len) >> 1;
        }
        if ((anchor & 8) != 0) {
            y -= height();
        }
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawSubstring(text, start, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Counts the rows that the text wraps to within maxWidth, and draws nothing. */
    int drawString(String text, int start, int len, int maxWidth, int x, int y, int anchor, int spacing) {
        return drawString(text, start, len, maxWidth, x, y, anchor, spacing, -2, -2);
    }

    /**
     * Wraps the text to maxWidth and draws rows firstRow to lastRow, the first of them at y, one
     * font height plus spacing apart (with anchor bit 8, the last of them ending at y); -1, -1
     * draws every row. Returns the row count.
     */
    int drawString(String text, int start, int len, int maxWidth, int x, int y, int anchor, int spacing, int firstRow, int lastRow) {
        // The counting call passes -2, so this recursion goes only one level deep.
        if ((anchor & 8) != 0 && firstRow != -2) {
            int rows = drawString(text, start, len, maxWidth, x, y, anchor, spacing);
            // Moves y up by the drawn rows less one; e.g. 3 rows of a 12 px font with spacing 2
            // move it up 28.
            y -= ((firstRow < 0 ? rows : Math.min(lastRow + 1, rows) - firstRow) - 1) * (height() + spacing);
        }
        int end = start + len;
        int row = 0;
        int pos = start;
        while (pos < end) {
            int lineEnd = pos;
            int breakAt = -1;
            // A row always takes at least one character, even one wider than maxWidth, so the loop
            // always advances.
            while (lineEnd < end && text.charAt(lineEnd) != '\n'
                   && (lineEnd == pos || measure(text, pos, lineEnd + 1 - pos) <= maxWidth)) {
                if (text.charAt(lineEnd) == ' ') {
                    breakAt = lineEnd;
                }
                lineEnd++;
            }
            int next = lineEnd;
            // A newline or space at the break is consumed and does not start the next row.
            if (lineEnd < end && (text.charAt(lineEnd) == '\n' || text.charAt(lineEnd) == ' ')) {
                next = lineEnd + 1;
            } else if (lineEnd < end && breakAt > pos) {
                lineEnd = breakAt;
                next = breakAt + 1;
            }
            // -2 matches neither test, so the counting call draws nothing.
            if (firstRow == -1 || (firstRow >= 0 && row >= firstRow && row <= lastRow)) {
                int rowY = y + (row - (firstRow < 0 ? 0 : firstRow)) * (height() + spacing);
                drawString(text, pos, lineEnd - pos, x, rowY, anchor);
            }
            row++;
            pos = next;
        }
        return row;
    }
}
