import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts the game behind the start-up check: it sets the state that the check leaves (initState 1)
 * and calls XMIDlet.launch(), as the start-up canvas does once its phase ends.
 */
public class TryLauncher extends XMIDlet {
    protected void startApp() {
        if (instance != null) {
            return;
        }
        try {
            Field initState = GameCanvas.class.getDeclaredField("initState");
            initState.setAccessible(true);
            initState.setInt(null, 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        instance = this;
        display = Display.getDisplay(this);
        prepareLaunch();
        launch();
    }
}
