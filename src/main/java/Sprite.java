import javax.microedition.lcdui.Graphics;

/**
 * One fish or item of the play screen, set up from its NPC record, drawn by its MenuItem at its
 * screen position.
 */
public class Sprite {
    int kind;
    int speed;
    int sizeClass;
    int fleeFlag;
    int points;
    int popupValue;
    int direction;
    int turnTimer;
    int fleeTimer;
    int offset;
    boolean hit;
    boolean active;
    int screenX;
    int screenY;
    MenuItem animator;

    /**
     * The record's type, speed, size class, flee flag and movement (the movement stays in the
     * record's table), its points and popup value, then its images, animation and start position.
     */
    void setup(int kind, int speed, int sizeClass, int fleeFlag, int moveType, int points, int popupValue,
            String[] images, String animation, int x, int y) {
        this.kind = kind;
        this.speed = speed;
        this.sizeClass = sizeClass;
        this.fleeFlag = fleeFlag;
        this.points = points;
        this.popupValue = popupValue;
        turnTimer = 0;
        fleeTimer = 0;
        hit = false;
        active = true;
        screenX = x;
        screenY = y;
        animator = new MenuItem(images, animation, null);
    }

    /**
     * Draws the current frame, then moves the animation on by one frame.
     */
    void paint(Graphics g) {
        animator.paint(g, screenX, screenY);
        animator.nextFrame();
    }
}
