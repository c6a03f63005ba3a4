/*
 * Plays levels end to end against one MIDlet started in @BeforeClass. Each test goes from the menu
 * through the pregame into a level and ends back on the menu, so the next test starts there.
 * GameScene's private fields are read and rewritten by reflection, mostly while paused (gameState
 * 15) so the engine does not move between writes. The maze uses 24-pixel cells, and itemMap is
 * indexed [column][row]. In these tests 10 is a coin, 11 a bonus and 12 a special item; taken
 * cells become -1, -3 and -2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startToMenu() {
        GameDriver.startToMenu();
    }

    private static int engine(String name) {
        // An int field of GameScene read through GameDriver's reflection.
        return GameDriver.getInt(GameScene.class, name);
    }

    private static int[] engineArray(String name) {
        return (int[]) GameDriver.get(GameScene.class, name);
    }

    private static short[][] items() {
        return (short[][]) GameDriver.get(GameScene.class, "itemMap");
    }

    /** Menu Play to the pregame; the level is then picked as the program would have it. */
    private static void toPregame(int levelIndex) {
        // The level is written only after the pregame is reached, so the level then started is the
        // one chosen here.
        GameDriver.playFromMenu();
        GameScene.levelIndex = levelIndex;
        MazeRaceApp.level = levelIndex;
    }

    /** Starts the level, closes its popup and takes the enemies off the maze. */
    private static void playAlone() {
        GameDriver.startLevel();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the popup to close", () -> engine("inLevel") == 1);
        // With no enemies counted, none can end the run.
        GameDriver.set(GameScene.class, "enemyCount", 0);
    }

    private static void pause() {
        // The right soft key during play opens the engine's pause menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the pause menu", () -> GameScene.gameState == 15);
    }

    private static void resume() {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> GameScene.gameState == 14);
    }

    /** While paused: no item in the maze but those given as {col, row, item}; no bonus slot. */
    private static void layItems(int[]... placed) {
        // Clears every cell first, then places the listed items.
        for (short[] column : items()) {
            Arrays.fill(column, (short) 0);
        }
        for (int[] item : placed) {
            items()[item[0]][item[1]] = (short) item[2];
        }
        for (int slot = 0; slot < 4; ++slot) {
            // Zeroed bonus slots place no bonus item of their own.
            GameDriver.set(GameScene.class, "specialSlot" + slot, 0);
        }
    }

    /** Game over: its screen holds keys off for its first frames. */
    private static void gameOverScreen() {
        // First waits for game over with the screen busy, then for the hold to end, after which
        // keys are taken again.
        GameDriver.waitFor("game over", () -> GameScene.gameState == 16 && GameCanvas.screenBusy);
        GameDriver.waitFor("the game-over screen", () -> !GameCanvas.screenBusy);
    }

    /**
     * Samples the position every 300 ms until two samples agree.
     */
    private static void waitUntilStill() {
        int x;
        int y;
        do {
            x = engine("playerX");
            y = engine("playerY");
            GameDriver.sleep(300);
        } while (x != engine("playerX") || y != engine("playerY"));
    }

    @Test
    public void playOpensTheFirstLevelWithItsPopupAndSelectSetsTheEnemiesWalking() {
        toPregame(0);
        assertEquals("Level 1", "Level " + (MazeRaceApp.level + 1));
        GameDriver.startLevel();
        // The canvas state during play is 18, and the tile at [4][4] holds 20.
        assertEquals(18, GameCanvas.state);
        assertEquals(1, MazeRaceApp.level);
        assertEquals(20, ((short[][]) GameDriver.get(GameScene.class, "tileMap"))[4][4]);
        // inLevel stays 0 while the popup is open, and enemy 0 starts in state 4.
        assertEquals(0, engine("inLevel"));
        assertEquals(4, engineArray("enemyStates")[0]);
        int[] enemyX = engineArray("enemyX").clone();
        int[] enemyY = engineArray("enemyY").clone();

        // The left soft key also closes the popup; the enemies' coordinates are compared against
        // copies taken before.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the popup to close", () -> engine("inLevel") == 1);
        GameDriver.waitFor("the enemies to walk", () -> !Arrays.equals(enemyX, engineArray("enemyX"))
                || !Arrays.equals(enemyY, engineArray("enemyY")));
        GameDriver.quitToMenu();
    }

    @Test
    public void theKeysMoveAndTurnThePlayerWhileBlocksAndTheBorderStopIt() {
        toPregame(0);
        playAlone();
        // the start cell is row 8, column 4; the cell above it is a block
        GameDriver.press(GameDriver.UP);
        GameDriver.sleep(300);
        // The player stays at its start: x 108 = 4 * 24 + 12 is column 4's centre, and 200 / 24 =
        // 8 is row 8.
        assertEquals(200, engine("playerY"));
        assertEquals(108, engine("playerX"));

        GameDriver.press('4');
        GameDriver.waitFor("the player in column 3", () -> engine("playerX") / 24 == 3);
        // Waits until x is at most 88, which is still short of column 3's centre at 84.
        while (engine("playerX") > 88) {
            GameDriver.sleep(5);
        }
        // pressed before the centre of column 3 and let go at once: the turn waits for the centre
        MazeRaceApp.canvas.keyPressed(GameDriver.UP);
        MazeRaceApp.canvas.keyReleased(GameDriver.UP);
        GameDriver.waitFor("the turn", () -> engine("playerState") == 2);
        // The turn happens at column 3's centre 84 or, if that is passed, at column 2's centre 60.
        assertTrue(engine("playerX") == 84 || engine("playerX") == 60);

        waitUntilStill();
        // Up carries the player to row 0, where the border stops it with y still above 0.
        assertEquals(0, engine("playerY") / 24);
        assertTrue(engine("playerY") > 0);
        GameDriver.quitToMenu();
    }

    @Test
    public void itemsScoreByTheLevelsRulesAndClearingTheMazeLeadsToTheNextLevel() {
        toPregame(0);
        playAlone();
        pause();
        // two coins and a bonus to the left of the player, one coin far away
        layItems(new int[]{3, 8, 10}, new int[]{2, 8, 10}, new int[]{1, 8, 11}, new int[]{8, 0, 10});
        // A slot is column * 9 + row, so 17 is column 1, row 8, the bonus cell.
        GameDriver.set(GameScene.class, "specialSlot0", 1 * 9 + 8);
        int score = engine("score");
        resume();
        GameDriver.press(GameDriver.LEFT);
        // The bonus cell turns to -3 once taken; the coins turn to -1.
        GameDriver.waitFor("the bonus", () -> items()[1][8] == -3);
        // level 0: every second one of the first 24 coins scores 1, a bonus 5
        assertEquals(score + 1 + 5, engine("score"));
        assertEquals(-1, items()[3][8]);
        assertEquals(-1, items()[2][8]);
        assertFalse(GameScene.levelComplete);

        pause();
        // With the last coin gone the maze is clear, which completes the level.
        items()[8][0] = 0;
        resume();
        GameDriver.waitFor("the level's end", () -> GameScene.levelComplete);
        assertEquals(40, engine("score"));
        assertEquals(0, engine("inLevel"));
        // Fire after a completed level leads to the next level's pregame.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the next level's pregame", () -> GameCanvas.state == 16 && !GameCanvas.inGame);
        assertEquals(1, GameScene.levelIndex);
        assertEquals(1, MazeRaceApp.level);

        // The interrupt in the pregame opens the pause page; quitToMenu presses the right soft key
        // only during play, so here it just picks Main menu.
        GameDriver.interrupt();
        GameDriver.quitToMenu();
    }

    @Test
    public void caughtRetriesTheLevelAndTimeUpLeavesToTheMenu() {
        toPregame(0);
        GameDriver.startLevel();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the popup to close", () -> engine("inLevel") == 1);
        pause();
        GameDriver.set(GameScene.class, "enemyCount", 1);
        // The enemy is placed on the player's start cell, which ends the level.
        engineArray("enemyX")[0] = 108;
        engineArray("enemyY")[0] = 200;
        engineArray("enemyStates")[0] = 4;
        resume();
        gameOverScreen();
        GameDriver.press(GameDriver.FIRE);
        // Fire on game over retries the same level.
        GameDriver.waitFor("the same level's pregame", () -> GameCanvas.state == 16 && !GameCanvas.inGame);
        assertEquals(0, MazeRaceApp.level);
        assertEquals(0, GameScene.levelIndex);

        // the retried level's first cell drawn is cell 10, which level 0 keeps items off: the
        // lower-left bonus slot goes to a cell that is drawn later and holds its bonus item
        GameDriver.set(GameScene.class, "usedMask", 0);
        // A Random whose first nextInt returns 9 and whose later calls return normal values.
        GameDriver.set(GameScene.class, "random", new Random() {
            private boolean drawn;

            @Override
            public int nextInt() {
                if (drawn) {
                    return super.nextInt();
                }
                drawn = true;
                return 9;
            }
        });
        playAlone();
        int slot = engine("specialSlot2");
        // The slot lies within the 81 cells of the 9 by 9 grid, and its cell holds the bonus 11.
        assertTrue(slot < 81 && items()[slot / 9][slot % 9] == 11);
        // With timeLeft at 2, the next tick to 1 brings time up.
        GameDriver.set(GameScene.class, "timeLeft", 2);
        GameDriver.waitFor("the clock", () -> engine("timeLeft") == 1);
        gameOverScreen();
        assertTrue(GameScene.timeUp);
        // The right soft key on game over leaves for the main menu page.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1 && !GameCanvas.inGame);
        assertEquals(0, GameCanvas.menuPage);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundAndLeaves() {
        toPregame(0);
        playAlone();
        pause();
        // The pause page opens with Resume marked; Sound is one row down, and fire toggles it each
        // time.
        assertTrue(GameDriver.rowMarked(GameDriver.snapshot(), 0));
        int sound = GameCanvas.soundEnabled;
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameCanvas.menuIndex);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1 - sound, GameCanvas.soundEnabled);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(sound, GameCanvas.soundEnabled);
        // Back to Resume, whose fire returns to play.
        GameDriver.press(GameDriver.UP);
        resume();
        assertEquals(14, GameScene.gameState);

        // hideNotify in play goes through the engine's pause; showNotify only clears paused and
        // leaves the pause menu up.
        MazeRaceApp.canvas.hideNotify();
        GameDriver.waitFor("the pause menu", () -> GameScene.gameState == 15);
        MazeRaceApp.canvas.showNotify();
        assertFalse(GameCanvas.paused);
        GameDriver.quitToMenu();
        assertEquals(0, GameCanvas.menuPage);
        assertEquals(0, GameScene.levelIndex);
    }

    @Test
    public void fromTheThirdLevelOnTheNewsCycleBringsASpecialItemAndHitsThatLoseTheLevel() {
        // Level index 2, whose tile [5][2] holds 20; the test waits for the news flag and for the
        // ticker to come onto the screen.
        toPregame(2);
        playAlone();
        assertEquals(20, ((short[][]) GameDriver.get(GameScene.class, "tileMap"))[5][2]);
        GameDriver.waitFor("breaking news", () -> (Boolean) GameDriver.get(GameScene.class, "newsShown"));
        GameDriver.waitFor("the headline ticker", () -> engine("headlineX") < GameCanvas.screenWidth);

        pause();
        int slot = engine("newsSlot");
        // Moves the news item to column 3, row 8 and puts item 12 there; taking it scores 3 and
        // clears newsShown.
        engineArray("specialRows")[slot] = 3;
        engineArray("specialCols")[slot] = 8;
        layItems(new int[]{3, 8, 12}, new int[]{8, 0, 10});
        int score = engine("score");
        resume();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("the special item", () -> items()[3][8] == -2);
        assertEquals(score + 3, engine("score"));
        assertFalse((Boolean) GameDriver.get(GameScene.class, "newsShown"));

        GameDriver.waitFor("the next news", () -> (Boolean) GameDriver.get(GameScene.class, "newsShown"));
        pause();
        // With 5 hits counted and bombTimer at 9, the next hit is the sixth, which loses the
        // level.
        GameDriver.set(GameScene.class, "hitCount", 5);
        GameDriver.set(GameScene.class, "bombTimer", 9);
        resume();
        GameDriver.waitFor("the sixth hit", () -> engine("hitCount") == 6);
        gameOverScreen();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1 && !GameCanvas.inGame);
    }

    @Test
    public void winningTheLastLevelShowsTheCongratulationsThenTheEndScreen() {
        toPregame(5);
        playAlone();
        pause();
        // One coin beside the player: taking it clears the level, and fire then brings gameState
        // 17 with its busy hold.
        layItems(new int[]{3, 8, 10});
        resume();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("the level's end", () -> GameScene.levelComplete);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the congratulations", () -> GameScene.gameState == 17 && GameCanvas.screenBusy);
        GameDriver.waitFor("the congratulations", () -> !GameCanvas.screenBusy);
        Sound win = (Sound) GameDriver.get(MazeRaceApp.class, "winSound");
        // A tone started here lets the test check that the end screen stops it.
        win.play(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the end screen", () -> GameCanvas.state == 5 && !GameCanvas.inGame);
        // The level index goes back to 0 on the end screen.
        assertEquals(0, GameScene.levelIndex);
        GameDriver.waitFor("the tones to stop", () -> !(Boolean) GameDriver.get(Sound.class, win, "playing"));
        // Fire on the end screen returns to the menu.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the menu", () -> GameCanvas.state == 1);
    }
}
