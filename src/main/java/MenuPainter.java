/**
 * The small animation of the difficulty and stage browsers: sprite 588, bobbing up and down and
 * swaying sideways once a second. initMenus loads the sprite and disposeMenus releases it.
 */
class MenuPainter {

    GameCanvas game;
    int angle;

    void load() {
        this.angle = 0;
    }

    void advance(int dt, boolean b) {
        // One full turn a second; e.g. a 40 ms frame adds 2621, wrapped to 0-65535.
        this.angle = this.angle + dt * 65536 / 1000 & 0xFFFF;
    }

    void drawAt(int x, int y, boolean b) {
        int dx = this.game.cosOf(this.angle) * 3 >> 14;
        // Twice the angle makes the bob run twice a second against one sway; each moves at most 3
        // px.
        int dy = this.game.sinOf(this.angle << 1) * 3 >> 14;
        this.game.drawSprite(588, x + 3 + dx, y + 3 + dy);
    }
}
