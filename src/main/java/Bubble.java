import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bubble left behind by a dash: it rises from where it was made until its life runs out.
 */
public class Bubble {
    int x;
    int y;
    int life;
    private Image image;

    void init(int x, int y, Image image) {
        this.x = x;
        this.y = y;
        this.image = image;
        life = 20;
    }

    void update() {
        y -= 3;
        life--;
    }

    void draw(Graphics g, int scrollX, int scrollY) {
        g.drawImage(image, x - scrollX, y - scrollY, 0);
    }
}
