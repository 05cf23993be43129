/*
 * Drives the ranking name entry and the saved settings through GameHost's reflection helpers.
 * enter() sets the mode, paints screen 3 so the name form appears, waits for the display to switch
 * to it, types the name and fires the chosen command inside GameHost.serially. The ranking test
 * reads three slots per mode from shared arrays: mode 0 uses 0–2, mode 1 uses 3–5 and mode 2 uses
 * 6–8. The settings test writes fields, saves two records, clears the values and relaunches, so
 * every restored value must come from storage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RankingTest {
    /** Opens the name entry for the mode and enters the name with OK (or cancel). */
    static void enter(int mode, String name, String command) throws Exception {
        GameHost.field("backgroundType").setInt(null, mode);
        GameHost.set("screenId", 3);
        GameHost.paint();
        final Form form = (Form) GameHost.get("rankForm");
        // The form can become current after the paint returns, so this polls up to 100 times at 30
        // ms, about 3 seconds, before the assertion below.
        for (int i = 0; i < 100 && XMIDlet.instance.display.getCurrent() != form; i++) {
            Thread.sleep(30);
        }
        assertTrue(XMIDlet.instance.display.getCurrent() == form);
        ((TextField) GameHost.field("nameField").get(null)).setString(name);
        // The command argument names a static field, "okCommand" or "cancelCommand", and the
        // matching Command is read from it.
        final Command ok = (Command) GameHost.field(command).get(null);
        GameHost.serially(new Runnable() {
            public void run() {
                GameHost.canvas.commandAction(ok, form);
            }
        });
    }

    /** OK ranks the score into the mode's table, below equal scores, and saves it. */
    @Test
    public void nameEntryRanksIntoTheModesTable() throws Exception {
        GameHost.launch();
        GameHost.toMenu();
        GameCanvas.chosenSpeed = 20000;
        enter(0, "AN", "okCommand");
        assertEquals(13, GameHost.screen());
        // Both arrays are fetched once and read again after later entries, so these checks rely on
        // each entry writing into the same arrays in place.
        int[] scores = GameHost.ints("rankScores");
        String[] names = (String[]) GameHost.get("rankNames");
        // A mode 0 entry of 20000 lands in slot 1, and the earlier 10000 moves down to slot 2.
        assertEquals(20000, scores[1]);
        assertEquals("AN", names[1]);
        assertEquals(10000, scores[2]);

        GameCanvas.chosenSpeed = 10000;
        // An empty name with OK is stored as the fixed default name. The equal 10000 goes below
        // the existing 10000, into slot 5.
        enter(1, "", "okCommand");
        assertArrayEquals(new int[] {30000, 10000, 10000}, new int[] {scores[3], scores[4], scores[5]});
        assertEquals("Người chơi", names[5]);

        // Mode 2 ranks by score rather than chosenSpeed, so 50 lands between 60 and 40 in slots
        // 6–8.
        GameHost.set("score", 50);
        enter(2, "SU", "okCommand");
        assertArrayEquals(new int[] {60, 50, 40}, new int[] {scores[6], scores[7], scores[8]});

        GameHost.set("score", 500);
        // Cancel returns to screen 1 and writes nothing, even for a score of 500 that would top
        // the table.
        enter(2, "NO", "cancelCommand");
        assertEquals(1, GameHost.screen());
        assertEquals(60, scores[6]);

        // A relaunch reloads the tables, so these two values show that the OK entries were saved.
        GameHost.launch();
        assertEquals(20000, GameHost.ints("rankScores")[1]);
        assertEquals("SU", ((String[]) GameHost.get("rankNames"))[7]);
    }

    /**
     * Settings, the second record and the first start survive a restart, and continue
     * resumes the save.
     */
    @Test
    public void settingsSurviveARestartAndContinueResumes() throws Exception {
        GameHost.launch();
        GameHost.toMenu();
        MenuTest.select(0);
        assertEquals(2, GameHost.screen());
        GameHost.field("energy").setInt(null, 7);
        int[] flags = GameHost.ints("unlockFlags");
        flags[0] = 9;
        flags[1] = -3;
        GameHost.field("savedMode").setInt(null, 0);
        GameHost.field("savedDepth").setInt(null, 17);
        GameHost.field("lastTotal").setInt(null, 4321);
        // saveSettings and saveSettingsEntry2 write two separate records. The fields are zeroed
        // afterwards, so values that survive the relaunch can only have come from those records.
        GameHost.call("saveSettings");
        GameHost.field("roundCount").setInt(null, 2);
        GameHost.call("saveSettingsEntry2");
        GameHost.field("energy").setInt(null, 0);
        GameHost.field("roundCount").setInt(null, 0);
        GameHost.field("confirmPending").setBoolean(null, true); // as a new process starts

        GameHost.launch();
        assertFalse(GameHost.field("confirmPending").getBoolean(null));
        assertEquals(7, GameHost.field("energy").getInt(null));
        assertEquals(9, GameHost.ints("unlockFlags")[0]);
        assertEquals(-3, GameHost.ints("unlockFlags")[1]);
        assertEquals(2, GameHost.field("roundCount").getInt(null));
        GameHost.toMenu();
        // Menu entry 1 is continue and leads to screen 4. From the saved depth 17 the test expects
        // depthIndex 2 and lap 1, and from lastTotal it expects chosenSpeed 4321.
        MenuTest.select(1);
        assertEquals(4, GameHost.screen());
        assertEquals(2, GameHost.num("depthIndex"));
        assertEquals(1, GameHost.num("lap"));
        assertEquals(4321, GameCanvas.chosenSpeed);
    }
}
