/*
 * Tests the main and pause menus against one MIDlet that @BeforeClass brings to the menu. Every
 * test shares that state, so each first marks the item it needs with markItem and restores any
 * static it forces. Marks are read both from GameCanvas's fields and from screen pixels through
 * snapshot and rowMarked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    /**
     * Names of MazeRaceApp's Sound fields; playing reads each one's private playing flag by
     * reflection.
     */
    private static final String[] TONES = {"titleSound", "blastSound", "highscoreSound", "carSound",
        "partsSound", "girlSound", "gunsSound", "looseSound", "winSound"};

    @BeforeClass
    public static void startToMenu() {
        GameDriver.startToMenu();
    }

    private static boolean playing(String tone) {
        Sound sound = (Sound) GameDriver.get(MazeRaceApp.class, tone);
        return (Boolean) GameDriver.get(Sound.class, sound, "playing");
    }

    @Test
    public void upAndDownMoveThroughTheItemsAndWrapAtBothEnds() {
        GameDriver.markItem(0);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("Exit", () -> GameCanvas.menuIndex == 5);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor("Play", () -> GameCanvas.menuIndex == 0);
        // '8' moves down like DOWN, and the pixel checks show the bar moved from row 0 to row 1.
        GameDriver.press('8');
        GameDriver.waitFor("Help", () -> GameCanvas.menuIndex == 1);
        int[] screen = GameDriver.snapshot();
        assertTrue(GameDriver.rowMarked(screen, 1));
        assertFalse(GameDriver.rowMarked(screen, 0));
        // '2' moves up like UP.
        GameDriver.press('2');
        GameDriver.waitFor("Play", () -> GameCanvas.menuIndex == 0);
    }

    @Test
    public void playsSubListPicksALevelUpToTheUnlockedOnes() {
        GameDriver.markItem(0);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("Level 1", () -> GameCanvas.subIndex == 1);
        GameDriver.press(GameDriver.DOWN);
        // With unlockedLevels at 0 the mark cannot leave Level 1.
        assertEquals(1, GameCanvas.subIndex);
        // '4' closes the sub list like left.
        GameDriver.press('4');
        GameDriver.waitFor("the top level", () -> GameCanvas.subIndex == 0);

        GameCanvas.unlockedLevels = 3;
        try {
            // '6' opens it like right; with 3 levels unlocked two downs reach Level 3, a third
            // wraps to Level 1 and up wraps back.
            GameDriver.press('6');
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.waitFor("Level 3", () -> GameCanvas.subIndex == 3);
            // Row 0 of the main column, where rowMarked samples, keeps Play's bar while a sub
            // entry is marked.
            assertTrue(GameDriver.rowMarked(GameDriver.snapshot(), 0));
            GameDriver.press(GameDriver.DOWN);
            GameDriver.waitFor("Level 1", () -> GameCanvas.subIndex == 1);
            GameDriver.press(GameDriver.UP);
            GameDriver.waitFor("Level 3", () -> GameCanvas.subIndex == 3);
            // Fire on Level 3 stores the 0-based level 2 and closes the list, and the menu stays
            // up.
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the top level", () -> GameCanvas.subIndex == 0);
            assertEquals(2, MazeRaceApp.level);
            assertEquals(1, GameCanvas.state);
        } finally {
            // Restored so later tests start with no levels unlocked.
            GameCanvas.unlockedLevels = 0;
        }
    }

    @Test
    public void helpControlsAndAboutOpenAScrollingInfoPageThatFireCloses() {
        // Help, Controls and About; each page must differ in pixels from the menu.
        for (int item : new int[]{1, 3, 4}) {
            GameDriver.markItem(item);
            int[] menu = GameDriver.snapshot();
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the info page", () -> GameCanvas.infoShown);
            int[] page = GameDriver.snapshot();
            assertFalse(java.util.Arrays.equals(menu, page));
            assertEquals(0, GameCanvas.infoScroll);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.waitFor("the next line", () -> GameCanvas.infoScroll == 1);
            assertEquals(item, GameCanvas.menuIndex);
            // Up goes back to 0, and '2' then shows it cannot go below 0.
            GameDriver.press(GameDriver.UP);
            GameDriver.press('2');
            assertEquals(0, GameCanvas.infoScroll);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("the menu", () -> !GameCanvas.infoShown);
            assertEquals(item, GameCanvas.menuIndex);
            assertEquals(1, GameCanvas.state);
        }
    }

    @Test
    public void soundTogglesAndTurningItOffStopsEveryTone() {
        GameDriver.markItem(2);
        // Sound is turned on first so that the toggle tested is the one that turns it off.
        if (GameCanvas.soundEnabled == 0) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("sound on", () -> GameCanvas.soundEnabled == 1);
        }
        for (String tone : TONES) {
            ((Sound) GameDriver.get(MazeRaceApp.class, tone)).play(1);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("sound off", () -> GameCanvas.soundEnabled == 0);
        for (String tone : TONES) {
            assertFalse(tone, playing(tone));
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("sound on", () -> GameCanvas.soundEnabled == 1);
    }

    @Test
    public void leavingTheScreenOpensThePauseMenuWhoseResumeGoesBack() {
        // backToTitle forces the title screen; hideNotify outside the menu then moves to the pause
        // page and saves 4.
        GameDriver.backToTitle();
        GameCanvas.soundEnabled = 1;
        MazeRaceApp.canvas.hideNotify();
        assertEquals(1, GameCanvas.state);
        assertEquals(1, GameCanvas.menuPage);
        assertEquals(4, GameCanvas.savedState);
        assertTrue(GameCanvas.paused);
        MazeRaceApp.canvas.showNotify();
        assertFalse(GameCanvas.paused);
        GameDriver.sleep(100);
        assertTrue(GameDriver.rowMarked(GameDriver.snapshot(), 0));

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 4);
        // Resuming the title with sound on starts its tone.
        assertTrue(playing("titleSound"));

        // The menu is already up, so the interrupt leaves the pause page and its mark; down to
        // Sound toggles it off, and down again to Main menu returns to page 0 with Play marked.
        GameDriver.interrupt();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("sound off", () -> GameCanvas.soundEnabled == 0);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameCanvas.menuPage == 0);
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameCanvas.menuIndex);
    }
}
