import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: PNG images plus an animation file (.crd). A .crd is text, one item a line:
 * "body x y w h" gives the body box, "action" starts the next action (numbered from 0), and each
 * following "frame i sx sy w h hx hy hw hh" adds a frame: the w x h region at (sx, sy) of image i,
 * drawn centred on the paint point, with its hit box. Boxes are relative to the paint point.
 * Images and animations are cached by name.
 */
public class MenuItem {
    static final int CACHE = 48;
    static Image[] cachedImages = new Image[CACHE];
    static String[] cachedNames = new String[CACHE];
    /** The body box of each cached animation. */
    static Box[] cachedFrames = new Box[CACHE];
    static Action[][] cachedAnimations = new Action[CACHE][];
    static int cacheSize;
    static int cacheIndex;

    static class Box {
        short x;
        short y;
        short width;
        short height;
    }

    static class Frame {
        int image;
        int sx;
        int sy;
        int width;
        int height;
        Box hitBox;
    }

    static class Action {
        Frame[] frames;
    }

    private Image[] images;
    private Action[] actions;
    Action animation;
    Frame currentFrame;
    Box bounds;
    int action;
    int frame;
    int transform;

    MenuItem(String[] imageNames, String crdName, Image[] loaded) {
        images = loaded;
        if (images == null) {
            images = new Image[imageNames.length];
            for (int i = 0; i < imageNames.length; i++) {
                images[i] = loadImage(imageNames[i]);
            }
        }
        int slot = find(crdName);
        if (slot < 0) {
            slot = store(crdName);
            readCrd(crdName, slot);
        }
        actions = cachedAnimations[slot];
        bounds = cachedFrames[slot];
        setAction(0);
    }

    private static int find(String name) {
        for (int i = 0; i < CACHE; i++) {
            if (name.equals(cachedNames[i])) {
                return i;
            }
        }
        return -1;
    }

    private static int store(String name) {
        int slot = cacheIndex;
        cacheIndex = (cacheIndex + 1) % CACHE;
        if (cacheSize < CACHE) {
            cacheSize++;
        }
        cachedNames[slot] = name;
        cachedImages[slot] = null;
        cachedFrames[slot] = null;
        cachedAnimations[slot] = null;
        return slot;
    }

    private static Image loadImage(String name) {
        int slot = find(name);
        if (slot < 0) {
            Image image = null;
            try {
                image = Image.createImage(name);
            } catch (Exception e) {
            }
            slot = store(name);
            cachedImages[slot] = image;
        }
        return cachedImages[slot];
    }

    private static void readCrd(String name, int slot) {
        Vector actions = new Vector();
        Vector frames = null;
        Box body = new Box();
        try {
            String[] lines = GameCanvas.wrapText(PakFile.readText(MenuItem.class.getResourceAsStream(name)),
                    Integer.MAX_VALUE, '\n');
            for (int i = 0; i < lines.length; i++) {
                String[] f = GameCanvas.wrapText(lines[i].trim(), Integer.MAX_VALUE, ' ');
                if (f[0].equals("body")) {
                    body = box(f, 1);
                } else if (f[0].equals("action")) {
                    frames = new Vector();
                    actions.addElement(frames);
                } else if (f[0].equals("frame")) {
                    Frame frame = new Frame();
                    frame.image = Integer.parseInt(f[1]);
                    frame.sx = Integer.parseInt(f[2]);
                    frame.sy = Integer.parseInt(f[3]);
                    frame.width = Integer.parseInt(f[4]);
                    frame.height = Integer.parseInt(f[5]);
                    frame.hitBox = box(f, 6);
                    frames.addElement(frame);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Action[] result = new Action[actions.size()];
        for (int a = 0; a < result.length; a++) {
            Vector v = (Vector) actions.elementAt(a);
            result[a] = new Action();
            result[a].frames = new Frame[v.size()];
            v.copyInto(result[a].frames);
        }
        cachedAnimations[slot] = result;
        cachedFrames[slot] = body;
    }

    private static Box box(String[] f, int at) {
        Box box = new Box();
        box.x = Short.parseShort(f[at]);
        box.y = Short.parseShort(f[at + 1]);
        box.width = Short.parseShort(f[at + 2]);
        box.height = Short.parseShort(f[at + 3]);
        return box;
    }

    /**
     * Switches to another action; the frame number is kept while the new action has that frame.
     */
    void setAction(int action) {
        this.action = action;
        animation = actions[action];
        sync();
    }

    /**
     * The next frame of the current action, back to the first after the last.
     */
    void nextFrame() {
        frame++;
        sync();
    }

    /** Back to the first frame when the frame number is past the current action's last. */
    private void sync() {
        if (frame >= animation.frames.length || frame < 0) {
            frame = 0;
        }
        currentFrame = animation.frames[frame];
    }

    void paint(Graphics g, int x, int y) {
        sync();
        Frame f = currentFrame;
        g.drawRegion(images[f.image], f.sx, f.sy, f.width, f.height, transform, x, y,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
