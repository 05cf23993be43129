import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts the game behind the start-up check and leaves it as the real start does: the check leaves
 * initState at 1, and launch() hides the start-up canvas, whose hideNotify advances it to 2. So this
 * sets initState 2 and calls XMIDlet.launch(), as the start-up canvas does once its phase ends.
 */
public class TryLauncher extends XMIDlet {
    protected void startApp() {
        if (instance != null) {
            return;
        }
        try {
            Field initState = GameCanvas.class.getDeclaredField("initState");
            initState.setAccessible(true);
            initState.setInt(null, 2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        instance = this;
        display = Display.getDisplay(this);
        prepareLaunch();
        launch();
    }
}
