import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    @Before
    public void play() throws Exception {
        GameHost.launch();
        GameHost.toPlay();
    }

    /** Waits, painting as the device does, until the field holds more than it did. */
    static void waitForRise(String name, int from) throws Exception {
        for (int i = 0; i < 100 && GameHost.num(name) <= from; i++) {
            GameHost.paint();
            Thread.sleep(30);
        }
    }

    /** Puts fish 0 of the given size class on the player. */
    static void fishOnPlayer(int sizeClass) throws Exception {
        Sprite fish = ((Sprite[]) GameHost.get("sprites"))[0];
        fish.sizeClass = sizeClass;
        fish.speed = 0;
        GameHost.ints("fishX")[0] = GameHost.num("playerX");
        GameHost.ints("fishY")[0] = GameHost.num("playerY");
    }

    /** Closes the tutorial dialog of depth 1; the fish then keep clear of the player. */
    static void closeTutorial() throws Exception {
        for (int i = 0; i < 100 && !GameHost.canvas.dialogOpen; i++) {
            Thread.sleep(30);
        }
        GameHost.keys(-4);
        assertTrue(GameHost.canvas.dialogOpen);
        GameHost.keys(42);
        assertFalse(GameHost.canvas.dialogOpen);
        Sprite[] fish = (Sprite[]) GameHost.get("sprites");
        for (int i = 0; i < fish.length; i++) {
            fish[i].sizeClass = 7;
        }
    }

    /** The map screen loaded depth 1 from the pack, saved the game, and play began. */
    @Test
    public void mapScreenLoadsTheStageAndSaves() throws Exception {
        assertEquals(1, GameHost.num("depthIndex"));
        assertEquals(70 + 115 + 170, GameHost.field("stageGoal").getInt(null));
        assertEquals(10, GameHost.num("fishCount"));
        assertEquals(10, ((Sprite[]) GameHost.get("sprites")).length);
        Sprite[] enemies = (Sprite[]) GameHost.get("enemies");
        assertEquals(15, enemies[1].kind);
        assertEquals(21, enemies[2].kind);
        assertEquals(0, enemies[4].kind);
        assertEquals(1, GameHost.num("savedDepth"));
    }

    /** Moving, dashing, the two items, the tutorial dialog, and eating a smaller fish. */
    @Test
    public void playerMovesDashesUsesItemsAndEats() throws Exception {
        closeTutorial();
        int x = GameHost.num("playerX");
        GameHost.serially(new Runnable() {
            public void run() {
                GameHost.canvas.keyPressed(-4);
            }
        });
        waitForRise("playerX", x + 10);
        assertTrue(GameHost.num("playerX") > x + 10);
        GameHost.keys(-5);
        assertTrue(GameHost.canvas.dashing);

        int[] items = GameHost.ints("unlockFlags");
        items[0] = 2;
        items[1] = 2;
        GameHost.keys(49);
        assertTrue(GameHost.field("timeStopped").getBoolean(null));
        assertEquals(1, items[0]);
        GameHost.keys(51);
        assertTrue((Boolean) GameHost.get("transforming"));
        assertEquals(5, GameHost.num("playerForm"));
        assertEquals(1, items[1]);

        int points = GameCanvas.chosenSpeed;
        fishOnPlayer(0);
        waitForRise("collectedScore", 0);
        assertEquals(10, GameHost.num("collectedScore"));
        assertEquals(points + 10, GameCanvas.chosenSpeed);
    }

    /** A bigger fish costs a life; at none left, game over goes to the energy shop, then the menu. */
    @Test
    public void biggerFishCostsLivesUntilGameOver() throws Exception {
        closeTutorial();
        GameHost.field("energy").setInt(null, 1);
        GameHost.set("recovering", false);
        fishOnPlayer(3);
        GameHost.paintWhile(21);
        assertEquals(8, GameHost.screen());
        assertEquals(-1, GameHost.field("energy").getInt(null));
        GameHost.paint();
        GameHost.keys(-7);
        assertEquals(21, GameHost.screen());
        GameHost.paintWhile(21);
        assertEquals(1, GameHost.screen());
    }

    /** Reaching the stage's score clears it: screen 24, then the map of the next depth. */
    @Test
    public void stageClearLeadsToTheNextDepth() throws Exception {
        closeTutorial();
        GameHost.set("collectedScore", GameHost.field("stageGoal").getInt(null) - 5);
        fishOnPlayer(0);
        GameHost.set("playerForm", 2);
        GameHost.paintWhile(21);
        assertEquals(24, GameHost.screen());
        GameHost.paintWhile(24);
        assertEquals(4, GameHost.screen());
        assertEquals(2, GameHost.num("depthIndex"));
    }

    /** Ink (17), lightning (21), poison (14) and a bomb (22) each act when the player touches them. */
    @Test
    public void itemsActOnContact() throws Exception {
        closeTutorial();
        GameHost.set("recovering", false);
        int energy = GameHost.field("energy").getInt(null);
        String[] effects = {"inkActive", "boostActive", "stunned", "paused"};
        int[] kinds = {17, 21, 14, 22};
        for (int k = 0; k < kinds.length; k++) {
            Sprite item = ((Sprite[]) GameHost.get("enemies"))[0];
            item.kind = kinds[k];
            item.speed = 0;
            item.hit = false;
            GameHost.ints("enemyX")[0] = GameHost.num("playerX");
            GameHost.ints("enemyY")[0] = GameHost.num("playerY");
            ((boolean[]) GameHost.get("enemyActive"))[0] = true;
            for (int i = 0; i < 100 && !GameHost.field(effects[k]).getBoolean(GameHost.canvas); i++) {
                Thread.sleep(30);
            }
            assertTrue(effects[k], GameHost.field(effects[k]).getBoolean(GameHost.canvas));
        }
        assertEquals(energy - 1, GameHost.field("energy").getInt(null));
    }

    /** The in-game menu resumes, toggles music and goes back to the main menu. */
    @Test
    public void inGameMenuResumesTogglesMusicAndQuitsToMenu() throws Exception {
        closeTutorial();
        GameHost.field("cursorButton").setInt(null, 0);
        GameHost.keys(-7);
        assertEquals(11, GameHost.screen());
        GameHost.keys(-5);
        GameHost.paintWhile(11);
        assertEquals(21, GameHost.screen());
        GameHost.keys(-7, -2, -2);
        boolean music = GameHost.canvas.musicOn;
        GameHost.keys(-5);
        assertEquals(!music, GameHost.canvas.musicOn);
        GameHost.keys(-2, -5);
        GameHost.paintWhile(11);
        assertEquals(1, GameHost.screen());
    }

    /** Hiding the canvas pauses on screen 17; any key resumes the screen and the music. */
    @Test
    public void hidingPausesAndAnyKeyResumes() throws Exception {
        GameHost.canvas.musicOn = true;
        GameHost.canvas.hideNotify();
        assertEquals(17, GameHost.screen());
        assertFalse(GameHost.canvas.musicOn);
        GameHost.paint();
        GameHost.canvas.showNotify();
        GameHost.keys(-5);
        assertEquals(21, GameHost.screen());
        assertTrue(GameHost.canvas.musicOn);
    }
}
