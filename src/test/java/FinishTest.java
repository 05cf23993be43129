import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class FinishTest {
    /** Clears depth 15 of the second lap of mode 0, which finishes the mode, then leaves screen 25. */
    static void finishAndLeave(int points) throws Exception {
        GameHost.launch();
        GameHost.toPlay();
        GameHost.set("depthIndex", 15);
        GameHost.set("lap", 1);
        GameHost.call("changeScreen", 21, 24, false);
        GameHost.paintWhile(24);
        assertEquals(25, GameHost.screen());
        GameHost.paint();
        GameCanvas.chosenSpeed = points;
        GameHost.keys(-6);
    }

    /** A finished mode goes to the name entry past the table's last score, else to the menu;
     * the exit prompt opens the link and quits. */
    @Test
    public void finishedModeRanksOrReturnsAndExitPromptQuits() throws Exception {
        final StringBuffer log = new StringBuffer();
        finishAndLeave(5000);
        assertEquals(3, GameHost.screen());
        assertEquals(0, GameHost.field("savedDepth").getInt(null));
        finishAndLeave(10);
        assertEquals(1, GameHost.screen());

        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        MenuTest.select(6);
        assertEquals(28, GameHost.screen());
        GameHost.paint();
        GameHost.keys(-6);
        for (int i = 0; i < 100 && log.toString().indexOf("http://localhost/") < 0; i++) {
            Thread.sleep(30);
        }
        assertTrue(log.toString(), log.toString().indexOf("http://localhost/") >= 0);
        assertTrue(log.toString(), log.toString().indexOf("notifyDestroyed") >= 0);
    }
}
