/*
 * Turns key codes into the keyStates slots that other loops poll, and paints every screen outside
 * play from the static state byte. While inGame is set, presses go to the engine's handleKey, and
 * releases and painting go to GameScene. Menu handling is split: updateMenu only scrolls info
 * pages and opens or closes a sub list, while up, down and fire are read through the isXxxPressed
 * helpers. Texts are lines of /text.txt, loaded on first use by getText. hideNotify rewrites state
 * to show the pause menu page and keeps the old screen in savedState for Resume.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full screen canvas: it keeps the key flags that MazeRaceApp's state loops poll, draws the
 * screen of canvas.state and the menus, and hands keys and painting to GameScene while a level is
 * played. Its fields are static, as GameScene reads them from its static paint.
 */
public class GameCanvas extends Canvas {

    /**
     * Screen code read by paint, loadScreen, drawSoftKeys and hideNotify; here 1 is the menu, 4
     * the title, 5 the end screen, 12 the logo, 14 the intro, 16 the pregame, 87 the sound
     * question and 88 the exit question.
     */
    static byte state;
    /**
     * Screen that the pause menu's Resume returns to, written by hideNotify.
     */
    static byte savedState;
    /**
     * Marked row of the page in menuPage; on an info page it also picks the line of /text.txt that
     * is shown.
     */
    static byte menuIndex;
    /**
     * 0 while the sub list is closed, otherwise a 1-based index into the item's entries, so Level
     * 1 is 1.
     */
    static byte subIndex;
    static byte unlockedLevels;
    static int soundEnabled;
    /**
     * 0 for the main menu, 1 for the pause menu; it is the first index into menuItems.
     */
    static int menuPage;
    /**
     * Wrapped lines skipped at the top of an info page; updateMenu keeps it at 0 or above but sets
     * no upper bound.
     */
    static int infoScroll;
    /**
     * Raised by updateFrame and by each drawGameOver or drawCongratulations call, so their
     * 20-frame hold counts from the value it has when the screen first draws.
     */
    static int animFrame;
    static int gameTimer;
    static int scrollOffset;
    static int helpPage;
    static int selection;
    static int textMode;
    static int popupStep;
    /**
     * Fixed layout size: every position below is computed from it, and drawText resets the clip to
     * it.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * Pixel width of one glyph in the font strip; stays 0 if the strip fails to load.
     */
    static int fontWidth;
    static int fontHeight;
    static int fontSpacing;
    /**
     * Slots: keys '1'..'9' are 0..8, left soft 10, right soft 11, up 12, down 13, left 14, right
     * 15, fire 16. A slot stays set until MazeRaceApp.clearKeyFlags or updateMenu clears it.
     */
    static boolean[] keyStates = new boolean[18];
    static boolean running;
    /**
     * Set by hideNotify, cleared by showNotify.
     */
    static boolean paused;
    /**
     * While true, keys and painting belong to the game engine rather than to this canvas.
     */
    static boolean inGame;
    /**
     * The menu shows a text page instead of rows, and updateMenu uses up and down to scroll it.
     */
    static boolean infoShown;
    static boolean resetGame;
    static boolean showMenu;
    static boolean screenBusy;
    static boolean menuLocked;
    static boolean resumeState0;
    static boolean resumeState3;
    static boolean resumeState4;
    static boolean resumeState5;
    static boolean resumeState7;
    static boolean resumeState8;
    static boolean resumeState9;
    static boolean resumeState10;
    static boolean resumeState11;
    static boolean resumeState12;
    static boolean resumeState16;
    static boolean resumeState17;
    static boolean resumeAfterLevel;
    /**
     * [page][item]: entry 0 is the item's label, the entries after it its sub list. Page 0 is the
     * main menu (index 5 is Exit), page 1 the pause menu.
     */
    static String[][][] menuItems = {
        {{"Play", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5"}, {"Help"}, {"Sound"},
            {"Controls"}, {"About"}, {"Exit"}},
        {{"Resume"}, {"Sound"}, {"Main menu"}},
    };
    static MusicPlayer musicPlayer = new MusicPlayer();
    static Image logoImage;
    static Image titleBackground;
    static Image titleMovingPatch;
    static Image bloodImage;
    static Image loadingBackground;
    static Image loadingText;
    static Image mapImage;
    static Image sevenNumberImage;
    static Image numbersStrip;
    static Image loadingSpot;
    static Image introImage;
    static Image pregameBackground;
    static Image pregameOverlay;
    static Image pregameImage;
    static Image fontImage;
    /**
     * Pause menu background, loaded on first use and then kept.
     */
    static Image cachedScreen;
    /**
     * Game-over background, loaded on first use and then kept.
     */
    static Image cachedLevel;

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    /**
     * Bar colour of a marked row; GameDriver.rowMarked tests pixels against this exact value.
     */
    private static final int MARK_COLOR = 0xD00001;
    /**
     * Vertical pitch of menu rows; GameDriver.rowMarked also assumes 24.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Cache of the lines of /text.txt, null until getText first succeeds.
     */
    private static String[] texts;
    private final MazeRaceApp midlet;

    public GameCanvas(MazeRaceApp midlet) {
        this.midlet = midlet;
        // Lets the canvas cover the whole display, which the 240x320 layout assumes.
        setFullScreenMode(true);
        try {
            // A failed load leaves fontImage null, and drawText then draws nothing.
            fontImage = Image.createImage("/font.png");
            // the strip holds the 95 printable characters from ' ' to '~'
            fontWidth = fontImage.getWidth() / 95;
            // Example: a 950-pixel-wide strip gives 10-pixel glyphs.
            fontHeight = fontImage.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void keyPressed(int keyCode) {
        // In play every key goes to the engine and no slot is set.
        if (inGame) {
            midlet.gameEngine.handleKey(keyCode);
            return;
        }
        // Codes with no slot are dropped.
        int slot = slotOf(keyCode);
        if (slot >= 0) {
            keyStates[slot] = true;
        }
    }

    protected void keyReleased(int keyCode) {
        // Only the game uses releases; menu flags are not cleared here.
        if (inGame) {
            GameScene.handleKeyRelease(keyCode);
        }
    }

    private static int slotOf(int keyCode) {
        // KEY_NUM1 to KEY_NUM9 are the consecutive codes '1' to '9', so '5' maps to slot 4; '0',
        // '*' and '#' get -1.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM1;
        }
        switch (keyCode) {
            case -6:
                return 10;
            case -7:
                return 11;
            case -1:
                return 12;
            case -2:
                return 13;
            case -3:
                return 14;
            case -4:
                return 15;
            case -5:
                return 16;
        }
        return -1;
    }

    boolean isFirePressed() {
        return keyStates[16];
    }

    boolean isLeftSoftKeyPressed() {
        return keyStates[10];
    }

    boolean isRightSoftKeyPressed() {
        return keyStates[11];
    }

    boolean isUpPressed() {
        return keyStates[12];
    }

    boolean isDownPressed() {
        return keyStates[13];
    }

    /**
     * Slot 1 is '2', which updateMenu treats like up.
     */
    boolean isNum2Pressed() {
        return keyStates[1];
    }

    /**
     * Slot 7 is '8', which updateMenu treats like down.
     */
    boolean isNum8Pressed() {
        return keyStates[7];
    }

    /**
     * Runs on every menu pass before MazeRaceApp reads up, down and fire. An info page takes up
     * and down for scrolling; otherwise right opens the sub list of the marked item and left
     * closes it.
     */
    void updateMenu() {
        // The info branch uses up/'2' and down/'8' and returns, so these keys never also open or
        // close a sub list.
        if (infoShown) {
            if (keyStates[12] || keyStates[1]) {
                // Scrolling stops at the top line; moving down has no limit, and drawLines then
                // simply draws fewer lines.
                if (infoScroll > 0) {
                    --infoScroll;
                }
                keyStates[12] = keyStates[1] = false;
            }
            if (keyStates[13] || keyStates[7]) {
                ++infoScroll;
                keyStates[13] = keyStates[7] = false;
            }
            return;
        }
        // Right or '6' (slot 5); the key is used up even when the marked item has no sub list to
        // open.
        if (keyStates[15] || keyStates[5]) {
            if (menuItems[menuPage][menuIndex].length > 1) {
                subIndex = 1;
            }
            keyStates[15] = keyStates[5] = false;
        }
        // Left or '4' (slot 3) closes the sub list.
        if (keyStates[14] || keyStates[3]) {
            subIndex = 0;
            keyStates[14] = keyStates[3] = false;
        }
    }

    void updateFrame() {
        ++animFrame;
    }

    void waitFrame() {
        try {
            // A fixed 50 ms sleep, about 20 passes a second not counting the work done, so a
            // 20-frame hold lasts about one second.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the images of the screen in state. State 3 opens the level's popup again.
     */
    void loadScreen() {
        try {
            // A load error is caught and leaves the field as it was; paint checks introImage and
            // pregameBackground for null.
            switch (state) {
                case 14:
                    introImage = Image.createImage("/intro.png");
                    break;
                case 16:
                    pregameBackground = Image.createImage("/pregame/background.png");
                    pregameOverlay = Image.createImage("/pregame/overlay.png");
                    pregameImage = Image.createImage("/pregame/level.png");
                    break;
                case 3:
                    // Starts the level's popup from its first step.
                    popupStep = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Line i of /text.txt, which is read once.
     */
    static String getText(int i) {
        if (texts == null) {
            // The first call reads the whole resource, decodes it as UTF-8 and splits it at each
            // '\n'.
            try {
                InputStream in = GameCanvas.class.getResourceAsStream("/text.txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bytes.write(b);
                }
                in.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                Vector lines = new Vector();
                int start = 0;
                // Example: "a\nb\n" gives "a", "b" and a trailing ""; a '\r' before each '\n'
                // stays at the end of its line.
                for (int end = all.indexOf('\n'); end >= 0; end = all.indexOf('\n', start)) {
                    lines.addElement(all.substring(start, end));
                    start = end + 1;
                }
                // The text after the last newline is the final line, even when it is empty.
                lines.addElement(all.substring(start));
                texts = new String[lines.size()];
                lines.copyInto(texts);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing resource or read error returns "" and leaves texts null, so the next
                // call tries again.
                return "";
            }
        }
        // Callers pass menuIndex for info pages (1 Help, 3 Controls, 4 About) and 0 for the intro;
        // an index past the last line throws.
        return texts[i];
    }

    /**
     * Draws text with a bitmap font: a strip of the printable characters from ' ' on, charWidth
     * apart. Each character advances charWidth + spacing; anchor is read as drawString reads it.
     */
    static void drawText(Graphics g, String text, int charWidth, int charHeight, Image font, int x, int y,
            int anchor, int spacing) {
        if (font == null) {
            return;
        }
        // Example: "AB" with charWidth 8 and spacing 2 gives 2 * 10 - 2 = 18, so HCENTER moves x
        // left by 9.
        int width = text.length() * (charWidth + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= charHeight;
        }
        for (int i = 0; i < text.length(); ++i) {
            // Characters outside ' ' to '~' are skipped but still take up their width.
            int index = text.charAt(i) - ' ';
            if (index >= 0 && index < 95) {
                // Clips to one glyph cell and draws the whole strip shifted left, so only glyph
                // index shows; 'A' (index 33) at width 8 draws the strip at x - 264.
                g.setClip(x, y, charWidth, charHeight);
                g.drawImage(font, x - index * charWidth, y, TOP_LEFT);
            }
            x += charWidth + spacing;
        }
        // The clip returns to the full screen, not to the clip the caller had before.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    protected void paint(Graphics g) {
        if (inGame) {
            GameScene.paint(g);
            return;
        }
        // Clears to black and leaves white as the default colour for the cases below.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        switch (state) {
            case 12:
                if (logoImage != null) {
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The logo shows no soft keys.
                return;
            case 87:
                g.drawString("Enable sound?", screenWidth / 2, screenHeight / 2, TOP_CENTER);
                break;
            case 4:
                if (titleBackground != null) {
                    g.drawImage(titleBackground, 0, 0, TOP_LEFT);
                }
                if (titleMovingPatch != null) {
                    g.drawImage(titleMovingPatch, 0, screenHeight - titleMovingPatch.getHeight(), TOP_LEFT);
                }
                break;
            case 1:
                // The pause page draws itself, soft keys included, with its background loaded on
                // demand.
                if (menuPage == 1) {
                    preparePauseMenu();
                    drawPauseMenu(g);
                    return;
                }
                if (infoShown) {
                    // Text from y 20, skipping infoScroll wrapped lines.
                    drawLines(g, getText(menuIndex), infoScroll, 20);
                    break;
                }
                String[] item = menuItems[0][menuIndex];
                // Main items go in the left column at x 10; the item with the sub list open keeps
                // its bar.
                for (int i = 0; i < menuItems[0].length; ++i) {
                    drawRow(g, menuItems[0][i][0], i, i == menuIndex, 10);
                }
                // The sub list fills the right half only while open, and entry i goes on row i -
                // 1, so Level 1 lines up with Play.
                for (int i = 1; subIndex > 0 && i < item.length; ++i) {
                    drawRow(g, item[i], i - 1, i == subIndex, screenWidth / 2);
                }
                break;
            case 88:
                g.drawString("Exit the game?", screenWidth / 2, screenHeight / 2, TOP_CENTER);
                break;
            case 14:
                if (introImage != null) {
                    g.drawImage(introImage, 0, 0, TOP_LEFT);
                }
                drawLines(g, getText(0), 0, 20);
                break;
            case 16:
                if (pregameBackground != null) {
                    g.drawImage(pregameBackground, 0, 0, TOP_LEFT);
                    g.drawImage(pregameOverlay, 0, 0, TOP_LEFT);
                    g.drawImage(pregameImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The level number is shown 1-based.
                g.drawString("Level " + (MazeRaceApp.level + 1), screenWidth / 2, screenHeight / 2, TOP_CENTER);
                break;
            case 5:
                // Each repaint here also raises animFrame; the busy result is not used.
                drawCongratulations(g);
                return;
        }
        drawSoftKeys(g);
    }

    /**
     * One menu row from y 60 on, at x; a marked row gets a red bar behind its label.
     */
    private static void drawRow(Graphics g, String label, int row, boolean marked, int x) {
        // Example: row 2 gives y 108 and a bar from y 106 to 125.
        int y = 60 + row * ROW_HEIGHT;
        if (marked) {
            g.setColor(MARK_COLOR);
            // The bar is half the screen less 20 (100 px) wide, so the main column's bar (x 10 to
            // 110) stays clear of the sub column starting at x 120.
            g.fillRect(x, y - 2, screenWidth / 2 - 20, ROW_HEIGHT - 4);
        }
        g.setColor(0xFFFFFF);
        g.drawString(label, x + 6, y, TOP_LEFT);
    }

    /**
     * Word-wraps text to the screen width and draws it from line first on, starting at y.
     */
    private static void drawLines(Graphics g, String text, int first, int y) {
        // Greedy wrap: starts from all the text left and cuts back to the last space until the
        // line fits in screenWidth - 20 (220 px).
        Font font = g.getFont();
        int line = 0;
        String rest = text.trim();
        while (rest.length() > 0) {
            int end = rest.length();
            while (font.stringWidth(rest.substring(0, end)) > screenWidth - 20) {
                int space = rest.lastIndexOf(' ', end - 1);
                // With no space left, the first word is drawn whole even if it is wider than the
                // line.
                if (space <= 0) {
                    break;
                }
                end = space;
            }
            // Lines above first are counted but not drawn; there is no bottom limit.
            if (line++ >= first) {
                g.drawString(rest.substring(0, end), 10, y, TOP_LEFT);
                y += font.getHeight();
            }
            // trim drops the space at the cut, so the next line starts with a word.
            rest = rest.substring(end).trim();
        }
    }

    /**
     * The two soft key labels of the screen shown: left for fire and the left soft key, right for
     * the right soft key.
     */
    static void drawSoftKeys(Graphics g) {
        // Only labels are set here; what the keys do is decided elsewhere.
        String left = "OK";
        String right = "";
        if (inGame) {
            // Per the tests, 16 is game over and 14 is play; Pause is hidden once the level is
            // complete.
            if (GameScene.gameState == 16) {
                left = "Retry";
                right = "Menu";
            } else if (GameScene.gameState == 14 && !GameScene.levelComplete) {
                right = "Pause";
            }
        } else if (state == 87 || state == 88) {
            left = "Yes";
            right = "No";
        } else if (state == 1) {
            left = infoShown ? "Back" : "Select";
        } else if (state == 5) {
            left = "Menu";
        }
        g.setColor(0xFFFFFF);
        // Both labels sit in the bottom corners, 4 pixels in from the edges.
        g.drawString(left, 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static void preparePauseMenu() {
        // On a load failure this runs again on every paint of the pause page.
        if (cachedScreen == null) {
            try {
                cachedScreen = Image.createImage("/Title/title_bg.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void drawPauseMenu(Graphics g) {
        if (cachedScreen != null) {
            g.drawImage(cachedScreen, 0, 0, TOP_LEFT);
        }
        // Rows come from page 1 and are marked by menuIndex.
        for (int i = 0; i < menuItems[1].length; ++i) {
            drawRow(g, menuItems[1][i][0], i, i == menuIndex, 10);
        }
        drawSoftKeys(g);
    }

    /**
     * Draws the lost level and returns true for its first 20 frames, so a key still held from
     * play cannot skip it.
     */
    static boolean drawGameOver(Graphics g) {
        if (cachedLevel == null) {
            try {
                cachedLevel = Image.createImage("/lose/loading_bg.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cachedLevel != null) {
            g.drawImage(cachedLevel, 0, 0, TOP_LEFT);
        }
        // bloodImage is not loaded here and is drawn only when it is set.
        if (bloodImage != null) {
            g.drawImage(bloodImage, 0, 0, TOP_LEFT);
        }
        g.setColor(0xFFFFFF);
        g.drawString("Game over", screenWidth / 2, screenHeight / 2, TOP_CENTER);
        drawSoftKeys(g);
        // The increment comes after the test: with animFrame at 0, calls 1 to 20 return true and
        // call 21 returns false.
        return animFrame++ < 20;
    }

    /**
     * Draws the won game, busy for its first 20 frames as drawGameOver is.
     */
    static boolean drawCongratulations(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString("Congratulations!", screenWidth / 2, screenHeight / 2, TOP_CENTER);
        g.drawString("You have won the game", screenWidth / 2, screenHeight / 2 + ROW_HEIGHT, TOP_CENTER);
        drawSoftKeys(g);
        return animFrame++ < 20;
    }

    /**
     * Leaving the screen pauses the game in play; on any screen but the menu it opens the pause
     * menu, whose Resume goes back to savedState.
     */
    protected void hideNotify() {
        paused = true;
        // In play, the engine's pause handles leaving the screen.
        if (inGame) {
            midlet.gameEngine.pause();
        } else if (state != 1) {
            savedState = state;
            // Pause page with Resume marked and no sub list open.
            menuPage = 1;
            menuIndex = 0;
            subIndex = 0;
            state = 1;
        }
    }

    protected void showNotify() {
        // The pause menu stays up until the user picks from it.
        paused = false;
    }
}
