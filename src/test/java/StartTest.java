/*
 * Checks the start path: after GameDriver.start the game canvas is shown and running. FIRE at the
 * sound question leads to the title with the tones loaded. FIRE again opens the menu on page 0
 * with row 0 marked in a screen snapshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startGoesFromTheLogosThroughTheSoundQuestionAndTitleToTheMenu() {
        GameDriver.start();
        // the ad stand-in handed on to the game: its canvas is shown, the logos are over
        assertTrue(MazeRaceApp.canvas.isShown());
        assertTrue(GameCanvas.running);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        assertNotNull(GameDriver.get(MazeRaceApp.class, "winSound"));

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
        assertEquals(0, GameCanvas.menuPage);
        assertEquals(0, GameCanvas.menuIndex);
        assertTrue(GameDriver.rowMarked(GameDriver.snapshot(), 0));
    }
}
