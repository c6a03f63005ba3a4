/*
 * A MIDlet drives a game as a polling state machine on one thread. The first startApp call only
 * hands a config table to an ad manager's showAtStart; later calls go to startMainApp, which shows
 * the shared canvas and starts run() once. run() reads canvas.state and spins in one while loop
 * per state, repainting, polling key flags and moving on by setting state and savedState, then
 * clearing the flags. Once canvas.inGame is true, each outer pass hands one step to GameScene.run.
 * constructorMainApp must run before startMainApp, because display and canvas stay null until it
 * does.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The object is both the MIDlet and the Runnable for the single game thread, so the state loops in
 * run() and the lifecycle callbacks share the static fields below.
 */
public class MazeRaceApp extends MIDlet implements Runnable {

    /**
     * Created on the first pass through state 3 and kept, so later levels reuse the same GameScene
     * and only call startLevel and loadImages again.
     */
    GameScene gameEngine;
    /**
     * constructorMainApp sets this false, and run() then forces state 12 at start-up.
     */
    public boolean logoEnabled;
    /**
     * Set by constructorMainApp; startMainApp and destroyApp use it, so it must be set before
     * either runs.
     */
    private static Display display;
    /**
     * These nine tone fields are filled by the state 20 loop through loadSound. Each stays null
     * until then, or for good if its resource failed to load, which is why stopAllSounds and the
     * play calls sit inside try blocks.
     */
    private static Sound titleSound;
    private static Sound blastSound;
    private static Sound highscoreSound;
    private static Sound carSound;
    private static Sound partsSound;
    private static Sound girlSound;
    private static Sound gunsSound;
    private static Sound looseSound;
    public static Sound winSound;
    /**
     * The null check in startMainApp means the thread is created and started at most once.
     * Repeated startApp calls cannot start a second run loop, even after run has returned.
     */
    private static Thread mainThread;
    /**
     * The one GameCanvas shared with the rest of the program. Every state loop reads and writes
     * its state, key flags and images through this static field.
     */
    public static GameCanvas canvas;
    /**
     * Set to 0 through 4 from a menu or state 9 sub-item (subIndex 1 to 5), then raised by one
     * when a level starts. The resumeAfterLevel branch reads it (below 5 goes to state 16,
     * otherwise state 6), and state 19 builds an image name from it.
     */
    public static int level = 0;
    /**
     * Frame countdown for the logo loop. run() sets it to 200 on each pass outside the game, and
     * resetLevelState sets it to 50.
     */
    static int loadingTimer = 10;
    public static int stage = 0;
    /**
     * Becomes true when a level starts. While it is true, startMainApp does nothing, so a later
     * startApp call leaves the current screen and thread alone.
     */
    public static boolean gameStarted = false;
    /**
     * Rebuilt before each ad call. The start call uses the "_start" keys and the exit path uses
     * the "_end" keys, with the same showAt and categoryId entries.
     */
    static Hashtable configHashTable;
    /**
     * False only before the first startApp call. It sends that first call down the ad path and
     * every later call straight to startMainApp.
     */
    static boolean isStartInstanceRunning;

    /**
     * The first call does not start the game. It marks the flag, builds the start config and calls
     * showAtStart, passing this MIDlet. The game screen appears on a later startApp call, which
     * goes through startMainApp.
     */
    protected void startApp() {
        if (isStartInstanceRunning) {
            startMainApp();
        } else {
            isStartInstanceRunning = true;
            //initialize config hashtable
            configHashTable = new Hashtable();
            // Every value is stored as a String, including the numeric category and the true/false
            // flag.
            configHashTable.put("showAt", "both");
            configHashTable.put("appId_start", "YOUR_VSERV_APP_ID");
            configHashTable.put("categoryId", "20");
            configHashTable.put("viewMandatory_start", "true");
            new VservManager(this, configHashTable).showAtStart();
        }


    }

    /**
     * Precondition: constructorMainApp has set display and canvas. Once a level has started,
     * gameStarted is true and this method returns without touching the display.
     */
    protected void startMainApp() {
        if (!gameStarted) {
            System.out.println(" thread_start();  startApp");
            display.setCurrent(canvas);
            if (mainThread == null) {
                mainThread = new Thread(this);
                mainThread.start();
            }
            // run() also sets this at its start. The outer loop of run() keeps going only while it
            // is true.
            canvas.running = true;
        }
    }

