/**
 * Stand-in for the operator's SMS billing, which can't be had here. Every purchase request answers
 * unpaid; the texts are the price notes that the shop pages append ("####" is the item's name).
 */
public class SaveData {
    static boolean extraMenuUnlocked;
    static boolean exitPrompt;
    static String exitLink = "http://localhost/";
    static String infoText = "\nB\u1ea5m ph\u00edm tr\u00e1i \u0111\u1ec3 ####.";
    static String modeInfo = "\nPh\u00ed: 1 tin nh\u1eafn.";
    static String registerInfo = "\nPh\u00ed: 1 tin nh\u1eafn.";
    static String challengeValue = "\nPh\u00ed: 1 tin nh\u1eafn.";
    static String challengeSuffix = "\nB\u1ea5m ph\u00edm tr\u00e1i \u0111\u1ec3 ####.";

    /**
     * The operator's menu extras stay off; the exit prompt with its link is on.
     */
    static void init() {
        extraMenuUnlocked = false;
        exitPrompt = true;
    }

    /**
     * Asks the operator to charge for item kind; with no operator here the answer is always unpaid.
     */
    static boolean requestUnlock(int kind) {
        return false;
    }
}
