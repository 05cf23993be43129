import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music from a resource, through the platform's media player. Where the device has no
 * sound, every call does nothing and the game goes on.
 */
public class MidiPlayer {
    private final String resource;
    private final String type;
    private final boolean loop;
    private Player player;

    MidiPlayer(String resource, String type, boolean loop) {
        this.resource = resource;
        this.type = type;
        this.loop = loop;
    }

    /**
     * Starts or resumes the music; fromStart plays it from its beginning.
     */
    void play(boolean fromStart) {
        try {
            if (player == null) {
                player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream(resource), type);
                player.realize();
                player.setLoopCount(loop ? -1 : 1);
            } else if (fromStart) {
                player.setMediaTime(0);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    void stop() {
        pause();
        try {
            if (player != null) {
                player.setMediaTime(0);
            }
        } catch (Exception e) {
        }
    }

    void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
