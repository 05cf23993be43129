/*
 * Tests the shops reached from screen 19, which pay with points held in chosenSpeed, and the
 * screens that ask for billing. buy() first tries with one point short and expects the screen to
 * stay with actionPending set. It then retries with enough points, expects exactly the price to be
 * taken and expects the "after" screen. The billing screens grant nothing because
 * SaveData.requestUnlock always returns false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    static void points(int value) {
        GameCanvas.chosenSpeed = value;
    }

    /** Buys at the shop on screen, or fails to, and checks where that leads. */
    static void buy(int screen, int price, int after) throws Exception {
        GameHost.waitFor(screen);
        GameHost.paint();
        // Gives price - 1 points, one short, so the purchase must be refused.
        points(price - 1);
        GameHost.keys(-6);
        assertEquals(screen, GameHost.screen());
        assertTrue(GameHost.field("actionPending").getBoolean(null));
        GameHost.paint();
        // Gives price + 7 points, so a balance of exactly 7 afterwards proves that exactly the
        // price was charged.
        points(price + 7);
        GameHost.keys(-6);
        assertEquals(7, GameCanvas.chosenSpeed);
        assertEquals(after, GameHost.screen());
    }

    /** The selector's shops pay with points; the pack and the unlocks get an unpaid answer. */
    @Test
    public void shopsPayWithPointsAndBillingAnswersUnpaid() throws Exception {
        GameHost.launch();
        GameHost.toPlay();
        PlayTest.closeTutorial();
        int[] items = GameHost.ints("unlockFlags");
        // The clone keeps the starting counts, while items stays the live array that the shops
        // update.
        int[] before = (int[]) items.clone();
        GameHost.keys(-6);
        assertEquals(19, GameHost.screen());
        GameHost.paint();
        GameHost.field("highlightIndex").setInt(null, 3);
        GameHost.keys(-2, -5);
        buy(9, 5000, 21);
        // Shop 9 adds 10 to flag 1, shop 10 adds 10 to flag 0 and shop 27 adds 5 energy.
        assertEquals(before[1] + 10, items[1]);
        GameHost.keys(-6, -2, -5);
        buy(10, 5000, 21);
        assertEquals(before[0] + 10, items[0]);
        int energy = GameHost.field("energy").getInt(null);
        GameHost.keys(-6, -2, -5);
        buy(27, 3000, 21);
        assertEquals(energy + 5, GameHost.field("energy").getInt(null));

        // Setting prevScreen to 21 first makes shop 8 return to screen 21 after the purchase.
        GameHost.field("prevScreen").setInt(null, 21);
        GameHost.call("changeScreen", 21, 8, false);
        buy(8, 3000, 21);
        assertEquals(3, GameHost.field("energy").getInt(null));

        GameHost.keys(-6);
        GameHost.field("highlightIndex").setInt(null, 0);
        GameHost.keys(-5);
        // Highlight 0 leads to screen 26. Answering there goes back to 21, but flag 0 is unchanged
        // because the billing answer is unpaid.
        assertEquals(26, GameHost.screen());
        GameHost.paint();
        GameHost.keys(-6);
        assertEquals(21, GameHost.screen());
        assertEquals(before[0] + 10, items[0]);

        // Flags 2 and 4 are zeroed so that any grant would show. Screen 5 falls back to screen 2,
        // and screen 7 falls back to prevScreen 1; both leave their flag at 0.
        items[2] = 0;
        items[4] = 0;
        GameHost.call("changeScreen", 21, 5, false);
        GameHost.paint();
        GameHost.keys(-6);
        assertEquals(2, GameHost.screen());
        assertEquals(0, items[2]);
        GameHost.field("prevScreen").setInt(null, 1);
        GameHost.call("changeScreen", 2, 7, false);
        GameHost.paint();
        GameHost.keys(-6);
        assertEquals(1, GameHost.screen());
        assertEquals(0, items[4]);
    }
}
