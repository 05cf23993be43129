/*
 * Checks start-up two ways. The first test runs the real XMIDlet in a separate headless
 * MicroEmulator JVM with in-memory RMS and reads its combined output. It stops when
 * destroyMIDletContext appears or after 15 seconds, then requires notifyDestroyed in the output.
 * The second test starts past the check with GameHost.launch and walks from splash screen 12
 * through the sound prompt to menu screen 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class StartUpTest {
    /** Started as users start it, the check finds no /_bb and ends the MIDlet. */
    @Test
    public void startUpCheckEndsTheMidletWithoutItsResource() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
                "--rms", "memory", "--appclassloader", "system", "XMIDlet");
        Process process = builder.redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 15000;
        // Only bytes reported by available() are read, so a silent child cannot block the loop
        // past the 15-second deadline.
        while (System.currentTimeMillis() < end && !out.toString("UTF-8").contains("destroyMIDletContext")) {
            while (in.available() > 0) {
                out.write(in.read());
            }
            Thread.sleep(50);
        }
        // The child is destroyed before the assertion so that a hung emulator does not outlive the
        // test. The whole output is the failure message.
        process.destroy();
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("notifyDestroyed"));
    }

    /** Behind the check: splash, sound prompt, intro, main menu. */
    @Test
    public void splashAsksForSoundThenIntroThenMenu() throws Exception {
        GameCanvas canvas = GameHost.launch();
        GameHost.waitFor(12);
        assertTrue(XMIDlet.instance.display.getCurrent() == canvas);
        GameHost.paint();
        // Key -6 on the splash turns music on and moves to screen 16. Key -7 there reaches menu 1,
        // and menuOrder[3] is then expected to be 4.
        GameHost.keys(-6);
        assertEquals(16, GameHost.screen());
        assertTrue(canvas.musicOn);
        GameHost.paint();
        GameHost.keys(-7);
        assertEquals(1, GameHost.screen());
        assertEquals(4, ((byte[]) GameHost.get("menuOrder"))[3]);

        GameHost.launch();
        GameHost.waitFor(12);
        // On a fresh launch, key -7 at the splash leaves music off, and menuOrder[3] is then
        // expected to be 5.
        GameHost.keys(-7);
        assertTrue(!GameHost.canvas.musicOn);
        assertEquals(5, ((byte[]) GameHost.get("menuOrder"))[3]);
        GameHost.waitFor(1);
    }
}
