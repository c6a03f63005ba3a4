/*
 * Plays looping MIDI tracks through the Mobile Media API, keeping one shared static player. play
 * starts a player only when sound is on and none is running, first calling stopMusic to release
 * any idle one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static String[] midiTracks = {
        "/title.mid",
        "/ingame.mid",
        "/gamewin.mid",
    };
    private static Player midiPlayer;

    /**
     * trackIndex must be 0 to 2; any other value throws inside the try, and the exception is only
     * printed.
     */
    public final void play(int trackIndex, int num) {
        try {
            if (GameCanvas.soundEnabled != 1) {
                return;
            }
            // A running player is left alone, so a different trackIndex takes effect only after
            // stopMusic.
            if (midiPlayer == null
                    || midiPlayer.getState() != Player.STARTED) {
                stopMusic();

                midiPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream(midiTracks[trackIndex]), "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                // -1 loops the track without end.
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void stopMusic() {
        // Does nothing while soundEnabled is 0.
        if (GameCanvas.soundEnabled == 0) {
            return;
        }
        if (GameCanvas.soundEnabled == 1 && midiPlayer != null) {

            try {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                // Cleared so the next play creates a fresh player.
                midiPlayer = null;
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
}
