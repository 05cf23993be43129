/*
 * Checks the game's pure rules against one game launched once for the whole class: box overlap,
 * reading the pack's tables, stage fish counts, text wrapping and the page count of the about
 * text. The stage, wrap and page tests change static fields such as fishCount and aboutText in
 * that shared game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void game() throws Exception {
        GameHost.launch();
    }

    @Test
    public void boxesOverlapWhenTheirEdgesTouch() {
        // Edges count as touching. The first box spans x 0 to 10, so a box starting at x 10
        // overlaps and one starting at 11 leaves a one-pixel gap. A box at y -6 with height 5 ends
        // at -1, short of 0.
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, -5, 10, 5, 5));
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 0, -6, 5, 5));
    }

    /** The pack's tables read back as src/pak lays them out. */
    @Test
    public void packTablesReadBackTheirRecords() throws Exception {
        PakFile pak = new PakFile("/oe_360.pak", true);
        // The expected size is written as 2 + 27 * 11, that is 299 bytes.
        assertEquals(2 + 27 * 11, pak.readFile("/stage.dat").length);
        // indexOf reports a missing entry as -1.
        assertEquals(-1, pak.indexOf("/missing"));
        assertTrue(pak.getText("/npc.das").startsWith("small|/M3.png|/M3.crd|"));
        // Stage row 26 is the last of the 27 rows counted above.
        assertEquals(3000, GameHost.call("readStageField", 26, 1));
        assertEquals(2, GameHost.call("readStageField", 26, 6));
        assertEquals(7, GameHost.call("readNpcField", 14, 2));
        assertEquals(4, GameHost.call("readNpcField", 22, 6));
        assertEquals("/item.crd", ((String[]) GameHost.field("npcAnimations").get(null))[25]);
    }

    /** Fish groups take their share of the stage's fish, rounded down, and the total follows. */
    @Test
    public void stageSharesRoundDownAndSetTheFishCount() throws Exception {
        // Stage 3 gives 10 fish, and the effects array gets one slot per fish.
        GameHost.call("loadStage", 3);
        assertEquals(10, GameHost.num("fishCount"));
        assertEquals(4, GameHost.num("countLow"));
        assertEquals(1, GameHost.num("countRare"));
        assertEquals(10, ((Effect[]) GameHost.get("effects")).length);
        // With fishCount forced to 7, the group shares round down to 1, 1, 2 and 1. fishCount then
        // becomes their sum, 5, so the rounded-off fish are dropped.
        GameHost.set("fishCount", 7);
        GameHost.call("computeGroupCounts", 1);
        assertEquals(1, GameHost.num("countLow"));
        assertEquals(2, GameHost.num("countHigh"));
        assertEquals(1 + 1 + 2 + 1, GameHost.num("fishCount"));
    }

    @Test
    public void wrapBreaksAtTheSeparatorAndAtTheWidth() {
        assertArrayEquals(new String[] {"ab", "c"}, GameCanvas.wrapText("ab|c", 200, '|'));
        // Two separators in a row produce an empty line between them.
        assertArrayEquals(new String[] {"a", "", "b"}, GameCanvas.wrapText("a||b", 200, '|'));
        // Forty "m" characters cannot fit in 60 pixels, so the text must break, and the first line
        // must fit when measured with smallFont.
        String[] lines = GameCanvas.wrapText("mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm", 60, '\n');
        assertTrue(lines.length > 1);
        assertTrue(GameCanvas.smallFont.stringWidth(lines[0]) <= 60);
    }

    /** A text that fills its pages exactly has no empty page after them. */
    @Test
    public void exactlyFullPagesAddNoEmptyPage() throws Exception {
        // A page holds 280 divided by the font height in lines. With a height of 14 that is 20
        // lines per page: 40 lines are expected to give pageCount 1, and 41 lines give 2.
        int perPage = 280 / GameCanvas.smallFont.getHeight();
        StringBuffer text = new StringBuffer("0");
        for (int i = 1; i < 2 * perPage; i++) {
            text.append('\n').append(i);
        }
        GameHost.field("aboutText").set(null, text.toString());
        GameHost.set("screenId", 14);
        // Painting screen 14 recomputes pageCount from aboutText. The second paint reuses the
        // screen and only the text changes.
        GameHost.paint();
        assertEquals(1, GameHost.num("pageCount"));
        GameHost.field("aboutText").set(null, text.append("\nlast").toString());
        GameHost.paint();
        assertEquals(2, GameHost.num("pageCount"));
    }
}
