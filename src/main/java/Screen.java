import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound, resource /<id>.mid. prepare makes the Player and answers false when it cannot play,
 * for example on a phone with no sound device, and the game then goes on silently.
 */
public final class Screen {
    private static boolean noDevice;
    private final int id;
    private Player player;

    public Screen(int id) {
        this.id = id;
    }

    public boolean prepare() {
        if (noDevice) {
            return false;
        }
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(id).append(".mid").toString());
            player = Manager.createPlayer(in, "audio/midi");
            // A host with no sound device hands back a closed player, and asking again is no use.
            if (player.getState() == Player.CLOSED) {
                noDevice = true;
                player = null;
                return false;
            }
            player.realize();
            player.prefetch();
            return true;
        } catch (Exception ex) {
            player = null;
            return false;
        }
    }

    public void play() throws Exception {
        player.setLoopCount(1);
        player.start();
    }

    public void playLooping() throws Exception {
        player.setLoopCount(-1);
        player.start();
    }

    public void stop() throws Exception {
        if (player != null) {
            player.stop();
            player.close();
            player = null;
        }
    }
}
