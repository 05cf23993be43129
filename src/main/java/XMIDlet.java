import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. startApp shows the start-up canvas and starts its thread; when the start-up
 * phase ends, that canvas calls prepareLaunch and launch, which make the game canvas current.
 */
public class XMIDlet extends MIDlet {
    static XMIDlet instance;
    Display display;
    GameCanvas canvas;

    protected void startApp() {
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        new GameCanvas(this).startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The about page shows the MIDlet's own name, version and vendor.
     */
    void prepareLaunch() {
        GameCanvas.aboutText = getAppProperty("MIDlet-Name") + "\n" + getAppProperty("MIDlet-Version") + "\n"
                + getAppProperty("MIDlet-Vendor");
    }

    void launch() {
        canvas = new GameCanvas();
        display.setCurrent(canvas);
    }

    static void quit() {
        instance.notifyDestroyed();
    }

    void openLink(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
