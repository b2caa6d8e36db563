import javax.microedition.rms.RecordStore;

/*
 * Stand-in for the game screen (screen 8192). The gameplay itself is not in this code and would
 * outgrow all its callers: this screen only shows what the menu handed over, the mode, the level
 * and in pack mode the size of the stored pack, and any key returns to the menu.
 */
class GameScreen {

    GameCanvas game;
    int packSize;

    GameScreen(GameCanvas game) {
        this.game = game;
    }

    void enter() {
        this.packSize = -1;
        if (this.game.packMode && this.game.resumeMode) {
            try {
                RecordStore rs = RecordStore.openRecordStore("download", false);
                this.packSize = rs.getRecordSize(1);
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    void keyPressed() {
        this.game.setScreen(4096);
    }

    void paint() {
        this.game.resetPanel();
        this.game.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight, 0);
        String[] lines = new String[4];
        lines[0] = "Game screen";
        if (this.game.randomMode) {
            lines[1] = this.game.textTable.strings[this.game.difficulty == 0 ? 68 : 69];
            lines[2] = new StringBuffer().append("Difficulty ").append(this.game.difficulty).toString();
        } else if (this.game.resumeMode) {
            lines[1] = "Pack mode";
            lines[2] = new StringBuffer().append("Stored pack: ").append(this.packSize).append(" bytes").toString();
        } else {
            lines[1] = this.game.textTable.strings[70 + this.game.level];
            lines[2] = this.game.textTable.strings[102 + this.game.level];
        }
        lines[3] = "Press any key";
        for (int i = 0; i < lines.length; i++) {
            this.game.font.drawString(lines[i], 0, lines[i].length(), this.game.screenWidth >> 1, 40 + i * 30, 1);
        }
    }
}