    /**
     * Tones are stopped only when sound is on. Clearing running ends the outer loop of run() at
     * its next check. The state 88 loop also calls this before showing the end ad.
     */
    protected void destroyApp(boolean arg0) {
        if (canvas.soundEnabled == 1) {
            stopAllSounds();
        }
        canvas.running = false;
        display.setCurrent(null);
    }

    /**
     * The state loops poll these flags on every pass instead of consuming key events. Clearing all
     * 18 after a handled press makes one press act once, and stops it from triggering the next
     * state's loop, which reads the same flags.
     */
    public static void clearKeyFlags() {
        for (int i = 0; i < 18; ++i) {
            if (canvas.keyStates[i]) {
                canvas.keyStates[i] = false;
            }
        }
    }

    /**
     * Nothing happens on pause; the run thread and its loops keep going.
     */
    protected void pauseApp() {
    }

    /**
     * One read call puts up to 1000 bytes into the buffer, and exactly the number returned is
     * copied into a right-sized array for the Sound. For example, a read of 340 bytes gives a
     * 340-byte array. On any exception, such as a missing resource or a read that returns -1 and
     * makes the array size negative, the trace is printed and null is returned.
     */
    private Sound loadSound(String curr_sound, int num_time) {
        Sound currSound = null;
        byte[] _buf = new byte[1000];

        try {
            DataInputStream currDataInputStream = new DataInputStream(this.getClass().getResourceAsStream(curr_sound));
            int _len = currDataInputStream.read(_buf);
            byte[] _temp_buf = new byte[_len];
            System.arraycopy(_buf, 0, _temp_buf, 0, _temp_buf.length);
            currSound = new Sound(_temp_buf, 1);
            currDataInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currSound;
    }

    /**
     * Each stop runs in order inside one try. Before state 20 has loaded the tones the fields are
     * null. The exception is caught here, and the tones after the failing one are left as they
     * are. A title tone that failed to load is passed over.
     */
    public static void stopAllSounds() {
        try {
            if (titleSound != null) {
                titleSound.stop();
            }
            blastSound.stop();
            highscoreSound.stop();
            carSound.stop();
            partsSound.stop();
            girlSound.stop();
            gunsSound.stop();
            looseSound.stop();
            winSound.stop();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("from stopsound" + e);
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has finished. Each loop pass therefore draws
     * the current state before it polls keys again. The null check makes this a no-op before
     * constructorMainApp has created the canvas.
     */
    private static void repaintCanvas() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Each outer pass outside the game walks the state loops in the fixed order below. A state set
     * to one whose loop comes later is handled in the same pass; one whose loop comes earlier
     * waits for the next pass, reached through the continue at the end. In game, each pass runs
     * one GameScene step and one repaint.
     */
    @Override
    public void run() {
        canvas.running = true;
        if (!logoEnabled) {
            canvas.state = 12;
        }

        while (canvas.running) {
            if (!canvas.inGame) {
                // Reset on every pass outside the game, so each visit to state 12 counts 200
                // frames: the first logo for the frames that read 200 down to 75, then the second
                // logo for 74 frames.
                loadingTimer = 200;
                // logo screens
                while (canvas.state == 12) {
                    // Only loaded while the field is null, so the first logo is created once, and
                    // not again after the second logo has replaced it.
                    if (canvas.logoImage == null) {
                        try {
                            canvas.logoImage = Image.createImage("/Rgvlogo.png");
                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println(" xxx Rgvlogo xxx " + e);
                        }
                    }
                    // The value is tested before the countdown below decrements it, so the switch
                    // happens on the frame that reads 74.
                    if (loadingTimer < 75) {
                        try {
                            canvas.logoImage = null;
                            canvas.logoImage = Image.createImage("/iglogo.png");
                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println(" xxx iglogo xxx " + e);
                        }
                    }
                    if (loadingTimer-- > 0) {
                        canvas.updateFrame();
                        MazeRaceApp.repaintCanvas();
                        continue;
                    }
                    // savedState is set together with state throughout. It is the fallback the
                    // pause menu returns to when no resume flag is set.
                    canvas.savedState = 87;
                    canvas.state = 87;
                }
                // sound on/off prompt
                while (canvas.state == 87) {

                    MazeRaceApp.repaintCanvas();

                    if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                        canvas.logoImage = null;
                        canvas.soundEnabled = 1;
                        canvas.musicPlayer.play(0, -1);

                        canvas.savedState = 20;
                        canvas.state = 20;
                        // Clearing the flags here also makes the right soft key check below read
                        // false, so a single pass cannot apply both choices.
                        clearKeyFlags();
                    }
                    if (canvas.isRightSoftKeyPressed()) {
                        canvas.logoImage = null;
                        canvas.soundEnabled = 0;

                        canvas.savedState = 20;
                        canvas.state = 20;
                        clearKeyFlags();
                    }
                }

                // Runs a single pass: it resets the menu cursor, loads all nine tones and moves to
                // state 0. loadSound catches its own exceptions, so a tone that fails leaves only
                // its own field null while the others still load.
                while (canvas.state == 20) {
                    canvas.menuPage = 0;
                    canvas.menuIndex = 0;
                    canvas.subIndex = 0;
                    canvas.infoShown = false;
                    try {
                        titleSound = loadSound("/title.ott", 1);
                        blastSound = loadSound("/blast.ott", 1);
                        highscoreSound = loadSound("/highscore.ott", 1);
                        carSound = loadSound("/car.ott", 1);
                        partsSound = loadSound("/parts.ott", 1);
                        girlSound = loadSound("/girl.ott", 1);
                        gunsSound = loadSound("/guns.ott", 1);
                        looseSound = loadSound("/loose.ott", 1);
                        winSound = loadSound("/win.ott", 1);
                    } catch (Exception e) {

                        e.printStackTrace();
                        System.out.println("Init" + e);
                    }
                    canvas.savedState = 0;
                    canvas.state = 0;

                }
                // titleSound is loaded by state 20, or null when its tone failed to load. The loop
                // spins until resetLevelState changes the state. While GameScene.gameState is 17,
                // it stays at state 0.
                while (canvas.state == 0) {
                    if (titleSound != null) {
                        titleSound.stop();
                    }
                    MazeRaceApp.resetLevelState();
                }
                // Each pass drops the loading-screen images, which are no longer drawn here. The
                // fire or left soft key, unless the canvas is paused, also drops the title images,
                // runs SessionHelper.cleanUp and opens the main menu in state 1.
                while (canvas.state == 4) {
                    MazeRaceApp.repaintCanvas();
                    canvas.loadingText = null;
                    canvas.sevenNumberImage = null;
                    canvas.numbersStrip = null;
                    canvas.loadingSpot = null;

                    if (canvas.paused) {
                    } else if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                        canvas.logoImage = null;
                        canvas.titleBackground = null;
                        SessionHelper.cleanUp();

                        canvas.savedState = 1;
                        canvas.state = 1;
                        clearKeyFlags();
                    }



                }
                // exit confirmation
                while (canvas.state == 88) {

                    MazeRaceApp.repaintCanvas();
                    if (canvas.paused) {
                    } else if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                        try {
                            stopAllSounds();
                            destroyApp(true);
                            configHashTable = new Hashtable();
                            configHashTable.put("showAt", "both");
                            configHashTable.put("appId_end", "YOUR_VSERV_APP_ID");
                            configHashTable.put("categoryId", "20");
                            configHashTable.put("viewMandatory_end", "true");
                            new VservManager(this, configHashTable).showAtEnd();
                            return;

                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println("problem with destroy App" + e);
                        }
                    } else if (canvas.isRightSoftKeyPressed()) {
                        canvas.logoImage = null;
                        canvas.titleBackground = null;
                        SessionHelper.cleanUp();
                        canvas.infoShown = false;
                        canvas.menuIndex = 5;
                        canvas.menuPage = 0;
                        canvas.subIndex = 0;
                        canvas.savedState = 1;
                        canvas.state = 1;
                        clearKeyFlags();
                    }
                }
                while (canvas.state == 1) {
//GAME MENU
                    canvas.titleMovingPatch = null;

                    // While paused, the loop only repaints. Otherwise the menu animates and keys
                    // are read. subIndex 0 moves among the rows of menuItems[menuPage], and a
                    // subIndex of 1 or more moves among the entries 1 to length-1 of the selected
                    // row's list.
                    if (canvas.paused) {
                    } else {
                        canvas.updateMenu();
                        // Up and down are ignored while an info view is shown, but the flags are
                        // still cleared.
                        if (canvas.isUpPressed() || canvas.isNum2Pressed()) {
                            if (!canvas.infoShown) {
                                if (canvas.subIndex == 0) {
                                    if (canvas.menuIndex > 0) {
                                        --canvas.menuIndex;
                                    } else {
                                        // Wraps from the top row to the last one. For example,
                                        // with six rows, up on row 0 selects row 5.
                                        canvas.menuIndex = (byte) (canvas.menuItems[canvas.menuPage].length - 1);
                                    }
                                } else if (canvas.subIndex > 1) {
                                    --canvas.subIndex;
                                } else if (canvas.menuIndex == 2) {
                                    canvas.subIndex = (byte) (canvas.menuItems[canvas.menuPage][canvas.menuIndex].length - 1);
                                } else if (canvas.unlockedLevels > 1) {
                                    canvas.subIndex = canvas.unlockedLevels;
                                }
                            }
                            clearKeyFlags();
                        }
                        if (canvas.isDownPressed() || canvas.isNum8Pressed()) {
                            if (!canvas.infoShown) {
                                if (canvas.subIndex == 0) {
                                    if (canvas.menuIndex < canvas.menuItems[canvas.menuPage].length - 1) {
                                        ++canvas.menuIndex;
                                    } else {
                                        canvas.menuIndex = 0;
                                    }
                                } else if (canvas.subIndex < canvas.menuItems[canvas.menuPage][canvas.menuIndex].length - 1 && canvas.subIndex < canvas.unlockedLevels) {
                                    ++canvas.subIndex;
                                } else if (canvas.subIndex < canvas.menuItems[canvas.menuPage][canvas.menuIndex].length - 1 && canvas.menuIndex == 3) {
                                    ++canvas.subIndex;
                                } else {
                                    canvas.subIndex = 1;
                                }
                            }
                            clearKeyFlags();
                        }
                        if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                            if (!canvas.infoShown) {
                                switch (canvas.menuPage) {

                                    case 0: {
                                        switch (canvas.menuIndex) {
                                            case 0: {
                                                // With no sub-entry selected, fire starts a new game
                                                // from level 0 and opens state 14, which is handled
                                                // later in this same outer pass.
                                                if (canvas.subIndex <= 0) {
                                                    gameStarted = false;
                                                    level = 0;
                                                    GameScene.levelIndex = 0;
                                                    canvas.resetGame = true;


                                                    canvas.resetGame = true;
                                                    canvas.savedState = 14;
                                                    canvas.state = 14;
                                                    canvas.loadScreen();
                                                    break;
                                                }
                                                // A sub-entry from 1 to 5 only records level 0 to 4
                                                // and closes the sub-list. The state stays at 1, so
                                                // the game does not start from here.
                                                switch (canvas.subIndex) {
                                                    case 1: {
                                                        level = 0;
                                                        canvas.subIndex = 0;
                                                        break;
                                                    }
                                                    case 2: {
                                                        level = 1;
                                                        canvas.subIndex = 0;
                                                        break;
                                                    }
                                                    case 3: {
                                                        level = 2;
                                                        canvas.subIndex = 0;
                                                        break;
                                                    }
                                                    case 4: {
                                                        level = 3;
                                                        canvas.subIndex = 0;
                                                        break;
                                                    }
                                                    case 5: {
                                                        level = 4;
                                                        canvas.subIndex = 0;
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            // Rows 1, 3 and 4 open an info view from its top. The
                                            // next fire press closes it through the else branch
                                            // below.
                                            case 1: {
                                                canvas.infoShown = true;
                                                canvas.infoScroll = 0;
                                                break;
                                            }
                                            case 2: {
                                                // Toggles sound. Turning it off also stops every
                                                // tone; turning it on starts none.
                                                if (canvas.soundEnabled == 1) {
                                                    canvas.soundEnabled = 0;
                                                    MazeRaceApp.stopAllSounds();
                                                    break;
                                                }
                                                canvas.soundEnabled = 1;
                                                break;
                                            }
                                            case 3: {
                                                canvas.infoShown = true;
                                                canvas.infoScroll = 0;
                                                break;
                                            }
                                            case 4: {
                                                canvas.infoShown = true;
                                                canvas.infoScroll = 0;
                                                break;
                                            }

                                            // Opens the exit confirmation in state 88. infoShown
                                            // is set too, and the right soft key in state 88
                                            // clears it again.
                                            case 5: {

                                                System.out.println("I am heeeeeeeeeeeeerrrrrrrrreeeeeeeeeeeee");
                                                canvas.savedState = 88;
                                                canvas.state = 88;

                                                canvas.infoShown = true;
                                                canvas.infoScroll = 0;
                                                break;
                                            }
                                        }
                                        break;
                                    }

                                    // Page 1 is the pause menu. Row 0 resumes, row 1 toggles
                                    // sound, and row 2 returns the cursor to page 0 with level
                                    // reset to 0.
                                    case 1: {
                                        switch (canvas.menuIndex) {
                                            case 0: {
                                                canvas.subIndex = 0;
                                                canvas.menuIndex = 0;
                                                canvas.menuPage = 0;
                                                // The title tone plays again only when resuming to
                                                // state 4 with sound on. A null tone makes play
                                                // throw, and that is caught.
                                                if (canvas.savedState == 4) {
                                                    if (canvas.soundEnabled == 1) {

                                                        try {
                                                            titleSound.play(1);
                                                        } catch (Exception e) {

                                                            e.printStackTrace();
                                                            System.out.println("from play sndwhileplaying " + e);
                                                        }
                                                    }
                                                }
                                                // return to the screen the pause menu was opened from
                                                if (canvas.resumeState3) {
                                                    canvas.state = 3;
                                                    canvas.resumeState3 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState9) {
                                                    canvas.state = 9;
                                                    canvas.resumeState9 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState9) {
                                                    canvas.state = 14;
                                                    canvas.resumeState9 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState9) {
                                                    canvas.state = 15;
                                                    canvas.resumeState9 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState12) {
                                                    canvas.state = 12;
                                                    canvas.resumeState12 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState16) {
                                                    canvas.state = 16;
                                                    canvas.resumeState16 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState4) {
                                                    canvas.state = 4;
                                                    canvas.resumeState4 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState8) {
                                                    canvas.state = 8;
                                                    canvas.resumeState8 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState5) {
                                                    canvas.state = 5;
                                                    canvas.resumeState5 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState11) {
                                                    canvas.state = 11;
                                                    canvas.resumeState11 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState10) {
                                                    canvas.state = 10;
                                                    canvas.resumeState10 = false;
                                                    break;
                                                }
                                                // For example, level 3 returns to state 16, and
                                                // level 5, after the fifth level has started, goes
                                                // to state 6.
                                                if (canvas.resumeAfterLevel) {
                                                    canvas.state = level < 5 ? (byte) 16 : (byte) 6;
                                                    canvas.resumeAfterLevel = false;
                                                    break;
                                                }
                                                if (canvas.resumeState0) {
                                                    canvas.state = 0;
                                                    canvas.resumeState0 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState7) {
                                                    canvas.state = 7;
                                                    canvas.resumeState7 = false;
                                                    break;
                                                }
                                                if (canvas.resumeState17) {
                                                    canvas.state = 17;
                                                    canvas.resumeState17 = false;
                                                    break;
                                                }
                                                // With no flag set, the menu returns to the state
                                                // saved when it was opened.
                                                canvas.state = canvas.savedState;
                                                break;
                                            }
                                            case 1: {
                                                if (MazeRaceApp.canvas.soundEnabled == 1) {
                                                    MazeRaceApp.canvas.soundEnabled = 0;
                                                    MazeRaceApp.stopAllSounds();
                                                    break;
                                                }
                                                MazeRaceApp.canvas.soundEnabled = 1;
                                                break;
                                            }
                                            // The state stays at 1, so the loop keeps running and
                                            // now shows page 0 with the cursor at the top.
                                            case 2: {
                                                canvas.subIndex = 0;
                                                canvas.menuIndex = 0;
                                                canvas.menuPage = 0;
                                                GameScene.levelIndex = 0;
                                                level = 0;
                                                canvas.subIndex = 0;
                                                canvas.menuIndex = 0;
                                                canvas.menuPage = 0;

                                            }
                                        }
                                        break;
                                    }
                                }
                            
                            } else {
                                // Any fire or left soft key press closes an open info view,
                                // whatever row is selected.
                                canvas.infoShown = false;
                            }
                            clearKeyFlags();
                        }
                    }
                    // This loop calls no waitFrame, so the menu repaints and polls as fast as
                    // repaints finish.
                    MazeRaceApp.repaintCanvas();
                }
                // clearKeyFlags runs once fire has been acted on, so a press that arrives while
                // the loop waits for its next frame is kept for the next poll.
                while (canvas.state == 14) {
                    // While paused, the loop only repaints and spins without waiting. Otherwise
                    // the fire or left soft key drops the intro image and moves to state 16 after
                    // loadScreen.
                    MazeRaceApp.repaintCanvas();
                    if (!canvas.paused) {
                        if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                            try {
                                canvas.introImage = null;
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            canvas.savedState = 16;
                            canvas.state = 16;
                            canvas.loadScreen();
                            clearKeyFlags();
                        }
                        canvas.waitFrame();
                    }
                }
                // The fire or left soft key goes to state 16. Any of flags 14, 15, 3 or 5 switches
                // helpPage between 0 and 1, and any value above 0 goes to 0. Both reset animFrame
                // so the new page starts from its first frame.
                while (canvas.state == 15) {
                    canvas.updateFrame();
                    MazeRaceApp.repaintCanvas();
                    if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                        canvas.scrollOffset = 0;
                        canvas.animFrame = 0;

                        canvas.savedState = 16;
                        canvas.state = 16;
                        clearKeyFlags();
                    }
                    if (canvas.keyStates[14] || canvas.keyStates[15] || canvas.keyStates[3] || canvas.keyStates[5]) {
                        canvas.helpPage = canvas.helpPage > 0 ? 0 : 1;
                        canvas.animFrame = 0;
                        clearKeyFlags();
                    }
                    canvas.waitFrame();
                }
                // Waits frame by frame for the fire or left soft key. It then maps subIndex 1 to 5
                // onto level 0 to 4 as the menu does, for example subIndex 4 to level 3, and moves
                // to state 3. The break leaves at once, and state 3 runs later in this same pass.
                while (canvas.state == 9) {
                    canvas.updateFrame();
                    MazeRaceApp.repaintCanvas();
                    if (!canvas.isFirePressed() && !canvas.isLeftSoftKeyPressed()) {
                        canvas.waitFrame();
                        continue;
                    }
                    canvas.savedState = 3;
                    canvas.state = 3;
                    switch (canvas.subIndex) {
                        case 1: {
                            level = 0;
                            canvas.subIndex = 0;
                            break;
                        }
                        case 2: {
                            level = 1;
                            canvas.subIndex = 0;
                            break;
                        }
                        case 3: {
                            level = 2;
                            canvas.subIndex = 0;
                            break;
                        }
                        case 4: {
                            level = 3;
                            canvas.subIndex = 0;
                            break;
                        }
                        case 5: {
                            level = 4;
                            canvas.subIndex = 0;
                            break;
                        }
                    }
                    clearKeyFlags();
                    break;
                }
                // SessionHelper.cleanUp runs on every pass, paused or not. The fire or left soft
                // key drops the pregame images, starts the music player and goes to state 3.
                while (canvas.state == 16) {
                    MazeRaceApp.repaintCanvas();
                    SessionHelper.cleanUp();
                    if (!canvas.paused) {
                        if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                            canvas.animFrame = 0;
                            canvas.gameTimer = 0;
                            canvas.pregameBackground = null;
                            canvas.pregameOverlay = null;
                            canvas.pregameImage = null;
                            canvas.musicPlayer.play(1, -1);
                            canvas.savedState = 3;
                            canvas.state = 3;
                            canvas.loadScreen();


                            canvas.scrollOffset = 0;
                            clearKeyFlags();

                        }
                        canvas.waitFrame();
                    }
                }
                // Spins without waitFrame until the fire or left soft key is pressed. For level 2,
                // for example, the name built is "/2.png". The created image is not stored, and a
                // failure is only printed. stage goes back to 0.
                while (canvas.state == 19) {
                    MazeRaceApp.repaintCanvas();
                    if (!canvas.isFirePressed() && !canvas.isLeftSoftKeyPressed()) {
                        continue;
                    }
                    canvas.savedState = 3;
                    canvas.state = 3;
                    if (level > 0) {
                        try {
                            Image.createImage("/" + level + ".png");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                    stage = 0;
                    clearKeyFlags();

                }
                // start the level
                while (canvas.state == 3) {
                    // Only running is tested here. When it is false, the loop leaves without
                    // starting the level, and the outer loop then ends.
                    if (!canvas.running) {
                        break;
                    }
                    if (canvas == null) {
                        continue;
                    }
                    // The GameScene statics are reset before startLevel, so no strike count or end
                    // flag from the last level carries into the new one.
                    GameScene.strikes = 0;
                    GameScene.gameState = 14;
                    GameScene.running = true;
                    GameScene.levelAdvanced = false;
                    GameScene.levelComplete = false;
                    GameScene.playerCaught = false;
                    canvas.gameTimer = 0;
                    // State 18 is one of the states for which resetLevelState does not switch to
                    // state 4, so the start sequence is not pulled back to the loading screen.
                    canvas.state = 18;
                    if (gameEngine == null) {
                        gameEngine = new GameScene(this);
                    }
                    gameEngine.startLevel();
                    gameEngine.loadImages();
                    // gameState and running are set again after startLevel and loadImages, so
                    // the level always begins in engine state 14 on a first frame, whatever those
                    // two calls leave behind.
                    GameScene.gameState = 14;
                    GameScene.running = true;
                    canvas.animFrame = 0;

                    gameStarted = true;
                    // From the next outer pass on, run() hands every frame to gameEngine.run
                    // instead of these state loops.
                    canvas.inGame = true;
                    GameScene.timeUp = false;


                    // startLevel runs with the value before this increment. Picking subIndex 3 sets
                    // level to 2, the level loads as 2, and level is then 3. So level counts the
                    // levels that have been started.
                    level++;
                    // Leaves after one pass, so the level is started once even though state 3 is
                    // no longer current.
                    break;
                }
                // Every pass stops all tones, paused or not. The fire or left soft key, unless
                // paused, returns to page 0 of the menu with the cursor at the top.
                while (canvas.state == 5) {
                    MazeRaceApp.repaintCanvas();
                    MazeRaceApp.stopAllSounds();
                    if (canvas.paused) {
                    } else if (canvas.isFirePressed() || canvas.isLeftSoftKeyPressed()) {
                        canvas.subIndex = 0;
                        canvas.menuIndex = 0;
                        canvas.menuPage = 0;
                        canvas.savedState = 1;
                        canvas.state = 1;
                        clearKeyFlags();
                    }

                }
                // States 8, 11 and 7 each run a single pass: they draw one frame, move to state 10
                // and play the lose tone if sound is on. A null tone makes play throw, and that is
                // caught.
                while (canvas.state == 8) {
                    canvas.updateFrame();
                    MazeRaceApp.repaintCanvas();
                    canvas.savedState = 10;
                    canvas.state = 10;
                    if (canvas.soundEnabled == 1) {

                        try {
                            looseSound.play(1);
                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println("from play sndwhileplaying " + e);
                        }
                    }
                }
                while (canvas.state == 11) {
                    canvas.updateFrame();
                    MazeRaceApp.repaintCanvas();
                    canvas.savedState = 10;
                    canvas.state = 10;
                    if (canvas.soundEnabled == 1) {

                        try {
                            looseSound.play(1);
                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println("from play sndwhileplaying " + e);
                        }
                    }
                }

                while (canvas.state == 7) {
                    canvas.updateFrame();
                    MazeRaceApp.repaintCanvas();
                    canvas.savedState = 10;
                    canvas.state = 10;
                    if (canvas.soundEnabled == 1) {

                        try {
                            looseSound.play(1);
                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println("from play sndwhileplaying " + e);
                        }
                    }
                }
                // Only the fire key, and not the left soft key, leaves this state. It marks the
                // game for reset, returns to the menu and stops all tones.
                while (canvas.state == 10) {

                    MazeRaceApp.repaintCanvas();
                    if (!canvas.paused && canvas.isFirePressed()) {
                        try {

                            canvas.resetGame = true;

                            canvas.savedState = 1;
                            canvas.state = 1;
                            System.out.println(" CANVAS_LEVEL_LOST to MENU ");
                            stopAllSounds();
                        } catch (Exception e) {

                            e.printStackTrace();
                            System.out.println(" CANVAS_LEVEL_LOST page key press  ");

                        }
                        clearKeyFlags();
                    }
                }

                // Back to the top of the outer loop, where inGame is checked again and states
                // whose loops come earlier in the order are picked up.
                continue;
            }
            // inGame is set true in state 3 after gameEngine has been created, so this call has an
            // engine to run. Each outer pass is one engine step plus one repaint.
            gameEngine.run();
            MazeRaceApp.repaintCanvas();

        }
    }

    /**
     * These four read the raw flag at a fixed index and clear nothing, so they report a held key
     * until clearKeyFlags runs: index 12 for up, 1 for num 2, 13 for down and 7 for num 8.
     */
    public static boolean isUpHeld() {
        return canvas.keyStates[12];
    }

    public static boolean isNum2Held() {
        return canvas.keyStates[1];
    }

    public static boolean isDownHeld() {
        return canvas.keyStates[13];
    }

    public static boolean isNum8Held() {
        return canvas.keyStates[7];
    }

    /**
     * Called on every spin of state 0. It puts the menu cursor back at the top, and it moves to
     * the loading screen in state 4 unless the engine is in state 17 or the canvas is in state 6
     * or 18, in which case state 0 keeps spinning. loadingSpot is dropped on every call.
     */
    public static void resetLevelState() {

        canvas.subIndex = 0;
        canvas.menuIndex = 0;
        canvas.menuPage = 0;

        loadingTimer = 50;
        if (GameScene.gameState != 17 && canvas.state != 6 && canvas.state != 18) {
            canvas.savedState = 4;
            canvas.state = 4;
        }
        canvas.loadingSpot = null;
    }

    /**
     * Must run before startMainApp. It sets display and the shared canvas, then loads the shared
     * GameCanvas images. Each image is created only while its field is null, so repeated calls
     * reuse what is there. All loads share one try, so a failed image leaves it and every image
     * after it null.
     */
    public void constructorMainApp() {
        logoEnabled = false;
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        try {
            if (GameCanvas.titleBackground == null) {
                GameCanvas.titleBackground = Image.createImage("/Title/title_bg.png");
            }
            if (GameCanvas.titleMovingPatch == null) {
                GameCanvas.titleMovingPatch = Image.createImage("/Title/title_moving_patch.png");
            }
            
            if (GameCanvas.bloodImage == null) {
                GameCanvas.bloodImage = Image.createImage("/blood_image1.png");
            }
            
            if (GameCanvas.loadingBackground == null) {
                GameCanvas.loadingBackground = Image.createImage("/lose/loading_bg.png");
            }
            if (GameCanvas.loadingText == null) {
                GameCanvas.loadingText = Image.createImage("/lose/loading_text.png");
            }
            if (GameCanvas.mapImage == null) {
                GameCanvas.mapImage = Image.createImage("/map/0.png");
            }
            if (GameCanvas.sevenNumberImage == null) {
                GameCanvas.sevenNumberImage = Image.createImage("/lose/seven_number.png");
            }
            if (GameCanvas.numbersStrip == null) {
                GameCanvas.numbersStrip = Image.createImage("/lose/nubers_strip.png");
            }
            if (GameCanvas.loadingSpot == null) {
                GameCanvas.loadingSpot = Image.createImage("/lose/loading_continues_spot.png");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

   }
