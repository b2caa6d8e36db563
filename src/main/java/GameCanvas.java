import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import portal.sdk.core.api.SceneDispatcher;

/**
 * The game's canvas: it runs the frame loop, draws each frame into an off-screen image, reads
 * the keys and holds the settings, the progress and the level hand-off that the menu works on.
 * Screen 4096 is the menu and 8192 the game screen. Menu calls run on the loop's thread: key
 * events are queued and handed to the menu at the start of the next frame.
 */
class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the MIDlet before the canvas is built; vibration and the exit in step go through it.
     */
    static MIDlet midlet;
    static boolean launchRequested;

    GameMenu menu;
    GameScreen gameScreen;
    Image frame;
    Graphics graphics;
    Thread loop;
    boolean paused;
    int[] keyQueue = new int[32];
    int keyCount;

    boolean soundOn = true;
    boolean vibrateOn = true;
    boolean controlsOn = true;
    boolean mirrorOn;
    int sizeSetting = 1;

    int levelBits;
    int stageBits;
    int difficultyBits;
    int gradeBits;
    int[][] levelScores = new int[31][1];
    int levelUnlockCount;
    int difficultyIndex = 1;

    int level;
    boolean randomMode;
    boolean resumeMode;
    boolean packMode;
    int startLevel;
    int rngSeed;
    int gameMode;
    int difficulty;
    boolean showTitle;
    int timeLimit;
    int goalScore;
    int[] currentPalette = new int[9];
    boolean exitNow;
    boolean exitRequested;

    int screenWidth;
    int screenHeight;
    int screenState;
    int blinkTick;
    int idleTicks;
    int inputMode;
    boolean softkeysShown;
    int softKey;
    boolean pendingStatus;
    String message;
    boolean wrapped;
    String[] textLines;

    TextTable textTable = new TextTable();
    GameFont font;
    Image[] sprites = new Image[600];
    boolean[] keptSprites = new boolean[600];
    Random random = new Random();

    /** Three RGB triples a level: the outer ring, the middle ring and the core of its ball. */
    int[][] palettes = {
        {255, 220, 60, 240, 120, 40, 120, 60, 20}, {120, 220, 255, 40, 140, 240, 20, 60, 140},
        {160, 255, 120, 60, 180, 60, 20, 90, 30}, {255, 140, 200, 220, 60, 140, 120, 20, 70},
        {255, 255, 255, 180, 180, 200, 90, 90, 110}, {255, 180, 80, 200, 100, 30, 90, 40, 10},
        {200, 160, 255, 130, 80, 220, 60, 30, 120}, {120, 255, 230, 30, 190, 170, 10, 90, 80},
        {255, 100, 100, 200, 30, 30, 100, 10, 10}, {250, 240, 160, 210, 190, 80, 120, 100, 30},
        {180, 220, 255, 90, 150, 230, 30, 70, 150}, {220, 255, 160, 140, 210, 60, 60, 110, 20},
        {255, 200, 160, 230, 140, 90, 140, 70, 40}, {240, 160, 255, 190, 80, 230, 90, 30, 120},
        {160, 255, 255, 60, 200, 220, 20, 100, 120}, {255, 230, 120, 250, 170, 30, 150, 90, 0},
        {200, 200, 255, 120, 120, 240, 50, 50, 140}, {255, 160, 120, 230, 90, 50, 130, 40, 20},
        {170, 255, 170, 70, 200, 90, 20, 110, 40}, {255, 210, 230, 240, 140, 180, 140, 60, 90},
        {230, 230, 180, 180, 180, 100, 100, 100, 40}, {160, 210, 255, 70, 130, 220, 30, 60, 110},
        {255, 180, 255, 220, 90, 220, 110, 30, 110}, {200, 255, 200, 110, 220, 110, 40, 120, 40},
        {255, 240, 200, 240, 200, 120, 160, 110, 50}, {190, 240, 255, 90, 190, 240, 30, 100, 150},
        {255, 190, 190, 240, 110, 110, 150, 40, 40}, {220, 190, 255, 160, 110, 240, 80, 40, 150},
        {190, 255, 220, 90, 230, 150, 30, 130, 70}, {255, 255, 160, 240, 240, 60, 140, 140, 10}
    };

    /**
     * Rows 0-2 are the difficulties: [0] name text id, [1] sprite. Rows 3-12 are the stages:
     * [0] name text id, [2] small sprite, [4] sprite.
     */
    int[][] itemSprites = {
        {184, 18, 0, 0, 0}, {185, 22, 0, 0, 0}, {186, 26, 0, 0, 0},
        {187, 0, 86, 0, 128}, {188, 0, 90, 0, 132}, {189, 0, 94, 0, 136}, {190, 0, 98, 0, 140},
        {191, 0, 102, 0, 144}, {192, 0, 106, 0, 148}, {193, 0, 110, 0, 152}, {194, 0, 114, 0, 156},
        {195, 0, 118, 0, 160}, {196, 0, 122, 0, 164}
    };

    public GameCanvas() {
        this.menu = new GameMenu(this);
        this.gameScreen = new GameScreen(this);
        this.wrapped = SceneDispatcher.current != null;
        // The font exists before anything is drawn, and the string file is read before reload
        // parses it.
        refresh();
        reloadStrings();
        this.textTable.reload(0);
    }

    /** Sizes the frame to the full-screen canvas, opens the main menu and starts the loop. */
    void start() {
        // Read here, not in the constructor, because full-screen mode is switched on between the
        // two and changes the size.
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.frame = Image.createImage(this.screenWidth, this.screenHeight);
        this.graphics = this.frame.getGraphics();
        if (GameMenu.debugEnabled) {
            this.menu.resetScores(0);
            this.menu.resetScores(4);
        }
        // screenState starts at 0, so this call runs initMenus and enterMenuScreen.
        setScreen(4096);
        this.loop = new Thread(this);
        this.loop.start();
    }

    void stop() {
        // The loop is not interrupted; it sees the change at its next check and ends after the
        // current frame.
        this.loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // Ends once stop clears loop or a newer thread replaces it.
        while (this.loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            if (!this.paused) {
                // last advances even while paused, so resuming does not hand step the whole pause
                // as one dt.
                step((int) (now - last));
            }
            last = now;
            try {
                // Aims at one frame every 40 ms, sleeping at least 5 ms even after an overrun;
                // e.g. a 32 ms frame sleeps 8.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {}
        }
    }

    /** One frame of dt milliseconds: queued keys, the update, the drawing, then the exit check. */
    void step(int dt) {
        this.blinkTick += dt;
        int[] keys;
        // Keys are taken out under queueKey's lock, so keys arriving while this frame runs wait
        // for the next one.
        synchronized (this) {
            keys = new int[this.keyCount];
            System.arraycopy(this.keyQueue, 0, keys, 0, this.keyCount);
            this.keyCount = 0;
        }
        // 0 entries are releases: on the menu they clear flags, and on the game screen they are
        // ignored.
        for (int i = 0; i < keys.length; i++) {
            if (this.screenState == 8192) {
                if (keys[i] != 0) {
                    this.gameScreen.keyPressed();
                }
            } else if (keys[i] != 0) {
                this.menu.handleKeys(keys[i]);
            } else {
                this.menu.clearFlags(0);
            }
        }
        // Keys are routed by screenState alone, but with exitNow set the game screen is drawn and
        // the menu is neither updated nor drawn.
        if (this.screenState == 8192 || this.exitNow) {
            this.gameScreen.paint();
        } else {
            this.menu.update(dt);
            // The selected label that is wider than its row moves on one character every 200 ms
            // and starts again once its tail has been shown.
            if (this.menu.activeItemIndex >= 0) {
                this.menu.textScroll += dt;
                if (this.menu.textScroll >= 200) {
                    this.menu.textScroll = 0;
                    this.menu.lastDrawnIndex = this.menu.textReset ? this.menu.lastDrawnIndex + 1 : -1;
                }
            }
            this.menu.paint();
        }
        // Pushes the finished frame to the display now, instead of whenever the system gets to it.
        flushState();
        // The exit is checked after the frame is shown; stop lets the loop end once this step
        // returns.
        if (this.exitRequested) {
            stop();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Only copies the off-screen frame, so nothing is drawn before start creates it.
     */
    protected void paint(Graphics g) {
        if (this.frame != null) {
            g.drawImage(this.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Queues the key's bits: digit d is bit 16 + d, the rest follow handleKeys. */
    protected void keyPressed(int keyCode) {
        int bits = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            // e.g. digit 5 gives 1 << 21 = 0x200000.
            bits = 1 << (16 + keyCode - '0');
        } else if (keyCode == -6) {
            bits = 0x80;
        } else if (keyCode == -7) {
            bits = 0x40;
        } else if (keyCode == -8) {
            bits = 0x200;
        } else {
            // Game actions are asked for only when the code is not a digit or one of the three
            // codes above.
            switch (getGameAction(keyCode)) {
            case UP:
                bits = 0x1;
                break;
            case DOWN:
                bits = 0x2;
                break;
            case LEFT:
                bits = 0x4;
                break;
            case RIGHT:
                bits = 0x8;
                break;
            case FIRE:
                bits = 0x100;
                break;
            }
        }
        // Other keys have no meaning in the menu; the game screen takes any key.
        queueKey(bits != 0 ? bits : 0x10);
    }

    protected void keyReleased(int keyCode) {
        queueKey(0);
    }

    synchronized void queueKey(int bits) {
        // With 32 keys waiting, further keys are dropped until the next frame empties the queue.
        if (this.keyCount < this.keyQueue.length) {
            this.keyQueue[this.keyCount++] = bits;
        }
    }

    /** Reports the file and line when the condition is 0 or false. */
    static void assertAt(int condition, String file, int line) {
        // 0 fails; any other value passes.
        assertAt(condition != 0, file, line);
    }

    static void assertAt(boolean condition, String file, int line) {
        if (!condition) {
            // Only prints; execution carries on.
            System.out.println(new StringBuffer().append("assert failed: ").append(file).append(":").append(line).toString());
        }
    }

    void toggleSound() {
        this.soundOn = !this.soundOn;
    }

    /** Vibrates briefly when vibration is switched on, so the change can be felt. */
    void toggleVibrate() {
        this.vibrateOn = !this.vibrateOn;
        if (this.vibrateOn) {
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    /** Applies the settings that the menu shows: the size setting picks the font size. */
    void refresh() {
        // Size setting 1 gives the small font and any other value the medium one.
        this.font = new GameFont(this, this.sizeSetting == 1 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Turns off the overlays drawn over the game: the on-screen controls and the mirror. */
    void clearOverlays() {
        this.controlsOn = false;
        this.mirrorOn = false;
    }

    /** Clears the key state and the pending notice before a level starts. */
    void resetGame() {
        // Drops keys pressed before the level starts, under the same lock as queueKey.
        synchronized (this) {
            this.keyCount = 0;
        }
        this.inputMode = 0;
        this.idleTicks = 0;
        this.pendingStatus = false;
    }

    /** Makes level n the running level, with its palette. */
    void selectLevel(int n) {
        this.level = n;
        // A level outside the palette table keeps the previous palette.
        if (n >= 0 && n < this.palettes.length) {
            System.arraycopy(this.palettes[n], 0, this.currentPalette, 0, 9);
        }
    }

    /** Leaving the menu runs leaveMenuScreen and disposeMenus; coming back builds it again. */
    void setScreen(int screen) {
        // Only a change into or out of 4096 builds or tears down the menus. Moving between two
        // other screens only updates screenState.
        if (screen == 4096 && this.screenState != 4096) {
            this.menu.initMenus();
            this.menu.enterMenuScreen();
            this.exitNow = false;
        } else if (screen != 4096 && this.screenState == 4096) {
            this.menu.leaveMenuScreen();
            this.menu.disposeMenus();
            this.gameScreen.enter();
        }
        this.screenState = screen;
    }

    void setSoftKey(int id) {
        this.softKey = id;
    }

    /** Shows what is drawn so far now, while the canvas is on the display. */
    void flushState() {
        // serviceRepaints blocks until the queued paint has copied the frame.
        if (isShown()) {
            repaint();
            serviceRepaints();
        }
    }

    /** Clips the drawing to the area; nothing is erased. */
    void clipArea(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    void resetPanel() {
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.font.setColor(0xFFFFFF);
    }

    void fillRect(int x, int y, int w, int h, int rgb) {
        this.graphics.setColor(rgb);
        this.graphics.fillRect(x, y, w, h);
    }

    /** A filled circle of diameter size centred on x, y. */
    void drawDot(int x, int y, int size, int r, int g, int b) {
        this.graphics.setColor(r, g, b);
        // size >> 1 rounds down; e.g. size 7 centred on x 10 starts at 7.
        this.graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
    }

    void drawNumber(int x, int y, int anchor, boolean b, int value) {
        String s = String.valueOf(value);
        this.font.drawString(s, 0, s.length(), x, y, anchor);
    }

    /** A softkey is its label on a black box in a bottom corner; side 0 is the left one. */
    void drawSoftkey(int textId, int side) {
        String s = this.textTable.strings[textId];
        int w = this.font.measure(s, 0, s.length());
        // The box is 4 px wider than the label and 2 px taller than the font, with the label inset
        // 2 px. E.g. a 30 px label on a 176 px screen puts the right box at 142.
        fillRect(side == 0 ? 0 : this.screenWidth - w - 4, this.screenHeight - this.font.height() - 2, w + 4, this.font.height() + 2, 0);
        this.font.setColor(0xFFFFFF);
        this.font.drawString(s, 0, s.length(), side == 0 ? 2 : this.screenWidth - w - 2, this.screenHeight - this.font.height() - 1, 0);
    }

    /** That softkey's corner box, left blank. */
    void drawBlankSoftkey(int side) {
        // Unlike a labelled softkey, the blank box is always 24 px wide.
        fillRect(side == 0 ? 0 : this.screenWidth - 24, this.screenHeight - this.font.height() - 2, 24, this.font.height() + 2, 0);
    }

    /** The highlight bar behind the selected row, whose text starts at y. */
    void drawCursor(int y, boolean a, boolean b) {
        // Starts 3 px above the text, is 4 px taller than the font and leaves an 8 px margin on
        // each side.
        fillRect(8, y - 3, this.screenWidth - 16, this.font.height() + 4, 0x1C3F94);
    }

    /** The left arrow of a cycling setting. */
    void drawScrollLeft(int x, int y) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillTriangle(x, y, x + 5, y - 5, x + 5, y + 5);
    }

    /** The right arrow of a cycling setting. */
    void drawScrollRight(int x, int y) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillTriangle(x + 5, y, x, y - 5, x, y + 5);
    }

    void drawScrollUp(int x, int y) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillTriangle(x, y - 5, x - 5, y, x + 5, y);
    }

    void drawScrollDown(int x, int y) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillTriangle(x, y + 5, x - 5, y, x + 5, y);
    }

    /**
     * A missing resource is not cached, so every later call tries to load it again. id must be
     * below 600.
     */
    Image sprite(int id) {
        if (this.sprites[id] == null) {
            try {
                this.sprites[id] = Image.createImage(new StringBuffer().append("/sprites/").append(id).append(".png").toString());
            } catch (IOException e) {
                return null;
            }
        }
        return this.sprites[id];
    }

    void drawSprite(int id, int x, int y) {
        Image image = sprite(id);
        if (image != null) {
            this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    int spriteWidth(int id) {
        Image image = sprite(id);
        return image == null ? 0 : image.getWidth();
    }

    int spriteHeight(int id) {
        Image image = sprite(id);
        return image == null ? 0 : image.getHeight();
    }

    /** Loads sprite id and keeps it until hideItem or releaseAssets. */
    void setFlag(int id, boolean b) {
        sprite(id);
        // Marked as kept even when the image failed to load.
        this.keptSprites[id] = true;
    }

    void hideItem(int id) {
        // The next sprite call loads it again.
        this.sprites[id] = null;
        this.keptSprites[id] = false;
    }

    /** Drops the sprites that were loaded on first use and not kept. */
    void releaseCache() {
        for (int i = 0; i < this.sprites.length; i++) {
            // Kept sprites survive; any other one is loaded again on its next use.
            if (!this.keptSprites[i]) {
                this.sprites[i] = null;
            }
        }
    }

    void releaseAssets() {
        for (int i = 0; i < this.sprites.length; i++) {
            hideItem(i);
        }
    }

    /** A full turn is 65536; the result is scaled so that 16384 is 1.0. */
    int sinOf(int a) {
        // E.g. sinOf(16384), a quarter turn, is 16384; the cast truncates toward zero.
        return (int) (Math.sin(a * Math.PI / 32768.0) * 16384.0);
    }

    int cosOf(int a) {
        return (int) (Math.cos(a * Math.PI / 32768.0) * 16384.0);
    }

    int nextRandom() {
        return this.random.nextInt();
    }

    /** Slows v down by the time that has passed. */
    int damp(int v, int dt) {
        // E.g. v 1000 over a 40 ms frame becomes 1000 * 512 / 552 = 927.
        return v * 512 / (512 + dt);
    }

    /** The lowest set bit of x, or -1 when none is set. */
    int bitIndex(int x) {
        for (int i = 0; i < 32; i++) {
            if ((x & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    /** The highest set bit of x, or 0 when none is set. */
    int highestBit(int x) {
        // The loop stops above bit 0, so both 1 and 0 give 0.
        for (int i = 31; i > 0; i--) {
            if ((x & (1 << i)) != 0) {
                return i;
            }
        }
        return 0;
    }

    /** Reads the string file of the current language for the text table to parse. */
    void reloadStrings() {
        // E.g. code "EN" reads /lang/en.txt. A missing file leaves source empty, so every string
        // reads empty after reload.
        this.textTable.source = readText(new StringBuffer().append("/lang/").append(LanguageTable.languageCodes[LanguageTable.currentLanguage].toLowerCase()).append(".txt").toString());
    }

    /** Reads long text id into lines, one line an entry, at most max; returns the count. */
    int loadText(String[] lines, int id, int max) {
        String text = readText(new StringBuffer().append("/text/").append(id).append(".txt").toString());
        int count = 0;
        int pos = 0;
        // lines must have room for max entries. A trailing newline adds no empty entry, but two
        // newlines in a row give one.
        while (pos < text.length() && count < max) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            lines[count++] = text.substring(pos, end);
            pos = end + 1;
        }
        return count;
    }

    /** A UTF-8 resource as a string, with its carriage returns dropped; "" when it is missing. */
    String readText(String name) {
        StringBuffer sb = new StringBuffer();
        // Null when the resource does not exist.
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            return "";
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) >= 0) {
                // Dropping carriage returns lets files with CRLF endings split on newlines alone.
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            reader.close();
        } catch (IOException e) {}
        // After a read error, the text read so far is returned.
        return sb.toString();
    }
}
