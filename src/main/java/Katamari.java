import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the full-screen canvas, shows it and starts its frame
 * loop; a start after a pause resumes the loop and shows the pending-status notice. The JAD
 * attribute "Debug: on" sets GameMenu.debugEnabled.
 */
public class Katamari extends MIDlet {

    public static MIDlet midlet;

    GameCanvas canvas;

    public void startApp() {
        // startApp runs again after pauseApp. The canvas and its loop already exist, so the loop
        // is only resumed and the notice flagged.
        if (this.canvas != null) {
            this.canvas.pendingStatus = true;
            this.canvas.setPaused(false);
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }
        midlet = this;
        GameCanvas.midlet = this;
        GameMenu.debugEnabled = "on".equals(getAppProperty("Debug"));
        this.canvas = new GameCanvas();
        this.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    public void pauseApp() {
        this.canvas.setPaused(true);
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.stop();
    }
}
