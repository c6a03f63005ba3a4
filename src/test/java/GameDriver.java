import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in this JVM, and drives it with keys as a
 * user does; the program's own threads do the rest.
 */
final class GameDriver {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int MARK_COLOR = 0xD00001;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the sound question that follows the logos. */
    static void start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MazeRaceApp"});
        waitFor("the sound question", () -> MazeRaceApp.canvas != null && GameCanvas.state == 87);
    }

    /** Starts the MIDlet and answers the sound question and the title with fire. */
    static void startToMenu() {
        start();
        press(FIRE);
        waitFor("the title", () -> GameCanvas.state == 4);
        press(FIRE);
        waitFor("the menu", () -> GameCanvas.state == 1);
    }

    /** Back to the title, which the program shows only once after its start. */
    static void backToTitle() {
        GameCanvas.savedState = 4;
        GameCanvas.state = 4;
        sleep(200);
    }

    /** The screen is hidden and shown again, as when a call comes in. */
    static void interrupt() {
        MazeRaceApp.canvas.hideNotify();
        MazeRaceApp.canvas.showNotify();
        sleep(100);
    }

    /** A key held for a few frames, so that every loop that polls it sees it. */
    static void press(int keyCode) {
        MazeRaceApp.canvas.keyPressed(keyCode);
        sleep(150);
        MazeRaceApp.canvas.keyReleased(keyCode);
        sleep(50);
    }

    /** Moves the mark down the menu to the item. */
    static void markItem(int item) {
        while (GameCanvas.menuIndex != item) {
            press(DOWN);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameCanvas.state + ", engine "
                        + GameScene.gameState + ", in game " + GameCanvas.inGame + ", running " + GameScene.running + ", busy " + GameCanvas.screenBusy + ")");
            }
            sleep(20);
        }
    }

    /** From the menu, with Play marked: intro, pregame, and the level's start. */
    static void playFromMenu() {
        press(FIRE);
        waitFor("the intro", () -> GameCanvas.state == 14);
        press(FIRE);
        waitFor("the pregame", () -> GameCanvas.state == 16);
    }

    /** From the pregame: fire starts the level, whose popup is up. */
    static void startLevel() {
        press(FIRE);
        waitFor("play", () -> GameCanvas.inGame && GameScene.gameState == 14);
    }

    /** From play: the pause menu's Main menu. */
    static void quitToMenu() {
        if (GameScene.gameState == 14) {
            press(RIGHT_SOFT);
            waitFor("the pause menu", () -> GameScene.gameState == 15);
        }
        markItem(2);
        press(FIRE);
        waitFor("the menu", () -> GameCanvas.state == 1 && !GameCanvas.inGame);
    }

    /** Paints the canvas into an image of the screen's size and returns its pixels. */
    static int[] snapshot() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        MazeRaceApp.canvas.paint(image.getGraphics());
        int[] pixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return pixels;
    }

    /** Whether menu row i (from the left edge) shows the bar of the marked row. */
    static boolean rowMarked(int[] pixels, int row) {
        int y = 60 + row * 24;
        return (pixels[y * GameCanvas.screenWidth + 12] & 0xFFFFFF) == MARK_COLOR;
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> type, String name) {
        return get(type, null, name);
    }

    static int getInt(Class<?> type, String name) {
        return ((Integer) get(type, name)).intValue();
    }

    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        set(type, null, name, value);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
