/*
 * Drives the main menu and the screens it opens through GameHost, which runs the game in the
 * emulator and reaches the canvas's private fields by reflection. Before every test, menu makes a
 * new canvas and waits for screen 1, the main menu. Each assertion reads state right after a key
 * or tap call returns. Static fields, set with a null receiver, outlive the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void menu() throws Exception {
        GameHost.launch();
        GameHost.toMenu();
    }

    /** Selects an entry of the main menu, counted from the top. */
    static void select(int entry) {
        // Seven up presses reach entry 0 from any of the seven entries.
        GameHost.keys(-1, -1, -1, -1, -1, -1, -1);
        for (int i = 0; i < entry; i++) {
            GameHost.keys(-2);
        }
        GameHost.keys(-5);
    }

    /** The cursor scrolls over the seven entries, and each entry opens its screen. */
    @Test
    public void mainMenuScrollsAndOpensItsEntries() throws Exception {
        // savedDepth is static, so a value left by an earlier test would carry over.
        GameHost.field("savedDepth").setInt(null, 0);
        GameHost.keys(-2, -2, -2, -2, -2, -2, -2);
        // Row 3 plus offset 3 is entry 6: the seventh down press stops there instead of wrapping.
        assertEquals(3, GameHost.num("cursorRow"));
        assertEquals(3, GameHost.num("menuOffset"));
        GameHost.paint();
        // Each pair is an entry and the screen it opens; entries 3 and 6 are checked apart.
        int[][] opens = {{0, 2}, {1, 18}, {2, 13}, {4, 14}, {5, 15}};
        for (int i = 0; i < opens.length; i++) {
            select(opens[i][0]);
            assertEquals(opens[i][1], GameHost.screen());
            GameHost.paint();
            GameHost.keys(-7);
            assertEquals(1, GameHost.screen());
        }
        boolean music = GameHost.canvas.musicOn;
        select(3);
        assertEquals(!music, GameHost.canvas.musicOn);
        // menuOrder[3] follows the setting: 5 if music was on before the press, else 4.
        assertEquals(music ? 5 : 4, ((byte[]) GameHost.get("menuOrder"))[3]);
        select(6);
        assertEquals(28, GameHost.screen());
        assertTrue(RecordStore.openRecordStore("FishSMS", false).getNumRecords() == 1);
    }

    /** Three modes, the cursor wraps, locked modes go to their unlock screens. */
    @Test
    public void modeSelectStartsModesAndSendsLockedOnesToUnlock() throws Exception {
        select(0);
        // Up from mode 0 wraps to mode 2; down wraps back to 0.
        GameHost.keys(-1);
        assertEquals(2, GameHost.num("backgroundType"));
        GameHost.keys(-2);
        assertEquals(0, GameHost.num("backgroundType"));
        // ints returns the live array, so zeroing these flags locks modes 1 and 2 in the running
        // game.
        int[] flags = GameHost.ints("unlockFlags");
        flags[2] = 0;
        flags[3] = 0;
        GameHost.keys(-2, -5);
        assertEquals(5, GameHost.screen());
        assertEquals(16, GameHost.num("depthIndex"));
        GameHost.paint();
        GameHost.keys(-7);
        GameHost.keys(-2, -5);
        assertEquals(6, GameHost.screen());
        assertEquals(26, GameHost.num("depthIndex"));
        GameHost.paint();
        // Leaving an unlock screen returns to mode select, not the menu.
        GameHost.keys(-7);
        assertEquals(2, GameHost.screen());
        // Flag 2 alone unlocks mode 1, which then starts.
        flags[2] = 1;
        GameHost.keys(-1, -5);
        assertTrue(((boolean[]) GameHost.get("buttonActive"))[1]);
        GameHost.paintWhile(2);
        assertEquals(4, GameHost.screen());
        assertEquals(16, GameHost.num("depthIndex"));
    }

    /** Three tables, one per mode, switched with left and right. */
    @Test
    public void rankingShowsThreeTables() throws Exception {
        select(2);
        assertEquals(13, GameHost.screen());
        assertEquals(30000, GameHost.ints("rankScores")[0]);
        // -4 steps forward with wrap (0, 1, 2, 0); -3 steps back, 0 to 2.
        int[] expected = {1, 2, 0, 2};
        int[] keys = {-4, -4, -4, -3};
        for (int i = 0; i < keys.length; i++) {
            GameHost.keys(keys[i]);
            GameHost.paint();
            assertEquals(expected[i], GameHost.num("rankTable"));
        }
    }

    /** Info pages page with keys 3 and 4 within their page count. */
    @Test
    public void infoPagesPageWithinTheirCount() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        GameHost.field("aboutText").set(null, text.toString());
        select(4);
        GameHost.paint();
        // pageCount holds the last page index: extra -4 presses stop there, and -3 goes back one.
        int last = GameHost.num("pageCount");
        assertTrue(last >= 1);
        for (int i = 0; i < last + 2; i++) {
            GameHost.keys(-4);
            GameHost.paint();
        }
        assertEquals(last, GameHost.num("pageIndex"));
        GameHost.keys(-3);
        assertEquals(last - 1, GameHost.num("pageIndex"));
        GameHost.keys(-7);
        // Entry 5 starts on page 0, not where the about page stopped.
        select(5);
        GameHost.paint();
        assertEquals(0, GameHost.num("pageIndex"));
    }

    /** Touch drives the menu, the ranking, the mode select, play, the shop selector and
     * the in-game menu. */
    @Test
    public void touchDrivesMenusAndPlay() throws Exception {
        GameHost.press(100, 242);
        assertEquals(13, GameHost.screen());
        // On the ranking, a tap at x 60 steps back from table 0 to 2.
        GameHost.press(60, 240);
        assertEquals(2, GameHost.num("rankTable"));
        GameHost.press(235, 315);
        assertEquals(1, GameHost.screen());
        GameHost.press(100, 198);
        assertEquals(2, GameHost.screen());
        GameHost.press(100, 250);
        assertEquals(2, GameHost.num("backgroundType"));
        GameHost.press(100, 40);
        assertEquals(0, GameHost.num("backgroundType"));
        GameHost.keys(-5);
        GameHost.paintWhile(2);
        GameHost.waitFor(21);
        // Waits for the tutorial dialog; a tap at y 265 closes it.
        for (int i = 0; i < 100 && !GameHost.canvas.dialogOpen; i++) {
            Thread.sleep(30);
        }
        GameHost.press(100, 265);
        assertFalse(GameHost.canvas.dialogOpen);
        GameHost.paint();
        // Screen position is world position minus scroll; tapping the player there starts a dash.
        int x = GameHost.num("playerX") - GameHost.num("scrollX");
        int y = GameHost.num("playerY") - GameHost.num("scrollY");
        GameHost.press(x, y);
        assertTrue(GameHost.canvas.dashing);
        GameHost.press(x, y - 60);
        assertTrue(GameHost.canvas.upPressed);
        // Releasing the pointer anywhere then starts slowing.
        GameHost.serially(new Runnable() {
            public void run() {
                GameHost.canvas.pointerReleased(0, 0);
            }
        });
        assertTrue((Boolean) GameHost.get("slowing"));

        // Bottom-left opens screen 19, where a tap at y 170 sets highlightIndex 2.
        GameHost.press(5, 315);
        assertEquals(19, GameHost.screen());
        GameHost.press(100, 170);
        assertEquals(2, GameHost.field("highlightIndex").getInt(null));
        GameHost.press(235, 315);
        assertEquals(21, GameHost.screen());

        GameHost.press(235, 315);
        assertEquals(11, GameHost.screen());
        GameHost.press(150, 130);
        assertEquals(1, GameHost.field("cursorButton").getInt(null));
    }
}
