/*
 * Stand-in for the portal SDK's GameHost interface, which is outside code that cannot be had
 * here. It declares only the callbacks that the game implements for the portal.
 */
package portal.sdk.core.api;

import javax.microedition.lcdui.Display;

public interface GameHost {

    String getLanguageCode();

    String getAppProperty2(String property);

    Display getDisplay();

    void pauseAndQuit();

    void openPlatformUrl(String url);
}
