import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator (RMS in memory) behind the start-up check, once per test JVM,
 * and gives the tests the game canvas and its fields.
 */
public class GameHost {
    static GameCanvas canvas;

    /**
     * A new game canvas, made the way XMIDlet.launch makes it; the screen of the one before is
     * cleared so its thread goes idle.
     */
    static GameCanvas launch() throws Exception {
        if (XMIDlet.instance == null) {
            Headless.main(new String[] {"--propertiesjad", "src/main/jad/Fish.jad", "--rms", "memory",
                "--appclassloader", "system", "TryLauncher"});
        } else {
            set("screenId", 0);
            XMIDlet.instance.launch();
        }
        canvas = XMIDlet.instance.canvas;
        return canvas;
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static Object call(String name, Object... args) throws Exception {
        java.lang.reflect.Method[] methods = GameCanvas.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static int screen() throws Exception {
        return num("screenId");
    }

    /** Waits up to ten seconds for the screen, as the game thread moves on. */
    static void waitFor(int screenId) throws Exception {
        for (int i = 0; i < 200 && screen() != screenId; i++) {
            Thread.sleep(50);
        }
        if (screen() != screenId) {
            throw new AssertionError("screen " + screen() + ", not " + screenId);
        }
    }

    /** Runs the action on the emulator's event thread, where it paints and delivers input. */
    static void serially(final Runnable action) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        XMIDlet.instance.display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            for (int i = 0; i < 100 && !done[0]; i++) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    static void keys(final int... codes) {
        serially(new Runnable() {
            public void run() {
                for (int i = 0; i < codes.length; i++) {
                    canvas.keyPressed(codes[i]);
                    canvas.keyReleased(codes[i]);
                }
            }
        });
    }

    static void press(final int x, final int y) {
        serially(new Runnable() {
            public void run() {
                canvas.pointerPressed(x, y);
            }
        });
    }

    /** Paints the canvas into an off-screen 240x320 image. */
    static Image paint() {
        final Image image = Image.createImage(240, 320);
        serially(new Runnable() {
            public void run() {
                canvas.paint(image.getGraphics());
            }
        });
        return image;
    }

    /** Paints, as the device does, while the screen stays the same (at most about three seconds). */
    static void paintWhile(int screenId) throws Exception {
        for (int i = 0; i < 100 && screen() == screenId; i++) {
            paint();
            Thread.sleep(30);
        }
    }

    /** From the splash, music off, intro skipped: the main menu. */
    static void toMenu() throws Exception {
        waitFor(12);
        keys(-7, -7);
        waitFor(1);
    }

    /** Mode 0 from the main menu, through the map screen, to play. */
    static void toPlay() throws Exception {
        toMenu();
        keys(-5);
        waitFor(2);
        set("backgroundType", 0);
        keys(-5);
        paintWhile(2);
        waitFor(21);
    }
}
