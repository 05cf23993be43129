import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The score popup of an eaten fish or item: it shows its value in the digit strip handed to draw
 * (12x17 cells, 0 to 9), rises from where it started and ends 30 pixels higher.
 */
public class Effect {
    int x;
    int y;
    int startX;
    int startY;
    int popupValue;
    boolean active;

    void draw(Graphics g, Image digits) {
        String value = String.valueOf(popupValue);
        for (int i = 0; i < value.length(); i++) {
            g.drawRegion(digits, (value.charAt(i) - '0') * 12, 0, 12, 17, 0, x + i * 12, y, 0);
        }
        y -= 2;
        if (startY - y >= 30) {
            active = false;
        }
    }
}
