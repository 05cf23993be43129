/**
 * Text helpers for the info pages: wrapping to a pixel width in the game's font, and markers.
 */
public class TextUtil {
    /**
     * Lines of at most width pixels; a '\n' also ends a line.
     */
    static String[] wrapText(String text, int width) {
        return GameCanvas.wrapText(text, width, '\n');
    }

    /**
     * Every occurrence of marker replaced by value.
     */
    static String replace(String text, String marker, String value) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(marker, from)) >= 0) {
            out.append(text.substring(from, at)).append(value);
            from = at + marker.length();
        }
        return out.append(text.substring(from)).toString();
    }
}
