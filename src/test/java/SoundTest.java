/*
 * Drives the running game with key presses through GameDriver and checks how the sound switch
 * affects the MIDI player kept in MusicPlayer and the tone Sounds kept in MazeRaceApp. The game is
 * started once for the whole class, so every test shares one game and its static state. Each test
 * first brings the game to a known screen, the sound question (state 87) or the menu (state 1).
 * Each test then ends by going back toward the menu, either by waiting for state 1 or through
 * GameDriver.quitToMenu, so any test can run next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

    @BeforeClass
    public static void startToSoundQuestion() {
        GameDriver.start();
    }

    /**
     * Returns the midiPlayer field of MusicPlayer. The first test shows that it is null after
     * MusicPlayer.stopMusic, and the tests use null to mean that no track is playing.
     */
    private static Player music() {
        return (Player) GameDriver.get(MusicPlayer.class, "midiPlayer");
    }

    /** To the menu from the sound question, the title or the menu. */
    private static void toMenu() {
        // The previous test may have left any of these three screens showing. The two ifs below
        // step forward in order, so a run that starts at the sound question goes through both of
        // them.
        GameDriver.waitFor("a screen", () -> GameCanvas.state == 87 || GameCanvas.state == 4 || GameCanvas.state == 1);
        if (GameCanvas.state == 87) {
            // Right soft answers No, so sound stays off while passing the question.
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        }
        if (GameCanvas.state == 4) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
        }
    }

    /** From the menu: sound on, through the menu's Sound item, with no track playing. */
    private static void soundOnInSilence() {
        GameDriver.markItem(2);
        // FIRE on item 2 toggles sound, so it is pressed only while sound is off; pressing it
        // while sound is on would turn sound off.
        if (GameCanvas.soundEnabled == 0) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("sound on", () -> GameCanvas.soundEnabled == 1);
        }
        // Clears any player that turning sound on may have started, so the next music() check sees
        // only a player started later.
        MusicPlayer.stopMusic();
        GameDriver.markItem(0);
    }

    @Test
    public void yesToTheSoundQuestionStartsTheTitleTrackAndNoMakesNoPlayer() {
        // If the game is on the menu, writing state 87 directly reopens the sound question.
        // Stopping the music first keeps an old player from passing the STARTED check or failing
        // the null check.
        GameDriver.waitFor("a screen", () -> GameCanvas.state == 87 || GameCanvas.state == 1);
        if (GameCanvas.state != 87) {
            MusicPlayer.stopMusic();
            GameCanvas.state = 87;
            GameDriver.waitFor("the sound question", () -> GameCanvas.state == 87);
        }
        // Left soft answers Yes: sound turns on and the title track starts.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        assertEquals(1, GameCanvas.soundEnabled);
        assertEquals(Player.STARTED, music().getState());

        // Second half: the player is cleared first, so answering No must leave soundEnabled at 0
        // and create no new player.
        MusicPlayer.stopMusic();
        assertNull(music());
        GameCanvas.state = 87;
        GameDriver.waitFor("the sound question", () -> GameCanvas.state == 87);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        assertEquals(0, GameCanvas.soundEnabled);
        assertNull(music());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
    }

    @Test
    public void theInGameTrackStartsWithTheLevelAndOnResumeOnlyWhileSoundIsOn() {
        toMenu();
        soundOnInSilence();
        GameDriver.playFromMenu();
        GameDriver.startLevel();
        Player level = music();
        assertNotNull(level);
        assertEquals(Player.STARTED, level.getState());

        // Right soft during play drops the player. FIRE then goes back to play with a fresh one
        // while sound is on.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the music to stop", () -> music() == null);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the music again", () -> music() != null);
        assertNotSame(level, music());
        assertEquals(Player.STARTED, music().getState());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the music to stop", () -> music() == null);
        // On the same screen, DOWN then FIRE switches sound off, and UP then FIRE resumes play
        // (gameState 14), which must now create no player.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameCanvas.soundEnabled);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> GameScene.gameState == 14);
        assertNull(music());
        GameDriver.quitToMenu();
    }

    @Test
    public void theTonesLoadAtTheStartAndTheTitleToneStaysSilentWhileSoundIsOff() {
        toMenu();
        // Each tone field must be set after start. The field name is the assertion message, so a
        // failure names the missing tone.
        for (String tone : new String[]{"titleSound", "blastSound", "highscoreSound", "carSound",
            "partsSound", "girlSound", "gunsSound", "looseSound", "winSound"}) {
            assertNotNull(tone, GameDriver.get(MazeRaceApp.class, tone));
        }
        GameDriver.markItem(2);
        if (GameCanvas.soundEnabled == 1) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("sound off", () -> GameCanvas.soundEnabled == 0);
        }
        // With sound off, the title screen is left through an interruption and then shown again.
        // Its tone's playing flag, which play sets and stop clears, must stay false.
        GameDriver.backToTitle();
        GameDriver.interrupt();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        Sound title = (Sound) GameDriver.get(MazeRaceApp.class, "titleSound");
        assertFalse((Boolean) GameDriver.get(Sound.class, title, "playing"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
    }

    @Test
    public void aTitleToneThatFailsToLoadStopsNeitherTheStartNorTheSoundSwitch() throws Exception {
        toMenu();
        // Moving title.ott aside makes the title tone fail to load. toURI gives a file path only
        // while the resource is a plain file on disk.
        File tone = new File(MazeRaceApp.class.getResource("/title.ott").toURI());
        File away = new File(tone.getPath() + ".away");
        assertTrue(tone.renameTo(away));
        try {
            GameCanvas.state = 87;
            GameDriver.waitFor("the sound question", () -> GameCanvas.state == 87);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        } finally {
            // Restored in finally so that a failed wait still leaves the file in place for the
            // tests that follow.
            away.renameTo(tone);
        }
        // The failed tone stays null, yet the title was still reached.
        assertNull(GameDriver.get(MazeRaceApp.class, "titleSound"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
        soundOnInSilence();
        // The win tone still loaded. Switching sound off while it plays must stop it, even though
        // titleSound is null.
        Sound win = (Sound) GameDriver.get(MazeRaceApp.class, "winSound");
        win.play(1);
        GameDriver.markItem(2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameCanvas.soundEnabled);
        assertFalse((Boolean) GameDriver.get(Sound.class, win, "playing"));

        // the tones load again, with the title tone back
        GameCanvas.state = 87;
        GameDriver.waitFor("the sound question", () -> GameCanvas.state == 87);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
    }
}
