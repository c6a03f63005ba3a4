/*
 * Checks the exit path from the menu. Up moves the mark to Exit, and fire asks the exit question.
 * The right soft key answers No and returns to the menu with Exit still marked and no info page
 * open. Fire and then fire again as Yes ends the MIDlet, clears running and stops a tone started
 * just before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.nokia.mid.sound.Sound;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() {
        GameDriver.startToMenu();
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("Exit", () -> GameCanvas.menuIndex == 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the exit question", () -> GameCanvas.state == 88);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
        assertEquals(5, GameCanvas.menuIndex);
        assertFalse(GameCanvas.infoShown);

        Sound title = (Sound) GameDriver.get(MazeRaceApp.class, "titleSound");
        // A tone started here lets the test check that exiting stops it.
        title.play(1);
        MazeRaceApp game = (MazeRaceApp) MIDletBridge.getCurrentMIDlet();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the exit question", () -> GameCanvas.state == 88);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertFalse(GameCanvas.running);
        assertFalse((Boolean) GameDriver.get(Sound.class, title, "playing"));
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
