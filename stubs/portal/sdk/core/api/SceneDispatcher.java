/*
 * Stand-in for the portal SDK's SceneDispatcher, which is outside code that cannot be had here.
 * Scene 0 is one plain screen on the host's display: the host's language code and MIDlet-Name,
 * with Open (the JAD's MIDlet-Info-URL handed to the platform), Exit (the host pauses and quits)
 * and Back (the game's screen again).
 */
package portal.sdk.core.api;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SceneDispatcher implements CommandListener {

    public static SceneDispatcher current = new SceneDispatcher();

    GameHost host;
    Displayable previous;
    Command open = new Command("Open", Command.SCREEN, 1);
    Command exit = new Command("Exit", Command.EXIT, 2);
    Command back = new Command("Back", Command.BACK, 3);

    public void show(GameHost host) {
        this.host = host;
    }

    public void show(int scene, Object arg) {
        this.previous = this.host.getDisplay().getCurrent();
        Form form = new Form("More games");
        form.append(new StringBuffer().append("Language: ").append(this.host.getLanguageCode()).append("\n").toString());
        form.append(this.host.getAppProperty2("MIDlet-Name"));
        form.addCommand(this.open);
        form.addCommand(this.exit);
        form.addCommand(this.back);
        form.setCommandListener(this);
        this.host.getDisplay().setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.open) {
            this.host.openPlatformUrl(this.host.getAppProperty2("MIDlet-Info-URL"));
        } else if (c == this.exit) {
            this.host.pauseAndQuit();
        } else if (c == this.back) {
            this.host.getDisplay().setCurrent(this.previous);
        }
    }
}
